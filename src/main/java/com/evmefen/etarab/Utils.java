/*
 * Static helpers that turn a user's chosen Action on a song, album or artist into navigation,
 * download, playlist, share or playback calls, and show the alert, question and follow dialogs
 * those flows need. Following an artist is a chain of steps. checkFollowed asks the cloud for the
 * current state, and CheckFollowHandler passes the reply to FollowDialog. The user's answer calls
 * followArtists or unFollowArtists, and FollowHandler reports the outcome in StateDialog, then
 * refreshes the follow count. Each dialog gets its data through fragment arguments rather than
 * fields, so it can be rebuilt from the Bundle when its fragment is recreated.
 */
package com.evmefen.etarab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.CompoundButton;

import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.Action;
import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.DownloadEntity;
import com.evmefen.etarab.entities.Follow;
import com.evmefen.etarab.entities.ItemType;
import com.evmefen.etarab.entities.PlaySong;
import com.evmefen.etarab.entities.ShareableItem;
import com.evmefen.etarab.entities.Song;
import com.evmefen.etarab.fragments.AlbumFragment;
import com.evmefen.etarab.fragments.AllSongsFragment;
import com.evmefen.etarab.fragments.ArtistFragment;
import com.evmefen.etarab.fragments.EtarabFragment;
import com.evmefen.etarab.fragments.SongFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public final class Utils {
    private static final String FOLLOW_DIALOG = "ASK_DOWNLOAD";
    private static final String POSITIVE_CLICK = "POSITIVE_CLICK";
    private static final String NEGATIVE_TEXT = "NEGATIVE_TEXT";
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    private static final String POSITIVE_TEXT = "POSITIVE_TEXT";
    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";
    /**
     * Guard for restoreMyPurchases: once set, further calls return without sending another
     * purchase request.
     */
    public static boolean is_restore = false;
    private static final String ALERT_DIALOG = "ALERT_DIALOG";
    private static final String ASK_DIALOG = "ASK_DIALOG";

    /**
     * Passes a literal message; the int overload passes a string resource id, and
     * SimpleAlertDialog tells the two apart by type.
     */
    public static void showAlertDialog(String title) {
        showAlertDialogInner(title);
    }

    public static void showAlertDialog(int title) {
        showAlertDialogInner(title);
    }

    /**
     * Drops the last three characters of the id to get the directory, e.g. id "123456" and size
     * "s" give "../studio/mp3/123/123456s.jpg"; an id shorter than three characters makes
     * substring throw.
     */
    public static String getImageUrl(String songId, String size) {
        String dirId = songId.substring(0, songId.length() - 3);
        return String.format("../studio/mp3/%s/%s%s.jpg", dirId, songId, size);
    }

    /**
     * Returns true and shows a sign-out prompt when a session exists, checking the cloud before
     * Facebook. clearDataRunnable runs only if the user confirms in the cloud dialog; the Facebook
     * branch does not use it.
     */
    public static boolean isLogin(final SerializableRunnable clearDataRunnable) {
        if (Cloud.INSTANCE.isLoggedIn()) {
            showQuestionDialog(R.string.already_signed_in, R.string.sign_out, R.string.cancel, clearDataRunnable);
            return true;
        } else if (FacebookUtils.INSTANCE.isLoggedIn()) {
            FacebookUtils.INSTANCE.showSignOutDialog();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Positional indices let the label and value swap sides. For label "Artist" and value "X",
     * English gives "Artist: X" and other languages give "X :Artist".
     */
    public static String formatStringWithColon(int stringId, Object object) {
        String format = UserApplication.getInstance().isEnglish() ? "%1$s: %2$s" : "%2$s :%1$s";
        return String.format(format, UserApplication.getInstance().getResources().getString(stringId), object);
    }

    /**
     * Actions without a case here, such as PLAY_ALL or ALL_SONGS, do nothing for a song.
     */
    public static <T extends PlaySong> void performDefaultAction(Action action, Song song) {

        switch (action) {
            case DOWNLOAD:
                Download.INSTANCE.showAskDownloadDialog(song);
                break;
            case INFO:
                EtarabFragment fragment = SongFragment.create(song.getId());
                UserApplication.getInstance().showFragment(fragment, R.string.song, true);
                break;
            case ADD_TO_PLAYLIST:
                AddToPlaylistUtils.INSTANCE.addItemToLocalOrCloud(ItemType.SONG, song.getId());
                break;
            case SHARE_TO_SOCIAL:
                ShareUtils.INSTANCE.share(new ShareableItem(song));
                break;
            case SHOW_ARTIST:
                fragment = ArtistFragment.create(song.getArtist().getId());
                UserApplication.getInstance().showFragment(fragment, R.string.artist, true);
                break;
            case SHOW_ALBUM:
                fragment = AlbumFragment.create(song.getAlbum().getId());
                UserApplication.getInstance().showFragment(fragment, R.string.album, true);
                break;
            case PLAY:
                // Marks the song high quality before it is wrapped in a one-item list, and passes
                // the song itself as the second argument, where the album path passes null.
                song.setHighQuality(true);
                PlayUtils.INSTANCE.runPlayer(Arrays.asList(song), song);
                break;
        }
    }

    public static void performDefaultAction(Action action, Album album) {

        switch (action) {
            case DOWNLOAD:
                Download.INSTANCE.showAskDownloadDialog(album);
                break;
            case INFO:
                EtarabFragment fragment = AlbumFragment.create(album.getId());
                UserApplication.getInstance().showFragment(fragment, R.string.album, true);
                break;
            case ADD_TO_PLAYLIST:
                AddToPlaylistUtils.INSTANCE.addItemToLocalOrCloud(ItemType.ALBUM, album.getId());
                break;
            case SHARE_TO_SOCIAL:
                ShareUtils.INSTANCE.share(new ShareableItem(album));
                break;
            case SHOW_ARTIST:
                fragment = ArtistFragment.create(album.getArtist().getId());
                UserApplication.getInstance().showFragment(fragment, R.string.artist, true);
                break;
            case PLAY_ALL:
                // Each song in the album is marked high quality before the whole list goes to the
                // player.
                for (Song song : album.getSongs()) {
                    song.setHighQuality(true);
                }
                PlayUtils.INSTANCE.runPlayer(album.getSongs(), null);
                break;
        }
    }

    /**
     * Only the request is sent here; the reply reaches CheckFollowHandler, which opens
     * FollowDialog. The handler is subscribed before the request is made.
     */
    public static void checkFollowed(String id) {
        if (!Cloud.INSTANCE.isLoggedIn()) {
            showAlertDialog(R.string.require_registration);
        } else {
            Cloud.INSTANCE.subscribe(RequestType.CHECK_FOLLOWED, new CheckFollowHandler());
            Cloud.INSTANCE.checkFollowed(id);
        }
    }

    /**
     * Reached from FollowDialog's Yes button; the reply goes to a FollowHandler carrying the
     * request type, so StateDialog can pick follow messages.
     */
    public static void followArtists(String id) {
        if (!Cloud.INSTANCE.isLoggedIn()) {
            showAlertDialog(R.string.require_registration);
        } else {
            Cloud.INSTANCE.subscribe(RequestType.FOLLOW_AN_ARTIST, new FollowHandler(RequestType.FOLLOW_AN_ARTIST));
            Cloud.INSTANCE.followArtists(id);
        }
    }

    public static void restoreMyPurchases() {
        if (!is_restore) {
            // restoreMyPurchases method can be called if user is registered in cloud
            if (!Cloud.INSTANCE.isLoggedIn()) {
                showAlertDialog(R.string.require_registration);
            } else {
                // Set before the request goes out, so a second call while this one is pending does
                // nothing.
                is_restore = true;
                Cloud.INSTANCE.subscribe(RequestType.GET_MY_PURCHASES, new PurchaseHandler());
                Cloud.INSTANCE.getMyPurchases();
            }
        }
    }

    /**
     * Mirror of followArtists, tagging its handler with UNFOLLOW_AN_ARTIST so StateDialog picks
     * the unfollow messages.
     */
    public static void unFollowArtists(String id) {
        if (!Cloud.INSTANCE.isLoggedIn()) {
            showAlertDialog(R.string.require_registration);
        } else {
            Cloud.INSTANCE.subscribe(RequestType.UNFOLLOW_AN_ARTIST, new FollowHandler(RequestType.UNFOLLOW_AN_ARTIST));
            Cloud.INSTANCE.unFollowArtists(id);
        }
    }

    /**
     * Skipped when neither a cloud nor a Facebook session exists.
     */
    public static void getFollowCount() {
        if (Cloud.INSTANCE.isLoggedIn() || FacebookUtils.INSTANCE.isLoggedIn()) {
            Cloud.INSTANCE.getFollowCount();
        }
    }

    /**
     * Shows the outcome of a follow or unfollow, then re-requests the follow count so it reflects
     * the change.
     */
    private static void handleFollow(RequestType type, boolean followed) {
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putBoolean("success", followed);
        DialogFragment dialog = new StateDialog();
        dialog.setArguments(args);
        dialog.show(UserApplication.getInstance().getFragmentManager(), FOLLOW_DIALOG);
        getFollowCount();
    }

    /**
     * Shares its fragment tag with handleFollow's dialog.
     */
    private static void showFollow(Follow follow) {
        Bundle args = new Bundle();
        args.putSerializable("follow", follow);
        DialogFragment dialog = new FollowDialog();
        dialog.setArguments(args);
        dialog.show(UserApplication.getInstance().getFragmentManager(), FOLLOW_DIALOG);
    }

    /**
     * The extra padding is added to the current left padding, so calling this twice on the same
     * button adds it twice.
     */
    public static void setupCompoundButtonTextPadding(CompoundButton button) {
        int check_box_left_padding = (int) UserApplication.getInstance().getResources().getDimension(R.dimen.checkbox_text_padding);
        button.setPadding(button.getPaddingLeft() + check_box_left_padding, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
    }

    /**
     * Artists use ADD_TO_PLAYLIST through addToCloud, not addItemToLocalOrCloud. Follow_Artist
     * starts the follow-check chain rather than following at once.
     */
    public static void performDefaultAction(Action action, Artist artist) {

        switch (action) {
            case INFO:
                EtarabFragment fragment = ArtistFragment.create(artist.getId());
                UserApplication.getInstance().showFragment(fragment, R.string.artist, true);
                break;
            case ADD_TO_PLAYLIST:
                AddToPlaylistUtils.INSTANCE.addToCloud(ItemType.ARTIST, artist.getId());
                break;
            case PLAY_ALL:
                PlayUtils.INSTANCE.playArtistSongs(artist.getId());
                break;
            case ALL_SONGS:
                fragment = AllSongsFragment.create(artist.getId());
                UserApplication.getInstance().showFragment(fragment, R.string.all_songs, true);
                break;
            case Follow_Artist:
                Utils.checkFollowed(artist.getId());
                break;
        }
    }

    /**
     * Serializable lets one Bundle key hold either a String or an Integer resource id.
     * SimpleAlertDialog casts anything that is not a String to Integer.
     */
    private static void showAlertDialogInner(Serializable title) {
        Bundle args = new Bundle();
        args.putSerializable(TITLE, title);
        DialogFragment dialog = new SimpleAlertDialog();
        dialog.setArguments(args);
        dialog.show(UserApplication.getInstance().getFragmentManager(), ALERT_DIALOG);
    }

    /**
     * The runnable must be serializable because it is stored in the fragment arguments instead of
     * a field, so it is still there if the dialog is recreated.
     */
    public static void showQuestionDialog(int message, int positiveText, int negativeText, SerializableRunnable positiveRunnable) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE, message);
        args.putInt(POSITIVE_TEXT, positiveText);
        args.putInt(NEGATIVE_TEXT, negativeText);
        args.putSerializable(POSITIVE_CLICK, positiveRunnable);
        DialogFragment dialog = new AskDialog();
        dialog.setArguments(args);
        dialog.show(UserApplication.getInstance().getFragmentManager(), ASK_DIALOG);
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment; the message
     * comes only from the arguments.
     */
    public static class SimpleAlertDialog extends DialogFragment {
        public SimpleAlertDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Object title = getArguments().get(TITLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (title instanceof String) {
                builder.setMessage((String) title);
            } else {
                builder.setMessage((Integer) title);
            }
            // The empty listener just gives an OK button; clicking it closes the dialog through
            // the default AlertDialog behaviour.
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            return builder.create();
        }
    }

    public static class AskDialog extends DialogFragment {
        public AskDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(args.getInt(MESSAGE))
                    .setPositiveButton(args.getInt(POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The runnable is read from the arguments at click time. A null
                            // runnable leaves Yes behaving like the negative button.
                            Runnable runnable = (Runnable) getArguments().getSerializable(POSITIVE_CLICK);
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    })
                    .setNegativeButton(args.getInt(NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create();
        }
    }

    /**
     * Handles one reply: it unsubscribes on its first message, so later GET_MY_PURCHASES replies
     * are not handled here.
     */
    private static class PurchaseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Cloud.INSTANCE.unsubscribe(this);
            // A message whose what is 2 ends the handler without starting any download.
            if (msg.what == 2) {
                return;
            }
            // Unchecked cast; the reply object is expected to be the list of purchased items.
            List<DownloadEntity> list = (List<DownloadEntity>) msg.obj;
            Cloud.INSTANCE.downloadMyPurchases(list);
        }
    }

    /**
     * The stored request type is passed on to handleFollow, so StateDialog can word the result for
     * following or unfollowing.
     */
    private static class FollowHandler extends Handler {
        private RequestType type;

        public FollowHandler(RequestType type) {
            this.type = type;
        }

        @Override
        public void handleMessage(Message msg) {
            Cloud.INSTANCE.unsubscribe(this);
            if (msg.what == Cloud.FAIL) {
                Log.d("Utils", "follow failed");
                return;
            }
            // The success flag shown to the user is the returned Follow's isFollowed value, not a
            // separate status.
            Follow follow = (Follow) msg.obj;
            handleFollow(type, follow.isFollowed());
        }
    }

    /**
     * Unsubscribes on its first message, so each checkFollowed call opens at most one
     * FollowDialog.
     */
    private static class CheckFollowHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Cloud.INSTANCE.unsubscribe(this);
            if (msg.what == Cloud.FAIL) {
                Log.d("Utils", "follow failed");
                return;
            }
            showFollow((Follow) msg.obj);
        }
    }

    public static class FollowDialog extends DialogFragment {
        public FollowDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read once and captured by the Yes listener, which uses the same state to decide the
            // toggle direction.
            final Follow follow = (Follow) getArguments().getSerializable("follow");
            return new AlertDialog.Builder(getActivity()).setMessage(getDialogMessage(follow.isFollowed())).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Toggles the current state: an artist already followed is unfollowed,
                    // otherwise followed. Either call repeats the login check.
                    if (follow.isFollowed()) {
                        Utils.unFollowArtists(follow.getId());
                    } else {
                        Utils.followArtists(follow.getId());
                    }
                    dialogInterface.dismiss();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).create();
        }

        private String getDialogMessage(boolean followed) {
            // A followed artist gets the stop-following question, and one not followed gets the
            // resume question.
            return followed ? getString(R.string.stop_follow) : getString(R.string.resume_follow);
        }
    }

    public static class StateDialog extends DialogFragment {
        /**
         * The request type travels in the arguments under "type", and the result flag under
         * "success".
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            RequestType type = (RequestType) getArguments().getSerializable("type");
            // A missing flag counts as false, which shows a failure message.
            boolean followed = getArguments().getBoolean("success", false);
            return new AlertDialog.Builder(getActivity()).setMessage(getDialogMessage(type, followed)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create();
        }

        private String getDialogMessage(RequestType type, boolean followed) {
            // UNFOLLOW_AN_ARTIST picks between the unfollow messages and every other type picks
            // between the follow messages. For example, UNFOLLOW with true gives unfollow_success,
            // and FOLLOW with false gives follow_failed.
            return type == RequestType.UNFOLLOW_AN_ARTIST ? followed ? getString(R.string.unfollow_success) : getString(R.string.unfollow_failed) : followed ? getString(R.string.follow_success) : getString(R.string.follow_failed);
        }
    }
}
