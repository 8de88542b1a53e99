// Stand-in for Play Core's ReviewInfo (the real library is unavailable here).
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {}
}
