package tbs;

import app.config.GameConfig;

import tbs.iap.IapManager;

/**
 * The game's Android activity: its configuration, the Play Store's billing and the push token.
 */
public class MainActivity extends GameActivity {

    public MainActivity() {
        tbsConfig = new GameConfig();
    }

    @Override
    protected void createIap() {
        iap = new IapManager(this, "");
        lifecycleFacades.add(iap);
    }

    @Override
    protected String getDeviceNotificationTokenFromActivity() {
        return MessagingPreferences.getRegistrationId(this);
    }
}
