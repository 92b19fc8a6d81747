/*
 * Binds an ordered list of turntable actions to numbered rows in a RecyclerView, showing each
 * action's direction icon, angle, speed and turn count and toggling top and bottom line views by
 * position. The adapter keeps its own copy of the list. Each mutator that changes the list or the
 * selection calls notifyDataSetChanged, so all rows are rebound and their click tags refreshed.
 * One row can be highlighted as selected, optionally with a spinning badge driven by a single
 * shared RotateAnimation. Taps on row controls go to ActionItemListener with the row's index and
 * action.
 */
package app.axis.turn.ui.adapter;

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

public class NordeVikActionAdapter extends RecyclerView.Adapter<NordeVikActionAdapter.ActionViewHolder> {

    /**
     * Owned copy of the rows; getItems exposes it live, so outside changes need a notify call
     * before they show.
     */
    public final List<NordeVikActionInfo> items = new ArrayList<>();
    public final ActionItemListener listener;
    /**
     * Only one animation is kept, so at most one badge spins; starting another cancels the
     * previous one.
     */
    public RotateAnimation rotateAnimation;
    /**
     * Defaults to 0, so the first row is highlighted until setSelected is called.
     */
    public int selectedIndex;
    public boolean isAnimating;

    public NordeVikActionAdapter(ActionItemListener listener) {
        this.listener = listener;
    }

    public void setItems(List<NordeVikActionInfo> newItems) {
        items.clear();
        // Null clears the list instead of failing; the elements themselves are shared, not copied.
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void addItem(NordeVikActionInfo item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItemAt(int index, NordeVikActionInfo item) {
        // An index equal to size appends; any other out-of-range index is ignored silently.
        if (index >= 0 && index <= items.size()) {
            items.add(index, item);
            notifyDataSetChanged();
        }
    }

    public void removeItemAt(int index) {
        // No bounds check: ArrayList.remove throws for an invalid index. selectedIndex is not
        // shifted, so the highlight stays on the same position.
        items.remove(index);
        notifyDataSetChanged();
    }

    public void setSelected(int index, boolean animating) {
        this.selectedIndex = index;
        // animating is read at bind time; the notify call below rebinds every row so the highlight
        // moves at once.
        this.isAnimating = animating;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void stopRotation() {
        // Cancels the spin only; the selected badge background stays as it is until the next bind.
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    public final void startRotation(View target) {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        // One full turn about the view's centre every 3000 ms at constant speed, repeating until
        // cancelled.
        rotateAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(3000);
        target.startAnimation(rotateAnimation);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<NordeVikActionInfo> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        NordeVikActionInfo info = items.get(position);

        // The first row hides its top line, and the last hides its bottom line and shows
        // bottomHLine; a single-row list hides both lines.
        if (position == 0) {
            holder.topLine.setVisibility(View.INVISIBLE);
        } else {
            holder.topLine.setVisibility(View.VISIBLE);
        }

        if (position == items.size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
            holder.bottomHLine.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.bottomHLine.setVisibility(View.INVISIBLE);
        }

        // Row numbers are 1-based for display, while callbacks receive the 0-based position.
        holder.tvIndex.setText(String.valueOf(position + 1));

        if (selectedIndex == position) {
            holder.tvIndex.setTextColor(holder.tvIndex.getContext().getColor(R.color.white));
            // Each rebind of the selected row while animating restarts the spin from 0°, since
            // startRotation cancels the old animation.
            if (isAnimating) {
                holder.bgIndex.setBackgroundResource(R.drawable.bg_index_selected_anim);
                startRotation(holder.bgIndex);
            } else {
                holder.bgIndex.setBackgroundResource(R.drawable.bg_index_selected);
            }
        } else {
            holder.tvIndex.setTextColor(holder.tvIndex.getContext().getColor(R.color.black));
            // Clearing the background removes any selected badge left over from a recycled view
            // holder.
            holder.bgIndex.setBackground(null);
        }

        if (info.isClockwise) {
            holder.btnDirection.setImageResource(R.drawable.ic_clockwise);
        } else {
            holder.btnDirection.setImageResource(R.drawable.ic_anticlockwise);
        }

        String angleText;
        // Signed pitch becomes a side letter plus magnitude: -12 shows "L12°", 30 shows "R30°" and
        // 0 shows "0°".
        if (info.pitchAngle < 0) {
            angleText = "L" + Math.abs(info.pitchAngle) + "°";
        } else if (info.pitchAngle > 0) {
            angleText = "R" + info.pitchAngle + "°";
        } else {
            angleText = info.pitchAngle + "°";
        }
        holder.btnAngle.setText(angleText);

        // Speed is shown with an "s/r" suffix, e.g. 30 becomes "30s/r".
        holder.btnSpeed.setText(info.speed + "s/r");
        holder.btnTurns.setText(String.valueOf(info.turns));

        // The bound position is stored as a keyed tag under the view's own id. The check in each
        // listener drops taps whose stored position no longer fits the list, such as after a
        // removal before the rows are rebound.
        holder.btnIndex.setTag(holder.btnIndex.getId(), position);
        holder.btnIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    listener.onIndexClick(clickIndex, items.get(clickIndex));
                }
            }
        });

        holder.btnDirection.setTag(holder.btnDirection.getId(), position);
        holder.btnDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    listener.onDirectionClick(clickIndex, items.get(clickIndex));
                }
            }
        });

        holder.btnAngle.setTag(holder.btnAngle.getId(), position);
        holder.btnAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    listener.onAngleClick(clickIndex, items.get(clickIndex));
                }
            }
        });

        holder.btnSpeed.setTag(holder.btnSpeed.getId(), position);
        holder.btnSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    listener.onSpeedClick(clickIndex, items.get(clickIndex));
                }
            }
        });

        holder.btnTurns.setTag(holder.btnTurns.getId(), position);
        holder.btnTurns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    listener.onTurnsClick(clickIndex, items.get(clickIndex));
                }
            }
        });

        holder.btnMore.setTag(holder.btnMore.getId(), position);
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickIndex = (int) v.getTag(v.getId());
                if (clickIndex >= 0 && clickIndex < items.size()) {
                    // The More button itself is passed as the anchor view.
                    listener.onMoreClick(holder.btnMore, clickIndex, items.get(clickIndex));
                }
            }
        });
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_axis_turn_advance_action_item, parent, false);
        return new ActionViewHolder(view);
    }

    /**
     * Caches the row's child views once per inflated layout, so binding does no lookups.
     */
    public class ActionViewHolder extends RecyclerView.ViewHolder {
        public final View bottomHLine;
        public final View bgIndex;
        public final TextView tvIndex;
        public final View topLine;
        public final View bottomLine;
        public final TextView btnTurns;
        public final ImageView btnDirection;
        public final View btnMore;
        public final View btnIndex;
        public final TextView btnSpeed;
        public final TextView btnAngle;

        public ActionViewHolder(View itemView) {
            super(itemView);

            topLine = itemView.findViewById(R.id.topLine);
            bottomLine = itemView.findViewById(R.id.bottomLine);
            bottomHLine = itemView.findViewById(R.id.bottomHLine);
            btnIndex = itemView.findViewById(R.id.btnIndex);
            bgIndex = itemView.findViewById(R.id.bgIndex);
            tvIndex = itemView.findViewById(R.id.tvIndex);
            btnDirection = itemView.findViewById(R.id.btnDirection);
            btnAngle = itemView.findViewById(R.id.btnAngle);
            btnSpeed = itemView.findViewById(R.id.btnSpeed);
            btnTurns = itemView.findViewById(R.id.btnTurns);
            btnMore = itemView.findViewById(R.id.btnMore);
        }
    }

    /**
     * Each method receives the 0-based row index and the action at that index when its control is
     * tapped.
     */
    public interface ActionItemListener {

        void onIndexClick(int index, NordeVikActionInfo info);

        void onDirectionClick(int index, NordeVikActionInfo info);

        void onAngleClick(int index, NordeVikActionInfo info);

        void onSpeedClick(int index, NordeVikActionInfo info);

        void onTurnsClick(int index, NordeVikActionInfo info);

        void onMoreClick(View anchor, int index, NordeVikActionInfo info);
    }
}
