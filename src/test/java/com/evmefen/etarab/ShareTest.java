/*
 * Tests the share dialog opened from a single's row on the start screen's Singles tab, and the
 * automatic Facebook post after a download. act() finds the Singles tab and the row by its text,
 * opens the row's action bar and clicks the view tagged with the wanted Action; share() and
 * download() build on it. Facebook posts are read from Facebook.POSTS, while tweets, mails and
 * downloads are checked against what the music server replacement recorded. Several steps call
 * recreate() to check that dialogs come back after a rotation.
 */
package com.evmefen.etarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.server.MusicServer;
import com.evmefen.etarab.social.TwitterDialog;
import com.facebook.android.Facebook;

import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The share dialog (Facebook, Twitter, email, SMS, other), the Facebook post of a download. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends TestSupport {

	/**
	 * The name that act() finds the single's row by.
	 */
	private static final String SONG = "وردة دمشق";
	/**
	 * The song's share link, expected in the Facebook post, the tweet, the SMS and the send
	 * intent.
	 */
	private static final String LINK = "http://www.music-share.example/album2.aspx?album=20002&song=20002";

	@Before
	public void clearPosts() {
		// POSTS is static and outlives a single test, so it is cleared before each one.
		Facebook.POSTS.clear();
	}

	@Test
	public void shareOnASongPostsToFacebookAndTweetsAfterTheTwitterSignIn() throws Exception {
		MainActivity activity = startMain();
		share(activity).findViewById(R.id.facebook).performClick();
		idle();
		Bundle post = Facebook.POSTS.get(0);
		// The post's name is the song and the artist joined with " - ".
		assertEquals(SONG + " - ليلى منصور", post.getString("name"));
		assertEquals(LINK, post.getString("link"));

		share(activity).findViewById(R.id.twitter).performClick();
		idle();
		// Searches the dialog's whole window, because the WebView may not be visible yet and
		// views() would skip it.
		WebView page = webView(twitterDialog().getWindow().getDecorView());
		waitUntil("the Twitter sign-in page", () -> shadowOf(page).getLastLoadedUrl() != null);
		// The sign-in page is the Twitter base URL from a system property plus the authorize path
		// with a request token.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("etarab.twitter.url") + "oauth/authorize?oauth_token="));
		// The page's Authorize link leads to the callback with the verifier.
		Scanner html = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A");
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html.next());
		assertTrue(link.find());
		// Calling onPageStarted with the link acts as if the WebView went to the callback, where
		// the client reads the verifier.
		shadowOf(page).getWebViewClient().onPageStarted(page, link.group(1), null);
		waitUntil("the message dialog", () -> dialog() != null && shadowOf(dialog()).getView() instanceof EditText);
		// The rotation comes before typing, to check that the message dialog comes back.
		recreate();
		// The dialog's custom view is the EditText, filled in beforehand with text that holds the
		// link.
		EditText text = (EditText) shadowOf(dialog()).getView();
		assertTrue(text.getText().toString().contains(LINK));
		text.setText("Listening to " + SONG);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server records the text of each tweet.
		waitUntil("the tweet", () -> MusicServer.get().getTweets().contains("Listening to " + SONG));
	}

	@Test
	public void emailNeedsTheAccountAndShowsTheServersReply() throws Exception {
		// The account exists but is not signed in, so sharing by email must first ask for
		// registration.
		register("fan@example.com", "secret1", false);
		MainActivity activity = startMain();
		share(activity).findViewById(R.id.email).performClick();
		idle();
		// The rotation must keep the registration question showing.
		activity = recreate();
		assertEquals(app.getString(R.string.require_registration), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		clickMenu(activity, MenuItem.SIGN_IN);
		View form = screen(activity).getView();
		((EditText) form.findViewById(R.id.email)).setText("fan@example.com");
		((EditText) form.findViewById(R.id.password)).setText("secret1");
		form.findViewById(R.id.sign_in_out).performClick();
		waitUntil("the sign-in", () -> dialog() != null);
		assertEquals(app.getString(R.string.signed_in_successfully), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		// Goes back to Just Arrived, whose Singles tab act() uses.
		clickMenu(activity, MenuItem.JUST_ARRIVED);

		// An address with no domain gets the invalid-address reply; a full address gets the sent
		// reply.
		assertEquals("أدخل بريدا إلكترونيا صحيحا", email("friend"));
		assertEquals("تم إرسال رسالتك", email("friend@example.com"));
		// The server records one mail as sender -> recipient: song. The rejected address sent
		// nothing.
		assertEquals(Arrays.asList("fan@example.com -> friend@example.com: " + SONG), MusicServer.get().getSentMails());
	}

	@Test
	public void smsAndOtherStartAChooserWithTheSongsText() throws Exception {
		MainActivity activity = startMain();
		share(activity).findViewById(R.id.sms).performClick();
		// The started activity is a chooser, and the SMS intent itself is its EXTRA_INTENT.
		Intent sms = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// This MIME type with the sms_body extra targets the messaging app.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains(LINK));

		share(activity).findViewById(R.id.other).performClick();
		Intent other = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, other.getAction());
		assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
	}

	@Test
	public void aDownloadPostsToFacebookOnlyWithAutoShareOn() throws Exception {
		MainActivity activity = startMain();
		clickMenu(activity, MenuItem.SIGN_IN_FACEBOOK);
		// The Facebook sign-in logs the cloud in, and the songs paid below belong to that account.
		waitUntil("the Facebook sign-in", () -> Cloud.INSTANCE.isLoggedIn());
		MusicServer.get().setPaid("facebook.user@example.com", "song", "20002");
		MusicServer.get().setPaid("facebook.user@example.com", "song", "20003");
		// download() waits for the server's download count, so the post check starts only after
		// the download.
		download(activity, SONG, "20002");
		waitUntil("the post", () -> !Facebook.POSTS.isEmpty());
		Bundle post = Facebook.POSTS.get(0);
		assertEquals("I have just downloaded this song", post.getString("message"));
		assertEquals(LINK, post.getString("link"));

		clickMenu(activity, MenuItem.OTHERS);
		CheckBox autoShare = (CheckBox) screen(activity).getView().findViewById(R.id.share_facebook);
		// Auto share is on after the Facebook sign-in, and one click turns it off.
		assertTrue(autoShare.isChecked());
		autoShare.performClick();
		clickMenu(activity, MenuItem.JUST_ARRIVED);
		download(activity, "يا حبيبي", "20003");
		// Still only the post from the first download.
		assertEquals(1, Facebook.POSTS.size());
	}

	/** Downloads the single with its row's action and waits until the download is done. */
	private void download(MainActivity activity, String name, String id) throws Exception {
		// The count is taken before the action, so a later increase marks this download and not an
		// earlier one.
		int downloads = MusicServer.get().getDownloadCount(id);
		act(activity, name, Action.DOWNLOAD);
		// Confirms the download in the dialog that the action opens.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the download", () -> MusicServer.get().getDownloadCount(id) > downloads);
	}

	/**
	 * Sends the song by email to the address and answers the message of the reply's dialog. The
	 * share dialog and the address form each come back after a rotation.
	 */
	private String email(String address) throws Exception {
		// Uses controller.get() because earlier rotations replaced the activity the caller held.
		share(controller.get());
		recreate();
		dialog().findViewById(R.id.email).performClick();
		idle();
		// A second rotation, while the address form is showing.
		recreate();
		AlertDialog form = dialog();
		((EditText) shadowOf(form).getView()).setText(address);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reply is a new dialog, different from the form.
		waitUntil("the reply", () -> dialog() != null && dialog() != form);
		String message = shadowOf(dialog()).getMessage().toString();
		dialog().dismiss();
		return message;
	}

	/** Opens the share dialog of the single on the start screen's Singles tab. */
	private Dialog share(MainActivity activity) throws Exception {
		act(activity, SONG, Action.SHARE_TO_SOCIAL);
		return dialog();
	}

	/** Taps the single's icon, then the action on the bar it shows. */
	private void act(MainActivity activity, String name, Action action) throws Exception {
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		// Clicks every tab whose texts include the Singles label in the app's current language.
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			View tab = tabs.getTabWidget().getChildTabViewAt(i);
			if (texts(tab).contains(activity.getString(R.string.singles))) {
				tab.performClick();
			}
		}
		idle();
		// The rows load in the background, so the test polls until the named row is shown.
		waitUntil(name, () -> row(activity, name) != null);
		View row = row(activity, name);
		// The action bar sits beside the row in the same parent. The icon is clicked only while
		// the bar is hidden, and 1000 ms lets the bar finish showing.
		if (((View) row.getParent()).findViewById(R.id.action_bar).getVisibility() != View.VISIBLE) {
			row.findViewById(R.id.icon).performClick();
			idleFor(1000);
		}
		for (TextView view : views((View) row.getParent(), TextView.class)) {
			// The action views are found by their tag, compared by identity with the wanted
			// Action.
			if (view.getTag() == action) {
				view.performClick();
			}
		}
		idle();
	}

	private static View row(MainActivity activity, String name) {
		for (View view : views(activity.findViewById(R.id.fragment_content), View.class)) {
			// A row is a list_view_item view whose shown texts include the name.
			if (view.getId() == R.id.list_view_item && texts(view).contains(name)) {
				return view;
			}
		}
		return null;
	}

	private static TwitterDialog twitterDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof TwitterDialog) {
				return (TwitterDialog) dialog;
			}
		}
		// Fails the test when no Twitter dialog is showing.
		throw new AssertionError("No Twitter dialog");
	}

	/** The WebView under root, shown or not. */
	private static WebView webView(View root) {
		if (root instanceof WebView) {
			return (WebView) root;
		}
		// Walks depth-first through all children, visible or not, unlike views().
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) root).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
