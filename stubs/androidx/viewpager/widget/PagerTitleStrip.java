// Stand-in for androidx.viewpager (PagerTitleStrip): the app only declares a field of this type; a plain horizontal strip.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PagerTitleStrip extends LinearLayout {
    public PagerTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
