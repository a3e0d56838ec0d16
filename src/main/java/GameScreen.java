/**
 * Holds the game screen's shared static state and drives each frame. onKeyPressed folds key codes
 * into the keyAccumulator bit mask. tickFrame runs the subclass onTick and then sleeps to hold
 * about 71 ms per frame. renderFrame runs onUpdate and onRender, then draws entities and any fade
 * started by setGameMode. loadLevels parses the level, tutorial, script and item tables, and
 * loadSprites and resetGame load and release the stages and sprite sets; dialog boxes are laid out
 * by startDialog or showDialog, drawn by drawDialog and paged by advanceDialog, while
 * drawCheatMenu and handleCheatKey run a debug menu in screen state 9.
 */
public abstract class GameScreen {
   /**
    * isInBounds tests the view range only when this is 0 or 1; any other value treats every x as
    * in bounds.
    */
   static int scrollMode;
   static int cameraStep;
   static int cameraX;
   static int cameraY;
   static int menuCursor;
   static int pauseTimer;
   static int dialogCursor;
   static int dialogLineCount;
   static int cheatMode;
   static int statsLevel;
   static int arenaLevel;
   static int levelCount;
   static int levelTotal;
   static short maxMana = 0;
   static short maxHealth = 0;
   static boolean quitRequested = false;
   static int tutorialStep;
   /**
    * Frame-pacing state for tickFrame, in milliseconds taken from SystemUtil.getTimeMillis cast to
    * int.
    */
   private int sleepTime;
   private int frameStart;
   private int frameElapsed;
   /**
    * How far the last sleep overran its request; subtracted from the next frame's sleep.
    */
   private int frameIdle;
   private int lastTick;
   /**
    * Running total of milliseconds by which frames overran 71 ms; tickFrame only ever adds to it.
    */
   private int lagCount;
   /**
    * Key code last passed to onKeyPressed; zeroed when a key exits the screen or a dialog consumes
    * input.
    */
   static int currentKey;
   /**
    * Bit mask of game keys pressed since the last reset; onKeyPressed ORs bits in, and resetKeys,
    * requestExit and advanceDialog clear it.
    */
   static int keyAccumulator;
   /**
    * Unlike currentKey, this survives the exit paths of onKeyPressed; advanceDialog sets it to 0
    * after a page turn or a chained dialog.
    */
   static int lastKey;
   /**
    * While set, onKeyPressed drops keys other than 13 and 15 unless a dialog is showing, and the
    * clamp methods return their input unchanged.
    */
   static boolean freeCamera = false;
   /**
    * Nonzero makes tickFrame return true; resetStep clears it, and key 15 or 13 in state 6 sets it
    * to 2.
    */
   static int resultState;
   /**
    * Set by requestExit and the exit keys; while it is set, tickFrame skips timing and sound, and
    * renderFrame returns at once.
    */
   static boolean exitFlag;
   /**
    * Current screen state; 1 is play (canAttack, leaving the cheat menu), 9 is the cheat menu, and
    * onKeyPressed and drawHud branch on it.
    */
   static int screenState;
   /**
    * Sound slot that the next tickFrame hands to SlotCache.use; -1 means none.
    */
   private static int pendingSound;
   static int camMinX;
   static int camMinY;
   /**
    * Size of the visible map area in pixels, set to the screen size by initViewport; the half
    * values round up.
    */
   static int mapWidth;
   static int halfWidth;
   static int mapHeight;
   static int halfHeight;
   static int mapOffsetX;
   static Stage bgStage;
   static int spriteX;
   static int spriteY;
   static Stage stage;
   static int viewX;
   static int viewY;
   static Stage overlayStage;
   static int boxX;
   static int boxY;
   static Stage frontStage;
   static int originX;
   static int originY;
   static ActorData hero;
   static Spinner anim;
   static int scrollX;
   /**
    * Bit 0 blocks attacks in canAttack.
    */
   static int inputFlags;
   static boolean fastMode = false;
   static boolean debugOverlay = false;
   static int frameSkip = 0;
   static boolean hideHealth = false;
   // Cheat switches that no menu sets: no mana test for specials, no health loss, no mana cost.
   static boolean godMode = false;
   static boolean infiniteEnergy = false;
   static boolean hpLocked = false;
   // The thrown object of special 0 can hit props.
   static boolean collisionEnabled = true;
   static boolean isPaused;
   // A camera move or a scripted actor move is running; scripts wait until it ends.
   static boolean scriptsFrozen;
   // Tutorial levels (100 to 199): their end records no statistics.
   static boolean practiceMode;
   // Set when a level's finish is reached; state 5 then titles the screen as cleared.
   static boolean levelCleared;
   static int deathTimer;
   static int deathState;
   static boolean playerDead;
   // Script op 11: the screen state asked for, and the ticks since it was asked.
   static int nextState;
   static int stateTimer;
   static int backgroundColor;
   static short terrainMode;
   /**
    * Per-level tables indexed [group][slot] and filled by loadLevels; -1 marks an unset next, goto
    * or target, and 0 an unset parameter or flags.
    */
   static short[][] levelNext;
   static short[][] levelTypes;
   static short[][] levelGoto;
   static short[][] levelTarget;
   static int[][] levelParam;
   static short[][] levelFlags;
   static String[][] levelNames;
   /**
    * Flat per-tutorial tables with the same property layout and defaults as the level tables.
    */
   static short[] tutorialNext;
   static short[] tutorialTypes;
   static short[] tutorialGoto;
   static short[] tutorialTarget;
   static int[] tutorialParam;
   static short[] tutorialFlags;
   static String[] tutorialNames;
   /**
    * Properties of the script record loadLevels read last; each record overwrites them.
    */
   static short scriptNext;
   static short scriptId;
   static short scriptGoto;
   static short scriptTarget;
   static int scriptParam;
   static short scriptFlags;
   static String scriptText;
   /**
    * Three ints per operation: opcode, first argument, second argument; arguments that are not set
    * stay 0.
    */
   static int[] scriptOps;
   /**
    * Dialog chain tables with 15 entries per dialog level, so 90 entries hold levels 0 to 5; entry
    * dialogLevel*15+i gives the icon frame, box position and text id of the i-th dialog.
    */
   static byte[] dialogIconTable = new byte[90];
   static byte[] dialogPosTable = new byte[90];
   static int[] dialogIdTable = new int[90];
   static int[] achievedBits = new int[2];
   static int[][] levelRecords;
   static int[] counterSteps = new int[13];
   static int[] stats = new int[14];
   /**
    * Text id of the dialog showing, or -1; a text id indexes dialogLines at id - 212.
    */
   public static int activeDialog = -1;
   public static String[][] dialogLines;
   /**
    * Index of the first wrapped line shown; advanceDialog moves it one page at a time.
    */
   public static int dialogScroll = 0;
   public static int dialogVisibleLines;
   public static int dialogPending = 0;
   public static int dialogLeft;
   public static int dialogTop;
   public static int dialogRight;
   public static int dialogHeight;
   /**
    * Wrap width passed to Menu.wrapText, not a screen position.
    */
   public static int dialogTextX;
   /**
    * Left x at which drawDialog starts each text line.
    */
   public static int dialogTextY;
   public static int dialogIcon;
   /**
    * Nonzero marks a dialog that advanceDialog pages and closes, and that drawDialog shows a
    * prompt under.
    */
   public static int dialogSequence;
   public static int dialogFontId;
   public static int dialogLineHeightMode;
   public static int dialogLineHeight;
   /**
    * Position within the current level's dialog chain; advanceDialog increments it.
    */
   public static int dialogLineIndex;
   /**
    * Row of the dialog chain tables in use, or -1 when no chain is running.
    */
   public static int dialogLevel = -1;
   /**
    * Cheat menu page: 0 top list, 2 level pick, 3 script pick, 4 statistics, 6 sounds, 7 fonts.
    */
   private static int cheatMenu = 0;
   private static int cheatSubMenu = 0;
   private static int cheatLevelIndex = 0;
   private static int cheatScriptIndex = 0;
   private static int cheatItemIndex = 0;
   /**
    * Top cheat menu rows; handleCheatKey maps each row index to its action, so their order
    * matters.
    */
   private static String[] cheatMenuLabels = new String[]{
      "Get max health",
      "Get max mana",
      "Unlock attacks",
      "Do special attack",
      "Go to level",
      "Start script...",
      "End arena wave",
      "Unlock bonuses",
      "Show frames and states",
      "Clear RMS",
      "Debug on/off",
      "Statistics",
      "Sound",
      "Fonts"
   };
   /**
    * Sprite set types that resetGame keeps loaded and that preloadSprites always requests.
    */
   private static final int[] skipLevels = new int[]{1, 2, 3, 4, 5, 10};
   /**
    * Screen fade: 0 none, 1 counts modeTimer down, 2 counts it up; see setGameMode.
    */
   public static int gameMode;
   private static int modeTimer;

   /**
    * Records a key press. Keys 15 and 13 may end the screen depending on screenState, key 14 is
    * handled per state and never reaches the mask, and any other listed key sets its bit in
    * keyAccumulator.
    */
   public final void onKeyPressed(int key) {
      if (freeCamera
         && activeDialog == -1
         && dialogSequence == 0
         && key != 15
         && key != 13) {
         return;
      } else {
         currentKey = key;
         lastKey = key;
         // In states 2, 5 and 9, keys 15 and 13 go on to the bit mapping; state 6 first asks for
         // result 2; state 11 exits on 13 only; every other state exits at once.
         if (currentKey == 15 || currentKey == 13) {
            switch (screenState) {
               case 2:
               case 5:
               case 9:
                  break;
               case 3:
               default:
                  exitFlag = true;
                  currentKey = 0;
                  keyAccumulator = 0;
                  return;
               case 6:
                  resultState = 2;
                  break;
               case 11:
                  if (currentKey == 13) {
                     exitFlag = true;
                     currentKey = 0;
                     keyAccumulator = 0;
                     return;
                  }
                  break;
            }
         } else if (currentKey == 14) {
            switch (screenState) {
               case 6:
                  // State 6 moves to state 4 with a full-height fade and hills centred on the
                  // view; falling through into the following cases still ends in return.
                  screenState = 4;
                  GameScreen2.fadeLevel = Config.screenHeight;
                  Backdrop.initHills(
                     viewX + Config.screenWidth / 2 - 12, 0, 24, 0, 8, 8
                  );
               case 2:
               case 3:
               case 5:
               case 9:
               case 11:
               default:
                  return;
            }
         }

         // translate the key code into its bit in the accumulated key mask
         int keyBit = 0;
         // Two codes can share a bit, e.g. 3 and 17 both set 16; codes not listed leave keyBit 0,
         // so the mask is unchanged.
         switch (currentKey) {
            case 2:
               keyBit = 64;
               break;
            case 3:
            case 17:
               keyBit = 16;
               break;
            case 4:
               keyBit = 128;
               break;
            case 5:
            case 19:
               keyBit = 4;
               break;
            case 6:
            case 16:
               keyBit = 2;
               break;
            case 7:
            case 20:
               keyBit = 8;
               break;
            case 8:
               keyBit = 256;
               break;
            case 9:
            case 18:
               keyBit = 32;
               break;
            case 10:
               keyBit = 512;
         }

         keyAccumulator |= keyBit;
      }
   }

   /**
    * True only in state 1 with no dialog, bit 0 of inputFlags clear, the hero outside group 4 and
    * a selected special (bitIndex not -1); drawHud uses it to decide whether to show the special
    * icon.
    */
   public static boolean canAttack() {
      return screenState == 1
         && activeDialog == -1
         && (inputFlags & 1) == 0
         && hero.group != 4
         && GameScreen2.bitIndex != -1;
   }

   public static void resetKeys() {
      currentKey = 0;
      keyAccumulator = 0;
   }

   /**
    * Same input reset as the exit paths of onKeyPressed, so no key carries over past the exit.
    */
   protected static void requestExit() {
      exitFlag = true;
      currentKey = 0;
      keyAccumulator = 0;
   }

   /**
    * Clears input and the exit flag, and starts lastTick now so the first tickFrame measures from
    * here rather than from an old frame.
    */
   protected final void resetFrameTimer() {
      currentKey = 0;
      keyAccumulator = 0;
      exitFlag = false;
      lastTick = (int)SystemUtil.getTimeMillis();
   }

   /**
    * Runs one logic tick, then paces the frame; returns true once resultState is nonzero.
    */
   public final boolean tickFrame() {
      onTick();
      if (!exitFlag) {
         // A queued sound is played at most once, since it is reset to -1 after use.
         if (pendingSound != -1) {
            SlotCache.use(pendingSound);
            pendingSound = -1;
         }

         SystemUtil.setReady();
         frameStart = (int)SystemUtil.getTimeMillis();
         frameElapsed = frameStart - lastTick;
         // keep a frame at about 71 ms, accounting for the oversleep of the previous frame
         sleepTime = 71 - frameElapsed - frameIdle;
         // With 50 ms elapsed and 3 ms of oversleep it sleeps 18 ms; if that sleep really took 21
         // ms, frameIdle becomes 3 for the next frame. The min stops a negative elapsed time from
         // asking for more than 71 ms.
         if (sleepTime > 0) {
            sleepTime = Math.min(71, sleepTime);
            SystemUtil.sleep(sleepTime);
            frameIdle = (int)SystemUtil.getTimeMillis()
               - frameStart
               - sleepTime;
         } else {
            // The frame ran over: sleep 0 still runs, the overrun (80 ms elapsed gives sleepTime
            // -9, adding 9) goes into lagCount, and no oversleep is carried.
            SystemUtil.sleep(0);
            lagCount -= sleepTime;
            frameIdle = 0;
         }

         // Taken after sleeping, so the next frame's elapsed time covers only its own work.
         lastTick = (int)SystemUtil.getTimeMillis();
      }

      return resultState != 0;
   }

   /**
    * Draws one frame: subclass update, then render only if the update did not request exit, then
    * entities, then the fade overlay. Mode 1 draws fade levels 15 down to 0 over 16 frames; mode 2
    * draws 0 up to 15.
    */
   public final void renderFrame() {
      if (exitFlag) {
         return;
      }

      onUpdate();
      if (!exitFlag) {
         onRender();
      }

      GameScreen2.drawEntities();
      switch (gameMode) {
         case 1:
            Images.fadeScreen(0, 0, Config.screenWidth, Config.screenHeight, modeTimer);
            // After level 0 is drawn the timer reaches -1 and the fade ends.
            if (--modeTimer == -1) {
               gameMode = 0;
               return;
            }
            break;
         case 2:
            Images.fadeScreen(0, 0, Config.screenWidth, Config.screenHeight, modeTimer);
            if (++modeTimer == 16) {
               gameMode = 0;
            }
            break;
         default:
            break;
      }
   }

   protected void onUpdate() {}

   protected void onRender() {}

   /**
    * In states 1 and 3, draws the HUD image at the bottom right and, when canAttack allows, the
    * current special's icon above it; in state 6 it sets the soft key labels instead.
    */
   protected static void drawHud() {
      Painter painter = SystemUtil.getRenderer();
      switch (screenState) {
         case 1:
         case 3:
            int x = Config.screenWidth - Config.imageWidth(4);
            int y = Config.screenHeight - 1;
            painter.drawImage(Config.images[4], x, y, 36);
            if (canAttack()) {
               // Image 15 holds four frames side by side; clipping to one frame width and shifting
               // the image left by bitIndex frames shows only that frame, e.g. bitIndex 2 with
               // 16-px frames draws from x -32.
               int frameWidth = Config.imageWidth(15) / 4;
               int frameHeight = Config.imageHeight(15);
               int frameY = y - frameHeight;
               painter.setClip(0, frameY, frameWidth, frameHeight);
               painter.drawImage(Config.images[15], -GameScreen2.bitIndex * frameWidth, frameY, 20);
               // When hp is below the special's cost, image 16 covers the top of the icon and
               // leaves a share hp/cost showing at the bottom. Cost 40, hp 10 and height 20 give
               // 25 percent, 5 px, so the clip is 15 px high; hideHealth makes the clip empty.
               if (hero.hp < GameScreen2.manaCost(GameScreen2.bitIndex) || hideHealth) {
                  painter.setClip(
                     0,
                     frameY,
                     frameWidth,
                     hideHealth ? 0 : frameHeight - hero.hp * 100 / GameScreen2.manaCost(GameScreen2.bitIndex) * frameHeight / 100
                  );
                  painter.drawImage(Config.images[16], -GameScreen2.bitIndex * frameWidth, frameY, 20);
               }

               // Restores the full-screen clip so later drawing is not limited to the icon.
               painter.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            }
            return;
         case 6:
            Images.setSoftKeys(67, 68);
            break;
         default:
            break;
      }
   }

   public void resetStep() {
      resultState = 0;
      tutorialStep = 0;
   }

   /**
    * Returns to state 0, unloads each sprite set type not in skipLevels (with 12 types, 0, 6 to 9
    * and 11 go), and drops anim and all four stage references.
    */
   public static void resetGame() {
      screenState = 0;
      freeCamera = false;

      for (int type = 0; type < Spinner.spriteSet.length; type++) {
         boolean kept = false;

         for (int i = 0; i < skipLevels.length; i++) {
            if (type == skipLevels[i]) {
               kept = true;
               break;
            }
         }

         if (!kept) {
            Spinner.unload(type);
         }
      }

      anim = null;

      Stage.unloadAll();

      bgStage = null;
      stage = null;
      frontStage = null;
      overlayStage = null;
      Spinner.clearAll();
   }

   protected void onTick() {}

   /**
    * Enters the screen state that script op 11 stored in nextState; step restarts stateTimer.
    */
   static void setState(int step) {
      stateTimer = step;
      screenState = nextState;
   }

   /**
    * Shows a menu, or with a null menu the game screen itself.
    */
   static void showScreen(Menu menu, GameScreen screen) {
      Game.instance.showMenu(menu);
   }

   /**
    * Resets the camera minimum and sizes the map to the screen, e.g. a 176 x 207 screen gives
    * halves 88 and 104.
    */
   static final void initViewport() {
      camMinX = 0;
      camMinY = 0;
      mapWidth = Config.screenWidth;
      mapHeight = Config.screenHeight;
      halfWidth = (mapWidth + 1) / 2;
      halfHeight = (mapHeight + 1) / 2;
   }

   /**
    * The sound is played by the next tickFrame that does not exit, not here.
    */
   static final void queueSound() {
      pendingSound = 1;
   }

   /**
    * Replaces all stages: it clears the references and calls Stage.unloadAll first, then loads
    * each stage whose id is not -1 from the named resource. Stage.prepare runs once after all
    * loads, each stage is drawn at screen size, and every origin and view coordinate is reset to
    * 0.
    */
   static void loadSprites(String name, int stageId, int overlayId, int frontId) {
      stage = null;
      bgStage = null;
      frontStage = null;
      overlayStage = null;
      Stage.unloadAll();
      if (stageId != -1) {
         stage = Stage.loadStage(name, stageId);
      }

      if (overlayId != -1) {
         overlayStage = Stage.loadStage(name, overlayId);
      }

      if (frontId != -1) {
         frontStage = Stage.loadStage(name, frontId);
      }

      Stage.prepare();
      if (stageId != -1) {
         stage.draw(
            Config.screenWidth,
            Config.screenHeight,
            1,
            1
         );
      }

      if (overlayId != -1) {
         overlayStage.draw(
            Config.screenWidth,
            Config.screenHeight,
            1,
            1
         );
      }

      if (frontId != -1) {
         frontStage.draw(
            Config.screenWidth,
            Config.screenHeight,
            1,
            1
         );
      }

      originX = 0;
      originY = 0;
      viewX = originX;
      viewY = originY;
      boxX = originX;
      boxY = originY;
      spriteX = originX;
      spriteY = originY;
   }

   /**
    * fixedX is 16.16 fixed point; shifting by 16 drops the fraction. Bounds are exclusive: with
    * viewX 40 and mapWidth 176, pixel 100 is in, while 40 and 216 are out.
    */
   public static boolean isInBounds(int fixedX) {
      if (scrollMode != 0 && scrollMode != 1) {
         return true;
      } else {
         int x;
         if ((x = fixedX >> 16) > viewX && x < viewX + mapWidth) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Keeps a 16.16 x so the animation stays inside the view horizontally. Subtraction binds
    * tighter than <<, so the bound is (viewX - left) << 16: viewX 40 and left 8 give 32 << 16.
    */
   public static int clampX(int x) {
      if (freeCamera) {
         return x;
      } else {
         if (x < viewX - anim.getLeft() << 16) {
            x = viewX - anim.getLeft() << 16;
         } else if (x > viewX + mapWidth - anim.getRight() << 16) {
            x = viewX + mapWidth - anim.getRight() << 16;
         }

         return x;
      }
   }

   /**
    * The vertical range runs from minus the animation's top offset to the stage height, both in
    * 16.16; unless freeCamera is set, stage and anim must be loaded.
    */
   public static int clampY(int y) {
      if (freeCamera) {
         return y;
      } else {
         if (y < -(anim.getTop() << 16)) {
            y = -(anim.getTop() << 16);
         } else if (y > stage.height << 16) {
            y = stage.height << 16;
         }

         return y;
      }
   }

   /**
    * Clamps to 0..max inclusive, e.g. max 10 turns -3 into 0 and 12 into 10; with a free camera
    * any value passes.
    */
   public static int clampValue(int value, int max) {
      if (freeCamera) {
         return value;
      } else {
         if (value < 0) {
            value = 0;
         } else if (value > max) {
            value = max;
         }

         return value;
      }
   }

   /**
    * The same 0..max clamp and free-camera bypass as clampValue.
    */
   public static int clampToRange(int value, int max) {
      if (freeCamera) {
         return value;
      } else {
         if (value < 0) {
            value = 0;
         } else if (value > max) {
            value = max;
         }

         return value;
      }
   }

   /**
    * stage.boxes holds four shorts per box (left, top, width, height), so box 2 starts at offset
    * 8. The sprite's edges are its bounds offsets plus its own position plus x and y, and touching
    * edges count: a right edge of 10 against a box left of 10 collides.
    */
   public static boolean collidesWith(int boxIndex, Spinner sprite, int x, int y) {
      short[] boxes = stage.boxes;
      int offset = boxIndex * 4;
      short left = boxes[offset];
      short top = boxes[offset + 1];
      short width = boxes[offset + 2];
      short height = boxes[offset + 3];
      int spriteLeft = x + sprite.x + sprite.getLeft();
      int spriteRight = x + sprite.x + sprite.getRight();
      int spriteTop = y + sprite.y + sprite.getTop();
      int spriteBottom = y + sprite.y + sprite.getBottom();
      if (spriteRight >= left
         && spriteLeft <= left + width
         && spriteBottom >= top
         && spriteTop <= top + height) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Parses the level data in one pass: a skipped short, the level groups, the tutorials, the
    * scripts, then item lists per level. Each record is a type byte, a short property count and
    * tagged properties: 1 an int parameter, 2 to 5 next, goto, target and flags as bytes, 6 a name
    * string. An unknown tag consumes only its tag byte.
    */
   public static void loadLevels(DataReader reader) {
      reader.readShort();
      levelNext = new short[
         levelTotal = reader.readShort()
      ][];
      levelGoto = new short[levelTotal][];
      levelTypes = new short[levelTotal][];
      levelTarget = new short[levelTotal][];
      levelParam = new int[levelTotal][];
      levelFlags = new short[levelTotal][];
      levelNames = new String[levelTotal][];
      // Running slot count across all groups; it also numbers the default level names and sizes
      // levelItems.
      levelCount = 0;

      for (int group = 0; group < levelTotal; group++) {
         int size = reader.readShort();
         levelNext[group] = new short[size];
         levelGoto[group] = new short[size];
         levelTypes[group] = new short[size];
         levelTarget[group] = new short[size];
         levelParam[group] = new int[size];
         levelFlags[group] = new short[size];
         levelNames[group] = new String[size];

         for (int slot = 0; slot < size; slot++) {
            levelTypes[group][slot] = (short)reader.readByte();
            levelParam[group][slot] = 0;
            levelNext[group][slot] = -1;
            levelGoto[group][slot] = -1;
            levelTarget[group][slot] = -1;
            levelFlags[group][slot] = 0;
            // Default names number slots across groups: after a 3-slot group, the first slot of
            // the next group is Level 4.
            levelNames[group][slot] = "Level " + (levelCount + 1);
            int propertyCount = reader.readShort();

            while (--propertyCount >= 0) {
               switch (reader.readByte()) {
                  case 1:
                     levelParam[group][slot] = reader.readInt();
                     break;
                  case 2:
                     levelNext[group][slot] = (short)reader.readByte();
                     break;
                  case 3:
                     levelGoto[group][slot] = (short)reader.readByte();
                     break;
                  case 4:
                     levelTarget[group][slot] = (short)reader.readByte();
                     break;
                  case 5:
                     levelFlags[group][slot] = (short)reader.readByte();
                     break;
                  case 6:
                     levelNames[group][slot] = reader.readString();
                     break;
               }
            }

            levelCount++;
         }
      }

      int tutorialCount = reader.readShort();
      tutorialNext = new short[tutorialCount];
      tutorialGoto = new short[tutorialCount];
      tutorialTypes = new short[tutorialCount];
      tutorialTarget = new short[tutorialCount];
      tutorialParam = new int[tutorialCount];
      tutorialFlags = new short[tutorialCount];
      tutorialNames = new String[tutorialCount];

      for (int tutorial = 0; tutorial < tutorialCount; tutorial++) {
         tutorialTypes[tutorial] = (short)reader.readByte();
         tutorialParam[tutorial] = 0;
         tutorialNext[tutorial] = -1;
         tutorialGoto[tutorial] = -1;
         tutorialTarget[tutorial] = -1;
         tutorialFlags[tutorial] = 0;
         tutorialNames[tutorial] = "Tutorial " + (tutorial + 1);
         int propertyCount = reader.readShort();

         while (--propertyCount >= 0) {
            switch (reader.readByte()) {
               case 1:
                  tutorialParam[tutorial] = reader.readInt();
                  break;
               case 2:
                  tutorialNext[tutorial] = (short)reader.readByte();
                  break;
               case 3:
                  tutorialGoto[tutorial] = (short)reader.readByte();
                  break;
               case 4:
                  tutorialTarget[tutorial] = (short)reader.readByte();
                  break;
               case 5:
                  tutorialFlags[tutorial] = (short)reader.readByte();
                  break;
               case 6:
                  tutorialNames[tutorial] = reader.readString();
                  break;
            }
         }
      }

      // Script records reuse the scalar script fields, so after the loop those fields hold only
      // the last record's values.
      short scriptCount = reader.readShort();

      for (int script = 0; script < scriptCount; script++) {
         scriptId = (short)reader.readByte();
         scriptParam = 0;
         scriptNext = -1;
         scriptGoto = -1;
         scriptTarget = -1;
         scriptFlags = 0;
         int propertyCount = reader.readShort();

         while (--propertyCount >= 0) {
            switch (reader.readByte()) {
               case 1:
                  scriptParam = reader.readInt();
                  break;
               case 2:
                  scriptNext = (short)reader.readByte();
                  break;
               case 3:
                  scriptGoto = (short)reader.readByte();
                  break;
               case 4:
                  scriptTarget = (short)reader.readByte();
                  break;
               case 5:
                  scriptFlags = (short)reader.readByte();
                  break;
               case 6:
                  scriptText = reader.readString();
                  break;
            }
         }

         short opCount = reader.readShort();
         // each operation takes three ints: opcode and two arguments
         scriptOps = new int[opCount * 3];

         // Per operation: an opcode byte, an argument count, then tagged ints; tag 0 fills the
         // first argument and tag 1 the second.
         for (int op = 0; op < opCount; op++) {
            scriptOps[op * 3] = reader.readByte();
            int argumentCount = reader.readShort();

            while (--argumentCount >= 0) {
               switch (reader.readByte()) {
                  case 0:
                     scriptOps[op * 3 + 1] = reader.readInt();
                     break;
                  case 1:
                     scriptOps[op * 3 + 2] = reader.readInt();
                     break;
               }
            }
         }
      }

      // Each item group names a level by its type byte and is stored under that level's running
      // index.
      short itemGroupCount = reader.readShort();
      GameProgress.levelItems = new int[levelCount][];

      for (int entry = 0; entry < itemGroupCount; entry++) {
         short itemCount = reader.readShort();
         byte levelType = reader.readByte();
         byte levelIndex = 0;
         boolean found = false;

         // find the running index of the level with this type
         for (int group = 0; group < levelTotal && !found; group++) {
            // levelIndex counts every slot passed before the match: with groups of 3 and 2 slots,
            // a match at group 1 slot 0 gives 3.
            for (int slot = 0; slot < levelTypes[group].length; slot++) {
               if (levelType == levelTypes[group][slot]) {
                  found = true;
                  break;
               }

               levelIndex++;
            }
         }

         GameProgress.levelItems[levelIndex] = new int[itemCount];

         for (int item = 0; item < itemCount; item++) {
            int value = reader.readInt();
            // Each item is an int value followed by a short that is read and dropped.
            reader.readShort();
            GameProgress.levelItems[levelIndex][item] = value;
         }
      }
   }

   /**
    * Opens entry index of the current dialogLevel's chain. Entries whose id is 0 or below, out of
    * range or without text are skipped silently. Text is always rewrapped here to width mapWidth -
    * 18, less 25 with an icon: mapWidth 176 gives 158, or 133 with an icon.
    */
   public static void startDialog(int index) {
      byte icon = dialogIconTable[dialogLevel * 15 + index];
      byte position = dialogPosTable[dialogLevel * 15 + index];
      int dialogId;
      if ((dialogId = dialogIdTable[dialogLevel * 15 + index]) <= 0
         || dialogId >= Config.texts.length) {
         return;
      }

      if (Config.texts[dialogId] == null) {
         return;
      }

      activeDialog = dialogId;
      dialogLineHeightMode = 2;
      dialogLineHeight = Text.lineHeight(2);
      dialogFontId = 9;
      dialogTextX = (dialogRight = mapWidth - 4)
         - 14
         - (icon >= 0 ? 25 : 0);
      dialogIcon = icon;
      dialogSequence = 1;
      dialogPending = 0;
      dialogLines[dialogId - 212] = Menu.wrapText(
         Config.texts[dialogId],
         dialogTextX,
         dialogLineHeightMode
      );
      // The height allows one spare line plus 12 px of padding, capped at mapHeight - 30: 4 lines
      // of 12 px give 72, so with mapHeight 208 the cap of 178 is not reached and 6 lines fit.
      int requiredHeight = (dialogLines[dialogId - 212].length + 1)
         * dialogLineHeight
         + 12;
      int maxHeight = mapHeight - 30;
      dialogVisibleLines = (
         dialogHeight = Math.min(requiredHeight, maxHeight)
      )
         / dialogLineHeight;
      dialogScroll = 0;

      new StringBuffer()
         .append("Game.showDialogSequence: maxHeight=")
         .append(maxHeight)
         .append(" requiredHeight=")
         .append(requiredHeight)
         .append(" dialogBoxHeight=")
         .append(dialogHeight)
         .append(" dialogScrollVisible=")
         .append(
            dialogVisibleLines
         )
         .append(" lines=")
         .append(
            dialogLines[activeDialog - 212].length
         )
         .toString();
      // Centres the box horizontally, using dialogRight as its width.
      dialogLeft = (Config.screenWidth - dialogRight) / 2;
      dialogTop = 0 + 2;
      // Position 1 puts the box above a 30-px bottom band with a 2-px gap, 3 centres it
      // vertically, and any other value keeps it at the top.
      if (position == 1) {
         dialogTop = Math.min(0 + mapHeight, Config.screenHeight) - 30 - 2 - dialogHeight;
      } else if (position == 3) {
         dialogTop = 0 + halfHeight - dialogHeight / 2;
      }

      // The text x moves 24 px right when an icon takes the left of the box.
      dialogTextY = dialogLeft + 7 + (icon >= 0 ? 24 : 0);
   }

   /**
    * Opens a dialog by text id with no icon and no chain table. Unlike startDialog, it reuses
    * wrapped lines already cached for the id, sizes the box with no spare line, caps it at
    * screenHeight - 46 and never places it above y 2.
    */
   public static final void showDialog(int dialogId, int position, int sequence) {
      if (dialogId > 0 && dialogId < Config.texts.length) {
         if (Config.texts[dialogId] == null) {
            return;
         }

         activeDialog = dialogId;
         dialogLineHeightMode = 2;
         dialogLineHeight = Text.lineHeight(2);
         dialogFontId = 9;
         dialogTextX = (dialogRight = Config.screenWidth - 4) - 14 - 1;
         dialogIcon = -1;
         dialogSequence = sequence;
         dialogPending = 0;
         if (dialogLines[dialogId - 212] == null) {
            dialogLines[dialogId - 212] = Menu.wrapText(
               Config.texts[dialogId],
               dialogTextX,
               dialogLineHeightMode
            );
         }

         dialogHeight = Math.min(
            dialogLines[dialogId - 212].length * dialogLineHeight + 12,
            Config.screenHeight - 30 - 16
         );
         // Visible lines never exceed the text, so a short text leaves no empty rows: 3 lines in a
         // box with room for 5 show 3.
         dialogVisibleLines = Math.min(
            dialogLines[dialogId - 212].length,
            dialogHeight / dialogLineHeight
         );
         dialogScroll = 0;
         dialogLeft = (Config.screenWidth - dialogRight) / 2;
         dialogTop = 2;
         if (position == 1) {
            dialogTop = Config.screenHeight - 30 - 2 - dialogHeight;
         }

         dialogTop = Math.max(2, dialogTop);
         dialogTextY = dialogLeft + 7;
      }
   }

   /**
    * Draws the active dialog: the box, a prompt under it when it belongs to a sequence, the icon
    * frame, then up to dialogVisibleLines lines starting at dialogScroll.
    */
   public static void drawDialog() {
      if (activeDialog == -1) {
         return;
      }

      Painter painter = SystemUtil.getRenderer();
      painter.setClip(0, 0, Config.screenWidth, Config.screenHeight);
      // Starts the text so the visible block sits at the bottom of the box, 8 px up: top 2, height
      // 72 and 5 lines of 12 put the first line at y 6.
      int lineY = dialogTop + (dialogHeight - dialogVisibleLines * dialogLineHeight) - 6 - 2;
      drawDialogBox(dialogLeft, dialogTop, dialogRight, dialogHeight, dialogFontId, true);
      if (dialogSequence > 0) {
         GameProgress.drawPrompt(Config.screenWidth / 2, Config.screenHeight - 2, 33);
      }

      // Icon frames come from image 10 and sit 24 px left of the text x; the icon is skipped if
      // that image is not loaded.
      if (dialogIcon >= 0 && Config.images[10] != null) {
         Images.drawFrame(Config.images[10], dialogTextY - 24, lineY, 7, 1, dialogIcon, 0);
      }

      painter.setClip(0, 0, Config.screenWidth, Config.screenHeight);
      if (activeDialog != -1) {
         // Stops at the page size or at the last line, so the final page can be short.
         for (int line = 0; line < dialogVisibleLines && dialogScroll + line < dialogLines[activeDialog - 212].length; line++) {
            Text.drawText(dialogLineHeightMode, dialogLines[activeDialog - 212][dialogScroll + line], dialogTextY, lineY, 20);
            lineY += dialogLineHeight;
         }
      }
   }

   /**
    * With frameId -1, draws a 2-px border as two filled rectangles. Otherwise builds the box from
    * image frameId, whose thirds give the corner, edge and centre tiles; a missing image draws
    * nothing.
    */
   public static void drawDialogBox(int x, int y, int width, int height, int frameId, boolean framed) {
      if (frameId == -1) {
         Painter painter = SystemUtil.getRenderer();
         painter.setClip(0, 0, mapWidth, mapHeight);
         painter.setColor(7153921);
         painter.fillRect(x, y, width, height);
         painter.setColor(16634189);
         painter.fillRect(x + 2, y + 2, width - 4, height - 4);
         return;
      }

      Bitmap frame = Config.images[frameId];
      int corners = 1;
      if (frame != null) {
         Painter painter = SystemUtil.getRenderer();
         painter.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         // the frame image is a 3x3 grid of border tiles
         int tileWidth = frame.image.getWidth() / 3;
         int tileHeight = frame.image.getHeight() / 3;
         if (corners == 0) {
            x -= tileWidth;
            width += tileWidth * 2;
         }

         painter.setColor(16634189);
         // Fills the inner area first, so the tiled edges and corners drawn after it lie on top.
         painter.fillRect(x + tileWidth, y, width - tileWidth * 2, height - tileHeight);
         Images.fillTiled(x + tileWidth, y, width - tileWidth * 2, tileHeight, frame, tileWidth * 1, tileHeight * 0, tileWidth, tileHeight);
         Images.fillTiled(x + tileWidth, y + height - tileHeight, width - tileWidth * 2, tileHeight, frame, tileWidth * 1, tileHeight * 2, tileWidth, tileHeight);
         Images.fillTiled(x, y + tileHeight, tileWidth, height - tileHeight * 2, frame, tileWidth * 0, tileHeight * 1, tileWidth, tileHeight);
         Images.fillTiled(x + width - tileWidth, y + tileHeight, tileWidth, height - tileHeight * 2, frame, tileWidth * 2, tileHeight * 1, tileWidth, tileHeight);
         if (corners != 0) {
            Images.drawRegion(frame, tileWidth * 2, tileHeight * 0, tileWidth, tileHeight, x + width - tileWidth, y, 0);
            Images.drawRegion(frame, tileWidth * 0, tileHeight * 0, tileWidth, tileHeight, x, y, 0);
            Images.drawRegion(frame, tileWidth * 0, tileHeight * 2, tileWidth, tileHeight, x, y + height - tileHeight, 0);
            Images.drawRegion(frame, tileWidth * 2, tileHeight * 2, tileWidth, tileHeight, x + width - tileWidth, y + height - tileHeight, 0);
         }
      }
   }

   /**
    * Handles a key while a sequence dialog is open and returns whether a dialog is still showing
    * afterwards; false means no sequence dialog holds the input.
    */
   static final boolean advanceDialog(int key) {
      if (activeDialog == -1 || dialogSequence == 0) {
         return false;
      } else {
         // A confirm key pages on while lines remain past the page: with 10 lines and 4 visible,
         // the scroll goes 0, 4, 8, and at 8 (10 - 8 - 4 < 0) the chain moves on.
         if (isConfirmKey(key)) {
            if (dialogLines[activeDialog - 212].length
                  - dialogScroll
                  - dialogVisibleLines
               > 0) {
               dialogScroll += dialogVisibleLines;
               // The page turn consumes the key, so the next tick does not turn or close again.
               lastKey = 0;
            } else {
               // Chains to the next entry of this dialog level if one exists and has a nonzero id;
               // otherwise the whole sequence closes.
               dialogLineIndex++;
               if (dialogLevel >= 0
                  && dialogLineIndex < 15
                  && dialogIdTable[
                     dialogLevel * 15
                        + dialogLineIndex
                  ] != 0) {
                  startDialog(dialogLineIndex);
                  lastKey = 0;
               } else {
                  activeDialog = -1;
                  dialogLevel = -1;
                  dialogSequence = 0;
               }
            }
         }

         // Input is cleared whatever the key, so nothing reaches the game while a sequence is
         // open.
         keyAccumulator = 0;
         Config.keyState = 0;
         currentKey = 0;
         if (activeDialog == -1) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Only codes 16 and 6 confirm; onKeyPressed maps both to bit 2.
    */
   public static boolean isConfirmKey(int key) {
      if (key != 16 && key != 6) {
         return false;
      }

      return true;
   }

   /**
    * Enters the cheat menu (state 9) on its top page with every cursor at 0, and closes any dialog
    * so advanceDialog stops consuming keys.
    */
   static final void resetCheat() {
      screenState = 9;
      cheatMenu = 0;
      cheatItemIndex = 0;
      cheatSubMenu = 0;
      cheatLevelIndex = 0;
      cheatScriptIndex = 0;
      activeDialog = -1;
      dialogSequence = 0;
   }

   /**
    * Paints the page chosen by cheatMenu over a solid fill, drawing the cursor row in font 4 and
    * the other rows in font 3; pages 4 and 7 only display.
    */
   static final void drawCheatMenu() {
      Painter painter = SystemUtil.getRenderer();
      int width = Config.screenWidth;
      int height = Config.screenHeight;
      painter.setClip(0, 0, width, height);
      painter.setColor(255);
      painter.fillRect(0, 0, width, height);
      int centerX = width / 2;
      int soundY = 10;
      int rowHeight = Text.lineHeight(3);
      int titleGap = Text.lineHeight(0) - 2;
      switch (cheatMenu) {
         case 0: {
            Text.drawText(0, "* CHEATING AREA *", centerX, 10, 17);
            int rowY = 10 + titleGap * 2;

            for (int item = 0; item + 0 < cheatMenuLabels.length; item++) {
               Text.drawText(
                  item == cheatItemIndex ? 4 : 3,
                  cheatMenuLabels[item],
                  centerX,
                  rowY,
                  17
               );
               rowY += rowHeight;
            }
            break;
         }
         case 2: {
            int rowY = 0;
            int levelNumber = 0;
            int levelSlots = 0;

            // Level rows are numbered across groups, matching the index handleCheatKey uses.
            for (int group = 0; group < levelTypes.length; group++) {
               for (int slot = 0; slot < levelTypes[group].length; slot++) {
                  String label = "Level " + (levelNumber + 1);
                  Text.drawText(
                     levelNumber == cheatLevelIndex
                     ? 4
                     : 3,
                     label,
                     centerX,
                     rowY,
                     17
                  );
                  rowY += rowHeight;
                  levelNumber++;
                  levelSlots++;
               }
            }

            int tutorialSlots = 0;

            for (int tutorial = 0; tutorial < tutorialTypes.length; tutorial++) {
               String label = "Tutorial " + (tutorialSlots + 1);
               // Tutorials whose type is -1 get no row but still count, so a row's index stays
               // level slots plus tutorial index, as handleCheatKey counts it.
               if (tutorialTypes[tutorial] != -1) {
                  Text.drawText(
                     tutorial + levelSlots
                     == cheatLevelIndex
                     ? 4
                     : 3,
                     label,
                     centerX,
                     rowY,
                     17
                  );
                  rowY += rowHeight;
               }

               tutorialSlots++;
            }

            // The last index, after every level and tutorial, is the arena row.
            int arenaIndex = levelSlots + tutorialSlots;
            Text.drawText(
               arenaIndex
               == cheatLevelIndex
               ? 4
               : 3,
               "Arena ",
               centerX,
               rowY,
               17
            );
            break;
         }
         case 3: {
            Text.drawText(0, "Start script: ", centerX, 10, 17);
            int rowY = 10 + titleGap * 2;
            // Without a stage or its script list, a single no-scripts row is shown.
            if (stage != null && stage.scripts != null) {
               for (int script = 0; script < stage.scripts.length; script++) {
                  Text.drawText(
                     script == cheatScriptIndex ? 4 : 3,
                     new StringBuffer()
                        .append("Script ")
                        .append(script)
                        .toString(),
                     centerX,
                     rowY,
                     17
                  );
                  rowY += rowHeight;
               }
               break;
            }

            Text.drawText(3, "no scripts ", centerX, rowY, 17);
            break;
         }
         case 4:
            Text.drawText(0, "Statistics: ", centerX, 10, 17);
            Text.drawText(3,
               "Level " + arenaLevel,
               centerX,
               10 + titleGap * 2,
               17
            );
            break;
         case 6:
            for (int sound = 0; sound < 13; sound++) {
               Text.drawText(
                  sound == cheatItemIndex ? 4 : 3,
                  "Play Sound " + sound,
                  centerX,
                  soundY,
                  17
               );
               soundY += rowHeight;
            }
            break;
         case 7: {
            Text.drawText(0, "Fonts", centerX, 10, 17);
            int rowY = 10 + titleGap * 2;
            Text.drawText(0, "Fonts menu normal", centerX, rowY, 17);
            rowY += Text.lineHeight(0);
            Text.drawText(1, "Fonts menu selected", centerX, rowY, 17);
            rowY += Text.lineHeight(0);
            Text.drawText(2, "Fonts text menu black", centerX, rowY, 17);
            rowY += Text.lineHeight(2);
            Text.drawText(3, "Fonts text menu white", centerX, rowY, 17);
            rowY += Text.lineHeight(3);
            Text.drawText(4, "Fonts text menu yellow", centerX, rowY, 17);
            rowY += Text.lineHeight(4);
            Text.drawText(5, "Fonts game dialog black", centerX, rowY, 17);
            rowY += Text.lineHeight(5);
            Text.drawText(6, "Fonts game softkeys white", centerX, rowY, 17);
            rowY += Text.lineHeight(6);
            Text.drawText(0, "0123456789ABCDEF--20", centerX, rowY, 17);
            Text.drawText(2, "0123456789ABCDEF--20", centerX, rowY + Text.lineHeight(0), 17);
            break;
         }
         default:
            break;
      }

      Images.setSoftKeys(28, 66);
   }

   /**
    * Applies one key to the current cheat page: keys 17 and 3 move back and 18 and 9 forward, both
    * wrapping; 16, 6 and 14 choose; 15 leaves the page. On the top page a chosen action returns a
    * nonzero code for the caller to carry out, while sub-page entries switch cheatMenu and return
    * 0.
    */
   static final int handleCheatKey(int key) {
      switch (cheatMenu) {
         case 0:
            if (key == 17 || key == 3) {
               if (--cheatItemIndex < 0) {
                  cheatItemIndex = cheatMenuLabels.length - 1;
               }
            } else if (key == 18 || key == 9) {
               if (++cheatItemIndex > cheatMenuLabels.length - 1) {
                  cheatItemIndex = 0;
               }
            } else if (key == 16 || key == 6 || key == 14) {
               switch (cheatItemIndex) {
                  case 0:
                     return 83;
                  case 1:
                     return 82;
                  case 2:
                     return 84;
                  case 3:
                     return 136;
                  case 4:
                     cheatMenu = 2;
                     return 0;
                  case 5:
                     cheatMenu = 3;
                     return 0;
                  case 6:
                     return 102;
                  case 7:
                     return 103;
                  case 8:
                     return 81;
                  case 9:
                     return 17;
                  case 10:
                     return 89;
                  case 11:
                     cheatMenu = 4;
                     return 0;
                  case 12:
                     cheatMenu = 6;
                     return 0;
                  case 13:
                     cheatMenu = 7;
                     return 0;
                  default:
                     return 0;
               }
            } else if (key == 15) {
               // Key 15 on the top page returns to play state 1.
               screenState = 1;
            }
            break;
         case 2: {
            // The counts are recomputed on each key, so they follow the current tables.
            int levelSlots = 0;

            for (int group = 0; group < levelTypes.length; group++) {
               for (int slot = 0; slot < levelTypes[group].length; slot++) {
                  levelSlots++;
               }
            }

            int tutorialSlots = 0;

            for (int tutorial = 0; tutorial < tutorialTypes.length; tutorial++) {
               tutorialSlots++;
            }

            // The cursor runs from 0 to levelSlots + tutorialSlots inclusive; the extra value is
            // the arena.
            if (key == 17 || key == 3) {
               if (--cheatLevelIndex < 0) {
                  cheatLevelIndex = levelSlots + tutorialSlots;
               }
            } else if (key == 18 || key == 9) {
               if (++cheatLevelIndex > levelSlots + tutorialSlots) {
                  cheatLevelIndex = 0;
               }
            } else if (key == 16 || key == 6 || key == 14) {
               // With 8 level slots and 3 tutorials, index 5 starts level 5, index 9 starts 101,
               // and index 11 starts 200 in play mode 2. Statistics are zeroed and keys cleared
               // before Config.startLevel.
               arenaLevel = cheatLevelIndex;
               if (cheatLevelIndex >= levelSlots + tutorialSlots) {
                  arenaLevel = 200;
                  GameProgress.playMode = 2;
               } else if (cheatLevelIndex >= levelSlots) {
                  arenaLevel = 100 + cheatLevelIndex - levelSlots;
               }

               Images.fill(stats, 0);
               resetKeys();
               screenState = 1;
               Config.startLevel(arenaLevel);
            } else if (key == 15) {
               cheatMenu = 0;
            }
            break;
         }
         case 3:
            // Without loaded scripts, any key resets the menu to the top level instead of touching
            // stage.scripts.
            if (stage != null && stage.scripts != null) {
               if (key == 17 || key == 3) {
                  if (--cheatScriptIndex < 0) {
                     cheatScriptIndex = stage.scripts.length - 1;
                  }
               } else if (key == 18 || key == 9) {
                  if (++cheatScriptIndex > stage.scripts.length - 1) {
                     cheatScriptIndex = 0;
                  }
               } else if (key == 16 || key == 6 || key == 14) {
                  // Passes the chosen index to GameScreen2.resetEntry and returns to play state 1.
                  GameScreen2.resetEntry(cheatScriptIndex);
                  screenState = 1;
               } else if (key == 15) {
                  cheatMenu = 0;
               }
               break;
            }

            cheatMenu = 0;
            return 0;
         case 4:
         case 7:
            if (key == 15) {
               cheatMenu = 0;
            }
            break;
         case 5:
            if (stage != null && stage.scripts != null || key != 16 && key != 6 && key != 14 && key != 15) {
               if (key == 17 || key == 3) {
                  if (--cheatScriptIndex < 0) {
                     cheatScriptIndex = 9;
                  }
               } else if (key == 18 || key == 9) {
                  if (++cheatScriptIndex > 9) {
                     cheatScriptIndex = 0;
                  }
               } else if (key == 16 || key == 6 || key == 14) {
                  resetKeys();
                  if (cheatScriptIndex > stage.scripts.length - 1) {
                     cheatScriptIndex = stage.scripts.length - 1;
                  }

                  GameScreen2.resetEntry(cheatScriptIndex);
                  screenState = 1;
               } else if (key == 15) {
                  cheatMenu = 0;
               }
               break;
            }

            cheatMenu = 0;
            return 0;
         // Sound page: 13 slots, 0 to 12, each played through SlotCache.use on confirm.
         case 6:
            if (key == 17 || key == 3) {
               if (--cheatItemIndex < 0) {
                  cheatItemIndex = 12;
               }
            } else if (key == 18 || key == 9) {
               if (++cheatItemIndex > 12) {
                  cheatItemIndex = 0;
               }
            } else if (key == 16 || key == 6 || key == 14) {
               if (cheatItemIndex >= 0 && cheatItemIndex < 13) {
                  SlotCache.use(cheatItemIndex);
               }
            } else if (key == 15) {
               cheatMenu = 0;
            }
            break;
         default:
            break;
      }

      return 0;
   }

   public void onAction(int action) {}

   /**
    * Asks Config.loadSpriteSets for the kept types in skipLevels plus the sprite id of every stage
    * actor, the actors only when an engine and actors exist. The array has room for five ids per
    * sprite set type, and unused entries stay 0.
    */
   public static void preloadSprites(int[] progress, GameScreen2 engine) {
      int count = 0;
      int[] ids = new int[5 * Spinner.spriteSet.length];

      for (int i = 0; i < skipLevels.length; i++) {
         ids[count] = skipLevels[i];
         count++;
      }

      if (engine != null && stage != null && stage.actors != null) {
         for (int i = 0; i < stage.actors.length; i++) {
            ids[count] = stage.actors[i].spriteId;
            count++;
         }
      }

      Config.loadSpriteSets(ids);
   }

   /**
    * Starts a fade: mode 1 counts down from 15, mode 2 counts up from 0; other modes leave
    * modeTimer unchanged.
    */
   public static void setGameMode(int mode) {
      gameMode = mode;
      if (mode == 1) {
         modeTimer = 15;
      }

      if (mode == 2) {
         modeTimer = 0;
      }
   }
}
