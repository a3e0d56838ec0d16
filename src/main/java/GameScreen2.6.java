public final class GameScreen2 extends GameScreen {

	private static int shakeStrength;
	private static int targetX;
	private static int targetY;
	
	static int fadeLevel;
	
	private static int fadeRate;
	private static ActorData auxActor;
	private static int actionState;
	public static int bitIndex = 0;

	private static Spinner backgroundSprite;
	private static Spinner foregroundSprite;
	private static Spinner extraAnim;
	private static int currentLevel;
	private static int frameIndex;
	private static short lastDelta;
	private static Spinner downMover;
	
	/* per page: a row of header values, then a row of five shorts per entry (sprite, x, y, text page, alignment) */
	private static short[][] pathData;
	private static int pageIndex;
	private static int entryIndex;
	private static int shadowColor;
	private int scrollX;
	private int scrollY;
	private int offsetX;
	private int offsetY;
	private int minScrollX;
	private int minScrollY;
	private int imageWidth;
	private int imageHeight;
	private static int cameraSpeed;
	private static int messageIndex;
	private static int lastPage = -1;
	private int textAlignment;
	public static GameScreen2 instance = null;
	private static ActorData[] actors = new ActorData[64];
	private static ActorData[] actors2 = new ActorData[32];
	private static int actorCount2;
	private static ActorData[] actorPool = new ActorData[32];
	private static short stateValue;
	private static int focusX;
	private static int focusY;

	/**
	 * Runs one script for the current frame. A null script or a read position of 0 or less means
	 * the script is inactive. While scripts are frozen nothing runs and the delay is not counted
	 * down either.
	 */
	private static void runScript(int index) {
		short[] script;
		if ((script = GameScreen.stage.scripts[index]) != null && script[0] > 0) {
			if (GameScreen.scriptsFrozen) {
				return;
			}
			/* header: [0] read position, [1] delay, [2] loop count, [3] loop limit; operations start at 4 */
			while (--script[1] == -1) {
				// The delay is counted down once per frame. When it passes zero the next op runs
				// and loads its own delay word, so ops with a delay of 0 run in the same frame and
				// a delay of d waits d more frames.
				if (script[0] == script.length) {
					// A loop limit of 0 or less repeats the script forever. Otherwise it is
					// switched off after that many passes, and frameSkip drops by one, as it does
					// whenever a script is stopped here.
					if (++script[2] >= script[3] && script[3] > 0) {
						GameScreen.frameSkip--;
						script[0] = 0;
						return;
					}
					script[0] = 4;
					script[1] = 0;
				}
				short op = script[script[0]++];
				script[1] = script[script[0]++];
				switch (op) {
				case 0: /* if */ {
					short condition = script[script[0]++];
					short unitId = script[script[0]++];
					short value = script[script[0]++];
					short retry = script[script[0]++];
					short failScript = script[script[0]++];
					int j = 0;
					int i = findUnitIndex(unitId);
					switch (condition) {
					case 0: /* actor state is -1 or 8 */
						if (i >= 0 && (actors[i].group == -1
							|| actors[i].group == 8)) {
							j = 1;
						}
						break;
					case 1: /* inside region */
						if (i >= 0) {
							int entry = findIndexById(index);
							// Positions are 16.16 fixed point. The tile row is taken at the
							// sprite's vertical middle, and the region must be the one belonging
							// to this script's entry.
							int x = (actors[i].posX >> 16)
								/ GameScreen.stage.tileSize;
							int y = (((actors[i].posY >> 16)
								- (actors[i].sprite.getHeight() / 2))
								/ GameScreen.stage.tileSize);
							if (entry == GameScreen.stage
								.regionAt(x, y)) {
	                                                        j = 1;
							}
						}
						break;
					case 2: /* in a radius */
						int dist;
						// Passes within the actor sprite's size plus 24 pixels of the player.
						if (i >= 0 && (dist = Images.distance((actors[i].posX >> 16), (actors[i].posY >> 16),
							(GameScreen.player.posX >> 16), (GameScreen.player.posY >> 16))) <= actors[i].sprite.getSize() + 24) {
							j = 1;
						}
						break;
					case 3: /* has current animation */
						if (i >= 0 && actors[i].sprite.animation == value) {
							j = 1;
						}
						break;
					case 4: /* every listed actor has the state */
						if (actors2 != null) {
							// Every listed actor must match. The first mismatch stops the scan,
							// and an empty list leaves the result false.
							for (int q = actorCount2 - 1; q >= 0; q--) {
								ActorData actor = actors2[q];
								// A value of -1 also accepts a category 2 actor in group 8.
								j = 0;
								if (value == -1 && actor.category == 2
									&& actor.group == 8) {
									j = 1;
								}
								if (actor.group == value) {
									j = 1;
								}
								if (j == 0) {
									break;
								}
							}
						}
						break;
					case 5: /* actor has the state */
						if (i >= 0) {
							if (value == -1 && actors[i].category == 2
								&& actors[i].group == 8) {
								j = 1;
							}
							if (actors[i].group == value) {
								j = 1;
							}
						}
						break;
					case 6: /* has direction */
						if (i >= 0 && actors[i].sprite.direction == value) {
							j = 1;
						}
						break;
					case 7: /* has flags */
						if (i >= 0 && actors[i].flags == value) {
							j = 1;
						}
						break;
					case 8:
						if (i >= 0
							&& actors[i].baseValue == value) {
							j = 1;
						}
						break;
					case 9:
						if (i >= 0
							&& actors[i].baseValue > value) {
							j = 1;
						}
						break;
					case 10:
						if (i >= 0
							&& actors[i].baseValue < value) {
							j = 1;
						}
						break;
					case 11: /* has current frame */
						if (i >= 0 && actors[i].sprite.getFrame() == value) {
							j = 1;
						}
						break;
					case 12: /* hp below */
						if (i >= 0 && actors[i].hp < value) {
							j = 1;
						}
						break;
					}
					if (j != 0) {
						GameScreen.lastKey = 0;
						continue;
					}
					/* retry the same check next time */
					if (retry == 1) {
						// Seven words back (op, delay and five arguments) lands on the op code
						// again, so the check is re-read and its delay applies again before the
						// retry.
						script[0] -= 7;
						continue;
					}
					// With the position at the end, the next step takes the end-of-script path
					// (loop or stop) after this op's delay. The fallback script is started only if
					// its index is in range.
					script[0] = (short) script.length; /* finish op */
					if (GameScreen.stage == null
						|| GameScreen.stage.scripts == null || failScript < 0
						|| failScript >= GameScreen.stage.scripts.length) {
						continue;
					}
					resetEntry(failScript);
					continue;
				}
				case 3: /* wait for a key, showing a dialog meanwhile */ {
					short key1 = script[script[0]++];
					short dialogId = script[script[0]++];
					short dialogLine = script[script[0]++];
					int j = GameScreen.currentKey == key1 ? 1 : 0;
					// Key 6 is also satisfied by a last key of 16 or 6.
					if (key1 == 6
						&& (GameScreen.lastKey == 16 || GameScreen.lastKey == 6)) {
						j = 1;
					}
					if (j != 0) {
						GameScreen.activeDialog = -1;
						GameScreen.dialogSequence = 0;
					} else {
						if (GameScreen.activeDialog == -1) {
							GameScreen.showDialog(dialogId, dialogLine, 1);
						}
						// Five words back: op, delay, key, dialog id and dialog line.
						script[0] -= 5; /* repeat this op */
					}
					// Keys are cleared on every pass, so one press is seen by one check only.
					GameScreen.currentKey = 0;
					GameScreen.keyAccumulator = 0;
					GameScreen.lastKey = 0;
					continue;
				}
				case 4: /* wait for a key */ {
					short key = script[script[0]++];
					int j = GameScreen.currentKey == key ? 1 : 0;
					if (key == 6
						&& (GameScreen.lastKey == 16 || GameScreen.lastKey == 6)) {
						j = 1;
					}
					// A miss rewinds three words: op, delay and key.
					if (j != 0) {
						GameProgress.activePopup = null;
					} else
						script[0] -= 3;
					continue;
				}
				// Takes three arguments and ignores them.
				case 28:
					script[0] += 3;
					continue;
				case 29: /* jump to another script when the actor collides */ {
					short unitA = script[script[0]++];
					short unitB = script[script[0]++];
					short failGoto = script[script[0]++];
					int result = 0;
					if (unitA >= 0 && unitB >= 0) {
						// The unit ids index actors directly rather than through findUnitIndex. A
						// collision gives 0, which ends this script and starts failGoto.
						result = (GameScreen.collidesWith(unitB, actors[unitA].sprite, actors[unitA].posX >> 16, actors[unitA].posY >> 16) ? 0 : 1);
					}
					if (result == 0) {
						script[0] = (short) script.length; /* finish op */
						if (GameScreen.stage == null
							|| GameScreen.stage.scripts == null || failGoto < 0
							|| failGoto >= GameScreen.stage.scripts.length) {
							continue;
						}
						resetEntry(failGoto);
					}
					continue;
				}
				case 30: /* close dialog */ {
					GameScreen.activeDialog = -1;
					GameScreen.dialogSequence = 0;
					continue;
				}
				case 31: {
					GameScreen.setGameMode(1);
					continue;
				}
				case 32: {
					GameScreen.setGameMode(2);
					continue;
				}
				case 2: {
					GameScreen.freeCamera = false;
					continue;
				}
				case 12: {
					GameScreen.currentKey = 0;
					GameScreen.keyAccumulator = 0;
					GameScreen.lastKey = 0;
					GameScreen.freeCamera = true;
					continue;
				}
				case 5: /* wait */ {
					script[1] = script[script[0]++];
					continue;
				}
				case 40: /* stop a script */ {
					short target = script[script[0]++];
					if ((target >= 0) && (GameScreen.stage != null)
						&& (GameScreen.stage.scripts != null)
						&& isActive(GameScreen.stage.scripts[target])) {
						// Stopping another active script lowers frameSkip the same way as a
						// natural end.
						GameScreen.frameSkip--;
						GameScreen.stage.scripts[target][0] = 0;
					}
					continue;
				}
				case 41: /* set input flags */ {
					short bitMask = script[script[0]++];
					GameScreen.inputFlags |= bitMask;
					int q;
					// Bits 5 to 8 of inputFlags match bitIndex 0 to 3. bitIndex moves past set
					// bits, and when all four are set it becomes -1 after five tries.
					for (q = 0; q < 5 && (GameScreen.inputFlags & (1 << (5 + bitIndex))) != 0; q++) {
						bitIndex = (bitIndex + 1) % 4;
					}
					if (q == 5) {
						bitIndex = -1;
					}
					continue;
				}
				case 35: /* clear input flags */ {
					int q = script[script[0]++];
					GameScreen.inputFlags &= ~q;
					continue;
				}
				case 16: /* camera effect 3 with strength and speed */ {
					shakeStrength = script[script[0]++];
					GameScreen.scrollMode = 3;
					GameScreen.cameraStep = script[script[0]++];
					if(GameScreen.cameraStep <= 0){
						GameScreen.cameraStep = 24;
					}else{
						// The argument is a percentage of 24: 50 gives 12, 100 gives 24, and 1 to
						// 4 give 0. A value of 0 or less means the full 24.
						GameScreen.cameraStep = (24 * GameScreen.cameraStep)/ 100;
					}
					targetX = GameScreen.viewX + GameScreen.halfWidth;
					targetY = GameScreen.viewY + GameScreen.halfHeight;
					GameScreen.scriptsFrozen = true;
					continue;
				}
				case 42: /* pick camera mode by player direction */ {
					short direction = script[script[0]++];
					// A matching player direction selects scroll mode 1; any other direction
					// selects mode 0 with cheatMode 1.
					if (GameScreen.playerSprite.direction == direction) {
						GameScreen.scrollMode = 1;
						GameScreen.cheatMode = 0;
						continue;
					}
					GameScreen.scrollMode = 0;
					GameScreen.cheatMode = 1;
					continue;
				}
				case 17: /* camera effect 5, stopped by a speed of 0 */ {
					GameScreen.cameraStep = script[script[0]++];
					// A speed of 0 or less ends the effect by resetting both modes and does not
					// freeze scripts.
					if(GameScreen.cameraStep <= 0){
						GameScreen.scrollMode = 0;
						GameScreen.cheatMode = 0;
						continue;
					}
					GameScreen.cameraStep = (24 * GameScreen.cameraStep)/ 100;
					focusX = GameScreen.viewX + GameScreen.halfWidth;
					focusY = GameScreen.viewY + GameScreen.halfHeight;
					GameScreen.scrollMode = 5;
					GameScreen.scriptsFrozen = true;
					continue;
				}
				case 18: /* camera effect 4 */ {
					GameScreen.scrollMode = 4;
					GameScreen.effectTimer = 0;
					GameScreen.effectTarget = script[script[0]++];
					GameScreen.cameraStep = script[script[0]++];
					if(GameScreen.cameraStep <= 0){
						GameScreen.cameraStep = 24;
					} else{
						GameScreen.cameraStep = (24 * GameScreen.cameraStep)/ 100;
					}
					GameScreen.scriptsFrozen = true;
					continue;
				}
				case 6: /* skip one value */ {
					script[0]++;
					continue;
				}
				case 8: /* call script */ {
					short scriptId = script[script[0]++];
					if (GameProgress.playMode == 2) {
						GameScreen.counters[13]++;
					}
					resetEntry(scriptId);
					continue;
				}
				case 7: /* goto next level */ {
					int p = script[script[0]++];
					lastPage = script[script[0]++];
					// In tutorial mode on arena level 2 the level is not advanced and nothing is
					// saved.
					if (Config.tutorialMode
						&& GameScreen.arenaLevel == 2) {
						GameScreen.screenState = 0;
						Config.menuState = 2;
						GameScreen.resultState = 3;
						return;
					}
					if (!GameScreen.practiceMode) {
						// For example, a tutorialStep of 1000 gives 71.
						GameScreen.counters[0] = (71 * GameScreen.tutorialStep) / 1000;
						addCounters();
					}
					if (GameProgress.playMode == 2) {
						GameProgress.progressFlags[6][0] = 1;
						GameScreen.screenState = 10;
						return;
					}
					if (GameScreen.arenaLevel < 100) {
						// The record is set only once. It becomes 1 if counters[2] is non-zero;
						// otherwise it becomes 2, together with unlock bit 4, only when frameIndex
						// is the last part of the level.
						if (GameScreen.levelRecords[currentLevel][1] == 0) {
							if (GameScreen.counters[2] != 0) {
								GameScreen.levelRecords[currentLevel][1] = 1;
							} else if (frameIndex == GameScreen.levelParts[currentLevel].length - 1) {
								GameScreen.levelRecords[currentLevel][1] = 2;
								GameProgress.unlockFlags |= 4;
							}
						}
						Config.storage.flush(6);
					}
					// With settings[4] at 0, a target from 100 to 199 is replaced by the next
					// arena level.
					if (Config.settings[4] == 0 && p >= 100 && p < 200) {
						p = (GameScreen.arenaLevel + 1);
					}
					if (GameProgress.playMode == 0) {
						if (GameScreen.arenaLevel < 100
							&& GameScreen.arenaLevel >= GameProgress.highestLevel) {
							// Kind 5 objects are counted into the record only when playing at or
							// beyond highestLevel.
							for (int q = 0; q < GameScreen.stage.objects.length; q++) {
								if (GameScreen.stage.objects[q] != null && GameScreen.stage.objects[q].kind == 5) {
									GameScreen.levelRecords[currentLevel][2]++;
								}
							}
						}
						GameProgress.lastLevel = p;
						// Levels of 100 and above never raise highestLevel.
						if (p < 100 && GameProgress.lastLevel > GameProgress.highestLevel) {
							GameProgress.highestLevel = GameProgress.lastLevel;
						}
					}
					GameScreen.arenaLevel = p;
					GameProgress.save();
					fadeLevel = 0;
					GameProgress.activePopup = null;
					// A positive page loads the /st resource with that number and shows its pages.
					// Otherwise play goes straight to screen state 5.
					if (lastPage > 0 && GameProgress.playMode == 0) {
						resetEntities();
						releaseStage();
						GameProgress.clearSlot(1);
						GameProgress.clearSlot(2);
						PathGraph.resetAll();
						if (GameScreen.stage != null) {
							PathGraph pa;
							(pa = GameScreen.stage).cache = null;
						}
						if (GameScreen.bgStage != null) {
							PathGraph pa;
							(pa = GameScreen.bgStage).cache = null;
						}
						if (GameScreen.fgStage != null) {
							PathGraph pa;
							(pa = GameScreen.fgStage).cache = null;
						}
						GameScreen.playerSprite = null;
						GameScreen.player = null;
						Spinner.releaseAll();
						DataReader dis = null;
						if ((dis = SystemUtil.openResource("/st"
							+ lastPage)) == null) {
							lastPage = -1;
						} else {
							GameScreen.mapOffsetX = SystemUtil.getScreenHeight() - 30;
							Config.images[19] = Images.load(dis);
							lastDelta = (short) dis.readByte();
							shadowColor = dis.readInt();
							byte aniCount = (byte) dis.readByte();
							dis.readByte();
							dis.readShort();
							// There are two rows per page: row 2n holds the header values behind a
							// leading 0, and row 2n+1 holds the entries.
							pathData = new short[aniCount << 1][];
							for (int frame = 0; frame < aniCount << 1; frame += 2) {
								short frameCount = dis.readShort();
								pathData[frame] = new short[(frameCount + 1)];
								pathData[frame][0] = 0;
								for (int px = 1; px < frameCount + 1; px++) {
									pathData[frame][px] = dis.readShort();
								}
								byte count = (byte) dis.readByte();
								dis.readShort();
								pathData[frame + 1] = new short[count * 5];
								for (int i = 0; i < count; i++) {
									pathData[frame + 1][i * 5] = (byte) dis.readByte();
									pathData[frame + 1][i * 5 + 1] = dis.readShort();
									pathData[frame + 1][i * 5 + 2] = dis.readShort();
									pathData[frame + 1][i * 5 + 3] = (byte) dis.readByte();
									frameCount = dis.readShort();
									pathData[frame + 1][i * 5 + 4] = -1;
									for (int j = 0; j < frameCount; j++) {
										byte option;
										// Only option 0 carries a byte, the alignment. Other
										// options carry no data, so the stream stays aligned.
										switch (option = dis.readByte()) {
											case 0:
												pathData[frame + 1][i * 5 + 4] = (byte) dis.readByte();
												break;
											default:
												break;
										}
									}
								}
							}
							dis.close();
							Spinner.load(lastDelta);
							Spinner.releaseAll();
							// The template must be loaded before the mover is built from it.
							downMover = new Spinner(Spinner.templates[lastDelta]);
							downMover.visible = true;
						}
						GameScreen.screenState = 11;
						GameScreen2 screen = instance;
						pageIndex = 0;
						entryIndex = 0;
						screen.textAlignment = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 4];
						// Header value 2 is compared with thirds of mapOffsetX: a value of at
						// least a third gives alignment 0, a smaller one gives 2.
						if (screen.textAlignment == -1) {
							/* default alignment from the page header */
							if (pathData[(pageIndex << 1)][2] > (GameScreen.mapOffsetX << 1) / 3) {
								screen.textAlignment = 0;
							} else if (pathData[(pageIndex << 1)][2] >= (GameScreen.mapOffsetX) / 3) {
								screen.textAlignment = 0;
							} else {
								screen.textAlignment = 2;
							}
						}
						// When the image is larger than the area, the minimum scroll is negative
						// so the far edge can be reached.
						screen.minScrollX = GameScreen.mapWidth - Config.images[19].image.getWidth();
						screen.minScrollY = GameScreen.mapOffsetX - Config.images[19].image.getHeight();
						cameraSpeed = 16;
						screen.imageWidth = Config.images[19].image.getWidth();
						screen.imageHeight = Config.images[19].image.getHeight();
						screen.scrollX = 0;
						screen.offsetX = 0;
						screen.scrollY = 0;
						screen.offsetY = 0;
						// A narrower image is centred and not scrolled. For example, a map width
						// of 240 and an image width of 200 give an offset, scroll and minimum of
						// 20.
						if (GameScreen.mapWidth > Config.images[19].image.getWidth()) {
							screen.offsetX = (GameScreen.mapWidth - Config.images[19].image.getWidth()) >> 1;
							screen.scrollX = screen.offsetX;
							screen.minScrollX = screen.scrollX;
						}
						// The usable height is 30 pixels less than mapHeight, and the image is
						// centred vertically the same way.
						if (GameScreen.mapHeight - 30 > Config.images[19].image.getHeight()) {
							screen.offsetY = (GameScreen.mapHeight - 30 - Config.images[19].image.getHeight()) >> 1;
							screen.scrollY = screen.offsetY;
							screen.minScrollY = screen.scrollY;
						}
						short spriteId = pathData[(pageIndex << 1) + 1][entryIndex * 5];
						if (spriteId >= 0) {
							downMover.setAnimation(spriteId);
							downMover.restart();
							downMover.x = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 1];
							downMover.y = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 2];
							// A mover whose bottom would pass the usable height is placed half its
							// height above that line.
							if (downMover.y + downMover.getHeight() > GameScreen.mapHeight - 30) {
								downMover.y = GameScreen.mapHeight - 30 - (downMover.getHeight() / 2);
							}
							downMover.direction = (byte) 0;
							downMover.visible = true;
							openPage(pathData[(pageIndex << 1) + 1][entryIndex * 5 + 3], screen.textAlignment);
						} else {
							downMover.visible = false;
							messageIndex = -1;
						}
					} else {
						GameScreen.screenState = 5;
					}
					continue;
				}
				case 33: /* send an actor towards a target */
				case 36: /* same, resetting the actor first */ {
					short id = script[script[0]++];
					short subType = script[script[0]++];
					short alignPos = script[script[0]++];
					// The freeze flag is applied even when the actor is not found.
					GameScreen.scriptsFrozen = (alignPos == 1);
					// The distance argument is a percentage of 24: 50 gives 12.
					short maxMove = (short) ((script[script[0]++] * 24) / 100);
					int cPos;
					if (GameScreen.stage != null
						&& (cPos = findUnitIndex(id)) >= 0) {
						// The player always takes this path, so op 36 does not reset the player,
						// and a distance of 0 falls back to 12.
						if (actors[cPos] == GameScreen.player) {
							if (maxMove > 0) {
								GameScreen.player.hitPoints = maxMove;
							} else {
								GameScreen.player.hitPoints = 12;
							}
							GameScreen.player.group = 2;
							GameScreen.playerSprite.setPlayMode(1);
							GameScreen.player.targetId = subType;
							GameScreen.player.counter = 0;
							continue;
						}
						if (op == 36) {
							actors[cPos].setDefaults(0, 0);
						}
						actors[cPos].group = 7;
						actors[cPos].sprite.setPlayMode(1);
						actors[cPos].sprite.restart();
						if (maxMove > 0) {
							actors[cPos].hitPoints = maxMove;
						} else {
							// With no distance given, the upper 16 bits of movementFlags are used.
							actors[cPos].hitPoints = (short) (actors[cPos].movementFlags >> 16);
						}
						actors[cPos].targetId = subType;
						actors[cPos].counter = 0;
					}
					continue;
				}
				case 37: /* set an actor property */ {
					short id = script[script[0]++];
					short option = script[script[0]++];
					short value = script[script[0]++];
					int z;
					if (GameScreen.stage != null
						&& (z = findUnitIndex(id)) >= 0) {
						switch (option) {
							// A category 2 actor in group 6, -1 or 8 ignores a request for group
							// 3.
							case 0: /* state */
								if (actors[z].category == 2
									&& value == 3
									&& (actors[z].group == 6
									|| actors[z].group == -1 || actors[z].group == 8)) {
									continue;
								}
								// Setting the player to group 0 first restores actionState, unless
								// it is -1.
								if (actors[z] == GameScreen.player && value == 0 && actionState != -1) {
									resetState(actionState);
								}
								actors[z].group = (byte) value;
								continue;
							case 1:
								actors[z].baseValue = value;
								continue;
							case 2: /* x position */
								// Script coordinates are pixels, while actors keep 16.16 fixed
								// point.
								actors[z].posX = (int) (value << 16);
								continue;
							case 3: /* y position */
								actors[z].posY = (int) (value << 16);
								continue;
							case 4:
								actors[z].behavior = value;
								continue;
							case 5:
								actors[z].typeId = value;
								continue;
							case 7: /* message text */
								actors[z].lastFrame = value;
								if (value >= 0) {
									// Text is wrapped with arguments 92 and 5, and the display
									// time is 42 frames per line.
									actors[z].messageLines = Menu.wrapText(
										Config.texts[value],
										92, 5);
									if (actors[z].messageLines != null) {
										actors[z].frameCounter = actors[z].messageLines.length * 42;
									}
								}
								continue;
							case 6:
								actors[z].speed = value;
								continue;
							// The player's baseValue is capped at saveVersion.
							case 9:
								actors[z].baseValue += value;
								if (actors[z] == GameScreen.player
									&& GameScreen.player.baseValue > GameScreen.saveVersion) {
									GameScreen.player.baseValue = GameScreen.saveVersion;
								}
								continue;
							// The player's hp is capped at tutorialFlag.
							case 10:
								actors[z].hp += value;
								if (actors[z] == GameScreen.player
									&& actors[z].hp > GameScreen.tutorialFlag) {
									actors[z].hp = GameScreen.tutorialFlag;
								}
								continue;
							default:
								break;
						}
					}
					continue;
				}
				case 19: /* lock script events */{
					int scriptId = script[script[0]++];
					if (GameScreen.stage != null) {
						GameScreen.stage.setLocked(scriptId, true);
					}
					continue;
				}
				case 20: {
					int scriptId = script[script[0]++];
					if (GameScreen.stage == null) {
						continue;
					}
					GameScreen.stage.setLocked(scriptId, false);
					continue;
				}
				case 22: /* show a dialog message */ {
					short dialogId = script[script[0]++];
					short dialogLine = script[script[0]++];
					short mode;
					// Mode 1 also unlocks the entry of this script.
					if ((mode = script[script[0]++]) == 1) {
						int entry = findIndexById(index);
						if (GameScreen.stage != null) {
							GameScreen.stage.setLocked(entry, false);
						}
					}
					GameScreen.showDialog(dialogId, dialogLine, mode);
					continue;
				}
				case 23: {
					int p = script[script[0]++];
					GameScreen.scrollMode = p;
					p = script[script[0]++];
					GameScreen.cheatMode = p;
					continue;
				}
				case 39: /* jump to another script unless a random roll passes */ {
					short chance = script[script[0]++];
					short failScript = script[script[0]++];
					int c2 = 0;
					int roll;
					// A roll at or below chance continues. Otherwise this script ends and
					// failScript starts.
					if ((roll = Images.random(0, 100)) <= chance) {
						c2 = 1;
					}
					if (c2 != 0) {
						continue;
					}
					script[0] = (short) script.length; /* finish op */
					if (GameScreen.stage == null
						|| GameScreen.stage.scripts == null || failScript < 0
						|| failScript >= GameScreen.stage.scripts.length) {
						continue;
					}
					resetEntry(failScript);
					continue;
				}
				case 13:
				case 14: /* set actor state to -1 or 0 */ {
					short unitId = script[script[0]++];
					int cPos;
					if (GameScreen.stage != null
						&& (cPos = findUnitIndex(unitId)) >= 0) {
						actors[cPos].group = (byte) (op == 13 ? -1 : 0);
					}
					continue;
				}
				case 27: /* jump to another script unless the scroll mode matches */ {
					short c2 = script[script[0]++];
					short failScript = script[script[0]++];
					boolean n = (GameScreen.scrollMode == c2);
					if (n == false) {
						script[0] = (short) script.length; /* finish op */
						if (GameScreen.stage == null
							|| GameScreen.stage.scripts == null || failScript < 0
							|| failScript >= GameScreen.stage.scripts.length) {
							continue;
						}
						resetEntry(failScript);
					}
					continue;
				}
				case 38: /* jump to another script unless the actor is in the region */ {
					short unitId = script[script[0]++];
					short region = script[script[0]++];
					short failScript = script[script[0]++];
					int found = 0;
					int pos = 0;
					if ((pos = findUnitIndex(unitId)) >= 0) {
						int x = (actors[pos].posX >> 16)
							/ GameScreen.stage.tileSize;
						int y = (((actors[pos].posY >> 16) - (actors[pos].sprite.getHeight() / 2)) / GameScreen.stage.tileSize);
						if (region == GameScreen.stage.regionAt(x, y)) {
							found = 1;
						}
					}
					if (found == 0) {
						script[0] = (short) script.length; /* finish op */
						if (GameScreen.stage == null
							|| GameScreen.stage.scripts == null || failScript < 0
							|| failScript >= GameScreen.stage.scripts.length) {
							continue;
						}
						resetEntry(failScript);
					}
					continue;
				}
				case 15: /* move an actor to a tile */ {
					short unitId = script[script[0]++];
					if (GameScreen.stage != null) {
						int cX = script[script[0]++] * GameScreen.stage.tileSize;
						int cY = script[script[0]++] * GameScreen.stage.tileSize;
						int entry = findIndexById(index);
						GameScreen.stage.setLocked(entry, false);
						short freeze;
						GameScreen.scriptsFrozen = ((freeze = script[script[0]++]) == 1);
						int pos;
						// Actors in group 6 are not moved. The player goes to group 3, and others
						// go to group 1 with animation 1.
						if ((pos = findUnitIndex(unitId)) >= 0
							&& actors[pos].group != 6) {
							if (actors[pos] == GameScreen.player) {
								actors[pos].group = 3;
							} else {
								actors[pos].group = 1;
								actors[pos].sprite.setAnimation(1);
							}
							// The tile target is converted to pixels and then to 16.16 in
							// cooldownTimer and age.
							actors[pos].cooldownTimer = cX << 16;
							actors[pos].age = (int) (cY << 16);
						}
					}
					continue;
				}
				case 21: /* set actor direction */{
					short unitId = script[script[0]++];
					byte c2 = (byte) script[script[0]++];
					int pos;
					if (GameScreen.stage != null
						&& (pos = findUnitIndex(unitId)) >= 0) {
						actors[pos].sprite.direction = (byte) c2;
					}
					continue;
				}
				case 24: /* move an actor relative to another */ {
					short moverId = script[script[0]++];
					short anchorId = script[script[0]++];
					// Offsets are in units of 24 pixels from the anchor's position.
					int cX = script[script[0]++] * 24;
					int cY = script[script[0]++] * 24;
					short freeze = script[script[0]++];
					GameScreen.scriptsFrozen = (freeze == 1);
					int pos;
					int num;
					if ((pos = findUnitIndex(moverId)) >= 0
						&& (num = findUnitIndex(anchorId)) >= 0
						&& actors[pos].group != 6) {
						if (actors[pos] == GameScreen.player) {
							actors[pos].group = 3;
						} else {
							actors[pos].group = 1;
							actors[pos].sprite.setAnimation(1);
						}
						actors[pos].cooldownTimer = (int) (actors[num].posX + (cX << 16));
						actors[pos].age = (int) (actors[num].posY
							+ (cY << 16));
					}
					continue;
				}
				case 26: {
					int c2 = script[script[0]++];
					GameScreen.scrollLimitX = (int) c2;
					c2 = script[script[0]++];
					GameScreen.scrollLimitY = (int) c2;
					continue;
				}
				case 25: /* set actor animation */ {
					short unitId = script[script[0]++];
					short anim = script[script[0]++];
					int pos;
					if (GameScreen.stage != null
						&& (pos = findUnitIndex(unitId)) >= 0) {
						actors[pos].sprite.setAnimation(anim);
						actors[pos].sprite.restart();
					}
					continue;
				}
				case 9:
					fadeLevel = 40;
					fadeRate = 40;
					GameScreen.screenState = 3;
					continue;
				case 10:
					fadeLevel = -40;
					GameScreen.screenState = 1;
					continue;
				case 11:
					GameScreen.nextState = script[script[0]++];
					GameScreen.currentKey = 0;
					GameScreen.keyAccumulator = 0;
					GameScreen.lastKey = 0;
					GameScreen.stateTimer = 0;
					// Keys and stateTimer are cleared before the switch, so the next state starts
					// with no pending input.
					GameScreen.setState(0);
					continue;
				case 43: /* jump to another script unless a counter has the value */ {
					short counterIndex = script[script[0]++];
					short expected = script[script[0]++];
					short retry = script[script[0]++];
					short failScript = script[script[0]++];
					int j = 0;
					if (GameScreen.counters[counterIndex] == expected) {
						j = 1;
					}
					if (j == 0) {
						if (retry == 1) {
							// Six words back: op, delay and four arguments.
							script[0] -= 6;
							continue;
						}
						script[0] = (short) script.length; /* finish op */
						if (GameScreen.stage != null && GameScreen.stage.scripts != null && failScript >= 0
							&& failScript < GameScreen.stage.scripts.length) {
							resetEntry(failScript);
						}
					}
					continue;
				}
				default:
					continue;
				}
			}
		}
	}

}
