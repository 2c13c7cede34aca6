/*
 * An Android Drawable that forwards drawing, sizing, state, level, alpha, tint and hotspot calls
 * to a replaceable inner drawable. It registers itself as the inner drawable's callback, so
 * invalidate and schedule requests coming from the inner drawable are passed on as this wrapper's
 * own. Auto-mirror, tint and hotspot calls go through DrawableHelper instead of straight to the
 * inner drawable. Bounds are pushed down when they change, and visibility is applied to both the
 * wrapper and the inner drawable.
 */
package compat.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import compat.util.DrawableHelper;

public class DelegatingDrawable extends Drawable implements Drawable.Callback {
    /**
     * Current inner drawable; every forwarding method uses it without a null check.
     */
    private Drawable delegate;

    public DelegatingDrawable(@NonNull Drawable delegate) {
        setDelegate(delegate);
    }

    @NonNull
    public Drawable getDelegate() {
        return delegate;
    }

    /**
     * The previous drawable is detached as callback first, so it stops sending invalidations here
     * before the new one is attached.
     */
    public void setDelegate(@NonNull Drawable delegate) {
        if (this.delegate != null)
            this.delegate.setCallback(null);
        this.delegate = delegate;
        if (this.delegate != null)
            this.delegate.setCallback(this);
    }


    @Override
    public void draw(@NonNull Canvas canvas)
    {
        delegate.draw(canvas);
    }

    @Override
    public int getChangingConfigurations()
    {
        return delegate.getChangingConfigurations();
    }

    @Override
    @NonNull
    public Drawable getCurrent()
    {
        // Returns the inner drawable's current drawable, not this wrapper.
        return delegate.getCurrent();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return delegate.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return delegate.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight()
    {
        return delegate.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth()
    {
        return delegate.getMinimumWidth();
    }

    @Override
    public int getOpacity()
    {
        return delegate.getOpacity();
    }

    @Override
    public boolean getPadding(@NonNull Rect padding)
    {
        return delegate.getPadding(padding);
    }

    @Override
    @NonNull
    public int[] getState()
    {
        return delegate.getState();
    }

    @Override
    @NonNull
    public Region getTransparentRegion()
    {
        return delegate.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who)
    {
        // Invalidations are reported as this wrapper's own so the host redraws it; who is not
        // checked.
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored()
    {
        return DrawableHelper.isAutoMirrored(delegate);
    }

    @Override
    public boolean isStateful()
    {
        return delegate.isStateful();
    }

    @Override
    public void jumpToCurrentState()
    {
        delegate.jumpToCurrentState();
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds)
    {
        // Bounds set on the wrapper are copied to the inner drawable so both draw into the same
        // rectangle.
        delegate.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level)
    {
        // The inner drawable's result decides whether the framework treats the level change as
        // needing a redraw.
        return delegate.setLevel(level);
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, Runnable what, long when)
    {
        // Scheduled runnables are re-posted as this wrapper's, which is the drawable the host
        // actually holds.
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(int alpha)
    {
        delegate.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean flag)
    {
        DrawableHelper.setAutoMirrored(delegate, flag);
    }

    @Override
    public void setChangingConfigurations(int configs)
    {
        delegate.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter cf)
    {
        delegate.setColorFilter(cf);
    }

    @Override
    public void setDither(boolean dither)
    {
        delegate.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter)
    {
        delegate.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y)
    {
        DrawableHelper.setHotspot(delegate, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom)
    {
        DrawableHelper.setHotspotBounds(delegate, left, top, right, bottom);
    }

    @Override
    public boolean setState(@NonNull int[] stateSet)
    {
        // Returns whether the inner drawable's appearance changed for the new state set.
        return delegate.setState(stateSet);
    }

    @Override
    public void setTint(int tintColor)
    {
        DrawableHelper.setTint(delegate, tintColor);
    }

    @Override
    public void setTintList(ColorStateList tint)
    {
        DrawableHelper.setTintList(delegate, tint);
    }

    @Override
    public void setTintMode(@Nullable PorterDuff.Mode tintMode)
    {
        DrawableHelper.setTintMode(delegate, tintMode);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart)
    {
        // Both are always called, so the delegate's visibility follows this drawable's.
        return super.setVisible(visible, restart) | delegate.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, Runnable what)
    {
        // Unscheduling is likewise routed through this wrapper, matching scheduleDrawable.
        unscheduleSelf(what);
    }
}
