/*
 * Registers Robolectric shadows for TabHost and TabHost.TabSpec that replace no methods, so calls
 * on both run the framework's own code.
 */
package com.evmefen.etarab;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run, as on a device, in place of Robolectric's simplified
 * shadow, which neither selects the first tab nor puts indicators in the TabWidget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * This one is empty as well, so TabSpec's real indicator and content setup runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
