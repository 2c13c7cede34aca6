/*
 * Lets the player pick a race from a spinner, shows a grid of that race's unit icons and, while
 * active, shows a color button tinted with the resolved color scheme. Spinner changes trigger
 * rebuildIconGrid, which rebuilds the grid only when the race or resolved level differs from the
 * values cached in PreviewGrid. resolveAvatar combines style, level, randomMode, mode and the
 * logged-in player to pick a ColorScheme; the button tint and getLevel both come from it. setStyle
 * and setLevel retint on change, while setMode and setRandomMode only store their values.
 */
package app.scene.setup;

import app.maps.RaceLock;
import app.maps.RaceLocks;
import app.battle.Category;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.binding.Event;
import app.binding.CollisionBoxSource;
import app.layout.AnchorLayout;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.maps.ColorScheme;
import app.maps.Terrain;
import app.render.Graphics;
import app.animation.ScaledSprite;
import app.ui3.PlayerSetting;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.StateBackground;
import anim.Gob;
import anim.NinePatchLayout;
import game.scene.Scene;
import game.scene.SceneManager;
import java.util.Iterator;
import java.util.List;
import scene.LabelActor;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.scene.player.PlayerAccountScene;

public class PlayerSetupScene extends StateBackground {
   private final UiFactory factory;
   /**
    * Race chooser; its model is the same object as raceModel.
    */
   private final Spinner raceList;
   private final Scene parentScene;
   private final IconTextButton colorButton;
   private final Widget previewPanel;
   private final PlayerSetting raceModel;
   private final PreviewGrid previewGrid;
   /**
    * Input level for resolveAvatar; getLevel returns the resolved scheme index, not this value.
    */
   private int level;
   /**
    * Controls both whether the color button is in previewPanel and whether it gets tinted.
    */
   private boolean setupActive;
   private Category mode;
   private Terrain style;
   /**
    * When set, resolveAvatar ignores style and level and uses the current race instead.
    */
   private boolean randomMode;
   private final CalneNixCanvas canvas;
   /**
    * Nine-patch from GUI sheet frame 9; PreviewGrid uses it as its border and to size itself.
    */
   public final NinePatchLayout iconSize;

   /**
    * The color button starts detached, because setupActive stays false until setActive(true) is
    * called.
    */
   public PlayerSetupScene(Scene parentScene, UnitRace[] races) {
      super(new VerticalStack());
      this.factory = UiFactory.getInstance2();
      this.style = Terrain.SPRING;
      this.level = 0;
      this.parentScene = parentScene;
      this.canvas = (CalneNixCanvas)SceneManager.getApp();
      this.mode = Category.DEFAULT;
      this.iconSize = this.factory.guiSheet.getFrame(9).toNinePatch();
      this.raceList = this.factory.createEnumSpinner(parentScene, races);
      // Any race change re-evaluates the icon grid; rebuildIconGrid skips the work when nothing it
      // shows has changed.
      this.raceList.getModel().addListener(new ModelObserver<UnitRace>() {
         @Override
         public void onChanged(UnitRace item) {
            PlayerSetupScene.this.rebuildIconGrid();
         }
      });
      this.colorButton = this.createColorButton();
      // The spinner's model is used as a PlayerSetting for reading and setting the race and for
      // adding listeners.
      this.raceModel = (PlayerSetting)this.raceList.getModel();
      // Created after raceModel is set, so rebuildIconGrid can read the race once the grid draws.
      this.previewGrid = new PreviewGrid();
      this.previewPanel = new Widget(new HorizontalStack(this.factory.spaceWidth).setVerticalAnchor(ui.widget.Alignment.CENTER));
      this.previewPanel.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
      this.previewPanel.addChild(this.raceList);
      this.previewPanel.setChildAttached(this.colorButton, this.setupActive);
      this.getLayout().setAnchors(ui.widget.Alignment.CENTER, ui.widget.Alignment.MIN);
      this.getLayout().gapY = this.factory.halfLineHeight;
      this.policyWidth = SizeRule.FROM_PARENT;
      this.addChild(this.previewPanel);
      this.addChild(this.previewGrid);
   }

   private void syncColorButton() {
      // An inactive setup leaves the tint untouched; it is applied on the next setActive(true).
      if (this.colorButton != null && this.setupActive) {
         ColorScheme scheme = this.resolveAvatar();
         this.colorButton.getIconWidget().tint = scheme.strokeRgb;
      }

   }

   private IconTextButton createColorButton() {
      IconTextButton b = this.factory.createIconButton(this.parentScene, 361, null);
      b.setActionListener(new ClickListener() {
         public void onClick(PointerInputEvent ev, Widget btn) {
            PlayerAccountScene.AccountEditMode m = PlayerAccountScene.AccountEditMode.SELECT_COLOR;
            // The current style is placed on the mode object so the account scene receives it when
            // opened.
            m.color = PlayerSetupScene.this.style;
            PlayerAccountScene.openWithMode(m);
         }
      });
      // Each time the parent scene becomes visible, the tint is recomputed from the logged-in
      // player's current schemes.
      this.parentScene.visibleFlag.addListener(new CollisionBoxSource() {
         public void onPropertyChanged(Event event) {
            if (PlayerSetupScene.this.parentScene.visibleFlag.get()) {
               PlayerSetupScene.this.syncColorButton();
            }

         }
      });
      return b;
   }

   private ColorScheme resolveAvatar() {
      Terrain chosenStyle = this.style;
      int chosenLevel = this.level;
      // Example: random mode with race r gives SPRING and level r.index(), whatever style and
      // level were set.
      if (this.randomMode && this.raceModel != null) {
         UnitRace race = this.raceModel.getPlayer();
         chosenStyle = Terrain.SPRING;
         chosenLevel = race.index();
      }

      // A non-random mode asks the logged-in player for its scheme index for this style and level;
      // a random mode uses the style's default palette. Either index is looked up in
      // ColorScheme.values().
      if (!this.mode.isRandom()) {
         return ColorScheme.values()[this.canvas.loggedPlayer.schemeIndexFor(chosenStyle, chosenLevel)];
      } else {
         return ColorScheme.values()[chosenStyle.getDefaultPalette(chosenLevel)];
      }
   }

   public void rebuildIconGrid() {
      if (this.previewGrid != null) {
         // The race and level cached in PreviewGrid make this cheap to call on every draw; the
         // grid is rebuilt only when either differs.
         if (this.raceModel.getPlayer() != this.previewGrid.previewRace || this.getLevel() != this.previewGrid.previewLevel) {
            this.previewGrid.previewRace = this.raceModel.getPlayer();
            this.previewGrid.previewLevel = this.getLevel();
            // Sapiens and Titans have their own unit kind lists; every other race uses the default
            // list.
            List<UnitType.UnitKind> kinds = this.previewGrid.previewRace.equals(UnitRace.Sapiens) ? UnitType.SAPIENS_KINDS : (this.previewGrid.previewRace.equals(UnitRace.Titans) ? UnitType.TITAN_KINDS : UnitType.DEFAULT_KINDS);
            this.previewGrid.scrollPanel.detachAllChildren();
            int xCol = 0;
            int yRow = 0;
            Iterator<UnitType.UnitKind> iterator = kinds.iterator();

            // Icons are placed every second column; rows alternate their starting column
            while(iterator.hasNext()) {
               UnitType.UnitKind kind = iterator.next();
               ScaledSprite iconAnim = this.factory.createUnitIcon(kind.ordinal(), this.getLevel());
               LabelActor icon = new LabelActor(iconAnim);
               // The column step is 96 px (160 × 0.6) and the row step 120 px (160 × 0.75). Trace:
               // row 0 takes columns 0, 2, 4, 6; row 1 takes 1, 3, 5; row 2 starts at 0 and, since
               // neither branch matches row 2, goes on with 2, 4, 6, 8 and beyond for the
               // remaining kinds.
               icon.xProperty.set(xCol * 160 * 0.6F);
               icon.yProperty.set(yRow * 160 * 0.75F);
               this.previewGrid.scrollPanel.addChild(icon);
               xCol += 2;
               if (yRow == 0 && xCol > 6) {
                  ++yRow;
                  xCol = 1;
               } else if (yRow == 1 && xCol > 6) {
                  ++yRow;
                  xCol = 0;
               }
            }

            return;
         }
      }

   }

   public void addRaceListener(ModelObserver<UnitRace> listener) {
      this.raceModel.addListener(listener);
   }

   /**
    * Returns the resolved scheme's index, so with random mode or a player-specific scheme it can
    * differ from the value given to setLevel.
    */
   public int getLevel() {
      return this.resolveAvatar().getIndex();
   }

   public UnitRace getRace() {
      UnitRace r = this.raceModel.getPlayer();
      // Never returns null; an empty selection reads as UnitRace.Invalid.
      return r == null ? UnitRace.Invalid : r;
   }

   public int getCount() {
      return this.raceModel.getCount();
   }

   public void setActive(boolean active) {
      // Tints first, then attaches or detaches the button, so it carries the current color when
      // shown.
      this.setupActive = active;
      this.syncColorButton();
      if (this.previewPanel != null) {
         this.previewPanel.setChildAttached(this.colorButton, this.setupActive);
      }

   }

   public void setRandomMode(boolean v) {
      // Stored only; it takes effect the next time the color is resolved.
      this.randomMode = v;
   }

   public void setStyle(Terrain value) {
      if (this.style != value) {
         this.style = value;
         this.syncColorButton();
      }

   }

   public void setMode(Category value) {
      // Stored only; it takes effect the next time the color is resolved.
      this.mode = value;
   }

   public void setLevel(int value) {
      if (this.level != value) {
         this.level = value;
         this.syncColorButton();
      }

   }

   public void setRace(UnitRace race) {
      // Null, invalid or unchanged races are ignored, so setPlayer is called only for a real
      // change.
      if (race != null && race.isValid() && race != this.raceModel.getPlayer()) {
         this.raceModel.setPlayer(race);
      }

   }

   public void setRaces(UnitRace[] races) {
      this.raceModel.setRaces(races);
   }

   /**
    * Follows the map's race locks for the first seat: a locked seat offers only its race, an
    * unlocked one every playable race.
    */
   public void setRaceOptions(RaceLocks locks) {
      RaceLock lock = locks.locks[0];
      this.setRaces(lock.locked ? new UnitRace[]{lock.race} : UnitRace.PLAYABLE);
   }

   private class PreviewGrid extends OverlayPanel {
      private final LabelActor iconPanel;
      /**
       * Starts as Invalid, so the first rebuild with a real race fills the grid.
       */
      UnitRace previewRace = UnitRace.Invalid;
      int previewLevel = 1;
      private OverlayPanel scrollPanel;

      public PreviewGrid() {
         super(new AnchorLayout(ui.widget.Alignment.CENTER, ui.widget.Alignment.CENTER), PlayerSetupScene.this.iconSize);
         NinePatchLayout border = PlayerSetupScene.this.iconSize;
         Gob patchAnim = PlayerSetupScene.this.factory.getUnitTypeBackground();
         this.policyHeight = this.policyWidth = SizeRule.FROM_ITSELF;
         this.setSizeInternal(border.cornerWidth + patchAnim.width * 2.0F, border.cornerHeight + patchAnim.height * 2.0F);
         // previewGrid is not yet assigned while this constructor runs, so this call returns
         // without building; the first build happens when scrollPanel draws.
         PlayerSetupScene.this.rebuildIconGrid();
         this.scrollPanel = new OverlayPanel() {
            @Override
            protected void drawSelf(Graphics g, float objectX, float objectY) {
               // Rebuilding at draw time keeps the icons in step with level changes that don't
               // come through the spinner listener, such as setLevel, setStyle or setRandomMode.
               PlayerSetupScene.this.rebuildIconGrid();
               super.drawSelf(g, objectX, objectY);
            }
         };
         this.iconPanel = new LabelActor(patchAnim);
         this.iconPanel.needsRelayout = true;
         // The background covers twice the tile size, which is the panel size set above minus the
         // border corners.
         this.iconPanel.setSizeInternal(patchAnim.width * 2.0F, patchAnim.height * 2.0F);
         this.iconPanel.alphaProperty.set(192);
         this.addChild(this.iconPanel);
         this.addChild(this.scrollPanel);
      }
   }
}
