package com.dortadex.makyu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

/**
 * Settings and reminder bookkeeping, kept in the default SharedPreferences that the settings
 * screen writes.
 */
public class GameProgress {
  /** The saved kosoren (practice) setting, as saveSettings last read it. */
  public static boolean kosorenDefault = false;

  private final Context context;
  private final SharedPreferences prefs;

  public GameProgress(Context context) {
    this.context = context;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public boolean isAutoFire() {
    return prefs.getBoolean("nonstop", false);
  }

  public boolean isTurboMode() {
    return prefs.getBoolean("hi_speed", false);
  }

  public boolean isAdsRemoved() {
    return prefs.getBoolean("remove_ads", false);
  }

  public void setKosorenEnabled(boolean enabled) {
    prefs.edit().putBoolean("kosoren", enabled).apply();
  }

  public void saveSettings() {
    kosorenDefault = prefs.getBoolean("kosoren", false);
  }

  /** The position of the chosen language in R.array.language_values, 0 when unknown. */
  public int getLanguageIndex() {
    String[] codes = context.getResources().getStringArray(R.array.language_values);
    return Math.max(0, Arrays.asList(codes).indexOf(prefs.getString("language", codes[0])));
  }

  public String getLanguageCode() {
    return context.getResources().getStringArray(R.array.language_values)[getLanguageIndex()];
  }

  /** Background music on. */
  public boolean isSoundOn() {
    return prefs.getBoolean("bgm", true);
  }

  /** The master volume, 0..255. */
  public int getMasterVolume() {
    return Integer.parseInt(prefs.getString("volume", "200"));
  }

  public boolean isMusicEnabled() {
    return prefs.getBoolean("music", true);
  }

  public int getBonusCount() {
    return prefs.getInt("bonus_count", 0);
  }

  public void setHint(int stage) {
    prefs.edit().putInt("hint", stage).apply();
  }

  public int getHintStage() {
    return prefs.getInt("hint", 0);
  }

  /** 1 when sign-in is wanted, 0 once signed in. */
  public void setLoginState(int state) {
    prefs.edit().putInt("login_state", state).apply();
  }

  public int getSignInHint() {
    return prefs.getInt("login_state", 0);
  }

  public void setLoginPrompt(int prompt) {
    prefs.edit().putInt("login_prompt", prompt).apply();
  }

  /** The reminder count: the reminder interval grows with it. */
  public int getNotifyCount() {
    return prefs.getInt("notify_count", 1);
  }

  public void setNotifyCount(int count) {
    prefs.edit().putInt("notify_count", count).apply();
  }

  public long getLastNotifyTime() {
    return prefs.getLong("last_notify", 0L);
  }

  public void markNotified() {
    prefs.edit().putLong("last_notify", System.currentTimeMillis()).apply();
  }

  /** A game was played: the reminder clock restarts from now. */
  public void onGameReset() {
    markNotified();
  }

  /** Fresh data: the reminder count restarts at the value given. */
  public void save(int count) {
    setNotifyCount(count);
  }
}
