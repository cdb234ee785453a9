/*
 * Runs a MIDP game on its own thread and keeps most of its shared state in static fields that the
 * scene classes read and set. After startThread, each tick of run first does one asset-loading
 * step, and later commits input, swaps in any scene queued by switchScreen, updates the current
 * scene, then repaints synchronously and sleeps out the frame budget. hideNotify and showNotify
 * pause and resume that loop and save and put back the soft-key items. Settings, progress and high
 * scores go to a record store in a fixed field order that saveProgress and loadProgress share.
 * Paged text boxes (layoutText, handleTextInput, paintText) and a 91-slot image cache filled from
 * files or a packed resource complete the picture.
 */
package com.ixtatec.jewel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.SceneManager;

/**
 * Serves as both the drawing surface and the Runnable for the game loop, so input, update and
 * paint all happen on the thread created in startThread.
 */
public final class GameCanvas extends InputCanvas implements Runnable {
	/**
	 * run keeps looping only while this is non-null; stopThread clears it and the loop ends at its
	 * next check.
	 */
	private static Thread gameThread;
	/**
	 * Target milliseconds per loop pass, read from the FRAMETIME app property with 83 as the
	 * fallback.
	 */
	private static int frameTime;
	public static MIDlet midlet;
	public static int screenWidth, screenHeight;
	// How far a message box drawn over another screen reaches past the 4 px menu margin.
	public static int marginX = 4;
	/**
	 * When a FORCESCREEN property was parsed, sizeChanged leaves that dimension alone.
	 */
	private static boolean widthForced, heightForced;
	public static String gameVersion;
	public static boolean soundOn;
	/**
	 * Makes paint redraw the soft-key slots; paint clears it at the end unless clearPending was
	 * set for that frame.
	 */
	public static boolean repaintNeeded;
	/**
	 * Makes paint clear the whole screen to black once, then resets itself.
	 */
	public static boolean fullRepaint;
	public static boolean clearPending = false;
	public static boolean stateSaved = false;
	public static boolean stateRestored = false;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, run skips the update and paint but
	 * still sleeps each pass.
	 */
	private static boolean paused = false;
	public static boolean hasSavedState = false;
	/**
	 * wasHidden and canHide make hide and show alternate: a second hideNotify is ignored until
	 * showNotify runs, and wasHidden starts true so the first showNotify goes through.
	 */
	private static boolean wasHidden = true;
	private static boolean canHide = true;
	/**
	 * Soft-key slot items captured by saveState and put back on show or restore; -1 means no item.
	 */
	private static int savedSlot0 = -1;
	private static int savedSlot1 = -1;
	public static boolean saveEnabled = true;
	public static boolean restorePending;
	/**
	 * Set by writeRecord when a save fails; run then waits only for key 131088 and paint shows the
	 * failure message.
	 */
	private static boolean saveFailed = false;
	/**
	 * Set once the failure screen has been dismissed, after which writeRecord no longer raises it
	 * again.
	 */
	private static boolean saveRecovered = false;
	public static SoundPlayer soundPlayer;
	public static Random random;
	public static String catalogUrl;
	private boolean readingCode;
	private int codeValue;
	private static boolean showMemory;
	private StringBuffer memoryText = new StringBuffer();
	private static boolean showFps;
	/**
	 * fpsWindowStart, frameCount and fps count the ticks in the last window of just over a second;
	 * lastFps lets paint rebuild the text only when the value changes.
	 */
	private long fpsWindowStart;
	private int frameCount;
	private int fps;
	private int lastFps;
	private StringBuffer fpsText = new StringBuffer();
	public static Scene currentScreen = null;
	/**
	 * Scene queued by switchScreen; run swaps it in at the next tick, and until then paint renders
	 * it in place of currentScreen.
	 */
	private static Scene pendingScreen = null;
	private static boolean keepPrevious;
	public static WrappedFont mainFont;
	public static WrappedFont storyFont;
	public static WrappedFont numbersFont;
	private static WrappedFont activeFont;
	private static boolean gameReady;
	private boolean firstFrame;
	private int warmupFrames;
	private static boolean assetsLoaded;
	private static boolean showLabel;
	static StringBuffer playerName;
	public static long hideTime;
	private static long hiddenDuration;
	static boolean hideFlag;
	public static boolean pageTurnedBack;
	public static boolean pageTurnedForward;
	private static int unusedTick;
	private static boolean unusedFlag;
	private boolean resumeDelay;
	public static boolean cheatWinLevel;
	public static boolean cheatNoMoves;
	public static boolean cheatFreezeTimer;
	public static boolean cheatAddBonus;
	public static boolean cheatTimeUp;
	/**
	 * Loading step counter advanced once per frame; steps 3 and 5 to 9 do no work of their own and
	 * only give loadNextImage frames, step 10 ends loading, and the bar shows it out of 11.
	 */
	private int loadStep;
	/**
	 * Five entries each, with names and scores sharing the same index.
	 */
	public static StringBuffer[] highScoreNames;
	public static int[] highScores;
	/**
	 * Set by loadProgress; when false, step 1 loads the English strings and writes a first save
	 * record.
	 */
	private static boolean saveFound;
	public static boolean pauseRequested;
	public static int difficulty;
	public static int languageIndex;
	private static boolean defaultsSet;
	/**
	 * Private copy of the text shown in the box; layoutText refills it unless it is handed this
	 * same buffer.
	 */
	public static StringBuffer menuText;
	/**
	 * Character offset where the visible page starts, taken from findLineEnd for the current
	 * pageIndex.
	 */
	private static int scrollPosition;
	private static int linesPerPage;
	private static int pageIndex;
	public static int textAlignment;
	/**
	 * 0 when more pages follow, 1 on the last page, 2 once handleTextInput has closed the box.
	 */
	public static int pageState;
	public static int padding;
	private static int textLeft;
	private static int textTop;
	private static int textRight;
	private static int downArrowIndex;
	private static int upArrowIndex;
	public static boolean allowSkip;
	public static boolean showCursor;
	public static boolean allowSelect;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	/**
	 * Image cache indexed by image id; a null slot is not loaded yet, and slot 88 survives
	 * unloadImages.
	 */
	public static Image[] images;
	private static int loadIndex;
	public static boolean loading;
	public static boolean loaded;
	/**
	 * Image ids queued by startImageLoad; loadIndex is the position reached in it.
	 */
	private static short[] imageIds;
	private static int progressColor;
	public static boolean loadingScreen;

	/**
	 * Integer.parseInt throws NumberFormatException both for a missing property and for a
	 * non-numeric one, so either case falls back to the device size or the 83 ms default.
	 */
	public GameCanvas(MIDlet midlet) {
		this.firstFrame = true;
		this.resumeDelay = false;
		this.loadStep = 0;
		GameCanvas.midlet = midlet;
		try {
			screenWidth = Integer.parseInt(midlet
					.getAppProperty("FORCESCREENWIDTH"));
			widthForced = true;
		} catch (NumberFormatException nfe) {
			screenWidth = getWidth();
			widthForced = false;
		}
		try {
			screenHeight = Integer.parseInt(midlet
					.getAppProperty("FORCESCREENHEIGHT"));
			heightForced = true;
		} catch (NumberFormatException nfe) {
			heightForced = false;
			screenHeight = getHeight();
		}
		gameVersion = midlet.getAppProperty("MIDlet-Version");
		inputEnabled = false;
		try {
			frameTime = Integer.parseInt(midlet.getAppProperty("FRAMETIME"));
		} catch (NumberFormatException nfe) {
			frameTime = 83;
		}
		// The array already exists from the static initializer, which runs first; only its five
		// buffers are created here.
		for (int i = 0; i < highScoreNames.length; i++)
			highScoreNames[i] = new StringBuffer();
		// The starting scene depends on ServerWorker.operatorEnabled.
		if (ServerWorker.operatorEnabled)
			currentScreen = new OnlineMenu();
		else
			currentScreen = new GameScene();
		catalogUrl = GameCanvas.midlet.getAppProperty("UNITYGAMECATALOGURL");
		GameScreen.sceneManager = SceneManager.getInstance();
	}

	/**
	 * Synchronized so two calls can't start two loops; a call while a thread is set does nothing.
	 */
	public final synchronized void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public static synchronized void stopThread() {
		gameThread = null;
	}

	public final void run() {
		try {
			while (gameThread != null) {
				long loopStart = System.currentTimeMillis();
				// Set by showNotify, so the first pass after a resume waits 100 ms and then forces
				// the soft keys to redraw.
				if (resumeDelay) {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
					resumeDelay = false;
					repaintNeeded = true;
				}
				if (!paused) {
					// Loading is spread over frames, one step per pass, so the loading screen can
					// repaint between steps.
					if (!gameReady) {
						loadingScreen = true;
						// Runs before the step so image lists queued in an earlier step keep
						// loading frame by frame.
						loadNextImage();
						switch (loadStep) {
						case 0:
							// Loaded first because paint centres image 88 on the loading screen.
							loadImage(88);
							break;
						case 1:
							// Must come before the fonts pick a language, since it sets
							// languageIndex and saveFound.
							loadProgress();
							mainFont = new WrappedFont(54, "/mainfont.font");
							numbersFont = new WrappedFont(62, "/numbers.font");
							storyFont = new WrappedFont(82, "/storyFont.font");
							boolean langLoaded = false;
							if (!saveFound) {
								mainFont.loadStrings("/en.dat");
								numbersFont.copyFrom(mainFont, 114);
								storyFont.copyFrom(mainFont, 113);
								langLoaded = true;
								saveProgress();
							}
							if (!langLoaded)
								switch (languageIndex) {
								case 0:
								case 1:
									mainFont.loadStrings("/en.dat");
									break;
								case 2:
									mainFont.loadStrings("/fr.dat");
									break;
								case 3:
									mainFont.loadStrings("/it.dat");
									break;
								case 4:
									mainFont.loadStrings("/de.dat");
									break;
								case 5:
									mainFont.loadStrings("/es.dat");
									break;
								}
							numbersFont.copyFrom(mainFont, 114);
							storyFont.copyFrom(mainFont, 113);
							break;
						case 2:
							// Entries 31 and 32 of seq.bin; only the end script's images are
							// queued for loading.
							GameScene.introScript = loadShortArray(
									"/seq.bin", 31);
							GameScene.endScript = loadShortArray(
									"/seq.bin", 32);
							startImageLoad(GameScene.endScript);
							break;
						case 4:
							soundPlayer = new SoundPlayer();
							soundPlayer.init(SoundPlayer.soundFiles.length);
							for (int i = 0; i < SoundPlayer.soundFiles.length; i++)
								soundPlayer.set(i, SoundPlayer.soundFiles[i]);
							break;
						// The next pass takes the firstFrame branch, which only runs a collection
						// and turns on the progress label.
						case 10:
							gameReady = true;
							loadingScreen = false;
							firstFrame = true;
							assetsLoaded = true;
							break;
						}
						// Still advances on steps that matched no case, which is what spaces the
						// steps apart.
						loadStep++;
					} else {
						if (firstFrame) {
							warmupFrames++;
							System.gc();
							firstFrame = false;
							showLabel = true;
						} else {
							// Latches this tick's key state so every isPressed call below sees the
							// same input.
							commitKeys();
							// While the save-failure screen is up, no scene switch, debug code or
							// update runs until it is dismissed.
							if (saveFailed) {
								if (isPressed(131088) != 0) {
									saveFailed = false;
									saveRecovered = true;
									clearSlots();
									repaintNeeded = true;
								}
							} else {
								// The swap happens before update so the new scene gets this same
								// tick.
								if (pendingScreen != null) {
									if (keepPrevious)
										keepPrevious = false;
									else
										currentScreen = null;
									currentScreen = pendingScreen;
									pendingScreen = null;
									repaintNeeded = true;
								}
								// Debug codes: key 128 starts entry, then digits are collected
								if (isPressed(128) != 0) {
									readingCode = true;
									codeValue = 0;
								} else {
									// Each digit multiplies the value by ten and adds; entry ends
									// once it reaches four digits. For 2,0,0,5 the value goes 2,
									// 20, 200, 2005 and toggles the fps display; a leading 0 just
									// needs one more digit.
									int keys;
									if (readingCode
											&& (keys = isPressed(130880)) != 0) {
										codeValue = codeValue * 10
												+ getPressedDigit();
										if (codeValue >= 1000) {
											readingCode = false;
											if (codeValue == 2005)
												showFps = !showFps;
											if (codeValue == 2006)
												showMemory = !showMemory;
											if (codeValue == 2007)
												System.gc();
											if (codeValue == 2008)
												cheatWinLevel = true;
											if (codeValue == 2009)
												cheatNoMoves = true;
											if (codeValue == 2010)
												cheatFreezeTimer = true;
											if (codeValue == 2011)
												cheatAddBonus = true;
											if (codeValue == 2012)
												GameScreen
														.addScore(10000);
											if (codeValue == 2013)
												cheatTimeUp = true;
											// Sets the best chapter and level and writes them out
											// at once.
											if (codeValue == 2014) {
												GameScreen.bestChapter = 1;
												GameScreen.bestLevelNumber = 24;
												saveProgress();
											}
											if (codeValue == 3000)
												clearPlayerName();
											if (codeValue == 2015) {
												GameScreen.timedMode = true;
												GameScreen.levelNumber = 0;
												GameScreen.chapter = 0;
											}
											if (codeValue == 2016)
												GameScreen.animated = !GameScreen.animated;
										}
									}
								}
								// Skipped while a scene is queued so the old scene never updates
								// after a switch was asked for.
								if (currentScreen != null
										&& pendingScreen == null)
									currentScreen.update();
								// When more than 1000 ms have passed, fps takes the count of ticks
								// since the window began and the count restarts.
								if (System.currentTimeMillis()
										- fpsWindowStart > 1000L) {
									fpsWindowStart = System
											.currentTimeMillis();
									fps = frameCount;
									frameCount = 0;
								} else
									frameCount++;
							}
						}
					}
					// serviceRepaints waits for paint to finish, so the frame time measured below
					// includes drawing.
					repaint();
					serviceRepaints();
				}
				long now = System.currentTimeMillis();
				long elapsed = now - loopStart;
				// The rest of the frame budget, but never under 5 ms so other threads get time.
				// With 83 ms and 60 ms spent it sleeps 23; with 100 ms spent it sleeps 5.
				int sleepTime = Math.max(5, (int) (frameTime - elapsed));
				if (sleepTime > 0)
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {
					}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Records the hide time so showNotify can shift timed sequences, saves the soft-key state,
	 * clears keys and marks the screen for a full redraw.
	 */
	protected final void hideNotify() {
		if (!canHide)
			return;
		canHide = false;
		hideTime = System.currentTimeMillis();
		hideFlag = true;
		paused = true;
		saveState();
		repaintNeeded = true;
		fullRepaint = true;
		resetKeys();
		wasHidden = true;
	}

	/**
	 * The slot items are captured on every call, but the rest runs only once until restoreState
	 * clears stateSaved. With hasSavedState set it blanks the soft keys and flags restorePending;
	 * the sound player is closed in either case.
	 */
	public static void saveState() {
		savedSlot0 = getSlotItem(0);
		savedSlot1 = getSlotItem(1);
		if (stateSaved)
			return;
		if (hasSavedState) {
			stateSaved = true;
			clearSlots();
			restorePending = true;
		}
		repaintNeeded = true;
		if (soundPlayer != null) {
			soundPlayer.close();
		}
	}

	/**
	 * Puts back the items saveState captured; when the pending action is -11, the scene keys are
	 * cleared too.
	 */
	public static void restoreState() {
		setSlotItem(savedSlot0, 0);
		setSlotItem(savedSlot1, 1);
		stateSaved = false;
		stateRestored = true;
		repaintNeeded = true;
		fullRepaint = true;
		resetKeys();
		if (GameScreen.pendingAction == -11)
			unnamed.Scene.clearKeys();
	}

	/**
	 * Only acts after a matching hideNotify.
	 */
	protected final void showNotify() {
		if (!wasHidden)
			return;
		wasHidden = false;
		paused = false;
		repaintNeeded = true;
		fullRepaint = true;
		// Time spent hidden moves the sequence start forward so it isn't counted: hidden at 10,000
		// ms and shown at 13,500 ms moves it by 3,500.
		hiddenDuration = System.currentTimeMillis() - hideTime;
		GameScene.sequenceStartTime += hiddenDuration;
		resetKeys();
		// The captured items go back and the capture is reset to -1.
		if (hasSavedState || stateSaved) {
			setSlotItem(savedSlot0, 0);
			setSlotItem(savedSlot1, 1);
			savedSlot0 = -1;
			savedSlot1 = -1;
		}
		resumeDelay = true;
		canHide = true;
	}

	/**
	 * In the centring expressions the subtraction binds before >>. For example, a 176-wide screen
	 * and a 100-wide image give x = 38.
	 */
	public final void paint(Graphics g) {
		if (!gameReady) {
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (images[88] != null) {
				g.drawImage(images[88],
						screenWidth - images[88].getWidth() >> 1,
						screenHeight - images[88].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
			}
			// A queued image list longer than 11 shows its own per-image progress; otherwise the
			// bar follows loadStep out of 11.
			if (imageIds != null && imageIds.length > 11) {
				paintLoading(g);
			} else {
				paintProgressBar(g, 11, loadStep);
			}
			return;
		}
		// Failure screen: slot 0 gets item 3 and slot 1 is emptied, then string 86 is wrapped from
		// x = width/16 to 15/16 of the width, e.g. 11 to 165 on a 176-wide screen.
		if (saveFailed) {
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			mainFont.width = screenWidth;
			setSlotItem(3, 0);
			setSlotItem(-1, 1);
			paintSlots(g);
			mainFont.width = screenWidth - (screenWidth >> 4);
			mainFont.maxLines = 10;
			mainFont.drawTitle(g, screenWidth >> 4, 20, 86, 0);
			return;
		}
		if (fullRepaint || clearPending) {
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			repaintNeeded = true;
			fullRepaint = false;
		}
		// While a scene is queued, it is drawn instead of the current one and the soft keys are
		// left alone.
		if (currentScreen != null) {
			if (pendingScreen == null) {
				currentScreen.render(g);
				if (!loadingScreen) {
					mainFont.width = screenWidth;
					paintSlots(g);
				}
			} else {
				pendingScreen.render(g);
			}
		}
		if (showFps) {
			if (lastFps != fps) {
				lastFps = fps;
				fpsText.setLength(0);
				fpsText.append(fps);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			int w = mainFont.measureWidth(fpsText);
			g.setColor(0);
			g.fillRect(0, 0, w, mainFont.lineHeight);
			mainFont.drawText(g, 0, 0, fpsText);
		}
		if (showMemory) {
			memoryText.setLength(0);
			// Free heap in kilobytes, shown right-aligned at the top.
			memoryText.append((int) (Runtime.getRuntime().freeMemory() >> 10));
			int w = mainFont.measureWidth(memoryText);
			g.setColor(0);
			g.fillRect(screenWidth - w, 0, w, mainFont.lineHeight);
			mainFont.drawText(g, screenWidth - w, 0, memoryText);
		}
		if (repaintNeeded && !loadingScreen) {
			mainFont.width = screenWidth;
			paintSlots(g);
		}
		// A clearPending frame uses up that flag and keeps repaintNeeded, so the next frame
		// redraws the soft keys once more.
		if (clearPending) {
			clearPending = false;
		} else
			repaintNeeded = false;
	}

	public static void quitApp() {
		((JewelQ23D) midlet).shutdown();
	}

	/**
	 * Takes effect at the start of the next tick in run; keep is recorded for that swap.
	 */
	public static void switchScreen(Scene scene, boolean keep) {
		keepPrevious = keep;
		pendingScreen = scene;
		System.gc();
	}

	/**
	 * Returns 0 when saving is skipped (non-campaign, disabled or demo mode "Y") or succeeds;
	 * otherwise the negative code from writeRecord.
	 */
	public static int saveProgress() {
		if (!GameScreen.campaignMode)
			return 0;
		if (!saveEnabled)
			return 0;
		try {
			String s;
			if ((s = midlet.getAppProperty("UNITYDEMOMODE")) != null)
				if (s.equals("Y"))
					return 0;
		} catch (NumberFormatException nfe) {
		}
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		int result = 0;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// The field order here must match loadProgress read for read; timedMode is written
			// twice, as a boolean and later as an int.
			dos.writeInt(soundOn ? 1 : 0);
			dos.writeInt(languageIndex);
			dos.writeInt(difficulty);
			dos.writeInt(GameScreen.levelNumber);
			dos.writeInt(GameScreen.chapter);
			dos.writeBoolean(GameScreen.timedMode);
			dos.writeInt(GameScreen.bestLevelNumber);
			dos.writeInt(GameScreen.bestChapter);
			dos.writeInt(GameScreen.score);
			dos.writeInt(GameScreen.lives);
			dos.writeInt(GameScreen.unlockMask);
			dos.writeInt(GameScreen.timedMode ? 1 : 0);
			dos.writeInt(GameScreen.bonusCount);
			for (int i = 0; i < 5; i++)
				dos.writeInt(highScores[i]);
			for (int i = 0; i < 5; i++)
				dos.writeUTF(highScoreNames[i].toString());
			dos.writeUTF(playerName.toString());
			result = writeRecord("save.dat", baos);
		} catch (IOException e) {
		} finally {
			// Each stream is closed in its own try, so a failing close does not skip the other.
			for (int i = 0; i < 2; i++)
				try {
					switch (i) {
					case 0:
						if (baos != null) {
							baos.close();
							baos = null;
						}
						break;
					case 1:
						if (dos != null) {
							dos.close();
							dos = null;
						}
						break;
					default:
						break;
					}
				} catch (IOException ignored) {
				}
		}
		return result;
	}

	/**
	 * Demo mode and a missing record both load the same fixed defaults; otherwise fields are read
	 * in saveProgress order.
	 */
	public static void loadProgress() {
		try {
			String s;
			if ((s = midlet.getAppProperty("UNITYDEMOMODE")) != null)
				if (s.equals("Y")) {
					soundOn = false;
					languageIndex = 0;
					difficulty = 4;
					GameScreen.levelNumber = 0;
					GameScreen.bestLevelNumber = 0;
					GameScreen.chapter = 0;
					GameScreen.bestChapter = 0;
					GameScreen.score = 0;
					GameScreen.nextBonusScore = 50000;
					GameScreen.lives = 5;
					GameScreen.timedMode = false;
					GameScreen.bonusCount = 0;
					return;
				}
		} catch (NumberFormatException nfe) {
		}
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = readRecord("save.dat");
			// saveFound records whether a record existed, which step 1 of loading and
			// resetDefaults check.
			if ((saveFound = (bais != null))) {
				dis = new DataInputStream(bais);
				soundOn = (dis.readInt() != 0);
				languageIndex = dis.readInt();
				difficulty = dis.readInt();
				GameScreen.levelNumber = dis.readInt();
				GameScreen.chapter = dis.readInt();
				GameScreen.timedMode = dis.readBoolean();
				GameScreen.bestLevelNumber = dis.readInt();
				GameScreen.bestChapter = dis.readInt();
				GameScreen.score = dis.readInt();
				GameScreen.lives = dis.readInt();
				// The next multiple of 50,000 above the score, derived rather than stored: score
				// 123,456 gives 123456/50000 = 2, plus 1, times 50,000 = 150,000.
				GameScreen.nextBonusScore = (GameScreen.score / 50000 + 1) * 50000;
				GameScreen.unlockMask = dis.readInt();
				// The int written later overrides the boolean read above.
				GameScreen.timedMode = (dis.readInt() != 0);
				GameScreen.bonusCount = dis.readInt();
				for (int i = 0; i < 5; i++)
					highScores[i] = dis.readInt();
				for (int i = 0; i < 5; i++) {
					highScoreNames[i].setLength(0);
					highScoreNames[i].append(dis.readUTF());
				}
				playerName.setLength(0);
				playerName.append(dis.readUTF());
			} else {
				soundOn = false;
				languageIndex = 0;
				difficulty = 4;
				GameScreen.levelNumber = 0;
				GameScreen.bestLevelNumber = 0;
				GameScreen.chapter = 0;
				GameScreen.bestChapter = 0;
				GameScreen.score = 0;
				GameScreen.nextBonusScore = 50000;
				GameScreen.lives = 5;
				GameScreen.timedMode = false;
				GameScreen.bonusCount = 0;
			}
		} catch (IOException e) {
		} finally {
			for (int i = 0; i < 2; i++)
				try {
					switch (i) {
					case 0:
						if (bais != null) {
							bais.close();
							bais = null;
						}
						break;
					case 1:
						if (dis != null) {
							dis.close();
							dis = null;
						}
						break;
					default:
						break;
					}
				} catch (IOException ignored) {
				}
		}
	}

	/**
	 * Opens the store, creating it if absent, and reads record 1. If the store did not open,
	 * getRecord is reached on a null reference and caught like any other failure; every failure,
	 * including a failed close, returns null.
	 */
	public static ByteArrayInputStream readRecord(String rms) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rms, true);
		} catch (RecordStoreException e) {
		}
		ByteArrayInputStream bais = null;
		boolean success = false;
		try {
			bais = new ByteArrayInputStream(rs.getRecord(1));
			success = true;
		} catch (RecordStoreException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e2) {
				success = false;
			}
		}
		if (success)
			return bais;
		return null;
	}

	/**
	 * Overwrites record 1; a new store has no record 1, so the InvalidRecordIDException path adds
	 * one and expects it to get id 1. Returns 0 on success, -3 when the store is full, -1 or -2 on
	 * other errors.
	 */
	public static int writeRecord(String rms, ByteArrayOutputStream baos) {
		int result = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(rms, true);
			rs.setRecord(1, baos.toByteArray(), 0, baos.size());
			result = 0;
		} catch (InvalidRecordIDException e) {
			try {
				int r = rs.addRecord(baos.toByteArray(), 0, baos.size());
				if (r != 1)
					result = -1;
				else
					result = 0;
			} catch (RecordStoreFullException re) {
				result = -3;
			} catch (Exception re) {
				result = -2;
			}
		} catch (RecordStoreFullException e) {
			result = -3;
		} catch (Exception e) {
			result = -1;
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception re) {
				}
		}
		System.gc();
		// Any failure before the first dismissal raises the failure screen that run and paint
		// handle.
		if (result != 0 && !saveRecovered) {
			setSlotItem(3, 0);
			saveFailed = true;
		}
		return result;
	}

	/**
	 * Joins byte pairs low byte first: bytes 0x34 then 0x12 give 0x1234. An odd last byte is
	 * dropped.
	 */
	public static short[] loadShortArray(String path, int entryIndex) {
		byte[] data = readResourceBytes(path, entryIndex);
		short[] result = new short[data.length >> 1];
		for (int i = 0; i < result.length; i++)
			result[i] = (short) (data[i << 1] & 0xFF | (data[(i << 1) + 1] & 0xFF) << 8);
		return result;
	}

	private static byte[] readResourceBytes(String path, int entryIndex) {
		byte[] buf = new byte[4096];
		int remaining;
		InputStream in = null;
		byte[] data;
		try {
			in = midlet.getClass().getResourceAsStream(path);
			// Skip to this entry's header value, then skip the number of bytes it gives
			remaining = 4 + (entryIndex << 2);
			while (remaining > 0) {
				int chunk = (remaining < buf.length) ? remaining : buf.length;
				int read = in.read(buf, 0, chunk);
				remaining -= read;
			}
			remaining = ((in.read() & 0xFF) << 24)
					| ((in.read() & 0xFF) << 16)
					| ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
			while (remaining > 0) {
				int chunk = (remaining < buf.length) ? remaining : buf.length;
				int read = in.read(buf, 0, chunk);
				remaining -= read;
			}
			int dataLength = ((in.read() & 0xFF) << 24)
					| ((in.read() & 0xFF) << 16)
					| ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
			data = new byte[dataLength];
			int filled = 0;
			int read = 1;
			while (filled < data.length && read > 0) {
				read = in.read(data, filled, data.length - filled);
				filled += read;
			}
			System.gc();
		} catch (Exception e) {
			data = null;
			System.gc();
		} finally {
			try {
				if (in != null) {
					in.close();
					System.gc();
				}
			} catch (IOException ignored) {
			}
		}
		return data;
	}

	/**
	 * Returns null when there is no name record.
	 */
	public static StringBuffer readPlayerName() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		StringBuffer name = null;
		try {
			bais = readRecord("pcsname");
			if (bais != null) {
				dis = new DataInputStream(bais);
				name = new StringBuffer();
				name.append(dis.readUTF());
			}
		} catch (IOException e) {
		} finally {
			for (int i = 0; i < 2; i++)
				try {
					switch (i) {
					case 0:
						if (bais != null) {
							bais.close();
							bais = null;
						}
						break;
					case 1:
						if (dis != null) {
							dis.close();
							dis = null;
						}
						break;
					default:
						break;
					}
				} catch (IOException ignored) {
				}
		}
		return name;
	}

	/**
	 * Reached through debug code 3000; replaces the stored name record with a blank name.
	 */
	private static void clearPlayerName() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream(30);
			dos = new DataOutputStream(baos);
			dos.writeUTF("");
			writeRecord("pcsname", baos);
		} catch (IOException e) {
		} finally {
			for (int i = 0; i < 2; i++)
				try {
					switch (i) {
					case 0:
						if (baos != null) {
							baos.close();
							baos = null;
						}
						break;
					case 1:
						if (dos != null) {
							dos.close();
							dos = null;
						}
						break;
					default:
						break;
					}
				} catch (IOException ignored) {
				}
		}
	}

	public static void savePlayerName(StringBuffer name) {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream(30);
			dos = new DataOutputStream(baos);
			// With a null name, the record is written with no bytes at all.
			if (name != null)
				dos.writeUTF(name.toString());
			writeRecord("pcsname", baos);
		} catch (IOException e) {
		} finally {
			for (int i = 0; i < 2; i++)
				try {
					switch (i) {
					case 0:
						if (baos != null) {
							baos.close();
							baos = null;
						}
						break;
					case 1:
						if (dos != null) {
							dos.close();
							dos = null;
						}
						break;
					default:
						break;
					}
				} catch (IOException ignored) {
				}
		}
	}

	/**
	 * Runs at most once, and never when a save record was found; it seeds the table from 10,000
	 * down to 1,000 with names from strings 103 to 107 and the player name from string 144.
	 */
	public static void resetDefaults() {
		if (saveFound || defaultsSet) {
			defaultsSet = true;
			return;
		}
		GameScreen.lives = 3;
		GameScreen.score = 0;
		GameScreen.nextBonusScore = 50000;
		highScores[0] = 10000;
		highScores[1] = 8000;
		highScores[2] = 5000;
		highScores[3] = 2000;
		highScores[4] = 1000;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 15; j++)
				highScoreNames[i].setLength(0);
		highScoreNames[0].append(mainFont.getString(103));
		highScoreNames[1].append(mainFont.getString(104));
		highScoreNames[2].append(mainFont.getString(105));
		highScoreNames[3].append(mainFont.getString(106));
		highScoreNames[4].append(mainFont.getString(107));
		playerName.setLength(0);
		playerName.append(mainFont.getString(144));
		defaultsSet = true;
	}

	public static void showText(int x, int y, int w, int h, StringBuffer text,
			boolean skip, boolean cursor, boolean select) {
		layoutText(mainFont, x, y, w, h, text, false, cursor, select, 4);
	}

	public static void showTextWithFont(WrappedFont font, int x, int y, int w,
			int h, StringBuffer text, boolean skip, boolean cursor,
			boolean select) {
		layoutText(font, 30, 30, w, h, text, false, false, true, 4);
	}

	public static void showTextAligned(int x, int y, int w, int h,
			StringBuffer text, boolean skip, boolean cursor, boolean select,
			int align) {
		layoutText(mainFont, x, y, w, h, text, skip, cursor, select, align);
	}

	/**
	 * Stores the box geometry and options, works out how many lines fit and whether the text needs
	 * more than one page, and sets the soft-key items; handleTextInput and paintText then rely on
	 * these statics.
	 */
	private static void layoutText(WrappedFont font, int x, int y, int w, int h,
			StringBuffer text, boolean skip, boolean cursor, boolean select,
			int align) {
		activeFont = font;
		if (text != menuText) {
			menuText.setLength(0);
			menuText.append(text.toString());
		}
		scrollPosition = 0;
		pageIndex = 0;
		textAlignment = align;
		showCursor = cursor;
		allowSelect = select;
		allowSkip = skip;
		boxX = x;
		boxY = y;
		boxWidth = w;
		boxHeight = h;
		// Only the local flag changes, so the cursor item is not put in slot 1 below but
		// showCursor keeps the caller's value.
		if (allowSkip)
			cursor = false;
		textLeft = x + padding;
		textRight = x + w - padding;
		// width here holds the absolute right edge of the text, not a span.
		activeFont.width = textRight;
		// E.g. h = 100, padding 6 and line height 12 give 88 / 12 = 7 lines, and textTop = y +
		// (100 - 84) / 2 = y + 8 centres them.
		linesPerPage = (h - (padding << 1)) / activeFont.lineHeight;
		textTop = y + ((h - linesPerPage * activeFont.lineHeight) >> 1);
		activeFont.maxLines = linesPerPage;
		// -1 for the start of page 1 means all the text fits on page 0, so the box opens on its
		// last page.
		if (activeFont.findLineEnd(textLeft, menuText, pageIndex + 1) == -1)
			pageState = 1;
		else
			pageState = 0;
		setSlotItem(-1, 1);
		if (GameScreen.state == -1)
			setSlotItem(-1, 0);
		if (stateSaved)
			setSlotItem(-1, 0);
		// Slot 0 shows item 47 while pages remain or item 3 on the last page, but only when
		// selection is allowed, GameScreen.state is -1 and no state is saved; slot 1 shows item
		// 145 while skipping is possible.
		if (pageState == 0) {
			if (allowSelect && GameScreen.state == -1 && !stateSaved)
				setSlotItem(47, 0);
			if (allowSkip)
				setSlotItem(145, 1);
		} else {
			allowSkip = false;
			if (allowSelect && GameScreen.state == -1 && !stateSaved)
				setSlotItem(3, 0);
		}
		if (cursor)
			setSlotItem(0, 1);
		repaintNeeded = true;
	}

	public static void refreshText() {
		handleTextInput(true, true);
	}

	/**
	 * Handles three cases: advance a page, close the box on the last page, or go back a page.
	 * pageTurnedBack and pageTurnedForward are reset on every call and report page changes only
	 * when GameScreen.state is -1.
	 */
	public static void handleTextInput(boolean leftInput, boolean okInput) {
		pageTurnedBack = false;
		pageTurnedForward = false;
		// The font width and line count are set again on every call because other drawing may have
		// changed them on the shared font.
		activeFont.setVariable(4, gameVersion);
		activeFont.width = textRight;
		activeFont.maxLines = linesPerPage;
		if ((GameScreen.state == -1
				&& (((leftInput && isPressed(131072) != 0)
						|| (okInput && isPressed(16) != 0) || isPressed(2) != 0) && pageState != 1))
				|| ((GameScreen.state != -1 || stateSaved)
						&& isPressed(2) != 0 && pageState != 1)) {
			repaintNeeded = true;
			if (GameScreen.state == -1)
				pageTurnedForward = true;
			pageIndex++;
			// The new page start comes from counting lines again from the beginning of the text
			// for the new page index.
			scrollPosition = activeFont.findLineEnd(textLeft, menuText,
					pageIndex);
			if (activeFont.findLineEnd(textLeft, menuText, pageIndex + 1) == -1) {
				pageState = 1;
				if (leftInput && GameScreen.state == -1 && !stateSaved)
					setSlotItem(3, 0);
				if (allowSkip)
					setSlotItem(-1, 1);
			} else {
				pageState = 0;
				if (leftInput && GameScreen.state == -1 && !stateSaved)
					setSlotItem(47, 0);
				if (allowSkip)
					setSlotItem(145, 1);
			}
		} else if ((isPressed(131088) != 0 && pageState == 1)
				|| (allowSkip && pageState != 1 && isPressed(262144) != 0)) {
			// With event code 6 the close input is ignored and the box stays on its last page.
			if (GameScene.eventCode != 6)
				pageState = 2;
		} else if (isPressed(1) != 0 && pageIndex > 0) {
			repaintNeeded = true;
			pageState = 0;
			if (leftInput && GameScreen.state == -1 && !stateSaved)
				setSlotItem(47, 0);
			if (allowSkip)
				setSlotItem(145, 1);
			if (GameScreen.state == -1)
				pageTurnedBack = true;
			pageIndex--;
			scrollPosition = activeFont.findLineEnd(textLeft, menuText,
					pageIndex);
		}
	}

	/**
	 * Width and alignment on the shared font are saved and restored around the draw; maxLines
	 * stays at linesPerPage.
	 */
	public static void paintText(Graphics g) {
		int savedWidth = activeFont.width;
		int savedAlign = activeFont.alignment;
		activeFont.alignment = textAlignment;
		activeFont.width = textRight;
		activeFont.maxLines = linesPerPage;
		g.setClip(0, 0, screenWidth, screenHeight);
		int x = textLeft;
		// With alignment bit 1 set, drawing starts at the middle of the text area, e.g. left 10
		// and right 166 give x = 88.
		if ((activeFont.alignment & 0x1) != 0)
			x += textRight - textLeft >> 1;
		activeFont.drawTextAt(g, x, textTop, menuText, scrollPosition);
		// The down arrow sits just below the last line whenever pages remain; the up arrow shows
		// above the text once past page 0.
		if (pageState != 1 && images[downArrowIndex] != null) {
			g.drawImage(images[downArrowIndex], textRight + padding
					- images[downArrowIndex].getWidth(), textTop
					+ activeFont.lineHeight * linesPerPage, Graphics.LEFT | Graphics.TOP);
		}
		if (pageIndex > 0 && images[upArrowIndex] != null) {
			g.drawImage(images[upArrowIndex], textRight + padding
					- images[upArrowIndex].getWidth(), textTop - padding, Graphics.LEFT | Graphics.TOP);
		}
		activeFont.width = savedWidth;
		activeFont.alignment = savedAlign;
	}

	/**
	 * Loads an image only if its slot is empty; a failure is swallowed and the slot stays null.
	 */
	public static void loadImage(int index) {
		try {
			if (images[index] == null)
				images[index] = createImage(index);
		} catch (Exception e) {
		}
	}

	/**
	 * Only queues the list; loadNextImage does the work on later frames.
	 */
	public static void startImageLoad(short[] indices) {
		imageIds = indices;
		loaded = false;
		loadIndex = 0;
		loading = true;
	}

	public static boolean imagesReady(short[] indices) {
		for (int i = 0; i < indices.length; i++)
			if (images[indices[i]] == null)
				return false;
		return true;
	}

	/**
	 * Clears every slot not listed in keep, apart from slot 88, then asks for a collection to free
	 * the memory.
	 */
	public static void unloadImages(short[] keep) {
		for (int i = images.length - 1; i >= 0; i--) {
			boolean keepThis = false;
			for (int j = 0; j < keep.length; j++)
				if (keep[j] == i)
					keepThis = true;
			if (!keepThis && i != 88)
				images[i] = null;
		}
		System.gc();
	}

	public static void loadNextImage() {
		if (imageIds == null)
			return;
		if (loading)
			try {
				// On the loading screen, one image per call so the bar advances each frame;
				// otherwise all missing images load in this one call.
				if (loadingScreen) {
					if (images[imageIds[loadIndex]] == null)
						loadImage(imageIds[loadIndex]);
					loadIndex++;
					if (loadIndex >= imageIds.length) {
						loading = false;
						loaded = true;
						loadingScreen = false;
					}
				} else {
					for (int i = 0; i < imageIds.length; i++)
						if (images[imageIds[i]] == null)
							loadImage(imageIds[i]);
					loading = false;
					loaded = true;
				}
			} catch (Exception e) {
				loading = false;
				loaded = false;
			}
	}

	public static void paintLoading(Graphics g) {
		if (!loadingScreen)
			return;
		// The soft keys are emptied so no menu items show while loading.
		if (getSlotItem(0) != -1 || getSlotItem(1) != -1)
			clearSlots();
		if (images[88] != null) {
			g.drawImage(images[88], screenWidth - images[88].getWidth() >> 1,
					screenHeight - images[88].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
		}
		paintProgressBar(g, imageIds.length, loadIndex);
	}

	private static void paintProgressBar(Graphics g, int total, int current) {
		int y = screenHeight - 15;
		// The bar is 100 px wide and centred; width = current * 100 / total, e.g. 3 of 11 gives 27
		// px.
		int x = screenWidth - 100 >> 1;
		int width = current * 100 / total;
		g.setColor(0);
		g.fillRect(x - 2, y, 103, 6);
		g.setColor(progressColor);
		g.drawRect(x - 2, y, 103, 6);
		if (mainFont != null && showLabel)
			mainFont.drawString(g, (screenWidth >> 1)
					- (mainFont.measureString(117) >> 1), y
					- mainFont.lineHeight - 1, 117);
		// Each column's colour grows with its x position, each component capped at 255.
		for (int i = x; i < x + width; i++) {
			g.setColor(Math.min(i + 100, 255), Math.min(i + 21, 255),
					Math.min(i + 15, 255));
			g.drawLine(i, y + 2, i, y + 4);
		}
	}

	/**
	 * Tries the path table first, then the same index in the packed /img.bin resource; returns
	 * null if both fail.
	 */
	private static Image createImage(int index) {
		try {
			return Image.createImage(ImagePaths.imagePaths[index]);
		} catch (Exception e) {
			try {
				byte[] data = readResourceBytes("/img.bin", index);
				return Image.createImage(data, 0, data.length);
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/**
	 * Forced dimensions keep their property value when the screen size changes.
	 */
	protected final void sizeChanged(int w, int h) {
		if (!widthForced)
			screenWidth = w;
		if (!heightForced)
			screenHeight = h;
	}

	static {
		random = new Random();
		showFps = false;
		gameReady = false;
		playerName = new StringBuffer();
		hideTime = 0L;
		hideFlag = false;
		assetsLoaded = false;
		showLabel = false;
		pageTurnedBack = false;
		pageTurnedForward = false;
		unusedTick = 0;
		unusedFlag = false;
		cheatWinLevel = false;
		cheatNoMoves = false;
		cheatFreezeTimer = false;
		cheatAddBonus = false;
		cheatTimeUp = false;
		highScoreNames = new StringBuffer[5];
		highScores = new int[5];
		pauseRequested = false;
		difficulty = 4;
		languageIndex = 1;
		menuText = new StringBuffer();
		textAlignment = 4;
		padding = 6;
		downArrowIndex = 56;
		upArrowIndex = 46;
		allowSkip = false;
		showCursor = false;
		allowSelect = false;
		boxX = -1;
		boxY = -1;
		boxWidth = -1;
		boxHeight = -1;
		images = new Image[91];
		loading = false;
		loaded = false;
		imageIds = null;
		progressColor = 13408614;
		loadingScreen = false;
	}
}
