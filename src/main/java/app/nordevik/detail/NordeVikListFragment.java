/*
 * Lists the available templates in a two-column grid and opens the detail screen for the one
 * tapped. The initListener method asks the view model for the list. The initData method observes
 * templateList and hands each new list to the adapter. A tap passes the template's position to
 * NordeVikActionFragment.launch; the detail screen later passes that position to fetchTemplate, so
 * positions in this list and that lookup must agree.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.Observer;

import app.axis.turn.ui.adapter.NordeVikTemplateAdapter;
import app.util.DensityUtils;
import app.viewmodel.NordeVikTemplateListViewModel;
import app.ui.fragment.ViewModelFragment;
import app.manager.ActivityStack;
import app.ui.decoration.GridSpacingDecoration;
import app.util.ActivityUtils;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikTemplateInfo;
import com.garvevo.common.base.activity.AgentActivity;

import java.util.List;

public class NordeVikListFragment extends ViewModelFragment<NordeVikTemplateListViewModel> {

    public RecyclerView recyclerView;
    public NordeVikTemplateAdapter adapter;

    public View backButton;

    public static void launch(Context context) {
        AgentActivity.start(context, NordeVikListFragment.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_axis_turn_template;
    }

    @Override
    public void initListener() {
        viewModel.fetchTemplateList();
    }

    @Override
    public void initView(View view) {
        ActivityUtils.setupActivity(requireActivity());

        backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This finishes whichever activity is on top of ActivityStack, rather than calling
                // finish on this fragment's own activity.
                Activity topActivity = ActivityStack.getInstance().getTopActivity();
                if (topActivity != null) {
                    topActivity.finish();
                }
            }
        });

        // 设置RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        // The span count here must match the column count given to the decoration below, or the
        // spacing is computed for the wrong number of columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // 添加Grid间距装饰器
        GridSpacingDecoration decoration = new GridSpacingDecoration(
            2, // 2列
            DensityUtils.dp2px(requireContext(), 18.0F), // 18dp间距
            true // 包含边缘间距
        );
        // 18dp is converted to pixels for the current screen before it is given to the decoration,
        // which also spaces the outer edges.
        recyclerView.addItemDecoration(decoration);

        adapter = new NordeVikTemplateAdapter(new NordeVikTemplateAdapter.OnTemplateClickListener() {
            @Override
            public void onTemplateClick(int index, NordeVikTemplateInfo template) {
                // The adapter supplies the tapped position, which becomes the detail screen's
                // KEY_INDEX argument.
                NordeVikActionFragment.launch(requireContext(), index);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        viewModel.templateList.observe(this, new Observer<List<NordeVikTemplateInfo>>() {
            @Override
            public void onChanged(List<NordeVikTemplateInfo> list) {
                // Each emitted list replaces the adapter's contents as a whole.
                adapter.setTemplates(list);
            }
        });
    }
}
