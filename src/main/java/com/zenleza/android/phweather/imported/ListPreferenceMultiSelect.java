package com.zenleza.android.phweather.imported;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zenleza.android.phweather.Constants;

/**
 * ListPreference whose dialog is a multi-choice list. The checked entry values are stored as one
 * string joined with Constants.LIST_MULTI_SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	private boolean[] checkedEntries;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// ListPreference's single-choice list is replaced, so super is not called.
		// DialogPreference has already set the title and the OK/Cancel buttons.
		CharSequence[] entryValues = getEntryValues();
		checkedEntries = new boolean[entryValues.length];
		String[] storedValues = parseStoredValue(getValue());
		if (storedValues != null) {
			for (String value : storedValues) {
				for (int i = 0; i < entryValues.length; i++) {
					if (entryValues[i].toString().equals(value.trim())) {
						checkedEntries[i] = true;
					}
				}
			}
		}
		builder.setMultiChoiceItems(getEntries(), checkedEntries,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedEntries[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference's own handling would store a single entry, so super is not called.
		if (positiveResult && checkedEntries != null) {
			CharSequence[] entryValues = getEntryValues();
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < entryValues.length; i++) {
				if (checkedEntries[i]) {
					if (value.length() > 0) {
						value.append(Constants.LIST_MULTI_SEPARATOR);
					}
					value.append(entryValues[i]);
				}
			}
			String newValue = value.toString();
			if (callChangeListener(newValue)) {
				setValue(newValue);
			}
		}
	}

	/**
	 * Splits a stored value into its entry values. Returns null when it is null or empty.
	 */
	public static String[] parseStoredValue(CharSequence val) {
		if (val == null || val.length() == 0) {
			return null;
		}
		return val.toString().split(Constants.LIST_MULTI_SEPARATOR);
	}
}
