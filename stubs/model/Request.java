// Stand-in for a request pipeline's request: a method and a target url.
package model;

/** One request: its method and url. */
public final class Request {
    public final String method;
    public final String url;

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }
}
