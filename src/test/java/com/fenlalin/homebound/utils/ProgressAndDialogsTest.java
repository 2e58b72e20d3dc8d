/*
 * Exercises three UI helpers from a MainActivity built fresh before each test. They are
 * MessageProgress's static overlay dialog, DialogHandler.Confirm with its two Runnables, and
 * Utilities.showAlert called from worker threads. Idling the main looper drives button clicks and
 * posted work, and Robolectric's shadows find the dialogs.
 */
package com.fenlalin.homebound.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J27: the shared progress overlay, DialogHandler.Confirm and Utilities.showAlert. */
public class ProgressAndDialogsTest extends AppTestBase {
    private MainActivity activity;

    @Before
    public void openActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String title(Dialog dialog) {
        // Reads the overlay's own R.id.lblTitle view, not a title set through Dialog.setTitle.
        return ((TextView) dialog.findViewById(R.id.lblTitle)).getText().toString();
    }

    @Test
    public void progressOverlayShowsUpdatesAndEnds() {
        MessageProgress.dialog = null; // the overlay is static and may remain from an earlier test
        // An empty text is expected to show the default title "Loading ...".
        Dialog dialog = MessageProgress.startLoading(activity, "");
        assertTrue(dialog.isShowing());
        assertEquals("Loading ...", title(dialog));
        // A second start while the overlay shows is expected to reuse the same dialog and only
        // change its title.
        assertSame(dialog, MessageProgress.startLoading(activity, "Validating"));
        assertEquals("Validating", title(dialog));
        MessageProgress.endLoading(activity);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmRunsTheProcOfTheButton() {
        // An array lets the lambdas count: index 0 counts runs of the first Runnable, index 1 runs
        // of the second.
        final int[] runs = new int[2];
        Runnable a = () -> runs[0]++;
        Runnable b = () -> runs[1]++;
        new DialogHandler().Confirm(activity, "Leave", "Sure?", "Yes", "No", a, b);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave", shadowOf(dialog).getTitle().toString());
        // Clicking No is expected to run only the second Runnable. idle runs anything the click
        // posted to the main looper before the counts are read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{0, 1}, runs);

        // With an empty title and an empty negative label, the test expects no title and a
        // negative button that is GONE. Clicking OK should then run the first Runnable, making the
        // counts 1 and 1.
        new DialogHandler().Confirm(activity, "", "Done", "OK", "", a, b);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TextUtils.isEmpty(shadowOf(dialog).getTitle()));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{1, 1}, runs);
    }

    @Test
    public void showAlertFromWorkerThreadAppearsOnUiThread() throws Exception {
        // showAlert is called off the main thread, and join makes sure the call has returned
        // before the wait starts. The dialog is then expected to appear and show the given text.
        Thread worker = new Thread(() -> Utilities.showAlert(activity, "From a worker"));
        worker.start();
        worker.join();
        await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("From a worker", shadowOf(dialog).getMessage().toString());

        // Given the application context, which has no window, the same call is expected to fall
        // back to a Toast with the text.
        worker = new Thread(() -> Utilities.showAlert(app, "No window"));
        worker.start();
        worker.join();
        await("toast", () -> "No window".equals(ShadowToast.getTextOfLatestToast()));
    }
}
