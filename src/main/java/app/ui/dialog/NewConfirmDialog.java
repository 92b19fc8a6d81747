/*
 * A two-button confirm dialog built on its own layout and listener type. Texts and listeners are
 * kept in fields, and initView binds the views and shows or hides each one by whether its text is
 * empty. Each button cancels the dialog before calling its listener. The chained setters write the
 * fields and, once the views exist, the views too. Only a two-button factory exists, but null or
 * empty negative text still yields a single-button dialog.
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

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class NewConfirmDialog extends BaseDialog {
    
    // Called with this dialog after it has been cancelled.
    public interface OnNewConfirmListener {
        void onConfirm(NewConfirmDialog dialog);
    }
    
    // initView reads these; it treats null and empty alike and hides the matching view.
    public String title;
    public String message;
    public String negativeText;
    public String positiveText;
    
    public OnNewConfirmListener positiveListener;
    public OnNewConfirmListener negativeListener;
    
    // These are assigned in initView and are null before that, which the setters test for.
    public TextView titleView;
    public TextView messageView;
    public TextView negativeButton;
    public TextView positiveButton;
    
    public NewConfirmDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public static NewConfirmDialog createWithBothButtons(
            Context context, String titleText,
            String messageText,
            String positiveBtnText, OnNewConfirmListener positiveListener,
            String negativeBtnText, OnNewConfirmListener negativeListener) {
        // Each setter returns the dialog so the calls chain, and show comes last so the dialog
        // appears with all four values already set.
        NewConfirmDialog dialog = new NewConfirmDialog(context);
        dialog.setTitleText(titleText)
                .setMessageText(messageText)
                .setPositiveButton(positiveBtnText, positiveListener)
                .setNegativeButton(negativeBtnText, negativeListener);
        dialog.show();
        return dialog;
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_new_confirm;
    }
    
    @Override
    public void initView() {
        negativeButton = findViewById(R.id.btnNegtive);
        positiveButton = findViewById(R.id.btnPositive);
        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvMsg);
        
        negativeButton.setOnClickListener(v -> {
            // Cancel comes before the callback, so a listener that opens another dialog does so
            // after this one has closed.
            NewConfirmDialog.this.cancel();
            if (negativeListener != null) {
                negativeListener.onConfirm(this);
            }
        });
        positiveButton.setOnClickListener(v -> {
            NewConfirmDialog.this.cancel();
            if (positiveListener != null) {
                positiveListener.onConfirm(this);
            }
        });
        
        // Visibility follows the stored text. For example, message "" with title "Delete?" shows
        // only the title and hides the message row.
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
        
        // The buttons follow the same rule, so null negative text leaves only the positive button.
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
        // Both dimensions are MATCH_PARENT so the window and its backdrop span the screen.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public void applyWindowParams() {
        // This is set after the base call so this translucent background is the one that remains.
        super.applyWindowParams();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }
    
    /**
     * Set positive button title and listener.
     */
    public NewConfirmDialog setPositiveButton(String text, OnNewConfirmListener listener) {
        positiveText = text;
        positiveListener = listener;
        // When the views already exist, the button is updated at once and made visible regardless
        // of its text; otherwise initView picks up the stored values.
        if (positiveButton != null) {
            positiveButton.setText(text);
            positiveButton.setVisibility(View.VISIBLE);
        }
        return this;
    }
    
    /**
     * Set negative button title and listener.
     */
    public NewConfirmDialog setNegativeButton(String text, OnNewConfirmListener listener) {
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
    public NewConfirmDialog setTitleText(String text) {
        title = text;
        // Same pattern as the button setters, except that here an empty title hides the view.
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
    public NewConfirmDialog setMessageText(String text) {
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
