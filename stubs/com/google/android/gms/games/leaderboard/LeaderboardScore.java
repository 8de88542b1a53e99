// Stand-in for Play Games' LeaderboardScore (the real library is unavailable here).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final long rank;
    private final long rawScore;
    private final Player scoreHolder;

    public LeaderboardScore(long rank, long rawScore, Player scoreHolder) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.scoreHolder = scoreHolder;
    }

    public long getRank() { return rank; }

    public long getRawScore() { return rawScore; }

    /**
     * This gives plain digits, whereas Play Games formats the display score by the board's
     * settings.
     */
    public String getDisplayScore() { return String.valueOf(rawScore); }

    public Player getScoreHolder() { return scoreHolder; }
}
