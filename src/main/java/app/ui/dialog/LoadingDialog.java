/*
 * Shows a loading image that starts spinning once the view is set up and stops when the dialog is
 * dismissed.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.garvevo.bleturn.R;

import app.util.ViewSpinner;

@SuppressWarnings("FieldCanBeLocal")
public class LoadingDialog extends BaseDialog {
    public ImageView loadingImage;

    public LoadingDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_loading;
    }

    @Override
    public void initView() {
        loadingImage = findViewById(R.id.ivLoading);
        ViewSpinner.spinWithDuration(loadingImage, 1500);
        // A Dialog keeps a single dismiss listener, so a caller that sets its own later would
        // replace this one and leave the image spinning.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ViewSpinner.stopSpin(loadingImage);
            }
        });
    }
}
