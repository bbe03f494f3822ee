/*
 * Holds an ordered list of tracks and a cursor, current, and moves that cursor for next, previous
 * and shuffle. Each getter and doShuffle first calls checkCurrent, which resets an out-of-range
 * cursor, or one with no list, to 0, so a stale index does not throw. The isCan methods test the
 * same conditions without moving the cursor. AudioService calls them to fill its state broadcast
 * and uses the getters to drive playback.
 */
package com.evmefen.etarab.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Playlist implements Serializable {

    public long id;
    public String title;
    public String description;

    private List<MusicEntity> musicEntities;

    /**
     * Public, so any value can be written from outside; checkCurrent corrects out-of-range values
     * before use.
     */
    public int current;

    public List<MusicEntity> getMusicEntities() {
        return this.musicEntities;
    }

    public void setMusicEntities(final List<MusicEntity> musicEntities) {
        this.musicEntities = musicEntities;
    }

    public boolean isCanPlay() { //has playable tracks in playlist

        return musicEntities != null && musicEntities.size() > 0;
    }

    public boolean isCanNext(final boolean isLooping) {

        // With 3 tracks, current 2 and no looping, 2 < 2 fails, so the result is false.
        return musicEntities != null && musicEntities.size() > 0 && (isLooping || current < musicEntities.size() - 1);
    }

    public boolean isCanPrev(final boolean isLooping) {

        return musicEntities != null && musicEntities.size() > 0 && (isLooping || current > 0);
    }

    public MusicEntity getCurrentMusicEntity() {
        checkCurrent();

        MusicEntity result = null;
        if (musicEntities != null && current >= 0 && current < musicEntities.size()) {
            result = musicEntities.get(current);
        }
        return result;
    }

    public MusicEntity getNextMusicEntity(final boolean isLooping) {
        checkCurrent();

        MusicEntity result = null;
        if (musicEntities != null && !musicEntities.isEmpty() && (current < musicEntities.size() - 1 || isLooping)) {
            // With 3 tracks, current 2 and looping on, current becomes 3 and wraps to 0.
            current++;
            if (current >= musicEntities.size()) {
                current = 0; // только для случая isLooping
            }
            result = musicEntities.get(current);

        }
        return result;
    }

    public MusicEntity getPrevMusicEntity(final boolean isLooping) {
        checkCurrent();

        MusicEntity result = null;
        if (musicEntities != null && !musicEntities.isEmpty() && (current != 0 || isLooping)) {
            // With looping on and current 0, current drops to -1 and wraps to the last index, for
            // example 2 in a list of 3.
            current--;
            if (current < 0) {
                current = musicEntities.size() - 1; // только для случая isLooping
            }
            result = musicEntities.get(current);
        }
        return result;
    }

    private void checkCurrent() {
        if (musicEntities != null) {
            if (current < 0 || current >= musicEntities.size()) {
                current = 0;
            }
        } else {
            current = 0;
        }
    }

    /**
     * The list must support set, remove and add. After shuffling, the playing track moves to the
     * front and current becomes 0; for example, [A,B,C] at index 1 becomes B followed by A and C
     * in random order.
     */
    public void doShuffle() {

        if (musicEntities != null && musicEntities.size() > 1) {
            checkCurrent();

            MusicEntity musicEntity = musicEntities.get(current);
            Collections.shuffle(musicEntities);
            if (musicEntity != null) {
                musicEntities.remove(musicEntity);
                musicEntities.add(0, musicEntity);
                current = musicEntities.indexOf(musicEntity);
            }
        }
    }
}
