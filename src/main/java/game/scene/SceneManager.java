package game.scene;

import com.badlogic.gdx.assets.AssetManager;

import java.util.ArrayList;
import java.util.Stack;

import anim.FpsOverlay;
import anim.Gob;
import app.layout.LayoutBase;
import app.render.AppInstance;
import app.render.Graphics;
import app.render.TextureImage;
import app.ui3.UiFactory;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.CurrentGamesScene;

public class SceneManager {
	/**
	 * When true, scene changes log to standard output, failed pops and a missing current scene
	 * print the enqueuing stack trace, and the update counter is reset and drawn.
	 */
	public static boolean debugMode;

	/** The singleton instance. */
	private static SceneManager instance;

	private static boolean suspended;

	/** When true, enqueued scene changes are applied immediately. */
	private static boolean dispatchEnabled;

	/** True while processNextChange is applying a SceneChange; enqueue() then leaves new changes pending. */
	private static boolean dispatching;

	/**
	 * Set from the application size by updateScreenSize.
	 */
	public static float screenWidth;
	public static float screenHeight;
	private Scene currentScene;

	/** Scenes below the current scene. */
	private Stack<Scene> sceneStack = new Stack<>();
	/** Descriptions of the most recently shown scenes, newest first. */
	private ArrayList<String> history = new ArrayList<String>(10);

	/** Scratch list holding the tasks taken from a queue while they run. */
	private ArrayList<Runnable> runQueue = new ArrayList<>();
	private ArrayList<Runnable> preUpdateQueue = new ArrayList<>();
	private ArrayList<Runnable> postUpdateQueue = new ArrayList<>();
	/** Tasks run every update, last added first. */
	private ArrayList<Runnable> idleQueue = new ArrayList<>();
	private ArrayList<SceneChange> pendingChanges = new ArrayList<>();

	private final ArrayList<Scene.BroadcastListener> listeners = new ArrayList<>(4);
	public AssetManager assets;

	/**
	 * A queued request to change the scene stack; a change only takes effect when applyChange
	 * runs.
	 */
	static class SceneChange {
		/**
		 * Created when the change is queued, so its stack trace shows who requested the change
		 * when it is printed later in debug mode.
		 */
		final Exception caller = new Exception("Scene change caller");
		final int type;
		final Scene scene;
		final Class sceneClass;

		SceneChange(int type, Scene scene) {
			this(type, scene, null);
		}

		SceneChange(int type, Class sceneClass) {
			this(type, null, sceneClass);
		}

		private SceneChange(int type, Scene scene, Class sceneClass) {
			this.type = type;
			this.scene = scene;
			this.sceneClass = sceneClass;
		}

		private String typeName() {
			switch (type) {
				case PUSH_SCENE: return "PUSH_SCENE";
				case POP_SCENE: return "POP_SCENE";
				case SET_FIRST_SCENE: return "SET_FIRST_SCENE";
				case REPLACE_SCENE: return "REPLACE_SCENE";
				case SET_SCENE_ON_TOP: return "SET_SCENE_ON_TOP";
				case POP_SCENE_UNTIL: return "POP_SCENE_UNTIL";
				case REMOVE_OPTIONAL_SCENE: return "REMOVE_OPTIONAL_SCENE";
				default: return "UNKNOWN";
			}
		}

		/**
		 * Null for POP_SCENE_UNTIL and REMOVE_OPTIONAL_SCENE, because getScene returns a scene
		 * only for types that show one.
		 */
		public Class getSceneClass() {
			Scene s = getScene();
			return s != null ? s.getClass() : null;
		}

		public Scene getScene() {
			switch (type) {
				case PUSH_SCENE:
				case SET_SCENE_ON_TOP:
				case SET_FIRST_SCENE:
				case REPLACE_SCENE:return scene;
				default: return null;
			}
		}

		@Override
		public String toString() {
			return "SceneChange{" +
					"type=" + type +
					", name:" + typeName() +
					", scene=" + (scene != null ? "instanceOf:"+ Widget.getObjectClassName(scene) : null) +
					", sceneClass=" + sceneClass +
					'}';
		}
	}

	private final GameApplication app;
	private FpsOverlay renderer;

	/** Constructor */
	public SceneManager (GameApplication app) {
		instance = this;
		this.app = app;
		assets = new AssetManager();
		renderer = new FpsOverlay();
	}

	private void processNextChange() {
		// The change is taken off the queue before it is applied, so a change that throws is not
		// retried forever.
		SceneChange change = pendingChanges.remove(0);
		try {
			dispatching = true;
			applyChange(change);
		} finally {
			dispatching = false;
		}
	}

	public static boolean hasPendingChanges() {
		return instance.pendingChanges.size() > 0;
	}

	/** True when any pending change targets a scene of exactly the class {@code cls}. */
	public static boolean isTopSceneOfClass(Class cls) {
		boolean found = false;
		for (int i = instance.pendingChanges.size() - 1; i >= 0 && !found; i--) {
			SceneChange pending = instance.pendingChanges.get(i);
			found = pending.getSceneClass() == cls;
		}
		return found;
	}

	/** Whether a scene of the given class is shown, stacked or about to be shown. */
	public static boolean isActive(Class cls){
		return isInStack(cls)||isTopSceneOfClass(cls);
	}
	public static boolean canDispatch() {
		return dispatchEnabled;
	}

	/** Whether a scene of exactly the given class is the current scene or anywhere in the scene stack. */
	public static boolean isInStack(Class cls) {
		boolean found = instance.currentScene != null && instance.currentScene.getClass() == cls;
		if (!found) {
			for (int i = instance.sceneStack.size() - 1; i >= 0; i--) {
				if (instance.sceneStack.get(i).getClass() == cls) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/** Whether the given scene instance is the current scene or anywhere in the scene stack. */
	public static boolean isInStackScene(Scene scene) {
		if (scene == null) {
			return false;
		}
		SceneManager m = instance;
		boolean found = m.currentScene != null && m.currentScene == scene;
		if (!found) {
			for (int i = m.sceneStack.size() - 1; i >= 0; i--) {
				if (m.sceneStack.get(i) == scene) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	static void refreshScene(Scene scene) {
		if (!scene.isLoaded()) {
			scene.setInputBlocked(true);
			scene.load();
			scene.setInputBlocked(false);
			scene.assertLoaded();
		}
	}

	/**
	 * Closes the current scene unless it is {@code caller}, then takes the top scene off the stack.
	 *
	 * @return the scene taken from the stack, or null if the stack is empty
	 */
	private Scene popScene(Scene caller) {
		// A transition passes its next scene as caller so that scene stays open while the
		// transition is popped.
		if (currentScene != caller) {
			closeScene(currentScene);
		}
		if (!sceneStack.isEmpty()) {
			int index = sceneStack.size() - 1;
			Scene mover = sceneStack.get(index);
			sceneStack.remove(index);
			return mover;
		}
		return null;
	}

	public static void popScenesUntil(Class cls) {
		enqueue(new SceneChange(POP_SCENE_UNTIL, cls));
	}

	/**
	 * Also applies changes queued while draining; returns true if at least one change was applied.
	 */
	private boolean processPendingChanges() {
		boolean updated = false;
		while (!pendingChanges.isEmpty()) {
			updated = true;
			processNextChange();
		}

		return updated;
	}

	/**
	 * Idle tasks stay registered and run on every update; going from the end lets a task remove
	 * itself without skipping the rest.
	 */
	private void runIdleTasks() {
		for (int i = idleQueue.size() - 1; i >= 0; i--) {
			Runnable runnable = idleQueue.get(i);
			runnable.run();
			processPendingChanges();
		}
	}

	private void runTasks(ArrayList<Runnable> taskQueue)
	{
		// The queue is copied and cleared first, so tasks added while these run wait for the next
		// call.
		runQueue.clear();
		runQueue.addAll(taskQueue);
		taskQueue.clear();
		// Stops early while a scene change is still pending.
		while (!runQueue.isEmpty() && !hasQueuedChanges()) {
			Runnable runnable = runQueue.remove(0);
			runnable.run();
			processPendingChanges();
		}
	}

	private void applyChange(SceneChange change) {
		Scene target = change.scene;
		// When a transition is shown, the scene it leads to must not be closed by the stack
		// clearing or popping below.
		Scene nextScene = target instanceof TransitionScene ? ((TransitionScene) target).nextScene : null;
		switch (change.type) {
			case PUSH_SCENE: {
				// The current scene pushed again stays once in the stack, as a game shown again after its replay.
				if (currentScene != null && currentScene != change.scene) {
					pauseScene(currentScene);
					sceneStack.add(currentScene);
				}
				currentScene = change.scene;
				break;
			}
			case SET_FIRST_SCENE: {
				// Setting the scene that is already current does nothing; otherwise the current
				// scene and every stacked scene except the transition target are closed.
				if (currentScene != change.scene) {
					if (currentScene != null) {
						closeScene(currentScene);
					}
					clearStack(nextScene);
					currentScene = change.scene;
				}
				break;
			}
			case SET_SCENE_ON_TOP:
			case POP_SCENE_UNTIL: {
				Class searchClass = change.sceneClass;
				// Pops only when the current scene is neither of the searched class nor the
				// requested scene.
				if ((searchClass == null || searchClass != currentScene.getClass()) && (change.scene==null || change.scene!=currentScene)) {
					do {
						// Each pass closes the current scene and makes the scene below it current;
						// if the stack runs out the current scene becomes null.
						currentScene = popScene(nextScene);
						if (currentScene == null) {
							if (debugMode) {
								change.caller.printStackTrace();
								System.err.println("Stage unable to pop:" + change.sceneClass);
							}
						}
					}
					while (currentScene != null && currentScene.getClass() != searchClass);
					// The scene that was found stays stacked under the new scene.
					if (change.type == SET_SCENE_ON_TOP) {
						sceneStack.add(currentScene);
						currentScene = change.scene;
					}
					break;
				}
				else {
					if (change.type == SET_SCENE_ON_TOP) {
						pauseScene(currentScene);
						sceneStack.add(currentScene);
						currentScene = change.scene;
						break;
					}
				}
				// the scene popped to is already the current one
				return;
			}
			case REPLACE_SCENE: {
				// Only the current scene is closed; the stack is left as it is.
				closeScene(currentScene);
				currentScene = change.scene;
				break;
			}
			case REMOVE_OPTIONAL_SCENE: {
				// Removing the current scene makes the scene below it current.
				if (currentScene == change.scene) {
					currentScene = popScene(nextScene);
				}
				else {
					for (int i = 0; i < sceneStack.size(); i++) {
						if (sceneStack.get(i) == change.scene) {
							closeScene(change.scene);
							sceneStack.remove(i);
							// A stacked scene is closed and dropped without re-entering the
							// current scene.
							return;
						}
					}
					return;
				}
				break;
			}
		}
		if (currentScene == null) {
			// Warns only when no queued change could still set a scene.
			if (debugMode && pendingChanges.size() == 0) {
				change.caller.printStackTrace();
				System.err.println("Stage.currentScene is null");
			}
		}
		else {
			enterScene(currentScene);
			logTransition(currentScene, "UPDATE/DRAW");
			// A scene laid out in the other orientation is laid out again.
			if (currentScene.isOrientationChanged()) {
				currentScene.applyLayout();
			}
			if (debugMode) {
				currentScene.updateCount = 0;
			}
		}
		if (change.type == PUSH_SCENE && currentScene != null) {
			// move the pushed scene below the stacked scenes it accepts as children
			int fromIndex = -1;
			for (int i = sceneStack.size() - 1; i >= 0; i--) {
				Scene scene2 = sceneStack.get(i);
				if (currentScene.acceptsChild(scene2)) {
					fromIndex = i;
				}
				else {
					break;
				}
			}
			if (fromIndex != -1) {
				Scene toScene = sceneStack.pop();
				sceneStack.add(fromIndex, currentScene);
				pauseScene(currentScene);
				currentScene = toScene;
				enterScene(currentScene);
			}
		}
		if (currentScene != null) {
			StringBuilder builder = new StringBuilder(Widget.getObjectClassName(currentScene));

			appendSceneName(currentScene, builder);
			history.add(0, builder.toString());
			// Keeps only the 16 most recent entries.
			if (history.size() > 16) {
				history.remove(history.size()-1);
			}
		}
	}

	private void appendSceneName(Scene scene, StringBuilder builder) {
		if (scene != null) {
			builder.append("(");
			scene.appendInfo(builder);
			builder.append(")");
		}
	}

	private void clearStack(Scene caller) {
		// Closes from the top down; every scene is removed from the stack, including the caller,
		// which is not closed.
		while (!sceneStack.isEmpty()) {
			int index = sceneStack.size() - 1;
			Scene scene = sceneStack.get(index);
			if(scene!=caller) {
				closeScene(scene);
			}
			sceneStack.remove(index);
		}
	}

	private static final byte PUSH_SCENE = 1;
	private static final byte POP_SCENE = 2;

	private static final byte SET_FIRST_SCENE = 3;
	private static final byte REPLACE_SCENE = 4;
	private static final byte SET_SCENE_ON_TOP = 5;
	private static final byte POP_SCENE_UNTIL = 6;
	private static final byte REMOVE_OPTIONAL_SCENE = 7;

	/**
	 * Pushes the given scene on top of the stack. Unless the scene reports {@code allowsDuplicates()}, a scene of the
	 * same class that is already shown or stacked is removed first.
	 *
	 * @param scene the scene to show
	 * @throws NullPointerException if the scene is null
	 */
	public static void setFirstScene(Scene scene) {
		if (scene == null) {
			throw new NullPointerException("createScene requires a non null scene");
		}
		if (!scene.allowsDuplicates()) {
			Scene existing = findScene(scene.getClass());
			if (existing != null) {
				// Queued before the push, so the old instance is removed before the new one is
				// shown.
				removeScene(existing);
			}
		}
		enqueue(new SceneChange(PUSH_SCENE, scene));

		// Overlay scenes are not reported to the tracker.
		if (!(scene instanceof OverlayScene)) {
			AppInstance.getInstance().getTracker().setScreenName(scene.getClass().getName());
		}
	}

	/**
	 * Requests removal of the given scene if it is the current scene or in the scene stack.
	 *
	 * @param scene the scene to remove from the stack
	 */
	public static void removeScene(Scene scene) {
		// A null scene is ignored. A scene found in neither the current slot nor the stack is left
		// untouched.
		if (scene != null) {
			enqueue(new SceneChange(REMOVE_OPTIONAL_SCENE, scene));
		}
	}

	/**
	 * Removes the topmost scene whose class is cls or a subclass of it, if any.
	 */
	public static void removeOptionalScene(Class cls) {
		Scene scene = findScene(cls);
		if (scene != null) {
			removeScene(scene);
		}
	}

	public static void setFirstSceneQueued(Scene scene) {
		enqueue(new SceneChange(SET_FIRST_SCENE, scene));
	}

	public static void replaceScene(Scene scene) {
		enqueue(new SceneChange(REPLACE_SCENE, scene));
	}

	/**
	 * While a change is being applied, or while dispatch is disabled, the change waits in the
	 * queue; otherwise the whole queue is drained at once.
	 */
	private static void enqueue(SceneChange change) {
		instance.pendingChanges.add(change);
		if (!dispatching && canDispatch()) {
			instance.processPendingChanges();
		}
	}

	/**
	 * Broadcasts a simple event to the registered listeners.
	 *
	 * @param type the broadcast type
	 * @see #broadcastEvent(Scene.BroadcastEvent.BroadcastType, Object)
	 */
	public static void broadcastEvent(Scene.BroadcastEvent.BroadcastType type) {
		broadcastEvent(type, null);
	}

	/**
	 * Broadcasts an event to the registered listeners.
	 *
	 * @param type the broadcast type
	 * @param argument an argument to the broadcast
	 * @see #broadcastEvent(Scene.BroadcastEvent.BroadcastType)
	 */
	public static void broadcastEvent(Scene.BroadcastEvent.BroadcastType type, Object argument) {
		broadcastEventTo(type, argument, null);
	}

	/**
	 * Broadcasts an event to the registered listeners whose class is the given scope or a subclass of it.
	 *
	 * @param type the broadcast type
	 * @param argument an argument to the broadcast
	 * @param sceneScope the scene class to message, or null for all listeners
	 */
	public static void broadcastEventTo(Scene.BroadcastEvent.BroadcastType type, Object argument, Class<? extends Scene> sceneScope) {
		SceneManager m = SceneManager.getInstance();
		ArrayList<Scene.BroadcastListener> listeners = m.listeners;
		Scene.BroadcastEvent event = new Scene.BroadcastEvent(type, argument);
		// Listeners must not be added or removed from onBroadcast, since the list's iterator then
		// throws ConcurrentModificationException.
		for (Scene.BroadcastListener listener : listeners) {
			if (sceneScope == null || sceneScope.isAssignableFrom(listener.getClass())) {
				listener.onBroadcast(event);
			}
		}
	}

	public void removeListener(Scene.BroadcastListener listener) {
		listeners.remove(listener);
	}
	public void addListener(Scene.BroadcastListener listener) {
		// Duplicates are detected with equals, so a listener is registered at most once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Adds a task that runs once after the scene has been ticked.
	 *
	 * @param task the task to run
	 */
	public static void addFrameTask(Runnable task) {
		ArrayList<Runnable> queue = getInstance().postUpdateQueue;
		// A task already queued is not added twice, so it still runs only once.
		if (!queue.contains(task)) {
			queue.add(task);
		}
	}
	public static void removeFrameTask(Runnable task) {
		getInstance().postUpdateQueue.remove(task);
	}

	public static void addPreUpdateTask(Runnable task) {
		ArrayList<Runnable> queue = getInstance().preUpdateQueue;
		if (!queue.contains(task)) {
			queue.add(task);
		}
	}

	public static void addIdleTask(Runnable task) {
		ArrayList<Runnable> queue = getInstance().idleQueue;
		if (!queue.contains(task)) {
			queue.add(task);
		}
	}
	public static void removeIdleTask(Runnable task) {
		getInstance().idleQueue.remove(task);
	}

	public static void setSuspended(boolean suspended) {
		SceneManager.suspended = suspended;
	}


	public static void setInstance(SceneManager manager) {
		instance = manager;
		// Clearing the instance also clears the stage known to Scene.
		if (manager == null) {
			Scene.setOverlay(null);
		}
	}

	/**
	 * Resumes the scene only once; entering an already resumed scene just refreshes it.
	 */
	static void enterScene(Scene scene) {
		refreshScene(scene);

		if (!scene.isVisible()) {
			scene.resetInput();
			scene.show();
		}
	}

	static void pauseScene(Scene oldScene) {
		// Pausing a scene that is not resumed does nothing, so closing it twice is harmless.
		if (oldScene.isVisible()) {
			oldScene.hide();
			oldScene.assertHidden();
		}
	}

	static void closeScene(Scene scene) {
		pauseScene(scene);
		exitScene(scene);
	}

	static void exitScene(Scene scene) {
		if (scene.isLoaded()) {
			scene.unload();
			scene.assertUnloaded();
		}
	}

	public static void tickScene(final Scene current, int tick) {
		// Entering on every tick makes sure the ticked scene has been resumed.
		enterScene(current);
		current.tick(tick);
	}

	public static GameApplication getApp() {
		SceneManager mgr = instance;
		return mgr != null ? mgr.app : null;
	}
	public static void restartSceneOfClass(Class cls) {
		Scene scene = findScene(cls);
		if (scene != null) {
			// Ticks the scene once without entering or resuming it.
			scene.tick(1);
		}
	}

	public static float getScreenHeight() {
		return screenHeight;
	}

	public static Scene getCurrentSceneStatic() {
		SceneManager mgr = instance;
		return mgr == null ? null : mgr.currentScene;
	}

	/**
	 * Accepts cls or any subclass, checking the current scene first, then the stack from top to
	 * bottom.
	 */
	public static Scene findScene(Class cls) {
		SceneManager m = SceneManager.instance;
		if (m == null) {
			return null;
		}
		if (m.currentScene != null && cls.isAssignableFrom(m.currentScene.getClass())) {
			return instance.currentScene;
		}
		for (int i = instance.sceneStack.size() - 1; i >= 0; i--) {
			Scene scene = instance.sceneStack.get(i);
			if (cls.isAssignableFrom(scene.getClass())) {
				return scene;
			}
		}
		return null;
	}

	public static TextureImage captureScreenshot() {
		// Renders the current scene, with its debug and FPS overlays, into an image the size of
		// the screen.
		TextureImage image = TextureImage.createWithFormat((int)getScreenWidth(),(int)getScreenHeight(),true,0);
		instance.renderScene(image.getGraphics());
		return image;
	}

	public static SceneManager getInstance() {
		return instance;
	}

	public static String getSimpleName(Class cls) {
		return cls == null ? null : getShortName(cls.getName());
	}

	/**
	 * For example "game.scene.SceneManager" gives "SceneManager"; a name without a dot is returned
	 * unchanged.
	 */
	public static String getShortName(String name) {
		if (name!=null) {
			int index = name.lastIndexOf('.');
			if (index!=-1) {
				name = name.substring(index + 1);
			}
		}
		return name;
	}

	public static String getSceneName(Scene scene) {
		return scene == null ? null : getShortName(scene.getClass().getName());
	}

	public static float getScreenWidth() {
		return screenWidth;
	}

	public boolean isScreenWider() {
		return getScreenWidth() > getScreenHeight();
	}

	public boolean hasQueuedChanges() {
		return pendingChanges.size() > 0;
	}

	public boolean isScreenTaller() {
		return getScreenHeight() > getScreenWidth();
	}

	public final void logTransition(Scene scene, String updated) {
		if (debugMode) {
			System.out.println(buildDebugLog(scene, updated));
		}
	}

	public void renderScene(Graphics graphics) {
		Scene scene = getActiveScene();
		if (scene != null) {
			scene.render(graphics);
			graphics.flush();

			if (UiFactory.getCanvas().settings.showFps) {
				renderer.drawOverlay();
			}
		}
	}

	/**
	 * Order: pending changes, pre-update tasks, idle tasks, then the scene tick, repeated while
	 * the tick causes changes so a newly shown scene is ticked in the same update.
	 */
	public void update(int ticks) {
		processPendingChanges();
		runTasks(preUpdateQueue);
		runIdleTasks();
		do {

			Scene scene = getActiveScene();
			// Checked on every pass, so no further scene is ticked once the application is
			// exiting.
			if (app.isExitingApp()) {
				return;
			}
			if (scene != null) {
				tickScene(scene, ticks);

			}
		} while (processPendingChanges());
		runTasks(postUpdateQueue);
		assets.update(ticks);
		renderer.updateFps();
		// Tracker messages are polled only while the current games scene is active and are shown
		// at the start of the next update.
		if (getActiveScene() instanceof  CurrentGamesScene){
			String gameId = AppInstance.getInstance().getTracker().pollMessage();
			if (gameId != null){
				addPreUpdateTask(new Runnable() {
					@Override
					public void run() {
						DialogScene.showMessage(gameId);
					}
				});
			}

		}
	}

	public final Scene getActiveScene() {
		return currentScene;
	}

	public void updateScreenSize() {
		screenWidth = app.getWidth();
		screenHeight = app.getHeight();
		LayoutBase.refreshOrientation();
	}

	public String buildDebugLog(Scene scene, String action) {
		String stackLine = "[]";
		StringBuilder text;
		if (!sceneStack.isEmpty()) {
			text = new StringBuilder();
			text.append('[');
			for (int i = 0; i < sceneStack.size(); i++) {
				Class scene2 = sceneStack.get(i).getClass();
				text.append(i == 0 ? "" : ", ").append(i).append('=').append(getSimpleName(scene2));
			}
			text.append(']');
			stackLine = text.toString();
		}
		text = new StringBuilder();
		text.append("##### Scene #####").append(" depth:").append(sceneStack.size());
		text.append(", current:").append(getSceneName(currentScene));
		appendSceneName(currentScene, text);
		text.append(", ").append(getSceneName(scene)).append(".").append(action);
		appendSceneName(scene, text);

		return text.append(", stack:").append(stackLine).append(", tick:").append(app.frameIndex).append(", history:").append(history).toString();
	}

	public final Scene sceneBelow(Scene caller) {
		// The current scene's neighbour is the top of the stack; a scene not in the stack gives -1
		// and so null.
		int index = caller == currentScene ? sceneStack.size() : sceneStack.indexOf(caller);
		return sceneAt(index - 1);
	}

	public final Scene sceneAt(int index) {
		return index < 0 || index >= sceneStack.size() ? null : sceneStack.get(index);
	}

	public final int getDepth() {
		return (sceneStack.size());
	}

	public void resetRendering() {

		PointerInput.initPointers();
		Gob.swapLayoutFlag(false);
		Gob.setScratchBounds(0.0F,0.0F,app.getWidth(), app.getHeight());
		// Screen size and orientation are refreshed after the pointers and scratch bounds are
		// reset.
		updateScreenSize();
	}

	public static void show(Scene scene) {
		setFirstScene(scene);
	}

	public static void push(Scene scene) {
		setFirstScene(scene);
	}

	public static void pushScene(Scene scene) {
		setFirstScene(scene);
	}

	public static void showScene(Scene scene) {
		setFirstScene(scene);
	}

	public static void setScene(Scene scene) {
		setFirstScene(scene);
	}

	public static void remove(Scene scene) {
		removeScene(scene);
	}

	public static void popTo(Class cls) {
		popScenesUntil(cls);
	}

	public static void popUntil(Class cls) {
		popScenesUntil(cls);
	}

	/**
	 * Removes the current scene and every stacked scene whose class is cls or a subclass of it.
	 */
	public static void removeScenesOfClass(Class cls) {
		SceneManager m = instance;
		ArrayList<Scene> found = new ArrayList<>();
		if (m.currentScene != null && cls.isAssignableFrom(m.currentScene.getClass())) {
			found.add(m.currentScene);
		}
		for (int i = m.sceneStack.size() - 1; i >= 0; i--) {
			if (cls.isAssignableFrom(m.sceneStack.get(i).getClass())) {
				found.add(m.sceneStack.get(i));
			}
		}
		for (Scene scene : found) {
			removeScene(scene);
		}
	}

	public static void removeAll(Class cls) {
		removeScenesOfClass(cls);
	}

	public static void removeScenes(Class cls) {
		removeScenesOfClass(cls);
	}

	/** Closes every dialog that is shown or stacked. */
	public static void closeDialogs() {
		removeScenesOfClass(DialogScene.class);
	}

	public static Scene find(Class cls) {
		return findScene(cls);
	}

	public static boolean isOpen(Class cls) {
		return findScene(cls) != null;
	}

	public static void post(Runnable task) {
		addFrameTask(task);
	}

	public static void addPostUpdateTask(Runnable task) {
		addFrameTask(task);
	}

	public static GameApplication getApplication() {
		return getApp();
	}

	public static GameApplication getDisplay() {
		return getApp();
	}

	public static float getWidth() {
		return screenWidth;
	}

	public static float getHeight() {
		return screenHeight;
	}

	public final Scene getTop() {
		return currentScene;
	}

	public final Scene getCurrentScene() {
		return currentScene;
	}

	/** The number of scenes below the current one; see getScene. */
	public final int getSceneCount() {
		return sceneStack.size();
	}

	public final Scene getScene(int index) {
		return sceneAt(index);
	}

	public boolean isLandscape() {
		return isScreenWider();
	}

	public boolean isTablet() {
		return AppInstance.getPlatform().getFormFactor() == 1;
	}

	/**
	 * Clears the key and pointer state of the current scene; false when there is none.
	 */
	public boolean resetInput() {
		Scene scene = currentScene;
		if (scene != null) {
			scene.resetInput();
		}
		return scene != null;
	}
}
