/*
 * Shows two lists read from SystemHelper: running user apps, which can be ticked, and running
 * services. refresh reloads both lists into the fields and the adapters and then sets the clean
 * button from the tick state. It runs on create, after each stop pass, and whenever the
 * main-thread handler gets any message. The adapters and forceStopPackage are given that handler
 * so they can signal it. The clean button runs stopChecked, which force-stops each pid of a ticked
 * app, or kills the app's background processes when it has no pids.
 */
package com.example.appstore.appstore.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Activity.Activity;
import app.renvenix.SystemHelper.PackageRunningInfo;
import app.renvenix.SystemHelper.ServiceInfo;
import app.renvenix.SystemHelper.SystemHelper;

import cn.refactor.library.SmoothCheckBox;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.ProcessAdapter;
import com.example.appstore.appstore.adapter.ServiceAdapter;

import java.util.ArrayList;

/**
 * 内存清理: the running apps, to tick and stop, and the running services, each with its own stop
 * button. Both lists are read again whenever a stop attempt reports back.
 */
public class MemCleanerActivity extends Activity {
    /** user apps only */
    private static final int CATEGORY_USER = 1;

    private RecyclerView processList, serviceList;
    private Button clean;
    private ProcessAdapter processAdapter;
    private ServiceAdapter serviceAdapter;
    private ArrayList<PackageRunningInfo> processes = new ArrayList<>();
    private ArrayList<ServiceInfo> services = new ArrayList<>();

    /**
     * Bound to the main looper, so refresh touches the views on the UI thread whatever thread
     * sends the message; the message content is never read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memcleaner);
        processList = (RecyclerView) findViewById(R.id.processlist);
        serviceList = (RecyclerView) findViewById(R.id.servicelist);
        clean = (Button) findViewById(R.id.clean);

        // The adapters start with the field's current list, and refresh later swaps in new lists,
        // so it must hand them over through setData or the adapters would keep the old ones.
        processAdapter = new ProcessAdapter(processes, handler, this);
        processAdapter.setOnItemClickListener(new ProcessAdapter.onItemClickListener() {
            @Override
            public void onItemSelectionChange(SmoothCheckBox checkBox, boolean isChecked) {
                // Scans the whole list on each tick change, so the button stays enabled while at
                // least one row is ticked.
                clean.setEnabled(hasChecked());
            }
        });
        processList.setLayoutManager(new LinearLayoutManager(this));
        processList.setAdapter(processAdapter);

        serviceAdapter = new ServiceAdapter(services, handler);
        serviceList.setLayoutManager(new LinearLayoutManager(this));
        serviceList.setAdapter(serviceAdapter);

        clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopChecked();
            }
        });
        refresh();
    }

    private boolean hasChecked() {
        for (PackageRunningInfo pi : processes) {
            if (pi.isChecked) {
                return true;
            }
        }
        return false;
    }

    /** Stops every ticked app but this one; each attempt reports back through the handler. */
    private void stopChecked() {
        SystemHelper helper = SystemHelper.getInstance();
        for (PackageRunningInfo pi : processes) {
            // Skipping its own package keeps the screen from stopping the process it runs in.
            if (!pi.isChecked || getPackageName().equals(pi.packageName)) {
                continue;
            }
            try {
                // An app with an empty pid list is stopped by killing its background processes.
                // Otherwise each pid gets a force stop that reports back on the handler, which
                // causes another refresh.
                if (pi.pid.isEmpty()) {
                    helper.killBackgroundProcesses(pi.packageName);
                } else {
                    for (Integer pid : pi.pid) {
                        helper.forceStopPackage(pi.packageName, pid, handler);
                    }
                }
            } catch (Exception e) {
                Log.e("MemCleaner", "stop " + pi.packageName, e);
            }
        }
        // The immediate reload shows what has already stopped; later reports from forceStopPackage
        // reload again.
        refresh();
    }

    private void refresh() {
        SystemHelper helper = SystemHelper.getInstance();
        // The fields are replaced by new lists from the helper, rather than filled in place.
        processes = helper.getRunningAppProcesses(null, CATEGORY_USER);
        services = helper.getRunningAppServicees(50);
        processAdapter.setData(processes);
        serviceAdapter.setData(services);
        processAdapter.notifyDataSetChanged();
        serviceAdapter.notifyDataSetChanged();
        // Recomputed from the new lists, so the button is disabled when no row in them is ticked.
        clean.setEnabled(hasChecked());
    }
}
