/*
 * Lists the installed packages that the backend reports as available, and keeps that list in step
 * with app changes and downloads. onCreateView asks for storage write permission, registers with
 * DownLoader and AppChangedReceiver, hides the list and calls updateList. updateList sends the
 * installed packages to NetService.getAppAvailable and posts the reply into MyAppAdapter on the UI
 * thread. onAppChange reloads the whole list, while onChange attaches each download report to the
 * app with the same package name and refreshes the adapter. Both listeners are removed in
 * onDestroy.
 */
package com.example.appstore.appstore.fragement;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownloadListener;
import app.renvenix.Permissions.Permissions;

import com.alibaba.fastjson.JSON;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.MyAppAdapter;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.view.HeadBar;
import com.lorlelia.majid.report.ReportStructure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MyAppFragement extends Fragment implements DownloadListener, AppChangedReceiver.OnAppChangeListener {

    private View view;
    private Context context;
    private RecyclerView rv;
    private MyAppAdapter myAppAdapter = null;
    /**
     * Latest availability reply. It is null until updateList first succeeds, and onChange ignores
     * reports while it is null.
     */
    private ArrayList<InstalledAppInfo> installedAppInfos;
    private HeadBar headBar;

    public MyAppFragement() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.myapp, container, false);
        context = getContext();
        AppChangedReceiver.addOnAppChangeListener(this);
        headBar = ((HeadBar) view.findViewById(R.id.headbar));
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Permissions.request(getActivity(), permissions, 123);
        headBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        rv = (RecyclerView) view.findViewById(R.id.applist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(linearLayoutManager);
        // Hidden until the first availability reply arrives and updateList makes it visible.
        rv.setVisibility(View.GONE);
        // This registration is paired with a removal in onDestroy.
        DownLoader.getInstance().addChangeListener(this);
        updateList();

        if(headBar.mtoolbar!=null){
            try {
                // getDeclaredField looks only at the runtime class itself, not its superclasses.
                // If the field is missing or holds no button, the exception is logged and the
                // button keeps its normal size.
                Class<?> mToolbarClass = headBar.mtoolbar.getClass();
                //反射获取Toolbar的导航按钮并缩小
                Field f = mToolbarClass.getDeclaredField("mNavButtonView");
                f.setAccessible(true);
                ImageButton imageButton = (ImageButton) f.get(headBar.mtoolbar);
                // Scales the navigation button to 65% of its size in both directions.
                imageButton.setScaleX(0.65f);
                imageButton.setScaleY(0.65f);
                Log.e("emiya123","123");
            } catch (Exception e) {
                Log.e("emiya123",e.toString());
            }
        }

        return view;
    }

    /**
     * Can run many times: the first reply creates the adapter, and later replies hand the new list
     * to the existing adapter.
     */
    void updateList(){
        PackageManager packageManager = getActivity().getPackageManager();
        ArrayList<InstalledAppInfo> appInfoList = new ArrayList<>();
        // Flags 0 requests the basic record for each installed package.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        NetService.getAppAvailable(packageInfoList, new NetService.GetAppAvailableCallBack() {

            @Override
            public void onSuccess(ArrayList<InstalledAppInfo> appAvailabelList) {
                installedAppInfos = appAvailabelList;
                // Adapter work is posted to the UI thread; a screen already left has nothing to show.
                android.app.Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rv.setVisibility(View.VISIBLE);
                        if(myAppAdapter==null){
                            myAppAdapter = new MyAppAdapter(installedAppInfos,getContext());
                            rv.setAdapter(myAppAdapter);
                        }else{
                            myAppAdapter.setData(installedAppInfos);
                            myAppAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFailure() {

            }
        });
    }
    @Override
    public void onComplete(ReportStructure rs) {

    }

    @Override
    public void onDestroy() {
        // Unregisters both listeners added in onCreateView, so no further download reports or app
        // changes reach this fragment.
        DownLoader.getInstance().removeChangeListener(this);
        AppChangedReceiver.removeOnAppChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onChange(List<ReportStructure> currents, Long requestID) {
        Log.d("emiya", JSON.toJSONString(currents));
        if(installedAppInfos!=null){
            // Worked example: a report whose metadata parses to an AppInfo with appPackage p is
            // stored on the first listed app whose appPackage equals p. Reports with no match are
            // dropped.
            for(ReportStructure current:currents){
                Log.e("emiya",current.metadata);
                // The report's metadata is parsed as JSON for an AppInfo, and only appPackage is
                // used from it.
                AppInfo appInfo = JSON.parseObject(current.metadata).toJavaObject(AppInfo.class);
                for(InstalledAppInfo lastInstalledAppInfo:installedAppInfos){
                    if(lastInstalledAppInfo.appPackage.equals(appInfo.appPackage)){
                        lastInstalledAppInfo.reportStructure = current;
                        break;
                    }
                }
            }

            // Report matching runs on the calling thread; only the adapter update is posted to the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before the list's first post has built the adapter, that post shows the
                    // updated list.
                    if (myAppAdapter != null) {
                        myAppAdapter.setData(installedAppInfos);
                        myAppAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }

    @Override
    public void onAppChange(Intent intent) {
        Log.d("emiya321","123");
        // Each AppChangedReceiver event reloads the whole list from the backend.
        updateList();
    }
}
