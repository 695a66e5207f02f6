// Stand-in for an emoji library's loader callback: told the loaded metadata or the failure.
package emojiconfig;

/** Receives the result of one metadata load. */
public abstract class LoaderCallback {
    public abstract void onLoaded(byte[] metadata);

    public abstract void onFailed(Throwable error);
}
