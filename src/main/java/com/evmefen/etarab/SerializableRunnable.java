/*
 * Combines Runnable and Serializable, so a task can be stored wherever serializable values are
 * required.
 */
package com.evmefen.etarab;

import java.io.Serializable;

public interface SerializableRunnable extends Serializable, Runnable {
}
