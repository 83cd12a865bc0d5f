/*
 * Callbacks DownLoader invokes: onChange with every task's report after a throttled broadcast,
 * onComplete with one finished task's report.
 */
package app.renvenix.Downloader;

import com.lorlelia.majid.report.ReportStructure;

import java.util.List;

public interface DownloadListener {

    void onChange(List<ReportStructure> downloadTasksInSameState, Long lastNotifyTimestamp);
    void onComplete(ReportStructure mReportStructure);

}
