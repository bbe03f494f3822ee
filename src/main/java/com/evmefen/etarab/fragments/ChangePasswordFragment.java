/*
 * Lets a registered user set a new password by typing it twice. The button hides the keyboard,
 * compares the two fields and sends the new password through Cloud only when they match. The reply
 * comes to a handler that is subscribed in onStart and removed in onStop, so a reply after the
 * fragment stops is not delivered here. A null reply object means success; any other value is
 * shown as the error text.
 */
package com.evmefen.etarab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;

/**
 * A fragment that contains password change controls.
 */
public class ChangePasswordFragment extends EtarabFragment {

    private EditText newPassword;
    private EditText confirmPassword;
    private Button changeButton;
    private Handler changePasswordHandler;
    private InputMethodManager inputMethodManager;

    @Override
    public boolean requiresRegistration() {
    	return true;
    }
    
    @Override
    public boolean requiresInternet() {
    	return true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.change_password, container, false);
        root.setOnClickListener(new EmptyClickListener());
        newPassword = (EditText) root.findViewById(R.id.new_password);
        confirmPassword = (EditText) root.findViewById(R.id.confirm_password);
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, so it just closes the keyboard; other actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    handled = true;
                }
                return handled;
            }
        });
        changeButton = (Button) root.findViewById(R.id.change_password);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();

            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both are created on every start; onStop unsubscribes this same handler instance, so
        // subscriptions do not pile up across restarts.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        changePasswordHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                passwordChanged((String) msg.obj);
            }
        };
        Cloud.INSTANCE.subscribe(RequestType.CHANGE_PASSWORD, changePasswordHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        Cloud.INSTANCE.unsubscribe(changePasswordHandler);
    }

    @Override
    public void onLanguageChange() {
        newPassword.setHint(R.string.new_password);
        confirmPassword.setHint(R.string.confirm_password);
        changeButton.setText(R.string.change_password);

    }

    private void changePassword() {
        Log.d(getClass().getName(), "Changing password");
        inputMethodManager.hideSoftInputFromWindow(newPassword.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(confirmPassword.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Exact, case-sensitive string comparison; the fields are not checked for anything else
        // before the request is sent.
        if (newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
            Cloud.INSTANCE.changePassword(newPassword.getText().toString());
        } else {
            Utils.showAlertDialog(R.string.passwords_not_match);
        }
    }

    private void passwordChanged(String error) {
        // A null error string signals success.
        if (error == null) {
            Utils.showAlertDialog(R.string.password_successfully_changed);
            // The password is kept only with remember me, which signs in with it on the next start.
            if (Preferences.isRememberMe()) {
                // The stored value is read from the field when the reply arrives, which is why the
                // fields are cleared only afterwards.
                Preferences.getPreferences().edit().putString("PASSWORD", newPassword.getText().toString()).commit();
            }
            // Clearing both fields after success leaves the form ready for another change.
            newPassword.setText("");
            confirmPassword.setText("");
        } else {
            Utils.showAlertDialog(error);
        }
    }
}
