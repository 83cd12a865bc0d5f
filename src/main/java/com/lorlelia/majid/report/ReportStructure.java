package com.lorlelia.majid.report;

/**
 * Snapshot of one download task. state is 0..5: init, ready, downloading, paused, finished
 * (chunks received), end (file complete), as DownLoader.TASK_* names them.
 */
public class ReportStructure {
    public int id;
    public int state;
    /**
     * 0..100; 0 while the size is unknown.
     */
    public double percent;
    public long downloadLength;
    /**
     * JSON of the extra object handed to addTask.
     */
    public String metadata;
    /**
     * True when the finished file is to be offered to the user's installer rather than installed
     * silently.
     */
    public boolean hintInstall;
}
