// Stand-in for androidx.appcompat (Toolbar): the framework android.widget.Toolbar, keeping its navigation button in mNavButtonView as the app reads it by reflection.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class Toolbar extends android.widget.Toolbar {
    private ImageButton mNavButtonView;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNavigationIcon(int resId) {
        super.setNavigationIcon(resId);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageButton
                    && ((ImageButton) getChildAt(i)).getDrawable() == getNavigationIcon()) {
                mNavButtonView = (ImageButton) getChildAt(i);
            }
        }
    }
}
