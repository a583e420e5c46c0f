/*
 * Settings screen that keeps two checkboxes and two number pickers in step with the "specalSet"
 * preference group. Checkbox changes are written the moment they happen: a checked box stores an
 * empty string and an unchecked one stores "no", so on load any stored value other than "no" shows
 * as checked. Picker values are saved only when the return button is pressed, except run speed,
 * which onPause also saves. The return button also copies the play sleep time into
 * BaseApplication.sleepLevel so running code sees it without rereading preferences.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

public class SpecalSetActivity extends BaseActivity  implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Maps the checkbox id to its preference key; an id not listed returns before anything is
	 * written.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String key = null;
		switch(buttonView.getId()){
		case R.id.showRunMes:
			key = "showRunMes";
			break;
		case R.id.showSafePasswordSet:
			key = "showSafePasswordSet";
			break;
		default:
			return;
		}
		// Checked is stored as an empty string, not a positive marker, because onCreate treats
		// everything except "no" as checked.
		if(isChecked){
			PrefsUtil.putString(getApplicationContext(), "specalSet", key, "");
		}else{
			PrefsUtil.putString(getApplicationContext(), "specalSet", key, "no");
		}		
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_specal_set);
		CheckBox show = (CheckBox)findViewById(R.id.showRunMes);
		if(PrefsUtil.getString(getApplicationContext(), "specalSet", "showRunMes").equals("no")){
			show.setChecked(false);
		}else{
			show.setChecked(true);
		}
		// The listener is attached after setChecked, so setting the initial state does not fire
		// onCheckedChanged and write the value back.
		show.setOnCheckedChangeListener(this);
		
		CheckBox showSafePasswordSet = (CheckBox)findViewById(R.id.showSafePasswordSet);
		if(PrefsUtil.getString(getApplicationContext(), "specalSet", "showSafePasswordSet").equals("no")){
			showSafePasswordSet.setChecked(false);
		}else{
			showSafePasswordSet.setChecked(true);
		}
		showSafePasswordSet.setOnCheckedChangeListener(this);
		
		long runSpeed = PrefsUtil.getLong(getApplicationContext(), "specalSet", "runSpeed");
		// A zero or negative stored value falls back to the default, e.g. a stored 0 becomes 1000,
		// which lies inside the picker range of 500 to 1500.
		if(runSpeed <= 0){
			runSpeed = 1000;
		}
		NumberPicker runSpeedPicker = (NumberPicker)findViewById(R.id.setRunSpeed);
		runSpeedPicker.setMaxValue(1500);
		runSpeedPicker.setMinValue(500);
		runSpeedPicker.setValue((int)runSpeed);
		
		long playSleepTime = PrefsUtil.getLong(getApplicationContext(), "specalSet", "playSleepTime");
		// Same fallback for the play sleep time: zero or less becomes 2, the picker minimum; the
		// range is 2 to 10.
		if(playSleepTime <=0){
			playSleepTime = 2;
		}
		NumberPicker playSleepPicker = (NumberPicker)findViewById(R.id.setPlaySleepTime);
		playSleepPicker.setMaxValue(10);
		playSleepPicker.setMinValue(2);
		playSleepPicker.setValue((int)playSleepTime);
		
		findViewById(R.id.rtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both pickers are saved only here, and the sleep level is pushed into
				// BaseApplication before finish so the new value takes effect at once.
				long runSpeed = ((NumberPicker)findViewById(R.id.setRunSpeed)).getValue();
				PrefsUtil.putLong(getApplicationContext(), "specalSet", "runSpeed", runSpeed);
				
				long playSleepTime = ((NumberPicker)findViewById(R.id.setPlaySleepTime)).getValue();
				BaseApplication.sleepLevel = (int)playSleepTime;
				PrefsUtil.putLong(getApplicationContext(), "specalSet", "playSleepTime", playSleepTime);
				finish();
				
			}
		});
	}

	@Override
	public void onPause(){
		// Only run speed is saved on pause; the play sleep time is kept only when the return
		// button is used.
		long runSpeed = ((NumberPicker)findViewById(R.id.setRunSpeed)).getValue();
		PrefsUtil.putLong(getApplicationContext(), "specalSet", "runSpeed", runSpeed);
		super.onPause();		
	}
}
