/*
 * Horizontal bar of tab buttons built on ChoiceGroup. Each button gets a dimmed icon and a label
 * that is detached when the button is created. TabLayout gives the selected tab its content width
 * and splits the rest evenly among the others. It calls applyTabHeight on the selected tab and
 * applyTabWidth on the rest, which subclasses override to choose which child shows.
 */
package ui.widget;

import anim.BoxFrame;
import anim.NinePatchLayout;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import scene.LabelActor;
import game.scene.Scene;
import game.scene.SceneManager;

public class TabBar extends ChoiceGroup {

  public TabBar(Scene scene, Widget parent) {
    super(scene, parent);
  }

  /**
   * By default the label is dropped from unselected tabs, and applyTabHeight adds it back on the
   * selected one.
   */
  protected void applyTabWidth(IconTextButton button) {
    button.removeChild(button.getListener());
  }

  @Override
  public IconTextButton createIndexedButton(Scene scene, int index, int count) {
    // A zero or negative count gives an empty label.
    String text = count > 0 ? skin.formatCount(count) : "";
    return createLabeledButton(scene, index, text);
  }

  @Override
  public IconTextButton createLabeledButton(Scene scene, int imageIndex, String label) {
    BoxFrame frame = skin.getImage(4);
    NinePatchLayout background = skin.getStateSprite(frame, UiFactory.ButtonState.NORMAL).buildPatch();
    LabelActor label1 = new LabelActor(skin.iconSheet.getSprite(imageIndex));
    label1.sizeToFit(56, 64);
    label1.alphaProperty.setInt(176);
    IconTextButton button = new IconTextButton(background, label1) {
      @Override
      public void setSelected(boolean value) {
        super.setSelected(value);
        UiFactory skin = TabBar.this.skin;
        setFont(value ? skin.fontWhite : skin.baseFont);
        getIconWidget().alphaProperty.setInt(value ? 255 : 176);
      }
    };
    button.setLayout(new VerticalStack().setAnchors(Alignment.CENTER, Alignment.CENTER));
    button.getLayout().padding.set(10, skin.spaceWidth, 16, skin.spaceWidth);
    button.policyWidth = SizeRule.FROM_ITSELF;
    button.policyHeight = SizeRule.FROM_PARENT;
    button.layoutWeightX = 0;
    button.setText(label);
    // The label becomes the listener and is detached at once; the layout hooks add it back for the
    // selected tab.
    button.setListener(button.getLabel());
    button.removeChild(button.getListener());
    button.setSceneAndTag(scene, "TabButton");
    button.appendDebugTag(label);
    skin.applyButtonStates(button, frame);
    button.setDetailedBackground(null);
    return button;
  }

  @Override
  protected Widget createContainer() {
    Widget container = new TintedActor(-16775118);
    container.setLayout(new TabLayout());
    container.policyWidth = SizeRule.FROM_PARENT;
    container.policyHeight = SizeRule.FROM_ITSELF;
    container.heightProperty.setFloat(137);
    container.resetHeightPolicy();
    addChild(container);
    return container;
  }

  protected void applyTabHeight(IconTextButton button) {
    button.addChild(button.getListener());
  }

  private class TabLayout extends HorizontalStack {

    public TabLayout() {
      setChildrenForcedToMaxHeight(true);
    }

    @Override
    public void layout(Widget container) {
      computeMaxSizes(container);
      float width = container.getInnerWidth();
      int childCount = container.getChildCount();
      // Without children or width there is nothing to lay out, and the divisions below never see a
      // zero child count.
      if (childCount == 0 || width == 0) {
        return;
      }
      // Starting minimum width for the selected tab is the width minus the truncated equal shares
      // of the others. For width 600 and 4 tabs, that is 600 - 3 * 150 = 150.
      int availableWidth = (int) (width - (childCount - 1) * (int) (width / childCount));
      for (int i = 0, count = container.getChildCount(); i < count; i++) {
        // Every child is cast to IconTextButton, so only such buttons may sit in the container.
        IconTextButton button = (IconTextButton) container.getChild(i);
        if (button.isSelected()) {
          button.unlockWidth();
          button.padding.top = 0;
          button.policyWidth = SizeRule.FROM_CHILDREN;
          button.getLayout().minWidthLimit = availableWidth;
          button.getLayout().maxWidthLimit = SceneManager.getScreenWidth();
          button.layoutIfNeeded();
          applyTabHeight(button);
          button.getLabel().updateHeight();
          button.validateLayout();
          button.resetWidthPolicy();
          // The selected tab grows to its content, and its final width replaces availableWidth;
          // with several selected tabs, the last one wins.
          availableWidth = (int) button.widthProperty.getFloatValue();
        }
      }
      if (childCount > 1) {
        // The other tabs split what remains: a 240-wide selected tab in 600 leaves 120 for each of
        // 3. With no selection, availableWidth stays 150, giving 150 each.
        int unselectedWidth = (int) ((width - availableWidth) / (childCount - 1));
        for (int i = 0, count = container.getChildCount(); i < count; i++) {
          IconTextButton button = (IconTextButton) container.getChild(i);
          if (button.isSelected()) continue;
          button.unlockWidth();
          button.padding.top = 20;
          applyTabWidth(button);
          button.getLayout().minWidthLimit = unselectedWidth;
          button.getLayout().maxWidthLimit = unselectedWidth;
          button.layoutIfNeeded();
          button.validateLayout();
          button.widthProperty.setFloat(unselectedWidth);
          button.resetWidthPolicy();
        }
      }
      float height = getStackedHeight(container);
      container.setSizeIfAdjusted(width, height);
      placeChildren(container, height);
      alignChildrenX(container, 0);
    }
  }
}
