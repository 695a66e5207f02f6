// Stand-in for the component library's factory interface: builds a component's configuration and
// its initial state.
package impl;

public interface ComponentFactory {
    Config buildConfig();

    State createState();
}
