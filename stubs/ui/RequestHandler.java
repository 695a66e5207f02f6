// Stand-in for a UI library's request handler: answers requests for the owner's target.
package ui;

/** Handles item requests for its owner's target. */
public final class RequestHandler {
    public final Owner owner;

    public RequestHandler(Owner owner) {
        this.owner = owner;
    }

    /** Whatever the requests are made for. */
    public static final class Owner {
        public Object target;
    }
}
