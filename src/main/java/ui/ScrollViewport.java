/*
 * A scroll viewport holds at most maxChildren children (one by default) and shifts them by the
 * viewX and viewY properties. It supports touch drag, fling momentum, mouse-wheel velocity, a
 * slowed-down overscroll past the content edges with spring-back, and optional scrollbars. Wheel
 * events reach it through an InputAdapter registered with GameApplication, which only sets
 * velocities. updateFrame then runs each frame: it ticks the view properties, applies drag and
 * momentum in updateDragging, and sizes the scrollbars. The scroll limits come from
 * updateMaxScroll, which combines the content extent (set from the first child in validateLayout)
 * with the view size (set from the inner size in onPropertyChanged). onPropertyChanged also copies
 * viewX and viewY into offsetX and offsetY, which findChildAt uses.
 */
package ui;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import anim.Margin;
import anim.Rect2;

import app.binding.Event;
import app.binding.FloatProperty;

import app.layout.LayoutBase;
import app.layout.SizeRule;

import app.render.GameApplication;
import app.render.Graphics;

import app.timeline.Easing;

import app.ui3.UiFactory;

import game.scene.Pointer;
import game.scene.PointerInput;
import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Direction;
import ui.widget.OverlayPanel;
import ui.widget.TableActor;
import ui.widget.Widget;

public class ScrollViewport extends OverlayPanel {
    /**
     * When true, updateDragging clamps the view after each drag step and each momentum step, so no
     * overscroll can build up.
     */
    private boolean keepWithinBounds;
    /**
     * Curve shared by the 350 ms scroll animations in handleEdgeScroll and the spring-back in
     * updateDragging.
     */
    public static final Easing SCROLL_INTERP = Easing.OUT_QUADRATIC;
    /**
     * Axes the user may scroll. By default only Y is enabled; setHorizontalScroll and
     * setVerticalScroll swap them.
     */
    private boolean draggableX;
    private boolean draggableY;
    /**
     * When true, a drag builds velocity, moves at reduced speed past the edges and flings after
     * release. When false, the view follows the finger one to one and the momentum step never
     * runs.
     */
    private boolean dragContinues;
    /**
     * Velocity in units per decayTime milliseconds; each frame moves by velocity * gt / decayTime.
     * Example: velocityY 150, gt 16, decayTime 100 moves the view 24.
     */
    private float velocityX;
    private float velocityY;
    /**
     * Content size, taken from the first child in validateLayout and changed only through
     * setExtent.
     */
    private float extentWidth;
    private float extentHeight;
    /**
     * Lowest allowed scroll position on each axis; set through setViewBounds and 0 until then.
     */
    private float minViewX;
    private float minViewY;
    /**
     * Far edge of the content rather than the largest scroll position; getMaxViewX and getMaxViewY
     * subtract the view size from it. Example: extent 1000, minViewY 0 and view 300 give maxViewY
     * 1000 and getMaxViewY 700.
     */
    private float maxViewX;
    private float maxViewY;
    /**
     * Time base in ms for velocity. It scales the per-frame movement and the drag-velocity decay.
     */
    private int decayTime;
    /**
     * Speed lost per millisecond during a fling: at gt 16 the velocity drops by 4 per frame, or by
     * 60 while overscrolled.
     */
    private float flingFriction;
    /**
     * When non-null, each frame viewX is re-animated so the view is centred on this value, with
     * pinnedAlign passed as the second argument.
     */
    private FloatProperty anchorX2;
    private FloatProperty anchorY2;
    private int pinnedAlign;
    /**
     * Receives mouse moves and wheel steps; the wheel only changes velocities, and updateDragging
     * turns them into movement.
     */
    private InputAdapter inputListener;
    /** Whether inputListener is on the application: off once the scene lets go of this view, back at its next frame. */
    private boolean listening;
    /**
     * Set on every mouse move from hitTestInScene. The wheel is ignored unless the pointer was
     * last seen over this view.
     */
    private boolean mouseOver;
    /**
     * Pointer position seen on the previous frame of the current drag; the per-frame delta is
     * taken against it.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Total movement since the drag was picked up. isMoving tests it, and pickup, release and
     * clearAdjustmentsRecursively reset it.
     */
    private int accumX;
    private int accumY;
    /**
     * False after an overscroll tick was sent to the scene during a drag; set true again with the
     * matching onMoveEnd once the drag ends.
     */
    private boolean flingIdle;
    /**
     * Time of the last wheel step. When dragContinues is off, the snap back into bounds waits
     * until 100 ms after it.
     */
    private long lastInputTime;
    /**
     * Limits the scene's onTick notification to one per 3000 ms.
     */
    private long lastScrollTime;

    /**
     * Optional; when null, no bar is drawn or sized. updateScrollbars sets the thumb's position
     * and length each frame.
     */
    public TableActor vScrollBar;
    public TableActor hScrollBar;
    /**
     * Margins that shorten each scrollbar track at its two ends; they are also used to anchor the
     * bar in positionScrollbar.
     */
    public Margin hOffsets;
    public Margin vOffsets;
    public boolean hScrollVisible;
    public boolean vScrollVisible;
    /**
     * When true, the thumb position is clamped into the track between the start and end offsets.
     */
    public boolean clampScroll;
    /** Scroll velocity that one mouse-wheel step gives. */
    private float wheelStep = 150;

    /**
     * The view size mirrors the inner size, and viewX/viewY are the scroll position. All four are
     * ticked each frame, so they can be animated.
     */
    public final FloatProperty viewWidth;
    public final FloatProperty viewHeight;
    public final FloatProperty viewX;
    public final FloatProperty viewY;

    /**
     * Takes the larger of the two accumulated drag distances. Example: accumX -3 and accumY 12
     * pass 12 to the pointer's drag threshold test.
     */
    public boolean isMoving() {
        return Pointer.exceedsDragThreshold(Math.max(Math.abs(accumX), Math.abs(accumY)));
    }

    /**
     * Each add or insert method throws once the child count goes above this. The check runs after
     * the base class has added the child.
     */
    protected int maxChildren;
    /**
     * Pointer driving the current drag; null between drags. A null value is what lets the momentum
     * and spring-back steps run.
     */
    private Pointer dragSource;

    public ScrollViewport() {
        this(0, 0);
    }
    /**
     * Sizes itself from its own settings with weight 1 on both axes. The wheel listener is
     * registered at once, but it only acts while a visible scene holds this view.
     */
    public ScrollViewport(float width, float height) {
        flingIdle = true;
        lastScrollTime = 0;
        hOffsets = new Margin();
        vOffsets = new Margin();
        hScrollVisible = false;
        vScrollVisible = true;
        clampScroll = false;
        viewWidth = new FloatProperty("viewWidth", this, 0);
        viewHeight = new FloatProperty("viewHeight", this, 0);
        viewX = new FloatProperty("viewX", this, 0);
        viewY = new FloatProperty("viewY", this, 0);
        this.dragContinues = true;
        this.draggableX = false;
        this.draggableY = true;
        this.dragSource = null;
        this.decayTime = 100;
        this.flingFriction = 0.25f;
        this.anchorX2 = null;
        this.anchorY2 = null;
        this.lastInputTime = 0L;
        this.mouseOver = false;
        this.maxChildren = 1;
        layoutFlags &= ~4;
        policyHeight = policyWidth = SizeRule.FROM_ITSELF;
        layoutWeightX = 1.0f;
        layoutWeightY = 1.0f;
        setSizeInternal(width, height);
        // The extent is still zero here, so updateMaxScroll leaves nothing to scroll and the view
        // is clamped to the minimum bounds.
        setViewPosition(0, 0);

        inputListener = new InputAdapter() {
            @Override
            public boolean mouseMoved(int screenX, int screenY) {
                mouseOver = hitTestInScene(screenX, screenY);
                return false;
            }
            @Override
            public boolean scrolled(float amountX, float amountY) {
                // Returns true only when the event was handled: the scene exists and is visible,
                // and the pointer is over this view. Otherwise the event passes on.
                Scene scene = getScene();
                if (scene != null && scene.isVisible() && mouseOver) {
                    lastInputTime = System.currentTimeMillis();
                    if (draggableY) {
                        // One wheel step gives a velocity of wheelStep (150 by default). Past an edge this scales down
                        // linearly and reaches zero at 500 over. Example: 250 past minViewY gives
                        // ratio 0.5, so amountY 1 yields 75.
                        velocityY = amountY * wheelStep;
                        if (viewY.getFloat() < minViewY) {
                            double dist = minViewY - viewY.getFloat();
                            if (dist > 500) {
                                velocityY = 0;
                            } else {
                                double ratio = 1.0 - dist/500;
                                velocityY = (float) (velocityY * ratio);
                            }
                        } else if (viewY.getFloat() > getMaxViewY()) {
                            double dist = viewY.getFloat() - getMaxViewY();
                            if (dist > 500) {
                                velocityY = 0;
                            } else {
                                double ratio = 1.0 - dist/500;
                                velocityY = (float) (velocityY * ratio);
                            }
                        }
                    }
                    if (draggableX) {
                        // A list that scrolls only sideways takes the vertical wheel too.
                        velocityX = (draggableY ? amountX : amountX + amountY) * wheelStep;
                        // Past a horizontal edge, the same 500-unit linear damping as the vertical
                        // case applies.
                        if (viewX.getFloat() < minViewX) {
                            double dist = minViewX - viewX.getFloat();
                            if (dist > 500) {
                                velocityX = 0;
                            } else {
                                double ratio = 1.0 - dist/500;
                                velocityX = (float) (amountX * wheelStep * ratio);
                            }
                        } else if (viewX.getFloat() > getMaxViewX()) {
                            double dist = viewX.getFloat() - getMaxViewX();
                            if (dist > 500) {
                                velocityX = 0;
                            } else {
                                double ratio = 1.0 - dist/500;
                                velocityX = (float) (amountX * wheelStep * ratio);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        };

        // listening starts true, so the first updateFrame does not register the listener a second
        // time.
        GameApplication.get().addListener(inputListener);
        listening = true;
    }

    @Override
    public void onRemovedFromScene() {
        super.onRemovedFromScene();
        GameApplication.get().removeListener(inputListener);
        listening = false;
    }

    /**
     * Turning an axis off fades its bar out; turning it on does not show the bar, which appears at
     * the next drag or extent change.
     */
    public void setDraggableX(boolean draggableX) {
        this.draggableX = draggableX;
        if(!draggableX) {
            setScrollbarFade(false, hScrollBar);
        }
    }
    public void setDraggableY(boolean draggableY) {
        this.draggableY = draggableY;
        if(!draggableY) {
            setScrollbarFade(false, vScrollBar);
        }
    }
    public boolean isDraggableY() {
        return this.draggableY;
    }
    public boolean isMomentumActive() {
        return this.velocityX != 0 || this.velocityY != 0;
    }
    /**
     * Showing sets full alpha at once. Hiding starts a 500 ms fade only when no alpha animation is
     * already running, so repeated hide calls each frame do not restart the fade.
     */
    private void setScrollbarFade(boolean show, TableActor scrollBar) {
        if (scrollBar == null) return;
        if (show) {
            scrollBar.alphaProperty.setValue(255);
        } else if (scrollBar.alphaProperty.getAnimation() == null) {
            scrollBar.alphaProperty.animateTo(0, 500);
        }
    }
    /**
     * Recomputes the bounds first, so the clamp uses the current extent and view size. Example:
     * extent 1000 and view 300 turn a request for y 900 into 700, and y -50 into 0.
     */
    public void setViewPosition(float x, float y) {
        updateMaxScroll();
        float maxX = getMaxViewX();
        float maxY = getMaxViewY();
        float clampedX = Math.max(minViewX, Math.min(x, maxX));
        float clampedY = Math.max(minViewY, Math.min(y, maxY));
        viewX.setFloat(clampedX);
        viewY.setFloat(clampedY);
    }
    /**
     * Only the limits change; the current position is not clamped here. The next setViewPosition,
     * clamp or spring-back applies them.
     */
    public void setViewBounds(float minX, float minY) {
        this.minViewX = minX;
        this.minViewY = minY;
        updateMaxScroll();
    }
    /**
     * Never below 0, so content shorter than the view gives no scroll range.
     */
    public float getMaxViewX() {
        return Math.max(0, this.maxViewX - this.viewWidth.getFloatValue());
    }
    public float getMaxViewY() {
        return Math.max(0, this.maxViewY - this.viewHeight.getFloatValue());
    }
    public float getMinViewY() {
        return minViewY;
    }
    /**
     * The far edge is at least the view size, and it moves outward when minViewX/minViewY is
     * negative. Example: minViewY -100, extent 1000 and view 300 give maxViewY 1100, so
     * getMaxViewY is 800.
     */
    private void updateMaxScroll() {
        maxViewX = Math.max(this.viewWidth.getFloatValue(), extentWidth - minViewX);
        maxViewY = Math.max(this.viewHeight.getFloatValue(), extentHeight - minViewY);
    }

    public float getScrollX() {
        return this.viewX.getFloat();
    }
    public float getScrollY() {
        return this.viewY.getFloat();
    }
    /**
     * Bottom edge of the visible area; overscroll past the end is measured by comparing it with
     * maxViewY.
     */
    public float getViewYEnd() {
        return this.viewY.getFloat() + this.viewHeight.getFloat();
    }
    public float getViewXEnd() {
        return this.viewX.getFloat() + this.viewWidth.getFloat();
    }
    /**
     * A call with the same size does nothing, so validateLayout running every pass does not keep
     * showing the bars. Only an axis that changed shows its bar.
     */
    public void setExtent(float width, float height) {
        if (extentWidth != width || extentHeight != height) {
            boolean changeX = extentWidth != width;
            boolean changeY = extentHeight != height;
            if (changeX) {
                extentWidth = width;
                setScrollbarFade(true, hScrollBar);
            }
            if (changeY) {
                extentHeight = height;
                setScrollbarFade(true, vScrollBar);
            }

            updateMaxScroll();
        }
    }
    @Override
    public void clearAdjustmentsRecursively() {
        dragSource = null;
        accumX = 0;
        accumY = 0;
        if(isOverscrolled()) {
            clampViewToBounds();
        }
    }
    @Override
    public void validateLayout() {
        super.validateLayout();
        Widget subject = null;
        if (getChildCount() > 0) {
            subject = getChild(0);
        }
        if (subject != null && subject.hasPositiveSize())
            setExtent(subject.widthProperty.getFloatValue(),
                    subject.heightProperty.getFloatValue() +
                            UiFactory.getInstance().extraOffsetX);
    }
    @Override
    protected void appendExtraInfo(StringBuilder sb) {
        if (draggableX) {
            sb.append(" draggableX:").append(draggableX).append(',');
        }
        if (draggableY) {
            sb.append(" draggableY:").append(draggableY).append(',');
        }
        if (!dragContinues) {
            sb.append(" dragMotionContinued:").append(dragContinues).append(',');
        }
        if (keepWithinBounds) {
            sb.append(" windowPositionForcedWithinBounds:").append(keepWithinBounds).append(',');
        }
        sb.append(" viewPos:").append(viewX.getFloatValue()).append(',');
        sb.append(viewY.getFloatValue()).append(',');
        sb.append(" viewSize:").append(viewWidth.getFloatValue()).append('x');
        sb.append(viewHeight.getFloatValue()).append(',');
        sb.append(" extent:").append(extentWidth).append('x').append(extentHeight).append(',');
    }
    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        // The caller's shader is saved here and restored at the end. The clip is saved before it
        // is narrowed to the inner area, so children and scrollbars are cut at the view's edge.
        ShaderProgram shader = g.getShader();
        g.setShader(this.shader);
        drawMainOverlay(g, x, y);
        drawFirstOverlay(g, x, y);
        drawLastOverlay(g, x, y);
        // The scroll offset is read before x and y are adjusted, and drawChildren subtracts it
        // from the child position.
        float ox = viewX.getFloatValue();
        float oy = viewY.getFloatValue();
        if (!offsetEnabled) {
            x = getViewX() + x;
            y = getViewY() + y;
        }
        g.saveClip();
        g.clipTo(x, y, getInnerWidth(), getInnerHeight());
        // The post-draw hook goes under the children: it carries a scene's background picture.
        if (postDrawHook != null) {
            postDrawHook.render(g, x, y);
        }
        if (preDrawHook != null) {
            preDrawHook.render(g, x, y);
        }
        // Children are drawn after both hooks, so they cover the background.
        drawChildren(g, x, y, ox, oy);
        // Scrollbars are drawn after the children and without the scroll offset, so they stay
        // fixed over the scrolled content.
        if (vScrollVisible && vScrollBar != null)
            positionScrollbar(g, vScrollBar, vOffsets, x, y);
        if (hScrollVisible && hScrollBar != null)
            positionScrollbar(g, hScrollBar, hOffsets, x, y);
        g.pushClip();
        g.setShader(shader);
    }
    public void drawChildren(Graphics g, float x, float y, float ox, float oy) {
        // A ScrollView child gets the offset through its bar properties and is drawn unshifted.
        // Any other child is drawn at its position minus the offset. Example: with viewY 120, a
        // child is drawn 120 higher.
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            Widget child = getChild(i);
            if (child instanceof ScrollView) {
                ScrollView sv = (ScrollView) child;
                sv.horizontalBar.setFloat(ox);
                sv.verticalBar.setFloat(oy);
                child.drawWithEffects(g, x, y);
            } else {
                child.drawWithEffects(g, x - ox, y - oy);
            }
        }
    }
    @Override
    public Widget findChildAt(float x, float y) {
        // A point outside the view returns null, so content scrolled out of sight cannot be hit.
        // Adding the offset turns view coordinates into content coordinates.
        if (!containsPoint(x, y)) {
            return null;
        }
        return super.findChildAt(x + offsetX,
                y + offsetY);
    }

    /**
     * A bar anchored at MAX is placed that far from the far edge, less its end offset; otherwise
     * it sits at the start offset. Example: inner width 400 and right offset 8 put it at x + 392.
     */
    private void positionScrollbar(Graphics g, TableActor scrollBar, Margin offsets, float x, float y) {
        scrollBar.drawWithEffects(g,
                x+(scrollBar.anchorX == Alignment.MAX ?
                        getInnerWidth() -
                                offsets.right : offsets.left),
                y+(scrollBar.anchorY == Alignment.MAX ?
                        getInnerHeight() -
                                offsets.bottom : offsets.top));
    }

    /**
     * rect is relative to the view's top-left. Only one axis is handled, and Y wins when
     * draggable. A negative top scrolls up by that much. Otherwise the overflow past the bottom is
     * top + height - 1 - innerHeight. Example: inner height 400, top 380 and height 60 overflow by
     * 39, so viewY grows by 39, clamped to the bounds.
     */
    public void handleEdgeScroll(Rect2 rect, boolean animation) {
        boolean needsScroll = false;
        float newPos = 0;
        if (draggableY) {
            float overscrollTop = rect.top;
            float maxViewY = getMaxViewY();

            if (overscrollTop < 0) {
                float scrolledToTop = viewY.getFloatValue() + overscrollTop;
                newPos = Math.max(minViewY, Math.min(scrolledToTop, maxViewY));
                needsScroll = true;
            } else {
                float overscrollBottom = overscrollTop + rect.height - 1.0f - getInnerHeight();
                if (overscrollBottom > 0) {
                    float scrolledToBottom = viewY.getFloatValue() + overscrollBottom;
                    newPos = Math.max(minViewY, Math.min(scrolledToBottom, maxViewY));
                    needsScroll = true;
                }
            }
            if (needsScroll) {
                // Momentum is cleared so a running fling does not carry the view away from the new
                // target.
                resetVelocityY();
                Scene scene = getScene();
                // The view jumps when animation is off or the scene is missing or hidden;
                // otherwise it eases over 350 ms with the bars shown.
                if (!animation || scene == null || !scene.isVisible()) {
                    viewY.setFloat(newPos);
                } else {
                    viewY.createInterpolationFromCurrentWithCurve(newPos, 350, SCROLL_INTERP);
                    setScrollbarsFaded(true);
                }
            }
        } else if (draggableX) {
            float overscrollLeft = rect.left;
            float maxViewX = getMaxViewX();

            if (overscrollLeft < 0) {
                float scrolledToLeft = viewX.getFloatValue() + overscrollLeft;
                newPos = Math.max(minViewX, Math.min(scrolledToLeft, maxViewX));
                needsScroll = true;
            } else {
                float overscrollRight = overscrollLeft + rect.width - 1.0f - getInnerWidth();
                if (overscrollRight > 0) {
                    float scrolledToRight = viewX.getFloatValue() + overscrollRight;
                    newPos = Math.max(minViewX, Math.min(scrolledToRight, maxViewX));
                    needsScroll = true;
                }
            }
            if (needsScroll) {
                resetVelocityX();
                Scene scene = getScene();
                if (!animation || scene == null || !scene.isVisible()) {
                    viewX.setFloat(newPos);
                } else {
                    viewX.createInterpolationFromCurrentWithCurve(newPos, 350, SCROLL_INTERP);
                    setScrollbarsFaded(true);
                }
            }
        }
    }
    /**
     * Always animated.
     */
    public void scrollToChild(Widget child, Direction dir) {
        scrollToChildRect(child, dir, true);
    }
    private void resetVelocityX() {
        velocityX  = 0;
    }
    private void resetVelocityY() {
        velocityY  = 0;
    }
    /**
     * Compares absolute rectangles. It pads the child by 15% of the screen size in the direction
     * dir when the padded size still fits on screen, and scrolls only when the view does not fully
     * contain the result. Example: a screen height of 800 gives 120 of padding, so a 100-tall
     * child grows to 220.
     */
    public void scrollToChildRect(Widget child, Direction dir, boolean animation) {
        Rect2 childRect = new Rect2();
        child.fillAbsoluteRect(childRect);
        Rect2 viewRect = new Rect2();
        fillAbsoluteRect(viewRect);
        if ((dir == Direction.NONE || dir.isVertical()) && draggableY) {
            float viewHeight = viewRect.height;
            // A view with no height has no visible area to scroll into, so nothing is done.
            if (viewHeight == 0) return;
            float padV = SceneManager.getScreenHeight() * 0.15f;
            if (childRect.height + padV < SceneManager.getScreenHeight())
                childRect.stretch(dir, padV);
        } else if ((dir == Direction.NONE || dir.isHorizontal()) && draggableX) {
            float viewWidth = viewRect.width;
            if (viewWidth == 0) return;
            float padH = SceneManager.getScreenWidth() * 0.15f;
            if (childRect.width + padH < SceneManager.getScreenWidth())
                childRect.stretch(dir, padH);
        }
        if (!viewRect.containsRect(childRect)) {
            // Only the origin is made relative to the view; handleEdgeScroll uses the width and
            // height as they are.
            childRect.left -= viewRect.left;
            childRect.top -= viewRect.top;
            handleEdgeScroll(childRect, animation);
        }
    }

    @Override
    public void onPropertyChanged(Event event) {
        super.onPropertyChanged(event);
        if (event == widthProperty) {
            viewWidth.setFloat(getInnerWidth());
            setViewPosition(viewX.getFloatValue(), viewY.getFloatValue());
        } else if (event == heightProperty) {
            viewHeight.setFloat(getInnerHeight());
            setViewPosition(viewX.getFloatValue(), viewY.getFloatValue());
        } else if (event == viewX) {
            offsetX = viewX.getFloatValue();
        } else if (event == viewY) {
            offsetY = viewY.getFloatValue();
        }
    }
    @Override
    public void updateFrame(int gt) {
        super.updateFrame(gt);
        if (!listening) {
            GameApplication.get().addListener(inputListener);
            listening = true;
        }
        viewX.tick(gt);
        viewY.tick(gt);
        viewWidth.tick(gt);
        viewHeight.tick(gt);
        if (anchorX2 != null) {
            viewX.createInterpolationFromCurrent(anchorX2.getFloat() -
                    viewWidth.getFloat() / 2, pinnedAlign);
        }
        if (anchorY2 != null) {
            viewY.createInterpolationFromCurrent(anchorY2.getFloat() -
                    viewHeight.getFloat() / 2, pinnedAlign);
        }
        if (draggableX || draggableY) {
            Scene s = getScene();
            // On any frame where the root layer's findTouchableTarget is non-null, the drag is
            // dropped and all momentum cleared.
            if (s != null && s.getRootLayer().findTouchableTarget() != null) {
                dragSource = null;
                resetVelocityX();
                resetVelocityY();
            } else {
                updateDragging(gt);
            }
        } else {
            // With neither axis draggable, the view is snapped into bounds every frame.
            clampViewToBounds();
        }
        updateScrollbars(gt);
    }
    /**
     * Each thumb collapses to zero length at position 0 when its axis has no scroll range.
     * Otherwise its length is at least the bar model's own size.
     */
    private void updateScrollbars(int gt) {
        float f = 0;
        if (vScrollBar != null) {
            vScrollBar.updateFrame(gt);
            float myMaxY = getMaxViewY();
            float newHeight = 0;
            float newY = 0;
            if (myMaxY > 0) {
                float myHeight = getInnerHeight();
                newHeight = computeThumbSize(myHeight,
                        maxViewY,
                        vOffsets.top,
                        vOffsets.bottom);
                newHeight = Math.max(vScrollBar.model.totalHeight, newHeight);
                float viewPos = viewY.getFloat();
                newY = computeThumbPosition(
                        viewPos, myMaxY, myHeight, newHeight,
                        vOffsets.top, vOffsets.bottom);
            }
            vScrollBar.yProperty.setFloat(newY);
            vScrollBar.heightProperty.setFloat(newHeight);
        }
        if (hScrollBar != null) {
            hScrollBar.updateFrame(gt);
            float myMaxX = getMaxViewX();
            float newWidth = f;
            float newX = f;
            if (myMaxX > 0) {
                float myWidth = widthProperty.getFloat();
                newWidth = computeThumbSize(myWidth,
                        maxViewX,
                        hOffsets.left,
                        hOffsets.right);
                newWidth = Math.max(hScrollBar.model.totalWidth, newWidth);
                float viewPos = viewX.getFloat();
                newX = computeThumbPosition(
                        viewPos, myMaxX, myWidth, newWidth,
                        hOffsets.left, hOffsets.right);
            }
            hScrollBar.xProperty.setFloat(newX);
            hScrollBar.widthProperty.setFloat(newWidth);
        }
    }
    /**
     * Maps the scroll position onto the free track. Example: track 400, thumb 100, no offsets,
     * maxScroll 700 and position 350 give 350 * 300 / 700 = 150.
     */
    private float computeThumbPosition(
            float scrollPos, float maxScroll,
            float trackLength, float thumbLength,
            float startOffset, float endOffset) {
        float relativeLength = trackLength - (thumbLength);
        float relPos = scrollPos *
                ((relativeLength -
                        startOffset - endOffset) / maxScroll);
        return clampScroll ?
                Math.max(startOffset, Math.min(relPos,
                        relativeLength - endOffset)) : relPos;
    }
    /**
     * Usable track length squared over maxScroll, which here is the content's far edge. Example:
     * track 400 with no padding and maxViewY 1000 gives 400 * 0.4 = 160.
     */
    private float computeThumbSize(float trackLength, float maxScroll,
                                              float startPad, float endPad) {
        float outerViewPort = trackLength - (startPad + endPad);
        float m = (outerViewPort / maxScroll);
        return outerViewPort * m;
    }
    /**
     * The start edge is checked first. The far edge compares the view end with the content edge,
     * then places the view at getMaxViewX/Y. Example: maxViewY 1000, view 300 and scrollY 750 end
     * at 1050, so viewY becomes 700.
     */
    private void clampViewToBounds() {
        if (getScrollX() < minViewX) {
            viewX.setFloat(minViewX);
        } else if(getViewXEnd() > maxViewX) {
            viewX.setFloat(getMaxViewX());
        }
        if (getScrollY() < minViewY) {
            viewY.setFloat(minViewY);
        } else if(getViewYEnd() > maxViewY) {
            viewY.setFloat(getMaxViewY());
        }
    }
    /**
     * Runs once per frame from updateFrame, only while the scene reports isVisible.
     * It picks up a drag, applies finger movement, then fling momentum, then spring-back, in that
     * order, so one frame never mixes a live drag with momentum.
     */
    private void updateDragging(int gt) {
        Scene s = getScene();
        if (null != s && s.isVisible()) {
            if (dragSource == null) {
                // Scans pointers 0 to 4. A pointer qualifies when its hit node has this as
                // findParentOfType, or it has no hit node; its grab node is null, this or a
                // descendant; it is pressed or dragged; and it is over this. With no break, the
                // last qualifying pointer wins.
                for (int i = 0; i < 5; i++) {
                    Pointer pointer = PointerInput.pointer(i);
                    Widget hit = pointer.getHitNode();
                    if (hit != null) {
                        Widget windowHit = hit.findParentOfType();
                        if (windowHit != this)
                            continue;
                    }
                    Widget grab = pointer.getGrabNode();
                    if (grab != null && grab != this && !grab.isDescendantOf(this)) {
                        continue;
                    }
                    if (!pointer.pressed && !pointer.dragged) continue;
                    if (pointer.isOver(this)) {
                        // Pickup clears velocity and accumulated distance so each drag starts from
                        // rest. It also shows the bars and gives this view focus.
                        lastTouchX = pointer.posX;
                        lastTouchY = pointer.posY;
                        dragSource = pointer;
                        resetVelocityX();
                        resetVelocityY();
                        accumX = 0;
                        accumY = 0;
                        setScrollbarsFaded(true);
                        s.setFocusedNode(this);
                    }
                }
            }
            long now = System.currentTimeMillis();
            if (dragSource != null) {
                Pointer ds = dragSource;
                // Previous minus current position: a finger moving up by 20 gives df 20, which
                // raises viewY by 20, so the content follows the finger.
                int df = lastTouchX - ds.posX;
                accumX += df;
                lastTouchX = ds.posX;
                if (draggableX) {
                    if (dragContinues) {
                        // Older velocity fades with frame time and the new delta is added.
                        // Example: velocity 30, gt 16 and df 5 give 30 * 0.84 + 5 = 30.2. A frame
                        // of 100 ms or more drops the old velocity entirely.
                        velocityX = velocityX * Math.max(0f, 1f - (float) gt / decayTime) + df;
                        // Past the content edges the view follows the finger at half speed
                        boolean overscrolling =
                                getScrollX() < 0 || getViewXEnd() > maxViewX;
                        viewX.setFloat(viewX.getFloat() +
                                (overscrolling ? df / 2 : df));
                    } else {
                        viewX.setFloat(viewX.getFloat() + df);
                    }
                }
                df = lastTouchY - ds.posY;
                accumY += df;
                lastTouchY = ds.posY;
                if (draggableY) {
                    if (dragContinues) {
                        velocityY = velocityY * Math.max(0f, 1f - (float) gt / decayTime) + df;
                        boolean overscrolling =
                                getScrollY() < 0 || getViewYEnd() > maxViewY;
                        viewY.setFloat(viewY.getFloat() +
                                (overscrolling ? df / 2 : df));
                        // Overscroll beyond 150 tells the scene through onTick, with getBounceY as
                        // the argument, and marks the move as one that needs a matching onMoveEnd.
                        if(now - lastScrollTime > 3000 && getOverscrollY() > 150) {
                            lastScrollTime = now;
                            flingIdle = false;
                            s.onTick(getBounceY());
                        }
                    } else {
                        viewY.setFloat(viewY.getFloat() + df);
                    }
                }
                if (keepWithinBounds) {
                    clampViewToBounds();
                }
                // Release is handled after this frame's delta was applied, so the last movement
                // counts. Its velocity feeds the fling, which starts in this same frame.
                if (ds.released) {
                    dragSource = null;
                    accumX = 0;
                    accumY = 0;
                }
            }
            // Sent once per drag that produced an onTick, as soon as no drag is active.
            if(dragSource == null && !flingIdle) {
                flingIdle = true;
                s.onMoveEnd(getBounceY());
            }
            if (dragSource == null && dragContinues) {
                if(isMomentumActive()) {
                    // Friction pulls the velocity toward zero without crossing it, 15 times harder
                    // when overscrolled. Example: velocityY 100 at gt 16 becomes 96 and moves the
                    // view 96 * 0.16 = 15.36.
                    float gtf = (float) gt / decayTime;
                    float thisFriction = flingFriction * gt;
                    // Friction is fifteen times stronger while overscrolled
                    if (draggableX) {
                        if (velocityX >= 0) {
                            velocityX = Math.max(0, velocityX - (getViewXEnd() > maxViewX ? thisFriction * 15 : thisFriction));
                        } else {
                            velocityX = Math.min(0, velocityX + (getScrollX() < 0 ? thisFriction * 15 : thisFriction));
                        }
                        viewX.setFloat(viewX.getFloat() + velocityX * gtf);
                    }
                    if (draggableY) {
                        if (velocityY >= 0) {
                            velocityY = Math.max(0, velocityY - (getViewYEnd() > maxViewY ? thisFriction * 15 : thisFriction));
                        } else {
                            velocityY = Math.min(0, velocityY + (getScrollY() < 0 ? thisFriction * 15 : thisFriction));
                        }
                        viewY.setFloat(viewY.getFloat() + velocityY * gtf);
                    }
                    if (keepWithinBounds) {
                        clampViewToBounds();
                    }
                }
            }

            // Spring-back runs only with no drag and no momentum, and only while neither viewX nor
            // viewY reports isIdle.
            if (dragSource == null && !isMomentumActive()) {
                if (!viewX.isIdle() && !viewY.isIdle()) {
                    if (isOverscrolled()) {
                        // Without dragContinues, the view snaps into bounds once 100 ms have
                        // passed since the last wheel step. Otherwise each crossed edge gets a 350
                        // ms eased return.
                        if (!dragContinues &&
                                lastInputTime + 100 <= now) {
                            clampViewToBounds();
                        } else {
                            if (getScrollX() < minViewX) {
                                viewX.createInterpolationFromCurrentWithCurve(minViewX, 350, SCROLL_INTERP);
                            }
                            if (getViewXEnd() > maxViewX) {
                                viewX.createInterpolationFromCurrentWithCurve(getMaxViewX(), 350, SCROLL_INTERP);
                            }
                            if (getScrollY() < minViewY) {
                                viewY.createInterpolationFromCurrentWithCurve(minViewY, 350, SCROLL_INTERP);
                            }
                            if (getViewYEnd() > maxViewY) {
                                viewY.createInterpolationFromCurrentWithCurve(getMaxViewY(), 350, SCROLL_INTERP);
                            }
                        }
                    }
                    if (!isMomentumActive() && !viewX.isIdle() && !viewY.isIdle()) {
                        setScrollbarsFaded(false);
                    }
                }
            }
        }
    }
    /**
     * True when either axis is past its start or end, by any amount.
     */
    private boolean isOverscrolled() {
        return getOverscrollY() > 0 || getOverscrollX() > 0;
    }

    /**
     * Signed, unlike getOverscrollY: positive when above the start, negative past the end.
     * Example: minViewY 0 and scrollY -40 give 40; maxViewY 1000 and view end 1030 give -30.
     */
    private float getBounceY() {
        if(getScrollY() < minViewY) {
            return minViewY - getScrollY();
        } else if(maxViewY > -1 && getViewYEnd() > maxViewY) {
            return maxViewY - getViewYEnd();
        } else {
            return 0;
        }
    }
    private float getOverscrollX() {
        if(getScrollX() < minViewX) {
            return minViewX - getScrollX();
        } else if(maxViewX > -1 && getViewXEnd() > maxViewX) {
            return getViewXEnd() - maxViewX;
        } else {
            return 0;
        }
    }
    private float getOverscrollY() {
        if(getScrollY() < minViewY) {
            return minViewY - getScrollY();
        } else if(maxViewY > -1 && getViewYEnd() > maxViewY) {
            return getViewYEnd() - maxViewY;
        } else {
            return 0;
        }
    }

    /**
     * Width comes from the view's own settings and height from its children. Only X scrolls, and
     * the vertical bar is faded out through setDraggableY(false).
     */
    public void setHorizontalScroll() {
        policyWidth = SizeRule.FROM_ITSELF;
        policyHeight = SizeRule.FROM_CHILDREN;
        layoutWeightX = 1f;
        layoutWeightY = 0f;
        hScrollVisible = true;
        vScrollVisible = false;
        setDraggableX(true);
        setDraggableY(false);
    }
    public void setVerticalScroll() {
        policyWidth = SizeRule.FROM_CHILDREN;
        policyHeight = SizeRule.FROM_ITSELF;
        layoutWeightX = 0f;
        layoutWeightY = 1f;
        hScrollVisible = false;
        vScrollVisible = true;
        setDraggableX(false);
        setDraggableY(true);
    }

    /**
     * true shows both bars at full alpha; false starts their fade-out.
     */
    public void setScrollbarsFaded(boolean opaque) {
        setScrollbarFade(opaque, hScrollBar);
        setScrollbarFade(opaque, vScrollBar);
    }

    @Override
    public void setLayout(LayoutBase layout) {
        throw new RuntimeException("Layout unsupported on Viewport");
    }

    @Override
    public Widget addChild(Widget child) {
        // The limit is checked after the base class has added the child, so the count already
        // includes the new one.
        Widget result = super.addChild(child);
        if (getChildCount() > maxChildren) {
            throw new IllegalArgumentException(
                    "Viewport does not support more than " +
                            maxChildren + " children");
        }
        return result;
    }

    /**
     * Same as addChild.
     */
    public Widget addActor(Widget child) {
        return addChild(child);
    }

    @Override
    public Widget addChildWithPriority(int priority, Widget child) {
        super.addChildWithPriority(priority, child);
        if (getChildCount() > maxChildren) {
            throw new IllegalArgumentException(
                    "Viewport does not support more than " +
                            maxChildren + " children");
        }
        return this;
    }

    @Override
    public Widget insertChildAfter(Widget child, Widget sibling) {
        // Same limit check as addChild, made after the base insert.
        Widget result = super.insertChildAfter(child, sibling);
        if (getChildCount() > maxChildren) {
            throw new IllegalArgumentException(
                    "Viewport does not support more than " +
                            maxChildren + " children");
        }
        return result;
    }

    @Override
    public Widget insertChildBeforeSibling(Widget child, Widget sibling) {
        // Same limit check as addChild, made after the base insert.
        Widget result = super.insertChildBeforeSibling(child, sibling);
        if (getChildCount() > maxChildren) {
            throw new IllegalArgumentException(
                    "Viewport does not support more than " +
                            maxChildren + " children");
        }
        return result;
    }
}
