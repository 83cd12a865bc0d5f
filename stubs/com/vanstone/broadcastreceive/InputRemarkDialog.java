// Stand-in for the terminal vendor's com.vanstone.broadcastreceive.InputRemarkDialog: the app only holds a field of it and dismisses it; a plain framework Dialog.
package com.vanstone.broadcastreceive;

import android.app.Dialog;
import android.content.Context;

public class InputRemarkDialog extends Dialog {
    public InputRemarkDialog(Context context) {
        super(context);
    }
}
