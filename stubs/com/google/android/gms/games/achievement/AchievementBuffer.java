// Stand-in for Play Games' AchievementBuffer (the real library is unavailable here).
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> items;

    public AchievementBuffer(List<Achievement> items) { this.items = items; }

    public Achievement get(int i) { return items.get(i); }

    public int getCount() { return items.size(); }

    public void release() {} // nothing to free

    @Override
    public Iterator<Achievement> iterator() { return items.iterator(); }
}
