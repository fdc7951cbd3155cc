/**
 * Compile-time layout and timing constants for a 240 by 302 screen, mostly derived from the
 * 16-pixel tile size or the screen size; as interface fields they are implicitly public, static
 * and final.
 */
public interface Config
{
	int ICON_SIZE = 16;
	int TILE_SIZE = (1 << 3) * 2; // 16
	/**
	 * Integer division gives 62, not 62.5.
	 */
	int FRAME_DELAY = 1000 / TILE_SIZE;
	int ROW_HEIGHT = 62;
	
	int SCREEN_WIDTH = 240;
	int SCREEN_HEIGHT = 302;
	int HALF_WIDTH = (( SCREEN_WIDTH) >> 1);
	int HALF_HEIGHT = ((SCREEN_HEIGHT) >> 1);
	
	int MAX_ITEMS = 5120 / TILE_SIZE;
	
	/**
	 * Evaluates to 128, 256 and 320.
	 */
	int TILE_SIZES[] = {TILE_SIZE << 3, TILE_SIZE << 4, TILE_SIZE * 20};
	
	int COLUMNS = 640 / (TILE_SIZE * 6);	// 6
	
	int PADDING = 1 << 2; // 4
	
	int MARGIN = (1 << 3);
	
	int RIGHT_EDGE = SCREEN_WIDTH - 12;

	
	int BOTTOM_OFFSET = SCREEN_HEIGHT - 40;
	
	int RIGHT_INSET = SCREEN_WIDTH - 20;
	
	/**
	 * Half the 20-pixel gap left by RIGHT_INSET: (240 - 220) >> 1 = 10.
	 */
	int CENTER_X = ((SCREEN_WIDTH - RIGHT_INSET) >> 1);
	
	int FOOTER_Y = SCREEN_HEIGHT - 16 - 7 - 5;
	
	int WIDTH = (SCREEN_WIDTH);
	int HEIGHT = (SCREEN_HEIGHT);
	
	int MID_X = (WIDTH);
	int MID_Y = (HEIGHT);
	
	int QUARTER_WIDTH = ((MID_X) >> 1);
	int QUARTER_HEIGHT = ((MID_Y) >> 1);

	
	int LEFT_COLUMN_X =  SCREEN_WIDTH - 40;
	int RIGHT_COLUMN_X =  SCREEN_WIDTH - 40;
	
	int LOWER_Y = SCREEN_HEIGHT - 15;

	int[] SHUFFLE_ORDER = {0x13, 0x03, 0x23, 0x07, 0x0C, 0x16, 0x19, 0x0D, 0x28, 0x2E, 0x1B, 0x0A, 0x05, 0x09, 0x22, 0x17, 0x4};

	int EDGE_RIGHT = SCREEN_WIDTH - 4;
	int EDGE_BOTTOM = SCREEN_HEIGHT - 6;
	int INSET_RIGHT = SCREEN_WIDTH - 10;

	/**
	 * Division binds tighter than the shift, so (302 - 60) / 16 = 15, and 15 << 4 = 240, a
	 * multiple of 16.
	 */
	int LIST_HEIGHT = (SCREEN_HEIGHT - (60)) / 16 << 4;

	int TEXT_RIGHT = SCREEN_WIDTH - 11;
	int FULL_WIDTH = SCREEN_WIDTH;
	int CONTENT_RIGHT = SCREEN_WIDTH - 20;
	int CONTENT_BOTTOM = SCREEN_HEIGHT - 20;

	int LEFT_HALF_X = (SCREEN_WIDTH / 2) - 20;

	int RIGHT_HALF_X = (SCREEN_WIDTH / 2) + 20;
}
