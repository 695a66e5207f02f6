/*
 * Holds the options, tag map, listener set and template of one bundle as a value object. The first
 * three are fixed at construction, while the template can be replaced later. equals, hashCode and
 * toString all cover the four fields.
 */
package app.bridge;

import core.Template;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class InfoBundle {
    public final BundleOptions options;
    public final Map tags;
    public final Set listeners;
    public Template template;

    /**
     * options and tags must not be null or checkNotNullParameter throws; listeners and template
     * are not checked.
     */
    public InfoBundle(BundleOptions bundleOptions, Map tags, Set listeners, Template template) {
        Intrinsics.checkNotNullParameter(bundleOptions, "options");
        Intrinsics.checkNotNullParameter(tags, "tags");
        this.options = bundleOptions;
        this.tags = tags;
        this.listeners = listeners;
        this.template = template;
    }

    // Bits 1, 2 and 8 of i select defaults for options, tags and template.
    public InfoBundle(BundleOptions options, LinkedHashMap tags, Template template, int i) {
        // With i = 3, new BundleOptions(0) and an empty LinkedHashMap replace the given options
        // and tags; with i = 8 the template becomes null. listeners is a new empty LinkedHashSet
        // whatever i is.
        this((i & 1) != 0 ? new BundleOptions(0) : options, (i & 2) != 0 ? new LinkedHashMap() : tags, new LinkedHashSet(), (i & 8) != 0 ? null : template);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InfoBundle)) {
            return false;
        }
        InfoBundle infoBundle = (InfoBundle) obj;
        return Intrinsics.areEqual(this.options, infoBundle.options) && Intrinsics.areEqual(this.tags, infoBundle.tags) && Intrinsics.areEqual(this.listeners, infoBundle.listeners) && Intrinsics.areEqual(this.template, infoBundle.template);
    }

    @Override
    public final int hashCode() {
        // The fields are combined with multiplier 31 in the order options, tags, listeners. The
        // template adds only the hash of its id, and a null template adds 0.
        int iHashCode = (this.listeners.hashCode() + ((this.tags.hashCode() + (this.options.hashCode() * 31)) * 31)) * 31;
        Template template = this.template;
        return iHashCode + (template == null ? 0 : Integer.hashCode(template.id));
    }

    @Override
    public final String toString() {
        return "InfoBundle(options=" + this.options + ", tags=" + this.tags + ", listeners=" + this.listeners + ", template=" + this.template + ")";
    }
}
