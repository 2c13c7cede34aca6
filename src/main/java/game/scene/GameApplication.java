/*
 * Drives the game's scenes from the render base's frame loop: system events, per-frame logic and
 * painting all go through the SceneManager created in the constructor as stage, while the current
 * scene is read from SceneManager's static accessor. START builds the first scene through the
 * abstract createFirstScene. Each logic tick then splits the elapsed milliseconds into capped
 * steps, processes pointer and key input and updates the stage. Finally, once appFullyInitialized
 * is set, it runs any pending command directly or routes it through the login scene.
 */
package game.scene;

import action.PendingAction;
import app.command.CommandListener;
import app.render.AppInstance;
import app.render.GameApplication.SystemEvent;
import app.render.Graphics;
import app.session.LoginScene2;
import app.ui3.UiFactory;

/**
 * The game's application: scenes on the frame loop of the render base.
 */
public abstract class GameApplication extends app.render.GameApplication
{
	public final AppInstance midlet;
	protected final SceneManager stage;
    public boolean appFullyInitialized;
	/**
	 * Cap on one logic step; with the default, the elapsed time is never split.
	 */
	protected int maxMillisPerUpdate = Integer.MAX_VALUE;

	protected GameApplication(AppInstance midlet) {
		super(midlet);
		this.midlet = midlet;
		stage = new SceneManager(this);
	}
	
	@Override
	public void onSystemEvent(SystemEvent event) {
		if (!isExitingApp()) {
			if (event==SystemEvent.START) {
				systemEventStart();
			} else if (event!=SystemEvent.EXIT) {
				Scene scene = SceneManager.getCurrentSceneStatic();
				if (scene != null) {
					if (event==SystemEvent.RESUME) {
						scene.resetInput();
						PointerInput.initPointers();
						scene.getRootParent();
					} else if (event==SystemEvent.INTERRUPT) {
						scene.resetInput();
						PointerInput.initPointers();
						scene.getDebugDrawer();
					} else if (event==SystemEvent.SIZE_CHANGED) {
						SceneManager sceneManager = SceneManager.getInstance();
						sceneManager.updateScreenSize();
						scene.updateChain();
					}
				}
			}
		}
		// Runs even while the app is exiting, so the base class sees every event.
		super.onSystemEvent(event);
		setScreenModified(true);
	}

	@Override
	public void paintGameView(Graphics g) {
		stage.renderScene(g);
	}

	abstract public Scene createFirstScene();

	protected void systemEventStart() {
		stage.resetRendering();
		Scene scene = createFirstScene();
		SceneManager.setFirstScene(scene);
		stage.update(0);
	}

	@Override
	public void tickGameLogic() {
		int millisLeft = msElapsed;
		// A do-while, so one step runs even when msElapsed is 0; for example 50 ms with a cap of
		// 20 runs steps of 20, 20 and 10.
		do {
			// Split the elapsed time into steps of at most maxMillisPerUpdate
			int millisPassed = Math.min(maxMillisPerUpdate,millisLeft);
			updateInputAndLogic(millisPassed);
			millisLeft -= millisPassed;
		}
		while (millisLeft>0);
		if (appFullyInitialized) {
			CommandListener c = PendingAction.get();
			if (c != null) {
                if (UiFactory.getCanvas().isLoggedIn()) {
                    c.onResult(true);
                } else {
                    LoginScene2.showLogin(c);
                }
			}
		}
	}

	public void updateInputAndLogic(int millisPassed) {
		Scene scene = SceneManager.getCurrentSceneStatic();
		if (scene == null) return;
		if (scene.tickEnabled) {
			PointerInput.processInput();
			keyUpdateStates();
		}
		if (!isExitingApp()) {
			stage.update(millisPassed);
			PointerInput.resetDragged();
		}
	}



}
