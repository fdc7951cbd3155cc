import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for the outside "more games" service, which can't be had here. It offers the
 * menu row (isAvailable) but no outside link (hasLink), and its page (states 9 and 23) is a plain
 * screen with the row's title that any select or back key closes, back to the main menu.
 */
final class Portal {
   private static boolean visible;

   static boolean isAvailable() {
      return true;
   }

   static boolean hasLink() {
      return false;
   }

   /** Opens the page. */
   static void init(String address, int options) {
      visible = true;
   }

   /** Takes a key (25 select, 26 back, 21..24 directions); true when the page is closed. */
   static boolean handleKey(int key) {
      return key == 25 || key == 26;
   }

   /** Draws the page: the row's title (text 45) and the press-a-key text (78) on black. */
   static void paint(Graphics g) {
      if (!visible) {
         return;
      }
      g.setClip(0, 0, Engine.canvasWidth, Engine.canvasHeight);
      g.setColor(0);
      g.fillRect(0, 0, Engine.canvasWidth, Engine.canvasHeight);
      g.setColor(0xFFFFFF);
      g.drawString(Engine.getText(45), Engine.canvasWidth / 2, Engine.canvasHeight / 3, Graphics.HCENTER | Graphics.TOP);
      g.drawString(Engine.getText(78), Engine.canvasWidth / 2, Engine.canvasHeight * 2 / 3, Graphics.HCENTER | Graphics.TOP);
   }

   static void setVisible(boolean show) {
      visible = show;
   }

   /** Would open the outside link; the stand-in has none. */
   static void launch() {
   }

   /** Would hand the service the MIDlet and the view once the row's icon is loaded; nothing to do here. */
   static void drawFrame(MIDlet midlet, int[] viewRect, int viewX, int viewY) {
   }

   /** Draws the row's icon; true would ask the menu to repaint (the stand-in never animates it). */
   static boolean drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
      if (icon != null) {
         g.drawImage(icon, x, y, anchor);
      }
      return false;
   }
}
