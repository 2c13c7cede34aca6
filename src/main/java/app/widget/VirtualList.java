/*
 * Renders a ListModel as a vertical stack of rows and creates item widgets only for rows inside
 * the current clip. applyLayout measures rows through the subclass's obtainItemSprite and stores
 * per-row heights in itemHeights, parallel to itemOrder, which maps each row to its model index.
 * drawSelf walks those heights to find the visible row range, keeps sprites for those rows and
 * recycles the rest into a pool for reuse. Selection lives in the model, while the focused row
 * comes from the scene's focused widget. Scrolling goes through the enclosing ScrollViewport and
 * is deferred to a post-update task when the viewport cannot be measured yet.
 */
package app.widget;

import anim.Margin;
import anim.NinePatchLayout;
import anim.Rect2;
import app.binding.Event;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.render.AppInstance;
import app.render.Graphics;
import app.util2.FloatStack;
import app.util2.CharMap;
import app.util2.KeySet;
import game.scene.Scene;
import game.scene.SceneManager;
import java.util.ArrayList;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.TableActor;
import ui.widget.Widget;

public abstract class VirtualList extends OverlayPanel {

	/**
	 * Sprites bound to rows, keyed by model index rather than row; pendingLayout decides which
	 * ones survive a recycle pass.
	 */
	private CharMap<Widget> visibleSprites = new CharMap<Widget>(64);
	/**
	 * Detached sprites waiting for reuse; bindVisibleSprite takes them from the end.
	 */
	private ArrayList<Widget> recycledSprites = new ArrayList<Widget>(8);

	/**
	 * Height of each row, indexed by row and kept parallel to itemOrder.
	 */
	private FloatStack itemHeights;
	/**
	 * Model indexes of the rows kept after filtering, in model order.
	 */
	private KeySet itemOrder;

	private ListModel model;
	private Alignment alignment = Alignment.MIN;
	private boolean wrapItems;
	private float itemSpacing;
	private Filter itemFilter;
	private boolean forceSelect;
	private boolean autoSelectFirst;
	private EnsureVisibleTask pendingVisibleTask;

	private ArrayList<ModelListener<ListModel>> listeners = new ArrayList<ModelListener<ListModel>>(4);
	private boolean autoScrollToSelection = true;
	/**
	 * Holds the inner width at the last rebuild; a different inner width makes the layout stale.
	 */
	private float lastLayoutHeight;
	private boolean layoutDirty;
	private IndicatorSprite indicator;
	private boolean layoutInProgress;
	/**
	 * Row range of the last draw, first inclusive and end exclusive; applyLayout reads it to pick
	 * a fallback selection.
	 */
	private int firstVisibleIndex;
	private int endVisibleIndex;
	/**
	 * Read once when the list is built; openLink always opens this value.
	 */
	private final String defaultLink = BaseUiFactory.getInstance().defaultLink;
	/** Whether the selected row gets {@link #itemBackground} behind it. */
	private boolean itemBackgroundEnabled;
	private NinePatchLayout itemBackground;
	/** Whether row changes animate; rows are never animated here, so the flag is only kept. */
	private boolean animated = true;

	public VirtualList() {
		policyWidth = SizeRule.FROM_ITSELF;
		layoutWeightX = 1.0F;
		policyHeight = SizeRule.FROM_ITSELF;
		layoutWeightY = 0.0F;
		layoutFlags &= ~4;
		active = false;
		itemHeights = new FloatStack(256);
		itemOrder = new KeySet(256);
	}

	/**
	 * True when the inner width differs from the one the rows were last measured at.
	 */
	private boolean isLayoutStale() {
		return lastLayoutHeight != getInnerWidth();
	}

	private boolean applyLayout() {
		// Nothing is done unless a rebuild was requested or the inner width changed.
		if (!layoutDirty && lastLayoutHeight == getInnerWidth()) {
			return false;
		}
		// Rebuilds only with a model and either a positive width or a width taken from the rows;
		// otherwise the layout is only invalidated.
		if (model != null && (policyWidth == SizeRule.FROM_CHILDREN || !(widthProperty.get() <= 0))) {
			layoutDirty = false;
			lastLayoutHeight = getInnerWidth();
			// Every visible sprite goes back to the pool, because row indexes may shift.
			resetLayout();
			itemHeights.clear();
			itemOrder.clear();
			itemHeights.ensureCapacity(model.size());
			itemOrder.reserve(model.size());
			float height = getPadding().getVertical();
			int selectedIndex = model.getSelectedIndex();
			enabledProperty.reset();
			layoutInProgress = true;
			boolean ok = false;
			float w2max = 0;
			int cnt = model.size();
			Widget prev = null;
			float w = 0;
			float h = 0;
			for (int i = 0; i < cnt; i++) {
				Object data = model.get(i);
				boolean selected = selectedIndex == i;
				// Items the filter accepts are skipped and get no entry in itemOrder or
				// itemHeights.
				if (itemFilter != null && itemFilter.accepts(data)) {
					continue;
				}
				// with wrapItems set, only the first item is measured and its size is reused
				if (!ok) {
					// The last measuring sprite is offered back for reuse, then detached again
					// once its size is read.
					prev = obtainItemSprite(prev, i, data);
					bindSpriteData(prev, i, data);
					addChild(prev);
					prev.setPosition(0, 0);
					prev.getChildOverlay().setSelected(selected)
							.setFocused(selected);
					if (prev.needsLayoutUpdate()) {
						prev.validateLayout();
					}
					float y = prev.isOffsetRelative() ? prev.yProperty.get() : prev.getViewY();
					// Measurement assumes each row starts at y 0, so a renderer that moves itself
					// is rejected.
					if (y != 0) {
						throw new RuntimeException("ListSprite renderer must not move its Y position during applyLayout() yBefore:" + 0.0F + ", yAfterPrepare:" + y);
					}
					w = prev.widthProperty.get();
					h = prev.heightProperty.get();
					removeChild(prev);
					ok = wrapItems;
				}
				itemOrder.add(i);
				itemHeights.push(h);
				// Example: vertical padding 10 and three rows of 20 give a height of 70.
				height += h;
				w2max = Math.max(w2max, w);
			}
			if (policyWidth == SizeRule.FROM_CHILDREN) {
				widthProperty.set(w2max);
			}
			if (policyHeight == SizeRule.FROM_CHILDREN || policyHeight == SizeRule.FROM_ITSELF) {
				if (heightProperty.get() != height) {
					// itemSpacing is added once at the bottom: 70 with a spacing of 5 becomes 75,
					// and the ancestors are asked to lay out again.
					heightProperty.set(height + itemSpacing);
					invalidateAncestorLayout();
				}
			}
			int selectedRow;
			// Fallback from the last draw: 0 when it started at the top, its last row when the
			// range is valid, otherwise -1. Before any draw, firstVisibleIndex is 0.
			if (firstVisibleIndex == 0) {
				selectedRow = 0;
			} else if (firstVisibleIndex >= endVisibleIndex || endVisibleIndex <= 0 || endVisibleIndex > itemOrder.size()) {
				selectedRow = -1;
			} else {
				selectedRow = endVisibleIndex - 1;
			}

			// A selection with no row, including -1, is cleared in the model, and the local value
			// falls back to a row number.
			if (!itemOrder.contains(selectedIndex)) {
				model.setSelectedIndex(-1);
				selectedIndex = selectedRow;
			} else if (selectedRow == -1) {
				selectedIndex = selectedRow;
			}
			// Neither -1 nor 0 is scrolled to here.
			if (autoScrollToSelection && selectedIndex > 0) {
				ensureIndexVisible2(selectedIndex);
			}
			layoutInProgress = false;
			return true;
		} else {
			getLayout().invalidate();
			return false;
		}
	}

	private void recycleInvisibleSprites() {
		int count = visibleSprites.size();
		int[] values = visibleSprites.keys();
		for (int keyIndex = 0; keyIndex < count; keyIndex++) {
			int key = values[keyIndex];
			Widget item = visibleSprites.get(key);
			// Only sprites that were not marked again since markAllSpritesUnused are recycled.
			if (!item.pendingLayout) {
				visibleSprites.remove(key);
				recycleSprite(item);
			}
		}
	}

	private void drawIndicator(Graphics g, float x, float y) {
		ScrollViewport view = findParentOfType();
		if (indicator == null || view == null) {
			return;
		}
		indicator.widthProperty.set(getParent().widthProperty.get());
		float scale = AppInstance.getInstance().getDisplay().getPhysicalToLogicalScaleFactor();
		// When the physical-to-logical factor is above 1, the indicator is lifted by that factor;
		// otherwise there is no offset.
		float yOffset = scale > 1 ? scale : 0;
		float iy = y + view.getScrollY();
		g.saveClip();
		g.setClip(x, iy - yOffset, indicator.widthProperty.getCurrent(), indicator.heightProperty.getCurrent());
		indicator.drawWithEffects(g, x, iy - yOffset);
		g.pushClip();
	}

	/**
	 * Linear search by identity of the bound data; for repeated objects the first matching index
	 * wins.
	 */
	private int indexOfSprite(Widget item) {
		for (int i = 0; i < model.size(); i++) {
			if (model.get(i) == item.userData) {
				return i;
			}
		}
		return -1;
	}

	private Widget findFocusedSprite(Widget item) {
		// Walks up to the nearest ancestor flagged isRoot, which bindSpriteData sets on item
		// sprites; returns null if there is none.
		while (item != null && !item.isRoot) {
			item = item.getParent();
		}
		return item;
	}

	/**
	 * Maps the scene's focused widget to a row through its item sprite. Returns -1 when there
	 * is no such widget or its item sprite is not a direct child of this list.
	 */
	private int findSelectedRow() {
		int selectedRow = -1;
		Scene scene = getScene();
		if (scene != null) {
			Widget dump = scene.getFocusedNode();
			if (dump != null) {
				Widget item = findFocusedSprite(dump);
				if (item != null && item.getParent() == this) {
					int sortIndex = indexOfSprite(item);
					// itemOrder.indexOf turns the model index back into a row position.
					selectedRow = itemOrder.indexOf(sortIndex);
				}
			}
		}
		return selectedRow;
	}

	private Rect2 computeItemBounds(int itemIndex) {
		Rect2 itemRect = new Rect2();
		// Clamps to the last model index; an empty model gives -1 and an empty rect.
		itemIndex = Math.min(itemIndex, model.size() - 1);
		if (itemIndex == -1) {
			return itemRect;
		}
		fillAbsoluteRect(itemRect);
		itemRect.width = widthProperty.get();
		int count = itemOrder.size();
		// Adds up the heights of earlier rows, without padding. Example: heights 20, 30 and 40 for
		// items 0 to 2 with target 2 give a top offset of 50 and a height of 40. A filtered-out
		// target stops at the next larger item.
		for (int i = 0; i < count; i++) {
			int rowItemIndex = itemOrder.get(i);
			itemRect.height = itemHeights.get(i);
			if (rowItemIndex >= itemIndex) {
				break;
			}
			itemRect.top += itemRect.height;
		}
		return itemRect;
	}

	/**
	 * Binds one visible row, trying its current sprite first, then a pooled one, then a new one
	 * from obtainItemSprite.
	 */
	private Widget bindVisibleSprite(float itemX, float itemY, int sortIndex, boolean selected, boolean selectedRow) {
		Object data = model.get(sortIndex);
		Widget item = visibleSprites.get(sortIndex);
		if (item != null) {
			Widget item2 = obtainItemSprite(item, sortIndex, data);
			bindSpriteData(item2, sortIndex, data);
			// The subclass may return a different widget for this data; the old one then goes to
			// the pool.
			if (item != item2) {
				recycleSprite(item);
				visibleSprites.put(sortIndex, item2);
			}
			item = item2;
		} else {
			if (recycledSprites.size() > 0) {
				Widget recd = recycledSprites.remove(recycledSprites.size() - 1);
				item = recd;
				item = obtainItemSprite(item, sortIndex, data);
				bindSpriteData(item, sortIndex, data);
			} else {
				item = obtainItemSprite(null, sortIndex, data);
				bindSpriteData(item, sortIndex, data);
			}
			visibleSprites.put(sortIndex, item);
		}
		if (item.getParent() != this) {
			addChild(item);
		}
		// Marks the sprite as in use so the next recycle pass keeps it.
		item.pendingLayout = true;
		item.setPosition(itemX, itemY);
		// Attached only while the overlay has no active child, so each sprite gets at most one
		// background.
		if (itemBackgroundEnabled && itemBackground != null && item.getChildOverlay().activeChild == null) {
			item.getChildOverlay().activeChild = new TableActor(itemBackground);
		}
		// selected follows the model's selection, and focused marks the row that holds scene
		// focus.
		item.getChildOverlay().setSelected(selected)
				.setFocused(selectedRow);
		if (item.needsLayoutUpdate()) {
			item.validateLayout();
		}
		return item;
	}

	private void markAllSpritesUnused() {
		for (Widget item : visibleSprites.values()) {
			item.pendingLayout = false;
		}
	}

	private void bindSpriteData(Widget item, int sortIndex, Object data) {
		// isRoot lets findFocusedSprite stop at this sprite when it walks up from a focused child.
		item.isRoot = true;
		item.setReady(true);
		// Layout runs again only when the data object or index changes; a recycled sprite has null
		// userData, so any non-null data counts as a change.
		boolean changed = item.userData != data || item.sortIndex != sortIndex;
		item.dataChanged = changed;
		if (changed) {
			item.userData = data;
			item.sortIndex = sortIndex;
			item.layoutIfNeeded();
		}
	}

	private void scheduleEnsureVisible(int selectedIndex, ScrollViewport view) {
		Scene scene = view.getScene();
		// One task is reused, so only the latest index stays pending.
		if (pendingVisibleTask == null) {
			pendingVisibleTask = new EnsureVisibleTask();
		}
		// Queued only while the scene is visible or blocking input; otherwise a queued copy is
		// removed.
		if (scene != null && (scene.isVisible() || scene.isInputBlocked())) {
			pendingVisibleTask.index = selectedIndex;
			SceneManager.addPostUpdateTask(pendingVisibleTask);
		} else {
			SceneManager.removeFrameTask(pendingVisibleTask);
		}
	}

	private void resetLayout() {
		// Clearing every mark first makes the recycle pass return all visible sprites to the pool.
		markAllSpritesUnused();
		recycleInvisibleSprites();
	}

	private void recycleSprite(Widget item) {
		removeChild(item);
		recycledSprites.add(item);
		// While pooled, the sprite is kept in the scene's overlay if the list is in a scene.
		Scene scene = getScene();
		if (scene != null) {
			scene.addOverlayNode(item);
		}
		item.onRecycle();
		item.setLoaded(false);
		item.userData = null;
		item.layoutIfNeeded();
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setAutoScrollToSelection(boolean autoScrollToSelection) {
		this.autoScrollToSelection = autoScrollToSelection;
	}

	/**
	 * A size taken from the parent is applied first, as Widget.validateLayout does. Rows are rebuilt
	 * only when the list has an explicit size and is either dirty or invalid. The layout is marked
	 * valid only after a real rebuild.
	 */
	@Override
	public void validateLayout() {
		if (getLayout().fixedWidth) {
			return;
		}
		applyPolicyToSize();
		// A change of width alone invalidates the layout, which forces a rebuild below once the
		// size is explicit.
		if (isLayoutStale()) {
			getLayout().invalidate();
		}
		if (!LayoutBase.hasExplicitSize(this)) {
			return;
		}
		if (layoutDirty || !getLayout().isValid()) {
			if (applyLayout()) {
				getLayout().validate();
			}
		}
	}

	@Override
	public final void setLayout(LayoutBase layout) {
		// The list lays out its own rows, so any other layout is refused.
		throw new RuntimeException();
	}

	@Override
	public void onRemovedFromScene() {
		resetLayout();
		// After every sprite is recycled, the pool is emptied as well.
		recycledSprites.clear();
		super.onRemovedFromScene();
	}

	public void addModelListener(ModelListener<ListModel> listener) {
		// Listeners equal to one already added are ignored.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void drawSelf(Graphics g, float x, float y) {
		Widget overlay = getMainOverlay();
		if (overlay != null) {
			overlay.drawWithEffects(g, x, y);
		}
		if (model == null) {
			return;
		}

		Margin padding = getPadding();
		float paddingLeft = padding.left;
		float paddingTop = padding.top;
		float clipY = g.getClipY();
		float clipY2 = clipY + g.getClipHeight();
		float w = getInnerWidth();
		// selectedIndex is a model index, while selectedRow is the row position of the focus.
		int selectedIndex = model.getSelectedIndex();
		int selectedRow = findSelectedRow();


		float ix;
		float iy = paddingTop;
		markAllSpritesUnused();
		float firstIy = iy;
		// MAX_VALUE means no row has been found yet; if no row meets the clip, both later loops
		// run zero times and every sprite is recycled.
		firstVisibleIndex = Integer.MAX_VALUE;
		endVisibleIndex = itemOrder.size();
		for (int row = 0; row < endVisibleIndex; row++) {
			float itemY = y + iy;
			float h = itemHeights.get(row);
			// A row is visible when it overlaps the clip span. Example: clip 0 to 100, y 0, no
			// padding, rows of 40: the rows start at 0, 40 and 80, the fourth at 120 ends the
			// scan, and rows 0 to 2 are drawn.
			if (clipY < itemY + h && itemY < clipY2 && firstVisibleIndex == Integer.MAX_VALUE) {
				firstVisibleIndex = row;
				firstIy = iy;
			}
			if (itemY > clipY2) {
				endVisibleIndex = row;
				break;
			}
			iy += h;
		}
		ix = paddingLeft;
		iy = firstIy;

		// Sprites of rows still on screen are marked before recycling, so they are rebound in
		// place instead of being pooled.
		for (int row = firstVisibleIndex; row < endVisibleIndex; row++) {
			int sortIndex = itemOrder.get(row);
			Widget visible = visibleSprites.get(sortIndex);
			if (visible != null) {
				visible.pendingLayout = true;
			}
		}
		recycleInvisibleSprites();

		for (int row = firstVisibleIndex; row < endVisibleIndex; row++) {
			float h = itemHeights.get(row);
			int sortIndex = itemOrder.get(row);
			Widget item = bindVisibleSprite(ix, iy, sortIndex, selectedIndex == sortIndex, selectedRow == row);
			float itemW = item.widthProperty.get();
			// The spare width, w minus the item's width, is placed according to alignment.
			float dx = alignment.scaleToAnchor(w - itemW);
			item.drawWithEffects(g, x + dx, y);
			iy += h;
		}
		drawIndicator(g, x, y);
	}

	public void ensureIndexVisible2(int itemIndex) {
		scrollToIndex(itemIndex, false);
	}

	/**
	 * If the bounds or the viewport cannot be measured yet, the scroll is retried in a post-update
	 * task.
	 */
	public void scrollToIndex(int itemIndex, boolean immediate) {
		ScrollViewport view = findParentOfType();
		if (view == null) {
			return;
		}
		Rect2 itemRect = computeItemBounds(itemIndex);
		if (itemRect.isEmpty() || !view.hasPositiveSize() || !view.getLayout().isValid()) {
			scheduleEnsureVisible(itemIndex, view);
			return;
		}
		Rect2 rect2 = new Rect2();
		view.fillAbsoluteRect(rect2);
		if (!rect2.containsRect(itemRect)) {
			// Bounds become relative to the viewport and are shifted down by itemSpacing before
			// the viewport scrolls to them.
			itemRect.left = itemRect.left - rect2.left;
			itemRect.top = itemRect.top - rect2.top + itemSpacing;
			view.handleEdgeScroll(itemRect, immediate);
		}
	}

	public void refreshLayout() {
		// Marking dirty forces a rebuild even at the same width; listeners and auto-select run
		// only when the rebuild actually happened.
		layoutDirty = true;
		if (applyLayout()) {
			for (ModelListener<ListModel> listener : listeners) {
				listener.onModelChanged(model);
			}
			if (autoSelectFirst) {
				if (model.getSelectedIndex() == -1) {
					selectFirstItem();
				}
			}
		}
	}

	@Override
	public boolean onActivate() {
		int selectedRow = findSelectedRow();
		if (selectedRow >= 0 && selectedRow < itemOrder.size()) {
			int selectedIndex = itemOrder.get(selectedRow);
			if (forceSelect || model.getSelectedIndex() != selectedIndex) {
				// With forceSelect, activating the already selected row clears the selection and
				// then sets it again.
				if (forceSelect && model.getSelectedIndex() == selectedIndex) {
					model.setSelectedIndex(-1);
				}
				model.setSelectedIndex(selectedIndex);
				openLink();
			}
			// Activation is consumed whenever a listed row is focused, even if the selection did
			// not change.
			return true;
		}
		return false;
	}

	/**
	 * Supplies the widget for a model item; item is a previous or pooled sprite, or null. The
	 * returned widget must keep its Y at 0 while applyLayout measures it.
	 */
	public abstract Widget obtainItemSprite(Widget item, int index, Object data);

	public ListModel getModel() {
		return model;
	}


	@Override
	public void onPropertyChanged(Event property) {
		super.onPropertyChanged(property);
		if (property == alphaProperty) {
			setAlphaRecursive(alphaProperty.getInt());
		}
	}

	public int getItemCount() {
		return itemOrder.size();
	}

	public boolean isLayoutInProgress() {
		return layoutInProgress;
	}

	public boolean isLastItemVisible() {
		// Returns true when the last row has no bounds or there is no viewport; otherwise it tests
		// for overlap in absolute coordinates.
		Rect2 lastItemBounds = computeItemBounds(model.size() - 1);
		if (lastItemBounds.isEmpty()) {
			return true;
		}
		ScrollViewport view = findParentOfType();
		if (view == null) {
			return true;
		}
		Rect2 viewPortBounds = new Rect2();
		view.fillAbsoluteRect(viewPortBounds);
		return viewPortBounds.overlaps(lastItemBounds);
	}

	public boolean isForceSelect() {
		return forceSelect;
	}

	public void openLink() {
		BaseUiFactory.getInstance().openUrl(defaultLink);
	}

	public void selectFirstItem() {
		if (model == null) {
			return;
		}
		// Uses the first row, which may come after filtered items; -1 when there are no rows.
		int selectedIndex = itemOrder.isEmpty() ? -1 : itemOrder.get(0);
		model.setSelectedIndex(selectedIndex);
	}

	public void setAutoSelectFirst(boolean autoSelectFirst) {
		this.autoSelectFirst = autoSelectFirst;
	}

	public void setItemSpacing(float itemSpacing) {
		this.itemSpacing = itemSpacing;
	}

	public void setItemFilter(Filter itemFilter) {
		this.itemFilter = itemFilter;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public void setModel(ListModel model) {
		ListModel oldModel = this.model;
		// Setting the same model does nothing; with a null model the rebuild only invalidates the
		// layout.
		if (oldModel != model) {
			if (oldModel != null) {
				oldModel.detach();
			}
			this.model = model;
			refreshLayout();
		}
	}

	public void setWrapItems(boolean wrapItems) {
		this.wrapItems = wrapItems;
	}

	public void setForceSelect(boolean forceSelect) {
		this.forceSelect = forceSelect;
	}

	public void setIndicatorModel(NinePatchLayout indicator) {
		// Each call wraps the nine-patch in a new sprite that replaces the previous one.
		this.indicator = new IndicatorSprite(indicator);
	}

	private class IndicatorSprite extends TableActor {
		public IndicatorSprite(NinePatchLayout indicator) {
			super(indicator);
		}
	}

	private class EnsureVisibleTask implements Runnable {

		/**
		 * Read only when the task runs, so a later schedule overrides an earlier index.
		 */
		public int index;

		@Override
		public void run() {
			ensureIndexVisible2(index);
		}

		@Override
		public String toString() {
			return "ensureIndexVisible(" + index + "/" + (model != null ? (model.size() + "") : "?") + "):" + super.toString();
		}
	}


	public void setItemBackgroundEnabled(boolean enabled) {
		itemBackgroundEnabled = enabled;
	}

	/** The nine-patch drawn behind the selected row while item backgrounds are enabled. */
	public void setItemBackground(NinePatchLayout background) {
		itemBackground = background;
	}
}
