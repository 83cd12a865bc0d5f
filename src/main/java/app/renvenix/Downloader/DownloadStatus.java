/*
 * Plain record of one DownloadManager row filled by DownloadChangeObserver; the constructor takes
 * total and downloaded bytes before reason and title.
 */
package app.renvenix.Downloader;

public class DownloadStatus {
    public long id;
    public int status;
    public int reason;
    public String title;
    public int totalBYTES;
    public int downloadedBYTES;

    public DownloadStatus(long id, int status, int totalBYTES, int downloadedBYTES, int reason, String title) {
        this.id = id;
        this.status = status;
        this.reason=reason;
        this.title=title;
        this.totalBYTES = totalBYTES;
        this.downloadedBYTES = downloadedBYTES;

    }
}
