package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;

/**
 * Stand-in for libGDX's Android backend activity (served only as an AAR): it runs the game's listener on the
 * main looper in place of a GL thread. It sets Gdx's application, graphics, input, audio, files, net and a GL that
 * draws nothing; the listener is created and sized on the first frame after onResume once the view has its
 * size, renders on each frame of the main looper, is paused in onPause, resumed in a later onResume and
 * disposed in onDestroy. Input and audio do nothing; local files live in the activity's files folder.
 */
public class AndroidApplication extends Activity implements Application {

    private ApplicationListener listener;
    private AndroidApplicationConfiguration config;
    private View view;
    private AndroidGraphics graphics;
    private final Input input = new MockInput();
    private final Audio audio = new MockAudio();
    private AndroidFiles files;
    /** The network: HTTP as libGDX's Java one; a link opens in the device's browser through a view intent. */
    private final Net net = new HeadlessNet(new HeadlessApplicationConfiguration()) {
        @Override
        public boolean openURI(String uri) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        }
    };
    private final Array<Runnable> runnables = new Array<>();
    private final Array<Runnable> executedRunnables = new Array<>();
    private final Array<LifecycleListener> lifecycleListeners = new Array<>();
    private ApplicationLogger applicationLogger;
    private int logLevel = LOG_INFO;
    private boolean created;
    private boolean resumeListener;
    private int width;
    private int height;
    private final Choreographer.FrameCallback frame = frameTimeNanos -> onFrame();

    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        GdxNativesLoader.load();
        this.listener = listener;
        this.config = config;
        view = new View(this);
        graphics = new AndroidGraphics(view);
        files = new AndroidFiles(getFilesDir());
        Gdx.app = this;
        Gdx.graphics = graphics;
        Gdx.input = input;
        Gdx.audio = audio;
        Gdx.files = files;
        Gdx.net = net;
        Gdx.gl = graphics.getGL20();
        Gdx.gl20 = graphics.getGL20();
        return view;
    }

    public ApplicationListener getApplicationListener() {
        return listener;
    }

    public AndroidApplicationConfiguration getConfiguration() {
        return config;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Choreographer.getInstance().postFrameCallback(frame);
    }

    /** One frame: create and size the listener first, then resume or resize it as needed, run what was posted and render. */
    private void onFrame() {
        Choreographer.getInstance().postFrameCallback(frame);
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        graphics.updateTime();
        if (!created) {
            created = true;
            width = view.getWidth();
            height = view.getHeight();
            listener.create();
            listener.resize(width, height);
        } else if (width != view.getWidth() || height != view.getHeight()) {
            width = view.getWidth();
            height = view.getHeight();
            listener.resize(width, height);
        }
        if (resumeListener) {
            resumeListener = false;
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.resume();
            }
            listener.resume();
        }
        synchronized (runnables) {
            executedRunnables.clear();
            executedRunnables.addAll(runnables);
            runnables.clear();
        }
        for (Runnable runnable : executedRunnables) {
            runnable.run();
        }
        graphics.incrementFrameId();
        listener.render();
    }

    @Override
    protected void onPause() {
        Choreographer.getInstance().removeFrameCallback(frame);
        if (created) {
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.pause();
            }
            listener.pause();
            resumeListener = true;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (created) {
            for (LifecycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.dispose();
            }
            listener.dispose();
            created = false;
        }
        super.onDestroy();
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    @Override
    public Input getInput() {
        return input;
    }

    @Override
    public Files getFiles() {
        return files;
    }

    @Override
    public Net getNet() {
        return net;
    }

    @Override
    public void log(String tag, String message) {
        // Each log, error and debug call here writes straight to Android's Log, so a logger given
        // to setApplicationLogger is never used; libGDX's backend sends these calls through its
        // application logger instead.
        if (logLevel >= LOG_INFO) {
            Log.i(tag, message);
        }
    }

    @Override
    public void log(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_INFO) {
            Log.i(tag, message, exception);
        }
    }

    @Override
    public void error(String tag, String message) {
        if (logLevel >= LOG_ERROR) {
            Log.e(tag, message);
        }
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_ERROR) {
            Log.e(tag, message, exception);
        }
    }

    @Override
    public void debug(String tag, String message) {
        if (logLevel >= LOG_DEBUG) {
            Log.d(tag, message);
        }
    }

    @Override
    public void debug(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_DEBUG) {
            Log.d(tag, message, exception);
        }
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public void setApplicationLogger(ApplicationLogger applicationLogger) {
        this.applicationLogger = applicationLogger;
    }

    @Override
    public ApplicationLogger getApplicationLogger() {
        // Null until setApplicationLogger is called, unlike libGDX's backend, which starts with an
        // Android logger.
        return applicationLogger;
    }

    @Override
    public ApplicationType getType() {
        return ApplicationType.Android;
    }

    @Override
    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public long getJavaHeap() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getNativeHeap() {
        return Debug.getNativeHeapAllocatedSize();
    }

    @Override
    public Preferences getPreferences(String name) {
        return new AndroidPreferences(getSharedPreferences(name, MODE_PRIVATE));
    }

    /** The game copies through its own clipboard. */
    @Override
    public Clipboard getClipboard() {
        // Null in this stub, unlike libGDX's backend, which returns an Android clipboard.
        return null;
    }

    @Override
    public void postRunnable(Runnable runnable) {
        synchronized (runnables) {
            // Only queues the runnable; libGDX's backend also asks the graphics to render, which
            // this loop does on every frame anyway.
            runnables.add(runnable);
        }
    }

    @Override
    public void exit() {
        new Handler(Looper.getMainLooper()).post(this::finish);
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.removeValue(listener, true);
        }
    }
}
