// Stand-in for Google Mobile Ads' AdRequest (the real library is unavailable here).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
