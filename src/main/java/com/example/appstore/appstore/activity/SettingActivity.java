/*
 * Wires up the settings screen: rows open the IP, memory-cleaner and language screens, and labels
 * show the saved language, the app version and the log folder size. The cache row resets a
 * per-file counter in preferences for each file in /sdcard/log/, deletes all downloads and the log
 * files, then refreshes the size label. The parameter row fetches settings from NetService behind
 * a non-cancelable progress dialog. Depending on the returned push type, it then starts
 * MyMqttService or registers with JPush and sets the device serial number as the alias.
 */
package com.example.appstore.appstore.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.renvenix.Activity.Activity;
import app.renvenix.Downloader.DownLoader;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSRegisterCallBack;

import com.blankj.utilcode.utils.FileUtils;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.service.MyMqttService;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.FileUtil;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.utils.Utils;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends Activity {

	private LinearLayout cache, mem, aboutus, setip, parameter, language,check,resetpassword;
	private TextView cachetext, tvLanguage, tvBbh;
	/**
	 * sn is read once, when the activity instance is created, and later used as the JPush alias.
	 */
	private String sn = Utils.getSerialNumber();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		cache = (LinearLayout) findViewById(R.id.cacheclean);
		mem = (LinearLayout) findViewById(R.id.memclean);
		aboutus = (LinearLayout) findViewById(R.id.aboutus);
		setip = (LinearLayout) findViewById(R.id.setip);
		setip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, SetIPActivity.class);
				startActivity(intent);
			}
		});
		cachetext = (TextView) findViewById(R.id.cachetext);
		parameter = (LinearLayout) findViewById(R.id.parameter);
		language = (LinearLayout) findViewById(R.id.language);
        tvLanguage = (TextView) findViewById(R.id.tv_language);
        tvBbh = (TextView) findViewById(R.id.tv_bbh);

		// initLanguageText looks up tv_language itself, so it does not depend on the tvLanguage
		// field.
		initLanguageText();

        mem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingActivity.this, MemCleanerActivity.class);
				startActivity(intent);
			}
		});
		
		// Safe to call here only because cachetext was assigned above; updateCachesize writes into
		// it.
		updateCachesize();
		cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//清除log日志文件
				List<File> logFiles = FileUtils.listFilesInDir("/sdcard/log/"); //展示log目录下的所有文件，即切割后的各个日志文件
				try {
					if (logFiles.size() > 0) {
						for (int i = 0; i < logFiles.size(); i++) {	
							String mFileName = logFiles.get(i).getName();
							Log.e("GHL", "SettingActivity mFileName: " + mFileName);
							Log.e("GHL", "SettingActivity mFileName: " + mFileName.substring(0,mFileName.length() - 1));
							// A name ending in "1" has that character stripped before it is used
							// as the preferences key, so "app.log1" and "app.log" both reset the
							// counter "app.log". Any exception, e.g. from substring on an empty
							// name, is caught so the deletions below still run.
							if (mFileName.substring(mFileName.length() - 1, mFileName.length()).equals("1")) {
								Log.e("GHL", "SettingActivity  .equals(1)");
								// 删除文件的时候也要把SpUtils里对应日志的记录清零
								SpUtils.putLong(SettingActivity.this, mFileName.substring(0, mFileName.length() - 1), 0L);
							} else {
								Log.e("GHL", "SettingActivity  no 1");
								SpUtils.putLong(SettingActivity.this, mFileName, 0L);
							}
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}

				// Counters are reset before the files are removed, and updateCachesize runs after,
				// so the label shows the size left once deletion finishes.
				DownLoader.getInstance().deleteAll(true);
				FileUtil.getInstance().delAllFile("/sdcard/log/");
				updateCachesize();
				Toast.makeText(SettingActivity.this,getString(R.string.cache_cleaned),Toast.LENGTH_SHORT).show();
				// logFiles was listed before deletion, so "Refresh" is posted only when log files
				// existed and the "isbijlipay" flag is set.
				if (SpUtils.getBoolean(AppStoreApplication.getContext(), "isbijlipay")){
					if (logFiles != null && logFiles.size() > 0)
						EventBus.getDefault().post("Refresh");
				}
			}
		});

		language.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, LanguageActivity.class);
		        startActivity(intent);
			}
		});
		
		//get version name
		try {
			// If the package lookup fails, the catch leaves tvBbh unchanged; otherwise versionName
			// "1.2" shows as "V1.2".
			PackageManager manager = this.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	        String versionName = info.versionName;
	        tvBbh.setText("V"+versionName);
		} catch (Exception e) {
			
		}
		//升级参数
		parameter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(SettingActivity.this, "Click", Toast.LENGTH_SHORT).show();
				final ProgressDialog pd = new ProgressDialog(SettingActivity.this);
				pd.setTitle(R.string.parameter);
				pd.setMessage(getString(R.string.downloading));
				// Since back cannot cancel it, the dialog closes only through onSuccess or
				// onFailure.
				pd.setCancelable(false);//back disable
				pd.show();
				NetService.getParameter(new NetService.ParameterCallback() {
					@Override
					public void onSuccess(String pushType) {
						pd.dismiss();
						Toast.makeText(SettingActivity.this, R.string.download_completes,Toast.LENGTH_SHORT).show();
						// pushType "1" or "3" starts MyMqttService and "0" registers with JPush.
						// Any other value, including null (TextUtils.equals accepts null), does
						// neither.
						if (TextUtils.equals("3",pushType)||TextUtils.equals("1",pushType)){
							Intent mqtt = new Intent(SettingActivity.this, MyMqttService.class);
							startService(mqtt);
						}else if (TextUtils.equals("0",pushType)) {
							//JPush初始化
							String appKey = SpUtils.getString(AppStoreApplication.getContext(), "JPushKEY");
							// The JPush app key comes from preferences under "JPushKEY".
							JPushUPSManager.registerToken(AppStoreApplication.getContext(), appKey, null, "", new UPSRegisterCallBack() {
								@Override
								public void onResult(TokenResult tokenResult) {
									int code = tokenResult.getReturnCode();
									Log.e("code==", "" + code);
									// Only return code 0 sets the alias, using sn with sequence 0.
									if (code == 0) {
										//sn 设置推送
										JPushInterface.setAlias(AppStoreApplication.getContext(), 0, sn);
									}
								}
							});
							//调试模式
							JPushInterface.setDebugMode(true);
						}
					}
					
					@Override
					public void onFailure() {
						pd.dismiss();
						Toast.makeText(SettingActivity.this, R.string.download_failed,Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	private void initLanguageText() {
		TextView mlanguage = (TextView) findViewById(R.id.tv_language);
		// The saved value is compared with the GlobalConstants language codes; anything else,
		// including no saved value, shows follow_system.
		String savedLanguage = SpUtils.getString(this, "language");
		if (TextUtils.equals(savedLanguage, GlobalConstants.Simplified)) {
			mlanguage.setText("中文(简体)");
			
		} else if (TextUtils.equals(savedLanguage, GlobalConstants.Traditional)) {
			mlanguage.setText("中文(繁體)");
			
		} else if (TextUtils.equals(savedLanguage, GlobalConstants.English)) {
			mlanguage.setText("English");
		} else if (TextUtils.equals(savedLanguage, GlobalConstants.Russian)) {
			mlanguage.setText("Русский");
		} else {
			mlanguage.setText(R.string.follow_system);
		}
	}
	private void updateCachesize() {
		Log.e("GHL", "SettinActivity updateCachesize");
		// Measures the same log directory that the cache row clears.
		long fileSize = FileUtil.getInstance().getTotalSizeOfFilesInDir(new File("/sdcard/log"));
		// Bytes become megabytes, e.g. 1,572,864 / 1024 / 1024 = 1.5, shown by "#.#" as "1.5M"; 0
		// bytes shows "0M".
		double sizeMb = fileSize / 1024.0 / 1024;//换成MB
		java.text.DecimalFormat df = new java.text.DecimalFormat("#.#");//保留一位小数点
		cachetext.setText(df.format(sizeMb) + "M");
	}
}
