/**
 * Per-tick game logic driven by GameScreen.screenState: fades, menu and result transitions, dialog
 * paging, camera easing, and the update of every actor in actors[]. Positions are 16.16 fixed
 * point: x >> 16 gives pixels and n << 16 turns pixels back. So 1572864 is 24 px, 2097152 is 32 px
 * and 3145728 is 48 px.
 */
public final class GameScreen2 extends GameScreen {
    static int fadeLevel;
    private static int fadeRate;
    private static ActorData blocker;
    private static ActorData target;
    private static int actionState;
    public static int bitIndex = 0;
    private static Spinner bossAnim;
    private static Spinner backgroundSprite;
    private static Spinner foregroundSprite;
    private static Spinner extraAnim;
    private static int currentLevel;
    private static int frameIndex;
    private static short stepCounter;
    private static Spinner downMover;
    private int cameraX2;
    private int cameraY2;
    private int offsetX;
    private int offsetY;
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    private static int cameraSpeed;
    public static String[][] messages;
    private static int messageIndex;
    /**
     * Six follow positions around the hero. Slots 0 and 1 sit at the full follow distance to the
     * right and left, at hero height. Slots 2 and 3 sit at two thirds of it to the right, 32 px
     * above and below. Slots 4 and 5 are the same on the left.
     */
    private static ActorData[] grappleSlots = new ActorData[6];
    /**
     * firstSlot holds the type 2, 7 or 10 actor kept right of the hero, and rightTarget the one
     * kept left of it. An actor holds at most one of them.
     */
    private static ActorData firstSlot;
    private static ActorData rightTarget;
    /**
     * Only the first actorCount entries of actors[] are updated each tick, out of room for 64.
     * actors2 and bullets hold 32 each.
     */
    private static ActorData[] actors = new ActorData[64];
    private static int actorCount;
    private static ActorData[] actors2 = new ActorData[32];
    private static int actorCount2;
    private static ActorData[] bullets = new ActorData[32];
    private static int bulletCount;
    /**
     * pivotX and pivotY (in pixels), together with nextStep and nextCounter, are read straight
     * after advanceOnPath returns true, as the new position, node and counter.
     */
    private static int pivotX;
    private static int pivotY;
    private static short nextStep;
    private static short nextCounter;

    /**
     * Runs one tick. Each state consumes the input fields (currentKey, keyAccumulator, lastKey)
     * its own way. currentKey is cleared at the end unless a branch returns early.
     */
    protected final void onTick() {
        // tutorialStep counts ticks of active play only: state 1, no dialog open, no exit pending.
        // The best-time record and the trigger checks below both scale it.
        if (GameScreen.screenState == 1 && GameScreen.activeDialog == -1 && !GameScreen.exitFlag) {
            GameScreen.tutorialStep++;
        }
        switch (GameScreen.screenState) {
            case 4:
                if (fadeLevel > 0) {
                    fadeLevel -= 24;
                    int n = -24;
                    if (Config.frameImages[24] != null) {
                        n += Config.randomOffset(24);
                    }
                    // The hill offset starts at -24 and adds randomOffset(24) only when frame
                    // image 24 exists. It is capped at viewHeight - 30 - 24; for example, a
                    // viewHeight of 320 caps it at 266.
                    Backdrop.updateHills(n = Math.min(n, Config.viewHeight - 30 - 24));
                    if (Backdrop.hillState != null && Backdrop.hillState[0] == 0) {
                        SlotCache.use(9);
                    }
                    // Once the fade reaches 0, spinner animation 16 starts. The else branch then
                    // waits for it to end (framesLeft() == -1) before clearing counters and
                    // saveData and closing the menu.
                    if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        GameScreen.spinner.setAnim(16);
                    }
                } else {
                    GameScreen.spinner.advance();
                    if (GameScreen.spinner.framesLeft() == -1) {
                        Images.fillArray(GameScreen.counters, 0);
                        GameProgress.saveData = null;
                        Config.menu.close();
                    }
                }
                break;
            case 10:
                GameScreen.keyAccumulator = 0;
                int n = GameScreen.achievedBits[0];
                // Example: tutorialStep 2000 gives 2000 * 71 / 1000 = 142. Math.max keeps the
                // larger of this and the stored value, so a slower run never lowers
                // achievedBits[0]. tutorialStep * 71 overflows int above 30246050.
                int n1 = GameScreen.tutorialStep * 71 / 1000;
                GameScreen.achievedBits[0] = Math.max(n1, n);
                GameProgress.clearLevel();
                Config.menu.setTab(5);
                GameProgress.updateProgress();
                Config.nextScreen = 2;
                GameScreen.resultState = 5;
                break;
            case 2:
                // Continues on key 6 or 16, or when bit 1 of keyAccumulator is set.
                if (GameScreen.currentKey == 6 || GameScreen.currentKey == 16 || (GameScreen.keyAccumulator >> 1 & 1) != 0) {
                    GameProgress.saveData = null;
                    GameScreen.lastKey = 0;
                    GameScreen.keyAccumulator = 0;
                    GameScreen.currentKey = 0;
                    GameScreen.tutorialStep = 0;
                    GameScreen.screenState = 1;
                    // levelFlags[currentLevel][1] is reset to 0 only on the first stage
                    // (frameIndex 0) of an arena below 99. A value of 2 is never overwritten here.
                    if (GameScreen.arenaLevel < 99 && frameIndex == 0 && GameScreen.levelFlags[currentLevel][1] != 2) {
                        GameScreen.levelFlags[currentLevel][1] = 0;
                    }
                    // The start node's entry is reset before its script runs. A negative startNode
                    // skips both.
                    if (GameScreen.pathGraph != null && GameScreen.pathGraph.startNode >= 0) {
                        resetEntry(GameScreen.pathGraph.startNode);
                        runScript(GameScreen.pathGraph.startNode);
                    }
                }
                break;
            case 6:
                Backdrop.updateHills(Config.viewWidth / 2 - Config.measureWidth(24) / 2, Math.min(Config.viewHeight - 30, Config.randomOffset(24) - 24));
                // keyAccumulator is cleared every tick, so input gathered in this state is not
                // carried over.
                GameScreen.keyAccumulator = 0;
                break;
            case 9:
                // Only a positive result from handleCheatKey is passed on to onAction.
                n = GameScreen.handleCheatKey(GameScreen.currentKey);
                if (n > 0) {
                    onAction(n);
                }
                GameScreen.keyAccumulator = 0;
                break;
            case 11:
                if (GameScreen.currentKey > 0) {
                    // Keys 16, 20, 18, 9, 6 and 7 call moveCursor(true). Keys 14, 19, 17, 3 and 5
                    // call moveCursor(false). Key 15 resets the level.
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
                        // Pages a message. While lines remain beyond dialogScroll + dialogStep,
                        // the scroll moves on by dialogStep; otherwise the message closes.
                        // Example: 10 lines, scroll 6, step 3 gives 10 - 6 - 3 = 1 > 0, so the
                        // scroll becomes 9. Next time 10 - 9 - 3 = -2, so messageIndex returns to
                        // -1.
                        if ((n = messages[messageIndex].length - GameScreen.dialogScroll - GameScreen.dialogStep) > 0) {
                            GameScreen.dialogScroll += GameScreen.dialogStep;
                        } else {
                            messageIndex = -1;
                            GameScreen.dialogSequence = 0;
                        }
                    }
                    GameScreen.keyAccumulator = 0;
                    Config.menuIndex = 0;
                    GameScreen.currentKey = 0;
                    if (messageIndex == -1) {
                    }
                }
                // The camera eases toward (offsetX, offsetY) by at most cameraSpeed per axis per
                // tick and snaps once closer than that. Example: speed 8, camera 100, offset 130
                // gives 108, 116, 124, then the gap of 6 < 8 snaps it to 130.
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
                // Clamping runs after easing, so the min/max bounds win over the offset. Both Y
                // branches end the case.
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
                if (fadeLevel != 0) {
                    if (fadeLevel < 0) {
                        // fadeLevel moves toward 0 from either sign by fadeRate / 10 per tick and
                        // stops exactly at 0. Integer division makes the step 0 when fadeRate is
                        // below 10. Example: fadeLevel -100 with fadeRate 35 uses a step of 3 and
                        // takes 34 ticks.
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
                if (GameScreen.activeDialog != -1 && GameScreen.dialogSequence == 1) {
                    GameScreen.advanceDialog(GameScreen.lastKey);
                    // Returning here skips the currentKey reset at the end of onTick, so the key
                    // survives into the next tick while the dialog is open.
                    return;
                }
                // Every node's script runs each tick, but only while frameSkip is positive. A null
                // graph or null adjacency skips this.
                if (GameScreen.pathGraph != null && GameScreen.pathGraph.adjacency != null && GameScreen.frameSkip > 0) {
                    int n5 = 0;
                    while (n5 < GameScreen.pathGraph.adjacency.length) {
                        runScript(n5);
                        ++n5;
                    }
                }
                // Once screenState has become 11, actors are not updated on this tick.
                if (GameScreen.screenState == 11) break;
                // Key 14 cycles bitIndex through 0 to 3, skipping each index whose bit (5 +
                // bitIndex) is set in inputFlags. Example: from 1 with bit 7 set, it steps to 2,
                // finds bit 7 set, and lands on 3.
                if (GameScreen.lastKey == 14 && GameScreen.canAttack()) {
                    bitIndex = ++bitIndex % 4;
                    while ((GameScreen.inputFlags & 1 << 5 + bitIndex) != 0) {
                        bitIndex = ++bitIndex % 4;
                    }
                    GameScreen.lastKey = 0;
                    GameScreen.keyAccumulator = 0;
                    GameScreen.currentKey = 0;
                }
                for (n4 = 0; n4 < actorCount; n4++) {
                    ActorData actor;
                    Spinner anim;
                    // Skipped: empty entries, the hero, actors in group -1 and sprites marked
                    // done. group is the state, and category picks which state machine reads it.
                    if ((actor = actors[n4]) != null && actor != GameScreen.hero && actor.group != -1 && !(anim = actor.sprite).done) {
                        byte state = actor.group;
                        byte facing = anim.facing;
                        categorySwitch: switch (actor.category) {
                            case 0:
                                {
                                    byte newFacing = facing;
                                    anim.visible = true;
                                    // hitTimer counts down the hit flash. hitEffect goes back to
                                    // -1 on the tick it reaches 0.
                                    if (actor.hitTimer > 0) {
                                        actor.hitTimer--;
                                        if (actor.hitTimer == 0) {
                                            actor.hitEffect = -1;
                                        }
                                    }
                                    switch (state) {
                                        case -1:
                                            anim.visible = false;
                                            break;
                                        case 1:
                                            {
                                                int moving = 1;
                                                if (actor.posY < actor.targetY) {
                                                    // Moves a fixed 471859 per tick on each axis, about
                                                    // 7.2 px (471859 / 65536), clamped so the target is
                                                    // never overshot. Facing follows X: 0 toward larger
                                                    // X, 1 toward smaller.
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
                                                // Arriving on both axes ends the move: group returns
                                                // to 0, animation 0 plays and actorMoving is
                                                // cleared.
                                                if (actor.posX == actor.targetX && actor.posY == actor.targetY) {
                                                    moving = 0;
                                                    actor.group = 0;
                                                    GameScreen.actorMoving = false;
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
                                    int dx = actor.velX;
                                    int dy = actor.velY;
                                    // hitTimer is not decremented here in group 8, because in that
                                    // group it counts down the pickup's remaining life instead of
                                    // the hit flash.
                                    if (actor.hitTimer > 0 && actor.group != 8) {
                                        actor.hitTimer--;
                                        if (actor.hitTimer == 0) {
                                            actor.hitEffect = -1;
                                        }
                                    }
                                    switch (state) {
                                        case 0:
                                            anim.visible = true;
                                            anim.advance();
                                            break;
                                        case 1:
                                            {
                                                int moving = 1;
                                                if (actor.posX != actor.targetX) {
                                                    dx = actor.posX < actor.targetX ? actor.speed : -actor.speed;
                                                }
                                                if (actor.posY != actor.targetY) {
                                                    dy = actor.posY < actor.targetY ? actor.speed : -actor.speed;
                                                }
                                                moveActor(actor, dx, dy);
                                                if (actor.velX != 0) {
                                                    anim.facing = actor.velX > 0 ? (byte) 0 : (byte) 1;
                                                }
                                                // Snaps onto the target once both axes are within
                                                // one step, so a speed that does not divide the
                                                // distance still ends exactly on it.
                                                if (Math.abs(actor.targetX - actor.posX) < actor.speed
                                                        && Math.abs(actor.targetY - actor.posY) < actor.speed) {
                                                    actor.posX = actor.targetX;
                                                    actor.posY = actor.targetY;
                                                    moving = 0;
                                                    actor.group = 0;
                                                    GameScreen.actorMoving = false;
                                                }
                                                anim.changeAnim(moving);
                                                anim.advance();
                                                break;
                                            }
                                        // State 2 chains animations, setting the next one when
                                        // each ends (framesLeft() == -1): 3 to 6, 8 to 7, 9 to 10
                                        // to 6, type 15's 15 to 5, and type 13's 11 to 2 with
                                        // group 5. Any other animation ends in group 3.
                                        case 2:
                                            anim.advance();
                                            if (anim.animId == 3) {
                                                if (anim.framesLeft() >= 2) {
                                                    // While animation 3 has two or more frames left, the
                                                    // actor is pushed at twice its speed toward its
                                                    // target. Facing is saved and restored around
                                                    // moveActor, so it ends as it was before the push.
                                                    byte savedFacing = anim.facing;
                                                    if (actor.posX != actor.targetX) {
                                                        dx = 2 * (actor.posX < actor.targetX ? actor.speed : -actor.speed);
                                                    }
                                                    if (actor.posY != actor.targetY) {
                                                        dy = 2 * (actor.posY < actor.targetY ? actor.speed : -actor.speed);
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
                                            if (anim.animId == 8) {
                                                // Animation 8, and type 15's animation 15, pass the
                                                // actor's screen Y to Backdrop.updateHills on every
                                                // tick they play.
                                                Backdrop.updateHills((actor.posY >> 16) - GameScreen.viewY);
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(7);
                                                    anim.advance();
                                                }
                                                break;
                                            }
                                            if (actor.type == 15 && anim.animId == 15) {
                                                Backdrop.updateHills((actor.posY >> 16) - GameScreen.viewY);
                                                if (anim.framesLeft() == -1) {
                                                    anim.setAnim(5);
                                                    anim.advance();
                                                }
                                                break;
                                            }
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
                                            if (actor.type == 13 && anim.animId == 11) {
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
                                                int inSlot = 0;
                                                // followDistance() is in pixels and is shifted to
                                                // 16.16 to match positions. The slot promotions
                                                // below use this actor's distance even when they
                                                // move a different actor between slots.
                                                int distance = actor.followDistance() << 16;
                                                placement: {
                                                    switch (actor.type) {
                                                        case 1:
                                                        case 6:
                                                        case 9:
                                                            // Slot 0 (right) is refilled when it is empty and
                                                            // its spot is inside the map. It takes from slot 2
                                                            // or 3 if the right two-thirds spot is in bounds,
                                                            // then from 4 or 5 if the left one is, and last from
                                                            // slot 1 when the left full-distance spot lies below
                                                            // X 0.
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
                                                            // Slot 1 (left) is refilled the same way, mirrored.
                                                            // Slot 0 moves over only when the right spot lies
                                                            // past the map width.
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
                                                                        && GameScreen.hero.posX + distance > GameScreen.pathGraph.width << 16) {
                                                                    grappleSlots[1] = grappleSlots[0];
                                                                    grappleSlots[0] = null;
                                                                }
                                                            }
                                                            for (int slot = grappleSlots.length - 1; slot >= 0; slot--) {
                                                                if (grappleSlots[slot] == actor) {
                                                                    inSlot = 1;
                                                                }
                                                            }
                                                            // An actor in no slot tries claimSlot. If it still
                                                            // holds none, every slot check below misses and
                                                            // placement ends at break placement.
                                                            if (inSlot == 0) {
                                                                claimSlot(grappleSlots, actor);
                                                            }
                                                            // Each slot sets a target beside the hero. When that
                                                            // spot leaves the map, the actor tries claimSlot and
                                                            // clears its old slot on success. Otherwise it aims
                                                            // for the mirrored spot 24 px lower, or 24 px higher
                                                            // for slots 2 and 4. Lower targets are capped at the
                                                            // map's bottom edge.
                                                            if (grappleSlots[0] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX + distance)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[0] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX - distance;
                                                                    actor.targetY = GameScreen.hero.posY + 1572864;
                                                                    if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                        actor.targetY = GameScreen.pathGraph.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + distance;
                                                                actor.targetY = GameScreen.hero.posY;
                                                                break;
                                                            }
                                                            if (grappleSlots[1] == actor) {
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX - distance)) {
                                                                    if (claimSlot(grappleSlots, actor)) {
                                                                        grappleSlots[1] = null;
                                                                        break;
                                                                    }
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                    actor.targetY = GameScreen.hero.posY + 1572864;
                                                                    if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                        actor.targetY = GameScreen.pathGraph.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                // A left-side actor that is still right of the hero
                                                                // first goes to the hero's X, 24 px below or above
                                                                // depending on its side of the hero. This way it
                                                                // rounds the hero instead of crossing it. Once at or
                                                                // left of the hero it takes its real spot.
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY + (actor.posY >= GameScreen.hero.posY ? 1
                                                                            : -1) * 1572864;
                                                                    if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                        actor.targetY = GameScreen.pathGraph.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                if (actor.posX <= GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX - distance;
                                                                    actor.targetY = GameScreen.hero.posY;
                                                                }
                                                                break;
                                                            }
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
                                                                    if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                        actor.targetY = GameScreen.pathGraph.height << 16;
                                                                    }
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + distance * 2 / 3;
                                                                actor.targetY = GameScreen.hero.posY + 2097152;
                                                                if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                    actor.targetY = GameScreen.pathGraph.height << 16;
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
                                                                    if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                        actor.targetY = GameScreen.pathGraph.height << 16;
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
                                                                    if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                        actor.targetY = GameScreen.pathGraph.height << 16;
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
                                                                if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                    actor.targetY = GameScreen.pathGraph.height << 16;
                                                                }
                                                                break;
                                                            }
                                                            // An actor of these types that holds no grapple slot
                                                            // gets no new target. It also skips the
                                                            // blocking-actor check below.
                                                            break placement;
                                                        case 2:
                                                        case 7:
                                                        case 10:
                                                            // Types 2, 7 and 10 use the two single slots
                                                            // instead. An actor holding neither takes firstSlot
                                                            // if the right spot is in bounds, else rightTarget
                                                            // if the left one is.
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
                                                                // If its side leaves the map, the actor swaps to the
                                                                // other slot when that is free. When it is held, the
                                                                // actor heads for four fifths of the distance on the
                                                                // other side, 24 px lower.
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX + distance)) {
                                                                    if (rightTarget == null) {
                                                                        firstSlot = null;
                                                                        rightTarget = actor;
                                                                    } else {
                                                                        actor.targetX = GameScreen.hero.posX - distance * 4 / 5;
                                                                        actor.targetY += 1572864;
                                                                        if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                            actor.targetY = GameScreen.pathGraph.height << 16;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            if (rightTarget == actor) {
                                                                // Same rounding as slot 1 above, but it passes the
                                                                // hero 48 px above or below (2 × 24 px).
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY + (actor.posY >= GameScreen.hero.posY ? 2
                                                                            : -2) * 1572864;
                                                                    if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                        actor.targetY = GameScreen.pathGraph.height << 16;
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
                                                                        if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                            actor.targetY = GameScreen.pathGraph.height << 16;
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
                                                                // A type 4 actor farther from the hero than
                                                                // attackRange() closes in to attackRange instead of
                                                                // its follow distance.
                                                                if (actor.type == 4 && (heroDistance = Images.distance(actor.posX >> 16,
                                                                        actor.posY >> 16, GameScreen.hero.posX >> 16,
                                                                        GameScreen.hero.posY >> 16)) > actor.attackRange()) {
                                                                    distance = actor.attackRange() << 16;
                                                                }
                                                                // Type 14 matches the hero's height. The other types
                                                                // keep their Y unless they are more than the
                                                                // distance above or below the hero, in which case
                                                                // they come to that limit.
                                                                if (actor.type == 14) {
                                                                    actor.targetY = GameScreen.hero.posY;
                                                                } else {
                                                                    actor.targetY = actor.posY;
                                                                    if (actor.posY > GameScreen.hero.posY + distance) {
                                                                        actor.targetY = GameScreen.hero.posY + distance;
                                                                        if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                            actor.targetY = GameScreen.pathGraph.height << 16;
                                                                        }
                                                                    } else if (actor.posY < GameScreen.hero.posY - distance) {
                                                                        actor.targetY = GameScreen.hero.posY - distance;
                                                                    }
                                                                }
                                                                // These actors stay on their own side of the hero.
                                                                // They hold position when already between the follow
                                                                // distance and attackRange from the hero. When their
                                                                // side's spot is off the map they switch sides,
                                                                // except type 4.
                                                                if (actor.posX > GameScreen.hero.posX) {
                                                                    if (!GameScreen.isInBounds(GameScreen.hero.posX + distance) && actor.type != 4) {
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
                                                                if (!GameScreen.isInBounds(GameScreen.hero.posX - distance) && actor.type != 4) {
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                    break;
                                                                }
                                                                if (actor.posX <= GameScreen.hero.posX - distance
                                                                        && actor.posX > GameScreen.hero.posX - (actor.attackRange() << 16)) {
                                                                    actor.targetX = actor.posX;
                                                                    break;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX - distance;
                                                                // Type 14 never takes a left-side spot at X 120 px
                                                                // or less; it goes right instead.
                                                                if (actor.type == 14 && actor.targetX >> 16 <= 120) {
                                                                    actor.targetX = GameScreen.hero.posX + distance;
                                                                }
                                                                break;
                                                            }
                                                        case 5:
                                                            actor.targetY = actor.posY;
                                                            // Type 5 within attackRange picks a random side,
                                                            // flipped if needed to keep the spot between 0 and
                                                            // the map width. It then enters group 12, which
                                                            // later sets posX straight to targetX.
                                                            if (Math.abs(actor.posX - GameScreen.hero.posX) <= actor.attackRange() << 16) {
                                                                int side = Images.random(0, 100) < 50 ? 1 : -1;
                                                                if (GameScreen.hero.posX + side * distance < 0) {
                                                                    side = 1;
                                                                } else if (GameScreen.hero.posX + side * distance > GameScreen.pathGraph.width << 16) {
                                                                    side = -1;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + side * distance;
                                                                actor.group = 12;
                                                                break;
                                                            }
                                                            // Outside attackRange it closes in on its own side,
                                                            // and only when farther than the follow distance.
                                                            if (Math.abs(actor.posX - GameScreen.hero.posX) > distance) {
                                                                int side = actor.posX > GameScreen.hero.posX ? 1 : -1;
                                                                if (GameScreen.hero.posX + side * distance < 0) {
                                                                    side = 1;
                                                                } else if (GameScreen.hero.posX + side * distance > GameScreen.pathGraph.width << 16) {
                                                                    side = -1;
                                                                }
                                                                actor.targetX = GameScreen.hero.posX + side * distance;
                                                            }
                                                            break;
                                                        case 13:
                                                            // Below 1000 hp, type 13 stays where it is and skips
                                                            // the blocking check. It therefore counts as arrived
                                                            // at once and picks its attack below.
                                                            if (actor.hp < 1000) {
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
                                                            if (GameScreen.hero.posX + distance < GameScreen.pathGraph.width << 16) {
                                                                actor.targetX = GameScreen.hero.posX + distance;
                                                                break;
                                                            }
                                                            actor.targetX = GameScreen.hero.posX - distance;
                                                            break;
                                                        case 15:
                                                            actor.targetY = actor.posY;
                                                            // Type 15 jitters its Y by up to ±48 px. It does so
                                                            // half the time while playing animation 5, otherwise
                                                            // 40% of the time when already within the distance
                                                            // of the hero's height.
                                                            if (actor.sprite.animId == 5 && Images.random(0, 100) < 50) {
                                                                actor.targetY += Images.random(-3145728, 3145728);
                                                            } else if (actor.posY > GameScreen.hero.posY + distance) {
                                                                actor.targetY = GameScreen.hero.posY + distance;
                                                            } else if (actor.posY < GameScreen.hero.posY - distance) {
                                                                actor.targetY = GameScreen.hero.posY - distance;
                                                            } else if (Images.random(0, 100) < 40) {
                                                                actor.targetY += Images.random(-3145728, 3145728);
                                                            }
                                                            if (actor.targetY > GameScreen.pathGraph.height << 16) {
                                                                actor.targetY = GameScreen.pathGraph.height << 16;
                                                            }
                                                            actor.targetX = actor.posX;
                                                            // It keeps its own side of the hero 90% of the time
                                                            // when that spot is on the map, and takes the other
                                                            // side otherwise.
                                                            if (actor.posX > GameScreen.hero.posX) {
                                                                if (GameScreen.hero.posX + distance <= GameScreen.pathGraph.width << 16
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
                                                    // The chosen spot is checked against other actors,
                                                    // then once more after shifting; a third overlap is
                                                    // not resolved. hitIndex indexes actors[].
                                                    if ((hitIndex = findBlockingActor(actor, actor.targetX >> 16, actor.targetY >> 16, -9, false)) != -1) {
                                                        // Types 13 and 4 switch to the hero's other side
                                                        // before the vertical shift, clamped between 0 and
                                                        // the map width.
                                                        if (actor.type == 13 || actor.type == 4) {
                                                            actor.targetX = GameScreen.hero.posX + (actor.posX < GameScreen.hero.posX ? distance : -distance);
                                                            if (actor.targetX > GameScreen.pathGraph.width << 16) {
                                                                actor.targetX = GameScreen.pathGraph.width << 16;
                                                            }
                                                            if (actor.targetX < 0) {
                                                                actor.targetX = 0;
                                                            }
                                                        }
                                                        // An actor above the blocker goes to blocker.posY
                                                        // plus the blocker's topOffset. Otherwise it goes
                                                        // just below: the blocker's bottomOffset minus the
                                                        // actor's own topOffset, plus 1 px.
                                                        if (actor.posY < actors[hitIndex].posY) {
                                                            actor.targetY = actors[hitIndex].posY - (-actors[hitIndex].sprite.topOffset() << 16);
                                                        } else {
                                                            actor.targetY = actors[hitIndex].posY
                                                                    + (-actor.sprite.topOffset() + actors[hitIndex].sprite.bottomOffset() + 1 << 16);
                                                        }
                                                        int hitIndex2;
                                                        if ((hitIndex2 = findBlockingActor(actor, actor.targetX >> 16, actor.targetY >> 16, -9, false))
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
                                                if (actor.posX != actor.targetX) {
                                                    dx = actor.posX < actor.targetX ? actor.speed : -actor.speed;
                                                }
                                                if (actor.posY != actor.targetY) {
                                                    dy = actor.posY < actor.targetY ? actor.speed : -actor.speed;
                                                }
                                                moveActor(actor, dx, dy);
                                                if (actor.velX != 0) {
                                                    anim.facing = actor.velX > 0 ? (byte) 0 : (byte) 1;
                                                }
                                                // Arrival means matching the target on both axes,
                                                // while the target is not the hero's exact X. Every
                                                // type except 4 then faces the hero, enters group 5
                                                // and picks an attack animation by type.
                                                if (actor.targetX == actor.posX && actor.targetX != GameScreen.hero.posX && actor.targetY == actor.posY) {
                                                    if (actor.type != 4) {
                                                        if (actor.type == 13) {
                                                            anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            actor.group = 5;
                                                            // Type 13 picks by health: below 1000 hp a charge
                                                            // (animation 8), below 2000 animation 14, otherwise
                                                            // animation 2.
                                                            if (actor.hp < 1000) {
                                                                int heroDistance;
                                                                if ((heroDistance = Images.distance(actor.posX >> 16, actor.posY >> 16,
                                                                        GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) > 120) {
                                                                    actor.targetX = GameScreen.hero.posX;
                                                                    actor.targetY = GameScreen.hero.posY;
                                                                } else {
                                                                    // Charge target. Beyond 120 px the actor aims
                                                                    // straight at the hero. Within that, it overshoots
                                                                    // by a factor of 5 minus (pixel gap / 24) on each
                                                                    // axis. Example: hero 48 px to the right gives 48 /
                                                                    // 24 = 2, so targetX = posX + 3 × 48 px, which is 96
                                                                    // px past the hero. At a 120 px gap the factor is 0
                                                                    // and the actor stays put.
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
                                                            if (actor.hp < 2000) {
                                                                anim.setAnim(14);
                                                                break;
                                                            }
                                                            anim.setAnim(2);
                                                            break;
                                                        }
                                                        if (actor.type == 5) {
                                                            anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            actor.group = 5;
                                                            // Type 5 tries three things in order. First a
                                                            // special attack, when canSpecialAttack allows it.
                                                            // Otherwise it calls restore() on every wounded
                                                            // holder of slot 0, slot 1, firstSlot or rightTarget
                                                            // and plays animation 17. If none was wounded, it
                                                            // aims at the hero, offset by half the hero sprite's
                                                            // boundsValue(1), and plays animation 2.
                                                            if (canSpecialAttack(actor)) {
                                                                anim.setAnim(14);
                                                                break;
                                                            }
                                                            int restored = 0;
                                                            if (grappleSlots[0] != null && grappleSlots[0].hp < grappleSlots[0].maxHp()) {
                                                                grappleSlots[0].restore(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (grappleSlots[1] != null && grappleSlots[1].hp < grappleSlots[1].maxHp()) {
                                                                grappleSlots[1].restore(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (firstSlot != null && firstSlot.hp < firstSlot.maxHp()) {
                                                                firstSlot.restore(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (rightTarget != null && rightTarget.hp < rightTarget.maxHp()) {
                                                                rightTarget.restore(0, 0);
                                                                restored = 1;
                                                            }
                                                            if (restored != 0) {
                                                                anim.setAnim(17);
                                                                break;
                                                            }
                                                            actor.targetX = GameScreen.hero.posX;
                                                            actor.targetY = GameScreen.hero.posY - (-GameScreen.spinner.boundsValue(1) << 16) / 2;
                                                            anim.setAnim(2);
                                                            break;
                                                        }
                                                        if (actor.type == 15) {
                                                            anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            actor.group = 5;
                                                            // Type 15 picks by health. Under 1200 hp, a coin
                                                            // flip decides a special attack if allowed. Under
                                                            // 400, it plays animation 13 or 17 evenly. Under
                                                            // 800, animation 17 at 70%. Otherwise it makes the
                                                            // aimed attack.
                                                            if (actor.hp < 1200 && Images.random(0, 100) < 50 && canSpecialAttack(actor)) {
                                                                anim.setAnim(14);
                                                                break;
                                                            }
                                                            if (actor.hp < 400) {
                                                                if (Images.random(0, 100) < 50) {
                                                                    anim.setAnim(13);
                                                                    break;
                                                                }
                                                                anim.setAnim(17);
                                                                break;
                                                            }
                                                            if (actor.hp < 800 && Images.random(0, 100) < 70) {
                                                                anim.setAnim(17);
                                                                break;
                                                            }
                                                            actor.targetX = GameScreen.hero.posX;
                                                            actor.targetY = GameScreen.hero.posY - (-GameScreen.spinner.boundsValue(1) << 16) / 2;
                                                            anim.setAnim(2);
                                                            break;
                                                        }
                                                        anim.facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                        actor.group = 5;
                                                        anim.setAnim(2);
                                                        break;
                                                    }
                                                    // Type 4 attacks by distance only. Animation 14
                                                    // plays when backgroundSprite exists and is hidden
                                                    // and the hero is from attackRange up to attackRange
                                                    // + 48 px away. Animation 2 plays when the hero is
                                                    // closer than attackRange.
                                                    int heroDistance = Images.distance(actor.posX >> 16, actor.posY >> 16, GameScreen.hero.posX >> 16,
                                                            GameScreen.hero.posY >> 16);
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
                                                anim.changeAnim(actor.velX == 0 && actor.velY == 0 ? 0 : 1);
                                                anim.advance();
                                                break;
                                            }
                                        case 4:
                                            {
                                                int moving = 1;
                                                // State 4 keeps the actor attackRange px from the
                                                // hero on its current side, moving along X only.
                                                actor.targetX = GameScreen.hero.posX + (actor.posX > GameScreen.hero.posX ? 1 : -1) * (actor.attackRange() << 16);
                                                actor.targetY = actor.posY;
                                                if (actor.posX != actor.targetX) {
                                                    dx = actor.posX < actor.targetX ? actor.speed : -actor.speed;
                                                }
                                                moveActor(actor, dx, dy);
                                                if (actor.velX != 0) {
                                                    anim.facing = actor.velX > 0 ? (byte) 0 : (byte) 1;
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
                                            // Group 11 forces animation 2. Unlike group 5, it
                                            // replays the same animation when it ends instead of
                                            // returning to group 3.
                                            if (state == 11) {
                                                anim.changeAnim(2);
                                            }
                                            anim.visible = true;
                                            anim.advance();
                                            // Type 13 with 1000 hp or more keeps its target on the
                                            // hero during the attack. Type 15 playing 17 or 13
                                            // also skips the end-of-animation switch here.
                                            if (actor.type == 13) {
                                                if (actor.hp >= 1000) {
                                                    actor.targetX = GameScreen.hero.posX;
                                                    actor.targetY = GameScreen.hero.posY;
                                                }
                                            } else if ((actor.type != 15 || anim.animId != 17 && anim.animId != 13)
                                                    && anim.framesLeft() == -1) {
                                                if (state == 11) {
                                                    anim.setAnim(anim.animId);
                                                    break;
                                                }
                                                actor.group = 3;
                                                break;
                                            }
                                            // Hits and shots are skipped entirely while
                                            // actionState is 5.
                                            if (actionState != 5) {
                                                switch (actor.type) {
                                                    case 1:
                                                    case 2:
                                                    case 6:
                                                    case 7:
                                                    case 9:
                                                    case 10:
                                                    case 14:
                                                        if (anim.isOnScreen((actor.posX >> 16) - GameScreen.viewX, (actor.posY >> 16) - GameScreen.viewY, 0, 0,
                                                                GameScreen.screenWidth, GameScreen.screenHeight) && Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16,
                                                                0, 1, GameScreen.spinner, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                            damageHero(actor.attackPower);
                                                        }
                                                        break;
                                                    case 3:
                                                    case 8:
                                                    case 11:
                                                        // Fires when framesLeft() is 0, from the sprite's
                                                        // front edge: boundsValue(2) when facing 0,
                                                        // boundsValue(0) when facing 1. shotY is posY + 3/5
                                                        // × boundsValue(1) px. Steps are the pixel distance
                                                        // / 15 + 1, never 0; 150 px gives 11. In group 11 it
                                                        // fires straight ahead to the screen edge at its own
                                                        // height.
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
                                                            int aimY = GameScreen.hero.posY - (-GameScreen.spinner.boundsValue(1) / 2 << 16);
                                                            if (state == 11) {
                                                                aimX = (anim.facing == 0 ? GameScreen.viewX + GameScreen.screenWidth : GameScreen.viewX) << 16;
                                                                aimY = shotY;
                                                            }
                                                            spawnProjectile(1, shotX, shotY, aimX, aimY, 2, 0,
                                                                    Images.distance(shotX >> 16, shotY >> 16, aimX >> 16,
                                                                    aimY >> 16) / 15 + 1, 0);
                                                        }
                                                        break;
                                                    case 4:
                                                        if (anim.animId == 2) {
                                                            if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1, GameScreen.spinner,
                                                                    GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                damageHero(actor.attackPower);
                                                            }
                                                            // Animation 2 also hurts actors in actors2 whose
                                                            // group is not 6, 8, 2 or -1, for half the attack
                                                            // power.
                                                            for (int index = actorCount2 - 1; index >= 0; index--) {
                                                                ActorData other;
                                                                if ((other = actors2[index]).group != 6 && other.group != 8
                                                                        && other.group != 2 && other.group != -1
                                                                        && other != actor && Spinner.collides(anim, actor.posX >> 16,
                                                                        actor.posY >> 16, 0, 1, other.sprite, other.posX >> 16,
                                                                        other.posY >> 16)) {
                                                                    damageActor(other, 8, actor.attackPower / 2);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        // With one frame left, the target is set to the
                                                        // hero's position. With seven frames left, two
                                                        // projectiles head for the current target, with
                                                        // steps = distance / 7 + 1.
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
                                                        // Fires when animation 2 has 12 frames left, and
                                                        // only while foregroundSprite exists and is hidden;
                                                        // that sprite takes the actor's facing. The target
                                                        // is then reset to the actor's own spot so it does
                                                        // not walk.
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
                                                            if (anim.animId == 2) {
                                                                if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1,
                                                                        GameScreen.spinner, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                    damageHero(actor.attackPower);
                                                                }
                                                                if (anim.framesLeft() == -1) {
                                                                    actor.group = 3;
                                                                }
                                                                break;
                                                            }
                                                            // Animation 14 is cut short by the first category 3
                                                            // actor that its box 2 touches. The actor then
                                                            // switches to animation 11 in group 2.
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
                                                                        // Breaking out of categorySwitch here also skips the
                                                                        // effectTimer update further down for this actor on
                                                                        // this tick.
                                                                        break categorySwitch;
                                                                    }
                                                                }
                                                                if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1,
                                                                        GameScreen.spinner, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                    damageHero(actor.attackPower);
                                                                }
                                                                if (anim.framesLeft() == -1) {
                                                                    actor.group = 3;
                                                                }
                                                                break;
                                                            }
                                                            if (anim.animId == 8) {
                                                                if (anim.framesLeft() == -1) {
                                                                    anim.setAnim(12);
                                                                }
                                                                break;
                                                            }
                                                            // Animation 12 moves at twice the normal speed
                                                            // toward the target. At the map's left, right or
                                                            // bottom edge the target drops onto the current
                                                            // position, which stops the charge there. Within two
                                                            // steps of the target it switches to animation 13.
                                                            if (anim.animId == 12) {
                                                                byte savedFacing = anim.facing;
                                                                if (actor.posX != actor.targetX) {
                                                                    dx = 2 * (actor.posX < actor.targetX ? actor.speed : -actor.speed);
                                                                }
                                                                if (actor.posY != actor.targetY) {
                                                                    dy = 2 * (actor.posY < actor.targetY ? actor.speed : -actor.speed);
                                                                }
                                                                moveActor(actor, dx, dy);
                                                                if (actor.posX <= 0) {
                                                                    actor.targetX = actor.posX;
                                                                }
                                                                if (actor.posX >= GameScreen.pathGraph.width << 16) {
                                                                    actor.targetX = actor.posX;
                                                                }
                                                                if (actor.posY >= GameScreen.pathGraph.height << 16) {
                                                                    actor.targetY = actor.posY;
                                                                }
                                                                if (Math.abs(actor.targetX - actor.posX) < 2 * actor.speed
                                                                        && Math.abs(actor.targetY - actor.posY) < 2 * actor.speed) {
                                                                    actor.sprite.setAnim(13);
                                                                }
                                                                anim.facing = savedFacing;
                                                                if (Spinner.collides(anim, actor.posX >> 16, actor.posY >> 16, 0, 1,
                                                                        GameScreen.spinner, GameScreen.hero.posX >> 16, GameScreen.hero.posY >> 16)) {
                                                                    damageHero(actor.attackPower);
                                                                }
                                                                break;
                                                            }
                                                            // When animation 13 or 6 ends, the next charge is
                                                            // aimed the same way as on arrival in state 3.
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
                                                        // Same single shot as type 5, at 3 frames left, with
                                                        // the start height taken from box 3 of the
                                                        // animation.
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
                                                                    actor.targetY, 2, steps, steps, actor.type == 15 ? 4 : 3);
                                                            actor.targetX = actor.posX;
                                                            actor.targetY = actor.posY;
                                                        } else {
                                                            if (anim.animId == 17) {
                                                                new StringBuffer().append("Boss 3 prepare frame ")
                                                                        .append(anim.framesLeft()).toString();
                                                                DebugLog.print();
                                                                // Spawns one projectile when framesLeft() equals
                                                                // frameCount() - 1.
                                                                if (anim.framesLeft() == anim.frameCount() - 1) {
                                                                    DebugLog.print();
                                                                    spawnProjectile(4, actor.posX, actor.posY, actor.posX, actor.posY, 1, -16, 16,
                                                                            0);
                                                                }
                                                                break;
                                                            }
                                                            if (anim.animId == 13) {
                                                                // When animation 13 ends, animation 12 starts. 8
                                                                // projectiles then come from random points within
                                                                // ±120 px across and ±80 px down of the hero, all
                                                                // aimed at it.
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
                                                anim.visible = true;
                                                anim.advance();
                                                // Dying state. Animation 3 pushes back as in state
                                                // 2, then leads to 4. Animation 7 faces the hero and
                                                // starts 3 with a target attackRange from the hero.
                                                // Animations 9, 10 lead to 4. Animation 8, and type
                                                // 15's 15, update the hills and then start 3.
                                                if (anim.animId == 3) {
                                                    if (anim.framesLeft() >= 2) {
                                                        byte savedFacing = anim.facing;
                                                        if (actor.posX != actor.targetX) {
                                                            dx = 2 * (actor.posX < actor.targetX ? actor.speed : -actor.speed);
                                                        }
                                                        if (actor.posY != actor.targetY) {
                                                            dy = 2 * (actor.posY < actor.targetY ? actor.speed : -actor.speed);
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
                                                if (anim.animId != 8 && (actor.type != 15 || anim.animId != 15)) {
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
                                                    if (anim.framesLeft() == -1) {
                                                        // Type 15 leaves no pickup, and it is removed only
                                                        // in mode 2.
                                                        if (actor.type == 15) {
                                                            if (GameProgress.mode == 2) {
                                                                actor.group = -1;
                                                            }
                                                            break;
                                                        }
                                                        // Every slot the actor held is released before it
                                                        // turns into a pickup, so other actors can take
                                                        // them.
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
                                                        actor.hp = 0;
                                                        actor.energy = 0;
                                                        actor.hitTimer = 84;
                                                        actor.hitEffect = -1;
                                                        int roll;
                                                        // roll is 0 whenever canAttack() is false, so only
                                                        // health drops then. A roll of 5 to 9 drops energy.
                                                        // Both drop only for a roll of 10 or more.
                                                        if ((roll = GameScreen.canAttack() ? Images.random(0, 10) : 0) < 5) {
                                                            actor.hp = actor.healthDrop();
                                                            actor.sprite.setAnim(11);
                                                            break;
                                                        }
                                                        if (roll < 10) {
                                                            actor.energy = actor.energyDrop();
                                                            actor.sprite.setAnim(12);
                                                            break;
                                                        }
                                                        actor.hp = actor.healthDrop();
                                                        actor.energy = actor.energyDrop();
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
                                                // A pathNode of -1 ends path movement at once.
                                                if ((node = actor.pathNode) == -1) {
                                                    anim.setAnim(0);
                                                    actor.group = 0;
                                                    GameScreen.actorMoving = false;
                                                    break;
                                                }
                                                // Node type 0 snaps the actor onto the node and
                                                // stops there.
                                                if (GameScreen.pathGraph.nodeType[node] == 0) {
                                                    actor.group = 0;
                                                    GameScreen.actorMoving = false;
                                                    anim.setAnim(0);
                                                    actor.posX = GameScreen.pathGraph.nodeX[node] << 16;
                                                    actor.posY = GameScreen.pathGraph.nodeY[node] << 16;
                                                } else if (advanceOnPath(GameScreen.pathGraph, node, actor.pathProgress)) {
                                                    // The kind check below runs only when a new node is
                                                    // entered. pathProgress is cast to short, so it
                                                    // wraps past 32767.
                                                    int nodeChanged = node != nextStep ? 1 : 0;
                                                    short pathSpeed = actor.pathSpeed;
                                                    actor.pathNode = nextStep;
                                                    actor.pathProgress = (short) (nextCounter + pathSpeed);
                                                    int tileX;
                                                    // Facing changes only when the current X pixel
                                                    // differs from the new pivot: 0 when the pivot lies
                                                    // at larger X, 1 when smaller.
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
                                                        // The low six bits give the node kind. Kind 0 stops,
                                                        // 2 keeps group 7, and 1 switches to attack group 11
                                                        // facing the hero.
                                                        if ((nodeKind = GameScreen.pathGraph.nodeFlags[nextStep] & 0x3f) == 0) {
                                                            anim.setAnim(0);
                                                            actor.group = 0;
                                                            GameScreen.actorMoving = false;
                                                        } else if (nodeKind == 2) {
                                                            actor.group = 7;
                                                        } else if (nodeKind == 1) {
                                                            actor.moveMode = 1;
                                                            actor.group = 11;
                                                            GameScreen.actorMoving = false;
                                                            facing = actor.posX > GameScreen.hero.posX ? (byte) 1 : (byte) 0;
                                                            anim.changeAnim(2);
                                                        }
                                                    }
                                                } else {
                                                    // When advanceOnPath returns false, the actor snaps
                                                    // to the current node and stops.
                                                    actor.posX = GameScreen.pathGraph.nodeX[node] << 16;
                                                    actor.posY = GameScreen.pathGraph.nodeY[node] << 16;
                                                    anim.setAnim(0);
                                                    actor.group = 0;
                                                    GameScreen.actorMoving = false;
                                                }
                                                anim.facing = facing;
                                                anim.advance();
                                                break;
                                            }
                                        case 8:
                                            // In group 8, hitTimer is the pickup's lifetime. It is
                                            // set to 84 on defeat and drops by one per tick. The
                                            // pickup is removed on the tick it falls below 0,
                                            // about 85 ticks later. During its last 28 ticks it
                                            // blinks, hidden on odd values.
                                            actor.hitTimer--;
                                            if (actor.hitTimer < 0) {
                                                actor.group = -1;
                                                break;
                                            }
                                            if (actor.hitTimer < 28) {
                                                anim.visible = (actor.hitTimer & 1) != 1;
                                            }
                                            anim.advance();
                                            if (Spinner.overlaps(actor.sprite, actor.posX >> 16, actor.posY >> 16, GameScreen.spinner, GameScreen.hero.posX >> 16,
                                                    GameScreen.hero.posY >> 16)) {
                                                // Touching the pickup gives its energy and hp to the
                                                // hero, each capped at the hero's maximum, and then
                                                // removes it.
                                                GameScreen.hero.energy += actor.energy;
                                                if (GameScreen.hero.energy > GameScreen.heroMaxEnergy) {
                                                    GameScreen.hero.energy = GameScreen.heroMaxEnergy;
                                                }
                                                GameScreen.hero.hp += actor.hp;
                                                if (GameScreen.hero.hp > GameScreen.heroMaxHp) {
                                                    GameScreen.hero.hp = GameScreen.heroMaxHp;
                                                }
                                                actor.hp = 0;
                                                actor.energy = 0;
                                                actor.group = -1;
                                            }
                                            break;
                                        case 12:
                                            anim.visible = true;
                                            anim.advance();
                                            // Group 12: when animation 16 ends, X jumps straight
                                            // to targetX without moving through the space in
                                            // between. Animation 15 then plays, and group 3
                                            // resumes after it.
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
                                    // effectTimer counts up while it is non-negative. For type 4
                                    // its length is bossAnim.duration(0), for type 13
                                    // extraAnim.duration(0); at that length it hides that sprite
                                    // and resets to -1.
                                    if (actor.effectTimer >= 0) {
                                        actor.effectTimer++;
                                        if (actor.type == 4 && bossAnim != null) {
                                            if (actor.effectTimer >= bossAnim.duration(0)) {
                                                actor.effectTimer = -1;
                                                bossAnim.visible = false;
                                            }
                                            break;
                                        }
                                        if (actor.type == 13 && extraAnim != null && actor.effectTimer >= extraAnim.duration(0)) {
                                            actor.effectTimer = -1;
                                            extraAnim.visible = false;
                                        }
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    anim.visible = true;
                                    if (actor.hitTimer > 0) {
                                        actor.hitTimer--;
                                        if (actor.hitTimer == 0) {
                                            actor.hitEffect = -1;
                                        }
                                    }
                                    switch (state) {
                                        case -1:
                                            anim.visible = false;
                                            // continue moves on to the next actor; nothing follows
                                            // this switch in the loop.
                                            continue;
                                        case 2:
                                            anim.advance();
                                            if (anim.framesLeft() == -1) {
                                                actor.group = 0;
                                                // State 2 plays one animation, then steps to the
                                                // next animation id, or back to 0 after the last
                                                // one, and returns to group 0.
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
                                            // Category 4 moves by velX only. It hits each actor in
                                            // actors2 that is within 48 px of it, between X 0 and
                                            // the screen's right edge, and within 168 px
                                            // (11010048) of the hero horizontally.
                                            actor.posX += actor.velX;
                                            for (int index = actorCount2 - 1; index >= 0; index--) {
                                                ActorData other;
                                                if ((other = actors2[index]).group != 6 && other.group != 8 && other.group != -1
                                                        && (other.group != 2 || other.sprite.animId == 7) && other != actor
                                                        && other.posX >> 16 <= GameScreen.viewX + GameScreen.screenWidth && other.posX >= 0
                                                        && Math.abs(other.posX - GameScreen.hero.posX) <= 11010048
                                                        && Images.distance(actor.posX >> 16, actor.posY >> 16, other.posX >> 16,
                                                        other.posY >> 16) <= 48) {
                                                    damageActor(other, 3, 50);
                                                }
                                            }
                                            int hitIndex;
                                            if (GameScreen.collisionEnabled && (hitIndex = findHit(target, bullets, bulletCount, 0, 1)) != -1) {
                                                bullets[hitIndex].hp--;
                                                if (bullets[hitIndex].triggerId >= 0) {
                                                    resetEntry(scriptForNode(bullets[hitIndex].triggerId));
                                                }
                                            }
                                            // Removed once it is more than 168 px from the hero
                                            // horizontally.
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
                                updateDecoration(actor, anim, state);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (GameScreen.activeDialog == -1 || GameScreen.dialogSequence != 1) {
                    // The hero's cell uses Y - 1 px, so standing exactly on a cell boundary counts
                    // as the cell above. Example: cellSize 16 and Y 32 px give row 31 / 16 = 1. A
                    // negative node closes any dialog. A node starts its script only when no
                    // dialog is active.
                    if ((n = GameScreen.pathGraph.nodeAt((GameScreen.hero.posX >> 16) / GameScreen.pathGraph.cellSize, ((GameScreen.hero.posY >> 16) - 1) / GameScreen.pathGraph.cellSize)) < 0) {
                        GameScreen.activeDialog = -1;
                        GameScreen.dialogSequence = 0;
                    } else if (GameScreen.activeDialog == -1) {
                        resetEntry(scriptForNode(n));
                    }
                }
                handleInput(GameScreen.keyAccumulator);
                updateCamera();
                // An actionState of -1 means no state runs.
                if (actionState != -1) {
                    runState(actionState);
                }
                updateEffects();
                // dialogCursor counts down by one per tick and stops at 0.
                if (GameScreen.dialogCursor > 0) {
                    --GameScreen.dialogCursor;
                }
                if (GameScreen.pathGraph != null) {
                    updateNodes(GameScreen.pathGraph.activeNodes);
                }
                // Triggers are checked only in mode 2, and only when a trigger table exists.
                if (GameProgress.mode != 2 || GameScreen.triggerTable == null) break;
                // triggerTable is read in triples: bit, count threshold, time threshold. A
                // trailing partial triple is ignored. A bit already set in achievedBits[1] is not
                // tested again.
                n = GameScreen.triggerTable.length / 3;
                n4 = 0;
                while (n4 < n) {
                    int n6 = n4 * 3;
                    int n7 = GameScreen.triggerTable[n6];
                    if ((GameScreen.achievedBits[1] & 1 << n7) == 0) {
                        int n8 = GameScreen.triggerTable[n6 + 1];
                        int n9 = GameScreen.triggerTable[n6 + 2];
                        // The same scale as the record, divided by 60: 60000 ticks give 71, and
                        // 120000 give 142.
                        int n10 = GameScreen.tutorialStep * 71 / 60000;
                        // Bit 0 needs time ≥ limit. Bit 1 needs counters[1] ≥ count. Bit 2 needs
                        // time ≤ limit and counters[1] ≥ count. Bit 3 needs time ≥ limit and
                        // counters[2] == 0. Bit 4 needs counters[1] ≥ count and counters[2] == 0.
                        // Other ids set nothing.
                        switch (n7) {
                            case 0: {
                                if (n10 < n9) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 1: {
                                if (GameScreen.counters[1] < n8) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 2: {
                                if (n10 > n9 || GameScreen.counters[1] < n8) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 3: {
                                if (n10 < n9 || GameScreen.counters[2] != 0) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                                break;
                            }
                            case 4: {
                                if (GameScreen.counters[1] < n8 || GameScreen.counters[2] != 0) break;
                                GameScreen.achievedBits[1] |= 1 << n7;
                            }
                        }
                    }
                    ++n4;
                }
                break;
            case 5:
                // && binds tighter than ||. So this goes on only when gameMode is 0 and either a
                // confirm key was pressed or arenaLevel is 99. At arena 99 it advances without any
                // key.
                if (GameScreen.gameMode != 0 || !GameScreen.isConfirmKey(GameScreen.currentKey) && GameScreen.arenaLevel != 99) break;
                GameScreen.currentKey = 0;
                GameScreen.keyAccumulator = 0;
                Config.lastLevel = -1;
                GameProgress.levelDone = 0;
                GameProgress.clearLevel();
                Images.fillArray(GameScreen.counters, 0);
                // With cheats on, arena 2 and above outside mode 2 go straight to result 3.
                if (Config.cheatsOn && GameScreen.arenaLevel >= 2 && GameProgress.mode != 2) {
                    GameScreen.screenState = 0;
                    Config.nextScreen = 2;
                    GameScreen.resultState = 3;
                    return;
                }
                if (GameProgress.mode == 1) {
                    // In mode 1, the last stage of currentLevel (per stageLengths) ends the run;
                    // otherwise the next stage is entered.
                    if (frameIndex == GameScreen.stageLengths[currentLevel].length - 1) {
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
                    // arenaLevel becomes the count of stages in all levels before currentLevel,
                    // plus frameIndex. Example: rows of 3 and 4 entries, currentLevel 2,
                    // frameIndex 1 give 7 + 1 = 8. If currentLevel is past the last row, the base
                    // is never set and frameIndex is added to the old arenaLevel.
                    for (n4 = 0; n4 < GameScreen.levelLayout.length; ++n4) {
                        if (currentLevel == n4) {
                            GameScreen.arenaLevel = n;
                            break;
                        }
                        for (int j = 0; j < GameScreen.levelLayout[n4].length; ++j) {
                            ++n;
                        }
                    }
                    GameScreen.arenaLevel += frameIndex;
                }
                GameProgress.updateProgress();
                // Arena 99 ends with result 4.
                if (GameScreen.arenaLevel == 99) {
                    GameScreen.screenState = 0;
                    Config.nextScreen = 2;
                    GameScreen.resultState = 4;
                    return;
                }
                // A true result from startMusic returns before currentKey is cleared.
                if (Config.startMusic(0)) {
                    return;
                }
                break;
            default:
                break;
        }
        // Keys are consumed once per tick; branches that return early keep currentKey.
        GameScreen.currentKey = 0;
    }
}
