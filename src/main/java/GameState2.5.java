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
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so both instance event handlers and the static helpers share one copy of
 * the state.
 */
public final class GameState2 extends Display implements Flags, Config, isOffTrack, HudLayout, MenuLayout, MapConstants
{
    /**
     * Tested against 4 on entry to reset a run, and against 25 or 27 in the paint step; it is
     * never assigned here.
     */
    private static int phase;
    public static int stateParam;
    public static boolean stageActive;
    private static int frameCounter2;
    private static int eventSequence[] = {
        46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9,
        53, 0, 42
    };
    private static int shortEventSequence[] = {
        24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55
    };
    /**
     * Indexed by currentLevel, so the level must be 0..6; the value 2 selects the extra restore
     * block in playScript and skips the black frames at paint time.
     */
    static final int levelFlags[] = {
        0, 0, 1, 2, 4, 4, 1
    };
    private static int currentMenu[];
    public static int currentLevel;
    private static int saveSlots[];
    private static int recordOffsets[];
    static int resultCode;
    static boolean choiceMade;
    private static int soundQueue[];
    private static int renderOrder[];
    public static Object cachedObjects[];
    /**
     * Slot 0 is an int array whose elements 7 and 8 seed the camera position and whose element 18
     * is compared with 0x70000 by the soft-key exit test.
     */
    static Object entities[];
    static Object enemyNode[];
    private static int tileBackup[];
    private static int tileBackupIndex[];
    private static int stageFlagValues[];
    public static boolean showFps;
    public static boolean animating;
    public static int lastPressCount;
    public static long elapsedMillis;
    public static int highScore;
    private static int bonusScore;
    private static boolean isNightLevel;
    private static boolean demoMode;
    /**
     * Read by the label dialog tick, which stops at the first null row and shifts each entry
     * sideways.
     */
    private static Object eventQueue[][];
    private static int bannerTarget;
    public static TileSet sprites[];

    private static boolean needsRedraw = true;

    /**
     * Accumulates the ±25 step applied each dialog tick; once its magnitude reaches lineHeight,
     * the whole amount is taken back off scrollX and the queued entries.
     */
    private static int scrollDelta;                      // line scroll accumulator

    private static boolean resultPending;

    private static boolean exitPending;

    /**
     * Each restored field advances it by its size (2 for a short, 4 for an int, 1 for the flag
     * byte), so the order of reads in playScript defines the record layout.
     */
    private static int dataOffset = 191;                      // read position in save record
    public static byte[] actorData;                           // saved entity state record
    /**
     * Handed to parseScript on every fresh start.
     */
    private static byte[] scriptBytes;

    /**
     * While held, a tap of key 17 toggles debugMode during the stage tick.
     */
    private static boolean pauseHeld;
    public static boolean debugMode;

    /**
     * Compared with markerColor every tick; a mismatch reloads the band text and restarts the band
     * scroll.
     */
    private static int colorDefault;                      // id of the text currently shown in the bands

    private static String currentText;                       // text shown in the bands
    /**
     * Counted up once per stage tick; while it is 2 or less, the paint step only blanks the
     * screen.
     */
    static int idleTicks;

    private static boolean hasExtra;
    /**
     * Indexed by GameState.actionCount when hasExtra is set, so that count must stay within 0..2.
     */
    private static int savedValues[] = new int[3];
    /**
     * Stays null until handleStateEvent reads the message record, which it does just before a
     * restore; playScript scans it in 6-byte entries.
     */
    private static byte[] scratchBuffer = null;
    /**
     * Written into byte 10 of the common record on phase-4 entry.
     */
    private static int configMode = 1;

    /**
     * Filled lazily from text ids 91..95; the first digit of each label selects one, so that digit
     * must be 0..4.
     */
    private static String helpLines[];                        // label prefixes

    /**
     * Holds the measureText result for the current band text, recomputed whenever that text
     * changes.
     */
    private static short[] glyphWidths;

    private static boolean redraw;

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
                if((recordFlags = Display.readShort(GameState.keyBuffer, 0)) != 0)
                {
                    ((int[])entities[0])[7] = Display.readShort(GameState.keyBuffer, 2);
                    ((int[])entities[0])[8] = Display.readShort(GameState.keyBuffer, 4);
                    ((int[])entities[0])[9] = Display.readShort(GameState.keyBuffer, 6);
                    // Type-2 levels also restore their own flags from two-byte fields at
                    // key-buffer offsets 27 to 43, skipping 37 and 39; the two seed fields get a
                    // fixed constant instead.
                    if(levelFlags[currentLevel] == 2)
                    {
                        GameState.forceRefresh = Display.readShort(GameState.keyBuffer, 27) == 1;
                        GameState.keyState = Display.readShort(GameState.keyBuffer, 29);
                        GameState.audioOn = Display.readShort(GameState.keyBuffer, 31) == 1;
                        GameState.canAttack = Display.readShort(GameState.keyBuffer, 33) == 1;
                        GameState.flagD = Display.readShort(GameState.keyBuffer, 35) == 1;
                        GameState.seedValue = -86065491;
                        GameState.UNSET_VALUE = -86065491L;
                        GameState.flagE = Display.readShort(GameState.keyBuffer, 41) == 1;
                        GameState.maxSize = Display.readShort(GameState.keyBuffer, 43);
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
                    GameState.setActive(entities, Display.readShort(GameState.keyBuffer, 10) == 1);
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
                            Object linked[] = (Object[])(node = (Object[])node[1])[2];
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
                                if(((flags = MapConstants.tileFlags[((int[])actor[0])[5]]) & 2) != 0)
                                {
                                    // Example: with flags 0x12, an actor consumes 4 position bytes
                                    // plus 8 bytes for slots 16/17, so dataOffset moves from 191
                                    // to 203.
                                    GameState.setX(actor, Display.readShort(actorData, dataOffset));
                                    dataOffset += 2;
                                    GameState.setY(actor, Display.readShort(actorData, dataOffset));
                                    dataOffset += 2;
                                } else
                                {
                                    GameState.setX(actor, ((int[])actor[6])[1]);
                                    GameState.setY(actor, ((int[])actor[6])[2]);
                                }
                                if((flags & 0x10) != 0)
                                {
                                    ((int[])actor[0])[16] = Display.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    ((int[])actor[0])[17] = Display.readInt(actorData, dataOffset);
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
                                    ((int[])actor[0])[12] = Display.readShort(actorData, dataOffset) << 8;
                                    dataOffset += 2;
                                    ((int[])actor[0])[13] = Display.readShort(actorData, dataOffset) << 8;
                                    dataOffset += 2;
                                    ((int[])actor[0])[10] = Display.readShort(actorData, dataOffset) << 8;
                                    dataOffset += 2;
                                    ((int[])actor[0])[11] = Display.readShort(actorData, dataOffset) << 8;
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
                                        ((int[])actor[5])[j] = Display.readInt(actorData, dataOffset);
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
                                    short x = Display.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    short y = Display.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    int packed = Display.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    // Example: a packed value of 0x00030002 gives z = 0x00030000
                                    // and flag = 2.
                                    int z = packed & 0xffff0000;
                                    int flag = packed & 0xffff;
                                    if(packed != -86065491)
                                    {
                                        ((int[])actor[0])[4] = packed;
                                        GameState.clearFlag(actor, 0x400000);
                                        GameState.applyState(actor, x, z, flag);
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
                                    short x = Display.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    short y = Display.readShort(actorData, dataOffset);
                                    dataOffset += 2;
                                    int packed = Display.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    int z = Display.readInt(actorData, dataOffset);
                                    dataOffset += 4;
                                    if(!GameState.testFlag(actor, 0x1000))
                                    {
                                        GameState.tryMoveTo(actor, x, y);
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

                                ((int[])mapActor[0])[16] = Display.readInt(mapObjEntry, 2);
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
                    // level's frame count.
                    setPendingIndex(17);
                    int frames = AnimationTable.FRAME_COUNTS[currentLevel];
                    int slot = 0;
                    playSound(0, frames, false);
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
            int frames = AnimationTable.FRAME_COUNTS[currentLevel];
            int slot = 0;
            playSound(0, frames, false);
            // Only the fresh-start path clears busy2.
            GameState.busy2 = false;
            return;
        } while(true);
    }
    
    private static Graphics backBuffer;

    private static int markerColor;                      // id of the text to show in the bands
    private static int titleY;                // height of the band area
    private static int scrollPos;                    // scroll position

    private static int bandIndexA;                        // top band index

    private static int bandIndexB;                        // bottom band index
    private static int bandPhase;
    private static boolean bandsEnabled;                         // wide background bands active flag

    private static int countdown[];
    private static int lineHeight;                        // line height


    private static boolean menuDirty;
    public static int scrollX;
    private static boolean flagW;

    private static boolean flagD;                        // load the saved game on the next entry
    private static int animFrame;                         // index of the label being shown

    private static int animTarget;                         // number of labels loaded
    private static int labelTypeA[];
    private static int labelTypeB[];
    private static int labelStepIndex[];                        // first line of the label being shown
    private static String menuLabels[];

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
                    int frames = AnimationTable.FRAME_COUNTS[currentLevel];
                    int slot = 0;
                    playSound(0, frames, false);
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
            if(flagD)
            {
                if((GameState.keyBuffer = Display.readRecord("NOVA_RECORD")) != null && Display.readShort(GameState.keyBuffer, 0) != 0)
                {
                    // The message and actor records are read here, before playScript(true), which
                    // depends on both being present.
                    scratchBuffer = Display.readRecord("NOVA_MESSAGE");
                    actorData = Display.readRecord("NOVA_ACTOR");
                    playScript(true);
                } else
                {
                    GameState.keyBuffer = new byte[64];
                }
                flagD = false;
            } else
            if(phase == 4)
            {
                GameState.keyBuffer = new byte[64];
                saveRecords();
                byte common[];
                // The common record must be at least 13 bytes long and start with 1; otherwise
                // saveSettings writes it and it is read again.
                if((common = Display.readRecord("NOVA_COMMON")) == null || common.length < 13 || common[0] != 1)
                {
                    saveSettings();
                    common = Display.readRecord("NOVA_COMMON");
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
                    common[7 + GameState.actionCount] = 0;
                } else
                {
                    common[7 + GameState.actionCount] = (byte)savedValues[GameState.actionCount];
                }
                if(common[7 + GameState.actionCount] > 6)
                {
                    common[7 + GameState.actionCount] = 6;
                }
                common[12] = (byte)GameState.actionCount;
                common[10] = (byte)configMode;
                common[11] = hasExtra ? (byte)1 : (byte)0;
                Display.writeRecord("NOVA_COMMON", common);
            }
        }
        if(event == 1)
        {
            if(!hasActiveStage() || !demoMode)
            {
                // Play time accumulates except while a stage is active in demo mode.
                elapsedMillis += (long)Display.frameDelta;
            }
            if(bandsEnabled)
            {
                // Takes the first layer image lazily as the band target, because it may not exist
                // at entry.
                if(backBuffer == null)
                {
                    backBuffer = Camera.layerImages[0][0];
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
            if(pauseHeld && Display.isKeyTapped(17))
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
                    // chaseHeld is true when key 7 is pressed, or when keys 3 and 1 are both
                    // pressed.
                    GameState.STATE_DIE = 7;
                    GameState.SPEED_LIMIT = 13;
                    GameState.ACCEL_LIMIT = 15;
                    GameState.defaultSpeed = 9;
                    GameState.stepSize = 1;
                    GameState.SECOND_GEAR = 2;
                    GameState.paused = Display.isKeyHeld(GameState.stepSize) || Display.isKeyHeld(8);
                    GameState.isMoving = Display.isKeyHeld(GameState.SECOND_GEAR) || Display.isKeyHeld(14);
                    GameState.debugMode = Display.isKeyPressed(GameState.stepSize) || Display.isKeyPressed(8);
                    GameState.drawGrid = Display.isKeyPressed(GameState.SECOND_GEAR) || Display.isKeyPressed(14);
                    GameState.brakeHeld = Display.isKeyPressed(GameState.STATE_HURT);
                    GameState.boostHeld = Display.isKeyHeld(GameState.STATE_HURT);
                    GameState.dashing = Display.isKeyHeld(GameState.STATE_DIE);
                    GameState.blocked = Display.isKeyHeld(GameState.defaultSpeed);
                    GameState.chaseHeld = Display.isKeyPressed(GameState.STATE_DIE) || Display.isKeyPressed(3) && Display.isKeyPressed(1);
                    GameState.active2 = Display.isKeyPressed(GameState.defaultSpeed) || Display.isKeyPressed(4) && Display.isKeyPressed(1);
                    GameState.grounded = Display.isKeyPressed(3) || Display.isKeyPressed(10);
                    GameState.airborne = Display.isKeyPressed(4) || Display.isKeyPressed(12);
                    GameState.attacking = Display.isKeyHeld(3) || Display.isKeyHeld(10);
                    GameState.gameOver = Display.isKeyHeld(4) || Display.isKeyHeld(12);
                    GameState.braking = Display.isKeyHeld(5) || Display.isKeyHeld(11);
                    GameState.frozen = Display.isKeyPressed(5) || Display.isKeyPressed(11);
                    GameState.cameraOn = Display.isKeyPressed(GameState.SPEED_LIMIT) || Display.isKeyPressed(3) && Display.isKeyPressed(2);
                    GameState.collidable = Display.isKeyPressed(GameState.ACCEL_LIMIT) || Display.isKeyPressed(4) && Display.isKeyPressed(2);
                    GameState.flipped = Display.isKeyHeld(GameState.SPEED_LIMIT);
                    GameState.boosting = Display.isKeyHeld(GameState.ACCEL_LIMIT);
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
            if((softKey = Display.pollKey()) == 18 && ((int[])entities[0])[18] != 0x70000 || Display.quitRequested && !exitPending)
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
                Display.screenGraphics.setColor(0);
                Display.screenGraphics.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
                return;
            }
            // The first two ticks of a stage paint black without rendering.
            if(idleTicks <= 2)
            {
                Display.screenGraphics.setColor(0);
                int offX = Config.SCREEN_WIDTH;
                int offY = Config.SCREEN_HEIGHT;
                Display.fillArea(Display.screenGraphics, 0, 0, offX, offY);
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
            if((softKey = Display.pollKey()) == 18)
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
                Display.flushKeys();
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
                        GameState.resetVolume(entry);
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
            if(true == false && !Display.quitRequested)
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
        Graphics g = Display.screenGraphics;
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
        drawSplitPanel(Display.screenGraphics, (Config.SCREEN_WIDTH - Config.FULL_WIDTH) / 2, 0, Config.FULL_WIDTH, 55, 5345165, 257, 5100522, 1, 2);
        tileset.drawText(g, s, lineInfo, 5, 6, labelStepIndex[0], 3, 20, countdown[0]);
        tileset.finishDraw();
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
                helpLines[i] = Display.getText(textId = i + 91);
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

    private static int deltaX;

    private static int deltaY;

    /**
     * Packs the file number above a 10-bit text id; file 3 and id 5 give 3077. An id of 1024 or
     * more would run into the file bits.
     */
    static String labelText(int superId, int textId)
    {
        int packedId;
        return Display.getText(packedId = superId << 10 | textId);
    }
}
