/*
 * Shows the Bluetooth goal counter's device state as coloured, localized status text, read from
 * KickerUI.instance.goalCounterBT.devState on each render. A state change triggers a short flash,
 * and while scanning or connecting a thin bar sweeps across the gadget, rightward for scanning and
 * leftward for connecting. colourForConnectState picks the background colour and, as a side
 * effect, sets the status text that render then passes to setText.
 */
package com.lanritor.kicker.KickerGadgets;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.GoalCounterBT;
import com.lanritor.kicker.KickerUI;

/**
 * Displays the BT device connection state
 * (Scanning, fail to connect, connected)
 */

public class GadgetConnectionState extends GadgetText
{
    /**
     * Palette colours fetched on first use and cached.
     */
    private vec4 uiGreen, uiRed, uiMixedRedGreen;

    private vec4 noPermissionColour = new vec4(1.0f, 0, 1.0f, 1.0f);
    private vec4 noBTEnabledColour = new vec4(1.0f, 0, 1.0f, 1.0f);

    /**
     * Starts as S_NotInit so the first different state seen also triggers the flash.
     */
    GoalCounterBT.DeviceState lastDevState = GoalCounterBT.DeviceState.S_NotInit;
    String statusText ="";
    int changedStateAnim = 0;
    int scanningBarCnt = 0;

    vec4 colourForConnectState()
    {
        if (uiGreen == null)
            uiGreen = KickerUI.instance.wm.colourPalette.get("green");
        if (uiRed == null)
            uiRed = KickerUI.instance.wm.colourPalette.get("red");
        if (uiMixedRedGreen == null)
            uiMixedRedGreen = vec4.lerp(uiRed, uiGreen, 0.5f);

        switch (KickerUI.instance.goalCounterBT.devState)
        {
            case S_Connected:
                statusText = KickerUI.instance.locale.resolve("|^C|$(btConnected)");
                return uiGreen;
            case S_Scanning:
                statusText = KickerUI.instance.locale.resolve("|^C|$(btXcanning)");
                return uiRed;
            case S_NoBluetooth:
                statusText = KickerUI.instance.locale.resolve("|^C|$(btNoBluetooth)");
                return  noBTEnabledColour;
            case S_NoPermission:
                statusText = KickerUI.instance.locale.resolve("|^C|$(btNoPermission)");
                return noPermissionColour;
            case S_Connecting:
                statusText = KickerUI.instance.locale.resolve("|^C|$(btConnecting)");
                return uiMixedRedGreen;
        }
        // States not listed, such as S_NotInit, get gray and leave statusText unchanged from its
        // previous value.
        return SBPalette.Gray;
    }

    @Override
    public void render(SBRect aspectRect)
    {
        super.render(aspectRect);

        if (KickerUI.instance.goalCounterBT.devState != lastDevState)
        {
            // Flash lasts 10 frames.
            changedStateAnim = 10;
            lastDevState = KickerUI.instance.goalCounterBT.devState;
        }

        if (changedStateAnim>0) {
            // ta goes from 0.5 at changedStateAnim 10 to 0.95 at 1, so the additive grey brightens
            // while the rect scale drops from 0.5 to 0.05.
            float ta = 1.0f - changedStateAnim/20.0f;
            SBRect flashrect = new SBRect(aspectRect);
            flashrect.mul(1.0f-ta);
            vec4 flash = new vec4(ta,ta,ta,0);
            SBDraw.blendMode(SBDraw.BlendMode.GL_Additive);
            SBDraw.drawRect(flashrect, flash);
            changedStateAnim--;
        }

        if ( KickerUI.instance.goalCounterBT.devState == GoalCounterBT.DeviceState.S_Scanning ||
                KickerUI.instance.goalCounterBT.devState == GoalCounterBT.DeviceState.S_Connecting )
        {
            int numSteps = 35;
            scanningBarCnt++;
            // Counter cycles through 0..34, one of 35 equal slots across the width.
            if (scanningBarCnt == numSteps)
                scanningBarCnt = 0;
            float w = aspectRect.w/numSteps;
            float x = scanningBarCnt*w;
            if (KickerUI.instance.goalCounterBT.devState == GoalCounterBT.DeviceState.S_Connecting)
                x = aspectRect.w - w - x;
            vec4 barcol = new vec4(0.2f,0.2f,0.2f,0.0f);
            SBDraw.blendMode(SBDraw.BlendMode.GL_Additive);
            SBDraw.drawRect(SBRect.rmake(aspectRect.x+x, aspectRect.y, w, aspectRect.h), barcol);
        }

        // Must come before setText, because colourForConnectState is what updates statusText; both
        // are set after super.render has already run this frame.
        backgroundColour = colourForConnectState();
        setText(statusText);
    }
}
