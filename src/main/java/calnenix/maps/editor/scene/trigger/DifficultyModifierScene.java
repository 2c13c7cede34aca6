/*
 * Edits per-player settings of a mission through three tabs: difficulty modifiers, plus two
 * InitialUnitsScene editors for trigger targets and initial units. Each tab extends OptionTabBase,
 * which puts a player spinner above the tab's own controls and an apply button below them. The
 * spinner's listener calls the tab's loadValues and stores the chosen index in the scene's shared
 * selectedIndex field. The apply button calls applyValues, which writes the values for that index
 * into the Mission. Because selectedIndex belongs to the outer scene, the chosen player carries
 * over when switching tabs.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.ai.PlayerState;
import app.editor.triggers.InitialUnitsScene;
import app.editor.triggers.RangeSlider;
import app.input.ClickListener;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.NumberRangeModel;
import app.widget.SelectionModel;
import app.widget.Spinner;

import game.scene.Scene;

import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.ChoiceGroup;
import ui.widget.Widget;

import calnenix.scene.account.TabScene;

/**
 * Tabbed scene to edit the per player difficulty settings of a mission.
 */
public class DifficultyModifierScene extends TabScene {

   /**
    * Player index chosen in the spinner and shared by every tab. In the difficulty tab, -1 means
    * all computer players. It starts at 0.
    */
   private int     selectedIndex;
   private Mission difficulties;

   public DifficultyModifierScene(Mission difficulties) {
      this.difficulties = difficulties;
   }

   @Override
   public void onShow() {
      super.onShow();
      // Add the frame title that the tabs sit under.
      addToLayer(1, getHeaderWidget());
   }

   @Override
   protected void buildTabs(ChoiceGroup selectionBar) {
      // Add the primary menu entry.
      selectionBar.addOption(selectionBar.createIndexedButton(this, 13, 1901), //
            new DifficultyLevelsTab(this));
      // Add the option menu entries.
      selectionBar.addOption(selectionBar.createIndexedButton(this, 59, 1899), //
            new FirstOptionTab(this));
      selectionBar.addOption(selectionBar.createIndexedButton(this, 59, 1900), //
            new SecondOptionTab(this));
   }

   /**
    * Base of the tabs: a player spinner, tab specific controls and an apply
    * button.
    */
   abstract class OptionTabBase extends ScrollViewport implements ChoiceGroup.Selectable {
      protected Spinner      levelSpinner;
      private IconTextButton enableButton;
      protected Widget       contentPanel;

      public OptionTabBase(Scene scene) {
         initLayout(scene);
      }

      /**
       * Initializes the layout of the widget.
       */
      private void initLayout(Scene scene) {
         // Create the content pane with vertical layout.
         contentPanel = new Widget(new VerticalStack(app.halfLineHeight).setHorizontalAnchor(Alignment.CENTER));
         contentPanel.policyWidth = SizeRule.FROM_ITSELF;
         contentPanel.widthProperty.setDynamic(DifficultyModifierScene.this.dynamicWidth);
         // Add the player selection spinner.
         levelSpinner = app.createSpinner(scene);
         final SelectionModel model = createSpinnerModel();
         levelSpinner.setModel(model);
         model.addListener(new ModelObserver() {
            @Override
            public void onChanged(Object selection) {
               // Spinner positions are one above player indices. Position 1 gives player 0, and
               // position 0, where the model allows it, gives -1.
               int index = model.getSelectedIndex() - 1;
               // Once the spinner selection is modified refresh this form.
               loadValues(index);
               // Keep track of the selected index for use on apply.
               selectedIndex = index;
            }
         });
         // Add the apply button.
         enableButton = app.createButton(scene, 44, getString(1896), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget sprite) {
               applyValues();
               // The apply button is switched with setBlueToGreen: true when it is built, and
               // false once values have been applied.
               app.setBlueToGreen(enableButton, false);
            }
         });
         app.setBlueToGreen(enableButton, true);

         contentPanel.addVerticalSpacer(38.0F);
         contentPanel.addChild(app.createLabel(getString(404)));
         contentPanel.addChild(levelSpinner);
         contentPanel.addChild(app.createBlankSprite());
         // Subclasses add their controls to contentPanel between the two blank spacers. This runs
         // from the base constructor, so subclass fields assigned here must have no initializers,
         // or the subclass constructor would reset them afterwards.
         addExtraControls(scene);
         contentPanel.addChild(app.createBlankSprite());
         contentPanel.addChild(new BitmapLabel(app.defaultFont, getString(1897)));
         contentPanel.addChild(enableButton);
         contentPanel.addVerticalSpacer(44.0F);
         addChild(contentPanel);
      }

      protected SelectionModel createSpinnerModel() {
         // Positions run from 1 to players.length, so any player, the human included, can be
         // chosen, and there is no all-players entry.
         return new NumberRangeModel(1, difficulties.players.length, 1);
      }

      @Override
      public void setActive(Scene scene, boolean active) {
         if (active) {
            app.setOptionalBackground(DifficultyModifierScene.this.getHeaderWidget(), true);
            // A stored -1 is replaced by 1, so activating a tab after the all-players choice shows
            // player index 1 (spinner position 2).
            if (selectedIndex == -1) {
               selectedIndex = 1;
            }
            // select goes through the model's overrides, so in the difficulty tab the human player
            // is skipped here too.
            levelSpinner.getModel().select(selectedIndex + 1);
            loadValues(selectedIndex);
            // Revalidates the layout after loadValues may have changed the rows.
            contentPanel.validateLayout();
         }
      }

      public void onReset() {
      }

      /**
       * It loads the content of the menu when it is made visible.
       * 
       * @param index the selected player index, or -1 for all computer
       *           players.
       */
      protected abstract void loadValues(int index);

      /**
       * Will set the values into the selected player or players depending on
       * the current selected index.
       */
      protected abstract void applyValues();

      /**
       * It adds extra controls to this settings panel.
       * 
       * @param scene
       */
      protected abstract void addExtraControls(Scene scene);

   }

   class FirstOptionTab extends OptionTabBase {
      private InitialUnitsScene firstOptionEditor;

      public FirstOptionTab(Scene scene) {
         super(scene);
      }

      @Override
      protected void addExtraControls(Scene scene) {
         firstOptionEditor = new InitialUnitsScene(scene, app);
         firstOptionEditor.policyWidth = SizeRule.FROM_ITSELF;
         firstOptionEditor.widthProperty.setDynamic(scene.dynamicWidth);

         contentPanel.addChild(app.createLabel(app.getLocalizedText(1899)));
         contentPanel.addChild(firstOptionEditor);
      }

      @Override
      protected void applyValues() {
         // Writes the editor's rows back for the player in selectedIndex, which is the value last
         // set by the spinner or by setActive.
         firstOptionEditor.sortTriggerTargets(selectedIndex, difficulties);
      }

      @Override
      protected void loadValues(int playerIndex) {
         firstOptionEditor.loadTriggerRows(playerIndex, difficulties);
         firstOptionEditor.layoutIfNeeded();
      }
   }

   class SecondOptionTab extends OptionTabBase {
      private InitialUnitsScene secondOptionEditor;

      public SecondOptionTab(Scene scene) {
         super(scene);
      }

      @Override
      protected void addExtraControls(Scene scene) {
         secondOptionEditor = new InitialUnitsScene(scene, app);
         secondOptionEditor.policyWidth = SizeRule.FROM_ITSELF;
         secondOptionEditor.widthProperty.setDynamic(scene.dynamicWidth);

         contentPanel.addChild(app.createLabel(app.getLocalizedText(1900)));
         contentPanel.addChild(secondOptionEditor);
      }

      @Override
      protected void applyValues() {
         secondOptionEditor.sortInitialUnits(selectedIndex, difficulties);
      }

      @Override
      protected void loadValues(int playerIndex) {
         secondOptionEditor.loadInitialUnitRows(playerIndex, difficulties);
         secondOptionEditor.layoutIfNeeded();
      }
   }

   /**
    * Panel listing all difficulty information.
    */
   class DifficultyLevelsTab extends OptionTabBase {

      private Spinner      easyValueSpinner;
      private Spinner      normalValueSpinner;
      private Spinner      hardValueSpinner;
      private RangeSlider  easySlider;
      private RangeSlider  normalSlider;
      private RangeSlider  hardSlider;

      public DifficultyLevelsTab(Scene scene) {
         super(scene);
      }

      @Override
      protected SelectionModel createSpinnerModel() {
         // Positions run from 0 to players.length. Position 0 is the all-computer-players entry
         // (index -1), and the rest map to players 0 onward.
         return new NumberRangeModel(0, difficulties.players.length, 1) {

            @Override
            public void select(int position) {
               // Skip the human player.
               if (position == difficulties.humanIndex + 1) {
                  // Steps past the human player, wrapping to 0. With 4 players and humanIndex 3,
                  // position 4 becomes 5 % 5 = 0, the all-players entry. With humanIndex 0,
                  // position 1 becomes 2.
                  position++;
                  position %= difficulties.players.length + 1;
               }
               super.select(position);
            }

            @Override
            public Object getSelected() {
               int position = getSelectedIndex();
               // Position 0 shows a text instead of a number, while every other position shows its
               // own value.
               if (position == 0)
                  return getString(1902);
               return position;
            }

         };
      }

      @Override
      protected void addExtraControls(Scene scene) {
         easyValueSpinner = app.createSpinner(scene);
         // Each slider runs from -75 to 100 in steps of 25, which gives eight values, and wrapping
         // is turned off.
         easySlider = new RangeSlider(-75, 100, 25);
         easySlider.setWrap(false);
         easyValueSpinner.setModel(easySlider);

         normalValueSpinner = app.createSpinner(scene);
         normalSlider = new RangeSlider(-75, 100, 25);
         // The three sliders are chained with append, from easy to normal to hard.
         easySlider.append(normalSlider);
         normalValueSpinner.setModel(normalSlider);
         normalSlider.setWrap(false);

         hardValueSpinner = app.createSpinner(scene);
         hardSlider = new RangeSlider(-75, 100, 25);
         normalSlider.append(hardSlider);
         hardValueSpinner.setModel(hardSlider);
         hardSlider.setWrap(false);

         contentPanel.addChild(new BitmapLabel(app.defaultFont, getString(1898)));
         contentPanel.addChild(app.createLabel(getString(684)));
         contentPanel.addChild(easyValueSpinner);
         contentPanel.addChild(app.createLabel(getString(683)));
         contentPanel.addChild(normalValueSpinner);
         contentPanel.addChild(app.createLabel(getString(685)));
         contentPanel.addChild(hardValueSpinner);
      }

      @Override
      protected void applyValues() {
         if (selectedIndex == -1) {
            // Team of the human player, taken from its slot byte. In hard mode, computer players
            // with the same slot keep their difficulty.
            byte humanTeam = difficulties.players[difficulties.humanIndex].slot;
            for (int i = 0; i < difficulties.players.length; i++) {
               if (i != difficulties.humanIndex) {
                  // Don't change difficulty for other players on the same team
                  // if you are on hard mode.
                  if (!difficulties.hardMode || humanTeam != difficulties.players[i].slot) {
                     // Example: with 4 players, human 0 in slot 1, hard mode on and player 2 also
                     // in slot 1, only players 1 and 3 are changed.
                     difficulties.setPlayerDifficulty(i, easySlider.getSelectedIndex(), normalSlider.getSelectedIndex(), hardSlider.getSelectedIndex());
                  }
               }
            }
         } else {
            // Only the player at selectedIndex is changed.
            difficulties.setPlayerDifficulty(selectedIndex, easySlider.getSelectedIndex(), normalSlider.getSelectedIndex(), hardSlider.getSelectedIndex());
         }
      }

      @Override
      protected void loadValues(int playerIndex) {
         // For -1 nothing is loaded, so the sliders keep the values they showed before.
         if (playerIndex != -1) {
            PlayerState player = difficulties.players[playerIndex];
            // Each slider is set from the extra field of the player's counter for that difficulty.
            easySlider.select(player.getCounter(Mission.Difficulty.EASY).extra);
            normalSlider.select(player.getCounter(Mission.Difficulty.NORMAL).extra);
            hardSlider.select(player.getCounter(Mission.Difficulty.HARD).extra);
         }
      }
   }
}
