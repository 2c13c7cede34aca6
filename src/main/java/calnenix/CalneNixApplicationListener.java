/*
 * Connects the libGDX lifecycle to the game's AppInstance and GameApplication. create builds and
 * registers the AppInstance, makes a camera sized to the screen and runs resize. render turns
 * frame time into whole milliseconds and hands it with the camera to the application. Any
 * throwable from render goes to handleCrash, which rethrows it with scene debug text. pause and
 * resume set the application's paused flag and send it a system event; dispose logs the session
 * stop and exits.
 */
package calnenix;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;

import app.render.AppInstance;

import app.render.GameApplication;

import ads.AdsHandler;

import game.scene.SceneManager;

import calnenix.scene.ingame.InGameScene;

public class CalneNixApplicationListener implements ApplicationListener {

    /**
     * Null until create runs, which is why pause and resume check it.
     */
    private AppInstance game;
    private final AdsHandler platform;
    private OrthographicCamera camera;
    /** The fraction of a millisecond that the last frame left over. */
    private float msRemainder;

    public CalneNixApplicationListener(AdsHandler platform) {
        this.platform = platform;
    }

    /**
     * Never returns: it prints the original trace, then throws a wrapper whose message holds the
     * active scene's debug log plus in-game scene info when that scene exists.
     */
    public void handleCrash(Throwable ex) {
        SceneManager sceneManager = SceneManager.getInstance();
        String info = "";
        if (sceneManager != null) {
            info = sceneManager.buildDebugLog(sceneManager.getActiveScene(), "");
            // findScene can return null when no in-game scene is loaded, which the next check
            // handles.
            InGameScene gameScene = (InGameScene) SceneManager.findScene(InGameScene.class);
            if (gameScene != null) {
                info += "\n" + gameScene.getDebugInfo();
            }
        }
        ex.printStackTrace();
        RuntimeException ourGameException = new RuntimeException(info, ex);
        // An empty trace means the wrapper adds no frames of its own, so the cause's trace carries
        // the crash location.
        ourGameException.setStackTrace(new StackTraceElement[0]);
        throw ourGameException;
    }

    @Override
    public void create() {
        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();
        System.err.println(this.getClass() + " ### LIFECYCLE CREATE ###"
                + " iso639:" + System.getProperty("tbs.games.iso639")
                + ", OS:" + System.getProperty("tbs.games.os.version")
                + ", wXh@dpi:" + screenWidth + "x" + screenHeight + "@" + platform.getDpi()
                + ", model:" + System.getProperty("tbs.games.device.model"));
        game = new AppInstance(platform, CalneNixCanvas.class);
        // Registered as the shared instance before resize and the first render, since other code
        // reaches it through AppInstance.getInstance().
        AppInstance.setInstance(game);
        camera = new OrthographicCamera(screenWidth, screenHeight);
        // The camera already exists, so resize only configures it and notifies the platform.
        resize((int) screenWidth, (int) screenHeight);
    }

    @Override
    public void dispose() {
        System.err.println(this.getClass()
                + " ### LIFECYCLE DISPOSE ###");
        GameApplication.logStopSession();
        game.getApplication().exitApp();
    }

    @Override
    public void pause() {
        System.err.println(this.getClass()
                + " ### LIFECYCLE PAUSE ###");
        if (game != null) {
            if (game.getPlatform() != null) {
                // The platform is told first, then the application is flagged paused and sent
                // INTERRUPT.
                game.getPlatform().onPause();
            }
            final GameApplication gameApp = game.getApplication();
            if (gameApp != null) {
                gameApp.paused = true;
                gameApp.onSystemEvent(GameApplication.SystemEvent.INTERRUPT);
            }
        }
    }

    @Override
    public void render() {
        try {
            // Delta time is converted from seconds to whole milliseconds, so 0.0167 s gives 16,
            // and the 0.7 left over goes to the next frame.
            float ms = Gdx.graphics.getDeltaTime() * 1000 + msRemainder;
            msRemainder = ms - (int) ms;
            // Only whole milliseconds reach the application; a frame under 1 ms with no carried
            // remainder passes 0.
            game.getApplication().render(camera, (int) ms);
        } catch (Throwable ex) {
            // Catches Error as well as Exception, so every render failure goes through
            // handleCrash.
            handleCrash(ex);
        }
    }

    @Override
    public void resize(int width, int height) {
        GameApplication.setScreenModified(true);
        System.err.println(this.getClass()
                + " ### LIFECYCLE RESIZE "
                + width + "x" + height + " ###");
        // Covers resize being called before create has made a camera.
        if (camera == null) {
            camera = new OrthographicCamera(width, height);
        }
        camera.setToOrtho(false, width, height);
        // With y-down false, the origin is the bottom-left corner and the view is centred on the
        // screen middle.
        camera.position.set(width / 2f, height / 2f, 0f);
        camera.update();
        platform.onResize(width, height);
    }

    @Override
    public void resume() {
        System.err.println(this.getClass()
                + " ### LIFECYCLE RESUME ###");
        if (game != null) {
            final GameApplication gameApp = game.getApplication();
            gameApp.paused = false;
            gameApp.onSystemEvent(GameApplication.SystemEvent.RESUME);
        }
    }
}
