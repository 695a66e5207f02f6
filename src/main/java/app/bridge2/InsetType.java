package app.bridge2;

/** The kinds of window insets that Dart names when it asks for insets to be zeroed. */
public enum InsetType {
    CAPTION_BAR,
    DISPLAY_CUTOUT,
    IME,
    MANDATORY_SYSTEM_GESTURES,
    NAVIGATION_BARS,
    STATUS_BARS,
    SYSTEM_BARS,
    SYSTEM_GESTURES,
    TAPPABLE_ELEMENT
}
