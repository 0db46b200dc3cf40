/*
 * Runs the app's screen for setting up and playing goal-counted matches and leagues: it draws
 * every frame, plays an intro video and menu music, and answers the events and named actions
 * raised by gadget windows built from the layout script. Event handlers put themselves by name
 * into uiEventHandlerMap, and onUIEvent routes a gadget's event string to the matching handler;
 * named user actions are registered with the window manager in onGLInit. Match and league setup
 * records chosen options as bits in matchOptionGotFlags and leagueState.gotFlags, and swaps a
 * Start or Create button into its panel once a complete set of bits is present. The player and
 * team editors share curEditPlayer and curEditTeam, where null means a new entry, and save through
 * playerData.writeDatabase. onCreate and onSurfaceChanged come first, onGLInit builds the UI, and
 * onUpdate then runs once per frame.
 */
package com.lanritor.kicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import com.lanritor.SBGL.GLView;
import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBDraw.BlendMode;
import com.lanritor.SBGL.SBFont;
import com.lanritor.SBGL.SBFontCache;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBShader;
import com.lanritor.SBGL.SBTextConsole;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetButton;
import com.lanritor.kicker.BaseGadgets.GadgetEdit;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.BaseGadgets.GadgetWheel;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.LeagueState;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.Game.Match;
import com.lanritor.kicker.Game.MatchRules;
import com.lanritor.kicker.Game.MatchRules.DrawRule;
import com.lanritor.kicker.Game.Player;
import com.lanritor.kicker.Game.PlayerDatabase;
import com.lanritor.kicker.Game.Team;
import com.lanritor.kicker.KickerGadgets.GadgetLeagueTable;
import com.lanritor.kicker.KickerGadgets.GadgetLeagueTeam;
import com.lanritor.kicker.KickerGadgets.GadgetMatch;
import com.lanritor.kicker.KickerGadgets.GadgetMatchSummary;
import com.lanritor.kicker.KickerGadgets.GadgetPlayerButton;
import com.lanritor.kicker.KickerGadgets.GadgetPlayerList;
import com.lanritor.kicker.KickerGadgets.GadgetPlayerSelGrid;
import com.lanritor.kicker.KickerGadgets.GadgetTeamList;
import com.lanritor.kicker.wm.ISegueController;
import com.lanritor.kicker.wm.IWindowEventHandler;
import com.lanritor.kicker.wm.IWindowStyle;
import com.lanritor.kicker.wm.LayoutParser;
import com.lanritor.kicker.wm.Locale;
import com.lanritor.kicker.wm.WindowManager;
import com.lanritor.kicker.wm.WindowManager.ActionRunnable;
import com.lanritor.kicker.wm.WindowManager.DefDialogType;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

/**
 * Implements three callbacks: GLView.ViewHandler supplies GL init, surface size and per-frame
 * drawing; IWindowEventHandler lets the window manager forward named gadget events to onUIEvent;
 * OnFrameAvailableListener reports new video frames so onUpdate can pull them into the video
 * texture.
 */
public class KickerUI implements GLView.ViewHandler, IWindowEventHandler, SurfaceTexture.OnFrameAvailableListener
{

  private final static String TAG = "ZZ." + KickerUI.class.getName();
  /**
   * Bit positions used in leagueState.gotFlags. Each league option button carries one of these
   * numbers as its userIndex, and flagMatchOptionValid sets bit 1 << userIndex, so LIDX_NumLegs 7
   * stands for 0x80 and LIDX_Name 0 for 0x01.
   */
  static final int LIDX_Name              = 0;
  static final int LIDX_SinglesOrDoubles  = 1;
  static final int LIDX_PlayerSelect      = 2;
  static final int LIDX_GoalLimit         = 3;
  static final int LIDX_TimeLimit         = 4;
  static final int LIDX_NumHalves         = 5;
  static final int LIDX_DrawRule          = 6;
  static final int LIDX_NumLegs          = 7;

  /**
   * Bit positions used in matchOptionGotFlags for a single match. They are numbered apart from the
   * LIDX values because a match has no name or legs option, so the goal limit is bit 2 (0x04) here
   * but bit 3 (0x08) for a league.
   */
  static final int MIDX_SinglesOrDoubles = 0;
  static final int MIDX_PlayerSelect     = 1;
  static final int MIDX_GoalLimit        = 2;
  static final int MIDX_TimeLimit        = 3;
  static final int MIDX_NumHalves        = 4;
  static final int MIDX_DrawRule         = 5;

  /**
   * Size requested by simulateDisplayChange; onUpdate applies it on its next run, when
   * bSimulateDisplayChange is set.
   */
  int simulateDispW, simulateDispH;

  /**
   * One pending call for scheduleFunction: deadline is an absolute time in SBUtil.getMillisecs
   * units, and r runs once in updateScheduledFunctions after that time has passed.
   */
  static class SchedFunc
  {
    long     deadline;
    Runnable r;
  };

  /**
   * Debug text consoles, created in onGLInit and drawn by onUpdate only while bDebugOverlay is
   * set; dbgCons also gets the simulated-screen-size notice every frame the window manager size
   * differs from the display.
   */
  public static SBTextConsole dbgCons;
  public static SBTextConsole dbgDCons;
  /**
   * Set by the constructor, so only the most recently built KickerUI is reachable here;
   * ev_setupQuickMatch reads its locale through this field.
   */
  public static KickerUI instance;

  static boolean dbgWMTablesDumped = false;

  /**
   * Font shared by both debug consoles and by the FPS text in updateFrameCounter.
   */
  SBFont font = SBFontCache.get( "fonts/RobotoCondensed-Regular.ttf", 19 );

  public SBFont debugFont = SBFontCache.get( "fonts/RobotoCondensed-Regular.ttf", 39 );


  /**
   * frameCount grows by one on each onUpdate; lastFrameTime holds microseconds from the previous
   * updateFrameCounter call, with 0 meaning there was no previous call.
   */
  int frameCount      = 0;
  long lastFrameTime  = 0;

  /**
   * Position in the locale list; ev_switchLanguage steps it and wraps it around with modulo.
   */
  int curLocaleIndex = 0;

  /**
   * Static queue of SchedFunc entries filled by scheduleFunction and drained, one due entry per
   * frame, by updateScheduledFunctions.
   */
  static LinkedList<SchedFunc> schedFuncs = new LinkedList<SchedFunc>();
  public SoundManager soundMgr = new SoundManager();

  /**
   * Every handler finds its gadgets by name through wm.windowNameMap, so the names used here must
   * match the ones in the layout script; a missing name returns null and the following call on it
   * throws.
   */
  public WindowManager   wm             = new WindowManager();
  public Locale          locale         = new Locale();

  /**
   * Flipped by ev_toggleAudio, which also mutes or unmutes the music player to match.
   */
  boolean bAudioEnable = true;
  
  
 
  //
  // KICKER WINDOWMANAGER INTEGRATION
  //  
  
  public Player curEditPlayer = null;
  /**
   * The option button the user pressed last; ev_flagMatchOptionValid writes the chosen value into
   * it and ev_unflagMatchOptionValid resets it.
   */
  GadgetButton matchOptionSel = null;
  LeagueState leagueState = new LeagueState();
  
  /**
   * Option modes. ev_setMatchOptionMode copies the sender's userIndex straight into
   * matchOptionMode, so the layout's mode buttons must carry these numbers 0, 1 and 2.
   */
  final int M_QuickMatch = 0;
  final int M_Match = 1;
  final int M_League = 2;
  
  
  /**
   * M_QuickMatch has no option panel: gotAllMatchParams returns false for it and the option
   * handlers ignore it or treat it as an error.
   */
  int matchOptionMode = M_QuickMatch;
  /**
   * Bit mask of match options already chosen, indexed by the MIDX constants and tested by
   * matchHaveFlags.
   */
  int matchOptionGotFlags = 0;
  /**
   * setupMatch hands this very object to each new Match by reference, so a rule changed in the UI
   * afterwards is also seen by that match.
   */
  MatchRules matchRules = new MatchRules(); // current match rules (selected in UI)
  
  
  
  
  
  //
  // WM USER/EVENT HANDLERS
  //
  
  private HashMap<String,UIEventHandler> uiEventHandlerMap = new HashMap<String,UIEventHandler>();
  /**
   * Base for named event handlers. Its constructor files the handler in uiEventHandlerMap, and
   * since field initializers run in textual order, the map must be declared above every handler
   * field or the first put would hit a null map. A second handler with an existing name replaces
   * the first.
   */
  abstract class UIEventHandler
  {
    UIEventHandler( String eventName )
    {
      uiEventHandlerMap.put( eventName, this );
    }
    
    /**
     * The argument is the gadget that raised the event; handlers invoked directly from code, such
     * as ev_updateLeagueUI from the league tester, receive null.
     */
    abstract void onEvent( GadgetWindow gadget );
  }

  
  /**
   * Builds a one-game singles league with one LeagueTeam per stored player and opens the league
   * overview, for testing the league screens quickly.
   */
  UIEventHandler ev_debugButton = new UIEventHandler( "leagueTester" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      matchOptionMode = M_League;
      int numTeams = playerData.playerList.size();
      
      leagueState.teams = new LeagueTeam[ numTeams ];
      
      for( int i=0; i<numTeams; i++ )
      {
        Player p = playerData.playerList.get(i);
        LeagueTeam t = new LeagueTeam();
        
        t.p1 = p;
        leagueState.teams[i] = t;
        
      }
      
      // The first match is taken with getFirst, which throws on an empty LinkedList, so
      // buildMatchList must leave at least one match; with fewer than two players that may not
      // hold.
      leagueState.buildMatchList();
      
      // truncate match plan to one game
      
      Match m = leagueState.matchPlan.getFirst();
      
      leagueState.matchPlan = new LinkedList<Match>();
      
      leagueState.matchPlan.add( m );
      
      // Called directly rather than dispatched, so the table, match wheel and next-match summary
      // are filled before the overview is pushed into view.
      ev_updateLeagueUI.onEvent( null );
      
      
      GadgetWindow mainContent = wm.windowNameMap.get( "mainContent" );
      GadgetWindow leagueView = wm.windowNameMap.get( "leagueProgressOverview" );
      // pushContent keeps the previous content on mainContent's stack, so a later popContent
      // returns to it.
      mainContent.pushContent( leagueView );
      
      
    }
  };
  
  
  
  UIEventHandler ev_showTeamStats = new UIEventHandler( "showTeamStatisticsButton" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      // Shows the team statistics panel by clearing its F_Disabled flag; ev_newTeamEdit sets the
      // flag again.
      GadgetWindow viewStats = wm.windowNameMap.get( "viewTeamStats" );
      
      // become visible: clearing F_Disabled shows the window, and setting it hides the window.
      viewStats.windowFlags &= ~GadgetWindow.F_Disabled;
      
      
    }
  };
  
  

  

  UIEventHandler ev_showPlayerStats = new UIEventHandler( "showPlayerStatisticsButton" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetWindow viewStats = wm.windowNameMap.get( "viewPlayerStats" );
      
      // become visible
      viewStats.windowFlags &= ~GadgetWindow.F_Disabled;
      
      
    }
  };

  
  UIEventHandler ev_showHideStats = new UIEventHandler( "hidePlayerStatisticsButton" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      // Hides the panel that ev_showPlayerStats shows; both use the same viewPlayerStats window.
      GadgetWindow viewStats = wm.windowNameMap.get( "viewPlayerStats" );
      
      // become hidden
      viewStats.windowFlags |= GadgetWindow.F_Disabled;
      
      
    }
  }; 

  
  
  
  /**
   * Runs after the player's name or image changes and decides whether a save button may appear in
   * playerEditContentHolder.
   */
  UIEventHandler ev_onEditPlayerParam = new UIEventHandler( "onEditPlayerParam" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      Log.e( TAG, "  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> onEditPlayerParam EVENT" );
      
      GadgetWindow playerEditName = wm.windowNameMap.get( "playerEditName" );
      if( playerEditName == null )
      {
        Log.e( TAG, "ERROR: playerEditName doesn't exist in this UI?" );
        return;
      }           
      
      GadgetWindow playerEditImage = wm.windowNameMap.get( "playerEditImage" );
      if( playerEditImage == null )
       
      {
        Log.e( TAG, "ERROR: playerEditImage doesn't exist in this UI?" );
        return;
      }
      
      // These casts assume the layout defines playerEditImage as a button and playerEditName as an
      // edit field; another gadget type would throw a ClassCastException here.
      GadgetButton b = (GadgetButton)playerEditImage;
      GadgetEdit e = (GadgetEdit)playerEditName;
      boolean bNeedSaveButton = false;
      GadgetWindow saveButton;
      
      String saveButtonWindowName;
      
      // A new player needs both an image and at least one edit of the name; an existing player
      // gets the combined save/delete button after any change.
      if( curEditPlayer == null ) // check for valid save (i.e. new player editor)
      {
        saveButtonWindowName = "playerSaveButton";
        
        Log.w( TAG, "Check for save (NEW PLAYER MODE):  imageTex=" + b.imageTex + "  editCnt=" + e.editCounter );
        
        // Example: the user picks an image but has not typed yet, so imageTex is set but
        // editCounter is 0 and no save button is shown.
        if( b.imageTex != null && e.editCounter > 0 )
          bNeedSaveButton = true;
        
      }
      else // existing player editor
      {
        saveButtonWindowName = "playerSaveDeleteButton";
        bNeedSaveButton = true;
      }
      

      
      if( bNeedSaveButton )
      {
        saveButton = wm.windowNameMap.get( saveButtonWindowName );
        // Marking the player dirty is what makes the checkUnsavedPlayer action warn before leaving
        // the editor.
        if( curEditPlayer != null ) curEditPlayer.bDirty = true;
        GadgetWindow holder = wm.windowNameMap.get( "playerEditContentHolder" );
        // switchContent swaps whatever the holder shows, such as the statistics view, for the save
        // button.
        holder.switchContent( saveButton );
        
        Log.w( TAG, "SHOWING save button!" );
      }
      else
        Log.w( TAG, "No save button will be shown..." );
      
      
    }
  };
  
  
  

  /**
   * Counterpart of ev_onEditPlayerParam for the team editor; its button goes into
   * teamEditOptionsPanel instead.
   */
  UIEventHandler ev_onEditTeamParam = new UIEventHandler( "onEditTeamParam" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      Log.e( TAG, "  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> onEditTeamParam EVENT" );
      
      GadgetWindow teamEditName = wm.windowNameMap.get( "teamEditName" );
      if( teamEditName == null )
      {
        Log.e( TAG, "ERROR: teamEditName doesn't exist in this UI?" );
        return;
      }           
      
      GadgetWindow teamEditImage = wm.windowNameMap.get( "teamEditImage" );
      if( teamEditImage == null )
       
      {
        Log.e( TAG, "ERROR: teamEditImage doesn't exist in this UI?" );
        return;
      }
      
      GadgetButton b = (GadgetButton)teamEditImage;
      GadgetEdit e = (GadgetEdit)teamEditName;
      boolean bNeedSaveButton = false;
      GadgetWindow saveButton;
      
      // The team's player selector; its count of valid players gates saving a new team.
      GadgetPlayerSelGrid selGrid = (GadgetPlayerSelGrid)wm.windowNameMap.get( "teamPlayers" );
      
      String saveButtonWindowName = null;
      // A new team needs exactly two chosen players, an image and an edited name; with one player
      // or three nothing is shown. An existing team always qualifies.
      if( curEditTeam == null ) // new team
      {
        saveButtonWindowName = "teamSaveButton";
        
        
        // need name, image and two participants
        
        if( selGrid.countValidPlayers() == 2 )  
        {
          if( b.imageTex != null && e.editCounter > 0 )
            bNeedSaveButton = true;
          
        }
      }
      else // edit team
      {
        saveButtonWindowName = "teamSaveDeleteButton";
        bNeedSaveButton = true;
      }
      

      
      if( bNeedSaveButton )
      {
        Log.e( TAG, "  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> NEED SAVE BUTTON" );
        // Sets the team dirty so checkUnsavedTeam warns before leaving and ev_setupTeamStats shows
        // save/delete instead of delete.
        if( curEditTeam != null ) curEditTeam.bDirty = true;
        saveButton = wm.windowNameMap.get( saveButtonWindowName );
        GadgetWindow teamOptPanel = wm.windowNameMap.get( "teamEditOptionsPanel" );
        
        if( saveButton == null )
        {
          Log.e( TAG, "ERROR: teamSaveDeleteButton doesn't exist in this UI?" );
          return;
        }
        
        if( teamOptPanel == null )
        {
          Log.e( TAG, "ERROR: teamEditOptionsPanel doesn't exist in this UI?" );
          return;          
        }
        
        // Replaces the panel's current content with the chosen save button.
        teamOptPanel.switchContent( saveButton );
      }
      else
        Log.e( TAG, "  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> DO NOT NEED SAVE BUTTON" );
      
      
    }
  };  

  
  /**
   * Limits checked by the canCreateNewPlayer and canCreateNewTeam actions, which refuse once the
   * list size equals the limit.
   */
  final int maxPlayers = 16, maxTeams = 8;
  
  /**
   * Holds the player and team lists; the editors, match setup and league code all read and write
   * it and save with writeDatabase.
   */
  public PlayerDatabase playerData = new PlayerDatabase();
  
  /**
   * Opens the team editor in its empty state for creating a new team.
   */
  UIEventHandler ev_newTeamEdit = new UIEventHandler( "newTeamEdit" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      GadgetWindow viewTeamStats = wm.windowNameMap.get( "viewTeamStats" );
      // Hides any open team statistics so they do not show over the blank editor.
      viewTeamStats.windowFlags |= GadgetWindow.F_Disabled;
      
      GadgetWindow mc         = wm.windowNameMap.get("mainContent");
      GadgetWindow teamEditor = wm.windowNameMap.get("teamEditor");
      
      mc.pushContent( teamEditor );
      
      GadgetEdit       teamEditName   = (GadgetEdit)wm.windowNameMap.get("teamEditName");
      GadgetPlayerSelGrid teamPlayers = (GadgetPlayerSelGrid)wm.windowNameMap.get("teamPlayers");
      GadgetButton     teamEditImage  = (GadgetButton)wm.windowNameMap.get("teamEditImage");
      
      // Each field goes back to its layout text, and editCounter 0 marks the name as untouched for
      // ev_onEditTeamParam.
      teamEditName.setText( teamEditName.originalText );
      teamEditName.editCounter = 0;
      teamPlayers.reset();
      teamEditImage.imageTex = null;
      teamEditImage.setText( teamEditImage.originalText );
      
      // Null tells saveTeam, pickTeamImage and ev_onEditTeamParam that a new team is being made.
      curEditTeam = null;
      
      // Empties the options panel so no save or delete button shows until ev_onEditTeamParam finds
      // a complete team.
      wm.windowNameMap.get( "teamEditOptionsPanel" ).detachChildren();
    }
  };
  
  
  
  
  
  /**
   * Opens the player editor in its empty state for creating a new player.
   */
  UIEventHandler ev_newPlayerEdit = new UIEventHandler( "newPlayerEdit" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      
      GadgetWindow viewPlayerStats = wm.windowNameMap.get( "viewPlayerStats" );
      viewPlayerStats.windowFlags |= GadgetWindow.F_Disabled;
      
      GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
      GadgetWindow playerEditor = wm.windowNameMap.get( "playerEditor" );
      
      Log.w( TAG, " switch to player editor >> " + playerEditor + "   holder = " + mc );
      
      mc.pushContent( playerEditor );

      GadgetWindow playerEditName = wm.windowNameMap.get( "playerEditName" );
      GadgetButton playerEditImage = (GadgetButton)wm.windowNameMap.get( "playerEditImage" );
      
      GadgetEdit playerEditNameEdit = (GadgetEdit)playerEditName;
      
      Log.e( TAG, " clearing player edit for new player >   btn = " + playerEditImage + "  edit = " + playerEditNameEdit );
      
      // The guest image is written to the file name of the UUID the next player will get, and the
      // button then loads that file, so the new player starts with an image file of its own.
      playerEditImage.imageTex = SBTextureFileCache.get( "gfx/Button_Player Guest_.png" );
      String imageName = PlayerDatabase.playerImageNameFromUUID( playerData.getNextPlayerUUID() );
      
      playerEditImage.imageTex.writeBitmap( imageName );
      playerEditImage.imageTex = SBTextureFileCache.get( SBDraw.context.getFilesDir() + "/" + imageName );
      playerEditImage.imageTex.release();
      
      
      playerEditImage.setText( playerEditImage.originalText );
      
      playerEditNameEdit.setText( playerEditNameEdit.originalText );
      playerEditNameEdit.editCounter = 0;
      
      // team name / image
      
      GadgetButton playerTeamName = (GadgetButton)wm.windowNameMap.get( "playerTeamName" );
      GadgetButton playerTeamImage= (GadgetButton)wm.windowNameMap.get( "playerTeamImage" );
      
      playerTeamName.setText( playerTeamName.originalText );
      playerTeamImage.imageTex = null;
      
      // Null marks new-player mode for ev_onEditPlayerParam, createNewPlayer and pickPlayerImage.
      curEditPlayer = null; // new player
      
      
      GadgetWindow playerEditorContentHolder = wm.windowNameMap.get( "playerEditContentHolder" );
      // Removes any save button or statistics view from an earlier edit.
      playerEditorContentHolder.detachChildren();
      
      // EV_OnResize makes both gadgets lay themselves out again after their text and image were
      // replaced.
      playerEditImage.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      playerEditNameEdit.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
    }
    
  };

  
  /**
   * Marks the pressed option button as the current one. Pressing the already-current button again
   * puts Create or Start back into the panel when all options are set, or empties the panel
   * otherwise.
   */
  UIEventHandler ev_flagMatchOption = new UIEventHandler( "flagMatchOption" )
  {
    @Override
    void onEvent( GadgetWindow window )
    {
      if( matchOptionSel == window ) // toggling match option gadget => add/remove segue
      {
        Log.e( TAG + ".segue", "dismissing match option (pressed while active" );
        
        boolean bHaveParams = gotAllMatchParams();
        
        GadgetWindow content = null;
        String returnWindowName = null, targetWindowName = null;
        
        if( matchOptionMode == M_League )
        {
          returnWindowName = "leagueOptionsPanel";
          targetWindowName = "leagueCreate";
        }
        else if( matchOptionMode == M_Match )
        {
          returnWindowName = "matchOptionsPanel";
          targetWindowName = "matchStart";
        }
        
        if( targetWindowName != null )
        {
          GadgetWindow returnWindow = wm.windowNameMap.get( returnWindowName ); 
          
          // When options are missing, content stays null and switchContent(null) empties the
          // panel.
          if( bHaveParams ) {
            
            content = wm.windowNameMap.get( targetWindowName );
            returnWindow.switchContent( content );
          }
          else
          {
            returnWindow.switchContent( content );
          }
        }
        
      }
      else
      {
        // This button becomes the target that ev_flagMatchOptionValid fills with the chosen value.
        matchOptionSel = (GadgetButton)window;
        Log.e( TAG + ".segue", "Flagging " + window + " as match option gadget" );
      }
      
    }
  };
  
  
  
  /**
   * Switches between match and league setup using the sender's userIndex as the mode number.
   */
  UIEventHandler ev_setMatchOptionMode = new UIEventHandler( "setMatchOptionMode" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      matchOptionMode = window.userIndex;
      GadgetWindow content = null;
     
      boolean bHaveParams = gotAllMatchParams();
      Log.d( TAG + ".segue", "haveParams: " + bHaveParams );  
      
      String returnWindowName = null, targetWindowName = null;
      
      if( matchOptionMode == M_League )
      {
        returnWindowName = "leagueOptionsPanel";
        targetWindowName = "leagueCreate";
        // The league player count runs from 2 up to the number of stored players; with 5 players
        // the range is 2 to 5.
        wm.uiVariables.get( "leagueOptMinPlayers" ).val = 2;
        wm.uiVariables.get( "leagueOptMaxPlayers" ).val = playerData.playerList.size();
      }
      else if( matchOptionMode == M_Match )
      {
        returnWindowName = "matchOptionsPanel";
        targetWindowName = "matchStart";
      }
      else
      {
        Log.e( TAG + ".segue", " *** invalid matchOptionMode ***" );
      }
      
      // Only adds the Create or Start button when the options are complete; an incomplete set
      // leaves the panel as it was.
      if( targetWindowName != null )
      {
        GadgetWindow returnWindow = wm.windowNameMap.get( returnWindowName ); 
        
        if( bHaveParams ) {
          Log.e( TAG + ".segue", " switching in start match button" );

          content = wm.windowNameMap.get( targetWindowName );
          returnWindow.switchContent( content );
        }
        
      }
    }

  };
  
  
  
  /**
   * Withdraws one chosen option: clears its bit, resets the option button's text and colour, and
   * takes away Create or Start.
   */
  UIEventHandler ev_unflagMatchOptionValid = new UIEventHandler( "unflagMatchOptionValid" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      
      // The bit to clear comes from the sender when the current option is a player button or the
      // sender is a player selector grid; otherwise it comes from the current option button.
      GadgetWindow wnd = window;
      boolean bIsPlayerSelGrid = false;
      if( !(matchOptionSel instanceof GadgetPlayerButton) )
      {
        if( window instanceof GadgetPlayerSelGrid  )
        {
          bIsPlayerSelGrid = true;
        }
        else
          wnd = matchOptionSel;
      }
      
      // A grid clearing a slot leaves the option button's text alone; in all other cases the
      // button gets back its layout text and background.
      if( matchOptionSel != null && !bIsPlayerSelGrid )
      {
        matchOptionSel.setText( matchOptionSel.originalText );
        
        matchOptionSel.originalBackgroundColour = wm.colourPalette.get( "bgr" );
        
        matchOptionSel.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      }
      
      if( matchOptionMode == M_League )
      {
        // Example: a complete goal-limit league at 0x8F losing its player selection (bit 2) drops
        // to 0x8B, which leagueHaveFlags no longer accepts.
        leagueState.gotFlags &= ~(1 << wnd.userIndex);
        // An emptied slot takes Create away until every slot holds a player again.
        GadgetWindow leagueOptPanel = wm.windowNameMap.get( "leagueOptionsPanel" );
        if( leagueOptPanel.childWindows.contains( wm.windowNameMap.get( "leagueCreate" ) ) )
          leagueOptPanel.switchContent( null );
      }
      else if( matchOptionMode == M_Match )
      {
        matchOptionGotFlags &= ~(1 << wnd.userIndex);
        // An emptied slot takes Start away until every slot holds a player again.
        GadgetWindow matchOptPanel = wm.windowNameMap.get( "matchOptionsPanel" );
        if( matchOptPanel.childWindows.contains( wm.windowNameMap.get( "matchStart" ) ) )
          matchOptPanel.switchContent( null );
      }
      
            
    }
  };
  
  
  
  /**
   * Reports whether the option bits of the current mode form a complete set; quick-match mode
   * always reports false.
   */
  private boolean gotAllMatchParams()
  {
    boolean ret = false;
    
    // A goal-limit or a time-limit set is complete; the two limits exclude each other.
    if( matchOptionMode == M_League ) {
      ret = leagueHaveFlags( leagueState.gotFlags );
    }
    else if( matchOptionMode == M_Match )
    {
      ret = matchHaveFlags( matchOptionGotFlags );
    }
    
    return ret;
  }
  
  
  /**
   * Records a chosen option value: copies the choice's text into the option button, sets its bit
   * in the mode's mask, applies rule side effects by option and by the sender's internal name, and
   * shows Create or Start when the set is complete.
   */
  UIEventHandler ev_flagMatchOptionValid = new UIEventHandler( "flagMatchOptionValid" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      // The option index comes from the sender itself for edit fields and player selector grids,
      // and from matchOptionSel for every other gadget.
      GadgetWindow     w = window;
      boolean bIsPSG = false;
      
      if( !(window instanceof GadgetEdit) )
      {
        if( window instanceof GadgetPlayerSelGrid )
        {
          bIsPSG = true;
        }
        else
          w = matchOptionSel;
      }
      
      // A button choice copies its text and turns the target gold, marking the option as set.
      if( window instanceof GadgetButton )
      {
        if( w instanceof GadgetButton )
        {
          // assign button text to match option button
          GadgetButton dstBtn = (GadgetButton)w;
          GadgetButton srcBtn = (GadgetButton)window;
          
          dstBtn.setText( srcBtn.getText() );
          dstBtn.originalBackgroundColour = wm.colourPalette.get( "gold" );
        }
      }
      else if( window instanceof GadgetWheel )
      {
        GadgetWheel wheel = (GadgetWheel)window;
        
        if( w instanceof GadgetButton )
        {
          GadgetButton dstBtn = (GadgetButton)w;
          
          if( !(dstBtn instanceof GadgetPlayerButton))
          {
            dstBtn.originalBackgroundColour = wm.colourPalette.get( "gold" );
        
            // Wheel items are prefixed with the same |^C| text code used for other centred labels;
            // player buttons are skipped because they show the player instead.
            String source = wheel.textForItem( wheel.curSel );
            String newText = "|^C|" + source;
            dstBtn.setText( newText );
            
            Log.d( TAG, " setting button text from wheel > " + wheel + " itemText=" + source + "  curSel=" + wheel.curSel + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" );
            
          }
        }
        
      }
      else
      {
        Log.e( TAG, " !! don't know how to set text for this gadget type !! > " + window );
      }
      

      if( matchOptionMode == M_League )
      {
        // Example: choosing the time limit sets bit 4, so 0x07 becomes 0x17.
        leagueState.gotFlags = leagueState.gotFlags | (1 << w.userIndex );
        Log.d( TAG, " league flags are now : " + String.format( "%08x", leagueState.gotFlags ) );
        
        // Per-option side effects; the goal limit and time limit exclude each other, so choosing
        // one resets and unsets the other.
        switch( w.userIndex )
        {
          case LIDX_SinglesOrDoubles:
          {
            // show the players option
            GadgetWindow leaguePlayersOpt = wm.windowNameMap.get( "leaguePlayers" );
            leaguePlayersOpt.windowFlags &= ~GadgetWindow.F_Disabled;
          }
          break;

          // Picking a time limit resets the goal-limit button, zeroes the goal limit, clears its
          // bit, and shows the halves and draw-rule options that only timed play uses.
          case LIDX_TimeLimit:
          {
            // reset goal limit to original text
            GadgetButton b = (GadgetButton)wm.windowNameMap.get( "leagueSetGoalLim" );
            b.setText( b.originalText );
            b.originalBackgroundColour = b.backgroundColour = wm.colourPalette.get( "bgr" );
            b.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
            
            leagueState.config.goalLimit = 0; // goal limit is invalid, clear
            leagueState.gotFlags &= ~(1 << b.userIndex ); // ... goal limit option is now invalid
            
            
            // show halves and draw rule
           
            GadgetWindow leagueSetHalves = wm.windowNameMap.get( "leagueSetHalves" );
            leagueSetHalves.windowFlags &= ~GadgetWindow.F_Disabled;
            
            GadgetWindow leagueSetDrawRule = wm.windowNameMap.get( "leagueSetDrawRule" );
            leagueSetDrawRule.windowFlags &= ~GadgetWindow.F_Disabled;
          }
          break;
            
          // Mirror of the time-limit case: the time limit is reset and cleared, and the halves and
          // draw-rule options are hidden.
          case LIDX_GoalLimit:
          {
            // reset time limit to original text
            GadgetButton b = (GadgetButton)wm.windowNameMap.get( "leagueSetTimeLim" );
            b.setText( b.originalText );
            b.originalBackgroundColour = b.backgroundColour = wm.colourPalette.get( "bgr" );
            b.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );

            leagueState.config.timeLimit = 0; // time limit is invalid, clear
            leagueState.gotFlags &= ~(1 << b.userIndex ); // ... time limit option is now invalid
            
            // hide halves and draw rule for goal limit based leagues
            
            
            GadgetWindow leagueSetHalves = wm.windowNameMap.get( "leagueSetHalves" );
            leagueSetHalves.windowFlags |= GadgetWindow.F_Disabled;
            
            GadgetWindow leagueSetDrawRule = wm.windowNameMap.get( "leagueSetDrawRule" );
            leagueSetDrawRule.windowFlags |= GadgetWindow.F_Disabled;
          }       
          break;
              
        } // switch( w.userIndex )
        
        // check select buttons
        
        String wname = window.internalName;
        Log.d( TAG, " >> wname = " + window.toString() + " > " + window.internalName );
        
        // The sender's internal name says which concrete value was picked; names not listed here
        // change no league setting.
        if( wname != null )
        {
          if( wname.equals( "sel1Half" ) ) { leagueState.config.numHalves = 1; }
          else if( wname.equals( "sel2Half" ) ) { leagueState.config.numHalves = 2; }
          else if( wname.equals( "selDrawNone"        ) ) { leagueState.config.drawRule = DrawRule.D_None; }
          else if( wname.equals( "selDrawExtraTime"   ) ) { leagueState.config.drawRule = DrawRule.D_ExtraTime; }
          else if( wname.equals( "selDrawGoldenGoal"  ) ) { leagueState.config.drawRule = DrawRule.D_GoldenGoal; }
          
          else if( wname.equals( "selSingles" ) ) 
          { 
            // Switching to singles rebuilds the count wheel in players and throws away the earlier
            // player selection.
            leagueState.config.bIsDoubles = false;
            
            GadgetPlayerSelGrid psg = (GadgetPlayerSelGrid)wm.windowNameMap.get( "leaguePlayerSelector" );
            psg.bDoubles = leagueState.config.bIsDoubles;
            
            // rebuild number-of-players wheel
            
            GadgetWheel numPlayersWheel = (GadgetWheel)wm.windowNameMap.get( "leagueOptNumPlayersWheel" );
            // The wheel counts players from 2 up to the number of stored players, and calcMeasure
            // refits it for the new text.
            numPlayersWheel.textFormat = "%d $(players)";
            numPlayersWheel.minValue = 2;
            numPlayersWheel.maxValue = playerData.playerList.size();
            numPlayersWheel.calcMeasure();
            
            // config => need new players

            GadgetButton b = (GadgetButton)wm.windowNameMap.get( "leaguePlayers" );
            // The players button goes back to its prompt text and colour, and the cleared bit
            // forces a new selection for the changed format.
            b.setText( "|^C|$(leagueNumOfPlayers)" );
            b.backgroundColour = b.originalBackgroundColour;
            
            leagueState.gotFlags &= ~(1<<LIDX_PlayerSelect);  // player selection is now invalid
            
             
          }
          else if( wname.equals( "selDoubles" ) ) 
          {
            leagueState.config.bIsDoubles = true;
            
            // total teams: pairs of solo players plus real teams
            
            int totalTeams = (playerData.numSoloPlayers() / 2) + playerData.teamList.size();
          
            GadgetPlayerSelGrid psg = (GadgetPlayerSelGrid)wm.windowNameMap.get( "leaguePlayerSelector" );
            psg.bDoubles = leagueState.config.bIsDoubles;
            
            GadgetWheel numPlayersWheel = (GadgetWheel)wm.windowNameMap.get( "leagueOptNumPlayersWheel" );
            numPlayersWheel.textFormat = "%d $(teams)";
            numPlayersWheel.minValue = 2;
            numPlayersWheel.maxValue = totalTeams;
            numPlayersWheel.calcMeasure();

            // config => need new players
            
            GadgetButton b = (GadgetButton)wm.windowNameMap.get( "leaguePlayers" );
            b.setText( "|^C|$(leagueNumOfTeams)" );
            b.backgroundColour = b.originalBackgroundColour;
            
            leagueState.gotFlags &= ~(1<<LIDX_PlayerSelect);  // player selection is now invalid
          }
          else if( wname.equals( "sel1Leg" ) ) { leagueState.numLegs = 1; }
          else if( wname.equals( "sel2Leg" ) ) { leagueState.numLegs = 2; }
          // A new number of players or teams leaves the selector to be filled again.
          else if( wname.equals( "leagueOptNumPlayersWheel" ) ) { leagueState.gotFlags &= ~(1<<LIDX_PlayerSelect); }
          
          else if( wname.equals( "leagueOptTimeLimitWheel" ) ) 
          {
            GadgetWheel wheel = (GadgetWheel)window;
            
            // The wheel's value is minValue - 1 + curSel, stored times 60; with minValue 1 and
            // curSel 5 that is 5, stored as 300.
            leagueState.config.timeLimit = (wheel.minValue-1 + wheel.curSel) * 60;
          }

          else if( wname.equals( "leagueOptGoalLimitWheel" ) ) 
          {
            GadgetWheel wheel = (GadgetWheel)window;
            
            // Same wheel arithmetic without scaling; minValue 1 and curSel 6 give a goal limit of
            // 6.
            leagueState.config.goalLimit = wheel.minValue-1 + wheel.curSel;
          }

          
        
          // Every league option choice rechecks completeness, so Create appears as soon as the
          // last missing option is set.
          if( leagueHaveFlags( leagueState.gotFlags ) )
          {
            
            GadgetWindow leagueOptCreate  = wm.windowNameMap.get( "leagueCreate" );
            GadgetWindow leagueOptPanel   = wm.windowNameMap.get( "leagueOptionsPanel" ); 
            
            leagueOptPanel.switchContent( leagueOptCreate );
          }
          
          
        }
        
      }
      else if( matchOptionMode == M_Match )
      {
        
        // Match mode keeps its own mask, matchOptionGotFlags, with MIDX bit numbers.
        matchOptionGotFlags = matchOptionGotFlags | (1 << w.userIndex );
        Log.d( TAG, " match opt got flags are now : " + String.format( "%08x", matchOptionGotFlags ) );
        
        switch( w.userIndex )
        {
          case MIDX_SinglesOrDoubles:
          {
            // show the players option
            GadgetWindow matchPlayersOpt = wm.windowNameMap.get( "matchPlayers" );
            matchPlayersOpt.windowFlags &= ~GadgetWindow.F_Disabled;
            
          }
          break;

          case MIDX_TimeLimit:
          {
            // reset goal limit to original text
            GadgetButton b = (GadgetButton)wm.windowNameMap.get( "matchSetGoalLim" );
            b.setText( b.originalText );
            b.originalBackgroundColour = b.backgroundColour = wm.colourPalette.get( "bgr" );
            b.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
            
            // Zeroing the goal limit leaves the time limit as the match's only end condition.
            matchRules.goalLimit = 0; // goal limit is now invalid            
            
            matchOptionGotFlags = matchOptionGotFlags & ~(1 << b.userIndex ); // ... goal limit option is now invalid
            
            // show halves and draw rule
           
            GadgetWindow matchSetHalves = wm.windowNameMap.get( "matchSetHalves" );
            matchSetHalves.windowFlags &= ~GadgetWindow.F_Disabled;
            
            GadgetWindow matchSetDrawRule = wm.windowNameMap.get( "matchSetDrawRule" );
            matchSetDrawRule.windowFlags &= ~GadgetWindow.F_Disabled;
            
          }
          break;
            
          case MIDX_GoalLimit:
          {
            // reset time limit to original text
            GadgetButton b = (GadgetButton)wm.windowNameMap.get( "matchSetTimeLim" );
            b.setText( b.originalText );
            b.originalBackgroundColour = b.backgroundColour = wm.colourPalette.get( "bgr" );
            b.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
            
            matchRules.timeLimit = 0; // time limit is now invalid
            
            matchOptionGotFlags = matchOptionGotFlags & ~(1 << b.userIndex ); // ... time limit option is now invalid
            
            // hide halves and draw rule for goal limit based matches
            
            
            GadgetWindow matchSetHalves = wm.windowNameMap.get( "matchSetHalves" );
            matchSetHalves.windowFlags |= GadgetWindow.F_Disabled;
            
            GadgetWindow matchSetDrawRule = wm.windowNameMap.get( "matchSetDrawRule" );
            matchSetDrawRule.windowFlags |= GadgetWindow.F_Disabled;
          }       
          break;
              
        } // switch( w.userIndex )
        
        // check select buttons
        
        Log.d( TAG, "wnd is " + window );
        
        String wname = window.internalName;
        Log.d( TAG, " >> wname = " + window.toString() + " > " + window.internalName );
        
        
          // Match values are picked by the same internal names as the league branch, including the
          // league-named wheels, but are written into matchRules.
          if( wname.equals( "sel1Half" ) ) { matchRules.numHalves = 1; }
          else if( wname.equals( "sel2Half" ) ) { matchRules.numHalves = 2; }
          else if( wname.equals( "selDrawNone"        ) ) { matchRules.drawRule = DrawRule.D_None; }
          else if( wname.equals( "selDrawExtraTime"   ) ) { matchRules.drawRule = DrawRule.D_ExtraTime; }
          else if( wname.equals( "selDrawGoldenGoal"  ) ) { matchRules.drawRule = DrawRule.D_GoldenGoal; }
          
          else if( wname.equals( "selSingles" ) ) 
          { 
            matchRules.bIsDoubles = false;
            
            GadgetPlayerSelGrid psg = (GadgetPlayerSelGrid)wm.windowNameMap.get( "matchPlayers" );
            psg.bDoubles = false;
            // Singles needs two player slots and doubles four; rebuilding the grid drops the old
            // selection, matching the cleared bit.
            psg.buildChildren( 2 );
            
            
            // config => need new players

            matchOptionGotFlags = matchOptionGotFlags & ~(1<<MIDX_PlayerSelect);  // player selection is now invalid
            
             
          }
          else if( wname.equals( "selDoubles" ) ) 
          {
            matchRules.bIsDoubles = true;
            
            GadgetPlayerSelGrid psg = (GadgetPlayerSelGrid)wm.windowNameMap.get( "matchPlayers" );
            psg.bDoubles = true;
            psg.buildChildren( 4 );
            
            matchOptionGotFlags = matchOptionGotFlags & ~(1<<MIDX_PlayerSelect);  // player selection is now invalid
          }
          
          else if( wname.equals( "leagueOptTimeLimitWheel" ) ) 
          {
            GadgetWheel wheel = (GadgetWheel)window;
            
            matchRules.timeLimit = (wheel.minValue-1 + wheel.curSel) * 60;
          }

          else if( wname.equals( "leagueOptGoalLimitWheel" ) ) 
          {
            GadgetWheel wheel = (GadgetWheel)window;
            
            matchRules.goalLimit = wheel.minValue-1 + wheel.curSel;
          }

          
          // Start is not shown when a player selector grid sent the event, so filling the last
          // player slot alone does not bring up Start.
          if( matchHaveFlags( matchOptionGotFlags ) )
          {
            
            if( !bIsPSG )
            {
              GadgetWindow matchOptStart  = wm.windowNameMap.get( "matchStart" ); 
              GadgetWindow optPanel = wm.windowNameMap.get( "matchOptionsPanel" ); 
              
              optPanel.switchContent( matchOptStart );
            }
          }
        
      } // else if( matchOptionMode == M_Match 
      else
      {
        // Option events only arrive in match or league mode; any other mode is treated as fatal.
        Log.e( TAG, " NOT SUPPORTED FOR THIS OPTION MODE! " + matchOptionMode );
        KickerUI.fatalError();
      }
      
      Log.d( TAG, " Match option got flags = " + String.format( "%02x", matchOptionGotFlags ) );

      // The target gadget lays itself out again after its text or colours changed.
      w.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
    }
  };
  
  
  
  /**
   * Accepts one of two complete league sets. With goal limit: name, singles/doubles, players, goal
   * limit and legs, that is 0x8F. With time limit: name, singles/doubles, players, time limit,
   * halves, draw rule and legs, that is 0xF7. Extra bits do not matter.
   */
  boolean leagueHaveFlags( int flags )
  {
    boolean ret = false;
    
    
    int playerBits =   BIT(LIDX_Name) | BIT(LIDX_PlayerSelect) | BIT(LIDX_SinglesOrDoubles) 
        | BIT(LIDX_GoalLimit) | BIT(LIDX_NumLegs);
    
    int matchBits =
        BIT( LIDX_Name ) | BIT( LIDX_TimeLimit )    | BIT( LIDX_PlayerSelect )
      | BIT( LIDX_SinglesOrDoubles )   | BIT( LIDX_NumHalves ) | BIT( LIDX_DrawRule )
      | BIT( LIDX_NumLegs ) ;    
    
    
    if( ((flags & playerBits) == playerBits) || 
        ((flags & matchBits) == matchBits ) ) ret = true;
    
    return ret;
  }
  
  /**
   * Match version: the goal-limit set needs players, singles/doubles and goal limit (0x07); the
   * time-limit set needs players, singles/doubles, halves, time limit and draw rule (0x3B).
   */
  boolean matchHaveFlags( int flags )
  {
    boolean ret = false;
    
    int playerBits = BIT( MIDX_PlayerSelect ) | BIT (MIDX_SinglesOrDoubles) | BIT(MIDX_GoalLimit);
    
    int matchBits = BIT(MIDX_PlayerSelect) | BIT(MIDX_SinglesOrDoubles) | BIT(MIDX_NumHalves) | BIT(MIDX_TimeLimit) | BIT(MIDX_DrawRule);
    
    if( ((flags & playerBits) == playerBits) || ((flags & matchBits) == matchBits )) ret = true;
    
    return ret;
  }
  
  
  /**
   * Single-bit mask for a bit position; BIT(3) is 8.
   */
  static int BIT( int bitno ) { return (1<<bitno); }
  
  
  /**
   * Turns the player selector's teams into a new league, builds the match plan, refreshes the
   * league screens and titles the overview with the entered league name.
   */
  UIEventHandler ev_createLeague = new UIEventHandler( "createLeague" )
  {
    
    @Override
    void onEvent( GadgetWindow window )
    {
      GadgetPlayerSelGrid psg = (GadgetPlayerSelGrid)wm.windowNameMap.get( "leaguePlayerSelector" );
      
      ArrayList<LeagueTeam> list = psg.extractTeamList();
      
      leagueState.teams = list.toArray( new LeagueTeam[ list.size() ] );
      
      leagueState.buildMatchList();
      
      leagueState.dumpMatchList();
      
      // Dispatched through the window manager by event name instead of calling ev_updateLeagueUI
      // directly.
      wm.dispatchGlobalEvent( null, "updateLeagueUI" );
      
      GadgetEdit leagueName = (GadgetEdit)wm.windowNameMap.get( "leagueNameEntry" );
      GadgetText leagueTableTitle = (GadgetText)wm.windowNameMap.get( "leagueProgressTitle" );
      leagueTableTitle.setText( "|^C|" + leagueName.getText() );
            
    }
  };

  
  
  /**
   * Rebuilds the league table, then fills the match-plan wheel with one summary gadget per
   * remaining match and shows the first remaining match as the next one.
   */
  UIEventHandler ev_updateLeagueUI = new UIEventHandler( "updateLeagueUI" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      
        GadgetLeagueTable lt = (GadgetLeagueTable)wm.windowNameMap.get( "leagueTable" );
        leagueState.buildLeagueTable();
        lt.populateFromLeague( leagueState );
        
        // Once no match remains, only the table is refreshed; the wheel and next-match summary
        // keep their previous contents.
        if( leagueState.matchPlan.size() == 0 ) return;
        
        // update match list wheel
        
        GadgetWheel wheel = (GadgetWheel)wm.windowNameMap.get( "matchPlanWheel" );
        
        // A new array each time, so the wheel holds exactly one entry per remaining match.
        wheel.enumWindows = new GadgetWindow[ leagueState.matchPlan.size() ];
        
        int mptr = 0;
        for( Match match : leagueState.matchPlan ) {
          GadgetMatchSummary wnd = (GadgetMatchSummary)wm.newGadgetFromString( "matchSummary" );
          
          // Each summary is built from the matchSummary factory, given its size and owner, laid
          // out and positioned before its match is attached.
          wnd.ncPos = new SBRect( 0, 0, 0.39f, 0.08f );
          wnd.owner = wm;
          wnd.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
          wnd.leagueTeam[0].bUseTeamPrefix = false;
          wnd.leagueTeam[1].bUseTeamPrefix = false;
          wm.computeScreenPos( wnd );         
          wnd.setMatch( match );
          
          
          wheel.enumWindows[mptr++] = wnd;
        }
        
        wheel.bDebugMode = true;
        wheel.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
        
        // advance match summary next match 
        
        GadgetMatchSummary wnd = (GadgetMatchSummary)wm.windowNameMap.get( "nextMatchSummary" );
        // The head of matchPlan is the match that ev_setupLeagueMatch will set up next.
        wnd.setMatch( leagueState.matchPlan.getFirst() );
        
        
       
      
    }
  };

  
  
  
  /**
   * Runs when a finished match is closed. A league with no matches left shows the winner
   * announcement and credits the title; otherwise the previous screen returns. Both paths then
   * leave the match UI.
   */
  UIEventHandler ev_continueAfterMatch = new UIEventHandler( "continueAfterMatch" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      // A match is now officially completed. What do we do next?
      
      if( matchOptionMode == M_League && leagueState.matchPlan.size() == 0 )
      {
        // league complete: show the league win announcement

        Log.e( TAG, " !!!! League has ended -- segue to league complete !!!" );
        
        
        GadgetWindow container = wm.windowNameMap.get( "matchContainer" );
        GadgetWindow leagueWinAnnounce = wm.windowNameMap.get( "announceLeagueWin" );
      
        container.switchContent( leagueWinAnnounce );        
        
        // update player league stats -- increment overall leagues won
        
        
        LeagueTeam t = leagueState.teamTable.getFirst();
        // The first entry of teamTable gets the title, with each of its players and any saved team
        // counted once.
        t.p1.careerStats.titlesWon++;
        
        if( t.p2 != null ) t.p2.careerStats.titlesWon++;
        
        if( t.realTeam != null ) t.realTeam.careerStats.titlesWon++;
        
        // Saved right away so the title counts persist.
        playerData.writeDatabase();         
        
      }
      else
      {
        GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
        // Returns to the screen that pushed the match, such as the league overview.
        mc.popContent();
      }
      
      // clean up match
      ev_exitMatchUI.onEvent( sender );
    }
  };

  
  
  UIEventHandler ev_leagueFinishedAnnounce = new UIEventHandler( "leagueFinishedAnnounceCompleted" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetWindow bottomBar = wm.windowNameMap.get( "matchBottomBar" );
      GadgetWindow leagueSummaryButton = wm.windowNameMap.get( "leagueSummaryButton" );
      
      bottomBar.switchContent( leagueSummaryButton );
      
    }
  };  

  
  
  UIEventHandler ev_needLeagueCompleteButton = new UIEventHandler( "needLeagueCompleteButton" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetLeagueTable finalTable = (GadgetLeagueTable)wm.windowNameMap.get( "finalLeagueTable" );
      
      finalTable.populateFromLeague( leagueState );
      
      // by now, league state should be updated. show the exit button
      
      GadgetWindow bottomBar = wm.windowNameMap.get( "matchBottomBar" );
      GadgetWindow exitButton = wm.windowNameMap.get( "leagueExitButton" );
      
      bottomBar.switchContent( exitButton );
      
    }
  }; 
  
  
  /**
   * Leaves the league: mainContent goes back to its first screen, the match container to the match
   * window, the bottom bar is emptied and the menu music restarts.
   */
  UIEventHandler ev_exitLeague = new UIEventHandler( "exitLeague" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
      // The first window of the content stack's first entry is the screen that was shown before
      // anything was pushed.
      GadgetWindow firstWindow = mc.contentStack.getFirst().getFirst(); // first window of the content stack
      mc.resetContent( firstWindow );              
      
      GadgetWindow mcont = wm.windowNameMap.get( "matchContainer" );
      GadgetWindow win = wm.windowNameMap.get( "matchWin" );
      GadgetWindow bb = wm.windowNameMap.get( "matchBottomBar" );
      
      
      
      mcont.resetContent( win );
      // The bar is emptied; resetting it to itself attached it to its own children.
      bb.switchContent( null );
      
      playMenuMusic();
      
    }
  };  
      
  
  
  /**
   * Shows the coin toss result: the continue button goes into the bottom bar and the sides are
   * swapped on half of the draws.
   */
  UIEventHandler ev_coinTossReveal = new UIEventHandler( "coinTossReveal" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetWindow bottomBar = wm.windowNameMap.get( "matchBottomBar" );
      GadgetWindow continueButton = wm.windowNameMap.get( "coinTossRevealContinueButton" );
      
      bottomBar.switchContent( continueButton );
      
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      
      // coin toss: randomly swap sides
      if( (random.nextInt( 65535 ) & 1) == 1 )
        matchWin.m.swapSides();
      
      GadgetLeagueTeam teamAContainer = (GadgetLeagueTeam)wm.windowNameMap.get( "coinTossTeamAContainer" );
      GadgetLeagueTeam teamBContainer = (GadgetLeagueTeam)wm.windowNameMap.get( "coinTossTeamBContainer" );
      
      // Filled after the possible swap, so the containers show the sides as they will actually
      // play.
      teamAContainer.team = matchWin.m.teamA;
      teamBContainer.team = matchWin.m.teamB;
    }
  };
  
  
  /**
   * Starts the match countdown and empties the bottom bar of the coin toss button.
   */
  UIEventHandler ev_startMatchCountdown = new UIEventHandler( "startMatchCountdown" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.setStage( GadgetMatch.Stage.S_Countdown );
      
      GadgetWindow bottomBar = wm.windowNameMap.get( "matchBottomBar" );
      bottomBar.switchContent( null );
    }
  };
  
  
  /**
   * Loads the next planned league match into the match window; leagueState.update receives the
   * match when it is completed and the league screens are refreshed.
   */
  UIEventHandler ev_setupLeagueMatch = new UIEventHandler( "setupLeagueMatch" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      // Requires a non-empty matchPlan. The match is not taken off the plan here; the completion
      // callback hands it to leagueState.update.
      final Match nextMatch = leagueState.matchPlan.getFirst();
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      // Counted before the match is played; a value of 1 marks the league's last match.
      int matchesLeft = leagueState.matchPlan.size();
      
      matchWin.bCanPlayAgain = false;
      matchWin.m = nextMatch;
      
      Log.e( TAG, "League match setup>> for gadget " + matchWin );
      
      matchWin.onMatchCompleted = new Runnable() { public void run()
      {
        leagueState.update( nextMatch );
        wm.dispatchGlobalEvent( null, "updateLeagueUI" );
      } };
      
      matchWin.resetMatch();
      
      // last match of the league: keep the menu music off on exit
      if( matchesLeft == 1 ) matchWin.bRestoreMainMenuMusicOnExit = false;
    }
  };
  
  
  /**
   * Builds a match from the player selector grid and the current matchRules, and records wins and
   * losses in career stats when it finishes.
   */
  UIEventHandler ev_setupMatch = new UIEventHandler( "setupMatch" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      final GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      GadgetPlayerSelGrid psg = (GadgetPlayerSelGrid)wm.windowNameMap.get( "matchPlayers" );
      
      matchWin.bCanPlayAgain = true;
      matchWin.m = new Match();
      matchWin.m.teamA = new LeagueTeam();
      matchWin.m.teamB = new LeagueTeam();
      
      // Singles reads grid slots 0 and 1; doubles reads slots 0–1 for side A and 2–3 for side B,
      // along with the saved teams picked in the grid.
      if( !matchRules.bIsDoubles )
      {
        matchWin.m.teamA.p1 = ((GadgetPlayerButton)psg.childWindows.get( 0 )).player;
        matchWin.m.teamB.p1 = ((GadgetPlayerButton)psg.childWindows.get( 1 )).player;
      }
      else
      {
        matchWin.m.teamA.realTeam = psg.teamSel[0];
        matchWin.m.teamB.realTeam = psg.teamSel[1];
        matchWin.m.teamA.p1 = ((GadgetPlayerButton)psg.childWindows.get( 0 )).player;
        matchWin.m.teamA.p2 = ((GadgetPlayerButton)psg.childWindows.get( 1 )).player;
        matchWin.m.teamB.p1 = ((GadgetPlayerButton)psg.childWindows.get( 2 )).player;
        matchWin.m.teamB.p2 = ((GadgetPlayerButton)psg.childWindows.get( 3 )).player;
      }
      
      // Shared reference, not a copy.
      matchWin.m.rules = matchRules;
      
      // update career stats of the winner and loser
      matchWin.onMatchCompleted = new Runnable() { public void run()
      {
        Match m = matchWin.m;
        
        // Only a decided score changes career stats; with equal scores neither branch runs and no
        // wins or losses are counted, though the database is still written.
        if( m.teamAScore > m.teamBScore )
        {
          if( m.teamA.realTeam != null ) m.teamA.realTeam.careerStats.numWins++;
          if( m.teamB.realTeam != null ) m.teamB.realTeam.careerStats.numLosses++;
          
          m.teamA.p1.careerStats.numWins++;
          if( m.teamA.p2 != null ) m.teamA.p2.careerStats.numWins++;
          
          m.teamB.p1.careerStats.numLosses++;
          if( m.teamB.p2 != null ) m.teamB.p2.careerStats.numLosses++;
        }
        else if( m.teamBScore > m.teamAScore )
        {
          if( m.teamA.realTeam != null ) m.teamA.realTeam.careerStats.numLosses++;
          if( m.teamB.realTeam != null ) m.teamB.realTeam.careerStats.numWins++;
          
          m.teamB.p1.careerStats.numWins++;
          if( m.teamB.p2 != null ) m.teamB.p2.careerStats.numWins++;
          
          m.teamA.p1.careerStats.numLosses++;
          if( m.teamA.p2 != null ) m.teamA.p2.careerStats.numLosses++;
        }
        
        playerData.writeDatabase();
      } };
      
      matchWin.resetMatch();
    }
  };
  
  
  /**
   * Sets up a quick match between two guest players with fixed rules and starts straight at the
   * countdown.
   */
  UIEventHandler ev_setupQuickMatch = new UIEventHandler( "setupQuickMatch" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      matchOptionMode = M_QuickMatch;
      
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      // No completion callback, so a quick match updates no career stats.
      matchWin.onMatchCompleted = null;
      matchWin.bCanPlayAgain = true;
      
      Match m = new Match();
      
      m.teamA = new LeagueTeam();
      m.teamA.name = instance.locale.resolve( "$(homeSide)" );
      m.teamA.p1 = new Player();
      m.teamA.p1.name = instance.locale.resolve( "$(player) 1" );
      m.teamA.p1.image = SBTextureFileCache.get( "gfx/Button_Player Guest_.png" );
      
      m.teamB = new LeagueTeam();
      m.teamB.name = instance.locale.resolve( "$(awaySide)" );
      m.teamB.p1 = new Player();
      m.teamB.p1.name = instance.locale.resolve( "$(player) 2" );
      m.teamB.p1.image = SBTextureFileCache.get( "gfx/Button_Player Guest_.png" );
      
      // First to 6 goals in one half, no time limit, no draw rule and no coin toss.
      m.rules.drawRule = DrawRule.D_None;
      m.rules.goalLimit = 6;
      m.rules.numHalves = 1;
      m.rules.timeLimit = 0;
      m.rules.haveCoinToss = false;
      
      matchWin.m = m;
      // Starting at the countdown stage skips the coin toss.
      matchWin.resetMatch( GadgetMatch.Stage.S_Countdown );
      
      Log.e( TAG, "Quick match setup>> for gadget " + matchWin );
    }
  };
  
  
  /**
   * Hands leaving the match screen to the match gadget.
   */
  UIEventHandler ev_exitMatchUI = new UIEventHandler( "exitMatchUI" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.exitMatchUI();
    }
  };
  
  
  /**
   * Resets the current match and shows the match screen again in mainContent.
   */
  UIEventHandler ev_restartMatch = new UIEventHandler( "restartMatch" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.resetMatch();
      
      GadgetWindow match = wm.windowNameMap.get( "match" );
      GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
      mc.switchContent( match );
    }
  };
  
  
  UIEventHandler ev_toggleMatchPause = new UIEventHandler( "toggleMatchPause" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.togglePause();
    }
  };
  
  
  UIEventHandler ev_resumeNextMatchHalf = new UIEventHandler( "resumeNextMatchHalf" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.resumeNextMatchHalf();
    }
  };
  
  
  UIEventHandler ev_matchSwitchSides = new UIEventHandler( "matchSwitchSides" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.raiseSwitchSidesUI();
    }
  };
  
  
  /**
   * Clears the dirty mark after a save or discard so checkUnsavedPlayer stops warning.
   */
  UIEventHandler ev_clearPlayerDirtyFlag = new UIEventHandler( "clearPlayerDirtyFlag" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      if( curEditPlayer != null ) curEditPlayer.bDirty = false;
    }
  };
  
  
  UIEventHandler ev_clearTeamDirtyFlag = new UIEventHandler( "clearTeamDirtyFlag" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      if( curEditTeam != null ) curEditTeam.bDirty = false;
    }
  };
  
  
  /**
   * Fills the statistics view with the edited player's career numbers; new players have no
   * statistics, so the handler returns early for them.
   */
  UIEventHandler ev_setupPlayStats = new UIEventHandler( "setupPlayStats" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      if( curEditPlayer == null )
      {
        Log.e( TAG, "setupPlayStats: no cureditplayer - launched from new player ui?" );
        return;
      }
      
      GadgetWindow holder = wm.windowNameMap.get( "playerEditContentHolder" );
      // When the statistics view is what the holder shows, it is replaced by the save/delete
      // button if the player has unsaved changes, or by the delete button if not.
      if( holder.childWindows.getFirst() == wm.windowNameMap.get( "playerStats" ) )
      {
        String buttonName = curEditPlayer.bDirty ? "playerSaveDeleteButton" : "playerDeleteButton";
        holder.switchContent( wm.windowNameMap.get( buttonName ) );
      }
      
      GadgetText numWins = (GadgetText)wm.windowNameMap.get( "playerStatsNumWins" );
      // Each label is its layout text followed by the number; a layout text "Wins: " and 3 wins
      // give "Wins: 3".
      numWins.setText( numWins.originalText + curEditPlayer.careerStats.numWins );
      numWins.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText numDefeats = (GadgetText)wm.windowNameMap.get( "playerStatsNumDefeats" );
      numDefeats.setText( numDefeats.originalText + curEditPlayer.careerStats.numLosses );
      numDefeats.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText titlesWon = (GadgetText)wm.windowNameMap.get( "playerStatsTitlesWon" );
      titlesWon.setText( titlesWon.originalText + curEditPlayer.careerStats.titlesWon );
      titlesWon.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText bestStreak = (GadgetText)wm.windowNameMap.get( "playerStatsBestWinStreak" );
      bestStreak.setText( bestStreak.originalText + curEditPlayer.careerStats.bestWinningStreak );
      bestStreak.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText hatTricks = (GadgetText)wm.windowNameMap.get( "playerStatsNumHatTricks" );
      hatTricks.setText( hatTricks.originalText + curEditPlayer.careerStats.numHatTricks );
      hatTricks.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
    }
  };
  
  
  /**
   * Same as ev_setupPlayStats for the edited team, reusing the player statistics gadgets for the
   * team's numbers.
   */
  UIEventHandler ev_setupTeamStats = new UIEventHandler( "setupTeamStats" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      if( curEditTeam == null )
      {
        Log.e( TAG, "setupTeamStats: no curEditTeam - launched from new team ui?" );
        return;
      }
      
      GadgetWindow holder = wm.windowNameMap.get( "teamEditOptionsPanel" );
      if( holder.childWindows.getFirst() == wm.windowNameMap.get( "playerStats" ) )
      {
        String buttonName = curEditTeam.bDirty ? "teamSaveDeleteButton" : "teamDeleteButton";
        holder.switchContent( wm.windowNameMap.get( buttonName ) );
      }
      
      GadgetText numWins = (GadgetText)wm.windowNameMap.get( "playerStatsNumWins" );
      numWins.setText( numWins.originalText + curEditTeam.careerStats.numWins );
      numWins.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText numDefeats = (GadgetText)wm.windowNameMap.get( "playerStatsNumDefeats" );
      numDefeats.setText( numDefeats.originalText + curEditTeam.careerStats.numLosses );
      numDefeats.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText titlesWon = (GadgetText)wm.windowNameMap.get( "playerStatsTitlesWon" );
      titlesWon.setText( titlesWon.originalText + curEditTeam.careerStats.titlesWon );
      titlesWon.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText bestStreak = (GadgetText)wm.windowNameMap.get( "playerStatsBestWinStreak" );
      bestStreak.setText( bestStreak.originalText + curEditTeam.careerStats.bestWinningStreak );
      bestStreak.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
      
      GadgetText hatTricks = (GadgetText)wm.windowNameMap.get( "playerStatsNumHatTricks" );
      hatTricks.setText( hatTricks.originalText + curEditTeam.careerStats.numHatTricks );
      hatTricks.onUIEvent( GadgetWindow.UIEvent.EV_OnResize );
    }
  };
  
  
  UIEventHandler ev_resumeGoalFromGoal = new UIEventHandler( "resumeGoalFromGoal" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.continueFromGoalSeq();
    }
  };
  
  
  UIEventHandler ev_onGoalAnnounced = new UIEventHandler( "goalAnnounceCompleted" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetMatch matchWin = (GadgetMatch)wm.windowNameMap.get( "matchWin" );
      matchWin.onGoalAnnounceComplete();
    }
  };
  
  
  /**
   * Steps to the next locale and wraps; with 2 locales the index goes 0, 1, 0.
   */
  UIEventHandler ev_switchLanguage = new UIEventHandler( "switchLanguage" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      curLocaleIndex = (curLocaleIndex + 1) % locale.numLocales();
      
      String countryCode = locale.getCountryCode( curLocaleIndex );
      Log.d( TAG, "locale index : " + curLocaleIndex + " code =" + countryCode );
      
      locale.setCountryCode( countryCode );
      
      // re-layout with the new language
      wm.setDisplaySize( wm.displayWidth, wm.displayHeight );
    }
  };
  
  
  /**
   * Toggles music on or off and shows the matching localized text on the audio button.
   */
  UIEventHandler ev_toggleAudio = new UIEventHandler( "toggleAudio" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      GadgetButton audioButton = (GadgetButton)wm.windowNameMap.get( "toggleAudio" );
      
      // XOR with true flips the flag.
      bAudioEnable ^= true;
      audioButton.setText( bAudioEnable ? "$(audioEnabled)" : "$(audioDisabled)" );
      
      if( bAudioEnable ) unmuteAudio();
      else muteAudio();
      
      Log.d( TAG, "audio: " + (bAudioEnable ? "ENABLED" : "DISABLED") );
    }
  };
  
  
  UIEventHandler ev_showInstructions = new UIEventHandler( "showInstructions" )
  {
    
    @Override
    void onEvent( GadgetWindow sender )
    {
      // Title and page address both come from the current locale, so they follow the chosen
      // language.
      WebViewDialog.start( locale.resolve( "$(instructionsTitle)" ), locale.resolve( "$(instructionsUrl)" ) );
    }
  };
  
  
  
  void f_testGallerySelector()
  {
    // Only logs a message.
    Log.i( TAG, "UNF! in f_testGallerySelector : although no one implemented me" );
  }
  
  /**
   * Imports an image from a content URI into the app's private files, scaled to fit maxWidth by
   * maxHeight. It returns the absolute path of the written file, or null when decoding or writing
   * fails.
   */
  String importExternalImage( Uri uri, String dstName, int maxWidth, int maxHeight )
  {
    Log.d( TAG, "importing image: " + uri + " to temp" );
    
    // import to internal file directory (so either player or team import can build on this)
    
    try
    {
      Bitmap bm = MediaStore.Images.Media.getBitmap( FullscreenActivity.instance.getContentResolver(), uri );
      
      if( bm == null )
      {
        Log.e( TAG, "ERROR opening : " + uri );
        return null;
      }
      
      // fit within maxWidth x maxHeight, keeping the aspect ratio
      
      float fw = bm.getWidth();
      float fh = bm.getHeight();
      
      // Width is fitted first, then height. 2000 x 1000 into 512 x 512 gives 512 x 256; 400 x 1000
      // gives 204.8 x 512, cut to 204 x 512 by the int cast below.
      if( fw > maxWidth )
      {
        float scal = maxWidth / fw;
        fw = maxWidth; 
        fh = fh * scal;
      }
      
      if( fh > maxHeight )
      {
        float scal = maxHeight / fh;
        fh = maxHeight;
        fw = fw * scal;
      }
      
      Log.d( TAG, "   >> Original size: " + bm.getWidth() + ", " + bm.getHeight() + "   import size: " + fw + ", " + fh );
      
      // The false argument turns off bilinear filtering when scaling.
      Bitmap scaledBitmap = Bitmap.createScaledBitmap( bm, (int)fw, (int)fh, false );
      
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // PNG compression is lossless, so the quality argument does not change the result.
      scaledBitmap.compress( Bitmap.CompressFormat.PNG, 100, baos );
      
      
      // The source bitmap can be recycled once the scaled copy has been encoded.
      bm.recycle();
      
      // write to file
      
      FileOutputStream fos = SBDraw.context.openFileOutput( dstName, Context.MODE_PRIVATE );
      
      fos.write( baos.toByteArray() );
      fos.close();
      
      scaledBitmap.recycle();
      
    }
    catch( Exception e )
    {
      Log.e( TAG, "Exception!", e );
      return null;
    }
    
    return SBDraw.context.getFilesDir() + "/" + dstName;
    
  }
  
  
  
  //
  // PLAYER EDIT VARS
  //  
  
  public GadgetPlayerSelGrid curPlayerSelGrid = null;
  /**
   * Animated menu background; onGLInit and setBackgroundImage install it as the window manager's
   * background runnable.
   */
  BackgroundRenderer updateBackground = new BackgroundRenderer();










  //
  // TEAM EDITOR VARS
  //
  
  public Team curEditTeam = null;
  
  
  
  /**
   * Window style that draws a white frame around a window after it renders.
   */
  class KickerFrame implements IWindowStyle
  {

    static final int borderThickness = 2;
    
    @Override
    public void preRender( GadgetWindow wnd, SBRect r )
    {
    }
    
    @Override
    public void postRender( GadgetWindow wnd, SBRect r )
    {
      // Four strips of borderThickness pixels, arranged so that no corner pixel is covered twice:
      // top and right stop 2 short at one end, bottom and left start 2 in.
      SBDraw.blendMode( BlendMode.GL_Decal );
      SBDraw.drawRect( SBRect.rmake( r.x, r.y, r.w-borderThickness, borderThickness ), SBPalette.White );
      SBDraw.drawRect( SBRect.rmake( r.x2()-borderThickness, r.y, borderThickness, r.h-borderThickness ), SBPalette.White );
      SBDraw.drawRect( SBRect.rmake( r.x+borderThickness, r.y2()-borderThickness, r.w-borderThickness, borderThickness ), SBPalette.White );
      SBDraw.drawRect( SBRect.rmake( r.x, r.y+borderThickness, borderThickness, r.h-borderThickness ), SBPalette.White );
    }
    
  }
  
  
  
 /**
  * League layouts that debugMockLeague can build for testing.
  */
 enum MockLeagueMode
 {  
   T_Fast,
   T_Doubles,
   T_Singles,
   T_MixedTeamsAndDoubles,
   T_RealTeams,
 }; 
  
 /**
  * Fixed to real teams, so debugMockLeague only builds leagues of saved teams unless this value is
  * changed.
  */
 final MockLeagueMode mockLeagueMode = MockLeagueMode.T_RealTeams;
  
  
  /**
   * Builds a test league without the option screens: teams come from the mode chosen in
   * mockLeagueMode, default rules are filled in, and the view moves to the coin toss.
   */
  void debugMockLeague()
  {
    matchOptionMode = M_League;
    
    ArrayList<LeagueTeam> list = new ArrayList<LeagueTeam>();
    
    switch( mockLeagueMode )
    {
      case T_Doubles:
      {
        // consecutive singles players paired into doubles
        
        Player lastPlayer = null;
        // Each player is paired with the one before it, so pairs overlap: players A, B, C, D give
        // (B, A), (C, B), (D, C), three teams.
        for( Player p : playerData.playerList )
        {
          if( lastPlayer != null )
          {
           
            LeagueTeam lt = new LeagueTeam();
            
            lt.p1 = p;
            lt.p2 = lastPlayer;
            list.add( lt );
            
          }

          lastPlayer = p;
        }
      }
      break;
      
      case T_Fast:
      {
        // consecutive singles players paired into doubles
        
        Player lastPlayer = null;
        
        // Same overlapping pairing, stopped through the labelled break once two teams exist.
        pairing: 
        for( Player p : playerData.playerList )
        {
          if( lastPlayer != null )
          {
           
            LeagueTeam lt = new LeagueTeam();
            
            lt.p1 = p;
            lt.p2 = lastPlayer;
            list.add( lt );
            
            // just 2 teams needed for a quick test
            if( list.size() == 2 ) break pairing;
            
          }

          lastPlayer = p;
        }
      }
      break;      
      
      case T_Singles:
      {
        for( Player p : playerData.playerList )
        {
          LeagueTeam lt = new LeagueTeam();
          lt.p1 = p;
          list.add( lt );
        }
      }
      break;
      
      case T_MixedTeamsAndDoubles:
      {
        // all teams plus consecutive non-team players
        
        for( Team t : playerData.teamList )
        {
          LeagueTeam lt = new LeagueTeam();
          
          lt.p1 = t.p1;
          lt.p2 = t.p2;
          
          lt.name = t.name;
          lt.realTeam = t;
          
          list.add( lt );
        }
        
        Player lastP = null;
        for( Player p : playerData.playerList )
        {
          // Players in a saved team are already included through the team list, so only players
          // without a team are paired.
          if( p.team != null ) continue;
          
          if( lastP != null )
          {
           
            LeagueTeam lt = new LeagueTeam();
            
            lt.p1 = p;
            lt.p2 = lastP;
            
            list.add( lt );
          }
          
          lastP = p;
        } // next player
        
      }
      break;
      
      case T_RealTeams:
      {
        for( Team t : playerData.teamList )
        {
          LeagueTeam lt = new LeagueTeam();
          
          lt.p1 = t.p1;
          lt.p2 = t.p2;
          
          lt.name = t.name;
          lt.realTeam = t;
          
          
          list.add( lt );
        }        
      }
      break;
      
    }

    // Ok, now apply basic params to the leaguestate
      
    leagueState.teams = list.toArray( new LeagueTeam[ list.size() ] );

    // also create default goal/time etc. for league    

    leagueState.config.timeLimit = 10;
    // timeLimit is set to 10 here directly, whereas the option wheels store their value times 60.
    leagueState.config.goalLimit = 0;
    leagueState.config.numHalves = 2;
    leagueState.numLegs = 2;  

    // Plan is built after the teams and config are in place.
    leagueState.buildMatchList();
    leagueState.dumpMatchList();
    
    wm.dispatchGlobalEvent( null, "updateLeagueUI" );
    
    
    // Set league placeholder & go to the coin toss
    
    GadgetText leagueProgressTitle = (GadgetText)wm.windowNameMap.get( "leagueProgressTitle" );
    leagueProgressTitle.setText( "|^C|Programmer's debug league" );
    
    
    GadgetButton coinTossMatchBtn = (GadgetButton)wm.windowNameMap.get( "coinTossBtn" );
    
    GadgetWindow contentHolder = wm.windowNameMap.get( "mainContent" );
    // Pushes the content behind the coin toss button onto mainContent.
    contentHolder.pushContent( coinTossMatchBtn.contentHolder );
    
  }
  

  
  /**
   * Only records the size; onUpdate applies it at the start of its next run.
   */
  void simulateDisplayChange( int newW, int newH )
  {
    bSimulateDisplayChange = true;
    simulateDispW = newW;
    simulateDispH = newH;
    
  }
  

  
  
  
  
  
  
  
  /**
   * Null brings back the animated background; any texture replaces it and turns the animation off.
   */
  public void setBackgroundImage( SBTexture tex )
  {
    wm.setBackgroundImage( tex );
    
    if( tex == null ) 
    { 
      wm.backgroundRunnable = updateBackground;
    }
    else
    {
      wm.backgroundRunnable = null;
    }
  }
  
  
  //
  // INSTANCE DATA
  //
  
  
  Random random = new Random();
  
  
  /**
   * Real display size from onSurfaceChanged; it can differ from wm.displayWidth/Height while a
   * size is being simulated.
   */
  int dispW, dispH;
  
  
  /**
   * Logs the error with a stack trace, then shows a dialog whose button ends the process with exit
   * code 1.
   */
  public static void fatalError() { fatalError( "" ); }
  public static void fatalError( final String errorString ) 
  { 
    Log.e(TAG, "FATAL ERROR : exitting\n" + errorString + "\n" + SBUtil.stackTrace() );
    
    // Posted to the main looper because the dialog must be built on the UI thread, while callers
    // can be on the rendering thread.
    new Handler( Looper.getMainLooper() ).post( new Runnable() {
        @Override public void run() 
      { 
        final AlertDialog.Builder m = new AlertDialog.Builder( SBDraw.context );
        m.setMessage( "Fatal error:\n" +  errorString );
        m.setCancelable( true );
        m.setPositiveButton( "exit", new DialogInterface.OnClickListener() {
          
          
          @Override
          public void onClick( DialogInterface dialog, int which )
          {
            System.exit( 1 );
          }
        } );
        
        m.create().show();
        
      } } );
      
  }

  
  


  /**
   * Queues function to run once, no earlier than delay milliseconds from now.
   */
  public static void scheduleFunction( Runnable function, long delay )
  {
    long deadline = SBUtil.getMillisecs() + delay;
    SchedFunc sf = new SchedFunc();
    sf.r = function;
    sf.deadline = deadline;
    
    schedFuncs.add( sf );
    
  }
  
  
  /**
   * Runs at most one due function per call, which is once per frame from onUpdate.
   */
  static void updateScheduledFunctions()
  {

    long now = SBUtil.getMillisecs();
      
    // run at most one due function per call
    for( SchedFunc sf : schedFuncs )
    {
      if( now >= sf.deadline ) {
        
        sf.r.run();
        schedFuncs.remove( sf );
        // The break right after remove stops the for-each loop, so the iterator never moves on
        // over the list it has just changed.
        break;
      }
    }
    
  }
  
  
  //
  // GOAL COUNTER
  //
  
  public int p1Score = 0,p2Score = 0;
  /**
   * Set by the goal counter listener on each reported goal; resetGoalCount clears it.
   */
  public boolean bGoalScoreAck = false;

  
  /**
   * bDebugOverlay draws the debug consoles; bSimulateDisplayChange asks onUpdate to apply the
   * simulated size.
   */
  boolean bDebugOverlay = false;
  boolean bSimulateDisplayChange = false;
  
  
  //
  // VIDEO STUFF
  //
  boolean bFullscreenVideo = false;
  /**
   * Video playback state: videoPlayer plays into videoTex through mSurface, and bFullscreenVideo
   * makes onUpdate draw the video instead of the UI.
   */
  MediaPlayer videoPlayer = null;
  SBTexture videoTex = new SBTexture();
  /**
   * Set by onFrameAvailable when a new frame is waiting and cleared once onUpdate has pulled it
   * into the texture.
   */
  boolean updateSurface = false;
  SurfaceTexture mSurface;
  String videoRequest = null;
  
  
  /**
   * Draws the animated menu background: a slice of a wide image that scrolls left and right,
   * additive camera flashes over the crowd band, and a logo in the bottom-right corner.
   */
  class BackgroundRenderer implements Runnable
  {

    /**
     * One flash: pos in background-image pixels, ttl as remaining frames, and scal as a size
     * factor.
     */
    class Flash
    {
      vec2 pos;
      int ttl;
      float maxB; // max brightness
      float scal;
    }
    
    
    /**
     * Flashes fade over maxTTL frames; two are active at once.
     */
    final int maxTTL = 10;
    final int maxFlashes = 2;
    
    Flash[] flashes = new Flash[ maxFlashes ];
    
    SBRect dispRect;
    SBTexture backgroundImage = null;
    
    /**
     * Horizontal scroll offset in image pixels added to the source rectangle; velX is the step per
     * frame, +1 or -1.
     */
    float curX = 0; // left side for now
    float velX = 1;
    SBRect carromcoDrawRect;
    SBTexture carromco;
    SBTexture camFlash;
    
    /**
     * Source rectangle in image pixels that matches the display's aspect ratio; computed in init.
     */
    SBRect backgroundUVRect;
    
    
    
    BackgroundRenderer()
    {
      carromco = new SBTexture( "gfx/Carromco Logo.png" );
      camFlash = new SBTexture( "gfx/camFlash.png" );
      
    }
    
    /**
     * Places a flash at a random x across the image and a y in the band from 52% to 73% of the
     * image height, and picks its brightness and a size factor of 1 or more.
     */
    void randCamFlashPos( Flash flash )
    {
      float minY = backgroundImage.height * 0.52f;
      
      float y = SBUtil.frand( backgroundImage.height * (0.73f - 0.52f) ) + minY;
      flash.pos = new vec2( SBUtil.frand( backgroundImage.width ), y );
      
      flash.maxB = SBUtil.frand( 0.3f ) + 0.2f;
      flash.scal = 1 + SBUtil.frand( 10 );
      
    }
    
    
    
    
    /**
     * Maps an image-pixel position to screen pixels through the current scrolled slice. Slice x 0,
     * width 1820, curX 100 and position x 1010 give (1010 - 100) / 1820 * 1920 = 960 on a
     * 1920-wide display.
     */
    vec2 uvToScreenSpace( vec2 v )
    {
      float uvW = backgroundUVRect.w;
      float uvH = backgroundUVRect.h;
      
      float uvX = backgroundUVRect.x + curX;
      float uvY = backgroundUVRect.y;
      
      vec2 ret = new vec2();
      
      ret.x = ((v.x-uvX) / uvW) * dispW;
      ret.y = ((v.y-uvY) / uvH) * dispH;
      
      return ret;
    }
    
    
    
    /**
     * Texture coordinates for the four corners, filled each frame by run.
     */
    final float[] uvs = new float[ 4*2 ]; // cooked from the backgroundRect, nudged with curX
    
    /**
     * Loads the image on first use and fits the source slice to the display; it runs again after
     * each display size change through the listener registered in onGLInit.
     */
    void init()
    {
      if( backgroundImage == null ) {
        backgroundImage = new SBTexture( "gfx/01_Main_menu.png" );
        backgroundImage.bind();
      }
      
      dispRect = new SBRect( 0,0, dispW, dispH );  // target screen size
      
      // Candidate 1 uses the full image width and derives the height from the display ratio;
      // candidate 2 uses the full height. For a 2048 x 1024 image on 1920 x 1080, candidate 1 is
      // 1152 high, taller than the image, so candidate 2, about 1820 wide, is chosen.
      SBRect dstR1 = new SBRect( 0,0, backgroundImage.width, backgroundImage.width * dispH / dispW );
      
      SBRect dstR2 = new SBRect( 0,0, backgroundImage.height * dispW / dispH, backgroundImage.height );
      
      // use the full width unless that overflows the image height
      
      backgroundUVRect = dstR1.h > backgroundImage.height ? dstR2 : dstR1;
      
      
      for( int i=0; i<flashes.length; i++ ) {
        flashes[i] = new Flash();
        randCamFlashPos( flashes[i] );
        // Random starting lifetimes keep the flashes out of step with each other.
        flashes[i].ttl = (int)(SBUtil.frand( maxTTL+1 ));
      }
      
      carromco.bind();
      // The logo is drawn 10% of the display width wide at its own aspect ratio; 1920 wide gives
      // 192 pixels.
      float aspect = (float)carromco.height / carromco.width;
      
      float targetWidth = dispW * 0.1f;
      float targetHeight = targetWidth * aspect;
      
      carromcoDrawRect = new SBRect( dispW - targetWidth, dispH - targetHeight, targetWidth, targetHeight );
      
    }
    
    

    
    /**
     * Draws one frame of the background and moves the scroll on by one step.
     */
    @Override
    public void run()
    {
      
      if( backgroundImage == null )
      {
        init();
      }
      
      
      SBDraw.blendMode( BlendMode.GL_Decal );
      
      // uvs from backgroundUVRect nudged by curX
      
      uvs[0] = backgroundUVRect.x + curX;
      // Corners in the order top-left, bottom-left, bottom-right, top-right, each shifted by curX.
      uvs[1] = backgroundUVRect.y;
      uvs[2] = backgroundUVRect.x + curX;
      uvs[3] = backgroundUVRect.y2();
      
      uvs[4] = backgroundUVRect.x2() + curX;
      uvs[5] = backgroundUVRect.y2();
      uvs[6] = backgroundUVRect.x2() + curX;
      uvs[7] = backgroundUVRect.y;

      for( int i=0; i<4; i++ )
      {
        // Divides by the image size to turn pixels into 0–1 texture coordinates.
        uvs[i*2] /= backgroundImage.width;
        uvs[i*2+1] /= backgroundImage.height;
      }      
      

      SBDraw.drawTexture( dispRect, backgroundImage, uvs, SBPalette.White );
      
      // draw camera flashes
      
      SBDraw.blendMode( BlendMode.GL_Additive );
      
      for( int i=0; i<flashes.length; i++ )
      {
        Flash fl = flashes[i];
        // A new random factor each frame makes the flash size flicker between 2% and 4% of the
        // slice height times the flash's own factor.
        final float scal = 0.02f + SBUtil.frand( 0.02f );
        float flSize = backgroundUVRect.h * scal * fl.scal;
        float flSizeH = flSize * 0.5f;
        
        vec2 p = uvToScreenSpace( fl.pos );
        
        SBRect r = SBRect.rmake( p.x - flSizeH, p.y - flSizeH, flSize, flSize );
        
        // Brightness falls linearly with ttl: 10 gives 1.0 and 0 gives 0.0.
        float b = (float)fl.ttl / (float)maxTTL;
        
        vec4 col = vec4.rmake( b, b, b, 1 );
        
        SBDraw.drawTexture( r, camFlash, col );
        
        fl.ttl--;
        
        // After fading out, the flash restarts at full brightness in a new position.
        if( fl.ttl < 0 )
        {
          fl.ttl = maxTTL;
          
          randCamFlashPos( fl );
          
        }
        
      }
      
      SBDraw.blendMode( BlendMode.GL_Alpha );
      SBDraw.drawTexture( carromcoDrawRect, carromco, SBPalette.White );
      
      
      curX += velX;
      
      // Clamp to the right side when scrolling right
      // ... or 0 when scrolling left
      
      if( velX > 0 )
      {
        // Bounces at the image edges. With a 2048-wide image and a 1820-wide slice, curX stops at
        // 228 and then runs back to 0.
        if( curX + backgroundUVRect.x2() >= backgroundImage.width )
        {
          curX = backgroundImage.width - backgroundUVRect.w;
          velX = -1;
        }
      }
      else if( velX < 0 )
      {
        if( curX < 0 )
        {
          curX = 0;
          velX = 1;
        }
      }
    }
    
  }
  
  
      /**
       * Shader for the external OES texture that receives the video frames.
       */
      SBShader oesShader = new SBShader( "texturesolidcol_ExtOES.shader" );
      

  
  /**
   * Only records the request; onUpdate starts it, so the video texture is created in the same
   * place the frame is drawn.
   */
  void playFullscreenVideo( String name )
  {
    // started on the next update
    videoRequest = name;
  }
  
  /**
   * Opens the asset, routes the player's output into a new external texture through a
   * SurfaceTexture and prepares playback. On a load failure bFullscreenVideo is cleared so the UI
   * shows at once.
   */
  void startFullscreenVideo( String name )
  {
    bFullscreenVideo = true;
    
    AssetManager am = SBDraw.context.getAssets();
    
      
    
  
    // A player left from an earlier video is reused; the completion listener releases it and nulls
    // the field, so the next video creates a fresh one.
    if( videoPlayer == null )
    {
      videoPlayer = new MediaPlayer();

      videoPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
      {

        @Override
        public void onCompletion( MediaPlayer mp )
        {
          bFullscreenVideo = false;
          // The player is not needed once the video has played.
          mp.release();
          videoPlayer = null;
          Log.e( TAG, " fullscreen video finished" );
        }
      } );

      // Playback begins once the player reports it is prepared.
      videoPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
      {

        @Override
        public void onPrepared( MediaPlayer mp )
        {
          videoPlayer.start();
          Log.e( TAG, " fullscreen video prepared" );
        }
      } );
    }
    
    Log.d( TAG,  "playFullscreenVideo: " + name );
    AssetFileDescriptor afd;
    try
    {
      afd = am.openFd( name );
      videoPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
      afd.close();
    }
    catch( Exception ex )
    {
      // Without the video the menu comes up at once.
      Log.e( TAG, "Cannot open video " + name, ex );
      bFullscreenVideo = false;
      return;
    }
    
    // MediaPlayer frames reach an external OES texture through SurfaceTexture. That texture must
    // be drawn with oesShader, which samples external textures.
    videoTex.textureBindType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    videoTex.initNewTexture( true );
    videoTex.setSamplingMode( true );
    
    // The SurfaceTexture wraps the GL texture handle, and its frame callback comes back to
    // onFrameAvailable.
    mSurface = new SurfaceTexture( videoTex.mHandle );
    mSurface.setOnFrameAvailableListener( this );
    Surface s = new Surface( mSurface );
    videoPlayer.setSurface( s );
    
    s.release();
    
    try
    {
      videoPlayer.prepare();
    } catch( Exception e ) {
      Log.e( TAG, "Cannot play video " + name, e );
      bFullscreenVideo = false;
    }
    
    
    
    
  }
  
  
  
  /**
   * Segue that slides a window sideways, up to 1.5 times the root width, along an eased curve.
   */
  class KickerSegue implements ISegueController
  {
    
    @Override
    public void updateSeque( GadgetWindow window, float f, boolean bReverse )
    {
       // The 0.1 power makes the motion front-loaded: f = 0.5 becomes about 0.93. Reverse runs 1 -
       // f, so the window slides back in.
       f = (float)Math.pow( f, 0.1f );
       if( bReverse)
       {
         f = 1-f;
       }
       
       window.drawOffset.x = f * wm.root.screenPos.w * 1.5f;
       // Screen positions of the whole tree are recomputed so the new offset is applied to child
       // windows too.
       wm.recursiveComputeScreenPos( wm.root );
    }
    
  }



  /**
   * Routes a gadget's event name to its registered handler; an unregistered name is treated as
   * fatal.
   */
  @Override
  public void onUIEvent( GadgetWindow wnd, String eventHandler )
  {
    UIEventHandler ev = uiEventHandlerMap.get( eventHandler );
    if( ev != null )
    {
      ev.onEvent( wnd );
    }
    else
      fatalError( "unknown UIEvent : " + eventHandler );
  }  
  
  
  /**
   * bFirstFrame marks the first frame after any intro video; introXFade is the strength of the
   * white additive overlay that fades in the UI.
   */
  boolean bFirstFrame = true;
  float introXFade = 1;
  
  public KickerUI()
  {
    instance = this;
  }
  
  /**
   * Sets up everything that needs the GL context, in order: shader path, background, locale,
   * sounds, gadget factories, styles and named actions, then the layout, the player database and
   * the display size. The intro video is queued last.
   */
  @Override
  public void onGLInit()
  {
    
    SBShader.setBaseDirectory( "shaders/" );
    
    // The animated background stays until setBackgroundImage installs an image.
    wm.backgroundRunnable = updateBackground;
    
    
    locale.loadJSON( "UIScript/language.json" );
    
    locale.setCountryCode( "en" );
    
    // manually added key/value pairs
    
    locale.add( "en", "shopURL", "https://store.example/" );
    locale.add( "en", "mainWebSiteURL", "https://brand.example/" );
    
    
    // Sound IDs 0, 1 and 3 are set here; 2 is not used.
    soundMgr.addSound( 0, "sfx/02_clicksound_new.wav" );
    soundMgr.addSound( 1, "sfx/04_Referee_Whistle_Match_start_new.mp3" );
    soundMgr.addSound( 3, "sfx/06_Goal Sound_new.mp3" );
    
    
    // set window factory ...
    
    try
    {
      // Maps layout gadget type names to Kicker gadget classes. Any registration exception is only
      // logged, so the layout may later fail on an unknown type.
      WindowManager.registerFactory( "playerList", "KickerGadgets.GadgetPlayerList" );
      WindowManager.registerFactory( "teamList", "KickerGadgets.GadgetTeamList" );
      WindowManager.registerFactory( "playerButton", "KickerGadgets.GadgetPlayerButton" );
      WindowManager.registerFactory( "teamButton", "KickerGadgets.GadgetTeamButton" );
      WindowManager.registerFactory( "playerSelectorGrid", "KickerGadgets.GadgetPlayerSelGrid" );
      WindowManager.registerFactory( "matchSummary", "KickerGadgets.GadgetMatchSummary" );
      WindowManager.registerFactory( "match", "KickerGadgets.GadgetMatch" );
      WindowManager.registerFactory( "leagueTable", "KickerGadgets.GadgetLeagueTable" );
      WindowManager.registerFactory( "leagueTeam", "KickerGadgets.GadgetLeagueTeam" );
      WindowManager.registerFactory( "announce", "KickerGadgets.GadgetAnnounce" );
      WindowManager.registerFactory( "dbgGoalCounter", "KickerGadgets.GadgetDbgGoalCounter" );
      WindowManager.registerFactory( "btConnectState", "KickerGadgets.GadgetConnectionState" );
    }
    catch( Exception ex )
    {
      Log.e( TAG, "exception", ex );
    }
    
    // After every display size change the background slice and logo rectangle are recomputed for
    // the new size.
    wm.onSetDisplaySizeList.add( new Runnable() {
      
      @Override
      public void run() {
        updateBackground.init();
      }
    } );
    
    
    wm.setGlobalEventHandler( this );
    // The same segue object drives the root window and the window manager's default.
    wm.root.segueController = this.wm.segueController = new KickerSegue();
    wm.winStyles.put( "KFrame", new KickerFrame() );
    
    wm.userActions.put( "dumpWM", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        wm.dumpTree( WindowManager.DF_ScreenPos | WindowManager.DF_WindowFlags );
        return true;
      }
    } );
    
    
    wm.userActions.put( "mockLeague", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        
        debugMockLeague();
        return true;
      }
    } );

    
    
    
    // Refuses to enter the league setup with fewer than two players, showing a warning; otherwise
    // returns true.
    wm.userActions.put( "canEnterLeague", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        boolean ret  = true;
        
        if( playerData.playerList.size() < 2 )
        {
          wm.defaultDialog( DefDialogType.D_OK, "|^C|$(warning)", "$(warnCannotEnterLeague)", "|^C|$(dlgOK)", "", null );
          ret = false;
        }
        
        return ret;
      }
    } );
    
    
    // Same two-player check before the team editor opens.
    wm.userActions.put( "canEnterTeamEditor", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        boolean ret = true;
        
        if( playerData.playerList.size() < 2 )
        {
          wm.defaultDialog( DefDialogType.D_OK, "|^C|$(warning)", "$(warnCannotEnterTeamEditor)", "|^C|$(dlgOK)", "", null );
          ret = false;
        }
        
        return ret;
      }
    } );
    
    // Asks before leaving a league and pops mainContent only when the user confirms; the action
    // returns true at once, before any answer.
    wm.userActions.put( "warnLeagueExit", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        boolean ret = true;
        
        wm.defaultDialog( DefDialogType.D_OKCancel, "|^C|$(warning)", "$(warnLeagueExit)", "|^C|$(dlgOK)", "|^C|$(dlgNO)",new Runnable() { public void run() {
          
          GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
          mc.popContent();
          
          
        } } );  
        
        return ret;
      }
    } );    
    
    
    
    // Warns on leaving the player editor with unsaved changes and returns false in that case;
    // confirming discards the changes.
    wm.userActions.put( "checkUnsavedPlayer", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        boolean ret = true;
        
        if( curEditPlayer != null && curEditPlayer.bDirty )
        {
          wm.defaultDialog( DefDialogType.D_OKCancel, "|^C|$(warning)", "$(unsavedProfileWarning)", "|^C|$(dlgYES)", "|^C|$(dlgNO)", new Runnable() { public void run()
          {
            GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
            mc.popContent();
            
            // Discarding copies the backup image over the player's image file and releases the
            // loaded image, so the stored picture comes back.
            SBUtil.copyFile( "playerEditorBackup.png", PlayerDatabase.playerImageNameFromUUID( curEditPlayer.uuid ) );
            
            curEditPlayer.image.release();
            
            curEditPlayer.bDirty = false;
            
          }
          } );
          
          ret = false;
        }
        
        
        return ret;
      }
    } );
    
    
    // Team version of checkUnsavedPlayer, restoring the team image backup.
    wm.userActions.put( "checkUnsavedTeam", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        boolean ret = true;
        
        if( curEditTeam != null && curEditTeam.bDirty )
        {
          wm.defaultDialog( DefDialogType.D_OKCancel, "|^C|$(warning)", "$(unsavedProfileWarning)", "|^C|$(dlgYES)", "|^C|$(dlgNO)", new Runnable() { public void run()
          {
            GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
            mc.popContent();
            
            SBUtil.copyFile( "teamEditorBackup.png", PlayerDatabase.teamImageNameFromUUID( curEditTeam.uuid ) );
            
            curEditTeam.image.release();
            
            curEditTeam.bDirty = false;
            
          }
          
          } );
          
          ret = false;
        }
        
        
        return ret;
      }
    } );
    
    
    
    // Refuses a new player once the list holds maxPlayers (16).
    wm.userActions.put( "canCreateNewPlayer", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        boolean ret  = true;
        
        if( playerData.playerList.size() == maxPlayers )
        {
          wm.defaultDialog( DefDialogType.D_OK, "|^C|$(warning)", "$(warnTooManyPlayers)", "|^C|$(dlgOK)", "", null );
          ret = false;
        }        
        
        return ret;
      }
    } );


    // A new team needs room below maxTeams (8) and at least two players without a team; the
    // default result is false, so only the last branch allows it.
    wm.userActions.put( "canCreateNewTeam", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        boolean ret  = false;
        
        if( playerData.teamList.size() == maxTeams )
        {
          wm.defaultDialog( DefDialogType.D_OK, "|^C|$(warning)", "$(warnTooManyTeams)", "|^C|$(dlgOK)", "", null );  
        }
        else if( playerData.numSoloPlayers() < 2 )
        {
          wm.defaultDialog( DefDialogType.D_OK, "|^C|$(warning)", "$(warnNotEnoughSoloPlayers)", "|^C|$(dlgOK)", "", null );        
        }
        else
        {
          ret = true;
        }
        
        
        return ret;
      }
    } );    
    
    
    
    
    
    
    
    // args[0] is a locale key expression such as $(shopURL); its resolved value is opened with an
    // ACTION_VIEW intent.
    wm.userActions.put( "browseTo", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        String urlToBrowse = locale.resolve( args[0] );
        
        Log.d( TAG, "browseTO URL > " + urlToBrowse );
        
        Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( urlToBrowse ) );
        SBDraw.context.startActivity( browserIntent );        
        
        return true;
      }
    } );    
    
    
    
    
    
    // Confirms deleting the edited player, with the player name filled into the localized message
    // by String.format; on yes the player is removed, saved, the list refreshed and the editor
    // closed.
    wm.userActions.put( "raiseConfirmPlayerDeleteDialog", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        String confirmStr = String.format( locale.resolve( "$(confirmPlayerDelete)" ), curEditPlayer.name );
        
        wm.defaultDialog( DefDialogType.D_OKCancel, "|^C|$(deletePlayer)", confirmStr, "|^C|$(dlgYES)", "|^C|$(dlgNO)", new Runnable() { public void run()
        {
          Log.e( TAG, "DELETE player > " + curEditPlayer.name );
          
          playerData.removePlayer( curEditPlayer.uuid );
          
          playerData.writeDatabase();
          
          GadgetPlayerList playerList = (GadgetPlayerList) wm.windowNameMap.get( "playerEditorList" );
          playerList.populate();
          
          GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
          mc.popContent();
          
        } } );        
        
        return true;
      }
    } );
    
    
    
    
    // Team version of the delete confirmation.
    wm.userActions.put( "raiseConfirmTeamDeleteDialog", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        String confirmStr = String.format( locale.resolve( "$(confirmTeamDelete)" ), curEditTeam.name );
        
        wm.defaultDialog( DefDialogType.D_OKCancel, "|^C|$(deleteTeam)", confirmStr, "|^C|$(dlgYES)", "|^C|$(dlgNO)", new Runnable() { public void run()
        {
          Log.e( TAG, "DELETE team > " + curEditTeam.name );
          
          playerData.removeTeam( curEditTeam.uuid );
          
          playerData.writeDatabase();
          
          GadgetTeamList teamList = (GadgetTeamList)wm.windowNameMap.get( "teamEditorList" );
          teamList.populate();
          
          
          GadgetWindow mc = wm.windowNameMap.get( "mainContent" );
          mc.popContent();
          
        } } );        
        
        return true;
      }
    } );
    
    
    
    
    
    // Saves the player editor: a case-insensitive name match with any other player rejects it with
    // a warning; otherwise a new player is added or the edited one renamed, and the database and
    // list are updated.
    wm.userActions.put( "createNewPlayer", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        
        // is this a valid name? (i.e. not already used??)
        
        GadgetEdit playerEditName = (GadgetEdit) wm.windowNameMap.get( "playerEditName" );
        
        String curPlayerName = playerEditName.text;
        
        boolean bValid = true;
        // The edited player is skipped by UUID, so keeping the same name or changing only its case
        // is allowed.
        for( Player player : playerData.playerList )
        {
          if( curEditPlayer != null )
            if( player.uuid == curEditPlayer.uuid ) continue;  // this is us
          
          if( player.name.equalsIgnoreCase( curPlayerName ) )
          {
            bValid = false;
            break;
          }
        }
        
        if( !bValid )
        {
          wm.defaultDialog( DefDialogType.D_OK, "|^C|$(warning)", "$(playerAlreadyExists)", "|^C|$(dlgOK)", "", null );        
          return false;
        }
        else // create player
        {
          GadgetButton playerEditImage = (GadgetButton) wm.windowNameMap.get( "playerEditImage" );
          
          if( curEditPlayer == null )
          {
            Log.e( TAG, " ** CREATING NEW PLAYER **" );
            
            // A new player takes the image texture currently on the editor's image button.
            playerData.addPlayer( playerEditImage.imageTex, playerEditName.getText() );
          }
          else // edit existing player
          {
            Log.e( TAG, " ** EDITTING EXISTING PLAYER **" );
            
            curEditPlayer.name = playerEditName.getText();
            
          }
          
          playerData.writeDatabase();
          
          GadgetPlayerList playerList = (GadgetPlayerList) wm.windowNameMap.get( "playerEditorList" );
          playerList.populate();
          
          return true;
          
        }
      }
    } );
    
    
    
    wm.userActions.put( "playerSelector", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        
        // Hands the pressed player button to the player selector grid currently in use, which must
        // be set.
        curPlayerSelGrid.onPlayerButtonHit( wnd );
        return true;
      }
    } );
    
    wm.userActions.put( "browseHomepage", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        Log.d( TAG, "BROWSE HOMEPAGE" );
        
        Intent i = new Intent( Intent.ACTION_VIEW );
        
        i.setData( Uri.parse( "http://brand.example" ) );
        
        
        FullscreenActivity.instance.startActivity( i );
        
        return true;
      }
    } );   
    
    // Deletes the edited team: both members are freed from the team before it is removed, saved
    // and the list refreshed.
    wm.userActions.put( "deleteCurTeam", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        curEditTeam.p1.team = null;
        curEditTeam.p2.team = null;
        
        playerData.teamList.remove( curEditTeam );
        playerData.writeDatabase();
        
        GadgetTeamList list = (GadgetTeamList)wm.windowNameMap.get( "teamEditorList" );
        list.populate();
        
        return true;
      }
    } );     
    
    
    // Saves the team editor after a case-insensitive name check; members come from slots 0 and 1
    // of the team player grid.
    wm.userActions.put( "saveTeam", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {

        GadgetEdit teamEditName = (GadgetEdit)wm.windowNameMap.get( "teamEditName" );
        
        GadgetPlayerSelGrid teamPlayers = (GadgetPlayerSelGrid)wm.windowNameMap.get( "teamPlayers" );
        
        GadgetButton teamEditImage = (GadgetButton)wm.windowNameMap.get( "teamEditImage" );
        
        String teamName = teamEditName.text;
        
        
        // is this a valid name? (i.e. not already used??)
        
        boolean bValid = true;
        for( Team team : playerData.teamList )
        {
          if( curEditTeam != null ) if( team.uuid == curEditTeam.uuid ) continue; // this is us
          
          if( team.name.equalsIgnoreCase( teamName ) )
          {
            bValid = false;
            break;
          }
        }
        
        if( !bValid )
        {
          wm.defaultDialog( DefDialogType.D_OK, "|^C|$(warning)", "$(teamAlreadyExists)", "|^C|$(dlgOK)", "", null );        
          return false;
        }
        else // create team
        {
        
          GadgetPlayerButton player0 = (GadgetPlayerButton)teamPlayers.childWindows.get( 0 );
          GadgetPlayerButton player1 = (GadgetPlayerButton)teamPlayers.childWindows.get( 1 );
          
          Player p0 = player0.player;
          Player p1 = player1.player;
          
          
          
          SBTexture teamImageTex = teamEditImage.imageTex;
  
          
          
          Team team;
          if( curEditTeam == null ) 
          {
            team = playerData.addTeam( teamImageTex, p0, p1, teamName );
            
          }
          else
          {
            
            // clear ownership on existing team members
            
            if( curEditTeam.p1 != null ) curEditTeam.p1.team = null;
            curEditTeam.p1 = p0;
            
            
            if( curEditTeam.p2 != null )  curEditTeam.p2.team = null;
            curEditTeam.p2 = p1;
            
            curEditTeam.image = teamImageTex;
            
            // bImageDirty marks the new image for the database to handle.
            curEditTeam.bImageDirty = true;
            curEditTeam.name = teamName;
            
            team = curEditTeam;
          }
  
          
          // Old members were unlinked first, so re-saving a team with the same two players passes
          // this check; only a player still in another team reaches fatalError.
          if( p0.team != null || p1.team != null )
          {
            fatalError( "player already belongs to team, it should not have been selectable?" );
          }
          
          p0.team = team;
          p1.team = team;
          
          playerData.writeDatabase();
          
          GadgetTeamList teamList = (GadgetTeamList) wm.windowNameMap.get( "teamEditorList" );
          teamList.populate();
          
          return true;
          
        }
        
        
        
      }
    } );       
    
    
    
    // Lets the user pick a gallery image, imports it as the team's image file and puts it on the
    // button that raised the action.
    wm.userActions.put( "pickTeamImage", new ActionRunnable() {
      
      @Override
      public boolean run( final GadgetWindow wnd, String[] args )
      {
        
        FullscreenActivity.instance.pickImageFromGallery( new CompletionCallback<Uri>() { @Override void onComplete( Uri result ) {
        
          if( result == null ) return; // user cancelled
          
          // The import is first written to a fixed temporary name, then copied over the file for
          // this team's UUID, or the UUID a new team will get.
          // An image that cannot be decoded or written leaves the team's image as it was.
          if( importExternalImage( result, "teamImport.png", 512, 512 ) == null ) return;
          String newFileName = PlayerDatabase.teamImageNameFromUUID( curEditTeam != null ? curEditTeam.uuid : playerData.getNextTeamUUID() );
          
          // The texture is fetched for the team's file path before the imported file is copied
          // over it, and released afterwards.
          SBTexture tempTex = SBTextureFileCache.get( SBDraw.context.getFilesDir() + "/" + newFileName );
          
          SBUtil.copyFile( "teamImport.png", newFileName );
          
          
          tempTex.release();

          Log.w( TAG, "pickTeamImage complete for window " + wnd + "  globalEvent=" + wnd.globalEvent );

          if( wnd instanceof GadgetButton  )
          {
            GadgetButton btn = (GadgetButton)wnd;
            
            btn.imageTex = tempTex;
            
            btn.imageTex.release(); // forget file image
            
            btn.setText( "" );
            // Re-raising the button's event runs ev_onEditTeamParam, which can then show the save
            // button.
            btn.dispatchGlobalEvent();
          }
   
        } } );
        
        return true;
        
      }
    } );    
    
    
    
    
    // Player version of pickTeamImage; the button's event then reaches ev_onEditPlayerParam.
    wm.userActions.put( "pickPlayerImage", new ActionRunnable() {
      
      @Override
      public boolean run( final GadgetWindow wnd, String[] args )
      {
        
        FullscreenActivity.instance.pickImageFromGallery( new CompletionCallback<Uri>() { @Override void onComplete( Uri uri ) {
        
          if( uri == null ) return; // user cancelled
          
          // An image that cannot be decoded or written leaves the player's image as it was.
          if( importExternalImage( uri, "playerImport.png", 512, 512 ) == null ) return;
          String newFileName = PlayerDatabase.playerImageNameFromUUID( curEditPlayer != null ? curEditPlayer.uuid : playerData.getNextPlayerUUID() );          
          SBTexture tempTex = SBTextureFileCache.get( SBDraw.context.getFilesDir() + "/" + newFileName );
          
          // go from playerImport.png to the player's image file
          
          SBUtil.copyFile( "playerImport.png", newFileName );
          tempTex.release();
          
          
          
          Log.w( TAG, "pickPlayerImage complete for window " + wnd + "  globalEvent=" + wnd.globalEvent );          
          
          
          if( wnd instanceof GadgetButton  )
          {
            GadgetButton btn = (GadgetButton)wnd;
            
            btn.imageTex.release();
            btn.setText( "" );
            btn.dispatchGlobalEvent();
          }
   
        } } );
        
        return true;
        
      }
    } );    
    
    
    
    // Resets the goal counter device and the local scores, and clears the pending goal mark.
    this.wm.userActions.put( "resetGoalCount", new ActionRunnable() {
      
      @Override
      public boolean run( GadgetWindow wnd, String[] args )
      {
        
        Log.d( TAG, "action: resetGoalCounter" );
        goalCounterBT.resetGoalCounter();
        p2Score = p1Score = 0;
        bGoalScoreAck = false;
        return true;
      }
    } );
    
    
    
    // The layout is built only after the factories, styles and actions above are in place.
    LayoutParser.setBaseDirectory( "UIScript/" );
    
    try
    {
      LayoutParser.buildFromJSON( "ui.json", null, wm );
    }
    catch( Exception ex )
    {
      Log.e( TAG, "KickerUI: main exception > ", ex );
      fatalError();
    }
    
    
    // The player database is read after the layout exists.
    playerData.readDatabase();
    
    
    // pick up any display size set before init
    
    if( dispW > 0 && dispH > 0 )
    {
      // onSurfaceChanged may have run before this, so a known display size is applied to the new
      // layout.
      wm.setDisplaySize( dispW, dispH );
    }
    
    
    // Console areas are given in 1920 x 1080 pixels.
    dbgCons = new SBTextConsole( new SBRect( 0, 0, 1920, 1080 ), SBPalette.Orange, SBPalette.Clear, font, true );
    dbgDCons = new SBTextConsole( new SBRect( 900, 0, 900, 1080 ), SBPalette.White, SBPalette.Clear, font, false );
    
    
    // Developer mode skips the intro video and goes straight to the menu.
    if( !wm.bDeveloperMode ) playFullscreenVideo( "intro.mp4" );
    
  }

  /**
   * Can be called from a thread other than the rendering one, so it only sets a flag; the texture
   * update itself happens in onUpdate.
   */
  @Override 
  public synchronized void onFrameAvailable( SurfaceTexture st )
  {
    updateSurface = true;
  }
  
  
  /**
   * Looping menu track, also restarted by ev_exitLeague.
   */
  public void playMenuMusic()
  {
    playAudioFile( "sfx/01_Background_music_game_menues_new.mp3", true );
  }
  
  
  
  /**
   * Per-frame work: due scheduled calls, goal counter listeners, any pending simulated size, then
   * either the video or the UI with its intro fade, the simulated-size bars and the debug overlay,
   * all under a display-sized orthographic projection.
   */
  @Override
  public void onUpdate() 
  { 
   
    
    updateScheduledFunctions();
    
    goalCounterBT.refreshListeners();
    
    if( bSimulateDisplayChange )
    {
      bSimulateDisplayChange = false;
      wm.setDisplaySize( simulateDispW, simulateDispH );
    }
    
    SBDraw.clearScreen( new vec4( 0,0,0,1 ), false );
    // Ortho projection matches the real display in pixels, not the window manager size.
    SBDraw.pushMVP( SBDraw.makeOrtho( dispW, dispH, false ) );
    
    // start any queued video
    
    if( videoRequest != null )
    {
      // The queued video is started here and the request cleared, so it starts once.
      startFullscreenVideo( videoRequest );
      videoRequest = null;
    }

    if( bFullscreenVideo )
    {
      if( updateSurface )
      {
        // updateTexImage must run on the thread that owns the GL context, which is why it sits
        // here and not in onFrameAvailable.
        mSurface.updateTexImage();
        updateSurface = false;
      }
      SBDraw.drawTexture( SBRect.rmake( 0,0,dispW,dispH), videoTex, SBPalette.White, oesShader );
    }
    else
    {
      // On the first frame without video, input queued during the intro is dropped and the menu
      // music starts.
      if( bFirstFrame )
      {
        bFirstFrame = false;
        introXFade = 1;
        wm.inputEventQueue.clear();
        playMenuMusic();
      }
      wm.updateFrame();
      
      // The overlay shrinks by 20% per frame: starting at 1 it drops below 0.01 after 21 frames
      // and is then set to 0.
      if( introXFade > 0 )
      {
        vec4 c = vec4.rmake( introXFade, introXFade, introXFade, 1 );
        SBDraw.blendMode( BlendMode.GL_Additive );
        SBDraw.drawRect( SBRect.rmake( 0,0,dispW,dispH), c );
        introXFade *= 0.80f;
        if( introXFade < 0.01f )
        {
          introXFade = 0;
        }
      }
    }
    
    // When a smaller size is simulated, the unused display area is painted white. 1280 x 720 on
    // 1920 x 1080 gives a 640-wide bar on the right and a 360-high bar across the bottom.
    if( wm.displayWidth != dispW || wm.displayHeight != dispH )
    {
      dbgCons.print( "! SIMULATED SCREENSIZE ! " + wm.displayWidth + "x" + wm.displayHeight + "\n" );
      // 2 rects
      
      if( wm.displayWidth < dispW )
      {
        SBDraw.drawRect( new SBRect( wm.displayWidth, 0, dispW-wm.displayWidth, dispH ), SBPalette.White );
      }
      if( wm.displayHeight < dispH )
      {
        SBDraw.drawRect( new SBRect( 0, wm.displayHeight, dispW, dispH-wm.displayHeight ), SBPalette.White );
        
      }
    }
    
    frameCount++;
      
    if( bDebugOverlay )
    {
      dbgCons.draw();
      dbgDCons.draw();
    }
    
    SBDraw.popMVP();
    
  }




  /**
   * Computes the frame rate from the time since the last call and prints it; at 16667 microseconds
   * that is 1 / 0.016667, about 60.
   */
  void updateFrameCounter()
  {
    long curFrameTime = SBUtil.getUSecs();
    
    long dt = curFrameTime - lastFrameTime;
    
    double fps_d = 0;
    if( lastFrameTime != 0 )
    {
      // On the first call lastFrameTime is 0, so the rate stays 0 instead of a value from an
      // undefined interval.
      fps_d = 1 / ( (double) dt / 1000000.0 );
    }
    
    lastFrameTime = curFrameTime;
    
    SBDraw.blendMode( BlendMode.GL_Alpha );
    
    dbgCons.print( "PH@SB\n" );
    
    String fpsStr = "FPS: " + (int)fps_d;
    font.draw( vec2.rmake( 10, 60 ), SBPalette.White, fpsStr );
    
    dbgCons.print( fpsStr );

    
  }
  
  /**
   * Stores the display size, sets up drawing for it and lays the UI out again.
   */
  @Override
  public void onSurfaceChanged( int w, int h )
  {
    Log.i( TAG, "onSurfaceChanged: w=" + w + "  h=" + h );
    dispW = w;
    dispH = h;
    
    SBDraw.init( FullscreenActivity.instance, w, h );
    wm.setDisplaySize( w, h );
    
  } 
  

  public void onResume() 
  { 
    // The goal counter needs the activity's resume and pause calls.
    goalCounterBT.onResume( FullscreenActivity.instance );
    // Muted music was stopped, not paused, so it stays off.
    if( mp != null && !bIsMuted ) mp.start();
    
  }; 
  
  public void onPause()
  {
    goalCounterBT.onPause();
    
    // Muted music was already stopped, so only playing music is paused here.
    if( mp != null && !bIsMuted ) mp.pause();
  }; 
  
  
  /**
   * Creates the goal counter for the activity and registers the score listener; this must come
   * before onUpdate and onResume, which use goalCounterBT.
   */
  public void onCreate( Activity context )
  {
    goalCounterBT = new GoalCounterBT();
    goalCounterBT.onCreate( context );
    
    goalCounterBT.addListener( goalCounterListener );
    
  }  
  
  /**
   * which 0 updates p1Score and any other value updates p2Score. pointsAdded is the number of goals
   * since the previous report and is added.
   */
  GoalCounterListener goalCounterListener = new GoalCounterListener() {  // handler for callbacks
      @Override
      public void onConnection() {
          Log.d( TAG, "listener: onConnection");
      }

      @Override
      public void onDisconnection() {
          Log.d( TAG, "listener: onDisconnection" );
      }

      @Override
      public void onGoalScored(int which, int pointsAdded) {
          Log.d( TAG, "listener: Goal: player " + which + "  total: " + pointsAdded);
          
          
          if( which == 0 ) p1Score += pointsAdded;
          else p2Score += pointsAdded;
          
          // Raised after each reported goal; resetGoalCount clears it again.
          bGoalScoreAck = true;
      }
  };  

  
  public GoalCounterBT goalCounterBT = null;
  
  /**
   * One shared player for music; lastPlayingFilename and lastPlayingIsLooping remember the last
   * request so unmuteAudio can replay it.
   */
  static MediaPlayer mp = null;
  static String lastPlayingFilename;
  static boolean lastPlayingIsLooping;
  static boolean bIsMuted = false;
  
  /**
   * Stops any current track, remembers the request and, unless muted, loads the asset and starts
   * playing it.
   */
  public static void playAudioFile( String name, boolean bLoop )
  {
    if( mp == null ) 
    {
      mp = new MediaPlayer();
    }
    else
    {
      // stop comes before reset so the earlier track is stopped before the player is reused.
      mp.stop();
    }
    
    lastPlayingFilename = name;
    lastPlayingIsLooping = bLoop;
    
    // While muted the request is only remembered; unmuteAudio plays it later.
    if( bIsMuted ) return;
    
    mp.reset();
    AssetManager am = SBDraw.context.getAssets();
    
    try
    {
      AssetFileDescriptor afd = am.openFd( name );
      mp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
      // The player keeps its own copy of the descriptor.
      afd.close();
      mp.prepare();
      mp.setLooping( bLoop );
      
    } 
    catch( Exception ex )  
    { 
      ex.printStackTrace();
    }
    mp.start();    
    
  }
  
  /**
   * Stops, rather than pauses, the music; onResume and onPause leave it alone while muted.
   */
  static void muteAudio()
  {
    bIsMuted = true;
    mp.stop();
  }
  
  /**
   * Replays the last requested track from the start.
   */
  static void unmuteAudio()
  {
    bIsMuted = false;
    if( lastPlayingFilename != null ) playAudioFile( lastPlayingFilename, lastPlayingIsLooping );
  }
  
  static private AudioManager am = null;
  private float oldVolume;
  
  
  /**
   * Sets the music stream volume as a fraction of its maximum; with a maximum of 15, vol 0.5 gives
   * 7 after the int cast.
   */
  static void setAudioVolume( float vol ) 
  {
    if( am == null )
    {
      am = (AudioManager)SBDraw.context.getSystemService( Context.AUDIO_SERVICE );
    };
    
    int maxVol = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
    int newVol = (int)(maxVol * vol);
    Log.d( TAG,  "Set audio volume: " + newVol );
    am.setStreamVolume( AudioManager.STREAM_MUSIC, newVol, 0 );
    
  }
  
  /**
   * Returns the music stream volume as a fraction, using float division; 7 of 15 gives about 0.47.
   */
  static float getAudioVolume()
  {
    if( am == null )
    {
      am = (AudioManager)SBDraw.context.getSystemService( Context.AUDIO_SERVICE );
    };
    
    float maxVol = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
    float curVol = am.getStreamVolume( AudioManager.STREAM_MUSIC );
    
    return curVol / maxVol;
  }
  
}
