/*
 * Drives the team editor through the UI and checks the teams in the player database and the
 * teamLogo files. newTeam fills in the name, the image and both player slots without saving, and
 * withRedsSaved prepares four players plus one saved team. The tests cover creating a team,
 * changing a member and deleting it; when Save is offered; the notices that refuse entry or a new
 * team; and a duplicate name.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanritor.kicker.Game.Player;
import com.lanritor.kicker.Game.Team;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest
{
  static void newTeam( KickerHost host, String name ) throws Exception
  {
    host.tap( "New team" );
    host.tap( "teamEditName" );
    host.type( name );
    host.tap( "teamEditImage" );
    host.pick( PlayersTest.image( 40, 40 ).getPath() );
    // In the first test these two taps put the first two stored players into the slots, as the
    // assertSame checks there show.
    host.tap( "PlayerPicker0" );
    host.tap( "PlayerPicker1" );
  }

  /** Four players and the team Reds saved through the editor; the teams screen is showing. */
  static KickerHost withRedsSaved() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.addPlayers( "Alice", "Bob", "Carol", "Dave" );
    host.tap( "Teams" );
    newTeam( host, "Reds" );
    host.tap( "teamSaveButton" );
    return host;
  }

  @Test
  public void createEditAndDeleteATeam() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.addPlayers( "Alice", "Bob", "Carol" );
    List<Player> p = host.ui.playerData.playerList;
    host.tap( "Teams" );
    newTeam( host, "Reds" );
    host.tap( "teamSaveButton" );

    Team reds = host.ui.playerData.teamList.getFirst();
    // Saving links both chosen players to the same Team object through their team field.
    assertSame( reds, p.get( 0 ).team );
    assertSame( reds, p.get( 1 ).team );
    JSONObject saved = PlayersTest.database( host ).getJSONArray( "teams" ).getJSONObject( 0 );
    assertEquals( "Reds", saved.getString( "name" ) );
    assertTrue( new File( host.activity.getFilesDir(), "teamLogo0.png" ).exists() );

    host.tap( "Reds" );
    // Tapping the second slot twice moves it from the second player to the third. Saving then
    // unlinks the second player and links the third, whose uuid 2 becomes player2uuid.
    host.tap( "PlayerPicker1" );
    host.tap( "PlayerPicker1" );
    assertEquals( "Carol", host.shownText( host.find( "PlayerPicker1" ) ) );
    host.tap( "teamSave" );
    assertNull( p.get( 1 ).team );
    assertSame( reds, p.get( 2 ).team );
    assertEquals( 2, PlayersTest.database( host ).getJSONArray( "teams" ).getJSONObject( 0 ).getInt( "player2uuid" ) );

    host.tap( "Reds" );
    host.tap( "teamDeleteButton" );
    assertEquals( "Delete team Reds?", host.shownText( host.find( "d1_body" ) ) );
    host.tap( "d1_ok" );
    assertEquals( 0, PlayersTest.database( host ).getJSONArray( "teams" ).length() );
    assertNull( p.get( 0 ).team );
    assertNull( p.get( 2 ).team );
    // Deleting the team frees both members and removes its logo file.
    assertFalse( new File( host.activity.getFilesDir(), "teamLogo0.png" ).exists() );
    assertFalse( host.isShown( "Reds" ) );
  }

  @Test
  public void aNewTeamOffersSaveOnlyWithNameImageAndBothPlayers() throws Exception
  {
    KickerHost host = withRedsSaved();
    host.tap( "New team" );
    assertFalse( host.isShown( "teamSaveButton" ) );
    host.tap( "teamEditImage" );
    host.pick( PlayersTest.image( 40, 40 ).getPath() );
    MatchTest.tap( host, "PlayerPicker0", "PlayerPicker1" );
    assertFalse( "no name entered", host.isShown( "teamSaveButton" ) );

    // Backing out, opening the saved team and backing out again leaves a fresh editor, where
    // Delete must not appear for a team that is not yet stored.
    MatchTest.tap( host, "teamEditorBack", "Reds", "teamEditorBack", "New team" );
    assertFalse( host.isShown( "teamDeleteButton" ) );
    host.tap( "teamEditName" );
    host.type( "Blues" );
    MatchTest.tap( host, "PlayerPicker0", "PlayerPicker1" );
    assertFalse( "no image picked", host.isShown( "teamSaveButton" ) );
    host.tap( "teamEditImage" );
    host.pick( PlayersTest.image( 40, 40 ).getPath() );
    host.tap( "PlayerPicker1" );
    assertEquals( "a slot tapped again keeps its player", "Dave", host.shownText( host.find( "PlayerPicker1" ) ) );
    // Name, image and both players are now all set, so saving adds a second team.
    host.tap( "teamSaveButton" );
    assertEquals( 2, host.ui.playerData.teamList.size() );
  }

  @Test
  public void refusesEntryAndNewTeamsWithoutRoomOrPlayers() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.addPlayers( "Alice" );
    host.tap( "Teams" );
    // With a single player, entering Teams is refused at once by a notice.
    assertEquals( "Teams need at least two players.", host.shownText( host.find( "d2_body" ) ) );
    host.tap( "d2_ok" );

    host.addPlayers( "Bob", "Carol" );
    List<Player> p = host.ui.playerData.playerList;
    // A team added straight to the database links two of the three players, which leaves only one
    // player free for New team.
    p.get( 0 ).team = p.get( 1 ).team = host.ui.playerData.addTeam( com.lanritor.SBGL.SBTextureFileCache.get( "gfx/Button_Player Guest_.png" ), p.get( 0 ), p.get( 1 ), "Reds" );
    host.tap( "Teams" );
    host.tap( "New team" );
    assertEquals( "A new team needs two players who are not in a team.", host.shownText( host.find( "d2_body" ) ) );
    host.tap( "d2_ok" );

    host.addPlayers( "Dave" );
    // These teams leave the players' team fields unset, so the refusal comes from the count of
    // eight teams and not from a lack of free players.
    for( int i = 1; i < 8; i++ ) host.ui.playerData.addTeam( com.lanritor.SBGL.SBTextureFileCache.get( "gfx/Button_Player Guest_.png" ), p.get( 2 ), p.get( 3 ), "T" + i );
    host.tap( "New team" );
    assertEquals( "No more than 8 teams can be stored.", host.shownText( host.find( "d2_body" ) ) );
    assertFalse( host.isShown( "teamEditor" ) );
  }

  @Test
  public void refusesATeamNameInUse() throws Exception
  {
    KickerHost host = withRedsSaved();
    // The name check ignores case, so this name clashes with the saved team and no team is added.
    newTeam( host, "REDS" );
    host.tap( "teamSaveButton" );
    assertEquals( "A team with this name already exists.", host.shownText( host.find( "d2_body" ) ) );
    assertEquals( 1, host.ui.playerData.teamList.size() );
  }
}
