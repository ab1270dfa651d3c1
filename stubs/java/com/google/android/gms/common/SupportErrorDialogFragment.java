package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Stand-in for Google Play services: shows an error dialog as a support DialogFragment.
 */
public class SupportErrorDialogFragment extends DialogFragment {
	private Dialog dialog;

	public static SupportErrorDialogFragment newInstance(Dialog dialog) {
		SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
		fragment.dialog = dialog;
		return fragment;
	}

	/** Restored after the phone turns, it has no dialog, and shows none. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (dialog == null) {
			setShowsDialog(false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}
}
