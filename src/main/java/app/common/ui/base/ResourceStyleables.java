package app.common.ui.base;

/** Styleable attribute arrays read by the rounded-corner layouts (RoundFrameLayout, RoundLinearLayout). */
public class ResourceStyleables {
    public static final int[] RoundLayout = com.garvevo.bleturn.R.styleable.RoundLayout;
}
