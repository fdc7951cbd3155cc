import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's base Canvas: a thread that calls update() every frameTime ms and shows a persistent
 * off-screen buffer, the key model, drawing helpers on a Graphics, archives and texts, records and
 * little-endian byte helpers. All of it is static: there is one canvas.
 */
public abstract class Engine extends Canvas implements Runnable {
    /** The MIDlet, for its properties and notifyDestroyed. */
    static MIDlet midlet;
    /** The lcdui Display the canvas is put on by start(). */
    static Display display;
    private static Thread thread;

    /** The Graphics of the off-screen buffer; everything is drawn through it. */
    static Graphics gfx;
    private static Image buffer;
    /** Canvas size, read once by the constructor (the game's 240 x 302 when the canvas reports 0). */
    static int canvasWidth = Config.SCREEN_WIDTH;
    static int canvasHeight = Config.SCREEN_HEIGHT;
    /** Where the buffer sits on the canvas, and that view as {x, y, width, height}. */
    static int viewX;
    static int viewY;
    static int[] viewRect;

    /** Below 0 the loop ends and the MIDlet is destroyed. */
    static int runState;
    /** Milliseconds per frame the loop paces at. */
    static int frameTime = Config.FRAME_DELAY;
    /** Frames run so far; callers may reset it to time a screen. */
    static int frameTimer;
    /** Real milliseconds since the previous tick, clamped to 0..250. */
    static int frameDelta;
    private static long lastTick;
    /** True for one tick after start, showNotify and on the first tick: everything must be redrawn. */
    static boolean fullRepaint = true;
    /** Set when the game is hidden or paused; cleared after the next update run while shown. */
    static boolean quitRequested;
    /** 1 while the loading screen runs, -1 otherwise. */
    static int progressMode = -1;

    // Key indices: 0 none, 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 digits 0..9, 16 '*',
    // 17 '#', 18 left soft key, 19 right soft key. One bit per index.
    private static int keysHeld;
    private static int keysPressed;
    private static int keyThisTick = -1;
    // Presses since the last tick, taken over by the next tick.
    private static int pendingPressed;
    private static int pendingKey = -1;
    private static final Object keyLock = new Object();
    // Bindings made by show(): key code (or game action) -> key index.
    private static int[] boundCodes;
    private static int[] boundIndices;
    private static boolean[] boundActions;
    private static int boundCount;

    /** The current archive (whole resource file) and where each entry starts. */
    private static byte[] archive;
    private static int[] entryOffsets;
    /** Text packs: texts[pack][index]. */
    private static String[][] texts;
    /** Character encoding of the texts. */
    static String encoding = "UTF-8";
    /** Sound table (entry 0 of "/0"): one byte per sound id, 0 = none, 1 = wav, 2 = midi. */
    static byte[] soundTable;

    /**
     * Keeps the MIDlet and its Display, goes full screen and makes the off-screen buffer and the
     * key table, so the subclass can bind keys at once.
     */
    Engine(Object midlet, Object display) {
        Engine.midlet = (MIDlet) midlet;
        Engine.display = (Display) display;
        setFullScreenMode(true);
        if (getWidth() > 0 && getHeight() > 0) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
        }
        buffer = Image.createImage(canvasWidth, canvasHeight);
        gfx = buffer.getGraphics();
        viewRect = new int[] {viewX, viewY, canvasWidth, canvasHeight};
        boundCodes = new int[20];
        boundIndices = new int[20];
        boundActions = new boolean[20];
        boundCount = 0;
        flushKeys();
    }

    /** Called once after the constructor: makes the game thread. */
    public void init() {
        runState = 0;
        thread = new Thread(this);
    }

    /** Called on every startApp: shows the canvas and starts the thread if it is not running. */
    public void start() {
        display.setCurrent(this);
        synchronized (this) {
            fullRepaint = true;
        }
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    /** The MIDlet is paused (pauseApp). */
    public static void pause() {
        quitRequested = true;
    }

    /** One frame of the game. Runs on the game thread, one at a time with hide/showNotify. */
    abstract void update();

    public void run() {
        lastTick = System.currentTimeMillis();
        while (runState >= 0) {
            long start = System.currentTimeMillis();
            long delta = start - lastTick;
            frameDelta = (int) (delta < 0 ? 0 : delta > 250 ? 250 : delta);
            lastTick = start;
            tickKeys();
            synchronized (this) {
                update();
                ++frameTimer;
                fullRepaint = false;
                if (isShown()) {
                    quitRequested = false;
                }
            }
            repaint();
            serviceRepaints();
            long wait = frameTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /** Blits the off-screen buffer. */
    protected void paint(Graphics g) {
        g.drawImage(buffer, viewX, viewY, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        quitRequested = true;
    }

    protected void showNotify() {
        fullRepaint = true;
    }

    /** Restarts the frame clock, so the time spent paused does not reach the next frameDelta. */
    static void onPause() {
        lastTick = System.currentTimeMillis();
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index > 0) {
            synchronized (keyLock) {
                keysHeld |= 1 << index;
                pendingPressed |= 1 << index;
                pendingKey = index;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        synchronized (keyLock) {
            keysHeld &= ~(1 << index);
        }
    }

    /**
     * Key index of a key code: a binding made by show() first, then the digits, '*', '#' and the
     * soft keys (-6, -7), then the game actions. Digits come before getGameAction because
     * MicroEmulator maps 1, 3, 7 and 9 to GAME_A..GAME_D.
     */
    private int keyIndex(int keyCode) {
        for (int i = 0; i < boundCount; ++i) {
            if (!boundActions[i] && boundCodes[i] == keyCode) {
                return boundIndices[i];
            }
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        if (keyCode == -6) {
            return 18;
        }
        if (keyCode == -7) {
            return 19;
        }
        int action = getGameAction(keyCode);
        for (int i = 0; i < boundCount; ++i) {
            if (boundActions[i] && boundCodes[i] == action) {
                return boundIndices[i];
            }
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
        }
        return 0;
    }

    /** Binds a key code (a game action when action is true) to a key index. */
    static void show(boolean action, int code, int index) {
        boundActions[boundCount] = action;
        boundCodes[boundCount] = code;
        boundIndices[boundCount] = index;
        ++boundCount;
    }

    /** Starts a tick: the presses since the last tick become this tick's. */
    static void tickKeys() {
        synchronized (keyLock) {
            keysPressed = pendingPressed;
            keyThisTick = pendingKey;
            pendingPressed = 0;
            pendingKey = -1;
        }
    }

    /** True while key index k is down. */
    static boolean isKeyHeld(int k) {
        return (keysHeld & 1 << k) != 0;
    }

    /** True when key index k was pressed this tick. */
    static boolean isKeyPressed(int k) {
        return (keysPressed & 1 << k) != 0;
    }

    /** The key index pressed this tick, or -1; reading does not consume it. */
    static int readKey() {
        return keyThisTick;
    }

    /** Forgets every key at once: held, pressed this tick and not yet taken. */
    static void flushKeys() {
        synchronized (keyLock) {
            keysHeld = 0;
            keysPressed = 0;
            keyThisTick = -1;
            pendingPressed = 0;
            pendingKey = -1;
        }
    }

    // ---- drawing helpers ----

    static void clipArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void fillArea(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void outlineArea(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /** Sets the buffer's colour from red, green and blue. */
    static void setColor(int r, int g, int b) {
        gfx.setColor(r, g, b);
    }

    /** Fills a triangle on the buffer in the current colour. */
    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Frame of the font sheet (sprites[69]) that shows soft-key icon icon: frames 0.. are the icons. */
    static int spriteIndex(int icon) {
        return icon;
    }

    // ---- archives and texts ----

    /** The whole resource at path, or null when there is none. */
    private static byte[] readResource(String path) {
        try {
            InputStream in = Engine.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Start offsets of an archive's entries, plus its end: u16 count, count x u32 length. */
    private static int[] offsetsOf(byte[] data) {
        int count = readShort(data, 0) & 0xFFFF;
        int[] offsets = new int[count + 1];
        offsets[0] = 2 + 4 * count;
        for (int i = 0; i < count; ++i) {
            offsets[i + 1] = offsets[i] + readInt(data, 2 + 4 * i);
        }
        return offsets;
    }

    /** Entry i of an archive, a copy; null if absent. */
    private static byte[] entryOf(byte[] data, int[] offsets, int i) {
        if (data == null || i < 0 || i >= offsets.length - 1) {
            return null;
        }
        byte[] entry = new byte[offsets[i + 1] - offsets[i]];
        System.arraycopy(data, offsets[i], entry, 0, entry.length);
        return entry;
    }

    /** Makes the resource at path the current archive. */
    static void openArchive(String path) {
        archive = readResource(path);
        entryOffsets = archive == null ? null : offsetsOf(archive);
    }

    /** Opens the archive at path, whose entries first..last the caller reads. */
    static void loadResource(String path, int first, int last) {
        openArchive(path);
    }

    /** Drops the current archive. */
    static void closeArchive() {
        archive = null;
        entryOffsets = null;
    }

    /** A copy of entry i of the current archive, or null. */
    static byte[] readBytes(int i) {
        return entryOf(archive, entryOffsets, i);
    }

    /** Entry i of the current archive as little-endian shorts, or null. */
    static short[] readShortArray(int i) {
        byte[] entry = readBytes(i);
        if (entry == null) {
            return null;
        }
        short[] values = new short[entry.length / 2];
        for (int j = 0; j < values.length; ++j) {
            values[j] = readShort(entry, j * 2);
        }
        return values;
    }

    /**
     * Loads text pack pack (entry pack of the text archive at path: u16 count, then count x (u16
     * length, UTF-8 bytes)); the current archive is left as it is.
     */
    static void loadResource(String path, int pack) {
        byte[] data = readResource(path);
        if (data == null) {
            return;
        }
        int[] offsets = offsetsOf(data);
        if (texts == null || texts.length < offsets.length - 1) {
            String[][] grown = new String[offsets.length - 1][];
            if (texts != null) {
                System.arraycopy(texts, 0, grown, 0, texts.length);
            }
            texts = grown;
        }
        byte[] entry = entryOf(data, offsets, pack);
        if (entry == null) {
            return;
        }
        String[] strings = new String[readShort(entry, 0) & 0xFFFF];
        int pos = 2;
        for (int i = 0; i < strings.length; ++i) {
            int length = readShort(entry, pos) & 0xFFFF;
            try {
                strings[i] = new String(entry, pos + 2, length, encoding);
            } catch (Exception e) {
                strings[i] = new String(entry, pos + 2, length);
            }
            pos += 2 + length;
        }
        texts[pack] = strings;
    }

    /** Keeps the sound table, entry 0 of the archive at path. */
    static void loadSound(String path) {
        byte[] data = readResource(path);
        if (data != null) {
            soundTable = entryOf(data, offsetsOf(data), 0);
        }
    }

    /** Text id (pack << 10 | index); "" when it is not loaded. */
    static String getText(int id) {
        int pack = id >> 10;
        int index = id & 1023;
        if (texts == null || pack >= texts.length || texts[pack] == null || index >= texts[pack].length) {
            return "";
        }
        return texts[pack][index];
    }

    /** text with its first "%s" replaced by value (text 70 takes the MIDlet version). */
    static String insertText(String text, String value) {
        int at = text.indexOf("%s");
        if (at < 0) {
            return text;
        }
        return text.substring(0, at) + (value == null ? "" : value) + text.substring(at + 2);
    }

    /** n in three decimal digits: 10 gives "010". */
    static String formatScore(int n) {
        String digits = String.valueOf(n);
        while (digits.length() < 3) {
            digits = "0" + digits;
        }
        return digits;
    }

    // ---- records: one record per record store ----

    /** The record of store name, or null when there is none. */
    static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Makes data the record of store name. */
    static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // ---- little-endian bytes, at any offset ----

    static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | data[offset + 1] << 8);
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
    }

    static void writeValue(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    static void writeValue(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
