// Stand-in for a UI library's list session: the current key, a cache of items by position and the
// view that shows them, rebuilt on refresh when marked dirty.
package ui;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** A session of a paged list view. */
public final class Session {
    public String key;
    public final Cache cache = new Cache();
    public final Page view = new Page(this);

    /** Items loaded so far, by position. */
    public static final class Cache {
        public final SparseArray<Object> items = new SparseArray<>();
    }

    /** The shown items, rebuilt from the host's cache when dirty. */
    public static final class Page {
        public final Session host;
        public boolean dirty;
        public final List<Object> shown = new ArrayList<>();

        Page(Session host) {
            this.host = host;
        }

        public void refresh() {
            if (!dirty) {
                return;
            }
            shown.clear();
            SparseArray<Object> items = host.cache.items;
            for (int i = 0; i < items.size(); i++) {
                shown.add(items.valueAt(i));
            }
            dirty = false;
        }
    }
}
