/*
 * Reads ID3v2 text fields and the playback duration of an MP3 file and copies them onto a
 * MusicEntity. getId3Tag does the work: when FileUtils.isHQ returns true it forces the tag code
 * page and passes each text field through ArabicUtilities.reshapeSentence, and it then opens the
 * file with MediaPlayer to measure its length. readId3Info calls getId3Tag with the file's path
 * and copies the result field by field. Both methods log exceptions instead of throwing them, so a
 * failure part way leaves only the fields set before it.
 */
package com.evmefen.etarab.util;

import android.media.MediaPlayer;
import android.text.format.DateFormat;

import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.model.ID3Tag;
import com.evmefen.etarab.model.MusicEntity;
import com.evmefen.etarab.util.arabic.ArabicUtilities;

import java.io.File;
import java.util.Date;

import org.lansano.FieldEncoding;
import org.lansano.Id3v2Tag;
import org.lansano.MP3File;

public class Mp3TagParser {
    /**
     * Fills the given entity from getId3Tag; the year is turned into text again, and track number
     * and duration are written straight to the entity's public fields.
     */
    public static void readId3Info(MusicEntity musicEntry, File mp3File) {
        try {

            final ID3Tag id3v2 = getId3Tag(mp3File.getPath());
            if (id3v2!=null) {
                musicEntry.setArtist(id3v2.getArtist());
                musicEntry.setAlbum(id3v2.getAlbum());
                musicEntry.setTitle(id3v2.getTitle());
                musicEntry.setComment(id3v2.getComment());
                musicEntry.setYear(String.valueOf(id3v2.getYear()));
                musicEntry.trackNumber = id3v2.getTrackNumber();
                musicEntry.durationString = id3v2.getDuration();
            }
        } catch (Exception e) {
            Logger.e(Mp3TagParser.class, e);
        }
    }

    /**
     * Always returns an ID3Tag, never null; when parsing fails or the file has no ID3v2 tag, the
     * fields are left unset.
     */
    public static ID3Tag getId3Tag(String mp3File){
        ID3Tag tag = new ID3Tag();
        try {
            boolean isArabic = FileUtils.isHQ(mp3File);
            if (isArabic) {
                // Arabic tags are stored in the Windows-1256 code page
                FieldEncoding.setForced("cp-1256");
            }
            // The forced encoding must be set before MP3File is built, so that it applies when the
            // tag is parsed.
            final MP3File mp3 = new MP3File(mp3File);
            final Id3v2Tag id3v2 = mp3.getID3v2();
            // Without an ID3v2 tag, MediaPlayer is never opened, so the duration stays unset as
            // well.
            if (id3v2 != null) {
                if (isArabic) {
                    tag.setArtist(ArabicUtilities.reshapeSentence(id3v2.getArtist()));
                    tag.setAlbum(ArabicUtilities.reshapeSentence(id3v2.getAlbum()));
                    tag.setTitle(ArabicUtilities.reshapeSentence(id3v2.getTitle()));
                    tag.setComment(ArabicUtilities.reshapeSentence(id3v2.getComment()));
                } else {
                    tag.setArtist(id3v2.getArtist());
                    tag.setAlbum(id3v2.getAlbum());
                    tag.setTitle(id3v2.getTitle());
                    tag.setComment(id3v2.getComment());
                }
                tag.setYear(String.valueOf(id3v2.getYear()));
                tag.setTrackNumber(String.valueOf(id3v2.getTrack()));

                // prepare() runs synchronously and blocks until the file is opened; release() then
                // frees the player, since only getDuration() is needed.
                final MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(mp3File);
                mp.prepare();
                final int duration = mp.getDuration();
                mp.release();
                Logger.i(Mp3TagParser.class,"duration = "+duration);
                // The millisecond length is wrapped in a Date and printed with the pattern from
                // ETarabConfig.getTimeFormat().
                tag.setDuration(DateFormat.format(ETarabConfig.getTimeFormat(), new Date(duration)).toString());
            }
        } catch (Exception e) {
           Logger.e(Mp3TagParser.class, e);
        }

        return tag;

    }

}
