/*
 * Broadcast Intent, with the class name as its action, that reports a player error as a message
 * plus an integer code from the constants below.
 */
package com.evmefen.etarab.event;

import android.content.Intent;

public class PlayerErrorAction extends Intent
{
    public static String NAME = PlayerErrorAction.class.getName();

    public static final int ERROR_CODE_PLAYLIST_END = 20;
    public static final int ERROR_PLAY_LIST_EMPTY = 22;
    public static final int ERROR_CODE_COMPOSITION_IS_NOT_VALID = 21;

    private static final String MSG = "MSG";
    private static final String ERROR_CODE = "ERROR_CODE";

    public PlayerErrorAction(String message, int errorCode)
    {
        super(NAME);
        putExtra(MSG, message);
        putExtra(ERROR_CODE, errorCode);
    }


    public PlayerErrorAction(Intent i)
    {
        super(i);
    }

    public final String getMessage()
    {
        return getStringExtra(MSG);
    }


    public final int getErrorCode()
    {
        // Returns 0 when no code was put, which matches none of the defined codes.
        return getIntExtra(ERROR_CODE, 0);
    }

}
