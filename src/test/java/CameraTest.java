import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** An object's animation: steps last their ticks of Config.FRAME_DELAY ms, play a number of times or repeat. */
public class CameraTest {
    private static final int T = Config.FRAME_DELAY;

    /** A set with no sheet, two frames and sequence 0: frame 0 for 1 tick, then frame 1 for 2. */
    private static TileSet set() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] values = {2, 0, 0, 8, 8, 0, 0, 8, 0, 8, 8, 0, 0, 1, 2, 0, 1, 1, 2, 0, 0, 0, 0};
        for (int v : values) {
            out.write(v);
            out.write(v >> 8);
        }
        TileSet set = new TileSet();
        set.loadData(out.toByteArray(), 0);
        return set;
    }

    @Test
    public void playsTheAskedNumberOfTimesAndStopsOnTheLastStep() {
        Camera c = new Camera(set(), -1, 0);
        c.setSequence(0, 2);
        c.advance(T);
        assertEquals(1, c.zoomLevel);
        c.advance(2 * T);
        assertEquals(0, c.zoomLevel);
        assertFalse(c.isDone());
        c.advance(T - 1);
        assertEquals(0, c.zoomLevel);
        c.advance(1 + 2 * T);
        assertEquals(1, c.zoomLevel);
        assertTrue(c.isDone());
        c.advance(10 * T);
        assertEquals(1, c.zoomLevel);
    }

    @Test
    public void repeatsAndKeepsItsPlaceWhenTheSameSequenceIsAskedAgain() {
        Camera c = new Camera(set(), 0, 0);
        c.advance(T);
        c.setSequence(0, 0);
        assertEquals(1, c.zoomLevel);
        // 2 ticks end this play, 27 are nine more plays, 1 more reaches step 1 again.
        c.advance(30 * T);
        assertEquals(1, c.zoomLevel);
        assertFalse(c.isDone());
    }
}
