/*
 * Keeps the in-memory lists of players and of two-player teams, gives each new entry the lowest
 * free integer id, and saves both lists to one JSON file that readDatabase loads back. Logo images
 * live in separate files named from the id, so removing a player or team also deletes its image
 * file. Players load before teams because each team entry names its players by id and is dropped
 * if either cannot be found. stateUID rises on every add, remove or load, so its value changes
 * whenever the lists may have changed.
 */
package com.lanritor.kicker.Game;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.SBGL.SBUtil;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerDatabase {
    private static final String TAG = "ZZ." + PlayerDatabase.class.getName();

    /**
     * The name is handed to the SBUtil load and write helpers as given.
     */
    private final String dbFilename = "playerDB.json";

    /**
     * Incremented by addPlayer, removePlayer, addTeam, removeTeam and readDatabase; it is never
     * reset except by the constructor.
     */
    public int stateUID;
    public LinkedList<Player> playerList;
    public LinkedList<Team> teamList;

    public PlayerDatabase() {
        stateUID = 0;
        playerList = new LinkedList<Player>();
        teamList = new LinkedList<Team>(); 
    }

    boolean playerUUIDInList(int uuid) {
        for(Player p : playerList) {
            if (p.uuid == uuid) return true;
        }
        return false;
    }

    public int getNextPlayerUUID() {
        // find first non-used UUID, starting from zero
        // this fills in holes left by removed players
        int uuid = 0;
        while( playerUUIDInList(uuid) ) uuid++;
        // Example: with ids 0, 1 and 3 in use the loop tests 0, 1, then 2, and returns 2. Each
        // test rescans the list, so the cost grows with the square of the player count.
        return uuid;
    }

    /**
     * The id is taken before the player joins the list, so it is unique among current players. A
     * supplied image is marked dirty; nothing is written to disk here.
     */
    public Player addPlayer(SBTexture image, String name) {
        Player p = new Player();
        p.uuid = getNextPlayerUUID();
        p.name = name;
        if (null != image) {
            p.image = image;
            p.bImageDirty = true;
        } else {
            p.image = null;
        }
        playerList.add(p);
        Log.w(TAG,"adding player > " + name);       
        stateUID++;
        return p;
    }

    /**
     * Does nothing for an unknown id. Otherwise it deletes the player's logo file, every team that
     * holds the player along with each team's logo file, and then saves.
     */
    public void removePlayer(int uuid) {
        Player player = findPlayerByUUID(uuid);
        if (player == null) return;

        SBUtil.removeFile(SBDraw.context.getFilesDir() + "/" + playerImageNameFromUUID(uuid));

        // remove any teams this player is in (active or not)
        // copied array as we delete elements from main list
        ArrayList<Team> delList = new ArrayList<Team>();
        for(Team t : teamList) {
            // compare references
            if (t.p1 ==  player || t.p2 == player) {
                delList.add(t);
            }
        }
        for(Team t : delList) {
            teamList.remove(t);
            SBUtil.removeFile(SBDraw.context.getFilesDir() + "/" + teamImageNameFromUUID(t.uuid));
            // players of the removed team are no longer in a team
            if (t.p1 != null && t.p1.team == t) t.p1.team = null;
            if (t.p2 != null && t.p2.team == t) t.p2.team = null;
        }

        // The save comes after both list removals, so the written file matches memory.
        playerList.remove( player );
        writeDatabase();
        stateUID++;

        Log.wtf(TAG,"removePlayer() : TODO");
    }

    boolean teamUUIDInList(int uuid) {
        for(Team t : teamList) {
            if (t.uuid == uuid) return true;
        }
        return false;
    }

    /**
     * Uses the same lowest-free-id rule over the team list; team ids and player ids are counted
     * separately.
     */
    public int getNextTeamUUID() {
        int uuid = 0;
        while( teamUUIDInList(uuid) ) uuid++;
        return uuid;
    }

    /**
     * Unlike readDatabase, this does not set p1.team or p2.team, and nothing is saved here.
     */
    public Team addTeam(SBTexture image, Player p1, Player p2, String name) {
        Team t = new Team();
        t.uuid = getNextTeamUUID();
        t.p1 = p1;
        t.p2 = p2;
        t.bImageDirty = true;
        t.image = image;
        t.name = name;
        t.careerStats = new CareerStats();
        teamList.add(t);
        stateUID++;
        return t;
    }

    /**
     * Unknown ids are ignored. Both players must be non-null, since their team fields are read
     * unguarded.
     */
    public void removeTeam(int uuid) {
        Team t = findTeamByUUID(uuid);
        if (t == null) return;

        // set the player.team that were in team to null; a player now in another team keeps it
        if (t.p1.team == t) t.p1.team = null;
        if (t.p2.team == t) t.p2.team = null;

        teamList.remove(t);
        SBUtil.removeFile(SBDraw.context.getFilesDir() + "/" + teamImageNameFromUUID(uuid));
        writeDatabase();
        stateUID++;
    }


    // returns 0 on success, otherwise an error number for the missing or invalid entry
    int parseTeam(JSONObject o, Team t) throws Exception {
        // Codes: 1 no name, 2 no uuid, 3 player1 id unknown, 4 no player1uuid, 5 player2 id
        // unknown, 6 no player2uuid. On any non-zero code t is left partly filled.
        String name = "";
        t.careerStats = new CareerStats();

        if (o.has("name")) {
            name = o.getString("name");
            t.name = name;
        } else {
            return 1;
        }

        if (o.has("uuid")) {
            t.uuid = o.getInt("uuid");
        } else {
            return 2;
        }

        if (o.has("player1uuid")) {
            int uuid = o.getInt("player1uuid");
            t.p1 = findPlayerByUUID(uuid);
            // The lookup only succeeds if playerList has already been loaded.
            if (t.p1 == null) return 3;
        } else {
            return 4;
        }

        if (o.has("player2uuid")) {
            int uuid = o.getInt("player2uuid");
            t.p2 = findPlayerByUUID(uuid);
            if (t.p2 == null) return 5;
        } else {
            return 6;
        }

        // The image comes from the texture cache keyed by the full path; bImageDirty is cleared
        // because it was read from its file rather than newly supplied.
        String fileName = SBDraw.context.getFilesDir() + "/" + teamImageNameFromUUID(t.uuid);
        t.image = SBTextureFileCache.get(fileName);
        t.bImageDirty = false;

        // Stat keys that are missing keep the zeros of the fresh CareerStats made above.
        parseCareerStats(o, t.careerStats);

        return 0;
    }

    // return number of players that are not formed into a team
    public int numSoloPlayers() {
        int result = 0;
        for(Player p : playerList) {
            // Depends on Player.team, which readDatabase sets for each team it loads.
            if (p.team == null) result++;
        }
        return result;
    }

    /**
     * Both lists are cleared first, so a missing file leaves the database empty rather than
     * unchanged. Any parse error is logged and stops loading partway, keeping whatever was already
     * added.
     */
    public void readDatabase() {
        stateUID++;

        try {
            playerList.clear();
            teamList.clear();

            Log.d(TAG,"loading player database..");

            String s = SBUtil.loadInternalStorageFileToString(dbFilename);

            if (null == s) {
                // no json file, nothing to parse
                return;
            }

            // The players array is required; if it is absent, getJSONArray throws and the load
            // ends with both lists empty.
            JSONObject o = new JSONObject(s);

            // parse players
            JSONArray list = o.getJSONArray("players");
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonPlayerItem = list.getJSONObject(i);
                Player p = parsePlayer(jsonPlayerItem);
                playerList.add(p);
            }

            // parse teams
            if (o.has("teams")) {
                JSONArray list2 = o.getJSONArray("teams");
                for (int i = 0; i < list2.length(); i++) {
                    JSONObject jsonTeamItem = list2.getJSONObject(i);
                    Team t = new Team();
                    int err = parseTeam(jsonTeamItem, t);
                    // A bad team entry is logged and skipped instead of ending the load.
                    if (err != 0) {
                        Log.d(TAG,"Error parsing team entry: errno=" + err);
                    } else {
                        teamList.add(t);
                        // Links each player back to its team; if two teams share a player, the
                        // team that comes later in the file is kept.
                        t.p1.team = t;
                        t.p2.team = t;
                    }
                }
            }

            Log.d(TAG,"Num Teams: " + teamList.size());
            Log.d(TAG,"Num Players: " + playerList.size());


        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    // ---------------------------------------------------------------------
    // --------------------------- PARSE FUNCTIONS -------------------------
    // ---------------------------------------------------------------------

    private Player findPlayerByUUID(int uuid) {
        for(Player p : playerList) {
            if (p.uuid == uuid) return p;
        }
        return null;
    }

    private Team findTeamByUUID(int uuid) {
        for(Team t : teamList) {
            if (t.uuid == uuid) return t;
        }
        return null;
    }

    /**
     * Reads only the keys that are present; the others keep out's current values. The key
     * bestWinStreak fills the field bestWinningStreak.
     */
    private void parseCareerStats(JSONObject o, CareerStats out) throws Exception {

        if (o.has("numWins")) out.numWins = o.getInt("numWins");
        if (o.has("numLosses")) out.numLosses = o.getInt("numLosses");
        if (o.has("titlesWon")) out.titlesWon = o.getInt("titlesWon");
        if (o.has("bestWinStreak")) out.bestWinningStreak = o.getInt("bestWinStreak");
        if (o.has("curWinStreak")) out.curWinStreak = o.getInt("curWinStreak");
        if (o.has("numHatTricks")) out.numHatTricks = o.getInt("numHatTricks");
    }

    /**
     * Writes all six counters under the same keys parseCareerStats reads.
     */
    private void writeCareerStats(JSONObject o, CareerStats in) throws Exception {
        o.put("numWins", in.numWins);
        o.put("numLosses", in.numLosses);
        o.put("titlesWon",in.titlesWon);
        o.put("bestWinStreak", in.bestWinningStreak);
        o.put("curWinStreak", in.curWinStreak);
        o.put("numHatTricks", in.numHatTricks);
    }

    /**
     * Unlike parseTeam, uuid and name are required here: getInt and getString throw if they are
     * absent, which ends readDatabase.
     */
    private Player parsePlayer(JSONObject o) throws Exception {
        Player p = new Player();
        p.uuid = o.getInt("uuid");
        p.name = o.getString("name");

        parseCareerStats(o, p.careerStats);

        String fileName = SBDraw.context.getFilesDir() + "/" + playerImageNameFromUUID(p.uuid);
        p.image = SBTextureFileCache.get(fileName);
        p.bImageDirty = false;

        return p;
    }

    /**
     * Example: id 7 gives playerLogo7.png. The name is relative, and callers prefix the files
     * directory.
     */
    public static String playerImageNameFromUUID(int uuid) {
        return "playerLogo" + uuid + ".png";
    }

    public static String teamImageNameFromUUID(int uuid) {
        return "teamLogo" + uuid + ".png";
    }

    // ---------------------------------------------------------------------
    // --------------------------- WRITE FUNCTIONS -------------------------
    // ---------------------------------------------------------------------

    private void writePlayer(JSONObject o, Player p) throws Exception {
        Log.d(TAG," updating player " + p.name);

        o.put("name",p.name);
        o.put("uuid",p.uuid);
        // bDirty is cleared while building the JSON, before the file itself is written.
        p.bDirty = false;

        writeCareerStats(o, p.careerStats);
    }

    private void writeTeam(JSONObject o, Team t) throws Exception {
        Log.d(TAG," name entry = " + t.name);
        o.put("name",t.name);
        o.put("uuid",t.uuid);
        // Requires both players to be non-null, matching the six checks parseTeam makes on load.
        o.put("player1uuid",t.p1.uuid);
        o.put("player2uuid",t.p2.uuid);
        t.bDirty = false;

        writeCareerStats(o, t.careerStats);
    }

    /**
     * Splits on newlines and logs each line on its own.
     */
    void dumpLargeText(String txt) {
        String[] lines = txt.split("\n");
        for (String l : lines) {
            Log.d(TAG, l + "\n");
        }
    }

    /**
     * Rebuilds the whole file from memory each time: players first, then teams, each in list
     * order. Exceptions are caught and a failed write is only logged, so callers get no result
     * back.
     */
    public void writeDatabase() {

        try {
            JSONObject o = new JSONObject();
            JSONArray playerJSONList = new JSONArray();
            o.put("players",playerJSONList);

            for(Player p : playerList) {
                JSONObject newPlayer = new JSONObject();
                writePlayer(newPlayer, p);
                playerJSONList.put(newPlayer);
            }

            JSONArray teamJSONList = new JSONArray();
            o.put("teams",teamJSONList);

            for(Team t : teamList) {
                JSONObject newTeam = new JSONObject();
                writeTeam(newTeam, t);
                teamJSONList.put(newTeam);
            }

            boolean result = SBUtil.writeStringToInternalStorageFile(dbFilename, o.toString());
            Log.i(TAG,"JSON playerDB " + ((result==true) ? "written OK" : "WRITE ERROR"));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }


}
