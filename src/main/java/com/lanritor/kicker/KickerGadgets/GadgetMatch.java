/*
 * Runs one table-football match screen, from an optional coin toss and a three-second countdown
 * through live play, goal announcements, half-time and extra-time breaks, and on to a winner
 * summary. setStage is the hub: goal events from the goal-counter listener or the cheat touch
 * zones, the render loop's countdown and completion checks, and the continue callbacks all move
 * the match by calling it. Score, rules and teams live in the shared Match object m. Match time
 * comes from elapsedMS and splitMS, which pause() keeps up to date. resetMatch must run after m is
 * assigned and before any stage is entered.
 */
package com.lanritor.kicker.KickerGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBFont;
import com.lanritor.SBGL.SBFontCache;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetButton;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.Game.Match;
import com.lanritor.kicker.Game.MatchRules;
import com.lanritor.kicker.GoalCounterListener;
import com.lanritor.kicker.KickerUI;
import com.lanritor.kicker.wm.WindowManager;

import java.util.LinkedList;

public class GadgetMatch extends GadgetWindow
{
    /**
     * Log tag for every message this gadget writes.
     */
    private static final String TAG = "ZZ." + GadgetMatch.class.getName();

    public final static boolean bCheatEnabled = false;
    private final static long goalScoreAnnounceDurationMS = 2000;   // how long to display the goal score

    /**
     * S_MatchContinue is only a request: setStage turns it into S_Match without restarting the
     * clock, so it is never left stored in stage.
     */
    public enum Stage
    {
        S_CoinToss,
        S_Countdown,
        S_Match,
        S_MatchContinue,
        S_WinnerAnnounce,
        S_Summary,
        /**
         * Kept until the goal announcement finishes and continueFromGoalSeq moves back to play.
         */
        S_GoalScore
    }

    WindowManager.FontEntry fontEntry;
    WindowManager.FontEntry fontEntryTeamBanner;
    SBFont scoreFont;
    SBFont scoreFontBanner;

    static final String ingameAudio      = "sfx/05_Ingame_music_loop_new.mp3";
    static final String summaryAudio     = "sfx/08_After_match_music.mp3";

    // What team scored
    int teamScoringGoal = -1;
    // Track consecutive team score in a stack
    LinkedList<LeagueTeam> hatTrickGoals = new LinkedList<LeagueTeam>();

    // Callback for the league mode UI to be notified when the match is complete
    public Runnable onMatchCompleted = null;

    /**
     * Read by render each frame to choose what to draw and whether to check for the end of the
     * match.
     */
    Stage stage = Stage.S_Countdown;

    /**
     * Must be assigned before resetMatch or setStage; almost every method reads its rules, teams
     * or scores.
     */
    public Match m;
    /**
     * Index into texNum, so 0 shows the "3" image and 2 shows the "1" image.
     */
    int countdownNum;
    /**
     * Clock reading taken when S_Countdown starts; drawCountdown measures whole seconds from it.
     */
    long countdownStartTime;

    SBTexture texNum1           = new SBTexture("gfx/number1.png");
    SBTexture texNum2           = new SBTexture("gfx/number2.png");
    SBTexture texNum3           = new SBTexture("gfx/number3.png");
    /**
     * Ordered from 3 down to 1 so that the number of elapsed countdown seconds indexes it
     * directly.
     */
    SBTexture texNum[]          = { texNum3, texNum2, texNum1 };

    SBTexture box9Patch         = new SBTexture("gfx/roundBox.png");
    SBTexture carromco          = new SBTexture("gfx/Carromco Logo.png");
    /**
     * Makes sure the goal listener is registered only once, however often play is entered.
     */
    boolean bListenerAttached   = false;
    /**
     * Set by every goal; in golden-goal extra time it lets isGameWon decide the match on the first
     * goal scored after extra time begins.
     */
    boolean bGoldenGoalFlag;
    /**
     * Only true during live play; the listener drops goal events while it is false.
     */
    boolean bGameInProgress     = false;
    /**
     * 1 while the first of two halves is being played, otherwise 0.
     */
    int halvesLeft;
    /**
     * Length of the current half, or of the whole match when there is a single half; checked
     * against match time when extra time is not in play.
     */
    int sectionTime;             // in full seconds
    boolean bExtraTime;           // extra time is in play.
    static final long extraTimeDuration = 60;       // in seconds

    // Used to listen to goal counting.
    GoalCounterListener listener = new GoalCounterListener()
    {
        // Credits the goal only while a match is live and not paused. teamID 0 goes to team A and
        // any other ID to team B, so a report of pointsAdded 2 for team 1 raises teamBScore by 2.
        @Override
        public void onGoalScored(int teamID, int pointsAdded)
        {
            // Ignore all input if the game is in pause.
            if (m != null && !bPaused && bGameInProgress) {
                if (teamID == 0) {
                    m.teamAScore += pointsAdded;
                    teamScoringGoal = 0;
                } else {
                    m.teamBScore += pointsAdded;
                    teamScoringGoal = 1;
                }

                // Marks that a goal was scored so that a golden-goal extra time can end on it.
                bGoldenGoalFlag = true;
                setStage(Stage.S_GoalScore);
            }
        }

        @Override
        public void onConnection()
        {
        }

        @Override
        public void onDisconnection()
        {
        }
    };

    // Set to TRUE only when the 'replay' option is valid
    public boolean bCanPlayAgain = false;
    /**
     * Cleared by callers to keep the current music when the match UI closes; resetMatch sets it
     * back to true.
     */
    public boolean bRestoreMainMenuMusicOnExit = true;

    /* Resources */
    SBTexture texMatchEndBackground = new SBTexture("gfx/04_Match_end.png");
    SBTexture texGoalScored = new SBTexture("gfx/03_Goal.png");

    /**
     * Marks the window as touchable and binds the countdown, panel and logo textures up front so
     * drawing can use them at once.
     */
    public GadgetMatch()
    {
        windowFlags |= F_Touchable;

        texNum1.bind();
        texNum2.bind();
        texNum3.bind();
        box9Patch.bind();
        carromco.bind();
    }

    // Remember for pause.
    long elapsedMS = 0;
    long splitMS = 0;
    boolean bPaused = false;

    /**
     * Passes touches to the base window; this class does nothing further with touch down or touch
     * up.
     */
    @Override
    public void onTouchEvent(WindowManager.InputEvent ev)
    {
        super.onTouchEvent(ev);

        switch (ev.type) {
            case EV_TouchDown:

                break;

            case EV_TouchUp:
                break;
        }
    }

    // TODO : finish career statistics.
    void updatePerMatchPlayerStats(int teamID) {
        // teamID is the winner index from isGameWon: 0 means team A won, 1 means team B.
        LeagueTeam w = teamID == 0 ? m.teamA : m.teamB;
        LeagueTeam l = teamID == 0 ? m.teamB : m.teamA;

        // Wins <-----------------
        w.p1.careerStats.curWinStreak++;
        // The streak grows by one per win, so best only has to grow by one to stay equal to the
        // current streak when that streak sets a record.
        if (w.p1.careerStats.curWinStreak > w.p1.careerStats.bestWinningStreak) {
            w.p1.careerStats.bestWinningStreak++;
        }
        if (w.p2 != null) {
            w.p2.careerStats.curWinStreak++;
            if (w.p2.careerStats.curWinStreak > w.p2.careerStats.bestWinningStreak) {
                w.p2.careerStats.bestWinningStreak++;
            }
        }
        if (w.realTeam != null) {
            w.realTeam.careerStats.curWinStreak++;
            if (w.realTeam.careerStats.curWinStreak > w.realTeam.careerStats.bestWinningStreak) {
                w.realTeam.careerStats.bestWinningStreak++;
            }
        }
        // Update Statistics for the team that lost.
        //----------------------------------------------
        l.p1.careerStats.curWinStreak = 0;
        if (l.p2 != null) {
            l.p2.careerStats.curWinStreak = 0;
        }
        if (l.realTeam != null) {
            l.realTeam.careerStats.curWinStreak = 0;
        }
    }


    // TODO : finish career statistics.
    void updatePerGoalPlayerStats() {
        // Uses the side stored in teamScoringGoal: 0 is team A, any other value team B.
        LeagueTeam w = teamScoringGoal == 0 ? m.teamA : m.teamB;

        // Newest goal goes to the front, so the list reads from the latest goal backwards.
        hatTrickGoals.addFirst(w);
        Log.d(TAG, "hat trick goal cnt = " + hatTrickGoals.size());

        // Counts the scoring team's unbroken run of goals from the front. For goals A, B, A, A, A
        // the front reads A, A, A, B, A, giving 3, so each member of A is credited a hat trick.
        if (hatTrickGoals.size() >= 3) {
            int cnt = 0;
            for (LeagueTeam t : hatTrickGoals) {
                Log.d(TAG, "Hist > " + t);
                if (w.equals(t) == false) {
                    break;
                } else {
                    ++cnt;
                }
            }

            if (cnt == 3) {
                Log.d(TAG, "Hattrick detected for team: " + w);
                w.p1.careerStats.numHatTricks++;
                if (w.p2 != null) {
                    w.p2.careerStats.numHatTricks++;
                }
                if (w.realTeam != null) {
                    w.realTeam.careerStats.numHatTricks++;
                }

                // Clearing the history means a fourth goal in a row starts a new count instead of
                // giving a second hat trick at once.
                hatTrickGoals.clear();
            }
        }
    }

    /**
     * Restarts the match clock at zero from the current time; pause and getMatchTimeMS build on
     * these two values.
     */
    void resetMatchTime() {
        elapsedMS = 0;
        splitMS = SBUtil.getMillisecs();
    }

    // Exit the whole match UI elements.
    public void exitMatchUI()
    {
        // Closes the match by clearing the background image and, unless a caller disabled it,
        // going back to the menu music.
        KickerUI.instance.setBackgroundImage(null);

        if (bRestoreMainMenuMusicOnExit) {
            KickerUI.instance.playMenuMusic();
        }
    }

    /**
     * Starts over with a coin toss only when the rules call for one, otherwise straight into the
     * countdown.
     */
    public void resetMatch() {
        resetMatch(m.rules.haveCoinToss ? Stage.S_CoinToss : Stage.S_Countdown);
    }

    /**
     * Clears scores, flags and goal history and works out the half length from the rules. For a
     * 600-second limit, two halves give halvesLeft 1 and sectionTime 300; one half gives 0 and
     * 600.
     */
    public void resetMatch(final Stage newStage) {
        countdownNum = 0;
        // FIXME : so far only 2 halves supported
        // 2 halves == '1' half in game logic.
        halvesLeft = m.rules.numHalves == 2 ? 1 : 0;
        if (m.rules.numHalves == 1) {
            sectionTime = m.rules.timeLimit;
        } else {
            sectionTime = m.rules.timeLimit / 2;
        }

        Log.d(TAG, "halvesLeft : " + halvesLeft + "   sectionTime = " + sectionTime + "secs");
        bGoldenGoalFlag = false;
        bExtraTime = false;
        bPaused       = false;
        bRestoreMainMenuMusicOnExit = true;
        m.teamAScore = 0;
        m.teamBScore = 0;
        hatTrickGoals.clear();
        bMatchIntermission = false;

        // Called last so that the new stage starts from the fully reset state.
        setStage(newStage);
    }

    public void setStage(final Stage newStage)
    {
        // Stored before the switch; the play cases overwrite it with S_Match.
        stage = newStage;
        // The bottom bar window is shared by all stages, each of which puts its own content there
        // or clears it.
        GadgetWindow bar = owner.windowNameMap.get("matchBottomBar");

        Log.i(TAG, "Match stage = " + newStage);
        switch (newStage) {
            case S_CoinToss: {

                bar.switchContent(null);
                parentWindow.switchContent(owner.windowNameMap.get("coinTossStart"));
                break;
            }

            // Play is not live yet; drawCountdown uses the start time stored here and calls
            // setStage(S_Match) once three seconds have passed.
            case S_Countdown: {
                m.rules.dump();
                bGameInProgress = false;
                countdownStartTime = SBUtil.getMillisecs();
                KickerUI.instance.setBackgroundImage(null);
                bar.switchContent(null);
                break;
            }

            case S_MatchContinue:
            case S_Match: {
                bGameInProgress = true;
                // Only a fresh start resets the clock and the goal counter; S_MatchContinue keeps
                // the time that has already elapsed.
                if (newStage == Stage.S_Match) {
                    resetMatchTime();
                    // Reset the goal counter of the data link
                    KickerUI.instance.goalCounterBT.resetGoalCounter();
                }
                bMatchIntermission = false;
                // Rendering and completion checks only handle S_Match, so a continue request is
                // stored as that stage.
                stage = Stage.S_Match;

                KickerUI.instance.setBackgroundImage(null);
                KickerUI.playAudioFile(ingameAudio, true);
                KickerUI.instance.soundMgr.playSound(1);
                pause(false);
                // Attaching the listener again on each resume would deliver every goal more than
                // once.
                if (bListenerAttached == false) {
                    bListenerAttached = true;
                    KickerUI.instance.goalCounterBT.addListener(listener);
                }
                // Display other buttons on the bottom part of the screen instead of the 'coin toss' UI
                bar.switchContent(owner.windowNameMap.get("matchPauseBar"));
                break;
            }

            // Stops the clock and play, then hands control to the league callback when one is set;
            // render moves on to the summary on its next frame.
            case S_WinnerAnnounce: {
                pause(true);
                bGameInProgress = false;

                // TODO : if we are in league mode, we should callback the league mode
                // and do other winning bonus stuffs in there!
                if (onMatchCompleted != null) {
                    onMatchCompleted.run();
                }
                break;
            }

            case S_Summary: {
                bGameInProgress = false;
                KickerUI.instance.setBackgroundImage(texMatchEndBackground);
                KickerUI.playAudioFile(summaryAudio, true);

                // Offers a replay bar only when the caller has allowed replays, otherwise a
                // continue bar.
                GadgetWindow b = bCanPlayAgain ? owner.windowNameMap.get("matchPlayAgainBar")
                                               : owner.windowNameMap.get("matchContinueBar");
                Log.d(TAG, " switch to " + b);
                bar.switchContent(b);
                break;
            }
            // Freezes the clock and marks an intermission so that render's completion check is
            // skipped while the goal is shown.
            case S_GoalScore:
                pause(true);
                bGameInProgress = false;
                KickerUI.instance.soundMgr.playSound(3);

                bMatchIntermission = true;
                updatePerGoalPlayerStats();

                // The score has already changed, so a goal that reaches the goal limit or decides
                // golden-goal extra time ends the match here and the goal announcement is skipped.
                int winner = isGameWon();
                // -2 means play goes on: the goal announcement is pushed over the match content
                // until continueFromGoalSeq pops it.
                if (winner == -2) {
                    KickerUI.instance.setBackgroundImage(texGoalScored);
                    // Push a goal scored message to the content area.
                    GadgetWindow goalAnounceWnd = owner.windowNameMap.get("announceGoal");
                    GadgetWindow contentWnd = owner.windowNameMap.get("matchContainer");
                    contentWnd.pushContent(goalAnounceWnd);
                    bar.switchContent(null);
                } else {
                    winGame(winner);
                }


                break;
        }
    }

    /**
     * Removes the goal announcement and goes back to play without resetting the clock.
     */
    public void continueFromGoalSeq()
    {
        Log.d(TAG, "continueFromGoalSeq() .. resuming game");
        GadgetWindow contentWnd = owner.windowNameMap.get("matchContainer");
        contentWnd.popContent();

        setStage(Stage.S_MatchContinue);
        pause(false);
    }

    /**
     * Waits goalScoreAnnounceDurationMS (2000 ms) before going back to play, so the announcement
     * stays on screen that long.
     */
    public void onGoalAnnounceComplete()
    {
        Log.d(TAG, "onGoalAnnounceComplete() .. goal seq done");
        KickerUI.scheduleFunction(new Runnable()
        {
            public void run()
            {
                continueFromGoalSeq();
            }
        }, goalScoreAnnounceDurationMS);
    }

    /**
     * While paused the stored total is the match time; while running the time since the last
     * resume is added. With elapsedMS 5000, splitMS 10000 and a clock at 12500, it returns 7500.
     */
    int getMatchTimeMS()
    {
        return (int)(bPaused ? elapsedMS : elapsedMS + (SBUtil.getMillisecs() - splitMS));
    }

    /**
     * Switches between paused and running, also updating the pause button.
     */
    public void togglePause()
    {
        pause(!bPaused);
    }

    /**
     * Stores the pause state, swaps the pause button's text and colour, and keeps the goal counter
     * in step with the clock.
     */
    void pause(final boolean bDoPause)
    {
        GadgetButton btn = (GadgetButton)owner.windowNameMap.get("matchPauseBtn");

        bPaused = bDoPause;
        Log.d(TAG, "game is now " + (bPaused ? "PAUSED" : "PLAYING"));
        // On resume only a new split point is taken; time spent paused is never added to
        // elapsedMS.
        if (bPaused == false) {
            btn.setText("|matchPause|");
            btn.backgroundColour = owner.colourPalette.get("red");

            // Resume
            splitMS = SBUtil.getMillisecs();
            // The goal counter resumes counting together with the match clock.
            KickerUI.instance.goalCounterBT.resumeGoalCounting();
        } else {
            btn.setText("|matchResume|");
            btn.backgroundColour = owner.colourPalette.get("green");

            // Pause
            final long curMS = SBUtil.getMillisecs();
            // On pause, the running period since the last split is added to the total, which
            // getMatchTimeMS then returns unchanged.
            elapsedMS += (curMS - splitMS);

            KickerUI.instance.goalCounterBT.pauseGoalCounting();
        }
        // Relayouts the button so that the new text fits.
        btn.onUIEvent(UIEvent.EV_OnResize);
    }

    // TODO : move UI code to its own new function(s).
    void drawCountdown(SBRect dim) {
        // Whole seconds since the countdown began choose the image: 0 shows "3", 1 shows "2", 2
        // shows "1".
        final long curMS = SBUtil.getMillisecs();
        final long deltaMS = curMS - countdownStartTime;
        final long elapsedSec = deltaMS / 1000;

        // At three seconds play starts; countdownNum keeps its last value, so this frame still
        // draws the "1".
        if (elapsedSec >= 3) {
            setStage(Stage.S_Match);
        } else {
            countdownNum = (int)elapsedSec;
        }
        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        // draw countdown box
        SBRect numRect = new SBRect(0,0,dim.h * 0.7f,dim.h * 0.7f);
        // A square 70% of the area height, centred in the area.
        numRect.alignInside(dim, SBRect.alignMiddle, SBRect.alignMiddle);
        vec4 cl = owner.colourPalette.get("bgr");
        numRect.addPos(0, 0);

        SBDraw.drawRect(numRect, cl);

        // draw countdown number
        SBTexture tex = texNum[countdownNum];
        // Scales the number image to 90% of the box height, keeping its aspect ratio.
        float scale = numRect.h / tex.height;
        scale *= 0.9f; // margin border

        SBRect numDim = new SBRect(0, 0, tex.width * scale, tex.height * scale);
        numDim.alignInside(numRect, SBRect.alignMiddle, SBRect.alignMiddle);
        numDim.addPos(0,0);

        SBDraw.drawTexture(numDim, texNum[countdownNum], SBPalette.Black);
    }

    /**
     * Centres the number horizontally on pos by shifting it left by half its measured width.
     */
    void drawScoreNumber(int num, vec2 pos) {
        String str = String.format("%d", num);
        vec2 sz = scoreFont.measure(str);
        vec2 p = new vec2(pos);
        p.x -= sz.x * 0.5f;

        scoreFont.draw(p, SBPalette.White, str);
    }

    /**
     * Both scores sit 20% of the panel height above its centre, 30% of the height to the left and
     * right, with a colon centred between them.
     */
    void drawScore(SBRect dim) {
        vec2 leftPos  = dim.centre();
        leftPos.y -= dim.h * 0.2f;
        vec2 rightPos = new vec2(leftPos);

        leftPos.x -= dim.h * 0.3f;
        rightPos.x += dim.h * 0.3f;

        drawScoreNumber(m.teamAScore, leftPos);
        drawScoreNumber(m.teamBScore, rightPos);

        // draw colon
        String colon = ":";
        vec2 csz = scoreFont.measure(colon);
        vec2 cpos = new vec2(dim.centre().x - csz.x * 0.5f, leftPos.y);
        scoreFont.draw(cpos, SBPalette.White, colon);
    }

    /**
     * Fills the banner with a light grey background and centres the localised label text inside
     * it.
     */
    void drawBannerLabel(String txt, SBRect dim) {
        SBDraw.drawRect(dim, SBPalette.LightGray);

        // Labels are locale keys such as "$(homeSide)" and are resolved before measuring, so the
        // width fits the shown text.
        txt = KickerUI.instance.locale.resolve(txt);
        SBFont fnt = scoreFontBanner;
        vec2 ssz = fnt.measure(txt);
        SBRect textDim = new SBRect(0,0, ssz.x, ssz.y);
        textDim.alignInside(dim, SBRect.alignMiddle, SBRect.alignMiddle);

        //  Slightly shift text to sit better in the banner.
        textDim.y += ssz.y * 0.1f;

        fnt.draw(textDim.pos(), SBPalette.DarkGray, txt);
    }

    /**
     * Draw the top section of the displays with match details.
     * @param dim
     */
    void drawMatchDetails(SBRect dim) {
        // Draw the top score details
        String scoreDetails = m.rules.goalLimit > 0 ? "$(firstToN) " + m.rules.goalLimit : "";
        // Stays empty unless a time limit is set.
        String turnText = "";

        // During golden-goal extra time the first-to-N line is replaced by a golden-goal notice.
        if (bExtraTime) {
            if (m.rules.drawRule == MatchRules.DrawRule.D_GoldenGoal) {
                scoreDetails = "|$6|$(matchContGoldenGoal)|$!|";
            }
        }

        // Nothing is drawn when there is no goal limit and no golden-goal notice, because the
        // resolved text is then empty.
        scoreDetails = KickerUI.instance.locale.resolve(scoreDetails);
        if (scoreDetails.length() > 0) {
            vec2 sz = scoreFontBanner.measure(scoreDetails);
            vec2 pos = new vec2(dim.centre().x - sz.x * 0.5f, dim.y + dim.h * 0.1f);
            if (scoreDetails.length() > 0) {
                scoreFontBanner.draw(pos, SBPalette.White, scoreDetails);
            }

        }

        // Shows match time as minutes and two-digit seconds, so 125000 ms gives 125 seconds and
        // reads "2:05".
        if (m.rules.timeLimit > 0) {
            final int mstime = getMatchTimeMS();
            final int seconds = mstime / 1000;
            final int minutes = seconds / 60;
            final String time = String.format("%d:%02d", minutes, seconds % 60);

            turnText = time;
            // A tag for extra time or the current half is only added when a draw rule is set or
            // the match does not have exactly one half.
            if (m.rules.drawRule != MatchRules.DrawRule.D_None || m.rules.numHalves != 1) {
                if (bExtraTime) {
                    turnText +=" ($(matchContExtraTime))";
                } else {
                    if (m.rules.numHalves > 1) {
                        if (halvesLeft == 0){
                            turnText += " ($(secondHalf))";
                        } else {
                            turnText += " ($(firstHalf))";
                        }
                    }
                }
            }

            turnText = KickerUI.instance.locale.resolve(turnText);
            vec2 sz = scoreFontBanner.measure(turnText);
            vec2 pos = new vec2(dim.centre().x - sz.x * 0.5f, dim.y + dim.h * 0.8f);
            if (turnText.length() > 0) {
                scoreFontBanner.draw(pos, SBPalette.White, turnText);
            }
        }
    }

    /**
     * Draws the score panel: a nine-patch box, a status box above it, home and away banners, team
     * name plates and the score. bFinalScore picks the summary version, which shows a final-score
     * label and no time or goal-limit line.
     */
    void drawGamePanel(boolean bFinalScore, SBRect dim) {
        float panel9Width  = 31, panel9Height = 31;
        // The same 31-unit corner margins are used for both nine-patch boxes.
        SBRect margins9Patch = new SBRect(panel9Width, panel9Height, panel9Width, panel9Height);

        // Draw the main panel.
        SBRect panelDim = new SBRect(dim);
        // The panel takes 98% of the width and 65% of the height, centred, then moves 15% of its
        // own height along y.
        panelDim.w *= 0.98f;
        panelDim.h *= 0.65f;
        panelDim.alignInside(dim, SBRect.alignMiddle, SBRect.alignMiddle);
        panelDim.y += panelDim.h * 0.15f;
        SBDraw.drawNinePatch(panelDim, margins9Patch, box9Patch, SBPalette.White);

        // Draw the status box between the player boxes.
        SBRect statusDim = new SBRect(dim);
        // The status box is 38% of the area wide and 25% high; it is aligned to the panel's top
        // edge and then moved by its own height.
        statusDim.w *= 0.38f;
        statusDim.h *= 0.25f;
        statusDim.alignInside(panelDim, SBRect.alignMiddle, SBRect.alignTop);
        statusDim.y -= statusDim.h;
        SBDraw.drawNinePatch(statusDim, margins9Patch, box9Patch, SBPalette.White);

        // The status box shows the final-score label, a pulsing paused label, or the logo, in that
        // order of priority.
        if (bFinalScore) {
            String finalText = "$(matchFinalScore)";
            finalText = KickerUI.instance.locale.resolve(finalText);
            vec2 sz = scoreFontBanner.measure(finalText);
            SBRect textDim = new SBRect(0,0, sz.x, sz.y);
            textDim.alignInside(statusDim, SBRect.alignMiddle, SBRect.alignMiddle);
            scoreFontBanner.draw(textDim.pos(), SBPalette.White, finalText);
        } else if (bPaused) {
            String pausedText = "$(matchPaused)";
            pausedText = KickerUI.instance.locale.resolve(pausedText);
            vec2 sz = scoreFontBanner.measure(pausedText);
            SBRect textDim = new SBRect(0,0, sz.x, sz.y);
            textDim.alignInside(statusDim, SBRect.alignMiddle, SBRect.alignMiddle);
            // i follows a sine of the frame count and so stays between 0 and 1, fading the label
            // between white and clear about every 63 frames.
            float i = (float)(0.5f + 0.5f * Math.sin(owner.frameCount * 0.1f));
            vec4 colour = vec4.lerp(SBPalette.White, SBPalette.Clear, i);
            scoreFontBanner.draw(textDim.pos(), colour, pausedText);
        } else {
            // Display carromco logo
            carromco.bind();
            // The logo keeps its aspect ratio at the status box height, then shrinks to 80% of
            // that.
            float aspectRatio = ((float)carromco.width / carromco.height);
            float heightRatio = 1;

            SBRect carromcoDim = new SBRect(0, 0, statusDim.h * aspectRatio, statusDim.h * heightRatio);
            carromcoDim.mul(0.8f);
            carromcoDim.alignInside(statusDim, SBRect.alignMiddle, SBRect.alignMiddle);

            SBDraw.drawTexture(carromcoDim, carromco, SBPalette.White);

        }

        // Draw the top player info boxes.
        float boxWidthRatio, boxHeightRatio;
        // Each player box is 30% of the panel wide and 60% high, inset 4% of the width from its
        // side.
        boxWidthRatio  = 0.3f;
        boxHeightRatio = 0.60f;
        float boxMarginRatio = 0.04f;
        // Box A sits on the left; both boxes end 10% of the panel height short of the panel's y2
        // edge.
        SBRect boxA = new SBRect(panelDim.x + panelDim.w * boxMarginRatio,
                panelDim.y2() - panelDim.h * boxHeightRatio - (panelDim.h * 0.1f),
                panelDim.w * boxWidthRatio,
                panelDim.h * boxHeightRatio
        );
        // Box B is placed the same way from the right edge, so the two boxes are mirror images.
        SBRect boxB = new SBRect(panelDim.x2() - panelDim.w * boxWidthRatio - (boxMarginRatio * panelDim.w),
                panelDim.y2() - panelDim.h * boxHeightRatio - (panelDim.h * 0.1f),
                panelDim.w * boxWidthRatio,
                panelDim.h * boxHeightRatio
        );

        // Banners take the same x and width as the boxes under them and are 20% of the panel high,
        // starting 6% in from its y edge.
        SBRect homeBannerRc = new SBRect(boxA.x, panelDim.y + panelDim.h * 0.06f, boxA.w, panelDim.h * 0.2f);
        SBRect awayBannerRc = new SBRect(boxB.x, panelDim.y + panelDim.h * 0.06f, boxB.w, panelDim.h * 0.2f);

        drawBannerLabel("$(homeSide)", homeBannerRc);
        drawBannerLabel("$(awaySide)", awayBannerRc);

        // Team name plates
        // Prepare the players/team to be displayed
        if (leagueTeam[0].team != m.teamA || leagueTeam[1].team != m.teamB) {
            // The name plates are set up again only when the teams in the match have changed, and
            // not on every frame.
            for (int i=0; i<2; ++i) {
                leagueTeam[i].owner = owner;
                leagueTeam[i].fontEntry = owner.fontAtlas.get("namePlate");
                leagueTeam[i].onUIEvent(UIEvent.EV_OnResize);
            }
        }
        // Assigned after the check so that the next frame's check compares against the teams now
        // shown.
        leagueTeam[0].team = m.teamA;
        leagueTeam[1].team = m.teamB;

        leagueTeam[0].render(boxA);
        leagueTeam[1].render(boxB);


        // The time and goal-limit line is only drawn during play, not on the final-score panel.
        drawScore(panelDim);
        if (!bFinalScore) {
            drawMatchDetails(panelDim);
        }

    }

    /**
     * Pauses play, marks an intermission and shows a continue button carrying the given text. The
     * window change is queued on the owner's preUpdateRunList and not made during this call.
     */
    void raiseContinueUI(final String text) {
        pause(true);
        bMatchIntermission = true;
        KickerUI.instance.soundMgr.playSound(1);
        // text is final so the queued runnable can still read it later.
        owner.preUpdateRunList.add(new Runnable() {
            @Override
            public void run() {
                GadgetWindow contentWnd = owner.windowNameMap.get("mainContent");
                GadgetWindow midBar = owner.windowNameMap.get("matchIntermission");
                GadgetButton b = (GadgetButton)owner.windowNameMap.get("matchIntermissionButton");
                b.setText(text);
                b.onUIEvent(UIEvent.EV_OnResize);
                contentWnd.pushContent(midBar);
            }
        });

    }

    /**
     * Starts the next period from zero time once the intermission ends.
     */
    public void resumeNextMatchHalf() {
        resetMatchTime();
        bMatchIntermission = false;
        pause(false);
    }


    /**
     * Called every render frame during S_Match; ends the match or raises a half-time or extra-time
     * break when the time for the current period runs out.
     */
    void checkMatchCompletionConditions() {
        // While a break or goal announcement is up, no new break can be raised and no winner
        // chosen.
        if (bMatchIntermission) {
            return;
        }

        // A goal limit or a finished period already reached ends the match before any break is
        // considered.
        int winner = isGameWon();
        if (winner != -2) {
            winGame(winner);
            return;
        }

        // The current period's limit is 60 seconds in extra time, otherwise sectionTime.
        int time = getMatchTimeMS() / 1000;
        // if add time expires, then we wouldn't have to consider it
        if (m.rules.timeLimit > 0 && time >= (bExtraTime? extraTimeDuration : sectionTime)) {
            Log.d(TAG, "Hit time limit for section! > halvesLeft = " + halvesLeft);

            // Check for the draw rule and to detect if time limit has hit
             if (halvesLeft > 0) {
                // Dropping to zero halves means the next time the limit is reached counts as the
                // end of regulation time.
                halvesLeft = 0;
                raiseContinueUI("|^C|$(matchContHalfTime)");
            } else {
                // When no break is raised here, isGameWon ends the match on a later check once its
                // own time test also passes.
                boolean bContinueFlow = false;
                String text = "";
                String shortMatchExtraText = m.rules.drawRule == MatchRules.DrawRule.D_GoldenGoal?
                        "|^C||matchLarge|"
                        :
                        "|^C||quickMatchLarge|";

                // A finished extra period starts another one with the clock at zero; bExtraTime
                // stays set.
                if (bExtraTime) {
                    Log.d(TAG, "Extra time finished!");

                    // Restarting the clock means the next check does not hit the time limit again
                    // at once.
                    resetMatchTime();

                    String extraTimeText =  m.rules.drawRule == MatchRules.DrawRule.D_GoldenGoal ?
                            "|^C|$(matchContExtraHalf)\n|^C|($(matchContGoldenGoal))\n"
                            :
                            "|^C|$(matchContExtraHalf)\n|^C|1 MINUTE\n";

                    bContinueFlow = true;
                    text = extraTimeText + shortMatchExtraText;
                } else {
                    // Extra time only starts when a draw rule is set and the score is level at
                    // full time.
                    if (m.rules.drawRule != MatchRules.DrawRule.D_None
                            && m.teamAScore == m.teamBScore)
                    {
                        String extraTimeText =  m.rules.drawRule == MatchRules.DrawRule.D_GoldenGoal ?
                                "|^C|$(matchContExtraTime)\n|^C|($(matchContGoldenGoal))\n"
                                :
                                "|^C|$(matchContExtraTime)\n|^C|1 MINUTE\n";

                        bContinueFlow = true;
                        text = extraTimeText + shortMatchExtraText;

                        // Restarting the clock and clearing the golden-goal flag lets extra time
                        // begin fresh, so only a goal scored from here on decides a golden-goal
                        // match.
                        resetMatchTime();
                        bExtraTime = true;
                        bGoldenGoalFlag = false;
                    }
                }
                // Only a half-time or extra-time break raises the continue UI.
                if (bContinueFlow) {
                    raiseContinueUI(text);
                }
            }
        }

    }

    /**
     * Draws the base window, then the part for the current stage; during play it also checks
     * whether the match should end.
     */
    @Override
    public void render(SBRect dim)
    {
        super.render(dim);

        // GL scoreboard boxes.
        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);

        switch (stage) {
            case S_Countdown:
                drawCountdown(dim);
                break;

            // The panel is drawn before the completion check, so a match that ends here has shown
            // its last score.
            case S_Match: {
                // draw score board parts (always on the same positions)
                drawGamePanel(false, dim);
                checkMatchCompletionConditions();
                break;
            }
            // The announcement stage lasts one frame and goes straight on to the summary.
            case S_WinnerAnnounce: {
                Log.d(TAG, " S_WinnerAnnounce: TODO > skipping to summary phase");
                setStage(Stage.S_Summary); // FIXME : accelerated to final summary already for now
                break;
            }
            // Coin toss, goal and continue stages draw nothing extra here.
            case S_Summary:
                drawGamePanel(true, dim);
                break;
            case S_MatchContinue:
                break;
            case S_CoinToss:
                break;
        }
    }

    /**
     * Updates career stats for a decisive result and moves to the winner announcement.
     */
    void winGame(final int winner)
    {
        // A draw (-1) has no winner whose streak goes on.
        if (winner >= 0) updatePerMatchPlayerStats(winner);
        setStage(Stage.S_WinnerAnnounce);
    }

    /**
     * Handles hide and resize events after the base window has seen them.
     */
    @Override
    public void onUIEvent(UIEvent ev)
    {
        super.onUIEvent(ev);

        switch (ev) {
            case EV_OnHide:
                // Hiding during a break or goal announcement leaves the bottom bar and background
                // alone so the match can go on afterwards.
                if (!bMatchIntermission) {
                    GadgetWindow bar = owner.windowNameMap.get("matchBottomBar");
                    bar.switchContent(null);
                    KickerUI.instance.setBackgroundImage(null);
                    bGameInProgress = false;
                }
                break;

            case EV_OnResize:
                // Both fonts are looked up again on each resize because their pixel size depends
                // on the screen height.
                fontEntry = owner.fontAtlas.get("score");
                if (fontEntry == null) {
                    Log.e(TAG, this + ": bad font entry?!");
                    return;
                }
                // Font size scales with screen height relative to GadgetText.fontSizeToNC, e.g.
                // height 1300 and baseSize 40 give 80.
                int fontSize = (int)(owner.aspectRect.h * fontEntry.baseSize / GadgetText.fontSizeToNC);

                // The requested range is passed as part of the font name, so this font is cached
                // apart from other sizes and ranges.
                scoreFont = SBFontCache.get(fontEntry.name + "?minCh=48?maxCh=58", fontSize);

                fontEntryTeamBanner = owner.fontAtlas.get("matchTeamBanner");
                if (fontEntryTeamBanner == null) {
                    Log.e(TAG, this + ": bad font entry?!");
                    return;
                }
                // The banner font follows the same height-based scaling as the score font.
                fontSize = (int)(owner.aspectRect.h * fontEntryTeamBanner.baseSize / GadgetText.fontSizeToNC);
                if (fontEntryTeamBanner == null) {
                    Log.e(TAG, " ERROR LOADING FONT!?");
                }

                scoreFontBanner = SBFontCache.get(fontEntryTeamBanner.name, fontSize);
                break;
        }
    }

    /*****************************************************
     * Displays the touch areas used for cheat purpose.
     */
    void onCheatDraw(SBRect dim)
    {
        // Shades the upper-left quarter grey and the lower-left quarter red, showing
        // onCheatTouch's two goal zones.
        float hw = owner.displayWidth * 0.5f;
        float hh = owner.displayHeight * 0.5f;
        SBDraw.drawRect( new SBRect(0, 0, hw, hh), new vec4(0.2f, 0.2f, 0.2f, 0.4f));
        SBDraw.drawRect( new SBRect(0, hh, hw, hh), new vec4(0.3f, 0.0f, 0.0f, 0.4f));
    }

    /**
     * True while a break, switch-sides screen or goal announcement covers play; it stops
     * completion checks and keeps the match UI up on hide.
     */
    boolean bMatchIntermission = false;
    /**
     * In play, a touch in the upper-left quarter scores for team A and one in the lower-left for
     * team B; in any other stage a touch goes straight to the winner announcement.
     */
    void onCheatTouch(WindowManager.InputEvent ev)
    {
        if (stage == Stage.S_Match) {
            // Only the left half of the screen scores a goal
            if (ev.sx < owner.displayWidth * 0.5f) {
                if (ev.sy < owner.displayHeight * 0.5f) {
                    Log.d(TAG, "[CHEAT] : teamA Scores!");
                    m.teamAScore++;
                    teamScoringGoal = 0;
                } else {
                    Log.d(TAG, "[CHEAT] : teamB Scores!");
                    m.teamBScore++;
                    teamScoringGoal = 1;
                }

                // Follows the same steps as the goal listener, so a cheat goal also updates stats
                // and can end the match.
                bGoldenGoalFlag = true;
                setStage(Stage.S_GoalScore);
            }
        } else {
            Log.d(TAG, "CHEAT (Right side hit) : instant endgame");
            setStage(Stage.S_WinnerAnnounce);
        }

    }

    /**
     * Swaps the teams' sides and shows the switch-sides window, marking an intermission so no
     * completion check runs meanwhile.
     */
    public void raiseSwitchSidesUI() {
        bMatchIntermission = true;
        m.swapSides();

        // The window change is queued on preUpdateRunList, the same way as in raiseContinueUI.
        owner.preUpdateRunList.add(new Runnable() {
            @Override
            public void run() {
                GadgetWindow switchSidesUI = owner.windowNameMap.get("matchSwitchSides");
                GadgetWindow contentWnd = owner.windowNameMap.get("mainContent");
                contentWnd.switchContent(switchSidesUI);
            }
        });
    }

    /**
     * Check if the game is played to win
     * @return id of the winning team or -2 if the match is still in play. -1 if draw
     */
    int isGameWon() {

        // Set at once for a goal in golden-goal extra time: the flag is cleared when extra time
        // starts, so only a later goal sets it.
        boolean bCheckSection = bGoldenGoalFlag
                && bExtraTime && m.rules.drawRule == MatchRules.DrawRule.D_GoldenGoal;


        // The goal limit always wins first, and team A is checked first. With limit 5 and a score
        // of 5 to 3 the result is 0.
        if (m.rules.goalLimit > 0) {
            if (m.teamAScore >= m.rules.goalLimit) {
                return 0;
            } else if (m.teamBScore >= m.rules.goalLimit) {
                return 1;
            }
        }

        final long time = getMatchTimeMS() / 1000;
        // if add time expires, then we wouldn't have to consider it
        if (m.rules.timeLimit > 0 && time >= (bExtraTime? extraTimeDuration : sectionTime)
                && halvesLeft <= 0
                && (m.rules.drawRule == MatchRules.DrawRule.D_None || m.teamAScore != m.teamBScore)) {
            // Time runs out with no half left, and either no draw rule is set or the score is not
            // level, so the scores are compared.
            bCheckSection = true;
        }

        // A higher score wins; level scores return -1, which can only happen when no draw rule
        // applies.
        if (bCheckSection) {
            if (m.teamAScore > m.teamBScore) {
                return 0;
            } else if (m.teamBScore > m.teamAScore) {
                return 1;
            }

            return -1;
        }

        // -2 means the match goes on; callers compare against it.
        return -2;
    }

    /**
     * Two name plates, used again across frames; drawGamePanel gives them the current teams and
     * sets them up again when the teams change.
     */
    final GadgetLeagueTeam []leagueTeam = new GadgetLeagueTeam[] {
            new GadgetLeagueTeam(),
            new GadgetLeagueTeam()
    };

}
