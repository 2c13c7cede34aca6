/*
 * Keeps a tree of UI nodes: each node has a parent link, an ordered child list, observable
 * position, size, alpha and visibility properties, padding, anchors and per-axis sizing rules.
 * Layout runs top-down. validateLayout first applies the sizing rules, where a FROM_PARENT axis
 * copies the parent's inner size. A root then invalidates and re-runs its subtree through
 * runLayoutPass before the attached LayoutBase places the children. Weight-based "adjustments"
 * record extra size handed out from the parent's spare space, so the extra can be removed again
 * before the next pass. Drawing goes from drawWithEffects through clipping into drawSelf, the
 * hooks and the children in list order, and updateFrame advances the properties each frame and
 * recurses over a copy of the child list. Hit testing and absolute positions are found by adding
 * up the view positions of offset-relative ancestors, and several static counters are shared by
 * every instance.
 */
package ui.widget;

import anim.DefaultInsets;
import anim.Margin;
import anim.Rect2;
import anim.Vector22;
import ads.AdsHandler;
import app.binding.BooleanProperty;
import app.binding.CollisionBoxSource;
import app.binding.Event;
import app.binding.FloatProperty;
import app.binding.IntProperty;
import app.diagnostics.ObjectPool;
import app.input.InputHandler;
import app.input.InputListener;
import app.listener.PointerHandler;
import app.layout.DefaultLayout;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.Spacer;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.render.GameApplication;
import app.render.Graphics;
import app.widget.BaseUiFactory;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.ScrollViewport;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers itself as the listener of its own properties through
 * resetPropertyListenersRecursively, so that onPropertyChanged can reset the size adjustments when
 * width or height is set directly.
 */
public class Widget implements CollisionBoxSource {
    /**
     * Each new widget takes the next value through the uid field initializer, so uids grow in
     * construction order and are distinct until the int wraps around.
     */
    private static int uidCounter;
    /**
     * Raised and lowered around the guarded body of validateLayout, with the decrement in a
     * finally block, so it counts how many validateLayout calls are currently nested inside that
     * body.
     */
    private static int layoutDepth;
    // Tree
    protected Widget parent;
    protected static final Rect2 DEFAULT_BOUNDS = new Rect2();
    protected static final Rect2[] DEFAULT_BOUNDS_ARRAY = {DEFAULT_BOUNDS};
    /**
     * Counts every call to layout.layout made by validateLayout across all widgets; nothing in
     * this class resets it.
     */
    public static int layoutPassCount = 0;

    public Margin getPadding() {
        return padding;
    }

    public String text = "";
    // Layout (z-order)
    public int zOrder = -1;

    /**
     * Defines horizontal anchor point for this sprite.
     */
    public Alignment anchorX = Alignment.MIN;

    /**
     * Defines vertical anchor point for this sprite.
     */
    public Alignment anchorY = Alignment.MIN;

    /**
     * Defines the inner padding of this widget (distances of content from
     * edges)
     */
    public final Margin padding = new Margin();
    public boolean inactive = false;
    public boolean active = true;
    /** child widgets */
    public final ArrayList<Widget> children = new ArrayList<>();
    public long timestamp = 0;
    /**
     * Read only by findTouchableTarget, and separate from touchEnabled, which findChildAt uses.
     */
    private boolean touchable;
    /**
     * findChildAt returns a hit only when this is true; a disabled widget is skipped and the
     * search goes on with earlier siblings.
     */
    public boolean touchEnabled = true;
    public final int uid = uidCounter++;
    /**
     * Returned by isOffsetRelative. When set, drawWithEffects adds this widget's view position
     * itself, and fillAbsolutePosition and hitTestInScene add it for descendants.
     */
    public boolean offsetEnabled;
    /**
     * Subtracted from this widget's view position when a descendant's absolute position or hit
     * test is worked out, so it shifts all content under an offset-relative widget.
     */
    protected float offsetX, offsetY;
    /**
     * Share of the parent's spare width that applyAutoAdjust gives this widget, capped at 1; the
     * reset methods set it to 0.
     */
    public float layoutWeightX;
    public float layoutWeightY;
    /**
     * Bit 1 locks the width and bit 2 locks the height. While a bit is set, setSizeInternal,
     * matchSizeOf and the adjustment setters leave that axis alone.
     */
    public byte layoutFlags;
    /**
     * Set by layoutIfNeeded on a root and reported by needsLayoutUpdate; nothing in this class
     * clears it.
     */
    public boolean rootNeedsLayout;
    /**
     * A root ends the upward walk of layout invalidation and makes isInActiveScene true for its
     * whole subtree.
     */
    public boolean isRoot;
    public boolean pendingLayout;
    /** Interpolated properties */
    public final FloatProperty xProperty = new FloatProperty("x", this);
    public final FloatProperty yProperty = new FloatProperty("y", this);
    public final BooleanProperty enabledProperty = new BooleanProperty("enabled", this, true);
    public final FloatProperty widthProperty = new FloatProperty("width", this);
    public final FloatProperty heightProperty = new FloatProperty("height", this);
    public final IntProperty alphaProperty = new IntProperty("alpha", this, 255);
    public final BooleanProperty visibleProperty = new BooleanProperty("visible", this, true);
    public final BooleanProperty focusedProperty = new BooleanProperty("focused", this, false);
    public final FloatProperty angleProperty = new FloatProperty("angle");
    /**
     * When true, containsPoint ignores this widget's own rectangle and hits only on its children.
     */
    public boolean ready;
    /**
     * Called with the frame value on every updateFrame, after the properties have advanced and
     * before the children update.
     */
    public SelectionListener owner;
    // Optional drawing hooks
    public Renderer preDrawHook;
    public Renderer postDrawHook;
    public Object userData;
    /** Set by a list when it binds this row to new data or a new index. */
    public boolean dataChanged;
    public Object userTag;
    public int sortIndex;
    public String tag;
    private String sceneName;
    // Size adjustment fields (used in scaling/layout)
    public float adjustmentW;
    public float adjustmentH;
    /**
     * These grow or shift the bounds used for hit testing and global bounds, through getLeftBound,
     * getTopBound, getTotalWidth, getTotalHeight and applyExtras, without changing the layout
     * size.
     */
    public float extraX, extraY, extraWidth, extraHeight;
    private String debugTag;
    /**
     * Set on the Graphics for the duration of drawSelf; the shader that was set before is put back
     * afterwards.
     */
    public ShaderProgram shader;

    // Offsets and sizing rules
    public SizeRule policyWidth, policyHeight;
    /**
     * Created lazily by getDragHandler, so hasDragHandler is false until something asks for one
     * and enables it.
     */
    private DragController dragHandler;
    /**
     * Created lazily by the first addListener call; findChildAt and dispatchEvent treat a null or
     * empty handler as having no listeners.
     */
    protected InputHandler inputListeners;
    public boolean drawOverlayFirst;
    /**
     * removeChild calls onRemovedFromScene on the detached widget only when this flag is set.
     */
    public boolean inScene;
    /**
     * When non-null, drawWithEffects swaps the Graphics clip to this rectangle while drawing and
     * then restores the previous clip.
     */
    private DefaultInsets clipBounds;
    private LayoutBase layout;
    /**
     * Re-entry guard for layoutIfNeeded, so a pass that reaches this widget again returns at once.
     */
    private boolean inLayout;
    /**
     * loaded and ready2 must both be true for isActiveAndVisible.
     */
    private boolean loaded;
    private boolean ready2;
    private ChildOverlay childOverlay;
    /**
     * Scratch rectangle reused by updateBoundsFromChildren, so no rectangle is allocated on each
     * call.
     */
    private Rect2 tempBounds;
    /**
     * Re-entry guard for validateLayout; it is cleared in a finally block.
     */
    private boolean layingOut;

    //==========================================================================
    //  Constructors
    //==========================================================================
    public Widget() {
        // Delegates to the layout constructor with null, which gives a DefaultLayout,
        // FROM_CHILDREN on both axes and offsetEnabled true.
        this(null);
    }

    /**
     * Writes four spaces for each level of the shared indentLevel, so nested toString output steps
     * inward one level per generation.
     */
    private void appendIndent(StringBuilder sb) {
        for (int i = 0; i < indentLevel; i++) {
            sb.append("    ");
        }
    }

    // Nesting depth used to indent toString() output
    private static int indentLevel;

    /**
     * Negative heights are clamped, so -5 becomes 0, before the property is set and its listeners
     * are notified.
     */
    private void setHeightInternal(float height) {
        float val = Math.max(height, 0.0f);
        heightProperty.setFloat(val);
    }

    private void setWidthInternal(float width) {
        float val = Math.max(width, 0.0f);
        widthProperty.setFloat(val);
    }

    /**
     * True only when p exists, this widget is not under any root, and p reports a scene.
     * setParentRaw uses it to decide whether the old or new parent should be laid out.
     */
    private boolean canBeAttachedTo(Widget p) {
        if (p == null) {
            return false;
        }
        if (isInActiveScene()) {
            return false;
        }
        return (p.getScene() != null);
    }

    /**
     * Every listener is removed from all nine properties first. With force set, this widget is
     * then added back as the only listener; with force clear, the properties are left with no
     * listeners.
     */
    private void refreshAllProperties(boolean force) {
        refreshProperty(xProperty, force);
        refreshProperty(yProperty, force);
        refreshProperty(enabledProperty, force);
        refreshProperty(widthProperty, force);
        refreshProperty(heightProperty, force);
        refreshProperty(alphaProperty, force);
        refreshProperty(visibleProperty, force);
        refreshProperty(focusedProperty, force);
        refreshProperty(angleProperty, force);
    }

    private void refreshProperty(Event p, boolean force) {
        p.removeListeners();
        if (force) {
            p.addListener(this);
        }
    }

    /**
     * Anonymous classes have an empty simple name, so the binary name is cut after its last dot
     * instead; for example a.b.Outer$1 becomes Outer$1.
     */
    public static String getClassName(Class c) {
        String className = c.getSimpleName();
        if (className.length() == 0) {
            className = c.getName();
            className = className.substring(className.lastIndexOf('.') + 1);
        }
        return className;
    }

    /**
     * A null argument gives the literal "ClassIsNull" instead of throwing.
     */
    public static String getObjectClassName(final Object object) {
        if (object == null) {
            return "ClassIsNull";
        }
        final Class aClass = object.getClass();
        return getClassName(aClass);
    }

    private Rect2 getTempBounds() {
        if (tempBounds == null) {
            tempBounds = new Rect2();
        }
        return tempBounds;
    }

    /**
     * Hook for subclasses to append details to toString().
     */
    protected void appendExtraInfo(StringBuilder sb) {
    }

    /**
     * Left padding plus x, minus the anchor's offset within the inner width. For example
     * padding.left 4 and x 100 with a MIN anchor give 104; the scaleToAnchor call is skipped for
     * MIN.
     */
    public final float getViewX() {
        final Alignment anchorX = this.anchorX;
        return this.padding.left + this.xProperty.getFloat()
                - (anchorX == Alignment.MIN ? 0.0f : anchorX.scaleToAnchor(this.getInnerWidth()));
    }

    public final void setAnchors(final Alignment anchorX, final Alignment anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * Same formula as getViewX on the vertical axis, using top padding and the inner height.
     */
    public final float getViewY() {
        final Alignment anchorY = this.anchorY;
        return this.padding.top + this.yProperty.getFloat()
                - (anchorY == Alignment.MIN ? 0.0f : anchorY.scaleToAnchor(this.getInnerHeight()));
    }

    public void setTouchable(final boolean b) {
        this.touchable = b;
    }

    /**
     * Order matters. Sizing rules are applied first so the size is current, a root with an invalid
     * layout re-runs its subtree, and only a widget with an explicit size continues to the guarded
     * layout step.
     */
    public void validateLayout() {
        // A fixedWidth layout is never recomputed here.
        if (layout.fixedWidth) {
            return;
        }
        if (layingOut) {
            return;
        }
        checkLayoutPolicy();
        applyPolicyToSize();

        // If we're the root widget and layout is needed, trigger layout chain
        if (isRoot && !layout.isValid()) {
            onBeforeLayout();
            layoutIfNeeded();
            // Adjustments from the previous pass are removed only while the layout is still
            // invalid, so weight-based growth is not added twice.
            undoAdjustmentsIfNeeded();
        }
        // Widgets without an explicit size stop here and leave their placement to the parent's
        // pass.
        if (!LayoutBase.hasExplicitSize(this)) {
            return;
        }

        // prevent recursion
        layoutDepth++;
        layingOut = true;
        try {
            // Children are laid out when either axis is resolved; one resolved axis is enough.
            boolean childrenResolved = LayoutBase.isSizeResolved(widthProperty, policyWidth) || LayoutBase.isSizeResolved(heightProperty, policyHeight);

            if (childrenResolved) {
                layoutChildren();
            }

            // Only perform manual layout adjustment if still invalid
            if (!layout.isValid()) {
                layout.minWidth++;
                layoutPassCount++;
                layout.layout(this);
                layout.finishLayout();
            }
        } finally {
            layingOut = false;
            layoutDepth--;
        }
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * Sets the alpha of every descendant depth-first but leaves this widget's own alpha unchanged;
     * each child's subtree is updated before the child itself.
     */
    public void setAlphaRecursive(int a) {
        for (int i = 0; i < children.size(); i++) {
            Widget child = children.get(i);
            if (child.hasChildren()) {
                child.setAlphaRecursive(a);
            }
            child.alphaProperty.setInt(a);
        }
    }

    /**
     * Each child validates itself, which may recurse into grandchildren, and the policy check runs
     * again afterwards so a rule changed during validation is still caught in debug mode.
     */
    public final void layoutChildren() {
        checkLayoutPolicy();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final Widget child = getChild(i);
            child.validateLayout();
            child.checkLayoutPolicy();
        }

    }

    public boolean hasInputListeners() {
        return inputListeners != null && !inputListeners.isEmpty();
    }

    /**
     * Re-applies FROM_PARENT sizes to each direct child and validates only the children whose size
     * changed. Returns true if at least one child changed.
     */
    public boolean updatePolicySizes() {
        final int count = getChildCount();
        boolean needToHibernate = false;
        for (int i = 0; i < count; i++) {
            final Widget child = getChild(i);
            if (child.applyPolicyToSize()) {
                child.validateLayout();
                needToHibernate = true;
            }
        }
        return needToHibernate;
    }

    public boolean hasPositiveSize() {
        return this.widthProperty.getFloat() > 0 && this.heightProperty.getFloat() > 0;
    }

    public boolean hasFlag(final int flag) {
        return (flag & this.layoutFlags) != 0;
    }

    public void setExtras(final float extraX, final float extraY, final float extraWidth, final float extraHeight) {
        this.extraX = extraX;
        this.extraY = extraY;
        this.extraWidth = extraWidth;
        this.extraHeight = extraHeight;
    }

    /**
     * Centers horizontally across the whole screen width reported by SceneManager.
     */
    public void centerXInScene() {
        this.centerXIn(SceneManager.getScreenWidth());
    }

    /**
     * Invalidates this layout first, then each child's layoutIfNeeded calls runLayoutPass in turn,
     * so the invalidation reaches every descendant whose layout is not fixedWidth.
     */
    public final void runLayoutPass() {
        layout.invalidate();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Widget child = getChild(i);
            child.layoutIfNeeded();
        }
    }

    /**
     * Enlarges the bounds by fraction n of the size on every side. For width 100, height 40 and n
     * 0.1 the extras are -10, -4, 20, 8, so the hit area starts 10 further left and is 120 wide.
     */
    public void setExtrasCentered(final float n) {
        final float marginX = this.widthProperty.getFloat() * n;
        final float marginY = this.heightProperty.getFloat() * n;
        this.setExtras(-marginX, -marginY, marginX * 2.0f, marginY * 2.0f);
    }

    /**
     * Turns the centre position n/2 into an x for the current anchor by adding the anchor's offset
     * and subtracting the CENTER offset for the same width. It reads getFloatValue, while getViewX
     * reads getFloat.
     */
    public void centerXIn(final float n) {
        final float floatValue = this.widthProperty.getFloatValue();
        final float anchorOffset = this.anchorX.scaleToAnchor(floatValue);
        this.xProperty.setFloat(n / 2.0f + anchorOffset - Alignment.CENTER.scaleToAnchor(floatValue));
    }

    /**
     * Runs a full pass whenever the layout is not fixedWidth and no pass on this widget is already
     * in progress; it does not first check whether the layout is valid.
     */
    public void layoutIfNeeded() {
        if (layout.fixedWidth) {
            return;
        }
        if (inLayout) {
            return;
        }
        inLayout = true;
        if (isRoot) {
            rootNeedsLayout = true;
        }
        runLayoutPass();
        inLayout = false;
    }

    public void setDebugTag(final String debugTag) {
        this.debugTag = debugTag;
    }

    public void centerYInScene() {
        this.centerYIn(SceneManager.getScreenHeight());
    }

    /**
     * Invalidates only the immediate parent. A root never invalidates its own parent.
     */
    public void invalidateParentLayout() {
        final Widget parent = this.parent;
        if (parent != null && !this.isRoot) {
            parent.getLayout().invalidate();
        }
    }

    public void setDragEnabled(final boolean b) {
        this.getDragHandler().setEnabled(b);
    }

    /**
     * Vertical counterpart of centerXIn, using the height and anchorY.
     */
    public void centerYIn(final float n) {
        final float floatValue = this.heightProperty.getFloatValue();
        final float anchorOffset = this.anchorY.scaleToAnchor(floatValue);
        this.yProperty.setFloat(n / 2.0f + anchorOffset - Alignment.CENTER.scaleToAnchor(floatValue));
    }

    /**
     * Walks upward invalidating each parent until it reaches a root or a parentless widget. A
     * root's layout is still invalidated by its child, but the root does not pass the invalidation
     * on.
     */
    public void invalidateAncestorLayout() {
        final Widget parent = this.parent;
        if (parent != null && !this.isRoot) {
            parent.getLayout().invalidate();
            this.parent.invalidateAncestorLayout();
        }
    }

    public final void setReady(final boolean ready2) {
        this.ready2 = ready2;
    }

    /**
     * Only in debug mode. A FROM_PARENT child inside a FROM_CHILDREN parent would make the two
     * sizes depend on each other, so this throws. When both axes conflict, the message names only
     * policyHeight because it is assigned last.
     */
    protected void checkLayoutPolicy() {
        if (!SceneManager.debugMode) {
            return;
        }

        final Widget parent = this.parent;
        if (parent != null) {
            final SizeRule policyWidth = this.policyWidth;
            final SizeRule policyHeight = this.policyHeight;
            boolean b = false;
            String s = null;
            if (policyWidth == SizeRule.FROM_PARENT && parent.policyWidth == SizeRule.FROM_CHILDREN) {
                s = "policyWidth";
                b = true;
            }
            if (policyHeight == SizeRule.FROM_PARENT && parent.policyHeight == SizeRule.FROM_CHILDREN) {
                s = "policyHeight";
                b = true;
            }
            if (b) {
                throw new RuntimeException("Invalid layout: Child." + s + "=FromParent is incompatible with Parent." + s + "=FromChildren\n" + "child:" + this + "\n" + "parent:" + this.parent);
            }
        }
    }

    /**
     * With a scene, the scene invalidates itself. Otherwise the walk climbs to the topmost
     * ancestor and runs a pass there; a widget with no parent does nothing.
     */
    public void invalidateSceneRoot() {
        final Scene scene = this.getScene();
        if (scene != null) {
            scene.invalidateLayout();
        } else {
            Widget parent = this.getParent();
            if (parent != null) {
                for (; parent.getParent() != null; parent = parent.getParent()) {
                }
                parent.layoutIfNeeded();
            }
        }
    }

    public final void setLoaded(final boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * In ready mode the point is moved into this widget's view space and tested against the
     * children only. Otherwise it is a half-open rectangle test including the extras: with a left
     * bound of 10 and total width 50, x 10 hits and x 60 misses.
     */
    public boolean containsPoint(final float x, final float y) {
        if (this.ready) {
            final float viewX = this.getViewX();
            final float viewY = this.getViewY();
            for (final Widget widget : this.children) {
                if (widget.containsPoint(x - viewX, y - viewY)) {
                    return true;
                }
            }
            return false;
        }
        final float localX = x - this.getLeftBound();
        final float localY = y - this.getTopBound();
        return localX >= 0.0f && localX < this.getTotalWidth() && localY >= 0.0f && localY < this.getTotalHeight();
    }

    public boolean isTouchable() {
        return touchable;
    }

    /**
     * A null layout is replaced by a new DefaultLayout, so layout is never null after this call.
     */
    public void setLayout(LayoutBase l) {
        if (l != null) {
            layout = l;
        } else {
            layout = new DefaultLayout();
        }
    }

    /**
     * indexOf uses equals, which this class defines as identity, so only the same instance
     * matches.
     */
    public boolean hasChild(final Widget widget) {
        return this.children.indexOf(widget) != -1;
    }

    /**
     * Strict ancestor check: a widget is not its own descendant. Because the loop ends on null,
     * passing null returns true.
     */
    public boolean isDescendantOf(final Widget widget) {
        Widget ancestor;
        for (ancestor = this.parent; ancestor != null && ancestor != widget; ancestor = ancestor.getParent()) {
        }
        return ancestor == widget;
    }

    public void setPosition(final float x, final float y) {
        this.xProperty.setFloat(x);
        this.yProperty.setFloat(y);
    }

    /**
     * Adds up the view position minus offset of every offset-relative ancestor, removes that sum
     * from the scene point, and then runs the local containsPoint test.
     */
    public boolean hitTestInScene(final float sceneX, final float sceneY) {
        // Walk up to the root, accumulating the offsets of offset-relative ancestors
        float x = 0;
        float y = 0;
        Widget current;
        for (current = this; (current = current.getParent()) != null; ) {
            if (current.isOffsetRelative()) {
                x += current.getViewX() - current.offsetX;
                y += current.getViewY() - current.offsetY;
            }
        }
        return containsPoint(sceneX - x, sceneY - y);
    }

    public boolean hasDragHandler() {
        return this.dragHandler != null && this.dragHandler.isEnabled();
    }

    public void setPositionFrom(final Vector22 vector22) {
        this.setPosition(vector22.x, vector22.y);

    }

    /**
     * Shifts the rectangle by extraX and extraY and grows it by the extra width and height, in
     * place.
     */
    public void applyExtras(final Rect2 rect2) {
        rect2.left += this.extraX;
        rect2.top += this.extraY;
        rect2.width += this.extraWidth;
        rect2.height += this.extraHeight;
    }

    /**
     * Disabled if this widget or any ancestor is disabled; the check recurses up to the topmost
     * parent.
     */
    public final boolean isEffectivelyEnabled() {
        return this.enabledProperty.getBoolean() && (this.parent == null || this.parent.isEffectivelyEnabled());
    }

    public void setPaddingSides(final float top, final float left, final float bottom, final float right) {
        final Margin p = this.padding;
        p.top = top;
        p.left = left;
        p.bottom = bottom;
        p.right = right;
    }

    /**
     * Builds a synthetic pointer event stamped with the current time at the centre of the global
     * bounds, extras included, with the coordinates truncated to int.
     */
    public PointerInputEvent buildEventData(final PointerInputEvent.EventType eventType) {
        final Rect2 r = new Rect2();
        this.fillGlobalBounds(r);
        final PointerInputEvent pointerInputEvent = new PointerInputEvent();
        pointerInputEvent.timeMillis = System.currentTimeMillis();
        pointerInputEvent.type = eventType;
        pointerInputEvent.x = (int) r.getCenterX();
        pointerInputEvent.y = (int) r.getCenterY();
        return pointerInputEvent;
    }

    /**
     * Needs enabled, visible and alpha above zero on this widget and on every ancestor; a disabled
     * widget counts as not visible here.
     */
    public final boolean isEffectivelyVisible() {
        return this.enabledProperty.getBoolean() && this.visibleProperty.getBoolean() && this.alphaProperty.getInt() > 0 && (this.parent == null || this.parent.isEffectivelyVisible());
    }

    public void setPadding(final Margin margin) {
        this.padding.copyFrom(margin);
    }

    /**
     * Fills the hit rectangle inset by one pixel and outlines it twice, the second outline inset
     * by two pixels. The view position is taken out again for offset-relative widgets.
     */
    public void drawDebugFrame(final Graphics graphics, final float x, final float y) {
        float left = x + this.getLeftBound();
        float top = y + this.getTopBound();
        if (this.isOffsetRelative()) {
            left -= this.getViewX();
            top -= this.getViewY();
        }
        final float totalWidth = this.getTotalWidth();
        final float totalHeight = this.getTotalHeight();
        graphics.fillRect(left + 1.0f, top + 1.0f, totalWidth - 1.0f, totalHeight - 1.0f, -2130771713);
        graphics.drawRect(left, top, totalWidth, totalHeight, Integer.MIN_VALUE);
        graphics.drawRect(left + 2.0f, top + 2.0f, totalWidth - 4.0f, totalHeight - 4.0f, Integer.MIN_VALUE);
    }

    public final boolean isReady() {
        return this.ready2;
    }

    /**
     * Changes only the parent link; the callers keep the child lists in step. Making a widget its
     * own parent throws, and the same parent is a no-op. The old parent is laid out before the
     * link changes and the new parent after it, each only when canBeAttachedTo allows it.
     */
    final void setParentRaw(final Widget parent) {
        if (parent == this) {
            throw new RuntimeException();
        }
        final Widget oldParent = this.parent;
        if (oldParent == parent) {
            return;
        }
        if (this.canBeAttachedTo(oldParent)) {
            oldParent.layoutIfNeeded();
        }
        this.parent = parent;
        if (this.canBeAttachedTo(parent)) {
            parent.layoutIfNeeded();
        }
    }

    /**
     * Skipped only when both width and height are at most zero. When this widget is not
     * offset-relative, its own view position is added here because drawWithEffects did not add it.
     */
    public void drawSelectionBorder(final Graphics graphics, float x, float y) {
        if (this.widthProperty.getFloatValue() <= 0.0f && this.heightProperty.getFloatValue() <= 0.0f) {
            return;
        }
        if (!this.isOffsetRelative()) {
            x += this.getViewX();
            y += this.getViewY();
        }
        float innerWidth = this.getInnerWidth();
        float innerHeight = this.getInnerHeight();
        // Containers get three nested outlines, with the middle one coloured by the type of
        // layout; Gap and Spacer leaves get crossed diagonals instead.
        if (this.hasChildren()) {
            // Frame colour depends on the container's layout type
            final LayoutBase layout = this.getLayout();
            int frameColor;
            if (layout instanceof VerticalStack) {
                frameColor = -1073676289;
            } else if (layout instanceof HorizontalStack) {
                frameColor = -1056964864;
            } else if (layout.getClass() != DefaultLayout.class) {
                frameColor = -1057029889;
            } else {
                frameColor = -2147483393;
            }
            graphics.drawRect(x, y, innerWidth, innerHeight, 1073741824);
            graphics.drawRect(x + 2.0f, y + 2.0f, innerWidth - 4.0f, innerHeight - 4.0f, 1073741824);
            graphics.drawRect(x + 1.0f, y + 1.0f, innerWidth - 2.0f, innerHeight - 2.0f, frameColor);
        } else if (this instanceof Gap || this instanceof Spacer) {
            final Widget parent = this.parent;
            if (parent != null) {
                // A zero-sized filler stretches over the rest of its parent
                if (innerWidth == 0.0f) {
                    innerWidth = Math.max(0.0f, parent.getInnerWidth() - this.getViewX());
                } else if (innerHeight == 0.0f) {
                    innerHeight = Math.max(0.0f, parent.getInnerHeight() - this.getViewY());
                }
            }
            final float aboveTop = y - 1.0f;
            final float right = x + innerWidth - 1.0f;
            final float bottom = y + innerHeight;
            final float nearBottom = bottom - 2.0f;
            graphics.drawLine(x, aboveTop, right, nearBottom, 1073741824);
            graphics.drawLine(x, nearBottom, right, aboveTop, 1073741824);
            final float belowTop = y + 1.0f;
            graphics.drawLine(x, belowTop, right, bottom, 1073741824);
            graphics.drawLine(x, bottom, right, belowTop, 1073741824);
            graphics.drawRect(x, y, innerWidth, innerHeight, 1073741824);
            graphics.drawLine(x, y, right, bottom - 1.0f, 1073807104);
            graphics.drawLine(x, bottom - 1.0f, right, y, 1073807104);
        }
    }

    /**
     * Default is unhandled; subclasses return true to take the key.
     */
    public boolean onKeyEvent(final Direction direction, final boolean pressed) {
        return false;
    }

    /**
     * Outlines containers and fills ordinary leaves. Gap, Spacer and Decoration leaves draw
     * nothing.
     */
    public void drawBorder(final Graphics graphics, float x, float y) {
        if (this.widthProperty.getFloatValue() <= 0.0f && this.heightProperty.getFloatValue() <= 0.0f) {
            return;
        }
        if (!this.isOffsetRelative()) {
            x += this.getViewX();
            y += this.getViewY();
        }
        final float innerWidth = this.getInnerWidth();
        final float innerHeight = this.getInnerHeight();
        if (this.hasChildren()) {
            graphics.drawRect(x, y, innerWidth, innerHeight, 1073741824);
            graphics.drawRect(x + 2.0f, y + 2.0f, innerWidth - 4.0f, innerHeight - 4.0f, 1073741824);
            graphics.drawRect(x + 1.0f, y + 1.0f, innerWidth - 2.0f, innerHeight - 2.0f, -2147483393);
        } else if (!(this instanceof Gap) && !(this instanceof Spacer) && !(this instanceof Decoration)) {
            graphics.drawRect(x, y, innerWidth - 1.0f, innerHeight - 1.0f, -1073741824);
            graphics.fillRect(x + 1.0f, y + 1.0f, innerWidth - 2.0f, innerHeight - 2.0f, -2147418368);
        }
    }

    /**
     * All three conditions are needed: loaded, ready and effectively visible.
     */
    public final boolean isActiveAndVisible() {
        return this.loaded && this.ready2 && this.isEffectivelyVisible();
    }

    /**
     * Recurses to every descendant; the base class has no work of its own here.
     */
    public void onRemovedFromScene() {
        for (final Widget widget : this.children) {
            widget.onRemovedFromScene();
        }
    }

    public boolean isHeightUnlocked() {
        return !this.hasFlag(2);
    }

    public void setSceneAndTag(final Scene scene, final String debugTag) {
        this.setScene(scene);
        this.setDebugTag(debugTag);
    }

    /**
     * True when this widget or any ancestor is a root.
     */
    protected final boolean isInActiveScene() {
        if (this.isRoot) {
            return true;
        }
        final Widget parent = this.parent;
        return parent != null && parent.isInActiveScene();
    }

    public void setSceneName(final String sceneName) {
        this.sceneName = sceneName;
    }

    /**
     * Returns early for hidden or fully transparent widgets, so nothing in the subtree is drawn.
     */
    public final void drawWithEffects(final Graphics graphics, float n, float n2) {
        if (!this.visibleProperty.getBoolean()) {
            return;
        }
        if (this.alphaProperty.getInt() <= 0) {
            return;
        }
        // An offset-relative widget adds its own view position here, so its children are drawn
        // relative to it.
        if (this.isOffsetRelative()) {
            n += this.getViewX();
            n2 += this.getViewY();
        }
        float x = 0.0f;
        float y = 0.0f;
        float width = 0.0f;
        float height = 0.0f;
        // The current clip is saved before the widget clip is applied and restored after drawSelf,
        // so siblings are not clipped.
        final boolean b = this.clipBounds != null;
        if (b) {
            x = graphics.getClipX();
            y = graphics.getClipY();
            width = graphics.getClipWidth();
            height = graphics.getClipHeight();
            final DefaultInsets clipBounds = this.clipBounds;
            graphics.setClip(clipBounds.left, clipBounds.top, clipBounds.width, clipBounds.height);
        }
        this.drawSelf(graphics, n, n2);
        if (b) {
            graphics.setClip(x, y, width, height);
        }
        // Debug only. While the scene's overlay is on, holding S, A or C in either case registers
        // drag, release or press events for this widget at its drawn position; C also needs input
        // listeners.
        if (SceneManager.debugMode) {
            final Scene scene = this.getScene();
            if (scene != null && scene.isDebugOverlayEnabled()) {
                final GameApplication instance = SceneManager.getApplication();
                if (this.enabledProperty.getBoolean()) {
                    if (instance.keyIsPressed('S') || instance.keyIsPressed('s')) {
                        GameApplication.setTimeBasedShaderUsed();
                        scene.addDragEvent(this, n, n2);
                    }
                    if (instance.keyIsPressed('A') || instance.keyIsPressed('a')) {
                        GameApplication.setTimeBasedShaderUsed();
                        scene.addReleaseEvent(this, n, n2);
                    }
                }
                if (this.enabledProperty.getBoolean() && this.hasInputListeners() && (instance.keyIsPressed('C') || instance.keyIsPressed('c'))) {
                    GameApplication.setTimeBasedShaderUsed();
                    scene.addPressEvent(this, n, n2);
                }
            }
        }
    }

    /**
     * True if the layout is invalid or, for a root, once a pass has set rootNeedsLayout.
     */
    public boolean needsLayoutUpdate() {
        return !layout.isValid() || (isRoot && rootNeedsLayout);
    }

    /**
     * Stores only the scene's class name; null clears it.
     */
    public void setScene(final Scene scene) {
        this.sceneName = ((scene == null) ? null : getObjectClassName(scene));
    }

    /**
     * Children are drawn in list order, so the ones later in the list, including those with a
     * higher zOrder, are drawn after the earlier ones.
     */
    protected void drawChildren(final Graphics graphics, final float x, final float y) {
        for (int i = 0; i < this.children.size(); i++) {
            this.children.get(i).drawWithEffects(graphics, x, y);
        }
    }

    public boolean isOffsetRelative() {
        return this.offsetEnabled;
    }

    /**
     * n is a fraction of the application width, so 0.5 on an 800-wide app gives 400. It is ignored
     * while the width is locked.
     */
    public void setWidthFromScreen(final float n) {
        final GameApplication instance = SceneManager.getApplication();
        if (this.isWidthUnlocked()) {
            this.widthProperty.setFloat(instance.getWidth() * n);
        }
    }

    /**
     * Drawing order is fixed: a root's child overlay pass first, then the pre-draw hook before or
     * after the children depending on drawOverlayFirst, then the post-draw hook, then the root's
     * child overlay pass again. The previous shader is saved and restored around all of it.
     */
    protected void drawSelf(final Graphics graphics, final float x, final float y) {
        if (!this.visibleProperty.getBoolean()) {
            return;
        }
        final ShaderProgram shader = graphics.getShader();
        graphics.setShader(this.shader);
        if (this.isRoot) {
            this.getChildOverlay().draw(graphics, x, y, true);
        }
        if (this.drawOverlayFirst) {
            final Renderer preDrawHook = this.preDrawHook;
            if (preDrawHook != null) {
                preDrawHook.render(graphics, x, y);
            }
        }
        // The child count is taken before drawing so that any child added or removed by a child or
        // hook during the draw is caught by the check below.
        final int size = this.children.size();
        this.drawChildren(graphics, x, y);
        if (!this.drawOverlayFirst) {
            final Renderer lateHook = this.preDrawHook;
            if (lateHook != null) {
                lateHook.render(graphics, x, y);
            }
        }
        final Renderer postDrawHook = this.postDrawHook;
        if (postDrawHook != null) {
            postDrawHook.render(graphics, x, y);
        }
        if (this.children.size() != size) {
            throw new RuntimeException("Forbidden to add/remove sprite while drawing");
        }
        if (this.isRoot) {
            this.getChildOverlay().draw(graphics, x, y, false);
        }
        graphics.setShader(shader);
    }

    public boolean isWidthUnlocked() {
        return !this.hasFlag(1);
    }

    /**
     * Sets the flag on this widget and every descendant.
     */
    public void setTouchEnabledRecursive(final boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
        for (int i = 0; i < this.children.size(); i++) {
            this.children.get(i).setTouchEnabledRecursive(touchEnabled);
        }
    }

    /**
     * Runs only when the factory's closeOnEscape flag is set.
     */
    public void resolveCollisions() {
        if (!BaseUiFactory.getInstance().closeOnEscape) {
            return;
        }
        CollisionResolver.resolve(this);
    }

    /**
     * Locks the height through bit 2 and clears its weight and adjustment, so later layout and
     * adjustment calls leave the height as it is.
     */
    public void resetHeightPolicy() {
        this.layoutFlags |= 2;
        this.policyHeight = SizeRule.FROM_ITSELF;
        this.layoutWeightY = 0.0f;
        this.adjustmentH = 0.0f;
    }

    /**
     * Each axis is applied on its own: a locked axis is skipped and negative values become 0.
     */
    public void setSizeInternal(final float width, final float height) {
        if (this.isWidthUnlocked()) {
            this.setWidthInternal(width);
        }
        if (this.isHeightUnlocked()) {
            this.setHeightInternal(height);
        }
    }

    /**
     * This widget's own tag is compared by identity, but leaf children are compared with equals,
     * and containers are searched instead of compared. Children are scanned from last to first, so
     * a later match wins.
     */
    public Widget findByTag(final Object o) {
        if (o == null) {
            return null;
        }
        if (o == getTag()) {
            return this;
        }
        for (int i = this.children.size() - 1; i >= 0; --i) {
            final Widget value = this.children.get(i);
            if (value.hasChildren()) {
                final Widget byTag = value.findByTag(o);
                if (byTag != null) {
                    return byTag;
                }
            } else if (o.equals(value.getTag())) {
                return value;
            }
        }
        return null;
    }

    public void resetPolicy() {
        this.resetWidthPolicy();
        this.resetHeightPolicy();
    }

    /**
     * Copies each unlocked axis from the other widget; locked axes keep their size.
     */
    public void matchSizeOf(final Widget widget) {
        if (this.isWidthUnlocked()) {
            this.widthProperty.setFloat(widget.widthProperty.getFloat());
        }
        if (this.isHeightUnlocked()) {
            this.heightProperty.setFloat(widget.heightProperty.getFloat());
        }
    }

    /**
     * Depth-first preorder search that includes this widget, returning the first ScrollViewport
     * found.
     */
    public ScrollViewport findTypedDescendant() {
        if (this instanceof ScrollViewport) {
            return (ScrollViewport) this;
        }
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            final ScrollViewport typedDescendant = this.getChild(i).findTypedDescendant();
            if (typedDescendant != null) {
                return typedDescendant;
            }
        }
        return null;
    }

    /**
     * Scales uniformly into an n by n box. The size is set before resetPolicy locks both axes,
     * because setSizeInternal would ignore locked axes. A factor of 1 changes nothing.
     */
    public float fitScale(final float n) {
        final float computeFitScale = ScaledImage.computeFitScale(this.widthProperty.getFloat(), this.heightProperty.getFloat(), n, n);
        if (computeFitScale != 1.0f) {
            this.setSizeInternal(this.widthProperty.getFloat() * computeFitScale, this.heightProperty.getFloat() * computeFitScale);
            this.resetPolicy();
        }
        return computeFitScale;
    }

    /**
     * Only FROM_CHILDREN axes that are unlocked and actually differ are resized. The old
     * adjustment is read first because the size change can zero it through onPropertyChanged; it
     * is then capped at the new size, so an adjustment of 30 with a new width of 20 becomes 20.
     */
    public boolean setSizeIfAdjusted(final float width, final float height) {
        boolean b = false;
        if (this.policyWidth == SizeRule.FROM_CHILDREN && this.isWidthUnlocked() && this.widthProperty.getFloat() != width) {
            final float adjustmentW = this.adjustmentW;
            this.setWidthInternal(width);
            this.adjustmentW = Math.min(this.widthProperty.getFloat(), adjustmentW);
            b = true;
        }
        if (this.policyHeight == SizeRule.FROM_CHILDREN && this.isHeightUnlocked() && this.heightProperty.getFloat() != height) {
            final float adjustmentH = this.adjustmentH;
            this.setHeightInternal(height);
            this.adjustmentH = Math.min(this.heightProperty.getFloat(), adjustmentH);
            b = true;
        }
        // Children with FROM_PARENT sizes follow the new size at once.
        if (b && this.hasChildren()) {
            this.updatePolicySizes();
        }
        return b;
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public Widget getChild(final int n) {
        if (n >= 0 && n < this.children.size()) {
            return this.children.get(n);
        }
        return null;

    }

    /**
     * Like fitScale, but uses the cover scale, so the result fills the n by n box.
     */
    public float scaleToFill(final float n) {
        final float computeCoverScale = ScaledImage.computeCoverScale(this.widthProperty.getFloat(), this.heightProperty.getFloat(), n, n);
        if (computeCoverScale != 1.0f) {
            this.setSizeInternal(this.widthProperty.getFloat() * computeCoverScale, this.heightProperty.getFloat() * computeCoverScale);
            this.resetPolicy();
        }
        return computeCoverScale;
    }

    /**
     * Merges each child's view rectangle into the scratch bounds and asks setSizeIfAdjusted for
     * the far right and bottom edges. With no children, the scratch rectangle keeps what it held
     * after the previous call.
     */
    public void updateBoundsFromChildren() {
        final Rect2 tempBounds = this.getTempBounds();
        for (int i = 0; i < this.children.size(); ++i) {
            final Widget value = this.children.get(i);
            final float viewX = value.getViewX();
            final float viewY = value.getViewY();
            final float width = value.widthProperty.getFloatValue();
            final float height = value.heightProperty.getFloatValue();
            if (i == 0) {
                tempBounds.setBounds(viewX, viewY, width, height);
            } else {
                tempBounds.clipTo(tempBounds, viewX, viewY, width, height);
            }
        }
        this.setSizeIfAdjusted(tempBounds.left + tempBounds.width, tempBounds.top + tempBounds.height);
    }

    /**
     * Absolute position and full size, then widened by the extras.
     */
    public void fillGlobalBounds(final Rect2 rect2) {
        this.fillBaseBounds(rect2);
        this.applyExtras(rect2);
    }

    /**
     * Locks the width through bit 1 and clears its weight and adjustment.
     */
    public void resetWidthPolicy() {
        this.layoutFlags |= 1;
        this.policyWidth = SizeRule.FROM_ITSELF;
        this.layoutWeightX = 0.0f;
        this.adjustmentW = 0.0f;
    }

    /**
     * A FROM_PARENT axis takes the parent's inner size, or the screen size when there is no
     * parent. For example, a parent 200 wide with 10 padding on each side gives 180. Returns true
     * if anything changed.
     */
    public boolean applyPolicyToSize() {
        boolean b = false;
        if (this.policyWidth == SizeRule.FROM_PARENT && this.isWidthUnlocked()) {
            final float n = (this.parent == null) ? SceneManager.getScreenWidth() : this.parent.getInnerWidth();
            if (this.widthProperty.getFloatValue() != n) {
                this.setWidthInternal(n);
                b = true;
            }
        }
        if (this.policyHeight == SizeRule.FROM_PARENT && this.isHeightUnlocked()) {
            final float n2 = (this.parent == null) ? SceneManager.getScreenHeight() : this.parent.getInnerHeight();
            if (this.heightProperty.getFloatValue() != n2) {
                this.setHeightInternal(n2);
                b = true;
            }
        }
        return b;
    }

    /**
     * Like fillBaseBounds, but the size excludes padding.
     */
    public void fillAbsoluteRect(final Rect2 rect2) {
        final Vector22 absolutePosition = this.getAbsolutePosition();
        rect2.left = absolutePosition.x;
        rect2.top = absolutePosition.y;
        rect2.width = this.getInnerWidth();
        rect2.height = this.getInnerHeight();
    }

    /**
     * Offers activation to the children in order and stops at the first one that accepts it.
     */
    public boolean onActivate() {
        final int childCount = this.getChildCount();
        boolean b = false;
        for (int i = 0; i < childCount; ++i) {
            if (this.getChild(i).onActivate()) {
                b = true;
                break;
            }
        }
        return b;

    }

    public void setPolicies(final SizeRule policyWidth, final SizeRule policyHeight) {
        this.policyWidth = policyWidth;
        this.policyHeight = policyHeight;
    }

    public final Vector22 getAbsolutePosition() {
        final Vector22 vector22 = new Vector22();
        this.fillAbsolutePosition(vector22);
        return vector22;

    }

    /**
     * Searches from the last child to the first, with the point moved into this widget's view
     * space, and skips disabled or hidden children. A deeper match replaces the child only if it
     * has listeners. The first touch-enabled hit ends the search, returning null when it has no
     * listeners.
     */
    public Widget findChildAt(final float x, final float y) {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            Widget widget = this.children.get(i);
            if (widget.enabledProperty.getBoolean() && widget.visibleProperty.getBoolean()) {
                final float localX = x - this.getViewX();
                final float localY = y - this.getViewY();
                if (widget.containsPoint(localX, localY)) {
                    if (widget.hasChildren()) {
                        final Widget child = widget.findChildAt(localX, localY);
                        if (child != null && child.hasInputListeners()) {
                            widget = child;
                        }
                    }
                    if (widget.touchEnabled) {
                        return widget.hasInputListeners() ? widget : null;
                    }
                }
            }
        }
        return null;
    }

    public void setTag(final Object userTag) {
        this.userTag = userTag;
    }

    public void fillBaseBounds(final Rect2 rect2) {
        final Vector22 absolutePosition = this.getAbsolutePosition();
        rect2.left = absolutePosition.x;
        rect2.top = absolutePosition.y;
        rect2.width = this.widthProperty.getFloatValue();
        rect2.height = this.heightProperty.getFloatValue();
    }

    /**
     * Does nothing when there are no listeners or when the event is null.
     */
    public void dispatchEvent(final PointerInputEvent event) {
        if (!this.hasInputListeners()) {
            return;
        }
        if (event == null) {
            return;
        }
        this.inputListeners.dispatch(event);
    }

    public void onBeforeLayout() {
        // Override in subclasses to update state
    }

    /**
     * Identity equality, so list lookups such as indexOf and remove match only the same instance.
     */
    @Override
    public boolean equals(final Object o) {
        return this == o;
    }

    public float getTotalHeight() {
        return this.heightProperty.getFloat() + this.extraHeight;
    }

    public void onEventReceived(final PointerInputEvent event, final Widget widget) {
    }

    public int getChildCount() {
        return this.children.size();
    }

    public float getTotalWidth() {
        return this.widthProperty.getFloat() + this.extraWidth;
    }

    /**
     * Starts from this widget's view position and adds the view position minus offset of each
     * offset-relative ancestor.
     */
    public void fillAbsolutePosition(final Vector22 vector22) {
        float x = this.getViewX();
        float y = this.getViewY();
        Widget parent;
        for (parent = this; (parent = parent.getParent()) != null; ) {
            if (parent.isOffsetRelative()) {
                x += parent.getViewX() - parent.offsetX;
                y += parent.getViewY() - parent.offsetY;
            }
        }
        vector22.set(x, y);
    }

    /**
     * Clears only bit 2, the height lock; the width lock is left alone.
     */
    public void unlockHeight() {
        this.layoutFlags &= 0xFFFFFFFD;
    }

    /**
     * A direct change to width or height drops the matching adjustment, because the adjustment
     * would no longer describe the difference from the base size.
     */
    @Override
    public void onPropertyChanged(final Event event) {
        if (event == this.widthProperty) {
            this.adjustmentW = 0.0f;
        }
        if (event == this.heightProperty) {
            this.adjustmentH = 0.0f;
        }
    }

    /**
     * Unlike getViewX, this uses no padding: it is x minus the anchor offset for the full width,
     * plus extraX.
     */
    public float getLeftBound() {
        return this.xProperty.getFloat() - this.anchorX.anchorOffsetFor(this.widthProperty) + this.extraX;
    }

    /**
     * Recurses from the last child to the first; the base class does no work of its own.
     */
    public void onRecycle() {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.children.get(i).onRecycle();
        }
    }

    public void unlockSize() {
        this.unlockWidth();
        this.unlockHeight();
    }

    public float getTopBound() {
        return this.yProperty.getFloat() - this.anchorY.anchorOffsetFor(this.heightProperty) + this.extraY;
    }

    /**
     * The list entry is removed before the parent link is cleared; widgets that are not children
     * are ignored.
     */
    public void removeChild(final Widget widget) {
        final int index = this.children.indexOf(widget);
        if (index != -1) {
            this.children.remove(index);
            widget.setParentRaw(null);
            if (widget.inScene) {
                widget.onRemovedFromScene();
            }
        }
    }

    public void unlockWidth() {
        this.layoutFlags &= 0xFFFFFFFE;
    }

    /**
     * Creates the controller on first use; getDragHandler alone does not enable dragging.
     */
    public DragController getDragHandler() {
        if (this.dragHandler == null) {
            this.dragHandler = new DragController(this);
        }
        return this.dragHandler;
    }

    /**
     * Walks in reverse because each removal shrinks the list, which keeps the remaining indexes
     * valid.
     */
    public void detachAllChildren() {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.children.get(i).removeFromParent();
        }
    }

    /**
     * Visibility advances first, so an invisible widget turns off screen-modification tracking for
     * its whole subtree; the saved flag is restored at the end.
     */
    public void updateFrame(final int n) {
        this.visibleProperty.applyFlags(n);
        final boolean screenModificationTracked = GameApplication.areScreenModificationTracked();
        GameApplication.setScreenModificationTracked(screenModificationTracked && this.visibleProperty.getBoolean());
        this.xProperty.applyFlags(n);
        this.yProperty.applyFlags(n);
        this.widthProperty.applyFlags(n);
        this.heightProperty.applyFlags(n);
        this.alphaProperty.applyFlags(n);
        this.angleProperty.applyFlags(n);
        this.enabledProperty.applyFlags(n);
        this.onFrameUpdate(n);
        if (this.hasDragHandler()) {
            final Scene scene = this.getScene();
            if (scene != null) {
                scene.registerDragController(this.dragHandler);
            }
        }
        final SelectionListener owner = this.owner;
        if (owner != null) {
            owner.onSelect(this, n);
        }
        // The pooled list is released after the loop so it can be reused by later frames.
        final ArrayList<Widget> arrayList = ObjectPool.arrayListPool.acquire();
        // Iterate over a copy so children may change while being updated
        arrayList.addAll(this.children);
        for (final Widget widget : arrayList) {
            widget.updateFrame(n);
        }
        ObjectPool.arrayListPool.release(arrayList);
        GameApplication.setScreenModificationTracked(screenModificationTracked);
    }

    /**
     * Preorder search: this widget if it is touchable, otherwise the first touchable widget found
     * among the children in order.
     */
    public Widget findTouchableTarget() {
        Widget widget = null;
        if (this.isTouchable()) {
            widget = this;
        }
        if (widget == null) {
            final Iterator<Widget> iterator = this.children.iterator();
            while (iterator.hasNext()) {
                final Widget touchableTarget = iterator.next().findTouchableTarget();
                if (touchableTarget != null) {
                    return touchableTarget;
                }
            }
        }
        return widget;

    }

    /**
     * Puts this widget back as the only listener on every property throughout the subtree.
     */
    public void resetPropertyListenersRecursively() {
        this.refreshAllProperties(true);
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            this.getChild(i).resetPropertyListenersRecursively();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(1024);
        String className = this.getClass().toString();
        // 46 is the character code of the dot, so the package prefix is removed from the class
        // name.
        final int beginIndex = className.lastIndexOf(46);
        if (beginIndex != -1) {
            className = className.substring(beginIndex + 1);
        }
        final Vector22 absolutePosition = this.getAbsolutePosition();
        String tooltip;
        if (this.tag != null) {
            // Tags longer than 16 characters are shortened to their first 16 for the tooltip part.
            tooltip = ((this.tag.length() > 16) ? this.tag.substring(0, 16) : this.tag);
        } else {
            tooltip = "";
        }
        // Only non-default details are printed. Weights appear as whole percentages, so 0.25 shows
        // as 25%, and zOrder appears as priority.
        sb.append(className + " uid:" + this.uid + ((this.userTag == null) ? "" : (", userTag:" + ((this.userTag instanceof Widget) ? this.userTag.getClass().getName() : this.userTag))) + ((this.debugTag == null) ? "" : (", debugTag:" + this.debugTag)) + ((tooltip.length() == 0) ? "" : (", tooltip:'" + tooltip + "'")) + " [x,y=" + this.xProperty.getDisplayValue() + "," + this.yProperty.getDisplayValue() + ", wXh=" + this.widthProperty.getDisplayValue() + "x" + this.heightProperty.getDisplayValue() + ", policyW/H:" + this.policyWidth + "/" + this.policyHeight + ", anchorX,Y:" + this.anchorX + "," + this.anchorY + ", viewX,Y:" + this.getViewX() + "," + this.getViewY() + ", absX,Y:" + absolutePosition.x + "," + absolutePosition.y + ((this.adjustmentW == 0.0f & this.adjustmentH == 0.0f) ? "" : (", adjustmentW,H:" + this.adjustmentW + "," + this.adjustmentH)) + ((this.layoutWeightX == 0.0f) ? "" : (", layoutWeightX:" + (int) (this.layoutWeightX * 100.0f) + "%")) + ((this.layoutWeightY == 0.0f) ? "" : (", layoutWeightY:" + (int) (this.layoutWeightY * 100.0f) + "%")) + (this.enabledProperty.getBoolean() ? "" : ", enabled:false") + (this.visibleProperty.getBoolean() ? "" : ", visible:false") + ((this.zOrder == -1) ? "" : (", priority:" + this.zOrder)) + ((this.alphaProperty.getInt() == 255) ? "" : (", alpha:" + this.alphaProperty.getInt())) + "]");
        this.appendExtraInfo(sb);
        sb.append(" has ");
        sb.append(this.children.size());
        sb.append(" children");
        sb.append(", layout:");
        sb.append(this.layout);
        sb.append("\n");
        // Raised around the children so each nested line gets one more indent level, and lowered
        // again before returning.
        ++Widget.indentLevel;
        for (int i = 0, size = this.children.size(); i < size; ++i) {
            this.appendIndent(sb);
            final Widget widget = this.children.get(i);
            sb.append("(");
            sb.append(i + 1);
            sb.append(") ");
            sb.append(widget.toString());
            if (i != size - 1) {
                sb.append("\n");
            }
        }
        --Widget.indentLevel;
        return sb.toString();
    }

    /**
     * Creates the handler on first use.
     */
    public void addListener(final InputListener inputListener) {
        if (this.inputListeners == null) {
            this.inputListeners = new InputHandler();
        }
        this.inputListeners.add(inputListener);
    }

    /**
     * The handler gets this widget's pointer events through the listener list.
     */
    public void addPointerHandler(final PointerHandler handler) {
        // The method reference wraps the handler as an InputListener; removing it later needs that
        // same wrapper object.
        this.addListener(handler::handleEvent);
    }

    /**
     * Returns the topmost ancestor, or null when this widget has no parent; it never returns this.
     */
    public final Widget getRootParent() {
        Widget parent = this.parent;
        if (parent != null) {
            for (; parent.getParent() != null; parent = parent.getParent()) {
            }
        }
        return parent;
    }

    /**
     * Invalidates and re-runs the subtree pass unconditionally, then validates this widget.
     */
    public final void relayoutNow() {
        this.runLayoutPass();
        this.validateLayout();
    }

    public void setChildAttached(final Widget widget, final boolean b) {
        if (b) {
            this.addChild(widget);
        } else {
            widget.removeFromParent();
        }
    }

    /**
     * Delegates to the topmost ancestor's getScene. A widget without a parent gets null here.
     */
    public Scene getScene() {
        final Widget rootParent = this.getRootParent();
        if (rootParent != null) {
            return rootParent.getScene();
        }
        return null;

    }

    /**
     * Same steps as relayoutNow, except that the pass goes through layoutIfNeeded, which skips
     * fixed layouts and re-entry.
     */
    public void relayoutSoon() {
        this.layoutIfNeeded();
        this.validateLayout();
    }

    public Spacer addFiller() {
        final Spacer object = new Spacer();
        this.addChild(object);
        return object;
    }

    /**
     * Scales each unlocked axis by its own factor; locked axes are left unchanged.
     */
    public void scaleSize(final float scaleX, final float scaleY) {
        this.setSizeInternal(this.widthProperty.getFloat() * scaleX, this.heightProperty.getFloat() * scaleY);
    }

    /**
     * Replaces the old adjustment with the new one: height 100 with old 20 and new 50 becomes 130,
     * with adjustment 50. The stored adjustment is capped at the resulting height, and a layout
     * follows at once.
     */
    public boolean setHeightAdjustment(final float adjustmentH) {
        if (!this.isHeightUnlocked()) {
            return false;
        }
        final float oldAdjustmentH = this.adjustmentH;
        final boolean b = oldAdjustmentH != adjustmentH;
        if (b) {
            this.setHeightInternal(this.heightProperty.getFloat() - oldAdjustmentH + adjustmentH);
            this.adjustmentH = Math.min(this.heightProperty.getFloat(), adjustmentH);
            this.relayoutNow();
        }
        return b;
    }

    public void logMessage(final String s) {
        this.logMessageWithDetail(s, null, 0L);
    }

    /**
     * Gives each non-FROM_PARENT axis a share of the parent's spare inner space, truncated to int.
     * For example inner width 300, adjusted width 200 and weight 0.5 give 50. Parents with a
     * non-positive size are skipped.
     */
    public void applyAutoAdjust() {
        if (this.parent == null) {
            return;
        }
        if (this.policyWidth.isNotFromParent() && this.parent.widthProperty.getFloatValue() > 0.0f) {
            final float spareWidth = this.parent.getInnerWidth() - this.getAdjustedWidth();
            this.setWidthAdjustment((int) (Math.min(1.0f, this.layoutWeightX) * spareWidth));
        }
        if (this.policyHeight.isNotFromParent() && this.parent.heightProperty.getFloatValue() > 0.0f) {
            final float spareHeight = this.parent.getInnerHeight() - this.getAdjustedHeight();
            this.setHeightAdjustment((int) (Math.min(1.0f, this.layoutWeightY) * spareHeight));
        }
    }

    /**
     * Sets the screen name to this widget's class name, then logs with the scene name, or "?" when
     * there is no scene.
     */
    public void logMessageWithDetail(final String s, final String s2, final long n) {
        final Scene scene = this.getScene();
        final String sceneLabel = (scene != null) ? scene.getName() : "?";
        final AdsHandler handler = AppInstance.getInstance().getAdsHandler();
        handler.setScreenName(getObjectClassName(this));
        handler.logEvent(sceneLabel, s, s2, n);
    }

    public final float getAdjustedHeight() {
        return this.heightProperty.getFloat() - this.adjustmentH;
    }

    /**
     * Width counterpart of setHeightAdjustment, with the same arithmetic and immediate layout.
     */
    public boolean setWidthAdjustment(final float adjustmentW) {
        if (!this.isWidthUnlocked()) {
            return false;
        }
        final float oldAdjustmentW = this.adjustmentW;
        final boolean b = oldAdjustmentW != adjustmentW;
        if (b) {
            this.setWidthInternal(this.widthProperty.getFloat() - oldAdjustmentW + adjustmentW);
            this.adjustmentW = Math.min(this.widthProperty.getFloat(), adjustmentW);
            this.relayoutNow();
        }
        return b;
    }

    public Object getTag() {
        return this.userTag;
    }

    /**
     * Fractions are truncated, so 0.5 gives 127.
     */
    public void setAlphaFraction(final float n) {
        this.alphaProperty.setInt((int) (n * 255.0f));
    }

    public void removeListener(final InputListener inputListener) {
        if (this.inputListeners != null) {
            this.inputListeners.remove(inputListener);
        }
    }

    public void removeAllListeners() {
        if (this.inputListeners != null) {
            this.inputListeners.clear();
        }
    }

    /**
     * Appends s with a dot separator only if it is non-empty and not already contained in the tag.
     * When there is no tag yet, s becomes the tag as is, even if it is null.
     */
    public void appendDebugTag(final String s) {
        if (this.debugTag != null) {
            if (s != null) {
                final int length = s.length();
                boolean b = true;
                if (length <= 0 || this.debugTag.contains(s)) {
                    b = false;
                }
                if (b) {
                    this.debugTag += "." + s;
                }
            }
        } else {
            this.debugTag = s;
        }
    }

    /** Lets the text labels in this subtree wrap to the width they are given instead of growing to their text. */
    public void enableWrap() {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.children.get(i).enableWrap();
        }
    }

    /**
     * Recurses to every descendant; the base class keeps its own adjustments.
     */
    public void clearAdjustmentsRecursively() {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.children.get(i).clearAdjustmentsRecursively();
        }
    }

    /**
     * Detaches the widget from its old parent first. With children at zOrders 1, 3 and -1, adding
     * 2 inserts it at index 1; equal values go after the existing ones, and -1 appends. Returns
     * this for chaining.
     */
    public Widget addChild(final Widget widget) {
        final Widget parent = widget.getParent();
        if (parent != null) {
            parent.removeChild(widget);
        }
        widget.setParentRaw(this);
        if (widget.zOrder != -1) {
            for (int i = 0; i < this.children.size(); ++i) {
                final int zOrder = this.children.get(i).zOrder;
                if (zOrder == -1 || zOrder > widget.zOrder) {
                    this.children.add(i, widget);
                    return this;
                }
            }
        }
        this.children.add(widget);
        return this;
    }

    /**
     * Priorities of -1 or more go through addChild. Anything lower is treated as -1 and appended
     * at the end; here the list entry is added before the parent link is set.
     */
    public Widget addChildWithPriority(final int zOrder, final Widget widget) {
        if (zOrder >= -1) {
            widget.zOrder = zOrder;
            this.addChild(widget);
        } else {
            final Widget parent = widget.getParent();
            if (parent != null) {
                parent.removeChild(widget);
            }
            widget.zOrder = -1;
            this.children.add(widget);
            widget.setParentRaw(this);
        }
        return this;
    }

    /**
     * Inserts right after anchor, or appends when anchor is not a child.
     */
    public Widget insertChildAfter(final Widget widget, final Widget anchor) {
        final Widget parent = widget.getParent();
        if (parent != null) {
            parent.removeChild(widget);
        }
        widget.setParentRaw(this);
        for (int i = 0; i < this.children.size(); ++i) {
            if (this.children.get(i) == anchor) {
                this.children.add(i + 1, widget);
                return this;
            }
        }
        this.children.add(widget);
        return this;
    }

    /**
     * Inserts right before anchor, or appends when anchor is not a child; zOrder is not
     * considered.
     */
    public Widget insertChildBeforeSibling(final Widget widget, final Widget anchor) {
        final Widget parent = widget.getParent();
        if (parent != null) {
            parent.removeChild(widget);
        }
        widget.setParentRaw(this);
        for (int i = 0; i < this.children.size(); ++i) {
            if (this.children.get(i) == anchor) {
                this.children.add(i, widget);
                return this;
            }
        }
        this.children.add(widget);
        return this;
    }

    public Gap addGap(final float width, final float height) {
        final Gap gap = new Gap(width, height);
        this.addChild(gap);
        return gap;
    }

    /**
     * Adds a spring that takes an equal share of the spare width, so that the children between
     * springs spread evenly across the row.
     */
    public Spacer endRow() {
        final Spacer spring = new Spacer(0.0f, 0.0f, 1.0f, 0.0f);
        this.addChild(spring);
        return spring;
    }

    /**
     * A gap of zero width with the given height.
     */
    public Gap addVerticalSpacer(final float height) {
        return this.addGap(0.0f, height);
    }

    /**
     * A gap of zero height with the given width.
     */
    public Gap addHorizontalSpacer(final float width) {
        return this.addGap(width, 0.0f);
    }

    /**
     * Returns the nearest ancestor that is a ScrollViewport, excluding this widget; the loop ends
     * once result is set.
     */
    public ScrollViewport findParentOfType() {
        Widget current = this.parent;
        ScrollViewport result = null;
        while (current != null && result == null) {
            if (current instanceof ScrollViewport) {
                result = (ScrollViewport) current;
                continue;
            }
            current = current.getParent();
        }
        return result;
    }

    public final Widget getParent() {
        return this.parent;
    }

    /**
     * Subtracts each non-zero adjustment from the size and zeroes it, then does the same for every
     * descendant.
     */
    public void undoAdjustments() {
        if (this.adjustmentW != 0.0f) {
            this.setWidthInternal(this.widthProperty.getFloatValue() - this.adjustmentW);
            this.adjustmentW = 0.0f;
        }
        if (this.adjustmentH != 0.0f) {
            this.setHeightInternal(this.heightProperty.getFloatValue() - this.adjustmentH);
            this.adjustmentH = 0.0f;
        }
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            this.getChild(i).undoAdjustments();
        }
    }

    public void undoAdjustmentsIfNeeded() {
        if (!this.layout.isValid()) {
            this.undoAdjustments();
        }
    }

    /**
     * Zeroes the size and adjustment of each unlocked FROM_CHILDREN axis throughout the subtree,
     * so the next layout grows those widgets again from their content.
     */
    public void resetSizeFromChildren() {
        if (this.policyWidth == SizeRule.FROM_CHILDREN && this.isWidthUnlocked()) {
            this.adjustmentW = 0.0f;
            this.widthProperty.setFloat(0.0f);
        }
        if (this.policyHeight == SizeRule.FROM_CHILDREN && this.isHeightUnlocked()) {
            this.adjustmentH = 0.0f;
            this.heightProperty.setFloat(0.0f);
        }
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            this.getChild(i).resetSizeFromChildren();
        }
    }

    /**
     * Created on first use; drawSelf calls it only for roots, once before and once after the
     * contents.
     */
    public ChildOverlay getChildOverlay() {
        if (this.childOverlay == null) {
            this.childOverlay = new ChildOverlay(this);
        }
        return this.childOverlay;
    }

    public LayoutBase getLayout() {
        return this.layout;
    }

    /**
     * Height minus top and bottom padding; this can be negative when the padding is larger than
     * the height.
     */
    public final float getInnerHeight() {
        final Margin padding = this.padding;
        return this.heightProperty.getFloat() - padding.top - padding.bottom;
    }

    public final float getInnerWidth() {
        final Margin padding = this.padding;
        return this.widthProperty.getFloat() - padding.left - padding.right;
    }

    public final float getAdjustedWidth() {
        return this.widthProperty.getFloat() - this.adjustmentW;
    }

    /**
     * Does nothing when there is no parent.
     */
    public void removeFromParent() {
        final Widget parent = this.parent;
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    /**
     * Same as removeFromParent.
     */
    public void remove() {
        this.removeFromParent();
    }

    /**
     * Same as addChild.
     */
    public Widget add(final Widget widget) {
        return this.addChild(widget);
    }

    /**
     * Same as detachAllChildren.
     */
    public void clearChildren() {
        this.detachAllChildren();
    }

    /**
     * Same as detachAllChildren.
     */
    public void removeAllChildren() {
        this.detachAllChildren();
    }

    /**
     * Places this widget at x, y with the given size.
     */
    public void setBounds(final float x, final float y, final float width, final float height) {
        this.setPosition(x, y);
        this.setSizeInternal(width, height);
    }

    /**
     * Same as setSizeInternal.
     */
    public void setSize(final float width, final float height) {
        this.setSizeInternal(width, height);
    }

    public float getWidth() {
        return this.widthProperty.getFloat();
    }

    public float getHeight() {
        return this.heightProperty.getFloat();
    }

    /**
     * Same as addVerticalSpacer.
     */
    public Gap addSpace(final float height) {
        return this.addVerticalSpacer(height);
    }

    public void setVisible(final boolean visible) {
        this.visibleProperty.setBoolean(visible);
    }

    /**
     * Sizes this widget to its content now; same as relayoutNow.
     */
    public void pack() {
        this.relayoutNow();
    }

    /**
     * Invalidates this widget's layout and every ancestor's, so the next pass lays them out again.
     */
    public void invalidateLayout() {
        // Invalidates this widget's own layout first, then walks upward through
        // invalidateAncestorLayout.
        this.layout.invalidate();
        this.invalidateAncestorLayout();
    }

    protected void onFrameUpdate(final int n) {
    }

    public Widget(final SizeRule policyWidth, final SizeRule policyHeight, final boolean offsetEnabled) {
        this(null, policyWidth, policyHeight, offsetEnabled);
    }

    public Widget(final LayoutBase layout) {
        this(layout, SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN, true);
    }

    /**
     * A null layout becomes a DefaultLayout here, so the methods that read layout never see null.
     */
    public Widget(final LayoutBase layout, final SizeRule policyWidth, final SizeRule policyHeight, final boolean offsetEnabled) {
        this.layout = layout == null ? new DefaultLayout() : layout;
        this.offsetEnabled = offsetEnabled;
        this.policyWidth = policyWidth;
        this.policyHeight = policyHeight;
    }
}
