/**
 * Runs one game screen whose state is all static, shared by every method below. update runs once
 * per frame: when loading is set it calls handleEvent(3), records the old state in phase and
 * switches to nextState. It then calls handleEvent(0) on a state's first frame, handleEvent(1) for
 * logic and handleEvent(2) for drawing, and while flagOn is set it lays a message or two-choice
 * prompt over the screen. runScript plays byte-coded script layers: it moves the camera or actors
 * toward keyframes and fires one-shot commands. Actors it takes over are kept in eventQueue,
 * tagged by event index, until removeSprite or clearSprites hands them back.
 */
public final class GameState2 extends Display implements Flags, Config, isOffTrack, HudLayout, MenuLayout, MapConstants {
	/**
	 * Receives the previous state when update swaps in nextState.
	 */
	private static int phase;
	public static int state;
	/**
	 * -1 means nothing is queued; update consumes the value only on a frame where loading is true.
	 */
	public static int nextState;
	public static boolean loading;
	private static boolean firstFrame;

	/**
	 * Both counters are zeroed on each state's first frame, so they count frames and milliseconds
	 * (62 per frame) since the state began.
	 */
	private static int frameCounter2;
	private static int elapsedTime;

	private static boolean menuDirty = true;
	/**
	 * Saved and restored around the overlay's own setIcons call in update, so the screen's softkey
	 * setup survives the overlay.
	 */
	private static int dragStartX = -1,
						bottomIconId = -1;
	private static boolean dragging = false;

	private static int[] gameMenuOptions = { 46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2,
			41, 40, 0, 55, 9, 53, 0, 42 };
	private static int[] subMenuOptions = { 24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55 };

	public static int mapWidth;
	public static int mapHeight2;
	public static int currentLevel;

	/**
	 * Set to 3 together with actionPending when the overlay is confirmed.
	 */
	private static int pendingAction;
	private static boolean flagOn;
	private static boolean actionPending;
	/**
	 * 0 draws a plain text message; 1 draws the two-choice prompt that arrow keys toggle.
	 */
	private static int menuType;
	private static int actionCode;
	/**
	 * Prompt selection: 1 highlights getString(6), 0 highlights getString(7), and 2 (alternate
	 * key) hides both footers.
	 */
	private static int actionResult;
	private static boolean hasAlt;
	private static int menuHeight;

	private static boolean bandsEnabled;
	private static boolean flagW;
	private static int colorHighlight;

	public static int scrollX;
	public static int cameraY2;

	private static int deltaX;
	private static int deltaY;

	private static int[] hpTable;
	private static int[] atkTable;
	private static int[] defTable;

	private static boolean autoSave;
	private static boolean flagO2;

	public static Camera currentScreen;

	/**
	 * Indexed [layer][event]; each event track starts with a type byte and ends with a two-byte
	 * rewind offset.
	 */
	private static byte layerData[][][];
	/**
	 * runScript only reads its length, as the number of layers.
	 */
	private static short scriptPos[];
	/**
	 * Per-layer tick counter, incremented once per runScript call; a negative value keeps the
	 * layer idle.
	 */
	private static short scriptDelay[];
	/**
	 * Per-track read offset of the next keyframe; a value of length-2 or more means the track has
	 * finished.
	 */
	private static int animTable[][];

	private static boolean isNightLevel;
	private static int activeStage;
	private static boolean demoMode;
	private static boolean flagO;
	private static int activeMode;
	private static boolean isHardMode;
	private static int lastActionId;
	private static int menuCountM[];

	/**
	 * eventQueue and queueTimes are parallel: entries below queueHead hold an actor and the event
	 * index that claimed it.
	 */
	private static int maxQueueSize;
	private static Object[][] eventQueue;
	private static int[] queueTimes;
	private static int queueHead;

	private static int bannerTarget;

	public static TileSet sprites[];

	private static String currentText;
	private static int cooldownTimer;
	private static boolean needsRedraw;

	private static int fpsFrames;
	private static int fps;
	private static long fpsTime;

	/**
	 * Millisecond countdown; while positive, update forces a redraw on every frame.
	 */
	private static int selectedSlot;

	private static Object[] pendingData;

	public final void hideNotify() {
		// At 62 ms per frame, 8000 keeps redraws forced for about 130 frames once the screen is
		// shown again.
		selectedSlot = 8000;
		super.hideNotify();
		handleEvent(5);
	}

	public final void showNotify() {
		needsRedraw = true;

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
		if (demoMode && shouldTriggerEvent(19)) {
			isNightLevel = true;
			resetInput();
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
						if (activeMode > 0 && getScenarioValue() == menuCountM[activeMode] && !isHardMode) {
							isHardMode = true;
						}
						break;
					case 2: {
						// Little-endian id: bytes 0x34, 0x12 give 0x1234.
						int playerId = (eventData[2] & 0xff) + ((eventData[3] & 0xff) << 8);
						sprite = Actor.find(playerId);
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
						Actor.setScripted(sprite, true);
						Object[] spriteCopy = sprite;
						Actor.setFlags(sprite, 0x10000);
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
										activeStage = stageFor(stageId);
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
									closeScene();
									break;
								case 104: {
									short first = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									short second = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									argOffset += 2;
									if (!isNightLevel) {
										// The flag passed is true when the third argument byte is
										// zero.
										startEvent(first, second, (eventData[argOffset] & 0xff) == 0);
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
									if (!isNightLevel && checkScriptCondition(0, 1 + currentLevel, first, second)) {
										requestState(28);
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
									Actor.moveTo(sprite, arg1, arg2, arg3, arg4, sprite);
									break;
								}
								case 108: {
									short textId = (short) ((eventData[argOffset] & 0xff) + ((eventData[argOffset + 1] & 0xff) << 8));
									if (!isNightLevel) {
										openDialog(scriptString(1 + currentLevel, textId));
										flagOn = true;
									}
									break;
								}
								case 109: {
									// Arguments are mode, reset flag and action id; a reset flag
									// of 1 disables activeMode, and if isHardMode was armed the
									// stage restarts at stageFor(lastActionId).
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
										startStage(stageFor(lastActionId), demoMode, bannerTarget == 30, flagO);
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
								moveEndIndex = (short) startTime;
							}
							// A queued-actor track with a tick-0 keyframe snaps into place at once
							// instead of sliding.
							if ((eventType == 3)
									&& (currentTick == 0)
									&& (startTime == 0)) {
								Actor.setPosition(sprite, posX, posY);
								Actor.refresh(sprite);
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
								Actor.setFrame(sprite, v);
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
								Actor.setFlags(sprite, imageProp);
							}
							offset += 4;
							continue;
						case 24:
						case 44:
							if (startTime <= currentTick) {
								int soundAt = (eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8)
										+ ((eventData[offset + 2] & 0xff) << 16)
										+ ((eventData[offset + 3] & 0xff) << 24);
								Actor.clearFlags(sprite, soundAt);
							}
							offset += 4;
							continue;
						case 25: {
							// Fade target, interpolated like position up to retEndIndex.
							short life = (short) ((eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8));
							offset += 2;
							if (currentTick <= startTime) {
								eventProp = life;
								retEndIndex = (short) startTime;
							}
							continue;
						}
						case 34:
						case 35:
						case 36: {
							int dialogId = (eventData[offset] & 0xff) + ((eventData[offset + 1] & 0xff) << 8);
							offset += 2;
							pendingDialog = Actor.find(dialogId);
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
							deltaY = (eventY - cameraY2) / (moveEndIndex - currentTick + 1);
							cameraY2 += deltaY;
							setCameraParams(scrollX, cameraY2, 0, 3, 2);
						} else if (sprite != null) {
							Actor.setPosition(sprite, ((int[]) sprite[0])[7] + (eventX - ((int[]) sprite[0])[7]) / (moveEndIndex - currentTick + 1), ((int[]) sprite[0])[8] + (eventY - ((int[]) sprite[0])[8]) / (moveEndIndex - currentTick + 1));
						}
					}

					if (retEndIndex >= 0 && sprite != null) {
						// Same linear approach for fade, finishing on retEndIndex.
						Actor.setFade(sprite, Actor.getFade(sprite) + (eventProp - Actor.getFade(sprite)) / (retEndIndex - currentTick + 1));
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
		return isOffTrack.COMMAND_ARG_SIZES[keyNum - 100];
	}

	private static void removeSprite(int eventIndex) {
		// Only the first entry claimed by this event index is released per call.
		for (int i = 0; i < queueHead; ++i) {
			if (queueTimes[i] != eventIndex)
				continue;
			Actor.clearFlags(eventQueue[i], 0x10000);
			// Slot 4 restores the animation (high and low halves) unless it holds that marker
			// value; in that case only the player in one of two states of slot 18 is reset and
			// moved by its heading.
			if (((int[]) eventQueue[i][0])[4] != -86065491) {
				Actor.setAnimation(eventQueue[i], Actor.getAnimation(eventQueue[i]), (((int[]) eventQueue[i][0])[4] & -65536), (((int[]) eventQueue[i][0])[4] & '\uffff'));
			} else if ((eventQueue[i] == Actor.player) && ((((int[]) Actor.player[0])[18] == 65536) || (((int[]) Actor.player[0])[18] == 131072))) {
				Actor.setAction(eventQueue[i], -1);
				int rot = UnitController.computeHeading(eventQueue[i]);
				Actor.setY(eventQueue[i], ((int[]) eventQueue[i][0])[8] - rot);
				Actor.refresh(eventQueue[i]);
				Actor.setSpeed(eventQueue[i], 0x10000, 0);
			}
			if (Actor.hasFlag(eventQueue[i], 14))
				Actor.setFade(eventQueue[i], 0);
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

	GameState2(Object parent, Object menu) {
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
			int keys = getKeyPressed();
			// In a prompt these keys toggle the choice; (actionResult + 1) % 2 maps 1 to 0, 0 to
			// 1, and 2 to 1.
			if ((menuType == 1)
					&& ((keys == 2) || (keys == 14)
							|| (keys == 1) || (keys == 8))) {
				playSound(0, 37, false);
				actionResult = (actionResult + 1) % 2;
				needsRedraw = true;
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
				resetInput();
				handleEvent(1);
			}
		} else {
			handleEvent(1);
		}

		frameCounter2++;
		elapsedTime += frameTime;
		Camera.updateAll();
		if (forceRepaint && (state == 17)) {
			menuDirty = true;
		}
		if (!flagOn) {
			handleEvent(2);
			drawIcons();
		} else {
			// needsRedraw is cleared at the end of this block, so a still overlay is drawn once
			// until something marks it dirty.
			if (needsRedraw || forceRepaint) {
				handleEvent(2);

				needsRedraw = true;
				// Centered reveal: width 240 and cooldown 150 give a bar 120 wide clipped from x =
				// 60; below 10 only the game layer is drawn.
				int barWidth = ((screenWidth * cooldownTimer) / 300);
				if (cooldownTimer >= 10) {

					clip(g, ((screenWidth - barWidth) >> 1), 0,
							barWidth, screenHeight);

					int y = MenuLayout.MENU_MID_Y;
					int h = menuHeight + 32;

					if (menuType == 0) {
						clip(g, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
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
							g.setColor(407102);
							fill(g, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
						}
						sprites[69].drawWrappedString(g, currentText,
								screenWidth >> 1, y, 3);
					} else if ((menuType == 1)) {
						h = h + 72;

						g.setColor(407102);
						fill(g, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);

						// Places the text's center so the block of text, arrows and two options
						// centers on MENU_MID_Y.
						int menuY = y - (h >> 1) + 16 + (menuHeight >> 1);

						sprites[69].drawWrappedString(g, currentText,
								screenWidth >> 1, menuY, 3);
						menuY += (menuHeight >> 1) + 16 + 20;

						g.setColor(0xffffff);
						drawArrow(screenWidth >> 1, menuY - 16, 0, 5);

						sprites[69].measure(getString(6), null);

						if (actionResult != 2) {
							drawFooter(g, screenWidth >> 1, menuY,
									(actionResult == 1) ? true : false);
							drawFooter(g, screenWidth >> 1, menuY + 20,
									(actionResult == 0) ? true : false);
						}

						// Palette 0 marks the selected option.
						sprites[69].setPalette((actionResult == 1) ? 0 : 1);
						sprites[69].drawString(g, getString(6),
								screenWidth >> 1, menuY, 3);
						menuY += 20;

						sprites[69].setPalette((actionResult == 0) ? 0 : 1);
						sprites[69].drawString(g, getString(7),
								screenWidth >> 1, menuY, 3);
						g.setColor(0xffffff);
						drawArrow(screenWidth >> 1, menuY + 16, 1, 5);
					}
				}
				needsRedraw = true;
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
				needsRedraw = false;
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
					clip(g, 0, 0, screenWidth, screenHeight);
					g.setColor(0);
					fill(g, 0, 0, screenWidth / 3, 20);
					sprites[69].setPalette(1);
					sprites[69].drawString(g, "FPS = " + fps, 5, 5,
							0x14);
				}
		}

		// Counts down by 62 each frame and settles at -1 once it runs out.
		if (selectedSlot > 0) {
			needsRedraw = true;
			selectedSlot -= frameTime;
		} else {
			selectedSlot = -1;
		}
	}
}
