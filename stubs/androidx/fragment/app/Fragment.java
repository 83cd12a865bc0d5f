// Stand-in for androidx.fragment (Fragment): a plain fragment driven by the stand-in FragmentManager, with the lifecycle calls the app overrides.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int DETACHED = 0, CREATED = 1, STARTED = 2, RESUMED = 3;

    int mState = DETACHED;
    FragmentActivity mActivity;
    int mContainerId;
    String mTag;
    View mView;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
