/*
 * Base for themed dialogs. A subclass can change the window size by overriding the two size
 * getters, which by default wrap the content.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Sets the content from getLayoutId(), runs initView(), then sizes the window with
 * getDialogWidth() and getDialogHeight().
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public int getDialogWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void applyWindowParams() {
        // setLayout takes pixel sizes or the MATCH_PARENT/WRAP_CONTENT constants. Because this
        // method is public, it can be called again to resize the window after a getter's result
        // changes.
        getWindow().setLayout(getDialogWidth(), getDialogHeight());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
        // Sizing comes last, once the content and its views exist.
        applyWindowParams();
    }

    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
