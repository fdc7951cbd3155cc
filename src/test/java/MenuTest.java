import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menus of GameScreen as a player uses them in MicroEmulator: the main menu, track and level
 * select, settings, help, credits, more games, the pause menu, the cheat codes, exit and the
 * phone pausing the game. Keys go through the emulator (GameRunner); each test starts from the
 * main menu, from wherever the shared game is. In name order, the progress the first test
 * leaves serves the cheat codes, and the settings test erases it last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // Row ids (text ids) of the lists.
    private static final int PLAY = 87, CONTINUE = 64, NEW_GAME = 44, SELECT_LEVEL = 36, SETTINGS = 49,
            MORE_GAMES = 45, GET_MORE_GAMES = 46, HELP = 50, CREDITS = 52, EXIT = 54;
    private static final int SOUND = 11, RESET = 55, RESUME = 65, RESTART = 66, MAIN_MENU = 35;

    @Before
    public void atTheMainMenu() {
        toMainMenu();
    }

    @Test
    public void aFinishedLevelUnlocksTheNextInLevelSelectAndExitAndARestartKeepIt() {
        eraseProgress();
        assertEquals(PLAY, rows()[0]);
        assertEquals(-1, indexOf(SELECT_LEVEL));
        finishALevel();
        int track = GameState.currentTrackIndex;
        byte[] common = Engine.readRecord("NOVA_COMMON");
        assertEquals(1, common[7 + track]);
        // Exit: back on its prompt does nothing, yes ends the MIDlet.
        choose(EXIT);
        waitForPrompt(21);
        GameRunner.press(19);
        pause(300);
        assertTrue(bool("flagOn"));
        answer(true);
        assertTrue(waitUntil(() -> MIDletBridge.getCurrentMIDlet() != GloftNOVA.instance, 5000));
        assertTrue(Engine.runState < 0);
        // Started again, the game reads the unlock back from its record.
        restartTheMidlet();
        toMainMenu();
        assertEquals(CONTINUE, rows()[0]);
        choose(SELECT_LEVEL);
        assertTrue(GameRunner.waitForState(7, 5000));
        // Track 3 stays locked until the last level of track 2 is cleared.
        assertArrayEquals(new int[] {29, 30, -31}, rows());
        choose(29 + track);
        assertTrue(GameRunner.waitForState(8, 5000));
        assertArrayEquals(new int[] {37, 38, -39, -40, -41, -42, -43}, rows());
        // Down twice from level 1 steps over the locked levels back to it.
        GameRunner.press(2);
        GameRunner.press(2);
        pause(100);
        assertEquals(0, intField("cursor"));
        choose(38);
        waitForPrompt(112);
        // Back closes this prompt and starts nothing.
        GameRunner.press(19);
        assertTrue(waitUntil(() -> !bool("flagOn"), 3000));
        pause(300);
        assertEquals(8, GameScreen.state);
        back(6);
    }

    @Test
    public void cheatCodesOpenEveryLevelShowAllRowsAndFinishTheLastLevel() {
        if (!savedProgress()) {
            finishALevel();
        }
        typeDigits(6, 2, 4, 4, 0);
        waitForMessage(60);
        dismiss();
        // The second code shares the first one's start, so it is typed after another key.
        typeDigits(1, 6, 2, 4, 4, 2);
        waitForMessage(61);
        dismiss();
        assertArrayEquals(new int[] {PLAY, NEW_GAME, SELECT_LEVEL, SETTINGS, MORE_GAMES, GET_MORE_GAMES, HELP, CREDITS, EXIT}, rows());
        choose(SELECT_LEVEL);
        assertTrue(GameRunner.waitForState(7, 5000));
        choose(29 + GameState.currentTrackIndex);
        assertTrue(GameRunner.waitForState(8, 5000));
        assertArrayEquals(new int[] {37, 38, 39, 40, 41, 42, 43}, rows());
        choose(43);
        waitForPrompt(112);
        answer(true);
        playLevel();
        assertEquals(6, GameScreen.currentLevel);
        // After the second code, # in play switches the debug view.
        GameRunner.press(17);
        assertTrue(waitUntil(() -> GameScreen.debugMode, 1000));
        GameRunner.press(17);
        assertTrue(waitUntil(() -> !GameScreen.debugMode, 1000));
        toPauseMenu();
        typeDigits(0, 2, 4, 4, 2);
        assertTrue(GameRunner.waitForState(29, 5000));
        // The last level leads to the closing message, then to the credits, which offer more games.
        int closing = bool("loaded") ? 72 : 89;
        pressUntil(5, 24, 10000);
        waitForMessage(closing);
        GameRunner.press(5);
        assertTrue(GameRunner.waitForState(18, 10000));
        pause(300);
        GameRunner.press(19);
        pause(300);
        assertEquals(18, GameScreen.state);
        GameRunner.press(18);
        assertTrue(GameRunner.waitForState(23, 5000));
        GameRunner.press(5);
        assertTrue(GameRunner.waitForState(9, 5000));
        GameRunner.press(5);
        assertTrue(GameRunner.waitForState(6, 5000));
    }

    @Test
    public void creditsScrollShowTheVersionAndLeaveWithTheRightSoftKey() {
        choose(CREDITS);
        assertTrue(GameRunner.waitForState(18, 5000));
        pause(200);
        String text = (String) field("currentText");
        assertTrue(text, text.contains("Version 1.0.0"));
        assertFalse(text.contains("%s"));
        int top = intField("creditsScroll");
        pause(300);
        assertTrue(intField("creditsScroll") < top);
        GameRunner.press(18);
        pause(200);
        assertEquals(18, GameScreen.state);
        GameRunner.press(19);
        assertTrue(GameRunner.waitForState(6, 5000));
    }

    @Test
    public void helpPagesTurnWithLeftAndRightAndCountThePages() {
        choose(HELP);
        assertTrue(GameRunner.waitForState(31, 5000));
        choose(96);
        assertTrue(GameRunner.waitForState(30, 5000));
        assertEquals(Engine.getText(106), field("currentText"));
        assertEquals(3, intField("itemCount"));
        // Right turns to the next page and stops at the last; the counter shows cursor + 1.
        int[] pages = {106, 107, 109, 109};
        for (int i = 1; i < pages.length; ++i) {
            GameRunner.press(4);
            pause(100);
            assertEquals(Math.min(i, 2), intField("cursor"));
            assertEquals(Engine.getText(pages[i]), field("currentText"));
        }
        GameRunner.press(3);
        pause(100);
        assertEquals(Engine.getText(107), field("currentText"));
        back(31);
        choose(51);
        assertTrue(GameRunner.waitForState(30, 5000));
        assertEquals(6, intField("itemCount"));
        assertEquals(Engine.getText(97), field("currentText"));
    }

    @Test
    public void mainMenuOffersTheStandInsRowAndNewGameAsksBeforeItDropsATracksProgress() {
        if (!savedProgress()) {
            finishALevel();
        }
        // The stand-in offers the more-games row (with its icon) but no outside link.
        assertEquals(0x40000000, intAt("itemFlags", indexOf(MORE_GAMES)) & 0x40000000);
        assertEquals(-1, indexOf(GET_MORE_GAMES));
        choose(NEW_GAME);
        assertTrue(GameRunner.waitForState(7, 5000));
        choose(29 + GameState.currentTrackIndex);
        waitForPrompt(111);
        answer(false);
        assertEquals(7, GameScreen.state);
        assertTrue(savedProgress());
        back(6);
    }

    @Test
    public void moreGamesShowsTheStandInPageAndComesBackToItsRow() {
        choose(MORE_GAMES);
        assertTrue(GameRunner.waitForState(9, 5000));
        pause(200);
        GameRunner.press(19);
        assertTrue(GameRunner.waitForState(6, 5000));
        pause(200);
        assertEquals(MORE_GAMES, rows()[intField("cursor")]);
    }

    @Test
    public void pauseMenuResumesRestartsHelpsAndQuitsAndThePhoneOpensIt() throws Exception {
        startALevel();
        // The phone hides the game (a call) and pauses the MIDlet; when it resumes the MIDlet the
        // game shows the pause menu of the same level.
        int level = GameScreen.currentLevel;
        Display.getDisplay(GloftNOVA.instance).setCurrent(new Form("call"));
        MIDletBridge.getMIDletAccess(GloftNOVA.instance).pauseApp();
        pause(300);
        assertEquals(17, GameScreen.state);
        MIDletBridge.getMIDletAccess(GloftNOVA.instance).startApp();
        assertTrue(GameRunner.waitForState(14, 5000));
        assertEquals(level, GameScreen.currentLevel);
        // # switches the frame counter.
        boolean counter = bool("autoSave");
        GameRunner.press(17);
        waitFor("autoSave", !counter);
        GameRunner.press(17);
        waitFor("autoSave", counter);
        choose(RESUME);
        assertTrue(GameRunner.waitForState(17, 5000));
        toPauseMenu();
        choose(HELP);
        assertTrue(GameRunner.waitForState(31, 5000));
        back(14);
        assertEquals(HELP, rows()[intField("cursor")]);
        choose(RESTART);
        waitForPrompt(66);
        answer(true);
        assertTrue(GameRunner.waitForState(17, 5000));
        toPauseMenu();
        choose(EXIT);
        waitForPrompt(21);
        answer(false);
        assertEquals(14, GameScreen.state);
        choose(MAIN_MENU);
        waitForPrompt(67);
        answer(true);
        assertTrue(GameRunner.waitForState(6, 10000));
    }

    @Test
    public void settingsSwitchTheSoundAndResetTheProgress() {
        if (!savedProgress()) {
            finishALevel();
        }
        choose(SETTINGS);
        assertTrue(GameRunner.waitForState(11, 5000));
        boolean sound = bool("hintsEnabled");
        choose(SOUND);
        waitFor("hintsEnabled", !sound);
        choose(SOUND);
        waitFor("hintsEnabled", sound);
        choose(RESET);
        waitForPrompt(58);
        answer(true);
        // Message 59 is revealed in full.
        assertTrue(waitUntil(() -> bool("flagOn") && intField("cooldownTimer") == 300, 3000));
        assertEquals(Engine.getText(59), field("message"));
        // The record keeps no unlocked level and no progress flag.
        byte[] common = Engine.readRecord("NOVA_COMMON");
        assertArrayEquals(new byte[] {0, 0, 0, 0}, new byte[] {common[7], common[8], common[9], common[11]});
        dismiss();
        assertArrayEquals(new int[] {SOUND, -RESET}, rows());
        back(6);
        assertEquals(PLAY, rows()[0]);
        assertEquals(-1, indexOf(SELECT_LEVEL));
    }

    // ---- playing as a player would ----

    /** Brings the game to the main menu from wherever it is. */
    static void toMainMenu() {
        GameRunner.startAgainIfGone();
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.state != 6 || bool("flagOn") || GameScreen.loading) {
            assertTrue("stuck in state " + GameScreen.state, System.currentTimeMillis() < end);
            int s = GameScreen.state;
            if (bool("flagOn")) {
                int code = intField("actionCode");
                if (code == 67) {
                    answer(true);
                } else if (intField("menuType") == 1) {
                    answer(false);
                } else {
                    GameRunner.press(5);
                }
            } else if (s == 14) {
                choose(MAIN_MENU);
                waitForPrompt(67);
                answer(true);
            } else if (s == 17 || s == 28) {
                GameRunner.press(s == 17 ? 18 : 19);
            } else if (s == 18 && bool("hasContinue")) {
                GameRunner.press(18);
            } else if (s == 4 && levelReady() || s == 3 || s == 5 || s == 9 || s == 23 || s == 24 || s == 29) {
                GameRunner.press(5);
            } else if (s != 1 && s != 2 && s != 4 && s != 6 && s != 25 && s != 27) {
                GameRunner.press(19);
            }
            pause(150);
        }
        pause(200);
    }

    /** Starts the level the first row offers (play or continue) and waits until it is played. */
    static void startALevel() {
        int first = rows()[0];
        choose(first);
        assertTrue(GameRunner.waitForState(4, 5000));
        playLevel();
    }

    /** Presses select when the loading screen has loaded the level and skips dialogs until play. */
    static void playLevel() {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.state != 17 || GameScreen.loading) {
            assertTrue("stuck in state " + GameScreen.state, System.currentTimeMillis() < end);
            if (GameScreen.state == 28 || GameScreen.state == 4 && levelReady()) {
                GameRunner.press(GameScreen.state == 28 ? 19 : 5);
            }
            pause(50);
        }
        skipDialog();
    }

    /** Skips, with the right soft key, the dialog that opens at the start of a level. */
    static void skipDialog() {
        if (GameRunner.waitForState(28, 1500)) {
            GameRunner.press(19);
            assertTrue(GameRunner.waitForState(17, 3000));
        }
    }

    /** True when the loading screen has loaded a level and waits for a key. */
    static boolean levelReady() {
        Object menu = field("currentMenu");
        return bool("finished") && (menu == field("gameMenuOptions") || menu == field("alternateStageRows"));
    }

    /** Opens the pause menu from play with the left soft key. */
    static void toPauseMenu() {
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.state != 14) {
            assertTrue("stuck in state " + GameScreen.state, System.currentTimeMillis() < end);
            GameRunner.press(GameScreen.state == 28 ? 19 : 18);
            pause(200);
        }
        pause(200);
    }

    /** Plays the first row's level, finishes it with the pause-menu code and goes back to the menu. */
    static void finishALevel() {
        startALevel();
        toPauseMenu();
        typeDigits(0, 2, 4, 4, 2);
        assertTrue(GameRunner.waitForState(29, 5000));
        pressUntil(5, 4, 10000);
        toMainMenu();
    }

    /** Erases the saved progress from the settings when there is any. */
    static void eraseProgress() {
        if (savedProgress()) {
            choose(SETTINGS);
            assertTrue(GameRunner.waitForState(11, 5000));
            choose(RESET);
            waitForPrompt(58);
            answer(true);
            waitForMessage(59);
            dismiss();
            toMainMenu();
        }
    }

    /** True when the game holds progress: the main menu offers continue. */
    static boolean savedProgress() {
        return bool("hasExtra");
    }

    /** Moves the cursor to the row with id and selects it. */
    static void choose(int id) {
        int index = indexOf(id);
        assertTrue("no row " + id + " in state " + GameScreen.state, index >= 0);
        for (int i = 0; i < 20 && intField("cursor") != index; ++i) {
            GameRunner.press(2);
            pause(100);
        }
        assertEquals(index, intField("cursor"));
        GameRunner.press(5);
    }

    /** Presses back until state is reached. */
    static void back(int state) {
        pause(200);
        for (int i = 0; i < 5 && GameScreen.state != state; ++i) {
            GameRunner.press(19);
            GameRunner.waitForState(state, 2000);
        }
        assertEquals(state, GameScreen.state);
        pause(200);
    }

    static void pressUntil(int key, int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameScreen.state != state) {
            assertTrue("stuck in state " + GameScreen.state, System.currentTimeMillis() < end);
            GameRunner.press(key);
            pause(150);
        }
    }

    static void typeDigits(int... digits) {
        for (int d : digits) {
            GameRunner.press(6 + d);
            pause(60);
        }
    }

    static void waitFor(String flag, boolean value) {
        assertTrue(flag + " " + value, waitUntil(() -> bool(flag) == value, 1000));
    }

    static void waitForPrompt(int id) {
        assertTrue("prompt " + id, waitUntil(() -> bool("flagOn") && intField("actionCode") == id
                && intField("menuType") == 1, 3000));
    }

    static void waitForMessage(int id) {
        assertTrue("message " + id, waitUntil(() -> bool("flagOn") && intField("menuType") == 0
                && Engine.getText(id).equals(field("message")), 5000));
    }

    /** Closes the open message with select. */
    static void dismiss() {
        GameRunner.press(5);
        assertTrue(waitUntil(() -> !bool("flagOn"), 3000));
    }

    /** Answers the open prompt yes or no with up/down and select. */
    static void answer(boolean yes) {
        int code = intField("actionCode");
        if ((intField("actionResult") == 1) != yes) {
            GameRunner.press(1);
            pause(100);
        }
        GameRunner.press(5);
        assertTrue(waitUntil(() -> !bool("flagOn") || intField("actionCode") != code, 3000));
        pause(200);
    }

    /**
     * Starts the MIDlet again on the same phone (record stores kept) once it has ended. A phone
     * starts it in a new VM, so the progress the old game held in memory is dropped first.
     */
    static void restartTheMidlet() {
        int[] unlocked = (int[]) field("savedValues");
        unlocked[0] = unlocked[1] = unlocked[2] = 0;
        try {
            Field progress = GameScreen.class.getDeclaredField("hasExtra");
            progress.setAccessible(true);
            progress.setBoolean(null, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GloftNOVA.game = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
    }

    // ---- what the screen holds ----

    /** Ids of the current list's rows; a disabled row is given as minus its id. */
    static int[] rows() {
        int count = intField("itemCount");
        int[] ids = new int[count];
        for (int i = 0; i < count; ++i) {
            int flags = intAt("itemFlags", i);
            ids[i] = (flags < 0 ? -1 : 1) * (flags & 0x0FFFFFFF);
        }
        return ids;
    }

    static int indexOf(int id) {
        int[] ids = rows();
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int intField(String name) {
        return (Integer) field(name);
    }

    static boolean bool(String name) {
        return (Boolean) field(name);
    }

    static int intAt(String name, int i) {
        return ((int[]) field(name))[i];
    }

    interface Check {
        boolean holds();
    }

    static boolean waitUntil(Check check, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
