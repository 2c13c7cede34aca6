/*
 * Help menu with three links: the FAQ page, the terms of service page and a support email address.
 * Each button sends a tracking event, closes the menu and opens its link through the app's URL
 * handler.
 */
package calnenix.scene.menu.online;

import app.config.GameConfig;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

public class ShopMenuScene extends MenuDialogScene {

    public ShopMenuScene() {

        this.title = getString(112);
        // The FAQ and email buttons use literal labels through addIconButton, while the terms
        // button uses a text id.
        addIconButton(25, "FAQ", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("FAQ");
                close();
                // open the FAQ page
                AppInstance.get().openUrl(GameConfig.getFaqUrl());
            }
        });
        addButtonWithTextId(25, 778, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("TOS");
                close();
                // open the terms of service page
                AppInstance.get().openUrl(GameConfig.getTermsUrl());
            }
        });
        addIconButton(26, "help@support.example", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("SUPPORT_EMAIL");
                close();
                // launch the email client with the support address in it
                AppInstance.get().openUrl("mailto:help@support.example");
            }
        });
    }
}
