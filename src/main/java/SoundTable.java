/**
 * Sound tables: the priority of each sound, and the music of each level.
 */
interface SoundTable {
    // Priority of each sound id (48 sounds), for Camera.play
    int[] PRIORITIES = {
        0, 15, 0, 15, 15,      // items 0-4
        0, 0, 0, 15, 15,       // items 5-9
        15, 4, 15, 15, 15,     // items 10-14
        15, 2, 15, 2, 15,      // items 15-19
        15, 15, 15, 2, 15,     // items 20-24
        15, 15, 2, 15, 15,     // items 25-29
        15, 15, 15, 15, 3,     // items 30-34
        15, 15, 2, 2, 15,      // items 35-39
        2, 15, 15, 15, 3,      // items 40-44
        15, 15, 15             // items 45-47
    };
    
    // The sound id played when a level starts, per level
    int[] LEVEL_MUSIC = {
        2, 2, 2, 5, 5,         // levels 0-4
        5, 5, 5, 2, 2          // levels 5-9
    };
}
