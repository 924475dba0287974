/*
 * Runs a handheld role-playing game on one full-screen canvas. A thread started in the constructor
 * loops in run(): it applies the queued key press, advances whatever screenState selects (title
 * animation, loading bar, map walking or battle), then repaints and sleeps to hold about tickDelay
 * milliseconds per frame. paint dispatches on screenState and then overlays the wipe, zoom or fade
 * that startTransition armed, and the moment a fade turns fully opaque is where a pending map
 * change calls loadLevel. loadLevel unpacks tables and images from the resources "/12" and "/13"
 * through readResourceChunk and builds the walk grid, the player and the NPCs for mapId. Rows of
 * eventTable drive scripted walks, dialog pages and chapter switches, while per-chapter arrays
 * such as inventory, gold and the equipment slots are indexed by chapter. saveGame writes all
 * progress as one int array into the first record of a record store, and loadLevel and loadGame
 * read it back in the same order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas callbacks (paint, keyPressed, keyReleased, hideNotify) and the game thread share
 * every field here without locking. keyPressed and keyReleased only set queue flags, and the
 * thread acts on those flags at its next tick, so key logic runs on one thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Background strip behind the status bar. drawPanel stacks it four times at 50-pixel steps to
    * fill the sliding panel.
    */
   Image panelImage;
   /**
    * X position of the title banner image. It starts at 198 and drdrawHud lowers it by 40 per
    * paint while it is right of centre, clamping it at 88. The blinking prompt cursor appears only
    * once it equals exactly 88.
    */
   int scrollX = 198;
   /**
    * Vertical shake for the battle view. drawGame shifts the picture down by this many pixels on
    * odd frames, and updateBattle counts it down by one per tick until it reaches 0.
    */
   int shakeOffset;
   /**
    * textTable index of the hint shown on the third status tab when no quest is open. Chapter
    * events 9, 11, 20 and 22 change it, and saveGame stores it at [19].
    */
   int descIndex;
   /**
    * Event rows decoded from chunk 126. The code reads these columns: [0] map id, [1] and [2]
    * trigger tile, [3] fired flag (0 or 1), [4] kind (0 scripted walk, 1 dialog, anything else
    * room text followed by a map move), [5] unit id or textTable index, then waypoint pairs or a
    * destination from [6]. The last column holds the follow-up event, or -1 for none.
    */
   short[][] eventTable;
   /**
    * Set to -1 for a plain attack and to the chosen skill index when a skill is used in battle.
    * loadLevel resets it for a new game.
    */
   int attackBoost;
   /**
    * First int of the save record. With fullScreenMode off, the options screen toggles it between
    * 0 and 10. A nonzero value makes the fade print a loading caption with the map name, and the
    * quit entry writes it back into the record.
    */
   private int saveFlag;
   /**
    * One row per item id: [0] type, counted in the order of categoryNames (0 quest, 1 drop, 2
    * restores hp and mp, 3 weapon, other values armour), [1] hp, [2] mp, [3] attack, [4] defence,
    * [5] resale value. The buy price is twice [5].
    */
   short[][] itemStats;
   String[][] itemDescriptions;
   String[] itemLore = GameTextData.itemLore;
   String[] itemNames = GameTextData.itemNames;
   /**
    * Rows decoded from chunk 125. Row 7 lists the textTable index of each dialog set, row 2 maps a
    * quest id to the unit id that quest points at, and row 6 maps a quest id to its hint text.
    */
   short[][] mapData;
   /**
    * Indexed as [dialog set][conversation][page][line]. The leading letter of each page's first
    * line is stripped here and kept in dialogCodes.
    */
   String[][][][] dialogs;
   /**
    * The stripped page letter minus 'A', so 'A' gives 0 and 'C' gives 2. It parallels dialogs
    * index for index.
    */
   int[][][] dialogCodes;
   short[] routeUnitIds;
   short[][] routeTilesX;
   short[][] routeTilesY;
   String[] textTable = GameTextData.storyScripts;
   /**
    * drawDialogBox reads the last entry of row idx as the uiImages index of the speaker portrait.
    */
   byte[][] frameIndex;
   /**
    * Rows 2 and 3 give the x and y offsets of each portrait from the dialog frame at (58, 111).
    */
   byte[][] frameOffsets;
   /**
    * Segment sizes per row. buildOffsetTables turns them into running start offsets in
    * segmentOffsets.
    */
   byte[][] segmentSizes;
   byte[][] frameAnchorTable;
   byte[][] battleSequenceTable;
   byte[][][] actionRangeTable;
   byte[][] battleWidthTable;
   byte[][] battleAnchorTable;
   /**
    * Prefix sums of segmentSizes, built by buildOffsetTables; row i stays null when its size row
    * is empty.
    */
   short[][] segmentOffsets;
   /**
    * Prefix sums of battleWidthTable, built in the same way as segmentOffsets.
    */
   short[][] battleOffsetTable;
   byte[][] effectFrames;
   byte[] effectOffsets;
   byte[][] effectSprites;
   /**
    * On map 3 the minimap blinks the NPC whose unit id equals this value.
    */
   int markedUnitId;
   /**
    * 0 or 1. It selects the hero's name and sprite set, and it indexes inventory, gold,
    * weaponSlot, armorSlot and skillsByChapter.
    */
   int chapter;
   byte[] secondOverlayMaps = new byte[]{13, 14, 34, 36, 37, 42, 43, 44, 46, 47};
   /**
    * Row 0 holds the pixelY of each visible unit and row 1 holds its npcs index. updateDrawOrder
    * sorts both rows by y so that lower units are drawn later and overlap the units above them.
    */
   int[][] drawOrder;
   int visibleCount;
   /**
    * False while the full-screen room text is shown instead of the map. True once the map itself
    * is in view.
    */
   boolean inDialog;
   String[] roomText;
   /**
    * Marks the first fade of a room-text event. When the fade peaks, paint switches to the text
    * screen instead of reading a destination from the event row.
    */
   boolean replaceText;
   /**
    * Event to fire on the next map tick. drawTransition sets it to 13, 20 or 23 when the zoom out
    * of a battle against unit 84, 22 or 74 finishes. A room-text event clears it in triggerEvent,
    * and a new game clears it in loadLevel.
    */
   int forcedEvent;
   int currentEvent;
   /**
    * Set once the camera has panned onto the scripted walker, so the walk itself can begin.
    */
   boolean pathDone;
   /**
    * Offset of the current waypoint pair within the event row, read at columns 6+pathStep and
    * 7+pathStep. It grows by 2 per reached waypoint.
    */
   int pathStep;
   /**
    * Set when a scripted walk or dialog ends with no follow-up event. updateGame then pans the
    * camera back to the player and clears autoWalk.
    */
   boolean pathFinished;
   /**
    * One entry per map (48), where map m uses flags[m-1]. 0 means the map loads without NPCs and 1
    * means with NPCs. loadLevel turns 2 into 1 and 3 into 0 on the next load that is not a save
    * restore.
    */
   int[] flags;
   byte[][] walkGrid;
   /**
    * The hero. It is also the last entry of npcs, after the map's NPCs.
    */
   Unit player;
   /**
    * Ground layer. It is drawn under the units, and its tile ids feed walkGrid.
    */
   MapView mapView;
   /**
    * Upper layer. It is drawn after the units so they can pass behind it, and it is checked
    * against blockingTiles along with mapView.
    */
   MapView secondView;
   /**
    * Battle backdrop layers, drawn by drawGame. loadLevel chooses them by map id.
    */
   MapView overlayA;
   MapView overlayB;
   Image[] uiImages;
   /**
    * Rows of map exits: [0] map, [1] and [2] first tile, [3] length in tiles, [4] target map, [5]
    * and [6] spawn tile, [7] required facing and orientation (above 1 means a vertical strip), [8]
    * quest id that must be done, or -1.
    */
   byte[][] zoneData;
   /**
    * Holds npcCount NPCs followed by the player in the last slot. Loops up to npcCount+1 include
    * the player, and loops up to length-1 skip it.
    */
   Unit[] npcs;
   String[] npcNames;
   /**
    * Columns are NPCs. Rows 0 to 7 are passed in order as the Unit constructor arguments after the
    * name.
    */
   short[][] npcData;
   int npcCount;
   /**
    * Maps menu slot i+row*6 to a 16-pixel column of the titleImages[8] strip. Row 0 (title) uses
    * entries 0 to 5 and row 1 (pause) uses entries 6 to 11.
    */
   int[] frameMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 2, 3, 4, 8};
   String[] helpText;
   String[] aboutText;
   String[] scrollLines;
   /**
    * Top y of the scrolling help or about text. It moves by scrollSpeed-3 per tick.
    */
   int scrollY;
   /**
    * 0 while no key is held, -3 with down held (6 pixels per tick) and 6 with up held (3 pixels
    * back per tick).
    */
   int scrollSpeed;
   /**
    * True during the typed prologue. updateGame then animates the intro text instead of the map,
    * and loadLevel resets all new-game state.
    */
   boolean introMode;
   /**
    * True while a level load is running. The fade and tickLoadProgress wait for loadLevel to clear
    * it.
    */
   boolean transitioning;
   int menuIndex;
   /**
    * Ticks counted on the loading bar. tickLoadProgress starts the zoom into the map when this
    * reaches loadTotal.
    */
   int loadProgress;
   /**
    * Loading-bar length in ticks. It is 60 for the first load, and tickLoadProgress lowers it to
    * 40 afterwards.
    */
   public int loadTotal = 60;
   /**
    * 1-based map number. Arrays keyed by map, such as flags, mapNames and tileIDs, are read at
    * mapId-1.
    */
   int mapId;
   boolean introDone;
   /**
    * Ticks left before the prologue typist shows the next character.
    */
   int typeDelay;
   Image[] menuImages;
   Image cloudA;
   Image cloudB;
   Image[] titleImages;
   boolean titleIntroA;
   boolean scrollingIn;
   boolean titleStep2;
   boolean titleStep3;
   boolean directReady;
   /**
    * Milliseconds each title logo stays centred before the next stage starts.
    */
   int titleDelay = 1200;
   /**
    * Set by loadAssets. The title sequence waits for it before its last stage.
    */
   private boolean assetsLoaded;
   /**
    * Time at which the current title stage began, compared against titleDelay.
    */
   private long lastTickTime;
   /**
    * Set by pressing 5 on the finished title. It switches updateScene from the splash animation to
    * sliding the menu cards in.
    */
   private boolean inMenu;
   /**
    * True while any transition, wipe, fade or notice slide is running. handleKey ignores keys and
    * updateGame stays idle while it is set.
    */
   boolean busy;
   /**
    * True while a scripted event owns the camera or the screen. The player cannot act then, and
    * the pause key is ignored.
    */
   boolean autoWalk;
   /**
    * Unit the camera follows and the one updateGame moves. It is the player unless a walk event
    * hands control to an NPC.
    */
   Unit activeActor;
   /**
    * Camera focus point in map pixels. During scripted walks it moves 4 pixels per step toward
    * activeActor, which pans the view smoothly.
    */
   int targetX;
   int targetY;
   /**
    * True until loadLevel has decoded the static tables once.
    */
   boolean needsLoad;
   /**
    * When set, a unit's setup leaves its spawn cell in walkGrid as it is.
    */
   boolean keepGrid;
   /**
    * Row 0 holds quest ids, indexes into mapData rows 2 and 6. Row 1 holds 1 once that quest is
    * done and 0 while it is open.
    */
   int[][] questFlags;
   int[][] inventory;
   int[] weaponSlot;
   int[] armorSlot;
   /**
    * Money per chapter. drawShop and drawPlayerStats show gold[chapter].
    */
   int[] gold;
   Font font;
   /**
    * Tile ids that make a cell unwalkable when found on either map layer.
    */
   int[] blockingTiles = new int[]{
      1, 3, 8, 9, 10, 11, 12, 15, 16, 17, 18, 19, 20, 22, 23, 26,
      27, 28, 30, 31, 33, 36, 37, 55, 56, 57, 58, 62, 63, 64, 66, 67, 68, 69,
      70, 71, 74, 75, 76, 77, 89, 97, 98, 99, 102, 103, 104, 105, 106, 110, 111, 112,
      115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125
   };
   /**
    * Off-screen copy of a whole screen. Transitions draw it as a frozen snapshot while the real
    * state changes underneath.
    */
   Image mapBuffer;
   Graphics bufferGraphics;
   DirectGraphics directGraphics;
   /**
    * Half-width of the side wipe, moving between 0 and 88. While it is nonzero, paint draws two
    * rows of bars closing in from both edges.
    */
   int wipeOffset;
   /**
    * Alpha (0 to 15) of the black fade. 0 means no fade is active.
    */
   int fadeStep;
   /**
    * 3520 = 176 × 20 pixels, one screen-wide strip. fillScreenColor draws it 11 times to cover the
    * screen.
    */
   private static short[] pixelBuffer = new short[3520];
   /**
    * 0 side wipe, 1 zoom out of the current screen, 2 zoom into the next screen, 3 black fade.
    */
   int transitionType;
   int transitionNext;
   boolean transitionActive;
   /**
    * Width in pixels of the inner zoom rectangle showing mapBuffer. Its height follows the screen
    * aspect.
    */
   int transitionWidth;
   /**
    * Width of the outer clip in which the four corner lines are drawn.
    */
   int transitionOuterWidth;
   /**
    * For the wipe, the zoom and the fade alike: set once the first half has reached its midpoint
    * and the reverse half is running.
    */
   boolean transitionFinished;
   /**
    * Zoom direction: true shrinks the snapshot to nothing, false grows it to full size.
    */
   boolean transitionClosing;
   /**
    * Together with showBanner, staggers the three title banners so each appears one paint after
    * the previous one.
    */
   boolean nameShown;
   boolean showBanner;
   boolean showMiniMap;
   String[] statusTabs = new String[]{"属性", "物品", "提示"};
   String[] mapNames = GameTextData.locationNames;
   /**
    * Step of the scrolling map name in the status bar. It flips between 3 and -3 at each end.
    */
   int scrollDir = 3;
   /**
    * X of the scrolling map name, kept between 32 and 144 minus the name's width.
    */
   int menuX = 32;
   boolean fullScreen;
   boolean panelOpen;
   int tabIndex;
   /**
    * Visible height of the status panel: 18 when closed, 188 when fully open. drawPanel moves it
    * by 30 per paint.
    */
   int panelY = 18;
   /**
    * Number of prologue characters typed so far. It is pushed to length+1 once the intro ends, so
    * the end branch runs only once.
    */
   int introCharIndex;
   String introText = GameTextData.storyPrologue;
   /**
    * Pages of lines for the dialog box, or a single page holding the wrapped prologue during intro
    * mode.
    */
   String[][] messageLines;
   Image[] tileImages;
   /**
    * X of the bobbing intro image. It moves one pixel per tick between 24 and 38.
    */
   int arrowY = 24;
   int arrowDir = 1;
   /**
    * Battle result text. drawGame shows it in a notice whenever it holds more than one character,
    * and the fire key then ends the battle.
    */
   String pendingMessage = "";
   byte[][] lootTable;
   /**
    * Open state of the notice box: 0 to 70 draws a growing line, 70 to 100 draws the box opening.
    * run() treats only 0 and 100 as idle.
    */
   int slideY;
   /**
    * Skill names per chapter. Chapter 0 has none, and the list for chapter 1 grows through event
    * 13 or through the saved skill count.
    */
   String[][] skillsByChapter;
   /**
    * Mana cost of each skill by list index.
    */
   int[] costs = new int[]{10, 20, 30};
   /**
    * Set when a skill costs more mana than the player has. drawGame then shows the shortage box.
    */
   boolean lowEnergy;
   /**
    * Absolute index of the highlighted row in the open battle list or inventory list.
    */
   int cursorIndex;
   /**
    * 0 or negative. It is minus the number of rows scrolled off the top, so row r is drawn at slot
    * r+scrollOffset.
    */
   int scrollOffset;
   boolean subMenuOpen;
   /**
    * Selected battle command: 0 attack, 1 skills, 2 flee, 3 items. It picks the column of
    * iconPositions.
    */
   int subMenuKind;
   /**
    * Row 0 holds x and row 1 holds y of the four battle icons. Command 0 sits top, 1 right, 2
    * bottom and 3 left of a diamond.
    */
   int[][] iconPositions = new int[][]{{79, 97, 79, 61}, {129, 147, 165, 147}};
   int selectedIcon;
   boolean panelClosing;
   /**
    * The use/cancel pop-up on the inventory tab. useCancel selects its lower entry.
    */
   boolean useMenuOpen;
   boolean useCancel;
   String[] tipLines;
   int charFrame;
   /**
    * Frame sequence of the walking portrait on the status panel, advanced one step per paint.
    */
   int[] charSprites = new int[]{3, 4, 5, 4};
   boolean shopMenuOpen;
   /**
    * Shop command row: 0 buy, 1 sell, 2 cancel.
    */
   int shopAction;
   /**
    * Index into shopItems of the highlighted item.
    */
   int shopIndex;
   int shopScroll;
   /**
    * Item ids on sale. The shop list is drawn from these.
    */
   byte[] shopItems;
   byte[][] shopItemLists;
   /**
    * Portrait code of each dialog page, taken from its leading letter.
    */
   int[] dialogPages;
   /**
    * First line of the page shown in the dialog box. The box shows two lines and moves by 2.
    */
   int dialogLine;
   int dialogPage;
   /**
    * Row 0 holds the current x and row 1 the resting x of the six menu cards. Cards start at 176
    * and slide left by 40 per tick.
    */
   int[][] menuColumns = new int[][]{{176, 176, 176, 176, 176, 176}, {55, 75, 95, 115, 135, 155}};
   int logoX = 234;
   int logoX2 = 223;
   int mainX = 236;
   /**
    * Ticks counted after the title finishes animating. Input and banners wait on it.
    */
   int idleTicks;
   /**
    * Set once all menu cards have settled. The menu then reacts to keys.
    */
   boolean menuReady;
   int textX;
   int altX = 176;
   /**
    * Y of titleImages[3] on the title. It rises by 45 per tick to 159.
    */
   int fadeY;
   int menuY = 88;
   /**
    * Tick counter used for blinking, alternating offsets and scrolling. Transitions reset it.
    */
   int frameCounter;
   /**
    * Map to load at the next fade peak. 0 means stay on the current map.
    */
   int nextMap;
   /**
    * Facing and tile at which the player appears when the next map loads.
    */
   int spawnFacing;
   int spawnTileX;
   int spawnTileY;
   /**
    * When set, drawMainView shows the death notice and handleKey offers only the return to the
    * title.
    */
   boolean playerDead;
   /**
    * True when no battle cooldown is running. Battle commands work only then.
    */
   boolean canUseItem;
   String[] categoryNames = new String[]{"任务类", "掉落类", "加血或魔法", "兵器", "护甲"};
   /**
    * When true, the options screen toggles fullScreen. When false, it toggles saveFlag instead.
    */
   boolean fullScreenMode = true;
   /**
    * Battle ticks left before commands work again. When it reaches 0, the opponent takes its turn.
    */
   int cooldown;
   boolean escapeFailed;
   /**
    * Screen states. run() relies on this order: values below stateLoading are menu screens, and
    * stateLoading and above are game screens.
    */
   public final byte stateTitle = 0;
   public final byte stateAbout = 1;
   public final byte stateOptions = 2;
   public final byte stateHelp = 3;
   public final byte statePause = 4;
   public final byte stateLoading = 5;
   public final byte stateBattle = 6;
   public final byte stateMap = 7;
   public final byte stateDialog = 8;
   public final byte stateStatus = 10;
   public final byte stateShop = 11;
   public final byte stateQuit = 12;
   public int screenState = this.stateTitle;
   public int previousScreen;
   public int savedScreen;
   public final int frameDelay = 100;
   /**
    * Target length of one tick in milliseconds. run() sleeps for whatever part of it is left.
    */
   public int tickDelay = 100;
   public long lastFrameMs;
   private MainMIDlet midlet;
   private boolean paused;
   private boolean running;
   /**
    * Fixed at 176 × 208. Several methods use these numbers directly rather than these fields.
    */
   public final int screenWidth;
   public final int screenHeight;
   boolean loadPending;
   int[] saveData;
   /**
    * Set by keyReleased for the queued key. run() handles the release after the tick's update.
    */
   boolean keyReleaseQueued;
   /**
    * keyPressed fills this single slot. A second press is dropped until the slot is cleared on
    * release.
    */
   boolean keyQueued;
   /**
    * Starts at 100, outside the range keyPressed accepts, so a release can match only a key that
    * was actually queued.
    */
   int queuedKey;
   /**
    * Set after a key is handled and cleared on release, so holding a key acts once instead of
    * every tick.
    */
   private boolean inKeyHandler;

   /**
    * Arrow, fire and soft keys arrive as negative codes. Numeric keys are matched by character
    * code elsewhere, for example 53 for '5'.
    */
   public static final byte keyUp = -1;
   public static final byte keyDown = -2;
   public static final byte keyLeft = -3;
   public static final byte keyRight = -4;
   public static final byte keyFire = -5;
   public static final byte keySoftLeft = -6;
   public static final byte keySoftRight = -7;
   public static final byte keyPound = '#';

   private byte[][] paletteRemaps;
   /**
    * Fixed byte blocks spliced into each image by loadImageSheet. Entry 0 starts an image, entry 5
    * ends it, and a chunk's type byte selects one of entries 1 to 4 as its four-byte tag.
    */
   private byte[][] pngChunks;
   /**
    * Open stream on currentResource. Keeping it open lets later chunks of the same resource be
    * reached by skipping forward instead of reopening.
    */
   private InputStream resourceStream;
   private String currentResource;
   /**
    * Index of the chunk last read into cachedBytes, or -1.
    */
   private int cachedIndex;
   /**
    * Start offset of every chunk in currentResource, measured from the end of the offset table.
    */
   private int[] resourceOffsets;
   private byte[] cachedBytes;
   byte[] scratchBytes;
   /**
    * Running total of bytes skipped and read through resourceStream.
    */
   public int bytesRead;

   /**
    * Sets the fixed screen size and loads the first image sheet, then starts the game thread.
    */
   public GameCanvas(MainMIDlet midlet) {
      this.running = true;
      this.queuedKey = 100;
      this.pngChunks = new byte[][]{
         {-119, 80, 78, 71, 13, 10, 26, 10},
         {73, 72, 68, 82},
         {80, 76, 84, 69},
         {116, 82, 78, 83},
         {73, 68, 65, 84},
         {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126},
      };
      this.resourceStream = null;
      this.currentResource = "";
      this.cachedIndex = -1;
      this.resourceOffsets = null;
      this.scratchBytes = new byte[4];
      this.midlet = midlet;
      this.screenWidth = 176;
      this.screenHeight = 208;
      this.font = Font.getFont(0, 0, 8);
      // Sheet 0 holds the splash logos and frame bars that the title uses before anything else is
      // loaded.
      this.menuImages = this.loadImageSheet("/13", 0, 0);
      this.titleIntroA = true;
      this.needsLoad = true;
      (new Thread(this)).start();
      this.lastTickTime = System.currentTimeMillis();
   }

   /**
    * Called once, from updateScene when the title images load. readInts returns zeros when no save
    * record exists, so saveFlag starts as 0 on a first run.
    */
   private void loadAssets() {
      this.helpText = this.wrapText(GameTextData.helpInfo, 18);
      this.aboutText = this.wrapText(GameTextData.aboutInfo, 8);
      this.saveFlag = this.readInts(this.readSaveRecord("ChouNN"), 1)[0];
      this.assetsLoaded = true;
   }

   /**
    * Runs LoadThread on its own thread so the game thread keeps ticking the loading bar meanwhile.
    * run() starts it once the new-game wipe has fully retracted.
    */
   public void startLoadingThread() {
      (new LoadThread(this)).start();
   }

   /**
    * Builds everything for mapId. The first call also decodes the static tables, intro mode resets
    * all new-game state, and loadPending restores a save. It is entered from LoadThread and from
    * paint at the fade peak, and it ends by clearing transitioning.
    */
   public void loadLevel() {
      System.gc();
      if (this.needsLoad) {
         this.uiImages = this.loadImageSheet("/13", 2, 0);
         this.panelImage = this.loadImage("11");
         this.tileImages = this.loadImageSheet("/13", 3, 0);
         this.frameIndex = this.loadByteTable("/12", 108);
         this.frameOffsets = this.loadByteTable("/12", 109);
         this.segmentSizes = this.loadByteTable("/12", 110);
         this.frameAnchorTable = this.loadByteTable("/12", 111);
         this.battleSequenceTable = this.loadByteTable("/12", 112);
         this.actionRangeTable = new byte[8][][];

         for(int i = 0; i < 8; ++i) {
            this.actionRangeTable[i] = this.loadByteTable("/12", 113 + i);
         }

         // Entry 4 is replaced after the loop with a fixed one-row table, overriding whatever
         // chunk 117 held.
         this.actionRangeTable[4] = new byte[][]{{0, 4, 20, 15}};
         this.battleWidthTable = this.loadByteTable("/12", 121);
         this.battleAnchorTable = this.loadByteTable("/12", 122);
         this.zoneData = this.loadByteTable("/12", 123);
         this.itemStats = this.decodeShortTable("/12", 124);
         this.mapData = this.decodeShortTable("/12", 125);
         this.eventTable = this.decodeShortTable("/12", 126);
         this.routeUnitIds = this.decodeShortTable("/12", 127)[0];
         this.routeTilesX = this.decodeShortTable("/12", 128);
         this.routeTilesY = this.decodeShortTable("/12", 129);
         this.shopItemLists = this.loadByteTable("/12", 130);
         this.lootTable = this.loadByteTable("/12", 131);
         this.mapBuffer = Image.createImage(this.screenWidth, this.screenHeight);
         this.bufferGraphics = this.mapBuffer.getGraphics();
         this.bufferGraphics.setFont(this.font);
         // Sized by mapData[0].length, but only the first mapData[7].length sets are filled. The
         // rest stay null.
         this.dialogs = new String[this.mapData[0].length][][][];
         this.dialogCodes = new int[this.mapData[0].length][][];

         for(int i = 0; i < this.mapData[7].length; ++i) {
            this.dialogs[i] = this.parseDialogs(this.textTable[this.mapData[7][i]], 12);
            this.dialogCodes[i] = new int[this.dialogs[i].length][];

            for(int j = 0; j < this.dialogCodes[i].length; ++j) {
               this.dialogCodes[i][j] = new int[this.dialogs[i][j].length];

               for(int k = 0; k < this.dialogCodes[i][j].length; ++k) {
                  // The first character of each page is a letter code. For example, a page
                  // beginning "Chello" gets code 'C'-65 = 2 and keeps the text "hello".
                  this.dialogCodes[i][j][k] = this.dialogs[i][j][k][0].charAt(0) - 65;
                  this.dialogs[i][j][k][0] = this.dialogs[i][j][k][0].substring(1);
               }
            }
         }

         this.tipLines = this.wrapText("按#键可调出小地图。/可在菜单的选项中设置是否全屏模式。", 10);
         // Must run after segmentSizes and battleWidthTable are loaded, because it reads both.
         this.buildOffsetTables();
         this.itemDescriptions = new String[this.itemNames.length][];

         // Description lines: the lore line, then each positive bonus. Items of type 0 show no
         // price. Type 1 shows only the resale value [5]. Other types also show twice [5] as the
         // buy price. Example: [5]=15 gives 30 and 15, the same amounts addItem charges and
         // applyItem pays.
         for(int i = this.itemNames.length - 1; i > -1; --i) {
            String tmpStr = this.itemLore[i];
            if (tmpStr != "") {
               tmpStr = tmpStr + "/";
            }

            if (this.itemStats[i][1] > 0) {
               tmpStr = tmpStr + "+生命值" + this.itemStats[i][1] + "/";
            }

            if (this.itemStats[i][2] > 0) {
               tmpStr = tmpStr + "+内力值" + this.itemStats[i][2] + "/";
            }

            if (this.itemStats[i][3] > 0) {
               tmpStr = tmpStr + "+攻击力" + this.itemStats[i][3] + "/";
            }

            if (this.itemStats[i][4] > 0) {
               tmpStr = tmpStr + "+防御力" + this.itemStats[i][4] + "/";
            }

            if (this.itemStats[i][5] > 0 && this.itemStats[i][0] != 0) {
               if (this.itemStats[i][0] != 1) {
                  tmpStr = tmpStr + "售价:" + this.itemStats[i][5] * 2 + "/";
               }

               tmpStr = tmpStr + "回收:" + this.itemStats[i][5];
            }

            this.itemDescriptions[i] = this.wrapText(tmpStr, 10);
         }

         // Later map loads skip all of the above and only rebuild map-specific data.
         this.needsLoad = false;
      }

      // New game: reset progress and per-chapter state. The flags array created here is also what
      // a save restore writes into.
      if (this.introMode) {
         this.player = null;
         this.flags = new int[48];
         // Map numbers whose flag starts at 0. Entry i of flags belongs to map i+1, so the map
         // number minus 1 is compared against i.
         int[] tmpArray = new int[]{13, 14, 35, 36, 37, 42, 43, 44, 48, 45};

         for(int i = 0; i < 48; ++i) {
            this.flags[i] = 1;

            for(int j = 0; j < tmpArray.length; ++j) {
               if (tmpArray[j] - 1 == i) {
                  this.flags[i] = 0;
               }
            }
         }

         this.spawnFacing = 1;
         this.spawnTileX = 5;
         this.spawnTileY = 3;
         // A single quest, id 0, starts open.
         this.questFlags = new int[][]{{0}, {0}};
         // Per-chapter state: index 0 and 1 follow chapter. Inventory entries are item ids into
         // itemStats and itemNames.
         this.inventory = new int[][]{{27, 33}, {23, 29, 10, 13}};
         this.weaponSlot = new int[]{-1, -1};
         this.armorSlot = new int[]{-1, -1};
         this.gold = new int[]{100, 100};
         this.shakeOffset = 0;
         this.forcedEvent = 0;
         this.chapter = 0;
         this.markedUnitId = 0;
         this.currentEvent = 0;
         this.pathStep = 0;
         this.nextMap = 0;
         this.cooldown = 0;
         this.dialogPage = 0;
         this.dialogLine = 0;
         this.shopScroll = 0;
         this.shopIndex = 0;
         this.shopAction = 0;
         this.charFrame = 0;
         this.selectedIcon = 0;
         this.subMenuKind = 0;
         this.scrollOffset = 0;
         this.cursorIndex = 0;
         this.slideY = 0;
         this.introCharIndex = 0;
         this.tabIndex = 0;
         this.inDialog = false;
         this.pathFinished = false;
         this.pathDone = false;
         this.escapeFailed = false;
         this.fullScreenMode = false;
         this.canUseItem = false;
         this.playerDead = false;
         this.shopMenuOpen = false;
         this.busy = false;
         this.useCancel = false;
         this.useMenuOpen = false;
         this.panelClosing = false;
         this.subMenuOpen = false;
         this.lowEnergy = false;
         this.panelOpen = false;
         this.showMiniMap = false;
         this.transitionClosing = false;
         this.transitionFinished = false;

         // Clears every fired flag so all events can trigger again.
         for(int i = 0; i < this.eventTable.length; ++i) {
            this.eventTable[i][3] = 0;
         }

         this.effectFrames = new byte[][]{{2, 2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 4, 4}, {0, 1, 0, 1, 0, 1}};
         this.effectOffsets = new byte[]{20, 45, 48};
         this.effectSprites = new byte[][]{{0, 0, 12, 46}, {12, 0, 14, 45}, {0, 46, 21, 12}, {10, 58, 6, 8}, {15, 58, 10, 17}};
         this.attackBoost = -1;
         this.scrollDir = 3;
         this.menuX = 32;
         this.panelY = 18;
         this.messageLines = null;
         this.arrowY = 24;
         this.arrowDir = 1;
         this.pendingMessage = "";
         this.shopItems = null;
         this.dialogPages = null;
         this.autoWalk = true;
         this.replaceText = false;
         // Only chapter 1 starts with a skill. Event 13 and the saved skill count extend this
         // list.
         this.skillsByChapter = new String[][]{new String[0], {"刀影斩"}};
         this.roomText = this.wrapText(this.textTable[1], 11);
      }

      // Restores a save. header[1] is the record's length in ints, and the whole record is then
      // read again at that length. Flags start at index 20, because idx is incremented before each
      // read.
      if (this.loadPending) {
         int[] header = this.readInts(this.readSaveRecord("ChouNN"), 2);
         if (header[1] != 0) {
            this.saveData = this.readInts(this.readSaveRecord("ChouNN"), header[1]);
            this.mapId = this.saveData[2];
            this.chapter = this.saveData[3];
            this.spawnTileX = this.saveData[4];
            this.spawnTileY = this.saveData[5];
            this.spawnFacing = this.saveData[6];
            this.autoWalk = false;
            this.replaceText = false;
            this.introMode = false;
            this.inDialog = true;
            int idx = 19;

            for(int i = 0; i < this.flags.length; ++i) {
               this.flags[i] = this.saveData[++idx];
            }
         } else {
            // No saved record: the request is dropped and the intro state set up above stands.
            this.loadPending = false;
         }
      }

      // Layout number per map, read at mapId-1. Layout k uses resource chunks 2(k-1) and 2(k-1)+1
      // for its two layers, so map 3 with layout 3 reads chunks 4 and 5.
      int[] tileIDs = new int[]{1, 2, 3, 4, 5, 5, 6, 4, 4, 7,
                     8, 9, 10, 11, 17, 18, 4, 18, 17, 17,
                     17, 4, 18, 12, 13, 14, 15, 16, 17, 18,
                     19, 20, 21, 22, 23, 19, 20, 24, 24, 25,
                     25, 16, 17, 18, 26, 27, 28, 15};
      // The first load creates both views. Later loads keep the objects and only swap in new tile
      // data.
      if (this.mapView == null) {
         this.mapView = new MapView(this.tileImages, this.loadByteTable("/12", 2 * (tileIDs[this.mapId - 1] - 1)), 16, 16, this.screenWidth, this.screenHeight);
         this.secondView = new MapView(this.tileImages, this.loadByteTable("/12", 2 * (tileIDs[this.mapId - 1] - 1) + 1), 16, 16, this.screenWidth, this.screenHeight);
      } else {
         this.mapView.setTiles(this.loadByteTable("/12", 2 * (tileIDs[this.mapId - 1] - 1)));
         this.secondView.setTiles(this.loadByteTable("/12", 2 * (tileIDs[this.mapId - 1] - 1) + 1));
      }

      // A cell gets 1 when either layer holds a tile listed in blockingTiles. Later code writes 2
      // under a standing NPC and 0 when a beaten opponent is removed.
      this.walkGrid = new byte[this.mapView.zoneRows.length][this.mapView.zoneRows[0].length];

      for(int i = 0; i < this.mapView.zoneRows.length; ++i) {
         for(int j = 0; j < this.mapView.zoneRows[0].length; ++j) {
            for(int k = this.blockingTiles.length - 1; k >= 0; --k) {
               if (this.mapView.zoneRows[i][j] == this.blockingTiles[k] || this.secondView.zoneRows[i][j] == this.blockingTiles[k]) {
                  this.walkGrid[i][j] = 1;
                  break;
               }
            }
         }
      }

      // The hero's name and sprite set depend on the chapter.
      String actorName = "齐宣王";
      if (this.chapter == 1) {
         actorName = "钟无艳";
      }

      if (this.player == null) {
         // A player exists from an earlier map. setup rebuilds it at the new spawn tile but keeps
         // its level.
         this.player = new Unit(this, actorName, 0, 0, this.chapter, 1, this.spawnTileX, this.spawnTileY, this.spawnFacing, -1);
      } else {
         // Stats carry over between maps only while the player's sprite set (the hero) matches the
         // chapter. After a chapter switch, the values set by setup stand.
         int savedHp = this.player.hp;
         int savedMp = this.player.mp;
         int savedXp = this.player.xp;
         int same = 1;
         if (this.player.spriteSetIndex != this.chapter) {
            same = 0;
         }

         this.player.setup(actorName, 0, 0, this.chapter, this.player.levelNum, this.spawnTileX, this.spawnTileY, this.spawnFacing, -1);
         if (same != 0) {
            this.player.hp = savedHp;
            this.player.mp = savedMp;
            this.player.xp = savedXp;
         }
      }

      this.activeActor = this.player;
      // active marks the unit the camera follows. updateCamera derives the view offsets, which are
      // copied into both layers so they scroll together.
      this.activeActor.active = true;
      this.activeActor.updateCamera(this.player.pixelX, this.player.pixelY);
      this.mapView.offsetX = this.secondView.offsetX = this.player.offsetX;
      this.mapView.offsetY = this.secondView.offsetY = this.player.offsetY;
      // On a normal load the transitional values 2 and 3 settle to 1 and 0. On a save restore the
      // stored values stay as they are.
      if (!this.loadPending) {
         for(int i = 0; i < this.flags.length; ++i) {
            if (this.flags[i] == 2) {
               this.flags[i] = 1;
            } else if (this.flags[i] == 3) {
               this.flags[i] = 0;
            }
         }
      }

      // NPCs load when the map's flag is nonzero, except for flag 2 during a save restore.
      // Otherwise the map has no NPCs.
      if (this.flags[this.mapId - 1] != 0 && (this.flags[this.mapId - 1] != 2 || !this.loadPending)) {
         this.npcNames = GameTextData.npcNamesByMap[this.mapId - 1];
         this.npcCount = this.npcNames.length;
      } else {
         this.npcCount = 0;
      }

      // One extra slot for the player, filled after the NPCs are built.
      this.npcs = new Unit[this.npcCount + 1];
      if (this.npcCount != 0) {
         // NPC data for map m is chunk 55+m, so map 1 reads chunk 56.
         this.npcData = this.decodeShortTable("/12", 55 + this.mapId);

         for(int i = 0; i < this.npcCount; ++i) {
            this.npcs[i] = new Unit(this, this.npcNames[i], this.npcData[0][i], this.npcData[1][i], this.npcData[2][i], this.npcData[3][i], this.npcData[4][i], this.npcData[5][i], this.npcData[6][i], this.npcData[7][i]);
         }
      }

      this.drawOrder = new int[2][this.npcCount + 1];
      this.npcs[this.npcCount] = this.player;
      // Needs drawOrder allocated and the player placed in its slot, because the sort covers
      // npcCount+1 units.
      this.updateDrawOrder();
      int overlayKind = 0;
      // Maps 3, 27, 35 and 48 use overlay chunks 104 and 105, and maps in secondOverlayMaps use 106
      // and 107. Any other map gets null overlays, which drawGame draws without a check, so battles
      // need one of these maps.
      if (this.mapId != 3 && this.mapId != 27 && this.mapId != 35 && this.mapId != 48) {
         for(int i = 0; i < this.secondOverlayMaps.length; ++i) {
            if (this.mapId == this.secondOverlayMaps[i]) {
               overlayKind = 2;
               break;
            }
         }
      } else {
         overlayKind = 1;
      }

      if (overlayKind == 1) {
         this.overlayA = new MapView(this.tileImages, this.loadByteTable("/12", 104), 16, 16, this.screenWidth, this.screenHeight);
         this.overlayB = new MapView(this.tileImages, this.loadByteTable("/12", 105), 16, 16, this.screenWidth, this.screenHeight);
      } else if (overlayKind == 2) {
         this.overlayA = new MapView(this.tileImages, this.loadByteTable("/12", 106), 16, 16, this.screenWidth, this.screenHeight);
         this.overlayB = new MapView(this.tileImages, this.loadByteTable("/12", 107), 16, 16, this.screenWidth, this.screenHeight);
      } else {
         this.overlayB = null;
         this.overlayA = null;
      }

      // Runs after the NPCs exist, since it moves them and rewrites their walkGrid cells.
      if (this.loadPending) {
         this.loadGame();
      }

      // closes the cached resource stream
      this.loadByteTable("", -1);
      System.gc();
      // Clearing this lets the fade out and tickLoadProgress continue.
      this.transitioning = false;
   }

   /**
    * Collects the units near the visible window (16 pixels of margin sideways, 28 below) and sorts
    * them by pixelY. For example, units at y 80, 40 and 60 are drawn in the order 40, 60, 80.
    */
   void updateDrawOrder() {
      this.visibleCount = 0;

      for(int i = 0; i < this.npcCount + 1; ++i) {
         if (this.npcs[i].pixelY + this.mapView.offsetY > 0 && this.npcs[i].pixelY + this.mapView.offsetY < this.screenHeight + 28 && this.npcs[i].pixelX + this.mapView.offsetX > -16 && this.npcs[i].pixelX + this.mapView.offsetX < this.screenWidth + 16 && !this.npcs[i].removed) {
            this.drawOrder[0][this.visibleCount] = this.npcs[i].pixelY;
            this.drawOrder[1][this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      // Simple exchange sort over the visible part of both rows. Rows 0 and 1 are swapped together
      // so each y stays paired with its unit.
      for(int i = 0; i < this.visibleCount; ++i) {
         for(int j = i; j < this.visibleCount; ++j) {
            if (this.drawOrder[0][j] < this.drawOrder[0][i]) {
               int tmp = this.drawOrder[0][i];
               this.drawOrder[0][i] = this.drawOrder[0][j];
               this.drawOrder[0][j] = tmp;
               int tmpIndex = this.drawOrder[1][i];
               this.drawOrder[1][i] = this.drawOrder[1][j];
               this.drawOrder[1][j] = tmpIndex;
            }
         }
      }

   }

   /**
    * Draws the current screen, the pause box and then at most one transition. The wipe takes
    * precedence over the zoom, and the zoom over the fade. The fade also drives the map change: it
    * rises by 2 per paint from 1 to 15 (8 paints), acts at the peak, and falls back to 0 over
    * another 8 paints.
    */
   protected void paint(Graphics g) {
      if (!this.directReady) {
         this.lastTickTime = System.currentTimeMillis();
         // The DirectGraphics wrapper is fetched on the first paint, because it needs a Graphics
         // from the platform.
         this.directGraphics = DirectUtils.getDirectGraphics(g);
         this.directReady = true;
      }

      g.setFont(this.font);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawScreen(g, this.screenState);
      if (this.paused) {
         g.setColor(16777215);
         g.fillRoundRect(20, 70, 136, 68, 6, 6);
         g.setColor(0);
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.drawRoundRect(20, 70, 136, 68, 6, 6);
         this.drawOutlinedText("游戏暂停中，", 16777215, 0, g, this.screenWidth >> 1, 90, 17);
         this.drawOutlinedText("按右软键继续，", 16777215, 0, g, this.screenWidth >> 1, 110, 17);
      }

      int loadedMap = -1;
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.wipeOffset != 0) {
         for(int i = 0; i < 4; ++i) {
            g.drawImage(this.menuImages[1], -1 + this.wipeOffset - 88 + i * 22, 49, 0);
            g.drawImage(this.menuImages[1], this.screenWidth + 1 - this.wipeOffset + i * 22, 49, 0);
         }
      } else if (this.transitionActive) {
         this.drawTransition(g);
      } else if (this.fadeStep != 0) {
         // Fading in. The rise pauses while a load is in progress, so the screen stays dark until
         // loadLevel returns.
         if (!this.transitionFinished && !this.transitioning) {
            this.fadeStep += 2;
            if (this.fadeStep > 15) {
               this.fadeStep = 15;
               this.transitionFinished = true;
               // At the peak of an event fade, the first pass (replaceText) shows the room text.
               // The second pass returns to the map and reads the event's destination.
               if (this.autoWalk) {
                  if (this.replaceText) {
                     this.inDialog = false;
                     this.replaceText = false;
                  } else {
                     this.inDialog = true;
                     // Event rows of length 7 carry no destination. Longer rows hold nextMap,
                     // spawnTileX, spawnTileY and spawnFacing in columns 6..9.
                     if (this.eventTable[this.currentEvent].length != 7) {
                        this.nextMap = this.eventTable[this.currentEvent][6];
                        this.spawnTileX = this.eventTable[this.currentEvent][7];
                        this.spawnTileY = this.eventTable[this.currentEvent][8];
                        this.spawnFacing = this.eventTable[this.currentEvent][9];
                     }
                  }
               }

               // Map change at full darkness. loadLevel runs on this painting thread, and
               // transitioning keeps the fade from moving meanwhile.
               if (this.nextMap != 0 && this.mapId != this.nextMap) {
                  this.transitioning = true;
                  loadedMap = this.mapId = this.nextMap;
                  this.nextMap = 0;
                  this.loadLevel();
               }

               this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               // stateMap draws mapBuffer while a fade is active, so the new map is drawn into it
               // here before the fade out starts.
               this.drawMainView(this.bufferGraphics);
            }
         } else if (!this.transitioning) {
            this.fadeStep -= 2;
            if (this.fadeStep < 0) {
               this.fadeStep = 0;
               this.transitionFinished = false;
               // The fade out after a room-text event ends the sequence and starts its follow-up
               // event, if the row's last column is not -1.
               if (this.autoWalk && this.inDialog) {
                  this.autoWalk = false;
                  if (this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1] != -1) {
                     this.triggerEvent(this.currentEvent = this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1]);
                  }
               }
            }
         }

         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.fillScreenColor(g, this.fadeStep, 0);
         // Captions the loading pause with the map name, but only when saveFlag is nonzero.
         if (loadedMap != -1 && this.saveFlag != 0) {
            g.setColor(16777215);
            g.drawString("加载 " + this.mapNames[loadedMap - 1], this.screenWidth >> 1, this.screenHeight >> 1, 17);
         }
      }

   }

   /**
    * While a fade runs, stateMap shows the mapBuffer snapshot instead of drawing the live view.
    */
   void drawScreen(Graphics g, int screen) {
      switch(screen) {
      case stateTitle:
      case stateAbout:
      case stateOptions:
      case stateHelp:
      case statePause:
      case stateLoading:
         this.drawMenuScreen(g);
         break;
      case stateBattle:
         this.drawGame(g);
         break;
      case stateMap:
         if (this.fadeStep == 0) {
            this.drawMainView(g);
            break;
         }

         g.drawImage(this.mapBuffer, 0, 0, 0);
         break;
      case stateDialog:
         this.drawMainView(g);
         this.drawDialogBox(g);
         break;
      case stateStatus:
      case stateShop:
         this.drawMainView(g);
         this.drawPanel(g);
         break;
      default:
         break;
      }

   }

   /**
    * Covers the screen with one colour through the 4444 pixel format, so color must fit in 12
    * bits. For example, alpha 8 with color 0 gives pixel 0x8000, a half-dark black.
    */
   public final void fillScreenColor(Graphics g, int alpha, int color) {
      // ARGB4444 pixel: alpha in the top nibble
      int pixel = (alpha << 12) | color;

      for(int i = 0; i < pixelBuffer.length; ++i) {
         pixelBuffer[i] = (short)pixel;
      }

      DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      // Eleven strips at y 0, 20, …, 200. The last strip runs past the 208-pixel screen.
      for(int y = 0; y < 208; y += 20) {
         dg.drawPixels(pixelBuffer, true, 0, 176, 0, y, 176, 20, 0, 4444);
      }

   }

   /**
    * Arms one of the four transitions. Types 1 and 2 first render a screen into mapBuffer, so the
    * zoom can show it while screenState changes underneath.
    */
   void startTransition(int type, int next) {
      this.transitionType = type;
      this.transitionFinished = false;
      this.transitionNext = next;
      if (type == 0) {
         this.wipeOffset = 1;
      } else if (type == 1) {
         this.transitionFinished = true;
         this.transitionClosing = true;
         this.transitionActive = true;
         this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.drawScreen(this.bufferGraphics, this.screenState);
         // If the prologue has been fully typed, leaving it here stops updateGame from starting
         // this zoom again.
         if (this.introMode && this.introCharIndex == this.introText.length()) {
            this.introMode = false;
            ++this.introCharIndex;
         }

         // transitionWidth is the inner image's width. 178 is 2 past full so the last drawn frame
         // covers the whole screen.
         this.transitionOuterWidth = this.screenWidth;
         this.transitionWidth = this.screenWidth + 2;
      } else if (type == 2) {
         this.transitionActive = true;
         this.transitionClosing = false;
         // The zoom into the next screen starts from 1-pixel rectangles, and the target screen is
         // rendered into the snapshot.
         this.transitionWidth = 1;
         this.transitionOuterWidth = 1;
         this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.drawScreen(this.bufferGraphics, next);
      } else if (type == 3) {
         this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         this.drawScreen(this.bufferGraphics, this.screenState);
         // Fade starting value. paint raises it by 2 per frame from here.
         this.fadeStep = 1;
      }

   }

   /**
    * Zoom steps. Type 2 grows the outer frame by 50 per paint (1, 51, 101, 151, 176), then the
    * inner picture by 30 until it reaches 178. Type 1 starts at full size, switches screenState on
    * its first paint, then shrinks the snapshot by 30 per paint and the frame by 50 until both
    * reach 0.
    */
   void drawTransition(Graphics g) {
      int step = 30;
      int startHeight = 208 * this.transitionWidth / 176;
      if (this.transitionFinished) {
         if (this.transitionOuterWidth == 0) {
            this.loadProgress = 0;
            this.transitionActive = false;
            this.menuIndex = 0;
            this.screenState = this.transitionNext;
         }

         // Reached at the end of a type 2 zoom and on the first paint of a type 1 zoom. Leaving a
         // battle against units 84, 22 or 74 queues their story event.
         if (this.transitionWidth == this.screenWidth + 2) {
            if (this.screenState == this.stateBattle) {
               int enemyId = this.player.opponent.unitId;
               if (enemyId == 84) {
                  this.forcedEvent = 13;
               } else if (enemyId == 22) {
                  this.forcedEvent = 20;
               } else if (enemyId == 74) {
                  this.forcedEvent = 23;
               }
            }

            this.screenState = this.transitionNext;
            this.frameCounter = 0;
            if (this.transitionType == 2) {
               this.loadProgress = 0;
               this.transitionActive = false;
               this.menuIndex = 0;
            }
         } else if (this.transitionWidth == 0) {
            // The outer frame starts shrinking only once the inner picture has vanished.
            this.transitionOuterWidth = this.transitionOuterWidth - step - 20 < 0 ? 0 : this.transitionOuterWidth - step - 20;
         }

         if (!this.transitionClosing) {
            this.transitionWidth = this.transitionWidth + step > this.screenWidth + 2 ? this.screenWidth + 2 : this.transitionWidth + step;
         } else {
            this.transitionWidth = this.transitionWidth - step < 0 ? 0 : this.transitionWidth - step;
         }
      } else {
         if (this.transitionOuterWidth == this.screenWidth) {
            this.transitionFinished = true;
         }

         this.transitionOuterWidth = this.transitionOuterWidth + step + 20 > this.screenWidth ? this.screenWidth : this.transitionOuterWidth + step + 20;
      }

      // The inner rectangle keeps the screen aspect. For example, width 88 gives height 208·88/176
      // = 104, left 44 and top 52.
      int left = this.screenWidth - this.transitionWidth >> 1;
      int height = 208 * this.transitionWidth / 176;
      int top = this.screenHeight - height >> 1;
      int outerLeft = this.screenWidth - this.transitionOuterWidth >> 1;
      int outerHeight = 208 * this.transitionOuterWidth / 176;
      int outerTop = this.screenHeight - outerHeight >> 1;
      g.setClip(left, top, this.transitionWidth, height);
      g.drawImage(this.mapBuffer, this.screenWidth >> 1, this.screenHeight >> 1, 3);
      // While the picture is smaller than the screen, it gets a white border and four lines
      // running out to the corners.
      if (this.transitionWidth < this.screenWidth) {
         g.setColor(16777215);
         g.drawRect(left, top, this.transitionWidth - 1, height - 1);
         g.setClip(outerLeft, outerTop, this.transitionOuterWidth, outerHeight);
         g.drawLine(0, 0, left, top + height);
         g.drawLine(this.screenWidth, 0, left, top);
         g.drawLine(this.screenWidth, this.screenHeight, left + this.transitionWidth, top);
         g.drawLine(0, this.screenHeight, left + this.transitionWidth, top + height);
      }

   }

   /**
    * Menu screens share the animated title backdrop. The loading screen clears to black, the
    * others to white.
    */
   private void drawMenuScreen(Graphics g) {
      g.setColor(16777215);
      if (this.screenState == this.stateLoading) {
         g.setColor(0);
      }

      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // Row 0 selects the title card icons in frameMap, row 1 the pause card icons.
      int row = 1;
      if (this.screenState == this.stateTitle) {
         row = 0;
      }

      this.drawHud(g, row);
      switch(this.screenState) {
      case stateAbout:
         this.drawTextBox(g, 63, this.scrollY, 15, this.aboutText);
         break;
      case stateOptions:
         this.drawFullScreenOption(g);
         break;
      case stateHelp:
         this.drawTextBox(g, 63, this.scrollY, 15, this.helpText);
         break;
      case stateLoading:
         this.drawLoading(g);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the title backdrop in its current stage, the menu cards, the banners and the prompt.
    * Several title counters (scrollX, nameShown, showBanner) change here during drawing, so the
    * banner sequence is paced by paints.
    */
   private void drawHud(Graphics g, int row) {
      if (this.screenState != this.stateLoading) {
         g.setColor(16319509);
         g.fillRect(0, 0, this.screenWidth, 20);
         // For the first 5 idle ticks after the title image lands, every even frame is shifted
         // down by 20, 16, 12, 8 and then 4 pixels.
         if (this.fadeY == 159 && this.idleTicks < 5 && this.mainX == -150 && this.frameCounter % 2 == 0) {
            g.translate(0, (5 - this.idleTicks) * 4);
         }

         // While the splash logos are still moving, mainX is not -150. After that the scrolling
         // title backdrop is drawn.
         if (this.mainX != -150) {
            g.drawImage(this.menuImages[0], this.logoX, this.screenHeight >> 1, 3);
            if (this.cloudA != null) {
               g.drawImage(this.cloudA, this.logoX2, this.screenHeight >> 1, 3);
            }

            if (this.cloudB != null) {
               g.drawImage(this.cloudB, this.mainX, this.screenHeight >> 1, 3);
            }
         } else if (this.wipeOffset == 0 || this.transitionFinished || this.menuReady) {
            // Two copies of the backdrop 176 pixels apart, offset by frameCounter, give a seamless
            // horizontal scroll.
            g.drawImage(this.titleImages[0], -this.frameCounter % this.screenWidth, this.screenHeight >> 1, 6);
            g.drawImage(this.titleImages[0], this.screenWidth - this.frameCounter % this.screenWidth, this.screenHeight >> 1, 6);
            if (!this.menuReady) {
               g.drawImage(this.titleImages[1], this.textX, 52, 24);
               g.drawImage(this.titleImages[2], this.altX, 52, 20);
            }
         }

         // menuY reaches 24 once the title art has moved aside, and only then are the six cards
         // drawn.
         if (this.menuY == 24) {
            for(int i = 0; i < 6; ++i) {
               g.setColor(16015622);
               g.fillRoundRect(this.menuColumns[0][i], 82, 17, 75, 6, 6);
               this.drawImageClip(g, this.titleImages[8], this.menuColumns[0][i] + 1, 90, this.frameMap[i + row * 6] * 16, 0, 16, 64);
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               if (i == this.menuIndex) {
                  // The pointer image appears only after the last card has settled.
                  if (this.menuColumns[0][5] == this.menuColumns[1][5]) {
                     g.drawImage(this.titleImages[6], this.menuColumns[0][i] - 8, 82, 36);
                  }

                  g.setColor(16777113);
                  g.drawLine(52, 124, this.menuColumns[0][i] + 8, 82);
                  g.drawLine(51, 124, this.menuColumns[0][i] + 1 + 8, 82);
               } else {
                  g.setColor(0);
               }

               g.drawRoundRect(this.menuColumns[0][i], 82, 17, 75, 6, 6);
            }
         }

         if (this.titleImages != null && this.titleImages[3] != null) {
            g.drawImage(this.titleImages[3], this.menuY, this.fadeY, 33);
         }
      }

      g.setColor(16319509);
      g.fillRect(0, 0, this.screenWidth, 40);
      g.fillRect(0, this.screenHeight - 40, this.screenWidth, 40);

      for(int i = 0; i < 8; ++i) {
         g.drawImage(this.menuImages[2], -24 + 25 * i, 38, 0);
         g.drawImage(this.menuImages[2], -24 + 25 * i, this.screenHeight - 11 - 38, 0);
      }

      // After 4 idle ticks, one banner appears per paint: [4] first, then [5], then [10] sliding
      // in from the right.
      if (!this.inMenu && this.idleTicks > 4) {
         if (this.showBanner) {
            g.drawImage(this.titleImages[9], (this.screenWidth >> 1) + 45, 102, 17);
            if (this.scrollX < this.screenWidth >> 1) {
               this.scrollX = this.screenWidth >> 1;
            }

            if (this.scrollX > this.screenWidth >> 1) {
               this.scrollX -= 40;
            }

            g.drawImage(this.titleImages[10], this.scrollX, 138, 0);
         }

         if (this.nameShown) {
            g.drawImage(this.titleImages[5], this.screenWidth >> 1, 102, 17);
            this.showBanner = true;
         }

         g.drawImage(this.titleImages[4], (this.screenWidth >> 1) - 45, 102, 17);
         this.nameShown = true;
      }

      // A red block hides the prompt until the sliding banner has arrived, and then blinks over
      // part of it on 6 of every 8 frames.
      if (!this.inMenu) {
         g.drawImage(this.menuImages[3], this.screenWidth >> 1, 174, 17);
         if (this.scrollX == this.screenWidth >> 1) {
            if (this.frameCounter % 8 < 6) {
               g.setColor(16711680);
               g.fillRect(71, 174, 11, 16);
            }
         } else {
            g.setColor(16711680);
            g.fillRect(40, 172, 86, 17);
         }
      }

      if (this.menuReady && (this.screenState == this.stateTitle || this.screenState == this.statePause)) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(16777215);
         g.drawString("确定", 5, this.screenHeight - 5, 36);
      }

   }

   /**
    * Scrolls texts inside a fixed box. Only lines whose y lies strictly between 65 and 159 are
    * drawn, and the clip trims the rest.
    */
   public void drawTextBox(Graphics g, int x, int y, int lineHeight, String[] texts) {
      g.setColor(433652);
      g.fillRoundRect(55, 75, 118, 84, 8, 8);
      g.setColor(16015622);
      g.fillRoundRect(59, 79, 110, 76, 8, 8);
      g.setClip(55, 81, 118, 74);
      g.setColor(0);

      for(int i = 0; i < texts.length; ++i) {
         if (y + i * lineHeight > 65 && y + i * lineHeight < 159) {
            g.drawString(texts[i], x, y + i * lineHeight, 20);
         }
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(16777215);
      g.drawString("返回", this.screenWidth - 5, this.screenHeight - 5, 40);
   }

   /**
    * The current choice is drawn outlined. With fullScreenMode on, it blinks on 5 of every 10
    * frames.
    */
   public void drawFullScreenOption(Graphics g) {
      g.setColor(433652);
      g.fillRoundRect(55, 75, 118, 84, 8, 8);
      g.setColor(16015622);
      g.fillRoundRect(59, 79, 110, 76, 8, 8);
      g.setColor(0);
      g.drawString("全屏：", 68, 110, 0);
      g.drawString("是", 110, 110, 0);
      g.drawString("否", 135, 110, 0);
      if (this.fullScreenMode && this.frameCounter % 10 < 5 || !this.fullScreenMode) {
         if (this.fullScreen) {
            this.drawOutlinedText("是", 0, 16777215, g, 110, 110, 0);
         } else {
            this.drawOutlinedText("否", 0, 16777215, g, 136, 110, 0);
         }
      }

      g.setColor(16777215);
      g.drawString("返回", this.screenWidth - 5, this.screenHeight - 5, 40);
   }

   public void drawLoading(Graphics g) {
      g.setColor(10357518);
      g.fillRect(40, 150, this.screenWidth - 80, 2);
      g.setColor(16711680);
      // The fill is proportional to progress. For example, 30 of 60 gives 96·30/60 = 48 pixels.
      g.fillRect(40, 150, (this.screenWidth - 80) * this.loadProgress / this.loadTotal, 2);
      this.drawOutlinedText("加载中", 16711680, 16777215, g, 45, 130, 20);
   }

   /**
    * Draws the prologue, the full-screen room text, the minimap or the live map, depending on the
    * flags. The status bar and the death notice are drawn on top.
    */
   public void drawMainView(Graphics g) {
      if (this.introMode) {
         g.drawImage(this.uiImages[4], this.arrowY, 55, 20);
         g.drawImage(this.uiImages[5], 0, 0, 20);
         g.setColor(5755899);
         g.fillRect(0, 150, this.screenWidth, 58);
         g.setColor(16498179);
         g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
         g.drawRect(0, 150, this.screenWidth - 1, 57);
         g.setClip(0, 155, this.screenWidth, 58);
         g.setColor(0);
         if (this.messageLines != null) {
            int count = this.messageLines[0].length;

            for(int i = 0; i < count; ++i) {
               // Once more than three lines exist, every line moves up 16 pixels per extra line.
               // With 5 lines the first is at y 124 and is clipped away above 155.
               g.drawString(this.messageLines[0][i], 20, 156 + i * 16 - (count > 3 ? count - 3 : 0) * 16, 0);
            }
         }
      } else {
         if (!this.inDialog) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(15060033);
            int lines = this.roomText.length;
            // Centres the room text vertically. For example, 4 lines give top (208−60)/2 = 74.
            int top = this.screenHeight - 15 * lines >> 1;

            for(int i = 0; i < lines; ++i) {
               g.drawString(this.roomText[i], 22, top + i * 15, 20);
            }

            return;
         }

         // The minimap draws the map at half scale, so each 16-pixel tile becomes an 8-pixel cell.
         if (this.showMiniMap) {
            g.setColor(2960171);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int mapX = this.screenWidth - (this.mapView.width >> 1) >> 1;
            int mapY = this.screenHeight - (this.mapView.height >> 1) >> 1;
            int centerX = this.activeActor.pixelX >> 1;
            int centerY = this.activeActor.pixelY >> 1;
            // A half-size map wider than the screen follows the actor and is clamped to its edges.
            // A narrower one stays centred.
            if (this.mapView.width >> 1 > this.screenWidth) {
               if (centerX <= this.screenWidth >> 1) {
                  mapX = 0;
               } else if (centerX >= (this.mapView.width >> 1) - (this.screenWidth >> 1)) {
                  mapX = this.screenWidth - (this.mapView.width >> 1);
               } else {
                  mapX = -(centerX - (this.screenWidth >> 1));
               }
            }

            if (this.mapView.height >> 1 > this.screenHeight) {
               if (centerY <= this.screenHeight >> 1) {
                  mapY = 0;
               } else if (centerY >= (this.mapView.height >> 1) - (this.screenHeight >> 1)) {
                  mapY = this.screenHeight - (this.mapView.height >> 1);
               } else {
                  mapY = -(centerY - (this.screenHeight >> 1));
               }
            }

            g.setColor(16105000);
            g.fillRoundRect(mapX, mapY, this.mapView.width >> 1, this.mapView.height >> 1, 10, 10);
            g.setColor(2960171);

            for(int row = 0; row < this.walkGrid.length; ++row) {
               for(int col = 0; col < this.walkGrid[0].length; ++col) {
                  if (this.walkGrid[row][col] == 1) {
                     g.fillRect(mapX + col * 8, mapY + row * 8, 8, 8);
                  }
               }
            }

            // Exits on this map are red bars: vertical when [7] exceeds 1, horizontal otherwise,
            // [3] cells long.
            for(int i = 0; i < this.zoneData.length; ++i) {
               if (this.mapId == this.zoneData[i][0]) {
                  g.setColor(16711680);
                  if (this.zoneData[i][7] > 1) {
                     g.fillRect(mapX + this.zoneData[i][1] * 8, mapY + this.zoneData[i][2] * 8, 8, this.zoneData[i][3] * 8);
                  } else {
                     g.fillRect(mapX + this.zoneData[i][1] * 8, mapY + this.zoneData[i][2] * 8, this.zoneData[i][3] * 8, 8);
                  }

                  g.setColor(16777215);
                  if (this.zoneData[i][7] > 1) {
                     g.drawRect(mapX + this.zoneData[i][1] * 8, mapY + this.zoneData[i][2] * 8, 8, this.zoneData[i][3] * 8);
                  } else {
                     g.drawRect(mapX + this.zoneData[i][1] * 8, mapY + this.zoneData[i][2] * 8, this.zoneData[i][3] * 8, 8);
                  }
               }
            }

            g.setColor(16777215);
            g.drawRoundRect(mapX, mapY, this.mapView.width >> 1, this.mapView.height >> 1, 10, 10);

            for(int i = 0; i < this.npcCount; ++i) {
               if (!this.npcs[i].removed) {
                  int flag = 0;
                  // Units of type 1 are red. Others blink when an open quest points at their unit
                  // id through mapData[2], or on map 3 when their id is markedUnitId.
                  if (this.npcs[i].kind != 1) {
                     if (this.questFlags != null) {
                        for(int j = 0; j < this.questFlags[0].length; ++j) {
                           if (this.questFlags[1][j] == 0 && this.mapData[2][this.questFlags[0][j]] == this.npcs[i].unitId) {
                              flag = 1;
                           }
                        }
                     }

                     if (this.mapId == 3 && this.npcs[i].unitId == this.markedUnitId) {
                        flag = 1;
                     }
                  }

                  g.setColor(255);
                  if (this.npcs[i].kind == 1) {
                     g.setColor(16711680);
                  }

                  g.fillRect(mapX + (this.npcs[i].pixelX >> 1) - 1, mapY + (this.npcs[i].pixelY >> 1) - 1, 3, 3);
                  if (flag != 0 && this.frameCounter % 4 < 2) {
                     g.setColor(16711680);
                     g.fillRect(mapX + (this.npcs[i].pixelX >> 1) - 2, mapY + (this.npcs[i].pixelY >> 1) - 2, 5, 5);
                  }

                  if (this.npcs[i].nearPlayer) {
                     g.setColor(16777215);
                     g.drawString(this.npcs[i].name, mapX + (this.npcs[i].pixelX >> 1), mapY + (this.npcs[i].pixelY >> 1) - 15, 17);
                  }
               }
            }

            g.setColor(65280);
            g.fillRect(mapX + (this.player.pixelX >> 1) - 1, mapY + (this.player.pixelY >> 1) - 1, 3, 3);
            if (this.frameCounter % 6 < 4 && this.player.stepY < 4) {
               g.fillRect(mapX + (this.player.pixelX >> 1) - 3, mapY + (this.player.pixelY >> 1) - 3, 5, 5);
            }
         } else {
            // Ground, then units from top to bottom, then the upper layer over them.
            this.mapView.draw(g);

            for(int i = 0; i < this.visibleCount; ++i) {
               this.npcs[this.drawOrder[1][i]].draw(g);
            }

            this.secondView.draw(g);
         }

         if (!this.fullScreen && this.screenState != this.stateStatus) {
            this.drawStatusBar(g);
         }

         if (this.playerDead) {
            this.drawNotice(g, new String[]{"天妒英才啊！"});
         }
      }
   }

   /**
    * Draws the bottom bar with the soft-key labels and the scrolling map name, then the hp and mp
    * gauges. The gauges are drawn whenever the bar is visible or the panel is open or closing.
    */
   void drawStatusBar(Graphics g) {
      if (!this.fullScreen || this.panelOpen || this.panelClosing) {
         if (this.screenState != this.stateDialog) {
            if (!this.panelOpen && !this.panelClosing) {
               g.drawImage(this.panelImage, 18, 190, 0);
            }

            this.drawFrame(g, 18, 208 - this.panelY, 140, this.panelY, false);
            if (!this.showMiniMap || this.panelOpen || this.panelClosing) {
               g.drawImage(this.uiImages[6], 0, 172, 0);
               g.drawImage(this.uiImages[6], 136, 172, 0);
               g.setColor(0);
               g.drawString("菜单", 21, 175, 17);
            }

            if (!this.panelOpen && !this.panelClosing) {
               if (!this.showMiniMap) {
                  g.drawString("选项", 156, 175, 17);
               }

               g.setColor(13158);
               // The map name moves 3 pixels per paint and bounces between x 32 and 144 minus its
               // width.
               this.menuX += this.scrollDir;
               if (this.scrollDir == 3) {
                  if (this.menuX > 144 - this.font.stringWidth(this.mapNames[this.mapId - 1])) {
                     this.menuX = 144 - this.font.stringWidth(this.mapNames[this.mapId - 1]);
                     this.scrollDir = -3;
                  }
               } else if (this.scrollDir == -3 && this.menuX < 32) {
                  this.menuX = 32;
                  this.scrollDir = 3;
               }

               g.setColor(16777215);
               g.drawString(this.mapNames[this.mapId - 1], this.menuX, this.screenHeight - 15, 20);
            }
         }

         g.setColor(16711680);
         // Maximum hp is 100+10·level and maximum mp is 30+10·level. For example, level 2 with 60
         // hp of 120 fills 32·60/120 = 16 pixels.
         g.fillRect(12, 13, 32 * this.player.hp / (100 + this.player.levelNum * 10), 5);
         g.setColor(255);
         g.fillRect(132, 13, 31 * this.player.mp / (30 + this.player.levelNum * 10), 5);
         g.drawImage(this.titleImages[7], 7, 11, 0);
         g.drawImage(this.titleImages[7], 126, 11, 0);
         this.drawImageSlot(g, 0, 0, this.screenWidth, this.screenHeight);
      }
   }

   /**
    * Three nested rounded outlines, with an optional yellow fill inside.
    */
   void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled) {
      if (filled) {
         g.setColor(16776960);
         g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 4, 4);
      }

      g.setColor(7929856);
      g.drawRoundRect(x, y, w, h, 4, 4);
      g.setColor(10243584);
      g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
      g.setColor(16682504);
      g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 4, 4);
   }

   /**
    * Battle screen: backdrop layers, both fighters, error boxes, then the command diamond. When
    * the skill or item list is open, the pointers jump beside it.
    */
   public void drawGame(Graphics g) {
      if (this.shakeOffset != 0) {
         if (this.mapId != 3 && this.mapId != 27 && this.mapId != 35 && this.mapId != 48) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         }

         // Shake: every odd frame is pushed down by shakeOffset pixels. Maps 3, 27, 35 and 48 skip
         // the black background clear.
         g.translate(0, this.shakeOffset * (this.frameCounter % 2 == 0 ? 0 : 1));
      }

      this.overlayA.draw(g);
      this.overlayB.draw(g);
      this.player.opponent.draw(g);
      this.player.draw(g);
      if (this.escapeFailed || this.lowEnergy) {
         g.setColor(16711680);
         g.fillRect(118, 170, 54, 18);
         g.setColor(16777215);
         g.drawRect(118, 170, 54, 18);
         if (this.escapeFailed) {
            g.drawString("逃跑失败", 145, 173, 17);
         } else if (this.lowEnergy) {
            g.drawString("内力不足", 145, 173, 17);
         }
      }

      int leftShift = 0;
      int rightShift = 0;
      int bob = 0;
      if (this.canUseItem) {
         bob = this.frameCounter % 2 * 2;
      }

      if (this.subMenuOpen) {
         int maxRow = -1;
         if (this.subMenuKind == 1) {
            rightShift = 51;
            leftShift = 26;

            // Draws up to three list rows, or a single row when the list is empty.
            for(int row = 0; row < 3 && row < this.skillsByChapter[this.chapter].length || row < 1 && this.skillsByChapter[this.chapter].length <= 0; ++row) {
               g.setColor(16711680);
               g.fillRect(106, 146 + row * 18, 68, 18);
               g.setColor(16777215);
               g.drawRect(106, 146 + row * 18, 68, 18);
            }

            g.setColor(16777215);
            if (this.skillsByChapter[this.chapter].length > 0) {
               // Shows rows -scrollOffset to -scrollOffset+2 in three slots. With scrollOffset -2,
               // rows 2, 3 and 4 appear at y 148, 166 and 184.
               for(int row = -this.scrollOffset; row < -this.scrollOffset + 3; ++row) {
                  if (row < this.skillsByChapter[this.chapter].length) {
                     g.drawString(this.skillsByChapter[this.chapter][row], 145, 148 + row * 18 + this.scrollOffset * 18, 17);
                  }
               }

               maxRow = this.skillsByChapter[this.chapter].length;
            } else {
               g.drawString("无绝招", 145, 148 + this.scrollOffset * 18, 17);
            }
         } else if (this.subMenuKind == 3) {
            rightShift = -25;
            leftShift = -51;

            for(int row = 0; row < 3 && this.inventory[this.chapter] != null && row < this.inventory[this.chapter].length || row < 1 && this.inventory[this.chapter] == null; ++row) {
               g.setColor(4194408);
               g.fillRect(2, 146 + row * 18, 68, 18);
               g.setColor(546799);
               g.drawRect(2, 146 + row * 18, 68, 18);
            }

            g.setColor(16777215);
            if (this.inventory[this.chapter] != null) {
               for(int row = -this.scrollOffset; row < -this.scrollOffset + 3; ++row) {
                  if (row < this.inventory[this.chapter].length) {
                     g.drawString(this.itemNames[this.inventory[this.chapter][row]], 32, 148 + row * 18 + this.scrollOffset * 18, 17);
                  }
               }

               maxRow = this.inventory[this.chapter].length;
            } else {
               g.drawString("无道具", 32, 148 + this.scrollOffset * 18, 17);
            }
         }

         // The scroll arrows sit 57 pixels right of centre for the skill list, which opens right,
         // and 57 pixels left for the item list.
         int side = rightShift > 0 ? 1 : -1;
         if (this.scrollOffset < 0) {
            this.drawImageClip(g, this.uiImages[2], (this.screenWidth >> 1) + side * 57, 140, 20, 0, 8, 8);
         }

         // A down arrow appears while rows remain below the three shown.
         if (maxRow != -1 && 3 - this.scrollOffset < maxRow) {
            this.drawImageClip(g, this.uiImages[2], (this.screenWidth >> 1) + side * 57, 199, 12, 0, 8, 8);
         }
      } else {
         // With no list open, the arrows above and below the selected icon bob by 2 pixels when
         // commands are allowed.
         this.drawImageClip(g, this.uiImages[2], this.iconPositions[0][this.subMenuKind] - 3 + 9, this.iconPositions[1][this.subMenuKind] - 13 - 4 - bob + 9, 12, 0, 8, 8);
         this.drawImageClip(g, this.uiImages[2], this.iconPositions[0][this.subMenuKind] - 3 + 9, this.iconPositions[1][this.subMenuKind] + 13 - 4 + bob + 9, 20, 0, 8, 8);
      }

      this.drawImageClip(g, this.uiImages[2], this.iconPositions[0][this.subMenuKind] - 9 - 7 + 9 - bob + leftShift, this.iconPositions[1][this.subMenuKind] - 4 + 9 + (this.cursorIndex + this.scrollOffset) * 18, 0, 0, 6, 8);
      this.drawImageClip(g, this.uiImages[2], this.iconPositions[0][this.subMenuKind] + 9 + 9 + bob + rightShift, this.iconPositions[1][this.subMenuKind] - 4 + 9 + (this.cursorIndex + this.scrollOffset) * 18, 6, 0, 6, 8);
      this.drawImageClip(g, this.uiImages[3], this.iconPositions[0][0], this.iconPositions[1][0], 0, 0, 18, 18);
      this.drawImageClip(g, this.uiImages[3], this.iconPositions[0][1], this.iconPositions[1][1], 18, 0, 18, 18);
      this.drawImageClip(g, this.uiImages[3], this.iconPositions[0][2], this.iconPositions[1][2], 36, 0, 18, 18);
      this.drawImageClip(g, this.uiImages[3], this.iconPositions[0][3], this.iconPositions[1][3], 54, 0, 18, 18);
      if (this.pendingMessage.length() > 1) {
         this.drawNotice(g, this.wrapText(this.pendingMessage, 11));
      }

   }

   /**
    * Animates a notice box and draws lines centred in it. slideY grows by 15 per paint to 100.
    * Under 70 only a widening line is drawn. From 70 the box opens 2 pixels per step, so at 85 it
    * is 30 pixels tall.
    */
   void drawNotice(Graphics g, String[] lines) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(15060033);
      if (this.slideY < 70) {
         g.fillRect((this.screenWidth >> 1) - this.slideY, (this.screenHeight >> 1) - 1, this.slideY * 2, 2);
      } else {
         g.setColor(0);
         g.fillRect(18, (this.screenHeight >> 1) - this.slideY + 70, 140, (this.slideY - 70) * 2);
         g.setColor(15060033);
         g.drawRect(18, (this.screenHeight >> 1) - this.slideY + 70, 140, (this.slideY - 70) * 2);
         g.setClip(18, (this.screenHeight >> 1) - this.slideY + 70, 140, (this.slideY - 70) * 2);
         g.setColor(16777215);
         // Centres the lines in the 60-pixel box. Two lines start at 74 + (60−30)/2 = 89.
         int top = (this.screenHeight >> 1) - 30 + (60 - lines.length * 15 >> 1);

         for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], this.screenWidth >> 1, top + i * 15, 17);
         }
      }

      this.slideY = this.slideY + 15 > 100 ? 100 : this.slideY + 15;
   }

   /**
    * Slides the status or shop panel up from the bottom, drawing its content relative to the panel
    * top.
    */
   public void drawPanel(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      for(int i = 0; i < 4; ++i) {
         g.drawImage(this.panelImage, 18, 208 - this.panelY + i * 50, 0);
      }

      if (this.screenState == this.stateStatus) {
         this.drawPlayerStats(g, 208 - this.panelY);
      } else {
         this.drawShop(g, 208 - this.panelY);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawStatusBar(g);
      if (this.screenState == this.stateStatus && this.tabIndex == 1 && !this.useMenuOpen) {
         this.drawImageClip(g, this.uiImages[2], 22 + this.frameCounter % 2, this.screenHeight - this.panelY + 44 + (this.cursorIndex + this.scrollOffset) * 16, 0, 0, 6, 8);
         this.drawImageClip(g, this.uiImages[2], 81 - this.frameCounter % 2, this.screenHeight - this.panelY + 44 + (this.cursorIndex + this.scrollOffset) * 16, 6, 0, 6, 8);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      g.drawString("关闭", 156, 175, 17);
      // Closing slides down by 30 per paint. The state returns to the map on the paint after
      // panelY reaches 18.
      if (this.panelClosing) {
         if (this.panelY == 18) {
            this.screenState = this.stateMap;
            this.panelClosing = false;
         }

         this.panelY = this.panelY - 30 < 18 ? 18 : this.panelY - 30;
      } else {
         this.panelY = this.panelY + 30 > 188 ? 188 : this.panelY + 30;
      }

   }

   /**
    * Draws the three status tabs. Tab 0 shows stats and equipment, tab 1 the inventory, tab 2 tips
    * and the current hint.
    */
   void drawPlayerStats(Graphics g, int top) {
      g.setColor(16711680);
      g.drawString("生命值", 22, top + 5, 20);
      g.drawString(this.player.hp + "/" + (100 + this.player.levelNum * 10), 22, top + 20, 20);
      g.setColor(255);
      g.drawString("内力值", this.screenWidth - 20, top + 5, 24);
      g.drawString(this.player.mp + "/" + (30 + this.player.levelNum * 10), this.screenWidth - 20, top + 20, 24);
      g.setColor(16777215);
      g.drawString("等级", this.screenWidth >> 1, top + 5, 17);
      g.drawString("" + this.player.levelNum, this.screenWidth >> 1, top + 20, 17);
      if (this.tabIndex != 1) {
         this.drawFrame(g, (this.screenWidth >> 1) - 17, top + 35, 34, 40, false);
         this.drawImageClip(g, this.uiImages[this.player.spriteLayers[0]], (this.screenWidth >> 1) - this.player.frameOffsetX[this.charSprites[this.charFrame]], top + 40, this.player.frameSprites[this.charSprites[this.charFrame]], 0, this.player.frameWidths[this.charSprites[this.charFrame]], this.player.baseSize);
         // Cycles through the four portrait frames, one per paint.
         this.charFrame = this.charFrame + 1 > this.charSprites.length - 1 ? 0 : this.charFrame + 1;
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      g.setColor(16777215);
      if (this.tabIndex == 0) {
         String attackText = "攻击力：" + this.player.attackPower;
         if (this.weaponSlot[this.chapter] != -1) {
            attackText = attackText + "+" + this.itemStats[this.weaponSlot[this.chapter]][3];
         }

         g.drawString(attackText, this.screenWidth >> 1, top + 105, 17);
         String defenseText = "防御力：" + this.player.defense;
         if (this.armorSlot[this.chapter] != -1) {
            defenseText = defenseText + "+" + this.itemStats[this.armorSlot[this.chapter]][4];
         }

         g.drawString(defenseText, this.screenWidth >> 1, top + 120, 17);
         String weaponLabel = "兵器：";
         String weaponText;
         if (this.weaponSlot[this.chapter] == -1) {
            weaponText = weaponLabel + "无";
         } else {
            weaponText = weaponLabel + this.itemNames[this.weaponSlot[this.chapter]];
         }

         g.drawString(weaponText, this.screenWidth >> 1, top + 135, 17);
         String armorLabel = "护甲：";
         String armorText;
         if (this.armorSlot[this.chapter] == -1) {
            armorText = armorLabel + "无";
         } else {
            armorText = armorLabel + this.itemNames[this.armorSlot[this.chapter]];
         }

         g.drawString(armorText, this.screenWidth >> 1, top + 150, 17);
         g.setColor(16776960);
         // Experience needed for the next level is (level+3)^3. For example, level 2 needs 125 and
         // 50 xp fills 32·50/125 = 12 pixels.
         int levelBase = this.player.levelNum + 3;
         g.fillRect((this.screenWidth >> 1) - (this.titleImages[7].getWidth() >> 1) + 6, top + 97, 32 * this.player.xp / (levelBase * levelBase * levelBase), 5);
         g.drawImage(this.titleImages[7], this.screenWidth >> 1, top + 95, 17);
         g.drawString("经验值：" + this.player.xp + "/" + levelBase * levelBase * levelBase, this.screenWidth >> 1, top + 77, 17);
      } else if (this.tabIndex == 1) {
         int column = 54;
         g.setColor(255);
         g.fillRect(column - 24, top + 40 + (this.cursorIndex + this.scrollOffset) * 16, 48, 16);

         // Draws up to four item slots, or a single slot when the bag is empty.
         for(int i = 0; i < 4 && this.inventory[this.chapter] != null && i < this.inventory[this.chapter].length || i < 1 && this.inventory[this.chapter] == null; ++i) {
            g.setColor(16777215);
            g.drawRect(column - 24, top + 40 + i * 16, 48, 16);
         }

         g.setColor(16777215);
         g.drawString("拥有资产：", 118, top + 42, 17);
         g.drawString(this.gold[this.chapter] + "刀币", 118, top + 58, 17);
         if (this.inventory[this.chapter] != null) {
            for(int i = -this.scrollOffset; i < -this.scrollOffset + 4; ++i) {
               if (i < this.inventory[this.chapter].length) {
                  g.drawString(this.itemNames[this.inventory[this.chapter][i]], column, top + 42 + i * 16 + this.scrollOffset * 16, 17);
               }
            }

            // The description belongs to the item under the cursor. cursorIndex is an absolute
            // index, so it is not shifted by scrollOffset.
            for(int i = 0; i < this.itemDescriptions[this.inventory[this.chapter][this.cursorIndex]].length; ++i) {
               g.drawString(this.itemDescriptions[this.inventory[this.chapter][this.cursorIndex]][i], this.screenWidth >> 1, top + 112 + i * 15, 17);
            }

            g.drawString("道具序号：", 118, top + 74, 17);
            g.drawString((this.cursorIndex + 1) + "/" + this.inventory[this.chapter].length, 118, top + 90, 17);
            if (this.useMenuOpen) {
               int offset = 0;
               if (this.useCancel) {
                  offset = 16;
               }

               g.setColor(16711680);
               g.fillRect(column + 24, top + 40 + (this.cursorIndex + this.scrollOffset) * 16, 48, 32);
               g.setColor(16777215);
               g.drawRect(column + 24, top + 40 + (this.cursorIndex + this.scrollOffset) * 16, 48, 16);
               g.drawRect(column + 24, top + 40 + (this.cursorIndex + this.scrollOffset) * 16 + 16, 48, 16);
               g.drawString("使用", column + 24 + 24, top + 42 + (this.cursorIndex + this.scrollOffset) * 16, 17);
               g.drawString("取消", column + 24 + 24, top + 42 + (this.cursorIndex + this.scrollOffset) * 16 + 16, 17);
               this.drawImageClip(g, this.uiImages[2], column + 24 + 24 - 23 + this.frameCounter % 2, top + 44 + (this.cursorIndex + this.scrollOffset) * 16 + offset, 0, 0, 6, 8);
               this.drawImageClip(g, this.uiImages[2], column + 24 + 24 + 18 - this.frameCounter % 2, top + 44 + (this.cursorIndex + this.scrollOffset) * 16 + offset, 6, 0, 6, 8);
            }

            if (this.scrollOffset < 0) {
               this.drawImageClip(g, this.uiImages[2], column - 4, top + 34, 20, 0, 8, 8);
            }

            if (4 - this.scrollOffset < this.inventory[this.chapter].length) {
               this.drawImageClip(g, this.uiImages[2], column - 4, top + 104, 12, 0, 8, 8);
            }
         } else {
            g.drawString("无道具", column, top + 42 + this.scrollOffset * 16, 17);
         }
      } else {
         for(int i = 0; i < this.tipLines.length; ++i) {
            g.drawString(this.tipLines[i], 34, top + 80 + i * 15, 20);
         }

         String desc = "";
         // Shows the hint of the first open quest. Only when none is open does it fall back to
         // descIndex.
         if (this.questFlags != null) {
            for(int i = 0; i < this.questFlags[0].length; ++i) {
               if (this.questFlags[1][i] == 0) {
                  desc = this.textTable[this.mapData[6][this.questFlags[0][i]]];
                  break;
               }
            }
         }

         if (desc == "") {
            desc = this.textTable[this.descIndex];
         }

         String[] descLines = this.wrapText(desc, 10);

         for(int i = 0; i < descLines.length; ++i) {
            g.drawString(descLines[i], 34, top + 125 + i * 15, 20);
         }

         g.setColor(16711680);
         g.fillRect(26, top + 86, 3, 3);
         g.fillRect(26, top + 86 + 15, 3, 3);
         g.fillRect(26, top + 86 + 45, 3, 3);
         if (this.frameCounter % 6 < 4) {
            g.fillRect(24, top + 85, 5, 5);
            g.fillRect(24, top + 85 + 15, 5, 5);
            g.fillRect(24, top + 85 + 45, 5, 5);
         }
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawFrame(g, 64, 190, 47, 18, true);
      g.setColor(16711680);
      // The centre label is the current tab, flanked by the previous tab on the left and the next
      // tab on the right, wrapping around the three.
      g.drawString(this.statusTabs[(this.tabIndex + 2) % 3], 40, 193, 17);
      g.drawString(this.statusTabs[this.tabIndex % 3], 87, 193, 17);
      g.drawString(this.statusTabs[(this.tabIndex + 1) % 3], 134, 193, 17);
   }

   /**
    * Shop panel: cash, the item list, buy/sell/cancel buttons, the description of the highlighted
    * item, and how many copies of it the bag holds.
    */
   void drawShop(Graphics g, int top) {
      this.drawFrame(g, 82, top + 30, 72, 70, false);
      g.setColor(16777215);
      g.drawString("您有现金：" + this.gold[this.chapter] + "刀币", this.screenWidth >> 1, top + 10, 17);

      // All four rows are drawn without a bounds check, so shopItems needs at least 4 entries past
      // the scroll position.
      for(int i = -this.shopScroll; i < -this.shopScroll + 4; ++i) {
         if (i == this.shopIndex) {
            this.drawOutlinedText(this.itemNames[this.shopItems[i]], 16199599, 16777215, g, 118, top + 36 + i * 15 + this.shopScroll * 15, 17);
         } else {
            g.drawString(this.itemNames[this.shopItems[i]], 118, top + 36 + i * 15 + this.shopScroll * 15, 17);
         }

         g.setColor(16777215);
      }

      g.drawImage(this.uiImages[this.player.target.spriteLayers[0]], 22, top + 26 + this.shopAction * 20, 20);
      g.setColor(16711680);
      g.fillRect(44, top + 38, 32, 15);
      g.fillRect(44, top + 38 + 15 + 5, 32, 15);
      g.fillRect(44, top + 38 + 30 + 10, 32, 15);
      g.setColor(16777215);
      g.drawRect(44, top + 38, 32, 15);
      g.drawRect(44, top + 38 + 15 + 5, 32, 15);
      g.drawRect(44, top + 38 + 30 + 10, 32, 15);
      g.drawString("购入", 60, top + 40, 17);
      g.drawString("售出", 60, top + 40 + 15 + 5, 17);
      g.drawString("取消", 60, top + 40 + 30 + 10, 17);
      int wobble = this.frameCounter % 2;
      if (this.shopMenuOpen) {
         this.drawImageClip(g, this.uiImages[2], 36 + this.frameCounter % 2 * 2, top + 42 + this.shopAction * 20, 0, 0, 6, 8);
         wobble = 0;
      }

      // The pointers hug the highlighted name, placed from its measured width around the centre at
      // x 118.
      this.drawImageClip(g, this.uiImages[2], 118 - (this.font.stringWidth(this.itemNames[this.shopItems[this.shopIndex]]) >> 1) - 10 - wobble, top + 36 + (this.shopIndex + this.shopScroll) * 15, 0, 0, 6, 8);
      this.drawImageClip(g, this.uiImages[2], 118 + (this.font.stringWidth(this.itemNames[this.shopItems[this.shopIndex]]) >> 1) + 4 + wobble, top + 36 + (this.shopIndex + this.shopScroll) * 15, 6, 0, 6, 8);
      if (this.shopScroll < 0) {
         this.drawImageClip(g, this.uiImages[2], 114, top + 24, 20, 0, 8, 8);
      }

      // A down arrow appears while more items lie below the four shown.
      if (4 - this.shopScroll < this.shopItems.length - 1) {
         this.drawImageClip(g, this.uiImages[2], 114, top + 101, 12, 0, 8, 8);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      for(int i = 0; i < this.itemDescriptions[this.shopItems[this.shopIndex]].length; ++i) {
         g.drawString(this.itemDescriptions[this.shopItems[this.shopIndex]][i], this.screenWidth >> 1, top + 124 + i * 14, 17);
      }

      if (this.inventory[this.chapter] != null) {
         // Counts every copy of the highlighted item in the bag.
         int owned = 0;

         for(int i = 0; i < this.inventory[this.chapter].length; ++i) {
            if (this.inventory[this.chapter][i] == this.shopItems[this.shopIndex]) {
               ++owned;
            }
         }

         g.drawString("已有" + this.itemNames[this.shopItems[this.shopIndex]] + ":" + owned, this.screenWidth >> 1, top + 110, 17);
      } else {
         g.drawString("背包里现在啥也没有！", this.screenWidth >> 1, top + 110, 17);
      }

   }

   /**
    * Shows two lines of the current page from dialogLine, then the portrait that matches the
    * page's code.
    */
   public void drawDialogBox(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(11193599);
      g.fillRect(0, 158, this.screenWidth, 50);
      g.setColor(0);

      for(int i = 0; i < 2; ++i) {
         if (i + this.dialogLine < this.messageLines[this.dialogPage].length) {
            g.drawString(this.messageLines[this.dialogPage][i + this.dialogLine], 15, 170 + 15 * i, 0);
         }
      }

      this.drawImageSlot(g, 0, this.screenHeight - 53, this.screenWidth, 53);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      for(int i = 0; i < 5; ++i) {
         g.drawImage(this.uiImages[1], i * 33, 138, 0);
      }

      g.drawImage(this.uiImages[7], 58, 111, 0);
      int idx = this.dialogPages[this.dialogPage];
      // The portrait image index is the last entry of frameIndex[code]. Its offsets come from
      // frameOffsets rows 2 and 3.
      g.drawImage(this.uiImages[this.frameIndex[idx][this.frameIndex[idx].length - 1]], 58 + this.frameOffsets[2][idx], 111 + this.frameOffsets[3][idx], 0);
   }

   /**
    * Three-colour border with corner pieces cut from uiImages[8]. The top corners are drawn only
    * for a full-height frame.
    */
   void drawImageSlot(Graphics g, int x, int y, int w, int h) {
      g.setColor(16746496);
      g.drawRect(x, y, w - 1, h - 1);
      g.setColor(10048768);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      g.setColor(7798784);
      g.drawRect(x + 2, y + 2, w - 5, h - 5);
      if (h == this.screenHeight) {
         this.drawImageClip(g, this.uiImages[8], x, y, 0, 0, 18, 18);
         this.drawImageClip(g, this.uiImages[8], w - 18, y, 17, 0, 18, 18);
      }

      this.drawImageClip(g, this.uiImages[8], w - 18, y + h - 18, 17, 17, 18, 18);
      this.drawImageClip(g, this.uiImages[8], x, y + h - 18, 0, 17, 18, 18);
   }

   public void drawBuyLabel(Graphics g) {
      g.setColor(255);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(10357518);
      g.drawString("Buy", 20, 20, 20);
   }

   /**
    * One tick: apply the queued key, update the current state, advance the wipe, recompute busy,
    * apply a queued release, repaint, then sleep out the rest of tickDelay.
    */
   public void run() {
      while(this.running) {
         long startMs = System.currentTimeMillis();
         // Handled at the start of every tick while queued. handleKey's inKeyHandler guard makes
         // it act only once per press.
         if (this.keyQueued) {
            this.handleKey(this.queuedKey);
         }

         if (!this.paused) {
            ++this.frameCounter;
            if (this.screenState >= this.stateLoading) {
               if (this.screenState == this.stateLoading) {
                  this.tickLoadProgress();
                  System.gc();
               } else if (this.screenState == this.stateMap) {
                  if (!this.busy) {
                     this.updateGame();
                  }
               } else if (this.screenState == this.stateBattle) {
                  this.updateBattle();
               } else if (this.screenState == this.stateQuit) {
                  this.running = false;
               }
            } else {
               if (this.screenState == this.stateAbout || this.screenState == this.stateHelp) {
                  // The help and about text drifts up 3 pixels per tick, adjusted by scrollSpeed.
                  // Past the end it wraps back to 155. With 20 lines it wraps once y drops below
                  // −210.
                  this.scrollY = this.scrollY - 3 + this.scrollSpeed < -(this.scrollLines.length * 15 - 90) ? 155 : this.scrollY - 3 + this.scrollSpeed;
                  if (this.scrollY > 155) {
                     this.scrollY = 155;
                  }
               }

               this.updateScene();
            }

            // Wipe: the bars close by 15 per tick up to 88 (1, 16, 31, …, 76, 88). On a new game
            // this is where the loading screen starts. The bars then open again, and the loading
            // thread starts once they are fully open.
            if (this.wipeOffset != 0) {
               int step = 15;
               if (!this.transitionFinished) {
                  if (this.wipeOffset == this.screenWidth >> 1) {
                     if (this.menuReady) {
                        this.introMode = true;
                        this.transitioning = true;
                        this.screenState = this.stateLoading;
                        this.mapId = 1;
                     }

                     this.transitionFinished = true;
                  }

                  this.wipeOffset = this.wipeOffset + step > this.screenWidth >> 1 ? this.screenWidth >> 1 : this.wipeOffset + step;
               } else {
                  this.wipeOffset = this.wipeOffset - step < 0 ? 0 : this.wipeOffset - step;
                  if (this.wipeOffset == 0 && this.menuReady) {
                     this.startLoadingThread();
                  }
               }
            }

            // Any running transition, wipe, fade or half-open notice blocks input and map updates.
            if (!this.transitionActive && this.wipeOffset == 0 && this.fadeStep == 0 && (this.slideY == 100 || this.slideY == 0)) {
               this.busy = false;
            } else {
               this.busy = true;
            }
         }

         // The release is applied after the tick, so a press and its release arriving within one
         // tick still act once.
         if (this.keyReleaseQueued) {
            this.handleKeyRelease();
            this.keyQueued = false;
            this.keyReleaseQueued = false;
         }

         this.repaint();
         this.serviceRepaints();
         this.lastFrameMs = System.currentTimeMillis() - startMs;
         // Sleeps only for the part of tickDelay the tick did not use, and not at all when the
         // tick ran long.
         long sleepMs = this.tickDelay - (System.currentTimeMillis() - startMs);
         if (sleepMs < 0L) {
            sleepMs = 0L;
         }

         try {
            Thread.sleep(sleepMs);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // Reached after the quit state stops the loop.
      this.midlet.exit();
   }

   /**
    * Title animation state machine. First logo A slides in, waits titleDelay and leaves, then logo
    * B does the same, then the main image arrives while the title sheet and assets load and then
    * leaves, triggering a wipe. After that the title art settles. Once inMenu is set, the art
    * moves aside and the six cards slide in one after another.
    */
   public void updateScene() {
      int stepA = 50;
      int stepB = 30;
      int stepC = 40;
      if (!this.inMenu) {
         if (this.titleIntroA) {
            if (this.logoX == this.screenWidth >> 1) {
               if (this.cloudA == null) {
                  this.cloudA = this.loadImage("8");
               }

               if (System.currentTimeMillis() - this.lastTickTime > this.titleDelay && this.cloudA != null) {
                  this.lastTickTime = System.currentTimeMillis();
                  this.titleIntroA = false;
                  this.scrollingIn = true;
               }
            }

            // The logo moves 50 pixels per tick and stops at the centre: 234, 184, 134, then 88,
            // clamped.
            this.logoX = this.logoX - stepA < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.logoX - stepA;
         } else if (this.scrollingIn) {
            this.logoX = this.logoX - stepA < -58 ? -58 : this.logoX - stepA;
            if (this.logoX2 == this.screenWidth >> 1) {
               if (this.cloudB == null) {
                  this.cloudB = this.loadImage("10");
               }

               if (System.currentTimeMillis() - this.lastTickTime > this.titleDelay && this.cloudB != null) {
                  this.lastTickTime = System.currentTimeMillis();
                  this.scrollingIn = false;
                  this.titleStep2 = true;
               }
            }

            if (this.logoX == -58) {
               this.logoX2 = this.logoX2 - stepA < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.logoX2 - stepA;
            }
         } else if (this.titleStep2) {
            this.logoX2 = this.logoX2 - stepA < -47 ? -47 : this.logoX2 - stepA;
            if (this.mainX == this.screenWidth >> 1) {
               if (this.titleImages == null) {
                  this.titleImages = this.loadImageSheet("/13", 1, 0);
                  this.loadAssets();
               }

               if (System.currentTimeMillis() - this.lastTickTime > this.titleDelay && this.assetsLoaded) {
                  this.lastTickTime = System.currentTimeMillis();
                  this.titleStep2 = false;
                  this.titleStep3 = true;
               }
            }

            if (this.logoX2 == -47) {
               this.mainX = this.mainX - stepA < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.mainX - stepA;
            }
         } else if (this.titleStep3) {
            if (this.mainX != -150) {
               this.mainX -= stepA;
               if (this.mainX < -150) {
                  this.mainX = -150;
                  this.startTransition(0, this.screenState);
               }
            } else {
               // Title art phase: textX moves in after the wipe, altX follows once textX is
               // centred, then fadeY drops to 159. After that the idle ticks run and both images
               // are fixed 15 pixels either side of centre.
               if (this.fadeY != 159) {
                  if (this.altX == this.screenWidth >> 1) {
                     this.fadeY = this.fadeY + stepB + 15 > 159 ? 159 : this.fadeY + stepB + 15;
                  }

                  if (this.textX == this.screenWidth >> 1) {
                     this.altX = this.altX - stepB < this.screenWidth >> 1 ? this.screenWidth >> 1 : this.altX - stepB;
                  }

                  if (this.wipeOffset == 0) {
                     this.textX = this.textX + stepB > this.screenWidth >> 1 ? this.screenWidth >> 1 : this.textX + stepB;
                  }
               } else {
                  ++this.idleTicks;
                  this.textX = (this.screenWidth >> 1) - 15;
                  this.altX = (this.screenWidth >> 1) + 15;
               }

               this.cloudB = null;
            }
         }
      } else if (this.menuY != 24) {
         if (this.altX == this.screenWidth) {
            this.menuY = this.menuY - stepB < 24 ? 24 : this.menuY - stepB;
         }

         if (this.textX == 0) {
            this.altX = this.altX + stepB > this.screenWidth ? this.screenWidth : this.altX + stepB;
         }

         this.textX = this.textX - stepB < 0 ? 0 : this.textX - stepB;
      } else {
         // A card moves only once the card before it has reached its resting x, so the cards
         // arrive in sequence. menuIndex follows the newest moving card for the highlight.
         this.menuColumns[0][0] = this.menuColumns[0][0] - stepC < this.menuColumns[1][0] ? this.menuColumns[1][0] : this.menuColumns[0][0] - stepC;

         for(int i = 1; i < 6; ++i) {
            if (this.menuColumns[0][i - 1] == this.menuColumns[1][i - 1]) {
               if (!this.menuReady) {
                  this.menuIndex = i;
               }

               this.menuColumns[0][i] = this.menuColumns[0][i] - stepC < this.menuColumns[1][i] ? this.menuColumns[1][i] : this.menuColumns[0][i] - stepC;
            }
         }

         // Once every card has settled, the menu takes input and the splash images are dropped for
         // collection.
         if (this.menuColumns[0][5] == this.menuColumns[1][5] && !this.menuReady) {
            this.menuReady = true;
            this.menuIndex = 0;
            this.titleImages[10] = null;
            this.titleImages[9] = null;
            this.titleImages[5] = null;
            this.titleImages[4] = null;
            this.titleImages[2] = null;
            this.titleImages[1] = null;
            this.cloudB = null;
            this.cloudA = null;
            this.menuImages[3] = null;
            this.menuImages[0] = null;
            System.gc();
         }
      }

   }

   /**
    * Counts up once the wipe has opened. When the bar is full and the load has finished, it zooms
    * into the map. Later loads use a 40-tick bar.
    */
   public void tickLoadProgress() {
      if (this.wipeOffset == 0 && this.loadProgress != this.loadTotal) {
         ++this.loadProgress;
      }

      if (!this.transitioning && this.loadProgress == this.loadTotal && !this.transitionActive) {
         this.loadTotal = 40;
         this.startTransition(2, this.stateMap);
      }

   }

   /**
    * Intro mode animates the typed prologue. Otherwise, while the map is shown and not fading, it
    * runs the scripted walk or the player's moves, updates the NPCs and the camera, then checks
    * exits and event tiles.
    */
   public void updateGame() {
      if (!this.introMode) {
         if (this.inDialog && this.fadeStep == 0) {
            if (this.autoWalk) {
               if (!this.pathFinished) {
                  if (!this.pathDone) {
                     // First phase of a walk: pan the camera from its old focus toward the walker.
                     // When both coordinates match, pathDone lets the walk begin.
                     if (this.targetX != this.activeActor.pixelX || this.targetY != this.activeActor.pixelY) {
                        int lastGridX;
                        int lastGridY;
                        // Repeats within one tick while the camera offset stays the same
                        // value. It stops as soon as either axis reaches the target.
                        do {
                           lastGridX = this.activeActor.offsetX;
                           lastGridY = this.activeActor.offsetY;
                           if (this.activeActor.pixelX < this.targetX) {
                              this.targetX -= 4;
                           } else if (this.activeActor.pixelX > this.targetX) {
                              this.targetX += 4;
                           }

                           if (this.activeActor.pixelY < this.targetY) {
                              this.targetY -= 4;
                           } else if (this.activeActor.pixelY > this.targetY) {
                              this.targetY += 4;
                           }

                           this.activeActor.updateCamera(this.targetX, this.targetY);
                        } while(lastGridX == this.activeActor.offsetX && lastGridY == this.activeActor.offsetY && this.targetX != this.activeActor.pixelX && this.targetY != this.activeActor.pixelY);
                     } else {
                        this.pathDone = true;
                     }
                  } else if (this.activeActor.pixelX / 16 == this.eventTable[this.currentEvent][6 + this.pathStep] && this.activeActor.pixelY / 16 == this.eventTable[this.currentEvent][7 + this.pathStep]) {
                     // The final waypoint pair ends the row just before the follow-up column. The
                     // camera and control go back to the player, starting from the walker's view.
                     // With -1 the walk ends. Otherwise the next event runs if it has not fired yet.
                     if (7 + this.pathStep + 2 == this.eventTable[this.currentEvent].length) {
                        this.activeActor.active = false;
                        this.activeActor.setAnimation(this.activeActor.facingDirection);
                        this.targetX = this.activeActor.pixelX;
                        this.targetY = this.activeActor.pixelY;
                        this.activeActor = this.player;
                        this.activeActor.updateCamera(this.targetX, this.targetY);
                        this.activeActor.active = true;
                        if (this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1] == -1) {
                           this.pathFinished = true;
                        } else if (this.eventTable[this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1]][3] == 0) {
                           this.triggerEvent(this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1]);
                        }
                     } else {
                        this.pathStep += 2;
                     }
                  } else {
                     // Walks the actor toward the current waypoint tile, moving the camera with
                     // it.
                     this.activeActor.setDestination(this.eventTable[this.currentEvent][6 + this.pathStep], this.eventTable[this.currentEvent][7 + this.pathStep]);
                     this.activeActor.update();
                     this.activeActor.updateCamera(this.activeActor.pixelX, this.activeActor.pixelY);
                  }
               } else if (this.targetX == this.activeActor.pixelX && this.targetY == this.activeActor.pixelY) {
                  this.pathFinished = false;
                  this.autoWalk = false;
               } else {
                  if (this.activeActor.pixelX < this.targetX) {
                     this.targetX -= 4;
                  } else if (this.activeActor.pixelX > this.targetX) {
                     this.targetX += 4;
                  }

                  if (this.activeActor.pixelY < this.targetY) {
                     this.targetY -= 4;
                  } else if (this.activeActor.pixelY > this.targetY) {
                     this.targetY += 4;
                  }

                  this.activeActor.updateCamera(this.targetX, this.targetY);
               }
            } else {
               // Normal play: only the player moves under its own update, and the camera follows
               // it.
               this.activeActor.update();
               this.activeActor.updateCamera(this.activeActor.pixelX, this.activeActor.pixelY);
            }

            this.mapView.offsetX = this.secondView.offsetX = this.activeActor.offsetX;
            this.mapView.offsetY = this.secondView.offsetY = this.activeActor.offsetY;

            // Every other unit still standing gets its idle update. The active unit was already
            // updated above.
            for(int i = 0; i < this.npcCount + 1; ++i) {
               if (!this.npcs[i].removed && !this.npcs[i].active) {
                  this.npcs[i].update();
               }
            }

            this.updateDrawOrder();

            for(int i = 0; i < this.zoneData.length; ++i) {
               if (this.mapId == this.zoneData[i][0] && this.player.facingDirection == this.zoneData[i][7]) {
                  int open = 0;

                  // An exit opens when it needs no quest (-1) or when its quest is marked done.
                  // With no quests listed the loop never runs, so no exit opens.
                  for(int j = 0; j < this.questFlags[0].length; ++j) {
                     if (this.zoneData[i][8] == -1 || this.questFlags[0][j] == this.zoneData[i][8] && this.questFlags[1][j] == 1) {
                        open = 1;
                        break;
                     }
                  }

                  if (open != 0) {
                     int tileX = this.player.pixelX / 16;
                     int tileY = this.player.pixelY / 16;
                     // A vertical exit spans [3] tiles down from ([1],[2]), a horizontal one [3]
                     // tiles across. For example, [7]=2, [1]=0, [2]=5, [3]=3 matches tiles (0,5),
                     // (0,6) and (0,7).
                     if (this.zoneData[i][7] > 1 && tileX == this.zoneData[i][1] && tileY >= this.zoneData[i][2] && tileY < this.zoneData[i][2] + this.zoneData[i][3] || this.zoneData[i][7] < 2 && tileX >= this.zoneData[i][1] && tileX < this.zoneData[i][1] + this.zoneData[i][3] && tileY == this.zoneData[i][2]) {
                        this.spawnFacing = this.zoneData[i][7];
                        this.spawnTileX = this.zoneData[i][5];
                        this.spawnTileY = this.zoneData[i][6];
                        this.nextMap = this.zoneData[i][4];
                        this.player.setAnimation(this.player.facingDirection);
                        this.startTransition(3, this.stateMap);
                        break;
                     }
                  }
               }
            }

            // At most one event per tick: the first unfired event on this map whose tile the
            // player stands on.
            for(int i = 0; i < this.eventTable.length; ++i) {
               if (this.mapId == this.eventTable[i][0] && this.eventTable[i][3] == 0) {
                  int tileX = this.player.pixelX / 16;
                  int tileY = this.player.pixelY / 16;
                  if (tileX == this.eventTable[i][1] && tileY == this.eventTable[i][2]) {
                     this.triggerEvent(i);
                     break;
                  }
               }
            }

            if (this.forcedEvent != 0) {
               this.triggerEvent(this.forcedEvent);
            }
         }

         return;
      }

      // The intro image bobs between x 24 and 38, one pixel per tick.
      this.arrowY += this.arrowDir;
      if (this.arrowY > 38) {
         this.arrowY = 38;
         this.arrowDir = -1;
      }

      if (this.arrowY < 24) {
         this.arrowY = 24;
         this.arrowDir = 1;
      }

      if (this.introCharIndex < this.introText.length()) {
         if (this.typeDelay > 0) {
            --this.typeDelay;
         }

         // Shows the text up to and including the current character. During a pause the
         // punctuation mark stays on screen.
         String shown = this.introText.substring(0, this.introCharIndex + 1);
         if (this.typeDelay == 0) {
            ++this.introCharIndex;
         }

         char next = '1';
         if (this.introCharIndex < this.introText.length()) {
            next = this.introText.charAt(this.introCharIndex);
         }

         // pause a little longer after punctuation
         if ((next == '，' || next == '。' || next == '！') && this.typeDelay == 0) {
            this.typeDelay = 7;
            if (next == '，') {
               this.typeDelay = 5;
            }
         }

         this.messageLines = new String[1][];
         this.messageLines[0] = this.wrapText(shown, 12);
      } else if (this.introCharIndex == this.introText.length()) {
         this.startTransition(1, this.screenState);
         this.frameCounter = 0;
      }
   }

   /**
    * Marks the event fired and starts it according to its kind: kind 0 hands the camera to the NPC
    * with unit id [5] for a scripted walk, kind 1 opens the dialog stored at textTable[[5]], and
    * any other kind applies chapter changes, shows the room text at [5] and starts a fade.
    */
   void triggerEvent(int eventId) {
      this.eventTable[eventId][3] = 1;
      this.autoWalk = true;
      this.showMiniMap = false;
      this.currentEvent = eventId;
      // The current actor stops its walk cycle, and the camera focus starts at its position.
      this.activeActor.setAnimation(this.activeActor.facingDirection);
      this.targetX = this.activeActor.pixelX;
      this.targetY = this.activeActor.pixelY;
      if (this.eventTable[eventId][4] == 0) {
         for(int i = 0; i < this.npcs.length; ++i) {
            if (this.npcs[i].unitId == this.eventTable[eventId][5]) {
               this.activeActor.active = false;
               this.activeActor = this.npcs[i];
               this.activeActor.active = true;
               break;
            }
         }

         this.pathDone = false;
         this.pathStep = 0;
      } else if (this.eventTable[eventId][4] == 1) {
         // Event 13 grants items 28 and 32 for free and unlocks all three chapter 1 skills.
         if (this.currentEvent == 13) {
            this.addItem(28, false);
            this.addItem(32, false);
            this.skillsByChapter = new String[][]{new String[0], {"刀影斩", "天师降临", "天罡霹雳"}};
         }

         this.dialogPage = 0;
         this.dialogLine = 0;
         this.screenState = this.stateDialog;
         // Only the first conversation of the text is used. Each page's leading letter becomes its
         // portrait code in dialogPages.
         this.messageLines = this.parseDialogs(this.textTable[this.eventTable[eventId][5]], 12)[0];
         this.dialogPages = new int[this.messageLines.length];

         for(int i = 0; i < this.dialogPages.length; ++i) {
            this.dialogPages[i] = this.messageLines[i][0].charAt(0) - 65;
            this.messageLines[i][0] = this.messageLines[i][0].substring(1);
         }
      } else {
         int[] tmpArray = new int[]{35, 36, 37, 42, 43, 44, 48};
         if (this.currentEvent == 9) {
            this.descIndex = 79;
            this.chapter = 1;
            if (this.player.levelNum < 3) {
               this.player.levelNum = 3;
            }

            // Moving to chapter 1 carries the chapter 0 money over plus 100. For example, 250
            // becomes 350 in gold[1] and gold[0] becomes 0.
            this.gold[1] = this.gold[0] + 100;
            this.gold[0] = 0;
         } else if (this.currentEvent == 11) {
            this.descIndex = 82;
            this.flags[0] = 3;
         } else if (this.currentEvent == 14) {
            this.flags[26] = 3;
            // Appends quest 4 as open, copying the existing quests into arrays one entry longer.
            int[][] tmpFlags = new int[2][this.questFlags[0].length + 1];

            for(int i = 0; i < this.questFlags[0].length; ++i) {
               tmpFlags[0][i] = this.questFlags[0][i];
               tmpFlags[1][i] = this.questFlags[1][i];
            }

            tmpFlags[0][this.questFlags[0].length] = 4;
            this.questFlags = tmpFlags;
         } else if (this.currentEvent == 19) {
            for(int i = 0; i < tmpArray.length; ++i) {
               this.flags[tmpArray[i] - 1] = 2;
            }

            // Mode 2 neither uses nor sells: it only removes item 0 from the bag. When the item is
            // not held, the index is -1 and nothing happens.
            this.applyItem(this.findInventoryIndex(0), 2);
         } else if (this.currentEvent == 20) {
            this.descIndex = 80;
            this.chapter = 0;
            this.flags[0] = 2;
            this.flags[44] = 2;

            for(int i = 0; i < tmpArray.length; ++i) {
               this.flags[tmpArray[i] - 1] = 3;
            }
         } else if (this.currentEvent == 22) {
            this.descIndex = 81;
            this.chapter = 1;
            this.flags[44] = 3;
            this.flags[12] = 2;
            this.flags[13] = 2;
         } else if (this.currentEvent == 24) {
            this.flags[0] = 3;
         }

         this.roomText = this.wrapText(this.textTable[this.eventTable[eventId][5]], 11);
         this.inDialog = true;
         this.replaceText = true;
         // The fade then drives the room text screen and the map change from paint. The queued
         // forced event is cleared so it does not fire again.
         this.startTransition(3, this.stateMap);
         this.forcedEvent = 0;
      }

   }

   /**
    * Items and skills can be chosen only when no cooldown is running. A step in progress when the
    * battle began stays as it is until the battle ends. When the cooldown runs out, the opponent
    * takes action 2.
    */
   public void updateBattle() {
      this.player.update();
      this.player.opponent.update();
      if (this.cooldown == 0) {
         this.canUseItem = true;
      } else {
         this.canUseItem = false;
      }

      if (this.cooldown != 0) {
         --this.cooldown;
         if (this.cooldown == 0) {
            this.player.opponent.setAnimation(2);
         }
      }

      if (this.shakeOffset != 0) {
         --this.shakeOffset;
      }

   }

   /**
    * Only codes between -40 and 60 are queued, and a press is dropped while another one is still
    * pending.
    */
   protected void keyPressed(int keyCode) {
      if (!this.keyQueued && keyCode > -40 && keyCode < 60) {
         this.keyQueued = true;
         this.queuedKey = keyCode;
      }

   }

   /**
    * Routes one key press. When paused, only the right soft key resumes. After death, fire or the
    * left soft key returns to the title. Otherwise the left soft key opens the pause menu during
    * play, and other keys go to the handler for the current screen.
    */
   void handleKey(int key) {
      if (this.inKeyHandler) {
         return;
      }

      if (this.paused) {
         if (key == keySoftRight) {
            this.paused = false;
         }
      } else if (!this.busy) {
         if (this.playerDead && this.screenState > this.stateLoading) {
            if (key == keySoftLeft || key == keyFire || key == 53) {
               // Setting slideY to 100 keeps busy false while the death notice zooms away.
               this.slideY = 100;
               this.startTransition(1, this.stateTitle);
            }
         } else if (key == keySoftLeft && this.screenState > this.stateLoading && !this.autoWalk) {
            this.savedScreen = this.screenState;
            this.startTransition(2, this.statePause);
         } else {
            switch(this.screenState) {
            case stateTitle:
            case statePause:
               this.handleMenuKey(key);
               break;
            case stateAbout:
            case stateHelp:
               if (key == keySoftRight) {
                  this.screenState = this.previousScreen;
               } else if (key == keyDown || key == 56) {
                  this.scrollSpeed = -3;
               } else if (key == keyUp || key == 50) {
                  this.scrollSpeed = 6;
               }
               break;
            case stateOptions:
               this.handleOptionKey(key);
               break;
            case stateBattle:
               this.handleBattleKey(key);
               break;
            case stateMap:
               this.handleMainKey(key);
               break;
            case stateDialog:
               this.handleDialogKey(key);
               break;
            case stateStatus:
               this.handleStatusKey(key);
               break;
            case stateShop:
               this.handleShopKey(key);
               break;
            default:
               break;
            }
         }
      }

      // Set even when nothing was handled, so every press acts once until handleKeyRelease clears
      // the flag.
      this.inKeyHandler = true;
   }

   /**
    * Uses (mode 0), sells (mode 1) or simply drops (any other mode) the item at slot in the
    * current chapter's bag. A bad slot or an empty bag does nothing.
    */
   void applyItem(int slot, int mode) {
      if (this.inventory != null && this.inventory[this.chapter] != null && this.inventory[this.chapter].length != 0 && slot >= 0 && slot <= this.inventory[this.chapter].length - 1) {
         int itemId = this.inventory[this.chapter][slot];
         if (mode == 0) {
            // Quest and drop items (types 0 and 1) cannot be used, and they stay in the bag.
            if (this.itemStats[itemId][0] < 2) {
               return;
            }

            if (this.itemStats[itemId][0] == 2) {
               // Restores up to the maximum. For example, at level 1 (maximum 110 hp), 100 hp plus
               // a 30 hp item gives 110.
               this.player.hp = this.player.hp + this.itemStats[itemId][1] > 100 + this.player.levelNum * 10 ? 100 + this.player.levelNum * 10 : this.player.hp + this.itemStats[itemId][1];
               this.player.mp = this.player.mp + this.itemStats[itemId][2] > 30 + this.player.levelNum * 10 ? 30 + this.player.levelNum * 10 : this.player.mp + this.itemStats[itemId][2];
            } else if (this.itemStats[itemId][0] == 3) {
               // Equipping over an existing piece swaps them: the old item takes the slot in the
               // bag, and the method returns before the removal step.
               if (this.weaponSlot[this.chapter] != -1) {
                  int previous = this.weaponSlot[this.chapter];
                  this.weaponSlot[this.chapter] = itemId;
                  this.inventory[this.chapter][slot] = previous;
                  return;
               }

               this.weaponSlot[this.chapter] = itemId;
            } else {
               if (this.armorSlot[this.chapter] != -1) {
                  int previous = this.armorSlot[this.chapter];
                  this.armorSlot[this.chapter] = itemId;
                  this.inventory[this.chapter][slot] = previous;
                  return;
               }

               this.armorSlot[this.chapter] = itemId;
            }
         } else if (mode == 1) {
            // Quest items cannot be sold. Other items pay their resale value [5].
            if (this.itemStats[itemId][0] == 0) {
               return;
            }

            this.gold[this.chapter] += this.itemStats[itemId][5];
         }

         // Removes the slot by copying around it. A bag of one item becomes null rather than an
         // empty array, which the draw and key code checks for.
         if (this.inventory[this.chapter].length == 1) {
            this.inventory[this.chapter] = null;
         } else {
            int[] tmpItems = new int[this.inventory[this.chapter].length - 1];
            int tmpGap = 0;

            for(int i = 0; i < this.inventory[this.chapter].length; ++i) {
               if (slot == i) {
                  tmpGap = 1;
               } else {
                  tmpItems[i - tmpGap] = this.inventory[this.chapter][i];
               }
            }

            this.inventory[this.chapter] = tmpItems;
         }
      }
   }

   /**
    * Appends itemId to the current chapter's bag. Buying needs an item of type 2 or above and
    * enough money. A gift skips both checks.
    */
   void addItem(int itemId, boolean buy) {
      if (this.itemStats[itemId][0] >= 2 || !buy) {
         if (buy) {
            if (this.gold[this.chapter] < this.itemStats[itemId][5] << 1) {
               return;
            }

            this.gold[this.chapter] -= this.itemStats[itemId][5] << 1;
         }

         if (this.inventory[this.chapter] == null) {
            this.inventory[this.chapter] = new int[1];
            this.inventory[this.chapter][0] = itemId;
         } else {
            int[] tmpItems = new int[this.inventory[this.chapter].length + 1];
            System.arraycopy(this.inventory[this.chapter], 0, tmpItems, 0, this.inventory[this.chapter].length);
            tmpItems[this.inventory[this.chapter].length] = itemId;
            this.inventory[this.chapter] = tmpItems;
         }
      }
   }

   /**
    * Title and pause menu. Slots 0 to 5 are new game or resume, load or save-and-resume, options,
    * help, about, and quit or back to title. Before the cards settle, pressing 5 after enough idle
    * ticks opens the menu.
    */
   public void handleMenuKey(int key) {
      if (this.menuReady) {
         switch(key) {
         case keySoftLeft:
         case keyFire:
         case 53:
            switch(this.menuIndex) {
            case 0:
               if (this.screenState == this.stateTitle) {
                  this.introMode = true;
                  this.transitioning = true;
                  this.mapId = 1;
                  this.introCharIndex = 0;
                  this.startTransition(0, this.stateTitle);
               } else {
                  this.startTransition(1, this.savedScreen);
               }
               break;
            case 1:
               if (this.screenState == this.stateTitle) {
                  this.introMode = true;
                  this.transitioning = true;
                  this.mapId = 1;
                  this.introCharIndex = 0;
                  this.startTransition(0, this.stateTitle);
                  this.loadPending = true;
               } else {
                  this.saveGame();
                  this.startTransition(1, this.savedScreen);
               }
               break;
            case 2:
               this.previousScreen = this.screenState;
               this.screenState = this.stateOptions;
               break;
            case 3:
               this.previousScreen = this.screenState;
               this.screenState = this.stateHelp;
               this.scrollY = 155;
               this.scrollLines = this.helpText;
               break;
            case 4:
               this.previousScreen = this.screenState;
               this.screenState = this.stateAbout;
               this.scrollY = 155;
               this.scrollLines = this.aboutText;
               break;
            case 5:
               if (this.screenState == this.stateTitle) {
                  // Quitting writes the current saveFlag into slot 0 of the save record. An
                  // existing save keeps the rest of its contents, and with none a one-int record
                  // is written.
                  int[] header = this.readInts(this.readSaveRecord("ChouNN"), 2);
                  int[] record = this.readInts(this.readSaveRecord("ChouNN"), header[1]);
                  if (header[1] == 0) {
                     record = new int[1];
                  }

                  record[0] = this.saveFlag;
                  this.writeRecord(this.intsToBytes(record), "ChouNN");
                  this.screenState = this.stateQuit;
               } else {
                  this.screenState = this.stateTitle;
                  this.menuIndex = 0;
               }
               break;
            default:
               break;
            }
            break;
         case keyRight:
         case keyDown:
         case 54:
         case 56:
            this.menuIndex = this.menuIndex + 1 > 5 ? 0 : this.menuIndex + 1;
            break;
         case keyLeft:
         case keyUp:
         case 50:
         case 52:
            this.menuIndex = this.menuIndex - 1 < 0 ? 5 : this.menuIndex - 1;
            break;
         default:
            break;
         }
      } else if (this.idleTicks > 13 && this.titleStep3 && key == 53) {
         this.inMenu = true;
      }

   }

   /**
    * Save layout, which loadLevel and loadGame must read in exactly this order: [0] saveFlag, [1]
    * length in ints, [2] map, [3] hero, [4],[5] tile x and y, [6] direction, [7..12] stats,
    * [13..16] equipment, [17..18] gold, [19] descIndex, then flags, both inventories, quests,
    * event flags, one block per NPC and the skill count.
    */
   void saveGame() {
      // Room for 400 ints. record[1] is filled last with the count actually used, and only that
      // many are written.
      int[] record = new int[400];
      record[0] = this.saveFlag;
      record[2] = this.mapId;
      record[3] = this.player.spriteSetIndex;
      // Tile position and direction are restored into spawnTileX, spawnTileY and spawnFacing, the
      // same fields a zone exit fills before a map change.
      record[4] = this.player.pixelX / 16;
      record[5] = this.player.pixelY / 16;
      record[6] = this.player.facingDirection;
      record[7] = this.player.levelNum;
      record[8] = this.player.hp;
      record[9] = this.player.mp;
      record[10] = this.player.xp;
      record[11] = this.player.attackPower;
      record[12] = this.player.defense;
      record[13] = this.weaponSlot[0];
      record[14] = this.weaponSlot[1];
      record[15] = this.armorSlot[0];
      record[16] = this.armorSlot[1];
      record[17] = this.gold[0];
      record[18] = this.gold[1];
      record[19] = this.descIndex;
      // idx is incremented before each write, so the flags start at index 20, right after
      // descIndex.
      int idx = 19;

      for(int i = 0; i < this.flags.length; ++i) {
         record[++idx] = this.flags[i];
      }

      // Each bag is written as its length followed by its item ids. A null bag is written as
      // length 0.
      for(int i = 0; i < 2; ++i) {
         if (this.inventory[i] == null) {
            record[++idx] = 0;
         } else {
            record[++idx] = this.inventory[i].length;

            for(int j = 0; j < this.inventory[i].length; ++j) {
               record[++idx] = this.inventory[i][j];
            }
         }
      }

      record[++idx] = this.questFlags[0].length;

      for(int i = 0; i < 2; ++i) {
         for(int j = 0; j < this.questFlags[0].length; ++j) {
            record[++idx] = this.questFlags[i][j];
         }
      }

      for(int i = 0; i < this.eventTable.length; ++i) {
         record[++idx] = this.eventTable[i][3];
      }

      // Four ints per NPC: tile x, tile y, status and 1 if still standing. The player in the last
      // slot is skipped.
      for(int i = 0; i < this.npcs.length - 1; ++i) {
         record[++idx] = this.npcs[i].pixelX / 16;
         record[++idx] = this.npcs[i].pixelY / 16;
         record[++idx] = this.npcs[i].status;
         if (this.npcs[i].removed) {
            record[++idx] = 0;
         } else {
            record[++idx] = 1;
         }
      }

      // Only the number of chapter 1 skills is kept. loadGame rebuilds the list from it.
      record[++idx] = this.skillsByChapter[1].length;
      // Turns the last written index into the record length.
      ++idx;
      record[1] = idx;
      this.saveData = new int[idx];

      for(int i = 0; i < idx; ++i) {
         this.saveData[i] = record[i];
      }

      this.writeRecord(this.intsToBytes(this.saveData), "ChouNN");
   }

   /**
    * Reads the rest of saveData, which loadLevel has already read in part (map, chapter, spawn and
    * flags). It must run after the NPCs are built, since their positions and walkGrid cells are
    * restored here.
    */
   void loadGame() {
      this.player.levelNum = this.saveData[7];
      this.player.hp = this.saveData[8];
      this.player.mp = this.saveData[9];
      this.player.xp = this.saveData[10];
      this.player.attackPower = this.saveData[11];
      this.player.defense = this.saveData[12];
      this.weaponSlot[0] = this.saveData[13];
      this.weaponSlot[1] = this.saveData[14];
      this.armorSlot[0] = this.saveData[15];
      this.armorSlot[1] = this.saveData[16];
      this.gold[0] = this.saveData[17];
      this.gold[1] = this.saveData[18];
      this.descIndex = this.saveData[19];
      // Skips the flag block, because loadLevel already copied it.
      int idx = 19 + this.flags.length;
      if (this.saveData[++idx] == 0) {
         this.inventory[0] = null;
      } else {
         this.inventory[0] = new int[this.saveData[idx]];

         for(int i = 0; i < this.inventory[0].length; ++i) {
            this.inventory[0][i] = this.saveData[++idx];
         }
      }

      if (this.saveData[++idx] == 0) {
         this.inventory[1] = null;
      } else {
         this.inventory[1] = new int[this.saveData[idx]];

         for(int i = 0; i < this.inventory[1].length; ++i) {
            this.inventory[1][i] = this.saveData[++idx];
         }
      }

      this.questFlags = new int[2][this.saveData[++idx]];

      for(int i = 0; i < 2; ++i) {
         for(int j = 0; j < this.questFlags[0].length; ++j) {
            this.questFlags[i][j] = this.saveData[++idx];
         }
      }

      for(int i = 0; i < this.eventTable.length; ++i) {
         this.eventTable[i][3] = (short)this.saveData[++idx];
      }

      for(int i = 0; i < this.npcs.length - 1; ++i) {
         // Frees the NPC's spawn cell in walkGrid before moving it.
         if (this.walkGrid != null) {
            this.walkGrid[this.npcs[i].pixelY / 16][this.npcs[i].pixelX / 16] = 0;
         }

         // Converts tiles to the unit's anchor point in pixels. For example, tile (3,4) gives
         // (56,76).
         this.npcs[i].pixelX = this.saveData[++idx] * 16 + 8;
         this.npcs[i].pixelY = this.saveData[++idx] * 16 + 12;
         this.npcs[i].status = this.saveData[++idx];
         if (this.saveData[++idx] == 0) {
            this.npcs[i].removed = true;
         } else {
            this.npcs[i].removed = false;
            // A standing NPC marks its restored cell as 2, just as a unit standing on a cell does.
            if (this.walkGrid != null) {
               this.walkGrid[this.npcs[i].pixelY / 16][this.npcs[i].pixelX / 16] = 2;
            }
         }
      }

      ++idx;
      // A count of 1 or 2 restores that many skills. Any other count, 0 included, restores all
      // three.
      if (this.saveData[idx] == 1) {
         this.skillsByChapter = new String[][]{new String[0], {"刀影斩"}};
      } else if (this.saveData[idx] == 2) {
         this.skillsByChapter = new String[][]{new String[0], {"刀影斩", "天师降临"}};
      } else {
         this.skillsByChapter = new String[][]{new String[0], {"刀影斩", "天师降临", "天罡霹雳"}};
      }

      this.loadPending = false;
   }

   /**
    * Left and right both toggle the one setting, and the right soft key returns to the screen that
    * opened options.
    */
   public void handleOptionKey(int key) {
      switch(key) {
      case keySoftRight:
         this.screenState = this.previousScreen;
         break;
      case keyRight:
      case 54:
         if (this.fullScreenMode) {
            this.fullScreen = !this.fullScreen;
         } else {
            this.saveFlag = this.saveFlag == 0 ? 10 : 0;
         }
         break;
      case keyLeft:
      case 52:
         if (this.fullScreenMode) {
            this.fullScreen = !this.fullScreen;
         } else {
            this.saveFlag = this.saveFlag == 0 ? 10 : 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Fire skips the rest of the prologue. On the room text screen, fire continues the event,
    * except on map 13, which returns to the title. In normal play the soft and tab keys are
    * handled here, and every key is also passed to the player.
    */
   public void handleMainKey(int key) {
      if (this.introMode) {
         if (key == keyFire || key == 53) {
            this.introCharIndex = this.introText.length();
         }

      } else if (!this.inDialog && this.fadeStep == 0) {
         if (key == keyFire || key == 53) {
            if (this.mapId == 13) {
               this.startTransition(1, this.stateTitle);
            } else {
               this.startTransition(3, this.stateMap);
            }
         }

      } else if (!this.autoWalk) {
         // Left and right also change tabIndex here, so the panel opens on the last tab chosen.
         switch(key) {
         case keySoftRight:
            this.panelOpen = true;
            this.tabIndex = 0;
            this.screenState = this.stateStatus;
            break;
         case keyRight:
         case 54:
            this.tabIndex = this.tabIndex + 1 > 2 ? 0 : this.tabIndex + 1;
            break;
         case keyLeft:
         case 52:
            this.tabIndex = this.tabIndex - 1 < 0 ? 2 : this.tabIndex - 1;
            break;
         case keyPound:
            this.showMiniMap = !this.showMiniMap;
            break;
         default:
            break;
         }

         this.player.handleKey(key);
      }
   }

   /**
    * Battle input. While a result notice is showing, fire ends the battle once the notice has
    * fully opened. Otherwise, when commands are allowed and the player is alive, keys move around
    * the command diamond, open or close the lists, and use the chosen skill or item.
    */
   public void handleBattleKey(int key) {
      if ((key == 53 || key == keyFire) && this.pendingMessage.length() > 1) {
         if (this.slideY == 100) {
            this.player.opponent.removed = true;
            this.player.inBattle = false;
            // The beaten opponent's cell becomes walkable again, and the zoom returns to the map.
            this.walkGrid[this.player.opponent.gridY][this.player.opponent.gridX] = 0;
            this.player.setAnimation(this.player.facingDirection);
            this.subMenuKind = 0;
            this.slideY = 0;
            this.cooldown = 0;
            this.pendingMessage = "";
            this.bufferGraphics.translate(0, 0);
            this.startTransition(1, this.stateMap);
         }

      } else if (this.canUseItem && this.player.hp > 0) {
         switch(key) {
         case keyFire:
         case 53:
            if (this.subMenuKind != 1 && this.subMenuKind != 3) {
               if (this.subMenuKind == 2) {
                  // Fleeing works on even frame counts and never against units 84, 22 or 74. A
                  // failure locks commands for 6 ticks and shows the failure box.
                  if (this.frameCounter % 2 == 0 && this.player.opponent.unitId != 84 && this.player.opponent.unitId != 22 && this.player.opponent.unitId != 74) {
                     this.player.opponent.removed = true;
                     this.player.inBattle = false;
                     this.walkGrid[this.player.opponent.gridY][this.player.opponent.gridX] = 0;
                     this.player.setAnimation(this.player.facingDirection);
                     this.subMenuKind = 0;
                     this.startTransition(1, this.stateMap);
                  } else {
                     this.cooldown = 6;
                     this.escapeFailed = true;
                  }
               } else {
                  this.attackBoost = -1;
                  // A plain attack has no boost and plays action 2.
                  this.player.setAnimation(2);
               }
               break;
            }

            if (this.subMenuKind == 1) {
               if (this.subMenuOpen && this.skillsByChapter[this.chapter].length > 0) {
                  // Skill n costs costs[n] of mp and plays action 3+n.
                  if (this.player.mp >= this.costs[this.cursorIndex]) {
                     this.player.mp -= this.costs[this.cursorIndex];
                     this.player.setAnimation(3 + this.cursorIndex);
                     this.attackBoost = this.cursorIndex;
                  } else {
                     this.lowEnergy = true;
                     this.cooldown = 6;
                  }
               }
            } else if (this.subMenuOpen && this.inventory[this.chapter] != null) {
               // Quest and drop items cannot be used in battle. The list stays open.
               if (this.itemStats[this.inventory[this.chapter][this.cursorIndex]][0] < 2) {
                  return;
               }

               this.applyItem(this.cursorIndex, 0);
               this.cooldown = 6;
               this.subMenuKind = 0;
            }

            // Fire toggles the skill or item list. Opening and closing both reset the scroll and
            // the cursor.
            this.subMenuOpen = !this.subMenuOpen;
            this.scrollOffset = 0;
            this.cursorIndex = 0;
            break;
         case keyRight:
         case 54:
            // With no list open, right selects skills (1), or items (3) when skills are already
            // selected.
            if (!this.subMenuOpen) {
               if (this.subMenuKind != 0 && this.subMenuKind != 2 && this.subMenuKind != 3) {
                  this.subMenuKind = 3;
               } else {
                  this.subMenuKind = 1;
               }
            } else if (this.subMenuKind == 3) {
               this.subMenuOpen = !this.subMenuOpen;
               this.scrollOffset = 0;
               this.cursorIndex = 0;
            }
            break;
         case keyLeft:
         case 52:
            // With no list open, left selects items (3), or skills (1) when items are already
            // selected.
            if (!this.subMenuOpen) {
               if (this.subMenuKind != 0 && this.subMenuKind != 2 && this.subMenuKind != 1) {
                  this.subMenuKind = 1;
               } else {
                  this.subMenuKind = 3;
               }
            } else if (this.subMenuKind == 1) {
               this.subMenuOpen = !this.subMenuOpen;
               this.scrollOffset = 0;
               this.cursorIndex = 0;
            }
            break;
         case keyDown:
         case 56:
            if (this.subMenuOpen) {
               if (this.subMenuKind != 1 && (this.subMenuKind != 3 || this.inventory[this.chapter] == null)) {
                  break;
               }

               int length = this.skillsByChapter[this.chapter].length;
               if (this.subMenuKind == 3) {
                  length = this.inventory[this.chapter].length;
               }

               if (length != 0) {
                  // The list shows three rows. Once the cursor passes row 1 and rows remain hidden
                  // below, the list scrolls by one.
                  if (this.cursorIndex > 1 && length + this.scrollOffset > 3) {
                     --this.scrollOffset;
                  }

                  this.cursorIndex = this.cursorIndex + 1 > length - 1 ? length - 1 : this.cursorIndex + 1;
               }
               break;
            }

            // Down selects flee (2), or attack (0) when flee is already selected.
            if (this.subMenuKind != 0 && this.subMenuKind != 1 && this.subMenuKind != 3) {
               this.subMenuKind = 0;
            } else {
               this.subMenuKind = 2;
            }
            break;
         case keyUp:
         case 50:
            if (this.subMenuOpen) {
               // At the top visible row of a scrolled list, up scrolls back by one.
               if (this.cursorIndex + this.scrollOffset == 0 && this.scrollOffset < 0) {
                  ++this.scrollOffset;
               }

               this.cursorIndex = this.cursorIndex - 1 < 0 ? 0 : this.cursorIndex - 1;
               break;
            }

            // Up selects flee (2) from attack, and attack (0) from any other command.
            if (this.subMenuKind != 1 && this.subMenuKind != 2 && this.subMenuKind != 3) {
               this.subMenuKind = 2;
            } else {
               this.subMenuKind = 0;
            }
            break;
         // Key '0' closes an open skill or item list.
         case 48:
            if (this.subMenuKind != 1 && this.subMenuKind != 3) {
               break;
            }

            this.subMenuOpen = false;
            this.scrollOffset = 0;
            this.cursorIndex = 0;
            break;
         default:
            break;
         }
      }
   }

   /**
    * Each press advances two lines. Past the last page, the dialog returns to the map and then
    * either ends the scripted sequence or starts the event in the row's last column.
    */
   public void handleDialogKey(int key) {
      if (key == keyFire || key == 53 || key == keyDown || key == 56) {
         this.dialogLine += 2;
         if (this.dialogLine >= this.messageLines[this.dialogPage].length) {
            ++this.dialogPage;
            this.dialogLine = 0;
            if (this.dialogPage == this.messageLines.length) {
               --this.dialogPage;
               this.screenState = this.stateMap;
               if (this.autoWalk) {
                  if (this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1] == -1) {
                     this.pathFinished = true;
                  } else {
                     this.triggerEvent(this.eventTable[this.currentEvent][this.eventTable[this.currentEvent].length - 1]);
                  }
               }
            }
         }
      }

   }

   /**
    * Keys act only when the panel is fully open (panelY 188). Fire opens and confirms the
    * use/cancel pop-up, up and down move the cursor or the pop-up choice, and left and right
    * change the tab.
    */
   public void handleStatusKey(int key) {
      if (this.panelY == 188) {
         switch(key) {
         case keySoftRight:
            this.panelClosing = true;
            this.panelOpen = false;
            break;
         case keyFire:
         case 53:
            if (this.tabIndex == 1) {
               if (this.useMenuOpen) {
                  if (!this.useCancel && this.inventory[this.chapter] != null) {
                     this.applyItem(this.cursorIndex, 0);
                     if (this.inventory[this.chapter] == null) {
                        this.cursorIndex = 0;
                     } else {
                        // After the bag shrinks, this pulls the scroll back and steps the cursor
                        // up so the highlighted row stays on a real item.
                        if (this.scrollOffset < 0) {
                           ++this.scrollOffset;
                           if (this.cursorIndex < this.inventory[this.chapter].length) {
                              --this.cursorIndex;
                           }
                        }

                        if (this.cursorIndex >= this.inventory[this.chapter].length) {
                           --this.cursorIndex;
                        }
                     }
                  }

                  this.useCancel = false;
               }

               this.useMenuOpen = !this.useMenuOpen;
               // The pop-up cannot stay open on an empty bag.
               if (this.inventory[this.chapter] == null) {
                  this.useMenuOpen = false;
               }
            }
            break;
         case keyRight:
         case 54:
            this.tabIndex = this.tabIndex + 1 > 2 ? 0 : this.tabIndex + 1;
            if (this.tabIndex == 1) {
               this.scrollOffset = 0;
               this.cursorIndex = 0;
               this.useCancel = false;
               this.useMenuOpen = false;
            }
            break;
         case keyLeft:
         case 52:
            this.tabIndex = this.tabIndex - 1 < 0 ? 2 : this.tabIndex - 1;
            if (this.tabIndex == 1) {
               this.scrollOffset = 0;
               this.cursorIndex = 0;
               this.useCancel = false;
               this.useMenuOpen = false;
            }
            break;
         case keyDown:
         case 56:
            if (this.tabIndex == 1 && this.inventory[this.chapter] != null) {
               if (this.useMenuOpen) {
                  this.useCancel = !this.useCancel;
                  break;
               }

               // Four rows are visible. Once the cursor passes row 2 and items remain below, the
               // list scrolls by one.
               if (this.cursorIndex > 2 && this.inventory[this.chapter].length + this.scrollOffset > 4) {
                  --this.scrollOffset;
               }

               this.cursorIndex = this.cursorIndex + 1 > this.inventory[this.chapter].length - 1 ? this.inventory[this.chapter].length - 1 : this.cursorIndex + 1;
            }
            break;
         case keyUp:
         case 50:
            if (this.tabIndex == 1 && this.inventory[this.chapter] != null) {
               if (this.useMenuOpen) {
                  this.useCancel = !this.useCancel;
                  break;
               }

               if (this.cursorIndex + this.scrollOffset == 0 && this.scrollOffset < 0) {
                  ++this.scrollOffset;
               }

               this.cursorIndex = this.cursorIndex - 1 < 0 ? 0 : this.cursorIndex - 1;
            }
            break;
         case 48:
            if (this.tabIndex == 1) {
               this.useCancel = false;
               this.useMenuOpen = false;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Shop input while the panel is fully open. Fire opens the buy/sell/cancel choice, and a second
    * fire carries out the chosen action. Movement keys walk either the choice or the item list.
    */
   public void handleShopKey(int key) {
      if (this.panelY != 188) {
         return;
      }

      switch(key) {
      case keySoftRight:
         this.panelClosing = true;
         this.panelOpen = false;
         break;
      case keyFire:
      case 53:
         if (this.shopMenuOpen) {
            if (this.shopAction == 0) {
               this.addItem(this.shopItems[this.shopIndex], true);
            } else if (this.shopAction == 1) {
               // Sells the first copy of the highlighted item. applyItem ignores -1 when none is
               // held.
               this.applyItem(this.findInventoryIndex(this.shopItems[this.shopIndex]), 1);
            }
         }

         this.shopAction = 0;
         this.shopMenuOpen = !this.shopMenuOpen;
         break;
      case keyRight:
      case keyDown:
      case 54:
      case 56:
         if (this.shopMenuOpen) {
            this.shopAction = this.shopAction + 1 > 2 ? 0 : this.shopAction + 1;
            break;
         }

         // Scrolls once the cursor passes row 2 and hidden items remain below the four shown.
         if (this.shopIndex > 2 && this.shopItems.length - 1 + this.shopScroll > 4) {
            --this.shopScroll;
         }

         // Selection stops at shopItems.length-2, so the last entry is never chosen.
         this.shopIndex = this.shopIndex + 1 > this.shopItems.length - 2 ? this.shopItems.length - 2 : this.shopIndex + 1;
         break;
      case keyLeft:
      case keyUp:
      case 50:
      case 52:
         if (this.shopMenuOpen) {
            this.shopAction = this.shopAction - 1 < 0 ? 2 : this.shopAction - 1;
            break;
         }

         if (this.shopIndex + this.shopScroll == 0 && this.shopScroll < 0) {
            ++this.shopScroll;
         }

         this.shopIndex = this.shopIndex - 1 < 0 ? 0 : this.shopIndex - 1;
         break;
      default:
         break;
      }
   }

   /**
    * Index of the first copy of itemId in the current bag, or -1 when the item is absent or the
    * bag is null.
    */
   int findInventoryIndex(int itemId) {
      int result = -1;
      if (this.inventory[this.chapter] != null) {
         for(int i = 0; i < this.inventory[this.chapter].length; ++i) {
            if (this.inventory[this.chapter][i] == itemId) {
               return i;
            }
         }

         return result;
      }

      return result;
   }

   /**
    * Only the release of the queued key counts. Other releases are ignored.
    */
   protected void keyReleased(int keyCode) {
      if (keyCode == this.queuedKey) {
         this.keyReleaseQueued = true;
      }

   }

   /**
    * Allows the next key press, stops the text scroll, and stops the player's held movement on the
    * map.
    */
   void handleKeyRelease() {
      this.inKeyHandler = false;
      if (this.screenState != this.stateHelp && this.screenState != this.stateAbout) {
         if (this.screenState == this.stateMap) {
            this.player.clearPendingDirection();
         }
      } else {
         this.scrollSpeed = 0;
      }

   }

   /**
    * When the application loses the screen it pauses, releases the held key so input is not stuck,
    * and moves game screens to the pause menu.
    */
   protected void hideNotify() {
      this.paused = true;
      this.keyReleased(this.queuedKey);
      if (this.screenState > this.stateLoading) {
         this.savedScreen = this.screenState;
         this.menuIndex = 0;
         this.screenState = this.statePause;
      }

   }

   /**
    * Returns record 1 of the named store, or null when the store is empty or any error occurs.
    * Opening creates the store when it is missing.
    */
   private byte[] readSaveRecord(String recordName) {
      byte[] data = null;

      try {
         RecordStore rs = RecordStore.openRecordStore(recordName, true);
         if (rs.getNumRecords() == 0) {
            data = null;
         } else {
            data = rs.getRecord(1);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Reads size big-endian ints. Missing data leaves zeros, so a null record yields all zeros, and
    * a short record fills only the ints it holds.
    */
   private int[] readInts(byte[] data, int size) {
      int[] intData = new int[size];
      if (data != null) {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

         try {
            for(int i = 0; i < intData.length; ++i) {
               intData[i] = dis.readInt();
            }

            dis.close();
         } catch (IOException e) {
         }
      }

      return intData;
   }

   /**
    * Keeps a single record: adds it to an empty store, otherwise overwrites record 1.
    */
   private void writeRecord(byte[] data, String recordName) {
      try {
         RecordStore rs = RecordStore.openRecordStore(recordName, true);
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }

         rs.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Packs each int as four big-endian bytes, the layout readInts expects.
    */
   private byte[] intsToBytes(int[] data) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         for(int i = 0; i < data.length; ++i) {
            dos.writeInt(data[i]);
         }
      } catch (IOException e) {
      }

      byte[] byteData = baos.toByteArray();

      try {
         dos.close();
         baos.close();
      } catch (IOException e) {
      }

      return byteData;
   }

   /**
    * Splits text on '@' into conversations and on '$' into pages, then wraps each page into lines.
    * For example, "A1$B2@C3" gives [[["A1"],["B2"]],[["C3"]]]. A leading separator is skipped, and
    * the input must not be empty.
    */
   public String[][][] parseDialogs(String input, int maxChars) {
      String temp = input;
      if (input.charAt(0) == '@') {
         temp = input.substring(1);
      }

      String[][][] result = new String[this.countChar(temp, '@') + 1][][];
      int outer = 0;

      int at;
      do {
         at = temp.indexOf('@');
         String section;
         if (at != -1) {
            int start = 0;
            if (temp.charAt(0) == '@') {
               start = 1;
            }

            section = temp.substring(start, at);
         } else {
            int start = 0;
            if (temp.charAt(0) == '@') {
               start = 1;
            }

            section = temp.substring(start);
         }

         if (section.charAt(0) == '$') {
            section = section.substring(1);
         }

         int count = this.countChar(section, '$') + 1;
         result[outer] = new String[count][];
         int innerIndex = 0;

         int dollar;
         do {
            dollar = section.indexOf('$');
            String part;
            if (dollar != -1) {
               int start = 0;
               if (section.charAt(0) == '$') {
                  start = 1;
               }

               part = section.substring(start, dollar);
            } else {
               int start = 0;
               if (section.charAt(0) == '$') {
                  start = 1;
               }

               part = section.substring(start);
            }

            result[outer][innerIndex] = this.wrapText(part, maxChars);
            if (dollar != -1) {
               section = section.substring(dollar + 1);
            }

            ++innerIndex;
         } while(dollar != -1);

         if (at != -1) {
            temp = temp.substring(at + 1);
         }

         ++outer;
      } while(at != -1);

      return result;
   }

   /**
    * Splits on '/' into lines and cuts each line into pieces of at most maxChars characters. For
    * example, "abcdefgh/xy" with 3 gives "abc", "def", "gh", "xy". One leading and one trailing
    * '/' are dropped first, and the result holds at most 200 lines.
    */
   public String[] wrapText(String input, int maxChars) {
      if (input.charAt(0) == '/') {
         input = input.substring(1);
      }

      if (input.charAt(input.length() - 1) == '/') {
         input = input.substring(0, input.length() - 1);
      }

      int rawLineCount = this.countChar(input, '/') + 1;
      int outCount = 0;
      String[] strs = new String[200];

      for(int rawIdx = 0; rawIdx < rawLineCount; ++rawIdx) {
         int sepIdx = input.indexOf('/');
         String str;
         if (sepIdx != -1) {
            str = input.substring(0, sepIdx);
            input = input.substring(sepIdx + 1);
         } else {
            str = input;
         }

         // Cuts full-width pieces. A remainder of 1 to maxChars characters is added inside the
         // loop, which then ends.
         if (str.length() > maxChars) {
            do {
               strs[outCount] = str.substring(0, maxChars);
               str = str.substring(maxChars);
               ++outCount;
               if (0 < str.length() && str.length() <= maxChars) {
                  strs[outCount] = str;
                  ++outCount;
               }
            } while(str.length() > maxChars);
         } else {
            strs[outCount] = str;
            ++outCount;
         }
      }

      String[] result = new String[outCount];
      System.arraycopy(strs, 0, result, 0, outCount);
      return result;
   }

   /**
    * Counts occurrences by repeatedly searching in the remaining suffix.
    */
   private int countChar(String str, char ch) {
      int count = 0;

      int idx;
      do {
         idx = str.indexOf(ch);
         if (idx != -1) {
            ++count;
            str = str.substring(idx + 1);
         }
      } while(idx != -1);

      return count;
   }

   /**
    * Loads an image from the jar root, returning null if it cannot be read.
    */
   Image loadImage(String fileName) {
      Image imgL = null;

      try {
         imgL = Image.createImage("/" + fileName);
      } catch (IOException e) {
      }

      return imgL;
   }

   /**
    * Draws the clip_w × clip_h cell at (clip_x, clip_y) of a sheet to (x, y) by clipping. The clip
    * stays set afterwards, so callers reset it before drawing anything full-screen.
    */
   public void drawImageClip(Graphics g, Image im, int x, int y, int clip_x, int clip_y, int clip_w, int clip_h) {
      g.setClip(x, y, clip_w, clip_h);
      g.drawImage(im, x - clip_x, y - clip_y, 20);
   }

   /**
    * Draws the text four times in the border colour, offset by one pixel each way, then once in
    * the fill colour on top.
    */
   public void drawOutlinedText(String text, int fillColor, int border, Graphics g, int x, int y, int anchor) {
      g.setColor(border);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(fillColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Turns each row of sizes into start offsets. For example, sizes {4, 6, 3} give {0, 4, 10}.
    * Rows with no sizes stay null.
    */
   public void buildOffsetTables() {
      int len = this.segmentSizes.length;
      this.segmentOffsets = new short[len][];
      this.battleOffsetTable = new short[len][];

      for(int i = 0; i < len; ++i) {
         int tmpLen = this.segmentSizes[i].length;
         if (tmpLen != 0) {
            this.segmentOffsets[i] = new short[tmpLen];
            this.segmentOffsets[i][0] = 0;

            for(int j = 1; j < tmpLen; ++j) {
               this.segmentOffsets[i][j] = (short)(this.segmentSizes[i][j - 1] + this.segmentOffsets[i][j - 1]);
            }
         }

         if (i < this.battleWidthTable.length) {
            int auxLen = this.battleWidthTable[i].length;
            if (auxLen != 0) {
               this.battleOffsetTable[i] = new short[auxLen];
               this.battleOffsetTable[i][0] = 0;

               for(int j = 1; j < auxLen; ++j) {
                  this.battleOffsetTable[i][j] = (short)(this.battleWidthTable[i][j - 1] + this.battleOffsetTable[i][j - 1]);
               }
            }
         }
      }

   }

   /**
    * Assembles byteCount bytes, least significant first. For example, {0x10, 0x02, 0x00} with 3
    * gives 0x000210 = 528. The top byte is sign-extended.
    */
   public final int readLittleEndian(byte[] source, int offset, int byteCount) {
      int value = 0;
      int idx = byteCount;

      // the most significant byte keeps its sign
      while(--idx >= 0) {
         value = value << 8 | source[idx + offset] & (idx == byteCount - 1 ? -1 : 255);
      }

      return value;
   }

   /**
    * Returns the bytes of chunk chunkIndex in a resource laid out as a 3-byte count, then count
    * 3-byte little-endian offsets, then the data. Chunk i spans offsets[i] to offsets[i+1]. The
    * returned array is the cache buffer, which the next call replaces.
    */
   private final byte[] readResourceChunk(String resName, int chunkIndex) {
      try {
         int skip = 0;
         boolean sameRes = resName.equals(this.currentResource);
         if (this.resourceStream != null) {
            // Reading forward in the open resource skips only the gap after the cached chunk. With
            // chunk 3 cached, asking for 5 skips the bytes of chunk 4.
            if (sameRes && chunkIndex > this.cachedIndex) {
               skip = this.resourceOffsets[chunkIndex] - this.resourceOffsets[this.cachedIndex + 1];
            } else {
               // Asking again for the cached chunk returns the same bytes. Any other request
               // closes the stream and starts over.
               if (sameRes && chunkIndex == this.cachedIndex && this.cachedBytes != null) {
                  return this.cachedBytes;
               }

               this.resourceStream.close();
               this.resourceStream = null;
               this.cachedBytes = null;
            }
         }

         // A negative index only closes the stream, which loadLevel uses to release the resource.
         if (chunkIndex < 0) {
            return null;
         }

         int entrySize = 3;
         if (this.resourceStream == null) {
            this.resourceStream = resName.getClass().getResourceAsStream(resName);
            if (sameRes) {
               // Reopening the same resource skips the count and offset table, whose size is
               // already known, instead of parsing it again.
               this.bytesRead = (int)(this.bytesRead + this.resourceStream.skip((this.resourceOffsets.length + 1) * entrySize));
            } else {
               byte[] countBytes = new byte[entrySize];
               this.bytesRead += this.resourceStream.read(countBytes);
               int count = this.readLittleEndian(countBytes, 0, entrySize);
               byte[] table = new byte[count * entrySize];
               this.resourceOffsets = new int[count];
               this.bytesRead += this.resourceStream.read(table);

               for(int i = 0; i < count; ++i) {
                  this.resourceOffsets[i] = this.readLittleEndian(table, i * entrySize, entrySize);
               }

               this.currentResource = resName;
            }

            skip = this.resourceOffsets[chunkIndex];
         }

         int chunkLen = this.resourceOffsets[chunkIndex + 1] - this.resourceOffsets[chunkIndex];
         this.cachedIndex = chunkIndex;
         this.cachedBytes = new byte[chunkLen];
         this.bytesRead = (int)(this.bytesRead + this.resourceStream.skip(skip));
         this.bytesRead += this.resourceStream.read(this.cachedBytes);
         return this.cachedBytes;
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Decodes a packed table of shorts. A 4-byte header holds rows in the top 9 bits and an 11-bit
    * info field whose bit 0x400 marks variable-length rows. For fixed rows, its low 10 bits give
    * the row width. For variable rows, they count the data values, which follow one length per
    * row.
    */
   public final short[][] decodeShortTable(String file, int index) {
      short[][] table = null;
      byte[] data;
      if ((data = this.readResourceChunk(file, index)) != null) {
         int header = 0;
         int pos = 0;

         while(pos < 4) {
            header = header << 8 | data[pos++] & 0xff;
         }

         int rows = header >>> 23;
         int info = (header & 0x7fffff) >>> 12;
         int variable = (info & 0x400) > 0 ? 1 : 0;
         // For example, fixed rows: 2 rows of width 3 give 6 values. Variable rows: 2 rows with 3
         // data values give 3+2 = 5, the two lengths included.
         int total = variable != 0 ? (info & 0x3ff) + rows : rows * info;
         short[] values = new short[total];
         int out = 0;

         // -128 marks a run: type 1 = raw shorts, type 2 = repeated byte, else repeated short
         while(out < total) {
            byte b = data[pos++];
            if (b != -128) {
               values[out++] = b;
               continue;
            }

            // The escape word's high 4 bits give the run type and its low 12 bits the count.
            int code = data[pos++] << 8 | data[pos++] & 0xff;
            int count = code & 0xfff;
            short fill;
            switch(code >> 12) {
            case 1: {
               int n = 0;
               while(n++ < count) {
                  values[out] = (short)(data[pos++] << 8);
                  values[out++] |= data[pos++] & 0xff;
               }
               continue;
            }
            case 2:
               fill = data[pos++];
               break;
            default:
               fill = (short)((short)(data[pos++] << 8) | data[pos++] & 0xff);
               break;
            }

            int n = 0;
            while(n++ < count) {
               values[out++] = fill;
            }
         }

         table = new short[rows][];
         int width = info & 0x3ff;
         int stop = variable != 0 ? rows : 0;
         int remaining = 0;
         int src = total;

         // Rows are filled backwards from the last value. With variable rows, values {2, 1, x, y,
         // z} give row 1 = {z} and row 0 = {x, y}.
         while(src > stop) {
            if (remaining == 0) {
               --rows;
               remaining = variable != 0 ? values[rows] : width;
               table[rows] = new short[remaining];
            }

            if (remaining > 0) {
               short[] row = table[rows];
               --remaining;
               --src;
               row[remaining] = values[src];
            }
         }

         // Rows left unfilled before the first data become empty arrays rather than null.
         while(rows > 0) {
            --rows;
            table[rows] = new short[0];
         }
      }

      return table;
   }

   /**
    * Same packed table with each value narrowed to a byte.
    */
   public final byte[][] loadByteTable(String resourceName, int chunkIndex) {
      byte[][] result = null;
      short[][] table;
      if ((table = this.decodeShortTable(resourceName, chunkIndex)) != null) {
         int rows = table.length;
         int cols = table[0].length;
         result = new byte[rows][];

         while(--rows >= 0) {
            cols = table[rows].length;
            result[rows] = new byte[cols];

            while(--cols >= 0) {
               result[rows][cols] = (byte)table[rows][cols];
            }
         }
      }

      return result;
   }

   /**
    * Decodes a chunk of 16-bit little-endian units. The first unit is skipped, and every later
    * unit is XORed with 0xaaaa to give one character.
    */
   public final String readEncodedString(String resName, int chunkIndex) {
      String s = null;
      byte[] data;
      if ((data = this.readResourceChunk(resName, chunkIndex)) != null) {
         char[] buf = new char[data.length / 2 - 1];

         for(int i = 1; i < data.length / 2; ++i) {
            buf[i - 1] = (char)(this.readLittleEndian(data, i << 1, 2) ^ 0xaaaa);
         }

         s = new String(buf);
      }

      return s;
   }

   /**
    * Parses "count|item|item…". For example, "2|ab|cd" gives {"ab", "cd"}. The last item needs no
    * trailing separator.
    */
   public final String[] readStringArray(String resName, int chunkIndex) {
      String raw = this.readEncodedString(resName, chunkIndex);
      int currentPos = 0;
      int sepPos = raw.indexOf("|", currentPos);
      int count = Integer.parseInt(raw.substring(currentPos, sepPos));
      String[] strs = new String[count];
      currentPos = sepPos + 1;
      int i = 0;

      while(i < count) {
         sepPos = raw.indexOf("|", currentPos);
         strs[i++] = sepPos > 0 ? raw.substring(currentPos, sepPos) : raw.substring(currentPos);
         currentPos = sepPos + 1;
      }

      return strs;
   }

   /**
    * Rebuilds a sheet of images from a chunk. The chunk holds an image count, then for each image
    * a part count and parts of 2-byte length, type byte, data and 4 stored check bytes. Each image
    * is the leading block, its parts and the trailing block, handed to Image.createImage. A
    * positive mode recolours the part with type 2.
    */
   public final Image[] loadImageSheet(String resource, int index, int mode) {
      Image[] images = null;
      byte[] src;
      if ((src = this.readResourceChunk(resource, index)) != null) {
         int pos = 0;
         int paletteChunk = 0;
         int remapped = 0;
         byte count = src[pos++];
         images = new Image[count];

         for(int i = 0; i < count; ++i) {
            byte chunkCount = src[pos++];
            byte[][] parts = new byte[chunkCount + 2][0];
            parts[0] = this.pngChunks[0];
            parts[chunkCount + 1] = this.pngChunks[5];

            // rebuild each PNG chunk: length, type tag, data and stored CRC
            for(int c = 1; c <= chunkCount; ++c) {
               int length = src[pos++] << 8 | src[pos++] & 0xff;
               byte type;
               if ((type = src[pos++]) == 2) {
                  paletteChunk = c;
               }

               // Each part takes 12 extra bytes: a 4-byte length with the two high bytes left 0, a
               // 4-byte tag chosen by type, and then the data and check bytes copied as stored.
               parts[c] = new byte[length + 12];
               parts[c][2] |= length >>> 8;
               parts[c][3] |= length & 0xff;
               System.arraycopy(this.pngChunks[type], 0, parts[c], 4, 4);
               System.arraycopy(src, pos, parts[c], 8, length + 4);
               pos += length + 4;
            }

            // Each remap group holds a 3-byte source colour followed by remap[0] replacement
            // colours. A matching colour is replaced by the mode-th replacement, so mode 1 takes
            // the first.
            if (mode > 0 && this.paletteRemaps[index].length > 7) {
               byte[] remap = this.paletteRemaps[index];
               int chunk = paletteChunk;
               int end = parts[chunk].length - 4;
               int crc = 470091039;
               int p = 8;

               // Every palette byte, replaced or not, is fed into the running check from a fixed
               // starting value. The complement then overwrites the part's last 4 bytes.
               while(p < end) {
                  for(int r = 1; r < remap.length; r += remap[0] * 3) {
                     if (parts[chunk][p] == remap[r++] & parts[chunk][p + 1] == remap[r++] & parts[chunk][p + 2] == remap[r++]) {
                        System.arraycopy(remap, r + (mode - 1) * 3, parts[chunk], p, 3);
                        break;
                     }
                  }

                  int n = 3;
                  while(n-- > 0) {
                     crc = this.crcUpdate(parts[chunk][p++], crc);
                  }
               }

               int finalCrc = ~crc;

               for(int shift = 24; shift >= 0; shift -= 8) {
                  parts[chunk][p++] = (byte)(finalCrc >> shift);
               }

               ++remapped;
            }

            int total = 0;

            for(int c = 0; c < chunkCount + 2; ++c) {
               total += parts[c].length;
            }

            byte[] png = new byte[total];
            // The variable is reused here as the write position within the assembled image.
            paletteChunk = 0;

            for(int c = 0; c < chunkCount + 2; ++c) {
               System.arraycopy(parts[c], 0, png, paletteChunk, parts[c].length);
               paletteChunk += parts[c].length;
            }

            images[i] = Image.createImage(png, 0, total);
         }
      }

      return images;
   }

   /**
    * One byte step of the reflected CRC-32 with polynomial 0xEDB88320, processed bit by bit.
    */
   private int crcUpdate(byte b, int crc) {
      int value = crc ^ b;

      for(int j = 0; j < 8; ++j) {
         if ((value & 1) != 0) {
            value = value >> 1 ^ 0xedb88320;
         } else {
            value >>= 1;
         }
      }

      return value;
   }
}
