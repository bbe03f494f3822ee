/*
 * Sections of the main menu; each MenuItem belongs to one.
 */
package com.evmefen.etarab;

public enum MenuGroup {
  CLOUD, LIBRARY, ACCOUNT, SETTINGS, HELP
}
