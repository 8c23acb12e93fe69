/*
 * GameEngine keeps the game's shared state in static fields and moves the game between numbered
 * screen states. enterState first runs any exit work for the current screenState, then resolves
 * redirecting target states, and then either applies a top-level change (targets of 100 or more)
 * or builds the dialog or menu for the new screen and picks its key layout. Menus are described as
 * Object arrays handed to dispatchStep, and their labels come back through resolveStrings.
 * processTransition pushes the current state onto a stack of packed ints, and target 1 of
 * enterState pops it. initGame must run before any screen is built, because it loads the string,
 * sprite and table data that the states read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine {
   /**
    * Three flags read when choosing menu items and redirects; flags[2] also skips the save in
    * state 24 and changes which main-menu item starts selected.
    */
   public static final boolean[] flags = new boolean[3];
   private static String titleText = null;
   private static String pauseSoftkeyText = null;
   private static boolean firstFrame = true;
   private static boolean fullRepaint = true;
   public static int screenHeight;
   public static int screenWidth;
   private static int halfBufferHeight;
   private static int anchorX;
   private static Image offscreenImage = null;
   private static Graphics offscreenGraphics = null;
   private static long lastTickTime;
   private static long frameStartTime;
   private static Thread gameThread;
   private static String currentText;
   private static String infoText;
   private static String labelSelect;
   private static int dragStartX;
   private static int dragDeltaX;
   private static String statusText;
   private static boolean cheatsEnabled;
   private static boolean paused = false;
   private static String nickname;
   private static boolean active = true;
   private static boolean menuVisible;
   public static byte[] resourceBuffer;
   public static byte[][] resourceBlocks;
   public static short[][] tileMap;
   public static short[][] collisionMap;
   private static boolean levelLoaded;
   public static int canvasWidth;
   public static int canvasHeight;
   private static int bgWidth;
   private static int bgHeight;
   private static int bufferTilesX;
   private static int bufferTilesY;
   private static Image bgImage;
   private static Graphics bufferGraphics;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled;
   private static Player musicPlayer;
   private static Random random;
   /**
    * Index 1 is set to the same 250 that state 10 passes to startTimer(1, 250).
    */
   private static int[] keyReleasedFrames;
   private static int heldKeys;
   private static boolean soundQueued;
   private static int buttonWidth;
   private static int entryCount;
   public static int frameIndex;
   private static int focusIndex;
   public static int itemCount;
   private static int currentStep;
   /**
    * Per-type lists of entry numbers filled by initGame; levelScores[type] is how many slots of
    * hitBoxes[type] are used.
    */
   private static int[][] hitBoxes;
   public static int[] levelScores;
   public static int[] counters;
   /**
    * Table of string ids read by level index (state 27), by entry type byte (state 42) and at
    * indices 7 to 15 (state 43).
    */
   private static int[] checksumSeeds;
   /**
    * Seven bytes per entry, entryCount entries; the first byte of each entry is its type.
    */
   private static byte[] entryTypes;
   private static ImageFrame[] particles;
   private static boolean isLoadingAssets;
   private static String[] labels;
   private static int[] menuItemIds;
   private static short[] groupSizes;
   private static byte[][] frameData;
   private static short[] objectIds;
   private static ImageFrame[] dataLayers;
   private static byte[] musicData;
   private static short[] animIds;
   private static byte[] animFrames;
   private static byte[] animDelays;
   static int[] effectIds;
   static short[] effectParamA;
   static short[] effectParamB;
   static byte[] effectFlags;
   private static short[] groupSizes2;
   private static short[][] groupX;
   static short[][] groupY;
   static short[][] groupWidths;
   static short[][] groupHeights;
   private static boolean[] flagsPresent;
   private static short[] levelWidths;
   static byte[][] frameLengths;
   static short[][][] cutsceneFrames;
   static int[][][] cutsceneTiming;
   private static short[] cutsceneCues;
   static byte[][] cutsceneAudio;
   static short[][][] cutsceneActors;
   static int[][][] cutsceneCamera;
   private static short[] cutsceneFlags;
   private static short[][] cutsceneText;
   static short[][][] cutsceneTransitions;
   static int[][][] cutsceneEffects;
   private static byte[] endingData;
   private static boolean[][] cellVisited;
   private static byte[][][] bonusData;
   static byte[][] cellFlags;
   /**
    * Result of the last dispatchStep call for a menu; processTransition reads the selection from
    * the int array at index 1 of this array, position 3.
    */
   private static Object[] cachedObjects;
   /**
    * Slot 0 holds a "title|message" string, slots 1 and 2 hold its two halves, and slot 3 is a
    * label; a negative string id -n resolves to slot n.
    */
   private static String[] cachedNames;
   private static int cacheHits;
   private static int cacheMisses;
   private static byte dialogType;
   private static int screenState;
   private static int sceneIndex;
   private static int sceneCount;
   private static String aboutText2;
   private static String errorMessage;
   /**
    * State stack used by processTransition and target 1; each entry packs a state in the low 16
    * bits and a selection in the high 16 bits.
    */
   private static int[] debugCounters;
   /**
    * Depth of the debugCounters stack. Setting it to 0 empties the stack, and a non-zero value
    * adds the back-key bit to the key layout.
    */
   private static int dialogTimer;
   private static int prevState;
   private static int prevSubState;
   private static int fadeIn;
   private static int barSteps;
   private static int menuStartY;
   private static int menuStartX;
   private static ImageFrame logoSprite;
   private static ImageFrame bossEntity;
   private static ImageFrame[] buttonSprites;
   private static int loadCount;
   private static int loadTotal;
   private static int questTimer;
   private static int cursorBlink;
   private static int cursorVisible;
   public static byte actionType;
   private static int arrowLevel;
   public static int selectedItem;
   public static boolean inputLocked;
   private static boolean alertShown;
   private static byte choiceIndex;
   private static FontRenderer font;
   private static ImageFrame currentSprite;
   private static int rewardCoins;
   private static boolean isDialogOpen;
   private static boolean autoRepeat;

   /**
    * Switches to nextState in three phases: exit work keyed on the old screenState, redirection of
    * pseudo-targets (1, 6, 14, 24, 36), then setup of the resulting state. The old screenState
    * stays visible during setup, so state 25 and the sound check for 103 can still tell where they
    * came from.
    */
   private static void enterState(int nextState) {
      clearKeys();
      int selection = 0;
      // leave the current state
      switch (screenState) {
         // Leaving state 23 saves one boolean padded to a 512-byte record. DataOutputStream writes
         // straight through to the byte stream, so after writeBoolean the size is 1 and the loop
         // adds 511 zero bytes. If an IOException occurs, the record is not written.
         case 23:
            try {
               ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
               DataOutputStream output = new DataOutputStream(stream);
               Object empty = null;
               int padding = 0;
               output.writeBoolean(vibrationEnabled);
               // pad the record to 512 bytes
               while (stream.size() <= 511) {
                  stream.write(padding);
               }
               stream.close();
               writeRecord(0, 1, stream.toByteArray());
               break;
            } catch (IOException iOException) {
               break;
            }
         // Leaving state 31 drops the title string it split and resets the scene counters to 0 of
         // 1.
         case 31:
            cachedNames[0] = null;
            sceneIndex = 0;
            sceneCount = 1;
            break;
         default:
            break;
      }

      int keyLayout = 0;
      switch (nextState) {
         case 1:
            {
               // return to the state saved on the stack, with its selection in the high 16 bits
               int packed = debugCounters[--dialogTimer];
               // Example: packed 0x00020012 gives state 0x12 (18) with selection 2, which the menu
               // setup below then receives. At least one entry must have been pushed before this.
               nextState = packed & 0xffff;
               selection = packed >>> 16;
               break;
            }
         // Redirects to state 31 with a loaded "title|message" string in cachedNames[0] and the
         // scene counters set to 7 and 8.
         case 6:
            sceneIndex = 7;
            sceneCount = 8;
            cachedNames[0] = loadString(570360266);
            nextState = 31;
            break;
         case 14:
            // Each entry into target 14 shows the next sprite from buttonSprites; once all have
            // been shown, it releases them and goes to state 17, which has no setup below.
            if (questTimer < buttonSprites.length) {
               bossEntity = buttonSprites[questTimer];
               ++questTimer;
               break;
            }
            buttonSprites = null;
            questTimer = 0;
            bossEntity = null;
            nextState = 17;
            break;
         case 24:
            // Saves progress unless flags[2] is set, then redirects to 1 so that the final
            // recursive call pops the state stack.
            if (!flags[2]) {
               clearVisitFlags();
               writeSaveData();
            }

            nextState = 1;
            break;
         case 36:
            // With flags[0] set, the status text becomes the error message for state 38; otherwise
            // state 37 shows the current errorMessage.
            if (flags[0]) {
               errorMessage = statusText;
               nextState = 38;
               break;
            }
            nextState = 37;
            break;
         default:
            break;
      }

      // Targets of 100 or more leave the screen system: the state stack is cleared,
      // GameSettings.running is set to false, and no key layout or menu is set up here.
      if (nextState >= 100) {
         dialogTimer = 0;
         int target = nextState;
         GameSettings.running = false;
         // Leaving state 103 with a chosen item plays the sound that Constants.table maps to that
         // item, using the item's locked flag.
         if (screenState == 103 && selectedItem > -1) {
            playSound(Constants.table[selectedItem], inputLocked);
         }

         switch (target) {
            case 100:
               isDialogOpen = false;
               break;
            case 101:
               // State 101 disables input and sets fixed GameSettings values for lives, timer and
               // speed.
               setInputEnabled(false);
               setKeyLayout(8);
               GameSettings.lives = 0;
               GameSettings.timer = 4;
               GameSettings.speed = 77;
               break;
            case 103:
               // State 103 clears the item selection and cursor counters before starting thread 4,
               // so that it begins from a neutral selection.
               setKeyLayout(0);
               stopSound();
               alertShown = false;
               selectedItem = -1;
               inputLocked = false;
               cursorBlink = 0;
               cursorVisible = 0;
               startThread(4);
               break;
            default:
               break;
         }
      } else {
         switch (nextState) {
            case 4:
               // Menu data layout used by every dispatchStep call below: ids, then int[]{mask,
               // mask, label source, initial selection}, then an optional pair of title ids.
               // resolveStrings reads the label source from position 2.
               drawPanel(anchorX, halfBufferHeight, 0, 0, 240);
               cachedObjects = dispatchStep(0, 0, new Object[]{menuItemIds, new int[]{loadBytesBatchCount(menuItemIds.length), loadBytesBatchCount(menuItemIds.length), -1, selection}, null}, null);
               keyLayout = 1;
               break;
            case 9:
               {
                  isDialogOpen = false;
                  // Builds three frames from the logo and centres the logo. For a 240x320 screen
                  // and a 100x60 logo: fadeIn = (320-60)/2 = 130 and menuStartY = (240-100)/2 =
                  // 70, so menuStartY holds the horizontal offset.
                  int logoHeight = logoSprite.getHeight();
                  buttonSprites = new ImageFrame[3];
                  buttonSprites[0] = new ImageFrame(logoSprite, 30, logoHeight);
                  buttonSprites[1] = new ImageFrame(logoSprite, 39, logoHeight);
                  buttonSprites[2] = logoSprite;
                  barSteps = 0;
                  fadeIn = (screenHeight - logoHeight) / 2;
                  menuStartY = (screenWidth - logoSprite.getWidth()) / 2;
                  menuStartX = fadeIn;
                  playSound(184549632, false);
                  break;
               }
            case 10:
               {
                  barSteps = 0;
                  // Keeps the logo position from state 9 in prevState and prevSubState before the
                  // 250 timer starts.
                  prevState = menuStartY;
                  prevSubState = menuStartX;
                  int offsetX = 0;
                  int offsetY = 0;
                  startTimer(1, 250);
                  keyReleasedFrames[1] = 250;
                  break;
               }
            case 11:
               bossEntity = logoSprite;
               startTimer(1, 800);
               break;
            case 12:
               startThread(0);
               break;
            case 13:
               barSteps = 0;
               isDialogOpen = false;
               startTimer(1, 1000);
               stopSound();
               alertShown = true;
               playSound(184549634, false);
               break;
            case 14:
               // Shows the sprite that the redirect step picked for target 14, with rewardCoins
               // set to 3000 for the message layout.
               if (bossEntity != null) {
                  setBounds(anchorX, halfBufferHeight, 0, 0, 240);
                  ImageFrame sprite = bossEntity;
                  int offset = 0;
                  setMode(4);
                  currentSprite = sprite;
                  rewardCoins = 3000;
                  buildMessageLayout();
               }
               break;
            case 18:
               {
                  actionType = -1;
                  drawPanel(anchorX, halfBufferHeight, 0, 0, 240);
                  // With flags[2] set, a default selection of 0 is moved to item 3.
                  if (flags[2] && selection == 0) {
                     selection = 3;
                  }

                  // Twelve conditions, one per main-menu item, are packed into one mask and passed
                  // as both mask values. The first item's id of -3 resolves to cachedNames[3].
                  int mask = packFlags(new boolean[]{flags[2], false, itemCount > 0 && !flags[2], true, counters[0] > 0 || flags[2],
                        counters[7] > 0 && !flags[2], flags[0], true, true, true, flags[1], true});
                  cachedObjects = dispatchStep(0, 0,
                        new Object[]{new int[]{-3, 570360149, 570360138, flags[2] ? 570360172 : 570360139,
                        570360141, 570360140, 570360254, 570360286, 570360280, 570360253, 0, 570360294},
                        new int[]{mask, mask, -2, selection}, new int[]{32767, 32767}}, null);
                  errorMessage = null;
                  keyLayout = 17;
                  dialogTimer = 0;
                  // The menu sound plays only once until another state clears alertShown (states
                  // 103 and updateMusic do).
                  if (!alertShown) {
                     playSound(184549634, false);
                     alertShown = true;
                  }
                  break;
               }
            case 23:
               showResultScreen(-5, selection);
               keyLayout = 4;
               break;
            case 25:
               {
                  drawPanel(anchorX, halfBufferHeight + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (buttonWidth >> 1), 48);
                  String text;
                  // When coming from the options menu (state 30), the text is chosen by
                  // focusIndex; from any other screen, a template is filled with pauseSoftkeyText.
                  if (screenState != 30) {
                     text = fillPlaceholders(loadString(570360306), new String[]{pauseSoftkeyText});
                  } else {
                     switch (focusIndex) {
                        case 0:
                           text = loadString(570360307);
                           break;
                        case 1:
                           text = loadString(0);
                           break;
                        case 2:
                           text = loadString(0);
                           break;
                        case 3:
                           text = loadString(570360260);
                           break;
                        case 4:
                           text = loadString(570360301);
                           break;
                        case 5:
                           text = loadString(570360258);
                           break;
                        case 6:
                           text = loadString(570360282);
                           break;
                        default:
                           text = loadString(570360299);
                           break;
                     }
                  }

                  showMessage(text, loadString(570360280), null);
                  break;
               }
            case 26:
               {
                  drawPanel(anchorX, halfBufferHeight + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (buttonWidth >> 1), 48);
                  // Fills the template's placeholders in order with the six strings given,
                  // including nickname.
                  String text = fillPlaceholders(loadString(570360303),
                        new String[]{"famguy", nickname, loadString(570360278), loadString(570360281), loadString(570360264), ""});
                  Object empty = null;
                  showMessage(text, loadString(570360253), null);
                  break;
               }
            case 27:
               {
                  int offsetX = 0;
                  int offsetY = 0;
                  drawPanel(anchorX, halfBufferHeight, screenWidth - 10 - 8, 0, 176);
                  // With flags[2] set, this state shows a single message for arrowLevel instead of
                  // a list.
                  if (flags[2]) {
                     int offset = 0;
                     drawPanel(anchorX, halfBufferHeight + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (buttonWidth >> 1), 48);
                     showMessage(loadString(570360162 + arrowLevel), loadString(checksumSeeds[arrowLevel]), null);
                     keyLayout = 2;
                     break;
                  }
                  // Shift binds looser than +, so n = 3 gives (1 << 4) - 1 = 15, a mask with one
                  // more bit than there are items.
                  int mask = (1 << counters[arrowLevel] + 1) - 1;
                  int[] ids = new int[counters[arrowLevel]];

                  for (int index = 0; index < counters[arrowLevel]; ++index) {
                     // Every item uses the same id, and resolveStrings appends index + 1, so the
                     // rows read as that label followed by 1, 2, 3 and so on.
                     ids[index] = 570360150;
                  }

                  cachedObjects = dispatchStep(0, 0, new Object[]{ids, new int[]{mask, mask, 1, currentStep}, new int[]{checksumSeeds[arrowLevel], 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 28:
               // Empties the state stack and forgets held keys, so state 28 has no back-key bit.
               dialogTimer = 0;
               heldKeys = 0;
               break;
            case 30:
               {
                  stopSound();
                  setBounds(anchorX, halfBufferHeight, 0, 0, 240);
                  // Of the six option items, only the third depends on cheatsEnabled; the rest are
                  // always enabled.
                  int mask = packFlags(new boolean[]{true, true, cheatsEnabled, true, true, true});
                  cachedObjects = dispatchStep(0, 0,
                        new Object[]{new int[]{570360268, 570360262, 570360151, 570360286, 570360280, 570360256},
                        new int[]{mask, mask, -3, selection}, new int[]{570360270, 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 31:
               {
                  // split "title|message" into its two parts
                  String full = cachedNames[0];
                  String head = full;
                  String tail = null;
                  int separator;
                  // Example: "Abc|Def" gives head "Abc" and tail "Def"; with no '|', head is the
                  // whole string and tail is null.
                  if (full != null && (separator = full.indexOf(124)) != -1) {
                     head = full.substring(0, separator);
                     tail = full.substring(separator + 1);
                  }

                  cachedNames[1] = head;
                  cachedNames[2] = tail;
                  int titleId = 570360290;
                  int messageId = 570360295;
                  drawPanel(anchorX, halfBufferHeight, screenWidth / 3, 0, 176);
                  // Mask 3 enables both items, and the title pair {-1, -2} resolves to
                  // cachedNames[1] and cachedNames[2], the two halves stored just above.
                  cachedObjects = dispatchStep(0, 0, new Object[]{new int[]{titleId, messageId}, new int[]{3, 3, -6, selection}, new int[]{-1, -2}}, null);
                  keyLayout = 1;
                  break;
               }
            case 32:
               {
                  // Every '|' in the text becomes a line break. A positive dragStartX switches to
                  // the other template with the value divided by 1000, so 4500 shows as 4.
                  String text = fillPlaceholders(replaceAll(infoText, "|", "\n"), new String[]{String.valueOf(dragDeltaX)});
                  if (dragStartX > 0) {
                     text = fillPlaceholders(replaceAll(labelSelect, "|", "\n"), new String[]{String.valueOf(dragStartX / 1000)});
                  }

                  int height = screenHeight - buttonWidth - 5;
                  setBounds(anchorX, 5 + (height >> 1), screenWidth - 10, height, 176);
                  showMessage(text, null, null);
                  keyLayout = 3;
                  break;
               }
            case 33:
            case 34:
               {
                  choiceIndex = 0;
                  String text = replaceAll(currentText, "|", "\n");
                  keyLayout = 3;
                  // State 34 differs from 33 only by key layout 17 and a fixed second label
                  // instead of cachedNames[3].
                  if (nextState == 34) {
                     keyLayout = 17;
                  }

                  int height = screenHeight - buttonWidth - 5 - font.getLineHeight();
                  setBounds(anchorX, 5 + font.getLineHeight(), screenWidth - 10, height, 16);
                  showMessage(text, nextState == 34 ? loadString(570360161) : cachedNames[3], null);
                  dialogTimer = 0;
                  break;
               }
            case 35:
               {
                  stopSound();
                  choiceIndex = 0;
                  String text = replaceAll(aboutText2, "|", "\n");
                  keyLayout = 17;
                  int height = screenHeight - buttonWidth - 5 - font.getLineHeight();
                  setBounds(anchorX, 5 + font.getLineHeight(), screenWidth - 10, height, 16);
                  showMessage(text, loadString(570360161), null);
                  dialogTimer = 0;
                  break;
               }
            case 37:
               {
                  String template = replaceAll(loadString(570360297), "|", "\n");
                  Object empty = null;
                  // Puts errorMessage where the template contains "%0s".
                  String text = replaceAll(template, "%0s", errorMessage);
                  setBounds(anchorX, halfBufferHeight, 0, 0, 240);
                  showMessage(text, null, null);
                  break;
               }
            case 38:
            case 40:
               isDialogOpen = false;
               dialogTimer = 0;
               break;
            case 41:
               {
                  drawPanel(anchorX, halfBufferHeight + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (buttonWidth >> 1), 48);
                  // dialogType 1 gets key layout 17; dialogType 2 also adds an extra line of text.
                  // The string ids come from cacheMisses and cacheHits.
                  if (dialogType == 1) {
                     keyLayout = 17;
                  } else {
                     keyLayout = 1;
                  }

                  String text = loadString(cacheMisses);
                  if (dialogType == 2) {
                     text = text + "\n" + loadString(570360148);
                  }

                  showMessage(text, loadString(cacheHits), null);
                  break;
               }
            case 42:
               {
                  drawPanel(anchorX, halfBufferHeight + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (buttonWidth >> 1), 48);
                  int total = entryCount;
                  int count = 0;

                  // Counts entries up to and including the first whose type maps to the end id. If
                  // that is the third entry, count is 3 and the mask is (1<<3)-1 = 7; if no entry
                  // matches, all entryCount entries are listed.
                  for (int index = 0; index < total; ++index) {
                     ++count;
                     if (checksumSeeds[entryTypes[index * 7]] == 570360088) {
                        break;
                     }
                  }

                  int[] ids = new int[count];

                  for (int index = 0; index < count; ++index) {
                     ids[index] = checksumSeeds[entryTypes[index * 7]];
                     if (ids[index] == 570360088) {
                        break;
                     }
                  }

                  int mask = (1 << count) - 1;
                  cachedObjects = dispatchStep(0, 0, new Object[]{ids, new int[]{mask, mask, 1, selection}, new int[]{570360141, 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 43:
               {
                  drawPanel(anchorX, halfBufferHeight + (font.getLineHeight() >> 1), screenWidth - 10, screenHeight - font.getLineHeight() - (buttonWidth >> 1), 48);
                  // Nine items use ids checksumSeeds[7..15], each enabled only while the matching
                  // counters[7..15] is above zero.
                  int mask = packFlags(new boolean[]{counters[7] > 0, counters[8] > 0, counters[9] > 0, counters[10] > 0, counters[11] > 0,
                        counters[12] > 0, counters[13] > 0, counters[14] > 0, counters[15] > 0});
                  int[] ids = new int[9];

                  for (int index = 0; index < ids.length; ++index) {
                     ids[index] = checksumSeeds[index + 7];
                  }

                  cachedObjects = dispatchStep(0, 0, new Object[]{ids, new int[]{mask, mask, 1, currentStep}, new int[]{570360140, 32767}}, null);
                  keyLayout = 3;
                  break;
               }
            case 44:
               // Resets the cursor counters before starting thread 5, in the same way state 103
               // does for thread 4.
               cursorBlink = 0;
               cursorVisible = 0;
               startThread(5);
               break;
            default:
               break;
         }

         // a non-empty state stack enables the back key
         if (dialogTimer > 0) {
            keyLayout |= 2;
         }

         // Applied after the back-key bit is added, so every state below 100 ends with a layout
         // and with active and autoRepeat set.
         setKeyLayout(keyLayout);
         autoRepeat = true;
         active = true;
      }

      // Target 1 reaching this point (set by target 24, or popped from the stack) runs the whole
      // method again so the pop happens there. The recursive call assigns screenState, so this
      // call returns early.
      if (nextState == 1) {
         enterState(nextState);
         return;
      }
      screenState = nextState;
   }

   private static void processTransition() {
      // Pushes the current state with the menu selection in the high bits. Example: state 18 with
      // selection 2 stores 0x00020012, which target 1 later unpacks.
      debugCounters[dialogTimer++] = screenState | ((int[]) cachedObjects[1])[3] << 16;
   }

   /**
    * vibration true toggles vibration and turns sound off; vibration false toggles sound and turns
    * vibration off, so at most one of the two stays enabled. The false & terms always evaluate to
    * false.
    */
   private static void updateMusic(boolean vibration) {
      alertShown = false;
      boolean wasSound = soundEnabled;
      boolean wasVibration = vibrationEnabled;
      soundEnabled = !vibration && !wasSound || false & vibration & wasSound;
      vibrationEnabled = vibration && !wasVibration || false & wasVibration;
      // Turning vibration on stops any sound and gives an 800 feedback vibration. Turning it off
      // only clears the flag and leaves sound off.
      if (vibration && !wasVibration) {
         stopSound();
         vibrate(800);
         return;
      }
      if (!vibration) {
         // A sound toggle that turns sound off stops playback; one that turns it on plays a
         // confirmation sound.
         if (wasSound) {
            stopSound();
            return;
         }
         playSound(184549633, false);
      }
   }

   public static void initGame() {
      // Sleeps briefly before loading. An interrupt is ignored and loading continues.
      try {
         Thread.sleep(20L);
      } catch (InterruptedException inex) {
         ;
      }

      int[] preloadIds = loadIntArray(621871545);
      int[] spriteIds = loadIntArray(621871546);
      // loadTotal and loadCount form a progress count; loadCount rises by one for each button
      // sprite loaded below.
      loadTotal = 32;
      loadCount = 0;
      loadBytesBatch(preloadIds);
      loadString(570360269);
      int width = screenWidth;
      int height = screenHeight;
      int offset = 0;
      canvasWidth = width;
      canvasHeight = height;
      // round the buffer up to whole 8-pixel tiles plus one spare tile
      bgWidth = (canvasWidth / 8 << 3) + 8;
      if (canvasWidth % 8 != 0) {
         bgWidth += 8;
      }

      bgHeight = (canvasHeight / 8 << 3) + 8;
      if (canvasHeight % 8 != 0) {
         bgHeight += 8;
      }

      bufferTilesX = bgWidth / 8;
      bufferTilesY = bgHeight / 8;
      bgImage = Image.createImage(bgWidth, bgHeight);
      bufferGraphics = bgImage.getGraphics();
      resetView(1);
      // Parses the data tables only when collision data is not already present. The fields are
      // read in a fixed order: two length-prefixed byte blocks, 3 shorts, 217 (short, byte)
      // records, 443 (short, byte, byte) records, 17 (int, short, short, byte) records and three
      // count-prefixed groups of four-short rectangles.
      if (!hasCollisionData()) {
         try {
            DataInputStream stream = openResource(50332148);
            evictResource(50332148);
            frameData = new byte[2][];

            int index;
            for (index = 0; index < 2; ++index) {
               frameData[index] = new byte[stream.readShort()];
               stream.read(frameData[index]);
            }

            groupSizes = new short[3];

            for (index = 0; index < 3; ++index) {
               groupSizes[index] = stream.readShort();
            }

            objectIds = new short[217];
            musicData = new byte[217];
            dataLayers = new ImageFrame[217];

            for (index = 0; index < 217; ++index) {
               objectIds[index] = stream.readShort();
               musicData[index] = stream.readByte();
            }

            animIds = new short[443];
            animFrames = new byte[443];
            animDelays = new byte[443];

            for (index = 0; index < 443; ++index) {
               animIds[index] = stream.readShort();
               animFrames[index] = stream.readByte();
               animDelays[index] = stream.readByte();
            }

            effectIds = new int[17];
            effectParamA = new short[17];
            effectParamB = new short[17];
            effectFlags = new byte[17];

            for (index = 0; index < 17; ++index) {
               effectIds[index] = stream.readInt();
               effectParamA[index] = stream.readShort();
               effectParamB[index] = stream.readShort();
               effectFlags[index] = stream.readByte();
            }

            groupSizes2 = new short[3];
            groupX = new short[3][];
            groupY = new short[3][];
            groupWidths = new short[3][];
            groupHeights = new short[3][];

            for (index = 0; index < 3; ++index) {
               short size = groupSizes2[index] = stream.readShort();
               groupX[index] = new short[size];
               groupY[index] = new short[size];
               groupWidths[index] = new short[size];
               groupHeights[index] = new short[size];

               for (int item = 0; item < size; ++item) {
                  groupX[index][item] = stream.readShort();
                  groupY[index][item] = stream.readShort();
                  groupWidths[index][item] = stream.readShort();
                  groupHeights[index][item] = stream.readShort();
               }
            }

            // The 24 per-level tables are only allocated here, with empty slots that are filled
            // elsewhere.
            flagsPresent = new boolean[24];
            levelWidths = new short[24];
            frameLengths = new byte[24][];
            cutsceneFrames = new short[24][][];
            cutsceneTiming = new int[24][][];
            cutsceneCues = new short[24];
            cutsceneAudio = new byte[24][];
            cutsceneActors = new short[24][][];
            cutsceneCamera = new int[24][][];
            cutsceneFlags = new short[24];
            cutsceneText = new short[24][];
            cutsceneTransitions = new short[24][][];
            cutsceneEffects = new int[24][][];
            endingData = new byte[24];
            cellVisited = new boolean[24][];
            bonusData = new byte[24][][];
            cellFlags = new byte[24][];
            stream.close();
         } catch (Exception exn) {
            ;
         }
      }

      try {
         frameIndex = 0;
         DataInputStream stream = openResource(587858369);
         entryCount = stream.readShort();
         // Entries are fixed 7-byte records, so the table is read in one call after its short
         // count.
         int length = entryCount * 7;
         entryTypes = new byte[length];
         stream.read(entryTypes, 0, length);

         // index entries by their type byte
         for (int entry = 0; entry < entryCount; ++entry) {
            byte type = entryTypes[entry * 7];
            // Only types 0 to 15 are indexed. Once a type's list is full, further entries of that
            // type are dropped.
            if (type <= 15 && levelScores[type] < hitBoxes[type].length) {
               ++levelScores[type];
               hitBoxes[type][levelScores[type] - 1] = entry;
            }
         }
      } catch (Exception exnx) {
         ;
      }

      // Tile data and particles are released and a collection is requested before the button
      // sprite images are decoded.
      releaseTileData();
      particles = null;
      System.gc();
      // isLoadingAssets is true only while the sprite loop runs.
      isLoadingAssets = true;
      buttonSprites = new ImageFrame[spriteIds.length];

      for (int index = 0; index < spriteIds.length; ++index) {
         buttonSprites[index] = new ImageFrame(loadResource(spriteIds[index]));
         ++loadCount;
      }

      isLoadingAssets = false;
   }

   /**
    * Mode 0 turns a menu's ids into display strings, and mode 1 turns the id pair at data[5] into
    * two strings; any other mode returns null. Negative ids index cachedNames.
    */
   private static Object[] resolveStrings(int target, int mode, Object[] data) {
      if (mode == 0) {
         int source = ((int[]) data[1])[2];
         int[] ids = (int[]) data[0];
         int length = ids.length;
         String[] texts = new String[length];

         for (int index = 0; index < length; ++index) {
            String text = null;
            // Label source -1 takes rows from the labels array, and source -5 builds the first two
            // rows as sound and vibration labels with their current on or off text. Any row still
            // null falls back to its id.
            if (source == -1) {
               text = labels[index];
            } else if (source == -5) {
               if (index == 0) {
                  text = loadString(570360259) + " " + (soundEnabled ? loadString(570360288) : loadString(570360255));
               } else if (index == 1) {
                  text = loadString(570360279) + " " + (vibrationEnabled ? loadString(570360288) : loadString(570360255));
               }
            }

            if (text == null) {
               // negative ids refer to cached names
               int id = ids[index];
               text = id >= 0 ? loadString(id) : cachedNames[-id];
               // Example: with ids all set to this value, rows become the loaded label followed by
               // 1, 2, 3.
               if (id == 570360150) {
                  text = text + (index + 1);
               }
            }

            texts[index] = text;
         }

         return texts;
      }
      if (mode == 1) {
         Object entry = data[5];
         // Returns null when the menu has no title pair.
         if (entry == null) {
            return null;
         }
         int[] pair = (int[]) entry;
         int firstId = pair[0];
         int secondId = pair[1];
         String first = firstId >= 0 ? loadString(firstId) : cachedNames[-firstId];
         String second = secondId >= 0 ? loadString(secondId) : cachedNames[-secondId];
         return new String[]{first, second};
      }
      return null;
   }

   /**
    * Passes panel position, size and anchor to dispatchStep in mode (0, 1) together with the
    * current menu objects. The states above ignore its return value.
    */
   private static Object[] drawPanel(int x, int y, int width, int height, int anchor) {
      return dispatchStep(0, 1, new Object[]{new int[]{x, y, width, height, anchor}}, cachedObjects);
   }
}
