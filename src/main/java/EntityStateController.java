/**
 * Runs per-event handlers for several kinds of world actors, each held as an Object[] whose slot 0
 * int[] is read here as position (7, 8), velocity (12, 13), mode (18) and state (19), with slot 5
 * as handler-owned scratch values, slot 6 as spawn parameters, slot 7 as links to other actors and
 * slot 8 as the box [left, top, right, bottom]. The update methods take an event code: -1 sets up
 * a new actor, 0 runs a frame, 2 runs one-off actions keyed by the current state, and codes of
 * 1000 and above deliver hits. Each handler switches on the stored state, so a setState call in
 * one call picks the branch taken by the next. findTarget picks the nearest visible actor in a
 * view cone for lock-on. updatePlatform links the active player and a platform through both
 * actors' slot 7. handleHitEvent applies incoming hit and pickup codes.
 */
public final class EntityStateController {
    /**
     * Handles an actor that waits above the player and then falls on them. Event -1 builds a
     * trigger box below it, and state 1000 waits until the player is inside that box and within
     * reach. State 1002 then falls and steers until it touches the player or lands, which ends in
     * 115; 116 then removes it. The method always returns true.
     */
    public static boolean updateGuard(Object[] actor, int event) {
        switch (event) {
            case -1:
                {
                    Actor.initActor(actor);
                    Actor.setState(actor, 1000);
                    Actor.setHitPoints(actor, ((int[]) actor[6])[6]);
                    Actor.setAnimation(actor, 0);
                    // Horizontal midpoint of the box: with left 100 and right 140 the sum 240
                    // shifted right by one gives 120.
                    int midX = ((int[]) actor[8])[0] + ((int[]) actor[8])[2] >> 1;
                    int floorY;
                    // Scan downwards for the first solid tile below the guard
                    for (floorY = ((int[]) actor[8])[3] + 1; floorY < World.mapHeight && !Physics.isSolid(Actor.tileAt(midX, floorY)); floorY += 20) {}
                    // When no solid tile is hit, the scan's stop value is the first one at or past
                    // World.mapHeight, and that value is what alignToTile receives. The trigger
                    // box in slot 5 is [left, top, right, bottom]: its top is 60 below the actor's
                    // bottom edge and its bottom is the ground line.
                    int groundY = Actor.alignToTile(floorY);
                    ((int[]) actor[5])[1] = ((int[]) actor[8])[3] + 60;
                    ((int[]) actor[5])[3] = groundY;
                    int heightCopy;
                    // Drop from the actor's bottom to the ground, minus the player's box height,
                    // so the target point is the head of a player standing on that ground.
                    int fallHeight = heightCopy = ((int[]) actor[5])[3] - ((int[]) actor[8])[3]
                            - (((int[]) Actor.player[8])[3] - ((int[]) Actor.player[8])[1]);
                    int fallSpeed = 2304;
                    int fallSpeedCopy = 2304;
                    // Ceiling division by the fall speed in whole units: 2304 >> 8 is 9, so a
                    // 100-unit drop takes (100 + 8) / 9 = 12 ticks.
                    int fallTicks = (fallHeight + (2304 >> 8) - 1) / (2304 >> 8);
                    int runSpeed = 1536;
                    int runDistance;
                    // Reach is how far the actor drifts at 1536 >> 8 = 6 units per tick during the
                    // fall, plus half its width: 12 ticks and a 40-wide box give 72 + 20 = 92.
                    int reach = (runDistance = fallTicks * (1536 >> 8)) + (((int[]) actor[8])[2] - ((int[]) actor[8])[0] >> 1);
                    ((int[]) actor[5])[0] = ((int[]) actor[0])[7] - reach;
                    // The bound starts at x - reach and is pulled in. The scan tests columns 20
                    // apart, from the actor's own x outward, for at most 10 columns (up to 180
                    // units away), and stops early once it passes the bound.
                    int leftX = ((int[]) actor[0])[7];
                    // Narrow the left bound to the first column blocked by walls
                    for (int step = 0; step < 10 && leftX > ((int[]) actor[5])[0]; step++) {
                        // A column counts as a wall when at least two of three samples (box top,
                        // box middle, one tile above the ground) read a tile id of 20 or more; the
                        // bound then stops at that column, which may be the actor's own x on step
                        // 0.
                        int blocked = 0;
                        // leftX is assigned inside the call so that the loop condition sees the
                        // last column tested.
                        int topTile = Actor.tileAt(leftX = ((int[]) actor[0])[7] - step * 20, ((int[]) actor[5])[1]);
                        int bottomTile = Actor.tileAt(leftX, ((int[]) actor[5])[3] - 20);
                        // Because + binds before >>, this is (top + bottom - 20) >> 1, a point 10
                        // units above the box's vertical middle.
                        int middleTile = Actor.tileAt(leftX, ((int[]) actor[5])[1] + ((int[]) actor[5])[3] - 20 >> 1);
                        if (topTile >= 20) {
                            blocked++;
                        }
                        if (bottomTile >= 20) {
                            blocked++;
                        }
                        if (middleTile >= 20) {
                            blocked++;
                        }
                        if (blocked >= 2) {
                            ((int[]) actor[5])[0] = leftX;
                            break;
                        }
                    }
                    ((int[]) actor[5])[2] = ((int[]) actor[0])[7] + reach;
                    // Mirror of the left scan. When no wall lies within 180 units and the reach is
                    // larger, the bound stays at x + reach.
                    int rightX = ((int[]) actor[0])[7];
                    // Narrow the right bound the same way
                    for (int step = 0; step < 10 && rightX < ((int[]) actor[5])[2]; step++) {
                        int blocked = 0;
                        int topTile = Actor.tileAt(rightX = ((int[]) actor[0])[7] + step * 20, ((int[]) actor[5])[1]);
                        int bottomTile = Actor.tileAt(rightX, ((int[]) actor[5])[3] - 20);
                        int middleTile = Actor.tileAt(rightX, ((int[]) actor[5])[1] + ((int[]) actor[5])[3] - 20 >> 1);
                        if (topTile >= 20) {
                            blocked++;
                        }
                        if (bottomTile >= 20) {
                            blocked++;
                        }
                        if (middleTile >= 20) {
                            blocked++;
                        }
                        if (blocked >= 2) {
                            ((int[]) actor[5])[2] = rightX;
                            break;
                        }
                    }
                    Actor.setAnimation(actor, 0);
                    break;
                }
            case 0:
                {
                    // The timer is read before the decrement, so the branches below compare the
                    // value from the start of this tick.
                    int timer = Actor.getTimer(actor);
                    if (Actor.isActive(actor) && timer > 0) {
                        Actor.setTimer(actor, timer - 1);
                    } else {
                        Animation animation;
                        (animation = (Animation) actor[9]).delay = 0;
                    }
                    switch (((int[]) actor[0])[19]) {
                        // State 115 lasts one tick here and moves on to 116, whose event-2 branch
                        // removes the actor.
                        case 115:
                            {
                                Actor.setState(actor, 116);
                                break;
                            }
                        case 1000:
                            // Wakes only when the player's box overlaps the trigger box and one of
                            // the player's vertical edges lies within reach of the actor's x.
                            if (Actor.intersects((int[]) actor[5], (int[]) Actor.player[8])) {
                                int heightCopy;
                                // Same reach formula as at setup, but using the current gap from
                                // the actor's bottom to the player's top: a gap of 45 gives 5
                                // ticks, so the reach is 30 plus half the width.
                                int height = heightCopy = ((int[]) Actor.player[8])[1] - ((int[]) actor[8])[3];
                                int fallSpeed = 2304;
                                int fallSpeedCopy = 2304;
                                int fallTicks = (height + (2304 >> 8) - 1) / (2304 >> 8);
                                int runSpeed = 1536;
                                int runDistance;
                                int reach = (runDistance = fallTicks * (1536 >> 8)) + (((int[]) actor[8])[2] - ((int[]) actor[8])[0] >> 1);
                                // Either the player's left edge or its right edge must fall in [x
                                // - reach, x + reach]. A player box that spans the whole range,
                                // with both edges outside it, does not qualify.
                                if (((int[]) Actor.player[8])[0] <= ((int[]) actor[0])[7] + reach
                                        && ((int[]) Actor.player[8])[0] >= ((int[]) actor[0])[7] - reach || ((int[]) Actor.player[8])[2]
                                        <= ((int[]) actor[0])[7] + reach && ((int[]) Actor.player[8])[2] >= ((int[]) actor[0])[7] - reach) {
                                    Actor.setState(actor, 1002);
                                }
                            }
                            break;
                        case 1002:
                            // Bit 30 (1073741824) marks the slowed period set by a hit. While it
                            // is set, no steering happens. Once the timer is spent, both speeds
                            // are multiplied by 8, undoing the >> 3 of the damage branch: 1536
                            // becomes 192 and returns to 1536, while 1355 becomes 169 and returns
                            // as 1352.
                            if (Actor.hasFlag(actor, 1073741824)) {
                                if (timer <= 0) {
                                    Actor.clearFlag(actor, 1073741824);
                                    Actor.setVelocity(actor, ((int[]) actor[0])[12] << 3, ((int[]) actor[0])[13] << 3);
                                }
                            } else {
                                int playerSpeedX;
                                Object[] mover;
                                int speedX;
                                // Predicts the player's x one tick ahead (x + vx >> 8). If that
                                // lies inside the actor's box horizontally, horizontal speed is
                                // zeroed so the actor drops straight down.
                                if (Actor.isBetween(((int[]) Actor.player[0])[7] + ((playerSpeedX = ((int[]) Actor.player[0])[12]) >> 8),
                                        ((int[]) actor[8])[0], ((int[]) actor[8])[2])) {
                                    mover = actor;
                                    speedX = 0;
                                    Actor.setVelocityX(mover, speedX);
                                } else if (Math.abs(((int[]) actor[0])[12]) < 6) {
                                    mover = actor;
                                    speedX = ((int[]) actor[0])[7] > ((int[]) Actor.player[0])[7] ? -1536 : 1536;
                                    Actor.setVelocityX(mover, speedX);
                                }
                            }
                            // Contact takes priority over landing: the player gets event 1003 with
                            // 125 and this actor as the source, then the actor halts and enters
                            // 115.
                            if (Actor.intersects((int[]) actor[8], (int[]) Actor.player[8])) {
                                Actor.sendEvent(Actor.player, 1003, 125, 0, 0, actor);
                                Actor.haltMotion(actor);
                                Actor.setState(actor, 115);
                                break;
                            }
                            if (Actor.hasLanded(actor)) {
                                Actor.snapToGround(actor);
                                Actor.haltMotion(actor);
                                Actor.setState(actor, 115);
                            }
                            break;
                        case 1003:
                            // State 1003 is entered from 1000 by a hit, which sets the timer to 4.
                            // It lasts until the timer has counted down to 1, then the chase
                            // starts.
                            if (timer <= 1) {
                                Actor.setState(actor, 1002);
                            }
                            break;
                        default:
                            Actor.defaultUpdate(actor);
                            break;
                    }
                    break;
                }
            case 2:
                switch (((int[]) actor[0])[19]) {
                    case 115:
                        {
                            Object[] effect;
                            // On state 115 an effect is spawned and placed at the actor's vertical
                            // centre; the next event-0 tick moves the actor to 116.
                            Actor.setY(effect = Actor.spawnEffect(actor), Actor.centerY(actor));
                            break;
                        }
                    case 116:
                        Actor.remove(actor);
                        break;
                    case 1001:
                        Actor.playAnimationThen(actor, Actor.chaseAnimation, 1002);
                        break;
                    case 1002:
                        // The chase sets a downward speed of 2304, which is 9 units per tick after
                        // >> 8.
                        Actor.playAnimation(actor, Actor.chaseAnimation);
                        Actor.setVelocityY(actor, 2304);
                        // Only a damaged actor aims horizontally, with vx = deltaX * 2304 /
                        // (distance + 1); the + 1 keeps a zero distance from dividing by zero. The
                        // height is measured to the head of a player standing on the ground line.
                        // With deltaX 30 and a distance of 50 this gives 69120 / 51 = 1355.
                        if (Actor.getHealth(actor) < Actor.getMaxHealth(actor)) {
                            int height = ((int[]) actor[5])[3] - ((int[]) actor[8])[3]
                                    - (((int[]) Actor.player[8])[3] - ((int[]) Actor.player[8])[1]);
                            int deltaX = ((int[]) Actor.player[0])[7] - ((int[]) actor[0])[7];
                            Actor.setVelocityX(actor, deltaX * 2304 / (Actor.distance(deltaX, height) + 1));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1002:
            case 1005:
            case 1027:
                // Hit events 1002, 1005 and 1027 subtract Actor.lastDamage; reaching 0 or below
                // sends the actor to 115 whatever its state.
                Actor.addHealth(actor, -Actor.lastDamage);
                if (Actor.getHealth(actor) <= 0) {
                    Actor.setState(actor, 115);
                    break;
                }
                // A surviving hit sets a 4-tick timer. A waiting actor is woken through 1003,
                // which switches to 1002 once that timer has run down.
                Actor.setTimer(actor, 4);
                if (((int[]) actor[0])[19] == 1000) {
                    Actor.setState(actor, 1003);
                    break;
                }
                // A moving chaser that is not already slowed keeps one eighth of its speed (>> 3)
                // and sets bit 30, so further hits during the slowed period do not shrink it
                // again. The event-0 branch of 1002 restores the speed.
                if (!Actor.hasFlag(actor, 1073741824) && ((int[]) actor[0])[19] == 1002
                        && (((int[]) actor[0])[12] != 0 || ((int[]) actor[0])[13] != 0)) {
                    Actor.setFlag(actor, 1073741824);
                    Actor.setVelocity(actor, ((int[]) actor[0])[12] >> 3, ((int[]) actor[0])[13] >> 3);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Grabs the active player and swings it around the actor. State 0 waits for a grabbable target
     * in range. State 1 keeps two child actors following until the action input. State 2 waits for
     * the target's animation. State 4 moves the target on a circle until release. State 7 throws
     * it and waits before re-arming. Event 1 answers a query, event 2 runs one-off actions for the
     * current state, and event 0 runs the frame.
     */
    static boolean updateGrabber(Object[] actor, int event, int param) {
        Object[] target = World.activePlayer;
        int[] grabRect;
        (grabRect = Actor.tempRect)[0] = ((int[]) actor[6])[8] + ((int[]) actor[0])[7];
        grabRect[1] = ((int[]) actor[6])[9] + ((int[]) actor[0])[8];
        grabRect[2] = ((int[]) actor[6])[8] + ((int[]) actor[6])[6] + ((int[]) actor[0])[7];
        grabRect[3] = ((int[]) actor[6])[9] + ((int[]) actor[6])[7] + ((int[]) actor[0])[8];
        Actor.normalizeRect(grabRect);
        // Event 1 returns before any state work: param 1 asks whether the target has flag 1, and
        // every other param answers true.
        if (event == 1) {
            switch (param) {
                case 1:
                    return Actor.hasFlag(target, 1);
                default:
                    return true;
            }
        }
        if (event == 2) {
            switch (((int[]) actor[0])[19]) {
                case 1:
                    {
                        // Particle y starts 30 below the actor. When a bounds actor exists and the
                        // point at y + 15 lies outside its box, the particle is raised to y + 22.
                        int particleY = ((int[]) actor[0])[8] + 30;
                        if (World.boundsActor != null && !Actor.contains(((int[]) actor[0])[7], particleY - 15, (int[]) World.boundsActor[8])) {
                            particleY = ((int[]) actor[0])[8] + 22;
                        }
                        Actor.spawnParticle(actor, ((int[]) actor[0])[7], particleY, 14, 0);
                        Actor.spawnParticles(actor, ((int[]) actor[0])[7], ((int[]) actor[0])[8], 6, 8, 1);
                        break;
                    }
                case 2:
                    {
                        // setMode on the target can fail. On success the grab starts: sound 16
                        // plays and the target is switched to 196608 / 301 while keeping its
                        // current frame. On failure the grabber goes back to 0.
                        if (Actor.setMode(target, 196608, 300)) {
                            // Checked after the setMode call: a target in mode 196608 at substate
                            // 302 has its state cleared and animation 65 set; otherwise the
                            // grabber attaches itself.
                            if (((int[]) target[0])[18] == 196608 && Actor.getSubState(target) == 302) {
                                Actor.clearState(target);
                                Actor.setAnimation(target, 65);
                            } else {
                                Actor.attach(actor);
                            }
                            Actor.setModeAt(target, Actor.getFrame(target), 196608, 301);
                            World.playSound(16);
                            break;
                        }
                        Actor.setState(actor, 0);
                        break;
                    }
                case 4:
                    {
                        // Store swing angle, radius and angular speed
                        int angle = Physics.angleTo(((int[]) actor[0])[7], ((int[]) actor[0])[8], Actor.centerX(target), Actor.centerY(target));
                        ((int[]) actor[5])[0] = angle;
                        ((int[]) actor[5])[2] = ((int[]) target[0])[8] - ((int[]) actor[0])[8];
                        // The radius is the target's vertical offset from the actor. The angular
                        // speed is stored << 8: a target to the right swings with -swingSpeed, one
                        // to the left with +swingSpeed. Slot 5[3] holds the running angle,
                        // starting from 5[0].
                        int swingSpeed;
                        ((int[]) actor[5])[1] = (swingSpeed = ((int[]) target[0])[7] > ((int[]) actor[0])[7] ? -Tuning.swingSpeed : Tuning.swingSpeed) << 8;
                        ((int[]) actor[5])[3] = ((int[]) actor[5])[0];
                        // Input is held and the target stopped, then set to frame 60 of substate
                        // 301. State 4 swaps in animation 62 once frame 60 has finished.
                        Actor.holdInput();
                        Actor.startHold();
                        Actor.haltMotion(target);
                        Actor.setMode(target, 196608, 300);
                        Actor.setModeAt(target, 60, 196608, 301);
                        break;
                    }
                case 7:
                    {
                        // Throw the target away from the grabber
                        int fromX = ((int[]) actor[0])[7];
                        int fromY = ((int[]) actor[0])[8];
                        int targetX = Actor.centerX(target);
                        int targetY = Actor.centerY(target);
                        int toX = targetX;
                        int originY = fromY;
                        int originX = fromX;
                        // Speed 2560 is split along the grabber-to-target direction, each
                        // component being 2560 scaled by its delta over the length through
                        // FixedMath. A zero length yields a zero vector instead of a division by
                        // zero.
                        int throwSpeed = 2560;
                        // The result goes into the shared Actor.vectorBuffer and is read straight
                        // back below.
                        int[] vector = Actor.vectorBuffer;
                        int deltaX = toX - originX;
                        int deltaY = targetY - originY;
                        int length;
                        int[] result;
                        if ((length = Actor.distance(deltaX, deltaY)) == 0) {
                            vector[0] = 0;
                            vector[1] = 0;
                            result = vector;
                        } else {
                            int velocityX = FixedMath.div(FixedMath.mul(2560, deltaX), length);
                            int velocityY = FixedMath.div(FixedMath.mul(2560, deltaY), length);
                            vector[0] = velocityX;
                            vector[1] = velocityY;
                            result = vector;
                        }
                        int[] velocity = result;
                        // The vector is already in screen coordinates, where y grows downward, so
                        // it is used as it is.
                        Actor.setVelocity(target, velocity[0], velocity[1]);
                        Actor.setMode(target, 131072, 201);
                        break;
                    }
                default:
                    break;
            }
        }
        // Only event 0 goes on: event 1 has already returned, event 2 has finished its state
        // action, and every other code just returns true.
        if (event != 0) {
            return true;
        }
        // reachable comes from canInteract. A target is grabbable in mode 65536 unless its state
        // is 19, and in modes 131072 and 524288.
        boolean inRange = Actor.intersects(grabRect, (int[]) target[8]);
        boolean reachable = Actor.canInteract(actor, target);
        int grabbable = ((int[]) target[0])[18] == 65536 && ((int[]) target[0])[19] != 19 || ((int[]) target[0])[18] == 131072
                || ((int[]) target[0])[18] == 524288 ? 1 : 0;
        // A target already in mode 196608 at substate 302 counts as grabbable, and its canInteract
        // result is inverted.
        if (((int[]) target[0])[18] == 196608 && ((int[]) target[0])[19] == 302) {
            reachable = !reachable;
            grabbable = 1;
        }
        switch (((int[]) actor[0])[19]) {
            case 0:
                if (grabbable != 0 && inRange && reachable) {
                    Actor.setState(actor, 1);
                }
                break;
            case 1:
                {
                    // Children 0 and 1, when present, follow the actor; child 1 switches to
                    // animation 9 when its current animation is on its last frame.
                    Object[] firstChild;
                    if ((firstChild = Actor.getChild(actor, 0)) != null) {
                        Actor.follow(firstChild);
                    }
                    Object[] secondChild;
                    if ((secondChild = Actor.getChild(actor, 1)) != null) {
                        Actor.follow(secondChild);
                        Animation animation;
                        if ((animation = (Animation) secondChild[9]).frame == ((Animation) secondChild[9]).getFrameCount() - 1) {
                            Actor.setAnimation(secondChild, 9);
                        }
                    }
                    // Losing range or reachability drops back to 0. Staying in range only moves on
                    // when Actor.actionPressed is set.
                    if (inRange && reachable) {
                        if (Actor.actionPressed) {
                            Actor.setState(actor, 2);
                        }
                        break;
                    }
                    Actor.setState(actor, 0);
                    break;
                }
            case 2:
                {
                    // State 2 waits, while the target stays in mode 196608, for the target's
                    // animation to finish. If anything moves the target out of that mode, the grab
                    // is abandoned.
                    if (((int[]) target[0])[18] == 196608) {
                        if (Actor.isAnimationDone(target)) {
                            Actor.setState(actor, 4);
                        }
                        break;
                    }
                    Actor.setState(actor, 0);
                    break;
                }
            case 4:
                // The swing runs only while holdInput returns true; otherwise nothing happens this
                // tick and the state stays 4.
                if (Actor.holdInput()) {
                    Actor.updateHold();
                    if (Actor.getFrame(target) == 60 && Actor.isAnimationDone(target)) {
                        Actor.setAnimation(target, 62);
                    }
                    // Each tick the angle grows by the base speed (5[1] >> 8) plus field 21 times
                    // swingAccel / 3. That term is added when the target lacks state 1 and
                    // subtracted when it has it; field 21 is also compared with swingDuration in
                    // state 7.
                    int angularSpeed;
                    ((int[]) actor[5])[3] += ((angularSpeed = ((int[]) actor[5])[1]) >> 8)
                            + (!Actor.hasState(target, 1) ? ((int[]) actor[0])[21] * Tuning.swingAccel / 3 : -((int[]) actor[0])[21] * Tuning.swingAccel / 3);
                    // x = (r * sin(a) >> 8) + actor x and y = -(r * sin(quarterTurn - a) >> 8) +
                    // actor y, so sin(quarterTurn - a) serves as the cosine and the radius scales
                    // it before the shift.
                    int swingAngle = ((int[]) actor[5])[3];
                    int offsetX;
                    int offsetY;
                    // Place the target on the swing circle
                    Actor.setPosition(target, ((offsetX = ((int[]) actor[5])[2] * FixedMath.sin(swingAngle)) >> 8) + ((int[]) actor[0])[7],
                            -((offsetY = ((int[]) actor[5])[2] * FixedMath.sin(FixedMath.quarterTurn - swingAngle)) >> 8) + ((int[]) actor[0])[8]);
                    Physics.updateBounds(target, true);
                    // The swing continues while no direction or jump input is pressed and the
                    // angle has not passed the limit: below 300 degrees of FixedMath.fullTurn for
                    // a target without state 1, above 240 degrees for one with it.
                    if (!Actor.inputLeft && !Actor.inputRight && !Actor.inputJump && (swingAngle < 300 * FixedMath.fullTurn / 360 || Actor.hasState(target, 1))
                            && (swingAngle > 240 * FixedMath.fullTurn / 360 || !Actor.hasState(target, 1))) {
                        break;
                    }
                    // Release comes from any input or from crossing the limit. When it is the
                    // limit, the target is put back on the circle at exactly the limit angle,
                    // removing the overshoot of the last step.
                    int releaseAngle = !Actor.hasState(target, 1) ? 300 * FixedMath.fullTurn / 360 : 240 * FixedMath.fullTurn / 360;
                    if (!Actor.inputLeft && !Actor.inputRight && !Actor.inputJump) {
                        int releaseX;
                        int releaseY;
                        Actor.setPosition(target, ((releaseX = ((int[]) actor[5])[2] * FixedMath.sin(releaseAngle)) >> 8) + ((int[]) actor[0])[7],
                                -((releaseY = ((int[]) actor[5])[2] * FixedMath.sin(FixedMath.quarterTurn - releaseAngle)) >> 8) + ((int[]) actor[0])[8]);
                    }
                    // Either way the grabber moves to 7, whose event-2 branch throws the target.
                    Actor.setState(actor, 7);
                }
                break;
            case 7:
                // State 7 lasts until field 21 exceeds Tuning.swingDuration, then the grabber
                // re-arms in state 0.
                if (((int[]) actor[0])[21] > Tuning.swingDuration) {
                    Actor.setState(actor, 0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Picks the nearest actor that is in the view cone and has a clear line of sight. It stores
     * that actor in Actor.selectedTarget, locks on to it and copies its link to Actor.targetLink,
     * and appends every qualifying actor to Actor.targets. flipped = false inverts the facing used
     * for the cone.
     */
    static void findTarget(Object[] actor, boolean flipped) {
        Object[] locked;
        // Skips the search and leaves the existing lock when the player is not in mode 524288, aim
        // mode is off and the locked target has state 4096 or is inactive.
        if (((int[]) Actor.player[0])[18] != 524288 && !Actor.aimMode && Actor.lockedTarget != null && (Actor.hasState(locked = Actor.lockedTarget, 4096) || !Actor.isActive(Actor.lockedTarget))) {
            return;
        }
        // 35344 is 188 squared, but the first unobstructed candidate overwrites it whatever its
        // distance, so it does not limit the range.
        int bestDistance = 35344;
        Object[] best = null;
        int count = 0;
        Object[] candidate;
        // Actor.actors is scanned only up to its first null entry.
        for (int index = 0; index < Actor.actors.length && (candidate = Actor.actors[index]) != null; index++) {
            boolean targetable;
            if (targetable = Actor.isTargetable(candidate)) {
                int inCone = 1;
                boolean facingRight = Actor.isFacingRight(actor);
                if (!flipped) {
                    facingRight = !facingRight;
                }
                // A candidate behind the facing direction survives only when the eye-to-focus
                // angle is within 8 degrees of 270: 262 to 270 when facing right, 270 to 278 when
                // facing left. Candidates in front pass this test.
                if (facingRight && Actor.centerX(actor) > Actor.centerX(candidate)) {
                    int angle;
                    if ((angle = Actor.angleBetween(Actor.eyeX(actor), Actor.eyeY(actor), Physics.focusX(candidate), Actor.focusY(candidate))) < 262 * FixedMath.fullTurn / 360
                            || angle > 270 * FixedMath.fullTurn / 360) {
                        inCone = 0;
                    }
                } else {
                    int angle;
                    if (!facingRight && Actor.centerX(actor) < Actor.centerX(candidate) && ((angle = Actor.angleBetween(Actor.eyeX(actor), Actor.eyeY(actor), Physics.focusX(candidate), Actor.focusY(candidate)))
                            > 278 * FixedMath.fullTurn / 360 || angle < 270 * FixedMath.fullTurn / 360)) {
                        inCone = 0;
                    }
                }
                // In mode 524288 the cone is narrowed further: the candidate must pass canSee and
                // lie within 45 degrees of 0 when facing right, or between 135 and 225 degrees
                // when facing left.
                if (((int[]) Actor.player[0])[18] == 524288) {
                    if (Actor.canSee(actor, candidate)) {
                        int angle = Actor.angleBetween(Actor.eyeX(actor), Actor.eyeY(actor), Physics.focusX(candidate), Actor.focusY(candidate));
                        if (facingRight && angle < 315 * FixedMath.fullTurn / 360 && angle > 45 * FixedMath.fullTurn / 360) {
                            inCone = 0;
                        }
                        if (!facingRight && (angle < 135 * FixedMath.fullTurn / 360 || angle > 225 * FixedMath.fullTurn / 360)) {
                            inCone = 0;
                        }
                    } else {
                        inCone = 0;
                    }
                }
                // A rejected candidate has the link at slotIndex(field 5, 2) of its slot 7
                // cleared, so no stale link remains.
                if (inCone == 0) {
                    int slot = Physics.slotIndex(((int[]) candidate[0])[5], 2);
                    if (((Object[][]) candidate[7])[slot] != null) {
                        ((Object[][]) candidate[7])[slot] = null;
                    }
                } else {
                    // Inside reach test 7, visibility is isVisible on the candidate's box
                    // (isVisibleWide in mode 524288). Outside it, reach test 8 with the squared
                    // distance decides.
                    boolean inReach = Physics.testReach(candidate, 7, -1, -1);
                    int deltaX = Actor.centerX(candidate) - Actor.centerX(actor);
                    int deltaY = Actor.centerY(candidate) - Actor.centerY(actor);
                    int distanceSquared = deltaX * deltaX + deltaY * deltaY;
                    int checkWalls = 1;
                    boolean visible = inReach ? ((int[]) Actor.player[0])[18] != 524288 ? Actor.isVisible((int[]) candidate[8]) : Actor.isVisibleWide((int[]) candidate[8])
                            : !inReach && Physics.testReach(candidate, 8, distanceSquared, -1);
                    // targetingOptions of -1 means no overrides. Bit 2 makes every distance -100,
                    // so the first unobstructed candidate stays best. Bit 4 exempts blocking tiles
                    // that overlap the candidate itself.
                    if (Actor.targetingOptions != -1) {
                        if ((Actor.targetingOptions & 2) != 0) {
                            distanceSquared = -100;
                        }
                        if ((Actor.targetingOptions & 4) != 0) {
                            checkWalls = 0;
                        }
                    }
                    if (!visible) {
                        int slot = Physics.slotIndex(((int[]) candidate[0])[5], 2);
                        if (((Object[][]) candidate[7])[slot] != null) {
                            ((Object[][]) candidate[7])[slot] = null;
                        }
                    } else if (Actor.isActive(candidate)) {
                        int obstructed = 0;
                        // Walk the tiles on the line of sight; packed as column << 16 | row
                        int[] tiles = LineOfSight.traceLine(Actor.eyeX(actor), Actor.eyeY(actor), Physics.focusX(candidate), Actor.focusY(candidate));
                        // tiles[0] holds the count of traced tiles, and the entries start at index
                        // 1.
                        for (int tileIndex = 1; tileIndex <= tiles[0]; tileIndex++) {
                            int column = tiles[tileIndex] >> 16;
                            int row = tiles[tileIndex] & 0xffff;
                            int rowCopy = row;
                            int columnCopy = column;
                            // Tile ids below 20 let sight through, except that in mode 524288 id 1
                            // also blocks.
                            if (World.getTile(column, rowCopy) < 20) {
                                if (((int[]) Actor.player[0])[18] != 524288) {
                                    continue;
                                }
                                int rowCheck = row;
                                int columnCheck = column;
                                if (World.getTile(column, rowCheck) != 1) {
                                    continue;
                                }
                            }
                            // With walls checked, any blocking tile obstructs. With bit 4 set, a
                            // blocking tile obstructs only when its centre (column * 20 + 10, row
                            // * 20 + 10) lies outside the candidate's box.
                            if (checkWalls != 0 || !Actor.contains(column * 20 + 10, row * 20 + 10, (int[]) candidate[8])) {
                                obstructed = 1;
                                break;
                            }
                        }
                        if (obstructed == 0) {
                            // Ties keep the earlier candidate, because only a strictly smaller
                            // distance replaces the best.
                            if (best == null) {
                                best = candidate;
                                bestDistance = distanceSquared;
                            } else if (distanceSquared < bestDistance) {
                                best = candidate;
                                bestDistance = distanceSquared;
                            }
                            Actor.targets[count++] = candidate;
                        }
                    }
                }
            }
        }
        // selectedTarget is overwritten on every search that is not skipped, with null when
        // nothing qualified, which also clears targetLink.
        Actor.selectedTarget = best;
        if (best != null) {
            Actor.lockOn(actor, best, true);
            int slot = Physics.slotIndex(((int[]) Actor.selectedTarget[0])[5], 2);
            Actor.targetLink = ((Object[][]) best[7])[slot];
            return;
        }
        Actor.targetLink = null;
    }

    /**
     * Links the active player to a platform through both actors' slot 7: slotIndex(field 5, 4) on
     * the platform and slotIndex(field 5, 3) on the rider. An unlinked rider can land on top
     * (canStand) or hang on a side edge (canHang); when neither applies and canDrop is set, the
     * platform detaches itself. A linked rider moves with the platform and is unlinked once the
     * boxes separate.
     */
    static void updatePlatform(Object[] platform, boolean canStand, boolean canHang, boolean canDrop, int flags) {
        Object[] rider = World.activePlayer;
        Object[][] links = (Object[][]) platform[7];
        int facing = ((int[]) platform[0])[5];
        int slotCount = 4;
        int facingCopy = facing;
        Object[] linked;
        // carrying is 1 only when the platform's slot already holds the rider. It is fixed for the
        // whole call, so a rider linked during this call is not moved until the next one.
        int carrying = (linked = links[0 + Physics.slotIndex(facing, slotCount)]) == rider ? 1 : 0;
        int riderState = ((int[]) rider[0])[19];
        // The rider's x shifts by the difference between the platform's fields 7 and 0.
        if (carrying != 0) {
            // Move the rider along with the platform
            Actor.setX(rider, ((int[]) platform[0])[7] - ((int[]) platform[0])[0] + ((int[]) rider[0])[7]);
            // Vertical carry applies only to a platform with field 5 equal to 6 and flag 1, when
            // the rider has no vertical speed and the platform's field 8 exceeds field 1; the
            // rider then follows by that same difference.
            if (((int[]) platform[0])[5] == 6 && Actor.hasFlag(platform, 1) && ((int[]) rider[0])[13] == 0
                    && ((int[]) platform[0])[8] > ((int[]) platform[0])[1]) {
                Actor.setY(rider, ((int[]) platform[0])[8] - ((int[]) platform[0])[1] + ((int[]) rider[0])[8]);
            }
        }
        if (carrying == 0) {
            int landed = 0;
            int hanging = 0;
            boolean dropped = false;
            int[] riderRect;
            (riderRect = Actor.hitRect)[0] = ((int[]) rider[8])[0];
            riderRect[1] = ((int[]) rider[8])[1];
            riderRect[2] = ((int[]) rider[8])[2];
            riderRect[3] = ((int[]) rider[8])[3];
            // Landing needs canStand, a rider that is not hanging, overlapping boxes, and the
            // platform's top edge inside the rider's vertical span.
            if (canStand && !Actor.isHanging(riderState) && Actor.intersects(riderRect, (int[]) platform[8]) && ((int[]) platform[8])[1] >= riderRect[1] && ((int[]) platform[8])[1] <= riderRect[3]) {
                landed = 1;
            }
            if (landed == 0) {
                int[] hangRect;
                (hangRect = Actor.hitRect)[0] = ((int[]) rider[8])[0] - 10;
                hangRect[1] = ((int[]) rider[8])[1] - 20;
                hangRect[2] = ((int[]) rider[8])[2] + 10;
                hangRect[3] = ((int[]) rider[8])[3] - 20;
                // Hanging needs canHang and a rider that is moving horizontally or already
                // hanging. The platform top must lie within the hang box, and the rider's x must
                // sit before the near edge in its facing direction: the left edge when facing
                // right, the right edge when facing left.
                if (canHang && (((int[]) rider[0])[12] != 0 || Actor.isHanging(riderState)) && Actor.intersects(hangRect, (int[]) platform[8])
                        && ((int[]) platform[8])[1] >= hangRect[1] && ((int[]) platform[8])[1] <= hangRect[3] && (Actor.isFacingRight(rider)
                        && ((int[]) rider[0])[7] < ((int[]) platform[8])[0]
                        || Actor.isFacingLeft(rider) && ((int[]) rider[0])[7] > ((int[]) platform[8])[2])) {
                    hanging = 1;
                }
            }
            // dropped is considered only when neither landing nor hanging applies.
            if (landed == 0 && hanging == 0) {
                dropped = canDrop;
            }
            if (landed != 0) {
                Object[][] platformLinks = (Object[][]) platform[7];
                int platformFacing = ((int[]) platform[0])[5];
                int platformSlots = 4;
                int platformFacingCopy = platformFacing;
                // Both links are set: the platform slot makes carrying true on the next call, and
                // the rider slot names this platform.
                platformLinks[0 + Physics.slotIndex(platformFacing, platformSlots)] = rider;
                Object[][] riderLinks = (Object[][]) rider[7];
                int riderFacing = ((int[]) rider[0])[5];
                int riderSlots = 3;
                int riderFacingCopy = riderFacing;
                riderLinks[0 + Physics.slotIndex(riderFacing, riderSlots)] = platform;
                // A rider in mode 196608 is released from its grab instead of getting a ground
                // mode. Otherwise state 203 becomes mode 65536 state 4, and any other state
                // becomes state 0.
                if (((int[]) rider[0])[18] != 196608) {
                    if (((int[]) rider[0])[19] == 203) {
                        Actor.setMode(rider, 65536, 4);
                    } else {
                        Actor.setMode(rider, 65536, 0);
                    }
                } else {
                    Actor.releaseGrab(rider);
                }
                // New y = y - bottom + platform top + 3. For y 100, bottom 120 and top 150 that is
                // 133, a move of 33 that puts the bottom 3 below the top, at 153.
                Actor.setY(rider, ((int[]) rider[0])[8] - ((int[]) rider[8])[3] + ((int[]) platform[8])[1] + 3);
            } else if (hanging != 0) {
                Object[][] platformLinks = (Object[][]) platform[7];
                int platformFacing = ((int[]) platform[0])[5];
                int platformSlots = 4;
                int platformFacingCopy = platformFacing;
                platformLinks[0 + Physics.slotIndex(platformFacing, platformSlots)] = rider;
                Object[][] riderLinks = (Object[][]) rider[7];
                int riderFacing = ((int[]) rider[0])[5];
                int riderSlots = 3;
                int riderFacingCopy = riderFacing;
                riderLinks[0 + Physics.slotIndex(riderFacing, riderSlots)] = platform;
                // The hanging rider is placed 1 unit inside the near edge with its top 1 below the
                // platform top, then stopped and set to mode 65536 state 5.
                Actor.setX(rider, Actor.isFacingRight(rider) ? ((int[]) platform[8])[0] + 1 : ((int[]) platform[8])[2] - 1);
                Actor.setVerticalSpan(rider, ((int[]) platform[8])[1] + 1, ((int[]) rider[8])[3]);
                Actor.haltMotion(rider);
                Actor.setMode(rider, 65536, 5);
            } else if (dropped) {
                int unusedFlag = 0;
                Object[] self = platform;
                // The drop calls detach on the platform itself, not on the rider.
                Actor.detach(platform, false, true);
            }
        } else if (carrying != 0) {
            // Reached only when carrying is set, since the branch above covers carrying == 0.
            if (canStand && Actor.intersects((int[]) rider[8], (int[]) platform[8])) {
                // The rider side is relinked only when the rider has no carrier; a rider moving
                // downward (vy > 0) is then reset to mode 65536 state 0.
                if (Actor.getCarrier(rider) == null) {
                    Object[][] riderLinks = (Object[][]) rider[7];
                    int riderFacing = ((int[]) rider[0])[5];
                    int riderSlots = 3;
                    int riderFacingCopy = riderFacing;
                    riderLinks[0 + Physics.slotIndex(riderFacing, riderSlots)] = platform;
                    Object[][] platformLinks = (Object[][]) platform[7];
                    int platformFacing = ((int[]) platform[0])[5];
                    int platformSlots = 4;
                    int platformFacingCopy = platformFacing;
                    // The platform slot holds the rider again, so carrying stays set next tick.
                    platformLinks[0 + Physics.slotIndex(platformFacing, platformSlots)] = rider;
                    if (((int[]) rider[0])[13] > 0) {
                        Actor.setMode(rider, 65536, 0);
                    }
                }
                // A hanging rider, or one in state 5, is not snapped onto the top and clears
                // Actor.playerOnPlatform; otherwise the same +3 snap as landing is applied.
                if (!Actor.isHanging(riderState) && ((int[]) rider[0])[19] != 5) {
                    Actor.playerOnPlatform = true;
                    Actor.setY(rider, ((int[]) rider[0])[8] - ((int[]) rider[8])[3] + ((int[]) platform[8])[1] + 3);
                } else {
                    Actor.playerOnPlatform = false;
                }
            } else {
                // When the boxes no longer overlap or canStand is off, the platform slot is
                // cleared. The rider slot is cleared only if it still points at this platform, so
                // a link to another platform survives.
                Object[][] platformLinks = (Object[][]) platform[7];
                int platformFacing = ((int[]) platform[0])[5];
                int platformSlots = 4;
                int platformFacingCopy = platformFacing;
                platformLinks[0 + Physics.slotIndex(platformFacing, platformSlots)] = null;
                if (Actor.getCarrier(rider) == platform) {
                    Object[][] riderLinks = (Object[][]) rider[7];
                    int riderFacing = ((int[]) rider[0])[5];
                    int riderSlots = 3;
                    int riderFacingCopy = riderFacing;
                    riderLinks[0 + Physics.slotIndex(riderFacing, riderSlots)] = null;
                    Actor.playerOnPlatform = false;
                }
            }
        }
        // Independent of linking: when Actor.player's x is within half the platform's box width of
        // the platform's x, and its y is at most 160 above the platform's y, the platform top goes
        // into player slot 5 index 11. A 60-wide platform accepts x up to 30 either side.
        if (((int[]) Actor.player[0])[7] >= ((int[]) platform[0])[7] - (((int[]) platform[8])[2] - ((int[]) platform[8])[0] >> 1)
                && ((int[]) Actor.player[0])[7] <= ((int[]) platform[0])[7] + (((int[]) platform[8])[2] - ((int[]) platform[8])[0] >> 1)
                && ((int[]) Actor.player[0])[8] <= ((int[]) platform[0])[8] && ((int[]) Actor.player[0])[8] >= ((int[]) platform[0])[8] - 160) {
            ((int[]) Actor.player[5])[11] = ((int[]) platform[8])[1];
        }
    }

    /**
     * Swaps tiles in the actor's row. Event -1 saves the four tiles from column x/20 - 1 to x/20 +
     * 2 into slot 5. Entering state 2 sets them to 0, and events -2 and 9 write the saved values
     * back. Stepping on the actor (state 1) freezes the player until the animation ends; state 4
     * then launches the player and state 5 waits for the fall to end.
     */
    public static boolean updateTrapdoor(Object[] actor, int event) {
        switch (event) {
            // -2 resets the animation and falls through into 9 to restore the tiles.
            case -2:
                Actor.setAnimation(actor, 8);
            case 9:
                // Restore the saved tiles under the trapdoor
                World.setTile(((int[]) actor[0])[7] / 20 - 1, ((int[]) actor[0])[8] / 20, ((int[]) actor[5])[0]);
                World.setTile(((int[]) actor[0])[7] / 20, ((int[]) actor[0])[8] / 20, ((int[]) actor[5])[1]);
                World.setTile(((int[]) actor[0])[7] / 20 + 1, ((int[]) actor[0])[8] / 20, ((int[]) actor[5])[2]);
                World.setTile(((int[]) actor[0])[7] / 20 + 2, ((int[]) actor[0])[8] / 20, ((int[]) actor[5])[3]);
                break;
            // The tiles are saved in the same order the restore writes them: 5[0] to 5[3] map to
            // columns x/20 - 1 to x/20 + 2 of row y/20.
            case -1:
                ((int[]) actor[0])[9] = 50;
                ((int[]) actor[5])[0] = World.getTile(((int[]) actor[0])[7] / 20 - 1, ((int[]) actor[0])[8] / 20);
                ((int[]) actor[5])[1] = World.getTile(((int[]) actor[0])[7] / 20, ((int[]) actor[0])[8] / 20);
                ((int[]) actor[5])[2] = World.getTile(((int[]) actor[0])[7] / 20 + 1, ((int[]) actor[0])[8] / 20);
                ((int[]) actor[5])[3] = World.getTile(((int[]) actor[0])[7] / 20 + 2, ((int[]) actor[0])[8] / 20);
                Actor.setAnimation(actor, 8);
                Actor.enableFeature(actor, 32768);
                break;
            case 0:
                switch (((int[]) actor[0])[19]) {
                    case 0:
                        // Triggers when the player overlaps, has no vertical speed, is not in
                        // state 5, and has its bottom above this actor's bottom rather than
                        // entering from below.
                        if (Actor.intersects((int[]) actor[8], (int[]) Actor.player[8]) && ((int[]) Actor.player[0])[13] == 0
                                && ((int[]) Actor.player[0])[19] != 5 && ((int[]) Actor.player[8])[3] < ((int[]) actor[8])[3]) {
                            Actor.setState(actor, 1);
                        }
                        // A trigger actor with flag 4, with this actor lower than floorLevel +
                        // fallMargin, sends it to 2, which clears its tiles. Both checks run in
                        // the same tick, so this one wins when both hold.
                        if (Actor.hasFlag(World.triggerActor, 4) && ((int[]) actor[0])[8] > World.floorLevel + Tuning.fallMargin) {
                            Actor.setState(actor, 2);
                            Actor.sendMessage(actor, 4, 3);
                        }
                        break;
                    case 1:
                        // State 1 freezes the player (input held, velocity zeroed) until the
                        // animation ends. When the player is in mode 458752, nothing happens.
                        if (((int[]) Actor.player[0])[18] != 458752) {
                            Actor.holdInput();
                            Actor.setVelocityX(Actor.player, 0);
                            Actor.setVelocityY(Actor.player, 0);
                            if (Actor.isAnimationDone(actor)) {
                                Actor.setState(actor, 4);
                            }
                        }
                        break;
                    case 2:
                        Actor.defaultUpdate(actor);
                        break;
                    case 3:
                        Actor.remove(actor);
                        break;
                    case 4:
                        // Acts only while the player is in mode 131072, which the state-4 action
                        // of event 2 sets. A non-negative vy gets jumpSpeed and ends in 5. A
                        // negative vy has the jump reset and gets jumpSpeed, or jumpSpeed * 169 /
                        // 100 (1690 for 1000) when adding that amount would still leave vy
                        // negative.
                        if (((int[]) Actor.player[0])[18] == 131072) {
                            if (((int[]) Actor.player[0])[13] >= 0) {
                                Actor.applyVelocity(Actor.player, 0, Actor.jumpSpeed);
                                Actor.setState(actor, 5);
                            } else {
                                Actor.resetJump();
                                if (((int[]) Actor.player[0])[13] + Actor.jumpSpeed * 169 / 100 >= 0) {
                                    Actor.applyVelocity(Actor.player, 0, Actor.jumpSpeed);
                                } else {
                                    Actor.applyVelocity(Actor.player, 0, Actor.jumpSpeed * 169 / 100);
                                }
                            }
                        }
                        break;
                    case 5:
                        {
                            // State 5 zeroes horizontal speed while the player is falling in mode
                            // 131072, and re-arms to state 0 once that stops.
                            if (((int[]) Actor.player[0])[13] > 0 && ((int[]) Actor.player[0])[18] == 131072) {
                                Actor.setVelocityX(Actor.player, 0);
                                break;
                            }
                            Actor.setState(actor, 0);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 2:
                switch (((int[]) actor[0])[19]) {
                    case 0:
                        Actor.setAnimation(actor, 8);
                        break;
                    case 1:
                        {
                            // State 1 sends message 9 with 0 and holds input; the effect on the
                            // player is skipped in mode 458752.
                            Actor.sendMessage(actor, 9, 0);
                            Actor.holdInput();
                            if (((int[]) Actor.player[0])[18] != 458752) {
                                Actor.startEffect(Actor.player, 11, -86065491);
                            }
                            break;
                        }
                    // State 2 zeroes the same four tiles that were saved at setup, so events -2
                    // and 9 can put them back.
                    case 2:
                        {
                            World.setTile(((int[]) actor[0])[7] / 20 - 1, ((int[]) actor[0])[8] / 20, 0);
                            World.setTile(((int[]) actor[0])[7] / 20, ((int[]) actor[0])[8] / 20, 0);
                            World.setTile(((int[]) actor[0])[7] / 20 + 1, ((int[]) actor[0])[8] / 20, 0);
                            World.setTile(((int[]) actor[0])[7] / 20 + 2, ((int[]) actor[0])[8] / 20, 0);
                            Actor.spawnEffect(actor);
                            Actor.sendMessage(actor, 4, 3);
                            break;
                        }
                    case 3:
                        Actor.setAnimation(actor, 5);
                        Actor.remove(actor);
                        break;
                    case 4:
                        {
                            Actor.resetJump();
                            World.playSound(15);
                            Actor.setMode(Actor.player, 131072, 200);
                            int launch;
                            // Launch speed is spawn parameter 6[6] times 1.38, shifted up by 8
                            // bits: 10 gives (1380 << 8) / 100 = 3532. jumpSpeed * 169 / 100 is
                            // then applied on top.
                            Actor.setVelocityY(Actor.player, ((launch = ((int[]) actor[6])[6] * 138) << 8) / 100);
                            Actor.applyVelocity(Actor.player, 0, Actor.jumpSpeed * 169 / 100);
                            Actor.setAnimation(actor, 8);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 6:
                // Event 6 moves to state 2 when the actor is on frame 4.
                if (Actor.getFrame(actor) == 4) {
                    Actor.setState(actor, 2);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handles a crate-like actor. A nonzero 6[6] passes the event to updateMovingPart first, and
     * if that reports handled, the state logic below is skipped. For event 0, the countdown, the
     * 10-unit fall step and the contact event run before that check.
     */
    public static boolean updateCrate(Object[] actor, int event, int param, int extra) {
        boolean handled = false;
        if (((int[]) actor[6])[6] != 0) {
            // The speed argument is 2048 for variant 2 in mode 65536, and 1024 otherwise.
            handled = Actor.updateMovingPart(actor, event, extra, Actor.partTable, Actor.partOffsets, ((int[]) actor[6])[6] == 2 && ((int[]) actor[0])[18] == 65536 ? 2048 : 1024);
        }
        int timer = Actor.getTimer(actor);
        switch (event) {
            case 0:
                if (Actor.isActive(actor) && timer > 0) {
                    Actor.setTimer(actor, timer - 1);
                }
                // The crate moves unless it is grounded with a solid tile 10 below its centre, or
                // linked in slot 0 to an actor whose field 5 is 6. When the tile 10 below is solid
                // it snaps to the ground; otherwise it steps down 10.
                if ((!Actor.isGrounded(actor) || !Physics.isSolid(Actor.tileAt(Actor.centerX(actor), ((int[]) actor[0])[8] + 10)))
                        && (((Object[][]) actor[7])[0] == null || ((int[]) ((Object[][]) actor[7])[0][0])[5] != 6)) {
                    if (Physics.isSolid(Actor.tileAt(Actor.centerX(actor), ((int[]) actor[0])[8] + 10))) {
                        Actor.snapToGround(actor);
                    } else {
                        Actor.setY(actor, ((int[]) actor[0])[8] + 10);
                    }
                }
                Physics.updateBounds(actor, true);
                // Touching the player sends event 1003 with 125, except in states 1 and 112 or
                // when inactive; state 1 has its own contact response below.
                if (Actor.isActive(actor) && ((int[]) actor[0])[19] != 112 && ((int[]) actor[0])[19] != 1
                        && Actor.intersects((int[]) actor[8], (int[]) Actor.player[8])) {
                    Actor.sendEvent(Actor.player, 1003, 125, 0, 0, actor);
                }
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        switch (event) {
            case -1:
                // -1: a positive 6[9] creates an actor into link slot 0, otherwise the crate is
                // placed on the ground. Variant 0 starts in state 1 with 100 hit points; others
                // start in state 2 with 600.
                if (((int[]) actor[6])[9] > 0) {
                    ((Object[][]) actor[7])[0] = Actor.create(((int[]) actor[6])[9]);
                } else {
                    Actor.snapToGround(actor);
                }
                Actor.enableFeature(actor, 32768);
                if (((int[]) actor[6])[6] == 0) {
                    Actor.setState(actor, 1);
                } else {
                    Actor.setState(actor, 2);
                }
                if (((int[]) actor[6])[6] != 0) {
                    Actor.setHitPoints(actor, 600);
                    break;
                }
                Actor.setHitPoints(actor, 100);
                break;
            case 0:
                switch (((int[]) actor[0])[19]) {
                    case 1:
                        {
                            // Follow the attached carrier, if any
                            if (((Object[][]) actor[7])[0] != null) {
                                // The crate adds the linked actor's shifts (field 7 minus 0, field
                                // 8 minus 1) to its own position.
                                Actor.setX(actor, ((int[]) ((Object[][]) actor[7])[0][0])[7]
                                        - ((int[]) ((Object[][]) actor[7])[0][0])[0] + ((int[]) actor[0])[7]);
                                Actor.setY(actor, ((int[]) ((Object[][]) actor[7])[0][0])[8]
                                        - ((int[]) ((Object[][]) actor[7])[0][0])[1] + ((int[]) actor[0])[8]);
                            }
                            int[] bounds = Actor.tempRect;
                            System.arraycopy((int[]) actor[8], 0, bounds, 0, 4);
                            // Contact in state 1 sends the crate to 115 and sends the player event
                            // 1006, pushing 1024 away from the crate's centre and -4352
                            // vertically; equal centres push +1024.
                            if (Actor.intersects(bounds, (int[]) Actor.player[8])) {
                                Actor.setState(actor, 115);
                                Actor.sendEvent(Actor.player, 1006, 125, Actor.centerX(actor) > Actor.centerX(Actor.player) ? -1024 : 1024, -4352, actor);
                            }
                            return true;
                        }
                    case 112:
                        // State 112 holds until the timer set by the hit runs out, then returns to
                        // mode 65536 state 1.
                        if (timer <= 0) {
                            Actor.setMode(actor, 65536, 1);
                        }
                        return true;
                    default:
                        Actor.defaultUpdate(actor);
                        return true;
                }
            case 2:
                switch (((int[]) actor[0])[19]) {
                    case 1:
                        Actor.setAnimation(actor, 0);
                        break;
                    case 112:
                        if (((int[]) actor[6])[6] == 2) {
                            Actor.setAnimationFrame(actor, 0, 0);
                        }
                        break;
                    case 115:
                        {
                            // 115 spawns an effect and removes the crate.
                            Actor.spawnEffect(actor);
                            Actor.remove(actor);
                            break;
                        }
                    default:
                        break;
                }
                return true;
            case 1002:
            case 1005:
            case 1017:
            case 1027:
                // Hit events, 1017 among them, subtract lastDamage, and death goes to 115. Variant
                // 2 enters 112, and every surviving hit sets an 8-tick timer.
                Actor.addHealth(actor, -Actor.lastDamage);
                if (Actor.getHealth(actor) <= 0) {
                    Actor.setState(actor, 115);
                    break;
                }
                if (((int[]) actor[6])[6] == 2) {
                    Actor.setMode(actor, 65536, 112);
                }
                Actor.setTimer(actor, 8);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Applies hit and pickup codes of 1000 and above to the given actor; lower codes return at
     * once. It reads Actor.lastAttacker, lastDamage and lastHitSource and shares
     * Actor.invulnerableTimer, which blocks damage while positive and is set to 16 by each
     * damaging hit.
     */
    static void handleHitEvent(Object[] actor, int event) {
        if (event < 1000) {
            return;
        }
        // Every code of 1000 or above dereferences Actor.lastAttacker, so it must be set first. An
        // attacker with field 5 equal to 3 is stored in link slot 1.
        if (((int[]) Actor.lastAttacker[0])[5] == 3) {
            ((Object[][]) actor[7])[1] = Actor.lastAttacker;
        }
        switch (event) {
            case 1003:
            case 1028:
                // Codes 1003 and 1028 damage only an actor in mode 393216, 196608 or 131072. In
                // any other mode they switch it, without damage, to state 6: in mode 524288 when
                // Actor.player is in that mode, otherwise in 65536.
                if (((int[]) actor[0])[18] != 393216 && ((int[]) actor[0])[18] != 196608 && ((int[]) actor[0])[18] != 131072) {
                    if (((int[]) Actor.player[0])[18] == 524288) {
                        Actor.setMode(actor, 524288, 6);
                        return;
                    }
                    Actor.setMode(actor, 65536, 6);
                    return;
                }
                // No damage while invulnerableTimer is positive. Death picks state 702 from mode
                // 196608 and 701 otherwise, and sound 41 and the effect also follow a non-fatal
                // hit.
                if (Actor.invulnerableTimer <= 0) {
                    Actor.invulnerableTimer = 16;
                    Actor.addHealth(actor, -Actor.lastDamage);
                    if (Actor.getHealth(actor) <= 0) {
                        if (((int[]) actor[0])[18] == 196608) {
                            Actor.setMode(actor, 458752, 702);
                        } else {
                            Actor.setMode(actor, 458752, 701);
                        }
                    }
                    World.playSound(41);
                    Object[] effect;
                    Actor.setMode(effect = Actor.spawn(-6, 0, 0), 6, -86065491);
                    return;
                }
                break;
            case 1006:
                {
                    // 1006 switches to mode 131072 state 205, or to state 6 in mode 524288 when
                    // the player is in that mode.
                    if (((int[]) Actor.player[0])[18] == 524288) {
                        Actor.setMode(actor, 524288, 6);
                        return;
                    }
                    Actor.setMode(actor, 131072, 205);
                    return;
                }
            case 1012:
                // 1012 only acts in state 10 with nonzero horizontal speed, where it sets field 21
                // to 2.
                if (((int[]) actor[0])[19] == 10 && ((int[]) actor[0])[12] != 0) {
                    ((int[]) actor[0])[21] = 2;
                    return;
                }
                break;
            case 1014:
                // Pickup codes map to collectItem bits: 1014 to 2, 1019 to 4 and 1020 to 8.
                Actor.collectItem(2);
                return;
            case 1019:
                Actor.collectItem(4);
                return;
            case 1020:
                Actor.collectItem(8);
                return;
            case 1025:
                // 1025 damages without the mode check. A survivor sends Actor.player message 3
                // carrying the player's current state.
                if (Actor.invulnerableTimer <= 0) {
                    Actor.invulnerableTimer = 16;
                    Actor.addHealth(actor, -Actor.lastDamage);
                    World.playSound(41);
                    if (Actor.getHealth(actor) <= 0) {
                        Actor.setMode(actor, 458752, 701);
                        return;
                    }
                    Actor.sendMessage(Actor.player, 3, ((int[]) Actor.player[0])[19]);
                    return;
                }
                break;
            // 1033 records a hit: the source goes in 5[36], the previous damage moves from 5[35]
            // to 5[38], and the new damage goes in 5[35]. 1034 shifts the same way but stores 0.
            case 1033:
                ((int[]) actor[5])[36] = Actor.lastHitSource;
                ((int[]) actor[5])[38] = ((int[]) actor[5])[35];
                ((int[]) actor[5])[35] = Actor.lastDamage;
                return;
            case 1034:
                ((int[]) actor[5])[38] = ((int[]) actor[5])[35];
                ((int[]) actor[5])[35] = 0;
                break;
            default:
                break;
        }
    }
}
