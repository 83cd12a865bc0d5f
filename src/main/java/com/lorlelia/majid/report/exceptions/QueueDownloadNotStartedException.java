package com.lorlelia.majid.report.exceptions;

/**
 * Thrown by pauseQueueDownload when no queue is running.
 */
public class QueueDownloadNotStartedException extends Exception {
    public QueueDownloadNotStartedException() {
        super("Queue download has not been started");
    }
}
