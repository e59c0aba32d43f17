/*
 * Holds one public string constant, VERSION, for other code to read.
 */
package com.obtatec.Advertisement;

/**
 * HJAd构建的一些常量
 *
 */
public final class Build {

    public static final String VERSION = "";
}
