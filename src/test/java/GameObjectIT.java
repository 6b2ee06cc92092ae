/*
 * Tests GameObject and the update, animation, spawn and scroll code of GameCanvasApp without a
 * running MIDlet, by filling the game's static tables directly. Before each test, world resets
 * those tables and makes a new hero shared through GameCanvasApp.player and GameObject.player; map
 * then lays the tiles, and place puts the hero into the object list. frame drives one game tick by
 * setting the held and newly pressed keys and calling the private updateObjects and animateObjects
 * by reflection. Positions are fixed point with 8 fraction bits, so tests shift by 8 to convert to
 * and from units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the hero and the level objects follow, run through GameCanvasApp's own update and
// animation loops on small maps (a tile is 16 units; '#' solid, '^' deadly).
public class GameObjectIT {

    /**
     * Bit masks as the game reads them in heldKeys and pressedKeys, not phone key codes.
     */
    static final int LEFT = 0x1010, RIGHT = 0x2040, UP = 0x404, DOWN = 0x900, FIRE = 0x4020, ZERO = 0x1;

    /**
     * Keys held in the last frame, which frame uses to tell a new press from a key still held;
     * reset before each test.
     */
    static int held;

    GameObject hero;

    @BeforeClass
    public static void device() throws Exception {
        // Sets up the emulated device once, before any test of the class runs.
        Phone.emulator();
    }

    static Object call(String name) {
        try {
            // getDeclaredMethod with setAccessible reaches private static methods that take no
            // arguments; any failure is rethrown with the method's name.
            Method m = GameCanvasApp.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    @Before
    public void world() {
        // One sprite whose 108 animations all hold the same two bytes stands in for every world
        // sprite, so any animation index the objects ask for exists.
        Sprite still = new Sprite();
        still.animations = new byte[108][];
        Arrays.fill(still.animations, new byte[] { 0, 1 });
        GameCanvasApp.worldSprites = new Sprite[18];
        Arrays.fill(GameCanvasApp.worldSprites, still);
        GameCanvasApp.pickupObjects = new GameObject[48];
        GameCanvasApp.enemyObjects = new GameObject[48];
        GameCanvasApp.objects = new GameObject[128];
        GameCanvasApp.effectObjects = new GameObject[128];
        GameCanvasApp.triggerObjects = new GameObject[128];
        GameCanvasApp.switchObjects = new GameObject[128];
        // clearObjects runs only after the object arrays are replaced, so it clears the new
        // arrays.
        call("clearObjects");
        GameCanvasApp.resetCheckpoint();
        GameCanvasApp.vibrateEnabled = false;
        GameCanvasApp.hintsOn = true;
        GameCanvasApp.shotCount = 0;
        GameCanvasApp.killCount = 0;
        // The camera and the hero are each one object seen from both classes, so both read the
        // same positions.
        GameCanvasApp.camera = GameObject.camera = new GameObject();
        hero = GameCanvasApp.player = GameObject.player = new GameObject(GameObject.HERO, 0, 0, 0, null);
        // Clears the secrets a pickup test may have opened, because unlockFlags is static.
        GameObject.unlockFlags = 0;
        held = 0;
    }

    static void map(String... rows) {
        GameCanvasApp.mapWidth = rows[0].length();
        GameCanvasApp.mapHeight = rows.length;
        GameCanvasApp.tileFlags = new byte[] { 0, 1, 2 };
        GameCanvasApp.cellTileIndex = new short[rows.length * rows[0].length()];
        for (int i = 0; i < GameCanvasApp.cellTileIndex.length; i++) {
            // Cells are stored row by row: cell i is row i / width, column i % width, so all rows
            // must be as long as the first. A character not in ".#^" gives -1.
            GameCanvasApp.cellTileIndex[i] = (short) ".#^".indexOf(rows[i / rows[0].length()].charAt(i % rows[0].length()));
        }
    }

    // The hero stands at (x, y) units, feet on y
    void place(int x, int y) {
        // Runs setPosition with false as its last argument.
        hero.setPosition(x << 8, y << 8, false);
        // Adds the hero only if he is not already in slot 0, so placing him again does not add him
        // twice.
        if (GameCanvasApp.objects[0] != hero) {
            GameCanvasApp.addObject(hero);
        }
        // One frame with no keys settles the hero and also clears held.
        frame(0);
    }

    static GameObject find(int type) {
        for (int i = 0; i < GameCanvasApp.objectCount; i++) {
            if (GameCanvasApp.objects[i].type == type) {
                return GameCanvasApp.objects[i];
            }
        }
        return null;
    }

    // One game frame with these keys held
    static void frame(int keys) {
        // Only keys not held last frame count as pressed: holding RIGHT for two frames presses it
        // in the first frame only.
        GameCanvasApp.pressedKeys = keys & ~held;
        GameCanvasApp.heldKeys = held = keys;
        call("updateObjects");
        call("animateObjects");
    }

    static void frames(int count, int keys) {
        for (int i = 0; i < count; i++) {
            frame(keys);
        }
    }

    static int[] params(int... values) {
        // Pads to the 14 parameters an object reads with zeros, so params(3, 0) gives 3 followed
        // by thirteen zeros.
        return Arrays.copyOf(values, 14);
    }

    /**
     * A room ten tiles wide and seven high, with a solid block from column 6 to 9 in rows 3 to 5,
     * whose top is at y 48 and left side at x 96.
     */
    static final String[] ROOM = { "##########", "#........#", "#........#", "#.....####", "#.....####", "#.....####", "##########" };

    @Test
    public void theHeroLandsOnFloorsAndIsStoppedByWallsAndCeilings() {
        map(ROOM);
        place(40, 40);
        frames(6, 0);
        // The floor is row 6, so the hero's feet come to rest at 6 * 16 = 96.
        assertEquals(96, hero.y >> 8);
        frames(10, RIGHT);
        // Walking right ends one unit short of the block's side at 96 minus 5, here at x 90.
        assertEquals("against the wall", 96 - 5 - 1, hero.x >> 8);
        assertEquals(96, hero.y >> 8);
        frames(4, LEFT);
        assertTrue(hero.x >> 8 < 90);
        // Row 2 is solid over columns 0 to 3, so a jump from x 40 hits a ceiling whose underside
        // is at y 48.
        map("##########", "#........#", "####.....#", "#........#", "#........#", "##########");
        place(40, 80);
        frame(UP);
        // The head meets the ceiling with the feet 28 units lower, so the feet stop at 48 + 28 =
        // 76.
        assertEquals("the head stops under the ceiling", 48 + 28, hero.y >> 8);
        frames(6, 0);
        assertEquals(80, hero.y >> 8);
    }

    @Test
    public void theHeroGrabsALedgeClimbsItAndLetsGo() {
        map(ROOM);
        // At x 88 the hero stands next to the block, whose top at y 48 is the ledge.
        place(88, 96);
        frame(UP);
        assertEquals(27, hero.state);
        assertTrue((hero.flags & 0x80000) != 0);
        assertEquals(GameObject.ANIM_HANG, hero.animation);
        assertEquals("hands on the ledge top", 48 + 28, hero.y >> 8);
        frames(5, 0);
        assertEquals(27, hero.state);
        // DOWN lets go; the six frames without UP show that he does not grab again on the way
        // down.
        frame(DOWN);
        frames(6, 0);
        assertEquals("let go, fell and did not grab again", 1, hero.state);
        assertEquals(96, hero.y >> 8);
        // UP, nothing, then UP again makes two separate presses; the second one climbs onto the
        // block.
        frame(UP);
        frame(0);
        frame(UP);
        assertEquals(1, hero.state);
        assertEquals("climbed onto the wall", 48, hero.y >> 8);
        // Climbing puts the hero on the block's top at y 48, 8 units in from its edge at x 96.
        assertEquals(104, hero.x >> 8);
        frames(3, 0);
        assertEquals(48, hero.y >> 8);
    }

    @Test
    public void deadlyTilesAndFallingOutOfTheMapKill() {
        // Spikes fill columns 4 and 5 of row 4, so walking right from x 40 runs onto them.
        map("##########", "#........#", "#........#", "#........#", "####^^####", "##########");
        place(40, 64);
        frames(12, RIGHT);
        assertEquals(9, hero.state);
        assertEquals(0, hero.health);
        frames(10, 0);
        assertTrue(hero.isAnimFinished());
        // The bottom row has a gap in columns 4 and 5 and no row below it, so the hero falls out
        // of the map.
        map("##########", "#........#", "#........#", "#........#", "####..####");
        place(40, 64);
        frames(20, RIGHT);
        assertEquals(9, hero.state);
    }

    @Test
    public void theSandPowerCostsFiftyAndStopsTimeForFiftyFrames() {
        map(ROOM);
        place(24, 96);
        GameObject enemy = new GameObject(GameObject.ENEMY, 0, 70, 96, params(1, 0));
        // 60 sand is enough for the power, which takes 50 and leaves 10.
        hero.stats[5] = 60;
        frame(0);
        assertTrue(GameObject.specialReady);
        frame(ZERO);
        assertTrue(GameObject.timeFrozen);
        assertEquals(10, hero.stats[5]);
        assertFalse(GameObject.specialReady);
        int enemyX = enemy.x;
        // The frame that froze time, these 48 and the next one keep time stopped, and two more
        // release it.
        frames(48, 0);
        assertTrue(GameObject.timeFrozen);
        assertEquals("enemies stand still", enemyX, enemy.x);
        frame(ZERO);
        // Pressing ZERO again with only 10 sand does not start a new freeze; the old one simply
        // runs out.
        assertTrue("not ready again with 10 sand", GameObject.timeFrozen);
        frames(2, 0);
        assertFalse(GameObject.timeFrozen);
        frames(3, 0);
        assertTrue("the enemy moves again", enemy.x < enemyX);
    }

    @Test
    public void enemiesStrikeTheHeroAndDieAfterThreeBlows() {
        map(ROOM);
        place(24, 96);
        // The enemy starts 36 units to the hero's right, close enough to walk over and strike
        // within twelve frames.
        GameObject enemy = new GameObject(GameObject.ENEMY, 0, 60, 96, params(3, 0));
        frames(12, 0);
        assertTrue("the enemy came and struck", hero.health < 100);
        assertTrue(Math.abs(enemy.x - hero.x >> 8) <= GameObject.ENEMY_REACH);
        // Each blow is a new FIRE press followed by three frames of no keys, so the next FIRE
        // counts as a fresh press.
        for (int blow = 0; blow < 3; blow++) {
            frame(FIRE);
            frames(3, 0);
        }
        assertEquals(9, enemy.state);
        frames(8, 0);
        assertEquals(1, GameCanvasApp.killCount);
        assertEquals(0, GameCanvasApp.triggerCount);
        // A slain enemy leaves a dropped sand cloud as the last object in the list.
        assertEquals(GameObject.DROPPED_SAND_CLOUD, GameCanvasApp.objects[GameCanvasApp.objectCount - 1].type);
    }

    @Test
    public void aStruckSwitchOpensItsDoorAndAKeyDoorTakesTheItem() {
        map("####################", "#..................#", "#..................#", "#..................#", "####################");
        place(24, 64);
        // The switch and the first door share event 101 in params[0], so striking the switch opens
        // that door.
        GameObject lever = new GameObject(GameObject.SWITCH, 10, 40, 64, params(101, 1));
        GameObject door = new GameObject(GameObject.DOOR, 11, 90, 64, params(101, 0));
        // This door has no event and needs the item 4 in params[1].
        GameObject keyDoor = new GameObject(GameObject.DOOR, 11, 150, 64, params(0, 4));
        frames(10, RIGHT);
        // The shut door at x 90 stops the hero between 6 and 0 units short of 90 - 8 - 5 = 77.
        assertTrue("the shut door blocks", hero.x >> 8 <= 90 - 8 - 5 && hero.x >> 8 > 90 - 8 - 5 - 6);
        // Event 101 with 1 opens the door and with 0 shuts it again.
        GameCanvasApp.triggerEvent(101, 1);
        assertEquals(1, door.state);
        GameCanvasApp.triggerEvent(101, 0);
        assertEquals(0, door.state);
        place(50, 64);
        hero.flags |= 1;
        frame(FIRE);
        assertEquals("struck, the switch fired 101", 1, door.state);
        frames(20, RIGHT);
        assertTrue("stopped by the key door", hero.x >> 8 <= 150 - 8 - 5 && hero.x >> 8 > 150 - 8 - 5 - 6);
        // Putting item 4 in slot 0, with slotCount 0 as the last filled slot, lets the key door
        // take it; slotCount -1 then means no items left.
        GameObject.slots[0] = 4;
        GameObject.slotCount = 0;
        frames(4, RIGHT);
        assertEquals(1, keyDoor.state);
        assertEquals(-1, GameObject.slotCount);
        assertEquals(1, lever.stats[2]);
    }

    @Test
    public void pickupsFillSandHealthAndTheItemBoxes() {
        map(ROOM);
        place(24, 96);
        // From left to right: a sand cloud, a flask with 30 in params[1], and two items 1 and 5 in
        // params[0].
        new GameObject(GameObject.SAND_CLOUD, 17, 40, 96, params());
        new GameObject(GameObject.FLASK, 9, 50, 96, params(0, 30));
        new GameObject(GameObject.ITEM, 9, 60, 96, params(1));
        new GameObject(GameObject.ITEM, 9, 70, 96, params(5));
        assertEquals(1, GameCanvasApp.keyObjectCount);
        hero.health = 50;
        frames(10, RIGHT);
        assertEquals(1, GameCanvasApp.shotCount);
        assertEquals(10, hero.stats[5]);
        assertEquals(0, GameCanvasApp.keyObjectCount);
        // The flask adds 30 to the hero's 50 health.
        assertEquals(80, hero.health);
        // Items fill the slots in the order they are reached, and slotCount holds the index of the
        // last one filled.
        assertEquals(1, GameObject.slotCount);
        assertEquals(1, GameObject.slots[0]);
        assertEquals(5, GameObject.slots[1]);
        assertEquals("the first secret", 1, GameObject.unlockFlags);
        assertEquals(66, GameCanvasApp.hudMessageId);
        // Every pickup leaves the object list once taken, so only the hero remains.
        assertEquals(1, GameCanvasApp.objectCount);
    }

    void moveTo(int x) {
        // Sets x directly, without setPosition, and runs one frame so the zones can see the hero
        // enter or leave.
        hero.x = x << 8;
        frame(0);
    }

    @Test
    public void zonesActWhenTheHeroEntersAndLeaves() {
        map("####################", "#..................#", "#..................#", "#..................#", "####################");
        place(24, 64);
        new GameObject(GameObject.EVENT_ZONE, -1, 48, 16, params(10, 30, 244, 5));
        new GameObject(GameObject.HINT_ZONE, -1, 96, 16, params(10, 30, 2));
        new GameObject(GameObject.CAMERA_ZONE, -1, 160, 16, params(20, 30, 100, 50));
        moveTo(55);
        moveTo(24);
        // Entering the event zone a second time must not repeat it; its effect is the 5 in
        // params[3] added to the sand.
        moveTo(55);
        assertEquals("the event zone fires once", 5, hero.stats[5]);
        moveTo(100);
        // The hint zone shows hint params[2] while the hero stands in it, and -1 means no hint.
        assertEquals(2, GameCanvasApp.hintTextId);
        moveTo(140);
        assertEquals(-1, GameCanvasApp.hintTextId);
        GameCanvasApp.hintsOn = false;
        moveTo(100);
        assertEquals("hints off", -1, GameCanvasApp.hintTextId);
        moveTo(170);
        // Inside the camera zone the camera follows a fixed target instead of the hero, and
        // leaving ends that.
        assertTrue(GameCanvasApp.cameraFollow);
        assertEquals(160 << 8, GameCanvasApp.cameraTargetX);
        assertEquals(80 << 8, GameCanvasApp.cameraTargetY);
        moveTo(220);
        assertFalse(GameCanvasApp.cameraFollow);
    }

    // Level records: field count, then s16 fields kind, x px, y px, params
    static void record(ByteArrayOutputStream out, int... fields) {
        // One count byte, then each field as a 16-bit little-endian value; write keeps only the
        // low 8 bits, so 200 becomes 200 and 0.
        out.write(fields.length);
        for (int f : fields) {
            out.write(f);
            out.write(f >> 8);
        }
    }

    @Test
    public void aCheckpointBringsTheHeroBackWithWhatWasTakenStillGone() {
        map("##############################", "#............................#", "#............................#", "#............................#",
                "##############################");
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        // Seven records of kinds 0, 13, 15, 10, 9, 8 and 15, the first pair of numbers after each
        // kind being x and y in units.
        record(level, 0, 30, 40, 0);
        record(level, 13, 60, 40, 8);
        record(level, 15, 75, 40);
        record(level, 10, 100, 10, 20, 30, 0);
        record(level, 9, 130, 40, 120, 1);
        record(level, 8, 200, 40, 120, 0);
        record(level, 15, 230, 40);
        GameCanvasApp.levelObjectData = level.toByteArray();
        // spawnLevelObjects makes one object for each record, seven in all.
        GameCanvasApp.spawnLevelObjects();
        assertEquals(7, GameCanvasApp.objectCount);
        frames(18, RIGHT);
        // Walking right through the level reaches the checkpoint, whose x of 176 units is kept in
        // checkpointX.
        assertEquals(176 << 8, GameCanvasApp.checkpointX);
        assertEquals(67, GameCanvasApp.hudMessageId);
        frames(6, RIGHT);
        frame(FIRE);
        assertEquals("opened after the checkpoint", 1, find(GameObject.DOOR).state);
        // Clearing and spawning again is how a return to the checkpoint rebuilds the level.
        call("clearObjects");
        GameCanvasApp.spawnLevelObjects();
        // Two of the seven records are not spawned again because what they made was taken before
        // the checkpoint.
        assertEquals("the item and the first cloud stay taken", 5, GameCanvasApp.objectCount);
        assertEquals(176, hero.x >> 8);
        // The item taken before the checkpoint is kept: slot 0 still holds 8 and slotCount is 0.
        assertEquals(0, GameObject.slotCount);
        assertEquals(8, GameObject.slots[0]);
        // The door, opened only after the checkpoint, comes back shut.
        assertEquals("the door shut again", 0, find(GameObject.DOOR).state);
        assertEquals(1, GameCanvasApp.keyObjectCount);
    }

    @Test
    public void theMapBufferStopsAtTheMapsEdgesWhenTheViewJumpsTwoTiles() {
        String[] rows = new String[20];
        Arrays.fill(rows, "#..................#");
        map(rows);
        // A 20 by 20 map has 400 cells; three null tile images are enough for the buffer to track
        // its view.
        GameCanvasApp.mapCellCount = 400;
        GameCanvasApp.tileImages = new Image[3];
        GameCanvasApp.mapDirty = true;
        // Sets the first view at tile column 4 and row 1, and the second call jumps more than one
        // tile down and to the right.
        GameCanvasApp.scrollMap(4 * 16 + 10, 16 + 10);
        GameCanvasApp.scrollMap(4 * 16 + 33, 16 + 49);
        // After the jump the view's origin is tile column 5, row 2.
        assertEquals(5, GameCanvasApp.tileViewCol);
        assertEquals(2, GameCanvasApp.tileViewRow);
    }
}
