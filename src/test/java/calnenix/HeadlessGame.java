package calnenix;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.android.NoOpGL;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;

import ads.DesktopPlatform;

import game.scene.Scene;
import game.scene.SceneManager;

import app.widget.IconTextButton;

import ui.widget.Widget;

/**
 * Starts the game as the desktop launcher does (the real listener with the desktop platform) under
 * libGDX's headless backend, with a GL that draws nothing, in a 1280x720 screen. Frames run only
 * when a test asks for them, on the game's thread; the game's files (local files and preferences)
 * go to a temporary folder. A throw on the game's thread fails the test's call.
 */
public final class HeadlessGame implements AutoCloseable {

    /**
     * How long a test waits for what it waits for before it fails: waits end on their condition, and
     * this limit is long enough for a shared machine under load.
     */
    public static final long LIMIT_MS = 300_000;

    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    /** The folder that holds this run's files. */
    public final File dir;
    private final Semaphore frameRequests = new Semaphore(0);
    private final Semaphore framesDone = new Semaphore(0);
    private final CompletableFuture<Void> created = new CompletableFuture<>();
    private final HeadlessApplication app;
    private volatile Throwable failure;
    private InputProcessor input;

    private HeadlessGame() throws Exception {
        dir = Files.createTempDirectory("calnenix").toFile();
        final CalneNixApplicationListener listener = new CalneNixApplicationListener(new DesktopPlatform());
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = Path.of(System.getProperty("user.home")).relativize(dir.toPath()) + "/prefs/";
        app = new HeadlessApplication(new ApplicationListener() {
            @Override
            public void create() {
                Gdx.gl = Gdx.gl20 = NoOpGL.create();
                Gdx.graphics = new MockGraphics() {
                    @Override
                    public int getWidth() {
                        return WIDTH;
                    }

                    @Override
                    public int getHeight() {
                        return HEIGHT;
                    }

                    @Override
                    public int getBackBufferWidth() {
                        return WIDTH;
                    }

                    @Override
                    public int getBackBufferHeight() {
                        return HEIGHT;
                    }

                    @Override
                    public GL20 getGL20() {
                        return Gdx.gl20;
                    }
                };
                Gdx.input = new MockInput() {
                    @Override
                    public void setInputProcessor(InputProcessor processor) {
                        input = processor;
                    }

                    @Override
                    public InputProcessor getInputProcessor() {
                        return input;
                    }
                };
                Gdx.files = new LocalFiles(Gdx.files, dir);
                try {
                    listener.create();
                    created.complete(null);
                } catch (Throwable t) {
                    created.completeExceptionally(t);
                }
            }

            @Override
            public void render() {
                frameRequests.acquireUninterruptibly();
                try {
                    ((MockGraphics) Gdx.graphics).updateTime();
                    ((MockGraphics) Gdx.graphics).incrementFrameId();
                    app.executeRunnables();
                    listener.render();
                } catch (Throwable t) {
                    failure = t;
                }
                framesDone.release();
            }

            @Override
            public void resize(int width, int height) {
                listener.resize(width, height);
            }

            @Override
            public void pause() {
                listener.pause();
            }

            @Override
            public void resume() {
                listener.resume();
            }

            @Override
            public void dispose() {
            }
        }, config);
    }

    /**
     * Starts the game; create() has run when this returns. A test that sets no host points the game
     * at a closed port on this machine, so that no request leaves it.
     */
    public static HeadlessGame start() throws Exception {
        if (System.getProperty("calnenix.host") == null) {
            System.setProperty("calnenix.host", "localhost:1");
        }
        HeadlessGame game = new HeadlessGame();
        game.created.get(LIMIT_MS, TimeUnit.MILLISECONDS);
        return game;
    }

    /** Runs count frames on the game's thread; actions that the game posted run before each. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frameRequests.release();
            try {
                if (!framesDone.tryAcquire(LIMIT_MS, TimeUnit.MILLISECONDS)) {
                    throw new AssertionError("A frame did not end in " + LIMIT_MS + " ms");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (failure != null) {
                throw new AssertionError("The game failed", failure);
            }
        }
    }

    /** Runs the action on the game's thread before the next frame, and returns its result. */
    public <T> T call(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        frames(1);
        return result.getNow(null);
    }

    public void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs frames until the condition, checked on the game's thread, holds; each frame waits
     * about 16 ms so that timers and downloads move on. False if it did not hold within LIMIT_MS.
     */
    public boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) {
                return true;
            }
            Thread.sleep(16);
        }
        return false;
    }

    /** The scene on top of the scene stack. */
    public Scene top() {
        return call(() -> SceneManager.getInstance().getTop());
    }

    /** Runs frames until a scene of the class is on top, and returns it; fails after LIMIT_MS. */
    public <S extends Scene> S waitFor(Class<S> sceneClass) throws InterruptedException {
        long end = System.currentTimeMillis() + LIMIT_MS;
        while (System.currentTimeMillis() < end) {
            Scene top = top();
            if (sceneClass.isInstance(top)) {
                return sceneClass.cast(top);
            }
            Thread.sleep(16);
        }
        throw new AssertionError("No " + sceneClass.getSimpleName() + " on top, but " + top());
    }

    /** Presses and releases the screen at (x, y), y counted from the top, with frames between. */
    public void tap(float x, float y) {
        run(() -> input.touchDown((int) x, (int) y, 0, 0));
        frames(2);
        run(() -> input.touchUp((int) x, (int) y, 0, 0));
        frames(2);
    }

    /** Drags the screen from (x, y) to (x, toY) as a finger does, 20 pixels a frame. */
    public void drag(float x, float y, float toY) {
        run(() -> input.touchDown((int) x, (int) y, 0, 0));
        frames(2);
        for (int i = 1, steps = (int) Math.abs(toY - y) / 20; i <= steps; i++) {
            int at = (int) (y + (toY - y) * i / steps);
            run(() -> input.touchDragged((int) x, at, 0));
            frames(1);
        }
        run(() -> input.touchUp((int) x, (int) toY, 0, 0));
        frames(2);
    }

    /** Taps the middle of the widget. */
    public void tap(Widget widget) {
        float[] centre = call(() -> {
            var position = widget.getAbsolutePosition();
            return new float[]{position.x + widget.getWidth() / 2, position.y + widget.getHeight() / 2};
        });
        tap(centre[0], centre[1]);
    }

    /** Runs frames until the top scene shows a button that reads the text, and returns it; fails after LIMIT_MS. */
    public IconTextButton button(String text) throws InterruptedException {
        IconTextButton[] found = new IconTextButton[1];
        if (!until(() -> {
            Scene top = SceneManager.getInstance().getTop();
            return top != null && (found[0] = find(top.getRootLayer(), text)) != null;
        })) {
            throw new AssertionError("No button " + text + " in " + top());
        }
        return found[0];
    }

    private static IconTextButton find(Widget widget, String text) {
        return (IconTextButton) find(widget, w -> w instanceof IconTextButton button && text.equals(button.getText())
                && button.visibleProperty.getBoolean());
    }

    /** The first widget at or under the widget, depth first, that matches. */
    public static Widget find(Widget widget, Predicate<Widget> match) {
        if (match.test(widget)) {
            return widget;
        }
        for (Widget child : widget.children) {
            Widget found = find(child, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A field of the object, declared by its class or one of its superclasses, read by reflection. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name);
    }

    /** Types the text as a keyboard does, one character at a time. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            run(() -> input.keyTyped(c));
        }
        frames(2);
    }

    /** Ends the game's loop and deletes the folder. */
    @Override
    public void close() {
        Gdx.app.exit();
        frameRequests.release(2);
        new FileHandle(dir).deleteDirectory();
    }

    /** The headless files with local files kept in the run's folder. */
    private static final class LocalFiles implements com.badlogic.gdx.Files {
        private final com.badlogic.gdx.Files files;
        private final File dir;

        LocalFiles(com.badlogic.gdx.Files files, File dir) {
            this.files = files;
            this.dir = dir;
        }

        @Override
        public FileHandle getFileHandle(String path, FileType type) {
            return type == FileType.Local ? local(path) : files.getFileHandle(path, type);
        }

        @Override
        public FileHandle classpath(String path) {
            return files.classpath(path);
        }

        @Override
        public FileHandle internal(String path) {
            return files.internal(path);
        }

        @Override
        public FileHandle external(String path) {
            return files.external(path);
        }

        @Override
        public FileHandle absolute(String path) {
            return files.absolute(path);
        }

        @Override
        public FileHandle local(String path) {
            return files.absolute(new File(dir, path).getPath());
        }

        @Override
        public String getExternalStoragePath() {
            return files.getExternalStoragePath();
        }

        @Override
        public boolean isExternalStorageAvailable() {
            return true;
        }

        @Override
        public String getLocalStoragePath() {
            return dir.getPath() + File.separator;
        }

        @Override
        public boolean isLocalStorageAvailable() {
            return true;
        }
    }
}
