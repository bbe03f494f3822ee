/*
 * Callback through which a PlayerService instance is handed to its requester.
 */
package com.evmefen.etarab.services;

public interface OnGetPlayer {
  void onGetPlayer(PlayerService player);
}
