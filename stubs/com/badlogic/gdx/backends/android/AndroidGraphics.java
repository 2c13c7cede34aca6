package com.badlogic.gdx.backends.android;

import android.util.DisplayMetrics;
import android.view.View;

import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;

/**
 * Stand-in for libGDX's Android graphics (served only as an AAR): the size is the game view's, the density the
 * display's, and the GL is one that draws nothing. Time and frame ids are counted as the headless backend
 * counts them.
 */
public class AndroidGraphics extends MockGraphics {

    private final View view;
    private final GL20 gl = NoOpGL.create();

    public AndroidGraphics(View view) {
        this.view = view;
    }

    @Override
    public GL20 getGL20() {
        return gl;
    }

    @Override
    public int getWidth() {
        return view.getWidth();
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    @Override
    public int getBackBufferWidth() {
        return view.getWidth();
    }

    @Override
    public int getBackBufferHeight() {
        return view.getHeight();
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    @Override
    public float getPpiX() {
        return metrics().xdpi;
    }

    @Override
    public float getPpiY() {
        return metrics().ydpi;
    }

    @Override
    public float getPpcX() {
        return metrics().xdpi / 2.54f;
    }

    @Override
    public float getPpcY() {
        return metrics().ydpi / 2.54f;
    }

    @Override
    public float getDensity() {
        return metrics().density;
    }

    @Override
    public GraphicsType getType() {
        return GraphicsType.AndroidGL;
    }
}
