/*
 * Clips a LinearLayout, background and children alike, to a rounded rectangle by wrapping the
 * whole draw call in a canvas clip. The size comes from onSizeChanged, and buildClipPath chooses
 * between the uniform radius, the four corner radii and a plain rectangle.
 */
package com.garvevo.blu.turn.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garvevo.bleturn.R;

/**
 * 圆角LinearLayout，直接继承，仅支持直接子View使用
 *
 */
public class RoundLinearLayout extends LinearLayout {
    public Paint paint;
    public Path path;
    public RectF rect;
    public float topLeftRadius;
    public float bottomLeftRadius;
    public float topRightRadius;
    public float bottomRightRadius;

    /**
     * Takes precedence over the corner radii whenever it is above zero.
     */
    public float radius;

    public RoundLinearLayout(Context context) {
        this(context, null);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundLayout);
        radius = typedArray.getDimension(R.styleable.RoundLayout_roundRadius, 0);

        typedArray.getBoolean(R.styleable.RoundLayout_roundClip, true);
        topLeftRadius = typedArray.getDimension(R.styleable.RoundLayout_leftTopRadius, 0);
        bottomLeftRadius = typedArray.getDimension(R.styleable.RoundLayout_leftBottomRadius, 0);
        topRightRadius = typedArray.getDimension(R.styleable.RoundLayout_rightTopRadius, 0);
        bottomRightRadius = typedArray.getDimension(R.styleable.RoundLayout_rightBottomRadius, 0);

        typedArray.recycle();

        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Without a background the framework would skip draw() and its clip.
        setWillNotDraw(false);
    }

    /**
     * Resets and refills the shared path field. draw uses that field directly instead of the
     * return value, which is the same object.
     */
    public final Path buildClipPath() {
        path.reset();
        if (radius > 0) {
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        } else {
            if (topLeftRadius > 0 || bottomLeftRadius > 0 || topRightRadius > 0 || bottomRightRadius > 0) {
                // Radii go in x,y pairs clockwise from the top-left corner.
                path.addRoundRect(rect, new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius}, Path.Direction.CW);
            } else {
                path.addRect(rect, Path.Direction.CW);
            }
        }

        return path;
    }

    @Override
    public void draw(Canvas canvas) {
        // save returns the depth before this clip, so restoreToCount removes exactly this clip
        // along with anything saved after it.
        int saveCount = canvas.save();
        buildClipPath();
        canvas.clipPath(path);
        // View.draw paints the background and then dispatches to the children, so both land inside
        // the clip.
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Until the first size change the rect is empty, and so is the clip built from it.
        rect.set(0, 0, w, h);
    }

    /**
     * The redraw is posted, so this may be called from a background thread.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        postInvalidate();
    }
}
