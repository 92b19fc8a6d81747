/*
 * Looks up one NordeVikAdvanceInfo by name in NordeVikAdvanceStore on a new thread and posts it to
 * advanceInfo.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import com.garvevo.blu.turn.bean.NordeVikAdvanceInfo;

import app.axis.turn.store.NordeVikAdvanceStore;

public class NordeVikAdvanceViewModel extends BleBaseViewModel {
    public final MutableLiveData<NordeVikAdvanceInfo> advanceInfo = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    public void fetchAdvanceInfo(String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Whatever findByName returns is posted unchanged, without any check.
                NordeVikAdvanceInfo fromDB = NordeVikAdvanceStore.getInstance().findByName(name);
                NordeVikAdvanceViewModel.this.advanceInfo.postValue(fromDB);
            }
        }).start();
    }
}
