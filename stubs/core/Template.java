// Stand-in for a UI library's template: a template known by its numeric id.
package core;

/** A template identified by id. */
public final class Template {
    public final int id;

    public Template(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Template && id == ((Template) other).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }
}
