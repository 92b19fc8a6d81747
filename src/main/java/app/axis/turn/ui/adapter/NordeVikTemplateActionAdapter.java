/*
 * Feeds a RecyclerView with turn actions and binds each row as one step of a numbered timeline.
 * Whether a row is first or last decides which connector lines show, the number shown is position
 * + 1, and the direction icon, angle, speed and turns come from the action's fields. setActions
 * replaces the data and setSelectedPosition moves the highlight, and both rebind every row through
 * notifyDataSetChanged. When the selected row is bound with animation on, onBindViewHolder calls
 * startRotation on that row's index background. rotateAnimation holds that single spin so
 * stopRotation can cancel it. Row clicks go to the listener given at construction, with the row's
 * index and its action.
 */
package app.axis.turn.ui.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikActionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the ordered list of turn actions, drawn as a numbered timeline. One row can be
 * highlighted as selected, and its index background can optionally spin.
 */
public class NordeVikTemplateActionAdapter extends RecyclerView.Adapter<NordeVikTemplateActionAdapter.ActionViewHolder> {

    public static final String TAG = "NordeVikTemplateActionAdapter";
    /**
     * Owned by the adapter and refilled only by setActions. Binding, getItemCount and the click
     * range check all read its size.
     */
    public final List<NordeVikActionInfo> actions = new ArrayList<>();
    /**
     * Called on every in-range row click without a null check, so it must not be null if rows can
     * be clicked.
     */
    public final OnActionClickListener listener;
    /**
     * Index of the highlighted row. It starts at 0, so the first row is highlighted until this is
     * set. A value that matches no row highlights nothing.
     */
    public int selectedPosition;
    /**
     * The single running spin. startRotation replaces it and stopRotation clears it, so at most
     * one view rotates at a time.
     */
    public RotateAnimation rotateAnimation;
    /**
     * Applies only to the selected row and is set together with selectedPosition. True gives the
     * animated background and a spin, false gives the static selected background.
     */
    public boolean animateSelected;

    public NordeVikTemplateActionAdapter(OnActionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself. The parent is still
        // passed so the layout's root layout params are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_axis_turn_template_action_item, parent, false);
        return new ActionViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return actions.size();
    }


    /**
     * This rebinds every row, so the previously selected row also loses its highlight and its
     * animated background.
     */
    public void setSelectedPosition(int position, boolean animate) {
        selectedPosition = position;
        animateSelected = animate;
        notifyDataSetChanged();
    }

    /**
     * Copies the items into this adapter's own list, so later changes to the caller's list do not
     * show until this is called again. Null gives an empty list.
     */
    public void setActions(List<NordeVikActionInfo> actions) {
        this.actions.clear();
        if (actions != null) {
            this.actions.addAll(actions);
        }
        notifyDataSetChanged();
    }

    /**
     * Calling this with no spin running does nothing.
     */
    public void stopRotation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            // Clearing the field lets a later startRotation or stopRotation see that nothing is
            // spinning.
            rotateAnimation = null;
        }
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which reads this same list, so the
        // index is in range.
        NordeVikActionInfo action = actions.get(position);
        // 设置时间线
        if (position == 0) {
            // INVISIBLE rather than GONE keeps the line's space in the layout, so the first row is
            // measured like the others.
            holder.topLine.setVisibility(View.INVISIBLE);
        } else {
            holder.topLine.setVisibility(View.VISIBLE);
        }
        // Only the last row hides the connector below it and shows the closing horizontal line. A
        // single row hides both vertical lines.
        if (position == actions.size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
            holder.bottomHorizontalLine.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.bottomHorizontalLine.setVisibility(View.INVISIBLE);
        }
        // 设置序号
        holder.indexText.setText(String.valueOf(position + 1));
        // 如果被选中了，则序号显示为高亮状态
        if (selectedPosition == position) {
            holder.indexText.setTextColor(holder.indexText.getContext().getColor(R.color.white));
            // With animation on, every rebind of the selected row starts a new spin, because
            // startRotation cancels the old one first.
            if (animateSelected) {
                holder.indexBackground.setBackgroundResource(R.drawable.bg_index_selected_anim);
                startRotation(holder.indexBackground);
            } else {
                holder.indexBackground.setBackgroundResource(R.drawable.bg_index_selected);
            }
        } else {
            holder.indexText.setTextColor(holder.indexText.getContext().getColor(R.color.black));
            // Clearing the background matters for recycled views, so a row that was selected
            // earlier does not keep the highlight.
            holder.indexBackground.setBackground(null);
        }
        // 顺时针和逆时针方向，影响了图标
        if (action.isClockwise) {
            holder.directionImage.setImageResource(R.drawable.ic_clockwise);
        } else {
            holder.directionImage.setImageResource(R.drawable.ic_anticlockwise);
        }
        // 角度
        String angle;
        // The sign picks the side and only the magnitude is printed. For an int pitch, -15 shows
        // "L15°", 15 shows "R15°" and 0 shows "0°".
        if (action.pitchAngle < 0) {
            angle = "L" + Math.abs(action.pitchAngle) + "°";
        } else if (action.pitchAngle > 0) {
            angle = "R" + action.pitchAngle + "°";
        } else {
            angle = action.pitchAngle + "°";
        }
        // The speed text adds an "s/r" suffix, so 40 shows "40s/r". Turns are shown as a bare
        // number.
        holder.angleText.setText(angle);
        // 速度
        holder.speedText.setText(action.speed + "s/r");
        // 圈数
        holder.turnsText.setText(String.valueOf(action.turns));

        // The position is stored on the view under the view's own id, so the click reads the index
        // from the latest bind. Each bind overwrites the tag on a recycled view. The range check
        // covers a list that shrank after binding.
        holder.itemView.setTag(holder.itemView.getId(), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag(v.getId());
                if (position >= 0 && position < actions.size()) {
                    // The action is read from the list at click time, so it matches the list's
                    // current contents at that index.
                    listener.onActionClick(position, actions.get(position));
                }
            }
        });
    }

    /**
     * Cancels the previous spin first, so only the newest selected view turns. It pivots on the
     * view's centre and makes one full linear turn every 3000 ms. It repeats until stopRotation or
     * another call cancels it.
     */
    public final void startRotation(View view) {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        // 创建旋转动画
        rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        // 设置动画参数
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // One 0 to 360 degree turn takes 3000 ms, so the view turns at 120 degrees per second.
        rotateAnimation.setDuration(3000);

        // 开始动画
        view.startAnimation(rotateAnimation);
    }


    /**
     * A non-static inner class, so its onClick can read the adapter's actions and listener. Each
     * child view is looked up once per row view, and every bind reuses these references.
     */
    public class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final View topLine;
        public final View bottomLine;
        public final View bottomHorizontalLine;
        public final View indexBackground;
        public final TextView indexText;
        public final ImageView directionImage;
        public final TextView angleText;
        public final TextView speedText;
        public final TextView turnsText;

        public ActionViewHolder(View view) {
            super(view);
            topLine = view.findViewById(R.id.topLine);
            bottomLine = view.findViewById(R.id.bottomLine);
            bottomHorizontalLine = view.findViewById(R.id.bottomHLine);
            indexBackground = view.findViewById(R.id.bgIndex);
            indexText = view.findViewById(R.id.tvIndex);
            directionImage = view.findViewById(R.id.btnDirection);
            angleText = view.findViewById(R.id.btnAngle);
            speedText = view.findViewById(R.id.btnSpeed);
            turnsText = view.findViewById(R.id.btnTurns);
        }

        @Override
        public void onClick(View v) {
            // Returns -1 (NO_POSITION) while a layout is pending, so the range check skips that
            // case as well as stale indexes.
            int position = getAdapterPosition();
            Log.d(TAG, "onClick, getAdapterPosition=" + position);
            if (position >= 0 && position < actions.size()) {
                listener.onActionClick(position, actions.get(position));
            }
        }
    }

    /**
     * The index passed is 0-based, so the row labelled "1" reports 0.
     */
    public interface OnActionClickListener {
        void onActionClick(int position, NordeVikActionInfo actionInfo);
    }
}
