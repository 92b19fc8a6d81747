package app.ui.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * M() is the clean-up hook; it runs when the view model is cleared.
 */
public class BaseViewModel extends ViewModel {

    public void M() {
    }

    @Override
    protected void onCleared() {
        M();
    }
}
