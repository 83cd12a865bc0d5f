// Stand-in for the JPush SDK (UPSRegisterCallBack): receives the registration result.
package cn.jpush.android.ups;

public interface UPSRegisterCallBack {
    void onResult(TokenResult result);
}
