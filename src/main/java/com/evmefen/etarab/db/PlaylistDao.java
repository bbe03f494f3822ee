/*
 * Stores playlists and their song memberships, using a second DAO on the playlists_songs table
 * whose rows hold a playlist id, a song and an integer position. Songs are read back in ascending
 * position order. Adding or removing memberships recomputes the playlist's cached song count,
 * distinct artist count and total time through updatePlaylistInfo. Deleting a playlist first
 * deletes its membership rows. Creating a default playlist, or calling setDefault, clears the
 * default flag on the other local playlists.
 */
package com.evmefen.etarab.db;

import com.evmefen.etarab.entities.Playlist;
import com.evmefen.etarab.entities.Song;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaylistDao extends RuntimeExceptionDao<Playlist, String> {

    /**
     * This DAO holds the membership rows. It shares the playlist DAO's connection source.
     */
    private RuntimeExceptionDao<PlaylistSong, String> songsDao;

    public PlaylistDao(Dao<Playlist, String> selfDao) {
        super(selfDao);
        try {
            songsDao = RuntimeExceptionDao.createDao(getConnectionSource(), PlaylistSong.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Playlist> getLocalPlaylists() {
        return queryForEq("isLocal", true);
    }

    public List<Song> getSongs(String playlistId) {
        List<Song> songs = new ArrayList<>();
        for (PlaylistSong s : getPlaylistSongs(playlistId)) {
            songs.add(s.getSong());
        }
        return songs;
    }

    @Override
    public int create(Playlist data) {
        // The row is inserted first so that setDefault can find it among the local playlists and
        // update it.
        int res = super.create(data);
        if (data.isDefault()) {
            setDefault(data);
        }
        return res;
    }

    public void setDefault(Playlist newDefault) {
        // Only playlists returned by getLocalPlaylists are touched. For example, with A default
        // and B not, setDefault(B) clears and saves A, then sets and saves B. If the new default
        // is already default, it is cleared and then set again.
        for (Playlist p : getLocalPlaylists()) {
            if (p.isDefault()) {
                p.setDefault(false);
                update(p);
            }
            if (p.getId().equals(newDefault.getId())) {
                p.setDefault(true);
                update(p);
            }
        }
    }

    @Override
    public int delete(Playlist data) {
        try {
            // Membership rows go before the playlist row, so no join rows are left pointing at a
            // removed playlist.
            DeleteBuilder<PlaylistSong, String> builder = songsDao.deleteBuilder();
            builder.where().eq("playlistId", data.getId());
            builder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return super.delete(data);
    }

    private List<PlaylistSong> getPlaylistSongs(String playlistId) {
        try {
            QueryBuilder<PlaylistSong, String> builder = songsDao.queryBuilder();
            builder.orderBy("position", true);
            builder.where().eq("playlistId", playlistId);
            return songsDao.query(builder.prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void addSongs(String playlistId, List<Song> songs) {
        List<PlaylistSong> playlistSongs = getPlaylistSongs(playlistId);
        // New songs continue after the highest position, or start at 0 in an empty playlist. With
        // a last position of 4, adding two songs gives positions 5 and 6. Because the row id is
        // playlistId_songId, createIfNotExists skips a song already in the playlist and keeps its
        // old position.
        int lastPosition = 0;
        if (!playlistSongs.isEmpty()) {
            lastPosition = playlistSongs.get(playlistSongs.size() - 1).getPosition() + 1;
        }
        for (int i = 0; i < songs.size(); i++) {
            PlaylistSong playlistSong = new PlaylistSong();
            playlistSong.setPlaylistId(playlistId);
            playlistSong.setSong(songs.get(i));
            playlistSong.setPosition(lastPosition + i);
            songsDao.createIfNotExists(playlistSong);
        }

        updatePlaylistInfo(playlistId);
    }

    public void deleteSong(String playlistId, Song song) {
        // The setters build the same composite id that the stored row has, so deleting this new
        // object removes the matching row by id.
        PlaylistSong playlistSong = new PlaylistSong();
        playlistSong.setPlaylistId(playlistId);
        playlistSong.setSong(song);
        songsDao.delete(playlistSong);
        updatePlaylistInfo(playlistId);
    }

    public boolean hasSong(String playlistId, String songId) {
        // Checks only the composite key, without loading the row.
        return songsDao.idExists(PlaylistSong.createId(playlistId, songId));
    }

    public Playlist getDefaultLocalPlaylist() {
        Map<String, Object> vals = new HashMap<>();
        vals.put("isLocal", true);
        vals.put("isDefault", true);
        // Precondition: at least one local playlist is flagged default. Otherwise get(0) throws on
        // the empty result.
        return queryForFieldValues(vals).get(0);
    }

    /**
     * from and to are indexes into the position-ordered list, not position values. For example,
     * with positions 0 to 3, from=3 and to=1 gives inc=1: item1 takes position 2, item2 takes 3,
     * and item3 takes 1. Counts and time don't change, so the cached info is not recomputed here.
     */
    public void moveSong(String playlistId, int from, int to) {
        List<PlaylistSong> playlistSongs = getPlaylistSongs(playlistId);
        int inc = from > to ? 1 : -1;
        int toPos = playlistSongs.get(to).getPosition();
        // Shift the songs between the two indexes by one place towards the source
        for (int i = to; i != from; i += inc) {
            PlaylistSong s = playlistSongs.get(i);
            s.setPosition(playlistSongs.get(i + inc).getPosition());
            songsDao.update(s);
        }
        playlistSongs.get(from).setPosition(toPos);
        songsDao.update(playlistSongs.get(from));
    }

    public void deleteSongFromAllLocalPlaylists(String songId) {
        // song_id is the column ORMLite names for the foreign song field. Cached info is
        // recomputed once for each removed row's playlist.
        List<PlaylistSong> playlistSongs = songsDao.queryForEq("song_id", songId);
        for (PlaylistSong playlistSong : playlistSongs) {
            songsDao.delete(playlistSong);
            updatePlaylistInfo(playlistSong.getPlaylistId());
        }
    }

    /**
     * The playlist row must exist, since queryForId's result is used directly.
     */
    private void updatePlaylistInfo(String playlistId) {
        Playlist playlist = queryForId(playlistId);
        List<Song> songs = getSongs(playlistId);
        playlist.setNumberOfSongs(songs.size());
        playlist.setNumberOfArtists(getNumberOfArtists(songs));
        playlist.setTotalTime(getTotalTime(songs));
        update(playlist);
    }

    /**
     * Each song time is parsed as minutes:seconds, and the seconds carry into minutes. For
     * example, "3:45" plus "2:30" gives 5 min and 75 sec, which becomes "6:15".
     */
    private String getTotalTime(List<Song> songs) {
        int min = 0;
        int sec = 0;
        for (Song song : songs) {
            String[] time = song.getTime().split(":");
            min += Integer.parseInt(time[0]);
            sec += Integer.parseInt(time[1]);
        }
        min += sec / 60;
        sec %= 60;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * Artists are counted by distinct id, so several songs by one artist count once.
     */
    private int getNumberOfArtists(List<Song> songs) {
        Set<String> artistsIds = new HashSet<>();
        for (Song song : songs) {
            artistsIds.add(song.getArtist().getId());
        }
        return artistsIds.size();
    }
}
