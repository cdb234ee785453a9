/*
 * Lists the classpath paths of M3G model resources, in index order.
 */
package com.ixtatec.jewel;

public final class LevelModelPaths {
	public static final String[] modelPaths = new String[] { "/a00_obj.m3g",
			"/a01_obj.m3g", "/a02_obj.m3g", "/a03_obj.m3g", "/a04_obj.m3g",
			"" };
}
