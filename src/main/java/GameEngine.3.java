/*
 * Runs a static sprite engine on MIDP: it draws the current screen and updates its objects.
 * paint() runs while locked on the midlet and picks a screen by state: scrolling background tiles,
 * layered sprites and status bars at 101, or simple screens below 100; soft-key labels and banners
 * go on top. Sprites live in the sprites array and are indexed twice, in activeIndices (update
 * order) and in collisionMap2 (sorted by layer then key, with indexTable giving each layer's
 * range). updateKeys() turns key bits into sprite events, ticks and moves the sprites, re-sorts
 * them and then applies queued spawns and removals.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   private static int sleepMillis = 0;
   private static boolean dirty = false;
   private static String lastLabel = null;
   /**
    * Starts at Long.MIN_VALUE + 1, so the top banner in paint stays hidden until a later deadline
    * is stored here.
    */
   private static long lastTickTime = -9223372036854775807L;
   private static GameScreen canvas;
   public static GameMIDletFAMGUY midlet;
   /**
    * Holds up to six worker threads, each created from the midlet by startThread.
    */
   public static Thread[] threads = new Thread[6];
   public static int threadIndex;
   private static boolean canDraw = true;
   private static boolean enabled = true;
   private static boolean skipFrame = false;
   public static int screenHeight;
   public static int screenWidth;
   private static int anchorX;
   private static boolean offscreenActive;
   private static Image backBuffer = null;
   private static Graphics screenGraphics = null;
   private static long frameStartTime;
   private static long frameInterval;
   private static long lastTime;
   public static Thread gameThread;
   private static String statusText;
   private static boolean active = true;
   private static int frameCount;
   private static int layerCount;
   private static int frameTick;
   /**
    * Prefix table per layer: entries layer and layer+1 bound that layer's run in collisionMap2,
    * and markSorted/unmarkSorted keep it in step.
    */
   private static short[] indexTable;
   private static int spriteCount;
   /**
    * Slot table; a null entry is a free slot that addSprite can reuse, and slot numbers are what
    * the index arrays store.
    */
   private static Sprite2[] sprites;
   private static int activeCount;
   /**
    * Slots in update order; each sprite's position here is kept in its attrs[1] while flag 128 is
    * set.
    */
   private static short[] activeIndices;
   /**
    * Index into each sprite's attrs used as the secondary sort key; markSorted does nothing while
    * it is negative.
    */
   private static int currentLayer;
   private static int pendingCount;
   /**
    * Slots sorted by attrs[2] then by attrs[currentLayer]; each sprite's position here is kept in
    * attrs[10] while flag 256 is set.
    */
   private static short[] collisionMap2;
   private static int queueSize;
   /**
    * Deferred spawn/remove queue of eight shorts per entry; queueSize counts shorts, not entries.
    */
   private static short[] mapHeights;
   public static int currentScriptIndex;
   private static int activeSprite;
   private static int lastButton;
   private static int pressCount;
   private static int holdFrames;
   private static int keyStateLast;
   private static int heldKeys2;
   private static int keysPressed;
   private static boolean dirty3;
   private static short[] activeList;
   private static int activeCount2;
   private static ImageFrame[] frames;
   public static int cameraX = 0;
   public static int cameraY = 0;
   private static int bgWidth;
   private static int bgHeight;
   private static int currentStage;
   private static int bgOffsetX;
   private static int bgOffsetY;
   private static int bufPixelX;
   private static int bufPixelY;
   private static Image bgImage;
   private static boolean hasSavedState;
   private static Random random;
   private static int pageIndex;
   private static boolean ready;
   private static char[] menuText;
   private static char[] rightLabels;
   private static int rightKeyOffset;
   private static int leftKeyOffset;
   private static char[] emptyLabels;
   private static int fontHeight;
   private static int lastLayerUsed;
   private static boolean dirtyFlag;
   private static Object[] cachedObjects;
   private static int state;
   private static BitmapFont currentScene;
   private static int prevState;
   private static int prevSubState;
   private static int barSteps;
   private static int menuStartY;
   private static int menuStartX;
   private static ImageFrame logoSprite;
   private static ImageFrame bossEntity;
   private static String menuTitle;
   private static boolean alertShown;
   private static byte defaultChoice;
   private static byte keyDown;
   private static byte choiceIndex;
   private static boolean isDialogOpen;
   private static boolean autoRepeat;

   /**
    * Every path through the lock leaves canDraw false, so a later call draws nothing new until
    * something sets it true again. Any exception thrown while drawing is swallowed.
    */
   public static void paint(Graphics graphics) {
      try {
         synchronized (midlet) {
            // When an offscreen buffer is active and this is not its Graphics, the finished back
            // buffer is copied out instead of drawing the scene again.
            if (offscreenActive && graphics != screenGraphics) {
               graphics.drawImage(backBuffer, 0, 0, 0);
            } else {
               if (!canDraw) {
                  return;
               }

               if (sleepMillis > 0) {
                  try {
                     Thread.sleep(sleepMillis);
                  } catch (Exception ignored) {
                  }
               }

               // A pending full clear runs once, and the flag is reset here. States 9 to 13 set it
               // again so the next frame starts from black.
               if (active) {
                  resetClip(graphics);
                  fillScreen(graphics, 0);
                  active = false;
               }

               if (state >= 100) {
                  switch (state) {
                     case 101:
                        // Loops layers up to lastLayerUsed. The background is drawn for layers
                        // below currentStage, and sprites and bars for layers below frameTick.
                        for (int layer = 0; layer < lastLayerUsed; layer++) {
                           // background, tiled when scrolled
                           if (layer < currentStage) {
                              // With both scroll offsets set, four copies of bgImage cover the
                              // wrap seam. For example, with bgWidth 240 and bufPixelX 50, copies
                              // start at x -50 and 190, each minus bgOffsetX. Anchor 20 is
                              // TOP|LEFT.
                              if (bufPixelX != 0 && bufPixelY != 0) {
                                 graphics.drawImage(bgImage, -bufPixelX - bgOffsetX, -bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, bgWidth - bufPixelX - bgOffsetX, -bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, -bufPixelX - bgOffsetX, bgHeight - bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, bgWidth - bufPixelX - bgOffsetX, bgHeight - bufPixelY - bgOffsetY, 20);
                              } else if (bufPixelX != 0) {
                                 graphics.drawImage(bgImage, -bufPixelX - bgOffsetX, -bgOffsetY, 20);
                                 graphics.drawImage(bgImage, bgWidth - bufPixelX - bgOffsetX, -bgOffsetY, 20);
                              } else if (bufPixelY != 0) {
                                 graphics.drawImage(bgImage, -bgOffsetX, -bufPixelY - bgOffsetY, 20);
                                 graphics.drawImage(bgImage, -bgOffsetX, bgHeight - bufPixelY - bgOffsetY, 20);
                              } else {
                                 graphics.drawImage(bgImage, -bgOffsetX, -bgOffsetY, 20);
                              }
                           }

                           if (layer < frameTick) {
                              // This layer's sprites sit in collisionMap2 from indexTable[layer]
                              // up to, but not including, indexTable[layer+1].
                              short start = indexTable[layer];
                              short end = indexTable[layer + 1];

                              for (int k = start; k < end; k++) {
                                 short slot = collisionMap2[k];
                                 Sprite2 s = sprites[slot];
                                 // A sprite is drawn only when flags 4 and 8 are both set. Its y
                                 // is attrs[12] plus attrs[13], shifted by the camera.
                                 if ((s.flags & 4) != 0 && (s.flags & 8) != 0) {
                                    short px2 = s.attrs[11];
                                    short py2 = s.attrs[12];
                                    short ph2 = s.attrs[13];
                                    s.anim.paint(graphics, px2 - cameraX, py2 + ph2 - cameraY);
                                 }
                              }

                              // status bars drawn after the last layer
                              if (layer == frameTick - 1 && activeCount2 > 0) {
                                 for (int j = 0; j < activeCount2; j++) {
                                    Sprite2 s2 = sprites[activeList[j]];
                                    short kind = s2.attrs[44];
                                    int bx = s2.attrs[45];
                                    short by = s2.attrs[46];
                                    // While dirty is set, bar kinds 0, 2 and 4 have their
                                    // attrs[43] count raised to attrs[42], so they draw full.
                                    if (dirty && (kind == 0 || kind == 2 || kind == 4)) {
                                       s2.attrs[43] = s2.attrs[42];
                                    }

                                    short value = s2.attrs[42];
                                    short max = s2.attrs[43];
                                    switch (kind) {
                                       case 0:
                                       case 1: {
                                          int x3 = bx;
                                          ImageFrame f5;
                                          int w3;
                                          int h3;
                                          if (kind == 0) {
                                             f5 = frames[0];
                                             w3 = f5.getWidth();
                                             h3 = f5.getHeight();
                                          } else {
                                             f5 = frames[1];
                                             w3 = f5.getWidth();
                                             h3 = f5.getHeight();
                                             // Kind 1 mirrors kind 0 against the right edge. The
                                             // +2 leaves room for the one-pixel border on each
                                             // side.
                                             x3 = screenWidth - bx - w3 - 2;
                                          }

                                          graphics.setColor(0);
                                          // The black box is sized for attrs[42] icons, while only
                                          // attrs[43] icons are drawn.
                                          graphics.fillRect(x3, by, w3 + 2, value * h3 + 2);
                                          x3++;
                                          // Filled icons are aligned to the bottom of the box. For
                                          // example, with by 10, value 5, max 3 and h3 8, the box
                                          // spans 10 to 52 and icons start at y 27, 35 and 43.
                                          int y5 = by + (value - max) * h3 + 1;

                                          for (int m3 = 0; m3 < max; m3++) {
                                             f5.drawTransformed(graphics, x3, y5, 0, 0);
                                             y5 += h3;
                                          }
                                          break;
                                       }
                                       case 2:
                                       case 3: {
                                          ImageFrame hud = frames[2];
                                          int h2 = hud.getHeight();
                                          int w2 = hud.getWidth();
                                          // Bar segments sit one hud-frame height below by. The
                                          // cap image drawn last at (bx, by) overlaps the row
                                          // start by a quarter of its width.
                                          int y2 = by + h2;
                                          ImageFrame f6;
                                          int x2;
                                          if (kind == 2) {
                                             f6 = frames[4];
                                             x2 = bx + f6.getWidth() - (f6.getWidth() >> 2);
                                          } else {
                                             f6 = frames[5];
                                             // Kind 3 also rewrites bx to the mirrored cap
                                             // position and makes the step negative, so segments
                                             // run leftward from the right edge.
                                             x2 = (bx = screenWidth - bx - f6.getWidth()) + (f6.getWidth() >> 2);
                                             w2 = -w2;
                                          }

                                          for (int m = 0; m < max; m++) {
                                             hud.drawTransformed(graphics, x2, y2, 0, 0);
                                             x2 += w2;
                                          }

                                          ImageFrame barBg = frames[3];

                                          // After the max filled segments, the remaining value -
                                          // max slots use the empty frames[3] image. If max
                                          // exceeds value, this loop does not run.
                                          for (int m = 0; m < value - max; m++) {
                                             barBg.drawTransformed(graphics, x2, y2, 0, 0);
                                             x2 += w2;
                                          }

                                          f6.drawTransformed(graphics, bx, by, 0, 0);
                                          break;
                                       }
                                       case 4: {
                                          ImageFrame icon2 = frames[0];
                                          int w4 = icon2.getWidth();
                                          int h4 = icon2.getHeight();
                                          // Kind 4 is the horizontal version of kind 0: a black
                                          // strip value icons wide, filled left to right with max
                                          // icons.
                                          int h5 = h4 + 2;
                                          int x5 = bx;
                                          int y6 = by;
                                          graphics.setColor(0);
                                          graphics.fillRect(x5, y6, value * w4 + 2, h5);
                                          x5++;
                                          y6++;

                                          for (int m5 = 0; m5 < max; m5++) {
                                             icon2.drawTransformed(graphics, x5, y6, 0, 0);
                                             x5 += w4;
                                          }
                                          break;
                                       }
                                       case 5: {
                                          graphics.setColor(0);
                                          ImageFrame icon1 = frames[1];
                                          int w5 = icon1.getWidth();
                                          int h5 = icon1.getHeight();
                                          int w6 = value * w5 + 2;
                                          int h6 = h5 + 2;
                                          // Kind 5 right-aligns the strip bx pixels from the right
                                          // edge and draws max icons starting from its right end,
                                          // moving left.
                                          int x6 = screenWidth - bx - w6;
                                          int y7 = by;
                                          graphics.setColor(0);
                                          graphics.fillRect(x6, y7, w6, h6);
                                          int x7 = x6 + (w6 - w5 - 1);
                                          y7++;

                                          for (int m7 = 0; m7 < max; m7++) {
                                             icon1.drawTransformed(graphics, x7, y7, 0, 0);
                                             x7 -= w5;
                                          }
                                          break;
                                       }
                                       default:
                                          break;
                                    }
                                 }
                              }
                           }
                        }
                        break;
                     case 103:
                        drawScrollingText(graphics);
                        break;
                     default:
                        break;
                  }
               } else {
                  switch (state) {
                     case 2:
                     case 3:
                     case 5:
                        resetClip(graphics);
                        fillScreen(graphics, 0);
                        graphics.setColor(16777215);
                        graphics.drawString("...", anchorX, screenHeight / 2, 17);
                        break;
                     case 9:
                     case 10:
                     case 11:
                        active = true;
                        if (bossEntity != null) {
                           bossEntity.draw(graphics, prevState, prevSubState);
                        }
                        break;
                     case 12:
                        active = true;
                        logoSprite.draw(graphics, menuStartY, menuStartX);
                        // Math.abs keeps the quotient non-negative before it is used as the text
                        // colour.
                        graphics.setColor(0 + Math.abs(random.nextInt()) / 128);
                        graphics.drawString(menuTitle, anchorX, menuStartX + logoSprite.getHeight() + 5, 17);
                        break;
                     case 13: {
                        active = true;
                        graphics.setColor(0);
                        logoSprite.draw(graphics, menuStartY, menuStartX);
                        // horizontal lines over the logo, thicker as progress grows
                        int loadingRows = (logoSprite.getHeight() * barSteps << 2) / 1000 / 10 / 3 + 1;

                        // Ten bands evenly spaced down the logo height, each starting at
                        // prevSubState and spanning the logo width from prevState.
                        for (int k = 0; k < 10; k++) {
                           int width = logoSprite.getWidth();
                           int baseY = prevSubState + logoSprite.getHeight() * k / 10;

                           for (int row = 0; row < loadingRows; row++) {
                              graphics.drawLine(prevState, baseY + row, prevState + width, baseY + row);
                           }
                        }
                        break;
                     }
                     case 44:
                        drawScrollingText(graphics);
                        break;
                     default:
                        break;
                  }
               }

               drawScreen(graphics);
               if (cachedObjects != null) {
                  // When cachedObjects is set, an extra drawing step runs after the main screen
                  // and receives the Graphics in an array.
                  dispatchStep(0, 2, new Object[]{graphics}, cachedObjects);
               }

               // soft key labels
               if (fontHeight > 0) {
                  resetClip(graphics);
                  // ready swaps which label array goes to the left and which to the right soft
                  // key.
                  char[] txt = ready ? rightLabels : menuText;
                  int wa = currentScene.getCharArrayWidth(txt) + 2;
                  // The check is by reference, so only the emptyLabels array itself is skipped.
                  // The left label is anchored TOP|LEFT at leftKeyOffset.
                  if (txt != emptyLabels) {
                     graphics.setColor(0);
                     graphics.fillRect(0, screenHeight - fontHeight, wa, fontHeight);
                     graphics.setColor(16777215);
                     currentScene.drawChars(graphics, txt, 0 + leftKeyOffset, screenHeight - fontHeight, 20);
                  }

                  txt = ready ? menuText : rightLabels;
                  wa = currentScene.getCharArrayWidth(txt) + 2;
                  if (txt != emptyLabels) {
                     graphics.setColor(0);
                     graphics.fillRect(screenWidth - wa, screenHeight - fontHeight, screenWidth, fontHeight);
                     graphics.setColor(16777215);
                     // Anchor 24 is TOP|RIGHT, so the text ends rightKeyOffset pixels from the
                     // right edge.
                     currentScene.drawChars(graphics, txt, screenWidth - rightKeyOffset, screenHeight - fontHeight, 24);
                  }
               }

               if (state == 17) {
                  graphics.setColor(0);
                  // The text is drawn once in black, offset one pixel, then in colour on top, to
                  // give a drop shadow.
                  graphics.drawString("...", anchorX + 1, screenHeight / 2 + 1, 17);
                  graphics.setColor(39384);
                  graphics.drawString("...", anchorX, screenHeight / 2, 17);
               }

               // The top banner shows lastLabel only until the lastTickTime deadline passes.
               if (lastTickTime > System.currentTimeMillis() && lastLabel != null) {
                  resetClip(graphics);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, screenWidth, 25);
                  graphics.setColor(16777215);
                  graphics.drawString(lastLabel, 1, 1, 0);
               }

               // When skipFrame is set, everything drawn this frame is blanked. stop() sets it.
               if (skipFrame) {
                  resetClip(graphics);
                  fillScreen(graphics, 0);
               }
            }

            canDraw = false;
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Always sets skipFrame. The rest runs only if start2 ran before, which left enabled false.
    * dropThread also clears gameThread and sets enabled again, so a later start2 can create a new
    * thread.
    */
   protected static void stop(boolean dropThread) {
      stopSound();
      if (!enabled) {
         if (dropThread) {
            gameThread = null;
            enabled = true;
            dirtyFlag = true;
         }

         GameSettings.running = true;
         pageIndex = 0;
         active = true;
         autoRepeat = true;
      }

      skipFrame = true;
   }

   /**
    * Guarded by enabled, which it clears, so repeated calls start only one game thread until
    * stop(true) runs. The timing fields are set before the thread starts, so the thread sees them
    * already set.
    */
   protected static void start2() {
      autoRepeat = true;
      if (enabled) {
         enabled = false;
         dirtyFlag = false;
         if (alertShown) {
            playSound(184549634, false);
         }

         frameStartTime = System.currentTimeMillis();
         frameInterval = 1000L;
         gameThread = new Thread(canvas);
         gameThread.start();
      }

   }

   private static String readAppProperty(String string, String string2) {
      String string3 = midlet.getAppProperty(string);
      // Missing properties give the caller's default. Present ones are trimmed of surrounding
      // whitespace.
      return string3 == null ? string2 : string3.trim();
   }

   private static void startThread(final int i) {
      // threadIndex is one shared static, so a second call overwrites the index the first one
      // stored.
      threadIndex = i;
      threads[i] = new Thread(midlet);
      threads[i].start();
   }

   /**
    * Returns the slot used, or -1 once spriteCount reaches layerCount. Slots are reused
    * lowest-first. attrs[0] controls which fields are stored: position at level 1 or more, and the
    * user value at 2 or more.
    */
   private static int addSprite(final int mode, final int id, final int x, final int y, final int user, final int state, final int param, final int seconds) {
      if (spriteCount >= layerCount) {
         return -1;
      } else {
         Sprite2 sprite = null;

         int slot;
         for (slot = 0; slot < sprites.length; ++slot) {
            if (sprites[slot] == null) {
               sprite = new Sprite2(id);
               sprites[slot] = sprite;
               ++spriteCount;
               break;
            }
         }

         short flags2;
         if ((flags2 = sprite.attrs[0]) >= 1) {
            sprite.attrs[11] = (short) x;
            sprite.attrs[12] = (short) y;
         }

         if (flags2 >= 2) {
            sprite.attrs[17] = (short) user;
         }

         sprite.attrs[3] = (short) state;
         sprite.attrs[4] = (short) param;
         sprite.attrs[5] = (short) seconds;
         // attrs[2] is the layer bucket. It must be set before markSorted, which reads it to
         // update indexTable.
         sprite.attrs[2] = (short) mode;
         sprite.refresh();
         sprite.onEvent(0);
         // Visible is added before sorted, so the new sprite is in activeIndices whether or not it
         // qualifies for the sorted list.
         markVisible(slot);
         markSorted(slot);
         return slot;
      }
   }

   /**
    * Empty slots are ignored, so removing a slot twice does nothing.
    */
   private static void removeSprite(int id) {
      if (sprites[id] == null) {
         return;
      }

      // Both index arrays are cleared before the slot is nulled, because the unmark methods read
      // sprites[id].
      unmarkVisible(id);
      unmarkSorted(id);
      --spriteCount;
      // Stale references to this slot are reset to -1 so later code does not reach a freed or
      // reused sprite.
      if (currentScriptIndex == id) {
         currentScriptIndex = -1;
      }

      if (activeSprite == id) {
         activeSprite = -1;
      }

      sprites[id] = null;
   }

   private static void markVisible(int slot) {
      Sprite2 sprite = sprites[slot];
      // Flag 128 prevents a duplicate entry. The sprite is appended and its back-index stored in
      // attrs[1].
      if ((sprite.flags & 128) == 0) {
         activeIndices[activeCount] = (short) slot;
         sprite.attrs[1] = (short) activeCount;
         ++activeCount;
         sprite.flags |= 128;
      }
   }

   private static void unmarkVisible(int slot) {
      Sprite2 sprite = sprites[slot];
      if ((sprite.flags & 128) != 0) {
         int index = sprite.attrs[1];
         sprite.attrs[1] = -1;
         sprite.flags &= -129;

         // Later entries shift down one place, and each moved sprite's attrs[1] is fixed. This
         // keeps update order but costs time proportional to activeCount.
         for (int i = index + 1; i < activeCount; ++i) {
            short moved = activeIndices[i];
            sprites[moved].attrs[1] = (short) (i - 1);
            activeIndices[i - 1] = moved;
         }

         --activeCount;
      }

   }

   private static void markSorted(final int index) {
      final Sprite2 s = sprites[index];
      // A sprite is sorted only when currentLayer is set, attrs[0] is at least 1, and flag 256
      // shows it is not already in the list.
      if (currentLayer >= 0 && s.attrs[0] >= 1 && (s.flags & 256) == 0) {
         // increment bucket counts for layer table
         for (int i = s.attrs[2] + 1; i <= frameTick; i++) {
            indexTable[i]++;
         }
         // append to sorted array, then move into place
         collisionMap2[pendingCount] = (short) index;
         s.attrs[10] = (short) pendingCount;
         pendingCount++;
         // The sprite is appended at the end and then moved toward the start to its sorted place.
         resortSprite(index, false);
         s.flags |= 256;
      }
   }

   private static void unmarkSorted(final int index) {
      final Sprite2 s = sprites[index];
      if ((s.flags & 256) != 0) {
         // Undoes markSorted's prefix update for the same layer range. This relies on attrs[2]
         // being unchanged since insertion.
         for (int i = s.attrs[2] + 1; i <= frameTick; i++) {
            indexTable[i]--;
         }
         int out = s.attrs[10];
         s.attrs[10] = (short) -1;
         s.flags &= -257;
         // shift left
         for (int i = out + 1; i < pendingCount; i++) {
            final int move = collisionMap2[i];
            sprites[move].attrs[10] = (short) (i - 1);
            collisionMap2[i - 1] = (short) move;
         }
         pendingCount--;
      }
   }

   /**
    * One pass of insertion sort for a single sprite. up moves it toward the end, otherwise toward
    * the start. It stops at the first neighbour already in order, so equal keys keep their order.
    */
   private static void resortSprite(final int index, final boolean up) {
      final Sprite2 s = sprites[index];
      int pos = s.attrs[10];
      final int id = s.attrs[2];
      final int cur = s.attrs[currentLayer];
      if (up) {
         // move toward end
         int next;
         int nid;
         int nni;
         while (true) {
            next = pos;
            if (next >= pendingCount - 1) {
               break;
            }
            nni = next + 1;
            nid = collisionMap2[nni];
            final Sprite2 a = sprites[nid];
            final int aid = a.attrs[2];
            // Order is by layer id first, then by the attrs[currentLayer] key within the same
            // layer.
            if (id == aid ? cur <= a.attrs[currentLayer] : id < aid) {
               break;
            }
            // Each neighbour that passes is shifted back one place with its index updated. The
            // moving sprite is written once at the end.
            collisionMap2[next] = (short) nid;
            a.attrs[10] = (short) next;
            pos++;
         }
      } else {
         int nni;
         int nid;
         // move toward start
         while (pos > 0) {
            nni = pos - 1;
            nid = collisionMap2[nni];
            final Sprite2 a = sprites[nid];
            final int aid = a.attrs[2];
            if (id == aid ? cur >= a.attrs[currentLayer] : id > aid) {
               break;
            }
            collisionMap2[pos] = (short) nid;
            a.attrs[10] = (short) pos;
            pos--;
         }
      }
      // The sprite takes the position where the scan stopped.
      collisionMap2[pos] = (short) index;
      s.attrs[10] = (short) pos;
   }

   /**
    * Sends event only to sprites with flag 2 set. scope 0 targets slot args. scope 1 matches group
    * == args, scope 2 matches attrs[0] == args, and scope 3 sends to all, each in activeIndices
    * order.
    */
   private static void notifySprites(final int event, final int scope, final int args) {
      Sprite2 s;
      switch (scope) {
         case 0:
            s = sprites[args];
            if ((s.flags & 2) != 0) {
               s.onEvent(event);
            }
            return;
         case 1:
            for (int i = 0; i < activeCount; i++) {
               final short si = activeIndices[i];
               s = sprites[si];
               if ((s.flags & 2) != 0 && s.group == args) {
                  s.onEvent(event);
               }
            }
            return;
         case 2:
            for (int i = 0; i < activeCount; i++) {
               final short si = activeIndices[i];
               s = sprites[si];
               if ((s.flags & 2) != 0 && s.attrs != null && s.attrs[0] == args) {
                  s.onEvent(event);
               }
            }
            return;
         case 3:
            for (int i = 0; i < activeCount; i++) {
               final short si = activeIndices[i];
               s = sprites[si];
               if ((s.flags & 2) != 0) {
                  s.onEvent(event);
               }
            }
            return;
         case 4:
            // Scope 4 runs only when sprite args has flag 67108864. It then targets sprites with
            // both 134217728 and 2 set whose attrs[41] equals args.
            if ((sprites[args].flags & 67108864) != 0) {
               for (int i = 0; i < activeCount; i++) {
                  final short si = activeIndices[i];
                  s = sprites[si];
                  if ((s.flags & 134217730) == 134217730
                          && s.attrs[41] == args) {
                     s.onEvent(event);
                  }
               }
            }
            return;
      }
   }

   private static void updateKeys(final int dtMs) {
      refreshVisibleSprites(false);

      // Keys: bits that went down and bits that went up since the last update
      final int down = holdFrames;
      // Operator order gives keysPressed | ((down ^ last) & down), the bits that just went down.
      // For example, last 0110 and down 0011 give 0001 as pressed and 0100 as released.
      lastButton = keysPressed | (down ^ keyStateLast) & down;
      // Same XOR, masked with ~down, gives the bits that just went up. keysPressed is added to
      // both, and both are then cleared.
      pressCount = keysPressed | (down ^ keyStateLast) & ~down;
      keyStateLast = down;
      heldKeys2 = 0;
      keysPressed = 0;
      if ((lastButton != 0 || pressCount != 0) && activeSprite >= 0) {
         final Sprite2 s = sprites[activeSprite];
         if ((s.flags & 2) != 0) {
            // Walks bits 16 through 0x1000000 (21 bits). Presses send events 3 to 23, and releases
            // send 24 to 44.
            int bit = 16;
            int evBase = 0;
            while (bit <= 0x1000000) {
               if ((lastButton & bit) != 0) {
                  s.onEvent(3 + evBase);
               }
               if ((pressCount & bit) != 0) {
                  s.onEvent(24 + evBase);
               }
               bit <<= 1;
               evBase++;
            }

            int leftMask = 65600;
            int rightMask = 16416;
            int upMask = 262400;
            int downMask = 4224;
            // dirty3 adds more bits to each direction group.
            if (dirty3) {
               leftMask |= 0x82000;
               rightMask = 0x4020 | 0x20800;
               upMask |= 0xa0000;
               downMask = 14464;
            }

            final int horizontalMask = leftMask | rightMask;
            final int verticalMask = upMask | downMask;
            final int directionMask = horizontalMask | verticalMask;

            if ((lastButton & leftMask) != 0) {
               s.onEvent(46);
            } else if ((pressCount & leftMask) != 0 && (down & leftMask) == 0 && (down & rightMask) != 0) {
               s.onEvent(47);
            }

            if ((lastButton & rightMask) != 0) {
               s.onEvent(47);
            } else if ((pressCount & rightMask) != 0 && (down & rightMask) == 0 && (down & leftMask) != 0) {
               s.onEvent(46);
            }

            if ((lastButton & upMask) != 0) {
               s.onEvent(48);
            } else if ((pressCount & upMask) != 0 && (down & upMask) == 0 && (down & downMask) != 0) {
               s.onEvent(49);
            }

            if ((lastButton & downMask) != 0) {
               s.onEvent(49);
            } else if ((pressCount & downMask) != 0 && (down & downMask) == 0 && (down & upMask) != 0) {
               s.onEvent(48);
            }

            // While choiceIndex matches defaultChoice or keyDown, these keys advance the message.
            // If that closes the dialog, event 125 goes to every flagged sprite.
            if ((lastButton & 4224) != 0) {
               if (choiceIndex == defaultChoice || choiceIndex == keyDown) {
                  advanceMessage();
                  if (!isDialogOpen) {
                     notifySprites(125, 3, 0);
                  }
               }
            }
            if ((lastButton & 16777232) != 0) {
               if (choiceIndex == defaultChoice || choiceIndex == keyDown) {
                  advanceMessage();
                  if (!isDialogOpen) {
                     notifySprites(125, 3, 0);
                  }
               } else {
                  // With another choice selected, the key instead sends event 45 to the focused
                  // sprite.
                  s.onEvent(45);
               }
            }

            // Summary events: 54, 55 and 53 when any horizontal, vertical or direction bit is
            // pressed. 51, 52 and 50 when one of a group is released and none of that group is
            // still held.
            if ((lastButton & horizontalMask) != 0) {
               s.onEvent(54);
            }
            if ((pressCount & horizontalMask) != 0 && (down & horizontalMask) == 0) {
               s.onEvent(51);
            }
            if ((lastButton & verticalMask) != 0) {
               s.onEvent(55);
            }
            if ((pressCount & verticalMask) != 0 && (down & verticalMask) == 0) {
               s.onEvent(52);
            }
            if ((lastButton & directionMask) != 0) {
               s.onEvent(53);
            }
            if ((pressCount & directionMask) != 0 && (down & directionMask) == 0) {
               s.onEvent(50);
            }
         }
      }

      // Per-sprite update/tick
      for (int i = 0; i < activeCount; i++) {
         final short slot = activeIndices[i];
         Sprite2 s = sprites[slot];
         // Flag 0x20 is consumed and flag 64 set, so each requested tick runs once and marks the
         // sprite for the script step below.
         if ((s.flags & 2) != 0 && (s.flags & 0x20) != 0) {
            s.flags = (s.flags & -33) | 64;
            s.tick();
            s.refresh();
         }
      }

      // Sorted sweep with lastY tracking
      short lastY = 0;
      for (int i = 0; i < activeCount; i++) {
         final short slot = activeIndices[i];
         final Sprite2 s = sprites[slot];
         if ((s.flags & 2) != 0) {
            // lastY keeps this sprite's sort key before act(), so a change made during act() can
            // be detected.
            if ((s.flags & 256) != 0) {
               lastY = s.attrs[currentLayer];
            }
            if ((s.flags & 64) != 0) {
               runScript(slot, s);
            }
            s.act(slot, dtMs);
            if ((s.flags & 256) != 0) {
               final short ny = s.attrs[currentLayer];
               if (lastY != ny) {
                  // Only a sprite whose key changed is re-sorted. It moves toward the end if the
                  // key grew and toward the start if it shrank.
                  resortSprite(slot, ny > lastY);
               }
            }
         }
         // animation flags
         if ((s.flags & 12) == 12) {
            s.anim.advance(dtMs);
            if ((s.flags & 0x80000000) != 0 && s.anim.isFinished()) {
               s.onEvent(57);
               s.flags &= 0x7fffffff;
            }
         }
      }

      frameCount++;

      // Process queued spawns and removals
      if (queueSize > 0) {
         // Entries are taken from the end, so the newest is applied first. This runs after the
         // loops above, so activeIndices does not shift while they iterate.
         while (queueSize > 0) {
            queueSize -= 8;
            final int idx = queueSize;
            final short op = mapHeights[idx + 1];
            // A negative op means removal, with the target slot stored in field 4. Otherwise
            // fields 0 and 2 to 7 are the mode, position, user, state, param and seconds for
            // addSprite.
            if (op >= 0) {
               addSprite(mapHeights[idx + 0], op, mapHeights[idx + 2], mapHeights[idx + 3],
                       mapHeights[idx + 4], mapHeights[idx + 5], mapHeights[idx + 6], mapHeights[idx + 7]);
            } else {
               removeSprite(mapHeights[idx + 4]);
            }
         }
      }
   }
}
