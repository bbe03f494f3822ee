/*
 * Declares a package-private class whose readBindings method does nothing.
 */
package com.evmefen.etarab.config;

class KeyBindingManager {

	public void readBindings() {
	}
}
