/*
 * Declares an empty public class with no fields or methods.
 */
package com.evmefen.etarab.db.dao;

public class PlaylistDAO
{
}
