import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from a TileSet entry (SPEC.md): frames (a rectangle of the PNG sheet and the
 * offset of its top-left from the anchor point) and sequences of frames. A set with no sheet fills
 * each frame's rectangle with its colour, or draws nothing when that colour is 0; a missing frame
 * draws nothing. Parts 0..15 are colour variants of the sheet: part p is the sheet recoloured by
 * palette p (loadData(int, byte[])) and darkened by tint p (setTint); setFrame picks the part that
 * is drawn. The variant images are kept by the set itself, or in a shared pool (setMode).
 * The set in sprites[69] is also the font: its text members draw with the phone's own Font, so
 * labels read on blank art, in the colour of the current text style.
 */
final class TileSet {
   /** Per frame six values: x, y, w, h of its rectangle in the sheet, then its offset x, y. */
   short[] frames = new short[0];
   /** Per sequence: frame, ticks pairs, one pair per step. */
   short[][] sequences = new short[0][];
   /** ARGB colour that frames are filled with when there is no sheet; 0 draws nothing. */
   private int color;
   private Image sheet;
   /** Palette p: from, to RGB pairs applied to part p. */
   private int[][] palettes = new int[16][];
   /** Tint p: part p's colours are scaled by tint / 255; 0 = none. */
   private int[] tints = new int[16];
   /** Variant images of the parts when the set keeps them itself (mode -1). */
   private Image[] partImages = new Image[16];
   /** One bit per part that is set up (setPart). */
   private int parts;
   /** The part that is drawn. */
   private int part;
   /** Pool the variant images go to, -1 = the set keeps them. */
   private int mode = -1;
   /** Frames may be drawn mirrored only when set. */
   private boolean flipped;
   /**
    * The font's glyph table (entry 2 of "/2": first character, count, then each one's width); the
    * fps overlay waits for it, the text itself is drawn with the system Font.
    */
   short[] glyphs;

   /** Height of the last text measure() took. */
   static int measuredHeight;
   /** The point just after the last number drawFrameAligned kept; -1 when cleared. */
   static int hudCacheX = -1;
   static int hudCacheY = -1;

   /** Current text style: picks the text colour; style 5 (titles) is bold and larger. */
   private static int style;
   private static final int[] STYLE_COLORS = {0xFFFFFF, 0x8CB5AD, 0x707070, 0xFFD200, 0xFFFFFF, 0xFFFFFF};
   /** Pixels between two text lines. */
   private static final int LINE_SPACING = 2;

   // Shared pools of variant images: 0 the font, 1 shared sprites, 2 layer tiles.
   private static TileSet[][] poolOwners = new TileSet[3][];
   private static int[][] poolParts = new int[3][];
   private static Image[][] poolImages = new Image[3][];
   private static int[] poolNext = new int[3];

   /**
    * Reads a TileSet entry at offset: frames, sequences, colour and an optional PNG sheet. A missing
    * (null or empty) entry leaves the set empty.
    */
   void loadData(byte[] data, int offset) {
      if (data == null || data.length == 0) {
         return;
      }
      int count = Engine.readShort(data, offset) & 0xFFFF;
      offset += 2;
      frames = new short[count * 6];
      for (int i = 0; i < frames.length; ++i, offset += 2) {
         frames[i] = Engine.readShort(data, offset);
      }
      sequences = new short[Engine.readShort(data, offset) & 0xFFFF][];
      offset += 2;
      for (int s = 0; s < sequences.length; ++s) {
         short[] steps = new short[(Engine.readShort(data, offset) & 0xFFFF) * 2];
         offset += 2;
         for (int i = 0; i < steps.length; ++i, offset += 2) {
            steps[i] = Engine.readShort(data, offset);
         }
         sequences[s] = steps;
      }
      color = Engine.readInt(data, offset);
      int length = Engine.readInt(data, offset + 4);
      if (length > 0) {
         try {
            sheet = Image.createImage(data, offset + 8, length);
         } catch (Exception e) {
            // An unreadable sheet leaves the set to its plain rectangles.
         }
      }
   }

   /**
    * Sets palette p: u16 count, then count x (u32 from, u32 to) RGB pairs; part p draws every
    * pixel of colour from in colour to. A missing (null or empty) entry clears it.
    */
   void loadData(int p, byte[] data) {
      int[] pairs = null;
      if (data != null && data.length > 0) {
         pairs = new int[(Engine.readShort(data, 0) & 0xFFFF) * 2];
         for (int i = 0; i < pairs.length; ++i) {
            pairs[i] = Engine.readInt(data, 2 + i * 4);
         }
      }
      palettes[p] = pairs;
      forget(p);
   }

   /** Keeps the font's glyph table (entry 2 of "/2"). */
   void setData(short[] table) {
      glyphs = table;
   }

   // ---- frames ----

   /**
    * Draws frame with its anchor point at x + dx, y + dy in the current part. Flags 1 mirrors it
    * left-right and 2 top-bottom, when the set is flipped.
    */
   void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
      if (frame < 0 || frame * 6 >= frames.length) {
         return;
      }
      int i = frame * 6;
      boolean mirrorX = flipped && (flags & 1) != 0;
      boolean mirrorY = flipped && (flags & 2) != 0;
      int left = x + dx + (mirrorX ? -frames[i + 4] - frames[i + 2] : frames[i + 4]);
      int top = y + dy + (mirrorY ? -frames[i + 5] - frames[i + 3] : frames[i + 5]);
      // lcdui transforms: 2 mirrors left-right, 1 top-bottom, 3 both.
      paint(g, i, left, top, (mirrorX ? 2 : 0) | (mirrorY ? 1 : 0));
   }

   /** Draws frame's rectangle placed by anchor at x, y (its offset is not used). */
   void drawSprite(Graphics g, int frame, int x, int y, int anchor) {
      if (frame < 0 || frame * 6 >= frames.length) {
         return;
      }
      int i = frame * 6;
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= frames[i + 2] / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= frames[i + 2];
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= frames[i + 3] / 2;
      } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= frames[i + 3];
      }
      paint(g, i, x, y, 0);
   }

   private void paint(Graphics g, int i, int left, int top, int transform) {
      Image image = partImage(part);
      if (image != null) {
         g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transform, left, top,
               Graphics.TOP | Graphics.LEFT);
      } else if (color != 0) {
         int old = g.getColor();
         g.setColor(mapColor(color, part));
         g.fillRect(left, top, frames[i + 2], frames[i + 3]);
         g.setColor(old);
      }
   }

   /** Width of frame, 0 when it is missing. */
   int measureWidth(int frame) {
      return frame < 0 || frame * 6 >= frames.length ? 0 : frames[frame * 6 + 2];
   }

   /** Height of frame, 0 when it is missing. */
   int measureHeight(int frame) {
      return frame < 0 || frame * 6 >= frames.length ? 0 : frames[frame * 6 + 3];
   }

   // ---- parts, palettes and pools ----

   /** Picks the part that is drawn. */
   void setFrame(int p) {
      part = p;
   }

   int getFrame() {
      return part;
   }

   /**
    * Sets up part p; a set that keeps its own variants makes p's image now. The loader passes 0,
    * -1, -1 for the rest (no options, every frame): the whole sheet is always made.
    */
   void setPart(int p, int options, int firstFrame, int lastFrame) {
      parts |= 1 << p;
      if (mode < 0) {
         partImage(p);
      }
   }

   /** True when part p is set up. */
   boolean hasSlot(int p) {
      return (parts >> p & 1) != 0;
   }

   /** Where part p's image is kept; -1 drops the part and its image. */
   void setSlotOffset(int p, int offset) {
      if (offset < 0) {
         parts &= ~(1 << p);
         forget(p);
      }
   }

   /** Drops the sheet and every part's image. */
   void release() {
      sheet = null;
      parts = 0;
      forget(-1);
   }

   /** Lets the frames be drawn mirrored. */
   void setFlipped(boolean flip) {
      flipped = flip;
   }

   /** Darkens part p to amount / 255 of its colours (153 = 60 %). */
   void setTint(int p, int amount) {
      if (tints[p] != amount) {
         tints[p] = amount;
         forget(p);
      }
   }

   /** Puts the set's variant images in shared pool pool (setTileMode) instead of keeping them. */
   void setMode(int pool) {
      forget(-1);
      mode = pool;
   }

   /** Makes shared pool pool hold size variant images, empty. */
   static void setTileMode(int pool, int size) {
      poolOwners[pool] = size > 0 ? new TileSet[size] : null;
      poolParts[pool] = size > 0 ? new int[size] : null;
      poolImages[pool] = size > 0 ? new Image[size] : null;
      poolNext[pool] = 0;
   }

   /** Empties shared pool pool. */
   static void resetSet(int pool) {
      if (poolOwners[pool] != null) {
         setTileMode(pool, poolOwners[pool].length);
      }
   }

   /** The image part p is drawn from: the sheet, or its variant when p has a palette or a tint. */
   private Image partImage(int p) {
      if (sheet == null || palettes[p] == null && tints[p] == 0) {
         return sheet;
      }
      if (mode < 0 || poolOwners[mode] == null) {
         if (partImages[p] == null) {
            partImages[p] = recolour(p);
         }
         return partImages[p];
      }
      TileSet[] owners = poolOwners[mode];
      for (int i = 0; i < owners.length; ++i) {
         if (owners[i] == this && poolParts[mode][i] == p) {
            return poolImages[mode][i];
         }
      }
      // The oldest entry of a full pool makes room.
      int slot = poolNext[mode];
      poolNext[mode] = (slot + 1) % owners.length;
      owners[slot] = this;
      poolParts[mode][slot] = p;
      return poolImages[mode][slot] = recolour(p);
   }

   /** Drops part p's variant image (every part when p is -1), here and in the pool. */
   private void forget(int p) {
      for (int i = 0; i < 16; ++i) {
         if (p < 0 || i == p) {
            partImages[i] = null;
         }
      }
      if (mode >= 0 && poolOwners[mode] != null) {
         for (int i = 0; i < poolOwners[mode].length; ++i) {
            if (poolOwners[mode][i] == this && (p < 0 || poolParts[mode][i] == p)) {
               poolOwners[mode][i] = null;
               poolImages[mode][i] = null;
            }
         }
      }
   }

   private Image recolour(int p) {
      int w = sheet.getWidth();
      int h = sheet.getHeight();
      int[] pixels = new int[w * h];
      sheet.getRGB(pixels, 0, w, 0, 0, w, h);
      for (int i = 0; i < pixels.length; ++i) {
         pixels[i] = mapColor(pixels[i], p);
      }
      return Image.createRGBImage(pixels, w, h, true);
   }

   /** argb as part p draws it: palette p first, then tint p; the alpha is kept. */
   private int mapColor(int argb, int p) {
      int[] pairs = palettes[p];
      if (pairs != null) {
         for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (((argb ^ pairs[i]) & 0xFFFFFF) == 0) {
               argb = argb & 0xFF000000 | pairs[i + 1] & 0xFFFFFF;
               break;
            }
         }
      }
      int t = tints[p];
      if (t != 0) {
         argb = argb & 0xFF000000 | (argb >> 16 & 255) * t / 255 << 16 | (argb >> 8 & 255) * t / 255 << 8
               | (argb & 255) * t / 255;
      }
      return argb;
   }

   // ---- text (the font, sprites[69]) ----

   /** Sets the text style: 0 normal, 1 other rows, 2 disabled, 3 highlighted, 5 titles. */
   static void setStyle(int s) {
      style = s;
   }

   static int getStyle() {
      return style;
   }

   private static Font font() {
      return style == 5 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
            : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   private static int styleColor() {
      return style >= 0 && style < STYLE_COLORS.length ? STYLE_COLORS[style] : STYLE_COLORS[0];
   }

   private static int lineHeight(Font f) {
      return f.getHeight() + LINE_SPACING;
   }

   /**
    * lcdui rejects VCENTER for text, and 0 or a missing half of an anchor: VCENTER becomes TOP
    * (the caller moves y up by half the height), a missing horizontal part LEFT, a missing
    * vertical part TOP.
    */
   private static int textAnchor(int anchor) {
      int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
      int v = anchor & (Graphics.BOTTOM | Graphics.BASELINE);
      return (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v);
   }

   /** Top of a block height pixels tall placed at y by anchor (VCENTER centres it, BOTTOM ends it). */
   private static int blockTop(int anchor, int y, int height) {
      if ((anchor & Graphics.VCENTER) != 0) {
         return y - height / 2;
      }
      return (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
   }

   /** Draws one line of text at x, y by anchor (anchors 3 and 6 centre it vertically). */
   void drawText(Graphics g, String text, int x, int y, int anchor) {
      Font f = font();
      int old = g.getColor();
      g.setFont(f);
      g.setColor(styleColor());
      g.drawString(text, x, (anchor & Graphics.VCENTER) != 0 ? y - f.getHeight() / 2 : y, textAnchor(anchor));
      g.setColor(old);
   }

   /**
    * Draws value in radix (at least minDigits digits, zero-filled) as text at x, y by anchor.
    * With keep, hudCacheX/hudCacheY take the point just after it.
    */
   void drawFrameAligned(Graphics g, int value, int radix, int minDigits, int x, int y, int anchor, boolean keep) {
      String digits = Integer.toString(value, radix);
      while (digits.length() < minDigits) {
         digits = "0" + digits;
      }
      drawText(g, digits, x, y, anchor);
      if (keep) {
         hudCacheX = x + font().stringWidth(digits);
         hudCacheY = y;
      }
   }

   /**
    * Breaks text into lines no wider than width: at '\n', else after the last space that fits (the
    * space is dropped), else inside a word too long for a line. Returns the line table: [0] the
    * line count, then three values per line k: [3k] its start (line 0 starts at 0, so [0] holds
    * the count), [3k + 1] its end (exclusive) and [3k + 2] its width in pixels. A dialog page is
    * shown once its reveal count reaches the end of its last line. There is always at least one
    * line. split is false at every call: words are kept whole where they fit.
    */
   short[] measureText(String text, int width, boolean split) {
      if (text == null) {
         text = "";
      }
      Font f = font();
      int length = text.length();
      short[] lines = new short[3 * 8];
      int count = 0;
      int i = 0;
      do {
         int start = i;
         int end = length;
         int space = -1;
         i = length;
         for (int j = start; j < length; ++j) {
            char c = text.charAt(j);
            if (c == '\n') {
               end = j;
               i = j + 1;
               break;
            }
            if (c == ' ') {
               space = j;
            }
            if (j > start && f.substringWidth(text, start, j + 1 - start) > width) {
               end = space > start ? space : j;
               i = space > start ? space + 1 : j;
               break;
            }
         }
         if (3 * (count + 1) > lines.length) {
            short[] grown = new short[lines.length * 2];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
         }
         lines[3 * count] = (short) start;
         lines[3 * count + 1] = (short) end;
         lines[3 * count + 2] = (short) f.substringWidth(text, start, end - start);
         ++count;
      } while (i < length);
      lines[0] = (short) count;
      short[] table = new short[3 * count];
      System.arraycopy(lines, 0, table, 0, table.length);
      return table;
   }

   /** Start of line k of a line table. */
   private static int start(short[] lines, int k) {
      return k == 0 ? 0 : lines[3 * k];
   }

   /** text broken into lines no wider than width (measureText), joined by '\n'. */
   String wrapText(String text, int width) {
      short[] lines = measureText(text, width, false);
      StringBuffer wrapped = new StringBuffer();
      for (int k = 0; k < lines[0]; ++k) {
         if (k > 0) {
            wrapped.append('\n');
         }
         wrapped.append(text.substring(start(lines, k), lines[3 * k + 1]));
      }
      return wrapped.toString();
   }

   /**
    * Draws lines first.. of text's line table (count of them, all when -1) as a block placed at
    * x, y by anchor; with maxChars >= 0 only the characters before that index show.
    */
   void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int maxChars) {
      int shown = lines[0] - first;
      if (count >= 0 && count < shown) {
         shown = count;
      }
      if (shown <= 0) {
         return;
      }
      Font f = font();
      int step = lineHeight(f);
      int top = blockTop(anchor, y, shown * step);
      int lineAnchor = textAnchor(anchor) & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
      int old = g.getColor();
      g.setFont(f);
      g.setColor(styleColor());
      for (int k = 0; k < shown; ++k) {
         int start = start(lines, first + k);
         int end = lines[3 * (first + k) + 1];
         if (maxChars >= 0 && end > maxChars) {
            end = maxChars;
         }
         if (end > start) {
            g.drawSubstring(text, start, end - start, x, top + k * step, lineAnchor);
         }
      }
      g.setColor(old);
   }

   /** Ends a text draw: nothing is left to undo, the text members restore the Graphics colour. */
   void endDraw() {
   }

   /** Draws a text whose lines are split by '\n' (wrapText) as a block placed at x, y by anchor. */
   void drawWrappedString(Graphics g, String text, int x, int y, int anchor) {
      drawWrapped(g, text, measureText(text, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
   }

   /**
    * Sets measuredHeight to the height of text drawn as a block: its lines from the line table,
    * or split at '\n' when lines is null.
    */
   void measure(String text, short[] lines) {
      if (lines == null) {
         lines = measureText(text, Integer.MAX_VALUE, false);
      }
      measuredHeight = lines[0] * lineHeight(font());
   }
}
