/*
 * Builds a fixed, in-memory catalogue of seven preset action templates when the instance is
 * created; nothing is loaded from or saved to storage. Each template bundles a title string
 * resource, an icon drawable, a parsed background colour and its own list of actions. A template's
 * position in the list is the index that getTemplate accepts.
 */
package app.axis.turn.store;

import android.graphics.Color;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikActionInfo;
import com.garvevo.blu.turn.bean.NordeVikTemplateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储多个ACTION模板
 */
public class NordeVikTemplateStore {
    public List<NordeVikTemplateInfo> templates;
    /**
     * Eager static instance, so the templates exist from first class use and the same objects are
     * shared by every caller of getInstance.
     */
    public static NordeVikTemplateStore instance = new NordeVikTemplateStore();

    public NordeVikTemplateStore(){
        templates = new ArrayList<>();

        createDefaultTemplates();
    }

    public static NordeVikTemplateStore getInstance(){
        return instance;
    }

    /**
     * Out-of-range indices, including negatives, return null instead of throwing, so callers must
     * check the result.
     */
    public NordeVikTemplateInfo getTemplate(int index){
        if(index < 0 || index >= templates.size()){
            return null;
        }

        return templates.get(index);
    }

    /**
     * Returns the live list, so changes made by callers affect every later getTemplate call.
     */
    public List<NordeVikTemplateInfo> getTemplates() {
        return templates;
    }

    public final void createDefaultTemplates(){
        // Each template gets a new action list, so editing one template's actions cannot change
        // another's.
        List<NordeVikActionInfo> actions = new ArrayList<>();
        actions.add(new NordeVikActionInfo(true, 0, 30, 1));
        actions.add(new NordeVikActionInfo(true, -12, 30, 1));
        // Color.parseColor turns the hex string into an ARGB int once here; a malformed string
        // would throw during construction.
        NordeVikTemplateInfo item = new NordeVikTemplateInfo(R.string.DentalCasts, R.drawable.ic_template_tooth, Color.parseColor("#e1effa"), actions);
        templates.add(item);

        // The order of the adds fixes each template's index: the first is 0, this one is 1, and
        // the rest follow as 2 through 6.
        actions = new ArrayList<>();
        actions.add(new NordeVikActionInfo(true, -17, 18, 1));
        actions.add(new NordeVikActionInfo(true, 30, 18, 2));
        item = new NordeVikTemplateInfo(R.string.Miniatures, R.drawable.ic_template_body, Color.parseColor("#faf1e2"), actions);
        templates.add(item);

        actions = new ArrayList<>();
        actions.add(new NordeVikActionInfo(true, 0, 25, 1));
        actions.add(new NordeVikActionInfo(true, 20, 18, 1));
        actions.add(new NordeVikActionInfo(true, 30, 18, 1));
        actions.add(new NordeVikActionInfo(false, -20, 18, 1));
        item = new NordeVikTemplateInfo(R.string.Toys, R.drawable.ic_template_toy, Color.parseColor("#fae6e3"), actions);
        templates.add(item);

        actions = new ArrayList<>();
        actions.add(new NordeVikActionInfo(true, 0, 20, 1));
        actions.add(new NordeVikActionInfo(true, 18, 20, 1));
        item = new NordeVikTemplateInfo(R.string.MechanicalComponents, R.drawable.ic_template_component, Color.parseColor("#e8fae1"), actions);
        templates.add(item);

        actions = new ArrayList<>();
        actions.add(new NordeVikActionInfo(true, 10, 26, 1));
        actions.add(new NordeVikActionInfo(true, 0, 30, 1));
        actions.add(new NordeVikActionInfo(true, -10, 30, 1));
        item = new NordeVikTemplateInfo(R.string.UnevenshapedObjects, R.drawable.ic_template_object, Color.parseColor("#e1effa"), actions);
        templates.add(item);

        actions = new ArrayList<>();
        actions.add(new NordeVikActionInfo(true, 0, 35, 1));
        actions.add(new NordeVikActionInfo(true, -15, 35, 1));
        item = new NordeVikTemplateInfo(R.string.Crafts, R.drawable.ic_template_statue, Color.parseColor("#e8fae1"), actions);
        templates.add(item);

        actions = new ArrayList<>();
        actions.add(new NordeVikActionInfo(true, 0, 30, 1));
        actions.add(new NordeVikActionInfo(true, -10, 28, 1));
        actions.add(new NordeVikActionInfo(true, -5, 32, 1));
        item = new NordeVikTemplateInfo(R.string.Jewelry, R.drawable.ic_template_jewelry, Color.parseColor("#fae6e3"), actions);
        templates.add(item);
    }
}
