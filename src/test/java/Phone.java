import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMIDlet in MicroEmulator's Headless host, presses the phone's keys and
 * reads the game's state by reflection (its classes belong to the MIDlet class loader).
 */
class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

   final Object game;

   private Phone(Object game) {
      this.game = game;
   }

   /** Starts the game as the phone does and waits for its canvas. */
   static Phone start() {
      Headless.main(new String[]{"--rms", "memory", "MainMIDlet"});
      Object[] canvas = new Object[1];
      waitFor("the game canvas", () -> (canvas[0] = current()) != null && canvas[0].getClass().getName().equals("GameCanvas"), 10000);
      return new Phone(canvas[0]);
   }

   static Object current() {
      return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Waits through the logos and the title, then opens the menu with 5. */
   Phone toMenu() {
      waitFor("the title", () -> is("titleStep3") && i("idleTicks") > 13, 30000);
      press(53);
      waitFor("the menu", () -> is("menuReady"), 10000);
      return this;
   }

   /** Picks the title menu entry. */
   Phone pick(int entry) {
      while (i("menuIndex") != entry) {
         press(RIGHT);
      }
      press(53);
      return this;
   }

   /** From the menu: New game, skips the typed intro, leaves the room text and waits for map 1. */
   Phone newGame() {
      pick(0);
      waitFor("the intro", () -> i("screenState") == 7 && is("introMode") && !is("busy"), 30000);
      press(53);
      waitFor("the room text", () -> !is("introMode") && !is("inDialog") && !is("busy"), 10000);
      press(53);
      waitFor("the map", () -> is("inDialog") && !is("autoWalk") && !is("busy"), 10000);
      return this;
   }

   /** The player's tile. */
   int x() {
      return i("player.pixelX") / 16;
   }

   int y() {
      return i("player.pixelY") / 16;
   }

   /** One tap of a walking key; waits until the step, if any, is over. */
   void step(int key) {
      press(key);
      waitFor("the step", () -> !is("player.moving"), 5000);
   }

   /** Taps key n times. */
   void steps(int key, int n) {
      for (int k = 0; k < n; k++) {
         step(key);
      }
   }

   /** From map 1's start: down the road and through the exit to map 3. */
   Phone toMapThree() {
      steps(DOWN, 6);
      return east();
   }

   /** From map 1's road: right through the exit to map 3. */
   Phone east() {
      hold(RIGHT);
      waitFor("map 3", () -> i("mapId") == 3 && !is("busy"), 15000);
      release(RIGHT);
      return this;
   }

   /** 5 beside a person: waits for the dialog. */
   void talk() {
      press(53);
      waitFor("the dialog", () -> i("screenState") == 8, 5000);
   }

   /** Pages through a dialog with 5 and down, in turn, until the map is back; returns the presses. */
   int pageThrough() {
      int presses = 0;
      while (i("screenState") == 8) {
         press(presses++ % 2 == 0 ? 53 : DOWN);
      }
      return presses;
   }

   /** From map 1's start: to the tile below the shopkeeper, and 5 opens the shop. */
   void toShop() {
      steps(DOWN, 6);
      steps(RIGHT, 11);
      openShop();
   }

   void openShop() {
      press(53);
      waitFor("the shop", () -> i("screenState") == 11 && i("panelY") == 188, 5000);
   }

   /** In the open shop: moves to the item in slot and buys it. */
   void buy(int slot) {
      choose("shopIndex", slot);
   }

   /** From beside the old man: down to the shop, buys the wine (slot 1) and closes the shop. */
   void buyWine() {
      steps(DOWN, 6);
      steps(RIGHT, 3);
      openShop();
      buy(1);
      closePanel();
   }

   void openStatus() {
      press(SOFT_RIGHT);
      waitFor("the status panel", () -> i("screenState") == 10 && i("panelY") == 188, 5000);
   }

   /** Right soft closes the status panel or the shop. */
   void closePanel() {
      press(SOFT_RIGHT);
      waitFor("the map", () -> i("screenState") == 7 && !is("busy"), 5000);
   }

   /** In the status panel's item tab: uses the item at index. */
   void useItem(int index) {
      choose("cursorIndex", index);
   }

   /** Moves the cursor field to index with up and down, then confirms with Fire twice. */
   private void choose(String cursor, int index) {
      while (i(cursor) < index) {
         press(DOWN);
      }
      while (i(cursor) > index) {
         press(UP);
      }
      press(FIRE);
      press(FIRE);
   }

   /** Left soft on a map: waits for the pause menu. */
   void pause() {
      press(SOFT_LEFT);
      waitFor("the pause menu", () -> i("screenState") == 4 && !is("busy"), 5000);
   }

   /** Saves in the pause menu, goes back to the title and loads the save there. */
   void saveAndLoad() {
      pause();
      pick(1);
      waitFor("the map", () -> i("screenState") == 7 && !is("busy"), 5000);
      pause();
      pick(5);
      pick(1);
      waitFor("the saved game", () -> i("screenState") == 7 && !is("busy") && !is("introMode"), 30000);
   }

   /** Presses Fire while the game's frame counter has the given parity (escape needs an even one). */
   void pressOnTick(int parity) {
      waitFor("the game to take keys", () -> !is("keyQueued") && !is("keyReleaseQueued"), 5000);
      int frame = i("frameCounter");
      waitFor("the tick", () -> i("frameCounter") != frame && i("frameCounter") % 2 == parity, 5000);
      display().keyPressed(FIRE);
      release(FIRE);
   }

   /** Steps with key until a battle starts or n steps are taken. */
   void walkUntilBattle(int key, int n) {
      for (int k = 0; k < n && i("screenState") == 7 && !is("busy"); k++) {
         step(key);
      }
   }

   /** Waits on the map until an enemy reaches the player and the battle can take keys. */
   void awaitBattle() {
      waitFor("a battle", () -> i("screenState") == 6 && !is("busy") && is("canUseItem"), 60000);
   }

   /**
    * One turn in battle: presses the keys, then waits for the enemy's answer, the end of the
    * battle or the player's death.
    */
   void turn(int... keys) {
      for (int key : keys) {
         press(key);
      }
      waitFor("the enemy's answer", () -> i("player.currentAction") == 1 || battleOver(), 20000);
      waitFor("the turn's end", () -> i("player.currentAction") == 0 && is("canUseItem") || battleOver(), 20000);
   }

   boolean battleOver() {
      return i("screenState") != 6 || ((String) get("pendingMessage")).length() > 1 || is("playerDead");
   }

   /** Confirms the victory notice and waits for the map. */
   void confirmVictory() {
      waitFor("the victory notice", () -> i("slideY") == 100, 10000);
      press(53);
      waitFor("the map", () -> i("screenState") == 7 && !is("busy"), 10000);
   }

   /** A tap: waits until the game takes keys, presses, waits for the game to handle it, releases. */
   void press(int key) {
      hold(key);
      release(key);
   }

   void hold(int key) {
      waitFor("the game to take keys", () -> !is("busy") && !is("keyQueued") && !is("keyReleaseQueued"), 20000);
      display().keyPressed(key);
      waitFor("key " + key + " handled", () -> is("inKeyHandler"), 5000);
   }

   void release(int key) {
      display().keyReleased(key);
      waitFor("key " + key + " released", () -> !is("keyQueued") || !is("running"), 5000);
   }

   /** Game ticks counted by the game's own frame counter. */
   void ticks(int n) {
      int end = i("frameCounter") + n;
      waitFor(n + " ticks", () -> i("frameCounter") >= end, 10000 + n * 200L);
   }

   Object get(String path) {
      return get(this.game, path);
   }

   int i(String path) {
      return ((Number) get(path)).intValue();
   }

   boolean is(String path) {
      return (Boolean) get(path);
   }

   /** A dotted path of fields from obj, such as "player.hp". */
   static Object get(Object obj, String path) {
      for (String name : path.split("\\.")) {
         obj = field(obj.getClass(), name, obj);
      }
      return obj;
   }

   private static Object field(Class<?> c, String name, Object obj) {
      try {
         return find(c, name).get(obj);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static Field find(Class<?> c, String name) throws NoSuchFieldException {
      for (; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(name);
   }

   /** The first int of the game's save record, or null without one. */
   static Integer savedFlag() throws Exception {
      RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("ChouNN", true);
      try {
         return store.getNumRecords() == 0 ? null : new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt();
      } finally {
         store.closeRecordStore();
      }
   }

   static void waitFor(String what, BooleanSupplier condition, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }
}
