/*
 * Tests PlayerDatabase directly, without the UI, using the Robolectric application as the storage
 * context. One test writes players, a team and career stats and reads them into a second instance,
 * checking that team links resolve to the read players. Another removes a player and checks that
 * its team, logo file and uuid are released. The last writes a JSON file by hand with broken team
 * entries and checks which entries survive the read and what removeTeam clears.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.kicker.Game.Player;
import com.lanritor.kicker.Game.PlayerDatabase;
import com.lanritor.kicker.Game.Team;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerDatabaseTest
{
  /**
   * JUnit creates a new test instance per method, so each test starts from an empty database.
   */
  PlayerDatabase db = new PlayerDatabase();

  @Before
  public void setUp()
  {
    // Storage goes through SBDraw.context, so it must be set before any read or write.
    SBDraw.context = RuntimeEnvironment.getApplication();
  }

  @Test
  public void writeAndReadKeepPlayersTeamsAndCareerStats()
  {
    Player a = db.addPlayer( null, "Alice" ), b = db.addPlayer( null, "Bob" );
    a.careerStats.numWins = 3;
    a.careerStats.bestWinningStreak = 2;
    a.careerStats.numHatTricks = 1;
    Team t = db.addTeam( null, a, b, "Reds" );
    t.careerStats.titlesWon = 4;
    a.team = b.team = t;
    db.writeDatabase();

    PlayerDatabase read = new PlayerDatabase();
    read.readDatabase();
    assertEquals( 2, read.playerList.size() );
    Player ra = read.playerList.get( 0 );
    assertEquals( "Alice", ra.name );
    assertEquals( 3, ra.careerStats.numWins );
    assertEquals( 2, ra.careerStats.bestWinningStreak );
    assertEquals( 1, ra.careerStats.numHatTricks );
    Team rt = read.teamList.getFirst();
    assertEquals( "Reds", rt.name );
    assertEquals( 4, rt.careerStats.titlesWon );
    // assertSame shows that read resolves a team's player uuids to the very Player objects held in
    // playerList.
    assertSame( ra, rt.p1 );
    assertSame( rt, read.playerList.get( 1 ).team );
  }

  @Test
  public void removingAPlayerDissolvesItsTeamAndFreesItsUuid() throws Exception
  {
    Player a = db.addPlayer( null, "Alice" ), b = db.addPlayer( null, "Bob" );
    db.addPlayer( null, "Carol" );
    a.team = b.team = db.addTeam( null, a, b, "Reds" );
    // The logo is created by hand under the name derived from uuid 1, so removePlayer(1) can be
    // seen deleting it.
    File logo = new File( SBDraw.context.getFilesDir(), PlayerDatabase.playerImageNameFromUUID( 1 ) );
    logo.createNewFile();

    db.removePlayer( 1 );

    assertEquals( 0, db.teamList.size() );
    assertNull( a.team );
    assertFalse( logo.exists() );
    // The freed uuid 1 goes to the next new player. After that the next free uuid is 3, since 0
    // and 2 are still taken.
    assertEquals( 1, db.addPlayer( null, "Dave" ).uuid );
    assertEquals( 3, db.getNextPlayerUUID() );
  }

  @Test
  public void readingSkipsBrokenTeamsAndRemovingATeamFreesItsPlayers() throws Exception
  {
    String players = "[{\"name\":\"A\",\"uuid\":0},{\"name\":\"B\",\"uuid\":1}]";
    // Only the last entry has a name, two known player uuids and both players, so the read keeps
    // just that one.
    String teams = "[{\"uuid\":0,\"player1uuid\":0,\"player2uuid\":1},"      // no name
        + "{\"name\":\"X\",\"uuid\":1,\"player1uuid\":0,\"player2uuid\":7},"  // unknown player
        + "{\"name\":\"Y\",\"uuid\":2,\"player1uuid\":0},"                      // no second player
        + "{\"name\":\"Reds\",\"uuid\":3,\"player1uuid\":0,\"player2uuid\":1}]";
    com.lanritor.SBGL.SBUtil.writeStringToInternalStorageFile( "playerDB.json", "{\"players\":" + players + ",\"teams\":" + teams + "}" );

    db.readDatabase();
    assertEquals( 1, db.teamList.size() );
    Team reds = db.teamList.getFirst();
    assertEquals( "Reds", reds.name );
    assertSame( reds, db.playerList.get( 1 ).team );

    // removeTeam takes the team's uuid, 3 here, not its position in the list.
    db.removeTeam( 3 );
    assertEquals( 0, db.teamList.size() );
    assertNull( db.playerList.get( 0 ).team );
    assertNull( db.playerList.get( 1 ).team );
  }
}
