/**
 * Runs four state-machine handlers for level objects. Each object is an Object[] whose slot 0
 * holds live values (x at [7], y at [8], vertical speed at [13], sub-state at [19]), slot 5 holds
 * working variables, slot 6 holds placement parameters, slot 7 holds linked sprites and slot 8
 * holds a bounding box. updatePhase runs a vertical carrier the player rides and steers with up
 * and down. updateAction grabs the player and fires it along one of up to eight angles.
 * handleInput moves an object through screen-relative waypoints, and handleMove patrols or pauses
 * near the player. Each handler takes a phase or event code: -1 (with -2 or 4 in some handlers)
 * initialises from slot 6, 2 does per-sub-state setup, and 0 advances the sub-state machine. All
 * of them share static state in GameState and GameState2, such as the player record, the scratch
 * box and the busy and pending flags.
 */
public final class TurnController
{
	/**
	 * Keyed by phase. -1 snaps the carrier against nearby tiles and converts its travel offsets,
	 * 1022 and 1029 force sub-states 0 and 1, 2 does setup for the current sub-state, and 0 runs
	 * the per-frame machine: 1 waits for a rider, 2 reads up and down, 3 and 4 move, 5 and 6
	 * release, and 7 to 10 wait on GameState2 mode 27 and pan the view.
	 */
	public static boolean updatePhase(Object[] owner, int phase)
	{
		Object[] playerA = GameState2.playerState;
		// Both limits are read here, before phase -1 rewrites [6][7] and [6][9], and only phase 0
		// uses them. With home [6][2] = 400 and [6][7] = -120, the upper stop is 280.
		int upperLimit = ((int[])owner[6])[7] + ((int[])owner[6])[2];
		int lowerLimit = ((int[])owner[6])[9] + ((int[])owner[6])[2];

		if (phase == -1)
		{
			// Clearing lastBound lets the next phase-2 entry into sub-state 2 record a fresh
			// owner-minus-player y offset.
			GameState.lastBound = 0;
			if (GameState.getAnim(owner) == 7)
				GameState.setState(owner, 0);
			else
				GameState.setState(owner, 1);

			// A [6][3] of 2 or less marks the variant that carries an extra sprite in link slot 0.
			// The same test picks the marker animations and the per-frame pinning below.
			if (((int[])owner[6])[3] <= 2)
			{
				Object[] newSprite = GameState.createSprite(-5, new int[6], GameState2.spriteTable[18]);
				newSprite[6] = null;
				((int[])newSprite[0])[6] = -10;
				((int[])newSprite[0])[9] = 400;
				((Object[][])owner[7])[0] = newSprite;
			}

			// The probe starts at the box top and samples 20 pixels outside each side. A box
			// spanning x 100..140 is tested at x 80 and x 160.
			int scanY = ((int[])owner[8])[1];
			int rightX = ((int[])owner[8])[2] + 20;
			int leftX = ((int[])owner[8])[0] - 20;
			int placed = 0;

			// Look up to four tile rows down for a solid tile beside the box
			for (int i = 0; i < 4; i++)
			{
				// A tile type of 20 or more on either side ends the search. For a box top of 100,
				// scanY takes the values 100, 120, 140 and 160.
				if (GameState.getTileType(leftX, scanY) >= 20 || GameState.getTileType(rightX, scanY) >= 20)
				{
					// The hit row is passed to alignY, and the current y is then stored as the
					// home height [6][2] that all later travel is measured from.
					GameState.alignY(owner, GameState.toTile(scanY) - 3 - 1, ((int[])owner[8])[1]);
					((int[])owner[6])[2] = (((int[])owner[0])[8]);
					placed++;
					break;
				}
				else
					scanY += 20;
			}

			// With no hit in four rows, alignment falls back to the tile holding the box top.
			if (placed == 0)
			{
				GameState.alignY(owner, GameState.toTile(((int[])owner[8])[1]) - 1, ((int[])owner[8])[1]);
				((int[])owner[6])[2] = (((int[])owner[0])[8]);
			}
			// A non-zero [6][7] or [6][9] enables upward or downward travel. Each offset is
			// re-snapped through toTile and re-expressed relative to the new home, and a zero
			// offset stays zero, so that direction stays disabled.
			if (((int[])owner[6])[7] != 0)
				((int[])owner[6])[7] = (GameState.toTile(((int[])owner[6])[7] + ((int[])owner[6])[2]) - 1 + ((int[])owner[0])[8] - ((int[])owner[8])[1] - ((int[])owner[6])[2]);
			if (((int[])owner[6])[9] != 0)
				((int[])owner[6])[9] = (GameState.toTile(((int[])owner[6])[9] + ((int[])owner[6])[2]) - 1 + ((int[])owner[0])[8] - ((int[])owner[8])[1] - ((int[])owner[6])[2]);
		}
		// Events 1022 and 1029 set the sub-state directly and skip the rest of the method.
		if (phase == 1022)
		{
			GameState.setState(owner, 0);
			return true;
		}
		if (phase == 1029)
		{
			GameState.setState(owner, 1);
			return true;
		}
		if (phase == 2)
		{
			// The marker variant uses animations 0 to 2, and the other variant uses 4 to 6.
			boolean hasMarker = ((int[])owner[6])[3] <= 2;

			switch (((int[])owner[0])[19])
			{
				case 1:
					GameState.setAnim(owner, hasMarker ? 0 : 4);
					GameState.setSpeed(owner, 0);
					break;

				case 2:
				{
					// The offset is recorded only while lastBound is 0, which is the first ride
					// after initialisation.
					if (GameState.lastBound == 0)
						GameState.lastBound = (((int[])owner[0])[8] - (((int[])playerA[0])[8]));

					// Both link slots are cleared before the steer calls below. Their last
					// argument, 0 or 1, matches the indexes phase 0 later looks up with findSprite
					// and unlinks.
					GameState.setLink(owner, 0, null);
					GameState.setLink(owner, 1, null);

					// Upward steering is offered when upward travel is enabled and the carrier is
					// at home, or whenever it is below home. The point is 140 pixels up, clamped
					// to 10 pixels inside the view top.
					if (((((int[])owner[6])[7] != 0 && ((int[])owner[0])[8] == ((int[])owner[6])[2]) || ((int[])owner[0])[8] > ((int[])owner[6])[2]))
						GameState.steer(owner, ((int[])owner[0])[7], Math.max(((int[])owner[0])[8] - 140, GameState2.viewY + 10), 6, 0);

					// Downward steering aims 40 pixels lower, clamped to 15 pixels above the view
					// bottom.
					if (((((int[])owner[6])[9] != 0 && ((int[])owner[0])[8] == ((int[])owner[6])[2]) || ((int[])owner[0])[8] < ((int[])owner[6])[2]))
						GameState.steer(owner, ((int[])owner[0])[7], Math.min(((int[])owner[0])[8] + 40, GameState2.viewY + Config.viewHeight - 15), 12, 1);
					GameState.resetFlags();
					break;
				}

				case 4:
				{
					GameState2.pressKey(24);

					// Speed is 8.8 fixed point, as the >> 8 uses elsewhere show, so 3328 is 13
					// pixels per update. Its sign points toward the target. The lower target
					// [5][1] is checked first, and [5][0] only when [5][1] still holds the unset
					// value.
					if (((int[])owner[5])[1] != -86065491)
						GameState.setSpeed(owner, (((int[])owner[5])[1] < ((int[])owner[0])[8] ? -3328 : 3328));
					else
						if (((int[])owner[5])[0] != -86065491)
							GameState.setSpeed(owner, (((int[])owner[5])[0] < ((int[])owner[0])[8] ? -3328 : 3328));
					// Positive speed means downward, so the animation follows the chosen
					// direction.
					if (((int[])owner[0])[13] > 0)
						GameState.setAnim(owner, hasMarker ? 2 : 6);
					else
						GameState.setAnim(owner, hasMarker ? 1 : 5);
					{
						// The player gets riding animation 137 along with the carrier's speed and
						// y, so both move together. Phase-0 sub-state 5 waits for that animation
						// to end.
						GameState.steerFlag(GameState2.playerState, 65536, 0);
						GameState.setAnim(playerA, 137);
						GameState.setSpeed(GameState2.playerState, ((int[])owner[0])[13]);
						GameState.setPosition(playerA, ((int[])owner[0])[8]);
					}
					break;
				}

				case 5:
				{
					GameState2.pressKey(24);
					GameState.clearTarget();
					GameState.faceTarget(owner);
					GameState.steerAnimFlag(playerA, 138, 65536, 0);
					// Keeping the old y lets the rider be shifted by exactly the distance moveTo
					// snaps the carrier onto its target.
					int oldY = ((int[])owner[0])[8];

					if (((int[])owner[0])[13] < 0)
						GameState.moveTo(owner, ((int[])owner[0])[7], ((int[])owner[5])[0]);
					else
						GameState.moveTo(owner, ((int[])owner[0])[7], ((int[])owner[5])[1]);
					GameState.setSpeed(owner, 0);

					// The player is carried only when it is the entity in the link slot chosen by
					// getTableX. A snap from y 286 to 280 moves the player up 6 as well.
					if (((Object[][])owner[7])[0 + SpriteEngine.getTableX(((int[])owner[0])[5], 4)] == playerA)
					{
						GameState.setPosition(playerA, ((int[])playerA[0])[8] + ((int[])owner[0])[8] - oldY);
						GameState.setSpeed(playerA, 0);
					}
					break;
				}

				// Sub-states 7 and 9 set flag 256, and 8 and 10 clear it.
				case 7, 9:
					GameState.clearTarget();
					GameState.setFlag(owner, 256);
					break;

				case 10, 8:
				{
					GameState.clearTarget();
					GameState.clearFlag(owner, 256);

					int oldY = ((int[])owner[0])[8];
					int oldX = ((int[])owner[0])[7];
					int newX = ((int[])owner[0])[7];

					if (((int[])owner[0])[13] < 0)
					{

						// Going up, the new x is [6][1] plus [6][6]; going down, it is [6][1] plus
						// [6][8]. The offset is dropped when the target equals the home height.
						newX = (((((int[])owner[5])[0] == ((int[])owner[6])[2]) ? 0 : ((int[])owner[6])[6]) + ((int[])owner[6])[1]);
						// The y is placed 30 pixels short of the target on the approaching side.
						GameState.moveTo(owner, newX, ((int[])owner[5])[0] + 30);
					}

					if (((int[])owner[0])[13] > 0)
					{
						newX = (((((int[])owner[5])[1] == ((int[])owner[6])[2]) ? 0 : ((int[])owner[6])[8]) + ((int[])owner[6])[1]);
						GameState.moveTo(owner, newX, ((int[])owner[5])[1] - 30);
					}

					// The final y comes from the camera table box: its [1] plus 60 going down, or
					// its [3] minus 20 going up. The player is then translated by the carrier's dx
					// and dy, so it keeps its place.
					GameState.moveTo(owner, newX, (((int[])owner[0])[13] > 0 ? ((int[])GameState2.cameraTable[8])[1] + 30 + 30 : ((int[])GameState2.cameraTable[8])[3] - 30 + 10));
					GameState.moveTo(playerA, ((int[])playerA[0])[7] + ((int[])owner[0])[7] - oldX,
													 ((int[])playerA[0])[8] + ((int[])owner[0])[8] - oldY);
					SpriteEngine.setCamera(GameState2.cameraTable, 0, -1, -1);
					GameState.faceTarget(owner);
					return true;
				}
			}
		}
		if (phase != 0)
			return true;

		// Per-frame work starts by pinning the marker sprite to the carrier's position.
		if (((int[])owner[6])[3] <= 2)
			GameState.moveTo(((Object[][])owner[7])[0], ((int[])owner[0])[7], ((int[])owner[0])[8]);
		GameState.updateTrack(owner);

		// rider is whatever sits in the link slot selected by getTableX from [0][5]. A null value
		// means nobody is aboard.
		Object[] rider = ((Object[][])owner[7])[0 + SpriteEngine.getTableX(((int[])owner[0])[5], 4)];

		switch (((int[])owner[0])[19])
		{
			default:
				break;

			case 0:
				if (((int[])owner[6])[3] <= 2)
					GameState.setFlag(((Object[][])owner[7])[0], 128);
				break;

			case 1:
			{
				if (((int[])owner[6])[3] <= 2)
					GameState.clearFlag(((Object[][])owner[7])[0], 128);
				int dx, width;
				// The carrier boards when the player's x is closer to the carrier than the
				// player's own box width. A 30-wide box qualifies at dx 12 but not at dx 35.
				if (rider != null && Math.abs(dx = ((int[])playerA[0])[7] - ((int[])owner[0])[7]) < Math.abs(width = ((int[])playerA[8])[2] - ((int[])playerA[8])[0]))
					GameState.setState(owner, 2);
				break;
			}

			case 2:
			{
				// Leftover steering cues are unlinked, and both targets are reset to the value
				// that this block and phase 2 treat as unset.
				GameState.resetFlags();
				Object[] first;
				if ((first = GameState.findSprite(owner, 0)) != null)
					GameState.unlinkSprite(first);
				Object[] second;
				if ((second = GameState.findSprite(owner, 1)) != null)
					GameState.unlinkSprite(second);

				((int[])owner[5])[0] = -86065491;
				((int[])owner[5])[1] = -86065491;

				// On an up press below home, the target is home. From home or above, with upward
				// travel enabled, the target is upperLimit. With home 400 and upper 280, a press
				// at 500 targets 400, and the next press at 400 targets 280. Nothing is set while
				// the player's sub-state is 3.
				if (((int[])owner[0])[8] != upperLimit && GameState.upPressed && ((int[])playerA[0])[19] != 3)
					if (((int[])owner[0])[8] > ((int[])owner[6])[2])
						((int[])owner[5])[0] = (((int[])owner[6])[2]);
					else
						if (((int[])owner[6])[7] != 0 && ((int[])owner[0])[8] > upperLimit)
							((int[])owner[5])[0] = (upperLimit);
				// A down press works the same way through [5][1], home and lowerLimit.
				if (((int[])owner[0])[8] != lowerLimit && GameState.downPressed && ((int[])playerA[0])[19] != 3)
					if (((int[])owner[0])[8] < ((int[])owner[6])[2])
						((int[])owner[5])[1] = (((int[])owner[6])[2]);
					else
						if (((int[])owner[6])[9] != 0 && ((int[])owner[0])[8] < lowerLimit)
							((int[])owner[5])[1] = (lowerLimit);
				// Any target starts the ride: the player is put into 136 through steerAnimFlag and
				// aligned to the carrier's x. Sub-state 3 then waits for the player to go idle.
				// With no target and no rider, the carrier returns to waiting.
				if (((int[])owner[5])[1] != -86065491 || ((int[])owner[5])[0] != -86065491)
				{
					GameState.clearTarget();

					GameState.setState(owner, 3);
					GameState.pathStart(playerA);
					GameState.steerAnimFlag(playerA, 136, 300, 0);
					GameState.alignX(playerA, GameState.getX(owner), GameState.getX(playerA));
				}
				else if (rider == null)
					GameState.setState(owner, 1);
				break;
			}

			case 3:
			{
				GameState.clearTarget();
				// busy and pending are raised while waiting here, and sub-state 6 lowers busy when
				// control is released.
				GameState.busy = true;
				if (GameState.isIdle(playerA))
					GameState.setState(owner, 4);
				GameState.pending = true;
				break;
			}

			case 4:
			{
				GameState.lastSpeed = ((int[])owner[0])[13];
				GameState.busy = true;
				GameState.clearTarget();
				// While moving, the player's x and a box edge ([8][1] going up, [8][3] going down)
				// are given to reachedX. A hit switches GameState2 to mode 27 and the carrier to
				// sub-state 7.
				if (((int[])owner[0])[13] < 0)
				{
					if (GameState.reachedX(GameState.getX(playerA), ((int[])playerA[8])[1]))
					{
						GameState2.setMode(27);
						GameState.setState(owner, 7);
					}
					break;
				}
				else
				{
					if (((int[])owner[0])[13] > 0)
					{
						if (GameState.reachedX(GameState.getX(playerA), ((int[])playerA[8])[3]))
						{
							GameState2.setMode(27);
							GameState.setState(owner, 7);
						}
						break;
					}
					else
					{
						if (((int[])owner[0])[13] < 0 && ((int[])owner[0])[8] <= ((int[])owner[5])[0])
							GameState.setState(owner, 5);

						if (((int[])owner[0])[13] > 0 && ((int[])owner[0])[8] >= ((int[])owner[5])[1])
							GameState.setState(owner, 5);
					}
				}
				GameState.pending = true;
				break;
			}

			case 5:
			{
				GameState.clearTarget();
				if ((GameState.isBlocked(playerA) || GameState.getAnim(playerA) != 137))
					GameState.setState(owner, 6);
				break;
			}

			case 6:
			{
				GameState.busy = false;
				GameState.moveBy(GameState.getX(owner), GameState.getY(owner));
				GameState.releaseControl();
				GameState.setState(owner, 1);
				break;
			}

			case 7:
			{
				GameState.clearTarget();
				// Each frame that mode 27 persists, the view effect is restarted with the current
				// view origin. The carrier moves to 8 once the mode changes.
				if (GameState2.mode != 27)
					GameState.setState(owner, 8);
				else
					GameState2.start(GameState2.viewX, GameState2.viewY, 0, 4, 3);
				GameState.pending = true;
				break;
			}

			// Sub-state 8 pans the view to the player's y plus one update of carrier speed in
			// pixels. It then falls through into the checks below, where [19] is still 8.
			case 8:
				GameState.clearTarget();
				GameState2.moveView(GameState.getY(playerA) + ((((int[])owner[0])[13]) >> 8), 0);
			case 10:
				GameState.clearTarget();
				// In sub-state 10 the carrier stops at its target and goes to 5. In sub-state 8 it
				// waits on reachedX and then enters 9 with mode 27.
				if (((int[])owner[0])[13] < 0)
				{
					if (((int[])owner[0])[19] == 10)
					{
						if (((int[])owner[0])[8] <= ((int[])owner[5])[0])
							GameState.setState(owner, 5);
					}
					else
					{
						if (GameState.reachedX(GameState.getX(playerA), ((int[])playerA[8])[1]))
						{
							GameState2.setMode(27);
							GameState.setState(owner, 9);
						}
					}
				}
				if (((int[])owner[0])[13] > 0)
				{
					if (((int[])owner[0])[19] == 10)
					{
						if (((int[])owner[0])[8] >= ((int[])owner[5])[1])
							GameState.setState(owner, 5);
					}
					else
					{
						// Going down, the edge is pushed ahead by the player's own speed in
						// pixels, so a speed of 2560 adds 10.
						if (GameState.reachedX(GameState.getX(playerA), ((int[])playerA[8])[3] + ((((int[])playerA[0])[13]) >> 8)))
						{
							GameState2.setMode(27);
							GameState.setState(owner, 9);
						}

					}
				}
				break;

			case 9:
				GameState.clearTarget();
				if (GameState2.mode != 27)
					GameState.setState(owner, 10);
				else
					GameState2.start(GameState2.viewX, GameState2.viewY, 0, 4, 3);
				GameState.pending = true;
		}
		// Every phase-0 pass, including sub-states without a case, ends in this shared update.
		EntityStateController.updateState(owner, true, false, false, 0);

		return true;
	}

	/**
	 * Phase 1 answers query 1 with the player's flag 1 and any other query with true. Phases -1
	 * and -2 reset the launcher and create its optional sprite. Phase 2 sets up the current
	 * sub-state. Phase 0 runs capture (0 to 4), aiming (5) and launch (6 and 7).
	 */
	static boolean updateAction(Object[] owner, int phase, int query)
	{
		Object[] playerA = GameState2.playerState;
		// The scratch box is rebuilt on each call from offset [6][8],[6][9] and size [6][6],[6][7]
		// around the current position. With x 200, [6][8] = -16 and [6][6] = 32, it spans x
		// 184..216.
		GameState.box[0] = (((int[])owner[6])[8] + ((int[])owner[0])[7]);
		GameState.box[1] = (((int[])owner[6])[9] + ((int[])owner[0])[8]);
		GameState.box[2] = (((int[])owner[6])[8] + ((int[])owner[6])[6] + ((int[])owner[0])[7]);
		GameState.box[3] = ((int[])owner[6])[9] + ((int[])owner[6])[7] + ((int[])owner[0])[8];
		GameState.updateBox(GameState.box);

		if (phase == 1)
		{
			switch (query)
			{
				case 1:
					return GameState.checkFlag(playerA, 1);

				default:
					return true;
			}
		}
		if (phase == -1 || phase == -2)
		{
			GameState.setState(owner, 0);
			GameState.targetX = -1;
			GameState.targetY = -1;
			((Object[][])owner[7])[0 + SpriteEngine.getTableX(((int[])owner[0])[5], 5)] = GameState.createSpriteById(((int[])owner[6])[11]);
			if (((Object[][])owner[7])[0 + SpriteEngine.getTableX(((int[])owner[0])[5], 5)] != null)
				GameState.setFlag(owner, 32768);
		}
		else
			if (phase == 2)
			{
				// Animations 0-1 and 2-3 form two sets. The current set is kept, and sub-state 5
				// picks frame 1 or 2 within it.
				if (GameState.getAnim(owner) <= 1)
					GameState.setAnim(owner, ((int[])owner[0])[19] == 5 ? 1 : 0);
				else
					GameState.setAnim(owner, ((int[])owner[0])[19] == 5 ? 2 : 3);

				switch (((int[])owner[0])[19])
				{
					case 1:
					{
						GameState.steer(owner, ((int[])owner[0])[7], ((int[])owner[0])[8] + 30, 14, 0);
						GameState.steerBoth(owner, ((int[])owner[0])[7], ((int[])owner[0])[8], 6, 8, 1);
						break;
					}

					case 2:
					{
						GameState.clearTarget();
						// If steerFlag succeeds, the player is pulled in with its current
						// animation and key 16 is pressed. Otherwise the launcher drops back to
						// idle.
						if (GameState.steerFlag(playerA, 196608, 300))
						{
							GameState.resetSteer(owner);
							GameState.steerAnimFlag(playerA, GameState.getAnim(playerA), 196608, 301);
							GameState2.pressKey(16);
						}
						else
							GameState.setState(owner, 0);
						break;
					}

					case 4:
					{
						GameState.clearTarget();
						GameState.stop();
						GameState.pathStart(playerA);
						break;
					}

					case 5:
					{
						// Unless flag 1 is set, one marker is spawned per set bit of [6][10] in
						// link slots 0 to 7, with type 27 plus the bit index. For example, [6][10]
						// = 5 fills slots 0 and 2 with types 27 and 29.
						int bit = 1;

						if (!GameState.checkFlag(owner, 1))
							for (int i = 0; i < 8; i++)
							{
								if ((((int[])owner[6])[10] & bit) != 0)
								{
									Object[] attack = GameState.createSpriteAt(-5, ((int[])owner[0])[7], ((int[])owner[0])[8], i + 27, 0, GameState2.spriteTable[13]);
									((int[])attack[0])[9] = 400;
									((Object[][])owner[7])[i + 0 + 0] = attack;
								}
								bit <<= 1;
							}
						if (GameState.checkFlag(owner, 2))
							GameState.setAnim(playerA, 63);
						else
							GameState.setAnim(playerA, 64);

						int[] playerBox;

						// Because + binds tighter than >>, this is (left + right) >> 1, so a box
						// from 100 to 131 gives a centre of 115.
						int centerX = (playerBox = GameState.getBox(playerA, GameState.box, 0))[0] + playerBox[2] >> 1;
						int centerY = playerBox[1] + playerBox[3] >> 1;
						GameState.alignX(playerA, GameState.getX(owner), centerX);
						GameState.alignY(playerA, GameState.getY(owner), centerY);
						GameState.setSprite(GameState2.spriteData, playerA);
						break;
					}
				}
			}
		if (phase == 0)
		{
			int dirBits = ((int[])owner[6])[10];
			// grabbable accepts a player whose [0][18] is 65536 with a sub-state other than 19, or
			// whose [0][18] is 131072 or 524288.
			boolean touching = GameState.boxContains(GameState.box, ((int[])playerA[8]));
			boolean inRange = GameState.inRange(owner, playerA);
			boolean grabbable = (((int[])playerA[0])[18] == 65536 && (((int[])playerA[0])[19] != 19)
					|| ((int[])playerA[0])[18] == 131072 || ((int[])playerA[0])[18] == 524288);

			// A positive [6][11] moves the launcher through UnitController each frame, and
			// sub-state 5 then keeps the player centred on it.
			if (((int[])owner[6])[11] > 0)
				UnitController.moveUnitTo(owner, true, true);
			switch (((int[])owner[0])[19])
			{
				case 0:
				{
					// When the player's [0][18] is 65536, touching is enough. Otherwise inRange
					// must also hold.
					if (grabbable && touching && ((inRange) || ((int[])playerA[0])[18] == 65536))
					{
						GameState.setState(owner, 1);
						break;
					}
					else if (((int[])playerA[0])[19] == 304)
					{
						// A player in sub-state 304, the value this launcher gives it in sub-state
						// 6, is caught directly into sub-state 5. This needs the boxes to overlap
						// and the player's centre to lie within 45 of the launcher.
						int[] playerBox = GameState.getBox(playerA, GameState.box, 0);
						if (GameState.boxContains(((int[])owner[8]), ((int[])playerA[8])) && (GameState.distance(GameState.getX(owner) - (playerBox[0] + playerBox[2]) / 2,
																																	  GameState.getY(owner) - (playerBox[1] + playerBox[3]) / 2) <= 45))
						{
							// The player's facing is set from the sign of its x speed [0][12]
							// before it is pinned.
							if (((int[])playerA[0])[12] > 0)
								GameState.turnRight(playerA);
							else
								GameState.turnLeft(playerA);
							GameState.setState(owner, 5);
							GameState.steerFlag(playerA, 196608, 302);
							GameState.updateFrom(playerA, owner);
							GameState.updateTrack(playerA);

							int[] newBox = GameState.getBox(playerA, GameState.box, 0);
							if (GameState.checkFlag(owner, 2))
								GameState.setAnim(playerA, 63);
							else
								GameState.setAnim(playerA, 64);

							int centerX = newBox[0] + newBox[2] >> 1;
							int centerY = newBox[1] + newBox[3] >> 1;
							GameState.alignX(playerA, GameState.getX(owner), centerX);
							GameState.alignY(playerA, GameState.getY(owner), centerY);
						}
					}
					break;
				}

				case 1:
				{
					// Link slots 0 and 1 are moved onto the launcher and unlinked each frame. Slot
					// 1 switches to animation 9 once its Camera is on its last frame.
					Object[] linked = GameState.findSprite(owner, 0);
					GameState.moveTo(linked, ((int[])owner[0])[7], ((int[])owner[0])[8] + 30);
					if (linked != null)
						GameState.unlinkSprite(linked);

					linked = GameState.findSprite(owner, 1);
					GameState.moveTo(linked, ((int[])owner[0])[7], ((int[])owner[0])[8]);

					if (linked != null)
					{
						GameState.unlinkSprite(linked);

						Camera anim;
						if ((anim = (Camera)linked[9]).frame == (anim.frameCount() - 1))
							GameState.setAnim(linked, 9);
					}

					if ((touching && (inRange || ((int[])playerA[0])[18] == 65536)))
					{
						// A grab needs the action button and a player sub-state other than 9, 10
						// or 11. An out-of-range player first goes through updateFrom.
						if (GameState.actionPressed && (((int[])playerA[0])[19] != 10) && (((int[])playerA[0])[19] != 9)
								&& (((int[])playerA[0])[19] != 11))
						{
							if (!inRange)
								GameState.updateFrom(playerA, owner);
							GameState.setState(owner, 2);
						}
					}
					else
						GameState.setState(owner, 0);
					break;
				}

				case 2:
				{

					// Capture waits for a player in 196608 to be blocked, then starts the pull
					// with animation 60.
					if (((int[])playerA[0])[18] == 196608)
					{
						GameState.clearTarget();
						if (GameState.isBlocked(playerA))
						{
							GameState.setState(owner, 4);
							GameState.steerAnimFlag(playerA, 60, 196608, 301);
						}
					}
					else
						GameState.setState(owner, 0);
					break;
				}

				case 4:
				{
					// The pull runs only on frames where clearTarget returns true. moveStep uses
					// 8.8 fixed point at 3072 + 512 * [0][21]; with [0][21] = 2 that is 4096, or
					// 16 pixels per step toward the launcher.
					if (GameState.clearTarget())
					{
						if (GameState.getAnim(playerA) == 60 && GameState.isIdle(playerA))
						{
							GameState.setState(playerA, 301);
							GameState.setAnim(playerA, 62);
						}
						GameState.stop();

						int[] playerBox;
						int centerX = (playerBox = GameState.getBox(playerA, GameState.box, 0))[0] + playerBox[2] >> 1;
						int centerY = playerBox[1] + playerBox[3] >> 1;
						boolean reached = GameState.moveStep(playerA, GameState.getX(owner) << 8, GameState.getY(owner) << 8, 3072 + 512 * ((int[])owner[0])[21],
																	  centerX << 8, centerY << 8);
						if (reached)
						{
							GameState.steerFlag(playerA, 196608, 302);
							GameState.setState(owner, 5);
						}
					}
					break;
				}

				case 5:
				{
					// Aiming lasts while the player is in sub-state 302 or 305. Any other player
					// sub-state sends the launcher back to 0.
					if (((int[])playerA[0])[19] == 302 || ((int[])playerA[0])[19] == 305)
					{
						if (((int[])owner[6])[11] > 0)
						{
							int[] playerBox;
							int centerX = (playerBox = GameState.getBox(playerA, GameState.box, 0))[0] + playerBox[2] >> 1;
							int centerY = playerBox[1] + playerBox[3] >> 1;
							GameState.alignX(playerA, GameState.getX(owner), centerX);
							GameState.alignY(playerA, GameState.getY(owner), centerY);
						}
						int bit = 1;
						// Markers are unlinked only for enabled bits whose slot holds a sprite.
						if (!GameState.checkFlag(owner, 1))
							for (int i = 0; i < 8; i++)
							{
								if ((((int[])owner[6])[10] & bit) != 0 && ((Object[][])owner[7])[i + 0 + 0] != null)
									GameState.unlinkSprite(((Object[][])owner[7])[i + 0 + 0]);

								bit <<= 1;
							}

						// Pick the launch angle from the first enabled direction bit
						boolean launched = true;
						// Bits are tested in the order 1, 2, 4, 8, then a down press, then 32, 64
						// and 128. Each needs the action button and sets targetX to an angle in
						// Display.fullTurn units and targetY to the bit. Bit 16 has no angle. With
						// [6][10] = 66 and action held, bit 2 wins with 45 degrees.
						if ((dirBits & 1) != 0 && GameState.actionPressed)
						{
							GameState.targetX = Display.quarterTurn;
							GameState.targetY = 1;
						}
						else
							if ((dirBits & 2) != 0 && GameState.actionPressed)
							{
								GameState.targetX = 45 * Display.fullTurn / 360;
								GameState.targetY = 2;
							}
							else
								if ((dirBits & 4) != 0 && GameState.actionPressed)
								{
									GameState.targetX = 0 * Display.fullTurn / 360;
									GameState.targetY = 4;
								}
								else
									if ((dirBits & 8) != 0 && GameState.actionPressed)
									{
										GameState.targetX = 315 * Display.fullTurn / 360;
										GameState.targetY = 8;
									}
									else if (GameState.downPressed)
									{
										// A down press releases the player into 131072 with
										// sub-state 204, and the break leaves the switch before
										// the launch block.
										GameState.setState(owner, 0);
										GameState.steerFlag(playerA, 131072, 204);
										SpriteEngine.setFlag(playerA, true);
										break;
									}
									else if ((dirBits & 32) != 0 && GameState.actionPressed)
									{
										GameState.targetX = 225 * Display.fullTurn / 360;
										GameState.targetY = 32;
									}
									else if ((dirBits & 64) != 0 && GameState.actionPressed)
									{
										GameState.targetX = 180 * Display.fullTurn / 360;
										GameState.targetY = 64;
									}
									else if ((dirBits & 128) != 0 && GameState.actionPressed)
									{
										GameState.targetX = 135 * Display.fullTurn / 360;
										GameState.targetY = 128;
									}
									else
										launched = false;

						// On launch, the player enters 303 and its y moves by the gap between its
						// box-centre y and getY. Sub-state 6 then waits for the player to go idle.
						if (launched)
						{
							int[] playerBox;
							int centerY = (playerBox = GameState.getBox(playerA, GameState.box, 0))[1] + playerBox[3] >> 1;
							GameState.setState(owner, 6);
							GameState.setState(playerA, 303);
							GameState.setX(playerA, GameState.getX(playerA));
							GameState.setTargetFlag(playerA, 60, 304);
							GameState.setPosition(playerA, ((int[])playerA[0])[8] + centerY - GameState.getY(playerA));
							GameState.clearTarget();
						}
					}
					else
						GameState.setState(owner, 0);
					break;
				}

				case 6:
				{
					GameState.clearTarget();
					GameState.stop();
					if (GameState.isIdle(playerA))
					{
						// The launch velocity comes from getAim with magnitude 9216 (36 pixels per
						// update) along targetX. Only the x part of getAim(-512) is used as
						// acceleration.
						int[] speed = GameState.getAim(9216, GameState.targetX);
						GameState.setSpeedXY(playerA, speed[0], speed[1]);
						GameState.setAccel(playerA, GameState.getAim(-512, GameState.targetX)[0], 0);
						GameState.setAnim(playerA, 62);
						GameState.steerFlag(playerA, 196608, 304);
						GameState.setSteer(playerA, 0, 768);
						GameState.setState(owner, 7);

						if (((int[])playerA[0])[12] < 0)
							GameState.turnLeft(playerA);
						else
							if (((int[])playerA[0])[12] > 0)
								GameState.turnRight(playerA);
						// Flag 32768 marks the flight. Sub-state 7 clears it once the player
						// leaves 196608 sub-state 304.
						GameState.setFlag(owner, 32768);
					}
					break;
				}

				case 7:
				{
					if (((int[])playerA[0])[18] == 196608 && ((int[])playerA[0])[19] == 304)
					{
						if (GameState.clearTarget())
							GameState.stopAll();
					}
					else
					{
						GameState.setState(owner, 0);
						GameState.clearFlag(owner, 32768);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Events -1, -2 and 4 load the route, 0 advances leg motion and timers, and 2 sets up the
	 * current sub-state. Events 1002, 1005 and 1017 apply GameState.damage. [5] holds four entries
	 * per leg (x, y, time bound, speed divisor) indexed by leg [5][12], plus elapsed time [5][13]
	 * and an off-screen mark [5][14].
	 */
	public static boolean handleInput(Object[] owner, int event)
	{
		Object[] playerA = GameState2.playerState;
		// In vertical mode the target takes the player box dimension [1] on y; otherwise dimension
		// [0] goes on x. It is zeroed in vertical mode when the object is outside viewBounds or
		// [6][6] is 1, and whenever the current mode entry is not 2.
		if (GameState.verticalMode)
			GameState.setTargetY(owner, 0, GameState.getBoxDim(playerA)[1]);
		else
			GameState.setTargetY(owner, GameState.getBoxDim(playerA)[0], 0);

		boolean inView = false;
		if (((int[])owner[8])[0] > GameState2.viewBounds[0] &&
				((int[])owner[8])[1] > GameState2.viewBounds[1] &&
				((int[])owner[8])[2] < GameState2.viewBounds[2] &&
				((int[])owner[8])[3] < GameState2.viewBounds[3])
			inView = true;
		if ((GameState.verticalMode && (!inView ||
				((int[])owner[6])[6] == 1)) ||
				GameState2.modeTable[GameState2.currentMode] != 2)
			GameState.setTargetY(owner, 0, 0);

		switch (event)
		{

			case -1:
			case -2:
			case 4:
			{
				// Parameters [6][11..20] become the working route [5][0..9]. [6][10] seeds the
				// flags and [6][9] seeds the Camera delay.
				for (int i = 0; i < 10; i++)
					((int[])owner[5])[i] = (((int[])owner[6])[i + 11]);
				GameState.steerFlag(owner, 131072, 0);
				((int[])owner[5])[14] = 0;
				GameState.setFlags(owner, ((int[])owner[6])[10]);
				((Camera)owner[9]).delay = ((int[])owner[6])[9];
				break;
			}

			case 0:
			{
				// From leg 2 onward, with no off-screen mark, SpriteEngine.setFlag is raised.
				if (((int[])owner[5])[14] == 0 && ((int[])owner[5])[12] > 1)
					SpriteEngine.setFlag(owner, true);
				dispatch:
				{
					// Values 65536 and 131072 both continue to the timer switch below. Any other
					// value leaves through the labelled break.
					switch (((int[])owner[0])[18])
					{
						case 65536:
						{
							break;
						}
						case 131072:
						{
							switch (((int[])owner[0])[19])
							{
								case 0:
									GameState.setTargetFlag(owner, 100, 0);
									// Sub-state 0 enters travel (131072, sub-state 1) in mode 2 or
									// before leg 2. Otherwise it goes to 65536 sub-state 6.
									if (GameState2.modeTable[GameState2.currentMode] == 2 || ((int[])owner[5])[12] < 2)
									{
										GameState.steerFlag(owner, 131072, 1);
										break;
									}
									GameState.steerFlag(owner, 65536, 6);
									break;
								case 1:
								case 2:
								{
									int offsetX = ((int[])owner[0])[7] - GameState2.viewX;
									int offsetY = ((int[])owner[0])[8] - GameState2.viewY;
									// dx and dy run from the view-relative position to waypoint
									// [5][12]. Travel continues at the stored velocity while both
									// gaps exceed one step of it; at 1536 the x gap must stay
									// above 6 pixels.
									int dx = ((int[])owner[5])[0 + 4 * ((int[])owner[5])[12]] - offsetX;
									int dy = ((int[])owner[5])[1 + 4 * ((int[])owner[5])[12]] - offsetY;
									if (Math.abs(dx) > Math.abs(((int[])owner[5])[10] >> 8) && Math.abs(dy) > Math.abs(((int[])owner[5])[11] >> 8))
										GameState.setSpeedXY(owner, ((int[])owner[5])[10], ((int[])owner[5])[11]);
									else
										if (((int[])owner[5])[14] == 1 && GameState2.modeTable[GameState2.currentMode] == 2)
											GameState.hold(owner);
										else
										{
											// On arrival the object switches to 65536 sub-state 6,
											// is synced with the player and stops.
											GameState.steerFlag(owner, 65536, 6);
											GameState.updateFrom(owner, playerA);
											GameState.setSpeedXY(owner, 0, 0);
										}
									break;
								}
								default:
									GameState.reset(owner);
							}
							break;
						}
						default:
							break dispatch;
					}
					switch (((int[])owner[0])[19])
					{
						case 6:
						{
							// Sub-state 6 waits until [0][22] reaches [5][8], then zeroes the
							// accumulator and moves to 7.
							if (((int[])owner[0])[22] >= ((int[])owner[5])[8])
							{
								((int[])owner[5])[13] = 0;
								GameState.steerFlag(owner, 65536, 7);
							}
							break;
						}

						case 7:
						{
							((int[])owner[5])[13] += ((int[])owner[0])[22];
							break;
						}

						case 8:
						{
							// A leg ends once accumulated time reaches its own bound, [5][2] four
							// entries further per leg index; then the leg counter advances.
							if (((int[])owner[5])[13] >= ((int[])owner[5])[2 + 4 * ((int[])owner[5])[12]])
							{
								// At leg 1 the bound is [5][6]. Reaching it restarts travel for
								// leg 2. Otherwise, [0][21] reaching [5][9] returns the object to
								// 65536 sub-state 7.
								GameState.steerFlag(owner, 131072, 0);
								((int[])owner[5])[12]++;
							}
							else
							{
								((int[])owner[5])[13] += ((int[])owner[0])[22];
								if (((int[])owner[0])[21] >= ((int[])owner[5])[9])
									GameState.steerFlag(owner, 65536, 7);
							}
							break;
						}

						default:
							GameState.reset(owner);
					}
				}

				// reset runs on every event-0 pass after dispatch, in addition to the resets in
				// the default branches.
				GameState.reset(owner);
				break;
			}

			case 2:
			{
				switch (((int[])owner[0])[19])
				{
					case 1:
					case 2:
					{
						int offsetX = ((int[])owner[0])[7] - GameState2.viewX;
						int offsetY = ((int[])owner[0])[8] - GameState2.viewY;
						int dx = ((int[])owner[5])[0 + 4 * ((int[])owner[5])[12]] - offsetX;
						int dy = ((int[])owner[5])[1 + 4 * ((int[])owner[5])[12]] - offsetY;
						// A waypoint outside the Display screen area sets [5][14], which lets
						// event 0 hold in mode 2 instead of stopping.
						if (((int[])owner[5])[0 + 4 * ((int[])owner[5])[12]] < 0
								|| ((int[])owner[5])[0 + 4 * ((int[])owner[5])[12]] > Display.screenWidth
								|| ((int[])owner[5])[1 + 4 * ((int[])owner[5])[12]] < 0
								|| ((int[])owner[5])[1 + 4 * ((int[])owner[5])[12]] > Display.screenHeight)
							((int[])owner[5])[14] = 1;
						int steps;
						// steps is the path length divided by the leg divisor. With dx 60, dy 80
						// and divisor 10, that is 100 / 10 = 10, giving a velocity of (1536,
						// 2048). Zero steps calls pathStart instead. The velocity is then saved in
						// [5][10] and [5][11] for event 0.
						if ((steps = Display.sqrt(dx * dx + dy * dy) / ((int[])owner[5])[3 + 4 * ((int[])owner[5])[12]]) != 0)
							GameState.setSpeedXY(owner, (dx / steps) << 8, (dy / steps) << 8);
						else
							GameState.pathStart(owner);
						((int[])owner[5])[10] = ((int[])owner[0])[12];
						((int[])owner[5])[11] = ((int[])owner[0])[13];
						GameState.setAnim(owner, 127);
						// An x speed of zero or less faces the object left.
						if (((int[])owner[0])[12] <= 0)
						{
							GameState.setFacingLeft(owner, true);
							break;
						}
						GameState.setFacingLeft(owner, false);
						break;
					}

					case 3:
					{
						GameState.setTargetFlag(owner, 131, 5);
						GameState.stopMove(owner);
						break;
					}

					case 4:
					{
						GameState.setTargetFlag(owner, 131, 3);
						break;
					}

					case 5:
					{
						GameState.setSpeed2(owner, 10);
						GameState.hold(owner);
						break;
					}

					case 6:
					{
						GameState.setAnim(owner, 100);
						break;
					}

					case 7:
					{
						// Outside mode 2, the owner is synced from the player before aiming.
						if (GameState2.modeTable[GameState2.currentMode] != 2)
							GameState.updateFrom(owner, playerA);
						// directionAnim maps the vector to the player onto animations around 107.
						// Only 105..109 in mode 2, or 101..113 otherwise, are accepted; anything
						// else falls back to 100.
						int anim = GameState.directionAnim(GameState.getX(playerA) - GameState.getX(owner),
								GameState.getY(playerA) - GameState.getY(owner), 107, GameState.angleStep);
						int minAnim = GameState2.modeTable[GameState2.currentMode] == 2 ? 105 : 101;
						int maxAnim = GameState2.modeTable[GameState2.currentMode] == 2 ? 109 : 113;
						if (anim >= minAnim && anim <= maxAnim)
						{
							GameState.setTargetFlag(owner, anim, 8);
							int[] ownerBox;
							int centerX = (((ownerBox = GameState.getBox(owner, GameState.box, 0))[0] + ownerBox[2]) >> 1);
							int centerY = ownerBox[1] + ownerBox[3] >> 1;
							// The angle is angleStep times the distance of the current animation
							// from 107, so 105 gives 2 * angleStep.
							int step = 107 - GameState.getAnim(owner);
							int angle = 0 + GameState.angleStep * step;
							// Mirror the angle when the sprite is flipped
							if (GameState.isMirrored(owner))
							{
								// Mirroring reflects across the vertical: with halfTurn H, a >= 0
								// becomes H - a, and a negative a becomes -H - a.
								if (angle >= 0)
									angle = Display.halfTurn - angle;
								else
									angle = -Display.halfTurn - angle;
							}
							// The aim starts at the owner's box centre with magnitude 2560, which
							// is 10 pixels per update.
							GameState.setAimAngle(owner, 0, 2560, centerX, centerY, angle);
						}
						else
							GameState.setTargetFlag(owner, 100, 8);
						break;
					}

					case 8:
					{
						GameState.setAnim(owner, 100);
						break;
					}
				}
			}
			break;

			case 1002:
			case 1005:
			{
				// After moveX with -damage, a getDist of 0 or less sends the object to sub-state
				// 3. Otherwise an object whose [0][18] is 0 enters 65536 sub-state 106, and the
				// phase is reset to 0.
				GameState.moveX(owner, -GameState.damage);
				if (GameState.getDist(owner) <= 0)
					GameState.setState(owner, 3);
				else
				{
					if (((int[])owner[0])[18] == 0)
						GameState.steerFlag(owner, 65536, 106);
					GameState.setPhase(owner, 0);
				}
				break;
			}
			case 1017:
			{
				GameState.moveX(owner, -GameState.damage);
				GameState.steerFlag(owner, 65536, 113);
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Phases -1 and -2 initialise. Phase 0 runs sub-states 0 (patrol), 1 (pause near the player)
	 * and 2 (hold). Event 2 and the damage events continue to the setup block at the end, and
	 * other events return at once.
	 */
	public static boolean handleMove(Object[] owner, int event)
	{
		switch (event)
		{
			case -1:
			case -2:
			{
				GameState.setState(owner, 0);
				GameState.setFlags(owner, ((int[])owner[6])[10]);
				GameState.setMode(owner, ((int[])owner[6])[10]);
				// When all four offsets [6][6..9] are zero, the object is stationary and gets
				// flag2 134217728. In mode 2 it also gets x speed [6][11] << 8.
				if (((int[])owner[6])[6] == 0 && ((int[])owner[6])[7] == 0 && ((int[])owner[6])[8] == 0 && ((int[])owner[6])[9] == 0)
				{
					GameState.setFlag2(owner, 134217728);
					if (GameState2.modeTable[GameState2.currentMode] == 2)
					{
						GameState.setSpeedX(owner, ((int[])owner[6])[11] << 8);
						return true;
					}
					return true;
				}
				return true;
			}
			case 0:
			{
				switch (((int[])owner[0])[19])
				{
					case 0:
					{
						// Variant [6][3] == 6 skips detection and patrol.
						if (((int[])owner[6])[3] != 6)
						{
							// The detection box is 249 square, centred on the object's box and
							// hanging down from its top. A box with x 100..140 gives (100 + 140 -
							// 249) >> 1 = -5, so x runs from -5 to 244; the arithmetic shift
							// rounds -4.5 down.
							GameState.box[0] = (((int[])owner[8])[0] + ((int[])owner[8])[2] - 249 >> 1);
							GameState.box[1] = ((int[])owner[8])[1];
							GameState.box[2] = (GameState.box[0] + 249);
							GameState.box[3] = (GameState.box[1] + 249);
							// Stationary objects react to the player only in mode 2. Others react
							// anywhere; otherwise variant 7 follows a path and the rest patrol.
							if (GameState.checkFlag(owner, 134217728))
							{
								if (GameState2.modeTable[GameState2.currentMode] == 2 && GameState.boxContains(GameState.box, ((int[])GameState2.playerState[8])))
									GameState.setState(owner, 1);
							}
							else
								if (GameState.boxContains(GameState.box, ((int[])GameState2.playerState[8])))
									GameState.setState(owner, 1);
								else if (((int[])owner[6])[3] == 7)
									GameState.pathStart(owner);
								else
									if (GameState.canTurnRight(owner))
									{
										// The patrol runs between [6][1] + [6][6] and [6][1] +
										// [6][8] at 1280 (5 pixels per update), clamping x and
										// turning at each end.
										if (((int[])owner[0])[7] >= ((int[])owner[6])[1] + ((int[])owner[6])[8])
										{
											GameState.setX(owner, ((int[])owner[6])[1] + ((int[])owner[6])[8]);
											GameState.turnLeft(owner);
											GameState.setSpeedX(owner, 0);
											GameState.setFlagOn(owner, 536870912);
										}
										else
											GameState.setSpeedX(owner, 1280);
										GameState.setFlagOn(owner, Integer.MIN_VALUE);
										GameState.setFlag2(owner, 1073741824);
									}
									else
									{
										if (((int[])owner[0])[7] <= ((int[])owner[6])[1] + ((int[])owner[6])[6])
										{
											GameState.setX(owner, ((int[])owner[6])[1] + ((int[])owner[6])[6]);
											GameState.turnRight(owner);
											GameState.setSpeedX(owner, 0);
											GameState.setFlagOn(owner, 536870912);
										}
										else
											GameState.setSpeedX(owner, -1280);
										GameState.setFlagOn(owner, 1073741824);
										GameState.setFlag2(owner, Integer.MIN_VALUE);
									}
						}
						break;
					}

					case 1:
					{
						// The pause lasts while [0][22] is at most [6][12] for variant 7, or 1000
						// otherwise. These early returns skip the contact check below.
						if ((((int[])owner[6])[3] == 7 && ((int[])owner[0])[22] <= ((int[])owner[6])[12])
								|| (((int[])owner[6])[3] != 7 && ((int[])owner[0])[22] <= 1000))
							return true;
						GameState.moveByUnit(owner);
						if (((int[])owner[6])[3] != 7)
							GameState.setFlag2(owner, 536870912);
						GameState.setState(owner, 0);
						break;
					}

					case 2:
						GameState.hold(owner);
						GameState.stopMove(owner);
						break;

					default:
						break;
				}
				// Outside sub-state 2, overlapping spriteA's box sends spriteA event 1003 with 125
				// and this object as the source.
				if (!(((int[])owner[0])[19] == 2) && GameState.boxContains(((int[])owner[8]), ((int[])GameState.spriteA[8])))
					GameState.sendEvent(GameState.spriteA, 1003, 125, 0, 0, owner);
				return true;
			}
			case 2:
				break;
			case 1002:
			case 1017:
			case 1027:
			{
				// A getDist of 0 or less puts the object into hold; otherwise [5][2] is set to 9.
				// Either way the setup block below runs.
				GameState.moveX(owner, -GameState.damage);
				if (GameState.getDist(owner) <= 0)
				{
					GameState.setState(owner, 2);
					break;
				}

				((int[])owner[5])[2] = 9;
				break;
			}

			default:
				return true;
		}
		// Setup for the current sub-state, reached by event 2 and the damage events.
		switch (((int[])owner[0])[19])
		{
			case 0:
			{
				GameState.box[0] = (((int[])owner[8])[0] + ((int[])owner[8])[2] - 249 >> 1);
				GameState.box[1] = ((int[])owner[8])[1];
				GameState.box[2] = (GameState.box[0] + 249);
				GameState.box[3] = (GameState.box[1] + 249);
				if (GameState.checkFlag(owner, 134217728))
				{
					if (GameState2.modeTable[GameState2.currentMode] == 2)
						GameState.setSpeedX(owner, ((int[])owner[6])[11] << 8);
				}
				else
					if (((int[])owner[6])[3] == 7)
						GameState.pathStart(owner);
				break;
			}
			case 1:
				// Unless it is a stationary mode-2 object with a speed, a pausing object stops and
				// turns toward the player. It uses animation 1 (or 3 when the player is to the
				// left) when the horizontal gap exceeds (player y - own y) >> 1, and 2 otherwise.
				// With dx 50 and dy 80, 50 > 40 picks 1.
				if (!(GameState.checkFlag(owner, 134217728) && GameState2.modeTable[GameState2.currentMode] == 2 && ((int[])owner[6])[11] != 0))
				{
					if (((int[])owner[6])[3] == 7)
						GameState.pathStart(owner);
					else
					{
						GameState.setSpeedX(owner, 0);
						GameState.clearFlag(owner, 1);
						if (((int[])owner[0])[7] < ((int[])GameState2.playerState[0])[7])
							if ((((int[])GameState2.playerState[0])[7] - ((int[])owner[0])[7]) > (((int[])GameState2.playerState[0])[8] - ((int[])owner[0])[8] >> 1))
								GameState.setAnim(owner, 1);
							else
								GameState.setAnim(owner, 2);
						else
							if (((int[])owner[0])[7] - ((int[])GameState2.playerState[0])[7] > (((int[])GameState2.playerState[0])[8] - ((int[])owner[0])[8] >> 1))
								GameState.setAnim(owner, 3);
							else
								GameState.setAnim(owner, 2);
					}
				}
				break;
			default:
				break;
		}

		return true;
	}
}
