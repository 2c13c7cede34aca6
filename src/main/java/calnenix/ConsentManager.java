/*
 * Tracks ad consent as one shared static status. The status comes from the canvas settings flags
 * consentUnset and adsConsent and from region flags kept on the logged player. refreshConsent
 * chooses the status by region, then may ask for tracking or show a two-button dialog. Both dialog
 * buttons lead to setStatus, which saves the choice and passes it to the platform. syncAdsFlag
 * reports an authorized status to the platform until a report succeeds.
 */
package calnenix;

import app.pointer.PointerInputEvent;

import app.render.AppInstance;

import app.ui3.UiFactory;

import app.input.ClickListener;

import game.scene.SceneManager;

import ui.widget.Widget;

import calnenix.scene.dialog.MoreButtonsDialogScene;

public class ConsentManager {

    /**
     * Created lazily by getInstance on first use.
     */
    static ConsentManager instance;
    public static ConsentStatus consentStatus = ConsentStatus.NOT_DETERMINED;
    /**
     * No-op Runnable built by ensureCallback and passed to requestTracking.
     */
    public static Runnable emptyCallback = null;
    /**
     * Set from reportConsent's return value, so reporting stops after the first call that returns
     * true.
     */
    public boolean reported = false;

    public static ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    /**
     * Only AUTHORIZED grants consent. applyConsent then recomputes the status from settings, so
     * passing NOT_DETERMINED or RESTRICTED ends as DENIED.
     */
    public static void setStatus(ConsentStatus status) {
        consentStatus = status;
        boolean allowed = status == ConsentStatus.AUTHORIZED;
        getInstance().applyConsent(allowed);
    }

    public void refreshConsent() {
        // GDPR is tested first, so a player flagged for both regions follows the GDPR rules.
        if (isGdprRegion()) {
            if (UiFactory.getCanvas().settings.consentUnset) {
                consentStatus = ConsentStatus.NOT_DETERMINED;
                // Ads are switched off but consentUnset stays true and nothing is saved, so the
                // status is undetermined again on the next refresh.
                UiFactory.getCanvas().settings.adsConsent = false;
            } else {
                updateStatusFromSettings();
            }
        } else if (isCcpaRegion()) {
            if (UiFactory.getCanvas().settings.consentUnset) {
                // Outside GDPR, unset consent defaults to authorized without saving, and
                // consentUnset stays true.
                UiFactory.getCanvas().settings.adsConsent = true;
                consentStatus = ConsentStatus.AUTHORIZED;
            } else {
                updateStatusFromSettings();
            }
        } else if (UiFactory.getCanvas().settings.consentUnset) {
            UiFactory.getCanvas().settings.adsConsent = true;
            consentStatus = ConsentStatus.AUTHORIZED;
        } else {
            updateStatusFromSettings();
        }

        // applyAgeRestriction is always called and may request tracking; the dialog is shown only
        // when it returns false and a GDPR player is still undetermined.
        if (!applyAgeRestriction() && isGdprRegion() && consentStatus == ConsentStatus.NOT_DETERMINED) {
            promptIfGdpr();
        }
    }

    public void ensureCallback() {
        if (emptyCallback == null) {
            emptyCallback = new Runnable() {
                @Override
                public void run() {
                }
            };
        }
    }

    public boolean isCcpaRegion() {
        // A missing flag reads as 0, so players are not in the CCPA region by default.
        long flag = UiFactory.getCanvas().loggedPlayer.getLong("ccpa_region", 0);
        return flag == 1;
    }

    public boolean isGdprRegion() {
        // A missing flag reads as 1, so players count as in the GDPR region by default.
        long flag = UiFactory.getCanvas().loggedPlayer.getLong("gdpr_region", 1);
        return flag == 1;
    }

    public boolean isRegulated() {
        return isCcpaRegion() || isGdprRegion();
    }

    public void updateStatusFromSettings() {
        consentStatus = UiFactory.getCanvas().settings.adsConsent
                ? ConsentStatus.AUTHORIZED : ConsentStatus.DENIED;
    }

    public void setCcpaRegion(boolean value) {
        // Stored as 1 or 0 to match the getLong checks above.
        UiFactory.getCanvas().loggedPlayer.getProperties().put("ccpa_region", value ? 1 : 0);
    }

    public void setGdprRegion(boolean value) {
        UiFactory.getCanvas().loggedPlayer.getProperties().put("gdpr_region", value ? 1 : 0);
    }

    /**
     * Writes both settings and saves them, derives the status from the saved flag, then tells the
     * platform.
     */
    public void applyConsent(boolean granted) {
        UiFactory.getCanvas().settings.adsConsent = granted;
        UiFactory.getCanvas().settings.consentUnset = false;
        UiFactory.getCanvas().settings.save();
        updateStatusFromSettings();
        AppInstance.getInstance().getPlatform().setConsent(granted);
    }

    public void promptIfGdpr() {
        ensureCallback();
        if (isGdprRegion()) {
            showConsentDialog();
        }
    }

    public void showConsentDialog() {
        ensureCallback();
        final MoreButtonsDialogScene dialog = new MoreButtonsDialogScene(
                1912,
                1911
        );
        dialog.firstButton.setText("OK");
        // The OK button grants consent; the second button, labelled from canvas text 161, denies
        // it. Each closes the dialog before updating the status.
        dialog.firstButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                dialog.close();
                setStatus(ConsentStatus.AUTHORIZED);
            }
        });

        dialog.secondButton.setText(UiFactory.getCanvas().getText(161));
        dialog.secondButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                dialog.close();
                setStatus(ConsentStatus.DENIED);
            }
        });

        SceneManager.showScene(dialog);
    }

    public boolean applyAgeRestriction() {
        ensureCallback();
        // Only for platform type 0 with an OS major version of 14 or above: tracking is requested
        // with the no-op callback, and returning true stops refreshConsent from showing the
        // dialog.
        if (AppInstance.getInstance().getPlatform().getPlatformType() == 0) {
            int age = AppInstance.getInstance().getPlatform().getOsVersion().getMajor();
            if (age >= 14) {
                AppInstance.getInstance().getPlatform().requestTracking(emptyCallback);
                return true;
            }
        }
        return false;
    }

    public void syncAdsFlag(int flag) {
        // Runs only while authorized and not yet reported; a false from reportConsent leaves it to
        // retry on the next call.
        if (!reported && consentStatus == ConsentStatus.AUTHORIZED) {
            reported = AppInstance.getInstance().getPlatform().reportConsent();
        }
    }

    public static enum ConsentStatus {
        NOT_DETERMINED, RESTRICTED, DENIED, AUTHORIZED
    }
}
