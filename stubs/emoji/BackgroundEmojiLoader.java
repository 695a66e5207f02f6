// Stand-in for an emoji library's background loader: the context its font metadata is loaded for.
package emoji;

import android.content.Context;

/** Loads emoji font metadata in the background for one context. */
public final class BackgroundEmojiLoader {
    public final Context context;

    public BackgroundEmojiLoader(Context context) {
        this.context = context;
    }
}
