/**
 * Per-frame behaviour and event handlers for game sprites, each held as an Object[] whose slots
 * are arrays: slot 0 an int state block (pixel position at 7 and 8, fixed-point position at 14 and
 * 15, a mode value at 19 that most handlers switch on, a counter at 22), slots 5 and 6 per-sprite
 * parameters, slot 7 link slots to other sprites, slot 8 a rectangle read as left, top, right,
 * bottom, and slot 9 a Camera. The methods read and change shared static state in GameScreen and
 * GameState, and treat the sprite in GameScreen.entities as the reference every unit measures
 * against. Tick handlers act only on tick 0, event handlers switch on an event code and then on
 * [0][19], and computePath is a standalone tile tracer that fills GameState.pathBuffer.
 */
public final class UnitController {
    /**
     * Acts only on tick 0; the mode in [6][10] chooses between carrying sprites and steering the
     * camera (0) and writing camera base offsets (1). Any other mode does nothing, and the result
     * is always true.
     */
    static boolean updateState(Object[] sprite, int tick) {
        if (tick == 0)
        {
            int walkDx; int walkDy; Object[] sub;
            Object[] player_366 = GameScreen.entities;
            switch (((int[])sprite[6])[10])
            {
                case 0:
                    // The entities point tested is its fixed-point position minus [2]/[3], shifted
                    // back to pixels; for example (25600 - 256) >> 8 = 99.
                    if (GameState.hasFlag(sprite, 256) &&
                            GameState.isWalkable(walkDx = (((int[])player_366[0])[14] - ((int[])player_366[0])[2]) >> 8,
                                walkDy = (((int[])player_366[0])[15] - ((int[])player_366[0])[3]) >> 8,
                                (int[])sprite[8]))
                    {
                        // When that earlier point lies in this sprite's rect but the current pixel
                        // position does not, the x is set back to the earlier one so the sprite is
                        // pulled into the zone.
                        if (!GameState.isWalkable(((int[])player_366[0])[7], ((int[])player_366[0])[8], (int[])sprite[8]))
                        {
                            GameState.setX(player_366, (((int[])player_366[0])[14] - ((int[])player_366[0])[2]) >> 8);
                            SpriteEngine.updatePosition(player_366);
                        }
                        // activeSprites is scanned only up to its first null entry.
                        for (int i_363 = 0; i_363 < GameState.activeSprites.length && (sub = GameState.activeSprites[i_363]) != null; i_363++)
                        {
                            int sax;
                            int say;
                            // A sprite is carried when it has flag 14 or type 71, its earlier
                            // point passes the same rect test, and isBlocked is false for its
                            // rect.
                            if ((GameState.hasFlag(sub, 14) || (((int[])sub[0])[5]) == 71) &&
                                    GameState.isWalkable(sax = (((int[])sub[0])[14] - ((int[])sub[0])[2]) >> 8,
                                            say = (((int[])sub[0])[15] - ((int[])sub[0])[3]) >> 8,
                                            (int[])sprite[8]) && !GameState.isBlocked((int[])sub[8]))
                            {
                                // Only one edge is aligned: the left edges when the carried
                                // sprite's left is at or beyond this rect's left, otherwise the
                                // right edges when its right reaches this rect's right; with
                                // neither, the position is only refreshed.
                                if ((((int[])sub[8])[0]) <= (((int[])sprite[8])[0]))
                                    GameState.alignEdge(sub, ((int[])sprite[8])[0], ((int[])sub[8])[0]);
                                else
                                if ((((int[])sub[8])[2]) >= (((int[])sprite[8])[2]))
                                    GameState.alignEdge(sub, ((int[])sprite[8])[2], ((int[])sub[8])[2]);
                                SpriteEngine.updatePosition(sub);
                            }
                        }
                    }
                    if (GameState.isWalkable(((int[])player_366[0])[7], ((int[])player_366[0])[8], (int[])sprite[8]))
                    {
                        // cmx/cmy start at the stored camera base; stu, stw and stv all start as
                        // the stored mode, and stw is set to 1 when x is clamped, stv to 2 when y
                        // is clamped.
                        int stx = GameScreen.buttonStates[0];
                        int tx = GameScreen.buttonStates[GameScreen.indexY];
                        int cmx = stx;
                        int cmy = tx;
                        int stu;
                        int stw = stu = GameScreen.buttonStates[GameScreen.indexMode];
                        int stv = stu;
                        // clamp the camera to the zone edges selected by the flag bits
                        if (((((int[])sprite[6])[11]) & 1) != 0)
                        {
                            // Bit 1 holds the camera's left at or right of the zone's left edge,
                            // and marks x as clamped once the current scroll is left of that edge.
                            cmx = Math.max(GameScreen.buttonStates[0], (((int[])sprite[8])[0]));
                            if (GameScreen.scrollX < (((int[])sprite[8])[0]))
                                stw = 1;
                        }
                        if (((((int[])sprite[6])[11]) & 4) != 0)
                        {
                            // Bit 4 keeps the view's right side inside the zone: with a right edge
                            // of 800 and a canvas 240 wide, cmx is at most 560.
                            cmx = Math.min(cmx, (((int[])sprite[8])[2]) - (Engine.canvasWidth));
                            if (GameScreen.scrollX > (((int[])sprite[8])[2]) - (Engine.canvasWidth))
                                stw = 1;
                        }
                        if (((((int[])sprite[6])[11]) & 2) != 0)
                        {
                            // Bits 2 and 8 repeat the same clamping on y with the top edge and
                            // bottom edge minus canvas height.
                            cmy = Math.max(GameScreen.buttonStates[GameScreen.indexY], (((int[])sprite[8])[1]));
                            if (GameScreen.scrollY < (((int[])sprite[8])[1]))
                                stv = 2;
                        }
                        if (((((int[])sprite[6])[11]) & 8) != 0)
                        {
                            cmy = Math.min(cmy, (((int[])sprite[8])[3]) - (Engine.canvasHeight));
                            if (GameScreen.scrollY > (((int[])sprite[8])[3]) - (Engine.canvasHeight))
                                stv = 2;
                        }
                        // The merge makes 3 mean both axes: mode 1 with a y clamp, or mode 2 with
                        // an x clamp, becomes 3. Starting from mode 2 with no clamp, stv is still
                        // 2, so the result stays 2.
                        if (stu != 3)
                        {
                            if (stw == 1 && stv == 2)
                                stu = 3;
                            else
                            if (stu == 1 && stv == 2)
                                stu = 3;
                            else
                            if (stu == 2 && stw == 1)
                                stu = 3;
                            else
                            if (stw == 1)
                                stu = 1;
                            else
                            if (stv == 2)
                                stu = 2;
                        }
                        GameScreen.setCameraParams(cmx, cmy, GameScreen.buttonStates[GameScreen.indexSpeed], stu, 1);
                        // For a sprite with flag 1, clearSelection runs while enemyNode still
                        // holds the previous sprite, and only then is this sprite stored and
                        // selected; nothing happens while GameScreen.dirty is set.
                        if (GameState.hasFlag(sprite, 1) &&
                                !GameScreen.dirty && GameScreen.enemyNode != sprite)
                        {
                            if (GameScreen.enemyNode != null)
                                GameState.clearSelection();
                            GameScreen.enemyNode = sprite;
                            GameState.select();
                        }
                    }
                    break;

                case 1:
                    if (GameState.isWalkable(((int[])player_366[0])[7], ((int[])player_366[0])[8], (int[])sprite[8]))
                    {
                        // Mode 1 places the camera base at the entities position plus this zone's
                        // offsets, e.g. x 100 with offset -40 gives 60.
                        GameScreen.buttonStates[0] = (((int[])player_366[0])[7]) + (((int[])sprite[6])[12]);
                        GameScreen.buttonStates[GameScreen.indexY] = (((int[])player_366[0])[8]) + (((int[])sprite[6])[13]);
                    }
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    /**
     * On tick 0 drives a unit toward the entities sprite according to its mode [0][19]; the result
     * is always true.
     */
    static boolean updateUnit(Object[] sprite, int tick) {
        if (tick == 0)
        {
            Object[] player_374;
            // sdx_504 is the entities rect height in fixed point (height 24 gives 6144); the other
            // two are the fixed-point x gap and the y gap reduced by that height, and dist_503 is
            // their approximate length in the same units.
            int sdx_504 = (((int[])(player_374 = GameScreen.entities)[8])[3]
                    - (((int[])player_374[8])[1])) << 8;
            int sdy_504 = ((int[])player_374[0])[14] - ((int[])sprite[0])[14];
            int sdist_504 = ((int[])player_374[0])[15] - ((int[])sprite[0])[15] - sdx_504;
            int dist_503 = GameState.approxDistance(sdy_504, sdist_504);
            // Modes 0 to 2 are stopped before each update, so only mode 2's own velocity survives
            // the frame.
            if ((((int[])sprite[0])[19]) < 3)
                GameState.stop(sprite);
            switch ((((int[])sprite[0])[19]))
            {
                case 0:
                    // On a level whose flag is 2 and with animation 6, the wait lasts 100 counts;
                    // then a target closer than 17920 (70 pixels in fixed point) starts a jump
                    // with y velocity -5120, otherwise action 2.
                    if (GameScreen.levelFlags[GameScreen.currentLevel] == 2 &&
                            GameState.getAnimation(sprite) == 6)
                    {
                        if ((((int[])sprite[0])[22]) > 100)
                            if (dist_503 < 17920)
                            {
                                GameState.setVelY(sprite, -5120);
                                GameState.setAction(sprite, 1);
                            }
                            else
                            {
                                GameState.setAction(sprite, 2);
                            }
                    }
                    else
                    if ((((int[])sprite[0])[22]) < 500)
                    {
                        // During the first 500 counts the unit slides from its base point by the
                        // offsets in [5][3] and [5][4], scaled by counter/500: at count 250 an
                        // offset of 40 gives 20 pixels.
                        GameState.setX(sprite, (((int[])sprite[0])[7]) + (((int[])sprite[0])[22])
                                * (((int[])sprite[5])[3]) / 500);
                        GameState.setY(sprite, (((int[])sprite[0])[8]) + (((int[])sprite[0])[22])
                                * (((int[])sprite[5])[4]) / 500);
                        GameState.setVelX(sprite, 0);
                        GameState.setVelY(sprite, 0);
                    }
                    else
                    if ((((int[])sprite[0])[22]) < 550)
                    {
                        // From count 500 to 549 an animation below 3 is moved once to its variant
                        // 3 higher.
                        if (GameState.getAnimation(sprite) < 3)
                            GameState.setState(sprite, GameState.getAnimation(sprite) + 3);
                    }
                    else
                    if (GameState.hasFlag(sprite, 2))
                    {
                        // After count 550, flag 2 starts the jump at once; without it the jump
                        // waits until the target is within 15360 (60 pixels).
                        GameState.setVelY(sprite, -5120);
                        GameState.setAction(sprite, 1);
                    }
                    else
                    if (dist_503 <= 15360)
                    {
                        if (dist_503 < 17920)
                        {
                            GameState.setVelY(sprite, -5120);
                            GameState.setAction(sprite, 1);
                        }
                        else
                        {
                            GameState.setAction(sprite, 2);
                        }
                    }
                    break;

                case 1:
                    // Mode 1 changes to action 2 when the entities [15] exceeds this sprite's [15]
                    // by more than 90.
                    if (((int[])player_374[0])[15] - ((int[])sprite[0])[15] > 90)
                        GameState.setAction(sprite, 2);
                    break;

                case 2:
                    // vx is the fixed-point x of the centre of the entities rect, e.g. left 100,
                    // right 124 gives 112 << 8. The y target, bottom << 8 minus the height, equals
                    // the rect's top, so the unit heads for the top centre.
                    int vx = (((((int[])player_374[8])[0]) +
                            ((((int[])player_374[8])[2]) - (((int[])player_374[8])[0])) / 2) << 8);
                    // Each component is the gap scaled by 5120 over dist_503, giving a speed near
                    // 5120; the zero check keeps the division from failing when the unit sits on
                    // the target.
                    GameState.setVelX(sprite, dist_503 == 0 ? 0 :
                            ((vx - (((int[])sprite[0])[14])) * 5120) / dist_503);
                    GameState.setVelY(sprite, dist_503 == 0 ? 0 : ((
                            (((int[])player_374[8])[3]) << 8) - sdx_504 - (((int[])sprite[0])[15])) * 5120 / dist_503);
                    // When the entities sprite's [12] or [13] is nonzero and points away from this
                    // unit, it is added on top so the unit keeps pace.
                    if ((((int[])GameScreen.entities[0])[12]) != 0
                            && SpriteEngine.sameSign((((int[])GameScreen.entities[0])[12]),
                            ((((int[])GameScreen.entities[0])[14]) - (((int[])sprite[0])[14]))))
                        ((int[])sprite[0])[12] += (((int[])GameScreen.entities[0])[12]);
                    if ((((int[])GameScreen.entities[0])[13]) != 0
                            && SpriteEngine.sameSign((((int[])GameScreen.entities[0])[13]),
                            ((((int[])GameScreen.entities[0])[15]) - (((int[])sprite[0])[15]))))
                        ((int[])sprite[0])[13] += (((int[])GameScreen.entities[0])[13]);
                    // fr maps the pixel distance to a 0 to 100 range, reaching 100 at 65 pixels:
                    // 13 pixels gives 20.
                    int fr = (dist_503 >> 8) * 100 / 65;
                    ((int[])sprite[5])[2] = fr > 100 ? 100 : fr;
                    GameState.updateMovement(sprite);
                    break;

                case 3:
                    GameState.stopMoving(sprite);
                    break;

                case 4:
                    // Mode 4 waits until the counter reaches 3, then halts and changes to action
                    // 2.
                    if ((((int[])sprite[0])[22]) >= 3)
                    {
                        GameState.setVelX(sprite, 0);
                        GameState.setVelY(sprite, 0);
                        GameState.setAction(sprite, 2);
                    }
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    // Walks the line between two pixel points and collects the 20-pixel tiles it touches.
    // Entry 0 holds the count; each tile is packed as (column << 16) + row.
    static int[] computePath(int x0, int y0, int x1, int y1) {
        // Any negative coordinate gives an empty path, count 0. Every call reuses
        // GameState.pathBuffer, so each result is valid only until the next call.
        if (x0 >= 0 && y0 >= 0 && x1 >= 0 && y1 >= 0)
        {
            int[] path = GameState.pathBuffer;
            path[0] = 0;
            int pathIdx = 1;
            // steep lines are walked along y, so the axes are swapped
            boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
            if (steep)
            {
                int tmp = x0;
                x0 = y0;
                y0 = tmp;
                tmp = x1;
                x1 = y1;
                y1 = tmp;
            }
            // Points are ordered so the walk goes toward larger major-axis values; negd records
            // the swap so the list is reversed at the end to begin at the caller's start point.
            boolean negd = x0 > x1;
            if (negd)
            {
                int tmp = x0;
                x0 = x1;
                x1 = tmp;
                tmp = y0;
                y0 = y1;
                y1 = tmp;
            }
            int xdiff = x1 - x0;
            int dy = Math.abs(y1 - y0);
            int startX = x0;
            int startY = y0;
            int first;
            // When steep the axes are swapped back, so the column always comes from the true x:
            // the point (45, 130) in a shallow line packs as (2 << 16) + 6.
            if (steep)
                first = (startY / 20 << 16) + startX / 20;
            else
                first = (startX / 20 << 16) + startY / 20;
            pathIdx++;
            path[1] = first;
            path[0] = 1;
            // xdiff is zero only when both points coincide, since the major axis has the larger
            // difference; the path is then the start tile alone.
            if (xdiff == 0)
                return path;
            // toGrid is the distance to the next tile boundary on the major axis (start 45 gives
            // 15, so curX is 60), and err0 is half the major length minus the minor change over
            // that distance.
            int toGrid = 20 - startX % 20;
            int curX = startX + toGrid;
            int err0 = xdiff / 2 - dy * toGrid;
            int offset = Math.abs(err0 / xdiff);
            if (err0 % xdiff != 0 && dy != 0)
                offset++;
            // offset is the minor-axis move to curX, rounded up when inexact. For (45, 0) to (105,
            // 30), err0 is -420, offset 7, so curY is 7.
            int curY = startY + (y0 < y1 ? offset : -offset);
            int lastRow = curY / 20;
            int err = err0 % xdiff;
            int baseY = curY;
            // Each pass records the tile at a column boundary, then finds curY for the next
            // boundary and, when the row changes in between, adds the tile where the line enters
            // the new row, still in the current column.
            for (; curX <= x1; curX += 20)
            {
                int tile;
                if (steep)
                    tile = (curY / 20 << 16) + curX / 20;
                else
                    tile = (curX / 20 << 16) + curY / 20;
                path[pathIdx++] = tile;
                path[0] = pathIdx - 1;
                err -= dy * 20;
                // step is the minor-axis advance since baseY. Continuing the example: err -600
                // gives step 10 (curY 17), then -1200 gives 20 (curY 27, row 1), adding tile (4,
                // 1) after (4, 0).
                int step = Math.abs((err - (xdiff - 1)) / xdiff);
                curY = baseY + (y0 < y1 ? step : -step);
                // The range check keeps a row change past the end point from adding a tile beyond
                // the line.
                if (curY / 20 != lastRow && curY >= Math.min(y0, y1)
                        && curY <= Math.max(y0, y1))
                {
                    // A crossing that lands exactly on the row boundary (remainder 0 when
                    // increasing, 19 when decreasing) adds no extra tile; the next pass records
                    // that row.
                    if (y0 < y1 ? curY % 20 != 0 : Math.abs(curY % 20) != 19)
                    {
                        int extra;
                        if (steep)
                            extra = (curY / 20 << 16) + curX / 20;
                        else
                            extra = (curX / 20 << 16) + curY / 20;
                        path[pathIdx++] = extra;
                        path[0] = pathIdx - 1;
                    }
                    // lastRow is updated even when no tile was added, so the same crossing is
                    // never counted twice.
                    lastRow = curY / 20;
                }
            }
            if (negd)
            {
                int count = path[0];
                // Pairwise swap of the ends: with 5 entries, 1 swaps with 5 and 2 with 4, and the
                // middle stays.
                for (int k = 1; k < 1 + count / 2; k++)
                {
                    int tmp = path[k];
                    path[k] = path[count + 1 - k];
                    path[count + 1 - k] = tmp;
                }
            }
            return path;
        }
        GameState.pathBuffer[0] = 0;
        return GameState.pathBuffer;
    }

    /**
     * Handles events for a unit: sa is the event code, sb a value compared for event 8, sc a
     * subtype for event 1. The result is false only for event 7, event 1 with subtype 3 or 4 in
     * mode 6, or a failed event 8 check.
     */
    static boolean handleUnitEvent( Object[] sprite, int sa, int sb, int sc ) {
        int ev_3320 = sa;
        int sv_3320 = sb;
        int sw_3320 = sc;
        Camera sRef = (Camera)sprite[9];
        // evCode is the kind of the Camera in slot 9 and chooses the reaction in events -1 and 6.
        int evCode = sRef.kind;
        switch( ev_3320 )
        {
            // Event -2 returns modes 3 to 5 to action 2.
            case -2:
                switch( (((int[])sprite[0])[19]) )
                {
                    case 3:
                    case 4:
                    case 5:
                        GameState.setAction(sprite, 2);
                        break;
                    default:
                        break;
                }
                break;

            case -1:
                // Link slot 0 is filled once, from id [6][6], and only when that id is not -1;
                // moveTo then uses 6 for kinds 0x0e and 0x04 and 2 for all others.
                if( ((Object[][])sprite[7])[0] == null && ( (((int[])sprite[6])[6]) != -1) )
                    ((Object[][])sprite[7])[0] = SpriteEngine.findSpriteById( (((int[])sprite[6])[6]) );
                if( evCode != 0x0e && evCode != 0x04 )
                {
                    GameState.moveTo(sprite, 0, 0x02);
                    break;
                }
                GameState.moveTo(sprite, 0, 0x06);
                break;

            case 1:
                switch( sw_3320 )
                {
                    case 3:
                        // Event 1 is refused with subtype 3 or 4 while the unit is in mode 6.
                        return (((int[])sprite[0])[19]) != 6;
                    case 4:
                        return (((int[])sprite[0])[19]) != 6;
                    default:
                        return true;
                }

            case 2:
            {
                // lowState is true for animations up to 3 and for 14; it picks the first variant
                // of each pair, e.g. animation 5 sends mode 2 to state 5.
                boolean lowState = !(GameState.getAnimation(sprite) > 3 && GameState.getAnimation(sprite) != 14);
                switch( (((int[])sprite[0])[19]) )
                {
                    case 2:
                        GameState.setState(sprite, lowState ? 0 : 5);
                        // Mode 2 goes on to action 7 only with flag 2 and the top bit set; mode 4
                        // sets that top bit, so the step depends on mode 4 having run first.
                        if( GameState.hasFlag(sprite, 2) && GameState.hasFlag(sprite, Integer.MIN_VALUE) )
                            GameState.setAction(sprite, 7);
                        break;
                    case 3:
                        GameState.setAnim(sprite, lowState ? 2 : 7, 4);
                        GameScreen.selectOption(23);
                        break;
                    case 4:
                        GameState.setFlags(sprite, Integer.MIN_VALUE);
                        GameState.setState(sprite, lowState ? 3 : 8);
                        break;
                    case 5:
                        GameState.setAnim(sprite, lowState ? 1 : 6, 2);
                        // Mode 5 plays option 23 except while GameScreen.state is 25.
                        if( GameScreen.state != 25 )
                            GameScreen.selectOption(23);
                        break;
                    case 7:
                        GameState.setState(sprite, 4);
                        break;
                    default:
                        break;
                }
                break;
            }

            case 6:
                // Event 6: kinds 0x05 and 0x0e move with 6, kind 0x08 takes action 4, and every
                // other kind action 2.
                if( evCode != 0x05 && evCode != 0x0e )
                {
                    if( evCode == 0x08 )
                    {
                        GameState.setAction(sprite, 0x04);
                        break;
                    }
                    GameState.setAction(sprite, 0x02);
                    break;
                }
                GameState.moveTo(sprite, 0, 0x06);
                break;

            case 0x07:
                return false;

            case 8:
                // Event 8 succeeds only in mode 2, with sb at most 35344 and the rect reported
                // visible.
                return (((int[])sprite[0])[19]) == 2 && sv_3320 <= 35344 &&
                        GameState.isVisible((int[])sprite[8]);

            case 1001:
            case 1002:
                // Events 1001 and 1002 return at once, without the position update below, and
                // leave mode 7 untouched.
                if( (((int[])sprite[0])[19]) != 7 )
                    GameState.setAction(sprite, 3);
                return true;

            case 1022:
                GameState.setAction(sprite, 6);
                break;

            case 1029:
                GameState.setAction(sprite, 2);
                break;

            default:
                break;
        }
        // Only event 0 reaches the per-frame step; every other event that broke out of the switch
        // returns true here.
        if( ev_3320 != 0 ) return true;
        switch( (((int[])sprite[0])[19]) )
        {
            case 0x01:
            case 0x02:
            case 0x05:
            case 0x06:
            case 0x07:
                GameState.setMoving(sprite, false, true);
                break;
            default:
                break;
        }
        SpriteEngine.updatePosition(sprite);
        return true;
    }

    /**
     * Handles trigger events: -1 links a target, 0 checks the trigger by mode, 2 spawns, and 1004
     * fires. The result is always true.
     */
    public static boolean handleCommand(Object[] spriteUnit2, int evNum)
    {
        int i;
        Object[] obj;
        int mask;
        switch (evNum) {
            case -1:
                // The target is filled once: a positive id [6][8] is looked up by id, any other
                // value links the entities sprite.
                if (((Object[][])spriteUnit2[7])[0] == null)
                    if (((int[])spriteUnit2[6])[8] > 0)
                        ((Object[][])spriteUnit2[7])[0] = SpriteEngine.findSpriteById(((int[])spriteUnit2[6])[8]);
                    else
                        ((Object[][])spriteUnit2[7])[0] = GameScreen.entities;
                return true;
            case 0:
                obj = ((Object[][])spriteUnit2[7])[0];
                switch (((int[])spriteUnit2[0])[19])
                {
                    case 0:
                        // Mode 0 arms the trigger (action 1) when the target's rect overlaps this
                        // one.
                        if (GameState.rectsOverlap((int[])obj[8], (int[])spriteUnit2[8]))
                            GameState.setAction(spriteUnit2, 1);
                        break;
                    case 1:
                        // both checks are always evaluated
                        boolean ready = (!GameState.hasFlag(spriteUnit2, 32) || GameState.isMoving(obj))
                                & (((int[])spriteUnit2[6])[10] == 0 || GameState.isPathClear(((int[])spriteUnit2[6])[10], false));
                        // When ready, event 1004 is sent with this sprite as source.
                        if (ready)
                        {
                            GameState.sendEvent(spriteUnit2, 1004, 0, 0, 0, spriteUnit2);
                            break;
                        }
                        // When not ready, nothing more happens unless flag 64 or 128 is set; flag
                        // 64 also calls resetFlags first.
                        if (!GameState.hasFlag(spriteUnit2, 64) && !GameState.hasFlag(spriteUnit2, 128))
                            break;
                        if (GameState.hasFlag(spriteUnit2, 64))
                            SpriteEngine.resetFlags();
                        Object[] obj1;
                        if ((obj1 = GameState.findSpriteNear(spriteUnit2, 0)) != null)
                        {
                            // The sprite found nearby is placed at the target's x and 30 pixels
                            // above its rect's top, then stopped.
                            GameState.setPosition(obj1, ((int[])((Object[][])spriteUnit2[7])[0][0])[7], ((int[])((Object[][])spriteUnit2[7])[0][8])[1] - 30);
                            GameState.stop(obj1);
                        }
                        break;
                    case 2:
                        // The test reduces to flag 256 or no overlap: with flag 256 mode 2 always
                        // returns to action 0, without it only after the rects separate.
                        if (!GameState.hasFlag(spriteUnit2, 256) && !GameState.rectsOverlap((int[])obj[8], (int[])spriteUnit2[8])
                                || GameState.hasFlag(spriteUnit2, 256))
                            GameState.setAction(spriteUnit2, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (((int[])spriteUnit2[0])[19])
                {
                    case 1:
                        if (!GameState.hasFlag(spriteUnit2, 64) && !GameState.hasFlag(spriteUnit2, 128))
                            break;
                        if (GameState.hasFlag(spriteUnit2, 64))
                            SpriteEngine.resetFlags();
                        i = 0;
                        mask = 1;
                        // i is the lowest set bit of [6][10] among its first 9 bits: 12 (binary
                        // 1100) gives 2 and spawn type 7; with none set, i is 9 and the type 14.
                        while (i < 9 && (((int[])spriteUnit2[6])[10] & mask) == 0)
                        {
                            mask <<= 1;
                            i++;
                        }
                        GameState.spawnAt(spriteUnit2, ((int[])((Object[][])spriteUnit2[7])[0][0])[7], ((int[])((Object[][])spriteUnit2[7])[0][8])[1] - 30, i + 5, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 1004:
                // A positive id refers to a sprite if one exists with that id. Otherwise it is
                // the id of a script stage to start, with the flag bits passed as options.
                if (((int[])spriteUnit2[6])[9] > 0)
                {
                    Object[] gameobj;
                    if ((gameobj = SpriteEngine.findSpriteById(((int[])spriteUnit2[6])[9])) != null)
                    {
                        GameState.handleSprite(gameobj, spriteUnit2);
                    } else
                    {
                        // flag is read before markFinished runs for flag 1, then flags 4 and 8 are
                        // read; all three go to startStage as options.
                        boolean flag = GameState.hasFlag(spriteUnit2, 2);
                        if (GameState.hasFlag(spriteUnit2, 1))
                            GameScreen.markFinished();
                        boolean flag2 = GameState.hasFlag(spriteUnit2, 4);
                        boolean flag3 = GameState.hasFlag(spriteUnit2, 8);
                        GameScreen.startStage(GameScreen.findStageIndex(((int[])spriteUnit2[6])[9]), flag, flag2, flag3);
                    }
                }
                // Runs even when the id is not positive: flag 16 rearms with action 2, otherwise
                // the trigger stops.
                if (GameState.hasFlag(spriteUnit2, 16))
                    GameState.setAction(spriteUnit2, 2);
                else
                    GameState.stopMoving(spriteUnit2);
                return true;

            default:
                break;
        }
        return true;
    }

    /**
     * Returns how far the sprite's leading edge sits inside solid ground, signed by
     * GameState.dirSign, and sets GameState.flag to record whether it is on ground. Tiles below 12
     * give 0.
     */
    public static int computeHeading(Object[] sprite)
    {
        GameState.refreshHeading(sprite);
        int dx_680 = 0;
        // For dirSign at or above 0, x2 is the rect's top and y2 the row just under its bottom;
        // otherwise x2 is the bottom and y2 the row just above the top.
        int x2_680 = GameState.dirSign >= 0 ? (((int[])sprite[8])[1]) :
                (((int[])sprite[8])[3]);
        int y2_680 = GameState.dirSign >= 0 ? (((int[])sprite[8])[3]) + 1 :
                (((int[])sprite[8])[1]) - 1;
        // flag starts as whether [0][3] is nonzero and stays so unless a branch below changes it.
        GameState.flag = (((int[])sprite[0])[3]) != 0;
        // All tiles are taken in the sprite's column [7]/20, plus the columns either side at the
        // leading row.
        int tx_651 = (((int[])sprite[0])[7]) / 20;
        int centerTile = GameScreen.getTile(tx_651, x2_680 / 20);
        int belowCenterTile = GameScreen.getTile(tx_651, x2_680 / 20 + 1);
        int footTile = GameScreen.getTile(tx_651, y2_680 / 20);
        int innerTile = GameScreen.getTile(tx_651, y2_680 / 20 + (GameState.dirSign >= 0 ? -1 : 1));
        int leftTile = GameScreen.getTile(tx_651 - 1, y2_680 / 20);
        int rightTile = GameScreen.getTile(tx_651 + 1, y2_680 / 20);
        // Tiles are cached for the entities sprite before the early return, so the cache is kept
        // up to date even when 0 is returned.
        if (sprite == GameScreen.entities)
        {
            GameState.lastTileCenter = centerTile;
            GameState.lastTileFoot = footTile;
            GameState.lastTileLeft = leftTile;
            GameState.lastTileRight = rightTile;
        }
        // The entities sprite returns 0 when [18] is 131072 and [13] does not share dirSign's
        // sign.
        if (sprite == GameScreen.entities && (((int[])sprite[0])[18]) == 131072
                && !SpriteEngine.sameSign(((int[])sprite[0])[13], GameState.dirSign))
            return 0;
        if (footTile >= 12 && footTile != 8 && footTile != 9)
        {
            // dx starts as the depth into the leading tile: a bottom at 118 puts y2 at 119, a
            // depth of 19.
            dx_680 = GameState.dirSign >= 0 ? y2_680 % 20 : 19 - y2_680 % 20;
            // Solid tiles at both trailing rows clear flag; otherwise a solid inner tile adds a
            // full tile of depth and is used as the foot tile.
            if (centerTile >= 12 && belowCenterTile >= 12 && centerTile != 8)
                GameState.flag = false;
            else
            if (innerTile >= 12 && centerTile != 8)
            {
                dx_680 += 20;
                footTile = innerTile;
            }
            int old_918 = (((int[])sprite[0])[7]) % 20;
            // tiles 14..17 are slopes, 12 and 13 half tiles
            if (footTile >= 14 && footTile <= 17)
            {
                // slope is the x inside the tile, with 15 adding 20 and 16 and 17 mirroring it. It
                // is scaled by 148/256: tile 14 at x 10 removes 5, tile 16 at x 10 (slope 30)
                // removes 17.
                int slope = (((int[])sprite[0])[7]) % 20;
                if (footTile != 14)
                {
                    if (footTile == 15)
                        slope += 20;
                    else
                    if (footTile == 16)
                        slope = 40 - slope;
                    else
                    if (footTile == 17)
                        slope = 20 - slope;
                }
                dx_680 -= (slope << 7) + (slope << 4) + (slope << 2) >> 8;
                GameState.flag = true;
            }
            else
            if (footTile == 12 && (((int[])sprite[0])[13]) >= 0)
            {
                // 20 - (20 - old) is old, so half tile 12 takes off the x inside the tile and tile
                // 13 its remainder: at x 5, 5 and 15.
                dx_680 -= 20 - (20 - old_918);
                GameState.flag = true;
            }
            else
            if (footTile == 13 && (((int[])sprite[0])[13]) >= 0)
            {
                dx_680 -= 20 - old_918;
                GameState.flag = true;
            }
            // The depth is measured downward, so it is negated for the upward direction.
            if (GameState.dirSign < 0)
                dx_680 = -dx_680;
        }
        return dx_680;
    }

    static void refreshUnit(Object[] sprite, boolean forced)
    {
        GameState.setMoving(sprite, false, true);
    }

    /**
     * Moves a unit toward its link slot 0 target; flag 2 is a one-shot input read and cleared
     * here, and flag 1 stores its last value so only changes trigger animations.
     */
    static void updateMovement(Object[] sprite)
    {
        int lx_363 = GameState.hasFlag(sprite, 2) ? 1 : 0;
        GameState.clearFlags(sprite, 2);
        Object[] uv_363 = ((Object[][])sprite[7]) [0];
        switch( (((int[])sprite[0])[19]) )
        {
            case 0:
                if( lx_363 != 0 && !GameState.hasFlag(sprite, 1) )
                {
                    // On the rising edge the animation is reset unless the target's type is 1.
                    if( (((int[])uv_363[0])[5]) != 1 )
                        GameState.setAnim(sprite, 0, 1);
                    GameState.setFlags(sprite, 1);
                }
                else
                if( lx_363 == 0 && GameState.hasFlag(sprite, 1) )
                {
                    // On the falling edge the unit plays animation 5 and snaps to
                    // GameState.lastTarget when one is set.
                    GameState.setAnim(sprite, 5, 1);
                    GameState.clearFlags(sprite, 1);
                    if( GameState.lastTarget != null )
                        GameState.setPosition(sprite, ( (((int[])GameState.lastTarget[0])[7]) ),
                                ( (((int[])GameState.lastTarget[0])[8]) ));
                }
                // Arrival moves the state one step forward and takes action 1.
                if( GameState.isArrived(sprite) )
                {
                    GameState.setState(sprite, GameState.getAnimation(sprite) + 1);
                    GameState.setAction(sprite, 1);
                }
                // The target's table position is converted to fixed point, and 10240 and 5120 go
                // to moveToward as its limits.
                GameState.moveToward(sprite, (SpriteEngine.getTableX(uv_363)) << 8, (GameState.getTableY(uv_363)) << 8, 10240, 5120, true, true);
                SpriteEngine.applyVelocity(sprite);
                GameState.stopIfDone(sprite);
                return;
            case 1:
                // Mode 1 reverses the order: the snap to lastTarget happens on the rising edge and
                // animation 6 on the falling edge.
                if( lx_363 != 0 && !GameState.hasFlag(sprite, 1) )
                {
                    if( (((int[])uv_363[0])[5]) != 1 )
                        GameState.setState(sprite, 1);
                    GameState.setFlags(sprite, 1);
                    if( GameState.lastTarget != null )
                        GameState.setPosition(sprite, (((int[])GameState.lastTarget[0])[7]),
                                (((int[])GameState.lastTarget[0])[8]));
                }
                else
                if( lx_363 == 0 && GameState.hasFlag(sprite, 1) )
                {
                    GameState.setAnim(sprite, 6, 1);
                    GameState.clearFlags(sprite, 1);
                }
                GameState.moveToward(sprite, (SpriteEngine.getTableX(uv_363)) << 8, (GameState.getTableY(uv_363)) << 8, 10240, 5120, true, true);
                SpriteEngine.applyVelocity(sprite);
                GameState.stopIfDone(sprite);
                break;
            default:
                break;
        }
    }

    /**
     * Steps a unit along a chain of path points: true means no usable point (none selected, flag
     * 32, or the chain ended), false means the unit stays engaged.
     */
    public static boolean moveUnitTo( Object[] sprite, boolean forced, boolean clr) {
        Object[] obj;
        if( (obj = GameState.getSelected(sprite)) == null )
            return true;
        if( GameState.testFlag(obj, 32) )
            return true;
        // A point in mode 4 redirects to the point with id [6][6], which is saved in this unit's
        // link slot.
        if( (((int[])obj[0])[19]) == 4 )
        {
            obj = SpriteEngine.findSpriteById(((int[])obj[6])[6]);
            Object[][] links = (Object[][])sprite[7];
            links[SpriteEngine.linkSlot(((int[])sprite[0])[5], 5)] = obj;
        }
        if( obj == null || GameState.testFlag(obj, 32) )
            return true;
        if( (((int[])obj[0])[19]) == 1 || (((int[])obj[0])[19]) == 2 )
            return false;
        // [6][8] and [6][9] are per-second rates turned into fixed point per frame by dividing by
        // frames per second: if FRAME_DELAY were 50, 100 would give 25600 / 20 = 1280.
        int rax = (((int[])obj[6])[8] << 8) / (1000 / Config.FRAME_DELAY);
        int rdx = (((int[])obj[6])[9] << 8) / (1000 / Config.FRAME_DELAY);
        // The speed is the base rate plus the increment times this unit's [0][21].
        int ry = rax + (rdx * (((int[])sprite[0])[21]));
        if( !GameState.canMove(sprite, ((int[])obj[0])[14], ((int[])obj[0])[15], ry, true, true) )
            return false;
        // A point with [6][7] set, or a unit of type 46, snaps the unit onto the point, sets the
        // point to action 2 and returns false.
        if( (((int[])obj[6])[7]) != 0 ||
                (((int[])sprite[0])[5]) == (46) )
        {
            if( GameState.isPlayerControlled( sprite ) )
            {
                // [0][0] is saved before setPosition and restored after it.
                int gx = ((int[])sprite[0])[0];
                GameState.setPosition(sprite, ((int[])obj[0])[7], ((int[])obj[0])[8]);
                ((int[])sprite[0])[0] = gx;
                // The new y places the entities rect's bottom one pixel below this rect's top: y
                // 100, bottom 110, top 80 gives 71.
                Object[][] dst = (Object[][])GameScreen.entities[7];
                // keep the watched sprite standing on top of this one
                if( dst[SpriteEngine.linkSlot(((int[])GameScreen.entities[0])[5], 3)] == sprite &&
                        !GameState.isBusy(((int[])GameScreen.entities[0])[19]) &&
                        ( (((int[])GameScreen.entities[0])[19]) != 5 ))
                    GameState.setY(GameScreen.entities,
                            (((int[])GameScreen.entities[0])[8]) - (((int[])GameScreen.entities[8])[3]) + (((int[])sprite[8])[1])
                                    + 1);
            }
            else
            {
                GameState.setPosition(sprite, ((int[])obj[0])[7], ((int[])obj[0])[8]);
            }
            GameState.setAction(obj, 2);
            GameState.stopIfDone(sprite);
            return false;
        }
        // Otherwise the next point's id is stored in the link slot, and the chain ends when it is
        // missing or has flag 32.
        Object[] next = SpriteEngine.findSpriteById(((int[])obj[6])[6]);
        Object[][] links = (Object[][])sprite[7];
        links[SpriteEngine.linkSlot(((int[])sprite[0])[5], 5)] = next;
        if( next == null || GameState.testFlag(next, 32) )
            return true;
        return false;
    }

    /**
     * Handles a timed hazard by event code: -1 and -2 set it up, 0 updates it, 0x3ea shortens its
     * timer; on every event, touching the entities sprite sends it event 1003 with this sprite as
     * source.
     */
    public static boolean handleTick(Object[] sprite, int direction)
    {
        Object[] player_248;
        // With [5][5] equal to 1, wall steering runs before every event.
        if (((int[])sprite[5])[5] == 1)
            SpriteEngine.steerAlongWall( sprite, true );
        GameState.setMoving(sprite, false, true);
        switch( direction )
        {
            // Setup copies [6][7] and [6][8] into [5][1] and [5][2] in fixed point and places the
            // sprite there, so later frames reset to the same spot.
            case -2:
            case -1:
                ((int[])sprite[5])[0] =  ((((int[])sprite[6])[6]));
                ((int[])sprite[5])[1] =  ((((int[])sprite[6])[7]) << 8);
                ((int[])sprite[5])[2] =  ((((int[])sprite[6])[8]) << 8);
                ((int[])sprite[5])[5] =  (((int[])sprite[6])[11]);
                GameState.setDirection(sprite, (((int[])sprite[6])[9]));
                ((int[])sprite[5])[4] =  (((int[])sprite[6])[10]);
                GameState.setPos(sprite, (((int[])sprite[5])[1]), ((int[])sprite[5])[2]);
                break;
            case 0:
                GameState.refreshHeading(sprite);
                GameState.setPos(sprite, (((int[])sprite[5])[1]), ((int[])sprite[5])[2]);
                // Any other type 62 sprite overlapping this one zeroes both timers.
                for (int k = 0; k < GameState.activeSprites.length && (player_248 = GameState.activeSprites[k]) != null; k++)
                {
                    GameState.refreshHeading(player_248);
                    if (player_248 != sprite && (((int[])player_248[0])[5]) == (62)
                            && GameState.rectsOverlap( (((int[])sprite[8])), ((int[])player_248[8]) ))
                    {
                        GameState.setTimer(sprite, 0);
                        GameState.setTimer(player_248, 0);
                    }
                }
                // When the timer runs out it is reset, the state becomes 6, effect 3 plays if
                // [5][4] is nonzero, and the sprite stops moving.
                if (GameState.computeTimer(sprite) <= 0)
                {
                    GameState.resetTimer(sprite);
                    GameState.setState(sprite, 0x06);
                    if ((((int[])sprite[5])[4]) != 0)
                        GameState.startEffect(sprite, 3);
                    GameState.stopMoving(sprite);
                }
                break;
            // 0x3ea takes 30 off the timer, only when [5][0] is zero.
            case 0x3ea:
                if (((int[])sprite[5])[0] == 0)
                    GameState.setTimer(sprite, GameState.computeTimer(sprite) - 30);
                break;
            default:
                break;
        }
        // The contact check runs after the switch for every event, and also zeroes this sprite's
        // timer.
        if (GameScreen.entities != null && GameState.rectsOverlap((((int[])sprite[8])), ((int[])GameScreen.entities[8])))
        {
            GameState.sendEvent(GameScreen.entities, 1003, 0x6a, 0, 0, sprite);
            GameState.setTimer(sprite, 0);
        }
        return true;
    }
}
