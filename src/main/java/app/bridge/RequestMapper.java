package app.bridge;

import java.util.Locale;

import model.Request;

/** Maps a request to the key its processor tracks it by: the upper-case method and the url. */
public final class RequestMapper {
    private RequestMapper() {
    }

    public static String map(Request request) {
        return request.method.toUpperCase(Locale.ROOT) + " " + request.url;
    }
}
