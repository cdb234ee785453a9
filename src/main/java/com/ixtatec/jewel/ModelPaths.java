/*
 * Lists eight M3G model resource paths, addressed by array position.
 */
package com.ixtatec.jewel;

public final class ModelPaths {
    public static final String[] modelPaths = {"/c05_obj.m3g", "/c00_obj.m3g", "/cs01_obj.m3g", "/cs02_obj.m3g", "/cs03_obj.m3g", "/c04_obj.m3g", "/b00_book.m3g", "/b00_turnpagebook.m3g", ""};
}
