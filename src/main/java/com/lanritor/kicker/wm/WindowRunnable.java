/*
 * Abstract callback that runs an action against a given GadgetWindow and returns a boolean.
 */
package com.lanritor.kicker.wm;

import com.lanritor.kicker.BaseGadgets.GadgetWindow;

public abstract class WindowRunnable {
	
	public abstract boolean run(GadgetWindow window);
}
