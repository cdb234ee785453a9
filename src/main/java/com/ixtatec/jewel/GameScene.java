/*
 * Runs the game's front end: the boot logo, the title screen, and data-driven menu sequences
 * loaded from "/seq.bin", along with name entry, the high-score table and the sound and language
 * options. Each sequence is a short array with a seven-short header followed by four-short
 * entries. loadSequence reads one, filterSteps drops entries whose condition fails, and the result
 * is kept in the static script array that every method shares. update drives a state machine
 * through changeState; in state 4, tickStep reads input each frame and drawStep paints the same
 * script, so both rely on currentStep and scrollOffset staying consistent. Entry actions go to
 * handleKey, which can load another sequence (pushing the current one on a five-slot history
 * stack), change state or toggle sound, while stepCounters holds value/minimum/maximum triples
 * that counter entries edit.
 */
package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.NetworkHelper;
import unnamed.SceneManager;

public class GameScene implements Scene {
   /**
    * Index of the highlighted entry in script, counted from 0; entry i starts at script[7 + 4*i].
    */
   static int currentStep;
   /**
    * Top of the sequence history stack, where -1 means empty; handleKey action 0 pushes and the
    * back paths pop.
    */
   static int historyTop = -1;
   /**
    * Sequence ids pushed by handleKey action 0 so that back navigation can reload them; it has
    * room for five entries.
    */
   static int[] history = new int[5];
   public static GameScene instance;
   /**
    * Pairs of image index and background colour for the boot logo state; colorIndex selects a
    * pair, so colorIndex*2 is the image and colorIndex*2+1 the colour.
    */
   private static int[] colors = new int[]{42, 16777215};
   private int colorIndex;
   private static int animFrame;
   /**
    * Side length of each transition square; it moves by 4 per frame between 0 and 44, so a full
    * wipe takes 11 frames.
    */
   private static int wipeSize = 0;
   private static int wipeColor = 0;
   private static boolean wipeOpening = true;
   private static boolean wipeActive = false;
   private static boolean wipeRunning = false;
   private static boolean hintShown = false;
   /**
    * Frames left before a held direction key is read again; it is set to 3 after each accepted
    * move, so holding a key repeats every few frames.
    */
   public static int inputCooldown;
   private static boolean showWarning = false;
   /**
    * Frames left before the name-entry warning is hidden; it counts down from 15 and is reset to
    * 15 when the warning clears.
    */
   private static int warningFrames = 15;
   /**
    * Multi-tap mode: 1 always types the last character of a key's table, 2 uses multiTapCharsEN,
    * and anything else uses multiTapChars.
    */
   public static int inputMode = 0;
   /**
    * Ticks left in which pressing the same digit again cycles the last character instead of
    * appending one; when it drops below 0, lastKey is cleared.
    */
   public static int keyRepeatTimer = -1;
   private static long stateStartTime = 0L;
   public static long sequenceStartTime;
   /**
    * Seconds shown in the countdown of sequence 3, computed as 11 minus whole elapsed seconds and
    * never below 0.
    */
   private static int countdownSeconds;
   static int textId;
   static boolean textShown = false;
   /**
    * Multi-tap table indexed by digit key 0 to 9; each row lists the characters a repeated press
    * cycles through, ending with the digit itself.
    */
   private static final char[][] multiTapChars = new char[][]{{'_', '0'}, {'1'}, {'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c4', '\u00c7', '\u00e0', '\u00e1', '\u00e2', '\u00e4', '\u00e7', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '3'}, {'G', 'H', 'I', 'g', 'h', 'i', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'}, {'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d6', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f6', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u00df', '7'}, {'T', 'U', 'V', 't', 'u', 'v', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}};
   /**
    * Same layout as multiTapChars but with accented letters left out; it is used when inputMode is
    * 2.
    */
   private static final char[][] multiTapCharsEN = new char[][]{{'_', '0'}, {'1'}, {'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'}, {'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'}, {'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'}, {'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}};
   /**
    * Position within the current key's row of the last typed character; it wraps back to 0 past
    * the end of the row.
    */
   private static int charIndex = -1;
   public static int lastKey = -1;
   /**
    * Name length limit for handleNameInput; tickStep sets it to 10 on every name-entry frame.
    */
   public static int maxNameLength = 5;
   public static boolean inputLocked = false;
   private static final StringBuffer labelText = new StringBuffer();
   public static StringBuffer tempBuffer = new StringBuffer(10);
   public static StringBuffer scratchBuffer = new StringBuffer(5);
   /**
    * Name being typed on the name-entry layout (6); confirmName reads it and clears it.
    */
   private static StringBuffer playerName = new StringBuffer(5);
   /**
    * Two-letter codes passed to NetworkHelper, indexed by languageIndex - 1, so languageIndex 1
    * maps to the first code.
    */
   private static String[] languageCodes = new String[]{"EN", "FR", "IT", "DE", "ES"};
   public static short[] introScript;
   public static short[] endScript;
   static int eventCode;
   public static boolean hintsEnabled = true;
   static int transitionEffect;
   static int scrollOffset;
   static int ticks;
   static int newScoreSlot;
   private static boolean firstRun = true;
   /**
    * Triples of current value, minimum and maximum; a counter entry's argument n selects
    * stepCounters[3n..3n+2]. Triple 0 is the level, 1 the chapter and 2 the sound level.
    */
   static int[] stepCounters = new int[12];
   public static final StringBuffer messageBuffer = new StringBuffer();
   public static boolean loading = true;
   // Step table: index 5 holds the step count, entries of 4 shorts start at index 7.
   static short[] script;
   /**
    * First high-score row shown by drawHighScores; scrollScores changes it.
    */
   private static int listScroll = 0;
   private LevelSelector selector;
   private boolean sceneStarted = false;
   protected boolean initialized = false;
   private boolean pendingTransition;
   private SplashScreen splash;
   /**
    * Current front-end state set by changeState; update and render switch on it (1 logo, 3 title,
    * 4 menu sequence, 73 message).
    */
   protected static int state;
   private static boolean cursorVisible = false;
   private static int blinkCounter = 0;
   public static boolean fullRedraw = false;
   public static boolean showingMessage = false;
   /**
    * Six-step cycle advanced once per tickStep frame through cycleIndex.
    */
   private static int[] cycle = new int[]{0, 1, 2, 3, 4, 5};
   private static int cycleIndex;
   private static boolean replayPending = false;
   private static boolean spareFlag = false;

   /**
    * The constructor publishes itself in instance so that the static helpers (loadSequence, tick,
    * paintGame) can call back into this object.
    */
   public GameScene() {
      instance = this;
      this.selector = new LevelSelector();
   }

   /**
    * Called once from update before the first frame: it loads images 79 and 55, enters menu state
    * 4, then either runs the first-launch setup or returns to the main menu.
    */
   protected final void startScene() {
      GameCanvas.loadImage(79);
      GameCanvas.loadImage(55);
      this.changeState(4);
      // On the first launch the sound triple is set to value 4 in the range 0 to 4, and the
      // sequence picked by resolveEndState replaces the one state 4 just loaded.
      if (firstRun) {
         stepCounters[6] = 4;
         stepCounters[7] = 0;
         stepCounters[8] = 4;
         firstRun = false;
         this.splash = SplashScreen.getInstance();
         loadSequence(resolveEndState());
      } else {
         this.finishStep();
      }

   }

   // Steps whose condition holds get type 0 and are kept; the others are dropped.
   private static short[] filterSteps(short[] data) {
      short count = data[5];
      int newCount = count;
      int off = 7;

      short[] filtered;
      for(int step = 0; step < count; ++step) {
         // off always points at the current entry, so off + 3 is its condition type.
         short type = data[off + 3];
         // arg is the entry's first short, its label string id, which type 1 compares against 20.
         short arg = data[7 + (step << 2)];
         // Type 0 entries are unconditional and keep both their type and their place in the count.
         if (type != 0) {
            boolean keep = false;
            // Type 1 holds once any progress exists or timed mode is on, except for the label-20
            // entry in timed mode at level 0, chapter 0.
            if (type == 1 && (GameScreen.levelNumber != 0 || GameScreen.chapter != 0 || GameScreen.timedMode)) {
               keep = true;
               if (arg == 20 && GameScreen.timedMode && GameScreen.levelNumber == 0 && GameScreen.chapter == 0) {
                  keep = false;
               }
            } else if (type == 10) {
               if (!ServerWorker.operatorEnabled) {
                  keep = true;
               } else if (ServerWorker.operatorEnabled && ServerWorker.operatorType == 3) {
                  keep = true;
               }

               try {
                  String prop;
                  // When the "UNITYDEMOMODE" application property is "Y", this type is forced on;
                  // for the types below it is forced off instead.
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = true;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type == 19) {
               if (GameScreen.bestChapter != 0) {
                  keep = true;
               }
            } else if (type == 2 && GameScreen.levelNumber == 0 && GameScreen.chapter == 0 && !GameScreen.timedMode) {
               keep = true;
            } else if (type == 3 && ServerWorker.operatorEnabled && !ServerWorker.isGuest) {
               keep = true;

               try {
                  String prop;
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = false;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type == 15) {
               // Type 15 holds for guests or when there is no operator at all.
               if (ServerWorker.operatorEnabled && ServerWorker.isGuest || !ServerWorker.operatorEnabled) {
                  keep = true;
               }

               try {
                  String prop;
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = true;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type == 4 && ServerWorker.operatorEnabled && !ServerWorker.isGuest && ServerWorker.operatorType == 1) {
               // Types 4, 7, 5 and 6 each need a signed-in operator user of operator type 1, 4, 2
               // and 3 respectively, and also set transitionEffect to 18, 17, 25 and 26.
               transitionEffect = 18;
               keep = true;

               try {
                  String prop;
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = false;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type == 7 && ServerWorker.operatorEnabled && !ServerWorker.isGuest && ServerWorker.operatorType == 4) {
               transitionEffect = 17;
               keep = true;

               try {
                  String prop;
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = false;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type == 5 && ServerWorker.operatorEnabled && !ServerWorker.isGuest && ServerWorker.operatorType == 2) {
               transitionEffect = 25;
               keep = true;

               try {
                  String prop;
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = false;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type == 6 && ServerWorker.operatorEnabled && !ServerWorker.isGuest && ServerWorker.operatorType == 3) {
               transitionEffect = 26;
               keep = true;

               try {
                  String prop;
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = false;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type == 8 && GameCanvas.catalogUrl != null) {
               // Type 8 depends only on a catalog URL having been configured.
               keep = true;
            } else if (type == 11 && (GameScreen.bestLevelNumber > 0 || GameScreen.bestChapter > 0)) {
               // Type 11 holds once any best level or best chapter has been recorded.
               keep = true;
            } else if (type == 12) {
               keep = true;
            } else if (type == 14) {
               keep = true;

               try {
                  String prop;
                  if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                     keep = false;
                  }
               } catch (NumberFormatException e) {
               }
            } else if (type != 16 || !GameScreen.timedMode || GameScreen.levelNumber != 0 || GameScreen.chapter != 0) {
               // Reached for every other type except type 16 at the timed level-0, chapter-0
               // start: type 17 needs campaign mode, type 18 needs it off, and any other type is
               // dropped.
               if (type == 17 && GameScreen.campaignMode) {
                  keep = true;
               } else if (type == 18 && !GameScreen.campaignMode) {
                  keep = true;
               }
            } else {
               // Type 16 holds only in timed mode at level 0, chapter 0.
               keep = true;
            }

            // Setting the type to 0 also makes the entry count as unconditional if the same array
            // is filtered again.
            if (keep) {
               data[off + 3] = 0;
            } else {
               --newCount;
            }
         }

         off += 4;
      }

      // Compaction copies the header, writes the new count, then copies every entry now typed 0.
      // Example: 5 entries with 2 dropped gives a new array of 7 + 3*4 = 19 shorts.
      if (newCount != count) {
         filtered = new short[7 + (newCount << 2)];

         for(int j = 0; j < 7; ++j) {
            filtered[j] = data[j];
         }

         filtered[5] = (short)newCount;
         int srcIdx = 7;
         int dstIdx = 7;

         for(int idx = 0; idx < count; ++idx) {
            if (data[srcIdx + 3] == 0) {
               System.arraycopy(data, srcIdx, filtered, dstIdx, 4);
               dstIdx += 4;
            }

            srcIdx += 4;
         }
      } else {
         filtered = data;
      }

      return filtered;
   }

   /**
    * Loads sequence number step from "/seq.bin" into script and resets the selection, scroll, soft
    * keys and text for it. Negative steps only clear the soft keys and wipe flag.
    */
   protected static void loadSequence(int step) {
      GameCanvas.repaintNeeded = true;
      wipeActive = false;
      InputCanvas.clearSlots();
      if (step >= 0) {
         // Sequence 3 is the timed sound prompt: both start times are set, the countdown starts at
         // 11 and message 140 is drawn straight away.
         if (step == 3) {
            sequenceStartTime = stateStartTime = System.currentTimeMillis();
            countdownSeconds = 11;
            GameCanvas.hideFlag = false;
            messageBuffer.setLength(0);
            messageBuffer.append(GameCanvas.mainFont.getString(140));
            drawMessage(messageBuffer);
         }

         // Sequence 16 is skipped in demo mode or for a signed-in operator user, going directly to
         // state 33, which starts a new game.
         if (step == 16) {
            try {
               String prop;
               if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                  instance.changeState(33);
                  return;
               }
            } catch (NumberFormatException e) {
            }

            if (ServerWorker.operatorEnabled && !ServerWorker.isGuest && step == 16) {
               instance.changeState(33);
               return;
            }
         }

         cycleIndex = 0;
         animFrame = 0;
         inputCooldown = 0;
         // filterSteps may return a shorter copy, so the remaining code must read the count from
         // script[5] and not from the loaded array.
         short[] loaded = GameCanvas.loadShortArray("/seq.bin", step);
         script = filterSteps(loaded);
         if (step == 22) {
            labelText.setLength(0);
            // Sequence 22 shows the user name, cut to 6 characters plus "..." when longer; for
            // example, a 9-character name becomes its first 6 characters followed by "...".
            labelText.append(ServerWorker.userName.toString());
            if (labelText.length() > 6) {
               labelText.setLength(6);
               labelText.append("...");
            }
         }

         if (ServerWorker.operatorEnabled && !ServerWorker.isGuest) {
            // For operator type 2, sequence 19 starts with entry 5 highlighted instead of the
            // stored start entry.
            if (step == 19 && ServerWorker.operatorType == 2) {
               script[6] = 5;
            }

            if (step == 29) {
               GameCanvas.hasSavedState = false;
               switch(ServerWorker.operatorType) {
               case 2:
                  // Sequence 29 swaps its title string id (header index 2) to 101 for operator
                  // type 2 and to 102 for type 3.
                  script[2] = 101;
                  break;
               case 3:
                  script[2] = 102;
               }
            }
         }

         short stepCount = script[5];

         for(int i = 0; i < stepCount; ++i) {
            int offset = 7 + (i << 2);
            // Label ids 1 and 2 are a toggle pair. Action 2 in handleKey swaps them, and this
            // matches the label to the current soundPlayer state.
            if (script[offset] == 2) {
               script[offset] = (short)(GameCanvas.soundPlayer.enabled ? 2 : 1);
            }
         }

         // The sound counter triple shows 0 while sound is off, otherwise the stored difficulty
         // value used as volume.
         if (!GameCanvas.soundPlayer.enabled) {
            stepCounters[6] = 0;
         } else {
            stepCounters[6] = GameCanvas.difficulty;
         }

         // The start entry comes from header index 6, then any entries with action 8 are skipped
         // because they cannot be selected.
         currentStep = script[6];

         while(currentStep < script[5] && hasStepFlag(currentStep, 8)) {
            ++currentStep;
         }

         scrollOffset = 0;
         if (ServerWorker.operatorEnabled && !ServerWorker.isGuest && step == 19 && ServerWorker.operatorType == 2) {
            // Rows that fit in the 300-pixel list; with a 16-pixel line height that is 300 / 20 =
            // 15, so a start entry of 17 scrolls by 3.
            int visible = 300 / (GameCanvas.mainFont.lineHeight + 4);

            while(currentStep - scrollOffset >= visible) {
               ++scrollOffset;
            }
         }

         // Sequence 3 highlights entry 1 when sound was on and entry 0 otherwise, so the default
         // choice matches the saved setting.
         if (step == 3) {
            if (GameCanvas.soundOn) {
               currentStep = 1;
            } else {
               currentStep = 0;
            }
         } else if (step == 9) {
            // Sequence 9 is the level picker: level 1 with a maximum of 25 once any chapter has
            // been beaten, otherwise best level + 1, and chapters from 1 up to best chapter + 1.
            stepCounters[0] = 1;
            stepCounters[1] = 1;
            stepCounters[2] = GameScreen.bestChapter > 0 ? 25 : GameScreen.bestLevelNumber + 1;
            stepCounters[3] = 1;
            stepCounters[4] = 1;
            stepCounters[5] = GameScreen.bestChapter + 1;
         }

         textId = script[2];
         textShown = false;
         GameCanvas.fullRepaint = true;
         GameCanvas.repaintNeeded = true;
         short layout;
         // Header index 1 is the layout: 1 paged text, 2 centred message, 3 high scores, 4 long
         // list, 5 level picker, 6 name entry; layouts 1, 2 and 6 lay out their text here.
         if ((layout = script[1]) == 4) {
            GameCanvas.mainFont.maxLines = 6;
         }

         if (layout == 1) {
            textShown = true;
            messageBuffer.setLength(0);
            messageBuffer.append(GameCanvas.mainFont.getString(script[7]));
            GameCanvas.showText(8, 25, GameCanvas.screenWidth - 16, (GameCanvas.screenHeight >> 2) * 3, messageBuffer, false, true, true);
         } else if (layout == 2) {
            showingMessage = true;
            messageBuffer.setLength(0);
            messageBuffer.append(GameCanvas.mainFont.getString(textId));
            if (GameCanvas.currentScreen != instance) {
               GameCanvas.showTextAligned(4 - GameCanvas.marginX, 75, GameCanvas.screenWidth - 8 + (GameCanvas.marginX << 1), GameCanvas.screenHeight - 75, messageBuffer, false, false, false, 1);
            } else {
               GameCanvas.showTextAligned(25, 76, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 50, messageBuffer, false, false, false, 1);
            }
         } else if (layout == 6) {
            messageBuffer.setLength(0);
            messageBuffer.append(GameCanvas.mainFont.getString(textId));
            GameCanvas.showTextAligned(0, 51, GameCanvas.screenWidth, GameCanvas.screenHeight, messageBuffer, false, false, false, 1);
         } else if (layout == 3) {
            listScroll = 0;
         }

         // A counter entry that cannot change (minimum equals maximum) is passed over by moving
         // the selection down.
         if (hasStepFlag(currentStep, 9)) {
            int counter = script[7 + (currentStep << 2) + 2] * 3;
            if (stepCounters[counter + 1] == stepCounters[counter + 2]) {
               instance.moveSelection(2);
            }
         }

      }
   }

   /**
    * Draws msg in the lower part of the screen; with a 320-pixel screen, height is 270 and the top
    * is 67 + 33 + 76 = 176.
    */
   private static void drawMessage(StringBuffer msg) {
      int height;
      GameCanvas.showTextAligned(25, ((height = GameCanvas.screenHeight - 50) >> 2) + (height >> 3) + 76, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 50, msg, false, false, false, 1);
   }

   /**
    * Enters newState and runs its one-time setup; some states (33, 52, 6) leave the front end
    * right away by switching screen or quitting.
    */
   public final void changeState(int newState) {
      state = newState;
      // hasSavedState stays true only for states not handled below; every case except 73 that sets
      // it clears it again.
      GameCanvas.hasSavedState = true;
      InputCanvas.clearSlots();
      switch(newState) {
      // Logo state: it restarts the logo timer and starts loading the intro images if they are not
      // ready, and update then waits on loading.
      case 1:
         this.colorIndex = 0;
         stateStartTime = System.currentTimeMillis();
         GameCanvas.hasSavedState = false;
         if (!GameCanvas.imagesReady(introScript)) {
            GameCanvas.startImageLoad(introScript);
            loading = true;
         }
         break;
      case 3:
         stateStartTime = System.currentTimeMillis();
         GameCanvas.hasSavedState = false;
         break;
      case 4:
         GameCanvas.hasSavedState = false;
         historyTop = -1;
         // Entering the menu state always clears the history and shows sequence 0, so callers that
         // want another sequence load it afterwards.
         loadSequence(0);
         break;
      case 6:
         GameCanvas.hasSavedState = false;
         GameCanvas.quitApp();
         break;
      case 33:
         GameCanvas.hasSavedState = false;
         // Fresh game: progress is reset to chapter 0, level 0, 3 lives and a bonus threshold of
         // 50000, saved, and then a new GameScreen takes over.
         GameScreen.chapter = 0;
         GameScreen.levelNumber = 0;
         GameScreen.score = 0;
         GameScreen.nextBonusScore = 50000;
         GameScreen.lives = 3;
         GameScreen.timedMode = false;
         GameScreen.bonusCount = 0;
         GameScreen.unlockMask = 255;
         GameScreen.campaignMode = true;
         GameCanvas.saveEnabled = true;
         GameScreen.retryPending = false;
         GameCanvas.saveProgress();
         GameCanvas.fullRepaint = true;
         GameCanvas.switchScreen(new GameScreen(), true);
         break;
      case 52:
         // Continue: saved progress is restored, and a game with no lives left gets 3 lives and a
         // zeroed score and bonus count.
         GameCanvas.loadProgress();
         GameCanvas.hasSavedState = false;
         GameCanvas.fullRepaint = true;
         GameCanvas.saveEnabled = true;
         if (GameScreen.lives <= 0) {
            GameScreen.lives = 3;
            GameScreen.score = 0;
            GameScreen.bonusCount = 0;
         }

         GameScreen.retryPending = true;
         GameScreen.campaignMode = true;
         GameCanvas.switchScreen(new GameScreen(), true);
         break;
      case 70:
         GameCanvas.hasSavedState = false;
         // The highlighted entry's label decides the sound choice, where label 18 means on; the
         // setting is applied and saved before moving on.
         int index = 7 + (currentStep << 2);
         short btnVal = script[index];
         GameCanvas.soundPlayer.setVolume(GameCanvas.difficulty);
         // setVolume runs before setEnabled so that playback starts at the stored level.
         GameCanvas.soundPlayer.setEnabled(btnVal == 18);
         GameCanvas.soundOn = btnVal == 18;
         GameCanvas.saveProgress();

         boolean demoMode;
         try {
            String prop;
            if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
               demoMode = true;
            } else {
               demoMode = false;
            }
         } catch (NumberFormatException e) {
            demoMode = false;
         }

         // Without an operator, or in demo mode, the flow goes to the logo state; otherwise a
         // login worker starts, or the user-name sequence 22 loads when login is not needed.
         if (demoMode || !ServerWorker.operatorEnabled) {
            this.changeState(1);
         } else if (ServerWorker.needsLogin()) {
            ((OnlineMenu)this).prepareLogin();
            ServerWorker confirm = new ServerWorker(13, null, null, 0);
            confirm.start();
         } else {
            this.changeState(4);
            loadSequence(22);
         }

         GameCanvas.repaintNeeded = true;
         break;
      case 71:
         GameCanvas.hasSavedState = false;
         // The highlighted entry's label (5 to 9) picks the string file and a languageIndex from 1
         // to 5; other labels keep the current language.
         index = 7 + (currentStep << 2);
         switch(script[index]) {
         case 5:
            GameCanvas.mainFont.loadStrings("/en.dat");
            GameCanvas.languageIndex = 1;
            break;
         case 6:
            GameCanvas.mainFont.loadStrings("/fr.dat");
            GameCanvas.languageIndex = 2;
            break;
         case 7:
            GameCanvas.mainFont.loadStrings("/it.dat");
            GameCanvas.languageIndex = 3;
            break;
         case 8:
            GameCanvas.mainFont.loadStrings("/de.dat");
            GameCanvas.languageIndex = 4;
            break;
         case 9:
            GameCanvas.mainFont.loadStrings("/es.dat");
            GameCanvas.languageIndex = 5;
         }

         GameCanvas.resetDefaults();
         if (ServerWorker.operatorEnabled && ServerWorker.operatorType == 3) {
            // Operator type 3 is given the new language code; languageIndex - 1 indexes
            // languageCodes.
            NetworkHelper.init(GameCanvas.midlet, languageCodes[GameCanvas.languageIndex - 1]);
         }

         GameCanvas.numbersFont.copyFrom(GameCanvas.mainFont, 114);
         GameCanvas.storyFont.copyFrom(GameCanvas.mainFont, 113);
         state = 4;
         GameCanvas.saveProgress();
         // state is set directly rather than through changeState so that sequence 0 is not loaded;
         // the flow returns to the previous sequence, or to sequence 3 on the first choice.
         if (historyTop >= 0) {
            loadSequence(history[historyTop]);
            --historyTop;
         } else {
            loadSequence(3);
         }

         GameCanvas.repaintNeeded = true;
         break;
      case 73:
         // Message state: string 14 is laid out, and render then paints it and sets replayPending.
         InputCanvas.clearSlots();
         GameCanvas.repaintNeeded = true;
         GameCanvas.hasSavedState = false;
         replayPending = false;
         messageBuffer.setLength(0);
         messageBuffer.append(GameCanvas.mainFont.getString(14));
         GameCanvas.showText(25, 76, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 50, messageBuffer, false, false, false);
      }

   }

   /**
    * Per-frame logic: it runs startScene once, then either advances image loading, runs the
    * splash, or dispatches on state.
    */
   public void update() {
      if (!this.initialized) {
         this.startScene();
         this.initialized = true;
      }

      GameCanvas.fullRepaint = true;
      // While loading, one image is loaded each frame; nothing else runs until GameCanvas.loading
      // is false.
      if (loading) {
         GameCanvas.loadNextImage();
         if (GameCanvas.loading) {
            return;
         }

         if (GameCanvas.loaded) {
            loading = false;
            if (state != 12 && state != 45) {
               textShown = false;
            }

            if (state == 1 || state == 3) {
               stateStartTime = System.currentTimeMillis();
            }

            GameCanvas.repaintNeeded = true;
         } else {
            // A load that ended without success quits the application.
            GameCanvas.quitApp();
         }

         return;
      }

      // While the splash runs, update does nothing else, and the sequence picked by
      // resolveEndState loads on the first frame after it ends.
      if (SplashScreen.running) {
         this.splash.update();
         this.pendingTransition = true;
         return;
      }

      if (this.pendingTransition) {
         this.pendingTransition = false;
         loadSequence(resolveEndState());
      }

      switch(state) {
      case 1:
         // Any key or 2 seconds moves to the next logo pair; with one pair in colors, the first
         // advance goes to the title and frees image 42.
         if (InputCanvas.isPressed(-1) != 0 || System.currentTimeMillis() - stateStartTime >= 2000L) {
            ++this.colorIndex;
            if (this.colorIndex >= colors.length >> 1) {
               this.changeState(3);
               GameCanvas.images[42] = null;
            } else {
               stateStartTime = System.currentTimeMillis();
            }
         }
         break;
      case 3:
         // The title waits 10 seconds or a key; demo mode starts a game directly.
         if (System.currentTimeMillis() - stateStartTime >= 10000L) {
            if (JewelQ23D.unityDemoMode) {
               instance.changeState(33);
            } else {
               this.finishStep();
            }
         }

         if (InputCanvas.isPressed(-1) != 0) {
            if (JewelQ23D.unityDemoMode) {
               instance.changeState(33);
               return;
            }

            this.finishStep();
            this.changeState(4);
         }
         break;
      case 4:
         // Menu state: all input and selection logic lives in tickStep.
         this.tickStep();
         break;
      case 73:
         // replayPending is set by render in state 73, so this runs on the frame after the message
         // is first painted and only records event code 16.
         if (replayPending) {
            this.handleKey(16, -1);
         }
      }

   }

   /**
    * Runs an entry action with its argument; eventCode records the last action. Action 0 loads
    * sequence arg, 1 changes state, 2 toggles sound, 21 goes back arg levels.
    */
   protected void handleKey(int action, int arg) {
      eventCode = action;
      switch(action) {
      case 0:
         // The current sequence id is pushed so that back can return to it, except for sequence 1.
         if (script[0] != 1) {
            ++historyTop;
            history[historyTop] = script[0];
         }

         loadSequence(arg);
         break;
      case 1:
         this.changeState(arg);
         break;
      case 2:
         // The toggle rewrites the highlighted entry's label to 1 (off) or 2 (on), the same pair
         // loadSequence fixes up on load.
         if (GameCanvas.soundPlayer != null) {
            int offset = 7 + (currentStep << 2);
            if (GameCanvas.soundPlayer.enabled) {
               GameCanvas.soundPlayer.stop();
               GameCanvas.soundPlayer.setEnabled(false);
               script[offset] = 1;
            } else {
               GameCanvas.soundPlayer.setEnabled(true);
               script[offset] = 2;
            }

            // The sound counter shows the volume level while sound is on and 0 while it is off, so
            // the list stays consistent with the toggle.
            stepCounters[6] = GameCanvas.soundPlayer.enabled ? GameCanvas.difficulty : 0;
            GameCanvas.soundOn = GameCanvas.pauseRequested = GameCanvas.soundPlayer.enabled;
            GameCanvas.saveProgress();
            GameCanvas.repaintNeeded = true;
         }
         break;
      case 4:
         // Restores the saved canvas state and marks it as saved again.
         GameCanvas.restoreState();
         GameCanvas.hasSavedState = true;
         break;
      case 5:
         // Resuming outside campaign mode also reloads saved progress before returning to the main
         // menu.
         GameCanvas.restoreState();
         if (!GameScreen.campaignMode) {
            GameCanvas.loadProgress();
         }

         instance.finishStep();
         GameCanvas.switchScreen(instance, false);
         break;
      case 6:
         // Shows text arg with variable 4 set to the game version, and starts an opening wipe
         // unless a state is saved; tickStep then waits for the page to end.
         fullRedraw = true;
         messageBuffer.setLength(0);
         messageBuffer.append(GameCanvas.mainFont.getString(arg));
         GameCanvas.mainFont.setVariable(4, GameCanvas.gameVersion);
         GameCanvas.showText(8, 9, GameCanvas.screenWidth - 16, 235, messageBuffer, false, true, true);
         if (!GameCanvas.stateSaved) {
            wipeOpening = true;
            wipeRunning = true;
            wipeActive = true;
            wipeSize = 0;
            wipeColor = 0;
            InputCanvas.clearSlots();
         }

         this.sceneStarted = true;
         break;
      case 16:
         break;
      case 20:
         int result;
         // Opening the catalog URL returns 2 when the application has to close, in which case it
         // quits and loads sequence 30; any other result goes back to the menu.
         if ((result = InputCanvas.openPlatformUrl(GameCanvas.catalogUrl)) == 2) {
            GameCanvas.quitApp();
            this.handleKey(0, 30);
         } else {
            this.changeState(4);
         }
         break;
      case 21:
         // Goes back depth levels, where 0 counts as 1. Example: arg 2 with historyTop 3 loads
         // history[2] and leaves historyTop at 1; with too little history it returns to the main
         // menu.
         int depth = arg == 0 ? 1 : arg;
         int back = depth - 1;
         if (historyTop >= back) {
            loadSequence(history[historyTop - back]);
            historyTop -= depth;
         } else {
            this.finishStep();
         }
         break;
      case 22:
         // Action 22 stores whether arg is 1, and in that case saves the score, moving the game to
         // state -8 when saveSlot returns true.
         if (GameScreen.levelStarted = arg == 1) {
            if (GameScreen.saveSlot(GameScreen.score)) {
               GameScreen.setState(-8);
            } else {
               GameScreen.setState(GameScreen.nextState);
            }
         } else {
            GameScreen.setState(GameScreen.nextState);
         }
      }

   }

   /**
    * True when step is a real entry whose action short equals flag; 8 marks an entry that cannot
    * be selected and 9 a counter entry.
    */
   private static boolean hasStepFlag(int step, int flag) {
      if (step < script[5] && script[7 + (step << 2) + 1] == flag) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Per-frame input for the current sequence: it sets the soft keys once, updates the countdown,
    * handles back and select, edits counters, moves the selection and runs the chosen entry's
    * action.
    */
   public final void tickStep() {
      if (!textShown) {
         textShown = true;
         InputCanvas.clearSlots();
         // In sequences 2 and 7 the left soft key is hidden while a counter entry is highlighted;
         // otherwise the slots come from header indices 3 and 4.
         if ((script[0] == 2 || script[0] == 7) && hasStepFlag(currentStep, 9)) {
            InputCanvas.setSlotItem(-1, 0);
         } else {
            InputCanvas.setSlotItem(script[3], 0);
         }

         InputCanvas.setSlotItem(script[4], 1);
      }

      GameCanvas.fullRepaint = false;
      // Sequence 3 rebuilds its message only when the whole-second count changes, replacing the
      // "10" in string 140 with the remaining seconds.
      if (script[0] == 3) {
         long ms = System.currentTimeMillis() - sequenceStartTime;
         // Example: 3500 ms elapsed gives 11 - 3 = 8; past 11 s the count would go negative and is
         // held at 0.
         if (11L - ms / 1000L != countdownSeconds) {
            countdownSeconds = (int)(11L - ms / 1000L);
            if (countdownSeconds < 0) {
               countdownSeconds = 0;
            }

            messageBuffer.setLength(0);
            messageBuffer.append(GameCanvas.mainFont.getString(140));
            String msg = GameCanvas.mainFont.getString(140);
            // The string has to contain "10", because its position splits the text into prefix and
            // suffix.
            int pos10 = msg.indexOf("10");
            String pre = msg.substring(0, pos10);
            String suf = msg.substring(pos10 + 2, msg.length());
            messageBuffer.setLength(0);
            messageBuffer.append(pre);
            messageBuffer.append(Integer.toString(countdownSeconds));
            messageBuffer.append(suf);
            drawMessage(messageBuffer);
         }
      }

      // Sequence 0 shows the level selector until an action 6 page has started.
      if (script[0] == 0 && !this.sceneStarted) {
         this.selector.update();
         return;
      }

      // While an action 6 text page is shown, input only pages it; when the page ends or mask
      // 262144 is pressed, the list is restored and a closing wipe starts.
      if (fullRedraw) {
         GameCanvas.refreshText();
         GameCanvas.repaintNeeded = true;
         if (GameCanvas.pageState == 2 || InputCanvas.isPressed(262144) != 0) {
            fullRedraw = false;
            this.sceneStarted = false;
            scrollOffset = currentStep = script[6];
            InputCanvas.clearSlots();
            InputCanvas.setSlotItem(script[3], 0);
            InputCanvas.setSlotItem(script[4], 1);
            if (!GameCanvas.stateSaved) {
               InputCanvas.setSlotItem(3, 0);
            }

            GameCanvas.repaintNeeded = true;
            if (!GameCanvas.stateSaved) {
               wipeOpening = false;
               wipeRunning = true;
               wipeActive = true;
               wipeSize = 44;
               wipeColor = 0;
            }
         }

         return;
      }

      // cycleIndex wraps over the six cycle entries every frame.
      ++cycleIndex;
      if (cycleIndex >= cycle.length) {
         cycleIndex = 0;
      }

      short key = script[1];
      // Slot 1 item 0 is back: it pops history if any, otherwise in the level picker it returns to
      // the main menu. Item 19 runs the first entry's action on a message.
      if (InputCanvas.isPressed(262144) != 0 && !inputLocked) {
         switch(InputCanvas.getSlotItem(1)) {
         case 0:
            // Leaving the sequence with id 14 also clears the wrong-name warning.
            if (14 == script[0]) {
               showWarning = false;
            }

            if (historyTop >= 0) {
               loadSequence(history[historyTop]);
               --historyTop;
               return;
            }

            if (key == 5) {
               this.finishStep();
            }

            return;
         case 19:
            if (key == 2) {
               showingMessage = false;
               this.handleKey(script[8], script[9]);
            }

            return;
         }
      }

      // The high-score layout only scrolls, and the paged-text layout only pages, popping history
      // when its last page ends.
      if (key == 3) {
         scrollScores();
      } else {
         if (key == 1) {
            GameCanvas.refreshText();
            if (GameCanvas.pageState == 2) {
               loadSequence(history[historyTop]);
               --historyTop;
            }

            return;
         }

         if (key == 6) {
            // The right soft key is shown only while the typed name is not empty.
            if (InputCanvas.getSlotItem(0) != 3) {
               if (playerName.length() > 0) {
                  InputCanvas.setSlotItem(3, 0);
                  GameCanvas.repaintNeeded = true;
               }
            } else if (playerName.length() <= 0) {
               InputCanvas.setSlotItem(-1, 0);
               GameCanvas.repaintNeeded = true;
            }

            // The cursor toggles every 6 frames.
            ++blinkCounter;
            if (blinkCounter == 6) {
               blinkCounter = 0;
               cursorVisible = !cursorVisible;
            }

            // After 10 frames without a new press, the next press of the same key types a new
            // character.
            if (keyRepeatTimer >= 0) {
               --keyRepeatTimer;
               if (keyRepeatTimer < 0) {
                  lastKey = -1;
               }
            }

            // Operator types 1, 2 and 3 get the table without accents.
            maxNameLength = 10;
            if (ServerWorker.operatorType != 2 && ServerWorker.operatorType != 1 && ServerWorker.operatorType != 3) {
               inputMode = 0;
            } else {
               inputMode = 2;
            }

            // While the warning is visible, typing is ignored for 15 frames.
            if (showWarning) {
               --warningFrames;
               if (warningFrames <= 0) {
                  GameCanvas.repaintNeeded = true;
                  showWarning = false;
                  warningFrames = 15;
               }

               return;
            }

            handleNameInput(playerName);
         } else if (key == 2) {
            GameCanvas.handleTextInput(false, false);
         }
      }

      // Mask 12 on a counter entry in a list or level picker changes its value by one within its
      // triple's minimum and maximum; changed stays false when the value was already at a limit.
      if (InputCanvas.isHeld(12) != 0 && inputCooldown == 0 && (key == 5 || key == 0) && hasStepFlag(currentStep, 9)) {
         inputCooldown = 3;
         // The entry's argument short selects the triple, so argument 1 means stepCounters[3..5].
         int counter = script[7 + (currentStep << 2) + 2] * 3;
         boolean changed = true;
         if (InputCanvas.isHeld(4) != 0) {
            --stepCounters[counter];
            if (stepCounters[counter] < stepCounters[counter + 1]) {
               stepCounters[counter] = stepCounters[counter + 1];
               changed = false;
            }
         } else {
            ++stepCounters[counter];
            if (stepCounters[counter] > stepCounters[counter + 2]) {
               stepCounters[counter] = stepCounters[counter + 2];
               changed = false;
            }
         }

         // Changing the chapter in the level picker resets the level maximum: 25 for chapters
         // already passed, best level + 1 for the current best chapter, and the level is clamped
         // to it.
         if (script[1] == 5) {
            if (counter == 3) {
               if (stepCounters[counter] == GameScreen.bestChapter + 1) {
                  stepCounters[2] = GameScreen.bestLevelNumber + 1;
                  if (stepCounters[0] > stepCounters[2]) {
                     stepCounters[0] = stepCounters[2];
                  }
               } else {
                  // Example: with bestChapter 2, chapter 2 allows up to 25 levels, while chapter 3
                  // allows only bestLevelNumber + 1.
                  stepCounters[2] = stepCounters[counter] < GameScreen.bestChapter + 1 ? 25 : GameScreen.bestLevelNumber + 1;
                  if (stepCounters[0] > stepCounters[2]) {
                     stepCounters[0] = stepCounters[2];
                  }
               }
            }

            GameCanvas.repaintNeeded = true;
         }

         int selected = currentStep;
         // Entries whose argument is 2 drive the third counter triple (stepCounters[6..8]). A
         // value above 0 switches soundPlayer on at that level, and 0 switches it off.
         if (selected < script[5] && script[7 + (selected << 2) + 2] == 2 && GameCanvas.soundPlayer != null) {
            int level;
            // A sound level above 0 enables playback at that volume and stores it as difficulty,
            // playing tune 0 as a preview when no state is saved.
            if ((level = stepCounters[counter]) > 0) {
               GameCanvas.soundPlayer.setEnabled(true);
               GameCanvas.soundPlayer.setVolume(level);
               GameCanvas.difficulty = level;
               GameCanvas.pauseRequested = true;
               GameCanvas.soundOn = true;
               if (!GameCanvas.stateSaved) {
                  GameCanvas.soundPlayer.playTune(0);
                  hintShown = false;
               }
            } else {
               if (!hintShown) {
                  hintShown = true;
               }

               GameCanvas.soundPlayer.setEnabled(false);
               GameCanvas.pauseRequested = false;
               GameCanvas.soundOn = false;
            }

            // The toggle entry (action 2) shows label 2 while sound is on and 1 while it is off.
            for(int i = 0; i < script[5]; ++i) {
               if (script[8 + (i << 2)] == 2) {
                  script[7 + (i << 2)] = (short)(level > 0 ? 2 : 1);
               }
            }

            GameCanvas.saveProgress();
            // A sample plays only when a state is saved and the level actually changed.
            if (changed && GameCanvas.stateSaved) {
               GameCanvas.soundPlayer.stop();
               GameCanvas.soundPlayer.playSample(5);
            }
         }

         GameCanvas.repaintNeeded = true;
      }

      // Counts the repeat delay down for the direction keys below.
      if (inputCooldown > 0) {
         --inputCooldown;
      }

      // Masks 1 and 2 move the selection up and down in lists and in the level picker; the
      // cooldown applies even on other layouts.
      if (InputCanvas.isHeld(1) != 0 && !inputLocked && inputCooldown == 0) {
         if (key == 0 || key == 5) {
            this.moveSelection(1);
         }

         inputCooldown = 3;
      }

      if (InputCanvas.isHeld(2) != 0 && !inputLocked && inputCooldown == 0) {
         if (key == 0 || key == 5) {
            this.moveSelection(2);
         }

         inputCooldown = 3;
      }

      // Mask 131072 on a slot-0 item of 116 goes back to the main menu; on a message it runs the
      // second entry's action, and on name entry it confirms.
      if (InputCanvas.isPressed(131072) != 0 && !inputLocked) {
         if (InputCanvas.getSlotItem(0) == 116) {
            this.finishStep();
         } else {
            if (key == 2) {
               showingMessage = false;
               this.handleKey(script[12], script[13]);
               return;
            }

            if (key == 6) {
               this.confirmName();
            }
         }
      }

      // After the application was hidden, the sequence 3 timeout start is moved later by the
      // hidden time and the shown count is reset.
      if (GameCanvas.hideFlag && script[0] == 3) {
         long now = System.currentTimeMillis();
         stateStartTime += now - GameCanvas.hideTime;
         countdownSeconds = 11;
         GameCanvas.hideFlag = false;
      }

      // A selection happens on mask 16, on the sequence 3 timeout after 11.9 s, or on mask 131072
      // when slot 0 shows item 3.
      if (InputCanvas.isPressed(16) != 0 && !inputLocked || script[0] == 3 && System.currentTimeMillis() - stateStartTime >= 11900L || InputCanvas.isPressed(131072) != 0 && !inputLocked && InputCanvas.getSlotItem(0) == 3) {
         // At timeout the current sound setting is kept and saved, and the flow continues the same
         // way as state 70.
         if (script[0] == 3 && System.currentTimeMillis() - stateStartTime >= 11900L) {
            GameCanvas.soundPlayer.setVolume(GameCanvas.difficulty);
            GameCanvas.soundPlayer.setEnabled(GameCanvas.soundOn);
            GameCanvas.saveProgress();

            boolean demoMode;
            try {
               String prop;
               if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
                  demoMode = true;
               } else {
                  demoMode = false;
               }
            } catch (NumberFormatException e) {
               demoMode = false;
            }

            if (!demoMode && ServerWorker.operatorEnabled) {
               if (ServerWorker.needsLogin()) {
                  ((OnlineMenu)this).prepareLogin();
                  ServerWorker worker = new ServerWorker(13, null, null, 0);
                  worker.start();
               } else {
                  this.changeState(4);
                  loadSequence(22);
               }
            } else {
               this.changeState(1);
            }

            GameCanvas.repaintNeeded = true;
            return;
         }

         // Slot 0 item 116 goes back to the main menu instead of running the entry.
         if (InputCanvas.getSlotItem(0) == 116) {
            this.finishStep();
            return;
         }

         // The level picker starts a practice game at the chosen level and chapter (both stored
         // 0-based), with saving and campaign mode off.
         if (script[1] == 5) {
            int level = stepCounters[0];
            int chapter = stepCounters[3];
            // Example: chapter counter 2 and level counter 5 start chapter 1, level 4.
            GameScreen.chapter = chapter - 1;
            GameScreen.levelNumber = level - 1;
            GameScreen.bonusCount = 0;
            GameScreen.score = 0;
            GameScreen.lives = 3;
            GameScreen.nextBonusScore = 50000;
            GameScreen.timedMode = false;
            GameScreen.menuSelection = currentStep;
            GameCanvas.fullRepaint = true;
            GameScreen.unlockMask = 0;
            GameCanvas.switchScreen(new GameScreen(), true);
            GameScreen.campaignMode = false;
            GameCanvas.saveEnabled = false;
            return;
         }

         // On name entry, select confirms the name unless mask 4096 is also down.
         if (key == 6) {
            if (InputCanvas.isPressed(4096) == 0) {
               this.confirmName();
               return;
            }
         } else {
            if (key == 2) {
               showingMessage = false;
            }

            // Otherwise the highlighted entry's action and argument (shorts 1 and 2) are run.
            int offset = 7 + (currentStep << 2);
            this.handleKey(script[offset + 1], script[offset + 2]);
         }
      }

   }

   /**
    * Puts newScore into the descending high-score table and returns its rank, or -1 if it beats no
    * entry. Example: scores 500, 300, 100 and new 400 shift 300 down to index 2, drop 100 and
    * return 1.
    */
   public static int insertScore(int newScore) {
      int insertIndex = GameCanvas.highScores.length;

      for(int i = GameCanvas.highScores.length - 1; i >= 0; --i) {
         if (newScore > GameCanvas.highScores[i]) {
            insertIndex = i;
         }
      }

      // A score equal to an existing entry does not beat it, so a tie ranks below.
      if (insertIndex <= GameCanvas.highScores.length - 1) {
         for(int i = GameCanvas.highScores.length - 1; i > insertIndex; --i) {
            GameCanvas.highScores[i] = GameCanvas.highScores[i - 1];
            GameCanvas.highScoreNames[i].setLength(0);
            GameCanvas.highScoreNames[i].append(GameCanvas.highScoreNames[i - 1].toString());
         }

         GameCanvas.highScores[insertIndex] = newScore;
         // The name at the new rank is cleared for the player to fill in, and the table is saved
         // at once.
         GameCanvas.highScoreNames[insertIndex].setLength(0);
         GameCanvas.saveProgress();
         return insertIndex;
      } else {
         return -1;
      }
   }

   /**
    * Paints the current state, showing the loading screen (with sound stopped) while images load
    * and the splash while it runs.
    */
   public void render(Graphics g) {
      if (loading) {
         GameCanvas.soundPlayer.stop();
         GameCanvas.paintLoading(g);
      } else {
         if (GameCanvas.repaintNeeded) {
            drawBackground(g);
         }

         if (SplashScreen.running) {
            this.splash.paint(g);
         } else {
            switch(state) {
            case 1:
               // colorIndex*2 + 1 is the background colour and colorIndex*2 the image index,
               // centred on screen with string 28 three lines from the bottom.
               g.setColor(colors[(this.colorIndex << 1) + 1]);
               g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               Image image = GameCanvas.images[colors[this.colorIndex << 1]];
               g.drawImage(image, GameCanvas.screenWidth - image.getWidth() >> 1, GameCanvas.screenHeight - image.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
               int textWidth = GameCanvas.mainFont.measureString(28);
               GameCanvas.mainFont.drawString(g, GameCanvas.screenWidth - textWidth >> 1, GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight * 3, 28);
               break;
            case 3:
               g.setColor(0);
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               GameCanvas.images[88].getWidth();
               GameCanvas.images[88].getHeight();
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               drawBackground(g);
               int logoX = GameCanvas.screenWidth - GameCanvas.images[88].getWidth() >> 1;
               g.drawImage(GameCanvas.images[88], logoX, 12, Graphics.LEFT | Graphics.TOP);
               g.setColor(0);
               g.fillRect(0, GameCanvas.screenHeight - (GameCanvas.mainFont.lineHeight << 1), GameCanvas.screenWidth, GameCanvas.mainFont.lineHeight);
               // Only 2 lines are allowed here, and strings 28 and 119 are drawn centred above the
               // black strip at the bottom.
               GameCanvas.mainFont.maxLines = 2;
               int width28 = GameCanvas.mainFont.measureString(28);
               GameCanvas.mainFont.drawString(g, GameCanvas.screenWidth - width28 >> 1, GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight * 3, 28);
               int width119 = GameCanvas.mainFont.measureString(119);
               GameCanvas.mainFont.drawString(g, GameCanvas.screenWidth - width119 >> 1, GameCanvas.screenHeight - (GameCanvas.mainFont.lineHeight << 1), 119);
               break;
            case 4:
               this.drawStep(g);
               InputCanvas.paintSlots(g);
               break;
            // Setting replayPending here makes update run its handler only after the message has
            // been painted once.
            case 73:
               drawBackground(g);
               GameCanvas.paintText(g);
               replayPending = true;
            }

         }
      }
   }

   /**
    * Image 55 is the background for every sequence except id 0, which the level selector paints
    * itself.
    */
   public static void drawBackground(Graphics g) {
      if (script[0] != 0) {
         g.drawImage(GameCanvas.images[55], 0, 0, Graphics.LEFT | Graphics.TOP);
      }

   }

   /**
    * While text is wider than availWidth, it drops one more character and appends ellipsis; each
    * pass first cuts back to one character shorter than the last, which also removes the previous
    * ellipsis.
    */
   private static StringBuffer truncateText(StringBuffer text, int availWidth, StringBuffer ellipsis) {
      int textLen = text.length();

      StringBuffer truncated;
      // truncated always refers to the same buffer as text, so the caller's buffer itself is
      // changed and returned.
      for(truncated = text; GameCanvas.mainFont.measureWidth(truncated) > availWidth; truncated.append((Object)ellipsis)) {
         truncated = text;
         --textLen;
         text.setLength(textLen);
      }

      return truncated;
   }

   /**
    * Wraps ellipsis in a StringBuffer so that the loop can append it.
    */
   public static StringBuffer truncateText(StringBuffer text, int availWidth, String ellipsis) {
      return truncateText(text, availWidth, new StringBuffer(ellipsis));
   }

   /**
    * Draws up to 10 high-score rows starting at listScroll, with rank, truncated name and
    * right-aligned score, plus a scroll bar when the table has more rows.
    */
   public static void drawHighScores(Graphics g) {
      int visible = 10;
      if (10 > GameCanvas.highScores.length) {
         visible = GameCanvas.highScores.length;
      }

      g.setColor(0);
      g.fillRect(10, 29, 220, 250);
      g.setColor(6174210);

      // Every other row gets a stripe: for 10 visible rows, (10 + 1) / 2 = 5 stripes at rows 2, 4,
      // 6, 8 and 10.
      for(int row = 1; row <= visible + 1 >> 1; ++row) {
         g.fillRect(10, 33 + (row << 1) * 21 + 2, 220, 21);
      }

      StringBuffer rank = new StringBuffer();
      StringBuffer name = new StringBuffer();
      StringBuffer score = new StringBuffer();
      ++blinkCounter;
      if (blinkCounter == 6) {
         blinkCounter = 0;
         cursorVisible = !cursorVisible;
      }

      for(int row = 0; row < visible; ++row) {
         // The row index is offset by listScroll, so scrollScores must keep listScroll + 9 inside
         // the table.
         int index = listScroll + row;
         int y = 33 + (row + 2) * 21;
         name.setLength(0);
         name.append(GameCanvas.highScoreNames[index].toString());
         score.setLength(0);
         score.append(GameCanvas.highScores[index]);
         rank.setLength(0);
         rank.append(index + 1);
         int spaceWidth = GameCanvas.mainFont.measureText("\u00a0");
         // The name starts after the rank plus one non-breaking space and may use the width up to
         // the score's left edge.
         int x = 20 + GameCanvas.mainFont.measureWidth(rank) + spaceWidth;
         int scoreX = 220 - GameCanvas.mainFont.measureWidth(score);
         name = truncateText(name, scoreX - x, "...");
         GameCanvas.mainFont.drawText(g, 20, y, rank);
         GameCanvas.mainFont.drawText(g, 20 + GameCanvas.mainFont.measureWidth(rank) + spaceWidth, y, name);
         GameCanvas.mainFont.drawText(g, 220 - GameCanvas.mainFont.measureWidth(score), y, score);
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(10066329);
      g.drawRect(10, 29, 219, 249);
      GameCanvas.mainFont.drawString(g, GameCanvas.screenWidth - GameCanvas.mainFont.measureString(22) >> 1, 33, 22);
      if (visible < GameCanvas.highScores.length) {
         g.setClip(230, 29, 8, 250);
         g.setColor(0);
         g.fillRect(230, 29, 7, 249);
         g.setColor(10053171);
         g.drawRect(230, 29, 7, 249);
         // Example: 20 scores give a unit of 12 pixels and a remainder of 6, so the thumb is 12*10
         // + 6 = 126 pixels long.
         int unit = 246 / GameCanvas.highScores.length;
         int rest = 246 % GameCanvas.highScores.length;
         g.fillRect(232, 31 + listScroll * unit, 4, unit * visible + rest);
      }

   }

   /**
    * Paints the current sequence: the selector for sequence 0, any running wipe, then the layout
    * from header index 1, with the default case drawing the scrolling entry list.
    */
   public final void drawStep(Graphics g) {
      if (script[0] == 0 && !this.sceneStarted) {
         this.selector.render(g);
         return;
      }

      if (wipeActive) {
         if (wipeRunning) {
            // Each frame the squares grow by 4 when opening and shrink by 4 when closing.
            wipeSize += wipeOpening ? 4 : -4;
         }

         // start centres each square in its 44-pixel cell; for example, size 12 gives an offset of
         // (44 - 12) / 2 = 16.
         int start = 44 - wipeSize >> 1;
         int y = start;
         if (!wipeOpening) {
            drawBackground(g);
         }

         g.setColor(wipeColor);

         // Grid of growing or shrinking squares used as a screen transition.
         for(; y < GameCanvas.screenHeight; y += 44) {
            for(int x = start; x < GameCanvas.screenWidth; x += 44) {
               g.fillRect(x, y, wipeSize, wipeSize);
            }
         }

         // When the wipe ends, an opening wipe stays active and shows the saved text box, while a
         // closing wipe turns off and lets tickStep set up the soft keys again.
         if (wipeSize >= 44 || wipeSize <= 0) {
            wipeSize = wipeOpening ? 44 : 0;
            wipeActive = wipeOpening;
            fullRedraw = wipeOpening;
            GameCanvas.repaintNeeded = true;
            if (fullRedraw && wipeRunning) {
               GameCanvas.showTextAligned(GameCanvas.boxX, GameCanvas.boxY, GameCanvas.boxWidth, GameCanvas.boxHeight, GameCanvas.menuText, GameCanvas.allowSkip, GameCanvas.showCursor, GameCanvas.allowSelect, GameCanvas.textAlignment);
            } else if (wipeRunning) {
               textShown = false;
            }

            wipeRunning = false;
         }
      }

      // Layout 1 waits for the wipe to finish before painting its paged text.
      switch(script[1]) {
      case 1:
         if (wipeRunning) {
            return;
         }

         GameCanvas.paintText(g);
         return;
      case 2:
         int strWidth;
         // A message wider than the screen falls back to the wrapped text box; otherwise it is
         // drawn centred vertically by line count.
         if ((strWidth = GameCanvas.mainFont.measureString(textId)) > GameCanvas.screenWidth) {
            GameCanvas.paintText(g);
            return;
         }

         int[] lines = GameCanvas.mainFont.getLineBreaks(textId, GameCanvas.screenWidth, 1, 0);
         int lineCount = lines[0];
         GameCanvas.mainFont.alignment = 1;
         // Alignment 1 is set only for this call and then put back to 4.
         GameCanvas.mainFont.drawString(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - lineCount * GameCanvas.mainFont.lineHeight >> 1, textId);
         GameCanvas.mainFont.alignment = 4;
         return;
      case 3:
         drawHighScores(g);
         return;
      case 6:
         // Name entry: the optional prompt, a warning under the field, the field itself, and a
         // blinking 5-pixel cursor just right of the centred name.
         if (textId != -1 && hintsEnabled) {
            GameCanvas.paintText(g);
         }

         int y = GameCanvas.screenHeight >> 1;
         if (showWarning) {
            int w = GameCanvas.mainFont.measureString(148);
            int wy = y + GameCanvas.mainFont.lineHeight + 6;
            GameCanvas.mainFont.drawString(g, GameCanvas.screenWidth - w >> 1, wy, 148);
         }

         g.setColor(0);
         g.fillRect(4, y, GameCanvas.screenWidth - 8, GameCanvas.mainFont.lineHeight);
         g.setColor(9043968);
         g.drawRect(4, y, GameCanvas.screenWidth - 8, GameCanvas.mainFont.lineHeight);
         int nameWidth = GameCanvas.mainFont.measureWidth(playerName);
         GameCanvas.mainFont.drawText(g, GameCanvas.screenWidth - nameWidth >> 1, y, playerName);
         int cursorOffset = GameCanvas.mainFont.measureWidth(playerName);
         if (cursorVisible) {
            // The cursor x is half the name width right of centre, which is where the centred name
            // ends.
            g.fillRect((GameCanvas.screenWidth >> 1) + (cursorOffset >> 1), y, 5, GameCanvas.mainFont.lineHeight);
         }

         return;
      default:
         // While an action 6 page is up, only the text is painted, and only once the wipe has
         // stopped.
         if (fullRedraw) {
            if (wipeRunning) {
               return;
            }

            GameCanvas.mainFont.setVariable(4, GameCanvas.gameVersion);
            GameCanvas.paintText(g);
            return;
         }

         // List rows are lineHeight + 4 pixels tall and start at y 92 in a 152-pixel column at x
         // 41.
         int rowHeight = GameCanvas.mainFont.lineHeight + 4;
         if (GameCanvas.images[79] != null && script[1] != 4) {
            if (hasStepFlag(currentStep, 9)) {
               int counter = script[7 + (currentStep << 2) + 2] * 3;
               // The arrows sit vertically centred in the highlighted row; for row 2 with 20-pixel
               // rows the top is 92 + 40 + 10 - 4 = 138.
               int arrowY = 92 + (currentStep - scrollOffset) * rowHeight + (rowHeight >> 1) - 4;
               if (GameCanvas.repaintNeeded) {
                  int barH = GameCanvas.images[79].getHeight() - 5;
                  int barY = 92 + (currentStep - scrollOffset) * rowHeight + (rowHeight >> 1) - (barH >> 1);
                  g.setClip(5, barY, GameCanvas.images[79].getWidth() - 10, GameCanvas.images[79].getHeight() - 5);
                  g.drawImage(GameCanvas.images[79], 0, barY, Graphics.LEFT | Graphics.TOP);
               }

               // The left arrow shows only above the minimum and the right arrow only below the
               // maximum, so a counter at a limit shows a single arrow.
               if (stepCounters[counter] > stepCounters[counter + 1]) {
                  g.setClip(79, arrowY, 5, 9);
                  g.drawImage(GameCanvas.images[53], 74, arrowY, Graphics.LEFT | Graphics.TOP);
               }

               if (stepCounters[counter] < stepCounters[counter + 2]) {
                  g.setClip(155, arrowY, 5, 9);
                  g.drawImage(GameCanvas.images[53], 155, arrowY, Graphics.LEFT | Graphics.TOP);
               }
            } else {
               GameCanvas.mainFont.measureString(script[7 + (currentStep << 2)]);
               int barH = GameCanvas.images[79].getHeight() - 5;
               if (textId == 79 && currentStep == scrollOffset) {
                  GameCanvas.mainFont.measureWidth(labelText);
                  GameCanvas.mainFont.measureString(115);
               }

               int barY = 92 + (currentStep - scrollOffset) * rowHeight + (rowHeight >> 1) - (barH >> 1);
               // When this scene is current, the background is repainted under the bar first so
               // that an old highlight does not remain.
               if (GameCanvas.currentScreen == instance) {
                  g.setClip(0, barY, GameCanvas.images[79].getWidth(), barH);
                  drawBackground(g);
               }

               g.setClip(5, barY, GameCanvas.images[79].getWidth() - 10, barH);
               g.drawImage(GameCanvas.images[79], 0, barY, Graphics.LEFT | Graphics.TOP);
               GameCanvas.repaintNeeded = true;
            }
         }

         // Text and rows are redrawn only when a repaint is flagged; the bar above is drawn
         // whenever it applies.
         if (GameCanvas.repaintNeeded) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.mainFont.width = GameCanvas.screenWidth;
            if (textId != -1 && hintsEnabled) {
               int titleWidth = GameCanvas.mainFont.measureString(textId);
               // The title is centred in the same 152-pixel column at y 55.
               GameCanvas.mainFont.drawString(g, 41 + (152 - titleWidth >> 1), 55, textId);
            }

            // With a 16-pixel line height, 15 rows fit, and listH is clipped to the smaller of all
            // rows or the visible rows.
            int visible = 300 / (GameCanvas.mainFont.lineHeight + 4);
            short total = script[5];
            int rowY = 92;
            int listH = total < visible ? total * (GameCanvas.mainFont.lineHeight + 4) : visible * (GameCanvas.mainFont.lineHeight + 4);
            g.setClip(41, 92, 152, listH);

            for(int row = scrollOffset; row < total && row < scrollOffset + visible; ++row) {
               int entry;
               if ((entry = 7 + (row << 2)) >= 0) {
                  int entryWidth = 0;
                  // In the text-79 sequence the first visible row shows string 115 followed by the
                  // user name in labelText, centred together.
                  if (textId == 79 && row == scrollOffset) {
                     entryWidth = GameCanvas.mainFont.measureWidth(labelText) + GameCanvas.mainFont.measureString(115) + GameCanvas.mainFont.newlineGlyph;
                  } else if (script[entry] > 0) {
                     entryWidth = GameCanvas.mainFont.measureString(script[entry]);
                  }

                  if (textId == 79 && row == scrollOffset) {
                     int prefixWidth = GameCanvas.mainFont.measureString(115);
                     int x = 41 + (152 - entryWidth >> 1);
                     GameCanvas.mainFont.drawString(g, x, rowY + 2, 115);
                     GameCanvas.mainFont.drawText(g, x + prefixWidth + GameCanvas.mainFont.newlineGlyph, rowY + 2, labelText);
                  } else if (hasStepFlag(row, 9)) {
                     int counter = script[7 + (row << 2) + 2] * 3;
                     labelText.setLength(0);
                     labelText.append(stepCounters[counter]);
                     int valueWidth = GameCanvas.mainFont.measureWidth(labelText);
                     GameCanvas.mainFont.drawText(g, 41 + (152 - valueWidth >> 1), rowY + 2, labelText);
                  } else if (script[entry] > 0) {
                     int labelWidth = GameCanvas.mainFont.measureString(script[entry]);
                     GameCanvas.mainFont.drawString(g, 41 + (152 - labelWidth >> 1), rowY + 2, script[entry]);
                  }
               }

               rowY += GameCanvas.mainFont.lineHeight + 4;
            }

            if (script[0] == 3) {
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               GameCanvas.paintText(g);
            }

            // The scroll bar appears only when rows are hidden above or below.
            if (scrollOffset > 0 || total > scrollOffset + visible) {
               g.setClip(197, 92, 8, listH);
               g.setColor(0);
               g.fillRect(197, 92, 7, listH - 1);
               g.setColor(10053171);
               g.drawRect(197, 92, 7, listH - 1);
               // Example: 20 rows with 15 visible at 20 pixels make listH 300, a unit of 296 / 20
               // = 14, a remainder of 16 and a thumb of 14*15 + 16 = 226 pixels.
               int unit = (listH - 4) / total;
               int rest = (listH - 4) % total;
               g.fillRect(199, 94 + scrollOffset * unit, 4, unit * visible + rest);
            }
         }

      }
   }

   /**
    * Moves the highlight up (1) or down (2), wrapping at both ends, keeping it in the visible
    * window and skipping entries that cannot be selected through recursion.
    */
   private void moveSelection(int direction) {
      int visible = 300 / (GameCanvas.mainFont.lineHeight + 4);
      short total = script[5];
      if (direction == 1) {
         --currentStep;
         if (currentStep < 0) {
            // Wrapping from the top to the last entry scrolls so that it is the bottom visible
            // row: with 20 entries and 15 visible, scrollOffset becomes 5.
            currentStep = total - 1;
            if (currentStep >= visible) {
               scrollOffset = currentStep - (visible - 1);
            }
         } else if (currentStep < scrollOffset) {
            --scrollOffset;
         }

         // When moving up, unselectable entries just above the window are scrolled into view so
         // that they are not hidden behind the highlight.
         for(int i = currentStep - 1; i >= 0 && i < scrollOffset && hasStepFlag(i, 8); --i) {
            --scrollOffset;
         }
      } else if (direction == 2) {
         ++currentStep;
         if (currentStep >= total) {
            currentStep = 0;
            scrollOffset = 0;
         }

         // Moving down scrolls by one row whenever the highlight passes the last visible row.
         if (currentStep >= scrollOffset + visible) {
            ++scrollOffset;
         }
      }

      // Action 8 entries cannot be selected, so the move repeats in the same direction.
      if (hasStepFlag(currentStep, 8)) {
         this.moveSelection(direction);
      }

      // Counters whose minimum equals their maximum are skipped as well.
      if (hasStepFlag(currentStep, 9)) {
         int counter = script[7 + (currentStep << 2) + 2] * 3;
         if (stepCounters[counter + 1] == stepCounters[counter + 2]) {
            this.moveSelection(direction);
         }
      }

      // Same soft-key rule as tickStep uses when a sequence starts.
      if ((script[0] == 2 || script[0] == 7) && hasStepFlag(currentStep, 9)) {
         InputCanvas.setSlotItem(-1, 0);
      } else {
         InputCanvas.setSlotItem(script[3], 0);
      }

      GameCanvas.repaintNeeded = true;
   }

   /**
    * Returns to the main menu: it leaves a non-type-1 scene, enters state 4 (which loads sequence
    * 0), loads the end images if needed and starts tune 0 unless music is looping.
    */
   public final void finishStep() {
      GameCanvas.repaintNeeded = true;
      // The scene is disposed before the state change and replaced by scene type 1 afterwards, and
      // both steps only happen when titles are enabled.
      if (!GameScreen.sceneManager.isSceneOfType(1) && SceneManager.titleEnabled) {
         GameScreen.sceneManager.disposeScene();
      }

      // Loading is flagged after changeState, so update shows the loading screen for endScript
      // images until they are ready.
      this.changeState(4);
      if (!GameCanvas.imagesReady(endScript)) {
         GameCanvas.startImageLoad(endScript);
         GameCanvas.loadingScreen = true;
         loading = true;
      }

      if (!GameScreen.sceneManager.isSceneOfType(1) && SceneManager.titleEnabled) {
         GameScreen.sceneManager.changeScene(1);
      }

      if (!GameCanvas.soundPlayer.looping) {
         GameCanvas.soundPlayer.playTune(0);
      }

   }

   /**
    * Sets up NetworkHelper and returns the first sequence: 4 (language choice) when the language
    * can be picked but none is set yet, otherwise 3.
    */
   private static int resolveEndState() {
      boolean chooseLanguage = false;
      if (ServerWorker.operatorEnabled) {
         if (ServerWorker.operatorType == 3) {
            if (GameCanvas.languageIndex != 0) {
               NetworkHelper.init(GameCanvas.midlet, languageCodes[GameCanvas.languageIndex - 1]);
            }

            chooseLanguage = true;
         } else {
            NetworkHelper.initFromApp(GameCanvas.midlet);
         }
      } else {
         chooseLanguage = true;
      }

      try {
         String prop;
         if ((prop = GameCanvas.midlet.getAppProperty("UNITYDEMOMODE")) != null && prop.equals("Y")) {
            chooseLanguage = true;
         }
      } catch (NumberFormatException e) {
      }

      // Example: with no operator and languageIndex 0 the result is 4; once a language is stored
      // it is 3.
      if (chooseLanguage) {
         if (GameCanvas.languageIndex == 0) {
            return 4;
         }

         return 3;
      } else {
         return 3;
      }
   }

   /**
    * Acts on the typed name according to the sequence id: 14 checks a code word, and 16 stores the
    * name as the player name and starts a new game.
    */
   private void confirmName() {
      switch(script[0]) {
      case 14:
         // The exact code word starts a timed game at chapter 2, level 0; the name is cleared in
         // either case.
         if (playerName.toString().compareTo("KIRA") == 0) {
            GameScreen.timedMode = true;
            GameScreen.levelNumber = 0;
            GameScreen.chapter = 2;
            GameCanvas.fullRepaint = true;
            GameCanvas.saveEnabled = true;
            GameScreen.retryPending = false;
            GameScreen.campaignMode = true;
            GameCanvas.switchScreen(new GameScreen(), true);
            playerName.setLength(0);
            GameCanvas.saveProgress();
         } else if (playerName.length() > 0) {
            playerName.setLength(0);
            showWarning = true;
            InputCanvas.setSlotItem(0, 1);
            GameCanvas.repaintNeeded = true;
         }
         break;
      case 16:
         // An empty name does nothing, so the player cannot start without a name.
         if (playerName.length() > 0) {
            GameCanvas.playerName.setLength(0);
            GameCanvas.playerName.append((Object)playerName);
            playerName.setLength(0);
            this.changeState(33);
         }
      }

   }

   /**
    * Multi-tap entry into target: each digit press appends a character, or replaces the last one
    * when the same key is pressed again within the repeat window.
    */
   public static void handleNameInput(StringBuffer target) {
      // Mask 4456448 deletes the last character, and emptying the field resets the right soft key;
      // both this and mask 8388608 end the current multi-tap run.
      if (InputCanvas.isPressed(4456448) != 0 && !inputLocked) {
         if (target.length() >= 1) {
            target.setLength(target.length() - 1);
            if (target.length() == 0) {
               InputCanvas.setSlotItem(0, 1);
               GameCanvas.repaintNeeded = true;
            }
         }

         lastKey = -1;
      }

      if (InputCanvas.isPressed(8388608) != 0) {
         lastKey = -1;
      }

      int pressed;
      if ((pressed = InputCanvas.getPressedDigit()) != -1) {
         boolean sameKey = false;
         // Mode 1 never repeats on the same key, so lastKey and the timer are left alone.
         if (inputMode != 1) {
            if (pressed == lastKey) {
               sameKey = true;
            }

            // Each press restarts the 10-frame window that tickStep counts down.
            keyRepeatTimer = 10;
            System.currentTimeMillis();
            lastKey = pressed;
         }

         char[] entry;
         if (inputMode == 2) {
            entry = multiTapCharsEN[pressed];
         } else {
            entry = multiTapChars[pressed];
         }

         // Example in mode 0: pressing 2 twice types 'A', then replaces it with 'B'; in the table
         // without accents, an eighth press wraps back to 'A'.
         if (inputMode == 1) {
            charIndex = entry.length - 1;
         } else if (!sameKey || ++charIndex >= entry.length) {
            charIndex = 0;
         }

         char ch = entry[charIndex];
         // A repeat replaces the last character, so repeats work even when the name is at its
         // length limit.
         if (sameKey && target.length() >= 1) {
            target.setCharAt(target.length() - 1, ch);
         } else if (target.length() < maxNameLength) {
            target.append(ch);
         } else {
            // A new character past maxNameLength is dropped and the run is reset.
            lastKey = -1;
         }
      }

      // A non-empty name puts item 219 in soft-key slot 1.
      if (target.length() > 0) {
         InputCanvas.setSlotItem(219, 1);
         GameCanvas.repaintNeeded = true;
      }

   }

   /**
    * Static paint entry for other screens that host this menu; it draws nothing while a restore is
    * pending.
    */
   public static void paintGame(Graphics g) {
      if (!GameCanvas.restorePending) {
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if (fullRedraw) {
            GameCanvas.paintText(g);
         } else {
            instance.drawStep(g);
         }

      }
   }

   /**
    * Static tick entry for other screens: a pending restore clears the history and loads sequence
    * 7 once, and otherwise the normal tickStep runs.
    */
   public static void tick() {
      if (GameCanvas.restorePending) {
         InputCanvas.clearSlots();
         historyTop = -1;
         loadSequence(7);
         GameCanvas.restorePending = false;
         GameCanvas.repaintNeeded = true;
      } else {
         instance.tickStep();
      }

   }

   /**
    * Scrolls the high-score list by one row with masks 1 and 2, only when the table has more than
    * 10 rows; listScroll stays between 0 and the row count - 10.
    */
   public static void scrollScores() {
      int visible = 10;
      if (10 >= GameCanvas.highScores.length) {
         return;
      }

      if (InputCanvas.isPressed(1) != 0) {
         --listScroll;
         if (listScroll < 0) {
            listScroll = 0;
         }

         GameCanvas.repaintNeeded = true;
      } else if (InputCanvas.isPressed(2) != 0) {
         ++listScroll;
         if (10 > GameCanvas.highScores.length) {
            visible = GameCanvas.highScores.length;
         }

         // Example: 15 scores allow listScroll from 0 to 5, so rows 5 to 14 are the last page.
         if (listScroll > GameCanvas.highScores.length - visible) {
            listScroll = GameCanvas.highScores.length - visible;
         }

         GameCanvas.repaintNeeded = true;
      }

   }
}
