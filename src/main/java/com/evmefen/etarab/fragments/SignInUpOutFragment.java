/*
 * Screen that signs a user in, signs up a new account or signs out, depending on the isSignUp
 * argument and on whether Cloud already reports a login. The main button either logs out at once
 * or subscribes signInUpHandler to the matching Cloud request type and then sends the request. The
 * handler unsubscribes itself on the first reply, shows the result and stores the email, plus the
 * password when remember me is on. Both handlers are created in onStart and unsubscribed in
 * onStop, so replies are only handled while the fragment is started. A nested dialog checks an
 * email address before asking Cloud for a forgot-password request.
 */
package com.evmefen.etarab.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;

public class SignInUpOutFragment extends EtarabFragment
{

    /**
     * Argument key for the mode flag. onCreate reads it from the arguments, so the fragment must
     * be made through create.
     */
    private static final String IS_SIGN_UP = "IS_SIGN_UP";
    /**
     * Tag under which the forgot-password dialog is added to the fragment manager.
     */
    private static final String FORGOT_PASSWORD_DIALOG = "FORGOT_PASSWORD_DIALOG";

    public static SignInUpOutFragment create( boolean isSignUp ) {
        Bundle args = new Bundle();
        args.putBoolean(IS_SIGN_UP, isSignUp);
        SignInUpOutFragment fragment = new SignInUpOutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isSignUp;
    private EditText email;
    private EditText password;
    private CheckBox rememberMe;
    private Button signInUpOut;
    private Button forgotPassword;
    private InputMethodManager inputMethodManager;

    private Handler signInUpHandler;
    private Handler forgotPasswordHandler;

    @Override
    public boolean requiresInternet() {
        return true;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate(R.layout.sign_in_screen, container, false);
        root.setOnClickListener(new EmptyClickListener());
        email = (EditText) root.findViewById(R.id.email);
        password = (EditText) root.findViewById(R.id.password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // Done on the password field only hides the keyboard; it does not submit the form.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager
                            .hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                } else {
                    return false;
                }
            }
        });

        rememberMe = (CheckBox) root.findViewById(R.id.remember_me);
        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                // The choice is written to preferences at once, before any sign-in, and
                // saveCredentials later reads it back from there.
                Preferences.setRememberMe(isChecked);
            }
        });
        Utils.setupCompoundButtonTextPadding(rememberMe);

        if (isSignUp) {
            // Remember me is hidden for sign-up, so whatever setting was stored earlier is the one
            // saveCredentials reads after a sign-up.
            rememberMe.setVisibility(View.GONE);
        }

        signInUpOut = (Button) root.findViewById(R.id.sign_in_out);
        signInUpOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                //close keyboard
                inputMethodManager
                        .hideSoftInputFromWindow(password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                inputMethodManager
                        .hideSoftInputFromWindow(email.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                if (Cloud.INSTANCE.isLoggedIn()) {
                    // On sign-out only the stored password is dropped; the stored email stays, so
                    // the sign-in form can refill it.
                    Cloud.INSTANCE.logout();
                    setupScreen();
                    Preferences.getPreferences().edit().remove("PASSWORD").commit();
                } else {
                    if (isSignUp) {
                        // Subscribing before sending the request means the handler is already
                        // registered when the reply arrives.
                        Cloud.INSTANCE.subscribe(RequestType.REGISTER, signInUpHandler);
                        Cloud.INSTANCE.register(email.getText().toString(), password.getText().toString());
                    } else {
                        Cloud.INSTANCE.subscribe(RequestType.SIGN_IN, signInUpHandler);
                        Cloud.INSTANCE.login(email.getText().toString(), password.getText().toString());
                    }
                }
            }
        });
        forgotPassword = (Button) root.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                showForgotPasswordDialog();
            }
        });
        return root;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, which runs before onCreateView, so the view setup can already branch
        // on it.
        isSignUp = getArguments().getBoolean(IS_SIGN_UP);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupScreen();
        // Restores the stored remember-me choice. If this changes the box, the change listener
        // writes the same value back to preferences.
        rememberMe.setChecked(Preferences.isRememberMe());
        String savedEmail = Preferences.getPreferences().getString("USERNAME", null);
        // Only sign-in mode prefills the last saved email; sign-up always starts blank.
        if (!isSignUp && savedEmail != null) {
            email.setText(savedEmail);
        }

        signInUpHandler = new Handler() {
            @Override
            public void handleMessage( Message msg ) {
                // The handler unsubscribes on the first message, so each button press handles one
                // reply; the next press subscribes again.
                Cloud.INSTANCE.unsubscribe(signInUpHandler);

                // A null message object counts as success. In sign-up mode a reply whose arg1
                // equals Cloud.SUCCESS also counts, and its object is the text shown to the user.
                // Failed replies carry the error text in obj.
                if (msg.obj == null || (isSignUp && msg.arg1 == Cloud.SUCCESS)) {
                    inputMethodManager.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    inputMethodManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    setupScreen();
                    if (isSignUp) {
                        Utils.showAlertDialog((String) msg.obj);
                    } else {
                        Utils.showAlertDialog(R.string.signed_in_successfully);
                        // After a sign-in, the application is asked for the follow count.
                        UserApplication.getInstance().getFollowCount();
                    }

                    // Saved before the password field is cleared below, because saveCredentials
                    // reads the password from the field.
                    saveCredentials();
                } else {
                    Utils.showAlertDialog((String) msg.obj);
                }

                // The password field is emptied after every reply, whether it succeeded or failed.
                password.setText("");
            }
        };

        forgotPasswordHandler = new Handler() {
            @Override
            public void handleMessage( Message msg ) {
                Utils.showAlertDialog((String) msg.obj);
            }
        };
        // Forgot-password replies are received for the whole started period, not only while the
        // dialog is open. Each reply is shown as an alert.
        Cloud.INSTANCE.subscribe(RequestType.FORGOT_PASSWORD, forgotPasswordHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (signInUpHandler != null) {
            Cloud.INSTANCE.unsubscribe(signInUpHandler);
        }
        Cloud.INSTANCE.unsubscribe(forgotPasswordHandler);
    }

    @Override
    public void onLanguageChange() {
        // Hints are refreshed only here; setupScreen handles the button and checkbox texts.
        email.setHint(R.string.email);
        password.setHint(R.string.password);
        setupScreen();
    }

    private void showForgotPasswordDialog() {
        new ForgotPasswordDialog().show(getActivity().getSupportFragmentManager(), FORGOT_PASSWORD_DIALOG);
    }

    private void saveCredentials() {
        // The email is always stored, whatever remember me says; onStart uses it to prefill the
        // sign-in form.
        SharedPreferences.Editor editor = Preferences.getPreferences().edit().putString("USERNAME", email.getText().toString());
        // The password is kept only with remember me, which signs in with it on the next start.
        if (Preferences.isRememberMe()) {
            editor.putString("PASSWORD", password.getText().toString());
        } else {
            editor.remove("PASSWORD");
        }
        editor.commit();
    }

    private void setupScreen() {
        forgotPassword.setText(R.string.forgot_password_question);
        rememberMe.setText(R.string.remember_me);
        // While logged in, both fields are disabled and the button reads sign out, so the next
        // press takes the logout branch of the click listener.
        if (Cloud.INSTANCE.isLoggedIn()) {
            email.setEnabled(false);
            password.setEnabled(false);
            signInUpOut.setText(R.string.sign_out);
            forgotPassword.setVisibility(View.INVISIBLE);
        } else {
            email.setEnabled(true);
            password.setEnabled(true);
            signInUpOut.setText(isSignUp ? R.string.sign_up_free : R.string.sign_in);
            // Forgot password is offered only in sign-in mode while logged out.
            forgotPassword.setVisibility(isSignUp ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Asks for an email address and keeps itself open until the address matches the email pattern.
     */
    public static class ForgotPasswordDialog extends DialogFragment
    {
        private EditText email;
        private TextView invalidEmail;

        @Override
        public Dialog onCreateDialog( Bundle instanceState ) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.forgot_password, null);
            email = (EditText) view.findViewById(R.id.email);
            invalidEmail = (TextView) view.findViewById(R.id.email_invalid);

            // The builder listeners are empty and only make the buttons appear; the negative
            // button closes the dialog through the default behaviour.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) { }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) { }
                    }).create();
            // AlertDialog buttons exist only once the dialog is shown, and a builder button
            // listener is followed by an automatic dismiss. Replacing the OK button's click
            // listener here lets checkEmail decide whether to close.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow( DialogInterface dialog ) {
                    Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            checkEmail(); // if email is not matching pattern the dialog won't close
                        }
                    });
                }
            });
            return dialog;
        }

        private void checkEmail() {
            String email = this.email.getText().toString();
            // Only the shape of the address is checked. On a match the request is sent and the
            // dialog closes, and the reply reaches forgotPasswordHandler.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Cloud.INSTANCE.forgotPassword(email);
                dismiss();
            } else {
                // The warning stays visible on later tries; a valid address closes the dialog
                // instead.
                invalidEmail.setVisibility(View.VISIBLE);
            }
        }
    }
}
