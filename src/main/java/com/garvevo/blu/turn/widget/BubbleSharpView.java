/*
 * Draws one filled triangle spanning the whole view, in a color and pointing direction read from
 * the bubbleColor and bubbleDirection attributes; setColor and setDirection change them later and
 * request a redraw.
 */
package com.garvevo.blu.turn.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import com.garvevo.bleturn.R;

/**
 *
 * 气泡箭头View
 */
public class BubbleSharpView extends View {
    /**
     * Kept as a string so the XML value and Direction.name() go through the same switch; the
     * lowercase enum names match the case labels exactly.
     */
    public String direction;
    public Paint paint;
    public Path path = new Path();
    public int color;

    public BubbleSharpView(Context context) {
        this(context, null);
    }

    public BubbleSharpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSharpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The color defaults to white.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BubbleSharpView);
        direction = typedArray.getString(R.styleable.BubbleSharpView_bubbleDirection);
        color = typedArray.getColor(R.styleable.BubbleSharpView_bubbleColor,
                context.getColor(R.color.white));
        typedArray.recycle();
        initPaint();
    }

    /**
     * The paint takes color only here, so later color changes must go through setColor, which
     * updates both the field and the paint.
     */
    public final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST);
            // The path object is reused across draws, so it is cleared before this frame's outline
            // is built.
            path.reset();
            // Without a direction (none in the layout and no setDirection yet) the view draws like
            // "top". Matching is case-sensitive. The triangle fills the view, and its tip points
            // toward the named side.
            switch (direction != null ? direction : "top"){
                case "bottom":{
                    path.moveTo(0, 0);
                    // Tip coordinates use integer division, so with an odd size the tip sits half
                    // a pixel off centre; a width of 15 puts it at x = 7.
                    path.lineTo(width/2, height);
                    path.lineTo(width, 0);
                    path.lineTo(0, 0);
                }break;
                // unknown directions are drawn like "top"
                case "top":
                default:{
                    path.moveTo(0, height);
                    path.lineTo(width /2, 0);
                    path.lineTo(width, height);
                    path.lineTo(0, height);
                }
                break;
                case "left":{
                    path.moveTo(width, 0);
                    path.lineTo(0, height/2);
                    path.lineTo(width, height);
                    path.lineTo(width, 0);
                }
                break;
                case "right":{
                    path.moveTo(0, 0);
                    path.lineTo(width, height/2);
                    path.lineTo(0, height);
                    path.lineTo(0, 0);

                }break;
            }
            canvas.drawPath(path, paint);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        postInvalidate();
    }

    public void setDirection(Direction direction) {
        // The enum's name becomes the stored string, so only the four handled values arrive
        // through this method.
        this.direction = direction.name();
        postInvalidate();
    }

    public enum Direction {
        left, top, right, bottom
    }
}
