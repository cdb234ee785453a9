package com.ixtatec.jewel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every resource the game reads, loaded through the code that reads it.
 */
public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitForSequence(4);
    }

    /**
     * Menus have their entries, lead to sequences that exist, and show loaded images; the image
     * lists name loadable images.
     */
    @Test
    public void seqBin() {
        for (int id = 0; id < 31; id++) {
            short[] menu = GameCanvas.loadShortArray("/seq.bin", id);
            assertEquals(id, menu[0]);
            assertEquals(7 + 4 * menu[5], menu.length);
            assertTrue(menu[5] > 0);
            for (int entry = 7; entry < menu.length; entry += 4) {
                if (menu[entry + 1] == 0) {
                    assertEquals(menu[entry + 2], GameCanvas.loadShortArray("/seq.bin", menu[entry + 2])[0]);
                }
            }
        }
        for (int id = 31; id < 34; id++) {
            short[] images = GameCanvas.loadShortArray("/seq.bin", id);
            for (int i = 0; i < images.length; i++) {
                GameCanvas.loadImage(images[i]);
            }
            assertTrue(GameCanvas.imagesReady(images));
        }
    }

    @Test
    public void everyImage() {
        for (int i = 0; i < ImagePaths.imagePaths.length - 1; i++) {
            GameCanvas.loadImage(i);
            assertNotNull(ImagePaths.imagePaths[i], GameCanvas.images[i]);
        }
    }

    /**
     * Each language has every string the code uses; the countdown's holds the 10 it replaces.
     */
    @Test
    public void stringTables() {
        String[] languages = {"/en.dat", "/fr.dat", "/it.dat", "/de.dat", "/es.dat"};
        WrappedFont font = new WrappedFont(54, "/mainfont.font");
        for (int i = 0; i < languages.length; i++) {
            font.loadStrings(languages[i]);
            assertTrue(font.getString(219).length() > 0);
            assertTrue(font.getString(140).indexOf("10") >= 0);
        }
    }

    /**
     * Text drawn from a buffer shows its variables' values, as the same text written out does.
     */
    @Test
    public void drawnTextShowsItsVariables() {
        WrappedFont font = new WrappedFont(54, "/mainfont.font");
        font.copyFrom(GameCanvas.mainFont, 113);
        font.setVariable(4, "1.0.0");
        assertArrayEquals(drawn(font, "1.0.0"), drawn(font, "\u0001\u0004"));
    }

    private static int[] drawn(WrappedFont font, String text) {
        Image image = Image.createImage(100, 20);
        Graphics g = image.getGraphics();
        // Black, as the glyphs of the blank font are white.
        g.fillRect(0, 0, 100, 20);
        font.drawText(g, 0, 0, new StringBuffer(text));
        int[] pixels = new int[100 * 20];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 20);
        return pixels;
    }

    /**
     * Each font has a glyph for every character of its glyph string, inside its image.
     */
    @Test
    public void fonts() throws Exception {
        String[] paths = {"/mainfont.font", "/numbers.font", "/storyFont.font", "/font_level.font"};
        int[] images = {54, 62, 82, 25};
        int[] glyphStrings = {113, 114, 113, 114};
        for (int i = 0; i < paths.length; i++) {
            WrappedFont font = new WrappedFont(images[i], paths[i]);
            font.copyFrom(GameCanvas.mainFont, glyphStrings[i]);
            short[] offsetsY = (short[]) Emulator.get(WrappedFont.class, "glyphOffsetY", font);
            int glyphs = GameCanvas.mainFont.getString(glyphStrings[i]).length();
            assertEquals(glyphs + 5, offsetsY.length);
            assertTrue(offsetsY[glyphs - 1] + font.lineHeight <= GameCanvas.images[images[i]].getHeight());
            StringBuffer text = new StringBuffer(GameCanvas.mainFont.getString(glyphStrings[i]));
            assertTrue(font.measureWidth(text) > glyphs);
        }
    }
}
