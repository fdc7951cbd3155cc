interface MenuLayout
{
	/**
	 * Read once when this interface initializes; later canvasWidth or canvasHeight changes are not
	 * seen.
	 */
	int MENU_LEFT_X = Engine.canvasWidth - 20;
	int MENU_TOP_Y = Engine.canvasHeight - 60;
	int MENU_BOTTOM_Y = Engine.canvasHeight - 20;
	int MENU_CENTER_X = Engine.canvasWidth >> 1;
	int MENU_HEIGHT = MENU_BOTTOM_Y - MENU_TOP_Y;
	int MENU_RIGHT_X = Engine.canvasWidth - 30;
	int MENU_MID_Y = Engine.canvasHeight >> 1;
	int MENU_MID_X = Engine.canvasWidth >> 1;
	int MENU_HALF_Y = Engine.canvasHeight >> 1;
}
