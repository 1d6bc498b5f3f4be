/*
 * Renders an image view clipped to the shape of a mask drawable. Each draw paints the mask into an
 * offscreen layer, then draws the image into a nested layer whose paint uses SRC_ATOP, so image
 * pixels survive only where the mask has coverage. onSizeChanged supplies the bounds used to size
 * both the layers and the mask.
 */
package net.velnebex.passport.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import tw.com.mujipassport.android.app.R;

public class CircleImageView extends AppCompatImageView {
    public Paint maskPaint;
    public Paint layerPaint;
    public Rect viewBounds;
    public RectF viewBoundsF;
    public Drawable maskDrawable;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // In the layout editor the constructor stops here, leaving the paints and mask drawable
        // unset.
        if (isInEditMode()) return;
        
        maskPaint = new Paint();
        
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        layerPaint = new Paint();
        maskDrawable = ContextCompat.getDrawable(context, getMaskId());
    }
    
    /**
     * Public and non-final, so a subclass can override it to supply a different mask shape.
     */
    public int getMaskId() {
        return R.drawable.circle_mask;
    }
    
    // Draws the mask first, then the image on a second layer so SRC_ATOP keeps it only inside the mask.
    @Override
    public void onDraw(Canvas canvas) {
        
        // Keeping this save count lets restoreToCount pop both nested layers in one call.
        int count = canvas.saveLayer(viewBoundsF, layerPaint);

        // viewBounds stays null until the first onSizeChanged, and until then the mask keeps
        // whatever bounds it already had.
        if (viewBounds != null)
            maskDrawable.setBounds(viewBounds);
        maskDrawable.draw(canvas);
        
        canvas.saveLayer(viewBoundsF, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        
        canvas.restoreToCount(count);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 120x80 view gives Rect(0, 0, 120, 80), which serves as both the layer area and the
        // mask bounds.
        viewBounds = new Rect(0, 0, w, h);
        viewBoundsF = new RectF(viewBounds);
    }
}
