/*
 * Loads all NordeVikTemplateInfo entries from NordeVikTemplateStore on a new thread and posts them
 * to templateList.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import com.garvevo.blu.turn.bean.NordeVikTemplateInfo;

import java.util.List;

import app.axis.turn.store.NordeVikTemplateStore;

public class NordeVikTemplateListViewModel extends BleBaseViewModel {
    public final MutableLiveData<List<NordeVikTemplateInfo>> templateList = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    /**
     * Each call starts its own thread, so overlapping calls may post out of order and the last to
     * finish wins.
     */
    public void fetchTemplateList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NordeVikTemplateInfo> fromDB = NordeVikTemplateStore.getInstance().getTemplates();
                NordeVikTemplateListViewModel.this.templateList.postValue(fromDB);
            }
        }).start();
    }
}
