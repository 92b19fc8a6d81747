/*
 * Shows a horizontally scrolling scale strip. BigTurnView inflates its layout, places a
 * BigTurnScaleView inside the layoutScale container, and forwards every public call to it. The
 * scale view tiles one bitmap three times and shifts it by an offset. A main-thread Runnable
 * changes that offset every 60 ms while running is true. The step size comes from mapping an rpm
 * value onto 3 to 6 pixels per tick, where a higher rpm gives a smaller step, and the sign of the
 * step follows forward.
 */
package com.garvevo.blu.turn.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.util.DensityUtils;

import com.garvevo.bleturn.R;

/**
 * 大转向view
 *
 */
public class BigTurnView extends FrameLayout {
    public FrameLayout scaleContainer;
    public BigTurnScaleView scaleView;

    public BigTurnView(Context context) {
        super(context);
        initViews();
    }

    public BigTurnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BigTurnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        // Inflated with a null parent and then added with WRAP_CONTENT params, so the root layout
        // params in the XML are not applied.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_big_turn,null);
        LayoutParams rootLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(rootView, rootLp);

        scaleContainer = rootView.findViewById(R.id.layoutScale);
        scaleView = new BigTurnScaleView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // dp2px converts these margins to pixels, placing the scale 8 dp down and 4 dp in from the
        // container's top-left corner.
        layoutParams.topMargin = DensityUtils.dp2px(getContext(), 8);
        layoutParams.leftMargin = DensityUtils.dp2px(getContext(), 4);
        scaleContainer.addView(scaleView, layoutParams);
    }

    public void startForward(int rpm) {
        scaleView.startForward(rpm);
    }

    public void startBackward(int rpm) {
        scaleView.startBackward(rpm);
    }

    public void reset() {
        scaleView.reset();
    }

    public void setSpeed(int rpm) {
        scaleView.setSpeed(rpm);
    }

    public void setDirection(boolean isForward) {
        this.scaleView.setForward(isForward);
    }

    public void stop() {
        this.scaleView.stopScroll();
    }

    /**
     *  大转向view中的转向标尺
     */
    public static class BigTurnScaleView extends View {
        public Bitmap bitmap;

        public BigTurnScaleView(Context context) {
            super(context);
            initPaint();
        }

        public BigTurnScaleView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaint();
        }

        public BigTurnScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initPaint();
        }

        public Paint paint;

        public final void initPaint() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_big_turn_scale);
        }

        public float offset = 0;
        public boolean forward = false;
        /**
         * Stops the tick loop and puts the strip back at its start position; it does not request a
         * redraw itself.
         */
        public void reset() {
            stopScroll();
            offset = 0;
            running = false;
        }

        public void setForward(boolean forward) {
            this.forward = forward;
        }

        /**
         * Safe to call while running: the next tick already uses the new step.
         */
        public void setSpeed(int rpm) {
            this.speed = mapRangeRpm2Speed(rpm);
        }

        /**
         * Clearing running stops a tick that is already executing from re-posting itself, and
         * removeCallbacks drops any tick still queued.
         */
        public void stopScroll() {
            running = false;
            handler.removeCallbacks(scrollRunnable);
        }

        public float speed;
        public boolean running;
        /**
         * Bound to the main looper, so the ticks run on the same thread as onDraw, which reads
         * offset.
         */
        public Handler handler = new Handler(Looper.getMainLooper());
        public Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Forward lowers offset, moving the bitmaps left; backward moves them right, by
                // speed pixels per tick.
                if (forward) {
                    offset -= speed;
                } else {
                    offset += speed;
                }
                postInvalidate();

                if(running) {
                    handler.postDelayed(this, 60);
                }
            }
        };

        /**
         * Clamps R to 35..90 rpm and maps it linearly and inversely onto 6..3. For example, 35
         * gives 6, 90 gives 3, and 60 gives (60-90)*3/(35-90)+3 = -90/-55+3 ≈ 4.64. Inputs below
         * 35 act as 35, and inputs above 90 act as 90.
         */
        public final float mapRangeRpm2Speed(int R) {
            int minNum = 3;
            int maxNum = 6;

            int minRPM = 35;
            int maxRPM = 90;
            //3-6
            int clampedR = Math.min(Math.max(R, minRPM), maxRPM);
            // The float cast before the division keeps the fraction; with integer division, 60 rpm
            // would give -90/-55 = 1, so the step would be 4.
            float RSpeed_float = (float)((clampedR - maxRPM) * (maxNum - minNum)) / (minRPM - maxRPM) + minNum;
            return RSpeed_float;
        }

        public void startForward(int rpm) {
            this.speed = mapRangeRpm2Speed(rpm);
            forward = true;
            running = true;
            // Removing pending ticks before posting keeps a single loop; otherwise each start
            // would add another chain and multiply the scroll rate.
            handler.removeCallbacks(scrollRunnable);
            handler.post(scrollRunnable);
        }

        public void startBackward(int rpm) {            
            this.speed = mapRangeRpm2Speed(rpm);
            forward = false;
            running = true;
            handler.removeCallbacks(scrollRunnable);
            handler.post(scrollRunnable);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(null == bitmap || bitmap.isRecycled()) {
                return;
            }
            // Copies at offset-width, offset and offset+width cover the view as long as the
            // absolute offset stays under one bitmap width, so the strip looks endless.
            canvas.drawBitmap(bitmap, 0 + offset, 0, paint);
            canvas.drawBitmap(bitmap, -bitmap.getWidth() + offset, 0, paint);
            canvas.drawBitmap(bitmap, bitmap.getWidth() + offset, 0, paint);
            // Wrapping back to 0 at ±width does not show, because shifting by exactly one width
            // draws the same tiles. For example, with width 300 and forward speed 4, offset runs
            // down to -300, is drawn, and is then reset to 0.
            if(offset >= bitmap.getWidth() || offset <= -bitmap.getWidth()) {
                offset = 0;
            }
        }
    }
}
