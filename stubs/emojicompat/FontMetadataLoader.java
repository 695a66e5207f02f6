// Stand-in for an emoji library's font-provider metadata loader: reads the font bytes from the
// provider on the executor set under its lock.
package emojicompat;

import android.content.Context;
import android.net.Uri;

import emojiconfig.LoaderCallback;

import java.io.InputStream;
import java.util.concurrent.Executor;

/** Reads the emoji font from a provider uri on its executor. */
public final class FontMetadataLoader implements MetadataLoader {
    public final Object lock = new Object();
    public Executor executor;
    private final Context context;
    private final Uri fontUri;

    public FontMetadataLoader(Context context, Uri fontUri) {
        this.context = context;
        this.fontUri = fontUri;
    }

    @Override
    public void load(LoaderCallback callback) {
        Executor target;
        synchronized (lock) {
            target = executor;
        }
        target.execute(() -> {
            try (InputStream in = context.getContentResolver().openInputStream(fontUri)) {
                callback.onLoaded(in.readAllBytes());
            } catch (Throwable error) {
                callback.onFailed(error);
            }
        });
    }
}
