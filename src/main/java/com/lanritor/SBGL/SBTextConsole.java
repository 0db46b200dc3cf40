/*
 * Collects printed text into lines and draws them inside a rectangle with a drop shadow. print
 * splits at newlines and every 256 characters, and finished lines go into a list capped at
 * maxTextLinesVisible, which drops the oldest. draw flushes any unfinished line, then draws the
 * background and each line twice, shadow then text, one font height apart. print, clear and draw
 * share the instance lock.
 */
package com.lanritor.SBGL;

import java.util.ArrayList;

public class SBTextConsole
{
    private final int maxCharsPerLine = 256;
    private ArrayList<String> strings = new ArrayList<String>();
    private StringBuilder lineBuffer = new StringBuilder();
    SBRect rect;

    vec4 textColour;
    vec4 backgroundColour;
    SBFont font;
    boolean bAutoRefresh;
    int maxTextLinesVisible;
    public boolean bDebug = false;
    public boolean bVisible = true; // consumers of the system can use this as they wish to switch on/off display

    public SBTextConsole(SBRect rect_, vec4 textColour_, vec4 backgroundColour_, SBFont font_, boolean bAutoRefresh_)
    {
        super();
        rect = rect_;
        textColour = textColour_;
        backgroundColour = backgroundColour_;
        font = font_;
        bAutoRefresh = bAutoRefresh_;
        // Ten lines fewer than fit in the rect, but at least one: h=600 and fontHeight=20 give 20.
        maxTextLinesVisible = Math.max(1, (int) Math.floor(rect.h / font.fontHeight) - 10);
    }

    private void flushString()
    {
        // Removes only one line, so the cap holds only because every add goes through here.
        if(strings.size() == maxTextLinesVisible) { strings.remove(0); }
        strings.add(lineBuffer.toString());
        lineBuffer.setLength(0);
    }

    public synchronized void print(String text)
    {
        int sz = text.length();
        for(int n = 0; n < sz; ++n)
        {
            final char c = text.charAt(n);
            if(c == '\n')
            { flushString(); continue; }

            lineBuffer.append(c);
            if(lineBuffer.length() >= maxCharsPerLine)
            { flushString(); continue; }
        }
    }

    public synchronized void clear()
    { strings.clear(); }

    public synchronized void draw()
    {
        if(bVisible)
        {
            // An unfinished line is shown now, so text printed after this starts a new line.
            if(lineBuffer.length() > 0) { flushString(); }

            SBDraw.pushClipRect(rect);
            SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
            if(backgroundColour != null) { SBDraw.drawRect(rect, backgroundColour); }

            // The shadow origin p2 sits 2 pixels right of and below the text origin p1.
            vec2 p1 = new vec2(rect.x, rect.y), p2 = new vec2(p1.x + 2, p1.y + 2);
            final int size = strings.size();
            vec4 shadowColour = new vec4(0, 0, 0, 0.3f);

            if(bDebug)
            { font.draw(p1, SBPalette.Orange, "numLines = " + size);  p1.y += font.fontHeight;  p2.y += font.fontHeight; }

            for (int n = 0; n < size; ++n)
            {
                // Colour codes are ignored only in the shadow pass, so the shadow keeps its colour.
                font.renderFlags |= SBFont.RF_DisableColourCode;
                font.draw(p2, shadowColour, strings.get(n));
                font.renderFlags &= ~SBFont.RF_DisableColourCode;

                font.draw(p1, textColour, strings.get(n));
                p1.y += font.fontHeight;
                p2.y += font.fontHeight;
            }
            SBDraw.popClipRect();
        }

        // Runs even when bVisible is false, so with auto refresh the lines are dropped each call
        // whether or not they were drawn.
        if(bAutoRefresh) { clear(); }
    }
}
