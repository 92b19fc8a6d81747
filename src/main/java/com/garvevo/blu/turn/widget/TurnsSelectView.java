/*
 * A turn-count picker: a draggable thumb from an inflated layout slides over a drawn ruler of ten
 * ticks labelled 1 to 10 and snaps to the nearest tick. The tick spacing is a ninth of the width
 * between the 11dp margins on each side. A drag that starts on the thumb converts its offset from
 * the first tick into a count. setTurns clamps that count to 1–10 and sets the thumb's left margin
 * to the matching tick. A one-shot global layout listener records the thumb's starting margin as
 * the position of the first tick and enables placement.
 */
package com.garvevo.blu.turn.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.manager.Logger;
import app.util.DensityUtils;

import com.garvevo.bleturn.R;

public class TurnsSelectView extends FrameLayout {

    public View touchView;
    public View contentLayout;
    public ImageView thumbImage;
    /**
     * Zero until it is set or dragged; after that it always lies in 1–10.
     */
    public int turns;
    public Paint paint;
    /**
     * The thumb's left margin at the first layout, taken as the position of tick 1.
     */
    public int baseMargin;
    public boolean initialized = false;
    public Paint textPaint;


    public TurnsSelectView(Context context) {
        super(context);
        initView();
    }

    public TurnsSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TurnsSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        Context context = getContext();
        int horizontalMargin = DensityUtils.dp2px(context, 11);
        int totalWidth = getTotalWidth();
        int height = DensityUtils.dp2px(context, 54);
        int itemWidth = getItemWidth();
        int smallTickHeight = DensityUtils.dp2px(context, 6);
        int smallTickHalfOffset = DensityUtils.dp2px(context, 1);
        int text_y = DensityUtils.dp2px(context, 36);


        // The baseline spans the full ruler width plus 1.5dp.
        canvas.drawLine(horizontalMargin, height, horizontalMargin + totalWidth + DensityUtils.dp2px(context, 1.5F), height, paint);

        // One tick and label per turn, numbered from 1
        for (int i = 0; i <= 9; i++) {
            // Example: if the view is 1000px wide and 11dp is 33px, the total is 934 and the item
            // width is 103 after integer division. Tick i then sits at 33 + 103*i, plus the 1dp
            // nudge.
            float drawX = horizontalMargin + itemWidth * i + smallTickHalfOffset;
            canvas.drawLine(drawX, height - smallTickHeight, drawX, height, paint);

            // The CENTER text alignment centres each label on its tick, 36dp below the baseline.
            canvas.drawText((i + 1) + "", drawX, height + text_y, textPaint);
        }
        // Children are drawn last, so the thumb covers the ruler.
        super.dispatchDraw(canvas);
    }

    private int getItemWidth() {
        // Nine gaps separate ten ticks. Integer division drops the remainder, so the last tick can
        // fall a few pixels short of the right margin.
        return getTotalWidth() / 9;
    }

    private int getTotalWidth() {
        int horizontalMargin = DensityUtils.dp2px(getContext(), 11);
        return getWidth() - horizontalMargin * 2;
    }

    public int getTurns() {
        return turns;
    }

    public final void initView() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(DensityUtils.dp2px(getContext(), 2));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(DensityUtils.dp2px(getContext(),16));
        textPaint.setTextAlign(Paint.Align.CENTER);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_turns_select, null);
        addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        touchView = view.findViewById(R.id.touchView);
        thumbImage = view.findViewById(R.id.ivSeekbar);
        contentLayout = view.findViewById(R.id.layoutContent);

        touchView.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean pressed;
            public int downX;
            public int startMargin;
            public RelativeLayout.LayoutParams layoutParams;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        pressed = false;
                        Logger.log("===================");
                        if (motionEvent.getX() >= thumbImage.getLeft() && motionEvent.getX() <= thumbImage.getRight()
                                && motionEvent.getY() >= thumbImage.getTop() && motionEvent.getY() <= thumbImage.getBottom()) {
                            pressed = true;
                            downX = (int) motionEvent.getX();
                            layoutParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                            startMargin = layoutParams.leftMargin;
                            Logger.log("===================");
                        }
                        // Returns true even when the touch misses the thumb, so the rest of the
                        // gesture still arrives here. pressed decides whether those events move
                        // anything.
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        if (pressed) {

                            int moveX = (int) motionEvent.getX();
                            int marginResult = startMargin + moveX - downX - baseMargin;
                            Logger.log("===================" + marginResult);
                            // Dividing by 1f first forces float division before rounding to the
                            // nearest tick. Example: a marginResult of 160 with item width 103
                            // gives 1.55, which rounds to 2, plus 1 gives 3 turns.
                            int returnIndex = Math.round(marginResult / 1f /getItemWidth()) + 1;
                            setTurns(returnIndex);
                        }


                        break;
                    case android.view.MotionEvent.ACTION_CANCEL:
                    case android.view.MotionEvent.ACTION_UP:
                        if (pressed) {
                            Logger.log("===================");
                        }
                        break;
                }

                return pressed;
            }
        });

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every pass, and this flag keeps the setup to the first
                // pass with a measured width.
                if (initialized) {
                    return;
                }
                if (contentLayout.getWidth() > 0) {
                    initialized = true;

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                    // Reads leftMargin as laid out, so the inflated layout sets where tick 1 is.
                    baseMargin = layoutParams.leftMargin;
                    // Places the thumb for a count set before this first layout.
                    if (turns > 0) {
                        setTurns(turns);
                    }
                }
            }
        });

    }

    public void setTurns(int turns) {
        // Clamping happens before the layout check, so an early call still stores a valid count.
        this.turns = Math.min(10, Math.max(1, turns));
        // Before the first layout the items have no width; the layout listener places the thumb.
        if (!initialized) {
            return;
        }
        float itemWidth = getItemWidth();

        // Example: 3 turns with an item width of 103 gives an offset of 206px.
        int offset = (int) (((this.turns) - 1) * itemWidth);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
        // The thumb moves right as the count grows, starting from the margin recorded at the first
        // layout.
        layoutParams.leftMargin = baseMargin + offset;
        thumbImage.setLayoutParams(layoutParams);
    }
}
