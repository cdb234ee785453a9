/*
 * A full-screen canvas base that turns key events into bit masks and draws two soft-key slots in
 * the bottom corners. keyPressed and keyReleased only OR bits into pending masks. commitKeys folds
 * those into a held mask and a pressed mask, which isHeld, isPressed and getPressedDigit read.
 * setSlotItem picks an image and computes clip and draw positions for slot 0 (bottom left) or slot
 * 1 (bottom right), and paintSlots draws them, or mainFont text for the id. All state is static,
 * so it is shared by every instance.
 */
package com.ixtatec.jewel;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class InputCanvas extends Canvas {
    /**
     * Collects bits between commits and is cleared by commitKeys and resetKeys.
     */
    private static int pendingPressed;
    /**
     * Level state: a bit stays set from the commit after its press until the commit after its
     * release.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int pendingReleased;
    private static int primaryItem = -1;
    private static int secondaryItem = -1;
    private static Image secondaryImage;
    private static Image primaryImage;
    /**
     * Scratch values that setSlotItem copies into the primary or secondary fields; ids that skip
     * layout keep whatever the previous call left.
     */
    private static Image currentImage;
    private static int anchorOffsetX;
    private static int anchorOffsetY;
    private static int currentWidth;
    private static int currentHeight;
    private static int clipOffsetX;
    private static int clipOffsetY;
    public static int primaryX;
    public static int primaryY;
    public static int primaryClipX;
    public static int primaryClipY;
    private static int primaryClipWidth;
    private static int primaryClipHeight;
    private static int secondaryX;
    private static int secondaryY;
    private static int secondaryClipX;
    private static int secondaryClipY;
    private static int secondaryClipWidth;
    private static int secondaryClipHeight;
    public static boolean inputEnabled;

    public InputCanvas() {
        setFullScreenMode(true);
    }

    public static final void commitKeys() {
        // pressedKeys is replaced on each call, so a press stays visible to isPressed only until
        // the next commitKeys; LevelSelector calls this right after acting, to consume the input.
        pressedKeys = pendingPressed;
        // A release wins over a press in the same frame. Example: held 0, pressed 4, released 4
        // gives pressedKeys 4 but heldKeys 0, a one-frame tap.
        heldKeys = (heldKeys | pendingPressed) & ~pendingReleased;
        pendingReleased = 0;
        pendingPressed = 0;
    }

    public static final int isHeld(int keyMask) {
        // Returns the masked bits rather than a boolean, so callers test != 0; a mask with several
        // bits counts if any of them is held.
        return heldKeys & keyMask;
    }

    public static final int isPressed(int keyMask) {
        return pressedKeys & keyMask;
    }

    // Key bits are collected here and applied on the next commitKeys().
    @Override // javax.microedition.lcdui.Canvas
    protected void keyPressed(int keyCode) {
        // Some keys share low bits: NUM2 and -1 both set 1, -2 and NUM8 set 2, NUM4 and -3 set 4,
        // NUM6 and -4 set 8, and NUM5 and -5 set 16, while each key keeps its own high bit. A
        // query on a low bit, such as isHeld(8), matches either key.
        switch (keyCode) {
            case -8:
                pendingPressed |= 262144;
                return;
            case Canvas.KEY_NUM0 /* 48 */:
                pendingPressed |= 64;
                return;
            case Canvas.KEY_NUM1 /* 49 */:
                pendingPressed |= 256;
                return;
            case Canvas.KEY_NUM2 /* 50 */:
                pendingPressed |= 513;
                return;
            case Canvas.KEY_NUM3 /* 51 */:
                pendingPressed |= 1024;
                return;
            case Canvas.KEY_NUM4 /* 52 */:
                pendingPressed |= 2052;
                return;
            case Canvas.KEY_NUM5 /* 53 */:
                pendingPressed |= 4112;
                return;
            case Canvas.KEY_NUM6 /* 54 */:
                pendingPressed |= 8200;
                return;
            case Canvas.KEY_NUM7 /* 55 */:
                pendingPressed |= 16384;
                return;
            case Canvas.KEY_NUM8 /* 56 */:
                pendingPressed |= 32770;
                return;
            case Canvas.KEY_NUM9 /* 57 */:
                pendingPressed |= 65536;
                return;
            case Canvas.KEY_POUND /* 35 */:
                pendingPressed |= 128;
                return;
            case Canvas.KEY_STAR /* 42 */:
                pendingPressed |= 32;
                return;
            // Codes 6 and -6 share bit 131072, and 7, -7 and -8 all share 262144, so callers
            // cannot tell these keys apart.
            case 6:
                pendingPressed |= 131072;
                return;
            case 7:
                pendingPressed |= 262144;
                return;
            default:
                if (keyCode == -1) {
                    pendingPressed |= 1048577;
                    return;
                }
                if (keyCode == -2) {
                    pendingPressed |= 2097154;
                    return;
                }
                if (keyCode == -3) {
                    pendingPressed |= 4194308;
                    return;
                }
                if (keyCode == -4) {
                    pendingPressed |= 8388616;
                    return;
                }
                if (keyCode == -5) {
                    pendingPressed |= 268435472;
                    return;
                } else if (keyCode == -6) {
                    pendingPressed |= 131072;
                    return;
                } else if (keyCode == -7) {
                    pendingPressed |= 262144;
                    return;
                } else {
                    return;
                }
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    protected void keyReleased(int keyCode) {
        // Must use the same masks as keyPressed so that a release clears the bits its press set; a
        // bit missing here stays held until resetKeys. Because low bits are shared, releasing NUM2
        // also clears bit 1 even while -1 is down.
        switch (keyCode) {
            case -8:
                pendingReleased |= 262144;
                return;
            case Canvas.KEY_NUM0 /* 48 */:
                pendingReleased |= 64;
                return;
            case Canvas.KEY_NUM1 /* 49 */:
                pendingReleased |= 256;
                return;
            case Canvas.KEY_NUM2 /* 50 */:
                pendingReleased |= 513;
                return;
            case Canvas.KEY_NUM3 /* 51 */:
                pendingReleased |= 1024;
                return;
            case Canvas.KEY_NUM4 /* 52 */:
                pendingReleased |= 2052;
                return;
            case Canvas.KEY_NUM5 /* 53 */:
                pendingReleased |= 4112;
                return;
            case Canvas.KEY_NUM6 /* 54 */:
                pendingReleased |= 8200;
                return;
            case Canvas.KEY_NUM7 /* 55 */:
                pendingReleased |= 16384;
                return;
            case Canvas.KEY_NUM8 /* 56 */:
                pendingReleased |= 32770;
                return;
            case Canvas.KEY_NUM9 /* 57 */:
                pendingReleased |= 65536;
                return;
            case Canvas.KEY_POUND /* 35 */:
                pendingReleased |= 128;
                return;
            case Canvas.KEY_STAR /* 42 */:
                pendingReleased |= 32;
                return;
            case 6:
                pendingReleased |= 131072;
                return;
            case 7:
                pendingReleased |= 262144;
                return;
            default:
                if (keyCode == -1) {
                    pendingReleased |= 1048577;
                    return;
                }
                if (keyCode == -2) {
                    pendingReleased |= 2097154;
                    return;
                }
                if (keyCode == -3) {
                    pendingReleased |= 4194308;
                    return;
                }
                if (keyCode == -4) {
                    pendingReleased |= 8388616;
                    return;
                }
                if (keyCode == -5) {
                    pendingReleased |= 268435472;
                    return;
                } else if (keyCode == -6) {
                    pendingReleased |= 131072;
                    return;
                } else if (keyCode == -7) {
                    pendingReleased |= 262144;
                    return;
                } else {
                    return;
                }
        }
    }

    public static void resetKeys() {
        // Also drops events not yet committed, so a key still physically down reads as released
        // until it is pressed again.
        pendingPressed = 0;
        heldKeys = 0;
        pressedKeys = 0;
        pendingReleased = 0;
    }

    public static final int getPressedDigit() {
        // Tests digits 1 to 9 in order and 0 last, so the lowest nonzero digit pressed in a step
        // wins. It checks 512 rather than 513, so code -1, which also sets bit 1, never reads as
        // 2. Example: 4112 gives 5, and no digit bit gives -1.
        if ((pressedKeys & 256) != 0) {
            return 1;
        }
        if ((pressedKeys & 512) != 0) {
            return 2;
        }
        if ((pressedKeys & 1024) != 0) {
            return 3;
        }
        if ((pressedKeys & 2048) != 0) {
            return 4;
        }
        if ((pressedKeys & 4096) != 0) {
            return 5;
        }
        if ((pressedKeys & 8192) != 0) {
            return 6;
        }
        if ((pressedKeys & 16384) != 0) {
            return 7;
        }
        if ((pressedKeys & 32768) != 0) {
            return 8;
        }
        if ((pressedKeys & 65536) != 0) {
            return 9;
        }
        return (pressedKeys & 64) != 0 ? 0 : -1;
    }

    public static void setSlotItem(int itemId, int slot) {
        // Ids 0, 19 and 145 use image 43, ids 3, 18 and 47 use 44, id 4 uses 45 and id 133 uses
        // 36; any other id leaves currentImage null, and paintSlots then writes the id as text.
        switch (itemId) {
            // Stores -1, emptying the slot; the image and offsets left from the previous call are
            // stored too but are never drawn, because paintSlots skips -1.
            case -2:
                itemId = -1;
                break;
            case 0:
                currentImage = GameCanvas.images[43];
                layoutCurrentImage(slot);
                break;
            case 3:
                currentImage = GameCanvas.images[44];
                layoutCurrentImage(slot);
                break;
            case 4:
                currentImage = GameCanvas.images[45];
                layoutCurrentImage(slot);
                break;
            case 18:
                currentImage = GameCanvas.images[44];
                layoutCurrentImage(slot);
                break;
            case 19:
                currentImage = GameCanvas.images[43];
                layoutCurrentImage(slot);
                break;
            case 47:
                currentImage = GameCanvas.images[44];
                layoutCurrentImage(slot);
                break;
            // Clip and draw point share the same corner and the clip is a fourteenth of the width,
            // so only the leftmost fourteenth shows; these offsets do not depend on slot.
            case 133:
                currentImage = GameCanvas.images[36];
                currentWidth = currentImage.getWidth() / 14;
                currentHeight = currentImage.getHeight();
                clipOffsetX = 2;
                clipOffsetY = -currentImage.getHeight();
                anchorOffsetX = clipOffsetX;
                anchorOffsetY = clipOffsetY;
                break;
            case 145:
                currentImage = GameCanvas.images[43];
                layoutCurrentImage(slot);
                break;
            default:
                currentImage = null;
                break;
        }
        if (slot == 0) {
            primaryItem = itemId;
            primaryImage = currentImage;
            primaryClipX = clipOffsetX;
            // Example: screen height 320 and image height 20 give a clip from y 298 to 318 and a
            // draw y of 308, so the image's top 10 rows show in the lower half of the clip.
            primaryClipY = (GameCanvas.screenHeight - 2) + clipOffsetY;
            primaryX = anchorOffsetX;
            primaryY = (GameCanvas.screenHeight - 2) + anchorOffsetY;
            primaryClipWidth = currentWidth;
            primaryClipHeight = currentHeight;
        } else if (slot == 1) {
            secondaryItem = itemId;
            secondaryImage = currentImage;
            // Right-aligned with a 2-pixel margin: width 240 and image width 30 give x 208 and a
            // right edge of 238. The y values sit one pixel lower than the bottom-based offsets,
            // through the +1 and the increment below.
            secondaryClipX = (GameCanvas.screenWidth + clipOffsetX) - 2;
            secondaryClipY = GameCanvas.screenHeight + clipOffsetY + 1;
            secondaryX = (GameCanvas.screenWidth + anchorOffsetX) - 2;
            secondaryY = GameCanvas.screenHeight + anchorOffsetY;
            secondaryY++;
            secondaryClipWidth = currentWidth;
            secondaryClipHeight = currentHeight;
        }
    }

    private static void layoutCurrentImage(int slot) {
        // The clip spans the full image height above the base line, while the draw point is half
        // an image lower, so about the top half of the image shows inside the clip; h = 7 shows 4
        // rows.
        int w = currentImage.getWidth();
        int h = currentImage.getHeight();
        currentWidth = w;
        currentHeight = h;
        if (slot == 0) {
            clipOffsetX = 2;
            clipOffsetY = -h;
            anchorOffsetX = 2;
            // Parsed as (-h) >> 1, which rounds toward negative infinity: h = 7 gives -4, not -3.
            anchorOffsetY = -h >> 1;
            return;
        }
        clipOffsetX = -w;
        clipOffsetY = -h;
        anchorOffsetX = -w;
        anchorOffsetY = -h >> 1;
    }

    public static void paintSlots(Graphics g) {
        // Starts from a full-screen clip; each image branch narrows the clip to its slot and
        // leaves it there, so a caller drawing afterwards must reset it.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (primaryItem != -1) {
            if (primaryImage != null) {
                g.setClip(primaryClipX, primaryClipY, primaryClipWidth, primaryClipHeight);
                g.drawImage(primaryImage, primaryX, primaryY, Graphics.LEFT | Graphics.TOP);
            } else {
                GameCanvas.mainFont.drawString(g, 2, (GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight) + 1, primaryItem);
            }
        }
        if (secondaryItem != -1) {
            if (secondaryImage != null) {
                g.setClip(secondaryClipX, secondaryClipY, secondaryClipWidth, secondaryClipHeight);
                g.drawImage(secondaryImage, secondaryX, secondaryY, Graphics.LEFT | Graphics.TOP);
                return;
            }
            // Right-aligns the text by its measured width with a 2-pixel margin.
            int textX = (GameCanvas.screenWidth - GameCanvas.mainFont.measureString(secondaryItem)) - 2;
            int textY = (GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight) + 1;
            GameCanvas.mainFont.drawString(g, textX, textY, secondaryItem);
        }
    }

    public static void clearSlots() {
        primaryItem = -1;
        secondaryItem = -1;
        primaryImage = null;
        secondaryImage = null;
    }

    public static int getSlotItem(int slot) {
        if (slot == 0) {
            return primaryItem;
        }
        if (slot == 1) {
            return secondaryItem;
        }
        return -1;
    }

    public static int openPlatformUrl(String url) {
        // Returns 2 when platformRequest returns true (the platform needs the MIDlet to exit
        // first), 1 when it returns false, and 0 when the call throws, including when the URL
        // cannot be handled.
        try {
            boolean launched = GameCanvas.midlet.platformRequest(url);
            if (launched) {
                return 2;
            }
            return 1;
        } catch (ConnectionNotFoundException e) {
            return 0;
        } catch (Exception e2) {
            return 0;
        }
    }
}
