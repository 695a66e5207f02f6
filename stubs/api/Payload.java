// Stand-in for a request pipeline's payload: the body bytes sent with a request.
package api;

/** The body of a submitted request. */
public final class Payload {
    public final byte[] body;

    public Payload(byte[] body) {
        this.body = body;
    }
}
