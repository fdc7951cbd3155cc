import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

/** The data files (src/main/resources, made by tools/mkdata.py) are there and parse as the game reads them. */
public class ResourcesTest {
    static final String[] ARCHIVES = {"/0", "/1", "/2", "/3", "/4", "/5", "/7", "/8", "/9", "/10", "/11", "/12",
        "/13", "/14", "/16", "/17", "/19", "/010"};
    static final String[] LEVELS = {"/11", "/12", "/13", "/14", "/16", "/17", "/19"};
    /** Interface texts the screens, prompts, help pages, credits and intros show. */
    static final int[] TEXTS = {6, 7, 10, 11, 16, 17, 18, 20, 21, 25, 28, 29, 30, 31, 35, 36, 37, 38, 39, 40, 41, 42,
        43, 44, 45, 46, 49, 50, 51, 52, 54, 55, 58, 59, 60, 61, 62, 64, 65, 66, 67, 69, 70, 72, 73, 74, 75, 76, 77,
        78, 80, 81, 82, 83, 84, 85, 86, 87, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 103, 106, 107,
        109, 110, 111, 112};

    static byte[] resource(String path) throws Exception {
        InputStream in = ResourcesTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static TileSet tiles(int entry) {
        byte[] data = Engine.readBytes(entry);
        assertNotNull("entry " + entry, data);
        TileSet set = new TileSet();
        set.loadData(data, 0);
        assertTrue("entry " + entry + " has frames", set.frames.length >= 6);
        return set;
    }

    /** Argument bytes of a stage command, as runScript skips them. */
    static int argBytes(int command) {
        if (command >= 100) {
            return ScriptCommands.COMMAND_ARG_SIZES[command - 100];
        }
        if (command == 22 || command == 25) {
            return 2;
        }
        if (command == 32 || command == 42) {
            return 1;
        }
        if (command >= 34 && command <= 39) {
            return ((command - 34) % 3 + 1) * 2 + (command <= 36 ? 2 : 0);
        }
        return 4;
    }

    @Test
    public void everyArchiveIsThereWithAConsistentEntryTable() throws Exception {
        for (String path : ARCHIVES) {
            byte[] data = resource(path);
            int count = Engine.readShort(data, 0) & 0xFFFF;
            int end = 2 + 4 * count;
            for (int i = 0; i < count; ++i) {
                end += Engine.readInt(data, 2 + 4 * i);
            }
            assertEquals(path, data.length, end);
        }
    }

    @Test
    public void artParsesAsTileSets() throws Exception {
        Engine.openArchive("/4");
        tiles(0);
        Engine.openArchive("/2");
        assertTrue("soft-key icons", tiles(0).frames.length >= 9 * 6);
        assertTrue("glyph table", Engine.readShortArray(2).length > 0);
        Engine.openArchive("/5");
        tiles(0);
        assertNotNull("PNG", ImageIO.read(new ByteArrayInputStream(Engine.readBytes(1))));
        Engine.openArchive("/8");
        for (int i = 0; i < 4; ++i) {
            new TileSet().loadData(0, Engine.readBytes(i));
        }
        Engine.openArchive("/10");
        for (int level = 0; level < 7; ++level) {
            tiles(new int[] {1, 1, 9, 19, 13, 13, 9}[level]);
        }
        // "/7": slot i = entry i; the sequences the objects and the message panel (13: 26) play.
        Engine.openArchive("/7");
        int[][] sequences = {{6, 6}, {9, 10}, {10, 7}, {11, 7}, {12, 1}, {13, 27}, {21, 15}, {31, 1}, {66, 1}};
        for (int slot = 0; slot < 67; ++slot) {
            tiles(slot);
        }
        for (int[] s : sequences) {
            assertTrue("slot " + s[0], tiles(s[0]).sequences.length >= s[1]);
        }
        Engine.closeArchive();
    }

    @Test
    public void soundsThatPlayExist() throws Exception {
        Engine.openArchive("/0");
        byte[] table = Engine.readBytes(0);
        assertEquals(48, table.length);
        Engine.openArchive("/3");
        for (int id : new int[] {0, 2, 5, 6, 7, 23, 37, 38}) {
            assertEquals("sound " + id, 1, table[id]);
            assertEquals("RIFF", new String(Engine.readBytes(id), 0, 4, "US-ASCII"));
        }
        Engine.closeArchive();
    }

    @Test
    public void interfaceTextsExist() {
        Engine.loadResource("/010", 0);
        for (int id : TEXTS) {
            assertTrue("text " + id, Engine.getText(id).length() > 0);
        }
        assertTrue(Engine.getText(70).indexOf("%s") >= 0);
    }

    /** Walks each level pack as parseScript, parseStageData and loadMapData read it. */
    @Test
    public void levelsParse() {
        for (int level = 0; level < LEVELS.length; ++level) {
            Engine.loadResource("/010", level + 1);
            Engine.openArchive(LEVELS[level]);
            String at = LEVELS[level];
            byte[] objects = Engine.readBytes(0);
            int k = 0;
            boolean player = false;
            while (k < objects.length) {
                int type = objects[k] & 0xFF;
                player |= type == 1;
                k += type == 18 || type == 20 ? 3 : 7;
                k += 1 + 2 * (objects[k] & 0xFF);
            }
            assertTrue(at + " player", player);
            assertEquals(at + " object records", objects.length, k);
            byte[] stages = Engine.readBytes(1);
            int dialogs = 0;
            k = 1;
            for (int s = 0; s < stages[0]; ++s) {
                int tracks = stages[k + 2];
                k += 5;
                for (int t = 0; t < tracks; ++t) {
                    int type = stages[k];
                    k += type == 2 || type == 3 ? 4 : 2;
                    int keys = Engine.readShort(stages, k);
                    k += 2;
                    for (int f = 0; f < keys; ++f) {
                        int commands = stages[k + 2];
                        k += 3;
                        for (int c = 0; c < commands; ++c) {
                            int command = stages[k++];
                            if (command == 105) {
                                ++dialogs;
                                for (int id = Engine.readShort(stages, k + 2); id <= Engine.readShort(stages, k + 4); ++id) {
                                    char speaker = Engine.getText((level + 1) << 10 | id).charAt(0);
                                    assertTrue(at + " label " + id, speaker >= '0' && speaker <= '4');
                                }
                            } else if (command == 108) {
                                assertTrue(at + " text", Engine.getText((level + 1) << 10 | Engine.readShort(stages, k)).length() > 0);
                            }
                            k += argBytes(command);
                        }
                    }
                }
            }
            assertEquals(at + " stage data", stages.length, k);
            assertTrue(at + " dialog", dialogs > 0);
            byte[] size = Engine.readBytes(14);
            byte[] grid = Engine.readBytes(15);
            assertEquals(at + " tile grid", Engine.readShort(size, 0) * Engine.readShort(size, 2), grid.length);
            assertTrue(at + " solid ground", grid[grid.length - 1] >= 20);
            byte[] layer = Engine.readBytes(5);
            int cells = Engine.readShort(layer, 0) * Engine.readShort(layer, 2);
            assertEquals(at + " layer map", 4 + cells, layer.length);
            assertEquals(at + " layer flags", cells, Engine.readBytes(6).length);
        }
        Engine.closeArchive();
    }
}
