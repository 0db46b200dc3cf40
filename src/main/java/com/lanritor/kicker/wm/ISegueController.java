/*
 * Callback that updates a window's segue from a phase value and an activated flag.
 */
package com.lanritor.kicker.wm;

import com.lanritor.kicker.BaseGadgets.GadgetWindow;

public interface ISegueController {
    void updateSeque(GadgetWindow window,float phase,boolean activated);
}
