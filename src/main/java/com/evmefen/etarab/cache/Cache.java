/*
 * Loads values by id, using LOADING to mark loads in progress.
 */
package com.evmefen.etarab.cache;

public interface Cache {

  static final String LOADING = "LOADING";

  Object getAndStartIfNecessary(String id);

  void finishLoading(String id, Object o);

}
