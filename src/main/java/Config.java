/**
 * Static state shared by the game code, the canvas and the menus: the screen size, the image and
 * text tables, the options, and the level-loading state that GameScreen2.advanceScript steps.
 */
public class Config {
	static int screenWidth;
	static int screenHeight;
	/**
	 * 32 slots, so every slot number in startImages and the levels must stay below 32.
	 */
	static Bitmap[] images = new Bitmap[32];
	/**
	 * Stays empty when "/t" cannot be opened; Display2.init sizes its tables from this length.
	 */
	static String[] texts = new String[0];
	/**
	 * Option 2 is the sound mode (0 off, 1 music, 2 effects, 3 all), option 4 turns the tutorial
	 * levels of the story on (1) or off (0). GameProgress keeps the array in a record store.
	 */
	static byte[] settings = {0, 0, 3, 0, 1};
	/** True while a level loads; the game thread then calls advanceScript once a frame. */
	static boolean running;
	static int scriptStep;
	static int nextState;
	static int mode;
	static int pendingFlag;
	/** The screen to show after the game has reported a result (always 2, the main menu). */
	static int nextScreen;
	static int keyState;
	/** The trial flag: the story stops after level 2. Nothing sets it. */
	static boolean cheatsOn = true;
	static int lastLevel;
	static GameProgress storage = new GameProgress();

	/** Image slots loaded at start from "/g" + slot; the rest are loaded by the levels. */
	private static final int[] startImages = {3, 4, 7, 8, 9, 15, 16, 21, 22, 23};

	/**
	 * i indexes settings directly, so it must be 0..4.
	 */
	static int getOption(int i) {
		return settings[i];
	}

	static int imageWidth(int slot) {
		// An unloaded slot gives 0 instead of failing on null.
		return images[slot] == null ? 0 : images[slot].image.getWidth();
	}

	static int imageHeight(int slot) {
		return images[slot] == null ? 0 : images[slot].image.getHeight();
	}

	/**
	 * Loads the sprite sets listed (GameScreen.preloadSprites passes the kept sets first); the unused
	 * tail of the list is 0.
	 */
	static void loadSpriteSets(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			// Skips the 0 tail, negative ids and ids at or past Spinner.spriteSet.length.
			if (ids[i] > 0 && ids[i] < Spinner.spriteSet.length) {
				Spinner.load(ids[i]);
			}
		}
	}

	/**
	 * State 5 calls this to go on to the stage arenaLevel names. A tutorial chosen from the menu (a
	 * tutorial level in playMode 1, which leaves the story's progress alone) is a run of its own
	 * and ends here with result 1 instead.
	 */
	static boolean nextStage(int n) {
		if (GameScreen.practiceMode && GameProgress.playMode == 1) {
			GameScreen.screenState = 0;
			nextScreen = 2;
			GameScreen.resultState = 1;
			return true;
		}
		startLevel(GameScreen.arenaLevel);
		return true;
	}

	/**
	 * The one level start: the game thread sees running and loads the level one step a frame,
	 * showing the level's name (state 2) when done. The caller sets GameProgress.playMode; the
	 * challenge shows its time.
	 */
	static void startLevel(int level) {
		GameProgress.timerMode = GameProgress.playMode == 2 ? 2 : 0;
		GameScreen.arenaLevel = level;
		GameScreen2.instance.resetStep();
		// Wrapped here, before loading starts, to screenWidth - 4.
		GameProgress.messageLines = Menu.wrapText(levelName(level), screenWidth - 4, 3);
		Game.currentMenu = null;
		Display2.ready = false;
		// The loading bar draws min(scriptStep, 11) of 11, so it starts empty.
		scriptStep = 0;
		// Set last: the game thread starts loading as soon as it sees running, so everything above
		// must be ready first.
		running = true;
	}

	/** The name of a level by its arenaLevel number (groups 0-99, tutorials 100+, arena 200+). */
	static String levelName(int level) {
		String name = null;
		if (level >= 200) {
			name = GameScreen.scriptText;
		} else if (level >= 100) {
			if (level - 100 < GameScreen.tutorialNames.length) {
				name = GameScreen.tutorialNames[level - 100];
			}
		} else {
			// Story levels are numbered through the groups in order: with groups of 5 and 4
			// levels, level 7 is group 1, index 2.
			for (int group = 0; group < GameScreen.levelNames.length; group++) {
				if (level < GameScreen.levelNames[group].length) {
					name = GameScreen.levelNames[group][level];
					break;
				}
				level -= GameScreen.levelNames[group].length;
			}
		}
		// A number past every group, or a missing name, gives "" so callers never get null.
		return name == null ? "" : name;
	}

	/** "/t": short count, then count times (short id, UTF string); ids index the table. */
	static void loadTexts() {
		DataReader in = SystemUtil.openResource("/t");
		if (in == null) {
			return;
		}
		int count = in.readShort();
		int[] ids = new int[count];
		String[] strings = new String[count];
		int size = 0;
		for (int i = 0; i < count; i++) {
			ids[i] = in.readShort();
			strings[i] = in.readString();
			// The table is as long as the largest id + 1, so ids need not be dense or sorted: ids
			// 3 and 7 give 8 slots, with the gaps null.
			size = Math.max(size, ids[i] + 1);
		}
		in.close();
		texts = new String[size];
		for (int i = 0; i < count; i++) {
			// Negative ids are dropped; with duplicate ids the last string read wins.
			if (ids[i] >= 0) {
				texts[ids[i]] = strings[i];
			}
		}
	}

	static void loadImages() {
		for (int i = 0; i < startImages.length; i++) {
			// The path is "/g" plus the slot number: slot 15 reads "/g15".
			images[startImages[i]] = SystemUtil.loadImage("/g" + startImages[i]);
		}
	}
}
