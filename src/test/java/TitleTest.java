/*
 * Drives the game from launch to the title menu through the Phone harness and checks its state by
 * reading named fields: menu index, screen state, scroll text and speed, the full-screen flag and
 * the save record. Each test starts its own Phone and goes to the menu with toMenu before pressing
 * keys. In these tests screen state 0 is the menu, 1 about, 2 options and 3 help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, title menu, help and about, options, quit. */
public class TitleTest {

   @Test
   public void startShowsTheLogosThenTheTitleAndFiveOpensTheMenuColumns() {
      Phone phone = Phone.start();
      Phone.waitFor("the logos", () -> phone.get("cloudA") != null && phone.get("cloudB") != null, 20000);
      phone.toMenu();
      int[][] columns = (int[][]) phone.get("menuColumns");
      // Once the menu is open, the first six values of row 1 must equal those of row 0.
      for (int i = 0; i < 6; i++) {
         assertEquals(columns[1][i], columns[0][i]);
      }
      assertEquals(0, phone.i("menuIndex"));
      assertEquals(0, phone.i("screenState"));
   }

   @Test
   public void arrowsAndDigitsMoveOverSixEntriesAndFiveFireOrLeftSoftPick() {
      Phone phone = Phone.start().toMenu();
      // Codes 54, 56, 52 and 50 are the digit keys 6, 8, 4 and 2. RIGHT, DOWN, 6 and 8 each add
      // one (0 to 4), LEFT, UP, 4 and 2 each take one away, and the last 2 wraps from 0 to 5.
      int[] keys = {Phone.RIGHT, Phone.DOWN, 54, 56, Phone.LEFT, Phone.UP, 52, 50, 50};
      int[] expected = {1, 2, 3, 4, 3, 2, 1, 0, 5};
      for (int k = 0; k < keys.length; k++) {
         phone.press(keys[k]);
         assertEquals("after key " + keys[k], expected[k], phone.i("menuIndex"));
      }
      // Four RIGHT presses wrap from 5 to 3 (5, 0, 1, 2, 3), so key 53, the digit 5, opens help.
      for (int k = 0; k < 4; k++) {
         phone.press(Phone.RIGHT);
      }
      phone.press(53);
      assertEquals("help", 3, phone.i("screenState"));
      phone.press(Phone.SOFT_RIGHT);
      // The menu keeps index 3 after help closes, so RIGHT moves to 4, about.
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      assertEquals("about", 1, phone.i("screenState"));
      phone.press(Phone.SOFT_RIGHT);
      // Two LEFT presses go from 4 to 2, so the left soft key picks options.
      phone.press(Phone.LEFT);
      phone.press(Phone.LEFT);
      phone.press(Phone.SOFT_LEFT);
      assertEquals("options", 2, phone.i("screenState"));
   }

   @Test
   public void helpAndAboutScrollTheirOwnTextsAndUpDownChangeTheSpeed() {
      Phone phone = Phone.start().toMenu();
      phone.pick(3);
      assertEquals(3, phone.i("screenState"));
      // Help must scroll the very array held in helpText, not a copy.
      assertSame(phone.get("helpText"), phone.get("scrollLines"));
      assertScrolls(phone);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(0, phone.i("screenState"));

      phone.pick(4);
      assertEquals(1, phone.i("screenState"));
      assertSame(phone.get("aboutText"), phone.get("scrollLines"));
      assertNotSame(phone.get("helpText"), phone.get("aboutText"));
      assertScrolls(phone);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(0, phone.i("screenState"));
   }

   /** 3 px up a tick, 6 while down is held, 3 down while up is held. */
   private static void assertScrolls(Phone phone) {
      phone.ticks(3);
      int y = phone.i("scrollY");
      phone.ticks(3);
      assertTrue("scrolls up", phone.i("scrollY") < y);
      phone.hold(Phone.DOWN);
      assertEquals(-3, phone.i("scrollSpeed"));
      phone.release(Phone.DOWN);
      assertEquals(0, phone.i("scrollSpeed"));
      phone.hold(Phone.UP);
      phone.ticks(2);
      y = phone.i("scrollY");
      phone.ticks(2);
      assertTrue("scrolls back down", phone.i("scrollY") > y);
      phone.release(Phone.UP);
   }

   @Test
   public void optionsToggleFullScreenBeforeAGameAndRightSoftReturns() {
      Phone phone = Phone.start().toMenu();
      phone.pick(2);
      assertEquals(2, phone.i("screenState"));
      assertFalse(phone.is("fullScreen"));
      // RIGHT, key 52 (the digit 4) and LEFT each flip the flag.
      phone.press(Phone.RIGHT);
      assertTrue(phone.is("fullScreen"));
      phone.press(52);
      assertFalse(phone.is("fullScreen"));
      phone.press(Phone.LEFT);
      assertTrue(phone.is("fullScreen"));
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(0, phone.i("screenState"));
   }

   @Test
   public void quitWritesTheSaveRecordsFirstIntAndEndsTheMidlet() throws Exception {
      Phone phone = Phone.start().toMenu();
      // Nothing is saved before quit is picked.
      assertEquals(null, Phone.savedFlag());
      phone.pick(5);
      // Quitting stops the game loop and moves the display away from the game canvas.
      Phone.waitFor("the MIDlet to end", () -> !phone.is("running") && Phone.current() != phone.game, 10000);
      assertEquals(Integer.valueOf(0), Phone.savedFlag());
   }
}
