/*
 * Runs a singleton splash screen. The constructor loads image 34 and starts a timer. update
 * advances frames and clears running once they run out. paint fills the frame's colour and centres
 * its image.
 */
package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
	public static boolean running = true;
	private long startTime;
	private int frameIndex = 0;
	private static SplashScreen instance;
	// pairs of image id and background colour
	private static int[] frames = new int[] { 34, 0x00ffffff };

	private SplashScreen() {
		GameCanvas.loadImage(34);
		this.startTime = System.currentTimeMillis();
	}

	public static SplashScreen getInstance() {
		if (instance == null)
			return instance = new SplashScreen();
		return instance;
	}

	public final void update() {

		// Advances on a nonzero isPressed(-1) result or after 2000 ms.
		if (InputCanvas.isPressed(-1) != 0
				|| (System.currentTimeMillis() - this.startTime) >= 2000) {
			this.frameIndex++;
			// frames holds pairs, so the frame count is half its length; with one pair, the first
			// advance ends the splash.
			if (this.frameIndex >= (frames.length >> 1)) {
				running = false;
				// Drops the splash image loaded in the constructor.
				GameCanvas.images[34] = null;
				return;
			}
			// Restarts the timer so each frame gets its own two seconds.
			this.startTime = System.currentTimeMillis();
		}
	}

	public final void paint(Graphics g) {
		g.setColor(frames[(this.frameIndex << 1) + 1]);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Image splashImg = GameCanvas.images[frames[this.frameIndex << 1]];
		g.drawImage(
				splashImg,
				((GameCanvas.screenWidth - splashImg.getWidth()) >> 1),
				((GameCanvas.screenHeight - splashImg.getHeight()) >> 1),
				Graphics.LEFT | Graphics.TOP);
	}
}
