/*
 * The two directions, up or down, for moving an item.
 */
package com.evmefen.etarab.entities;

public enum MoveDirection {UP, DOWN}
