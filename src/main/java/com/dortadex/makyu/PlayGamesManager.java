/*
 * Connects the game to Google Play Games: it signs the player in, loads the player and their
 * unlocked achievements, pushes locally earned achievement progress, submits and reads leaderboard
 * scores, and saves and loads one cloud snapshot. Sign-in starts in the constructor. A signed-in
 * account goes through loadPlayer, which builds the clients and then calls switchAccount; that
 * call syncs achievements once and replays any menu action that was waiting for sign-in. Results
 * reach the app in two ways: as Handler messages carrying a what code and an outcome in arg1, and
 * through static MakyuApp fields such as bestScores, ranks and rankCursor. Several methods stamp
 * MakyuApp.lastCheckTime, which loadRanks uses to wait at least a minute between requests. Local
 * counters in achieveProgress become unlocks only when syncAchievements runs.
 */
package com.dortadex.makyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;

public class PlayGamesManager
{
    /**
     * Mirrors which achievements are unlocked, indexed by position in the achieve_ids array.
     * switchAccount clears it and refills it from the server, and syncAchievements sets entries as
     * local progress qualifies. Being static, it is shared by every instance.
     */
    public static boolean[] unlockedAchievements = new boolean[100];
    /**
     * Local progress per achievement, using the same index as achieve_ids. isUnlocked treats
     * indexes 0 to 24 as earned at 5 or more, and later indexes at any value above 0.
     * unlockAchievement adds 1, unlockByProgress sets some entries to 1, and syncAchievements sets
     * 5 when the server already reports the unlock.
     */
    public static int[] achieveProgress = new int[100];
    private static boolean debugLogging = true;
    private static String[] achieveIds;
    private static String[] achieveNames;
    /**
     * Last account seen. switchAccount compares it by reference to tell a new account from a
     * repeat call. initClients, loadSnapshot and saveSnapshot overwrite it with GoogleSignIn's
     * last signed-in account.
     */
    private GoogleSignInAccount account = null;
    public LeaderboardsClient leaderboardsClient;
    private AchievementsClient achievementsClient;
    private PlayersClient playersClient;
    private EventsClient eventsClient;
    /**
     * Receives every message built by sendMessage, including those posted from the success and
     * failure callbacks of the Play Games tasks.
     */
    private final Handler handler;
    private MakyuApp app;
    /**
     * Filled by loadPlayer and null after a failed player load; loadPlayer treats null or empty as
     * a first login.
     */
    public String playerId = "";
    public String playerName = "";
    /**
     * True until switchAccount has started its one full achievement load for this instance; later
     * calls skip that load.
     */
    private boolean needsAchievementSync = true;
    /**
     * These five fields hold the arguments of the last loadMyScore call and its result. rank and
     * rawScore are reset to 0 on each call and set only when a score is found.
     */
    public int level = 0;
    public int scoreType = 0;
    public int todayFlag = 0;
    public long rank = 0L;
    public long rawScore = 0L;
    /**
     * Menu action waiting for sign-in: 1 is showLeaderboard, 2 is showAllLeaderboards, 3 is
     * showAchievements and 0 is none. It is set when a show method finds no signed-in account or
     * fails for sign-in reasons, and switchAccount replays and then clears it.
     */
    public int pendingAction = 0;
    private boolean signInRetryAllowed = true;
    /**
     * Text of the last complete top-three listing built by loadTopThree; it stays unchanged when
     * fewer than three scores come back.
     */
    public String rankSummary = "";
    /**
     * Level used by the previous loadTopThree call, so the next call can pick a different one; -1
     * lets the first call take any of the five.
     */
    private int lastShownLevel = -1;
    /**
     * State of the current loadTopThree request. Its success callback reads these fields when it
     * runs, not the values they had when the request was made.
     */
    private int topScoresSpan = -1;
    private boolean todayMode = false;
    private boolean comboMode = false;
    /**
     * Bytes of the save in progress. While it is non-null, saveSnapshot ignores new data.
     */
    byte[] pendingSnapshot = null;
    /**
     * Shared generator created by the constructor, so randomInt needs an instance to have been
     * built first.
     */
    static Random random;
    private StringBuilder statusBuilder;
    private Context context;
    public GoogleSignInClient signInClient;
    private GoogleSignInOptions signInOptions;

    /**
     * Loads the achievement id and name arrays, builds the sign-in client from the Games default
     * options plus the drive.appdata scope, and starts sign-in. With a remembered account it marks
     * MakyuApp.signedIn and loads the player at once. Without one it opens the interactive sign-in
     * screen and sends message 34.
     */
    public PlayGamesManager(Context context, MakyuApp app, Handler handler)
    {
        this.context = context;
        this.app = app;
        this.handler = handler;

        achieveIds = this.context.getResources().getStringArray(R.array.achieve_ids);
        achieveNames = this.context.getResources().getStringArray(R.array.achieve_str);

        random = new Random();

        signInOptions = new GoogleSignInOptions.
                Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build();
        signInClient = GoogleSignIn.getClient(this.context, signInOptions);

        GoogleSignInAccount existingAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        account = existingAccount;
        if (existingAccount != null) {
            MakyuApp.signedIn = true;
            loadPlayer(existingAccount);
        } else {
            signIn(true);
            sendMessageWhat(34);
        }

        rankSummary = "";
    }

    /**
     * Success callback of loadRanks for level MakyuApp.rankCursor; a missing score counts as rank
     * 0 and score 0. The stored best score only grows, and the stored rank changes only for a
     * positive rank that differs; either change refreshes the game view. Example: bestScores[1] is
     * 300 and the server returns rank 12 with score 450, so bestScores[1] becomes 450, ranks[1]
     * becomes 12 and onTapReady runs.
     */
    private void applyLevelScore(AnnotatedData<LeaderboardScore> annotated) {
        long loadedRank;
        long loadedScore;

        if (annotated == null || annotated.get() == null) {
            loadedRank = 0;
            loadedScore = 0;
        } else {
            loadedRank = annotated.get().getRank();
            loadedScore = annotated.get().getRawScore();
        }

        boolean scoreChanged = false;
        if (MakyuApp.bestScores[MakyuApp.rankCursor] < loadedScore) {
            MakyuApp.bestScores[MakyuApp.rankCursor] = (int) loadedScore;
            scoreChanged = true;
        }
        if (loadedRank > 0 && MakyuApp.ranks[MakyuApp.rankCursor] != (int) loadedRank) {
            MakyuApp.ranks[MakyuApp.rankCursor] = (int) loadedRank;
            scoreChanged = true;
        }

        if (scoreChanged) {
            MakyuApp.mainActivity.gameView.onTapReady();
        }

        // Moves on to the next level for the following loadRanks call, wrapping 4 back to 0 so the
        // cursor stays within the five boards.
        MakyuApp.rankCursor++;
        if (MakyuApp.rankCursor > 4) {
            MakyuApp.rankCursor = 0;
        }
    }

    /**
     * Failure callback of loadRanks. It logs when debugLogging is on and still advances the
     * cursor, so the next call moves on to the next level instead of retrying this one.
     */
    private void onRankFailure(Exception exception) {
        if (debugLogging) {
            Log.d("PlayGames", "loadRanks: FAILURE level=" + MakyuApp.rankCursor + " - " + exception);
        }

        MakyuApp.rankCursor++;
        if (MakyuApp.rankCursor > 4) {
            MakyuApp.rankCursor = 0;
        }
    }

    /**
     * Rebuilds every client from the last signed-in account, then asks for the current player. On
     * success it stores the name and id and continues into switchAccount with the same account
     * reference, so switchAccount skips its account-change branch and goes on to popups,
     * achievements and pending actions. On failure it reports the error, opens the sign-in screen
     * and sends 34. Message 81 is sent in either case.
     */
    private void loadPlayer(GoogleSignInAccount account) {
        initClients();
        recordCheckTime();
        playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            public void onComplete(Task<Player> task) {
                String name = "";
                String id = null;
                boolean logInChanged = false;

                if (task.isSuccessful()) {
                    name = task.getResult().getDisplayName();
                    id = task.getResult().getPlayerId();
                    // A first login is one where no id was stored before, including the null left
                    // by a failed load.
                    logInChanged = (PlayGamesManager.this.playerId == null || PlayGamesManager.this.playerId.equals(""));
                    PlayGamesManager.this.switchAccount(PlayGamesManager.this.account);
                } else {
                    PlayGamesManager.this.reportError(task.getException(), "players_exception");
                    PlayGamesManager.this.launchSignInIntent();
                    PlayGamesManager.this.sendMessageWhat(34);
                }

                // After a failure these become an empty name and a null id.
                PlayGamesManager.this.playerName = name;
                PlayGamesManager.this.playerId = id;

                if (logInChanged) {
                    MakyuApp.mainActivity.gameView.onTapReady();
                }
                PlayGamesManager.this.sendMessageWhat(81);
            }
        });
    }

    /**
     * Entry point for a signed-in account. A different account object, compared by reference, is
     * stored and routed through loadPlayer, which calls back here with the stored reference, so
     * the work below runs only after the player has loaded. Without an achievements client or an
     * account, it falls back to the sign-in screen.
     */
    private void switchAccount(GoogleSignInAccount newAccount) {
        if (account != newAccount) {
            account = newAccount;
            loadPlayer(account);
            return;
        }

        if (achievementsClient == null || account == null) {
            launchSignInIntent();
            return;
        }

        // Places Play Games popups at the top centre of the main activity's root view.
        GamesClient gamesClient = Games.getGamesClient(context, account);
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gamesClient.setViewForPopups(MakyuApp.mainActivity.rootView);

        if (BuildFlags.debugMode) {
            logTopScores();
        }

        // Runs once per instance. Local unlock flags are cleared and reloaded from the server with
        // a forced refresh, then syncAchievements pushes anything earned locally that the server
        // lacks. Login state 0, the login event and message 82 follow only after a successful
        // load.
        if (needsAchievementSync) {
            needsAchievementSync = false;

            for (int i = 0; i < 100; i++) {
                unlockedAchievements[i] = false;
            }

            recordCheckTime();
            achievementsClient.load(true).addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                public void onSuccess(AnnotatedData<AchievementBuffer> data) {
                    for (Achievement achievement : data.get()) {
                        // Revealed or hidden achievements stay false.
                        if (achievement != null && achievement.getState() == Achievement.STATE_UNLOCKED) {
                            // achieveIndex returns achieve_ids.length for an id that is not in the
                            // array.
                            unlockedAchievements[achieveIndex(achievement.getAchievementId())] = true;
                        }
                    }

                    syncAchievements();
                    MakyuApp.stats.setLoginState(0);
                    app.logEvent("login", null);
                    sendMessageWhat(82);
                }
            });
        }

        // Replays a menu action requested before sign-in finished. pendingAction is cleared
        // afterwards even when no account is found, so in that case the action is dropped.
        if (isSignedIn()) {
            if (pendingAction == 2) {
                showAllLeaderboards();
            } else if (pendingAction == 1) {
                showLeaderboard();
            } else if (pendingAction == 3) {
                showAchievements();
            }
        }
        pendingAction = 0;
    }

    /**
     * Called after a failed sign-in. The null leaderboards client makes loadRanks, loadMyScore,
     * logTopScores, loadTopThree, submitScores and submitScore return early until initClients runs
     * again.
     */
    private void clearClients()
    {
        achievementsClient = null;
        leaderboardsClient = null;
        playersClient = null;
    }

    private static int randomInt(int range)
    {
        return random.nextInt(range);
    }

    private void sendMessageWhat(int whatCode)
    {
        sendMessage(whatCode, 0);
    }

    /**
     * Posts what and arg1 to the handler given to the constructor; arg1 carries the outcome, for
     * example submitScore sends what 50 with 1 on success and 0 on failure.
     */
    private void sendMessage(int what, int arg1) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        this.handler.sendMessage(message);
    }

    /**
     * Replaces the account with GoogleSignIn's last signed-in account and creates the
     * achievements, leaderboards, events and players clients from it. The show methods call it
     * again before each screen, so the clients match the current account.
     */
    private void initClients() {
        this.account = GoogleSignIn.getLastSignedInAccount(this.context);
        this.achievementsClient = Games.getAchievementsClient(this.context, this.account);
        this.leaderboardsClient = Games.getLeaderboardsClient(this.context, this.account);
        this.eventsClient = Games.getEventsClient(this.context, this.account);
        this.playersClient = Games.getPlayersClient(this.context, this.account);
    }

    private void showToast(String text, int duration) {
        Toast.makeText(this.context, text, duration).show();
    }

    /**
     * With interactive true, or with no signed-in account, it opens the sign-in screen. Otherwise
     * it tries a silent sign-in, whose listener casts context to an Activity, and passes a
     * successful account to switchAccount.
     */
    private void signIn(boolean interactive) {
        if (!isSignedIn() || interactive) {
            launchSignInIntent();
        } else {
            this.signInClient.silentSignIn().addOnCompleteListener((Activity) this.context,
                    task -> {
                        if (task.isSuccessful()) {
                            switchAccount(task.getResult());
                        } else if (interactive) {
                            launchSignInIntent();
                        }
                    });
        }
    }

    /**
     * Starts the sign-in screen with request code 9001, which handleSignInResult checks for. It
     * marks the player signed out and sets login state and login prompt to 1 until a result
     * arrives. If starting the activity throws, the exception is swallowed and these flags are
     * left unchanged.
     */
    private void launchSignInIntent()
    {
        try
        {
            this.app.mainActivity.startActivityForResult(this.signInClient.getSignInIntent(), 9001);
            MakyuApp.signedIn = false;
            MakyuApp.stats.setLoginState(1);
            MakyuApp.stats.setLoginPrompt(1);
        }
        catch (Exception unused)
        {
        }
    }

    /**
     * Stamps the time from which loadRanks measures its one-minute wait.
     */
    private void recordCheckTime() { MakyuApp.lastCheckTime = System.currentTimeMillis(); }

    /**
     * Re-reads achieve_ids on every call; an index outside the array throws.
     */
    private String achieveId(int index) {
        achieveIds = this.context.getResources().getStringArray(R.array.achieve_ids);
        return achieveIds[index];
    }

    /**
     * Linear search for the position of an id in achieve_ids. When no id matches, it returns the
     * array length, one past the last index.
     */
    private int achieveIndex(String achievementId) {
        achieveIds = this.context.getResources().getStringArray(R.array.achieve_ids);
        int i = 0;
        for (String id : achieveIds) {
            if (id.equals(achievementId)) {
                return i;
            }
            i++;
        }
        return i;
    }

    private String comboBoardId(int level)
    {
        int resId = -1;
        if (level == 0) resId = R.string.leaderboard_easy_combos_latest;
        else if (level == 1) resId = R.string.leaderboard_normal_combos_latest;
        else if (level == 2) resId = R.string.leaderboard_trick_combos_latest;
        else if (level == 3) resId = R.string.leaderboard_anomani_combos_latest;
        else if (level == 4) resId = R.string.leaderboard_manimani_combos_latest;
        // level must be 0 to 4. Any other value passes -1 to getString, which throws.
        return this.context.getString(resId);
    }

    private String scoreBoardId(int level)
    {
        int resId = -1;
        if (level == 0) resId = R.string.leaderboard_easy_scores;
        else if (level == 1) resId = R.string.leaderboard_normal_scores;
        else if (level == 2) resId = R.string.leaderboard_trick_scores;
        else if (level == 3) resId = R.string.leaderboard_anomani_scores;
        else if (level == 4) resId = R.string.leaderboard_manimani_scores;
        // level must be 0 to 4. Any other value passes -1 to getString, which throws.
        return this.context.getString(resId);
    }

    /**
     * Returns the ApiException status code, or 0 for any other exception and for null; the tag
     * does not change the result. Callers compare the code with CommonStatusCodes.SIGN_IN_REQUIRED
     * to decide whether to ask for sign-in again.
     */
    private int reportError(Exception ex, String tag)
    {
        int statusCode = 0;
        if (ex instanceof ApiException)
        {
            statusCode = ((ApiException) ex).getStatusCode();
        }

        Objects.toString(ex);
        return statusCode;
    }

    /**
     * Refreshes the player's all-time public score and rank for one level per call, rotating
     * through the levels. It returns false without a request in three cases: less than a minute
     * has passed since the last recorded check, there is no leaderboards client, or no level from
     * the cursor on has a best score above 200 while the cursor is already 0.
     */
    public boolean loadRanks()
    {
        // Any recordCheckTime call, including those made by submitScore and loadMyScore, restarts
        // this minute.
        if (MakyuApp.lastCheckTime + 60 * 1000 > System.currentTimeMillis())
            return false;

        if (this.leaderboardsClient == null)
            return false;

        recordCheckTime();

        // find the next level, starting at the current one, with a score above 200
        int i;
        // Example: with bestScores {150, 300, 0, 0, 0} and cursor 2, nothing is found at 2 to 4,
        // so the cursor resets to 0 and level 0 is loaded even though 150 is not above 200. Its
        // callback moves the cursor to 1, where the next call finds 300.
        for (i = MakyuApp.rankCursor; i < 5; i++)
        {
            if (MakyuApp.bestScores[i] > 200)
            {
                MakyuApp.rankCursor = i;
                break;
            }
        }
        if (i > 4)
        {
            if (MakyuApp.rankCursor == 0)
            {
                return false;
            }
            MakyuApp.rankCursor = 0;
        }

        // Time span 2 and collection 0 are the Play Games all-time and public values. The
        // callbacks, not this method, advance the cursor.
        this.leaderboardsClient
                .loadCurrentPlayerLeaderboardScore(scoreBoardId(MakyuApp.rankCursor), 2, 0)
                .addOnSuccessListener(data -> applyLevelScore(data))
                .addOnFailureListener(e -> onRankFailure(e));
        return true;
    }

    /**
     * Requests the player's own rank and raw score on the score board of the given level and
     * reports through message 51. arg1 is 1 when rank and rawScore are set, 2 when the player has
     * no score there, and 0 on failure. The arguments are stored and the results zeroed before the
     * client check, so a false return still leaves rank and rawScore at 0.
     */
    public boolean loadMyScore(int level, int scoreType, int recent)
    {
        this.level = level;
        this.scoreType = scoreType;
        this.todayFlag = recent;
        this.rawScore = 0L;
        this.rank = 0L;

        if (this.leaderboardsClient == null) {
            return false;
        }

        // scoreType 0, 1, other gives time span 0, 1, 2. recent == 1 switches the collection from 0
        // to 3.
        int timeSpan = 2;
        if (scoreType == 0) {
            timeSpan = 0;
        } else if (scoreType == 1) {
            timeSpan = 1;
        }

        // Example: scoreType 1 with recent 1 asks for time span 1 in collection 3, and scoreType 5
        // with recent 0 asks for span 2 in collection 0.
        int collection = 0;
        if (recent == 1) {
            collection = 3;
        }

        recordCheckTime();
        this.leaderboardsClient.loadCurrentPlayerLeaderboardScore(scoreBoardId(level), timeSpan, collection)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    public void onSuccess(AnnotatedData<LeaderboardScore> annotatedData) {
                        if (annotatedData == null || annotatedData.get() == null) {
                            sendMessage(51, 2);
                            return;
                        }

                        rank = annotatedData.get().getRank();
                        rawScore = annotatedData.get().getRawScore();
                        sendMessage(51, 1);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception exception) {
                        sendMessage(51, 0);
                    }
                });
        return true;
    }

    /**
     * Opens the snapshot named makyu-san, creating it if absent, and returns a task that yields
     * its bytes. It returns null when no account is signed in, so callers must check for null
     * before using the task. A failed open is logged, and the continuation's getResult then
     * throws, so the returned task fails instead of yielding bytes.
     */
    public Task<byte[]> loadSnapshot()
    {
        this.account = GoogleSignIn.getLastSignedInAccount(this.context);
        if (this.account == null)
            return null;

        return Games.getSnapshotsClient(this.app.mainActivity, this.account)
                .open("makyu-san", true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception exception) {
                        BuildFlags.logError("PlayGames", "loadSnapshot Error while opening Snapshot. " + exception);
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        Snapshot snapshot = task.getResult().getData();
                        snapshot.getMetadata();
                        try {
                            return snapshot.getSnapshotContents().readFully();
                        } catch (IOException ex) {
                            return null;
                        } finally {
                            Games.getSnapshotsClient(app.mainActivity, account).discardAndClose(snapshot);
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    public void onComplete(Task<byte[]> snapshotData) {
                    }
                });
    }

    /**
     * Debug helper that, when BuildFlags.scoreDump is set, logs the name, display score and id of
     * the top ten all-time public scores on level 0's score board, forcing a fresh load. It
     * returns false without a request when the flag is off or there is no leaderboards client.
     */
    public boolean logTopScores()
    {
        if (!BuildFlags.scoreDump)
            return false;

        String boardId = scoreBoardId(0);

        if (this.leaderboardsClient == null)
            return false;

        this.leaderboardsClient.loadTopScores(boardId, 2, 0, 10, true)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> annotatedData) {
                        if (annotatedData == null)
                            return;

                        LeaderboardScoreBuffer buffer = annotatedData.get().getScores();
                        for (int i = 0; i < buffer.getCount(); i++) {
                            LeaderboardScore leaderboardScore = buffer.get(i);
                            Player scoreHolder = leaderboardScore.getScoreHolder();
                            BuildFlags.logDebug(
                                    "QQQ",
                                    "player" + i + " name=" + scoreHolder.getDisplayName() + " sc=" + leaderboardScore.getDisplayScore() + " id=" + scoreHolder.getPlayerId()
                            );
                        }
                        // The score buffer is released once every entry has been logged.
                        buffer.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception exception) {
                    }
                });
        return true;
    }

    /**
     * Builds the rankSummary line for a random level: a heading for today's or this week's best
     * three, followed by rank label, name, display score and unit for each of the top three. The
     * level, the day or week, and the score or combo board are chosen at random, and success sends
     * message 60. It returns false only when there is no leaderboards client.
     */
    public boolean loadTopThree(boolean todayOnly)
    {
        if (this.leaderboardsClient == null)
            return false;

        // pick a level other than the last one shown
        int shownLevel;
        // Redraws until the level differs from the previous one. The first call accepts any level
        // because lastShownLevel starts at -1.
        for (shownLevel = randomInt(5); this.lastShownLevel == shownLevel; shownLevel = randomInt(5)) { }
        this.lastShownLevel = shownLevel;

        this.todayMode = todayOnly;
        // Even when today is asked for, about one call in five shows the week instead.
        if (todayOnly) {
            if (randomInt(5) == 0) {
                this.todayMode = false;
            }
        }

        this.comboMode = false;
        // About one call in three uses the combo board of the level instead of its score board.
        if (randomInt(3) == 0) {
            this.comboMode = true;
        }

        // Span 0 is the daily and span 1 the weekly Play Games time span, matching the today and
        // week headings.
        this.topScoresSpan = 0;
        if (!this.todayMode) {
            this.topScoresSpan = 1;
        }

        this.statusBuilder = new StringBuilder();

        String levelStr = this.context.getString(R.string.easy);
        if (shownLevel == 1) {
            levelStr = this.context.getString(R.string.normal);
        } else if (shownLevel == 2) {
            levelStr = this.context.getString(R.string.trick);
        } else if (shownLevel == 3) {
            levelStr = this.context.getString(R.string.anomani);
        } else if (shownLevel == 4) {
            levelStr = this.context.getString(R.string.manimani);
        }

        if (this.todayMode) {
            this.statusBuilder.append(this.context.getString(R.string.todays_best3, levelStr));
        } else {
            this.statusBuilder.append(this.context.getString(R.string.weeks_best3, levelStr));
        }

        String boardId = scoreBoardId(shownLevel);
        if (this.comboMode) {
            this.statusBuilder.append(this.context.getString(R.string.rank_combos));
            boardId = comboBoardId(shownLevel);
        }

        // Collection 0 with at most three entries, forcing a fresh load.
        this.leaderboardsClient.loadTopScores(boardId, this.topScoresSpan, 0, 3, true)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> annotatedData) {
                        if (annotatedData == null)
                            return;

                        LeaderboardScoreBuffer buffer = annotatedData.get().getScores();
                        try {
                            // Exactly three entries are read. With fewer, buffer.get throws and
                            // control goes to the catch, leaving rankSummary unchanged.
                            for (int i = 0; i < 3; i++) {
                                LeaderboardScore leaderboardScore = buffer.get(i);
                                Player scoreHolder = leaderboardScore.getScoreHolder();
                                statusBuilder.append("  ");
                                if (i == 0) {
                                    statusBuilder.append(context.getString(R.string.rank_1st));
                                } else if (i == 1) {
                                    statusBuilder.append(context.getString(R.string.rank_2nd));
                                } else {
                                    statusBuilder.append(context.getString(R.string.rank_3rd));
                                }
                                statusBuilder.append(" ");
                                statusBuilder.append(scoreHolder.getDisplayName());
                                statusBuilder.append(" : ");
                                statusBuilder.append(leaderboardScore.getDisplayScore());
                                if (!comboMode) {
                                    statusBuilder.append(context.getString(R.string.rank_unit_score));
                                } else {
                                    statusBuilder.append(context.getString(R.string.rank_unit_combos));
                                }
                                statusBuilder.append(" ");
                            }

                            buffer.release();
                            rankSummary = statusBuilder.toString();
                            sendMessageWhat(60);
                        } catch (Exception ex) {
                            // Released here as well, because the throw skipped the release above.
                            // The retry draws a new level different from this one and may itself
                            // pick the combo board.
                            buffer.release();
                            // not enough scores today: retry with the weekly board
                            if (todayMode)
                                MakyuApp.playGames.loadTopThree(false);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception exception) {
                    }
                });
        return true;
    }

    /**
     * Handles the result of the sign-in screen and ignores other request codes, including 5001
     * from the Play Games screens. On success the account goes to switchAccount, the player is
     * marked signed in, the view refreshes and message 35 is sent. On failure the clients are
     * cleared and the player is marked signed out, so score and achievement calls return early
     * until the next sign-in.
     */
    public void handleSignInResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 9001)
        {
            // Any exception not caught below is swallowed here, including a NumberFormatException
            // from parsing a message without digits; that path also skips handleDataUpdate.
            try
            {
                Task<GoogleSignInAccount> accountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                try
                {
                    switchAccount(accountTask.getResult(ApiException.class));

                    MakyuApp.signedIn = true;
                    MakyuApp.mainActivity.gameView.onTapReady();
                    sendMessageWhat(35);
                    MakyuApp.stats.setLoginState(0);
                    app.logEvent("sign_up", null);
                }
                catch (ApiException exception)
                {
                    MakyuApp.signedIn = false;
                    MakyuApp.stats.setLoginState(1);
                    MakyuApp.stats.setLoginPrompt(1);
                    clearClients();

                    String error = exception.getMessage();
                    if (error != null && error.isEmpty() == false) {
                        // the status code is taken from the digits of the message
                        int errCode = Integer.parseInt(error.replaceAll("[^0-9]", ""));
                        // Example: a message of 12501: gives 12501, the sign-in cancelled code,
                        // and shows nothing, while 4: gives 4, CommonStatusCodes.SIGN_IN_REQUIRED,
                        // and shows the connection toast. Any other digits in the message are
                        // joined onto the code.
                        if (errCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED && errCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
                            showToast(String.format(context.getString(R.string.toast_connect_error)), Toast.LENGTH_SHORT);
                        }
                    } else {
                        error = "signin_other_error";
                    }
                    if (debugLogging) {
                        BuildFlags.logError("PlayGames", "onActivityResult()" + exception + " / " + error);
                    }
                    app.handleDataUpdate();
                }
            }
            catch (Exception unused)
            {
            }
        }
    }

    /**
     * Opens the Play Games achievements screen with request code 5001. Without a signed-in account
     * it records pendingAction 3 and opens the sign-in screen, and switchAccount calls this method
     * again once sign-in completes. A failure to get the screen's intent, whatever its cause,
     * records action 3 and asks for sign-in again.
     */
    public void showAchievements()
    {
        if (!isSignedIn())
        {
            pendingAction = 3;
            signIn(true);
            return;
        }

        pendingAction = 0;
        initClients();

        try
        {
            achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        public void onSuccess(Intent intent) {
                            try {
                                app.mainActivity.startActivityForResult(intent, 5001);
                            } catch (Exception ex) {
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception exception) {
                            reportError(exception, "achievements_exception");
                            pendingAction = 3;
                            launchSignInIntent();
                        }
                    });
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Same flow as showAchievements with pendingAction 2, except that a failure leads back to
     * sign-in only when its status is SIGN_IN_REQUIRED; other failures are dropped.
     */
    public void showAllLeaderboards()
    {
        if (!isSignedIn())
        {
            pendingAction = 2;
            signIn(true);
            return;
        }

        pendingAction = 0;
        initClients();

        try
        {
            leaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        public void onSuccess(Intent intent) {
                            try {
                                app.mainActivity.startActivityForResult(intent, 5001);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception exception) {
                            int errCode = reportError(exception, "leaderboards_exception");
                            if (errCode == CommonStatusCodes.SIGN_IN_REQUIRED)
                            {
                                pendingAction = 2;
                                launchSignInIntent();
                            }
                        }
                    });
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Opens the score board of MakyuApp.selectedLevel, otherwise following the same flow as
     * showAllLeaderboards with pendingAction 1. A level outside 0 to 4 makes scoreBoardId throw,
     * and the catch swallows that exception.
     */
    public void showLeaderboard()
    {
        if (!isSignedIn())
        {
            pendingAction = 1;
            signIn(true);
            return;
        }

        pendingAction = 0;
        initClients();

        try
        {
            leaderboardsClient.getLeaderboardIntent(scoreBoardId(MakyuApp.selectedLevel))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        public void onSuccess(Intent intent) {
                            try {
                                app.mainActivity.startActivityForResult(intent, 5001);
                            } catch (Exception exception) {
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        public void onFailure(Exception exception) {
                            int errCode = reportError(exception, "leaderboards_exception");
                            if (errCode == CommonStatusCodes.SIGN_IN_REQUIRED)
                            {
                                pendingAction = 1;
                                launchSignInIntent();
                            }
                        }
                    });
        }
        catch (Exception exception)
        {
        }
    }

    public void signInAgain() {
        signIn(true);
    }

    /**
     * Pushes to the server every achievement that local progress has earned but
     * unlockedAchievements does not yet mark, and marks as earned locally those the server already
     * has. It returns true without doing anything when services are disabled or in a test build,
     * and false when not signed in or without an achievements client.
     */
    public boolean syncAchievements()
    {
        if (BuildFlags.servicesDisabled || BuildFlags.testBuild)
            return true;
        if (!isSignedIn())
            return false;
        if (this.achievementsClient == null)
            return false;

        achieveIds = this.context.getResources().getStringArray(R.array.achieve_ids);
        achieveNames = this.context.getResources().getStringArray(R.array.achieve_str);

        // Each index falls into one of three cases. Not marked but earned locally: unlocked on the
        // server. Marked but not earned locally: progress set to 5 so isUnlocked agrees with the
        // server. Anything else: left alone. Example: index 3 with progress 5 and no mark is
        // unlocked and logged, and index 30 marked with progress 0 gets progress 5.
        for (int i = 0; i < achieveIds.length; i++) {
            if (!unlockedAchievements[i] || isUnlocked(i)) {
                if (!unlockedAchievements[i] && isUnlocked(i)) {
                    unlockedAchievements[i] = true;
                    this.achievementsClient.unlock(achieveId(i));

                    // Indexes below 25 are also incremented by 5 on the server. Indexes below 20
                    // set MakyuApp.levelIndex, so the last such index handled in the loop wins.
                    if (i < 25) {
                        this.achievementsClient.increment(achieveId(i), 5);
                    }
                    if (i < 20) {
                        MakyuApp.levelIndex = i;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("achievement_id", achieveId(i));
                    app.logEvent("unlock_achievement", bundle);
                }
            } else {
                achieveProgress[i] = 5;
            }
        }

        // Refreshes the view even when nothing changed.
        MakyuApp.mainActivity.gameView.onTapReady();
        return true;
    }

    /**
     * Writes data to the makyu-san snapshot with a cover image and the current time in
     * milliseconds as its description. Only one save runs at a time. A call while pendingSnapshot
     * is set, with null data, or with no signed-in account returns without saving, and the ignored
     * data is not queued.
     */
    public void saveSnapshot(byte[] data) {
        if (this.pendingSnapshot != null || data == null) {
            return;
        }

        this.account = GoogleSignIn.getLastSignedInAccount(this.context);
        if (this.account == null) {
            return;
        }

        this.pendingSnapshot = data;
        Games.getSnapshotsClient(this.app.mainActivity, this.account)
                .open("makyu-san", true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception exception) {
                        BuildFlags.logError("PlayGames", "saveSnapshot Error " + exception);
                        pendingSnapshot = null;
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        Bitmap coverImg = BitmapFactory.decodeResource(app.mainActivity.getResources(), R.drawable.b1);
                        Snapshot snapshot = task.getResult().getData();

                        // Writes the bytes captured when this save began, held in pendingSnapshot,
                        // not any data passed in later.
                        snapshot.getSnapshotContents().writeBytes(pendingSnapshot);

                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                .setCoverImage(coverImg)
                                .setDescription(String.valueOf(System.currentTimeMillis()))
                                .build();

                        // The account is checked again, since sign-out can happen while the open
                        // is running.
                        account = GoogleSignIn.getLastSignedInAccount(context);
                        if (account == null) {
                            pendingSnapshot = null;
                            return null;
                        }

                        Games.getSnapshotsClient(app.mainActivity, account).commitAndClose(snapshot, metadataChange);

                        // Cleared once commitAndClose is issued, or when the open fails or the
                        // account is gone, which lets the next saveSnapshot start.
                        pendingSnapshot = null;
                        return null;
                    }
                });
    }

    /**
     * Submits up to three scores without waiting for results: combo to the level's combo board,
     * and experience and hits to their own boards. Each value is sent only within its range, and
     * nothing is sent without a leaderboards client. Example: combo 2, experience 20 and hits
     * 1000000 send only the experience score.
     */
    public void submitScores(int combo, int experience, int hits, int level)
    {
        if (this.leaderboardsClient == null)
            return;

        // Combo counts 3 to 999 go to the combo board of the level, which must be 0 to 4. This
        // is skipped when legacy data exists.
        if (combo >= 3 && combo < 1000 && !this.app.hasLegacyData())
        {
            this.leaderboardsClient.submitScore(
                    comboBoardId(level),
                    combo);
        }

        if (experience >= 20 && experience < 1000000)
        {
            this.leaderboardsClient.submitScore(
                    this.context.getString(R.string.leaderboard_ex),
                    experience);
        }

        if (hits >= 20 && hits < 1000000)
        {
            this.leaderboardsClient.submitScore(
                    this.context.getString(R.string.leaderboard_hit),
                    hits);
        }
    }

    /**
     * Submits a score to the score board of the given level, waits for the server, and answers
     * with message 50. arg1 is 1 on success and 0 on failure, on legacy data, or on a score under
     * 200. It returns true when skipped for disabled services or test builds, and false without
     * any message when there is no leaderboards client.
     */
    public boolean submitScore(int level, int score)
    {
        if (BuildFlags.servicesDisabled || BuildFlags.testBuild)
            return true;

        if (this.app.hasLegacyData())
        {
            // Legacy data blocks submission and logs a select_content event carrying the level and
            // score, for example item_id ERR:LV=2,SC=4500.
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "SUBMIT_ERR_DATA1");
            bundle.putString("item_id", "ERR:LV=" + level + ",SC=" + score);
            this.app.logEvent("select_content", bundle);

            sendMessage(50, 0);
            return false;
        }

        if (score < 200)
        {
            sendMessage(50, 0);
            return false;
        }

        if (this.leaderboardsClient == null)
            return false;

        // Also holds off loadRanks for a minute from the start of the submission.
        recordCheckTime();

        this.leaderboardsClient.submitScoreImmediate(scoreBoardId(level), score)
                .addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                    public void onSuccess(ScoreSubmissionData scoreSubmissionData) {
                        Log.d("PlayGames", "enteredScore: SUCCESS");
                        sendMessage(50, 1);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(Exception exception) {
                        Log.d("PlayGames", "enteredScore: FAILURE " + exception);
                        sendMessage(50, 0);
                    }
                });
        return true;
    }

    /**
     * Returns the display name at the given index in achieve_str, which is re-read on each call. A
     * negative index returns the non_player_name string instead.
     */
    public String achieveName(int index)
    {
        if (index < 0)
        {
            return this.context.getString(R.string.non_player_name);
        }

        achieveNames = this.context.getResources().getStringArray(R.array.achieve_str);
        return achieveNames[index];
    }

    /**
     * Turns the result of a game into achievement progress, then calls syncAchievements. Score
     * tiers for a level use indexes level*4 to level*4+3, and combo tiers use 20 to 24. Each
     * qualifying game adds 1, and a tier in 0 to 24 counts as earned at 5. Tiers above the first
     * also need the previous tier already marked in unlockedAchievements, which only
     * syncAchievements and the server load set.
     */
    public void unlockByProgress(int level, int score, int combo)
    {
        if (BuildFlags.servicesDisabled || BuildFlags.testBuild)
            return;

        // Example: level 2 with score 12000 adds 1 to index 8, while indexes 9 and 10 progress
        // only if 8 and 9 are already marked. After five such games, index 8 reaches 5 and is
        // unlocked at the sync.
        if (score >= 2000) {
            unlockAchievement(level * 4);
        }
        if (score >= 5000) {
            if (this.unlockedAchievements[level * 4]) {
                unlockAchievement((level * 4) + 1);
            }
        }
        if (score >= 10000) {
            if (this.unlockedAchievements[(level * 4) + 1]) {
                unlockAchievement((level * 4) + 2);
            }
        }
        if (score >= 50000 && this.unlockedAchievements[(level * 4) + 2]) {
            unlockAchievement((level * 4) + 3);
        }
        if (combo >= 20) {
            unlockAchievement(20);
        }
        if (combo >= 40 && this.unlockedAchievements[20]) {
            unlockAchievement(21);
        }
        if (combo >= 60 && this.unlockedAchievements[21]) {
            unlockAchievement(22);
        }
        if (combo >= 80 && this.unlockedAchievements[22]) {
            unlockAchievement(23);
        }
        if (combo >= 100 && this.unlockedAchievements[23]) {
            unlockAchievement(24);
        }

        // Sums the five entries of MakyuApp.bonuses. Indexes 25 to 30 need only one qualifying
        // total, because isUnlocked accepts any positive progress above index 24. Example: a total
        // of 60000 sets 25, 26 and 27.
        int total = 0;
        for (int i = 0; i < 5; i++) {
            total += MakyuApp.bonuses[i];
        }

        if (total >= 5000) {
            this.achieveProgress[25] = 1;
        }
        if (total >= 10000) {
            this.achieveProgress[26] = 1;
        }
        if (total >= 50000) {
            this.achieveProgress[27] = 1;
        }
        if (total >= 100000) {
            this.achieveProgress[28] = 1;
        }
        if (total >= 200000) {
            this.achieveProgress[29] = 1;
        }
        if (total >= 500000) {
            this.achieveProgress[30] = 1;
        }
        // Indexes 31 and 32 need a score of 10000 or more on levels 2 and 3 respectively.
        if (level == 2 && score >= 10000) {
            this.achieveProgress[31] = 1;
        }
        if (level == 3 && score >= 10000) {
            this.achieveProgress[32] = 1;
        }
        // Indexes 33 to 38 follow the MakyuApp.multiplier thresholds 10, 20, 40, 60, 80 and 99.
        if (MakyuApp.multiplier >= 10) {
            this.achieveProgress[33] = 1;
        }
        if (MakyuApp.multiplier >= 20) {
            this.achieveProgress[34] = 1;
        }
        if (MakyuApp.multiplier >= 40) {
            this.achieveProgress[35] = 1;
        }
        if (MakyuApp.multiplier >= 60) {
            this.achieveProgress[36] = 1;
        }
        if (MakyuApp.multiplier >= 80) {
            this.achieveProgress[37] = 1;
        }
        if (MakyuApp.multiplier >= 99) {
            this.achieveProgress[38] = 1;
        }

        syncAchievements();
    }

    /**
     * Adds one step: it increments the achievement on the server by 1 when a client exists and
     * always adds 1 to the local counter, so local progress keeps counting while signed out. It
     * does nothing at all when services are disabled or in test builds.
     */
    public void unlockAchievement(int index)
    {
        if (BuildFlags.servicesDisabled || BuildFlags.testBuild)
            return;

        if (this.achievementsClient != null)
        {
            this.achievementsClient.increment(achieveId(index), 1);
        }

        achieveProgress[index]++;
    }

    /**
     * Signed in here means GoogleSignIn remembers an account; MakyuApp.signedIn is not consulted.
     */
    public boolean isSignedIn()
    {
        return GoogleSignIn.getLastSignedInAccount(this.context) != null;
    }

    /**
     * Example: index 24 with progress 4 is not earned and with 5 it is, while index 25 is earned
     * at 1.
     */
    public boolean isUnlocked(int index)
    {
        return index <= 24 ? achieveProgress[index] >= 5 : achieveProgress[index] > 0;
    }

}
