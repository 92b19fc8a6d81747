/*
 * Displays a title, a message and up to two buttons, and each button calls its own listener after
 * the dialog is cancelled. Texts and listeners live in plain fields, so the chained setters work
 * whether or not the views exist yet. initView looks up the views, wires the clicks and shows or
 * hides each element by whether its stored text is empty. Once the views exist, the setters update
 * them directly. Both factories fill the fields and then show the dialog.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevo.bleturn.R;

public class ConfirmDialog extends BaseDialog {
    
    /**
     * Callback for a button press; the dialog it receives has already been cancelled when it runs.
     */
    public interface OnConfirmListener {
        void onConfirm(ConfirmDialog dialog);
    }
    
    /**
     * Stored texts; a null or empty value hides the matching view when initView applies it.
     */
    public String title;
    public String message;
    public String negativeText;
    public String positiveText;
    
    public OnConfirmListener positiveListener;
    public OnConfirmListener negativeListener;
    
    /**
     * These are null until initView assigns them, and the setters test that null to decide whether
     * to touch the views.
     */
    public TextView titleView;
    public TextView messageView;
    public TextView negativeButton;
    public TextView positiveButton;
    
    public ConfirmDialog(Context context) {
        super(context, R.style.CommonDialog);
    }
    
    /**
     * Factory method to create dialog with only positive button
     */
    public static ConfirmDialog createWithPositive(
            Context context, String titleText, String messageText, String positiveBtnText, OnConfirmListener listener) {
        // The negative text stays null, so initView hides the negative button and only one button
        // shows.
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitleText(titleText)
                .setMessageText(messageText)
                .setPositiveButton(positiveBtnText, listener);
        dialog.show();
        return dialog;
    }
    
    /**
     * Factory method to create dialog with positive and negative button
     */
    public static ConfirmDialog createWithBothButtons(
            Context context, String titleText,
            String messageText,
            String positiveBtnText, OnConfirmListener positiveListener,
            String negativeBtnText, OnConfirmListener negativeListener) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitleText(titleText)
                .setMessageText(messageText)
                .setPositiveButton(positiveBtnText, positiveListener)
                .setNegativeButton(negativeBtnText, negativeListener);
        dialog.show();
        return dialog;
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_confirm;
    }
    
    @Override
    public void initView() {
        negativeButton = findViewById(R.id.btnNegtive);
        positiveButton = findViewById(R.id.btnPositive);
        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvMsg);
        
        negativeButton.setOnClickListener(v -> {
            // Cancel runs before the listener, so any dialog the listener opens appears after this
            // one has closed.
            ConfirmDialog.this.cancel();
            if (negativeListener != null) {
                negativeListener.onConfirm(this);
            }
        });
        positiveButton.setOnClickListener(v -> {
            ConfirmDialog.this.cancel();
            if (positiveListener != null) {
                positiveListener.onConfirm(this);
            }
        });
        
        // Each element is either made visible with its stored text or set to GONE when that text
        // is null or empty; for createWithPositive the negative button ends up GONE.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveText);
        } else {
            positiveButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public int getDialogWidth() {
        // MATCH_PARENT in both directions makes the window fill the screen, so the translucent
        // backdrop covers all of it.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public void applyWindowParams() {
        // The backdrop is set after the base setup so that it takes precedence.
        super.applyWindowParams();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }
    
    /**
     * Set positive button title and listener.
     */
    public ConfirmDialog setPositiveButton(String text, OnConfirmListener listener) {
        positiveText = text;
        positiveListener = listener;
        // Before the views exist only the fields change and initView applies them later.
        // Afterwards the button is updated at once, and this path makes it visible whatever the
        // text is.
        if (positiveButton != null) {
            positiveButton.setText(text);
            positiveButton.setVisibility(View.VISIBLE);
        }
        return this;
    }
    
    /**
     * Set negative button title and listener.
     */
    public ConfirmDialog setNegativeButton(String text, OnConfirmListener listener) {
        negativeText = text;
        negativeListener = listener;
        if (negativeButton != null) {
            negativeButton.setText(text);
            negativeButton.setVisibility(View.VISIBLE);
        }
        return this;
    }
    
    /**
     * Set the dialog title. If the title is empty, the title field will be GONE.
     */
    public ConfirmDialog setTitleText(String text) {
        title = text;
        // The view is touched only when it exists; otherwise initView reads the stored title
        // later.
        if (titleView != null) {
            titleView.setText(text);
            if (TextUtils.isEmpty(text)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }
    
    /**
     * Set the dialog message. If the message is empty, the message field will be GONE.
     */
    public ConfirmDialog setMessageText(String text) {
        message = text;
        if (messageView != null) {
            messageView.setText(text);
            if (TextUtils.isEmpty(text)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }
}
