import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** Engine's key model, records and byte helpers, inside MicroEmulator (headless, RMS in memory). */
public class EngineTest {
    /** An empty MIDlet, so that MicroEmulator sets up its device and record stores. */
    public static class Host extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    /** The smallest Engine: its own key handler and tick, no game. */
    static class Bare extends Engine {
        Bare() {
            super(null, null);
        }

        void update() {}
    }

    @BeforeClass
    public static void emulator() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "EngineTest$Host"});
    }

    @Test
    public void aPressCountsForOneTickAndHoldsUntilReleased() {
        Bare s = new Bare();
        s.keyPressed(Canvas.KEY_NUM5);
        Engine.tickKeys();
        assertTrue(Engine.isKeyPressed(11));
        assertTrue(Engine.isKeyHeld(11));
        assertEquals(11, Engine.readKey());
        assertEquals(11, Engine.readKey());

        Engine.tickKeys();
        assertFalse(Engine.isKeyPressed(11));
        assertEquals(-1, Engine.readKey());
        assertTrue(Engine.isKeyHeld(11));

        s.keyReleased(Canvas.KEY_NUM5);
        assertFalse(Engine.isKeyHeld(11));
    }

    @Test
    public void flushKeysForgetsAtOnce() {
        Bare s = new Bare();
        s.keyPressed(Canvas.KEY_NUM2);
        Engine.tickKeys();
        s.keyPressed(Canvas.KEY_POUND);
        Engine.flushKeys();
        assertEquals(-1, Engine.readKey());
        assertFalse(Engine.isKeyPressed(8));
        assertFalse(Engine.isKeyHeld(8));
        Engine.tickKeys();
        assertEquals(-1, Engine.readKey());
    }

    @Test
    public void keyCodesMapToIndices() {
        Bare s = new Bare();
        // Digits before game actions: MicroEmulator makes '1' GAME_A.
        assertEquals(7, indexOf(s, Canvas.KEY_NUM1));
        assertEquals(6, indexOf(s, Canvas.KEY_NUM0));
        assertEquals(16, indexOf(s, Canvas.KEY_STAR));
        assertEquals(17, indexOf(s, Canvas.KEY_POUND));
        assertEquals(18, indexOf(s, -6));
        assertEquals(19, indexOf(s, -7));
        assertEquals(1, indexOf(s, s.getKeyCode(Canvas.UP)));
        assertEquals(5, indexOf(s, s.getKeyCode(Canvas.FIRE)));
        Engine.show(false, Canvas.KEY_STAR, 5);
        assertEquals(5, indexOf(s, Canvas.KEY_STAR));
    }

    private static int indexOf(Bare s, int keyCode) {
        s.keyPressed(keyCode);
        s.keyReleased(keyCode);
        Engine.tickKeys();
        return Engine.readKey();
    }

    @Test
    public void aStoreHoldsOneRecord() {
        assertNull(Engine.readRecord("TEST_ABSENT"));
        Engine.writeRecord("TEST_STORE", new byte[] {1, 2, 3});
        Engine.writeRecord("TEST_STORE", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, Engine.readRecord("TEST_STORE"));
    }

    @Test
    public void bytesAreLittleEndianAtAnyOffset() {
        byte[] data = new byte[7];
        Engine.writeValue(data, 1, (short) -2);
        Engine.writeValue(data, 3, 0x80FF0102);
        assertArrayEquals(new byte[] {0, (byte) 0xFE, (byte) 0xFF, 0x02, 0x01, (byte) 0xFF, (byte) 0x80}, data);
        assertEquals(-2, Engine.readShort(data, 1));
        assertEquals(0x80FF0102, Engine.readInt(data, 3));
    }
}
