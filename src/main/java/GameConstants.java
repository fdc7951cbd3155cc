/**
 * Layout of the loading bar (state 4): its width, and its top, below the intro text and above the
 * lower outline at y 232.
 */
interface GameConstants {
   int HUD_WIDTH = 160;
   int HUD_Y = 196;
}
