/*
 * Clips a FrameLayout's background and children to a rectangle with rounded corners. The rectangle
 * is sized to the view through onSizeChanged. Both draw and dispatchDraw choose a strategy by API
 * level. From Android P they clip the canvas to the path; below it they draw into an offscreen
 * layer and then paint the path with a DST_IN transfer mode, so only pixels inside the shape
 * remain. On every frame, buildClipPath rebuilds the shared path from the single radius, from the
 * four corner radii, or as a plain rectangle.
 */
package com.garvevo.blu.turn.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvevo.bleturn.R;

/**
 * 圆角FrameLayout，直接继承，仅支持直接子View使用
 *
 */
public class RoundFrameLayout extends FrameLayout {

    /**
     * Carries the DST_IN transfer mode set in the constructor; only the layered variants draw with
     * it.
     */
    public Paint paint;
    public Path path;
    /**
     * Holds the view bounds from 0,0 to width,height, and stays empty until the first
     * onSizeChanged.
     */
    public RectF rect;
    public float topLeftRadius;
    public float bottomLeftRadius;
    public float topRightRadius;
    public float bottomRightRadius;

    /**
     * When this is above zero it overrides all four corner radii.
     */
    public float radius;
    /**
     * Read from roundClip and defaulting to true. Only drawLayered and drawClipped check it; the
     * dispatchDraw variants always mask the children.
     */
    public boolean clipEnabled;

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundLayout);
        radius = typedArray.getDimension(R.styleable.RoundLayout_roundRadius, 0);

        clipEnabled = typedArray.getBoolean(R.styleable.RoundLayout_roundClip, true);
        topLeftRadius = typedArray.getDimension(R.styleable.RoundLayout_leftTopRadius, 0);
        bottomLeftRadius = typedArray.getDimension(R.styleable.RoundLayout_leftBottomRadius, 0);
        topRightRadius = typedArray.getDimension(R.styleable.RoundLayout_rightTopRadius, 0);
        bottomRightRadius = typedArray.getDimension(R.styleable.RoundLayout_rightBottomRadius, 0);

        typedArray.recycle();

        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Children are drawn into the layer first and the mask second, because DST_IN keeps what is
     * already in the layer only where the path is painted.
     */
    public final void dispatchDrawLayered(Canvas canvas) {

        // Create an offscreen buffer and draw into it.  We do not need to clear it if we always
        // draw the complete bitmap.
        canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        // Now draw the rounded corners into the offscreen buffer. The PorterDuff.Mode.DST_IN
        // xfermode uses the output of this draw to block the drawing of the children that was
        // previously done.
        canvas.drawPath(buildClipPath(), paint);

        // Now dump this offscreen buffer into the original canvas and get rid of it.
        canvas.restore();
    }

    public final void dispatchDrawClipped(Canvas canvas) {
        canvas.save();
        canvas.clipPath(buildClipPath());
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public final void drawLayered(Canvas canvas) {
        if (clipEnabled) {
            canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG);
            super.draw(canvas);
            canvas.drawPath(buildClipPath(), paint);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    public final void drawClipped(Canvas canvas) {
        if (clipEnabled) {
            canvas.save();
            canvas.clipPath(buildClipPath());
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dispatchDrawClipped(canvas);
        } else {
            dispatchDrawLayered(canvas);
        }
    }

    /**
     * super.draw is still reached, but only through drawClipped or drawLayered.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            drawClipped(canvas);
        } else {
            drawLayered(canvas);
        }
    }




    /**
     * Reuses the single path field, and each call resets it, so a returned path is valid only
     * until the next call. Example: radius 0 with only topLeftRadius at 12 rounds the top-left
     * corner and leaves the other three square; all zeros give a plain rectangle.
     */
    public final Path buildClipPath() {
        path.reset();
        if (radius > 0) {
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        } else {
            if (topLeftRadius > 0 || bottomLeftRadius > 0 || topRightRadius > 0 || bottomRightRadius > 0) {
                // Path expects x,y radius pairs clockwise from the top-left: top-left, top-right,
                // bottom-right, bottom-left.
                path.addRoundRect(rect, new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius}, Path.Direction.CW);
            } else {
                path.addRect(rect, Path.Direction.CW);
            }
        }

        return path;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the mask in step with the view's size, since every draw rebuilds the path from
        // this rect.
        rect.set(0, 0, w, h);
    }

    /**
     * postInvalidate queues a redraw and may be called off the UI thread. A value of 0 or less
     * falls back to the corner radii.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        postInvalidate();
    }
}
