/*
 * Three answers a caller can pick from: Accept, Reject or Always.
 */
package org.zenvevex.neshan.model2;

public enum ApprovalOption {
    Accept,
    Reject,
    Always
}
