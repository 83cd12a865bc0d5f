// Stand-in for the support library (android.support.v4.app.FragmentActivity): only so Glide 3.7.0's with(FragmentActivity) overload compiles and its instanceof checks load.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }
}
