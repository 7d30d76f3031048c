import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose game state is kept in static fields. Positions are fixed point with 7
 * fractional bits (>> 7 gives pixels), and drawing assumes a 128x128 screen.
 */
public final class BaseballCanvas extends FullCanvas implements Runnable {
  public static GameloftBaseball2006 game;
  public static boolean running = true, overlayIdle = false, blinkOn = true;
  public static boolean ready, stopRequested, repaintPending;
  public static volatile boolean threadPaused;
  public static volatile boolean threadRunning = true;
  public static Graphics graphics, tempGraphics;
  public static Image screenImage, ballImage;
  public static short[] tileMap, decodedData;
  public static Unit[] sprites;
  public static Unit ball, activeActor;
  public static int selectedIndex = -1, keyState, heldKeys = 0, pressedKeys = 0, tickCount = 0, awayTeam, phase, homeTeam = 0;
  public static int awayIndex, homeIndex, inningIndex, messageTimer, cursorStep = 3, fontSize = 64, dialogSelection;
  public static int frameCounter, lastInput = -1, stateTimer, state, fade, animFrame, ballCount;
  public static int cameraOffsetX, cameraOffsetY, cameraSteps, cursorY, pitchTimer, ballSpin, hitDir, fieldMode, batterIndex;
  public static int labelBaseX, ballY, lastBottomEdge, bgColor, crowdLevel, ballSize, ballPosY, bonusTimer;
  public static int scrollX, scrollY, scrollSpeed, cameraX, cameraY, activeSprite = -1, batterTurn, outCount;
  public static boolean exitOnly = false, cpuMode = false, swingStarted, fieldReady, autoPlay, menuDirty, fielding, canSwing, hintShown, batterReady, confirmExit;
  public static byte[] inputBytes = new byte[4];
  public static byte[] teamScores, dataBytes, bigData, resourceBuffer;
  public static byte[] matchParams = {4, 24};
  public static String[] menuItems;
  public static String[][] labelTable;
  public static String titleText;
  public static int[] runnerMarker, batterPos, meterAnim;
  public static int[][] fieldLayers;
  public static byte pitchFlags, pitchScore;
  public static short scrollOffset;

  public static final void advanceInning() {
    screenImage = tempGraphics = null;
    if (teamScores[0] < teamScores[1]) dataBytes = null;
    // A lower score in teamScores[0] clears dataBytes, which forces this exit branch. Otherwise
    // ballCount is below 4 before the increment, so dataBytes must hold at least 5 entries
    // (indices up to 4).
    if (dataBytes == null || ballCount >= 4) {
      if (!exitOnly) clearRecordFlags(3, 3);
      if (cpuMode) {
        dataBytes = null;
        clearRecordFlags(4, 4);
      }
      fieldLayers = null;
      releaseResources();
      setScreen(2, 1);
    } else {
      ++ballCount;
      matchParams[1] = dataBytes[ballCount];
      initMatch();
      saveGameState();
      stateTimer = 0;
      phase = 71;
    }
  }

  /**
   * Paints 12-pixel black bars at the top and bottom, then clips later drawing to the 104 rows
   * between them.
   */
  public static final void drawLetterbox() {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 12);
    graphics.fillRect(0, 116, 128, 12);
    graphics.setClip(0, 12, 128, 104);
  }

  public static final void updateScene() {
    graphics.setClip(0, 0, 128, 128);
    drawBackdrop();
    drawMessage(graphics);
    if (messageTimer > 0 && batterTurn == 0) setState(messageTimer);

    if (lastInput != -1) {
      // lastInput indexes this six-entry array, so it must be 0..5. Entries 3 and 5 use the same
      // string. It is reset right after use, so each message is shown once.
      showMessage((new String[]{
          loadString(1753, 0), loadString(1759, 0), loadString(1765, 0),
          loadString(1773, 0), loadString(1778, 0), loadString(1773, 0)
      })[lastInput], 64, 32, 30, false);
      lastInput = -1;
    }
    if (state == 5) {
      if (!autoPlay) drawStatusBar();
    } else drawBallMarker();

    switch (state) {
      default:
        break;
      case 1: {
        if (frameCounter < 14 && sprites[11].attached) {
          drawPitchMeter();
          // Both bits are needed: bit 1 from the meter and bit 2 from the swing. The (frameCounter
          // & 3) < 2 test shows the text two frames out of every four.
          if ((pitchFlags & 3) == 3 && (frameCounter & 3) < 2) {
            drawAnimFrame(meterAnim, 1, graphics);
            drawText("^PERFECT PITCH", 64, 105, 2, 1, graphics);
          }
        } else {
          // The meter is finished, so its tiles and arrays are dropped and gc is requested before
          // the 9818-byte copy is allocated. The two leading bytes of resourceBuffer are skipped.
          clearTileSet(9);
          batterPos = meterAnim = null;
          System.gc();
          if (bigData == null) {
            loadResource("/c", 10183);
            bigData = new byte[9818];
            System.arraycopy(resourceBuffer, 2, bigData, 0, 9818);
          }
          if (decodedData == null) decodedData = loadShortTable(9461);
        }
        break;
      }
      case 5: {
        if (autoPlay) {
          if (ball != null && ball.lane == 1) queueAction(128, 1454);
        } else if (findFlaggedFielder() > 0) {
          if (findFlaggedSprite() != null) queueAction(16, 978);
          else queueAction(4, 1162);
        } else if (hintShown) queueAction(8, 876);
        break;
      }
      case 7: {
        if (stateTimer == 1 && Unit.unitCount <= 0) queueAction(32, 612);
        break;
      }
      case 22: {
        if (Unit.unitCount <= 0) queueAction(1, 1276);
        break;
      }
      case 35: {
        if (stateTimer > 1) {
          if (sprites[0].spriteData[5] != 2) playAnim(sprites[0].spriteData, 2);
          graphics.setColor(0);
          graphics.setClip(0, 0, 128, 128);
          graphics.fillArc((ballSize >> 7) - 2, 116, 6, 6, 0, 360);
          setPosition(sprites[0].spriteData, ballSize >> 7, ballPosY >> 7);
          drawAnim(sprites[0].spriteData, graphics);
        }
        queueAction(256, 1411);
        break;
      }
      case 44: {
        drawPitchMeter();
        if (hasKey(4194368)) {
          if (swingStarted) {
            if (meterAnim[5] == 3) {
              // Meter frame 7 is the centre. The extra 5 points need the bat timing bit (2) from
              // the swing as well.
              if (meterAnim[7] == 7) {
                if ((pitchFlags & 2) != 0) pitchScore += 5;
                pitchFlags |= 1;
              } else {
                if (meterAnim[7] == 6 || meterAnim[7] == 8) pitchFlags |= 4;
                Math.min(Math.abs(meterAnim[7] - 7), 2);
              }
              meterAnim[11] = 2;
              frameCounter = 0;
              setState(1);
            }
          } else if (batterPos[7] >= 3 && batterPos[7] <= 13) {
            batterPos[11] = 2;
            swingStarted = true;
            if (batterPos[7] == 8) pitchFlags |= 2;
            int bonus = 4 - Math.abs(batterPos[7] - 8);
            pitchScore += bonus;
            // A late swing (frame 9 or later) moves the meter straight to animation 3.
            if (batterPos[7] >= 9) meterAnim[5] = 3;
          }
        }

        // After a swing the meter gets one chance to move on to animation 3. If it ends in any
        // other animation, the pitch costs 10 points. Without a swing the meter keeps alternating
        // between animations 1 and 2.
        if (isLastFrame(meterAnim)) {
          if (swingStarted) {
            if (meterAnim[5] == 1) queueAnim(meterAnim, 3, false);
            else {
              pitchScore -= 10;
              frameCounter = 0;
              setState(1);
            }
          } else if (meterAnim[5] == 1) queueAnim(meterAnim, 2, false);
          else if (meterAnim[5] == 2) queueAnim(meterAnim, 1, false);
        }
        break;
      }
    }
  }

  public static final void handleMenu() {
    // Equivalent to !menuDirty || !confirmExit: the menu is redrawn unless it is already drawn and
    // a confirmation is pending.
    if (!menuDirty || menuDirty && !confirmExit) {
      if (fade != 5 && fade != 27) {
        graphics.setClip(0, 0, 128, 128);
        refreshScreen(false);
      } else drawViewport(graphics);
      if (!confirmExit) {
        cursorStep = 5;
        fontSize = exitOnly ? 76 : 90;
        drawList(loadString(351, 0));
        drawSoftKeys(313, 318, true);
        menuDirty = true;
      }
    }
    if (!confirmExit) {
      if (hasKey(786472)) {
        --animFrame;
        // The selection wraps over four entries, 0..3, in both directions.
        if (animFrame < 0) animFrame = 3;
        menuDirty = false;
      } else if (hasKey(3146368)) {
        ++animFrame;
        animFrame %= 4;
        menuDirty = false;
      }
    }
    scrollOffset = (short) animFrame;
    int selected = animFrame;
    if (confirmExit) {
      String title = "";
      String prompt = loadString(397, 0);
      String suffix;
      String message;
      if (selected == 2) {
        title = title + loadString(413, 0);
        prompt = prompt + loadString(413, 0);
      } else {
        title = title + loadString(371, 0);
        prompt = prompt + loadString(371, 0);
      }
      suffix = exitOnly ? "" : loadString(437, 0);
      message = prompt + "? " + suffix;
      int choice = drawSelectDialog(title, message, 64, false, true);
      // An answer of 1 confirms. Any other non-zero answer closes the dialog without action.
      switch (choice) {
        case 0:
          // no answer yet
          return;
        case 1: {
          exitToMenu();
          if (!exitOnly) saveGameState();
          if (selected == 2) {
            releaseResources();
            // Entry 2 returns to screen 2. Entry 3 stops the main loop through running.
            setScreen(2, 1);
          } else running = false;
          break;
        }
        default:
          break;
      }
      confirmExit = false;
      menuDirty = false;
    } else if (hasKey(4227136)) {
      switch (selected) {
        case 0: {
          exitToMenu();
          break;
        }
        case 1: {
          state = 33;
          break;
        }
        case 2:
        case 3: {
          dialogSelection = 0;
          confirmExit = true;
          menuDirty = false;
          break;
        }
      }
    } else if (hasKey(65536)) {
      exitToMenu();
    }
  }

  public static final void exitToMenu() {
    menuItems = null;
    titleText = null;
    labelTable = null;
    canSwing = true;
    animFrame = 0;
    menuDirty = false;
    // fade holds the state to return to. State 44 needs its pitch overlay redrawn before switching
    // back.
    if (fade == 44) {
      graphics.setClip(0, 17, 128, 128);
      drawPitchOverlay(false);
    }
    setState(fade);
  }

  public static final void drawSpriteLabels() {
    // The mini map is drawn only in these states.
    if (state == 5 || state == 15 || state == 22 || state == 23 || state == 35 || state == 7 || state == 1) {
      int cornerX = sprites[10].side == 0 ? 5 : 96;
      int baseY = state == 5 ? 78 : 20;
      int baseX = state == 5 ? labelBaseX : cornerX;
      graphics.setClip(0, 0, 128, 128);
      graphics.drawImage(ballImage, baseX - 3, baseY - 3, Graphics.TOP | Graphics.LEFT);
      int laneMask = 0;
      // Slots 12..15 are the only ones shown on the mini map. laneMask collects one bit per
      // occupied lane.
      for (int slot = 12; slot < 16; ++slot) {
        if (sprites[slot] != null) {
          laneMask |= 1 << sprites[slot].lane;
          graphics.setClip(0, 0, 128, 128);
          // scale field coordinates down to the mini map
          int markerX = baseX + ((sprites[slot].posX - 27008) * 35 >> 15);
          // Same mapping on Y: posY 47616 lands on baseY, and every 32768 units (256 pixels) moves
          // the marker 35 pixels. For example, posY 80384 gives baseY + 35.
          int markerY = baseY + ((sprites[slot].posY - 47616) * 35 >> 15);
          int markerFrame = 0;
          switch (sprites[slot].lane) {
            case 1: {
              if (sprites[slot].targetLane == 1) markerFrame = 3;
              else markerFrame = 1;
              break;
            }
            case 2: {
              if (sprites[slot].targetLane != 2) markerFrame = 2;
              break;
            }
            case 3: {
              if (sprites[slot].targetLane == 3) markerFrame = 1;
              else markerFrame = 3;
              break;
            }
            case 4: {
              if (sprites[slot].targetLane == 4) markerFrame = 3;
            }
          }
          setPosition(runnerMarker, markerX, markerY);
          drawAnimFrame(runnerMarker, markerFrame, graphics);
          int badgeFrame;
          if (sprites[slot].inputKey != 0) {
            badgeFrame = 2;
            if (sprites[slot].inputKey == 2) {
              if (isRunnerOut(2) && !isRunnerOut(1)) {
                if ((sprites[slot].flags & 1) != 0 && (sprites[slot].flags & 32) == 0) badgeFrame = 0;
                else badgeFrame = 1;
              } else badgeFrame = 0;
            } else if (sprites[slot].inputKey == 4) {
              if (isRunnerOut(3) && !isRunnerOut(2)) {
                if ((sprites[slot].flags & 1) != 0 && (sprites[slot].flags & 32) == 0) badgeFrame = 1;
                else badgeFrame = 2;
              } else badgeFrame = 1;
            }
            drawSprite(8, badgeFrame, markerX - 1, markerY - 2, 0, graphics);
          }
          if (!autoPlay) {
            if (state != 1) {
              if (state != 5 && state != 15) {
                if ((laneMask & 2) != 0) {
                  drawText("#", baseX - 3 + 28, baseY - 3 + 13, 2, 0, graphics);
                }
                // Without autoPlay, these labels test pairs of lanes (mask 6 is lanes 1 or 2, mask
                // 12 is lanes 2 or 3). With autoPlay, each label tests a single lane.
                if ((laneMask & 6) != 0) drawText("0", baseX - 3 + 14, baseY - 3, 2, 0, graphics);
                if ((laneMask & 12) != 0) {
                  drawText("*", baseX - 3, baseY - 3 + 13, 2, 0, graphics);
                }
              } else {
                drawText("2", baseX - 3 + 14, baseY - 3, 2, 0, graphics);
                drawText("4", baseX - 3, baseY - 3 + 13, 2, 0, graphics);
                drawText("6", baseX - 3 + 28, baseY - 3 + 13, 2, 0, graphics);
                drawText("8", baseX - 3 + 14, baseY - 3 + 26, 2, 0, graphics);
              }
            }
          } else if (state != 5 && state != 15) {
            if ((laneMask & 2) != 0) {
              drawText("#", baseX - 3 + 28, baseY - 3 + 13, 2, 0, graphics);
            }
            if ((laneMask & 4) != 0) {
              drawText("0", baseX - 3 + 14, baseY - 3, 2, 0, graphics);
            }
            if ((laneMask & 8) != 0) {
              drawText("*", baseX - 3, baseY - 3 + 13, 2, 0, graphics);
            }
          }
        }
      }
    }
  }

  /**
   * unit.slot must be a valid index into sprites (0..15 in the loops here).
   */
  public static final void removeSprite(Unit unit) {
    sprites[unit.slot] = null;
  }

  public static final void addSprite(Unit unit) {
    sprites[unit.slot] = unit;
  }

  public static final void updateSprites() {
    if (Unit.unitCount > 0) {
      int count = 0;
      for (int base = 1; base < 4; ++base) {
        // Any base from 1 to 3 counted with more than one runner sets bonusTimer once. The scan
        // stops at the first such base.
        if (countRunners(base, true) > 1) {
          bonusTimer = 2000;
          break;
        }
      }
    }
    for (int slot = 0; slot < 16; ++slot) {
      if (sprites[slot] != null && sprites[slot].alerted) {
        sprites[slot].refreshAlert();
      }
    }
  }

  public static final void drawBackdrop() {
    if (state == 5 && !autoPlay && batterReady) {
      graphics.setClip(0, 0, 128, 128);
      blinkOn = !blinkOn;
      for (int ring = 0; ring < 4; ++ring) {
        if (ring % 2 == 0 && blinkOn) graphics.setColor(0xffff00);
        else graphics.setColor(0xff9c00);
        graphics.drawArc((Unit.aimX >> 7) - cameraX - 17 + ring, (Unit.aimY >> 7) - cameraY - 11 + ring,
            34 - 2 * ring, 22 - 2 * ring, 0, 360);
      }
    }
    // clipRect intersects with the current clip, so it can only narrow it. The listed states draw
    // only the lower half, y 64..127.
    if (state != 8 && state != 19 && state != 28 && state != 6 && state != 0) graphics.clipRect(0, 0, 128, 128);
    else graphics.clipRect(0, 64, 128, 64);
    for (int slot = 0; slot < 16; ++slot) {
      if (sprites[slot] != null && sprites[slot].committed) {
        sprites[slot].paint(graphics);
      }
    }
    drawSprites((Graphics) null);
    drawSprites(graphics);

    if (state == 5) {
      if (!autoPlay) {
        int fielder;
        // Finds the first fielder 1..9 that meets any stop condition. If none does, fielder ends
        // at 10, no marker is drawn, and 10 is passed on.
        for (fielder = 1; fielder <= 9 && !sprites[fielder].dirty && sprites[fielder] != activeActor && sprites[fielder].state != 5 && ((sprites[0].flags & 256) == 0 || activeSprite != sprites[fielder].kind || findFlaggedFielder() != 0); ++fielder) {
          ;
        }
        if (fielder <= 9) {
          if (sprites[fielder].attached) drawSprite(7, 4, sprites[fielder].spriteData[2] - 6, sprites[fielder].spriteData[3] - 31, 0, graphics);
          else drawSprite(7, 0, sprites[fielder].spriteData[2] - 6, sprites[fielder].spriteData[3] - 31, 0, graphics);
        }
        if (!hintShown) drawOffscreenIndicator(fielder);
      } else if (ball != null) {
        drawSprite(7, 0, ball.spriteData[2] - 7, ball.spriteData[3] - 38, 0, graphics);
      }
    }
    if (!fieldReady) {
      drawSpriteLabels();
    }
  }

  public static final void updateCamera(int offsetX, int offsetY) {
    int viewX;
    int viewY;
    if (state == 5 && !autoPlay && ((sprites[0].flags & 256) == 0 || activeActor.isAirUnit())) {
      if (!autoPlay) {
        // The offsets grow by cursorY and pitchTimer once per frame until cameraSteps runs out,
        // then stay where they are.
        if (cameraSteps-- > 0) {
          cameraOffsetX += cursorY;
          cameraOffsetY += pitchTimer;
        }
        offsetX = cameraOffsetX;
        offsetY = cameraOffsetY;
      }
      viewX = (activeActor.posX >> 7) - offsetX;
      viewY = (activeActor.posY >> 7) - offsetY;
      // Inside the box x 196..416, y 343..580 (pixels), the view is clamped to x 196..288 and y
      // 343..452. For example, a computed viewX of 150 becomes 196.
      if (activeActor.posX >> 7 > 196 && activeActor.posX >> 7 < 416 && activeActor.posY >> 7 > 343 && activeActor.posY >> 7 < 580) {
        viewX = Math.max(viewX, 196);
        viewX = Math.min(viewX, 92 + 196);
        viewY = Math.max(viewY, 343);
        viewY = Math.min(viewY, 109 + 343);
      }
    } else {
      if (!autoPlay && (sprites[0].flags & 256) != 0) {
        offsetX = cameraOffsetX;
        offsetY = cameraOffsetY;
      }
      viewX = (activeActor.posX >> 7) - offsetX;
      viewY = (activeActor.posY >> 7) - offsetY;
    }
    setCamera(viewX, viewY);
    drawViewport(graphics);
  }

  public static final void setSpritesVisible(boolean visible) {
    for (int slot = 12; slot < 16; ++slot) {
      if (sprites[slot] != null) {
        sprites[slot].committed = visible;
      }
    }
  }

  public static final void setSpritesActive(boolean active) {
    for (int slot = 12; slot < 16; ++slot) {
      if (sprites[slot] != null) {
        sprites[slot].alerted = active;
      }
    }
  }

  /**
   * Empties only slots 12..15 and the ball, and resets the shared unit count to match.
   */
  public static final void clearSprites() {
    for (int slot = 12; slot < 16; ++slot) {
      sprites[slot] = null;
    }
    ball = null;
    Unit.unitCount = 0;
  }

  public static final void resetField() {
    clearFielderFlags();
    setAllRunnersFlag(true);
    setSpritesActive(true);
    fielding = false;
    batterReady = false;
    playAnim(sprites[11].spriteData, 1);
    resetPlayers();
    System.gc();
  }

  public static final void resetPlayers() {
    sprites[0].resetState();
    stateTimer = 0;
    if (state != 5) {
      if (sprites[11] != null) {
        playAnim(sprites[11].spriteData, 1);
      }
      if (sprites[10] != null) {
        playAnim(sprites[10].spriteData, 1);
      }
    }
  }

  public static final void drawBackground(int yOffset) {
    graphics.setColor(10, 179, 214);
    graphics.fillRect(0, 0, 128, 128);
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    // The cached screen image is released before the table is loaded, and the table is loaded only
    // once.
    if (tileMap == null) {
      screenImage = null;
      tempGraphics = null;
      tileMap = loadShortTable(1936);
    }

    // Both halves come from the same 64-pixel-wide ARGB4444 table. The left half is drawn with
    // FLIP_HORIZONTAL (8192) and the right half is drawn unflipped, so the backdrop is mirrored
    // about x 64.
    directGraphics.drawPixels(tileMap, true, 0, 64, 0, 11 + yOffset, 64, 117, 8192, 4444);
    directGraphics.drawPixels(tileMap, true, 0, 64, 64, 11 + yOffset, 64, 117, 0, 4444);
  }

  public static final void drawPitchOverlay(boolean pitching) {
    int offset = 0;
    if (pitching) {
      // 8192 is 64 pixels. Height 12800 (100 px) gives lift 36, offset (36+32)/5 = 13 and cameraY
      // -13.
      if (Unit.height > 8192) {
        int lift = (Unit.height >> 7) - 64;
        offset += (lift + 32) / 5;
        cameraY = -offset;
      } else if (stateTimer < 6 && stateTimer % 2 == 0) {
        cameraY = -4;
        offset += 4;
      } else cameraY = 0;
    }
    drawBackground(offset);
    // canSwing is a one-shot redraw flag. The scoreboard is drawn once, only when not pitching,
    // and the flag is set again by exitToMenu and recenterOnPlayer.
    if (canSwing) {
      if (!pitching) drawScoreboard();
      canSwing = false;
    }
    overlayIdle = !pitching;
  }

  public static final void recenterOnPlayer() {
    System.gc();
    menuDirty = false;
    canSwing = true;
    setPosition(sprites[11].spriteData, sprites[11].posX >> 7, sprites[11].posY >> 7);
    cameraX = 0;
    cameraY = 0;
  }
}
