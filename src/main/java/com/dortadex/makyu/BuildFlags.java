/*
 * Holds compile-time constant switches, all false, and three thin wrappers that pass a tag and
 * message to the info, error and debug levels of android.util.Log.
 */
package com.dortadex.makyu;

import android.util.Log;

/**
 * Build switches of a release build: every flag is off. The log helpers write to android.util.Log.
 */
public final class BuildFlags {
  /**
   * As static final constants these values are inlined into the code that reads them, so changing
   * one needs that code recompiled.
   */
  public static final boolean debugBuild = false;
  public static final boolean debug = false;
  public static final boolean testMode = false;
  public static final boolean compactLayout = false;
  public static final boolean autoPlay = false;
  public static final boolean unlockAll = false;
  public static final boolean debugMode = false;
  public static final boolean scoreDump = false;
  public static final boolean servicesDisabled = false;
  public static final boolean testBuild = false;

  public static void log(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void logError(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void logDebug(String tag, String msg) {
    Log.d(tag, msg);
  }
}
