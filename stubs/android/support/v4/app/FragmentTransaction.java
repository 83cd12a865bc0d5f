// Stand-in for the support library (android.support.v4.app.FragmentTransaction): add(fragment, tag) as Glide 3.7.0 calls it.
package android.support.v4.app;

public class FragmentTransaction {
    private final FragmentManager mManager;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        mManager.mByTag.put(tag, fragment);
        return this;
    }

    public int commitAllowingStateLoss() {
        return 0;
    }
}
