/*
 * When the device has a network connection, starts one background thread that runs three steps in
 * order: executing queued jobs through JobManager, fetching remote commands through ActionFactory,
 * and requesting packs through PackManager. Each step uses a singleton obtained with the service
 * context.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.actions.ActionFactory;
import org.zenvevex.neshan.data.request.PackManager;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.AppHelper;

public class JobSendingService extends IntentService {


    public JobSendingService() {
        super("JobSendingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sendPendingData();
    }

    private void sendPendingData() {
        if (AppHelper.hasNetworkConnection(this)) {
            final Context context = JobSendingService.this;
            // Because the work runs on its own thread, onHandleIntent returns at once, and the
            // service may be stopped while the thread is still running.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    //Check old jobs
                    JobManager.getInstance(context).executeAll();
                    //Check new remote commands
                    ActionFactory.getInstance(context).fetchCommands();
                    //Check new remote packs
                    PackManager.getInstance(context).requestPacks();

                }
            }).start();
        }
    }

}
