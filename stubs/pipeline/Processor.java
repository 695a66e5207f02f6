// Stand-in for a request pipeline's processor: keeps each request's submitted payload until the
// request completes, then keeps its response.
package pipeline;

import api.Payload;
import results.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/** Tracks requests by key: submitted payloads wait until a response completes them. */
public final class Processor {
    public final Map<String, Payload> pending = new LinkedHashMap<>();
    public final Map<String, Response> completed = new LinkedHashMap<>();

    public void submit(String key, Payload payload) {
        pending.put(key, payload);
    }

    public void complete(String key, Response response) {
        pending.remove(key);
        completed.put(key, response);
    }
}
