package app.bridge;

/** A running view animation effect and the info that names the controller waiting for it. */
public final class AnimationEffectHolder {
    public final Info info;

    public AnimationEffectHolder(Info info) {
        this.info = info;
    }

    /** What the effect belongs to: the controller told when it ends. */
    public static final class Info {
        public final Object controller;

        public Info(Object controller) {
            this.controller = controller;
        }
    }
}
