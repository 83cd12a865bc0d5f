/*
 * Types numbers into MainActivity's input, clicks the check button and reads the toast, which must
 * show true only for the mobile-style number.
 */
package com.example.mutils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import app.renvenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the latest toast text, so each click must raise a new toast or the earlier result
     * would be read again.
     */
    private static String check(MainActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.et_number)).setText(number);
        activity.findViewById(R.id.btn_check).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void toastsWhetherTheNumberIsMobile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("true", check(activity, "13812345678"));
        assertEquals("false", check(activity, "12345678901"));
        // An empty input is expected to give false as well.
        assertEquals("false", check(activity, ""));
    }
}
