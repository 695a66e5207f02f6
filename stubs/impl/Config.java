// Stand-in for the component library's configuration; callers pass the default one along unread.
package impl;

public final class Config {
}
