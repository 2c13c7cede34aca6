/*
 * Defines a scene: a root widget tree plus the state and lifecycle that SceneManager drives
 * through load, show, tick, render, hide and unload. load and unload flip the loaded flag and run
 * the creation or teardown hooks, while show and hide flip visibleFlag. setLoaded and setVisible
 * throw when a visible scene would be unloaded or an unloaded one shown, so hide must come before
 * unload and load before show. Each tick advances the root tree, timers, overlay, toasts and focus
 * keys by time scaled with timeScale. Scenes can nest through setParent, and unloading a parent
 * asks SceneManager to remove its child scenes.
 */
package game.scene;

import com.badlogic.gdx.Gdx;

import app.binding.BooleanProperty;
import app.binding.FloatProperty;
import app.command.CommandListener;
import app.layout.Orientation;
import app.layout.SizeRule;
import app.pointer.PointerInputEvent;
import app.pointer.PointerKeyManager;
import app.render.AppInstance;
import app.render.GameApplication;
import app.render.Graphics;
import app.timeline.TrackGroup;
import app.util2.KeySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import ads.AdsHandler;

import app.input.ClickListener;
import app.input.InputListener;
import app.input.InputHandler;

import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.Direction;
import ui.widget.DragController;
import ui.widget.TintedActor;
import ui.widget.Widget;

import calnenix.game.ui.Toast;

public class Scene 
{

	/**
	 * A scene implementing this is added to SceneManager's broadcast listeners at the end of load
	 * and removed at the start of unload.
	 */
	public static interface BroadcastListener {
		void onBroadcast(BroadcastEvent event);
	}

	/**
	 * params is the shared immutable empty map, so putting into it throws
	 * UnsupportedOperationException; consumed starts false and is the only field that can change
	 * after construction.
	 */
	public static class BroadcastEvent {
		
		public final BroadcastType type;
		public final Object target;
		public final Map<String, Object> params;
		public boolean consumed;
		
		public BroadcastEvent(BroadcastType type, Object target) {
			this.type = type;
			this.target = target;
			this.params = Collections.EMPTY_MAP;
		}
		
		@Override
		public String toString() {
			return "BroadcastEvent{type="+type+", target="+target+", params="+params+", consumed="+consumed+'}';
		}

		public static enum BroadcastType {
			CHANGE_TAB,
			GOOGLE_REWARDED_VIDEO_NOT_AVAILABLE,
			FACEBOOK_REWARDED_VIDEO_NOT_AVAILABLE,
			GOOGLE_REWARDED_VIDEO_DOWNLOADED,
			FACEBOOK_REWARDED_VIDEO_DOWNLOADED,
			IRON_SOURCE_REWARDED_VIDEO_DOWNLOADED,
			APP_LOVIN_REWARDED_VIDEO_DOWNLOADED
		} 
		
	}

	/**
	 * Copied into layoutEnabled by the constructor, so changing it affects only scenes created
	 * afterwards.
	 */
	public static boolean defaultLayoutEnabled = true;

	/**
	 * Shared by every scene: each one updates it in updateOverlay and draws it in render.
	 */
	private static Widget overlay;
	/**
	 * Incremented once per construction to give sceneId, so the first scene gets 1.
	 */
	private static int sceneCount;

    /**
     * Run by unload after the teardown, before onCloseAction and onDismiss; each of the three may
     * be null.
     */
    public Runnable onUnload;
	/** Run, like onUnload, when the scene is unloaded (closed). */
	public Runnable onCloseAction;
	public Runnable onDismiss;
	/**
	 * Created by the first addToast; its iterators tolerate the removals made while iterating in
	 * collectVisibleToasts and addToast.
	 */
	private ConcurrentLinkedQueue<Toast> toasts;
	/**
	 * Drawn after the root layer in render; created lazily and kept free of duplicates by
	 * addExtraNode.
	 */
	private List<Widget> extraNodes;

	private Scene parentScene;
	private long loadTime;
	private boolean layersInitializing;
	private boolean layoutInProgress;
	/**
	 * Parallel lists: entry i of pressNodes goes with point i of pressPoints, and likewise for
	 * drag and release; they are filled by the add…Event methods and emptied after being drawn in
	 * debug mode.
	 */
	private ArrayList<Widget> pressNodes;
	private Scene.Path pressPoints;
	private ArrayList<Widget> dragNodes;
	private Scene.Path dragPoints;
	private ArrayList<Widget> releaseNodes;
	private Scene.Path releasePoints;
	private boolean loaded;
	/**
	 * Invoked in updateOverlay when key 8 is typed and backKeyEnabled is true.
	 */
	private ClickListener backKeyHandler;
	/**
	 * Counts ticks since load; it is 1 during the first tick and is reset to 0 by unload.
	 */
	protected int updateCount;
	/**
	 * Unscaled milliseconds since the last show; timeScale does not affect it.
	 */
	protected long elapsedTime;
	private TintedActor extraLayer;
	/**
	 * Updated after the toasts and drawn above everything else in render.
	 */
	public Widget frontNode;
	private boolean addLocked;
	private boolean inputBlocked;
	private boolean focusable = true;
	private boolean unloading;
	protected int drawCount;
	private InputHandler eventDispatcher;
	public final BooleanProperty visibleFlag = new BooleanProperty("sceneVisible");
	public final PointerKeyManager animations = new PointerKeyManager();
	private final ArrayList<SceneListener> listeners = new ArrayList(0);
	/**
	 * Passed as the first argument of each logEvent made by sendTracking.
	 */
	private String networkStatus = "OFFLINE";
	private boolean backKeyEnabled = true;
	private final ArrayList<TrackGroup> timers = new ArrayList(0);
	/**
	 * Gates verifyHidden.
	 */
	private boolean checkHidden = true;
	/**
	 * Root of the scene's widget tree; its children are the layers added by addLayer and
	 * addToLayer, and layoutScene sizes it to the screen.
	 */
	private final Widget rootLayer = new Widget(){

		@Override
		public Scene getScene() {
			return Scene.this;
		}
	};
	/**
	 * Holds the shared empty list until the first child arrives, so scenes without children
	 * allocate nothing; addChildScene and removeChildScene test for it by identity.
	 */
	private List<Scene> childScenes = Collections.EMPTY_LIST;
	/**
	 * Factor applied to the milliseconds passed on in tick; for example 0.5 turns a 16 ms step
	 * into 8.
	 */
	public float timeScale = 1.0F;
	/**
	 * Orientation at the last layout; NONE before the first layout and after unload.
	 */
	private Orientation state = Orientation.NONE;
	public final int sceneId = ++sceneCount;
	/**
	 * Set from the screen size by updateScreenSize, with the half properties at half the value;
	 * all four are reset during teardown.
	 */
	public final FloatProperty dynamicWidth;
	public final FloatProperty dynamicHeight;
	public final FloatProperty dynamicHalfWidth;
	public final FloatProperty dynamicHalfHeight;
	/**
	 * When false, GameApplication skips pointer and key processing for this scene but still
	 * updates the stage.
	 */
	protected boolean tickEnabled;
	/**
	 * Consulted only by updateChain; show and invalidateLayout lay out regardless.
	 */
	private boolean layoutEnabled;
	/**
	 * Tracks the focused widget under the root layer for key navigation and layout.
	 */
	private final FocusController inputHandler;

	public Scene() {
		super();
		SceneManager.getInstance().logTransition(this, "NEW");
		this.dynamicWidth = new FloatProperty("dynamicWidth");
		this.dynamicHeight = new FloatProperty("dynamicHeight");
		this.dynamicHalfWidth = new FloatProperty("dynamicHalfWidth");
		this.dynamicHalfHeight = new FloatProperty("dynamicHalfHeight");
		this.tickEnabled = true;
		this.rootLayer.setSceneName(Widget.getObjectClassName(this));
		this.rootLayer.setDebugTag("Root");
		SizeRule fromItself = SizeRule.FROM_ITSELF;
		this.rootLayer.policyWidth = fromItself;
		this.rootLayer.policyHeight = fromItself;
		this.layoutEnabled = defaultLayoutEnabled;
		this.inputHandler = new FocusController(this, this.rootLayer);
	}

	/**
	 * Called around each tick and when rendering a hidden scene; validates the root layout while
	 * checkHidden is true.
	 */
	private void verifyHidden() {
		if (this.checkHidden) {
			int validCount = Widget.layoutPassCount;
			this.rootLayer.validateLayout();
			boolean debugMode = SceneManager.debugMode;
		}
	}

	private void removeChildScene(Scene child) {
		List<Scene> children = this.childScenes;
		if (children != Collections.EMPTY_LIST) {
			children.remove(child);
		}
	}

	/**
	 * @return The list of toasts that should remain visible on the current scene.
	 */
	private List<Toast> collectVisibleToasts() {
		// Returns null until a toast has ever been added, and callers check for that.
		if (this.toasts == null) {
			return null;
		}
		ArrayList toVisible = new ArrayList();
		ArrayList toRemove = new ArrayList();
		Iterator<Toast> iterator = toasts.iterator();
		while (iterator.hasNext()) {
			Toast toast = iterator.next();
			if (toast != null) {
				// A finished toast gets finish() and leaves the queue here, so later calls no
				// longer return it.
				if (toast.isFinished()) {
					toast.finish();
					toasts.remove(toast);
				} else {
					toVisible.add(toast);
				}
			}

		}
		return toVisible;
	}

	/**
	 * Static, so the overlay applies to every scene at once.
	 */
	public static void setOverlay(Widget overlay) {
		Scene.overlay = overlay;
	}

	/**
	 * The flag is set and logged before the check; unloading is allowed only after the scene was
	 * hidden.
	 */
	private void setLoaded(boolean loaded) {
		this.loaded = loaded;
		SceneManager.getInstance().logTransition(this, loaded ? "LOAD" : "UNLOAD");
		if (this.isVisible() && !loaded) {
			throw new RuntimeException("Forbidden to unload a visible scene");
		}
	}

	/**
	 * Showing requires load() to have run first.
	 */
	private void setVisible(boolean visible) {
		this.visibleFlag.setBoolean(visible);
		SceneManager.getInstance().logTransition(this, visible ? "SHOW" : "HIDE");
		if (visible && !this.loaded) {
			throw new RuntimeException("Forbidden to show an unloaded scene");
		}
	}

	/**
	 *  Turns typed or held direction keys into focus moves and activates the focused node on key 5.
	 */
	private void handleFocusKeys() {
		if (!this.focusable) {
			return;
		}
		GameApplication app = SceneManager.getApp();
		// Typed keys take precedence over held ones, and at most one vertical and one horizontal
		// move happen per tick; the boolean passed on is true only for a typed key.
		if (app.keyIsTyped(1)) {
			this.dispatchKeyEvent(Direction.UP, true);
		} else if (app.keyIsTyped(4)) {
			this.dispatchKeyEvent(Direction.DOWN, true);
		} else if (app.keyIsPressed(1)) {
			this.dispatchKeyEvent(Direction.UP, false);
		} else if (app.keyIsPressed(4)) {
			this.dispatchKeyEvent(Direction.DOWN, false);
		}
		if (app.keyIsTyped(2)) {
			this.dispatchKeyEvent(Direction.LEFT, true);
		} else if (app.keyIsTyped(3)) {
			this.dispatchKeyEvent(Direction.RIGHT, true);
		} else if (app.keyIsPressed(2)) {
			this.dispatchKeyEvent(Direction.LEFT, false);
		} else if (app.keyIsPressed(3)) {
			this.dispatchKeyEvent(Direction.RIGHT, false);
		}
		if (app.keyIsTyped(5)) {
			this.inputHandler.activateFocused();
		}
	}

	/**
	 * Walks from the end so each removal leaves the remaining indices valid; each child is removed
	 * through SceneManager.
	 */
	private void unloadChildScenes() {
		for (int i=this.childScenes.size()-1; i>=0; --i) {
			Scene scene = this.childScenes.remove(i);
			scene.remove();
		}

	}

	private void notifyListeners(SceneListener.SceneEvent event) {
		// Iterates over a copy, so a listener may add or remove listeners during the callback
		// without breaking the loop.
		Iterator iterator = new ArrayList(this.listeners).iterator();

		SceneListener listener;
		while (iterator.hasNext()) {
			listener = (SceneListener) iterator.next();
			listener.onSceneEvent(event);
		}

	}

	private void addChildScene(Scene child) {
		if (this.childScenes == Collections.EMPTY_LIST) {
			this.childScenes = new ArrayList();
		}
		this.childScenes.add(child);
	}

	private void resetProperties() {
		this.visibleFlag.reset();
		this.dynamicWidth.reset();
		this.dynamicHeight.reset();
		this.dynamicHalfWidth.reset();
		this.dynamicHalfHeight.reset();
		this.rootLayer.resetPropertyListenersRecursively();
	}

	private void clearEventDispatcher() {
		InputHandler dispatcher = this.eventDispatcher;
		if (dispatcher != null) {
			dispatcher.clear();
		}
	}

	/**
	 * Clears the list of extra nodes.
	 */
	public void clearExtraNodes() {
		if (this.extraNodes != null) {
			this.extraNodes.clear();
		}
	}

	/**
	 * Walks from this scene down through sceneBelow until it runs out, refreshing screen size,
	 * calling onLogicStart and laying out each scene that has layout enabled; GameApplication uses
	 * it on SIZE_CHANGED.
	 */
	public final void updateChain() {
		Scene scene = this;
		do {
			scene.updateScreenSize();
			scene.onLogicStart();
			if (scene.layoutEnabled) {
				scene.applyLayout();
			}
			scene = scene.getNextScene();
		} while (scene != null);
	}

	public void removeLayers() {
		// Iterates backwards because each removal shifts the later children down.
		for (int i=this.rootLayer.getChildCount()-1; i>=0; --i) {
			Widget child = this.rootLayer.getChild(i);
			child.removeFromParent();
		}
	}

	/**
	 * These four checks are used after lifecycle calls, as restartScene does after unload and
	 * load.
	 */
	public final void assertHidden() {
		if (this.isVisible()) {
			throw new RuntimeException("visible must be false after calling hideScene()");
		}
	}

	public void clearTimers() {
		this.timers.clear();
	}

	public final void assertLoaded() {
		if (!this.loaded) {
			throw new RuntimeException("loaded must be true after calling load()");
		}
	}

	public final void assertVisible() {
		if (!this.isVisible()) {
			throw new RuntimeException("visible must be true after calling showScene()");
		}
	}

	public void addOverlayNode(Widget node) {
		this.inputHandler.onNodeRemoved(node);
	}

	public final void assertUnloaded() {
		if (this.loaded) {
			throw new RuntimeException("loaded must be false after calling unload()");
		}
	}

	public void removeEventListener(InputListener listener) {
		if (this.eventDispatcher != null) {
			this.eventDispatcher.remove(listener);
		}

	}

	/**
	 * Skips the key reset when SceneManager has no app yet, but always releases the animation
	 * keys.
	 */
	public void resetInput() {
		GameApplication app = SceneManager.getApp();
		if (app != null) {
			app.keyResetStates();
		}
		this.animations.releaseAllKeys();
	}

	public void removeExtraNode(Widget node) {
		if (this.extraNodes != null) {
			this.extraNodes.remove(node);
		}

	}

	/**
	 * The first call allocates both lists with room for 64 entries; coordinates are truncated to
	 * int and packed by Path.
	 */
	public void addPressEvent(Widget pressNode, float x, float y) {
		if (this.pressNodes == null) {
			this.pressNodes = new ArrayList(64);
			this.pressPoints = new Scene.Path(64);
		}
		this.pressNodes.add(pressNode);
		this.pressPoints.add((int) x, (int) y);
	}

	/**
	 * close, the handler from createBackKeyHandler and the listener from createSceneListener all
	 * end here.
	 */
	public void remove() {
		SceneManager.removeScene(this);
	}

	public void addReleaseEvent(Widget releaseNode, float x, float y) {
		if (this.releaseNodes == null) {
			this.releaseNodes = new ArrayList(64);
			this.releasePoints = new Scene.Path(64);
		}
		this.releaseNodes.add(releaseNode);
		this.releasePoints.add((int) x, (int) y);
	}

	public void clearLayerAdjustments() {
		int childCount = this.rootLayer.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			Widget uiObject = this.rootLayer.getChild(i);
			uiObject.clearAdjustmentsRecursively();
		}

	}

	public void addDragEvent(Widget dragNode, float x, float y) {
		if (this.dragNodes == null) {
			this.dragNodes = new ArrayList(64);
			this.dragPoints = new Scene.Path(64);
		}
		this.dragNodes.add(dragNode);
		this.dragPoints.add((int) x, (int) y);
	}

	/**
	 * The unloading flag is true only while this teardown runs; clearLayers notifies the root
	 * before removeLayers detaches its children.
	 */
	public void invalidateSceneRoot() {
		this.unloading = true;
		this.resetInput();
		this.clearLayers();
		this.clearTimers();
		this.resetProperties();
		this.clearEventDispatcher();
		this.clearExtraNodes();
		this.removeLayers();
		this.inputHandler.clear();
		this.unloading = false;
	}

	/**
	 * Draws newest first, then empties both lists so each marker is drawn on one frame only;
	 * render calls it only in debug mode.
	 */
	public void drawPressMarkers(Graphics g) {
		if (this.pressNodes != null) {
			for (int i = this.pressNodes.size() - 1; i >= 0; --i) {
				Widget node = this.pressNodes.get(i);
				int x = this.pressPoints.getX(i);
				int y = this.pressPoints.getY(i);
				node.drawDebugFrame(g, x, y);
			}
			this.pressNodes.clear();
			this.pressPoints.clear();
		}

	}

	/**
	 * Layers are laid out before the scene so layoutScene sees their final state.
	 */
	public final void applyLayout() {
		this.layoutLayers();
		this.layoutScene();
		// Records the orientation used for this layout, so isOrientationChanged can detect a rotation
		// since then.
		this.state = SceneManager.getInstance().isScreenWider() ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	public void drawReleaseMarkers(Graphics g) {
		if (this.releaseNodes != null) {
			for (int i = this.releaseNodes.size() - 1; i >= 0; --i) {
				Widget node = this.releaseNodes.get(i);
				int x = this.releasePoints.getX(i);
				int y = this.releasePoints.getY(i);
				node.drawSelectionBorder(g, x, y);
			}
			this.releaseNodes.clear();
			this.releasePoints.clear();
		}

	}

	/**
	 * Hook called by updateChain() before the scene is laid out; does nothing here.
	 */
	public void onLogicStart() {
	}

	public void drawDragMarkers(Graphics g) {
		if (this.dragNodes != null) {
			for (int i = this.dragNodes.size() - 1; i >= 0; --i) {
				Widget node = this.dragNodes.get(i);
				int x = this.dragPoints.getX(i);
				int y = this.dragPoints.getY(i);
				node.drawBorder(g, x, y);
			}
			this.dragNodes.clear();
			this.dragPoints.clear();
		}

	}

	/**
	 * Sends a null event type and code 0.
	 */
	public void trackEvent(String label) {
		sendTracking(label, null, 0);
	}

	public void clearLayers() {
		this.rootLayer.onRemovedFromScene();
	}

	/**
	 * Sets the screen name to this scene's class name before logging, so the event is attributed
	 * to it.
	 */
	public void sendTracking(String category, String eventType, long eventCode) {
		AdsHandler ads = AppInstance.getInstance().getAdsHandler();
		ads.setScreenName(Widget.getObjectClassName(this));
		ads.logEvent(this.networkStatus, category, eventType, eventCode);
	}

	public void onTick(float millis) {
	}

	public void setNetworkStatus(String status) {
		this.networkStatus = status;
	}

	public Widget findNode(Object tag) {
		return this.getRootLayer().findByTag(tag);
	}

	public void setBackKeyHandler(ClickListener clickAction) {
		this.backKeyHandler = clickAction;
	}

	public boolean dispatchKeyEvent(Direction direction, boolean isPressed) {
		return this.inputHandler.moveFocus(direction, isPressed);
	}

	public void setInputBlocked(boolean blocked) {
		this.inputBlocked = blocked;
	}

	/**
	 * Returns this for chaining; true clears inputBlocked.
	 */
	public Scene setInputEnabled(boolean enabled) {
		this.setInputBlocked(!enabled);
		return this;
	}

	/** Whether the direction keys move the focus in this scene. */
	public Scene setFocusable(boolean focusable) {
		this.focusable = focusable;
		return this;
	}

	public ScrollViewport getScrollViewport() {
		return this.rootLayer.findTypedDescendant();
	}

	public void setFocusedNode(Widget widget) {
		this.inputHandler.requestFocus(widget);
	}

	public String getNetworkStatus() {
		return this.networkStatus;
	}

	/**
	 * The returned handler ignores its event and node and removes this scene, as updateOverlay
	 * expects of backKeyHandler.
	 */
	public ClickListener createBackKeyHandler() {
		return new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget node) {
				Scene.this.remove();
			}
		};
	}

	public Scene setParent(Scene parentScene) {
		this.parentScene = parentScene;
		return this;
	}

	/**
	 * The returned listener removes this scene only on a true result.
	 */
	public CommandListener createSceneListener() {
		return new CommandListener() {
			@Override
			public void onResult(boolean value) {
				if (value) {
					Scene.this.remove();
				}

			}
		};
	}

	/**
	 * Get which node has top focus priority when layout is validated.
	 * @return The initial focused node.
	 * @see Scene#layoutScene()
	 * @see FocusController#requestFocus(Widget)
	 */
	public Widget getPreferredNode() {
		return null;
	}

	/**
	 * setVisible throws unless the scene was loaded; onShow and onResume run before applyLayout,
	 * so widgets they add get laid out, and refocus comes last.
	 */
	public void show() {
		this.resetInput();
		PointerInput.initPointers();
		this.setVisible(true);
		this.elapsedTime = 0L;
		this.onShow();
		this.onResume();
		this.applyLayout();
		this.inputHandler.refocus();
	}

	public Widget getFocusedNode() {
		return this.inputHandler.getFocused();
	}

	public InputHandler getTouchListeners() {
		return this.eventDispatcher;
	}

	/**
	 * setLoaded(false) throws while the scene is still visible, so hide must run first; the hooks
	 * run before invalidateSceneRoot tears down the widget tree.
	 */
	public void unload() {
		if (this instanceof BroadcastListener) {
			SceneManager.getInstance().removeListener((BroadcastListener)this);
		}

		this.setLoaded(false);
		this.notifyListeners(SceneListener.SceneEvent.UNLOAD);
		this.onLeave();
		this.onExit();
		this.onFinish();
		this.invalidateSceneRoot();
		// With the count at 0, the first tick after a reload counts as the first tick again.
		this.updateCount = 0;

        if (this.onUnload != null) this.onUnload.run();
		if (this.onCloseAction != null) this.onCloseAction.run();
		if (this.onDismiss != null) this.onDismiss.run();
		// With NONE, isOrientationChanged reports a change until the next layout.
		this.state = Orientation.NONE;
		if (this.parentScene != null) {
			this.parentScene.removeChildScene(this);
		}

		this.unloadChildScenes();
	}

	public Widget getRootLayer() {
		return this.rootLayer;
	}

	public PointerKeyManager getAnimations() {
		return this.animations;
	}

	/**
	 * The back key handler gets RELEASED_EVENT and a null node.
	 */
	public void updateOverlay(int millisPassed) {
		if (overlay != null) {
			overlay.updateFrame(millisPassed);
		}

		this.updateToasts(millisPassed);
		if (this.frontNode != null) {
			this.frontNode.updateFrame(millisPassed);
		}

		if (this.backKeyEnabled && this.backKeyHandler != null) {
			GameApplication app = SceneManager.getApp();
			if (app.keyIsTyped(8)) {
				this.backKeyHandler.onClick(PointerInputEvent.RELEASED_EVENT, null);
			}
		}

	}

	public Scene getNextScene() {
		return SceneManager.getInstance().sceneBelow(this);
	}

	/**
	 * @param millisPassed  The number of milliseconds passed since last update notification.
	 */
	public final void tick(int millisPassed) {
		// Stores the device rotation from libGDX in a static field of the render base on every
		// tick.
		GameApplication.orientationAngle = Gdx.input.getRotation(); 
		this.verifyHidden();
		++this.updateCount;
		this.elapsedTime += (long) millisPassed;
		// elapsedTime above stays unscaled; the cast truncates, so timeScale 0.3 turns 10 ms into
		// 3.
		if (this.timeScale != 1.0F) {
			millisPassed = (int) (this.timeScale * (float) millisPassed);
		}

		this.rootLayer.updateFrame(millisPassed);
		this.update(millisPassed);
		this.onUpdate(millisPassed);

		int i;
		// All timers update before any is removed; after a removal, --i keeps the index on the
		// element that moved into place.
		for (i = 0; i < this.timers.size(); ++i) {
			(this.timers.get(i)).update(millisPassed);
		}

		for (i = 0; i < this.timers.size(); ++i) {
			if ((this.timers.get(i)).isFinished()) {
				this.timers.remove(i);
				--i;
			}
		}

		this.updateOverlay(millisPassed);
		this.verifyHidden();
		// Focus keys act only for the current visible scene and not on its first tick; that early
		// return also skips the extra layer's update on that tick.
		if (SceneManager.getCurrentSceneStatic() == this && this.isVisible()) {
			if (this.isFirstTick()) {
				return;
			}

			this.handleFocusKeys();
		}

		if (this.extraLayer != null) {
			this.extraLayer.updateFrame(millisPassed);
		}

	}

	public int getSceneId() {
		return this.sceneId;
	}

	/**
	 * Example: an 800 by 480 screen sets 800, 480, 400 and 240.
	 */
	public final void updateScreenSize() {
		float beginTime = SceneManager.getScreenWidth();
		float endTime = SceneManager.getScreenHeight();
		this.dynamicWidth.setFloat(beginTime);
		this.dynamicHeight.setFloat(endTime);
		this.dynamicHalfWidth.setFloat(beginTime / 2.0F);
		this.dynamicHalfHeight.setFloat(endTime / 2.0F);
	}

	public long getLoadTime() {
		return this.loadTime;
	}

	/**
	 * Stacks toasts upward from 80% of the screen height, newest first; a y of 0 counts as unset,
	 * and min keeps a toast from moving down. With height 1000 and two 60-high toasts, the newest
	 * goes to 800 and the limit drops by half its height to 770; the older one is anchored at MAX
	 * at 770, leaving 710.
	 */
	protected void updateToasts(int millisPassed) {
		List<Toast> visibleToasts = this.collectVisibleToasts();
		if (visibleToasts != null) {
			float height = SceneManager.getScreenHeight();
			float limit = 0.8F * height;

			for (int i = visibleToasts.size() - 1; i >= 0; --i) {
				float maxHeight;
				Toast toast = visibleToasts.get(i);
				if (toast.yProperty.getFloat() == 0.0F) {
					toast.yProperty.setFloat(limit);
				} else {
					maxHeight = Math.min(toast.yProperty.getFloat(), limit);
					toast.yProperty.setFloat(maxHeight);
				}

				if (i < visibleToasts.size() - 1) {
					toast.anchorY = Alignment.MAX;
					maxHeight = toast.getTotalHeight();
				} else {
					maxHeight = toast.getTotalHeight() / 2.0F;
				}

				limit -= maxHeight;
				toast.updateFrame(millisPassed);
			}
		}

	}

	public int getUpdateCount() {
		return this.updateCount;
	}

	public void onRender(float millis) {
	}

	/**
	 * Created on first use, fully transparent; render sizes it to the screen each time it is
	 * drawn.
	 */
	public TintedActor getExtraLayer() {
		if (this.extraLayer == null) {
			this.extraLayer = new TintedActor(0);
			SizeRule fromItself = SizeRule.FROM_ITSELF;
			this.extraLayer.setPolicies(fromItself, fromItself);
			this.extraLayer.alphaProperty.setInt(0);
		}

		return this.extraLayer;
	}

	public boolean acceptsChild(Scene child) {
		return false;
	}

	/**
	 * onHide runs while the scene is still visible; layer adjustments are cleared after it is
	 * hidden.
	 */
	public void hide() {
		this.onHide();
		this.resetInput();
		PointerInput.initPointers();
		this.setVisible(false);
		this.clearLayerAdjustments();
	}

	/**
	 * Stores points as packed ints in a KeySet, read back by index.
	 */
	private static class Path {
		private final KeySet steps;

		public Path(int initialCapacity) {
			this.steps = new KeySet(initialCapacity);
		}

		// Packs both coordinates into one int, 15 bits each.
		private int packCoords(int x, int y) {
			// Example: x 100 and y 200 give 100 << 16 | 200 = 6553800; a coordinate outside 0 to
			// 32767 is wrapped by the mask, so 40000 becomes 7232.
			return (x & 32767) << 16 | y & 32767;
		}

		public void add(int x, int y) {
			this.steps.add(this.packCoords(x, y));
		}

		/**
		 * Removes all path steps.
		 */
		public void clear() {
			this.steps.clear();
		}

		public int getX(int index) {
			// Since x was masked to 15 bits, the shift returns it without its sign bit set.
			return this.steps.values[index] >> 16;
		}

		public int getY(int index) {
			return this.steps.values[index] & 32767;
		}

		public int size() {
			return this.steps.size();
		}

		@Override
		public String toString() {
			StringBuilder locSb = new StringBuilder("Path has " + this.size() + " step(s)\n");

			for (int i = 0; i < this.size(); ++i) {
				locSb.append("  ").append(i + 1).append(") ").append(this.getX(i)).append(",").append(this.getY(i)).append('\n');
			}

			return locSb.toString();
		}
	}

	public final void layoutLayers() {
		// Guard against re-entry if undoing adjustments or layout triggers another call.
		if (!this.layersInitializing) {
			this.layersInitializing = true;
			this.rootLayer.undoAdjustments();
			this.rootLayer.layoutIfNeeded();
			this.layersInitializing = false;
		}

	}

	public boolean hasPointerInput() {
		boolean hasDragged = PointerInput.isAnyKeyPressed();

		// Checks pointers 0 to 4 with a non-short-circuit OR, starting from the pressed-key state.
		for (int i = 0; i < 5; ++i) {
			Pointer pointer = PointerInput.pointer(i);
			hasDragged |= pointer.pressed || pointer.dragged || pointer.released;
		}

		return hasDragged;
	}

	public boolean isInputBlocked() {
		return this.inputBlocked;
	}

	/**
	 * updateCount is incremented at the start of tick, so this is true only during the first tick
	 * after load.
	 */
	public final boolean isFirstTick() {
		return this.updateCount == 1;
	}

	/**
	 * Also true while state is NONE, that is before the first layout and after unload.
	 */
	public final boolean isOrientationChanged() {
		Orientation fromSM = SceneManager.getInstance().isScreenWider() ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		return this.state != fromSM;
	}

	public final boolean isLoaded() {
		return this.loaded;
	}

	public boolean allowsDuplicates() {
		return true;
	}

	public final boolean isVisible() {
		return this.visibleFlag.getBoolean();
	}

	/**
	 * The loaded flag and screen-size properties are set before the hooks, so onCreate, onLoad and
	 * onEnter can read the sizes; the LOAD listeners run before them.
	 */
	public void load() {
		this.loadTime = System.currentTimeMillis();
		this.setLoaded(true);
		this.updateScreenSize();
		this.notifyListeners(SceneListener.SceneEvent.LOAD);
		this.onCreate();
		this.onLoad();
		this.onEnter();

		if (this instanceof BroadcastListener) {
			SceneManager.getInstance().addListener((BroadcastListener)this);
		}

		if (this.parentScene != null) {
			this.parentScene.addChildScene(this);
		}
	}

	/**
	 * The priority is passed to the root layer, which decides the ordering.
	 */
	public void addLayer(int priority, Widget layer) {
		if (this.addLocked) {
			throw new RuntimeException("use addToLayer() instead");
		} else {
			this.rootLayer.addChildWithPriority(priority, layer);
		}
	}

	/** Adds a layer whether or not direct additions are locked. */
	public void addToLayer(int priority, Widget layer) {
		this.rootLayer.addChildWithPriority(priority, layer);
	}

	/**
	 * Logs a one-entry map of label to param, with action sent as both action and type.
	 */
	public void sendEvent(String action, String label, String param) {
		AdsHandler ads = AppInstance.getInstance().getAdsHandler();
		ads.setScreenName(Widget.getObjectClassName(this));
		Map params = new HashMap();
		params.put(label, param);
		ads.logEvent("Event", action, action, params);
	}

	public void addNode(Widget node) {
		if (this.addLocked) {
			throw new RuntimeException("use addToLayer() instead");
		} else {
			this.rootLayer.addChild(node);
		}
	}

	public void getDebugDrawer() {
	}

	@Override
	public String toString() {
		StringBuilder locSb = new StringBuilder();
		locSb.append(this.getClass().getName()).append(" has ").append(this.rootLayer.getChildCount()).append(" layers:\n");
		int numLayers = this.rootLayer.getChildCount();

		for (int i = 0; i < numLayers; ++i) {
			locSb.append("  Layer ").append(i + 1).append(") ");
			Widget layer = this.rootLayer.getChild(i);
			locSb.append(layer);
		}

		return locSb.toString();
	}

	/**
	 * The dispatcher is created on the first listener.
	 */
	public void addInputListener(InputListener listener) {
		if (this.eventDispatcher == null) {
			this.eventDispatcher = new InputHandler();
		}

		this.eventDispatcher.add(listener);
	}

	public void getRootParent() {
	}

	public void addExtraNode(Widget node) {
		if (this.extraNodes == null) {
			this.extraNodes = new ArrayList();
		}

		// The contains check keeps each node in the list at most once.
		if (!this.extraNodes.contains(node)) {
			this.extraNodes.add(node);
		}

	}

	/**
	 * Draws in this order: the root layer, extra nodes, the shared overlay, toasts, the extra
	 * layer, then frontNode on top.
	 */
	public void render(Graphics g) {
		if (!this.isVisible()) {
			this.verifyHidden();
		}

		this.rootLayer.drawWithEffects(g, 0.0F, 0.0F);
		if (this.extraNodes != null) {
			Iterator i = this.extraNodes.iterator();

			while (i.hasNext()) {
				Widget node = (Widget) i.next();
				node.drawWithEffects(g, 0.0F, 0.0F);
			}
		}

		if (overlay != null) {
			overlay.drawWithEffects(g, 0.0F, 0.0F);
		}

		List<Toast> visibleToasts = this.collectVisibleToasts();
		if (visibleToasts != null) {
			Iterator i = visibleToasts.iterator();

			while (i.hasNext()) {
				Toast toast = (Toast) i.next();
				toast.drawWithEffects(g, 0.0F, 0.0F);
			}
		}

		if (this.extraLayer != null) {
			this.extraLayer.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
			this.extraLayer.drawWithEffects(g, 0.0F, 0.0F);
		}

		if (this.frontNode != null) {
			this.frontNode.drawWithEffects(g, 0.0F, 0.0F);
		}

		++this.drawCount;
		if (SceneManager.debugMode) {
			float clipX = g.getClipX();
			float clipY = g.getClipY();
			float clipWidth = g.getClipWidth();
			float clipHeight = g.getClipHeight();
			// The clip is widened to the whole screen so markers outside the current clip still
			// show, then restored.
			g.setClip(0.0F, 0.0F, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
			this.drawPressMarkers(g);
			this.drawDragMarkers(g);
			this.drawReleaseMarkers(g);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	protected void appendInfo(StringBuilder buffer) {
		buffer.append("id:").append(this.getSceneId());
	}

	public Widget findNodeAt(float x, float y) {
		return this.rootLayer.findChildAt(x, y);
	}

	/**
	 * Hooks of the lifecycle for subclasses; they do nothing here. onCreate, onLoad and onEnter
	 * run in that order when the scene is loaded (to build its widgets), onShow and onResume when
	 * it is shown (before it is laid out), onHide when it is hidden, onLeave, onExit and onFinish
	 * when it is unloaded, update and onUpdate on each tick with the scaled milliseconds.
	 */
	public void onCreate() {
	}

	public void onLoad() {
	}

	public void onEnter() {
	}

	public void onShow() {
	}

	public void onResume() {
	}

	public void onHide() {
	}

	public void onLeave() {
	}

	public void onExit() {
	}

	public void onFinish() {
	}

	public void update(int millisPassed) {
	}

	public void onUpdate(int millisPassed) {
	}

	/** Lays the scene out again. */
	public void invalidateLayout() {
		this.applyLayout();
	}

	/** Whether the screen turned since the last layout. */
	public boolean isLayoutChanged() {
		return this.isOrientationChanged();
	}

	public boolean isRunning() {
		return this.isVisible();
	}

	public boolean isDebugOverlayEnabled() {
		return true;
	}

	public String getName() {
		return SceneManager.getSceneName(this);
	}

	/** Closes this scene. */
	public void close() {
		this.remove();
	}

	/**
	 * Lets the drag controller receive the scene's pointer input; registering it again does
	 * nothing.
	 */
	public void registerDragController(DragController controller) {
		this.addInputListener(controller);
	}

	/**
	 * Hook called when a spinner of this scene changed its value; does nothing here.
	 */
	public void onValueChanged(Widget source) {
	}

	/**
	 * Called when a scroll viewport of this scene stopped moving, with how far it was pulled past
	 * its edge: a scene reacts in onRender, as the list of current games refreshes after a pull.
	 */
	public void onMoveEnd(float position) {
		onRender(position);
	}

	public void addListener(SceneListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Unloads this scene and loads it again.
	 */
	public final void restartScene() {
		// unload throws while visible, so the scene must be hidden first; the asserts confirm each
		// step took effect.
		this.unload();
		this.assertUnloaded();
		this.load();
		this.assertLoaded();
	}

	/**
	 * Inactive toasts are dropped and active ones dismissed before the new one is added last, so
	 * updateToasts treats it as the newest.
	 */
	public void addToast(Toast toast) {
		if (this.toasts == null) {
			this.toasts = new ConcurrentLinkedQueue();
		}

		Iterator i = this.toasts.iterator();

		while (i.hasNext()) {
			Toast existingToast = (Toast) i.next();
			if (!existingToast.isActive()) {
				this.toasts.remove(existingToast);
			} else {
				existingToast.dismiss();
			}
		}

		this.toasts.add(toast);
	}

	/**
	 * It validates the layout, and refocuses it if any.
	 */
	public void layoutScene() {
		// Guards against re-entry; the root is sized to the screen before validation, and when
		// focusing the preferred node fails, the previous focus is restored with refocus.
		if (!this.layoutInProgress) {
			this.layoutInProgress = true;
			this.rootLayer.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
			this.rootLayer.validateLayout();
			this.rootLayer.resolveCollisions();
			if (!this.inputHandler.requestFocus(this.getPreferredNode())) {
				this.inputHandler.refocus();
			}

			this.layoutInProgress = false;
		}

	}

}
