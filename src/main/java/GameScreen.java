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

public final class GameScreen extends Engine implements GameConstants, Screen, ScriptCommands, HudLayout, MenuLayout, MapConstants, Flags, Config {
   /**
    * Compared against state numbers: 4, 5 or 9 make the main menu replay the hint on entry, and 29
    * picks the two-part prompt in state 24.
    */
    /**
     * Tested against 4 on entry to reset a run, and against 25 or 27 in the paint step; it is
     * never assigned here.
     */
	/**
	 * Receives the previous state when update swaps in nextState.
	 */
   private static int phase;
   /**
    * Selects the case that handleEvent runs; the handlers here request new values through
    * setPendingIndex, or through pendingAction and hitPoints.
    */
	/**
	 * Current state value; setPendingIndex never writes it, only nextState and loading.
	 */
   /**
    * Compared against 14, 29, 30 and 31 by saveSettings and drawFooter to pick the stored level
    * and the footer width.
    */
   public static int state;
	/**
	 * Written by setPendingIndex together with loading, so a true loading flag means this holds
	 * the most recently requested value.
	 */
	/**
	 * -1 means nothing is queued; update consumes the value only on a frame where loading is true.
	 */
   public static int nextState;
   /**
    * Read as a frame count: state 2 needs more than 2 before loading, and states 25 and 27 need
    * more than 3 before they act.
    */
	/**
	 * Both counters are zeroed on each state's first frame, so they count frames and milliseconds
	 * (62 per frame) since the state began.
	 */
   private static int frameCounter2;
   /**
    * Compared against 4000 in state 2; loading advances only after this threshold, and so does the
    * move to state 4.
    */
   private static int elapsedTime;
	/**
	 * Starts true, so the first check of this flag sees a redraw as needed before anything has
	 * been drawn.
	 */
	/**
	 * Forces the status bar to be redrawn on the next frame even if none of its cached values
	 * changed; render clears it after a redraw.
	 */
   private static boolean needsRedraw = true;
   /**
    * Reset to its starting value, together with bottomIconId and dragging, when the player picks
    * retry at the state 24 prompt.
    */
	/**
	 * Starts at -1, a value no array index or on-screen coordinate takes, unlike the default 0;
	 * bottomIconId, selectedSlot, activeStage, lastActionId and lastKeyPressed use the same
	 * starting value.
	 */
	/**
	 * Icon id for the left corner: -1 draws nothing and -2 draws a white triangle instead of a
	 * sprite frame.
	 */
	/**
	 * Saved and restored around the overlay's own setIcons call in update, so the screen's softkey
	 * setup survives the overlay.
	 */
   private static int dragStartX = -1;
	/**
	 * Icon id for the right corner, using the same -1 and -2 meanings as dragStartX.
	 */
   private static int bottomIconId = -1;
   private static boolean dragging = false;
   /**
    * currentMenu is compared with these arrays by reference, so the array it points at works as a
    * mode: leftKeyCodes during the splash, codes once that load ends, gameMenuOptions or
    * alternateStageRows before a level, and altMenuOptions when returning to the menu.
    */
   private static int[] leftKeyCodes = new int[]{30, 1, 31, 32, 0};
   private static int[] codes = new int[]{52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34};
	/**
	 * Opcode list in the form runScriptStep reads. A value with no case there, such as 45, runs
	 * nothing but still counts as a step.
	 */
   private static int[] gameMenuOptions = new int[]{46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
   private static int[] altMenuOptions = new int[]{24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55};
    /**
     * The last 24 entries equal gameMenuOptions from index 4 onward. This array becomes
     * currentMenu when a level other than the last is cleared.
     */
   private static int[] alternateStageRows = new int[]{24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42};
   /**
    * Indexed by currentLevel, so there is one entry for each level from 0 to 6; a value of 2 makes
    * states 25 and 27 skip rebuilding the world before they go to state 17.
    */
   /**
    * Indexed by currentLevel; a value of 2 makes updateSlot tint sprite 9. saveSettings clamps the
    * stored level to 6, which is the last index here.
    */
	/**
	 * Per-level value indexed by currentLevel. A value of 2 turns off the halving in clampSpeed
	 * and the roomIds and target steps in parseScript.
	 */
    /**
     * Indexed by currentLevel, so the level must be 0..6; the value 2 selects the extra restore
     * block in playScript and skips the black frames at paint time.
     */
    /**
     * Indexed by currentLevel 0..6. A value of 2, held only at index 3, selects the larger time
     * bonus on the results screen.
     */
   static final int[] levelFlags = new int[]{0, 0, 1, 2, 4, 4, 1};
                      // read position in save record
   public static byte[] actorData;
    /**
     * Stays null until handleStateEvent reads the message record, which it does just before a
     * restore; playScript scans it in 6-byte entries.
     */
   private static byte[] scratchBuffer = null;
	/**
	 * The running script. resetScript copies its length into lives.
	 */
   private static int[] currentMenu;
	/**
	 * Handed to setPendingIndex when the script finishes, then set to -1.
	 */
   private static int hitPoints;
   private static int creditsScroll;
   private static int lives;
   private static boolean finished;
   private static boolean inGame;
	/**
	 * Set by a step that needs more calls. While it is true, frameCounter does not advance and
	 * cameraX counts the repeats.
	 */
   private static boolean fullRedraw;
   private static int cameraX;
	/**
	 * Holds the total reported by countActiveSlots or countItems when a repeating step starts.
	 */
   private static int cameraY;
   public static int currentLevel;
   /**
    * One entry for each track index from 0 to 2, read as the highest unlocked level in state 8;
    * when all three are zero and exitRequested is false, the main menu drops item 36.
    */
	/**
	 * Three ints, all zero until written.
	 */
    /**
     * Indexed by GameState.currentTrackIndex when hasExtra is set, so that count must stay within 0..2.
     */
    /**
     * Indexed by GameState.currentTrackIndex, so only tracks 0..2 fit. Each entry holds the
     * highest level unlocked on that track, capped at 6.
     */
   private static int[] savedValues = new int[3];
   /**
    * Highest track slot offered in state 7: with the value 1, slots 0 and 1 stay and slot 2 is
    * removed.
    */
    /**
     * Written into byte 10 of the common record on phase-4 entry.
     */
    /**
     * Starts at 1 and is only ever raised, to at most 2, when level 6 is cleared on track 1.
     */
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
   /**
    * Rows of the track list in state 7; the chosen row index becomes GameState.currentTrackIndex and
    * then indexes savedValues.
    */
   private static int[] trackRows = new int[]{29, 30, 31};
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
   private static int[] helpTopicRows = new int[]{96, 51};
   /**
    * Level-select rows: the row index equals the level number, which state 8 copies from the
    * cursor into currentLevel.
    */
   private static int[] levelRows = new int[]{37, 38, 39, 40, 41, 42, 43};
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
   /**
    * Flags for each row of the current list; masking with 268435455 clears the top four bits and
    * leaves the item id, while a set sign bit makes the paging in state 30 step over that row.
    */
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
   /**
    * Action 1 to 4, applied by updateTransition once the fade-out reaches zero.
    */
	/**
	 * Set to 3 together with actionPending when the overlay is confirmed.
	 */
   private static int pendingAction;
   /**
    * When it is 1, the yes/no screens in states 13 and 16 switch hintsEnabled on or off; any other
    * value leaves hintsEnabled as it is.
    */
   private static int actionType;
   private static boolean showListArrows;
   private static boolean flagOn;
   /**
    * Set when a prompt has closed: actionCode names the prompt and actionResult holds the choice.
    * Each handler clears this flag before acting, so a result is used only once.
    */
   private static boolean actionPending;
   private static int actionCode;
	/**
	 * Prompt selection: 1 highlights getText(6), 0 highlights getText(7), and 2 (alternate
	 * key) hides both footers.
	 */
   private static int actionResult;
   private static boolean hintsEnabled;
   private static int[] playableIds;
   /**
    * Credits scroll state: scrollPos wraps at Screen.CREDITS_HEIGHT, bandIndexA is its 16-row
    * band, and bandIndexB is compared against that band.
    */
                // height of the band area
   private static int scrollPos;
                    // scroll position
   private static int bandIndexA;
                        // top band index
   private static int bandIndexB;
                        // bottom band index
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
    /**
     * Slot 0 is an int array whose elements 7 and 8 seed the camera position and whose element 18
     * is compared with 0x70000 by the soft-key exit test.
     */
    /**
     * Slot 5 is read as an int[] whose index 10 is the score shown in the tally. Slot 0 is an
     * int[] whose indices 10 to 13 are zeroed by startStage while a result is pending.
     */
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
   private static boolean loadPending;
   private static boolean flagE;
   private static boolean dialogOpen;
   private static boolean flagG;
   private static Image logoImage;
   /**
    * Holds the first entry of the credits wrap result; creditsScroll stops decreasing once
    * it reaches the negative of this value.
    */
   private static int fadeLevel;
   private static boolean modeUnlocked;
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
                      // id of the text currently shown in the bands
   private static String currentText;
   /**
    * Direction of the fade: positive counts cooldownTimer up to 300, negative counts it down to 0,
    * and zero means idle.
    */
   private static int spawnTimer;
   private static int cooldownTimer;
                        // label prefixes

    /**
     * Holds the measureText result for the current band text, recomputed whenever that text
     * changes.
     */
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
               resetScript();
            }

            if(event == 1) {
               // Once the 4000 threshold and two frames have passed, each update runs one loader
               // step; when finished and inGame are both set, the update only requests a repaint.
               if(elapsedTime > 4000 && frameCounter2 > 2) {
                  if(finished && inGame) {
                     redraw = true;
                  } else {
                     runScriptStep();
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
            // frameCounter, which the progress bar reads as the current step, is reset along with the
            // loader.
            if(event == 4) {
               if(!finished || !inGame) {
                  frameCounter = 0;
                  resetScript();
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
               resetScript();
               Engine.progressMode = 1;
               clearSound();
               // Only level starts load text: id 80 + currentLevel, wrapped to the screen width
               // less 8 pixels, so level 2 uses text 82.
               if(currentMenu == gameMenuOptions || currentMenu == alternateStageRows) {
                  currentText = Engine.getText(80 + currentLevel);
                  glyphWidths = sprites[69].measureText(currentText, Screen.WIDTH - 8, false);
               }
            }

            // Resets progressMode and elapsedMillis so the next screen starts timing from zero.
            if(event == 3) {
               Engine.progressMode = -1;
               elapsedMillis = 0L;
            }

            // While finished is false, one loader step runs per update. Menu destinations call
            // processPending right away, but level starts wait for loading to end and then for key
            // 5 or 11.
            if(event == 1) {
               int key;
               if(!finished) {
                  runScriptStep();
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
               // Fill width is HUD_WIDTH * (frameCounter + 1) / lives, where frameCounter is the step reached
               // and lives the number of steps: width 100, frameCounter 1 and lives 4 give 50. lives must
               // not be zero, or the division throws.
               int barOffset = HUD_WIDTH * (frameCounter + 1) / lives;
               // With sub-steps, the fill moves toward the next step by (stepEnd - stepStart) /
               // cameraY for each sub-step. Continuing the example with cameraY 5 and cameraX 2:
               // stepEnd is 75, stepSize is 5 and the offset is 50 + 5 * 3 = 65, capped at 75.
               if(fullRedraw && cameraY > 0) {
                  nextStep = frameCounter + 2 < lives?frameCounter + 2:lives;
                  stepStart = HUD_WIDTH * (frameCounter + 1) / lives;
                  int stepEnd = HUD_WIDTH * nextStep / lives;
                  int stepSize = (stepEnd - stepStart) / cameraY;
                  barOffset = HUD_WIDTH * (frameCounter + 1) / lives + stepSize * (cameraX + 1);
                  if(barOffset > stepEnd) {
                     barOffset = stepEnd;
                  }
               }

               // Keeps the fill inside the bar when frameCounter + 1 is larger than lives.
               if(barOffset > HUD_WIDTH) {
                  barOffset = HUD_WIDTH;
               }

               Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               Engine.gfx.setColor(407102);
               Engine.fillArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
               // Two mirrored bands meet at y 124 with their colour pair swapped, and the two
               // outlines mark the top and bottom edges.
               drawGradientRect(Engine.gfx, 0, 18, Engine.canvasWidth, 106, 881025, 0, 32, 2);
               drawGradientRect(Engine.gfx, 0, 124, Engine.canvasWidth, 106, 0, 881025, 32, 2);
               Engine.gfx.setColor(2680819);
               Engine.outlineArea(Engine.gfx, 0, 18, Engine.canvasWidth, 0);
               Engine.outlineArea(Engine.gfx, 0, 232, Engine.canvasWidth, 0);
               // The bar is hidden only on a level start whose loading has finished, where the
               // blinking prompt takes its place.
               if(!finished || currentMenu != gameMenuOptions && currentMenu != alternateStageRows) {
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

               if(!finished || currentMenu != gameMenuOptions && currentMenu != alternateStageRows) {
                  String str1 = Engine.getText(18);
                  // The y is (231 + HUD_Y) / 2, because + binds tighter than >>; this centres the
                  // text between the bar and the lower outline.
                  sprites[69].drawText(Engine.gfx, str1, Screen.CENTER_X, 231 + HUD_Y >> 1, 3);
               } else if((System.currentTimeMillis() & 512L) != 0L) {
                  sprites[69].drawText(Engine.gfx, Engine.getText(78), Screen.CENTER_X, (231 + HUD_Y >> 1) + 10, 3);
               }

               // Level starts also draw the wrapped intro text centred at y 124 and the level
               // title, text 37 + currentLevel, at the top left.
               if(currentMenu == gameMenuOptions || currentMenu == alternateStageRows) {
                  Engine.clipArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                  sprites[69].drawWrapped(Engine.gfx, currentText, glyphWidths, Screen.CENTER_X, 124, 0, -1, 3, -1);
                  sprites[69].drawText(Engine.gfx, Engine.getText(37 + currentLevel), 5, 9, 6);
               }
            }

            // Only an interrupted load that came from the splash is restarted; other destinations
            // keep their progress.
            if(event == 4) {
               if(!finished && currentMenu == codes) {
                  frameCounter = 0;
                  resetScript();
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
               // item 45's index in hints, one lower when row 36 was removed on this entry;
               // flagE is then cleared so this runs only once.
               if(flagE) {
                  for(cursor = 0; cursor < hints.length; ++cursor) {
                     if(hints[cursor] == 45) {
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
                     resetSettings();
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
                        if((record = Engine.readRecord("NOVA_COMMON")) != null && record.length >= 13 && record[0] == 1) {
                           GameState.currentTrackIndex = record[12];
                           level = record[6];
                        } else {
                           saveSettings();
                           level = 0;
                        }

                        currentLevel = level;
                        loadPending = true;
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
                        clearSound();
                     } else if((itemFlags[cursor] & 268435455) == 46) {
                        clearSound();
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
                     playSound(0, 38, false);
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
               setList(4, trackRows, 6);
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;

               for(int slot = 0; slot < trackRows.length; ++slot) {
                  if(slot > configMode) {
                     markItemDeleted(trackRows[slot], false);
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
                        savedValues[GameState.currentTrackIndex] = 0;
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
                     GameState.currentTrackIndex = cursor;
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

                     playSound(0, 38, false);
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
               int unlocked = savedValues[GameState.currentTrackIndex];
               setList(2, levelRows, 6);
               if(exitRequested) {
                  unlocked = 6;
               }

               for(int level = 0; level < levelRows.length; ++level) {
                  if(level > unlocked || level > 6) {
                     markItemDeleted(levelRows[level], false);
                  }
               }

               if(unlocked == 0) {
                  showListArrows = false;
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
                     playSound(0, 38, false);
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
               clearSound();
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
                  portalKey = 22;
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
                  showListArrows = false;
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
                     resetSettings();
                     saveSettings();
                     showText(Engine.getText(59));
                     flagOn = true;
                     markItemDeleted(55, false);
                     cursor = 0;
                     exitRequested = false;
                     cursorMemory[0]--;
                     showListArrows = false;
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
                           clearSound();
                        } else {
                           playHint(0, 3);
                        }

                        redraw = true;
                     }

                     playSound(0, 38, false);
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
                        clearSound();
                        hintsEnabled = false;
                        saveSettings();
                     }
                  }

                  pendingAction = 4;
                  hitPoints = 11;
                  playSound(0, 38, false);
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
                  sprites[69].drawText(Engine.gfx, Engine.getText(11), Engine.canvasWidth >> 1, 40, 3);
               }

               drawList(10);
               Engine.clipArea(Engine.gfx, 0, 0, Engine.canvasWidth, Engine.canvasHeight);
            }
            break;
         // In-game menu: leaving it resets its stored cursor to 0 and sets needsRedraw.
         case 14:
            if(event == 0) {
               GameState.isBlinking = false;
               setList(7, actionKeys, 6);
               setIcons(0, 2, false);
               spawnTimer = 1;
               cooldownTimer = 0;
               redraw = true;
               clearSound();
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
                        (layer = Camera.graphics[0][0]).setColor(0);
                        layer.fillRect(0, 0, Camera.dimensions[0][7], Camera.dimensions[0][8]);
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
                           clearSound();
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

                     playSound(0, 38, false);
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

                  playSound(0, 38, false);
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
                        clearSound();
                        hintsEnabled = false;
                        saveSettings();
                     }
                  }

                  pendingAction = 4;
                  hitPoints = 15;
                  playSound(0, 38, false);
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
                  sprites[69].drawText(Engine.gfx, Engine.getText(11), Engine.canvasWidth >> 1, 40, 3);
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
               glyphWidths = sprites[69].measureText(currentText, Screen.CREDITS_WIDTH, false);
               fadeLevel = glyphWidths[0];
               // creditsScroll is the text's scroll position, starting 30 rows below the image
               // height and decreasing by step on each update.
               creditsScroll = 30 + Screen.CREDITS_HEIGHT;
               redraw = true;
            }

            if(event == 1) {
               // Key 19 returns to the main menu unless hasContinue is set and Portal is
               // available. Holding key 2 or 14 doubles the step to 4. Key 18 opens state 23 only
               // in that same case, and it always clears hasContinue.
               int pressed = Engine.readKey();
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

               // creditsScroll stops decreasing once it reaches -fadeLevel.
               if(creditsScroll > -fadeLevel) {
                  creditsScroll -= step;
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
               glyphWidths = sprites[69].measureText(currentText, Screen.WIDTH, false);
               redraw = true;
            }

            int pressedKey;
            if(event == 1 && ((pressedKey = Engine.readKey()) == 18 || pressedKey == 5 || pressedKey == 11)) {
               setPendingIndex(9);
               playSound(0, 38, false);
            }

            if(event == 2 && (redraw || Engine.fullRepaint)) {
               Engine.gfx.setColor(0);
               Engine.fillArea(Engine.gfx, 0, 0, Screen.WIDTH, Screen.HEIGHT);
               sprites[69].setStyle(0);
               sprites[69].drawWrapped(Engine.gfx, currentText, glyphWidths, Screen.CENTER_X, Screen.CENTER_Y, 0, -1, 3, -1);
            }
            break;
         // Result prompt after a run. In phase 29 it shows a prompt pair: 72 when loaded is set,
         // otherwise 89, plus 90 when modeUnlocked is set. Otherwise it shows prompt 69 with
         // effect 7. loaded and modeUnlocked are cleared once shown.
         case 24:
            if(event == 0) {
               needsRedraw = true;
               pendingAction = 2;
               // A confirm left from a message during play (nothing in state 17 reads it) must
               // not answer this prompt.
               actionPending = false;
               if(phase == 29) {
                  if(loaded) {
                     showMessage(72, -1);
                     loaded = false;
                  } else {
                     showMessage(89, modeUnlocked?90:-1);
                     modeUnlocked = false;
                  }
               } else {
                  showPrompt(69, 1, false);
                  playSound(0, 7, false);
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
                        GameState.retryCount++;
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
                     GameState.resetLevel();
                     GameState.prepareLevel();
                  }

                  setPendingIndex(17);
                  updateCamera();
                  return;
               }
               break;
            } else if(event == 2) {
               // Paint puts layer 1 back on its starting frame, renders and then fills the whole
               // screen with the current colour.
               setLayerOneFrameLow();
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
                     // entities[8] when GameState.areaChangeDirection > 0, else from element 1.
                     if(GameState.areaChangeDirection > 0) {
                        GameState.removeSprite(GameState.getCenterX(entities), ((int[])entities[8])[3]);
                     } else {
                        GameState.removeSprite(GameState.getCenterX(entities), ((int[])entities[8])[1]);
                     }

                     GameState.prepareLevel();
                  }

                  setPendingIndex(17);
               }

               // Every update, past frame 3 or not, sets GameState.areaChanging and
               // bossDefeated and then passes the event to handleStateEvent.
               GameState.areaChanging = true;
               bossDefeated = true;
               this.handleStateEvent(event);
               return;
            }

            if(event == 2) {
               setLayerOneFrameLow();
               this.render();
               Engine.gfx.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
               return;
            }

            // Events other than 0, 1 and 2 call GameState.endAreaChange before delegating.
            GameState.endAreaChange();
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
               glyphWidths = sprites[69].measureText(currentText, Screen.PAGE_TEXT_WIDTH, false);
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
                        playSound(0, 37, false);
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
                        playSound(0, 37, false);
                     }

                     if(cursor > hudY + visibleRows - 1) {
                        ++hudY;
                     }
                  } while((itemFlags[cursor] & -2147483648) == Integer.MIN_VALUE);

                  redraw = true;
               }

               // The page text is rewrapped on every update, not only after the page changes.
               currentText = Engine.getText(isDirty?menuKeysA[cursor]:digitKeys[cursor]);
               glyphWidths = sprites[69].measureText(currentText, Screen.PAGE_TEXT_WIDTH, false);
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
               sprites[69].drawText(Engine.gfx, "" + (cursor + 1) + "/" + itemCount, Screen.WIDTH / 2, Screen.PAGE_NUMBER_Y, 3);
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
               setList(3, helpTopicRows, 6);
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
                  playSound(0, 38, false);
               } else if(selectKey == 19) {
                  pendingAction = 4;
                  if(flagG) {
                     hitPoints = 14;
                  } else {
                     hitPoints = 6;
                  }

                  playSound(0, 38, false);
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

   /*
    * Holds a game's shared state as static fields and sets their starting values once, in a static
    * initializer that runs when the class is first used. Every field is static, so all code that
    * reads them sees one copy, and the values set here stay in place until other code assigns new
    * ones. The one method, setPendingIndex, records a requested next state and raises the loading
    * flag. It leaves state itself untouched, so state changes only where other code assigns it.
    */

   /**
    * Declares no instance fields, so creating instances adds no state of their own.
    * Config.SCREEN_WIDTH and Config.SCREEN_HEIGHT are used by the static initializer.
    */

	private static int pendingTicks;
	public static boolean loading;
	private static boolean firstFrame;
	private static int[] cursorPath = null;
	/**
	 * Eight resource paths, each beginning with "/", so they read as absolute paths.
	 */
	/**
	 * Indexed by currentLevel in opcode 2, so currentLevel must stay within 0..7 whenever that
	 * opcode runs.
	 */
	private static String[] levelPaths = { "/11", "/12", "/13", "/14", "/16", "/17", "/19", "/20" };
	/**
	 * Signed bytes, so entries such as -1 stay negative when read back as ints. This array has 35
	 * entries.
	 */
	/**
	 * Holds five bytes per level. buildLayerOne reads the byte at currentLevel * 5 + 1 and passes
	 * it to loadSprite as the resource index.
	 */
	private static byte[] layerConfig = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 9, 10, 11, 12, 2, 19, 2, 3, 4, 4, 13, 14, 15,
			-1, 4, 13, 14, 15, -1, 1, 9, 10, 11, 12 };
	/**
	 * Same 35-entry length as layerConfig, every entry starting at zero.
	 */
	/**
	 * Uses the same five-per-level layout. The byte at offset 1 packs four 2-bit frame numbers in
	 * bits 0-1, 2-3, 4-5 and 6-7.
	 */
	private static byte[] layerFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * writeEntity appends from this offset. resetDataBuffer puts it back to 191, so the bytes
	 * before that offset are not written here.
	 */
    /**
     * Each restored field advances it by its size (2 for a short, 4 for an int, 1 for the flag
     * byte), so the order of reads in playScript defines the record layout.
     */
	private static int dataOffset = 191;
	private static int frameCounter;
	private static boolean isRecovering;
                           // saved entity state record
    /**
     * Handed to parseScript on every fresh start.
     */
	private static byte[] scriptBytes;
	/**
	 * Eight slots, all null until a TileSet is stored in each.
	 */
	private static TileSet[] layers = new TileSet[8];
	public static int mapWidth;
	public static int mapHeight2;
	/**
	 * 0 draws a plain text message; 1 draws the two-choice prompt that arrow keys toggle.
	 */
	private static int menuType;
	private static String message;
	private static String statusText;
	private static int menuOffset;
	private static boolean hasAlt;
	private static int menuHeight;
   /**
    * These four fields hold the clip rectangle captured by saveViewport, not game counters.
    */
	private static int spawnDelay;
	private static int enemyCount;
	private static int bulletCount;
	private static int comboCount;
	public static long randomSeed;
                      // id of the text to show in the bands
	private static int titleY;
    /**
     * Compared with markerColor every tick; a mismatch reloads the band text and restarts the band
     * scroll.
     */
	private static int colorDefault;
	private static boolean bandsEnabled;
                       // text shown in the bands
    /**
     * Counted up once per stage tick; while it is 2 or less, the paint step only blanks the
     * screen.
     */
	static int idleTicks;
	private static int colorHighlight;
	public static int scrollX;
	public static int scrollY;
	private static int targetX;
	private static int targetY;
	private static int deltaX;
	private static int deltaY;
	public static int maxSpeedX;
	public static int maxSpeedY;
	/**
	 * View rectangle written by updateCamera each frame: left, top, right and bottom in level
	 * coordinates.
	 */
	public static int[] choiceSlots;
	public static int indexY;
	public static int indexSpeed;
	public static int indexMode;
	private static int indexExtra;
	private static int stateSettings;
	public static int scrollStep;
	/**
	 * Camera request slots: index 0 holds target X, and indexY, indexSpeed, indexMode and
	 * indexExtra hold the other fields. Requests with a higher mode win within one frame.
	 */
	public static int[] buttonStates;
	private static int shakeTimer;
	/**
	 * Shake ticks left; updateCamera shakes while this is above 0.
	 */
	static int resultCode;
	static boolean choiceMade;
	static int shakeAmplitude;
	static int shakeDuration;
	private static int[] defTable;
	private static int keySeqPosA;
	private static int keySeqPosB;
	private static int keySeqPosC;
    /**
     * While held, a tap of key 17 toggles debugMode during the stage tick.
     */
	private static boolean pauseHeld;
	public static boolean debugMode;
	public static boolean hasSavedGame;
	public static Object[] cachedObjects;
	/**
	 * The selected camera zone (the current area): GameState.findTarget or a zone the player enters.
	 */
	static Object[] enemyNode;
	/**
	 * One mark per type slot (67 slots), filled by buildTypeFlags.
	 */
	private static int[] animFrames;
	/**
	 * List of object types that isExcluded treats as excluded; excluded types are not marked or
	 * created.
	 */
	private static int[] animTimes;
	static int mapCols;
	static int mapHeight;
	/**
	 * Tile grid stored row by row, mapCols wide and mapHeight tall.
	 */
	private static byte[] edgeMask;
	/**
	 * Undo stack of (old value, index) pairs for edgeMask, with lastKeyPressed as its top
	 * position; entry 0 is never popped.
	 */
	static int[] animIndex;
	static int lastKeyPressed;
	public static boolean showFps;
	public static boolean animating;
	public static int statusValue;
                        // line height
	private static boolean menuDirty;
    /**
     * Accumulates the ±25 step applied each dialog tick; once its magnitude reaches lineHeight,
     * the whole amount is taken back off scrollX and the queued entries.
     */
	private static int scrollDelta;
	private static int lineHeight;
	public static Camera currentScreen;
                        // first line of the label being shown
	private static String[] menuLabels;
                         // number of labels loaded
	private static int[] labelTypeA;
	private static int[] labelTypeB;
	private static int[] labelStepIndex;
                         // wide background bands active flag
	private static int[] countdown;
                        // load the saved game on the next entry
	private static int animFrame;
                         // index of the label being shown
	private static int animTarget;
    /**
     * Filled lazily from text ids 91..95; the first digit of each label selects one, so that digit
     * must be 0..4.
     */
	private static String[] helpLines;
	public static int highScore;
	private static boolean resultReady;
    /**
     * Indexed [stage][actor]. Each entry is the actor's raw record followed by two bytes that hold
     * its animation offset.
     */
	/**
	 * Indexed [layer][event]; each event track starts with a type byte and ends with a two-byte
	 * rewind offset.
	 */
	private static byte[][][] layerData;
	private static short[] scriptPositions;
	private static short[] scriptDelays;
    /**
     * Per actor, the offset of the animation list measured from the start of the actor's record.
     */
	/**
	 * Per-track read offset of the next keyframe; a value of length-2 or more means the track has
	 * finished.
	 */
	private static int[][] animTable;
	/**
	 * While set, camera zones keep the selected zone (UnitController.updateState).
	 */
	static boolean dirty;
	private static boolean isNightLevel;
	private static int activeMode;
                      // line scroll accumulator
	private static boolean resultPending;
	private static boolean demoMode;
	private static int activeStage;
	private static boolean isHardMode;
	private static int lastActionId;
	/**
	 * eventQueue and queueTimes are parallel: entries below queueHead hold an actor and the event
	 * index that claimed it.
	 */
	private static int maxQueueSize;
    /**
     * Read by the label dialog tick, which stops at the first null row and shifts each entry
     * sideways.
     */
	private static Object[][] eventQueue;
	private static int[] queueTimes;
	private static int queueHead;
	private static int bannerTarget;
	private static int bannerHeight;
	private static boolean flagS;
	private static int fpsFrames;
	private static int fps;
	private static long fpsTime;
	/**
	 * Millisecond countdown; while positive, update forces a redraw on every frame.
	 */
	private static int selectedSlot;
	public static int lastCount;
	public static int columnCount;
	private static int lastScore;
	private static int lastValueB;
	private static int effectsVolume;
	private static Object[] pendingData;
	public static int flashCount;
	/**
	 * Serves as an x counter for the flashing text; the value -86065491 means the text is
	 * inactive.
	 */
	public static int backgroundColor;

	static {
		// Local to the initializer, so it is discarded once the block ends.
		int[] pair = { 6, 7 };
		menuRowsI = new int[] { 11, 55 };
		backKeys = new int[] { 10 };
		// Java zero-fills new int arrays, so cursorMemory's 13 entries and itemFlags' 20 entries
		// all start at 0.
		cursorMemory = new int[13];
		itemFlags = new int[20];
		showListArrows = true;
		// Starts at -1 rather than the default 0.
		randomSeed = -1L;
		playableIds = new int[] { 0, 2, 5, 6, 7, 11, 16, 18, 23, 27, 34, 37, 38, 44, 40 };
		// Derived from the screen height: with a SCREEN_HEIGHT of 320, titleY becomes 320 - 60 =
		// 260, sixty pixels above the bottom edge.
		titleY = Config.SCREEN_HEIGHT - 60;
		backBuffer = null;
		// colorDefault, colorHighlight and backgroundColor all start with this same value, so all
		// three stay equal until one of them is reassigned.
		colorDefault = -86065491;
		bandsEnabled = false;
		flagW = false;
		colorHighlight = -86065491;
		choiceSlots = new int[4];
		// Assigned here as consecutive values 1 to 5 rather than at declaration; none of them is
		// final, so other code can change them.
		indexY = 1;
		indexSpeed = 2;
		indexMode = 3;
		indexExtra = 4;
		stateSettings = 5;
		// Five ints, all zero at start; choiceSlots above holds four.
		buttonStates = new int[5];
		bossDefeated = false;
		// hpTable, atkTable and defTable each hold five entries, so the same index from 0 to 4 is
		// valid in all three.
		hpTable = new int[] { 12, 8, 10, 10, 6 };
		atkTable = new int[] { 12, 8, 10, 10, 8 };
		defTable = new int[] { 6, 8, 10, 10, 8 };
		debugMode = false;
		autoSave = false;
		hasSavedGame = false;
		exitRequested = false;
		cachedObjects = null;
		loaded = false;
		hasExtra = false;
		hasContinue = false;
		loadPending = false;
		// Sixty-seven zero-filled entries, while animTimes below lists 50 values and animIndex
		// holds 500 zeros.
		animFrames = new int[67];
		animTimes = new int[] { 16, 23, 26, 31, 71, 46, 58, 55, 48, 22, 50, 38, 44, 26, 28, 36, 35, 37, 39, 40, 41, 43,
				45, 47, 51, 53, 52, 60, 61, 66, 73, 76, 78, 14, 20, 69, 68, 80, 65, 72, 64, 74, 201, 202, 79, 82, 83, 84,
				75, 54 };
		animIndex = new int[500];
		lastKeyPressed = -1;
		flagE = false;
		dialogOpen = false;
		flagG = false;
		logoImage = null;
		modeUnlocked = false;
		showFps = false;
		animating = false;
		menuDirty = false;
		// A left shift by one doubles the width: with a SCREEN_WIDTH of 240, lineHeight becomes
		// 480.
		lineHeight = Config.SCREEN_WIDTH << 1;
		// menuLabels, labelTypeA and labelTypeB all hold 15 entries. The labels start null and the
		// two int arrays start at zero.
		menuLabels = new String[15];
		labelTypeA = new int[15];
		labelTypeB = new int[15];
		labelStepIndex = new int[2];
		countdown = new int[2];
		helpLines = null;
		resultReady = false;
		// Starts true, as do flagO and showListArrows, while most other boolean flags here start false.
		demoMode = true;
		flagO = true;
		activeStage = -1;
		isHardMode = false;
		lastActionId = -1;
		menuCountM = new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 15, 6 };
		maxQueueSize = 10;
		// Ten rows, each a null Object[] until filled. queueTimes is sized from maxQueueSize,
		// which is also 10, so both queues have equal lengths only while that value stays 10.
		eventQueue = new Object[10][];
		queueTimes = new int[maxQueueSize];
		isDirty = false;
		background = null;
		selectedSlot = -1;
		pendingData = null;
		backgroundColor = -86065491;
		// Leftover local tables; never read.
		char[][] names = { new char[] { 't', 'o', 't', 'a', 'l' }, new char[] { 'u', 'p', 'd', 't' },
				new char[] { 'p', 'n', 't' }, new char[] { 'p', 'r', 'e', 'p', 't' },
				new char[] { 'a', 'i', 'U', 'p', 'd' }, new char[] { 'H', 'e', 'r', 'o', 'U', 'p', 'd' },
				new char[] { 'a', 'e', 'r', 'U', 'p', 'd' }, new char[] { 'a', 'e', 'r', 'P', 'n', 't' },
				new char[] { 'l', 'o', 'c', 'k', 'U', 'p', 'd' }, new char[] { 't', 'i', 'l', 'e', 'P', 'n', 't' },
				new char[] { 'p', 'r', 'e', 'U', 'p', 'd' }, new char[] { 't', 'm', 'p' },
				new char[] { 't', 'm', 'p', '2' } };
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	}

	/**
	 * Accepts any int, negative or out of range included, since no check is made.
	 */
	public static void setPendingIndex(int index) {
		nextState = index;
		// Set after nextState, so whenever loading reads true, nextState already holds the value
		// passed in.
		loading = true;
	}

   /*
    * Runs loading and unloading scripts one step per call, where each step is an opcode read from
    * currentMenu at frameCounter. resetScript arms a script and runScriptStep executes it; a step
    * that sets fullRedraw is repeated on the next call instead of advancing. When the script ends,
    * processPending passes hitPoints to setPendingIndex. The same part draws the two corner icons
    * from sprites[69], builds TileSets through loadSprite, picks layer 1 frames from packed bit
    * fields, and appends entity and sound records to the save buffers actorData and scratchBuffer.
    */

   // Part 3 of 8 of the GameScreen class. It holds the icon drawing, the loading script runner,
   // sprite and tile setup, and the layer and save-buffer helpers. Members it uses that are
   // declared in other parts:
   //   public static void setPendingIndex(int)
   //   private static boolean updateSlot(int)
   //   private static void setSlotState(int, int, int, int)
   //   private static int findNextActive(int)
   //   private static int countActiveSlots()
   //   private static boolean hasPendingItems()
   //   private static int countItems()
   //   private static void saveSettings()
   //   private static void buildTypeFlags()
   //   private static void undoTileChanges()
   //   private static void parseStageData(byte[])

	private static int soundRecordCount;
    /**
     * Holds each stage's 16-bit id, read from the blob; findStageIndex searches it.
     */
	/**
	 * runScript only reads its length, as the number of layers.
	 */
	private static short[] scriptPos;
	/**
	 * Per-layer tick counter, incremented once per runScript call; a negative value keeps the
	 * layer idle.
	 */
	private static short[] scriptDelay;


	/**
	 * Stores the two icon ids. When Flags.SWAP_SOFTKEYS is set they are swapped, so iconA is drawn on
	 * the right. The flag argument goes to dragging.
	 */
	private static void setIcons(int iconA, int iconB, boolean flag) {
		if (Flags.SWAP_SOFTKEYS) {
			dragStartX = iconB;
			bottomIconId = iconA;
		} else {
			dragStartX = iconA;
			bottomIconId = iconB;
		}
		dragging = flag;
	}


	/**
	 * Draws nothing unless sprites[69] exists and redraw is set. Icons are raised by the height of
	 * frame 1 plus 3 pixels. Anchor 20 is Graphics.TOP | LEFT and anchor 24 is TOP | RIGHT, so the
	 * two icons hug opposite edges.
	 */
	private static void drawIcons() {
		if (sprites != null && sprites[69] != null && redraw) {
			sprites[69].setFrame(0);
			int iconOffset = sprites[69].measureHeight(1);
			iconOffset += 3;
			if (dragStartX != -1) {
				if (dragStartX == -2) {
					// The triangle is skipped when field 18 of entity 0 equals 458752 or when
					// state is 25.
					if (((int[]) entities[0])[18] != 458752 && state != 25) {
						Engine.gfx.setColor(0xFFFFFF);
						Engine.drawTriangle(4, Config.EDGE_BOTTOM - 10 + 1, 14,
								Config.EDGE_BOTTOM - 10 + 1, 9, Config.EDGE_BOTTOM - 1);
					}
				} else {
					int dragIcon = dragStartX;
					sprites[69].drawSprite(Engine.gfx, Engine.spriteIndex(dragIcon), 4,
							Config.EDGE_BOTTOM - iconOffset, 20);
				}
			}
			if (bottomIconId != -1) {
				if (bottomIconId == -2) {
					if (((int[]) entities[0])[18] != 458752 && state != 25) {
						Engine.gfx.setColor(0xFFFFFF);
						Engine.drawTriangle(Config.SCREEN_WIDTH - 10 - 3, Config.EDGE_BOTTOM - 10,
								Config.SCREEN_WIDTH - 3, Config.EDGE_BOTTOM - 10,
								Config.SCREEN_WIDTH - 5 - 3, Config.EDGE_BOTTOM - 2);
						return;
					}
				} else {
					int bottomIcon = bottomIconId;
					sprites[69].drawSprite(Engine.gfx, Engine.spriteIndex(bottomIcon), Config.EDGE_RIGHT,
							Config.EDGE_BOTTOM - iconOffset, 24);
				}
			}
		}
	}

	/**
	 * Must run after currentMenu is assigned, because lives takes its length as the number of
	 * steps.
	 */
	private static void resetScript() {
		finished = false;
		inGame = true;
		frameCounter = 0;
		lives = currentMenu.length;
		fullRedraw = false;
	}

	/**
	 * Returns true only once per finished script. Clearing inGame stops a second setPendingIndex
	 * call until resetScript arms another script.
	 */
	private static boolean processPending() {
		if (inGame && finished) {
			setPendingIndex(hitPoints);
			inGame = false;
			hitPoints = -1;
			return true;
		}
		return false;
	}

	// Runs one step of the current loading script; a step that reports more work stays current.
	private static void runScriptStep() {
		try {
			// Any exception thrown by a step is swallowed here, so the step still counts as done
			// and the counters below advance normally.
			switch (currentMenu[frameCounter]) {
				case 0: {
					Engine.closeArchive();
					break;
				}
				case 1: {
					Engine.openArchive("/2");
					break;
				}
				case 2: {
					Engine.openArchive(levelPaths[currentLevel]);
					break;
				}
				case 6: {
					Engine.openArchive("/7");
					break;
				}
				case 7: {
					Engine.openArchive("/10");
					break;
				}
				case 8: {
					Engine.openArchive("/9");
					break;
				}
				case 9: {
					Engine.openArchive("/8");
					break;
				}
				case 20: {
					// Sets the state of every slot among 0..66 whose collisionMap entry has
					// neither bit 4 nor bit 64 set. It then updates each slot that findNextActive
					// reports.
					for (int slot = 0; slot < 67; slot++) {
						if ((collisionMap[slot] & 68) != 0) continue;
						setSlotState(slot, 65535, 1, 0);
					}
					for (int nextActive =
							findNextActive(0); nextActive != -1;
							nextActive = findNextActive(nextActive)) {
						updateSlot(nextActive);
					}
					break;
				}
				case 21: {
					// Releases layers 0-4 and the back buffer before System.gc so the collector
					// can reclaim them.
					Camera.resetLayer(0);
					Camera.resetLayer(1);
					layers[1] = null;
					layers[2] = null;
					layers[3] = null;
					layers[4] = null;
					layers[0] = null;
					backBuffer = null;
					Camera.setLayerVisible(0, true);
					System.gc();
					edgeMask = null;
					break;
				}
				case 22: {
					// Empties the GameState pools and the three cached arrays slot by slot. The
					// arrays themselves are kept.
					GameState.resetAll();
					GameState.resetPools();
					entities = null;
					TileSet.resetSet(1);
					TileSet.resetSet(1);
					TileSet.resetSet(2);
					for (int slot = 0; slot < GameState.cachedSprites.length; slot++) {
						GameState.cachedSprites[slot] = null;
					}
					for (int slot = 0; slot < GameState.candidateSprites.length; slot++) {
						GameState.candidateSprites[slot] = null;
					}
					for (int slot = 0; slot < GameState.layerBuckets.length; slot++) {
						GameState.layerBuckets[slot] = null;
					}
					break;
				}
				case 23: {
					loaded = false;
					layerData = null;
					scriptPos = null;
					scriptDelay = null;
					animTable = null;
					break;
				}
				case 24: {
					System.gc();
					break;
				}
				case 30: {
					String text;

					// The resource path is "/" followed by formatScore(bestScore).
					Engine.loadResource(text =
							new StringBuffer().append("/").append(Engine.formatScore(bestScore))
									.toString(), 0);
					break;
				}
				case 31: {
					// Both flags are false, so loadSprite sets no parts even though the mask is 7.
					sprites[69] = loadSprite(0, 7, false, false);
					TileSet.setTileMode(0, 60);
					sprites[69].setMode(0);
					break;
				}
				case 32: {
					short[] shorts = Engine.readShortArray(2);
					sprites[69].setData(shorts);
					break;
				}
				case 33: {
					Engine.openArchive("/5");
					background = loadSprite(0, 1, true, true);
					Engine.closeArchive();
					break;
				}
				case 34: {
					Engine.openArchive("/5");
					byte[] imageBytes = Engine.readBytes(1);
					// Builds images[1] from the raw bytes of entry 1 in the "/5" resource.
					images[1] =
							Image.createImage(imageBytes, 0, imageBytes.length);
					Engine.closeArchive();
					Portal.drawFrame(GloftNOVA.instance,
							Engine.viewRect, Engine.viewX, Engine.viewY);
					break;
				}
				case 36: {
					hitPoints = 5;
					hitPoints = 3;
					break;
				}
				case 37: {
					Engine.loadResource("/1", 0, 1);
					// The two offset tables are built only when either one is missing. buildLookup
					// runs on every pass.
					if (GameState.primaryOffsets == null || GameState.secondaryOffsets == null) {
						// There is one column per SIZE_PAIRS pair, plus a final column that holds
						// the row total.
						int cols = ((MapConstants.SIZE_PAIRS.length + 1) / 2) + 1;
						GameState.primaryOffsets =
								new byte[(MapConstants.ROW_COUNT + 14) * cols];
						GameState.secondaryOffsets =
								new byte[(MapConstants.ROW_COUNT + 14) * cols];
						for (int rowKey = -14; rowKey < MapConstants.ROW_COUNT; rowKey++) {
							int key = rowKey;
							// Non-negative keys keep their own row, and a negative key k goes to
							// row -k + ROW_COUNT - 1. So -1 maps to ROW_COUNT and -14 maps to
							// ROW_COUNT + 13, which fills exactly the ROW_COUNT + 14 rows that
							// were allocated.
							int slot = rowKey >= 0 ? key : -key + MapConstants.ROW_COUNT - 1;
							int base = 0;
							int limit = 16;
							int lookup = key;
							int found = 0;
							// BASE_OFFSETS is read as triples: a key, the primary base, and the
							// secondary base. Only the first matching triple counts.
							for (int k = 0; k < MapConstants.BASE_OFFSETS.length; k += 3) {
								if (lookup == MapConstants.BASE_OFFSETS[k]) {
									found += MapConstants.BASE_OFFSETS[k + 1];
									break;
								}
							}
							int total = found;
							int half = (MapConstants.SIZE_PAIRS.length + 1) / 2;
							for (int t2 = 0; t2 < half; t2++) {
								int col = t2 + 1;
								// Group columns of 16 or more are left out of the row total. They
								// still get an offset in the loop further down.
								if (limit <= col) continue;
								int m = 0;
								while (m < MapConstants.GROUP_MEMBERS[col].length) {
									if (MapConstants.GROUP_MEMBERS[col][m] == lookup) {
										total +=
												MapConstants.SIZE_PAIRS[t2 << 1];
										break;
									}
									m++;
								}
							}
							int rowTotal = total;
							for (int k2 = 0; k2 < MapConstants.BASE_OFFSETS.length;
									k2 += 3) {
								if (key != MapConstants.BASE_OFFSETS[k2]) continue;
								base += MapConstants.BASE_OFFSETS[k2 + 1];
								break;
							}
							int offset = 0;
							int half2 = (MapConstants.SIZE_PAIRS.length + 1) / 2;
							for (int q = 0; q < half2; q++) {
								int col2 = q + 1;
								// A column stays -1 when the key is not a member of that group.
								// Otherwise it holds base plus a running offset, which grows by
								// the group's size. For example, with base 2 and membership in
								// groups 1 and 3 of sizes 4 and 5, the columns read 2, -1 and 6.
								GameState.primaryOffsets[slot
										* cols + col2
										- 1] = -1;
								for (int r = 0; r < MapConstants.GROUP_MEMBERS[col2].length; r++) {
									if (MapConstants.GROUP_MEMBERS[col2][r] != key) {
										continue;
									}
									GameState.primaryOffsets[slot * cols
											+ col2 - 1] =
											(byte) (base + offset);
									offset +=
											MapConstants.SIZE_PAIRS[q << 1];
									break;
								}
							}
							// The total is cast to a byte, so totals above 127 wrap to negative
							// values.
							GameState.primaryOffsets[slot * cols + cols - 1] =
									(byte) rowTotal;
						}
						// Repeats the primary pass, but takes the third byte of each triple and
						// the odd SIZE_PAIRS entries.
						for (int rowKey = -14; rowKey < MapConstants.ROW_COUNT; rowKey++) {
							int key = rowKey;
							int slot = rowKey >= 0 ? key : -key + MapConstants.ROW_COUNT - 1;
							int base = 0;
							int limit = 16;
							int lookup = key;
							int found = 0;
							for (int k = 0; k < MapConstants.BASE_OFFSETS.length; k += 3) {
								if (lookup == MapConstants.BASE_OFFSETS[k]) {
									found += MapConstants.BASE_OFFSETS[k + 2];
									break;
								}
							}
							int total = found;
							int half = (MapConstants.SIZE_PAIRS.length + 1) / 2;
							for (int t2 = 0; t2 < half; t2++) {
								int col = t2 + 1;
								if (limit <= col) continue;
								int m = 0;
								while (m < MapConstants.GROUP_MEMBERS[col].length) {
									if (MapConstants.GROUP_MEMBERS[col][m] == lookup) {
										total +=
												MapConstants.SIZE_PAIRS[(t2 << 1) + 1];
										break;
									}
									m++;
								}
							}
							int rowTotal = total;
							for (int k2 = 0; k2 < MapConstants.BASE_OFFSETS.length;
									k2 += 3) {
								if (key != MapConstants.BASE_OFFSETS[k2]) continue;
								base += MapConstants.BASE_OFFSETS[k2 + 2];
								break;
							}
							int offset = 0;
							int half2 = (MapConstants.SIZE_PAIRS.length + 1) / 2;
							for (int q = 0; q < half2; q++) {
								int col2 = q + 1;
								GameState.secondaryOffsets[slot
										* cols + col2
										- 1] = -1;
								for (int r = 0; r < MapConstants.GROUP_MEMBERS[col2].length; r++) {
									if (MapConstants.GROUP_MEMBERS[col2][r] != key) {
										continue;
									}
									GameState.secondaryOffsets[slot * cols
											+ col2 - 1] =
											(byte) (base + offset);
									offset +=
											MapConstants.SIZE_PAIRS[(q << 1) + 1];
									break;
								}
							}
							GameState.secondaryOffsets[slot * cols + cols - 1] =
									(byte) rowTotal;
						}
					}
					GameState.buildLookup();
					break;
				}
				case 38: {
					try {
						byte[] common;
						// The stored record is used only when it is at least 13 bytes long and its
						// first byte is 1. Otherwise saveSettings is called.
						if ((common = Engine.readRecord("NOVA_COMMON")) != null
								&& common.length >= 13 && common[0] == 1) {
							bestScore = common[1];
							hasExtra = common[11] > 0;
							bestScore = backKeys[0];
							savedValues[0] = common[7];
							savedValues[1] = common[8];
							savedValues[2] = common[9];
							configMode = common[10];
							// The inner try means a failing setSpeed still reaches the break, so
							// saveSettings is not called for a valid record.
							try {
								Camera.setSpeed(common[3]);
							} catch (Exception ignored) {
							}
							break;
						}
						saveSettings();
					} catch (Exception ignored) {
					}
					break;
				}
				case 39: {
					Engine.loadSound("/0");
					Camera.setLayerCount(48);
					Camera.setSpeed(100);
					// Marks auxBytes[index] for each of the 48 camera layers that is not empty.
					for (int index = 0; index < 48; index++) {
						int slot = index;
						int zero = 0;
						int alias = index;
						if (Camera.isLayerEmpty(index)) continue;
						auxBytes[alias] = 1;
					}
					break;
				}
				case 40: {
					int levelAtStart = currentLevel;
					// Entry 0 is kept in scriptBytes for opcode 42 to parse, and entry 1 is parsed
					// at once as stage data. The follow-up resource is loaded with index level +
					// 1.
					byte[] scriptA = Engine.readBytes(0);
					byte[] scriptB = Engine.readBytes(1);
					scriptBytes = scriptA;
					buildTypeFlags();
					parseStageData(scriptB);
					String text;
					Engine.loadResource(text =
							new StringBuffer().append("/").append(Engine.formatScore(bestScore))
									.toString(),
							levelAtStart + 1);
					break;
				}
				case 41: {
					GameScreen.loadMapData();
					break;
				}
				case 42: {
					int[] objectArgs =
							new int[] {-10, 0, 0, -1, 768, 0};
					// Both objects get the same arguments, but only object 500 is kept.
					// writeEntity skips that object by identity.
					GameState.createObjectWithState(501, objectArgs);
					cachedObjects =
							GameState.createObjectWithState(500,
									objectArgs);
					parseScript(scriptBytes);
					break;
				}
				case 43: {
					buildLayerOne();
					break;
				}
				case 44: {
					applyFeatureFlags();
					break;
				}
				case 46: {
					undoTileChanges();
					GameState.releaseObjects();
					background = null;
					break;
				}
				case 50: {
					// Opcodes 50-53 do nothing when the target sprite is not loaded.
					if (sprites[2] != null) {
						sprites[2].loadData(0, Engine.readBytes(0));
					}
					break;
				}
				case 51: {
					if (sprites[3] != null) {
						sprites[3].loadData(0, Engine.readBytes(1));
					}
					break;
				}
				case 53: {
					if (sprites[1] != null) {
						sprites[1].loadData(0, Engine.readBytes(2));
						sprites[1].loadData(1, Engine.readBytes(3));
					}
					break;
				}
				case 54: {
					scriptBytes = Engine.readBytes(0);
					buildTypeFlags();
					break;
				}
				case 55: {
					System.gc();
					break;
				}
				case 56: {
					Camera.clipRect(Engine.viewX, Engine.viewY - 30, 20, 20);
					Camera.drawLayer(0,
							new byte[] {1, 1, 1, 1}, null, null, null, true, 16, 0,
							0);
					break;
				}
				case 140: {
					// On the first call the total goes into cameraY. Later calls keep the step
					// current for as long as executeSpriteRequests returns true.
					if (!fullRedraw) {
						fullRedraw = true;
						cameraY = countActiveSlots();
						new StringBuffer().append("[0/")
								.append(cameraY).append("] - EXECUTE SPRITE REQUESTS");
					}
					fullRedraw = executeSpriteRequests();
					break;
				}
				case 141: {
					// Same repeat pattern as opcode 140, but it repeats for as long as
					// hasPendingItems returns true.
					if (!fullRedraw) {
						fullRedraw = true;
						cameraY = countItems();
						new StringBuffer().append("[0/")
								.append(cameraY).append("] - EXECUTE SOUND REQUESTS");
					}
					fullRedraw = hasPendingItems();
					break;
				}
			}
		} catch (Exception ignored) {
		}
		// A repeating step only increments cameraX. Otherwise the script advances and cameraX goes
		// back to 0. For a three-step script, the third advancing call leaves frameCounter at 3,
		// which is not below lives, so finished is set.
		if (!finished) {
			if (fullRedraw) {
				cameraX++;
			} else {
				frameCounter++;
				cameraX = 0;
				if (frameCounter >= lives) {
					finished = true;
				}
			}
		}
	}

	/**
	 * Reads the resource into a new TileSet. For each set bit of mask it calls setPart, but only
	 * when flagA is true; mask 7 gives parts 0, 1 and 2. The loop stops once the higher bits are
	 * all zero, so mask 0 makes no calls. The set is flipped only when both flags are true.
	 */
	private static TileSet loadSprite(int resourceId, int mask, boolean flagA, boolean flagB) {
		int noneIndex = -1;
		int zeroA = 0;
		int zeroB = 0;
		boolean second = flagB;
		boolean first = flagA;
		int zeroC = 0;
		int zeroD = 0;
		int maskCopy = mask;
		TileSet result;
		(result = new TileSet()).loadData(Engine.readBytes(resourceId), 0);
		for (int bit = 0; (maskCopy >> bit) != 0; bit++) {
			if (((maskCopy >> bit) & 1) == 0 || !first) continue;
			result.setPart(bit, 0, -1, -1);
		}
		if (first && second) {
			TileSet alias = result;
			result.setFlipped(true);
		}
		return result;
	}

	/**
	 * For each of the 67 ids with a nonzero animFrames entry, passes the per-id arguments to
	 * setSlotState. Ids without a case get 1, 0, 24.
	 */
	private static void applyFeatureFlags() {
		TileSet.setTileMode(1, 70);
		for (int id = 0; id < 67; id++) {
			if (animFrames[id] == 0) continue;
			switch (id) {
				case 1: {
					int frame = id;
					setSlotState(id, 1, 0, 8);
					break;
				}
				case 2: {
					int frame = id;
					setSlotState(id, 1, 0, 16);
					break;
				}
				case 3: {
					int frame = id;
					setSlotState(id, 1, 0, 24);
					break;
				}
				case 9: {
					int frame = id;
					setSlotState(id, 1, 0, 8);
					break;
				}
				case 10: {
					int frame = id;
					setSlotState(id, 1, 0, 8);
					break;
				}
				case 22:
				case 23:
				case 24:
				case 28:
				case 29:
				case 40:
				case 42:
				case 43:
				case 46:
				case 49:
				case 51: {
					int frame = id;
					setSlotState(id, 1, 0, 8);
					break;
				}
				case 25: {
					int frame = id;
					setSlotState(id, 1, 0, 24);
					break;
				}
				case 26: {
					int frame = id;
					setSlotState(id, 3, 0, 24);
					break;
				}
				case 37: {
					int frame = id;
					setSlotState(id, 7, 0, 24);
					break;
				}
				case 52: {
					int frame = id;
					setSlotState(id, 1, 0, 48);
					break;
				}
				default: {
					int frame = id;
					setSlotState(id, 1, 0, 24);
				}
			}
		}
	}

	/**
	 * Draws layer 0 from entries 5 and 6 with layers[1] as its tile set. Map size comes from two
	 * shorts in entry 14 and is scaled by 20, so 30 columns give a mapWidth of 600. Every -1 byte
	 * in edgeMask is then set to 0.
	 */
	private static void loadMapData() {
		byte[] tileBytes;
		Camera.drawLayer(0,
				Engine.readBytes(5),
				Engine.readBytes(6),
				null, layers[1], false, 16, 0, 0);
		mapCols = Engine.readShort(tileBytes = Engine.readBytes(14), 0);
		mapHeight = Engine.readShort(tileBytes, 2);
		mapWidth = mapCols * 20;
		mapHeight2 = mapHeight * 20;
		edgeMask = Engine.readBytes(15);
		for (int i = 0; i < edgeMask.length; i++) {
			if (edgeMask[i] != -1) continue;
			edgeMask[i] = 0;
		}
	}

	/**
	 * Uses bits 0-1 of the level byte. Unlike the Top and Mid versions, it returns quietly when
	 * layer 1 is not built.
	 */
	public static void setLayerOneFrameLow() {
		byte layerByte;
		int frameA = (layerByte = layerFlags[GameScreen.currentLevel * 5 + 1]) & 3;
		if (layers[1] == null) return;
		GameScreen.layers[1].setFrame(frameA);
	}

	/**
	 * Uses bits 6-7. The mask with 3 keeps the result in 0..3 even when the byte is negative and
	 * the shift sign-extends it.
	 */
	public static void setLayerOneFrameTop() {
		byte layerByte;
		int frame = ((layerByte = layerFlags[currentLevel * 5 + 1]) >> 6) & 3;
		GameScreen.layers[1].setFrame(frame);
	}

	/**
	 * Uses bits 2-3 and needs layers[1] to be present.
	 */
	public static void setLayerOneFrameMid() {
		byte layerByte;
		int frame = ((layerByte = layerFlags[currentLevel * 5 + 1]) >> 2) & 3;
		GameScreen.layers[1].setFrame(frame);
	}

	/**
	 * Builds a mask of the distinct frame numbers among the four 2-bit fields. Byte 0x48 gives
	 * frames 0, 2, 0 and 1, so the mask is 7. Both flags passed to loadSprite are false, so the
	 * mask sets no parts there. The layer then starts on frameA.
	 */
	private static void buildLayerOne() {
		byte layerByte;
		int frameA = (layerByte = layerFlags[currentLevel * 5 + 1]) & 3;
		int frameB = (layerByte >> 2) & 3;
		int frameC = (layerByte >> 4) & 3;
		int frameD = (layerByte >> 6) & 3;
		int mask = 0;
		for (int k = 0; k < 4; k++) {
			if (k != frameA && k != frameD && k != frameB && k != frameC) continue;
			mask |= 1 << k;
		}
		TileSet[] layersLocal = GameScreen.layers;
		byte config = layerConfig[GameScreen.currentLevel * 5 + 1];
		int zero = 0;
		boolean flagA = false;
		boolean flagB = false;
		int maskCopy = mask;
		byte configCopy = config;
		layersLocal[1] = loadSprite(config, maskCopy, flagB, flagA);
		TileSet.setTileMode(2, 15);
		GameScreen.layers[1].setMode(2);
		GameScreen.layers[1].setFrame(frameA);
		System.gc();
	}


	/**
	 * Call this before a pass of writeEntity calls, because it zeroes the buffer and restores the
	 * start offset.
	 */
	static void resetDataBuffer() {
		for (int index = 0; index < actorData.length; index++) {
			actorData[index] = 0;
		}
		dataOffset = 191;
	}

	/**
	 * Skips entities with flag 8192 or 2097152 and the cached object. For any other entity it
	 * appends fields selected by the TYPE_FLAGS bits of its type, always in the order 2, 16, 4, 8,
	 * 64, 32, 128. A reader must follow the same order. Shorts take 2 bytes, ints 4 bytes, and
	 * flag 128 one byte, so a type with bits 2 and 128 adds 5 bytes.
	 */
	public static void writeEntity(Object[] entity) {
		if (GameState.testFlag(entity, 8192) || GameState.testFlag(entity, 2097152) || entity == cachedObjects)
			return;
		short typeFlags;
		if (((typeFlags = MapConstants.TYPE_FLAGS[((int[]) entity[0])[5]])
				& 2) != 0) {
			Engine.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[7]);
			dataOffset += 2;
			Engine.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[8]);
			dataOffset += 2;
		}
		if ((typeFlags & 16) != 0) {
			Engine.writeValue(actorData, dataOffset, ((int[]) entity[0])[16]);
			dataOffset += 4;
			Engine.writeValue(actorData, dataOffset, ((int[]) entity[0])[17]);
			dataOffset += 4;
		}
		if ((typeFlags & 4) != 0) {
			// Drops the low 8 bits of each value before it is stored as a short.
			Engine.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[12] >> 8));
			dataOffset += 2;
			Engine.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[13] >> 8));
			dataOffset += 2;
			Engine.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[10] >> 8));
			dataOffset += 2;
			Engine.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[11] >> 8));
			dataOffset += 2;
		}
		// Writes one 4-byte int for each element of entity[5], so the record length varies with
		// that array.
		if ((typeFlags & 8) != 0 && (int[]) entity[5] != null) {
			for (int i = 0; i < ((int[]) entity[5]).length; i++) {
				Engine.writeValue(actorData, dataOffset, ((int[]) entity[5])[i]);
				dataOffset += 4;
			}
		}
		if ((typeFlags & 64) != 0) {
			Engine.writeValue(actorData, dataOffset, (short) GameState.getAnimation(entity));
			dataOffset += 2;
			Camera owner;
			Engine.writeValue(actorData, dataOffset, (short) (owner = (Camera) entity[9]).zoomLevel);
			dataOffset += 2;
			Engine.writeValue(actorData, dataOffset, ((int[]) entity[0])[4]);
			dataOffset += 4;
		}
		if ((typeFlags & 32) != 0) {
			Engine.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[18]);
			dataOffset += 2;
			Engine.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[19]);
			dataOffset += 2;
			// The value is cut to 16 bits and sign-extended, then stored in a full 4-byte slot.
			Engine.writeValue(actorData, dataOffset, (int) (short) ((int[]) entity[0])[21]);
			dataOffset += 4;
			Engine.writeValue(actorData, dataOffset, (int) (short) ((int[]) entity[0])[22]);
			dataOffset += 4;
		}
		if ((typeFlags & 128) != 0) {
			// Stores 1 when flag 4096 is set and 0 otherwise.
			actorData[dataOffset++] =
					(byte) (GameState.testFlag(entity, 4096) ? 1 : 0);
		}
	}

	static void resetSoundBuffer() {
		for (int index = 0; index < scratchBuffer.length; index++) {
			scratchBuffer[index] = 0;
		}
		soundRecordCount = 0;
	}

	/**
	 * Each record is 6 bytes: a short from field 6 at byte 0, then field 16 cut to 16 bits and
	 * stored as an int at byte 2. Record n lands at n * 6, and the count is not bounded here.
	 */
	public static void writeSoundRecord(Object[] entity) {
		byte[] bytes;
		Engine.writeValue(bytes = new byte[6], 0, (short) ((int[]) entity[0])[6]);
		Engine.writeValue(bytes, 2, (int) (short) ((int[]) entity[0])[16]);
		byte[] bytesCopy = bytes;
		System.arraycopy(bytes, 0,
				scratchBuffer, soundRecordCount++ * 6, 6);
	}

	/**
	 * Walks the active slots from 0 and calls updateSlot on each. The walk stops at the first
	 * false result or when no active slot is left. It returns true when more slots remain after a
	 * failure: with slots 2 and 5 active and slot 2 failing, first becomes 5 and the result is
	 * true, so opcode 140 repeats.
	 */
	private static boolean executeSpriteRequests() {
		int first;
		int failed;
		boolean done = (first = findNextActive(0)) == -1;
		while (!done) {
			failed = !done && updateSlot(first) ? 0 : 1;
			first = findNextActive(first + 1);
			done = failed != 0 || first == -1;
		}
		if (first >= 0) {
			return true;
		}
		return false;
	}

   /*
    * Manages a table of 72 sprite slots and 48 loadable items, a scrolling menu list, text popups, a
    * fade transition and a saved settings record, all through shared static fields. Slot requests are
    * queued by setSlotState as a flag byte plus a 16-bit sub-slot mask, and updateSlot later carries
    * each request out against the sprites array. Item requests in auxBytes are carried out by
    * hasPendingItems and processItem through Camera. The menu functions setList, moveSelection and
    * drawList share cursor, hudY, visibleRows and itemFlags, and the popup functions fill currentText
    * and menuHeight and set redraw for the next paint.
    */

   private static int[] hints;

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
               TileSet.setTileMode(1, 70);
               sprites[1].setMode(1);
            }

            if (isSpecialSlot(slot)) {
               sprites[slot].setMode(1);
            }
         } else {
            // A sprite already there is kept as it is; the request bits are cleared all the same.
            collisionMap[slot] &= -8;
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
      if (cursor >= itemCount) {
         cursor = 0;
      }

      if (cursor > visibleRows - 1) {
         hudY = cursor - (visibleRows - 1);
      }

      showListArrows = true;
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
         if (cursor >= itemCount) {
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
      int key = readKey();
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
      String title = getText(textId).toUpperCase();
      sprites[69].drawText(gfx, title, SCREEN_WIDTH / 2, 15, 3);
      sprites[69].setStyle(style);
   }

   private static void drawList(int offsetY) {
      // Centers the visible block on HALF_HEIGHT using 20-pixel rows. With 6 rows the first row is
      // at HALF_HEIGHT - 50.
      int rowY = HALF_HEIGHT - ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 10 + offsetY;
      if (showListArrows) {
         gfx.setColor(-1);
         drawArrow(SCREEN_WIDTH / 2, rowY - 16, 0, 5);
      }

      for(int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); ++row) {
         // The modulo keeps the index inside the list when hudY plus row runs past the end.
         int index = (hudY + row) % itemCount;
         if (index >= 0) {
            // Without hints, each row is labeled with the generic string 0 plus its 1-based
            // position.
            String label = hints != null ? getText(itemFlags[index] & 268435455)
                  : new StringBuffer().append(getText(0)).append(" ").append(index + 1).toString();
            // Entry id 11 gets a suffix showing whether hints are on.
            if ((itemFlags[index] & 268435455) == 11) {
               label = new StringBuffer().append(label).append(":").append(hintsEnabled ? getText(16) : getText(17)).toString();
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

               drawFooter(gfx, SCREEN_WIDTH / 2, rowY, true);
            } else {
               sprites[69].setStyle(1);
               if ((itemFlags[index] & 536870912) == 536870912) {
                  sprites[69].setStyle(3);
               }
            }

            if ((itemFlags[index] & 1073741824) == 1073741824) {
               isBossAlive = Portal.drawIcon(gfx, images[1], MENU_LEFT_X - 180, rowY - 6, 24);
            }

            sprites[69].drawText(gfx, label.toUpperCase(), MENU_CENTER_X, rowY, 3);
         }

         rowY += 20;
      }

      // Steps back to the last drawn row so the down arrow sits just below it.
      rowY -= 20;
      if (showListArrows) {
         gfx.setColor(-1);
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
      message = getText(messageId);
      statusText = null;
      if (statusId != -1) {
         statusText = getText(statusId);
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
      message = getText(messageId);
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
      spawnDelay = getClipX(gfx);
      enemyCount = getClipY(gfx);
      bulletCount = getClipWidth(gfx);
      comboCount = getClipHeight(gfx);
   }

   public static void restoreViewport() {
      clipArea(gfx, spawnDelay, enemyCount, bulletCount, comboCount);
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
            data[7 + GameState.currentTrackIndex] = 0;
         } else {
            data[7 + GameState.currentTrackIndex] = (byte)savedValues[GameState.currentTrackIndex];
         }

         if (data[7 + GameState.currentTrackIndex] > 6) {
            data[7 + GameState.currentTrackIndex] = 6;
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
         data[12] = (byte)GameState.currentTrackIndex;
         data[10] = (byte)configMode;
         writeRecord("NOVA_COMMON", data);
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

   static void saveRecords() {
      try {
         writeRecord("NOVA_RECORD", GameState.keyBuffer);
         // The checkpoint's objects and typed records (GameState.saveCheckpoint fills them).
         writeRecord("NOVA_ACTOR", actorData);
         writeRecord("NOVA_MESSAGE", scratchBuffer);
      } catch (Exception e) {
      }

   }

   private static void drawLabel(int unusedA, int unusedB, String text, int x, int y, int unusedC) {
      sprites[69].setStyle(0);
      sprites[69].drawText(gfx, text, x, y, 3);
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
            drawLine(gfx, lineX, top, lineX, bottom);
            ++top;
            --bottom;
            lineX += direction == 2 ? -1 : 1;
         }
      } else {
         int left = x - 5;
         int right = x + 5;
         int lineY = y;

         while(left <= right) {
            drawLine(gfx, left, lineY, right, lineY);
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
      gfx.setColor(746867);
      int boxHeight = 20 * (itemCount < visibleRows ? itemCount : visibleRows) + 42;
      if (titleId != -1) {
         boxHeight += 20;
      }

      clipArea(gfx, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      int boxX = (SCREEN_WIDTH - 200) / 2;
      int boxY = (SCREEN_HEIGHT - boxHeight) / 2;
      fillArea(gfx, boxX, boxY, 200, boxHeight);
      if (titleId == -1) {
         return;
      }

      int style = sprites[69].getStyle();
      sprites[69].setStyle(5);
      String title = getText(titleId).toUpperCase();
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
            drawSplitPanel(g, 0, y - 10, SCREEN_WIDTH, 20, 2810091, 0, -1, 1, 2);
            return;
         }

         drawSplitPanel(g, centerX - 100, y - 10, 200, 20, 2810091, 0, -1, 1, 2);
      }

   }

   public static void selectOption(int soundId) {
      playSound(0, soundId, false);
   }

   private static void playHint(int channel, int soundId) {
      if (hintsEnabled) {
         Camera.play(0, 0, 3, 100, SoundTable.PRIORITIES[0]);
      }

   }

   /**
    * Plays only when the id appears in playableIds and hintsEnabled is set; repeat maps to a Camera
    * loop argument of 0, otherwise 1.
    */
   private static void playSound(int channel, int soundId, boolean repeat) {
      int id = soundId;
      int i = 0;

      boolean found;
      while(true) {
         if (i >= playableIds.length) {
            found = false;
            break;
         }

         if (playableIds[i] == id) {
            found = true;
            break;
         }

         ++i;
      }

      if (found) {
         if (hintsEnabled) {
            Camera.play(0, soundId, repeat ? 0 : 1, 100, SoundTable.PRIORITIES[soundId]);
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

   /*
    * Draws each frame and moves the camera, and reads level bytes into objects and a tile grid.
    * render draws the play area, a status bar that is redrawn only when its values change, any
    * pending overlay, the banner bars and the flashing text. During a frame, callers post camera
    * requests through setCameraParams or moveCameraTo. updateCamera then uses the request with the
    * highest mode, keeps the view inside the level, adds any shake and resets the request, so a
    * request lasts only one frame. buildTypeFlags and parseScript walk the same record layout: the
    * first marks which type slots are in use, the second creates the objects and sizes actorData and
    * scratchBuffer. getTile and setTile access the tile grid edgeMask, and undoTileChanges restores
    * earlier tile values from a stack.
    */

	private static int[] menuRowsB = { 24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55 };
	private static int lastBarValue;

	/**
	 * Draws one frame: the play area, the status bar along the top, any pending
	 * overlay, the scrolling background band, the banner bars and the flashing text.
	 */
	private static void render() {
		// Set on every call, so any frame that passes through render marks the screen for output.
		GameScreen.redraw = true;
		if (GameScreen.bandsEnabled) {
			// While bands are enabled the whole screen is cleared to black, and the play area,
			// status bar and overlay are skipped.
			Engine.clipArea(Engine.gfx, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			Engine.gfx.setColor(0x0);
			Engine.gfx.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
		} else {
			// Clips the play area: the full screen when a stage is active and the display is
			// dirty, a 180-pixel-tall window at y 55 in state 28, and otherwise everything below
			// the 30-pixel status bar.
			if (hasActiveStage() && Engine.fullRepaint) {
				Engine.clipArea(Engine.gfx, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			} else if (GameScreen.state == 28) {
				Engine.clipArea(Engine.gfx, 0, 55, Config.SCREEN_WIDTH, 180);
			} else {
				Engine.clipArea(Engine.gfx, 0, 30, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT - 30);
			}
			GameState.renderSprites();
			Engine.clipArea(Engine.gfx, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			// A dirty display may have drawn over the status bar, so the bar is marked to be
			// redrawn in full.
			if (Engine.fullRepaint) {
				GameScreen.needsRedraw = true;
			}
			Graphics g = Engine.gfx;
			// The status bar is not drawn while the banner bars are active.
			if (GameScreen.bannerTarget <= 0) {
				Object[] player;
				// Each full heart stands for 80 health. For example, 170 gives 2 hearts, and 50
				// gives 0, which the next check raises to 1 because the player is still alive.
				int hearts = GameState.getHealth(player = GameScreen.entities) / 80;
				if (hearts < 0) {
					hearts = 0;
				}
				if (GameState.getHealth(player) > 0 && hearts == 0) {
					hearts = 1;
				}
				// The bar is redrawn only when forced, while the blink counter runs, or when
				// health or either displayed number differs from the cached values.
				if (GameScreen.needsRedraw
						|| GameState.heartBlinkTicks > 0
						|| GameScreen.lastBarValue != GameState.getHealth(player)
						|| ((int[]) GameScreen.entities[5])[10] != GameScreen.lastScore
						|| ((int[]) GameScreen.entities[5])[36] != GameScreen.lastValueB) {
					GameScreen.lastBarValue = GameState.getHealth(player);
					Engine.gfx.setColor(0x0);
					Engine.fillArea(Engine.gfx, 0, 0, Config.SCREEN_WIDTH, 30);
					Engine.gfx.setColor(0x8f0f8);
					g.drawLine(0, 29, Config.SCREEN_WIDTH, 29);
					// Containers are the maximum health divided by 80. They are drawn 8 pixels
					// apart from x 10, with an end cap placed at 10 + containers * 8.
					int containers = GameState.getMaxHealth(player) / 80;
					sprites[26].drawFrame(g, 0, 86, 15, 0, 0, 0);
					sprites[31].drawFrame(g, 1, 10, 8, 0, 0, 0);
					sprites[31].drawFrame(g, 1, 10 + (containers << 3), 8, 1, 0, 0);
					for (int i = 0; i < containers; ++i) {
						sprites[31].drawFrame(g, 2, 10 + (i << 3), 8, 0, 0, 0);
					}
					// When hearts drop, columnCount keeps how many were lost. For example,
					// lastCount 5 and hearts 3 give 2 blinking hearts, drawn at x 34 and 42.
					if (hearts < GameScreen.lastCount && GameScreen.lastCount != 0) {
						GameScreen.columnCount = GameScreen.lastCount - hearts;
					}
					for (int i = 0; i < hearts; ++i) {
						sprites[31].drawFrame(g, 3, 10 + (i << 3), 8, 0, 0, 0);
					}
					// Lost hearts blink while the counter runs
					if (GameState.heartBlinkTicks > 0) {
						for (int i = 0; i < GameScreen.columnCount; ++i) {
							if ((GameState.heartBlinkTicks & 1) == 0) {
								// Shifting has lower precedence than addition, so this is (hearts
								// + i) * 8, which places the blinking hearts just after the full
								// ones.
								sprites[31].drawFrame(g, 3, 10 + (hearts + i << 3), 8, 0, 0, 0);
							}
						}
					}
					GameScreen.lastCount = hearts;
					sprites[69].drawFrameAligned(g, ((int[]) GameScreen.entities[5])[10], 10, 0, 96, 8, 0, true);
					GameScreen.lastScore = ((int[]) GameScreen.entities[5])[10];
					// Clears the sprite's cached position so the next aligned draw does not reuse
					// the position of the number drawn above.
					TileSet.hudCacheX = -1;
					TileSet.hudCacheY = -1;
					int iconFrame;
					// The icon frame comes from entities[5][35]: 0 gives frame 8, 1 gives frame 4,
					// and any other value gives frame 6.
					if (((int[]) GameScreen.entities[5])[35] == 0) {
						iconFrame = 8;
					} else if (((int[]) GameScreen.entities[5])[35] == 1) {
						iconFrame = 4;
					} else {
						iconFrame = 6;
					}
					// sprites[66] is shared, so its current frame is saved, set to 0 for this icon
					// and restored afterwards.
					int savedFrame = sprites[66].getFrame();
					sprites[66].setFrame(0);
					sprites[66].drawFrame(
							g,
							iconFrame,
							Config.LEFT_COLUMN_X - sprites[66].measureWidth(iconFrame),
							15 - (sprites[66].measureHeight(iconFrame) >> 1),
							0,
							0,
							0);
					sprites[66].setFrame(savedFrame);
					// The second number is drawn only when the icon value is not 0, but lastValueB
					// is updated in both cases.
					if (((int[]) GameScreen.entities[5])[35] != 0) {
						sprites[69].drawFrameAligned(
								g,
								((int[]) GameScreen.entities[5])[36],
								10,
								0,
								Config.LEFT_COLUMN_X + 10,
								7,
								0,
								true);
					}
					GameScreen.lastValueB = ((int[]) GameScreen.entities[5])[36];
					GameScreen.needsRedraw = false;
				}
			}
			Object[] pending;
			// A local copy is drawn this frame even when flag 32 or 4096 clears pendingData, so
			// the overlay shows one last time.
			if ((pending = GameScreen.pendingData) != null) {
				if (GameState.testFlag(pending, 32) || GameState.testFlag(pending, 1 << 12)) {
					GameScreen.pendingData = null;
				}
				// Only overlays whose type field is 56 draw anything; all other types are ignored.
				switch (((int[]) pending[0])[5]) {
					case 56:
						GameState.drawHealthBar(pending);
						break;
					default:
						break;
				}
			}
		}
		// While flagW is set and a stage is active, the camera image is drawn as a wrapping
		// scroll; otherwise the band state is reset on every frame.
		if (GameScreen.flagW) {
			if (hasActiveStage()) {
				drawScrollingImage(Camera.cameraSlots[0][0], 0, 30, Config.SCREEN_WIDTH, GameScreen.titleY);
			}
		} else {
			GameScreen.flagW = false;
			GameScreen.scrollPos = 0;
			GameScreen.bandIndexA = 0;
			GameScreen.bandIndexB = 0;
			GameScreen.bandPhase = 0;
			GameScreen.bandsEnabled = false;
			GameScreen.colorDefault = -86065491;
		}

		if (GameScreen.animating) {
			// When the animation reaches its target frame it stops and forces the status bar to
			// redraw, because the label may have covered it.
			if (GameScreen.animFrame == GameScreen.animTarget) {
				GameScreen.animating = false;
				GameScreen.needsRedraw = true;
			} else {
				// In states 14 to 16, countdown[0] and frameCounter2 drop by 1 on each frame while
				// the label animates, until the countdown reaches 0.
				if ((GameScreen.state == 14 || GameScreen.state == 15 || GameScreen.state == 16)
						&& GameScreen.countdown[0] > 0) {
					--GameScreen.frameCounter2;
					--GameScreen.countdown[0];
				}
				drawLabel();
			}
		}

		if (GameScreen.bannerTarget > 0) {
			// The banner height moves toward its target by 20 pixels per frame and snaps once
			// within 20. For example, going from 0 to 50 gives 20, 40, then 50.
			if (GameScreen.bannerTarget != GameScreen.bannerHeight) {
				int step;
				if ((step = GameScreen.bannerTarget - GameScreen.bannerHeight) > -20 && step < 20) {
					GameScreen.bannerHeight = GameScreen.bannerTarget;
				} else {
					GameScreen.bannerHeight += step > 0 ? 20 : -20;
				}
			}
			Engine.clipArea(Engine.gfx, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			if (GameScreen.bannerHeight > 0) {
				Engine.gfx.setColor(0x0);
				// Black bars of bannerHeight pixels are drawn at the top and at the bottom, which
				// ends at MID_Y.
				Engine.fillArea(Engine.gfx, 0, 0, Config.MID_X, GameScreen.bannerHeight);
				Engine.fillArea(Engine.gfx, 0, Config.MID_Y - GameScreen.bannerHeight, Config.MID_X, GameScreen.bannerHeight);
				// Thin lines mark the inner edges of the bars while each bar covers at most half
				// the screen.
				if (GameScreen.bannerHeight <= SCREEN_HEIGHT >> 1) {
					Engine.gfx.setColor(0x8cb5ad);
					Engine.fillArea(Engine.gfx, 0, GameScreen.bannerHeight, Config.MID_X, 1);
					Engine.fillArea(Engine.gfx, 0, Config.MID_Y - GameScreen.bannerHeight, Config.MID_X, 1);
				}
			}
		}
		// -86065491 marks the flashing text as inactive
		if (GameScreen.backgroundColor != -86065491 && GameScreen.flashCount > 0) {
			// The text is skipped on every fifth value of frameCounter2, which makes it flash.
			if (GameScreen.frameCounter2 % 5 != 0) {
				sprites[69].drawText(Engine.gfx, Engine.getText(88), Config.HALF_WIDTH, 60, 17);
			}
			// The counter advances by 7 per frame and ends the effect once it reaches the screen
			// width. flashCount also has to stay positive, and it is reduced by the frame time.
			if ((GameScreen.backgroundColor += 7) >= Config.SCREEN_WIDTH) {
				GameScreen.backgroundColor = -86065491;
			}
			GameScreen.flashCount -= Engine.frameDelta;
		}
	}

	private static void drawMessage(int idx) {
		// Draws into the back buffer only; when the buffer is null, nothing happens and the band
		// counters do not advance.
		if (GameScreen.backBuffer != null) {
			// Clears an 18-pixel strip at the scroll position. The fill colour depends on whether
			// the state is 18.
			GameScreen.backBuffer.setColor(GameScreen.state == 18 ? 0xb6573 : 0x0);
			GameScreen.backBuffer.fillRect(0, GameScreen.scrollPos, Config.SCREEN_WIDTH, 18);
			sprites[69].setFrame(0);
			// The text is centred horizontally at a y of bandIndexA * 16. bandPhase is passed in
			// and then advanced, so each call continues the band's progress.
			sprites[69].drawWrapped(
					GameScreen.backBuffer,
					GameScreen.currentText,
					GameScreen.glyphWidths,
					Config.SCREEN_WIDTH / 2,
					GameScreen.bandIndexA << 4,
					GameScreen.bandPhase,
					1,
					17,
					-1);
			++GameScreen.bandPhase;
			++GameScreen.bandIndexB;
		}
	}

	private static void drawScrollingImage(Image img, int x, int y, int w, int h) {
		if (GameScreen.backBuffer != null) {
			// The clip starts at y 46 and is h - 16 tall, so the top of the area and its last 16
			// pixels stay hidden.
			Engine.gfx.setClip(0, 46, w, h - 16);
			// Anchor 20 is TOP|LEFT. Drawing the image again h pixels lower fills the gap left by
			// the scroll offset, so the picture wraps vertically.
			Engine.gfx.drawImage(img, 0, 30 - GameScreen.scrollPos, 20);
			Engine.gfx.drawImage(img, 0, 30 + (h - GameScreen.scrollPos), 20);
			// Restores the full-screen clip for later drawing.
			Engine.gfx.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
		}
	}

	/**
	 * Requests a camera move in mode 3 to the given vertical position, keeping
	 * the current horizontal target. The second argument is ignored.
	 */
	public static void moveCameraTo(int y, int ignored) {
		// The target top edge is y minus half the screen height, which centres y vertically. Mode
		// 3 snaps directly, so the speed of -1 is never used.
		setCameraParams(buttonStates[0], y - Config.HALF_HEIGHT, -1, 3, 0);
	}

	/**
	 * Stores a camera request: target X, target Y, maximum step, mode and an
	 * extra value. The request is only taken if its mode is at least the mode
	 * of the request already stored.
	 */
	public static void setCameraParams(int targetX, int targetY, int maxSpeed, int kind, int flags) {
		// Equal modes overwrite the stored request, so among requests of the same mode the last
		// one posted wins. resetCameraParams drops the mode back to 0 after each update.
		if (kind >= buttonStates[indexMode]) {
			buttonStates[0] = targetX;
			buttonStates[indexY] = targetY;
			buttonStates[indexSpeed] = maxSpeed;
			buttonStates[indexMode] = kind;
			buttonStates[indexExtra] = flags;
		}
	}

	/**
	 * Resets the stored camera request to the current scroll position with
	 * speed, mode and extra value 0.
	 */
	public static void resetCameraParams() {
		// A mode-0 request aimed at the current position. Unless a caller posts a new one, clamped
		// steps produce no movement on the next update.
		buttonStates[0] = scrollX;
		buttonStates[indexY] = scrollY;
		buttonStates[indexSpeed] = 0;
		buttonStates[indexMode] = 0;
		buttonStates[indexExtra] = 0;
	}

	/**
	 * Thin wrapper around updateCamera().
	 */
	public static void updateCameraTick() {
		updateCamera();
	}

	/**
	 * Moves the camera toward the stored request according to its mode, keeps
	 * it inside the level bounds, applies any screen shake, scrolls the layers
	 * and then resets the request.
	 *
	 * Modes 0, 1, 2, 5 and 6 move by a clamped step (mode 1 then snaps X, mode 2
	 * snaps Y, modes 5 and 6 advance by scrollStep); modes 3 and 4 snap both axes.
	 */
	public static void updateCamera() {
		// When this flag is set, one update is skipped entirely. The stored request is not reset,
		// so it is still in force on the next call.
		if (bossDefeated) {
			bossDefeated = false;
			return;
		}

		// Vertical step limit per frame. It drops to 10 while shakeTimer runs, and each update in
		// a stepping mode uses up one tick.
		int verticalCap = 28;
		GameScreen.targetX = buttonStates[0];
		GameScreen.targetY = buttonStates[indexY];
		GameScreen.maxSpeedX = buttonStates[indexSpeed];
		int mode;
		switch (mode = buttonStates[indexMode]) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
				if (GameScreen.shakeTimer > 0) {
					verticalCap = 10;
					--GameScreen.shakeTimer;
				}
				// Both deltas are computed for every stepping mode. Modes 5 and 6 then replace one
				// axis with a fixed scrollStep, and modes 1 and 2 overwrite one axis with the
				// target.
				GameScreen.deltaX = clampSpeed(GameScreen.targetX - GameScreen.scrollX, GameScreen.maxSpeedX);
				GameScreen.deltaY = clampSpeed(GameScreen.targetY - GameScreen.scrollY, verticalCap);
				if (mode == 5) {
					// In mode 5 the camera X advances by scrollStep and is clamped to the region
					// given by enemyNode[6]: from [1] to [1] + [8] minus the screen width.
					if ((GameScreen.scrollX += GameScreen.scrollStep) < ((int[]) GameScreen.enemyNode[6])[1]) {
						GameScreen.scrollX = ((int[]) GameScreen.enemyNode[6])[1];
					} else if (GameScreen.scrollX + Config.SCREEN_WIDTH
							> ((int[]) GameScreen.enemyNode[6])[1] + ((int[]) GameScreen.enemyNode[6])[8]) {
						GameScreen.scrollX = ((int[]) GameScreen.enemyNode[6])[1]
								+ ((int[]) GameScreen.enemyNode[6])[8]
								- Config.SCREEN_WIDTH;
					}
				} else {
					GameScreen.scrollX += GameScreen.deltaX;
				}
				if (mode == 6) {
					// In mode 6 the camera Y advances by scrollStep, with only a lower limit at
					// enemyNode[6][2].
					if ((GameScreen.scrollY += GameScreen.scrollStep) < ((int[]) GameScreen.enemyNode[6])[2]) {
						GameScreen.scrollY = ((int[]) GameScreen.enemyNode[6])[2];
					}
				} else {
					GameScreen.scrollY += GameScreen.deltaY;
				}
				if (mode == 1) {
					GameScreen.scrollX = GameScreen.targetX;
				} else if (mode == 2) {
					GameScreen.scrollY = GameScreen.targetY;
				}
				break;
			case 3:
			case 4:
				GameScreen.scrollX = GameScreen.targetX;
				GameScreen.scrollY = GameScreen.targetY;
				break;
			default:
				break;
		}
		int levelWidth = Camera.dimensions[0][5];
		int levelHeight = Camera.dimensions[0][6];
		// Keeps the view inside the level. The deltas are zeroed when an edge is hit, so a later
		// reader of deltaX or deltaY sees no movement at the edge.
		if (GameScreen.scrollX < 0) {
			GameScreen.scrollX = 0;
			GameScreen.deltaX = 0;
		} else if (GameScreen.scrollX > levelWidth - Config.MID_X) {
			GameScreen.scrollX = levelWidth - Config.MID_X;
			GameScreen.deltaX = 0;
		}
		if (GameScreen.scrollY < 0) {
			GameScreen.scrollY = 0;
			GameScreen.deltaY = 0;
		} else if (GameScreen.scrollY > levelHeight - Config.MID_Y) {
			GameScreen.scrollY = levelHeight - Config.MID_Y;
			GameScreen.deltaY = 0;
		}
		// Shake is added after the bounds clamp, so the view can pass the level edge by up to
		// shakeAmplitude pixels.
		if (GameScreen.resultCode > 0) {
			if (GameScreen.choiceMade) {
				// In constant mode the sign follows the parity of frameCounter2, and resultCode is
				// never counted down here, so the shake runs until resultCode is changed
				// elsewhere.
				GameScreen.scrollY += (GameScreen.frameCounter2 % 2 == 1
						? GameScreen.shakeAmplitude
						: -GameScreen.shakeAmplitude);
			} else {
				// The shake fades linearly. For duration 4 and amplitude 6 the offsets are +6, -4,
				// +3, then -1. The zero check prevents a division by zero when resultCode was set
				// without a duration.
				int offset = GameScreen.shakeDuration == 0
						? GameScreen.shakeAmplitude
						: GameScreen.shakeAmplitude * GameScreen.resultCode / GameScreen.shakeDuration;
				if ((GameScreen.resultCode & 1) != 0) {
					offset = -offset;
				}
				GameScreen.scrollY += offset;
				--GameScreen.resultCode;
			}
		}
		GameScreen.choiceSlots[0] = GameScreen.scrollX;
		GameScreen.choiceSlots[1] = GameScreen.scrollY;
		GameScreen.choiceSlots[2] = GameScreen.scrollX + Config.MID_X;
		GameScreen.choiceSlots[3] = GameScreen.scrollY + Config.MID_Y;
		// Only layer 0 follows the camera in this loop.
		for (int layer = 0; layer < 2; ++layer) {
			// Layer 1 is not scrolled here
			if (layer != 1) {
				Camera.follow(layer, GameScreen.scrollX, GameScreen.scrollY);
			}
		}
		// Consuming the request here means the camera stays put on the next frame unless a new
		// request is posted.
		resetCameraParams();
	}

	/**
	 * Halves the step unless the current level's flag is 2, then limits it to
	 * the range -cap..cap.
	 *
	 * @param delta  distance from the current scroll position to the target
	 * @param cap    largest step allowed in one frame
	 * @return       clamped signed step for this axis this frame
	 */
	private static int clampSpeed(int delta, int cap) {
		// For example, with delta 100 and cap 28 outside a flag-2 level, the result is 50 clamped
		// to 28. With delta -7 it is -3, because integer division truncates toward zero.
		if (levelFlags[currentLevel] != 2) {
			delta /= 2;
		}
		if (delta > cap) {
			delta = cap;
		} else if (delta < -cap) {
			delta = -cap;
		}
		return delta;
	}

	/**
	 * Start a screen-shake effect.
	 *
	 * @param duration  number of ticks to shake (its absolute value is used)
	 * @param amplitude maximum pixel displacement
	 * @param alive     if true: alternate between +amplitude and -amplitude
	 *                  without counting down
	 *                  if false: alternate with an amplitude that shrinks as the
	 *                  remaining ticks count down to 0
	 */
	static void startShake(int duration, int amplitude, boolean alive) {
		choiceMade = alive;
		// A negative duration is made positive. The same value is also kept as the starting count
		// for the fading amplitude.
		resultCode = Math.abs(duration);
		shakeAmplitude = amplitude;
		shakeDuration = resultCode;
	}

	/**
	 * Matches three key sequences against one polled key. Each position advances on a matching key
	 * and resets on any other real key (-1 means no key). The method returns true as soon as a
	 * sequence completes, so the later sequences do not see that key.
	 */
	private static boolean checkCheatCodes() {
		int key;
		if ((key = Engine.readKey()) == GameScreen.hpTable[GameScreen.keySeqPosA]) {
			if (++GameScreen.keySeqPosA == GameScreen.hpTable.length) {
				GameScreen.keySeqPosA = 0;
				GameScreen.exitRequested = true;
				GameScreen.pendingAction = 2;
				showText(Engine.getText(60));
				return true;
			}
		} else if (key != -1) {
			GameScreen.keySeqPosA = 0;
		}

		if (key == GameScreen.atkTable[GameScreen.keySeqPosB]) {
			if (++GameScreen.keySeqPosB == GameScreen.atkTable.length) {
				GameScreen.keySeqPosB = 0;
				GameScreen.pauseHeld = true;
				GameScreen.pendingAction = 2;
				showText(Engine.getText(61));
				// In state 6 this completion also replaces the current list with menuRowsD.
				if (GameScreen.state == 6) {
					setList(0, GameScreen.menuRowsD, 6);
				}
				return true;
			}
		} else if (key != -1) {
			GameScreen.keySeqPosB = 0;
		}

		// Outside state 6 this sequence can complete. In state 6 the else branch resets its
		// position on every key press.
		if (key == GameScreen.defTable[GameScreen.keySeqPosC] && GameScreen.state != 6) {
			if (++GameScreen.keySeqPosC == GameScreen.defTable.length) {
				GameScreen.keySeqPosC = 0;
				setPendingIndex(29);
				return true;
			}
		} else if (key != -1) {
			GameScreen.keySeqPosC = 0;
		}
		return false;
	}

	/**
	 * Scan the level's object records in GameScreen.scriptBytes and mark which of
	 * the 67 slots are used: for each record whose type has a slot in
	 * MapConstants.typeToSlot and is not excluded, animFrames[slot] is set to 1.
	 *
	 * Record layout:
	 *   types 18, 20 — [type:1][id:2][count:1][count shorts]
	 *   all others   — [type:1][id:2][x:2][y:2][count:1][count shorts]
	 *
	 * After scanning, a fixed set of slots is forced on, off or copied.
	 */
	private static void buildTypeFlags() {
		// All slots are cleared first, so marks from the previous level do not carry over.
		for (int slot = 0; slot < 67; ++slot) {
			GameScreen.animFrames[slot] = 0;
		}
		int pos = 0;
		while (pos < GameScreen.scriptBytes.length) {
			int type = Engine.readByte(GameScreen.scriptBytes, pos) & 255;
			++pos;
			if (type == 18 || type == 20) {
				pos += 2;
				int count = Engine.readByte(GameScreen.scriptBytes, pos) & 255;
				++pos;
				// Skips count two-byte values. For example, a type-18 record with count 3 takes 1
				// + 2 + 1 + 6 = 10 bytes.
				for (int i = 1; i < count + 1; ++i) {
					pos += 2;
				}
			} else {
				pos += 2;
				pos += 2;
				pos += 2;
				int count = Engine.readByte(GameScreen.scriptBytes, pos) & 255;
				++pos;
				// The loop runs count times, skipping two bytes each time. For example, a record
				// with count 2 takes 12 bytes.
				for (int i = 3; i < count + 3; ++i) {
					pos += 2;
				}
				// Types past the end of the table, types with no slot (-1) and excluded types
				// leave no mark.
				if (type < MapConstants.typeToSlot.length && MapConstants.typeToSlot[type] != -1 && !isExcluded(type)) {
					GameScreen.animFrames[MapConstants.typeToSlot[type]] = 1;
				}
			}
		}
		// These slots are set after the scan no matter what the level contains. Slot 47 is set
		// only on level 0, some slots copy others, and slot 52 is always cleared.
		GameScreen.animFrames[6] = 1;
		GameScreen.animFrames[9] = 1;
		GameScreen.animFrames[10] = 1;
		GameScreen.animFrames[13] = 1;
		GameScreen.animFrames[31] = 1;
		GameScreen.animFrames[26] = 1;
		GameScreen.animFrames[47] = GameScreen.currentLevel == 0 ? 1 : 0;
		GameScreen.animFrames[17] = GameScreen.animFrames[7];
		GameScreen.animFrames[18] = GameScreen.animFrames[7];
		GameScreen.animFrames[28] |= GameScreen.animFrames[29];
		GameScreen.animFrames[21] = 1;
		GameScreen.animFrames[52] = 0;
		GameScreen.animFrames[65] = GameScreen.animFrames[64];
		GameScreen.animFrames[66] = 1;
	}

	/**
	 * Parse the sequential stream of object records from level data bytes.
	 *
	 * Record layout:
	 *   - types 18 and 20: [type:1][id:2][count:1][param:2 × count],
	 *     passed to GameState.createTyped()
	 *   - all other types: [type:1][id:2][x:2][y:2][count:1][param:2 × count],
	 *     passed to GameState.createObject() unless the type is excluded
	 *
	 * The byte size of each created object is added up (starting at 191) to
	 * allocate actorData, and the number of type 18/20 records sizes
	 * scratchBuffer. Afterwards every object in GameState.spriteLists[1] without
	 * flag 4096 gets an initial state update.
	 */
	private static void parseScript(byte[] data) {
		int readPtr = 0;
		// Starting size for actorData before each created object's bytes are added.
		int byteBudget = 191;
		int stripCount = 0;
		int reserveIndex = 0;
		while (readPtr < data.length) {
			int typeId = Engine.readByte(data, readPtr) & 255;
			++readPtr;
			// The id is read as an unsigned 16-bit value, while x, y and the parameters below are
			// read as signed shorts.
			int kind = Engine.readShort(data, readPtr) & '\uffff';
			readPtr += 2;
			if (typeId == 18 || typeId == 20) {
				int stripParams = Engine.readByte(data, readPtr) & 255;
				++readPtr;
				// Slot 0 holds the id and slots 1 to count hold the parameters. Type 18 and 20
				// records are never checked against the exclusion list.
				int[] arr = new int[stripParams + 1];
				arr[0] = kind;
				for (int v = 1; v < stripParams + 1; ++v) {
					arr[v] = Engine.readShort(data, readPtr);
					readPtr += 2;
				}
				GameState.createTyped(typeId, arr);
				++stripCount;
			} else {
				short x = Engine.readShort(data, readPtr);
				readPtr += 2;
				short y = Engine.readShort(data, readPtr);
				readPtr += 2;
				int paramCount = Engine.readByte(data, readPtr) & 255;
				++readPtr;
				int arrSize = paramCount + 3;
				// The array always has at least 6 entries, so x, y and three parameter slots exist
				// even when a record has fewer parameters.
				if (arrSize < 6) {
					arrSize = 6;
				}
				int[] arr = new int[arrSize];
				arr[0] = kind;
				arr[1] = x;
				arr[2] = y;
				for (int v = 3; v < paramCount + 3; ++v) {
					arr[v] = Engine.readShort(data, readPtr);
					readPtr += 2;
				}
				if (!isExcluded(typeId)) {
					Object[] obj = GameState.createObject(typeId, arr);
					short flags = MapConstants.TYPE_FLAGS[typeId];
					int objSize = 0;
					// Each flag bit adds a fixed number of bytes. For example, flags 2 and 16
					// together add 12, and flag 8 adds 4 bytes per table entry.
					if ((flags & 2) != 0) {
						objSize += 4;
					}
					if ((flags & 16) != 0) {
						objSize += 8;
					}
					if ((flags & 32) != 0) {
						objSize += 12;
					}
					if ((flags & 4) != 0) {
						objSize += 8;
					}
					if ((flags & 8) != 0 && SpriteEngine.getTableY(typeId, 16) > 0) {
						objSize += SpriteEngine.getTableY(typeId, 16) << 2;
					}
					if ((flags & 64) != 0) {
						objSize += 8;
					}
					if ((flags & 128) != 0) {
						++objSize;
					}
					byteBudget += objSize;
					// Outside flag-2 levels, type-17 objects whose field 10 is 0 and that lack
					// flag 256 have their id recorded in roomIds. The list ends with -1 below.
					if (levelFlags[currentLevel] != 2 && typeId == 17 && ((int[]) obj[6])[10] == 0 && !GameState.hasFlag(obj, 256)) {
						GameState.roomIds[reserveIndex] = ((int[]) obj[0])[6];
						++reserveIndex;
					}
				}
			}
		}
		if (levelFlags[currentLevel] != 2) {
			GameState.roomIds[reserveIndex] = -1;
		}
		int listIndex = 1;
		Object[] next;
		// next is read before the update, so the walk still reaches the rest of the list even if
		// the update changes obj's link.
		for (Object[] obj = GameState.spriteLists[1]; obj != null; obj = next) {
			next = (Object[]) obj[1];
			if (!GameState.testFlag(obj, 1 << 12)) {
				SpriteEngine.updateState(obj, -1, 0, 0);
			}
		}
		if (levelFlags[currentLevel] != 2) {
			GameState.findTarget();
			GameState.buildVisibleList();
		}
		// The buffers are allocated only when null, so they keep the size from the first level
		// parsed.
		if (GameScreen.actorData == null) {
			GameScreen.actorData = new byte[byteBudget];
		}
		if (GameScreen.scratchBuffer == null) {
			// Six bytes are reserved for each type 18 or 20 record.
			GameScreen.scratchBuffer = new byte[stripCount * 6];
		}
	}

	/**
	 * Returns true if the given tile type is in the excluded array.
	 */
	private static boolean isExcluded(int type) {
		// Linear search over the exclusion list; an empty list excludes nothing.
		for (int i = 0; i < GameScreen.animTimes.length; ++i) {
			if (type == GameScreen.animTimes[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read-back helper: return the tile value at grid coordinates (x, y).
	 *
	 * Returns 20 for out-of-range coordinates so callers can use it in
	 * collision checks without guarding.
	 *
	 * Index formula: row-major 1-D into edgeMask[].
	 * @param x  tile column
	 * @param y  tile row
	 * @return   tile value stored at that position, or 20 if out of bounds
	 */
	public static int getTile(int x, int y) {
		// For example, with mapCols 10, cell (3, 2) reads index 23. Any coordinate outside the
		// grid reads as 20.
		return x < 0 || y < 0 || x >= GameScreen.mapCols || y >= GameScreen.mapHeight
				? 20
				: GameScreen.edgeMask[x + y * GameScreen.mapCols];
	}

	/**
	 * Pops (index, old value) pairs from animIndex and writes the old values
	 * back into edgeMask.
	 */
	private static void undoTileChanges() {
		// Pops pairs from the top of the stack: the index first, then the value below it. Stopping
		// at position 0 leaves entry 0 unused.
		if (GameScreen.edgeMask != null) {
			while (GameScreen.lastKeyPressed > 0) {
				int index = GameScreen.animIndex[GameScreen.lastKeyPressed--];
				GameScreen.edgeMask[index] = (byte) GameScreen.animIndex[GameScreen.lastKeyPressed--];
			}
		}
	}

	/**
	 * Poke a tile value directly into the map at grid coordinates (x, y).
	 *
	 * The write is skipped for negative coordinates or an index past the end
	 * of the map. Index formula: x + y * tilesPerRow.
	 *
	 * @param x    tile column
	 * @param y    tile row
	 * @param tile new tile value to write
	 */
	static void setTile(int x, int y, int tile) {
		int index;
		// The index is computed row by row. The write happens only when it is within the array and
		// both coordinates are non-negative.
		if ((index = x + y * GameScreen.mapCols) < GameScreen.edgeMask.length && x >= 0 && y >= 0) {
			GameScreen.edgeMask[index] = (byte) tile;
		}
	}

   /*
    * Runs the in-game state and the paged label dialog, both driven by integer event codes. In
    * handleStateEvent and handleMenuEvent, event 0 does entry work, 1 runs once per update and 2
    * paints. On entry, the stage state either restores a saved game through playScript(true) or
    * starts fresh through the same method. playScript restores by reading the key buffer and the
    * actor record field by field with a running offset. Each update tick maps key input onto
    * GameState flags, filters the cached sprite list and advances the scrolling text bands.
    * loadLabels fills the label arrays, which the dialog tick and drawLabel then page through three
    * lines at a time.
    */

   /**
    * All fields are static, so both instance event handlers and the static helpers share one copy of
    * the state.
    */

    public static int stateParam;
    public static boolean stageActive;
    private static int eventSequence[] = {
        46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9,
        53, 0, 42
    };
    private static int shortEventSequence[] = {
        24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55
    };
    private static int saveSlots[];
    private static int recordOffsets[];
    private static int soundQueue[];
    private static int renderOrder[];
    private static int tileBackup[];
    private static int tileBackupIndex[];
    private static int stageFlagValues[];
    public static int lastPressCount;

    private static boolean exitPending;

    /**
     * Restores the saved game or starts a fresh one; the loop runs at most twice. With loop true
     * and a nonzero first short in the key buffer, it restores and returns. With a zero short, it
     * clears loop and takes the fresh-start path on the second pass.
     */
    private static void playScript(boolean loop)
    {
        do
        {
            // Sound, shared state and stage flags are cleared first, so both paths start without
            // leftovers from the previous run.
            clearSound();
            GameState.resetState();
            resetStageFlags();
            if(loop)
            {
                // Counts restores since the last phase-4 entry, where it is set back to zero.
                bonusScore++;
                undoTileChanges();
                resultCode = 0;
                choiceMade = false;
                short recordFlags;
                // restore the saved game when the record holds one, else fall through to a fresh start
                if((recordFlags = Engine.readShort(GameState.keyBuffer, 0)) != 0)
                {
                    ((int[])entities[0])[7] = Engine.readShort(GameState.keyBuffer, 2);
                    ((int[])entities[0])[8] = Engine.readShort(GameState.keyBuffer, 4);
                    ((int[])entities[0])[9] = Engine.readShort(GameState.keyBuffer, 6);
                    // Type-2 levels also restore their own flags from two-byte fields at
                    // key-buffer offsets 27 to 43, skipping 37 and 39; the two seed fields get a
                    // fixed constant instead.
                    if(levelFlags[currentLevel] == 2)
                    {
                        GameState.forceRefresh = Engine.readShort(GameState.keyBuffer, 27) == 1;
                        GameState.keyState = Engine.readShort(GameState.keyBuffer, 29);
                        GameState.audioOn = Engine.readShort(GameState.keyBuffer, 31) == 1;
                        GameState.canAttack = Engine.readShort(GameState.keyBuffer, 33) == 1;
                        GameState.flagD = Engine.readShort(GameState.keyBuffer, 35) == 1;
                        GameState.seedValue = -86065491;
                        GameState.UNSET_VALUE = -86065491L;
                        GameState.flagE = Engine.readShort(GameState.keyBuffer, 41) == 1;
                        GameState.maxSize = Engine.readShort(GameState.keyBuffer, 43);
                    }
                    // Other level types call findTarget and buildVisibleList instead of restoring
                    // those flags.
                    if(levelFlags[currentLevel] != 2)
                    {
                        GameState.findTarget();
                        GameState.buildVisibleList();
                    }
                    // The short at offset 10 equal to 1 marks the entity list active; any other
                    // value marks it inactive.
                    GameState.setActive(entities, Engine.readShort(GameState.keyBuffer, 10) == 1);
                    // Walks sprite list 1 through the next pointers in element 1, consuming the
                    // actor record in list order.
                    Object node[] = GameState.spriteLists[1];
                    // Reset here because the walk starts consuming the actor record at byte 191;
                    // bytes before that are not read in this method.
                    dataOffset = 191;
                    while(node != null) 
                    {
                        if(GameState.testFlag(node, 0x200000))
                        {
                            Object linked[] = node;
                            node = (Object[])node[1];
                            Object linkedCopy[] = linked;
                            Object linkedTarget[] = linked;
                            GameState.removeSprite(linked, 1);
                            continue;
                        }
                        // Only nodes with a positive slot-6 value other than entities, plus
                        // cachedObjects, get past this test; cachedObjects is then excluded by the
                        // next test, so it reads no bytes.
                        if((((int[])node[0])[6] > 0 && node != entities) || node == cachedObjects)
                        {
                            Object actor[] = node;
                            if(!GameState.testFlag(node, 0x2000) && actor != cachedObjects)
                            {
                                short flags;
                                // The tile flags for the actor's slot-5 type select the saved
                                // field groups: 2 for position, 0x10 for slots 16/17, 4 for slots
                                // 10 to 13, 8 for the slot-5 array, 0x40 for animation, 0x20 for
                                // movement and 0x80 for a flag byte. A clear bit loads defaults
                                // from the actor's slot-6 array and consumes no bytes.
                                if(((flags = MapConstants.TYPE_FLAGS[((int[])actor[0])[5]]) & 2) != 0)
                                {
                                    // Example: with flags 0x12, an actor consumes 4 position bytes
                                    // plus 8 bytes for slots 16/17, so dataOffset moves from 191
                                    // to 203.
                                    GameState.setX(actor, Engine.readShort(actorData, dataOffset));
                                    dataOffset += 2;
                                    GameState.setY(actor, Engine.readShort(actorData, dataOffset));
                                    dataOffset += 2;
                                } else
                                {
                                    GameState.setX(actor, ((int[])actor[6])[1]);
                                    GameState.setY(actor, ((int[])actor[6])[2]);
                                }
                                if((flags & 0x10) != 0)
                                {
                                    ((int[])actor[0])[16] = Engine.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    ((int[])actor[0])[17] = Engine.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                } else
                                {
                                    // Keeps bits 0x8300 of the live slot 16 across the default
                                    // load, so those bits survive the restore.
                                    int mask = ((int[])actor[0])[16] & 0x8300;
                                    ((int[])actor[0])[16] = ((int[])actor[6])[4];
                                    ((int[])actor[0])[16] |= mask;
                                    ((int[])actor[0])[17] = ((int[])actor[6])[5];
                                }
                                if((flags & 4) != 0)
                                {
                                    ((int[])actor[0])[12] = Engine.readShort(actorData, dataOffset) << 8;
                                    dataOffset += 2;
                                    ((int[])actor[0])[13] = Engine.readShort(actorData, dataOffset) << 8;
                                    dataOffset += 2;
                                    ((int[])actor[0])[10] = Engine.readShort(actorData, dataOffset) << 8;
                                    dataOffset += 2;
                                    ((int[])actor[0])[11] = Engine.readShort(actorData, dataOffset) << 8;
                                    dataOffset += 2;
                                } else
                                {
                                    GameState.resetOffsets(actor);
                                }
                                // Reads one int per existing array element, so the array's current
                                // length decides how many bytes are consumed; a null array
                                // consumes nothing even when bit 8 is set.
                                if((flags & 8) != 0 && (int[])actor[5] != null)
                                {
                                    for(int j = 0; j < ((int[])actor[5]).length; j++)
                                    {
                                        ((int[])actor[5])[j] = Engine.readInt(actorData, dataOffset);
                                        dataOffset += 4;
                                    }

                                }
                                // The animation group takes 8 bytes: x, y and a packed int. The
                                // packed int is compared with the same constant that is written to
                                // slot 4 when this group is absent. If it differs, it is applied
                                // and flag 0x400000 is cleared; if it matches, the flag is set and
                                // the animation is reset to x. Either way, the Camera in slot 9
                                // gets frame y.
                                if((flags & 0x40) != 0)
                                {
                                    short x = Engine.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    short y = Engine.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    int packed = Engine.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    // Example: a packed value of 0x00030002 gives z = 0x00030000
                                    // and flag = 2.
                                    int z = packed & 0xffff0000;
                                    int flag = packed & 0xffff;
                                    if(packed != -86065491)
                                    {
                                        ((int[])actor[0])[4] = packed;
                                        GameState.clearFlag(actor, 0x400000);
                                        GameState.setAnimation(actor, x, z, flag);
                                        ((Camera)actor[9]).setFrame(y);
                                    } else
                                    {
                                        ((int[])actor[0])[4] = packed;
                                        GameState.setFlag(actor, 0x400000);
                                        GameState.resetAnimation(actor, x);
                                        ((Camera)actor[9]).setFrame(y);
                                    }
                                } else
                                {
                                    // Without a saved animation, only actors that have a Camera in
                                    // slot 9 are reset, using element 3 of their slot-6 array.
                                    if((Camera)actor[9] != null)
                                    {
                                        GameState.resetAnimation(actor, ((int[])actor[6])[3]);
                                    }
                                    ((int[])actor[0])[4] = -86065491;
                                }
                                ((int[])actor[0])[18] = 0;
                                ((int[])actor[0])[19] = 0;
                                ((int[])actor[0])[21] = 0;
                                ((int[])actor[0])[22] = 0;
                                // Slots 18, 19, 21 and 22 were just zeroed. Only actors with this
                                // 12-byte group and without flag 0x1000 get a move target and new
                                // values for 21 and 22, but the bytes are always consumed to keep
                                // later reads aligned.
                                if((flags & 0x20) != 0)
                                {
                                    short x = Engine.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    short y = Engine.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    int packed = Engine.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    int z = Engine.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    if(!GameState.testFlag(actor, 0x1000))
                                    {
                                        GameState.moveTo(actor, x, y);
                                        ((int[])actor[0])[21] = packed;
                                        ((int[])actor[0])[22] = z;
                                    }
                                }
                                byte flagByte;
                                // Short-circuit evaluation means the flag byte is read only when
                                // bit 0x80 is set. A nonzero byte sets 0x1000, which also skips
                                // the state update below.
                                if((flags & 0x80) != 0 && (flagByte = actorData[dataOffset++]) != 0)
                                {
                                    GameState.setFlag(actor, 0x1000);
                                }
                                if(!GameState.testFlag(actor, 0x1000))
                                {
                                    SpriteEngine.updateState(actor, -2, 0, 0);
                                }
                            }
                        }
                        node = (Object[])node[1];
                    }

                    // Each counted node in list 2 looks up its slot-6 value among the message
                    // entries and takes slot 16 from bytes 2 to 5 of the match. With no match, the
                    // six-byte buffer stays zeroed.
                    Object mapNode[] = GameState.spriteLists[2];
                    if(mapNode != null)
                    {
                        while(mapNode != null) 
                        {
                            if((((int[])mapNode[0])[6] > 0 && mapNode != entities) || mapNode == cachedObjects)
                            {
                                Object mapActor[] = mapNode;
                                byte mapObjEntry[] = new byte[6];
                                // six-byte message entries keyed by their first byte
                                for(int l = 0; l < scratchBuffer.length; l += 6)
                                {
                                    // The byte compares as signed, so only slot-6 values in
                                    // -128..127 can ever match.
                                    if(scratchBuffer[l] != ((int[])mapActor[0])[6])
                                    {
                                        continue;
                                    }
                                    System.arraycopy(scratchBuffer, l, mapObjEntry, 0, 6);
                                    break;
                                }

                                ((int[])mapActor[0])[16] = Engine.readInt(mapObjEntry, 2);
                            }
                            mapNode = (Object[])mapNode[1];
                        }
                    }
                    // The camera is placed from the restored entity position. For example, with
                    // HALF_WIDTH 120 and HALF_HEIGHT 160, an entity at (500,400) gives a view
                    // origin of (380,160).
                    int entityX = ((int[])entities[0])[7];
                    int entityY = ((int[])entities[0])[8];
                    int startX = entityX;
                    setCameraParams(entityX - Config.HALF_WIDTH, entityY - Config.HALF_HEIGHT - (Config.HALF_HEIGHT >> 1), -1, 3, 2);
                    setCameraParams(((int[])cachedObjects[0])[7], ((int[])cachedObjects[0])[8], 28, 3, 0);
                    updateCamera();
                    SpriteEngine.updateState(entities, -2, -1, -1);
                    // Both paths end the same way: pending index 17 and sound slot 0 with the
                    // level's music.
                    setPendingIndex(17);
                    playSound(0, SoundTable.LEVEL_MUSIC[currentLevel], false);
                    return;
                }
                // A zero first short means nothing was saved, so the next pass starts fresh.
                loop = false;
                continue;
            }
            // Creates objects 501 and 500 from the same parameter array but keeps only object 500
            // as cachedObjects, then parses the script bytes.
            undoTileChanges();
            GameState.resetAll();
            GameState.flushLists();
            GameState.resetPools();
            int params[] = {
                -10, 0, 0, -1, 768, 0
            };
            GameState.createObjectWithState(501, params);
            cachedObjects = GameState.createObjectWithState(500, params);
            parseScript(scriptBytes);
            highScore = 0;
            setPendingIndex(17);
            playSound(0, SoundTable.LEVEL_MUSIC[currentLevel], false);
            // Only the fresh-start path clears busy2.
            GameState.busy2 = false;
            return;
        } while(true);
    }

    private static int markerColor;

    /**
     * Event 0 enters the stage, 1 updates it, 2 paints it, 4 clears the exit latch and 5 sets it.
     */
    private void handleStateEvent(int event)
    {
        if(event == 0)
        {
            currentMenu = null;
            // Phase-4 entry zeroes the run counters and timers before any restore or save below.
            if(phase == 4)
            {
                elapsedMillis = 0L;
                highScore = 0;
                bonusScore = 0;
                bannerTarget = 0;
                flagW = false;
                lastPressCount = 0;
                animating = false;
                if(phase != 14)
                {
                    playSound(0, SoundTable.LEVEL_MUSIC[currentLevel], false);
                }
                GameState.busy2 = false;
            }
            if(hasActiveStage())
            {
                if(demoMode)
                {
                    setIcons(-2, 5, false);
                } else
                {
                    setIcons(-2, -1, false);
                }
                // The band text is measured against INSET_RIGHT so later band drawing has its line
                // breaks.
                if(bandsEnabled)
                {
                    currentText = labelText(1, colorDefault);
                    TileSet tileset = sprites[69];
                    String s = currentText;
                    int width = Config.INSET_RIGHT;
                    String text = s;
                    TileSet font = tileset;
                    glyphWidths = tileset.measureText(text, width, false);
                }
            } else
            {
                setIcons(-2, -1, false);
            }
            // A pending load restores only when the game record exists and its first short is
            // nonzero; otherwise it gets a fresh 64-byte key buffer. The flag is cleared either
            // way, so later entries do not reload.
            if(loadPending)
            {
                if((GameState.keyBuffer = Engine.readRecord("NOVA_RECORD")) != null && Engine.readShort(GameState.keyBuffer, 0) != 0)
                {
                    // The message and actor records are read here, before playScript(true), which
                    // depends on both being present.
                    scratchBuffer = Engine.readRecord("NOVA_MESSAGE");
                    actorData = Engine.readRecord("NOVA_ACTOR");
                    playScript(true);
                } else
                {
                    GameState.keyBuffer = new byte[64];
                }
                loadPending = false;
            } else
            if(phase == 4)
            {
                GameState.keyBuffer = new byte[64];
                saveRecords();
                byte common[];
                // The common record must be at least 13 bytes long and start with 1; otherwise
                // saveSettings writes it and it is read again.
                if((common = Engine.readRecord("NOVA_COMMON")) == null || common.length < 13 || common[0] != 1)
                {
                    saveSettings();
                    common = Engine.readRecord("NOVA_COMMON");
                }
                // Byte 6 holds the level, capped at 6, the last index of levelFlags.
                common[6] = (byte)currentLevel;
                if(common[6] > 6)
                {
                    common[6] = 6;
                }
                // Byte 7 + actionCount takes the saved value (or 0 without the extra), capped at
                // 6. With bytes 10 to 12 used below, actionCount 0..2 keeps it within bytes 7 to
                // 9.
                if(!hasExtra)
                {
                    common[7 + GameState.currentTrackIndex] = 0;
                } else
                {
                    common[7 + GameState.currentTrackIndex] = (byte)savedValues[GameState.currentTrackIndex];
                }
                if(common[7 + GameState.currentTrackIndex] > 6)
                {
                    common[7 + GameState.currentTrackIndex] = 6;
                }
                common[12] = (byte)GameState.currentTrackIndex;
                common[10] = (byte)configMode;
                common[11] = hasExtra ? (byte)1 : (byte)0;
                Engine.writeRecord("NOVA_COMMON", common);
            }
        }
        if(event == 1)
        {
            if(!hasActiveStage() || !demoMode)
            {
                // Play time accumulates except while a stage is active in demo mode.
                elapsedMillis += Engine.frameDelta;
            }
            if(bandsEnabled)
            {
                // Takes the first layer image lazily as the band target, because it may not exist
                // at entry.
                if(backBuffer == null)
                {
                    backBuffer = Camera.graphics[0][0];
                }
                // A new text id is measured again; the scroll and band indices are reset and the
                // whole band area of height titleY is cleared to black.
                if(colorDefault != markerColor)
                {
                    currentText = labelText(1, markerColor);
                    TileSet tileset = sprites[69];
                    String s = currentText;
                    int width = Config.INSET_RIGHT;
                    String text = s;
                    TileSet font = tileset;
                    glyphWidths = tileset.measureText(text, width, false);
                    colorDefault = markerColor;
                    scrollPos = 0;
                    bandIndexA = 0;
                    bandIndexB = 0;
                    bandPhase = 0;
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 0, Config.SCREEN_WIDTH, titleY);
                }
                // The scroll advances 2 pixels per tick and wraps at titleY; bands are 16 pixels
                // tall, so a scrollPos of 34 gives band 2.
                if((scrollPos += 2) >= titleY)
                {
                    scrollPos = 0;
                }
                bandIndexA = scrollPos / 16;
                // bandIndexB wraps to 0 once it reaches the band count titleY/16.
                if(bandIndexB == titleY / 16)
                {
                    bandIndexB = 0;
                }
                if(bandIndexA == bandIndexB)
                {
                    drawMessage(69);
                }
            }
            idleTicks++;
            if(hasActiveStage())
            {
                // On type-2 levels with a result pending, key action and key state are cleared
                // before the script runs, so the script sees no input.
                if(levelFlags[currentLevel] == 2 && resultPending)
                {
                    GameState.keyAction = 0;
                    GameState.keyState = 0;
                }
                runScript();
            }
            // Debug mode forces resultPending true, which skips the input mapping below and
            // updates all sprites instead.
            if(pauseHeld && Engine.isKeyPressed(17))
            {
                debugMode = !debugMode;
            }
            if(debugMode)
            {
                resultPending = true;
                SpriteEngine.updateAllSprites(1);
            }
            if(!resultPending)
            {
                // A set cycleEnabled uses up this tick and resets sprite flags instead of reading
                // input.
                if(GameState.cycleEnabled)
                {
                    GameState.cycleEnabled = false;
                    SpriteEngine.resetFlags();
                } else
                {
                    // The key indices are reassigned every tick, then each flag is mapped to the
                    // held or pressed state of one or two keys. Because && binds tighter than ||,
                    // upLeftPressed is true when key 7 is pressed, or when keys 3 and 1 are both
                    // pressed.
                    GameState.keyUpLeft = 7;
                    GameState.keyDownLeft = 13;
                    GameState.keyDownRight = 15;
                    GameState.keyUpRight = 9;
                    GameState.keyUp = 1;
                    GameState.keyDown = 2;
                    GameState.upHeld = Engine.isKeyHeld(GameState.keyUp) || Engine.isKeyHeld(8);
                    GameState.downHeld = Engine.isKeyHeld(GameState.keyDown) || Engine.isKeyHeld(14);
                    GameState.upPressed = Engine.isKeyPressed(GameState.keyUp) || Engine.isKeyPressed(8);
                    GameState.downPressed = Engine.isKeyPressed(GameState.keyDown) || Engine.isKeyPressed(14);
                    GameState.zeroPressed = Engine.isKeyPressed(GameState.keyZero);
                    GameState.zeroHeld = Engine.isKeyHeld(GameState.keyZero);
                    GameState.upLeftHeld = Engine.isKeyHeld(GameState.keyUpLeft);
                    GameState.upRightHeld = Engine.isKeyHeld(GameState.keyUpRight);
                    GameState.upLeftPressed = Engine.isKeyPressed(GameState.keyUpLeft) || Engine.isKeyPressed(3) && Engine.isKeyPressed(1);
                    GameState.upRightPressed = Engine.isKeyPressed(GameState.keyUpRight) || Engine.isKeyPressed(4) && Engine.isKeyPressed(1);
                    GameState.leftPressed = Engine.isKeyPressed(3) || Engine.isKeyPressed(10);
                    GameState.rightPressed = Engine.isKeyPressed(4) || Engine.isKeyPressed(12);
                    GameState.leftHeld = Engine.isKeyHeld(3) || Engine.isKeyHeld(10);
                    GameState.rightHeld = Engine.isKeyHeld(4) || Engine.isKeyHeld(12);
                    GameState.fireHeld = Engine.isKeyHeld(5) || Engine.isKeyHeld(11);
                    GameState.firePressed = Engine.isKeyPressed(5) || Engine.isKeyPressed(11);
                    GameState.downLeftPressed = Engine.isKeyPressed(GameState.keyDownLeft) || Engine.isKeyPressed(3) && Engine.isKeyPressed(2);
                    GameState.downRightPressed = Engine.isKeyPressed(GameState.keyDownRight) || Engine.isKeyPressed(4) && Engine.isKeyPressed(2);
                    GameState.downLeftHeld = Engine.isKeyHeld(GameState.keyDownLeft);
                    GameState.downRightHeld = Engine.isKeyHeld(GameState.keyDownRight);
                }
                // Builds a null-terminated active list from the candidates, excluding flags 0x20,
                // 4096 and 0x2000, types 201 and up, and type 8. activeSprites needs room for one
                // entry more than the count.
                GameState.buildCandidateList();
                int count = 0;
                for(int i = 0; i < GameState.cachedSprites.length && GameState.cachedSprites[i] != null; i++)
                {
                    Object sprite[];
                    if(!GameState.testFlag(sprite = GameState.cachedSprites[i], 0x20) && !GameState.testFlag(sprite, 4096) && !GameState.testFlag(sprite, 0x2000) && (((int[])sprite[0])[5] < 201 && ((int[])sprite[0])[5] != 8))
                    {
                        GameState.activeSprites[count++] = sprite;
                    }
                }

                GameState.activeSprites[count] = null;
                int startIndex = 1;
                // The second pass goes over the same candidates to update or mark each sprite,
                // then handles removals.
                for(int i = 0; i < GameState.cachedSprites.length && GameState.cachedSprites[i] != null; i++)
                {
                    Object sprite[];
                    if(!GameState.testFlag(sprite = GameState.cachedSprites[i], 0x20) && !GameState.testFlag(sprite, 4096))
                    {
                        int skipFlag;
                        // A result of 1 updates the sprite: stopped sprites get state 11 and the
                        // rest are prepared. A result of 0 marks the sprite 1024 unless it carries
                        // 512.
                        if((skipFlag = !GameState.testFlag(sprite, 256) && !GameState.testFlag(sprite, 0x8000) && (GameState.testFlag(sprite, 0x8000) && enemyNode != null || ((int[])sprite[0])[5] == 501 || ((int[])sprite[0])[5] == 500) ? 0 : 1) != 0)
                        {
                            if(GameState.isStopped(sprite))
                            {
                                GameState.set2048(sprite, false);
                                SpriteEngine.updateState(sprite, 11, -1, -1);
                            } else
                            {
                                GameState.prepareState(sprite);
                            }
                        } else
                        if(!GameState.testFlag(sprite, 512))
                        {
                            GameState.setFlag(sprite, 1024);
                        }
                    } else
                    {
                        GameState.setFlag(sprite, 1024);
                        // Sprites already flagged 0x200000 skip the removal check below.
                        if(GameState.testFlag(sprite, 0x200000))
                        {
                            continue;
                        }
                    }
                    // A sprite flagged 0x2000 survives one more tick if 0x4000 is set, which is
                    // then cleared; otherwise it is flagged 4096 and removed.
                    if(GameState.testFlag(sprite, 0x2000))
                    {
                        if(GameState.testFlag(sprite, 0x4000))
                        {
                            GameState.clearFlag(sprite, 0x4000);
                        } else
                        {
                            GameState.setFlag(sprite, 4096);
                            Object removed[] = sprite;
                            GameState.removeSprite(sprite, 1);
                        }
                    }
                }

                GameState.releaseTarget();
                GameState.updateEffects();
            } else
            {
                SpriteEngine.updateAllSprites(1);
                GameState.updateInputToggles();
            }
            // Runs the script repeatedly within this one tick until the stage ends or the flag is
            // cleared; the dialog's skip key sets it.
            if(isNightLevel)
            {
                while(hasActiveStage() && isNightLevel)
                {
                    runScript();
                }
                isNightLevel = false;
            }
            // Auto-advances the label every lastPressCount frames, using the same paging as the
            // dialog's key 18.
            if(animating && lastPressCount != 0 && frameCounter2 != 0 && frameCounter2 % lastPressCount == 0)
            {
                TileSet tileset = sprites[69];
                String s = menuLabels[animFrame];
                int width = Config.TEXT_RIGHT;
                String text = s;
                TileSet font = tileset;
                short lineInfo[];
                short lineCount;
                short lineWidth;
                // element 0 holds the line count, then three values per line
                if((lineCount = (lineInfo = tileset.measureText(text, width, false))[0]) > labelStepIndex[0] + 3)
                {
                    // measureText returns the line count in element 0 and then three values per
                    // line; this takes the second value of the last line on the current 3-line
                    // page. Example: with 7 lines and page start 0, it reads element 2*3+1 = 7.
                    lineWidth = lineInfo[(labelStepIndex[0] + 3 - 1) * 3 + 1];
                } else
                {
                    lineWidth = lineInfo[(lineCount - 1) * 3 + 1];
                }
                // While more pages remain, a call first sets countdown to that value and the next
                // call moves the page start by 3. With 7 lines, pages start at 0, 3 and 6. Once 6
                // is reached, 6 < 4 fails, so the label index advances instead.
                if(labelStepIndex[0] < lineCount - 3)
                {
                    if(countdown[0] >= lineWidth)
                    {
                        labelStepIndex[0] = labelStepIndex[0] + 3;
                        countdown[0] = 0;
                    } else
                    {
                        countdown[0] = lineWidth;
                    }
                } else
                if(countdown[0] >= lineWidth)
                {
                    animFrame++;
                    labelStepIndex[0] = 0;
                    countdown[0] = 0;
                } else
                {
                    countdown[0] = lineWidth;
                }
            }
            int softKey;
            // Exit is triggered by soft key 18 when entity slot 18 is not 0x70000, or by a quit
            // request when no exit is pending. Only the quit path can arrive with 0x70000, and it
            // then goes to pending index 24.
            if((softKey = Engine.readKey()) == 18 && ((int[])entities[0])[18] != 0x70000 || Engine.quitRequested && !exitPending)
            {
                if(((int[])entities[0])[18] == 0x70000)
                {
                    setPendingIndex(24);
                } else
                {
                    exitPending = true;
                    playSound(0, 38, false);
                    setPendingIndex(14);
                }
            }
        }
        if(event == 2)
        {
            // On levels other than type 2, phases 25 and 27 render for their first 3 frames but
            // then cover the result with black.
            if((phase == 25 || phase == 27) && frameCounter2 <= 3 && levelFlags[currentLevel] != 2)
            {
                render();
                needsRedraw = true;
                Engine.gfx.setColor(0);
                Engine.gfx.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                return;
            }
            // The first two ticks of a stage paint black without rendering.
            if(idleTicks <= 2)
            {
                Engine.gfx.setColor(0);
                int offX = Config.SCREEN_WIDTH;
                int offY = Config.SCREEN_HEIGHT;
                Engine.fillArea(Engine.gfx, 0, 0, offX, offY);
                return;
            }
            render();
            if(bannerTarget > 0)
            {
                return;
            }
        }
        if(event == 4)
        {
            exitPending = false;
            if(!bandsEnabled)
            {
                needsRedraw = true;
            }
        }
        if(event == 5)
        {
            exitPending = true;
        }
    }

    /**
     * Drives the label dialog: 0 on entry, 3 on exit, 1 per tick and 2 per paint.
     */
    private void handleMenuEvent(int event)
    {
        if(event == 0)
        {
            setIcons(4, 5, false);
            redraw = true;
            showFps = true;
        }
        if(event == 3)
        {
            needsRedraw = true;
            menuDirty = false;
            showFps = false;
        }
        if(event == 1)
        {
            int softKey;
            // Key 18 pages or advances the label, exactly like the auto-advance in the stage tick.
            if((softKey = Engine.readKey()) == 18)
            {
                TileSet tileset = sprites[69];
                String s = menuLabels[animFrame];
                int width = Config.TEXT_RIGHT;
                String text = s;
                TileSet font = tileset;
                short lineInfo[];
                short lineCount;
                short lineWidth;
                if((lineCount = (lineInfo = tileset.measureText(text, width, false))[0]) > labelStepIndex[0] + 3)
                {
                    lineWidth = lineInfo[(labelStepIndex[0] + 3 - 1) * 3 + 1];
                } else
                {
                    lineWidth = lineInfo[(lineCount - 1) * 3 + 1];
                }
                if(labelStepIndex[0] < lineCount - 3)
                {
                    if(countdown[0] >= lineWidth)
                    {
                        labelStepIndex[0] = labelStepIndex[0] + 3;
                        countdown[0] = 0;
                    } else
                    {
                        countdown[0] = lineWidth;
                    }
                } else
                if(countdown[0] >= lineWidth)
                {
                    animFrame++;
                    labelStepIndex[0] = 0;
                    countdown[0] = 0;
                } else
                {
                    countdown[0] = lineWidth;
                }
            }
            // Key 19 skips all remaining labels and sets isNightLevel, so the next stage tick runs
            // the script to completion; flushing the keys stops the press reaching that tick.
            if(softKey == 19)
            {
                animFrame = animTarget;
                isNightLevel = true;
                setPendingIndex(17);
                Engine.flushKeys();
                return;
            }
            if(animFrame == animTarget)
            {
                setPendingIndex(17);
            }
            // Queued entries slide 25 per tick. Once a finished entry of type 73 or 0 is met, that
            // entry and the later ones move -25 instead, and the last delta used is what gets
            // added to the scroll totals.
            if(animFrame != animTarget && menuDirty)
            {
                int delta = 25;
                Object entry[];
                for(int i = 0; i < eventQueue.length && (entry = eventQueue[i]) != null; i++)
                {
                    if(entry != null && GameState.isDone(entry) && (((int[])entry[0])[5] == 73 || ((int[])entry[0])[5] == 0))
                    {
                        delta = -25;
                    }
                    if(entry != null)
                    {
                        GameState.setX(entry, ((int[])entry[0])[7] + delta);
                    }
                    if(entry != null)
                    {
                        SpriteEngine.updatePosition(entry);
                    }
                }

                scrollDelta += delta;
                scrollX += delta;
                int absDelta;
                // Example: with lineHeight 50, two +25 ticks reach 50, so scrollX and every entry
                // are moved back 50 and the net shift returns to zero.
                if(Math.abs(absDelta = scrollDelta) >= lineHeight)
                {
                    scrollX -= scrollDelta;
                    Object queued[];
                    for(int i = 0; i < eventQueue.length && (queued = eventQueue[i]) != null; i++)
                    {
                        if(queued != null)
                        {
                            GameState.setX(queued, ((int[])queued[0])[7] - scrollDelta);
                        }
                    }
                    scrollDelta = 0;
                }
                updateCamera();
            } else
            {
                scrollDelta = 0;
            }
        }
        if(event == 2)
        {
            redraw = true;
            if(true == false && !Engine.quitRequested)
            {
                return;
            }
            // Nothing is painted once every label has been shown.
            if(animFrame == animTarget)
            {
                return;
            } else
            {
                SpriteEngine.updateAllSprites(1);
                render();
                drawLabel();
                return;
            }
        }
    }

    /**
     * Draws the current 3-line page of the label in a centered panel 55 pixels high. Setting
     * countdown to the page value on every paint means the next key 18 press sees countdown
     * already reached and advances at once.
     */
    private static void drawLabel()
    {
        Graphics g = Engine.gfx;
        TileSet tileset = sprites[69];
        String s = menuLabels[animFrame];
        int width = Config.TEXT_RIGHT;
        String text = s;
        TileSet font = tileset;
        short lineInfo[];
        short lineCount;
        short lineWidth;
        if((lineCount = (lineInfo = tileset.measureText(text, width, false))[0]) > labelStepIndex[0] + 3)
        {
            lineWidth = lineInfo[(labelStepIndex[0] + 3 - 1) * 3 + 1];
        } else
        {
            lineWidth = lineInfo[(lineCount - 1) * 3 + 1];
        }
        countdown[0] = lineWidth;
        drawSplitPanel(Engine.gfx, (Config.SCREEN_WIDTH - Config.FULL_WIDTH) / 2, 0, Config.FULL_WIDTH, 55, 5345165, 257, 5100522, 1, 2);
        tileset.drawWrapped(g, s, lineInfo, 5, 6, labelStepIndex[0], 3, 20, countdown[0]);
        tileset.endDraw();
        tileset.endDraw();
    }

    /**
     * Loads labels begin..end from the given text file into the dialog arrays and rewinds paging;
     * it returns false only when begin is -1. labelTypeA, labelTypeB and menuLabels must already
     * hold at least end - begin + 1 slots.
     */
    public static boolean loadLabels(int superId, int file, int begin, int end)
    {
        if(begin == -1)
        {
            return false;
        }
        if(helpLines == null)
        {
            helpLines = new String[5];
            for(int i = 0; i < helpLines.length; i++)
            {
                int textId;
                helpLines[i] = Engine.getText(textId = i + 91);
            }

        }
        // An end below begin loads the single label at begin.
        if(end < begin)
        {
            end = begin;
        }
        animTarget = end - begin + 1;
        for(int i = 0; i < animTarget; i++)
        {
            String text = labelText(file, begin + i);
            // the first two characters are digits selecting the label types
            labelTypeA[i] = text.charAt(0) - 48;
            labelTypeB[i] = text.charAt(1) - 48;
            menuLabels[i] = new StringBuffer().append(helpLines[labelTypeA[i]]).append(" : ").append(text.substring(2, text.length()).trim()).toString();
        }

        animFrame = 0;
        // countdown and labelStepIndex must have at least two elements; both are zeroed.
        for(int i = 0; i < 2; i++)
        {
            countdown[i] = 0;
            labelStepIndex[i] = 0;
        }

        deltaX = 0;
        deltaY = 0;
        return true;
    }

    /**
     * Packs the file number above a 10-bit text id; file 3 and id 5 give 3077. An id of 1024 or
     * more would run into the file bits.
     */
    static String labelText(int superId, int textId)
    {
        int packedId;
        return Engine.getText(packedId = superId << 10 | textId);
    }

   /*
    * Runs the results screen shown after a stage is cleared, and keeps a table of scripted per-stage
    * actor records. handleScreenEvent has three phases: event 0 records progress and saves, event 2
    * paints the tally row by row as Engine.frameTimer grows, and event 1 reads a confirm key once
    * the tally is complete. parseStageData splits one packed byte blob into per-stage, per-actor
    * records. startStage, finishStage and hasActiveStage then track each stage through scriptDelay:
    * -1 is idle, 0 or more is running, -2 is finished. All state is static and shared, so
    * parseStageData must run before any of the stage methods.
    */


    /**
     * Fills the rectangle with bands step pixels thick, blending colorS into colorE. Direction 4
     * runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom; any other value
     * draws nothing. The band count is span / step and each band adds delta / count to every
     * channel. For example, a span of 90 with step 2 gives 45 steps, and a red rise from 0 to 255
     * adds (255 << 16) / 45 = 371370 per band. Both loop ends are inclusive, so the band at the
     * far edge is also filled.
     */
    private static void drawGradientRect(final Graphics g, final int x, final int y, final int w, final int h, final int colorS, final int colorE, final int direction, final int step) {
        final int r1 = colorS >> 16 & 0xFF;
        final int g1 = colorS >> 8 & 0xFF;
        final int b1 = colorS & 0xFF;
        final int r2 = colorE >> 16 & 0xFF;
        final int g2 = colorE >> 8 & 0xFF;
        final int b2 = colorE & 0xFF;
        final int dr = r2 - r1;
        final int dg = g2 - g1;
        final int db = b2 - b1;
        final int right = x + w;
        final int bottom = y + h;
        // The channels are kept in 16.16 fixed point so that fractional steps add up across bands;
        // each one is shifted right by 16 only when the colour is set.
        int r = r1 << 16;
        int gd = g1 << 16;
        int b = b1 << 16;
        if (direction == 4) {
            // i first holds the band count for the step sizes, then is reused as the running
            // position.
            int i = (right - x) / step;
            final int rStep = (dr << 16) / i;
            final int gStep = (dg << 16) / i;
            final int bStep = (db << 16) / i;
            i = right;
            while (i >= x) {
                Engine.setColor(r >> 16, gd >> 16, b >> 16);
                g.fillRect(i, y, step, h);
                r += rStep;
                gd += gStep;
                b += bStep;
                i -= step;
            }
        }else if (direction == 8) {
            int i = (right - x) / step;
            final int rStep = (dr << 16) / i;
            final int gStep = (dg << 16) / i;
            final int bStep = (db << 16) / i;
            i = x;
            while (i <= right) {
                Engine.setColor(r >> 16, gd >> 16, b >> 16);
                g.fillRect(i, y, step, h);
                r += rStep;
                gd += gStep;
                b += bStep;
                i += step;
            }
        }else if (direction == 16) {
            int i = (bottom - y) / step;
            final int rStep = (dr << 16) / i;
            final int gStep = (dg << 16) / i;
            final int bStep = (db << 16) / i;
            i = bottom;
            while (i >= y) {
                Engine.setColor(r >> 16, gd >> 16, b >> 16);
                g.fillRect(x, i, w, step);
                r += rStep;
                gd += gStep;
                b += bStep;
                i -= step;
            }
        }else if (direction == 32) {
            int i = (bottom - y) / step;
            final int rStep = (dr << 16) / i;
            final int gStep = (dg << 16) / i;
            final int bStep = (db << 16) / i;
            i = y;
            while (i <= bottom) {
                Engine.setColor(r >> 16, gd >> 16, b >> 16);
                g.fillRect(x, i, w, step);
                r += rStep;
                gd += gStep;
                b += bStep;
                i += step;
            }
        }
    }

    /**
     * Draws two mirrored horizontal gradients: each starts from its right edge, the left one at
     * col1 and the right one at col2. A border is added unless borderCol is -1. For w = 100, halfW
     * and otherW are both 50, so the left band covers x..x+50 and the right band starts at x+50
     * with width 48.
     */
    private static void drawSplitPanel(final Graphics g, final int x, final int y, final int w, final int h, final int col1, final int col2, final int borderCol, final int arg1, final int arg2) {
        int halfW;
        int otherW = halfW = w / 2;
        if (halfW % 2 != 0) {
            otherW = halfW + 2;
            halfW -= halfW % 2;
        }
        drawGradientRect(g, x, y, halfW, h, col1, col2, 4, 2);
        drawGradientRect(g, x + w - halfW, y, otherW - 2, h, col2, col1, 4, 2);
        if (borderCol != -1) {
            g.setColor(borderCol);
            g.drawRect(x, y, w - 1, h);
        }
    }


    /**
     * e selects a phase: 0 runs once on entry, 1 handles input, 2 paints one frame of the tally.
     */
    private static void handleScreenEvent(final int e) {
        if (e == 0) {
            hasExtra = true;
            // The second config mode is unlocked only by clearing the last level on track 1 while
            // the mode is still below 2.
            if (currentLevel == 6 && configMode < 2 && GameState.currentTrackIndex == 1) {
                ++configMode;
                modeUnlocked = true;
            }
            // The unlock only moves upward. Clearing level 3 when 2 is stored writes 4; clearing
            // level 6 writes 6 because of the cap.
            if (savedValues[GameState.currentTrackIndex] <= currentLevel) {
                savedValues[GameState.currentTrackIndex] = ((currentLevel + 1 > 6) ? 6 : (currentLevel + 1));
            }
            // The key buffer is emptied so that keys held during play don't carry into the results
            // screen.
            for (int i = 0; i < GameState.keyBuffer.length; ++i) {
                GameState.keyBuffer[i] = 0;
            }
            setIcons(-1, -1, false);
            redraw = true;
            scratchBuffer = null;
            actorData = null;
            // frameTimer restarts at 0 because event 2 reveals each row only after it passes the
            // next multiple of 15.
            Engine.frameTimer = 0;
            resultReady = false;
            int r = 0;
            playSound(r, 6, false);
            saveRecords();
            saveSettings();
            Engine.flushKeys();
        }
        if (e == 1) {
            final int key = Engine.readKey();
            // Keys 5 and 11 confirm. A press before the tally is finished sets frameTimer to 200,
            // past every reveal threshold, so the next paint draws all rows and sets resultReady,
            // and a second press moves on.
            if (key == 5 || key == 11) {
                if (!resultReady) {
                    Engine.frameTimer = 200;
                    return;
                }
                // Clearing level 6 leads to pending index 24. Any other level resets hitPoints to
                // 17, advances currentLevel and leads to pending index 4.
                final boolean lastStage = currentLevel == 6;
                if (!lastStage) {
                    hitPoints = 17;
                    currentMenu = alternateStageRows;
                    ++currentLevel;
                    setPendingIndex(4);
                } else {
                    setPendingIndex(24);
                }
            }
        }
        if (e == 2 && !loading) {
            final int textX = Config.RIGHT_COLUMN_X;
            int yPos = 50;
            cooldownTimer = 300;
            Engine.gfx.setColor(407102);
            Engine.gfx.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
            drawGradientRect(Engine.gfx, 0, 0, Engine.canvasWidth, 90, 881025, 0, 32, 2);
            drawGradientRect(Engine.gfx, 0, 90, Engine.canvasWidth, 90, 0, 881025, 32, 2);
            Engine.gfx.setColor(2680819);
            Engine.gfx.drawLine(0, 180, Config.SCREEN_WIDTH, 180);
            sprites[69].setStyle(0);
            sprites[69].drawText(Engine.gfx, Engine.getText(73), 10, yPos, 6);
            // Splits elapsedMillis into minutes and seconds padded to two digits; 125000 ms shows
            // as "02 : 05".
            final int mins = (int)(elapsedMillis / 60L / 1000L);
            final int secs = (int)(elapsedMillis / 1000L % 60L);
            sprites[69].drawText(Engine.gfx, new StringBuffer().append(""+(mins < 10 ? "0" : "")).append(""+mins).append(""+" : ").append(""+(secs < 10 ? "0" : "")).append(""+secs).toString(), textX, yPos, 3);
            // Returning early leaves the later rows undrawn on this frame, which produces the
            // staged reveal at frameTimer 15, 30, 45 and 60.
            if (Engine.frameTimer <= 15) {
                return;
            }
            yPos += 31;
            sprites[69].drawText(Engine.gfx, Engine.getText(74), 10, yPos, 6);
            sprites[69].drawText(Engine.gfx, new StringBuffer().append(""+"").append(""+((int[])entities[5])[10]).toString(), textX, yPos, 3);
            if (Engine.frameTimer <= 30) {
                return;
            }
            yPos += 31;
            sprites[69].drawText(Engine.gfx, Engine.getText(75), 10, yPos, 6);
            sprites[69].drawText(Engine.gfx, new StringBuffer().append(""+"").append(""+highScore).toString(), textX, yPos, 3);
            if (Engine.frameTimer <= 45) {
                return;
            }
            yPos += 31;
            sprites[69].drawText(Engine.gfx, Engine.getText(76), 10, yPos, 6);
            sprites[69].drawText(Engine.gfx, new StringBuffer().append(""+"").append(""+bonusScore).toString(), textX, yPos, 3);
            if (Engine.frameTimer <= 60) {
                return;
            }
            // When levelFlags is 2, finishing within 150 s gives 200 and within 180 s gives 100.
            // On other levels the same times give 100 and 50, and anything slower gives 0.
            final long totalSecs = elapsedMillis / 1000L;
            int bonus = 0;
            if (levelFlags[currentLevel] == 2) {
                if (totalSecs <= 150L) {
                    bonus = 200;
                }else if (totalSecs <= 180L) {
                    bonus += 100;
                }
            }else if (totalSecs <= 150L) {
                bonus += 100;
            }else if (totalSecs <= 180L) {
                bonus += 50;
            }
            final int finalScore = bonus + ((int[])entities[5])[10] + highScore;
            // The grade compares a third of the total, minus 50 per bonusScore unit, against 90,
            // 70 and 60. A bonus of 100, score 150 and highScore 50 give 100, which is S when
            // bonusScore is 0 but 50, a C, when bonusScore is 1.
            final int rating = finalScore / 3;
            String grade;
            if (rating - bonusScore * 50 > 90) {
                grade = "S";
            }else if (rating - bonusScore * 50 > 70) {
                grade = "A";
            }else if (rating - bonusScore * 50 > 60) {
                grade = "B";
            }else {
                grade = "C";
            }
            yPos = 236;
            sprites[69].drawText(Engine.gfx, Engine.getText(77), 10, yPos, 6);
            // The font colour is saved and restored so the tinted grade doesn't change the colour
            // of later text.
            final int originalColor = sprites[69].getStyle();
            sprites[69].setStyle(3);
            sprites[69].drawText(Engine.gfx, new StringBuffer().append(""+"").append(""+grade).toString(), textX, yPos, 3);
            sprites[69].setStyle(originalColor);
            // The prompt shows only while frameCounter2 mod 5 is 0, 1 or 2, so it blinks.
            if (frameCounter2 % 5 < 3) {
                sprites[69].drawText(Engine.gfx, Engine.getText(78), Config.HALF_WIDTH, Config.LOWER_Y - 8, 3);
            }
            // resultReady is set only after every row has been drawn, and it gates the confirm key
            // in event 1.
            resultReady = true;
        }
    }

    /**
     * The flag makes the next startStage zero the slot-0 counters, and hasActiveStage clears it
     * once no stage is running.
     */
    public static void markFinished() {
        resultPending = true;
    }

    /**
     * Layout: one byte gives the stage count. Each stage then has a little-endian 16-bit id, an
     * actor count byte and two skipped bytes. Each actor has a type byte, a skipped byte, two more
     * bytes for types 2 and 3, and a 16-bit animation count. Each animation has two bytes and a
     * command count, and each command is a type byte followed by arguments whose size depends on
     * the type. A null blob leaves all tables unchanged.
     */
    private static void parseStageData(final byte[] data) {
        if (data == null) {
            return;
        }
        int k = 0;
        final int stageCount = data[k++];
        layerData = new byte[stageCount][][];
        scriptPos = new short[stageCount];
        animTable = new int[stageCount][];
        for (int i = 0; i < stageCount; ++i) {
            scriptPos[i] = (short)((data[k] & 0xFF) + ((data[k + 1] & 0xFF) << 8));
            k += 2;
            final byte m = data[k++];
            ++k;
            ++k;
            layerData[i] = new byte[m][];
            animTable[i] = new int[m];
            for (int j = 0; j < m; ++j) {
                final int begin = k;
                final int type = data[k++];
                ++k;
                switch (type) {
                    case 2: {
                        k += 2;
                        break;
                    }
                    case 3: {
                        k += 2;
                        break;
                    }
                }
                // The bytes are read little-endian; for example 0x05 then 0x01 gives 261.
                final short aniCount = (short)((data[k] & 0xFF) + ((data[k + 1] & 0xFF) << 8));
                k += 2;
                // The start of the animation list, stored in animTable relative to the actor's
                // first byte.
                final int aniOffset = k;
                for (int a = 0; a < aniCount; ++a) {
                    k += 2;
                    final int pTitleLen = data[k++];
                    for (int p = 0; p < pTitleLen; ++p) {
                        final int pType;
                        if ((pType = data[k++]) >= 100) {
                            // Argument sizes for types 100 and above come from argLength; for
                            // lower types they come from the switch below.
                            k += argLength(pType);
                        }else {
                            switch (pType) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    k += 2;
                                    k += 2;
                                    break;
                                }
                                case 23:
                                case 24:
                                case 43:
                                case 44: {
                                    k += 4;
                                    break;
                                }
                                case 22: {
                                    k += 2;
                                    break;
                                }
                                case 32:
                                case 42: {
                                    ++k;
                                    break;
                                }
                                case 25: {
                                    k += 2;
                                    break;
                                }
                                case 34:
                                case 35:
                                case 36: {
                                    // + binds tighter than <<, so types 34, 35 and 36 skip (1 +
                                    // 0..2) << 1 = 2, 4 or 6 bytes, plus 2, giving 4, 6 or 8 in
                                    // total.
                                    k += (1 + (pType - 34) % 3 << 1) + 2;
                                    break;
                                }
                                case 37:
                                case 38:
                                case 39: {
                                    // Types 37, 38 and 39 give (pType - 34) % 3 = 0, 1 or 2, so
                                    // they skip 2, 4 or 6 bytes.
                                    k += 1 + (pType - 34) % 3 << 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                final int length = k - begin;
                layerData[i][j] = new byte[length + 2];
                animTable[i][j] = aniOffset - begin;
                System.arraycopy(data, begin, layerData[i][j], 0, length);
                // the start offset is appended as two trailing bytes so it can be restored later
                layerData[i][j][length] = (byte)animTable[i][j];
                layerData[i][j][length + 1] = (byte)(animTable[i][j] >> 8);
            }
        }
        // scriptDelay is sized only once the stage count is known, and resetStageFlags then marks
        // every stage idle.
        scriptDelay = new short[stageCount];
        resetStageFlags();
    }

    /**
     * Sets every stage to idle (-1), clears activeStage to -1 and resets every animTable entry
     * from the trailing bytes of its record. Each array is checked for null, so this can run
     * before any data is parsed.
     */
    private static void resetStageFlags() {
        dirty = false;
        activeStage = -1;
        if (scriptDelay != null) {
            for (int i = 0; i < scriptDelay.length; ++i) {
                scriptDelay[i] = -1;
            }
        }
        if (scriptPos != null) {
            for (int i = 0; i < scriptPos.length; ++i) {
                final byte[][] stageActors = layerData[i];
                for (int j = 0; j < stageActors.length; ++j) {
                    final byte[] actor = stageActors[j];
                    // restore the start offset from the two trailing bytes
                    animTable[i][j] = (actor[actor.length - 2] & 0xFF) + (actor[actor.length - 1] << 8 & 0xFF);
                }
            }
        }
    }

    /**
     * Starts the stage with all three options switched on.
     */
    public static void activateStage(final int index) {
        startStage(index, true, true, true);
    }

    /**
     * A negative index is ignored, so the -1 from findStageIndex can be passed straight in.
     * loadResources is kept in demoMode and playMusic in flagO; finishStage later reads flagO.
     */
    public static void startStage(final int index, final boolean loadResources, final boolean showUI, final boolean playMusic) {
        if (index < 0) {
            return;
        }
        demoMode = loadResources;
        flagO = playMusic;
        if (resultPending) {
            ((int[])entities[0])[10] = 0;
            ((int[])entities[0])[12] = 0;
            ((int[])entities[0])[11] = 0;
            ((int[])entities[0])[13] = 0;
        }
        if (loadResources || showUI) {
            bannerTarget = 30;
        }
        // Marks this stage as running.
        scriptDelay[index] = 0;
        // When a different stage was already active, activeStage becomes -2.
        if (activeStage >= 0 && index != activeStage) {
            activeStage = -2;
        }
        // The icon argument 5 is used only when demoMode is set and loaded is still false.
        if (demoMode && !loaded) {
            setIcons(-2, 5, false);
        }else {
            setIcons(-2, -1, false);
        }
        flagW = false;
    }

    /**
     * Marks the stage finished (-2) and sets bannerTarget to 0 once no stage is running. When
     * flagO is false, the stage goes back to idle and its actor offsets are reset from the
     * trailing bytes, so it can start again. The back buffer is dropped and a redraw is requested.
     */
    private static void finishStage(final int index) {
        boolean allDisabled = true;
        scriptDelay[index] = -2;
        for (int i = 0; i < scriptDelay.length; ++i) {
            if (scriptDelay[i] >= 0) {
                allDisabled = false;
            }
        }
        if (allDisabled) {
            bannerTarget = 0;
        }
        clearSprites();
        if (!flagO) {
            scriptDelay[index] = -1;
            final byte[][] stageActors = layerData[index];
            for (int j = 0; j < stageActors.length; ++j) {
                final byte[] actor = stageActors[j];
                animTable[index][j] = (actor[actor.length - 2] & 0xFF) + (actor[actor.length - 1] << 8 & 0xFF);
            }
        }
        setIcons(-2, -1, false);
        needsRedraw = true;
        bandsEnabled = false;
        backBuffer = null;
    }

    /**
     * Linear search of the stage ids. The first match wins if ids repeat, and -1 means no match.
     * Calling it before parseStageData has run would fail on a null scriptPos.
     */
    public static int findStageIndex(final int id) {
        for (int i = 0; i < scriptPos.length; ++i) {
            if (scriptPos[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if any stage is at 0 or above. Otherwise, including when nothing is parsed, it
     * also clears resultPending, so calling it changes state.
     */
    public static boolean hasActiveStage() {
        if (scriptDelay != null) {
            for (int i = 0; i < scriptDelay.length; ++i) {
                if (scriptDelay[i] >= 0) {
                    return true;
                }
            }
        }
        resultPending = false;
        return false;
    }

   /**
    * Runs one game screen whose state is all static, shared by every method below. update runs once
    * per frame: when loading is set it calls handleEvent(3), records the old state in phase and
    * switches to nextState. It then calls handleEvent(0) on a state's first frame, handleEvent(1) for
    * logic and handleEvent(2) for drawing, and while flagOn is set it lays a message or two-choice
    * prompt over the screen. runScript plays byte-coded script layers: it moves the camera or actors
    * toward keyframes and fires one-shot commands. Actors it takes over are kept in eventQueue,
    * tagged by event index, until removeSprite or clearSprites hands them back.
    */

	private static int[] subMenuOptions = { 24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55 };
	private static boolean flagO2;

	// Synchronized with the game thread's update, so only one thread runs handleEvent at a time.
	public final synchronized void hideNotify() {
		// At 62 ms per frame, 8000 keeps redraws forced for about 130 frames once the screen is
		// shown again.
		selectedSlot = 8000;
		super.hideNotify();
		handleEvent(5);
	}

	public final synchronized void showNotify() {
		redraw = true;

		// Preselects the first prompt choice for action code 0x45 and the second for any other
		// code.
		if (actionCode == 0x45)
			actionResult = 1;
		else
			actionResult = 0;

		super.showNotify();
		handleEvent(4);
	}

	/**
	 * Advances every running script layer by one tick and executes the
	 * commands that are due.
	 */
	private static void runScript() {
		// Cleared so deltaX and deltaY only ever hold the camera step taken during this tick.
		deltaX = 0;
		deltaY = 0;
		// entity looked up by a parameterised command; such a command is then skipped
		Object[] pendingDialog = null;
		// Setting isNightLevel here suppresses commands 104, 105 and 108 and the stage restart at
		// the end of a layer.
		if (demoMode && isKeyPressed(19)) {
			isNightLevel = true;
			flushKeys();
		}
		for (int layerIndex = 0; layerIndex < scriptPos.length; ++layerIndex) {
			if (scriptDelay[layerIndex] < 0)
				continue;
			// Stays true only if every track in the layer reached its trailer; only then is the
			// layer finished.
			boolean advance = true;
			byte layerEvents[][] = layerData[layerIndex];
			// Post-increment, so the first call on a layer sees tick 0.
			int currentTick = scriptDelay[layerIndex]++;
			for (int eventIndex = 0; eventIndex < layerEvents.length; ++eventIndex) {
				Object[] sprite = null;
				byte eventData[] = layerEvents[eventIndex];
				// A finished track releases the actor it held, looked up in the queue by this
				// event index.
				if (animTable[layerIndex][eventIndex] >= eventData.length - 2) {
					removeSprite(eventIndex);
				} else {
					byte eventType = eventData[0];
					switch (eventType) {
					case 0:
						// Arms isHardMode when the scenario value reaches menuCountM[activeMode];
						// command 109 later consumes it.
						if (activeMode > 0 && readKey() == menuCountM[activeMode] && !isHardMode) {
							isHardMode = true;
						}
						break;
					case 2: {
						// Little-endian id: bytes 0x34, 0x12 give 0x1234.
						int playerId = (eventData[2] & 0xff) + ((eventData[3] & 0xff) << 8);
						sprite = SpriteEngine.findSpriteById(playerId);
						// Skips the whole event for this tick and leaves its cursor where it is,
						// so the keyframe is tried again.
						if (sprite == null)
							continue;
						break;
					}
					case 3: {
						int scriptId = (eventData[2] & 0xff) + ((eventData[3] & 0xff) << 8);
						// Packs script id, layer and event, e.g. 5, 1, 2 give 327680 + 256 + 2 =
						// 327938, which must match slot 6 of a queued actor.
						int sid = (scriptId << 16) + (layerIndex << 8) + eventIndex;
						Object[] obj = null;
						for (int i = 0; i < queueHead; ++i) {
							if ((eventQueue[i] == null) || (((int[]) eventQueue[i][0])[6] != sid))
								continue;
							obj = eventQueue[i];
							break;
						}
						sprite = obj;
						if (sprite == null)
							continue;
						break;
					}
					default:
						break;
					}
					// The actor is marked scripted and flagged 0x10000 every tick, but it is
					// queued only once; when the queue is full it is not recorded.
					if (sprite != null) {
						GameState.setScripted(sprite, true);
						Object[] spriteCopy = sprite;
						GameState.setFlags(sprite, 0x10000);
						boolean doAdd = true;
						int i = eventIndex;
						for (int e = 0; e < queueHead; ++e) {
							if (eventQueue[e] == spriteCopy) {
								doAdd = false;
								break;
							}

						}
						if (doAdd && (queueHead < maxQueueSize)) {
							queueTimes[queueHead] = i;
							eventQueue[queueHead++] = spriteCopy;
						}

					}
					// A keyframe is a two-byte start tick, a one-byte command count, then the
					// commands.
					int offset = animTable[layerIndex][eventIndex];
					int eventX = 0, eventY = 0, eventProp = 0;
					// These stay -1 unless a position or fade keyframe is due or still ahead, and
					// only then does interpolation run below.
					short moveEndIndex = -1;
					short retEndIndex = -1;
					short startTime = (short) ((eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8));
					offset += 2;
					int commandCount = eventData[offset++];

					for (int commandNum = 0; commandNum < commandCount; ++commandNum) {
						int keyNum = eventData[offset++];
						if (keyNum >= 100) {
							// immediate commands, executed only on their own tick
							int argOffset = offset;
							if (currentTick == startTime) {
								switch (keyNum) {
								case 101: {
									short stageId = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									// Once activeStage is -2 it becomes -1 here, so no new stage
									// id is taken from this command.
									if (activeStage != -2) {
										activeStage = findStageIndex(stageId);
									} else {
										activeStage = -1;
									}
									break;
								}
								case 102: {
									short soundId = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									// Sound ids -1 and -2 reset the camera mode, other negative
									// ids do nothing, and any id from zero up is played.
									if (soundId < 0) {
										if (soundId == -1 || soundId == -2) {
											Camera.setMode(0);
										}
									} else {
										playSound(0, soundId, false);
									}
									break;
								}
								case 103:
									markFinished();
									break;
								case 104: {
									short first = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									short second = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									if (!isNightLevel) {
										// The flag passed is true when the third argument byte is
										// zero.
										startShake(first, second, (eventData[argOffset] & 0xff) == 0);
									}
									break;
								}
								case 105: {
									short mode = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									flagO2 = mode == 1;
									argOffset += 2;
									short first = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									short second = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									if (!isNightLevel && loadLabels(0, 1 + currentLevel, first, second)) {
										setPendingIndex(28);
									}
									break;
								}
								case 106: {
									short arg1 = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									short arg2 = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									short arg3 = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									short arg4 = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									GameState.sendEvent(sprite, arg1, arg2, arg3, arg4, sprite);
									break;
								}
								case 108: {
									short textId = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									if (!isNightLevel) {
										showText(labelText(1 + currentLevel, textId));
										flagOn = true;
										spawnTimer = 1;
									}
									break;
								}
								case 109: {
									// Arguments are mode, reset flag and action id; a reset flag
									// of 1 disables activeMode, and if isHardMode was armed the
									// stage restarts at findStageIndex(lastActionId).
									activeMode = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									short resetMode = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									if (resetMode == 1) {
										activeMode = -1;
									}
									argOffset += 2;
									lastActionId = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									if (resetMode == 1 && isHardMode) {
										finishStage(0);
										startStage(findStageIndex(lastActionId), demoMode, bannerTarget == 30, flagO);
									}
									isHardMode = false;
									break;
								}
								default:
									break;
								}
							}
							// Arguments are skipped whether or not the command ran, using
							// COMMAND_ARG_SIZES at keyNum - 100, which keeps the cursor aligned.
							offset += argLength(keyNum);
							continue;
						}
						switch (keyNum) {
						case 11:
						case 12:
						case 21:
						case 31:
						case 41: {
							// Position keyframe: 11 and 12 target the camera, and 12 subtracts a
							// quarter screen; 21 keeps the actor's current coordinate (slots 7 and
							// 8) for a negative value.
							short posX = (short) ((eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8));
							offset += 2;
							short posY = (short) ((eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8));
							offset += 2;
							// The target only applies up to its own tick, and moveEndIndex records
							// that tick for the interpolation below.
							if (currentTick <= startTime) {
								eventX = posX;
								eventY = posY;
								if (keyNum == 21) {
									if (eventX < 0) {
										eventX = ((int[]) sprite[0])[7];
									}
									if (eventY < 0)
										eventY = ((int[]) sprite[0])[8];
								}
								if (keyNum == 12) {
									eventX = eventX - Config.QUARTER_WIDTH;
									eventY = eventY - Config.QUARTER_HEIGHT;
								}
								if (keyNum == 11 || keyNum == 12) {
									// Camera targets are clamped to 0..mapWidth-MID_X and
									// 0..mapHeight2-MID_Y.
									if (eventX < 0) {
										eventX = 0;
									} else if (eventX > mapWidth - Config.MID_X) {
										eventX = mapWidth - Config.MID_X;
									}
									if (eventY < 0) {
										eventY = 0;
									} else if (eventY > mapHeight2 - Config.MID_Y) {
										eventY = mapHeight2 - Config.MID_Y;
									}
								}
								moveEndIndex = startTime;
							}
							// A queued-actor track with a tick-0 keyframe snaps into place at once
							// instead of sliding.
							if ((eventType == 3)
									&& (currentTick == 0)
									&& (startTime == 0)) {
								GameState.setPosition(sprite, posX, posY);
								SpriteEngine.updatePosition(sprite);
							}
							continue;
						}
						case 22:
						case 32:
						case 42:
							if (startTime <= currentTick) {
								// Command 22 reads a 16-bit frame and the others one byte; adding
								// 256 turns a byte such as -56 back into 200.
								int v = eventData[offset];
								if (keyNum == 22) {
									v = (short) ((eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8));
								}
								if (v < 0) {
									v += 256;
								}
								GameState.setFrame(sprite, v);
							}
							if (keyNum == 22) {
								offset += 2;
							} else {
								offset++;
							}
							continue;
						case 23:
						case 43:
							if (startTime <= currentTick) {
								// Four-byte little-endian mask; 23 and 43 set these flags, while
								// 24 and 44 clear them.
								int imageProp = (eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8)
										+ ((eventData[offset + 2] & 0xff) << 16)
										+ ((eventData[offset + 3] & 0xff) << 24);
								GameState.setFlags(sprite, imageProp);
							}
							offset += 4;
							continue;
						case 24:
						case 44:
							if (startTime <= currentTick) {
								int soundAt = (eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8)
										+ ((eventData[offset + 2] & 0xff) << 16)
										+ ((eventData[offset + 3] & 0xff) << 24);
								GameState.clearFlags(sprite, soundAt);
							}
							offset += 4;
							continue;
						case 25: {
							// Fade target, interpolated like position up to retEndIndex.
							short life = (short) ((eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8));
							offset += 2;
							if (currentTick <= startTime) {
								eventProp = life;
								retEndIndex = startTime;
							}
							continue;
						}
						case 34:
						case 35:
						case 36: {
							int dialogId = (eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8);
							offset += 2;
							pendingDialog = SpriteEngine.findSpriteById(dialogId);
							break;
						}
						case 37:
						case 38:
						case 39:
							break;
						default:
							continue;
						}
						// 34 gives 1, 35 gives 2, 36 gives 3, then 37 to 39 give 1 to 3 again.
						int numParams = ((keyNum - 34) % 3) + 1; // how many args
						int p1 = -1, p2 = -1;
						if (numParams >= 1) {
							p1 = (eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8);
							offset += 2;
						}
						if (numParams >= 2) {
							p2 = (eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8);
							offset += 2;
						}
						if (numParams >= 3) {
							offset += 2;
						}

						// A lookup by 34 to 36 cancels the effect of this parameterised command.
						if (pendingDialog != null) {
							pendingDialog = null;
						} else if (currentTick == startTime && numParams == 2) {
							switch (p1) {
							case 0:
								bannerTarget = Config.SCREEN_HEIGHT >> 1;
								break;
							case 1:
								bannerTarget = 30;
								break;
							case 2:
								bannerTarget = 0;
								break;
							case 7:
								flagW = true;
								bandsEnabled = true;
								colorHighlight = p2;
								break;
							case 8:
								flagW = true;
								bandsEnabled = true;
								colorHighlight = p2;
								break;

							default:
								break;
							}
						}
					}
					// Both branches mean the keyframe's tick has been reached; the cursor then
					// moves past it, and before that the same keyframe is read again next tick.
					if (currentTick == startTime) {
						animTable[layerIndex][eventIndex] = offset;
					} else if (startTime < currentTick) {
						animTable[layerIndex][eventIndex] = offset;
					}
					if (animTable[layerIndex][eventIndex] < eventData.length - 2) {
						advance = false;
					}
					if (moveEndIndex >= 0) {
						if (eventType == 1) {
							// Remaining distance divided by ticks left: from 0 toward 100 with the
							// keyframe at tick 4 and current tick 0, the steps are 20 each and
							// reach 100 exactly at tick 4.
							deltaX = (eventX - scrollX) / (moveEndIndex - currentTick + 1);
							scrollX += deltaX;
							deltaY = (eventY - scrollY) / (moveEndIndex - currentTick + 1);
							scrollY += deltaY;
							setCameraParams(scrollX, scrollY, 0, 3, 2);
						} else if (sprite != null) {
							GameState.setPosition(sprite, ((int[]) sprite[0])[7] + (eventX - ((int[]) sprite[0])[7]) / (moveEndIndex - currentTick + 1), ((int[]) sprite[0])[8] + (eventY - ((int[]) sprite[0])[8]) / (moveEndIndex - currentTick + 1));
						}
					}

					if (retEndIndex >= 0 && sprite != null) {
						// Same linear approach for fade, finishing on retEndIndex.
						GameState.setFade(sprite, GameState.getFade(sprite) + (eventProp - GameState.getFade(sprite)) / (retEndIndex - currentTick + 1));
					}
				}

			}
			if (advance) {
				// All tracks have ended: the layer's stage is finished and, if a stage id was set
				// and the night flag is clear, the next stage starts.
				finishStage(layerIndex);
				if ((activeStage >= 0) && !isNightLevel) {
					startStage(activeStage, true,
							true,
							true);

					// rewind every event of the layer to the offset stored in its last two bytes
					for (int eventIndex = 0; eventIndex < (layerEvents = layerData[layerIndex]).length; ++eventIndex) {
						// Little-endian rewind offset from the track's trailer.
						int offset = ((layerEvents[eventIndex][layerEvents[eventIndex].length - 2]) & 0xff) + (((layerEvents[eventIndex][layerEvents[eventIndex].length - 1]) & 0xff) << 8);
						animTable[layerIndex][eventIndex] = offset;
					}
				}
			}
		}
	}

	private static int argLength(int keyNum) {
		// Requires keyNum of at least 100; the table gives the argument bytes a command takes.
		return ScriptCommands.COMMAND_ARG_SIZES[keyNum - 100];
	}

	private static void removeSprite(int eventIndex) {
		// Only the first entry claimed by this event index is released per call.
		for (int i = 0; i < queueHead; ++i) {
			if (queueTimes[i] != eventIndex)
				continue;
			GameState.clearFlags(eventQueue[i], 0x10000);
			// Slot 4 restores the animation (high and low halves) unless it holds that marker
			// value; in that case only the player in one of two states of slot 18 is reset and
			// moved by its heading.
			if (((int[]) eventQueue[i][0])[4] != -86065491) {
				GameState.setAnimation(eventQueue[i], GameState.getAnimation(eventQueue[i]), (((int[]) eventQueue[i][0])[4] & -65536), (((int[]) eventQueue[i][0])[4] & '\uffff'));
			} else if ((eventQueue[i] == entities) && ((((int[]) entities[0])[18] == 65536) || (((int[]) entities[0])[18] == 131072))) {
				GameState.setAction(eventQueue[i], -1);
				int rot = UnitController.computeHeading(eventQueue[i]);
				GameState.setY(eventQueue[i], ((int[]) eventQueue[i][0])[8] - rot);
				SpriteEngine.updatePosition(eventQueue[i]);
				GameState.setSpeed(eventQueue[i], 0x10000, 0);
			}
			if (GameState.hasFlag(eventQueue[i], 14))
				GameState.setFade(eventQueue[i], 0);
			// Shifts later entries down one place; at the last array slot it clears instead of
			// reading past the end.
			for (int j = i; j < queueHead; ++j) {
				if (j == maxQueueSize - 1) {
					eventQueue[j] = null;
					queueTimes[j] = 0;
					break;
				}
				eventQueue[j] = eventQueue[j + 1];
				queueTimes[j] = queueTimes[j + 1];

			}
			--queueHead;
			eventQueue[queueHead] = null;
			return;

		}
	}

	public static void clearSprites() {
		// Each call finds at least the tail entry's own index, so queueHead drops every pass and
		// the loop ends.
		while (queueHead > 0) {
			removeSprite(queueTimes[queueHead - 1]);
		}
		queueHead = 0;
	}

	GameScreen(Object parent, Object menu) {
		super(parent, menu);
		show(false, 50, 8);
		show(false, 52, 10);
		show(false, 54, 12);
		show(false, 56, 14);
		show(false, 53, 11);

		// firstFrame is true, so the first update fires handleEvent(0) for state 1.
		state = 1;
		phase = -1;
		nextState = -1;
		loading = false;
		firstFrame = true;

		frameCounter2 = 0;
		elapsedTime = 0;
		TileSet.setStyle(3);
	}

	public static void setPendingData(Object[] parseData) {
		pendingData = parseData;
	}

	final void update() {
		// A fixed 62 ms per frame drives elapsedTime, the camera step, overlay animation and the
		// selectedSlot countdown.
		frameTime = 62;

		if (loading == true) {
			// Runs while state still names the old state, before the swap.
			handleEvent(3);
			loading = false;
			firstFrame = true;
			phase = state;
			state = nextState;
			nextState = -1;
		}
		if (firstFrame == true) {
			firstFrame = false;
			frameCounter2 = 0;
			elapsedTime = 0;
			handleEvent(0);
		}
		if (flagOn == true) {
			int keys = readKey();
			// In a prompt these keys toggle the choice; (actionResult + 1) % 2 maps 1 to 0, 0 to
			// 1, and 2 to 1.
			if ((menuType == 1)
					&& ((keys == 2) || (keys == 14)
							|| (keys == 1) || (keys == 8))) {
				playSound(0, 37, false);
				actionResult = (actionResult + 1) % 2;
				redraw = true;
			}
			if ((keys == 18) || (keys == 5) || (keys == 11)) {
				// Action code 10 confirms without the sound.
				if (actionCode != 10)
					playSound(0, 38, false);
				pendingAction = 3;
				actionPending = true;
			}
			if ((menuType == 1) && hasAlt && (keys == 19)) {
				actionPending = true;
				pendingAction = 3;
				actionResult = 2;
			}

			// When the transition clears flagOn, input is reset and the logic pass runs on this
			// same frame.
			updateTransition(true);
			if (!(flagOn)) {
				flushKeys();
				handleEvent(1);
			}
		} else {
			handleEvent(1);
		}

		frameCounter2++;
		elapsedTime += frameTime;
		Camera.updateAll();
		if (fullRepaint && (state == 17)) {
			menuDirty = true;
		}
		if (!flagOn) {
			handleEvent(2);
			drawIcons();
		} else {
			// redraw is cleared at the end of this block, so a still overlay is drawn once
			// until something marks it dirty.
			if (redraw || fullRepaint) {
				handleEvent(2);

				needsRedraw = true;
				// Centered reveal: width 240 and cooldown 150 give a bar 120 wide clipped from x =
				// 60; below 10 only the game layer is drawn.
				int barWidth = ((canvasWidth * cooldownTimer) / 300);
				if (cooldownTimer >= 10) {

					clipArea(gfx, ((canvasWidth - barWidth) >> 1), 0,
							barWidth, canvasHeight);

					int y = MenuLayout.MENU_MID_Y;
					int h = menuHeight + 32;

					if (menuType == 0) {
						clipArea(gfx, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
						if (hasActiveStage()) {
							if (currentScreen == null)
								currentScreen = new Camera(
										sprites[13], 0, 0);
							currentScreen.setSequence(26, -1);
							currentScreen.x = MenuLayout.MENU_MID_X;
							currentScreen.y = MenuLayout.MENU_HALF_Y;
							currentScreen.advance(frameTime);
							currentScreen.draw();
						} else {
							gfx.setColor(407102);
							fillArea(gfx, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
						}
						sprites[69].drawWrappedString(gfx, currentText,
								canvasWidth >> 1, y, 3);
					} else if ((menuType == 1)) {
						h = h + 72;

						gfx.setColor(407102);
						fillArea(gfx, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);

						// Places the text's center so the block of text, arrows and two options
						// centers on MENU_MID_Y.
						int menuY = y - (h >> 1) + 16 + (menuHeight >> 1);

						sprites[69].drawWrappedString(gfx, currentText,
								canvasWidth >> 1, menuY, 3);
						menuY += (menuHeight >> 1) + 16 + 20;

						gfx.setColor(0xffffff);
						drawArrow(canvasWidth >> 1, menuY - 16, 0, 5);

						sprites[69].measure(getText(6), null);

						if (actionResult != 2) {
							drawFooter(gfx, canvasWidth >> 1, menuY,
									(actionResult == 1) ? true : false);
							drawFooter(gfx, canvasWidth >> 1, menuY + 20,
									(actionResult == 0) ? true : false);
						}

						// Style 0 marks the selected option.
						sprites[69].setStyle((actionResult == 1) ? 0 : 1);
						sprites[69].drawText(gfx, getText(6),
								canvasWidth >> 1, menuY, 3);
						menuY += 20;

						sprites[69].setStyle((actionResult == 0) ? 0 : 1);
						sprites[69].drawText(gfx, getText(7),
								canvasWidth >> 1, menuY, 3);
						gfx.setColor(0xffffff);
						drawArrow(canvasWidth >> 1, menuY + 16, 1, 5);
					}
				}
				redraw = true;
				// Softkey state is saved, replaced for the overlay, drawn, then restored; with
				// SWAP_SOFTKEYS the first two saved values go back in swapped order.
				int tempY = dragStartX;
				int tempId = bottomIconId;
				boolean tempDragging = dragging;
				if (menuType == 1) {
					if (hasAlt) {
						setIcons(0, 2, true);
					} else {
						setIcons(0, -1, true);
					}
				} else {
					setIcons(1, -1, true);
				}
				drawIcons();

				if (Flags.SWAP_SOFTKEYS == false) {
					setIcons(tempY, tempId, tempDragging);
				} else {
					setIcons(tempId, tempY, tempDragging);
				}
				redraw = false;
			}
		}

		// autoSave gates the frame counter: 17 frames over 1050 ms give 1000*17/1050 = 16.
		if (autoSave == true) {
			++fpsFrames;
			long now;
			if ((now = System.currentTimeMillis()) - fpsTime > 1000) {
				fps = (1000 * fpsFrames)
						/ (int) (now - fpsTime);
				fpsFrames = 0;
				fpsTime = now;
			}
			if ((sprites != null) && (sprites[69] != null))
				if (sprites[69].glyphs != null) {
					clipArea(gfx, 0, 0, canvasWidth, canvasHeight);
					gfx.setColor(0);
					fillArea(gfx, 0, 0, canvasWidth / 3, 20);
					sprites[69].setStyle(1);
					sprites[69].drawText(gfx, "FPS = " + fps, 5, 5,
							0x14);
				}
		}

		// Counts down by 62 each frame and settles at -1 once it runs out.
		if (selectedSlot > 0) {
			redraw = true;
			selectedSlot -= frameTime;
		} else {
			selectedSlot = -1;
		}
	}
}
