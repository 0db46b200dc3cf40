/*
 * Keeps a fixed set of reusable textures, which lock and release move between an available list
 * and a locked list. No entries are made after construction, so lock returns null once all are
 * locked.
 */
package com.lanritor.SBGL;

import android.util.Log;

import java.util.LinkedList;

public class SBTempTexturePool
{
    private final static String dtag = "ZZ.TexturePool";

    LinkedList<SBTexture> availableList = new LinkedList<SBTexture>();
    LinkedList<SBTexture> lockedList = new LinkedList<SBTexture>();

    int maxEntries;

    public SBTempTexturePool( int maxEntries_ )
    {
        super();
        maxEntries = maxEntries_;
        for(int n = 0; n < maxEntries; ++n)
        {
            SBTexture t = new SBTexture();
            t.mName = "texturePool" + n;
            availableList.add(t);
        }
    }

    public SBTexture lock (int w, int h, SBTexture.Format format)
    {
        SBTexture newEnt = findEntryByDimensions(w, h, format);
        if(newEnt == null)
        {
            if(availableList.size() == 0) { Log.e(dtag, "avail list exhaustion!"); return null; }
            // No available entry matches, so the last one is taken and reallocated. release adds
            // entries at the front, so this is the one released longest ago, or one never locked.
            newEnt = availableList.getLast();
            if(!((newEnt.width == w) && (newEnt.height == h) && (newEnt.format == format)))
            { newEnt.set(w, h, format); newEnt.setSamplingMode(true); }
        }

        availableList.remove(newEnt);
        lockedList.add(newEnt);

        return newEnt;
    }

    public void release (SBTexture ent)
    {
        lockedList.remove(ent);
        availableList.addFirst(ent);
    }

    SBTexture findEntryByDimensions (int w, int h, SBTexture.Format format)
    {
        for(SBTexture t : availableList)
        { if( (t.width == w) && (t.height == h) && (t.format == format)) { return t; } }
        return null;
    }
}
