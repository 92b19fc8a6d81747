/*
 * Wraps an inflated SeekBar and a floating value label, and maps the bar's 0-based progress onto
 * the range given to setRangeValue, reversed when inverse is set. setRangeValue must run before
 * setProgress or setDefaultProgress, because it sets the bar's max and enables the view, which
 * starts disabled. A touch reaches the SeekBar through the normal dispatch first;
 * dispatchTouchEvent then moves the label after the finger, and updateThumbPosition rewrites the
 * label's text and buzzes at the midpoint value. The listener hears a finished drag or
 * setDefaultProgress, but not setProgress.
 */
package com.garvevo.blu.turn.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.base.BaseApplication;
import app.util.DensityUtils;

import com.garvevo.bleturn.R;

public class CustomSeekBar extends FrameLayout {

	public TextView progressText;
	public SeekBar seekBar;
	public int rangeMin;
	public int rangeMax;
	public String progressFormat = "%d";
	public boolean inverse; //反转，值最小时滑块在最右侧，值最大时滑块在最左侧
    public boolean isDragging = false;

    public interface ProgressListener {
	    void onProgressChosen(int progress);
    }

	public ProgressListener listener;

	public CustomSeekBar(Context context) {
		super(context);
		initViews();
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

    /**
     * Before the first layout the label's width is still 0, so it is measured unconstrained to get
     * the wrap-content width used for clamping.
     */
    private int getTvProgressWidth() {
		if(progressText.getWidth() > 0) {
			return progressText.getWidth();
		}

		int w = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		progressText.measure(w, h);

		return progressText.getMeasuredWidth();
	}

    public final boolean isInsideSeekBar(int x, int y) {
    	return new Rect(seekBar.getLeft(), seekBar.getTop(), seekBar.getRight(), seekBar.getBottom()).contains(x, y);
	}

	public final void initViews() {
	    setEnabled(false);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_seekbar, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		seekBar = view.findViewById(R.id.seekbar);
		progressText = view.findViewById(R.id.tvProgress);

		// The setEnabled(false) call above ran before seekBar was assigned, so its null check
		// skipped the bar; this line puts the bar into the same disabled state.
		seekBar.setEnabled(this.isEnabled());
	}

    /**
     * Returns the bar to 0..100 at the middle, disabled and unlabeled; rangeMin and rangeMax keep
     * their old values, so setRangeValue is needed to enable it again.
     */
    public void resetSeekBar() {
        seekBar.setMax(100);
        seekBar.setProgress(50);
        seekBar.setEnabled(false);
        this.setEnabled(false);
        progressText.setText("");
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The SeekBar handles the touch first, so its progress is already updated when
		// updateThumbPosition reads getProgress for the label.
		boolean handled = super.dispatchTouchEvent(ev);
		if(!this.isEnabled()) {
			return handled;
		}

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag counts only when the press lands on the bar, and the flag is cleared on
				// every DOWN so a press outside it does not move the label.
				isDragging = false;
				if(isInsideSeekBar((int) ev.getX(), (int) ev.getY())) {
					isDragging = true;
				}

                if(isDragging) {
                    updateThumbPosition(ev.getX() * 1.0f / getWidth());
                }
			break;

			case MotionEvent.ACTION_MOVE:
                if(isDragging) {
                    updateThumbPosition(ev.getX() * 1.0f / getWidth());
                }
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(isDragging) {
					updateThumbPosition(ev.getX() * 1.0f / getWidth());
				}
			default:
			break;
		}

		return handled;
	}

    public final void updateThumbPosition(float ratio) {
	    progressText.setText(String.format(progressFormat, getProgress()));
        // ratio is a fraction of this view's width. The label's left margin is ratio times width
        // minus 10dp, no lower than the bar's x and no higher than width minus label width minus
        // 4dp. For example, width 1000px, ratio 0.5 and density 2 give 480.
        int padding = (int) (ratio * getWidth());
        ViewGroup.LayoutParams params = progressText.getLayoutParams();
        ((LayoutParams)params).leftMargin = (int) Math.min(Math.max(padding - DensityUtils.dp2px(getContext(), 10.0f), seekBar.getX() + DensityUtils.dp2px(getContext(), 0.0f)),
                getWidth() - getTvProgressWidth() - DensityUtils.dp2px(getContext(), 4.0f));

        progressText.setLayoutParams(params);
        // The midpoint is rangeMin plus half the bar's max: range -50..50 gives max 100, so every
        // update that lands on 0 buzzes.
        if(getProgress() ==  (seekBar.getMax() / 2 + rangeMin)) {
	        vibrate();
	    }
    }

    public final void vibrate() {
	    Vibrator vibrator = (Vibrator) BaseApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
	    long[] pattern = {0L, 50};
	    vibrator.vibrate(pattern, -1);
    }

    /**
     * In inverse mode the value counts down from the right end: with range 10..30 (max 20), a bar
     * progress of 5 reads as 10 + 20 - 5 = 25.
     */
    public int getProgress() {
        if(inverse) {
            return rangeMin + seekBar.getMax() - seekBar.getProgress();
        }

        return rangeMin + seekBar.getProgress();
    }

    public void setDefaultProgress() {
        this.setProgress(rangeMin + seekBar.getMax() / 2);

	    if(listener != null) {
		    listener.onProgressChosen(getProgress());
	    }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(seekBar != null) {
        	seekBar.setEnabled(enabled);
        }
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

	public void setOnSeekBarChangeListener(ProgressListener listener) {
		if(listener == null) {
			return;
		}
		this.listener = listener;

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Only the end of a drag is reported, so the listener gets one value per gesture
			// rather than every step.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(listener != null) {
					listener.onProgressChosen(getProgress());
				}
			}
		});
	}

	public void setProgress(int progress) {
	    // Values outside rangeMin..rangeMax are dropped silently, leaving the bar and the label
	    // unchanged.
	    if(progress < rangeMin || progress > rangeMax) {
	        return;
        }

	    if(inverse) {
            seekBar.setProgress(seekBar.getMax() - (progress - rangeMin));
        } else {
            seekBar.setProgress(progress - rangeMin);
        }

		progressText.setText(String.format(progressFormat, getProgress()));
		updateThumbPosition(seekBar.getProgress() * 1.0f / seekBar.getMax());
	}

	public void setProgressFormat(String format) {
		progressFormat = format;
	}

	public void setRangeValue(int min, int max) {
		rangeMin = min;
		rangeMax = max;

		// The bar runs from 0 to max-min, so the range -50..50 gives max 100; enabling here
		// unlocks the touch handling.
		seekBar.setMax(rangeMax - rangeMin);
        this.setEnabled(true);
	}
}
