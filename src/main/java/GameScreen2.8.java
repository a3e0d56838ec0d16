public final class GameScreen2 extends GameScreen {
    private static int actionState;
    private static int targetCount = 0;
    private static ActorData[] markedActors = new ActorData[9];
    private static int queueIndex = 0;
    private static ActorData[] excludedActors = new ActorData[9];
    private static int[][] effects;
    private static Spinner hintMover;
    private static Spinner backgroundSprite;
    private static Spinner foregroundSprite;
    private static Spinner overlaySprite;
    private static ActorData[] grappleSlots = new ActorData[6];
    private static ActorData firstSlot;
    private static ActorData rightTarget;
    private static ActorData[] actors = new ActorData[64];
    private static int actorCount;
    private static ActorData[] actors2 = new ActorData[32];
    private static int actorCount2;
    private static int pivotX;
    private static int pivotY;
    private static short nextStep;
    private static short nextCounter;

    /**
     * Steps the attack sequence: 5 picks targets, 6 runs the sparks, 7 plays one strike per queued
     * actor, and -1 is idle. Positions carry 16 fractional bits, so >> 16 gives pixels.
     */
    private static void runState(int action) {
        switch (action) {
            case 4:
                Backdrop.updateHills((GameScreen.player.y >> 16) - GameScreen.cameraY + GameScreen.attackSprite.getFrameOffset(1));
                break;
            case 5:
                // With no free spark slot nothing changes, so the selection is tried again on a
                // later call.
                if (Backdrop.freeSparkSlot() == -1) {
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
                applyActionToNearby(GameScreen.player, 5, 5, 120);
                for (int idx = actorCount2 - 1; idx >= 0; idx--) {
                    ActorData actor;
                    // Only actors in range and on screen become targets. Every other candidate is
                    // paused, so only the targets keep moving.
                    if ((actor = actors2[idx]).group == 6 || actor.group == 8 || actor.group == -1) {
                        continue;
                    }
                    if (actor.typeId == 15 && actor.sprite.animation != 9) {
                        continue;
                    }
                    if (actor.typeId == 13 && actor.baseValue <= 1000) {
                        continue;
                    }

                    int dist;
                    if ((dist = Images.distance(GameScreen.player.x >> 16, GameScreen.player.y >> 16, actor.x >> 16, actor.y >> 16)) <= 120 && targetCount < markedActors.length) {
                        Spinner spinner;
                        if (actor.sprite.isOnScreen((actor.x >> 16) - GameScreen.cameraX, (actor.y >> 16) - GameScreen.cameraY, 0, 0, Config.screenWidth, Config.screenHeight)) {
                            // place the target in a random free slot
                            int slot;
                            // The guard targetCount < markedActors.length on line 58 ensures a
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
                // With no target, all actors resume, the player's group returns to 0, and type-15
                // actors move to group 3.
                if (targetCount == 0) {
                    GameScreen.player.group = 0;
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
                    // Sparks start 24 px ahead of the player on the side the attack sprite faces.
                    Backdrop.initSparks((GameScreen.player.x >> 16) - GameScreen.cameraX + (GameScreen.attackSprite.facing == 0 ? 24 : -24), (GameScreen.player.y >> 16) - GameScreen.cameraY, GameScreen.mapHeight, 28);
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
                if ((result = Backdrop.updateSparks()) == 0) {
                    actionState = 7;
                    queueIndex = 0;
                    // Result 0 means the sparks are done. Result 1 re-pauses every actor.
                    if (excludedActors[0] != null) {
                        Spinner spinner;
                        (spinner = GameScreen.attackSprite).paused = false;
                        // The strike is placed on the target and flipped to face it, shifted half
                        // its width so it sits beside the target rather than centred on it.
                        GameScreen.attackSprite.offsetX = (excludedActors[0].x >> 16) - (GameScreen.player.x >> 16);
                        GameScreen.attackSprite.offsetY = (excludedActors[0].y >> 16) - (GameScreen.player.y >> 16) + 1;
                        int halfWidth = GameScreen.attackSprite.getHalfWidth();
                        if (excludedActors[0].sprite.facing == 0) {
                            GameScreen.attackSprite.facing = 1;
                            GameScreen.attackSprite.offsetX += halfWidth;
                        } else {
                            GameScreen.attackSprite.facing = 0;
                            GameScreen.attackSprite.offsetX -= halfWidth;
                        }
                        GameScreen.attackSprite.setAnimation(3);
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
                // advance() returning -1 ends the current strike. queueIndex always points one
                // past the target being struck.
                if (GameScreen.attackSprite.advance() == -1) {
                    if (queueIndex < excludedActors.length && excludedActors[queueIndex] != null) {
                        GameScreen.attackSprite.offsetX = (excludedActors[queueIndex].x >> 16) - (GameScreen.player.x >> 16);
                        GameScreen.attackSprite.offsetY = (excludedActors[queueIndex].y >> 16) - (GameScreen.player.y >> 16) + 1;
                        int halfWidth = GameScreen.attackSprite.getHalfWidth();
                        if (excludedActors[queueIndex].sprite.facing == 0) {
                            GameScreen.attackSprite.facing = 1;
                            GameScreen.attackSprite.offsetX += halfWidth;
                        } else {
                            GameScreen.attackSprite.facing = 0;
                            GameScreen.attackSprite.offsetX -= halfWidth;
                        }
                        GameScreen.attackSprite.setAnimation(3);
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
                        if (markedActors[idx] != null && markedActors[idx].sprite != null && markedActors[idx].sprite.animation == 9) {
                            markedActors[idx].group = 2;
                            markedActors[idx].sprite.setAnimation(10);
                        }
                    }
                    // Key state is cleared so input held during the sequence does not carry into
                    // normal play.
                    GameScreen.lastKey = 0;
                    GameScreen.keyAccumulator = 0;
                    GameScreen.currentKey = 0;
                }
                int index;
                // This runs on every frame the strike overlaps the current target, including
                // frames after the sequence resets.
                if ((index = queueIndex - 1) >= 0 && index < excludedActors.length && excludedActors[index] != null && Spinner.collides(GameScreen.attackSprite, GameScreen.player.x >> 16, GameScreen.player.y >> 16, 0, 1, excludedActors[index].sprite, excludedActors[index].x >> 16, excludedActors[index].y >> 16)) {
                    applyAction(excludedActors[index], 6, 75);
                }
        }
    }

    private static void resetState(int mode) {
        // Only mode 5 zeroes the strike offsets. Every mode returns to idle and puts the player in
        // group 0.
        if (mode != 8 && mode == 5) {
            GameScreen.attackSprite.offsetX = 0;
            GameScreen.attackSprite.offsetY = 0;
        }
        actionState = -1;
        GameScreen.attackSprite.setAnimation(0);
        GameScreen.attackSprite.restart();
        GameScreen.player.group = 0;
    }

    static final void addCounters() {
        // The bound is inclusive, so 13 entries are added and both arrays need at least that many.
        for (int idx = 0; idx <= 12; idx++) {
            GameScreen.counters[idx] += GameScreen.counterSteps[idx];
        }
    }

    /**
     * Places at most one idle actor (group -1) per call beside the player. Pairs for types 1 and 6
     * fill before pairs for types 2 and 7. Returns false when both pairs are full or no idle
     * candidate exists.
     */
    private static boolean assignSlot(ActorData anchor) {
        int offset;
        if (grappleSlots[0] == null || grappleSlots[1] == null) {
            for (int idx = 0; idx < actorCount2; idx++) {
                if ((actors2[idx].typeId == 1 || actors2[idx].typeId == 6) && actors2[idx].group == -1) {
                    // The width is shifted into fixed point. The first actor of a pair goes on the
                    // right facing 1, the second on the left facing 0.
                    offset = actors2[idx].getBoundWidth() << 16;
                    if (grappleSlots[0] == null) {
                        grappleSlots[0] = actors2[idx];
                        actors2[idx].sprite.facing = 1;
                    } else {
                        grappleSlots[1] = actors2[idx];
                        offset = -offset;
                        actors2[idx].sprite.facing = 0;
                    }
                    actors2[idx].x = GameScreen.player.x + offset;
                    actors2[idx].y = anchor.y;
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
                    actors2[idx].x = GameScreen.player.x + offset;
                    actors2[idx].y = anchor.y;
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
        // Rows are 5 ints. The id is the upper bits of field 4, and >>> keeps it non-negative.
        return (table = GameScreen.levelData.objectTable)[actorIndex * 5 + 4] >>> 8;
    }

    /**
     * Returns the first row whose id matches, or -1 if none does.
     */
    private static int findIndexById(int id) {
        int count = GameScreen.levelData.objectTable.length / 5;
        int none = 0;
        for(int k = 0; k < count; k++) {
            int entry;
            if((entry = GameScreen.levelData.objectTable[k * 5 + 4]) >>> 8 == id) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Walks dist units along the path from node from, following each node's nodeLink edge. For
     * example, with segments of 30 and 40 and dist 50, it passes the first segment, then lands 20
     * of 40 along the second. On success it sets pivotX/pivotY, nextStep to the segment's start
     * node and nextCounter to the leftover distance.
     */
    private static boolean pointAlongPath(PathGraph path, int from, int dist) {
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
            // A zero-length segment ends the walk with false and leaves pivotX/pivotY unchanged.
            if((segLen = Images.sqrt(dx * dx + dy * dy)) == 0) {
                return false;
            }
            if(dist <= segLen) {
                break;
            }
            short nextLink;
            // At a node with no outgoing links the pivot is clamped to that node, and the result
            // is still false.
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

    /**
     * Stores an effect in the first free row of a lazily built 60-row table and returns false when
     * all rows are taken. Columns 4 and 5 hold the per-step delta, 6 and 7 the end point, 8 the
     * divisor, 9 the variant and 10 the kind. Integer division truncates: a dx of 10 over a
     * divisor of 3 gives 3 per step.
     */
    private static boolean addTableEntry(int type, int startX, int startY, int endX, int endY, int value, int variant, int divisor, int kind) {
        if(effects == null) {
            effects = new int[60][11];
        }
        int slot = -1;
        for(int idx = 0; idx < effects.length; idx++) {
            // A row is free while column 0 is 0, so an entry of type 0 would look free and be
            // overwritten.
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
                    // A divisor of 0 throws ArithmeticException here and in types 3, 7, 8 and 9.
                    // Type 2 divides by divisor + 1 instead.
                    effects[slot][4] = (endX - startX) / divisor;
                    if(kind == 1) {
                        effects[slot][5] = (endY - startY - divisor * 125829 * divisor / 2) / divisor;
                        if(backgroundSprite != null) {
                            backgroundSprite.visible = true;
                            backgroundSprite.setAnimation(1);
                        }
                        break;
                    }
                    if(kind == 2) {
                        effects[slot][5] = (endY - startY) / divisor;
                        // For kind 2 the computed value replaces the variant passed in.
                        effects[slot][9] = (endY - startY - divisor * 125829 * divisor / 2) / divisor;
                        break;
                    }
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
                    effects[slot][4] = 0;
                    effects[slot][5] = (endY - startY) / (divisor + 1);
                    if(hintMover != null) {
                        hintMover.visible = true;
                        hintMover.offsetX = startX - GameScreen.cameraX;
                        hintMover.offsetY = startY - GameScreen.cameraY;
                        hintMover.setAnimation(0);
                    }
                    break;
                case 3:
                    effects[slot][4] = (endX - startX) / divisor;
                    effects[slot][5] = (endY - startY) / divisor;
                    // Type 3 keeps its start relative to the player's position.
                    effects[slot][1] -= GameScreen.player.x;
                    effects[slot][2] -= GameScreen.player.y;
                    break;
                case 4:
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
}
