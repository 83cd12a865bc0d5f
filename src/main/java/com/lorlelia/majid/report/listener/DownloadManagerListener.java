package com.lorlelia.majid.report.listener;

/**
 * Events of DownloadManagerPro, called on its worker threads. Order for a task that runs to the
 * end: OnDownloadStarted, onDownloadProcess..., OnDownloadFinished (all chunks received),
 * OnDownloadRebuildStart, OnDownloadRebuildFinished (chunks joined into the file),
 * OnDownloadCompleted. A paused task reports OnDownloadPaused, a failed one connectionLost.
 */
public interface DownloadManagerListener {

    void OnDownloadStarted(long taskId);

    void OnDownloadPaused(long taskId);

    void onDownloadProcess(long taskId, double percent, long downloadedLength);

    void OnDownloadFinished(long taskId);

    void OnDownloadRebuildStart(long taskId);

    void OnDownloadRebuildFinished(long taskId);

    void OnDownloadCompleted(long taskId);

    void connectionLost(long taskId);
}
