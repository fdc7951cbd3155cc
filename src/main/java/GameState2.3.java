/*
 * Manages a table of 72 sprite slots and 48 loadable items, a scrolling menu list, text popups, a
 * fade transition and a saved settings record, all through shared static fields. Slot requests are
 * queued by setSlotState as a flag byte plus a 16-bit sub-slot mask, and updateSlot later carries
 * each request out against the sprites array. Item requests in auxBytes are carried out by
 * hasPendingItems and processItem through Camera. The menu functions setList, moveSelection and
 * drawList share cursor, hudY, visibleRows and itemFlags, and the popup functions fill currentText
 * and menuHeight and set redraw for the next paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState2 extends Display implements Flags, Config, isOffTrack, HudLayout, MenuLayout, MapConstants {
   /**
    * Compared against 14, 29, 30 and 31 by saveSettings and drawFooter to pick the stored level
    * and the footer width.
    */
   public static int state;
   public static int nextState;
   private static int[] codes = new int[]{52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
   private static int[] gameMenuOptions = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
   /**
    * Indexed by currentLevel; a value of 2 makes updateSlot tint sprite 9. saveSettings clamps the
    * stored level to 6, which is the last index here.
    */
   static final int[] levelFlags = new int[]{0, 0, 1, 2, 4, 4, 1};
   private static int hitPoints;
   public static int currentLevel;
   private static int[] savedValues = new int[3];
   private static int configMode = 1;
   /**
    * Per-slot request byte: bit 1 asks for a load, bit 2 for a release, bit 4 marks a change, and
    * bits 8, 16 and 32 are options read at load time.
    */
   private static byte[] collisionMap;
   /**
    * Per-slot 16-bit mask of sub-slots for the pending request; all sixteen bits set means release
    * the whole sprite.
    */
   private static short[] animFrames2;
   /**
    * Per-item request byte for 48 items; bits 1 or 4 ask for a load and bits 2 or 8 for an unload.
    */
   private static byte[] auxBytes;
   private static int[] cursorMemory;
   private static int[] hints;
   /**
    * Menu entries: the low 28 bits are a string id, the sign bit marks a disabled entry, bit 30
    * adds an icon and bit 29 selects the highlight style.
    */
   private static int[] itemFlags;
   /**
    * cursor is the absolute index of the selected entry; hudY is the index of the first visible
    * row.
    */
   private static int cursor;
   private static int hudY = 0;
   private static int itemCount = 0;
   private static int visibleRows;
   /**
    * Action 1 to 4, applied by updateTransition once the fade-out reaches zero.
    */
   private static int pendingAction;
   private static boolean flagQ;
   private static boolean flagOn;
   private static int menuType;
   private static int actionCode;
   private static String message;
   private static String statusText;
   private static int actionResult;
   private static boolean hasAlt;
   private static int menuHeight;
   /**
    * These four fields hold the clip rectangle captured by saveViewport, not game counters.
    */
   private static int spawnDelay;
   private static int enemyCount;
   private static int bulletCount;
   private static int comboCount;
   private static boolean hintsEnabled = false;
   private static int[] ignoredIds;
   private static int[] hpTable;
   private static boolean hasExtra;
   private static boolean flagG;
   private static int bestScore;
   private static Image[] images;
   public static TileSet[] sprites;
   private static TileSet background;
   private static String currentText;
   /**
    * Direction of the fade: positive counts cooldownTimer up to 300, negative counts it down to 0,
    * and zero means idle.
    */
   private static int spawnTimer;
   private static int cooldownTimer;
   private static boolean redraw;
   private static boolean isBossAlive;

   /**
    * Carries out one slot's pending request and returns true when a release or change was handled;
    * a load returns false. A load only runs when no sprite is present, and the option bits are
    * ignored for slot 1 and for slots listed in SHUFFLE_ORDER.
    */
   private static boolean updateSlot(int slot) {
      boolean changed = false;
      if ((collisionMap[slot] & 1) != 0) {
         if (sprites[slot] == null) {
            boolean flag8;
            boolean flag16;
            boolean flag32;
            if ((collisionMap[slot] & 8) != 0) {
               flag8 = true;
            } else {
               flag8 = false;
            }

            if ((collisionMap[slot] & 16) != 0) {
               flag16 = true;
            } else {
               flag16 = false;
            }

            if ((collisionMap[slot] & 32) != 0) {
               flag32 = true;
            } else {
               flag32 = false;
            }

            if (slot == 1) {
               flag32 = false;
               flag16 = false;
               flag8 = false;
            }

            if (isSpecialSlot(slot)) {
               flag32 = false;
               flag16 = false;
               flag8 = false;
            }

            sprites[slot] = loadSprite(slot, animFrames2[slot], flag8, flag16);
            // Masking with -8 clears the three request bits but keeps the option bits, so
            // getSlotMask and setSlotState still see them and the load is not repeated.
            collisionMap[slot] &= -8;
            if (slot == 1) {
               TileSet.configure(1, 70);
               sprites[1].setMode(1);
            }

            if (isSpecialSlot(slot)) {
               sprites[slot].setMode(1);
            }
         }
      } else if ((collisionMap[slot] & 2) != 0) {
         // A full mask frees the sprite and resets the slot. Otherwise only the sub-slots that are
         // both requested and present are cleared. For example, a mask of 0b101 with only sub-slot
         // 2 present clears just bit 2.
         if ((animFrames2[slot] & '\uffff') == '\uffff') {
            sprites[slot].release();
            sprites[slot] = null;
            collisionMap[slot] = 0;
         } else {
            int mask = getSlotMask(slot);

            for(int bit = 0; bit < 16; ++bit) {
               if ((mask & animFrames2[slot] & 1 << bit) != 0) {
                  sprites[slot].setSlotOffset(bit, -1);
               }
            }

            // Masking with -3 clears only the release bit, leaving the sprite loaded.
            collisionMap[slot] &= -3;
         }

         // The mask is cleared after a release so the next request starts from an empty set.
         animFrames2[slot] = 0;
         changed = true;
      } else if ((collisionMap[slot] & 4) != 0) {
         changed = true;
      }

      // Runs on every call, whatever slot was passed.
      if (sprites[9] != null && levelFlags[currentLevel] == 2) {
         sprites[9].setTint(0, 153);
      }

      return changed;
   }

   /**
    * Queues a request: action 0 loads, 1 releases and 2 marks a change, stored as bit 1<<action
    * together with extraFlags. A load returns early when the sprite already has every requested
    * sub-slot and option flag. A release first cancels any pending load, and does nothing when no
    * sprite exists. For example, action 1 with extraFlags 0 stores the byte 2 and the mask.
    */
   private static void setSlotState(int slot, int mask, int action, int extraFlags) {
      if (action == 0) {
         boolean missingBits;
         if ((~getSlotMask(slot) & mask) != 0) {
            missingBits = true;
         } else {
            missingBits = false;
         }

         boolean missingFlags;
         // Only the option bits (mask -8) are compared, so a pending request bit never counts as a
         // missing flag.
         if ((~(collisionMap[slot] & -8) & extraFlags) != 0) {
            missingFlags = true;
         } else {
            missingFlags = false;
         }

         if (sprites[slot] != null && !missingBits && !missingFlags) {
            return;
         }
      } else if (action == 1) {
         if ((collisionMap[slot] & 1) != 0) {
            collisionMap[slot] = 0;
         }

         if (sprites[slot] == null) {
            return;
         }
      }

      collisionMap[slot] = (byte)(1 << action | extraFlags);
      animFrames2[slot] = (short)mask;
   }

   /**
    * Returns the first slot at or after start with a load or release pending, or -1 when none
    * remains.
    */
   private static int findNextActive(int start) {
      for(int slot = start; slot < 72; ++slot) {
         if ((collisionMap[slot] & 3) != 0) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Counts only pending loads (bit 1), not releases or changes.
    */
   private static int countActiveSlots() {
      int count = 0;

      for(int slot = 0; slot < 72; ++slot) {
         if ((collisionMap[slot] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Builds a bit for each of the 16 sub-slots the sprite reports as present; returns 0 when the
    * slot has no sprite.
    */
   private static int getSlotMask(int slot) {
      if (sprites[slot] == null) {
         return 0;
      } else {
         int mask = 0;

         for(int bit = 0; bit < 16; ++bit) {
            if (!sprites[slot].hasSlot(bit)) {
               if ((collisionMap[slot] & 32) != 0) {
                  continue;
               }
            } else {
               mask |= 1 << bit;
            }
         }

         return mask;
      }
   }

   private static boolean isSpecialSlot(int slot) {
      for(int i = SHUFFLE_ORDER.length - 1; i >= 0; --i) {
         if (slot == SHUFFLE_ORDER[i]) {
            return true;
         }
      }

      return false;
   }

   // Processes pending items in order until one fails or none are left.
   private static boolean hasPendingItems() {
      int index = findNextItem(0);
      boolean done = index == -1;

      while(!done) {
         // The next index is found even after a failure, so the return value tells whether any
         // item after the failed one is still waiting.
         boolean failed = !processItem(index);
         index = findNextItem(index + 1);
         done = failed || index == -1;
      }

      return index >= 0;
   }

   /**
    * Returns true when there is nothing to do, when the item is already in the wanted state, or
    * after an unload. A load always returns false, even when it succeeds, so hasPendingItems stops
    * after one load per call.
    */
   private static boolean processItem(int index) {
      boolean result = false;
      if (auxBytes[index] == 0) {
         return true;
      }

      if ((auxBytes[index] & 5) != 0) {
         if (Camera.isLoaded(index)) {
            return true;
         }

         try {
            Camera.load("/3", index, false);
            // Bit 1 is cleared only when the load did not throw; on an exception it stays set and
            // the load is tried again later.
            auxBytes[index] &= -2;
         } catch (Exception e) {
         }

         result = false;
      } else if ((auxBytes[index] & 10) != 0) {
         if (!Camera.isLoaded(index)) {
            return true;
         }

         try {
            Camera.unload(index);
         } catch (Exception e) {
         }

         result = true;
      }

      return result;
   }

   private static int findNextItem(int start) {
      for(int index = start; index < 48; ++index) {
         if (auxBytes[index] != 0) {
            return index;
         }
      }

      return -1;
   }

   private static int countItems() {
      int count = 0;

      for(int index = 0; index < 48; ++index) {
         if ((auxBytes[index] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Copies the entries into itemFlags, which must be at least as long, restores the remembered
    * cursor unless memorySlot is negative, and scrolls so the cursor is visible. For example, a
    * cursor of 8 with 6 rows gives hudY 3, so rows 3 to 8 are shown.
    */
   private static void setList(int memorySlot, int[] entries, int option) {
      hints = entries;
      itemCount = entries.length;

      for(int i = 0; i < itemCount; ++i) {
         itemFlags[i] = entries[i];
      }

      hudY = 0;
      visibleRows = 6;
      cursor = memorySlot < 0 ? 0 : cursorMemory[memorySlot];
      if (cursor > itemCount) {
         cursor = 0;
      }

      if (cursor > visibleRows - 1) {
         hudY = cursor - (visibleRows - 1);
      }

      flagQ = true;
   }

   /**
    * Sets the disabled bit on every matching entry. With remove, each entry from the first match
    * onward takes its successor's value, so the list shrinks by one and the cursor and scroll are
    * adjusted.
    */
   private static void markItemDeleted(int item, boolean remove) {
      boolean removed = false;

      for(int i = 0; i < itemCount; ++i) {
         if (itemFlags[i] == item) {
            itemFlags[i] |= Integer.MIN_VALUE;
            if (remove) {
               removed = true;
            }
         }

         if (removed) {
            itemFlags[i] = itemFlags[i + 1];
         }
      }

      if (removed) {
         --itemCount;
         if (cursor > itemCount) {
            cursor = 0;
         }

         if (cursor > visibleRows - 1) {
            hudY = cursor - (visibleRows - 1);
         }
      }

   }

   /**
    * Replaces only the first matching entry.
    */
   private static void replaceItem(int oldItem, int newItem) {
      for(int i = 0; i < itemCount; ++i) {
         if (itemFlags[i] == oldItem) {
            itemFlags[i] = newItem;
            return;
         }
      }

   }

   /**
    * Keys 1 or 8 move up and keys 2 or 14 move down, wrapping at both ends and skipping disabled
    * entries. Moving up from cursor 0 with 10 entries and 6 rows gives cursor 9 and hudY max(0, 4)
    * = 4.
    */
   private static void moveSelection() {
      boolean moved = false;
      int key = getKeyCode();
      if (key == 1 || key == 8) {
         playSound(0, 37, false);
         moved = true;

         // Skip entries marked as disabled.
         do {
            --cursor;
            if (cursor < hudY) {
               // Scrolls the window one row whenever the cursor leaves its top edge.
               --hudY;
            }

            if (cursor < 0) {
               cursor = itemCount - 1;
               int minTop = 0;
               int maxTop = itemCount - visibleRows;
               hudY = minTop > maxTop ? minTop : maxTop;
            }
         } while((itemFlags[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
      }

      if (key == 2 || key == 14) {
         playSound(0, 37, false);
         moved = true;

         do {
            ++cursor;
            if (cursor > hudY + visibleRows - 1) {
               ++hudY;
            }

            if (cursor == itemCount) {
               cursor = 0;
               hudY = 0;
            }
         } while((itemFlags[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
      }

      if (moved) {
         redraw = true;
      }

   }

   /**
    * A queued action with an idle timer starts a fade-out. cooldownTimer then moves by frameDelta
    * each call, clamped to 0..300, and the method returns true on the frame a fade ends. Actions 2
    * and 3 set flagOn and then start a fade-in. With a frameDelta of 50, a fade-out from 300 ends
    * on the sixth call.
    */
   private static boolean updateTransition(boolean unused) {
      if (pendingAction != 0 && spawnTimer == 0) {
         spawnTimer = -1;
      }

      if (spawnTimer > 0) {
         cooldownTimer += frameDelta;
         redraw = true;
         if (cooldownTimer > 300) {
            cooldownTimer = 300;
            spawnTimer = 0;
            return true;
         }
      } else if (spawnTimer < 0) {
         cooldownTimer -= frameDelta;
         redraw = true;
         if (cooldownTimer <= 0) {
            cooldownTimer = 0;
            spawnTimer = 0;
            if (pendingAction == 4) {
               setPendingIndex(hitPoints);
            } else if (pendingAction == 1) {
               setPendingIndex(4);
            } else if (pendingAction == 2) {
               flagOn = true;
               spawnTimer = 1;
            } else if (pendingAction == 3) {
               flagOn = false;
               spawnTimer = 1;
            }

            pendingAction = 0;
            return true;
         }
      }

      return false;
   }

   /**
    * Switches the font to style 5 only for the title and restores the previous style afterwards.
    */
   private static void drawTitle(int textId) {
      int style = sprites[69].getStyle();
      sprites[69].setStyle(5);
      String title = getString(textId).toUpperCase();
      sprites[69].drawText(graphics, title, SCREEN_WIDTH / 2, 15, 3);
      sprites[69].setStyle(style);
   }

   private static void drawList(int offsetY) {
      // Centers the visible block on HALF_HEIGHT using 20-pixel rows. With 6 rows the first row is
      // at HALF_HEIGHT - 50.
      int rowY = HALF_HEIGHT - ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 10 + offsetY;
      if (flagQ) {
         graphics.setColor(-1);
         drawArrow(SCREEN_WIDTH / 2, rowY - 16, 0, 5);
      }

      for(int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); ++row) {
         // The modulo keeps the index inside the list when hudY plus row runs past the end.
         int index = (hudY + row) % itemCount;
         if (index >= 0) {
            // Without hints, each row is labeled with the generic string 0 plus its 1-based
            // position.
            String label = hints != null ? getString(itemFlags[index] & 268435455)
                  : new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
            // Entry id 11 gets a suffix showing whether hints are on.
            if ((itemFlags[index] & 268435455) == 11) {
               label = new StringBuffer().append(label).append(":").append(hintsEnabled ? getString(16) : getString(17)).toString();
            }

            sprites[69].measure(label.toUpperCase(), null);
            // Styles are chosen in priority order: disabled entries use 2, the selected row uses 0
            // with the footer bar drawn behind it, and other rows use 1; the highlight bit
            // switches the last two cases to style 3.
            if ((itemFlags[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               sprites[69].setStyle(2);
            } else if (row + hudY == cursor) {
               sprites[69].setStyle(0);
               if ((itemFlags[index] & 536870912) == 536870912) {
                  sprites[69].setStyle(3);
               }

               drawFooter(graphics, SCREEN_WIDTH / 2, rowY, true);
            } else {
               sprites[69].setStyle(1);
               if ((itemFlags[index] & 536870912) == 536870912) {
                  sprites[69].setStyle(3);
               }
            }

            if ((itemFlags[index] & 1073741824) == 1073741824) {
               isBossAlive = warmupFrames.drawIcon(graphics, images[1], MENU_LEFT_X - 180, rowY - 6, 24);
            }

            sprites[69].drawText(graphics, label.toUpperCase(), MENU_CENTER_X, rowY, 3);
         }

         rowY += 20;
      }

      // Steps back to the last drawn row so the down arrow sits just below it.
      rowY -= 20;
      if (flagQ) {
         graphics.setColor(-1);
         drawArrow(SCREEN_WIDTH / 2, rowY + 16, 1, 5);
      }
   }

   /**
    * Opens an information popup; when statusId is not -1 the status text follows after a blank
    * line. The text is wrapped to MENU_RIGHT_X - 12 and its measured height is kept in menuHeight.
    */
   private static void showMessage(int messageId, int statusId) {
      menuType = 0;
      actionCode = messageId;
      message = getString(messageId);
      statusText = null;
      if (statusId != -1) {
         statusText = getString(statusId);
      }

      String fullText;
      if (statusId == -1) {
         fullText = message;
      } else {
         StringBuffer buffer = new StringBuffer();
         fullText = buffer.append(message).append("\n\n").append(statusText).toString();
      }

      currentText = sprites[69].wrapText(fullText, MENU_RIGHT_X - 12);
      sprites[69].measure(currentText, null);
      menuHeight = TileSet.measuredHeight;
      redraw = true;
   }

   /**
    * Same as showMessage for a raw string; actionCode is set to -1 because no string id applies.
    */
   private static void showText(String text) {
      menuType = 0;
      actionCode = -1;
      message = text;
      currentText = sprites[69].wrapText(message, MENU_RIGHT_X - 12);
      sprites[69].measure(currentText, null);
      menuHeight = TileSet.measuredHeight;
      redraw = true;
   }

   /**
    * Opens a yes/no popup (menuType 1) and stores result for when it is answered; message 66 gets
    * a question mark appended.
    */
   private static void showPrompt(int messageId, int result, boolean alt) {
      menuType = 1;
      hasAlt = alt;
      actionCode = messageId;
      message = getString(messageId);
      if (actionCode == 66) {
         StringBuffer buffer = new StringBuffer();
         message = buffer.append(message).append(" ?").toString();
      }

      actionResult = result;
      currentText = sprites[69].wrapText(message, MENU_RIGHT_X - 12);
      sprites[69].measure(currentText, null);
      menuHeight = TileSet.measuredHeight;
      redraw = true;
   }

   static long currentTimeMs() {
      return System.currentTimeMillis();
   }

   /**
    * Must run before restoreViewport, which puts back the clip rectangle stored here.
    */
   public static void saveViewport() {
      spawnDelay = getClipX(graphics);
      enemyCount = getClipY(graphics);
      bulletCount = getClipWidth(graphics);
      comboCount = getClipHeight(graphics);
   }

   public static void restoreViewport() {
      setClip(graphics, spawnDelay, enemyCount, bulletCount, comboCount);
   }

   /**
    * Writes a 13-byte record: byte 0 is the marker 1, bytes 1 to 3 are bestScore, the hints flag
    * and the volume, byte 6 is the level, bytes 7 to 9 are savedValues, and bytes 10 to 12 are
    * configMode, hasExtra and actionCount. Bytes 4 and 5 stay zero. Any exception abandons the
    * save without reporting it.
    */
   private static void saveSettings() {
      try {
         byte[] data = new byte[13];
         data[0] = 1;
         data[1] = (byte)bestScore;
         byte soundFlag;
         if (hintsEnabled) {
            soundFlag = 1;
         } else {
            soundFlag = 0;
         }

         data[2] = soundFlag;
         data[3] = (byte)Camera.volume;
         data[7] = (byte)savedValues[0];
         data[8] = (byte)savedValues[1];
         data[9] = (byte)savedValues[2];
         if (!hasExtra) {
            // The byte chosen by actionCode is rewritten: the stored value when hasExtra is set,
            // otherwise 0, capped at 6.
            data[7 + GameState.actionCount] = 0;
         } else {
            data[7 + GameState.actionCount] = (byte)savedValues[GameState.actionCount];
         }

         if (data[7 + GameState.actionCount] > 6) {
            data[7 + GameState.actionCount] = 6;
         }

         // In state 29 the next level is stored, so a level of 3 is saved as 4, and the result is
         // capped at 6.
         if (state == 29) {
            data[6] = (byte)(currentLevel + 1);
         } else {
            data[6] = (byte)currentLevel;
         }

         if (data[6] > 6) {
            data[6] = 6;
         }

         data[11] = hasExtra ? (byte)1 : (byte)0;
         data[12] = (byte)GameState.actionCount;
         data[10] = (byte)configMode;
         saveRecord("NOVA_COMMON", data);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Clears progress and saves at once, so the reset persists even if the game exits right away.
    */
   private static void resetSettings() {
      hasExtra = false;
      savedValues[0] = 0;
      savedValues[1] = 0;
      savedValues[2] = 0;
      configMode = 1;
      saveSettings();
   }

   private static void saveRecords() {
      try {
         saveRecord("NOVA_RECORD", GameState.keyBuffer);
      } catch (Exception e) {
      }

   }

   private static void drawLabel(int unusedA, int unusedB, String text, int x, int y, int unusedC) {
      sprites[69].setStyle(0);
      sprites[69].drawText(graphics, text, x, y, 3);
   }

   // Draws a small filled triangle: direction 0 up, 1 down, 2 left, otherwise right.
   private static void drawArrow(int x, int y, int direction, int size) {
      if (direction != 0 && direction != 1) {
         int lineX = x;
         int top = y - 5;
         int bottom = y + 5;

         // Each line is 2 pixels shorter than the one before, so an 11-pixel base narrows to a
         // point over 6 lines.
         while(top <= bottom) {
            drawLine(graphics, lineX, top, lineX, bottom);
            ++top;
            --bottom;
            lineX += direction == 2 ? -1 : 1;
         }
      } else {
         int left = x - 5;
         int right = x + 5;
         int lineY = y;

         while(left <= right) {
            drawLine(graphics, left, lineY, right, lineY);
            ++left;
            --right;
            lineY += direction == 0 ? -1 : 1;
         }
      }

   }

   /**
    * The box is 200 pixels wide and 20 per visible row plus 42 tall, with 20 more for a title. For
    * example, 6 rows with a title give 182. The clip is reset to the full screen first so the fill
    * is never cut off.
    */
   private static void drawDialogBox(Graphics g, int titleId) {
      background.drawFrame(g, 0, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 0, 0, 0);
      graphics.setColor(746867);
      int boxHeight = 20 * (itemCount < visibleRows ? itemCount : visibleRows) + 42;
      if (titleId != -1) {
         boxHeight += 20;
      }

      setClip(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      int boxX = (SCREEN_WIDTH - 200) / 2;
      int boxY = (SCREEN_HEIGHT - boxHeight) / 2;
      fillRect(graphics, boxX, boxY, 200, boxHeight);
      if (titleId == -1) {
         return;
      }

      int style = sprites[69].getStyle();
      sprites[69].setStyle(5);
      String title = getString(titleId).toUpperCase();
      sprites[69].drawText(g, title, SCREEN_WIDTH / 2, (SCREEN_HEIGHT - boxHeight) / 2 + 10, 3);
      sprites[69].setStyle(style);
   }

   /**
    * Draws a 20-pixel bar centered on the row: full screen width in state 14, in states 30 or 31
    * when flagG is set, or whenever flagOn is set; otherwise 200 pixels wide and centered.
    */
   private static void drawFooter(Graphics g, int centerX, int y, boolean visible) {
      if (visible) {
         if (state == 14 || (state == 31 || state == 30) && flagG || flagOn) {
            drawBox(g, 0, y - 10, SCREEN_WIDTH, 20, 2810091, 0, -1, 1, 2);
            return;
         }

         drawBox(g, centerX - 100, y - 10, 200, 20, 2810091, 0, -1, 1, 2);
      }

   }

   public static void selectOption(int soundId) {
      playSound(0, soundId, false);
   }

   private static void playHint(int channel, int soundId) {
      if (hintsEnabled) {
         Camera.play(0, 0, 3, 100, AnimationTable.FRAME_INDEXES[0]);
      }

   }

   /**
    * Plays only when the id appears in ignoredIds and hintsEnabled is set; repeat maps to a Camera
    * loop argument of 0, otherwise 1.
    */
   private static void playSound(int channel, int soundId, boolean repeat) {
      int id = soundId;
      int i = 0;

      boolean found;
      while(true) {
         if (i >= ignoredIds.length) {
            found = false;
            break;
         }

         if (ignoredIds[i] == id) {
            found = true;
            break;
         }

         ++i;
      }

      if (found) {
         if (hintsEnabled) {
            Camera.play(0, soundId, repeat ? 0 : 1, 100, AnimationTable.FRAME_INDEXES[soundId]);
         }

      }
   }

   /**
    * Stops playback on channel 0, the only channel the play calls here use.
    */
   private static void clearSound() {
      Camera.stop(0);
      Camera.stop(0);
   }
}
