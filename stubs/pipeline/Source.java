// Stand-in for a camera library's camera source: an id and its observable state.
package pipeline;

/** A camera source known by its id. */
public final class Source {
    private final String id;
    private final SourceState state = new SourceState();

    public Source(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public SourceState state() {
        return state;
    }
}
