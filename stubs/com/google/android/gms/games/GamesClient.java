// Stand-in for Play Games' GamesClient (the real library is unavailable here): no popups are shown.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    GamesClient() {}

    public void setGravityForPopups(int gravity) {}

    public void setViewForPopups(View view) {}
}
