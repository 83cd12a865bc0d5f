/*
 * Turns a server error code into display text. Most codes are looked up as string resources
 * through the application-wide context, so their text follows the app's current language. Some
 * codes return fixed literal text instead. Any code that is not listed gets the unknown-error
 * resource.
 */
package com.example.appstore.appstore.utils;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppStoreApplication;

public class CodeUtils {

    /**
     * 该方法格式化服务器返回的错误码，以匹配当前的语言环境
     */
    public static String getCodeMsg(String errorCode) {
        // Every branch, default included, assigns this, so the value returned is always one of the
        // texts below.
        String errorMsg = null;
        // Switching on a String calls its hashCode, so a null errorCode throws
        // NullPointerException instead of reaching default. Matching is exact and case-sensitive,
        // so "c000" does not match "C000".
        switch (errorCode) {
            case "C000":
                // Resource lookups go through the application context rather than an Activity, so
                // this works from any caller once that context is set.
                errorMsg = AppStoreApplication.getContext().getString(R.string.token_past);
                break;
            case "C001":
                errorMsg = AppStoreApplication.getContext().getString(R.string.illegality);
                break;
            case "C002":
                errorMsg = AppStoreApplication.getContext().getString(R.string.param_fail);
                break;
            case "C003":
                errorMsg = AppStoreApplication.getContext().getString(R.string.email_fail);
                break;
            case "C004":
                errorMsg = AppStoreApplication.getContext().getString(R.string.phonecode_fail);
                break;
            case "C005":
                errorMsg = AppStoreApplication.getContext().getString(R.string.imgcode_fail);
                break;
            case "E001":
                errorMsg = AppStoreApplication.getContext().getString(R.string.email_address_fail);
                break;
            case "E002":
                errorMsg = AppStoreApplication.getContext().getString(R.string.send_email_fail);
                break;
            case "U001":
                errorMsg = AppStoreApplication.getContext().getString(R.string.no_user);
                break;
            case "U002":
                errorMsg = AppStoreApplication.getContext().getString(R.string.user_void);
                break;
            case "U003":
                errorMsg = AppStoreApplication.getContext().getString(R.string.id_pwd_error);
                break;
            case "U004":
                // This text is a literal rather than a resource, so it stays the same whatever the
                // device language. The U004 to U011 and A000/A001 branches work the same way.
                errorMsg="原密码错误";
                break;
            case "U005":
                errorMsg="初始密码错误";
                break;
            case "U006":
                errorMsg="角色被使用，不能删除";
                break;
            case "U007":
                errorMsg="不存在角色与用户的对应关系";
                break;
            case "U008":
                errorMsg="用户类型不合法";
                break;
            // There is no U009 case, so that code falls through to the unknown-error default.
            case "U010":
                errorMsg="新增用户：邮箱和手机号必填";
                break;
            case "U011":
                errorMsg="用户已存在";
                break;
            case "D000":
                errorMsg = AppStoreApplication.getContext().getString(R.string.data_error);
                break;
            case "D001":
                errorMsg = AppStoreApplication.getContext().getString(R.string.download_error);
                break;
            case "A000":
                errorMsg = "审核状态有误";
                break;
            case "A001":
                errorMsg = "不处于审核过程中";
                break;
            case "A008":
                errorMsg = AppStoreApplication.getContext().getString(R.string.app_approve_fail);
                break;
            case "A009":
                errorMsg = AppStoreApplication.getContext().getString(R.string.no_app);
                break;
            case "A010":
                errorMsg = AppStoreApplication.getContext().getString(R.string.had_app);
                break;
            case "F000":
                errorMsg = AppStoreApplication.getContext().getString(R.string.file_exceed);
                break;
            case "F001":
                errorMsg = AppStoreApplication.getContext().getString(R.string.up_file_fail);
                break;
            case "F002":
                errorMsg = AppStoreApplication.getContext().getString(R.string.nonsupport_img_formate);
                break;
            case "F003":
                errorMsg = AppStoreApplication.getContext().getString(R.string.no_apkmsg);
                break;
            case "F004":
                errorMsg = AppStoreApplication.getContext().getString(R.string.apk_version_error);
                break;
            // D002 is listed after the F codes, but the order of labels in a String switch does
            // not change which one matches.
            case "D002":
                errorMsg = AppStoreApplication.getContext().getString(R.string.Dictionary_inexistence);
                break;
            // Any unlisted code, such as "X999" or "U009", ends here and gets the unknown-error
            // text rather than null.
            default:
                errorMsg = AppStoreApplication.getContext().getString(R.string.unknow_error);
        }

        return errorMsg;
    }
}
