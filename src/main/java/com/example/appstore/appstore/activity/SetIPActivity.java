/*
 * Lets the user enter a server address, stores it and then ends the process so the app starts
 * again with it. On save, input shorter than five characters gets the data_error toast. Otherwise
 * the text goes into NetService.IP and into preferences under "AppStore_IP", the screen finishes,
 * and a background thread waits two seconds before calling System.exit on the UI thread.
 */
package com.example.appstore.appstore.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.renvenix.Activity.Activity;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.SpUtils;

public class SetIPActivity extends Activity {
	private Button save;
	private EditText et_ip;
	private String StringIp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ip);
		initView();
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringIp = et_ip.getText().toString();
				// Length is the only check: "1.2.3" (5 characters) passes, while "1.2." (4) is
				// rejected.
				if (StringIp.length() < 5) {
					Toast.makeText(SetIPActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
				} else {
						// NetService.IP changes for the running process at once; the copy stored
						// under "AppStore_IP" is what persists past the exit below.
						NetService.IP = StringIp;
						SpUtils.putString(SetIPActivity.this, "AppStore_IP", StringIp);
						Log.e("GHL", "setIP: " + StringIp);
						Toast.makeText(SetIPActivity.this, "Save successfully, restart to take effect", Toast.LENGTH_SHORT).show();
					    finish();
						// 延时后退出进程，使新地址在重启后生效
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// The two-second wait gives the success toast time to show
									// before the process ends.
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// The exit is posted to the main thread, so it runs after UI work
								// already queued there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										System.exit(0);
									}
								});
							}
						}).start();
				}
			}
		});
	}
	
	private void initView() {
		et_ip = (EditText) findViewById(R.id.et_ip);
		save = (Button) findViewById(R.id.btn_update_ip);
	}
}
