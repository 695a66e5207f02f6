// Stand-in for an emoji library's config factory: finds the system emoji font provider and builds a
// config whose metadata loader reads the font from it.
package emojiconfig;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import emojicompat.FontMetadataLoader;
import emojicompat.MetadataLoader;

/** Builds an emoji config from the device's system font provider. */
public final class EmojiConfigFactory {
    /** The intent action an emoji font provider answers. */
    static final String ACTION_LOAD_EMOJI_FONT = "androidx.content.action.LOAD_EMOJI_FONT";

    private EmojiConfigFactory() {
    }

    /** The config for the first system app's provider, or null when the device has none. */
    public static FontConfig create(Context context) {
        for (ResolveInfo info : context.getPackageManager().queryIntentContentProviders(new Intent(ACTION_LOAD_EMOJI_FONT), 0)) {
            ProviderInfo provider = info.providerInfo;
            if (provider != null && provider.applicationInfo != null
                    && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new FontConfig(new FontMetadataLoader(context, Uri.parse("content://" + provider.authority)));
            }
        }
        return null;
    }

    /** A config whose metadata comes from a font provider. */
    public static final class FontConfig {
        public final MetadataLoader metadataLoader;

        FontConfig(MetadataLoader metadataLoader) {
            this.metadataLoader = metadataLoader;
        }
    }
}
