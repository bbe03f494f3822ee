/*
 * Empty marker interface; implementers take on no methods at all.
 */
package com.evmefen.etarab.core;

public interface Listener {

}
