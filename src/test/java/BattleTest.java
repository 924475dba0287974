/*
 * Plays whole battles through Phone: every test starts a new game and walks to map 3, where
 * enemies come to the player, then keys attack, item, skill and escape turns and checks hp, mp,
 * xp, loot and what follows. Phone.turn presses its keys and then waits until the enemy has
 * answered and the player can act again, so an assertion after a turn sees the state between
 * turns. The second-chapter tests share secondChapter, which must start at map 3's entrance, and
 * skill, whose keys depend on which battle icon the cursor is on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battles, the second chapter and its skills, the ending. */
public class BattleTest {

   @Test
   public void anEnemyThatReachesThePlayerStartsABattleThatAttacksItemsAndAWinEnd() {
      Phone phone = Phone.start().toMenu().newGame().toMapThree();
      // One step into map 3 is enough: the test then waits for the enemy to come to the player
      // rather than walking to it.
      phone.step(Phone.RIGHT);
      phone.awaitBattle();
      assertEquals("the wolf", 31, phone.i("player.opponent.unitId"));
      assertTrue(phone.is("player.inBattle"));

      phone.turn(Phone.FIRE);
      // Both sides start at 110 hp and the exchange costs each 20, so 90 is left on both.
      assertEquals("an attack deals attack less defense", 110 - 20, phone.i("player.opponent.hp"));
      assertEquals("and the wolf answers", 110 - 20, phone.i("player.hp"));

      // Left moves to the item icon, the first Fire opens the list and the second uses its first
      // entry, the restorative.
      phone.turn(Phone.LEFT, Phone.FIRE, Phone.FIRE);
      assertEquals("the restorative is used up", 1, ((int[][]) phone.get("inventory"))[0].length);
      // The item heals the player back to 110, and the wolf's answer takes it down to 90 again
      // within the same turn.
      assertEquals("it restored to full before the wolf's answer", 110 - 20, phone.i("player.hp"));
      assertEquals("after an item the cursor is back on attack", 0, phone.i("subMenuKind"));

      while (!phone.battleOver()) {
         phone.turn(Phone.FIRE);
      }
      // Plain attacks until the battle ends leave the player with 10 hp.
      assertEquals(10, phone.i("player.hp"));
      // 14 fits the message's rule with a level 1 wolf and a level 1 player: 1 * 15 - 1.
      assertEquals("xp: enemy level * 15 - player level", 14, phone.i("player.xp"));
      // A notice that starts with "得到" is waiting to be confirmed before the map comes back.
      assertTrue(((String) phone.get("pendingMessage")).startsWith("得到"));
      phone.confirmVictory();
      int[] items = ((int[][]) phone.get("inventory"))[0];
      // Either one item, id 4, joined the single 金创药 left, or 30 gold joined the starting 100.
      assertTrue("the wolf's loot is item 4 or 30 coins, never its sprite set 2", items.length == 2 ? items[1] == 4 : ((int[]) phone.get("gold"))[0] == 130);
      assertTrue(phone.is("player.opponent.removed"));
      assertFalse(phone.is("player.inBattle"));
      // The wolf's cell in the walk grid is cleared, so the player can step onto it afterwards.
      assertEquals("the wolf's cell is free", 0, ((byte[][]) phone.get("walkGrid"))[phone.i("player.opponent.gridY")][phone.i("player.opponent.gridX")]);
   }

   @Test
   public void escapeEndsTheBattleOrFailsAndALossShowsTheDeathNoticeThenTheTitle() {
      Phone phone = Phone.start().toMenu().newGame().toMapThree();
      phone.step(Phone.RIGHT);
      phone.awaitBattle();
      // The wolf is kept so that its removed flag can still be read once the player's opponent
      // changes.
      Object wolf = phone.get("player.opponent");
      phone.press(Phone.DOWN);
      // Down moves the battle cursor from attack to the escape icon.
      assertEquals("escape", 2, phone.i("subMenuKind"));
      // escape succeeds on even ticks only: one try on an odd tick, one on an even tick
      phone.pressOnTick(1);
      // An escape on an odd frame fails and sets escapeFailed; the empty turn that follows only
      // waits for the wolf's answer.
      Phone.waitFor("the failure shown", () -> phone.is("escapeFailed"), 5000);
      phone.turn();
      assertEquals("a failed escape costs the turn", 110 - 20, phone.i("player.hp"));
      // The second try is pressed on an even frame, so it succeeds and the map comes back.
      phone.pressOnTick(0);
      Phone.waitFor("the map", () -> phone.i("screenState") == 7 && !phone.is("busy"), 5000);
      assertTrue("an escape removes the enemy", (Boolean) Phone.get(wolf, "removed"));

      // At most six steps right, stopping as soon as a battle starts.
      phone.walkUntilBattle(Phone.RIGHT, 6);
      phone.awaitBattle();
      assertEquals("the bandit", 32, phone.i("player.opponent.unitId"));
      // Only attacking, the player loses this fight, which ends with playerDead and the death
      // notice "天妒英才啊！".
      while (!phone.battleOver()) {
         phone.turn(Phone.FIRE);
      }
      assertTrue(phone.is("playerDead"));
      assertEquals("天妒英才啊！", phone.get("pendingMessage"));
      // Confirming the death notice leads back to the title screen rather than to the map.
      phone.press(Phone.FIRE);
      Phone.waitFor("the title", () -> phone.i("screenState") == 0 && !phone.is("busy"), 10000);
   }

   @Test
   public void aBattleThatBeginsWhileThePlayerWalksStillTakesKeysAndTheStepEndsAfterIt() {
      Phone phone = Phone.start().toMenu().newGame().toMapThree();
      phone.step(Phone.RIGHT);
      // Walks up to row 6 and down to row 9 in turn, holding the key, until the screen leaves the
      // map, so the battle starts while a step is still under way.
      for (int key = Phone.UP; phone.i("screenState") == 7; key = key == Phone.UP ? Phone.DOWN : Phone.UP) {
         phone.hold(key);
         int k = key;
         // k copies key because the lambda may only capture a variable that never changes, and the
         // loop reassigns key.
         Phone.waitFor("the walk", () -> phone.i("screenState") != 7 || phone.y() == (k == Phone.UP ? 6 : 9), 10000);
         phone.release(key);
      }
      phone.awaitBattle();
      phone.press(Phone.DOWN);
      // The escape is pressed on an even frame so that it succeeds.
      phone.pressOnTick(0);
      // Waits until the interrupted step has finished as well, not just for the map.
      Phone.waitFor("the map", () -> phone.i("screenState") == 7 && !phone.is("busy") && !phone.is("player.moving"), 5000);
      // A player at rest sits 8 pixels across and 12 pixels down within its tile, so these
      // remainders show the step was completed.
      assertEquals("on a tile's place", 8, phone.i("player.pixelX") % 16);
      assertEquals(12, phone.i("player.pixelY") % 16);
   }

   /** The keys for the first skill: the skills icon if not on it, open, use. */
   private static int[] skill(Phone phone) {
      // If the skills icon is already chosen, two Fires open the list and use the first skill;
      // otherwise Right moves to it first.
      return phone.i("subMenuKind") == 1 ? new int[]{Phone.FIRE, Phone.FIRE} : new int[]{Phone.RIGHT, Phone.FIRE, Phone.FIRE};
   }

   /** From map 3's entrance: event 9 at tile (2, 13), its room text, then map 1 as the second hero. */
   private static void secondChapter(Phone phone) {
      // Six steps down from the entrance, then a Right press onto the tile that starts event 9.
      phone.steps(Phone.DOWN, 6);
      phone.press(Phone.RIGHT);
      Phone.waitFor("the room text", () -> !phone.is("inDialog") && !phone.is("busy"), 10000);
      assertEquals(1, phone.i("chapter"));
      // 53 is the keypad's 5, which leaves the room text; the wait then runs until map 1 is loaded
      // as the second hero.
      phone.press(53);
      Phone.waitFor("map 1", () -> phone.i("mapId") == 1 && phone.is("inDialog") && !phone.is("busy"), 15000);
      assertEquals("the second hero", 1, phone.i("player.spriteSetIndex"));
      assertEquals(3, phone.i("player.levelNum"));
      assertEquals(60, phone.i("player.mp"));
   }

   /** Uses the item at index through the status panel's item tab. */
   private static void useItem(Phone phone, int index) {
      phone.openStatus();
      phone.press(Phone.RIGHT);
      phone.useItem(index);
      phone.closePanel();
   }

   @Test
   public void theSecondChapterBringsSkillsThatCostMpAndTheBossCannotBeEscaped() {
      Phone phone = Phone.start().toMenu().newGame().toMapThree();
      secondChapter(phone);
      // Item index 3 is worn as armour, id 13 (藤甲).
      useItem(phone, 3);
      assertEquals("armour", 13, ((int[]) phone.get("armorSlot"))[1]);
      phone.east();

      phone.step(Phone.RIGHT);
      phone.awaitBattle();
      phone.turn(Phone.FIRE);
      // plain is the damage of one plain attack, read from the enemy's 110 hp.
      int plain = 110 - phone.i("player.opponent.hp");
      phone.turn(skill(phone));
      assertEquals("a skill costs 10 mp", 50, phone.i("player.mp"));
      // What the skill took is the hp after the first attack, 110 - plain, less the hp now, and it
      // has to exceed plain.
      assertTrue("and deals more than a plain attack", 110 - plain - phone.i("player.opponent.hp") > plain);
      while (!phone.battleOver()) {
         // skill is asked for its keys on every turn because the cursor may or may not still be on
         // the skills icon.
         phone.turn(skill(phone));
      }
      phone.confirmVictory();

      phone.walkUntilBattle(Phone.RIGHT, 6);
      phone.awaitBattle();
      assertEquals("the bandit", 32, phone.i("player.opponent.unitId"));
      while (!phone.battleOver()) {
         phone.turn(skill(phone));
      }
      phone.confirmVictory();
      // By the end of the bandit fight skills have used mp down to 10, which pays for exactly one
      // more skill.
      assertEquals(10, phone.i("player.mp"));

      phone.walkUntilBattle(Phone.RIGHT, 6);
      phone.awaitBattle();
      assertEquals("the tiger king", 84, phone.i("player.opponent.unitId"));
      phone.turn(skill(phone));
      // That skill spends the last 10 mp.
      assertEquals(0, phone.i("player.mp"));
      int hp = phone.i("player.opponent.hp");
      // The two Fires try to open and use a skill with 0 mp, which is refused with lowEnergy.
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      assertTrue("too little mp", phone.is("lowEnergy"));
      phone.turn();
      // The refused skill did no damage to the boss.
      assertEquals(hp, phone.i("player.opponent.hp"));
      // Down and Fire choose escape, but the screen stays on the battle because the boss fight
      // cannot be escaped.
      phone.turn(Phone.DOWN, Phone.FIRE);
      assertEquals("the boss cannot be escaped", 6, phone.i("screenState"));
      // Left to items, Fire opens them, two Downs reach 灵芝 and Fire uses it, bringing mp from 0 to
      // 40.
      phone.turn(Phone.LEFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals("灵芝 restores mp", 40, phone.i("player.mp"));
      while (!phone.battleOver()) {
         phone.turn(skill(phone));
      }
      // After the boss falls, event 13 follows on the dialog screen, state 8.
      Phone.waitFor("event 13", () -> phone.i("screenState") == 8 && phone.i("currentEvent") == 13, 15000);
      int[] items = ((int[][]) phone.get("inventory"))[1];
      // The last two items are 28 (太极剑) and 32 (金缕衣), the sword and coat named in event 13's text.
      assertEquals(28, items[items.length - 2]);
      assertEquals(32, items[items.length - 1]);
      // The second chapter ends with three skills in skillsByChapter[1].
      assertEquals(3, ((String[][]) phone.get("skillsByChapter"))[1].length);
   }

   @Test
   public void theSecondHerosXpOutlastsAnExitAndASaveMadeThereLoadsAsTheSecondHero() {
      Phone phone = Phone.start().toMenu().newGame().toMapThree();
      secondChapter(phone);
      phone.east();
      phone.step(Phone.RIGHT);
      phone.awaitBattle();
      while (!phone.battleOver()) {
         phone.turn(skill(phone));
      }
      phone.confirmVictory();
      int xp = phone.i("player.xp");
      int mp = phone.i("player.mp");
      assertTrue(xp > 0 && mp < 60);
      // Two steps left take the player back through the exit to map 1.
      phone.steps(Phone.LEFT, 2);
      Phone.waitFor("map 1", () -> phone.i("mapId") == 1 && !phone.is("busy"), 15000);
      assertEquals("xp carries over", xp, phone.i("player.xp"));
      assertEquals(mp, phone.i("player.mp"));

      phone.saveAndLoad();
      assertEquals("loads as the second hero", 1, phone.i("chapter"));
      assertEquals(1, phone.i("player.spriteSetIndex"));
      assertEquals(xp, phone.i("player.xp"));
   }

   @Test
   public void theLastEventReachesTheClosingTextOnMapThirteenAndFiveReturnsToTheTitle() {
      Phone phone = Phone.start().toMenu().newGame().toMapThree();
      secondChapter(phone);
      // Armour at index 3, then the weapon at index 1, id 29 (双股剑), so the boss fight goes faster.
      useItem(phone, 3);
      useItem(phone, 1);
      assertEquals("weapon", 29, ((int[]) phone.get("weaponSlot"))[1]);
      phone.east();
      // Seven steps down, then up to twelve right, meets the tiger king by another path than the
      // one used above.
      phone.steps(Phone.DOWN, 7);
      phone.walkUntilBattle(Phone.RIGHT, 12);
      phone.awaitBattle();
      assertEquals("the tiger king", 84, phone.i("player.opponent.unitId"));
      while (!phone.battleOver()) {
         phone.turn(skill(phone));
      }
      Phone.waitFor("event 13", () -> phone.i("screenState") == 8 && !phone.is("busy"), 15000);
      // Event 13's pages are turned with 5 until the dialog screen closes.
      while (phone.i("screenState") == 8) {
         phone.press(53);
      }
      Phone.waitFor("the room text", () -> phone.i("currentEvent") == 4 && !phone.is("inDialog") && !phone.is("busy"), 10000);
      phone.press(53);
      // Map 13 is 雪宫 in the list of map names; its event 5 shows the closing text, and a last 5
      // returns to the title.
      Phone.waitFor("the closing text", () -> phone.i("mapId") == 13 && phone.i("currentEvent") == 5 && !phone.is("inDialog") && !phone.is("busy"), 15000);
      phone.press(53);
      Phone.waitFor("the title", () -> phone.i("screenState") == 0 && !phone.is("busy"), 10000);
   }
}
