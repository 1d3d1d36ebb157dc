/*
 * Checkbox preference whose title may wrap onto several lines; the constructors only forward to
 * CheckBoxPreference.
 */
package com.eldevan.djkupujapuja;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
	extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Final, so subclasses cannot remove the wrapping.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
		super.onBindViewHolder(preferenceViewHolder);

		// allow long titles to wrap
		TextView title = (TextView) preferenceViewHolder.findViewById(android.R.id.title);
		// Rows whose layout has no android.R.id.title view are left unchanged.
		if (title != null)
			title.setSingleLine(false);
	}
}
