/*
 * Runs the whole game on one full-screen canvas. It loads text, lookup tables, images and tracks,
 * then runs a game thread whose loop reads input and advances a state machine held in gameState,
 * and paint draws the screen for that state. keyPressed turns device keys into internal codes
 * stored in keyCode and keyPending. handleInput reads them once per tick and changes menu or race
 * state, and run moves the cars, the police and the camera during a race. Per-driver progress
 * lives in parallel arrays indexed by selectedSlot. Static helpers cover sound, crash effects and
 * segment intersection, and rewrite uncompressed PNG bytes in place, with repaired checksums, to
 * build 16 headings from four stored frames.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so resumeGame can start a new Thread on this object; run leaves its loop
 * once paused is true, and the next resume starts another thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {

   /**
    * The owning midlet; used to save progress, to quit, and to hand control back on showNotify.
    */
   public TFATF app;
   public Thread thread;
   private short[] spareShorts = {0, 0, 0};
   private byte spareByte = 1;
   /**
    * Active driver slot, 0..2; indexes money, currentTrack, trackResults, driverNames, carColours
    * and savedUpgrades.
    */
   public byte selectedSlot;
   /**
    * Which of the three name-entry letter boxes has focus, 0..2.
    */
   public byte letterBox;
   /**
    * Screen state read by handleInput, run and paint: 10, 27, 11, 30 loading and intro, 12 race,
    * 13 results tally, 14 track selection, 15 name entry, 16 slot list, 17 upgrades, 18 season
    * menu, 19 colour picker, 21 options, 22 message, 23 pause, 24 help pages, 25 and 26 season
    * finished, 28 info pages.
    */
   public byte gameState;
   /**
    * Screen that options and help go back to: 23 pause, 18 season menu, and 0 or anything else the
    * main menu.
    */
   public byte returnState;
   /**
    * Race start phase: 30 sets up the grid, 39 waits, 31 counts down, and 35 means racing.
    */
   public byte countdown;
   public int elapsedTicks;
   public int decorCount;
   public int introTicks;
   /**
    * Cycles 0..5 once per tick; blinking items are drawn only while it is below 4.
    */
   public int frameCounter;
   public int phaseTicks;
   /**
    * Index into countdownTitles during the countdown; -1 hides the banner.
    */
   public int countdownStep;
   public int chaseTicks;
   public int spinTicks;
   public int frameIndex;
   public int fontHeight;
   /**
    * 0 while racing. 1 or 2 after a police fine, depending on whether the slot could pay, then 3
    * once the stop is final.
    */
   public int raceStatus;
   /**
    * Current step of the money tally; always a power of ten.
    */
   public int tallyStep = 10000000;
   /**
    * Police chase phase: 0 not placed, 1 placed and moving, 3 a police car has touched the player.
    */
   public int chasePhase;
   /**
    * Colour 0..5 chosen per slot; car i on track uses colour (chosen + i) % 6.
    */
   public int[] carColours;
   /**
    * Index into letters for each of the three name boxes.
    */
   public int[] letterSlots;
   /**
    * When true, the main menu takes all input and painting whatever gameState holds.
    */
   public boolean menuOpen = false;
   public boolean spareFlag = false;
   /**
    * Starts true so the first resumeGame starts the thread.
    */
   public boolean paused = true;
   /**
    * False while a run loop is live, true after it ends.
    */
   public boolean running = true;
   /**
    * Set when the game is paused during loading; the next resume quits instead of continuing.
    */
   public boolean exitPending = false;
   /**
    * Static so the static playTrack and stopMusic can test it.
    */
   public static boolean soundOn = true;
   /**
    * Alternate controls steer to absolute headings instead of turning step by step.
    */
   public boolean altControls = false;
   public boolean loaded = false;
   public boolean raceEnded;
   /**
    * exitConfirm, confirmPending and nameConfirm each make a second key press confirm and show a
    * question screen in between.
    */
   public boolean exitConfirm;
   public boolean confirmPending;
   public boolean nameConfirm;
   public String statusText;
   public String titleText;
   public String[] text;
   public String[] helpText;
   /**
    * text[0] in an entry marks an empty slot.
    */
   public String[] driverNames;
   /**
    * money, currentTrack, savedUpgrades and trackResults are per slot; trackResults[slot][track]
    * is -1 locked, 0 unlocked, and 1 and up the best place.
    */
   public int[] money;
   public byte[] currentTrack;
   public byte[][] savedUpgrades;
   public byte[][] trackResults;
   /**
    * lapDrivers and bestTimes are per track: [track][0] holds the best lap and [track][1] the best
    * total, with 0 meaning no record yet.
    */
   public String[][] lapDrivers;
   public long[][] bestTimes;
   /**
    * Graphics of swatchImage, reused by buildSwatch for every track preview.
    */
   private static Graphics scratchGraphics = null;
   public String copyrightText = "The Fast And The Furious is a Trademark and Copyright of Example Pictures. Licensed by Sample Rights Group. All Rights Reserved. Published by Demo Publishing Co. Developed by Placeholder Games. Copyright Placeholder Games 2003";
   /**
    * True unless the platform check in init clears it; picks the menu variants with the
    * control-scheme option and the matching help file.
    */
   private boolean is7650 = true;

   /**
    * Tables read by loadArrayData in this order; shiftTable feeds logScale, cornerDx and cornerDy
    * give car box corners at heading × 4 + corner, and spriteDx and spriteDy give smoke offsets
    * per heading.
    */
   public static byte[] arrayData;
   public static short[] shiftTable;
   public static byte[] cornerDx;
   public static byte[] cornerDy;
   public static byte[] spareTable2;
   public static byte[] spareTable3;
   public static byte[] spriteDx;
   public static byte[] spriteDy;
   public static byte[] tileRemap;
   public static byte[] spareTable7;
   public static byte[] spareTable8;
   public static byte[] trackSizes;
   public static byte[] blastRects;
   public static byte[] remapPairs;
   public static byte[] spareTableBc;
   public static byte[] swatchIndex;
   public static byte[] trackOrder;
   public static byte[] spareTableBf;
   public static byte[] upperLayerFlags;

   /**
    * Countdown titles, indexed by countdownStep 0..4.
    */
   public static final String[] countdownTitles = {"", "3", "2", "1", "!!!"};
   /**
    * Tuning per upgrade category, indexed by level; row 0 becomes tuning[0], which updateCamera
    * also uses for its look-ahead scale. Row 3 has three levels like its cost row.
    */
   public static final short[][] upgradeValues = {{1000, 1110, 1220, 1340}, {96, 132, 168, 204}, {14, 10, 6, 4},
         {4, 3, 2}, {0, 1, 2, 3}};
   /**
    * Tuning used for category 1 on rival cars instead of upgradeValues.
    */
   public static final short[] steerValues = {82, 108, 130, 167};
   /**
    * Price of each level per category; level 0 is free, and the row length sets how many levels
    * exist.
    */
   public static final int[][] upgradeCosts = {{0, 700, 5000, 40000}, {0, 500, 3000, 25000}, {0, 500, 3000, 25000},
         {0, 1000, 10000}, {0, 600, 4000, 30000}};
   /**
    * Fee to unlock each of the 12 tracks; track 0 is free.
    */
   public static final int[] trackFees = {0, 500, 1000, 2000, 3500, 7000, 14000, 20000, 50000, 100000, 200000,
         400000};
   /**
    * Three prizes per track, read at track × 3 + place.
    */
   public static final int[] prizeTable = {1000, 600, 400, 1500, 1200, 800, 2500, 1900, 1400, 4000, 3200, 2500,
         10000, 5500, 3000, 18000, 11000, 4000, 25000, 15000, 6000, 60000, 44000, 10000, 120000, 50000, 12000,
         250000, 80000, 15000, 500000, 100000, 20000, 1000000, 250000, 25000};
   public static final short[] bonusTable = {50, 50, 100, 100, 250, 400, 650, 800, 2000, 2500, 3000, 5000};

   /**
    * Screen size is read once when the canvas is built; every layout below derives from it.
    */
   public int width = getWidth();
   public int height = getHeight();
   public int centerX = width / 2;
   public int centerY = height / 2;
   /**
    * Camera bounds in pixels; buildTrackMaps sets the maxima, and the minima stay 0.
    */
   private int camMinX = 0;
   private int camMaxX = 0;
   private int camMinY = 0;
   private int camMaxY = 0;
   /**
    * startX and startY are half the screen less 24 px; clampX and clampY are the same in 1/128-px
    * units and cap the camera look-ahead. A 176-px-wide screen gives startX 64 and clampX 8192.
    */
   private int startX = (width >> 1) - 24;
   private int startY = (height >> 1) - 24;
   private int clampX = startX << 7;
   private int clampY = startY << 7;
   /**
    * Top-left of the view in world pixels, and the smoothed look-ahead in 1/128-px units.
    */
   public int cameraX;
   public int cameraY;
   public int camVelX;
   public int camVelY;

   // fonts
   private BitmapFont font;
   private BitmapFont colourFont;
   private SystemFont systemFont;
   private Font sysFont;

   // menu renderers
   public ImageSpinner upgradeMenu;
   public ChoiceMenu mainSelector;
   public ChoiceMenu raceMenu;
   public ChoiceMenu driverMenu;
   public ChoiceMenu optionsMenu;
   public ChoiceMenu pauseMenu;
   public ChoiceMenu extraMenu;

   // track data
   private TileMap roadMap;
   private TileMap roadMapUpper;

   public Image bestBadge;
   public Image logoLeft;
   public Image logoRight;
   public Image logoBottom;

   private TextBlock messageBox;
   private TextBlock infoBox;
   private TextBlock dialogBox;

   // images
   private Image pickupB;
   private Image pickupA;
   private Image pickupC;
   private Image pickupD;
   private Image pickupE;
   private Image houseImage;
   private Image hudFrame;
   private Image lapBadge;
   private Image pickupF;
   private Image speedBox;
   private Image carGlow;
   private Image groundTile;
   private Image[] objectImages;
   private Image[] houseImages;
   private Image[] compassImages;
   private Image[] speedIcons;
   private Image[] decorImages;
   private Image[] decorImagesUpper;
   private Image[] selectorIcons;
   private Image[] tileImages;

   // sprites
   public Sprite[] carSprites;
   public Sprite[] aiSprites;
   public Sprite[] staticSprites;
   public Sprite[] houseSprites;
   public Sprite[] decorSprites;
   public Sprite[] smokeSprites;

   public int[] spareIntsA;
   public int[] spareIntsB;
   public int[] spareIntsC;
   public int keyPending = 0;
   public int keyCode;
   private int spareCounter = 0;
   public Image[][] carFrames;
   public Image[] spinnerImages;
   public Image logoImage;
   public Image logoCentre;
   public Image logoLeftPart;
   public Image leftArrowIcon;
   public Image upMarker;
   public Image rightArrowIcon;
   public Image downMarker;
   public Image navLeft;
   public Image navRight;
   public Image titleLogo;
   public byte[][][] carFrameBytes;
   public byte[][] aiFrameBytes;
   public int lineSpacing;
   public int backgroundColour = -15178876;
   /**
    * 49×49 track preview drawn on the track selection screen.
    */
   private static Image swatchImage;
   public static final int[] shadeColours = {0, 16777215, 16777215, 0, 0, 16777215, 16777215, 0, 0, 16777215};
   public static final int[] menuColours = {-16581071, -130398, -16589314, -256, -30435};
   public static int[] fullOrder = {0, 1, 2, 3, 4};
   public static int[] shortOrder = {0, 1, 2, 4};
   public static int[] baseOrder = {0, 1, 2};
   /**
    * Shown by paint in place of everything else while loaded is false.
    */
   public String[] errorLines = {"Not enough application", "memory to save game", "progress. Remove ",
         "applications to enable", "save feature."};
   /**
    * For blast part p on frame f, blastColours[blastColourIndex[p][f]] is the fill colour.
    */
   private static final int[][] blastColourIndex = {{1, 3, 0, 0}, {2, 2, 2, 3}, {1, 3, 3, 3}, {2, 1, 3, 0},
         {1, 1, 3, 3}, {2, 2, 1, 3}};
   private static int[] blastColours = {0, -12104566, -10196037, -14210481};
   /**
    * Pixel offsets for each of the four rotated house images, indexed by house kind - 64.
    */
   private static final int[] houseOffsetX = {11, -3, 11, 7};
   private static final int[] houseOffsetY = {-3, 11, 7, 11};
   /**
    * Positions of the three loading indicators on the splash screen.
    */
   public int[] selectorX = {23, 40, 13};
   public int[] selectorY = {138, 136, 142};
   /**
    * x offset of each speed icon inside the speed box.
    */
   private static byte[] speedIconOffsets = {6, 6, 7, 12, 17, 27};

   // weather particles
   public int[] particleX = new int[32];
   public int[] particleY = new int[32];
   public int particleDx;
   public int particleDy;
   public int particleCount;
   /**
    * Shared by randomBelow and the particle code; createCars replaces it.
    */
   private static Random random = new Random();

   // crash effects
   public static int[] effectX;
   public static int[] effectY;
   public static byte[] effectFrame;

   /**
    * 6 for a full race, 1 when the player races alone; bounds every loop over cars.
    */
   public byte carCount = 6;
   public byte aiCount = 4;
   /**
    * Milliseconds per lap; all -1 after a police stop.
    */
   public long[] lapTimes;
   public long bestTotalTime;
   public Racer[] cars;
   public Racer[] aiCars;
   public TileCell[] staticObjects;
   public TileCell[] dynamicObjects;
   public int pendingPrize;
   public int pendingBonus;
   /**
    * Ticks since the lap banner was last triggered; the banner shows while it is under 50.
    */
   public int lapBannerTicks;
   /**
    * Start of the running lap segment; time since it is added to lapTimes on pause.
    */
   public long lapStartMillis;
   public long nowMillis;
   /**
    * Set to 0 on the grid; its value + 1 is the place shown on the results and stored in
    * trackResults.
    */
   public byte currentStage;
   public byte weatherType;
   public byte trackObjectTotal;
   public byte houseCount;
   public byte staticCount;
   public byte placeRank;
   /**
    * Index of the shortest lap, chosen by recordLapTime for the results screen.
    */
   public byte bestLapIndex;
   public boolean newBestLap;
   public boolean newBestTotal;
   /**
    * Makes the next drawStatusLine restart its scrolling text from the right.
    */
   public boolean forceRedraw;
   /**
    * x of the scrolling status text, moved by drawStatusLine on every paint.
    */
   public int scrollX = 40;

   // music
   public static int midiCount = 6;
   public static boolean midiReady = false;
   public static int midiPlaying = -1;
   public static Player[] midiPlayers;

   public int trackIndex;
   /**
    * Raw cells are one byte per map cell, [trackHeight][trackWidth]; the built grids have twice
    * the rows, with 0 for empty.
    */
   public byte[][] trackRaw;
   public byte[][] trackCells;
   public byte[][] upperRaw;
   public byte[][] upperCells;
   /**
    * Map size in raw cells, static and set by selectTrack and loadTrack.
    */
   public static byte trackWidth;
   public static byte trackHeight;
   /**
    * One raw cell covers 24 × 48 px, which is two grid rows.
    */
   public byte tileWidth = 24;
   public byte tileHeight = 48;
   public short trackSize;
   /**
    * Waypoints for the two track edges, [side][waypoint] in pixels; wallKinds and wallSector run
    * parallel.
    */
   public short[][] wallX;
   public short[][] wallY;
   public byte[][] wallKinds;
   public byte[][] wallSector;
   public byte areaCount;
   public int decorTotal;
   public boolean upperLayer;
   public int wallCount;
   /**
    * Shared reader for the archives; readMidi relies on it staying open between calls.
    */
   private static ResourceFile resourceFile;
   /**
    * Straight areas of the track; area 0 is the starting grid. Values are in 8-px units.
    */
   public boolean[] areaDirection;
   public boolean[] areaHorizontal;
   public boolean[] areaSpare;
   public byte[] areaFixed;
   public byte[] areaStart;
   public byte[] areaEnd;
   public static final int[] swatchColours = {0, 3654369, 11184810, 2007759, 3654369, 3654369};

   // text ids for the menus
   public int[] mainMenuIds;
   public int[] raceMenuIds;
   public int[] pauseMenuIds;
   public int[] optionMenuIds;
   public int[] upgradeLabelIds;
   public int[] upgradeTitleIds;

   public static final String arrowUp = new String(new char[]{'\u25b2'});
   public static final String arrowDown = new String(new char[]{'\u25bc'});
   public static final String arrowLeft = new String(new char[]{'\u25c4'});
   public static final String arrowRight = new String(new char[]{'\u25ba'});
   /**
    * Per track: 1 marks a wet track with weather and the other label and box colours.
    */
   public static final byte[] wetFlags = {0, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1};
   /**
    * Per track: 1 means the track is driven flipped top to bottom and in reverse.
    */
   public static final byte[] mirrorFlags = {1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 1};
   public static final char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
         'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
   public static final String[] trackNames = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};

   // checksums for the rotated PNG data
   private static final int PNG_IHDR = 0x49484452;
   private static final int PNG_IDAT = 0x49444154;
   private static long[] crcTable = new long[256];
   private static boolean crcDone = false;
   /**
    * Adler-32 modulus used by adlerBlock.
    */
   private static int adlerBase = 65521;

   static {
      // Runs once when the class loads, before any canvas exists: makes the 49×49 preview image,
      // keeps its Graphics for reuse and builds the music players. The gc calls free memory
      // between the large allocations.
      System.gc();
      swatchImage = Image.createImage(49, 49);
      scratchGraphics = swatchImage.getGraphics();
      System.gc();
      initMidi();
      System.gc();
   }

   /**
    * -1 selects the full start-up path, which also loads the logo images, plays tune 0 and creates
    * both bitmap fonts.
    */
   public GameCanvas(TFATF app) {
      this.app = app;
      init(-1);
   }

   private void init(int mode) {
      try {
         // A platform string starting with the checked prefix clears is7650. If the property is
         // missing, startsWith throws and the catch below skips all text setup.
         if (System.getProperty("microedition.platform").startsWith("Nokia3650")) {
            is7650 = false;
         }
         text = ResourceFile.readEntries("/TEXT.dat");
         // Copies text into an array one entry longer. The extra last entry joins text[31] and
         // text[49] with " : " and serves as a menu label at index text.length - 1 when is7650 is
         // false.
         String[] menu = new String[text.length + 1];
         for (int loop = 0; loop != menu.length - 1; loop++) {
            menu[loop] = text[loop];
         }
         menu[menu.length - 1] = text[31] + " : " + text[49];
         text = menu;
         System.gc();

         carColours = new int[3];

         // Each ids array lists text indexes in menu order, and labelsFor turns them into labels.
         // handleInput acts on a choice by its position or by comparing label references, so
         // reordering entries changes behaviour.
         mainMenuIds = new int[12];
         mainMenuIds[0] = 28;
         mainMenuIds[1] = 29;
         mainMenuIds[2] = 30;
         mainMenuIds[3] = 31;
         mainMenuIds[4] = 92;
         mainMenuIds[5] = 32;
         mainMenuIds[6] = 33;
         mainMenuIds[7] = 34;
         mainMenuIds[8] = 35;
         // Only the ninth position differs between the two variants: entry 36, or the combined
         // entry appended above.
         if (is7650) {
            mainMenuIds[9] = 36;
         } else {
            mainMenuIds[9] = text.length - 1;
         }
         mainMenuIds[10] = 93;
         mainMenuIds[11] = 37;
         raceMenuIds = new int[12];
         raceMenuIds[0] = 38;
         raceMenuIds[1] = 40;
         raceMenuIds[2] = 39;
         raceMenuIds[3] = 30;
         raceMenuIds[4] = 41;
         raceMenuIds[5] = 42;
         raceMenuIds[6] = 43;
         raceMenuIds[7] = 45;
         raceMenuIds[8] = 44;
         raceMenuIds[9] = 35;
         if (is7650) {
            raceMenuIds[10] = 46;
         } else {
            raceMenuIds[10] = text.length - 1;
         }
         raceMenuIds[11] = 47;
         pauseMenuIds = new int[8];
         pauseMenuIds[0] = 42;
         pauseMenuIds[1] = 41;
         pauseMenuIds[2] = 30;
         pauseMenuIds[3] = 87;
         pauseMenuIds[4] = 88;
         if (is7650) {
            pauseMenuIds[5] = 46;
         } else {
            pauseMenuIds[5] = text.length - 1;
         }
         pauseMenuIds[6] = 89;
         pauseMenuIds[7] = 61;
         upgradeLabelIds = new int[5];
         upgradeLabelIds[0] = 51;
         upgradeLabelIds[1] = 52;
         upgradeLabelIds[2] = 53;
         upgradeLabelIds[3] = 54;
         upgradeLabelIds[4] = 55;
         upgradeTitleIds = new int[5];
         upgradeTitleIds[0] = 56;
         upgradeTitleIds[1] = 57;
         upgradeTitleIds[2] = 58;
         upgradeTitleIds[3] = 59;
         upgradeTitleIds[4] = 60;
         // The option lists line up with the option numbers handleInput tests in state 21: with
         // is7650, controls, sound and back come first; otherwise sound and back.
         if (!is7650) {
            helpText = ResourceFile.readEntries("/HELP3650.dat");
            optionMenuIds = new int[4];
            optionMenuIds[0] = 49;
            optionMenuIds[1] = 50;
            optionMenuIds[2] = 49;
            optionMenuIds[3] = 47;
         } else {
            helpText = ResourceFile.readEntries("/HELP7650.dat");
            optionMenuIds = new int[6];
            optionMenuIds[0] = 48;
            optionMenuIds[1] = 49;
            optionMenuIds[2] = 50;
            optionMenuIds[3] = 48;
            optionMenuIds[4] = 49;
            optionMenuIds[5] = 47;
         }
         // trackNames is final only as a reference; its twelve entries are replaced with text
         // 99..110.
         for (int loop = 0; loop < 12; loop++) {
            trackNames[loop] = text[99 + loop];
         }
         // Logos and the title tune load only on the start-up path.
         if (mode == -1) {
            loadLogoImages();
            playTrack(0);
         }
      } catch (Exception ex) {
         System.out.println(ex);
      }

      statusText = "";
      // The lookup tables and the car objects must exist before any track is selected or any car
      // is touched.
      loadArrayData();
      createCars();
      letterSlots = new int[3];
      gameState = 10;

      if (mode == -1) {
         font = new BitmapFont("/TFATF_16x17.font");
         colourFont = new BitmapFont("/TFATF_16x17_colour.font");
      }
      // font exists only after the -1 path, so other modes rely on an earlier construction.
      fontHeight = font.getLineHeight();
      lineSpacing = font.getLineHeight() + 1;
      // All crash-effect slots start free; loadTrackData fills the two side arrays of the waypoint
      // tables for each track.
      initEffects();
      wallX = new short[2][];
      wallY = new short[2][];
      wallKinds = new byte[2][];
   }

   /**
    * Starts a new game thread after a pause, or quits if the pause came during loading.
    */
   public void resumeGame() {
      if (paused) {
         paused = false;
         // The old thread's reference is dropped; run leaves its loop once it sees paused.
         thread = null;
         System.gc();

         // notifyDestroyed ends the midlet instead of starting a thread.
         if (exitPending) {
            Thread.yield();
            app.notifyDestroyed();
         } else {
            thread = new Thread(this);
            thread.start();
            repaintAndYield();
         }
      }
   }

   public void pauseGame() {
      paused = true;
      // Interrupted during loading or the intro, there is nothing to resume, so resumeGame will exit
      // instead of restarting the thread.
      if (gameState == 10 || gameState == 27 || gameState == 11 || gameState == 30) {
         exitPending = true;
      }
      stopMusic();
      Thread.yield();
      // During an active race the time since lapStartMillis is added to the current lap and the
      // pause menu opens; resuming from it resets lapStartMillis, so paused time is not counted.
      // lapCount -1, before the first line crossing, has no lap slot, and raceStatus 3 is a
      // finished police stop.
      if (gameState == 12 && raceStatus != 3) {
         nowMillis = System.currentTimeMillis();
         if (cars[0].lapCount >= 0) {
            lapTimes[cars[0].lapCount] += nowMillis - lapStartMillis;
         }
         showMenu(2);
         gameState = 23;
         repaintAndYield();
      }
   }

   /**
    * Reads nineteen tables from one resource in a fixed order that must match the file; on an
    * error it prints a trace and leaves the tables not yet read unset.
    */
   public static void loadArrayData() {
      ResourceFile rc = ResourceFile.open("/arraydata.dat");
      try {
         arrayData = rc.readBytes();
         shiftTable = rc.readShorts();
         cornerDx = rc.readBytes();
         cornerDy = rc.readBytes();
         spareTable2 = rc.readBytes();
         spareTable3 = rc.readBytes();
         spriteDx = rc.readBytes();
         spriteDy = rc.readBytes();
         tileRemap = rc.readBytes();
         spareTable7 = rc.readBytes();
         spareTable8 = rc.readBytes();
         trackSizes = rc.readBytes();
         blastRects = rc.readBytes();
         remapPairs = rc.readBytes();
         spareTableBc = rc.readBytes();
         swatchIndex = rc.readBytes();
         trackOrder = rc.readBytes();
         spareTableBf = rc.readBytes();
         upperLayerFlags = rc.readBytes();
         rc.close();
         rc = null;
         System.gc();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Runs once per tick on the game thread and acts on the last key according to the open menu or
    * gameState. Most branches act only when keyPending is set and clear it afterwards, so a held
    * key acts once per press.
    */
   public void handleInput() {
      boolean fire = false;
      boolean up = false;
      boolean down = false;
      boolean left = false;
      boolean right = false;
      boolean key1 = false;
      boolean key3 = false;
      boolean key7 = false;
      boolean key9 = false;
      boolean leftSoft = false;
      boolean rightSoft = false;
      boolean key0 = false;

      // keyPressed has already turned device codes into these values, so at most one flag is set.
      // -99 and -999, written after a key is used, match no case.
      switch (keyCode) {
         case 1:
            up = true;
            break;
         case 2:
            left = true;
            break;
         case 5:
            right = true;
            break;
         case 6:
            down = true;
            break;
         case 8:
            fire = true;
            break;
         case 111:
            key1 = true;
            break;
         case 333:
            key3 = true;
            break;
         case 777:
            key7 = true;
            break;
         case 999:
            key9 = true;
            break;
         case 1111:
            leftSoft = true;
            break;
         case 4800:
            key0 = true;
            break;
         case 9999:
            rightSoft = true;
            break;
         default:
            break;
      }

      // showMenu(0) runs every tick while the main menu is open, rebuilding its labels.
      if (menuOpen) {
         showMenu(0);
         if (keyPending != 0) {
            if (up || left) {
               mainSelector.selectPrevious();
               forceRedraw = true;
               playTrack(13);
            } else if (down || right) {
               mainSelector.selectNext();
               forceRedraw = true;
               playTrack(13);
            } else if (rightSoft) {
               if (exitConfirm) {
                  exitConfirm = false;
               }
            } else if (fire || leftSoft) {
               // Labels are compared with == against text entries; this works because labelsFor
               // put those same String objects into the menu.
               String selected = mainSelector.getSelectedLabel();
               playTrack(14);
               if (selected == text[mainMenuIds[0]]) {
                  showSlotMenu(0);
               } else if (selected == text[mainMenuIds[1]]) {
                  showSlotMenu(1);
               } else if (selected == text[mainMenuIds[2]]) {
                  showText(helpText[0]);
               } else if (selected == text[mainMenuIds[3]]) {
                  showMenu(3);
                  gameState = 21;
                  returnState = 21;
                  menuOpen = false;
                  repaintAndYield();
               } else if (selected == text[mainMenuIds[4]]) {
                  showText(copyrightText);
               } else if (selected == text[mainMenuIds[5]]) {
                  // Exit needs two presses: the first sets exitConfirm and paint shows the
                  // question, and the second quits. The right soft key clears the flag.
                  if (exitConfirm) {
                     app.destroyApp(true);
                     return;
                  }
                  messageBox.setText("\\c" + text[32] + "\n" + text[75]);
                  exitConfirm = true;
               }
            }
         }
         keyPending = 0;
      } else if (gameState == 12 && countdown == 35) {
         // A nonzero raceStatus means the race is over and its dialog is up, so the player's car
         // is braked every tick. Fire first pages through dialogBox. After the last page a season
         // race (race menu choice 0) goes to the results tally, and any other mode clears the
         // objects and returns to the season menu.
         if (raceStatus > 0) {
            keyPending = 0;
            cars[0].coasting = false;
            cars[0].applyBrake();
            if (fire || leftSoft) {
               if (dialogBox.pageIndex < dialogBox.pageCount) {
                  dialogBox.turnPage(2);
               } else if (raceMenu.selected == 0) {
                  recordLapTime();
                  // Starts the tally one power of ten above pendingPrize's digit count.
                  // countPrizeMoney steps it down.
                  tallyStep = pow10(("" + pendingPrize).length());
                  gameState = 13;
               } else {
                  clearTrackObjects();
                  gameState = 18;
               }
            }
            // -99 wipes the used key so a held fire key cannot page twice.
            keyCode = -99;
            keyPending = 0;
         } else if (keyPending != 0) {
            // Classic controls: up accelerates, down brakes, and left and right turn one step per
            // tick while held.
            if (!altControls) {
               if (up) {
                  cars[0].coasting = false;
                  cars[0].accelerate();
               } else if (down) {
                  cars[0].coasting = false;
                  cars[0].applyBrake();
               } else if (left) {
                  cars[0].steerLeft();
               } else if (right) {
                  cars[0].steerRight();
               }
            } else {
               // Alternate controls map keys to absolute headings on the 16-step compass: right
               // gives 0, down 4, left 8, up 12, and keys 1, 3, 7, 9 give 10, 14, 6, 2. Key 0
               // brakes and keeps the current heading as the target. steerCar then turns toward
               // the target.
               int toDir = cars[0].heading;
               if (up) {
                  toDir = 12;
               } else if (down) {
                  toDir = 4;
               } else if (left) {
                  toDir = 8;
               } else if (right) {
                  toDir = 0;
               } else if (key1) {
                  toDir = 10;
               } else if (key3) {
                  toDir = 14;
               } else if (key7) {
                  toDir = 6;
               } else if (key9) {
                  toDir = 2;
               } else if (key0) {
                  cars[0].coasting = false;
                  cars[0].applyBrake();
               }
               steerCar(toDir);
            }
            // Nitro fires once per press because keyPending is cleared.
            if (fire) {
               cars[0].useNitro();
               keyPending = 0;
            }
            // The right soft key pauses like pauseGame, booking the running time into the current
            // lap first.
            if (rightSoft) {
               if (cars[0].lapCount > -1) {
                  nowMillis = System.currentTimeMillis();
                  lapTimes[cars[0].lapCount] += nowMillis - lapStartMillis;
               }
               showMenu(2);
               gameState = 23;
               keyPending = 0;
            }
         } else if (!altControls) {
            if (up) {
               cars[0].coasting = true;
               keyCode = -99;
               keyPending = 0;
            } else if (down) {
               cars[0].resetBrake();
               keyPending = 0;
            }
            if (left || right) {
               cars[0].clearSteer();
               keyPending = 0;
            }
         } else {
            keyPending = 0;
         }
      } else if (gameState == 14) {
         // track selection
         if (keyPending != 0) {
            // Cycling wraps: with 12 tracks, left from 0 gives (0 + 12 - 1) % 12 = 11. selectTrack
            // loads the map and preview, and statusText is rebuilt with the lap and total records
            // of the new track.
            if (left || right) {
               if (left) {
                  trackIndex = (trackIndex + trackOrder.length - 1) % trackOrder.length;
               } else {
                  trackIndex = (trackIndex + 1) % trackOrder.length;
               }
               selectTrack(trackIndex);
               statusText = "";
               statusText += text[5] + " " + bestTime(trackIndex, 0) + " " + bestDriver(trackIndex, 0) + "     ";
               statusText += text[6] + " " + bestTime(trackIndex, 1) + " " + bestDriver(trackIndex, 1);
               playTrack(13);
            } else if (fire || leftSoft) {
               // A locked track (-1) is bought when the slot has the fee: the fee is paid and the
               // result becomes 0, unlocked but not placed. Track 0 costs 0, so a fresh slot can
               // always buy it.
               if (trackResults[selectedSlot][trackIndex] == -1 && money[selectedSlot] >= trackFees[trackIndex]) {
                  currentTrack[selectedSlot] = (byte) trackIndex;
                  money[selectedSlot] -= trackFees[trackIndex];
                  trackResults[selectedSlot][trackIndex] = 0;
               }
               // Only unlocked tracks start a race; a still-locked one plays refusal sound 12.
               // Setup loads the objects, builds their sprites and places the cars
               // (buildTrackObjects calls placeCars), starts weather stage 0, and clears prizes,
               // lap times and the chase.
               if (trackResults[selectedSlot][trackIndex] > -1) {
                  playTrack(4);
                  currentTrack[selectedSlot] = (byte) trackIndex;
                  loadTrackData(trackIndex);
                  buildTrackObjects();
                  weatherType = -1;
                  setupWeather(0);
                  gameState = 12;
                  raceStatus = 0;
                  pendingPrize = 0;
                  pendingBonus = 0;
                  raceEnded = false;
                  chasePhase = 0;
                  for (int loop = 2; loop >= 0; loop--) {
                     lapTimes[loop] = 0L;
                  }
                  cars[0].velX = 0;
                  cars[0].velY = 0;
                  // The cars stand still, so each updateCamera keeps 15/16 of the old look-ahead.
                  // 35 calls cut what is left from a previous race to about a tenth and settle the
                  // camera on the grid.
                  for (int loop = 0; loop != 35; loop++) {
                     updateCamera();
                  }
               } else {
                  playTrack(12);
               }
            } else if (rightSoft) {
               gameState = 18;
               showMenu(1);
               playTrack(15);
            }
            keyPending = 0;
         }
      } else if (gameState == 21) {
         // options
         if (keyPending != 0) {
            if (up) {
               playTrack(13);
               optionsMenu.selectPrevious();
               forceRedraw = true;
            } else if (down) {
               playTrack(13);
               optionsMenu.selectNext();
               forceRedraw = true;
            } else if (fire || leftSoft) {
               playTrack(14);
               byte option = optionsMenu.selected;
               if (is7650) {
                  if (option == 0) {
                     altControls = !altControls;
                     showMenu(3);
                  } else if (option == 1) {
                     // stopMusic only acts while soundOn is true, so it runs before the flag
                     // flips; otherwise a tune playing when sound is turned off would keep going.
                     // The labels are rebuilt and the setting saved.
                     stopMusic();
                     soundOn = !soundOn;
                     showMenu(3);
                     app.saveGame();
                  } else if (option == 2) {
                     // Back returns to whichever screen opened options: 23 the pause menu, 18 the
                     // season menu, and anything else the main menu.
                     if (returnState == 23) {
                        showMenu(2);
                        gameState = 23;
                     } else if (returnState == 18) {
                        showMenu(1);
                        gameState = returnState;
                     } else {
                        menuOpen = true;
                     }
                  }
               } else if (option == 0) {
                  stopMusic();
                  soundOn = !soundOn;
                  showMenu(3);
                  app.saveGame();
               } else if (option == 1) {
                  if (returnState == 23) {
                     showMenu(2);
                     gameState = 23;
                  } else if (returnState == 18) {
                     showMenu(1);
                     gameState = returnState;
                  } else {
                     menuOpen = true;
                  }
               }
            } else if (rightSoft) {
               playTrack(15);
               if (returnState == 23) {
                  showMenu(2);
                  gameState = 23;
               } else if (returnState == 18) {
                  showMenu(1);
                  gameState = returnState;
               } else {
                  menuOpen = true;
               }
            }
            keyPending = 0;
         }
      } else if (gameState == 28) {
         // Pages through infoBox; after the last page it rewinds to page 0 for next time and
         // reopens the main menu.
         if (keyPending != 0 && (fire || leftSoft)) {
            playTrack(14);
            if (infoBox.pageIndex != infoBox.pageCount) {
               infoBox.turnPage(2);
            } else {
               infoBox.pageIndex = 0;
               menuOpen = true;
            }
         }
      } else if (gameState == 24) {
         // help and info pages
         if (keyPending != 0) {
            // Fire turns pages until pageIndex reaches pageCount, then rewinds and leaves; the
            // right soft key leaves at once. returnState 0 means the main menu, and
            // infoBox.font.enabled is cleared on every way out.
            if (fire || leftSoft) {
               playTrack(14);
               if (infoBox.pageIndex != infoBox.pageCount) {
                  infoBox.turnPage(2);
               } else {
                  infoBox.pageIndex = 0;
                  if (returnState != 0) {
                     gameState = returnState;
                     infoBox.font.enabled = false;
                  } else {
                     menuOpen = true;
                     infoBox.font.enabled = false;
                  }
               }
            } else if (rightSoft) {
               playTrack(15);
               infoBox.pageIndex = 0;
               if (returnState != 0) {
                  gameState = returnState;
               } else {
                  menuOpen = true;
               }
               infoBox.font.enabled = false;
            }
            keyPending = 0;
            repaintAndYield();
         }
      } else if (gameState == 23) {
         // pause menu
         if (keyPending != 0) {
            if (up) {
               playTrack(13);
               pauseMenu.selectPrevious();
               forceRedraw = true;
            } else if (down) {
               playTrack(13);
               pauseMenu.selectNext();
               forceRedraw = true;
            } else if (fire || leftSoft) {
               playTrack(14);
               byte option = pauseMenu.selected;
               if (option == 0) {
                  // Resuming restarts the lap clock; the paused time was already booked into
                  // lapTimes.
                  lapStartMillis = System.currentTimeMillis();
                  gameState = 12;
               } else if (option == 1) {
                  showMenu(3);
                  gameState = 21;
                  returnState = 23;
               } else if (option == 2) {
                  gameState = 24;
                  showText(helpText[0]);
                  returnState = 23;
                  infoBox.font.enabled = true;
                  menuOpen = false;
                  repaintAndYield();
               } else if (option == 3) {
                  // Quitting the race needs a second press, and paint shows the question while
                  // confirmPending is set. On confirmation the upgrade screen opens on its last
                  // item, the one that returns to the season menu.
                  if (!confirmPending) {
                     confirmPending = true;
                     messageBox.setText("\\c" + text[87] + "\n" + text[75]);
                  } else {
                     clearTrackObjects();
                     confirmPending = false;
                     infoBox.font.enabled = false;
                     upgradeMenu.index = (byte) (upgradeMenu.count - 1);
                     refreshUpgradeMenu();
                     gameState = 17;
                  }
               }
            } else if (rightSoft) {
               playTrack(15);
               infoBox.font.enabled = false;
               // Back resumes the race unless the quit question is showing, in which case it only
               // dismisses the question.
               if (!confirmPending) {
                  lapStartMillis = System.currentTimeMillis();
                  gameState = 12;
               } else {
                  gameState = 23;
               }
               confirmPending = false;
            }
            keyPending = 0;
         }
      } else if (gameState == 18) {
         // season menu
         if (keyPending != 0) {
            if (up || left) {
               playTrack(13);
               raceMenu.selectPrevious();
               forceRedraw = true;
            } else if (down || right) {
               playTrack(13);
               raceMenu.selectNext();
               forceRedraw = true;
            } else if (fire || leftSoft) {
               playTrack(14);
               byte option = raceMenu.selected;
               // Option 0 is a full race with six cars, and option 2 one with only the player's
               // car; both go through enterSelectedSlot to track selection. carCount bounds the
               // car, sprite and ranking loops from here on.
               if (option == 0) {
                  System.out.println("debug0");
                  carCount = 6;
                  dialogBox.pageIndex = 0;
                  System.out.println("debug1");
                  enterSelectedSlot();
                  System.out.println("debug2");
               } else if (option == 1) {
                  upgradeMenu.index = (byte) (upgradeMenu.count - 1);
                  refreshUpgradeMenu();
                  gameState = 17;
               } else if (option == 2) {
                  carCount = 1;
                  enterSelectedSlot();
               } else if (option == 3) {
                  returnState = 18;
                  gameState = 24;
                  infoBox.font.enabled = true;
                  menuOpen = false;
                  infoBox.setText(helpText[0]);
                  repaintAndYield();
               } else if (option == 4) {
                  showMenu(3);
                  gameState = 21;
                  returnState = 18;
               } else if (option == 5) {
                  menuOpen = true;
               }
            } else if (rightSoft) {
               playTrack(15);
               menuOpen = true;
               repaintAndYield();
            }
            keyPending = 0;
         }
      } else if (gameState == 17) {
         // car upgrades
         if (keyPending != 0) {
            // Left and right move the spinner; scrollX is set so the status text restarts near the
            // right edge.
            if (left) {
               playTrack(13);
               upgradeMenu.movePrevious();
               refreshUpgradeMenu();
               scrollX = width - 16;
            } else if (right) {
               playTrack(13);
               upgradeMenu.moveNext();
               refreshUpgradeMenu();
               scrollX = width - 16;
            } else if (!up && !down) {
               if (fire || leftSoft) {
                  // The last spinner item saves and leaves to the season menu. Any other item
                  // tries a purchase, and the rivals then copy the player's first three
                  // categories.
                  if (upgradeMenu.index == upgradeMenu.count - 1) {
                     playTrack(14);
                     firstLockedTrack();
                     app.saveGame();
                     gameState = 18;
                  } else {
                     upgradeCar();
                     applyUpgradesToRivals();
                  }
               } else if (rightSoft) {
                  playTrack(15);
                  firstLockedTrack();
                  app.saveGame();
                  gameState = 18;
               }
            }
            keyPending = 0;
         }
      } else if (gameState == 13) {
         // race results
         if (keyPending != 0) {
            if (fire || leftSoft) {
               playTrack(14);
               // Per slot and track, -1 means locked, 0 unlocked, and 1 and up is the best result
               // so far (lower is better). currentStage + 1 replaces the value when it is unset or
               // worse. A race the police stopped (lapTimes[0] is -1) has no place and leaves it.
               if (lapTimes[0] != -1L && (trackResults[selectedSlot][trackIndex] <= 0
                     || trackResults[selectedSlot][trackIndex] > (byte) (currentStage + 1))) {
                  trackResults[selectedSlot][trackIndex] = (byte) (currentStage + 1);
               }
               // check ends as 2 when every track's best is 1, as 1 when every best is 1..3 but
               // not all 1, and as 0 when any track is locked, unplaced or worse than 3. 2 and 1
               // open the two season-finished screens with their own texts.
               int check = 2;
               for (int loop = 0; loop < 12; loop++) {
                  if (trackResults[selectedSlot][loop] != 1) {
                     check = 1;
                  }
               }
               if (check == 1) {
                  for (int loop = 0; loop < 12; loop++) {
                     byte result = trackResults[selectedSlot][loop];
                     if (result < 1 || result > 3) {
                        check = 0;
                     }
                  }
               }
               if (check == 2) {
                  gameState = 26;
                  showDialog(text[82], 1);
               } else if (check == 1) {
                  gameState = 25;
                  showDialog(text[83], 0);
               }
               // Whatever the tally in countPrizeMoney has not moved yet is added at once, so
               // leaving early loses nothing.
               money[selectedSlot] += pendingPrize;
               money[selectedSlot] += pendingBonus;
               // The slot resumes on its first locked track, or 11 if none is locked.
               currentTrack[selectedSlot] = (byte) firstLockedTrack();
               app.saveGame();
               clearTrackObjects();
               // The season-finished screens play tune 0; otherwise the player goes to upgrades
               // with the leave item selected.
               if (check > 0) {
                  playTrack(0);
               } else {
                  gameState = 17;
                  upgradeMenu.index = (byte) (upgradeMenu.count - 1);
                  refreshUpgradeMenu();
               }
            }
            keyPending = 0;
         }
      } else if (gameState == 22) {
         if (keyPending != 0) {
            if (fire || leftSoft) {
               playTrack(14);
               clearTrackObjects();
               gameState = 18;
            }
            keyPending = 0;
         }
      } else if (gameState == 15) {
         // name entry
         if (keyPending != 0) {
            // Down steps back through the 26 letters with wraparound: (0 + 25) % 26 = 25, so A
            // becomes Z. Left moves boxes the same way: (0 + 2) % 3 = 2.
            if (down) {
               playTrack(13);
               letterSlots[letterBox] = (letterSlots[letterBox] + (letters.length - 1)) % letters.length;
               keyPending = 0;
            } else if (up) {
               playTrack(13);
               letterSlots[letterBox] = (letterSlots[letterBox] + 1) % letters.length;
               keyPending = 0;
            } else if (left) {
               playTrack(13);
               letterBox = (byte) ((letterBox + 2) % 3);
               keyPending = 0;
            } else if (right || (fire && letterBox != 2)) {
               playTrack(13);
               letterBox = (byte) ((letterBox + 1) % 3);
               keyPending = 0;
            } else if (leftSoft || (fire && letterBox == 2)) {
               playTrack(14);
               // The name is always three letters; the colour resets to 0 and the colour picker
               // follows.
               String name = "";
               for (byte loop = 0; loop < 3; loop++) {
                  name += letters[letterSlots[loop]];
               }
               driverNames[selectedSlot] = name;
               carColours[selectedSlot] = 0;
               gameState = 19;
               keyPending = 0;
            } else if (rightSoft) {
               playTrack(15);
               menuOpen = true;
               keyPending = 0;
            }
         }
      } else if (gameState == 19) {
         // car colour selection
         if (keyPending != 0) {
            if (left) {
               playTrack(13);
               carColours[selectedSlot] = (carColours[selectedSlot] + 6 - 1) % 6;
            } else if (right) {
               playTrack(13);
               carColours[selectedSlot] = (carColours[selectedSlot] + 1) % 6;
            } else if (fire || leftSoft) {
               playTrack(14);
               // Confirming the colour starts a fresh career in the slot: money 0, track 0 and
               // every track locked. Car i uses colour (chosen + i) % 6, so the six cars all
               // differ; colour 4 gives cars 0..5 the colours 4, 5, 0, 1, 2, 3.
               resetSelectedSlot();
               applyUpgradesToRivals();
               for (int loop = 0; loop < carCount; loop++) {
                  carSprites[loop] = new Sprite(carFrames[(carColours[selectedSlot] + loop) % 6], 24, 24, true);
               }
               app.saveGame();
               gameState = 18;
               showMenu(1);
            }
            keyPending = 0;
         }
      } else if (gameState != 26 && gameState != 25) {
         if (gameState == 16 && keyPending != 0) {
            // driver slot selection
            if (fire || leftSoft) {
               playTrack(14);
               // The slot list serves two main menu entries: selected 0 creates a driver and 1
               // loads one. driverNames equal to text[0] marks an empty slot.
               if (mainSelector.selected == 0) {
                  // Overwriting a used slot needs a second fire press; nameConfirm makes paint
                  // show the question, and the right soft key cancels it.
                  if (!driverNames[selectedSlot].equals(text[0])) {
                     if (!nameConfirm) {
                        nameConfirm = true;
                        messageBox.setText("\\c" + text[76] + " " + driverNames[selectedSlot] + "\n" + text[75]);
                     } else {
                        nameConfirm = false;
                        gameState = 15;
                     }
                  } else {
                     nameConfirm = false;
                     gameState = 15;
                  }
               } else if (mainSelector.selected == 1) {
                  // Loading an empty slot turns into creating a driver. Otherwise app.saveSlot
                  // runs for the slot, the rivals copy its upgrades, and the car sprites are
                  // rebuilt with the colour offset used at creation.
                  if (driverNames[selectedSlot].equals(text[0])) {
                     mainSelector.selected = 0;
                     gameState = 15;
                  } else {
                     app.saveSlot(selectedSlot);
                     applyUpgradesToRivals();
                     for (int loop = 0; loop < carCount; loop++) {
                        carSprites[loop] = new Sprite(carFrames[(carColours[selectedSlot] + loop) % 6], 24, 24,
                              true);
                     }
                     gameState = 18;
                     showMenu(1);
                  }
               }
            } else if (up) {
               playTrack(13);
               // selectPrevious and selectNext return the new row, which becomes the active slot.
               selectedSlot = driverMenu.selectPrevious();
            } else if (down) {
               playTrack(13);
               selectedSlot = driverMenu.selectNext();
            } else if (rightSoft) {
               playTrack(15);
               if (nameConfirm) {
                  nameConfirm = false;
               } else {
                  menuOpen = true;
               }
            }
            keyPending = 0;
            repaintAndYield();
         }
      } else {
         // season completed screens
         if (keyPending != 0 && (fire || leftSoft)) {
            // States 25 and 26 page through dialogBox. After the last page the slot is wiped as
            // for a new career, saved, and the main menu reopens on its first entry.
            playTrack(13);
            if (dialogBox.pageIndex != dialogBox.pageCount) {
               dialogBox.turnPage(2);
            } else {
               resetSelectedSlot();
               applyUpgradesToRivals();
               mainSelector.selected = 0;
               app.saveGame();
               menuOpen = true;
            }
         }
         keyPending = 0;
      }
   }

   /**
    * Returns 10 to the power val + 1, because res starts at 10: pow10(4) is 100000. It seeds
    * tallyStep one power above the amount's digit count.
    */
   public int pow10(int val) {
      int res = 10;
      for (int loop = 0; loop < val; loop++) {
         res *= 10;
      }
      return res;
   }

   /**
    * mode is the main menu position whose label titles the list: 0 for creating a driver, 1 for
    * loading.
    */
   public void showSlotMenu(int mode) {
      gameState = 16;
      showDialog(text[78], 0);
      menuOpen = false;
      showDriverMenu(mode);
      repaintAndYield();
   }

   /**
    * returnState 0 makes state 24 return to the main menu.
    */
   public void showText(String message) {
      returnState = 0;
      gameState = 24;
      infoBox.font.enabled = true;
      infoBox.setText(message);
      menuOpen = false;
      repaintAndYield();
   }

   /**
    * countdown 30 makes the first race tick place the cars and start the countdown.
    */
   public void enterSelectedSlot() {
      trackIndex = currentTrack[selectedSlot];
      selectTrack(trackIndex);
      countdown = 30;
      statusText = "";
      statusText += text[5] + " " + bestTime(trackIndex, 0) + " " + bestDriver(trackIndex, 0) + "     ";
      statusText += text[6] + " " + bestTime(trackIndex, 1) + " " + bestDriver(trackIndex, 1);
      forceRedraw = true;
      gameState = 14;
   }

   /**
    * Sets the slot to a new career: money 0, current track 0, and every track locked, including
    * track 0, whose fee is 0.
    */
   public void resetSelectedSlot() {
      cars[0].initState();
      money[selectedSlot] = 0;
      currentTrack[selectedSlot] = 0;
      for (int loop = 0; loop < 12; loop++) {
         trackResults[selectedSlot][loop] = -1;
      }
   }

   /**
    * Drops the object data of the last race; loadTrackData refills the tables from index 0.
    */
   public void clearTrackObjects() {
      for (int loop = 0; loop < staticCount; loop++) {
         staticObjects[loop] = null;
      }
      for (int loop = 0; loop < houseCount; loop++) {
         dynamicObjects[loop] = null;
      }
      staticSprites = null;
      houseSprites = null;
   }

   /**
    * A slot with no locked track gets 11, the last track.
    */
   public int firstLockedTrack() {
      for (int loop = 0; loop < 12; loop++) {
         if (trackResults[selectedSlot][loop] == -1) {
            return loop;
         }
      }
      return 11;
   }

   /**
    * Hiding the canvas pauses the game; showNotify hands control to the app's startApp.
    */
   public void hideNotify() {
      pauseGame();
   }

   public void showNotify() {
      app.startApp();
   }

   public void run() {
      // Each tick sleeps 15 ms, handles input, then does the current gameState's work. Loading
      // runs in steps 10 → 27 → 11 → 30, with a repaint before each so the splash shows progress.
      // buildRemainingCarFrames needs the carFrameBytes that loadRotatedImages leaves behind.
      running = false;
      try {
         // the game loop
         while (!paused) {
            sleep(15);
            handleInput();

            // While the main menu is open nothing else advances; only input and painting run.
            if (menuOpen) {
               repaintAndYield();
               continue;
            }

            // frameCounter cycles 0..5; blinking items are drawn only while it is under 4, four
            // ticks out of six.
            frameCounter++;
            if (frameCounter == 6) {
               frameCounter = 0;
            }

            if (gameState == 10) {
               repaintAndYield();
               System.gc();
               loadScreenImages();
               gameState = 27;
               System.gc();
            } else if (gameState == 27) {
               repaintAndYield();
               loadRotatedImages();
               gameState = 11;
               System.gc();
            } else if (gameState == 11) {
               repaintAndYield();
               buildRemainingCarFrames();
               gameState = 30;
               infoBox.setText(copyrightText);
               System.gc();
            } else if (gameState == 30) {
               // The first intro tick builds the police frames, which needs the aiSprites array
               // from loadRotatedImages, then opens the main menu with any pending key dropped.
               if (introTicks == 0) {
                  buildAiFrames();
                  System.gc();
                  showMenu(0);
                  keyCode = -99;
                  keyPending = 0;
                  menuOpen = true;
               } else {
                  introTicks++;
                  repaintAndYield();
               }
            } else if (gameState == 17) {
               upgradeMenu.animate();
               repaintAndYield();
            } else if (gameState == 16 || gameState == 14 || gameState == 15 || gameState == 18
                  || gameState == 21 || gameState == 23) {
               repaintAndYield();
            } else if (gameState == 19) {
               // The colour picker turns the car one frame of 16 every third tick.
               spinTicks++;
               if (spinTicks >= 3) {
                  spinTicks = 0;
                  frameIndex = (frameIndex + 1) % 16;
               }
               repaintAndYield();
            } else if (gameState == 13) {
               // The results screen moves money one step per tick until both pending sums are
               // zero.
               if (pendingPrize > 0 || pendingBonus > 0) {
                  countPrizeMoney();
               }
               repaintAndYield();
            } else if (gameState == 22) {
               repaintAndYield();
            } else if (gameState == 12) {
               updateParticles();
               if (countdown != 35) {
                  // race start countdown
                  phaseTicks++;
                  // countdown 30 makes one move(false) pass for every car, then updates sprites,
                  // rank and camera and shows the blank title.
                  if (countdown == 30) {
                     for (int loop = carCount - 1; loop >= 0; loop--) {
                        cars[loop].move(false);
                     }
                     updateCarSprites();
                     placeRank = countCarsAhead();
                     countdownStep = 0;
                     updateCamera();
                     titleText = countdownTitles[0];
                     countdown = 39;
                     phaseTicks = 0;
                  } else if (countdown == 39) {
                     // 39 holds the blank title until phaseTicks passes 5.
                     if (phaseTicks > 5) {
                        countdown = 31;
                        phaseTicks = 0;
                        countdownStep = 0;
                     }
                  } else if (countdown == 31) {
                     // 31 shows "3", "2", "1" and "!!!" in turn, one every six ticks, playing
                     // sounds 6 to 9. At step 4 the race starts: countdown 35, and keys pressed
                     // during the countdown are dropped.
                     if (phaseTicks > 5) {
                        phaseTicks = 0;
                        countdownStep++;
                        titleText = countdownTitles[countdownStep];
                        playTrack(6 + countdownStep - 1);
                     }
                     if (countdownStep == 4) {
                        countdown = 35;
                        phaseTicks = 0;
                        keyCode = -99;
                        keyPending = 0;
                        elapsedTicks = 0;
                     }
                  }
                  repaintAndYield();
               } else {
                  // The banner stays for three ticks into the race. countdownStep -1 hides it in
                  // paint.
                  if (elapsedTicks == 3) {
                     countdownStep = -1;
                  }
                  elapsedTicks++;
                  lapBannerTicks++;
                  // Cars move first, collisions then push them apart, sprites and smoke copy the
                  // settled positions, and rank and camera use them. The police move only when
                  // placed, and updateRaceEnd counts the stop ticks last.
                  for (int loop = carCount - 1; loop >= 0; loop--) {
                     cars[loop].move(true);
                  }
                  resolveCollisions();
                  updateCarSprites();
                  updateCarFrames();
                  placeRank = countCarsAhead();
                  updateCamera();
                  cars[0].updateState();
                  // Police cars only move once placeAiCars has placed them and chasePhase is
                  // nonzero.
                  if (chasePhase != 0) {
                     for (int loop = aiCount - 1; loop >= 0; loop--) {
                        aiCars[loop].move(true);
                     }
                     updateAiCollisions();
                     updateAiSprites();
                  }
                  updateRaceEnd();
                  repaintAndYield();
               }
            } else if (gameState == 26 || gameState == 25) {
               repaintAndYield();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      running = true;
   }

   /**
    * Fills a menu with labels from its ids: 0 main, 1 race or season, 2 pause, 3 options.
    */
   public void showMenu(int menu) {
      if (menu == 0) {
         mainSelector.setItems(text[13], labelsFor(mainMenuIds));
      } else if (menu == 1) {
         raceMenu.setItems(text[14], labelsFor(raceMenuIds));
         // The race menu always reopens on its first entry.
         raceMenu.selected = 0;
         raceMenu.firstVisible = 0;
      } else if (menu == 2) {
         pauseMenu.setItems(text[62], labelsFor(pauseMenuIds));
      } else if (menu == 3) {
         // Option labels get the current setting appended: text[25] instead of text[24] for
         // alternate controls, and text[22] instead of text[23] while sound is on. labelsFor
         // returns a fresh array, so += leaves text itself unchanged.
         if (is7650) {
            String[] temp = labelsFor(optionMenuIds);
            String controls = text[24];
            String soundSetting = text[23];
            if (altControls) {
               controls = text[25];
            }
            if (soundOn) {
               soundSetting = text[22];
            }
            temp[0] += " " + controls;
            temp[1] += " " + soundSetting;
            optionsMenu.setItems(text[41], temp);
         } else {
            String[] temp = labelsFor(optionMenuIds);
            String soundSetting = text[23];
            if (soundOn) {
               soundSetting = text[22];
            }
            temp[0] += " " + soundSetting;
            optionsMenu.setItems(text[41], temp);
         }
      }
   }

   public void steerCar(int dir) {
      // Turns toward a target heading the shorter way round the 16 headings. From heading 14 to
      // target 2, (2 - 14 + 16) % 16 = 4, which is under 8, so the car steers right. The opposite
      // heading brakes. The same heading calls driveForward while a key is pending.
      byte carDir = cars[0].heading;
      if (carDir == (dir + 8) % 16) {
         cars[0].coasting = false;
         cars[0].resetBrake();
      } else if (carDir == dir) {
         if (keyPending != 0) {
            cars[0].coasting = true;
            cars[0].driveForward();
         } else {
            cars[0].coasting = true;
            keyCode = -99;
            keyPending = 0;
         }
      } else if ((dir - carDir + 16) % 16 < 8) {
         cars[0].steerRight();
      } else {
         cars[0].steerLeft();
      }
   }

   // counts the prize money into the player's account
   public void countPrizeMoney() {
      // Moves money one digit at a time so the sums roll: tallyStep shrinks by ten until it fits,
      // then is subtracted each tick. A prize of 1500 with tallyStep 100000 goes 10000, 1000,
      // moves 1000 once, then 100 five times. At 0 the step is reset for the bonus, which runs the
      // same way. A positive sum always fits a step of 1, so the step stops shrinking there.
      if (tallyStep > pendingPrize && pendingPrize > 0) {
         tallyStep /= 10;
      } else if (pendingPrize > 0) {
         pendingPrize -= tallyStep;
         money[selectedSlot] += tallyStep;
         if (pendingPrize == 0) {
            tallyStep = pow10(("" + pendingBonus).length());
         }
      } else if (tallyStep > pendingBonus) {
         tallyStep /= 10;
      } else if (pendingBonus > 0) {
         pendingBonus -= tallyStep;
         money[selectedSlot] += tallyStep;
      }
   }

   /**
    * Buys the next level of the category under the spinner. Category 4 allows counters up to 3,
    * and the others allow levels while counter + 1 is inside the cost row, so category 3 stops at
    * 2. The price must not exceed the slot's money, and money must be positive. Category 0 at
    * level 0 costs 700 and sets tuning[0] to 1110. Success plays sound 4; refusal plays 12.
    */
   public void upgradeCar() {
      if (upgradeMenu.index == 4) {
         if (cars[0].counters[upgradeMenu.index] < 3
               && upgradeCosts[upgradeMenu.index][cars[0].counters[upgradeMenu.index] + 1] <= money[selectedSlot]
               && money[selectedSlot] > 0) {
            cars[0].counters[upgradeMenu.index]++;
            money[selectedSlot] -= upgradeCosts[upgradeMenu.index][cars[0].counters[upgradeMenu.index]];
            cars[0].tuning[upgradeMenu.index] =
                  upgradeValues[upgradeMenu.index][cars[0].counters[upgradeMenu.index]];
            refreshUpgradeMenu();
            playTrack(4);
            return;
         }
      } else if (cars[0].counters[upgradeMenu.index] + 1 < upgradeCosts[upgradeMenu.index].length
            && upgradeCosts[upgradeMenu.index][cars[0].counters[upgradeMenu.index] + 1] <= money[selectedSlot]
            && money[selectedSlot] > 0) {
         cars[0].counters[upgradeMenu.index]++;
         money[selectedSlot] -= upgradeCosts[upgradeMenu.index][cars[0].counters[upgradeMenu.index]];
         cars[0].tuning[upgradeMenu.index] =
               upgradeValues[upgradeMenu.index][cars[0].counters[upgradeMenu.index]];
         refreshUpgradeMenu();
         playTrack(4);
         return;
      }
      playTrack(12);
   }

   /**
    * Each sprite's top-left sits 16 px up and left of the car's point, and it shows the car's own
    * frame.
    */
   public void updateCarSprites() {
      for (byte loop = 0; loop < carCount; loop++) {
         carSprites[loop].setPosition(cars[loop].tileX - 16, cars[loop].tileY - 16);
         carSprites[loop].currentFrame = cars[loop].frame;
      }
   }

   /**
    * Police frames are stored in heading order, so the heading is the frame.
    */
   public void updateAiSprites() {
      for (byte loop = 0; loop < aiCount; loop++) {
         aiSprites[loop].setPosition(aiCars[loop].tileX - 16, aiCars[loop].tileY - 16);
         aiSprites[loop].currentFrame = aiCars[loop].heading;
      }
   }

   /**
    * Builds a new array holding the same String objects as text, which lets handleInput and paint
    * compare labels with ==.
    */
   public String[] labelsFor(int[] ids) {
      int length = ids.length;
      String[] labels = new String[length];
      for (byte loop = 0; loop < length; loop++) {
         labels[loop] = text[ids[loop]];
      }
      return labels;
   }

   /**
    * Six rows: the three slots, numbered 1 to 3 with names, then three blanks.
    */
   public void showDriverMenu(int mode) {
      String title = text[mainMenuIds[mode]];
      String[] items = new String[6];
      for (byte loop = 0; loop < 3; loop++) {
         items[loop] = (loop + 1) + ". " + driverNames[loop];
         items[loop + 3] = "";
      }
      driverMenu.setItems(title, items);
   }

   public void refreshUpgradeMenu() {
      // Shows the next purchase for the category under the spinner. For categories 0..3 the level
      // is counter + 1 out of the row length, so category 0 at counter 0 shows 700 and level 1 of
      // 4. Category 4 shows the counter itself out of 3. A maxed category shows text[11] with
      // level equal to max, and tooExpensive marks a price above the slot's money.
      String moneyLabel = text[3];
      String moneyText = "" + money[selectedSlot];
      int level = 0;
      int maxLevel = 0;
      boolean tooExpensive = false;
      String title;
      String price;
      if (upgradeMenu.index == upgradeMenu.count - 1) {
         title = text[15];
         price = text[11];
      } else {
         if (upgradeMenu.index == 4) {
            if (cars[0].counters[upgradeMenu.index] < upgradeCosts[upgradeMenu.index].length - 1) {
               int cost = upgradeCosts[upgradeMenu.index][cars[0].counters[upgradeMenu.index] + 1];
               price = "" + cost;
               level = cars[0].counters[upgradeMenu.index];
               maxLevel = upgradeCosts[upgradeMenu.index].length - 1;
               if (money[selectedSlot] < cost) {
                  tooExpensive = true;
               }
            } else {
               price = text[11];
               maxLevel = upgradeCosts[upgradeMenu.index].length - 1;
               level = maxLevel;
            }
         } else if (cars[0].counters[upgradeMenu.index] + 1 < upgradeCosts[upgradeMenu.index].length) {
            int cost = upgradeCosts[upgradeMenu.index][cars[0].counters[upgradeMenu.index] + 1];
            price = "" + cost;
            level = cars[0].counters[upgradeMenu.index] + 1;
            maxLevel = upgradeCosts[upgradeMenu.index].length;
            if (money[selectedSlot] < cost) {
               tooExpensive = true;
            }
         } else {
            price = text[11];
            maxLevel = upgradeCosts[upgradeMenu.index].length;
            level = maxLevel;
         }
         title = text[upgradeLabelIds[upgradeMenu.index]];
      }
      int track = firstLockedTrack();
      String nextFee = "" + trackFees[track];
      // Only reached through firstLockedTrack's fallback of 11 when no track is locked. An unfinished
      // last track then shows text[11] instead of a fee.
      if (trackResults[selectedSlot][track] == 0) {
         if (track == 11) {
            nextFee = text[11];
         } else {
            track++;
            nextFee = "" + trackFees[track];
         }
      }
      upgradeMenu.setInfo(title, price, moneyLabel, moneyText, level, maxLevel, nextFee, text[84], tooExpensive);
   }

   public void loadScreenImages() {
      try {
         System.gc();
         sysFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
         systemFont = new SystemFont(sysFont, 0);
         // Images are read in the file's fixed order; adding or moving one shifts every later
         // read.
         resourceFile = ResourceFile.open("/images.dat");
         tileImages = resourceFile.readImages();
         pickupB = resourceFile.readImage();
         // pickupD is a blank 1×1 image, so kind 52 objects are never visible.
         pickupD = Image.createImage(1, 1);
         pickupC = resourceFile.readImage();
         pickupA = resourceFile.readImage();
         pickupE = resourceFile.readImage();
         pickupF = resourceFile.readImage();
         houseImage = resourceFile.readImage();
         logoImage = resourceFile.readImage();
         logoCentre = resourceFile.readImage();
         logoLeftPart = resourceFile.readImage();
         bestBadge = resourceFile.readImage();
         hudFrame = resourceFile.readImage();
         lapBadge = resourceFile.readImage();
         objectImages = new Image[5];
         objectImages[0] = resourceFile.readImage();
         objectImages[1] = resourceFile.readImage();
         objectImages[2] = resourceFile.readImage();
         objectImages[3] = resourceFile.readImage();
         objectImages[4] = resourceFile.readImage();
         spinnerImages = new Image[5];
         spinnerImages[0] = resourceFile.readImage();
         spinnerImages[1] = resourceFile.readImage();
         spinnerImages[2] = resourceFile.readImage();
         spinnerImages[3] = resourceFile.readImage();
         spinnerImages[4] = resourceFile.readImage();
         Image[] smokeFrames = new Image[2];
         smokeFrames[0] = resourceFile.readImage();
         smokeFrames[1] = resourceFile.readImage();
         // One smoke sprite per race car, all sharing the two frames.
         smokeSprites = new Sprite[6];
         for (int loop = 0; loop < 6; loop++) {
            smokeSprites[loop] = new Sprite(smokeFrames, 8, 8, false);
         }
         Image topLeft = resourceFile.readImage();
         Image topRight = resourceFile.readImage();
         Image bottomLeft = resourceFile.readImage();
         Image bottomRight = resourceFile.readImage();
         Image spinnerFrame = resourceFile.readImage();
         Image spinnerArrow = resourceFile.readImage();
         upMarker = resourceFile.readImage();
         downMarker = resourceFile.readImage();
         leftArrowIcon = resourceFile.readImage();
         rightArrowIcon = resourceFile.readImage();
         navLeft = resourceFile.readImage();
         navRight = resourceFile.readImage();
         speedBox = resourceFile.readImage();
         speedIcons = new Image[6];
         for (int loop = 0; loop < 6; loop++) {
            speedIcons[loop] = resourceFile.readImage();
         }
         carGlow = resourceFile.readImage();
         decorImages = new Image[5];
         for (int loop = 0; loop < 5; loop++) {
            decorImages[loop] = resourceFile.readImage();
         }
         groundTile = resourceFile.readImage();
         decorImagesUpper = new Image[10];
         for (int loop = 0; loop < 10; loop++) {
            decorImagesUpper[loop] = resourceFile.readImage();
         }
         resourceFile.close();
         resourceFile = null;
         System.gc();

         // titleLogo was loaded by loadLogoImages during init, before this runs.
         ChoiceMenu.titleIcon = titleLogo;
         ChoiceMenu.selectedLeftIcon = topLeft;
         ChoiceMenu.selectedRightIcon = topRight;
         ChoiceMenu.unselectedLeftIcon = bottomLeft;
         ChoiceMenu.unselectedRightIcon = bottomRight;
         ImageSpinner.arrowImage = spinnerArrow;
         ImageSpinner.frameImage = spinnerFrame;
         mainSelector = new ChoiceMenu(width, height, font, menuColours[0]);
         raceMenu = new ChoiceMenu(width, height, font, menuColours[2]);
         driverMenu = new ChoiceMenu(width, height, font, menuColours[3]);
         optionsMenu = new ChoiceMenu(width, height, font, menuColours[2]);
         pauseMenu = new ChoiceMenu(width, height, font, menuColours[2]);
         extraMenu = new ChoiceMenu(width, height, font, menuColours[2]);
         upgradeMenu = new ImageSpinner(spinnerImages, width, height, font);
         // messageBox and dialogBox use the bitmap font and centred text; infoBox uses the system
         // font and starts on the first help page.
         messageBox = new TextBlock("", null, 90, 70, font, true);
         messageBox.alignment = 1;
         dialogBox = new TextBlock("", null, 62, 70, font, true);
         dialogBox.width = 116;
         dialogBox.alignment = 1;
         infoBox = new TextBlock(helpText[0], null, 137, 146, systemFont, false);
      } catch (Exception ex) {
         System.out.println("ERROR Starting Up Screen " + ex);
      }
   }

   public void loadLogoImages() {
      try {
         resourceFile = ResourceFile.open("/imageslogo.dat");
         // Loaded during init so the splash screen can draw while the other images load.
         titleLogo = resourceFile.readImage();
         logoBottom = resourceFile.readImage();
         selectorIcons = new Image[3];
         selectorIcons[0] = resourceFile.readImage();
         selectorIcons[1] = resourceFile.readImage();
         selectorIcons[2] = resourceFile.readImage();
         logoLeft = resourceFile.readImage();
         logoRight = resourceFile.readImage();
         resourceFile.close();
         resourceFile = null;
         System.gc();
      } catch (Exception ex) {
         System.out.println("ERROR Loading Logos " + ex);
      }
   }

   public void loadRotatedImages() {
      try {
         ResourceFile rc = ResourceFile.open("/imagesrot.dat");
         carSprites = new Sprite[carCount];
         aiSprites = new Sprite[aiCount];
         carFrameBytes = new byte[6][4][];
         aiFrameBytes = new byte[4][];
         // Six cars with four frames each, then four frames for the police cars. Each frame is
         // turned four times to give 16 headings at index turn × 4 + frame. Only cars 0 and 1 are
         // built here; the bytes for cars 2..5 stay in carFrameBytes for buildRemainingCarFrames.
         for (int car = 0; car < 6; car++) {
            for (int frame = 0; frame < 4; frame++) {
               carFrameBytes[car][frame] = rc.readBytes();
            }
         }
         for (int frame = 0; frame < 4; frame++) {
            aiFrameBytes[frame] = rc.readBytes();
         }
         houseImages = new Image[4];
         // Each house orientation is made from the previous one with rotatedCopy, so houseImages
         // holds four quarter turns of one picture.
         byte[] png = rc.readBytes();
         for (int loop = 0; loop < 4; loop++) {
            houseImages[loop] = Image.createImage(png, 0, png.length);
            png = rotatedCopy(png);
         }
         compassImages = new Image[8];
         byte[] pngA = rc.readBytes();
         byte[] pngB = rc.readBytes();
         // Even compass entries come from pngA turned with rotatedCopy, and odd ones from pngB
         // turned in place, so pngB must be square.
         for (int loop = 0; loop < 4; loop++) {
            compassImages[loop << 1] = Image.createImage(pngA, 0, pngA.length);
            pngA = rotatedCopy(pngA);
            compassImages[(loop << 1) + 1] = Image.createImage(pngB, 0, pngB.length);
            rotateCounterClockwise(pngB);
         }
         rc.close();
         rc = null;
         System.gc();
         carFrames = new Image[6][16];
         // rotateClockwise changes the bytes in place, so each turn starts from the last result;
         // after four turns a square frame is back in its first orientation.
         for (int car = 0; car < 2; car++) {
            for (int frame = 0; frame < 4; frame++) {
               for (int turn = 0; turn < 4; turn++) {
                  carFrames[car][turn * 4 + frame] = Image.createImage(carFrameBytes[car][frame], 0,
                        carFrameBytes[car][frame].length);
                  rotateClockwise(carFrameBytes[car][frame]);
               }
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Runs on a later loading tick so the splash can repaint between steps. Frees the frame bytes
    * afterwards, so it can run only once.
    */
   public void buildRemainingCarFrames() {
      try {
         for (int car = 2; car < 6; car++) {
            for (int frame = 0; frame < 4; frame++) {
               for (int turn = 0; turn < 4; turn++) {
                  carFrames[car][turn * 4 + frame] = Image.createImage(carFrameBytes[car][frame], 0,
                        carFrameBytes[car][frame].length);
                  rotateClockwise(carFrameBytes[car][frame]);
               }
            }
         }
         carFrameBytes = null;
      } catch (Exception ex) {
      }
   }

   public void buildAiFrames() {
      // Uses the same turn × 4 + frame layout as the race cars, then frees the source bytes.
      Image[] frames = new Image[16];
      for (int frame = 0; frame < 4; frame++) {
         for (int turn = 0; turn < 4; turn++) {
            frames[turn * 4 + frame] = Image.createImage(aiFrameBytes[frame], 0, aiFrameBytes[frame].length);
            rotateClockwise(aiFrameBytes[frame]);
         }
      }
      // All police cars share one set of 16 frames.
      for (int loop = 0; loop < aiCount; loop++) {
         aiSprites[loop] = new Sprite(frames, 24, 24, true);
         aiSprites[loop].animated = false;
      }
      aiFrameBytes = null;
   }

   public void drawBackdrop(Graphics g) {
      // Clears the screen, then draws the two top logos, the coloured strip between them, 9-px
      // side bars of height - 49 px, and single-pixel shading where the bars end.
      g.setColor(0);
      g.setClip(0, 0, width, height);
      g.fillRect(0, 0, width, height);
      int frameHeight = 49;
      int rightLogoX = width - logoRight.getWidth();
      int topWidth = width - (logoRight.getWidth() << 1);
      int bodyHeight = height - frameHeight;

      g.drawImage(logoLeft, 0, 0, 20);
      g.drawImage(logoRight, rightLogoX, 0, 20);

      g.setColor(10016082);
      g.fillRect(logoRight.getWidth(), 0, topWidth, 17);
      g.fillRect(0, logoRight.getHeight(), 9, bodyHeight);
      g.fillRect(width - 9, logoRight.getHeight(), 9, bodyHeight);

      g.setColor(7910197);
      g.fillRect(0, logoLeft.getHeight() + bodyHeight - 1, 1, 1);
      g.fillRect(8, logoLeft.getHeight() + bodyHeight - 1, 1, 1);
      g.fillRect(1, logoLeft.getHeight() + bodyHeight, 7, 1);
      g.fillRect(width - 9, logoRight.getHeight() + bodyHeight - 1, 1, 1);
      g.fillRect(width - 1, logoRight.getHeight() + bodyHeight - 1, 1, 1);
      g.fillRect(width - 8, logoRight.getHeight() + bodyHeight, 7, 1);
   }

   private void drawMenuFrame(Graphics g, int x, int y, int index) {
      // y -999 marks the race countdown banner at the top right: logo plus titleText. Other calls
      // draw a logo at y with a text box below; index 1 uses logoLeftPart, 2 draws dialogBox
      // alone, 5 draws messageBox, and 3 draws nothing.
      if (y == -999) {
         int boxWidth = logoImage.getWidth() + 27;
         int left = width - boxWidth;
         g.setColor(0);
         g.fillRect(left, 0, boxWidth, logoImage.getHeight() + 2);
         g.drawImage(logoImage, left + 26, 1, 20);
         colourFont.drawText(g, titleText, left + 13, 21, 17);
      } else if (index == 0) {
         g.setColor(0);
         g.drawRect(((width - logoImage.getWidth()) >> 1) - 1, y - 1, logoImage.getWidth() + 1,
               logoImage.getHeight() + 1);
         g.drawImage(logoImage, (width - logoImage.getWidth()) >> 1, y, 20);
         dialogBox.paint(g, x + 1, y + logoImage.getHeight() + 5);
      } else if (index == 1) {
         g.setColor(0);
         g.drawRect(((width - logoLeftPart.getWidth()) >> 1) - 1, y - 1, logoLeftPart.getWidth() + 1,
               logoImage.getHeight() + 1);
         g.drawImage(logoLeftPart, (width - logoLeftPart.getWidth()) >> 1, y, 20);
         dialogBox.paint(g, x, y + logoLeftPart.getHeight() + 5);
      } else if (index == 2) {
         dialogBox.paint(g, x, y);
      } else if (index == 4) {
         g.setColor(0);
         g.drawRect(((width - logoImage.getWidth()) >> 1) - 1, y - 1, logoImage.getWidth() + 1,
               logoImage.getHeight() + 1);
         g.drawImage(logoImage, (width - logoImage.getWidth()) >> 1, y, 20);
         dialogBox.paint(g, x, y + logoImage.getHeight() + 5);
      } else if (index == 5) {
         g.setColor(0);
         g.drawRect(((width - logoImage.getWidth()) >> 1) - 1, y - 1, logoImage.getWidth() + 1,
               logoImage.getHeight() + 1);
         g.drawImage(logoImage, (width - logoImage.getWidth()) >> 1, y, 20);
         messageBox.paint(g, x + 12, y + logoImage.getHeight() + 5);
      }
   }

   public void showDialog(String message, int type) {
      // Type 1, used for the all-wins screen, widens the box to 150 px; every other type uses 116.
      if (type == 1) {
         dialogBox.width = 150;
      } else if (type == 2) {
         dialogBox.width = 116;
      } else {
         dialogBox.width = 116;
      }
      dialogBox.setText(message);
   }

   // draws the small track map shown on the track selection screen
   public void buildSwatch() {
      scratchGraphics.setColor(0);
      scratchGraphics.fillRect(0, 0, swatchImage.getWidth(), swatchImage.getHeight());
      drawGrid(scratchGraphics, 0, 0, 8, 8);
      // Draws one pixel per tile, centred in the 49×49 image. Colour 0 and an empty cell leave the
      // black background showing.
      int left = ((swatchImage.getWidth() - trackWidth) >> 1) + 1;
      int top = (swatchImage.getHeight() - (trackHeight << 1)) >> 1;
      for (int x = 0; x < trackWidth; x++) {
         for (int y = 0; y < trackHeight * 2; y++) {
            int index = trackCells[y][x] - 1;
            int rgb = index < 0 ? 0 : swatchColours[swatchIndex[index]];
            if (rgb != 0) {
               scratchGraphics.setColor(rgb);
               scratchGraphics.fillRect(left + x, top + y, 1, 1);
            }
         }
      }
   }

   public void buildTrackMaps(int index) {
      // The camera may scroll until the map's right and bottom edges meet the screen's: 30 cells ×
      // 24 px on a 176-px screen gives camMaxX 544.
      camMaxX = trackWidth * tileWidth - width;
      camMaxY = trackHeight * tileHeight - height;
      buildSwatch();
      roadMap = new TileMap(trackWidth, trackHeight * 2, tileImages, trackCells, width, height, false);
      roadMapUpper = new TileMap(trackWidth, trackHeight * 2, tileImages, upperCells, width, height, false);
   }

   public void buildTrackObjects() {
      // Builds one sprite per object with the same index as its cell, so activateObjects can
      // switch both together. Image and offset depend on kind: 50 and 51 use 32-px images, 53 and
      // 54 smaller ones centred by 6 and 12 px, 52 the blank image, 68 a 20×30 image, and other
      // kinds from 55 use objectImages[kind - 55].
      staticSprites = new Sprite[staticCount];
      houseSprites = new Sprite[houseCount];

      for (int loop = staticCount - 1; loop >= 0; loop--) {
         TileCell cell = staticObjects[loop];
         if (cell.kind == 50) {
            staticSprites[loop] = new Sprite(pickupA, 32, 32);
            staticSprites[loop].setPosition(cell.originX, cell.originY);
         } else if (cell.kind == 51) {
            staticSprites[loop] = new Sprite(pickupB, 32, 32);
            staticSprites[loop].setPosition(cell.originX, cell.originY);
         } else if (cell.kind == 53) {
            staticSprites[loop] = new Sprite(pickupC, 24, 24);
            staticSprites[loop].setPosition(cell.originX + 6, cell.originY + 6);
         } else if (cell.kind == 52) {
            staticSprites[loop] = new Sprite(pickupD, 1, 1);
            staticSprites[loop].setPosition(cell.originX, cell.originY);
         } else if (cell.kind == 54) {
            staticSprites[loop] = new Sprite(pickupE, 16, 16);
            staticSprites[loop].setPosition(cell.originX + 12, cell.originY + 12);
         } else if (cell.kind == 68) {
            staticSprites[loop] = new Sprite(pickupF, 20, 30);
            staticSprites[loop].setPosition(cell.originX + 6, cell.originY + 1);
         } else if (cell.kind >= 55) {
            staticSprites[loop] = new Sprite(objectImages[cell.kind - 55], 16, 16);
            staticSprites[loop].setPosition(cell.originX, cell.originY);
         }
      }

      // House cells from 64, the second of each pair, use the rotated houseImages shifted by their
      // orientation offsets; lower kinds use the plain 26-px house image. placeCars runs last, so
      // the cars start on a built track.
      for (int loop = houseCount - 1; loop >= 0; loop--) {
         TileCell cell = dynamicObjects[loop];
         if (cell.kind >= 64) {
            int kind = cell.kind - 64;
            houseSprites[loop] = new Sprite(houseImages[kind], houseImages[kind].getWidth(),
                  houseImages[kind].getHeight());
            houseSprites[loop].setPosition(cell.originX + houseOffsetX[kind], cell.originY + houseOffsetY[kind]);
            houseSprites[loop].animated = true;
         } else {
            houseSprites[loop] = new Sprite(houseImage, 26, 26);
            houseSprites[loop].setPosition(cell.originX, cell.originY);
            houseSprites[loop].animated = true;
         }
      }
      placeCars();
   }

   public void placeAiCars() {
      if (chasePhase == 0) {
         // Runs while chasePhase is 0. Police cars 0 and 1 go on the two sides of the first
         // waypoint ahead of the player that is more than 48000 away on both sides. Police cars 2
         // and 3 go on the first such waypoint behind. chasePhase then becomes 1, which lets run
         // move them. If no waypoint behind qualifies, chasePhase stays 0.
         short nextCheckpoint = cars[0].nextCheckpoint;
         int playerX = cars[0].tileX;
         int playerY = cars[0].tileY;
         int road = cars[0].layerIndex;
         aiCars[0].layerIndex = road;
         aiCars[1].layerIndex = road;
         aiCars[2].layerIndex = road;
         aiCars[3].layerIndex = road;

         // Both police cars are moved onto every waypoint tried, so if none qualifies they stay on
         // the last one tried.
         for (byte i = 0; i < wallCount; i++) {
            int index = (nextCheckpoint + i) % wallCount;
            short cp1X = wallX[0][index];
            short cp1Y = wallY[0][index];
            short cp2X = wallX[1][index];
            short cp2Y = wallY[1][index];
            int dist1 = Racer.distance(cp1X, cp1Y, playerX, playerY);
            int dist2 = Racer.distance(cp2X, cp2Y, playerX, playerY);
            aiCars[0].pathIndex = (byte) index;
            aiCars[0].setPosition(wallX[0][index] << 7, wallY[0][index] << 7);
            aiCars[0].updateLayer();
            aiCars[1].pathIndex = (byte) index;
            aiCars[1].setPosition(wallX[1][index] << 7, wallY[1][index] << 7);
            aiCars[1].updateLayer();
            if (dist1 > 48000 && dist2 > 48000) {
               aiSprites[0].animated = true;
               aiSprites[1].animated = true;
               break;
            }
         }

         for (byte i = 0; i < wallCount; i++) {
            int index = (wallCount + nextCheckpoint - i - 1) % wallCount;
            short cp1X = wallX[0][index];
            short cp1Y = wallY[0][index];
            short cp2X = wallX[1][index];
            short cp2Y = wallY[1][index];
            int dist1 = Racer.distance(cp1X, cp1Y, playerX, playerY);
            int dist2 = Racer.distance(cp2X, cp2Y, playerX, playerY);
            aiCars[2].pathIndex = (byte) index;
            aiCars[2].setPosition(wallX[0][index] << 7, wallY[0][index] << 7);
            aiCars[2].updateLayer();
            aiCars[3].pathIndex = (byte) index;
            aiCars[3].setPosition(wallX[1][index] << 7, wallY[1][index] << 7);
            aiCars[3].updateLayer();
            if (dist1 > 48000 && dist2 > 48000) {
               aiSprites[2].animated = true;
               aiSprites[3].animated = true;
               chasePhase = 1;
               return;
            }
         }
      }
   }

   public void updateRaceEnd() {
      // The race stops 50 ticks after a police car touches the player.
      if (chasePhase == 3) {
         chaseTicks++;
         if (chaseTicks == 50) {
            chaseTicks = 0;
            chasePhase = 0;
            finePlayer();
            raceStatus = 3;
         }
      }
   }

   public void finePlayer() {
      // Ends a race the police stopped. Every lap time and the best total become -1, which
      // formatTime shows as text[77] and recordLapTime treats as no result, and the prizes are
      // cancelled. A slot that cannot pay the fine of 1000 loses all its money and gets raceStatus
      // 2, and the player's car is reset by initState. Otherwise raceStatus is 1 and the fine is
      // taken. The outcome is saved at once.
      for (int loop = 2; loop >= 0; loop--) {
         lapTimes[loop] = -1L;
      }
      bestTotalTime = -1L;
      pendingPrize = 0;
      pendingBonus = 0;
      int fine = 1000;
      if (money[selectedSlot] < fine) {
         raceStatus = 2;
         money[selectedSlot] = 0;
         showDialog(text[80], 2);
         cars[0].initState();
      } else {
         raceStatus = 1;
         money[selectedSlot] -= fine;
         showDialog(text[79] + " " + fine, 2);
      }
      keyCode = -99;
      app.saveGame();
   }

   public void keyReleased(int keyCode) {
      // Releases only matter while racing; elsewhere each press is handled once anyway.
      if (gameState == 12 && countdown == 35) {
         keyPending = 0;
      }
   }

   // maps device key codes to the game's internal key values
   public void keyPressed(int keyCode) {
      // Game-action codes and number keys meet in one set of internal values: -1 and 2 give 1
      // (up), -2 and 8 give 6 (down), -3 and 4 give 2 (left), -4 and 6 give 5 (right), -5, -14 and
      // 5 give 8 (fire), -6 and -21 give 1111 (left soft), and -7 gives 9999 (right soft). 0, 1,
      // 3, 7 and 9 give 4800, 111, 333, 777 and 999, and other codes pass through and match
      // nothing.
      this.keyCode = keyCode;
      switch (keyCode) {
         case -21:
            this.keyCode = 1111;
            break;
         case -14:
            this.keyCode = 8;
            break;
         case -7:
            this.keyCode = 9999;
            break;
         case -6:
            this.keyCode = 1111;
            break;
         case -5:
            this.keyCode = 8;
            break;
         case -4:
            this.keyCode = 5;
            break;
         case -3:
            this.keyCode = 2;
            break;
         case -2:
            this.keyCode = 6;
            break;
         case -1:
            this.keyCode = 1;
            break;
         case KEY_NUM0:
            this.keyCode = 4800;
            break;
         case KEY_NUM1:
            this.keyCode = 111;
            break;
         case KEY_NUM2:
            this.keyCode = 1;
            break;
         case KEY_NUM3:
            this.keyCode = 333;
            break;
         case KEY_NUM4:
            this.keyCode = 2;
            break;
         case KEY_NUM5:
            this.keyCode = 8;
            break;
         case KEY_NUM6:
            this.keyCode = 5;
            break;
         case KEY_NUM7:
            this.keyCode = 777;
            break;
         case KEY_NUM8:
            this.keyCode = 6;
            break;
         case KEY_NUM9:
            this.keyCode = 999;
            break;
         default:
            break;
      }
      keyPending = 1;
      // During the three loading states keys are thrown away (-999 matches no case) and the music
      // stops, so a press cannot act on half-built screens.
      if (gameState == 10 || gameState == 27 || gameState == 11) {
         stopMusic();
         this.keyCode = -999;
         keyPending = 0;
      }
   }

   public void paint(Graphics g) {
      try {
         // loaded false shows only the memory message lines.
         if (!loaded) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(16777215);
            g.setFont(sysFont);
            g.drawString("-Error-", centerX - sysFont.stringWidth("-Error") / 2, 5, 20);
            g.setFont(sysFont);
            for (int loop = 0; loop < errorLines.length; loop++) {
               g.drawString(errorLines[loop], centerX - sysFont.stringWidth(errorLines[loop]) / 2, 12 * (loop + 1),
                     20);
            }
            return;
         }

         if (menuOpen) {
            if (exitConfirm) {
               drawMessageScreen(g, text[65], text[50]);
            } else {
               drawBackdrop(g);
               mainSelector.paint(g);
               drawStatusLine(g, mainSelector.values[mainSelector.selected], 3863647, text[65], "");
            }
         } else if (gameState == 12) {
            g.setColor(2565927);
            g.setClip(0, 0, width, height);
            if (upperLayer) {
               int rows = groundTile.getHeight();
               int total = height / rows;
               for (int loop = 0; loop < total; loop++) {
                  g.drawImage(groundTile, 0, loop * rows, 20);
               }
            } else {
               g.fillRect(0, 0, width, height);
            }
            // The road is drawn in screen space, then the origin moves by the camera so sprites
            // use world pixel positions.
            roadMap.drawView(g, cameraX, cameraY);
            g.translate(-cameraX, -cameraY);
            for (int i = staticCount - 1; i >= 0; i--) {
               staticSprites[i].draw(g);
            }
            drawTrails(g);
            // Cars with onBridge false are drawn before the upper layer so it covers them. Cars with
            // onBridge true are drawn after it.
            for (int i = carCount - 1; i >= 0; i--) {
               if (!cars[i].onBridge) {
                  smokeSprites[i].draw(g);
                  carSprites[i].draw(g);
               }
            }
            for (int i = aiCount - 1; i >= 0; i--) {
               if (!aiCars[i].onBridge) {
                  aiSprites[i].draw(g);
               }
            }
            // The upper layer draws in screen space, so the translation is undone around it and
            // restored for the bridge-level sprites.
            if (upperLayer) {
               g.translate(cameraX, cameraY);
               roadMapUpper.drawView(g, cameraX, cameraY);
               g.translate(-cameraX, -cameraY);
            }
            for (int i = carCount - 1; i >= 0; i--) {
               if (cars[i].onBridge) {
                  smokeSprites[i].draw(g);
                  carSprites[i].draw(g);
               }
            }
            for (int i = aiCount - 1; i >= 0; i--) {
               if (aiCars[i].onBridge) {
                  aiSprites[i].draw(g);
               }
            }
            // Houses and decor draw last, over all cars.
            for (int i = houseCount - 1; i >= 0; i--) {
               houseSprites[i].draw(g);
            }
            drawDecor(g);
            // Back to screen space for weather, blasts and the HUD.
            g.translate(cameraX, cameraY);
            drawWeather(g);
            g.setColor(0);
            drawBlasts(g);

            // The lap number counts from 1 and stops at 3. The banner needs a finished lap
            // (lapIndex > 0), lasts while lapBannerTicks is under 50, and shows the last finished
            // lap's time.
            int lap = cars[0].lapCount + 1;
            if (lap > 3) {
               lap = 3;
            }
            byte lapIndex = cars[0].lapCount;
            if (lapIndex > 0 && lapBannerTicks < 50) {
               String lapText = lap + "/" + 3;
               String label = lapText + " " + formatTime(lapTimes[lapIndex - 1]);
               g.setColor(0);
               g.fillRect(0, 0, font.measureText(label) + 4 + 18, 18);
               g.setColor(menuColours[3]);
               g.fillRect(17, 1, font.measureText(label) + 4, 16);
               font.drawText(g, label, 19, 1, 20);
               g.drawImage(lapBadge, 1, 1, 20);
            }

            // countdownStep stays non-negative until three ticks into the race, so the countdown
            // banner shows first. A police stop (raceStatus 3) shows its dialog with a page or
            // close label, and otherwise the HUD shows compass, place and speed.
            if (countdownStep != -1) {
               drawMenuFrame(g, 0, -999, 0);
               drawBottomBar(g, "", text[86]);
            } else if (raceStatus == 3) {
               int x = 24;
               int y = 30;
               drawBox(g, x, y, width - (x << 1), height - (y << 1), 15253504, 16767527, 16770673);
               drawMenuFrame(g, (width - dialogBox.width) >> 1, 40, 0);
               if (dialogBox.pageIndex < dialogBox.pageCount) {
                  drawBottomBar(g, text[94], "");
               } else {
                  drawBottomBar(g, text[65], "");
               }
            } else {
               g.setColor(menuColours[3]);
               // The compass image is the track direction at the player's next waypoint on its own
               // side, from computeTrackSegments.
               int compassWidth = compassImages[0].getWidth();
               g.drawImage(compassImages[wallSector[cars[0].side][cars[0].checkpointIndex % wallCount]],
                     width - compassWidth - 2, 2, 20);
               g.setColor(0);
               g.fillRect(0, height - 17, 50, 17);
               g.drawImage(hudFrame, 1, height - 16, 20);
               g.setColor(menuColours[3]);
               g.fillRect(16, height - 16, 33, 15);
               font.drawText(g, placeRank + "/" + carCount, 19, height - 17, 20);
               drawSpeedHud(g);
            }
         } else if (gameState == 18) {
            drawBackdrop(g);
            raceMenu.paint(g);
            drawStatusLine(g, raceMenu.values[raceMenu.selected], 3863647, text[65], text[66]);
         } else if (gameState == 23) {
            if (!confirmPending) {
               drawBackdrop(g);
               pauseMenu.paint(g);
               drawStatusLine(g, pauseMenu.values[pauseMenu.selected], 3863647, text[65], text[50]);
            } else {
               drawMessageScreen(g, text[65], text[50]);
            }
         } else if (gameState == 21) {
            drawBackdrop(g);
            optionsMenu.paint(g);
            drawStatusLine(g, optionsMenu.values[optionsMenu.selected], 3863647, text[65], text[42]);
         } else if (gameState == 19) {
            drawBackdrop(g);
            font.drawText(g, text[98], centerX - font.measureText(text[98]) / 2, 0, 20);
            int x = 64;
            int y = 48;
            drawGrid(g, x - 16, y - 8, 11, 15);
            Image temp = carFrames[carColours[selectedSlot]][frameIndex];
            int x3 = (width - temp.getWidth()) >> 1;
            int y2 = 80;
            g.drawImage(carGlow, x3 - 11, y2 - 11, 20);
            g.drawImage(temp, x3, y2, 20);
            g.drawImage(navLeft, 20, y2, 20);
            g.drawImage(navRight, width - 40, y2, 20);
            drawStatusLine(g, "", 3863647, text[65], "");
         } else if (gameState == 24) {
            drawBackdrop(g);
            if (mainSelector.getSelectedLabel().equals(text[mainMenuIds[4]])) {
               font.drawText(g, text[92], (width - font.measureText(text[92])) >> 1, 0, 20);
            } else {
               font.drawText(g, text[30], (width - font.measureText(text[30])) >> 1, 0, 20);
            }
            int x = 24;
            int y = 28;
            int width2 = width - (x << 1);
            int height2 = height - (y << 1);
            drawGrid(g, x - 12, y - 4, 17, 20);
            drawBox(g, x, y, width2, height2, 15253504, 16767527, 16770673);
            infoBox.alignment = 0;
            infoBox.paint(g, x + 7, y + 3);
            if (infoBox.pageIndex != infoBox.pageCount) {
               drawStatusLine(g, "", 3863647, text[94], text[15]);
            } else {
               drawStatusLine(g, "", 3863647, text[65], text[15]);
            }
         } else if (gameState == 14) {
            drawBackdrop(g);
            font.drawText(g, text[95], centerX - font.measureText(text[95]) / 2, 0, 20);
            // Shows track name and weather label, then the three prizes from prizeTable[track × 3
            // + place] with, on the right, the unlock status and cash.
            int fee = trackFees[trackIndex];
            int cash = money[selectedSlot];
            byte result = trackResults[selectedSlot][trackIndex];
            int x = 12;
            int y = 84;
            int ht = 17;
            int spacing = 21;
            int boxWidth = 66;
            int valueX = x + 82 + 4;
            String label;
            int labelWidth;
            if (wetFlags[trackIndex] == 1) {
               label = text[90];
               labelWidth = font.measureText(label);
               drawBox(g, x + 148 - labelWidth, y, labelWidth + 4, ht, 36540, 46318, 2870271);
            } else {
               label = text[91];
               labelWidth = font.measureText(label);
               drawBox(g, x + 148 - labelWidth, y, labelWidth + 4, ht, 12613632, 15898368, 16757041);
            }
            drawBox(g, x, y, 148 - labelWidth - 4, ht, 15253504, 16767527, 16770673);
            font.drawText(g, trackNames[trackIndex], x + 2, y, 20);
            font.drawText(g, label, x + 148 - labelWidth + 2, y, 20);

            int row = y + (spacing + 2);
            drawBox(g, x, row, 82, ht, 15253504, 16767527, 16770673);
            font.drawText(g, text[17], x + 2, row, 20);
            drawBox(g, x + 82 + 4, row, boxWidth, ht, 15253504, 16767527, 16770673);

            row += spacing;
            drawBox(g, x, row, 12, ht, 12613632, 15898368, 16757041);
            drawBox(g, x + 12 + 4, row, boxWidth, ht, 9671571, 16777215, 13158600);
            drawBox(g, x + 82 + 4, row, boxWidth, ht, 9671571, 16777215, 13158600);
            font.drawText(g, text[18], x + 2, row, 20);
            font.drawText(g, "" + prizeTable[trackIndex * 3 + 0], x + 76, row, 24);
            // Result -1 shows text[26] with the fee, 0 shows text[26] with text[21], and 1..3 show
            // text[67] with text[68 + result - 1].
            if (result == -1) {
               font.drawText(g, text[26], valueX + 2, row - spacing, 20);
               font.drawText(g, "" + fee, valueX + 64, row, 24);
            } else if (result == 0) {
               font.drawText(g, text[26], valueX + 2, row - spacing, 20);
               font.drawText(g, text[21], valueX + 2, row, 20);
            } else {
               font.drawText(g, text[67], valueX + 2, row - spacing, 20);
               font.drawText(g, "" + text[68 + result - 1], valueX + 2, row, 20);
            }

            row += spacing;
            drawBox(g, x, row, 12, ht, 12613632, 15898368, 16757041);
            drawBox(g, x + 12 + 4, row, boxWidth, ht, 9671571, 16777215, 13158600);
            drawBox(g, x + 82 + 4, row, boxWidth, ht, 15253504, 16767527, 16770673);
            font.drawText(g, text[19], x + 2, row, 20);
            font.drawText(g, text[3], valueX + 2, row, 20);
            font.drawText(g, "" + prizeTable[trackIndex * 3 + 1], x + 76, row, 24);

            row += spacing;
            drawBox(g, x, row, 12, ht, 12613632, 15898368, 16757041);
            drawBox(g, x + 12 + 4, row, boxWidth, ht, 9671571, 16777215, 13158600);
            drawBox(g, x + 82 + 4, row, boxWidth, ht, 9671571, 16777215, 13158600);
            font.drawText(g, text[20], x + 2, row, 20);
            font.drawText(g, "" + prizeTable[trackIndex * 3 + 2], x + 76, row, 24);
            // For a locked track the slot cannot afford, the cash blinks.
            if (result == -1) {
               if (fee <= cash || frameCounter < 4) {
                  font.drawText(g, "" + cash, valueX + 64, row, 24);
               }
            } else {
               font.drawText(g, "" + cash, valueX + 64, row, 24);
            }

            g.drawImage(navLeft, 20, 34, 20);
            g.drawImage(navRight, width - 40, 34, 20);
            g.drawImage(swatchImage, centerX - (swatchImage.getWidth() >> 1), 25, 20);

            String temp = statusText;
            // A fee above the cash puts text[74] before the records line.
            if (fee > cash && result == -1) {
               temp = text[74] + "  " + statusText;
            }
            drawStatusLine(g, temp, 3863647, text[65], text[50]);
         } else if (gameState == 13) {
            drawBackdrop(g);
            font.drawText(g, text[96], centerX - font.measureText(text[96]) / 2, 0, 20);
            int x = 12;
            int y = 32;
            int ht = 17;
            int spacing = 21;
            drawGrid(g, x + 4, y - 8, 19, 21);
            int row = 33;
            String label;
            int labelWidth;
            if (wetFlags[trackIndex] == 1) {
               label = text[90];
               labelWidth = font.measureText(label);
               drawBox(g, x + 148 - labelWidth, row, labelWidth + 4, ht, 36540, 46318, 2870271);
            } else {
               label = text[91];
               labelWidth = font.measureText(label);
               drawBox(g, x + 148 - labelWidth, row, labelWidth + 4, ht, 12613632, 15898368, 16757041);
            }
            drawBox(g, x, row, 148 - labelWidth - 4, ht, 15253504, 16767527, 16770673);
            font.drawText(g, trackNames[trackIndex], x + 2, row, 20);
            font.drawText(g, label, x + 148 - labelWidth + 2, row, 20);

            row = 69;
            drawBox(g, x, row, 132, ht, 15253504, 16767527, 16770673);
            int badgeWidth = bestBadge.getWidth();
            // Either new-record flag blinks bestBadge at the right end of the row.
            if (newBestTotal && frameCounter < 4) {
               g.drawImage(bestBadge, width - badgeWidth - x, row, 20);
            }
            font.fixedDigits = true;
            if (newBestLap && frameCounter < 4) {
               g.drawImage(bestBadge, width - badgeWidth - x, row, 20);
            }
            font.drawText(g, text[5], x + 1, row, 20);
            String lapText = formatTime(lapTimes[bestLapIndex]);
            int lapX = 92;
            // A stopped race's time is text[77], shifted 25 px right.
            if (lapText.equals(text[77])) {
               lapX += 25;
            }
            font.drawText(g, lapText, lapX, row, 24);

            row += ht + 4;
            drawBox(g, x, row, 132, ht, 9671571, 16777215, 13158600);
            String totalText = formatTime(bestTotalTime);
            font.drawText(g, text[9], x + 1, row, 20);
            int totalX = 92;
            if (totalText.equals(text[77])) {
               totalX += 25;
            }
            font.drawText(g, totalText, totalX, row, 24);
            font.fixedDigits = false;

            row += ht + 18;
            drawBox(g, x, row, 152, ht << 1, 15253504, 16767527, 16770673);
            // The place is currentStage + 1.
            font.drawText(g, (currentStage + 1) + "." + text[7], x + 1, row, 20);
            font.drawText(g, "" + pendingPrize, width - 15, row, 24);
            row += ht;
            font.drawText(g, text[8], x + 1, row, 20);
            font.drawText(g, "" + pendingBonus, width - 15, row, 24);

            row += ht + 4;
            drawBox(g, x, row, 152, ht, 9671571, 16777215, 13158600);
            font.drawText(g, text[9], x + 1, row, 20);
            font.drawText(g, "" + money[selectedSlot], width - 15, row, 24);
            drawStatusLine(g, statusText, 3863647, text[65], "");
         } else if (gameState == 22) {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            drawStatusLine(g, text[27], 3863647, text[65], "");
         } else if (gameState == 16) {
            g.setClip(0, 0, width, height);
            g.setColor(16724736);
            g.fillRect(0, 0, width, height);
            if (nameConfirm) {
               drawMessageScreen(g, text[65], text[50]);
            } else {
               drawBackdrop(g);
               driverMenu.paint(g);
               // == works because the menu labels are the same String objects as text.
               if (mainSelector.getSelectedLabel() == text[mainMenuIds[1]]) {
                  drawStatusLine(g, " " + text[3] + ": " + money[driverMenu.selected], 3863647, text[65],
                        text[66]);
               } else {
                  drawStatusLine(g, "", 3863647, text[65], text[66]);
               }
            }
         } else if (gameState == 15) {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            drawBackdrop(g);
            font.drawText(g, text[2], centerX - font.measureText(text[2]) / 2, 0, 20);
            int x = 24;
            int y = 30;
            int width2 = width - (x << 1);
            int height2 = height - (y << 1);
            drawGrid(g, x - 12, y - 4, 17, 20);
            drawBox(g, x, y, width2, height2, 15253504, 16767527, 16770673);
            drawMenuFrame(g, (width - dialogBox.width) >> 1, 40, 4);
            int spacing = 20;
            // Three letter boxes 20 px apart start one spacing left of centre; the box with focus
            // gets a highlight and up and down markers.
            int x2 = centerX - spacing * 1 - 3;
            int y2 = 146;
            g.drawImage(leftArrowIcon, x2 - 14, y2 + 2, 20);
            g.drawImage(rightArrowIcon, x2 + 3 * spacing - 5, y2 + 2, 20);
            for (int loop = 0; loop < 3; loop++) {
               if (letterBox == loop) {
                  g.setColor(16750848);
                  g.fillRect(x2 - 6 + loop * spacing, y2, 18, 19);
                  g.drawImage(upMarker, x2 - 4 + loop * spacing, y2 - 8, 20);
                  g.drawImage(downMarker, x2 - 4 + loop * spacing, y2 + 21, 20);
               }
               font.drawText(g, "" + letters[letterSlots[loop]], spacing * loop + x2 + 2, y2 + 1, 17);
            }
            drawStatusLine(g, text[63], 3863647, text[65], text[66]);
         } else if (gameState == 10) {
            // The three loading states light the indicators in the order 2, 0, 1.
            drawSplash(g, 2);
         } else if (gameState == 27) {
            drawSplash(g, 0);
         } else if (gameState == 11) {
            drawSplash(g, 1);
         } else if (gameState == 30) {
            drawBackdrop(g);
            font.drawText(g, text[92], (width - font.measureText(text[92])) >> 1, 0, 20);
            int x = 24;
            int y = 28;
            drawBox(g, x, y + 8, width - (x << 1), height - (y << 1), 15253504, 16767527, 16770673);
            infoBox.alignment = 0;
            infoBox.paint(g, x + 7, y + 3 + 8);
            g.setColor(10016082);
            g.fillRect(0, logoRight.getHeight(), 9, height);
            g.fillRect(width - 9, logoRight.getHeight(), 9, height);
            g.drawImage(logoBottom, 0, height - logoBottom.getHeight(), 20);
         } else if (gameState == 25) {
            g.setColor(0);
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            g.setClip(0, 0, width, 14);
            drawBackdrop(g);
            int x = 24;
            int y = 30;
            int width2 = width - (x << 1);
            int height2 = height - (y << 1);
            drawGrid(g, x - 12, y - 4, 17, 20);
            drawBox(g, x, y, width2, height2, 15253504, 16767527, 16770673);
            drawMenuFrame(g, (width - dialogBox.width) >> 1, 40, 1);
            font.drawText(g, text[85], centerX - font.measureText(text[85]) / 2, 0, 20);
            if (dialogBox.pageIndex < dialogBox.pageCount) {
               drawBottomBar(g, text[94], "");
            } else {
               drawBottomBar(g, text[65], "");
            }
         } else if (gameState == 26) {
            g.setColor(0);
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            drawBackdrop(g);
            font.drawText(g, text[85], centerX - font.measureText(text[85]) / 2, 0, 20);
            // Three logo parts side by side, centred on three widths of logoImage.
            int x = (width - logoImage.getWidth() * 3) >> 1;
            int y = 30;
            g.drawImage(logoLeftPart, x, y, 20);
            g.drawImage(logoCentre, x + logoLeftPart.getWidth(), y, 20);
            g.drawImage(logoImage, x + logoLeftPart.getWidth() + logoImage.getWidth(), y, 20);
            int x2 = 12;
            int y2 = 92;
            drawBox(g, x2, y2, width - (x2 << 1), 95, 15253504, 16767527, 16770673);
            drawMenuFrame(g, x2, y2 + 8, 2);
            if (dialogBox.pageIndex < dialogBox.pageCount) {
               drawBottomBar(g, text[94], "");
            } else {
               drawBottomBar(g, text[65], "");
            }
         } else if (gameState == 17) {
            drawBackdrop(g);
            upgradeMenu.paint(g, frameCounter);
            g.drawImage(navLeft, 20, 50, 20);
            g.drawImage(navRight, width - 40, 50, 20);
            font.drawText(g, text[40], centerX - font.measureText(text[40]) / 2, 0, 20);
            if (upgradeMenu.index == upgradeMenu.count - 1) {
               drawStatusLine(g, text[16], 3863647, text[65], text[42]);
            } else {
               drawStatusLine(g, text[upgradeTitleIds[upgradeMenu.index]], 3863647, text[65], text[42]);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public void drawSplash(Graphics g, int order) {
      // order picks which indicator icon is drawn, raised 7 px; for orders above 0 the previous
      // indicator's area is painted black first.
      drawBackdrop(g);
      g.setColor(0);
      g.setClip(0, 0, width, height);
      g.fillRect(10, 25, width - 20, height);
      g.drawImage(titleLogo, (width - titleLogo.getWidth()) >> 1, 20, 20);
      g.setColor(10016082);
      g.fillRect(0, logoRight.getHeight(), 9, height);
      g.fillRect(width - 9, logoRight.getHeight(), 9, height);
      g.drawImage(logoBottom, 0, height - logoBottom.getHeight(), 20);
      if (order > 0) {
         g.setColor(0);
         g.fillRect(selectorX[order - 1], selectorY[order - 1], selectorIcons[order - 1].getWidth(),
               selectorIcons[order - 1].getHeight());
      }
      g.drawImage(selectorIcons[order], selectorX[order], selectorY[order] - 7, 20);
   }

   public void drawGrid(Graphics g, int x, int y, int tilesWide, int tilesHigh) {
      // Draws a 1-px line every 8 px, vertical lines tilesHigh - 1 cells long and horizontal ones
      // tilesWide - 1 cells long. drawGrid(g, 0, 0, 8, 8) gives eight lines each way, each 56 px
      // long.
      int tileSize = 8;
      g.setColor(2565927);
      for (int loop = tileSize * tilesWide; loop > 0; loop -= tileSize) {
         g.fillRect(x + loop - tileSize, y, 1, tileSize * (tilesHigh - 1));
      }
      for (int loop = tileSize * tilesHigh; loop > 0; loop -= tileSize) {
         g.fillRect(x, y + loop - tileSize, tileSize * (tilesWide - 1), 1);
      }
   }

   public void drawSpeedHud(Graphics g) {
      int boxWidth = speedBox.getWidth();
      int boxHeight = speedBox.getHeight();
      int x = width - boxWidth;
      int y = height - boxHeight;
      g.drawImage(speedBox, x, y, 20);
      // level is the speed in sixths of getMaxSpeed() - 5: with a maximum of 65, speed 30 gives 30
      // × 6 / 60 = 3. Speeds from max - 5 upward give 6 or more and draw no icon.
      int level = cars[0].speed * 6 / (cars[0].getMaxSpeed() - 5);
      if (level < 6) {
         g.drawImage(speedIcons[level], x + speedIconOffsets[level], y + 5, 20);
      }
   }

   public void drawBottomBar(Graphics g, String left, String right) {
      // Each label gets a box sized to its text at the bottom corners; an empty label draws
      // nothing.
      int barHeight = 16;
      int leftWidth = font.measureText(left);
      if (leftWidth > 0) {
         drawBox(g, 1, height - barHeight - 1, leftWidth + 4, barHeight, 9671571, 11645361, 13158600);
         font.drawText(g, left, 3, height - barHeight - 2, 20);
      }
      int rightWidth = font.measureText(right);
      if (rightWidth > 0) {
         drawBox(g, width - rightWidth - 5, height - barHeight - 1, rightWidth + 4, barHeight, 9671571, 11645361,
               13158600);
         font.drawText(g, right, width - (rightWidth + 2), height - barHeight - 2, 20);
      }
   }

   public void drawMessageScreen(Graphics g, String left, String right) {
      // A red-edged box with messageBox below the logo, the screen title text[97], and the soft
      // key labels.
      drawBackdrop(g);
      int x = 24;
      int y = 30;
      int width2 = width - (x << 1);
      int height2 = height - (y << 1);
      drawBox(g, x, y, width2, height2, 11084322, 16711680, 16476521);
      drawMenuFrame(g, ((width - messageBox.width) >> 1) - 12, 40, 5);
      font.drawText(g, text[97], centerX - font.measureText(text[97]) / 2, 0, 20);
      drawStatusLine(g, "", 3863647, text[65], text[50]);
   }

   // follows the player's car, leading it in the direction of travel
   public void updateCamera() {
      // Builds a look-ahead from the player's velocity in 1/128-px units, like fineX. scale is
      // clampX divided by tuning[0] >> 7: with tuning[0] 1000 that is 7, so clampX 8192 gives
      // 1170, and velX 896 gives 896 × 1170 >> 7 = 8190.
      short velX = cars[0].velX;
      short velY = cars[0].velY;
      int scaleX = clampX / (cars[0].tuning[0] >> 7);
      int scaleY = clampY / (cars[0].tuning[0] >> 7);
      int targetX = velX * scaleX >> 7;
      int targetY = velY * scaleY >> 7;
      // (target + 15 × old) >> 4 moves the look-ahead one sixteenth of the way to the target per
      // call; the result is then limited to ±clampX.
      int smoothX = targetX + 15 * camVelX >> 4;
      int smoothY = targetY + 15 * camVelY >> 4;
      int limitedX = smoothX > clampX ? clampX : smoothX < -clampX ? -clampX : smoothX;
      int limitedY = smoothY > clampY ? clampY : smoothY < -clampY ? -clampY : smoothY;
      camVelX = limitedX;
      camVelY = limitedY;
      // The view centres the car's pixel position, adds the look-ahead in whole pixels, and is
      // held within 0..camMax on each axis.
      cameraX = (cars[0].fineX >> 7) - centerX;
      cameraY = (cars[0].fineY >> 7) - centerY;
      cameraX += limitedX >> 7;
      cameraY += limitedY >> 7;
      cameraX = cameraX < camMinX ? 0 : cameraX > camMaxX ? camMaxX : cameraX;
      cameraY = cameraY < camMinY ? 0 : cameraY > camMaxY ? camMaxY : cameraY;
   }

   public void drawDecor(Graphics g) {
      for (int loop = decorTotal - 1; loop >= 0; loop--) {
         decorSprites[loop].draw(g);
      }
   }

   public void drawWeather(Graphics g) {
      // Type 0 draws short vertical streaks; types 1 and 2 draw slanted lines.
      switch (weatherType) {
         case 0: {
            g.setColor(10671316);
            int count = particleCount;
            while (--count >= 0) {
               g.fillRect(particleX[count], particleY[count], 1, 4);
            }
            break;
         }
         case 1: {
            g.setColor(10671316);
            int count = particleCount;
            while (--count >= 0) {
               g.drawLine(particleX[count], particleY[count], particleX[count] - 1, particleY[count] + 3);
            }
         }
         // falls through
         case 2: {
            g.setColor(10671316);
            int count = particleCount;
            while (--count >= 0) {
               g.drawLine(particleX[count], particleY[count], particleX[count] - 1, particleY[count] + 3);
            }
            break;
         }
         default:
            break;
      }
   }

   public void setupWeather(int stage) {
      // activateObjects runs on every track; only the weather part depends on wetFlags.
      activateObjects(stage);
      // Weather applies only to tracks with wetFlags 1. Later stages add more particles and more
      // grip loss (1, 1, 2), which adds up on each call.
      if (wetFlags[trackIndex] == 1) {
         switch (stage) {
            case 0:
               weatherType = 0;
               initParticles(0, 8);
               particleCount = 8;
               for (int loop = carCount - 1; loop >= 0; loop--) {
                  cars[loop].gripLoss++;
               }
               break;
            case 1:
               weatherType = 1;
               initParticles(-3, 12);
               particleCount = 16;
               for (int loop = carCount - 1; loop >= 0; loop--) {
                  cars[loop].gripLoss++;
               }
               break;
            case 2:
               weatherType = 1;
               initParticles(-4, 16);
               particleCount = 32;
               for (int loop = carCount - 1; loop >= 0; loop--) {
                  cars[loop].gripLoss += 2;
               }
               break;
            default:
               break;
         }
      }
   }

   public void activateObjects(int stage) {
      for (int loop = staticCount - 1; loop >= 0; loop--) {
         // Only objects with a nonzero stage are switched on. Kind 53 switches only in the first
         // race mode, 68 always, 54 only at exactly stage + 1, and others at stage + 1 or later.
         // Kind 52 gets active set but stays unanimated.
         if (staticObjects[loop].stage > 0) {
            if (staticObjects[loop].kind == 53) {
               if (raceMenu.selected == 0) {
                  staticObjects[loop].active = 1;
                  staticSprites[loop].animated = true;
               }
            } else if (staticObjects[loop].kind == 68) {
               staticObjects[loop].active = 1;
               staticSprites[loop].animated = true;
            } else if (staticObjects[loop].kind == 54) {
               if (staticObjects[loop].stage == stage + 1) {
                  staticObjects[loop].active = 1;
                  staticSprites[loop].animated = true;
               }
            } else if (staticObjects[loop].stage >= stage + 1) {
               staticObjects[loop].active = 1;
               if (staticObjects[loop].kind != 52) {
                  staticSprites[loop].animated = true;
               }
            }
         }
      }
   }

   public void repaintAndYield() {
      // serviceRepaints makes the pending paint finish before returning, so each tick's frame is
      // drawn before the next tick changes state.
      Thread.yield();
      repaint();
      serviceRepaints();
   }

   public void initParticles(int dx, int dy) {
      // All 32 slots are seeded; Math.abs(nextInt() % width) lies in 0..width-1.
      particleDx = dx;
      particleDy = dy;
      int loop = 32;
      while (--loop >= 0) {
         particleX[loop] = Math.abs(random.nextInt() % width);
         particleY[loop] = Math.abs(random.nextInt() % height);
      }
   }

   public void updateParticles() {
      // Particles drift by the current step; leaving sideways wraps to the other edge, and leaving
      // above or below respawns at a random point.
      int count = particleCount;
      while (--count >= 0) {
         particleX[count] += particleDx;
         particleY[count] += particleDy;
         int x = particleX[count];
         int y = particleY[count];
         if (x < 0) {
            particleX[count] = width;
         } else if (x > width) {
            particleX[count] = 0;
         }
         if (y >= 0 && y <= height) {
            continue;
         }
         particleX[count] = Math.abs(random.nextInt() % width);
         particleY[count] = Math.abs(random.nextInt() % height);
      }
   }

   public void addDecor(int index, byte kind, short x, short y, int total) {
      // Index 0 allocates the array for the whole list, so calls must start at 0 and go in order.
      // Upper-layer tracks use decorImagesUpper, others decorImages.
      if (index == 0) {
         decorSprites = new Sprite[total];
      }
      if (upperLayer) {
         decorSprites[index] = new Sprite(decorImagesUpper[kind], decorImagesUpper[kind].getWidth(),
               decorImagesUpper[kind].getHeight());
      } else {
         decorSprites[index] = new Sprite(decorImages[kind], decorImages[kind].getWidth(),
               decorImages[kind].getHeight());
      }
      decorSprites[index].setPosition(x, y);
      decorSprites[index].animated = true;
      decorCount = index + 1;
   }

   public void sleep(int millis) {
      // 0 yields instead of sleeping; an interrupt is ignored.
      try {
         if (millis == 0) {
            Thread.yield();
         } else {
            Thread.sleep(millis);
         }
      } catch (Exception ex) {
      }
   }

   public static void initEffects() {
      // Marks all four effect slots free.
      effectX = new int[4];
      effectY = new int[4];
      effectFrame = new byte[4];
      byte loop = 4;
      while (true) {
         loop--;
         if (loop < 0) {
            return;
         }
         effectX[loop] = -1;
      }
   }

   public static void addEffect(int x, int y) {
      // Takes the highest free slot; when all four are busy the effect is dropped.
      int loop = 4;
      while (--loop >= 0) {
         if (effectX[loop] == -1) {
            effectX[loop] = x;
            effectY[loop] = y;
            effectFrame[loop] = 0;
            return;
         }
      }
   }

   public static void drawBlasts(Graphics g) {
      // Each paint advances a blast one frame, and after frames 0..3 its slot is freed.
      int loop = 4;
      while (--loop >= 0) {
         if (effectX[loop] != -1) {
            drawBlast(g, effectX[loop], effectY[loop], effectFrame[loop]);
            effectFrame[loop]++;
            if (effectFrame[loop] == 4) {
               effectX[loop] = -1;
            }
         }
      }
   }

   public static void drawBlast(Graphics g, int x, int y, byte frame) {
      // Each of six parts reads a 4-byte rectangle (dx, dy, w, h) at (part + frame) × 4, so a part
      // uses the next part's rectangle on the next frame; part 2 on frame 1 reads offset 12. dx 99
      // draws nothing.
      for (int part = 0; part < 6; part++) {
         int offset = (part << 2) + (frame << 2);
         byte dx = blastRects[offset + 0];
         if (dx != 99) {
            byte dy = blastRects[offset + 1];
            byte w = blastRects[offset + 2];
            byte h = blastRects[offset + 3];
            g.setColor(blastColours[blastColourIndex[part][frame]]);
            g.fillRect(x + dx, y + dy, w, h);
         }
      }
   }

   public void drawTrails(Graphics g) {
      // Joins consecutive points of the player's two trail lists: trailIndex points make
      // trailIndex - 1 segments, and fewer than two points draw none.
      g.setColor(2960685);
      byte length = (byte) (cars[0].trailIndex - 1);
      for (byte loop = 0; loop < length; loop++) {
         g.drawLine(cars[0].trailX1[loop], cars[0].trailY1[loop], cars[0].trailX1[loop + 1],
               cars[0].trailY1[loop + 1]);
         g.drawLine(cars[0].trailX2[loop], cars[0].trailY2[loop], cars[0].trailX2[loop + 1],
               cars[0].trailY2[loop + 1]);
      }
   }

   public void createCars() {
      // Racer kind 1 is the player, 2 the rivals and 3 the police; markCrashed tests kind 1. Each
      // object table has 60 cells.
      random = new Random();
      cars = new Racer[carCount];
      cars[0] = new Racer(this, (byte) 0, (byte) 1);
      for (byte loop = 1; loop < carCount; loop++) {
         cars[loop] = new Racer(this, loop, (byte) 2);
      }
      aiCars = new Racer[aiCount];
      for (byte loop = 0; loop < aiCount; loop++) {
         aiCars[loop] = new Racer(this, loop, (byte) 3);
      }
      staticObjects = new TileCell[60];
      dynamicObjects = new TileCell[60];
      lapTimes = new long[3];
   }

   public void resolveCollisions() {
      // Each pair is tested once because sub starts after loop. A finished car or one with
      // crashTicks left is skipped as the first of a pair; a crashing car is also skipped as the
      // second. Only cars on the same level (equal onBridge) can touch.
      for (byte loop = 0; loop < carCount; loop++) {
         if (!cars[loop].finished && cars[loop].crashTicks <= 0) {
            for (byte sub = (byte) (loop + 1); sub < carCount; sub++) {
               if (cars[loop].onBridge == cars[sub].onBridge && cars[sub].crashTicks <= 0) {
                  collideCars(cars[loop], cars[sub]);
               }
            }
         }
      }
   }

   /**
    * Police cars only collide with their neighbour in the array. Any police car touching the player
    * sets chasePhase 3, which stops the race 50 ticks later.
    */
   public void updateAiCollisions() {
      for (byte loop = 0; loop < aiCount - 1; loop++) {
         collideCars(aiCars[loop], aiCars[loop + 1]);
      }
      for (byte loop = 0; loop < aiCount; loop++) {
         // The phase check means each police car triggers the stop at most once.
         if (collideCars(aiCars[loop], cars[0]) && aiCars[loop].phase != 3) {
            chasePhase = 3;
            aiCars[loop].phase = 3;
         }
      }
   }

   public boolean collideCars(Racer carN, Racer carM) {
      // A cheap test first: squared centre distance under 440, about 21 px. Then each edge of one
      // car's rotated box, with corners from cornerDx and cornerDy at heading × 4 + corner, is
      // tested against each edge of the other. The first crossing pair settles the hit and returns
      // true.
      int x1 = carN.tileX;
      int y1 = carN.tileY;
      byte headingN = carN.heading;
      int x2 = carM.tileX;
      int y2 = carM.tileY;
      byte headingM = carM.heading;
      int difX = x1 - x2;
      int difY = y1 - y2;
      int metricDist = difX * difX + difY * difY;
      if (metricDist < 440) {
         // test each edge of one car's box against each edge of the other
         for (byte edgeN = 0; edgeN < 4; edgeN++) {
            for (byte edgeM = 0; edgeM < 4; edgeM++) {
               int baseN = headingN << 2;
               int baseM = headingM << 2;
               int nextN = (edgeN + 1) % 4;
               int nextM = (edgeM + 1) % 4;
               if (segmentsCross(x1 + cornerDx[baseN + edgeN], y1 + cornerDy[baseN + edgeN],
                     x1 + cornerDx[baseN + nextN], y1 + cornerDy[baseN + nextN],
                     x2 + cornerDx[baseM + edgeM], y2 + cornerDy[baseM + edgeM],
                     x2 + cornerDx[baseM + nextM], y2 + cornerDy[baseM + nextM])) {
                  // The push runs along the centre line, scaled by 1/distance²: (dif << 6) / dist²
                  // × 60. With difX and difY both 10, dist² is 200, 640 / 200 = 3, and dx is 180
                  // fine units, about 1.4 px. Dividing first makes a small difference on one axis
                  // give 0 on that axis.
                  int mx = difX << 6;
                  int my = difY << 6;
                  int dx = mx / Math.max(metricDist, 1) * 60;
                  int dy = my / Math.max(metricDist, 1) * 60;
                  // Each car's bearing to the other, relative to its own heading, picks front,
                  // back or side. One car's front meeting the other's back is a ram; anything else
                  // is a mutual crash.
                  int azimuthN = Racer.headingTo(carN.fineX, carN.fineY, Racer.dirTableX[carN.heading],
                        Racer.dirTableY[carN.heading], carM.fineX, carM.fineY);
                  int azimuthM = Racer.headingTo(carM.fineX, carM.fineY, Racer.dirTableX[carM.heading],
                        Racer.dirTableY[carM.heading], carN.fineX, carN.fineY);
                  short outcomeN = collisionOutcome(azimuthN);
                  short outcomeM = collisionOutcome(azimuthM);
                  carN.fineX += dx;
                  carN.fineY += dy;
                  carM.fineX -= dx;
                  carM.fineY -= dy;
                  if (outcomeN == 0 && outcomeM == 1) {
                     applyRamHit(carN, carM);
                  } else if (outcomeN == 1 && outcomeM == 0) {
                     applyRamHit(carM, carN);
                  } else {
                     applyCrash(carN, carM);
                  }
                  return true;
               }
            }
         }
      }
      return false;
   }

   public void applyRamHit(Racer carN, Racer carM) {
      // carN is the car whose front hit. carM gets a quarter of carN's velocity as a kick and carN
      // keeps a quarter of its own: velX 400 gives carM 100 and leaves carN at 100.
      carM.kickX += carN.velX >> 2;
      carM.kickY += carN.velY >> 2;
      carN.velX >>= 2;
      carN.velY >>= 2;
      markCrashed(carM, 1);
      markCrashed(carN, 2);
   }

   public void applyCrash(Racer carN, Racer carM) {
      // Each car halves its speed and takes half of the other's old velocity as a kick; vx and vy
      // keep carN's velocity from before it is halved. carN at 400 against a still carM ends at
      // 200 with kick 0, and carM at 0 with kick 200.
      short vx = carN.velX;
      short vy = carN.velY;
      carN.velX >>= 1;
      carN.velY >>= 1;
      carN.kickX = (short) (carM.velX >> 1);
      carN.kickY = (short) (carM.velY >> 1);
      carM.velX >>= 1;
      carM.velY >>= 1;
      carM.kickX = (short) (vx >> 1);
      carM.kickY = (short) (vy >> 1);
      markCrashed(carM, 1);
      markCrashed(carN, 1);
   }

   public void markCrashed(Racer car, int intensity) {
      // Only the player's car (kind 1) reacts, by coasting.
      if (car.kind == 1) {
         car.coasting = true;
      }
   }

   // 0 = hit at the front, 1 = at the back, 2 and 3 = at the sides
   public short collisionOutcome(int azimuth) {
      // Azimuths below 0, or 360 and above, end up returning 0.
      if (azimuth >= 0 && azimuth < 55) {
         return 0;
      }
      if (azimuth >= 55 && azimuth < 125) {
         return 2;
      }
      if (azimuth >= 125 && azimuth < 235) {
         return 1;
      }
      if (azimuth >= 235 && azimuth < 305) {
         return 3;
      }
      if (azimuth >= 305 && azimuth < 360) {
         return 0;
      }
      return 0;
   }

   /**
    * True when neither segment has both ends strictly on one side of the other's line; touching or
    * overlapping counts because a product of 0 passes. Collinear segments that do not overlap give
    * two results of the same sign and fail.
    */
   public static boolean segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      return orientation(x1, y1, x2, y2, x3, y3) * orientation(x1, y1, x2, y2, x4, y4) <= 0
            && orientation(x3, y3, x4, y4, x1, y1) * orientation(x3, y3, x4, y4, x2, y2) <= 0;
   }

   public static int orientation(int x1, int y1, int x2, int y2, int px, int py) {
      // Sign of the cross product of (p2 - p1) and (p - p1). When the three points are collinear,
      // 0 means p lies between p1 and p2 inclusive, 1 beyond p2, and -1 behind p1.
      int dx1 = x2 - x1;
      int dy1 = y2 - y1;
      int dx2 = px - x1;
      int dy2 = py - y1;
      if (dx1 * dy2 > dy1 * dx2) {
         return 1;
      }
      if (dx1 * dy2 < dy1 * dx2) {
         return -1;
      }
      if (dx1 * dx2 >= 0 && dy1 * dy2 >= 0) {
         if (dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2) {
            return 1;
         }
         return 0;
      }
      return -1;
   }

   public byte countCarsAhead() {
      // The rank counts down from carCount. Each rival is behind if it has passed fewer
      // checkpoints, or the same number but is no nearer than the player to that side-0 waypoint.
      // Ties go to the player, and the leader gets 1.
      byte sum = carCount;
      for (int loop = carCount - 1; loop > 0; loop--) {
         if (cars[0].checkpointIndex > cars[loop].checkpointIndex) {
            sum--;
         } else if (cars[0].checkpointIndex == cars[loop].checkpointIndex) {
            int count = cars[0].checkpointIndex % wallCount;
            short cp1X = wallX[0][count];
            short cp1Y = wallY[0][count];
            if (distanceSquared(cars[0].tileX, cars[0].tileY, cp1X, cp1Y)
                  <= distanceSquared(cars[loop].tileX, cars[loop].tileY, cp1X, cp1Y)) {
               sum--;
            }
         }
      }
      return sum;
   }

   // lines the cars up on the starting grid
   public void placeCars() {
      // Lines up all six grid places inside area 0 in fine units (1/128 px); area values are 8-px
      // units, so << 10 is × 8 × 128. A horizontal area fixes y: cars alternate between one and
      // two thirds of the x span, 4200 fine units (about 33 px) apart in y, heading 12 or 4. A
      // vertical area fixes x and stacks along it, heading 0 or 8, with the stride's sign
      // following direction.
      currentStage = 0;
      int stride = 4200;
      int toggle2 = 0;
      int dir;
      if (areaHorizontal[0]) {
         int span = areaEnd[0] - areaStart[0];
         byte fixed = areaFixed[0];
         int toggle = 1;
         if (areaDirection[0]) {
            dir = 12;
         } else {
            dir = 4;
         }
         for (int loop = 5; loop >= 0; loop--) {
            int posX = ((areaStart[0] + (1 + toggle) * span / 3) << 10) + 1024;
            cars[loop].setPosition(posX, (fixed << 10) + (6 - loop) * stride);
            toggle = (toggle + 1) % 2;
         }
      } else {
         int span = areaEnd[0] - areaStart[0];
         byte fixed = areaFixed[0];
         if (!areaDirection[0]) {
            stride = -stride;
            dir = 0;
         } else {
            dir = 8;
         }
         for (int loop = 5; loop >= 0; loop--) {
            int posX = (fixed << 10) + (carCount - loop) * stride;
            int posY = (areaStart[0] + (1 + toggle2) * span / 3) << 10;
            cars[loop].setPosition(posX, posY);
            toggle2 = (toggle2 + 1) % 2;
         }
      }
      // Every car gets the grid heading and resetPosition; police cars are reset and hidden until
      // placeAiCars shows them.
      for (int loop = 5; loop >= 0; loop--) {
         cars[loop].heading = (byte) dir;
         cars[loop].resetPosition();
      }
      for (int loop = aiCount - 1; loop >= 0; loop--) {
         aiCars[loop].resetPosition();
         aiSprites[loop].animated = false;
      }
   }

   public void recordLapTime() {
      // Skipped for a police stop. Otherwise it sums the three laps and keeps the shortest, where
      // ties keep the higher lap index. A record of 0 means none yet. Each new record stores the
      // slot's driver name and sets one of the two flags the results screen blinks on. statusText
      // is rebuilt either way.
      bestLapIndex = 0;
      newBestLap = false;
      newBestTotal = false;
      long bestLap = 0L;
      long total = 0L;
      if (lapTimes[0] != -1L) {
         for (byte loop = 2; loop >= 0; loop--) {
            total += lapTimes[loop];
            if (bestLap == 0L || bestLap > lapTimes[loop]) {
               bestLap = lapTimes[loop];
               bestLapIndex = loop;
            }
         }
         long recordLap = bestTimes[trackIndex][0];
         long recordTotal = bestTimes[trackIndex][1];
         if (recordLap == 0L || bestLap < recordLap) {
            bestTimes[trackIndex][0] = bestLap;
            lapDrivers[trackIndex][0] = driverNames[selectedSlot];
            newBestTotal = true;
         }
         if (recordTotal == 0L || total < recordTotal) {
            bestTimes[trackIndex][1] = total;
            lapDrivers[trackIndex][1] = driverNames[selectedSlot];
            newBestLap = true;
         }
      }
      statusText = "";
      statusText += text[5] + " " + bestTime(trackIndex, 0) + " " + bestDriver(trackIndex, 0) + "     ";
      statusText += text[6] + " " + bestTime(trackIndex, 1) + " " + bestDriver(trackIndex, 1);
   }

   public int distanceSquared(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      return dx * dx + dy * dy;
   }

   public static int randomBelow(int limit) {
      // Result is 0..limit-1; limit 0 throws.
      return Math.abs(random.nextInt() % limit);
   }

   // draws the scrolling status text between the two soft key labels
   private void drawStatusLine(Graphics g, String message, int colour, String left, String right) {
      // Clips to the bottom 18 px. The text moves left 3 px per paint and restarts at the right of
      // the free space when its end passes textLeft or forceRedraw is set: with textLeft 50 and a
      // 100-px text, it restarts once scrollX drops below -50. An empty right label reserves only
      // 1 px.
      g.setClip(0, height - 18, width, 18);
      int leftWidth = font.measureText(left) + 8;
      int rightWidth = font.measureText(right) + 8;
      if (right.equals("")) {
         rightWidth = 1;
      }
      int textWidth = font.measureText(message);
      int space = width - leftWidth - rightWidth;
      int lineHeight = font.getLineHeight();
      int textLeft = leftWidth + 2;
      int textTop = height - font.getLineHeight();
      scrollX -= 2;
      if (--scrollX < textLeft - textWidth || forceRedraw) {
         scrollX = textLeft + space;
         forceRedraw = false;
      }
      drawBox(g, textLeft - 1, textTop, width - leftWidth - rightWidth - 2, 16, 7910197, 10016082, 12383101);
      g.setClip(0, height - 18, width, 18);
      systemFont.drawText(g, message, scrollX, textTop + (lineHeight >> 2) - 2, 20);
      drawBottomBar(g, left, right);
   }

   public void updateCarFrames() {
      // Smoke shows while slipTimer is positive, flipping between its two frames each tick at a
      // per-heading offset from spriteDx and spriteDy; otherwise it is hidden and rewound.
      for (int loop = 0; loop < carCount; loop++) {
         if (cars[loop].slipTimer > 0) {
            byte dir = cars[loop].heading;
            int frame = (smokeSprites[loop].currentFrame + 1) % 2;
            smokeSprites[loop].currentFrame = frame;
            smokeSprites[loop].animated = true;
            smokeSprites[loop].setPosition(cars[loop].tileX + spriteDx[dir], cars[loop].tileY + spriteDy[dir]);
         } else {
            smokeSprites[loop].animated = false;
            smokeSprites[loop].currentFrame = 0;
         }
      }
   }

   public static void initMidi() {
      // Class.forName probes for the media API; without it every sound goes to SoundPlayer. The
      // first midiCount tunes get realized and prefetched players up front. Any failure while
      // building them turns MIDI off entirely, and playTrack then sends every index to
      // SoundPlayer.
      boolean hasMedia = false;
      try {
         Class.forName("javax.microedition.media.Manager");
         hasMedia = true;
      } catch (Exception ex) {
      }
      midiReady = hasMedia;
      try {
         SoundPlayer.load(ResourceFile.readEntries("/TUNES.dat"));
      } catch (Exception ex) {
      }
      if (midiReady) {
         try {
            midiPlayers = new Player[midiCount];
            for (int loop = 0; loop < midiCount; loop++) {
               System.gc();
               ByteArrayInputStream stream = new ByteArrayInputStream(readMidi(loop));
               midiPlayers[loop] = Manager.createPlayer(stream, "audio/midi");
               midiPlayers[loop].realize();
               midiPlayers[loop].prefetch();
               stream.close();
            }
         } catch (Exception ex) {
            midiReady = false;
            System.out.println("Midi loading failed");
         }
      }
   }

   public static byte[] readMidi(int index) {
      // Must be called with 0, 1, ... midiCount - 1 in order: 0 opens the archive into the shared
      // resourceFile, each call reads the next entry, and the last closes it. An error returns
      // null, which makes the caller's stream creation throw and switches MIDI off.
      try {
         if (index == 0) {
            resourceFile = ResourceFile.open("/midis.dat");
         }
         byte[] data = resourceFile.readBytes();
         if (index + 1 == midiCount) {
            resourceFile.close();
            resourceFile = null;
            System.gc();
         }
         return data;
      } catch (Exception ex) {
         return null;
      }
   }

   public static void playTrack(int index) {
      if (soundOn) {
         // Indexes below midiCount use the preloaded players. Higher ones go to SoundPlayer, but
         // are skipped while a MIDI player reports Player.STARTED so effects do not cut into
         // music.
         if (midiReady && index < midiCount) {
            try {
               if (midiPlaying != -1) {
                  midiPlayers[midiPlaying].stop();
               }
               midiPlaying = index;
               midiPlayers[index].setMediaTime(0L);
               midiPlayers[index].start();
            } catch (Exception ex) {
               midiPlaying = -1;
               ex.printStackTrace();
            }
         } else {
            if (midiReady && midiPlaying != -1 && midiPlayers[midiPlaying].getState() == Player.STARTED) {
               System.out.println("midi already playing");
               return;
            }
            SoundPlayer.play(index, 1);
         }
      }
   }

   public static void stopMusic() {
      // Does nothing while sound is off. With MIDI, the last started player is stopped, or
      // SoundPlayer if no player has been started.
      if (soundOn) {
         if (midiReady) {
            try {
               if (midiPlaying != -1) {
                  midiPlayers[midiPlaying].stop();
               } else {
                  SoundPlayer.stop();
               }
            } catch (Exception ex) {
            }
         } else {
            SoundPlayer.stop();
         }
      }
   }

   public void selectTrack(int index) {
      // trackSizes holds width and height pairs at trackOrder[index] × 2. loadTrack reads the map
      // and buildTrackMaps then builds the preview and the tile maps.
      trackWidth = trackSizes[trackOrder[index] << 1];
      trackHeight = trackSizes[(trackOrder[index] << 1) + 1];
      trackSize = (short) (trackWidth * trackHeight);
      loadTrack(index);
      buildTrackMaps(trackOrder[index]);
   }

   public byte[][] flipGrid(byte[][] values) {
      // Returns a new grid with the rows in reverse order and each cell code replaced by its
      // partner from remapPairs, a list of (from, to) pairs where the first match wins; codes
      // without a pair are kept.
      byte[][] mapNew = new byte[trackHeight][trackWidth];
      for (int y = 0; y < trackHeight; y++) {
         for (int x = 0; x < trackWidth; x++) {
            byte temp = values[trackHeight - 1 - y][x];
            for (int loop = 0; loop < remapPairs.length >> 1; loop++) {
               if (temp == remapPairs[(loop << 1) + 0]) {
                  temp = remapPairs[(loop << 1) + 1];
                  break;
               }
            }
            mapNew[y][x] = temp;
         }
      }
      return mapNew;
   }

   // mirrors the loaded track data vertically
   public void mirrorTrack() {
      // Used for tracks whose mirrorFlags entry is 1. Waypoints are reversed so the route runs the
      // other way, y becomes mapHeight - y, and areas and objects are flipped to match. Both wall
      // sides, the areas and the objects must already be loaded. mapHeight is in pixels: 20 raw
      // rows × 48 = 960.
      int mapHeight = trackHeight * tileHeight;
      short[][] newX = new short[2][wallCount];
      short[][] newY = new short[2][wallCount];
      byte[][] newInfo = new byte[2][wallCount];
      int length = wallX[0].length;
      for (int loop = 0; loop < length; loop++) {
         newX[0][loop] = wallX[0][length - 1 - loop];
         newX[1][loop] = wallX[1][length - 1 - loop];
         newY[0][loop] = (short) (mapHeight - wallY[0][length - 1 - loop]);
         newY[1][loop] = (short) (mapHeight - wallY[1][length - 1 - loop]);
         newInfo[0][loop] = wallKinds[0][length - 1 - loop];
         newInfo[1][loop] = wallKinds[1][length - 1 - loop];
      }
      // After reversal, waypoint i takes the kinds of waypoint i + 1, wrapping, with sides 0 and 1
      // swapped and values 1 and 2 exchanged; other values are kept.
      for (int loop = 0; loop < length; loop++) {
         byte a = newInfo[1][(loop + 1) % length];
         byte b = newInfo[0][(loop + 1) % length];
         if (a == 1) {
            a = 2;
         } else if (a == 2) {
            a = 1;
         }
         if (b == 1) {
            b = 2;
         } else if (b == 2) {
            b = 1;
         }
         newInfo[0][loop] = a;
         newInfo[1][loop] = b;
      }
      System.arraycopy(newX[0], 0, wallX[0], 0, length);
      System.arraycopy(newX[1], 0, wallX[1], 0, length);
      System.arraycopy(newY[0], 0, wallY[0], 0, length);
      System.arraycopy(newY[1], 0, wallY[1], 0, length);
      System.arraycopy(newInfo[0], 0, wallKinds[0], 0, length);
      System.arraycopy(newInfo[1], 0, wallKinds[1], 0, length);

      // A horizontal area's fixed row is mirrored. A vertical area's span is mirrored and its ends
      // swapped so that start stays below end.
      for (int loop = 0; loop < areaCount; loop++) {
         if (areaHorizontal[loop]) {
            areaFixed[loop] = (byte) ((mapHeight >> 3) - areaFixed[loop]);
         } else {
            byte temp = areaStart[loop];
            areaStart[loop] = (byte) ((mapHeight >> 3) - areaEnd[loop]);
            areaEnd[loop] = (byte) ((mapHeight >> 3) - temp);
         }
      }

      // Area 0, the starting grid, stays first and the rest are reversed to match the reversed
      // route; vertical areas also flip direction.
      if (areaCount > 1) {
         byte[] newArea = new byte[areaCount];
         byte[] newArea2 = new byte[areaCount];
         byte[] newArea3 = new byte[areaCount];
         boolean[] newArea4 = new boolean[areaCount];
         boolean[] newArea5 = new boolean[areaCount];
         boolean[] newArea6 = new boolean[areaCount];
         newArea[0] = areaFixed[0];
         newArea2[0] = areaStart[0];
         newArea3[0] = areaEnd[0];
         newArea4[0] = areaHorizontal[0];
         newArea5[0] = areaSpare[0];
         newArea6[0] = areaDirection[0];
         for (byte loop = 1; loop < areaCount; loop++) {
            newArea[loop] = areaFixed[areaCount - loop];
            newArea2[loop] = areaStart[areaCount - loop];
            newArea3[loop] = areaEnd[areaCount - loop];
            newArea4[loop] = areaHorizontal[areaCount - loop];
            newArea5[loop] = areaSpare[areaCount - loop];
            newArea6[loop] = areaDirection[areaCount - loop];
            if (!newArea4[loop]) {
               newArea6[loop] = !areaDirection[areaCount - loop];
            }
         }
         System.arraycopy(newArea, 0, areaFixed, 0, areaCount);
         System.arraycopy(newArea2, 0, areaStart, 0, areaCount);
         System.arraycopy(newArea3, 0, areaEnd, 0, areaCount);
         System.arraycopy(newArea4, 0, areaHorizontal, 0, areaCount);
         System.arraycopy(newArea5, 0, areaSpare, 0, areaCount);
         System.arraycopy(newArea6, 0, areaDirection, 0, areaCount);
      }

      // Objects flip about the map's middle: the new top is mapHeight minus the old top minus the
      // box height. Kinds 55 and 58 swap, as do 56 and 57.
      for (int loop = 0; loop < staticCount; loop++) {
         TileCell op = staticObjects[loop];
         op.originY = mapHeight - op.originY - op.hitHeight;
         if (op.kind >= 55 && op.kind != 68) {
            if (op.kind == 55) {
               op.kind = 58;
            } else if (op.kind == 58) {
               op.kind = 55;
            } else if (op.kind == 57) {
               op.kind = 56;
            } else if (op.kind == 56) {
               op.kind = 57;
            }
         }
      }
      // Houses come in pairs: a base kind from 60, then its +4 partner. The base turns two
      // quarters, so 61 becomes (1 + 2) % 4 + 60 = 63. The partner changes only when its
      // orientation is even, so 64 becomes 66 and 65 stays.
      for (int loop = 0; loop < houseCount; loop += 2) {
         if (dynamicObjects[loop].kind >= 60) {
            TileCell op = dynamicObjects[loop];
            int type1 = (op.kind - 60 + 2) % 4 + 60;
            op.originY = mapHeight - op.originY - op.hitHeight;
            op.kind = (byte) type1;
            TileCell op2 = dynamicObjects[loop + 1];
            int pos2 = op2.kind - 64;
            if (pos2 % 2 == 0) {
               pos2 = (pos2 + 2) % 4;
            }
            int type2 = pos2 + 60 + 4;
            op2.originY = mapHeight - op2.originY - op.hitHeight;
            op2.kind = (byte) type2;
         }
      }
   }

   public void loadTrack(int index) {
      // Drops the previous track's grids and areas before the gc call, so the memory is free
      // before the new arrays are made.
      trackRaw = null;
      trackCells = null;
      roadMap = null;
      areaFixed = null;
      areaStart = null;
      areaEnd = null;
      areaHorizontal = null;
      areaSpare = null;
      areaDirection = null;
      spareIntsA = null;
      spareIntsB = null;
      spareIntsC = null;
      System.gc();
      trackWidth = trackSizes[trackOrder[index] << 1];
      trackHeight = trackSizes[(trackOrder[index] << 1) + 1];
      trackSize = (short) (trackHeight * trackWidth);
      try {
         // Maps with a trackOrder value of 0..2 are entries 0..2 of the first archive, the rest
         // entry trackOrder - 3 of the second. After a skipped int come one byte per cell, row by
         // row.
         if (trackOrder[index] < 3) {
            resourceFile = ResourceFile.open("/alltracks1.dat");
            resourceFile.selectEntry(trackOrder[index]);
         } else {
            resourceFile = ResourceFile.open("/alltracks2.dat");
            resourceFile.selectEntry(trackOrder[index] - 3);
         }
         resourceFile.readInt();
         trackRaw = new byte[trackHeight][trackWidth];
         for (int y = 0; y < trackHeight; y++) {
            resourceFile.read(trackRaw[y], 0, trackRaw[y].length);
         }
         resourceFile.close();
         resourceFile = null;
         System.gc();
         // Mirroring works on raw cells, before buildTrackGrid expands them.
         if (mirrorFlags[trackIndex] == 1) {
            trackRaw = flipGrid(trackRaw);
         }
         trackCells = buildTrackGrid(trackRaw);
         // upperLayerFlags is indexed by the track number passed in, while mirrorFlags uses trackIndex.
         upperLayer = upperLayerFlags[index] == 1;
         if (upperLayer) {
            loadUpperLayer(index);
            if (mirrorFlags[trackIndex] == 1) {
               upperRaw = flipGrid(upperRaw);
            }
            upperCells = buildTrackGrid(upperRaw);
         }
      } catch (Exception ex) {
      }
   }

   public void loadTrackData(int index) {
      try {
         // Object lists for the first three maps are entries 3..5 of the first archive; the others
         // are entry trackOrder[index] of the second.
         if (trackOrder[index] < 3) {
            resourceFile = ResourceFile.open("/alltracks1.dat");
            resourceFile.selectEntry(3 + trackOrder[index]);
         } else {
            resourceFile = ResourceFile.open("/alltracks2.dat");
            resourceFile.selectEntry(trackOrder[index]);
         }
         byte[] dataArray = resourceFile.readBytes();
         resourceFile.close();
         resourceFile = null;
         System.gc();

         // The list is a count byte, then four bytes per object: type, x and y in 12-px steps, and
         // a two-digit stage code, where 0 becomes 11. A normal track takes the ones digit and a
         // mirrored one the tens digit, so code 23 gives stage 3, or 2 when mirrored. Types under
         // 50 are skipped.
         byte length = dataArray[0];
         trackObjectTotal = 0;
         staticCount = 0;
         houseCount = 0;
         for (byte loop = 0; loop < length; loop++) {
            int sample = 1 + loop * 4;
            byte type1 = dataArray[sample + 0];
            int offX = dataArray[sample + 1] * 12;
            int offY = dataArray[sample + 2] * 12;
            byte tile = dataArray[sample + 3];
            if (tile == 0) {
               tile = 11;
            }
            byte stage;
            if (mirrorFlags[trackIndex] == 1) {
               stage = (byte) (tile / 10);
            } else {
               stage = (byte) (tile % 10);
            }
            // 68 is tested before the house range so it stays a static object. Each house type
            // makes two always-active cells, the type and the type + 4; mirrorTrack relies on that
            // pairing.
            if (type1 >= 50) {
               if (type1 == 50) {
                  staticObjects[staticCount] = new TileCell(offX, offY, (byte) 32, (byte) 32, type1, stage,
                        staticCount);
                  staticCount++;
               } else if (type1 == 51) {
                  staticObjects[staticCount] = new TileCell(offX, offY, (byte) 32, (byte) 32, type1, stage,
                        staticCount);
                  staticCount++;
               } else if (type1 == 52) {
                  staticObjects[staticCount] = new TileCell(offX, offY, (byte) 16, (byte) 16, type1, stage,
                        staticCount);
                  staticCount++;
               } else if (type1 == 53) {
                  staticObjects[staticCount] = new TileCell(offX, offY, (byte) 36, (byte) 36, type1, stage,
                        staticCount);
                  staticCount++;
               } else if (type1 == 54) {
                  staticObjects[staticCount] = new TileCell(offX, offY, (byte) 40, (byte) 40, type1, stage,
                        staticCount);
                  staticCount++;
               } else if (type1 == 68) {
                  staticObjects[staticCount] = new TileCell(offX, offY, (byte) 32, (byte) 32, type1, stage,
                        staticCount);
                  staticObjects[staticCount].active = 1;
                  staticCount++;
               } else if (type1 >= 60) {
                  dynamicObjects[houseCount] = new TileCell(offX, offY, (byte) 26, (byte) 26, type1, stage,
                        houseCount);
                  dynamicObjects[houseCount].active = 1;
                  houseCount++;
                  dynamicObjects[houseCount] = new TileCell(offX, offY, (byte) 26, (byte) 26, (byte) (type1 + 4),
                        stage, houseCount);
                  dynamicObjects[houseCount].active = 1;
                  houseCount++;
               } else if (type1 >= 55) {
                  staticObjects[staticCount] = new TileCell(offX, offY, (byte) 24, (byte) 24, type1, stage,
                        staticCount);
                  staticCount++;
               }
               trackObjectTotal++;
            }
         }

         // Areas, waypoints and decor come from the third archive at entry trackOrder[index],
         // after a skipped int. Coordinates are stored at two-thirds scale and multiplied by 3/2
         // (× 3 >> 1): a stored 20 becomes 30.
         ResourceFile rc = ResourceFile.open("/allhouses.dat");
         rc.selectEntry(trackOrder[index]);
         rc.readInt();
         areaCount = rc.readByte();
         areaFixed = new byte[areaCount];
         areaStart = new byte[areaCount];
         areaEnd = new byte[areaCount];
         areaHorizontal = new boolean[areaCount];
         areaSpare = new boolean[areaCount];
         areaDirection = new boolean[areaCount];
         for (byte loop = 0; loop < areaCount; loop++) {
            areaFixed[loop] = (byte) (rc.readByte() * 3 >> 1);
            areaStart[loop] = (byte) (rc.readByte() * 3 >> 1);
            areaEnd[loop] = (byte) (rc.readByte() * 3 >> 1);
            areaHorizontal[loop] = rc.readByte() == 1;
            areaSpare[loop] = rc.readByte() == 1;
            areaDirection[loop] = rc.readByte() == 1;
         }
         wallCount = rc.readInt();
         wallX[0] = new short[wallCount];
         wallY[0] = new short[wallCount];
         wallKinds[0] = new byte[wallCount];
         for (int loop = 0; loop < wallCount; loop++) {
            wallX[0][loop] = (short) (rc.readShort() * 3 >> 1);
            wallY[0][loop] = (short) (rc.readShort() * 3 >> 1);
            wallKinds[0][loop] = rc.readByte();
         }
         // The second side's count replaces wallCount, and later code indexes both sides with that
         // one count.
         wallCount = rc.readInt();
         wallX[1] = new short[wallCount];
         wallY[1] = new short[wallCount];
         wallKinds[1] = new byte[wallCount];
         for (byte loop = 0; loop < wallCount; loop++) {
            wallX[1][loop] = (short) (rc.readShort() * 3 >> 1);
            wallY[1][loop] = (short) (rc.readShort() * 3 >> 1);
            wallKinds[1][loop] = rc.readByte();
         }
         decorTotal = rc.readInt();
         int trackBottom = trackHeight * tileHeight;
         // A track has two decor lists. A mirrored track reads past the first without keeping it
         // so it can reach the second, which is its own.
         for (int loop = 0; loop < decorTotal; loop++) {
            byte classID = rc.readByte();
            short decorOffX = rc.readShort();
            short decorOffY = rc.readShort();
            short decorX = (short) (decorOffX * 3 >> 1);
            short decorY = (short) (decorOffY * 3 >> 1);
            if (mirrorFlags[trackIndex] != 1) {
               addDecor(loop, classID, decorX, decorY, decorTotal);
            }
         }
         if (mirrorFlags[trackIndex] == 1) {
            decorTotal = rc.readInt();
            for (int loop = 0; loop < decorTotal; loop++) {
               addDecor(loop, rc.readByte(), (short) (rc.readShort() * 3 >> 1), (short) (rc.readShort() * 3 >> 1),
                     decorTotal);
            }
         }
         // wallKinds holds two digits: tens for the mirrored layout, ones for the normal one. The
         // tens digit is taken before mirrorTrack reverses and swaps the kinds.
         if (mirrorFlags[trackIndex] == 1) {
            for (int loop = 0; loop < wallCount; loop++) {
               wallKinds[0][loop] = (byte) (wallKinds[0][loop] / 10);
               wallKinds[1][loop] = (byte) (wallKinds[1][loop] / 10);
            }
            mirrorTrack();
         } else {
            for (int loop = 0; loop < wallCount; loop++) {
               wallKinds[0][loop] = (byte) (wallKinds[0][loop] % 10);
               wallKinds[1][loop] = (byte) (wallKinds[1][loop] % 10);
            }
         }
         rc.close();
         rc = null;
         System.gc();
         // Runs on the final, possibly mirrored waypoints, so the compass follows the direction
         // actually driven.
         computeTrackSegments();
      } catch (Exception ex) {
      }
   }

   // works out the compass sector (0-7) of the track at each waypoint
   public void computeTrackSegments() {
      // Each waypoint's direction runs to the waypoint two ahead, wrapping at the end. y is
      // negated so that up counts as positive, and 22 is added before dividing by 45 so that each
      // sector is centred on its direction.
      wallSector = new byte[2][wallCount];
      for (int direction = 0; direction < 2; direction++) {
         for (int x1 = 0; x1 < wallCount; x1++) {
            int leftX = x1 % wallCount;
            int rightX = (x1 + 2) % wallCount;
            int angle = Racer.normalizeAngle(Racer.angleOf(wallX[direction][rightX] - wallX[direction][leftX],
                  wallY[direction][leftX] - wallY[direction][rightX]) + 22);
            wallSector[direction][x1] = (byte) (angle / 45);
         }
      }
   }

   public void loadUpperLayer(int index) {
      // Tracks 5 and 9 share one upper-layer file, and every other upper-layer track uses the
      // other; the rows are raw cells, built into a grid by loadTrack.
      try {
         if (index != 5 && index != 9) {
            resourceFile = ResourceFile.open("/upperp5.map");
         } else {
            resourceFile = ResourceFile.open("/upperp10.map");
         }
         upperRaw = new byte[trackHeight][trackWidth];
         for (int y = 0; y < trackHeight; y++) {
            resourceFile.read(upperRaw[y], 0, upperRaw[y].length);
         }
         resourceFile.close();
         resourceFile = null;
         System.gc();
      } catch (Exception ex) {
      }
   }

   public int gridIndex(int x, int y) {
      // Cell number in a grid of 32-px cells, eight to a row: (70, 40) gives 2 + 1 × 8 = 10.
      return (x >> 5) + (y >> 5 << 3);
   }

   // each raw row becomes two rows of tiles
   public byte[][] buildTrackGrid(byte[][] raw) {
      // Each raw cell makes two grid rows: even rows take tileRemap[code × 2] and odd rows
      // tileRemap[code × 2 + 1]. One is added so that 0 means empty, and raw -1 stays empty. Raw
      // code 5 in grid row 3 becomes tileRemap[11] + 1.
      byte[][] mapNew = new byte[trackHeight * 2][trackWidth];
      for (int h1 = 0; h1 < trackHeight * 2; h1++) {
         for (int w1 = 0; w1 < trackWidth; w1++) {
            int scan = raw[h1 >> 1][w1];
            if (scan != -1) {
               int index = scan << 1;
               if ((h1 & 1) != 0) {
                  scan = tileRemap[index + 1];
               } else {
                  scan = tileRemap[index];
               }
            }
            scan++;
            mapNew[h1][w1] = (byte) scan;
         }
      }
      return mapNew;
   }

   public void saveCarUpgrades() {
      // Copies the player's five upgrade levels into the slot; loadCarUpgrades copies them back
      // and also restores tuning from upgradeValues for all five categories.
      for (int loop = 0; loop < 5; loop++) {
         savedUpgrades[selectedSlot][loop] = cars[0].counters[loop];
      }
   }

   public void applyUpgradesToRivals() {
      // Rivals copy the player's first three categories. Category 1 takes steerValues instead
      // of upgradeValues.
      for (int carLoop = 1; carLoop < carCount; carLoop++) {
         for (int loop = 0; loop < 3; loop++) {
            cars[carLoop].counters[loop] = cars[0].counters[loop];
            cars[carLoop].tuning[loop] = upgradeValues[loop][cars[carLoop].counters[loop]];
            if (loop == 1) {
               cars[carLoop].tuning[loop] = steerValues[cars[carLoop].counters[loop]];
            }
         }
      }
   }

   public static int logScale(int value) {
      // Covers the whole positive int range with one table: each branch shifts the value right
      // until it fits shiftTable, then shifts the entry. Every two bits of input shift go with one
      // bit of output shift (>> 8 with none, >> 24 with << 8), and below 256 the entry's low byte
      // is taken >> 4. Negative input gives -1.
      if (value >= 65536) {
         if (value >= 16777216) {
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  return shiftTable[value >> 24] << 8;
               }
               return shiftTable[value >> 22] << 7;
            }
            if (value >= 67108864) {
               return shiftTable[value >> 20] << 6;
            }
            return shiftTable[value >> 18] << 5;
         }
         if (value >= 1048576) {
            if (value >= 4194304) {
               return shiftTable[value >> 16] << 4;
            }
            return shiftTable[value >> 14] << 3;
         }
         if (value >= 262144) {
            return shiftTable[value >> 12] << 2;
         }
         return shiftTable[value >> 10] << 1;
      }
      if (value >= 256) {
         if (value >= 4096) {
            if (value >= 16384) {
               return shiftTable[value >> 8];
            }
            return shiftTable[value >> 6] >> 1;
         }
         if (value >= 1024) {
            return shiftTable[value >> 4] >> 2;
         }
         return shiftTable[value >> 2] >> 3;
      }
      if (value >= 0) {
         return (shiftTable[value] & 0xff) >> 4;
      }
      return -1;
   }

   public void loadCarUpgrades() {
      for (int loop = 0; loop < 5; loop++) {
         cars[0].counters[loop] = savedUpgrades[selectedSlot][loop];
         cars[0].tuning[loop] = upgradeValues[loop][savedUpgrades[selectedSlot][loop]];
      }
   }

   // rotates the pixels of an uncompressed PNG in place by a quarter turn, then fixes the checksums
   private static void rotateClockwise(byte[] png) {
      // Works on a square image with one byte per pixel, stored as a single uncompressed deflate
      // block: each row is a filter byte and then the pixels. data skips the IDAT length and type
      // (8 bytes), the 2-byte zlib header and the 5-byte block header to reach the first filter
      // byte; a is the first pixel.
      int offs = findChunk(png, PNG_IHDR);
      offs += 8;
      int iWidth = ((png[offs] & 0xff) << 24) + ((png[offs + 1] & 0xff) << 16) + ((png[offs + 2] & 0xff) << 8)
            + (png[offs + 3] & 0xff);
      int iHeight = ((png[offs + 4] & 0xff) << 24) + ((png[offs + 5] & 0xff) << 16)
            + ((png[offs + 6] & 0xff) << 8) + (png[offs + 7] & 0xff);
      int data = findChunk(png, PNG_IDAT);
      data += 4;
      data += 4;
      data += 7;
      int a = data + 1;
      int b = a + (iHeight - 1) * (iWidth + 1);
      int c = b + (iWidth - 1);
      int d = a + (iWidth - 1);
      // a, b, c and d start at the top-left, bottom-left, bottom-right and top-right pixels, and
      // each swap makes the top-left take the bottom-left pixel. a walks right, b up, c left and d
      // down; after each ring they step inward past the filter bytes. For 24 px, rows are 25 bytes
      // and b starts 23 × 25 = 575 bytes after a.
      int half = iHeight >> 1;
      for (int y = 0; y < half; y++) {
         int rem = iHeight - y;
         int x = y;
         while (++x < rem) {
            byte tmp = png[a];
            png[a] = png[b];
            png[b] = png[c];
            png[c] = png[d];
            png[d] = tmp;
            a++;
            b -= iWidth + 1;
            c--;
            d += iWidth + 1;
         }
         int skip = y << 1;
         int span = iWidth - 3 - skip;
         a += 3 + skip;
         d = a + span;
         c -= 3 + skip;
         b = c - span;
      }
      // Adler-32 covers only the row bytes, the chunk length minus the 7 header bytes and the
      // 4-byte Adler field, and is written right after them. CRC-32 is then taken from the chunk
      // type through the Adler field and stored after it.
      int newSize = chunkLength(png, PNG_IDAT);
      newSize -= 7;
      newSize -= 4;
      byte[] area = new byte[newSize];
      System.arraycopy(png, data, area, 0, area.length);
      long calc = adlerOf(area, area.length);
      int pos = data + newSize;
      png[pos] = (byte) (calc >> 24);
      png[pos + 1] = (byte) (calc >> 16);
      png[pos + 2] = (byte) (calc >> 8);
      png[pos + 3] = (byte) calc;
      int start = pos - newSize;
      start -= 7;
      start -= 4;
      long crc = crc32(png, start, 11 + newSize + 4);
      int crcPos = start + (11 + newSize + 4);
      png[crcPos] = (byte) (crc >> 24);
      png[crcPos + 1] = (byte) (crc >> 16);
      png[crcPos + 2] = (byte) (crc >> 8);
      png[crcPos + 3] = (byte) crc;
   }

   // same as rotateClockwise, turning the other way
   private static void rotateCounterClockwise(byte[] png) {
      // Same layout rules as rotateClockwise. The swap runs the other way round, so the top-left pixel
      // takes the top-right one: a counter-clockwise quarter turn.
      int offs = findChunk(png, PNG_IHDR);
      offs += 8;
      int iWidth = ((png[offs] & 0xff) << 24) + ((png[offs + 1] & 0xff) << 16) + ((png[offs + 2] & 0xff) << 8)
            + (png[offs + 3] & 0xff);
      int iHeight = ((png[offs + 4] & 0xff) << 24) + ((png[offs + 5] & 0xff) << 16)
            + ((png[offs + 6] & 0xff) << 8) + (png[offs + 7] & 0xff);
      int data = findChunk(png, PNG_IDAT);
      data += 4;
      data += 4;
      data += 7;
      int a = data + 1;
      int b = a + (iHeight - 1) * (iWidth + 1);
      int c = b + (iWidth - 1);
      int d = a + (iWidth - 1);
      int half = iHeight >> 1;
      for (int y = 0; y < half; y++) {
         int rem = iHeight - y;
         int x = y;
         while (++x < rem) {
            byte tmp = png[d];
            png[d] = png[c];
            png[c] = png[b];
            png[b] = png[a];
            png[a] = tmp;
            a++;
            b -= iWidth + 1;
            c--;
            d += iWidth + 1;
         }
         int skip = y << 1;
         int span = iWidth - 3 - skip;
         a += 3 + skip;
         d = a + span;
         c -= 3 + skip;
         b = c - span;
      }
      int newSize = chunkLength(png, PNG_IDAT);
      newSize -= 7;
      newSize -= 4;
      byte[] area = new byte[newSize];
      System.arraycopy(png, data, area, 0, area.length);
      long calc = adlerOf(area, area.length);
      int pos = data + newSize;
      png[pos] = (byte) (calc >> 24);
      png[pos + 1] = (byte) (calc >> 16);
      png[pos + 2] = (byte) (calc >> 8);
      png[pos + 3] = (byte) calc;
      int start = pos - newSize;
      start -= 7;
      start -= 4;
      long crc = crc32(png, start, 11 + newSize + 4);
      int crcPos = start + (11 + newSize + 4);
      png[crcPos] = (byte) (crc >> 24);
      png[crcPos + 1] = (byte) (crc >> 16);
      png[crcPos + 2] = (byte) (crc >> 8);
      png[crcPos + 3] = (byte) crc;
   }

   // builds a rotated copy of an uncompressed PNG, swapping width and height
   private static byte[] rotatedCopy(byte[] inFile) {
      // Returns a new array turned a quarter turn counter-clockwise; the input is left unchanged.
      // It assumes the same layout as rotateClockwise.
      int offs = findChunk(inFile, PNG_IHDR);
      int posH = offs;
      int ihdrLength = chunkLength(inFile, PNG_IHDR);
      offs += 8;
      int iWidth = ((inFile[offs] & 0xff) << 24) + ((inFile[offs + 1] & 0xff) << 16)
            + ((inFile[offs + 2] & 0xff) << 8) + (inFile[offs + 3] & 0xff);
      int iHeight = ((inFile[offs + 4] & 0xff) << 24) + ((inFile[offs + 5] & 0xff) << 16)
            + ((inFile[offs + 6] & 0xff) << 8) + (inFile[offs + 7] & 0xff);
      // A square image keeps its size, so a copy is turned in place with rotateCounterClockwise. This gives
      // the same direction as the column copy used for other shapes.
      if (iWidth == iHeight) {
         byte[] outFile = new byte[inFile.length];
         System.arraycopy(inFile, 0, outFile, 0, outFile.length);
         rotateCounterClockwise(outFile);
         return outFile;
      }
      // A W×H image becomes H×W: H rows of W + 1 bytes turn into W rows of H + 1 bytes, W - H
      // bytes more. Everything before IDAT is copied unchanged, then the header gets the swapped
      // size and a new CRC.
      byte[] outFile = new byte[inFile.length + iWidth - iHeight];
      int idat = findChunk(inFile, PNG_IDAT);
      int idatStart = idat;
      System.arraycopy(inFile, 0, outFile, 0, idat);

      // swap the width and height in the header
      int pos = posH;
      pos += 8;
      outFile[pos] = (byte) (iHeight >> 24);
      outFile[pos + 1] = (byte) (iHeight >> 16);
      outFile[pos + 2] = (byte) (iHeight >> 8);
      outFile[pos + 3] = (byte) iHeight;
      outFile[pos + 4] = (byte) (iWidth >> 24);
      outFile[pos + 5] = (byte) (iWidth >> 16);
      outFile[pos + 6] = (byte) (iWidth >> 8);
      outFile[pos + 7] = (byte) iWidth;
      pos -= 4;
      long crc1 = crc32(outFile, pos, ihdrLength + 4);
      int crcPos = pos + (4 + ihdrLength);
      outFile[crcPos] = (byte) (crc1 >> 24);
      outFile[crcPos + 1] = (byte) (crc1 >> 16);
      outFile[crcPos + 2] = (byte) (crc1 >> 8);
      outFile[crcPos + 3] = (byte) crc1;

      // new IDAT header with a stored deflate block
      int out = idatStart;
      int lgth = chunkLength(inFile, PNG_IDAT) + (iWidth - iHeight);
      outFile[out] = (byte) (lgth >> 24);
      outFile[out + 1] = (byte) (lgth >> 16);
      outFile[out + 2] = (byte) (lgth >> 8);
      outFile[out + 3] = (byte) lgth;
      out += 4;
      outFile[out] = 73;
      outFile[out + 1] = 68;
      outFile[out + 2] = 65;
      outFile[out + 3] = 84;
      out += 4;
      lgth -= 7;
      lgth -= 4;
      outFile[out] = 120;
      outFile[out + 1] = -38;
      outFile[out + 2] = 1;
      outFile[out + 3] = (byte) lgth;
      outFile[out + 4] = (byte) (lgth >> 8);
      outFile[out + 5] = (byte) (65535 - lgth);
      outFile[out + 6] = (byte) ((65535 - lgth) >> 8);
      out += 7;
      out++;

      // copy the pixels column by column
      int src = out + iWidth - 1;
      int rows = iWidth;
      while (--rows >= 0) {
         int cols = iHeight;
         while (--cols >= 0) {
            outFile[out] = inFile[src];
            out++;
            src += iWidth + 1;
         }
         outFile[out] = 0;
         out++;
         src -= iHeight * (iWidth + 1) + 1;
      }

      int dataStart = idatStart;
      dataStart += 4;
      dataStart += 4;
      dataStart += 7;
      byte[] area = new byte[lgth];
      System.arraycopy(outFile, dataStart, area, 0, area.length);
      long calc = adlerOf(area, area.length);
      int adlerPos = dataStart + lgth;
      outFile[adlerPos] = (byte) (calc >> 24);
      outFile[adlerPos + 1] = (byte) (calc >> 16);
      outFile[adlerPos + 2] = (byte) (calc >> 8);
      outFile[adlerPos + 3] = (byte) calc;
      int crcStart = adlerPos - lgth;
      crcStart -= 7;
      crcStart -= 4;
      long crc2 = crc32(outFile, crcStart, 11 + lgth + 4);
      int crc2Pos = crcStart + (11 + lgth + 4);
      outFile[crc2Pos] = (byte) (crc2 >> 24);
      outFile[crc2Pos + 1] = (byte) (crc2 >> 16);
      outFile[crc2Pos + 2] = (byte) (crc2 >> 8);
      outFile[crc2Pos + 3] = (byte) crc2;
      crc2Pos += 4;

      // copy the chunks after IDAT
      System.arraycopy(inFile, idatStart + 4 + 4 + 7 + (iWidth + 1) * iHeight + 4 + 4, outFile, crc2Pos,
            inFile.length - (idatStart + 4 + 4 + 7 + (iWidth + 1) * iHeight + 4 + 4));
      return outFile;
   }

   public static int findChunk(byte[] png, int name) {
      // Walks the chunks from offset 8, past the signature; each chunk has a 4-byte length, a
      // 4-byte type, its data and a 4-byte CRC, so the next starts 12 + length further on. Returns
      // the offset of the chunk's length field, or -1 once the walk leaves the array.
      int offs = 8;
      boolean found = false;
      do {
         int lgth = ((png[offs] & 0xff) << 24) + ((png[offs + 1] & 0xff) << 16) + ((png[offs + 2] & 0xff) << 8)
               + (png[offs + 3] & 0xff);
         if (((png[offs + 4] & 0xff) << 24) + ((png[offs + 5] & 0xff) << 16) + ((png[offs + 6] & 0xff) << 8)
               + (png[offs + 7] & 0xff) == name) {
            found = true;
         } else {
            offs += 8;
            offs += lgth;
            offs += 4;
         }
      } while (!found && offs < png.length);
      if (offs < png.length) {
         return offs;
      }
      return -1;
   }

   public static int chunkLength(byte[] png, int name) {
      // Same walk as findChunk, returning the chunk's data length instead of its offset.
      int offs = 8;
      boolean found = false;
      int lgth;
      do {
         lgth = ((png[offs] & 0xff) << 24) + ((png[offs + 1] & 0xff) << 16) + ((png[offs + 2] & 0xff) << 8)
               + (png[offs + 3] & 0xff);
         if (((png[offs + 4] & 0xff) << 24) + ((png[offs + 5] & 0xff) << 16) + ((png[offs + 6] & 0xff) << 8)
               + (png[offs + 7] & 0xff) == name) {
            found = true;
         } else {
            offs += 8;
            offs += lgth;
            offs += 4;
         }
      } while (!found && offs < png.length);
      if (offs < png.length) {
         return lgth;
      }
      return -1;
   }

   private static void buildCrcTable() {
      // Fills the CRC-32 table with the reflected polynomial 0xEDB88320; crcBlock builds it on
      // first use.
      int index = 256;
      while (--index >= 0) {
         long value = index;
         for (int bit = 0; bit < 8; bit++) {
            if ((value & 1L) > 0L) {
               value = 0xedb88320L ^ value >> 1;
            } else {
               value >>= 1;
            }
         }
         crcTable[index] = value;
      }
      crcDone = true;
   }

   private static long crcBlock(long start, byte[] array, int off, int nBytes) {
      long crc = start;
      if (!crcDone) {
         buildCrcTable();
      }
      for (int index = 0; index < nBytes; index++) {
         crc = crcTable[(int) ((crc ^ (array[off + index] & 0xff)) & 0xffL)] ^ (crc >> 8);
      }
      return crc;
   }

   public static long crc32(byte[] array, int off, int nBytes) {
      // Starts from all ones and inverts the result, the CRC-32 form used in PNG chunks.
      return crcBlock(4294967295L, array, off, nBytes) ^ 0xffffffffL;
   }

   private static long adlerBlock(long start, byte[] array, int nBytes) {
      // s1 starts at 1 and s2 at 0 when called from adlerOf; both are reduced modulo 65521 after
      // every byte, and the result is s2 << 16 plus s1.
      long s1 = start & 0xffffL;
      long s2 = start >> 16 & 0xffffL;
      for (int i = 0; i < nBytes; i++) {
         s1 = (s1 + (array[i] & 0xff)) % adlerBase;
         s2 = (s2 + s1) % adlerBase;
      }
      return (s2 << 16) + s1;
   }

   private static long adlerOf(byte[] array, int nBytes) {
      return adlerBlock(1L, array, nBytes);
   }

   public String bestTime(int track, int kind) {
      // 0 means no record yet; bestDriver then returns an empty name.
      if (bestTimes[track][kind] == 0L) {
         return "--:--:---";
      }
      return formatTime(bestTimes[track][kind]);
   }

   public String bestDriver(int track, int kind) {
      if (bestTimes[track][kind] == 0L) {
         return "";
      }
      return lapDrivers[track][kind];
   }

   public static void drawBox(Graphics g, int x, int y, int w, int h, int color, int color2, int color3) {
      // Fills with color2, draws 1-px edges in color3 just above and at both sides, and the bottom
      // edge in color; all edges lie outside the filled area.
      g.setColor(color2);
      g.fillRect(x, y, w, h);
      g.setColor(color3);
      g.fillRect(x, y - 1, w, 1);
      g.fillRect(x - 1, y, 1, h);
      g.fillRect(x + w, y, 1, h);
      g.setColor(color);
      g.fillRect(x, y + h, w, 1);
   }

   public static void drawOutline(Graphics g, int x, int y, int w, int h, int color, int color2) {
      // Fills white, draws the top, left and right edges in color and the bottom in color2, all
      // outside the filled area.
      g.setColor(16777215);
      g.fillRect(x, y, w, h);
      g.setColor(color);
      g.fillRect(x - 1, y - 1, w + 2, 1);
      g.fillRect(x - 1, y, 1, h);
      g.fillRect(x + w, y, 1, h);
      g.setColor(color2);
      g.fillRect(x - 1, y + h, w + 2, 1);
   }

   // formats milliseconds as m:ss:mmm
   public String formatTime(long time) {
      if (time != -1L) {
         // 83456 ms gives seconds 83, minutes 1, milli 456 and secs 23, so "1:23:456"; 5007 gives
         // "0:05:007". Minutes are not padded. -1, the mark of a stopped race, gives text[77].
         int seconds = (int) time / 1000;
         int minutes = seconds / 60;
         long milli = time - seconds * 1000;
         int secs = seconds - minutes * 60;
         String milliStamp = "" + milli;
         if (milli < 100L) {
            milliStamp = "0" + milliStamp;
         }
         if (milli < 10L) {
            milliStamp = "0" + milliStamp;
         }
         String secondStamp = secs + ":" + milliStamp;
         if (secs < 10) {
            secondStamp = "0" + secondStamp;
         }
         return minutes + ":" + secondStamp;
      }
      return text[77];
   }
}
