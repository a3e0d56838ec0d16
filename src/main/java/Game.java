import javax.microedition.lcdui.Graphics;

/**
 * The menu host (Menu.host): builds the main, options, replay, tutorial, pause and results menus
 * with the declared Menu and MenuItem, paints them, and starts the runs the game code has modes for.
 * Menu entries are text ids of the table "/t" (tools/texts-ui.txt).
 */
public class Game extends Config {
	/**
	 * Null until Display2.init sets it; paint and the key handlers check for this.
	 */
	static Game instance;
	static Menu currentMenu;

	// text ids of the menus (tools/texts-ui.txt)
	static final int T_CONTINUE = 128;
	static final int T_NEW_GAME = 129;
	static final int T_REPLAY = 130;
	static final int T_CHALLENGE = 131;
	static final int T_TUTORIALS = 132;
	static final int T_OPTIONS = 133;
	static final int T_EXIT = 134;
	static final int T_BACK = 135;
	static final int T_SOUND = 136;
	static final int T_OFF = 137;
	static final int T_MUSIC = 138;
	static final int T_EFFECTS = 139;
	static final int T_ALL = 140;
	static final int T_ON = 141;
	static final int T_RESUME = 142;
	static final int T_QUIT = 143;
	static final int T_PAUSED = 144;
	static final int T_LOADING = 145;
	static final int T_RESULTS = 146;
	static final int T_OK = 147;
	static final int T_TITLE = 148;
	/** Results 1..5 are texts 150..154. */
	static final int T_RESULT_1 = 150;
	static final int T_TIME = 155;
	static final int T_BEST_TIME = 156;
	static final int T_KILLS = 157;
	static final int T_DAMAGE = 158;
	static final int T_ACHIEVED = 161;
	static final int T_CHEATS = 162;

	private Menu mainMenu;
	private Menu optionsMenu;
	private Menu replayMenu;
	private Menu tutorialMenu;
	private Menu pauseMenu;
	private Menu resultsMenu;
	/** The first running level index of each group listed in the replay menu. */
	private int[] replayLevels;
	private int tab;

	/** The menu is set up before it is shown: the key and paint threads read currentMenu. */
	void showMenu(Menu menu) {
		if (menu != null) {
			menu.refresh();
		}
		currentMenu = menu;
	}

	/** Screen 2 (Config.nextScreen) is the main menu, rebuilt because progress may have changed. */
	void showScreen(int screen) {
		mainMenu = newMenu(screenHeight / 3);
		if (GameProgress.hasSavedGame()) {
			addItem(mainMenu, T_CONTINUE);
		}
		addItem(mainMenu, T_NEW_GAME);
		// Built before the entry below, because an empty replayLevels hides Replay.
		buildReplayMenu();
		if (replayLevels.length > 0) {
			addItem(mainMenu, T_REPLAY).value = replayMenu;
		}
		// the arena entry of the level table is the challenge; loadLevels fills scriptOps for it
		if (GameScreen.scriptOps != null) {
			addItem(mainMenu, T_CHALLENGE);
		}
		if (GameScreen.tutorialNames != null && GameScreen.tutorialNames.length > 0) {
			tutorialMenu = newMenu(screenHeight / 4);
			for (int i = 0; i < GameScreen.tutorialNames.length; i++) {
				addItem(tutorialMenu, GameScreen.tutorialNames[i]);
			}
			// mainMenu is created first, so each back key points at this build of it.
			tutorialMenu.softKeyRight = backKey(mainMenu);
			addItem(mainMenu, T_TUTORIALS).value = tutorialMenu;
		}
		buildOptionsMenu();
		addItem(mainMenu, T_OPTIONS).value = optionsMenu;
		// The exit item is both a list entry and the right soft key.
		mainMenu.softKeyRight = addItem(mainMenu, T_EXIT);
		showMenu(mainMenu);
		playTitle();
	}

	/**
	 * The title music (sound 0) instead of the level's; use obeys option 2. SlotCache.releaseAll
	 * stops only the channels whose player reports STARTED, which MicroEmulator's players never
	 * do, so every channel is stopped first.
	 */
	private static void playTitle() {
		Channel.stopAll();
		SlotCache.releaseAll();
		SlotCache.use(0);
	}

	/** A group can be replayed once the story has gone past its last stage. */
	private void buildReplayMenu() {
		replayMenu = newMenu(screenHeight / 4);
		int count = 0;
		int[] levels = new int[GameScreen.levelNames == null ? 0 : GameScreen.levelNames.length];
		int first = 0;
		for (int group = 0; group < levels.length; group++) {
			int next = first + GameScreen.levelNames[group].length;
			// A group opens once highestLevel reaches the first level of the next group: with
			// groups of 5 and 4, group 0 opens at 5 and group 1 at 9.
			if (GameProgress.highestLevel >= next && GameScreen.levelNames[group].length > 0) {
				addItem(replayMenu, GameScreen.levelNames[group][0]);
				// Items and entries grow together, so an item's index selects its group's first
				// level in onItemSelected.
				levels[count++] = first;
			}
			first = next;
		}
		replayLevels = new int[count];
		System.arraycopy(levels, 0, replayLevels, 0, count);
		replayMenu.softKeyRight = backKey(mainMenu);
	}

	private void buildOptionsMenu() {
		optionsMenu = newMenu(screenHeight / 3);
		// The stored value is used as the index into values, so it must be 0..3 here and 0..1
		// below.
		addOption(optionsMenu, T_SOUND, new int[] {T_OFF, T_MUSIC, T_EFFECTS, T_ALL}, getOption(2));
		addOption(optionsMenu, T_TUTORIALS, new int[] {T_OFF, T_ON}, getOption(4));
		optionsMenu.softKeyRight = backKey(mainMenu);
	}

	/** Play set exitFlag (the right soft key, or the program was hidden). */
	void showPause() {
		pauseMenu = newMenu(screenHeight / 3);
		// Resume is both the first entry and the right soft key.
		pauseMenu.softKeyRight = addItem(pauseMenu, T_RESUME);
		addItem(pauseMenu, T_QUIT);
		// the only sender of action 119, which opens the game's cheat menu (state 9)
		addItem(pauseMenu, T_CHEATS);
		showMenu(pauseMenu);
	}

	/** tickFrame returned true: show what GameScreen.resultState asks for. */
	void showResults(int result) {
		resultsMenu = newMenu(screenHeight / 5);
		// result must be 1..5: 1 shows text 150 and 5 shows text 154.
		resultsMenu.addText(texts[T_RESULT_1 + result - 1]);
		// Result 5, or a tab set by state 10 before this call, adds the challenge figures; tab
		// goes back to 0 for the next results.
		if (result == 5 || tab == 5) {
			resultsMenu.addText("");
			resultsMenu.addText(texts[T_TIME] + " " + clock(GameScreen.stats[0]));
			resultsMenu.addText(texts[T_BEST_TIME] + " " + clock(GameScreen.achievedBits[0]));
			resultsMenu.addText(texts[T_KILLS] + " " + GameScreen.stats[1]);
			resultsMenu.addText(texts[T_DAMAGE] + " " + GameScreen.stats[2]);
			int bits = 0;
			for (int i = 0; i < 5; i++) {
				// Counts the low five bits of achievedBits[1]: 0b10110 gives 3.
				bits += GameScreen.achievedBits[1] >> i & 1;
			}
			resultsMenu.addText(texts[T_ACHIEVED] + " " + bits);
		}
		resultsMenu.addText("");
		resultsMenu.softKeyRight = addItem(resultsMenu, T_OK);
		tab = 0;
		showMenu(resultsMenu);
	}

	/** Seconds as m:ss. */
	private static String clock(int seconds) {
		// 125 seconds gives "2:05", and 9 gives "0:09".
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	/** State 10 opens the results on the challenge tab. */
	void setTab(int n) {
		tab = n;
	}

	/** The end of the revive (state 4): play the same stage again. */
	void restartLevel() {
		startLevel(GameScreen.arenaLevel);
	}

	void onItemSelected(MenuItem item, Menu menu) {
		if (item.kind != 0) {
			// kind 3 items open their submenu in Menu.handleKey
			return;
		}
		if (item.type == 6) {
			// the option item has already cycled its index
			if (item.intValue == T_SOUND) {
				settings[2] = (byte)item.index;
				// the title music follows the new value
				playTitle();
			} else {
				// Every option item other than sound is taken for the tutorial toggle.
				settings[4] = (byte)item.index;
			}
			GameProgress.saveSettings();
			return;
		}
		// Checked by menu before the switch, because these entries are level names, not text ids.
		if (menu == replayMenu) {
			start(1, replayLevels[item.index]);
			return;
		}
		if (menu == tutorialMenu) {
			// playMode 1: the tutorial is the whole run (Config.nextStage)
			start(1, 100 + item.index);
			return;
		}
		switch (item.intValue) {
			case T_CONTINUE:
				start(0, GameProgress.lastLevel);
				break;
			case T_NEW_GAME:
				// Progress is reset in memory only; the stores keep the old game until the next
				// save.
				GameProgress.setDefaults(true);
				start(0, 0);
				break;
			case T_CHALLENGE:
				// Level 200 names itself from GameScreen.scriptText (Config.levelName).
				start(2, 200);
				break;
			case T_REPLAY:
			case T_TUTORIALS:
			case T_OPTIONS:
				showMenu((Menu)item.value);
				break;
			case T_EXIT:
				PlatformMIDlet.instance.destroyApp(true);
				break;
			case T_RESUME:
				Display2.resume();
				break;
			case T_CHEATS:
				// state 9 is set before play resumes, so no tick of play runs in between
				GameScreen2.instance.onAction(119);
				Display2.resume();
				break;
			case T_QUIT:
				GameScreen.resetGame();
				showScreen(2);
				break;
			case T_OK:
				// the results were shown; the game was left when tickFrame returned true
				showScreen(nextScreen);
				break;
		}
	}

	/** Every run drops the level-end state of the one before (setDefaults). */
	private static void start(int playMode, int level) {
		GameProgress.setDefaults(false);
		GameProgress.playMode = playMode;
		// the title music ends with the menus (load step 0's releaseAll misses it, see playTitle)
		Channel.stopAll();
		startLevel(level);
	}

	/** Draws the menu screen: a plain background, the title and the current menu. */
	void paint() {
		Painter painter = SystemUtil.getRenderer();
		painter.setClip(0, 0, screenWidth, screenHeight);
		painter.setColor(0x102040);
		painter.fillRect(0, 0, screenWidth, screenHeight);
		Text.drawText(4, texts[title()], screenWidth / 2, screenHeight / 8, Graphics.TOP | Graphics.HCENTER);
		if (currentMenu != null) {
			currentMenu.paint(painter);
		}
	}

	private int title() {
		Menu menu = currentMenu;
		// Any other menu, the main menu included, shows T_TITLE.
		return menu == pauseMenu ? T_PAUSED : menu == resultsMenu ? T_RESULTS : menu == optionsMenu ? T_OPTIONS
			: menu == replayMenu ? T_REPLAY : menu == tutorialMenu ? T_TUTORIALS : T_TITLE;
	}

	/** Option items show "label: value" on one line; the rest paint themselves. */
	void paintItem(Menu menu, MenuItem item, int anchor) {
		if (item.kind == 0 && item.type == 6) {
			// value holds the option's text ids and index picks one: index 2 of the sound item
			// shows texts[T_EFFECTS].
			Text.drawText(item.font, texts[item.intValue] + ": " + texts[((int[])item.value)[item.index]], 0, item.spacing, anchor);
		} else {
			item.paint(SystemUtil.getRenderer(), anchor);
		}
	}

	/** Arrows at the bottom centre, between the soft keys; wrap and scrollbar are not used. */
	void drawScrollIndicators(boolean down, boolean up, boolean wrap, boolean scrollbar, int x, int y) {
		Painter painter = SystemUtil.getRenderer();
		painter.setColor(0xFFFFFF);
		if (up) {
			// The up arrow sits left of x and the down arrow right of it, both in the 6 px above
			// y.
			painter.fillTriangle(x - 12, y - 2, x - 2, y - 2, x - 7, y - 8);
		}
		if (down) {
			painter.fillTriangle(x + 2, y - 8, x + 12, y - 8, x + 7, y - 2);
		}
	}

	private Menu newMenu(int top) {
		// A 240 x 320 screen with top 106 gives a 224 x 190 menu centred at x 120.
		Menu menu = new Menu(screenWidth - 16, screenHeight - top - 24);
		menu.host = this;
		menu.originX = screenWidth / 2;
		menu.originY = top;
		return menu;
	}

	private static MenuItem addItem(Menu menu, int textId) {
		return style(menu.addItem(new MenuItem(0, textId)));
	}

	private static MenuItem addItem(Menu menu, String label) {
		return style(menu.addItem(new MenuItem(0, label)));
	}

	/** A cycling item: intValue keeps the label, index the chosen value. */
	private static void addOption(Menu menu, int label, int[] values, int value) {
		MenuItem item = style(menu.addItem(new MenuItem(0, values)));
		item.intValue = label;
		// Settings are bytes, so the value fits a short.
		item.index = (short)value;
	}

	/** Menu.paint switches between these fonts to show the focus. */
	private static MenuItem style(MenuItem item) {
		// The item starts in the unfocused font.
		item.defaultFont = 0;
		item.selectedFont = 1;
		item.font = 0;
		item.spacing = 4;
		return item;
	}

	/** A right soft key that returns to the parent menu. */
	private static MenuItem backKey(Menu parent) {
		// Kind 3: Menu.handleKey opens value, the parent, and onItemSelected ignores the item.
		MenuItem item = new MenuItem(3, T_BACK);
		item.value = parent;
		return item;
	}
}
