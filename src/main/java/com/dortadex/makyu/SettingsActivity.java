/*
 * Hosts the game's settings screen: a preference fragment with language, share, ranking and
 * achievement entries, plus four reward switches that unlock by player level or by watching a
 * rewarded ad. Work that must leave the fragment, such as restarting after a language change or
 * opening the ad after the countdown, is posted to a handler on a background HandlerThread, whose
 * callback passes it back to the UI thread. The activity and fragment share static state:
 * activeInstance, messageHandler and confirmDialog here, plus reward flags, level and stats on
 * MakyuApp. onCreate sets activeInstance before initContent adds the fragment that reads it.
 */
package com.dortadex.makyu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.DropDownPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Set by returnToMain once it has started a new MainActivity.
     */
    boolean returningToMain = false;

    /**
     * The most recently created SettingsActivity; the static fragment reaches its activity and
     * application through it, and each onCreate replaces it.
     */
    private static SettingsActivity activeInstance;
    private static Handler messageHandler;
    private HandlerThread handlerThread;
    /**
     * Static so that the message callback and the fragment can both dismiss the reward
     * confirmation dialog.
     */
    static AlertDialog confirmDialog;

    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            // what is copied into a final local because the Message is recycled after
            // handleMessage returns, while the Runnable runs later on the UI thread.
            final int what = message.what;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (what) {
                        // 101 relaunches MainActivity; it is posted after a language change and
                        // when the preference listener cannot be registered.
                        case 101:
                            returnToMain();
                            break;

                        // 102 is posted when the reward countdown ends: it opens the rewarded ad,
                        // or shows a toast when amazonStore is set, and then closes the dialog.
                        case 102:
                            MakyuApp app = (MakyuApp) activeInstance.getApplication();
                            if (app.amazonStore == true)
                            {
                                if (app.amazonStore) { app.showToast(getString(R.string.failed_amazon)); }
                            }
                            else
                            {
                                app.showRewardedAd();
                            }
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                            break;

                        default:
                            break;
                    }
                }
            });
            // Returning true marks the message as handled, so the Handler does not also call its
            // own handleMessage.
            return true;
        }
    };

    private void returnToMain()
    {
        // Finishes the current main screen first, so only the MainActivity started below remains.
        if (MakyuApp.mainActivity != null)
            MakyuApp.mainActivity.finish();

        returningToMain = true;

        if (MakyuApp.playGames != null)
            MakyuApp.playGames.rankSummary = "";

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);
        startActivity(intent);

        // Closes this screen one second after starting MainActivity; onTick is empty, so only
        // onFinish matters.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish()
            {
                finish();
            }
        }.start();
    }

    /**
     * Builds the preference list from R.xml.widgets and handles its clicks and changes, listening
     * to shared preference changes only between onResume and onPause. pendingReward carries the
     * chosen switch from the click, through the confirmation dialog and its countdown, to onResume
     * after the ad closes.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Holds the index read in onCreatePreferences; it is not updated on change, so any later
         * choice different from it posts the restart message.
         */
        private int languageIndex = 0;
        private MakyuApp app;
        /**
         * -1 means no reward is pending. Values 0 to 3 index rewardUnlocked and map to nonstop,
         * hi_speed, remove_ads and kosoren.
         */
        private int pendingReward = -1;
        /**
         * True while the dialog countdown is live; every dialog outcome clears it so a late tick
         * stops relabelling the button.
         */
        private boolean countdownRunning;
        /**
         * Replaced on each click of a locked switch; every cancel call checks it for null, since
         * it is unset before the first such click.
         */
        private CountDownTimer rewardTimer;

        /**
         * Message.obtain takes a pooled Message; arg1 is set, but neither handled case reads it.
         */
        private void postMessage(final int what, final int arg)
        {
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg;

            messageHandler.sendMessage(message);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            try
            {
                // Every step here sits in a catch that ignores errors, so a null activeInstance or
                // missing language preference leaves the screen partly set up without a crash.
                app = (MakyuApp)activeInstance.getApplication();

                setPreferencesFromResource(R.xml.widgets, rootKey);

                updateLockedItems();

                DropDownPreference language = (DropDownPreference) findPreference("language");

                languageIndex = MakyuApp.stats.getLanguageIndex();
                language.setValueIndex(languageIndex);
                // Switch 3 is kosoren. It mirrors kosorenOn and also writes it back through
                // setKosorenEnabled.
                setRewardSwitch(3, MakyuApp.kosorenOn);
            }
            catch (Exception e) {}
        }

        /**
         * Any id other than 1, 2 or 3 (including 0 and -1) selects nonstop. Only id 3 also stores
         * the value in stats and kosorenOn.
         */
        public void setRewardSwitch(int id, boolean value)
        {
            String switchId = "nonstop";
            if (id == 1) { switchId = "hi_speed"; }
            if (id == 2) { switchId = "remove_ads"; }
            if (id == 3) { switchId = "kosoren"; MakyuApp.stats.setKosorenEnabled(value); MakyuApp.kosorenOn = value; }

            // A key not on the current screen is skipped, so for it only the kosoren side effects
            // above can happen.
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) findPreference(switchId);
            if (switchPreference != null)
            {
                switchPreference.setChecked(value);
            }
        }

        /**
         * Unlock levels are: kosoren 10, nonstop 20, hi_speed 40, remove_ads 60. A switch is also
         * unlocked once its rewardUnlocked entry is set. Locked switches are forced off and show the
         * locked summary.
         */
        public void updateLockedItems()
        {
            int level = MakyuApp.currentLevel();

            boolean nonstopLocked = true;
            boolean hiSpeedLocked = true;
            boolean removeAdsLocked = true;
            boolean kosorenLocked = true;

            SwitchPreferenceCompat switchPreference;

            if (level >= 20)
                nonstopLocked = false;
            if (level >= 40)
                hiSpeedLocked = false;
            if (level >= 60)
                removeAdsLocked = false;
            if (level >= 10)
                kosorenLocked = false;

            switchPreference = (SwitchPreferenceCompat) findPreference("nonstop");
            // If nonstop is absent the method ends here; once it exists, the three later lookups
            // are used without a null check.
            if (switchPreference == null)
                return;
            // Example: at level 25 nonstop is unlocked, while hi_speed stays locked unless
            // rewardUnlocked[1] is set, and is then forced off with its locked summary.
            if (!nonstopLocked || MakyuApp.rewardUnlocked[0])
                switchPreference.setSummary(getString(R.string.game_nonstop_summary));
            else
            {
                switchPreference.setChecked(false);
                switchPreference.setSummary(getString(R.string.game_nonstop_locked));
            }

            switchPreference = (SwitchPreferenceCompat) findPreference("hi_speed");
            if (!hiSpeedLocked || MakyuApp.rewardUnlocked[1])
                switchPreference.setSummary(getString(R.string.game_high_speed_summary));
            else
            {
                switchPreference.setChecked(false);
                switchPreference.setSummary(getString(R.string.game_high_speed_locked));
            }

            switchPreference = (SwitchPreferenceCompat) findPreference("remove_ads");
            if (!removeAdsLocked || MakyuApp.rewardUnlocked[2])
                switchPreference.setSummary(getString(R.string.game_remove_ads_summary));
            else
            {
                switchPreference.setChecked(false);
                switchPreference.setSummary(getString(R.string.game_remove_ads_locked));
            }

            switchPreference = (SwitchPreferenceCompat) findPreference("kosoren");
            if (!kosorenLocked || MakyuApp.rewardUnlocked[3])
                switchPreference.setSummary(getString(R.string.game_kosoren_summary));
            else
            {
                switchPreference.setChecked(false);
                switchPreference.setSummary(getString(R.string.game_kosoren_locked));
            }
        }

        /**
         * Keys ranking, achieve and share act at once. A click on a locked reward switch opens a
         * confirmation dialog whose countdown opens the rewarded ad; any other key, including
         * unlocked switches and the language list, returns false so default handling applies.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference pref) {

            // These thresholds repeat those in updateLockedItems, and the level 10 check in
            // onSharedPreferenceChanged repeats kosoren's, so a change must be made in all three
            // places.
            int level = MakyuApp.currentLevel();
            boolean nonstopLocked = true;
            boolean hiSpeedLocked = true;
            boolean removeAdsLocked = true;
            boolean kosorenLocked = true;

            if (level >= 20)
                nonstopLocked = false;
            if (level >= 40)
                hiSpeedLocked = false;
            if (level >= 60)
                removeAdsLocked = false;
            if (level >= 10)
                kosorenLocked = false;

            boolean showRewardedAd = false;
            int rewardId = -1;
            int messageId = R.string.game_kosoren;

            if (pref.getKey().equals("ranking")) { app.continueGame(); return true; }
            if (pref.getKey().equals("achieve")) { app.openAchievements(); return true; }

            if (pref.getKey().equals("share"))
            {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The shared text is the app name and its URL on two lines, with the app name as
                // subject.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n" + getString(R.string.app_url));
                startActivity(sendIntent);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "WEB");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SHARE");
                app.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                return true;
            }

            // By the time this runs the switch's own click has already toggled it on, which is why
            // a declined or failed offer turns it back off through setRewardSwitch.
            if (pref.getKey().equals("nonstop"))
            {
                if (nonstopLocked && (!MakyuApp.rewardUnlocked[0]))
                {
                    showRewardedAd = true;
                    rewardId = 0;
                    messageId = R.string.game_nonstop;
                }
            }
            if (pref.getKey().equals("hi_speed"))
            {
                if (hiSpeedLocked && (!MakyuApp.rewardUnlocked[1]))
                {
                    showRewardedAd = true;
                    rewardId = 1;
                    messageId = R.string.game_high_speed;
                }
            }
            if (pref.getKey().equals("remove_ads"))
            {
                if (removeAdsLocked && (!MakyuApp.rewardUnlocked[2]))
                {
                    showRewardedAd = true;
                    rewardId = 2;
                    messageId = R.string.game_remove_ads;
                }
            }
            if (pref.getKey().equals("kosoren"))
            {
                if (kosorenLocked && (!MakyuApp.rewardUnlocked[3]))
                {
                    showRewardedAd = true;
                    rewardId = 3;
                    messageId = R.string.game_kosoren;
                }
            }

            // Unlocked reward switches and unhandled keys stop here, keeping whatever state their
            // own click gave them.
            if (rewardId < 0)
                return false;

            if (showRewardedAd == true)
                pendingReward = rewardId;

            // The dialog is built on activeInstance, so it is skipped while that activity is
            // finishing; true is still returned.
            if (activeInstance.isFinishing() != true)
            {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONFIRM");
                // The event id carries the pending switch number, for example CONFIRM MODE:1 for
                // hi_speed.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "CONFIRM MODE:" +  pendingReward);
                app.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activeInstance, R.style.MyAlertDialogStyle);

                    alertDialogBuilder.setTitle(getString(R.string.confirm_reward_msg_title));
                    alertDialogBuilder.setMessage(getString(R.string.confirm_reward_msg, getString(messageId)));

                // The label starts at 5 and the countdown ticks replace it. Pressing it skips the
                // wait: the timer is cancelled and the ad opens at once, and onResume later grants
                // the reward if it was earned.
                alertDialogBuilder.setPositiveButton(getString(R.string.confirm_reward_yes, 5), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        countdownRunning = false;
                        if (rewardTimer != null)
                            rewardTimer.cancel();

                        // With amazonStore set the offer is withdrawn: the toggled switch is reset
                        // and pendingReward cleared before the toast.
                        if (MakyuApp.amazonStore == true)
                        {
                            setRewardSwitch(pendingReward, false);
                            pendingReward = -1;
                            app.showToast(getString(R.string.failed_amazon));
                        }
                        else
                            app.showRewardedAd();
                    }
                });

                // Declining turns the toggled switch back off and clears pendingReward before
                // stopping the timer.
                alertDialogBuilder.setNegativeButton(getString(R.string.confirm_reward_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setRewardSwitch(pendingReward, false);

                        pendingReward = -1;
                        countdownRunning = false;
                        if (rewardTimer != null)
                            rewardTimer.cancel();
                    }
                });

                // Back press or a tap outside the dialog takes the same path as the negative
                // button.
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        setRewardSwitch(pendingReward, false);

                        pendingReward = -1;
                        countdownRunning = false;
                        if (rewardTimer != null)
                            rewardTimer.cancel();
                    }
                });

                // Stored in the static field so message 102, the countdown and onPause can dismiss
                // it.
                confirmDialog = alertDialogBuilder.create();
                confirmDialog.show();

                countdownRunning = true;

                // Counts the positive button down and starts the reward when it runs out
                rewardTimer = new CountDownTimer(1000 * 4, 940)
                {
                    // Ticks come about every 940 ms over 4000 ms, and the label shows
                    // millisUntilFinished / 940 + 1: near 4000 ms it reads 5, near 3060 ms 4, and
                    // down to 1 near 240 ms. Errors once the dialog is gone are ignored.
                    public void onTick(long millisUntilFinished)
                    {
                        try
                        {
                            if (countdownRunning == true)
                                confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.confirm_reward_yes, (millisUntilFinished / 940) + 1));
                        }
                        catch (Exception e) {}
                    }

                    // Runs only if no button or cancel stopped the timer first; with a reward
                    // still pending it logs and posts 102, whose handler opens the ad on the UI
                    // thread.
                    public void onFinish() {
                        countdownRunning = false;

                        if ((confirmDialog != null) && (pendingReward >= 0))
                        {
                            if (MakyuApp.amazonStore == true)
                            {
                                setRewardSwitch(pendingReward, false);
                                pendingReward = -1;
                                app.showToast(getString(R.string.failed_amazon));
                            }
                            else
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RW_IT");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "RW_IT:ID=" +  pendingReward);
                                app.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                postMessage(102, 0);
                            }

                            confirmDialog.dismiss();
                        }
                    }
                };
                rewardTimer.start();
            }

            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("language"))
            {
                // Saving runs before the comparison below reads getLanguageIndex.
                MakyuApp.stats.saveSettings();

                // Language changed - restart
                if (languageIndex != MakyuApp.stats.getLanguageIndex())
                    postMessage(101, 0);
            }
            else if (key.equals("kosoren"))
            {
                // Applies the kosoren change only when the switch is unlocked by level 10 or a
                // reward. kosorenOn is then set from GameProgress.kosorenDefault.
                if ((MakyuApp.currentLevel() >= 10) || MakyuApp.rewardUnlocked[3])
                {
                    MakyuApp.stats.saveSettings();
                    MakyuApp.kosorenOn = GameProgress.kosorenDefault;
                }
            }
        }

        /**
         * Runs on return from the ad. An earned reward sets its rewardUnlocked entry, turns the switch
         * on and refreshes the game view. Either outcome is logged.
         */
        @Override
        public void onResume() {
            super.onResume();

            String id = "";
            boolean success = false;

            // rewardEarned is read and cleared here; when it is false a pending switch is still
            // logged, with the closed-ad prefixes.
            if (MakyuApp.rewardEarned == true)
            {
                if (pendingReward >= 0)
                {
                    success = true;
                    // pendingReward is 0 to 3 here, matching the four rewardUnlocked entries and
                    // the switch ids of setRewardSwitch.
                    MakyuApp.rewardUnlocked[pendingReward] = true;
                    setRewardSwitch(pendingReward, true);

                    MakyuApp.lastRewardTime = System.currentTimeMillis();

                    MakyuApp.mainActivity.gameView.onTapReady();

                    // Any value above 2 maps to kr, the short code for kosoren.
                    switch (pendingReward)
                    {
                        case 0:
                            id = "ns";
                            break;

                        case 1:
                            id = "hs";
                            break;

                        case 2:
                            id = "ra";
                            break;

                        default:
                            id = "kr";
                            break;
                    }
                }
            }
            else if (pendingReward >= 0)
            {
                switch (pendingReward)
                {
                    case 0:
                        id = "ns";
                        break;

                    case 1:
                        id = "hs";
                        break;

                    case 2:
                        id = "ra";
                        break;

                    default:
                        id = "kr";
                        break;
                }
            }
            // Cleared on every resume, so a reward is granted at most once and a resume with
            // nothing pending also drops a stray rewardEarned.
            pendingReward = -1;
            MakyuApp.rewardEarned = false;

            // Example: an earned hi_speed reward logs RW_SE with RW_ST:hs; an ad closed without
            // reward for nonstop logs RW_CL_SE with RW_CL_ST:ns.
            if (id.length() > 0)
            {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, (success == true) ? "RW_SE" : "RW_CL_SE");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ((success == true) ? "RW_ST:" : "RW_CL_ST:") +  id);
                app.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
            // Refreshes the locks after any grant, so a newly unlocked switch shows its normal
            // summary.
            updateLockedItems();

            try
            {
                // The listener is registered only while resumed and removed in onPause; if
                // registration throws, message 101 relaunches MainActivity.
                getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
            catch (Exception e)
            {
                postMessage(101, 0);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            try
            {
                // Pairs with the registration in onResume, so preference changes made while paused
                // are not acted on.
                getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            }
            catch (Exception e)
            {}

            // Stops the countdown. A reward still offered in the open dialog then starts the ad at
            // once, or is dropped for the Amazon store.
            countdownRunning = false;
            if (rewardTimer != null)
                rewardTimer.cancel();
            if ((confirmDialog != null) && confirmDialog.isShowing() && (pendingReward >= 0))
            {
                if (MakyuApp.amazonStore)
                {
                    pendingReward = -1;
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RW_IT_P");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "RW_IT_P:ID=" + pendingReward);
                    app.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    app.showRewardedAd();
                }

                confirmDialog.dismiss();
            }
        }
    }

    /**
     * Only the root screen resets the title; sub-screens keep the title set in
     * onPreferenceStartFragment.
     */
    private void updateTitle() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setTitle(R.string.help_settings);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A fresh start adds the fragment; after recreation the fragment manager restores it, and the
     * title is read from the saved state under this activity's simple class name.
     */
    private void initContent(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_settings);

        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        else
        {
            setTitle(savedInstanceState.getCharSequence(SettingsActivity.class.getSimpleName()));
        }

        getSupportFragmentManager().addOnBackStackChangedListener(() -> updateTitle());
    }

    /**
     * Opens the fragment named by the preference with its extras as a sub-screen on the back
     * stack, so Up or Back returns to the list, and shows its title.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref)
    {
        Bundle args = pref.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        setTitle(pref.getTitle());
        return true;
    }

    /**
     * Always returns true. finish is called when popBackStackImmediate() returns false, and exceptions are ignored.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        try
        {
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                finish();
            }
        }
        catch (Exception e) {}

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards sign-in results to playGames when it exists.
        if (MakyuApp.playGames != null)
            MakyuApp.playGames.handleSignInResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // In an unlockAll build every reward switch is marked unlocked before any screen code
        // reads the flags.
        if (BuildFlags.unlockAll == true)
        {
            for (int i = 0; i < 4; i++)
            {
                MakyuApp.rewardUnlocked[i] = true;
            }
        }

        // The saved locale is applied before setTitle and setContentView, so the title and layout
        // load in that language.
        if (MakyuApp.stats != null)
            MakyuApp.setLanguage(MakyuApp.stats.getLanguageCode(), this);

        setTitle(R.string.help_settings);
        // Set before initContent adds the fragment, whose onCreatePreferences reads the
        // application through it.
        activeInstance = this;
        setupActionBar();

        initContent(savedInstanceState);

        // The thread only dispatches messages; each message's work returns to the UI thread
        // through runOnUiThread. It is named after the MainActivity class.
        handlerThread = new HandlerThread(MainActivity.class.getName());
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        // getLooper returns null only when the thread is not alive; messageHandler then keeps
        // whatever value it held before.
        if (looper != null) {
            messageHandler = new Handler(looper, messageCallback);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // quitSafely delivers messages that are already due and then stops the thread.
        handlerThread.quitSafely();
    }

    /**
     * Menu and media-rewind keys close the screen; every other key goes to the default handling,
     * and true is returned when either one handled it.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            {
                finish();
                handled = true;
                break;
            }
        }

        if (!handled && !super.onKeyDown(keyCode, event)) {
            return false;
        } else {
            return true;
        }
    }
}
