/*
 * Full-screen scene where the player picks how to log in, with the title music started when it is
 * shown. Two provider buttons are added only when the ads handler reports their method available,
 * and the other two buttons are always added. Provider and guest clicks go through
 * loginWithProvider, which keeps the pressed button disabled until the login command reports back.
 * The remaining button hands control to the canvas's login scene. Each button is registered with
 * the app under its method and kept in a field, so addLoginButtons can later place the same
 * buttons on another widget.
 */
package calnenix.scene.menu.offline;

import app.command.CommandListener;
import app.input.ClickListener;
import ads.AdsHandler;
import app.session.LoginMethod;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.session.LoginScene2;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.scene.menu.support.MenuFullscreenScene;

public class SelectLoginMethodScene extends MenuFullscreenScene {

    /**
     * These stay null for a method that was not available when the menu was built, and
     * addLoginButtons checks for that.
     */
    private IconTextButton googleButton;
    private IconTextButton facebookButton;
    private IconTextButton calneNixButton;
    private IconTextButton guestButton;

    public SelectLoginMethodScene() {
        this.background = app.loginBackground;
    }

    @Override
    public void show() {
        super.show();
        this.resources.playSound("music/music_title.mp3");
        this.resources.setVolume(app.getVolume());
        this.sendEvent("selectLoginScene", "a", "0");
    }

    @Override
    protected IconTextButton createDefaultTransition() {
        // no default button, the user chooses between login methods
        return null;
    }

    @Override
    protected void createMenuButtons() {
        super.createMenuButtons();

        // The panel's buttons are stretched to the maximum width and keep the case of their
        // labels.
        this.mainPanel.getLayout().childrenForcedToMaxWidth = true;
        this.uppercaseButtons = false;

        final AdsHandler adsHandler = AppInstance.get().getAdsHandler();


        // The local m is reused for the availability check and the registration of each optional
        // provider, while the click handlers pass the constants themselves.
        LoginMethod m = LoginMethod.Google;
        if( adsHandler.isAvailable(m) ) {
            googleButton = addButtonAt(142, getString(1389), new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget w) {
                    loginWithProvider( googleButton,  LoginMethod.Google);
                    sendEvent("selectLoginButton", "method", "Google");
                }
            });
            app.registerLoginButton(googleButton, m);
        }

         m = LoginMethod.Facebook;
        if( adsHandler.isAvailable(m) ) {
            facebookButton = addButtonAt(144, getString(1388), new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget w) {
                    loginWithProvider( facebookButton,  LoginMethod.Facebook);
                    sendEvent("selectLoginButton", "method", "Facebook");
                }
            });
            app.registerLoginButton(facebookButton, m);
        }

        calneNixButton = addButtonAt(145, getString(1390), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                // let the login scene take over
                SceneManager.setFirstScene(canvas.loginScene);
                sendEvent("selectLoginButton", "method", "CalneNix");
            }
        });
        app.registerLoginButton(calneNixButton, LoginMethod.CalneNix);

        guestButton = addButtonAt(145, getString(615), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                loginWithProvider( guestButton,  LoginMethod.Guest);
                sendEvent("selectLoginButton", "method", "Guest");
            }
        });
        // The guest button is the one drawn highlighted.
        app.setButtonHighlighted(guestButton, true);
        app.registerLoginButton(guestButton, LoginMethod.Guest);
    }

    /**
     * The callback re-enables the button whatever the result, so both a failed and a successful
     * login make it pressable again.
     */
    private void loginWithProvider( final IconTextButton b,  final LoginMethod method) {
        // disable the button to prevent double press
        b.enabledProperty.setBoolean(false);
        LoginScene2.LoginParams params = new LoginScene2.LoginParams();
        params.retryable = true;
        // when finished, re-enable the button
        params.addCallback(new CommandListener() {
            @Override
            public void onResult(boolean result) {
                b.enabledProperty.setBoolean(true);
            }
        });
        LoginScene2.loginWithMethod(params, method );
    }

    /**
     * Adds the login buttons that were created to the given widget.
     */
    public void addLoginButtons( final Widget layer) {
        // Each null check covers a button that was never created, either because its method was
        // unavailable or because createMenuButtons has not run yet.
        if( this.googleButton != null ) layer.addChild(this.googleButton);
        if( this.facebookButton != null ) layer.addChild(this.facebookButton);
        if( this.calneNixButton != null ) layer.addChild(this.calneNixButton);
        if( this.guestButton != null ) layer.addChild(this.guestButton);
    }
}
