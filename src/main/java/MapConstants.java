/**
 * Per-type tables of the game objects. Rows are object types 0..ROW_COUNT-1; the types made by code
 * (500, 501) use the negative keys -1, -2 of the offset tables that loader step 37 builds.
 */
interface MapConstants {
    /**
     * Number of object types with a row in the offset tables (types 0..63).
     */
    int ROW_COUNT = 64;

    /**
     * Save groups of each type, in the order writeEntity and the restore use them: 2 position,
     * 16 flag words, 4 fixed-point pairs, 8 per-type data, 64 animation, 32 state, 128 done byte.
     */
    short[] TYPE_FLAGS = {
        0, 0, 254, 242, 176, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,      // 1 player (checkpoint), 2 chaser, 3 guard, 4 trigger
        0, 16, 0, 144, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,         // 17 zone, 19 level end
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 250, 0           // 62 mine
    };

    /**
     * Sprite slot ("/7" entry, GameScreen.sprites index) that holds each type's TileSet; -1 = the type
     * has no sprite.
     */
    int[] typeToSlot = {
        -1, 6, 10, 21, -1, 9, -1, 10, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11, -1
    };

    /**
     * Triples of type key, per-type data ints and link slots every object of that type has.
     */
    int[] BASE_OFFSETS = {
        1, 37, 1,
        2, 5, 1,
        3, 0, 1,
        4, 0, 1,
        5, 0, 1,
        7, 5, 1,
        17, 0, 1,
        19, 0, 1,
        62, 6, 1,
        -1, 0, 1,       // 500 camera anchor
        -2, 0, 1        // 501 world object
    };

    /**
     * Sixteen groups, one pair each: the data ints and the link slots a member type gains. Column 16
     * of the offset tables holds a type's totals, so there are exactly 16 groups.
     * Group 4 (column 3): the object the member stands on; group 6 (column 5): the next waypoint.
     */
    int[] SIZE_PAIRS = {
        0, 0,  0, 0,  0, 0,  0, 1,  0, 0,  0, 1,  0, 0,  0, 0,
        0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0
    };

    /**
     * Member types of groups 1..16 (index 0 is unused).
     */
    int[][] GROUP_MEMBERS = {
        {}, {}, {}, {}, {1}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
    };
}
