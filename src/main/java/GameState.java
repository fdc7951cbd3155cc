import javax.microedition.lcdui.Graphics;

/**
 * The game-object system. An object is an Object[]: [0] int[] fields, [1] next and [2] previous in
 * its list, [5] int[] per-type data, [6] int[] creation args {id, x, y, anim, flags16, flags17,
 * params...}, [7] Object[][] links, [8] int[] box {left, top, right, bottom}, [9] Camera.
 * Fields: [0], [1] previous x, y; [2], [3] last move; [4] follow-up animation (0xFADEBEAD = none);
 * [5] type; [6] id; [7], [8] x, y in pixels; [9] health (a mine's fuse deadline); [10], [11] the
 * walking direction in 16.16; [12], [13] velocity in 1/256 px per tick; [14], [15] position in
 * 1/256 px; [16] engine flags; [17] the type's option bits; [18] state (0x10000 multiples,
 * 0x70000 = the player is dead); [19] sub-state; [20] fade; [21] ticks and [22] ms in the
 * sub-state. Flags in [16]: 1 faces left, 2 sequence end reported, 0x20 hidden, 0x100 always
 * update, 0x400 not updated this tick, 0x800 stop request, 0x1000 done, 0x2000 dying, 0x4000 one
 * more tick, 0x8000 selected zone, 0x10000 held by the script this tick, 0x40000 gravity, 0x80000
 * stopped by solid tiles, 0x200000 made at run time (not saved), 0x400000 no follow-up.
 * The types are listed in data/types.txt; the levels in data/levels/ show their creation args.
 */
final class GameState {
    /** Marks "no follow-up animation" in field [4]. */
    static final int NONE = 0xFADEBEAD;
    /** The player's walking speed, 1/256 px per tick. */
    static final int PLAYER_WALK = 768;
    /** The player's upward speed when a jump starts (about 108 px high), 1/256 px per tick. */
    static final int PLAYER_JUMP = 4608;
    /** Health of one heart in the status bar. */
    static final int HEART = 80;

    /** [0] removed objects, [1] the level's objects, [2] the typed records (18, 20); newest first. */
    static Object[][] spriteLists = new Object[3][];
    /** The live objects that may act: those of the current area and the ones that always update; null ends it. */
    static Object[][] candidateSprites = new Object[256][];
    /** This tick's candidates near the view; null ends it. */
    static Object[][] cachedSprites = new Object[128][];
    /** The candidates that act this tick (GameScreen fills it from cachedSprites); null ends it. */
    static Object[][] activeSprites = new Object[128][];
    /** Draw order of this tick's objects with a sprite, the player last; null ends it. */
    static Object[][] layerBuckets = new Object[128][];
    /** Ids of the level's rooms (mode-0 camera zones without option 256); -1 ends it. */
    static int[] roomIds = new int[32];
    /** Offset tables built by loader step 37 from MapConstants: data ints and link slots per type. */
    static byte[] primaryOffsets;
    static byte[] secondaryOffsets;
    /** "/1" entry 0: per type, the box around the anchor (left, top, right, bottom). */
    static short[] boxOffsets;
    /** "/1" entry 1: per type, the starting health (a mine's fuse in ms). */
    static short[] startHealth;
    /** Sender of the message being handled; releaseTarget drops it at the end of the tick. */
    static Object[] lastTarget;
    /** Tiles on a line, filled by UnitController.computePath. */
    static int[] pathBuffer = new int[64];

    /** Key indices GameScreen assigns before each mapping; keyZero is the 0 key. */
    static int keyUpLeft;
    static int keyDownLeft;
    static int keyDownRight;
    static int keyUpRight;
    static int keyUp;
    static int keyDown;
    static int keyZero = 6;
    /** The key booleans GameScreen maps every tick (held or pressed, see handleStateEvent). */
    static boolean upHeld;
    static boolean downHeld;
    static boolean upPressed;
    static boolean downPressed;
    static boolean zeroPressed;
    static boolean zeroHeld;
    static boolean upLeftHeld;
    static boolean upRightHeld;
    static boolean upLeftPressed;
    static boolean upRightPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean fireHeld;
    static boolean firePressed;
    static boolean downLeftPressed;
    static boolean downRightPressed;
    static boolean downLeftHeld;
    static boolean downRightHeld;
    /** Set to spend the next tick without keys (the key booleans are cleared instead of mapped). */
    static boolean cycleEnabled;
    /** Cleared when a game starts; nothing sets it yet. */
    static boolean busy2;
    /** Cleared before the script runs on type-2 levels. */
    static int keyAction;
    /** Type-2 levels' values kept in the checkpoint (key buffer offsets 27-43). */
    static int keyState;
    static boolean forceRefresh;
    static boolean audioOn;
    static boolean canAttack;
    static boolean flagD;
    static boolean flagE;
    static int maxSize;
    static int seedValue;
    static long UNSET_VALUE;

    /** Ticks the lost hearts blink in the status bar. */
    static int heartBlinkTicks;
    /** While set, the player is drawn every other frame. */
    static boolean isBlinking;
    /** Vertical direction refreshHeading found: 1 down or still, -1 up. */
    static int dirSign = 1;
    /** Set by UnitController.computeHeading: the object stands on ground. */
    static boolean flag;
    /** Tiles computeHeading last probed around the player. */
    static int lastTileCenter;
    static int lastTileFoot;
    static int lastTileLeft;
    static int lastTileRight;

    /** The chosen track 0..2. */
    static int currentTrackIndex;
    /** The checkpoint header: 64 bytes, saved as NOVA_RECORD. */
    static byte[] keyBuffer;
    /** Direction of the pending area change (state 27): positive down through the floor, else up. */
    static int areaChangeDirection;
    /** Set while state 27 runs the area change. */
    static boolean areaChanging;
    /** Retries taken at the retry prompt. */
    static int retryCount;

    // ---- creation and lists ----

    /**
     * Makes an object of type from its creation args, links it first in spriteLists[1] and among
     * the candidates; the player (type 1) becomes GameScreen.entities.
     */
    static Object[] createObject(int type, int[] args) {
        Object[] o = new Object[10];
        int[] f = new int[23];
        o[0] = f;
        o[6] = args;
        f[5] = type;
        f[6] = args[0];
        int n = SpriteEngine.getTableY(type, 16);
        if (n > 0)
            o[5] = new int[n];
        o[7] = new Object[SpriteEngine.linkSlot(type, 16)][];
        o[8] = new int[4];
        int slot = type < MapConstants.typeToSlot.length ? MapConstants.typeToSlot[type] : -1;
        if (slot >= 0 && GameScreen.sprites[slot] != null)
            o[9] = new Camera(GameScreen.sprites[slot], -1, 0);
        startObject(o);
        link(o, 1);
        addCandidate(o);
        if (type == 1)
            GameScreen.entities = o;
        return o;
    }

    /** Makes an object the code needs (500, 501) like createObject, starting in state 1. */
    static Object[] createObjectWithState(int type, int[] args) {
        Object[] o = createObject(type, args);
        ((int[]) o[0])[18] = 0x10000;
        return o;
    }

    /** Makes a typed record (18, 20) {id, value...} in spriteLists[2]; its value is kept in [16]. */
    static Object[] createTyped(int type, int[] args) {
        Object[] o = new Object[10];
        int[] f = new int[23];
        o[0] = f;
        o[6] = args;
        f[5] = type;
        f[6] = args[0];
        f[16] = args.length > 1 ? args[1] : 0;
        link(o, 2);
        return o;
    }

    /**
     * Puts an object in the state its creation args give: position, flags, health, data (params
     * from args[6] on), first sequence; velocities, state and timers at 0.
     */
    private static void startObject(Object[] o) {
        int[] f = (int[]) o[0];
        int[] args = (int[]) o[6];
        for (int i = 9; i < f.length; i++)
            f[i] = 0;
        f[4] = NONE;
        f[16] = args[4];
        f[17] = args[5];
        f[9] = getMaxHealth(o);
        int[] data = (int[]) o[5];
        for (int i = 0; data != null && i < data.length; i++)
            data[i] = i + 6 < args.length ? args[i + 6] : 0;
        setPosition(o, args[1], args[2]);
        f[0] = f[7];
        f[1] = f[8];
        f[2] = f[3] = 0;
        if (o[9] != null && args[3] >= 0)
            resetAnimation(o, args[3]);
    }

    /** Links o first in spriteLists[list]. */
    private static void link(Object[] o, int list) {
        Object[] head = spriteLists[list];
        o[1] = head;
        o[2] = null;
        if (head != null)
            head[2] = o;
        spriteLists[list] = o;
    }

    /** Adds o at the end of the candidates, when there is room. */
    private static void addCandidate(Object[] o) {
        int i = 0;
        while (candidateSprites[i] != null)
            i++;
        if (i < candidateSprites.length - 1) {
            candidateSprites[i] = o;
            candidateSprites[i + 1] = null;
        }
    }

    /**
     * Unlinks o from spriteLists[list] into the removed objects (spriteLists[0]) and drops it from
     * the candidates.
     */
    static void removeSprite(Object[] o, int list) {
        Object[] prev = (Object[]) o[2];
        Object[] next = (Object[]) o[1];
        if (prev != null)
            prev[1] = next;
        else if (spriteLists[list] == o)
            spriteLists[list] = next;
        if (next != null)
            next[2] = prev;
        link(o, 0);
        int j = 0;
        for (int i = 0; i < candidateSprites.length && candidateSprites[i] != null; i++) {
            if (candidateSprites[i] != o)
                candidateSprites[j++] = candidateSprites[i];
        }
        candidateSprites[j] = null;
    }

    /** Forgets the level's per-level state: rooms, the selected zone, the per-tick lists. */
    static void resetAll() {
        roomIds[0] = -1;
        GameScreen.enemyNode = null;
        lastTarget = null;
        candidateSprites[0] = null;
        cachedSprites[0] = null;
        activeSprites[0] = null;
        layerBuckets[0] = null;
    }

    /** Empties the object list and the typed records; there is no player any more. */
    static void flushLists() {
        spriteLists[1] = null;
        spriteLists[2] = null;
        GameScreen.entities = null;
    }

    /** Drops the removed objects. */
    static void resetPools() {
        spriteLists[0] = null;
    }

    /** Drops every object of the level that is being left. */
    static void releaseObjects() {
        flushLists();
        resetPools();
        resetAll();
    }

    /** Clears the per-run state before a game starts or is restored. */
    static void resetState() {
        SpriteEngine.resetFlags();
        cycleEnabled = false;
        heartBlinkTicks = 0;
        isBlinking = false;
        lastTarget = null;
        areaChangeDirection = 0;
        areaChanging = false;
    }

    /**
     * Reads the type tables of "/1" (opened by loader step 37): entry 0 the boxes, entry 1 the
     * starting health of each type.
     */
    static void buildLookup() {
        boxOffsets = Engine.readShortArray(0);
        startHealth = Engine.readShortArray(1);
    }

    /**
     * Makes the room that holds the player the selected zone (GameScreen.enemyNode), when the
     * player is in one.
     */
    static void findTarget() {
        int[] p = (int[]) GameScreen.entities[0];
        for (int i = 0; i < roomIds.length && roomIds[i] != -1; i++) {
            Object[] zone = SpriteEngine.findSpriteById(roomIds[i]);
            if (zone != null && isWalkable(p[7], p[8], (int[]) zone[8])) {
                if (GameScreen.enemyNode != null)
                    clearSelection();
                // Marked only: the callers rebuild the candidates, and no checkpoint is taken here.
                GameScreen.enemyNode = zone;
                setFlag(zone, 0x8000);
                return;
            }
        }
    }

    /**
     * Rebuilds the candidates: the live objects that always update or whose box meets the selected
     * zone (all live objects when no zone is selected), in list order.
     */
    static void buildVisibleList() {
        Object[] zone = GameScreen.enemyNode;
        int n = 0;
        for (Object[] o = spriteLists[1]; o != null && n < candidateSprites.length - 1; o = (Object[]) o[1]) {
            if (zone == null || o == GameScreen.entities || testFlag(o, 0x100)
                    || rectsOverlap((int[]) o[8], (int[]) zone[8]))
                candidateSprites[n++] = o;
        }
        candidateSprites[n] = null;
    }

    /**
     * Picks this tick's candidates: those that always update, the selected zone and those within a
     * screen's margin of the view; the others are marked not updated (0x400). Also orders the ones
     * with a sprite for drawing, the player last.
     */
    static void buildCandidateList() {
        int[] v = GameScreen.choiceSlots;
        int m = 60;
        int n = 0;
        for (int i = 0; i < candidateSprites.length && candidateSprites[i] != null; i++) {
            Object[] o = candidateSprites[i];
            int[] box = (int[]) o[8];
            if (testFlag(o, 0x100 | 0x8000) || box[0] < v[2] + m && box[2] > v[0] - m
                    && box[1] < v[3] + m && box[3] > v[1] - m) {
                clearFlag(o, 0x400);
                if (n < cachedSprites.length - 1)
                    cachedSprites[n++] = o;
            } else {
                setFlag(o, 0x400);
            }
        }
        cachedSprites[n] = null;
        Object[] player = GameScreen.entities;
        int d = 0;
        for (int i = 0; i < n; i++) {
            if (cachedSprites[i][9] != null && cachedSprites[i] != player)
                layerBuckets[d++] = cachedSprites[i];
        }
        if (player != null && player[9] != null)
            layerBuckets[d++] = player;
        layerBuckets[d] = null;
    }

    /** Object whose link slot points at o (for example one o spawned), nearest to o; null if none. */
    static Object[] findSpriteNear(Object[] o, int slot) {
        int[] f = (int[]) o[0];
        Object[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Object[] s = spriteLists[1]; s != null; s = (Object[]) s[1]) {
            Object[][] links = (Object[][]) s[7];
            if (s == o || slot >= links.length || links[slot] != o || testFlag(s, 0x1000 | 0x2000))
                continue;
            int[] g = (int[]) s[0];
            int dist = approxDistance(g[7] - f[7], g[8] - f[8]);
            if (dist < bestDist) {
                bestDist = dist;
                best = s;
            }
        }
        return best;
    }

    /**
     * Makes a run-time object (not saved) of type at x, y playing anim, linked to its owner in
     * slot 0, and starts it.
     */
    static Object[] spawnAt(Object[] owner, int x, int y, int type, int anim) {
        Object[] o = createObject(type, new int[] {0, x, y, anim, 0x200000 | 0x100, 0});
        ((Object[][]) o[7])[0] = owner;
        SpriteEngine.updateState(o, -1, 0, 0);
        return o;
    }

    /** Shows effect kind (an effect object, type 5, playing sequence kind) where o stands. */
    static void startEffect(Object[] o, int kind) {
        int[] f = (int[]) o[0];
        spawnAt(o, f[7], f[8], 5, kind);
    }

    // ---- flags ----

    /** True when any of bits is set in the engine flags [16]. */
    static boolean testFlag(Object[] o, int bits) {
        return (((int[]) o[0])[16] & bits) != 0;
    }

    static void setFlag(Object[] o, int bits) {
        ((int[]) o[0])[16] |= bits;
    }

    static void clearFlag(Object[] o, int bits) {
        ((int[]) o[0])[16] &= ~bits;
    }

    /** True when any of bits is set in the option bits [17]. */
    static boolean hasFlag(Object[] o, int bits) {
        return (((int[]) o[0])[17] & bits) != 0;
    }

    static void setFlags(Object[] o, int bits) {
        ((int[]) o[0])[17] |= bits;
    }

    static void clearFlags(Object[] o, int bits) {
        ((int[]) o[0])[17] &= ~bits;
    }

    /** Sets or clears the stop request (0x800): the next tick the object gets event 11 instead. */
    static void set2048(Object[] o, boolean on) {
        if (on)
            setFlag(o, 0x800);
        else
            clearFlag(o, 0x800);
    }

    static boolean isStopped(Object[] o) {
        return testFlag(o, 0x800);
    }

    /** Marks the object as held by the script for this tick: its handler and velocity rest. */
    static void setScripted(Object[] o, boolean on) {
        if (on)
            setFlag(o, 0x10000);
        else
            clearFlag(o, 0x10000);
    }

    /** Shows (active) or hides the object. */
    static void setActive(Object[] o, boolean active) {
        if (active)
            clearFlag(o, 0x20);
        else
            setFlag(o, 0x20);
    }

    /** Faces left for a negative direction, right otherwise. */
    static void setDirection(Object[] o, int direction) {
        if (direction < 0)
            setFlag(o, 1);
        else
            clearFlag(o, 1);
    }

    /** Sets the movement for the next ticks: with gravity, stopped by solid tiles. */
    static void setMoving(Object[] o, boolean gravity, boolean solid) {
        if (gravity)
            setFlag(o, 0x40000);
        else
            clearFlag(o, 0x40000);
        if (solid)
            setFlag(o, 0x80000);
        else
            clearFlag(o, 0x80000);
    }

    // ---- position, velocity, health ----

    /** Puts the object at x (pixels), its box with it. */
    static void setX(Object[] o, int x) {
        int[] f = (int[]) o[0];
        f[7] = x;
        f[14] = x << 8;
        SpriteEngine.updatePosition(o);
    }

    static void setY(Object[] o, int y) {
        int[] f = (int[]) o[0];
        f[8] = y;
        f[15] = y << 8;
        SpriteEngine.updatePosition(o);
    }

    static void setPosition(Object[] o, int x, int y) {
        setX(o, x);
        setY(o, y);
    }

    /** Puts the object at x, y given in 1/256 px. */
    static void setPos(Object[] o, int x, int y) {
        int[] f = (int[]) o[0];
        f[14] = x;
        f[15] = y;
        f[7] = x >> 8;
        f[8] = y >> 8;
        SpriteEngine.updatePosition(o);
    }

    /** Moves the object sideways by the distance from edge of its box to the edge it must meet. */
    static void alignEdge(Object[] o, int edge, int boxEdge) {
        setX(o, ((int[]) o[0])[7] + edge - boxEdge);
    }

    static void setVelX(Object[] o, int v) {
        ((int[]) o[0])[12] = v;
    }

    static void setVelY(Object[] o, int v) {
        ((int[]) o[0])[13] = v;
    }

    /** Zeroes the velocity. */
    static void stop(Object[] o) {
        int[] f = (int[]) o[0];
        f[12] = 0;
        f[13] = 0;
    }

    /** Sets the walking direction (16.16): 0x10000, 0 is level ground. */
    static void setSpeed(Object[] o, int x, int y) {
        int[] f = (int[]) o[0];
        f[10] = x;
        f[11] = y;
    }

    /** Zeroes the walking direction and the velocity. */
    static void resetOffsets(Object[] o) {
        int[] f = (int[]) o[0];
        f[10] = f[11] = f[12] = f[13] = 0;
    }

    /** True when the object moved last tick. */
    static boolean isMoving(Object[] o) {
        int[] f = (int[]) o[0];
        return f[2] != 0 || f[3] != 0;
    }

    /** True when the object did not move last tick: it has come to rest. */
    static boolean isArrived(Object[] o) {
        return !isMoving(o);
    }

    /**
     * Steers the velocity toward x, y (1/256 px) on the axes asked for: at most speed per tick,
     * changing by at most accel per tick.
     */
    static void moveToward(Object[] o, int x, int y, int speed, int accel, boolean onX, boolean onY) {
        int[] f = (int[]) o[0];
        if (onX)
            f[12] += clamp(clamp(x - f[14], speed) - f[12], accel);
        if (onY)
            f[13] += clamp(clamp(y - f[15], speed) - f[13], accel);
    }

    /**
     * Moves the object straight toward x, y (1/256 px) by at most step per tick on the axes asked
     * for; true once it is there.
     */
    static boolean canMove(Object[] o, int x, int y, int step, boolean onX, boolean onY) {
        int[] f = (int[]) o[0];
        int nx = onX ? f[14] + clamp(x - f[14], step) : f[14];
        int ny = onY ? f[15] + clamp(y - f[15], step) : f[15];
        setPos(o, nx, ny);
        return (!onX || nx == x) && (!onY || ny == y);
    }

    private static int clamp(int v, int limit) {
        return v > limit ? limit : v < -limit ? -limit : v;
    }

    /** Scales the velocity by the percentage in data [5][2] (a chaser slows as it closes in). */
    static void updateMovement(Object[] o) {
        int[] f = (int[]) o[0];
        int percent = ((int[]) o[5])[2];
        f[12] = f[12] * percent / 100;
        f[13] = f[13] * percent / 100;
    }

    /** Stops the object once its sequence has played. */
    static void stopIfDone(Object[] o) {
        if (isDone(o))
            stop(o);
    }

    /** The object is done for good: no more ticks, not drawn, saved as done. */
    static void stopMoving(Object[] o) {
        setFlag(o, 0x1000);
    }

    /** The object the path link (group column 5) points at: the next waypoint. */
    static Object[] getSelected(Object[] o) {
        return ((Object[][]) o[7])[SpriteEngine.linkSlot(((int[]) o[0])[5], 5)];
    }

    /** Y in pixels of a waypoint or other linked object. */
    static int getTableY(Object[] o) {
        return ((int[]) o[0])[8];
    }

    /** True when the player stands on o (its link of group column 3). */
    static boolean isPlayerControlled(Object[] o) {
        Object[] p = GameScreen.entities;
        return ((Object[][]) p[7])[SpriteEngine.linkSlot(((int[]) p[0])[5], 3)] == o;
    }

    /** True for the player's sub-states that can't be carried: 4 and up (hurt, dying). */
    static boolean isBusy(int subState) {
        return subState >= 4;
    }

    static int getCenterX(Object[] o) {
        int[] box = (int[]) o[8];
        return (box[0] + box[2]) / 2;
    }

    static int getHealth(Object[] o) {
        return ((int[]) o[0])[9];
    }

    /** The type's starting health ("/1" entry 1); 0 for types without a row. */
    static int getMaxHealth(Object[] o) {
        int type = ((int[]) o[0])[5];
        return type < startHealth.length ? startHealth[type] : 0;
    }

    /** Ms left of a mine's fuse: its deadline [9] minus the ms it has spent. */
    static int computeTimer(Object[] o) {
        int[] f = (int[]) o[0];
        return f[9] - f[22];
    }

    /** Sets the ms left of the fuse. */
    static void setTimer(Object[] o, int ms) {
        int[] f = (int[]) o[0];
        f[9] = f[22] + ms;
    }

    /** Starts the fuse again at its full length. */
    static void resetTimer(Object[] o) {
        setTimer(o, getMaxHealth(o));
    }

    static int getFade(Object[] o) {
        return ((int[]) o[0])[20];
    }

    static void setFade(Object[] o, int fade) {
        ((int[]) o[0])[20] = fade;
    }

    // ---- geometry ----

    /** True when the point lies in the box. */
    static boolean isWalkable(int x, int y, int[] box) {
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    static boolean rectsOverlap(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** True when the box meets the camera view. */
    static boolean isVisible(int[] box) {
        return rectsOverlap(box, GameScreen.choiceSlots);
    }

    /** True when the box lies on a solid tile. */
    static boolean isBlocked(int[] box) {
        return SpriteEngine.hitsTile(box[0], box[1], box[2], box[3]);
    }

    /** Distance without a square root: the longer side plus 3/8 of the shorter. */
    static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
    }

    /** Refreshes the box and sets dirSign from the last vertical move. */
    static void refreshHeading(Object[] o) {
        SpriteEngine.updatePosition(o);
        dirSign = ((int[]) o[0])[3] >= 0 ? 1 : -1;
    }

    // ---- sub-states and messages ----

    /**
     * Enters sub-state action when the handler allows it (event 1 with the old and the new
     * sub-state), then sends the entry (event 2).
     */
    static void setAction(Object[] o, int action) {
        int[] f = (int[]) o[0];
        if (SpriteEngine.updateState(o, 1, f[19], action))
            moveTo(o, f[18], action);
    }

    /** Sets state and enters sub-state action without asking: counters at 0, then event 2. */
    static void moveTo(Object[] o, int state, int action) {
        int[] f = (int[]) o[0];
        f[18] = state;
        f[19] = action;
        f[21] = 0;
        f[22] = 0;
        SpriteEngine.updateState(o, 2, action, 0);
    }

    /**
     * Sends message event with a, b to o's handler from the object from (lastTarget while it is
     * handled); c is not passed on, the handlers take two values. Returns the handler's answer.
     */
    static boolean sendEvent(Object[] o, int event, int a, int b, int c, Object[] from) {
        lastTarget = from;
        return SpriteEngine.updateState(o, event, a, b);
    }

    /** A trigger fires at an object: sends it the trigger's message (args[11]). */
    static void handleSprite(Object[] target, Object[] trigger) {
        sendEvent(target, ((int[]) trigger[6])[11], 0, 0, 0, trigger);
    }

    /** True when the object with this id is alive as asked (not dead, done or removed). */
    static boolean isPathClear(int id, boolean alive) {
        Object[] o = SpriteEngine.findSpriteById(id);
        return (o != null && !testFlag(o, 0x1000 | 0x2000)) == alive;
    }

    /**
     * The player has entered a room (the zone's handler made it GameScreen.enemyNode): marks it,
     * makes its area's objects the candidates and, during play and while the player lives, saves
     * the checkpoint there.
     */
    static void select() {
        setFlag(GameScreen.enemyNode, 0x8000);
        buildVisibleList();
        if (GameScreen.state == 17 && ((int[]) GameScreen.entities[0])[18] != 0x70000)
            saveCheckpoint();
    }

    /**
     * Saves the checkpoint that playScript(true) restores (retry at prompt 69, "continue"): the
     * key buffer header (s16 at 0 nonzero = saved, 2 x, 4 y, 6 health, 10 shown = 1; for type-2
     * levels 27..43 their flags), the level's objects with an id but the player through
     * writeEntity, in list order as the restore reads them, and the typed records through
     * writeSoundRecord; then the records NOVA_RECORD, NOVA_ACTOR and NOVA_MESSAGE.
     */
    static void saveCheckpoint() {
        byte[] k = keyBuffer;
        Object[] player = GameScreen.entities;
        int[] p = (int[]) player[0];
        for (int i = 0; i < k.length; i++)
            k[i] = 0;
        Engine.writeValue(k, 0, (short) 1);
        Engine.writeValue(k, 2, (short) p[7]);
        Engine.writeValue(k, 4, (short) p[8]);
        Engine.writeValue(k, 6, (short) p[9]);
        Engine.writeValue(k, 10, (short) (testFlag(player, 0x20) ? 0 : 1));
        Engine.writeValue(k, 27, (short) (forceRefresh ? 1 : 0));
        Engine.writeValue(k, 29, (short) keyState);
        Engine.writeValue(k, 31, (short) (audioOn ? 1 : 0));
        Engine.writeValue(k, 33, (short) (canAttack ? 1 : 0));
        Engine.writeValue(k, 35, (short) (flagD ? 1 : 0));
        Engine.writeValue(k, 41, (short) (flagE ? 1 : 0));
        Engine.writeValue(k, 43, (short) maxSize);
        GameScreen.resetDataBuffer();
        for (Object[] o = spriteLists[1]; o != null; o = (Object[]) o[1]) {
            if (((int[]) o[0])[6] > 0 && o != player)
                GameScreen.writeEntity(o);
        }
        GameScreen.resetSoundBuffer();
        for (Object[] o = spriteLists[2]; o != null; o = (Object[]) o[1])
            GameScreen.writeSoundRecord(o);
        GameScreen.saveRecords();
    }

    /** Unmarks the selected zone. */
    static void clearSelection() {
        clearFlag(GameScreen.enemyNode, 0x8000);
    }

    // ---- animation (the Camera in slot 9) ----

    /** The sequence playing. */
    static int getAnimation(Object[] o) {
        return ((Camera) o[9]).kind;
    }

    /** Plays sequence repeating; nothing changes if it already plays. */
    static void setState(Object[] o, int sequence) {
        Camera c = (Camera) o[9];
        if (c.kind != sequence)
            clearFlag(o, 2);
        c.setSequence(sequence, 0);
    }

    /**
     * Starts sequence from its first step (also when it already plays), loops times (0:
     * repeating); its end is then reported as event 6.
     */
    static void setAnim(Object[] o, int sequence, int loops) {
        Camera c = (Camera) o[9];
        c.setSequence(-1, 0);
        c.setSequence(sequence, loops);
        clearFlag(o, 2);
    }

    /** Starts sequence again from its first step, repeating, with no follow-up. */
    static void resetAnimation(Object[] o, int sequence) {
        ((int[]) o[0])[4] = NONE;
        setAnim(o, sequence, 0);
    }

    /**
     * Plays sequence once, then the follow-up: sequence next >>> 16 played loops times (0:
     * repeating); field [4] keeps next | loops until then.
     */
    static void setAnimation(Object[] o, int sequence, int next, int loops) {
        ((int[]) o[0])[4] = next | loops;
        clearFlag(o, 0x400000);
        setAnim(o, sequence, 1);
    }

    /** Shows step v of the sequence playing. */
    static void setFrame(Object[] o, int v) {
        ((Camera) o[9]).setFrame(v);
        clearFlag(o, 2);
    }

    /** True when the sequence has played all its plays. */
    static boolean isDone(Object[] o) {
        return ((Camera) o[9]).isDone();
    }

    /**
     * Advances the sequence by ms. When it has played out, the follow-up starts, or else the
     * handler is told once (event 6, a = the sequence).
     */
    static void animate(Object[] o, int ms) {
        Camera c = (Camera) o[9];
        if (c == null)
            return;
        c.advance(ms);
        if (!c.isDone() || testFlag(o, 2))
            return;
        int[] f = (int[]) o[0];
        if (f[4] != NONE && !testFlag(o, 0x400000)) {
            int next = f[4];
            f[4] = NONE;
            setAnim(o, next >>> 16, next & 0xffff);
            return;
        }
        setFlag(o, 2);
        SpriteEngine.updateState(o, 6, c.kind, 0);
    }

    // ---- the tick ----

    /**
     * One tick of an object: its handler's tick (event 0) and its velocity, unless the script
     * holds it this tick; then its sequence, box and sub-state counters.
     */
    static void prepareState(Object[] o) {
        int[] f = (int[]) o[0];
        f[0] = f[7];
        f[1] = f[8];
        if (!testFlag(o, 0x10000)) {
            SpriteEngine.updateState(o, 0, 0, 0);
            SpriteEngine.applyVelocity(o);
        }
        clearFlag(o, 0x10000);
        f[2] = f[7] - f[0];
        f[3] = f[8] - f[1];
        animate(o, Engine.frameDelta);
        SpriteEngine.updatePosition(o);
        f[21]++;
        f[22] += Engine.frameDelta;
    }

    /** Drops the message sender at the end of the tick. */
    static void releaseTarget() {
        lastTarget = null;
    }

    /**
     * End of a tick: the heart blink counts down, the camera takes this tick's requests, and the
     * camera anchor's follow request is posted for the next tick (zones clamp it then).
     */
    static void updateEffects() {
        if (heartBlinkTicks > 0)
            heartBlinkTicks--;
        GameScreen.updateCameraTick();
        int[] a = (int[]) GameScreen.cachedObjects[0];
        GameScreen.setCameraParams(a[7], a[8], 28, 0, 0);
    }

    /** End of a tick the script holds: no keys reach the player, the camera takes the script's requests. */
    static void updateInputToggles() {
        SpriteEngine.resetFlags();
        GameScreen.updateCameraTick();
    }

    // ---- handlers of the engine's own types ----

    /**
     * The player (type 1). Keys (the booleans handleStateEvent maps): left / right held walk
     * (leftHeld, rightHeld), up held or pressed jumps from the ground (upHeld, upPressed), fire
     * pressed strikes (firePressed). [18] is 0x10000 on the ground, 0x20000 in the air, 0x70000
     * dead; sub-states [19]: 0 stand, 1 walk, 2 jump, 3 fall, 4 hurt, 5 dying, each playing the
     * sequence of its number (4 and up are busy, isBusy; -1 asks for a new pick). Messages
     * 1001-1003 hurt it by a (one heart when a is 0); then the lost hearts (heartBlinkTicks) and
     * the player (isBlinking) blink, and it can't be hurt meanwhile (a chaser flying at it sends
     * 1001 on touching, a mine 1003). With no health left it dies: [18] 0x70000, and about a second
     * later the retry prompt (state 24).
     */
    static boolean updatePlayer(Object[] o, int event, int a, int b) {
        int[] f = (int[]) o[0];
        switch (event) {
            case -1:
            case -2:
                // A restore writes [7], [8] only, so the 1/256 position is taken from them.
                setPosition(o, f[7], f[8]);
                setFlag(o, 0x100);
                setMoving(o, true, true);
                stop(o);
                moveTo(o, 0x10000, 0);
                break;
            case 0:
                isBlinking = heartBlinkTicks > 0 && f[19] != 5;
                if (f[19] == 5) {
                    f[12] = 0;
                    if (f[21] == 16)
                        GameScreen.setPendingIndex(24);
                    break;
                }
                boolean ground = isOnGround(o);
                if (f[19] == 4) {
                    if (f[21] >= 8 && ground)
                        moveTo(o, 0x10000, 0);
                    break;
                }
                int vx = leftHeld ? -PLAYER_WALK : rightHeld ? PLAYER_WALK : 0;
                setVelX(o, vx);
                if (vx != 0)
                    setDirection(o, vx);
                int next = f[19];
                if (ground && f[13] >= 0) {
                    next = upHeld || upPressed ? 2 : vx != 0 ? 1 : 0;
                    if (next == 2)
                        setVelY(o, -PLAYER_JUMP);
                } else if (f[13] >= 0 || next < 2) {
                    next = 3;
                }
                if (next != f[19])
                    setAction(o, next);
                if (firePressed)
                    strike(o);
                touchEnemies(o);
                break;
            case 1:
                // A dead player enters no other sub-state.
                return f[18] != 0x70000;
            case 2:
                if (a < 0)
                    f[19] = a = 0;
                f[18] = a < 2 ? 0x10000 : a < 5 ? 0x20000 : 0x70000;
                if (o[9] != null) {
                    if (a < 4)
                        setState(o, a);
                    else
                        setAnim(o, a, 1);
                }
                break;
            case 1001:
            case 1002:
            case 1003:
                if (isBusy(f[19]) || isBlinking)
                    return false;
                f[9] = Math.max(0, f[9] - (a > 0 ? a : HEART));
                heartBlinkTicks = 24;
                isBlinking = true;
                // Knocked up and away from the sender.
                setVelX(o, lastTarget != null && ((int[]) lastTarget[0])[7] > f[7] ? -512 : 512);
                setVelY(o, -2048);
                moveTo(o, f[18], f[9] > 0 ? 4 : 5);
                break;
            default:
                break;
        }
        return true;
    }

    /** True when solid tiles lie right under the object's box. */
    static boolean isOnGround(Object[] o) {
        int[] box = (int[]) o[8];
        return SpriteEngine.hitsTile(box[0], box[3], box[2], box[3] + 1);
    }

    /**
     * The player's strike at what is in front of it or over its body (a chaser settles on its
     * head): a chaser within reach is done (its action 3); a guard is asked (event 8, a = the
     * squared distance in px) whether it can be hit, and then hurt (1001).
     */
    private static void strike(Object[] o) {
        int[] f = (int[]) o[0];
        int dir = testFlag(o, 1) ? -1 : 1;
        Object[] s;
        for (int i = 0; i < activeSprites.length && (s = activeSprites[i]) != null; i++) {
            int[] g = (int[]) s[0];
            int dx = (g[7] - f[7]) * dir;
            int dy = g[8] - f[8];
            if (dx < -8)
                continue;
            if ((g[5] == 2 || g[5] == 7) && dx < 32 && Math.abs(dy) < 48)
                setAction(s, 3);
            else if (g[5] == 3 && sendEvent(s, 8, dx * dx + dy * dy, 0, 0, o))
                sendEvent(s, 1001, 0, 0, 0, o);
        }
    }

    /**
     * A chaser flying at the player (action 2) that touches it hurts it (1001). A chaser slows
     * down as it closes in on the top of the player's box and settles a pixel short of it, so
     * boxes 2 px apart count as touching.
     */
    private static void touchEnemies(Object[] o) {
        int[] box = (int[]) o[8];
        Object[] s;
        for (int i = 0; i < activeSprites.length && (s = activeSprites[i]) != null; i++) {
            int[] g = (int[]) s[0];
            int[] t = (int[]) s[8];
            if ((g[5] == 2 || g[5] == 7) && g[19] == 2 && t[0] <= box[2] + 2 && box[0] <= t[2] + 2
                    && t[1] <= box[3] + 2 && box[1] <= t[3] + 2)
                sendEvent(o, 1001, 0, 0, 0, s);
        }
    }

    /**
     * The level's end (type 19): when the living player reaches its box, the level is done
     * (sub-state 1) and the results follow (state 29; from there the next level).
     */
    static boolean updateExit(Object[] o, int event) {
        int[] f = (int[]) o[0];
        Object[] p = GameScreen.entities;
        if (event == 0 && f[19] == 0 && ((int[]) p[0])[18] != 0x70000
                && rectsOverlap((int[]) o[8], (int[]) p[8])) {
            moveTo(o, f[18], 1);
            GameScreen.setPendingIndex(29);
        }
        return true;
    }

    /**
     * The camera anchor (type 500, GameScreen.cachedObjects): follows the player, keeping it at
     * half the width and three quarters of the height of the view; on (re-)init the camera snaps
     * to it.
     */
    static boolean updateAnchor(Object[] o, int event) {
        if (event == 0 || event == -1 || event == -2) {
            int[] p = (int[]) GameScreen.entities[0];
            int x = p[7] - Config.HALF_WIDTH;
            int y = p[8] - Config.HALF_HEIGHT - (Config.HALF_HEIGHT >> 1);
            setPosition(o, x, y);
            if (event != 0)
                GameScreen.setCameraParams(x, y, -1, 3, 0);
        }
        return true;
    }

    // ---- the play area ----

    /**
     * Draws the play area within the current clip: a black ground, the tile layers at the camera
     * view, then the objects' sequences (not hidden or done; the blinking player every other
     * frame), mirrored when they face left.
     */
    static void renderSprites() {
        Graphics g = Engine.gfx;
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        Camera.drawLayers(g);
        Object[] o;
        for (int i = 0; i < layerBuckets.length && (o = layerBuckets[i]) != null; i++) {
            if (testFlag(o, 0x20 | 0x1000)
                    || isBlinking && o == GameScreen.entities && (Engine.frameTimer & 1) != 0)
                continue;
            int[] f = (int[]) o[0];
            Camera c = (Camera) o[9];
            c.x = f[7] - GameScreen.scrollX;
            c.y = f[8] - GameScreen.scrollY;
            c.flags = f[16] & 1;
            c.draw();
        }
    }

    /** Draws o's health as a bar along the bottom of the screen. */
    static void drawHealthBar(Object[] o) {
        Graphics g = Engine.gfx;
        int w = Config.SCREEN_WIDTH - 40;
        int y = Config.SCREEN_HEIGHT - 14;
        int max = getMaxHealth(o);
        int health = Math.max(0, getHealth(o));
        g.setColor(0xffffff);
        g.drawRect(19, y - 1, w + 1, 7);
        g.setColor(0);
        g.fillRect(20, y, w, 6);
        g.setColor(0xe02020);
        if (max > 0)
            g.fillRect(20, y, w * Math.min(health, max) / max, 6);
    }

    // ---- the level flow (GameScreen states 25 and 27) ----

    /**
     * Rebuilds the level in place: the removed objects of the level come back, run-time ones go,
     * every object returns to its creation args and is started again (event -1).
     */
    static void resetLevel() {
        Object[] next;
        for (Object[] o = spriteLists[0]; o != null; o = next) {
            next = (Object[]) o[1];
            if (!testFlag(o, 0x200000)) {
                link(o, 1);
                addCandidate(o);
            }
        }
        spriteLists[0] = null;
        for (Object[] o = spriteLists[1]; o != null; o = next) {
            next = (Object[]) o[1];
            if (testFlag(o, 0x200000))
                removeSprite(o, 1);
        }
        spriteLists[0] = null;
        for (Object[] o = spriteLists[1]; o != null; o = (Object[]) o[1]) {
            startObject(o);
            for (int i = 0; i < ((Object[][]) o[7]).length; i++)
                ((Object[][]) o[7])[i] = null;
        }
        for (Object[] o = spriteLists[1]; o != null; o = next) {
            next = (Object[]) o[1];
            SpriteEngine.updateState(o, -1, 0, 0);
        }
    }

    /** After a rebuild or an area change: the player's room is selected and the camera snaps to it. */
    static void prepareLevel() {
        findTarget();
        buildVisibleList();
        SpriteEngine.updateState(GameScreen.cachedObjects, -2, 0, 0);
    }

    /**
     * Breaks the tile at pixel x, y (the player passes through the floor or the ceiling); the old
     * tile goes on the undo stack, so a retry restores it.
     */
    static void removeSprite(int x, int y) {
        int cx = x / 20;
        int cy = y / 20;
        if (x < 0 || y < 0 || cx >= GameScreen.mapCols || cy >= GameScreen.mapHeight)
            return;
        GameScreen.animIndex[++GameScreen.lastKeyPressed] = GameScreen.getTile(cx, cy);
        GameScreen.animIndex[++GameScreen.lastKeyPressed] = cx + cy * GameScreen.mapCols;
        GameScreen.setTile(cx, cy, 0);
    }

    /** Leaving state 27: the area change is over. */
    static void endAreaChange() {
        areaChangeDirection = 0;
    }
}
