/*
 * Shows the songs of one playlist and lets the user play them, open song details, remove songs or
 * add new ones; the playlist id and title arrive as the "_id" and "TITLE" intent extras. A cursor
 * from DBManger feeds a SongCursorAdapter whose clickable row parts report to the inner listener.
 * Tapping a row either builds a Playlist of the songs whose files exist locally and hands it to
 * AudioService, or, in edit mode, asks to delete the song. toggleEdit keeps isEditMode, the
 * adapter view mode, the edit button label and the action panel in step. Screens opened from here
 * run inside PlaylistGroupActivity.
 */
package com.evmefen.etarab.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapter.SongCursorAdapter;
import com.evmefen.etarab.core.AppException;
import com.evmefen.etarab.core.CachingEngine;
import com.evmefen.etarab.core.Listener;
import com.evmefen.etarab.core.Modifiable;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.db.DBManger;
import com.evmefen.etarab.db.MusicDB;
import com.evmefen.etarab.event.ExceptionEvent;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.model.Playlist;
import com.evmefen.etarab.service.AudioService;
import com.evmefen.etarab.util.CallBack;
import com.evmefen.etarab.util.DialogUtils;
import com.evmefen.etarab.util.FileUtils;
import com.evmefen.etarab.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PlaylistItemActivity extends ListActivity implements Navigatable, Modifiable {

  public static final String TAG = PlaylistItemActivity.class.getName();
  
  /**
   * True while rows show delete checkboxes; row taps then ask for deletion instead of starting
   * playback.
   */
  private boolean isEditMode = false;
  private Button btnEdit;

  private Cursor mSongCursor;
  private SongCursorAdapter mAdapter;

  private long playlistId;
  private String playlistName;
  
  /**
   * One listener shared by the clickable parts of every row; it dispatches on view id.
   */
  private PlaylistItemClickListener onClickListener=new PlaylistItemClickListener();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playlist_aviable_songs);
    
    //Load cursor to show playlist's songs 
    playlistId = getIntent().getLongExtra("_id", -1);
    playlistName = getIntent().getStringExtra("TITLE");
    // The -1 default marks a missing id, so any negative value ends the activity with
    // ACTIVITY_RESULT_NO_ID.
    if (playlistId < 0) {
      Logger.w(getClass(), "Incorrect playlist id.");
      setResult(BaseActivity.ACTIVITY_RESULT_NO_ID);
      finish();
    }
    if (getParent() == null)
      Logger.d(getClass(), "Parent is null");
    
    mSongCursor = DBManger.getInstance().getMusicCursorByPlaylistId(playlistId);
    // Managing the cursor lets the activity deactivate and requery it along its own lifecycle; the
    // same cursor object is later requeried by requery and toggleEdit.
    startManagingCursor(mSongCursor);
    mAdapter = new SongCursorAdapter(this, mSongCursor, SongCursorAdapter.ViewMode.DETAIL);
    mAdapter.addListener(View.OnClickListener.class, onClickListener);
    getListView().setAdapter(mAdapter);
    // Lets focusable children in each row, such as the details area and the delete checkbox, take
    // focus and clicks of their own.
    getListView().setItemsCanFocus(true);

    initGUI();

  }
  
  /**
   * Context of the main tab host; both confirmation dialogs are built on it rather than on this
   * activity.
   */
  private Context getTabContext() {
    return MainApplicationActivity.getInstance().getTabHost().getContext();
  }

  /**
   * Reloads the songs and reapplies the current edit mode; used as the callback after songs are
   * added and after a successful delete.
   */
  private void requery() {
    mSongCursor.requery();
    Logger.i(getClass(), "count " + mSongCursor.getCount());
    toggleEdit(isEditMode);
  }

  private void initGUI() {
    ((Button) findViewById(R.id.nav_btn_back)).setText(getText(R.string.tabPlaylist));
    findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
    // title
    ((TextView) findViewById(R.id.nav_title)).setText(playlistName);

    btnEdit = (Button) findViewById(R.id.nav_btn_edit);
    ((TextView) findViewById(R.id.panel_actions_btn_add_text)).setText(R.string.add_songs);
  }

  @Override
  protected void onListItemClick(ListView l, View v       , int position, long id) {
    super.onListItemClick(l, v, position, id);
      // Normal mode plays from the tapped song; edit mode treats a row tap like a tap on its
      // delete checkbox.
      if (!isEditMode) {
        // need to form playlist to pass it to player
        Playlist playlist = new Playlist();
        playlist.setMusicEntities(new ArrayList<MusicEntity>());
        playlist.id = playlistId;
        playlist.title = playlistName;
        playlist.current = position;
        MusicEntity me;
        
        // add every song whose file exists locally; current is where the tapped row falls in that list
        for (int i = 0; i < mSongCursor.getCount(); i++) {
          mSongCursor.moveToPosition(i);
          me = MusicDB.readFromCursor(mSongCursor);
          // Example: with rows 0 to 3, row 1's file missing and row 2 tapped, the entities are
          // rows [0, 2, 3] and current is 1, which points at row 2. If the tapped row's own file
          // is missing, current lands on the song that follows it.
          if (i == position) playlist.current = playlist.getMusicEntities().size();
          if(FileUtils.isFileExists(me.getLocalPath())){
          playlist.getMusicEntities().add(me);
          }
        }
        // The loop left the cursor on the last row, so the tapped row is read again here.
        mSongCursor.moveToPosition(position);
        me = MusicDB.readFromCursor(mSongCursor);
        
        if(FileUtils.isFileExists(me.getLocalPath())){
            play(playlist);
        }else{
        	// The tapped file is missing, so the user chooses between downloading it and dropping
        	// it from the playlist.
        	doDownloadConfirmDialog(me,playlist);
        }
      }
      else {
        doDelete(v.findViewById(R.id.li_song_cb_delete));
      }
  }
  
  /**
   * OK passes the song to CachingEngine and then starts the playlist; No removes the song from
   * this playlist and deletes its music record, then starts the playlist. The Playlist was built
   * before this dialog opened, so in both cases it holds only the songs whose files existed at tap
   * time.
   */
  private void doDownloadConfirmDialog(final MusicEntity me,final Playlist playlist) {
	AlertDialog.Builder builder = new AlertDialog.Builder(getTabContext());
	builder.setIcon(R.drawable.alert_dialog_icon);
	builder.setMessage(R.string.msg_playlist_song_is_no_exeists);
    builder.setPositiveButton(android.R.string.ok,
      new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichButton) {            
        	List<MusicEntity> download=new ArrayList<MusicEntity>();
        	download.add(me);
        	try {
				CachingEngine.getInstance().cacheItems(download);
			} catch (AppException e) {
				// A download failure is broadcast as an ExceptionEvent, and playback still starts.
				sendBroadcast(new ExceptionEvent(R.string.error_downloading));
			}
        	play(playlist);          
        }
      }
    );
    builder.setNegativeButton(android.R.string.no,
	      new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int whichButton) {
	        	DBManger.getInstance().deleteSongFromPlaylist(playlistId, me.getId());
	        	DBManger.getInstance().deleteMusicById(me.getId());
	        	play(playlist);
	            dialog.dismiss();
	        }
	      }
	    );
    builder.create().show();
}

/**
 * Starts the playlist in AudioService, switches to the player tab and sets RESULT_OK. An exception
 * is only logged, and the steps after the failing call are skipped.
 */
private void play(Playlist playlist) {
    try {
      AudioService.playPlaylist(PlaylistItemActivity.this, playlist);
      MainApplicationActivity.getInstance().openTab(
        TabPlayerActivity.TAG
      );
      setResult(RESULT_OK);
    } catch (Exception e) {
      Logger.e(getClass(), e);
    }
}

  /**
   * The view's tag carries the song id as a Long. When it is there, SongDetailsActivity opens
   * inside PlaylistGroupActivity with that group named as parent; otherwise an error dialog is
   * shown.
   */
  public void doShowDetails(View v) {
    Logger.i(getClass(), "doShowDetails with Tag" + v.getTag());

    if (v.getTag() instanceof Long) {
      Intent i = new Intent(this, SongDetailsActivity.class);
      i.putExtra("_id", (Long) v.getTag());
      i.putExtra("PARENT", PlaylistGroupActivity.class.getName());
      PlaylistGroupActivity.getInstance().startActivity(SongDetailsActivity.TAG, i, null);

    } else {
      DialogUtils.showErrorMessage(this, "song id not found");
    }

  }

  /**
   * Handler for the navigation edit button; each press flips between normal and edit mode.
   */
  public void doEdit(View target) {
    Logger.d(getClass(), "doEdit");
    toggleEdit(!isEditMode);

  }

  /**
   * Entering edit mode shows the action panel, switches the adapter to EDIT_MODE rows and labels
   * the button Done. Leaving it hides the panel and goes back to DETAIL rows. The final requery
   * makes the rows bind again with the new view mode.
   */
  private void toggleEdit(boolean isEditMode) {
    Logger.d(getClass(), "toogleEdit to " + isEditMode);
    this.isEditMode = isEditMode;
    int visibility = View.GONE;
    if (isEditMode) {
      visibility = View.VISIBLE;
      btnEdit.setText(R.string.done);
      mAdapter.setViewMode(SongCursorAdapter.ViewMode.EDIT_MODE);
    }
    else {
      btnEdit.setText(R.string.edit);
      mAdapter.setViewMode(SongCursorAdapter.ViewMode.DETAIL);
    }

    findViewById(R.id.panel_actions).setVisibility(visibility);
    mSongCursor.requery();
  }

  /**
   * Opens SelectSongsActivity for this playlist inside the group; the callback passed along
   * requeries this list so added songs can appear.
   */
  public void doAdd(View target) {
    Logger.d(getClass(), "doAdd new songs to playlist " + playlistId);

    Intent i = new Intent(this, SelectSongsActivity.class);
    i.putExtra("_id", playlistId);

    PlaylistGroupActivity.getInstance().startActivity(SelectSongsActivity.TAG, i, new CallBack() {

      public void execute() {
        requery();
      }

    });

  }

  /**
   * target is the row's delete checkbox, whose tag holds the song id. OK removes only the song's
   * link to this playlist and requeries just when a row was actually deleted. A tag that is not a
   * Long makes OK simply close the dialog.
   */
  public void doDelete(final View target) {

    Logger.d(getClass(), "onDelete");
    AlertDialog.Builder builder = new AlertDialog.Builder(getTabContext());
    builder.setIcon(R.drawable.alert_dialog_icon).setTitle(
      this.getResources().getText(R.string.confirmationDelete)
    );

    builder.setPositiveButton(android.R.string.ok,
      new DialogInterface.OnClickListener() {

        @SuppressWarnings("boxing")
        public void onClick(DialogInterface dialog, int whichButton) {
          try {

            if (target.getTag() instanceof Long) {
              Long id = (Long) target.getTag();

              int deletedRows = DBManger.getInstance().deleteSongFromPlaylist(playlistId, id);
              if (deletedRows == 0) {
                Logger.w(getClass(), "Row wasn't deleted");
              } else {
                requery();
              }
            }
          } catch (Exception e) {
            Logger.e(getClass(), e);
            DialogUtils.showErrorMessage(PlaylistItemActivity.this, "Can't to delete record(s)");
          }
          dialog.dismiss();

        }

      }
    );
    builder.setNegativeButton(android.R.string.no,
      new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichButton) {

          dialog.dismiss();

        }

      }
    );
    builder.show();
  }

  @Override
  public void onSortOrder(View target) {

  }

  /**
   * Back navigation goes through PlaylistGroupActivity rather than finishing this activity
   * directly.
   */
  public void onFinish(View target) {
    PlaylistGroupActivity.getInstance().goBack();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    // The back key is routed to onFinish, and returning true consumes it so the default handling
    // does not run.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onFinish(null);
      result = true;
    }
    else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  
  /**
   * Clicks on the details area open song details and clicks on the delete checkbox ask to delete;
   * all other ids are ignored.
   */
  private class PlaylistItemClickListener implements View.OnClickListener, Listener {

    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.li_song_details:
        doShowDetails(v);
        break;

      case R.id.li_song_cb_delete:
        doDelete(v);
        break;

      default:
        break;
      }
    }
    
  }
}
