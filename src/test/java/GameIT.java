/*
 * Plays the game end to end through its MIDlet, as one JUnit test per feature, pressing phone key
 * codes and reading game fields by name through the shared `game` handle. The tests run in name
 * order (a01, a02 and so on) and share one running MIDlet. Each later test calls mainMenu first,
 * which keeps that MIDlet when it is at the main menu and starts a new one otherwise. The static
 * helpers build up from each other: select moves a menu cursor, playLevel and enterLevel use it to
 * reach play, and quitLevel and backToMainMenu return to the main menu. Later tests rely on what
 * earlier ones left behind, such as the high score from a10 that a17 reads after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// One test a job of the game, run in order on one start of the MIDlet where the game allows it,
// driven by the phone's key codes. A test that finds the game elsewhere than the main menu starts
// it again.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameIT {

    /**
     * Key codes come from Phone so that every press uses the same codes the emulated phone sends.
     */
    static final int DOWN = Phone.DOWN, UP = Phone.UP, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

    static final int SOFT_LEFT = Phone.SOFT_LEFT, SOFT_RIGHT = Phone.SOFT_RIGHT;

    /**
     * Star and pound are plain character codes, like the digits that a14 passes to press.
     */
    static final int STAR = '*', POUND = '#';

    /**
     * Values of the game's menuIndex field, which atMenu and inMenu compare against.
     */
    static final int MAIN = 0, ADVENTURE = 1, TIME_ATTACK = 2, OPTIONS = 3, EXTRAS = 4, PAUSE = 5, EXIT = 6, SOUND = 7;

    /**
     * Shared by every test; a18 sets it to null once the MIDlet is destroyed, so a later mainMenu
     * starts a new one.
     */
    static Phone game;

    // From the sound question to the main menu
    static void answerSound(boolean yes) {
        // The sound question can take a while to appear after a fresh start, so this wait allows
        // 60 seconds.
        game.waitFor("the sound question", 60, () -> game.i("gameState") == 6 && game.i("menuIndex") == SOUND);
        // Label 29 answers yes and 30 answers no; the answer sets musicOn, as a01 and a17 check.
        select(yes ? 29 : 30);
        game.waitState(5);
        // Passes the screen that comes before the main menu, which a01 waits on as "press any
        // key".
        game.press(FIRE);
        atMenu(MAIN);
    }

    static void atMenu(int menu) {
        // Requires gameState 6 as well as the menu index, so a menu index left over from another
        // state does not match.
        Phone.waitFor("menu " + menu, 30, () -> game.i("gameState") == 6 && game.i("menuIndex") == menu);
    }

    static void inMenu(int menu) {
        // Checks only menuIndex, without gameState; a09 uses it for the menus opened from the
        // pause state.
        Phone.waitFor("menu " + menu, 30, () -> game.i("menuIndex") == menu);
    }

    // The game at its main menu, started again if it is elsewhere
    static void mainMenu() throws Exception {
        // A running game is reused only when it sits at the main menu; any other screen leads to a
        // stop and a new start.
        if (game != null && game.i("gameState") == 6 && game.i("menuIndex") == MAIN) {
            return;
        }
        if (game != null) {
            game.stop();
        }
        game = Phone.start();
        answerSound(true);
    }

    // Moves the cursor to the item of that label in the current menu and selects it
    static void select(int label) {
        // Each entry from index 1 on holds an item's label in its low 16 bits; entry 0 is skipped.
        int[] menu = (int[]) game.get("currentMenu");
        int item = 1;
        // A label that is not in the menu runs the index off the array's end and throws
        // ArrayIndexOutOfBoundsException.
        while ((menu[item] & 0xffff) != label) {
            item++;
        }
        // Presses DOWN until the cursor reaches the item, using the menu's wrap-around when the
        // cursor starts below it.
        while (game.i("menuCursor") != item) {
            game.press(DOWN);
        }
        game.press(FIRE);
    }

    static Object hero() {
        return game.get("player");
    }

    static int heroX() {
        // Positions are fixed point with 8 fraction bits, so an x of 10240 gives 40 units.
        return Phone.intOf(hero(), "x") >> 8;
    }

    // The first level object of a type, with params[param] == value unless param is -1
    static Object find(int type, int param, int value) {
        // Scans only the first objectCount slots; any slots past that count are ignored.
        Object[] objects = (Object[]) game.get("objects");
        for (int i = 0; i < game.i("objectCount"); i++) {
            if (Phone.intOf(objects[i], "type") == type && (param < 0 || ((int[]) Phone.of(objects[i], "params"))[param] == value)) {
                return objects[i];
            }
        }
        return null;
    }

    static Object find(int type) {
        return find(type, -1, 0);
    }

    static int sand() {
        // Entry 5 of the hero's stats is the sand, which pickups raise and the cheat refills.
        return ((int[]) Phone.of(hero(), "stats"))[5];
    }

    // Puts the hero's feet at (x, y), units << 8
    static void heroAt(int x, int y) {
        // Zeroing velocityY keeps a fall that was under way from carrying on from the new spot.
        Object hero = hero();
        set(hero, "x", x);
        set(hero, "y", y);
        set(hero, "velocityY", 0);
        // Three frames let the game react to the new position before the caller asserts.
        Phone.frames(3);
    }

    // Puts the hero inside a zone, on its bottom edge
    static void heroInZone(Object zone) {
        // Places the hero 4 units in from the zone's left edge and params[1]*8/5 units below its
        // top; with params[1] 30 that is 48 units down.
        heroAt(Phone.intOf(zone, "x") + (4 << 8), Phone.intOf(zone, "y") + (((int[]) Phone.of(zone, "params"))[1] * 8 / 5 << 8));
    }

    // Puts the hero at an object's feet (units), beside it by dx
    static void heroTo(Object target, int dx) {
        // Uses the target's own y, so the hero stands on the same line; a dx of -20 puts him 20
        // units to its left.
        heroAt(Phone.intOf(target, "x") + (dx << 8), Phone.intOf(target, "y"));
    }

    static void set(Object owner, String name, int value) {
        try {
            // Writes a public int field by reflection and wraps any failure with the field's name,
            // so a renamed field fails loudly.
            owner.getClass().getField(name).setInt(owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    // Enters story level n (0-based) from the main menu through Adventure, Select level
    static void playLevel(int level) {
        // Label 1 opens Adventure and label 8 opens level selection.
        select(1);
        select(8);
        // The world list and the level list are handled only if they appear, so a call still works
        // when the game skips either list.
        if (game.i("gameState") == 11) {
            // The world index is level / 3, so level 9 selects world 3.
            while (game.i("selectedWorld") != level / 3) {
                game.press(DOWN);
            }
            game.press(FIRE);
        }
        if (game.i("gameState") == 12) {
            while (game.i("currentLevel") != level) {
                game.press(DOWN);
            }
            game.press(FIRE);
        }
        enterLevel(level);
    }

    // Past the loading screen of story level n (0-based) into play
    static void enterLevel(int level) {
        // Waits until the loading state has run more than three timer ticks for the right level
        // before the FIRE press.
        game.waitFor("level " + (level + 1) + " loaded", 30, () -> game.i("gameState") == 15 && game.i("levelId") == level && game.i("stateTimer") > 3);
        game.press(FIRE);
        game.waitState(16);
        skipScene();
    }

    static void skipScene() {
        // Four frames give a scene at the start of the level time to begin before inSpecialScene
        // is checked.
        Phone.frames(4);
        while (game.i("inSpecialScene") != 0) {
            // SOFT_RIGHT is pressed as often as needed, so a scene that runs in several parts is
            // skipped too.
            game.press(SOFT_RIGHT);
        }
    }

    // Falls out of the bottom of the map, and waits for the prompt
    static void die() {
        set(hero(), "y", (game.i("mapHeight") * 16 + 40) << 8);
        // Sets y to 40 units below the bottom of a map of 16-unit tiles; a map 12 tiles high gives
        // (192 + 40) << 8.
        game.waitFor("the death prompt", 20, () -> game.i("resultCounter") != 0);
    }

    // From play back to the main menu through the pause menu
    static void quitLevel() {
        game.press(SOFT_RIGHT);
        game.waitState(17);
        // Label 24 is the pause menu's quit item.
        select(24);
        backToMainMenu();
    }

    // Back from the menus and the level and world lists
    static void backToMainMenu() {
        // Waits out gameState 20, the state in which a13 and a14 read messageText, before pressing
        // back.
        Phone.waitFor("a menu", 20, () -> game.i("gameState") != 20);
        while (game.i("gameState") != 6 || game.i("menuIndex") != MAIN) {
            // Each SOFT_LEFT steps back one screen, so any depth of menus or lists ends at the
            // main menu.
            game.press(SOFT_LEFT);
        }
    }

    @Test
    public void a01_startRunsTheIntroCreditsLoadingSoundQuestionAndTitle() throws Exception {
        // A game left by an earlier run is stopped, so the intro is seen from a fresh start.
        if (game != null) {
            game.stop();
        }
        game = Phone.start();
        Phone.waitFor("the flame lines", 10, () -> game.i("introTimer") >= 15);
        // The intro passes if either of the two flame colours is found in the 20-pixel strip at y
        // 78.
        assertTrue(Phone.count(0, 78, 132, 20, 0xff6633) + Phone.count(0, 78, 132, 20, 0xcc6600) > 0);
        for (int screen = 0; screen < 3; screen++) {
            // A copy of screen, because the lambda can only capture an effectively final local.
            int credits = screen;
            Phone.waitFor("credit screen " + screen, 10, () -> game.i("gameState") == 2 && game.i("selectedOption") == credits);
            Phone.sleep(300);
            assertTrue("credit text", Phone.count(0, 0, 132, 176, 0xc0c0c0) > 50);
        }
        // Either the loading state or any load progress counts, so a loading screen that passes
        // quickly is still seen.
        game.waitFor("loading", 10, () -> game.i("gameState") == 4 || game.i("loadProgress") > 0);
        game.waitFor("the sound question", 30, () -> game.i("gameState") == 6 && game.i("menuIndex") == SOUND);
        assertEquals("No is offered first", 2, game.i("menuCursor"));
        // UP moves from No to Yes before FIRE answers it, so music ends up on.
        game.press(UP, FIRE);
        assertEquals("tunes on", 1, game.i("musicOn"));
        game.waitState(5);
        Phone.waitFor("press any key", 10, () -> Phone.count(30, 130, 72, 16, 0xffffff) > 20);
        // Any key passes this screen; RIGHT shows that it need not be FIRE.
        game.press(RIGHT);
        atMenu(MAIN);
        assertEquals("Adventure", game.text(0, 1));
        // A page without an offsets table is split at its terminators
        Class<?> bank = Class.forName("StringBank", true, game.loader);
        // Page 4 is given two zero-terminated strings and a null offsets table, so entry 1 has to
        // be found by splitting at the terminators.
        bank.getMethod("loadPage", int.class, byte[].class, byte[].class).invoke(null, 4, "ab\0cd\0".getBytes(), null);
        assertEquals("cd", game.text(4, 1));
        // Releases page 4 after the check.
        bank.getMethod("freePage", int.class).invoke(null, 4);
    }

    @Test
    public void a02_mainMenuMovesPastADisabledItemSelectsGoesBackAndAsksBeforeExit() throws Exception {
        mainMenu();
        // From Adventure at 1, DOWN lands on 2.
        game.press(DOWN);
        assertEquals(2, game.i("menuCursor"));
        // UP from 2 reaches 1 and a second UP wraps to the last item, 7.
        game.press(UP, UP);
        assertEquals("wraps to Exit", 7, game.i("menuCursor"));
        game.press(DOWN);
        // DOWN wraps back from 7 to 1 before Adventure is chosen.
        select(1);
        atMenu(ADVENTURE);
        // With Continue off, the cursor opens on 2 rather than on the disabled item 1.
        assertEquals("Continue is off before a level is won", 2, game.i("menuCursor"));
        game.press(UP);
        assertEquals(1, game.i("menuCursor"));
        // Firing the disabled Continue leaves the game in the Adventure menu.
        game.press(FIRE);
        atMenu(ADVENTURE);
        game.press(DOWN, SOFT_LEFT);
        atMenu(MAIN);
        select(7);
        atMenu(EXIT);
        assertEquals("No first", 2, game.i("menuCursor"));
        // FIRE on the default No closes the exit question and keeps the MIDlet running.
        game.press(FIRE);
        atMenu(MAIN);
    }

    @Test
    public void a03_helpShowsThreePages() throws Exception {
        mainMenu();
        select(5);
        select(20);
        game.waitState(9);
        assertEquals(0, game.i("selectedOption"));
        // Help pages wrap both ways: two RIGHT presses go from 0 to 2, one more goes back to 0,
        // and LEFT goes from 0 to 2.
        game.press(RIGHT, RIGHT);
        assertEquals(2, game.i("selectedOption"));
        game.press(RIGHT);
        assertEquals(0, game.i("selectedOption"));
        game.press(LEFT);
        assertEquals(2, game.i("selectedOption"));
        assertTrue("the page", Phone.count(0, 30, 132, 120, -1) > 100);
        game.press(SOFT_LEFT, SOFT_LEFT);
        atMenu(MAIN);
    }

    @Test
    public void a04_aboutScrollsTheCreditsWithTheVersion() throws Exception {
        mainMenu();
        select(6);
        game.waitState(10);
        assertEquals("1.0.0", game.get("version"));
        // Entry 112 of page 1 is the text printed before the version string.
        assertEquals("Version ", game.text(1, 112));
        Phone.frames(20);
        assertTrue(game.i("scrollPos") > 20);
        assertTrue(Phone.count(0, 10, 132, 150, 0xffffff) > 50);
        game.press(SOFT_LEFT);
        atMenu(MAIN);
    }

    @Test
    public void a05_storyPagesEachPlayAScene() throws Exception {
        mainMenu();
        select(5);
        select(18);
        game.waitState(8);
        // Seven story pages, numbered 0 to 6; each must put a scene object in specialObjects[0].
        for (int page = 0; page < 7; page++) {
            assertEquals(page, game.i("selectedOption"));
            Phone.frames(2);
            assertNotNull("the page's scene", ((Object[]) game.get("specialObjects"))[0]);
            game.press(RIGHT);
        }
        // RIGHT from page 6 wraps to 0, and LEFT from 0 wraps back to 6.
        assertEquals(0, game.i("selectedOption"));
        game.press(LEFT);
        assertEquals(6, game.i("selectedOption"));
        game.press(SOFT_LEFT);
        atMenu(EXTRAS);
        game.press(SOFT_LEFT);
        atMenu(MAIN);
    }

    @Test
    public void a06_secretsAreLockedUntilEarned() throws Exception {
        mainMenu();
        select(5);
        select(19);
        game.waitState(8);
        // Secret pages share the page screen with the story and are numbered 7 to 15; none is
        // enabled before any is earned.
        for (int page = 7; page <= 15; page++) {
            assertEquals(page, game.i("selectedOption"));
            Phone.frames(2);
            assertEquals("locked", 0, game.i("optionEnabled"));
            game.press(RIGHT);
        }
        game.press(SOFT_LEFT, SOFT_LEFT);
        atMenu(MAIN);
    }

    @Test
    public void a07_playingMovesTheHeroWhoFightsAndTakesPickupsWithTheHud() throws Exception {
        mainMenu();
        playLevel(0);
        int x = heroX();
        game.hold(RIGHT, 4);
        assertTrue("walked", heroX() > x);
        int clouds = game.i("shotCount");
        int sand = sand();
        // Standing on the first object of that type takes it, which raises shotCount by one and
        // adds 10 sand.
        heroTo(find(196621), 0);
        assertEquals(clouds + 1, game.i("shotCount"));
        assertEquals(sand + 10, sand());
        // The bar is the sand scaled to 82 with integer division; sand 0 before the pickup gives
        // 10 * 82 / 100 = 8.
        assertEquals("the sand bar", (sand + 10) * 82 / 100, game.i("lastTimeBar"));
        // Stands 20 units to the left of the first object of that type and fires until killCount
        // leaves zero.
        heroTo(find(458754), -20);
        while (game.i("killCount") == 0) {
            game.press(FIRE);
        }
        assertEquals("HUD message: enemy slain", 65, game.i("hudMessageId"));
        quitLevel();
    }

    @Test
    public void a08_deathAsksThenRetryComesBackAtTheCheckpointOrMainMenuLeaves() throws Exception {
        mainMenu();
        playLevel(0);
        int startX = heroX();
        die();
        // A fall out of the map shows the death prompt, with resultCounter 1.
        assertEquals(1, game.i("resultCounter"));
        Phone.frames(2);
        assertTrue("the prompt", Phone.count(0, 120, 132, 40, 0xffffff) > 20);
        // SOFT_RIGHT retries and SOFT_LEFT, used on the third death, leaves for the Adventure
        // menu.
        game.press(SOFT_RIGHT);
        game.waitFor("retry", 10, () -> game.i("resultCounter") == 0);
        skipScene();
        assertEquals(1, game.i("deathCount"));
        // With no checkpoint taken yet, a retry puts the hero back at the level's start with full
        // health.
        assertEquals(startX, heroX());
        assertEquals(100, Phone.intOf(hero(), "health"));
        // Standing in the first object of type 11 moves checkpointX away from the start.
        heroInZone(find(11));
        int checkpointX = game.i("checkpointX") >> 8;
        assertTrue(checkpointX != startX);
        die();
        game.press(SOFT_RIGHT);
        game.waitFor("retry", 10, () -> game.i("resultCounter") == 0);
        // Two frames let the hero settle before his x is compared with the checkpoint.
        Phone.frames(2);
        assertEquals(checkpointX, heroX());
        die();
        game.press(SOFT_LEFT);
        atMenu(ADVENTURE);
        game.press(SOFT_LEFT);
        atMenu(MAIN);
    }

    @Test
    public void a09_thePauseMenuResumesShowsOptionsHelpRestartsAndLeaves() throws Exception {
        mainMenu();
        playLevel(0);
        game.press(SOFT_RIGHT);
        game.waitState(17);
        // Label 22 resumes play, shown by the return to state 16.
        select(22);
        game.waitState(16);
        // Opens the pause menu again; label 3 there leads to the Options menu.
        game.press(SOFT_RIGHT);
        select(3);
        inMenu(OPTIONS);
        game.press(SOFT_LEFT);
        inMenu(PAUSE);
        select(20);
        game.waitState(9);
        game.press(SOFT_LEFT);
        game.waitState(17);
        // Label 23 restarts the level, which can start its opening scene again, hence skipScene.
        select(23);
        game.waitState(16);
        skipScene();
        Object canvas = game.get("instance");
        // Making another screen current, as an incoming call would, moves a running level into the
        // pause state.
        Phone.display().setCurrent(new Form("call"));
        game.waitState(17);
        // The canvas is made current again before the pause menu can take keys.
        Phone.display().setCurrent((Displayable) canvas);
        select(7);
        inMenu(EXIT);
        // FIRE on the default No returns to the pause menu.
        game.press(FIRE);
        inMenu(PAUSE);
        select(24);
        backToMainMenu();
    }

    @Test
    public void a10_theLevelEndTellsTheStoryScoresOpensASecretAndTheNextLevel() throws Exception {
        mainMenu();
        playLevel(0);
        // The first object of type 5 whose params[2] is 255 ends level 1 once the hero stands in
        // it.
        heroInZone(find(5, 2, 255));
        game.waitState(18);
        int pages = 0;
        // Each FIRE turns one story page; the loop counts the presses until the game leaves state
        // 18.
        while (game.i("gameState") == 18) {
            game.press(FIRE);
            pages++;
        }
        assertEquals("the pages told after level 1", 4, pages);
        game.waitState(19);
        int score = game.i("levelScore");
        assertTrue(score > 0);
        // First play of the level: its score becomes the first high score and is flagged as new.
        assertEquals(score, ((int[]) game.get("highScores"))[0]);
        assertEquals(1, game.i("newHighScore"));
        assertEquals(2, game.i("unlockedLevels"));
        game.press(FIRE);
        game.waitState(8);
        // The first secret page is 7, so the secret opened by level 1 is page 8.
        assertEquals("the new secret", 8, game.i("selectedOption"));
        Phone.frames(2);
        assertEquals(1, game.i("optionEnabled"));
        // SOFT_RIGHT leaves the secret page and goes straight to loading level 2, index 1.
        game.press(SOFT_RIGHT);
        enterLevel(1);
        quitLevel();
    }

    @Test
    public void a11_adventureContinuesAndSelectsLevelsUpToTheOpenOne() throws Exception {
        mainMenu();
        select(1);
        // After a10 the Continue item is enabled, so the cursor opens on it.
        assertEquals("Continue is on", 1, game.i("menuCursor"));
        select(8);
        game.waitState(11);
        // worldCount is one less than the worlds open, so 0 means only the first world.
        assertEquals("one world open", 0, game.i("worldCount"));
        game.press(FIRE);
        game.waitState(12);
        int level = game.i("currentLevel");
        game.press(DOWN);
        // With two levels open DOWN toggles between 0 and 1, which 1 - level gives from either
        // start.
        assertEquals("levels 1 and 2", 1 - level, game.i("currentLevel"));
        game.press(DOWN);
        assertEquals(level, game.i("currentLevel"));
        game.press(SOFT_LEFT);
        game.waitState(11);
        game.press(SOFT_LEFT);
        atMenu(ADVENTURE);
        // Label 9 continues at the open level, index 1.
        select(9);
        enterLevel(1);
        quitLevel();
    }

    @Test
    public void a12_highScoresListTheLevelsWithRanksAndTheBestTimeAttack() throws Exception {
        mainMenu();
        select(4);
        game.waitState(7);
        Phone.frames(2);
        for (int row = 0; row < 10; row++) {
            // Row r is checked in the 10-pixel band at y 35 + r * 10, so row 9 is at y 125.
            assertTrue("score and rank of level " + row, Phone.count(20, 35 + row * 10, 100, 10, 0xffffff) > 10);
        }
        assertTrue("the best time attack", Phone.count(0, 160, 132, 10, 0xffffff) > 20);
        game.press(SOFT_LEFT);
        atMenu(MAIN);
    }

    // Takes the stage's clouds and kills its enemies
    static void clearStage() {
        Object cloud;
        // Each find returns the first remaining object of that type; the loop ends once none is
        // left in the object list.
        while ((cloud = find(196621)) != null) {
            heroTo(cloud, 0);
        }
        Object enemy;
        while ((enemy = find(458754)) != null) {
            heroTo(enemy, -20);
            // One blow a pass; the enemy stays in the list until it has died, so the loop goes on
            // striking.
            game.press(FIRE);
        }
        game.waitFor("the stage cleared", 20, () -> game.i("gameResultState") == 2);
    }

    @Test
    public void a13_timeAttackRunsStagesWithResultsLimitsDeathsTimeUpAndContinue() throws Exception {
        mainMenu();
        select(2);
        // No stage has been reached before, so Continue is off and the cursor opens on 2.
        assertEquals("Continue off", 2, game.i("menuCursor"));
        select(10);
        game.waitFor("loaded", 30, () -> game.i("gameState") == 14 && game.i("stateTimer") > 3);
        game.press(FIRE);
        game.waitState(16);
        assertEquals(0, game.i("gameResultState"));
        assertEquals(1, game.i("timeAttackStage"));
        game.waitFor("the stage", 20, () -> game.i("gameResultState") == 1);
        clearStage();
        Phone.frames(2);
        // The stage bonus is 1000 plus 100 a bonus point and 100 a unit of time; 3 points and 20
        // time give 3300.
        assertEquals(1000 + 100 * game.i("bonusPoints") + 100 * game.i("bonusTime"), game.i("bonusScore"));
        assertEquals(game.i("bonusScore"), game.i("bestScore"));
        game.press(FIRE);
        game.waitState(20);
        // Without the cheat the game stops after stage 1 and shows this limit message before the
        // main menu.
        assertEquals("the stage limit", game.text(1, 69), game.get("messageText"));
        atMenu(MAIN);
        // Star, pound, 1, 3 switch the cheat on here, which lets the next run go past stage 1.
        game.press(STAR, POUND, '1', '3');
        atMenu(MAIN);
        select(2);
        select(10);
        game.waitFor("loaded", 30, () -> game.i("gameState") == 14 && game.i("stateTimer") > 3);
        game.press(FIRE);
        game.waitFor("the stage", 20, () -> game.i("gameResultState") == 1);
        clearStage();
        game.press(FIRE);
        game.waitFor("the next stage", 20, () -> game.i("timeAttackStage") == 2 && game.i("gameResultState") == 1);
        // A death in stage 2 sends the run back to stage 1, not to stage 2.
        die();
        assertEquals("you died", 1, game.i("resultCounter"));
        game.press(SOFT_RIGHT);
        game.waitFor("stage 1 again", 20, () -> game.i("gameResultState") == 1 && game.i("resultCounter") == 0);
        assertEquals(1, game.i("timeAttackStage"));
        // Two units left makes the time run out quickly; resultCounter 2 marks time up, against 1
        // for a death.
        game.set("timeLeft", 2);
        game.waitFor("time up", 20, () -> game.i("resultCounter") == 2);
        game.press(SOFT_RIGHT);
        game.waitFor("stage 1 again", 20, () -> game.i("gameResultState") == 1 && game.i("resultCounter") == 0);
        clearStage();
        game.press(FIRE);
        game.waitFor("stage 2", 20, () -> game.i("timeAttackStage") == 2 && game.i("gameResultState") == 1);
        // Quitting at stage 2 keeps that stage for Continue.
        quitLevel();
        select(2);
        assertEquals("Continue on", 1, game.i("menuCursor"));
        game.press(FIRE);
        game.waitFor("loaded", 30, () -> game.i("gameState") == 14 && game.i("stateTimer") > 3);
        game.press(FIRE);
        game.waitFor("stage 2 goes on", 20, () -> game.i("gameResultState") == 1);
        assertEquals(2, game.i("timeAttackStage"));
        quitLevel();
        // The same code switches the cheat off again, as a14 checks.
        game.press(STAR, POUND, '1', '3');
        game.waitState(20);
        atMenu(MAIN);
    }

    @Test
    public void a14_theCheatOpensEverythingRefillsAndEndsLevelsAndGoesOff() throws Exception {
        mainMenu();
        game.press(STAR, POUND, '1', '3');
        game.waitState(20);
        // Entry 73 of page 1 is the message shown when the cheat goes on, and 74 the one when it
        // goes off.
        assertEquals(game.text(1, 73), game.get("messageText"));
        atMenu(MAIN);
        assertEquals(10, game.i("unlockedLevels"));
        assertEquals(15, game.i("maxTimeAttackStage"));
        assertEquals(65535, game.i("GameObject.unlockFlags"));
        playLevel(3);
        set(hero(), "health", 20);
        // Key 7 refills health and sand to 100, and key 9 ends the level at its score screen.
        game.press('7');
        assertEquals(100, Phone.intOf(hero(), "health"));
        assertEquals(100, ((int[]) Phone.of(hero(), "stats"))[5]);
        game.press('9');
        game.waitState(19);
        game.press(FIRE);
        // After level 4 (index 3) is won, FIRE goes to loading level index 4.
        enterLevel(4);
        quitLevel();
        game.press(STAR, POUND, '1', '3');
        game.waitState(20);
        assertEquals(game.text(1, 74), game.get("messageText"));
        atMenu(MAIN);
        // Switching off takes back what the cheat opened, down to one level and no secrets.
        assertEquals(1, game.i("unlockedLevels"));
        assertEquals(0, game.i("GameObject.unlockFlags"));
    }

    @Test
    public void a15_winningLevelTenEndsTheAdventureOpensAllStagesAndRollsTheCredits() throws Exception {
        mainMenu();
        game.press(STAR, POUND, '1', '3');
        atMenu(MAIN);
        playLevel(9);
        game.press(SOFT_RIGHT);
        game.waitState(17);
        // The cheat code also works in the pause menu; here it switches the cheat off before the
        // last level is played.
        game.press(STAR, POUND, '1', '3');
        assertEquals("cheat off", 1, game.i("maxTimeAttackStage"));
        game.waitState(17);
        select(22);
        game.waitState(16);
        // The object of type 5 whose params[2] is 400 ends level 10.
        heroInZone(find(5, 2, 400));
        skipScene();
        game.waitState(18);
        while (game.i("gameState") == 18) {
            game.press(FIRE);
        }
        game.waitState(19);
        game.press(FIRE);
        // Winning the last level shows two messages in state 21; the second one comes after all 15
        // stages open.
        game.waitState(21);
        assertEquals(game.text(1, 71), game.get("messageText"));
        game.press(FIRE);
        game.waitFor("all stages open", 10, () -> game.i("maxTimeAttackStage") == 15 && game.i("gameState") == 21);
        assertEquals(game.text(1, 70), game.get("messageText"));
        game.press(FIRE);
        // The end leads into the scrolling credits, the same state a04 reaches through About.
        game.waitState(10);
        game.press(SOFT_LEFT);
        atMenu(MAIN);
    }

    @Test
    public void a16_thePhonePausesAndResumesTheMidlet() throws Exception {
        mainMenu();
        // Another screen becoming current hides the canvas; pauseApp and startApp must then put it
        // back.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the canvas hidden", 5, () -> game.i("canvasHidden") == 1);
        Phone.midlet().pauseApp();
        assertEquals(1, game.i("displayPaused"));
        Phone.midlet().startApp();
        Phone.waitFor("the canvas shown", 5, () -> game.i("canvasHidden") == 0);
        assertEquals(0, game.i("displayPaused"));
        // startApp makes the game's canvas the current screen again.
        assertEquals(game.get("instance"), Phone.display().getCurrent());
        game.press(DOWN);
        assertEquals("still answers", 2, game.i("menuCursor"));
        // A pause and resume while the canvas is already current must leave it shown and taking
        // keys.
        Phone.midlet().pauseApp();
        Phone.midlet().startApp();
        Phone.sleep(200);
        assertEquals("shown after a pause with the canvas current", 0, game.i("canvasHidden"));
        game.press(UP);
        assertEquals("answers after a pause with the canvas current", 1, game.i("menuCursor"));
    }

    @Test
    public void a17_optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        mainMenu();
        select(3);
        atMenu(OPTIONS);
        // Labels 12, 14 and 16 each switch one option off: music, vibration and hints.
        select(12);
        select(14);
        select(16);
        assertEquals(0, game.i("musicOn"));
        assertEquals(0, game.i("vibrateEnabled"));
        assertEquals(0, game.i("hintsOn"));
        game.stop();
        // A new start reads the options saved by the MIDlet just stopped.
        game = Phone.start();
        game.waitFor("the sound question", 60, () -> game.i("gameState") == 6 && game.i("menuIndex") == SOUND);
        // With sound saved off, the sound question opens on No.
        assertEquals("sound off offers No", 2, game.i("menuCursor"));
        assertEquals(0, game.i("vibrateEnabled"));
        assertEquals(0, game.i("hintsOn"));
        // The high score written in a10 survives the restart as well.
        assertTrue("the scores kept", ((int[]) game.get("highScores"))[0] > 0);
        game.press(FIRE);
        assertEquals("tunes off", 0, game.i("musicOn"));
        game.waitState(5);
        game.press(FIRE);
        atMenu(MAIN);
    }

    @Test
    public void a18_exitThenYesEndsTheMidlet() throws Exception {
        mainMenu();
        select(7);
        atMenu(EXIT);
        game.press(UP);
        // UP moves to Yes; the press ends the MIDlet.
        game.down(FIRE);
        // The MIDlet counts as gone when none is current or the current one was loaded by another
        // class loader.
        Phone.waitFor("the MIDlet destroyed", 20, () -> MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != game.loader);
        game = null;
    }
}
