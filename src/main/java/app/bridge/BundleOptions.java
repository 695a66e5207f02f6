package app.bridge;

/** Option flags of an InfoBundle; two options are equal when their flags are. */
public final class BundleOptions {
    public final int flags;

    public BundleOptions(int flags) {
        this.flags = flags;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BundleOptions && flags == ((BundleOptions) other).flags;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(flags);
    }

    @Override
    public String toString() {
        return "BundleOptions(flags=" + flags + ")";
    }
}
