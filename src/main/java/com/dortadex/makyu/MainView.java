/*
 * Runs a single-screen OpenGL pitch-and-catch game. A Timer posts update() and tick() to the UI
 * thread at a fixed rate. update() drives the pitch state machine, and drawFrame() renders the
 * scene and HUD from the same fields. Taps reach onTap(), which starts a pitch when idle or begins
 * the catcher's swing; update() judges that swing a few ticks later. Progress lives partly in the
 * shared MakyuApp and partly here, and getStateAsString() flattens it into a fixed comma-separated
 * record that loadState() reads back by position. Saves go through the native stringFromJNI() and
 * a cipher keyed from the app id before reaching a private file, and other components learn of
 * events only through Message codes sent to the constructor's Handler.
 */
package com.dortadex.makyu;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.dortadex.makyu.graphics.GameRenderer;
import com.dortadex.makyu.graphics.Sprite;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.opengles.GL10;

public class MainView extends GLSurfaceView {
    private static String TAG = "MainView";
    static MakyuApp app;
    public static int hudOffset = 40; //Distance between the top of screen and menu
    /**
     * Static, so every message from any instance, including from the static tick(), goes to the
     * handler of the most recently built view.
     */
    private static Handler handler;
    private static int tickCounter;
    public static String statusText;
    public static String hintText;
    /**
     * Interval after which tick() sends message 27: 180000 ms (three minutes) normally, and 0 when
     * Debug.quickReport is set, so any positive gap triggers it.
     */
    private static final long reportIntervalMs = (!Debug.quickReport ? 1 : 0) * 180000;

    /**
     * Degrees-to-radians factor (pi/180) for the cosine and sine motion patterns, whose angles are
     * kept as whole degrees.
     */
    private static final double DEG_TO_RAD = 0.017453292519943295;

    //HUD positions
    private static int scoreX;
    private static int streakX;
    private static int streakY;
    private static int pitchTextX;
    private static int pitchTextY;
    private static int pointsX;
    private static int pointsY;
    /**
     * Frames drawPitchText waits between animation steps; with 1, frameTick must reach 2, so steps
     * come every second frame.
     */
    private static int frameDelay;

    /**
     * Built by initCipher from keySeed; encrypt and decrypt both use it, so it must exist before
     * any save is read or written.
     */
    private SecretKeySpec cipherKey;

    private final GameRenderer renderer;
    private int viewWidth = 1;
    private int viewHeight = 1;
    /**
     * Design-to-screen factor: the game is laid out on a 640-unit-wide canvas and toPixels
     * multiplies by this, so a 1280-pixel width gives 2.0.
     */
    private float viewScale;

    Resources resources = getContext().getResources();

    //Sound Stuff
    Audio audio;

    //Misc
    Context context;     //Provides access to Android resources.
    /**
     * Non-null exactly while the game loop is scheduled; setRunning creates and cancels it.
     */
    private Timer timer;
    //Random Number
    Random random;

    /**
     * Stays 0 in all code here; several start-of-pitch and game-over checks run only while it is
     * 0.
     */
    int pending;
    int pendingSave;

    //Frames
    private long lastTime = 0L;
    private boolean loaded = false;
    private boolean ready = false;

    //Save File Stuff
    private String saveFileName;
    private String serial;
    private String keySeed;
    private String cipherName;
    private String charsetName;

    private int frameTick = 0;

    static {
        // Loads the native library behind stringFromJNI; it runs before any constructor, which
        // calls that method.
        System.loadLibrary("makyu");
        // HUD anchor points in 640-wide design units, converted with toPixels at draw time; the
        // pitch text and points rows sit 22 units apart below the streak row.
        scoreX = 467;
        streakX = 523;
        streakY = 46;
        pitchTextX = 532;
        pitchTextY = 46 + 22;
        pointsX = 560;
        pointsY = pitchTextY + 22;
        frameDelay = 1;
    }

    TimerLoop timerTask;

    /**
     * Inverted flag: false means the game loop is live. TimerLoop only posts updates while it is
     * false, and setRunning(false) clears it.
     */
    volatile boolean running = true;
    /**
     * Bound to the looper of the thread that builds the view, so every update() and tick() run
     * there one at a time, never on the Timer thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Order matters. handler is stored before reset() posts messages, and
     * setEGLContextClientVersion precedes setRenderer as GLSurfaceView requires. The cipher and
     * charset names are read before initCipher and loadGame use them. reset() runs before
     * loadGame() because reset() zeroes the lives, streak, score and pitchCounts that the load
     * then fills in.
     */
    public MainView(Context context, Handler h, int width, int height) {
        super(context);
        getHolder().addCallback(this);
        this.context = context;
        app = ((MainActivity) context).makyuApp;

        handler = h;
        setEGLContextClientVersion(1);
        renderer = new GameRenderer(context);
        setRenderer(renderer);
        viewWidth = width;
        viewHeight = height;
        // A 960-pixel-wide view gives a scale of 1.5; onMeasure recomputes it once the measured
        // size is known.
        viewScale = width / 640.0F;

        serial = getSerial();

        random = new Random();
        pending = 0;
        pendingSave = 0;

        //Read serial number to create a key
        keySeed = stringFromJNI(serial, 0);
        cipherName = this.context.getString(R.string.a3);
        charsetName = this.context.getString(R.string.u3);
        saveFileName = this.context.getString(R.string.data);
        // Sets defaults in case the save read below is missing or rejected.
        resetState(); //Create default save state
        keySeed = keySeed + serial;
        initCipher();

        audio = new Audio();
        audio.init();
        reset();
        loadGame();

        // With no recorded pitches, the selection falls back to makyu 0.
        if (getPitchCount() <= 0) app.currentMakyu = 0;
    }

    //Checks whether online data should replace the local state
    private boolean isValidUpdate(String data){
        CloudSave cloud = app.cloud;
        if(cloud == null) return false;
        if(cloud.playerId == null) return false;
        try{
            String[] array;
            array = data.split(",");
            int saved = Integer.parseInt(array[0]);
            String name = array[1];
            String outfit = array[2];

            if(!app.cloud.playerId.equals(name)) return true;
            int pitches = 0;
            for(int i = 0; i < 5; i++){
                pitches += app.hitCounts[i];
            }
            if(pitches < saved) return true;

        }catch(Exception e) {}
        return false;
    }

    //Decrypts string using cipher key
    private String decrypt(String in){
        String result = "";
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(cipherName);
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            byte[] inBytes = in.getBytes(charsetName);
            byte[] decryptedBytes = cipher.doFinal(Base64.decode(inBytes, 0));
            result = new String(decryptedBytes);
        } catch (Exception e) {

            result = "";
        }
        return result;

    }

    //Encrypts string using cipher key
    private String encrypt(String in){

        String result = "";
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(cipherName);
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
            byte[] encryptedBytes = cipher.doFinal(in.getBytes(charsetName));
            result = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    //Reset save state to default
    private void resetState(){
        app.currentMakyu = 0;
        lives = 0;
        totalPoints = 0;
        streak = 0;
        bestScore = 0;
        for(int i = 0; i < 7; i++){
            pitchCounts[i] = 0;  //Amount of pitches hit
        }

        app.resetData();
    }

    /**
     * Closes a lost round. It clears roundOver and sets roundDone, which makes onTap ignore taps
     * until reset() clears it. It then stops the timer, adds this round's counts to the lifetime
     * totals, optionally posts message 30, and saves.
     */
    private void finishRound(boolean reset){
        roundOver = false;
        roundDone = true;
        pause();

        // Only slots 0 to 4 are added, index for index; slot 5 (early swings) and slot 6 (passed
        // balls) are not carried into pitchTotals.
        for(int i = 0; i < 5; i++) {
            app.pitchTotals[i] += pitchCounts[i];
        }
        if(reset){
            sendMessage(30);
        }
        saveState();

    }

    /**
     * Scales a design coordinate and truncates: with viewScale 1.5, 75 becomes 112.
     */
    private int toPixels(int i){
        return (int)(i * viewScale);
    }
    /**
     * Returns -1 to r-2, since nextInt(r) gives 0 to r-1; randomInt(5) yields -1 to 3. Every
     * random range below follows from this offset, and r must be positive or nextInt throws.
     */
    private int randomInt(int r){
        return random.nextInt(r) - 1;
    }

    //After a save state is gathered, this splits the state up into proper values.
    private void loadState(String in, boolean full){
        try{
            String[] split;
            int k = 0;
            split = in.split(",");
            // Read before the version check, so even a rejected record updates cloudPitchTotal.
            MainView.app.cloudPitchTotal = Integer.parseInt(split[k]);
            k = 3; //Skips player id and name
            // A different data version discards the record. A full load also replaces local state
            // with defaults and saves them; a partial cloud load just returns.
            if(!split[k].equals(context.getString(R.string.data_version))) {
                if(full){
                    resetState();
                    saveState();
                }
                return;
            }
            k++;

            for(int i = 0; i < 5; i++){
                MainView.app.highScores[0][i] = Integer.parseInt(split[k]); k++;
                MainView.app.highScores[1][i] = Integer.parseInt(split[k]); k++;
                MainView.app.bestStreaks[0][i] = Integer.parseInt(split[k]); k++;
                MainView.app.bestStreaks[1][i] = Integer.parseInt(split[k]); k++;
                MainView.app.bestAverages[i] = Float.parseFloat(split[k]); k++;
                MainView.app.averagePoints[i] = Float.parseFloat(split[k]); k++;
                MainView.app.hitCounts[i] = Integer.parseInt(split[k]); k++;
                MainView.app.pitchTotals[i] = Integer.parseInt(split[k]); k++;
                MainView.app.clearCounts[0][i] = Integer.parseInt(split[k]); k++;
                MainView.app.clearCounts[1][i] = Integer.parseInt(split[k]); k++;
                MainView.app.failCounts[0][i] = Integer.parseInt(split[k]); k++;
                MainView.app.failCounts[1][i] = Integer.parseInt(split[k]); k++;
                // Five reserved slots close each seventeen-field block.
                k += 5; //reserved
            }

            // Skips the 96 reserved fields, indices 89 to 184.
            for(int i = 0; i < 96; i++){
                k++; //reserved
            }
            MainView.app.coins = Integer.parseInt(split[k]); k++;
            MainView.app.lastBonusTime = Long.parseLong(split[k]); k++;
            MakyuApp.soundEnabled = Integer.parseInt(split[k]) == 1; k++;
            MakyuApp.musicEnabled = Integer.parseInt(split[k]) == 1; k++;
            for(int i = 0; i < 100; i++){
                CloudSave.trophies[i] = Integer.parseInt(split[k]); k++;
            }
            // The second increment skips field 290, the constant 1 written by getStateAsString.
            MainView.app.trophyLevel = Integer.parseInt(split[k]); k++; k++;
            MainView.app.tutorialStep = Integer.parseInt(split[k]); k++;
            // When full is false, as in syncOnline, the current makyu, lives, round score, streak
            // and best streak keep their local values, though pitchCounts below are still
            // overwritten.
            if(full) MainView.app.currentMakyu = Integer.parseInt(split[k]);
            k++;
            if(full) lives = Integer.parseInt(split[k]);
            k++;
            if(full) totalPoints = Integer.parseInt(split[k]);
            k++;
            MainView.app.highScore = Integer.parseInt(split[k]); k++;
            for(int i = 0; i < 7; i++) {pitchCounts[i] = Integer.parseInt(split[k]); k++; }
            if(full) streak = Integer.parseInt(split[k]);
            k++;
            if(full) bestScore = Integer.parseInt(split[k]);
            k++;
            MainView.app.adRewards = Integer.parseInt(split[k]); k++;
            MainView.app.playDays = Integer.parseInt(split[k]); k++;
            MainView.app.reviewState = Integer.parseInt(split[k]); k++;
            MainView.app.activity.sessionCount = Integer.parseInt(split[k]); k++;
            // With skipPlayTime set, the local reportTime and lastTickTime are kept and their two
            // fields skipped.
            if(MainActivity.skipPlayTime){
                k += 2; //Play times are kept
            } else {
                MainView.app.reportTime = Long.parseLong(split[k]); k++;
                MainView.app.lastTickTime = Long.parseLong(split[k]); k++;
            }

            MainView.app.lastVersion = Integer.parseInt(split[k]);


        }
        catch(Exception e) {
            // Fields assigned before the exception keep their new values; only a full load then
            // resets and resaves everything.
            if(full) {
                resetState();
                saveState();
            }
        }

    }

    //Reads file input stream and then decrypts result
    private String readSave(Context context)
    {
        // Joins the file's lines and returns decrypt's result. A missing or unreadable file leaves
        // the text empty, and that is still passed to decrypt.
        String result = "";
        try (FileInputStream fis = context.openFileInput(saveFileName);
             BufferedReader buffered = new BufferedReader(new InputStreamReader(fis, charsetName)))
        {
            String strLine;
            while( (strLine = buffered.readLine()) != null)
            {
                // Each line gets a trailing comma, so the line breaks that Base64 wrapping put
                // into the file come back as commas before decrypt sees the text.
                result += strLine + ",";
            }

        }
        catch (Exception e) {}

        return decrypt(result);

    }

    //Writes encrypted data to file
    private void writeSave(Context context, String data) {

        // Replaces the private save file with the encrypted text; exceptions are swallowed, so a
        // failed write gives no signal.
        try
        {
            FileOutputStream fos = context.openFileOutput(saveFileName, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos, charsetName);

            data = encrypt(data);

            osw.write(data);
            osw.flush();
            osw.close();

        }
        catch (Exception e) {}

    }

    private static void sendMessage(int m)
    {
        postMessage(m, 0);
    }

    /**
     * Uses the static handler stored by the constructor, which must have run first; Message.obtain
     * takes a message from the shared pool.
     */
    private static void postMessage(int m, int i) //Messages are a way of notifying external code that certain things are happening.
    {
        Message msgObj = Message.obtain();
        msgObj.what = m;
        msgObj.arg1 = i;
        handler.sendMessage(msgObj);
    }

    private void openMenu(){
        sendMessage(33);
    }

    /**
     * One game tick, run on the UI thread. The first block advances the catcher's swing and result
     * animation and judges the swing. The switch then moves the pitch through its states: 0 idle,
     * 1 and 2 pitcher stages, 3 and 4 ball moving, 5 ball flying back, 6 pitch finished and 7
     * round over.
     */
    private void update(){
        // Auto-test taps as soon as the ball passes 552, the start of the hit window.
        if(Debug.autoTest && posX > 552.0F){
            onTap(500.0F, 500.0F);
        }
        // Scenes 15 to 18 are the swing; for mode 1 or 2 results, scenes 32 to 34 also animate,
        // wrapping to 19.
        if((scene > 14 && scene < 19) || ((mode == 1 || mode == 2) && scene > 31 && scene < 35) || debug){
            if(!debug){
                // A scene lasts 3 ticks up to 17 and 7 ticks from 18 on, since subTimer must
                // exceed 2 or 6. A tap sets scene 15, so scene 17 is reached on the sixth tick,
                // and the hit check below runs on that same tick with posX as it is then.
                if(++subTimer > (scene > 17 ? 1 : 0) * 4 + 2){ //Change Scene to next scene
                    scene++; subTimer = 0;
                }
                if(scene == 35) scene = 19;
                // Once scene 19 is reached, an early swing (mode 6) jumps to 29 and a missed swing
                // (mode 5) to 31.
                if(scene == 19 && mode == 6) scene = 29;
                if(scene == 19 && mode == 5) scene = 31;
            }

            // The window is posX 552 to 602 around the catcher at 577. It is judged only while
            // mode is still 0, so each swing counts once. In debug mode this block runs every tick
            // without touching state, scene or speed.
            if((scene == 17 && posX >= 552.0 && posX <= 602.0 && mode == 0) || debug){
                if(!debug) {
                    state = 5;
                    offsetX = 0.0F; offsetY = 0.0F;
                }
                distance = (int)posX - 577;
                if(distance < 0) distance = -distance;
                // Speed for the flight back in state 5: 22 minus the distance, minus 6 with a
                // head; distance 4 without a head gives 18.
                if(!debug) speed = (float)(22.0 - distance - hasHead * 6);
                // Bands narrow when hasHead is 1. Without a head, distances 0-2, 3-7, 8-12 and
                // 13-16 give modes 1 to 4; with a head, 0-2, 3-4, 5-6 and 7-8 do.
                if(distance < 3){
                    mode = 1;
                    stage = 30;
                    scene = 32;
                    distance = 30 - distance;
                    streak++;
                    // Integer arithmetic runs left to right, so distance*20/60 truncates before it
                    // is multiplied by the streak.
                    pointsGained = distance * 4 + distance * 20 / 60 * streak + hasHead * streak * 3;
                    active = 1;
                    pitchCounts[0]++;
                    hits[0]++;
                    postSound(2);
                } else if(distance < 8 - hasHead * 3){
                    mode = 2;
                    stage = 30;
                    scene = 32;
                    distance = 30 - distance - hasHead * 2;
                    streak++;
                    // Example with posX 580 and no head: distance 3 is in this band and becomes
                    // 27; with the streak raised to 5, points are 27*4=108 plus 540/80=6 times 5,
                    // so 138.
                    pointsGained = distance * 4 + distance * 20 / 80 * streak + hasHead * streak * 3;
                    active = 1;
                    pitchCounts[1]++;
                    hits[1]++;
                    postSound(2);
                } else if(distance < 13 - hasHead * 6) {
                    mode = 3;
                    stage = 30;
                    distance = 30 - distance - hasHead * 4;
                    streak++;
                    pointsGained = distance * 4 + distance * 20 / 100 * streak + hasHead * streak * 3;
                    active = 1;
                    pitchCounts[2]++;
                    hits[2]++;
                    postSound(1);
                } else if(distance < 17 - hasHead * 8) {
                    mode = 4;
                    distance = 30 - distance - hasHead * 6;
                    streak++;
                    pointsGained = distance * 4 + distance * 20 / 100 * streak + hasHead * streak * 3;
                    active = 1;
                    pitchCounts[3]++;
                    hits[3]++;
                    postSound(1);
                } else if(!debug){
                    // A swing in the window but outside every band costs one life and ends the
                    // streak; the ball still flies back in state 5.
                    mode = 5;
                    lives--;
                    distance = 30 - distance;
                    streak = 0;
                    pointsGained = distance * 4;
                    active = 1;
                    pitchCounts[4]++;
                    postSound(1);
                }
                // Fast mode adds a third, so 138 becomes 184. State 5 then pays the points out in
                // twentieths.
                if(fastTimer) pointsGained += pointsGained / 3;
                pointsPerTick = pointsGained / 20;
                pendingPoints = pointsGained;
                recordStat();
            } else if(scene == 17 && mode == 0){
                //Swung too early
                mode = 6;
                lives -= 2;
                streak = 0;
                active = 1;
                pitchCounts[5]++;
                postSound(3);
                recordStat();
            }
        }

        switch(state){
            case 0:
                break;
            case 1: //Waiting for the pitch
                // The pitcher stage advances every 16 ticks, and once stage passes 5 the base
                // speed is rolled from modes[0]. In the default case randomInt(20)/10 gives -0.1
                // to 1.8, so speed is 2.4 to 4.3.
                if(subTimer > 15){
                    subTimer = 0;
                    if(++stage > 5){
                        switch(modes[0]){
                            case 1:
                                speed = (float)(randomInt(5) / 10.0 + 1.5);
                                break;
                            case 2:
                                speed = (float)(randomInt(20) / 10.0 + 2.0);
                                break;
                            case 3:
                                speed = (float)(randomInt(5) / 10.0 + 6.5);
                                break;
                            case 4:
                                speed = (float)(randomInt(5) / 10.0 + 7.0);
                                break;
                            case 5:
                                speed = (float)(randomInt(5) / 10.0 + 5.2);
                                break;
                            case 6:
                                speed = (float)(randomInt(40) / 10.0 + 2.0);
                                break;
                            default:
                                speed = (float)(randomInt(20) / 10.0 + 2.5);
                        }
                        state = 2;
                    }
                }
                subTimer++;
                break;
            case 2:
                // Stages 6 to 9 last 8 ticks each. After that the ball appears at (100,100) with
                // no offsets and sound 0 is posted.
                if(subTimer > 7){
                    subTimer = 0;
                    if(++stage > 9){
                        postSound(0);
                        state = 3;
                        posX = 100.0F;
                        posY = 100.0F;
                        offsetX = 0.0F;
                        offsetY = 0.0F;
                    }
                }
                // Holds the catcher at scene 14, which onTap requires in state 4 before a swing
                // may start.
                scene = 14;
                subTimer++;
                break;
            case 3:
                // State 3 keeps stepping the pitcher to stage 12 every 11 ticks, then falls into
                // state 4 so the ball moves from its first tick.
                if(subTimer > 10) {
                    subTimer = 0;
                    if(++stage > 11) state = 4;
                }
                subTimer++;
                //fall through
            case 4:
                // modes[3] adds pauses and speed shifts. The thresholds are sorted ascending, and
                // stepIndex walks 0, then 1, then 2 for done. A pause starts at 1.2 times the
                // current threshold and lasts until hopTimer passes the matching target of 19 to
                // 48 ticks.
                switch(modes[3]){
                    case 1:
                        if(posX > thresholds[0] * 1.2 && stepIndex != 2 && hopTimer < targets[0]){
                            hopping = 1;
                        }
                        if(hopTimer > targets[0]){
                            stepIndex = 2;
                            hopping = 0;
                        }
                        break;
                    case 2: {
                        int step = stepIndex;
                        if(step != 2 && posX > thresholds[step] * 1.2 && hopTimer < targets[step]){
                            hopping = 1;
                        }
                        if(step < 2 && hopTimer > targets[step]){
                            stepIndex = step + 1;
                            hopping = 0;
                            hopTimer = 0;
                        }
                        break;
                    }
                    case 3:
                        if(posX > thresholds[0] && stepIndex != 2){
                            stepIndex = 2;
                            // The shift d is 0.9 to 2.8. When speed exceeds 4 it turns negative
                            // for three of the four randomInt(4) results (-1, 1 and 2), and speed
                            // is then clamped.
                            float d = (float)(randomInt(20) * 0.1 + 1.0);
                            if(randomInt(4) != 0 && speed > 4.0) d = -d;
                            speed += d;
                            if(speed < 2.5) speed = 2.5F;
                            if(speed > 5.0) speed = 4.5F;
                        }
                        break;
                    // Shifts at each threshold in turn, then falls through into case 5's pause
                    // check.
                    case 4: {
                        int step = stepIndex;
                        if(step < 2 && posX > thresholds[step]){
                            stepIndex = step + 1;
                            float d = (float)(randomInt(20) * 0.1 + 1.0);
                            if(randomInt(4) != 0 && speed > 4.0) d = -d;
                            speed += d;
                            if(speed < 2.5) speed = 2.5F;
                            if(speed > 5.0) speed = 5.0F;
                        }
                        //fall through
                    }
                    case 5:
                        if(posX > thresholds[0] * 1.2 && stepIndex != 2 && hopTimer < targets[0]){
                            hopping = 1;
                        }
                        if(hopTimer > targets[0]){
                            stepIndex = 2;
                            hopping = 0;
                            float d = (float)(randomInt(20) * 0.1 + 1.0);
                            if(randomInt(4) != 0 && speed > 4.0) d = -d;
                            speed += d;
                            if(speed < 2.0) speed = 2.0F;
                            if(speed > 5.0) speed = 5.0F;
                        }
                        break;
                    // Two pauses, each followed by a speed shift; hopTimer resets between them so
                    // each pause is timed against its own target.
                    case 6: {
                        int step = stepIndex;
                        if(step < 2 && posX > thresholds[step] * 1.2 && hopTimer < targets[step]){
                            hopping = 1;
                        }
                        if(step < 2 && hopTimer > targets[step]){
                            stepIndex = step + 1;
                            hopping = 0;
                            hopTimer = 0;
                            float d = (float)(randomInt(20) * 0.1 + 1.0);
                            if(randomInt(4) != 0 && speed > 4.0) d = -d;
                            speed += d;
                            if(speed < 2.0) speed = 2.0F;
                            if(speed > 5.0) speed = 5.0F;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // visibility 22 fades the ball out by 0.07 a tick, about 15 ticks to vanish; any
                // other value fades it back in.
                if(visibility == 22){
                    fade -= 0.07F;
                    if(fade < 0.0F) fade = 0.0F;
                } else if(fade < 1.0F) fade += 0.07F;
                // The warp flash decays only once started below 1: warps set 0.99, while the 1.0
                // set at pitch start leaves it idle. From 0.99 it reaches 0 in 20 ticks.
                if(flashAlpha < 1.0F && flashAlpha > 0.0F){
                    flashAlpha -= 0.05F;
                    if(flashAlpha < 0.0F) flashAlpha = 0.0F;
                }
                // The ball does not advance while paused. With a vertical pattern (modes[5] > 0)
                // the pause only counts ticks. Otherwise offsetX first pushes the drawn ball
                // ahead, starting at the current speed and slowing by 0.3 a tick. After the pause,
                // trailActive pulls it back, speeding up by 0.15 a tick, until offsetX is back at
                // baseY. posX only advances in the last branch, so the ball also holds still
                // during the pull-back.
                if(hopping > 0 && modes[5] > 0){
                    hopTimer++;
                } else if(hopping > 0){
                    if(hopTimer == 0){
                        baseY = offsetX;
                        vertVel = speed;
                        trailActive = false;
                    }
                    if(vertVel > 0.0F) vertVel -= 0.3F;
                    else {vertVel = 0.0F; trailActive = true;}
                    offsetX += vertVel;
                    hopTimer++;
                } else if(trailActive){
                    vertVel += 0.15F;
                    offsetX -= vertVel;
                    if(offsetX < baseY){
                        offsetX = baseY;
                        trailActive = false;
                    }
                } else if(hopping == 0){
                    // missing, set at frame 1000, turns off all the motion patterns below, but
                    // posX still advances.
                    if(!missing){
                        frameCount++;
                        // modes[2] patterns. Case 1 hides the ball once, from x 200 to 350. Case 2
                        // swings offsetX by up to 15 over a 9-tick period (40 degrees a tick).
                        // Case 3 traces (40cos+20)cos, going from +60 at 0 degrees to +20 at 180
                        // over an 18-tick period.
                        switch(modes[2]){ //Motion Stuff
                            case 1:
                                if(posX > 200.0F && posX < 350.0F && hitWall == 0) visibility = 22;
                                else if(posX > 350.0F) {
                                    hitWall = 1;
                                    visibility = 21;
                                }
                                break;
                            case 2:
                                offsetX = (float)(Math.cos(angleDeg * DEG_TO_RAD) * 15.0);
                                angleDeg += 40; if(angleDeg >= 360) angleDeg -= 360;
                                break;
                            case 3:
                                offsetX = (float)(((float)(Math.cos(angleDeg * DEG_TO_RAD) * 40.0) + 20.0F) * Math.cos(angleDeg * DEG_TO_RAD));
                                angleDeg += 20; if(angleDeg >= 360) angleDeg -= 360;
                                break;
                        }
                        // modes[5] patterns. Case 1 pulls vSpeed 0.12 a tick toward the y=100
                        // line, a spring-like wave. Case 2 bounces between 90 and 110. Case 3
                        // circles with radius 20 at 22 degrees a tick, and since it writes offsetX
                        // too, it overrides any modes[2] offset set above.
                        switch(modes[5]){
                            case 1:
                                posY += vSpeed;
                                vSpeed = posY > 100.0F ? vSpeed - 0.12F : vSpeed + 0.12F;
                                break;
                            case 2:
                                posY += vSpeed;
                                if(posY > 110.0F || posY < 90.0F) vSpeed = -vSpeed;
                                break;
                            case 3:
                                offsetX = (float)(Math.cos(angle * DEG_TO_RAD) * 20.0);
                                offsetY = (float)(Math.sin(angle * DEG_TO_RAD) * 20.0);
                                angle += 22; if(angle >= 360) angle -= 360;
                                break;
                        }

                        // Faces left from x 100 to 500; reachedGoal keeps it facing right after
                        // 500.
                        if(modes[1] > 0){
                            if(posX > 100.0F && posX < 500.0F && reachedGoal == 0) facingLeft = true;
                            else if(posX > 500.0F) {
                                reachedGoal = 1;
                                facingLeft = false;
                            }
                        }

                        // Warps with a flash. Case 1 jumps ahead by knockback (99 to 148) once
                        // past spawnBase, and shiftAmount points back so drawMakyu fades a copy at
                        // the old spot. Cases 2 and 3 jump back by 1.8 times knockback once past
                        // spawnBase+220. Case 3 only increments bounceCount, so it warps back
                        // twice before bounceCount reaches 2.
                        switch(modes[4]){ //Warps the makyu
                            case 1:
                                if(posX > spawnBase && bounceCount != 2){
                                    posX += knockback;
                                    shiftAmount = -knockback;
                                    flashAlpha = 0.99F;
                                    bounceCount = 2;
                                    if(modes[0] == 3 || modes[0] == 4) speed /= 2.0F;
                                }
                                break;
                            case 2:
                                if(posX > spawnBase + 220 && bounceCount != 2){
                                    int b = (int)(knockback * 1.8F);
                                    posX -= b;
                                    shiftAmount = b;
                                    flashAlpha = 0.99F;
                                    bounceCount = 2;
                                    if(modes[0] == 1 || modes[0] == 2) speed -= 1.0F;
                                    if(modes[0] == 3 || modes[0] == 4) speed += 1.0F;
                                }
                                break;
                            case 3:
                                if(posX > spawnBase + 220 && bounceCount != 2){
                                    int b = (int)(knockback * 1.8F);
                                    posX -= b;
                                    shiftAmount = b;
                                    flashAlpha = 0.99F;
                                    bounceCount++;
                                    if(modes[0] == 1 || modes[0] == 2) speed -= 1.0F;
                                    if(modes[0] == 3 || modes[0] == 4) speed += 1.0F;
                                }
                                break;
                        }


                        // modes[0] adjustments, each stopped by warned after its zone. Case 1 adds
                        // 0.06 to 0.08 a tick between x 140 and 280. Case 2 adds -0.01 to 0.28
                        // every second frame between 290 and 380. Cases 3 and 4 brake by 0.45
                        // every fifth frame or by 1.0 every fourth. Case 6 rerolls speed to 1.29
                        // to 5.28, floored at 2, every tenth frame between 100 and 400.
                        switch (modes[0]) { //Speed Stuff
                            case 1:
                                if (posX > 140.0F && posX < 280.0F && warned == 0) {
                                    speed += (float)((randomInt(3) + 7) / 100.0);
                                    if (speed > 4.8) speed = 4.8F;
                                } else if(posX > 280.0F) warned = 1;
                                if (speed < 1.5) speed = 1.5F;
                                break;
                            case 2:
                                if (posX > 290.0F && posX < 380.0F && warned == 0 && frameCount % 2L == 0L) {
                                    speed += (float)(randomInt(30) / 100.0);
                                    if (speed > 4.8) speed = 4.8F;
                                }
                                if(posX > 500.0F) warned = 1;
                                if (speed < 1.5) speed = 1.5F;
                                break;
                            case 3:
                                if(posX > 150.0F && posX < 410.0F && warned == 0 && frameCount % 5L == 0L) {
                                    speed -= 0.45F;
                                    if(speed < 1.5) speed = 1.5F;
                                }
                                if(posX > 330.0F) warned = 1;
                                break;
                            case 4:
                                if(posX > 330.0F && posX < 410.0F && warned == 0 && frameCount % 4L == 0L) {
                                    speed -= 1.0F;
                                    if(speed < 1.5) speed = 1.5F;
                                }
                                if(posX > 450.0F) warned = 1;
                                break;
                            case 6:
                                if (posX > 100.0F && posX < 400.0F && frameCount % 10L == 0L) {
                                    speed = (float)(randomInt(400) / 100.0 + 1.3);
                                    if (speed < 2.0F) speed = 2.0F;
                                }
                                break;
                        }
                    }
                    posX += speed;

                    // The ball counts as passed once it is 20 ticks of travel beyond the right
                    // edge; with speed 3 that is x > 700. Passing costs two lives and the streak,
                    // unless the pitch already ended in an early swing.
                    if(posX > speed * 20.0F + 640.0F){
                        if(mode != 6){
                            lives -= 2;
                            mode = 7; //Makyu passed the catcher
                            scene = 23;
                            streak = 0;
                            pitchCounts[6]++;
                            recordStat();
                        }
                        state = 6;
                        active = 1;
                    }

                    // At exactly frame 1000 the ball restarts from x 100 at a new speed of 2.4 to
                    // 4.3 with no motion patterns; the extra increment moves frameCount past 1000,
                    // and it stops counting while missing.
                    if(frameCount == 1000L){
                        frameCount++;
                        missing = true; //Disappear
                        logDebug();
                        hopping = 0;
                        posX = 100.0F;
                        speed = (float)(randomInt(20) / 10.0 + 2.5);
                    }
                }
                break;
            case 5: //Makyu is now leaving
                // The ball rises 3 units a tick and flies back at the speed set when the swing was
                // judged.
                posY -= 3.0F;
                posX -= speed;

                //Smooth out point gain
                if(pendingPoints > 0){
                    if(pendingPoints <= pointsPerTick){
                        totalPoints += pendingPoints;
                        pendingPoints = 0;
                        pointsPerTick = 0;
                    } else {
                        totalPoints += pointsPerTick;
                        pendingPoints -= pointsPerTick;
                    }
                }

                // Done once the ball is above -20 minus hudOffset, that is -60 with the default
                // offset of 40.
                if(posY < -20 - hudOffset){
                    state = 6;
                }
                break;

            case 6:
                // Runs once per pitch and returns to state 0, so the next tap starts a new pitch.
                if(mode == 0){
                    pointsGained = 0;
                }
                else if((mode == 1 || mode == 2) && !autoPlay) {
                    stage = 88;
                    scene = 20;
                    postEvent(4);
                }
                state = 0;
                buildDescription();
                if(debug){
                    lives = 1;
                    logDebug();
                    if(testCount < 100){
                        autoPlay = true;
                    } else autoPlay = false;
                }
                if(bestScore < streak) bestScore = streak;
                // Running out of lives ends the round at state 7; roundOver makes the next tap
                // call finishRound.
                if(lives <= 0 && pending == 0) {
                    lives = 0;
                    state = 7;
                    roundOver = true;

                }
                // autoPlay starts the next pitch at once; in debug this chains pitches while
                // testCount is below 100.
                if(autoPlay) onTap(0.0F, 0.0F);
                break;
            default:
                break;
        }
    }

    /**
     * Updates the per-makyu average of pointsGained. For the first 200 hits it is a true mean, and
     * after that an exponential average that weights the new pitch 1/200; an average of 100 over 3
     * hits plus 140 gives 440/4 = 110. Every result updates the average, but hitCounts only grows
     * for modes 1 to 4.
     */
    private void recordStat(){
        int t = app.currentMakyu;
        if(app.hitCounts[t] >= 200){
            app.averagePoints[t] = (app.averagePoints[t] * 199.0F + pointsGained) / 200.0F;
        } else {
            app.averagePoints[t] = (app.averagePoints[t] * app.hitCounts[t] + pointsGained) / (app.hitCounts[t] + 1);
        }
        if(mode <= 4) app.hitCounts[t]++;
    }

    /**
     * Draws the ball at posX+offsetX and posY+offsetY, moved down by hudOffset and up by 7; the
     * sprite depends on hasHead and facingLeft. During a warp flash the ball's alpha is fade times
     * (1-flashAlpha), and a copy at posX+shiftAmount gets the complement. At flashAlpha 0.99 the
     * copy at the old spot is nearly opaque and the ball nearly invisible.
     */
    private void drawMakyu(GL10 gl){
        boolean b = false;
        int w;
        if(flashAlpha < 1.0F && flashAlpha > 0.0F) b = true;
        float alpha = fade * (b ? 1.0F - flashAlpha : 1.0F);

        if(hasHead == 1){
            if(facingLeft) w = 86;
            else w = 84;
        } else{
            if(facingLeft) w = 70;
            else w = 21;
        }

        // The main copy is skipped past x 635 or at or above y -20, in design units.
        if(!(posX > 635.0F) && !(posY <= -20.0F)) {
            renderer.sprites[w].drawFaded(gl, toPixels((int)(posX + offsetX)), toPixels((int)(posY - 7.0F + hudOffset + offsetY)), viewScale, viewScale, alpha);
        }

        if(b){
            int x = ((int)posX) + shiftAmount;
            renderer.sprites[w].drawFaded(gl, toPixels((int)(x + offsetX)), toPixels((int)(posY - 7.0F + hudOffset + offsetY)), viewScale, viewScale, 1.0F - alpha);
        }
        prevX = posX;
        prevY = posY;
    }

    private void drawCatcher(GL10 gl){
        // The catcher sprite index is the scene number itself, so scene values double as sprite
        // indices.
        renderer.sprites[scene].draw(gl, toPixels(550), toPixels(hudOffset + 75), viewScale, viewScale);
    }

    /**
     * x and y are screen pixels, compared against toPixels of design coordinates. The first tap
     * after a round ends calls finishRound, which sets roundDone, so nothing else happens on that
     * tap.
     */
    private void onTap(float x, float y){
        if(roundOver){
            finishRound(true);
        }

        if(!roundDone && !busy){
            // Between pitches, or under autoPlay, the top strip holds three buttons: x 260-410 and
            // x 410-640 in the top 50 units, and a corner from x 0 to 80 (200 when the banner
            // shows) in the top 80. A tap on them sends its message and starts no pitch.
            if(state <= 0 || state >= 6 || autoPlay) {
                if(x > toPixels(260) && x < toPixels(410) && y > 0.0F && y < toPixels(50)) {
                    postMessage(32, 0);
                    return;
                }
                if(x > toPixels(0) && x < toPixels((MainView.app.activity.bannerVisible ? 120 : 0) + 80) && y > 0.0F && y < toPixels(80)){
                    postMessage(31, 0);
                    return;
                }
                if(x > toPixels(410) && x < toPixels(640) && y > 0.0F && y < toPixels(50)){
                    openMenu();
                    return;
                }
            }
            // Every other accepted tap posts these, even when the state below ignores it.
            postScreen(4);
            postMessage(41, 0);
            postMessage(26, 0);

            if (state == 0) {
                ready = true;
                MainView.app.activity.hideBanner();
                audio.play();
                if (pending == 0) {
                    // Level l comes from the total recorded pitches: above 20 gives 1, above 50
                    // gives 2 and above 100 gives 3, and makyu 4 gets at least 2, so 60 pitches
                    // give l = 2. modes[6] from the generator then sets hasHead, replacing the
                    // streak test.
                    if (streak > 30 - MainView.app.currentMakyu * 5) hasHead = 1;
                    else if (pending == 0) hasHead = 0;
                    int l = 0;
                    int m = getPitchCount();
                    if(m > 20) l = 1;
                    if(m > 50) l = 2;
                    if(MainView.app.currentMakyu == 4) l = 2;
                    if(m > 100) l = 3;
                    // modes holds seven generated codes, read as speed, facing, visibility, pause
                    // and shift, warp, vertical motion and head, with 0 meaning none in each.
                    modes = LevelGenerator.generate(random, MainView.app.currentMakyu, l);
                    audio.setLevel(l);
                    hasHead = modes[6];
                }

                // Resets the per-pitch fields that update() reads.
                state = 1;
                subTimer = 0;
                stage = 0;
                scene = 13;
                mode = 0;
                pointsGained = 0;
                active = 0;
                warned = 0;
                reachedGoal = 0;
                hitWall = 0;
                stepIndex = 0;
                bounceCount = 0;
                waveStep = 0;
                angleDeg = 0;
                fade = 1.0F;
                frameCount = 0L;
                missing = false;
                for(int i = 0; i < 4; i++) hits[i] = 0;
                // targets are 19 to 48 ticks and thresholds 149 to 348, swapped into ascending
                // order so the first pause or shift comes first; spawnBase is 149 to 248 and
                // knockback 99 to 148.
                targets[0] = randomInt(30) + 20;
                targets[1] = randomInt(30) + 20;
                thresholds[0] = randomInt(200) + 150;
                thresholds[1] = randomInt(200) + 150;
                if(thresholds[0] > thresholds[1]){
                    int v = thresholds[0];
                    thresholds[0] = thresholds[1];
                    thresholds[1] = v;
                }
                hopping = 0;
                hopTimer = 0;
                spawnBase = randomInt(100) + 150;
                knockback = randomInt(50) + 100;
                shiftAmount = 0;
                flashAlpha = 1.0F;
                vSpeed = 1.5F;
                angle = 0;
                fade = 1.0F;
                statusText = "";
                hintText = "";
                clearText();


                // Skips the wait: with stage 6 and subTimer 15, state 1 moves to state 2 two ticks
                // later instead of after about 96.
                if (autoPlay) { //Setup test case
                    state = 1;
                    stage = 6;
                    subTimer = 15;
                }
                // Starts the timer, now that state is 1.
                setRunning(false);
                // A fresh round gets 12 lives, six full hearts.
                if (lives <= 0 && pending == 0) lives = 12;
            } else if (state == 4 && scene == 14) {
                scene = 15;
                subTimer = 0;
                buildDescription(); //Set Text
            }
        }
    }

    private void clearText(){
        statusText = "";
        hintText = "";
        postMessage(20, 0);
    }

    /**
     * Streak digits use sprites 59 to 68 at 1.5 times scale, 12 units apart, with sprite 57 after
     * the number. A place is drawn only when the streak has that many digits, so 57 shows just 5
     * and 7.
     */
    private void drawStreak(GL10 gl){
        float s = 1.5F * viewScale;

        //Streak
        if(streak > 0) {

            renderer.sprites[57].draw(gl, toPixels(streakX + 48 + 1), toPixels(streakY), s, s);

            int b = streak / 1000;
            int n = streak - b * 1000;
            if (streak != n) {
                renderer.sprites[b + 59].draw(gl, toPixels(streakX), toPixels(streakY), s, s);
            }
            b = n / 100;
            int h = n - b * 100; //Hundreds place
            if (streak != h) {
                renderer.sprites[b + 59].draw(gl, toPixels(streakX + 12), toPixels(streakY), s, s);
            }
            b = h / 10; //Tens place
            int ones = h - b * 10;
            if (streak != ones) {
                renderer.sprites[b + 59].draw(gl, toPixels(streakX + 24), toPixels(streakY), s, s);
            }

            renderer.sprites[ones + 59].draw(gl, toPixels(streakX + 36), toPixels(streakY), s, s);

        } else {
            drawEmptyStreak(gl);
        }

        //Points gained, with the currency sign before the first digit shown
        if(active > 0 && pointsGained > 0){
            int b = pointsGained / 10000;
            int k = pointsGained - 10000 * b;
            boolean right = false;

            if(pointsGained != k){
                renderer.sprites[b + 59].draw(gl, toPixels(pointsX + 12), toPixels(pointsY), s, s);
                renderer.sprites[58].draw(gl, toPixels(pointsX), toPixels(pointsY), s, s);
                right = true;
            }

            b = k / 1000;
            int k1 = k - 1000 * b;
            if(pointsGained != k1) {
                renderer.sprites[b + 59].draw(gl, toPixels(pointsX + 24), toPixels(pointsY), s, s);
                if(!right) {renderer.sprites[58].draw(gl, toPixels(pointsX + 12), toPixels(pointsY), s, s); right = true; }
            }
            b = k1 / 100;
            int h1 = k1 - 100 * b;
            if(pointsGained != h1) {
                renderer.sprites[b + 59].draw(gl, toPixels(pointsX + 36), toPixels(pointsY), s, s);
                if(!right) {renderer.sprites[58].draw(gl, toPixels(pointsX + 24), toPixels(pointsY), s, s); right = true; }
            }
            b = h1 / 10;
            int ones = h1 - b * 10;
            if(pointsGained != ones) {
                renderer.sprites[b + 59].draw(gl, toPixels(pointsX + 48), toPixels(pointsY), s, s);
                if(!right) {renderer.sprites[58].draw(gl, toPixels(pointsX + 36), toPixels(pointsY), s, s); right = true; }
            }
            renderer.sprites[ones + 59].draw(gl, toPixels(pointsX + 60), toPixels(pointsY), s, s);
            if(!right) {renderer.sprites[58].draw(gl, toPixels(pointsX + 48), toPixels(pointsY), s, s); }
        }

    }

    private void drawEmptyStreak(GL10 gl){

    }

    private void redraw(){
        postMessage(20, 0);
    }

    /**
     * Shows the result sprite for the current mode once animFrame passes 3, or at once for mode 1,
     * whose sprite cycles through 50 to 56 as animIndex wraps from 6 back to 0. When frameTick
     * exceeds frameDelay it resets, and animFrame steps through 1 to 5.
     */
    private void drawPitchText(GL10 gl){
        if(active > 0){
            int tick = ++frameTick;
            int a = 69;
            if (animFrame > 3 || mode == 1) { //Show text after short delay
                switch (mode) {
                    case 1:
                        a = animIndex + 50;
                        if (animFrame % 2 == 0 && tick > frameDelay) animIndex += 1 - (animIndex == 6 ? 1 : 0) * 7;
                        break;
                    case 2:
                        a = 54;
                        break;
                    case 3:
                        a = 45;
                        break;
                    case 4:
                        a = 46;
                        break;
                    case 5:
                        a = 47;
                        break;
                    case 6:
                        a = 48;
                        break;
                    case 7:
                        a = 49;
                        break;
                    default:
                        break;
                }
                renderer.sprites[a].draw(gl, toPixels(pitchTextX), toPixels(pitchTextY), viewScale * 1.5F, viewScale * 1.5F); //Pitch Text
            }
            if(frameTick > frameDelay){
                frameTick = 0;
                if(animFrame > 4) animFrame = 0;
                animFrame++;
            }
        }

    }

    /**
     * Parses the app id string as hexadecimal and returns it in decimal; a value that is not hex,
     * or does not fit a long, gives an empty string.
     */
    private String getSerial(){
        Long i = 0L;
        try{
            i = Long.decode("0x" + getSerialNumber());
            return "" + (long)i;
        } catch(java.lang.NumberFormatException e){
            return "";
        }
    }

    /**
     * Provided by the native library; called here with mode 0 for the key seed, 1 before saving
     * and 2 after loading.
     */
    private native String stringFromJNI(String s, int i);

    /**
     * Builds the comma-separated record that loadState parses by position, so field count and
     * order must match it exactly. Commas are stripped from the player name so it stays one field.
     * With no cloud connection, the id and name fields are empty. Field 0 is the hit total that
     * isValidUpdate compares.
     */
    private String getStateAsString(){
        int r = 0;
        String s = "";
        for(int i = 0; i < 5; i++){
            r += app.hitCounts[i];
        }
        s += r + ",";
        if(app.cloud != null){
            s += app.cloud.playerId + ",";
            s += app.cloud.playerName.replace(",", "") + ",";
        } else {
            s += ",";
            s += ",";
        }

        s += context.getString(R.string.data_version) + ",";
        for(int i = 0; i < 5; i++){
            s += app.highScores[0][i] + ",";
            s += app.highScores[1][i] + ",";
            s += app.bestStreaks[0][i] + ",";
            s += app.bestStreaks[1][i] + ",";
            s += app.bestAverages[i] + ",";
            s += app.averagePoints[i] + ",";
            s += app.hitCounts[i] + ",";
            s += app.pitchTotals[i] + ",";
            s += app.clearCounts[0][i] + ",";
            s += app.clearCounts[1][i] + ",";
            s += app.failCounts[0][i] + ",";
            s += app.failCounts[1][i] + ",";
            s += "0,"; //reserved
            s += "0,"; //reserved
            s += "0,"; //reserved
            s += "0,"; //reserved
            s += "0,"; //reserved
        }

        for(int i = 0; i < 96; i++){
            s += "0,";
        }
        s += app.coins + ",";
        s += app.lastBonusTime + ",";
        s += (MakyuApp.soundEnabled ? 1 : 0) + ",";
        s += (MakyuApp.musicEnabled ? 1 : 0) + ",";
        for(int i = 0; i < 100; i++){
            s += CloudSave.trophies[i] + ",";
        }
        s += app.trophyLevel + ",";
        s += "1,";
        s += app.tutorialStep + ",";
        s += app.currentMakyu + ",";
        s += lives + ",";
        s += totalPoints + ",";
        s += app.highScore + ",";
        for(int i = 0; i < 7; i++) s += pitchCounts[i] + ",";
        s += streak + ",";
        s += bestScore + ",";
        s += app.adRewards + ",";

        s += app.playDays + ",";
        s += app.reviewState + ",";
        s += app.activity.sessionCount + ",";

        s += app.reportTime + ",";
        s += app.lastTickTime + ",";

        s += app.lastVersion;
        return s;
    }

    /**
     * Six hearts at two lives each, filled from the right: heart i is full at (6-i)*2 lives and
     * half at one less. With 7 lives, hearts 0 and 1 are skipped, heart 2 is half and hearts 3 to
     * 5 are full.
     */
    private void drawLives(GL10 gl){
        for(int i = 0; i < 6; i++) {
            int full = (6 - i) * 2;
            Sprite heart;
            if(lives >= full)
                heart = renderer.sprites[27];
            else if(lives >= full - 1)
                heart = renderer.sprites[28];
            else
                continue;
            heart.draw(gl, toPixels(i * 22 + 495), toPixels(hudOffset + 160), viewScale * 1.2F, viewScale * 1.2F);
        }


    }

    /**
     * The icon sprite is 72 plus the makyu index, except makyu 4, which uses 87.
     */
    private void drawMakyuIcon(GL10 gl){
        if(pending == 0) {
            int t = MainView.app.currentMakyu;
            renderer.sprites[t + 72 + (t == 4 ? 1 : 0) * 11].draw(gl, toPixels(260), toPixels(6), viewScale * 1.5F, viewScale * 1.5F);
        }

    }

    /**
     * Builds statusText by appending one resource string per active modes entry, in modes order,
     * then notes for a head and a missing ball, and posts message 20. With no pattern active, the
     * changeup string replaces the usual suffix.
     */
    private void buildDescription(){
        statusText = "";
        switch (modes[0]) {
            case 1:
                statusText = context.getString(R.string.makyu_speed_up);
                break;
            case 2:
                statusText = context.getString(R.string.makyu_speed_up2);
                break;
            case 3:
                statusText = context.getString(R.string.makyu_speed_down);
                break;
            case 4:
                statusText = context.getString(R.string.makyu_speed_down2);
                break;
            case 5:
                statusText = context.getString(R.string.makyu_high_speed);
                break;
            case 6:
                statusText = context.getString(R.string.makyu_random_speed);
                break;
        }

        switch (modes[1]) {
            case 1:  //Makyu Shrinks
                statusText += context.getString(R.string.makyu_small);
                break;

        }

        switch (modes[2]) {
            case 1:
                statusText += context.getString(R.string.makyu_invisible);
                break;
            case 2:
                statusText += context.getString(R.string.makyu_clone);
                break;
            case 3:
                statusText += context.getString(R.string.makyu_clone2);
                break;
        }

        switch (modes[3]) {
            case 1:
                statusText += context.getString(R.string.makyu_stop);
                break;
            case 2:
                statusText += context.getString(R.string.makyu_stop2);
                break;
            case 3:
                statusText += context.getString(R.string.makyu_shift);
                break;
            case 4:
                statusText += context.getString(R.string.makyu_shift2);
                break;
            case 5:
                statusText += context.getString(R.string.makyu_stop_shift);
                break;
            case 6:
                statusText += context.getString(R.string.makyu_sfop_shift2);
                break;
        }


        switch (modes[4]) {
            case 1:
                statusText += context.getString(R.string.makyu_warp);
                break;
            case 2:
                statusText += context.getString(R.string.makyu_warp_back);
                break;
            case 3:
                statusText += context.getString(R.string.makyu_warp_back2);
                break;
        }

        switch (modes[5]) {
            case 1:
                statusText += context.getString(R.string.makyu_wave);
                break;
            case 2:
                statusText += context.getString(R.string.makyu_zigzag);
                break;
            case 3:
                statusText += context.getString(R.string.makyu_tornado);

                break;
        }


        if(hasHead > 0) statusText += context.getString(R.string.makyu_head);

        // == compares references; it is true only when nothing was appended, because statusText
        // still holds the literal set at the top.
        statusText = statusText == "" ? context.getString(R.string.makyu_changeup) : statusText + context.getString(R.string.makyu_makyu);
        if(missing) statusText += context.getString(R.string.makyu_missing);
        redraw();
    }

    /**
     * The sprite index is stage itself, plus 70 for a head from stage 6 on (except stage 30), plus
     * 27 at stage 13, plus 53 at stage 30 with a head; stages from 88 up use 88 or 89. Stage 7
     * with a head draws sprite 77.
     */
    private void drawPitcher(GL10 gl){
        int a;
        if(stage < 88){
            int z = stage > 5 && stage != 30 ? 1 : 0;
            a = z * hasHead * 70 + stage + (stage == 13 ? 1 : 0) * 27 + (stage == 30 && hasHead == 1 ? 53 : 0);
        } else {
            a = 88 + hasHead;
        }
        renderer.sprites[a].draw(gl, toPixels(10), toPixels(hudOffset + 75), viewScale, viewScale);



    }

    /**
     * Clamps to seven digits and always draws all seven with leading zeros, using sprites 35 to 44
     * at 24-unit spacing after the label sprite 71, so 1234 appears as 0001234.
     */
    private void drawScore(GL10 gl){
        float s = 1.5F * viewScale;

        //Score
        if(totalPoints > 9999999) totalPoints = 9999999;
        renderer.sprites[71].draw(gl, toPixels(scoreX - 55), toPixels(6), s, s);
        int b = totalPoints / 1000000;
        renderer.sprites[b + 35].draw(gl, toPixels(scoreX), toPixels(5), s, s);
        int n = totalPoints - b * 1000000;
        b = n / 100000;
        renderer.sprites[b + 35].draw(gl, toPixels(scoreX + 24), toPixels(5), s, s);
        n -= b * 100000;
        b = n / 10000;
        renderer.sprites[b + 35].draw(gl, toPixels(scoreX + 48), toPixels(5), s, s);
        n -= b * 10000;
        b = n / 1000;
        renderer.sprites[b + 35].draw(gl, toPixels(scoreX + 72), toPixels(5), s, s);
        n -= b * 1000;
        b = n / 100;
        renderer.sprites[b + 35].draw(gl, toPixels(scoreX + 96), toPixels(5), s, s);
        n -= b * 100;
        b = n / 10;
        renderer.sprites[b + 35].draw(gl, toPixels(scoreX + 120), toPixels(5), s, s);
        n -= b * 10;
        renderer.sprites[n + 35].draw(gl, toPixels(scoreX + 144), toPixels(5), s, s);
    }

    //Builds the AES key from the key seed
    private void initCipher(){
        byte[] key = new byte[16];
        byte[] seed = null;
        try {
            seed = keySeed.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {}
        int i = 0;
        for(int j = 0; j < 16; j++){
            key[j] = 0;
        }
        for(; i < keySeed.length(); i++){
            key[i % 16] ^= seed[i];
        }
        cipherKey = new SecretKeySpec(key, cipherName);
    }

    private void showTitle() {
        statusText = getResources().getString(R.string.app_name);
        postMessage(20, 0);
    }

    /**
     * Acts on every 1001st call, stamping lastTickTime, which is about ten seconds at the 10 ms
     * timer. When more than reportIntervalMs has passed since reportTime, or the clock has gone
     * backwards, it resets reportTime and sends message 27. The cloud object ticks at the same
     * rate.
     */
    private static void tick(){
        if(++tickCounter > 1000){
            tickCounter = 0;
            app.lastTickTime = System.currentTimeMillis();
            long d = app.lastTickTime - app.reportTime;
            if(d > reportIntervalMs || d < 0L){
                Debug.log(TAG, "3 MIN PASSED");
                app.reportTime = app.lastTickTime;
                sendMessage(27);
            }
            if(app.cloud != null) app.cloud.tick();
        }
    }

    /**
     * Draws back to front: background sprite 22, pitcher, catcher, HUD, then the ball last so it
     * sits on top. Synchronized with applySettings, pause and setRunning on this view.
     */
    public synchronized void drawFrame(GL10 gl){
        renderer.sprites[22].draw(gl, 0.0F, 0.0F, viewScale * 1.25F, viewScale * 1.25F);
        drawPitcher(gl);
        drawCatcher(gl);
        drawLives(gl);
        drawMakyuIcon(gl);
        drawScore(gl);
        drawStreak(gl);
        drawPitchText(gl);
        drawMakyu(gl);
    }

    public void restart() {
        redraw();
        sendMessage(25);
    }

    public boolean isReady(){
        return ready;
    }

    /**
     * Stops the loop and returns the view to the title state. Lives and score become 0, so the
     * next pitch start grants 12 lives. App-level records and the save file are untouched.
     */
    public void reset(){
        pause();
        ready = false;
        statusText = "";
        hintText = "";
        bestScore = 0;

        stage = 0;
        scene = 13;
        mode = 0;
        state = 0;
        posX = 660.0F; //Makyu enters from the right
        posY = 100.0F;
        prevX = 660.0F;
        prevY = 100.0F;
        speed = 0.0F;

        accel = 0.0F;
        offsetX = 0.0F;
        offsetY = 0.0F;
        // 21 shows the ball; 22 is the value update() fades it out for.
        visibility = 21;
        spareVisibility = 22;

        totalPoints = 0;
        lives = 0;
        streak = 0;
        animIndex = 0; //For movement text
        active = 0;
        hasHead = 0;
        facingLeft = false;
        for(int i = 0; i < 7; i++){
            pitchCounts[i] = 0;  //Amount of pitches hit
        }
        for(int i = 0; i < 4; i++) hits[i] = 0;
        testCount = 0;

        showTitle();
        postScreen(4);
        roundDone = false;
        busy = false;
        app.activity.hideBanner();
        logDebugHeader();
    }

    public void loadGame(){
        // Skipped in test modes. More than ten decrypted characters counts as a save, which goes
        // through the native step with mode 2 and loads fully; otherwise defaults are written.
        if(!debug && !Debug.autoTest) {
            String data = readSave(context);
            if(data.length() > 10) loadState(stringFromJNI(data, 2), true);
            else {
                resetState();
                saveState();
            }
        }
    }

    /**
     * Copies settings, allowing autoPlay only from play level 20 and fast mode only from 40.
     * fastTimer changes the timer period only when setRunning creates a new Timer, which it does
     * only if none exists.
     */
    public synchronized void applySettings() {
        showBanner = app.settings.isBannerEnabled();
        enableAudio = app.settings.isAudioEnabled();
        rewardCount = app.settings.getRewardCount();
        interstitialCount = app.settings.getInterstitialCount();
        autoPlay = app.settings.isAutoPlay();
        if (app.getPlayLevel() < 20) autoPlay = false;
        fastTimer = app.settings.isFastMode();
        if (app.getPlayLevel() < 40) fastTimer = false;


        audio.setRewardCount(app.settings.getRewardCount());
        audio.setFastMode(fastTimer);

        setRunning(false);
        audio.setBannerShown(showBanner);
        audio.setRewardCount(rewardCount);
        if(!busy) audio.resume();

    }

    public void saveStats(){
        // Pushes the same bytes saveState returns; in test modes that is null.
        CloudSave cloud = app.cloud;
        if(cloud != null){
            cloud.saveGame(saveState());
        }
    }

    /**
     * Returns the native-transformed record before encryption; only the file copy is encrypted.
     * Test modes save nothing and return null.
     */
    public byte[] saveState(){
        if (!debug && !Debug.autoTest) {
            String s = stringFromJNI(getStateAsString(), 1);
            writeSave(context, s);
            return s.getBytes();
        }
        return null;
    }

    /**
     * Adjusts reportTime for time spent away. A gap under two hours since the last tick shifts
     * reportTime forward by the gap, so tick() does not count it: reportTime 1,000,000, last tick
     * 1,050,000 and now 1,650,000 give 1,600,000. Longer or negative gaps start a new session.
     */
    public void updatePlayTime() {
        long a = System.currentTimeMillis();
        long d = a - app.lastTickTime;
        long reportTime = app.reportTime;
        if(reportTime <= 0L){
            app.reportTime = a;
        } else if(d <= 7200000L && d >= 0L){
            app.reportTime = reportTime + d;
        } else {
            app.reportTime = a;
            app.activity.onNewSession();
        }
        saveState();

    }

    public synchronized void pause() {
        audio.pause();
        setRunning(true);
    }

    //false starts the game timer, true stops it
    public synchronized void setRunning(boolean b) {
        // Starting happens only while a pitch is in progress (state not 0) or a result is showing;
        // otherwise running is left as it is. At most one Timer exists, with a period of 1 ms in
        // debug, 6 in fast mode and 10 otherwise. notifyAll wakes any thread waiting on this
        // view's monitor. Stopping also stops audio.
        if(!b){
            if(state != 0 || active > 0) {
                running = b;
                if(timer == null){
                    timer = new Timer();
                    timerTask = new TimerLoop();
                    if (debug)
                        timer.scheduleAtFixedRate(timerTask, 0L, 1L);
                    else timer.scheduleAtFixedRate(timerTask, 0L, fastTimer ? 6 : 10);
                }

            }
            notifyAll();
        } else {
            audio.stop();
            running = b;
            if(timer != null){
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Loads the cloud save on a new thread and blocks there with Tasks.await. An accepted record
     * is merged with loadState(..., false), and saveStats writes the merged state locally and
     * pushes it back. This work runs off the UI thread that update() uses, and errors during the
     * wait or parse are ignored.
     */
    public void syncOnline(){
        if(!debug && !Debug.autoTest) {
            new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    Task task = MainView.app.cloud.loadGame();

                    try {
                        byte[] v = (byte[]) Tasks.await(task);
                        String data = new String(v);
                        if(data.length() > 10){
                            String dataSorted = stringFromJNI(data, 2);
                            if(isValidUpdate(dataSorted)){
                                loadState(dataSorted, false);
                                saveStats();
                            }
                        }
                    } catch(Exception e) {}
                }
            }).start();
        }
    }


    /**
     * Runs on the Timer thread and only posts work to uiHandler; it does nothing while running is
     * true.
     */
    public class TimerLoop extends TimerTask {
        @Override
        public void run() {
            if (!running) {
                uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        update();
                        tick();
                    }
                });
            }
        }
    }



    /**
     * 0 idle, 1 and 2 pitcher stages, 3 and 4 ball moving, 5 ball flying back, 6 pitch finished, 7
     * round over.
     */
    int state;  //Current State of the object.
    int subTimer;

    boolean debug = Debug.testMode;
    int testCount = 0;
    int selectedMode = -1;
    boolean enableAudio;
    boolean showBanner;

    int rewardCount;
    int interstitialCount;
    boolean autoPlay;
    boolean fastTimer;

    //Game Stuff
    int stage; //Pitcher sprite
    int scene; //Catcher sprite
    int active; //Displays pitch result
    /**
     * 0 none yet, 1 to 4 hit bands from closest, 5 missed swing, 6 early swing, 7 ball passed.
     */
    int mode; //Result of the pitch
    int totalPoints;
    int visibility;
    int spareVisibility;

    /**
     * Points still to pay out in state 5, and the per-tick payout of a twentieth of pointsGained.
     */
    int pendingPoints;
    int pointsGained;
    int pointsPerTick;
    /**
     * Two per heart, so 12 at the start of a round.
     */
    int lives;

    int animFrame;

    int animIndex;

    float posX;  //x position of makyu
    float posY;

    float prevX;  //Previous position
    float prevY;

    /**
     * Reused: first the absolute offset from 577, then 30 minus that as the score base.
     */
    int distance;  //Distance between makyu and catcher
    float speed;
    float accel;
    float vertVel;
    float offsetX;
    /**
     * Added to the drawn position only; set by pauses, the sideways patterns and the circle
     * pattern.
     */
    float offsetY;

    /**
     * offsetX at the start of a pause, which the pull-back returns to.
     */
    float baseY;

    /**
     * Warp count; 2 blocks further warps.
     */
    int bounceCount;
    int spawnBase;
    int knockback;
    /**
     * Offset from the ball to the faded copy drawn during a warp flash.
     */
    int shiftAmount;
    float flashAlpha;

    int waveStep;
    float vSpeed;

    float fade;
    int angle;

    /**
     * Per-pitch counts of modes 1 to 4, used by the debug log.
     */
    int[] hits = new int[4];

    /**
     * Latches that end the modes[0], modes[1] and modes[2] effects once the ball leaves their
     * zone.
     */
    int warned;
    int reachedGoal;
    int hitWall;
    int angleDeg;
    /**
     * 0 and 1 index the current threshold and target; 2 means the pause or shift pattern is
     * finished.
     */
    int stepIndex;
    boolean facingLeft;
    boolean missing;
    /**
     * 1 while a pause is active; hopTimer counts its ticks.
     */
    int hopping;
    int hopTimer;
    boolean trailActive;

    int[] targets = new int[2];
    int[] thresholds = new int[2];

    /**
     * roundOver marks a round waiting for a final tap, roundDone makes onTap ignore taps until
     * reset(), and busy also blocks taps and audio resume.
     */
    boolean roundOver = false;
    boolean roundDone = false;
    boolean busy = false;

    long frameCount;

    //Pitch Stuff
    int[] pitchCounts = new int[7];

    int streak;
    int bestScore;

    /**
     * 1 when the generator gives a head: it narrows the hit bands, adds streak*3 points and slows
     * the flight back.
     */
    int hasHead;

    //Pattern Stuff
    int[] modes = new int[7];

    /**
     * In test mode writes one tab-separated row per call and raises testCount, which the autoPlay
     * cut-off at 100 reads; its 32 columns match logDebugHeader in order.
     */
    public void logDebug(){
        if(debug){
            String s = "";
            s += "\t" + testCount + "\t";
            s += warned + "\t";
            s += reachedGoal + "\t";
            s += hitWall + "\t";
            s += stepIndex + "\t";
            s += hopping + "\t";
            s += targets[0] + "\t";
            s += targets[1] + "\t";
            s += thresholds[0] + "\t";
            s += thresholds[1] + "\t";
            s += bounceCount + "\t";
            s += spawnBase + "\t";
            s += knockback + "\t";
            s += waveStep + "\t";
            s += vSpeed + "\t";
            s += angle + "\t";
            s += speed + "\t";
            s += hits[0] + "\t";
            s += hits[1] + "\t";
            s += hits[2] + "\t";
            s += hits[3] + "\t";
            s += modes[0] + "\t";
            s += modes[1] + "\t";
            s += modes[2] + "\t";
            s += modes[3] + "\t";
            s += modes[4] + "\t";
            s += modes[5] + "\t";
            s += modes[6] + "\t";
            s += hasHead + "\t";
            s += missing + "\t";
            s += frameCount + "\t";
            s += statusText + "\t";
            Debug.logTest("MQTEST", s);
            testCount++;
        }

    }

    public void logDebugHeader(){
        if(debug){
            String s = "";
            s += "\t" + "testCount\t";
            s += "sw0\t";
            s += "sw1\t";
            s += "sw2\t";
            s += "sw3\t";
            s += "sw3_sw\t";
            s += "sw3_co[0]\t";
            s += "sw3_co[1]\t";
            s += "sw3_x[0]\t";
            s += "sw3_x[1]\t";
            s += "sw4\t";
            s += "sw4_x\t";
            s += "sw4_dx\t";
            s += "sw5\t";
            s += "sw5_sy\t";
            s += "sw5_co\t";

            s += "sx\t";
            s += "testHit[0]\t";
            s += "testHit[1]\t";
            s += "testHit[2]\t";
            s += "testHit[3]\t";
            s += "mg[0]\t";
            s += "mg[1]\t";
            s += "mg[2]\t";
            s += "mg[3]\t";
            s += "mg[4]\t";
            s += "mg[5]\t";
            s += "mg[6]\t";
            s += "atama\t";
            s += "shippai\t";
            s += "spcount\t";

            s += "status1\t";
            Debug.logTest("MQTEST", s);
        }
    }

    /**
     * Slots 0 to 3 count modes 1 to 4, slot 4 missed swings, slot 5 early swings and slot 6 passed
     * balls; all seven count toward the level chosen in onTap.
     */
    int getPitchCount(){
        int r = 0;
        for(int i = 0; i < 7; i++){
            r += pitchCounts[i];
        }
        return r;
    }

    /**
     * This id is the string getSerial parses.
     */
    public String getSerialNumber() {
        return context.getString(R.string.app_id);
    }

    //Methods for other classes
    public void postSound(int sound){
        postMessage(10, sound);
    }

    /**
     * atLeast holds the width spec and soFar the height spec; the scale follows the measured
     * width, so 1280 gives 2.0.
     */
    @Override
    public void onMeasure(int atLeast, int soFar) {
        super.onMeasure(atLeast, soFar);
        int w = View.MeasureSpec.getSize(atLeast);
        int h = View.MeasureSpec.getSize(soFar);
        viewWidth = w;
        viewHeight = h;
        viewScale = w / 640.0F;
    }

    /**
     * Only the press starts a tap, and the release goes to performClick for accessibility.
     * Returning true for the press is what lets the view receive the release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onTap(event.getX(), event.getY());

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            performClick();
        }
        return true;
    }

    public void postEvent(int event){
        postMessage(11, event);
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        return true;
    }

    public void postScreen(int screen){
        postMessage(12, screen);
    }

    /**
     * Switches makyu: stops audio and the timer, stores the choice in app.currentMakyu, returns to
     * the title state and saves; selectedMode ends at -1 again.
     */
    void selectMode(int i){

        audio.stop();
        postScreen(4);

        pause();
        selectedMode = i;
        app.currentMakyu = i;
        selectedMode = -1;
        reset();
        showTitle();
        saveState();
    }
}
