/*
 * A horizontal speed picker: a draggable thumb from an inflated layout sits on a black baseline,
 * and this view draws that baseline with a curved bump that follows the thumb. A touch that starts
 * on the thumb turns horizontal movement into a speed. setSpeed clamps the speed to 18–90 and
 * converts it back into left margins for the thumb and its label. A one-shot global layout
 * listener measures the centred position as baseLeftMargin, the zero point of that mapping in both
 * directions, with 54 at the centre. Six seek bars feed a text readout of their progress values
 * and force a redraw.
 */
package com.garvevo.blu.turn.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.manager.Logger;
import app.util.DensityUtils;

import com.garvevo.bleturn.R;

public class SpeedSelectView extends FrameLayout {

    public View touchView;
    public View contentLayout;
    public ImageView thumbImage;
    /**
     * Starts at 54, the centre value that maps to zero offset.
     */
    public int speed = 54;
    public Paint paint;
    /**
     * Left margin that centres the thumb in contentLayout; it stays zero until the first layout
     * with a measured width.
     */
    public int baseLeftMargin;
    public TextView speedText;
    public boolean initialized = false;
    /**
     * Field initialisers run after the superclass constructor returns, so getContext is already
     * usable here. The same ordering makes seekBarListener non-null by the time initView runs.
     */
    public final int trackWidth = DensityUtils.dp2px(getContext(), 234);

    public TextView detailText;
    public SeekBar seekBar1X;
    public SeekBar seekBar2X;
    public SeekBar seekBar2Y;
    public SeekBar seekBarLeftControlX;
    public SeekBar seekBarLeftControlY;
    public SeekBar seekBarCenterControlY;


    public SpeedSelectView(Context context) {
        super(context);
        initView();
    }

    public SpeedSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SpeedSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the line and the bump are painted on top of them.
        super.dispatchDraw(canvas);

        Context context = getContext();
        int height = DensityUtils.dp2px(context, 54);
        int padding = DensityUtils.dp2px(context, 27);
        int seekbarWidth = DensityUtils.dp2px(context, 22);
        int controlOffset = DensityUtils.dp2px(context, -11);
        int controlHalfOffset = DensityUtils.dp2px(context, 1);
        int controlEndOffset = DensityUtils.dp2px(context, 14);


        // Negative, so both ends of the bump sit 13dp above the baseline.
        int bumpOffset = DensityUtils.dp2px(context, -13);

        // Where the bump ends and the right-hand straight segment begins, 27dp past the thumb's
        // right edge.
        int rightX = (int) (thumbImage.getX() + thumbImage.getWidth() + padding);

        // Baseline with a curved bump around the thumb
        canvas.drawLine(0, height, (int) (thumbImage.getX() - padding), height, paint);

        // Allocated on every frame. The curve rises from the left end of the gap to 22dp left of
        // the thumb centre. It crests through a control point at an absolute y of 14dp, not one
        // measured from the baseline. It then falls symmetrically to rightX.
        Path path = new Path();
        path.moveTo(thumbImage.getX() - padding, height);
        path.quadTo(thumbImage.getX() + controlOffset, height + controlHalfOffset,
                thumbImage.getX() + thumbImage.getWidth() / 2 - seekbarWidth, height + bumpOffset);
        path.quadTo(thumbImage.getX() + thumbImage.getWidth() / 2, controlEndOffset,
                thumbImage.getX() + thumbImage.getWidth() / 2 + seekbarWidth, height + bumpOffset);
        // Restarts the subpath at the point where the previous curve ended, so the falling half
        // joins it without a gap.
        path.moveTo(thumbImage.getX() + thumbImage.getWidth() / 2 + seekbarWidth, height + bumpOffset);
        path.quadTo(thumbImage.getX() + thumbImage.getWidth() - controlOffset, height + controlHalfOffset,
                rightX, height);
        canvas.drawPath(path, paint);
        canvas.drawLine(rightX, height, getWidth(), height, paint);
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Runs from each constructor: it builds the paint, inflates and attaches the layout, and wires
     * the touch, layout and seek bar listeners.
     */
    public final void initView() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(DensityUtils.dp2px(getContext(), 2));

        // Inflated without a parent and then added with wrap-content params, so the root's own
        // layout attributes are not applied.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_speed_select, null);
        addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        touchView = view.findViewById(R.id.touchView);
        thumbImage = view.findViewById(R.id.ivSeekbar);
        contentLayout = view.findViewById(R.id.layoutContent);
        speedText = view.findViewById(R.id.tvSpeed);

        // Drag state lives in the listener: pressed marks a gesture that began on the thumb, and
        // downX and startMargin anchor it.
        touchView.setOnTouchListener(new OnTouchListener() {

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
                        // A down outside the thumb still returns true, so later events of the
                        // gesture still reach this listener; pressed stays false, so they move
                        // nothing.
                        if (motionEvent.getX() >= thumbImage.getLeft() && motionEvent.getX() <= thumbImage.getRight()
                                && motionEvent.getY() >= thumbImage.getTop() && motionEvent.getY() <= thumbImage.getBottom()) {
                            pressed = true;
                            downX = (int) motionEvent.getX();
                            layoutParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                            startMargin = layoutParams.leftMargin;
                            Logger.log("===================");
                        }
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        if (pressed) {
                            int moveX = (int) motionEvent.getX();
                            // Offset of the thumb from centre implied by the finger's travel;
                            // positive means right of centre.
                            int marginResult = startMargin + moveX - downX - baseLeftMargin;
                            Logger.log("===================" + marginResult);
                            // The integer division happens before the conversion to float, so the
                            // step size is a whole number of pixels.
                            float speedUnit = trackWidth / 72;
                            // Moving right of centre lowers the speed. Example: with a step of 9,
                            // a marginResult of 90 gives 54 - 10 = 44, and -90 gives 64.
                            speed = (int) (54 - marginResult / speedUnit);
                            setSpeed(speed);
                        }


                        break;
                    case android.view.MotionEvent.ACTION_CANCEL:
                    case android.view.MotionEvent.ACTION_UP:
                        if (pressed) {
                            Logger.log("===================");
                        }
                        break;
                }

                // For move, up and cancel, the result reports whether a thumb drag is in progress.
                return pressed;
            }
        });

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass, and this flag makes the setup below
                // run only once.
                if (initialized) {
                    return;
                }
                // Skips passes made before the content has been measured.
                if (contentLayout.getWidth() > 0) {
                    initialized = true;

                    // 居中显示滑动球
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
                    // Without removing this rule, RelativeLayout would keep centring the thumb and
                    // ignore leftMargin.
                    layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    // Example: content 700px wide and a thumb 52px wide give 324px.
                    baseLeftMargin = (contentLayout.getWidth() - thumbImage.getWidth()) / 2;

                    RelativeLayout.LayoutParams speedTextLayoutParams = (RelativeLayout.LayoutParams) speedText.getLayoutParams();
                    speedTextLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    // setSpeed sets both margins from baseLeftMargin, also for a speed set before
                    // this first layout.
                    setSpeed(speed);
                }
            }
        });

        detailText = findViewById(R.id.tvDetail);
        seekBar1X = findViewById(R.id.sb_1_x);
        seekBar2X = findViewById(R.id.sb_2_x);
        seekBar2Y = findViewById(R.id.sb_2_y);
        seekBarLeftControlX = findViewById(R.id.sb_left_control_x);
        seekBarLeftControlY = findViewById(R.id.sb_left_control_y);
        seekBarCenterControlY = findViewById(R.id.sb_center_control_y);

        seekBar1X.setOnSeekBarChangeListener(seekBarListener);
        seekBar2X.setOnSeekBarChangeListener(seekBarListener);
        seekBar2Y.setOnSeekBarChangeListener(seekBarListener);
        seekBarLeftControlX.setOnSeekBarChangeListener(seekBarListener);
        seekBarLeftControlY.setOnSeekBarChangeListener(seekBarListener);
        seekBarCenterControlY.setOnSeekBarChangeListener(seekBarListener);
    }


    /**
     * Every progress change, whether from the user or from code, rebuilds the readout.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateDetailText();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Invalidates first so dispatchDraw runs again, then lists the six progress values one per
     * line.
     */
    public final void updateDetailText() {
        invalidate();

        String result = "";
        result += "\n sb_1_x:" + seekBar1X.getProgress();
        result += "\n sb_2_x:" + seekBar2X.getProgress();
        result += "\n sb_2_y:" + seekBar2Y.getProgress();
        result += "\n sb_left_control_x:" + seekBarLeftControlX.getProgress();
        result += "\n sb_left_control_y:" + seekBarLeftControlY.getProgress();
        result += "\n sb_center_control_y:" + seekBarCenterControlY.getProgress();

        detailText.setText(result);
    }

    public void setSpeed(int speed) {
        // Out-of-range values are clamped, so dragging past either end pins the speed at 18 or 90.
        this.speed = Math.min(90, Math.max(18, speed));
        // Inverse of the drag mapping: speed 90 with 9px per step gives 324px, placing the thumb
        // 324px left of centre. Before the first layout baseLeftMargin is still 0; the layout
        // listener calls this again once it is known.
        int offset = (int) ((float) (this.speed - 54) * (trackWidth / 72));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
        // A higher speed moves the thumb left, the drag mapping run in reverse.
        layoutParams.leftMargin = baseLeftMargin - offset;
        thumbImage.setLayoutParams(layoutParams);

        speedText.setText(this.speed + "s/r");
        RelativeLayout.LayoutParams speedLayoutParams = (RelativeLayout.LayoutParams) speedText.getLayoutParams();
        // The label gets the same margin as the thumb, so it moves with it.
        speedLayoutParams.leftMargin = baseLeftMargin - offset;

        Logger.log("=================" + offset);
        speedText.setLayoutParams(speedLayoutParams);
    }
}
