/*
 * Lets the user pick cached songs that are not yet in a given playlist and add them to it. initDB
 * builds a query for songs in the CACHED status whose ids are outside the playlist, hands its
 * cursor to a SELECT_MODE adapter and attaches the inner listener. The list uses the group modes
 * inherited from SongListActivity: tapping a grouped row steps to the next mode, while in SONG or
 * NONE mode a tap opens song details. The edit button, relabelled as add, runs doSelect to insert
 * the checked songs and then navigates back within PlaylistGroupActivity.
 */
package com.evmefen.etarab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapter.SongCursorAdapter;
import com.evmefen.etarab.core.Listener;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.db.DBManger;
import com.evmefen.etarab.db.DatabaseHelper;
import com.evmefen.etarab.db.MusicDB;
import com.evmefen.etarab.db.dao.PlaylistDAO;
import com.evmefen.etarab.db.dao.SongDAO;
import com.evmefen.etarab.model.CacheStatus;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.util.DialogUtils;
import com.evmefen.etarab.util.Logger;

import java.util.List;

public class SelectSongsActivity extends SongListActivity implements Navigatable {

  public static final String TAG = SelectSongsActivity.class.getName();

  // =====Database Fields ========================
  private PlaylistDAO playlistDao;
  private SongDAO songDao;
  /**
   * Boxed from the intent's long extra, so it is -1 when no id was passed.
   */
  private Long playlistId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.playlist_aviable_songs);
    playlistId = getIntent().getLongExtra("_id", -1);
    initDB();
    initGUI();

  }

  @Override
  protected void initDB() {
    songDao = new SongDAO(getContentResolver());
    playlistDao = new PlaylistDAO();

    // cached songs that are not yet in the playlist
    String[] ids = DBManger.getInstance().getPlaylistSongsIds(playlistId);
    // The clause excludes every id already in the playlist; together with the status test, the
    // cursor keeps only rows whose STATUS equals CacheStatus.CACHED and that the playlist does not
    // hold yet.
    String where_id_not_in = DatabaseHelper.getINfromArray(ids, false);
    searchQuery = String.format("STATUS='%s' and %s", CacheStatus.CACHED, where_id_not_in);

    setSongCursor(DBManger.getInstance().getMusicCursorByQuery(searchQuery));
    setSongAdapter(new SongCursorAdapter(this, getSongCursor(), SongCursorAdapter.ViewMode.SELECT_MODE));
    // The adapter reports clicks on row parts to SongSelectedListener.
    getSongAdapter().addListener(View.OnClickListener.class, new SongSelectedListener());
    // set the adapter
    setListAdapter(getSongAdapter());
  }

  /**
   * Shows the sort and search panels, hides the sort-order button and relabels the edit button as
   * add.
   */
  private void initGUI() {
    findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
    findViewById(R.id.panel_sort).setVisibility(View.VISIBLE);
    findViewById(R.id.panel_search).setVisibility(View.VISIBLE);
    
    ((Button)findViewById(R.id.nav_btn_back)).setText(getText(R.string.tabPlaylist));
    ((TextView) findViewById(R.id.nav_title)).setText(R.string.msg_playlist_add_songs);
    ((TextView) findViewById(R.id.nav_btn_edit)).setText(R.string.add);
    ((TextView) findViewById(R.id.nav_btn_back)).setText(R.string.back);

  }
  
  

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * A tap on a row's details area drills one level deeper when the group mode is neither SONG nor
   * NONE, by advancing the mode and regrouping around the tapped view; otherwise it opens song
   * details.
   */
  private class SongSelectedListener implements View.OnClickListener, Listener {

    public void onClick(View v) {
      if (R.id.li_song_details == v.getId()) {
        if (getGroupMode() != SongCursorAdapter.GroupMode.SONG && getGroupMode() != SongCursorAdapter.GroupMode.NONE) {
          nextGroupMode();
          group(v);
        }
        else {
          doShowDetails(v);
        }
      }
    }

  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Logger.i(getClass(), "onListItemClick");
    // Same drill-down rule as the listener, but it regroups with no view. In SONG or NONE mode the
    // row's checkbox view is used because its tag holds the song id.
    if (!getGroupMode().equals(SongCursorAdapter.GroupMode.NONE) && !getGroupMode().equals(SongCursorAdapter.GroupMode.SONG)) {
      nextGroupMode();
      group(null);
    }
    else {
      doShowDetails(v.findViewById(R.id.li_song_cb_delete));
    }

  }

   /**
    * Opens SongDetailsActivity inside PlaylistGroupActivity for the Long id in the view's tag, or
    * shows an error dialog when the tag holds no id.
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
   * For each checked id, loads the song and builds an AND query from the group mode. ARTIST
   * matches every song with the same artist and status, ALBUMN also matches the album, and any
   * other mode matches just that id. Every matching id is then added to the playlist, so checking
   * one artist row in ARTIST mode adds all of that artist's songs with that status. An exception
   * ends the loop, keeps the songs added so far and sets ACTIVITY_RESULT_ERROR.
   */
  public void doSelect() {

    try {
      // get selected IDS
      List<Long> idsSelected = getSongAdapter().getCheckedIds();
      for (Long id : idsSelected) {
        // populate related songs to select
        Logger.i(getClass(), String.format("add song %d to playlist %d", id, playlistId));
        MusicEntity me = songDao.getSongByID(id);
        String query;

        // in artist or album mode add the whole group
        switch (getGroupMode()) {
        case ARTIST:
          query =
            MusicDB.buildAndQuery(new String[] {
              "ARTIST", "STATUS"
            }, new String[] {
              me.getArtist(), me.getStatus().toString()
            });
          break;
        case ALBUMN:
          query =
          MusicDB.buildAndQuery(new String[] {
            "ARTIST", "ALBUM", "STATUS"
          }, new String[] {
            me.getArtist(), me.getAlbum(), me.getStatus().toString()
          });
          break;
        default:
          query = MusicDB.buildAndQuery(new String[] {
            "_id"
          }, new String[] {
            id.toString()
          });
          break;
        }

        List<Long> ids = songDao.getIDsByQuery(query);
        for(Long ident:ids){
        	DBManger.getInstance().addToPlaylist(playlistId, ident);
        }
      }


    } catch (Exception e) {
      Logger.e(getClass(), e);
      setResult(BaseActivity.ACTIVITY_RESULT_ERROR);
    }

  }

  /**
   * The edit button acts as Add: it stores the selection first and then returns to the playlist
   * group.
   */
  public void doEdit(View target) {
    doSelect();
    onFinish(target);
  }

  public void onSortOrder(View target) {

  }

  public void onFinish(View target) {
    PlaylistGroupActivity.getInstance().goBack();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    // The back key leaves through the group without adding anything, and returning true consumes
    // it.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onFinish(null);
      result = true;
    }
    else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

}
