/*
 * Lets the user fill a grid of player slots by picking entries from a scrolling wheel shown in a
 * separate target window. When the grid is shown, it builds one GadgetPlayerButton per slot, with
 * twice as many slots in doubles mode. Pressing a slot makes onPlayerButtonHit fill a fresh
 * GadgetWheel with candidate players, plus teams in doubles, and every render then calls
 * updateSelectionFromWheel to copy the wheel's current entry into that slot. In doubles, slots 2k
 * and 2k+1 form pair k, and teamSel[k] remembers a whole team chosen for that pair.
 * extractTeamList turns the filled slots into LeagueTeam entries.
 */
package com.lanritor.kicker.KickerGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.SBGL.vec2;
import com.lanritor.kicker.BaseGadgets.GadgetWheel;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.Game.Player;
import com.lanritor.kicker.Game.Team;
import com.lanritor.kicker.KickerUI;
import com.lanritor.kicker.wm.LayoutParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GadgetPlayerSelGrid extends GadgetWindow
{
    private static final String TAG = "ZZ."+GadgetPlayerSelGrid.class.getName();

    /**
     * Static, so every grid shares one guest entry; its name and image are filled in lazily the
     * first time a wheel offers it.
     */
    static Player guestPlayer = new Player();

    /**
     * Holds the partner slot's player while a team entry is shown on the wheel, so it can be put
     * back when the user scrolls back to a single player.
     */
    Player otherPlayer;
    int lastWheelIndex;

    /**
     * One entry per slot pair (length maxPlayers/2); null means the pair was filled player by
     * player rather than as a team.
     */
    public Team[] teamSel;

    boolean bCanShowDefaultPlayer = false;
    /**
     * Slot count used by the last buildChildren; EV_OnShow rebuilds only when the required count
     * differs, so assignments survive re-showing.
     */
    int lastPlayerCount = -1;

    public int  numRows = 4;
    public int  numColumns = 4;
    /**
     * The wheel entry applied by the last update; an entry is only copied into the slot when
     * curSel moves to a different window.
     */
    GadgetWindow lastSelectedGadget = null;

    GadgetWheel wheel = null;
    GadgetPlayerButton selButton = null;
    public boolean bDoubles = false;

    boolean bCanRemovePlayer = true;
    public boolean bShowTeams = false;

    String itemValidEvent = null;
    String itemInvalidEvent = null;
    public int maxPlayers = -1;
    String maxPlayersVar = null;
    String playerWheelTarget = null;
    String onDismissWheelEvent = null;
    boolean bCanShowTeamedPlayers = true;

    /**
     * A literal maxPlayers of -1 (unset) counts as 0, and a named UI variable, when configured,
     * overrides the literal.
     */
    int getNumPlayers()
    {
        int maxP = maxPlayers;
        if( maxP == -1 ) maxP = 0;

        if( maxPlayersVar != null ) maxP = owner.uiVariables.get(maxPlayersVar).val;
        return maxP;
    }

    public void reset()
    {
        for( GadgetWindow w : childWindows )
        {
            if( !(w instanceof GadgetPlayerButton) ) continue;
            GadgetPlayerButton b = (GadgetPlayerButton)w;
            b.player = null;
        }
    }

    /**
     * Falls back to 0 when the window is not a child, so an unknown window acts as the first slot.
     */
    int indexForChild( GadgetWindow win )
    {
        int i = 0;
        for( GadgetWindow w : childWindows )
        {
            if( w == win ) return i;
            i++;
        }
        return 0;
    }

    /**
     * Called on every render and once right after a wheel is built, so it must be cheap when
     * nothing changed; the lastSelectedGadget comparison makes repeated calls with the same curSel
     * do nothing.
     */
    public void updateSelectionFromWheel()
    {
        if( selButton == null  ||  wheel == null ) return;
        if( wheel.enumWindows == null  ||  wheel.enumWindows.length == 0 ) return;
        GadgetWindow w = wheel.enumWindows[wheel.curSel];

        boolean bGoodUpdate = false;
        if( wheel.curSel >= 0  &&  wheel.curSel < wheel.enumWindows.length )
        {
            GadgetPlayerButton pickedButton = null;
            if( w instanceof GadgetPlayerButton ) pickedButton = (GadgetPlayerButton)w;
            if( pickedButton != lastSelectedGadget )
            {
                GadgetPlayerButton lastPickedButton = null;
                if( lastSelectedGadget != null  &&  lastSelectedGadget instanceof GadgetPlayerButton )
                    lastPickedButton = (GadgetPlayerButton) lastSelectedGadget;
                int childIndex = indexForChild(selButton);
                // Clearing bit 0 gives the first slot of the pair, e.g. slot 5 gives 4 and slot 4
                // stays 4; XOR with 1 gives the other slot, 5 to 4 and 4 to 5.
                int pairFirstIndex = childIndex & ~1;       // get team index
                int partnerIndex = childIndex ^ 1;      // get partner (xor 1)
                // Only in doubles, and only after a first entry has been applied: moving from a
                // team entry to a player entry restores the partner saved in otherPlayer, and
                // moving from a player entry to a team saves the partner before the team
                // overwrites it.
                if( lastSelectedGadget != null  &&  bDoubles )
                {
                    if( pickedButton != null  &&  lastPickedButton == null )
                    {
                        ((GadgetPlayerButton)childWindows.get(partnerIndex)).player = otherPlayer;
                        bGoodUpdate = true;
                    }
                    else if( pickedButton == null  &&  lastPickedButton != null )
                    {
                        otherPlayer = ((GadgetPlayerButton)childWindows.get(partnerIndex)).player;
                        bGoodUpdate = true;
                    }
                }

                if( pickedButton != null )
                {
                    selButton.player = pickedButton.player;
                    // Choosing a single player breaks up any team on the pair; childIndex>>1 is
                    // the pair number, e.g. slot 5 is pair 2.
                    if( bDoubles ) teamSel[childIndex>>1] = null;     // if we set a player; just kill the team.
                }
                else
                {
                    GadgetTeamButton t = null;
                    if( w instanceof GadgetTeamButton ) t = (GadgetTeamButton) w;
                    // A team entry fills both slots of the pair, whichever of the two was pressed,
                    // and records the team for the name plate and for extractTeamList.
                    if( t != null )
                    {
                        ((GadgetPlayerButton)childWindows.get(pairFirstIndex)).player = t.team.p1;
                        ((GadgetPlayerButton)childWindows.get(pairFirstIndex+1)).player = t.team.p2;
                        teamSel[childIndex>>1] = t.team;
                    }
                }
                lastSelectedGadget = w;
            }
        }

        // The valid and invalid events fire here only on those player/team transitions; valid
        // means every child slot holds a player.
        if( bGoodUpdate )
        {
            int maxPlayers = childWindows.size();
            if( countValidPlayers() == maxPlayers )
            {
                if( itemValidEvent != null )
                {
                    GadgetWindow src = this;
                    if( globalEventSource != null ) src = owner.windowNameMap.get(globalEventSource);
                    owner.dispatchGlobalEvent(src, itemValidEvent);
                }
            }
            else
            {
                if( itemInvalidEvent != null )
                {
                    GadgetWindow src = this;
                    if( globalEventSource != null ) src = owner.windowNameMap.get(globalEventSource);
                    owner.dispatchGlobalEvent(src, itemInvalidEvent);
                }
            }
        }
    }

    /**
     * Replaces all children with maxPlayers fresh empty slot buttons laid out row-major, and
     * registers this grid as KickerUI's current selection grid. Example: 6 slots and 4 columns
     * give cell width ncPos.w/4, with slots 0 to 3 in row 0 and slots 4 and 5 in row 1.
     */
    public void buildChildren( int maxPlayers )
    {
        lastPlayerCount = maxPlayers;
        detachChildren();
        KickerUI.instance.curPlayerSelGrid = this;
        int maxInRow = numColumns;
        // With fewer slots than columns, the cells widen so the single row fills the grid width.
        if( maxPlayers < maxInRow ) maxInRow = maxPlayers;

        // Integer division drops an odd last slot from the pairing, e.g. 5 slots give 2 pairs.
        teamSel = new Team[maxPlayers/2];
        float xs = ncPos.w / maxInRow;
        float ys = ncPos.h / numRows;
        int row = 0, col = 0;
        for( int i = 0;  i < maxPlayers;  i++ )
        {
            GadgetPlayerButton b = new GadgetPlayerButton();
            b.ncPos = new SBRect( col * xs, row * ys, xs, ys );
            b.ncPos.mul(0.95f);

            // Shows a placeholder followed by the 1-based slot number, so slot index 0 is labelled
            // 1.
            b.setText("|^C|$(player)\n|^C|" + (i+1));
            b.fontEntry = owner.fontAtlas.get("namePlate");
            b.internalName = "PlayerPicker" + i;
            b.originalBackgroundColour = b.backgroundColour = owner.colourPalette.get("bgr");
            b.textColour = owner.colourPalette.get("black");
            b.actionCommand = "playerSelector";
            b.bStartPlayerEditorOnPress = false;

            attachChild(b);
            owner.computeScreenPos(b);
            // The screen position is computed before the resize event so the button lays itself
            // out at its final size.
            b.onUIEvent(UIEvent.EV_OnResize);
            col++;
            if( col == maxInRow ) { col = 0;  row++; }
        }
    }

    /**
     * Polls the wheel each frame instead of receiving change callbacks, then queues team name
     * plates for every pair that has a team.
     */
    @Override
    public void render( SBRect clipRect )
    {
        updateSelectionFromWheel();
        if( bDoubles )
        {
            // we use teamSel[] to render a team name plate over each selected pair of buttons.
            int childIndex = 0;
            for( int i = 0;  i < teamSel.length;  i++ )
            {
                final Team team = teamSel[i];
                if( team == null )
                {
                    // Skipping a pair still advances by two so childIndex stays on the first slot
                    // of the next pair.
                    childIndex += 2;
                    continue;
                }

                final int idx = childIndex;
                GadgetWindow p0 = childWindows.get(childIndex++);
                GadgetWindow p1 = childWindows.get(childIndex++);

                vec2 v0 = p0.screenPos.pos();
                vec2 v1 = p1.screenPos.pos();
                vec2 size = p1.screenPos.size();
                v1.x += size.x;
                v1.y += size.y;

                // Spans from the first slot's top-left to the second slot's bottom-right, shifted
                // by the clip origin; e.g. slots at x 0 and 100 with width 100 give a frame 200
                // wide.
                final SBRect frameRect = new SBRect( v0.x + clipRect.x, v0.y + clipRect.y, v1.x-v0.x, v1.y-v0.y );
                // Drawn later from owner.postWMRenderList, so the pair index and team are captured
                // in final locals rather than read from loop variables.
                owner.postWMRenderList.add( new Runnable()
                {
                   int myIdx = idx;
                   @Override public void run()
                   {
                        String teamName = KickerUI.instance.locale.resolve("$(teamPrefix) ") + team.name;
                        SBDraw.pushClipRect(frameRect);
                        GadgetPlayerButton pb = (GadgetPlayerButton) childWindows.get(myIdx);
                        pb.drawNamePlate(teamName, frameRect, false);
                        SBDraw.popClipRect();
                   }
                });
            }
        }
    }

    /**
     * In doubles, each odd slot closes a pair with the previous slot, e.g. 4 slots give two teams:
     * slots 0+1 with teamSel[0], and slots 2+3 with teamSel[1]. In singles, each slot gives one
     * entry. Empty slots give null players, and the player count variable is only logged.
     */
    public ArrayList<LeagueTeam> extractTeamList()
    {
        int maxPlayers = owner.uiVariables.get("leagueOptPlayerCount").val;
        Log.d(TAG, "leagueOptPlayerCount " + maxPlayers );

        ArrayList<LeagueTeam> teamList = new ArrayList<>();
        int i = 0;
        Player lastPlayer = null;
        for( GadgetWindow w : childWindows )
        {
            if( !( w instanceof GadgetPlayerButton ) ) continue;
            GadgetPlayerButton b = (GadgetPlayerButton)w;

            if( bDoubles )
            {
                if( (i & 1) == 1  )
                {
                    LeagueTeam team = new LeagueTeam();
                    team.realTeam = teamSel[i>>1];
                    team.p1 = lastPlayer;
                    team.p2 = b.player;
                    teamList.add(team);
                    Log.d(TAG, "emit team" );
                }
            }
            else
            {
                LeagueTeam team = new LeagueTeam();
                team.p1 = b.player;
                teamList.add(team);
                Log.d(TAG, "emit player" );
            }
            i++;
            lastPlayer = b.player;
        }
        return teamList;
    }


    /**
     * Buttons flagged F_Disabled are ignored, so their players can still be offered on the wheel.
     */
    boolean playerExistsInGrid( Player P )
    {
        for( GadgetWindow w : childWindows )
        {
            if( !( w instanceof GadgetPlayerButton ) ) continue;
            if( (w.windowFlags&F_Disabled) != 0 ) continue;
            GadgetPlayerButton b = (GadgetPlayerButton) w;
            if( b.player == P ) return true;
        }
        return false;
    }

    /**
     * A team counts as present only when it has a second player and both of its players sit in
     * enabled slots; such teams are left off the wheel.
     */
    boolean teamExistsInGrid( Team T )
    {
        return playerExistsInGrid(T.p1)  &&  T.p2 != null  &&  playerExistsInGrid(T.p2);
    }

    /**
     * Counts slots holding any player, the guest included.
     */
    public int countValidPlayers()
    {
        int cnt = 0;
        for( GadgetWindow w : childWindows )
        {
            if( !( w instanceof GadgetPlayerButton ) ) continue;
            GadgetPlayerButton b = (GadgetPlayerButton) w;
            if (b.player != null) cnt++;
        }
        return cnt;
    }

    /**
     * Builds a wheel entry for a player; a uuid of -1 gets the fixed guest name instead of a
     * uuid-based name.
     */
    GadgetPlayerButton GadgetButtonFromPlayer( Player p )
    {
        GadgetPlayerButton b = (GadgetPlayerButton) owner.newGadgetFromString("playerButton");
        b.player = p;
        b.setText(p.name);
        b.fontEntry = owner.fontAtlas.get("namePlate");
        if( p.uuid == -1 ) b.internalName = "PlayerGuest";
        else b.internalName = "PlayerUID" + p.uuid;
        b.ncPos = new SBRect(0,0, 0.3f,0.1f); // pick some arbitrary values that will look reasonable for 'aspect correct'
        b.imageTex = p.image;
        b.owner = owner;
        b.onUIEvent(UIEvent.EV_OnResize);
        owner.computeScreenPos(b);
        return b;
    }

    GadgetTeamButton GadgetButtonFromTeam( Team t )
    {
        GadgetTeamButton b = (GadgetTeamButton) owner.newGadgetFromString("teamButton");
        b.team = t;
        b.setText(t.name);
        b.fontEntry = owner.fontAtlas.get("namePlate");
        b.internalName = "TeamUID" + t.uuid;
        b.ncPos = new SBRect(0,0, 0.3f,0.1f); // to compute aspect, pick some arbitrary values that will look reasonable
        b.imageTex = t.image;
        b.owner = owner;
        b.onUIEvent(UIEvent.EV_OnResize);
        owner.computeScreenPos(b);
        return b;
    }

    /**
     * Pressing the slot whose wheel is already open closes the wheel and, when removal is allowed,
     * empties that slot and its pair's team. Pressing any other slot opens a new wheel for it.
     */
    public void onPlayerButtonHit( GadgetWindow win )
    {
        GadgetPlayerButton playerButton = (GadgetPlayerButton) win;

        // With no previous entry, the next update copies the wheel's current entry into the slot
        // without running the doubles partner save and restore.
        lastSelectedGadget = null; // first assumption on next update

        GadgetWindow altWindow = owner.windowNameMap.get(playerWheelTarget);
        int childIndex = indexForChild(playerButton);

        if( selButton == win )
        {
            altWindow.switchContent(null);
            selButton = null;
            if( onDismissWheelEvent != null )
            {
                dispatchGlobalEvent(onDismissWheelEvent);
            }
            if( bCanRemovePlayer )
            {
                if( playerButton != null ) playerButton.player = null;
                if( bDoubles ) teamSel[childIndex>>1] = null;
                // Dropping the wheel makes the next press build a new one.
                wheel = null; // force rebuild
                if( itemInvalidEvent != null )
                {
                    GadgetWindow src = this;
                    if( globalEventSource != null ) src = owner.windowNameMap.get(globalEventSource);
                    owner.dispatchGlobalEvent(src, itemInvalidEvent);
                }
            }
            return;
        }
        selButton = playerButton;

        // Build a new selector window each time.
        wheel = new GadgetWheel();
        wheel.ncPos = new SBRect(0,0, altWindow.ncPos.w, altWindow.ncPos.h );

        LinkedList<Player> pList = KickerUI.instance.playerData.playerList;
        LinkedList<Team> tList = KickerUI.instance.playerData.teamList;
        int curIndex = 0;
        Team alreadyUsedTeam = null;
        int selectIndex = -1;


        ArrayList<GadgetWindow> wheelWindows = new ArrayList<>();
        if( bCanShowDefaultPlayer )
        {
            if( guestPlayer.name == null )
            {
                guestPlayer.name = KickerUI.instance.locale.resolve("$(guest)");
                guestPlayer.image = SBTextureFileCache.get("gfx/Button_Player Guest_.png");
            }
            // Entries are appended in order (guest, free players, then teams), and selectIndex
            // records where the slot's current choice lands so the wheel opens on it.
            if( selButton.player == guestPlayer ) selectIndex = curIndex;
            wheelWindows.add(GadgetButtonFromPlayer(guestPlayer));
            curIndex++;
        }

        for( Player p : pList )
        {
            // Players already in another enabled slot are hidden, but the pressed slot's own
            // player stays listed. Example: guest enabled, players A, B and C, with B placed
            // elsewhere, give the wheel guest, A, C; if the slot holds C, selectIndex is 2.
            if( playerExistsInGrid(p)  &&  selButton.player != p ) continue;
            if( !bCanShowTeamedPlayers  &&  p.team != null ) continue;
            if( selButton.player == p ) selectIndex = curIndex;
            wheelWindows.add(GadgetButtonFromPlayer(p));
            curIndex++;
        }

        if( bDoubles )
        {
            alreadyUsedTeam = teamSel[childIndex>>1];
            for( Team t : tList )
            {
                if( teamExistsInGrid(t) ) continue;
                // If the pair's current team is listed, the wheel opens on it.
                if( alreadyUsedTeam != null  &&  alreadyUsedTeam == t ) selectIndex = curIndex;
                wheelWindows.add( GadgetButtonFromTeam(t) );
                curIndex++;
            }
        }
        wheel.enumWindows = new GadgetWindow[wheelWindows.size()];
        wheel.enumWindows = wheelWindows.toArray(wheel.enumWindows);
        if( selectIndex != -1 ) wheel.curSel = selectIndex;
        // Applies the wheel's current entry to the newly pressed slot straight away.
        updateSelectionFromWheel();

        // notify once the grid is fully populated
        int needMax = childWindows.size();
        if( countValidPlayers() == needMax  &&  itemValidEvent != null )
        {
            GadgetWindow src = this;
            if( globalEventSource != null ) src = owner.windowNameMap.get(globalEventSource);
            owner.dispatchGlobalEvent(src, itemValidEvent);
        }

        wheel.owner = owner;
        altWindow.switchContent(wheel);
        owner.computeScreenPos(wheel);
        wheel.onUIEvent(UIEvent.EV_OnResize);
    }

    @Override
    public void onUIEvent(UIEvent e)
    {
        super.onUIEvent(e);
        switch( e )
        {
            case EV_OnShow:
            {
                // Each show empties the wheel target and forgets any open wheel and pressed slot;
                // slots are rebuilt only when the required count changed, e.g. a count of 4 in
                // doubles needs 8 slots.
                owner.windowNameMap.get(playerWheelTarget).detachChildren(); // force clean
                wheel = null;
                selButton = null;
                int maxP = 0;
                maxP = getNumPlayers();
                if( bDoubles ) maxP *= 2;
                if( lastPlayerCount != maxP ) buildChildren(maxP); // need to change count
            }
            break;

            case EV_OnHide:
            {
                Log.d(TAG, " All children detached -- hopefull = " + childWindows.size() );
            }
            break;
        }
    }

    /**
     * Layout keys this gadget accepts on top of the base window keys; getParamSet merges both
     * lists.
     */
    private static final List<ParamDesc> paramSet = Arrays.asList(
        new ParamDesc( DataType.D_String, "playerWheelTarget", ParamType.P_Mandatory ),
        new ParamDesc( DataType.D_Integer, "maxPlayers", ParamType.P_Optional ),
        new ParamDesc( DataType.D_Integer, "numRows", ParamType.P_Optional ),
        new ParamDesc( DataType.D_Integer, "numColumns", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "maxPlayersVar", ParamType.P_Optional ),
        new ParamDesc( DataType.D_Boolean, "canRemovePlayer", ParamType.P_Optional ),
        new ParamDesc( DataType.D_Boolean, "canShowDefaultPlayer", ParamType.P_Optional ),
        new ParamDesc( DataType.D_Boolean, "canShowTeamedPlayers", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "itemValidEvent", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "itemInvalidEvent", ParamType.P_Optional ),
        new ParamDesc( DataType.D_String, "onDismissWheelEvent", ParamType.P_Optional )
    );

    @Override
    public List<ParamDesc> getParamSet() { List<ParamDesc> make = new ArrayList<>( super.getParamSet() ); make.addAll(paramSet);  return make;  }

    @Override
    public void parseJSON( LayoutParser.ParserState pState, JSONObject jwin ) throws Exception
    {
        super.parseJSON( pState, jwin );
        if( jwin.has("canRemovePlayer") ) bCanRemovePlayer = jwin.getBoolean("canRemovePlayer");
        if( jwin.has("numRows") ) numRows = jwin.getInt("numRows");
        if( jwin.has("numColumns") ) numColumns = jwin.getInt("numColumns");
        if( jwin.has("maxPlayers") ) maxPlayers = jwin.getInt("maxPlayers");
        if( jwin.has("maxPlayersVar") ) maxPlayersVar = jwin.getString("maxPlayersVar");
        if( jwin.has("playerWheelTarget") ) playerWheelTarget = jwin.getString("playerWheelTarget");

        if( jwin.has("itemValidEvent") ) itemValidEvent = jwin.getString("itemValidEvent");
        if( jwin.has("itemInvalidEvent") ) itemInvalidEvent = jwin.getString("itemInvalidEvent");
        if( jwin.has("onDismissWheelEvent") ) onDismissWheelEvent = jwin.getString("onDismissWheelEvent");
        if( jwin.has("canShowTeamedPlayers") ) bCanShowTeamedPlayers = jwin.getBoolean("canShowTeamedPlayers");
        if( jwin.has("canShowDefaultPlayer") ) bCanShowDefaultPlayer = jwin.getBoolean("canShowDefaultPlayer");
    }
}
