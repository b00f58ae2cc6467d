package org.zenvevex.neshan.data.sender;

/**
 * Told by a RemoteJob when the server has taken its work, so the job leaves the queue.
 */
interface JobCallback {
    void onJobDone(int requestId);
}
