// Stand-in for Play Games' LeaderboardScoreBuffer (the real library is unavailable here).
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> items;

    public LeaderboardScoreBuffer(List<LeaderboardScore> items) { this.items = items; }

    public LeaderboardScore get(int i) { return items.get(i); }

    public int getCount() { return items.size(); }

    public void release() {} // nothing to free
}
