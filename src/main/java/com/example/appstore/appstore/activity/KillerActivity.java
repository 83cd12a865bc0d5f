/*
 * Main store screen. onCreate applies the saved server address and registers a connectivity
 * receiver that restarts the MQTT push service. It also hooks the push client callbacks,
 * subscribes to EventBus, applies the saved locale, asks for runtime permissions and then logs in.
 * The content layout is only inflated after login succeeds. Success then fetches the push type
 * (MQTT or JPush), ensures the keep-alive service runs, and builds a four-page ViewPager linked
 * both ways with a Tab strip. Login failure sends the user to SetIPActivity or shows a blocking
 * dialog. EventBus events open the update dialog and close it again once that package is
 * installed.
 */
package com.example.appstore.appstore.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSRegisterCallBack;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.dialog.UpdateVersionShowDialog;
import com.example.appstore.appstore.eventbus.Event;
import com.example.appstore.appstore.eventbus.EventBusUtils;
import com.example.appstore.appstore.fragement.SearchFragement;
import com.example.appstore.appstore.interfaces.IPushClient;
import com.example.appstore.appstore.interfaces.OnTabItemClickListener;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.model.PushMsgBean;
import com.example.appstore.appstore.service.KeepLiveService;
import com.example.appstore.appstore.service.MyMqttService;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.example.appstore.appstore.utils.LocationUtils2;
import com.example.appstore.appstore.utils.NetStateUtils;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.utils.Utils;
import com.example.appstore.appstore.view.DownloadButton;
import com.example.appstore.appstore.view.Tab;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KillerActivity extends BaseActivity {
    private List<String> titleList;
    private List<View> viewList;
    private PagerTitleStrip pagerTitleStrip;
    private PagerTabStrip pagerTabStrip;
    /**
     * The four page views, inflated once in initView and reused by the pager adapter for its whole
     * life.
     */
    private View view1, view2, view3, view4;
    private ViewPager viewPager;
    private Tab tab;
    private Intent intent;
    private Button weibo_button;
    private boolean searchInit = false;
    /**
     * Requested together through the base activity helper on API 23 and above; requestPermissions
     * handles denial of each entry separately.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    public SearchFragement searchFragement;
    /**
     * Created on each "Prompt_update" event and dismissed by a matching "INSTALL_STATE" event.
     */
    public UpdateVersionShowDialog updateVersionShowDialog;

    /**
     * Singleton MQTT client; networkAlive asks it whether it is connected before restarting the
     * service.
     */
    private IPushClient pushClient;
    boolean isMQconnect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before login so NetService talks to the saved server; an empty or missing value
        // leaves NetService.IP as it was.
        String appStore_ip = SpUtils.getString(this, "AppStore_IP");
        if (!TextUtils.isEmpty(appStore_ip)) {
            NetService.IP = appStore_ip;
        }
        // The receiver calls networkAlive, which reads pushClient, so pushClient must be assigned
        // before any broadcast is handled.
        registerNetworkConnectChangedReceiver();

        pushClient = MyMqttService.getInstance(this);
        // Only connect and connect-failure are acted on: a connection reports device status "1" to
        // the server, and a failure is logged.
        pushClient.setPushCallBack(new IPushClient.IPushBack() {
            @Override
            public void onMessageArrived(PushMsgBean msgBean) {
            }

            @Override
            public void onConnected() {
                Log.d("wzp", "Mq is connect");
                NetService.ChangeDeviceStatus("1");
            }

            @Override
            public void onConnectFailed() {
                isMQconnect = false;
                Log.e("wzp", "Mq connect failed");
            }

            @Override
            public void connectionLost() {
            }
        });
        // The handler below is sticky, so events posted before this registration are delivered
        // here as well.
        EventBusUtils.register(this);

        // The locale is applied before any layout is inflated (that happens only after login), so
        // all later views load strings in the chosen language.
        initLanguage();
        requestPermissions();
        getLogin();
    }

    /**
     * 后台获取参数，是否启动极光推送的服务
     */
    private void getParameter() {
        // The serial number is read up front and used as the JPush alias once token registration
        // succeeds.
        String sn = Utils.getSerialNumber();
        NetService.getParameter(new NetService.ParameterCallback() {
            @Override
            public void onSuccess(String pushType) {
                // Push type "1" or "3" starts the MQTT service and "0" registers with JPush; any
                // other value, or a failed request, starts no push channel.
                if (TextUtils.equals("3", pushType) || TextUtils.equals("1", pushType)) {//3:Mqtt
                    // 初始化通道
                    Intent pushService = new Intent(KillerActivity.this, MyMqttService.class);
                    startService(pushService);
                } else if (TextUtils.equals("0", pushType)) {//0:JPush
                    String jpushKey = SpUtils.getString(AppStoreApplication.getContext(), "JPushKEY");
                    // Registers with the stored JPush key; only return code 0 sets the alias,
                    // using sequence 0 and the device serial.
                    JPushUPSManager.registerToken(AppStoreApplication.getContext(), jpushKey, null, "", new UPSRegisterCallBack() {
                        @Override
                        public void onResult(TokenResult result) {
                            int code = result.getReturnCode();
                            Log.e("code==", code + "");
                            if (code == 0) {
                                JPushInterface.setAlias(AppStoreApplication.getContext(), 0, sn);
                            }
                        }
                    });
                    JPushInterface.setDebugMode(true);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void getLogin() {
        Log.e("GHL", "KillerActivity Login");
        NetService.login(new NetService.LoginCallback() {
            @Override
            public void onSuccess() {
                // The push parameter is fetched only after login succeeds, so no push channel
                // starts for a device that cannot log in.
                getParameter();
                // Until this line the activity has no content view, so initView and the tab lookup
                // below must stay after it or findViewById returns null.
                setContentView(R.layout.slider);
                if (!Utils.isServiceRunning(KillerActivity.this, "KeepLiveService")) {
                    // From API 26, a background-started service must be launched with
                    // startForegroundService and must then call startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(KillerActivity.this, KeepLiveService.class));
                    } else {
                        startService(new Intent(KillerActivity.this, KeepLiveService.class));
                    }
                }
                initView();
                tab = (Tab) findViewById(R.id.tab);
                tab.setCurrentItem(0);
                // A tap on the tab strip moves the pager with animation; onPageSelected carries
                // swipes back the other way.
                tab.setOnItemClickListener(new OnTabItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        viewPager.setCurrentItem(position, true);
                    }
                });
            }

            @Override
            public void onFailure(final String msg) {
                // The message is compared with the text of the set_ip string. A match opens
                // SetIPActivity at once with no dialog; any other message shows the dialog below.
                if (msg.equals(AppStoreApplication.getContext().getString(R.string.set_ip))) {
                    Intent setIpIntent = new Intent(KillerActivity.this, SetIPActivity.class);
                    startActivity(setIpIntent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(KillerActivity.this);
                    builder.setTitle(R.string.prompt);
                    builder.setMessage("　　　　" + msg);
                    // Not cancelable, so the user must either exit or go and set the server
                    // address.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setNegativeButton(R.string.set_ip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent setIpIntent = new Intent(KillerActivity.this, SetIPActivity.class);
                            startActivity(setIpIntent);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the task to the background instead of finishing; with nonRoot false this
            // only takes effect when this activity is the task root.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the saved "language" value to a locale and pushes it into the app Resources
     * configuration. An empty or unknown value falls through to English.
     */
    private void initLanguage() {
        String language = SpUtils.getString(this, "language");
        Resources resources = getResources();//获得res资源对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Configuration config = resources.getConfiguration();//获得设置对象
        if (TextUtils.equals(language, GlobalConstants.Simplified)) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (TextUtils.equals(language, GlobalConstants.Traditional)) {
            config.locale = Locale.TRADITIONAL_CHINESE;
        } else if (TextUtils.equals(language, GlobalConstants.English)) {
            config.locale = Locale.ENGLISH;
        } else if (TextUtils.equals(language, GlobalConstants.Russian)) {
            Locale locale = new Locale("ru");
            Locale.setDefault(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            config.locale = locale;

        } else {
            config.locale = Locale.ENGLISH;
        }
        resources.updateConfiguration(config, dm);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Passes the returned permissions back through the base helper. For each set reported
        // denied, location is fetched unless the saved MapType is exactly "0"; an unset MapType
        // also triggers the fetch.
        requestRuntimePermissions(permissions, new PermissionListener() {

            @Override
            public void granted() {

            }

            @Override
            public void denied(List<String> deniedPermission) {
                if (!TextUtils.equals("0", SpUtils.getString(KillerActivity.this, "MapType")))
                    LocationUtils2.getLocation(KillerActivity.this);
            }
        });
    }

    /**
     * The adapter below returns each page view itself as its key. It adds and removes the same
     * four instances, so their state survives being paged out.
     */
    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(this);
        view1 = inflater.inflate(R.layout.activity_home, null);
        view2 = inflater.inflate(R.layout.activity_catagory, null);
        view3 = inflater.inflate(R.layout.activity_rank, null);
        view4 = inflater.inflate(R.layout.activity_myapp, null);
        viewList = new ArrayList<View>();
        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);
        viewList.add(view4);

        PagerAdapter pager = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            //true表示的是滑动视图跟辅助视图的结果，作为一个判断的标准。
            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Matches the key returned by instantiateItem, which is the page view itself.
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // With the default offscreen limit of 1, moving from page 0 to page 2 destroys
                // page 0.
                container.removeView(viewList.get(position));
                Log.e("GHL", "KillActivity: destroyItem: " + DownloadUtil.get().getCancel() + "  position: " + position);
                // Each page destruction also cancels any download not yet cancelled and sets
                // DownloadButton.isDownload to true.
                if (!DownloadUtil.get().getCancel()) {
                    DownloadUtil.get().setcancel();
                    DownloadButton.isDownload = true;
                }


            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titleList.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return viewList.get(position);
            }
        };
        viewPager.setAdapter(pager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tab highlight in step when the user swipes; the tab's own click
                // listener is what moves the pager.
                tab.setCurrentItemSliently(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }


    private void requestPermissions() {
        // On API 23 and up, permissions go through the base helper. Below that, only the two
        // location permissions are checked and requested directly with request code 200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 判断时候大于安卓6.0
            Log.e("quanxian", "动态获取权限");
            requestRuntimePermissions(PERMISSIONS_STORAGE, new PermissionListener() {
                @Override
                public void granted() {
                    Log.e("权限申请通过", "权限申请通过");
                }

                @Override
                public void denied(List<String> deniedPermission) {
                    // Each denied permission gets its own toast. Storage write and fine location
                    // have specific messages, READ_PHONE_STATE is silent, and every other entry
                    // shows the generic read-permission message.
                    for (String permission : deniedPermission) {
                        if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            Toast.makeText(KillerActivity.this, R.string.dxqxshib, Toast.LENGTH_SHORT).show();
                        } else if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
                            Toast.makeText(KillerActivity.this, R.string.location_failed, Toast.LENGTH_SHORT).show();
                        } else if (permission.equals("android.permission.READ_PHONE_STATE")) {

                        } else {
                            Toast.makeText(KillerActivity.this, R.string.no_read_permission, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 200);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Delivered on the main thread; being sticky, the last event posted before registration also
     * arrives. Actions other than the two cases are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventBus(Event event) {
        String action = event.getAction();
        Log.e("wzp", "-eventbus--key" + action);
        switch (action) {
            case "Prompt_update":
                //更新
                InstalledAppInfo appBean = (InstalledAppInfo) event.getData();
                updateVersionShowDialog = new UpdateVersionShowDialog(KillerActivity.this, appBean);
                updateVersionShowDialog.setCanceledOnTouchOutside(false);
                //显示对话框
                updateVersionShowDialog.show();
                break;
            case "INSTALL_STATE":
                // For this action the task id must be a String package name. It is compared with
                // the package stored in GlobalConstants.appPackageName.
                String appPackageName = (String) event.getTaskId();
                Log.e("wzp", "appPackageName=" + appPackageName);
                if (appPackageName.equals(GlobalConstants.appPackageName)) {
                    Log.e("wzp", "dismiss");
                    // The stored package is cleared before dismissing, so a repeated install event
                    // for the same package does not dismiss again.
                    GlobalConstants.appPackageName = "";
                    updateVersionShowDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Registered in onCreate with an IntentFilter for connectivity changes only.
     */
    private void registerNetworkConnectChangedReceiver() {
        netWorkReceiver = new NetworkConnectChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netWorkReceiver, filter);
    }

    NetworkConnectChangedReceiver netWorkReceiver;

    public class NetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contentEquals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isConnected = NetStateUtils.isNetworkConnected(context);
                Log.d("wzp", "NetworkConnectChangedReceiver -- onReceive -- CONNECTIVITY_ACTION-- isconnectt=" + isConnected);
                // Only a connected state acts; a loss of network is just logged.
                if (isConnected) {
                    // 连接上网络 开启pushservice
                    networkAlive();
                }
            }
        }
    }

    /**
     * The MQTT service is started only when the client says it is not connected; if the service is
     * already running, startService just delivers another start command to it.
     */
    private void networkAlive() {
        if (!pushClient.isConnect()) {
            Intent pushService = new Intent(this, MyMqttService.class);
            startService(pushService);
        }
    }

}
