import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** The font's line table and text anchors, drawn with the phone's Font in MicroEmulator (headless). */
public class TileSetTextTest {
    /** An empty MIDlet, so that MicroEmulator sets up its device (fonts, images). */
    public static class Host extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    private static Font font;

    @BeforeClass
    public static void emulator() {
        if (org.microemu.device.DeviceFactory.getDevice() == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TileSetTextTest$Host"});
        }
        TileSet.setStyle(0);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static short w(String s) {
        return (short) font.stringWidth(s);
    }

    @Test
    public void wrapsAfterTheLastSpaceThatFitsAndDropsIt() {
        short[] lines = new TileSet().measureText("aaa bbb ccc", w("aaa bbb c") - 1, false);
        // [0] the line count (line 0 starts at 0), then start, end and width of each line.
        assertArrayEquals(new short[] {2, 7, w("aaa bbb"), 8, 11, w("ccc")}, lines);
    }

    @Test
    public void breaksAtNewlinesAndInsideAWordTooLongForALine() {
        short[] lines = new TileSet().measureText("aaaaaaaa\n\nx", w("aaaa"), false);
        assertArrayEquals(new short[] {4, 4, w("aaaa"), 4, 8, w("aaaa"), 9, 9, 0, 10, 11, w("x")}, lines);
        // An empty text is still one (empty) line: the dialog reads the last line's entry.
        assertArrayEquals(new short[] {1, 0, 0}, new TileSet().measureText("", 100, false));
    }

    @Test
    public void vcenterAnchorsCentreTheTextOnY() {
        int h = font.getHeight();
        int step = h + 2;
        TileSet set = new TileSet();

        int[] box = ink(image(), set, 3, "HHHH");
        assertTrue("top " + box[1], box[1] >= 60 - h / 2);
        assertTrue("bottom " + box[3], box[3] <= 60 + h / 2);
        assertEquals(100, (box[0] + box[2]) / 2, 2);

        box = ink(image(), set, 6, "HHHH");
        assertTrue("bottom " + box[3], box[3] <= 60 + h / 2);
        assertEquals(100, box[0], 2);

        // A block of three lines is centred as a whole.
        Image image = image();
        set.drawWrappedString(image.getGraphics(), "HH\nHH\nHH", 100, 60, 3);
        box = box(image);
        assertTrue("top " + box[1], box[1] >= 60 - 3 * step / 2);
        assertTrue("bottom " + box[3], box[3] <= 60 + 3 * step / 2);
        assertTrue("three lines", box[3] - box[1] > 2 * step);
    }

    private static Image image() {
        Image image = Image.createImage(200, 120);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, 120);
        return image;
    }

    private static int[] ink(Image image, TileSet set, int anchor, String text) {
        set.drawText(image.getGraphics(), text, 100, 60, anchor);
        return box(image);
    }

    /** Left, top, right and bottom of the pixels that are not black. */
    private static int[] box(Image image) {
        int[] px = new int[200 * 120];
        image.getRGB(px, 0, 200, 0, 0, 200, 120);
        int[] box = {200, 120, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                box[0] = Math.min(box[0], i % 200);
                box[1] = Math.min(box[1], i / 200);
                box[2] = Math.max(box[2], i % 200);
                box[3] = Math.max(box[3], i / 200);
            }
        }
        return box;
    }
}
