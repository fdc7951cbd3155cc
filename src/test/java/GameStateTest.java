import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/** The game objects: their lists, flag words, dispatch by type and the camera zone. */
public class GameStateTest {
    private Object[] player;

    /** Runs loader step 37 (the offset tables and "/1"), then starts with no objects but the player. */
    @Before
    public void setUp() throws Exception {
        Field menu = GameScreen.class.getDeclaredField("currentMenu");
        menu.setAccessible(true);
        menu.set(null, new int[] {37});
        Field step = GameScreen.class.getDeclaredField("frameCounter");
        step.setAccessible(true);
        step.setInt(null, 0);
        Method run = GameScreen.class.getDeclaredMethod("runScriptStep");
        run.setAccessible(true);
        run.invoke(null);
        GameScreen.sprites = new TileSet[72];
        GameState.releaseObjects();
        player = GameState.createObject(1, new int[] {1, 150, 260, -1, 0, 0});
    }

    /** A trigger (type 4) with a w x h box at x, y. */
    private static Object[] trigger(int id, int x, int y, int w, int h) {
        return GameState.createObject(4, new int[] {id, x, y, -1, 0, 0, w, h, 0, 0, 0, 0});
    }

    @Test
    public void newObjectsComeFirstAndARemovedOneLeavesItsListAndTheCandidates() {
        Object[] a = trigger(2, 0, 0, 10, 10);
        Object[] b = trigger(3, 0, 0, 10, 10);
        Object[] c = trigger(4, 0, 0, 10, 10);
        assertSame(c, GameState.spriteLists[1]);
        assertSame(b, c[1]);
        assertSame(b, a[2]);
        GameState.removeSprite(b, 1);
        assertSame(a, c[1]);
        assertSame(c, a[2]);
        assertSame(b, GameState.spriteLists[0]);
        assertNull(SpriteEngine.findSpriteById(3));
        assertSame(a, GameState.candidateSprites[1]);
        assertSame(c, GameState.candidateSprites[2]);
        assertNull(GameState.candidateSprites[3]);
    }

    @Test
    public void engineFlagsAndOptionBitsAreSeparateWords() {
        Object[] t = trigger(2, 0, 0, 10, 10);
        GameState.setFlag(t, 0x20);
        assertFalse(GameState.hasFlag(t, 0x20));
        GameState.setFlags(t, 0x20);
        GameState.clearFlags(t, 0x20);
        assertFalse(GameState.hasFlag(t, 0x20));
        assertTrue(GameState.testFlag(t, 0x20));
    }

    @Test
    public void aScriptHoldsAnObjectForOneTick() {
        Object[] t = trigger(2, 100, 200, 100, 100);
        SpriteEngine.updateState(t, -1, 0, 0);
        GameState.setScripted(t, true);
        GameState.prepareState(t);
        assertEquals(0, ((int[]) t[0])[19]);
        GameState.prepareState(t);
        assertEquals(1, ((int[]) t[0])[19]);
    }

    @Test
    public void eachTypeGetsItsOwnHandler() {
        Object[] t = trigger(2, 0, 0, 10, 10);
        SpriteEngine.updateState(t, -1, 0, 0);
        assertSame(player, ((Object[][]) t[7])[0]);
        Object[] mine = GameState.createObject(62, new int[] {3, 0, 0, -1, 0, 0, 0, 300, 250, -1, 0, 0});
        SpriteEngine.updateState(mine, -1, 0, 0);
        assertEquals(300, ((int[]) mine[0])[7]);
        assertTrue(GameState.testFlag(mine, 1));
        Object[] anchor = GameState.createObjectWithState(500, new int[] {-10, 0, 0, -1, 768, 0});
        SpriteEngine.updateState(anchor, 0, 0, 0);
        assertEquals(150 - Config.HALF_WIDTH, ((int[]) anchor[0])[7]);
    }

    @Test
    public void aCameraZoneClampsTheRequestToItsEdgesAndBecomesTheSelectedArea() {
        // x 100, y 0, 400 x 320, mode 0, left and right edges, option 1 (select on entry).
        Object[] zone = GameState.createObject(17, new int[] {5, 100, 0, -1, 0x100, 1, 0, 0, 400, 320, 0, 5, 0, 0});
        GameScreen.scrollX = 0;
        GameScreen.resetCameraParams();
        GameScreen.setCameraParams(0, 10, 28, 0, 0);
        UnitController.updateState(zone, 0);
        assertEquals(100, GameScreen.buttonStates[0]);
        assertEquals(1, GameScreen.buttonStates[GameScreen.indexMode]);
        assertSame(zone, GameScreen.enemyNode);
        assertTrue(GameState.testFlag(zone, 0x8000));
        // A request that already locks both axes keeps mode 3 and is still clamped.
        GameScreen.resetCameraParams();
        GameScreen.setCameraParams(0, 10, 28, 3, 0);
        UnitController.updateState(zone, 0);
        assertEquals(100, GameScreen.buttonStates[0]);
        assertEquals(3, GameScreen.buttonStates[GameScreen.indexMode]);
    }
}
