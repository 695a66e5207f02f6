/*
 * Three duplicate-handling levels, each paired with a fixed integer code.
 */
package app.policy;

public enum DuplicatePolicy {
    NO_DUPLICATES(0),
    NORMAL(1),
    UNRESTRICTED(2);

    /**
     * Set once per constant: 0, 1, 2 in declaration order.
     */
    private final int intValue;

    DuplicatePolicy(int intValue) {
        this.intValue = intValue;
    }
}
