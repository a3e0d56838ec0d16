public final class GameScreen2 extends GameScreen
{
    private static int shakeStrength;
    private static int targetX;
    private static int targetY;
    static int fadeLevel;
    private static int fadeRate;
    private static ActorData blocker;
    private static ActorData target;
    private static int actionState;
    public static int bitIndex = 0;
    private static int targetCount = 0;
    private static ActorData[] markedActors = new ActorData[9];
    private static int queueIndex = 0;
    private static ActorData[] excludedActors = new ActorData[9];
    private static int attempts = 0;
    private static int[][] effects;
    private static Spinner hintMover;
    private static Spinner bossAnim;
    private static Spinner backgroundSprite;
    private static Spinner foregroundSprite;
    private static Spinner extraAnim;
    private static int currentLevel;
    private static int frameIndex;
    private static short lastDelta;
    private static Spinner downMover;
    private static short[][] pathData;
    private static int pageIndex;
    private static int entryIndex;
    private static int shadowColor;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;
    private static int messageIndex;
    public static String[][] menuTexts;
    private static int menuIndex;
    private static int lastMenuIndex = -1;
    private int selection;
    private static ActorData[] bossAnimSlots = new ActorData[6];
    private static ActorData firstSlot;
    private static ActorData rightTarget;
    public static GameScreen2 instance = null;
    private static ActorData[] actors = new ActorData[64];
    private static int actorCount;
    private static ActorData[] enemies = new ActorData[32];
    private static int enemyCount;
    private static ActorData[] props = new ActorData[32];
    private static int propCount;
    private static int pivotX;
    private static int pivotY;
    private static short nextStep;
    private static short nextCounter;
    private static int focusX;
    private static int focusY;

    public GameScreen2()
    { instance = this;
        GameScreen.initViewport();
    }

    /**
     * Handles an action code.
     */
    public final void onAction(int action)
    {
        // Cases that end in break rather than return have the same effect, because nothing runs
        // after the switch. 34, 68 and 69 are accepted but do nothing here.
        switch (action)
        {
            case 17:
                // Clears progress and moves to screen state 5.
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
                GameProgress.soundMuted = !GameProgress.soundMuted;
                return;

            case 97:
                GameProgress.showHelp = !GameProgress.showHelp;
                return;

            case 102:
                // Category 2 actors other than the current actor get group -1, the same marker
                // used for collected items.
                for (int i = 0; i < GameScreen.levelData.actors.length; i++)
                {
                    if (GameScreen.levelData.actors[i].category == 2)
                    {
                        if (GameScreen.levelData.actors[i].group != -1 && GameScreen.levelData.actors[i] != GameScreen.currentActor)
                        {
                            GameScreen.levelData.actors[i].group = -1;
                        }
                    }
                }
                GameScreen.screenState = 1;
                return;

            case 103:
                // Sets both columns of every unlockFlags row to 1, overwriting the level and
                // position they held.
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
                if (GameScreen.currentActor != null)
                {
                    GameScreen.currentActor.hp = 900;
                    GameScreen.tutorialFlag = 900;
                    return;
                }
                break;
            case 83:
                if (GameScreen.currentActor != null)
                {
                    GameScreen.currentActor.baseValue = 1000;
                    GameScreen.saveVersion = 1000;
                    return;
                }
                break;
            default:
                break;
            case 84:
                GameScreen.inputFlags = 0;
                return;
            case 136:
                if (enemies != null)
                {
                    int i;
                    for (i = enemyCount - 1; i >= 0; i--)
                    {
                        // Only the first enemyCount slots are filled, so the loop never reaches
                        // unused entries.
                        enemies[i].baseValue = 1;
                    }
                    return;
                }
                break;
            case 86:
                if (GameScreen.sizeTable != null)
                {
                    GameScreen.freeCamera = false;
                    int j;
                    // Only the last resource row is changed, and only when there is at least one
                    // row. Element 0 becomes length - 4, e.g. 6 for a row of 10, and elements 1
                    // and 2 are cleared.
                    if ((j = GameScreen.levelData.resources.length - 1) >= 0)
                    {
                        GameScreen.levelData.resources[j][0] = (short)(GameScreen.levelData.resources[j].length - 1 - 3);
                        GameScreen.levelData.resources[j][2] = 0;
                        GameScreen.levelData.resources[j][1] = 0;
                        GameScreen.frameSkip = GameScreen.frameSkip + 1;
                        return;
                    }
                }
                break;
            case 137:
                // Swap the current actor with another one that uses the same sprite sheet
                if (actors != null && GameScreen.currentActor != null)
                {
                    int i;
                    for (i = actorCount - 1; i >= 0; i--)
                    {
                        if (actors[i] != GameScreen.currentActor && actors[i].sprite.getSheetId() == GameScreen.currentSprite.getSheetId())
                        {
                            ActorData actorData;
                            actorData = actors[i];
                            actors[i] = GameScreen.currentActor;
                            GameScreen.currentActor = actorData;

                            GameScreen.currentSprite = actorData.sprite;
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
        Config.running = true;

        // Each call runs only the step selected by Config.scriptStep and then advances it, so a
        // full load takes eleven calls (steps 0 to 10). Unknown steps fall to default and are
        // still counted.
        switch (Config.scriptStep)
        {
            case 0:
                SlotCache.releaseAll();
                break;
            case 1:
                if (Config.resources[10] == null)
                {
                    // Slot 10 is loaded only when it is empty, so repeated loads reuse it.
                    GameProgress.loadResource("/i0", 10);
                }
                GameProgress.prepareAudio();
                break;
            case 2:
                resetEffects();
                GameScreen.frameSkip = 0;
                GameScreen.isPaused = false;
                if (GameScreen.levelData != null && GameScreen.levelData.resources != null)
                {
                    int i;
                    for (i = 0; i < GameScreen.levelData.resources.length; i++)
                    {
                        // Element 0 of every resource row is set back to 0 at each load.
                        short[] array;
                        (array = GameScreen.levelData.resources[i])[0] = 0;
                    }
                }
                resetEntities();
                break;
            case 3:
                GameProgress.release(1);
                GameProgress.release(2);
                GameScreen.currentSprite = null;
                GameScreen.currentActor = null;
                blocker = null;
                Images.load(GameScreen.imageSlot, 0);
                break;
            case 4:
            {
                // 99 is replaced by sizeTable.length - 1, e.g. 2 when there are three groups,
                // before levelIndex is taken.
                if (GameScreen.arenaLevel == 99)
                {
                    GameScreen.arenaLevel = GameScreen.sizeTable.length - 1;
                }
                GameScreen.scrollMode = 0;
                GameScreen.cheatMode = 0;

                short spriteA = -1;
                short spriteB = -1;
                short spriteC = -1;
                // Ranges of arenaLevel: 200 and above use the start fields, below 100 uses the
                // grouped tables, 100 to 199 uses the flat lists. levelIndex is the position
                // within the hundred, e.g. 137 gives 37.
                int levelIndex = GameScreen.arenaLevel % 100;

                if (GameScreen.arenaLevel >= 200)
                {
                    spriteA = GameScreen.startId;
                    spriteC = GameScreen.startSize;
                    spriteB = GameScreen.startHp;
                    GameScreen.spawnX = GameScreen.spawnY;
                    GameScreen.scrollSpeed = GameScreen.scrollSpeedBonus;
                }
                else if (GameScreen.arenaLevel < 100)
                {
                    // Find the group and the entry within it for this level index
                    int remaining;
                    remaining = levelIndex;
                    int group;
                    for (group = 0; group < GameScreen.idTable.length; group++)
                    {
                        if (remaining < GameScreen.idTable[group].length)
                        {
                            currentLevel = group;
                            frameIndex = remaining;
                            break;
                        }
                        remaining -= GameScreen.idTable[group].length;
                    }
                    // Only the sprite ids are guarded. spawnX and scrollSpeed below are read with
                    // the same indexes either way.
                    if (currentLevel < GameScreen.sizeTable.length && frameIndex < GameScreen.sizeTable[currentLevel].length)
                    {
                        spriteA = GameScreen.idTable[currentLevel][frameIndex];
                        spriteC = GameScreen.sizeTable[currentLevel][frameIndex];
                        spriteB = GameScreen.hpTable[currentLevel][frameIndex];
                    }
                    GameScreen.spawnX = GameScreen.xTable[currentLevel][frameIndex];
                    GameScreen.scrollSpeed = GameScreen.yTable[currentLevel][frameIndex];
                }
                else
                {
                    if (levelIndex < GameScreen.sizeList.length)
                    {
                        spriteA = GameScreen.idList[levelIndex];
                        spriteC = GameScreen.sizeList[levelIndex];
                        spriteB = GameScreen.hpList[levelIndex];
                    }
                    GameScreen.spawnX = GameScreen.xList[levelIndex];
                    GameScreen.scrollSpeed = GameScreen.yList[levelIndex];
                }
                // Ids left at -1 are passed on unchanged when no table entry was found.
                GameScreen.loadSprites("/a", spriteC, spriteB, spriteA);
                actionState = -1;
                resetEffects();
                GameScreen.dialogCursor = 0;
                int i;
                for (i = 0; i < bossAnimSlots.length; i++)
                {
                    bossAnimSlots[i] = null;
                }
                firstSlot = null;
                rightTarget = null;
                Backdrop.initTexture();
                GameScreen.dialogLevel = -1;
                GameScreen.activeDialog = -1;
                // Only the 100 to 199 range counts as an arena level.
                GameScreen.isArena = GameScreen.arenaLevel >= 100 && GameScreen.arenaLevel < 200;
                break;
            }
            case 5:
                GameScreen.showScreen(null, instance);
                break;
            case 6:
            {
                ActorData[] levelActors;
                int i;
                // Runs from the last actor to the first and stores each actor's array index in
                // maxHp.
                for (i = (levelActors = GameScreen.levelData.actors).length - 1; i >= 0; i--)
                {
                    ActorData actor;
                    (actor = levelActors[i]).maxHp = (short)i;
                    switch (actor.category)
                    {
                        default:
                            break;
                        // Every category calls registerUnit. Category 1 also becomes the current
                        // actor and takes its hp and baseValue from the GameScreen fields.
                        case 0:
                            registerUnit(actor);
                            break;
                        case 1:
                            registerUnit(actor);
                            GameScreen.currentActor = actor;
                            actor.baseValue = GameScreen.saveVersion;
                            GameScreen.currentActor.hp = GameScreen.tutorialFlag;
                            GameScreen.currentSprite = GameScreen.currentActor.sprite;
                            break;
                        case 2:
                            registerUnit(actor);
                            enemies[enemyCount++] = actor;
                            // typeIds 13, 14 and 15 are the only enemies recorded as the blocker.
                            // Walking in reverse, the lowest-indexed one is kept.
                            if (actor.typeId != 13 && actor.typeId != 14 && actor.typeId != 15)
                            {
                                break;
                            }
                            blocker = actor;
                            break;
                        case 3:
                            registerUnit(actor);
                            props[propCount++] = actor;
                            break;
                        case 4:
                            // spriteId is set before registerUnit and before the release below, so
                            // sprite set 1 is the one released for this actor.
                            actor.spriteId = 1;
                            registerUnit(actor);
                            actor.group = -1;
                            target = actor;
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
                // These spinners are built only on the first load and reused after that. Every
                // load only hides them again.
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
                // Called once after all actors and spinners have taken their sprite sets.
                Spinner.flushAll();
                break;
            }
            case 7:
                GameScreen.inputFlags = 0;
                // -1 is not kept across a load. It is turned back into 0.
                if (bitIndex == -1)
                {
                    bitIndex = 0;
                }
                GameScreen.scrollX = 0;
                GameScreen.dialogCursor = 0;
                GameScreen.quitRequested = false;
                if (GameScreen.currentActor != null)
                {
                    GameScreen.currentActor.frameCounter = 0;
                    GameScreen.currentSprite.visible = true;
                }
                resetEffects();
                break;
            case 8:
                // Positions are shifted right 16 bits to get whole pixels. The view is placed so
                // the current actor sits at its centre, e.g. posX 0x00640000 (100) with halfWidth
                // 60 gives viewX 40.
                GameScreen.viewX = (GameScreen.currentActor.posX >> 16) - GameScreen.halfWidth;
                GameScreen.viewY = (GameScreen.currentActor.posY >> 16) - GameScreen.halfHeight;
                GameScreen.cameraY = GameScreen.viewX;
                updateCamera();
                break;
            case 9:
                if (GameScreen.levelData != null)
                {
                    registerUnits(GameScreen.levelData.actors);
                }
                Config.pendingFlag = 0;
                break;
            case 10:
                // The last step clears Config.running and hands control to nextState and mode.
                // Input state is cleared so a key held during loading is not read as a fresh
                // press.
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
}
