/*
 * Presents the email and password sign-in form and hands every action to the hosting
 * LoginActivity, which it casts to, so it must be hosted by one. onViewCreated wires the sign-in,
 * forgot-password and social-login buttons to onClick and puts a touch listener on the root view
 * that hides the keyboard. Sign-in runs local checks in doLogin and passes the credentials to the
 * activity only when they pass.
 */
package com.obvafen.client.fragment.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.login.LoginActivity;
import com.zenvavo.common.util.Utils;

/**
 * fragment to provide the views for the login
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private EditText emailSigninInput;
    private EditText passwordSigninInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedstate){
        super.onViewCreated(view, savedstate);
        view.findViewById(R.id.button_signin_login).setOnClickListener(this);
        view.findViewById(R.id.forgot_password).setOnClickListener(this);
        view.findViewById(R.id.fb_button_email_login).setOnClickListener(this);
        // A touch anywhere on the background hides the soft keyboard.
        view.setOnTouchListener(this);

        emailSigninInput = (EditText) view.findViewById(R.id.login_email);
        passwordSigninInput = (EditText) view.findViewById(R.id.login_password);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_signin_login) {
            doLogin();
        } else if (v.getId() == R.id.forgot_password) {
            ((LoginActivity) getActivity()).showResetPasswordDialog();
        } else if (v.getId() == R.id.fb_button_email_login) {
            ((LoginActivity) getActivity()).loginFacebookRequest("fb_action_login");
        }
    }

    /**
     * validate the input and pass the login request to the activity
     */
    private void doLogin() {

        // Checks run in order and only the first failure shows a toast: an empty email, then a
        // password under 6 characters, so "abc12" is rejected and "abc123" passes; the email's
        // format is not checked here.
        if (emailSigninInput.getText().length() == 0) {
            showToast(getString(R.string.login_error_empty_email));
        } else if (passwordSigninInput.getText().length() < 6) {
            showToast(getString(R.string.login_error_password_short));
        } else {
            ((LoginActivity) getActivity()).loginRequest(emailSigninInput.getText().toString(), passwordSigninInput.getText().toString());
        }
    }

    private void showToast(String toast) {
        // Uses the hosting activity as the toast context, so it needs the fragment to be attached.
        Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Utils.hideKeyboard(getActivity());
        // Returning false leaves the touch unconsumed, so the views still receive it after the
        // keyboard is hidden.
        return false;
    }
}
