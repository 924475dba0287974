/*
 * Checks map play from the title onward: starting or loading a game, tile-by-tile walking with the
 * camera, the minimap, exits between maps, the pause menu, and pausing when another screen is
 * shown. Each test launches its own emulated phone through Phone and reads the game's fields by
 * name, so a renamed field breaks these tests. Screen state 7 is the map, 4 the pause menu and 0
 * the title, as the waits and assertions here show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** New game, walk, minimap, exits, pause menu, save and load, pause on hide. */
public class MapTest {

   @Test
   public void newGameTypesTheIntroShowsTheRoomTextAndFadesIntoMapOneAtEventZerosPlace() {
      Phone phone = Phone.start().toMenu();
      phone.pick(0);
      // Entry 0 of the title menu shows the loading screen, state 5, with its progress already
      // above zero.
      Phone.waitFor("the loading bar", () -> phone.i("screenState") == 5 && phone.i("loadProgress") > 0, 10000);
      Phone.waitFor("the intro", () -> phone.i("screenState") == 7 && phone.is("introMode") && !phone.is("busy"), 30000);
      // After three frames the intro is partly typed, neither empty nor finished.
      phone.ticks(3);
      int typed = phone.i("introCharIndex");
      assertTrue("typing", typed > 0 && typed < ((String) phone.get("introText")).length());
      // 5 skips the rest of the typed intro.
      phone.press(53);
      Phone.waitFor("the room text", () -> !phone.is("introMode") && !phone.is("inDialog") && !phone.is("busy"), 10000);
      // roomText holds the room text split into lines, so its first line opens text table entry 1.
      assertTrue(((String[]) phone.get("textTable"))[1].startsWith(((String[]) phone.get("roomText"))[0]));
      phone.press(53);
      Phone.waitFor("the map", () -> phone.is("inDialog") && !phone.is("autoWalk") && !phone.is("busy"), 10000);
      // Event 0 holds where a new game places the player: tile x at column 7, tile y at 8 and
      // facing at 9.
      short[] arrival = ((short[][]) phone.get("eventTable"))[0];
      assertEquals(1, phone.i("mapId"));
      assertEquals(arrival[7], phone.x());
      assertEquals(arrival[8], phone.y());
      assertEquals(arrival[9], phone.i("player.facingDirection"));
   }

   @Test
   public void keysWalkTileByTileAHeldKeyKeepsWalkingWallsAndPeopleBlockAndTheCameraFollows() {
      Phone phone = Phone.start().toMenu().newGame();
      assertEquals(5, phone.x());
      assertEquals(3, phone.y());
      phone.step(Phone.RIGHT);
      assertEquals(6, phone.x());
      // 52 and 56 are the keypad's 4 and 8, which move left and down like the arrow keys.
      phone.step(52);
      assertEquals(5, phone.x());
      phone.step(56);
      assertEquals(4, phone.y());
      phone.step(Phone.UP);
      assertEquals(3, phone.y());
      // Near the top of the map the camera stays at offset 0.
      assertEquals(0, phone.i("mapView.offsetY"));
      phone.steps(Phone.RIGHT, 3);
      phone.step(Phone.DOWN);
      assertEquals("the drinker below blocks", 3, phone.y());
      phone.steps(Phone.LEFT, 3);

      // Holding Down keeps walking step after step; the extra four frames check that the wall at
      // row 18 stops it.
      phone.hold(Phone.DOWN);
      Phone.waitFor("the wall at the bottom", () -> phone.y() == 18 && !phone.is("player.moving"), 10000);
      phone.ticks(4);
      assertEquals(18, phone.y());
      phone.release(Phone.DOWN);
      assertEquals(5, phone.x());
      // the view is clamped at the bottom of the 320 pixel map
      assertEquals(208 - 320, phone.i("mapView.offsetY"));
      // Both map layers scroll together.
      assertEquals(phone.i("mapView.offsetY"), phone.i("secondView.offsetY"));
      assertEquals(110, phone.i("player.hp"));
      assertEquals(40, phone.i("player.mp"));
   }

   @Test
   public void poundShowsAndHidesTheMinimap() {
      Phone phone = Phone.start().toMenu().newGame();
      // Each press of # toggles the minimap.
      phone.press(Phone.POUND);
      assertTrue(phone.is("showMiniMap"));
      phone.press(Phone.POUND);
      assertFalse(phone.is("showMiniMap"));
   }

   @Test
   public void walkingThroughAnExitFacingItsWayLoadsTheOtherMapAndBack() {
      Phone phone = Phone.start().toMenu().newGame();
      phone.steps(Phone.DOWN, 6);
      // From row 9 of the road, east holds Right through the exit and arrives on map 3 at tile (1,
      // 7).
      phone.east();
      assertEquals(1, phone.x());
      assertEquals(7, phone.y());
      // Stepping Left out of map 3 faces back through the exit and lands on map 1 at tile (18, 9).
      phone.step(Phone.LEFT);
      Phone.waitFor("map 1", () -> phone.i("mapId") == 1 && !phone.is("busy"), 15000);
      assertEquals(18, phone.x());
      assertEquals(9, phone.y());
   }

   @Test
   public void leftSoftOpensThePauseMenuWithItsSixEntries() {
      Phone phone = Phone.start().toMenu().newGame();
      phone.pause();
      // Pausing remembers the map's screen state, 7, to come back to.
      assertEquals(7, phone.i("savedScreen"));
      // Entries 2, 3 and 4 open screens 2, 3 and 1, and right soft leaves each; entry 0 resumes
      // the map and entry 5 returns to the title.
      phone.pick(2);
      assertEquals(2, phone.i("screenState"));
      phone.press(Phone.RIGHT);
      // Right on screen 2 sets saveFlag to 10.
      assertEquals("the map name shows on loading", 10, phone.i("saveFlag"));
      phone.press(Phone.SOFT_RIGHT);
      phone.pick(3);
      assertEquals(3, phone.i("screenState"));
      phone.press(Phone.SOFT_RIGHT);
      phone.pick(4);
      assertEquals(1, phone.i("screenState"));
      phone.press(Phone.SOFT_RIGHT);
      phone.pick(0);
      Phone.waitFor("the map again", () -> phone.i("screenState") == 7 && !phone.is("busy"), 5000);
      phone.pause();
      phone.pick(5);
      assertEquals("back to the title", 0, phone.i("screenState"));
   }

   @Test
   public void loadRestoresTheSavedGameAndWithoutASaveStartsANewOne() throws Exception {
      // With nothing saved on this phone, Load (entry 1) falls back to a new game and its typed
      // intro.
      Phone fresh = Phone.start().toMenu();
      fresh.pick(1);
      Phone.waitFor("a new game", () -> fresh.i("screenState") == 7 && fresh.is("introMode"), 30000);

      Phone phone = Phone.start().toMenu().newGame();
      // Offer from the old man, the wine bought, then the trigger tile that starts the page boy's
      // walk, dialog and room text, before one step right to (3, 15).
      phone.steps(Phone.RIGHT, 8);
      phone.talk();
      phone.pageThrough();
      phone.buyWine();
      phone.steps(Phone.LEFT, 11);
      phone.steps(Phone.DOWN, 6);
      phone.steps(Phone.LEFT, 2);
      phone.press(Phone.LEFT);
      Phone.waitFor("the dialog", () -> phone.i("screenState") == 8, 30000);
      phone.pageThrough();
      Phone.waitFor("the room text", () -> !phone.is("inDialog") && !phone.is("busy"), 10000);
      phone.press(53);
      Phone.waitFor("the map", () -> phone.is("inDialog") && !phone.is("autoWalk") && !phone.is("busy"), 10000);
      phone.step(Phone.RIGHT);

      // The flags and items are read before saving so that the loaded game can be compared with
      // them.
      int[][] quests = (int[][]) phone.get("questFlags");
      int[] items = ((int[][]) phone.get("inventory"))[0];
      phone.saveAndLoad();
      assertNotNull(Phone.savedFlag());
      assertEquals(1, phone.i("mapId"));
      assertEquals(3, phone.x());
      assertEquals(15, phone.y());
      assertEquals(110, phone.i("player.hp"));
      // The wine took the starting 100 gold down to 90.
      assertEquals(90, ((int[]) phone.get("gold"))[0]);
      assertArrayEquals(items, ((int[][]) phone.get("inventory"))[0]);
      assertArrayEquals(quests, (int[][]) phone.get("questFlags"));
      // Column 3 of an event row is its fired flag, and the save keeps it.
      assertEquals("the walk's event fired", 1, ((short[][]) phone.get("eventTable"))[1][3]);
      Object boy = ((Object[]) phone.get("npcs"))[4];
      // The page boy is loaded where his walk ended, tile (2, 14), not at his starting place.
      assertEquals("the page boy where he walked to", 2, (Integer) Phone.get(boy, "pixelX") / 16);
      assertEquals(14, (Integer) Phone.get(boy, "pixelY") / 16);
      assertTrue(phone.is("inDialog"));
      assertFalse(phone.is("autoWalk"));
   }

   @Test
   public void hidingTheGamePausesItOnThePauseMenuAndRightSoftResumes() {
      Phone phone = Phone.start().toMenu().newGame();
      // Showing another screen hides the game canvas, which pauses it on the pause menu.
      Phone.display().setCurrent(new Form("来电"));
      Phone.waitFor("the pause", () -> phone.is("paused"), 5000);
      assertEquals(4, phone.i("screenState"));
      Phone.display().setCurrent((Displayable) phone.game);
      Phone.waitFor("the game shown", () -> Phone.current() == phone.game, 5000);
      int frame = phone.i("frameCounter");
      phone.press(Phone.DOWN);
      // While paused, Down moves no cursor and the frame counter does not advance.
      assertEquals("paused: keys other than right soft do nothing", 0, phone.i("menuIndex"));
      assertEquals(frame, phone.i("frameCounter"));
      phone.press(Phone.SOFT_RIGHT);
      assertFalse(phone.is("paused"));
      // Two frames let the resumed game run before entry 0 of the pause menu returns to the map.
      phone.ticks(2);
      phone.pick(0);
      Phone.waitFor("the map", () -> phone.i("screenState") == 7 && !phone.is("busy"), 5000);
   }
}
