/*
 * Shows one full-screen loading dialog with a text label, and hides it again, from any thread.
 * startLoading and endLoading both post their work to the activity's UI thread. They share the
 * static dialog and label, so at most one such dialog is open at a time across all activities.
 * Calling startLoading while the dialog is showing only changes its text; after endLoading
 * dismisses it, the next startLoading builds a fresh dialog.
 */
package com.fenlalin.homebound.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenlalin.homebound.R;

public class MessageProgress {
    /**
     * Text shown when the caller passes an empty string.
     */
    static String title = "Loading ...";
    static Dialog dialog;
    static TextView lblTitle;

    /**
     * Returns the static dialog as it is when this method returns. Called off the UI thread, the
     * runnable has usually not run yet, so the result may be the earlier dialog or null.
     * loadinText must not be null, because equals is called on it.
     */
    public static Dialog startLoading(final Activity thisActivity, final String loadinText) {
        thisActivity.runOnUiThread(new Runnable() {
            public void run() {
                // An open dialog is reused and only its label changes; it stays tied to the
                // activity that first showed it.
                if (dialog != null && dialog.isShowing()) {
                    if (loadinText.equals("")) {
                        lblTitle.setText(title);
                    } else {
                        lblTitle.setText(loadinText);
                    }
                } else {
                    dialog = new Dialog(thisActivity, R.style.NoPaddingDialogue);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // With the key listener below, this keeps back and every other key from
                    // closing the dialog, so only endLoading removes it.
                    dialog.setCancelable(false);
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog.getWindow().setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.top_bar_gray_color));
                        dialog.getWindow().setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
                    }

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Utilities.getColor(thisActivity, R.color.black_trans1)));
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    wmlp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    wmlp.gravity = Gravity.CENTER;

                    View viewDialog = LayoutInflater.from(thisActivity).inflate(R.layout.dialogue_message_progress_loading, null);

                    lblTitle = viewDialog.findViewById(R.id.lblTitle);

                    if (loadinText.equals("")) {
                        lblTitle.setText(title);
                    } else {
                        lblTitle.setText(loadinText);
                    }

                    dialog.setContentView(viewDialog);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // consume every key so the dialog cannot be dismissed
                            return true;
                        }
                    });
                    // A dialog is not shown for a destroyed activity; isShowing then stays false,
                    // so the next call builds a new one.
                    if (dialog != null && !thisActivity.isDestroyed()) {
                        try {
                            dialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                }
            }
        });

        return dialog;
    }

    /**
     * When no dialog is showing this does nothing. The static reference is kept, so the next
     * startLoading sees isShowing false and creates a new dialog.
     */
    public static void endLoading(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
