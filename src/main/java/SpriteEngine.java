/**
 * Per-type tables and dispatch of the game objects: updateState hands an object's events to the
 * handler of its type, and the helpers here move objects, keep their boxes and read the offset
 * tables that loader step 37 builds from MapConstants.
 */
final class SpriteEngine {
    /** Gravity added to the vertical velocity each tick, and the fastest fall (1/256 px per tick). */
    static final int GRAVITY = 384;
    static final int MAX_FALL = 3072;

    /**
     * Hands an event to the handler of the object's type (see data/types.txt): -1 init, -2
     * re-init after a restore, 0 tick, 1 may-enter-sub-state query, 2 sub-state entry, 6 sequence
     * ended, 11 stopped, 1001.. messages. Returns the handler's answer; types without a handler
     * answer true.
     */
    static boolean updateState(Object[] o, int event, int a, int b) {
        switch (((int[]) o[0])[5]) {
            case 1:
                return GameState.updatePlayer(o, event, a, b);
            case 2:
            case 7:
                return UnitController.updateUnit(o, event);
            case 3:
                return UnitController.handleUnitEvent(o, event, a, b);
            case 4:
                return UnitController.handleCommand(o, event);
            case 5:
                // An effect plays its sequence once and is then gone.
                if (event == -1)
                    GameState.setAnim(o, GameState.getAnimation(o), 1);
                if (event == 6)
                    GameState.setFlag(o, 0x2000);
                return true;
            case 17:
                return UnitController.updateState(o, event);
            case 62:
                return UnitController.handleTick(o, event);
            case 500:
                return GameState.updateAnchor(o, event);
            case 19:
                return GameState.updateExit(o, event);
            default:
                return true;
        }
    }

    /**
     * Row of a type in the offset tables: types 500 and up use the negative keys -1, -2, ..., which
     * the tables keep after row ROW_COUNT - 1.
     */
    private static int row(int type) {
        return type >= 500 ? MapConstants.ROW_COUNT + type - 500 : type;
    }

    /** Columns per row of the offset tables: one per group plus the totals column. */
    private static int columns() {
        return (MapConstants.SIZE_PAIRS.length + 1) / 2 + 1;
    }

    /**
     * Per-type data offset of a group column of the type (-1 when not a member); column 16 is the
     * length of the type's data [5].
     */
    static int getTableY(int type, int column) {
        return GameState.primaryOffsets[row(type) * columns() + column];
    }

    /**
     * Link slot in [7] of a group column of the type (-1 when not a member); column 16 is the
     * number of links the type has. Column 3 is the object it stands on, 5 its next waypoint.
     */
    static int linkSlot(int type, int column) {
        return GameState.secondaryOffsets[row(type) * columns() + column];
    }

    /** X in pixels of a waypoint or other linked object. */
    static int getTableX(Object[] o) {
        return ((int[]) o[0])[7];
    }

    /** True when both values are negative or both are zero or more. */
    static boolean sameSign(int a, int b) {
        return (a >= 0) == (b >= 0);
    }

    /** First object of the object list, then of the typed records, with this id, or null. */
    static Object[] findSpriteById(int id) {
        for (int list = 1; list <= 2; list++) {
            for (Object[] o = GameState.spriteLists[list]; o != null; o = (Object[]) o[1]) {
                if (((int[]) o[0])[6] == id)
                    return o;
            }
        }
        return null;
    }

    /** Clears every key boolean, so the player sees no keys this tick. */
    static void resetFlags() {
        GameState.upHeld = GameState.upPressed = GameState.downHeld = GameState.downPressed = false;
        GameState.leftHeld = GameState.leftPressed = GameState.rightHeld = GameState.rightPressed = false;
        GameState.fireHeld = GameState.firePressed = GameState.zeroHeld = GameState.zeroPressed = false;
        GameState.upLeftHeld = GameState.upLeftPressed = GameState.upRightHeld = false;
        GameState.upRightPressed = GameState.downLeftHeld = GameState.downLeftPressed = false;
        GameState.downRightHeld = GameState.downRightPressed = false;
    }

    /**
     * Advances the sequence of every object in spriteLists[list] by this tick's time and refreshes
     * its box, without running any handler (used while the script holds the game and on paints).
     */
    static void updateAllSprites(int list) {
        for (Object[] o = GameState.spriteLists[list]; o != null; o = (Object[]) o[1]) {
            GameState.animate(o, Engine.frameDelta);
            updatePosition(o);
        }
    }

    /**
     * Computes the box [8] from the position: zones (17) and triggers (4) are args-sized boxes
     * with (x, y) at the top-left, every other type uses its "/1" box around the anchor (x, y).
     */
    static void updatePosition(Object[] o) {
        int[] f = (int[]) o[0];
        int[] box = (int[]) o[8];
        int type = f[5];
        if (type == 17 || type == 4) {
            int[] args = (int[]) o[6];
            int w = type == 17 ? 8 : 6;
            box[0] = f[7];
            box[1] = f[8];
            box[2] = f[7] + args[w];
            box[3] = f[8] + args[w + 1];
        } else if (type < MapConstants.ROW_COUNT) {
            short[] t = GameState.boxOffsets;
            box[0] = f[7] + t[type * 4];
            box[1] = f[8] + t[type * 4 + 1];
            box[2] = f[7] + t[type * 4 + 2];
            box[3] = f[8] + t[type * 4 + 3];
        } else {
            box[0] = box[2] = f[7];
            box[1] = box[3] = f[8];
        }
    }

    /** Tile cell of a pixel coordinate, rounding down for negative values. */
    private static int cell(int v) {
        return v < 0 ? (v - 19) / 20 : v / 20;
    }

    /** True when any tile under the pixel rectangle [left, right) x [top, bottom) is solid (20 and up). */
    static boolean hitsTile(int left, int top, int right, int bottom) {
        for (int cx = cell(left); cx <= cell(right - 1); cx++) {
            for (int cy = cell(top); cy <= cell(bottom - 1); cy++) {
                if (GameScreen.getTile(cx, cy) >= 20)
                    return true;
            }
        }
        return false;
    }

    /**
     * Moves the object by its velocity [12], [13] (1/256 px per tick). With [16] bit 0x40000 gravity
     * is added first; with 0x80000 the box stops at solid tiles, one pixel at a time, and the
     * blocked axis loses its velocity.
     */
    static void applyVelocity(Object[] o) {
        int[] f = (int[]) o[0];
        if ((f[16] & 0x40000) != 0 && (f[13] += GRAVITY) > MAX_FALL)
            f[13] = MAX_FALL;
        if ((f[16] & 0x80000) == 0) {
            GameState.setPos(o, f[14] + f[12], f[15] + f[13]);
            return;
        }
        updatePosition(o);
        int[] box = (int[]) o[8];
        int l = box[0] - f[7], t = box[1] - f[8], r = box[2] - f[7], b = box[3] - f[8];
        int target = f[14] + f[12];
        int step = target >> 8 > f[7] ? 1 : -1;
        int x = f[7];
        while (x != target >> 8) {
            if (hitsTile(x + step + l, f[8] + t, x + step + r, f[8] + b)) {
                target = x << 8;
                f[12] = 0;
                break;
            }
            x += step;
        }
        f[14] = target;
        f[7] = target >> 8;
        target = f[15] + f[13];
        step = target >> 8 > f[8] ? 1 : -1;
        int y = f[8];
        while (y != target >> 8) {
            if (hitsTile(f[7] + l, y + step + t, f[7] + r, y + step + b)) {
                target = y << 8;
                f[13] = 0;
                break;
            }
            y += step;
        }
        f[15] = target;
        f[8] = target >> 8;
        updatePosition(o);
    }

    /**
     * Moves a crawling object (its own position in data [5][1], [5][2], 1/256 px) one pixel along
     * the floor in its facing direction; it turns at a wall and, when turnAtEdge is set, where the
     * floor ends.
     */
    static void steerAlongWall(Object[] o, boolean turnAtEdge) {
        int[] box = (int[]) o[8];
        int[] data = (int[]) o[5];
        int dir = (((int[]) o[0])[16] & 1) != 0 ? -1 : 1;
        int edge = dir > 0 ? box[2] : box[0] - 1;
        if (hitsTile(edge, box[1], edge + 1, box[3])
                || turnAtEdge && !hitsTile(edge, box[3], edge + 1, box[3] + 1)) {
            GameState.setDirection(o, -dir);
        } else {
            data[1] += dir << 8;
        }
    }
}
