package app.bridge2;

import android.content.res.AssetManager;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Pairs an AssetManager with a messenger. Both are fixed at construction.
 */
public final class AssetConfig {
    public final AssetManager assets;
    public final BinaryMessenger messenger;

    public AssetConfig(AssetManager assets, BinaryMessenger messenger) {
        this.assets = assets;
        this.messenger = messenger;
    }
}
