/*
 * Tab bar that changes which child TabBar's layout hooks toggle: unselected tabs lose their icon,
 * and the selected tab gets it back.
 */
package ui.widget;

import app.widget.IconTextButton;
import game.scene.Scene;
import calnenix.scene.account.TabScene;

public class AccountTabBar extends TabBar {

  public AccountTabBar(TabScene scene, Widget parent) {
      super(scene, parent);
    }

    @Override
    protected void applyTabWidth(IconTextButton button) {
      button.removeChild(button.getIcon());
    }

    @Override
    public IconTextButton createLabeledButton(Scene scene, int imageIndex, String label) {
      IconTextButton button = super.createLabeledButton(scene, imageIndex, label);
      // The parent call detaches the label, so it is added back here; these hooks only touch the
      // icon, so the text then shows on every tab.
      button.addChild(button.getListener());
      return button;
    }

    @Override
    protected void applyTabHeight(IconTextButton button) {
      button.addChild(button.getIcon());
    }
  }
