public final class GameScreen2 extends GameScreen {
    private static int shakeStrength;
    private static int targetX;
    private static int targetY;
    private static ActorData blocker;
    private static Spinner downMover;
    private static ActorData[] actors = new ActorData[64];
    private static int pivotX;
    private static int pivotY;
    private static short nextStep;
    private static short nextCounter;
    private static int focusX;
    private static int focusY;

    // Moves the view toward its target for the current scroll mode, then clamps it to the map
    // and derives the offsets of the other drawing layers from it.
    private static void updateCamera() {
        // Without a map, player and focus unit the view and every layer offset keep their previous
        // values.
        if (map != null && player != null && focusUnit != null) {
            int x = viewX;
            int y = viewY;
            switch (scrollMode) {
                case 0:
                    // Positions are 16.16 fixed point, so shifting right by 16 gives whole pixels;
                    // a posX of 0x00500000 is pixel 80.
                    int extra = player.width >> 16;
                    if (cheatMode == 2) {
                        if (focusUnit.kind == 9) {
                            cameraY = (player.posX >> 16) + focusUnit.getPivot();
                            if (focusUnit.facing == 1) {
                                cameraY = (player.posX >> 16) + focusUnit.getPivotAlt() - (0 + mapWidth);
                            }
                        } else {
                            if (statsLevel == 1 || statsLevel == 3) {
                                cameraY = (player.posX >> 16) - Config.frameWidth / 2;
                            } else if (player.posX >> 16 > viewX + (mapWidth << 1) / 3) {
                                cameraY = (player.posX >> 16) - (mapWidth << 1) / 3;
                            } else if (player.posX >> 16 < viewX + mapWidth / 3) {
                                cameraY = (player.posX >> 16) - mapWidth / 3;
                            }

                            // Once the view has reached the target, the mode waiting in statsLevel
                            // takes over and statsLevel is cleared to -1.
                            if (x == cameraY) {
                                cheatMode = statsLevel;
                                statsLevel = -1;
                            }
                        }
                    } else if (cheatMode == 1) {
                        cameraY = x;
                        if (extra != 0) {
                            cameraY = (player.posX >> 16) - Config.frameWidth / 2;
                            // The && pairs bind before the ||, so either facing direction can
                            // trigger the doubling.
                            if (player.posX >> 16 > viewX + halfWidth + extra && focusUnit.facing == 0 || player.posX >> 16 < viewX + halfWidth + extra && focusUnit.facing == 1) {
                                // Doubling the step lets the view catch up when the player has
                                // moved past the threshold.
                                extra += extra;
                            }
                        }
                    } else if (cheatMode == 3) {
                        cameraY = (player.posX >> 16) - Config.frameWidth / 2;
                    } else if (cheatMode == 4) {
                        cameraY = x;
                        if (blocker != null) {
                            if (blocker.posX > player.posX) {
                                cameraY = (player.posX >> 16) - Config.frameWidth / 2 + 48;
                                if (cameraY - x > 0 && extra < 0) {
                                    cameraY = x;
                                }
                            } else {
                                cameraY = (player.posX >> 16) - Config.frameWidth / 2 - 48;
                                if (cameraY - x < 0 && extra > 0) {
                                    cameraY = x;
                                }
                            }
                        }
                    } else {
                        cameraY = x;
                        if (extra != 0) {
                            if (focusUnit.facing == 0) {
                                if (player.posX >> 16 > viewX + mapWidth / 3) {
                                    if (player.posX >> 16 > viewX + mapWidth / 3 + extra) {
                                        extra += extra;
                                    }
                                    cameraY += extra;
                                }
                            } else if (player.posX >> 16 < viewX + (mapWidth << 1) / 3) {
                                if (player.posX >> 16 < viewX + extra + (mapWidth << 1) / 3) {
                                    extra += extra;
                                }
                                cameraY += extra;
                            }
                        }
                    }

                    menuCursor = (player.posY >> 16) - Config.frameHeight / 2;
                    int dx = cameraY - x;
                    int dy = menuCursor - y;
                    // A gap of a full screen or more is jumped in one frame; smaller gaps move at
                    // most 24 pixels per frame unless a lead step is set.
                    if (dx != 0 && (Math.abs(dx) < mapWidth || extra != 0)) {
                        if (extra != 0 && cheatMode != 3 && cheatMode != 4) {
                            dx = extra;
                        } else {
                            dx = Images.clamp(dx, -24, 24);
                        }
                    }

                    // Vertical follow uses the same rule: at most 24 pixels per frame, unless the
                    // gap is a full screen or more.
                    if (dy != 0 && Math.abs(dy) < mapHeight) {
                        dy = Images.clamp(dy, -24, 24);
                    }

                    x += dx;
                    y += dy;
                    break;
                case 3:
                    x = targetX - halfWidth;
                    y = targetY - halfHeight;
                    int index;
                    // If no unit matches, the view stays on the stored target and scrolling is not
                    // ended.
                    if ((index = findUnitIndex(shakeStrength)) != -1) {
                        int targetPosX = (actors[index].posX >> 16) - halfWidth;
                        int targetPosY = (actors[index].posY >> 16) - halfHeight;
                        int deltaX = targetPosX - x;
                        int deltaY = targetPosY - y;
                        // The step is limited to frameCounter pixels per frame in each direction.
                        int stepX = Images.clamp(deltaX, -(100 * frameCounter) / 100, 100 * frameCounter / 100);
                        int stepY = Images.clamp(deltaY, -(100 * frameCounter) / 100, 100 * frameCounter / 100);
                        x += stepX;
                        y += stepY;
                        targetX += stepX;
                        targetY += stepY;
                        // Both steps being zero means the target was reached, so the scroll ends.
                        if (stepX == 0 && stepY == 0) {
                            scrolling = false;
                        }
                    }
                    break;
                case 4:
                    pauseTimer += frameCounter;
                    if (applyAction(map, cameraX, pauseTimer)) {
                        // This must be read before cameraX is overwritten.
                        boolean changed = cameraX != nextStep;
                        cameraX = nextStep;
                        pauseTimer = nextCounter;
                        x = pivotX - halfWidth;
                        y = pivotY - halfHeight;
                        if (changed) {
                            // Only the low 6 bits of the tile flags select a speed change.
                            int flagBits = map.tileFlags[cameraX] & 63;
                            int absSpeed = Math.abs(frameCounter);
                            if (flagBits == 3) {
                                // With speed 10 this gives 7; flag 4 gives 15. A speed of 2 still
                                // drops to 1. The result is never negative for a nonzero speed.
                                frameCounter = absSpeed - Math.max(1, absSpeed * 30 / 100);
                            } else if (flagBits == 4) {
                                frameCounter = absSpeed + Math.max(1, absSpeed * 50 / 100);
                            }
                        }
                    } else {
                        x = pivotX - halfWidth;
                        y = pivotY - halfHeight;
                        // When applyAction returns false, the view stops on the pivot and no
                        // scroll mode stays active.
                        scrollMode = -1;
                        scrolling = false;
                    }
                    break;
                case 5:
                    int focusScreenX = focusX - halfWidth;
                    int focusScreenY = focusY - halfHeight;
                    int actorX = (player.posX >> 16) - halfWidth;
                    int actorY = (player.posY >> 16) - halfHeight;
                    int deltaX = actorX - focusScreenX;
                    int deltaY = actorY - focusScreenY;
                    int stepX = Images.clamp(deltaX, -(100 * frameCounter) / 100, 100 * frameCounter / 100);
                    int stepY = Images.clamp(deltaY, -(100 * frameCounter) / 100, 100 * frameCounter / 100);
                    // The start point and focusX/focusY advance by the same step, so the next
                    // frame continues from here.
                    x = focusScreenX + stepX;
                    y = focusScreenY + stepY;
                    focusX += stepX;
                    focusY += stepY;
                    if (stepX == 0 && stepY == 0) {
                        scrolling = false;
                        scrollMode = 0;
                        cheatMode = 0;
                    }
            }

            viewX = Images.clamp(x, 0, map.width - mapWidth);
            // The view may go up to 24 pixels above the top of the map.
            viewY = Images.clamp(y, -24, map.height - mapHeight);
            // These layers scroll horizontally at a quarter, half and twice the view's speed.
            // Vertically they all follow the view one to one.
            originX = viewX / 4;
            originY = viewY;
            boxX = viewX / 2;
            boxY = viewY;
            spriteX = viewX << 1;
            spriteY = viewY;
        }
    }
}
