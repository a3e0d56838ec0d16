/**
 * Runs the in-level play screen and a story page screen. advanceScript loads a level one step per
 * call, then onTick updates whichever screen GameScreen.screenState selects, and onUpdate and
 * onRender draw it. During play each tick runs the stage scripts through runScript, steps every
 * registered actor by its category and group, applies input through handleInput and
 * moveWithCollision, moves the view in updateCamera and advances the effect table. The static
 * actor lists, grapple slots, actionState and effects are shared by all of these methods. Loading
 * step 6 must fill the lists before any play tick runs.
 */
public final class GameScreen2 extends GameScreen
{
    /**
     * Stage index of the actor that scroll mode 3 follows. Script op 16 sets it, and updateCamera
     * looks the actor up with findUnitIndex on every tick.
     */
    private static int shakeStrength;
    /**
     * Pixel point that scroll mode 3 moves from. It starts at the view centre when op 16 runs and
     * steps toward the followed actor by at most cameraStep per axis per tick.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Signed fade counter. Op 9 sets it to 40 and op 10 to -40. In states 1 and 3 it moves toward
     * zero by fadeRate / 10 per tick, so a rate of 40 takes ten ticks. The death state 4 lowers it
     * by 24 per tick instead. drawHud2 turns it into the height of the black bars.
     */
    static int fadeLevel;
    /**
     * Fade speed and bar height used by drawHud2. Script op 9 sets it to 40, and no other code in
     * this class changes it.
     */
    private static int fadeRate;
    /**
     * The category 2 actor of typeId 13, 14 or 15 found while loading. onRender draws its health
     * as a third bar, cheatMode 4 keeps it in view, and type 3 and 4 effects and reflected kind 4
     * shots act on it.
     */
    private static ActorData blocker;
    /**
     * The category 4 actor. It stays hidden until the hero's animation 9 reaches frame 21, which
     * launches it sideways.
     */
    private static ActorData targetActor;
    /**
     * Special move phase. -1 means none, 4 runs the hills after hero animation 10, 5 grows the
     * rings after animation 12, 6 runs the sparks while targets are picked, 7 strikes the picked
     * targets, and 8 runs the chain strike of animation 14. runState, drawTransition,
     * consumeEnergy and several actor checks read it.
     */
    private static int actionState;
    /**
     * Selected special move, 0 to 3, cycled with key 14. A move is blocked while inputFlags bit 5
     * + bitIndex is set, and op 41 stores -1 here when all four moves are blocked.
     */
    public static int bitIndex = 0;
    /**
     * Number of targets runState put into markedActors when the rings ended. Once queueIndex
     * reaches it, every target has been picked.
     */
    private static int targetCount = 0;
    /**
     * Up to nine targets, each in a random slot. GameProgress.labels[slot] is drawn over a target,
     * and key slot + 2 picks it.
     */
    private static ActorData[] markedActors = new ActorData[9];
    /**
     * Count of entries in excludedActors. While targets are picked it is how many were chosen; in
     * the strike phase it is the index of the next one to strike.
     */
    private static int queueIndex = 0;
    /**
     * Targets in the order the player picked them. The strike phase visits them in this order, and
     * onUpdate stops drawing a target's label once it appears here.
     */
    private static ActorData[] excludedActors = new ActorData[9];
    /**
     * Number of chain hits made during the current animation 14 move. At 5 the chain stops, and
     * the next end of the animation ends the move.
     */
    private static int attempts = 0;
    /* Effect table: one row per effect, column 0 holds the effect type (0 = free slot) */
    private static int[][] effects;
    /**
     * Sprite for type 2 effects. Its position is kept in screen pixels while the effect rises.
     */
    private static Spinner hintMover;
    /**
     * Overlay drawn on typeId 4 actors while their lastAnim timer runs, which lasts
     * bossAnim.duration(0) ticks.
     */
    private static Spinner bossAnim;
    /**
     * Sprite of the arcing kind 1 shot. While it is visible, typeId 4 actors skip their animation
     * 14 attack, so only one such shot is in the air at a time.
     */
    private static Spinner backgroundSprite;
    /**
     * Sprite shared by kind 3 and kind 4 shots. typeId 5 and 15 attacks fire only while it is
     * hidden.
     */
    private static Spinner foregroundSprite;
    /**
     * Overlay drawn at the centre of a typeId 13 actor's box while its lastAnim timer runs.
     */
    private static Spinner extraAnim;
    /**
     * Index of the current level's group within GameScreen.levelTarget, found in loading step 4.
     */
    private static int currentLevel;
    /**
     * Index of the current level inside its group. In playMode 1 the level end screen advances it.
     */
    private static int frameIndex;
    /**
     * Sprite set index read from the story page resource. resetLevel releases it.
     */
    private static short lastDelta;
    /**
     * Sprite of the current story page entry, drawn over the page image at the entry's position.
     */
    private static Spinner downMover;
	/* per page: a row of header values, then a row of five shorts per entry (sprite, x, y, text page, alignment) */
    private static short[][] pathData;
    /**
     * Story page cursor. entryIndex selects an entry within pathData row 2 * pageIndex + 1.
     */
    private static int pageIndex;
    private static int entryIndex;
    /**
     * Colour of the path segments drawn on the story page, read from the story resource.
     */
    private static int shadowColor;
    private int boxWidth;
    private int boxHeight;
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;
    /**
     * Text index of the open story page dialog, or -1 when no dialog is shown.
     */
    private static int messageIndex;
    public static String[][] menuTexts;
    private static int menuIndex;
    private static int lastMenuIndex = -1;
    private int selection;
    /**
     * Six spots around the hero for typeIds 1, 6 and 9. Slot 0 is right and slot 1 left at the
     * unit's bound width. Slots 2 and 3 are right and 4 and 5 left at two thirds of that width,
     * above and below the hero.
     */
    private static ActorData[] grappleSlots = new ActorData[6];
    /**
     * Spot to the hero's right for typeIds 2, 7 and 10. rightTarget holds the unit on the left.
     */
    private static ActorData firstSlot;
    private static ActorData rightTarget;
    /**
     * The single screen object, set by the constructor. Static code such as script op 7 uses it to
     * reach instance fields.
     */
    public static GameScreen2 instance = null;
    /**
     * Every stage actor registered by loading step 6, up to 64. actorCount is the number of
     * entries in use.
     */
    private static ActorData[] actors = new ActorData[64];
    private static int actorCount;
    /**
     * Category 2 actors, which are also in actors. Attacks, script conditions and targeting search
     * this list.
     */
    private static ActorData[] actors2 = new ActorData[32];
    private static int actorCount2;
    /**
     * Category 3 actors, which are also in actors. The hero's combo hits and the category 4 actor
     * lower their baseValue and start their script.
     */
    private static ActorData[] bullets = new ActorData[32];
    private static int bulletCount;
    /**
     * Pixel point from the last pointAlongPath call. It is the interpolated point, or the last
     * node when the walk ran past the path's end.
     */
    private static int pivotX;
    private static int pivotY;
    /**
     * Node and distance along its segment from the last successful pointAlongPath call. Callers
     * store them to continue the walk on the next tick.
     */
    private static short nextStep;
    private static short nextCounter;
    /**
     * Pixel view centre for scroll mode 5. It moves toward the hero by cameraStep per axis each
     * tick.
     */
    private static int focusX;
    private static int focusY;
    private static short stepCounter;
    /**
     * Current offset of the story page image on screen. It eases toward offsetX and offsetY.
     */
    private int cameraX2;
    private int cameraY2;
    /**
     * Target offset for the story page image. It is the page's negated start point, or the
     * centring offset when the image is smaller than the map.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Clamp range for the story page image offset, set in script op 7 from the image size.
     */
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Story page scroll speed in pixels per tick. Op 7 sets it to 16.
     */
    private static int cameraSpeed;
    /**
     * Wrapped lines for each text index. openPage fills an entry on first use and reuses it
     * afterwards.
     */
    public static String[][] messages;
    private static ActorData tmpActor;
    private static int actors2Count;
	private static Spinner activeSprite;
	private static ActorData auxActor;
	private int scrollX;
	private int scrollY;
	private int minScrollX;
	private int minScrollY;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Number of the story page resource named by op 7, or -1 when no story page is open.
	 */
	private static int lastPage = -1;
	/**
	 * Dialog placement for the story page. 2 puts the box at the bottom, 1 in the middle, and any
	 * other value at the top.
	 */
	private int textAlignment;
	private static ActorData[] actorPool = new ActorData[32];
	private static short stateValue;
    private static Spinner overlaySprite;


    public GameScreen2()
    { instance = this;
        GameScreen.initViewport();
    }

    /**
     * Handles an action code.
     */
    public final void onAction(int action)
    {
        // Each case handles one action code that GameScreen.handleCheatKey returned in screen
        // state 9. Codes without a case reach default and do nothing.
        switch (action)
        {
            case 17:
                // Wipes saved progress and goes to state 5, the level end screen.
                GameProgress.clearProgress();
                GameScreen.screenState = 5;
                return;

            case 34:
                return;

            case 68:
                return;

            case 69:
                return;

            case 81:
                // Toggles the frame counter that onRender draws last.
                GameScreen.debugOverlay = !GameScreen.debugOverlay;
                return;

            case 97:
                GameProgress.showHelp = !GameProgress.showHelp;
                return;

            case 102:
                // Hides every category 2 actor except the hero by setting group -1, which the
                // actor loop and drawing skip. Play then resumes in state 1.
                for (int i = 0; i < GameScreen.stage.actors.length; i++)
                {
                    if (GameScreen.stage.actors[i].category == 2)
                    {
                        if (GameScreen.stage.actors[i].group != -1 && GameScreen.stage.actors[i] != GameScreen.hero)
                        {
                            GameScreen.stage.actors[i].group = -1;
                        }
                    }
                }
                GameScreen.screenState = 1;
                return;

            case 103:
                // Writes 1 into both columns of every unlock row. stepUnit then finds no free row
                // for new type 2 items.
                for (int i = 0; i < GameProgress.unlockFlags.length; i++)
                {
                    GameProgress.unlockFlags[i][0] = 1;
                    GameProgress.unlockFlags[i][1] = 1;
                }
                return;
            case 119:
                GameScreen.resetCheat();
                break;
            case 82:
                // Sets the hero's hp and its cap to 900. Without a hero the case falls to the end
                // of the switch.
                if (GameScreen.hero != null)
                {
                    GameScreen.hero.hp = 900;
                    GameScreen.maxMana = 900;
                    return;
                }
                break;
            case 83:
                if (GameScreen.hero != null)
                {
                    // Sets the hero's baseValue and its cap maxHealth to 1000.
                    GameScreen.hero.baseValue = 1000;
                    GameScreen.maxHealth = 1000;
                    return;
                }
                break;
            default:
                break;
            case 84:
                // Clears every input flag. This unblocks all special moves and shows the energy
                // bar again.
                GameScreen.inputFlags = 0;
                return;
            case 136:
                // Drops every enemy's baseValue to 1, so the next hit that does damage destroys
                // it.
                if (actors2 != null)
                {
                    int i;
                    for (i = actorCount2 - 1; i >= 0; i--)
                    {
                        actors2[i].baseValue = 1;
                    }
                    return;
                }
                break;
            case 86:
                // Sends the last stage script close to its end: the read position goes four shorts
                // before the end and the delay and loop count are cleared. frameSkip is raised so
                // onTick runs the script pass.
                if (GameScreen.levelNext != null)
                {
                    GameScreen.freeCamera = false;
                    int j;
                    if ((j = GameScreen.stage.scripts.length - 1) >= 0)
                    {
                        GameScreen.stage.scripts[j][0] = (short)(GameScreen.stage.scripts[j].length - 4);
                        GameScreen.stage.scripts[j][2] = 0;
                        GameScreen.stage.scripts[j][1] = 0;
                        GameScreen.frameSkip = GameScreen.frameSkip + 1;
                        return;
                    }
                }
                break;
            case 137:
                // Swap the current actor with another one that uses the same sprite sheet
                if (actors != null && GameScreen.hero != null)
                {
                    int i;
                    for (i = actorCount - 1; i >= 0; i--)
                    {
                        // Only another actor whose sprite comes from the same resource can take
                        // over. The old hero stays in the list at the swapped index, so the actor
                        // loop updates it by its category from then on.
                        if (actors[i] != GameScreen.hero && actors[i].sprite.resourceId == GameScreen.anim.resourceId)
                        {
                            ActorData actorData;
                            actorData = actors[i];
                            actors[i] = GameScreen.hero;
                            GameScreen.hero = actorData;

                            GameScreen.anim = actorData.sprite;
                            return;
                        }
                    }
                    return;
                }
                break;
        }
    }

    public final void resetStep()
    {
        super.resetStep();
    }

    /**
     * Runs one step of the level loading script per call.
     */
    static final void advanceScript()
    {
        // Marks loading as running on every call. Step 10 clears the flag, and Config.scriptStep,
        // raised after each case, selects the next step.
        Config.running = true;

        switch (Config.scriptStep)
        {
            case 0:
                // Step 0 frees all cached slots before anything of the new level is loaded.
                SlotCache.releaseAll();
                break;
            case 1:
                // Step 1 loads image 10 only when it is missing. drawPageText uses it for dialog
                // icons.
                if (Config.images[10] == null)
                {
                    GameProgress.loadResource("/i0", 10);
                }
                GameProgress.prepareAudio();
                break;
            case 2:
                // Step 2 clears the effect table, the pause flag and the running-script count left
                // by the last level, before its actors are released.
                resetEffects();
                GameScreen.frameSkip = 0;
                GameScreen.isPaused = false;
                // A move or camera scene left unfinished by quitting must not hold the new level's scripts.
                GameScreen.scriptsFrozen = false;
                // A read position of 0 makes isActive false, so no old script runs until
                // resetEntry starts it.
                if (GameScreen.stage != null && GameScreen.stage.scripts != null)
                {
                    int i;
                    for (i = 0; i < GameScreen.stage.scripts.length; i++)
                    {
                        short[] array;
                        (array = GameScreen.stage.scripts[i])[0] = 0;
                    }
                }
                // Releases the sprite sets of the old stage's actors and empties all three actor
                // lists.
                resetEntities();
                break;
            case 3:
                // Step 3 drops the hero and blocker references and zeroes the level statistics.
                GameProgress.clearSlot(1);
                GameProgress.clearSlot(2);
                GameScreen.anim = null;
                GameScreen.hero = null;
                blocker = null;
                Images.fill(GameScreen.stats, 0);
                break;
            case 4:
            {
                // Step 4 resolves the level number. Level 99 is replaced by the last group index.
                // From 200 up, sprite ids and settings come from the script fields; below 100 they
                // come from the level tables; from 100 to 199 they come from the tutorial tables.
                if (GameScreen.arenaLevel == 99)
                {
                    GameScreen.arenaLevel = GameScreen.levelNext.length - 1;
                }
                GameScreen.scrollMode = 0;
                GameScreen.cheatMode = 0;

                short spriteA = -1;
                short spriteB = -1;
                short spriteC = -1;
                // levelIndex drops the hundreds, so tutorial level 103 reads tutorial entry 3.
                int levelIndex = GameScreen.arenaLevel % 100;

                if (GameScreen.arenaLevel >= 200)
                {
                    spriteA = GameScreen.scriptTarget;
                    spriteC = GameScreen.scriptNext;
                    spriteB = GameScreen.scriptGoto;
                    GameScreen.backgroundColor = GameScreen.scriptParam;
                    GameScreen.terrainMode = GameScreen.scriptFlags;
                }
                else if (GameScreen.arenaLevel < 100)
                {
                    // Find the group and the entry within it for this level index
                    int remaining;
                    remaining = levelIndex;
                    int group;
                    // Example with group lengths 3 and 4: level 5 is not below 3, so 2 remains. 2
                    // is below 4, giving currentLevel 1 and frameIndex 2. An index past every
                    // group leaves both fields at their previous values.
                    for (group = 0; group < GameScreen.levelTarget.length; group++)
                    {
                        if (remaining < GameScreen.levelTarget[group].length)
                        {
                            currentLevel = group;
                            frameIndex = remaining;
                            break;
                        }
                        remaining -= GameScreen.levelTarget[group].length;
                    }
                    // Only the sprite ids are guarded. backgroundColor and terrainMode below are read with
                    // the same indexes either way.
                    if (currentLevel < GameScreen.levelNext.length && frameIndex < GameScreen.levelNext[currentLevel].length)
                    {
                        spriteA = GameScreen.levelTarget[currentLevel][frameIndex];
                        spriteC = GameScreen.levelNext[currentLevel][frameIndex];
                        spriteB = GameScreen.levelGoto[currentLevel][frameIndex];
                    }
                    GameScreen.backgroundColor = GameScreen.levelParam[currentLevel][frameIndex];
                    GameScreen.terrainMode = GameScreen.levelFlags[currentLevel][frameIndex];
                }
                else
                {
                    if (levelIndex < GameScreen.tutorialNext.length)
                    {
                        spriteA = GameScreen.tutorialTarget[levelIndex];
                        spriteC = GameScreen.tutorialNext[levelIndex];
                        spriteB = GameScreen.tutorialGoto[levelIndex];
                    }
                    GameScreen.backgroundColor = GameScreen.tutorialParam[levelIndex];
                    GameScreen.terrainMode = GameScreen.tutorialFlags[levelIndex];
                }
                GameScreen.loadSprites("/a", spriteC, spriteB, spriteA);
                // Clears the special move phase and the grapple assignments of the last level,
                // because the slots hold references to actors that are gone.
                actionState = -1;
                resetEffects();
                GameScreen.dialogCursor = 0;
                int i;
                for (i = 0; i < grappleSlots.length; i++)
                {
                    grappleSlots[i] = null;
                }
                firstSlot = null;
                rightTarget = null;
                Backdrop.initTexture();
                GameScreen.dialogLevel = -1;
                GameScreen.activeDialog = -1;
                // Practice mode covers exactly the tutorial range 100 to 199.
                GameScreen.practiceMode = GameScreen.arenaLevel >= 100 && GameScreen.arenaLevel < 200;
                break;
            }
            case 5:
                // Step 5 makes this screen current.
                GameScreen.showScreen(null, instance);
                break;
            case 6:
            {
                ActorData[] levelActors;
                int i;
                // Runs from the last actor to the first and stores each actor's array index in
                // stageIndex.
                for (i = (levelActors = GameScreen.stage.actors).length - 1; i >= 0; i--)
                {
                    ActorData actor;
                    (actor = levelActors[i]).stageIndex = (short)i;
                    // Every category except unknown ones registers the actor in actors. Categories
                    // 1 to 4 also record it in a role list or field. Category 5 items that were
                    // already collected are hidden.
                    switch (actor.category)
                    {
                        default:
                            break;
                        case 0:
                            registerUnit(actor);
                            break;
                        case 1:
                            registerUnit(actor);
                            // The hero starts each level with full health and full energy taken
                            // from the stored maxima.
                            GameScreen.hero = actor;
                            actor.baseValue = GameScreen.maxHealth;
                            GameScreen.hero.hp = GameScreen.maxMana;
                            GameScreen.anim = GameScreen.hero.sprite;
                            break;
                        case 2:
                            registerUnit(actor);
                            actors2[actorCount2++] = actor;
                            // typeIds 13, 14 and 15 become the blocker. If there are several, the
                            // one with the lowest stage index wins, because the loop runs
                            // backwards and the last assignment stays.
                            if (actor.typeId != 13 && actor.typeId != 14 && actor.typeId != 15)
                            {
                                break;
                            }
                            blocker = actor;
                            break;
                        case 3:
                            registerUnit(actor);
                            bullets[bulletCount++] = actor;
                            break;
                        case 4:
                            // The category 4 actor uses sprite 1 and stays hidden until the hero
                            // launches it.
                            actor.spriteId = 1;
                            registerUnit(actor);
                            actor.group = -1;
                            targetActor = actor;
                            break;
                        case 5:
                            registerUnit(actor);
                            actor.group = 0;
                            // Hide items that were already collected on this level
                            if (actor.typeId == 0)
                            {
                                int j;
                                for (j = 0; j < GameProgress.bonusKeys.length; j++)
                                {
                                    // Collected items are stored as level number plus one and x
                                    // position. An item is hidden when one row matches both
                                    // values.
                                    if (GameProgress.bonusKeys[j][0] == GameScreen.arenaLevel + 1 && GameProgress.bonusKeys[j][1] == actor.posX)
                                    {
                                        actor.group = -1;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                if (actor.typeId == 1)
                                {
                                    int j;
                                    for (j = 0; j < GameProgress.rareKeys.length; j++)
                                    {
                                        if (GameProgress.rareKeys[j][0] == GameScreen.arenaLevel + 1 && GameProgress.rareKeys[j][1] == actor.posX)
                                        {
                                            actor.group = -1;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                if (actor.typeId != 2)
                                {
                                    break;
                                }
                                int j;
                                for (j = 0; j < GameProgress.unlockFlags.length; j++)
                                {
                                    if (GameProgress.unlockFlags[j][0] == GameScreen.arenaLevel + 1 && GameProgress.unlockFlags[j][1] == actor.posX)
                                    {
                                        actor.group = -1;
                                        break;
                                    }
                                }
                                break;
                            }
                    }
                    Spinner.release(actor.spriteId);
                }
                // The shared effect sprites are created once and kept across levels. Each level
                // only hides them.
                if (hintMover == null)
                {
                    hintMover = new Spinner(Spinner.spriteSet[2]);
                    Spinner.release(2);
                }
                hintMover.visible = false;
                if (bossAnim == null)
                {
                    bossAnim = new Spinner(Spinner.spriteSet[3]);
                    Spinner.release(3);
                }
                bossAnim.visible = false;
                if (extraAnim == null)
                {
                    extraAnim = new Spinner(Spinner.spriteSet[10]);
                    Spinner.release(10);
                }
                extraAnim.visible = false;
                if (backgroundSprite == null)
                {
                    backgroundSprite = new Spinner(Spinner.spriteSet[3]);
                }
                backgroundSprite.visible = false;
                if (foregroundSprite == null)
                {
                    foregroundSprite = new Spinner(Spinner.spriteSet[4]);
                    Spinner.release(4);
                }
                foregroundSprite.visible = false;
                Spinner.flushAll();
                break;
            }
            case 7:
                GameScreen.inputFlags = 0;
                // Op 41 leaves bitIndex at -1 when every move was blocked, so a new level starts
                // again from move 0.
                if (bitIndex == -1)
                {
                    bitIndex = 0;
                }
                GameScreen.scrollX = 0;
                GameScreen.dialogCursor = 0;
                GameScreen.quitRequested = false;
                if (GameScreen.hero != null)
                {
                    GameScreen.hero.hitTimer = 0;
                    GameScreen.anim.visible = true;
                }
                resetEffects();
                break;
            case 8:
                // Step 8 centres the view on the hero. cameraY is set to viewX so scroll mode 0
                // begins with no horizontal distance to cover, and updateCamera then clamps the
                // view to the stage.
                GameScreen.viewX = (GameScreen.hero.posX >> 16) - GameScreen.halfWidth;
                GameScreen.viewY = (GameScreen.hero.posY >> 16) - GameScreen.halfHeight;
                GameScreen.cameraY = GameScreen.viewX;
                updateCamera();
                break;
            case 9:
                if (GameScreen.stage != null)
                {
                    // Sorts once before the first frame so drawing order follows y from the start.
                    // stageIndex was stored in step 6, so scripts still find actors after the
                    // reorder.
                    sortByY(GameScreen.stage.actors);
                }
                Config.pendingFlag = 0;
                break;
            case 10:
                // Step 10 ends loading, clears all keys and enters state 2, where onTick waits for
                // the start key.
                Config.nextState = 1;
                Config.mode = 3;
                Config.running = false;
                GameScreen.lastKey = 0;
                GameScreen.keyAccumulator = 0;
                GameScreen.currentKey = 0;
                GameScreen.screenState = 2;
                GameScreen.queueSound();
                break;
            default:
                break;
        }

        Config.scriptStep++;
    }

    protected final void onTick() {
        // tutorialStep counts play ticks while no dialog is open and the game is not exiting. The
        // code treats it as time: tutorialStep * 71 / 1000 is seconds, so 1000 ticks read as 71
        // seconds.
        if (GameScreen.screenState == 1 && GameScreen.activeDialog == -1 && !GameScreen.exitFlag) {
            GameScreen.tutorialStep++;
        }
        switch (GameScreen.screenState) {
            case 4:
                // State 4 is the death sequence. fadeLevel drops by 24 per tick while the hills
                // effect runs, then animation 16 plays, and its end restarts the level.
                if (fadeLevel > 0) {
                    fadeLevel -= 24;
                    int n = -24;
                    if (Config.images[24] != null) {
                        n += Config.imageHeight(24);
                    }
                    // The hills sit 24 pixels above the bottom of image 24 when that image is
                    // loaded, but never lower than 54 pixels above the screen bottom.
                    Backdrop.updateHills(Math.min(n, Config.screenHeight - 30 - 24));
                    // Sound 9 is queued only on ticks where the first hills state entry is 0.
                    if (Backdrop.hillState != null && Backdrop.hillState[0] == 0) {
                        SlotCache.use(9);
                    }
                    if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        GameScreen.anim.setAnim(16);
                    }
                } else {
                    GameScreen.anim.advance();
                    if (GameScreen.anim.framesLeft() == -1) {
                        Images.fill(GameScreen.stats, 0);
                        GameProgress.saveData = null;
                        Game.instance.restartLevel();
                    }
                }
                break;
            case 10:
                // State 10 ends a playMode 2 run. It keeps the larger of the stored value and the
                // elapsed seconds in achievedBits[0], updates progress and switches to result
                // screen 5.
                GameScreen.keyAccumulator = 0;
                int n = GameScreen.achievedBits[0];
                int n1 = GameScreen.tutorialStep * 71 / 1000;
                GameScreen.achievedBits[0] = Math.max(n1, n);
                GameProgress.clearLevel();
                Game.instance.setTab(5);
                GameProgress.updateProgress();
                Config.nextScreen = 2;
                GameScreen.resultState = 5;
                break;
            case 2:
                // State 2 waits for key 6 or 16, or bit 1 of the accumulated keys, before play
                // starts.
                if (GameScreen.currentKey == 6 || GameScreen.currentKey == 16 || (GameScreen.keyAccumulator >> 1 & 1) != 0) {
                    GameProgress.saveData = null;
                    GameScreen.lastKey = 0;
                    GameScreen.keyAccumulator = 0;
                    GameScreen.currentKey = 0;
                    GameScreen.tutorialStep = 0;
                    GameScreen.screenState = 1;
                    // Entering the first level of a group clears that group's record flag, unless
                    // it already holds 2. Op 7 writes 2 when every level of the group was finished
                    // without damage.
                    if (GameScreen.arenaLevel < 99 && frameIndex == 0 && GameScreen.levelRecords[currentLevel][1] != 2) {
                        GameScreen.levelRecords[currentLevel][1] = 0;
                    }
                    // Starts the stage's first script, if the stage names one.
                    if (GameScreen.stage != null && GameScreen.stage.startNode >= 0) {
                        resetEntry(GameScreen.stage.startNode);
                        runScript(GameScreen.stage.startNode);
                    }
                }
                break;
            case 6:
                // State 6 animates the dots beside image 24 and ignores keys.
                Backdrop.updateDots(Config.screenWidth / 2 - Config.imageWidth(24) / 2, Math.min(Config.screenHeight - 30, Config.imageHeight(24) - 24));
                GameScreen.keyAccumulator = 0;
                break;
            case 9:
                // State 9 turns the current key into an action code. Any positive code goes to
                // onAction.
                n = GameScreen.handleCheatKey(GameScreen.currentKey);
                if (n > 0) {
                    onAction(n);
                }
                GameScreen.keyAccumulator = 0;
                break;
            case 11:
                // State 11 is the story page. Keys 16, 20, 18, 9, 6 and 7 go to the next entry;
                // keys 14, 19, 17, 3 and 5 go to the previous one; key 15 leaves at once.
                if (GameScreen.currentKey > 0) {
                    if (GameScreen.currentKey == 16 || GameScreen.currentKey == 20 || GameScreen.currentKey == 18 || GameScreen.currentKey == 9 || GameScreen.currentKey == 6 || GameScreen.currentKey == 7) {
                        this.moveCursor(true);
                    } else if (GameScreen.currentKey == 14 || GameScreen.currentKey == 19 || GameScreen.currentKey == 17 || GameScreen.currentKey == 3 || GameScreen.currentKey == 5) {
                        this.moveCursor(false);
                    } else if (GameScreen.currentKey == 15) {
                        this.resetLevel();
                    }
                }
                GameScreen.currentKey = 0;
                if (downMover != null) {
                    downMover.advance();
                }
                n = GameScreen.currentKey;
                if (messageIndex != -1 && GameScreen.dialogSequence != 0) {
                    if (GameScreen.isConfirmKey(n)) {
                        if (messages[messageIndex].length - GameScreen.dialogScroll - GameScreen.dialogVisibleLines > 0) {
                            GameScreen.dialogScroll += GameScreen.dialogVisibleLines;
                        } else {
                            messageIndex = -1;
                            GameScreen.dialogSequence = 0;
                        }
                    }
                    GameScreen.keyAccumulator = 0;
                    Config.keyState = 0;
                    GameScreen.currentKey = 0;
                    if (messageIndex == -1) {
                    }
                }
                // The page image eases toward its target by cameraSpeed pixels per axis per tick
                // and snaps once it is closer than that. Example: a target of -100 from 0 moves
                // -16 per tick to -96; the remaining 4 is below 16, so it snaps to -100.
                int n2 = this.offsetX - this.cameraX2;
                int n3 = this.offsetY - this.cameraY2;
                if (Math.abs(n2) < cameraSpeed) {
                    this.cameraX2 = this.offsetX;
                } else {
                    this.cameraX2 = n2 > 0 ? (this.cameraX2 += cameraSpeed) : (this.cameraX2 -= cameraSpeed);
                }
                if (Math.abs(n3) < cameraSpeed) {
                    this.cameraY2 = this.offsetY;
                } else {
                    this.cameraY2 = n3 > 0 ? (this.cameraY2 += cameraSpeed) : (this.cameraY2 -= cameraSpeed);
                }
                // Clamps the image offset to the limits computed in op 7.
                if (this.cameraX2 < this.minCameraX) {
                    this.cameraX2 = this.minCameraX;
                } else if (this.cameraX2 > this.maxCameraX) {
                    this.cameraX2 = this.maxCameraX;
                }
                if (this.cameraY2 < this.minCameraY) {
                    this.cameraY2 = this.minCameraY;
                    break;
                }
                if (this.cameraY2 <= this.maxCameraY) break;
                this.cameraY2 = this.maxCameraY;
                break;
            case 3:
            case 1:
                int n4;
                // States 1 and 3 are play and the scripted fade-out. A non-zero fade moves toward
                // zero by fadeRate / 10 per tick and never passes zero.
                if (fadeLevel != 0) {
                    if (fadeLevel < 0) {
                        fadeLevel += fadeRate / 10;
                        if (fadeLevel >= 0) {
                            fadeLevel = 0;
                        }
                    } else {
                        fadeLevel -= fadeRate / 10;
                        if (fadeLevel <= 0) {
                            fadeLevel = 0;
                        }
                    }
                }
                // An open modal dialog takes the last key and ends the tick here, so scripts,
                // actors and the camera wait until it closes.
                if (GameScreen.activeDialog != -1 && GameScreen.dialogSequence == 1) {
                    GameScreen.advanceDialog(GameScreen.lastKey);
                    return;
                }
                // frameSkip counts running scripts, so the script pass is skipped when no script
                // runs.
                if (GameScreen.stage != null && GameScreen.stage.scripts != null && GameScreen.frameSkip > 0) {
                    int n5 = 0;
                    while (n5 < GameScreen.stage.scripts.length) {
                        runScript(n5);
                        ++n5;
                    }
                }
                // Once screenState has become 11, or a story page has unloaded the level, actors are
                // not updated on this tick.
                if (GameScreen.screenState == 11 || GameScreen.hero == null) break;
                // Key 14 cycles the special move and skips each move whose block bit 5 + bitIndex
                // is set in inputFlags. From -1, the first step gives 0.
                if (GameScreen.lastKey == 14 && GameScreen.canAttack()) {
                    bitIndex = ++bitIndex % 4;
                    while ((GameScreen.inputFlags & 1 << 5 + bitIndex) != 0) {
                        bitIndex = ++bitIndex % 4;
                    }
                    GameScreen.lastKey = 0;
                    GameScreen.keyAccumulator = 0;
                    GameScreen.currentKey = 0;
                }
                // Steps every registered actor except the hero. Hidden actors (group -1) and
                // actors with paused sprites are skipped; pausing is how the targeting phase
                // freezes enemies.
                for (n4 = 0; n4 < actorCount; n4++) {
                    ActorData actor;
                    Spinner anim;
                    if ((actor = actors[n4]) != null && actor != GameScreen.hero && actor.group != -1 && !(anim = actor.sprite).paused) {
                        // state is the actor's group at the start of its step. A handler may
                        // change the group, and later checks in the same step read the new value.
                        byte state = actor.group;
                        byte facing = anim.facing;
                        categorySwitch: switch (actor.category) {
                            case 0:
                                {
                                    byte newFacing = facing;
                                    anim.visible = true;
                                    // A positive hitTimer counts down. At zero, lastFrame -1
                                    // removes the actor's message bubble from drawEntities.
                                    if (actor.hitTimer > 0) {
                                        actor.hitTimer--;
                                        if (actor.hitTimer == 0) {
                                            actor.lastFrame = -1;
                                        }
                                    }
                                    switch (state) {
                                        case -1:
                                            anim.visible = false;
                                            break;
                                        case 1:
                                            {
                                                // Scripted walk for category 0. 471859 per axis is
                                                // 7.2 pixels per tick in 16.16 fixed point, clamped
                                                // so the actor never passes the target. Arrival
                                                // returns the actor to group 0 and lets frozen
                                                // scripts continue.
                                                int moving = 1;
                                                if (actor.posY < actor.targetY) {
                                                    actor.posY += 471859;
                                                    if (actor.posY > actor.targetY) {
                                                        actor.posY = actor.targetY;
                                                    }
                                                } else if (actor.posY > actor.targetY) {
                                                    actor.posY -= 471859;
                                                    if (actor.posY < actor.targetY) {
                                                        actor.posY = actor.targetY;
                                                    }
                                                }
                                                if (actor.posX < actor.targetX) {
                                                    actor.posX += 471859;
                                                    if (actor.posX > actor.targetX) {
                                                        actor.posX = actor.targetX;
                                                    }
                                                    newFacing = 0;
                                                } else if (actor.posX > actor.targetX) {
                                                    actor.posX -= 471859;
                                                    if (actor.posX < actor.targetX) {
                                                        actor.posX = actor.targetX;
                                                    }
                                                    newFacing = 1;
                                                }
                                                if (actor.posX == actor.targetX && actor.posY == actor.targetY) {
                                                    moving = 0;
                                                    actor.group = 0;
                                                    GameScreen.scriptsFrozen = false;
                                                }
                                                anim.facing = newFacing;
                                                anim.changeAnim(moving);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    anim.advance();
                                    break;
                                }
                            case 2:
                                {
                                    // dx and dy start as the last step stored in width and height.
                                    // They are replaced only on axes where the actor is away from
                                    // its target.
                                    int dx = actor.width;
                                    int dy = actor.height;
                                    // Pickups (group 8) use hitTimer as their lifetime, so it is
                                    // not counted down here.
                                    if (actor.hitTimer > 0 && actor.group != 8) {
                                        actor.hitTimer--;
                                        if (actor.hitTimer == 0) {
                                            actor.lastFrame = -1;
                                        }
                                    }
                                    switch (state) {
                                        case 0:
                                            anim.visible = true;
                                            anim.advance();
                                            break;
                                        case 1:
                                            {
                                                // Group 1 is a scripted walk at movementFlags per
                                                // axis. Once within one step of the target on both
                                                // axes, the actor snaps onto it and scripts resume.
                                                int moving = 1;
                                                if (actor.posX != actor.targetX) {
                                                    dx = actor.posX < actor.targetX ? actor.movementFlags : -actor.movementFlags;
                                                }
                                                if (actor.posY != actor.targetY) {
                                                    dy = actor.posY < actor.targetY ? actor.movementFlags : -actor.movementFlags;
                                                }
                                                moveActor(actor, dx, dy);
                                                if (actor.width != 0) {
                                                    anim.facing = actor.width > 0 ? (byte) 0 : (byte) 1;
                                                }
                                                if (Math.abs(actor.targetX - actor.posX) < actor.movementFlags
                                                        && Math.abs(actor.targetY - actor.posY) < actor.movementFlags) {
                                                    actor.posX = actor.targetX;
                                                    actor.posY = actor.targetY;
                                                    moving = 0;
                                                    actor.group = 0;
                                                    GameScreen.scriptsFrozen = false;
                                                }
                                                anim.changeAnim(moving);
                                                anim.advance();
                                                break;
                                            }
                                        case 2:
                                            // Group 2 plays hit reactions. Animation 3 is a
                                            // knock-back that moves at double speed while at least
                                            // two frames remain, then becomes animation 6. The
                                            // facing is restored because moveActor changes it.
                                            anim.advance();
                                            if (anim.animId == 3) {
                                                if (anim.framesLeft() >= 2) {
                                                    byte savedFacing = anim.facing;
                                                    if (actor.posX != actor.targetX) {
                                                        dx = 2 * (actor.posX < actor.targetX ? actor.movementFlags : -actor.movementFlags);
                                                    }
                                                    if (actor.posY != actor.targetY) {
                                                        dy = 2 * (actor.posY < actor.targetY ? actor.movementFlags : -actor.movementFlags);
                                                    }
                                                    moveActor(actor, dx, dy);
                                                    anim.facing = savedFacing;
                                                    break;
                                                }
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(6);
                                                }
                                                break;
                                            }
                                            // Animation 8, and animation 15 for typeId 15, drive
                                            // the hills effect at the actor's screen y and then
                                            // chain into 7 or 5.
                                            if (anim.animId == 8) {
                                                Backdrop.updateHills((actor.posY >> 16) - GameScreen.viewY);
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(7);
                                                    anim.advance();
                                                }
                                                break;
                                            }
                                            if (actor.typeId == 15 && anim.animId == 15) {
                                                Backdrop.updateHills((actor.posY >> 16) - GameScreen.viewY);
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(5);
                                                    anim.advance();
                                                }
                                                break;
                                            }
                                            // Animation 9 chains to 10, and animation 10 back to
                                            // 6.
                                            if (anim.animId == 9) {
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(10);
                                                }
                                                break;
                                            }
                                            if (anim.animId == 10) {
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(6);
                                                }
                                                break;
                                            }
                                            // A typeId 13 that finishes animation 11 goes straight
                                            // to attack state 5 with animation 2. Any other
                                            // reaction that ends returns the actor to state 3.
                                            if (actor.typeId == 13 && anim.animId == 11) {
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(2);
                                                    actor.group = 5;
                                                }
                                                break;
                                            }
                                            if (anim.framesLeft() == -1) {
                                                actor.group = 3;
                                            }
                                            break;
                                        case 3:
                                            {
                                                // Group 3 picks a spot beside the hero by typeId,
                                                // steps around any unit on that spot, moves there
                                                // and attacks on arrival. distance is the unit's
                                                // bound width in 16.16.
                                                int inSlot = 0;
                                                int distance = actor.getBoundWidth() << 16;
                                                placement: {
                                                    switch (actor.typeId) {
                                                        case 1:
                                                        case 6:
                                                        case 9:
                                                            // Before claiming, an empty slot 0 on the right is
                                                            // refilled from slot 2, 3, 4 or 5 if that slot's
                                                            // side is in bounds. It can also take slot 1 when
                                                            // the hero is so near the left edge that the left
                                                            // spot is off the stage.
                                                            if (grappleSlots[0] == null && GameScreen.isInBounds(GameScreen.hero.posX + distance)) {
                                                                if (grappleSlots[2] != null && GameScreen.isInBounds(GameScreen.hero.posX + distance * 2 / 3)) {
                                                                    grappleSlots[0] = grappleSlots[2];
                                                                    grappleSlots[2] = null;
                                                                } else if (grappleSlots[3] != null
                                                                        && GameScreen.isInBounds(GameScreen.hero.posX + distance * 2 / 3)) {
                                                                    grappleSlots[0] = grappleSlots[3];
                                                                    grappleSlots[3] = null;
                                                                } else if (grappleSlots[4] != null
                                                                        && GameScreen.isInBounds(GameScreen.hero.posX - distance * 2 / 3)) {
                                                                    grappleSlots[0] = grappleSlots[4];
                                                                    grappleSlots[4] = null;
                                                                } else if (grappleSlots[5] != null
                                                                        && GameScreen.isInBounds(GameScreen.hero.posX - distance * 2 / 3)) {
                                                                    grappleSlots[0] = grappleSlots[5];
                                                                    grappleSlots[5] = null;
                                                                } else if (grappleSlots[1] != null && GameScreen.hero.posX - distance < 0) {
                                                                    grappleSlots[0] = grappleSlots[1];
                                                                    grappleSlots[1] = null;
                                                                }
                                                            }
                                                            // Slot 1 on the left is refilled the same way. It
                                                            // takes slot 0 when the right spot would pass the
                                                            // stage width.
                                                            if (grappleSlots[1] == null && GameScreen.isInBounds(GameScreen.hero.posX - distance)) {
                                                                if (grappleSlots[4] != null && GameScreen.isInBounds(GameScreen.hero.posX - distance * 2 / 3)) {
                                                                    grappleSlots[1] = grappleSlots[4];
                                                                    grappleSlots[4] = null;
                                                                } else if (grappleSlots[5] != null
                                                                        && GameScreen.isInBounds(GameScreen.hero.posX - distance * 2 / 3)) {
                                                                    grappleSlots[1] = grappleSlots[5];
                                                                    grappleSlots[5] = null;
                                                                } else if (grappleSlots[2] != null
                                                                        && GameScreen.isInBounds(GameScreen.hero.posX + distance * 2 / 3)) {
                                                                    grappleSlots[1] = grappleSlots[2];
                                                                    grappleSlots[2] = null;
                                                                } else if (grappleSlots[3] != null
                                                                        && GameScreen.isInBounds(GameScreen.hero.posX + distance * 2 / 3)) {
                                                                    grappleSlots[1] = grappleSlots[3];
                                                                    grappleSlots[3] = null;
                                                                } else if (grappleSlots[0] != null
                                                                        && GameScreen.hero.posX + distance > GameScreen.stage.width << 16) {
                                                                    grappleSlots[1] = grappleSlots[0];
                                                                    grappleSlots[0] = null;
                                                                }
                                                            }
                                                            // A unit in no slot asks claimSlot for the first
                                                            // free one. When all six are taken it keeps no slot,
                                                            // fails every slot test below and keeps its last
                                                            // target.
                                                            for (int slot = grappleSlots.length - 1; slot >= 0; slot--) {
                                                                if (grappleSlots[slot] == actor) {
                                                                    inSlot = 1;
                                                                }
                                                            }
                                                            if (inSlot == 0) {
                                                                claimSlot(grappleSlots, actor);
                                                            }
                                                            // Slot 0 wants the spot distance to the hero's
                                                            // right. When that spot leaves the bounds, the unit
                                                            // first tries to claim another slot. If none is
                                                            // free, it aims at the left spot, 24 pixels lower
                                                            // but no lower than the stage bottom.
                                                            if (grappleSlots[0] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX + distance)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[0] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX - distance;
                                                                    actor.targetY = GameScreen.hero.posY + 1572864;
                                                                    if (actor.targetY > GameScreen.stage.height << 16) {
                                                                        actor.targetY = GameScreen.stage.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + distance;
                                                                actor.targetY = GameScreen.hero.posY;
                                                                break;
                                                            }
                                                            // Slot 1 wants the left spot. A unit still on the
                                                            // hero's right first goes to the hero's x, 24 pixels
                                                            // above or below depending on where it stands, so it
                                                            // walks around the hero instead of through.
                                                            if (grappleSlots[1] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX - distance)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[1] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                    actor.targetY = GameScreen.hero.posY + 1572864;
                                                                    if (actor.targetY > GameScreen.stage.height << 16) {
                                                                        actor.targetY = GameScreen.stage.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY + (actor.posY >= GameScreen.hero.posY ? 1
                                                                            : -1) * 1572864;
                                                                    if (actor.targetY > GameScreen.stage.height << 16) {
                                                                        actor.targetY = GameScreen.stage.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                if (actor.posX <= GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX - distance;
                                                                    actor.targetY = GameScreen.hero.posY;
                                                                }
                                                                break;
                                                            }
                                                            // Slots 2 and 3 sit two thirds of distance to the
                                                            // right, 32 pixels (2097152) above or below the
                                                            // hero. Slots 4 and 5 mirror them on the left and
                                                            // use the same walk-around as slot 1.
                                                            if (grappleSlots[2] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX + distance * 2 / 3)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[2] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX - distance * 2 / 3;
                                                                    actor.targetY = GameScreen.hero.posY - 1572864;
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + distance * 2 / 3;
                                                                actor.targetY = GameScreen.hero.posY - 2097152;
                                                                break;
                                                            }
                                                            if (grappleSlots[3] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX + distance * 2 / 3)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[3] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX - distance * 2 / 3;
                                                                    actor.targetY = GameScreen.hero.posY + 1572864;
                                                                    if (actor.targetY > GameScreen.stage.height << 16) {
                                                                        actor.targetY = GameScreen.stage.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + distance * 2 / 3;
                                                                actor.targetY = GameScreen.hero.posY + 2097152;
                                                                if (actor.targetY > GameScreen.stage.height << 16) {
                                                                    actor.targetY = GameScreen.stage.height << 16;
                                                                }
                                                                break;
                                                            }
                                                            if (grappleSlots[4] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX - distance * 2 / 3)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[4] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX + distance * 2 / 3;
                                                                    actor.targetY = GameScreen.hero.posY - 1572864;
                                                                    break;
                                                                }
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY + (actor.posY >= GameScreen.hero.posY ? 1
                                                                            : -1) * 1572864;
                                                                    if (actor.targetY > GameScreen.stage.height << 16) {
                                                                        actor.targetY = GameScreen.stage.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                if (actor.posX <= GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX - distance * 2 / 3;
                                                                    actor.targetY = GameScreen.hero.posY - 2097152;
                                                                }
                                                                break;
                                                            }
                                                            if (grappleSlots[5] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX - distance * 2 / 3)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[5] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX + distance * 2 / 3;
                                                                    actor.targetY = GameScreen.hero.posY + 1572864;
                                                                    if (actor.targetY > GameScreen.stage.height << 16) {
                                                                        actor.targetY = GameScreen.stage.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY + (actor.posY >= GameScreen.hero.posY ? 1
                                                                            : -1) * 1572864;
                                                                } else if (actor.posX <= GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX - distance * 2 / 3;
                                                                    actor.targetY = GameScreen.hero.posY + 2097152;
                                                                }
                                                                if (actor.targetY > GameScreen.stage.height << 16) {
                                                                    actor.targetY = GameScreen.stage.height << 16;
                                                                }
                                                                break;
                                                            }
                                                            break placement;
                                                        case 2:
                                                        case 7:
                                                        case 10:
                                                            // typeIds 2, 7 and 10 share two places, firstSlot on
                                                            // the right and rightTarget on the left. They are
                                                            // taken in that order, and only when the spot is in
                                                            // bounds.
                                                            if (firstSlot != actor && rightTarget != actor) {
                                                                if (firstSlot == null && GameScreen.isInBounds(GameScreen.hero.posX + distance)) {
                                                                    firstSlot = actor;
                                                                } else if (rightTarget == null && GameScreen.isInBounds(GameScreen.hero.posX - distance)) {
                                                                    rightTarget = actor;
                                                                }
                                                            }
                                                            if (firstSlot == actor) {
                                                                actor.targetX = GameScreen.hero.posX + distance;
                                                                actor.targetY = GameScreen.hero.posY;
                                                                // When the right spot is out of bounds, the unit
                                                                // moves to the left place if it is free. Otherwise
                                                                // it aims four fifths of distance to the left and 24
                                                                // pixels lower.
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX + distance)) {
                                                                    if (rightTarget == null) {
                                                                        firstSlot = null;
                                                                        rightTarget = actor;
                                                                    } else {
                                                                        actor.targetX = GameScreen.hero.posX - distance * 4 / 5;
                                                                        actor.targetY += 1572864;
                                                                        if (actor.targetY > GameScreen.stage.height << 16) {
                                                                            actor.targetY = GameScreen.stage.height << 16;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // The left unit walks around the hero 48 pixels
                                                            // above or below when it starts on the right. It
                                                            // swaps to firstSlot when the left spot is out of
                                                            // bounds and firstSlot is free.
                                                            if (rightTarget == actor) {
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY + (actor.posY >= GameScreen.hero.posY ? 2
                                                                            : -2) * 1572864;
                                                                    if (actor.targetY > GameScreen.stage.height << 16) {
                                                                        actor.targetY = GameScreen.stage.height << 16;
                                                                    }
                                                                } else if (actor.posX <= GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX - distance;
                                                                    actor.targetY = GameScreen.hero.posY;
                                                                }
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX - distance)) {
                                                                    if (firstSlot == null) {
                                                                        rightTarget = null;
                                                                        firstSlot = actor;
                                                                    } else {
                                                                        actor.targetX = GameScreen.hero.posX + distance * 4 / 5;
                                                                        actor.targetY += 1572864;
                                                                        if (actor.targetY > GameScreen.stage.height << 16) {
                                                                            actor.targetY = GameScreen.stage.height << 16;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 8:
                                                        case 11:
                                                        case 14:
                                                            {
                                                                int heroDistance;
                                                                // Ranged types 3, 4, 8, 11 and 14 keep distance from
                                                                // the hero. A typeId 4 farther away than its
                                                                // attackRange uses attackRange as distance instead.
                                                                if (actor.typeId == 4 && (heroDistance = Images.distance(actor.posX >> 16,
                                                                        actor.posY >> 16, GameScreen.hero.posX >> 16,
                                                                        GameScreen.hero.posY >> 16)) > actor.attackRange()) {
                                                                    distance = actor.attackRange() << 16;
                                                                }
                                                                // typeId 14 matches the hero's y. The other types
                                                                // keep their own y unless they are more than
                                                                // distance above or below the hero.
                                                                if (actor.typeId == 14) {
                                                                    actor.targetY = GameScreen.hero.posY;
                                                                } else {
                                                                    actor.targetY = actor.posY;
                                                                    if (actor.posY > GameScreen.hero.posY + distance) {
                                                                        actor.targetY = GameScreen.hero.posY + distance;
                                                                        if (actor.targetY > GameScreen.stage.height << 16) {
                                                                            actor.targetY = GameScreen.stage.height << 16;
                                                                        }
                                                                    } else if (actor.posY < GameScreen.hero.posY - distance) {
                                                                        actor.targetY = GameScreen.hero.posY - distance;
                                                                    }
                                                                }
                                                                // On the hero's right, the unit stays put while it
                                                                // is at least distance and less than attackRange
                                                                // away. Otherwise it aims at distance to the right,
                                                                // or to the left when the right spot is out of
                                                                // bounds; typeId 4 ignores the bounds.
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    if (!GameScreen.isInBounds(GameScreen.hero.posX + distance) && actor.typeId != 4) {
                                                                        actor.targetX = GameScreen.hero.posX - distance;
                                                                        break;
                                                                    }
                                                                    if (actor.posX >= GameScreen.hero.posX + distance
                                                                            && actor.posX < GameScreen.hero.posX + (actor.attackRange() << 16)) {
                                                                        actor.targetX = actor.posX;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                    break;
                                                                }
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX - distance) && actor.typeId != 4) {
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                    break;
                                                                }
                                                                if (actor.posX <= GameScreen.hero.posX - distance
                                                                        && actor.posX > GameScreen.hero.posX - (actor.attackRange() << 16)) {
                                                                    actor.targetX = actor.posX;
                                                                    break;
                                                                }
                                                                // typeId 14 never aims at x 120 pixels or less; in
                                                                // that case it goes to the right side instead.
                                                                actor.targetX = GameScreen.hero.posX - distance;
                                                                if (actor.typeId == 14 && actor.targetX >> 16 <= 120) {
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                }
                                                                break;
                                                            }
                                                        case 5:
                                                            // typeId 5 keeps its y. Within attackRange it picks
                                                            // a random side at distance, kept on the stage, and
                                                            // enters group 12 to teleport there. Farther than
                                                            // distance, it closes in on its own side.
                                                            actor.targetY = actor.posY;
                                                            if (Math.abs(actor.posX - GameScreen.hero.posX) <= actor.attackRange() << 16) {
                                                                int side = Images.random(0, 100) < 50 ? 1 : -1;
                                                                if (GameScreen.hero.posX + side * distance < 0) {
                                                                    side = 1;
                                                                } else if (GameScreen.hero.posX + side * distance > GameScreen.stage.width << 16) {
                                                                    side = -1;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + side * distance;
                                                                actor.group = 12;
                                                                break;
                                                            }
                                                            if (Math.abs(actor.posX - GameScreen.hero.posX) > distance) {
                                                                int side = actor.posX > GameScreen.hero.posX ? 1 : -1;
                                                                if (GameScreen.hero.posX + side * distance < 0) {
                                                                    side = 1;
                                                                } else if (GameScreen.hero.posX + side * distance > GameScreen.stage.width << 16) {
                                                                    side = -1;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + side * distance;
                                                            }
                                                            break;
                                                        case 13:
                                                            // A typeId 13 with baseValue below 1000 stands still
                                                            // and skips the step-around check. Otherwise it aims
                                                            // at distance on its own side of the hero, or on the
                                                            // other side when its own side reaches the stage
                                                            // edge.
                                                            if (actor.baseValue < 1000) {
                                                                actor.targetX = actor.posX;
                                                                actor.targetY = actor.posY;
                                                                break placement;
                                                            }
                                                            actor.targetY = GameScreen.hero.posY;
                                                            if (actor.posX < GameScreen.hero.posX) {
                                                                if (GameScreen.hero.posX - distance <= 0) {
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX - distance;
                                                                break;
                                                            }
                                                            if (GameScreen.hero.posX + distance < GameScreen.stage.width << 16) {
                                                                actor.targetX = GameScreen.hero.posX + distance;
                                                                break;
                                                            }
                                                            actor.targetX = GameScreen.hero.posX - distance;
                                                            break;
                                                        case 15:
                                                            // typeId 15 drifts. During animation 5 half the
                                                            // time, or 40 percent of the time when already
                                                            // within distance vertically, its y moves by a
                                                            // random amount up to 48 pixels. Otherwise it closes
                                                            // in vertically. Horizontally it takes its own side
                                                            // nine times in ten.
                                                            actor.targetY = actor.posY;
                                                            if (actor.sprite.animId == 5 && Images.random(0, 100) < 50) {
                                                                actor.targetY += Images.random(-3145728, 3145728);
                                                            } else if (actor.posY > GameScreen.hero.posY + distance) {
                                                                actor.targetY = GameScreen.hero.posY + distance;
                                                            } else if (actor.posY < GameScreen.hero.posY - distance) {
                                                                actor.targetY = GameScreen.hero.posY - distance;
                                                            } else if (Images.random(0, 100) < 40) {
                                                                actor.targetY += Images.random(-3145728, 3145728);
                                                            }
                                                            if (actor.targetY > GameScreen.stage.height << 16) {
                                                                actor.targetY = GameScreen.stage.height << 16;
                                                            }
                                                            actor.targetX = actor.posX;
                                                            if (actor.posX > GameScreen.hero.posX) {
                                                                if (GameScreen.hero.posX + distance <= GameScreen.stage.width << 16
                                                                        && Images.random(0, 100) >= 10) {
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX - distance;
                                                                break;
                                                            }
                                                            if (GameScreen.hero.posX - distance >= 0 && Images.random(0, 100) >= 10) {
                                                                actor.targetX = GameScreen.hero.posX - distance;
                                                                break;
                                                            }
                                                            actor.targetX = GameScreen.hero.posX + distance;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // Step around another actor that occupies the chosen spot
                                                    int hitIndex;
                                                    if ((hitIndex = findUnitAt(actor, actor.targetX >> 16, actor.targetY >> 16, -9, false)) != -1) {
                                                        // typeIds 13 and 4 also switch to the side of the
                                                        // hero away from where they stand, kept inside the
                                                        // stage.
                                                        if (actor.typeId == 13 || actor.typeId == 4) {
                                                            actor.targetX = GameScreen.hero.posX + (actor.posX < GameScreen.hero.posX ? distance : -distance);
                                                            if (actor.targetX > GameScreen.stage.width << 16) {
                                                                actor.targetX = GameScreen.stage.width << 16;
                                                            }
                                                            if (actor.targetX < 0) {
                                                                actor.targetX = 0;
                                                            }
                                                        }
                                                        // The target y is moved just above or below the
                                                        // blocking unit, using both sprites' top and bottom
                                                        // offsets. One more check does the same if that spot
                                                        // is also taken.
                                                        if (actor.posY < actors[hitIndex].posY) {
                                                            actor.targetY = actors[hitIndex].posY - (-actors[hitIndex].sprite.topOffset() << 16);
                                                        } else {
                                                            actor.targetY = actors[hitIndex].posY
                                                                    + (-actor.sprite.topOffset() + actors[hitIndex].sprite.bottomOffset() + 1 << 16);
                                                        }
                                                        int hitIndex2;
                                                        if ((hitIndex2 = findUnitAt(actor, actor.targetX >> 16, actor.targetY >> 16, -9, false))
                                                                != -1) {
                                                            if (actor.posY < actors[hitIndex2].posY) {
                                                                actor.targetY = actors[hitIndex2].posY - (-actors[hitIndex2].sprite.topOffset() << 16);
                                                            } else {
                                                                actor.targetY = actors[hitIndex2].posY
                                                                        + (-actor.sprite.topOffset() + actors[hitIndex2].sprite.bottomOffset() + 1 << 16);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Moves toward the chosen spot at movementFlags per
                                                // axis. moveActor clips the step at tiles, at units
                                                // and at the target.
                                                if (actor.posX != actor.targetX) {
                                                    dx = actor.posX < actor.targetX ? actor.movementFlags : -actor.movementFlags;
                                                }
                                                if (actor.posY != actor.targetY) {
                                                    dy = actor.posY < actor.targetY ? actor.movementFlags : -actor.movementFlags;
                                                }
                                                moveActor(actor, dx, dy);
                                                if (actor.width != 0) {
                                                    anim.facing = actor.width > 0 ? (byte) 0 : (byte) 1;
                                                }
                                                // Arrival means the target is reached and is not the
                                                // hero's own x. typeId 4 decides by range further
                                                // down; every other type turns to the hero and
                                                // enters attack state 5.
                                                if (actor.targetX == actor.posX && actor.targetX != GameScreen.hero.posX && actor.targetY == actor.posY) {
                                                    if (actor.typeId != 4) {
                                                        if (actor.typeId == 13) {
                                                            anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            actor.group = 5;
                                                            // Below 1000 baseValue a typeId 13 charges. If the
                                                            // hero is over 120 pixels away it aims at the hero,
                                                            // otherwise past the hero by (5 - |gap| / 24 pixels)
                                                            // times the gap. Example: a 48 pixel gap gives 5 - 2
                                                            // = 3, a target 144 pixels away and 96 past the
                                                            // hero.
                                                            if (actor.baseValue < 1000) {
                                                                int heroDistance;
                                                                if ((heroDistance = Images.distance(actor.posX >> 16, actor.posY >> 16,
                                                                        GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) > 120) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY;
                                                                } else {
                                                                    actor.targetX = actor.posX + (5 - (Math.abs((GameScreen.hero.posX
                                                                            - actor.posX) / 24) >> 16))
                                                                            * (GameScreen.hero.posX - actor.posX);
                                                                    actor.targetY = actor.posY + (5 - (Math.abs((GameScreen.hero.posY
                                                                            - actor.posY) / 24) >> 16))
                                                                            * (GameScreen.hero.posY - actor.posY);
                                                                }
                                                                anim.setAnim(8);
                                                                break;
                                                            }
                                                            // Below 2000 it uses animation 14, the charge that a
                                                            // category 3 unit can stop; otherwise animation 2.
                                                            if (actor.baseValue < 2000) {
                                                                anim.setAnim(14);
                                                                break;
                                                            }
                                                            anim.setAnim(2);
                                                            break;
                                                        }
                                                        if (actor.typeId == 5) {
                                                            anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            actor.group = 5;
                                                            // typeId 5 summons a hidden minion when
                                                            // canSpecialAttack finds one. Otherwise it restores
                                                            // any wounded unit in the four near places with
                                                            // animation 17. With nobody to restore, it aims an
                                                            // attack at the hero.
                                                            if (canSpecialAttack(actor)) {
                                                                anim.setAnim(14);
                                                                break;
                                                            }
                                                            int restored = 0;
                                                            if (grappleSlots[0] != null && grappleSlots[0].baseValue < grappleSlots[0].fullHealth()) {
                                                                grappleSlots[0].setDefaults(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (grappleSlots[1] != null && grappleSlots[1].baseValue < grappleSlots[1].fullHealth()) {
                                                                grappleSlots[1].setDefaults(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (firstSlot != null && firstSlot.baseValue < firstSlot.fullHealth()) {
                                                                firstSlot.setDefaults(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (rightTarget != null && rightTarget.baseValue < rightTarget.fullHealth()) {
                                                                rightTarget.setDefaults(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (restored != 0) {
                                                                anim.setAnim(17);
                                                                break;
                                                            }
                                                            actor.targetX = GameScreen.hero.posX;
                                                            actor.targetY = GameScreen.hero.posY - (-GameScreen.anim.boundsValue(1) << 16) / 2;
                                                            anim.setAnim(2);
                                                            break;
                                                        }
                                                        if (actor.typeId == 15) {
                                                            anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            actor.group = 5;
                                                            // typeId 15 chooses by health. Below 1200 it has a
                                                            // 50 percent chance to summon. Below 400 it picks
                                                            // animation 13 or 17 evenly. Below 800 it plays 17
                                                            // 70 percent of the time. Otherwise it attacks
                                                            // directly.
                                                            if (actor.baseValue < 1200 && Images.random(0, 100) < 50 && canSpecialAttack(actor)) {
                                                                anim.setAnim(14);
                                                                break;
                                                            }
                                                            if (actor.baseValue < 400) {
                                                                if (Images.random(0, 100) < 50) {
                                                                    anim.setAnim(13);
                                                                    break;
                                                                }
                                                                anim.setAnim(17);
                                                                break;
                                                            }
                                                            if (actor.baseValue < 800 && Images.random(0, 100) < 70) {
                                                                anim.setAnim(17);
                                                                break;
                                                            }
                                                            actor.targetX = GameScreen.hero.posX;
                                                            actor.targetY = GameScreen.hero.posY - (-GameScreen.anim.boundsValue(1) << 16) / 2;
                                                            anim.setAnim(2);
                                                            break;
                                                        }
                                                        anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                        actor.group = 5;
                                                        anim.setAnim(2);
                                                        break;
                                                    }
                                                    int heroDistance = Images.distance(actor.posX >> 16, actor.posY >> 16, GameScreen.hero.posX >> 16,
                                                            GameScreen.hero.posY >> 16);
                                                    // A typeId 4 from attackRange up to 48 pixels beyond
                                                    // it uses animation 14, but only while no arc shot
                                                    // is in the air. Nearer than attackRange it attacks
                                                    // with animation 2; otherwise it keeps walking.
                                                    if (backgroundSprite != null && !backgroundSprite.visible && heroDistance >= actor.attackRange() && heroDistance < actor.attackRange() + 48) {
                                                        anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                        actor.group = 5;
                                                        anim.setAnim(14);
                                                        break;
                                                    }
                                                    if (heroDistance < actor.attackRange()) {
                                                        anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                        actor.group = 5;
                                                        anim.setAnim(2);
                                                        break;
                                                    }
                                                } else if (actor.group == 12) {
                                                    anim.setAnim(16);
                                                    break;
                                                }
                                                // In every other case the actor walks or idles
                                                // depending on whether its last step moved it.
                                                anim.changeAnim(actor.width == 0 && actor.height == 0 ? 0 : 1);
                                                anim.advance();
                                                break;
                                            }
                                        case 4:
                                            {
                                                // Group 4 holds the actor at exactly attackRange
                                                // from the hero on its own side, moving only
                                                // horizontally.
                                                int moving = 1;
                                                actor.targetX = GameScreen.hero.posX + (actor.posX > GameScreen.hero.posX ? 1 : -1) * (actor.attackRange() << 16);
                                                actor.targetY = actor.posY;
                                                if (actor.posX != actor.targetX) {
                                                    dx = actor.posX < actor.targetX ? actor.movementFlags : -actor.movementFlags;
                                                }
                                                moveActor(actor, dx, dy);
                                                if (actor.width != 0) {
                                                    anim.facing = actor.width > 0 ? (byte) 0 : (byte) 1;
                                                }
                                                if (actor.posX == actor.targetX) {
                                                    anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                    moving = 0;
                                                }
                                                anim.changeAnim(moving);
                                                anim.advance();
                                                break;
                                            }
                                        case 5:
                                        case 11:
                                            // Groups 5 and 11 attack. Group 11 repeats its
                                            // animation instead of returning to state 3; a path
                                            // node of kind 1 sets this group.
                                            if (state == 11) {
                                                anim.changeAnim(2);
                                            }
                                            anim.visible = true;
                                            anim.advance();
                                            // typeId 13 never leaves this state when its animation
                                            // ends. With baseValue 1000 or more, it keeps aiming
                                            // at the hero.
                                            if (actor.typeId == 13) {
                                                if (actor.baseValue >= 1000) {
                                                    actor.targetX = GameScreen.hero.posX;
                                                    actor.targetY = GameScreen.hero.posY;
                                                }
                                            } else if ((actor.typeId != 15 || anim.animId != 17 && anim.animId != 13)
                                                    && anim.framesLeft() == -1) {
                                                if (state == 11) {
                                                    anim.setAnim(anim.animId);
                                                    break;
                                                }
                                                actor.group = 3;
                                                break;
                                            }
                                            // No attack lands while the rings of phase 5 grow.
                                            if (actionState != 5) {
                                                switch (actor.typeId) {
                                                    case 1:
                                                    case 2:
                                                    case 6:
                                                    case 7:
                                                    case 9:
                                                    case 10:
                                                    case 14:
                                                        // Melee types hurt the hero on every tick their
                                                        // sprite overlaps the hero while on screen. The
                                                        // seven tick grace that consumeEnergy starts after a
                                                        // hit limits repeated damage.
                                                        if (anim.isOnScreen((actor.posX >> 16) - GameScreen.viewX, (actor.posY >> 16) - GameScreen.viewY, 0, 0,
                                                                GameScreen.mapWidth, GameScreen.mapHeight) && Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16,
                                                                0, 1, GameScreen.anim, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                            consumeEnergy(actor.size);
                                                        }
                                                        break;
                                                    case 3:
                                                    case 8:
                                                    case 11:
                                                        // Types 3, 8 and 11 shoot on the last frame, from
                                                        // the sprite's front edge at three fifths of its
                                                        // height, aiming at the hero's middle. In state 11
                                                        // they fire level toward the view edge they face. A
                                                        // shot takes distance / 15 + 1 ticks, so 150 pixels
                                                        // gives 11.
                                                        if (anim.framesLeft() == 0) {
                                                            int startX = actor.posX;
                                                            int shotX;
                                                            if (anim.facing == 0) {
                                                                shotX = startX + (anim.boundsValue(2) << 16);
                                                            } else {
                                                                shotX = startX - (-anim.boundsValue(0) << 16);
                                                            }
                                                            int shotY = actor.posY - (-3 * actor.sprite.boundsValue(1) / 5 << 16);
                                                            int aimX = GameScreen.hero.posX;
                                                            int aimY = GameScreen.hero.posY - (-GameScreen.anim.boundsValue(1) / 2 << 16);
                                                            if (state == 11) {
                                                                aimX = (anim.facing == 0 ? GameScreen.viewX + GameScreen.mapWidth : GameScreen.viewX) << 16;
                                                                aimY = shotY;
                                                            }
                                                            spawnProjectile(1, shotX, shotY, aimX, aimY, 2, 0,
                                                                    Images.distance(shotX >> 16, shotY >> 16, aimX >> 16,
                                                                    aimY >> 16) / 15 + 1, 0);
                                                        }
                                                        break;
                                                    case 4:
                                                        // During animation 2, typeId 4 hurts the hero and
                                                        // hits every active enemy it overlaps with action 8,
                                                        // for half its size.
                                                        if (anim.animId == 2) {
                                                            if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1, GameScreen.anim,
                                                                    GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                consumeEnergy(actor.size);
                                                            }
                                                            for (int index = actorCount2 - 1; index >= 0; index--) {
                                                                ActorData other;
                                                                if ((other = actors2[index]).group != 6 && other.group != 8
                                                                        && other.group != 2 && other.group != -1
                                                                        && other != actor && Spinner.collides(anim, actor.posX >> 16,
                                                                        actor.posY >> 16, 0, 1, other.sprite, other.posX >> 16,
                                                                        other.posY >> 16)) {
                                                                    applyAction(other, 8, actor.size / 2);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        // With one frame left it sets its target to the
                                                        // hero. With seven frames left it throws an arc shot
                                                        // (kind 1) and its ground shadow (kind 2), both
                                                        // landing after distance / 7 + 1 ticks.
                                                        if (anim.framesLeft() == 1) {
                                                            actor.targetX = GameScreen.hero.posX;
                                                            actor.targetY = GameScreen.hero.posY;
                                                            break;
                                                        }
                                                        if (anim.framesLeft() == 7) {
                                                            int steps = Images.distance(actor.posX >> 16, actor.posY >> 16,
                                                                    actor.targetX >> 16, actor.targetY >> 16) / 7 + 1;
                                                            int startX = actor.posX;
                                                            int shotX;
                                                            if (anim.facing == 0) {
                                                                shotX = startX + (anim.boundsValue(2) << 16);
                                                            } else {
                                                                shotX = startX - (-anim.boundsValue(0) << 16);
                                                            }
                                                            spawnProjectile(1, shotX, actor.posY - (-actor.sprite.boundsValue(1) << 16), actor.targetX, actor.targetY,
                                                                    2, 0, steps, 1);
                                                            spawnProjectile(1, shotX, actor.posY, actor.targetX, actor.targetY, 1, 0, steps, 2);
                                                        }
                                                        break;
                                                    case 5:
                                                        // typeId 5 fires a kind 3 shot with twelve frames
                                                        // left, only while the shared shot sprite is idle,
                                                        // and then stands still. When the attack ends it
                                                        // returns to state 3.
                                                        if (anim.animId == 2 && anim.framesLeft() == 12 && foregroundSprite != null && !foregroundSprite.visible) {
                                                            int steps = Images.distance(actor.posX >> 16, actor.posY >> 16,
                                                                    actor.targetX >> 16, actor.targetY >> 16) / 15 + 1;
                                                            int startX = actor.posX;
                                                            int shotX;
                                                            if (anim.facing == 0) {
                                                                shotX = startX + (anim.boundsValue(2) << 16);
                                                            } else {
                                                                shotX = startX - (-anim.boundsValue(0) << 16);
                                                            }
                                                            foregroundSprite.facing = anim.facing;
                                                            spawnProjectile(1, shotX, actor.posY - (-actor.sprite.boundsValue(1) / 2 << 16), actor.targetX,
                                                                    actor.targetY, 2, steps, steps, 3);
                                                            actor.targetX = actor.posX;
                                                            actor.targetY = actor.posY;
                                                        }
                                                        if (anim.framesLeft() == -1) {
                                                            actor.targetX = actor.posX;
                                                            actor.targetY = actor.posY;
                                                            actor.group = 3;
                                                        }
                                                        break;
                                                    case 13:
                                                        {
                                                            // For typeId 13, animation 2 is a melee hit.
                                                            // Animation 14 is a charge that meets a live
                                                            // category 3 unit and stops with animation 11 in
                                                            // reaction state 2; otherwise it hurts the hero on
                                                            // contact.
                                                            if (anim.animId == 2) {
                                                                if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1,
                                                                        GameScreen.anim, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                    consumeEnergy(actor.size);
                                                                }
                                                                if (anim.framesLeft() == -1) {
                                                                    actor.group = 3;
                                                                }
                                                                break;
                                                            }
                                                            if (anim.animId == 14) {
                                                                for (int index = actorCount - 1; index >= 0; index--) {
                                                                    ActorData other;
                                                                    if ((other = actors[index]).category == 3 && other.group != 6
                                                                            && other.group != 8 && other.group != 2
                                                                            && other.group != -1 && Spinner.collides(anim,
                                                                            actor.posX >> 16, actor.posY >> 16, 2, 1,
                                                                            other.sprite, other.posX >> 16, other.posY >> 16)) {
                                                                        anim.setAnim(11);
                                                                        actor.group = 2;
                                                                        SlotCache.use(10);
                                                                        break categorySwitch;
                                                                    }
                                                                }
                                                                if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1,
                                                                        GameScreen.anim, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                    consumeEnergy(actor.size);
                                                                }
                                                                if (anim.framesLeft() == -1) {
                                                                    actor.group = 3;
                                                                }
                                                                break;
                                                            }
                                                            // Animation 8 leads to 12, a dash at double speed
                                                            // toward the target. The dash stops at the stage
                                                            // edges and turns into animation 13 within two steps
                                                            // of the target.
                                                            if (anim.animId == 8) {
                                                                if (anim.framesLeft() == -1) {
                                                                    anim.setAnim(12);
                                                                }
                                                                break;
                                                            }
                                                            if (anim.animId == 12) {
                                                                byte savedFacing = anim.facing;
                                                                if (actor.posX != actor.targetX) {
                                                                    dx = 2 * (actor.posX < actor.targetX ? actor.movementFlags : -actor.movementFlags);
                                                                }
                                                                if (actor.posY != actor.targetY) {
                                                                    dy = 2 * (actor.posY < actor.targetY ? actor.movementFlags : -actor.movementFlags);
                                                                }
                                                                moveActor(actor, dx, dy);
                                                                if (actor.posX <= 0) {
                                                                    actor.targetX = actor.posX;
                                                                }
                                                                if (actor.posX >= GameScreen.stage.width << 16) {
                                                                    actor.targetX = actor.posX;
                                                                }
                                                                if (actor.posY >= GameScreen.stage.height << 16) {
                                                                    actor.targetY = actor.posY;
                                                                }
                                                                if (Math.abs(actor.targetX - actor.posX) < 2 * actor.movementFlags
                                                                        && Math.abs(actor.targetY - actor.posY) < 2 * actor.movementFlags) {
                                                                    actor.sprite.setAnim(13);
                                                                }
                                                                anim.facing = savedFacing;
                                                                if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1,
                                                                        GameScreen.anim, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                    consumeEnergy(actor.size);
                                                                }
                                                                break;
                                                            }
                                                            // When animation 13 or 6 ends, the actor turns and
                                                            // aims a new charge in the same way as on arrival.
                                                            if (anim.animId != 13 && anim.animId != 6 || anim.framesLeft() != -1) {
                                                                break;
                                                            }
                                                            anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            int heroDistance;
                                                            if ((heroDistance = Images.distance(actor.posX >> 16, actor.posY >> 16,
                                                                    GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) > 120) {
                                                                actor.targetX = GameScreen.hero.posX;
                                                                actor.targetY = GameScreen.hero.posY;
                                                            } else {
                                                                actor.targetX = actor.posX + (5 - (Math.abs((GameScreen.hero.posX - actor.posX)
                                                                        / 24) >> 16)) * (GameScreen.hero.posX - actor.posX);
                                                                actor.targetY = actor.posY + (5 - (Math.abs((GameScreen.hero.posY - actor.posY)
                                                                        / 24) >> 16)) * (GameScreen.hero.posY - actor.posY);
                                                            }
                                                            anim.setAnim(8);
                                                            break;
                                                        }
                                                    case 15:
                                                        // typeId 15 fires a kind 4 shot, which the hero can
                                                        // send back, three frames before animation 2 ends.
                                                        if (anim.animId == 2 && anim.framesLeft() == 3 && foregroundSprite != null && !foregroundSprite.visible) {
                                                            int steps = Images.distance(actor.posX >> 16, actor.posY >> 16,
                                                                    actor.targetX >> 16, actor.targetY >> 16) / 15 + 1;
                                                            int startX = actor.posX;
                                                            int shotX;
                                                            if (anim.facing == 0) {
                                                                shotX = startX + (anim.boundsValue(2) << 16);
                                                            } else {
                                                                shotX = startX - (-anim.boundsValue(0) << 16);
                                                            }
                                                            foregroundSprite.facing = anim.facing;
                                                            spawnProjectile(1, shotX, actor.posY + (anim.boxValue((byte) 3, 1) << 16), actor.targetX,
                                                                    actor.targetY, 2, steps, steps, actor.typeId == 15 ? 4 : 3);
                                                            actor.targetX = actor.posX;
                                                            actor.targetY = actor.posY;
                                                        } else {
                                                            if (anim.animId == 17) {
                                                                new StringBuffer().append("Boss 3 prepare frame ")
                                                                        .append(anim.framesLeft()).toString();
                                                                DebugLog.print();
                                                                // framesLeft equals frameCount - 1 only on the first
                                                                // frame, so animation 17 spawns one type 4 ring,
                                                                // which grows for 16 ticks and shrinks for 16.
                                                                if (anim.framesLeft() == anim.frameCount() - 1) {
                                                                    DebugLog.print();
                                                                    spawnProjectile(4, actor.posX, actor.posY, actor.posX, actor.posY, 1, -16, 16,
                                                                            0);
                                                                }
                                                                break;
                                                            }
                                                            // When animation 13 ends, eight type 3 marks appear
                                                            // at random within 120 pixels across and 80 pixels
                                                            // up or down from the hero, and home in for 60
                                                            // ticks. Animation 12 then holds until an effect
                                                            // sets the blocker back to state 3.
                                                            if (anim.animId == 13) {
                                                                if (anim.framesLeft() == -1) {
                                                                    anim.setAnim(12);
                                                                    for (int shot = 0; shot < 8; shot++) {
                                                                        spawnProjectile(3, Images.random(GameScreen.hero.posX - 7864320,
                                                                                GameScreen.hero.posX + 7864320),
                                                                                Images.random(GameScreen.hero.posY - 5242880,
                                                                                GameScreen.hero.posY + 5242880), GameScreen.hero.posX,
                                                                                GameScreen.hero.posY, 1, -28, 60, 1);
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            if (anim.animId == 12) {
                                                                break;
                                                            }
                                                        }
                                                        if (anim.framesLeft() == -1) {
                                                            actor.targetX = actor.posX;
                                                            actor.targetY = actor.posY;
                                                            actor.group = 3;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        case 6:
                                            {
                                                // Group 6 is defeat. Animation 3 is a double-speed
                                                // knock-back; 7 leads into 3 aimed attackRange from
                                                // the hero; 8, or 15 for typeId 15, first runs the
                                                // hills effect; 9 leads through 10 to 4.
                                                anim.visible = true;
                                                anim.advance();
                                                if (anim.animId == 3) {
                                                    if (anim.framesLeft() >= 2) {
                                                        byte savedFacing = anim.facing;
                                                        if (actor.posX != actor.targetX) {
                                                            dx = 2 * (actor.posX < actor.targetX ? actor.movementFlags : -actor.movementFlags);
                                                        }
                                                        if (actor.posY != actor.targetY) {
                                                            dy = 2 * (actor.posY < actor.targetY ? actor.movementFlags : -actor.movementFlags);
                                                        }
                                                        moveActor(actor, dx, dy);
                                                        anim.facing = savedFacing;
                                                        break;
                                                    }
                                                    if (anim.framesLeft() == -1) {
                                                        anim.setAnim(4);
                                                    }
                                                    break;
                                                }
                                                if (anim.animId == 7) {
                                                    if (anim.framesLeft() == -1) {
                                                        anim.setAnim(3);
                                                        anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                        actor.targetX = GameScreen.hero.posX
                                                                + (actor.posX > GameScreen.hero.posX ? 1 : -1) * (actor.attackRange() << 16);
                                                    }
                                                    break;
                                                }
                                                if (anim.animId != 8 && (actor.typeId != 15 || anim.animId != 15)) {
                                                    if (anim.animId == 9) {
                                                        if (anim.framesLeft() == -1) {
                                                            anim.setAnim(10);
                                                        }
                                                        break;
                                                    }
                                                    if (anim.animId == 10) {
                                                        if (anim.framesLeft() == -1) {
                                                            anim.setAnim(4);
                                                        }
                                                        break;
                                                    }
                                                    // When the last animation ends, a typeId 15 hides
                                                    // only in playMode 2. Every other unit leaves its
                                                    // slots and becomes a pickup.
                                                    if (anim.framesLeft() == -1) {
                                                        if (actor.typeId == 15) {
                                                            if (GameProgress.playMode == 2) {
                                                                actor.group = -1;
                                                            }
                                                            break;
                                                        }
                                                        for (int slot = grappleSlots.length - 1; slot >= 0; slot--) {
                                                            if (grappleSlots[slot] == actor) {
                                                                grappleSlots[slot] = null;
                                                            }
                                                        }
                                                        if (firstSlot == actor) {
                                                            firstSlot = null;
                                                        } else if (rightTarget == actor) {
                                                            rightTarget = null;
                                                        }
                                                        // Defeated: the actor becomes a pickup that drops health, energy or both
                                                        actor.group = 8;
                                                        actor.baseValue = 0;
                                                        actor.hp = 0;
                                                        // The pickup lives for hitTimer 84 ticks. State 8
                                                        // counts it down and blinks the pickup during the
                                                        // last 28.
                                                        actor.hitTimer = 84;
                                                        actor.lastFrame = -1;
                                                        int roll;
                                                        // A roll below 5 drops health (baseValue), 5 to 9
                                                        // drops energy (hp), and any higher roll drops both.
                                                        // When canAttack is false the roll is 0, so only
                                                        // health drops.
                                                        if ((roll = GameScreen.canAttack() ? Images.random(0, 10) : 0) < 5) {
                                                            actor.baseValue = actor.healthDrop();
                                                            actor.sprite.setAnim(11);
                                                            break;
                                                        }
                                                        if (roll < 10) {
                                                            actor.hp = actor.manaDrop();
                                                            actor.sprite.setAnim(12);
                                                            break;
                                                        }
                                                        actor.baseValue = actor.healthDrop();
                                                        actor.hp = actor.manaDrop();
                                                        actor.sprite.setAnim(13);
                                                    }
                                                    break;
                                                }
                                                Backdrop.updateHills((actor.posY >> 16) - GameScreen.viewY);
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(3);
                                                    anim.advance();
                                                    anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                    actor.targetX = GameScreen.hero.posX
                                                            + (actor.posX > GameScreen.hero.posX ? 1 : -1) * (actor.attackRange() << 16);
                                                }
                                                break;
                                            }
                                        case 7:
                                            {
                                                anim.visible = true;
                                                short node;
                                                // Group 7 follows a stage path from node targetId,
                                                // with counter as the distance walked. A node of
                                                // type 0 puts the actor on it and stops.
                                                if ((node = actor.targetId) == -1) {
                                                    anim.setAnim(0);
                                                    actor.group = 0;
                                                    GameScreen.scriptsFrozen = false;
                                                    break;
                                                }
                                                if (GameScreen.stage.nodeType[node] == 0) {
                                                    actor.group = 0;
                                                    GameScreen.scriptsFrozen = false;
                                                    anim.setAnim(0);
                                                    actor.posX = GameScreen.stage.nodeX[node] << 16;
                                                    actor.posY = GameScreen.stage.nodeY[node] << 16;
                                                } else if (pointAlongPath(GameScreen.stage, node, actor.counter)) {
                                                    int nodeChanged = node != nextStep ? 1 : 0;
                                                    short pathSpeed = actor.pathSpeed;
                                                    actor.targetId = nextStep;
                                                    actor.counter = (short) (nextCounter + pathSpeed);
                                                    int tileX;
                                                    // Facing comes from the change in x, so a purely
                                                    // vertical step keeps the old facing.
                                                    if ((tileX = actor.posX >> 16) != pivotX) {
                                                        if (tileX < pivotX) {
                                                            facing = 0;
                                                        } else {
                                                            facing = 1;
                                                        }
                                                    }
                                                    actor.posX = pivotX << 16;
                                                    actor.posY = pivotY << 16;
                                                    if (nodeChanged != 0) {
                                                        int nodeKind;
                                                        if ((nodeKind = GameScreen.stage.nodeFlags[nextStep] & 0x3f) == 0) {
                                                            anim.setAnim(0);
                                                            actor.group = 0;
                                                            GameScreen.scriptsFrozen = false;
                                                        } else if (nodeKind == 2) {
                                                            actor.group = 7;
                                                        } else if (nodeKind == 1) {
                                                            actor.moveMode = 1;
                                                            actor.group = 11;
                                                            GameScreen.scriptsFrozen = false;
                                                            facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            anim.changeAnim(2);
                                                        }
                                                    }
                                                } else {
                                                    // When pointAlongPath fails, the actor is placed on
                                                    // its start node and stops.
                                                    actor.posX = GameScreen.stage.nodeX[node] << 16;
                                                    actor.posY = GameScreen.stage.nodeY[node] << 16;
                                                    anim.setAnim(0);
                                                    actor.group = 0;
                                                    GameScreen.scriptsFrozen = false;
                                                }
                                                anim.facing = facing;
                                                anim.advance();
                                                break;
                                            }
                                        case 8:
                                            // Group 8 is a pickup. It vanishes once hitTimer falls
                                            // below zero, and below 28 it is shown only on even
                                            // values. Touching the hero adds its hp and baseValue,
                                            // capped at maxMana and maxHealth.
                                            actor.hitTimer--;
                                            if (actor.hitTimer < 0) {
                                                actor.group = -1;
                                                break;
                                            }
                                            if (actor.hitTimer < 28) {
                                                anim.visible = (actor.hitTimer & 1) != 1;
                                            }
                                            anim.advance();
                                            if (Spinner.collides(actor.sprite, actor.posX >> 16, actor.posY >> 16, GameScreen.anim, GameScreen.hero.posX >> 16,
                                                    GameScreen.hero.posY >> 16)) {
                                                GameScreen.hero.hp += actor.hp;
                                                if (GameScreen.hero.hp > GameScreen.maxMana) {
                                                    GameScreen.hero.hp = GameScreen.maxMana;
                                                }
                                                GameScreen.hero.baseValue += actor.baseValue;
                                                if (GameScreen.hero.baseValue > GameScreen.maxHealth) {
                                                    GameScreen.hero.baseValue = GameScreen.maxHealth;
                                                }
                                                actor.baseValue = 0;
                                                actor.hp = 0;
                                                actor.group = -1;
                                            }
                                            break;
                                        case 12:
                                            // Group 12 is a teleport. When animation 16 ends the
                                            // actor jumps to targetX and plays 15, after which it
                                            // returns to state 3.
                                            anim.visible = true;
                                            anim.advance();
                                            if (anim.animId == 16) {
                                                if (anim.framesLeft() == -1) {
                                                    actor.posX = actor.targetX;
                                                    anim.setAnim(15);
                                                }
                                                break;
                                            }
                                            if (anim.animId == 15 && anim.framesLeft() == -1) {
                                                actor.group = 3;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // applyAction sets lastAnim to 0 on a flinch. It then times
                                    // the overlay that onUpdate draws, and returns to -1 after the
                                    // length of the overlay's animation 0.
                                    if (actor.lastAnim >= 0) {
                                        actor.lastAnim++;
                                        if (actor.typeId == 4 && bossAnim != null) {
                                            if (actor.lastAnim >= bossAnim.duration(0)) {
                                                actor.lastAnim = -1;
                                                bossAnim.visible = false;
                                            }
                                            break;
                                        }
                                        if (actor.typeId == 13 && extraAnim != null && actor.lastAnim >= extraAnim.duration(0)) {
                                            actor.lastAnim = -1;
                                            extraAnim.visible = false;
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    // Category 3 units: state 2 plays the hit animation once, then
                                    // returns to 0 and moves to the next animation while one
                                    // exists, so each hit changes their look. In state 6 the unit
                                    // disappears when the animation ends.
                                    anim.visible = true;
                                    if (actor.hitTimer > 0) {
                                        actor.hitTimer--;
                                        if (actor.hitTimer == 0) {
                                            actor.lastFrame = -1;
                                        }
                                    }
                                    switch (state) {
                                        case -1:
                                            anim.visible = false;
                                            continue;
                                        case 2:
                                            anim.advance();
                                            if (anim.framesLeft() == -1) {
                                                actor.group = 0;
                                                if (anim.animCount() > anim.animId + 1) {
                                                    anim.changeAnim(anim.animId + 1);
                                                    continue;
                                                }
                                                anim.changeAnim(0);
                                            }
                                            continue;
                                        case 6:
                                            anim.advance();
                                            if (anim.framesLeft() == -1) {
                                                actor.group = -1;
                                            }
                                            continue;
                                        default:
                                            anim.advance();
                                            continue;
                                    }
                                }
                            case 4:
                                anim.visible = false;
                                switch (state) {
                                    case 1:
                                        {
                                            // The launched category 4 actor flies by width per
                                            // tick. It hits with action 3 for 50 every active
                                            // enemy within 48 pixels that is on the stage, left of
                                            // the view's right edge and within 168 pixels of the
                                            // hero horizontally. Stunned enemies count only in
                                            // animation 7.
                                            actor.posX += actor.width;
                                            for (int index = actorCount2 - 1; index >= 0; index--) {
                                                ActorData other;
                                                if ((other = actors2[index]).group != 6 && other.group != 8 && other.group != -1
                                                        && (other.group != 2 || other.sprite.animId == 7) && other != actor
                                                        && other.posX >> 16 <= GameScreen.viewX + GameScreen.mapWidth && other.posX >= 0
                                                        && Math.abs(other.posX - GameScreen.hero.posX) <= 11010048
                                                        && Images.distance(actor.posX >> 16, actor.posY >> 16, other.posX >> 16,
                                                        other.posY >> 16) <= 48) {
                                                    applyAction(other, 3, 50);
                                                }
                                            }
                                            int hitIndex;
                                            // It also wears down an overlapped category 3 unit and
                                            // starts that unit's script. It vanishes once more
                                            // than 168 pixels from the hero.
                                            if (GameScreen.collisionEnabled && (hitIndex = findTargetIn(targetActor, bullets, bulletCount, 0, 1)) != -1) {
                                                bullets[hitIndex].baseValue--;
                                                if (bullets[hitIndex].speed >= 0) {
                                                    resetEntry(typeOf(bullets[hitIndex].speed));
                                                }
                                            }
                                            if ((Math.abs(actor.posX - GameScreen.hero.posX) >> 16) > 168) {
                                                actor.group = -1;
                                                anim.visible = false;
                                                continue;
                                            }
                                            anim.visible = true;
                                            anim.changeAnim(0);
                                            anim.advance();
                                            continue;
                                        }
                                    default:
                                        continue;
                                }
                            case 5:
                                // Category 5 items are handled by stepUnit.
                                stepUnit(actor, anim, state);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Outside a modal dialog, the region under the hero's feet, one pixel above posY,
                // controls the dialog. No region closes it; a region starts its script when no
                // dialog is open.
                if (GameScreen.activeDialog == -1 || GameScreen.dialogSequence != 1) {
                    if ((n = GameScreen.stage.regionAt((GameScreen.hero.posX >> 16) / GameScreen.stage.tileSize, ((GameScreen.hero.posY >> 16) - 1) / GameScreen.stage.tileSize)) < 0) {
                        GameScreen.activeDialog = -1;
                        GameScreen.dialogSequence = 0;
                    } else if (GameScreen.activeDialog == -1) {
                        resetEntry(typeOf(n));
                    }
                }
                // After the actors come input, camera, special move phase, effects, dialog cursor
                // and draw order, in that order, so the camera sees this tick's hero move.
                handleInput(GameScreen.keyAccumulator);
                updateCamera();
                if (actionState != -1) {
                    runState(actionState);
                }
                updateEffects();
                if (GameScreen.dialogCursor > 0) {
                    --GameScreen.dialogCursor;
                }
                if (GameScreen.stage != null) {
                    sortByY(GameScreen.stage.actors);
                }
                // playMode 2 tracks goals from scriptOps triples of goal bit, count and minutes.
                // n10 is minutes, so 1700 ticks give 2. Goal 0 needs the time, 1 needs stats[1]
                // kills, 2 needs the kills within the time, 3 needs the time without damage
                // (stats[2]), and 4 needs the kills without damage.
                if (GameProgress.playMode != 2 || GameScreen.scriptOps == null) break;
                n = GameScreen.scriptOps.length / 3;
                n4 = 0;
                while (n4 < n) {
                    int n6 = n4 * 3;
                    int n7 = GameScreen.scriptOps[n6];
                    if ((GameScreen.achievedBits[1] & 1 << n7) == 0) {
                        int n8 = GameScreen.scriptOps[n6 + 1];
                        int n9 = GameScreen.scriptOps[n6 + 2];
                        int n10 = GameScreen.tutorialStep * 71 / 60000;
                        switch (n7) {
                            case 0: {
                                if (n10 < n9) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 1: {
                                if (GameScreen.stats[1] < n8) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 2: {
                                if (n10 > n9 || GameScreen.stats[1] < n8) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 3: {
                                if (n10 < n9 || GameScreen.stats[2] != 0) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 4: {
                                if (GameScreen.stats[1] < n8 || GameScreen.stats[2] != 0) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                            }
                        }
                    }
                    ++n4;
                }
                break;
            case 5:
                // State 5 is the level end screen. In gameMode 0 it waits for a confirm key,
                // except at level 99, which goes on at once.
                if (GameScreen.gameMode != 0 || !GameScreen.isConfirmKey(GameScreen.currentKey) && GameScreen.arenaLevel != 99) break;
                GameScreen.currentKey = 0;
                GameScreen.keyAccumulator = 0;
                Config.lastLevel = -1;
                GameProgress.levelDone = 0;
                GameProgress.clearLevel();
                Images.fill(GameScreen.stats, 0);
                // With cheats on, any level from 2 up outside playMode 2 ends the run with result
                // 3.
                if (Config.cheatsOn && GameScreen.arenaLevel >= 2 && GameProgress.playMode != 2) {
                    GameScreen.screenState = 0;
                    Config.nextScreen = 2;
                    GameScreen.resultState = 3;
                    return;
                }
                // playMode 1 plays a group's levels in turn. The last one ends with result 1 or 2;
                // otherwise frameIndex moves on and arenaLevel is rebuilt. Example: group lengths
                // 3 and 4, group 1, new frameIndex 2 gives 3 + 2 = 5.
                if (GameProgress.playMode == 1) {
                    if (frameIndex == GameScreen.levelTypes[currentLevel].length - 1) {
                        GameScreen.screenState = 0;
                        Config.nextScreen = 2;
                        if (GameProgress.levelDone != 0) {
                            GameScreen.resultState = 1;
                            return;
                        }
                        GameScreen.resultState = 2;
                        return;
                    }
                    ++frameIndex;
                    n = 0;
                    for (n4 = 0; n4 < GameScreen.levelTypes.length; ++n4) {
                        if (currentLevel == n4) {
                            GameScreen.arenaLevel = n;
                            break;
                        }
                        for (int j = 0; j < GameScreen.levelTypes[n4].length; ++j) {
                            ++n;
                        }
                    }
                    GameScreen.arenaLevel += frameIndex;
                }
                GameProgress.updateProgress();
                // Level 99 ends the run with result 4.
                if (GameScreen.arenaLevel == 99) {
                    GameScreen.screenState = 0;
                    Config.nextScreen = 2;
                    GameScreen.resultState = 4;
                    return;
                }
                // A true result from nextStage returns before currentKey is cleared.
                if (Config.nextStage(0)) {
                    return;
                }
                break;
            default:
                break;
        }
        // Every state that reaches this point consumes the current key.
        GameScreen.currentKey = 0;
    }

    // Moves the view toward its target for the current scroll mode, then clamps it to the map
    // and derives the offsets of the other drawing layers from it.
    private static void updateCamera() {
        // Needs a stage, a hero and a hero sprite. Until loading has set all three, the view keeps
        // its values.
        if (stage != null && hero != null && anim != null) {
            int x = viewX;
            int y = viewY;
            switch (scrollMode) {
                case 0:
                    // hero.width holds the hero's last horizontal step as set by setSize, so extra
                    // is that step in pixels and 0 when the hero stands still.
                    int extra = hero.width >> 16;
                    // Special move 0 sets cheatMode 2 together with animation 9. While that
                    // animation plays, the view leads by the sprite's bound in the facing
                    // direction.
                    if (cheatMode == 2) {
                        if (anim.animId == 9) {
                            cameraY = (hero.posX >> 16) + anim.getBound(0);
                            if (anim.facing == 1) {
                                cameraY = (hero.posX >> 16) + anim.getBound(2) - mapWidth;
                            }
                        } else {
                            // After the animation, the view recentres for the sub-mode 1 or 3
                            // saved in statsLevel, or uses a dead zone between the thirds of the
                            // map. Once it reaches the target, the saved sub-mode returns.
                            if (statsLevel == 1 || statsLevel == 3) {
                                cameraY = (hero.posX >> 16) - Config.screenWidth / 2;
                            } else if (hero.posX >> 16 > viewX + (mapWidth << 1) / 3) {
                                cameraY = (hero.posX >> 16) - (mapWidth << 1) / 3;
                            } else if (hero.posX >> 16 < viewX + mapWidth / 3) {
                                cameraY = (hero.posX >> 16) - mapWidth / 3;
                            }

                            if (x == cameraY) {
                                cheatMode = statsLevel;
                                statsLevel = -1;
                            }
                        }
                    } else if (cheatMode == 1) {
                        // Sub-mode 1 centres the hero and doubles the step when the hero is past
                        // the centre in the facing direction.
                        cameraY = x;
                        if (extra != 0) {
                            cameraY = (hero.posX >> 16) - Config.screenWidth / 2;
                            if (hero.posX >> 16 > viewX + halfWidth + extra && anim.facing == 0 || hero.posX >> 16 < viewX + halfWidth + extra && anim.facing == 1) {
                                extra += extra;
                            }
                        }
                    } else if (cheatMode == 3) {
                        // Sub-mode 3 centres the hero without using the hero's step.
                        cameraY = (hero.posX >> 16) - Config.screenWidth / 2;
                    } else if (cheatMode == 4) {
                        cameraY = x;
                        // Sub-mode 4 places the hero 48 pixels off centre, away from the blocker,
                        // so both stay in view. It never scrolls against the hero's own movement.
                        if (blocker != null) {
                            if (blocker.posX > hero.posX) {
                                cameraY = (hero.posX >> 16) - Config.screenWidth / 2 + 48;
                                if (cameraY - x > 0 && extra < 0) {
                                    cameraY = x;
                                }
                            } else {
                                cameraY = (hero.posX >> 16) - Config.screenWidth / 2 - 48;
                                if (cameraY - x < 0 && extra > 0) {
                                    cameraY = x;
                                }
                            }
                        }
                    } else {
                        // Default: the hero moves freely between one third and two thirds of the
                        // map. Beyond that the view moves by the hero's step, doubled once the
                        // hero is a further step out.
                        cameraY = x;
                        if (extra != 0) {
                            if (anim.facing == 0) {
                                if (hero.posX >> 16 > viewX + mapWidth / 3) {
                                    if (hero.posX >> 16 > viewX + mapWidth / 3 + extra) {
                                        extra += extra;
                                    }
                                    cameraY += extra;
                                }
                            } else if (hero.posX >> 16 < viewX + (mapWidth << 1) / 3) {
                                if (hero.posX >> 16 < viewX + extra + (mapWidth << 1) / 3) {
                                    extra += extra;
                                }
                                cameraY += extra;
                            }
                        }
                    }

                    // menuCursor is the vertical target that keeps the hero centred.
                    menuCursor = (hero.posY >> 16) - Config.screenHeight / 2;
                    int dx = cameraY - x;
                    int dy = menuCursor - y;
                    // A gap of a map width or more is applied at once when the hero is not moving.
                    // Otherwise the view moves by the hero's step, or by at most 24 pixels in
                    // sub-modes 3 and 4 or when the hero stands still. Example: a standing gap of
                    // 100 moves 24 this tick.
                    if (dx != 0 && (Math.abs(dx) < mapWidth || extra != 0)) {
                        if (extra != 0 && cheatMode != 3 && cheatMode != 4) {
                            dx = extra;
                        } else {
                            dx = Images.clamp(dx, -24, 24);
                        }
                    }

                    // Vertical gaps under a map height close at up to 24 pixels per tick; larger
                    // gaps jump at once.
                    if (dy != 0 && Math.abs(dy) < mapHeight) {
                        dy = Images.clamp(dy, -24, 24);
                    }

                    x += dx;
                    y += dy;
                    break;
                case 3:
                    // Scroll mode 3 (op 16) follows the actor with stage index shakeStrength from
                    // the saved point, at cameraStep per axis. Once the view stops moving, frozen
                    // scripts resume.
                    x = targetX - halfWidth;
                    y = targetY - halfHeight;
                    int index;
                    if ((index = findUnitIndex(shakeStrength)) != -1) {
                        int targetPosX = (actors[index].posX >> 16) - halfWidth;
                        int targetPosY = (actors[index].posY >> 16) - halfHeight;
                        int deltaX = targetPosX - x;
                        int deltaY = targetPosY - y;
                        int stepX = Images.clamp(deltaX, -cameraStep, cameraStep);
                        int stepY = Images.clamp(deltaY, -cameraStep, cameraStep);
                        x += stepX;
                        y += stepY;
                        targetX += stepX;
                        targetY += stepY;
                        if (stepX == 0 && stepY == 0) {
                            scriptsFrozen = false;
                        }
                    }
                    break;
                case 4:
                    // Scroll mode 4 (op 18) moves along a stage path from node cameraX, with
                    // pauseTimer as the distance. Entering a node with flag 3 slows the step by 30
                    // percent (at least 1); flag 4 speeds it up by 50 percent. A step of 24
                    // becomes 17 or 36.
                    pauseTimer += cameraStep;
                    if (pointAlongPath(stage, cameraX, pauseTimer)) {
                        boolean changed = cameraX != nextStep;
                        cameraX = nextStep;
                        pauseTimer = nextCounter;
                        x = pivotX - halfWidth;
                        y = pivotY - halfHeight;
                        if (changed) {
                            int flagBits = stage.nodeFlags[cameraX] & 63;
                            int absSpeed = Math.abs(cameraStep);
                            if (flagBits == 3) {
                                cameraStep = absSpeed - Math.max(1, absSpeed * 30 / 100);
                            } else if (flagBits == 4) {
                                cameraStep = absSpeed + Math.max(1, absSpeed * 50 / 100);
                            }
                        }
                    } else {
                        x = pivotX - halfWidth;
                        y = pivotY - halfHeight;
                        // When pointAlongPath returns false, the view stops on the pivot and no
                        // scroll mode stays active.
                        scrollMode = -1;
                        scriptsFrozen = false;
                    }
                    break;
                case 5:
                    // Scroll mode 5 (op 17) eases the view from the focus back to the hero. On
                    // arrival it returns to mode 0, sub-mode 0.
                    int focusScreenX = focusX - halfWidth;
                    int focusScreenY = focusY - halfHeight;
                    int actorX = (hero.posX >> 16) - halfWidth;
                    int actorY = (hero.posY >> 16) - halfHeight;
                    int deltaX = actorX - focusScreenX;
                    int deltaY = actorY - focusScreenY;
                    int stepX = Images.clamp(deltaX, -cameraStep, cameraStep);
                    int stepY = Images.clamp(deltaY, -cameraStep, cameraStep);
                    x = focusScreenX + stepX;
                    y = focusScreenY + stepY;
                    focusX += stepX;
                    focusY += stepY;
                    if (stepX == 0 && stepY == 0) {
                        scriptsFrozen = false;
                        scrollMode = 0;
                        cheatMode = 0;
                    }
            }

            // Keeps the view inside the stage, allowing 24 pixels above its top. The other layers
            // scroll at their own rates: originX at a quarter for frontStage, boxX at half for
            // overlayStage, and spriteX at double.
            viewX = Images.clamp(x, 0, stage.width - mapWidth);
            viewY = Images.clamp(y, -24, stage.height - mapHeight);
            originX = viewX / 4;
            originY = viewY;
            boxX = viewX / 2;
            boxY = viewY;
            spriteX = viewX << 1;
            spriteY = viewY;
        }
    }

    // Positions and speeds are 16.16 fixed point.
    private static void handleInput(int key)
    {
        // Each direction comes from a plain bit or a diagonal bit. 0x40 and 0x80 add to facebit,
        // 0x100 and 0x200 to upbit, 0x40 and 0x100 to leftbit, and 0x80 and 0x200 to rightbit.
        // facebit moves up the screen (negative dY) and upbit moves down.
        int facebit = (key & 0x10) == 0 && (key & 0x40) == 0 && (key & 0x80) == 0 ? 0 : 1;
        int upbit = (key & 0x20) == 0 && (key & 0x100) == 0 && (key & 0x200) == 0 ? 0 : 1;
        int leftbit = (key & 4) == 0 && (key & 0x40) == 0 && (key & 0x100) == 0 ? 0 : 1;
        int rightbit = (key & 8) == 0 && (key & 0x80) == 0 && (key & 0x200) == 0 ? 0 : 1;
        // Attack, special and jump read only the plain bits 2, 0x10 and 0x20, so a diagonal does
        // not trigger them. rollingBit is any plain left or right.
        int attackKeyBit = (key & 2) != 0 ? 1 : 0;
        int specialKeyBit = (key & 0x10) != 0 ? 1 : 0;
        int jumpKeyBit = (key & 0x20) != 0 ? 1 : 0;
        int rollingBit = (key & 4) == 0 && (key & 8) == 0 ? 0 : 1;
        int dX = 0;
        int dY = 0;
        if (actionState != 5)
        {
            GameScreen.anim.reset();
        }
        switch (GameScreen.hero.group)
        {
            case 0:
                // Group 0 is free movement. Attack starts combo animation 3 and counts one attack
                // in stats[6]; inputFlags -1 blocks it.
                if (attackKeyBit != 0 && GameScreen.inputFlags != -1)
                {
                    GameScreen.quitRequested = false;
                    GameScreen.hero.group = 1;
                    GameScreen.anim.queueAnim(3);
                    GameScreen.stats[6]++;
                    SlotCache.use(Images.range(0, 100) < 50 ? 2 : 3);
                    break;
                }
                if (GameScreen.anim.animId != 2)
                {
                    // Pressing toward the other side only turns the hero on that tick. Moving
                    // sideways is 12 pixels per tick (786432), or 8 with a vertical key held.
                    // Vertical movement is 8 pixels, or about 5.3 (349525) on a diagonal.
                    if (leftbit != 0)
                    {
                        if (GameScreen.anim.facing == 0)
                        {
                            GameScreen.anim.facing = 1;
                        }
                        else
                        {
                            dX = -786432;
                            if (facebit != 0 || upbit != 0)
                            {
                                dX = -524288;
                            }
                        }
                    }
                    else if (rightbit != 0)
                    {
                        if (GameScreen.anim.facing == 1)
                        {
                            GameScreen.anim.facing = 0;
                        }
                        else
                        {
                            GameScreen.anim.facing = 0;
                            dX = 786432;
                            if (facebit != 0 || upbit != 0)
                            {
                                dX = 524288;
                            }
                        }
                    }
                    if (facebit != 0)
                    {
                        dY = -524288;
                        if (leftbit == 0 && rightbit == 0)
                        {
                            break;
                        }
                        // slower vertical speed when moving diagonally
                        dY = -349525;
                        break;
                    }
                    if (upbit != 0)
                    {
                        dY = 524288;
                        if (leftbit == 0 && rightbit == 0)
                        {
                            break;
                        }
                        dY = 349525;
                    }
                }
                break;
            case 1:
                // Group 1 is an attack or special move. None of it runs in strike phase 7, where
                // runState moves the sprite.
                if (actionState != 7)
                {
                    // Animation 6 hits every enemy within 108 pixels with action 1 when its timer
                    // reaches 3.
                    if (GameScreen.anim.animId == 6)
                    {
                        if (GameScreen.anim.getTimer() == 3)
                        {
                            applyActionToNearby(GameScreen.hero, 1, 0, 108);
                            SlotCache.use(5);
                        }
                    }
                    else
                    {
                        // Animation 4 is the dash. It turns first, then moves 12 pixels across and
                        // 8 up or down per tick, stops at the view edges and hits within 24 pixels
                        // with action 2 for 35. Within one step of the target it snaps on and
                        // plays 5.
                        if (GameScreen.anim.animId == 4)
                        {
                            if (GameScreen.hero.posX != GameScreen.hero.targetX)
                            {
                                if (GameScreen.hero.posX < GameScreen.hero.targetX)
                                {
                                    if (GameScreen.anim.facing == 1)
                                    {
                                        GameScreen.anim.facing = 0;
                                        break;
                                    }
                                    dX = 786432;
                                }
                                else
                                {
                                    if (GameScreen.anim.facing == 0)
                                    {
                                        GameScreen.anim.facing = 1;
                                        break;
                                    }
                                    dX = -786432;
                                }
                            }
                            if (GameScreen.hero.posY != GameScreen.hero.targetY)
                            {
                                dY = GameScreen.hero.posY < GameScreen.hero.targetY ? 524288 : -524288;
                            }
                            moveWithCollision(dX, dY);
                            // stop the dash at the edges of the view
                            if ((GameScreen.hero.posX >> 16) + GameScreen.anim.getLeft() <= GameScreen.viewX)
                            {
                                GameScreen.hero.targetX = GameScreen.hero.posX;
                            }
                            else if ((GameScreen.hero.posX >> 16) + GameScreen.anim.getRight() >= GameScreen.viewX + GameScreen.mapWidth)
                            {
                                GameScreen.hero.targetX = GameScreen.hero.posX;
                            }
                            applyActionToNearby(GameScreen.hero, 2, 35, 24);
                            if (Math.abs(GameScreen.hero.targetX - GameScreen.hero.posX) <= 786432 && Math.abs(GameScreen.hero.targetY - GameScreen.hero.posY) <= 524288)
                            {
                                GameScreen.hero.posX = GameScreen.hero.targetX;
                                GameScreen.hero.posY = GameScreen.hero.targetY;
                                GameScreen.anim.setAnim(5);
                            }
                            break;
                        }
                        if (GameScreen.anim.animId == 5 && GameScreen.anim.getTimer() == -1)
                        {
                            GameScreen.hero.group = 0;
                        }
                    }
                    if (GameScreen.anim.animId == 9)
                    {
                        // At frame 21 of animation 9 the category 4 actor appears in front of the
                        // hero, roll(2) pixels ahead and half of roll(1) down. It then flies 24
                        // pixels per tick in the facing direction.
                        if (GameScreen.anim.frame == 21 && targetActor != null)
                        {
                            targetActor.group = 1;
                            targetActor.posX = GameScreen.hero.posX;
                            targetActor.sprite.facing = GameScreen.anim.facing;
                            if (GameScreen.anim.facing == 0)
                            {
                                targetActor.posX += GameScreen.anim.roll(2) << 16;
                            }
                            else
                            {
                                targetActor.posX -= GameScreen.anim.roll(2) << 16;
                            }
                            targetActor.posY = GameScreen.hero.posY + (GameScreen.anim.roll(1) / 2 << 16);
                            targetActor.width = GameScreen.anim.facing == 0 ? 1572864 : -1572864;
                            targetActor.sprite.setAnim(0);
                        }
                    }
                    else if (GameScreen.anim.animId == 10)
                    {
                        // When animation 10 ends, animation 11 and phase 4 start the hills effect
                        // 12 pixels left of the hero.
                        if (GameScreen.anim.getTimer() == -1)
                        {
                            GameScreen.anim.setAnim(11);
                            actionState = 4;
                            Backdrop.initHills((GameScreen.hero.posX >> 16) - 12, 0, 24, 0, 8, 1);
                            SlotCache.use(9);
                            break;
                        }
                    }
                    else if (GameScreen.anim.animId == 11)
                    {
                        // Animation 11 costs 40 hp each time its timer is 0 and then hits within
                        // 120 pixels with action 4 for 25. Any input, hp below 40 without godMode,
                        // or the end of the animation stops it.
                        if (GameScreen.anim.getTimer() == 0)
                        {
                            GameScreen.hero.changeHp(-40);
                            applyActionToNearby(GameScreen.hero, 4, 25, 120);
                            SlotCache.use(8);
                            break;
                        }
                        if (attackKeyBit != 0 || upbit != 0 || rightbit != 0 || leftbit != 0 || facebit != 0 || !GameScreen.godMode && GameScreen.hero.hp < 40
                                || GameScreen.anim.getTimer() == -1)
                        {
                            resetState(4);
                            break;
                        }
                    }
                    else
                    {
                        if (GameScreen.anim.animId == 12)
                        {
                            if (actionState != 7)
                            {
                                // When animation 12 ends, 150 hp is paid and phase 5 starts the
                                // rings 24 pixels in front of the hero.
                                if (GameScreen.anim.getTimer() == -1 && actionState != 6 && actionState != 5)
                                {
                                    GameScreen.hero.changeHp(-150);
                                    actionState = 5;
                                    int x = GameScreen.hero.posX >> 16;
                                    int y = GameScreen.hero.posY >> 16;
                                    int xo = GameScreen.anim.facing == 0 ? 24 : -24;
                                    Backdrop.initRings(x - GameScreen.viewX + xo, y - GameScreen.viewY, 48, 24, 24);
                                }
                                // Keys 2 to 10 pick target slots 0 to 8, each slot only once. When
                                // as many have been picked as were marked, Backdrop.frameCount is
                                // set to -77.
                                int num = GameScreen.currentKey - 2;
                                if (num >= 0 && num < markedActors.length && markedActors[num] != null)
                                {
                                    boolean inQueue = false;
                                    for (int i = 0; i < excludedActors.length; i++)
                                    {
                                        if (markedActors[num] == excludedActors[i])
                                        {
                                            inQueue = true;
                                        }
                                    }
                                    if (!inQueue)
                                    {
                                        excludedActors[queueIndex++] = markedActors[num];
                                        if (queueIndex == targetCount)
                                        {
                                            Backdrop.frameCount = -77;
                                        }
                                    }
                                }
                                if (GameScreen.anim.getTimer() == 9)
                                {
                                    SlotCache.use(6);
                                }
                            }
                            break;
                        }
                        if (GameScreen.anim.animId == 13)
                        {
                            if (GameScreen.anim.getTimer() == -1)
                            {
                                // When animation 13 ends it costs 300 hp, resets the chain count
                                // and starts animation 14, which then repeats.
                                GameScreen.hero.changeHp(-300);
                                attempts = 0;
                                Backdrop.initTexture();
                                GameScreen.anim.setAnim(14);
                                break;
                            }
                        }
                        else if (GameScreen.anim.animId == 14)
                        {
                            // At timer 1 in each cycle a rising marker (type 2) is launched from
                            // the hero toward y 0 for four ticks, and phase 8 stops consumeEnergy.
                            // Any input, or the end of the animation after five chain hits,
                            // finishes the move.
                            if (GameScreen.anim.getTimer() == 1)
                            {
                                actionState = 8;
                                spawnProjectile(2, GameScreen.hero.posX >> 16, (GameScreen.hero.posY >> 16) + GameScreen.anim.roll(1), GameScreen.hero.posX >> 16, 0, 2, 0, 4, 0);
                                SlotCache.use(9);
                            }
                            if (attackKeyBit != 0 || upbit != 0 || rightbit != 0 || leftbit != 0 || facebit != 0 || GameScreen.anim.getTimer() == -1 && attempts >= 5)
                            {
                                resetState(8);
                                break;
                            }
                            if (GameScreen.anim.getTimer() == -1)
                            {
                                GameScreen.anim.setAnim(14);
                                break;
                            }
                        }
                        else
                        {
                            // Combo animations 3, 17 and 18 hit the last listed on-screen enemy
                            // they overlap, for 25, 35 or 40. With no such enemy they wear down an
                            // overlapped category 3 unit and start its script.
                            int target;
                            if ((target = findTargetIn(GameScreen.hero, actors2, actorCount2, 0, 1)) != -1)
                            {
                                int hp = 25;
                                if (GameScreen.anim.animId == 17)
                                {
                                    hp = 35;
                                }
                                else if (GameScreen.anim.animId == 18)
                                {
                                    hp = 40;
                                }
                                applyAction(actors2[target], 0, hp);
                            }
                            else
                            {
                                int activeBullet;
                                if ((activeBullet = findTargetIn(GameScreen.hero, bullets, bulletCount, 0, 1)) != -1)
                                {
                                    bullets[activeBullet].baseValue--;
                                    if (bullets[activeBullet].speed >= 0)
                                    {
                                        resetEntry(typeOf(bullets[activeBullet].speed));
                                    }
                                }
                            }
                            // In the second half of a combo animation the player can cancel into
                            // another action: a side key dashes, the jump key starts animation 6,
                            // the special key uses the selected move. Each checks its inputFlags
                            // block bit and hp.
                            if ((GameScreen.anim.animId == 3 || GameScreen.anim.animId == 17 || GameScreen.anim.animId == 18) && GameScreen.anim.getTimer() <= GameScreen.anim.getLength() / 2)
                            {
                                // The dash costs 80 hp and aims 120 pixels ahead. Checking every
                                // 12 pixels, the first unit found shortens the dash so the hero
                                // stops touching that unit.
                                if (rollingBit != 0 && (GameScreen.inputFlags & 0x10) == 0 && (GameScreen.hero.hp >= 80 || GameScreen.godMode))
                                {
                                    GameScreen.hero.changeHp(-80);
                                    GameScreen.stats[6]--;
                                    GameScreen.stats[8]++;
                                    GameScreen.anim.queueAnim(4);
                                    GameScreen.hero.targetX = GameScreen.hero.posX + ((rightbit != 0 ? 120 : -120) << 16);
                                    GameScreen.hero.targetY = GameScreen.hero.posY;
                                    // shorten the dash when a unit is in the way
                                    for (int back = 0; back < 120; back += 12)
                                    {
                                        int blocker;
                                        if ((blocker = findUnitAt(GameScreen.hero, (GameScreen.hero.posX >> 16) + (leftbit != 0 ? -1 : 1) * back, GameScreen.hero.targetY >> 16,
                                                -9, true)) != -1)
                                        {
                                            if (GameScreen.hero.posX < actors[blocker].posX)
                                            {
                                                GameScreen.hero.targetX = actors[blocker].posX - (-actors[blocker].sprite.getLeft() + GameScreen.anim.getRight() + 1 << 16);
                                                break;
                                            }
                                            GameScreen.hero.targetX = actors[blocker].posX + (-GameScreen.anim.getLeft() + actors[blocker].sprite.getRight() + 1 << 16);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                if (jumpKeyBit != 0 && (GameScreen.inputFlags & 8) == 0)
                                {
                                    GameScreen.stats[6]--;
                                    GameScreen.stats[7]++;
                                    GameScreen.anim.queueAnim(6);
                                    break;
                                }
                                if (specialKeyBit != 0 && GameScreen.canAttack())
                                {
                                    // Move 0 costs 40 hp and leads the camera with cheatMode 2,
                                    // saving the old sub-mode in statsLevel. Moves 1, 2 and 3 need
                                    // 40, 150 and 300 hp, which their animations take later.
                                    // godMode skips the hp checks.
                                    switch (bitIndex)
                                    {
                                        case 0:
                                            if ((GameScreen.inputFlags & 0x20) == 0 && (GameScreen.hero.hp >= 40 || GameScreen.godMode))
                                            {
                                                GameScreen.hero.changeHp(-40);
                                                GameScreen.stats[6]--;
                                                GameScreen.stats[9]++;
                                                GameScreen.anim.setAnim(9);
                                                GameScreen.statsLevel = GameScreen.cheatMode;
                                                GameScreen.cheatMode = 2;
                                                SlotCache.use(4);
                                            }
                                            break;
                                        case 1:
                                            if ((GameScreen.inputFlags & 0x40) == 0 && (GameScreen.hero.hp >= 40 || GameScreen.godMode))
                                            {
                                                GameScreen.stats[6]--;
                                                GameScreen.stats[10]++;
                                                GameScreen.anim.setAnim(10);
                                            }
                                            break;
                                        case 2:
                                            if ((GameScreen.inputFlags & 0x80) == 0 && (GameScreen.hero.hp >= 150 || GameScreen.godMode))
                                            {
                                                GameScreen.stats[6]--;
                                                GameScreen.stats[11]++;
                                                GameScreen.anim.setAnim(12);
                                            }
                                            break;
                                        case 3:
                                            if ((GameScreen.inputFlags & 0x100) == 0 && (GameScreen.hero.hp >= 300 || GameScreen.godMode))
                                            {
                                                GameScreen.stats[6]--;
                                                GameScreen.stats[12]++;
                                                GameScreen.anim.setAnim(13);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            // Key 6 or 16 in the second half of animation 3 or 17 queues the next
                            // combo step.
                            if ((GameScreen.currentKey == 6 || GameScreen.currentKey == 16) && (GameScreen.anim.animId == 3 || GameScreen.anim.animId == 17)
                                    && GameScreen.anim.getTimer() <= GameScreen.anim.getLength() / 2)
                            {
                                GameScreen.quitRequested = true;
                            }
                        }
                    }
                    GameScreen.keyAccumulator = 0;
                    // When the animation ends, a queued step chains 3 to 17 and 17 to 18.
                    // Otherwise the hero returns to group 0 unless attack is still held.
                    if (GameScreen.anim.getTimer() == -1)
                    {
                        // chain into the next combo animation
                        if (GameScreen.quitRequested)
                        {
                            GameScreen.quitRequested = false;
                            if (GameScreen.anim.animId == 3)
                            {
                                GameScreen.anim.setAnim(17);
                                break;
                            }
                            if (GameScreen.anim.animId == 17)
                            {
                                GameScreen.anim.setAnim(18);
                                break;
                            }
                        }
                        if (attackKeyBit == 0)
                        {
                            GameScreen.hero.group = 0;
                        }
                    }
                }
                break;
            case 2:
                {
                    short key2;
                    // Group 2 follows a path set by op 33, like a group 7 actor, adding pathSpeed
                    // to the walked distance each tick.
                    if ((key2 = GameScreen.hero.targetId) == -1)
                    {
                        GameScreen.hero.group = 0;
                        GameScreen.anim.setAnim(0);
                        GameScreen.scriptsFrozen = false;
                        return;
                    }
                    if (GameScreen.stage.nodeType[key2] == 0)
                    {
                        GameScreen.hero.group = 0;
                        GameScreen.anim.setAnim(0);
                        GameScreen.scriptsFrozen = false;
                        GameScreen.hero.posX = GameScreen.stage.nodeX[key2] << 16;
                        GameScreen.hero.posY = GameScreen.stage.nodeY[key2] << 16;
                        return;
                    }
                    if (pointAlongPath(GameScreen.stage, key2, GameScreen.hero.counter))
                    {
                        // pathSpeed is read before targetId and counter are overwritten. pivotX
                        // and pivotY are pixels, shifted here into 16.16.
                        short pathSpeed = GameScreen.hero.pathSpeed;
                        GameScreen.hero.targetId = nextStep;
                        GameScreen.hero.counter = (short) (nextCounter + pathSpeed);
                        GameScreen.hero.posX = pivotX << 16;
                        GameScreen.hero.posY = pivotY << 16;
                        return;
                    }
                    GameScreen.hero.posX = pivotX << 16;
                    GameScreen.hero.posY = pivotY << 16;
                    GameScreen.hero.group = 0;
                    GameScreen.anim.setAnim(0);
                    GameScreen.scriptsFrozen = false;
                    return;
                }
            case 3:
                {
                    // Group 3 is a scripted walk set by op 15 or op 24, at 12 pixels across and 8
                    // along y, snapping within one step. Arrival releases frozen scripts.
                    if (GameScreen.hero.posX != GameScreen.hero.targetX)
                    {
                        dX = GameScreen.hero.posX < GameScreen.hero.targetX ? 786432 : -786432;
                    }
                    if (GameScreen.hero.posY != GameScreen.hero.targetY)
                    {
                        dY = GameScreen.hero.posY < GameScreen.hero.targetY ? 524288 : -524288;
                    }
                    moveWithCollision(dX, dY);
                    if (GameScreen.hero.width != 0)
                    {
                        GameScreen.anim.facing = GameScreen.hero.width > 0 ? (byte) 0 : (byte) 1;
                    }
                    if (Math.abs(GameScreen.hero.targetX - GameScreen.hero.posX) < 786432)
                    {
                        GameScreen.hero.posX = GameScreen.hero.targetX;
                    }
                    if (Math.abs(GameScreen.hero.targetY - GameScreen.hero.posY) < 524288)
                    {
                        GameScreen.hero.posY = GameScreen.hero.targetY;
                    }
                    if (GameScreen.hero.posX == GameScreen.hero.targetX && GameScreen.hero.posY == GameScreen.hero.targetY)
                    {
                        GameScreen.hero.posX = GameScreen.hero.targetX;
                        GameScreen.hero.posY = GameScreen.hero.targetY;
                        GameScreen.hero.group = 0;
                        GameScreen.scriptsFrozen = false;
                    }
                    GameScreen.anim.queueAnim(1);
                    return;
                }
            case 4:
                // Group 4 is death. When the animation ends, the time is recorded and counters are
                // added, then the game goes to results in playMode 2 or to state 6 with text 149
                // over image 24.
                if (GameScreen.anim.getTimer() == -1)
                {
                    GameScreen.freeCamera = false;
                    GameScreen.stats[0] = GameScreen.tutorialStep * 71 / 1000;
                    addCounters();
                    GameProgress.clearLevel();
                    if (GameProgress.playMode == 2)
                    {
                        GameScreen.screenState = 10;
                    }
                    else
                    {
                        GameScreen.screenState = 6;
                        GameProgress.messageLines = Menu.wrapText(Config.texts[149], Config.screenWidth - 4, 3);
                        if (Config.images[24] == null)
                        {
                            GameProgress.loadResource("/i2", 24);
                        }
                        GameScreen.anim.facing = 0;
                        Backdrop.initDots(Config.screenWidth / 2 - Config.imageWidth(24) / 2 - 24, 0, Math.min(Config.screenHeight - 30, Config.imageHeight(24) - 24));
                    }
                    GameScreen.setGameMode(1);
                }
                return;
            default:
                break;
        }
        // Only free movement and combo steps reach this move; every state that returned above did
        // its own moving.
        moveWithCollision(dX, dY);

        int dirFlags = GameScreen.hero.width;
        int updown = GameScreen.hero.height;

        int right = dirFlags;
        // In group 0 the idle or walk animation follows the step just taken, unless the hit
        // animation 2 is still playing.
        switch (GameScreen.hero.group)
        {
            case 0:
                if (GameScreen.anim.animId == 2 && GameScreen.anim.getTimer() != -1)
                {
                    break;
                }
                if (right == 0 && updown == 0)
                {
                    GameScreen.anim.queueAnim(0);
                    break;
                }
                GameScreen.anim.queueAnim(1);
                break;
            default:
                break;
        }
        // scrollX counts down the 7 ticks after a hit during which consumeEnergy refuses damage.
        if (GameScreen.scrollX > 0)
        {
            GameScreen.scrollX--;
        }
    }

    private static int tileIndexAt(ActorData actor)
    {
        // Tile value under the actor's position in pixels. Callers test bit 0x100000 of it.
        return GameScreen.stage.getTile(actor.posX >> 16, actor.posY >> 16);
    }

    // Moves the player by (dX, dY), sliding along tiles and units it runs into.
    private static int moveWithCollision(int dX, int dY)
    {
        // A zero move stores a zero step, so the idle animation and the camera see the hero
        // stopped.
        if (dX == 0 && dY == 0)
        {
            GameScreen.hero.setSize(0, 0);
            return -1;
        }
        if (GameScreen.stage == null || GameScreen.hero == null || GameScreen.anim == null)
        {
            return -1;
        }

        // midX and midY are the wanted position clamped by GameScreen. leftToRight is dX, or 0 or
        // 1 from the facing when the move is only vertical.
        int midY = GameScreen.clampY(GameScreen.hero.posY + dY);
        int midX = GameScreen.clampX(GameScreen.hero.posX + dX);
        int leftToRight = dX != 0 ? dX : GameScreen.anim.facing == 0 ? 0 : 1;
        if (dX != 0)
        {
            int result;
            // A sideways move tests the leading edge (3 right, 7 left) against tiles. The low 14
            // bits give the tile index; its column is index % columns. Example: 24 pixel tiles, 10
            // columns, index 37 gives column 7 at x 168, so moving right with right bound 11 stops
            // at 156. The move is then redone with that step.
            if (((result = checkLine(GameScreen.hero, midX >> 16, GameScreen.hero.posY >> 16, dX, leftToRight > 0 ? 3 : 7, 0x00ff0000)) & 0xf0000) != 0)
            {
                int addX = (result & 0x3fff) % GameScreen.stage.columns * GameScreen.stage.tileSize;
                if (dX > 0)
                {
                    addX = addX - (GameScreen.anim.getRight() + 1);
                }
                else
                {
                    addX = addX + (GameScreen.stage.tileSize - GameScreen.anim.getLeft());
                }
                int deltaX = (addX << 16) - GameScreen.hero.posX;
                GameScreen.hero.targetX = GameScreen.hero.posX;
                moveWithCollision(deltaX, dY);
                return -1;
            }
            int who;
            // A blocking unit stops the hero flush against its side. If already touching, the hero
            // tries to slip 8 pixels toward the nearer of the unit's top or bottom, unless that
            // spot is also blocked.
            if ((who = findUnitAt(GameScreen.hero, midX >> 16, GameScreen.hero.posY >> 16, -9, false)) != -1)
            {
                int sx = GameScreen.hero.posX;
                if (dX > 0)
                {
                    sx = actors[who].posX - (-actors[who].sprite.getLeft() + GameScreen.anim.getRight() + 1 << 16);
                }
                else if (dX < 0)
                {
                    sx = actors[who].posX + (actors[who].sprite.getRight() - GameScreen.anim.getLeft() + 1 << 16);
                }
                int stepX;
                if ((stepX = sx - GameScreen.hero.posX) == 0)
                {
                    // already touching: try to slip past above or below the unit
                    int t1 = actors[who].posY - (-actors[who].sprite.getTop() << 16);
                    int t2 = actors[who].posY + (actors[who].sprite.getBottom() << 16);
                    if (Math.abs(GameScreen.hero.posY - t1) >> 16 < Math.abs(GameScreen.hero.posY - t2) >> 16)
                    {
                        dY = -524288;
                    }
                    else
                    {
                        dY = 524288;
                    }
                    int lookLeft = findUnitAt(GameScreen.hero, GameScreen.hero.posX + stepX >> 16, GameScreen.hero.posY + dY >> 16, -9, false);
                    int lookRight = checkLine(GameScreen.hero, GameScreen.hero.posX + stepX >> 16, GameScreen.hero.posY + dY >> 16, stepX, leftToRight > 0 ? 3 : 7, 0x00ff0000);
                    if (lookLeft != -1 || (lookRight & 0xf0000) != 0)
                    {
                        dY = 0;
                    }
                }
                GameScreen.hero.targetX = GameScreen.hero.posX;
                moveWithCollision(stepX, dY);
                return -1;
            }
        }
        // Vertical movement does the same with the top (1) and bottom (5) edges, using the tile
        // row index / columns.
        if (dY != 0)
        {
            int result;
            if (((result = checkLine(GameScreen.hero, midX >> 16, midY >> 16, leftToRight, dY >= 0 ? 5 : 1, 0x00ff0000)) & 0xf0000) != 0)
            {
                new StringBuffer().append(GameScreen.tutorialStep).append("\t\t Y-collision detected hitTile=").append(result).append(" [")
                        .append((result & 0x3fff) % GameScreen.stage.columns).append("][").append((result & 0x3fff) / GameScreen.stage.columns)
                        .append("] leftToRight ").append(leftToRight).toString();
                DebugLog.print();
                int addY = (result & 0x3fff) / GameScreen.stage.columns * GameScreen.stage.tileSize;
                if (dY >= 0)
                {
                    addY = addY - (GameScreen.anim.getBottom() + 1);
                }
                else
                {
                    addY = addY + (GameScreen.stage.tileSize - GameScreen.anim.getTop());
                }
                int deltaY = (addY << 16) - GameScreen.hero.posY;
                GameScreen.hero.targetY = GameScreen.hero.posY;
                moveWithCollision(dX, deltaY);
                return -1;
            }
            int who;
            if ((who = findUnitAt(GameScreen.hero, midX >> 16, midY >> 16, -9, false)) != -1)
            {
                int sy = GameScreen.hero.posY;
                if (dY > 0)
                {
                    sy = actors[who].posY - (-actors[who].sprite.getTop() + GameScreen.anim.getBottom() + 1 << 16);
                }
                else if (dY < 0)
                {
                    sy = actors[who].posY + (actors[who].sprite.getBottom() - GameScreen.anim.getTop() + 1 << 16);
                }
                // If touching a unit vertically with no sideways input, the hero tries a 12 pixel
                // step in the facing direction instead.
                int stepY = sy - GameScreen.hero.posY;
                if (dX == 0 && stepY == 0)
                {
                    // already touching: try to slip past sideways in the facing direction
                    dX = 786432;
                    if (GameScreen.anim.facing == 1)
                    {
                        dX = -dX;
                    }
                    int lookLeft = findUnitAt(GameScreen.hero, GameScreen.hero.posX + dX >> 16, GameScreen.hero.posY + stepY >> 16, -9, false);
                    int lookRight = checkLine(GameScreen.hero, GameScreen.hero.posX + dX >> 16, GameScreen.hero.posY + stepY >> 16, dX, dX > 0 ? 3 : 7, 0x00ff0000);
                    if (lookLeft != -1 || (lookRight & 0xf0000) != 0)
                    {
                        stepY = 0;
                    }
                }
                GameScreen.hero.targetY = GameScreen.hero.posY;
                moveWithCollision(dX, stepY);
                return -1;
            }
        }
        // Only a move that reaches this point stores its step. Each recursive path returns -1
        // after the inner call has stored its own step.
        GameScreen.hero.setSize(dX, dY);
        // On terrainMode 1, walking leaves type 6 footprints lasting 28 ticks on timer values 1
        // and 5, one of them 6 pixels higher than the other.
        if (GameScreen.terrainMode == 1 && (GameScreen.hero.posX != midX || GameScreen.hero.posY != midY) && GameScreen.anim.animId == 1)
        {
            int animType = GameScreen.anim.getTimer();
            if (GameScreen.terrainMode == 4 && (tileIndexAt(GameScreen.hero) & 0x100000) == 0)
            {
                animType = 0;
            }
            if (animType == 1)
            {
                spawnProjectile(6, GameScreen.hero.posX, GameScreen.hero.posY - 393216, GameScreen.hero.posX, GameScreen.hero.posY, 1, 0, 28, GameScreen.anim.facing);
            }
            else if (animType == 5)
            {
                spawnProjectile(6, GameScreen.hero.posX, GameScreen.hero.posY, GameScreen.hero.posX, GameScreen.hero.posY, 1, 1, 28, GameScreen.anim.facing);
            }
        }

        GameScreen.hero.posX = midX;
        GameScreen.hero.posY = midY;
        return 0;
    }

	/**
	 * Uses the player's energy.
	 * @return true if the energy was used, false otherwise.
	 */
	private static boolean consumeEnergy(int amount) {
		// No damage is taken during chain phase 8, while dead, during the 7 tick grace after a
		// hit, or during animation 6.
		if (actionState == 8) {
			return false;
		}

		if (GameScreen.hero.group == 4 ||
				GameScreen.scrollX != 0) {
			return false;
		}

		if (GameScreen.anim.animId == 6) {
			return false;
		}

		if (! GameScreen.infiniteEnergy) {
			GameScreen.hero.baseValue -= amount;
		}
		// stats[2] counts damage taken even with infiniteEnergy. Goals and the group record treat
		// any non-zero value as hurt.
		GameScreen.stats[2] += amount;
		// At zero the hero dies, entering group 4 with animation 7. Otherwise the hit animation 2
		// plays and seven grace ticks start. In both cases any running special move ends.
		if (GameScreen.hero.baseValue <= 0) {
			GameScreen.hero.baseValue = 0;
			GameScreen.stats[4]++;
			GameScreen.hero.group = 4;
			GameScreen.anim.setAnimation(7);
			GameScreen.deathTimer = 0;
			GameScreen.deathState = 1;
			GameScreen.playerDead = true;
			actionState = -1;
		} else {
			GameScreen.scrollX = 7;
			GameScreen.hero.group = 0;
			GameScreen.anim.setAnimation(2);
			actionState = -1;
		}
		return true;
	}

	/**
	 * Applies an attack to an enemy: action selects the reaction animation and damageMask is the
	 * damage. Returns true only when the unit is destroyed, or when a typeId 13 loses health while
	 * in animation 7 or 11.
	 */
	private static boolean applyAction(ActorData unit, int action, int damageMask) {
		// typeId 13 takes no damage below 1000 baseValue or from action 1. Action 3 halves the
		// damage; other actions double it on tiles with bit 0x100000. In animation 7 or 11 it only
		// flashes and loses health.
		if (unit.typeId == 13) {
			if (unit.baseValue < 1000) {
				return false;
			}

			if (action == 1) {
				return false;
			}
			if (action == 3) {
				damageMask /= 2;
			} else {
				damageMask = (tileIndexAt(unit) & 0x100000) != 0 ? damageMask * 2 : damageMask;
			}

			if ((unit.sprite.animId == 7 ||
					unit.sprite.animId == 11) &&
					action != 5 &&
					action != 6) {
				unit.lastAnim = 0;
				unit.baseValue -= damageMask;
				GameScreen.stats[3] += damageMask;
				return true;
			}
		} else {
			switch (unit.typeId) {
			// typeId 14 takes no damage from actions 0 to 2 but still reacts. typeId 15 is hurt
			// only in animation 17 or by actions 9 and 11; action 7 makes it react without damage,
			// and it ignores all other actions.
			case 14:
				if (action < 3) {
					damageMask = 0;
				}
				break;
			case 15:
				if (unit.sprite.animId == 17 ||
						action == 9 ||
						action == 11) {
					break;
				}
				if (action != 7) {
					return false;
				}
				damageMask = 0;
			}
		}

		unit.baseValue -= damageMask;
		GameScreen.stats[3] += damageMask;
		// A destroyed unit counts as a kill in stats[1], plays a defeat animation chosen by the
		// action and enters group 6.
		if (unit.baseValue <= 0) {		// the unit is destroyed
			GameScreen.stats[1]++;
			switch (action) {
			case 2:
				// 1572864 is 24 pixels in 16.16 fixed point
				unit.targetY = unit.posY + (unit.posY > GameScreen.hero.posY ? -1 : 1) * 1572864;
				unit.sprite.facing = (byte) (unit.posX > GameScreen.hero.posX ? 1 : 0);
				unit.targetX = unit.posX + (unit.posX > GameScreen.hero.posX ? 1 : -1) * 1572864;
				unit.sprite.setAnimation(3);
				break;
			case 4:
				unit.sprite.startAnimation(7);
				break;
			case 5:
				unit.sprite.setAnimation(9);
				break;
			case 6:
				unit.sprite.setAnimation(10);
				unit.sprite.updateEnabled = false;
				unit.sprite.update();
				unit.sprite.updateEnabled = true;
				break;
			case 7:
				if (unit.typeId != 15 || unit.sprite.animId == 17) {
					unit.sprite.setAnimation(8);
				} else {
					unit.sprite.setAnimation(15);
				}

				Backdrop.initHills((unit.posX >> 16) - 12, 0, 24, 0, 8, 0);
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				unit.sprite.startAnimation(3);
				break;
			default:
				unit.sprite.facing = (byte) (unit.posX > GameScreen.hero.posX ? 1 : 0);
				unit.sprite.startAnimation(3);
				// The default knock-back aims 48 pixels away from the hero horizontally.
				unit.targetX = unit.posX + (unit.posX > GameScreen.hero.posX ? 2 : -2) * 1572864;
			}

			unit.lastFrame = -1;
			unit.group = 6;
			return true;
		}

		// A surviving typeId 4, 13 or 14 starts its flinch overlay. Unless it is in attack
		// animation 2 or 14, it plays 5 and enters group 2; during those attacks its state is kept
		// and false is returned.
		switch (action) {
		case 0:
		case 3:
		case 8:
		case 9:
			if (unit.typeId != 4 &&
					unit.typeId != 14 &&
					unit.typeId != 13) {
				if (unit.typeId == 15 && unit.sprite.animId == 17) {
					unit.sprite.setAnimation(11);
				} else {
					unit.sprite.setAnimation(5);
				}
				break;
			}
			unit.lastAnim = 0;
			if (unit.sprite.animId != 2 &&
					unit.sprite.animId != 14) {
				unit.sprite.startAnimation(5);
				break;
			}
			// the unit's state is left unchanged
			return false;
		case 1:
			unit.sprite.facing = (byte) (unit.posX > GameScreen.hero.posX ? 1 : 0);
			unit.targetY = unit.posY;
			unit.targetX = unit.posX + (unit.posX > GameScreen.hero.posX ? 2 : -2) * 1572864;
			unit.sprite.setAnimation(3);
			break;
		case 2:
			unit.targetY = unit.posY + (unit.posY > GameScreen.hero.posY ? -1 : 1) * 1572864;
			unit.sprite.facing = (byte) (unit.posX > GameScreen.hero.posX ? 1 : 0);
			unit.targetX = unit.posX + (unit.posX > GameScreen.hero.posX ? 1 : -1) * 1572864;
			unit.sprite.setAnimation(3);
			break;
		case 4:
			unit.sprite.setAnimation(7);
			if (unit.typeId == 13 && (tileIndexAt(unit) & 0x100000) == 0) {
				unit.sprite.setAnimation(5);
			}
			break;
		case 5:
			unit.sprite.setAnimation(9);
			break;
		case 6:
			unit.targetY = unit.posY;
			unit.targetX = unit.posX;
			unit.sprite.setAnimation(10);
			unit.sprite.updateEnabled = false;
			unit.sprite.update();
			unit.sprite.updateEnabled = true;
			break;
		case 7:
			if (unit.typeId == 15 && unit.sprite.animId != 17) {
				unit.sprite.setAnimation(15);
			} else {
				unit.sprite.setAnimation(8);
			}

			Backdrop.initHills((unit.posX >> 16) - 12, 0, 24, 0, 8, 0);
			break;
		case 10:
		case 11:
			unit.sprite.setAnimation(5);
			break;
		}

		// Every other hit that the unit survives ends in reaction state 2.
		unit.group = 2;
		return false;
	}

	/**
	 * Applies an action to every listed actor within range of the given unit.
	 */
	private static boolean applyActionToNearby(ActorData unit, int action, int damageMask,
			int range) {
		// Skips defeated, pickup and hidden units, and stunned units (group 2) unless they are in
		// animation 7 or the damage is 0. range is the pixel distance between positions. The
		// return value is always false.
		for (int under = actorCount2 - 1; under >= 0; under--) {
			ActorData actor = actors2[under];
			if ((actor.group == 6 ||
					actor.group == 8 ||
					actor.group == -1) ||
					(actor.group == 2 &&
							actor.sprite.animId != 7 &&
							damageMask != 0)) {
				continue;
			}

			if ((unit != actor) &&
					Images.distance(unit.posX >> 16, unit.posY >> 16,
					actor.posX >> 16, actor.posY >> 16) <= range) {
				applyAction(actor, action, damageMask);
			}
		}

		return false;
	}

	/**
	 * Moves an object by using the associated mask.
	 */
	private static int moveActor(ActorData unit, int x, int y) {
		// Moves any unit with the same rules as moveWithCollision, but in one pass, without
		// slipping, and cut short at the unit's target.
		if (x == 0 && y == 0) {
			return -1;
		} else if (GameScreen.stage == null || unit == null) {
			return -1;
		}

		int newY = 0;
		int newX = 0;
		int conflictY = 0;
		int conflictX = 0;
		int attackerY = -1;
		int attackerX = -1;
		boolean isAirborne = false;
		// newX and newY are clamped to the stage size. direction is x, or 0 or 1 by facing when
		// the move is only vertical.
		newY = GameScreen.clampToRange(unit.posY + y, GameScreen.stage.height << 16);
		newX = GameScreen.clampValue(unit.posX + x, GameScreen.stage.width << 16);
		int direction = x != 0 ? x : (unit.sprite.facing == 0 ? 0 : 1);
		if (x != 0) {		// move horizontally...
			int dX = 0;

			// ...unless the mask meets a solid tile along the path
			conflictY = checkLine(unit, newX >> 16, unit.posY >> 16, x,
					(direction > 0) ? 3 : 7, 0x00ff0000);
			if ((conflictY & 0xf0000) != 0) {	// obstacle found
				// stick to the tile in the direction of movement
				dX = (conflictY & 0x3fff) % GameScreen.stage.columns * GameScreen.stage.tileSize;
				if (x > 0) {
					dX -= unit.sprite.getRight() + 1;
					newX = dX << 16;
				} else {
					dX += (GameScreen.stage.tileSize - unit.sprite.getLeft());
					newX = dX << 16;
				}

				// x becomes the shortened step, so the unit check below and setSize see it.
				x = newX - unit.posX;
				direction = x != 0 ? x : (unit.sprite.facing == 0 ? 0 : 1);
			}

			// stop against another actor in the way
			attackerY = findUnitAt(unit, newX >> 16, unit.posY >> 16, -9, false);
			if (attackerY != -1) {
				// typeId 4 passes through other units horizontally.
				if (unit.typeId != 4 && x != 0) {
					if (x > 0) {
						newX = actors[attackerY].posX - ((-actors[attackerY].sprite.getLeft() + unit.sprite.getRight() + 1) << 16);
					} else if (x < 0) {
						newX = actors[attackerY].posX + ((actors[attackerY].sprite.getRight() - unit.sprite.getLeft() + 1) << 16);
					}

					x = newX - unit.posX;
				}
			}
		}

		if (y != 0) {		// move vertically...
			int dY = 0;

			// ...just like movement on the X axis
			conflictX = checkLine(unit, newX >> 16, newY >> 16, direction,
					(y < 0) ? 1 : 5, 0x00ff0000);
			if ((conflictX & 0xf0000) != 0) {
				dY = (conflictX & 0x3fff) / GameScreen.stage.columns * GameScreen.stage.tileSize;
				if (y >= 0) {		// downward
					dY -= (unit.sprite.getBottom() + 1);
					newY = dY << 16;
				} else {		// upward
					dY += (GameScreen.stage.tileSize - unit.sprite.getTop());
					newY = dY << 16;
				}

				// A vertical tile hit sets y to 0, so the unit is not pushed further along y this
				// tick.
				y = 0;
			}

			attackerX = findUnitAt(unit, newX >> 16, newY >> 16, -9,
					false);
			if (attackerX != -1) {
				if (unit.typeId != 4) {
					if (y != 0) {
						if (y > 0) {
							newY = actors[attackerX].posY - ((-actors[attackerX].sprite.getTop() + unit.sprite.getBottom() + 1) << 16);
						} else if (y < 0) {
							newY = actors[attackerX].posY + ((-unit.sprite.getTop() + actors[attackerX].sprite.getBottom() + 1) << 16);
						}

						y = newY - unit.posY;
					}

					// With no vertical progress against a unit, the mover steps sideways by
					// movementFlags toward its target's side of that unit. isAirborne then skips
					// the target clamp.
					if (y == 0) {
						int conflictX2 = actors[attackerX].posX +
								(actors[attackerX].sprite.getRight() << 16);
						// step sideways around the blocking actor
						if (unit.targetX > conflictX2) {
							x = unit.movementFlags;
							unit.sprite.facing = 0;
						} else {
							x = -unit.movementFlags;
							unit.sprite.facing = 1;
						}

						newX = unit.posX + x;
						isAirborne = true;
					}
				}
			}
		}

		// stop on reaching the target position
		if (! isAirborne) {
			// Clamps at the target so the unit never overshoots; moving right also sets facing 0.
			if (unit.posY < unit.targetY) {
				if (newY >= unit.targetY) {
					newY = unit.targetY;
					y = 0;
				}
			} else if (unit.posY > unit.targetY) {
				if (newY <= unit.targetY) {
					newY = unit.targetY;
					y = 0;
				}
			}

			if (unit.posX < unit.targetX) {
				if (newX >= unit.targetX) {
					newX = unit.targetX;
					x = 0;
				}

				unit.sprite.facing = 0;
			} else if (unit.posX > unit.targetX) {
				if (newX <= unit.targetX) {
					newX = unit.targetX;
					x = 0;
				}
			}
		}

		// width and height keep the step actually taken; callers read them for facing and the walk
		// animation.
		unit.setSize(x, y);
		unit.posX = newX;
		unit.posY = newY;
		// A charging typeId 13 (baseValue under 1000) that hits a unit knocks it into group 6 with
		// animation 1 and plays 6 itself. Hitting only a tile also plays 6.
		if (unit.typeId == 13 &&
				unit.baseValue < 1000) {
			if (attackerY != -1 || attackerX != -1) {
				unit.sprite.setAnimation(6);
				if (attackerY != -1) {
					actors[attackerY].group = 6;
					actors[attackerY].sprite.setAnimation(1);
				} else {
					actors[attackerX].group = 6;
					actors[attackerX].sprite.setAnimation(1);
				}
			} else if ((conflictX & 0xf0000) != 0 ||
					(conflictY & 0xf0000) != 0) {
				unit.sprite.setAnimation(6);
			}
		}
		return 0;
	}

	/**
	 * Puts the unit into the first free slot whose position beside the
	 * player passes the check.
	 */
	private static boolean claimSlot(ActorData[] slots, ActorData unit) {
		// Example: a bound width of 30 pixels tests spots at +30, -30, +20, +20, -20 and -20
		// pixels from the hero for slots 0 to 5.
		int screenBorders = unit.getBoundWidth() << 16;
		if (slots[0] == null &&
				GameScreen.isInBounds(GameScreen.hero.posX + screenBorders)) {
			// first position on the right
			slots[0] = unit;
			return true;
		} else if (slots[1] == null &&
				GameScreen.isInBounds(GameScreen.hero.posX - screenBorders)) {
			// first position on the left
			slots[1] = unit;
			return true;
		} else if (slots[2] == null &&
				GameScreen.isInBounds(GameScreen.hero.posX + ((screenBorders * 2) / 3))) {
			// second position on the right
			slots[2] = unit;
			return true;
		} else if (slots[3] == null &&
				GameScreen.isInBounds(GameScreen.hero.posX + ((screenBorders * 2) / 3))) {
			// second position on the right
			slots[3] = unit;
			return true;
		} else if (slots[4] == null &&
				GameScreen.isInBounds(GameScreen.hero.posX - ((screenBorders * 2) / 3))) {
			// second position on the left
			slots[4] = unit;
			return true;
		} else if (slots[5] == null &&
				GameScreen.isInBounds(GameScreen.hero.posX - ((screenBorders * 2) / 3))) {
			// second position on the left
			slots[5] = unit;
			return true;
		}

		return false;
	}

	/**
	 * hp cost by move id. Moves 0 and 1 cost 40, move 2 costs 150, move 3 costs 300, and 5 matches
	 * the 80 of the dash in handleInput. Any other id gives Integer.MIN_VALUE.
	 */
	public static int manaCost(int typeId) {
		int n = Integer.MIN_VALUE;
		switch (typeId) {
		case 0:
			n = 40;
			break;
		case 1:
			n = 40;
			break;
		case 2:
			n = 150;
			break;
		case 3:
			n = 300;
			break;
		case 5:
			n = 80;
			break;
		}

		return n;
	}

	private static void registerUnit(ActorData n) {
		if (n == null) {
			return;
		}

		// Creates the sprite and appends the actor. The array holds 64 entries, so a stage may
		// have at most 64 actors.
		n.sprite = n.createSprite();
		actors[actorCount++] = n;
	}

	private static int findUnitIndex(int id) {
		// Scans all 64 entries, not only the first actorCount, and returns the first index whose
		// stageIndex matches, or -1.
		for (int k = 0; k < actors.length; k++) {
			if (actors[k] == null) {
				continue;
			} else if (actors[k].stageIndex == id) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Calculates the next state of an object relative to the player.
	 */
	private static void stepUnit(ActorData unit, Spinner spinner, int action) {
		// Steps category 5 items. In state 0 the item is shown; touching the hero makes a
		// one-frame item vanish and plays animation 1 (group 6) for others, while typeIds 0 and 1
		// fly to the top centre of the view.
		spinner.visible = false;
		switch (action) {
		case 0:
			spinner.visible = true;
			spinner.update();

			if (Spinner.collides(unit.sprite, unit.posX >> 16,
					unit.posY >> 16, GameScreen.anim, GameScreen.hero.posX >> 16,
					GameScreen.hero.posY >> 16)) {
				if (spinner.frameCount() > 1) {
					if (unit.typeId != 1 &&
							unit.typeId != 0) {
						unit.group = 6;
						spinner.setAnimation(1);
					} else {
						// move towards the top center of the view in 14 steps
						unit.group = 1;
						unit.targetX = ((GameScreen.viewX + (Config.screenWidth / 2)) << 16);
						unit.targetY = ((GameScreen.viewY + 2 + unit.sprite.getHeight()) << 16);
						// hitTimer runs from 13 to -1, which gives 14 moves of one fourteenth of
						// the distance each.
						unit.hitTimer = 13;
						unit.width = ((unit.targetX - unit.posX) / 14);
						unit.height = ((unit.targetY - unit.posY) / 14);
					}
				} else {
					unit.group = -1;
				}

				switch (unit.typeId) {
				case 0: {
					int i = 0;
					// typeId 0 takes the first free bonus row, raises maxMana by 100 and refills
					// hp. typeId 1 does the same with rare rows, maxHealth and baseValue. typeId 2
					// only records an unlock. The sound plays even when the table is full.
					while (i < GameProgress.bonusKeys.length) {
						if (GameProgress.bonusKeys[i][0] != 0) {
							i++;
							continue;
						}
						GameScreen.maxMana += 100;
						GameScreen.hero.hp = GameScreen.maxMana;
						// arenaLevel + 1 keeps the stored value non-zero even at level 0, so the
						// slot never reads as free.
						GameProgress.bonusKeys[i][0] = GameScreen.arenaLevel + 1;
						GameProgress.bonusKeys[i][1] = unit.posX;
						break;
					}

					SlotCache.use(11);
					break;
				}
				case 1: {
					int i = 0;
					while (i < GameProgress.rareKeys.length) {
						if (GameProgress.rareKeys[i][0] != 0) {
							i++;
							continue;
						}
						GameScreen.maxHealth += 100;
						GameScreen.hero.baseValue = GameScreen.maxHealth;
						GameProgress.rareKeys[i][0] = GameScreen.arenaLevel + 1;
						GameProgress.rareKeys[i][1] = unit.posX;
						break;
					}

					SlotCache.use(11);
					break;
				}
				case 2:
					for (int j = 0; j < GameProgress.unlockFlags.length; j++) {
						if (GameProgress.unlockFlags[j][0] == 0) {
							GameProgress.unlockFlags[j][0] = GameScreen.arenaLevel + 1;
							GameProgress.unlockFlags[j][1] = unit.posX;
							break;
						}
					}

					SlotCache.use(12);
				}
			}
			break;
		case 1:
			spinner.visible = true;
			spinner.update();
			// State 1 flies the item by its stored step until hitTimer falls below 0.
			unit.hitTimer--;
			unit.posY += unit.height;
			unit.posX += unit.width;
			if (unit.hitTimer < 0) {
				if (spinner.frameCount() > 1) {
					unit.group = 6;
					spinner.setAnimation(1);
				} else {
					unit.group = -1;
				}
			}
			break;
		case 6:
			spinner.visible = true;
			spinner.update();
			// State 6 removes the item when its animation ends.
			if (spinner.nextFrame() == -1) {
				unit.group = -1;
			}
		}
	}

	/**
	 * Checks a segment belonging to the perimeter of the
	 * object's mask.
	 */
	private static int checkLine(ActorData unit, int x, int y, int x2,
			int lineId, int bounds) {
		// Traces one edge of the unit's bounds placed at (x, y): 5 bottom, 1 top, 3 right, 7 left,
		// any other id the diagonal. The sign of x2 gives the trace direction. Callers treat bits
		// 0xf0000 as a hit and the low 14 bits as the tile index.
		int left = x + unit.sprite.getLeft();
		int top = y + unit.sprite.getTop();
		int right = x + unit.sprite.getRight();
		int bottom = y + unit.sprite.getBottom();
		if (lineId == 5) {
			return GameScreen.stage.traceLine(left, bottom, right, bottom, x2 > 0, bounds);
		} else if (lineId == 1) {
			return GameScreen.stage.traceLine(left, top, right, top, x2 > 0, bounds);
		} else if (lineId == 3) {
			return GameScreen.stage.traceLine(right, top, right, bottom, x2 > 0, bounds);
		} else if (lineId == 7) {
			return GameScreen.stage.traceLine(left, top, left, bottom, x2 > 0, bounds);
		}

		return GameScreen.stage.traceLine(left, top, right, bottom, x2 > 0, bounds);
	}

	private static int findUnitAt(ActorData unit, int x, int y, int flags,
			boolean checkSprite) {
		ActorData n = null;
		int left = 0;
		int top = 0;
		for (int k = actorCount - 1; k >= 0; k--) {
			n = actors[k];
			// Only category 3 units block: (1 << category) & ~8 is zero only for category 3.
			// Defeated, pickup and hidden units and the mover itself are skipped; with checkSprite
			// only on-screen units count. Returns the index in actors.
			if ((n.group == 6 ||
					n.group == 8 ||
					n.group == -1) ||
					(((1 << n.category) & (~8)) != 0)) {
				continue;
			} else if (n == unit) {
				continue;
			}

			left = (n.posX >> 16) - GameScreen.viewX;
			top = (n.posY >> 16) - GameScreen.viewY;
			if (checkSprite && ! n.sprite.isOnScreen(left, top, 0, 0, Config.screenWidth,
					Config.screenHeight)) {
				continue;
			}

			if (Spinner.collides(unit.sprite, x, y,
					n.sprite, n.posX >> 16, n.posY >> 16)) {
				return k;
			}
		}
		return -1;
	}

	private static int findTargetIn(ActorData unit, ActorData[] units, int cnt,
			int startY, int endY) {
		ActorData n = null;
		int left = 0;
		int top = 0;
		int objX = unit.posX >> 16;
		int objY = unit.posY >> 16;
		// Searches from the end of the list, so the highest listed unit that is active, on screen
		// and overlapping is returned.
		for (int k = cnt - 1; k >= 0; k--) {
			n = units[k];
			if (n.group == 6 ||
					n.group == 8 ||
					n.group == -1) {
				continue;
			}

			left = (n.posX >> 16) - GameScreen.viewX;
			top = (n.posY >> 16) - GameScreen.viewY;
			if (! n.sprite.isOnScreen(left, top, 0, 0, Config.screenWidth,
					Config.screenHeight)) {
				continue;
			} else if (Spinner.collides(unit.sprite, objX, objY, 0, 1,
					n.sprite, n.posX >> 16, n.posY >> 16)) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Stable insertion sort of the actors by vertical position.
	 */
	private static void sortByY(ActorData[] n) {
		final int MAX_INDEX = n.length;
		// The strict > keeps equal y values in their order, so the drawing order stays steady. The
		// sort reorders stage.actors in place, which is why scripts address actors by stageIndex.
		for (int hole, sorted = 1; sorted < MAX_INDEX; sorted++) {
			hole = sorted;
			ActorData t = n[sorted];
			// find hole for n[sorted]
			while (hole > 0 && n[hole - 1].posY > t.posY) {
				// move hole
				n[hole] = n[hole - 1];
				hole--;
			}
			// n[sorted] is in its desired place
			n[hole] = t;
		}
	}

	/**
	 * Resets the entry with the given index unless it is active,
	 * and counts the call.
	 */
	static final void resetEntry(int id) {
		if (id < 0 || GameScreen.stage == null ||
				GameScreen.stage.scripts == null) {
			return;
		}

		// A restart sets read position 4, the first op, with delay 0 and loop count 0. frameSkip
		// is raised even when the script was already running; it is lowered when a script finishes
		// or op 40 stops it.
		if (! isActive(GameScreen.stage.scripts[id])) {
			GameScreen.stage.scripts[id][0] = 4;
			GameScreen.stage.scripts[id][2] = 0;
			GameScreen.stage.scripts[id][1] = 0;
		}
		GameScreen.frameSkip++;
	}

	/**
	 * Returns true if the vector is present and its first value is positive.
	 */
	private static boolean isActive(short[] vector) {
		if (vector == null || vector[0] <= 0) {
			return false;
		}
		return true;
	}

	private static void runScript(int index) {
		short[] script;
		if ((script = GameScreen.stage.scripts[index]) != null && script[0] > 0) {
			// While a scene freezes scripts, such as a camera move or a walk that is not finished,
			// no script runs.
			if (GameScreen.scriptsFrozen) {
				return;
			}
			/* header: [0] read position, [1] delay, [2] loop count, [3] loop limit; operations start at 4 */
			while (--script[1] == -1) {
				// At the end the loop count rises. With a limit above 0, reaching it stops the
				// script and gives back its frameSkip count; otherwise the script restarts at 4. A
				// limit of 0 repeats forever.
				if (script[0] == script.length) {
					if (++script[2] >= script[3] && script[3] > 0) {
						GameScreen.frameSkip--;
						script[0] = 0;
						return;
					}
					script[0] = 4;
					script[1] = 0;
				}
				// Every op is its code, its delay, then its arguments. The rewinds below subtract
				// exactly that length, so the op repeats on the next tick.
				short op = script[script[0]++];
				script[1] = script[script[0]++];
				switch (op) {
				case 0: /* if */ {
					// Op 0 tests a condition on the actor with stage index unitId. On success the
					// script goes on. On failure it repeats next tick when retry is 1 (rewind 7);
					// otherwise this script ends and failScript starts.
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
							// Region test: the actor's tile, measured half its height above its
							// feet, must be the region whose script id is this script.
							int entry = findIndexById(index);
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
						if (i >= 0 && (dist = Images.distance((actors[i].posX >> 16), (actors[i].posY >> 16),
							(GameScreen.hero.posX >> 16), (GameScreen.hero.posY >> 16))) <= actors[i].sprite.getWidth() + 24) {
							j = 1;
						}
						break;
					case 3: /* has current animation */
						if (i >= 0 && actors[i].sprite.animId == value) {
							j = 1;
						}
						break;
					case 4: /* every listed actor has the state */
						// Condition 4 needs every enemy in state value; -1 also accepts category 2
						// pickups. With no enemies it fails.
						if (actors2 != null) {
							for (int q = actorCount2 - 1; q >= 0; q--) {
								ActorData actor = actors2[q];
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
						if (i >= 0 && actors[i].sprite.facing == value) {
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
					// Success clears lastKey, so a key that met a condition is not used again.
					if (j != 0) {
						GameScreen.lastKey = 0;
						continue;
					}
					/* retry the same check next time */
					if (retry == 1) {
						script[0] -= 7;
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
				case 3: /* wait for a key, showing a dialog meanwhile */ {
					// Op 3 waits for key1 while showing a dialog; for key 6, lastKey 16 or 6 also
					// counts. Until then it rewinds 5 to repeat. All key fields are cleared either
					// way.
					short key1 = script[script[0]++];
					short dialogId = script[script[0]++];
					short dialogLine = script[script[0]++];
					int j = GameScreen.currentKey == key1 ? 1 : 0;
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
						script[0] -= 5; /* repeat this op */
					}
					GameScreen.currentKey = 0;
					GameScreen.keyAccumulator = 0;
					GameScreen.lastKey = 0;
					continue;
				}
				case 4: /* wait for a key */ {
					// Op 4 waits for a key without a dialog and closes the popup when the key
					// arrives.
					short key = script[script[0]++];
					int j = GameScreen.currentKey == key ? 1 : 0;
					if (key == 6
						&& (GameScreen.lastKey == 16 || GameScreen.lastKey == 6)) {
						j = 1;
					}
					if (j != 0) {
						GameProgress.activePopup = null;
					} else
						script[0] -= 3;
					continue;
				}
				case 28:
					// Op 28 is skipped together with its three arguments.
					script[0] += 3;
					continue;
				case 29: /* jump to another script when the actor collides */ {
					// Op 29 ends this script and starts failGoto when actor unitA, taken directly
					// as an index in actors, collides with unitB, or when either id is negative.
					short unitA = script[script[0]++];
					short unitB = script[script[0]++];
					short failGoto = script[script[0]++];
					int result = 0;
					if (unitA >= 0 && unitB >= 0) {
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
					// Op 5 replaces the delay with its argument.
					script[1] = script[script[0]++];
					continue;
				}
				case 40: /* stop a script */ {
					// Op 40 stops another running script and gives back its frameSkip count.
					short target = script[script[0]++];
					if ((target >= 0) && (GameScreen.stage != null)
						&& (GameScreen.stage.scripts != null)
						&& isActive(GameScreen.stage.scripts[target])) {
						GameScreen.frameSkip--;
						GameScreen.stage.scripts[target][0] = 0;
					}
					continue;
				}
				case 41: /* set input flags */ {
					// Op 41 blocks moves: bits 5 to 8 block moves 0 to 3. bitIndex moves to the
					// next unblocked move within five tries, else becomes -1. Example: bits 5 and
					// 6 set with move 0 selected gives move 2.
					short bitMask = script[script[0]++];
					GameScreen.inputFlags |= bitMask;
					int q;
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
					// Camera ops take a speed as a percent of 24 pixels, so 50 gives 12 per tick;
					// 0 or less gives 24. Op 16 starts mode 3 from the current centre and freezes
					// scripts until it arrives.
					shakeStrength = script[script[0]++];
					GameScreen.scrollMode = 3;
					GameScreen.cameraStep = script[script[0]++];
					if(GameScreen.cameraStep <= 0){
						GameScreen.cameraStep = 24;
					}else{
						GameScreen.cameraStep = (24 * GameScreen.cameraStep)/ 100;
					}
					targetX = GameScreen.viewX + GameScreen.halfWidth;
					targetY = GameScreen.viewY + GameScreen.halfHeight;
					GameScreen.scriptsFrozen = true;
					continue;
				}
				case 42: /* pick camera mode by hero direction */ {
					// Op 42 chooses scroll mode 1 when the hero faces the given direction,
					// otherwise mode 0 with sub-mode 1.
					short direction = script[script[0]++];
					if (GameScreen.anim.facing == direction) {
						GameScreen.scrollMode = 1;
						GameScreen.cheatMode = 0;
						continue;
					}
					GameScreen.scrollMode = 0;
					GameScreen.cheatMode = 1;
					continue;
				}
				case 17: /* camera effect 5, stopped by a speed of 0 */ {
					// Op 17 starts mode 5 from the current centre. A speed of 0 or less instead
					// returns at once to mode 0.
					GameScreen.cameraStep = script[script[0]++];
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
					// Op 18 starts mode 4 along the path from node cameraX and freezes scripts.
					GameScreen.scrollMode = 4;
					GameScreen.pauseTimer = 0;
					GameScreen.cameraX = script[script[0]++];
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
					// Op 8 starts another script; playMode 2 counts these calls in stats[13].
					short scriptId = script[script[0]++];
					if (GameProgress.playMode == 2) {
						GameScreen.stats[13]++;
					}
					resetEntry(scriptId);
					continue;
				}
				case 7: /* goto next level */ {
					// Op 7 ends the level: p is the next level and lastPage a story page. It
					// records the time and counters (not in practice mode), the group record and
					// progress, then saves.
					int p = script[script[0]++];
					lastPage = script[script[0]++];
					if (Config.cheatsOn
						&& GameScreen.arenaLevel == 2) {
						GameScreen.screenState = 0;
						Config.nextScreen = 2;
						GameScreen.resultState = 3;
						return;
					}
					if (!GameScreen.practiceMode) {
						GameScreen.stats[0] = (71 * GameScreen.tutorialStep) / 1000;
						addCounters();
					}
					if (GameProgress.playMode == 2) {
						GameProgress.progressFlags[6][0] = 1;
						GameScreen.screenState = 10;
						return;
					}
					if (GameScreen.arenaLevel < 100) {
						if (GameScreen.levelRecords[currentLevel][1] == 0) {
							if (GameScreen.stats[2] != 0) {
								GameScreen.levelRecords[currentLevel][1] = 1;
							} else if (frameIndex == GameScreen.levelTypes[currentLevel].length - 1) {
								GameScreen.levelRecords[currentLevel][1] = 2;
								GameProgress.unlockMask |= 4;
							}
						}
						Config.storage.flush(6);
					}
					// With setting 4 off, a next level in the tutorial range 100 to 199 is
					// replaced by the level after the current one.
					if (Config.settings[4] == 0 && p >= 100 && p < 200) {
						p = (GameScreen.arenaLevel + 1);
					}
					// In playMode 0, finishing the highest level reached adds the stage's category
					// 5 items to the group record and moves highestLevel forward.
					if (GameProgress.playMode == 0) {
						if (GameScreen.arenaLevel < 100
							&& GameScreen.arenaLevel >= GameProgress.highestLevel) {
							for (int q = 0; q < GameScreen.stage.actors.length; q++) {
								if (GameScreen.stage.actors[q] != null && GameScreen.stage.actors[q].category == 5) {
									GameScreen.levelRecords[currentLevel][2]++;
								}
							}
						}
						GameProgress.lastLevel = p;
						if (p < 100 && GameProgress.lastLevel > GameProgress.highestLevel) {
							GameProgress.highestLevel = GameProgress.lastLevel;
						}
					}
					GameScreen.arenaLevel = p;
					GameProgress.save();
					fadeLevel = 0;
					GameProgress.activePopup = null;
					// A story page unloads the level first (actors, effects, stage caches and
					// sprites), so onTick finds no hero and skips actor updates.
					if (lastPage > 0 && GameProgress.playMode == 0) {
						resetEntities();
						resetEffects();
						GameProgress.clearSlot(1);
						GameProgress.clearSlot(2);
						Stage.unloadAll();
						if (GameScreen.stage != null) {
							Stage pa;
							(pa = GameScreen.stage).cache = null;
						}
						if (GameScreen.bgStage != null) {
							Stage pa;
							(pa = GameScreen.bgStage).cache = null;
						}
						if (GameScreen.frontStage != null) {
							Stage pa;
							(pa = GameScreen.frontStage).cache = null;
						}
						GameScreen.anim = null;
						GameScreen.hero = null;
						Spinner.releaseAll();
						DataReader dis = null;
						// When the page resource is missing, the level end screen follows instead.
						if ((dis = SystemUtil.openResource("/st"
							+ lastPage)) == null) {
							lastPage = -1;
							GameScreen.screenState = 5;
							continue;
						} else {
							// Resource layout: page image, sprite set byte, path colour int, page
							// count byte, then a byte and a short that are skipped. Each page has
							// a point count short and that many shorts, an entry count byte, a
							// skipped short, and entries of sprite byte, x and y shorts, text byte
							// and option count short.
							GameScreen.mapOffsetX = SystemUtil.getScreenHeight() - 30;
							Config.images[19] = Images.load(dis);
							lastDelta = (short) dis.readByte();
							shadowColor = dis.readInt();
							byte aniCount = (byte) dis.readByte();
							dis.readByte();
							dis.readShort();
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
									// Each option starts with an id byte. Option 0 carries the
									// alignment byte; for other ids nothing further is read.
									for (int j = 0; j < frameCount; j++) {
										byte option;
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
							downMover = new Spinner(Spinner.spriteSet[lastDelta]);
							downMover.visible = true;
						}
						GameScreen.screenState = 11;
						GameScreen2 screen = instance;
						pageIndex = 0;
						entryIndex = 0;
						screen.textAlignment = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 4];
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
						// The image offset may range from mapWidth minus the image width up to the
						// image width. A smaller image is centred and fixed on that axis; on y, 30
						// pixels are left for the button bar.
						screen.minCameraX = GameScreen.mapWidth - Config.images[19].image.getWidth();
						screen.minCameraY = GameScreen.mapOffsetX - Config.images[19].image.getHeight();
						cameraSpeed = 16;
						screen.maxCameraX = Config.images[19].image.getWidth();
						screen.maxCameraY = Config.images[19].image.getHeight();
						screen.cameraX2 = 0;
						screen.offsetX = 0;
						screen.cameraY2 = 0;
						screen.offsetY = 0;
						if (GameScreen.mapWidth > Config.images[19].image.getWidth()) {
							screen.offsetX = (GameScreen.mapWidth - Config.images[19].image.getWidth()) >> 1;
							screen.cameraX2 = screen.offsetX;
							screen.minCameraX = screen.cameraX2;
						}
						if (GameScreen.mapHeight - 30 > Config.images[19].image.getHeight()) {
							screen.offsetY = (GameScreen.mapHeight - 30 - Config.images[19].image.getHeight()) >> 1;
							screen.cameraY2 = screen.offsetY;
							screen.minCameraY = screen.cameraY2;
						}
						short spriteId = pathData[(pageIndex << 1) + 1][entryIndex * 5];
						if (spriteId >= 0) {
							downMover.setAnimation(spriteId);
							downMover.restart();
							downMover.x = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 1];
							downMover.y = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 2];
							if (downMover.y + downMover.getHeight() > GameScreen.mapHeight - 30) {
								downMover.y = GameScreen.mapHeight - 30 - (downMover.getHeight() / 2);
							}
							downMover.facing = 0;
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
					// Ops 33 and 36 send actor id along the path from node subType at maxMove, a
					// percent of 24 pixels; alignPos 1 freezes scripts until it arrives. The hero
					// defaults to 12 pixels, others to movementFlags in pixels. Op 36 also resets
					// the actor first.
					short id = script[script[0]++];
					short subType = script[script[0]++];
					short alignPos = script[script[0]++];
					GameScreen.scriptsFrozen = (alignPos == 1);
					short maxMove = (short) ((script[script[0]++] * 24) / 100);
					int cPos;
					if (GameScreen.stage != null
						&& (cPos = findUnitIndex(id)) >= 0) {
						if (actors[cPos] == GameScreen.hero) {
							if (maxMove > 0) {
								GameScreen.hero.pathSpeed = maxMove;
							} else {
								GameScreen.hero.pathSpeed = 12;
							}
							GameScreen.hero.group = 2;
							GameScreen.anim.setPlayMode(1);
							GameScreen.hero.targetId = subType;
							GameScreen.hero.counter = 0;
							continue;
						}
						if (op == 36) {
							actors[cPos].setDefaults(0, 0);
						}
						actors[cPos].group = 7;
						actors[cPos].sprite.setPlayMode(1);
						actors[cPos].sprite.restart();
						if (maxMove > 0) {
							actors[cPos].pathSpeed = maxMove;
						} else {
							actors[cPos].pathSpeed = (short) (actors[cPos].movementFlags >> 16);
						}
						actors[cPos].targetId = subType;
						actors[cPos].counter = 0;
					}
					continue;
				}
				case 37: /* set an actor property */ {
					// Op 37 sets one actor property. State 3 is refused for a defeated, hidden or
					// pickup enemy, and setting the hero to 0 first ends any running special move.
					short id = script[script[0]++];
					short option = script[script[0]++];
					short value = script[script[0]++];
					int z;
					if (GameScreen.stage != null
						&& (z = findUnitIndex(id)) >= 0) {
						switch (option) {
							case 0: /* state */
								if (actors[z].category == 2
									&& value == 3
									&& (actors[z].group == 6
									|| actors[z].group == -1 || actors[z].group == 8)) {
									continue;
								}
								if (actors[z] == GameScreen.hero && value == 0 && actionState != -1) {
									resetState(actionState);
								}
								actors[z].group = (byte) value;
								continue;
							case 1:
								actors[z].baseValue = value;
								continue;
							case 2: /* x position */
								actors[z].posX = (int) (value << 16);
								continue;
							case 3: /* y position */
								actors[z].posY = (int) (value << 16);
								continue;
							case 4:
								actors[z].behaviorParam = (byte) value;
								continue;
							case 5:
								actors[z].typeId = value;
								continue;
							case 7: /* message text */
								// Option 7 shows a text bubble wrapped with width 92, kept for 42
								// ticks per line through hitTimer. A negative value only hides it.
								actors[z].lastFrame = value;
								if (value >= 0) {
									actors[z].messageLines = Menu.wrapText(
										Config.texts[value],
										92, 5);
									if (actors[z].messageLines != null) {
										actors[z].hitTimer = actors[z].messageLines.length * 42;
									}
								}
								continue;
							case 6:
								actors[z].speed = value;
								continue;
							// The player's baseValue is capped at maxHealth.
							case 9:
								actors[z].baseValue += value;
								if (actors[z] == GameScreen.hero
									&& GameScreen.hero.baseValue > GameScreen.maxHealth) {
									GameScreen.hero.baseValue = GameScreen.maxHealth;
								}
								continue;
							// The player's hp is capped at maxMana.
							case 10:
								actors[z].hp += value;
								if (actors[z] == GameScreen.hero
									&& actors[z].hp > GameScreen.maxMana) {
									actors[z].hp = GameScreen.maxMana;
								}
								continue;
							default:
								break;
						}
					}
					continue;
				}
				case 19: /* lock script events */{
					// Op 19 locks a region's events; op 20 below unlocks them.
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
					// Op 22 shows a dialog; mode 1 also unlocks this script's own region.
					short dialogId = script[script[0]++];
					short dialogLine = script[script[0]++];
					short mode;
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
					// Op 23 sets the scroll mode and sub-mode directly.
					int p = script[script[0]++];
					GameScreen.scrollMode = p;
					p = script[script[0]++];
					GameScreen.cheatMode = p;
					continue;
				}
				case 39: /* jump to another script unless a random roll passes */ {
					// Op 39 goes on when a roll from 0 to 100 is at most chance; otherwise it ends
					// this script and starts failScript.
					short chance = script[script[0]++];
					short failScript = script[script[0]++];
					int c2 = 0;
					int roll;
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
					// Op 13 hides an actor (group -1) and op 14 makes it idle (group 0).
					short unitId = script[script[0]++];
					int cPos;
					if (GameScreen.stage != null
						&& (cPos = findUnitIndex(unitId)) >= 0) {
						actors[cPos].group = (byte) (op == 13 ? -1 : 0);
					}
					continue;
				}
				case 27: /* jump to another script unless the scroll mode matches */ {
					// Op 27 ends this script and starts failScript unless the scroll mode equals
					// c2.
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
					// Op 38 ends this script and starts failScript unless the actor stands in the
					// given region.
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
					// Op 15 walks an actor to a tile given in tile units. The hero uses group 3,
					// others group 1 with animation 1; defeated units are left alone.
					short unitId = script[script[0]++];
					if (GameScreen.stage != null) {
						int cX = script[script[0]++] * GameScreen.stage.tileSize;
						int cY = script[script[0]++] * GameScreen.stage.tileSize;
						int entry = findIndexById(index);
						GameScreen.stage.setLocked(entry, false);
						short freeze;
						GameScreen.scriptsFrozen = ((freeze = script[script[0]++]) == 1);
						int pos;
						if ((pos = findUnitIndex(unitId)) >= 0
							&& actors[pos].group != 6) {
							if (actors[pos] == GameScreen.hero) {
								actors[pos].group = 3;
							} else {
								actors[pos].group = 1;
								actors[pos].sprite.setAnimation(1);
							}
							actors[pos].targetX = cX << 16;
							actors[pos].targetY = cY << 16;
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
						actors[pos].sprite.facing = c2;
					}
					continue;
				}
				case 24: /* move an actor relative to another */ {
					// Op 24 walks moverId to anchorId's position plus an offset given in 24 pixel
					// units.
					short moverId = script[script[0]++];
					short anchorId = script[script[0]++];
					int cX = script[script[0]++] * 24;
					int cY = script[script[0]++] * 24;
					short freeze = script[script[0]++];
					GameScreen.scriptsFrozen = (freeze == 1);
					int pos;
					int num;
					if ((pos = findUnitIndex(moverId)) >= 0
						&& (num = findUnitIndex(anchorId)) >= 0
						&& actors[pos].group != 6) {
						if (actors[pos] == GameScreen.hero) {
							actors[pos].group = 3;
						} else {
							actors[pos].group = 1;
							actors[pos].sprite.setAnimation(1);
						}
						actors[pos].targetX = actors[num].posX + (cX << 16);
						actors[pos].targetY = (int) (actors[num].posY
							+ (cY << 16));
					}
					continue;
				}
				case 26: {
					// Op 26 sets camMinX and camMinY from its two arguments.
					int c2 = script[script[0]++];
					GameScreen.camMinX = c2;
					c2 = script[script[0]++];
					GameScreen.camMinY = c2;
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
					// Op 9 fades out into state 3 at 40 / 10 = 4 per tick, which takes ten ticks.
					// Op 10 fades back into play from -40.
					fadeLevel = 40;
					fadeRate = 40;
					GameScreen.screenState = 3;
					continue;
				case 10:
					fadeLevel = -40;
					GameScreen.screenState = 1;
					continue;
				case 11:
					// Op 11 clears keys and the state timer, then leaves through setState(0)
					// toward nextState.
					GameScreen.nextState = script[script[0]++];
					GameScreen.currentKey = 0;
					GameScreen.keyAccumulator = 0;
					GameScreen.lastKey = 0;
					GameScreen.stateTimer = 0;
					GameScreen.setState(0);
					continue;
				case 43: /* jump to another script unless a counter has the value */ {
					// Op 43 compares stats[counterIndex] with expected. With retry 1, a mismatch
					// rewinds 6 to test again next tick.
					short counterIndex = script[script[0]++];
					short expected = script[script[0]++];
					short retry = script[script[0]++];
					short failScript = script[script[0]++];
					int j = 0;
					if (GameScreen.stats[counterIndex] == expected) {
						j = 1;
					}
					if (j == 0) {
						if (retry == 1) {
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

  private static void resetEntities() {
    // Empties the three lists and releases the sprite set of each stage actor whose set is still
    // loaded, then purges.
    actorCount = 0;
    actorCount2 = 0;
    bulletCount = 0;
    if (stage != null) {
      ActorData actors[] = stage.actors;
      for (int i = 0; i < actors.length; i++) {
        ActorData actor;
        if ((actor = actors[i]).sprite != null
        	&& Spinner.spriteSet[actor.sprite.resourceId] != null) {
          Spinner.release(actor.sprite.resourceId);
        }
      }
    }
    Spinner.purge();
  }
  
  /**
   * Move the cursor forward or backward.
   */
  private void moveCursor(boolean forward) {
    // Forward goes to the next entry, then to the next page. At the last entry it stays, and it
    // leaves the page when the key was 16, 6, 7, 18 or 9; key 20 only stays there. Backward stops
    // at the first entry of the first page.
    if (forward) {
      if (++entryIndex >= (pathData[(pageIndex << 1) + 1]).length / 5) {
        if (++pageIndex > (pathData.length >> 1) - 1) {
          pageIndex = (pathData.length >> 1) - 1;
          entryIndex = (pathData[(pageIndex << 1) + 1]).length / 5 - 1;
          if (currentKey == 15) {
            return;
          }
          if (currentKey == 16 || currentKey == 6 || currentKey == 7 || currentKey == 18
              || currentKey == 9) {
            resetLevel();
            return;
          }
        } else {
          entryIndex = 0;
        }
      }

    } else {
      if (entryIndex == 0) {
        if (--pageIndex < 0) {
          pageIndex = 0;
          entryIndex = 0;
        } else {
          entryIndex = pathData[(pageIndex << 1) + 1].length / 5 - 1;
        }
      } else {
        entryIndex--;
      }
    }

    // The scroll target is the negated start point, which brings that point to the top left.
    offsetX = -pathData[pageIndex << 1][1];
    offsetY = -pathData[pageIndex << 1][2];
    short animationId;
    // An entry with a negative sprite id hides both the sprite and the dialog.
    if ((animationId = pathData[(pageIndex << 1) + 1][entryIndex * 5]) >= 0) {
      downMover.visible = true;
      downMover.setAnimation(animationId);
      downMover.reset();
      downMover.x = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 1];

      downMover.y = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 2];

      short messageNum = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 3];
      textAlignment = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 4];
      if (textAlignment == -1) {
        if (pathData[pageIndex << 1][2] > (mapOffsetX << 1) / 3) {
          textAlignment = 0;
        } else {
          if (pathData[pageIndex << 1][2] >= mapOffsetX / 3) {
            textAlignment = 0;
          } else {
            textAlignment = 2;
          }
        }
      }
      openPage(messageNum, textAlignment);
    } else {
      downMover.visible = false;
      messageIndex = -1;
      return;
    }
    
  }

  /**
   * Leaves the path screen and releases its resources.
   */
  private final void resetLevel() {
    // Frees the page image, the page data and the sprite set, clears the keys and goes to state 5.
    Config.images[19] = null;
    pathData = null;
    Spinner.release(lastDelta);
    Spinner.purge();
    downMover = null;
    keyAccumulator = currentKey = 0;
    lastPage = -1;
    screenState = 5;
  }

  /**
   * Opens the dialog box for the given message and alignment.
   */
  private static void openPage(int messageNum, int textAlignment_) {
    // Text 0 and indexes out of range are ignored, and the previous dialog settings stay.
    if ((messageNum <= 0) || (messageNum >= Config.texts.length)
        || (Config.texts[messageNum]) == null) {
      return;
    }
    messageIndex = messageNum;
    dialogLineHeightMode = 2;
    dialogLineHeight = Text.lineHeight(2);
    dialogFontId = 9;
    // The box is screenWidth - 4 wide and the text wraps 7 pixels narrower. dialogTextX holds the
    // box width and dialogTextY the text's x, 7 pixels in from the box's left edge.
    dialogRight = (dialogTextX = Config.screenWidth - 4) - 7;
    dialogIcon = -1;
    dialogPending = 0;
    if (messages[messageNum] == null) {
      messages[messageNum] = Menu.wrapText(
          Config.texts[messageNum], dialogRight, dialogLineHeightMode);
    }
    // The height fits all lines plus 12, capped at screenHeight - 46. Example: 4 lines of 14
    // pixels give 68. Only the lines that fit are visible at once.
    dialogHeight = Math.min(messages[messageNum].length * dialogLineHeight
        + 12, Config.screenHeight - 30 - 16);
    dialogVisibleLines = Math.min(messages[messageNum].length, dialogHeight / dialogLineHeight);
    dialogScroll = 0;
    dialogLeft = (Config.screenWidth - dialogTextX) / 2;
    dialogTop = 2;
    // Alignment 2 puts the box just above the 30 pixel bar, 1 at mid height, anything else 2
    // pixels from the top.
    if (textAlignment_ == 2) {
      dialogTop = Config.screenHeight - 30 - 2 - dialogHeight;
    } else {
      if (textAlignment_ == 1) {
        dialogTop = (Config.screenHeight - 30 - 2) / 2;
      }
    }
    dialogTop = Math.max(2, dialogTop);
    dialogTextY = dialogLeft + 7;
  }

  /**
   * Draws the open dialog box and its visible lines.
   */
  private static void drawPageText() {
    if (messageIndex == -1 || gameMode != 0) {
      return;
    }
    Painter renderer;
    (renderer = SystemUtil.getRenderer()).setClip(0, 0, Config.screenWidth,
        Config.screenHeight);
    // Lines are bottom-aligned inside the box, 8 pixels above its lower edge.
    int y = dialogTop + (dialogHeight - dialogVisibleLines * dialogLineHeight)
        - 6 - 2;
    drawDialogBox(dialogLeft, dialogTop, dialogTextX,
    				dialogHeight, dialogFontId, true);
    // An icon sits on the box's top edge. It comes from image 10, or is text 175 + icon when that
    // image is missing.
    if (dialogIcon >= 0) {
      if (Config.images[10] != null) {
        Images.drawTile(Config.images[10], dialogTextY, dialogTop
            - Config.imageHeight(10), 7, 1, dialogIcon, 0);
      } else {
        Text.draw(3, Config.texts[175
            + dialogIcon], dialogTextY, dialogTop, 36);
      }
    }
    renderer.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    if (messageIndex != -1) {
      // Drawing starts at dialogScroll, which onTick advances by a page of lines on confirm.
      for (int iii = 0; iii < dialogVisibleLines; iii++) {
        if (dialogScroll + iii >= messages[messageIndex].length) {
          break;
        }
        Text.draw(dialogLineHeightMode,
        					messages[messageIndex][dialogScroll + iii],
        						dialogTextY, y, 20);
        y += dialogLineHeight;
      }
    }
  }

  public static void drawEntities() {
    // Draws message bubbles for actors with lastFrame set (op 37 option 7), below their sprites,
    // in the play and fade states.
    if (screenState == 1 || screenState == 3) {
      Painter renderer;
      (renderer = SystemUtil.getRenderer()).setClip(0, 0,
      				Config.screenWidth, Config.screenHeight);
      if (stage != null) {
        int iii = stage.actors.length;
        for (int jjj = 0; jjj < iii; jjj++) {
          ActorData actor;
          if ((actor = stage.actors[jjj]).lastFrame != -1) {
            Spinner sprite = actor.sprite;
            int centerX = (actor.posX >> 16) - viewX;
            int centerY = (actor.posY >> 16) - viewY;
            if (sprite != null
                && sprite.isVisibleIn(centerX, centerY, 0, 0,
                	Config.screenWidth, Config.screenHeight)) {
              actor.drawMessage(renderer, centerX, centerY + sprite.getHeight(1));
            }
          }
        }
      }
    }
  }

  private static void drawHud2() {
    Painter renderer;
    int screenWidth2;
    int screenHeight2;

    (renderer = SystemUtil.getRenderer())
    	.setClip(0, 0, screenWidth2 = Config.screenWidth,
    			screenHeight2 = Config.screenHeight);
    int y = 0;
    // With no fade (outside state 3) the whole screen is black, with GameProgress.messageLines
    // centred and a prompt. Otherwise fade bars are drawn.
    if (fadeLevel == 0 && screenState != 3) {
      renderer.setColor(0);
      renderer.setClip(0, 0, screenWidth2, screenHeight2);
      renderer.fillRect(0, 0, screenWidth2, screenHeight2);
      int lineHeight = Text.lineHeight(3);
      if (GameProgress.messageLines != null) {
        int lineY = Math.max(lineHeight, screenHeight2 / 2 - GameProgress.messageLines.length
            * lineHeight);
        for (int i = 0; i < GameProgress.messageLines.length; i++) {
          Text.draw(3, GameProgress.messageLines[i], Config.screenWidth / 2, lineY, 17);
          lineY += lineHeight;
        }
      }
      renderer.setClip(0, 0, screenWidth2, screenHeight2);
      GameProgress.drawPrompt(screenWidth2 / 2, Math.min(y + mapHeight, screenHeight2), 33);
    } else {
      if (activeDialog == -1 || screenState == 3) {
        // Negative fades pass fadeRate + fadeLevel, so the bars shrink as a fade-in from -40
        // rises. Positive fades make the bars grow as fadeLevel falls.
        if (fadeLevel < 0) {
          drawPanel(0, Config.screenHeight - fadeRate, screenWidth2,
              fadeRate, fadeRate + fadeLevel);
          return;
        }
        drawPanel(0, Config.screenHeight - fadeRate, screenWidth2, fadeRate,
            fadeLevel);
      }
    }
  }

  /**
   * Draws the black bars at the bottom and at the top of the screen.
   */
  private static void drawPanel(int x, int y, int width, int height, int steps) {
    Painter p;
    (p = SystemUtil.getRenderer()).setColor(0);
    // Both bars are height - steps tall: 40 steps with height 40 draws nothing, and 0 steps draws
    // full bars.
    p.fillRect(0, y + steps, width, height - steps);
    p.fillRect(0, 0, width, height - steps);
  }

  protected final void onUpdate() {
    Painter g;
    int screenWidth;
    int screenHeight;
    g = SystemUtil.getRenderer();
    screenWidth = Config.screenWidth;
    screenHeight = Config.screenHeight;
    // States 2, 5 and 9 clear to a fixed colour. State 9 also draws the cheat menu, and state 5
    // returns early for level 99 or gameMode 0.
    switch (screenState) {
      case 2:
        g.setColor(1704449);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawHud2();
        return;
      case 5:
        if (arenaLevel == 99) {
          return;
        }
        g.setColor(1704449);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameMode == 0) {
          return;
        }
        break;
      case 9:
        g.setColor(1704449);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawCheatMenu();
        return;
      case 11: {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        GameScreen2 screen = this;
        Painter g_ = SystemUtil.getRenderer();
        if (pathData != null && gameMode == 0) {
          g_.setClip(0, 0, mapWidth, mapOffsetX);
          g_.setColor(shadowColor);
          // Story page segments run from point to point and finally back to the first point. A
          // backwards segment starts at its far end so the rectangle size stays positive.
          short fromX = pathData[pageIndex << 1][1];
          short fromY = pathData[pageIndex << 1][2];
          // Each path segment is filled as a 3 pixel wide rectangle
          for (int point = 0; point < pathData[pageIndex << 1].length - 3 >> 1; point++) {
            short toX = pathData[pageIndex << 1][(point << 1) + 3];
            short toY = pathData[pageIndex << 1][(point << 1) + 4];
            int segmentWidth = toX - fromX + 3;
            int segmentHeight = toY - fromY + 3;
            if (segmentWidth < 0) {
              segmentWidth = fromX - toX + 3;
              fromX = toX;
            }
            if (segmentHeight < 0) {
              segmentHeight = fromY - toY + 3;
              fromY = toY;
            }
            g_.fillRect(fromX + screen.cameraX2, fromY + screen.cameraY2,
                segmentWidth, segmentHeight);
            fromX = toX;
            fromY = toY;
          }

          short toX = pathData[pageIndex << 1][1];
          short toY = pathData[pageIndex << 1][2];
          int segmentWidth = toX - fromX + 3;
          int segmentHeight = toY - fromY + 3;
          if (segmentWidth < 0) {
            segmentWidth = fromX - toX + 3;
            fromX = toX;
          }
          if (segmentHeight < 0) {
            segmentHeight = fromY - toY + 3;
            fromY = toY;
          }
          g_.fillRect(fromX + screen.cameraX2, fromY + screen.cameraY2,
              segmentWidth, segmentHeight);
          g_.drawImage(Config.images[19], screen.cameraX2,
              screen.cameraY2, 20);
          downMover.draw(screen.cameraX2, screen.cameraY2);

          int barY = mapOffsetX;
          g_.setClip(0, barY, mapWidth, 30);
          g_.setColor(0);
          g_.fillRect(0, barY, mapWidth, 30);

          // Image 3 is a strip of seven buttons. Button 6 is drawn at the centre always, 5 (back)
          // when not on the first entry, and 4 (next) when not on the last.
          int buttonY = Config.screenHeight
              - Config.images[3].image.getHeight();
          int okX = halfWidth - Config.images[3].image.getWidth() / 14;

          Images.drawTile(Config.images[3], okX, buttonY, 7, 1, 6, 0);
          if (pageIndex > 0 || entryIndex > 0) {
            Images.drawTile(Config.images[3], 2, buttonY, 7, 1, 5, 0);
          }
          if (pageIndex != (pathData.length >> 1) - 1
              || entryIndex != (pathData[(pageIndex << 1) + 1])
                  .length / 5 - 1) {
            int nextX = mapWidth - Config.images[3].image.getWidth() / 7
                - 2;
            Images.drawTile(Config.images[3], nextX, buttonY, 7, 1, 4, 0);
          }
          g_.setClip(0, 0, mapWidth, Config.screenHeight);
          return;
        }
        return;
      }
      default:
        break;
    }
    g.setColor(backgroundColor);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int fogHeight = 0;
    if (actionState == 5) {
      // During action state 5 every layer is shaken up by a quarter of the rings' step, and on odd
      // frames the offset is dropped, so the picture jitters.
      fogHeight = -Backdrop.fadeStep / 4;
      if ((tutorialStep & 1) == 1) {
        fogHeight = 0;
      }
    } else if (actionState == 6 && Backdrop.frameCount == 28) {
      fogHeight = -12;
    }
    // Layers draw back to front: frontStage, overlayStage, the stage, layer 1 effects, then actors
    // in stage.actors order, which sortByY keeps by y.
    if (frontStage != null) {
      frontStage.draw(originX, originY + fogHeight);
    }
    if (overlayStage != null) {
      overlayStage.draw(boxX, boxY + fogHeight);
    }
    if (stage != null) {
      stage.draw(viewX, viewY + fogHeight);
      drawEffects(1);
      if (actionState == 5) {
        drawTransition(g, mapWidth, mapHeight,
        	actionState);
      }
      ActorData actors[] = stage.actors;
      int count = stage.actors.length;
      Painter clip;
      (clip = SystemUtil.getRenderer()).setClip(0, 0, Config.screenWidth, Config.screenHeight);
      for (int actorIndex = 0; actorIndex < count; actorIndex++) {
        ActorData actor;
        if ((actor = actors[actorIndex]).group != -1) {
          Spinner spinner = actor.sprite;
          int centerX = (actor.posX >> 16) - viewX;
          int centerY = (actor.posY >> 16) - viewY - fogHeight;
          if (spinner != null
              && spinner.isVisibleIn(centerX, centerY, 0, 0,
                  Config.screenWidth, Config.screenHeight)) {
            // Enemies in animation 8, or 15 for typeId 15, draw the hills effect before their
            // sprite.
            if (actor.category == 2 && actor.typeId != 13
                && (spinner.animId == 8 || actor.typeId == 15 && spinner.animId == 15)) {
              Backdrop.drawHills(clip, viewX);
            }
            // terrainMode 4 cuts off the hero and the blocker 6 pixels above their feet when they
            // stand on a tile with bit 0x100000.
            if (terrainMode == 4) {
              if (actor == hero || actor == blocker) {
                if ((tileIndexAt(actor) & 1048576) != 0) {
                  clip.setClip(0, 0, Config.screenWidth, centerY - 6);
                }
              }
            }
            spinner.draw(centerX, centerY);
            if (terrainMode == 4) {
              clip.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            }
            // While lastAnim runs, typeId 4 shows bossAnim at half its height and typeId 13 shows
            // extraAnim at the centre of its box.
            if (actor.lastAnim >= 0) {
              if (actor.typeId == 4 && bossAnim != null) {
                bossAnim.visible = true;
                bossAnim.setFrame(0, actor.lastAnim);
                bossAnim.draw(centerX, centerY
                    + spinner.getHeight(1) / 2);
              } else {
                if (actor.typeId == 13 && extraAnim != null) {
                  int x1 = spinner.getBound((byte) 0, 1);
                  int dx = x1 + (spinner.getBound((byte) 2, 1) - x1) / 2;
                  int y1 = spinner.getBound((byte) 1, 1);
                  int dy = y1 + (spinner.getBound((byte) 3, 1) - y1) / 2;
                  extraAnim.visible = true;
                  extraAnim.setFrame(0, actor.lastAnim);
                  extraAnim.draw(centerX + dx, centerY + dy);
                }
              }
            }
          }
        }
      }
      clip.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }
    // Phases other than 5 draw their effect at the hero's height after the actors. Effect layers 2
    // and 4 go on top.
    if (actionState != -1 && actionState != 5) {
      drawTransition(g, mapWidth, (hero.posY >> 16) - viewY
          + fogHeight, actionState);
    }
    drawEffects(2);
    drawEffects(4);
    // Phase 6 with a negative sparks count labels each marked target not yet picked, kept inside
    // the map horizontally.
    if (actionState == 6 && Backdrop.frameCount < 0) {
      Painter labelPainter = g;
      int height = Config.images[9].image.getHeight();
      // Number labels for the targets that have not been hit yet
      for (int target = 0; target < markedActors.length; target++) {
        if (markedActors[target] != null && markedActors[target].sprite != null) {
          int hit = 0;
          for (int k = 0; k < excludedActors.length; k++) {
            if (markedActors[target] == excludedActors[k]) {
              hit = 1;
            }
          }
          if (hit == 0) {
            Text.stringWidth(0, "" + (target + 1));
            int labelX = (markedActors[target].posX >> 16) - viewX;
            int labelY = (markedActors[target].posY >> 16) - viewY
                + markedActors[target].sprite.getHeight(1) / 2;
            int iconWidth = Config.imageWidth(9);
            if (labelX < iconWidth / 2) {
              labelX = iconWidth / 2;
            }
            if (labelX > mapWidth - iconWidth / 2) {
              labelX = mapWidth - iconWidth / 2;
            }
            // frameCount is negative here, so blink is 70 / |frameCount|. At frameCount -10 blink is
            // 7, and -10 & 7 is 6, so the label is shown. Below -70 blink is 0 and labels are never
            // shown.
            int blink = Backdrop.frameCount == 0 ? 0 : 70 / -Backdrop.frameCount;
            if ((Backdrop.frameCount & blink) != blink) {
              labelPainter.drawImage(Config.images[9], labelX, labelY, 33);
              Text.draw(0, GameProgress.labels[target], labelX,
                  labelY + 1 - (height - Text.lineHeight(0)) / 2, 33);
            }
          }
        }
      }
    }
  }

  protected final void onRender() {
    Painter g;
    int screenWidth;
    int screenHeight;
    g = SystemUtil.getRenderer();
    screenWidth = Config.screenWidth;
    screenHeight = Config.screenHeight;
    g.setClip(0, 0, screenWidth, screenHeight);
    switch (screenState) {
      case 1: {
        // State 1: a running fade draws bars first. Unless the level is cleared, the health,
        // energy and blocker bars and an optional timer stack downward from y 2.
        if (fadeLevel != 0)
          drawHud2();

        int hudWidth = Config.imageWidth(8) / 3;
        int hudHeight = Config.imageHeight(8);
        int centerX = screenWidth / 2;
        int leftHuds = 2;

        if (!levelCleared) {
          // Health bar
          if (Config.images[8] != null) {
            int barTiles = 2 + maxHealth / 100;
            // The bar body is 2 + maxHealth / 100 tiles wide, so a maximum of 200 gives 4 tiles.
            int totalWidth = barTiles * hudWidth;

            Images.drawTile(Config.images[8],
                centerX - totalWidth / 2 - hudWidth, 2,
                3, 1, 0, 0);
            for (int x = 0; x < totalWidth; x += hudWidth) {
              Images.drawTile(Config.images[8],
                  centerX - totalWidth / 2 + x, 2,
                  3, 1, 1, 0);
            }
            Images.drawTile(Config.images[8],
                centerX + totalWidth / 2, 2,
                3, 1, 2, 0);
            // The black part grows from the right in proportion to the missing value over the
            // width plus 14. Example: maxHealth 200 and tiles 10 wide give 40 pixels; with 100
            // left, 100 * 54 / 200 = 27 pixels are blacked.
            if (hero.baseValue < maxHealth) {
              int check = (maxHealth - hero.baseValue)
                  * (totalWidth + 14)
                  / maxHealth;

              g.setColor(0);
              g.fillRect(centerX + totalWidth / 2 - check + 7, 9,
                  check, 4);
            }
            leftHuds = hudHeight + 2;
          }

          // Energy bar
          if (Config.images[7] != null
              && (inputFlags & 1) != 1) {
            int barTiles = 2 + maxMana / 100;
            int totalWidth = barTiles * hudWidth;

            Images.drawTile(Config.images[7], centerX - totalWidth / 2
                - hudWidth, leftHuds, 3, 1, 0, 0);
            for (int x = 0; x < totalWidth; x += hudWidth) {
              Images.drawTile(Config.images[7], centerX - totalWidth / 2
                  + x, leftHuds, 3, 1, 1, 0);
            }
            Images.drawTile(Config.images[7], centerX + totalWidth / 2,
                leftHuds, 3, 1, 2, 0);
            if (hero.hp < maxMana) {
              int check = (maxMana - hero.hp)
                  * (totalWidth + 14)
                  / maxMana;
              g.setColor(0);
              g.fillRect(centerX + 7 + totalWidth / 2 - check,
                  leftHuds + 7, check, 4);
            }
            leftHuds += hudHeight;
          }

          // The blocker's bar is always eight tiles wide and measured against its fullHealth.
          if (blocker != null && blocker.group != -1) {
            int aa = blocker.fullHealth();
            int bb = hudWidth * 8;

            if (Config.images[22] != null) {
              Images.drawTile(Config.images[22], centerX - bb / 2
                  - hudWidth, leftHuds, 3, 1, 0, 0);
              for (int x = 0; x < bb; x += hudWidth) {
                Images.drawTile(Config.images[22],
                    centerX - bb / 2 + x, leftHuds, 3, 1,
                    1, 0);
              }
              Images.drawTile(Config.images[22], centerX + bb / 2,
                  leftHuds, 3, 1, 2, 0);

              if (blocker.baseValue < aa) {
                int aaa = (aa - blocker.baseValue)
                    * (bb + 14) / aa;

                g.setColor(0);
                g.fillRect(centerX + 7 + bb / 2 - aaa, leftHuds + 7,
                    aaa, 4);
              }
              leftHuds += hudHeight;
            }
          }

          // Timer
          if (GameProgress.timerMode == 2 && Config.images[8] != null) {
            int elapsed = tutorialStep * 71 / 1000;
            int minutes = elapsed / 60 % 60;
            int seconds = elapsed % 60;
            Text.draw(0, minutes + ":" + ((seconds < 10) ? "0" : "") + seconds, centerX,
                leftHuds, 17);
          }
        }
        // A hint image blinks while dialogCursor runs, six ticks off and six on. dialogLineCount
        // is the image index: 12 sits at the right edge and 14 is centred a third of the way down.
        if (dialogCursor > 0 && dialogCursor % 12 >= 6) {
          int y2 = Math.max(leftHuds, halfHeight);
          if (dialogLineCount == 12) {
            g.drawImage(Config.images[12], mapWidth, y2, 24);
          } else {
            if (dialogLineCount == 14) {
              g.drawImage(Config.images[14], halfWidth, mapHeight / 3, 17);
            } else {
              g.drawImage(Config.images[dialogLineCount], 0, y2, 20);
            }
          }
        }
        drawDialog();
        drawHud();
        break;
      }
      case 2:
        break;
      case 3:
        drawHud2();
        // falls through
      default:
        drawDialog();
        drawHud();
        break;
      // State 4 draws the dying hero 24 pixels above the bottom of image 24's area, with the hills
      // while fading.
      case 4: {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth / 2;
        int y = 0;

        int j = 2 * Config.screenHeight / 3;
        if (Config.images[24] != null) {
          j = Config.imageHeight(24) + y;
        }

        j = Math.min(j, Config.screenHeight - 30);

        if (fadeLevel > 0) {
          Backdrop.drawHills(g, viewX);
        }
        if (anim != null) {
          anim.draw(x + 12, j - 24);
        }
        break;
      }
      case 5:
        if (gameMode == 0) {
          if (arenaLevel == 99) {
            return;
          }
          drawHud2();
          int x = screenWidth / 2;
          int y = screenHeight / 10;
          g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
          // Shows text 160 when the level was cleared, 159 otherwise.
          Text.draw(3, (levelCleared) ? Config.texts[160] : Config.texts[159], x, y, 17);
        }
        break;
      // State 6 shows image 24 with dots on both sides, the hero below it and the wrapped text 149
      // underneath.
      case 6: {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth / 2;
        int offY = 0;

        int y = 2 * Config.screenHeight / 3;
        if (Config.images[24] != null) {
          y = Config.imageHeight(24) + offY;
          y = Math.min(y, Config.screenHeight - 30);
          g.drawImage(Config.images[24], x, y
              - Config.imageHeight(24), 17);
          Backdrop.drawDots(g, 0);
          Backdrop.drawDots(g, Config.imageWidth(24));
        }
        y = Math.min(y, Config.screenHeight - 30);

        if (anim != null) {
          anim.draw(x + 12, y - 24);
        }

        if (GameProgress.messageLines != null) {
          int t = Text.lineHeight(3);
          for (int i = 0; i < GameProgress.messageLines.length; i++) {
            Text.draw(3, GameProgress.messageLines[i]
                , Config.screenWidth / 2, y, 17);
            y += t;
          }
        }
        drawHud();
        break;
      }
      case 11:
        drawPageText();
        break;
    }
    if (GameScreen.debugOverlay) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth / 2 + 10, 55);
      g.setColor(65280);
      g.drawString(0, "Fr:" + tutorialStep, 0, 0, 0);
    }
  }
  
  private static void drawTransition(Painter g, int width, int y, int mode) {
    // Phase 4 draws hills, phase 5 rings and phase 6 sparks; other phases draw nothing.
    switch (mode) {
      case 4:
        Backdrop.drawHills(g, viewX);
        return;
      case 5:
        Backdrop.drawRings(g);
        return;
      case 6:
        Backdrop.drawSparks(g);
        break;
      default:
        break;
    }
  }

    private static void runState(int action) {
        switch (action) {
            // Phase 4 keeps the hills at the hero's height on screen.
            case 4:
                Backdrop.updateHills((GameScreen.hero.posY >> 16) - GameScreen.viewY + GameScreen.anim.getBound(1));
                break;
            case 5:
                // Phase 5 waits while updateRings returns -1. It then hits everything within 120
                // pixels with action 5 for 5 and marks up to nine active on-screen enemies within
                // 120 pixels; the others are paused. typeId 15 counts only in animation 9, typeId
                // 13 only above 1000.
                if (Backdrop.updateRings() == -1) {
                    break;
                }

                actionState = -1;
                targetCount = 0;
                for (int idx = 0; idx < markedActors.length; idx++) {
                    markedActors[idx] = null;
                }
                queueIndex = 0;
                for (int idx = 0; idx < excludedActors.length; idx++) {
                    excludedActors[idx] = null;
                }
                applyActionToNearby(GameScreen.hero, 5, 5, 120);
                for (int idx = actorCount2 - 1; idx >= 0; idx--) {
                    ActorData actor;
                    if ((actor = actors2[idx]).group == 6 || actor.group == 8 || actor.group == -1) {
                        continue;
                    }
                    if (actor.typeId == 15 && actor.sprite.animId != 9) {
                        continue;
                    }
                    if (actor.typeId == 13 && actor.baseValue <= 1000) {
                        continue;
                    }

                    int dist;
                    if ((dist = Images.distance(GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16, actor.posX >> 16, actor.posY >> 16)) <= 120 && targetCount < markedActors.length) {
                        Spinner spinner;
                        if (actor.sprite.isOnScreen((actor.posX >> 16) - GameScreen.viewX, (actor.posY >> 16) - GameScreen.viewY, 0, 0, Config.screenWidth, Config.screenHeight)) {
                            // place the target in a random free slot
                            int slot;
                            // The guard targetCount < markedActors.length ensures a
                            // free slot exists, so this random retry always ends. Each found
                            // target goes into a random empty one of the nine slots.
                            for (slot = Images.randomInt(0, markedActors.length - 1); markedActors[slot] != null; slot = Images.randomInt(0, markedActors.length - 1)) {
                                ;
                            }
                            markedActors[slot] = actor;
                            targetCount++;
                        } else {
                            (spinner = actor.sprite).paused = true;
                        }
                    } else {
                        Spinner spinner;
                        (spinner = actor.sprite).paused = true;
                    }
                }
                // With no target the move ends, everyone is unpaused and typeId 15 returns to
                // state 3. Otherwise phase 6 starts the sparks and the targets stand idle.
                if (targetCount == 0) {
                    GameScreen.hero.group = 0;
                    for (int idx = actorCount - 1; idx >= 0; idx--) {
                        if (actors[idx].sprite != null) {
                            actors[idx].sprite.paused = false;
                            if (actors[idx].typeId == 15) {
                                actors[idx].group = 3;
                            }
                        }
                    }
                } else {
                    actionState = 6;
                    Backdrop.initSparks((GameScreen.hero.posX >> 16) - GameScreen.viewX + (GameScreen.anim.facing == 0 ? 24 : -24), (GameScreen.hero.posY >> 16) - GameScreen.viewY, GameScreen.mapHeight, 28);
                    for (int j = 0; j < markedActors.length; j++) {
                        if (markedActors[j] != null && markedActors[j].sprite != null) {
                            markedActors[j].group = 0;
                        }
                    }
                    SlotCache.use(7);
                }
                break;
            case 6:
                int result;
                // When updateSparks returns 0, strike phase 7 starts: the hero sprite, offset from
                // the hero, is placed in front of the first picked target, facing it. While it
                // returns 1, every actor is paused.
                if ((result = Backdrop.updateSparks()) == 0) {
                    actionState = 7;
                    queueIndex = 0;
                    if (excludedActors[0] != null) {
                        Spinner spinner;
                        (spinner = GameScreen.anim).paused = false;
                        GameScreen.anim.x = (excludedActors[0].posX >> 16) - (GameScreen.hero.posX >> 16);
                        GameScreen.anim.y = (excludedActors[0].posY >> 16) - (GameScreen.hero.posY >> 16) + 1;
                        int halfWidth = GameScreen.anim.getHalfWidth();
                        if (excludedActors[0].sprite.facing == 0) {
                            GameScreen.anim.facing = 1;
                            GameScreen.anim.x += halfWidth;
                        } else {
                            GameScreen.anim.facing = 0;
                            GameScreen.anim.x -= halfWidth;
                        }
                        GameScreen.anim.setAnimation(3);
                        queueIndex++;
                        SlotCache.use(Images.randomInt(0, 100) < 50 ? 2 : 3);
                    }
                } else if (result == 1) {
                    for (int idx = actorCount - 1; idx >= 0; idx--) {
                        if (actors[idx].sprite != null) {
                            Spinner spinner;
                            (spinner = actors[idx].sprite).paused = true;
                        }
                    }
                }
                break;
            case 7:
                // Phase 7 moves to the next picked target each time the strike animation ends.
                // After the last one the move ends, everyone is unpaused, and marked targets in
                // animation 9 are stunned with animation 10.
                if (GameScreen.anim.advance() == -1) {
                    if (queueIndex < excludedActors.length && excludedActors[queueIndex] != null) {
                        GameScreen.anim.x = (excludedActors[queueIndex].posX >> 16) - (GameScreen.hero.posX >> 16);
                        GameScreen.anim.y = (excludedActors[queueIndex].posY >> 16) - (GameScreen.hero.posY >> 16) + 1;
                        int halfWidth = GameScreen.anim.getHalfWidth();
                        if (excludedActors[queueIndex].sprite.facing == 0) {
                            GameScreen.anim.facing = 1;
                            GameScreen.anim.x += halfWidth;
                        } else {
                            GameScreen.anim.facing = 0;
                            GameScreen.anim.x -= halfWidth;
                        }
                        GameScreen.anim.setAnimation(3);
                        queueIndex++;
                        SlotCache.use(Images.randomInt(0, 100) < 50 ? 2 : 3);
                        break;
                    }
                    resetState(5);
                    for (int idx = actorCount - 1; idx >= 0; idx--) {
                        if (actors[idx].sprite != null) {
                            Spinner spinner;
                            (spinner = actors[idx].sprite).paused = false;
                        }
                    }
                    for (int idx = 0; idx < markedActors.length; idx++) {
                        if (markedActors[idx] != null && markedActors[idx].sprite != null && markedActors[idx].sprite.animId == 9) {
                            markedActors[idx].group = 2;
                            markedActors[idx].sprite.setAnimation(10);
                        }
                    }
                    GameScreen.lastKey = 0;
                    GameScreen.keyAccumulator = 0;
                    GameScreen.currentKey = 0;
                }
                int index;
                // On each tick the current strike hits its target on overlap with action 6 for 75.
                if ((index = queueIndex - 1) >= 0 && index < excludedActors.length && excludedActors[index] != null && Spinner.collides(GameScreen.anim, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16, 0, 1, excludedActors[index].sprite, excludedActors[index].posX >> 16, excludedActors[index].posY >> 16)) {
                    applyAction(excludedActors[index], 6, 75);
                }
        }
    }

    private static void resetState(int mode) {
        // Only the strike phase moved the sprite away from the hero, so only mode 5 resets the
        // offset.
        if (mode != 8 && mode == 5) {
            GameScreen.anim.x = 0;
            GameScreen.anim.y = 0;
        }
        actionState = -1;
        GameScreen.anim.setAnimation(0);
        GameScreen.anim.restart();
        GameScreen.hero.group = 0;
    }

    static final void addCounters() {
        // Adds counterSteps into the thirteen stats counters 0 to 12.
        for (int idx = 0; idx <= 12; idx++) {
            GameScreen.stats[idx] += GameScreen.counterSteps[idx];
        }
    }

    private static boolean canSpecialAttack(ActorData anchor) {
        int offset;
        // Brings back one hidden minion beside the hero at the anchor's height, facing the hero.
        // typeIds 1 and 6 go into grapple slot 0 or 1; otherwise typeIds 2 and 7 go into firstSlot
        // or rightTarget. It enters group 12 with animation 15; true means one was placed.
        if (grappleSlots[0] == null || grappleSlots[1] == null) {
            for (int idx = 0; idx < actorCount2; idx++) {
                if ((actors2[idx].typeId == 1 || actors2[idx].typeId == 6) && actors2[idx].group == -1) {
                    offset = actors2[idx].getBoundWidth() << 16;
                    if (grappleSlots[0] == null) {
                        grappleSlots[0] = actors2[idx];
                        actors2[idx].sprite.facing = 1;
                    } else {
                        grappleSlots[1] = actors2[idx];
                        offset = -offset;
                        actors2[idx].sprite.facing = 0;
                    }
                    actors2[idx].posX = GameScreen.hero.posX + offset;
                    actors2[idx].posY = anchor.posY;
                    actors2[idx].setDefaults(0, 0);
                    actors2[idx].group = 12;
                    actors2[idx].sprite.setAnimation(15);
                    actors2[idx].sprite.restart();
                    return true;
                }
            }
        }
        if (rightTarget == null || firstSlot == null) {
            for (int idx = 0; idx < actorCount2; idx++) {
                if ((actors2[idx].typeId == 2 || actors2[idx].typeId == 7) && actors2[idx].group == -1) {
                    offset = actors2[idx].getBoundWidth() << 16;
                    if (firstSlot == null) {
                        firstSlot = actors2[idx];
                        actors2[idx].sprite.facing = 1;
                    } else {
                        rightTarget = actors2[idx];
                        offset = -offset;
                        actors2[idx].sprite.facing = 0;
                    }
                    actors2[idx].posX = GameScreen.hero.posX + offset;
                    actors2[idx].posY = anchor.posY;
                    actors2[idx].setDefaults(0, 0);
                    actors2[idx].group = 12;
                    actors2[idx].sprite.setAnimation(15);
                    actors2[idx].sprite.restart();
                    return true;
                }
            }
        }
        return false;
    }

    private static int typeOf(int actorIndex) {
        int[] table;
        // regions holds five ints per region, and the fifth shifted right by 8 is the region's
        // script id. Example: 0x0305 gives 3.
        return (table = GameScreen.stage.regions)[actorIndex * 5 + 4] >>> 8;
    }

    private static int findIndexById(int id) {
        // The reverse lookup: returns the first region whose script id equals id, or -1.
        int count = GameScreen.stage.regions.length / 5;
        int none = 0;
        for(int k = 0; k < count; k++) {
            int entry;
            if((entry = GameScreen.stage.regions[k * 5 + 4]) >>> 8 == id) {
                return k;
            }
        }
        return -1;
    }

    private static boolean pointAlongPath(Stage path, int from, int dist) {
        short x1;
        short y1;
        short x2;
        short y2;
        int segLen;
        // walk the path until the remaining distance falls within one segment
        while(true) {
            short next = path.linkTarget[path.nodeLink[from]];
            x1 = path.nodeX[from];
            y1 = path.nodeY[from];
            x2 = path.nodeX[next];
            y2 = path.nodeY[next];
            int dx = x2 - x1;
            int dy = y2 - y1;
            // A zero-length segment returns false without setting the pivot. Running past the last
            // link sets the pivot to the end node and returns false.
            if((segLen = Images.sqrt(dx * dx + dy * dy)) == 0) {
                return false;
            }
            if(dist <= segLen) {
                break;
            }
            short nextLink;
            if((nextLink = path.nodeLinkCount[next]) == 0) {
                pivotX = x2;
                pivotY = y2;
                return false;
            }
            from = next;
            dist -= segLen;
        }
        int outX = Images.interpolate(x1, x2, dist, segLen);
        int outY = Images.interpolate(y1, y2, dist, segLen);
        pivotX = outX;
        pivotY = outY;
        nextStep = (short)from;
        nextCounter = (short)dist;
        return true;
    }

    private static boolean spawnProjectile(int type, int startX, int startY, int endX, int endY, int value, int variant, int divisor, int kind) {
        // Creates the 60-row table on first use and takes the first free row; if none is free,
        // nothing spawns and false is returned. Column 3 holds the draw layer bits, 8 the
        // countdown, 9 a type-specific value and 10 the kind.
        if(effects == null) {
            effects = new int[60][11];
        }
        int slot = -1;
        for(int idx = 0; idx < effects.length; idx++) {
            if(effects[idx][0] == 0) {
                slot = idx;
                break;
            }
        }
        if(slot != -1) {
            effects[slot][0] = type;
            effects[slot][1] = startX;
            effects[slot][2] = startY;
            effects[slot][3] = value;
            effects[slot][6] = endX;
            effects[slot][7] = endY;
            effects[slot][9] = variant;
            effects[slot][8] = divisor;
            effects[slot][10] = kind;
            switch(type) {
                case 1:
                    // Kind 1 arcs under a gravity of 125829 per tick (1.92 pixels). The starting
                    // vertical speed (dy - g n² / 2) / n brings it near the end point after n
                    // ticks. Example: n 10 subtracts g * 50 from dy.
                    effects[slot][4] = (endX - startX) / divisor;
                    if(kind == 1) {
                        effects[slot][5] = (endY - startY - divisor * 125829 * divisor / 2) / divisor;
                        if(backgroundSprite != null) {
                            backgroundSprite.visible = true;
                            backgroundSprite.setAnimation(1);
                        }
                        break;
                    }
                    // Kind 2 moves straight, as the shadow, and keeps the arc's speed in column 9.
                    if(kind == 2) {
                        effects[slot][5] = (endY - startY) / divisor;
                        effects[slot][9] = (endY - startY - divisor * 125829 * divisor / 2) / divisor;
                        break;
                    }
                    // Kinds 3 and 4 move straight and show the shared shot sprite.
                    if(kind != 3 && kind != 4) {
                        effects[slot][5] = (endY - startY) / divisor;
                        break;
                    }
                    effects[slot][5] = (endY - startY) / divisor;
                    if(foregroundSprite != null) {
                        foregroundSprite.visible = true;
                        foregroundSprite.setAnimation(1);
                    }
                    break;
                case 2:
                    // Type 2 moves only along y, over divisor + 1 steps.
                    effects[slot][4] = 0;
                    effects[slot][5] = (endY - startY) / (divisor + 1);
                    if(hintMover != null) {
                        hintMover.visible = true;
                        hintMover.x = startX - GameScreen.viewX;
                        hintMover.y = startY - GameScreen.viewY;
                        hintMover.setAnimation(0);
                    }
                    break;
                case 3:
                    // Type 3 stores its position relative to the hero, so it follows the hero
                    // while homing in.
                    effects[slot][4] = (endX - startX) / divisor;
                    effects[slot][5] = (endY - startY) / divisor;
                    effects[slot][1] -= GameScreen.hero.posX;
                    effects[slot][2] -= GameScreen.hero.posY;
                    break;
                case 4:
                    // Type 4 only grows, by 12 pixels per tick in column 6.
                    effects[slot][4] = 786432;
                    break;
                case 7:
                case 8:
                case 9:
                    effects[slot][4] = (endX - startX) / divisor;
                    effects[slot][5] = (endY - startY) / divisor;
                    break;
            }
            return true;
        }
        return false;
    }

    private static void updateEffects() {
        if (effects == null) {
            return;
        }

        for (int i = 0; i < effects.length; i++) {
            switch (effects[i][0]) {
                case 1 :
                    // Shots freeze while targets are picked or struck.
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }

                    effects[i][8]--;
                    switch (effects[i][10]) {
                        case 0 : {
                            // Kind 0 flies only while on screen. Hitting the hero costs 8 and
                            // clears the row; leaving the view also clears it.
                            if (effects[i][1] >> 16 >= viewX && effects[i][1] >> 16 <= viewX + mapWidth &&
                                    effects[i][2] >> 16 <= viewY + mapHeight && effects[i][2] >> 16 >= viewY) {
                                effects[i][1] += effects[i][4];
                                effects[i][2] += effects[i][5];
                                if (Spinner.hitsPoint(anim, hero.posX >> 16, hero.posY >> 16, 1, effects[i][1] >> 16, effects[i][2] >> 16)) {
                                    if (effects[i][10] == 0) {
                                        consumeEnergy(8);
                                    } else {
                                        consumeEnergy(20);
                                    }

                                    Images.fill(effects[i], 0);
                                }
                            } else {
                                Images.fill(effects[i], 0);
                            }
                        }
                        break;

                        case 1 : {
                            if (backgroundSprite != null) {
                                backgroundSprite.update();
                                // Kind 1 lands when the countdown falls below 0: the sprite plays
                                // 2 at the end point. Until that ends, every tick costs the hero
                                // 20 and hits active enemies with action 8 for 10. In flight,
                                // gravity adds 125829 to the vertical speed.
                                if (effects[i][8] < 0) {
                                    if (backgroundSprite.animId == 1) {
                                        backgroundSprite.setAnimation(2);
                                        backgroundSprite.x = effects[i][6] >> 16;
                                        backgroundSprite.y = effects[i][7] >> 16;
                                    } else if (backgroundSprite.getFrame() == -1) {
                                        backgroundSprite.visible = false;
                                        Images.fill(effects[i], 0);
                                    } else {
                                        if (Spinner.collides(backgroundSprite, 0, 0, 0, 1, anim, hero.posX >> 16, hero.posY >> 16)) {
                                            consumeEnergy(20);
                                        }
                                        for (int n = actorCount2 - 1; n >= 0; n--) {
                                            ActorData c = actors2[n];
                                            if (c.group == 6 || c.group == 8 || c.group == 2 || c.group == -1) {
                                                continue;
                                            }

                                            if (Spinner.collides(backgroundSprite, 0, 0, 0, 1, c.sprite, c.posX >> 16, c.posY >> 16)) {
                                                applyAction(c, 8, 10);
                                            }
                                        }
                                    }
                                } else {
                                    effects[i][1] += effects[i][4];
                                    effects[i][2] += effects[i][5];
                                    effects[i][5] += 125829;
                                    backgroundSprite.x = effects[i][1] >> 16;
                                    backgroundSprite.y = effects[i][2] >> 16;
                                }
                            }
                        }
                        break;

                        case 2 : {
                            // Kind 2 falls in a straight line to the landing point and vanishes
                            // together with the arc.
                            if (effects[i][8] < 0) {
                                Images.fill(effects[i], 0);
                            } else {
                                effects[i][2] += effects[i][5];
                                effects[i][9] += 125829;
                            }
                        }
                        break;

                        case 3 : {
                            if (foregroundSprite == null) {
                                break;
                            }

                            foregroundSprite.update();
                            // Kind 3 explodes at the end point and costs the hero 20 on each tick
                            // the explosion overlaps.
                            if (effects[i][8] < 0) {
                                if (foregroundSprite.animId == 1) {
                                    foregroundSprite.setAnimation(2);
                                    foregroundSprite.x = effects[i][6] >> 16;
                                    foregroundSprite.y = effects[i][7] >> 16;
                                } else if (foregroundSprite.getFrame() == -1) {
                                        foregroundSprite.visible = false;
                                        Images.fill(effects[i], 0);
                                } else if (Spinner.collides(foregroundSprite, 0, 0, 0, 1, anim, hero.posX >> 16, hero.posY >> 16)) {
                                    consumeEnergy(20);
                                }
                            } else {
                                effects[i][1] += effects[i][4];
                                effects[i][2] += effects[i][5];
                                foregroundSprite.x = effects[i][1] >> 16;
                                foregroundSprite.y = effects[i][2] >> 16;
                            }
                        }
                        break;

                        case 4 : {
                            if (foregroundSprite == null) {
                                break;
                            }

                            foregroundSprite.update();
                            // Kind 4 can be sent back. While column 9 is positive, the hero's
                            // attack box meeting the shot reverses it, and the countdown becomes
                            // the ticks flown plus one: 10 steps with 4 left give 7. Column 9
                            // becomes 0, and the explosion then hits the blocker with action 9.
                            if (effects[i][9] > 0) {
                                if (effects[i][8] < 0) {
                                    if (foregroundSprite.animId == 1) {
                                        foregroundSprite.setAnimation(2);
                                        foregroundSprite.x = effects[i][6] >> 16;
                                        foregroundSprite.y = effects[i][7] >> 16;
                                    } else if (foregroundSprite.getFrame() == -1) {
                                            foregroundSprite.visible = false;
                                            Images.fill(effects[i], 0);
                                    } else if (Spinner.collides(foregroundSprite, 0, 0, 0, 1, anim, hero.posX >> 16, hero.posY >> 16)) {
                                        consumeEnergy(40);
                                    }
                                } else {
                                    if (Spinner.collides(anim, hero.posX >> 16, hero.posY >> 16, 0, 1, foregroundSprite, 0, 0)) {
                                        effects[i][4] = - effects[i][4];
                                        effects[i][5] = - effects[i][5];
                                        effects[i][8] = effects[i][9] - effects[i][8] + 1;
                                        foregroundSprite.facing = (byte) (foregroundSprite.facing == 0 ? 1 : 0);
                                        effects[i][9] = 0;
                                    } else {
                                        effects[i][1] += effects[i][4];
                                        effects[i][2] += effects[i][5];
                                        foregroundSprite.x = effects[i][1] >> 16;
                                        foregroundSprite.y = effects[i][2] >> 16;
                                    }
                                }
                            } else if (effects[i][8] < 0) {
                                if (foregroundSprite.animId == 1) {
                                    foregroundSprite.setAnimation(2);
                                } else if (foregroundSprite.getFrame() == -1) {
                                        foregroundSprite.visible = false;
                                        Images.fill(effects[i], 0);
                                } else if (Spinner.collides(foregroundSprite, 0, 0, 0, 1, blocker.sprite, blocker.posX >> 16, blocker.posY >> 16)) {
                                    applyAction(blocker, 9, 40);
                                }
                            } else {
                                effects[i][1] += effects[i][4];
                                effects[i][2] += effects[i][5];
                                foregroundSprite.x = effects[i][1] >> 16;
                                foregroundSprite.y = effects[i][2] >> 16;
                            }
                        }
                        break;
                    }
                    break;

                case 2 : {
                    // Type 2 rises while its countdown is 0 or more. Then the chain strike hits,
                    // with action 7 for 75, the nearest active, living, on-screen enemy within 120
                    // pixels of the hero. With no such enemy, attempts becomes 5 and the chain
                    // stops.
                    effects[i][8]--;
                    if (effects[i][8] >= 0) {
                        effects[i][1] += effects[i][4];
                        effects[i][2] += effects[i][5];
                        if (hintMover != null) {
                            hintMover.update();
                            hintMover.x = effects[i][1] - viewX;
                            hintMover.y = effects[i][2] - viewY;
                        }
                    } else {
                        if (attempts < 5) {
                            ActorData c = hero;
                            int dist = 120;
                            int m = - 1;
                            int k = - 1;
                            ActorData c2 = c;
                            // pick the nearest visible actor within range of the player
                            for (int n = actorCount2 - 1; n >= 0; n--) {
                                c = actors2[n];
                                if ((c.group != 6) && (c.group != 8) && (c.group != -1) &&
                                        (c.baseValue > 0) && (c.sprite.isOnScreen((c.posX >> 16) - viewX, (c.posY >> 16) - viewY, 0, 0, Config.screenWidth, Config.screenHeight))) {
                                    int j = Images.distance(c2.posX >> 16, c2.posY >> 16, c.posX >> 16, c.posY >> 16);
                                    if (j <= dist && (j <= m || m == -1)) {
                                        m = j;
                                        k = n;
                                    }
                                }
                            }

                            ActorData c3 = (k == -1) ? null : actors2[k];
                            if (c3 == null) {
                                attempts = 5;
                            } else {
                                attempts++;
                                applyAction(c3, 7, 75);
                            }
                        }

                        if (hintMover != null) {
                            hintMover.visible = false;
                        }

                        Images.fill(effects[i], 0);
                    }
                }
                break;

                case 3 : {
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }

                    // Type 3 homes in relative to the hero while the countdown is positive, is
                    // fixed in the world at 0, and blinks until it falls below column 9 (-28). The
                    // first mark to expire drops a pillar 12 pixels to its left, clears every type
                    // 3 row and returns the blocker to state 3.
                    effects[i][8]--;
                    if (effects[i][8] < effects[i][9]) {
                        effects[i][1] -= 786432;
                        spawnProjectile(5, effects[i][1],  0, effects[i][1], effects[i][2], 2, 0, 28, 1);
                        for (int n = 0; n < effects.length; n++) {
                            if (effects[n][0] == 3) {
                                Images.fill(effects[n], 0);
                            }
                        }

                        blocker.group = 3;
                    } else if (effects[i][8] > 0) {
                        effects[i][1] += effects[i][4];
                        effects[i][2] += effects[i][5];
                    } else if (effects[i][8] == 0) {
                        effects[i][1] += hero.posX;
                        effects[i][2] += hero.posY;
                    }

                    // Column 10 counts ticks up to 24 and selects the mark's frame in drawEffects.
                    effects[i][10]++;
                    if (effects[i][10] > 24) {
                        effects[i][10] = 24;
                    }
                }
                break;

                case 5 : {
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }

                    // A type 5 pillar lives 28 ticks and hits once, on its first tick (27 left).
                    // The hero loses 40 if its bounds overlap the 24 pixel column, and every
                    // active enemy overlapping it takes action 11 for 40.
                    effects[i][8]--;
                    if (effects[i][8] > 0) {
                        if (effects[i][8] == 27) {
                            int x = (hero.posX >> 16) + anim.getBound(0, 1);
                            int y = (hero.posY >> 16) + anim.getBound(1, 1);
                            int x2 = (hero.posX >> 16) + anim.getBound(2, 1);
                            int y2 = (hero.posY >> 16) + anim.getBound(3, 1);
                            int fx = effects[i][1] >> 16;
                            int fy = effects[i][2] >> 16;
                            int fx2 = fx + 24;
                            int fy2 = effects[i][7] >> 16;
                            if (x2 >= fx && x <= fx2 && y2 >= fy && y <= fy2) {
                                consumeEnergy(40);
                            }

                            for (int n = actorCount2 - 1; n >= 0; n--) {
                                ActorData c = actors2[n];
                                if (c.group == 6 || c.group == 8 || c.group == -1) {
                                    continue;
                                }

                                if (c.group == 2 && c.sprite.animId != 7) {
                                    continue;
                                }

                                x = (c.posX >> 16) + c.sprite.getBound((byte) 0, 1);
                                y = (c.posY >> 16) + c.sprite.getBound((byte) 1, 1);
                                x2 = (c.posX >> 16) + c.sprite.getBound((byte) 2, 1);
                                y2 = (c.posY >> 16) + c.sprite.getBound((byte) 3, 1);
                                if (x2 >= fx && x <= fx2 && y2 >= fy && y <= fy2) {
                                    applyAction(c, 11, 40);
                                }
                            }

                        }
                    } else {
                        Images.fill(effects[i], 0);
                    }
                }
                break;

                case 4 : {
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }

                    // Type 4 ring: with variant -16, column 10 grows every 5 ticks (at 15, 10 and
                    // 5 left), then shrinks on the way back. While shrinking it costs the hero 40
                    // within (4 - column 10) * 24 pixels of the blocker and hits nearby enemies
                    // with action 10. Below -16 it ends.
                    effects[i][8]--;
                    if (effects[i][8] < effects[i][9]) {
                        Images.fill(effects[i], 0);
                        blocker.group = 3;
                    } else if (effects[i][8] > 0) {
                        effects[i][6] += effects[i][4];
                        if (effects[i][8] % (- effects[i][9] / 3) == 0) {
                            effects[i][10]++;
                        }
                    } else if (effects[i][8] < 0) {
                        if ((- effects[i][8]) % (- effects[i][9] / 3) == 0) {
                            effects[i][10]--;
                        }

                        effects[i][6] -= effects[i][4];
                        int d = Images.distance(hero.posX >> 16, hero.posY >> 16, blocker.posX >> 16, blocker.posY >> 16);
                        int r = (4 - effects[i][10]) * 24;
                        if (d <= r) {
                            consumeEnergy(40);
                        }
                        applyActionToNearby(blocker, 10, 40, r);
                    }
                }
                break;

                case 6 : {
                    // Footprints, and texts of types 7 to 9 below, count down (texts also move)
                    // and are cleared when the countdown ends.
                    effects[i][8]--;
                    if (effects[i][8] < 0) {
                        Images.fill(effects[i], 0);
                    }
                }
                break;

                case 7 :
                case 8 :
                case 9 : {
                    effects[i][8]--;
                    if (effects[i][8] > 0) {
                        effects[i][1] += effects[i][4];
                        effects[i][2] += effects[i][5];
                    } else {
                        Images.fill(effects[i], 0);
                    }
                }
                break;
            }
        }
    }

    private static void resetEffects() {
        if (effects == null) {
            return;
        }

        // A row becomes free when column 0 is zeroed, which is the only column spawnProjectile
        // tests.
        for (int i = 0; i < effects.length; i++) {
            effects[i][0] = 0;

            effects[i][8] = 0;
        }

        if (hintMover != null) {
            hintMover.visible = false;
        }
    }

    private static void drawEffects(int mask) {
        Painter painter = SystemUtil.getRenderer();
        if (effects == null) {
            return;
        }
        int i;
        int j, k, l, m, n;

        for (i = 0; i < effects.length; i++) {
            // mask selects a layer: onUpdate draws layer 1 under the actors and layers 2 and 4
            // above them, matched against the value bits given to spawnProjectile.
            if ((effects[i][3] & mask) == 0) {
                continue;
            }

            switch (effects[i][0]) {
                case 1: {
                    switch (effects[i][10]) {
                        case 0: {
                            // Kind 0 draws a two-colour streak one step long behind the shot, with
                            // a 2 pixel tip on its leading side.
                            int x = (effects[i][1] >> 16) - viewX;
                            int y = (effects[i][2] >> 16) - viewY;

                            int startX = x - (effects[i][4] >> 16);
                            int startY = y - (effects[i][5] >> 16);

                            painter.setColor(0xfed3ba);

                            painter.drawLine(x, y, startX, startY);

                            painter.setColor(0x6d2901);

                            painter.drawLine(x, y+1, startX, startY+1);

                            painter.setColor(0x97a0a1);

                            if (effects[i][4] > 0) {
                                painter.fillRect(x, y, 2, 2);
                            } else {
                                painter.fillRect(x-2, y, 2, 2);
                            }
                        }
                        break;

                        case 1: {
							if (backgroundSprite != null) {
	                            backgroundSprite.draw(-viewX, -viewY);
							}
                        }
                        break;

                        case 2: {
                            int x;
							// The shadow (kind 2) is drawn under the arc sprite's x once that
							// sprite exists, at the shadow's own y.
							if (backgroundSprite != null) {
								x = backgroundSprite.x - viewX; 
							} else {
								x = (effects[i][1] >> 16) - viewX;
							}
							int y = (effects[i][2] >> 16) - viewY;

                            painter.setColor(0x404040);
                            painter.fillArc(x-12, y-6, 24, 12, 0, 360);
                        }
                        break;
                        case 3:
                        case 4:
                            if (foregroundSprite != null) {
                                foregroundSprite.draw(-viewX, -viewY);
                            }
                            break;
                    }
                }
                break;

                case 2 :
                    if (effects[i][8] >= 0) {
                        if (hintMover != null) {
                            hintMover.draw(0, 0);
                        }
                    }
                    break;

                case 3 : {
                    int w = 0;
                    int h = 0;
                    int x, y;
                    int frame = 0;

                    w = Config.imageWidth(23) / 4;
                    h = Config.imageHeight(23);

                    // While homing, a mark uses frames 3, 2 and then 1 of image 23 as column 10
                    // reaches 12 and 18; once fixed it blinks between frames 0 and 1.
                    if (effects[i][8] > 0) {
                        frame = 1;
                        if (effects[i][10] < 12) {
                            frame = 3;
                        } else if (effects[i][10] < 18) {
                            frame = 2;
                        }

                        x = hero.posX + effects[i][1] >> 16;
                        y = hero.posY + effects[i][2] >> 16;

                        x -= viewX;
                        y -= viewY;
                    } else {
                        frame = tutorialStep & 1;
                        x = effects[i][1] >> 16;
                        y = effects[i][2] >> 16;

                        x -= viewX;
                        y -= viewY;
                    }

                    if (Config.images[23] != null) {
                        Images.drawFrame(Config.images[23], x - w/2, y - h/2, 4, 1, frame, 0);
                    }
                }
                break;

                case 4 : {
                    int x = (effects[i][1] >> 16) - viewX;
                    int y = (effects[i][2] >> 16) - viewY;

                    int sa = 0;
                    // Rings 0 up to column 10 are drawn while growing; while shrinking, rings 3 -
                    // column 10 up to 3 are drawn, with the innermost one red. Ring m sits 16m
                    // pixels away diagonally (m * 48 / 3) and 24m pixels along the axes.
                    int ea = effects[i][10];

                    if (effects[i][8] < 0) {
                        sa = 3 - effects[i][10];
                        ea = 3;
                    }

                    int cc = 0;
                    for (int m2 = sa; m2 <= ea; m2++) {
                        m = 0;
                        if (effects[i][8] < 0 && m2 == sa) {
                            painter.setColor(0xff0000);
                            m = 1;
                        } else {

                            painter.setColor(0xc0c0c0);
                        }

                        cc = (m2 * 2 * 24) / 3;

                        // tiles are drawn only where the map has a free cell
                        for (k = -1; k <= 1; k += 2) {
                            for (l = -1; l <= 1; l += 2) {
                                if (((j = stage.getTile((x + k * cc - 12) + viewX, (y + l * cc - 12) + viewY)) == -1) || ((j & 0xf0000) != 0)) {
                                    continue;
                                }

                                Images.drawFrame(Config.images[21], x + k * cc - 12, y + l * cc - 12, 2, 1, m, 0);
                            }
                        }
                        cc = m2 * 24;

                        for (k = -1; k <= 1; k += 2) {
                            if (((j = stage.getTile((x + k * cc - 12) + viewX, (y - 12) + viewY)) == -1) || ((j & 0xf0000) != 0)) {
                                continue;
                            }

                            Images.drawFrame(Config.images[21], x + k * cc - 12, y - 12, 2, 1, m, 0);
                        }

                        for (k = -1; k <= 1; k += 2) {
                            if (((j = stage.getTile((x - 12) + viewX, (y + k * cc - 12) + viewY)) == -1) || ((j & 0xf0000) != 0)) {
                                continue;
                            }

                            Images.drawFrame(Config.images[21], x - 12, y + k * cc - 12, 2, 1, m, 0);
                        }
                    }
                }
                break;

                case 5 : {
                    // The pillar is three nested bars running from its top y down to the end y in
                    // column 7.
                    if (effects[i][8] > 0) {
                        int x = (effects[i][1] >> 16) - viewX;
                        int y = (effects[i][2] >> 16) - viewY;
                        int y2 = (effects[i][7] >> 16) - viewY;
                        m = 0;
                        n = y2 - y;
                        painter.setColor(0xd09ff4);
						painter.fillRect(x, y, 24, n);
						painter.setColor(0xe4c8f9);
						painter.fillRect(x+3, y, 18, n+3);
						painter.setColor(0xf5f1f8);
						painter.fillRect(x+6, y, 12, n+2);
                    }
                }
                break;

                case 6 : {
                    // Footprints use one colour on terrainMode 1 and another elsewhere, with a
                    // half oval on the side that column 10 selects.
                    if (effects[i][8] >= 0) {
                        int x = (effects[i][1] >> 16) - viewX;
                        int y = (effects[i][2] >> 16) - viewY;
                        if (terrainMode == 1) {
							painter.setColor(0xc0c0c0);
                        } else {
                            painter.setColor(0x11a3a1);
                        }
                        painter.fillArc(x, y, 12, 4, 0, 360);
                        if (effects[i][10] == 0) {
							painter.fillArc(x-6, y, 12, 4, 90, 180);
                        } else {
							painter.fillArc(x+6, y, 12, 4, 270, 180);
                        }
                    }
                }
                break;

                case 7 : {
                    // Text effects draw only with a non-zero column 9: a number, a text index or a
                    // signed number, in the font from column 10.
                    if (effects[i][9] != 0) {
                        Text.drawString(effects[i][10], effects[i][9] + "", effects[i][1], effects[i][2], 17);
                    }
                }
                break;

                case 8: {
                    if (effects[i][9] != 0) {
                        Text.drawString(effects[i][10], Config.texts[effects[i][9]], effects[i][1], effects[i][2], 17);
                    }
                }
                break;
                case 9 : {
                    if (effects[i][9] != 0 && effects[i][9] > 0) {
                        String s = (effects[i][0] == 9) ? "+" : "";
                        s += " " + effects[i][9];
                        Text.drawString(effects[i][10], s, effects[i][1], effects[i][2], 17);
                    }
                }
                break;
            }
        }
    }
}
