/*
 * Asks for a name in a text field and passes the trimmed, non-empty result to the listener given
 * at construction. Cancel just closes the dialog. Confirm shows a toast and stays open on empty
 * input; otherwise it calls the listener and then closes. The create factory builds and shows the
 * dialog in one step.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.utils.LanguageUtils;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class NameInputDialog extends BaseDialog {
    
    public interface OnNameConfirmListener {
        void onNameConfirm(String name);
    }
    
    public EditText nameEditText;
    public TextView cancelButton;
    public TextView confirmButton;
    
    // This may be null, and then confirm closes the dialog without reading or checking the input.
    public OnNameConfirmListener listener;
    
    public NameInputDialog(Context context, OnNameConfirmListener listener) {
        super(context, R.style.CommonDialog);
        this.listener = listener;
    }
    
    public static NameInputDialog create(Context context, OnNameConfirmListener listener) {
        NameInputDialog dialog = new NameInputDialog(context, listener);
        dialog.show();
        return dialog;
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_new_name;
    }
    
    @Override
    public void initView() {
        cancelButton = findViewById(R.id.btnNegtive);
        confirmButton = findViewById(R.id.btnPositive);
        nameEditText = findViewById(R.id.etName);
        
        cancelButton.setOnClickListener(v -> {
            NameInputDialog.this.cancel();
        });
        
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                // Trimming first makes "  " count as empty, and surrounding spaces never reach the
                // listener. An empty name keeps the dialog open for correction.
                String name = nameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToast(LanguageUtils.getString(R.string.NameCannotEmpty));
                    return;
                }
                // Unlike the confirm dialogs, this listener runs before cancel, while the dialog
                // is still showing.
                listener.onNameConfirm(name);
            }
            // This is reached after a successful callback and also when there is no listener.
            NameInputDialog.this.cancel();
        });
    }
    
    @Override
    public int getDialogWidth() {
        // Full-screen width and height let the translucent backdrop from applyWindowParams cover
        // the whole window.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public void applyWindowParams() {
        super.applyWindowParams();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }
}
