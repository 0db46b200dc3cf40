/*
 * Drives the player editor through the UI and checks the playerDB.json file and the logo images it
 * leaves in the app's files directory. Helpers write generated PNGs of a chosen size to temp
 * files, add a player by name and picked image, and parse the database file. The tests cover
 * creating, renaming and deleting players, refused names, the 16-player limit, and leaving the
 * editor with unsaved changes.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest
{
  static File image( int w, int h ) throws Exception
  {
    File f = File.createTempFile( "gallery", ".png" );
    // A blank RGB image of the given size written as PNG gives the picker a real file, and
    // different sizes give different logo bytes.
    ImageIO.write( new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB ), "png", f );
    return f;
  }

  static void addPlayer( KickerHost host, String name, File image ) throws Exception
  {
    host.tap( "New player" );
    host.tap( "playerEditName" );
    host.type( name );
    host.tap( "playerEditImage" );
    host.pick( image.getPath() );
    host.tap( "playerSaveButton" );
  }

  static JSONObject database( KickerHost host ) throws Exception
  {
    // The file is read anew on each call, so assertions see what was last written to disk rather
    // than the in-memory list.
    return new JSONObject( new String( Files.readAllBytes( new File( host.activity.getFilesDir(), "playerDB.json" ).toPath() ) ) );
  }

  String dialogBody( KickerHost host, String prefix )
  {
    // Dialog gadgets share a prefix: as used here, d1_ dialogs ask for confirmation with ok and
    // cancel, and d2_ notices are closed with ok.
    return host.shownText( host.find( prefix + "body" ) );
  }

  @Test
  public void createRenameAndDeletePlayers() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.tap( "Players" );
    addPlayer( host, "Alice", image( 800, 600 ) );
    addPlayer( host, "Bob", image( 64, 64 ) );

    host.tap( "Alice" );
    host.tap( "playerEditName" );
    host.type( "Alicia" );
    // An existing player is saved with playerSave, while a new one is saved with playerSaveButton.
    host.tap( "playerSave" );

    host.tap( "Bob" );
    host.tap( "playerDeleteButton" );
    assertEquals( "Delete player Bob?", dialogBody( host, "d1_" ) );
    host.tap( "d1_ok" );

    JSONArray players = database( host ).getJSONArray( "players" );
    assertEquals( 1, players.length() );
    assertEquals( "Alicia", players.getJSONObject( 0 ).getString( "name" ) );
    assertTrue( host.isShown( "Alicia" ) );
    assertFalse( host.isShown( "Bob" ) );
    File files = host.activity.getFilesDir();
    // Logo files are named by uuid: the renamed player, uuid 0, keeps its file, and the deleted
    // player's file for uuid 1 is gone.
    assertTrue( new File( files, "playerLogo0.png" ).exists() );
    assertFalse( new File( files, "playerLogo1.png" ).exists() );
  }

  @Test
  public void refusesEmptyAndDuplicateNamesAndASeventeenthPlayer() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.tap( "Players" );
    addPlayer( host, "Alice", image( 32, 32 ) );

    host.tap( "New player" );
    host.tap( "playerEditName" );
    host.type( "" );
    assertFalse( "an empty name offers no save", host.isShown( "playerSaveButton" ) );
    // The name check ignores case, so this name counts as a duplicate and no player is added.
    host.tap( "playerEditName" );
    host.type( "ALICE" );
    host.tap( "playerSaveButton" );
    assertEquals( "A player with this name already exists.", dialogBody( host, "d2_" ) );
    host.tap( "d2_ok" );
    assertEquals( 1, host.ui.playerData.playerList.size() );
    host.tap( "playerEditorBack" );

    // Fifteen players added straight to the database bring the total to 16, at which point New
    // player shows the notice instead of opening the editor.
    for( int i = 1; i < 16; i++ ) host.ui.playerData.addPlayer( null, "P" + i );
    host.tap( "New player" );
    assertEquals( "No more than 16 players can be stored.", dialogBody( host, "d2_" ) );
    assertFalse( host.isShown( "playerEditor" ) );
  }

  @Test
  public void leavingWithUnsavedChangesRestoresTheImage() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.tap( "Players" );
    addPlayer( host, "Alice", image( 32, 32 ) );
    File logo = new File( host.activity.getFilesDir(), "playerLogo0.png" );
    byte[] saved = Files.readAllBytes( image( 20, 20 ).toPath() );
    // The stored logo is overwritten with known bytes so the restore can be compared byte for
    // byte.
    Files.write( logo.toPath(), saved );

    host.tap( "Alice" );
    // A cancelled delete must leave the editor open and the player in place.
    host.tap( "playerDeleteButton" );
    host.tap( "d1_cancel" );
    host.tap( "playerEditImage" );
    // Picking an image writes the logo file at once, before any save, which is why leaving without
    // saving must put the old bytes back.
    host.pick( image( 100, 50 ).getPath() );
    assertTrue( host.isShown( "playerSaveDeleteButton" ) );
    assertFalse( java.util.Arrays.equals( saved, Files.readAllBytes( logo.toPath() ) ) );
    host.tap( "playerEditorBack" );
    assertEquals( "Discard the unsaved changes?", dialogBody( host, "d1_" ) );
    host.tap( "d1_ok" );

    // Confirming the discard returns to the players screen with the earlier logo file restored.
    assertTrue( host.isShown( "playersScreen" ) );
    assertArrayEquals( saved, Files.readAllBytes( logo.toPath() ) );
    assertEquals( "the cancelled delete does not run", 1, host.ui.playerData.playerList.size() );
  }
}
