/*
 * Scene contract: update advances its state and render draws it.
 */
package com.ixtatec.jewel;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    void update();

    void render(Graphics graphics);
}
