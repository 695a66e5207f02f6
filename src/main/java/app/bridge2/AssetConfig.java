package app.bridge2;

import android.content.res.AssetManager;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Pairs an AssetManager with a loader. Both are fixed at construction.
 */
public final class AssetConfig {
    public final AssetManager assets;
    public final BinaryMessenger loader;

    public AssetConfig(AssetManager assets, BinaryMessenger loader) {
        this.assets = assets;
        this.loader = loader;
    }
}
