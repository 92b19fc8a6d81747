package app.ui.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Base of the app's view models; they clean up in onCleared().
 */
public class BaseViewModel extends ViewModel {
}
