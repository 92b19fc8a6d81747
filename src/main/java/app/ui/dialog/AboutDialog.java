/*
 * Shows a full-screen about dialog on a translucent backdrop, with a close button, two text links
 * and the app version name. Each link starts TutorialActivity with its own key and title resource.
 * The create factory builds and shows the dialog in one call, and the overridden hooks supply the
 * layout, view wiring, window size and background.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.ui.activity.TutorialActivity;

import app.util.VersionHelper;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class AboutDialog extends BaseDialog {

    public AboutDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public static AboutDialog create(Context context) {
        AboutDialog dialog = new AboutDialog(context);
        dialog.show();
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_about;
    }

    @Override
    public void initView() {
        // Both the close button and the root view dismiss, and the root fills the window, so a tap
        // anywhere outside the frame closes the dialog.
        findViewById(R.id.btnClose).setOnClickListener(v -> dismiss());
        findViewById(R.id.rootView).setOnClickListener(v -> dismiss());
        // Swallow clicks inside the frame so only taps outside it dismiss the dialog
        findViewById(R.id.dialogFrame).setOnClickListener(v -> {});

        findViewById(R.id.tvUserAgreement).setOnClickListener(v -> {
            TutorialActivity.start(getContext(), "1", R.string.UserAgreement);
        });
        findViewById(R.id.tvPrivacyPolicy).setOnClickListener(v -> {
            TutorialActivity.start(getContext(), "2", R.string.PrivacyPolicy);
        });

        ((TextView)findViewById(R.id.tvVersion)).setText(VersionHelper.getVersionName());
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
        // This runs after the base window setup, so this background replaces any set there; the
        // ARGB string gives black with partial alpha.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }
}
