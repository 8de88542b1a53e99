package com.dortadex.makyu;

import java.util.Random;

/**
 * Picks the trick patterns of one pitch. The slots are those MakyuView.describeSpeedMods reads:
 * [0] speed 0..6, [1] small 0..1, [2] invisible/clone 0..3, [3] stop/shift 0..6, [4] warp 0..3,
 * [5] wave/zigzag/tornado 0..3, [6] head 0..1; 0 means none.
 */
public final class PatternGenerator {
  /** The strongest value of slots 0..5. */
  private static final int[] MAXIMA = {6, 1, 3, 6, 3, 3};

  /**
   * level is 0..4 (easy..manimani), tier 0..3 (grows with the pitches played). Each of slots 0..5
   * is used with a chance of 8% + 12% per level + 5% per tier, and its value is drawn from 1 up to
   * a ceiling that rises from 1 at level 0 tier 0 to the slot's maximum at level 4 tier 3. The head
   * comes with a chance of 3% per level squared + 2% per tier.
   */
  public static int[] generate(Random random, int level, int tier) {
    int[] pattern = new int[7];
    int chance = 8 + level * 12 + tier * 5;
    for (int i = 0; i < MAXIMA.length; i++) {
      if (random.nextInt(100) < chance) {
        int ceiling = (MAXIMA[i] * (level * 2 + tier + 2) + 12) / 13;
        pattern[i] = 1 + random.nextInt(Math.min(MAXIMA[i], ceiling));
      }
    }
    if (random.nextInt(100) < level * level * 3 + tier * 2) {
      pattern[6] = 1;
    }
    return pattern;
  }
}
