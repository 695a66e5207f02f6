package app.bridge2;

import android.content.res.AssetManager;

/**
 * Pairs an AssetManager with a loader. Both are fixed at construction.
 */
public final class AssetConfig {
    public final AssetManager assets;
    public final A0.j_2 loader;

    public AssetConfig(AssetManager assets, A0.j_2 loader) {
        this.assets = assets;
        this.loader = loader;
    }
}
