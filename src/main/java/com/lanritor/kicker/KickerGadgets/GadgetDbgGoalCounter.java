/*
 * Shows the two players' score as "p1 : p2" and, when KickerUI.instance.bGoalScoreAck is raised,
 * clears that flag, plays a cheer and runs a four-stage full-screen goal celebration. goalCelStage
 * picks the stage and goalCelAnim counts frames within it, resetting at each stage change.
 * EV_OnResize centres the celebration image, sizes the backdrop and loads the sound once, so a
 * resize must happen before the first acknowledged goal or the rects and sound pool are still
 * null.
 */
package com.lanritor.kicker.KickerGadgets;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.FullscreenActivity;
import com.lanritor.kicker.KickerUI;

import java.io.IOException;

/**
 * Displays the current goal count (hardcoded for two players)
 * Displays goal celebration animation
 */

public class GadgetDbgGoalCounter extends GadgetText
{
    SBTexture goalCelebRGBTexture = SBTextureFileCache.get("goalCelebRGB.png");
    SBTexture goalCelebMaskTexture = SBTextureFileCache.get("goalCelebMask.png");
    SBTexture goalBgr = SBTextureFileCache.get("goalBgr.png");

    /**
     * True while the celebration plays; cleared at the end of stage 3.
     */
    boolean bGoalCelebrateAnim = false;
    int goalCelAnim = 0;
    int goalCelStage = 0;

    SBRect celebRect, bgrDisplay;

    void renderGoalCeleb()
    {
        // Incremented before use, so frames within a stage count from 1.
        goalCelAnim++;

        switch (goalCelStage)
        {
            case 0:
            {
                // Stage 0, 20 frames: the backdrop fades in and the image shrinks from 1 + 0.95*5
                // = 5.75 times its size at frame 1 to its resting size at frame 20.
                float t = goalCelAnim / 20.0f;
                drawCelebBackground(t);
                SBRect from = new SBRect(celebRect);
                from.mul(1.0f + (1 - t) * 5.0f);
                SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
                SBDraw.drawTexture(from, goalCelebRGBTexture, SBPalette.White);
                if (goalCelAnim == 20)
                {
                    Log.d("zz", " >> stage2");
                    goalCelStage++;
                    goalCelAnim = 0;
                }
            }
            break;
            case 1:
            {
                drawCelebBackground(1.0f);
                SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
                SBDraw.drawTexture(celebRect, goalCelebRGBTexture, SBPalette.White);

                // Stage 1, 20 frames: the mask pulses outward three times; at frame 10, t = 1.5
                // mod 1 = 0.5, so it is drawn at 2x size with alpha 0.5.
                float t = SBUtil.mod(goalCelAnim/20.0f*3.0f,1.0f);
                SBRect from = new SBRect(celebRect);
                from.mul(1.0f+2.0f*t);
                SBDraw.drawTexture(from, goalCelebMaskTexture, vec4.rmake(1,1,1,1.0f-t));
                if (goalCelAnim == 20)
                {
                    Log.d("zz", " >> stage3");
                    goalCelStage++;
                    goalCelAnim = 0;
                }
            }
            break;
            case 2:
            {
                drawCelebBackground(1.0f);
                SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
                SBDraw.drawTexture(celebRect, goalCelebRGBTexture, SBPalette.White);
                // Stage 2 holds image and backdrop for 100 frames.
                if ( goalCelAnim ==  100 )
                {
                    Log.d("zz", " >> stage3");
                    goalCelStage++;
                    goalCelAnim = 0;
                }
            }
            break;
            case 3:
            {
                // Stage 3, 50 frames: image and backdrop fade together to alpha 0 at frame 50,
                // where the animation stops; goalCelStage stays 3 until the next goal resets it.
                float t = 1.0f-goalCelAnim/50.0f;
                drawCelebBackground(t);
                SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
                SBDraw.drawTexture(celebRect, goalCelebRGBTexture, vec4.rmake(1,1,1,t));
                if ( goalCelAnim == 50 )
                {
                    Log.d("zz", " >> completed");
                    bGoalCelebrateAnim = false;
                }
            }
            break;
        }
    }

    void drawCelebBackground(float bblend)
    {
        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        // Backdrop covers the whole display, tinted black, with bblend as its alpha.
        SBDraw.drawTexture(bgrDisplay, goalBgr, vec4.rmake(0,0,0,bblend));
    }

    @Override
    public void render(SBRect aspectRect)
    {
        // Text is set before super.render so this frame shows the current score.
        setText(String.format("%d : %d", KickerUI.instance.p1Score, KickerUI.instance.p2Score));
        super.render(aspectRect);

        if (KickerUI.instance.bGoalScoreAck)
        {
            // Clearing the shared flag consumes the acknowledgement, so each goal starts exactly
            // one celebration.
            KickerUI.instance.bGoalScoreAck = false;
            bGoalCelebrateAnim = true;
            goalCelAnim = 0;
            goalCelStage = 0;
            // Full volume on both channels, priority 1, no loop, normal rate.
            soundPool.play(soundID, 1.0f, 1.0f, 1, 0, 1.0f);
            Log.d("zz", "starting goal celebration");
        }
        if (bGoalCelebrateAnim)
            renderGoalCeleb();
    }

    SoundPool soundPool=null;
    int soundID=-1;

    /**
     * Logs and returns null if the asset cannot be opened.
     */
    static final AssetFileDescriptor assetFD(String path)
    {
        try { return FullscreenActivity.instance.getAssets().openFd(path); }
        catch (IOException e)
        {
            Log.e("zz.btcnt", "assetFD had exception> "+path, e);
        }
        return null;
    }

    @Override
    public void onUIEvent(UIEvent evt)
    {
        super.onUIEvent(evt);
        switch(evt)
        {
            case EV_OnResize:
            {
                goalCelebRGBTexture.bind();
                float w = KickerUI.instance.wm.displayWidth;
                float h = KickerUI.instance.wm.displayHeight;
                // Uses the texture's own pixel size; a 512x256 image on a 1920x1080 display sits
                // at x = 704, y = 412.
                celebRect = new SBRect(0,0, goalCelebRGBTexture.width, goalCelebRGBTexture.height);
                celebRect.x = (w-celebRect.w)*0.5f;
                celebRect.y = (h-celebRect.h)*0.5f;

                bgrDisplay = new SBRect(0,0,w,h);

                // soundID -1 means nothing is loaded yet, so repeated resizes load the sound only
                // once.
                if (soundID == -1)
                {
                    if (soundPool == null)
                        soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC,0);
                    AssetFileDescriptor afd = assetFD("sfx/cheer.wav");
                    soundID = soundPool.load(afd,1);
                    // The pool keeps its own copy of the descriptor.
                    try { afd.close(); } catch (IOException e) { }
                    Log.d("zz.btcnt", " Loaded wav to ID = "+soundID);
                }
                break;
            }
            default:;
        }
    }

}
