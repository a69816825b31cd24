/*
 * Checkbox that registers each change listener with the framework as usual and also keeps the
 * latest one in a private field.
 */
package com.bratatix.sofyutils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CustomAppCompatCheckBox extends AppCompatCheckBox {
	
	/**
	 * Holds the listener last passed to setOnCheckedChangeListener, null included.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	
	public CustomAppCompatCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomAppCompatCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(listener);
		onCheckedChangeListener = listener;
	}
}
