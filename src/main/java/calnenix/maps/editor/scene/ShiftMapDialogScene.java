/*
 * Shows four arrow buttons laid out as a cross and shifts the content of the edited map each time
 * one is clicked. Each click calls shiftMap, which applies the offset to the map of the given
 * editor view at once. For that reason no OK or Cancel button is shown, and nothing is held back
 * for a confirm step. The title gives the map's slot count and map count, as in "8 x 4".
 */
package calnenix.maps.editor.scene;

import anim.GobSet;

import app.input.ClickListener;
import app.layout.GridLayout;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.maps.GameMap;
import app.pointer.PointerInputEvent;
import app.widget.Button;
import app.widget.IconTextButton;

import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.BlankWidget;
import ui.widget.Widget;

import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.scene.dialog.ConfirmationDialogScene;

/**
 * Dialog with arrow buttons that shift the content of the edited map.
 */
public class ShiftMapDialogScene extends ConfirmationDialogScene {
   /**
    * Pending offsets. shiftMap adds a click's delta, applies it and then resets both to zero, so
    * each call passes only that one click's step.
    */
   private int             shiftY;
   private int             shiftX;
   private final MapEditorView mapSprite;

   /**
    * @param mapSprite the map editor view whose map is shifted.
    */
   public ShiftMapDialogScene(MapEditorView mapSprite) {
      this.mapSprite = mapSprite;
      setCancelable(false);
      showCancelButton = false;
      showOkButton = false;
      GameMap map = mapSprite.getMap();
      title = map.getSlotCount() + " x " + map.getMapCount();
   }

   private Widget createArrowPanel() {
      Widget content = new Widget();

      LayoutBase layout = new GridLayout(3, 3, 12, app.halfLineHeight);
      // Center all buttons.
      layout.setAnchors(Alignment.CENTER, Alignment.CENTER);

      content.setLayout(layout);

      // === Add the link buttons. ===
      Button linkLeft = createArrowButton(54);
      Button linkRight = createArrowButton(53);
      Button linkForward = createArrowButton(55);
      Button linkBack = createArrowButton(56);

      linkLeft.setActionListener(new ClickListener() {
         @Override
         public void onClick(PointerInputEvent evt, Widget sprite) {
            shiftMap(-1, 0);
         }
      });
      linkRight.setActionListener(new ClickListener() {
         @Override
         public void onClick(PointerInputEvent evt, Widget sprite) {
            shiftMap(1, 0);
         }
      });
      linkForward.setActionListener(new ClickListener() {
         @Override
         public void onClick(PointerInputEvent evt, Widget sprite) {
            // The vertical arrows move the map by two per click, while the horizontal ones move it
            // by one.
            shiftMap(0, -2);
         }
      });
      linkBack.setActionListener(new ClickListener() {
         @Override
         public void onClick(PointerInputEvent evt, Widget sprite) {
            shiftMap(0, 2);
         }
      });

      // Arrange the arrows as a cross in the 3x3 grid.
      content.addChild(new BlankWidget());
      content.addChild(linkForward);
      content.addChild(new BlankWidget());
      content.addChild(linkLeft);
      content.addChild(new BlankWidget());
      content.addChild(linkRight);
      content.addChild(new BlankWidget());
      // Eight children fill the nine grid cells, leaving the bottom-right cell empty, which the
      // cross does not need.
      content.addChild(linkBack);

      return content;
   }

   private IconTextButton createArrowButton(int btnIndex) {
      GobSet icons = app.iconSheet;
      IconTextButton control = app.createLinkButton(this, "", null);
      // The icon is the icon sheet's animation at the given index. The button has no text and does
      // nothing until the caller sets a listener.
      control.setIconColor(icons.getAnim(btnIndex));
      return control;
   }

   private void shiftMap(int dx, int dy) {
      shiftX += dx;
      shiftY += dy;
      mapSprite.getMap().shiftMap(shiftX, shiftY);
      shiftX = 0;
      shiftY = 0;
   }

   @Override
   protected void onInit() {
      super.onInit();

      // Turns cancelling back on after super.onInit, although the constructor called
      // setCancelable(false).
      cancelable = true;
      // Build and validate the content of the dialog.
      Widget content = createArrowPanel();
      // The layout must be validated first so that the width and height read below are the
      // content's real size.
      content.validateLayout();
      // Wrap the content in a scroll panel sized to the content.
      ScrollViewport scroll = app.createScrollViewport();
      scroll.addChild(content);
      scroll.policyHeight = scroll.policyWidth = SizeRule.FROM_ITSELF;
      scroll.widthProperty.set(content.widthProperty.get());
      scroll.heightProperty.set(content.heightProperty.get());
      // The viewport size and the scroll extent both equal the content size, so a 300 x 200 panel
      // gives a 300 x 200 viewport.
      scroll.setExtent(content.widthProperty.get(), content.heightProperty.get());

      // Add the scroll panel as main content.
      Widget root = dialogPanel.getContent();
      root.setPadding(app.getBorderLayout());
      root.addChild(scroll);
   }

}
