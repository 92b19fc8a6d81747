/*
 * Moves an indicator image along a circular arc as it is dragged sideways, and draws a dashed line
 * from the bottom center of the view to it. The first global layout replaces the indicator's
 * horizontal centering with an equal left margin, records that margin as centerX and fixes radius.
 * A drag turns the indicator's horizontal offset into an angle with asin; setAngleClamped snaps it
 * onto a scaled integer scale and updateIndicatorPosition places it. When the finger lifts, the
 * listener gets the negated angle.
 */
package com.garvevo.blu.turn.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.manager.Logger;
import app.util.DensityUtils;

import com.garvevo.bleturn.R;

public class PitchAngleSelectView extends FrameLayout {

	public ImageView seekBarImage;
	public View touchView;
	public int radius;
	public int centerX;
	public float angle; //从左向右
    public Paint linePaint; //底部中心与指示器之间的虚线
    public boolean layoutReady = false;
    public View contentView;

	public interface AngleChangeListener {
		void onAngleChanged(float angle);
	}

	public AngleChangeListener listener;

	public PitchAngleSelectView(Context context) {
		super(context);
		initView();
	}

	public PitchAngleSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PitchAngleSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public final void initView() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    //设置是否为空心
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
        //宽度
        linePaint.setStrokeWidth(DensityUtils.dp2px(getContext(), 2.0f));
        //虚线
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{10, 10}, 0);
        linePaint.setPathEffect(dashPathEffect);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pitch_angle_select, null);
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		touchView = view.findViewById(R.id.touchView);
		contentView = view.findViewById(R.id.layoutContent);

		seekBarImage = view.findViewById(R.id.ivSeekbar);

		touchView.setOnTouchListener(new OnTouchListener() {
			public boolean pressed;
			public int downX;
			public RelativeLayout.LayoutParams downLayoutParams;
			public int startMargin;
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					    pressed = false;
						Logger.debug("===================");
						// Only a press inside the indicator's bounds starts a drag, but DOWN is
						// always consumed so the rest of the gesture keeps arriving here.
						if(event.getX() >= seekBarImage.getLeft()
								&& event.getX() <= seekBarImage.getRight()
								&& event.getY() >= seekBarImage.getTop()
								&& event.getY() <= seekBarImage.getBottom()) {
							pressed = true;
							downX = (int) event.getX();
							downLayoutParams = (RelativeLayout.LayoutParams) seekBarImage.getLayoutParams();
							startMargin = downLayoutParams.leftMargin;

							Logger.debug("===================");
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						if(!pressed) {
							break;
						}

						int moveX = (int) event.getX();

						// startMargin plus the finger's travel is the indicator's new left margin;
						// minus centerX it is the offset from the arc's center, and divided by
						// radius it is the sine. For example, offset 100 at radius 800 gives about
						// 7.2 degrees.
						double angle = Math.asin((startMargin + moveX - downX - centerX) * 1.0 / radius);
                        setAngleClamped((float) Math.toDegrees(angle));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if(!pressed) {
							break;
						}

						Logger.debug("===================");
						if(listener != null) {
							// The listener receives the stored scaled angle with its sign flipped.
							listener.onAngleChanged(-PitchAngleSelectView.this.angle);
						}
						break;
					default:
				}

				// After DOWN, events are consumed only while a drag is active.
				return pressed;
			}
		});

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(layoutReady) {
					return;
				}

				// Waits for a non-zero width; layoutReady makes this run once, although the
				// listener stays registered.
				if(contentView.getWidth() > 0) {
					layoutReady = true;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBarImage.getLayoutParams();
                    // Removing CENTER_HORIZONTAL lets leftMargin move the indicator; the margin
                    // set here keeps it centered and becomes the 0-degree position.
                    params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
					params.leftMargin = (contentView.getWidth() - seekBarImage.getWidth()) / 2;
					centerX = params.leftMargin;
					radius = DensityUtils.dp2px(getContext(), 305.0f);
					Logger.debug("===================" + radius);
				}
			}
		});
	}

    @Override
    public void dispatchDraw(Canvas canvas) {
		// Drawn before the children so the dashed line lies beneath them; it ends 10dp to the
		// right of the indicator's center.
		canvas.drawLine(this.getWidth() / 2, this.getHeight() - DensityUtils.dp2px(this.getContext(), 6.0f),
				seekBarImage.getX() + seekBarImage.getWidth() / 2 + DensityUtils.dp2px(getContext(), 10.0f),
				seekBarImage.getY() + seekBarImage.getHeight() / 2,
				linePaint);

        super.dispatchDraw(canvas);
    }

    public float getAngle() {
		return angle;
	}

	public final void updateIndicatorPosition(float angle) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBarImage.getLayoutParams();

		// The indicator sits on a circle: it moves sideways by radius·sin(angle) and drops by
		// radius minus the other leg, about 0.134·radius at 30 degrees, below a 22dp top margin.
		int curOffset = (int) (radius * Math.sin(Math.toRadians(angle)));
		int newTopMargin = (int) (radius - Math.sqrt(radius * radius - curOffset * curOffset));
		params.leftMargin = centerX + curOffset;
		params.topMargin = DensityUtils.dp2px(getContext(), 22.0f) + newTopMargin;
		seekBarImage.setLayoutParams(params);
	}

	/**
	 * 用于设置seek指示器的位置
	 */
	public final void setAngleClamped(float angle) {
		// angle is scaled by 1.1538461 and rounded, and scaled values beyond ±30 are dropped, so
		// the indicator stays put. The indicator goes to the rounded value divided back, while
		// angle keeps the scaled integer: 13 becomes 15 in angle and about 13.0 on screen.
		int roundAngle = (int) Math.rint(angle * 1.1538461f);
        if(roundAngle < -30 || roundAngle > 30) {
            return;
        }

		Logger.debug("===================" + angle + ", " + roundAngle);
		updateIndicatorPosition((float) roundAngle / 1.1538461f);
        this.angle = roundAngle;
	}

	public void setAngle(float angle) {
		// angle is stored first, so an out-of-range value is kept even though the indicator does
		// not move. In range, dividing and then rescaling returns it rounded: 20 stays 20, with
		// the indicator near 17.3 degrees.
		this.angle = angle;
		setAngleClamped(angle / 1.1538461f);
	}

	public void setOnAngleChangeListener(AngleChangeListener listener) {
		this.listener = listener;
	}
}
