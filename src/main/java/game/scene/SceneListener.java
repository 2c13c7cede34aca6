/*
 * Callback for a scene's LOAD and UNLOAD events, sent from Scene.notifyListeners.
 */
package game.scene;

public interface SceneListener 
{

	public static enum SceneEvent {
		LOAD,
		UNLOAD;
	}

	void onSceneEvent(SceneEvent event);
	
}
