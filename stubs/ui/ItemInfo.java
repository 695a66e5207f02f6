// Stand-in for a UI library's item info: an item (or none) at a list position.
package ui;

/** The item found for a position, or null when there is none. */
public final class ItemInfo {
    private final int position;
    private final Object item;

    public ItemInfo(int position, Object item) {
        this.position = position;
        this.item = item;
    }

    public int position() {
        return position;
    }

    public Object item() {
        return item;
    }
}
