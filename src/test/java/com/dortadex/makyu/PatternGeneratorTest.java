/*
 * Draws 2000 patterns for each of the 20 level and tier pairs from a fixed seed, checking every
 * slot's range, that the count of used slots grows with level and with tier, and the ceilings at
 * both ends.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PatternGeneratorTest {
  @Test
  public void patternsStayInRangeAndGrowWithLevelAndTier() {
    ActivityController<MainActivity> controller = TestSupport.start();
    int[] maxima = {6, 1, 3, 6, 3, 3, 1};
    Random random = new Random(3);
    int[][] used = new int[5][4];
    int[][] several = new int[5][4];
    int[][] heads = new int[5][4];
    int[][][] strongest = new int[5][4][7];
    for (int level = 0; level < 5; level++) {
      for (int tier = 0; tier < 4; tier++) {
        for (int n = 0; n < 2000; n++) {
          int[] pattern = PatternGenerator.generate(random, level, tier);
          int count = 0;
          for (int i = 0; i < 7; i++) {
            assertTrue(pattern[i] >= 0 && pattern[i] <= maxima[i]);
            count += pattern[i] > 0 ? 1 : 0;
            strongest[level][tier][i] = Math.max(strongest[level][tier][i], pattern[i]);
          }
          used[level][tier] += count;
          several[level][tier] += count > 1 ? 1 : 0;
          heads[level][tier] += pattern[6];
        }
        assertTrue(level == 0 || used[level][tier] > used[level - 1][tier]);
        assertTrue(tier == 0 || used[level][tier] > used[level][tier - 1]);
      }
    }
    // At level 0 tier 0 every ceiling is 1, e.g. (6 * 2 + 12) / 13 = 1, and the head chance is 0;
    // at level 4 tier 3 it is (m * 13 + 12) / 13 = m.
    assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 0}, strongest[0][0]);
    assertArrayEquals(maxima, strongest[4][3]);
    // Expected slots at level 0 tier 0 are 6 × 8% × 2000 = 960, under 1000; at level 4 tier 0 each
    // slot is used 56% of the time.
    assertTrue(used[0][0] < 1000 && several[4][0] > 1600);
    // The head chance is 3% at level 1 and 48% at level 4 (tier 0), about 60 heads against 960.
    assertTrue(heads[1][0] < heads[4][0] / 4);
    TestSupport.stop(controller);
  }
}
