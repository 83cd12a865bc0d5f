// Stand-in for the JPush SDK (TokenResult): the outcome code of a token registration (0 = registered).
package cn.jpush.android.ups;

public class TokenResult {
    private final int returnCode;

    TokenResult(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
