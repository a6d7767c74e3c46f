package com.quavetro.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <code>ImageView</code> overriding to provide rounded image corners.
 */
public class ETVChannelLogoImageView extends ImageView {
    private static final float CORNER_RADIUS = 20.0F;
    private boolean clipRectSupported = true;
    private Path clipPath = new Path();
    private RectF clipRect = new RectF(0.0F, 0.0F, 1.0F, 1.0F);

    public ETVChannelLogoImageView(Context pContext) {
        super(pContext);
    }

    public ETVChannelLogoImageView(Context pContext, AttributeSet pAttrSet) {
        super(pContext, pAttrSet);
    }

    public ETVChannelLogoImageView(Context pContext, AttributeSet pAttrSet, int pDefStyle) {
        super(pContext, pAttrSet, pDefStyle);
    }

    /**
     * Draw this view by clipping to the specified rounded rect and drawing the contents.
     *
     * @param   pCanvas Canvas on which to operate
     *
     * @see android.graphics.Canvas#clipPath(Path)
     * @see android.graphics.Canvas#clipPath(Path, android.graphics.Region.Op)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas pCanvas) {
        // Once clipping has failed, later draws skip the path work entirely.
        if (!clipRectSupported) {
            super.onDraw(pCanvas);
        } else {
            // The path is rebuilt every draw from the current size, with a 20 px corner radius on
            // both axes.
            this.clipRect.set(0.0F, 0.0F, getWidth(), getHeight());
            this.clipPath.reset();
            this.clipPath.addRoundRect(this.clipRect, CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CW);

            try {
                pCanvas.clipPath(this.clipPath);
            } catch (UnsupportedOperationException e) {
                // When clipPath throws, this frame and every later one draw unclipped.
                this.clipRectSupported = false;
            }
            super.onDraw(pCanvas);
        }
    }
}
