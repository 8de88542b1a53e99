// Stand-in for Play Games' LeaderboardsClient (the real library is unavailable here): best scores kept in the app's SharedPreferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

// Higher scores rank first, ranks 1..n (equal scores in player id order). Time span and
// collection are not modelled: every query sees the all-time board.
public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) { this.scores = scores; }

        public LeaderboardScoreBuffer getScores() { return scores; }
    }

    private final Context context;
    private final GoogleSignInAccount account;

    LeaderboardsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    // One preferences file per board: player id -> "score\nname".
    private static SharedPreferences board(Context context, String boardId) {
        return context.getSharedPreferences("gms_stand_in_board_" + Uri.encode(boardId), Context.MODE_PRIVATE);
    }

    // For tests: records another player's score; kept only if it beats that player's best.
    public static void submitForPlayer(Context context, String boardId, String playerId, String name, long score) {
        String old = board(context, boardId).getString(playerId, null);
        if (old == null || Long.parseLong(old.split("\n", 2)[0]) < score) {
            board(context, boardId).edit().putString(playerId, score + "\n" + name).commit();
        }
    }

    public void submitScore(String leaderboardId, long score) {
        submitScoreImmediate(leaderboardId, score);
    }

    /**
     * The result here is an empty ScoreSubmissionData, whereas Play Games' ScoreSubmissionData
     * reports the submitted score's outcome for each time span.
     */
    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        if (account == null) return Games.signInRequired();
        submitForPlayer(context, leaderboardId, account.getId(), account.getDisplayName(), score);
        return Tasks.forResult(new ScoreSubmissionData());
    }

    private List<LeaderboardScore> ranked(String leaderboardId) {
        List<String[]> rows = new ArrayList<>(); // player id, score, name
        for (Map.Entry<String, ?> e : board(context, leaderboardId).getAll().entrySet()) {
            String[] v = ((String) e.getValue()).split("\n", 2);
            rows.add(new String[] {e.getKey(), v[0], v[1]});
        }
        rows.sort(Comparator.comparing((String[] r) -> -Long.parseLong(r[1])).thenComparing(r -> r[0]));
        List<LeaderboardScore> scores = new ArrayList<>();
        for (String[] r : rows) scores.add(new LeaderboardScore(scores.size() + 1, Long.parseLong(r[1]), new Player(r[0], r[2])));
        return scores;
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        if (account == null) return Games.signInRequired();
        LeaderboardScore mine = null;
        for (LeaderboardScore s : ranked(leaderboardId)) {
            if (s.getScoreHolder().getPlayerId().equals(account.getId())) mine = s;
        }
        return Tasks.forResult(new AnnotatedData<>(mine));
    }

    /**
     * forceReload is ignored here, since each load reads the preferences file afresh; a negative
     * maxResults makes subList throw.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        if (account == null) return Games.signInRequired();
        List<LeaderboardScore> all = ranked(leaderboardId);
        List<LeaderboardScore> top = new ArrayList<>(all.subList(0, Math.min(maxResults, all.size())));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(top))));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return screen(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return screen(new Intent(ACTION_SHOW_ALL_LEADERBOARDS));
    }

    private Task<Intent> screen(Intent intent) {
        return account == null ? Games.signInRequired() : Tasks.forResult(intent);
    }
}
