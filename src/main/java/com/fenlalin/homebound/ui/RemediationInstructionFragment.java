package com.fenlalin.homebound.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.strongswan.android.logic.imc.RemediationInstruction;

/**
 * Details of one remediation instruction (argument "instruction"): title, description, and the
 * header with its items.
 */
public class RemediationInstructionFragment extends Fragment {

	private TextView mTitle;
	private TextView mDescription;
	private TextView mHeader;
	private TextView mItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int)(16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		mTitle = new TextView(inflater.getContext());
		mTitle.setTextSize(20);
		mDescription = new TextView(inflater.getContext());
		mHeader = new TextView(inflater.getContext());
		mItems = new TextView(inflater.getContext());
		layout.addView(mTitle);
		layout.addView(mDescription);
		layout.addView(mHeader);
		layout.addView(mItems);
		ScrollView scrollView = new ScrollView(inflater.getContext());
		scrollView.addView(layout);
		return scrollView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getArguments() != null) {
			RemediationInstruction instruction = getArguments().getParcelable("instruction");
			updateView(instruction);
		}
	}

	/**
	 * Shows the given instruction, one item per line.
	 */
	public void updateView(RemediationInstruction instruction) {
		mTitle.setText(instruction.getTitle());
		mDescription.setText(instruction.getDescription());
		mHeader.setText(instruction.getHeader());
		StringBuilder items = new StringBuilder();
		for (String item : instruction.getItems()) {
			items.append("\u2022 ").append(item).append("\n");
		}
		mItems.setText(items.toString().trim());
	}
}
