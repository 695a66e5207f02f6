// Stand-in for an emoji library's metadata loader: loads font metadata and reports to a callback.
package emojicompat;

import emojiconfig.LoaderCallback;

/** Loads emoji font metadata. */
public interface MetadataLoader {
    void load(LoaderCallback callback);
}
