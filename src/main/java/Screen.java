/**
 * Screen layout of the menus, texts and credits, for the 240 x 302 screen of Config.
 */
interface Screen {
   int WIDTH = Config.SCREEN_WIDTH;
   int HEIGHT = Config.SCREEN_HEIGHT;
   int CENTER_X = WIDTH / 2;
   int CENTER_Y = HEIGHT / 2;
   /** Wrap width of the credits text, and the height of its scrolling image (16-pixel bands). */
   int CREDITS_WIDTH = WIDTH - 20;
   int CREDITS_HEIGHT = 240;
   /** Wrap width of a help page, and the line of its page number and arrows. */
   int PAGE_TEXT_WIDTH = WIDTH - 20;
   int PAGE_NUMBER_Y = HEIGHT - 40;
   int LEFT_ARROW_X = CENTER_X - 40;
   int RIGHT_ARROW_X = CENTER_X + 40;
   /** The title screen's blinking text sits 20 pixels above this line. */
   int FOOTER_Y = Config.FOOTER_Y;
}
