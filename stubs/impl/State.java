// Stand-in for the component library's state type: what a factory starts a component with.
package impl;

public interface State {
}
