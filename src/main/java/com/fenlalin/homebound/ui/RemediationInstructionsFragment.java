package com.fenlalin.homebound.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.strongswan.android.logic.imc.RemediationInstruction;

import java.util.ArrayList;

/**
 * List of remediation instructions (argument "instructions"). A selected instruction goes to the
 * activity through OnRemediationInstructionSelectedListener.
 */
public class RemediationInstructionsFragment extends ListFragment {

	private OnRemediationInstructionSelectedListener mListener;
	private ArrayAdapter<RemediationInstruction> mAdapter;

	/**
	 * Implemented by the hosting activity to show the selected instruction.
	 */
	public interface OnRemediationInstructionSelectedListener {
		void onRemediationInstructionSelected(RemediationInstruction instruction);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mListener = (OnRemediationInstructionSelectedListener)context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mAdapter == null && getArguments() != null) {
			ArrayList<RemediationInstruction> instructions =
					getArguments().getParcelableArrayList("instructions");
			updateView(instructions);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mListener.onRemediationInstructionSelected(mAdapter.getItem(position));
	}

	/**
	 * Shows the given instructions by title.
	 */
	public void updateView(ArrayList<RemediationInstruction> instructions) {
		mAdapter = new ArrayAdapter<RemediationInstruction>(requireContext(),
				android.R.layout.simple_list_item_1, instructions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				view.setText(getItem(position).getTitle());
				return view;
			}
		};
		setListAdapter(mAdapter);
	}
}
