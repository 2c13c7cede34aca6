package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;

/**
 * Stand-in for libGDX's Android backend activity (served only as an AAR): it keeps the game's
 * listener and gives a plain view in place of the GL surface, which a test host can't run.
 */
public class AndroidApplication extends Activity {

    private ApplicationListener listener;
    private AndroidApplicationConfiguration config;

    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        this.listener = listener;
        this.config = config;
        return new View(this);
    }

    public ApplicationListener getApplicationListener() {
        return listener;
    }

    public AndroidApplicationConfiguration getConfiguration() {
        return config;
    }
}
