/*
 * Shows the list of NordeVikAdvanceInfo entries and lets the user open, create, pin, rename or
 * delete them. Each onResume asks the view model to fetch the list, and the observer set in
 * initData pushes the result into the adapter. The create flow checks new names against that same
 * adapter list. The per-item popup works on NordeVikAdvanceStore: pinning reloads the whole list
 * from the store, while rename and delete patch the adapter at the position captured when the menu
 * opened and then write to the store. Creating and opening an entry both pass its name to
 * NordeVikAdvanceDetailFragment.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.Observer;

import app.ui.dialog.NameInputDialog;
import app.ui.dialog.NewConfirmDialog;
import app.ui.dialog.RenameDialog;
import app.util.ActivityUtils;
import app.util.DensityUtils;
import app.ui.fragment.ViewModelFragment;
import app.manager.ActivityStack;
import app.axis.turn.ui.adapter.NordeVikAdvanceAdapter;
import app.axis.turn.store.NordeVikAdvanceStore;
import app.viewmodel.NordeVikAdvanceListViewModel;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikAdvanceInfo;
import com.garvevo.blu.turn.utils.LanguageUtils;
import com.garvevo.common.base.activity.AgentActivity;

import java.util.List;

public class NordeVikAdvanceFragment extends ViewModelFragment<NordeVikAdvanceListViewModel> {

    //============================================================================================
    private View backButton;        // 返回按钮
    private View templateButton;    // 模板设置按钮
    private View createButton;      // 新建按钮
    private RecyclerView recyclerView;

    //============================================================================================
    private NordeVikAdvanceAdapter adapter;

    //============================================================================================
    public static void launch(Context context) {
        AgentActivity.start(context, NordeVikAdvanceFragment.class);    // 启动AgentActivity，并且嵌套AxisTurnAdvanceFragment
    }

    //============================================================================================
    @Override
    public int getLayoutId() {
        return R.layout.fragment_axis_turn_advance_list;
    }

    @Override
    public void initView(View view) {
        ActivityUtils.setupActivity(requireActivity());

        backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes whichever activity ActivityStack reports on top, and does nothing if
                // none is reported.
                Activity activity = ActivityStack.getInstance().getTopActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        templateButton = view.findViewById(R.id.btnTemplate);   // 获取模板设置按钮
        templateButton.setOnClickListener(new View.OnClickListener() {  // 设置点击事件
            @Override
            public void onClick(View v) {
                // 启动模板列表
                NordeVikListFragment.launch(requireContext());
            }
        });
        createButton = view.findViewById(R.id.btnCreate);       // 获取创建按钮
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹框输入模板名称
                NameInputDialog.create(requireContext(), new NameInputDialog.OnNameConfirmListener() {
                    @Override
                    public void onNameConfirm(String name) {
                        // 检查名称是否重复
                        boolean duplicate = false;
                        // Duplicates are found only among the entries the adapter currently shows.
                        // TextUtils.equals is case-sensitive, so "Foo" and "foo" count as
                        // different names.
                        for (NordeVikAdvanceInfo advanceInfo : adapter.getItems()) {
                            if (TextUtils.equals(advanceInfo.name, name)) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (duplicate) {
                            // 名称重复
                            showToast(LanguageUtils.getString(R.string.NameAlready));
                            return;
                        }
                        // 跳转编辑页面
                        NordeVikAdvanceDetailFragment.start(requireContext(), name);
                    }
                });
            }
        });

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both callbacks get the tapped entry. A row tap opens it by name, and the more button
        // opens the popup anchored on that button's view.
        adapter = new NordeVikAdvanceAdapter(new NordeVikAdvanceAdapter.AdvanceItemListener() {
            @Override
            public void onItemClick(int position, NordeVikAdvanceInfo info) {
                // 进入详情以及编辑页面
                NordeVikAdvanceDetailFragment.start(requireContext(), info.name);
            }

            @Override
            public void onMoreClick(View view, int position, NordeVikAdvanceInfo info) {
                // 显示更多菜单：顶置、重命名以及删除
                showMoreMenu(view, position, info);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a fresh popup for each tap, wired to the tapped entry and its adapter position. Pin
     * reloads from the store, rename goes through ItemMoreClickListener, and delete asks for
     * confirmation first.
     */
    private void showMoreMenu(View view, int position, NordeVikAdvanceInfo info) {
        // 定义自己的布局显示
        View contentView = getLayoutInflater().inflate(R.layout.dialog_advance_item_more, null);
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // popupWindow的设置
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 0 dp converts to 0 px, so the menu is placed directly under the anchor with no vertical
        // shift.
        int notifyItemHeight = DensityUtils.dp2px(requireContext(), 0.0F); // dp 单位
        popupWindow.showAsDropDown(view, 0, -notifyItemHeight);                    // 位于这个按钮下面

        TextView tvSetTop = contentView.findViewById(R.id.tvSetTop);    // 顶置文字和图标显示
        ImageView ivSetTop = contentView.findViewById(R.id.ivSetTop);
        contentView.findViewById(R.id.btnSetTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换顶置
                popupWindow.dismiss();
                // The store is changed first and then the complete list is read back from it.
                // Whatever the store now holds, including any new order, replaces the shown list.
                NordeVikAdvanceStore.getInstance().toggleSetTop(info);
                adapter.setItems(NordeVikAdvanceStore.getInstance().getAdvanceList());
            }
        });
        // The label and icon reflect the pin state at the moment the menu opens: a pinned entry
        // offers unpin, an unpinned one offers pin.
        if (info.isSetTop) {
            // 显示取消顶置
            tvSetTop.setText(LanguageUtils.getString(R.string.UnpinFromTop));
            ivSetTop.setImageResource(R.drawable.ic_cancel_top);
        } else {
            tvSetTop.setText(LanguageUtils.getString(R.string.PinToTop));
            ivSetTop.setImageResource(R.drawable.ic_set_top);
        }
        // 重命名
        contentView.findViewById(R.id.btnRename).setOnClickListener(new ItemMoreClickListener(this, popupWindow, info, position));
        // 删除
        contentView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // 删除，二次确认弹框显示
                NewConfirmDialog.createWithBothButtons(requireContext(), LanguageUtils.getString(R.string.SureDeleteItem),
                        LanguageUtils.getString(R.string.DeteledItemsNotRestored), getString(R.string.Confirm), new NewConfirmDialog.OnNewConfirmListener() {
                            @Override
                            public void onConfirm(NewConfirmDialog dialog) {
                                // 删除，保存文件内容
                                adapter.removeItemAt(position);
                                NordeVikAdvanceStore.getInstance().removeByName(info);
                            }
                        }, getString(R.string.Cancel), new NewConfirmDialog.OnNewConfirmListener() {
                            @Override
                            public void onConfirm(NewConfirmDialog dialog) {

                            }
                        });
            }
        });
    }


    //============================================================================================
    private static class ItemMoreClickListener implements View.OnClickListener {

        /**
         * The four captured values are read later by RenameCallback through its owner reference.
         */
        private final NordeVikAdvanceFragment fragment;
        private final PopupWindow window;
        private final NordeVikAdvanceInfo info;
        private final int position;

        private ItemMoreClickListener(NordeVikAdvanceFragment fragment, PopupWindow window, NordeVikAdvanceInfo info, int position) {
            this.fragment = fragment;
            this.window = window;
            this.info = info;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The popup is closed before the rename dialog opens, so the two never show together.
            window.dismiss();
            // 重命名
            RenameDialog.create(fragment.requireContext(), new RenameCallback(this));
        }

        /**
         * Reads the fragment, entry and position through the ItemMoreClickListener that created
         * it.
         */
        private static class RenameCallback implements RenameDialog.OnRenameListener {

            private final ItemMoreClickListener owner;

            private RenameCallback(ItemMoreClickListener owner) {
                this.owner = owner;
            }

            /**
             * If containsOtherName reports a clash, only a toast is shown and nothing changes.
             * Otherwise the entry object is renamed in place, that row is refreshed at the stored
             * position, and the entry is saved to the store, in that order.
             */
            @Override
            public void onRename(String name) {
                // 保存重命名和更新adapter
                if (NordeVikAdvanceStore.getInstance().containsOtherName(owner.info, name)) {
                    // 名称重复
                    owner.fragment.showToast(LanguageUtils.getString(R.string.NameAlready));
                    return;
                }
                // 更新name
                owner.info.name = name;
                // 更新item
                owner.fragment.adapter.setItemAt(owner.position, owner.info);
                // 保存重命名
                NordeVikAdvanceStore.getInstance().saveItem(owner.info);
            }
        }
    }

    //============================================================================================
    @Override
    public void initData() {
        // Observed with the fragment as lifecycle owner; every list the view model posts replaces
        // the adapter contents.
        viewModel.advanceInfoList.observe(this, new Observer<List<NordeVikAdvanceInfo>>() {
            @Override
            public void onChanged(List<NordeVikAdvanceInfo> advanceInfos) {
                adapter.setItems(advanceInfos);
            }
        });
    }

    @Override
    public void initListener() {
    }

    @Override
    public void onResume() {
        // The list is fetched on every resume, so changes made on the detail or template screens
        // show up when the user returns here.
        super.onResume();
        // 刷新
        viewModel.fetchAdvanceInfoList();
    }
}
