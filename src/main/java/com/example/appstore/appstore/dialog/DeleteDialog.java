/*
 * Confirmation dialog with cancel and confirm buttons, taken from the deletedialog layout. An
 * optional OnDialogClickListener decides on each click whether the dialog closes; without a
 * listener, either button simply dismisses it.
 */
package com.example.appstore.appstore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.example.appstore.appstore.R;

public class DeleteDialog extends Dialog {

    private Context context;
    private OnDialogClickListener listener;

    /**
     * Each click reads the field at that moment, so the listener may be set before or after the
     * dialog is shown.
     */
    public void onDialogClick(OnDialogClickListener listener) {
        this.listener = listener;
    }

    public DeleteDialog(Context context) {
        super(context);
        this.context = context;
    }

    public DeleteDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected DeleteDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deletedialog);
        // Cancel and confirm follow the same rule, each asking its own listener method.
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (listener.onCancel()) dismiss();
                } else {
                    dismiss();
                }
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (listener.onConfirm()) dismiss();
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Each method returns true to let the dialog dismiss itself, or false to keep it showing.
     */
    public interface OnDialogClickListener {
        public boolean onCancel();

        public boolean onConfirm();
    }
}
