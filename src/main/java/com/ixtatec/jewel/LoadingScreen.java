/*
 * Builds and draws a lazily created singleton loading screen: the current page's level image above
 * a chapter-level label. prepare loads the image and a font that shares the main font's strings,
 * composes the label from GameScreen's chapter and level state, and precomputes positions before
 * setting ready. paint relies on prepare having run. release clears ready, drops the image and
 * font, and requests garbage collection.
 */
package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
	
	private static LoadingScreen instance = null;
	private WrappedFont font;
	private StringBuffer text;
	private int imageX;
	private int imageY;
	private int labelX;
	private int labelY;
	public static boolean ready = false;
	private int imageId;
	
	private LoadingScreen() {
		
	}
	
	public static LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
		}
		return instance;
	}
	
	public final void prepare() {
		imageId = GameScreen.levelImageIds[(GameScreen.pageIndex)];
		GameCanvas.loadImage(imageId);
		font = new WrappedFont(25, "/font_level.font");
		font.copyFrom(GameCanvas.mainFont, 114);
		text = new StringBuffer();
		boolean chapterEnd = false;
		// At a chapter end (untimed level index 25 or more, timed 5 or more) in chapter 0, the
		// label jumps to the next chapter's first level, e.g. "2-1"; otherwise chapter 1, level 3
		// gives "2-4".
		if((!GameScreen.timedMode && (GameScreen.levelNumber >= 25)) || (GameScreen.timedMode && (GameScreen.levelNumber >= 5))){
			chapterEnd = true;
		}
		if(chapterEnd && GameScreen.chapter < 1){
			text.append(GameScreen.chapter + 2);
		}
		else {
			text.append(GameScreen.chapter + 1);
		}
		text.append("-");
		if(chapterEnd && GameScreen.chapter < 1){
			text.append(1);
		}
		else {
			text.append(GameScreen.levelNumber + 1);
		}
		int imgW = GameCanvas.images[imageId].getWidth();
		int imgH = GameCanvas.images[imageId].getHeight();
		imageX = (GameCanvas.screenWidth - imgW) >> 1;
		// The image sits a quarter of the free height down: screen 320, image 100 gives y 55.
		imageY = (GameCanvas.screenHeight - imgH) >> 2;
		labelX = (GameCanvas.screenWidth - font.measureWidth(text)) >> 1;
		labelY = (GameCanvas.screenHeight >> 1) + font.lineHeight;
		ready = true;
	}
	
	public final void release() {
		ready = false;
		GameCanvas.images[imageId] = null;
		font = null;
		System.gc();
		try {
			Thread.sleep(10);
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * The level image, with the chapter and level number below it.
	 */
	public final void paint(Graphics g){
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(GameCanvas.images[imageId], imageX, imageY, Graphics.LEFT | Graphics.TOP);
		font.drawText(g, labelX, labelY, text);
	}

}
