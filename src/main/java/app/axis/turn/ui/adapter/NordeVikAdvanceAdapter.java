/*
 * Shows saved advanced configurations as a RecyclerView list of icon and name rows, tinting pinned
 * entries and insetting every divider except the last. The adapter holds its own copy of the
 * items. Mutators that change the copy call notifyDataSetChanged, so each row is rebound with a
 * fresh position tag. Row taps and More button taps go to AdvanceItemListener with the tapped
 * index and item.
 */
package app.axis.turn.ui.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DensityUtils;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikAdvanceInfo;

import java.util.ArrayList;
import java.util.List;

public class NordeVikAdvanceAdapter extends RecyclerView.Adapter<NordeVikAdvanceAdapter.AdvanceViewHolder> {

    public static final String TAG = "NordeVikAdvanceAdapter";

    public final List<NordeVikAdvanceInfo> items = new ArrayList<>();

    /**
     * Ten icons; an item's iconIndex picks one modulo 10.
     */
    public int[] iconResIds = new int[]{
            R.drawable.ic_icon_1,
            R.drawable.ic_icon_2,
            R.drawable.ic_icon_3,
            R.drawable.ic_icon_4,
            R.drawable.ic_icon_5,
            R.drawable.ic_icon_6,
            R.drawable.ic_icon_7,
            R.drawable.ic_icon_8,
            R.drawable.ic_icon_9,
            R.drawable.ic_icon_10
    };

    public final AdvanceItemListener listener;

    public NordeVikAdvanceAdapter(AdvanceItemListener listener) {
        this.listener = listener;
    }

    public void setItems(List<NordeVikAdvanceInfo> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * No bounds check: ArrayList.remove throws for an out-of-range index.
     */
    public void removeItemAt(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    public void setItemAt(int index, NordeVikAdvanceInfo item) {
        // Unlike removeItemAt, this method ignores an out-of-range index.
        if (index >= 0 && index < items.size()) {
            items.set(index, item);
            notifyDataSetChanged();
        }
    }

    /**
     * Live list; changes made through it show only after a notify call.
     */
    public List<NordeVikAdvanceInfo> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AdvanceViewHolder holder, int position) {
        NordeVikAdvanceInfo info = items.get(position);
        // Pinned items get the colorF9 background and others get white; both branches set a colour
        // because recycled holders keep the previous row's colour.
        if (info.isSetTop) {
            holder.contentView.setBackgroundColor(holder.contentView.getContext().getColor(R.color.colorF9));
        } else {
            holder.contentView.setBackgroundColor(holder.contentView.getContext().getColor(R.color.white));
        }
        // iconIndex wraps into the ten icons, so 13 % 10 = 3 selects ic_icon_4. It must be
        // non-negative, since a negative remainder is not a valid array index.
        holder.iconView.setImageResource(iconResIds[info.iconIndex % 10]);
        holder.nameView.setText(info.name);

        // The position is captured as a keyed tag; the listener's bounds check skips taps whose
        // stored position is now outside the list.
        holder.moreView.setTag(holder.moreView.getId(), position);
        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    listener.onMoreClick(holder.moreView, clickIndex, items.get(clickIndex));
                }
            }
        });

        holder.itemView.setTag(holder.itemView.getId(), position);
        // Whole-row taps report onItemClick, separately from the More button's onMoreClick.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    listener.onItemClick(clickIndex, items.get(clickIndex));
                }
            }
        });

        // The cast assumes the divider sits in a LinearLayout. The last row's divider starts at 0
        // dp, and every other divider is inset by 20 dp, converted to pixels for the screen
        // density.
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)holder.divider.getLayoutParams();
        if(position == getItemCount() - 1){
            layoutParam.setMarginStart(DensityUtils.dp2px(holder.divider.getContext(), 0));
            holder.divider.setLayoutParams(layoutParam);
        }else{
            layoutParam.setMarginStart(DensityUtils.dp2px(holder.divider.getContext(), 20));
            holder.divider.setLayoutParams(layoutParam);
        }
    }

    @Override
    public AdvanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_axis_turn_advance_items, parent, false);
        return new AdvanceViewHolder(view);
    }

    /**
     * Looks up the row's views once per inflated layout.
     */
    public class AdvanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View divider;
        public final TextView nameView;
        public final View moreView;
        public final ImageView iconView;
        public final View contentView;

        public AdvanceViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.layoutContent);
            iconView = itemView.findViewById(R.id.ivIcon);
            nameView = itemView.findViewById(R.id.tvName);
            moreView = itemView.findViewById(R.id.btnMore);
            divider = itemView.findViewById(R.id.line);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition();
            Log.d(TAG, "onClick, getAdapterPosition=" + index);
            if (index >= 0 && index < items.size()) {
            }
        }
    }

    public interface AdvanceItemListener {
        void onItemClick(int index, NordeVikAdvanceInfo info);

        void onMoreClick(View anchor, int index, NordeVikAdvanceInfo info);
    }
}
