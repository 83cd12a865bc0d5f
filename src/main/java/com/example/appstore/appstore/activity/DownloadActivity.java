/*
 * Lists every DownLoader task in a RecyclerView, one row per task with size, progress, icon and an
 * action button. The activity is registered as a DownLoader listener from onCreate to onDestroy.
 * onChange swaps in the new task list and, like onResume, posts an action -1 message so MyHandler
 * redraws the adapter. Each row parses its task's JSON metadata into InstalledAppInfo.
 * updateButton then picks update, open, continue, install or pause from the installed package and
 * the task state. Deleting a task posts action -2, which makes MyHandler reload the whole list
 * from DownLoader.
 */
package com.example.appstore.appstore.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Activity.Activity;
import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownloadListener;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.dialog.DeleteDialog;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.lorlelia.majid.report.ReportStructure;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class DownloadActivity extends Activity implements DownloadListener {

    private DownloadList downloadList;
    private RecyclerView rv;
    /**
     * Loaded while the activity object is constructed, before onCreate, and holds tasks in every
     * state.
     */
    private List<ReportStructure> data = DownLoader.getInstance().downloadTasksInSameState(DownLoader.TASK_ALL);
    /**
     * Created on the thread that constructs the activity, so refreshes run on that thread's looper
     * rather than on whichever thread calls onChange.
     */
    private MyHandler handler = new MyHandler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // Registered before the list exists and removed in onDestroy, so a finished activity gets
        // no more callbacks.
        DownLoader.getInstance().addChangeListener(this);

        rv = (RecyclerView) findViewById(R.id.downloadlst);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(layoutManager);
        downloadList = new DownloadList(data);
        rv.setAdapter(downloadList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownLoader.getInstance().removeChangeListener(this);
    }

    /**
     * Needs no action here; a finished task shows the install button once the list is refreshed.
     */
    @Override
    public void onComplete(ReportStructure reportStructure) {

    }

    @Override
    public void onChange(List<ReportStructure> reportStructures, Long aLong) {
        // Only the adapter's reference changes here; the redraw waits for the handler message.
        downloadList.setData(reportStructures);
        Message message = new Message();
        Bundle bundle = new Bundle();
        // -1 means redraw the current data; any other action makes the handler reload the list
        // from DownLoader.
        bundle.putInt("action",-1);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws now and again when the message is handled, so rows show tasks or installs that
        // changed while the screen was away.
        downloadList.notifyDataSetChanged();
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("action",-1);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    public class DownloadList extends RecyclerView.Adapter<DownloadList.ViewHolder> {
        private List<ReportStructure> rs;
        /**
         * Replaces the list reference without notifying; callers follow it with
         * notifyDataSetChanged.
         */
        public void setData(List<ReportStructure> reportStructures){
            this.rs = reportStructures;
        }

        public DownloadList(List<ReportStructure> reportStructures) {
            rs = reportStructures;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.packagelist, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Rows are bound from whichever list rs holds at that moment.
            holder.load(rs.get(position));
        }

        @Override
        public int getItemCount() {
            return rs.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private View itemView;
            private TextView appname;
            private TextView appsize;
            private Button button;
            private ImageView close;
            private RoundedImageView appIcon;
            private NumberProgressBar number_progress_bar;

            /**
             * Metadata of the bound task, read as InstalledAppInfo and kept as AppInfo for the
             * click handlers.
             */
            private AppInfo params;
            /**
             * The task as it was bound; updateButton uses it unless asked to reload.
             */
            private ReportStructure res;

            public ViewHolder(View view) {
                super(view);
                itemView = view;
                button = (Button) view.findViewById(R.id.install);
                appname = (TextView) view.findViewById(R.id.appname);
                appsize = (TextView) view.findViewById(R.id.appsize);
                number_progress_bar = (NumberProgressBar) view.findViewById(R.id.number_progress_bar);
                close = (ImageView) view.findViewById(R.id.close);
                appIcon = (RoundedImageView) view.findViewById(R.id.appicon);
            }

            public void load(final ReportStructure rs) {
                res = rs;
                Log.e("emiya",rs.metadata);
                params = JSON.parseObject(rs.metadata).toJavaObject(InstalledAppInfo.class);
                DecimalFormat df = new DecimalFormat("#.##");
                // Sizes are bytes shown in megabytes with up to two decimals; for example,
                // 1,572,864 of 5,242,880 bytes reads "1.5M/5M".
                double Fsize = params.appSize/1024.0/1024.0;
                double dLength = rs.downloadLength/1024.0/1024.0;
                appsize.setText(df.format(dLength)+"M/"+df.format(Fsize)+"M");
                appname.setText(params.appName);
                // Listeners are set again on each bind because holders are recycled for other
                // tasks.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DownloadActivity.this, AppDetailTwoActivity.class);
                        // putExtra only takes this object as a Serializable or Parcelable value.
                        intent.putExtra("AppInfo", params);
                        startActivity(intent);
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final DeleteDialog dialog = new DeleteDialog(DownloadActivity.this);
                        dialog.onDialogClick(new DeleteDialog.OnDialogClickListener() {
                            @Override
                            public boolean onConfirm() {
                                // Deletes by task id with true as the second argument; the -2
                                // message then rebuilds the list from DownLoader so the row
                                // disappears.
                                DownLoader.getInstance().delete(rs.id, true);
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putInt("action",-2);
                                message.setData(bundle);
                                handler.sendMessage(message);
                                return true;
                            }

                            @Override
                            public boolean onCancel() {
                                return true;
                            }
                        });
                        dialog.show();
                    }
                });
                // A failed icon load falls back to the android drawable.
                Glide.with(DownloadActivity.this).load(params.appLogo).error(R.drawable.android).into(appIcon);
                // false means the bound task is used instead of asking DownLoader again.
                updateButton(false);
            }

            /**
             * Returns null when the package is not installed, which updateButton treats as not
             * installed.
             */
            public PackageInfo getAppInfo(String pkName) {
                PackageInfo pi = null;
                try {
                    pi = getPackageManager().getPackageInfo(pkName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    pi = null;
                }
                return pi;
            }

            public void updateButton(boolean reload) {
                final AppInfo params = this.params;
                PackageInfo pi = getAppInfo(params.appPackage);
                ReportStructure rs = this.res;
                if (reload) { //if reload then look up this task again
                    rs = DownLoader.getInstance().singleEntityStatus(params.appPackage);
                }
                // The else branch covers every other case: the package is not installed, or a task
                // exists for it.
                if (pi != null && rs == null) {   //if installed and no download task
                    // A newer catalogue versionCode offers an update; an equal or lower one counts
                    // as up to date.
                    if (params.versionCode > pi.versionCode) { //if newer version
                        button.setText(R.string.update);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // appPackageName is split at its last dot into a name and a
                                    // suffix; for example, "game.apk" gives "game" and "apk".
                                    DownLoader.getInstance().download(
                                            params.appFilePath,
                                            params.appPackageName.substring(0, params.appPackageName.lastIndexOf(".")),
                                            params.appPackage,
                                            params.appPackageName.substring(params.appPackageName.lastIndexOf(".") + 1),
                                            params,
                                            true,
                                            true
                                    );
                                    // Reloading picks up the task just created, so the button
                                    // follows that task instead of the installed state.
                                    updateButton(true);
                                } catch (IOException ioe) {

                                }
                            }
                        });
                    } else { //if already up to date
                        button.setText(R.string.open);
                        number_progress_bar.setProgress(100);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                String packageName = params.appPackage;
                                Intent LaunchIntent = null;
                                try {
                                    // Any exception while getting or starting the launch intent is
                                    // caught, so a failed launch leaves the screen as it is.
                                    LaunchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                                    startActivity(LaunchIntent);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } else {
                    if (rs.state == DownLoader.TASK_PUASED) {
                        button.setText(R.string.goon);
                        final ReportStructure rst = rs;
                        final DecimalFormat df = new DecimalFormat("#");
                        // The percent is rounded to a whole number for the bar; for example, 42.6
                        // becomes 43.
                        number_progress_bar.setProgress(Integer.valueOf(df.format(rs.percent)));
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Resumes the same task id rather than creating a new task.
                                    DownLoader.getInstance().startDownload(rst.id);
                                    updateButton(true);
                                } catch (IOException ioe) {

                                }
                            }
                        });
                    } else if (rs.state == DownLoader.TASK_END) {
                        button.setText(R.string.install);
                        number_progress_bar.setProgress(100);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Installs from external storage plus the downloader directory,
                                // using appPackageName as the file name and this activity as the
                                // first argument.
                                boolean ret = DownLoader.getInstance().installApk(DownloadActivity.this,100, Environment.getExternalStorageDirectory() + "/" + DownLoader.getInstance().getDir(),params.appPackageName);
                                if(!ret) Toast.makeText(getApplicationContext(),getString(R.string.no_file),Toast.LENGTH_SHORT).show();
                                updateButton(true);
                            }
                        });
                    } else {
                        // Any other state is treated as active: the size text is refreshed with
                        // the downloaded length, and the bar takes the rounded percent.
                        DecimalFormat df = new DecimalFormat("#");
                        Log.e("emiya",df.format(rs.percent));
                        DecimalFormat df2 = new DecimalFormat("#.##");
                        double Fsize = params.appSize/1024.0/1024.0;
                        double dLength = rs.downloadLength/1024.0/1024.0;
                        appsize.setText(df2.format(dLength)+"M/"+df2.format(Fsize)+"M");
                        number_progress_bar.setProgress(Integer.valueOf(df.format(rs.percent)));
                        button.setText(R.string.pause);
                        final ReportStructure rst = rs;
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Pauses by task id, then reloads the task so the button follows
                                // its new state.
                                DownLoader.getInstance().pauseDownload(rst.id);
                                updateButton(true);
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * Runs the adapter refreshes posted by onChange, onResume and delete on the handler's thread.
     */
    class MyHandler extends Handler {
        public MyHandler() {
            super();
        }
        public MyHandler(Looper loop) {
            super(loop);
        }
        @Override
        public void handleMessage(Message message) {
            Log.d("MyHandler", "handleMessage......");
            super.handleMessage(message);
                Bundle b = message.getData();
                // -1 just redraws the current list; any other value, such as -2 from delete, asks
                // for every task again so removed entries drop out.
                if(b.getInt("action") == -1){
                downloadList.notifyDataSetChanged();
            }else{
                Log.e("GHL"," DownloadActivity handleMessage ");
                downloadList.setData(DownLoader.getInstance().downloadTasksInSameState(DownLoader.TASK_ALL));
                downloadList.notifyDataSetChanged();
            }
        }
    }
}
