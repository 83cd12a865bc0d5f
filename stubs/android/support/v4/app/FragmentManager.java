// Stand-in for the support library (android.support.v4.app.FragmentManager): the tag lookup and add that Glide 3.7.0's RequestManagerRetriever calls.
package android.support.v4.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    final Map<String, Fragment> mByTag = new HashMap<>();

    public Fragment findFragmentByTag(String tag) {
        return mByTag.get(tag);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }
}
