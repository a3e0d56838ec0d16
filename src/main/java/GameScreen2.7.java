public final class GameScreen2 extends GameScreen {

  private static Spinner bossAnim;

  private static Spinner backgroundSprite;

  private static Spinner foregroundSprite;

  private static Spinner extraAnim;
  private static short lastDelta;
  private static Spinner downMover;
  private static short[][] pathData;
  private static int pageIndex;

  private static int entryIndex;
  private static int shadowColor;
  private int cameraX2;
  private int cameraY2;

  private int offsetX;
  private int offsetY;
  public static String[][] messages;

  private static int messageIndex;
  private static int lastPage = -1;

  private int textAlignment;

  private static int actorCount;

  private static int actorCount2;
  private static int bulletCount;

  private static ActorData[] targets = new ActorData[9];
  private static ActorData[] hitTargets = new ActorData[9];

  private static void resetEntities() {
    actorCount = 0;
    actorCount2 = 0;
    bulletCount = 0;
    if (actorLayer != null) {
      ActorData actors[] = actorLayer.actors;
      for (int i = 0; i < actors.length; i++) {
        ActorData actor;
        if ((actor = actors[i]).sprite != null
        	&& Spinner.cache[actor.sprite.resourceId] != null) {
          // Only sprites still in the cache are released, and purge runs afterwards so it can drop
          // them.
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
    if (forward) {
      // Each page is a pair of rows: row 2p holds the start point (at 1 and 2) and then x,y corner
      // pairs from index 3, and row 2p+1 holds five shorts per entry: animation, x, y, message
      // number and alignment.
      if (++entryIndex >= (pathData[(pageIndex << 1) + 1]).length / 5) {
        // Going past the last entry of the last page clamps to that entry. Key 15 stays there,
        // keys 16, 6, 7, 18 and 9 leave the path screen, and any other key redraws the last entry.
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
      // Going back from entry 0 opens the previous page at its last entry. On the first page the
      // cursor stays at 0,0.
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

    offsetX = -pathData[pageIndex << 1][1];
    offsetY = -pathData[pageIndex << 1][2];
    short animationId;
    if ((animationId = pathData[(pageIndex << 1) + 1][entryIndex * 5]) >= 0) {
      downMover.visible = true;
      downMover.setAnimation(animationId);
      downMover.reset();
      downMover.posX = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 1];

      downMover.posY = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 2];

      short messageNum = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 3];
      textAlignment = pathData[(pageIndex << 1) + 1][entryIndex * 5 + 4];
      // Alignment -1 is chosen from the page's start y. At or beyond a third of mapOffsetX the box
      // goes to the top (0), otherwise to the bottom (2). It never picks 1.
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
    Config.images[19] = null;
    pathData = null;
    Spinner.release(lastDelta);
    Spinner.purge();
    downMover = null;
    // Clearing the keys keeps the key that closed the path from acting in state 5.
    keyAccumulator = currentKey = 0;
    lastPage = -1;
    screenState = 5;
  }

  /**
   * Opens the dialog box for the given message and alignment.
   */
  private static void openPage(int messageNum, int textAlignment_) {
    // Message 0, an out-of-range number or a null text returns before anything is set, so any box
    // already open keeps its old state.
    if ((messageNum <= 0) || (messageNum >= Config.pageTexts.length)
        || (Config.pageTexts[messageNum]) == null) {
      return;
    }
    messageIndex = messageNum;
    dialogLineHeightMode = 2;
    dialogLineHeight = Text.lineHeight(2);
    dialogFontId = 9;
    dialogRight = (dialogTextX = Config.screenWidth - 4) - 7;
    dialogIcon = -1;
    dialogPending = 0;
    // Wrapped lines are cached per message, so each text is wrapped only once.
    if (messages[messageNum] == null) {
      messages[messageNum] = Menu.wrapText(
          Config.pageTexts[messageNum], dialogRight, dialogLineHeightMode);
    }
    // The height fits all lines plus 12 px but never exceeds the screen minus the 30 px bottom bar
    // and 16 px. For example 5 lines of 14 px give 82.
    dialogHeight = Math.min(messages[messageNum].length * dialogLineHeight
        + 12, Config.screenHeight - 30 - 16);
    // Lines beyond this count are reached through dialogScroll.
    dialogVisibleLines = Math.min(messages[messageNum].length, dialogHeight / dialogLineHeight);
    dialogScroll = 0;
    dialogLeft = (Config.screenWidth - dialogTextX) / 2;
    dialogTop = 2;
    if (textAlignment_ == 2) {
      dialogTop = Config.screenHeight - 30 - 2 - dialogHeight;
    } else {
      if (textAlignment_ == 1) {
        dialogTop = (Config.screenHeight - 30 - 2) / 2;
      }
    }
    // Tall boxes at the bottom would start above the screen, so the top is held at 2.
    dialogTop = Math.max(2, dialogTop);
    // dialogTextY holds the text's left edge, 7 px inside the box.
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
    // The visible lines are packed against the box bottom with an 8 px margin. With height 82 and
    // 5 lines of 14 px, y is dialogTop + 4.
    int y = dialogTop + (dialogHeight - dialogVisibleLines * dialogLineHeight)
        - 6 - 2;
    drawFrame(dialogLeft, dialogTop, dialogTextX,
    				dialogHeight, dialogFontId, true);
    if (dialogIcon >= 0) {
      if (Config.images[10] != null) {
        Images.drawTile(Config.images[10], dialogTextY, dialogTop
            - Config.imageHeight(10), 7, 1, dialogIcon, 0);
      } else {
        Text.draw(3, Config.strings[175
            + dialogIcon], dialogTextY, dialogTop, 36);
      }
    }
    renderer.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    if (messageIndex != -1) {
      for (int iii = 0; iii < dialogVisibleLines; iii++) {
        // Stops when the scroll position leaves fewer lines than the box can show.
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
    if (screenState == 1 || screenState == 3) {
      Painter renderer;
      (renderer = SystemUtil.getRenderer()).setClip(0, 0,
      				Config.screenWidth, Config.screenHeight);
      if (actorLayer != null) {
        int iii = actorLayer.actors.length;
        for (int jjj = 0; jjj < iii; jjj++) {
          ActorData actor;
          // Actors with lastFrame -1 get no message.
          if ((actor = actorLayer.actors[jjj]).lastFrame != -1) {
            Spinner sprite = actor.sprite;
            // Positions are 16.16 fixed point, and the shift gives whole pixels.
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
    if (fadeLevel == 0 && screenState != 3) {
      renderer.setColor(0);
      renderer.setClip(0, 0, screenWidth2, screenHeight2);
      renderer.fillRect(0, 0, screenWidth2, screenHeight2);
      int lineHeight = Text.lineHeight(3);
      if (GameProgress.messageLines != null) {
        // Lines start one block above the middle, but never less than one line from the top.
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
        // A negative fadeLevel is counted back from fadeRate.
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
    // Each bar is height - steps tall, so both bars shrink as steps grows. With height 30 and
    // steps 10, the bars are 20 px, the bottom one ending at y + height.
    Painter p;
    (p = SystemUtil.getRenderer()).setColor(0);
    p.fillRect(0, y + steps, width, height - steps);
    p.fillRect(0, 0, width, height - steps);
  }

  private static int actionState;

  protected final void onUpdate() {
    Painter g;
    int screenWidth;
    int screenHeight;
    g = SystemUtil.getRenderer();
    screenWidth = Config.screenWidth;
    screenHeight = Config.screenHeight;
    switch (screenState) {
      case 2:
        g.setColor(1704449);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawHud2();
        return;
      case 5:
        // Level 99 skips clearing the screen altogether.
        if (arenaLevel == 99) {
          return;
        }
        g.setColor(1704449);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameMode == 0) {
          return;
        }
        // Outside game mode 0, state 5 also draws the world below.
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

          // Closes the outline with a segment from the last corner back to the start point.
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

          int buttonY = Config.screenHeight
              - Config.images[3].image.getHeight();
          // Image 3 holds 7 tiles in a row, so width / 14 is half a tile, which centres the OK
          // tile.
          int okX = halfWidth - Config.images[3].image.getWidth() / 14;

          Images.drawTile(Config.images[3], okX, buttonY, 7, 1, 6, 0);
          // The back tile is drawn unless the cursor is on the very first entry, and the next tile
          // unless it is on the last entry of the last page.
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
      // During action state 5 every layer is shaken up by a quarter of Backdrop.shake, and on odd
      // frames the offset is dropped, so the picture jitters.
      fogHeight = -Backdrop.shake / 4;
      if ((tutorialStep & 1) == 1) {
        fogHeight = 0;
      }
    } else if (actionState == 6 && Backdrop.fadeStep == 28) {
      fogHeight = -12;
    }
    if (backLayer != null) {
      backLayer.draw(backLayerX, backLayerY + fogHeight);
    }
    if (middleLayer != null) {
      middleLayer.draw(boxX, boxY + fogHeight);
    }
    if (actorLayer != null) {
      actorLayer.draw(viewX, viewY + fogHeight);
      drawEffects(1);
      if (actionState == 5) {
        drawTransition(g, mapWidth, mapHeight,
        	actionState);
      }
      ActorData actors[] = actorLayer.actors;
      int count = actorLayer.actors.length;
      Painter clip;
      (clip = SystemUtil.getRenderer()).setClip(0, 0, Config.screenWidth, Config.screenHeight);
      for (int actorIndex = 0; actorIndex < count; actorIndex++) {
        ActorData actor;
        if ((actor = actors[actorIndex]).group != -1) {
          Spinner spinner = actor.sprite;
          int centerX = (actor.posX >> 16) - viewX;
          // fogHeight is subtracted here because the layers get it added to their camera y, so
          // actors move together with the layers.
          int centerY = (actor.posY >> 16) - viewY - fogHeight;
          if (spinner != null
              && spinner.isVisibleIn(centerX, centerY, 0, 0,
                  Config.screenWidth, Config.screenHeight)) {
            if (actor.category == 2 && actor.typeId != 13
                && (spinner.animationId == 8 || actor.typeId == 15 && spinner.animationId == 15)) {
              // The hills are drawn just before this actor, so they appear behind it.
              Backdrop.drawHills(clip, viewX);
            }
            if (cameraMode == 4) {
              if (actor == player || actor == blocker) {
                // With camera mode 4 and flag bit 1048576 set, the player or blocker is clipped 6
                // px above its centre. The clip is restored right after drawing.
                if ((getActorFlags(actor) & 1048576) != 0) {
                  clip.setClip(0, 0, Config.screenWidth, centerY - 6);
                }
              }
            }
            spinner.draw(centerX, centerY);
            if (cameraMode == 4) {
              clip.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            }
            if (actor.lastAnim >= 0) {
              if (actor.typeId == 4 && bossAnim != null) {
                bossAnim.visible = true;
                bossAnim.setFrame(0, actor.lastAnim);
                bossAnim.draw(centerX, centerY
                    + spinner.getHeight(1) / 2);
              } else {
                if (actor.typeId == 13 && extraAnim != null) {
                  int x1 = spinner.getBound((byte) 0, 1);
                  // Draws the overlay at the middle of the sprite bounds. With bounds 0 and 2 at
                  // -10 and 20, dx is 5.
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
    // State 5 already drew its rings under the actors, so here only the other states draw over
    // them, at the player's screen y.
    if (actionState != -1 && actionState != 5) {
      drawTransition(g, mapWidth, (player.posY >> 16) - viewY
          + fogHeight, actionState);
    }
    drawEffects(2);
    drawEffects(4);
    if (actionState == 6 && Backdrop.fadeStep < 0) {
      Painter labelPainter = g;
      int height = Config.images[9].image.getHeight();
      // Number labels for the targets that have not been hit yet
      for (int target = 0; target < targets.length; target++) {
        if (targets[target] != null && targets[target].sprite != null) {
          int hit = 0;
          for (int k = 0; k < hitTargets.length; k++) {
            if (targets[target] == hitTargets[k]) {
              hit = 1;
            }
          }
          if (hit == 0) {
            Text.stringWidth(0, "" + (target + 1));
            int labelX = (targets[target].posX >> 16) - viewX;
            int labelY = (targets[target].posY >> 16) - viewY
                + targets[target].sprite.getHeight(1) / 2;
            int iconWidth = Config.imageWidth(9);
            // Keeps the label icon fully inside the map width.
            if (labelX < iconWidth / 2) {
              labelX = iconWidth / 2;
            }
            if (labelX > mapWidth - iconWidth / 2) {
              labelX = mapWidth - iconWidth / 2;
            }
            // fadeStep is negative here, so blink is 70 / |fadeStep|. At fadeStep -10 blink is 7,
            // and -10 & 7 is 6, so the label is shown. Below -70 blink is 0 and labels are never
            // shown.
            int blink = Backdrop.fadeStep == 0 ? 0 : 70 / -Backdrop.fadeStep;
            if ((Backdrop.fadeStep & blink) != blink) {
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
        if (fadeLevel != 0)
          drawHud2();

        int hudWidth = (Config.images[8].image.getWidth() / 3);
        int hudHeight = (Config.images[8].image.getHeight());
        int centerX = screenWidth / 2;
        int leftHuds = 2;

        if (!levelCleared) {
          // Health bar
          if (Config.images[8] != null) {
            int whoknows = 2 + saveVersion / 100;
            // The bar body is 2 + saveVersion / 100 tiles wide, so a maximum of 200 gives 4 tiles.
            int totalWidth = (whoknows) * hudWidth;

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
            if (player.baseValue < saveVersion) {
              // Blacks out the lost part from the right. The 14 extends the bar 7 px into each
              // cap. With a maximum of 200, 150 left and a 32 px body, 11 px are blacked.
              int check = (saveVersion - player.baseValue)
                  * (totalWidth + 14)
                  / saveVersion;

              g.setColor(0);
              g.fillRect(centerX + totalWidth / 2 - check + 7, 9,
                  check, 4);
            }
            // leftHuds is the y of the next bar, moved down by one HUD height for each bar drawn.
            leftHuds = hudHeight + 2;
          }

          // Energy bar
          if (Config.images[7] != null
              && (inputFlags & 1) != 1) {
            int whoknows = (1 + tutorialFlag / 100 + 1);
            int totalWidth = (whoknows) * hudWidth;

            Images.drawTile(Config.images[7], centerX - totalWidth / 2
                - hudWidth, leftHuds, 3, 1, 0, 0);
            for (int x = 0; x < totalWidth; x += hudWidth) {
              Images.drawTile(Config.images[7], centerX - totalWidth / 2
                  + x, leftHuds, 3, 1, 1, 0);
            }
            Images.drawTile(Config.images[7], centerX + totalWidth / 2,
                leftHuds, 3, 1, 2, 0);
            if (player.energy < tutorialFlag) {
              int check = (tutorialFlag - player.energy)
                  * (totalWidth + 14)
                  / tutorialFlag;
              g.setColor(0);
              g.fillRect(centerX + 7 + totalWidth / 2 - check,
                  leftHuds + 7, check, 4);
            }
            leftHuds += hudHeight;
          }

          if (blocker != null && blocker.group != -1) {
            int aa = blocker.getTypeScale();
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
            // Counts frames as 71 ms each. 1000 frames give 71 s, shown as "1:11". Minutes wrap at
            // 60.
            int elapsed = tutorialStep * 71 / 1000;
            int minutes = elapsed / 60 % 60;
            int seconds = elapsed % 60;
            Text.draw(0, minutes + ":" + ((seconds < 10) ? "0" : "") + seconds, centerX,
                leftHuds, 17);
          }
        }
        // The prompt image blinks: it is visible on 6 out of every 12 ticks.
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
      case 4: {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth / 2;
        int y = 0;

        int j = 2 * Config.screenHeight / 3;
        if (Config.images[24] != null) {
          j = Config.imageHeight(24) + y;
        }

        // Keeps the status panel above the 30 px bottom bar.
        j = Math.min(j, Config.screenHeight - 30);

        if (fadeLevel > 0) {
          Backdrop.drawHills(g, viewX);
        }
        if (statusPanel != null) {
          statusPanel.draw(x + 12, j - 24);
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
          Text.draw(3, (levelCleared) ? Config.strings[160] : Config.strings[159], x, y, 17);
        }
        break;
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

        if (statusPanel != null) {
          statusPanel.draw(x + 12, y - 24);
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
    // Debug overlay that prints the frame counter.
    if (GameProgress.debug) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth / 2 + 10, 55);
      g.setColor(65280);
      g.drawString(0, "Fr:" + tutorialStep, 0, 0, 0);
    }
  }

  static int fadeLevel;

  private static int fadeRate;
  private static ActorData blocker;
  
  private static void drawTransition(Painter g, int width, int y, int mode) {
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
}
