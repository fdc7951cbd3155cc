import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts in MicroEmulator and reaches the main menu, as a player gets there. */
public class StartTest {
    @Test
    public void reachesTheMainMenu() {
        GameRunner.start();
        // Splash and loading, then the hints prompt (state 3): confirm it.
        assertTrue("hints prompt, state " + GameScreen.state, GameRunner.waitForState(3, 60000));
        GameRunner.press(5);
        // Title (state 5): fire opens the main menu (state 6).
        assertTrue("title, state " + GameScreen.state, GameRunner.waitForState(5, 10000));
        GameRunner.press(5);
        assertTrue("main menu, state " + GameScreen.state, GameRunner.waitForState(6, 10000));
    }
}
