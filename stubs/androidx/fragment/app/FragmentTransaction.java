// Stand-in for androidx.fragment (FragmentTransaction): replace() collected and run on the main thread at commit, as the real one does.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final List<Object[]> mOps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mOps.add(new Object[]{containerViewId, fragment});
        return this;
    }

    public int commit() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Object[] op : mOps) {
                    mManager.replaceNow((Integer) op[0], (Fragment) op[1]);
                }
            }
        });
        return 0;
    }
}
