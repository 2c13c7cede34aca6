/*
 * Extends the map editor's unit panel with a clear button, a second button that is either a link
 * button or an edit button depending on hasLink, and a selectable label button whose state
 * setChecked and isChecked expose. The first two buttons only select a brush on the editor, by
 * passing a negative code to tileBrush and applying the result through applyBrush.
 */
package app.editor.triggers;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import game.scene.Scene;
import ui.widget.Widget;
import calnenix.maps.editor.sprite.MapEditorUnitPanel;
import calnenix.maps.editor.sprite.MapEditorView;

/**
 * Unit editing sprite.
 */
public class UnitEditSprite extends MapEditorUnitPanel {

  /**
   * Visibility toggle.
   */
  private IconTextButton toggle;

  /**
   * @param scene Parent scene.
   * @param editor Map editor.
   * @param uiFactory UI references.
   * @param hasLink Whether to show the link button instead of the edit button.
   */
  public UnitEditSprite(Scene scene, MapEditorView editor, UiFactory uiFactory, boolean hasLink) {
    super(scene, editor);

    // Clear unit.
    addChild(uiFactory.createImageButton(scene,
        uiFactory.iconSheet.getIcon(25),
        "",
        new ClickListener() {
          @Override
          public void onClick(PointerInputEvent event,
              Widget sprite) {
            applyBrush(
                MapEditorView.EditorBrush.tileBrush(-3)
            );
          }
        }
    ));

    // Link unit or edit unit.
    if (hasLink) {
      addChild(
          uiFactory.createLinkButton(scene,
              uiFactory.getText(154), new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event,
                    Widget sprite) {
                  applyBrush(MapEditorView.EditorBrush.tileBrush(
                      -7
                  ));
                }
              }));
    } else {
      addChild(
          uiFactory.createButton(scene, 87, "Edit unit", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget sprite) {
              applyBrush(MapEditorView.EditorBrush.tileBrush(
                  -8));
            }
          })
      );
    }

    // Visibility toggle.
    toggle = uiFactory.createLabelButton(scene, uiFactory.getText(1831));
    addChild(toggle);

    // Called after every child has been added, so the layout sees the full set of buttons.
    initLayout();
  }

  /**
   * Sets the toggle's selected state directly; the panel keeps no separate copy of it.
   */
  public void setChecked(boolean checked) {
    toggle.setSelected(checked);
  }

  public boolean isChecked() {
    return toggle.isSelected();
  }
}
