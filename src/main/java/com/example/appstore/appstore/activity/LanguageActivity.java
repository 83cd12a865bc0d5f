/*
 * Language picker screen. It marks the saved language choice and, when a row is tapped, saves that
 * row's language constant under the "language" key. It then posts a "success" string on the
 * default EventBus. The screen does not change the locale itself; KillerActivity.initLanguage
 * reads the same key when it applies a locale.
 */
package com.example.appstore.appstore.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.renvenix.Activity.Activity;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.utils.SpUtils;

import org.greenrobot.eventbus.EventBus;

public class LanguageActivity extends Activity implements View.OnClickListener {
    private TextView tv_language_ru;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        initView();
    }


    /**
     * Each row is a tap target; the text views beside them are check marks shown only for the
     * saved choice.
     */
    private LinearLayout ll_language_CN, ll_language_TW, ll_language_EN, ll_language_sys, ll_language_ru;
    private TextView tvLanguageCN, tv_language_sys, tvLanguageTW, tvLanguageEN;

    private void initView() {
        ll_language_CN = (LinearLayout) findViewById(R.id.ll_language_CN);
        ll_language_TW = (LinearLayout) findViewById(R.id.ll_language_TW);
        ll_language_EN = (LinearLayout) findViewById(R.id.ll_language_EN);
        ll_language_sys = (LinearLayout) findViewById(R.id.ll_language_sys);
        ll_language_ru = (LinearLayout) findViewById(R.id.ll_language_ru);
        tvLanguageCN = (TextView) findViewById(R.id.tv_language_CN);
        tvLanguageTW = (TextView) findViewById(R.id.tv_language_TW);
        tvLanguageEN = (TextView) findViewById(R.id.tv_language_EN);
        tv_language_sys = (TextView) findViewById(R.id.tv_language_sys);
        tv_language_ru = (TextView) findViewById(R.id.tv_language_ru);
        ll_language_CN.setOnClickListener(this);
        ll_language_TW.setOnClickListener(this);
        ll_language_EN.setOnClickListener(this);
        ll_language_sys.setOnClickListener(this);
        ll_language_ru.setOnClickListener(this);
        // At most one check mark becomes visible. An unset or unrecognised value shows none, since
        // every mark keeps its layout visibility otherwise.
        String language = SpUtils.getString(this, "language");
        if (TextUtils.equals(language, GlobalConstants.Simplified)) {
            tvLanguageCN.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(language, GlobalConstants.Traditional)) {
            tvLanguageTW.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(language, GlobalConstants.English)) {
            tvLanguageEN.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(language, GlobalConstants.System)) {
            //显示系统语言
            tv_language_sys.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(language, GlobalConstants.Russian)) {
            tv_language_ru.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // Every branch writes the "language" key before posting, so any subscriber reacting to the
        // post sees the new value.
        switch (v.getId()) {
            case R.id.ll_language_CN:
                //中文
                SpUtils.putString(this, "language", GlobalConstants.Simplified);
                setLanguage();
                break;
            case R.id.ll_language_EN:
                //英文
                SpUtils.putString(this, "language", GlobalConstants.English);
                setLanguage();
                break;
            case R.id.ll_language_TW:
                //中文
                SpUtils.putString(this, "language", GlobalConstants.Traditional);
                setLanguage();
                break;
            case R.id.ll_language_ru:
                SpUtils.putString(this, "language", GlobalConstants.Russian);
                setLanguage();
                break;
            case R.id.ll_language_sys:
                //跟随系统
                SpUtils.putString(this, "language", GlobalConstants.System);
                setLanguage();
                break;
            default:
                SpUtils.putString(this, "language", GlobalConstants.English);
                setLanguage();
                break;
        }
    }

    /**
     * Posts the plain String "success" on the default bus; only subscribers to String events
     * receive it.
     */
    private void setLanguage() {
        EventBus.getDefault().post("success");
    }
}
