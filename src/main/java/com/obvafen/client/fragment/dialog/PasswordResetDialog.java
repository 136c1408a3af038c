/*
 * Shows a title-less, non-cancelable form for an email address and passes a valid address to the
 * host activity, which must implement OnPasswordResetClicked. The dialog closes only through its
 * two buttons. Cancel closes it at once. Reset closes it only after the address passes validation
 * and has been handed on.
 */
package com.obvafen.client.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obvafen.client.R;
import com.obvafen.client.tool.EmailValidator;
import com.obvafen.client.tool.Utils;

public class PasswordResetDialog
		extends DialogFragment
		implements View.OnClickListener {

	private EditText			etEmail;
	private OnPasswordResetClicked listener;

	public interface OnPasswordResetClicked {
		void onPasswordResetClicked(String emailAddress);
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.login_screen_reset_finish) {
			// Checks run in order. Empty input, or an address EmailValidator rejects, only shows a
			// toast and leaves the dialog open for another try.
			if (etEmail.getText().toString().length() == 0) {
				// email empty
				Utils.showToast(getActivity(), R.string.login_error_empty_email);
			}
			else if (!new EmailValidator().validate(etEmail.getText().toString())) {
				// email invalid
				Utils.showToast(getActivity(), R.string.login_error_invalid_email);
			}
			else {
				// email valid
				listener.onPasswordResetClicked(etEmail.getText().toString());
				// The listener receives the address before the dialog is dismissed.
				dismiss();
			}
		}
		else if (v.getId() == R.id.login_screen_reset_cancel) {
			dismiss();
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException when the activity does not implement the interface,
		// so once attached the listener is never null when a button is clicked.
		listener = (OnPasswordResetClicked) activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		setCancelable(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_reset_password, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		etEmail = (EditText) view.findViewById(R.id.login_screen_reset_password_email_input);
		final Button btnReset = (Button) view.findViewById(R.id.login_screen_reset_finish);
		final Button btnCancel = (Button) view.findViewById(R.id.login_screen_reset_cancel);

		btnReset.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
}
