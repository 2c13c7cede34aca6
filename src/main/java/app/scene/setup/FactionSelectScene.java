/*
 * Shows one toggle button per playable race in a centred row and keeps the settings' race list
 * equal to the toggled set. Buttons sit in factionButtons at the same index as their race in
 * UnitRace.PLAYABLE, and getSelectedFactions uses that to map them back to races. Each toggle
 * first runs onFactionToggled, which may reselect a button and then writes settings.races. Only
 * after that does it call the caller's onChanged, so the callback sees updated settings.
 */
package app.scene.setup;

import app.battle.UnitRace;
import app.chat2.ChatText;
import app.gamesettings.OnlineGameSettings;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.ui3.UiFactory;
import app.widget.Button;
import app.widget.Callback;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import game.scene.Scene;
import ui.widget.Alignment;
import ui.widget.Widget;
import app.binding.Event;

public class FactionSelectScene extends Widget {
   /**
    * Parallel to UnitRace.PLAYABLE: index i holds the button for PLAYABLE[i].
    */
   private final IconTextButton[] factionButtons;
   private final Scene scene;
   private final OnlineGameSettings settings;
   private final UiFactory factory;

   public FactionSelectScene(Scene parentScene, final OnlineGameSettings gameSettings, final Callback onChanged) {
      this.scene = parentScene;
      this.settings = gameSettings;
      this.factory = UiFactory.getInstance2();
      this.setLayout(new HorizontalStack(this.factory.spaceWidth).setHorizontalAnchor(ui.widget.Alignment.CENTER));
      this.policyWidth = SizeRule.FROM_PARENT;
      this.layoutWeightX = 1.0F;
      this.factionButtons = new IconTextButton[UnitRace.PLAYABLE.length];

      for(int i = 0; i < UnitRace.PLAYABLE.length; ++i) {
         // A spacer comes before each button, so the row starts with a gap rather than a button.
         this.addHorizontalSpacer(this.factory.spaceWidth);
         UnitRace race = UnitRace.PLAYABLE[i];
         IconTextButton but = this.factory.createLabelButton(parentScene, "" + ChatText.defaultGlyph(race));
         but.setText(this.factory.getText(race.nameTextId()));
         // The initial state comes from the settings, so a race already in the game starts
         // selected.
         but.setSelected(gameSettings.hasRace(race));
         but.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button button, boolean selected) {
               FactionSelectScene.this.onFactionToggled(button);
               if (onChanged != null) {
                  onChanged.invoke();
               }

            }
         });
         this.factionButtons[i] = but;
         this.addChild(but);
      }

   }

   private void onFactionToggled(Widget widget) {
      // Keep at least one faction selected
      if (this.getSelectedFactions().length == 0) {
         IconTextButton[] buttons;
         int count = (buttons = this.factionButtons).length;

         // Reselects the first button that is not the one just toggled; e.g. with three races,
         // clearing the only selection at index 0 turns on index 1.
         for(int i = 0; i < count; ++i) {
            IconTextButton button = buttons[i];
            if (button != widget) {
               button.setSelected(true);
               break;
            }
         }
      }

      // Runs on every toggle, including after a reselection, so settings.races does not lag behind
      // the buttons.
      this.updateSettings();
   }

   @Override
   public void onPropertyChanged(Event event) {
      super.onPropertyChanged(event);
      // Only enabled changes are copied to every button; other property events go only to the
      // superclass.
      if (event == this.enabledProperty) {
         IconTextButton[] buttons;
         int count = (buttons = this.factionButtons).length;

         for(int i = 0; i < count; ++i) {
            IconTextButton button = buttons[i];
            button.enabledProperty.set(this.enabledProperty.get());
         }
      }

   }

   /**
    * Two passes: the first counts selected buttons to size the array exactly, the second fills it
    * in PLAYABLE order. With buttons 0 and 2 of three selected, it returns {PLAYABLE[0],
    * PLAYABLE[2]}.
    */
   public UnitRace[] getSelectedFactions() {
      int index = 0;
      IconTextButton[] buttons;
      int count = (buttons = this.factionButtons).length;

      for(int i = 0; i < count; ++i) {
         IconTextButton b = buttons[i];
         index += b.isSelected() ? 1 : 0;
      }

      UnitRace[] races = new UnitRace[index];
      index = 0;

      for(int i = 0; i < UnitRace.PLAYABLE.length; ++i) {
         if (this.factionButtons[i].isSelected()) {
            races[index++] = UnitRace.PLAYABLE[i];
         }
      }

      return races;
   }

   protected void updateSettings() {
      this.settings.races = this.getSelectedFactions();
   }
}
