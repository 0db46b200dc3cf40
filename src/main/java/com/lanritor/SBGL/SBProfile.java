/*
 * Times named code sections per frame and draws them as bars, and separately tracks frame
 * intervals for an FPS figure and graph. start/startRef and end bracket a section, recording
 * microsecond spans, per-frame totals, call counts and min/max into an Entry looked up through
 * entryMap. entryList fixes the display order, and openEntryStack tracks the current nesting.
 * drawProfileGraph draws one row per entry and then resets the per-frame fields, so it acts as the
 * frame boundary. Recording happens only while bProfiling is true; updateFPS runs per frame and
 * feeds fpsFIFO, which drawFPSGraph plots.
 */
package com.lanritor.SBGL;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class SBProfile
{
    final private static String dtag = "ZZ.Profile";

    // for duration of the current frame
    static class Entry
    {
        /**
         * Spans recorded since the last draw; drawEntry clears it, so it covers one frame.
         */
        final LinkedList<TimeSpan> spanList = new LinkedList<TimeSpan>();

        long startTime;
        boolean bStarted;

        String name;

        long frameTotalTime;			// this frame

        long totalTime;				// accumulated
        int numCalls;

        /**
         * These are per-frame like numCalls: end reseeds both from the first call after each
         * reset.
         */
        long longestTime;
        long shortestTime;
    }

    /**
     * Entries started and not yet ended, newest last; getEntry uses its tail to place a new entry
     * under its parent.
     */
    static final LinkedList<Entry> openEntryStack = new LinkedList<Entry>();
    static final HashMap<String, Entry> entryMap = new HashMap<String, Entry>();


    static class TimeSpan
    {
        TimeSpan(long start, long duration)
        {
            this.start = start;
            this.duration = duration;
        }
        long start;
        long duration;
    }

    /**
     * Display order: each new entry goes right after the innermost open entry, giving a
     * parent-then-children layout, and startRef moves its entry to the front.
     */
    static final LinkedList<Entry> entryList = new LinkedList<Entry>();

    static final SBFont font = SBFontCache.get("fonts/Aller_Rg.ttf", 12);
    /**
     * Set by startRef. In span mode every bar is placed relative to this entry's start time and
     * scaled by its frame total.
     */
    static Entry refEntry = null;

    public enum ProfileDrawMode
    {
        P_Accumulative,
        P_TimeSpan
    };

    static ProfileDrawMode profDrawMode = ProfileDrawMode.P_TimeSpan;

    /**
     * Draws rows 16 units apart starting at rect.y, each 15 high, then clears frameTotalTime and
     * numCalls for the next frame.
     */
    static public void drawProfileGraph(ProfileDrawMode profDrawMode, SBRect rect)
    {
        if (entryList.size() == 0)
            return;

        SBProfile.profDrawMode = profDrawMode;

        // Off while drawing, so any start/end reached from the draw calls is ignored. It is
        // switched on at the end even if it was off before.
        bProfiling = false;

        float h = rect.y;

        for (Entry entry : entryList)
        {
            mEntryRect.set(rect.x, h, rect.w, 15);
            drawEntry(mEntryRect, entry);

            h += 16;
        }

        for (Entry entry : entryList)
        {
            // reset accumulative stats
            entry.frameTotalTime = 0;
            entry.numCalls = 0;
        }

        bProfiling = true;
    }

    final static vec4 barColour = new vec4(0.4f, 0.6f, 0.2f, 0.6f);
    final static vec4 barBackground = new vec4(0.2f, 0.2f, 0.2f, 0.6f);

    private static void drawEntry(SBRect rect, Entry entry)
    {
        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);

        SBRect barRect = new SBRect(rect);
        // 1000 * 16.666 = 16666 µs, one 60 Hz frame.
        float maxPerFrameUS = (1000.0f * 16.666f);

        // Bar width is the share of one 60 Hz frame: 8333 µs fills half of rect.w, and anything
        // over 16666 µs runs past it.
        barRect.w = (entry.frameTotalTime / maxPerFrameUS) * rect.w;

        SBDraw.drawRect(rect, barBackground);

        if (profDrawMode == ProfileDrawMode.P_Accumulative)
        {
            // Red once the section alone takes a full 60 Hz frame or more.
            SBDraw.drawRect(barRect, entry.frameTotalTime < maxPerFrameUS ? barColour : SBPalette.Red);
        }
        else
        {
            // Span mode: the scale is the reference entry's frame total when one is set, otherwise
            // one 60 Hz frame.
            float totalTime = maxPerFrameUS;

            if (refEntry != null)
                totalTime = refEntry.frameTotalTime;

            // draw time-based spans
            for (TimeSpan span : entry.spanList)
            {
                long startTime = span.start;

                if (refEntry != null)
                    startTime -= refEntry.startTime;

                // Example: ref started at 1000 µs with a total of 10000 µs, and a span starts at
                // 3500 and lasts 2000. That gives x = 0.25·w and a final width of 0.2·w.
                float x = (startTime / totalTime) * rect.w;
                float w = ((startTime +  span.duration) / totalTime) * rect.w;

                w = w - x;

                // Keeps very short spans at least one unit wide so they stay visible.
                if (w < 1) w = 1;

                SBDraw.drawRect(SBRect.rmake(rect.x + x, rect.y, w, rect.h), barColour);

            }



        }

        vec2 pos = new vec2(rect.x,  rect.y);
        // Gray marks entries not called since the last reset.
        vec4 col = entry.numCalls > 0 ? SBPalette.White : SBPalette.Gray;

        font.draw(pos, col, String.format("%-20s", entry.name));
        pos.x += 140;
        font.draw(pos, col, String.format("%2.2fms", entry.frameTotalTime / 1000.0f));
        pos.x += 50;

        // Count, min, max and average appear only for sections hit more than once this frame.
        if (entry.numCalls > 1)
        {
            font.draw(pos, col, String.format("x%d", entry.numCalls));
            pos.x += 30;

            font.draw(pos, col, "min " + String.format("%2.2fms", entry.shortestTime / 1000.0f));
            pos.x += 80;

            font.draw(pos, col, "max " + String.format("%2.2fms", entry.longestTime / 1000.0f));
            pos.x += 80;

            float averageTimeUS = 0;

            // frameTotalTime / numCalls is long division, so the average is truncated to whole
            // microseconds.
            if (entry.numCalls > 0)
                averageTimeUS = entry.frameTotalTime / entry.numCalls;

            font.draw(pos, col, "avg " + String.format("%2.2fms", averageTimeUS / 1000.0f));
            pos.x += 50;

        }

        // Drawing consumes the spans; without this, end would keep appending and trip its 1024
        // warning.
        entry.spanList.clear();

    }


    /**
     * SystemClock nanosecond timestamp taken at the previous updateFPS call.
     */
    static long lastFrameTime;

    /**
     * Ignores calls while profiling is off or when the entry is already running, so a section
     * can't nest inside itself.
     */
    static public void start(String name)
    {
        if (bProfiling == false) return;

        Entry entry = getEntry(name);

        if (entry.bStarted)
        {
            Log.e(dtag, "start() called on already started entry > " + name);
            return;
        }

        entry.bStarted = true;
        entry.startTime = SBUtil.getUSecs();

        openEntryStack.add(entry);
    }


    /**
     * Same as start, but also makes this entry the reference for span mode and moves it to the top
     * of the list.
     */
    static public void startRef(String name)
    {
        if (bProfiling == false) return;

        Entry entry = getEntry(name);

        if (entry.bStarted)
        {
            Log.e(dtag, "start() called on already started entry > " + name);
            return;
        }

        entry.bStarted = true;
        entry.startTime = SBUtil.getUSecs();

        refEntry = entry;

        entryList.remove(entry);
        entryList.addFirst(entry);

        openEntryStack.add(entry);
    }

    /**
     * Closes the running entry and adds its elapsed time to both totals. The pop at the end
     * removes the newest open entry whatever its name, so start/end pairs must nest properly.
     */
    static public void end(String name)
    {
        if (bProfiling == false) return;

        Entry entry = getEntry(name);

        if (entry.bStarted == false)
        {
            Log.e(dtag, "end() called on unstarted entry > " + name);
            return;
        }

        entry.bStarted = false;

        long lastDeltaTime = SBUtil.getUSecs() - entry.startTime;

        entry.spanList.add(new TimeSpan(entry.startTime, lastDeltaTime));

        if (entry.spanList.size() > 1024)
        {
            Log.e(dtag, "WARNING: entry " + name + " has " + entry.spanList.size() + " entries");
        }

        entry.frameTotalTime += lastDeltaTime;
        entry.totalTime += lastDeltaTime;

        // numCalls is zeroed each frame, so min and max restart from the first call of each frame.
        if (entry.numCalls == 0)
        {
            entry.shortestTime = lastDeltaTime;
            entry.longestTime = lastDeltaTime;
        } else
        {
            if (lastDeltaTime > entry.longestTime)
                entry.longestTime = lastDeltaTime;

            if (lastDeltaTime < entry.shortestTime)
                entry.shortestTime = lastDeltaTime;
        }

        entry.numCalls++;

        openEntryStack.removeLast();
    }

    // get existing or create new entry in map + insert into list (visually ordered and hierarchical)
    static private Entry getEntry(final String eName)
    {
        Entry entry = entryMap.get(eName);

        // Only new entries are placed; after that their list position changes only through
        // startRef's move.
        if (entry == null)
        {
            entry = new Entry();

            entry.name = eName;

            entry.frameTotalTime = 0;
            entry.totalTime = 0;
            entry.numCalls = 0;
            entry.longestTime = 0;
            entry.shortestTime = 0;
            entry.bStarted = false;

            entryMap.put(eName, entry);

            // for hierarchy display

            if (openEntryStack.size() > 0)
            {
                // put new entry behind most recent open entry.
                // NOTE: because entries are re-arranged this is not always the previous open entry!!
                Entry lastEntry = openEntryStack.getLast();
                // A new child goes directly beneath its parent, ahead of siblings added earlier:
                // parent P then C1, then adding C2 gives P C2 C1.
                int idx = entryList.indexOf(lastEntry);
                entryList.add(idx + 1, entry);

            } else
            {
                // add new root-level to end
                entryList.add(entry);
            }

        }

        return entry;
    }

    static int frameCount = 0;

    static class FrameSample
    {
        long time;
        int cpuFreq;
    }

    /**
     * The last five frame intervals in nanoseconds, written round-robin; the slots are created on
     * the first timed frame and start at zero.
     */
    final static FrameSample[] frameTimeSamples = new FrameSample[5];
    static int numFrameTimeSamples = 0;

    /**
     * Returns an FPS from the average of the last five frame intervals. It returns 1.0 on the
     * first call, which only records the time, and on frames skipped by bSlowFPS.
     */
    static public float updateFPS()
    {
        float smoothFPS = 1.0f;
        long microsPerFrame = 0;

        if (frameCount > 0)
        {
            long realTime = SystemClock.elapsedRealtimeNanos();
            long timeDiff = realTime - lastFrameTime;

            if (timeDiff < 1)
                timeDiff = 1;

            if (frameTimeSamples[0] == null)
            {
                for (int i = 0; i < frameTimeSamples.length; i++)
                {
                    frameTimeSamples[i] = new FrameSample();
                }
            }

            frameTimeSamples[numFrameTimeSamples].time = timeDiff;
            numFrameTimeSamples = (numFrameTimeSamples + 1) % frameTimeSamples.length;

            long totalTime = 0;

            for (int i = 0; i < frameTimeSamples.length; i++)
            {
                totalTime += frameTimeSamples[i].time;
            }

            // Turns the nanosecond sum into a mean in microseconds: five intervals of 16,666,000
            // ns sum to 83,330,000, and dividing by 5000 gives 16666 µs, about 60 FPS.
            totalTime /= (frameTimeSamples.length * 1000);

            microsPerFrame = totalTime;

            lastFrameTime = realTime;


            // True on every 64th frame (counts 63, 127, and so on).
            boolean bOnSecond = (frameCount % 64) == 63;

            // With bSlowFPS on, the result and the graph update only on those frames.
            if (bSlowFPS == false || bOnSecond)
            {
                smoothFPS = (float) (1000000.0 / microsPerFrame);

                int writeIdx;

                // fpsFIFO fills slots 0 to 199 in order; after that fpsIndex walks round
                // overwriting the oldest, so once full it always points at the oldest sample.
                if (fpsNumEntries < fpsFIFO.length)
                {
                    writeIdx = fpsNumEntries;
                    fpsNumEntries++;
                }
                else
                {
                    writeIdx = fpsIndex;
                    fpsIndex = (fpsIndex + 1) % fpsFIFO.length;
                }

                // Stores the raw latest interval in microseconds, not the average.
                fpsFIFO[writeIdx] = (int) (timeDiff / 1000);




            }
        }
        else
            lastFrameTime = SystemClock.elapsedRealtimeNanos();

        frameCount++;

        return smoothFPS;
    }

    public static boolean bSlowFPS = false;
    public static boolean bDrawFPSMeter = false;
    public static boolean bProfiling = false;


    static SBRect mEntryRect = new SBRect();
    static SBRect mGraphRc = new SBRect();

    static final vec4 mGraphColOK = new vec4(0.0f, 0.4f, 0.0f, 1.0f);
    static final vec4 mGraphColSlow = new vec4(0.4f, 0.0f, 0.0f, 1.0f);



    /**
     * Frame intervals in microseconds, read by drawFPSGraph.
     */
    static final int[] fpsFIFO = new int[200];
    static int fpsNumEntries = 0;
    static int fpsIndex = 0;

    /**
     * Draws one bar per stored sample, oldest on the left, over a translucent backdrop, plus
     * reference lines and the average.
     */
    static public void drawFPSGraph(SBRect rc)
    {
        // Starting at fpsIndex walks oldest to newest: it is 0 while the buffer fills and the
        // oldest slot once full.
        int i = fpsIndex;

        mGraphRc.set(rc);

        int n = fpsNumEntries;
        float x = rc.x;
        float itemW = rc.w / fpsFIFO.length;

        float itemH;

        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        SBDraw.drawRect(rc, vec4.rmake(0, 0, 0, 0.7f));

        SBDraw.drawBox(rc, SBPalette.Gray);

        float totalTime = 0;

        for (int k = 0; k < n; k++)
        {
            int timeUSecs = fpsFIFO[i];
            totalTime += timeUSecs;

            // Scale: 66664 µs (15 FPS) fills the full height, so a 16666 µs frame is a quarter
            // high; the result is then clamped to the rect.
            itemH =
                    (timeUSecs / 66664f) * mGraphRc.h;

            if (itemH > mGraphRc.h)
                itemH = mGraphRc.h;

            if (itemH < 0)
                itemH = 0;

            i++;

            if (i == fpsFIFO.length)
                i = 0;

            // Green up to one 60 Hz frame, red beyond that.
            vec4 col = (timeUSecs <= 16666 ? mGraphColOK : mGraphColSlow);

            SBRect rect = SBRect.rmake(x,mGraphRc.y2() - itemH, itemW, itemH);
            SBDraw.drawRect(rect, col);

            x += itemW;

        }

        float avgTime = totalTime / n;

        // The line heights follow the bar scale: h/4 matches 16666 µs, h/2 33332 µs, three
        // quarters 49998 µs and full height 66664 µs.
        float y = mGraphRc.y2() - mGraphRc.h / 4;
        SBDraw.drawRect(SBRect.rmake(mGraphRc.x, y, mGraphRc.w, 1), SBPalette.Gray);
        font.draw(vec2.rmake(mGraphRc.x, y), SBPalette.White, "60fps");


        y = mGraphRc.y2() - mGraphRc.h / 2;
        SBDraw.drawRect(SBRect.rmake(mGraphRc.x, y, mGraphRc.w, 1), SBPalette.Gray);
        font.draw(vec2.rmake(mGraphRc.x, y), SBPalette.White, "30fps");

        y = mGraphRc.y2() - mGraphRc.h / (4.0f / 3.0f);
        SBDraw.drawRect(SBRect.rmake(mGraphRc.x, y, mGraphRc.w, 1), SBPalette.Gray);
        font.draw(vec2.rmake(mGraphRc.x, y), SBPalette.White, "20fps");

        y = mGraphRc.y2() - mGraphRc.h / (2.0f / 2.0f);
        SBDraw.drawRect(SBRect.rmake(mGraphRc.x, y, mGraphRc.w, 1), SBPalette.Gray);
        font.draw(vec2.rmake(mGraphRc.x, y), SBPalette.White, "15fps");




        float avgFPS = 1000000 / avgTime;
        // The same scale inverted: an avgTime of 33332 µs gives h/2, placing the yellow line on
        // the 30fps mark.
        float newY = mGraphRc.y2() - mGraphRc.h / (66664f / avgTime);
        float newX = mGraphRc.x + mGraphRc.w * 0.25f;

        SBDraw.drawRect(SBRect.rmake(mGraphRc.x, newY, mGraphRc.w, 1), SBPalette.Yellow);

        font.draw(vec2.rmake(newX, newY), SBPalette.White, String.format("avg: %.2fFPS", avgFPS));

        // most recently written sample: the last filled slot while the buffer fills, then the slot
        // before fpsIndex
        int k = (fpsNumEntries < fpsFIFO.length ? fpsNumEntries : fpsIndex) - 1;

        if (k < 0) k += fpsFIFO.length;

        // Drawn beside the centre at the top reference line's height, with its FPS; 16.67 ms reads
        // as about 60 FPS.
        float timeInMS = fpsFIFO[k] / 1000.0f;

        font.draw(vec2.rmake(mGraphRc.centre().x, y), SBPalette.White,
                String.format("%.2fms", timeInMS) +
                        "\n" + String.format("%.2fFPS", 1000.0f / timeInMS)
        );

    }
}
