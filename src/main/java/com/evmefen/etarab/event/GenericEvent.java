/*
 * Base class for events that are both Intents and CallBacks: subclasses fill extras and implement
 * execute. The no-argument constructor uses a shared action that getDefaultIntentFilter matches,
 * so a single receiver registration can catch every event built that way.
 */
package com.evmefen.etarab.event;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.evmefen.etarab.util.CallBack;

public abstract class GenericEvent extends Intent implements CallBack
{

    private static final String FILTER = "GenericEvent";
    public static final String KEY_EVENT_TYPE = "KEY_EVENT_TYPE";

    public GenericEvent(String action, Uri uri, Context packageContext, Class<?> cls)
    {
        super(action, uri, packageContext, cls);
    }

    public GenericEvent()
    {
        super(FILTER);
    }

    public GenericEvent(Intent o)
    {
        super(o);
    }

    public static IntentFilter getDefaultIntentFilter()
    {
        return new IntentFilter(FILTER);
    }

    public GenericEvent(String action, Uri uri)
    {
        super(action, uri);
    }

    protected GenericEvent(String action)
    {
        super(action);
    }


}
