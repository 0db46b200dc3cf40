/*
 * A mutable axis-aligned rectangle held as origin x,y plus width w and height h, with derived far
 * edges (x2, y2) and centre. setX, setY and setPos move the near edge but keep the far edge fixed,
 * while addPos and alignInside move the rectangle without resizing it. rmake returns scratch
 * instances from a shared ring of eight rather than allocating, so each result holds only until
 * eight more rmake calls.
 */
package com.lanritor.SBGL;

import android.util.Log;

public class SBRect
{
    /**
     * Horizontal and vertical modes share values: left and top are 0, middle is 1 on both axes,
     * and right and bottom are 2.
     */
    public static final int alignLeft = 0;
    public static final int alignMiddle = 1;
    public static final int alignRight = 2;
    public static final int alignTop = 0;
    public static final int alignBottom = 2;

    /**
     * rmake wraps its index with a mask, which works only because this length is a power of two
     * (8, giving mask 7).
     */
    private static final SBRect[] makeInsts = new SBRect[]{new SBRect(), new SBRect(), new SBRect(), new SBRect(), new SBRect(), new SBRect(), new SBRect(), new SBRect()};
    private static int makeIdx = 0;

    public float h, w, y, x;

    public SBRect ()
    {
        super();
        h = 0;
        w = 0;
        y = 0;
        x = 0;
    }

    public SBRect ( float x_, float y_, float w_, float h_ )
    {
        super();
        x = x_;
        y = y_;
        w = w_;
        h = h_;
    }

    public SBRect (SBRect inRect)
    {
        super();
        x = inRect.x;
        y = inRect.y;
        w = inRect.w;
        h = inRect.h;
    }

    public SBRect (vec2 pos, float w_, float h_)
    {
        super();
        this.x = pos.x;
        this.y = pos.y;
        this.w = w_;
        this.h = h_;
    }

    public SBRect (vec2 pos, vec2 size)
    {
        super();
        this.x = pos.x;
        this.y = pos.y;
        this.w = size.x;
        this.h = size.y;
    }

    /**
     * Returns a pooled rectangle: the ninth call overwrites the first result, so a caller that
     * keeps one must copy it, for example with the SBRect(SBRect) constructor.
     */
    public static SBRect rmake (float x, float y, float w, float h)
    {
        SBRect ret = makeInsts[makeIdx];
        makeIdx = (makeIdx+1) & (makeInsts.length-1);

        ret.set(x, y, w, h);
        return ret;
    }

    public static SBRect rmake (vec2 pos, vec2 size)
    {
        SBRect ret = makeInsts[makeIdx];
        makeIdx = (makeIdx+1) & (makeInsts.length-1);
        ret.set(pos.x, pos.y, size.x, size.y);
        return ret;
    }

    public static SBRect rmake (SBRect rect)
    {
        SBRect ret = makeInsts[makeIdx];
        makeIdx = (makeIdx+1) & (makeInsts.length-1);
        ret.set(rect.x, rect.y, rect.w, rect.h);
        return ret;
    }

    public vec2 pos ()
    { return vec2.rmake(x, y); }

    public vec2 size ()
    { return vec2.rmake(w, h); }

    public void set (float x_, float y_, float w_, float h_)
    {
        x = x_;
        y = y_;
        w = w_;
        h = h_;
    }

    public void set (SBRect rect)
    {
        x = rect.x;
        y = rect.y;
        w = rect.w;
        h = rect.h;
    }

    public float x2 ()
    { return x+w; }

    public float y2 ()
    { return y+h; }

    public float cx ()
    { return x + (w / 2); }

    public float cy ()
    { return y + (h / 2); }

    public vec2 centre()
    { return new vec2(cx(), cy()); }

    public void setX2 (float x2_)
    { w = x2_-x; }

    public void setY2 (float y2_)
    { h = y2_-y; }

    /**
     * Keeps the right edge in place: x=10,w=20 followed by setX(15) gives x=15,w=15, and the edge
     * is still 30.
     */
    public void setX (float x_)
    { w = (w + x) - x_; x = x_; }

    public void setY (float y_)
    { h = (h + y) - y_; y = y_; }

    public void setPos (vec2 pos)
    {
        w = (w + x) - pos.x; x = pos.x;
        h = (h + y) - pos.y; y = pos.y;
    }

    public void setPos (float posx_, float posy_)
    {
        w = (w + x) - posx_; x = posx_;
        h = (h + y) - posy_; y = posy_;
    }

    public void setSize (vec2 size)
    { w = size.x; h = size.y; }

    public void setSize (float w_, float h_)
    { w = w_; h = h_; }

    /**
     * Sets only x and y, never w or h, and a mode outside 0..2 leaves that axis unchanged. Middle
     * with a target of x=0,w=100 and an own w of 20 gives x=40.
     */
    public void alignInside (final SBRect rcTarget, int mode_x, int mode_y)
    {
        switch(mode_x)
        {
            case alignLeft: x = rcTarget.x; break;
            case alignMiddle: x = rcTarget.x + (rcTarget.w - w)/2; break;
            case alignRight: x = rcTarget.x2() - w; break;
        }

        switch(mode_y)
        {
            case alignTop: y = rcTarget.y; break;
            case alignMiddle: y = rcTarget.y + (rcTarget.h - h)/2; break;
            case alignBottom: y = rcTarget.y2() - h; break;
        }
    }

    /**
     * Near edges are clamped with the edge-keeping setters, so the rectangle shrinks rather than
     * shifts. A rectangle that covers the whole target ends up equal to it.
     */
    public void clampInside (final SBRect rcTarget)
    {
        if(x < rcTarget.x) setX(rcTarget.x);
        if(y < rcTarget.y) setY(rcTarget.y);
        if(x2() > rcTarget.x2()) setX2(rcTarget.x2());
        if(y2() > rcTarget.y2()) setY2(rcTarget.y2());
    }

    /**
     * Scales about the centre: x=0,w=10,s=2 gives cx=5, x1=-5 and x2=15, so x=-5,w=20.
     */
    public void mul (float s)
    {
        float x1 = (-(w/2) * s)+cx(), y1 = (-(h/2)*s)+cy();
        float x2  = +(w/2) * s  +cx(), y2 = +(h/2)*s  +cy();

        x = x1; y = y1;
        w = x2-x1; h = y2-y1;
    }

    public void mul (vec2 s)
    {
        float x1 = (x - cx()) * s.x + cx(), y1 = (y-cy())*s.y + cy();
        float x2  = (x2() - cx())*s.x + cx(), y2 = (y2()-cy())*s.y + cy();

        x = x1; y = y1;
        w = x2-x1; h = y2-y1;
    }

    public void addPos (vec2 pos)
    { x += pos.x; y += pos.y; }

    public void addPos (float x, float y)
    { this.x += x; this.y += y; }

    public void dump()
    {
        Log.d("SBRect", "SBRect " + x+", "+y+" "+w+"x"+h);
    }

    @Override public String toString()
    {
        return String.format("%.2f,%.2f %.2fx%.2f", x, y, w, h);
    }
}
