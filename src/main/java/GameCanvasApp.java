/*
 * Runs the whole game on one canvas. The constructor starts a thread that plays the intro, loads
 * the resource packs and then loops, asking for one repaint per frame. paint turns the key bits
 * into held, pressed and released masks, then dispatches on gameState to a per-screen method that
 * both updates and draws. All game data sits in static fields shared by every method, so each
 * screen sets up what the next one expects (stateTimer, pendingRepaint, the menu stack, the
 * offscreen image) before it changes gameState. Packs are read through openPack, readEntry and
 * closePack in that order. A level pack becomes tile images that scrollMap and blitMap keep in a
 * ring buffer matching the camera, level objects are spawned from packed records into lists with
 * fixed capacities, cutscenes run as byte-code scripts, and progress is kept in a single
 * record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A GameCanvas whose fields are all static; the single instance only supplies the display target
 * and the canvas callbacks.
 */
public class GameCanvasApp extends GameCanvas implements Runnable {

    /**
     * Set by the constructor before the game thread starts.
     */
    public static GameCanvasApp instance;

    public static String[][] menuTexts = new String[5][];

    public static Random random = new Random();

    public static String version = "x.x.x";

    private static String versionKey = "MIDlet-Version";

    /**
     * Name of the record store that accessRecordStore creates on first use and then reads or
     * rewrites.
     */
    private static String gameName = "POPWW";

    /**
     * The three pages paintLegal shows, picked by selectedOption 0 to 2; only the last one is
     * drawn below the splash sprite, the others are centred on the screen.
     */
    private static String[] creditTexts = { "\u00a9 2004 Northwind Games.\n" + "All Rights Reserved.\n" + "Northwind Games\n" + "and the Northwind Games logo\n" + "are trademarks of Northwind Games\n"
            + "in the US\n" + "and/or other countries.\n" + "POPWW is a registered\n" + "trademark of Brightfield Studios\n" + "in the US\n" + "and/or other countries.",
            "Prince Of Persia\n" + "Warrior Within\n" + "\n" + "Also available on\n" + "PC,\n" + "PS2,\n" + "Xbox\n" + "and\n" + "Game Cube.",
            "www.game-site.example" };

    /**
     * Alpha levels reported by the display, read once in loadBootData.
     */
    public static int alphaLevels;

    /**
     * Screen id that paint dispatches on: 1 logo, 2 legal, 4 loading, 5 title, 6 menus, 7 high
     * scores, 8 story, 9 help, 10 credits, 11 world select, 12 level select, 14 and 15 stage or
     * level loading, 16 play, 17 pause, 18 level story, 19 result, 20 timed message, 21 dialog, 22
     * end-of-game step. Setting it to 0 ends the run loop, which then saves and destroys the
     * MIDlet.
     */
    public static int gameState;

    /**
     * The state that was current when showMessage was called.
     */
    public static int savedState;

    /**
     * State that paintMessage and paintDialog switch to when they close.
     */
    public static int returnState;

    /**
     * Per-screen frame counter. Most screens rebuild their offscreen picture only when it reaches
     * 1, so setting it to 0 (as pushMenu, popMenu and the setting toggles do) forces a rebuild on
     * the next frame.
     */
    public static int stateTimer = 0;

    public static boolean displayPaused = false;

    public static boolean unusedFlag = false;

    /**
     * True between hideNotify and showNotify. While it is set, the run loop skips frames and paint
     * returns right after sampling keys.
     */
    public static boolean canvasHidden = false;

    /**
     * Re-entrancy guard for paint; requestRepaint spins while it is set.
     */
    public static boolean painting = false;

    public static Sprite logoSprite;

    public static Sprite splashSprite;

    public static Sprite menuSprite;

    public static Sprite uiSprite;

    public static Sprite[] levelSprites;

    /**
     * Three sheets used while a level is built: 0 holds background modules, 1 textures and 2 light
     * maps. Each builder sets its slot to null once its images exist.
     */
    public static Sprite[] tileSheets;

    /**
     * 18 sprites from /s2. After loading, their frames are cached and their module data and
     * palettes are dropped.
     */
    public static Sprite[] worldSprites;

    /**
     * Holds the negated view position in 1/256 world-pixel units. cameraXTarget is built as minus
     * the target's x plus a screen offset, and paintWorld keeps the value between a map-size
     * minimum and 0.
     */
    public static GameObject camera;

    public static GameObject player;

    /**
     * Key bits from mapKey for key codes 42, 35, 49 and 51, which must be pressed in this order on
     * the main or pause menu.
     */
    private static int[] cheatKeyCombo = { 262144, 524288, 2, 8 };

    private static int keyComboIndex = 0;

    private static long keyComboTime = 0L;

    private static boolean cheatArmed = false;

    /**
     * 0 while playing, 1 after the player died, 2 when the time-attack clock ran out. Any non-zero
     * value blocks pausing and shows the retry overlay.
     */
    public static int resultCounter = 0;

    /**
     * Frame length multiplier: run waits speedFactor * 100 ms per frame.
     */
    public static int speedFactor = 1;

    /**
     * When set, the camera follows this object instead of the player.
     */
    public static GameObject focusObject = null;

    public static boolean hintsOn = true;

    /**
     * Redraw request bits whose meaning depends on the screen. For example, on the loading screen
     * bit 1 asks for the whole screen and bit 2 for the bar; in cutscenes bit 1 is the top band
     * and bit 2 the bottom band. -1 asks for everything.
     */
    public static int pendingRepaint = -1;

    /**
     * One row per menuIndex: the title text id, the item ids, then the actions of the left and
     * right soft keys. Ids are both text ids and executeMenuItem cases. Bit 0x10000 disables an
     * item, bit 0x20000 hides it, and 38 means no title or no soft key. Rows 1 and 2 have the
     * disable bit of their first item rewritten at run time.
     */
    public static int[][] menuTable = { { 38, 1, 2, 3, 4, 5, 6, 7, 38, 32 }, { 1, 9, 8, 31, 32 }, { 2, 11, 10, 31, 32 }, { 3, 12, 14, 16, 31, 32 }, { 5, 18, 19, 20, 31, 32 },
            { 38, 22, 3, 20, 23, 24, 7, 31, 32 }, { 25, 26, 27, 31, 32 }, { 28, 29, 30, 38, 32 } };

    public static String resourcePath;

    public static int resourceCount;

    /**
     * Entry start offsets, counted from the end of the header; entry i ends where entry i+1
     * starts.
     */
    public static int[] resourceOffsets;

    /**
     * Entry bytes when a pack is opened with cacheAll; a slot is null for an empty or released
     * entry.
     */
    public static byte[][] resourceCache;

    public static boolean musicOn = false;

    public static boolean vibrateEnabled = true;

    /**
     * Five byte streams for music ids 0 to 4, filled from entries 5 to 9 of /d1.
     */
    public static ByteArrayInputStream[] musicStreams;

    /**
     * The player that is playing, or null; only one plays at a time because playSound closes the
     * previous one first.
     */
    public static Player musicPlayer;

    /**
     * Time of the last vibration, used by the 500 ms throttle in playSound.
     */
    public static long lastVibrateTime = 0L;

    /**
     * Content types for Manager.createPlayer; playSound always passes index 2.
     */
    public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };

    /**
     * Frames run since the game started, not counted while time is frozen. Blinking text and the
     * HUD animation use it, and checkpoints save and restore it.
     */
    public static int frameCount;

    public static long lastFrameTime;

    public static boolean frameSkip;

    /**
     * The Graphics handed to paint. It is valid only during paint and is null between frames, so
     * helpers that draw through it must only run from paint.
     */
    public static Graphics backBuffer;

    /**
     * Logo frame number, counting up from -1 in runIntro.
     */
    public static int introTimer = -1;

    public static int[] gradientColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };

    /**
     * Left and right inset of each line of the logo flame: 8 bands of 20 rows, two values per row.
     */
    public static int[] flameLineEnds = new int[320];

    /**
     * Loading step counter. It is -1 outside loadGameData, which keeps advanceLoading and the
     * loading bar idle.
     */
    public static int loadProgress = -1;

    /**
     * Number of bar squares, out of 20, already drawn on screen.
     */
    public static int barFill = 0;

    /**
     * Menu stack eight levels deep: for each pushed screen it holds the saved gameState, menuIndex
     * and cursor; stackTop is -1 when the stack is empty.
     */
    public static int[] stackState = new int[8];

    public static int[] stackSelector = new int[8];

    public static int[] stackSelection = new int[8];

    public static int stackTop = -1;

    public static int menuIndex;

    /**
     * Index into currentMenu of the highlighted item; items sit at indexes 1 to length - 3.
     */
    public static int menuCursor;

    public static int[] currentMenu;

    public static int menuItemCount;

    /**
     * Visible items without the disable bit; 0 turns off cursor movement and selection.
     */
    public static int selectableCount;

    public static int blinkCounter = 0;

    /**
     * Page range and current page, shared by the legal, help and story screens.
     */
    public static int minOption = 0;

    public static int maxOption = 1;

    public static int selectedOption;

    private static boolean optionEnabled;

    /**
     * Scroll y of each of the 48 credit lines, or -1 for spacer lines, which are not drawn.
     */
    public static int[] creditLineOffsets;

    /**
     * Length of the credit scroll in pixels; scrollPos wraps to 0 when it gets there.
     */
    public static int scrollLength;

    public static int scrollPos;

    /**
     * Text row (scrollPos / 10) that was last drawn into the ring buffer.
     */
    public static int scrollRow;

    /**
     * scrollPhase * 10 is the buffer y of the oldest text row, where the on-screen copy begins;
     * the newest row sits just above it.
     */
    public static int scrollPhase;

    /**
     * Credit scroll speed in 1/256 pixel per frame.
     */
    public static int scrollSpeed;

    /**
     * Levels open for selection, kept between 1 and 10 by accessRecordStore.
     */
    public static int unlockedLevels = 1;

    public static int currentLevel = 0;

    /**
     * Highest selectable world index, (unlockedLevels - 1) / 3.
     */
    public static int worldCount;

    public static int selectedWorld;

    /**
     * Frames spent in the current level, about a tenth of a second each at speedFactor 1; the
     * result screen subtracts one point per ten frames.
     */
    public static int timeSinceStart;

    public static int shotCount;

    public static int killCount;

    public static int deathCount;

    public static int levelScore;

    /**
     * Best result per level, indexes 0 to 9, persisted.
     */
    public static int[] highScores = new int[10];

    /**
     * Per-level rank thresholds: a score below the low value gets rank text 107, a score below the
     * high value gets 108, and anything else gets 109.
     */
    public static short[] scoreThresholdLow = { 110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750 };

    public static short[] scoreThresholdHigh = { 610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250 };

    /**
     * True in time-attack mode, which routes paintGame through updateTimeAttack and spawns one
     * section of level 10 per stage.
     */
    public static boolean inGameTimed = false;

    /**
     * Last stage a run may reach, from 1 to 15; a run stops after finishing this stage.
     */
    public static int maxTimeAttackStage = 1;

    public static int timeAttackStage = 0;

    /**
     * Time-attack phase: 0 stage intro, 1 play, 2 stage result, 3 ending.
     */
    public static int gameResultState = 0;

    public static int resultTimer = 0;

    /**
     * Health, sand, clock and score carried from one time-attack stage to the next and persisted,
     * so a run can be continued from the menu later.
     */
    public static int savedHealth = 0;

    public static int savedSand = 0;

    public static int savedTime = 0;

    public static int savedScore = 0;

    /**
     * Time-attack clock in frames; 600 shows as 1:00.
     */
    public static int timeLeft = 0;

    public static int totalScore = 0;

    public static int bestScore = 0;

    /**
     * Enemies killed during a time-attack stage, worth 100 points each in its result.
     */
    public static int bonusTime = 0;

    /**
     * Counts play frames during a stage, then is overwritten with the whole seconds left when the
     * result is computed.
     */
    public static int bonusPoints = 0;

    public static int bonusScore = 0;

    /**
     * Set when play starts; the first play frame blanks the screen and marks the HUD for a full
     * redraw.
     */
    public static boolean needsClear = false;

    public static int bonusIndex = 0;

    public static int bonusCounter = 0;

    /**
     * For the seven levels with story art: the first text id of the level's pages, the number of
     * pages, and the art frame to draw.
     */
    public static final int[] bonusLevels = { 22, 26, 28, 30, 32, 36, 40 };

    public static final int[] bonusRepeats = { 4, 2, 2, 2, 4, 4, 3 };

    public static final int[] bonusImageIndex = { 0, 1, 2, 0, 3, 4, 0 };

    public static boolean newHighScore;

    private static String messageText;

    private static long messageDuration;

    private static long messageStart;

    /**
     * HUD redraw bits: 1 top frame, 2 top message, 0x10000 bottom panel or hint, 0x20000 health
     * bar, 0x40000 sand bar, 0x80000 special indicator; -1 redraws everything. paintHud clears it
     * every frame.
     */
    public static int dirtyFlags = -1;

    /**
     * Item last drawn in each of the three HUD slots, so unchanged slots are skipped; -1 forces a
     * redraw.
     */
    public static int[] lastBarLevels = { 0, 0, 0 };

    /**
     * Unlock bits whose story page has already been shown after finishing the level, so each such
     * page appears on its own only once.
     */
    public static int shownSecrets = 0;

    public static int hudMessageId = -1;

    public static int hudMessageShown = -1;

    public static int hudMessageTimer = 0;

    /**
     * Health bar width last drawn, from 0 to 82, or -1 before the first draw.
     */
    public static int lastHealthBar = -1;

    /**
     * Frames of blinking left after a health change; odd values draw the highlight.
     */
    public static int healthFlash = 0;

    public static int healthFlashX;

    public static int healthFlashTarget;

    /**
     * The same bar and blink state for the sand gauge.
     */
    public static int lastTimeBar = -1;

    public static int timeFlash = 0;

    public static int timeFlashX;

    public static int timeFlashTarget;

    public static boolean lastSpecialReady = false;

    /**
     * Black band wipe: mode 1 grows wipeStep to 4 and then holds in mode 2, and mode 3 shrinks it
     * back to 0; each step adds 8 pixels.
     */
    public static int wipeStep = 0;

    public static int wipeMode = 0;

    /**
     * String id in page 3 shown in the bottom panel, or -1 for none; while it is set, the map and
     * sprites are clipped above y 137.
     */
    public static int hintTextId = -1;

    /**
     * Object lists by draw layer. Pickups (layer -1) and enemies (layer 0) hold 48 objects, the
     * other lists 128, and each count is the number of filled slots at the front.
     */
    public static GameObject[] pickupObjects;

    public static int pickupCount;

    public static GameObject[] enemyObjects;

    public static int enemyCount;

    public static GameObject[] objects;

    public static int objectCount;

    public static GameObject[] effectObjects;

    public static int effectCount;

    /**
     * ENEMY objects from the main list. A time-attack stage counts as cleared when none remain and
     * keyObjectCount is 0.
     */
    public static GameObject[] triggerObjects;

    public static int triggerCount;

    /**
     * Number of live SAND_CLOUD objects.
     */
    public static int keyObjectCount;

    public static GameObject[] switchObjects;

    public static int switchCount;

    /**
     * Per-texture flag byte from /d2 entry 5, copied into tileFlags for each tile pair.
     */
    public static byte[] textureFlags = null;

    public static int mapWidth = 0;

    public static int mapHeight = 0;

    public static int mapCellCount = 0;

    /**
     * Background module index for each background key; a negative value gets no image.
     */
    public static short[] backgroundModules = null;

    public static byte[] backgroundMap = null;

    public static short[] textureKeys = null;

    /**
     * For each cell, an index into textureKeys. It is cleared once the tile images are built, as
     * are lightMap and both key arrays.
     */
    public static byte[] textureMap = null;

    public static short[] lightKeys = null;

    public static byte[] lightMap = null;

    /**
     * For each cell, the tile-pair index into tileImages and tileFlags, or -1.
     */
    public static short[] cellTileIndex = null;

    public static byte[] tileFlags = null;

    /**
     * How many tile pairs get an image: the number of distinct pairs, capped at 256.
     */
    public static int uniqueTileCount;

    public static int[] tilePairKeys;

    public static Image[] tileImages;

    public static Image[] backgroundTiles;

    /**
     * Level whose map is loaded, or -1 for none; 11 is the menu background map.
     */
    public static int levelId = -1;

    /**
     * State arrays saved at the last checkpoint; element 0 of each is the object's id.
     */
    public static int[][] savedObjectData;

    public static int cachedObjectCount;

    /**
     * Level whose checkpoint is held; unloadLevel and restoreCheckpoint keep the checkpoint only
     * while this equals currentLevel.
     */
    public static int lastLevelLoaded = -1;

    public static int savedFrameCount;

    /**
     * Respawn position in 1/256 units, or -1 when unset, in which case spawnLevelObjects uses the
     * level start.
     */
    public static int checkpointX = -1;

    public static int checkpointY = -1;

    public static boolean checkpointFacing = false;

    /**
     * Event that is replayed with value 1 after objects are spawned from a checkpoint.
     */
    public static int checkpointEvent = 0;

    /**
     * True during spawnLevelObjects, where addObject numbers objects in record order.
     */
    public static boolean loadingObjects;

    public static int nextObjectId;

    public static int removedCount;

    /**
     * Ids of level objects removed since the level started, up to 128; objects with these ids are
     * not spawned again from a checkpoint.
     */
    public static int[] removedIds = new int[128];

    public static int savedRemovedCount;

    public static int[] savedRemovedIds = new int[128];

    public static int startFound = 0;

    public static byte[] levelObjectData = null;

    /**
     * Cutscene scripts of the loaded level, read by startCutscene.
     */
    public static byte[] scriptData;

    public static boolean inSpecialScene = false;

    /**
     * Letterbox phase. It counts down by 2 per frame from 19; the script runs only below 9, and 0
     * means the bands have settled.
     */
    public static int specialPhase;

    public static int specialStep;

    /**
     * The current script's start, its absolute end, the read position and the number of opcodes
     * run so far.
     */
    public static int specialOffset;

    public static int specialLength;

    public static int specialPosition;

    public static int specialOpCount;

    /**
     * Frames still to wait before the script continues.
     */
    public static int specialWait;

    /**
     * Cutscene camera, used instead of camera while inSpecialScene is true.
     */
    public static int specialCameraX;

    public static int specialCameraY;

    /**
     * Goal of the current camera move (named velocity but holding the negated target) and the
     * frames left to reach it.
     */
    public static int cameraVelX;

    public static int cameraVelY;

    public static int cameraSteps;

    /**
     * Sixteen actor slots addressed by script opcodes; when the cutscene ends, the player takes
     * over the state of slot 0.
     */
    public static GameObject[] specialObjects;

    /**
     * 32 registers, set by opcode 46 and added to animation ids by opcode 27.
     */
    public static int[] specialRegisters;

    /**
     * X position of the caption caret, negative for none.
     */
    public static int caretX;

    /**
     * Frames until the caption is cleared.
     */
    public static int countdown;

    /**
     * Page 3 string id of the caption, or -1 for none.
     */
    public static int sceneTextId;

    /**
     * While true, the camera chases the fixed point (cameraTargetX, cameraTargetY) instead of an
     * object.
     */
    public static boolean cameraFollow = false;

    public static int cameraTargetX;

    public static int cameraTargetY;

    /**
     * Frames each look direction has been held; the pan grows over 6 frames.
     */
    public static int holdLeft = 0;

    public static int holdRight = 0;

    public static int holdUp = 0;

    public static int holdDown = 0;

    /**
     * Camera goal that paintWorld eases camera toward, in the same units and sign as camera.
     */
    public static int cameraXTarget;

    public static int cameraYTarget;

    /**
     * World-pixel position last passed to scrollMap.
     */
    public static int cameraPixelX = 0;

    public static int cameraPixelY = 0;

    /**
     * Map tile at the ring buffer's logical top-left, and where that tile sits in the buffer (the
     * wrap, 0 to 14 and 0 to 17).
     */
    public static int tileViewCol = 0;

    public static int tileViewRow = 0;

    public static int tileViewColWrap = 0;

    public static int tileViewRowWrap = 0;

    /**
     * Forces scrollMap to redraw the whole ring buffer; it is set whenever the offscreen image was
     * used for something else.
     */
    public static boolean mapDirty = false;

    /**
     * 150 x 180 offscreen image. During play it is a ring buffer of 15 x 18 map tiles of 10 pixels
     * each; elsewhere it holds the prebuilt picture of menus and result screens.
     */
    public static Image offscreenImage = Image.createImage(150, 180);

    public static Graphics offscreenGraphics = offscreenImage.getGraphics();

    /**
     * One lit copy of the texture palette per light colour, built once and kept across levels.
     */
    public static int[][] paletteCache;

    /**
     * Scratch space for one 10 x 10 tile: palette indexes here, ARGB pixels in pixelBuffer.
     */
    public static byte[] decodeBuffer = new byte[100];

    public static int[] pixelBuffer = new int[100];

    /**
     * Frames of camera shake left.
     */
    public static int shakeCount = 0;

    /**
     * Camera position, in whole units, at the last refresh of object screen positions.
     */
    public static int lastCamTileX = -1;

    public static int lastCamTileY = -1;

    public static boolean cameraChanged = true;

    /**
     * 32 rain drops, initialised on first use.
     */
    public static int[] rainX = new int[32];

    public static int[] rainY = new int[32];

    public static int rainInit = 0;

    public static int[] sparkLife = new int[40];

    public static int[] sparkX = new int[40];

    public static int[] sparkY = new int[40];

    public static int sparkInit = 0;

    public static int[] smokeLife = new int[40];

    public static int[] smokeDx = new int[40];

    public static int[] smokeDy = new int[40];

    public static int smokeInit = 0;

    /**
     * Keys held as of this frame, as mapKey bits.
     */
    public static int heldKeys = 0;

    /**
     * Keys that went down since the previous frame.
     */
    public static int pressedKeys = 0;

    public static int releasedKeys = 0;

    /**
     * Key bits set by the key callbacks and read by paint.
     */
    public static int newKeys = 0;

    /**
     * Keys released before any paint saw them held; paint clears newKeys after one frame so the
     * tap still counts.
     */
    public static int releaseMask = 0;

    /**
     * Frames left during which key presses are ignored.
     */
    public static int inputLock = 0;

    /**
     * Double-tap state: 1, 3 or 5 after a first press of a key group, and 2, 4 or 6 after a second
     * press within 500 ms.
     */
    public static int lastKeyState = 0;

    public static long lastKeyTime = 0L;

    /**
     * Passing false keeps key events flowing to keyPressed and the other callbacks. The instance
     * is published and the canvas shown before the game thread starts, because that thread paints
     * right away.
     */
    public GameCanvasApp() {
        super(false);
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Clears the paused flag and puts this canvas back on the display if something else replaced
     * it; it repaints in either case.
     */
    public void resumeDisplay() {
        if (displayPaused) {
            displayPaused = false;
            if (Display.getDisplay(cMIDlet.instance).getCurrent() != this) {
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
            }
        }
        repaint();
    }

    public void pauseDisplay() {
        displayPaused = true;
    }

    /**
     * Stops the music and sets the current displayable to null.
     */
    public void releaseDisplay() {
        stopSound();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Called when the canvas leaves the screen. Music stops, and both redraw masks go to -1 so
     * everything is rebuilt on return. During play the game is paused into menu 5 with the current
     * state pushed, except while the retry overlay shows or while a time-attack stage is outside
     * its play phase.
     */
    public void hideNotify() {
        canvasHidden = true;
        stopSound();
        pendingRepaint = -1;
        dirtyFlags = -1;
        switch (gameState) {
        case 16:
            if (resultCounter != 0 || inGameTimed && gameResultState != 1) {
                break;
            }
            pushMenu();
            gameState = 17;
            setMenu(5, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Marks the canvas visible again; the next frames repaint fully because hideNotify asked for
     * that.
     */
    public void showNotify() {
        canvasHidden = false;
        stopSound();
    }

    // Opens a resource pack: entry count, offset table, then entry data
    private static boolean openPack(String path, boolean cacheAll) {
        // closePack runs first so the offsets and cache of an older pack never mix with this one.
        // Header integers are little-endian: a 2-byte entry count, then one 4-byte offset per
        // entry, and entry i spans offsets[i] to offsets[i+1], so indexes 0 to count - 2 are
        // readable. Example: count 3 with offsets 0, 12, 12 gives a 12-byte entry 0 and an empty
        // entry 1. Any exception returns false with resourcePath already set.
        closePack();
        resourcePath = path;
        try {
            System.gc();
            // getResourceAsStream on the String class looks up the absolute path in the
            // application's resources.
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
            System.gc();
            resourceCount = in.read() & 0xff;
            resourceCount += (in.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = in.read() & 0xff;
                resourceOffsets[i] += (in.read() & 0xff) << 8;
                resourceOffsets[i] += (in.read() & 0xff) << 16;
                resourceOffsets[i] += (in.read() & 0xff) << 24;
            }
            // With cacheAll, every entry is read here in one sequential pass and empty ones stay
            // null; readEntry then serves them from memory.
            if (cacheAll) {
                resourceCache = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (size > 0) {
                        resourceCache[i] = new byte[size];
                        in.readFully(resourceCache[i]);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Forgets the open pack; until the next openPack, readEntry returns null for every index
     * because resourceCount is 0.
     */
    private static void closePack() {
        resourcePath = null;
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Frees a cached entry once its bytes have been used; afterwards readEntry without copy
     * returns null for it.
     */
    private static void releaseEntry(int index) {
        if (index >= 0 && index < resourceCount - 1 && resourceCache != null) {
            resourceCache[index] = null;
        }
    }

    /**
     * Returns an entry's bytes, or null for an index outside 0 to count - 2 or for an empty entry.
     * A cached entry is returned as the shared array unless copy asks for a fresh one. Without a
     * cache the pack is reopened and skipped forward to 2 + 4 * count + offsets[index]; for
     * example, count 26 and offset 500 skip 606 bytes.
     */
    private static byte[] readEntry(int index, boolean copy) {
        if (index >= 0 && index < resourceCount - 1) {
            int size = resourceOffsets[index + 1] - resourceOffsets[index];
            if (size == 0) {
                return null;
            }
            if (resourceCache != null) {
                if (copy) {
                    byte[] data = new byte[size];
                    System.arraycopy(resourceCache[index], 0, data, 0, size);
                    return data;
                }
                return resourceCache[index];
            }
            byte[] data = null;
            try {
                DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
                // skip and read may move fewer bytes than asked; a skip of none reads a byte
                for (long left = 2 + 4 * resourceCount + resourceOffsets[index]; left > 0; ) {
                    long skipped = in.skip(left);
                    left -= skipped > 0 ? skipped : in.read() < 0 ? left : 1;
                }
                data = new byte[size];
                in.readFully(data);
                in.close();
            } catch (Exception ex) {
            }
            System.gc();
            return data;
        }
        return null;
    }

    /**
     * Wraps entries 5 to 9 of the open pack (/d1 when called from loadBootData) in rewindable
     * streams. A missing entry makes the stream constructor throw; that is caught and leaves the
     * id's slot null.
     */
    public static void loadSounds() {
        musicStreams = new ByteArrayInputStream[5];
        for (int i = 0; i < 5; i++) {
            try {
                byte[] data = readEntry(5 + i, false);
                musicStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception ex) {
            }
            System.gc();
        }
    }

    // -1 vibrates, other negative ids do nothing
    public static void playSound(int id) {
        // Vibration is throttled: a request within 500 ms of the last vibration is dropped.
        if (id == -1) {
            if (vibrateEnabled && System.currentTimeMillis() - lastVibrateTime > 500L) {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }
        // Music ids 0 and up play only when musicOn is set, and any running player is closed
        // first. reset rewinds the stream to its start so a tune can be replayed; the player is
        // then realized, prefetched and started at volume level 60. Failures, including an id past
        // the stream array, are swallowed.
        if (musicOn && id >= 0) {
            stopSound();
            try {
                musicStreams[id].reset();
                musicPlayer = Manager.createPlayer(musicStreams[id], mimeTypes[2]);
                musicPlayer.realize();
                musicPlayer.prefetch();
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(60);
                musicPlayer.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Closes the current player; the field is cleared only when close succeeds.
     */
    public static void stopSound() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads what the intro and menus need from /d1: entry 0 into Sprite.sharedData before any
     * sprite is created, entries 1 to 4 as the logo, splash, menu and UI sprites, and then the
     * music. The UI sprite's frames are cached up front under palettes 0, 1, 2 and 9. An exception
     * anywhere skips the rest, including closePack.
     */
    private static void loadBootData() {
        try {
            // Resets the shared sprite cache state and drops any previous player object before new
            // sprites are loaded.
            Sprite.cacheState[0] = 0;
            GameObject.player = null;
            System.gc();
            alphaLevels = Display.getDisplay(cMIDlet.instance).numAlphaLevels();
            openPack("/d1", true);
            Sprite.sharedData = readEntry(0, false);
            logoSprite = new Sprite();
            logoSprite.load(readEntry(1, false), 0);
            splashSprite = new Sprite();
            splashSprite.load(readEntry(2, false), 0);
            menuSprite = new Sprite();
            menuSprite.load(readEntry(3, false), 0);
            // Sprite.defaultMode is 1 from here on, for every sprite loaded later.
            Sprite.defaultMode = 1;
            uiSprite = new Sprite();
            uiSprite.load(readEntry(4, false), 0);
            Sprite.defaultMode = 1;
            uiSprite.cacheFrames(0, 0, 71, -1);
            uiSprite.cacheFrames(1, 0, 71, -1);
            uiSprite.cacheFrames(2, 0, 71, -1);
            uiSprite.cacheFrames(9, 0, 50, -1);
            uiSprite.cacheFrames(9, 0, 50, -1);
            loadSounds();
            closePack();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the game thread before the main loop: logo animation, three legal pages, loading,
     * then the sound question menu. The logo runs 119 frames (introTimer -1 to 117 at paint time)
     * paced to 20 ms each, about 2.4 seconds; serviceRepaints makes each paint finish before the
     * next wait starts.
     */
    public void runIntro() {
        setFullScreenMode(true);
        loadBootData();
        long frameStart = System.currentTimeMillis();
        gameState = 1;
        while (introTimer < 118) {
            requestRepaint();
            serviceRepaints();
            introTimer++;
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - frameStart < 20L);
            frameStart = System.currentTimeMillis();
        }
        logoSprite = null;
        gameState = 2;
        // Three legal screens, five seconds each
        long firstStart = System.currentTimeMillis();
        // selectedOption picks the creditTexts page that paintLegal draws; one repaint per page is
        // enough because each page is static.
        selectedOption = 0;
        requestRepaint();
        while (System.currentTimeMillis() - firstStart < 5000L) {
            Thread.yield();
        }
        long secondStart = System.currentTimeMillis();
        selectedOption = 1;
        requestRepaint();
        while (System.currentTimeMillis() - secondStart < 5000L) {
            Thread.yield();
        }
        long thirdStart = System.currentTimeMillis();
        selectedOption = 2;
        requestRepaint();
        while (System.currentTimeMillis() - thirdStart < 5000L) {
            Thread.yield();
        }
        // State 4 must be set before loadGameData so that its advanceLoading calls paint the
        // loading screen.
        gameState = 4;
        loadGameData();
        gameState = 6;
        // loadGameData has read the saved music choice, which here only picks the starting cursor
        // in menu 7: 1 for item 29, 2 for item 30. musicOn is forced off until the player answers,
        // so nothing plays yet.
        int cursor = musicOn ? 1 : 2;
        musicOn = false;
        setMenu(7, cursor);
        // Ten frames of ignored keys, so a key still held from the intro does not answer the
        // question.
        lockInput(10);
    }

    /**
     * Loads the saved record first, then every shared asset, calling advanceLoading after each
     * step. That makes 46 steps (3, 1, 18, 1, 17, 4 and 2 in turn), while paintLoading divides by
     * 44 and caps at 20 squares, so the bar is full before the last two steps.
     */
    private void loadGameData() {
        accessRecordStore(false);
        version = cMIDlet.instance.getAppProperty(versionKey);
        System.gc();
        loadProgress = 0;
        try {
            openPack("/s0", true);
            levelSprites = new Sprite[4];
            for (int i = 0; i < 4; i++) {
                // Entry 3 of /s0 is skipped here; the story and ending screens load it briefly
                // when they need it.
                if (i != 3) {
                    levelSprites[i] = new Sprite();
                    levelSprites[i].load(readEntry(i, false), 0);
                    releaseEntry(i);
                    if (i == 0) {
                        // The title sprite gets a second palette derived from its first.
                        // pendingRepaint -1 makes the loading screen redraw now that this sprite
                        // exists, and again at i == 2 for the border sprite.
                        levelSprites[0].palettes[1] = Sprite.createPaletteVariant(4, levelSprites[0].palettes[0]);
                        levelSprites[0].paletteCount = 2;
                        pendingRepaint = -1;
                    }
                    if (i == 2) {
                        pendingRepaint = -1;
                    }
                    advanceLoading();
                }
            }
            closePack();
        } catch (Exception ex) {
        }
        advanceLoading();
        levelSprites[1].cacheFrames(0, 0, 12, -1);
        try {
            openPack("/s2", true);
            worldSprites = new Sprite[18];
            for (int i = 0; i < 18; i++) {
                worldSprites[i] = new Sprite();
                worldSprites[i].load(readEntry(i, false), 0);
                releaseEntry(i);
                advanceLoading();
            }
            // Entries 18 to 25 hold eight palette patches for the icon sprite; they are taken
            // before the pack closes.
            byte[][] paletteData = new byte[8][];
            for (int i = 0; i < 8; i++) {
                paletteData[i] = readEntry(18 + i, false);
            }
            closePack();
            // worldSprites[0] gets eight copies of its palette, its frames are cached once per
            // palette, and each copy is patched with its data. Then its module data and palettes
            // are dropped, leaving only the cached frames.
            Sprite iconSprite = worldSprites[0];
            iconSprite.paletteCount = 9;
            for (int i = 1; i <= 8; i++) {
                iconSprite.palettes[i] = Sprite.createPaletteVariant(4, iconSprite.palettes[0]);
            }
            iconSprite.cacheFrames(0, 0, -1, -1);
            for (int i = 0; i < 8; i++) {
                iconSprite.cacheFrames(i + 1, 0, -1, 0);
                iconSprite.applyPaletteData(i + 1, 0, paletteData[i]);
            }
            iconSprite.moduleData = null;
            iconSprite.moduleOffsets = null;
            iconSprite.palettes = null;
            System.gc();
            advanceLoading();
            for (int i = 1; i < 18; i++) {
                worldSprites[i].cacheFrames(0, 0, -1, -1);
                worldSprites[i].moduleData = null;
                worldSprites[i].moduleOffsets = null;
                worldSprites[i].palettes = null;
                System.gc();
                advanceLoading();
            }
        } catch (Exception ex) {
        }
        openPack("/d2", true);
        advanceLoading();
        // 181 little-endian 16-bit values from entry 0 fill the table that GameObject uses.
        GameObject.sineTable = new short[181];
        byte[] table = readEntry(0, false);
        for (int i = 0; i <= 180; i++) {
            GameObject.sineTable[i] = (short) ((table[2 * i + 1] & 0xff) << 8 | table[2 * i] & 0xff);
        }
        advanceLoading();
        // String pages 0 and 1 each come from a pair of entries; the cached copies are released
        // once each page is built.
        StringBank.loadPage(0, readEntry(1, false), readEntry(2, false));
        releaseEntry(1);
        releaseEntry(2);
        advanceLoading();
        StringBank.loadPage(1, readEntry(3, false), readEntry(4, false));
        releaseEntry(3);
        releaseEntry(4);
        advanceLoading();
        textureFlags = readEntry(5, false);
        closePack();
        // The object lists, the camera and the player must exist before unloadLevel, which writes
        // camera.x and nulls every list slot.
        pickupObjects = new GameObject[48];
        enemyObjects = new GameObject[48];
        objects = new GameObject[128];
        effectObjects = new GameObject[128];
        triggerObjects = new GameObject[128];
        switchObjects = new GameObject[128];
        camera = new GameObject();
        GameObject.camera = camera;
        player = new GameObject(GameObject.HERO, 0, 0, 0, null);
        GameObject.player = player;
        unloadLevel();
        advanceLoading();
        // Builds the menu backdrop into the offscreen image, loading map 11 on the way.
        drawMenuBackground(offscreenGraphics);
        advanceLoading();
        loadProgress = -1;
        lastFrameTime = System.currentTimeMillis();
        System.gc();
        // Keeps the last loading frame on screen until 400 ms after lastFrameTime, which was set
        // just above.
        waitFromFrameStart(400L);
    }

    /**
     * Busy-waits, yielding, until millis have passed since lastFrameTime.
     */
    private static void waitFromFrameStart(long millis) {
        while (System.currentTimeMillis() - lastFrameTime < millis) {
            Thread.yield();
        }
    }

    /**
     * The game thread: after the intro it runs one iteration per frame until gameState becomes 0.
     * Each frame waits for paint to finish, then until speedFactor * 100 ms have passed since the
     * frame began. That gives 10 frames a second at speedFactor 1, so frame-counted timers such as
     * timeLeft run in tenths of a second.
     */
    public void run() {
        Thread.yield();
        runIntro();
        frameCount = 0;
        while (gameState != 0) {
            Thread.yield();
            // While the canvas is hidden the loop spins without painting, counting frames or
            // releasing the input lock.
            if (canvasHidden) {
                continue;
            }
            if (inputLock > 0) {
                inputLock--;
            }
            long frameStart = System.currentTimeMillis();
            if (frameSkip) {
                frameSkip = false;
            }
            lastFrameTime = frameStart;
            try {
                requestRepaint();
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("requestRepaint:").append(ex.toString()).toString());
            }
            while (System.currentTimeMillis() - frameStart < speedFactor * 1000 / 10) {
                Thread.yield();
            }
            if (!GameObject.timeFrozen) {
                frameCount++;
            }
        }
        // Leaving the loop saves progress and destroys the MIDlet.
        accessRecordStore(true);
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * repaint only queues a paint; the loop then waits while a paint is in progress, so a frame's
     * update and drawing finish before its timing wait begins.
     */
    private void requestRepaint() {
        try {
            repaint();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("repaint:").append(ex.toString()).toString());
        }
        while (painting) {
            Thread.yield();
        }
    }

    /**
     * Update and drawing happen together here, once per frame. Key edges come first: pressed bits
     * are those new this frame, released bits those gone. For example, heldKeys 0 and newKeys 0x20
     * give pressedKeys 0x20; on the next frame with the key still down, pressedKeys is 0.
     */
    public void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        pressedKeys = ~heldKeys & newKeys;
        releasedKeys = heldKeys & ~newKeys;
        heldKeys = newKeys;
        // Keys are sampled even while hidden, so a press made then is not seen as new later.
        if (canvasHidden) {
            painting = false;
            return;
        }
        backBuffer = g;
        setScreenClip(0, 0, 132, 176);
        switch (gameState) {
        case 1:
            paintLogo();
            break;
        case 2:
            paintLegal();
            break;
        case 4:
            paintLoading();
            break;
        case 5:
            paintTitle();
            break;
        case 6:
            paintMainMenu();
            break;
        case 7:
            paintHighScores();
            break;
        case 8:
            paintStory();
            break;
        case 9:
            paintHelp();
            break;
        case 10:
            paintAbout();
            break;
        case 11:
            paintWorldSelect();
            break;
        case 12:
            paintLevelSelect();
            break;
        case 14:
            paintTimeAttackLoading();
            break;
        case 15:
            paintLevelLoading();
            break;
        case 16:
            paintGame();
            break;
        case 17:
            paintPauseMenu();
            break;
        case 18:
            paintLevelStory();
            break;
        case 19:
            paintLevelResult();
            break;
        case 20:
            paintMessage();
            break;
        case 21:
            paintDialog();
            break;
        case 22:
            // State 22 follows the last level's final dialog. The first pass opens every
            // time-attack stage and shows text 70 as a dialog that returns here. The second pass,
            // with maxTimeAttackStage now 15, opens the credits with the main menu pushed beneath
            // them, so leaving the credits lands on the main menu.
            if (maxTimeAttackStage < 15) {
                stateTimer = 0;
                maxTimeAttackStage = 15;
                showMessage(getText(1, 70), -1L, 22);
                break;
            }
            stateTimer = 0;
            gameState = 6;
            pushMenu();
            startAbout();
            break;
        default:
            break;
        }
        // A key released before paint saw it held stays in newKeys for exactly this frame, then is
        // cleared.
        if (releaseMask != 0) {
            newKeys = 0;
        }
        releaseMask = 0;
        // backBuffer is only valid inside paint.
        backBuffer = null;
        painting = false;
    }

    /**
     * Fills flameLineEnds with two insets per row: a random 0 to 49, plus 20 per band, plus (row -
     * 10) squared, so rows near the middle of a band are the widest. Example: band 1, row 13 gives
     * 20 + 9 plus the random part.
     */
    private static void initFlameLines() {
        int index = 0;
        for (int band = 0; band < 8; band++) {
            for (int row = 0; row < 20; row++) {
                int distance = row - 10;
                if (distance < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                flameLineEnds[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                flameLineEnds[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /**
     * Draws the first bands bands on rows y 78 to 97, each row running from its left inset to 132
     * minus its right inset, with both ends pushed outward by shrink * 10. Example: insets 30 and
     * 40 with shrink 2 draw x 10 to 112. Rows whose ends cross are left out, and later bands
     * overdraw earlier ones on the same rows.
     */
    private static void drawFlameLines(int bands, int shrink) {
        int index = 0;
        for (int band = 0; band < bands; band++) {
            backBuffer.setColor(gradientColors[band]);
            for (int row = 0; row < 20; row++) {
                int left = flameLineEnds[index++] - shrink * 10;
                int right = 132 - flameLineEnds[index++] + shrink * 10;
                if (left < right) {
                    backBuffer.drawLine(left, 78 + row, right, 78 + row);
                }
            }
        }
    }

    /**
     * Draws the logo animation according to introTimer. Frame 10 clears the screen and seeds the
     * flame. Frames 11 to 14 draw 2, 4, 6 and 8 bands with shrink 14, 10, 6 and 2, and frames 15
     * to 18 draw 2 to 8 bands with shrink equal to the band count. Frame 19 places the logo.
     * Frames 11 to 19 first blank the strip y 68 to 107; all other frames draw nothing, so the
     * last picture stays.
     */
    private static void paintLogo() {
        if (introTimer == 10) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 176);
        }
        if (introTimer == 10) {
            initFlameLines();
        }
        if (introTimer >= 11 && introTimer <= 19) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 68, 132, 40);
        }
        if (introTimer >= 11 && introTimer <= 14) {
            int bands = (introTimer - 10) * 2;
            drawFlameLines(bands, 2 * (9 - bands));
        }
        if (introTimer >= 15 && introTimer <= 18) {
            int bands = (introTimer - 14) * 2;
            drawFlameLines(bands, bands);
        }
        if (introTimer == 19) {
            logoSprite.drawFrame(backBuffer, 0, 66, 88, 0, 0, 0);
        }
    }

    /**
     * Draws creditTexts[selectedOption] on black; page 2 sits below the splash sprite.
     */
    private static void paintLegal() {
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 132, 176);
        uiSprite.setPalette(3);
        if (selectedOption == 2) {
            splashSprite.drawFrame(backBuffer, 0, 66, 48, 0, 0, 0);
            uiSprite.drawText(backBuffer, creditTexts[selectedOption], 66, 120, 17);
        } else {
            uiSprite.drawText(backBuffer, creditTexts[selectedOption], 66, 88, 3);
        }
    }

    /**
     * Counts one loading step and paints it at once: serviceRepaints makes the paint run before
     * loading continues on this thread. Does nothing once loadProgress is -1.
     */
    public void advanceLoading() {
        if (loadProgress >= 0) {
            loadProgress++;
            requestRepaint();
            serviceRepaints();
        }
    }

    /**
     * Shows 20 squares for 44 steps: progress 22 lights 10 squares. Bit 1 repaints the whole
     * screen with empty squares and resets barFill. Bit 2 lights squares barFill to filled and
     * reveals the top of the title sprite, using a clip height in pixels equal to the same 20 *
     * progress / 44.
     */
    private static void paintLoading() {
        int filled = 20 * loadProgress / 44;
        if (filled < 0) {
            filled = 0;
        }
        if (filled > 20) {
            filled = 20;
        }
        // A changed square count sets bit 2, so only the new squares are painted.
        if (barFill != filled) {
            pendingRepaint |= 2;
        }
        if ((pendingRepaint & 1) != 0) {
            setScreenClip(0, 0, 132, 176);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 176);
            if (levelSprites != null) {
                if (levelSprites[0] != null) {
                    levelSprites[0].setPalette(1);
                    levelSprites[0].drawFrame(backBuffer, 0, 66, 68, 0, 0, 0);
                    levelSprites[0].setPalette(0);
                }
                if (levelSprites[2] != null) {
                    levelSprites[2].drawFrame(backBuffer, 0, 66, 0, 0, 0, 0);
                    levelSprites[2].drawFrame(backBuffer, 1, 66, 176, 0, 0, 0);
                }
            }
            backBuffer.setColor(7798784);
            backBuffer.drawRect(14, 135, 102, 7);
            backBuffer.setColor(3342336);
            for (int i = 0; i < 20; i++) {
                backBuffer.fillRect(16 + i * 5, 137, 4, 4);
            }
            barFill = 0;
        }
        if ((pendingRepaint & 2) != 0) {
            if (levelSprites != null && levelSprites[0] != null) {
                setScreenClip(0, 68, 132, 20 * loadProgress / 44);
                levelSprites[0].drawFrame(backBuffer, 0, 66, 68, 0, 0, 0);
                setScreenClip(0, 0, 132, 176);
            }
            backBuffer.setColor(13369344);
            for (int i = barFill; i < filled; i++) {
                backBuffer.fillRect(16 + i * 5, 137, 4, 4);
            }
            barFill = filled;
        }
        // All requests are handled; the next frame redraws nothing unless the count changes.
        pendingRepaint = 0;
    }

    /**
     * Draws the title picture once per redraw request, then blinks text 158 by switching palettes
     * every 3 frames. Any held key opens main menu 0 with input locked for 10 frames, so the same
     * press does not also choose a menu item.
     */
    private static void paintTitle() {
        if (pendingRepaint != 0) {
            pendingRepaint = 0;
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 176);
            levelSprites[0].drawFrame(backBuffer, 0, 66, 68, 0, 0, 0);
            levelSprites[2].drawFrame(backBuffer, 0, 66, 0, 0, 0, 0);
            levelSprites[2].drawFrame(backBuffer, 1, 66, 176, 0, 0, 0);
        }
        uiSprite.setPalette(frameCount / 3 % 2 == 0 ? 4 : 5);
        uiSprite.drawString(backBuffer, getText(1, 158), 66, 144, 33);
        if (heldKeys != 0) {
            gameState = 6;
            setMenu(0, 1);
            stateTimer = 0;
            pendingRepaint = -1;
            lockInput(10);
        }
    }

    // Text id 38 means no soft key label
    private static void drawSoftKeys(Graphics g, int leftId, int rightId) {
        // The left label is drawn near x 2 and the right label near x 130 on the bottom row, both
        // in palette 3.
        if (leftId != 38) {
            uiSprite.setPalette(3);
            uiSprite.drawString(g, getText(0, leftId), 2, 175, 36);
        }
        if (rightId != 38) {
            uiSprite.setPalette(3);
            uiSprite.drawString(g, getText(0, rightId), 130, 175, 40);
        }
    }

    /**
     * Saves the current screen (state, menu row and cursor), then resets the cursor and stateTimer
     * for the screen about to open. The stack has eight slots.
     */
    public static void pushMenu() {
        stackTop++;
        stackState[stackTop] = gameState;
        stackSelector[stackTop] = menuIndex;
        stackSelection[stackTop] = menuCursor;
        menuCursor = 1;
        stateTimer = 0;
    }

    /**
     * Restores the screen on top of the stack through setMenu, which re-applies that row's hidden
     * and disabled flags, and restarts its stateTimer so it rebuilds its offscreen picture.
     */
    public static void popMenu() {
        gameState = stackState[stackTop];
        setMenu(stackSelector[stackTop], stackSelection[stackTop]);
        stackTop--;
        stateTimer = 0;
    }

    /**
     * Pushes the current screen and opens menu row menu with the first usable item highlighted.
     */
    private static void openSubMenu(int menu) {
        pushMenu();
        setMenu(menu, 1);
    }

    // Item flag 0x10000 marks a disabled entry, 0x20000 a hidden one
    private static void setMenu(int menu, int cursor) {
        // Counts the items at indexes 1 to length - 3 (the last two entries are soft-key actions):
        // visible ones for the layout, and visible enabled ones for selection. Example: row 1 is
        // {1, 9, 8, 31, 32} with items 9 and 8; when item 9 carries 0x10000, menuItemCount is 2
        // and selectableCount is 1.
        menuIndex = menu;
        menuCursor = cursor;
        currentMenu = menuTable[menu];
        menuItemCount = 0;
        selectableCount = 0;
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                menuItemCount++;
                if ((currentMenu[i] & 0x10000) == 0) {
                    selectableCount++;
                }
            }
        }
        // Moves the cursor forward, wrapping to 1, off any hidden or disabled item. With
        // selectableCount 0 this is skipped, since the loop would never stop. Example: row 1 above
        // with cursor 1 ends on index 2.
        if (selectableCount > 0) {
            while ((currentMenu[menuCursor] & 0x30000) != 0) {
                menuCursor++;
                if (menuCursor > currentMenu.length - 3) {
                    menuCursor = 1;
                }
            }
        }
    }

    /**
     * Ids 12, 14 and 16 are on/off toggles: the label is the id itself when the setting is on and
     * the next id when it is off, so music off shows text 13.
     */
    public static String getMenuLabel(int id) {
        if (id == 12) {
            return getText(0, musicOn ? id : id + 1);
        }
        if (id == 14) {
            return getText(0, vibrateEnabled ? id : id + 1);
        }
        if (id == 16) {
            return getText(0, hintsOn ? id : id + 1);
        }
        return getText(0, id);
    }

    private static void drawSelectionBar(Graphics g, int y) {
    }

    /**
     * Draws a horizontal line at y that is bright in the middle and dark at the sides: 16 passes
     * at the same y, each narrower and lighter, centred on x 66. Pass 0 spans the full 132 pixels
     * at grey level 15; pass 15 spans 10 pixels at grey level 255.
     */
    private static void drawSeparator(Graphics g, int y) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int half = 66 - (i * 66 >> 4);
            g.drawLine(66 - half, y, 66 + half - 1, y);
        }
    }

    /**
     * Draws the title and every visible item of the current menu, without the highlight. Rows are
     * 10 pixels apart and the block is centred 30 pixels above centerY; a title adds 20 pixels
     * above the rows. Example: menu 0 has no title and 7 items, so at centerY 122 the first row is
     * drawn at y 60. Disabled items use palette 7, the rest palette 8.
     */
    private static void drawMenu(Graphics g, int centerY) {
        setClip(g, 0, 0, 132, 176);
        int height = menuItemCount * 10;
        int top = centerY - height / 2 - 30;
        if ((currentMenu[0] & 0xffff) != 38) {
            height += 20;
            top += 10;
            uiSprite.setPalette(6);
            uiSprite.drawString(g, getMenuLabel(currentMenu[0] & 0xffff), 66, top - 20, 17);
            drawSeparator(g, top - 4);
        }
        top -= 7;
        uiSprite.setPalette(8);
        int row = 1;
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            int item = currentMenu[i];
            if ((item & 0x20000) == 0) {
                if ((item & 0x10000) != 0) {
                    uiSprite.setPalette(7);
                }
                uiSprite.drawString(g, getMenuLabel(item & 0xffff), 66, top + row * 10, 17);
                if ((item & 0x10000) != 0) {
                    uiSprite.setPalette(8);
                }
                row++;
            }
        }
    }

    /**
     * Redraws the highlighted label over the drawMenu picture, in the same place, blinking between
     * palettes 9 and 10 every 4 frames. Its row is the cursor index minus the hidden items before
     * it, and the same centring as drawMenu keeps the two lined up.
     */
    private static void drawMenuSelection(Graphics g, int centerY) {
        if (selectableCount <= 0) {
            return;
        }
        int height = menuItemCount * 10;
        int top = centerY - height / 2 - 7 - 30;
        if ((currentMenu[0] & 0xffff) != 38) {
            height += 20;
            top += 10;
        }
        int row = menuCursor;
        for (int i = 1; i < menuCursor; i++) {
            if ((currentMenu[i] & 0x20000) != 0) {
                row--;
            }
        }
        drawSelectionBar(g, top + row * 10);
        uiSprite.setPalette(blinkCounter % 8 < 4 ? 9 : 10);
        uiSprite.drawString(g, getMenuLabel(currentMenu[menuCursor] & 0xffff), 66, top + row * 10, 17);
        blinkCounter++;
        setClip(g, 0, 0, 132, 176);
    }

    /**
     * Handles menu input for one frame. The 0x404 and 0x900 keys move the cursor with wrap-around,
     * skipping hidden items only, so the cursor can rest on a disabled item that executeMenuItem
     * then ignores. Key bit 0x8000 runs the entry labelled as the left soft key, 0x10000 the right
     * one, and 0x4020 the highlighted item.
     */
    private static void updateMenu() {
        if (selectableCount > 0) {
            if ((pressedKeys & 0x404) != 0) {
                playSound(-2);
                do {
                    menuCursor--;
                    if (menuCursor <= 0) {
                        menuCursor = currentMenu.length - 3;
                    }
                } while ((currentMenu[menuCursor] & 0x20000) != 0);
                blinkCounter = 0;
            } else if ((pressedKeys & 0x900) != 0) {
                playSound(-2);
                do {
                    menuCursor++;
                    if (menuCursor > currentMenu.length - 3) {
                        menuCursor = 1;
                    }
                } while ((currentMenu[menuCursor] & 0x20000) != 0);
                blinkCounter = 0;
            }
        }
        if ((pressedKeys & 0x8000) != 0) {
            playSound(1);
            executeMenuItem(currentMenu[currentMenu.length - 2]);
        } else if ((pressedKeys & 0x10000) != 0) {
            playSound(1);
            executeMenuItem(currentMenu[currentMenu.length - 1]);
        } else if ((pressedKeys & 0x4020) != 0 && selectableCount > 0) {
            playSound(1);
            executeMenuItem(currentMenu[menuCursor]);
        }
        // A secret key sequence on the main and pause menus toggles the cheat mode
        if (menuIndex == 0 || menuIndex == 5) {
            long now = System.currentTimeMillis();
            // More than 2 seconds since the last matching key restarts the sequence, and so does
            // any other key. The full four-key sequence toggles the mode, shows text 73 or 74 for
            // 3 seconds, and returns to the same screen with the cursor reset.
            if (now - keyComboTime > 2000L) {
                keyComboTime = now;
                keyComboIndex = 0;
            }
            if (pressedKeys != 0) {
                if ((pressedKeys & cheatKeyCombo[keyComboIndex]) != 0) {
                    keyComboTime = now;
                    keyComboIndex++;
                    if (keyComboIndex == cheatKeyCombo.length) {
                        keyComboIndex = 0;
                        toggleCheat();
                        if (cheatArmed) {
                            showMessage(getText(1, 73), 3000L, gameState);
                        } else {
                            showMessage(getText(1, 74), 3000L, gameState);
                        }
                        setMenu(menuIndex, 1);
                        stateTimer = 0;
                    }
                } else {
                    keyComboTime = now;
                    keyComboIndex = 0;
                }
            }
        }
    }

    /**
     * Runs a menu action by its id; items with the disable bit do nothing. Ids 1 and 2 first set
     * or clear the disable bit of the continue entry in rows 1 and 2: continuing a level needs
     * more than one unlocked level, and continuing a time-attack run needs a stage past 1.
     */
    private static void executeMenuItem(int item) {
        if ((item & 0x10000) != 0) {
            return;
        }
        switch (item & 0xffff) {
        case 0:
        case 36:
            openSubMenu(0);
            break;
        case 1:
            if (unlockedLevels <= 1) {
                menuTable[1][1] |= 0x10000;
            } else {
                menuTable[1][1] &= ~0x10000;
            }
            openSubMenu(1);
            break;
        case 2:
            if (timeAttackStage <= 1) {
                menuTable[2][1] |= 0x10000;
            } else {
                menuTable[2][1] &= ~0x10000;
            }
            openSubMenu(2);
            break;
        case 3:
            openSubMenu(3);
            break;
        case 4:
            pushMenu();
            // High-score screen; its back key pops back here.
            gameState = 7;
            break;
        case 5:
            openSubMenu(4);
            break;
        case 6:
            pushMenu();
            startAbout();
            break;
        // The exit confirmation row 6 opens with the cursor on its second item, 27, which only
        // pops back, so confirming straight away does not quit.
        case 7:
            openSubMenu(6);
            menuCursor = 2;
            break;
        // Item 8 goes through world selection. Item 9 below loads currentLevel directly, which
        // keeps a checkpoint saved for that level.
        case 8:
            pushMenu();
            inGameTimed = false;
            gameState = 11;
            break;
        case 9:
            pushMenu();
            inGameTimed = false;
            gameState = 15;
            break;
        // Item 10 starts a new run from stage 1; item 11 continues from the saved stage.
        case 10:
            pushMenu();
            inGameTimed = true;
            startTimeAttack(1);
            gameState = 14;
            break;
        case 11:
            pushMenu();
            inGameTimed = true;
            gameState = 14;
            break;
        // Setting toggles are saved at once, and stateTimer 0 rebuilds the menu picture so the
        // label changes.
        case 12:
            musicOn = !musicOn;
            if (musicOn) {
                playSound(1);
            }
            accessRecordStore(true);
            stateTimer = 0;
            break;
        case 14:
            vibrateEnabled = !vibrateEnabled;
            if (vibrateEnabled) {
                playSound(-1);
            }
            accessRecordStore(true);
            stateTimer = 0;
            break;
        case 16:
            hintsOn = !hintsOn;
            accessRecordStore(true);
            stateTimer = 0;
            if (!hintsOn) {
                hideHint();
            }
            break;
        // Story pages 0 to 6 or 7 to 15, as a set that can be paged through.
        case 18:
            pushMenu();
            openStory(0, -1);
            break;
        case 19:
            pushMenu();
            openStory(1, -1);
            break;
        // Help pages 0 to 2.
        case 20:
            pushMenu();
            gameState = 9;
            minOption = 0;
            maxOption = 2;
            selectedOption = 0;
            break;
        // Resume: popping returns to play, and the -1 masks redraw the world and HUD over the
        // pause panel.
        case 22:
            lockInput(10);
            pendingRepaint = -1;
            dirtyFlags = -1;
            popMenu();
            break;
        // Restart: back to play, then reset the checkpoint, respawn and enter; in time attack,
        // restart the run from stage 1.
        case 23:
            lockInput(10);
            popMenu();
            if (inGameTimed) {
                startTimeAttack(255);
                break;
            }
            startLevel(255);
            break;
        // Quit to the menus. The two pops undo the pause and the level start, the continue entries
        // are re-evaluated, and if that leaves level select showing with level 9 current, one more
        // pop follows. Text 75 gets duration 0, so it is painted once before the menu returns.
        case 24:
            lockInput(10);
            unloadLevel();
            popMenu();
            popMenu();
            if (inGameTimed) {
                if (timeAttackStage <= 1) {
                    menuTable[2][1] |= 0x10000;
                } else {
                    menuTable[2][1] &= ~0x10000;
                }
            } else {
                if (unlockedLevels <= 1) {
                    menuTable[1][1] |= 0x10000;
                } else {
                    menuTable[1][1] &= ~0x10000;
                }
                if (currentLevel == 9 && gameState == 12) {
                    popMenu();
                }
            }
            showMessage(getText(1, 75), 0L, gameState);
            break;
        // Exit: the run loop ends, saves, and destroys the MIDlet.
        case 26:
            gameState = 0;
            break;
        case 27:
        case 31:
            popMenu();
            break;
        // Answers to the start-up sound question: the choice is saved either way, then the title
        // screen is drawn from scratch.
        case 29:
            musicOn = true;
            playSound(0);
            accessRecordStore(true);
            gameState = 5;
            pendingRepaint = -1;
            lockInput(10);
            break;
        case 30:
            musicOn = false;
            accessRecordStore(true);
            gameState = 5;
            pendingRepaint = -1;
            lockInput(10);
            break;
        // Right soft key in most rows: acts on the highlighted item.
        case 32:
            if (selectableCount > 0) {
                executeMenuItem(currentMenu[menuCursor]);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the menu backdrop into g: the level 11 map, tile by tile at 10 pixels per tile, black
     * bands over the top 48 and bottom 10 rows, and the title sprite at the top. Loading level 11
     * unloads whichever level was there.
     */
    private static void drawMenuBackground(Graphics g) {
        setClip(g, 0, 0, 132, 176);
        if (levelId != 11) {
            unloadLevel();
            loadLevel(11);
        }
        if (levelId == 11) {
            for (int row = 0; row < mapHeight; row++) {
                int cell = row * mapWidth;
                int y = row * 10;
                for (int col = 0; col < mapWidth; col++) {
                    drawTile(g, cell, col * 10, y);
                    cell++;
                }
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 132, 48);
        g.fillRect(0, 166, 132, 10);
        if (levelSprites != null && levelSprites[0] != null) {
            levelSprites[0].drawFrame(g, 0, 66, 4, 0, 0, 0);
        }
    }

    /**
     * Serves every menu screen in state 6. On the first frame after a change, the backdrop, menu
     * rows and soft-key labels go into the offscreen image. Each frame then copies that image,
     * adds the blinking highlight and reads input, so a selection takes effect from the next
     * frame.
     */
    private static void paintMainMenu() {
        stateTimer++;
        if (stateTimer == 1) {
            System.gc();
            drawMenuBackground(offscreenGraphics);
            drawMenu(offscreenGraphics, 122);
            setBufferClip(0, 0, 132, 176);
            drawSoftKeys(offscreenGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
        }
        setScreenClip(0, 0, 132, 176);
        backBuffer.drawImage(offscreenImage, 0, 0, 20);
        drawMenuSelection(backBuffer, 122);
        updateMenu();
    }

    /**
     * Switching on opens every story page, all ten levels and all 15 time-attack stages. Switching
     * off returns the unlocks to those of a fresh game and resets the time-attack run. Either way
     * the record is saved.
     */
    private static void toggleCheat() {
        if (cheatArmed) {
            cheatArmed = false;
            GameObject.unlockFlags = 0;
            shownSecrets = 0;
            unlockedLevels = 1;
            maxTimeAttackStage = 1;
            startTimeAttack(1);
        } else {
            cheatArmed = true;
            GameObject.unlockFlags = 65535;
            shownSecrets = 65535;
            unlockedLevels = 10;
            if (unlockedLevels >= 12) {
                unlockedLevels = 11;
            }
            maxTimeAttackStage = 15;
        }
        accessRecordStore(true);
    }

    /**
     * Builds the table once: ten rows labelled world.level (row i shows i / 3 + 1 and i % 3 + 1,
     * so index 9 reads 4.1), each with its score and the rank text from that level's thresholds,
     * followed by the best time-attack total. The left soft key returns and asks the menu to
     * redraw.
     */
    private static void paintHighScores() {
        stateTimer++;
        if ((pressedKeys & 0x8000) != 0) {
            playSound(1);
            popMenu();
            pendingRepaint = -1;
            return;
        }
        if (stateTimer == 1) {
            setBufferClip(0, 0, 132, 176);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            drawSeparator(offscreenGraphics, 32);
            uiSprite.setPalette(1);
            uiSprite.drawString(offscreenGraphics, getText(0, 4), 66, 12, 17);
            uiSprite.setPalette(0);
            for (int i = 0; i < 10; i++) {
                uiSprite.drawString(offscreenGraphics, new StringBuffer().append(i / 3 + 1).toString(), 8, 35 + i * 10, 17);
                uiSprite.drawString(offscreenGraphics, ".", 12, 35 + i * 10, 17);
                uiSprite.drawString(offscreenGraphics, new StringBuffer().append(i % 3 + 1).toString(), 16, 35 + i * 10, 17);
                uiSprite.drawString(offscreenGraphics, new StringBuffer().append(highScores[i]).toString(), 50, 35 + i * 10, 24);
                int rankText;
                if (highScores[i] < scoreThresholdLow[i]) {
                    rankText = 107;
                } else if (highScores[i] < scoreThresholdHigh[i]) {
                    rankText = 108;
                } else {
                    rankText = 109;
                }
                uiSprite.drawString(offscreenGraphics, getText(1, rankText), 90, 35 + i * 10, 17);
            }
            drawSeparator(offscreenGraphics, 176);
            uiSprite.drawString(offscreenGraphics, new StringBuffer().append(getText(1, 55)).append(bestScore).toString(), 66, 160, 17);
            drawSoftKeys(offscreenGraphics, 31, 38);
        }
        backBuffer.drawImage(offscreenImage, 0, 0, 20);
    }

    /**
     * Prepares a set of story pages. Without map 11 loaded, the level is unloaded and only script
     * entry 7 of /l12, the pack loadLevel(11) uses, is read. Group 0 covers pages 0 to 6, group 1
     * pages 7 to 15, and single shows just that page. The camera is set to a fixed spot before the
     * first script starts.
     */
    private static void openStory(int group, int single) {
        if (levelId != 11) {
            unloadLevel();
            openPack("/l12", false);
            scriptData = readEntry(7, false);
            closePack();
        }
        cameraXTarget = 0;
        cameraYTarget = -4096;
        camera.x = cameraXTarget;
        camera.y = cameraYTarget;
        if (group == 0) {
            minOption = 0;
            maxOption = 6;
        } else {
            minOption = 7;
            maxOption = 15;
        }
        if (single != -1) {
            minOption = single;
            maxOption = single;
        }
        selectedOption = minOption;
        gameState = 8;
        stateTimer = 0;
        startCutscene(selectedOption);
    }

    /**
     * Story viewer; the script restarts whenever it ends, so a page loops. With a single page
     * (shown after finishing a level) only the right soft key works: page 15 returns to the main
     * menu, any other page loads the next level. With a set, the left soft key returns and the
     * 0x1010 and 0x2040 keys page back and forth with wrap-around.
     */
    private static void paintStory() {
        stateTimer++;
        if (!inSpecialScene) {
            startCutscene(selectedOption);
        }
        if (minOption == maxOption) {
            if ((pressedKeys & 0x10000) != 0) {
                playSound(1);
                endCutscene();
                if (minOption == 15) {
                    unloadLevel();
                    while (menuIndex != 0) {
                        popMenu();
                    }
                    return;
                }
                currentLevel++;
                gameState = 15;
                stateTimer = 0;
                return;
            }
        } else {
            if ((pressedKeys & 0x8000) != 0) {
                playSound(1);
                endCutscene();
                popMenu();
                return;
            }
            if ((pressedKeys & 0x1010) != 0) {
                playSound(-2);
                endCutscene();
                selectedOption--;
                if (selectedOption < minOption) {
                    selectedOption = maxOption;
                }
                startCutscene(selectedOption);
                stateTimer = 1;
            } else if ((pressedKeys & 0x2040) != 0) {
                playSound(-2);
                endCutscene();
                selectedOption++;
                if (selectedOption > maxOption) {
                    selectedOption = minOption;
                }
                startCutscene(selectedOption);
                stateTimer = 1;
            }
        }
        // specialPhase is forced to 0 every frame, which skips the letterbox phases so the script
        // runs at once.
        if (inSpecialScene) {
            specialPhase = 0;
            updateCutscene();
        }
        if (stateTimer == 1) {
            optionEnabled = true;
            setBufferClip(0, 0, 132, 176);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            if (levelId == 11) {
                for (int row = 4; row < mapHeight - 1; row++) {
                    int cell = row * mapWidth;
                    int y = row * 10;
                    for (int col = 0; col < mapWidth; col++) {
                        drawTile(offscreenGraphics, cell, col * 10, y);
                        cell++;
                    }
                }
            }
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            drawSeparator(offscreenGraphics, 166);
            if (selectedOption >= 0 && selectedOption < 7) {
                uiSprite.drawText(offscreenGraphics, getText(1, 80 + selectedOption), 66, 24, 3);
            } else if (selectedOption >= 7 && selectedOption <= 15) {
                // Pages 7 to 15 need unlock bit 1 << (page - 7): page 9 needs 4 and page 15 needs
                // 256. A locked page shows text 105, and its actors are not drawn.
                int unlockBit = 0;
                switch (selectedOption) {
                case 7:
                    unlockBit = 1;
                    break;
                case 8:
                    unlockBit = 2;
                    break;
                case 9:
                    unlockBit = 4;
                    break;
                case 10:
                    unlockBit = 8;
                    break;
                case 11:
                    unlockBit = 16;
                    break;
                case 12:
                    unlockBit = 32;
                    break;
                case 13:
                    unlockBit = 64;
                    break;
                case 14:
                    unlockBit = 128;
                    break;
                case 15:
                    unlockBit = 256;
                    break;
                default:
                    break;
                }
                if ((GameObject.unlockFlags & unlockBit) == 0) {
                    optionEnabled = false;
                } else {
                    uiSprite.setPalette(0);
                    uiSprite.drawText(offscreenGraphics, getText(1, 96 + selectedOption - 7), 66, 24, 3);
                }
            }
            if (!optionEnabled) {
                uiSprite.setPalette(2);
                uiSprite.drawText(offscreenGraphics, getText(1, 105), 66, 24, 3);
            }
            int separatorY;
            if (minOption == maxOption) {
                uiSprite.setPalette(2);
                uiSprite.drawString(offscreenGraphics, getText(1, 106), 66, 156, 17);
                separatorY = 38;
                drawSoftKeys(offscreenGraphics, 38, 34);
            } else {
                worldSprites[9].drawFrame(offscreenGraphics, 4, 46, 170, 0, 0, 0);
                worldSprites[9].drawFrame(offscreenGraphics, 0, 86, 170, 0, 0, 0);
                uiSprite.setPalette(0);
                uiSprite.drawString(offscreenGraphics,
                        new StringBuffer().append(selectedOption - minOption + 1).append(" / ").append(maxOption - minOption + 1).toString(),
                        66, 174, 33);
                separatorY = 38;
                drawSoftKeys(offscreenGraphics, 31, 38);
            }
            drawSeparator(offscreenGraphics, separatorY);
        }
        backBuffer.drawImage(offscreenImage, 0, 0, 20);
        if (inSpecialScene && optionEnabled) {
            setScreenClip(0, 39, 132, 125);
            drawCutsceneObjects();
            // Page 12 adds the spark effect around a fixed player position once more than 30
            // opcodes have run.
            if (selectedOption == 12 && specialOpCount > 30) {
                player.x = 25088;
                player.y = 41728;
                drawSparks();
            }
            setScreenClip(0, 0, 132, 176);
        }
    }

    /**
     * Help pages use texts 77 + page. Paging wraps as in the story viewer, and the picture is
     * rebuilt only when the page changes.
     */
    private static void paintHelp() {
        stateTimer++;
        if ((pressedKeys & 0x8000) != 0) {
            playSound(1);
            popMenu();
            pendingRepaint = -1;
            return;
        }
        if ((pressedKeys & 0x1010) != 0) {
            playSound(-2);
            selectedOption--;
            if (selectedOption < minOption) {
                selectedOption = maxOption;
            }
            stateTimer = 1;
        } else if ((pressedKeys & 0x2040) != 0) {
            playSound(-2);
            selectedOption++;
            if (selectedOption > maxOption) {
                selectedOption = minOption;
            }
            stateTimer = 1;
        }
        if (stateTimer == 1) {
            setBufferClip(0, 0, 132, 176);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            uiSprite.drawText(offscreenGraphics, getText(1, 77 + selectedOption), 66, 30, 17);
            worldSprites[9].drawFrame(offscreenGraphics, 4, 46, 170, 0, 0, 0);
            worldSprites[9].drawFrame(offscreenGraphics, 0, 86, 170, 0, 0, 0);
            uiSprite.setPalette(0);
            uiSprite.drawString(offscreenGraphics,
                    new StringBuffer().append(selectedOption - minOption + 1).append(" / ").append(maxOption - minOption + 1).toString(), 66, 174, 33);
            drawSoftKeys(offscreenGraphics, 31, 38);
        }
        backBuffer.drawImage(offscreenImage, 0, 0, 20);
    }

    /**
     * The first frame builds the dialog picture and sets pendingRepaint to -1, so the next block
     * copies it to the screen once; later frames leave the screen as it is. Select or the right
     * soft key returns to returnState with a full redraw request.
     */
    private static void paintDialog() {
        if (pendingRepaint != 0) {
            offscreenGraphics.setClip(0, 0, 132, 176);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            levelSprites[2].drawFrame(offscreenGraphics, 1, 66, 176, 0, 0, 0);
            uiSprite.setPalette(12);
            uiSprite.drawText(offscreenGraphics, messageText, 66, 88, 3);
            drawSoftKeys(offscreenGraphics, 38, 34);
            pendingRepaint = -1;
        }
        if (pendingRepaint != 0) {
            pendingRepaint = 0;
            backBuffer.drawImage(offscreenImage, 0, 0, 20);
        }
        if ((pressedKeys & 0x14020) != 0) {
            playSound(1);
            gameState = returnState;
            pendingRepaint = -1;
        }
    }

    // Lines starting with '*' get extra space, lines starting with '-' are small gaps
    public static void startAbout() {
        // Lays out the 48 credit lines, texts 110 to 157: a normal line takes 10 pixels, and an
        // empty one leaves a 10-pixel gap. The total plus 100 is rounded down to a multiple of 16,
        // so 430 becomes 528.
        creditLineOffsets = new int[48];
        int offset = 0;
        for (int i = 0; i < 48; i++) {
            creditLineOffsets[i] = -1;
            String line = getText(1, 110 + i);
            if (line.length() == 0) {
                offset += 10;
            } else if (line.charAt(0) == '*') {
                offset += 25;
            } else if (line.charAt(0) == '-') {
                offset += 4;
            } else {
                creditLineOffsets[i] = offset;
                offset += 10;
            }
        }
        scrollLength = offset + 100 & ~0xf;
        scrollPos = 0;
        scrollRow = -1;
        scrollPhase = 0;
        // 768 is 3 pixels per frame in 1/256-pixel units.
        scrollSpeed = 768;
        stateTimer = 0;
        pendingRepaint = -1;
        gameState = 10;
        // The whole 150 x 180 offscreen image becomes the scroll's ring buffer; it is cleared here
        // before switching to state 10.
        setBufferClip(0, 0, 150, 180);
        offscreenGraphics.setColor(-16777216);
        offscreenGraphics.fillRect(0, 0, 150, 180);
    }

    /**
     * Scrolls the credits. The speed moves a quarter of the way toward 3 pixels a frame each
     * frame, or toward 12 while any key is held: from 768 with a key held it goes 1344, then 1776.
     * Whenever the text row changes, one 10-pixel buffer row is cleared and the lines overlapping
     * it are drawn; the buffer is then copied to the screen in one or two parts.
     */
    private static void paintAbout() {
        stateTimer++;
        if ((pressedKeys & 0x8000) != 0) {
            creditLineOffsets = null;
            playSound(1);
            popMenu();
            return;
        }
        if (pendingRepaint != 0) {
            pendingRepaint = 0;
            setScreenClip(0, 0, 132, 176);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 0, 132, 176);
            drawSeparator(backBuffer, -6);
            drawSeparator(backBuffer, 165);
            drawSoftKeys(backBuffer, 31, 38);
        }
        int targetSpeed = heldKeys == 0 ? 768 : 3072;
        scrollSpeed = (3 * scrollSpeed + targetSpeed) / 4;
        int drawn = 0;
        scrollPos += scrollSpeed >> 8;
        if (scrollPos >= scrollLength) {
            scrollRow = -1;
            scrollPos = 0;
        }
        int row = scrollPos / 10;
        int rowOffset = scrollPos % 10;
        if (row != scrollRow) {
            scrollRow = row;
            scrollPhase++;
            if (scrollPhase == 18) {
                scrollPhase = 0;
            }
            // The offscreen image is used as a ring buffer of 18 text rows
            int bufferY = (scrollPhase - 1) * 10;
            if (bufferY < 0) {
                bufferY += 180;
            }
            setBufferClip(0, bufferY, 132, 10);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, bufferY, 132, 10);
            int rowY = row * 10;
            for (int i = 0; i < 48; i++) {
                int lineY = creditLineOffsets[i];
                if (lineY >= 0 && lineY + 10 >= rowY) {
                    if (lineY > rowY + 10) {
                        break;
                    }
                    String line = getText(1, 110 + i);
                    if (i == 2) {
                        line = new StringBuffer().append(line).append(version).toString();
                    }
                    uiSprite.setPalette(0);
                    uiSprite.drawString(offscreenGraphics, line, 66, bufferY + lineY - rowY, 17);
                    drawn++;
                }
            }
        }
        if (drawn == 0) {
            uiSprite.setPalette(0);
            uiSprite.drawString(backBuffer, "Prince of Persia", 66, 88, 17);
        }
        // The oldest row sits at buffer y phaseY, so the copy starts there plus the offset within
        // the row and runs to the buffer's bottom, then continues from buffer y 0. Example:
        // scrollPhase 5 and rowOffset 3 show buffer rows 53 to 180 at screen y -5 to 122, and
        // buffer rows 0 to 43 below that.
        int phaseY = scrollPhase * 10;
        int firstHeight = 180 - phaseY - rowOffset;
        if (firstHeight > 0) {
            if (firstHeight > 170) {
                firstHeight = 170;
            }
            setScreenClip(0, -5, 132, firstHeight);
            backBuffer.drawImage(offscreenImage, 0, -5 - rowOffset - phaseY, 20);
        }
        if (firstHeight < 170) {
            setScreenClip(0, -5 + firstHeight, 132, 170 - firstHeight);
            backBuffer.drawImage(offscreenImage, 0, -5 + firstHeight, 20);
        }
        setScreenClip(0, 0, 132, 176);
    }

    /**
     * Chooses among worlds 0 to (unlockedLevels - 1) / 3: with 7 levels open, worlds 0 to 2. With
     * fewer than 2 levels open it switches straight to level select. All four world titles are
     * drawn, locked ones in palette 7, and the highlighted one blinks.
     */
    private static void paintWorldSelect() {
        if (stateTimer == 0) {
            worldCount = (unlockedLevels - 1) / 3;
            selectedWorld = currentLevel / 3;
        }
        if (unlockedLevels < 2) {
            gameState = 12;
            paintLevelSelect();
            return;
        }
        if ((pressedKeys & 0x14020) != 0) {
            playSound(1);
            pushMenu();
            gameState = 12;
            return;
        }
        if ((pressedKeys & 0x8000) != 0) {
            playSound(1);
            popMenu();
            return;
        }
        if ((pressedKeys & 0x404) != 0) {
            playSound(-2);
            selectedWorld--;
            if (selectedWorld < 0) {
                selectedWorld = worldCount;
            }
        }
        if ((pressedKeys & 0x900) != 0) {
            playSound(-2);
            selectedWorld++;
            if (selectedWorld > worldCount) {
                selectedWorld = 0;
            }
        }
        stateTimer++;
        if (stateTimer == 1) {
            drawMenuBackground(offscreenGraphics);
            uiSprite.setPalette(6);
            uiSprite.drawString(offscreenGraphics, getText(1, 0), 66, 36, 17);
            drawSeparator(offscreenGraphics, 45);
            for (int i = 0; i < 4; i++) {
                drawWorldTitle(offscreenGraphics, 50 + 20 * i, i, i > worldCount ? 7 : 8);
            }
        }
        backBuffer.drawImage(offscreenImage, 0, 0, 20);
        drawWorldTitle(backBuffer, 50 + 20 * selectedWorld, selectedWorld, blinkCounter % 8 < 4 ? 9 : 10);
        blinkCounter++;
        drawSoftKeys(backBuffer, 31, 32);
    }

    /**
     * Two lines per world: texts 1 + world and 5 + world.
     */
    private static void drawWorldTitle(Graphics g, int y, int world, int palette) {
        uiSprite.setPalette(palette);
        uiSprite.drawString(g, getText(1, 1 + world), 66, y, 17);
        uiSprite.drawString(g, getText(1, 5 + world), 66, y + 10, 17);
    }

    /**
     * Lists the three levels of selectedWorld, limited to unlocked ones, and on entry moves
     * currentLevel into that range. Choosing a level loads it with lastLevelLoaded set to -1, so
     * an old checkpoint is dropped. The last world, or having only one level open, skips the list
     * and starts loading at once.
     */
    private static void paintLevelSelect() {
        inGameTimed = false;
        int first = selectedWorld * 3;
        int last = (selectedWorld + 1) * 3 - 1;
        if (last > unlockedLevels - 1) {
            last = unlockedLevels - 1;
        }
        if (stateTimer == 0) {
            if (currentLevel < first) {
                currentLevel = first;
            }
            if (currentLevel > last) {
                currentLevel = last;
            }
        }
        if (selectedWorld != 3 && unlockedLevels >= 2) {
            if ((pressedKeys & 0x14020) != 0) {
                playSound(1);
                pushMenu();
                lastLevelLoaded = -1;
                gameState = 15;
                return;
            }
            if ((pressedKeys & 0x8000) != 0) {
                playSound(1);
                popMenu();
                return;
            }
            if ((pressedKeys & 0x404) != 0) {
                playSound(-2);
                currentLevel--;
                if (currentLevel < first) {
                    currentLevel = last;
                }
            }
            if ((pressedKeys & 0x900) != 0) {
                playSound(-2);
                currentLevel++;
                if (currentLevel > last) {
                    currentLevel = first;
                }
            }
            stateTimer++;
            if (stateTimer == 1) {
                drawMenuBackground(offscreenGraphics);
                drawWorldTitle(offscreenGraphics, 38, selectedWorld, 6);
                uiSprite.setPalette(6);
                uiSprite.drawString(offscreenGraphics, getText(1, 9), 66, 60, 17);
                drawSeparator(offscreenGraphics, 70);
                for (int i = 0; i < 3; i++) {
                    uiSprite.setPalette(i + first > last ? 7 : 8);
                    uiSprite.drawString(offscreenGraphics, getText(1, 10 + i + first), 66, 76 + 10 * i, 17);
                }
            }
            backBuffer.drawImage(offscreenImage, 0, 0, 20);
            int row = currentLevel - first;
            uiSprite.setPalette(blinkCounter % 8 < 4 ? 9 : 10);
            uiSprite.drawString(backBuffer, getText(1, 10 + currentLevel), 66, 76 + 10 * row, 17);
            blinkCounter++;
            drawSoftKeys(backBuffer, 31, 32);
            return;
        }
        lastLevelLoaded = -1;
        gameState = 15;
        paintLevelLoading();
    }

    /**
     * Loading screen for time attack. Frame 1 unloads and draws the title, frame 2 loads level 10
     * (pack /l11) and saves, and from frame 3 a prompt blinks until a key is held. The 10-frame
     * lock from frame 2 clears heldKeys, so a key held during loading cannot skip the prompt.
     */
    private static void paintTimeAttackLoading() {
        stateTimer++;
        if (stateTimer == 1) {
            unloadLevel();
            System.gc();
        }
        if (stateTimer == 1 || pendingRepaint != 0) {
            setScreenClip(0, 0, 132, 176);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 176);
            uiSprite.setPalette(0);
            uiSprite.drawString(backBuffer, getText(1, 68), 127, 171, 40);
            uiSprite.setPalette(8);
            uiSprite.drawString(backBuffer, getText(1, 44), 66, 88, 17);
        }
        if (stateTimer == 2) {
            lastFrameTime = System.currentTimeMillis();
            loadLevel(10);
            accessRecordStore(true);
            lockInput(10);
        }
        if (stateTimer > 2) {
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 162, 132, 14);
            if (stateTimer % 8 > 4) {
                uiSprite.setPalette(0);
                uiSprite.drawString(backBuffer, getText(1, 158), 66, 171, 33);
            }
            if (heldKeys != 0) {
                startTimeAttack(2);
            }
        }
    }

    // Flag 1 resets the run, flag 2 enters the game
    private static void startTimeAttack(int flags) {
        // A new run: stage 1, full health and sand, 600 frames (one minute) on the clock, and no
        // score.
        if ((flags & 1) != 0) {
            timeAttackStage = 1;
            savedHealth = 100;
            savedSand = 100;
            savedTime = 600;
            savedScore = 0;
        }
        // Entering play starts the stage intro (phase 0) with music 4; mapDirty and needsClear
        // make the first frame redraw everything.
        if ((flags & 2) != 0) {
            lockInput(10);
            mapDirty = true;
            needsClear = true;
            gameState = 16;
            gameResultState = 0;
            resultTimer = 0;
            playSound(4);
        }
    }

    /**
     * Same sequence as the time-attack loader: frame 1 unloads and shows the world and level
     * names, frame 2 loads the map and spawns the objects, then a held key enters play.
     */
    private static void paintLevelLoading() {
        stateTimer++;
        if (stateTimer == 1) {
            unloadLevel();
            System.gc();
        }
        if (stateTimer == 1 || pendingRepaint != 0) {
            setScreenClip(0, 0, 132, 176);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 176);
            uiSprite.setPalette(0);
            uiSprite.drawString(backBuffer, getText(1, 68), 127, 171, 40);
            selectedWorld = currentLevel / 3;
            drawWorldTitle(backBuffer, 56, selectedWorld, 8);
            uiSprite.setPalette(8);
            uiSprite.drawString(backBuffer, getText(1, 10 + currentLevel), 66, 100, 17);
        }
        if (stateTimer == 2) {
            lastFrameTime = System.currentTimeMillis();
            loadLevel(currentLevel);
            startLevel(2);
            accessRecordStore(true);
            lockInput(2);
        }
        if (stateTimer > 2) {
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 162, 132, 14);
            if (stateTimer % 8 > 4) {
                uiSprite.setPalette(0);
                uiSprite.drawString(backBuffer, getText(1, 158), 66, 171, 33);
            }
            if (heldKeys != 0) {
                startLevel(4);
            }
        }
    }

    // Flag 1 clears objects, flag 2 spawns them, flag 4 enters the game
    private static void startLevel(int flags) {
        // Flag 1 drops the checkpoint before clearing, so the spawn below starts at the level
        // start.
        if ((flags & 1) != 0) {
            resetCheckpoint();
            clearObjects();
        }
        // Spawning through this flag resets the result counters; the retry after a death calls
        // spawnLevelObjects directly instead, which keeps them.
        if ((flags & 2) != 0) {
            spawnLevelObjects();
            deathCount = 0;
            shotCount = 0;
            killCount = 0;
            timeSinceStart = 0;
        }
        if ((flags & 4) != 0) {
            lockInput(10);
            mapDirty = true;
            needsClear = true;
            gameState = 16;
            // Music by level: 2 for levels 0 and 1, 3 for levels 4 and 7, and 4 otherwise.
            switch (currentLevel) {
            case 0:
            case 1:
                playSound(2);
                break;
            case 4:
            case 7:
                playSound(3);
                break;
            default:
                playSound(4);
                break;
            }
        }
    }

    /**
     * Runs the current time-attack phase for this frame.
     */
    private static void updateTimeAttack() {
        switch (gameResultState) {
        case 0:
            timeAttackIntro();
            break;
        case 1:
            timeAttackPlay();
            break;
        case 2:
            timeAttackResult();
            break;
        case 3:
            timeAttackEnding();
            break;
        default:
            break;
        }
    }

    /**
     * The first frame builds the stage: objects of section 0 (spawned with timeAttackStage briefly
     * 0) plus those of the current stage's section, and the carried health, sand, clock and score.
     * Health 0 is raised to 1 so a run saved after a death can continue. The stage and clock show
     * until resultTimer reaches 20, then text 62 until 30; select skips ahead.
     */
    private static void timeAttackIntro() {
        resultTimer++;
        if (resultTimer == 1) {
            resetCheckpoint();
            clearObjects();
            int stage = timeAttackStage;
            timeAttackStage = 0;
            spawnLevelObjects();
            timeAttackStage = stage;
            spawnLevelObjects();
            if (savedHealth <= 0) {
                savedHealth = 1;
            }
            player.health = savedHealth;
            player.stats[GameObject.STAT_SAND] = savedSand;
            timeLeft = savedTime;
            totalScore = savedScore;
            accessRecordStore(true);
        }
        updateCameraTarget();
        paintWorld();
        paintHud();
        if (resultTimer < 20) {
            if ((pressedKeys & 0x4020) != 0) {
                resultTimer = 20;
            }
            uiSprite.setPalette(0);
            uiSprite.drawString(backBuffer, getText(1, 44), 66, 63, 17);
            uiSprite.drawString(backBuffer, new StringBuffer().append(getText(1, 45)).append(" ").append(timeAttackStage).append("/").append(15).toString(),
                    66, 78, 17);
            // The clock counts frames: 600 shows as 1:00 and 95 as 0:09.
            int minutes = timeLeft / 10 / 60;
            int seconds = timeLeft / 10 % 60;
            uiSprite.drawString(backBuffer,
                    new StringBuffer().append(getText(1, 60)).append(minutes).append(":").append(seconds / 10).append(seconds % 10)
                    .toString(), 66, 93, 17);
        } else if (resultTimer < 30) {
            if ((pressedKeys & 0x4020) != 0) {
                resultTimer = 30;
            }
            uiSprite.setPalette(0);
            uiSprite.drawString(backBuffer, getText(1, 62), 66, 78, 17);
        } else {
            gameResultState = 1;
            bonusTime = 0;
            bonusPoints = 0;
            bonusScore = 0;
            resultCounter = 0;
            resultTimer = 0;
            System.gc();
        }
    }

    /**
     * One play frame. The clock drops by one frame; bonusPoints counts frames here but is replaced
     * in the result phase.
     */
    private static void timeAttackPlay() {
        if (!inSpecialScene && resultCounter == 0 && (pressedKeys & 0x10000) != 0) {
            playSound(1);
            pushMenu();
            gameState = 17;
            setMenu(5, 1);
            pendingRepaint = -1;
            return;
        }
        bonusPoints++;
        if (timeLeft > 0) {
            timeLeft--;
        }
        updateObjects();
        updateCameraTarget();
        paintWorld();
        paintHud();
        animateObjects();
        // A death (state 9 with its animation done) sets 1 and an empty clock sets 2; the overlay
        // then shows text 63 or 64.
        if (resultCounter == 0) {
            if (player.state == 9 && player.isAnimFinished()) {
                resultCounter = 1;
                playSound(-2);
            }
            if (timeLeft == 0) {
                resultCounter = 2;
                playSound(-2);
            }
        }
        if (resultCounter != 0) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 118, 132, 58);
            backBuffer.setColor(7829367);
            backBuffer.drawLine(0, 117, 132, 117);
            backBuffer.setColor(16777215);
            backBuffer.drawLine(0, 116, 132, 116);
            uiSprite.setPalette(0);
            uiSprite.drawText(backBuffer, getText(1, 63 + resultCounter - 1), 66, 143, 3);
            drawSoftKeys(backBuffer, 24, 23);
            // The left soft key abandons the run and returns to the menu. The right one starts a
            // new run from stage 1, because 255 includes the reset flag.
            if ((pressedKeys & 0x8000) != 0) {
                startTimeAttack(1);
                playSound(1);
                lockInput(10);
                unloadLevel();
                popMenu();
                showMessage(getText(1, 75), 0L, gameState);
            } else if ((pressedKeys & 0x10000) != 0) {
                startTimeAttack(255);
            }
            return;
        }
        // The stage is cleared when no ENEMY objects and no sand clouds remain; with the cheat on,
        // key bit 0x40000 forces it. A 10-frame banner follows before the result.
        if (resultTimer == 0 && (triggerCount == 0 && keyObjectCount == 0 || cheatArmed && (pressedKeys & 0x40000) != 0)) {
            resultTimer = 10;
        }
        if (resultTimer > 0) {
            uiSprite.setPalette(0);
            uiSprite.drawString(backBuffer, new StringBuffer().append(getText(1, 57)).append(timeAttackStage).append(getText(1, 58)).toString(), 66, 78, 17);
            resultTimer--;
            if (resultTimer == 0) {
                gameResultState = 2;
                lockInput(10);
            }
        }
    }

    /**
     * On its first frame the score is 1000 per stage number, plus 100 per whole second left, plus
     * 100 per kill: stage 3 with 250 frames left and 4 kills gives 3000 + 2500 + 400 = 5900. The
     * clock then gains 400 frames (the 40 seconds shown on the screen), and the carried values are
     * saved for the next stage.
     */
    private static void timeAttackResult() {
        if (resultTimer == 0) {
            resultTimer = 1;
            bonusPoints = timeLeft / 10;
            bonusScore = 1000 * timeAttackStage + 100 * bonusPoints + 100 * bonusTime;
            timeLeft += 400;
            totalScore += bonusScore;
            if (bestScore < totalScore) {
                bestScore = totalScore;
                accessRecordStore(true);
            }
            savedHealth = player.health;
            savedSand = player.stats[GameObject.STAT_SAND];
            savedTime = timeLeft;
            savedScore = totalScore;
            setBufferClip(0, 0, 132, 176);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            levelSprites[2].drawFrame(offscreenGraphics, 1, 66, 176, 0, 0, 0);
            uiSprite.setPalette(12);
            uiSprite.drawString(offscreenGraphics, new StringBuffer().append(getText(1, 57)).append(timeAttackStage).append(getText(1, 58)).toString(), 66, 30, 17);
            uiSprite.setPalette(0);
            drawScoreLine(offscreenGraphics, 55, new StringBuffer().append(getText(1, 59)).append(timeAttackStage).toString(), 1000 * timeAttackStage);
            drawScoreLine(offscreenGraphics, 70, new StringBuffer().append(getText(1, 49)).append(bonusTime).toString(), 100 * bonusTime);
            drawScoreLine(offscreenGraphics, 85, new StringBuffer().append(getText(1, 60)).append(bonusPoints).append(getText(1, 51)).toString(), 100 * bonusPoints);
            drawSeparator(offscreenGraphics, 100);
            drawScoreLine(offscreenGraphics, 105, getText(1, 53), bonusScore);
            uiSprite.drawString(offscreenGraphics, new StringBuffer().append(getText(1, 61)).append(40).append(getText(1, 51)).toString(), 66, 130, 17);
            uiSprite.drawString(offscreenGraphics, new StringBuffer().append(getText(1, 56)).append(": ").append(totalScore).toString(), 66, 150, 17);
            if (bestScore == totalScore) {
                uiSprite.setPalette(12);
                uiSprite.drawString(offscreenGraphics, getText(1, 54), 66, 115, 17);
            }
            drawSoftKeys(offscreenGraphics, 38, 34);
            pendingRepaint = -1;
        }
        if (pendingRepaint != 0) {
            pendingRepaint = 0;
            backBuffer.drawImage(offscreenImage, 0, 0, 20);
        }
        // After stage 15 the ending follows. A run that has finished maxTimeAttackStage returns to
        // the main menu with text 69 for 5 seconds, so stages past it stay closed; otherwise the
        // next stage's intro starts.
        if ((pressedKeys & 0x14020) != 0) {
            lockInput(10);
            if (timeAttackStage == 15) {
                resultTimer = 0;
                gameResultState = 3;
            } else {
                if (timeAttackStage >= maxTimeAttackStage) {
                    lastLevelLoaded = -1;
                    unloadLevel();
                    while (menuIndex != 0) {
                        popMenu();
                    }
                    showMessage(getText(1, 69), 5000L, gameState);
                    return;
                }
                timeAttackStage++;
                gameResultState = 0;
                resultTimer = 0;
                dirtyFlags = -1;
            }
        }
    }

    /**
     * Shows the ending art, loaded from /s0 entry 3 only for this drawing and freed at once.
     * Confirming unlocks story page 15 (bit 0x100): the first time, that page is shown on its own;
     * later, the game goes straight back to the main menu.
     */
    private static void timeAttackEnding() {
        if (resultTimer == 0) {
            resultTimer = 1;
            setBufferClip(0, 0, 132, 176);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            openPack("/s0", false);
            byte[] data = readEntry(3, false);
            closePack();
            levelSprites[3] = new Sprite();
            levelSprites[3].load(data, 0);
            levelSprites[3].drawFrame(offscreenGraphics, 0, 66, 74, 0, 0, 0);
            levelSprites[3] = null;
            System.gc();
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            levelSprites[2].drawFrame(offscreenGraphics, 1, 66, 176, 0, 0, 0);
            uiSprite.setPalette(0);
            uiSprite.drawText(offscreenGraphics, getText(1, 72), 66, 152, 33);
            drawSoftKeys(offscreenGraphics, 38, 34);
            pendingRepaint = -1;
        }
        if (pendingRepaint != 0) {
            pendingRepaint = 0;
            backBuffer.drawImage(offscreenImage, 0, 0, 20);
        }
        if ((pressedKeys & 0x14020) != 0) {
            playSound(1);
            GameObject.unlockFlags |= 0x100;
            if ((shownSecrets & 0x100) != 0) {
                accessRecordStore(true);
                unloadLevel();
                while (menuIndex != 0) {
                    popMenu();
                }
                showMessage(getText(1, 75), 0L, gameState);
            } else {
                shownSecrets |= 0x100;
                accessRecordStore(true);
                openStory(1, 15);
            }
            lockInput(10);
            pendingRepaint = -1;
        }
    }

    /**
     * One frame of story play. With the cheat on, key bit 0x80 refills health and sand and readies
     * the special, and key bit 0x200 completes the level. Time attack is handed to
     * updateTimeAttack. The right soft key pauses unless a cutscene or the retry overlay is up.
     */
    private static void paintGame() {
        if (cheatArmed && resultCounter == 0 && (pressedKeys & 0x80) != 0) {
            player.health = 100;
            player.stats[GameObject.STAT_SAND] = 100;
            GameObject.specialReady = true;
        }
        if (inGameTimed) {
            updateTimeAttack();
            return;
        }
        if (!inSpecialScene && resultCounter == 0 && (pressedKeys & 0x10000) != 0) {
            playSound(1);
            pushMenu();
            gameState = 17;
            setMenu(5, 1);
            pendingRepaint = -1;
            return;
        }
        if (cheatArmed && (pressedKeys & 0x200) != 0) {
            completeLevel(0);
            return;
        }
        updateObjects();
        // An object update can end the level (completeLevel sets state 18); the frame stops there
        // so nothing is drawn over the next screen.
        if (gameState != 16) {
            return;
        }
        updateCameraTarget();
        paintWorld();
        if (inSpecialScene) {
            paintCutsceneFrame();
        } else {
            paintHud();
            if (resultCounter == 0) {
                timeSinceStart++;
            }
        }
        // Animation advances after drawing, so what is drawn is the state left by updateObjects.
        animateObjects();
        // The first frame of play is blanked and the HUD marked for a full redraw; the next frame
        // draws everything.
        if (needsClear) {
            needsClear = false;
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 176);
            dirtyFlags = -1;
        }
        if (resultCounter == 0 && player.state == 9 && player.isAnimFinished()) {
            resultCounter = 1;
            playSound(-2);
        }
        // Death overlay: the left soft key quits to the screen that started the level; the right
        // one respawns from the checkpoint and counts a death, and on level 9 the second death
        // plays script 1.
        if (resultCounter == 1) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 118, 132, 58);
            backBuffer.setColor(7829367);
            backBuffer.drawLine(0, 117, 132, 117);
            backBuffer.setColor(16777215);
            backBuffer.drawLine(0, 116, 132, 116);
            uiSprite.setPalette(0);
            uiSprite.drawText(backBuffer, getText(1, 76), 66, 143, 3);
            drawSoftKeys(backBuffer, 24, 37);
            if ((pressedKeys & 0x8000) != 0) {
                playSound(1);
                lockInput(10);
                unloadLevel();
                popMenu();
                if (currentLevel == 9 && gameState == 12) {
                    popMenu();
                }
                showMessage(getText(1, 75), 0L, gameState);
            } else if ((pressedKeys & 0x10000) != 0) {
                deathCount++;
                clearObjects();
                spawnLevelObjects();
                startLevel(4);
                if (currentLevel == 9 && deathCount == 2) {
                    startCutscene(1);
                }
            }
        }
    }

    /**
     * Advances the animations of objects where isActive(1) holds, plus main-list objects flagged
     * 0x40000000. While time is frozen only the player animates.
     */
    private static void animateObjects() {
        if (GameObject.timeFrozen) {
            player.animate();
            return;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyObjects[i].isActive(1)) {
                enemyObjects[i].animate();
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].flags & 0x40000000) != 0 || objects[i].isActive(1)) {
                objects[i].animate();
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effectObjects[i].isActive(1)) {
                effectObjects[i].animate();
            }
        }
    }

    /**
     * On a redraw request the world is drawn frozen and hatched with diagonal lines every 2
     * pixels. The menu panel is drawn into the offscreen image at screen coordinates, overwriting
     * part of the map ring buffer; mapDirty makes scrollMap rebuild the buffer after resuming, and
     * dirtyFlags -1 redraws the HUD.
     */
    private static void paintPauseMenu() {
        stateTimer++;
        if (stateTimer == 1 || pendingRepaint != 0) {
            System.gc();
            if (pendingRepaint != 0) {
                paintWorld();
                if (inSpecialScene) {
                    paintCutsceneFrame();
                } else {
                    paintHud();
                }
                setScreenClip(0, 0, 132, 176);
                for (int x = -176; x < 132; x += 2) {
                    backBuffer.drawLine(x, 0, x + 176, 176);
                }
                drawSoftKeys(backBuffer, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
                pendingRepaint = 0;
            }
            offscreenGraphics.setColor(2826511);
            offscreenGraphics.fillRect(6, 28, 120, 120);
            drawMenu(offscreenGraphics, 118);
            offscreenGraphics.setColor(4207126);
            offscreenGraphics.drawRect(6, 28, 119, 119);
            mapDirty = true;
            dirtyFlags = -1;
        }
        // Each frame copies only the 120 x 120 panel, then adds the highlight.
        setScreenClip(6, 28, 120, 120);
        backBuffer.drawImage(offscreenImage, 0, 0, 20);
        drawMenuSelection(backBuffer, 118);
        updateMenu();
    }

    /**
     * Ends a level. Levels 0 to 6 set story unlock bit 2 << level (level 0 sets 2, the bit
     * paintStory checks for page 8), and the unlock is saved. stateTimer -1 lets paintLevelStory
     * start at 0 after its own increment.
     */
    private static void completeLevel(int unused) {
        if (inSpecialScene) {
            endCutscene();
        }
        int unlockBit = 0;
        switch (currentLevel) {
        case 0:
            unlockBit = 2;
            break;
        case 1:
            unlockBit = 4;
            break;
        case 2:
            unlockBit = 8;
            break;
        case 3:
            unlockBit = 16;
            break;
        case 4:
            unlockBit = 32;
            break;
        case 5:
            unlockBit = 64;
            break;
        case 6:
            unlockBit = 128;
            break;
        default:
            break;
        }
        GameObject.unlockFlags |= unlockBit;
        accessRecordStore(true);
        gameState = 18;
        stateTimer = -1;
    }

    /**
     * Story pages between a level and its result. Only levels 0, 1, 2, 4, 5, 8 and 9 have them
     * (bonusIndex 0 to 6); the others go straight to the result. The level is unloaded before the
     * art from /s0 entry 3 is loaded, drawn and freed. Each key press shows the next text, and
     * after bonusRepeats pages the result follows: level 4 shows texts 30 and 31.
     */
    private static void paintLevelStory() {
        stateTimer++;
        if (stateTimer == 0) {
            bonusIndex = -1;
            bonusCounter = 0;
            if (currentLevel == 0) {
                bonusIndex = 0;
            }
            if (currentLevel == 1) {
                bonusIndex = 1;
            }
            if (currentLevel == 2) {
                bonusIndex = 2;
            }
            if (currentLevel == 4) {
                bonusIndex = 3;
            }
            if (currentLevel == 5) {
                bonusIndex = 4;
            }
            if (currentLevel == 8) {
                bonusIndex = 5;
            }
            if (currentLevel == 9) {
                bonusIndex = 6;
            }
            if (bonusIndex < 0) {
                gameState = 19;
                stateTimer = -1;
                return;
            }
            setBufferClip(0, 0, 132, 176);
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            unloadLevel();
            openPack("/s0", false);
            byte[] data = readEntry(3, false);
            closePack();
            levelSprites[3] = new Sprite();
            levelSprites[3].load(data, 0);
            levelSprites[3].drawFrame(offscreenGraphics, bonusImageIndex[bonusIndex], 66, 74, 0, 0, 0);
            levelSprites[3] = null;
            System.gc();
            drawSeparator(offscreenGraphics, 115);
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            levelSprites[2].drawFrame(offscreenGraphics, 1, 66, 176, 0, 0, 0);
        }
        if (stateTimer == 1) {
            playSound(0);
        }
        if (pressedKeys != 0) {
            bonusCounter++;
            if (bonusCounter >= bonusRepeats[bonusIndex]) {
                gameState = 19;
                stateTimer = -1;
                return;
            }
            stateTimer = 1;
        }
        if (stateTimer == 1 || pendingRepaint != 0) {
            backBuffer.drawImage(offscreenImage, 0, 0, 20);
            uiSprite.setPalette(8);
            uiSprite.drawText(backBuffer, getText(1, bonusLevels[bonusIndex] + bonusCounter), 66, 152, 33);
            drawSoftKeys(backBuffer, 38, 34);
        }
    }

    /**
     * The label is drawn at x 7 and the number at x 125, on the same row.
     */
    private static void drawScoreLine(Graphics g, int y, String label, int points) {
        uiSprite.drawString(g, label, 7, y, 20);
        uiSprite.drawString(g, new StringBuffer().append(points).toString(), 125, y, 24);
    }

    private static void paintLevelResult() {
        stateTimer++;
        if (stateTimer == 0) {
            levelScore = 1000 * (1 + currentLevel) + 50 * shotCount + 100 * killCount - timeSinceStart / 10 - 500 * deathCount;
            if (levelScore < 0) {
                levelScore = 0;
            }
            newHighScore = false;
            if (levelScore > highScores[currentLevel]) {
                highScores[currentLevel] = levelScore;
                newHighScore = true;
                accessRecordStore(true);
            }
            if (unlockedLevels <= currentLevel + 1) {
                unlockedLevels = currentLevel + 2;
            }
            if (unlockedLevels > 10) {
                unlockedLevels = 10;
            }
            setBufferClip(0, 0, 132, 176);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 132, 176);
            levelSprites[2].drawFrame(offscreenGraphics, 0, 66, 0, 0, 0, 0);
            levelSprites[2].drawFrame(offscreenGraphics, 1, 66, 176, 0, 0, 0);
            uiSprite.setPalette(12);
            uiSprite.drawString(offscreenGraphics, getText(1, 46), 66, 25, 17);
            uiSprite.setPalette(0);
            drawScoreLine(offscreenGraphics, 50, getText(1, 47), 1000 * (1 + currentLevel));
            drawScoreLine(offscreenGraphics, 60, new StringBuffer().append(getText(1, 48)).append(shotCount).toString(), 50 * shotCount);
            drawScoreLine(offscreenGraphics, 70, new StringBuffer().append(getText(1, 49)).append(killCount).toString(), 100 * killCount);
            int seconds = timeSinceStart / 10;
            drawScoreLine(offscreenGraphics, 80, new StringBuffer().append(getText(1, 50)).append(seconds).append(getText(1, 51)).toString(), -seconds);
            drawScoreLine(offscreenGraphics, 90, new StringBuffer().append(getText(1, 52)).append(deathCount).toString(), -500 * deathCount);
            drawSeparator(offscreenGraphics, 102);
            drawScoreLine(offscreenGraphics, 110, getText(1, 53), levelScore);
            if (newHighScore) {
                uiSprite.setPalette(12);
                uiSprite.drawString(offscreenGraphics, getText(1, 54), 66, 130, 17);
            }
            int rankText;
            if (levelScore < scoreThresholdLow[currentLevel]) {
                rankText = 107;
            } else if (levelScore < scoreThresholdHigh[currentLevel]) {
                rankText = 108;
            } else {
                rankText = 109;
            }
            uiSprite.drawString(offscreenGraphics, getText(1, rankText), 66, 150, 17);
            drawSoftKeys(offscreenGraphics, 38, 34);
            pendingRepaint = -1;
        }
        if (pendingRepaint != 0) {
            pendingRepaint = 0;
            backBuffer.drawImage(offscreenImage, 0, 0, 20);
        }
        if ((pressedKeys & 0x14020) != 0) {
            int unlockBit = 0;
            int story = 0;
            switch (currentLevel) {
            case 0:
                unlockBit = 2;
                story = 8;
                break;
            case 1:
                unlockBit = 4;
                story = 9;
                break;
            case 2:
                unlockBit = 8;
                story = 10;
                break;
            case 3:
                unlockBit = 16;
                story = 11;
                break;
            case 4:
                unlockBit = 32;
                story = 12;
                break;
            case 5:
                unlockBit = 64;
                story = 13;
                break;
            case 6:
                unlockBit = 128;
                story = 14;
                break;
            default:
                break;
            }
            if ((shownSecrets & unlockBit) != 0) {
                unlockBit = 0;
            }
            shownSecrets |= unlockBit;
            accessRecordStore(true);
            if (unlockBit != 0) {
                lockInput(2);
                openStory(1, story);
            } else {
                if (currentLevel == 9) {
                    while (menuIndex != 0) {
                        popMenu();
                    }
                    stateTimer = -1;
                    showMessage(getText(1, 71), -1L, 22);
                    return;
                }
                currentLevel++;
                gameState = 15;
                stateTimer = 0;
            }
        }
    }

    // A negative duration waits for a key in a dialog instead of a timed message
    private static void showMessage(String text, long duration, int nextState) {
        messageText = text;
        messageDuration = duration;
        messageStart = -1L;
        savedState = gameState;
        returnState = nextState;
        if (duration < 0L) {
            gameState = 21;
            pendingRepaint = -1;
        } else {
            gameState = 20;
            pendingRepaint = 1;
        }
    }

    private static void paintMessage() {
        if ((pendingRepaint & 2) != 0) {
            pendingRepaint &= ~2;
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 176);
        }
        if (messageStart < 0L) {
            backBuffer.setColor(11154227);
            for (int x = -176; x < 132; x += 2) {
                backBuffer.drawLine(x, 0, x + 176, 176);
            }
        }
        if ((pendingRepaint & 1) != 0) {
            pendingRepaint &= ~1;
            uiSprite.measureText(messageText);
            drawMessageBand(88 - Sprite.textHeight / 2 - 20, 88 + Sprite.textHeight / 2 + 20);
            uiSprite.setPalette(0);
            uiSprite.drawText(backBuffer, messageText, 66, 88, 3);
        }
        long now = System.currentTimeMillis();
        if (messageStart < 0L) {
            messageStart = now;
        }
        if (pressedKeys != 0 && now - messageStart >= 1000L || now - messageStart >= messageDuration) {
            gameState = returnState;
            pendingRepaint = -1;
        }
    }

    private static void drawMessageBand(int top, int bottom) {
        backBuffer.setColor(-61167);
        backBuffer.fillRect(0, top, 132, bottom - top);
        backBuffer.setColor(-16777216);
        backBuffer.drawLine(0, top, 132, top);
        backBuffer.drawLine(0, bottom, 132, bottom);
    }

    public static void onEnemyKilled(int messageId) {
        if (inGameTimed) {
            bonusTime++;
        } else {
            killCount++;
        }
        playSound(-2);
        setHudMessage(messageId, 30);
    }

    public static void setHudMessage(int messageId, int frames) {
        hudMessageId = messageId;
        hudMessageTimer = frames;
    }

    public static void showHint(int hintId) {
        hintTextId = hintId;
        dirtyFlags |= 0xffff0000;
    }

    public static void hideHint() {
        hintTextId = -1;
        dirtyFlags |= 0xffff0000;
    }

    private static void paintHud() {
        if (hudMessageTimer > 0) {
            hudMessageTimer--;
        } else {
            hudMessageId = -1;
        }
        if (hudMessageShown != hudMessageId) {
            dirtyFlags |= 3;
        }
        int healthWidth = player.health * 82 / 100;
        if (healthWidth < 0) {
            healthWidth = 0;
        }
        if (healthWidth > 82) {
            healthWidth = 82;
        }
        if (lastHealthBar != healthWidth) {
            dirtyFlags |= 0x20000;
            if (lastHealthBar >= 0) {
                if ((healthFlash & 1) != 0) {
                    healthFlash = 5;
                } else {
                    healthFlash = 6;
                }
                healthFlashX = 0;
                healthFlashTarget = healthWidth;
            }
        }
        if (healthFlash > 0) {
            healthFlash--;
            dirtyFlags |= 0x20000;
        }
        int sandWidth = player.stats[GameObject.STAT_SAND] * 82 / 100;
        if (sandWidth < 0) {
            sandWidth = 0;
        }
        if (sandWidth > 82) {
            sandWidth = 82;
        }
        if (lastTimeBar != sandWidth) {
            dirtyFlags |= 0x40000;
            if (lastTimeBar >= 0 && Math.abs(lastTimeBar - sandWidth) > 4) {
                if ((timeFlash & 1) != 0) {
                    timeFlash = 5;
                } else {
                    timeFlash = 6;
                }
                timeFlashX = 0;
                timeFlashTarget = sandWidth;
            }
        }
        if (timeFlash > 0) {
            timeFlash--;
            dirtyFlags |= 0x40000;
        }
        if (lastSpecialReady != GameObject.specialReady) {
            dirtyFlags |= 0x80000;
        }
        setScreenClip(0, 0, 132, 176);
        if (wipeMode != 0) {
            if (wipeMode == 1) {
                wipeStep++;
                if (wipeStep >= 4) {
                    wipeMode = 2;
                }
            }
            if (wipeMode == 3) {
                wipeStep--;
                if (wipeStep <= 0) {
                    wipeMode = 0;
                    dirtyFlags |= 0xffff0000;
                }
            }
            if (wipeStep > 0) {
                int height = wipeStep * 8;
                int bottomY = 166 - height;
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 10, 132, height);
                if (hintTextId >= 0) {
                    height = 137 - bottomY;
                }
                if (height > 0) {
                    backBuffer.fillRect(0, bottomY, 132, height);
                }
            }
        }
        Sprite hud = levelSprites[1];
        if ((dirtyFlags & 1) != 0) {
            hud.drawFrame(backBuffer, 1, 60, 0, 0, 0, 0);
        }
        for (int slot = 0; slot < 3; slot++) {
            int item = 0;
            if (GameObject.slotCount >= slot) {
                item = GameObject.slots[slot];
            }
            if ((dirtyFlags & 1) != 0) {
                lastBarLevels[slot] = -1;
            }
            if (item != lastBarLevels[slot]) {
                hud.drawModule(backBuffer, 1, 4 + slot * 10, 0, 0);
                Sprite icons = worldSprites[9];
                switch (item) {
                case 1: {
                    // Animated item, always redrawn
                    item = -1;
                    int frame = frameCount % 4;
                    if (frame > 2) {
                        frame = 4 - frame;
                    }
                    worldSprites[15].drawFrame(backBuffer, frame, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                }
                case 2:
                    icons.drawFrame(backBuffer, 2, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                case 4:
                    icons.drawFrame(backBuffer, 4, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                case 5:
                    icons.drawFrame(backBuffer, 8, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                case 6:
                    icons.drawFrame(backBuffer, 0, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                case 8:
                    icons.drawFrame(backBuffer, 6, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                case 9:
                    icons.drawFrame(backBuffer, 3, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                case 10:
                    icons.drawFrame(backBuffer, 1, 10 + slot * 10, 4, 0, 0, 0);
                    break;
                default:
                    break;
                }
                lastBarLevels[slot] = item;
            }
        }
        if ((dirtyFlags & 2) != 0) {
            if ((dirtyFlags & 1) == 0) {
                backBuffer.setColor(2826511);
                backBuffer.fillRect(35, 0, 95, 11);
            }
            if (hudMessageId >= 0) {
                uiSprite.setPalette(13);
                uiSprite.drawString(backBuffer, getText(1, hudMessageId), 87, 0, 17);
            }
            hudMessageShown = hudMessageId;
        }
        hud.drawFrame(backBuffer, 0, 60, 0, 0, 0, 0);
        if (inGameTimed) {
            int minutes = timeLeft / 10 / 60;
            int seconds = timeLeft / 10 % 60;
            uiSprite.setPalette(0);
            uiSprite.drawString(backBuffer, new StringBuffer().append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(),
                    128, 20, 24);
        }
        if (hintTextId >= 0) {
            if ((dirtyFlags & 0x10000) != 0) {
                backBuffer.setColor(2826511);
                backBuffer.fillRect(0, 137, 132, 39);
                backBuffer.setColor(6112796);
                backBuffer.drawLine(0, 138, 132, 138);
                backBuffer.setColor(0);
                backBuffer.drawLine(0, 137, 132, 137);
                uiSprite.setPalette(0);
                uiSprite.drawText(backBuffer, getText(3, hintTextId), 66, 157, 3);
            }
        } else {
            if ((dirtyFlags & 0x10000) != 0) {
                hud.drawFrame(backBuffer, 3, 64, 176, 0, 0, 0);
            }
            if ((dirtyFlags & 0x20000) != 0) {
                if (healthWidth > 0) {
                    backBuffer.setColor(12255232);
                    backBuffer.drawLine(27, 168, 27 + healthWidth, 168);
                    backBuffer.setColor(16056320);
                    backBuffer.drawLine(27, 169, 27 + healthWidth, 169);
                }
                backBuffer.setColor(5177344);
                backBuffer.drawLine(27 + healthWidth, 168, 109, 168);
                backBuffer.setColor(8781824);
                backBuffer.drawLine(27 + healthWidth, 169, 109, 169);
                if (healthFlash % 2 == 1) {
                    backBuffer.setColor(13421772);
                    backBuffer.drawLine(27 + healthFlashX, 168, 27 + healthFlashTarget, 168);
                    backBuffer.setColor(16777215);
                    backBuffer.drawLine(27 + healthFlashX, 169, 27 + healthFlashTarget, 169);
                }
                lastHealthBar = healthWidth;
            }
            if ((dirtyFlags & 0x40000) != 0) {
                if (sandWidth > 0) {
                    backBuffer.setColor(47093);
                    backBuffer.drawLine(27, 171, 27 + sandWidth, 171);
                    backBuffer.setColor(36027);
                    backBuffer.drawLine(27, 172, 27 + sandWidth, 172);
                }
                backBuffer.setColor(18822);
                backBuffer.drawLine(27 + sandWidth, 171, 109, 171);
                backBuffer.setColor(11087);
                backBuffer.drawLine(27 + sandWidth, 172, 109, 172);
                if (timeFlash % 2 == 1) {
                    backBuffer.setColor(13421772);
                    backBuffer.drawLine(27 + timeFlashX, 171, 27 + timeFlashTarget, 171);
                    backBuffer.setColor(16777215);
                    backBuffer.drawLine(27 + timeFlashX, 172, 27 + timeFlashTarget, 172);
                }
                lastTimeBar = sandWidth;
            }
            if ((dirtyFlags & 0x80000) != 0) {
                hud.drawFrame(backBuffer, GameObject.specialReady ? 4 : 5, 64, 176, 0, 0, 0);
                lastSpecialReady = GameObject.specialReady;
            }
            hud.drawFrame(backBuffer, 2, 64, 176, 0, 0, 0);
        }
        dirtyFlags = 0;
    }

    private static int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 0xff);
        data[pos++] = (byte) (value >>> 8 & 0xff);
        return pos;
    }

    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 0xff);
        data[pos++] = (byte) (value >>> 8 & 0xff);
        data[pos++] = (byte) (value >>> 16 & 0xff);
        data[pos++] = (byte) (value >>> 24 & 0xff);
        return pos;
    }

    private static short readShort(byte[] data, int pos) {
        return (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
    }

    private static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;
    }

    private static void accessRecordStore(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(gameName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[65];
                int pos = 0;
                data[pos++] = musicOn ? (byte) 1 : (byte) 0;
                data[pos++] = hintsOn ? (byte) 1 : (byte) 0;
                data[pos++] = vibrateEnabled ? (byte) 1 : (byte) 0;
                pos = writeShort(data, writeShort(data, pos, (short) GameObject.unlockFlags), (short) shownSecrets);
                data[pos++] = (byte) timeAttackStage;
                data[pos++] = (byte) maxTimeAttackStage;
                data[pos++] = (byte) savedHealth;
                data[pos++] = (byte) savedSand;
                pos = writeInt(data, writeInt(data, writeShort(data, pos, (short) savedTime), savedScore), bestScore);
                data[pos++] = (byte) selectedWorld;
                data[pos++] = (byte) unlockedLevels;
                data[pos++] = (byte) currentLevel;
                for (int i = 0; i < 10; i++) {
                    pos = writeInt(data, pos, highScores[i]);
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int pos = 0;
                musicOn = record[pos++] != 0;
                hintsOn = record[pos++] != 0;
                vibrateEnabled = record[pos++] != 0;
                GameObject.unlockFlags = readShort(record, pos);
                pos += 2;
                shownSecrets = readShort(record, pos);
                pos += 2;
                timeAttackStage = record[pos++] & 0xff;
                maxTimeAttackStage = record[pos++] & 0xff;
                savedHealth = record[pos++] & 0xff;
                savedSand = record[pos++] & 0xff;
                savedTime = readShort(record, pos);
                pos += 2;
                savedScore = readInt(record, pos);
                pos += 4;
                bestScore = readInt(record, pos);
                pos += 4;
                selectedWorld = record[pos++] & 0xff;
                unlockedLevels = record[pos++] & 0xff;
                currentLevel = record[pos++] & 0xff;
                for (int i = 0; i < 10; i++) {
                    highScores[i] = readInt(record, pos);
                    pos += 4;
                }
            }
            enumeration.destroy();
        } catch (Exception ex) {
        }
        if (maxTimeAttackStage < 1) {
            maxTimeAttackStage = 1;
        }
        if (maxTimeAttackStage > 15) {
            maxTimeAttackStage = 15;
        }
        if (unlockedLevels < 1) {
            unlockedLevels = 1;
        }
        if (unlockedLevels > 10) {
            unlockedLevels = 10;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    // Objects whose id was removed before the checkpoint are not spawned again
    public static void addObject(GameObject obj) {
        if (loadingObjects) {
            obj.id = nextObjectId++;
            for (int i = 0; i < savedRemovedCount; i++) {
                if (obj.id == savedRemovedIds[i]) {
                    return;
                }
            }
        } else {
            obj.id = -1;
        }
        if (obj.layer == -1) {
            if (pickupCount < 48) {
                pickupObjects[pickupCount] = obj;
                pickupCount++;
            }
        } else if (obj.layer == 0) {
            if (enemyCount < 48) {
                enemyObjects[enemyCount] = obj;
                enemyCount++;
            }
        } else if (obj.layer == 3) {
            if (effectCount < 128) {
                effectObjects[effectCount] = obj;
                effectCount++;
            }
        } else if (objectCount < 128) {
            objects[objectCount] = obj;
            objectCount++;
            if (obj.type == GameObject.ENEMY) {
                triggerObjects[triggerCount] = obj;
                triggerCount++;
            }
            if (obj.type == GameObject.SAND_CLOUD) {
                keyObjectCount++;
            }
            if (obj.type == GameObject.SWITCH) {
                switchObjects[switchCount] = obj;
                switchCount++;
            }
        }
    }

    public static void removeObject(GameObject obj) {
        if (obj == null) {
            return;
        }
        if (obj.id != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = obj.id;
        }
        if (obj.layer == -1) {
            pickupCount = removeFromList(obj, pickupObjects, pickupCount);
        } else if (obj.layer == 0) {
            enemyCount = removeFromList(obj, enemyObjects, enemyCount);
        } else if (obj.layer == 3) {
            effectCount = removeFromList(obj, effectObjects, effectCount);
        } else {
            if (obj.type == GameObject.ENEMY) {
                for (int i = 0; i < triggerCount; i++) {
                    if (triggerObjects[i] == obj) {
                        triggerObjects[i] = triggerObjects[triggerCount - 1];
                        triggerObjects[triggerCount - 1] = null;
                        triggerCount--;
                        break;
                    }
                }
            }
            if (obj.type == GameObject.SAND_CLOUD) {
                keyObjectCount--;
            }
            if (obj.type == GameObject.SWITCH) {
                for (int i = 0; i < switchCount; i++) {
                    if (switchObjects[i] == obj) {
                        switchObjects[i] = switchObjects[switchCount - 1];
                        switchObjects[switchCount - 1] = null;
                        switchCount--;
                        break;
                    }
                }
            }
            objectCount = removeFromList(obj, objects, objectCount);
        }
    }

    public static int removeFromList(GameObject obj, GameObject[] list, int count) {
        for (int i = 0; i < count; i++) {
            if (list[i] == obj) {
                list[i] = null;
                for (int j = i + 1; j < count; j++) {
                    list[j - 1] = list[j];
                }
                count--;
                list[count] = null;
                i--;
            }
        }
        return count;
    }

    private static void unloadLevel() {
        camera.x = 0;
        camera.y = 0;
        cameraXTarget = 0;
        cameraYTarget = 0;
        backgroundModules = null;
        backgroundMap = null;
        textureKeys = null;
        textureMap = null;
        lightKeys = null;
        lightMap = null;
        cellTileIndex = null;
        tileFlags = null;
        tilePairKeys = null;
        tileImages = null;
        backgroundTiles = null;
        scriptData = null;
        levelObjectData = null;
        StringBank.freePage(3);
        levelId = -1;
        if (inGameTimed || lastLevelLoaded != currentLevel) {
            resetCheckpoint();
        }
        System.gc();
        clearObjects();
    }

    private static void clearObjects() {
        for (int i = 0; i < 48; i++) {
            pickupObjects[i] = null;
        }
        pickupCount = 0;
        for (int i = 0; i < 48; i++) {
            enemyObjects[i] = null;
        }
        enemyCount = 0;
        for (int i = 0; i < 128; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        for (int i = 0; i < 128; i++) {
            effectObjects[i] = null;
        }
        effectCount = 0;
        for (int i = 0; i < 128; i++) {
            triggerObjects[i] = null;
        }
        triggerCount = 0;
        keyObjectCount = 0;
        for (int i = 0; i < 128; i++) {
            switchObjects[i] = null;
        }
        switchCount = 0;
        resetLevelState();
    }

    private static void resetLevelState() {
        resultCounter = 0;
        speedFactor = 1;
        focusObject = null;
        wipeStep = 0;
        wipeMode = 0;
        dirtyFlags = -1;
        mapDirty = true;
        frameSkip = false;
        inSpecialScene = false;
        hudMessageTimer = 0;
        hudMessageId = -1;
        sceneTextId = -1;
        hintTextId = -1;
        cameraFollow = false;
        System.gc();
    }

    private static void loadLevel(int level) {
        levelId = level;
        System.gc();
        openPack(new StringBuffer().append("/l").append(level + 1).toString(), true);
        backgroundMap = readEntry(1, false);
        textureMap = readEntry(3, false);
        lightMap = readEntry(5, false);
        byte[] backgroundHeader = readEntry(0, false);
        byte[] textureHeader = readEntry(2, false);
        byte[] lightHeader = readEntry(4, false);
        scriptData = readEntry(7, false);
        levelObjectData = readEntry(6, false);
        StringBank.loadPage(3, readEntry(8, false), readEntry(9, false));
        closePack();
        try {
            mapWidth = textureHeader[0] & 0xff;
            mapHeight = textureHeader[1] & 0xff;
            mapCellCount = mapWidth * mapHeight;
            int backgroundCount = backgroundHeader[2] & 0xff;
            backgroundModules = new short[backgroundCount];
            int pos = 3;
            for (int i = 0; i < backgroundCount; i++) {
                backgroundModules[i] = (short) ((backgroundHeader[pos++] & 0xff) + ((backgroundHeader[pos++] & 0xff) << 8));
            }
            System.gc();
            int textureKeyCount = textureHeader[2] & 0xff;
            textureKeys = new short[textureKeyCount];
            int texturePos = 3;
            for (int i = 0; i < textureKeyCount; i++) {
                textureKeys[i] = (short) ((textureHeader[texturePos++] & 0xff) + ((textureHeader[texturePos++] & 0xff) << 8));
            }
            System.gc();
            int lightKeyCount = lightHeader[2] & 0xff;
            lightKeys = new short[lightKeyCount];
            int lightPos = 3;
            for (int i = 0; i < lightKeyCount; i++) {
                lightKeys[i] = (short) ((lightHeader[lightPos++] & 0xff) + ((lightHeader[lightPos++] & 0xff) << 8));
            }
            System.gc();
        } catch (Exception ex) {
        }
        camera.x = 0;
        camera.y = 0;
        tileSheets = new Sprite[3];
        loadTextureSheet();
        loadLightSheet();
        buildPalettes();
        buildTileImages();
        loadBackgroundSheet();
        buildBackgroundTiles();
    }

    private static void loadBackgroundSheet() {
        try {
            openPack("/s1sk", true);
            tileSheets[0] = new Sprite();
            tileSheets[0].load(readEntry(0, false), 0);
            closePack();
        } catch (Exception ex) {
        }
    }

    private static void loadTextureSheet() {
        try {
            openPack("/s1bk", true);
            tileSheets[1] = new Sprite();
            tileSheets[1].load(readEntry(0, false), 0);
            closePack();
        } catch (Exception ex) {
        }
    }

    private static void loadLightSheet() {
        try {
            openPack("/s1lm", true);
            tileSheets[2] = new Sprite();
            tileSheets[2].load(readEntry(0, false), 0);
            closePack();
        } catch (Exception ex) {
        }
    }

    private static void buildBackgroundTiles() {
        try {
            backgroundTiles = new Image[backgroundModules.length];
            if (levelId == 11) {
                // The menu background level uses a tinted palette
                Sprite sheet = tileSheets[0];
                sheet.paletteCount = 2;
                sheet.palettes[1] = new int[sheet.palettes[0].length];
                for (int i = 0; i < sheet.palettes[1].length; i++) {
                    int gray = (((sheet.palettes[0][i] & 0xff0000) >> 16) + ((sheet.palettes[0][i] & 0xff00) >> 8)
                            + (sheet.palettes[0][i] & 0xff)) / 3;
                    sheet.palettes[1][i] = sheet.palettes[0][i] & ~0xffffff | gray << 16;
                }
                sheet.setPalette(1);
            }
            for (int i = 0; i < backgroundModules.length; i++) {
                if (backgroundModules[i] >= 0) {
                    backgroundTiles[i] = Image.createImage(10, 10);
                    tileSheets[0].drawModule(backgroundTiles[i].getGraphics(), backgroundModules[i], 0, 0, 0);
                }
            }
        } catch (Exception ex) {
        }
        tileSheets[0] = null;
        System.gc();
    }

    // Builds one image per distinct pair of texture and light tiles, most used first
    private static void buildTileImages() {
        short[] textures = new short[mapCellCount];
        short[] lights = new short[mapCellCount];
        short[] uses = new short[mapCellCount];
        int pairCount = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int cell = col + row * mapWidth;
                short texture = textureKeys[textureMap[cell] & 0xff];
                short light = lightKeys[lightMap[cell] & 0xff];
                int found = -1;
                for (int i = 0; i < pairCount; i++) {
                    if (textures[i] == texture && lights[i] == light) {
                        found = i;
                        break;
                    }
                }
                if (found < 0) {
                    found = pairCount;
                    pairCount++;
                    textures[found] = texture;
                    lights[found] = light;
                }
                uses[found]++;
            }
        }
        for (int i = 0; i < pairCount; i++) {
            int best = i;
            for (int j = i; j < pairCount; j++) {
                if (uses[j] > uses[best]) {
                    best = j;
                }
            }
            if (best != i) {
                short swapUses = uses[i];
                uses[i] = uses[best];
                uses[best] = swapUses;
                short swapTexture = textures[i];
                textures[i] = textures[best];
                textures[best] = swapTexture;
                short swapLight = lights[i];
                lights[i] = lights[best];
                lights[best] = swapLight;
            }
        }
        uniqueTileCount = pairCount;
        int usedCells = 0;
        for (int i = 0; i < pairCount; i++) {
            usedCells += uses[i];
            if (i >= 256) {
                uniqueTileCount = i;
                break;
            }
        }
        try {
            System.gc();
            tilePairKeys = new int[pairCount];
            for (int i = 0; i < pairCount; i++) {
                tilePairKeys[i] = textures[i] | lights[i] << 16;
            }
            System.gc();
            for (int i = 0; i < uniqueTileCount; i++) {
                int smallest = i;
                for (int j = i; j < uniqueTileCount; j++) {
                    if (tilePairKeys[j] < tilePairKeys[smallest]) {
                        smallest = j;
                    }
                }
                if (smallest != i) {
                    int swap = tilePairKeys[i];
                    tilePairKeys[i] = tilePairKeys[smallest];
                    tilePairKeys[smallest] = swap;
                }
            }
            tileImages = new Image[pairCount];
        } catch (Exception ex) {
        }
        try {
            cellTileIndex = new short[mapCellCount];
            tileFlags = new byte[pairCount];
            for (int cell = 0; cell < mapCellCount; cell++) {
                short texture = textureKeys[textureMap[cell] & 0xff];
                int key = texture | lightKeys[lightMap[cell] & 0xff] << 16;
                int found = -1;
                int i = 0;
                while (i < pairCount) {
                    if (tilePairKeys[i] != key) {
                        i++;
                        continue;
                    }
                    found = i;
                    if (texture >= 0) {
                        tileFlags[i] = textureFlags[texture];
                    }
                    break;
                }
                cellTileIndex[cell] = (short) found;
            }
            textureMap = null;
            lightMap = null;
            textureKeys = null;
            lightKeys = null;
            System.gc();
        } catch (Exception ex) {
        }
        try {
            for (int i = 0; i < uniqueTileCount; i++) {
                short texture = (short) (tilePairKeys[i] & 0xffff);
                short light = (short) (tilePairKeys[i] >> 16);
                if (texture < 0) {
                    tileImages[i] = null;
                } else {
                    if (light < 0) {
                        light = 0;
                    }
                    tileImages[i] = createTileImage(texture, light);
                }
            }
            tilePairKeys = null;
        } catch (Exception ex) {
        }
        tileSheets[1] = null;
        tileSheets[2] = null;
        System.gc();
    }

    public static int getTileFlags(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            short tile = cellTileIndex[col + row * mapWidth];
            if (tile < 0) {
                return 0;
            }
            return tileFlags[tile];
        }
        return -1;
    }

    public static void resetCheckpoint() {
        checkpointX = -1;
        checkpointY = -1;
        checkpointFacing = false;
        checkpointEvent = 0;
        savedObjectData = null;
        removedCount = 0;
        cachedObjectCount = 0;
        savedRemovedCount = 0;
    }

    public static void saveCheckpoint() {
        lastLevelLoaded = currentLevel;
        cachedObjectCount = 0;
        savedObjectData = new int[128][];
        System.gc();
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].type != GameObject.ENEMY && objects[i].type != GameObject.SWITCH && objects[i].type != GameObject.HERO && objects[i].type != GameObject.DROPPED_SAND_CLOUD) {
                savedObjectData[cachedObjectCount] = objects[i].saveState();
                cachedObjectCount++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            savedRemovedIds[i] = removedIds[i];
        }
        savedRemovedCount = removedCount;
        savedFrameCount = frameCount;
    }

    public static void restoreCheckpoint() {
        if (lastLevelLoaded != currentLevel) {
            return;
        }
        for (int i = 0; i < savedRemovedCount; i++) {
            removedIds[i] = savedRemovedIds[i];
        }
        removedCount = savedRemovedCount;
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < cachedObjectCount; j++) {
                if (savedObjectData[j][0] == objects[i].id) {
                    objects[i].restoreState(savedObjectData[j]);
                }
            }
        }
        frameCount = savedFrameCount;
    }

    public static void setCheckpoint(int x, int y, boolean facing, int event) {
        checkpointX = x << 8;
        checkpointY = y << 8;
        checkpointFacing = facing;
        checkpointEvent = event;
        saveCheckpoint();
    }

    // Each record: field count, then 16-bit fields (kind, x, y, parameters)
    public static void spawnLevelObjects() {
        nextObjectId = 0;
        loadingObjects = true;
        int pos = 0;
        int[] fields = new int[17];
        int[] params = new int[14];
        byte[] data = levelObjectData;
        startFound = 0;
        int section = 0;
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) {
                fields[i] = 0;
            }
            int fieldCount = data[pos++] & 0xff;
            for (int i = 0; i < fieldCount; i++) {
                fields[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int kind = fields[0];
            int x = fields[1] * 8 / 5;
            int y = fields[2] * 8 / 5;
            for (int i = 0; i < 14; i++) {
                params[i] = fields[i + 3];
            }
            int objectType = -1;
            int objectParam = -1;
            if (inGameTimed) {
                if (section < timeAttackStage && kind != 17) {
                    continue;
                }
                if (section > timeAttackStage) {
                    break;
                }
            }
            switch (kind) {
            case 0:
                startFound = 1;
                if (checkpointX == -1 && checkpointY == -1) {
                    checkpointX = x << 8;
                    checkpointY = y << 8;
                    checkpointFacing = params[0] != 0;
                }
                addObject(player);
                player.setPosition(checkpointX, checkpointY, checkpointFacing);
                updateCameraTarget();
                camera.x = cameraXTarget;
                camera.y = cameraYTarget;
                mapDirty = true;
                break;
            case 1:
                objectType = GameObject.ENEMY;
                objectParam = 0;
                break;
            case 4:
                objectType = GameObject.EVENT_ZONE;
                objectParam = -1;
                break;
            case 5:
                objectType = 131079;
                objectParam = 3;
                break;
            case 6:
                objectType = GameObject.TRAP;
                objectParam = 4;
                break;
            case 7:
                objectType = 131080;
                objectParam = 5;
                break;
            case 8:
                objectType = GameObject.DOOR;
                objectParam = 11;
                break;
            case 9:
                objectType = GameObject.SWITCH;
                objectParam = 10;
                break;
            case 10:
                objectType = GameObject.CHECKPOINT;
                objectParam = -1;
                break;
            case 11:
                objectType = GameObject.HINT_ZONE;
                objectParam = -1;
                break;
            case 12:
                objectType = GameObject.CAMERA_ZONE;
                objectParam = -1;
                break;
            case 13:
                objectType = GameObject.ITEM;
                objectParam = 9;
                break;
            case 14:
                objectType = GameObject.FLASK;
                objectParam = 9;
                break;
            case 15:
                objectType = GameObject.SAND_CLOUD;
                objectParam = 17;
                break;
            case 16:
                objectType = 15;
                objectParam = 16;
                break;
            case 17:
                section = params[0];
                break;
            default:
                break;
            }
            if (objectType >= 0) {
                new GameObject(objectType, objectParam, x, y, params);
            }
        }
        loadingObjects = false;
        restoreCheckpoint();
        if (checkpointEvent != 0) {
            triggerEvent(checkpointEvent, 1);
        }
        System.gc();
    }

    // Script data: a list of length-prefixed scripts, the given one is selected
    public static void startCutscene(int index) {
        inSpecialScene = true;
        specialPhase = 19;
        specialStep = 0;
        specialOffset = 1;
        specialLength = (scriptData[specialOffset] & 0xff) + ((scriptData[specialOffset + 1] & 0xff) << 8);
        while (specialStep < index) {
            specialStep++;
            specialOffset += 2 + specialLength;
            specialLength = (scriptData[specialOffset] & 0xff) + ((scriptData[specialOffset + 1] & 0xff) << 8);
        }
        specialOffset += 2;
        specialLength += specialOffset;
        specialPosition = specialOffset;
        specialOpCount = 0;
        specialWait = 0;
        player.flags |= 0x20000000;
        specialCameraX = camera.x & ~0xff;
        specialCameraY = camera.y & ~0xff;
        cameraVelX = 0;
        cameraVelY = 0;
        cameraSteps = 0;
        specialObjects = new GameObject[16];
        specialRegisters = new int[32];
        dirtyFlags = -1;
        if (index == 0 && (levelId == 0 || levelId == 2 || levelId == 8)) {
            specialPhase = 9;
            updateCutscene();
            specialPhase = 8;
            updateCutscene();
        }
    }

    public static void endCutscene() {
        if (!inSpecialScene) {
            return;
        }
        inSpecialScene = false;
        sceneTextId = -1;
        GameObject.slotCount = -1;
        player.flags |= 0x80000000;
        player.flags &= 0xdfffffff;
        player.flags &= ~0x800000;
        player.flags &= ~0x80000;
        player.state = 1;
        if ((player.flags & 0x40000) != 0) {
            player.setAnimation(GameObject.ANIM_SWORD_IDLE);
        } else {
            player.setAnimation(GameObject.ANIM_IDLE);
        }
        for (int i = 0; i < triggerCount; i++) {
            triggerObjects[i].flags &= ~0x800000;
        }
        if (specialObjects != null && specialObjects[0] != null) {
            if ((specialObjects[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= ~1;
            }
            player.x = specialObjects[0].x;
            player.y = specialObjects[0].y - 2048;
            int anim = specialObjects[0].targetAnim;
            if (anim == GameObject.ANIM_HANG || anim == 107 || anim == 65) {
                player.flags |= 0x80000;
                player.state = 27;
                player.animation = GameObject.ANIM_HANG;
                player.stats[7] = -1;
                player.stats[6] = -1;
                player.stats[11] = -1;
                player.stats[12] = -1;
                player.setAnimation(player.animation);
            }
        }
        specialObjects = null;
        specialRegisters = null;
    }

    public static void updateCutscene() {
        if (specialPhase == 9) {
            player.flags &= 0x7fffffff;
            player.flags |= 0x800000;
            for (int i = 0; i < triggerCount; i++) {
                triggerObjects[i].flags |= 0x800000;
            }
            for (int i = 0; i < objectCount; i++) {
                if (objects[i].type == GameObject.SWITCH) {
                    objects[i].stats[2] = 0;
                    objects[i].stats[3] = 0;
                }
            }
        }
        if (specialPhase >= 9) {
            return;
        }
        if (specialPhase == 0 && countdown > 0) {
            countdown--;
            if (countdown == 0) {
                sceneTextId = -1;
                pendingRepaint |= 2;
            }
        }
        if (specialPosition == specialLength && specialWait == 0) {
            endCutscene();
            return;
        }
        if ((heldKeys & 0x10020) != 0 && specialObjects[0] != null) {
            endCutscene();
            if (currentLevel == 1 && specialStep == 0 || currentLevel == 3 && specialStep == 0 || currentLevel == 4 && specialStep == 2
                    || currentLevel == 9 && specialStep == 0) {
                triggerEvent(255, 0);
            }
            return;
        }
        if (cameraSteps > 0) {
            specialCameraX = ((cameraSteps - 1) * specialCameraX + cameraVelX) / cameraSteps;
            specialCameraY = ((cameraSteps - 1) * specialCameraY + cameraVelY) / cameraSteps;
            cameraSteps--;
        }
        for (int i = 0; i < 16; i++) {
            GameObject obj = specialObjects[i];
            if (obj != null && (obj.flags & 0x20000000) == 0) {
                if ((obj.flags & 0x8000000) != 0 && obj.isAnimFinished()) {
                    obj.resetMotion();
                    obj.velocityX = 0;
                    obj.velocityY = 0;
                }
                obj.animate();
            }
        }
        while (true) {
            if (specialWait > 0) {
                specialWait--;
                return;
            }
            if (specialPosition >= specialLength) {
                break;
            }
            int opStart = specialPosition;
            byte op = scriptData[specialPosition++];
            specialOpCount++;
            switch (op) {
            case 11: {
                // Move the camera, instantly or over a number of frames
                int targetX = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8);
                int targetY = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8);
                int steps = scriptData[specialPosition++] & 0xff;
                cameraVelX = -(targetX << 8);
                cameraVelY = -(targetY << 8);
                if (steps == 0) {
                    specialCameraX = cameraVelX;
                    specialCameraY = cameraVelY;
                }
                cameraSteps = steps;
                break;
            }
            case 21: {
                int slot = scriptData[specialPosition++] & 0xff;
                int objectType = scriptData[specialPosition++] & 0xff;
                int objectParam = scriptData[specialPosition++] & 0xff;
                int x = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8);
                int y = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8);
                if (levelId == 11) {
                    x += toUnitsX(5);
                    y += toUnitsY(20);
                }
                int extra = scriptData[specialPosition++] & 0xff;
                specialObjects[slot] = new GameObject(objectType, objectParam, x, y, extra);
                if (objectParam == 0) {
                    specialObjects[slot].flags |= 0x4000000;
                }
                break;
            }
            case 22: {
                int slot = scriptData[specialPosition++] & 0xff;
                specialObjects[slot] = null;
                break;
            }
            case 23: {
                int slot = scriptData[specialPosition++] & 0xff;
                int mask = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8) + ((scriptData[specialPosition++] & 0xff) << 16)
                        + ((scriptData[specialPosition++] & 0xff) << 24);
                specialObjects[slot].flags |= mask;
                break;
            }
            case 24: {
                int slot = scriptData[specialPosition++] & 0xff;
                int mask = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8) + ((scriptData[specialPosition++] & 0xff) << 16)
                        + ((scriptData[specialPosition++] & 0xff) << 24);
                specialObjects[slot].flags &= ~mask;
                break;
            }
            case 25: {
                int slot = scriptData[specialPosition++] & 0xff;
                int anim = scriptData[specialPosition++] & 0xff;
                if (anim == 255) {
                    anim = -1;
                }
                int animAlt = scriptData[specialPosition++] & 0xff;
                if (animAlt == 255) {
                    animAlt = -1;
                }
                if (anim < 0 && animAlt < 0) {
                    specialObjects[slot].animLoop = 0;
                    break;
                }
                specialObjects[slot].targetAnim = anim;
                specialObjects[slot].targetAnimAlt = animAlt;
                specialObjects[slot].animLoop = -1;
                break;
            }
            case 26: {
                int slot = scriptData[specialPosition++] & 0xff;
                int anim = scriptData[specialPosition++] & 0xff;
                specialObjects[slot].setAnimation(anim);
                break;
            }
            case 27: {
                int slot = scriptData[specialPosition++] & 0xff;
                int anim = scriptData[specialPosition++] & 0xff;
                int register = scriptData[specialPosition++] & 0xff;
                specialObjects[slot].setAnimation(anim + specialRegisters[register]);
                break;
            }
            case 29: {
                int slot = scriptData[specialPosition++] & 0xff;
                specialObjects[slot].resetMotion();
                break;
            }
            case 30: {
                int slot = scriptData[specialPosition++] & 0xff;
                int x = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8);
                int y = (scriptData[specialPosition++] & 0xff) + ((scriptData[specialPosition++] & 0xff) << 8);
                if (levelId == 11) {
                    x += toUnitsX(5);
                    y += toUnitsY(20);
                }
                specialObjects[slot].x = x << 8;
                specialObjects[slot].y = y << 8;
                break;
            }
            case 33: {
                int slot = scriptData[specialPosition++] & 0xff;
                int anim = scriptData[specialPosition++] & 0xff;
                specialObjects[slot].animation = anim;
                break;
            }
            case 41: {
                // Wait until the object's animation has finished
                int slot = scriptData[specialPosition++] & 0xff;
                if (!specialObjects[slot].isAnimFinished()) {
                    specialPosition = opStart;
                    specialOpCount--;
                    return;
                }
                break;
            }
            case 42:
                specialWait = scriptData[specialPosition++] & 0xff;
                break;
            case 43:
                triggerEvent(scriptData[specialPosition++] & 0xff, scriptData[specialPosition++] & 0xff);
                break;
            case 46: {
                int register = scriptData[specialPosition++] & 0xff;
                int value = scriptData[specialPosition++] & 0xff;
                specialRegisters[register] = value;
                break;
            }
            default:
                break;
            }
            if (specialPosition == specialLength) {
                return;
            }
        }
    }

    public static void drawCutsceneObjects() {
        if (specialPhase >= 9) {
            return;
        }
        try {
            for (int i = 15; i >= 0; i--) {
                if (specialObjects[i] != null) {
                    specialObjects[i].draw(backBuffer);
                }
            }
        } catch (Exception ex) {
        }
    }

    // Draws the letterbox bars of a cutscene
    public static void paintCutsceneFrame() {
        setScreenClip(0, 0, 132, 176);
        int topHeight = 16;
        int bottomHeight = 33;
        if (specialPhase > 0) {
            specialPhase -= 2;
            if (specialPhase < 0) {
                specialPhase = 0;
            }
            int size = (specialPhase >= 9 ? 20 - specialPhase : specialPhase + 2) * 5;
            if (specialPhase >= 9) {
                topHeight = size;
                bottomHeight = size;
            } else {
                if (size > topHeight) {
                    topHeight = size;
                }
                if (size > bottomHeight) {
                    bottomHeight = size;
                }
            }
            pendingRepaint |= 1;
            pendingRepaint |= 2;
        }
        if ((pendingRepaint & 1) != 0) {
            pendingRepaint &= ~1;
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 132, 10 + topHeight);
            backBuffer.setColor(-3407872);
            backBuffer.drawLine(0, 9 + topHeight, 132, 9 + topHeight);
            backBuffer.setColor(-8978432);
            backBuffer.fillRect(0, 7 + topHeight, 132, 2);
        }
        if ((pendingRepaint & 2) != 0) {
            pendingRepaint &= ~2;
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 166 - bottomHeight, 132, bottomHeight + 10);
            backBuffer.setColor(-3407872);
            backBuffer.drawLine(0, 166 - bottomHeight, 132, 166 - bottomHeight);
            backBuffer.setColor(-8978432);
            backBuffer.fillRect(0, 167 - bottomHeight, 132, 2);
            if (sceneTextId != -1) {
                uiSprite.setPalette(0);
                if (caretX >= 0) {
                    uiSprite.drawString(backBuffer, "^", caretX, 136, 17);
                }
                uiSprite.setPalette(2);
                uiSprite.drawText(backBuffer, getText(3, sceneTextId), 66, 154, 3);
            }
        }
        if (specialObjects != null && specialObjects[0] != null) {
            drawSoftKeys(backBuffer, 38, 35);
        }
    }

    public static void triggerEvent(int event, int value) {
        if (event == 1) {
            caretX = value;
            pendingRepaint |= 2;
        } else if (event == 2) {
            countdown = value;
        } else if (event == 3) {
            sceneTextId = value;
            pendingRepaint |= 2;
        } else if (event >= 100 && event <= 199) {
            for (int i = 0; i < objectCount; i++) {
                if (objects[i].eventId == event) {
                    objects[i].onEvent(value);
                }
            }
            for (int i = 0; i < effectCount; i++) {
                if (effectObjects[i].eventId == event) {
                    effectObjects[i].onEvent(value);
                }
            }
        } else if (event == 241) {
            player.health -= value;
            if (player.health < 0) {
                player.health = 0;
            }
        } else if (event == 242) {
            player.health += value;
            if (player.health > 100) {
                player.health = 100;
            }
        } else if (event == 243) {
            player.stats[GameObject.STAT_SAND] -= value;
            if (player.stats[GameObject.STAT_SAND] < 0) {
                player.stats[GameObject.STAT_SAND] = 0;
            }
        } else if (event == 244) {
            player.stats[GameObject.STAT_SAND] += value;
            if (player.stats[GameObject.STAT_SAND] > 100) {
                player.stats[GameObject.STAT_SAND] = 100;
            }
        } else if (event == 250) {
            playSound(value);
        } else if (event == 251) {
            startCutscene(value);
        } else if (event == 255) {
            completeLevel(value);
        } else if (event == 254) {
            cameraFollow = value == 1;
        }
        if (event >= 400 && event <= 450) {
            startCutscene(event - 400);
        }
        if (event == 500) {
            completeLevel(0);
        }
    }

    private static void updateObjects() {
        try {
            if (inSpecialScene) {
                updateCutscene();
                return;
            }
            player.flags &= ~0x100000;
            player.stats[GameObject.STAT_HIT] = 0;
            for (int i = 0; i < triggerCount; i++) {
                triggerObjects[i].stats[GameObject.STAT_HIT] = 0;
            }
            for (int i = 0; i < objectCount; i++) {
                if ((objects[i].flags & 0x40000000) != 0 || objects[i].isActive(1)) {
                    objects[i].update();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void updateCameraTarget() {
        if (cameraFollow) {
            if (Math.abs(cameraXTarget + cameraTargetX) > 1024) {
                if (cameraXTarget < -cameraTargetX) {
                    cameraXTarget += 1024;
                } else {
                    cameraXTarget -= 1024;
                }
            } else {
                cameraXTarget = -cameraTargetX;
            }
            if (Math.abs(cameraYTarget + cameraTargetY) > 1024) {
                if (cameraYTarget < -cameraTargetY) {
                    cameraYTarget += 1024;
                } else {
                    cameraYTarget -= 1024;
                }
            } else {
                cameraYTarget = -cameraTargetY;
            }
            return;
        }
        GameObject target = player;
        if (focusObject != null) {
            target = focusObject;
        }
        if (focusObject == null && ((target.flags & 0x80000) == 0 || GameObject.hangTarget == null || GameObject.hangAnchor == null)) {
            cameraXTarget = -target.x + ((target.flags & 1) == 0 ? 17920 : 35840);
        } else {
            cameraXTarget = -target.x + 26880;
        }
        cameraYTarget = -target.y + 42496;
        if (focusObject == null && (target.flags & 0x20000) != 0) {
            cameraYTarget -= 8192;
        }
        if (!cameraFollow && player.health <= 0) {
            cameraXTarget = -target.x + 26880;
            cameraYTarget -= 12288;
        }
        // Holding a direction pans the view that way
        if ((heldKeys & 0x1010) != 0) {
            holdLeft++;
        } else {
            holdLeft = 0;
        }
        if ((heldKeys & 0x2040) != 0) {
            holdRight++;
        } else {
            holdRight = 0;
        }
        if ((heldKeys & 0x404) != 0) {
            holdUp++;
        } else {
            holdUp = 0;
        }
        if ((heldKeys & 0x900) != 0) {
            holdDown++;
        } else {
            holdDown = 0;
        }
        cameraXTarget += holdLeft < 6 ? 12288 * holdLeft / 6 : 12288;
        cameraXTarget -= holdRight < 6 ? 12288 * holdRight / 6 : 12288;
        cameraYTarget += holdUp < 6 ? 4096 * holdUp / 6 : 4096;
        cameraYTarget -= holdDown < 6 ? 12288 * holdDown / 6 : 12288;
    }

    // Keeps the 15x18 tile ring buffer in the offscreen image in sync with the view
    public static void scrollMap(int pixelX, int pixelY) {
        boolean redrawAll = mapDirty;
        if (!redrawAll) {
            int dx = pixelX - tileViewCol * 16;
            if (dx < 0) {
                int cols = (-dx + 15) / 16;
                if (cols >= 15) {
                    redrawAll = true;
                } else {
                    tileViewCol -= cols;
                    tileViewColWrap -= cols;
                    if (tileViewColWrap < 0) {
                        tileViewColWrap += 15;
                    }
                    drawMapRegion(tileViewCol, tileViewRow, cols, 18);
                }
            } else if (dx > 29) {
                int cols = Math.min((dx - 1) / 16, mapWidth - 15 - tileViewCol);
                if (cols >= 15) {
                    redrawAll = true;
                } else {
                    tileViewCol += cols;
                    tileViewColWrap += cols;
                    if (tileViewColWrap >= 15) {
                        tileViewColWrap -= 15;
                    }
                    drawMapRegion(tileViewCol + 15 - cols, tileViewRow, cols, 18);
                }
            }
        }
        if (!redrawAll) {
            int dy = pixelY - tileViewRow * 16;
            if (dy < 0) {
                int rows = (-dy + 15) / 16;
                if (rows >= 18) {
                    redrawAll = true;
                } else {
                    tileViewRow -= rows;
                    tileViewRowWrap -= rows;
                    if (tileViewRowWrap < 0) {
                        tileViewRowWrap += 18;
                    }
                    drawMapRegion(tileViewCol, tileViewRow, 15, rows);
                }
            } else if (dy > 39) {
                int rows = Math.min((dy - 17) / 16, mapHeight - 18 - tileViewRow);
                if (rows >= 18) {
                    redrawAll = true;
                } else {
                    tileViewRow += rows;
                    tileViewRowWrap += rows;
                    if (tileViewRowWrap >= 18) {
                        tileViewRowWrap -= 18;
                    }
                    drawMapRegion(tileViewCol, tileViewRow + 18 - rows, 15, rows);
                }
            }
        }
        if (redrawAll) {
            tileViewCol = pixelX / 16;
            tileViewRow = pixelY / 16;
            tileViewColWrap = 0;
            tileViewRowWrap = 0;
            if (tileViewCol > mapWidth - 15) {
                tileViewColWrap = tileViewCol - (mapWidth - 15);
                tileViewCol = mapWidth - 15;
            }
            if (tileViewRow > mapHeight - 18) {
                tileViewRowWrap = tileViewRow - (mapHeight - 18);
                tileViewRow = mapHeight - 18;
            }
            drawMapRegion(tileViewCol, tileViewRow, 15, 18);
        }
        mapDirty = false;
        cameraPixelX = pixelX;
        cameraPixelY = pixelY;
    }

    public static void drawMapRegion(int tx, int ty, int tw, int th) {
        Debug.check(tx >= 0, "tx >= 0");
        Debug.check(tw > 0, "tw > 0");
        Debug.check(tx + tw <= mapWidth, "tx + tw <= mapWidth");
        Debug.check(ty >= 0, "ty >= 0");
        Debug.check(th > 0, "th > 0");
        Debug.check(ty + th <= mapHeight, "ty + th <= mapHeight");
        int endX = tx + tw;
        int endY = ty + th;
        if (tx < tileViewCol) {
            tx = tileViewCol;
        }
        if (endX > tileViewCol + 15) {
            endX = tileViewCol + 15;
        }
        if (ty < tileViewRow) {
            ty = tileViewRow;
        }
        if (endY > tileViewRow + 18) {
            endY = tileViewRow + 18;
        }
        if (tx < endX && ty < endY) {
            setBufferClip(0, 0, 150, 180);
            int rowCell = ty * mapWidth;
            int bufferX = (tx + (tileViewColWrap - tileViewCol)) % 15 * 10;
            int bufferY = (ty + (tileViewRowWrap - tileViewRow)) % 18 * 10;
            if (tw == 1) {
                int y = bufferY;
                for (int row = ty; row < endY; row++) {
                    if (y >= 180) {
                        y -= 180;
                    }
                    drawTile(offscreenGraphics, tx + rowCell, bufferX, y);
                    rowCell += mapWidth;
                    y += 10;
                }
                return;
            }
            if (th == 1) {
                int x = bufferX;
                for (int col = tx; col < endX; col++) {
                    if (x >= 150) {
                        x -= 150;
                    }
                    drawTile(offscreenGraphics, col + rowCell, x, bufferY);
                    x += 10;
                }
                return;
            }
            int x = bufferX;
            for (int col = tx; col < endX; col++) {
                if (x >= 150) {
                    x -= 150;
                }
                int cell = rowCell;
                int y = bufferY;
                for (int row = ty; row < endY; row++) {
                    if (y >= 180) {
                        y -= 180;
                    }
                    drawTile(offscreenGraphics, col + cell, x, y);
                    cell += mapWidth;
                    y += 10;
                }
                x += 10;
            }
        }
    }

    // Copies the ring buffer to the screen in up to four parts
    public static void blitMap() {
        int wrapX = tileViewColWrap * 10;
        int wrapY = tileViewRowWrap * 10;
        int offsetX = tileViewColWrap * 10 + (cameraPixelX - tileViewCol * 16) * 5 / 8;
        int offsetY = tileViewRowWrap * 10 + (cameraPixelY - tileViewRow * 16) * 5 / 8;
        if (offsetX > 150) {
            offsetX -= 150;
        }
        if (offsetY > 180) {
            offsetY -= 180;
        }
        int noSplitX = offsetX >= wrapX && offsetX > 18 ? 0 : 1;
        int noSplitY = offsetY >= wrapY && offsetY > 24 ? 0 : 1;
        if (noSplitX != 0) {
            if (noSplitY != 0) {
                blitMapPart(0, 10, 132, 156, 0 - offsetX, 10 - offsetY);
            } else {
                int firstHeight = 180 - offsetY;
                blitMapPart(0, 10, 132, firstHeight, 0 - offsetX, 10 - offsetY);
                blitMapPart(0, 10 + firstHeight, 132, 156 - firstHeight, 0 - offsetX, 10 + firstHeight);
            }
        } else if (noSplitY != 0) {
            int firstWidth = 150 - offsetX;
            blitMapPart(0, 10, firstWidth, 156, 0 - offsetX, 10 - offsetY);
            blitMapPart(0 + firstWidth, 10, 132 - firstWidth, 156, 0 + firstWidth, 10 - offsetY);
        } else {
            int firstWidth = 150 - offsetX;
            int firstHeight = 180 - offsetY;
            blitMapPart(0, 10, firstWidth, firstHeight, 0 - offsetX, 10 - offsetY);
            blitMapPart(0 + firstWidth, 10, 132 - firstWidth, firstHeight, 0 + firstWidth, 10 - offsetY);
            blitMapPart(0, 10 + firstHeight, firstWidth, 156 - firstHeight, 0 - offsetX, 10 + firstHeight);
            blitMapPart(0 + firstWidth, 10 + firstHeight, 132 - firstWidth, 156 - firstHeight, 0 + firstWidth, 10 + firstHeight);
        }
    }

    public static void blitMapPart(int x, int y, int width, int height, int imageX, int imageY) {
        if (inSpecialScene && specialPhase == 0) {
            if (y + height < 26) {
                return;
            }
            if (y < 26) {
                height -= 26 - y;
                y = 26;
            }
            if (y > 133) {
                return;
            }
            if (y + height > 133) {
                height = 133 - y;
            }
        }
        if (hintTextId >= 0) {
            if (y > 137) {
                return;
            }
            if (y + height > 137) {
                height = 137 - y;
            }
        }
        setScreenClip(x, y, width, height);
        backBuffer.drawImage(offscreenImage, imageX, imageY, 0);
    }

    private static int blendChannel(int base, int light) {
        if (light == 255) {
            return 255;
        }
        int value = (base << 8) / (255 - light);
        return value > 255 ? 255 : value;
    }

    // One lit copy of the texture palette per light level
    private static void buildPalettes() {
        if (paletteCache != null) {
            return;
        }
        int[] colors = tileSheets[1].palettes[0];
        int[] lights = tileSheets[2].palettes[0];
        int colorCount = colors.length;
        int lightCount = lights.length;
        paletteCache = new int[lightCount][];
        for (int i = 0; i < lightCount; i++) {
            paletteCache[i] = new int[colorCount];
        }
        for (int l = 0; l < lightCount; l++) {
            for (int c = 0; c < colorCount; c++) {
                int alpha = colors[c] & ~0xffffff;
                int red = blendChannel((colors[c] & 0xff0000) >> 16, (lights[l] & 0xff0000) >> 16) << 16;
                int green = blendChannel((colors[c] & 0xff00) >> 8, (lights[l] & 0xff00) >> 8) << 8;
                int blue = blendChannel(colors[c] & 0xff, lights[l] & 0xff);
                paletteCache[l][c] = alpha | red | green | blue;
            }
        }
    }

    // Decodes a run-length coded 10x10 texture tile and lights it with a 4-bit light tile
    private static Image createTileImage(int texture, int light) {
        byte[] textureData = tileSheets[1].moduleData;
        int textureOffset = tileSheets[1].moduleOffsets[texture] & 0xffff;
        int pos = 0;
        while (pos < 100) {
            int value = textureData[textureOffset++] & 0xff;
            if (value > 127) {
                byte run = textureData[textureOffset++];
                value -= 128;
                while (value-- > 0) {
                    decodeBuffer[pos++] = run;
                }
                continue;
            }
            decodeBuffer[pos++] = (byte) value;
        }
        byte[] lightData = tileSheets[2].moduleData;
        int lightOffset = tileSheets[2].moduleOffsets[light] & 0xffff;
        int i = 0;
        while (i < 100) {
            pixelBuffer[i] = paletteCache[lightData[lightOffset] >> 4 & 0xf][decodeBuffer[i] & 0xff];
            i++;
            pixelBuffer[i] = paletteCache[lightData[lightOffset] & 0xf][decodeBuffer[i] & 0xff];
            i++;
            lightOffset++;
        }
        if (levelId == 11) {
            for (int p = 0; p < 100; p++) {
                int gray = (((pixelBuffer[p] & 0xff0000) >> 16) + ((pixelBuffer[p] & 0xff00) >> 8) + (pixelBuffer[p] & 0xff)) / 3;
                pixelBuffer[p] = pixelBuffer[p] & ~0xffffff | gray << 16;
            }
        }
        boolean hasAlpha = false;
        for (int p = 0; p < 100; p++) {
            if ((pixelBuffer[p] & ~0xffffff) != -16777216) {
                hasAlpha = true;
                break;
            }
        }
        return Image.createRGBImage(pixelBuffer, 10, 10, hasAlpha);
    }

    private static void drawTile(Graphics g, int cell, int x, int y) {
        if (cell >= 0 && cell <= mapCellCount) {
            if (backgroundMap != null) {
                Image image = backgroundTiles[backgroundMap[cell] & 0xff];
                if (image != null) {
                    g.drawImage(image, x, y, 0);
                }
            }
            short tile = cellTileIndex[cell];
            if (tile >= 0 && tileImages[tile] != null) {
                g.drawImage(tileImages[tile], x, y, 0);
            }
        }
    }

    public static void setShake(int frames) {
        shakeCount = frames;
    }

    private static void paintWorld() {
        int minX = -(mapWidth * 10 - 132 << 8) * 8 / 5;
        int minY = -(mapHeight * 10 - 156 << 8) * 8 / 5;
        if (inSpecialScene) {
            camera.x = specialCameraX;
            camera.y = specialCameraY;
        } else {
            if (cameraXTarget > 0) {
                cameraXTarget = 0;
            }
            if (cameraXTarget < minX) {
                cameraXTarget = minX;
            }
            if (cameraYTarget > 0) {
                cameraYTarget = 0;
            }
            if (cameraYTarget < minY) {
                cameraYTarget = minY;
            }
            camera.x = 3 * camera.x + cameraXTarget >> 2;
            camera.y = 3 * camera.y + cameraYTarget >> 2;
            if (shakeCount > 0) {
                camera.y += shakeCount % 2 == 0 ? shakeCount << 7 : -(shakeCount << 7);
                shakeCount--;
            }
        }
        // Snap the camera to whole screen pixels
        camera.x = camera.x * 5 / 8;
        camera.x &= ~0xff;
        camera.x = camera.x * 8 / 5;
        camera.y = camera.y * 5 / 8;
        camera.y &= ~0xff;
        camera.y = camera.y * 8 / 5;
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minX) {
            camera.x = minX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minY) {
            camera.y = minY;
        }
        cameraChanged = camera.x >> 8 != lastCamTileX || camera.y >> 8 != lastCamTileY;
        if (cameraChanged) {
            lastCamTileX = camera.x >> 8;
            lastCamTileY = camera.y >> 8;
        }
        try {
            if (cameraChanged) {
                for (int i = 0; i < pickupCount; i++) {
                    pickupObjects[i].updateScreenPosition();
                }
            }
            if (cameraChanged) {
                for (int i = 0; i < enemyCount; i++) {
                    enemyObjects[i].updateScreenPosition();
                }
            }
            for (int i = 0; i < objectCount; i++) {
                objects[i].updateScreenPosition();
            }
            if (cameraChanged) {
                for (int i = 0; i < effectCount; i++) {
                    effectObjects[i].updateScreenPosition();
                }
            }
        } catch (Exception ex) {
        }
        try {
            scrollMap(-(camera.x >> 8), -(camera.y >> 8));
            blitMap();
        } catch (Exception ex) {
        }
        try {
            int clipX = 0;
            int clipY = 10;
            int clipWidth = 132;
            int clipHeight = 156;
            if (inSpecialScene && specialPhase == 0) {
                if (clipY < 26) {
                    clipY = 26;
                }
                if (clipY + clipHeight > 133) {
                    clipHeight = 133 - clipY;
                }
            }
            if (hintTextId >= 0 && clipY + clipHeight > 137) {
                clipHeight = 137 - clipY;
            }
            setScreenClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = 0; i < pickupCount; i++) {
                if (pickupObjects[i].isActive(4)) {
                    pickupObjects[i].draw(backBuffer);
                }
            }
            for (int i = 0; i < enemyCount; i++) {
                if ((enemyObjects[i].flags & 0x80000000) != 0 || enemyObjects[i].isActive(4)) {
                    enemyObjects[i].draw(backBuffer);
                }
            }
            for (int layer = 1; layer <= 2; layer++) {
                for (int i = 0; i < objectCount; i++) {
                    if (objects[i].layer == layer && ((objects[i].flags & 0x80000000) != 0 || objects[i].isActive(4))) {
                        objects[i].draw(backBuffer);
                    }
                }
            }
            if (inSpecialScene) {
                drawCutsceneObjects();
            }
            for (int i = 0; i < effectCount; i++) {
                if ((effectObjects[i].flags & 0x80000000) != 0 || effectObjects[i].isActive(4)) {
                    effectObjects[i].draw(backBuffer);
                }
            }
            if (!inGameTimed && currentLevel == 1) {
                drawRain();
            }
            if (GameObject.timeFrozen) {
                drawSparks();
            }
            if (!inGameTimed && (currentLevel == 4 || currentLevel == 7)) {
                drawVortex();
            }
        } catch (Exception ex) {
        }
    }

    private static void drawRain() {
        if (rainInit == 0) {
            rainInit = 1;
            for (int i = 0; i < 32; i++) {
                rainX[i] = 0 + Math.abs(random.nextInt()) % 264;
                rainY[i] = 10 + Math.abs(random.nextInt()) % 156;
            }
        }
        backBuffer.setColor(3355511);
        for (int i = 0; i < 16; i++) {
            backBuffer.drawLine(rainX[i], rainY[i], rainX[i] - 2, rainY[i] + 4);
        }
        backBuffer.setColor(5592473);
        for (int i = 0; i < 16; i++) {
            backBuffer.drawLine(rainX[i] - 2, rainY[i] + 4, rainX[i] - 4, rainY[i] + 8);
        }
        backBuffer.setColor(2237030);
        for (int i = 16; i < 32; i++) {
            backBuffer.drawLine(rainX[i], rainY[i], rainX[i] - 6, rainY[i] + 12);
        }
        backBuffer.setColor(4473992);
        for (int i = 16; i < 32; i++) {
            backBuffer.drawLine(rainX[i] - 6, rainY[i] + 12, rainX[i] - 8, rainY[i] + 16);
        }
        backBuffer.setColor(6710954);
        for (int i = 16; i < 32; i++) {
            backBuffer.drawLine(rainX[i] - 8, rainY[i] + 16, rainX[i] - 10, rainY[i] + 20);
        }
        if (!GameObject.timeFrozen) {
            for (int i = 0; i < 32; i++) {
                rainX[i] -= 10;
                rainY[i] += 20;
                if (rainX[i] < 0 || rainY[i] > 166) {
                    rainX[i] = 0 + Math.abs(random.nextInt()) % 264;
                    rainY[i] = 10 + Math.abs(random.nextInt()) % 16 - 16;
                }
            }
        }
    }

    private static void drawSparks() {
        int centerX = 0 + (camera.x + player.x >> 8) * 5 / 8;
        int centerY = 10 + ((camera.y + player.y >> 8) - 8 - 8) * 5 / 8;
        if (sparkInit == 0) {
            sparkInit = 1;
            for (int i = 0; i < 40; i++) {
                int angle = Math.abs(random.nextInt()) % 360;
                sparkX[i] = 10 * GameObject.cos(angle);
                sparkY[i] = 10 * GameObject.sin(angle);
                sparkLife[i] = Math.abs(random.nextInt()) % 200;
            }
        }
        for (int i = 0; i < 40; i++) {
            sparkLife[i]--;
            if (sparkLife[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 360;
                sparkX[i] = 10 * GameObject.cos(angle);
                sparkY[i] = 10 * GameObject.sin(angle);
                sparkLife[i] = 200;
            }
        }
        backBuffer.setColor(0);
        for (int i = 0; i < 40; i++) {
            int life = sparkLife[i];
            int x1 = sparkX[i] + life * GameObject.cos(life * 10) >> 9;
            int y1 = sparkY[i] + life * GameObject.sin(life * 10) >> 9;
            int nextLife = sparkLife[i] + 1;
            int x2 = sparkX[i] + nextLife * GameObject.cos(nextLife * 10) >> 9;
            int y2 = sparkY[i] + nextLife * GameObject.sin(nextLife * 10) >> 9;
            backBuffer.drawLine(centerX + x1, centerY + y1, centerX + x2, centerY + y2);
        }
    }

    private static void drawVortex() {
        int worldX = 0;
        int worldY = 0;
        if (currentLevel == 4) {
            worldX = 800;
            worldY = 110;
        }
        if (currentLevel == 7) {
            worldX = 36;
            worldY = 1154;
        }
        int centerX = (worldX + (camera.x >> 8)) * 5 / 8 + 0;
        int centerY = (worldY + (camera.y >> 8)) * 5 / 8 + 10;
        if (centerX >= -132 && centerX <= 264 && centerY >= -146 && centerY <= 322) {
            if (smokeInit == 0) {
                smokeInit = 1;
                for (int i = 0; i < 40; i++) {
                    int angle = Math.abs(random.nextInt()) % 360;
                    smokeDx[i] = 2 * GameObject.cos(angle);
                    smokeDy[i] = 2 * GameObject.sin(angle);
                    smokeLife[i] = Math.abs(random.nextInt()) % 20;
                }
            }
            if (!GameObject.timeFrozen) {
                for (int i = 0; i < 40; i++) {
                    smokeLife[i]--;
                    if (smokeLife[i] <= 0) {
                        int angle = Math.abs(random.nextInt()) % 360;
                        smokeDx[i] = 2 * GameObject.cos(angle);
                        smokeDy[i] = 2 * GameObject.sin(angle);
                        smokeLife[i] = 20;
                    }
                }
            }
            backBuffer.setColor(0);
            for (int i = 0; i < 10; i++) {
                int life = smokeLife[i];
                int dx = life * smokeDx[i] >> 8;
                int dy = life * smokeDy[i] >> 8;
                backBuffer.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
            }
            backBuffer.setColor(51);
            for (int i = 10; i < 20; i++) {
                int life = smokeLife[i];
                int dx = life * smokeDx[i] >> 8;
                int dy = life * smokeDy[i] >> 8;
                backBuffer.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
            }
            backBuffer.setColor(13421823);
            for (int i = 20; i < 30; i++) {
                int life = 20 - smokeLife[i];
                int dx = life * smokeDx[i] >> 8;
                int dy = life * smokeDy[i] >> 8;
                backBuffer.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
            }
            backBuffer.setColor(16777215);
            for (int i = 30; i < 40; i++) {
                int life = 20 - smokeLife[i];
                int dx = life * smokeDx[i] >> 8;
                int dy = life * smokeDy[i] >> 8;
                backBuffer.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
            }
        }
    }

    public static void lockInput(int frames) {
        inputLock = frames;
        heldKeys = 0;
        pressedKeys = 0;
        newKeys = 0;
    }

    public void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        newKeys = mapKey(keyCode);
        // Double-tap detection for up, left and right
        if ((newKeys & 0x404) != 0) {
            long now = System.currentTimeMillis();
            if (lastKeyState == 1 && now - lastKeyTime < 500L) {
                lastKeyState = 2;
                lastKeyTime = 0L;
            } else {
                lastKeyState = 1;
                lastKeyTime = now;
            }
        }
        if ((newKeys & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            if (lastKeyState == 3 && now - lastKeyTime < 500L) {
                lastKeyState = 4;
                lastKeyTime = 0L;
            } else {
                lastKeyState = 3;
                lastKeyTime = now;
            }
        }
        if ((newKeys & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (lastKeyState == 5 && now - lastKeyTime < 500L) {
                lastKeyState = 6;
                lastKeyTime = 0L;
            } else {
                lastKeyState = 5;
                lastKeyTime = now;
            }
        }
    }

    public void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        newKeys = mapKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if ((heldKeys & key) != 0) {
            newKeys &= ~key;
        } else {
            releaseMask |= key;
        }
    }

    private static int mapKey(int keyCode) {
        switch (keyCode) {
        case -62:
            return 8192;
        case -61:
            return 4096;
        case -60:
            return 2048;
        case -59:
            return 1024;
        case -26:
            return 16384;
        case -4:
            return 65536;
        case -1:
            return 32768;
        case 10:
            return 1048576;
        case 11:
            return 2097152;
        case 23:
            return 131072;
        case 35:
            return 524288;
        case 42:
            return 262144;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        default:
            return 0;
        }
    }

    public static String getText(int pack, int id) {
        return StringBank.getString(pack, id);
    }

    private static void setClip(Graphics g, int x, int y, int width, int height) {
        if (g == offscreenGraphics) {
            g.setClip(0, 0, 150, 180);
        } else {
            g.setClip(0, 0, 132, 176);
        }
        g.clipRect(x, y, width, height);
    }

    private static void setScreenClip(int x, int y, int width, int height) {
        backBuffer.setClip(0, 0, 132, 176);
        backBuffer.clipRect(x, y, width, height);
    }

    private static void setBufferClip(int x, int y, int width, int height) {
        offscreenGraphics.setClip(0, 0, 150, 180);
        offscreenGraphics.clipRect(x, y, width, height);
    }

    public static int toUnitsX(int pixels) {
        return pixels * 8 / 5;
    }

    public static int toUnitsY(int pixels) {
        return pixels * 8 / 5;
    }
}
