/*
 * Lets the editor decide, for each player slot, whether its race is locked and which playable race
 * it holds. The checkboxes and spinners only change a working RaceLocks copy, which is seeded from
 * the map's lock mask when the content is built in onInit. The map itself changes only when OK is
 * pressed: the dialog closes and the copy's mask is written back through applyRaces.
 */
package calnenix.maps.editor.scene;

import app.battle.UnitRace;
import app.input.ClickListener;
import app.layout.ColumnGridLayout;
import app.maps.GameMap;
import app.maps.RaceLock;
import app.maps.RaceLocks;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.SelectionModel;
import app.widget.Spinner;
import ui.widget.Widget;
import calnenix.scene.dialog.ConfirmationDialogScene;

public class MapRaceSelectorDialogScene extends ConfirmationDialogScene {

    /**
     * Working copy that the checkboxes and spinners edit. Its locks array is indexed by slot
     * number, so slotCount must not exceed its length.
     */
    private RaceLocks slots = new RaceLocks();
    private final GameMap map;
    private final int slotCount;

    public MapRaceSelectorDialogScene(GameMap map, int slotCount) {
        this.map = map;
        this.slotCount = slotCount;

        title = app.getText(1216);

        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {

                // The dialog closes first, and then the edited mask is pushed into the map.
                MapRaceSelectorDialogScene.this.close();
                applyRaces();
            }
        });

    }

    private Widget buildRaceSelector() {
        final Widget panel = new Widget();

        // start from the races and locks currently stored in the map
        slots.applyLockBits(map.raceLocks.getMask());

        for (int i = 0; i < slotCount; ++i) {
            RaceLock lock = slots.locks[i];

            String slotName = app.getText(404) + " " + (i + 1);
            Spinner spinner = app.createEnumSpinnerWith(this, UnitRace.PLAYABLE, true, map.getTheme().getDefaultPalette(i));
            SelectionModel m = spinner.getModel();
            // The spinner's starting value is read from the map's own lock for this slot. Changes
            // made in it go only to the working copy.
            m.setSelected(map.raceLocks.locks[i].race);
            m.setWrap(true);
            m.addListener(new ModelObserver<UnitRace>() {
                @Override
                public void onChanged(UnitRace c) {
                    // Each loop pass captures its own lock, so every listener updates just its own
                    // slot.
                    lock.race = c;
                }

            });

            // the race can only be picked while the slot is locked
            spinner.enabledProperty.set(lock.locked);

            IconTextButton lockButton = app.createCheckBoxWith(this, "", app.baseFont);
            lockButton.setSelected(lock.locked);
            lockButton.setActionListener(new ClickListener() {

                @Override
                public void onClick(PointerInputEvent event, Widget widget) {

                    // The checkbox state is copied into the lock, and the spinner is enabled or
                    // disabled to match it.
                    lock.locked = lockButton.isSelected();
                    spinner.enabledProperty.set(lock.locked);

                }
            });

            panel.addChild(app.createStandardLabel(app.appendColon(slotName)));
            panel.addChild(lockButton);
            panel.addChild(spinner);

        }

        // Three columns hold the label, checkbox and spinner added for each slot. Returning false
        // leaves each child at its own height.
        panel.setLayout(new ColumnGridLayout(3, 0, app.spacing, app.itemSpacing){
            @Override
            public boolean forcesChildHeight(Widget child, int w, int h) {
                return false;
            }
        });
        return panel;
    }

    @Override
    protected void onInit() {
        super.onInit();

        Widget selector = buildRaceSelector();
        dialogPanel.getContent().addChild(selector);
    }

    protected void applyRaces() {

        // The working copy is turned into a mask and applied to the map's locks in one step.
        map.raceLocks.applyLockBits(slots.getMask());
    }
}
