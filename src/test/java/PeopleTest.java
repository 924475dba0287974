/*
 * Covers what the player does with the people of map 1: talking, a quest from offer to reward, a
 * trigger tile that runs a walk, a dialog and a room text, the status panel's tabs, and buying and
 * selling in the shop. Each test starts a new game and walks from the starting tile (5, 3), so the
 * step counts below rely on map 1's layout. Items are checked by id against the game's item names,
 * such as 27 for 金创药, 33 for 青铜剑, 8 for 米酒 and 21 for 皮甲.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On map 1: talk, quests, events, the status panel and the shop. */
public class PeopleTest {

   @Test
   public void fiveBesideATalkerOpensItsPagesWithPortraitsAndPagingReturnsToTheMap() {
      Phone phone = Phone.start().toMenu().newGame();
      // Three steps right put the player just above the drinker, unit 11.
      phone.steps(Phone.RIGHT, 3);
      phone.talk();
      Object talker = phone.get("player.target");
      assertEquals(11, Phone.get(talker, "unitId"));
      // Talking turns the drinker to face the player.
      assertEquals("the talker turned to the player", 0, Phone.get(talker, "facingDirection"));
      int[] portraits = (int[]) phone.get("dialogPages");
      // Page portraits come from the letter that opens each page: 'E' is 4 and the hero's 'A' is
      // 0.
      assertEquals("the talker's own portrait", 4, portraits[0]);
      assertEquals("the hero's", 0, portraits[1]);
      // pageThrough alternates 5 and Down and counts the presses until the map is back.
      assertTrue(phone.pageThrough() >= 3);
      assertEquals(7, phone.i("screenState"));
   }

   @Test
   public void aQuestIsOfferedStaysOpenAndItsTurnInTakesTheItemAndGivesTheReward() {
      Phone phone = Phone.start().toMenu().newGame();
      // dialogs holds, for each script, its '@' groups as pages of lines; index 3 is the wine
      // quest: offer, open, done and turn-in.
      String[][][][] dialogs = (String[][][][]) phone.get("dialogs");
      phone.steps(Phone.RIGHT, 8);
      phone.talk();
      assertSame("the offer", dialogs[3][0], phone.get("messageLines"));
      // Talking to the old man sets the second quest row from nothing to offered, {1, 0}.
      assertArrayEquals(new int[][]{{0, 3}, {1, 0}}, (int[][]) phone.get("questFlags"));
      phone.pageThrough();

      phone.openStatus();
      // Left from the attributes tab wraps round to the hint tab, 2.
      phone.press(Phone.LEFT);
      assertEquals("the hint tab", 2, phone.i("tabIndex"));
      short[][] quests = (short[][]) phone.get("mapData");
      // Row 6 of mapData holds at column 3 the text table index of this quest's hint.
      assertEquals("给老人家/买一壶米酒。", ((String[]) phone.get("textTable"))[quests[6][3]]);
      phone.press(Phone.LEFT);
      // The starting 金创药 is used and then the 青铜剑 is worn, which leaves no items, so the inventory
      // row becomes null.
      phone.useItem(0);
      phone.useItem(0);
      assertNull("the items are used and worn", ((int[][]) phone.get("inventory"))[0]);
      phone.closePanel();

      // With the quest open and no wine, the old man repeats his reminder.
      phone.talk();
      assertSame("the reminder, with no items", dialogs[3][1], phone.get("messageLines"));
      phone.pageThrough();

      // Back from the old man: the shop's wine ends up as the only item, id 8.
      phone.buyWine();
      assertArrayEquals(new int[]{8}, ((int[][]) phone.get("inventory"))[0]);

      phone.steps(Phone.LEFT, 3);
      phone.steps(Phone.UP, 6);
      phone.talk();
      // Turning in takes the wine and gives 皮甲, id 21, and the quest row becomes {1, 1}.
      assertArrayEquals("米酒 taken, 皮甲 given", new int[]{21}, ((int[][]) phone.get("inventory"))[0]);
      assertArrayEquals(new int[][]{{0, 3}, {1, 1}}, (int[][]) phone.get("questFlags"));
      assertSame("the done text", dialogs[3][2], phone.get("messageLines"));
      // The hint shown next is text 82, the last of the hints 78 to 82.
      assertEquals(82, phone.i("descIndex"));
      phone.pageThrough();
      // Talking again after the turn-in gives the done text, not the offer.
      phone.talk();
      assertSame("done stays done", dialogs[3][2], phone.get("messageLines"));
   }

   @Test
   public void aTriggerTileRunsAWalkThenADialogThenARoomTextAndGivesControlBack() {
      Phone phone = Phone.start().toMenu().newGame();
      // Twelve steps down, two left, then a Left press onto the trigger tile starts the event.
      phone.steps(Phone.DOWN, 12);
      phone.steps(Phone.LEFT, 2);
      phone.press(Phone.LEFT);
      // During the walk the actor being moved is the page boy, not the player.
      Phone.waitFor("the walk", () -> phone.is("autoWalk") && phone.get("activeActor") != phone.get("player"), 5000);
      Object boy = phone.get("activeActor");
      assertEquals(15, Phone.get(boy, "unitId"));
      Phone.waitFor("the dialog", () -> phone.i("screenState") == 8 && phone.i("currentEvent") == 2, 30000);
      assertEquals("the boy walked to his last waypoint", 2, (Integer) Phone.get(boy, "pixelX") / 16);
      assertEquals(14, (Integer) Phone.get(boy, "pixelY") / 16);
      // The event dialog opens with the page boy's 'I' portrait, 8.
      assertEquals(8, ((int[]) phone.get("dialogPages"))[0]);
      phone.pageThrough();
      Phone.waitFor("the room text", () -> phone.i("currentEvent") == 3 && !phone.is("inDialog") && !phone.is("busy"), 10000);
      phone.press(53);
      Phone.waitFor("the map", () -> phone.is("inDialog") && !phone.is("autoWalk") && !phone.is("busy"), 10000);
      assertSame("control is back with the player", phone.get("player"), phone.get("activeActor"));
      short[][] events = (short[][]) phone.get("eventTable");
      // Events 1, 2 and 3 each have their fired flag set.
      assertEquals("fired", 1, events[1][3]);
      assertEquals(1, events[2][3]);
      assertEquals(1, events[3][3]);

      phone.steps(Phone.RIGHT, 3);
      phone.steps(Phone.UP, 6);
      assertEquals(9, phone.y());
      // With pixelY 9 * 16 + 12 = 156 and half the 208-pixel screen being 104, the camera sits at
      // -(156 - 104) = -52 to keep the player centred.
      assertEquals("the camera follows the player", -(9 * 16 + 12 - 104), phone.i("mapView.offsetY"));
   }

   @Test
   public void theStatusPanelUsesRestorativesEquipsAndSwapsWeaponsAndArmourAndCancels() {
      Phone phone = Phone.start().toMenu().newGame();
      phone.toShop();
      // Slots 2 and 3 buy 短刀 (24) and 皮甲 (21), which go after the starting 金创药 and 青铜剑.
      phone.buy(2);
      phone.buy(3);
      phone.closePanel();
      assertArrayEquals(new int[]{27, 33, 24, 21}, ((int[][]) phone.get("inventory"))[0]);

      phone.east();
      // One exchange with the wolf and an escape on an even frame bring the player back to the map
      // with less than 110 hp.
      phone.step(Phone.RIGHT);
      phone.awaitBattle();
      phone.turn(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.pressOnTick(0);
      Phone.waitFor("the map", () -> phone.i("screenState") == 7 && !phone.is("busy"), 5000);
      int hp = phone.i("player.hp");
      assertTrue(hp < 110);

      phone.openStatus();
      assertEquals("attributes first", 0, phone.i("tabIndex"));
      phone.press(Phone.RIGHT);
      assertEquals("then items", 1, phone.i("tabIndex"));
      phone.useItem(0);
      // 金创药 adds 50 hp, capped at the level's 110.
      assertEquals("金创药 restores 50 up to the level's 110", Math.min(110, hp + 50), phone.i("player.hp"));
      // With the 金创药 used up, index 0 is now the 青铜剑, which is worn as the weapon.
      phone.useItem(0);
      assertEquals("青铜剑", 33, ((int[]) phone.get("weaponSlot"))[0]);
      // Index 0 is then 短刀; wearing it puts the 青铜剑 back into the inventory, giving {33, 21}.
      phone.useItem(0);
      assertEquals("短刀 swaps in", 24, ((int[]) phone.get("weaponSlot"))[0]);
      assertArrayEquals(new int[]{33, 21}, ((int[][]) phone.get("inventory"))[0]);
      phone.useItem(1);
      assertEquals("皮甲", 21, ((int[]) phone.get("armorSlot"))[0]);
      // Fire opens the use menu, Down moves to its second entry and Fire cancels, so nothing is
      // used.
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertFalse(phone.is("useMenuOpen"));
      assertArrayEquals("cancel uses nothing", new int[]{33}, ((int[][]) phone.get("inventory"))[0]);
      phone.closePanel();
   }

   @Test
   public void theShopSellsForTwiceThePriceRefusesWithoutTheGoldBuysBackAndCancels() {
      Phone phone = Phone.start().toMenu().newGame();
      phone.toShop();
      byte[] items = (byte[]) phone.get("shopItems");
      // The last entry of the shop's item list is 14.
      assertEquals("the shopkeeper's row", 14, items[items.length - 1]);
      // Four presses of Down reach 长枪, id 25.
      for (int k = 0; k < 4; k++) {
         phone.press(Phone.DOWN);
      }
      assertEquals(25, items[phone.i("shopIndex")]);
      String[][] descriptions = (String[][]) phone.get("itemDescriptions");
      // The shop text asks 240 for 长枪, more than the starting 100 gold, so both Fires buy nothing.
      assertTrue(String.join("", descriptions[25]).contains("售价:240"));
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      assertEquals("长枪 needs 240", 100, ((int[]) phone.get("gold"))[0]);
      assertArrayEquals(new int[]{27, 33}, ((int[][]) phone.get("inventory"))[0]);

      phone.buy(0);
      // 金创药 is priced 10 and sold at twice that: 100 - 20 = 80.
      assertEquals("金创药 costs twice its 10", 80, ((int[]) phone.get("gold"))[0]);
      assertArrayEquals(new int[]{27, 33, 27}, ((int[][]) phone.get("inventory"))[0]);
      // Fire and Down pick selling for the first inventory item, a 金创药, which pays back its 10: 80
      // + 10 = 90.
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals("and sells for 10", 90, ((int[]) phone.get("gold"))[0]);
      assertArrayEquals(new int[]{33, 27}, ((int[][]) phone.get("inventory"))[0]);
      // Two Downs reach the third entry, which cancels and closes the shop menu without trading.
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals("cancel", 90, ((int[]) phone.get("gold"))[0]);
      assertFalse(phone.is("shopMenuOpen"));
      phone.closePanel();
   }
}
