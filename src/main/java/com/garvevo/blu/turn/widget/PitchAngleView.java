/*
 * Shows a turntable image that tilts about its bottom center and an indicator that rides an arc,
 * both driven by one angle; drags set it in whole degrees between -30 and 30. The view starts
 * disabled and ignores drags until enabled. updateAngle is the shared path for drags, setAngle and
 * reset: it moves the indicator, animates the table from the old angle to the new one, stores the
 * angle and buzzes on multiples of 5. The first layout fixes the arc's center and radius and
 * shrinks the whole view on narrow screens.
 */
package com.garvevo.blu.turn.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.base.BaseApplication;
import app.manager.Logger;
import app.util.DensityUtils;

import com.garvevo.bleturn.R;

public class PitchAngleView extends FrameLayout {

	public ImageView tableImage;
	public ImageView seekBarImage;
	public View touchView;
	public int radius;
	public int centerX;
	public float angle; //从左向右
    public boolean layoutReady = false;

	public interface AngleChangeListener {
		void onAngleChanged(float angle);
	}

	public AngleChangeListener listener;

	public PitchAngleView(Context context) {
		super(context);
		initView();
	}

	public PitchAngleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PitchAngleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public final void initView() {
	    setEnabled(false);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pitch_angle, null);
		addView(view, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		touchView = view.findViewById(R.id.touchView);

		tableImage = view.findViewById(R.id.ivTable);
		seekBarImage = view.findViewById(R.id.ivSeekbar);

		touchView.setOnTouchListener(new OnTouchListener() {
			public boolean pressed;
			public int downX;
			public RelativeLayout.LayoutParams downLayoutParams;
			public int startMargin;
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // A disabled view still consumes every event and stops the parent from
			    // intercepting, so touches that start here reach neither the drag logic nor a
			    // scrolling parent.
			    if(!PitchAngleView.this.isEnabled()) {
			        PitchAngleView.this.getParent().requestDisallowInterceptTouchEvent(true);
			        return true;
                }

                switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					    pressed = false;
						if(event.getX() >= seekBarImage.getLeft()
                                && event.getX() <= seekBarImage.getRight()
                                && event.getY() >= seekBarImage.getTop()
                                && event.getY() <= seekBarImage.getBottom()) {
							pressed = true;
							downX = (int) event.getX();
							downLayoutParams = (RelativeLayout.LayoutParams) seekBarImage.getLayoutParams();
							startMargin = downLayoutParams.leftMargin;
						}

                        // Asked on every press so a scrolling parent cannot take over a sideways
                        // drag.
                        PitchAngleView.this.getParent().requestDisallowInterceptTouchEvent(true);
						return true;
					case MotionEvent.ACTION_MOVE:
						if(!pressed) {
							break;
						}

						int moveX = (int) event.getX();

						// The new left margin minus centerX, divided by radius, is the sine of the
						// angle. The angle is rounded to whole degrees and clamped, so offset 120
						// at radius 690 gives asin(0.174), about 10 degrees.
						double sin = (startMargin + moveX - downX - centerX) * 1.0 / radius;
						int angle = (int) Math.rint(Math.toDegrees(Math.asin(sin)));
						angle = Math.min(Math.max(angle, -30), 30);

                        updateAngle(angle);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if(!pressed) {
							break;
						}

						if(listener != null) {
							// The sign flip undoes the one in setAngle, so callers see angles in
							// their own sign.
							listener.onAngleChanged(-PitchAngleView.this.angle);
						}

                        break;
                    default:
				}

				return pressed;
			}
		});

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
	            if(layoutReady) {
                    return;
                }

                // Runs at the first layout with a real width; the indicator's centering rule
                // becomes an equal left margin, which is also the 0-degree position.
                if(PitchAngleView.this.getWidth() > 0) {
					layoutReady = true;
					animateShrink();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBarImage.getLayoutParams();
					params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
					params.leftMargin = (PitchAngleView.this.getWidth() - seekBarImage.getWidth()) / 2;
                    centerX = params.leftMargin;
					radius = DensityUtils.dp2px(getContext(), 230.0f);
				}
            }
        });
	}

	/**
	 * Disables input and returns to 0 without notifying the listener.
	 */
	public void reset() {
		setEnabled(false);
		updateAngle(0);
	}

    /**
     * Screens narrower than 375dp get the screen width minus 40dp, divided by 335dp. For example,
     * 360dp at density 3 gives (1080 - 120) / 1005, about 0.955; wider screens keep 1.
     */
    private float getScaleRatio() {
        //放大缩小个体差异，对所有个体自适应
        Context context = getContext();
        float scale = context.getResources().getDisplayMetrics().density;
        Point point = DensityUtils.getScreenSize(getContext());

        int dpWidth = (int) (point.x / scale);
        if(dpWidth < 375) {
            return (DensityUtils.getScreenSize(context).x - DensityUtils.dp2px(context, 20) * 2) * 1.0f / DensityUtils.dp2px(context, 335.0f);
        }

        return 1.0f;
    }

    public final void animateShrink() {
        float ratio = getScaleRatio();
        Logger.debug("scaleSmallView, viewScaleRatio:" + ratio);

        // Only a shrink is animated, over 100 ms from full size down to ratio.
        if(ratio < 1.0f) {
            ObjectAnimator animCompressX = ObjectAnimator.ofFloat(this, "scaleX", 1, ratio);
            ObjectAnimator animCompressY = ObjectAnimator.ofFloat(this, "scaleY", 1, ratio);
            AnimatorSet ratioAnim = new AnimatorSet();
            ratioAnim.setDuration(100);
            ratioAnim.playTogether(animCompressX, animCompressY);
            ratioAnim.start();
        }
    }

	public final void updateSeekBarPosition(float angle) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBarImage.getLayoutParams();

		// Same arc as the drag: the indicator moves sideways by radius·sin(angle) and rises by
		// radius minus the other leg above a 30dp bottom margin, so it climbs as it swings out.
		int curOffset = (int) (radius * Math.sin(Math.toRadians(angle)));
		int newTopMargin = (int) (radius - Math.sqrt(radius * radius - curOffset * curOffset));
		params.leftMargin = centerX + curOffset;
		params.bottomMargin = DensityUtils.dp2px(getContext(), 30.0f) + newTopMargin;
		seekBarImage.setLayoutParams(params);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super measures the children first; the result is then replaced by a square as wide as
		// the given width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 获取view的宽
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// 设置view的高度等于宽度
		setMeasuredDimension(width, width);
	}

	/**
	 * 旋转转台
	 */
	public final void rotateTable(float angle) {
		// this.angle is read before updateAngle stores the new value, so the animation starts from
		// the displayed tilt; the rotation is negated and pivots at the table's bottom center.
		float curAngle = this.angle;

		tableImage.setPivotX(tableImage.getWidth() / 2);
		tableImage.setPivotY(tableImage.getHeight());
		ObjectAnimator animatorRotate = ObjectAnimator.ofFloat(tableImage, "rotation", -curAngle, -angle);
		animatorRotate.setDuration(100);
		animatorRotate.start();
	}

    public final void updateAngle(float angle) {
        // Repeated values are skipped, so holding still during a drag neither re-animates nor
        // buzzes.
        if (this.angle == angle) {
            return;
        }

	    updateSeekBarPosition(angle);
	    rotateTable(angle);
	    this.angle = angle;

        // Drags step in whole degrees, so each pass over a multiple of 5, 0 included, buzzes once.
        if (this.angle % 5 == 0) {
            vibrate();
        }
    }

    public final void vibrate() {
        Vibrator myVibrator = (Vibrator) BaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 50};
        myVibrator.vibrate(pattern, -1);  //-1表示不重复
    }

	/**
	 * x倾斜角度
	 */
	public void setAngle(float angle) {
        // Angles are stored negated, so a positive argument moves the indicator left.
        updateAngle(-angle);
	}

	/**
	 * 回复初始状态
	 */
	public void setDefaultAngle() {
		setAngle(0);
	}

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // seekBarImage is still null when the setEnabled call at the start of initView reaches
        // here.
        if(seekBarImage != null) {
	        seekBarImage.setEnabled(enabled);
        }
    }

    public void setOnAngleChangeListener(AngleChangeListener listener) {
		this.listener = listener;
	}
}
