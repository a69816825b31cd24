/*
 * Plain framework checkbox that registers each change listener as usual and also keeps the latest
 * one in a private field.
 */
package com.bratatix.sofyutils.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

@SuppressLint("AppCompatCustomView")
public class CustomCheckBox extends CheckBox {
	
	/**
	 * Holds the listener last passed to setOnCheckedChangeListener, null included.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	
	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(listener);
		onCheckedChangeListener = listener;
	}
}
