/*
 * Holds one value per request id in a map, plus a second map of start times for ids marked
 * LOADING. A caller first calls getAndStartIfNecessary. A null answer makes that caller the
 * loader, which must later call finishLoading; other callers get LOADING until then. All methods
 * synchronize on the instance, so the check and the marking happen as one step.
 */
package com.evmefen.etarab.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread-safe in-memory cache of server replies, kept until cleared. A LOADING marker older than
 * LOADING_TIMEOUT counts as absent, so a load that never finished can be started again.
 */
public class RequestCache implements Cache {

  private static final long LOADING_TIMEOUT = 60 * 1000;

  private final Map<String, Object> values = new HashMap<String, Object>();

  /** Start time of each load under way. */
  private final Map<String, Long> loadingSince = new HashMap<String, Long>();

  /**
   * Returns the stored value, or LOADING while a load is under way. When neither is there it
   * returns null and marks the key as loading, so the caller must load it and call finishLoading.
   */
  @Override
  public synchronized Object getAndStartIfNecessary(String id) {
    Object value = values.get(id);
    long now = System.currentTimeMillis();
    // Example: a load started at time 0 is treated as abandoned once 60 001 ms have passed, and
    // the next caller takes it over.
    if (value == LOADING && now - loadingSince.get(id) > LOADING_TIMEOUT) {
      value = null;
    }
    if (value == null) {
      values.put(id, LOADING);
      loadingSince.put(id, now);
    }
    return value;
  }

  /**
   * Stores the loaded value; null removes the key.
   */
  @Override
  public synchronized void finishLoading(String id, Object o) {
    // Dropping the start time ends the timeout for the key. After a null result the next caller
    // becomes the loader again.
    loadingSince.remove(id);
    if (o == null) {
      values.remove(id);
    } else {
      values.put(id, o);
    }
  }

  public synchronized void removeKeysThatStartsWith(String prefix) {
    for (Iterator<String> it = values.keySet().iterator(); it.hasNext(); ) {
      String key = it.next();
      if (key.startsWith(prefix)) {
        it.remove();
        loadingSince.remove(key);
      }
    }
  }

  public synchronized void invalidateAll() {
    values.clear();
    loadingSince.clear();
  }
}
