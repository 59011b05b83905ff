/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment, with the text given to newInstance.
 */
package com.norletor.scheduler;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A progress dialog with a message, shown while an SMS or mail is being sent.
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String MESSAGE = "message";

	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		// The message goes into the arguments Bundle rather than a field, so it is still there
		// when the framework recreates the fragment and calls onCreateDialog again.
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString(MESSAGE));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
