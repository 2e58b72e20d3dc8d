package com.fenlalin.homebound.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no dialog whose buttons run the given procedures. Must be called on the UI thread.
 */
public class DialogHandler {

    /**
     * onPositive runs on the positive button, onNegative on the negative one. An empty
     * negativeText leaves only the positive button, and an empty title shows no title. The dialog
     * can be closed only through its buttons.
     */
    public void Confirm(Activity activity, String title, String message, String positiveText, String negativeText,
                        final Runnable onPositive, final Runnable onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositive.run();
            }
        });
        if (negativeText.length() > 0) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegative.run();
                }
            });
        }
        builder.show();
    }
}
