/*
 * Hosts a list of remediation instructions and, on selection, a detail view of one instruction. On
 * first creation, the intent extras reach the list either directly, when the layout already holds
 * the list fragment, or as arguments to a new one added to fragment_container. A selection updates
 * a detail fragment already in the layout, or else replaces the container with a new detail
 * fragment on the back stack and shows its title.
 */
package com.fenlalin.homebound.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenlalin.homebound.R;

import org.strongswan.android.logic.imc.RemediationInstruction;

import java.util.ArrayList;

/**
 * This activity shows the remediation instructions and allows the user to view further details
 * of each instruction.
 */
public class RemediationInstructionsActivity extends AppCompatActivity
		implements RemediationInstructionsFragment.OnRemediationInstructionSelectedListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remediation_instructions);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		/* if we are not recreated from a previous state we need to create the fragment */
		if (savedInstanceState != null) {
			// On recreation the fragment manager restores the fragments itself, so adding one here
			// would create a duplicate.
			return;
		}
		Fragment fragment = getSupportFragmentManager().
				findFragmentById(R.id.remediation_instructions_fragment);
		if (fragment != null) {
			ArrayList<RemediationInstruction> instructions =
					getIntent().getExtras().getParcelableArrayList("instructions");
			((RemediationInstructionsFragment)fragment).updateView(instructions);
		}
		else {
			RemediationInstructionsFragment
					instructionsFragment = new RemediationInstructionsFragment();
			Bundle args = getIntent().getExtras();
			instructionsFragment.setArguments(args);
			
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, instructionsFragment).commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				/* the user pressed the home button of the top bar */
				if (!getSupportFragmentManager().popBackStackImmediate()) {
					finish();
				}
				// Resets the title after a pop, undoing the instruction title set when the detail
				// was shown.
				getSupportActionBar().setTitle(getTitle());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRemediationInstructionSelected(RemediationInstruction instruction) {
		Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.remediation_instruction_fragment);
		if (fragment != null) {
			((RemediationInstructionFragment)fragment).updateView(instruction);
		}
		else {
			RemediationInstructionFragment instructionFragment =
					new RemediationInstructionFragment();
			Bundle b = new Bundle();
			b.putParcelable("instruction", instruction);
			instructionFragment.setArguments(b);
			
			// The back stack entry lets the home button or back key return to the list.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, instructionFragment)
					.addToBackStack(null).commit();
			getSupportActionBar().setTitle(instruction.getTitle());
		}
	}
}
