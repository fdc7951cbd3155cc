/*
 * Runs the game's front-end as a state machine: handleEvent picks a case by the static state, then
 * acts on the event code it gets, mostly 0 to enter, 1 to update, 2 to paint and 3 to leave, with
 * 4 and 5 pausing and resuming. Most menu states follow one sequence. On entry they fill the list
 * with setList, set the soft-key icons, reset spawnTimer and cooldownTimer and force a redraw. On
 * update they either consume a closed prompt (actionPending, actionCode, actionResult) or move the
 * cursor and read a select key, then call updateTransition. A move is requested by setting
 * pendingAction with a state number in hitPoints, or directly through setPendingIndex. All fields
 * are static, so currentMenu, currentLevel, hasExtra and cursorMemory carry from one state to the
 * next; states 17, 28 and 29 hand their events to other handlers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine implements GameConstants, Screen, isOffTrack, HudLayout, MenuLayout, MapConstants {
   /**
    * Compared against state numbers: 4, 5 or 9 make the main menu replay the hint on entry, and 29
    * picks the two-part prompt in state 24.
    */
   private static int phase;
   /**
    * Selects the case that handleEvent runs; the handlers here request new values through
    * setPendingIndex, or through pendingAction and hitPoints.
    */
   public static int state;
   public static int nextState;
   /**
    * Read as a frame count: state 2 needs more than 2 before loading, and states 25 and 27 need
    * more than 3 before they act.
    */
   private static int frameCounter2;
   /**
    * Compared against 4000 in state 2; loading advances only after this threshold, and so does the
    * move to state 4.
    */
   private static int elapsedTime;
   private static boolean needsRedraw = true;
   /**
    * Reset to its starting value, together with bottomIconId and dragging, when the player picks
    * retry at the state 24 prompt.
    */
   private static int dragStartX = -1;
   private static int bottomIconId = -1;
   private static boolean dragging = false;
   /**
    * currentMenu is compared with these arrays by reference, so the array it points at works as a
    * mode: leftKeyCodes during the splash, codes once that load ends, gameMenuOptions or
    * alternateStageRows before a level, and altMenuOptions when returning to the menu.
    */
   private static int[] leftKeyCodes = new int[]{30, 1, 31, 32, 0};
   private static int[] codes = new int[]{52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
   private static int[] gameMenuOptions = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
   private static int[] altMenuOptions = new int[]{24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
   private static int[] alternateStageRows = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
   /**
    * Indexed by currentLevel, so there is one entry for each level from 0 to 6; a value of 2 makes
    * states 25 and 27 skip rebuilding the world before they go to state 17.
    */
   static final int[] levelFlags = new int[]{0, 0, 1, 2, 4, 4, 1};
   public static byte[] actorData;
   private static byte[] scratchBuffer = null;
   private static int[] currentMenu;
   private static int hitPoints;
   private static int score;
   private static int lives;
   private static boolean finished;
   private static boolean inGame;
   private static boolean fullRedraw;
   private static int cameraX;
   private static int cameraY;
   public static int currentLevel;
   /**
    * One entry for each track index from 0 to 2, read as the highest unlocked level in state 8;
    * when all three are zero and exitRequested is false, the main menu drops item 36.
    */
   private static int[] savedValues = new int[3];
   /**
    * Highest track slot offered in state 7: with the value 1, slots 0 and 1 stay and slot 2 is
    * removed.
    */
   private static int configMode = 1;
   private static byte[] collisionMap;
   private static short[] animFrames2;
   private static byte[] auxBytes;
   /**
    * Rows of the track list in state 7; the chosen row index becomes World.currentTrackIndex and
    * then indexes savedValues.
    */
   private static int[] menuRowsA = new int[]{29, 30, 31};
   /**
    * Text ids of the pages in state 30 when isDirty is set; digitKeys supplies them otherwise, and
    * the cursor indexes whichever array is active.
    */
   private static int[] menuKeysA = new int[]{106, 107, 109};
   private static int[] digitKeys = new int[]{97, 98, 99, 100, 101, 103};
   /**
    * Item ids of the main menu. The handler recognises the selected row by its id, not by its
    * position, so removing rows does not change which action runs.
    */
   private static int[] menuRowsD = new int[]{87, 44, 36, 49, 45, 46, 50, 52, 54};
   private static int[] menuRowsE = new int[]{96, 51};
   /**
    * Level-select rows: the row index equals the level number, which state 8 copies from the
    * cursor into currentLevel.
    */
   private static int[] idsFirst = new int[]{37, 38, 39, 40, 41, 42, 43};
   private static int[] actionKeys = new int[]{65, 66, 11, 50, 35, 54};
   /**
    * Item ids of the two-choice list in states 13 and 16. Id 16 is row 0 and id 17 is row 1, so
    * cursor 0 preselects 16 when hintsEnabled is set.
    */
   private static int[] confirmKeys = new int[]{16, 17};
   private static int[] menuRowsI;
   private static int[] backKeys;
   /**
    * Remembered cursor rows, one slot per menu, written on leave: slot 0 is the main menu, 2 the
    * sub-lists, 6 settings and 7 the in-game menu; slots 1 and 3 are set to 0 before a fresh list
    * is entered.
    */
   private static int[] cursorMemory;
   private static int[] hintKeys;
   /**
    * Flags for each row of the current list; masking with 268435455 clears the top four bits and
    * leaves the item id, while a set sign bit makes the paging in state 30 step over that row.
    */
   private static int[] itemFlags;
   private static int cursor;
   /**
    * In state 30, the index of the first visible row; it moves with the cursor so that the cursor
    * stays within visibleRows rows of it.
    */
   private static int hudY;
   private static int itemCount;
   private static int visibleRows;
   /**
    * Set to 4 along with a state number in hitPoints, to 2 while a prompt is open and to 1 to
    * start a game with hitPoints 17; updateTransition is called after it is set.
    */
   private static int pendingAction;
   /**
    * When it is 1, the yes/no screens in states 13 and 16 switch hintsEnabled on or off; any other
    * value leaves hintsEnabled as it is.
    */
   private static int actionType;
   private static boolean flagQ;
   private static boolean flagOn;
   /**
    * Set when a prompt has closed: actionCode names the prompt and actionResult holds the choice.
    * Each handler clears this flag before acting, so a result is used only once.
    */
   private static boolean actionPending;
   private static int actionCode;
   private static int actionResult;
   private static boolean hintsEnabled;
   private static int[] ignoredIds;
   /**
    * Credits scroll state: scrollPos wraps at Screen.CREDITS_HEIGHT, bandIndexA is its 16-row
    * band, and bandIndexB is compared against that band.
    */
   private static int scrollPos;
   private static int bandIndexA;
   private static int bandIndexB;
   private static int bandPhase;
   /**
    * Drawing surface of logoImage, the offscreen credits image that is created on entering state
    * 18 and dropped on leaving it.
    */
   private static Graphics backBuffer;
   private static boolean flagW;
   private static boolean bossDefeated;
   private static int[] hpTable;
   private static int[] atkTable;
   private static boolean autoSave;
   private static boolean exitRequested;
   static Object[] entities;
   public static boolean loaded;
   /**
    * When set, starting a game from the menus first asks for confirmation, and on entry the main
    * menu passes row 87 to replaceItem with 64.
    */
   private static boolean hasExtra;
   /**
    * Set after a finished run in state 24; it changes the credits soft keys and lets the select
    * key in the credits lead to state 23.
    */
   private static boolean hasContinue;
   private static boolean flagD;
   private static boolean flagE;
   private static boolean dialogOpen;
   private static boolean flagG;
   private static Image logoImage;
   /**
    * Holds the first entry of the credits wrap result; in the credits, score stops decreasing once
    * it reaches the negative of this value.
    */
   private static int fadeLevel;
   private static boolean flagH;
   public static long elapsedMillis;
   private static int bonusScore;
   private static boolean flagO;
   private static int[] menuCountM;
   /**
    * Chooses the page set in state 30: menuKeysA with title 96 when set, digitKeys with title 51
    * otherwise; state 31 sets it from the chosen row.
    */
   private static boolean isDirty;
   private static int bestScore;
   private static boolean paused;
   private static Image[] images;
   public static TileSet[] sprites;
   private static TileSet background;
   /**
    * Text wrapped for the current screen. glyphWidths holds the wrap result that is passed back to
    * drawWrapped, so the two must always be updated together.
    */
   private static String currentText;
   private static int spawnTimer;
   private static int cooldownTimer;
   private static short[] glyphWidths;
   /**
    * Paint gate for most states: they paint only when this flag or Engine.fullRepaint is set.
    */
   private static boolean redraw;
   private static boolean isBossAlive;

   // Handles one event (0 enter, 1 update, 2 paint, 3 leave, ...) for the current state.
   private void handleEvent(int event) {
      // Any exception thrown inside a handler, such as an index out of range or a division by
      // zero, is caught and dropped, so that event simply ends early.
      try {
         switch(state) {
         // Startup: allocates the shared sprite and text tables on entry, then moves to state 2 on
         // the first update.
         case 1:
            if(event == 0) {
               Engine.encoding = "UTF-8";
               images = new Image[2];
               // Sized 72 because later code reads slots 67 and 69 directly.
               sprites = new TileSet[72];
               collisionMap = new byte[72];
               animFrames2 = new short[72];
               auxBytes = new byte[48];
               hintsEnabled = false;
               paused = false;
               bestScore = backKeys[0];
            }

            if(event == 1) {
               setPendingIndex(2);
            }

            // Events 4 and 5 only switch paused off and on, the same as in the credits state.
            if(event == 4) {
               paused = false;
            }

            if(event == 5) {
               paused = true;
            }
            break;
         // Splash: shows sprite 67 while the loader runs.
         case 2:
            if(event == 0) {
               // Sprite 67 is read between openArchive and closeArchive, and it is set to null
               // again when this state is left.
               Engine.openArchive("/4");
               sprites[67] = loadSprite(0, 1, true, true);
               Engine.closeArchive();
               System.gc();
               redraw = true;
               currentMenu = leftKeyCodes;
               resetLoader();
            }

            if(event == 1) {
               // Once the 4000 threshold and two frames have passed, each update runs one loader
               // step; when finished and inGame are both set, the update only requests a repaint.
               if(elapsedTime > 4000 && frameCounter2 > 2) {
                  if(finished && inGame) {
                     redraw = true;
                  } else {
                     loadStep();
                  }
               }

               // Both flags and the time threshold must hold. currentMenu is set to codes, which
               // state 4 checks before restarting an interrupted load.
               if(finished && inGame && elapsedTime >= 4000) {
                  currentMenu = codes;
                  setPendingIndex(4);
               }
            }

            // Clears to black and centres frame 0 of sprite 67; >> 1 halves the canvas width and
            // height.
            if(event == 2 && (redraw || Engine.fullRepaint)) {
               Engine.gfx.setColor(0);
               Engine.fillArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               sprites[67].drawFrame(Engine.gfx, 0, Engine.canvasWidth >> 1, Engine.canvasHeight >> 1, 0, 0, 0);
            }

            // If loading is interrupted before it completes, the load restarts from the beginning:
            // score, which the progress bar reads as the current step, is reset along with the
            // loader.
            if(event == 4) {
               if(!finished || !inGame) {
                  score = 0;
                  resetLoader();
               }

               Engine.onPause();
            }

            if(event == 5) {
               System.gc();
            }

            if(event == 3) {
               sprites[67] = null;
            }
            break;
         // Shows prompt 10 and stores the answer in hintsEnabled: result 1 turns hints on, any
         // other result turns them off.
         case 3:
            if(event == 0) {
               setIcons(-1, -1, false);
               showPrompt(10, 0, false);
               flagOn = true;
               spawnTimer = 1;
               cooldownTimer = 0;
            }

            if(event == 1) {
               if(actionPending) {
                  actionPending = false;
                  if(actionCode == 10) {
                     if(actionResult == 1) {
                        hintsEnabled = true;
                     } else {
                        hintsEnabled = false;
                     }
                  }
               }

               // State 5 is requested on every update, whether or not an answer has arrived.
               setPendingIndex(5);
            }

            if(event == 4) {
               redraw = true;
            }
            break;
         // Loading screen with a progress bar; before a level it also shows the level's intro text
         // and waits for a key.
         case 4:
            if(event == 0) {
               setIcons(-1, -1, false);
               redraw = true;
               resetLoader();
               Engine.progressMode = 1;
               stopSound();
               // Only level starts load text: id 80 + currentLevel, wrapped to the screen width
               // less 8 pixels, so level 2 uses text 82.
               if(currentMenu == gameMenuOptions || currentMenu == alternateStageRows) {
                  currentText = Engine.getText(80 + currentLevel);
                  glyphWidths = sprites[69].wrapText(currentText, Screen.WIDTH - 8, false);
               }
            }

            // Resets progressMode and elapsedMillis so the next screen starts timing from zero.
            if(event == 3) {
               Engine.progressMode = -1;
               elapsedMillis = 0L;
            }

            // While inGame is false, one loader step runs per update. Menu destinations call
            // processPending right away, but level starts wait for loading to end and then for key
            // 5 or 11.
            if(event == 1) {
               int key;
               if(!inGame) {
                  loadStep();
                  if(currentMenu != gameMenuOptions && currentMenu != alternateStageRows) {
                     processPending();
                  }
               } else if((key = Engine.readKey()) == 5 || key == 11) {
                  processPending();
               }
            }

            if(event == 2) {
               int stepStart;
               int nextStep;
               // Fill width is HUD_WIDTH * (score + 1) / lives, where score is the step reached
               // and lives the number of steps: width 100, score 1 and lives 4 give 50. lives must
               // not be zero, or the division throws.
               int barOffset = HUD_WIDTH * (score + 1) / lives;
               // With sub-steps, the fill moves toward the next step by (stepEnd - stepStart) /
               // cameraY for each sub-step. Continuing the example with cameraY 5 and cameraX 2:
               // stepEnd is 75, stepSize is 5 and the offset is 50 + 5 * 3 = 65, capped at 75.
               if(fullRedraw && cameraY > 0) {
                  nextStep = score + 2 < lives?score + 2:lives;
                  stepStart = HUD_WIDTH * (score + 1) / lives;
                  int stepEnd = HUD_WIDTH * nextStep / lives;
                  int stepSize = (stepEnd - stepStart) / cameraY;
                  barOffset = HUD_WIDTH * (score + 1) / lives + stepSize * (cameraX + 1);
                  if(barOffset > stepEnd) {
                     barOffset = stepEnd;
                  }
               }

               // Keeps the fill inside the bar when score + 1 is larger than lives.
               if(barOffset > HUD_WIDTH) {
                  barOffset = HUD_WIDTH;
               }

               Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               Engine.gfx.setColor(407102);
               Engine.fillArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               // Two mirrored bands meet at y 124 with their colour pair swapped, and the two
               // outlines mark the top and bottom edges.
               setSplitPanel(Engine.gfx, 0, 18, Engine.canvasWidth, 106, 881025, 0, 32, 2);
               setSplitPanel(Engine.gfx, 0, 124, Engine.canvasWidth, 106, 0, 881025, 32, 2);
               Engine.gfx.setColor(2680819);
               Engine.outlineArea(Engine.gfx, 0, 18, Engine.canvasWidth, 0);
               Engine.outlineArea(Engine.gfx, 0, 232, Engine.canvasWidth, 0);
               // The bar is hidden only on a level start whose loading has finished, where the
               // blinking prompt takes its place.
               if(!inGame || currentMenu != gameMenuOptions && currentMenu != alternateStageRows) {
                  Engine.gfx.setColor(0);
                  Engine.gfx.fillRect(Screen.WIDTH / 2 - HUD_WIDTH / 2, HUD_Y, HUD_WIDTH, 5);
                  Engine.gfx.setColor(2680819);
                  Engine.gfx.drawRect(Screen.WIDTH / 2 - HUD_WIDTH / 2, HUD_Y, HUD_WIDTH, 5);
                  Engine.gfx.setClip(Screen.WIDTH / 2 - HUD_WIDTH / 2 + 1, 0, HUD_WIDTH, Screen.HEIGHT);
                  Engine.gfx.setColor(7527916);
                  // Draws a rect HUD_WIDTH wide that starts HUD_WIDTH - barOffset left of the
                  // bar's left edge and is clipped at that edge, so only about barOffset pixels
                  // show.
                  Engine.gfx.fillRect(Screen.WIDTH / 2 - HUD_WIDTH * 3 / 2 + barOffset, HUD_Y + 1, HUD_WIDTH, 4);
               }

               if(!inGame || currentMenu != gameMenuOptions && currentMenu != alternateStageRows) {
                  String str1 = Engine.getText(18);
                  // The y is (231 + HUD_Y) / 2, because + binds tighter than >>; this centres the
                  // text between the bar and the lower outline.
                  sprites[69].drawString(Engine.gfx, str1, Screen.CENTER_X, 231 + HUD_Y >> 1, 3);
               } else if((System.currentTimeMillis() & 512L) != 0L) {
                  sprites[69].drawString(Engine.gfx, Engine.getText(78), Screen.CENTER_X, (231 + HUD_Y >> 1) + 10, 3);
               }

               // Level starts also draw the wrapped intro text centred at y 124 and the level
               // title, text 37 + currentLevel, at the top left.
               if(currentMenu == gameMenuOptions || currentMenu == alternateStageRows) {
                  Engine.clipArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                  sprites[69].drawWrapped(Engine.gfx, currentText, glyphWidths, Screen.CENTER_X, 124, 0, -1, 3, -1);
                  sprites[69].drawString(Engine.gfx, Engine.getText(37 + currentLevel), 5, 9, 6);
               }
            }

            // Only an interrupted load that came from the splash is restarted; other destinations
            // keep their progress.
            if(event == 4) {
               if(!inGame && currentMenu == codes) {
                  score = 0;
                  resetLoader();
               }

               Engine.onPause();
            }

            if(event == 5) {
               System.gc();
            }
            break;
         // Title screen: a background frame with text 25 and a blinking text 20; key 5 or 11 opens
         // the main menu.
         case 5:
            if(event == 0) {
               setIcons(-1, -1, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               playHint(0, 3);
            }

            int key;
            if(event == 1 && ((key = Engine.readKey()) == 5 || key == 11)) {
               setPendingIndex(6);
            }

            if(event == 2) {
               background.drawFrame(Engine.gfx, 0, Screen.WIDTH / 2, Screen.HEIGHT / 2, 0, 0, 0);
               drawLabel(69, 0, Engine.getText(25), Engine.canvasWidth >> 1, Engine.canvasHeight - 15, 3);
               if((System.currentTimeMillis() & 512L) != 0L) {
                  Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
                  drawLabel(69, 0, Engine.getText(20), Engine.canvasWidth >> 1, Screen.FOOTER_Y - 20, 3);
               }
            }
            break;
         // Main menu: on entry the list is built from menuRowsD, and rows are removed or replaced
         // depending on what is available.
         case 6:
            if(event == 0) {
               setList(0, menuRowsD, 6);
               setIcons(0, -1, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
               // Drops scratchBuffer and actorData every time the menu is entered.
               scratchBuffer = null;
               actorData = null;
               if(phase == 5 || phase == 4 || phase == 9) {
                  playHint(0, 3);
               }

               // Row 45 is kept with new flags only when Portal.isAvailable, and row 46 only when
               // Portal.hasLink; otherwise each is removed.
               if(Portal.isAvailable()) {
                  replaceItem(45, 1610612781);
               } else {
                  markItemDeleted(45, true);
               }

               if(!Portal.hasLink()) {
                  markItemDeleted(46, true);
               } else {
                  replaceItem(46, 536870958);
               }

               // Item 64, which this call brings in, is the entry that resumes from the saved
               // record below.
               if(hasExtra) {
                  replaceItem(87, 64);
               }

               dialogOpen = false;
               // When no track has saved progress and exitRequested is false, row 36 is removed,
               // and dialogOpen records this for the cursor step below.
               if(savedValues[0] == 0 && savedValues[1] == 0 && savedValues[2] == 0 && !exitRequested) {
                  markItemDeleted(36, true);
                  dialogOpen = true;
               }

               // After the Portal screen (state 9 sets flagE), the stored cursor is pointed at
               // item 45's index in hintKeys, one lower when row 36 was removed on this entry;
               // flagE is then cleared so this runs only once.
               if(flagE) {
                  for(cursor = 0; cursor < hintKeys.length; ++cursor) {
                     if(hintKeys[cursor] == 45) {
                        cursorMemory[0] = cursor;
                        break;
                     }
                  }

                  if(dialogOpen) {
                     cursorMemory[0] = --cursor;
                     dialogOpen = false;
                  }

                  flagE = false;
               }
            }

            if(event == 3) {
               cursorMemory[0] = cursor;
            }

            if(event == 1) {
               if(actionPending) {
                  actionPending = false;
                  cooldownTimer = 0;
                  spawnTimer = 1;
                  // Confirming prompt 21 sets Engine.runState to -1 and returns before
                  // updateTransition is called.
                  if(actionCode == 21 && actionResult == 1) {
                     Engine.runState = -1;
                     redraw = false;
                     return;
                  }

                  // Confirming prompt 58 wipes progress and saves. With loaded set it starts level
                  // 0 directly, and the break skips updateTransition on this frame; otherwise it
                  // goes to state 7 at level 0.
                  if(actionCode == 58 && actionResult == 1) {
                     resetProgress();
                     saveSettings();
                     if(loaded) {
                        pendingAction = 1;
                        hitPoints = 17;
                        currentMenu = gameMenuOptions;
                        currentLevel = 0;
                        loaded = true;
                        cursorMemory[1] = 0;
                        break;
                     } else {
                        setPendingIndex(7);
                        currentLevel = 0;
                        cursorMemory[1] = 0;
                        return;
                     }
                  }
               } else {
                  // When no prompt result is waiting, cheat input and cursor movement are read on
                  // every update, before the select keys 18, 5 and 11 are checked.
                  checkCheatCodes();
                  moveSelection();
                  int selectKey;
                  if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                     // The mask strips the flag bits so that only the item id is compared.
                     if((itemFlags[cursor] & 268435455) == 87) {
                        // Item 87 starts a game. With hasExtra it first asks prompt 58, whose
                        // answer is handled above; without it, pendingAction 1 with hitPoints 17
                        // and gameMenuOptions starts level 0 at once.
                        if(hasExtra) {
                           loaded = true;
                           pendingAction = 2;
                           showPrompt(58, 0, false);
                        } else {
                           pendingAction = 1;
                           hitPoints = 17;
                           currentMenu = gameMenuOptions;
                           currentLevel = 0;
                           loaded = true;
                           cursorMemory[1] = 0;
                        }
                     } else if((itemFlags[cursor] & 268435455) == 64) {
                        pendingAction = 1;
                        hitPoints = 17;
                        currentMenu = gameMenuOptions;
                        byte[] record;
                        byte level;
                        if((record = Engine.loadRecord("NOVA_COMMON")) != null && record.length >= 13 && record[0] == 1) {
                           World.currentTrackIndex = record[12];
                           level = record[6];
                        } else {
                           saveSettings();
                           level = 0;
                        }

                        currentLevel = level;
                        flagD = true;
                        cursorMemory[1] = 0;
                     } else if((itemFlags[cursor] & 268435455) == 44) {
                        loaded = false;
                        pendingAction = 4;
                        hitPoints = 7;
                        currentLevel = 0;
                        cursorMemory[1] = 0;
                     } else if((itemFlags[cursor] & 268435455) == 45) {
                        pendingAction = 4;
                        hitPoints = 9;
                        stopSound();
                     } else if((itemFlags[cursor] & 268435455) == 46) {
                        stopSound();
                        Portal.launch();
                        Portal.paint(Engine.gfx);
                     } else if((itemFlags[cursor] & 268435455) == 49) {
                        pendingAction = 4;
                        hitPoints = 11;
                        cursorMemory[6] = 0;
                     } else if((itemFlags[cursor] & 268435455) == 50) {
                        pendingAction = 4;
                        hitPoints = 31;
                        cursorMemory[3] = 0;
                     } else if((itemFlags[cursor] & 268435455) == 52) {
                        pendingAction = 4;
                        hitPoints = 18;
                     } else if((itemFlags[cursor] & 268435455) == 36) {
                        pendingAction = 4;
                        hitPoints = 7;
                        currentLevel = -1;
                     } else if((itemFlags[cursor] & 268435455) == 54) {
                        pendingAction = 2;
                        showPrompt(21, 0, false);
                     }

                     // The select sound plays for any select key, even on a row that has no
                     // action.
                     playEffect(0, 38, false);
                  }
               }

               // Called on every update, including frames that handled a prompt result without
               // returning.
               updateTransition(true);
            }

            if(event == 2) {
               // isBossAlive forces one full repaint and is then cleared.
               if(isBossAlive) {
                  redraw = true;
                  isBossAlive = false;
               }

               if(redraw || Engine.fullRepaint) {
                  drawDialogBox(Engine.gfx, -1);
                  // While flagOn is set, only the dialog box is drawn and the list is left out.
                  if(!flagOn) {
                     drawList(0);
                     Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
                  }
               }
            }

            if(event == 4) {
               redraw = true;
            }
            break;
         // Track select: on entry, rows above configMode are removed.
         case 7:
            if(event == 0) {
               setList(4, menuRowsA, 6);
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;

               for(int slot = 0; slot < menuRowsA.length; ++slot) {
                  if(slot > configMode) {
                     markItemDeleted(menuRowsA[slot], false);
                  }
               }
            }

            if(event == 3) {
               cursorMemory[2] = cursor;
            }

            if(event == 1) {
               if(actionPending) {
                  actionPending = false;
                  cooldownTimer = 0;
                  spawnTimer = 1;
                  // Prompts 111 and 112 both start level 0 through state 4; only 111 also clears
                  // the chosen track's saved level and saves.
                  if((actionCode == 111 || actionCode == 112) && actionResult == 1) {
                     if(actionCode == 111) {
                        savedValues[World.currentTrackIndex] = 0;
                        saveSettings();
                     }

                     hitPoints = 17;
                     currentMenu = gameMenuOptions;
                     currentLevel = 0;
                     cursorMemory[1] = 0;
                     flagOn = false;
                     setPendingIndex(4);
                     return;
                  }
               } else {
                  moveSelection();
                  int selectKey;
                  if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                     World.currentTrackIndex = cursor;
                     // A currentLevel below 0 comes from main-menu item 36; if the track has saved
                     // progress, state 8 opens instead of a game starting.
                     if(currentLevel < 0 && savedValues[cursor] > 0) {
                        pendingAction = 4;
                        hitPoints = 8;
                     } else {
                        // A game start that is already requested is not repeated, and the break
                        // also skips the sound and updateTransition.
                        if(pendingAction == 1) {
                           break;
                        }

                        if(hasExtra) {
                           pendingAction = 2;
                           // Prompt 111 for a normal start; prompt 112 when item 36 led here but
                           // the track has no saved progress.
                           showPrompt(currentLevel >= 0?111:112, 0, true);
                        } else {
                           pendingAction = 1;
                           hitPoints = 17;
                           currentMenu = gameMenuOptions;
                           currentLevel = 0;
                           cursorMemory[1] = 0;
                        }
                     }

                     playEffect(0, 38, false);
                  } else if(selectKey == 19) {
                     pendingAction = 4;
                     hitPoints = 6;
                  }
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               drawDialogBox(Engine.gfx, 28);
               if(!flagOn) {
                  drawList(10);
                  Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               }
            }

            if(event == 4) {
               redraw = true;
            }
            break;
         // Level select: rows above the track's unlocked level are removed, and exitRequested
         // unlocks all seven; with 2 unlocked, rows 0 to 2 remain.
         case 8:
            if(event == 0) {
               int unlocked = savedValues[World.currentTrackIndex];
               setList(2, idsFirst, 6);
               if(exitRequested) {
                  unlocked = 6;
               }

               for(int level = 0; level < idsFirst.length; ++level) {
                  if(level > unlocked || level > 6) {
                     markItemDeleted(idsFirst[level], false);
                  }
               }

               if(unlocked == 0) {
                  flagQ = false;
               }

               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
               // The cursor starts at row 0, and its index is copied into currentLevel when prompt
               // 112 is confirmed.
               cursor = 0;
            }

            if(event == 3) {
               cursorMemory[2] = cursor;
            }

            if(event == 1) {
               if(actionPending) {
                  actionPending = false;
                  cooldownTimer = 0;
                  spawnTimer = 1;
                  // Starts the chosen level through state 4 with target 17.
                  if(actionCode == 112 && actionResult == 1) {
                     hitPoints = 17;
                     currentMenu = gameMenuOptions;
                     currentLevel = cursor;
                     cursorMemory[1] = 0;
                     flagOn = false;
                     setPendingIndex(4);
                     return;
                  }
               } else {
                  moveSelection();
                  int selectKey;
                  if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                     pendingAction = 2;
                     showPrompt(112, 0, true);
                     playEffect(0, 38, false);
                  } else if(selectKey == 19) {
                     pendingAction = 4;
                     hitPoints = 7;
                  }
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               drawDialogBox(Engine.gfx, 36);
               if(!flagOn) {
                  drawList(10);
                  Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               }
            }

            if(event == 4) {
               redraw = true;
            }
            break;
         // Portal screen: engine key codes are translated into the values that Portal.handleKey
         // takes, two codes per value, with 0 for any other key; when handleKey returns true the
         // main menu opens.
         case 9:
            if(event == 0) {
               setIcons(-1, -1, false);
               stopSound();
               Portal.init("", 0);
               // flagE tells the main menu to restore its cursor to item 45 on return.
               flagE = true;
            }

            if(event == 1) {
               int portalKey = 0;
               switch(Engine.readKey()) {
               case 1:
               case 8:
                  portalKey = 21;
                  break;
               case 2:
               case 14:
                  portalKey = 32;
                  break;
               case 3:
               case 10:
                  portalKey = 23;
                  break;
               case 4:
               case 12:
                  portalKey = 24;
                  break;
               case 5:
               case 11:
               case 18:
                  portalKey = 25;
                  break;
               case 19:
                  portalKey = 26;
               }

               if(Portal.handleKey(portalKey)) {
                  setPendingIndex(6);
               }
            }

            if(event == 2) {
               Portal.paint(Engine.gfx);
            }

            // Events 4 and 5 hide and show the Portal view.
            if(event == 4) {
               Portal.setVisible(false);
            }

            if(event == 5) {
               Portal.setVisible(true);
            }
            break;
         // Settings list: without hasExtra, row 55 is removed, and the hasExtra passed in that
         // branch is always false.
         case 11:
            if(event == 0) {
               setList(6, menuRowsI, 6);
               if(!hasExtra) {
                  markItemDeleted(55, hasExtra);
                  flagQ = false;
               }

               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
            }

            if(event == 3) {
               cursorMemory[6] = cursor;
            }

            if(event == 1) {
               if(actionPending) {
                  actionPending = false;
                  cooldownTimer = 0;
                  spawnTimer = 1;
                  // Confirming prompt 58 wipes progress, shows text 59, removes row 55, clears
                  // exitRequested and moves the main menu's stored cursor up one row.
                  if(actionCode == 58 && actionResult == 1) {
                     resetProgress();
                     saveSettings();
                     showText(Engine.getText(59));
                     flagOn = true;
                     markItemDeleted(55, false);
                     cursor = 0;
                     exitRequested = false;
                     cursorMemory[0]--;
                     flagQ = false;
                  }
               } else {
                  moveSelection();
                  int selectKey;
                  if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                     if((itemFlags[cursor] & 268435455) == 55) {
                        pendingAction = 2;
                        showPrompt(58, 0, false);
                     } else if((itemFlags[cursor] & 268435455) == 11) {
                        // The assignment flips hintsEnabled and tests the new value: turning hints
                        // off stops sound, turning them on plays the hint.
                        if(!(hintsEnabled = !hintsEnabled)) {
                           stopSound();
                        } else {
                           playHint(0, 3);
                        }

                        redraw = true;
                     }

                     playEffect(0, 38, false);
                  } else if(selectKey == 19) {
                     pendingAction = 4;
                     hitPoints = 6;
                  }
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               drawDialogBox(Engine.gfx, 49);
               if(!flagOn) {
                  drawList(10);
                  Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               }
            }

            if(event == 4) {
               redraw = true;
            }
            break;
         // Two-choice screen. When actionType is 1, row 16 turns hints on, saves and plays the
         // hint, while row 17 stops sound, turns hints off and saves. Either choice, or key 19,
         // goes to state 11.
         case 13:
            if(event == 0) {
               setList(-1, confirmKeys, 6);
               cursor = hintsEnabled?0:1;
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
            }

            if(event == 1) {
               moveSelection();
               int selectKey;
               if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                  if((itemFlags[cursor] & 268435455) == 16) {
                     switch(actionType) {
                     case 1:
                        hintsEnabled = true;
                        saveSettings();
                        playHint(0, 3);
                     }
                  } else if((itemFlags[cursor] & 268435455) == 17) {
                     switch(actionType) {
                     case 1:
                        stopSound();
                        hintsEnabled = false;
                        saveSettings();
                     }
                  }

                  pendingAction = 4;
                  hitPoints = 11;
                  playEffect(0, 38, false);
               } else if(selectKey == 19) {
                  pendingAction = 4;
                  hitPoints = 11;
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               drawDialogBox(Engine.gfx, 11);
               // Text 11 is drawn only when actionType is 1.
               switch(actionType) {
               case 1:
                  sprites[69].drawString(Engine.gfx, Engine.getText(11), Engine.canvasWidth >> 1, 40, 3);
               }

               drawList(10);
               Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
            }
            break;
         // In-game menu: leaving it resets its stored cursor to 0 and sets needsRedraw.
         case 14:
            if(event == 0) {
               World.isBlinking = false;
               setList(7, actionKeys, 6);
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
               stopSound();
            }

            if(event == 3) {
               cursorMemory[7] = 0;
               needsRedraw = true;
            }

            if(event == 1) {
               if(actionPending) {
                  actionPending = false;
                  cooldownTimer = 0;
                  spawnTimer = 1;
                  // Prompt 67 returns to the main menu through state 4, with altMenuOptions
                  // selected.
                  if(actionCode == 67 && actionResult == 1) {
                     currentMenu = altMenuOptions;
                     hitPoints = 6;
                     redraw = false;
                     setPendingIndex(4);
                     return;
                  }

                  // Prompt 66 restarts through playScript(false) and state 17. On level 0 of a
                  // game that was not loaded, the first layer is cleared to black over its stored
                  // size first. bonusScore and elapsedMillis restart at zero.
                  if(actionCode == 66 && actionResult == 1) {
                     playScript(false);
                     if(currentLevel == 0 && !loaded) {
                        Graphics layer;
                        (layer = Layers.graphics[0][0]).setColor(0);
                        layer.fillRect(0, 0, Layers.dimensions[0][7], Layers.dimensions[0][8]);
                     }

                     redraw = false;
                     bonusScore = 0;
                     elapsedMillis = 0L;
                     setPendingIndex(17);
                     return;
                  }

                  if(actionCode == 21 && actionResult == 1) {
                     Engine.runState = -1;
                     redraw = false;
                     return;
                  }
               } else {
                  checkCheatCodes();
                  moveSelection();
                  int selectKey;
                  if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                     // Item 65 and key 19 go back to state 17. Item 50 opens help with flagG set,
                     // so that help draws full-screen and returns here. Items 35, 66 and 54 ask
                     // prompts 67, 66 and 21.
                     if((itemFlags[cursor] & 268435455) == 65) {
                        pendingAction = 4;
                        hitPoints = 17;
                     } else if((itemFlags[cursor] & 268435455) == 66) {
                        pendingAction = 2;
                        showPrompt(66, 0, false);
                     } else if((itemFlags[cursor] & 268435455) == 11) {
                        if(!(hintsEnabled = !hintsEnabled)) {
                           stopSound();
                        }

                        redraw = true;
                     } else if((itemFlags[cursor] & 268435455) == 50) {
                        pendingAction = 4;
                        hitPoints = 31;
                        flagG = true;
                        cursorMemory[3] = 0;
                     } else if((itemFlags[cursor] & 268435455) == 35) {
                        pendingAction = 2;
                        showPrompt(67, 0, false);
                     } else if((itemFlags[cursor] & 268435455) == 54) {
                        pendingAction = 2;
                        showPrompt(21, 0, false);
                     }

                     playEffect(0, 38, false);
                  } else if(selectKey == 19) {
                     pendingAction = 4;
                     hitPoints = 17;
                  } else if(selectKey == 17) {
                     // Key 17 toggles autoSave without leaving the menu.
                     autoSave = !autoSave;
                  }

                  // Unlike the other menus, updateTransition is not called on frames that handled
                  // a prompt result.
                  updateTransition(true);
               }
            }

            // Full-screen panel: a base colour, a middle band from y 24 that ends 20 pixels above
            // the bottom, and lines along both edges of the band.
            if(event == 2 && (redraw || Engine.fullRepaint)) {
               Engine.gfx.setColor(407102);
               Engine.gfx.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
               Engine.gfx.setColor(746867);
               Engine.gfx.fillRect(0, 24, Screen.WIDTH, Screen.HEIGHT - 24 - 20);
               Engine.gfx.setColor(2680819);
               Engine.gfx.drawRect(0, 24, Screen.WIDTH, 0);
               Engine.gfx.drawRect(0, Screen.HEIGHT - 20, Screen.WIDTH, 0);
               if(!flagOn) {
                  drawTitle(62);
                  drawList(0);
                  Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               }
            }
            break;
         // Options reached from the in-game menu: row 55 is always removed. Item 11 opens state 16
         // with actionType 1, and key 19 goes to state 14.
         case 15:
            if(event == 0) {
               setList(6, menuRowsI, 6);
               markItemDeleted(55, true);
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
            }

            if(event == 3) {
               cursorMemory[6] = cursor;
            }

            if(event == 1) {
               moveSelection();
               int selectKey;
               if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                  if((itemFlags[cursor] & 268435455) == 11) {
                     pendingAction = 4;
                     hitPoints = 16;
                     actionType = 1;
                  }

                  playEffect(0, 38, false);
               } else if(selectKey == 19) {
                  pendingAction = 4;
                  hitPoints = 14;
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               Engine.gfx.setColor(0);
               Engine.gfx.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
               drawTitle(49);
               drawList(MENU_HEIGHT + (MENU_TOP_Y >> 1));
               Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
            }
            break;
         // Same choice as state 13, but it plays no hint, goes to state 15 and draws on black.
         case 16:
            if(event == 0) {
               setList(-1, confirmKeys, 6);
               cursor = hintsEnabled?0:1;
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
            }

            if(event == 1) {
               moveSelection();
               int selectKey;
               if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                  if((itemFlags[cursor] & 268435455) == 16) {
                     switch(actionType) {
                     case 1:
                        hintsEnabled = true;
                        saveSettings();
                     }
                  } else if((itemFlags[cursor] & 268435455) == 17) {
                     switch(actionType) {
                     case 1:
                        stopSound();
                        hintsEnabled = false;
                        saveSettings();
                     }
                  }

                  pendingAction = 4;
                  hitPoints = 15;
                  playEffect(0, 38, false);
               } else if(selectKey == 19) {
                  pendingAction = 4;
                  hitPoints = 15;
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               Engine.gfx.setColor(0);
               Engine.gfx.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
               switch(actionType) {
               case 1:
                  sprites[69].drawString(Engine.gfx, Engine.getText(11), Engine.canvasWidth >> 1, 40, 3);
               }

               drawList(MENU_HEIGHT + (MENU_TOP_Y >> 1));
               Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
            }
            break;
         case 17:
            this.handleStateEvent(event);
            break;
         // Credits: the wrapped text scrolls through an offscreen image that is
         // Screen.CREDITS_HEIGHT rows tall.
         case 18:
            if(event == 0) {
               (backBuffer = (logoImage = Image.createImage(Screen.WIDTH, Screen.CREDITS_HEIGHT)).getGraphics()).setColor(746867);
               // The image starts filled with the panel colour, so bands not yet written show as
               // background.
               backBuffer.fillRect(0, 0, Screen.WIDTH, Screen.CREDITS_HEIGHT);
               scrollPos = 0;
               bandIndexA = 0;
               bandIndexB = 0;
               bandPhase = 0;
               if(hasContinue) {
                  if(Portal.isAvailable()) {
                     setIcons(4, -1, false);
                  } else {
                     setIcons(-1, 8, false);
                  }
               } else {
                  setIcons(-1, 2, false);
               }

               currentText = Engine.getText(70);
               // The MIDlet-Version application property is inserted into text 70 before the text
               // is wrapped.
               currentText = Engine.insertText(currentText, Engine.midlet.getAppProperty("MIDlet-Version"));
               glyphWidths = sprites[69].wrapText(currentText, Screen.CREDITS_WIDTH, false);
               fadeLevel = glyphWidths[0];
               // score is reused as the text's scroll position, starting 30 rows below the image
               // height and decreasing by step on each update.
               score = 30 + Screen.CREDITS_HEIGHT;
               redraw = true;
            }

            if(event == 1) {
               // Key 19 returns to the main menu unless hasContinue is set and Portal is
               // available. Holding key 2 or 14 doubles the step to 4. Key 18 opens state 23 only
               // in that same case, and it always clears hasContinue.
               int pressed = Engine.lastKey();
               int step = 2;
               if(pressed == 19) {
                  if(!hasContinue) {
                     setPendingIndex(6);
                  } else if(!Portal.isAvailable()) {
                     setPendingIndex(6);
                     hasContinue = false;
                  }
               } else if(Engine.isKeyHeld(2) || Engine.isKeyHeld(14)) {
                  step = 4;
               } else if(pressed == 18) {
                  if(hasContinue && Portal.isAvailable()) {
                     setPendingIndex(23);
                  }

                  hasContinue = false;
               }

               // score stops decreasing once it reaches -fadeLevel.
               if(score > -fadeLevel) {
                  score -= step;
               }

               if(bandPhase >= fadeLevel + 5) {
                  bandPhase = 0;
               }

               // scrollPos wraps at the image height, and bandIndexA is its 16-row band: scrollPos
               // 37 gives band 2.
               scrollPos += step;
               if(scrollPos >= Screen.CREDITS_HEIGHT) {
                  scrollPos = 0;
               }

               bandIndexA = scrollPos / 16;
               // bandIndexB is only wrapped here; drawMessage(69) runs whenever the two band
               // indexes are equal.
               if(bandIndexB == Screen.CREDITS_HEIGHT / 16) {
                  bandIndexB = 0;
               }

               if(bandIndexA == bandIndexB) {
                  drawMessage(69);
               }
            }

            // Each paint sets redraw, so the credits repaint on every frame; the image is drawn by
            // drawScrollingImage inside a clip below the title.
            if(event == 2) {
               Engine.gfx.setColor(407102);
               Engine.fillArea(Engine.gfx, 0, 0, Engine.canvasWidth, Screen.HEIGHT);
               drawTitle(52);
               Engine.clipArea(Engine.gfx, 0, 30, Screen.WIDTH, Screen.CREDITS_HEIGHT);
               drawScrollingImage(logoImage, 0, 30, Screen.WIDTH, Screen.CREDITS_HEIGHT);
               Engine.gfx.setColor(2680819);
               Engine.gfx.drawRect(0, 46, Screen.WIDTH, 0);
               Engine.gfx.drawRect(0, 30 + Screen.CREDITS_HEIGHT, Screen.WIDTH, 0);
               Engine.gfx.setColor(-1);
               drawArrow(Screen.WIDTH / 2, Screen.HEIGHT - 14, 1, 5);
               redraw = true;
               drawIcons();
            }

            // Drops the offscreen image and the credits text.
            if(event == 3) {
               backBuffer = null;
               logoImage = null;
               glyphWidths = null;
               currentText = null;
               System.gc();
            }

            if(event == 4) {
               paused = false;
            }

            if(event == 5) {
               paused = true;
            }
            break;
         // Shows text 110 centred; the select keys open the Portal screen in state 9.
         case 23:
            if(event == 0) {
               setIcons(1, -1, false);
               currentText = Engine.getText(110);
               glyphWidths = sprites[69].wrapText(currentText, Screen.WIDTH, false);
               redraw = true;
            }

            int pressedKey;
            if(event == 1 && ((pressedKey = Engine.lastKey()) == 18 || pressedKey == 5 || pressedKey == 11)) {
               setPendingIndex(9);
               playEffect(0, 38, false);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               Engine.gfx.setColor(0);
               Engine.fillArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
               sprites[69].setPalette(0);
               sprites[69].drawWrapped(Engine.gfx, currentText, glyphWidths, Screen.CENTER_X, Screen.CENTER_Y, 0, -1, 3, -1);
            }
            break;
         // Result prompt after a run. In phase 29 it shows a prompt pair: 72 when loaded is set,
         // otherwise 89, plus 90 when flagH is set. Otherwise it shows prompt 69 with effect 7.
         // loaded and flagH are cleared once shown.
         case 24:
            if(event == 0) {
               needsRedraw = true;
               pendingAction = 2;
               if(phase == 29) {
                  if(loaded) {
                     showPromptPair(72, -1);
                     loaded = false;
                  } else {
                     showPromptPair(89, flagH?90:-1);
                     flagH = false;
                  }
               } else {
                  showPrompt(69, 1, false);
                  playEffect(0, 7, false);
               }

               spawnTimer = 0;
            }

            if(event == 1) {
               if(actionPending) {
                  actionPending = false;
                  if(actionCode == 69) {
                     // For prompt 69, results 0 and 2 return to the main menu. Result 1 retries
                     // through playScript(true), counts the retry and clears the drag state.
                     if(actionResult == 0 || actionResult == 2) {
                        currentMenu = altMenuOptions;
                        hitPoints = 6;
                        setPendingIndex(4);
                        return;
                     }

                     if(actionResult == 1) {
                        playScript(true);
                        World.retryCount++;
                        bottomIconId = -1;
                        dragStartX = -1;
                        dragging = false;
                     }
                  }

                  if(actionCode == 22) {
                     currentMenu = altMenuOptions;
                     hitPoints = 6;
                     setPendingIndex(4);
                     return;
                  }

                  // In phase 29, any other result saves, sets hasContinue and goes to the credits
                  // (state 18) through state 4.
                  if(phase == 29) {
                     saveSettings();
                     hasContinue = true;
                     currentMenu = altMenuOptions;
                     hitPoints = 18;
                     setPendingIndex(4);
                     return;
                  }
               } else {
                  // updateTransition runs only on frames with no prompt result.
                  updateTransition(true);
               }
            }
            break;
         // Updates do nothing until frameCounter2 passes 3. After that, unless levelFlags gives
         // the level a 2, the world is reset and prepared; then state 17 is requested and the
         // camera updated.
         case 25:
            if(event == 1) {
               if(frameCounter2 > 3) {
                  if(levelFlags[currentLevel] != 2) {
                     World.resetLevel();
                     World.prepareLevel();
                  }

                  setPendingIndex(17);
                  updateCamera();
                  return;
               }
               break;
            } else if(event == 2) {
               // Paint renders layer 1 and then fills the whole screen with the current colour.
               Renderer.setLayer(1);
               this.render();
               Engine.gfx.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
               return;
            }

            // All other events go to handleStateEvent.
            this.handleStateEvent(event);
            break;
         // Entry only sets bossDefeated and does not call handleStateEvent.
         case 27:
            if(event == 0) {
               bossDefeated = true;
               return;
            }

            if(event == 1) {
               if(frameCounter2 > 3) {
                  if(levelFlags[currentLevel] != 2) {
                     // A sprite is removed at the centre x of entities, taking y from element 3 of
                     // entities[8] when World.stageCount is positive and from element 1 otherwise.
                     if(World.stageCount > 0) {
                        World.removeSprite(World.getCenterX(entities), ((int[])entities[8])[3]);
                     } else {
                        World.removeSprite(World.getCenterX(entities), ((int[])entities[8])[1]);
                     }

                     World.prepareLevel();
                  }

                  setPendingIndex(17);
               }

               // Every update, whether or not the frame count has passed 3, sets World.resumed and
               // bossDefeated and then passes the event to handleStateEvent.
               World.resumed = true;
               bossDefeated = true;
               this.handleStateEvent(event);
               return;
            }

            if(event == 2) {
               Renderer.setLayer(1);
               this.render();
               Engine.gfx.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
               return;
            }

            // Events other than 0, 1 and 2 call World.leaveLevel before delegating.
            World.leaveLevel();
            this.handleStateEvent(event);
            break;
         case 28:
            this.handleMenuEvent(event);
            break;
         case 29:
            this.handleScreenEvent(event);
            break;
         // Paged text: one page for each row of the active list, turned with keys 3 and 10 to go
         // back and keys 4 and 12 to go forward.
         case 30:
            if(event == 0) {
               setList(5, isDirty?menuKeysA:digitKeys, 6);
               setIcons(-1, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
               // The page text is looked up by the id at the cursor and wrapped to
               // Screen.PAGE_TEXT_WIDTH.
               currentText = Engine.getText(isDirty?menuKeysA[cursor]:digitKeys[cursor]);
               glyphWidths = sprites[69].wrapText(currentText, Screen.PAGE_TEXT_WIDTH, false);
            }

            if(event == 3) {
               cursorMemory[2] = cursor;
            }

            if(event == 1) {
               int pageKey;
               // Steps left, clamping at row 0 and sounding only on a real move; hudY moves up to
               // follow the cursor.
               if((pageKey = Engine.readKey()) == 3 || pageKey == 10) {
                  // step back over disabled entries (sign bit set)
                  do {
                     --cursor;
                     if(cursor < 0) {
                        cursor = 0;
                     } else {
                        playEffect(0, 37, false);
                     }

                     if(cursor < hudY) {
                        --hudY;
                     }
                  } while((itemFlags[cursor] & -2147483648) == Integer.MIN_VALUE);

                  redraw = true;
               }

               // Steps right, clamping at the last row and sounding only on a real move. hudY
               // advances when the cursor passes the last visible row: hudY 0 with 3 visible rows
               // becomes 1 when the cursor reaches 3.
               if(pageKey == 4 || pageKey == 12) {
                  do {
                     ++cursor;
                     if(cursor >= itemCount) {
                        cursor = itemCount - 1;
                     } else {
                        playEffect(0, 37, false);
                     }

                     if(cursor > hudY + visibleRows - 1) {
                        ++hudY;
                     }
                  } while((itemFlags[cursor] & -2147483648) == Integer.MIN_VALUE);

                  redraw = true;
               }

               // The page text is rewrapped on every update, not only after the page changes.
               currentText = Engine.getText(isDirty?menuKeysA[cursor]:digitKeys[cursor]);
               glyphWidths = sprites[69].wrapText(currentText, Screen.PAGE_TEXT_WIDTH, false);
               // Key 19 requests state 31 once; pressing it again while that is pending breaks out
               // before updateTransition.
               if(pageKey == 19) {
                  if(pendingAction == 4) {
                     break;
                  }

                  pendingAction = 4;
                  hitPoints = 31;
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               Engine.gfx.setColor(407102);
               Engine.fillArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
               drawTitle(isDirty?96:51);
               // The text is centred halfway between y 15 and the page-number line.
               sprites[69].drawWrapped(Engine.gfx, currentText, glyphWidths, Screen.WIDTH / 2, (Screen.PAGE_NUMBER_Y + 15) / 2, 0, -1, 3, -1);
               // The page counter starts at 1: cursor 0 of 6 items shows 1/6. An arrow appears
               // only on a side where another page exists.
               sprites[69].drawString(Engine.gfx, "" + (cursor + 1) + "/" + itemCount, Screen.WIDTH / 2, Screen.PAGE_NUMBER_Y, 3);
               Engine.gfx.setColor(-1);
               if(cursor > 0) {
                  drawArrow(Screen.LEFT_ARROW_X, Screen.PAGE_NUMBER_Y, 2, 5);
               }

               if(cursor + 1 < itemCount) {
                  drawArrow(Screen.RIGHT_ARROW_X, Screen.PAGE_NUMBER_Y, 3, 5);
               }

               Engine.clipArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            }
            break;
         // Help topic list: picking the row with id 96 sets isDirty for state 30. Back goes to
         // state 14 when flagG is set, otherwise to state 6.
         case 31:
            if(event == 0) {
               setList(3, menuRowsE, 6);
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
            }

            if(event == 3) {
               cursorMemory[2] = cursor;
               // Leaving toward state 14 clears flagG and sets the in-game menu's stored cursor to
               // row 3.
               if(hitPoints == 14) {
                  flagG = false;
                  cursorMemory[7] = 3;
               }
            }

            if(event == 1) {
               moveSelection();
               int selectKey;
               if((selectKey = Engine.readKey()) == 18 || selectKey == 5 || selectKey == 11) {
                  pendingAction = 4;
                  hitPoints = 30;
                  isDirty = (itemFlags[cursor] & 268435455) == 96;
                  cursorMemory[1] = 0;
                  playEffect(0, 38, false);
               } else if(selectKey == 19) {
                  pendingAction = 4;
                  if(flagG) {
                     hitPoints = 14;
                  } else {
                     hitPoints = 6;
                  }

                  playEffect(0, 38, false);
               }

               updateTransition(true);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               // Without flagG, the shared dialog box is drawn; with flagG, the in-game panel
               // background and title 50 are drawn instead.
               if(!flagG) {
                  drawDialogBox(Engine.gfx, 50);
               }

               if(!flagOn) {
                  if(flagG) {
                     Engine.gfx.setColor(407102);
                     Engine.clipArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                     Engine.fillArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                     Engine.gfx.setColor(746867);
                     Engine.gfx.fillRect(0, 24, Screen.WIDTH, Screen.HEIGHT - 24 - 20);
                     Engine.gfx.setColor(2680819);
                     Engine.gfx.drawRect(0, 24, Screen.WIDTH, 0);
                     Engine.gfx.drawRect(0, Screen.HEIGHT - 20, Screen.WIDTH, 0);
                  }

                  if(flagG) {
                     drawTitle(50);
                  }

                  drawList(10);
                  Engine.clipArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
               }
            }
         }
      } catch (Exception ignored) {
      }

   }
}
