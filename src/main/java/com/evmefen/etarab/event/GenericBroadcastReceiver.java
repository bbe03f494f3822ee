/*
 * Dispatches broadcasts to one registered GenericEvent per event-type string, read from the
 * intent's KEY_EVENT_TYPE extra. The broadcast's extras are copied into that listener before its
 * execute method is called.
 */
package com.evmefen.etarab.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evmefen.etarab.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericBroadcastReceiver extends BroadcastReceiver
{
    /**
     * A concurrent map lets registration and lookup run on different threads. Registering a type
     * again replaces the earlier listener.
     */
    private Map<String, GenericEvent> listeners = new ConcurrentHashMap<String, GenericEvent>();


    public GenericBroadcastReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
        String eventType = intent.getStringExtra(GenericEvent.KEY_EVENT_TYPE);
        Logger.i(getClass(), "onReceive with action " + eventType);
        GenericEvent listener = listeners.get(eventType);
        if (listener != null)
        {
            // The same listener object is reused across broadcasts, so extras from earlier
            // broadcasts stay unless a later one overwrites the same keys.
            listener.putExtras(intent);
            listener.execute();
        }
    }

    public void addEventListener(String eventType, GenericEvent callback)
    {
        Logger.i(getClass(), "addEventListener for action " + eventType);
        listeners.put(eventType, callback);
    }


}
