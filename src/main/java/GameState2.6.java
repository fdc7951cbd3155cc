/*
 * Runs the results screen shown after a stage is cleared, and keeps a table of scripted per-stage
 * actor records. handleScreenEvent has three phases: event 0 records progress and saves, event 2
 * paints the tally row by row as Display.frameTimer grows, and event 1 reads a confirm key once
 * the tally is complete. parseStageData splits one packed byte blob into per-stage, per-actor
 * records. startStage, finishStage and hasActiveStage then track each stage through scriptDelay:
 * -1 is idle, 0 or more is running, -2 is finished. All state is static and shared, so
 * parseStageData must run before any of the stage methods.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState2 extends Display implements Flags, Config, isOffTrack, HudLayout, MenuLayout, MapConstants {



    public static int state;
    public static int nextState;
    public static boolean loading;





    private static int frameCounter2;

    private static boolean needsRedraw = true;



    private static int[] gameMenuOptions = { 46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0, 55, 9,
            53, 0, 42 };

    /**
     * The last 24 entries equal gameMenuOptions from index 4 onward. This array becomes
     * currentMenu when a level other than the last is cleared.
     */
    private static int[] alternateStageRows = { 24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55,
            2, 41, 40, 0, 55, 9, 53, 0, 42 };

    /**
     * Indexed by currentLevel 0..6. A value of 2, held only at index 3, selects the larger time
     * bonus on the results screen.
     */
    static final int[] levelFlags = new int[] { 0, 0, 1, 2, 4, 4, 1, };

    public static byte[] actorData;

    private static byte[] scratchBuffer = null;

    private static int[] currentMenu;

    private static int hitPoints;

    public static int currentLevel;

    /**
     * Indexed by GameSession.currentTrackIndex, so only tracks 0..2 fit. Each entry holds the
     * highest level unlocked on that track, capped at 6.
     */
    private static int[] savedValues = new int[3];

    /**
     * Starts at 1 and is only ever raised, to at most 2, when level 6 is cleared on track 1.
     */
    private static int configMode = 1;

    private static int[] hintKeys;

    private static int[] ignoredIds;

    private static Graphics backBuffer;

    private static boolean bandsEnabled;

    private static boolean flagW;

    /**
     * Slot 5 is read as an int[] whose index 10 is the score shown in the tally. Slot 0 is an
     * int[] whose indices 10 to 13 are zeroed by startStage while a result is pending.
     */
    static Object[] entities;

    public static boolean loaded;

    private static boolean hasExtra;

    private static int[] animIndex;

    private static boolean flagH;

    public static long elapsedMillis;

    public static int highScore;

    private static int bonusScore;

    private static boolean resultReady;

    /**
     * Indexed [stage][actor]. Each entry is the actor's raw record followed by two bytes that hold
     * its animation offset.
     */
    private static byte[][][] layerData;

    /**
     * Holds each stage's 16-bit id, read from the blob; findStageIndex searches it.
     */
    private static short[] scriptPos;

    private static short[] scriptDelay;

    /**
     * Per actor, the offset of the animation list measured from the start of the actor's record.
     */
    private static int[][] animTable;

    private static boolean dirty;

    private static int activeStage;

    private static boolean resultPending;

    private static boolean demoMode;

    private static boolean flagO;

    private static int bannerTarget;

    public static BitmapFont[] sprites;

    private static int cooldownTimer;

    private static boolean redraw;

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
                Display.setColor(r >> 16, gd >> 16, b >> 16);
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
                Display.setColor(r >> 16, gd >> 16, b >> 16);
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
                Display.setColor(r >> 16, gd >> 16, b >> 16);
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
                Display.setColor(r >> 16, gd >> 16, b >> 16);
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
            halfW = -halfW % 2;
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
            if (currentLevel == 6 && configMode < 2 && GameSession.currentTrackIndex == 1) {
                ++configMode;
                flagH = true;
            }
            // The unlock only moves upward. Clearing level 3 when 2 is stored writes 4; clearing
            // level 6 writes 6 because of the cap.
            if (savedValues[GameSession.currentTrackIndex] <= currentLevel) {
                savedValues[GameSession.currentTrackIndex] = ((currentLevel + 1 > 6) ? 6 : (currentLevel + 1));
            }
            // The key buffer is emptied so that keys held during play don't carry into the results
            // screen.
            for (int i = 0; i < GameSession.keyBuffer.length; ++i) {
                GameSession.keyBuffer[i] = 0;
            }
            setIcons(-1, -1, false);
            redraw = true;
            scratchBuffer = null;
            actorData = null;
            // frameTimer restarts at 0 because event 2 reveals each row only after it passes the
            // next multiple of 15.
            Display.frameTimer = 0;
            resultReady = false;
            int r = 0;
            playSound(r, 6, false);
            saveRecords();
            saveSettings();
            Display.flush();
        }
        if (e == 1) {
            final int key = Display.getKey();
            // Keys 5 and 11 confirm. A press before the tally is finished sets frameTimer to 200,
            // past every reveal threshold, so the next paint draws all rows and sets resultReady,
            // and a second press moves on.
            if (key == 5 || key == 11) {
                if (!resultReady) {
                    Display.frameTimer = 200;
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
            Display.graphics.setColor(407102);
            Display.graphics.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
            drawGradientRect(Display.graphics, 0, 0, Display.displayWidth, 90, 881025, 0, 32, 2);
            drawGradientRect(Display.graphics, 0, 90, Display.displayWidth, 90, 0, 881025, 32, 2);
            Display.graphics.setColor(2680819);
            Display.graphics.drawLine(0, 180, Config.SCREEN_WIDTH, 180);
            sprites[69].setColor(0);
            sprites[69].drawText(Display.graphics, Display.getText(73), 10, yPos, 6);
            // Splits elapsedMillis into minutes and seconds padded to two digits; 125000 ms shows
            // as "02 : 05".
            final int mins = (int)(elapsedMillis / 60L / 1000L);
            final int secs = (int)(elapsedMillis / 1000L % 60L);
            sprites[69].drawText(Display.graphics, new StringBuffer().append(""+(mins < 10 ? "0" : "")).append(""+mins).append(""+" : ").append(""+(secs < 10 ? "0" : "")).append(""+secs).toString(), textX, yPos, 3);
            // Returning early leaves the later rows undrawn on this frame, which produces the
            // staged reveal at frameTimer 15, 30, 45 and 60.
            if (Display.frameTimer <= 15) {
                return;
            }
            yPos += 31;
            sprites[69].drawText(Display.graphics, Display.getText(74), 10, yPos, 6);
            sprites[69].drawText(Display.graphics, new StringBuffer().append(""+"").append(""+((int[])entities[5])[10]).toString(), textX, yPos, 3);
            if (Display.frameTimer <= 30) {
                return;
            }
            yPos += 31;
            sprites[69].drawText(Display.graphics, Display.getText(75), 10, yPos, 6);
            sprites[69].drawText(Display.graphics, new StringBuffer().append(""+"").append(""+highScore).toString(), textX, yPos, 3);
            if (Display.frameTimer <= 45) {
                return;
            }
            yPos += 31;
            sprites[69].drawText(Display.graphics, Display.getText(76), 10, yPos, 6);
            sprites[69].drawText(Display.graphics, new StringBuffer().append(""+"").append(""+bonusScore).toString(), textX, yPos, 3);
            if (Display.frameTimer <= 60) {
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
            sprites[69].drawText(Display.graphics, Display.getText(77), 10, yPos, 6);
            // The font colour is saved and restored so the tinted grade doesn't change the colour
            // of later text.
            final int originalColor = sprites[69].getColor();
            sprites[69].setColor(3);
            sprites[69].drawText(Display.graphics, new StringBuffer().append(""+"").append(""+grade).toString(), textX, yPos, 3);
            sprites[69].setColor(originalColor);
            // The prompt shows only while frameCounter2 mod 5 is 0, 1 or 2, so it blinks.
            if (frameCounter2 % 5 < 3) {
                sprites[69].drawText(Display.graphics, Display.getText(78), Config.HALF_WIDTH, Config.LOWER_Y - 8, 3);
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
        final int stageCount = (short)data[k++];
        layerData = new byte[stageCount][][];
        scriptPos = new short[stageCount];
        animTable = new int[stageCount][];
        for (int i = 0; i < stageCount; ++i) {
            scriptPos[i] = (short)((data[k] & 0xFF) + ((data[k + 1] & 0xFF) << 8));
            k += 2;
            final byte m = (byte)data[k++];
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

}
