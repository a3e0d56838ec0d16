public final class GameScreen2 extends GameScreen
{
    private static ActorData tmpActor;

    private static ActorData targetActor;

    private static int actionState;

    /**
     * Chooses the special move, 0 to 3; other values do nothing.
     */
    public static int bitIndex = 0;

    private static int targetCount = 0;

    /**
     * Slots 0 to 8 are chosen by keys 2 to 10 while anim 12 runs.
     */
    private static ActorData[] markedActors = new ActorData[9];

    private static int queueIndex = 0;

    /**
     * Holds each picked marked actor once; queueIndex is its fill count.
     */
    private static ActorData[] excludedActors = new ActorData[9];

    private static int attempts = 0;

    private static Spinner backgroundSprite;

    private static Spinner foregroundSprite;

    private static Spinner extraAnim;

    private static Spinner downMover;

    private static ActorData[] actors = new ActorData[64];

    private static ActorData[] actors2 = new ActorData[32];

    private static int actors2Count;

    private static ActorData[] bullets = new ActorData[32];

    private static int bulletCount;

    private static int pivotX;

    private static int pivotY;

    private static short nextStep;

    private static short nextCounter;

    // Positions and speeds are 16.16 fixed point.
    private static void handleInput(int key)
    {
        // Bits 0x40, 0x80, 0x100 and 0x200 are diagonals: each sets one of facebit/upbit and one
        // of leftbit/rightbit. facebit moves up (negative dY) and upbit moves down.
        int facebit = (key & 0x10) == 0 && (key & 0x40) == 0 && (key & 0x80) == 0 ? 0 : 1;
        int upbit = (key & 0x20) == 0 && (key & 0x100) == 0 && (key & 0x200) == 0 ? 0 : 1;
        int leftbit = (key & 4) == 0 && (key & 0x40) == 0 && (key & 0x100) == 0 ? 0 : 1;
        int rightbit = (key & 8) == 0 && (key & 0x80) == 0 && (key & 0x200) == 0 ? 0 : 1;
        int attackKeyBit = (key & 2) != 0 ? 1 : 0;
        int specialKeyBit = (key & 0x10) != 0 ? 1 : 0;
        int jumpKeyBit = (key & 0x20) != 0 ? 1 : 0;
        // rollingBit counts only the straight bits 4 and 8, not the diagonals, so a dash needs a
        // straight sideways key.
        int rollingBit = (key & 4) == 0 && (key & 8) == 0 ? 0 : 1;
        int dX = 0;
        int dY = 0;
        // anim is reset on every call except in actionState 5.
        if (actionState != 5)
        {
            GameScreen.anim.reset();
        }
        switch (GameScreen.player.group)
        {
            case 0:
                // An inputFlags value of -1 blocks attacks; any other value lets an attack start.
                // Each attack press adds one to stats[6]. A press that later turns into a dash,
                // jump or special moves that count to its own slot.
                if (attackKeyBit != 0 && GameScreen.inputFlags != -1)
                {
                    GameScreen.quitRequested = false;
                    GameScreen.player.group = 1;
                    GameScreen.anim.queueAnim(3);
                    GameScreen.stats[6]++;
                    Sound.use(Randomizer.range(0, 100) < 50 ? 2 : 3);
                    break;
                }
                if (GameScreen.anim.animId != 2)
                {
                    if (leftbit != 0)
                    {
                        // Pressing toward the other side first only turns the player; movement
                        // starts on the next call.
                        if (GameScreen.anim.facing == 0)
                        {
                            GameScreen.anim.facing = 1;
                        }
                        else
                        {
                            // 786432 is 12 pixels per call in 16.16; a diagonal key drops it to 8
                            // (524288).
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
                        // Straight vertical speed is 8 pixels; 349525 is about 5.33 pixels, two
                        // thirds of 8.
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
                if (actionState != 7)
                {
                    if (GameScreen.anim.animId == 6)
                    {
                        if (GameScreen.anim.getTimer() == 3)
                        {
                            applyActionToNearby(GameScreen.player, 1, 0, 108);
                            Sound.use(5);
                        }
                    }
                    else
                    {
                        if (GameScreen.anim.animId == 4)
                        {
                            // The dash runs toward cooldownTimer/age. A wrong facing costs one
                            // call to turn before moving.
                            if (GameScreen.player.posX != GameScreen.player.cooldownTimer)
                            {
                                if (GameScreen.player.posX < GameScreen.player.cooldownTimer)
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
                            if (GameScreen.player.posY != GameScreen.player.age)
                            {
                                dY = GameScreen.player.posY < GameScreen.player.age ? 524288 : -524288;
                            }
                            moveWithCollision(dX, dY);
                            // stop the dash at the edges of the view
                            if ((GameScreen.player.posX >> 16) + GameScreen.anim.getLeft() <= GameScreen.viewX)
                            {
                                // Setting the target x to the current x ends the dash's horizontal
                                // movement at the view edge.
                                GameScreen.player.cooldownTimer = GameScreen.player.posX;
                            }
                            else if ((GameScreen.player.posX >> 16) + GameScreen.anim.getRight() >= GameScreen.viewX + GameScreen.mapWidth)
                            {
                                GameScreen.player.cooldownTimer = GameScreen.player.posX;
                            }
                            applyActionToNearby(GameScreen.player, 2, 35, 24);
                            // Within one step (12 pixels across, 8 down) the player snaps onto the
                            // target and anim 5 plays; the end of anim 5 returns to group 0.
                            if (Math.abs(GameScreen.player.cooldownTimer - GameScreen.player.posX) <= 786432 && Math.abs(GameScreen.player.age - GameScreen.player.posY) <= 524288)
                            {
                                GameScreen.player.posX = GameScreen.player.cooldownTimer;
                                GameScreen.player.posY = GameScreen.player.age;
                                GameScreen.anim.setAnim(5);
                            }
                            break;
                        }
                        if (GameScreen.anim.animId == 5 && GameScreen.anim.getTimer() == -1)
                        {
                            GameScreen.player.group = 0;
                        }
                    }
                    if (GameScreen.anim.animId == 9)
                    {
                        if (GameScreen.anim.currentFrame == 21 && targetActor != null)
                        {
                            targetActor.group = 1;
                            targetActor.posX = GameScreen.player.posX;
                            targetActor.sprite.facing = GameScreen.anim.facing;
                            if (GameScreen.anim.facing == 0)
                            {
                                // roll values are pixels shifted into 16.16. The thrown actor
                                // starts ahead of the player in the facing direction and gets 24
                                // pixels (1572864) of width with the same sign.
                                targetActor.posX += GameScreen.anim.roll(2) << 16;
                            }
                            else
                            {
                                targetActor.posX -= GameScreen.anim.roll(2) << 16;
                            }
                            // The division happens before the shift, so a roll(1) of 15 gives 7
                            // pixels.
                            targetActor.posY = GameScreen.player.posY + (GameScreen.anim.roll(1) / 2 << 16);
                            targetActor.width = GameScreen.anim.facing == 0 ? 1572864 : -1572864;
                            targetActor.sprite.setAnim(0);
                        }
                    }
                    else if (GameScreen.anim.animId == 10)
                    {
                        if (GameScreen.anim.getTimer() == -1)
                        {
                            GameScreen.anim.setAnim(11);
                            actionState = 4;
                            // The hills start 12 pixels left of the player and span 24, centred on
                            // it.
                            Effects.initHills((GameScreen.player.posX >> 16) - 12, 0, 24, 0, 8, 1);
                            Sound.use(9);
                            break;
                        }
                    }
                    else if (GameScreen.anim.animId == 11)
                    {
                        if (GameScreen.anim.getTimer() == 0)
                        {
                            // The 40 hp for this move is taken here, when anim 11 starts, not when
                            // the key is pressed.
                            GameScreen.player.changeHp(-40);
                            applyActionToNearby(GameScreen.player, 4, 25, 120);
                            Sound.use(8);
                            break;
                        }
                        // Any direction or attack key ends the move. So does dropping below 40 hp
                        // without godMode, or the anim ending.
                        if (attackKeyBit != 0 || upbit != 0 || rightbit != 0 || leftbit != 0 || facebit != 0 || !GameScreen.godMode && GameScreen.player.hp < 40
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
                                if (GameScreen.anim.getTimer() == -1 && actionState != 6 && actionState != 5)
                                {
                                    // 150 hp is charged once, when anim 12 ends; actionState 5 and
                                    // 6 keep it from charging again.
                                    GameScreen.player.changeHp(-150);
                                    actionState = 5;
                                    int x = GameScreen.player.posX >> 16;
                                    int y = GameScreen.player.posY >> 16;
                                    int xo = GameScreen.anim.facing == 0 ? 24 : -24;
                                    Effects.initRings(x - GameScreen.viewX + xo, y - GameScreen.viewY, 48, 24, 24);
                                }
                                // Keys 2 to 10 pick slots 0 to 8 of markedActors.
                                int num = GameScreen.currentKey - 2;
                                if (num >= 0 && num < markedActors.length && markedActors[num] != null)
                                {
                                    boolean inQueue = false;
                                    // A marked actor enters excludedActors at most once. When
                                    // queueIndex reaches targetCount, all targets are picked.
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
                                            Effects.frameCount = -77;
                                        }
                                    }
                                }
                                if (GameScreen.anim.getTimer() == 9)
                                {
                                    Sound.use(6);
                                }
                            }
                            break;
                        }
                        if (GameScreen.anim.animId == 13)
                        {
                            if (GameScreen.anim.getTimer() == -1)
                            {
                                // This is charged when anim 13 ends; anim 14 then starts with
                                // attempts at 0.
                                GameScreen.player.changeHp(-300);
                                attempts = 0;
                                Effects.initTexture();
                                GameScreen.anim.setAnim(14);
                                break;
                            }
                        }
                        else if (GameScreen.anim.animId == 14)
                        {
                            if (GameScreen.anim.getTimer() == 1)
                            {
                                actionState = 8;
                                addTableEntry(2, GameScreen.player.posX >> 16, (GameScreen.player.posY >> 16) + GameScreen.anim.roll(1), GameScreen.player.posX >> 16, 0, 2, 0, 4, 0);
                                Sound.use(9);
                            }
                            // Anim 14 repeats until a key is pressed, or until it ends with
                            // attempts at 5 or more.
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
                            int target;
                            if ((target = findTargetIn(GameScreen.player, actors2, actors2Count, 0, 1)) != -1)
                            {
                                // Damage grows through the combo: 25 for anim 3, 35 for anim 17,
                                // 40 for anim 18.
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
                                if ((activeBullet = findTargetIn(GameScreen.player, bullets, bulletCount, 0, 1)) != -1)
                                {
                                    // A non-negative speed on the hit bullet is passed through
                                    // typeOf to resetEntry.
                                    bullets[activeBullet].baseValue--;
                                    if (bullets[activeBullet].speed >= 0)
                                    {
                                        resetEntry(typeOf(bullets[activeBullet].speed));
                                    }
                                }
                            }
                            // Dash, jump and specials can cancel only the first half of a combo
                            // anim.
                            if ((GameScreen.anim.animId == 3 || GameScreen.anim.animId == 17 || GameScreen.anim.animId == 18) && GameScreen.anim.getTimer() <= GameScreen.anim.getLength() / 2)
                            {
                                // The dash costs 80 hp. Each inputFlags bit 0x10, 8 and 0x20 to
                                // 0x100 locks one move while it is set.
                                if (rollingBit != 0 && (GameScreen.inputFlags & 0x10) == 0 && (GameScreen.player.hp >= 80 || GameScreen.godMode))
                                {
                                    GameScreen.player.changeHp(-80);
                                    GameScreen.stats[6]--;
                                    GameScreen.stats[8]++;
                                    GameScreen.anim.queueAnim(4);
                                    // The target is 120 pixels sideways in the direction of
                                    // rightbit, on the current row.
                                    GameScreen.player.cooldownTimer = GameScreen.player.posX + ((rightbit != 0 ? 120 : -120) << 16);
                                    GameScreen.player.age = GameScreen.player.posY;
                                    // shorten the dash when a unit is in the way
                                    for (int back = 0; back < 120; back += 12)
                                    {
                                        int blocker;
                                        // Points from 0 to 108 pixels ahead are probed every 12
                                        // pixels. The first unit found moves the target so the
                                        // player just touches that unit's near side.
                                        if ((blocker = findUnitAt(GameScreen.player, (GameScreen.player.posX >> 16) + (leftbit != 0 ? -1 : 1) * back, GameScreen.player.age >> 16,
                                                -9, true)) != -1)
                                        {
                                            if (GameScreen.player.posX < actors[blocker].posX)
                                            {
                                                GameScreen.player.cooldownTimer = actors[blocker].posX - (-actors[blocker].sprite.getLeft() + GameScreen.anim.getRight() << 16);
                                                break;
                                            }
                                            GameScreen.player.cooldownTimer = actors[blocker].posX + (-GameScreen.anim.getLeft() + actors[blocker].sprite.getRight() + 1 << 16);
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
                                    // bitIndex picks the special. Move 0 takes 40 hp at once.
                                    // Moves 1, 2 and 3 only test for 40, 150 and 300 hp here and
                                    // charge them later in their anims. godMode skips the hp tests
                                    // but not the charges.
                                    switch (bitIndex)
                                    {
                                        case 0:
                                            if ((GameScreen.inputFlags & 0x20) == 0 && (GameScreen.player.hp >= 40 || GameScreen.godMode))
                                            {
                                                GameScreen.player.changeHp(-40);
                                                GameScreen.stats[6]--;
                                                GameScreen.stats[9]++;
                                                GameScreen.anim.setAnim(9);
                                                // The previous cheatMode is kept in statsLevel
                                                // before being set to 2.
                                                GameScreen.statsLevel = GameScreen.cheatMode;
                                                GameScreen.cheatMode = 2;
                                                Sound.use(4);
                                            }
                                            break;
                                        case 1:
                                            if ((GameScreen.inputFlags & 0x40) == 0 && (GameScreen.player.hp >= 40 || GameScreen.godMode))
                                            {
                                                GameScreen.stats[6]--;
                                                GameScreen.stats[10]++;
                                                GameScreen.anim.setAnim(10);
                                            }
                                            break;
                                        case 2:
                                            if ((GameScreen.inputFlags & 0x80) == 0 && (GameScreen.player.hp >= 150 || GameScreen.godMode))
                                            {
                                                GameScreen.stats[6]--;
                                                GameScreen.stats[11]++;
                                                GameScreen.anim.setAnim(12);
                                            }
                                            break;
                                        case 3:
                                            if ((GameScreen.inputFlags & 0x100) == 0 && (GameScreen.player.hp >= 300 || GameScreen.godMode))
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
                            // Keys 6 or 16 in the first half of anim 3 or 17 flag the next combo
                            // step; the step is taken when the anim ends.
                            if ((GameScreen.currentKey == 6 || GameScreen.currentKey == 16) && (GameScreen.anim.animId == 3 || GameScreen.anim.animId == 17)
                                    && GameScreen.anim.getTimer() <= GameScreen.anim.getLength() / 2)
                            {
                                GameScreen.quitRequested = true;
                            }
                        }
                    }
                    GameScreen.keyAccumulator = 0;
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
                        // Holding attack at the end of a combo anim keeps the player in group 1.
                        if (attackKeyBit == 0)
                        {
                            GameScreen.player.group = 0;
                        }
                    }
                }
                break;
            case 2:
                {
                    short key2;
                    // Group 2 follows grid slots and returns early, so the shared movement and
                    // anim choice below are skipped. A targetId of -1 ends it.
                    if ((key2 = GameScreen.player.targetId) == -1)
                    {
                        GameScreen.player.group = 0;
                        GameScreen.anim.setAnim(0);
                        GameScreen.busy = false;
                        return;
                    }
                    // A slot with state 0 ends the walk and puts the player exactly on that slot.
                    if (GameScreen.grid.slotState[key2] == 0)
                    {
                        GameScreen.player.group = 0;
                        GameScreen.anim.setAnim(0);
                        GameScreen.busy = false;
                        GameScreen.player.posX = GameScreen.grid.slotX[key2] << 16;
                        GameScreen.player.posY = GameScreen.grid.slotY[key2] << 16;
                        return;
                    }
                    if (tryAssignSlot(GameScreen.grid, key2, GameScreen.player.counter))
                    {
                        // hitPoints is read before targetId and counter are overwritten. pivotX
                        // and pivotY are pixels, shifted here into 16.16.
                        short cost = GameScreen.player.hitPoints;
                        GameScreen.player.targetId = nextStep;
                        GameScreen.player.counter = (short) (nextCounter + cost);
                        GameScreen.player.posX = pivotX << 16;
                        GameScreen.player.posY = pivotY << 16;
                        return;
                    }
                    // When no slot can be taken, the player is placed on the pivot and control
                    // returns.
                    GameScreen.player.posX = pivotX << 16;
                    GameScreen.player.posY = pivotY << 16;
                    GameScreen.player.group = 0;
                    GameScreen.anim.setAnim(0);
                    GameScreen.busy = false;
                    return;
                }
            case 3:
                {
                    // Group 3 walks to cooldownTimer/age at 12 and 8 pixels per call. Closer than
                    // one step, each axis snaps; reaching both ends the walk.
                    if (GameScreen.player.posX != GameScreen.player.cooldownTimer)
                    {
                        dX = GameScreen.player.posX < GameScreen.player.cooldownTimer ? 786432 : -786432;
                    }
                    if (GameScreen.player.posY != GameScreen.player.age)
                    {
                        dY = GameScreen.player.posY < GameScreen.player.age ? 524288 : -524288;
                    }
                    moveWithCollision(dX, dY);
                    // Facing follows the sign of width after the move; zero keeps the old facing.
                    if (GameScreen.player.width != 0)
                    {
                        GameScreen.anim.facing = GameScreen.player.width > 0 ? (byte) 0 : (byte) 1;
                    }
                    if (Math.abs(GameScreen.player.cooldownTimer - GameScreen.player.posX) < 786432)
                    {
                        GameScreen.player.posX = GameScreen.player.cooldownTimer;
                    }
                    if (Math.abs(GameScreen.player.age - GameScreen.player.posY) < 524288)
                    {
                        GameScreen.player.posY = GameScreen.player.age;
                    }
                    if (GameScreen.player.posX == GameScreen.player.cooldownTimer && GameScreen.player.posY == GameScreen.player.age)
                    {
                        GameScreen.player.posX = GameScreen.player.cooldownTimer;
                        GameScreen.player.posY = GameScreen.player.age;
                        GameScreen.player.group = 0;
                        GameScreen.busy = false;
                    }
                    GameScreen.anim.queueAnim(1);
                    return;
                }
            case 4:
                if (GameScreen.anim.getTimer() == -1)
                {
                    GameScreen.freeCamera = false;
                    // stats[0] is tutorialStep scaled by 71/1000: 2500 gives 177.
                    GameScreen.stats[0] = GameScreen.tutorialStep * 71 / 1000;
                    addCounters();
                    GameMenu.reset();
                    if (GameMenu.levelsUnlocked == 2)
                    {
                        GameScreen.screenState = 10;
                    }
                    else
                    {
                        GameScreen.screenState = 6;
                        GameMenu.menu = TextUtil.wrapText(MainCanvas.messages[149], MainCanvas.screenWidth - 4, 3);
                        if (MainCanvas.images[24] == null)
                        {
                            GameMenu.loadSprite("/i2", 24);
                        }
                        GameScreen.anim.facing = 0;
                        Effects.initDots(MainCanvas.screenWidth / 2 - MainCanvas.getImageHeight(24) / 2 - 24, 0, Math.min(MainCanvas.screenHeight - 30, MainCanvas.getImageWidth(24) - 24));
                    }
                    GameScreen.setGameMode(1);
                }
                return;
            default:
                break;
        }
        moveWithCollision(dX, dY);

        int dirFlags = GameScreen.player.width;
        int updown = GameScreen.player.height;

        int right = dirFlags;
        switch (GameScreen.player.group)
        {
            case 0:
                // Anim 2 is not replaced by idle or walk until it ends.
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
        // scrollX counts down by one per call and stops at 0.
        if (GameScreen.scrollX > 0)
        {
            GameScreen.scrollX--;
        }
    }

    private static int tileIndexAt(ActorData actor)
    {
        return GameScreen.grid.cellAt(actor.posX >> 16, actor.posY >> 16);
    }

    // Moves the player by (dX, dY), sliding along tiles and units it runs into.
    private static int moveWithCollision(int dX, int dY)
    {
        // A zero step passes zeros to setSize and returns before the null checks.
        if (dX == 0 && dY == 0)
        {
            GameScreen.player.setSize(0, 0);
            return -1;
        }
        if (GameScreen.grid == null || GameScreen.player == null || GameScreen.anim == null)
        {
            return -1;
        }

        // Both axes are clamped before testing, so the tile and unit checks look at the clamped
        // spot.
        int midY = GameScreen.clampY(GameScreen.player.posY + dY);
        int midX = GameScreen.clampX(GameScreen.player.posX + dX);
        // With no horizontal step, the facing picks the value: 0 when facing 0, 1 when facing 1.
        int leftToRight = dX != 0 ? dX : GameScreen.anim.facing == 0 ? 0 : 1;
        if (dX != 0)
        {
            int result;
            if (((result = checkLine(GameScreen.player, midX >> 16, GameScreen.player.posY >> 16, dX, leftToRight > 0 ? 3 : 7, 16711680)) & 0xf0000) != 0)
            {
                // The low 14 bits of the checkLine result are a cell index; index % columns *
                // cellSize is that cell's left edge in pixels. With 20 columns and 16-pixel cells,
                // index 45 gives column 5 and edge 80.
                int addX = (result & 0x3fff) % GameScreen.grid.columns * GameScreen.grid.cellSize;
                if (dX > 0)
                {
                    // Moving right stops the sprite's right edge one pixel short of the cell: with
                    // getRight() at 7 the new x is 80 - 8 = 72.
                    addX = addX - (GameScreen.anim.getRight() + 1);
                }
                else
                {
                    // Moving left puts the sprite's left edge on the cell's far side, cellSize
                    // pixels past its start.
                    addX = addX + (GameScreen.grid.cellSize - GameScreen.anim.getLeft());
                }
                int deltaX = (addX << 16) - GameScreen.player.posX;
                GameScreen.player.cooldownTimer = GameScreen.player.posX;
                // The corrected step goes through the same checks again with the original dY, so
                // the vertical part still gets its own tile and unit tests. cooldownTimer is first
                // set to the pre-move x, so a dash or walk toward it stops here.
                moveWithCollision(deltaX, dY);
                return -1;
            }
            int who;
            if ((who = findUnitAt(GameScreen.player, midX >> 16, GameScreen.player.posY >> 16, -9, false)) != -1)
            {
                int sx = GameScreen.player.posX;
                if (dX > 0)
                {
                    sx = actors[who].posX - (-actors[who].sprite.getLeft() + GameScreen.anim.getRight() + 1 << 16);
                }
                else if (dX < 0)
                {
                    sx = actors[who].posX + (actors[who].sprite.getRight() - GameScreen.anim.getLeft() + 1 << 16);
                }
                int stepX;
                if ((stepX = sx - GameScreen.player.posX) == 0)
                {
                    // already touching: try to slip past above or below the unit
                    int t1 = actors[who].posY - (-actors[who].sprite.getTop() << 16);
                    int t2 = actors[who].posY + (actors[who].sprite.getBottom() << 16);
                    // t1 and t2 are the unit's top and bottom edges. The player slips 8 pixels
                    // toward the nearer one, but only if that spot is free of units and tiles.
                    if (Math.abs(GameScreen.player.posY - t1) >> 16 < Math.abs(GameScreen.player.posY - t2) >> 16)
                    {
                        dY = -524288;
                    }
                    else
                    {
                        dY = 524288;
                    }
                    int lookLeft = findUnitAt(GameScreen.player, GameScreen.player.posX + stepX >> 16, GameScreen.player.posY + dY >> 16, -9, false);
                    int lookRight = checkLine(GameScreen.player, GameScreen.player.posX + stepX >> 16, GameScreen.player.posY + dY >> 16, stepX, leftToRight > 0 ? 3 : 7, 16711680);
                    if (lookLeft != -1 || (lookRight & 0xf0000) != 0)
                    {
                        dY = 0;
                    }
                }
                GameScreen.player.cooldownTimer = GameScreen.player.posX;
                // When the slide is blocked, stepX and dY are both zero. The recursive call then
                // only clears the size and returns, so this path cannot recurse again.
                moveWithCollision(stepX, dY);
                return -1;
            }
        }
        if (dY != 0)
        {
            int result;
            if (((result = checkLine(GameScreen.player, midX >> 16, midY >> 16, leftToRight, dY >= 0 ? 5 : 1, 16711680)) & 0xf0000) != 0)
            {
                new StringBuffer().append(GameScreen.tutorialStep).append("\t\t Y-collision detected hitTile=").append(result).append(" [")
                        .append((result & 0x3fff) % GameScreen.grid.columns).append("][").append((result & 0x3fff) / GameScreen.grid.columns)
                        .append("] leftToRight ").append(leftToRight).toString();
                Debug.trace();
                // The row of the hit cell is index / columns; times cellSize this gives the cell's
                // top edge in pixels. Down and up are placed the same way as right and left above.
                int addY = (result & 0x3fff) / GameScreen.grid.columns * GameScreen.grid.cellSize;
                if (dY >= 0)
                {
                    addY = addY - (GameScreen.anim.getBottom() + 1);
                }
                else
                {
                    addY = addY + (GameScreen.grid.cellSize - GameScreen.anim.getTop());
                }
                int deltaY = (addY << 16) - GameScreen.player.posY;
                GameScreen.player.age = GameScreen.player.posY;
                moveWithCollision(dX, deltaY);
                return -1;
            }
            int who;
            if ((who = findUnitAt(GameScreen.player, midX >> 16, midY >> 16, -9, false)) != -1)
            {
                int sy = GameScreen.player.posY;
                if (dY > 0)
                {
                    sy = actors[who].posY - (-actors[who].sprite.getTop() << 16);
                }
                else if (dY < 0)
                {
                    sy = actors[who].posY + (actors[who].sprite.getBottom() - GameScreen.anim.getTop() + 1 << 16);
                }
                int stepY = sy - GameScreen.player.posY;
                // Only a pure vertical move that already touches the unit sidesteps 12 pixels in
                // the facing direction. When that spot is taken, stepY is dropped, but the
                // sideways step still runs through the checks in the recursive call.
                if (dX == 0 && stepY == 0)
                {
                    // already touching: try to slip past sideways in the facing direction
                    dX = 786432;
                    if (GameScreen.anim.facing == 1)
                    {
                        dX = -dX;
                    }
                    int lookLeft = findUnitAt(GameScreen.player, GameScreen.player.posX + dX >> 16, GameScreen.player.posY + stepY >> 16, -9, false);
                    int lookRight = checkLine(GameScreen.player, GameScreen.player.posX + dX >> 16, GameScreen.player.posY + stepY >> 16, dX, leftToRight > 0 ? 3 : 7, 16711680);
                    if (lookLeft != -1 || (lookRight & 0xf0000) != 0)
                    {
                        stepY = 0;
                    }
                }
                GameScreen.player.age = GameScreen.player.posY;
                moveWithCollision(dX, stepY);
                return -1;
            }
        }
        GameScreen.player.setSize(dX, dY);
        if (GameScreen.collisionMode == 1 && (GameScreen.player.posX != midX || GameScreen.player.posY != midY) && GameScreen.anim.animId == 1)
        {
            int animType = GameScreen.anim.getTimer();
            if (GameScreen.collisionMode == 4 && (tileIndexAt(GameScreen.player) & 0x100000) == 0)
            {
                animType = 0;
            }
            if (animType == 1)
            {
                // Walk anim 1 adds a table entry on timer 1 and on timer 5; the first is placed 6
                // pixels (393216 in 16.16) above the player. These calls pass 16.16 coordinates,
                // while the anim 14 entry passes pixels.
                addTableEntry(6, GameScreen.player.posX, GameScreen.player.posY - 393216, GameScreen.player.posX, GameScreen.player.posY, 1, 0, 28, GameScreen.anim.facing);
            }
            else if (animType == 5)
            {
                addTableEntry(6, GameScreen.player.posX, GameScreen.player.posY, GameScreen.player.posX, GameScreen.player.posY, 1, 1, 28, GameScreen.anim.facing);
            }
        }

        // Position is written only here, after every check has passed. The return is 0 only when
        // the requested step was applied unchanged. Any stop or corrected step returns -1, even
        // when the recursive call moved the player.
        GameScreen.player.posX = midX;
        GameScreen.player.posY = midY;
        return 0;
    }
}
