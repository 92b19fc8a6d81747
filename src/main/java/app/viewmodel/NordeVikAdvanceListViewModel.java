/*
 * Loads the full NordeVikAdvanceInfo list from NordeVikAdvanceStore on a new thread and posts it
 * to advanceInfoList.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import com.garvevo.blu.turn.bean.NordeVikAdvanceInfo;

import java.util.List;

import app.axis.turn.store.NordeVikAdvanceStore;

public class NordeVikAdvanceListViewModel extends BleBaseViewModel {
    public final MutableLiveData<List<NordeVikAdvanceInfo>> advanceInfoList = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    /**
     * Each call starts its own thread, so if calls overlap, whichever finishes last sets the final
     * value.
     */
    public void fetchAdvanceInfoList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NordeVikAdvanceInfo> fromDB = NordeVikAdvanceStore.getInstance().getAdvanceList();
                NordeVikAdvanceListViewModel.this.advanceInfoList.postValue(fromDB);
            }
        }).start();
    }
}
