package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
	
	private static LoadingScreen instance = null;
	private WrappedFont font;
	private StringBuffer text;
	private int textX;
	private int textY;
	private int barX;
	private int barY;
	public static boolean ready = false;
	private int levelIndex;
	
	private LoadingScreen() {
		
	}
	
	public static LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
		}
		return instance;
	}
	
	public final void prepare() {
		levelIndex = GameScreen.levelImageIds[(GameScreen.pageIndex)];
		GameCanvas.loadImage(levelIndex);
		font = new WrappedFont(25, "/font_level.font");
		// This font only loads glyph metrics; copyFrom shares the main font's string table and
		// maps glyphs through string 114.
		font.copyFrom(GameCanvas.mainFont, 114);
		text = new StringBuffer();
		boolean _10k = false;
		if((!GameScreen.timedMode && (GameScreen.levelNumber >= 25)) || (GameScreen.timedMode && (GameScreen.levelNumber >= 5))){
			_10k = true;
		}
		// In chapter 0, past level index 25 (untimed) or 5 (timed), the label shows the next
		// chapter's first level. For example, chapter 0 with levelNumber 25 untimed shows "2-1",
		// not "1-26".
		if(_10k && GameScreen.chapter < 1){
			text.append(GameScreen.chapter + 2);
		}
		else {
			text.append(GameScreen.chapter + 1);
		}
		text.append("-");
		if(_10k && GameScreen.chapter < 1){
			text.append(1);
		}
		else {
			text.append(GameScreen.levelNumber + 1);
		}
		int imgW = GameCanvas.images[levelIndex].getWidth();
		int imgH = GameCanvas.images[levelIndex].getHeight();
		textX = (GameCanvas.screenWidth - imgW) >> 1;
		textY = (GameCanvas.screenHeight - imgH) >> 2;
		// Centres the level label horizontally, one line below mid-screen.
		barX = (GameCanvas.screenWidth - font.measureWidth(text)) >> 1;
		barY = (GameCanvas.screenHeight >> 1) + font.lineHeight;
		ready = true;
	}
	
	public final void release() {
		ready = false;
		GameCanvas.images[levelIndex] = null;
		font = null;
		System.gc();
		try {
			Thread.currentThread();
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
		g.drawImage(GameCanvas.images[levelIndex], textX, textY, Graphics.LEFT | Graphics.TOP);
		font.drawText(g, barX, barY, text);
	}

}
