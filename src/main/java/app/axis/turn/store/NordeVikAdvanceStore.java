/*
 * Keeps the user's saved advanced action configurations as an in-memory list mirrored to a JSON
 * file in the app's external files directory. The static instance reads the file on first class
 * use and sorts it pinned-first, newest-first. removeByName, saveItem and toggleSetTop each
 * rewrite the whole file afterwards. Entries are matched by name with TextUtils.equals, so two
 * null names match.
 */
package app.axis.turn.store;

import android.text.TextUtils;

import app.base.BaseApplication;
import app.util.FileUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvevo.blu.turn.bean.NordeVikAdvanceInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 存储多个高级功能ACTION配置项
 */
public class NordeVikAdvanceStore {
    public List<NordeVikAdvanceInfo> advanceList;
    /**
     * Created eagerly during class initialisation, so the file is read on first access and
     * BaseApplication.getInstance() must already be available then.
     */
    public static NordeVikAdvanceStore instance = new NordeVikAdvanceStore();

    public NordeVikAdvanceStore(){
        advanceList = new ArrayList<>();
        // A missing, empty or unparsable file yields an empty list here.
        advanceList.addAll(loadFromFile());

        sortByTop();
    }

    public static NordeVikAdvanceStore getInstance(){
        return instance;
    }

    /**
     * 是否有重名的名字
     */
    public boolean containsOtherName(NordeVikAdvanceInfo checkObj, String inputName){

        // Keeping the item's own name is not a clash: renaming "A" to "A" returns false, while
        // renaming it to "B" returns true when an entry named "B" is stored.
        if(TextUtils.equals(checkObj.name, inputName)){
            return false;
        }

        for(NordeVikAdvanceInfo item : advanceList){
            if (TextUtils.equals(item.name, inputName)){
                return true;
            }
        }

        return false;
    }

    public void removeByName(NordeVikAdvanceInfo removeItem){
        for(int i=0;i<advanceList.size();i++){
            // Matching is by name only, not identity, so a copy of a stored entry removes it; the
            // file is rewritten even when nothing matched.
            if(TextUtils.equals(advanceList.get(i).name, removeItem.name)){
                advanceList.remove(i);
            }
        }

        saveToFile();
    }

    public NordeVikAdvanceInfo findByName(String name){
        for(NordeVikAdvanceInfo item : advanceList){
            if(TextUtils.equals(item.name, name)){
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the live list: edits made through it are not written to the file until a store
     * method saves.
     */
    public List<NordeVikAdvanceInfo> getAdvanceList() {
        return advanceList;
    }

    public final String getFilePath(){
        String basePath = BaseApplication.getInstance().getExternalFilesDir(null).getAbsolutePath();


        String fileName = "AXIS_TURN_ADVANCE_FILE.json";
        return basePath + "/" + fileName;
    }

    public List<NordeVikAdvanceInfo> loadFromFile(){
        List<NordeVikAdvanceInfo> result = new ArrayList<>();

        String path = getFilePath();
        String jsonStr = FileUtils.readFile(path);

        try{
            if(!TextUtils.isEmpty(jsonStr)) {
                Gson g = new Gson();
                // The TypeToken keeps the element type through erasure; without it Gson would
                // build maps instead of NordeVikAdvanceInfo.
                TypeToken<ArrayList<NordeVikAdvanceInfo>> typeToken = new TypeToken<ArrayList<NordeVikAdvanceInfo>>() {};
                List<NordeVikAdvanceInfo> items = g.fromJson(jsonStr, typeToken.getType());

                if(items != null) {
                    result.addAll(items);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    public final void saveToFile(){
        String path = getFilePath();

        Gson g = new Gson();
        String jsonStr = g.toJson(advanceList);

        if(jsonStr != null){
            FileUtils.writeFile(path, jsonStr);
        }
    }

    public void saveItem(NordeVikAdvanceInfo item){
        boolean isSaved = false;

        for(int i=0;i<advanceList.size();i++){
            NordeVikAdvanceInfo saveItem = advanceList.get(i);
            // An entry with the same name is replaced in place; a new name is inserted at the
            // front before sortByTop reorders everything.
            if(TextUtils.equals(saveItem.name, item.name)){
                advanceList.set(i, item);
                isSaved = true;
                break;
            }
        }

        if(!isSaved){
            advanceList.add(0, item);
        }

        sortByTop();
        saveToFile();
    }

    public void toggleSetTop(NordeVikAdvanceInfo item){
        // Pinning stamps the current time so the item sorts first among pinned entries; unpinning
        // keeps its timestamp, so it returns among unpinned entries by that time.
        item.isSetTop = !item.isSetTop;

        if(item.isSetTop){
            item.timestamp = System.currentTimeMillis();
        }

        for(int i=0;i<advanceList.size();i++){
            NordeVikAdvanceInfo itemSetTop = advanceList.get(i);
            if(TextUtils.equals(itemSetTop.name, item.name)){
                advanceList.set(i, item);
                break;
            }
        }

        sortByTop();
        saveToFile();
    }

    public final void sortByTop(){
        // Order is pinned before unpinned, then larger timestamp first within each group; e.g.
        // pinned A(5), unpinned B(9) and unpinned C(3) sort to A, B, C. List.sort is stable, so
        // equal timestamps keep their current order.
        Comparator<NordeVikAdvanceInfo> compare = new Comparator<NordeVikAdvanceInfo>() {
            @Override
            public int compare(NordeVikAdvanceInfo o1, NordeVikAdvanceInfo o2) {
                if (o1.isSetTop && o2.isSetTop){
                    return compareTimestamp(o1, o2);
                }else if(o1.isSetTop && !o2.isSetTop){
                    return -1;
                }else if(!o1.isSetTop && o2.isSetTop){
                    return 1;
                }else{
                    return compareTimestamp(o1, o2);
                }
            }

            public final int compareTimestamp(NordeVikAdvanceInfo o1, NordeVikAdvanceInfo o2){
                if(o1.timestamp > o2.timestamp){
                    return -1;
                }else if(o1.timestamp < o2.timestamp){
                    return 1;
                }else{
                    return 0;
                }
            }
        };

        advanceList.sort(compare);
    }
}
