// Stand-in for a plugin's endpoint holder: the base uri its calls go to, unset until configured.
package common;

import android.net.Uri;

/** The plugin's base endpoint. */
public final class Endpoints {
    public static volatile Uri uri;

    private Endpoints() {
    }
}
