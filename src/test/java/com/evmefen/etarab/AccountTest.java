/*
 * Robolectric tests that drive MainActivity through its menu and forms, then check both sides: the
 * app's session in Cloud.INSTANCE and the accounts held by MusicServer.get(). submit and change
 * fill a form and tap its button, then hand over to reply, which waits for the answering dialog,
 * takes its message and dismisses it. A restart is played in a fixed order: the activity is
 * destroyed, Cloud.INSTANCE.logout() ends the session, and MainActivity is started again.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.fragments.ChangePasswordFragment;
import com.evmefen.etarab.fragments.SignInUpOutFragment;
import com.evmefen.etarab.fragments.SubscriptionFragment;
import com.evmefen.etarab.server.MusicServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign up, sign in and out, forgot password; Facebook; change password; subscription. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport {

	@Test
	public void signUpFreeRegistersANewAccount() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_UP);
		View form = screen(activity).getView();
		assertTrue(screen(activity) instanceof SignInUpOutFragment);
		assertEquals(View.GONE, form.findViewById(R.id.remember_me).getVisibility());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.forgot_password).getVisibility());

		// An address with no @ and an empty password are both refused, and the server never learns
		// either account.
		for (String[] refused : new String[][] {{"not-an-email", "secret1"}, {"new@example.com", ""}}) {
			submit(form, refused[0], refused[1]);
			assertFalse(MusicServer.get().checkPassword(refused[0], refused[1]));
		}
		submit(form, "new@example.com", "secret1");
		assertTrue(MusicServer.get().checkPassword("new@example.com", "secret1"));
		// Signing up registers the account without signing in.
		assertFalse(Cloud.INSTANCE.isLoggedIn());
	}

	@Test
	public void signInWhenSignedInOffersSignOutAndRememberMeSignsInOnTheNextStart() throws Exception {
		// Registered with the third argument true, so the sign-in menu finds the session already
		// open.
		register("fan@example.com", "secret1", true);
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_IN);
		assertEquals(app.getString(R.string.already_signed_in), shadowOf(dialog()).getMessage().toString());
		// The positive button signs out, and the wait gives that time to finish.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(1000);
		assertFalse(Cloud.INSTANCE.isLoggedIn());

		View form = screen(activity).getView();
		assertTrue(((CheckBox) form.findViewById(R.id.remember_me)).isChecked());
		assertEquals(app.getString(R.string.signed_in_successfully), submit(form, "fan@example.com", "secret1"));
		assertTrue(Cloud.INSTANCE.isLoggedIn());
		// After a successful sign-in, the form's button turns into sign out.
		assertEquals(app.getString(R.string.sign_out), ((TextView) form.findViewById(R.id.sign_in_out)).getText().toString());

		// The next start is a new process: the session cookie is gone, the preferences stay.
		controller.pause().stop().destroy();
		// From here only the stored password can bring the session back, and waitUntil leaves room
		// for that background sign-in.
		Cloud.INSTANCE.logout();
		startMain();
		waitUntil("the sign-in with the kept password", new Callable<Boolean>() {
			public Boolean call() {
				return Cloud.INSTANCE.isLoggedIn();
			}
		});
	}

	@Test
	public void forgotPasswordSendsTheRequest() throws Exception {
		register("fan@example.com", "secret1", false);
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_IN);
		screen(activity).getView().findViewById(R.id.forgot_password).performClick();
		idle();
		// A rotation brings the dialog back.
		recreate();
		// The dialog is taken from the recreated activity, so it must be the restored one.
		AlertDialog forgot = dialog();
		((EditText) forgot.findViewById(R.id.email)).setText("fan");
		forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An address without @ only shows the inline error, and the same dialog takes the next
		// try.
		assertEquals(View.VISIBLE, forgot.findViewById(R.id.email_invalid).getVisibility());

		((EditText) forgot.findViewById(R.id.email)).setText("fan@example.com");
		forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The send is confirmed by a dialog, which reply waits for and closes.
		reply();
		// Exactly one mail, to the given address.
		assertEquals(Arrays.asList("fan@example.com: password reminder"), MusicServer.get().getSentMails());
	}

	@Test
	public void signInWithFacebookLogsInAndTheMenuShowsTheAccount() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_IN_FACEBOOK);
		// The Facebook sign-in runs in the background and ends in a Cloud session.
		waitUntil("the Facebook sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return Cloud.INSTANCE.isLoggedIn();
			}
		});
		assertTrue(FacebookUtils.INSTANCE.isLoggedIn());
		assertEquals("facebook.user@example.com", FacebookUtils.INSTANCE.getEmail());

		clickMenu(activity, MenuItem.SIGN_IN);
		// A Facebook session also counts as signed in for the sign-in menu.
		assertEquals(app.getString(R.string.already_signed_in), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void changePasswordNeedsMatchingFieldsAndTheNewOneSignsIn() throws Exception {
		register("fan@example.com", "secret1", true);
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.CHANGE_PASSWORD);
		assertTrue(screen(activity) instanceof ChangePasswordFragment);
		View form = screen(activity).getView();

		// Three tries in turn: mismatched fields, a matching password that is refused, then an
		// accepted one; after the first two, the old password must still work.
		assertEquals(app.getString(R.string.passwords_not_match), change(form, "secret2", "secret3"));
		assertNotEquals(app.getString(R.string.password_successfully_changed), change(form, "abc", "abc"));
		assertTrue(MusicServer.get().checkPassword("fan@example.com", "secret1"));
		assertEquals(app.getString(R.string.password_successfully_changed), change(form, "secret2", "secret2"));
		assertTrue(MusicServer.get().checkPassword("fan@example.com", "secret2"));
		// The stored password follows the change, so remember me keeps working.
		assertEquals("secret2", Preferences.getPreferences().getString("PASSWORD", null));
	}

	@Test
	public void subscriptionOpensTheAccountPageAndTheAdHidesOnlyWhenValid() throws Exception {
		final MainActivity activity = startMain();
		final List<Object> replies = new ArrayList<Object>();
		// Subscribed before register, so the subscription check that follows the sign-in is
		// caught.
		Cloud.INSTANCE.subscribe(RequestType.HAS_SUBSCRIPTION, new Handler() {
			public void handleMessage(Message msg) {
				replies.add(msg.obj);
			}
		});
		register("fan@example.com", "secret1", true);
		waitUntil("the subscription check", new Callable<Boolean>() {
			public Boolean call() {
				return !replies.isEmpty();
			}
		});
		// One reply, saying not subscribed, and the banner stays.
		assertEquals(Arrays.<Object>asList(false), replies);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

		clickMenu(activity, MenuItem.SUBSCRIPTION);
		assertTrue(screen(activity) instanceof SubscriptionFragment);
		// The WebView is added later, so its arrival is waited for.
		waitUntil("the account page", new Callable<Boolean>() {
			public Boolean call() {
				return !views(screen(activity).getView(), WebView.class).isEmpty();
			}
		});
		WebView page = views(screen(activity).getView(), WebView.class).get(0);
		String shop = System.getProperty("etarab.shop.url");
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(shop + "account2.aspx"));
		// The session reaches the page as a SESSIONID cookie for the shop's address.
		assertTrue(CookieManager.getInstance().getCookie(shop).contains("SESSIONID="));

		MusicServer.get().setSubscribed("fan@example.com", true);
		// Signing in again runs the subscription check anew, and a valid subscription hides the
		// banner.
		Cloud.INSTANCE.login("fan@example.com", "secret1");
		waitUntil("the ad to hide", new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.adView).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void aWrongPasswordIsRefusedAndWithoutRememberMeTheNextStartStaysSignedOut() throws Exception {
		register("fan@example.com", "secret1", false);
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_IN);
		View form = screen(activity).getView();
		// Any message other than success counts as a refusal.
		assertNotEquals(app.getString(R.string.signed_in_successfully), submit(form, "fan@example.com", "wrong"));
		assertFalse(Cloud.INSTANCE.isLoggedIn());

		((CheckBox) form.findViewById(R.id.remember_me)).setChecked(false);
		// With remember me cleared, a good sign-in stores no password.
		assertEquals(app.getString(R.string.signed_in_successfully), submit(form, "fan@example.com", "secret1"));
		assertFalse(Preferences.getPreferences().contains("PASSWORD"));
		controller.pause().stop().destroy();
		Cloud.INSTANCE.logout();
		final MainActivity next = startMain();
		waitUntil("the start screen", new Callable<Boolean>() {
			public Boolean call() {
				// A known title on the start screen shows that the start has finished, so the
				// signed-out state is not checked too early.
				return texts(next.findViewById(R.id.fragment_content)).contains("ليلة صيف");
			}
		});
		assertFalse(Cloud.INSTANCE.isLoggedIn());
		clickMenu(next, MenuItem.SIGN_IN);
		// Only the address was kept, and it fills the form.
		assertEquals("fan@example.com", ((EditText) screen(next).getView().findViewById(R.id.email)).getText().toString());
	}

	@Test
	public void theFacebookSessionSignsInOnTheNextStartAndSignsOutLast() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_IN_FACEBOOK);
		waitUntil("the Facebook sign-in", new Callable<Boolean>() {
			public Boolean call() {
				return Cloud.INSTANCE.isLoggedIn();
			}
		});
		controller.pause().stop().destroy();
		Cloud.INSTANCE.logout();
		activity = startMain();
		// The kept Facebook session signs in again without the form.
		waitUntil("the sign-in with the kept Facebook session", new Callable<Boolean>() {
			public Boolean call() {
				return Cloud.INSTANCE.isLoggedIn();
			}
		});

		clickMenu(activity, MenuItem.SIGN_IN);
		// The first question is answered yes; the question that follows must be the Facebook one.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.already_signed_in_facebook), shadowOf(dialog()).getMessage().toString());
		// Answering yes again ends the Facebook session, and the Cloud session with it.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the Facebook sign-out", new Callable<Boolean>() {
			public Boolean call() {
				return !FacebookUtils.INSTANCE.isLoggedIn();
			}
		});
		assertFalse(Cloud.INSTANCE.isLoggedIn());
	}

	/** Fills the sign-in or sign-up form, sends it and answers the message of the reply's dialog. */
	private String submit(View form, String email, String password) throws Exception {
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText(password);
		form.findViewById(R.id.sign_in_out).performClick();
		return reply();
	}

	/** Fills and sends the change password form, and answers the message of the dialog it shows. */
	private String change(View form, String newPassword, String confirmation) throws Exception {
		((EditText) form.findViewById(R.id.new_password)).setText(newPassword);
		((EditText) form.findViewById(R.id.confirm_password)).setText(confirmation);
		form.findViewById(R.id.change_password).performClick();
		return reply();
	}

	/**
	 * Waits for a dialog, returns its message and dismisses it, so each reply is read once.
	 */
	private String reply() throws Exception {
		waitUntil("the reply", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null;
			}
		});
		String message = shadowOf(dialog()).getMessage().toString();
		dialog().dismiss();
		return message;
	}
}
