/*
 * Spinner that can change its selection without telling the app's listener. setSelection with
 * animate true marks the next selection callback to be dropped, and the wrapper that
 * setOnItemSelectedListener installs consumes that mark.
 */
package com.bratatix.sofyutils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomAppCompatSpinner extends AppCompatSpinner {
	
	/**
	 * Set by setSelection(position, true) and cleared by whichever callback, selected or
	 * nothing-selected, runs first.
	 */
	private boolean ignoreNextSelection;
	
	public CustomAppCompatSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomAppCompatSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	// Wraps the listener so that the one event following setSelection(position, true)
	// is swallowed instead of being passed on.
	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		if (listener == null) {
			super.setOnItemSelectedListener(null);
		} else {
			super.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (ignoreNextSelection) {
						ignoreNextSelection = false;
						return;
					}
					listener.onItemSelected(parent, view, position, id);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					if (ignoreNextSelection) {
						ignoreNextSelection = false;
						return;
					}
					listener.onNothingSelected(parent);
				}
			});
		}
	}
	
	/**
	 * Goes through the two-argument form with animate false, so this call never sets the flag.
	 */
	@Override
	public void setSelection(int position) {
		setSelection(position, false);
	}
	
	@Override
	public void setSelection(int position, boolean animate) {
		if (animate) {
			// Reselecting the current position raises no callback, so the flag is not set; moving
			// from 2 to 5 sets it, and the change to 5 is not passed on.
			if (getSelectedItemPosition() == position) return;
			ignoreNextSelection = true;
		}
		
		super.setSelection(position);
	}
}
