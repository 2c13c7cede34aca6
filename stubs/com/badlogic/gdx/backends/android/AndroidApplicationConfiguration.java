package com.badlogic.gdx.backends.android;

/**
 * Stand-in for libGDX's Android backend settings (served only as an AAR).
 */
public class AndroidApplicationConfiguration {
    public boolean useAccelerometer = true;
    public boolean useGyroscope = false;
    public boolean useCompass = true;
    public boolean useWakelock = false;
    public boolean useImmersiveMode = false;
}
