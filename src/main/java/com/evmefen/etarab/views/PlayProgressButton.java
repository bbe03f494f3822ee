/*
 * Draws a ProgressBar as a circular play control: a gray ring, a colored arc for the progress, and
 * a filled triangle in the center. The arc's start and the triangle's direction depend on toZero.
 * setToAngleZero runs a half-turn rotation animation, and onAnimationEnd flips toZero and redraws,
 * so the mirrored static drawing replaces the rotated frame.
 */
package com.evmefen.etarab.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.evmefen.etarab.R;

public class PlayProgressButton extends ProgressBar {

    private boolean localSong;

    private Animation rotateTo180, rotateTo0;

    /**
     * True when the arc starts at the top and the triangle points right; it flips only when a
     * rotation animation ends, not when one starts.
     */
    private boolean toZero = true;

    private static final int YELLOW = 0xFFFFFF00;
    private static final int ORANGE = 0xFFEE9922;
    private static final int GRAY = 0xFF808080;

    public PlayProgressButton(Context context) {
        super(context);
        setupAnimation(context);
    }

    public PlayProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnimation(context);
    }

    public PlayProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAnimation(context);
    }

    public void setToAngleZero(boolean value) {
        if (getAnimation() != null) {
            getAnimation().cancel();
        }
        // Starts a rotation only when the requested orientation differs from toZero; asking for
        // the current orientation just cancels any running animation.
        if (value && !toZero) {
            startAnimation(rotateTo0);
        } else if (!value && toZero) {
            startAnimation(rotateTo180);
        }
    }

    public void setLocalSong(boolean localSong) {
        this.localSong = localSong;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int progress = getProgress();
        int max = getMax();
        // The math is done in int before conversion, so max must be nonzero; for example, progress
        // 1 of max 7 gives 360/7 = 51 degrees, not 51.43.
        float sweepAngle = progress * 360 / max;
        Rect rect = new Rect();
        getDrawingRect(rect);
        RectF rectf = new RectF(rect);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // The stroke is a seventh of the shorter side, and the rect is inset by half of it so the
        // stroke stays inside the view: a 70x70 view gets a width of 10 and a 5 px inset.
        float width = Math.round((float) Math.min(rect.width(), rect.height()) / 7);
        paint.setStrokeWidth(width);
        rectf.left = rectf.left + width / 2;
        rectf.right = rectf.right - width / 2;
        rectf.top = rectf.top + width / 2;
        rectf.bottom = rectf.bottom - width / 2;

        paint.setColor(GRAY);
        canvas.drawArc(rectf, 0, 360, false, paint);

        int color;
        if (localSong) {
            color = YELLOW;
        } else {
            color = ORANGE;
        }
        paint.setColor(color);
        // An angle of -90 is the top of the circle and 90 the bottom, matching the 180-degree turn
        // of the animations.
        float startAngle = toZero ? -90 : 90;
        canvas.drawArc(rectf, startAngle, sweepAngle, false, paint);

        Path path = new Path();
        if (toZero) {
            // The triangle spans 2*width vertically; with toZero its apex is width to the right of
            // center, otherwise width to the left.
            path.moveTo(rectf.centerX() - width, rectf.centerY() + width);
            path.lineTo(rectf.centerX() + width, rectf.centerY());
            path.lineTo(rectf.centerX() - width, rectf.centerY() - width);
            path.lineTo(rectf.centerX() - width, rectf.centerY() + width);
            path.close();
        } else {
            path.moveTo(rectf.centerX() + width, rectf.centerY() + width);
            path.lineTo(rectf.centerX() - width, rectf.centerY());
            path.lineTo(rectf.centerX() + width, rectf.centerY() - width);
            path.lineTo(rectf.centerX() + width, rectf.centerY() + width);
            path.close();
        }
        Paint pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(color);
        pathPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, pathPaint);
    }


    private void setupAnimation(Context context) {
        rotateTo180 = AnimationUtils.loadAnimation(context, R.anim.rotate_0_to_180);
        rotateTo0 = AnimationUtils.loadAnimation(context, R.anim.rotate_180_to_0);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        clearAnimation();
        // Flipping after the rotation, together with clearAnimation, swaps the rotated frame for
        // the mirrored static drawing.
        toZero = !toZero;
        invalidate();
    }
}
