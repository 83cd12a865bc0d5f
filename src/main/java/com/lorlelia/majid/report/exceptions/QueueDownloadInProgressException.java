package com.lorlelia.majid.report.exceptions;

/**
 * Thrown by startQueueDownload while an earlier queue is still running.
 */
public class QueueDownloadInProgressException extends Exception {
    public QueueDownloadInProgressException() {
        super("Queue download is already in progress");
    }
}
