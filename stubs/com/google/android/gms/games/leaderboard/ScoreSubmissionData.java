// Stand-in for Play Games' ScoreSubmissionData (the real library is unavailable here).
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {}
