/*
 * Extends the song DAO with DAOs for albums, artists and play info on the same connection source,
 * so song writes keep related rows in step. createOrUpdate inserts a song's album and artist first
 * if they are absent. updateLanguageAndMissingInformation merges names in one language from a
 * fetched song into the stored song, artist and album. Play info is read with a fallback to a
 * fresh, unsaved object and written with createOrUpdate.
 */
package com.evmefen.etarab.db;

import com.evmefen.etarab.entities.Album;
import com.evmefen.etarab.entities.Artist;
import com.evmefen.etarab.entities.Song;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class SongDao extends RuntimeExceptionDao<Song, String> {
    private RuntimeExceptionDao<Album, String> albumDao;
    private RuntimeExceptionDao<Artist, String> artistDao;
    private RuntimeExceptionDao<PlaySongInfo, String> playSongInfoDao;

    public SongDao(Dao<Song, String> selfDao) {
        super(selfDao);
        try {
            albumDao = RuntimeExceptionDao.createDao(getConnectionSource(), Album.class);
            artistDao = RuntimeExceptionDao.createDao(getConnectionSource(), Artist.class);
            playSongInfoDao = RuntimeExceptionDao.createDao(getConnectionSource(), PlaySongInfo.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Song> getDownloadedSongs() {
        return queryForEq("downloaded", true);
    }

    /**
     * Precondition: the song row exists. The download date is the time of this call.
     */
    public void markDownloaded(String songId) {
        Song song = queryForId(songId);
        song.setDownloaded(true);
        song.setDownloadedOn(new Date());
        update(song);
    }

    /**
     * Only the names in the language chosen by isEnglish are overwritten, and the other language
     * stays. The track number is copied only when the stored one is null. The stored song and
     * artist must exist, and so must the album when the song has one.
     */
    public void updateLanguageAndMissingInformation(Song song, boolean isEnglish) {
        Song dbSong = queryForId(song.getId());
        Artist dbArtist = artistDao.queryForId(song.getArtist().getId());
        if (dbSong.getNumberOfTrackInAlbum() == null) {
            dbSong.setNumberOfTrackInAlbum(song.getNumberOfTrackInAlbum());
        }

        if (isEnglish) {
            dbSong.setEnglishName(song.getEnglishName());
            dbArtist.setEnglishName(song.getArtist().getEnglishName());
        } else {
            dbSong.setArabicName(song.getArabicName());
            dbArtist.setArabicName(song.getArtist().getArabicName());
        }
        update(dbSong);
        artistDao.update(dbArtist);

        if (song.getAlbum() != null) {
            Album dbAlbum = albumDao.queryForId(song.getAlbum().getId());
            if (isEnglish) {
                dbAlbum.setEnglishName(song.getAlbum().getEnglishName());
            } else {
                dbAlbum.setArabicName(song.getAlbum().getArabicName());
            }
            albumDao.update(dbAlbum);
        }
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(Song song) {
        // The album is optional but the artist is not. createIfNotExists leaves existing album and
        // artist rows unchanged, so their stored names are not refreshed here.
        if (song.getAlbum() != null) {
            albumDao.createIfNotExists(song.getAlbum());
        }
        artistDao.createIfNotExists(song.getArtist());
        return super.createOrUpdate(song);
    }

    /**
     * Play info is keyed by song id. The fallback object is not saved until updatePlayInfo is
     * called.
     */
    public PlaySongInfo getPlayInfo(String songId) {
        PlaySongInfo playInfo = playSongInfoDao.queryForId(songId);
        if (playInfo == null) {
            playInfo = new PlaySongInfo();
            playInfo.setSongId(songId);
        }
        return playInfo;
    }

    public void updatePlayInfo(PlaySongInfo playInfo) {
        playSongInfoDao.createOrUpdate(playInfo);
    }
}
