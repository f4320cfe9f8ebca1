/*
 * Settings screen with two checkboxes, for voice encouragement and for the metronome continuing.
 * Each box starts from MwPref and writes every change straight back to it. The host must be an
 * MWMainActivity: the preferences come from it, and the fragment registers with it only while
 * resumed. The action bar title is set when the options menu is created.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.prefs.MwPref;

public class SettingFragment extends MWFragment {
	/**
	 * Fetched in onCreateView, so it is set before onViewCreated reads or writes the checkbox
	 * states.
	 */
	MwPref _pref;
	CheckBox _voice_en_chk;
	CheckBox _metronome_chk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called, which is where the action bar title is
		// set.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_pref = ((MWMainActivity) getActivity()).getPref();
		return inflater.inflate(R.layout.frag_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LinearLayout mFrame = (LinearLayout) view.findViewById(R.id.setting_item_layout);
		_voice_en_chk = (CheckBox) mFrame.findViewById(R.id.voice_encouragement_chk);
		_metronome_chk = (CheckBox) mFrame.findViewById(R.id.metronome_chk);

		// The stored state is applied before the listeners are attached, so these setChecked calls
		// do not write back to the preferences.
		_voice_en_chk.setChecked(_pref.getServiceWorkoutVoiceEncouragement());
		_metronome_chk.setChecked(_pref.getServiceWorkoutMetronomeContinue());

		_voice_en_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is saved at once; there is no separate save step.
				_pref.setServiceWorkoutVoiceEncouragement(isChecked);
			}
		});

		_metronome_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_pref.setServiceWorkoutMetronomeContinue(isChecked);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// This assumes the host is an AppCompatActivity with a support action bar; if
		// getSupportActionBar returns null, the next call throws.
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setTitle(R.string.setting);
	}

	@Override
	public void onResume() {
		super.onResume();

		((MWMainActivity) getActivity()).addFrag(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		((MWMainActivity) getActivity()).removeFrag(this);
	}

	/**
	 * No messages are handled; the method body is empty.
	 */
	@Override
	public void msgDispatch(Message msg) {

	}

	@Override
	public int msgId() {
		return 332544;
	}
}
