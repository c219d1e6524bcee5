import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Touch zones and painting assume a 640x360 landscape layout.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static long frameTime;
   static long frameDelta;
   private static int[] valueTable;
   static int keyState;
   static int lastKeyState;
   static int longHeldKeys;
   private static int timerValue;
   private static int timerLimit;
   private static int[] offsetTable;
   private static boolean optionFlag;
   private static int pointerX;
   private static int pointerY;
   public static int lastKeyCode;
   private static Image attackImage;
   private static Image backImage;
   private static Image fireButtonImage;
   private static Image backBuffer3;
   private static Image dpadImage;
   private static boolean running;
   private static boolean soundOn;
   private static boolean musicOn;
   private static boolean btnRightHeld;
   private static boolean inputLocked;
   private static boolean isGameOver;
   private static boolean paused2;
   private static boolean btnPauseHeld;
   private static boolean btnMenuHeld;
   private static boolean dragActive;
   private static boolean btnExtraHeld;
   private static boolean btnAltHeld;
   private static boolean active;
   private static boolean isHidden;
   private static int menuCursor;
   private static Graphics screenGraphics;
   static int screenId;
   private static int level;
   static int gameState;
   private static boolean needsRedraw;
   private static int animTick;
   private static boolean hidden;
   static Sprite[] sprites;
   private static Sprite[] hudSprites2;
   static Position[] effects;
   private static boolean isSlowMode;
   private static Sprite activeSprite;
   private static int selectionIndex;
   private static int selectionCount;
   private static int[] flagTable;
   private static int storedValue;
   static boolean hideHud;
   private static boolean autoRepeat;
   private static int scrollY;
   private static int storedCount;
   private static boolean barsDone;
   private static int animTimer;
   private static int cameraX;
   private static boolean scrolling;
   private static int frameCount;
   private static byte[] progressData;
   private static int lastState;
   static Actor[] actors;
   static Actor player;
   static short[][] tileMap;
   private static byte[] saveData;
   private static int levelIndex;
   private static int coins;
   static byte[] configBytes;
   private static byte[] bestScores;
   private static int rowIndex;
   private static int rowCount;
   static int cameraX4;
   static int cameraY2;
   private static byte[] script;
   private static int frameBase;
   static Actor bossActor;
   private static int resetTimer;
   private static Image backgroundTile;
   private static boolean drawPending;
   private static boolean blinkPrompt;
   private static int[][] menuCommands;
   private static int mapId;
   private static int cursor;
   private static int inputMode;
   private static int jumpTicks;
   static boolean redraw;
   private static int eventCount;
   private static boolean blinkEnabled;
   private static int menuPage;
   private static int menuCol;
   private static int[][] currentMenu;
   private static int[][] currentTiles;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Must be set to the drawing surface before the first tickFrame; every frame draws through it.
    */
   private static Graphics backBuffer2 = null;

   // Runs one frame: maps touch input to keys, advances the current screen and paints it.
   private void tickFrame() {
      int width = this.getWidth();
      int height = this.getHeight();

      try {
         // A portrait screen draws only the rotate message and returns before timing and input are
         // updated, so frameTime goes stale and the first landscape frame gets the 250 ms clamp.
         if(height > width) {
            redraw = true;
            String line1 = "THIS GAME IS NOT SUPPORTED";
            String line2 = "IN PORTRAIT MODE. PLEASE,";
            String line3 = "TURN YOUR HANDSET";
            String line4 = "TO LANDSCAPE VIEW.";
            backBuffer2.setClip(0, 0, this.getWidth(), height);
            backBuffer2.setColor(0);
            backBuffer2.fillRect(0, 0, width, height);
            // 16777215 is 0xFFFFFF, white.
            backBuffer2.setColor(16777215);
            backBuffer2.drawString(line1, 5, (this.getHeight() >> 1) - 40, 0);
            backBuffer2.drawString(line2, 5, this.getHeight() >> 1, 0);
            backBuffer2.drawString(line3, 5, (this.getHeight() >> 1) + 40, 0);
            backBuffer2.drawString(line4, 5, (this.getHeight() >> 1) + 80, 0);
            this.hideNotify();
            this.showNotify();
            return;
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("EXCEPTION").append(ex).toString());
         if(gameState == 3) {
            backBuffer2.setColor(16777215);
            backBuffer2.fillRect(0, 0, width, height);
         }

         if(effects != null && effects[0] != null) {
            effects[0].moveTo(width >> 1, height >> 1);
         }
      }

      long now = System.currentTimeMillis();
      frameDelta = now - frameTime;
      // Clamp the step to 250 ms so a long stall does not make the world jump; a 1000 ms gap
      // between frames advances time by only 250.
      if(frameDelta > 250L) {
         frameDelta = 250L;
      }

      frameTime = now;
      Position.advanceTime((int)frameDelta);
      this.updateKeyState();
      Sprite.setGraphics(screenGraphics = backBuffer2);
      GameCanvas canvas = this;
      GameCanvas self = this;

      // Width of the bottom-right softkey strip: 320 px on screen 7 in state 1 or 2, else 50, so
      // the hit zone is x 320..640 or 590..640.
      if((screenId == 7) && ((gameState == 1) || (gameState == 2))) {
         menuCursor = 320;
      } else {
         menuCursor = 50;
      }

      // A 60x60 top-left area on screen 7 opens the in-game menu unless the HUD is hidden.
      if (pointerX > 0 && pointerY > 0 && pointerX < 60 && pointerY < 60 && screenId == 7 && !hideHud) {
         System.out.println("Softkey IGM");
         active = true;
         isHidden = false;
      } else {
         active = false;
      }
      // The bottom-right strip goes to the player softkey during play, otherwise it releases the
      // last key and sets isHidden.
      if (pointerX > 640 - menuCursor && pointerY > 320 && pointerX < 640 && pointerY < 360) {
         if ((screenId == 7) && (gameState != 1)) {
            Actor.handleSoftkey(player);
            this.resetPointer();
         } else {
            active = false;
            isHidden = true;

            self.keyReleased(lastKeyCode);
         }
      }
      switch(screenId) {
      case 2:
         canvas.markPointerInside();
         break;
      case 3:
         canvas.markPointerInside();
         break;
      case 4:
         if(mapId == 7 && pointerX > 200 && pointerX < 445) {
            if(pointerY > 175 && pointerY < 220) {
               this.setCursor(0);
               dragActive = true;
            } else if(pointerY > 225 && pointerY < 270) {
               // The second entry is only selectable when the save is valid.
               if(this.isSaveValid()) {
                  this.setCursor(1);
                  dragActive = true;
               } else {
                  dragActive = false;
               }
            }
         }

         // These bands do not overlap, so at most one cursor is set per tap.
         if(mapId == 1 && pointerX > 200 && pointerX < 445) {
            redraw = true;
            if(pointerY > 66 && pointerY < 104) {
               this.setCursor(0);
               dragActive = true;
            }

            if(pointerY > 109 && pointerY < 147) {
               this.setCursor(1);
               dragActive = true;
            }

            if(pointerY > 152 && pointerY < 190) {
               this.setCursor(2);
               dragActive = true;
            }

            if(pointerY > 195 && pointerY < 234) {
               this.setCursor(3);
               dragActive = true;
            }

            if(pointerY > 238 && pointerY < 275) {
               this.setCursor(4);
               dragActive = true;
            }
         }

         if((mapId == 14 || mapId == 2 || mapId == 3 || mapId == 4 || mapId == 5 || mapId == 6 || mapId == 8) && pointerX > 200 && pointerX < 445) {
            if(pointerY > 220 && pointerY < 260) {
               this.setCursor(0);
               dragActive = true;
            } else if(pointerY > 265 && pointerY < 310) {
               this.setCursor(1);
               dragActive = true;
            }
         }

         if(mapId == 0 && pointerX > 200 && pointerX < 445) {
            if(pointerY > 139 && pointerY < 176) {
               menuCol = 0;
               // menuCol is kept because the command later runs from
               // currentMenu[menuPage][menuCol].
               this.setCursor(currentTiles[menuPage][0]);
               dragActive = true;
            } else if(pointerY > 180 && pointerY < 220) {
               menuCol = 1;
               this.setCursor(currentTiles[menuPage][1]);
               dragActive = true;
            } else if(pointerY > 224 && pointerY < 262) {
               menuCol = 2;
               this.setCursor(currentTiles[menuPage][2]);
               dragActive = true;
            } else if(pointerY > 267 && pointerY < 304) {
               menuCol = 3;
               this.setCursor(currentTiles[menuPage][3]);
               dragActive = true;
            }

            // The strips below and above the list scroll the page with KEY_NUM8 and KEY_NUM2.
            if(pointerY > 305 && pointerY < 360) {
               canvas.keyReleased(lastKeyCode);
               canvas.keyPressed(56);
            } else if(pointerY > 50 && pointerY < 130) {
               canvas.keyReleased(lastKeyCode);
               canvas.keyPressed(50);
            }
         }

         if(mapId == 9 && pointerX > 200 && pointerX < 445) {
            if(pointerY > 5 && pointerY < 45) {
               this.setCursor(0);
               dragActive = true;
            } else if(pointerY > 50 && pointerY < 89) {
               this.setCursor(1);
               dragActive = true;
            } else if(pointerY > 92 && pointerY < 130) {
               this.setCursor(2);
               dragActive = true;
            } else if(pointerY > 135 && pointerY < 174) {
               this.setCursor(3);
               dragActive = true;
            } else if(pointerY > 178 && pointerY < 217) {
               this.setCursor(4);
               dragActive = true;
            } else if(pointerY > 222 && pointerY < 259) {
               this.setCursor(5);
               dragActive = true;
            } else if(pointerY > 264 && pointerY < 304) {
               this.setCursor(6);
               dragActive = true;
            } else if(pointerY > 308 && pointerY < 345) {
               this.setCursor(7);
               dragActive = true;
            }
         }

         // The pointer is reset after each menu tap so one touch selects only once.
         this.resetPointer();
         break;
      case 7:
         redraw = true;
         // On screen 7 the touch controls are hidden in states 1 and 2 and during the boss scene
         // of level 0; taps then go to markPointerInside.
         if(gameState != 1 && gameState != 2) {
            if(bossActor != null && bossActor.state == 15 && levelIndex == 0 && gameState == 0 && Actor.phase != 10) {
               canvas.markPointerInside();
               btnMenuHeld = true;
            } else {
               btnMenuHeld = false;
            }
         } else {
            canvas.markPointerInside();
            btnMenuHeld = true;
         }

         if(!btnMenuHeld) {
            // Attack button sends KEY_NUM5; a repeat touch first releases the previous key so each
            // press is seen.
            if (pointerX > 535 && pointerX < 630 && pointerY > 215 && pointerY < 315) {
               if(btnAltHeld) {
                  canvas.keyReleased(lastKeyCode);
               }

               canvas.keyPressed(53);
               btnAltHeld = true;
               btnExtraHeld = false;
            }

            // The extra button exists only with no scroll offset, outside state 2, and when
            // Actor.kind is 0 or 1; the same test gates drawing it below.
            if((scrollY == 0) && (gameState != 2) && ((3 & 1 << Actor.kind) != 0) && pointerX > 450 && pointerX < 535 && pointerY > 275 && pointerY < 360) {
               canvas.keyPressed(48);
               btnExtraHeld = true;
               btnAltHeld = false;
               this.resetPointer();
            }

            // The touch pad is a 3x3 grid with columns x 0-60, 60-102, 102-176 and rows y 190-258,
            // 258-300, 300-360, each cell sending a Canvas KEY_NUM code; the centre cell sends
            // nothing.
            if (pointerX > 102 && pointerX < 176 && pointerY > 258 && pointerY < 300) {
               // Entering a new cell releases the old key and clears keyState and longHeldKeys so
               // two directions are never held at once; -256 marks no key.
               if(!btnRightHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               // Only the flag of the touched cell stays set; it selects the highlight frame drawn
               // over the pad.
               this.clearButtonFlags();
               btnRightHeld = true;
               canvas.keyPressed(54);
            } else if (pointerX > 0 && pointerX < 60 && pointerY > 258 && pointerY < 300) {
               if(!musicOn) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               musicOn = true;
               canvas.keyPressed(52);
            } else if (pointerX > 60 && pointerX < 102 && pointerY > 300 && pointerY < 360) {
               if(!running) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               running = true;
               canvas.keyPressed(56);
            } else if (pointerX > 60 && pointerX < 102 && pointerY > 190 && pointerY < 258) {
               if(!soundOn) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               soundOn = true;
               canvas.keyPressed(50);
            } else if (pointerX > 0 && pointerX < 60 && pointerY > 190 && pointerY < 258) {
               if(!isGameOver) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               isGameOver = true;
               canvas.keyPressed(49);
            } else if (pointerX > 102 && pointerX < 176 && pointerY > 190 && pointerY < 258) {
               if(!inputLocked) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               inputLocked = true;
               canvas.keyPressed(51);
            } else if (pointerX > 0 && pointerX < 60 && pointerY > 300 && pointerY < 360) {
               if(!paused2) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               paused2 = true;
               canvas.keyPressed(55);
            } else if (pointerX > 102 && pointerX < 176 && pointerY > 300 && pointerY < 360) {
               if(!btnPauseHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnPauseHeld = true;
               canvas.keyPressed(57);
            } else if(!btnExtraHeld && !btnAltHeld && !active && !isHidden) {
               this.clearButtonFlags();
            }
         }
         break;
      case 10:
         // A tap in the middle band pages forward with KEY_NUM6; the 50 ms sleep spaces repeated
         // taps.
         if(gameState == 0 && pointerX > 0 && pointerX < 640 && pointerY > 40 && pointerY < 324) {
            canvas.keyPressed(54);
            this.resetPointer();

            try {
               Thread.sleep(50L);
            } catch (Exception ex) {
               ;
            }
         }
         break;
      case 15:
         if(pointerX > 0 && pointerX < 640 && pointerY > 0 && pointerY < 340) {
            // On the results screen the first tap only finishes the bars; a second tap is
            // forwarded.
            if(!barsDone) {
               barsDone = true;
               this.resetPointer();
            } else {
               canvas.markPointerInside();
               this.resetPointer();
            }
         }
         break;
      case 16:
         canvas.markPointerInside();
         this.resetPointer();
         break;
      case 20:
         canvas.markPointerInside();
         this.resetPointer();
      }

      // Coming back from being hidden locks keys and forces a redraw; play switches to state 1,
      // while screens 4 and 10 do not resume timers.
      if(hidden) {
         hidden = false;
         lockKeys(0);
         needsRedraw = true;
         switch(screenId) {
         case 4:
            if(gameState == 0) {
            }
            break;
         case 7:
            changeState(1, true, -1);
            break;
         case 10:
            break;
         default:
            this.resumeAllTimers();
         }
      }

      switch(screenId) {
      case 0:
         this.loadDpadImages();
         this.clearTimers();
         this.switchScreen(1, 1);
         break;
      case 1:
         runLoadStep();
         break;
      case 2:
         waitFrames();
         break;
      case 3:
         switch(gameState) {
         case 0:
            this.fillBackground(0);
            this.swapSpriteFrames();
            changeState(5, true, -1);
            break;
         case 1:
            this.drawBackground2();

            if(keyState != 0) {
               this.fillBackground(0);
               this.showMenu();
            }
         }
         break;
      case 4:
         if (mapId == 8) Actor.tick(player);
         switch(inputMode) {
         case 0:
            // jumpTicks counts up from a negative start by 20 per frame tick; from -100 with one
            // tick per frame, input opens after 5 frames.
            jumpTicks += 20 * Position.frameTicks;
            if(jumpTicks >= 0) {
               jumpTicks = 0;
               inputMode = 1;
            }
            break;
         case 1:
            handleInput();
            break;
         case 2:
            // A chosen entry blinks for 6 frames before its command runs; eventCount then restarts
            // at 0.
            if(mapId == 0) {
               if(eventCount < 6) {
                  blinkEnabled = true;
                  eventCount++;
               } else {
                  eventCount = 0;
                  blinkEnabled = false;
                  handleCommand(currentMenu[menuPage][menuCol]);
               }
            } else if(eventCount < 6) {
               blinkEnabled = true;
               eventCount++;
            } else {
               blinkEnabled = false;
               eventCount = 0;
               handleCommand(menuCommands[mapId][cursor]);
            }
         }
         break;
      case 5:
         this.loadLevel(levelIndex);
         this.updateCamera();
         break;
      case 6:
         buildLayout();
         break;
      case 7:
         this.updateWorld(false);
         break;
      case 10:
         // Bit 262144 is treated as the 2080 bits only on this screen; the saved keys are restored
         // at the end so the alias never leaks to later code.
         int savedKeys = keyState;
         if((keyState & 262144) != 0) {
            keyState |= 2080;
         }

         switch(gameState) {
         case 0:
            // animTimer is a page index from 0 to cameraX: the 1032 bits step back and wrap to
            // cameraX, the 2080 or 4112 bits step forward and wrap to 0 (with cameraX 3, 3 goes to
            // 0). frameCount restarts on each page change.
            if((keyState & 2080) == 0 && (keyState & 4112) == 0) {
               if((keyState & 1032) != 0) {
                  if(animTimer > 0) {
                     --animTimer;
                  } else {
                     animTimer = cameraX;
                  }

                  frameCount = 0;
               } else {
                  if((keyState & 4112) == 0) {
                     // This break leaves the state switch, so with no paging key needsRedraw is
                     // not set this frame.
                     break;
                  }

                  if(scrolling) {
                     if(cameraX > animTimer) {
                        ++animTimer;
                     } else {
                        animTimer = 0;
                     }

                     frameCount = 0;
                  } else {
                     ++frameCount;
                  }
               }
            } else {
               if(cameraX > animTimer) {
                  ++animTimer;
               } else {
                  animTimer = 0;
               }

               frameCount = 0;
            }

            needsRedraw = true;
            break;
         case 1:
            updateScrollSpeed(true);
         }

         // Bit 524288 triggers action 0 on this screen; menu 1 redraws its background first.
         if((keyState & 524288) != 0) {
            switch(mapId) {
            case 1:
               this.drawBackground();
            }

            this.handleAction(0);
         }

         keyState = savedKeys;
         break;
      case 11:
         switch(gameState) {
         case 0:
            if(updateScrollSpeed(false)) {
               this.switchScreen(screenId, 1);
            }
         }
         break;
      case 12:
         Actor.tick(player);
         break;
      case 13:
         // levelIndex takes the value of coins, and level is 15 while saveState runs and 7
         // afterwards; only levels below 8 are saved.
         if(Actor.elapsedTime() >= 500) {
            Actor.finish();
            this.fillBackground(0);
            this.switchScreen(15, 0);
            levelIndex = coins;
            level = 15;
            if(levelIndex < 8) {
               self.saveState(false, false);
            }

            level = 7;
            this.playSound(5);
         }
         break;
      case 15:
         // 264224 is bits 262144 and 2080 together, so either one continues.
         if((keyState & 264224) != 0) {
            this.fillBackground(0);
            loadLevel2(coins);
         }
         break;
      case 16:
         switch(gameState) {
         case 1:
            if((keyState & 2080) != 0) {
               // Percent is twice progressData[0] over lastState, capped at 100; 30 and 80 give 60
               // * 100 / 80 = 75. A lastState of 0 skips the division and leaves 0.
               int doubled = progressData[0] + progressData[0];
               int percent = 0;
               if(lastState > 0 && (percent = doubled * 100 / lastState) > 100) {
                  percent = 100;
               }

               loadProfile();
               // The best score is only ever raised, and the header is rewritten just when it
               // changes; percent is at most 100, so the byte cast keeps it.
               if(percent > bestScores[levelIndex]) {
                  bestScores[levelIndex] = (byte)percent;
                  writeSaveHeader();
               }

               // coins 99 ends the game: the end screen 17 is shown once, later passes go straight
               // to the title, and configBytes[0] = 2 records that.
               if(coins == 99) {
                  if(configBytes[0] == 2) {
                     this.showTitleScreen();
                  } else {
                     this.fillBackground(0);
                     this.switchScreen(17, 0);
                  }

                  configBytes[0] = 2;
                  resetTimer = 0;
                  this.saveSettings();
               } else {
                  loadLevel2(coins);
               }
            }
         }
         break;
      case 17:
         this.showTitleScreen();
         break;
      case 19:
         int key = 0;
         // Key masks are tested in priority order; the 2080 and 262144 bits both map to dialog key
         // 25.
         if((keyState & 258) != 0) {
            key = 21;
         } else if((keyState & 16388) != 0) {
            key = 32;
         } else if((keyState & 1032) != 0) {
            key = 23;
         } else if((keyState & 4112) != 0) {
            key = 24;
         } else if((keyState & 524288) != 0) {
            key = 26;
         } else if((keyState & 2080) != 0) {
            key = 25;
         } else if((keyState & 262144) != 0) {
            key = 25;
         }

         if(Dialog.handleKey(key)) {
            this.showMenu();
         }
         break;
      case 20:
         if((keyState & 2080) != 0) {
            this.clearLevel(true);
            isSlowMode = true;
         }
         break;
      case 99:
         // Screen 99 ends the application.
         GloftSPAW.instance.destroyApp(true);
      }

      // animTick drives blinking; animTick % 4 < 2 shows an item for two ticks and hides it for
      // two.
      animTick += Position.frameTicks;

      try {
         Graphics graphics = screenGraphics;
         switch(screenId) {
         case 0:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 640, 360);
            this.fillBackground(16777215);
            break;
         case 1:
            if(gameState == 3) {
               drawBuffer(graphics);
            } else if(gameState == 5) {
               drawBuffer(graphics);
            }

            if(gameState == 3) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 640, 360);
               effects[0].draw(graphics);
            }
            break;
         case 2:
            drawBuffer(graphics);
            if(drawPending) {
               this.drawLoadProgress(graphics);
            } else if(blinkPrompt && animTick % 4 < 2) {
               hudSprites2[0].setPalette(0);
               paintString(graphics, hudSprites2, hudSprites2[0], 1, 3, 0, 320, 346, 3);
            }
            break;
         case 3:
            // Inside this case the test reduces to gameState == 1.
            if(screenId != 3 || gameState == 1) {
               drawBuffer(graphics);
               if(animTick % 4 < 2) {
                  hudSprites2[0].setPalette(3);
                  paintLines(graphics, hudSprites2, null, 1, 1, 0, 0, 290, 640, 30, 0, 3);
               }
            }
            break;
         case 4:
            this.drawMenu(graphics);
            if (mapId == 8) drawScene(graphics);
            break;
         case 5:
         case 6:
            drawBuffer(graphics);
            break;
         case 7:
            int scriptByte;
            // The script byte is masked to read it unsigned, 0 to 255.
            if(gameState == 1 && ((scriptByte = script[frameBase] & 255) == 171 || scriptByte == 178)) {
               this.getTileInfo(sprites[0], 2);
            }

            byte parallaxX = saveData[6];
            byte parallaxY = saveData[7];
            // Camera positions are fixed point with 14 fraction bits, scaled by per-level
            // percentages; cameraX4 >> 14 = 1000 with saveData[6] = 50 gives scrollX 500.
            int scrollX = (cameraX4 >> 14) * parallaxX / 100;
            int offsetY = (cameraY2 >> 14) * parallaxY / 100;
            // Tile the background image across the screen, wrapping at the image edges.
            int tileWidth = backgroundTile.getWidth();
            int tileHeight = backgroundTile.getHeight();
            // Only two copies per axis are drawn, so the screen is covered only when the tile is
            // at least screen-sized; with tileWidth 800, scrollX 500 and screenWidth 640: startX
            // 500, firstWidth 300, restWidth 340.
            int startX = scrollX % tileWidth;
            int startY = offsetY % tileHeight;
            int firstWidth = tileWidth - startX;
            if(firstWidth > screenWidth) {
               firstWidth = screenWidth;
            }

            int restWidth = screenWidth - firstWidth;
            int firstHeight = tileHeight - startY;
            if(firstHeight > screenHeight) {
               firstHeight = screenHeight;
            }

            int restHeight = screenHeight - firstHeight;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // setClip followed by clipRect with the saved clip limits each piece to the caller's
            // clip as well; the saved clip is restored after the last piece.
            graphics.setClip(0, 0, firstWidth, firstHeight);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(backgroundTile, 0 - startX, 0 - startY, 20);
            if(restWidth > 0) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(0 + firstWidth, 0, restWidth, firstHeight);
               graphics.drawImage(backgroundTile, 0 + firstWidth, 0 - startY, 20);
            }

            if(restHeight > 0) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(0, 0 + firstHeight, firstWidth, restHeight);
               graphics.drawImage(backgroundTile, 0 - startX, 0 + firstHeight, 20);
               if(restWidth > 0) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(0 + firstWidth, 0 + firstHeight, restWidth, restHeight);
                  graphics.drawImage(backgroundTile, 0 + firstWidth, 0 + firstHeight, 20);
               }
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            drawScene2(graphics);

            if(screenId == 7 && scrollY >= 42 && gameState == 1 && autoRepeat) {
               int palette = hudSprites2[0].getPalette();
               hudSprites2[0].setPalette(0);
               // The prompt is drawn in palette 0, then the sprite's previous palette is restored.
               paintString(graphics, hudSprites2, null, 6, 16, 0, 640 - Margin.right, 360 - Margin.bottom, 40);
               hudSprites2[0].setPalette(palette);
            }
            break;
         case 10:
            switch(gameState) {
            case 0:
               sprites[0].paintFrame(graphics, 14, 0, 0, 0);
               sprites[0].paintFrame(graphics, 14, 0, 334, 0);
               sprites[0].paintFrame(graphics, 0, 320, 45, 0);
               sprites[0].paintFrame(graphics, 2, 320, 323, 0);
               graphics.setColor(0);
               graphics.fillRect(0, 45, 640, 278);
               effects[2].draw(graphics);
               effects[2].update();
               hudSprites2[0].setPalette(0);
               paintLines(graphics, hudSprites2, null, 2, 0, 0, 0, 0, 640, 45, 0, 3);
               hudSprites2[0].setSpacing(20);
               hudSprites2[0].setPalette(0);
               paintLines(graphics, hudSprites2, null, 2, 2 + animTimer, 0, 0, 45, 640, 92, frameCount, 3);
               hudSprites2[0].setPalette(0);
               paintLines(graphics, hudSprites2, null, 2, 21 + animTimer, 0, 14, 115, 610, 208, frameCount, 3);
               this.setArg(0, animTimer + 1);
               this.setArg(1, cameraX + 1);
               paintLines(graphics, hudSprites2, null, 2, 1, 0, 0, 323, 640, 45, frameCount, 3);
               hudSprites2[0].resetPalette();
               break;
            case 1:
               drawPlayfield(graphics);
               if(needsRedraw) {
                  needsRedraw = false;
               }
               break;
            case 2:
               sprites[0].paintFrame(graphics, 14, 0, 0, 0);
               sprites[0].paintFrame(graphics, 14, 0, 334, 0);
               int[] tileInfo = this.getTileInfo(sprites[0], 7);
               int rowHeight = tileInfo[3] - tileInfo[1];
               // Six rows are centred vertically: (360 - rowHeight * 6) >> 1, so rowHeight 40
               // gives a top of 60.
               this.drawSelector(graphics, 0, 360 - rowHeight * 6 >> 1, 6, rowHeight);
               hudSprites2[0].setPalette(0);
               paintLines(graphics, hudSprites2, null, 0, 79, 0, 0, 0, 240, 60, 0, 3);
            }

            this.drawOverlay(graphics, 0, 8);
            break;
         case 11:
            if(needsRedraw) {
               drawBuffer(graphics);
               switch(gameState) {
               case 0:
                  drawPlayfield(graphics);
               }

               needsRedraw = false;
            }
            break;
         case 12:
            drawScene(graphics);
            break;
         case 13:
            drawBuffer(graphics);
            break;
         case 15:
            drawResults(graphics);
            break;
         case 16:
            drawBuffer(graphics);
            switch(gameState) {
            case 1:
               if(animTick % 4 < 2) {
                  paintLines(graphics, hudSprites2, null, 1, 3, 0, 0, 330, 640, 30, 0, 3);
               }
            }
            break;
         case 17:
            drawBuffer(graphics);
            break;
         case 19:
            Dialog.paint(graphics);
            if(Dialog.getState() == 0) {
               paintString(graphics, hudSprites2, hudSprites2[0], 1, 0, 0, 320, 160, 1);
            }
            break;
         case 20:
            drawBuffer(graphics);
            if(animTick % 4 < 2) {
               paintLines(graphics, hudSprites2, null, 1, 3, 0, 0, 330, 640, 30, 0, 3);
            }
         }

         // The touch pad overlay is drawn only on screen 7 while shown; its own catch keeps a bad
         // frame from ending the paint.
         if(screenId == 7 && !btnMenuHeld) {
            try {
               graphics.drawImage(dpadImage, 20, 220, 0);
               graphics.drawImage(attackImage, 540, 215, 0);

               if(btnAltHeld) {
                  graphics.drawImage(backImage, 540, 215, 0);
               }

               if((scrollY == 0) && (gameState != 2) && ((3 & 1 << Actor.kind) != 0)) {
                  graphics.drawImage(fireButtonImage, 450, 272, 0);
                  if(btnExtraHeld) {
                     graphics.drawImage(backBuffer3, 450, 272, 0);
                  }
               }

               if(musicOn) {
                  sprites[10].paintFrame(graphics, 6, 51, 265, 0);
               }

               if(btnRightHeld) {
                  sprites[10].paintFrame(graphics, 2, 147, 265, 0);
               }

               if(soundOn) {
                  sprites[10].paintFrame(graphics, 0, 86, 229, 0);
               }

               if(running) {
                  sprites[10].paintFrame(graphics, 4, 20, 0, 0);
               }

               if(inputLocked) {
                  sprites[10].paintFrame(graphics, 1, 25, 200, 0);
               }

               if(isGameOver) {
                  sprites[10].paintFrame(graphics, 7, 20, 188, 0);
               }

               if(paused2) {
                  sprites[10].paintFrame(graphics, 5, 20, 0, 0);
               }

               if(btnPauseHeld) {
                  sprites[10].paintFrame(graphics, 3, 20, 0, 0);
               }

               sprites[10].paintFrame(graphics, 8, 20, 189, 0);
            } catch (Exception ex) {
               System.out.println(new StringBuffer().append("Error in joystick").append(ex).toString());
            }
         }
      } catch (Exception ex) {
         System.out.println("EXCEPTION IN PAINT");
      }

   }

}
