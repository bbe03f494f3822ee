/*
 * An action with no arguments and no result, run through execute.
 */
package com.evmefen.etarab.util;

public interface CallBack {

	void execute();

}
