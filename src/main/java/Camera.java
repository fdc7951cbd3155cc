import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An instance plays one object's animation (object slot 9): the steps of a sequence of its
 * TileSet, each shown for its ticks of Config.FRAME_DELAY ms. The static part holds the sound
 * slots (played through MMAPI; a sound that can't be loaded or played stays silent) and the two
 * tile layers, which draw the level's tiles within the camera view.
 */
final class Camera {
   /** Where the current frame's anchor point is drawn on the screen. */
   int x;
   int y;
   /** The sequence playing, -1 for none. */
   int kind = -1;
   /** The step of the sequence showing; a checkpoint saves it and setFrame restores it. */
   int zoomLevel;
   /** Transform bits draw() passes to TileSet.drawFrame: 1 mirrors left-right, 2 top-bottom. */
   int flags;
   private final TileSet set;
   /** Plays of the sequence left, 0 = it repeats. */
   private int playsLeft;
   /** Milliseconds spent in the current step. */
   private int elapsed;
   private boolean done;

   /** An animation of set that starts sequence, repeating, drawn with transform flags. */
   Camera(TileSet set, int sequence, int flags) {
      this.set = set;
      this.flags = flags;
      setSequence(sequence, -1);
   }

   /**
    * Starts sequence from its first step, to play loops times (0 or less: repeating); asking for
    * the sequence already playing changes nothing.
    */
   void setSequence(int sequence, int loops) {
      if (sequence == kind) {
         return;
      }
      kind = sequence;
      playsLeft = loops > 0 ? loops : 0;
      zoomLevel = 0;
      elapsed = 0;
      done = false;
   }

   /** Moves on by ms milliseconds; the last play ends on the sequence's last step. */
   void advance(int ms) {
      short[] steps = steps();
      if (steps == null || done) {
         return;
      }
      int count = steps.length / 2;
      if (zoomLevel >= count) {
         zoomLevel = 0;
      }
      elapsed += ms;
      while (elapsed >= duration(steps, zoomLevel)) {
         elapsed -= duration(steps, zoomLevel);
         if (++zoomLevel >= count) {
            if (playsLeft > 0 && --playsLeft == 0) {
               zoomLevel = count - 1;
               elapsed = 0;
               done = true;
               return;
            }
            zoomLevel = 0;
         }
      }
   }

   /** Jumps to step of the current sequence and lets it play on. */
   void setFrame(int step) {
      zoomLevel = step;
      elapsed = 0;
      done = false;
   }

   /**
    * True once a sequence with a number of plays has played them (at once when it has no steps); a
    * repeating sequence never is.
    */
   boolean isDone() {
      return done || playsLeft > 0 && steps() == null;
   }

   /** Draws the current step's frame at x, y on the game's Graphics. */
   void draw() {
      short[] steps = steps();
      if (steps != null && zoomLevel * 2 < steps.length) {
         set.drawFrame(Engine.gfx, steps[zoomLevel * 2], x, y, flags, 0, 0);
      }
   }

   /** The current sequence's frame, ticks pairs; null when it has none. */
   private short[] steps() {
      if (set == null || kind < 0 || kind >= set.sequences.length || set.sequences[kind].length == 0) {
         return null;
      }
      return set.sequences[kind];
   }

   private static int duration(short[] steps, int step) {
      int ticks = steps[step * 2 + 1] & 0xFFFF;
      return (ticks > 0 ? ticks : 1) * Config.FRAME_DELAY;
   }

   // ---- sounds ----

   /** The loaded sounds, one per sound id. */
   private static Player[] sounds;
   /** Per channel: the sound on it (-1 none), its priority and its own volume. */
   private static int[] channelSound = {-1, -1, -1, -1};
   private static int[] channelPriority = new int[4];
   private static int[] channelVolume = new int[4];
   /** Master volume in percent, kept in the settings record. */
   static int volume = 100;

   /** Makes count empty sound slots. */
   static void setLayerCount(int count) {
      sounds = new Player[count];
   }

   /** True when the sound table (Engine.loadSound) has no sound i. */
   static boolean isLayerEmpty(int i) {
      return Engine.soundTable == null || i >= Engine.soundTable.length || Engine.soundTable[i] == 0;
   }

   /**
    * Loads sound i from entry i of the archive at path (this opens and closes that archive) and
    * readies its player, prefetched when prefetch is set. A failure leaves the slot empty.
    */
   static void load(String path, int i, boolean prefetch) {
      try {
         Engine.openArchive(path);
         byte[] data = Engine.readBytes(i);
         Engine.closeArchive();
         Player player = Manager.createPlayer(new ByteArrayInputStream(data),
               Engine.soundTable[i] == 2 ? "audio/midi" : "audio/x-wav");
         player.realize();
         if (prefetch) {
            player.prefetch();
         }
         sounds[i] = player;
      } catch (Exception e) {
      }
   }

   static boolean isLoaded(int i) {
      return sounds != null && sounds[i] != null;
   }

   static void unload(int i) {
      for (int ch = 0; ch < channelSound.length; ++ch) {
         if (channelSound[ch] == i) {
            stop(ch);
         }
      }
      try {
         sounds[i].close();
      } catch (Exception e) {
      }
      sounds[i] = null;
   }

   /**
    * Plays sound on channel, loops times (0: repeating), at vol percent of the master volume. A
    * sound still playing there is replaced only by one of the same or a higher priority.
    */
   static void play(int channel, int sound, int loops, int vol, int priority) {
      if (sounds == null || sound < 0 || sound >= sounds.length || sounds[sound] == null) {
         return;
      }
      if (channelSound[channel] >= 0 && priority < channelPriority[channel]) {
         return;
      }
      stop(channel);
      try {
         Player player = sounds[sound];
         player.setLoopCount(loops > 0 ? loops : -1);
         player.setMediaTime(0);
         setLevel(player, vol * volume / 100);
         player.start();
         channelSound[channel] = sound;
         channelPriority[channel] = priority;
         channelVolume[channel] = vol;
      } catch (Exception e) {
      }
   }

   static void stop(int channel) {
      int sound = channelSound[channel];
      channelSound[channel] = -1;
      if (sound >= 0 && sounds[sound] != null) {
         try {
            sounds[sound].stop();
         } catch (Exception e) {
         }
      }
   }

   /** Sets the master volume (percent), also for the sounds playing. */
   static void setSpeed(int percent) {
      volume = percent;
      for (int ch = 0; ch < channelSound.length; ++ch) {
         if (channelSound[ch] >= 0) {
            setLevel(sounds[channelSound[ch]], channelVolume[ch] * volume / 100);
         }
      }
   }

   /** Sets the sound mode; mode 0, the one the level scripts ask for, stops every channel. */
   static void setMode(int mode) {
      if (mode == 0) {
         for (int ch = 0; ch < channelSound.length; ++ch) {
            stop(ch);
         }
      }
   }

   /** Once a frame: frees the channels whose sound has ended. */
   static void updateAll() {
      for (int ch = 0; ch < channelSound.length; ++ch) {
         int sound = channelSound[ch];
         if (sound >= 0 && (sounds[sound] == null || sounds[sound].getState() != Player.STARTED)) {
            channelSound[ch] = -1;
         }
      }
   }

   private static void setLevel(Player player, int level) {
      try {
         VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(level);
         }
      } catch (Exception e) {
      }
   }

   // ---- tile layers ----

   /** Each layer's image, which the game also borrows to draw into (the band text). */
   static Image[][] cameraSlots = new Image[2][1];
   /** The Graphics of each layer's image. */
   static Graphics[][] graphics = new Graphics[2][1];
   /**
    * Per layer: [0] columns, [1] rows, [2] tile size, [3] view x, [4] view y (level pixels),
    * [5] width, [6] height of the level in pixels, [7] width, [8] height of the image,
    * [9] x, [10] y where the map starts in the level.
    */
   static int[][] dimensions = new int[2][11];
   private static byte[][] cells = new byte[2][];
   private static byte[][] cellFlags = new byte[2][];
   private static TileSet[] tiles = new TileSet[2];
   private static boolean[] visible = {true, true};
   /** Size of the images drawLayer makes. */
   private static int imageWidth;
   private static int imageHeight;

   /**
    * Sets the layer images' size: the canvas plus marginX by marginY. x and y (where the image
    * sits on the canvas) are not needed: the tiles are drawn straight onto the screen.
    */
   static void clipRect(int x, int y, int marginX, int marginY) {
      imageWidth = Engine.canvasWidth + marginX;
      imageHeight = Engine.canvasHeight + marginY;
   }

   /**
    * Sets up layer: map (u16 columns, u16 rows, then one byte per cell row by row: the frame of
    * tiles drawn there, 255 = none), flags (one byte per cell: 1 mirrors the tile left-right, 2
    * top-bottom; may be null), the tile set, the tile size and where the map starts in the level.
    * With makeImage the layer also gets a new image (clipRect's size). unused is always null.
    */
   static void drawLayer(int layer, byte[] map, byte[] flags, byte[] unused, TileSet tileSet, boolean makeImage,
         int tileSize, int mapX, int mapY) {
      int[] d = dimensions[layer];
      cells[layer] = map;
      cellFlags[layer] = flags;
      tiles[layer] = tileSet;
      d[0] = map == null ? 0 : Engine.readShort(map, 0) & 0xFFFF;
      d[1] = map == null ? 0 : Engine.readShort(map, 2) & 0xFFFF;
      d[2] = tileSize;
      d[5] = d[0] * tileSize;
      d[6] = d[1] * tileSize;
      d[9] = mapX;
      d[10] = mapY;
      if (makeImage) {
         cameraSlots[layer][0] = Image.createImage(imageWidth, imageHeight);
         graphics[layer][0] = cameraSlots[layer][0].getGraphics();
         d[7] = imageWidth;
         d[8] = imageHeight;
      }
   }

   /** Moves layer's view to level position x, y (its top-left). */
   static void follow(int layer, int x, int y) {
      dimensions[layer][3] = x;
      dimensions[layer][4] = y;
   }

   /** Drops layer's map, tiles and image. */
   static void resetLayer(int layer) {
      cells[layer] = null;
      cellFlags[layer] = null;
      tiles[layer] = null;
      cameraSlots[layer][0] = null;
      graphics[layer][0] = null;
      dimensions[layer] = new int[11];
   }

   static void setLayerVisible(int layer, boolean show) {
      visible[layer] = show;
   }

   /**
    * Draws every visible layer that has a map and tiles onto g, its view's top-left at the
    * screen's top-left; only the cells inside g's clip are drawn.
    */
   static void drawLayers(Graphics g) {
      for (int layer = 0; layer < 2; ++layer) {
         byte[] map = cells[layer];
         if (!visible[layer] || map == null || tiles[layer] == null) {
            continue;
         }
         int[] d = dimensions[layer];
         int size = d[2];
         int left = d[3] - d[9];
         int top = d[4] - d[10];
         int firstCol = Math.max(0, floorDiv(left + g.getClipX(), size));
         int lastCol = Math.min(d[0] - 1, floorDiv(left + g.getClipX() + g.getClipWidth() - 1, size));
         int firstRow = Math.max(0, floorDiv(top + g.getClipY(), size));
         int lastRow = Math.min(d[1] - 1, floorDiv(top + g.getClipY() + g.getClipHeight() - 1, size));
         for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
               int cell = row * d[0] + col;
               int tile = map[4 + cell] & 0xFF;
               if (tile != 255) {
                  tiles[layer].drawFrame(g, tile, col * size - left, row * size - top,
                        cellFlags[layer] == null ? 0 : cellFlags[layer][cell], 0, 0);
               }
            }
         }
      }
   }

   private static int floorDiv(int a, int b) {
      return a >= 0 ? a / b : -((-a + b - 1) / b);
   }
}
