/*
 * Shows templates as tiles with an icon, a background color and a localized name, and reports a
 * tapped tile to the listener as both its position and its item. setTemplates replaces the
 * adapter's own list and redraws every tile. Binding gives only the first two positions a 20 dp
 * top margin. Taps find their tile through the bind position stored in the view's tag.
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

import app.manager.Logger;
import app.util.DensityUtils;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikTemplateInfo;
import com.garvevo.blu.turn.utils.LanguageUtils;

import java.util.ArrayList;
import java.util.List;

public class NordeVikTemplateAdapter extends RecyclerView.Adapter<NordeVikTemplateAdapter.TemplateViewHolder> {

    public static final String TAG = "NordeVikTemplateAdapter";

    public final List<NordeVikTemplateInfo> templates = new ArrayList<>();
    public final OnTemplateClickListener listener;

    public NordeVikTemplateAdapter(OnTemplateClickListener listener) {
        this.listener = listener;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_axis_turn_template, parent, false);
        return new TemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position) {
        NordeVikTemplateInfo template = templates.get(position);
        // icon is used as a drawable resource id and backgroundColor as a color int, both applied
        // as they are.
        holder.iconView.setImageResource(template.icon);
        holder.background.setBackgroundColor(template.backgroundColor);
        Logger.debug("22222222222222");
        // The name is looked up at bind time from its string resource id through LanguageUtils.
        holder.nameText.setText(LanguageUtils.getString(template.nameResId));
        // The cast requires the tile background to sit in a LinearLayout; any other parent would
        // throw ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.background.getLayoutParams();
        // Both branches set the margins because a recycled holder keeps its last layout params.
        // For example, a holder bound first at position 0 and then at 5 must lose its 20 dp top
        // margin.
        if (position == 0 || position == 1) {
            layoutParams.setMargins(0, DensityUtils.dp2px(holder.background.getContext(), 20.0F),
                    0, 0);
            holder.background.setLayoutParams(layoutParams);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
            holder.background.setLayoutParams(layoutParams);
        }
        // Stores the position under the view's id; the handler checks it against the current list
        // size before passing on the position and its template.
        holder.itemView.setTag(holder.itemView.getId(), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag(v.getId());
                if (position >= 0 && position < templates.size()) {
                    listener.onTemplateClick(position, templates.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    /**
     * Null input leaves the list empty.
     */
    public void setTemplates(List<NordeVikTemplateInfo> templates) {
        this.templates.clear();
        if (templates != null) {
            this.templates.addAll(templates);
        }
        notifyDataSetChanged();
    }

    public class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final View background;
        public final ImageView iconView;
        public final TextView nameText;

        public TemplateViewHolder(View view) {
            super(view);
            background = view.findViewById(R.id.layoutBg);
            iconView = view.findViewById(R.id.ivIcon);
            nameText = view.findViewById(R.id.tvName);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            Log.d(TAG, "onClick, getAdapterPosition=" + position);
            if (position >= 0) {
                templates.size();
            }
        }
    }

    /**
     * Gets both the index and the template, so callers can use either one.
     */
    public interface OnTemplateClickListener {
        void onTemplateClick(int position, NordeVikTemplateInfo template);
    }
}
