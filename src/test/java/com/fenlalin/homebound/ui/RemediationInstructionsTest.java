/*
 * Runs RemediationInstructionsActivity with two instructions passed as a parcelable list extra and
 * follows the screens in its fragment container. The path goes from the list to one instruction's
 * details, back to the list with a back press, through a recreate that must keep the list, and
 * back again with the home button. The action bar title follows the details screen and returns to
 * its first value with the list. A second home press on the list finishes the activity.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.strongswan.android.logic.imc.RemediationInstruction;

import java.util.ArrayList;
import java.util.Arrays;

/** J14: the list of remediation instructions, one instruction's details, back to the list, and leaving the screen. */
public class RemediationInstructionsTest extends AppTestBase {
    RemediationInstructionsActivity activity;

    Fragment shown() throws Exception {
        // The settle lets pending fragment transactions run before the container is read.
        settle(50);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void select(int position) throws Exception {
        ListView list = ((RemediationInstructionsFragment) shown()).getListView();
        // Builds the row from the adapter instead of from the laid-out list and checks its text,
        // so a wrong position fails here; each row must be a TextView.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(position == 0 ? "Update the OS" : "Enable the firewall", ((TextView) row).getText().toString());
        // performItemClick calls the list's item click listener with the row, the position and an
        // id, which here equals the position.
        list.performItemClick(row, position, position);
    }

    @Test
    public void listThenDetailsThenBack() throws Exception {
        ArrayList<RemediationInstruction> instructions = new ArrayList<>(Arrays.asList(
                new RemediationInstruction("Update the OS", "The OS is outdated", "Missing updates:", Arrays.asList("patch 1", "patch 2")),
                new RemediationInstruction("Enable the firewall", "The firewall is off", "Steps:", Arrays.asList("open settings"))));
        ActivityController<RemediationInstructionsActivity> controller = Robolectric.buildActivity(RemediationInstructionsActivity.class,
                new Intent(app, RemediationInstructionsActivity.class).putParcelableArrayListExtra("instructions", instructions)).setup();
        activity = controller.get();
        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals(2, ((RemediationInstructionsFragment) shown()).getListAdapter().getCount());

        select(1);
        Fragment details = shown();
        assertTrue(details instanceof RemediationInstructionFragment);
        StringBuilder shownText = new StringBuilder();
        collect(details.getView(), shownText);
        // Texts appear in view-tree order, each followed by "|": title, description, header, then
        // each item with a bullet prefix.
        assertEquals("Enable the firewall|The firewall is off|Steps:|\u2022 open settings|", shownText.toString());
        assertEquals("Enable the firewall", activity.getSupportActionBar().getTitle());

        activity.onBackPressed();
        assertTrue(shown() instanceof RemediationInstructionsFragment);
        // recreate rebuilds the activity and its fragments; the list must still hold both
        // instructions afterwards.
        activity = controller.recreate().get();
        assertEquals(2, ((RemediationInstructionsFragment) shown()).getListAdapter().getCount());

        select(0);
        // On the details screen the home button returns to the list and restores the title read at
        // the start; pressed again on the list, it finishes the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(shown() instanceof RemediationInstructionsFragment);
        assertEquals(title, activity.getSupportActionBar().getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by "|"; a view
     * that is both a TextView and a ViewGroup would be appended and also descended into.
     */
    static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
