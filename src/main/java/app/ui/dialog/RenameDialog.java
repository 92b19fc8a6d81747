/*
 * Collects a new name and hands the trimmed, non-empty text to the rename listener passed to the
 * constructor. Cancel closes the dialog directly. Confirm with a listener shows a toast and stays
 * open on empty input; otherwise it reports the name and then closes. create builds and shows the
 * dialog.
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
public class RenameDialog extends BaseDialog {
    
    public interface OnRenameListener {
        void onRename(String name);
    }
    
    public EditText nameEditText;
    public TextView cancelButton;
    public TextView confirmButton;
    
    // Optional; when it is null, confirm skips validation and simply closes.
    public OnRenameListener listener;
    
    public RenameDialog(Context context, OnRenameListener listener) {
        super(context, R.style.CommonDialog);
        this.listener = listener;
    }
    
    public static RenameDialog create(Context context, OnRenameListener listener) {
        RenameDialog dialog = new RenameDialog(context, listener);
        dialog.show();
        return dialog;
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.dialog_rename;
    }
    
    @Override
    public void initView() {
        cancelButton = findViewById(R.id.btnNegtive);
        confirmButton = findViewById(R.id.btnPositive);
        nameEditText = findViewById(R.id.etName);
        
        cancelButton.setOnClickListener(v -> {
            RenameDialog.this.cancel();
        });
        
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                // After trimming, whitespace-only input is empty and keeps the dialog open for
                // correction; leading or trailing spaces are dropped from the passed name.
                String name = nameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToast(LanguageUtils.getString(R.string.NameCannotEmpty));
                    return;
                }
                // Called while the dialog is still showing; cancel follows only after the listener
                // returns.
                listener.onRename(name);
            }
            // Shared exit for the success path and the no-listener path; the empty-name path has
            // already returned before this.
            RenameDialog.this.cancel();
        });
    }
    
    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    
    @Override
    public void applyWindowParams() {
        super.applyWindowParams();
        // Applied after the base setup, so this backdrop together with the full-screen size dims
        // everything behind the dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }
}
