// Stand-in for androidx.viewpager (PagerTabStrip): the app only declares a field of this type; a PagerTitleStrip.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PagerTabStrip extends PagerTitleStrip {
    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
