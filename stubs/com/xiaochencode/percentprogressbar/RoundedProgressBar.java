// Stand-in for RoundedProgressBar (com.xiaochencode.percentprogressbar): a framework horizontal ProgressBar out of 100.
package com.xiaochencode.percentprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RoundedProgressBar extends ProgressBar {
    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
