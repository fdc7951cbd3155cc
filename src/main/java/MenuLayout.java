interface MenuLayout
{
	/**
	 * Read once when this interface initializes; later screenWidth or screenHeight changes are not
	 * seen.
	 */
	int MENU_LEFT_X = Engine.screenWidth - 20;
	int MENU_TOP_Y = Engine.screenHeight - 60;
	int MENU_BOTTOM_Y = Engine.screenHeight - 20;
	int MENU_CENTER_X = Engine.screenWidth >> 1;
	int MENU_HEIGHT = MENU_BOTTOM_Y - MENU_TOP_Y;
	int MENU_RIGHT_X = Engine.screenWidth - 30;
	int MENU_MID_Y = Engine.screenHeight >> 1;
	int MENU_MID_X = Engine.screenWidth >> 1;
	int MENU_HALF_Y = Engine.screenHeight >> 1;
}
