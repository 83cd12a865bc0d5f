/*
 * Lists running services through the ActivityManager, adds package metadata to each, and groups
 * them into per-process or per-package summaries with private-dirty memory totals. It also offers
 * several ways to stop a package or process. A lazily created singleton holds the application
 * context, package manager and activity manager that the queries share. getRunningAppServicees is
 * the common source for both service-based grouping methods, while _getRunningAppProcesses starts
 * from the running process list and attaches services by pid. forceStopPackage starts several
 * independent stop attempts, most on their own threads, and each can post an empty message to the
 * caller's handler, so one call can produce several messages.
 */
package app.renvenix.SystemHelper;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.renvenix.EmiyaApplication;

import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SystemHelper{
    /**
     * The instance is built on the first call from the global application context, and every later
     * call returns that same object.
     */
    public static SystemHelper getInstance() {
        if (instance == null) {
            instance = new SystemHelper(EmiyaApplication.getGlobalApplicationContext());
        }
        return instance;
    }

    /**
     * Stays null until getInstance first runs.
     */
    private static SystemHelper instance;

    private ActivityManager mActivityManager;
    private PackageManager mPackageManager;
    private Context context;

    /**
     * Caches the package manager and activity manager from the given context so that later queries
     * do not look them up again; the context is also kept for starting activities and stopping
     * services.
     */
    public SystemHelper(Context context) {
        this.context = context;
        mPackageManager = context.getPackageManager();
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    }

    /**
     * Returns at once when usage-stats access is already granted. Otherwise it shows a dialog that
     * cannot be dismissed, and its only button leads to the usage access settings screen.
     */
    public void checkPermissions(AppCompatActivity activity) {
        //permission check
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports the mode as a return value, so any result other than
        // MODE_ALLOWED, such as MODE_IGNORED, falls through to the dialog.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());

        if (mode == AppOpsManager.MODE_ALLOWED) {
            return;
        }else {
            // The dialog is attached to the activity, but the settings screen is started from the
            // stored context when the button is pressed.
            new AlertDialog.Builder(activity)
                    .setTitle("Enable permission")
                    .setMessage("Please enable permission for me")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is used
                            // here instead of the activity, and a non-activity context cannot
                            // start an activity without a new task.
                            context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * A null total becomes 200 and is passed as the maximum number of services to ask for. A
     * service whose package lookup fails is still returned, with icon, label and applicationInfo
     * left unset.
     */
    public  ArrayList<ServiceInfo> getRunningAppServicees(Integer total){
        if(total == null){
            total = 200;
        }
        ArrayList<ServiceInfo>serviceInfoArrayList = new ArrayList<>();

        List<ActivityManager.RunningServiceInfo> runningServicees = mActivityManager.getRunningServices(total);
        for (ActivityManager.RunningServiceInfo service : runningServicees) {
            ServiceInfo serviceInfo = new ServiceInfo();
            serviceInfo.pid = service.pid;
            serviceInfo.uid = service.uid;
            serviceInfo.processName = service.process;
            serviceInfo.activeSince = service.activeSince;
            serviceInfo.clientCount = service.clientCount;
            ComponentName componentName = service.service;
            // getShortClassName drops the package prefix when the class sits inside that package,
            // giving a name such as ".SyncService".
            serviceInfo.serviceName = componentName.getShortClassName();
            serviceInfo.packageName = componentName.getPackageName();
            serviceInfo.componentName = service.service;
            serviceInfo.metadata = service;
            try {

                    ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(serviceInfo.packageName, 0);
                    serviceInfo.icon = applicationInfo.loadIcon(mPackageManager);
                    serviceInfo.label = applicationInfo.loadLabel(mPackageManager);
                    serviceInfo.applicationInfo = applicationInfo;


            }catch (Exception e) {
                e.printStackTrace();
            }

            serviceInfoArrayList.add(serviceInfo);

        }

        return serviceInfoArrayList;
    }

    public void stopService(ComponentName componentName){
        Intent stopIntent = new Intent();
        stopIntent.setComponent(componentName);
        context.stopService(stopIntent);
    }

    /**
     * Returns almost at once. Three attempts run on threads started here, and the two su-based
     * attempts start their own threads, so the handler may get several empty messages in any
     * order.
     */
    public void forceStopPackage(final String pkgname, final int pid,final Handler handler) throws Exception{
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    //通过反射调用强制停止方法
                    Method method = Class.forName("android.app.ActivityManager").getMethod("forceStopPackage", String.class);
                    method.invoke(mActivityManager, pkgname);
                    // The message carries no what code or data, so the handler only learns that
                    // some attempt has finished.
                    Message message = new Message();
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Log.d("emiya", e.toString());
                    e.printStackTrace();
                }

            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    //使用killbackgroundapps关闭所有后台进程
                    killBackgroundProcesses(pkgname);
                    Message message = new Message();
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Log.d("emiya", e.toString());
                    e.printStackTrace();
                }

            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    //杀死进程
                    killProcess(pid);
                    Message message = new Message();
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Log.d("emiya", e.toString());
                    e.printStackTrace();
                }

            }
        }).start();

        // The su-based methods only start threads and then return, so these catches see only
        // failures that happen while the threads are being started.
        try {
            ///根指令杀死进程
            killProcessWithSu(pid,handler);
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //根指令强制停止 app
            forceStopAPK(pkgname,handler);
        }catch (Exception e) {
            e.printStackTrace();
        }

}

    /***
     * kill 后台进程，帮助 forceStopPackage 来兜底
     * */
    public void killBackgroundProcesses(String packageName){
        // First tries the same reflective forceStopPackage call, and only falls back to the public
        // killBackgroundProcesses if that call throws.
        try {
            Method method = Class.forName("android.app.ActivityManager").getMethod("forceStopPackage", String.class);
            method.invoke(mActivityManager, packageName);
        }catch (Exception e) {
            e.printStackTrace();
            try {
                mActivityManager.killBackgroundProcesses(packageName);
            }catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Sends a kill signal to the given pid through android.os.Process.
     */
    private void killProcess(int pid){

            android.os.Process.killProcess(pid);

    }

    /**
     * The worker opens a su shell and writes a kill command for the pid. A second watchdog thread
     * sleeps for 15 seconds, then stops and interrupts the worker and always sends a message, so
     * the handler gets up to two messages from this method.
     */
    private void killProcessWithSu(final int pid, final Handler handler) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // If the su binary cannot be run, exec throws, the outer catch handles it, and
                    // only the watchdog's message is sent.
                    Process process = Runtime.getRuntime().exec("su");

                    DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
                    // pid is an int, so the command text holds only digits and perhaps a minus
                    // sign.
                    dataOutputStream.writeBytes("kill -9 "+pid+"\n");
                    dataOutputStream.writeBytes("exit\n");
                    // The stream is flushed and then closed, so the shell reads "exit" and then
                    // end of input and can terminate.
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    try {
                        // waitFor blocks until the shell exits, and the watchdog limits how long
                        // that wait can last.
                        process.waitFor();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Sent from finally, so the worker reports back even when waitFor is
                        // interrupted or throws.
                        Message message = new Message();
                        handler.sendMessage(message);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // 15 秒后停止执行线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 15000 ms is 15 seconds, counted from the moment the watchdog starts.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }finally {
                    // stop, interrupt and the final message are wrapped separately, so a failure in
                    // one step still lets the message be sent.
                    try {
                        // On Android, Thread.stop throws UnsupportedOperationException, so in
                        // practice the interrupt that follows is what ends the worker's wait.
                        thread.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            // If the worker is still blocked in waitFor, it gets an
                            // InterruptedException and its finally block sends its own message. If
                            // the worker has already ended, this has no effect.
                            thread.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            Message message = new Message();
                            // This message arrives about 15 seconds after the call whatever
                            // happened in the worker.
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        }).start();
        // The watchdog is started first, but it sleeps before it touches the worker, so the order
        // of the two start calls does not matter.
        thread.start();
    }

    /**
     * Has the same worker and watchdog shape as killProcessWithSu, but runs am force-stop for the
     * package through a su shell.
     */
    private void forceStopAPK(final String pkgName, final Handler handler) {
               final Thread thread = new Thread(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           // 只允许合法的包名进入 root shell
                           if (pkgName == null || !pkgName.matches("[\\w.]+")) {
                               // The pattern accepts only letters, digits, underscores and dots,
                               // so "com.example.app" passes while "a b" or "a;b" does not. On
                               // rejection the worker sends nothing, but the watchdog still sends
                               // its message after 15 seconds.
                               return;
                           }
                           Process process = Runtime.getRuntime().exec("su");

                           DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
                           dataOutputStream.writeBytes("am force-stop "+pkgName+"\n");
                           dataOutputStream.writeBytes("exit\n");
                           dataOutputStream.flush();
                           dataOutputStream.close();
                           try {
                               process.waitFor();
                           } catch (Exception e) {
                               e.printStackTrace();
                           } finally {
                               Message message = new Message();
                               handler.sendMessage(message);
                           }

                       }catch (Exception e){
                           e.printStackTrace();
                       }
                   }
               });
                 // 15 秒后停止执行线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The same 15-second bound as in killProcessWithSu.
                            Thread.sleep(15000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }finally {
                            try {
                                    thread.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }finally {
                                try {
                                    thread.interrupt();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }finally {
                                    Message message = new Message();
                                    handler.sendMessage(message);
                                }
                            }
                        }
                    }
                }).start();
                   thread.start();
    }


    /**
     * Returns per-package summaries built from running services, passing total and type through as
     * total and category.
     */
    public ArrayList<PackageRunningInfo> getRunningAppProcesses(Integer total, Integer type) {

        return getRunningPackageFromServices(total , type);
    }

    /**
     * Builds one entry for each running app process and attaches every service whose pid matches.
     * The service list is capped at 200, and the first entry of pkgList is used as the process's
     * package.
     */
    public ArrayList<ProcessInfo> _getRunningAppProcesses() {
        ArrayList<ProcessInfo> processInfos = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
        ArrayList<ServiceInfo> serviceInfos = getRunningAppServicees(200);

        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
            // Only one pid is requested, so the returned array has a single element, which is read
            // at index 0.
            Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{appProcessInfo.pid});

            ProcessInfo processInfo = new ProcessInfo();
            processInfo.processName = appProcessInfo.processName;
            processInfo.pkgList = appProcessInfo.pkgList;
            processInfo.isSystem = false;
            // getTotalPrivateDirty reports kilobytes, which gives the field its name.
            processInfo.memSizeInKb = memInfo[0].getTotalPrivateDirty();
            processInfo.pid = appProcessInfo.pid;
            processInfo.uid = appProcessInfo.uid;
            processInfo.metadata = appProcessInfo;
            processInfo.memoryInfo = memInfo[0];


            try {
                ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(appProcessInfo.pkgList[0], 0);
                // Only FLAG_SYSTEM is tested here, so an updated system app counts as system.
                // isSystemApp, used by the other methods, treats such an app as a user app.
                processInfo.isSystem = (applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)>0;
                processInfo.className = applicationInfo.className;
                processInfo.icon = applicationInfo.loadIcon(mPackageManager);
                processInfo.label = applicationInfo.loadLabel(mPackageManager);
                processInfo.applicationInfo = applicationInfo;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            for (ServiceInfo serviceInfo : serviceInfos) {
                if(serviceInfo.pid == processInfo.pid) {
                    processInfo.serviceInfo.add(serviceInfo);
                }
            }


            processInfos.add(processInfo);
        }


        return processInfos;
    }

    /**
     * Returns null when the package is not installed, because NameNotFoundException is swallowed.
     */
    public PackageInfo getAppInfo(String pkgname) {
        PackageInfo pi = null;
        try {
            // 获取包的详细信息
            pi = context.getPackageManager().getPackageInfo(pkgname, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pi;
    }

    /**
     * Builds one entry per distinct service pid, asking for up to 50 services when total is null.
     * A null or 0 category keeps everything, 1 keeps user apps, 2 keeps system apps, and any other
     * value gives an empty list.
     */
    public ArrayList<ProcessInfo> getRunningAppProcessesFromServices(Integer total , Integer category) {
        ArrayList<ProcessInfo> processInfos = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
        ArrayList<ServiceInfo> serviceInfos = getRunningAppServicees(total != null ? total: 50 );

        // The duplicate check looks only at entries already added to the result.
        for(ServiceInfo serviceInfo: serviceInfos) {
            Boolean hasData = false;
            for (ProcessInfo processInfo:processInfos) {
                if(processInfo.pid == serviceInfo.pid) {
                    hasData = true;
                }
            }
            if(hasData) {
                continue ;
            }
        ProcessInfo processInfo = new ProcessInfo();
            processInfo.processName = serviceInfo.processName;
            processInfo.packageName = serviceInfo.packageName;
            processInfo.isSystem = false;
            Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{serviceInfo.pid});

            processInfo.memSizeInKb = memInfo[0].getTotalPrivateDirty();
            processInfo.pid = serviceInfo.pid;
            processInfo.uid = serviceInfo.uid;
            processInfo.memoryInfo = memInfo[0];


            try {
                ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(serviceInfo.packageName, 0);
                processInfo.appName = String.valueOf(mPackageManager.getApplicationLabel(applicationInfo));
                processInfo.isSystem = isSystemApp(applicationInfo);
                processInfo.className = applicationInfo.className;
                processInfo.icon = applicationInfo.loadIcon(mPackageManager);
                processInfo.label = applicationInfo.loadLabel(mPackageManager);
                processInfo.applicationInfo = applicationInfo;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Collects every service in the same pid, including the one that created this entry.
            for (ServiceInfo samePidService : serviceInfos) {
                if(samePidService.pid == processInfo.pid) {
                    processInfo.serviceInfo.add(samePidService);
                }
            }
            // Example: with category 1 and isSystem false, the entry is kept; with category 2 it
            // is dropped.
            if(category ==null||category ==0||(category ==1 && !processInfo.isSystem) ||(category ==2 && processInfo.isSystem)) {
                processInfos.add(processInfo);
            }

        }

        return processInfos;
    }

    /**
     * Groups services by package name, adding each service's process name, pid and uid when they
     * are new for that package. A package is added to the result only at the moment its entry is
     * created and passes the filters. Because the list holds the object itself, later services of
     * the same package update it in place.
     */
    public ArrayList<PackageRunningInfo> getRunningPackageFromServices(Integer total , Integer category) {
        ArrayList<PackageRunningInfo> packageRunningInfos = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ServiceInfo> serviceInfos = getRunningAppServicees(total != null ? total: 50 );

        for(ServiceInfo serviceInfo: serviceInfos) {

            Boolean isNew = false;
            PackageRunningInfo packageRunningInfo = null ;
            for (PackageRunningInfo piRunningInfo:packageRunningInfos) {
                // The result never holds two entries with the same package name, because a new
                // entry is only added when no match was found.
                if(piRunningInfo.packageName.equals(serviceInfo.packageName)) {
                    packageRunningInfo = piRunningInfo;
                }
            }
            // A package whose entry was dropped earlier is not in the list, so a later service of
            // that package builds a fresh entry from that service alone.
            if(packageRunningInfo == null) {
                packageRunningInfo = new PackageRunningInfo() ;
                isNew = true ;

                packageRunningInfo.packageName = serviceInfo.packageName;
                packageRunningInfo.isSystem = false;
                try {
                    ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(serviceInfo.packageName, 0);
                    packageRunningInfo.appName = String.valueOf(mPackageManager.getApplicationLabel(applicationInfo));
                    packageRunningInfo.isSystem = isSystemApp(applicationInfo);
                    packageRunningInfo.className = applicationInfo.className;
                    packageRunningInfo.icon = applicationInfo.loadIcon(mPackageManager);
                    packageRunningInfo.label = applicationInfo.loadLabel(mPackageManager);
                    packageRunningInfo.applicationInfo = applicationInfo;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            Boolean hasProcessName =false ;
            for (String s: packageRunningInfo.processName) {
                if(s.equals(serviceInfo.processName)) {
                    hasProcessName = true;
                    break;
                }
            }
            if(!hasProcessName) {
                packageRunningInfo.processName.add(serviceInfo.processName);
            }

            Boolean hasPid =false ;
            for (Integer pid: packageRunningInfo.pid) {
                if(pid ==  serviceInfo.pid) {
                    hasPid = true;
                    break;
                }
            }
            if(!hasPid) {
                packageRunningInfo.pid.add(serviceInfo.pid);

            }

            Boolean hasUid =false ;
            for (Integer uid: packageRunningInfo.uid) {
                if(uid ==  serviceInfo.uid) {
                    hasUid = true;
                    break;
                }
            }
            if(!hasUid) {
                packageRunningInfo.uid.add(serviceInfo.uid);

            }

            // Service and memory data are rebuilt from scratch over all recorded pids each time.
            // As a result, memory is counted once per pid: two services in one pid using 5000 kB
            // add up to 5000, not 10000.
            packageRunningInfo.serviceInfo = new ArrayList<>();
            packageRunningInfo.memoryInfo = new ArrayList<>();
            packageRunningInfo.memSizeInKb = 0;
            for (Integer pid: packageRunningInfo.pid) {

                Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
                packageRunningInfo.memSizeInKb +=  memInfo[0].getTotalPrivateDirty();
                packageRunningInfo.memoryInfo.add(memInfo[0]);
                // Attaches every service of every pid the package runs in, which can include other
                // packages' services that share those processes.
                for (ServiceInfo samePidService : serviceInfos) {
                    if(samePidService.pid == pid) {
                        packageRunningInfo.serviceInfo.add(samePidService);
                    }
                }


            }

            // A new entry must have a nonzero memory total and pass the same category rule as
            // getRunningAppProcessesFromServices before it is kept.
            if(isNew && packageRunningInfo.memSizeInKb > 0 &&(category ==null||category ==0||(category ==1 && !packageRunningInfo.isSystem) ||(category ==2 && packageRunningInfo.isSystem))) {
                packageRunningInfos.add(packageRunningInfo);
            }
        }


        return packageRunningInfos;
    }
    /**
     * 获取程序是系统程序还是用户安装的程序
     *
     * @param info
     * packageManager.getApplicationInfo("包名", 0)
     * @return 是系统程序返回true,否则返回false
     */
    public boolean isSystemApp(ApplicationInfo info) {
        // 升级过的系统程序视为用户程序
        // Such apps also have FLAG_SYSTEM, so this check has to come first for them to count as
        // user apps.
        if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return false;
        }
        // With the update flag ruled out above, FLAG_SYSTEM alone decides whether the app counts
        // as system.
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            //是系统软件
            return true;
        } else {
            //不是系统软件
            return false;
        }
    }

}
