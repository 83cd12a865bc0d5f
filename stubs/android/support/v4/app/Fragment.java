// Stand-in for the support library (android.support.v4.app.Fragment): only so Glide 3.7.0's with(Fragment) overload compiles and its support-fragment classes load; the app uses androidx fragments.
package android.support.v4.app;

import android.app.Activity;

public class Fragment {
    FragmentActivity mActivity;
    private final FragmentManager mChildFragmentManager = new FragmentManager();

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public final Fragment getParentFragment() {
        return null;
    }

    public final FragmentManager getChildFragmentManager() {
        return mChildFragmentManager;
    }

    public void onAttach(Activity activity) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }
}
