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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState2 extends Display implements Flags, Config, isOffTrack, HudLayout, MenuLayout, MapConstants {
	public static int state;
	public static boolean loading;
	private static int frameCounter2;
	/**
	 * Forces the status bar to be redrawn on the next frame even if none of its cached values
	 * changed; render clears it after a redraw.
	 */
	private static boolean needsRedraw = true;
	private static int[] menuRowsA = { 46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0,
			55, 9, 53, 0, 42 };
	private static int[] menuRowsB = { 24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55 };
	/**
	 * Per-level value indexed by currentLevel. A value of 2 turns off the halving in clampSpeed
	 * and the reserveSizes and target steps in parseScript.
	 */
	static final int[] levelFlags = { 0, 0, 1, 2, 4, 4, 1 };
	public static byte[] actorData;
	private static byte[] scratchBuffer = null;
	private static byte[] mapData;
	public static int currentLevel;
	private static byte[] auxBytes;
	private static int[] menuRowsD = { 87, 44, 36, 49, 45, 46, 50, 52, 54 };
	private static int pendingAction;
	private static int titleY;
	private static int scrollPos;
	private static int bandIndexA;
	private static int bandIndexB;
	private static int bandPhase;
	private static Graphics backBuffer;
	private static int colorDefault;
	private static boolean bandsEnabled;
	private static boolean flagW;
	public static int scrollX;
	public static int cameraY2;
	private static int targetX;
	private static int targetY;
	private static int deltaX;
	private static int deltaY;
	public static int maxSpeedX;
	/**
	 * View rectangle written by updateCamera each frame: left, top, right and bottom in level
	 * coordinates.
	 */
	public static int[] choiceSlots;
	public static int indexY;
	public static int indexSpeed;
	public static int indexMode;
	private static int indexExtra;
	public static int scrollStep;
	/**
	 * Camera request slots: index 0 holds target X, and indexY, indexSpeed, indexMode and
	 * indexExtra hold the other fields. Requests with a higher mode win within one frame.
	 */
	public static int[] buttonStates;
	private static int shakeTimer;
	private static boolean bossDefeated;
	/**
	 * Shake ticks left; updateCamera shakes while this is above 0.
	 */
	static int resultCode;
	static boolean choiceMade;
	static int shakeAmplitude;
	static int shakeDuration;
	private static int[] hpTable;
	private static int[] atkTable;
	private static int[] defTable;
	private static int keySeqPosA;
	private static int keySeqPosB;
	private static int keySeqPosC;
	private static boolean pauseHeld;
	private static boolean exitRequested;
	static Object[] entities;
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
	private static int mapCols;
	private static int mapHeight;
	/**
	 * Tile grid stored row by row, mapCols wide and mapHeight tall.
	 */
	private static byte[] edgeMask;
	/**
	 * Undo stack of (old value, index) pairs for edgeMask, with lastKeyPressed as its top
	 * position; entry 0 is never popped.
	 */
	private static int[] animIndex;
	private static int lastKeyPressed;
	public static boolean animating;
	private static int[] countdown;
	private static int animFrame;
	private static int animTarget;
	private static int bannerTarget;
	private static int bannerHeight;
	public static Sprite[] sprites;
	private static String currentText;
	private static short[] glyphWidths;
	private static boolean redraw;
	public static int lastCount;
	public static int columnCount;
	private static int lastValueA;
	private static int lastValueB;
	private static int lastBarValue;
	private static Object[] pendingData;
	public static int flashCount;
	/**
	 * Serves as an x counter for the flashing text; the value -86065491 means the text is
	 * inactive.
	 */
	public static int backgroundColor;

	/**
	 * Draws one frame: the play area, the status bar along the top, any pending
	 * overlay, the scrolling background band, the banner bars and the flashing text.
	 */
	private static void render() {
		// Set on every call, so any frame that passes through render marks the screen for output.
		GameState2.redraw = true;
		if (GameState2.bandsEnabled) {
			// While bands are enabled the whole screen is cleared to black, and the play area,
			// status bar and overlay are skipped.
			Display.clipRect(Display.canvasGraphics, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			Display.canvasGraphics.setColor(0x0);
			Display.canvasGraphics.fillRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
		} else {
			// Clips the play area: the full screen when a stage is active and the display is
			// dirty, a 180-pixel-tall window at y 55 in state 28, and otherwise everything below
			// the 30-pixel status bar.
			if (hasActiveStage() && Display.isDirty) {
				Display.clipRect(Display.canvasGraphics, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			} else if (GameState2.state == 28) {
				Display.clipRect(Display.canvasGraphics, 0, 55, Config.SCREEN_WIDTH, 180);
			} else {
				Display.clipRect(Display.canvasGraphics, 0, 30, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT - 30);
			}
			GameState.renderSprites();
			Display.clipRect(Display.canvasGraphics, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			// A dirty display may have drawn over the status bar, so the bar is marked to be
			// redrawn in full.
			if (Display.isDirty) {
				GameState2.needsRedraw = true;
			}
			Graphics g = Display.canvasGraphics;
			// The status bar is not drawn while the banner bars are active.
			if (GameState2.bannerTarget <= 0) {
				Object[] player;
				// Each full heart stands for 80 health. For example, 170 gives 2 hearts, and 50
				// gives 0, which the next check raises to 1 because the player is still alive.
				int hearts = GameState.getHealth(player = GameState2.entities) / 80;
				if (hearts < 0) {
					hearts = 0;
				}
				if (GameState.getHealth(player) > 0 && hearts == 0) {
					hearts = 1;
				}
				// The bar is redrawn only when forced, while the blink counter runs, or when
				// health or either displayed number differs from the cached values.
				if (GameState2.needsRedraw
						|| GameState.counterY > 0
						|| GameState2.lastBarValue != GameState.getHealth(player)
						|| ((int[]) GameState2.entities[5])[10] != GameState2.lastValueA
						|| ((int[]) GameState2.entities[5])[36] != GameState2.lastValueB) {
					GameState2.lastBarValue = GameState.getHealth(player);
					Display.canvasGraphics.setColor(0x0);
					Display.fillBox(Display.canvasGraphics, 0, 0, Config.SCREEN_WIDTH, 30);
					Display.canvasGraphics.setColor(0x8f0f8);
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
					if (hearts < GameState2.lastCount && GameState2.lastCount != 0) {
						GameState2.columnCount = GameState2.lastCount - hearts;
					}
					for (int i = 0; i < hearts; ++i) {
						sprites[31].drawFrame(g, 3, 10 + (i << 3), 8, 0, 0, 0);
					}
					// Lost hearts blink while the counter runs
					if (GameState.counterY > 0) {
						for (int i = 0; i < GameState2.columnCount; ++i) {
							if ((GameState.counterY & 1) == 0) {
								// Shifting has lower precedence than addition, so this is (hearts
								// + i) * 8, which places the blinking hearts just after the full
								// ones.
								sprites[31].drawFrame(g, 3, 10 + (hearts + i << 3), 8, 0, 0, 0);
							}
						}
					}
					GameState2.lastCount = hearts;
					sprites[69].drawFrameAligned(g, ((int[]) GameState2.entities[5])[10], 10, 0, 96, 8, 0, true);
					GameState2.lastValueA = ((int[]) GameState2.entities[5])[10];
					// Clears the sprite's cached position so the next aligned draw does not reuse
					// the position of the number drawn above.
					Sprite.hudCacheX = -1;
					Sprite.hudCacheY = -1;
					int iconFrame;
					// The icon frame comes from entities[5][35]: 0 gives frame 8, 1 gives frame 4,
					// and any other value gives frame 6.
					if (((int[]) GameState2.entities[5])[35] == 0) {
						iconFrame = 8;
					} else if (((int[]) GameState2.entities[5])[35] == 1) {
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
					if (((int[]) GameState2.entities[5])[35] != 0) {
						sprites[69].drawFrameAligned(
								g,
								((int[]) GameState2.entities[5])[36],
								10,
								0,
								Config.LEFT_COLUMN_X + 10,
								7,
								0,
								true);
					}
					GameState2.lastValueB = ((int[]) GameState2.entities[5])[36];
					GameState2.needsRedraw = false;
				}
			}
			Object[] pending;
			// A local copy is drawn this frame even when flag 32 or 4096 clears pendingData, so
			// the overlay shows one last time.
			if ((pending = GameState2.pendingData) != null) {
				if (GameState.testFlag(pending, 32) || GameState.testFlag(pending, 1 << 12)) {
					GameState2.pendingData = null;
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
		if (GameState2.flagW) {
			if (hasActiveStage()) {
				drawScrollingImage(Camera.cameraSlots[0][0], 0, 30, Config.SCREEN_WIDTH, GameState2.titleY);
			}
		} else {
			GameState2.flagW = false;
			GameState2.scrollPos = 0;
			GameState2.bandIndexA = 0;
			GameState2.bandIndexB = 0;
			GameState2.bandPhase = 0;
			GameState2.bandsEnabled = false;
			GameState2.colorDefault = -86065491;
		}

		if (GameState2.animating) {
			// When the animation reaches its target frame it stops and forces the status bar to
			// redraw, because the label may have covered it.
			if (GameState2.animFrame == GameState2.animTarget) {
				GameState2.animating = false;
				GameState2.needsRedraw = true;
			} else {
				// In states 14 to 16, countdown[0] and frameCounter2 drop by 1 on each frame while
				// the label animates, until the countdown reaches 0.
				if ((GameState2.state == 14 || GameState2.state == 15 || GameState2.state == 16)
						&& GameState2.countdown[0] > 0) {
					--GameState2.frameCounter2;
					--GameState2.countdown[0];
				}
				drawLabel();
			}
		}

		if (GameState2.bannerTarget > 0) {
			// The banner height moves toward its target by 20 pixels per frame and snaps once
			// within 20. For example, going from 0 to 50 gives 20, 40, then 50.
			if (GameState2.bannerTarget != GameState2.bannerHeight) {
				int step;
				if ((step = GameState2.bannerTarget - GameState2.bannerHeight) > -20 && step < 20) {
					GameState2.bannerHeight = GameState2.bannerTarget;
				} else {
					GameState2.bannerHeight += step > 0 ? 20 : -20;
				}
			}
			Display.clipRect(Display.canvasGraphics, 0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
			if (GameState2.bannerHeight > 0) {
				Display.canvasGraphics.setColor(0x0);
				// Black bars of bannerHeight pixels are drawn at the top and at the bottom, which
				// ends at MID_Y.
				Display.fillBox(Display.canvasGraphics, 0, 0, Config.MID_X, GameState2.bannerHeight);
				Display.fillBox(Display.canvasGraphics, 0, Config.MID_Y - GameState2.bannerHeight, Config.MID_X, GameState2.bannerHeight);
				// Thin lines mark the inner edges of the bars while each bar covers at most half
				// the screen.
				if (GameState2.bannerHeight <= SCREEN_HEIGHT >> 1) {
					Display.canvasGraphics.setColor(0x8cb5ad);
					Display.fillBox(Display.canvasGraphics, 0, GameState2.bannerHeight, Config.MID_X, 1);
					Display.fillBox(Display.canvasGraphics, 0, Config.MID_Y - GameState2.bannerHeight, Config.MID_X, 1);
				}
			}
		}
		// -86065491 marks the flashing text as inactive
		if (GameState2.backgroundColor != -86065491 && GameState2.flashCount > 0) {
			// The text is skipped on every fifth value of frameCounter2, which makes it flash.
			if (GameState2.frameCounter2 % 5 != 0) {
				sprites[69].drawAt(Display.canvasGraphics, Display.getLocalized(88), Config.HALF_WIDTH, 60, 17);
			}
			// The counter advances by 7 per frame and ends the effect once it reaches the screen
			// width. flashCount also has to stay positive, and it is reduced by the frame time.
			if ((GameState2.backgroundColor += 7) >= Config.SCREEN_WIDTH) {
				GameState2.backgroundColor = -86065491;
			}
			GameState2.flashCount -= Display.frameDelta;
		}
	}

	private static void drawMessage(int idx) {
		// Draws into the back buffer only; when the buffer is null, nothing happens and the band
		// counters do not advance.
		if (GameState2.backBuffer != null) {
			// Clears an 18-pixel strip at the scroll position. The fill colour depends on whether
			// the state is 18.
			GameState2.backBuffer.setColor(GameState2.state == 18 ? 0xb6573 : 0x0);
			GameState2.backBuffer.fillRect(0, GameState2.scrollPos, Config.SCREEN_WIDTH, 18);
			sprites[69].setFrame(0);
			// The text is centred horizontally at a y of bandIndexA * 16. bandPhase is passed in
			// and then advanced, so each call continues the band's progress.
			sprites[69].drawText(
					GameState2.backBuffer,
					GameState2.currentText,
					GameState2.glyphWidths,
					Config.SCREEN_WIDTH / 2,
					GameState2.bandIndexA << 4,
					GameState2.bandPhase,
					1,
					17,
					-1);
			++GameState2.bandPhase;
			++GameState2.bandIndexB;
		}
	}

	private static void drawScrollingImage(Image img, int x, int y, int w, int h) {
		if (GameState2.backBuffer != null) {
			// The clip starts at y 46 and is h - 16 tall, so the top of the area and its last 16
			// pixels stay hidden.
			Display.canvasGraphics.setClip(0, 46, w, h - 16);
			// Anchor 20 is TOP|LEFT. Drawing the image again h pixels lower fills the gap left by
			// the scroll offset, so the picture wraps vertically.
			Display.canvasGraphics.drawImage(img, 0, 30 - GameState2.scrollPos, 20);
			Display.canvasGraphics.drawImage(img, 0, 30 + (h - GameState2.scrollPos), 20);
			// Restores the full-screen clip for later drawing.
			Display.canvasGraphics.setClip(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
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
		buttonStates[indexY] = cameraY2;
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
		GameState2.targetX = buttonStates[0];
		GameState2.targetY = buttonStates[indexY];
		GameState2.maxSpeedX = buttonStates[indexSpeed];
		int mode;
		switch (mode = buttonStates[indexMode]) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
				if (GameState2.shakeTimer > 0) {
					verticalCap = 10;
					--GameState2.shakeTimer;
				}
				// Both deltas are computed for every stepping mode. Modes 5 and 6 then replace one
				// axis with a fixed scrollStep, and modes 1 and 2 overwrite one axis with the
				// target.
				GameState2.deltaX = clampSpeed(GameState2.targetX - GameState2.scrollX, GameState2.maxSpeedX);
				GameState2.deltaY = clampSpeed(GameState2.targetY - GameState2.cameraY2, verticalCap);
				if (mode == 5) {
					// In mode 5 the camera X advances by scrollStep and is clamped to the region
					// given by enemyNode[6]: from [1] to [1] + [8] minus the screen width.
					if ((GameState2.scrollX += GameState2.scrollStep) < ((int[]) GameState2.enemyNode[6])[1]) {
						GameState2.scrollX = ((int[]) GameState2.enemyNode[6])[1];
					} else if (GameState2.scrollX + Config.SCREEN_WIDTH
							> ((int[]) GameState2.enemyNode[6])[1] + ((int[]) GameState2.enemyNode[6])[8]) {
						GameState2.scrollX = ((int[]) GameState2.enemyNode[6])[1]
								+ ((int[]) GameState2.enemyNode[6])[8]
								- Config.SCREEN_WIDTH;
					}
				} else {
					GameState2.scrollX += GameState2.deltaX;
				}
				if (mode == 6) {
					// In mode 6 the camera Y advances by scrollStep, with only a lower limit at
					// enemyNode[6][2].
					if ((GameState2.cameraY2 += GameState2.scrollStep) < ((int[]) GameState2.enemyNode[6])[2]) {
						GameState2.cameraY2 = ((int[]) GameState2.enemyNode[6])[2];
					}
				} else {
					GameState2.cameraY2 += GameState2.deltaY;
				}
				if (mode == 1) {
					GameState2.scrollX = GameState2.targetX;
				} else if (mode == 2) {
					GameState2.cameraY2 = GameState2.targetY;
				}
				break;
			case 3:
			case 4:
				GameState2.scrollX = GameState2.targetX;
				GameState2.cameraY2 = GameState2.targetY;
				break;
			default:
				break;
		}
		int levelWidth = Camera.viewBounds[0][5];
		int levelHeight = Camera.viewBounds[0][6];
		// Keeps the view inside the level. The deltas are zeroed when an edge is hit, so a later
		// reader of deltaX or deltaY sees no movement at the edge.
		if (GameState2.scrollX < 0) {
			GameState2.scrollX = 0;
			GameState2.deltaX = 0;
		} else if (GameState2.scrollX > levelWidth - Config.MID_X) {
			GameState2.scrollX = levelWidth - Config.MID_X;
			GameState2.deltaX = 0;
		}
		if (GameState2.cameraY2 < 0) {
			GameState2.cameraY2 = 0;
			GameState2.deltaY = 0;
		} else if (GameState2.cameraY2 > levelHeight - Config.MID_Y) {
			GameState2.cameraY2 = levelHeight - Config.MID_Y;
			GameState2.deltaY = 0;
		}
		// Shake is added after the bounds clamp, so the view can pass the level edge by up to
		// shakeAmplitude pixels.
		if (GameState2.resultCode > 0) {
			if (GameState2.choiceMade) {
				// In constant mode the sign follows the parity of frameCounter2, and resultCode is
				// never counted down here, so the shake runs until resultCode is changed
				// elsewhere.
				GameState2.cameraY2 += (GameState2.frameCounter2 % 2 == 1
						? GameState2.shakeAmplitude
						: -GameState2.shakeAmplitude);
			} else {
				// The shake fades linearly. For duration 4 and amplitude 6 the offsets are +6, -4,
				// +3, then -1. The zero check prevents a division by zero when resultCode was set
				// without a duration.
				int offset = GameState2.shakeDuration == 0
						? GameState2.shakeAmplitude
						: GameState2.shakeAmplitude * GameState2.resultCode / GameState2.shakeDuration;
				if ((GameState2.resultCode & 1) != 0) {
					offset = -offset;
				}
				GameState2.cameraY2 += offset;
				--GameState2.resultCode;
			}
		}
		GameState2.choiceSlots[0] = GameState2.scrollX;
		GameState2.choiceSlots[1] = GameState2.cameraY2;
		GameState2.choiceSlots[2] = GameState2.scrollX + Config.MID_X;
		GameState2.choiceSlots[3] = GameState2.cameraY2 + Config.MID_Y;
		// Only layer 0 follows the camera in this loop.
		for (int layer = 0; layer < 2; ++layer) {
			// Layer 1 is not scrolled here
			if (layer != 1) {
				Camera.follow(layer, GameState2.scrollX, GameState2.cameraY2);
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
		if ((key = Display.pollKey()) == GameState2.hpTable[GameState2.keySeqPosA]) {
			if (++GameState2.keySeqPosA == GameState2.hpTable.length) {
				GameState2.keySeqPosA = 0;
				GameState2.exitRequested = true;
				GameState2.pendingAction = 2;
				showText(Display.getLocalized(60));
				return true;
			}
		} else if (key != -1) {
			GameState2.keySeqPosA = 0;
		}

		if (key == GameState2.atkTable[GameState2.keySeqPosB]) {
			if (++GameState2.keySeqPosB == GameState2.atkTable.length) {
				GameState2.keySeqPosB = 0;
				GameState2.pauseHeld = true;
				GameState2.pendingAction = 2;
				showText(Display.getLocalized(61));
				// In state 6 this completion also replaces the current list with menuRowsD.
				if (GameState2.state == 6) {
					setList(0, GameState2.menuRowsD, 6);
				}
				return true;
			}
		} else if (key != -1) {
			GameState2.keySeqPosB = 0;
		}

		// Outside state 6 this sequence can complete. In state 6 the else branch resets its
		// position on every key press.
		if (key == GameState2.defTable[GameState2.keySeqPosC] && GameState2.state != 6) {
			if (++GameState2.keySeqPosC == GameState2.defTable.length) {
				GameState2.keySeqPosC = 0;
				setPendingIndex(29);
				return true;
			}
		} else if (key != -1) {
			GameState2.keySeqPosC = 0;
		}
		return false;
	}

	/**
	 * Scan the level's object records in GameState2.mapData and mark which of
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
			GameState2.animFrames[slot] = 0;
		}
		int pos = 0;
		while (pos < GameState2.mapData.length) {
			int type = Display.readByte(GameState2.mapData, pos) & 255;
			++pos;
			if (type == 18 || type == 20) {
				pos += 2;
				int count = Display.readByte(GameState2.mapData, pos) & 255;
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
				int count = Display.readByte(GameState2.mapData, pos) & 255;
				++pos;
				// The loop runs count times, skipping two bytes each time. For example, a record
				// with count 2 takes 12 bytes.
				for (int i = 3; i < count + 3; ++i) {
					pos += 2;
				}
				// Types past the end of the table, types with no slot (-1) and excluded types
				// leave no mark.
				if (type < MapConstants.typeToSlot.length && MapConstants.typeToSlot[type] != -1 && !isExcluded(type)) {
					GameState2.animFrames[MapConstants.typeToSlot[type]] = 1;
				}
			}
		}
		// These slots are set after the scan no matter what the level contains. Slot 47 is set
		// only on level 0, some slots copy others, and slot 52 is always cleared.
		GameState2.animFrames[6] = 1;
		GameState2.animFrames[9] = 1;
		GameState2.animFrames[10] = 1;
		GameState2.animFrames[13] = 1;
		GameState2.animFrames[31] = 1;
		GameState2.animFrames[26] = 1;
		GameState2.animFrames[47] = GameState2.currentLevel == 0 ? 1 : 0;
		GameState2.animFrames[17] = GameState2.animFrames[7];
		GameState2.animFrames[18] = GameState2.animFrames[7];
		GameState2.animFrames[28] |= GameState2.animFrames[29];
		GameState2.animFrames[21] = 1;
		GameState2.animFrames[52] = 0;
		GameState2.animFrames[65] = GameState2.animFrames[64];
		GameState2.animFrames[66] = 1;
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
			int typeId = Display.readByte(data, readPtr) & 255;
			++readPtr;
			// The id is read as an unsigned 16-bit value, while x, y and the parameters below are
			// read as signed shorts.
			int kind = Display.readShort(data, readPtr) & '\uffff';
			readPtr += 2;
			if (typeId == 18 || typeId == 20) {
				int stripParams = Display.readByte(data, readPtr) & 255;
				++readPtr;
				// Slot 0 holds the id and slots 1 to count hold the parameters. Type 18 and 20
				// records are never checked against the exclusion list.
				int[] arr = new int[stripParams + 1];
				arr[0] = kind;
				for (int v = 1; v < stripParams + 1; ++v) {
					arr[v] = Display.readShort(data, readPtr);
					readPtr += 2;
				}
				GameState.createTyped(typeId, arr);
				++stripCount;
			} else {
				short x = Display.readShort(data, readPtr);
				readPtr += 2;
				short y = Display.readShort(data, readPtr);
				readPtr += 2;
				int paramCount = Display.readByte(data, readPtr) & 255;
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
					arr[v] = Display.readShort(data, readPtr);
					readPtr += 2;
				}
				if (!isExcluded(typeId)) {
					Object[] obj = GameState.createObject(typeId, arr);
					short flags = MapConstants.typeFlags[typeId];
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
					// flag 256 have a size recorded in reserveSizes. The list ends with -1 below.
					if (levelFlags[currentLevel] != 2 && typeId == 17 && ((int[]) obj[6])[10] == 0 && !GameState.hasFlag(obj, 256)) {
						GameState.reserveSizes[reserveIndex] = ((int[]) obj[0])[6];
						++reserveIndex;
					}
				}
			}
		}
		if (levelFlags[currentLevel] != 2) {
			GameState.reserveSizes[reserveIndex] = -1;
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
		if (GameState2.actorData == null) {
			GameState2.actorData = new byte[byteBudget];
		}
		if (GameState2.scratchBuffer == null) {
			// Six bytes are reserved for each type 18 or 20 record.
			GameState2.scratchBuffer = new byte[stripCount * 6];
		}
	}

	/**
	 * Returns true if the given tile type is in the excluded array.
	 */
	private static boolean isExcluded(int type) {
		// Linear search over the exclusion list; an empty list excludes nothing.
		for (int i = 0; i < GameState2.animTimes.length; ++i) {
			if (type == GameState2.animTimes[i]) {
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
		return x < 0 || y < 0 || x >= GameState2.mapCols || y >= GameState2.mapHeight
				? 20
				: GameState2.edgeMask[x + y * GameState2.mapCols];
	}

	/**
	 * Pops (index, old value) pairs from animIndex and writes the old values
	 * back into edgeMask.
	 */
	private static void undoTileChanges() {
		// Pops pairs from the top of the stack: the index first, then the value below it. Stopping
		// at position 0 leaves entry 0 unused.
		if (GameState2.edgeMask != null) {
			while (GameState2.lastKeyPressed > 0) {
				int index = GameState2.animIndex[GameState2.lastKeyPressed--];
				GameState2.edgeMask[index] = (byte) GameState2.animIndex[GameState2.lastKeyPressed--];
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
		if ((index = x + y * GameState2.mapCols) < GameState2.edgeMask.length && x >= 0 && y >= 0) {
			GameState2.edgeMask[index] = (byte) tile;
		}
	}
}
