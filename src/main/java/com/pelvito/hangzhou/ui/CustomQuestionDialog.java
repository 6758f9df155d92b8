/*
 * Builds the question dialog in a static factory: ctor creates it, puts in the layout, fills the
 * texts and wires both buttons, then returns it unshown, so the caller must call show(). Each
 * button first dismisses the dialog and then runs its listener if one was given.
 */
package com.pelvito.hangzhou.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvito.hangzhou.R;

/**
 * Question dialog with a title, a message, a confirm button carrying the caller's text and a
 * cancel button. Either button closes the dialog, then runs its listener.
 */
public class CustomQuestionDialog extends Dialog {

    /**
     * Private, so dialogs can only be made through ctor with their views filled and wired.
     */
    private CustomQuestionDialog(Activity activity) {
        super(activity);
    }

    public static CustomQuestionDialog ctor(Activity activity, String title, String message,
                                            String confirm,
                                            final View.OnClickListener onConfirm,
                                            final View.OnClickListener onCancel) {
        final CustomQuestionDialog dialog = new CustomQuestionDialog(activity);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_question);

        TextView tvTitle = dialog.findViewById(R.id.tv_dialog_title);
        TextView tvMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button btnConfirm = dialog.findViewById(R.id.btn_dialog_confirm);
        Button btnCancel = dialog.findViewById(R.id.btn_dialog_cancel);

        tvTitle.setText(title);
        tvMessage.setText(message);
        btnConfirm.setText(confirm);

        // By the time onConfirm runs the dialog is already dismissed; a null listener makes the
        // button just close the dialog.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.onClick(v);
                }
            }
        });

        // Works like confirm: dismiss first, then the optional onCancel.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });

        return dialog;
    }
}
