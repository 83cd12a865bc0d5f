// Stand-in for androidx.fragment (FragmentManager): keeps the activity's fragments, adds them into containers or <fragment> tags and moves them with the activity's lifecycle.
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final List<Fragment> mAdded = new ArrayList<>();
    private int mState = Fragment.CREATED;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Attaches and creates the fragment and returns its view (used for <fragment> tags and containers). */
    View addFragment(Fragment f, int containerId, String tag, ViewGroup container) {
        f.mActivity = mActivity;
        f.mContainerId = containerId;
        f.mTag = tag;
        f.onAttach(mActivity);
        f.mState = Fragment.CREATED;
        f.onCreate(null);
        f.mView = f.onCreateView(LayoutInflater.from(mActivity), container, null);
        mAdded.add(f);
        return f.mView;
    }

    /** Brings a freshly added fragment up to the activity's state. */
    void catchUp(Fragment f) {
        moveTo(f, mState);
    }

    void replaceNow(int containerId, Fragment fragment) {
        ViewGroup container = findContainer(containerId);
        if (container == null) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(containerId) + " for fragment " + fragment);
        }
        for (Fragment old : new ArrayList<>(mAdded)) {
            if (old.mContainerId == containerId && old != fragment) {
                remove(old);
            }
        }
        if (mAdded.contains(fragment)) {
            return;
        }
        View view = addFragment(fragment, containerId, null, container);
        if (view != null) {
            container.addView(view);
        }
        catchUp(fragment);
    }

    private void remove(Fragment f) {
        moveTo(f, Fragment.CREATED);
        if (f.mView != null && f.mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) f.mView.getParent()).removeView(f.mView);
        }
        f.onDestroy();
        f.mState = Fragment.DETACHED;
        f.mView = null;
        f.mActivity = null;
        mAdded.remove(f);
    }

    private ViewGroup findContainer(int id) {
        View v = mActivity.findViewById(id);
        for (int i = 0; v == null && i < mAdded.size(); i++) {
            if (mAdded.get(i).mView != null) {
                v = mAdded.get(i).mView.findViewById(id);
            }
        }
        return (ViewGroup) v;
    }

    void dispatch(int state) {
        mState = state;
        for (Fragment f : new ArrayList<>(mAdded)) {
            moveTo(f, state);
        }
    }

    void dispatchDestroy() {
        for (Fragment f : new ArrayList<>(mAdded)) {
            remove(f);
        }
    }

    private static void moveTo(Fragment f, int state) {
        while (f.mState < state) {
            f.mState++;
            if (f.mState == Fragment.STARTED) f.onStart();
            else if (f.mState == Fragment.RESUMED) f.onResume();
        }
        while (f.mState > state) {
            if (f.mState == Fragment.STARTED) f.onStop();
            f.mState--;
        }
    }
}
