package calnenix.maps.editor.scene;

import java.util.List;

import app.effects.OverlayActor;
import app.input.ClickListener;
import app.layout.ColumnGridLayout;
import app.pointer.PointerInputEvent;
import app.level2.TileType;
import app.widget.Button;
import app.widget.IconTextButton;

import ui.widget.Widget;

import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.scene.dialog.DialogScene;

/**
 * Dialog listing terrain types to choose from.
 */
public abstract class TerrainSelectorDialogScene extends DialogScene {

   /**
    * Subclasses decide what a pick does through onTerrainSelected.
    */
   private final List<TileType> terrainTypes;
   private MapEditorView      mapSprite;

   public TerrainSelectorDialogScene(List<TileType> terrainTypes, MapEditorView mapSprite) {
      this.terrainTypes = terrainTypes;
      this.mapSprite = mapSprite;
      title = app.getText(154);
      // The dialog cannot be cancelled, so it closes only after a terrain is picked.
      setCancelable(false);
   }

   /**
    * Builds the panel holding one button per terrain type.
    * 
    * @return the terrain panel.
    */
   private Widget buildTerrainPanel() {
      Widget content = new Widget();
      // Add the terrain buttons.
      for (final TileType terrain : terrainTypes) {
         // Each button shows the terrain drawn with the edited map's settings.
         OverlayActor terrainSprite = new OverlayActor(mapSprite.getMapSettings(), terrain);
         Button selectionButton = new IconTextButton(terrainSprite);
         selectionButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget sprite) {
               // The callback runs before close(), so the subclass handles the pick while the
               // dialog is still open.
               onTerrainSelected(terrain);
               close();
            }
         });
         content.addChild(selectionButton);
      }

      // Custom layout to avoid expanding the buttons vertically.
      content.setLayout(new ColumnGridLayout(4, 0, app.spaceWidth, app.smallPadding) {
         @Override
         public boolean forcesChildHeight(Widget widget, int line, int column) {
            // The buttons keep their own height.
            return false;
         }
      });
      return content;
   }

   @Override
   protected void onInit() {
      super.onInit();

      // Build the content of the dialog.
      Widget panel = buildTerrainPanel();

      dialogPanel.getContent().addChild(panel);
   }

   /**
    * It is executed when the user selects a terrain.
    * 
    * @param terrain the selected terrain.
    */
   public abstract void onTerrainSelected(TileType terrain);

}
