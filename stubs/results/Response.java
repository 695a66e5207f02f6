// Stand-in for a request pipeline's response: a status code and a body.
package results;

/** The answer to a request. */
public final class Response {
    public final int status;
    public final byte[] body;

    public Response(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }
}
