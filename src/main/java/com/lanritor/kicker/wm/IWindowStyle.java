/*
 * Style hooks that take a window and a clip rectangle, one before rendering and one after.
 */
package com.lanritor.kicker.wm;

import com.lanritor.SBGL.SBRect;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;

public interface IWindowStyle {
    void preRender(GadgetWindow window, SBRect clip);
    void postRender(GadgetWindow window,SBRect clip);
}
