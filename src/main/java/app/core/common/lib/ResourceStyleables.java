package app.core.common.lib;

/** Styleable attribute array read by BubbleSharpView (0 colour, 1 direction). */
public class ResourceStyleables {
    public static final int[] BubbleSharpView = com.garvevo.bleturn.R.styleable.BubbleSharpView;
}
