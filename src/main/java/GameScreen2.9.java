/**
 * Updates and draws the effect table for the game screen; all state is static.
 */
public final class GameScreen2 extends GameScreen {

    /**
     * Target of reflected type 1 shots and of the type 4 burst. Types 3 and 4 set its group to 3
     * when they end.
     */
    private static ActorData blocker;

    private static int actionState;

    /**
     * Reaches 5 either after five picks or after a pick that finds nobody.
     */
    private static int autoTargetCount = 0;

    /* Effect table: one row per effect, column 0 holds the effect type (0 = free slot) */
    private static int[][] effects;

    private static Spinner hintMover;

    private static Spinner backgroundSprite;

    private static Spinner foregroundSprite;

    private static Spinner downMover;

    /**
     * Fixed capacity of 32. Loops read entries 0 to actorCount2 - 1 and dereference each one, so
     * those slots must be filled.
     */
    private static ActorData[] actors2 = new ActorData[32];

    private static int actorCount2;

    private static void updateEffects() {
        if (effects == null) {
            return;
        }


        for (int i = 0; i < effects.length; i++) {
            switch (effects[i][0]) {
                case 1 :
                    // While actionState is 6 or 7, types 1, 3, 4 and 5 are frozen and their timers
                    // do not tick; types 2 and 6 to 9 keep running.
                    if (actionState == 6 || actionState == 7) {
                        break;
                    }

                    // [8] is decremented for every subtype, including those whose sprite is null
                    // and that do nothing else.
                    effects[i][8]--;
                    switch (effects[i][10]) {
                        case 0 : {
                            if (effects[i][1] >> 16 >= viewX && effects[i][1] >> 16 <= viewX + mapWidth &&
                                    effects[i][2] >> 16 <= viewY + mapHeight && effects[i][2] >> 16 >= viewY) {
                                effects[i][1] += effects[i][4];
                                effects[i][2] += effects[i][5];
                                // A hit costs energy and frees the slot. Leaving the visible map
                                // area also frees it.
                                if (Spinner.hitsPoint(playerSprite, player.posX >> 16, player.posY >> 16, 1, effects[i][1] >> 16, effects[i][2] >> 16)) {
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
                                // When the timer runs out, the sprite is moved to the target in
                                // [6],[7] and switched to animation 2. While that plays, it hurts
                                // whatever overlaps it on every tick. The slot is freed once
                                // getFrame returns -1.
                                if (effects[i][8] < 0) {
                                    if (backgroundSprite.animation == 1) {
                                        backgroundSprite.setAnimation(2);
                                        backgroundSprite.x = effects[i][6] >> 16;
                                        backgroundSprite.y = effects[i][7] >> 16;
                                    } else if (backgroundSprite.getFrame() == -1) {
                                        backgroundSprite.visible = false;
                                        Images.fill(effects[i], 0);
                                    } else {
                                        if (Spinner.collides(backgroundSprite, 0, 0, 0, 1, playerSprite, player.posX >> 16, player.posY >> 16)) {
                                            consumeEnergy(20);
                                        }
                                        for (int n = actorCount2 - 1; n >= 0; n--) {
                                            ActorData c = actors2[n];
                                            // Groups 6, 8, 2 and -1 are never hurt by this burst.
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
                                    // Positions and velocities are 16.16 fixed point. 125829 /
                                    // 65536 is about 1.92, so the fall speed grows by roughly 1.92
                                    // px per tick and the path bends into an arc.
                                    effects[i][5] += 125829;
                                    backgroundSprite.x = effects[i][1] >> 16;
                                    backgroundSprite.y = effects[i][2] >> 16;
                                }
                            }
                        }
                        break;

                        case 2 : {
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
                            if (effects[i][8] < 0) {
                                if (foregroundSprite.animation == 1) {
                                    foregroundSprite.setAnimation(2);
                                    foregroundSprite.x = effects[i][6] >> 16;
                                    foregroundSprite.y = effects[i][7] >> 16;
                                } else if (foregroundSprite.getFrame() == -1) {
                                        foregroundSprite.visible = false;
                                        Images.fill(effects[i], 0);
                                } else if (Spinner.collides(foregroundSprite, 0, 0, 0, 1, playerSprite, player.posX >> 16, player.posY >> 16)) {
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
                            if (effects[i][9] > 0) {
                                if (effects[i][8] < 0) {
                                    if (foregroundSprite.animation == 1) {
                                        foregroundSprite.setAnimation(2);
                                        foregroundSprite.x = effects[i][6] >> 16;
                                        foregroundSprite.y = effects[i][7] >> 16;
                                    } else if (foregroundSprite.getFrame() == -1) {
                                            foregroundSprite.visible = false;
                                            Images.fill(effects[i], 0);
                                    } else if (Spinner.collides(foregroundSprite, 0, 0, 0, 1, playerSprite, player.posX >> 16, player.posY >> 16)) {
                                        consumeEnergy(40);
                                    }
                                } else {
                                    if (Spinner.collides(playerSprite, player.posX >> 16, player.posY >> 16, 0, 1, foregroundSprite, 0, 0)) {
                                        effects[i][4] = - effects[i][4];
                                        effects[i][5] = - effects[i][5];
                                        // [8] becomes [9] - [8] + 1, so the time left is replaced
                                        // by the time already flown and the shot travels back the
                                        // way it came. With [9] = 30 and [8] = 18, [8] becomes 13.
                                        effects[i][8] = effects[i][9] - effects[i][8] + 1;
                                        foregroundSprite.direction = (byte) (foregroundSprite.direction == 0 ? 1 : 0);
                                        // Zeroing [9] marks the shot as reflected. From then on
                                        // the branch below runs: its burst hits the blocker
                                        // instead of the player, and it bursts where it is rather
                                        // than at [6],[7].
                                        effects[i][9] = 0;
                                    } else {
                                        effects[i][1] += effects[i][4];
                                        effects[i][2] += effects[i][5];
                                        foregroundSprite.x = effects[i][1] >> 16;
                                        foregroundSprite.y = effects[i][2] >> 16;
                                    }
                                }
                            } else if (effects[i][8] < 0) {
                                if (foregroundSprite.animation == 1) {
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
                    effects[i][8]--;
                    if (effects[i][8] >= 0) {
                        effects[i][1] += effects[i][4];
                        effects[i][2] += effects[i][5];
                        if (hintMover != null) {
                            hintMover.update();
                            // Here [1],[2] are whole pixels rather than 16.16: they are offset by
                            // the view with no shift.
                            hintMover.x = effects[i][1] - viewX;
                            hintMover.y = effects[i][2] - viewY;
                        }
                    } else {
                        // At most five automatic target picks are made. A pick that finds nobody
                        // sets the counter to 5, so later expiries skip the search.
                        if (autoTargetCount < 5) {
                            ActorData c = player;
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
                                    // Candidates must be within 120 px of the player. Because the
                                    // scan runs downward and ties pass j <= m, the lower index
                                    // wins a tie.
                                    if (j <= dist && (j <= m || m == -1)) {
                                        m = j;
                                        k = n;
                                    }
                                }
                            }

                            ActorData c3 = (k == -1) ? null : actors2[k];
                            if (c3 == null) {
                                autoTargetCount = 5;
                            } else {
                                autoTargetCount++;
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

                    effects[i][8]--;
                    // [8] keeps falling past zero until it drops below [9], which ends the entry.
                    // The end spawns a type 5 entry 12 px to the left (786432 = 12 << 16) and
                    // clears every type 3 row, this one included.
                    if (effects[i][8] < effects[i][9]) {
                        effects[i][1] -= 786432;
                        addTableEntry(5, effects[i][1],  0, effects[i][1], effects[i][2], 2, 0, 28, 1);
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
                        // At zero the offset from the player becomes an absolute world position.
                        // drawEffects reads [1],[2] as player-relative only while [8] > 0.
                        effects[i][1] += player.posX;
                        effects[i][2] += player.posY;
                    }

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

                    effects[i][8]--;
                    if (effects[i][8] > 0) {
                        // Damage is dealt only on the single tick when [8] reaches 27, not on
                        // every tick the column is shown.
                        if (effects[i][8] == 27) {
                            int x = (player.posX >> 16) + playerSprite.getBound((byte) 0, 1);
                            int y = (player.posY >> 16) + playerSprite.getBound((byte) 1, 1);
                            int x2 = (player.posX >> 16) + playerSprite.getBound((byte) 2, 1);
                            int y2 = (player.posY >> 16) + playerSprite.getBound((byte) 3, 1);
                            int fx = effects[i][1] >> 16;
                            int fy = effects[i][2] >> 16;
                            int fx2 = fx + 24;
                            int fy2 = effects[i][7] >> 16;
                            // This is a plain box overlap. The column spans 24 px from fx and runs
                            // from [2] down to [7]. getBound 0 to 3 are used as left, top, right
                            // and bottom offsets from the actor position.
                            if (x2 >= fx && x <= fx2 && y2 >= fy && y <= fy2) {
                                consumeEnergy(40);
                            }

                            for (int n = actorCount2 - 1; n >= 0; n--) {
                                ActorData c = actors2[n];
                                if (c.group == 6 || c.group == 8 || c.group == -1) {
                                    continue;
                                }

                                // Group 2 actors are hit only while in animation 7.
                                if (c.group == 2 && c.sprite.animation != 7) {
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

                    effects[i][8]--;
                    // Same end rule as type 3: the entry runs until [8] drops below [9], then the
                    // blocker's group is set to 3.
                    if (effects[i][8] < effects[i][9]) {
                        Images.fill(effects[i], 0);
                        blocker.group = 3;
                    } else if (effects[i][8] > 0) {
                        effects[i][6] += effects[i][4];
                        // [10] counts up once every -[9] / 3 ticks, so [9] must be -3 or less or
                        // the modulo divides by zero. With [9] = -30, [10] rises every 10 ticks.
                        if (effects[i][8] % (- effects[i][9] / 3) == 0) {
                            effects[i][10]++;
                        }
                    } else if (effects[i][8] < 0) {
                        if ((- effects[i][8]) % (- effects[i][9] / 3) == 0) {
                            effects[i][10]--;
                        }

                        effects[i][6] -= effects[i][4];
                        int d = Images.distance(player.posX >> 16, player.posY >> 16, blocker.posX >> 16, blocker.posY >> 16);
                        // [10] counts back down in this phase, so the radius grows: [10] = 3 gives
                        // 24 px, [10] = 0 gives 96 px.
                        int r = (4 - effects[i][10]) * 24;
                        if (d <= r) {
                            consumeEnergy(40);
                        }
                        applyActionToNearby(blocker, 10, 40, r);
                    }
                }
                break;

                case 6 : {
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

        for (int i = 0; i < effects.length; i++) {
            // Only the type and timer are cleared; other columns keep their old values, so a new
            // entry must set every column it reads.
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
            // Column 3 is a bitmask of draw passes. Rows freed by Images.fill have it zeroed and
            // are skipped.
            if ((effects[i][3] & mask) == 0) {
                continue;
            }

            switch (effects[i][0]) {
                case 1: {
                    switch (effects[i][10]) {
                        case 0: {
                            int x = (effects[i][1] >> 16) - viewX;
                            int y = (effects[i][2] >> 16) - viewY;

                            // The trail runs back to where the shot was one tick earlier, with a
                            // darker line one pixel below. The 2x2 tip sits on the leading side
                            // given by the sign of the x velocity.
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

                    // Image 23 holds four frames side by side.
                    w = Config.imageWidth(23) / 4;
                    h = Config.imageHeight(23);

                    if (effects[i][8] > 0) {
                        frame = 1;
                        // [10] is capped at 24 in updateEffects. This gives frame 3 below 12,
                        // frame 2 below 18 and frame 1 after. Once the entry is fixed in place,
                        // the frame alternates with the low bit of tutorialStep.
                        if (effects[i][10] < 12) {
                            frame = 3;
                        } else if (effects[i][10] < 18) {
                            frame = 2;
                        }

                        // + binds tighter than >>, so player position and offset are summed in
                        // 16.16 before being turned into pixels.
                        x = player.posX + effects[i][1] >> 16;
                        y = player.posY + effects[i][2] >> 16;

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
                    int ea = effects[i][10];

                    // While expanding, rings 0 to [10] are drawn. While collapsing, rings 3 - [10]
                    // to 3 are drawn, with the innermost in red using frame 1.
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

                        // Diagonal tiles sit m2 * 16 px out on each axis and straight ones m2 * 24
                        // px out; for m2 = 2 that is ±32 and ±48. At m2 = 0 every position falls
                        // on the centre.
                        cc = (m2 * 2 * 24) / 3;

                        // tiles are drawn only where the map has a free cell
                        for (k = -1; k <= 1; k += 2) {
                            for (l = -1; l <= 1; l += 2) {
                                if (((j = tileMap.getTile((x + k * cc - 12) + viewX, (y + l * cc - 12) + viewY)) == -1) || ((j & 0xf0000) != 0)) {
                                    continue;
                                }

                                Images.drawFrame(Config.images[21], x + k * cc - 12, y + l * cc - 12, 2, 1, m, 0);
                            }
                        }
                        cc = m2 * 24;

                        for (k = -1; k <= 1; k += 2) {
                            if (((j = tileMap.getTile((x + k * cc - 12) + viewX, (y - 12) + viewY)) == -1) || ((j & 0xf0000) != 0)) {
                                continue;
                            }

                            Images.drawFrame(Config.images[21], x + k * cc - 12, y - 12, 2, 1, m, 0);
                        }

                        for (k = -1; k <= 1; k += 2) {
                            if (((j = tileMap.getTile((x - 12) + viewX, (y + k * cc - 12) + viewY)) == -1) || ((j & 0xf0000) != 0)) {
                                continue;
                            }

                            Images.drawFrame(Config.images[21], x - 12, y + k * cc - 12, 2, 1, m, 0);
                        }
                    }
                }
                break;

                case 5 : {
                    if (effects[i][8] > 0) {
                        int x = (effects[i][1] >> 16) - viewX;
                        int y = (effects[i][2] >> 16) - viewY;
                        int y2 = (effects[i][7] >> 16) - viewY;
                        m = 0;
                        // The height is the screen distance from [2] down to [7]. Three narrower
                        // rects are layered over each other for shading.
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
                    if (effects[i][8] >= 0) {
                        int x = (effects[i][1] >> 16) - viewX;
                        int y = (effects[i][2] >> 16) - viewY;
                        if (colorScheme == 1) {
							painter.setColor(0xc0c0c0);
                        } else {
                            painter.setColor(0x11a3a1);
                        }
                        painter.fillArc(x, y, 12, 4, 0, 360);
                        // [10] picks which side the half ellipse is added on.
                        if (effects[i][10] == 0) {
							painter.fillArc(x-6, y, 12, 4, 90, 180);
                        } else {
							painter.fillArc(x+6, y, 12, 4, 270, 180);
                        }
                    }
                }
                break;

                case 7 : {
                    if (effects[i][9] != 0) {
                        // [1],[2] go to drawString as they stand, with no shift and no view
                        // offset.
                        Text.drawString(effects[i][10], effects[i][9] + "", effects[i][1], effects[i][2], 17);
                    }
                }
                break;

                case 8: {
                    if (effects[i][9] != 0) {
                        Text.drawString(effects[i][10], Config.strings[effects[i][9]], effects[i][1], effects[i][2], 17);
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
