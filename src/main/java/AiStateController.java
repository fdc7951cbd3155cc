/**
 * Event handlers for the unit AI. Each handler dispatches on the event code, then on the unit's
 * state ({@code [0][18]}) and sub-state ({@code [0][19]}).
 */
public final class AiStateController {

    /**
     * Handles an event for a unit that shoots from the edge of its bounds and fires volleys.
     * Returns false where the event is refused.
     */
    public static boolean handleFrame(Object[] unit, int event) {
        // Events -2 and -1 reset the unit; 7 and 8 return an accept or refuse verdict; 1 adjusts
        // the charge counter in [5][0]; 0 is the per-frame update; 2 issues orders for the current
        // sub-state; 1001 and 1002 drain speed; 6 reacts to mode 4. Any other event is ignored.
        switch (event) {
            case -2:
            case -1:
                // The reset sets status and delay, passes state 65536 with sub-state 0 to
                // sendEvent, clears the charge counter and resets aim, in that order.
                GameState.setStatus(unit, 32768);
                GameState.setDelay(unit, 40000);
                GameState.sendEvent(unit, 65536, 0);
                ((int[]) unit[5])[0] = 0;
                GameState.resetAim(unit);
                break;
            case 7:
            case 8:
                // State 196608 refuses both events outright. In any other state, sub-state 1
                // refuses them only while canFire holds, and every other case accepts.
                if (((int[]) unit[0])[18] == 196608) {
                    return false;
                } else if (((int[]) unit[0])[19] == 1 && GameState.canFire(unit)) {
                    return false;
                } else {
                    return true;
                }
            case 1:
                // Only state 65536 charges: sub-states 1 and 2 add [0][22] to [5][0] and sub-state
                // 3 empties it. For example, a counter of 1200 with [0][22] at 900 becomes 2100 in
                // sub-state 1.
                if (((int[]) unit[0])[18] == 65536) {
                    switch (((int[]) unit[0])[19]) {
                        case 1:
                            ((int[]) unit[5])[0] += ((int[]) unit[0])[22];
                            break;
                        case 2:
                            ((int[]) unit[5])[0] += ((int[]) unit[0])[22];
                            break;
                        case 3:
                            ((int[]) unit[5])[0] = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0:
                // World.refresh runs before any position is read below, so the crossing test and
                // the contact test use the refreshed values.
                World.refresh(unit);
                // The aim marker is tracked only while the unit is alive and not in sub-state 1;
                // the contact check and state logic below still run either way.
                if (!GameState.isDead(unit) && ((int[]) unit[0])[19] != 1) {
                    int x1 = ((int[]) unit[0])[7];
                    int y1 = ((int[]) unit[0])[8];
                    int x2 = ((int[]) GameState.playerState[0])[7];
                    int y2 = ((int[]) GameState.playerState[0])[8];
                    // The rectangle is read as x from rect[0] to rect[2] and y from rect[1] to
                    // rect[3]. The four tests walk its edges in turn: the rect[1] edge, the
                    // rect[2] edge, the rect[3] edge, then the rect[0] edge.
                    int[] rect = GameState.bounds;
                    boolean found = false;
                    // bestDist of -1 means no crossing has been recorded yet, so the first edge
                    // that is hit is always kept.
                    int bestDist = -1;
                    // Nearest point where the line to the player crosses an edge of the bounds
                    if (Display.segmentsIntersect(x1, y1, x2, y2, rect[0], rect[1], rect[2], rect[1]) == 1) {
                        // segmentsIntersect returns 1 on a crossing and leaves the point in
                        // Display.hitX and hitY. The point is read right away because the next
                        // test overwrites it.
                        int hitX = Display.hitX;
                        int hitY = Display.hitY;
                        bestDist = GameState.distance(x1 - hitX, y1 - hitY);
                        GameState.hitPoint[0] = hitX;
                        GameState.hitPoint[1] = hitY;
                        found = true;
                    }
                    if (Display.segmentsIntersect(x1, y1, x2, y2, rect[2], rect[1], rect[2], rect[3]) == 1) {
                        int hitX = Display.hitX;
                        int hitY = Display.hitY;
                        int dist = GameState.distance(x1 - hitX, y1 - hitY);
                        // A later edge replaces the stored point only when it is closer to the
                        // unit. For example, a first crossing at distance 50 and a second at 30
                        // leave the second in hitPoint.
                        if (bestDist == -1 || bestDist > dist) {
                            bestDist = dist;
                            GameState.hitPoint[0] = hitX;
                            GameState.hitPoint[1] = hitY;
                        }
                        found = true;
                    }
                    if (Display.segmentsIntersect(x1, y1, x2, y2, rect[2], rect[3], rect[0], rect[3]) == 1) {
                        int hitX = Display.hitX;
                        int hitY = Display.hitY;
                        int dist = GameState.distance(x1 - hitX, y1 - hitY);
                        if (bestDist == -1 || bestDist > dist) {
                            bestDist = dist;
                            GameState.hitPoint[0] = hitX;
                            GameState.hitPoint[1] = hitY;
                        }
                        found = true;
                    }
                    // The last edge uses the same comparison against bestDist before writing
                    // hitPoint.
                    if (Display.segmentsIntersect(x1, y1, x2, y2, rect[0], rect[3], rect[0], rect[1]) == 1) {
                        int hitX = Display.hitX;
                        int hitY = Display.hitY;
                        int dist = GameState.distance(x1 - hitX, y1 - hitY);
                        if (bestDist == -1 || bestDist > dist) {
                            GameState.hitPoint[0] = hitX;
                            GameState.hitPoint[1] = hitY;
                        }
                        found = true;
                    }
                    // target is the shared GameState.hitPoint array itself, so its two values are
                    // read before anything else writes hitPoint.
                    int[] target = found ? GameState.hitPoint : null;
                    if (target != null) {
                        // Slot 1 of the unit's sprites holds the aim marker. It is reused only
                        // when it exists, lacks flag 4096, has type World.unitTypes[13] and has
                        // the mode for the current side. Otherwise a new one is spawned at the
                        // crossing.
                        Object[] sprite = GameState.findSprite(unit, 1);
                        // The mode is 3 when the unit is left of the player. It is 4 otherwise,
                        // including when both x values are equal.
                        int mode = ((int[]) unit[0])[7] < ((int[]) GameState.playerState[0])[7] ? 3 : 4;
                        if (sprite == null || GameState.hasFlag(sprite, 4096) || GameState.getType(sprite) != World.unitTypes[13] || GameState.getMode(sprite) != mode) {
                            GameState.spawn(unit, target[0], target[1], mode, 1);
                        } else {
                            GameState.moveTo(sprite, target[0], target[1]);
                            // The existing marker is moved to the crossing first and then its step
                            // is reset.
                            GameState.resetStep(sprite);
                        }
                    } else {
                        // With no edge crossed, the slot picked by SpriteEngine.getTableX for the
                        // unit's mode and 7 is cleared in the unit's sprite table.
                        int mode = ((int[]) unit[0])[5];
                        int idx = SpriteEngine.getTableX(mode, 7);
                        ((Object[][]) unit[7])[idx] = null;
                    }
                }
                // While the player's rect overlaps the unit's rect and the charge plus [0][22]
                // reaches 3000, event 1003 with 75 is posted to the player each frame. For
                // example, 2500 plus 600 gives 3100 and fires.
                if (GameState.rectsOverlap((int[]) unit[8], (int[]) GameState.playerState[8]) && ((int[]) unit[5])[0] + ((int[]) unit[0])[22] >= 3000) {
                    GameState.postEvent(GameState.playerState, 1003, 75, 0, 0, unit);
                }
                switch (((int[]) unit[0])[18]) {
                    case 65536:
                        // Slot 3 holds the projectile spawned in sub-state 3 below. The zone check
                        // runs only while that projectile exists, lacks flag 4096, has [0][5] of
                        // -2 and has [5][4] of 4.
                        if (((Object[][]) unit[7])[3] != null && !GameState.hasFlag(((Object[][]) unit[7])[3], 4096)
                                && ((int[]) ((Object[][]) unit[7])[3][0])[5] == -2
                                && ((int[]) ((Object[][]) unit[7])[3][5])[4] == 4) {
                            // tempRect copies the projectile's rect and widens it by 80 on each
                            // side. The left side is widened unless [0][12] is positive, and the
                            // right side unless it is negative, so a value of 0 widens both. The
                            // top is widened when bit 0 of [5][2] is clear, and the bottom when it
                            // is set. For example, a rect from x 100 to 140 with [0][12] of 5
                            // becomes 100 to 220.
                            GameState.tempRect[0] = ((int[]) ((Object[][]) unit[7])[3][8])[0] - (((int[]) ((Object[][]) unit[7])[3][0])[12] > 0 ? 0 : 80);
                            GameState.tempRect[1] = ((int[]) ((Object[][]) unit[7])[3][8])[1] - ((((int[]) unit[5])[2] & 1) != 0 ? 0 : 80);
                            GameState.tempRect[2] = ((int[]) ((Object[][]) unit[7])[3][8])[2] + (((int[]) ((Object[][]) unit[7])[3][0])[12] < 0 ? 0 : 80);
                            GameState.tempRect[3] = ((int[]) ((Object[][]) unit[7])[3][8])[3] + ((((int[]) unit[5])[2] & 1) == 0 ? 0 : 80);
                            if (GameState.rectsOverlap((int[]) GameState.playerState[8], GameState.tempRect)) {
                                // When the player is in the widened zone, the slot 0 effect is
                                // placed 30 above the projectile's rect top, at the projectile's
                                // x. A new one gets mode 12 when bit 0 of [5][2] is set and mode 6
                                // otherwise.
                                Object[] sprite2 = GameState.findSprite(unit, 0);
                                if (sprite2 == null || GameState.hasFlag(sprite2, 4096)) {
                                    GameState.spawn(unit, ((int[]) ((Object[][]) unit[7])[3][0])[7], ((int[]) ((Object[][]) unit[7])[3][8])[1] - 30, (((int[]) unit[5])[2] & 1) != 0 ? 12 : 6, 0);
                                } else {
                                    GameState.resetStep(sprite2);
                                    GameState.moveTo(sprite2, ((int[]) ((Object[][]) unit[7])[3][0])[7], ((int[]) ((Object[][]) unit[7])[3][8])[1] - 30);
                                }
                            }
                        }
                        // Sub-states of state 65536: 0 picks the next step, 1 and 2 end, and 3
                        // launches the slot 3 projectile.
                        switch (((int[]) unit[0])[19]) {
                            case 0:
                                GameState.setTarget(unit, GameState.playerState);
                                // The checks run in order: two or more volleys go to sub-state 1;
                                // a full charge of 3000 goes to 3; otherwise a player within 120
                                // moves the unit to 1 once.
                                if (((int[]) unit[5])[2] >= 2) {
                                    GameState.changeState(unit, 1);
                                } else if (((int[]) unit[5])[0] + ((int[]) unit[0])[22] >= 3000) {
                                    GameState.changeState(unit, 3);
                                } else if (GameState.distance(GameState.getX(unit) - GameState.getX(GameState.playerState), GameState.getY(unit) - GameState.getY(GameState.playerState)) < 120 && ((int[]) unit[5])[1] < 1) {
                                    ((int[]) unit[5])[0] += ((int[]) unit[0])[22];
                                    GameState.changeState(unit, 1);
                                    ((int[]) unit[5])[1]++;
                                }
                                break;
                            case 1:
                                if (((int[]) unit[5])[2] >= 2 && ((int[]) unit[0])[22] >= 1000 || ((int[]) unit[5])[2] < 2) {
                                    GameState.finishState(unit);
                                }
                                break;
                            case 2:
                                GameState.finishState(unit);
                                break;
                            case 3: {
                                // The unit's Camera supplies the pathing table. The projectile is
                                // launched only when the index that follows the unit's mode entry
                                // is above 1, but the sub-state is finished either way.
                                Camera cam = (Camera) unit[9];
                                int idx = cam.pathing.lookup(GameState.getMode(unit), cam.index);
                                int nextIdx = cam.pathing.getIndex(idx);
                                if (nextIdx > 1) {
                                    int[] hb = GameState.getHitbox(unit, GameState.hitboxes, 1);
                                    // The launch point is the middle of hitbox 1, found by halving
                                    // the sum of its corners. For example, x from 10 to 30 gives
                                    // 20.
                                    int px = (hb[0] + hb[2]) >> 1;
                                    int py = (hb[1] + hb[3]) >> 1;
                                    ((Object[][]) unit[7])[3] = GameState.spawnProjectile(unit, 4, 1792, px, py, GameState.facesRight(unit) ? 0 : Display.halfTurn);
                                }
                                GameState.finishState(unit);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 131072:
                        switch (((int[]) unit[0])[19]) {
                            case 0:
                                GameState.setTarget(unit, GameState.playerState);
                                // In sub-state 0, phase 2 waits until [0][22] reaches 1500 and
                                // then goes to 3. Any other phase goes straight to 1.
                                if (GameState.getPhase(unit) == 2) {
                                    if (((int[]) unit[0])[22] >= 1500) {
                                        GameState.changeState(unit, 3);
                                    }
                                } else {
                                    GameState.changeState(unit, 1);
                                }
                                break;
                            case 1:
                                // Sub-state 1 ends after [0][22] reaches 3000 once two or more
                                // volleys have been fired, and after 1000 before that.
                                if (((int[]) unit[5])[2] >= 2 && ((int[]) unit[0])[22] >= 3000) {
                                    GameState.finishState(unit);
                                } else if (((int[]) unit[5])[2] < 2 && ((int[]) unit[0])[22] >= 1000) {
                                    GameState.finishState(unit);
                                }
                                break;
                            case 2:
                                GameState.finishState(unit);
                                break;
                            case 3:
                                // Three-shot spread aimed at the player
                                if (GameState.canFire(unit)) {
                                    // The first shot leaves from the middle of hitbox 1 and is
                                    // aimed straight at the player's position.
                                    int[] hb = GameState.getHitbox(unit, GameState.hitboxes, 1);
                                    int px = (hb[0] + hb[2]) >> 1;
                                    int py = (hb[1] + hb[3]) >> 1;
                                    int angle = GameState.angleTo(px, py, GameState.getX(GameState.playerState), GameState.getY(GameState.playerState));
                                    GameState.spawnProjectile(unit, 4, 3840, px, py, angle);
                                    hb = GameState.getHitbox(unit, GameState.hitboxes, 0);
                                    px = (hb[0] + hb[2]) >> 1;
                                    py = (hb[1] + hb[3]) >> 1;
                                    // The second shot leaves from hitbox 0 with the aim shifted by
                                    // 35/360 of Display.angleScale. The sign of the shift flips
                                    // with facing, so the spread mirrors when the unit turns.
                                    angle -= GameState.facesRight(unit) ? (35 * Display.angleScale / 360) : -(35 * Display.angleScale / 360);
                                    GameState.spawnProjectile(unit, 4, 3840, px, py, angle);
                                    hb = GameState.getHitbox(unit, GameState.hitboxes, 2);
                                    px = (hb[0] + hb[2]) >> 1;
                                    py = (hb[1] + hb[3]) >> 1;
                                    // The third shot adds 80/360 to the already shifted angle.
                                    // Facing right with aim A, the shots go at A, A−35 and A+45 in
                                    // those units.
                                    angle += GameState.facesRight(unit) ? (80 * Display.angleScale / 360) : -(80 * Display.angleScale / 360);
                                    GameState.spawnProjectile(unit, 4, 3840, px, py, angle);
                                    ((int[]) unit[5])[2]++;
                                }
                                // The sub-state finishes whether or not canFire allowed the
                                // volley, so a blocked volley is skipped and not retried.
                                GameState.finishState(unit);
                                break;
                            default:
                                // An unknown sub-state in state 131072 falls back to sub-state 0.
                                GameState.changeState(unit, 0);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Event 2 sets up the order for the sub-state that is current, in each of the two
                // states.
                switch (((int[]) unit[0])[18]) {
                    case 65536:
                        switch (((int[]) unit[0])[19]) {
                            case 0:
                                GameState.setAction(unit, 0);
                                break;
                            case 1:
                                GameState.queueOrder(unit, 3, 2);
                                break;
                            case 2:
                                World.playSound(21);
                                // After two or more volleys, the unit clears its charge, has its y
                                // bound set 106 above its y, is placed on the far side of the
                                // player, clears both counters and enters state 131072.
                                if (((int[]) unit[5])[2] >= 2) {
                                    ((int[]) unit[5])[0] = 0;
                                    GameState.setBoundY(unit, ((int[]) unit[0])[8] - 106);
                                    // The unit takes the side of the player it is already on, 120
                                    // away. If its own current x is within 60 of the spawn area's
                                    // edge on that side, the bound is set 113 inside that edge.
                                    // For example, with a left edge of 0 and the unit at x 50, the
                                    // bound becomes 113.
                                    if (((int[]) unit[0])[7] > ((int[]) GameState.playerState[0])[7]) {
                                        GameState.setBoundX(unit, ((int[]) GameState.playerState[0])[7] - 120);
                                        if (((int[]) unit[0])[7] < ((int[]) World.spawnPoints[8])[0] + 60) {
                                            GameState.setBoundX(unit, ((int[]) World.spawnPoints[8])[0] + 60 + 53);
                                        }
                                    } else {
                                        GameState.setBoundX(unit, ((int[]) GameState.playerState[0])[7] + 120);
                                        if (((int[]) unit[0])[7] > ((int[]) World.spawnPoints[8])[2] - 60) {
                                            GameState.setBoundX(unit, ((int[]) World.spawnPoints[8])[2] - 60 - 53);
                                        }
                                    }
                                    ((int[]) unit[5])[1] = 0;
                                    ((int[]) unit[5])[2] = 0;
                                    GameState.enterState(unit, 4, 131072, 0);
                                    break;
                                }
                                // With fewer than two volleys, the same side choice and edge clamp
                                // apply without changing state, and order 4 is queued with 0.
                                if (((int[]) unit[0])[7] > ((int[]) GameState.playerState[0])[7]) {
                                    GameState.setBoundX(unit, ((int[]) GameState.playerState[0])[7] - 120);
                                    if (((int[]) unit[0])[7] < ((int[]) World.spawnPoints[8])[0] + 60) {
                                        GameState.setBoundX(unit, ((int[]) World.spawnPoints[8])[0] + 60 + 53);
                                    }
                                } else {
                                    GameState.setBoundX(unit, ((int[]) GameState.playerState[0])[7] + 120);
                                    if (((int[]) unit[0])[7] > ((int[]) World.spawnPoints[8])[2] - 60) {
                                        GameState.setBoundX(unit, ((int[]) World.spawnPoints[8])[2] - 60 - 53);
                                    }
                                }
                                GameState.queueOrder(unit, 4, 0);
                                break;
                            case 3:
                                // Orders 1 and 2 alternate by the parity of [5][2]: a count of 0
                                // queues 1, and a count of 1 queues 2. The count is then raised
                                // and [5][1] cleared, re-arming the close-range trigger of
                                // sub-state 0.
                                GameState.queueOrder(unit, 1 + (((int[]) unit[5])[2] & 1), 1);
                                ((int[]) unit[5])[2]++;
                                ((int[]) unit[5])[1] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 131072:
                        switch (((int[]) unit[0])[19]) {
                            case 0:
                                GameState.setAction(unit, 5);
                                break;
                            case 1:
                                GameState.queueOrder(unit, 3, 2);
                                break;
                            case 2:
                                World.playSound(21);
                                // After two volleys in state 131072, the unit resets aim, has its
                                // x bound set to the spawn area's midpoint, re-enters state 65536
                                // and clears its volley count.
                                if (((int[]) unit[5])[2] >= 2) {
                                    GameState.resetAim(unit);
                                    // The addition binds before the shift, so this is the midpoint
                                    // of the spawn area's x range. For example, 100 and 500 give
                                    // 300.
                                    GameState.setBoundX(unit, ((int[]) World.spawnPoints[8])[0] + ((int[]) World.spawnPoints[8])[2] >> 1);
                                    GameState.enterState(unit, 4, 65536, 0);
                                    ((int[]) unit[5])[2] = 0;
                                    Object[] linked;
                                    // [6][7] names a linked unit. Event 1004 is posted to it only
                                    // when the id is positive, the unit is found and its [0][5]
                                    // equals 2.
                                    if (((int[]) unit[6])[7] > 0 && (linked = GameState.findUnit(((int[]) unit[6])[7])) != null
                                            && ((int[]) linked[0])[5] == 2) {
                                        GameState.postEvent(linked, 1004, 0, 0, 0, linked);
                                    }
                                    break;
                                }
                                if (((int[]) unit[0])[7] > ((int[]) GameState.playerState[0])[7]) {
                                    GameState.setBoundX(unit, ((int[]) GameState.playerState[0])[7] - 120);
                                    if (((int[]) unit[0])[7] < ((int[]) World.spawnPoints[8])[0] + 60) {
                                        GameState.setBoundX(unit, ((int[]) World.spawnPoints[8])[0] + 60 + 53);
                                    }
                                } else {
                                    GameState.setBoundX(unit, ((int[]) GameState.playerState[0])[7] + 120);
                                    if (((int[]) unit[0])[7] > ((int[]) World.spawnPoints[8])[2] - 60) {
                                        GameState.setBoundX(unit, ((int[]) World.spawnPoints[8])[2] - 60 - 53);
                                    }
                                }
                                GameState.queueOrder(unit, 4, 0);
                                break;
                            case 3:
                                GameState.queueOrder(unit, 6, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1001:
            case 1002:
                // In sub-state 1 these events are ignored while canFire is false. Otherwise the
                // speed drops by stepSpeed, the phase becomes 4, and the unit stops only once the
                // speed is below zero; a speed of exactly zero keeps it moving.
                if (((int[]) unit[0])[19] == 1 && !GameState.canFire(unit)) {
                    break;
                }
                GameState.applySpeed(unit, -GameState.stepSpeed);
                GameState.setPhase(unit, 4);
                if (GameState.getSpeed(unit) < 0) {
                    GameState.clearMoveOrder(unit);
                    GameState.stopMoving(unit);
                }
                break;
            case 6:
                // Event 6 moves the unit to sub-state 4 only when its mode is 4.
                if (GameState.getMode(unit) == 4) {
                    GameState.changeState(unit, 4);
                }
                break;
            default:
                break;
        }
        // Events that fall through any case are accepted.
        return true;
    }

    /**
     * Handles an event for a unit that chases the player, grapples and throws.
     * Returns false where the event is refused.
     */
    public static boolean handleTurn(Object[] unit, int event) {
        switch (event) {
            case -2:
            case -1:
                // Variant 3 in [6][6] sets status 2 and does a full reset; other variants only
                // reset aim. All of them then take the delay from [6][9], start in sub-state 1 and
                // set [0][9] to 202.
                if (((int[]) unit[6])[6] == 3) {
                    GameState.setStatus(unit, 2);
                    GameState.resetAll(unit);
                } else {
                    GameState.resetAim(unit);
                }
                GameState.setDelay(unit, ((int[]) unit[6])[9]);
                GameState.changeState(unit, 1);
                ((int[]) unit[0])[9] = 202;
                break;
            case 0: {
                // While the player is in state 458752, the whole frame update is skipped,
                // including the thrown sprite's motion.
                if (((int[]) GameState.playerState[0])[18] == 458752) {
                    return true;
                }
                // Slot 0 holds the sprite thrown in sub-state 1000. Its frame counter [0][21] is
                // raised before its position and cooldown updates.
                if (((Object[][]) unit[7])[0] != null && !GameState.hasFlag(((Object[][]) unit[7])[0], 4096)) {
                    ((int[]) ((Object[][]) unit[7])[0][0])[21]++;
                    SpriteEngine.updatePosition(((Object[][]) unit[7])[0]);
                    GameState.updateCooldown(((Object[][]) unit[7])[0]);
                    boolean forcePos = false;
                    // After more than 6 frames, with [0][13] positive and a distanceXY of 20 or
                    // more, the thrown sprite has its y bound set 100 above its y and its aim
                    // reset.
                    if (((int[]) ((Object[][]) unit[7])[0][0])[21] > 6 && ((int[]) ((Object[][]) unit[7])[0][0])[13] > 0
                            && GameState.distanceXY(GameState.getX(((Object[][]) unit[7])[0]), GameState.getY(((Object[][]) unit[7])[0])) >= 20) {
                        forcePos = true;
                        GameState.setBoundY(((Object[][]) unit[7])[0], ((int[]) ((Object[][]) unit[7])[0][0])[8] - 100);
                        GameState.resetAim(((Object[][]) unit[7])[0]);
                    }
                    // The thrown sprite posts event 1025 with 125 to the player on every frame
                    // that their rects overlap.
                    boolean he = GameState.rectsOverlap((int[]) ((Object[][]) unit[7])[0][8], (int[]) GameState.playerState[8]);
                    if (he || forcePos) {
                        if (he) {
                            GameState.postEvent(GameState.playerState, 1025, 125, 0, 0, unit);
                        }
                    }
                }
                // Sub-state 116 only waits until the thrown sprite is gone or flagged 4096, then
                // stops. It returns early, so none of the logic below runs.
                if (((int[]) unit[0])[19] == 116) {
                    if (((Object[][]) unit[7])[0] == null || GameState.hasFlag(((Object[][]) unit[7])[0], 4096)) {
                        GameState.stopMoving(unit);
                    }
                    return true;
                }
                // Motion is cleared every frame, so each sub-state must set it again for the unit
                // to move.
                GameState.setMotion(unit, 0, 0);
                // canHit requires the vertical gap to the player to be at most 60. For example, y
                // values of 200 and 250 give 50 and pass. Variant 3 instead tests the player's y
                // minus the unit's y with inRange, using 20 and Config.rangeTolerance.
                boolean canHit = Math.abs(((int[]) unit[0])[8] - ((int[]) GameState.playerState[0])[8]) <= 60;
                if (((int[]) unit[6])[6] == 3) {
                    canHit = GameState.inRange(((int[]) GameState.playerState[0])[8] - ((int[]) unit[0])[8], 20, Config.rangeTolerance);
                }
                switch (((int[]) unit[0])[19]) {
                    case 1: {
                        // needMove is true when either x edge of the player's rect is not an open
                        // tile for the unit. Variants 2 and 3 also count the player being within
                        // 80.
                        boolean needMove = !GameState.isOpenTile(unit, ((int[]) GameState.playerState[8])[0]) || !GameState.isOpenTile(unit, ((int[]) GameState.playerState[8])[2]);
                        if (((int[]) unit[6])[6] == 2 || ((int[]) unit[6])[6] == 3) {
                            needMove |= GameState.distanceTo(unit, GameState.playerState) < 80;
                        }
                        if (needMove && canHit) {
                            GameState.changeState(unit, 110);
                        }
                        break;
                    }
                    case 106:
                        // Sub-state 106 waits until its frame counter reaches 15 before choosing a
                        // branch.
                        if (((int[]) unit[0])[21] >= 15) {
                            // A player more than 20 away with a blocked edge tile sends the unit
                            // to 110. Variants 2 and 3 otherwise throw once the counter exceeds
                            // Config.chargeTime.
                            if (GameState.distanceTo(unit, GameState.playerState) > 20 && (!GameState.isOpenTile(unit, ((int[]) GameState.playerState[8])[0]) || !GameState.isOpenTile(unit, ((int[]) GameState.playerState[8])[2]))) {
                                GameState.changeState(unit, 110);
                            } else if (((int[]) unit[6])[6] == 2 || ((int[]) unit[6])[6] == 3) {
                                if (((int[]) unit[0])[21] > Config.chargeTime) {
                                    GameState.changeState(unit, 1000);
                                }
                            } else {
                                GameState.setTarget(unit, GameState.playerState);
                                ((int[]) unit[0])[21] = 0;
                                if (GameState.distanceTo(unit, GameState.playerState) < 20 && canHit) {
                                    GameState.changeState(unit, 109);
                                }
                            }
                        }
                        break;
                    case 109:
                        // Sub-state 109 posts event 1025 with 125 every frame of overlap and drops
                        // back to 1 as soon as the rects part.
                        if (GameState.rectsOverlap((int[]) unit[8], (int[]) GameState.playerState[8])) {
                            GameState.postEvent(GameState.playerState, 1025, 125, 0, 0, unit);
                        } else {
                            GameState.changeState(unit, 1);
                        }
                        break;
                    case 110:
                        // On arrival, variant 0 stops and goes to 106 at once. Other variants
                        // retarget and fall through to their own checks below.
                        if (GameState.hasArrived(unit)) {
                            GameState.setTarget(unit, GameState.playerState);
                            if (((int[]) unit[6])[6] == 0) {
                                GameState.setActionNone(unit);
                                GameState.changeState(unit, 106);
                                break;
                            }
                        }
                        // Each variant has its own trigger. Variant 1 lunges to 1001 within 80.
                        // Variant 2 throws within 80. Variant 3 throws within 160 only while its x
                        // and y lie in the spawn area. Variant 4 goes to 1008 within 120 on a
                        // wall, or to 1010 on arrival.
                        if (((int[]) unit[6])[6] == 1) {
                            if (GameState.distanceTo(unit, GameState.playerState) < 80) {
                                GameState.changeState(unit, 1001);
                            }
                        } else if (((int[]) unit[6])[6] == 2) {
                            if (GameState.distanceTo(unit, GameState.playerState) < 80) {
                                GameState.changeState(unit, 1000);
                            }
                        } else if (((int[]) unit[6])[6] == 3) {
                            if (GameState.distanceTo(unit, GameState.playerState) < 160 && GameState.rectInside(((int[]) unit[0])[7], ((int[]) unit[0])[8], (int[]) World.spawnPoints[8])) {
                                GameState.changeState(unit, 1000);
                            }
                        } else if (((int[]) unit[6])[6] == 4) {
                            if (GameState.distanceTo(unit, GameState.playerState) < 120 && GameState.rectOnWall((int[]) unit[8])) {
                                GameState.changeState(unit, 1008);
                            } else if (GameState.hasArrived(unit)) {
                                GameState.changeState(unit, 1010);
                            }
                        } else if (!GameState.rectsOverlap((int[]) unit[8], (int[]) GameState.playerState[8])) {
                            int speed = GameState.getCooldown(unit);
                            if (speed > 0) {
                                GameState.setMoveSpeed(unit, 256, 0);
                            } else {
                                GameState.setMoveSpeed(unit, 1024, 0);
                            }
                            if (!canHit) {
                                GameState.changeState(unit, 1);
                            } else if (!GameState.canReach(unit, GameState.playerState)) {
                                GameState.changeState(unit, 106);
                            }
                        } else {
                            GameState.changeState(unit, 109);
                        }
                        break;
                    case 115:
                        // Sub-state 115 clears the move order on its fourth frame only.
                        if (((int[]) unit[0])[21] == 4) {
                            GameState.clearMoveOrder(unit);
                        }
                        break;
                    case 1000: {
                        // The thrown sprite is created and initialized on the first throw. Later
                        // throws reuse it by copying the unit's [0][16] as status and clearing
                        // flag 4096.
                        if (((Object[][]) unit[7])[0] == null) {
                            int[] range = new int[]{-10, ((int[]) unit[0])[7], ((int[]) unit[0])[8], 0, ((int[]) unit[0])[16] & 1, 0};
                            ((Object[][]) unit[7])[0] = GameState.createSprite();
                            GameState.initSprite(((Object[][]) unit[7])[0], -5, range, GameState.getType(unit));
                        } else {
                            GameState.setStatus(((Object[][]) unit[7])[0], ((int[]) unit[0])[16]);
                            GameState.clearFlags(((Object[][]) unit[7])[0], 4096);
                        }
                        GameState.setAction(((Object[][]) unit[7])[0], 19);
                        // The sprite starts at the offset point of the unit's rect.
                        GameState.moveTo(((Object[][]) unit[7])[0], GameState.getOffsetX((int[]) unit[8]), GameState.getOffsetY((int[]) unit[8]));
                        // The aim runs from that point to the player's x and a point 20 below the
                        // top of the player's rect. For example, an origin of (100, 50) with the
                        // player at x 160 and a rect top of 40 gives dx 60 and dy 10.
                        int dx = ((int[]) GameState.playerState[0])[7] - GameState.getOffsetX((int[]) unit[8]);
                        int dy = ((int[]) GameState.playerState[8])[1] + 20 - GameState.getOffsetY((int[]) unit[8]);
                        // The speed of chargeTime plus 3 is used only by variant 2's shootAt; the
                        // other variants place the sprite with setPosition.
                        int speed = Config.chargeTime + 3;
                        if (((int[]) unit[6])[6] == 2) {
                            GameState.shootAt(((Object[][]) unit[7])[0], dx, dy, speed, 384);
                        } else {
                            GameState.setPosition(((Object[][]) unit[7])[0], dx, dy, 384);
                        }
                        break;
                    }
                    case 1001:
                    case 1002:
                        // A lunge that reaches the player goes to the grab in 1003. One that hits
                        // a wall goes back to chasing in 110.
                        if (GameState.rectsOverlap((int[]) unit[8], (int[]) GameState.playerState[8])) {
                            GameState.changeState(unit, 1003);
                        } else if (GameState.hitWall(unit)) {
                            GameState.changeState(unit, 110);
                        }
                        break;
                    case 1003:
                        GameState.clearSelection();
                        if (GameState.rectsOverlap((int[]) unit[8], (int[]) GameState.playerState[8])) {
                            // While holding, the throw step fires when the frame counter is 14
                            // modulo 16, on frames 14, 30, 46 and so on. It moves to 1004 and hits
                            // the player with 1025.
                            if (((int[]) unit[0])[21] % 16 == 14) {
                                GameState.changeState(unit, 1004);
                                GameState.postEvent(GameState.playerState, 1025, 125, 0, 0, unit);
                            }
                        } else {
                            GameState.changeState(unit, 1);
                        }
                        // A player in mode 3 and adjacent is set to action 0 every frame of the
                        // hold.
                        if (GameState.getMode(GameState.playerState) == 3 && GameState.isAdjacent(GameState.playerState)) {
                            GameState.setAction(GameState.playerState, 0);
                        }
                        // pendingAbort takes priority and moves to 1005. Otherwise a bump on
                        // either side sends the player state 65536 with 1.
                        if (GameState.pendingAbort) {
                            GameState.changeState(unit, 1005);
                        } else if (GameState.bumpedLeft || GameState.bumpedRight) {
                            GameState.sendEvent(GameState.playerState, 65536, 1);
                        }
                        break;
                    case 1004:
                        // A player in mode 3 is set to action 0 only when adjacent. Any mode other
                        // than 3 and 0 is forced to action 3.
                        if (GameState.getMode(GameState.playerState) == 3) {
                            if (GameState.isAdjacent(GameState.playerState)) {
                                GameState.setAction(GameState.playerState, 0);
                            }
                        } else if (GameState.getMode(GameState.playerState) != 0) {
                            GameState.setAction(GameState.playerState, 3);
                        }
                        if (!canHit) {
                            GameState.changeState(unit, 1);
                        } else if (!GameState.canReach(unit, GameState.playerState)) {
                            GameState.changeState(unit, 106);
                        }
                        GameState.clearSelection();
                        break;
                    case 1005:
                        GameState.clearSelection();
                        // Sub-state 1005 waits until the player is in mode 12 and adjacent, then
                        // goes to 1006.
                        if (GameState.getMode(GameState.playerState) == 12 && GameState.isAdjacent(GameState.playerState)) {
                            GameState.changeState(unit, 1006);
                        }
                        break;
                    case 1006:
                        // Once the unit is in mode 10 and adjacent, each frame costs 200 speed.
                        // While speed stays positive the unit resets aim and returns to 106;
                        // otherwise it stops and clears its move order.
                        if (GameState.getMode(unit) == 10 && GameState.isAdjacent(unit)) {
                            GameState.applySpeed(unit, -200);
                            if (GameState.getSpeed(unit) > 0) {
                                GameState.resetAim(unit);
                                GameState.changeState(unit, 106);
                            } else {
                                GameState.stopMoving(unit);
                                GameState.clearMoveOrder(unit);
                            }
                        } else {
                            GameState.setAction(unit, 10);
                            // Until then, the unit is put in action 10 and turned by 2560, with
                            // the sign chosen by which side the player is on. It then faces to
                            // match the player's facing.
                            if (((int[]) GameState.playerState[0])[7] < ((int[]) unit[0])[7]) {
                                GameState.turn(unit, 2560);
                            } else {
                                GameState.turn(unit, -2560);
                            }
                            if (GameState.facesLeft(GameState.playerState)) {
                                GameState.turnLeft(unit);
                            } else {
                                GameState.turnRight(unit);
                            }
                            GameState.resetAim(unit);
                        }
                        // Order 0 with 0 is queued on the player on every frame of sub-state 1006.
                        GameState.queueOrder(GameState.playerState, 0, 0);
                        break;
                    default:
                        break;
                }
                // Commands go out only with a target and in sub-states below 1001, so the grab and
                // throw sub-states do not send them.
                if (GameState.hasTarget(unit) && ((int[]) unit[0])[19] < 1001) {
                    GameState.sendCommand(unit, false, true);
                }
                // During sub-states 1003, 1004 and 1005, an effect of type 13 and mode 23 is kept
                // 30 above the player's rect top. It is reused when alive with the right type and
                // mode, and spawned again otherwise.
                if (((int[]) unit[0])[19] == 1003 || ((int[]) unit[0])[19] == 1005 || ((int[]) unit[0])[19] == 1004) {
                    Object[] sfx = GameState.findSprite(unit, 0);
                    if (sfx == null || GameState.hasFlag(sfx, 4096) || GameState.getType(sfx) != World.unitTypes[13] || GameState.getMode(sfx) != 23) {
                        GameState.spawnEffect(unit, ((int[]) GameState.playerState[0])[7], ((int[]) GameState.playerState[8])[1] - 30, 13, 23, 0);
                    } else {
                        GameState.resetStep(sfx);
                    }
                }
                // Every frame that did not return early ends with finishState.
                GameState.finishState(unit);
                break;
            }
            case 2:
                // Event 2 sets up orders for the sub-state just reached.
                switch (((int[]) unit[0])[19]) {
                    case 1:
                        GameState.setAction(unit, 0);
                        GameState.clearOrders(unit);
                        break;
                    case 106:
                        GameState.setTarget(unit, GameState.playerState);
                        GameState.setAction(unit, 0);
                        GameState.clearOrders(unit);
                        break;
                    // The contact sub-state queues order 2 with 106 after clearing orders and
                    // retargeting.
                    case 109:
                        GameState.clearOrders(unit);
                        GameState.setTarget(unit, GameState.playerState);
                        GameState.queueOrder(unit, 2, 106);
                        break;
                    case 110:
                        GameState.setTarget(unit, GameState.playerState);
                        GameState.setAction(unit, 1);
                        GameState.setMoveSpeed(unit, 1024, 0);
                        break;
                    // Sub-state 115 queues order 3 with 116, and 116 stops and despawns the unit.
                    case 115:
                        GameState.clearOrders(unit);
                        GameState.queueOrder(unit, 3, 116);
                        break;
                    case 116:
                        GameState.stopMoving(unit);
                        GameState.despawn(unit);
                        break;
                    // Sub-states 119 and 120 set the y bound to the top or bottom of the unit's
                    // rect. 119 sets status 2 and 120 sets flag 2.
                    case 119:
                        GameState.setBoundY(unit, ((int[]) unit[8])[1]);
                        GameState.setStatus(unit, 2);
                        break;
                    case 120:
                        GameState.setBoundY(unit, ((int[]) unit[8])[3]);
                        GameState.setFlags(unit, 2);
                        break;
                    case 1000:
                        GameState.clearOrders(unit);
                        GameState.setTarget(unit, GameState.playerState);
                        GameState.queueOrder(unit, 18, 106);
                        break;
                    case 1001:
                        GameState.clearOrders(unit);
                        GameState.queueOrder(unit, 2, 1002);
                        break;
                    case 1002:
                        GameState.setAction(unit, 2);
                        break;
                    // The grab clears the orders of both the unit and the player, sets order mode
                    // 2 and resets the player's aim.
                    case 1003:
                        GameState.clearOrders(unit);
                        GameState.setOrderMode(unit, 2);
                        GameState.clearOrders(GameState.playerState);
                        GameState.resetAim(GameState.playerState);
                        break;
                    case 1004:
                        GameState.queueOrder(unit, 2, 1003);
                        GameState.setAction(GameState.playerState, 3);
                        break;
                    // Sub-state 1005 makes the player target this unit in action 12 and clears
                    // both counters in [5].
                    case 1005:
                        GameState.clearSelection();
                        GameState.setTarget(GameState.playerState, unit);
                        GameState.setAction(GameState.playerState, 12);
                        ((int[]) unit[5])[0] = 0;
                        ((int[]) unit[5])[1] = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Event 7 is refused only in sub-state 1006, and event 8 is always refused.
                if (((int[]) unit[0])[19] != 1006) {
                    return true;
                }
                return false;
            case 8:
                return false;
            case 1002:
            case 1017:
                // When a target is set and one step would bring speed to zero or below, only the
                // phase becomes 4 and no speed is lost. For example, speed 30 with stepSpeed 50
                // takes this branch.
                if (GameState.isTargetSet(unit) && GameState.getSpeed(unit) - GameState.stepSpeed <= 0) {
                    GameState.setPhase(unit, 4);
                } else if (GameState.hasTarget(unit) && ((int[]) unit[0])[19] != 116) {
                    GameState.applySpeed(unit, -GameState.stepSpeed);
                    if (GameState.getSpeed(unit) <= 0) {
                        GameState.changeState(unit, 115);
                    } else {
                        GameState.setPhase(unit, 4);
                        if (((int[]) unit[0])[19] == 106) {
                            ((int[]) unit[0])[21] = 0;
                        }
                    }
                }
                break;
            case 11:
                // Event 11 clears motion and sends a command without changing sub-state.
                GameState.setMotion(unit, 0, 0);
                GameState.sendCommand(unit, false, true);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handles an event for a unit that fires at the target it can see. For event 1 the result
     * tells whether the sub-state {@code action} may be entered.
     */
    public static boolean handleAction(Object[] unit, int event, int state, int action) {
        switch (event) {
            case -1:
                // Initialization starts in sub-state 1 with status 32768 and a delay from [6][10],
                // and sets the camera phase from [6][9].
                GameState.resetAim(unit);
                GameState.changeState(unit, 1);
                GameState.setStatus(unit, 32768);
                GameState.setDelay(unit, ((int[]) unit[6])[10]);
                if (GameState.testBit(unit, 4) && ((int[]) unit[6])[9] == 0) {
                    ((Camera) unit[9]).phase = 0;
                } else {
                    ((Camera) unit[9]).phase = ((int[]) unit[6])[9];
                }
                // flagSet and phaseLimit are static fields in GameState, computed from phaseIndex.
                // Every unit handled here reads the same pair.
                GameState.flagSet = GameState.phaseIndex != 0;
                GameState.phaseLimit = GameState.phaseTable[GameState.phaseIndex];
                return true;
            case 1001:
            case 1002:
                // These events reset the target and request sub-state 112, then return true at the
                // event filter below.
                GameState.resetTarget(unit);
                GameState.sendEvent(unit, 65536, 112);
                break;
            case 1:
                // Action 112 is refused without a target, when already in 112, while getCooldown
                // is positive, or in 109 while speed would stay positive after a step.
                if (action == 112) {
                    if (!GameState.hasTarget(unit) || ((int[]) unit[0])[19] == 112 || GameState.getCooldown(unit) > 0) {
                        return false;
                    } else if (((int[]) unit[0])[19] == 109 && GameState.getSpeed(unit) - GameState.stepSpeed > 0) {
                        return false;
                    }
                } else if (((int[]) unit[0])[19] == 113) {
                    return action == 115;
                }
                return true;
            case 1017:
                // Event 1017 costs one speed step and requests sub-state 113.
                GameState.applySpeed(unit, -GameState.stepSpeed);
                GameState.sendEvent(unit, 65536, 113);
                break;
            default:
                break;
        }
        // Only events 0 and 2 go on to the sight check and the state logic.
        if (event != 0 && event != 2) {
            return true;
        }
        Object[] tgt = World.targetUnit;
        // getDirection gives a direction code. A negative code, or bit 2 set on the unit, means no
        // sight before any tracing.
        int los = GameState.getDirection(unit, GameState.targetTable);
        boolean hasLos = !GameState.testBit(unit, 2) && los >= 0;
        if (hasLos) {
            // Trace from the unit's top or bottom edge to the target; a tile of 20 or more blocks the view
            Object[] target = World.targetUnit;
            int fromX = GameState.getX(unit);
            // The trace starts 5 inside the top of the unit's rect when GameState.verticalDir is
            // positive, and 5 inside the bottom otherwise.
            int fromY = GameState.verticalDir > 0 ? ((int[]) unit[8])[1] + 5 : ((int[]) unit[8])[3] - 5;
            int toX = GameState.getX(target);
            int toY = GameState.getY(target);
            boolean clear;
            // With direction 3 and the unit's rect bottom above the target's y, sight is denied
            // without tracing.
            if (los != 3 || ((int[]) unit[8])[3] >= toY) {
                // path[0] holds the point count. Each point packs x in the high 16 bits and y in
                // the low 16, so 0x00640032 is x 100, y 50.
                int[] path = PathTracer.computePath(fromX, fromY, toX, toY);
                clear = true;
                for (int i = 1; i <= path[0]; i++) {
                    int x = path[i] >> 16;
                    int fy = path[i] & 65535;
                    if (World.getTileAt(x, fy) >= 20) {
                        clear = false;
                        break;
                    }
                }
            } else {
                clear = false;
            }
            hasLos = clear;
        }
        // Sight is also denied when canReach fails, whatever the trace found.
        if (!GameState.canReach(unit, tgt)) {
            hasLos = false;
        }
        if (event == 2) {
            // In state 65536, action 112 sets progress to phaseLimit when flagSet holds, 113
            // applies knockback speed, and any other action retargets.
            if (state == 65536) {
                switch (action) {
                    case 112:
                        if (GameState.flagSet) {
                            GameState.setProgress(unit, GameState.phaseLimit);
                        }
                        break;
                    case 113:
                        GameState.setMoveSpeed(unit, -GameState.knockbackX, GameState.knockbackY);
                        break;
                    default:
                        GameState.setTarget(unit, tgt);
                        break;
                }
            }
            switch (action) {
                case 1:
                    GameState.clearOrders(unit);
                    // Variant 1 in [6][6] goes to sub-state 2. Others re-enter the current state
                    // at sub-state 1.
                    if (((int[]) unit[6])[6] == 1) {
                        GameState.changeState(unit, 2);
                    } else {
                        GameState.enterState(unit, 0, ((int[]) unit[0])[18], 1);
                    }
                    break;
                case 2:
                    GameState.setAction(unit, 1);
                    GameState.setMoveSpeed(unit, 1280, 0);
                    break;
                case 3:
                    GameState.clearOrders(unit);
                    GameState.queueOrder(unit, 1, 4);
                    break;
                case 4:
                    GameState.cancelOrder(unit);
                    GameState.setAction(unit, 0);
                    break;
                case 5:
                    GameState.clearOrders(unit);
                    GameState.enterState(unit, 0, 65536, 106);
                    break;
                case 105:
                    GameState.replaceOrder(unit, 12, 106);
                    break;
                case 106: {
                    int turn = 0;
                    // The turn is computed only when the direction code is 1 or the phase is 109;
                    // otherwise action 0 is set.
                    if (los == 1 || GameState.getPhase(unit) == 109) {
                        turn = GameState.computeTurn(GameState.getX(tgt) - GameState.getX(unit), GameState.getY(tgt) - GameState.getY(unit), 39, GameState.turnRate);
                    }
                    GameState.setAction(unit, turn);
                    break;
                }
                case 109:
                    // Sub-state 109 queues the computed turn toward the target, with 26 and a rate
                    // of 15/360 of Display.angleScale, followed by 106.
                    GameState.queueOrder(unit, GameState.computeTurn(GameState.getX(tgt) - GameState.getX(unit), GameState.getY(tgt) - GameState.getY(unit), 26, 15 * Display.angleScale / 360), 106);
                    break;
                case 110:
                    GameState.setOrderMode(unit, 1);
                    GameState.setMoveSpeed(unit, 1280, 0);
                    break;
                case 111:
                    GameState.setAction(unit, 0);
                    GameState.clearOrders(unit);
                    break;
                case 112:
                    // Each entry to 112 costs one speed step. At zero or below the unit goes to
                    // 114; otherwise it replaces its order with 3 and 106, retargets and sets
                    // phase 5.
                    GameState.applySpeed(unit, -GameState.stepSpeed);
                    GameState.clearOrders(unit);
                    if (GameState.getSpeed(unit) <= 0) {
                        GameState.changeState(unit, 114);
                    } else {
                        GameState.replaceOrder(unit, 3, 106);
                        GameState.setTarget(unit, tgt);
                        GameState.setPhase(unit, 5);
                    }
                    break;
                case 114:
                    GameState.queueOrder(unit, 4, 115);
                    break;
                case 115:
                    GameState.queueOrder(unit, 5, 116);
                    break;
                case 116:
                    GameState.stopMoving(unit);
                    break;
                case 118:
                    // Above 200, drainSpeed takes 200; at or below 200, applySpeed subtracts it.
                    // Either way, zero or below leads to 114.
                    if (GameState.getSpeed(unit) > 200) {
                        GameState.drainSpeed(unit, 200);
                    } else {
                        GameState.applySpeed(unit, -200);
                    }
                    GameState.setPhase(unit, 8);
                    if (GameState.getSpeed(unit) <= 0) {
                        GameState.changeState(unit, 114);
                    } else {
                        GameState.setAction(unit, 3);
                        // If speed remains, action 3 is set and the unit turns by 2560, with the
                        // sign chosen by which side the target is on.
                        if (((int[]) tgt[0])[7] < ((int[]) unit[0])[7]) {
                            GameState.turn(unit, 2560);
                        } else {
                            GameState.turn(unit, -2560);
                        }
                    }
                    break;
                case 119:
                    GameState.setBoundY(unit, ((int[]) unit[8])[1]);
                    GameState.setStatus(unit, 2);
                    GameState.setOrderMode(unit, 0);
                    break;
                case 120:
                    GameState.setBoundY(unit, ((int[]) unit[8])[3]);
                    GameState.setFlags(unit, 2);
                    GameState.setOrderMode(unit, 0);
                    break;
                case 121:
                    GameState.setAction(unit, 1);
                    GameState.setMoveSpeed(unit, 1280, 0);
                    break;
                default:
                    break;
            }
            return true;
        }
        // Outside sub-state 112, the phase is set to one less than getCooldown while that value is
        // positive.
        if (((int[]) unit[0])[19] != 112 && GameState.getCooldown(unit) > 0) {
            GameState.setPhase(unit, GameState.getCooldown(unit) - 1);
        }
        if (GameState.hasTarget(unit)) {
            GameState.sendCommand(unit, false, true);
        }
        GameState.updateAim(unit);
        // When the target is in sub-state 14, overlaps the unit's hitbox 0 and the unit has no
        // cooldown, a request for 118 is made. It is made only when the checks before it hold; if
        // it is accepted, the unit retargets and the frame ends.
        if (((int[]) tgt[0])[19] == 14 && GameState.rectsOverlap((int[]) unit[8], GameState.getHitbox(tgt, GameState.hitboxes, 0)) && GameState.getCooldown(unit) <= 0 && GameState.sendEvent(unit, 65536, 118)) {
            GameState.setTarget(unit, tgt);
            return true;
        }
        switch (((int[]) unit[0])[18]) {
            case 0:
                switch (((int[]) unit[0])[19]) {
                    case 2:
                        if (GameState.hasArrived(unit)) {
                            GameState.setActionNone(unit);
                            GameState.changeState(unit, 3);
                        }
                        break;
                    case 4:
                        GameState.changeState(unit, 2);
                        break;
                    case 119: {
                        if (GameState.hitWall(unit)) {
                            // State 0 sub-states 119 and 120 watch for walls. 119 also traces
                            // between its rect top and the point offset from [0][0] and [0][1],
                            // switching to 115 on a tile of value 2.
                            GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                        }
                        int[] path = PathTracer.computePath(((int[]) unit[0])[0], ((int[]) unit[0])[1] + ((int[]) unit[8])[1] - ((int[]) unit[0])[8], ((int[]) unit[0])[7], ((int[]) unit[8])[1]);
                        for (int i = 1; i <= path[0]; i++) {
                            int x = path[i] >> 16;
                            int fy = path[i] & 65535;
                            int tile = World.getTileAt(x, fy);
                            if (tile == 2) {
                                GameState.changeState(unit, 115);
                                return true;
                            }
                        }
                        break;
                    }
                    case 120:
                        if (GameState.hitWall(unit)) {
                            GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                        }
                        break;
                    default:
                        GameState.finishState(unit);
                        break;
                }
                // In state 0, any sight of the target moves the unit to sub-state 5 unless it is
                // already there.
                if (hasLos && ((int[]) unit[0])[18] == 0 && ((int[]) unit[0])[19] != 5) {
                    GameState.changeState(unit, 5);
                }
                break;
            case 65536:
                // The delay timer uses static fields, so it is shared by every unit handled here.
                // Any frame without direction 3, sight, a target or the other conditions disarms
                // it.
                if (los == 3 && hasLos && ((int[]) unit[0])[19] != 118 && ((int[]) unit[6])[6] != 2) {
                    if (GameState.hasTarget(unit) && ((int[]) unit[0])[19] != 105) {
                        // Switch to sub-state 105 once the target has stayed in line for more than 10 frames
                        if (!GameState.delayArmed) {
                            GameState.delayStart = World.frameCount;
                            GameState.delayArmed = true;
                        } else if (World.frameCount - GameState.delayStart > 10) {
                            if (GameState.changeState(unit, 105)) {
                                return true;
                            }
                        }
                    } else {
                        GameState.delayArmed = false;
                    }
                } else {
                    GameState.delayArmed = false;
                }
                switch (((int[]) unit[0])[19]) {
                    case 105: {
                        // The strike hits only when hitbox 0 has nonzero width and overlaps the
                        // target. It knocks the target 2048 away from the unit horizontally and
                        // -0x1100 vertically.
                        int[] hb = GameState.getHitbox(unit, GameState.hitboxes, 0);
                        if (hb[0] != hb[2] && GameState.rectsOverlap(hb, (int[]) tgt[8])) {
                            GameState.postEvent(tgt, 1006, 125, GameState.getX(unit) > GameState.getX(tgt) ? -2048 : 2048, -0x1100, unit);
                        }
                        GameState.finishState(unit);
                        return true;
                    }
                    case 106:
                        // Since progress is below phaseLimit here, the break is taken when the
                        // phase is not 5. Facing is refreshed and progress reset only at the limit
                        // or in phase 5.
                        if (GameState.getProgress(unit) < GameState.phaseLimit && (GameState.getPhase(unit) != 5 || GameState.getProgress(unit) >= GameState.phaseLimit)) {
                            break;
                        }
                        GameState.faceDirection(unit, los, hasLos);
                        GameState.setProgress(unit, 0);
                        break;
                    case 107: {
                        int distance = GameState.distanceTo(unit, tgt);
                        if (GameState.hasArrived(unit)) {
                            GameState.setActionNone(unit);
                            GameState.faceDirection(unit, los, hasLos);
                        } else if (distance >= 150) {
                            GameState.faceDirection(unit, los, hasLos);
                        }
                        return true;
                    }
                    case 109:
                        // The shot fires when canFire holds, or on frame 1 when bit 16 is set.
                        if (GameState.canFire(unit) || ((int[]) unit[0])[21] == 1 && GameState.testBit(unit, 16)) {
                            int[] hb = GameState.getHitbox(unit, GameState.hitboxes, 0);
                            int px = (hb[0] + hb[2]) >> 1;
                            int py = (hb[1] + hb[3]) >> 1;
                            // The angle is 26 minus the mode, times turnRate. For example, mode 24
                            // gives 2 times turnRate.
                            int angle = 26 - GameState.getMode(unit);
                            angle *= GameState.turnRate;
                            // Mirror the angle when the unit faces the other way
                            if (GameState.facesLeft(unit)) {
                                // Mirroring keeps the sign: an angle of 10 becomes halfTurn−10,
                                // and −10 becomes −halfTurn+10.
                                if (angle >= 0) {
                                    angle = Display.halfTurn - angle;
                                } else {
                                    angle = -Display.halfTurn - angle;
                                }
                            }
                            GameState.spawnProjectile(unit, 0, 2560, px, py, angle);
                        }
                        GameState.finishState(unit);
                        return true;
                    case 110:
                        if (GameState.hasArrived(unit)) {
                            GameState.setActionNone(unit);
                            GameState.faceDirection(unit, los, hasLos);
                        } else if (los > 0) {
                            GameState.faceDirection(unit, los, hasLos);
                        }
                        return true;
                    case 111:
                        GameState.faceDirection(unit, los, hasLos);
                        return true;
                    case 112:
                        break;
                    case 113:
                        // From frame 3, sub-state 113 goes to 115 when speed is gone, and
                        // otherwise sets phase 4 each frame.
                        if (((int[]) unit[0])[21] >= 3) {
                            if (GameState.getSpeed(unit) <= 0) {
                                GameState.changeState(unit, 115);
                            } else {
                                if (((int[]) unit[0])[18] == 0) {
                                    GameState.sendEvent(unit, 65536, 106);
                                }
                                GameState.setPhase(unit, 4);
                            }
                        }
                        return true;
                    case 118:
                        // Sub-state 118 ends on frame 5, but steers along the wall on every frame,
                        // including that one.
                        if (((int[]) unit[0])[21] == 5) {
                            GameState.changeState(unit, 106);
                            GameState.clearOrders(unit);
                        }
                        SpriteEngine.steerAlongWall(unit, true);
                        return true;
                    case 119: {
                        if (GameState.hitWall(unit)) {
                            GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                        }
                        int[] path = PathTracer.computePath(((int[]) unit[0])[0], ((int[]) unit[0])[1] + ((int[]) unit[8])[1] - ((int[]) unit[0])[8], ((int[]) unit[0])[7], ((int[]) unit[8])[1]);
                        for (int i = 1; i <= path[0]; i++) {
                            int x = path[i] >> 16;
                            int fy = path[i] & 65535;
                            int tile = World.getTileAt(x, fy);
                            if (tile == 2) {
                                GameState.changeState(unit, 115);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 120: {
                        if (GameState.hitWall(unit)) {
                            GameState.changeState(unit, ((int[]) unit[0])[18] == 0 ? 1 : 106);
                        }
                        // Sub-state 120 traces between [0][0], [0][1] and the unit's x, y, and
                        // drops to 115 on a tile of value 2.
                        int[] path = PathTracer.computePath(((int[]) unit[0])[0], ((int[]) unit[0])[1], ((int[]) unit[0])[7], ((int[]) unit[0])[8]);
                        for (int i = 1; i <= path[0]; i++) {
                            int x = path[i] >> 16;
                            int fy = path[i] & 65535;
                            int tile = World.getTileAt(x, fy);
                            if (tile == 2) {
                                GameState.changeState(unit, 115);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 121:
                        // The charge hits on rect overlap with the same knockback as sub-state
                        // 105, then stops and clears all orders.
                        if (GameState.rectsOverlap((int[]) unit[8], (int[]) tgt[8])) {
                            GameState.postEvent(tgt, 1006, 125, GameState.getX(unit) > GameState.getX(tgt) ? -2048 : 2048, -0x1100, unit);
                            GameState.clearMoveOrder(unit);
                            GameState.clearOrders(unit);
                            GameState.stopMoving(unit);
                        }
                        return true;
                    default:
                        GameState.finishState(unit);
                        return true;
                }
                // Only sub-states 106 and 112 reach this point. Entering 112 without flagSet sets
                // progress to half of phaseLimit, so 40 gives 20; otherwise progress rises by one
                // per frame.
                if (!GameState.flagSet && ((int[]) unit[0])[19] == 112) {
                    GameState.setProgress(unit, GameState.phaseLimit >> 1);
                } else {
                    GameState.setProgress(unit, GameState.getProgress(unit) + 1);
                }
                GameState.finishState(unit);
                break;
            default:
                break;
        }
        return true;
    }
}
