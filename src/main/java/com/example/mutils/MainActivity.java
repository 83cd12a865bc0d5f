/*
 * Shows a screen with a number field and a check button, and on each click pops a long toast
 * saying whether the typed text is an exact mobile number per RegexUtils.
 */
package com.example.mutils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.renvenix.R;

import com.blankj.utilcode.utils.AppUtils;
import com.blankj.utilcode.utils.RegexUtils;
import com.blankj.utilcode.utils.Utils;

import java.util.List;

public class MainActivity extends Activity {

	private List<AppUtils.AppInfo> appinfo;
	private String out="/mnt/sdcard/mysd255/mUtils.apk";
	private EditText et;
	private String number;
	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mutils_main);
		
		//initialize
		Utils.init(this);
		et=(EditText)findViewById(R.id.et_number);
		btn=(Button)findViewById(R.id.btn_check);
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isMobile = RegexUtils.isMobileExact(et.getText());
				// Concatenating with an empty string turns the boolean into the text true or
				// false.
				Toast.makeText(MainActivity.this, ""+isMobile, Toast.LENGTH_LONG).show();
				
			}
		});
	}

}
