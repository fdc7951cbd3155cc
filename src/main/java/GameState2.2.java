/*
 * Runs loading and unloading scripts one step per call, where each step is an opcode read from
 * currentMenu at frameCounter. resetScript arms a script and runScriptStep executes it; a step
 * that sets fullRedraw is repeated on the next call instead of advancing. When the script ends,
 * processPending passes hitPoints to setPendingIndex. The same part draws the two corner icons
 * from sprites[69], builds TileSets through loadSprite, picks layer 1 frames from packed bit
 * fields, and appends entity and sound records to the save buffers actorData and scratchBuffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part 3 of 8 of the GameState2 class. It holds the icon drawing, the loading script runner,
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
public final class GameState2 extends Display implements Flags, Config, isOffTrack, HudLayout, MenuLayout, MapConstants {

	public static int state;
	public static int nextState;
	/**
	 * Icon id for the left corner: -1 draws nothing and -2 draws a white triangle instead of a
	 * sprite frame.
	 */
	private static int dragStartX = -1;
	/**
	 * Icon id for the right corner, using the same -1 and -2 meanings as dragStartX.
	 */
	private static int bottomIconId = -1;
	private static boolean dragging = false;


	/**
	 * Opcode list in the form runScriptStep reads. A value with no case there, such as 45, runs
	 * nothing but still counts as a step.
	 */
	private static int[] gameMenuOptions =
			new int[] {46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41,
					40, 0, 55, 9, 53, 0, 42};

	/**
	 * Indexed by currentLevel in opcode 2, so currentLevel must stay within 0..7 whenever that
	 * opcode runs.
	 */
	private static String[] levelPaths =
			new String[] {"/11", "/12", "/13", "/14", "/16", "/17", "/19", "/20"};

	/**
	 * Holds five bytes per level. buildLayerOne reads the byte at currentLevel * 5 + 1 and passes
	 * it to loadSprite as the resource index.
	 */
	private static byte[] layerConfig =
			new byte[] {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 9, 10, 11, 12, 2, 19, 2, 3, 4,
					4, 13, 14, 15, -1, 4, 13, 14, 15, -1, 1, 9, 10, 11, 12};

	/**
	 * Uses the same five-per-level layout. The byte at offset 1 packs four 2-bit frame numbers in
	 * bits 0-1, 2-3, 4-5 and 6-7.
	 */
	private static byte[] layerFlags =
			new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


	public static byte[] actorData;
	/**
	 * writeEntity appends from this offset. resetDataBuffer puts it back to 191, so the bytes
	 * before that offset are not written here.
	 */
	private static int dataOffset = 191;
	private static byte[] scratchBuffer = null;
	private static int soundRecordCount;
	/**
	 * The running script. resetScript copies its length into lives.
	 */
	private static int[] currentMenu;

	/**
	 * Handed to setPendingIndex when the script finishes, then set to -1.
	 */
	private static int hitPoints;
	private static int frameCounter;
	private static int lives;
	private static boolean inGame;
	private static boolean finished;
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
	private static byte[] scriptBytes;

	private static TileSet[] layers = new TileSet[8];
	public static int mapWidth;
	public static int mapHeight2;

	public static int currentLevel;
	private static int[] savedValues = new int[3];
	private static int configMode = 1;

	private static byte[] collisionMap;
	private static byte[] auxBytes;


	private static int[] idsFirst = new int[] {37, 38, 39, 40, 41, 42, 43};

	private static int[] actionKeys =
			new int[] {65, 66, 11, 50, 35, 54};

	private static int[] confirmKeys = new int[] {16, 17};
	private static int[] menuRowsI;
	private static int[] backKeys;
	private static int[] hintKeys;
	private static Graphics backBuffer;
	private static int[] defTable;

	public static Object[] cachedObjects;
	static Object[] entities;
	public static boolean loaded;


	private static boolean hasExtra;
	private static int[] animFrames;
	private static int mapCols;
	private static int mapHeight;
	private static byte[] edgeMask;
	private static byte[][][] layerData;
	private static short[] scriptPos;
	private static short[] scriptDelay;
	private static int[][] animTable;

	private static int bestScore;
	private static Image[] images;
	public static TileSet[] sprites;
	private static TileSet background;

	private static boolean redraw;


	/**
	 * Stores the two icon ids. When Flags.flipped is set they are swapped, so iconA is drawn on
	 * the right. The flag argument goes to dragging.
	 */
	private static void setIcons(int iconA, int iconB, boolean flag) {
		if (Flags.flipped) {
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
			int iconOffset = sprites[69].getHeight(1);
			iconOffset += 3;
			if (dragStartX != -1) {
				if (dragStartX == -2) {
					// The triangle is skipped when field 18 of entity 0 equals 458752 or when
					// state is 25.
					if (((int[]) entities[0])[18] != 458752 && state != 25) {
						Display.graphics.setColor(0xFFFFFF);
						Display.drawTriangle(4, Config.EDGE_BOTTOM - 10 + 1, 14,
								Config.EDGE_BOTTOM - 10 + 1, 9, Config.EDGE_BOTTOM - 1);
					}
				} else {
					int dragIcon = dragStartX;
					sprites[69].drawSprite(Display.graphics, Display.spriteIndex(dragIcon), 4,
							Config.EDGE_BOTTOM - iconOffset, 20);
				}
			}
			if (bottomIconId != -1) {
				if (bottomIconId == -2) {
					if (((int[]) entities[0])[18] != 458752 && state != 25) {
						Display.graphics.setColor(0xFFFFFF);
						Display.drawTriangle(Config.SCREEN_WIDTH - 10 - 3, Config.EDGE_BOTTOM - 10,
								Config.SCREEN_WIDTH - 3, Config.EDGE_BOTTOM - 10,
								Config.SCREEN_WIDTH - 5 - 3, Config.EDGE_BOTTOM - 2);
						return;
					}
				} else {
					int bottomIcon = bottomIconId;
					sprites[69].drawSprite(Display.graphics, Display.spriteIndex(bottomIcon), Config.EDGE_RIGHT,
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
					Display.refresh();
					break;
				}
				case 1: {
					Display.loadResource("/2");
					break;
				}
				case 2: {
					Display.loadResource(levelPaths[currentLevel]);
					break;
				}
				case 6: {
					Display.loadResource("/7");
					break;
				}
				case 7: {
					Display.loadResource("/10");
					break;
				}
				case 8: {
					Display.loadResource("/9");
					break;
				}
				case 9: {
					Display.loadResource("/8");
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
					Display.loadResource(text =
							new StringBuffer().append("/").append(Display.formatScore(bestScore))
									.toString(), 0);
					break;
				}
				case 31: {
					// Both flags are false, so loadSprite sets no parts even though the mask is 7.
					sprites[69] = loadSprite(0, 7, false, false);
					TileSet.setTileMode(0, 60);
					sprites[69].setFlags(0);
					break;
				}
				case 32: {
					short[] shorts = (short[]) Display.readShortArray(2);
					sprites[69].setData(shorts);
					break;
				}
				case 33: {
					Display.loadResource("/5");
					background = loadSprite(0, 1, true, true);
					Display.refresh();
					break;
				}
				case 34: {
					Display.loadResource("/5");
					byte[] imageBytes = Display.readBytes(1);
					// Builds images[1] from the raw bytes of entry 1 in the "/5" resource.
					images[1] =
							Image.createImage(imageBytes, 0, imageBytes.length);
					Display.refresh();
					FramePainter.drawFrame(GloftNOVA.instance,
							Display.viewRect, Display.viewX, Display.viewY);
					break;
				}
				case 36: {
					hitPoints = 5;
					hitPoints = 3;
					break;
				}
				case 37: {
					Display.loadResource("/1", 0, 1);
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
						if ((common = Display.readResourceBytes("NOVA_COMMON")) != null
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
					Display.loadSound("/0");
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
					byte[] scriptA = Display.readBytes(0);
					byte[] scriptB = Display.readBytes(1);
					scriptBytes = scriptA;
					buildTypeFlags();
					parseStageData(scriptB);
					String text;
					Display.loadResource(text =
							new StringBuffer().append("/").append(Display.formatScore(bestScore))
									.toString(),
							levelAtStart + 1);
					break;
				}
				case 41: {
					GameState2.loadMapData();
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
						sprites[2].loadData(0, Display.readBytes(0));
					}
					break;
				}
				case 51: {
					if (sprites[3] != null) {
						sprites[3].loadData(0, Display.readBytes(1));
					}
					break;
				}
				case 53: {
					if (sprites[1] != null) {
						sprites[1].loadData(0, Display.readBytes(2));
						sprites[1].loadData(1, Display.readBytes(3));
					}
					break;
				}
				case 54: {
					scriptBytes = Display.readBytes(0);
					buildTypeFlags();
					break;
				}
				case 55: {
					System.gc();
					break;
				}
				case 56: {
					Camera.clipRect(Display.viewX, Display.viewY - 30, 20, 20);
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
		(result = new TileSet()).loadData(Display.readBytes(resourceId), 0);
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
				Display.readBytes(5),
				Display.readBytes(6),
				null, layers[1], false, 16, 0, 0);
		mapCols = Display.readShort(tileBytes = Display.readBytes(14), 0);
		mapHeight = Display.readShort(tileBytes, 2);
		mapWidth = mapCols * 20;
		mapHeight2 = mapHeight * 20;
		edgeMask = Display.readBytes(15);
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
		int frameA = (layerByte = layerFlags[GameState2.currentLevel * 5 + 1]) & 3;
		if (layers[1] == null) return;
		GameState2.layers[1].setFrame(frameA);
	}

	/**
	 * Uses bits 6-7. The mask with 3 keeps the result in 0..3 even when the byte is negative and
	 * the shift sign-extends it.
	 */
	public static void setLayerOneFrameTop() {
		byte layerByte;
		int frame = ((layerByte = layerFlags[currentLevel * 5 + 1]) >> 6) & 3;
		GameState2.layers[1].setFrame(frame);
	}

	/**
	 * Uses bits 2-3 and needs layers[1] to be present.
	 */
	public static void setLayerOneFrameMid() {
		byte layerByte;
		int frame = ((layerByte = layerFlags[currentLevel * 5 + 1]) >> 2) & 3;
		GameState2.layers[1].setFrame(frame);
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
		TileSet[] layersLocal = GameState2.layers;
		byte config = layerConfig[GameState2.currentLevel * 5 + 1];
		int zero = 0;
		boolean flagA = false;
		boolean flagB = false;
		int maskCopy = mask;
		byte configCopy = config;
		layersLocal[1] = loadSprite(config, maskCopy, flagB, flagA);
		TileSet.setTileMode(2, 15);
		GameState2.layers[1].setFlags(2);
		GameState2.layers[1].setFrame(frameA);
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
			Display.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[7]);
			dataOffset += 2;
			Display.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[8]);
			dataOffset += 2;
		}
		if ((typeFlags & 16) != 0) {
			Display.writeValue(actorData, dataOffset, ((int[]) entity[0])[16]);
			dataOffset += 4;
			Display.writeValue(actorData, dataOffset, ((int[]) entity[0])[17]);
			dataOffset += 4;
		}
		if ((typeFlags & 4) != 0) {
			// Drops the low 8 bits of each value before it is stored as a short.
			Display.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[12] >> 8));
			dataOffset += 2;
			Display.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[13] >> 8));
			dataOffset += 2;
			Display.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[10] >> 8));
			dataOffset += 2;
			Display.writeValue(actorData, dataOffset, (short) (((int[]) entity[0])[11] >> 8));
			dataOffset += 2;
		}
		// Writes one 4-byte int for each element of entity[5], so the record length varies with
		// that array.
		if ((typeFlags & 8) != 0 && (int[]) entity[5] != null) {
			for (int i = 0; i < ((int[]) entity[5]).length; i++) {
				Display.writeValue(actorData, dataOffset, ((int[]) entity[5])[i]);
				dataOffset += 4;
			}
		}
		if ((typeFlags & 64) != 0) {
			Display.writeValue(actorData, dataOffset, (short) GameState.getCounterD(entity));
			dataOffset += 2;
			Camera owner;
			Display.writeValue(actorData, dataOffset, (short) (owner = (Camera) entity[9]).zoomLevel);
			dataOffset += 2;
			Display.writeValue(actorData, dataOffset, ((int[]) entity[0])[4]);
			dataOffset += 4;
		}
		if ((typeFlags & 32) != 0) {
			Display.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[18]);
			dataOffset += 2;
			Display.writeValue(actorData, dataOffset, (short) ((int[]) entity[0])[19]);
			dataOffset += 2;
			// The value is cut to 16 bits and sign-extended, then stored in a full 4-byte slot.
			Display.writeValue(actorData, dataOffset, (int) (short) ((int[]) entity[0])[21]);
			dataOffset += 4;
			Display.writeValue(actorData, dataOffset, (int) (short) ((int[]) entity[0])[22]);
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
		Display.writeValue(bytes = new byte[6], 0, (short) ((int[]) entity[0])[6]);
		Display.writeValue(bytes, 2, (int) (short) ((int[]) entity[0])[16]);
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
}
