/*
 * Builds the options dialog in a static factory that sets the toggle labels from the flags passed
 * in and maps each button to its position in a fixed array. It returns the dialog unshown.
 */
package com.pelvito.hangzhou.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.pelvito.hangzhou.R;

/** Measure screen options; a choice reports its number to the listener and closes the dialog. */
public class OptionDialog extends Dialog {

    public interface OptionInterface {
        void onClickListener(int option);
    }

    private OptionDialog(Activity activity) {
        super(activity);
    }

    public static OptionDialog ctor(Activity activity, boolean guestMode, boolean senseTesting,
                                    final OptionInterface listener) {
        final OptionDialog dialog = new OptionDialog(activity);
        dialog.setTitle("Options");
        dialog.setContentView(R.layout.dialog_option);

        Button sense = dialog.findViewById(R.id.btn_option_sense);
        // Labels show the current state as passed in; the dialog does not change either flag
        // itself.
        sense.setText(senseTesting ? "Sense adjust: on" : "Sense adjust: off");
        Button guest = dialog.findViewById(R.id.btn_option_guest);
        guest.setText(guestMode ? "Guest mode: on" : "Guest mode: off");

        // Array order sets the numbers reported: sense 0, air 1, repair 2, guest 3. Reordering it
        // changes what the listener receives.
        int[] ids = {R.id.btn_option_sense, R.id.btn_option_air, R.id.btn_option_repair,
                R.id.btn_option_guest};
        for (int i = 0; i < ids.length; i++) {
            // A per-iteration final copy, so each click handler keeps its own index.
            final int option = i;
            dialog.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is closed before the listener runs, and a null listener is
                    // allowed.
                    if (listener != null) listener.onClickListener(option);
                }
            });
        }
        return dialog;
    }
}
