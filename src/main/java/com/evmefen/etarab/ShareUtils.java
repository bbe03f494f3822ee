/*
 * Shares either a content item or the app's share_etarab text over SMS, Facebook, email, Twitter
 * or the system share sheet. share() and shareByOther() record the mode and the item on the
 * singleton and open ShareDialog. A tap there dismisses the dialog and calls shareItem with the
 * button's view id, which picks the channel. Twitter needs a provider built lazily from bundled
 * OAuth consumer properties and an authorized token, and it ends in TextDialog, where the user
 * edits and posts the text. Emailing an item requires a logged-in Cloud session and goes through
 * EmailDialog and a SHARE_BY_EMAIL request, whose reply is shown in an alert.
 */
package com.evmefen.etarab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.ShareableItem;
import com.evmefen.etarab.social.PublicSocialListener;
import com.evmefen.etarab.social.TwitterOAuthUtil;
import com.evmefen.etarab.social.TwitterProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton behind the share dialogs. isShareAppText, item and provider sit on the enum and are read
 * later by the dialogs and by shareItem, so they always reflect the latest share() or
 * shareByOther() call.
 */
public enum ShareUtils {
    INSTANCE;

    private static final String TAG = ShareUtils.class.getName();
    private static final String SHARE_DIALOG = "SHARE_DIALOG";

    private boolean isShareAppText;
    private ShareableItem item;
    private TwitterProvider provider;

    /**
     * Item mode: the item is stored before the dialog opens, because shareItem and the text and
     * email dialogs read it from the singleton later.
     */
    public void share(ShareableItem item) {
        this.item = item;
        isShareAppText = false;
        ShareDialog dialog = new ShareDialog(isShareAppText);
        dialog.show(UserApplication.getInstance().getFragmentManager(), SHARE_DIALOG);
    }

    /**
     * App-text mode: the stored item is left as it was, and every channel uses getShareText
     * instead.
     */
    public void shareByOther() {
        isShareAppText = true;
        ShareDialog dialog = new ShareDialog(isShareAppText);
        dialog.show(UserApplication.getInstance().getFragmentManager(), SHARE_DIALOG);
    }

    /**
     * Called with the id of the tapped ShareDialog child. Every child of that layout must carry
     * one of these ids, since any other id throws IllegalArgumentException.
     */
    final void shareItem(int shareButtonId) {
        switch (shareButtonId) {
            case R.id.sms:
                if (isShareAppText) {
                    shareBySMS(getShareText());
                } else {
                    shareBySMS(item.toShareText());
                }
                break;
            case R.id.facebook:
                // Item mode hands the whole item to FacebookUtils, while app mode passes only the
                // text.
                if (!isShareAppText) {
                    FacebookUtils.INSTANCE.shareItem(item);
                } else {
                    FacebookUtils.INSTANCE.shareItem(getShareText());
                }
                break;
            case R.id.email:
                // App mode opens a plain-text chooser with the app name as subject. Item mode
                // needs a logged-in Cloud session to open EmailDialog and otherwise shows a
                // registration notice.
                if (isShareAppText) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, UserApplication.getInstance().getResources().getString(R.string.etarab));
                    intent.putExtra(Intent.EXTRA_TEXT, getShareText());
                    intent.setType("text/plain");
                    UserApplication.getInstance().getActivity().startActivity(Intent.createChooser(intent,
                            UserApplication.getInstance().getResources().getString(R.string.email_title)));
                } else if (Cloud.INSTANCE.isLoggedIn()) {
                    new EmailDialog().show(UserApplication.getInstance().getFragmentManager(), SHARE_DIALOG);
                } else {
                    Utils.showAlertDialog(R.string.require_registration);
                }
                break;
            case R.id.twitter:
                // The provider is built once and kept on the singleton, so later Twitter taps
                // reuse it. If the properties asset cannot be read, the exception is only printed,
                // and both getProperty calls then return null.
                if (provider == null) {
                    Properties properties = new Properties();
                    AssetManager assetManager = UserApplication.getInstance().getActivity().getResources().getAssets();
                    InputStream inputStream;
                    try {
                        inputStream = assetManager.open("oauth_consumer.properties");
                        properties.load(inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String twitter_consumer_key = properties.getProperty("twitter.com.consumer_key");
                    String twitter_consumer_secret = properties.getProperty("twitter.com.consumer_secret");
                    provider = TwitterProvider.getInstance(UserApplication.getInstance().getActivity(),
                            TwitterOAuthUtil.URL_CALLBACK, twitter_consumer_key, twitter_consumer_secret);
                }
                // Without a valid token the user authorizes first, and AuthDialogListener opens
                // TextDialog on success; with a valid token, TextDialog opens directly.
                if (!provider.checkToken()) {
                    provider.authorize(UserApplication.getInstance().getActivity(), new AuthDialogListener());
                } else {
                    new TextDialog().show(UserApplication.getInstance().getFragmentManager(), SHARE_DIALOG);
                }
                break;
            // Reachable only in item mode, because ShareDialog hides this button when isShareAppText
            // is set.
            case R.id.other:
                shareByIntent(item.toShareText());
                break;
            default:
                throw new IllegalArgumentException("Don't support share id " + shareButtonId);
        }
    }

    /**
     * Sends an ACTION_VIEW intent typed for the SMS/MMS app, with the text in sms_body, wrapped in
     * a chooser titled sms_title.
     */
    private void shareBySMS(String smsText) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", smsText);
        sendIntent.setType("vnd.android-dir/mms-sms");
        UserApplication.getInstance().getActivity().startActivity(Intent.createChooser(sendIntent,
                UserApplication.getInstance().getResources().getString(R.string.sms_title)));
    }

    /**
     * Opens the system chooser for a plain-text ACTION_SEND that carries the given text.
     */
    private void shareByIntent(String intentText) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, intentText);
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent,
                UserApplication.getInstance().getResources().getText(R.string.share));
        UserApplication.getInstance().getActivity().startActivity(shareIntent);
    }

    private String getShareText() {
        return UserApplication.getInstance().getResources().getString(R.string.share_etarab);
    }

    /**
     * Channel picker whose mode is fixed at construction; the mode decides which buttons and icons
     * are shown.
     */
    @SuppressLint("ValidFragment")
    public static class ShareDialog extends DialogFragment {
        private boolean isShareAppText;

        public ShareDialog(boolean isShareAppText) {
            this.isShareAppText = isShareAppText;
        }

        /**
         * Restores the dialog after the activity is recreated, in the mode of the latest share.
         */
        public ShareDialog() {
            this(INSTANCE.isShareAppText);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Dismisses before dispatching, so the share dialog is gone when the chosen channel
            // opens its own dialog or chooser.
            View.OnClickListener shareButtonClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ShareUtils.INSTANCE.shareItem(v.getId());
                }
            };
            LinearLayout shareLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.share_dialog, null);
            ImageView emailButton = (ImageView) shareLayout.findViewById(R.id.email);
            // App mode hides the other button and gives the email button the other-sharing icon,
            // because in that mode email opens a general chooser.
            if (isShareAppText) {
                shareLayout.findViewById(R.id.other).setVisibility(View.GONE);
                emailButton.setImageResource(R.drawable.sharing_other_icon);
            } else {
                emailButton.setImageResource(R.drawable.sharing_email_button);
            }
            // Only direct children of the layout get the listener, and each one routes by its own
            // view id.
            for (int i = 0; i < shareLayout.getChildCount(); i++) {
                shareLayout.getChildAt(i).setOnClickListener(shareButtonClicked);
            }
            return new AlertDialog.Builder(getActivity()).setView(shareLayout).create();
        }
    }

    /**
     * This inner, non-static class can reach the enum's provider. A successful authorization
     * stores the token with initToken and then opens TextDialog. Cancel does nothing, and failures
     * are only logged.
     */
    private class AuthDialogListener extends PublicSocialListener {
        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Bundle values) {
            provider.initToken();
            new TextDialog().show(UserApplication.getInstance().getFragmentManager(), SHARE_DIALOG);
        }

        @Override
        public void onException(Throwable t) {
            Log.e(TAG, "Couldn't authorize via socialauth" + t.getMessage());
        }
    }

    @SuppressLint("ValidFragment")
    public static class TextDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The field is prefilled according to the mode, with either the app text or the item's
            // share text, and the user may edit it before posting.
            final EditText text = (EditText) getActivity().getLayoutInflater().inflate(R.layout.share_text_field, null);
            if (INSTANCE.isShareAppText) {
                text.setText(INSTANCE.getShareText());
            } else {
                text.setText(INSTANCE.item.toShareText());
            }
            return new AlertDialog.Builder(getActivity()).setView(text).setTitle(R.string.message).setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Posts whatever text the field holds when the button is pressed; success and
                    // failure are only logged, not shown to the user.
                    INSTANCE.provider.postFeed(text.getText().toString(), new PublicSocialListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onComplete(Bundle values) {
                            Log.i(TAG, "twitter share successful");
                        }

                        @Override
                        public void onException(Throwable t) {
                            Log.i(TAG, "twitter share fail");
                        }
                    });
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            }).create();
        }
    }

    @SuppressLint("ValidFragment")
    public static class EmailDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opened only from shareItem in item mode for a logged-in user; the typed recipient is
            // sent along with the stored item.
            final EditText text = (EditText) getActivity().getLayoutInflater().inflate(R.layout.share_email_field, null);
            return new AlertDialog.Builder(getActivity()).setView(text).setTitle(R.string.message).setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The sender is the USERNAME preference, or an empty string if none was
                    // stored; the recipient is taken as typed and is not checked here.
                    String sender = Preferences.getPreferences().getString("USERNAME", "");
                    String recipient = text.getText().toString();
                    // The reply's message or error is shown, then the handler stops listening.
                    Cloud.INSTANCE.subscribe(RequestType.SHARE_BY_EMAIL, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            Cloud.INSTANCE.unsubscribe(this);
                            Utils.showAlertDialog((String) msg.obj);
                        }
                    });
                    // Shares INSTANCE.item, the item from the latest share() call.
                    Cloud.INSTANCE.shareByEmail(INSTANCE.item, sender, recipient);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            }).create();
        }
    }
}
