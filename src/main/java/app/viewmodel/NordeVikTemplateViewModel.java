/*
 * Fetches the NordeVikTemplateInfo at an index from NordeVikTemplateStore on a new thread and
 * posts it to templateInfo.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import com.garvevo.blu.turn.bean.NordeVikTemplateInfo;

import app.axis.turn.store.NordeVikTemplateStore;

public class NordeVikTemplateViewModel extends BleBaseViewModel {
    public final MutableLiveData<NordeVikTemplateInfo> templateInfo = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    public void fetchTemplate(int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The index goes to getTemplate unchecked, and its result is posted as returned.
                NordeVikTemplateInfo fromDB = NordeVikTemplateStore.getInstance().getTemplate(index);
                NordeVikTemplateViewModel.this.templateInfo.postValue(fromDB);
            }
        }).start();
    }
}
