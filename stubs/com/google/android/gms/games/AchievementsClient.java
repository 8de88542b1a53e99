// Stand-in for Play Games' AchievementsClient (the real library is unavailable here): states kept in the app's SharedPreferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Lists only achievements the player touched: unlock() unlocks one; increment() alone only
// reveals it (the stand-in knows no step totals, so steps are not counted).
public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Context context;
    private final GoogleSignInAccount account;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("gms_stand_in_achievements_" + Uri.encode(account.getId()), Context.MODE_PRIVATE);
    }

    /**
     * The forceReload flag is ignored, because the states always come from local
     * SharedPreferences; Play Games uses it to skip its cached data.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (account == null) return Games.signInRequired();
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : new TreeMap<>(prefs().getAll()).entrySet()) {
            list.add(new Achievement(e.getKey(), (Integer) e.getValue()));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public void unlock(String id) {
        if (account != null) prefs().edit().putInt(id, Achievement.STATE_UNLOCKED).commit();
    }

    public void increment(String id, int steps) {
        if (account != null && !prefs().contains(id)) prefs().edit().putInt(id, Achievement.STATE_REVEALED).commit();
    }

    public Task<Intent> getAchievementsIntent() {
        if (account == null) return Games.signInRequired();
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
