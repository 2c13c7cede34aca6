/*
 * Edits one unit type held in a map's playerSlots through a scrolling dialog of spinners and
 * toggle buttons. buildPanel creates the controls, loadFromUnit copies the unit's values into
 * them, and applyToUnit writes them back as shorts when Accept is pressed. Reset replaces the slot
 * with a default unit of the same kind and reloads the controls. The controls exist only after
 * onInit has called buildPanel, so neither load nor apply may run earlier. update enables Reset
 * only while unit.isDefault() is false, and relayout refits the scroll viewport to the screen.
 */
package calnenix.maps.editor.scene;

import java.util.ArrayList;

import app.battle.UnitType;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.maps.GameMap;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import app.widget.Spinner;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.OverlayPanel;
import ui.widget.Widget;
import calnenix.game.ui.Toast;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;

public class EditMapUnitStatsScene extends MoreButtonsDialogScene {
    private GameMap map;
    /**
     * The unit object currently being edited. resetToDefault swaps in a new object, so applyToUnit
     * writes to whichever one is current.
     */
    private UnitType unit;
    private int unitIdx;

    private Widget contentPanel;
    private ScrollViewport dialogWindow;

    /**
     * Each spinner's value is read as a float and cast to short in applyToUnit, and set from the
     * unit's getters in loadFromUnit.
     */
    private Spinner buildCostSlider, levelSlider, ammoSlider,
            moveSlider, moveUnderSlider, attackMinSlider, defenseSlider,
            attackUnderSlider, armorSlider, armorUnderSlider,
            rangeMinSlider, rangeMaxSlider, sightMinSlider, sightMaxSlider,
            empForceSlider, empRadiusSlider, uvForceSlider, uvRadiusSlider,
            plagueRangeSlider, repairFactorSlider;

    /**
     * Toggle buttons whose checked state carries the unit's boolean settings.
     */
    private IconTextButton uvVulnerableToggle, empVulnerableToggle, flagCheckbox,
            plagueVulnerableToggle;

    private IconTextButton acceptButton, resetButton;

    /**
     * One spinner per entry of unit.terrainValues and unit.terrainBonuses, in array order; list
     * index i always matches array index i.
     */
    private ArrayList<Spinner> terrainValueSliders = new ArrayList<Spinner>();
    private ArrayList<Spinner> terrainBonusSliders = new ArrayList<Spinner>();

    public EditMapUnitStatsScene(final GameMap m, final int unitIdx) {
        this.map = m;
        this.unitIdx = unitIdx;

        // resetToDefault stores its replacement back at unitIdx, so it lands in this same slot.
        unit = m.playerSlots[unitIdx];
        title = unit.name + " parameter settings";

        // Cancel is hidden; the two remaining buttons become Accept and Reset.
        showCancelButton = false;
        showFirstButton = true;
        showSecondButton = true;

        // These are the base dialog's two buttons under new names. Their listeners are set in
        // onInit.
        acceptButton = firstButton;
        resetButton = secondButton;
    }

    /**
     * Each value is cast to short, which drops any fraction, so 12.9 becomes 12. All spinner
     * ranges, up to 2000, fit in a short. Disabled and hidden controls are written too, so they
     * pass back the values loadFromUnit put in them.
     */
    private void applyToUnit() {
        unit.setBuildCost((short) buildCostSlider.getModel().getFloat());
        unit.setAttack((short) attackMinSlider.getModel().getFloat());
        unit.setDefense((short) defenseSlider.getModel().getFloat());
        unit.setAttackUnder((short) attackUnderSlider.getModel().getFloat());
        unit.setArmor((short) armorSlider.getModel().getFloat());
        unit.setArmorUnder((short) armorUnderSlider.getModel().getFloat());
        unit.setMove((short) moveSlider.getModel().getFloat());
        unit.setMoveUnder((short) moveUnderSlider.getModel().getFloat());
        unit.setEmpForce((short) empForceSlider.getModel().getFloat());
        unit.setEmpRadius((short) empRadiusSlider.getModel().getFloat());
        unit.setUvForce((short) uvForceSlider.getModel().getFloat());
        unit.setUvRadius((short) uvRadiusSlider.getModel().getFloat());

        unit.setPlagueRange((short) plagueRangeSlider.getModel().getFloat());
        unit.setAmmo((short) ammoSlider.getModel().getFloat());
        unit.setRepairFactor((short) repairFactorSlider.getModel().getFloat());

        unit.setLevel((short) levelSlider.getModel().getFloat());
        unit.setSpecialFlag(flagCheckbox.isChecked());

        unit.setUvVulnerable(uvVulnerableToggle.isChecked());
        unit.setEmpVulnerable(empVulnerableToggle.isChecked());
        unit.setPlagueVulnerable(plagueVulnerableToggle.isChecked());

        // The sight spinners are written even when their row was never added to the panel, which
        // keeps the loaded values unchanged.
        unit.setRangeMin((short) rangeMinSlider.getModel().getFloat());
        unit.setRangeMax((short) rangeMaxSlider.getModel().getFloat());
        unit.setSightMin((short) sightMinSlider.getModel().getFloat());
        unit.setSightMax((short) sightMaxSlider.getModel().getFloat());

        // Both loops run over the full lists, including entry 0, which has no visible row and
        // simply round-trips its loaded value.
        for (int i = 0; i < terrainValueSliders.size(); i++) {
            unit.terrainValues[i] = (short) terrainValueSliders.get(i).getModel().getFloat();
        }

        for (int i = 0; i < terrainBonusSliders.size(); i++) {
            unit.terrainBonuses[i] = (short) terrainBonusSliders.get(i).getModel().getFloat();
        }
    }

    /**
     * Builds every control whether or not it is shown, because loadFromUnit and applyToUnit touch
     * all of them.
     */
    private Widget buildPanel() {
        final Widget panel = new Widget();
        // Each control in a side-by-side pair gets 0.75 of the shorter screen side, halved; a
        // 1920x1080 screen gives 0.75 * 1080 / 2 = 405.
        final float halfWidth = 0.75f * Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) / 2;

        panel.addVerticalSpacer(app.lineHeight);

        buildCostSlider = app.createSpinner(this);
        // Cost runs from 0 to 2000 in steps of 25.
        buildCostSlider.setRange(0, 2000, 25);
        panel.addChild(app.createStandardLabel(app.getLocalizedText(195) + " (0 = can't build)"));
        panel.addChild(buildCostSlider).addVerticalSpacer(app.halfLineHeight);

        attackMinSlider = app.createSpinner(this);
        attackMinSlider.setRange(1, 20, 1);
        attackMinSlider.widthProperty.set(halfWidth);

        attackUnderSlider = app.createSpinner(this);
        attackUnderSlider.setRange(0, 20, 1);
        attackUnderSlider.widthProperty.set(halfWidth);

        // An OverlayPanel with a horizontal stack holds the two spinners side by side.
        final Widget spinnerRow = new OverlayPanel(new HorizontalStack());

        panel.addChild(app.createStandardLabel(app.getLocalizedText(197) + "  / UNDER"));
        spinnerRow.addChild(attackMinSlider).addChild(attackUnderSlider);
        panel.addChild(spinnerRow).addVerticalSpacer(app.halfLineHeight);

        // The UNDER spinner is disabled unless the unit is aquatic or of kind UNDERLING; kinds are
        // compared by ordinal. The armour and move pairs below apply the same rule.
        if (this.unit.domain != UnitType.Domain.AQUATIC &&
                this.unit.kind.ordinal() != UnitType.UnitKind.UNDERLING.ordinal()) {
            attackUnderSlider.enabledProperty.set(false);
        }

        defenseSlider = app.createSpinner(this);
        defenseSlider.setRange(0, 20, 1);

        panel.addChild(app.createStandardLabel(app.getLocalizedText(209)));
        panel.addChild(defenseSlider).addVerticalSpacer(app.halfLineHeight);

        armorSlider = app.createSpinner(this);
        armorSlider.setRange(0, 20, 1);
        armorSlider.widthProperty.set(halfWidth);

        armorUnderSlider = app.createSpinner(this);
        armorUnderSlider.setRange(0, 20, 1);
        armorUnderSlider.widthProperty.set(halfWidth);

        final Widget armorRow = new OverlayPanel(new HorizontalStack());

        panel.addChild(app.createStandardLabel(app.getLocalizedText(198) + "  / UNDER"));
        armorRow.addChild(armorSlider).addChild(armorUnderSlider);
        panel.addChild(armorRow).addVerticalSpacer(app.halfLineHeight);

        if (this.unit.domain != UnitType.Domain.AQUATIC &&
                this.unit.kind.ordinal() != UnitType.UnitKind.UNDERLING.ordinal()) {
            armorUnderSlider.enabledProperty.set(false);
        }

        panel.addChild(flagCheckbox = app.createLabelButton(this, getString(204))).addVerticalSpacer(app.halfLineHeight);

        rangeMinSlider = app.createSpinner(this);
        rangeMinSlider.setRange(0, 20, 1);
        rangeMinSlider.widthProperty.set(halfWidth);

        rangeMaxSlider = app.createSpinner(this);
        rangeMaxSlider.setRange(0, 20, 1);
        rangeMaxSlider.widthProperty.set(halfWidth);

        final Widget rangeRow = new OverlayPanel(new HorizontalStack());
        panel.addChild(app.createStandardLabel(app.getLocalizedText(199) +  " MIN / MAX"));
        rangeRow.addChild(rangeMinSlider).addChild(rangeMaxSlider);
        panel.addChild(rangeRow).addVerticalSpacer(app.halfLineHeight);

        sightMinSlider = app.createSpinner(this);
        sightMinSlider.setRange(0, 20, 1);
        sightMinSlider.widthProperty.set(halfWidth);

        sightMaxSlider = app.createSpinner(this);
        sightMaxSlider.setRange(0, 20, 1);
        sightMaxSlider.widthProperty.set(halfWidth);

        // The sight row is shown only for aquatic or UNDERLING units. Its label text is chosen by
        // domain, with aquatic taking precedence.
        if (this.unit.domain == UnitType.Domain.AQUATIC ||
                this.unit.kind.ordinal() == UnitType.UnitKind.UNDERLING.ordinal()) {

            final Widget sightRow = new OverlayPanel(new HorizontalStack());
            panel.addChild(app.createStandardLabel(app.getLocalizedText(this.unit.domain == UnitType.Domain.AQUATIC ? 1573 : 1574) + " MIN / MAX"));
            sightRow.addChild(sightMinSlider).addChild(sightMaxSlider);
            panel.addChild(sightRow).addVerticalSpacer(app.halfLineHeight);
        }

        moveSlider = app.createSpinner(this);
        moveSlider.setRange(0, 20, 1);
        moveSlider.widthProperty.set(halfWidth);

        moveUnderSlider = app.createSpinner(this);
        moveUnderSlider.setRange(0, 20, 1);
        moveUnderSlider.widthProperty.set(halfWidth);

        final Widget moveRow = new OverlayPanel(new HorizontalStack());

        panel.addChild(app.createStandardLabel(app.getLocalizedText(200) + " / UNDER"));
        moveRow.addChild(moveSlider).addChild(moveUnderSlider);
        panel.addChild(moveRow).addVerticalSpacer(app.halfLineHeight);

        if (this.unit.domain != UnitType.Domain.AQUATIC &&
                this.unit.kind.ordinal() != UnitType.UnitKind.UNDERLING.ordinal()) {
            moveUnderSlider.enabledProperty.set(false);
        }

        // the first entry gets a spinner but no visible row
        panel.addChild(app.createStandardLabel(app.getLocalizedText(922)));
        // Each row is labelled with Domain.values()[i], so the arrays must not be longer than the
        // number of Domain values.
        for (int i = 0; i < unit.terrainValues.length; i++) {
            Spinner s = app.createSpinner(this);
            s.widthProperty.set(halfWidth);
            this.terrainValueSliders.add(s);
            s.setRange(0, 20, 1);
            Widget row = new OverlayPanel(new HorizontalStack());
            row.addChild(s);
            row.addChild(app.createStandardLabel(" - " + UnitType.Domain.values()[i].toString()));
            if (i > 0) panel.addChild(row);
        }
        panel.addVerticalSpacer(app.halfLineHeight);

        panel.addChild(app.createStandardLabel(app.getLocalizedText(1394)));
        // Bonuses run from 0 to 100 in steps of 5; as with terrain values, entry 0 gets a spinner
        // but no row.
        for (int i = 0; i < unit.terrainBonuses.length; i++) {
            Spinner s = app.createSpinner(this);
            s.widthProperty.set(halfWidth);
            this.terrainBonusSliders.add(s);
            s.setRange(0, 100, 5);
            Widget row = new OverlayPanel(new HorizontalStack());
            row.addChild(s);
            row.addChild(app.createStandardLabel(" - " + UnitType.Domain.values()[i].toString()));
            if (i > 0) panel.addChild(row);
        }
        panel.addVerticalSpacer(app.halfLineHeight);

        levelSlider = app.createSpinner(this);
        // Level is limited to 1 through 5.
        levelSlider.setRange(1, 5, 1);

        panel.addChild(app.createStandardLabel(app.getLocalizedText(210)));
        panel.addChild(levelSlider).addVerticalSpacer(app.halfLineHeight);

        ammoSlider = app.createSpinner(this);
        ammoSlider.setRange(0, 10, 1);

        panel.addChild(app.createStandardLabel(app.getLocalizedText(196)));
        panel.addChild(ammoSlider).addVerticalSpacer(app.halfLineHeight);

        repairFactorSlider = app.createSpinner(this);
        repairFactorSlider.setRange(0, 10, 1);

        panel.addChild(app.createStandardLabel(app.appendColon("Repair factor")));
        panel.addChild(repairFactorSlider).addVerticalSpacer(app.halfLineHeight);

        empForceSlider = app.createSpinner(this);
        empForceSlider.setRange(0, 20, 1);
        empForceSlider.widthProperty.set(halfWidth);

        empRadiusSlider = app.createSpinner(this);
        empRadiusSlider.setRange(0, 20, 1);
        empRadiusSlider.widthProperty.set(halfWidth);

        // A label row sits above the EMP pair; each label is halfWidth wide so it lines up over
        // its spinner. The UV pair below is built the same way.
        final Widget spinnerLabels = new OverlayPanel(new HorizontalStack());
        spinnerLabels.addChild(app.createTextWithWidth(app.appendColon("EMP force"), halfWidth));
        spinnerLabels.addChild(app.createTextWithWidth(app.appendColon("EMP radius"), halfWidth));
        panel.addChild(spinnerLabels);

        final Widget empRow = new OverlayPanel(new HorizontalStack());
        empRow.addChild(empForceSlider).addChild(empRadiusSlider);
        panel.addChild(empRow).addVerticalSpacer(app.halfLineHeight);

        uvForceSlider = app.createSpinner(this);
        uvForceSlider.setRange(0, 20, 1);
        uvForceSlider.widthProperty.set(halfWidth);

        uvRadiusSlider = app.createSpinner(this);
        uvRadiusSlider.setRange(0, 20, 1);
        uvRadiusSlider.widthProperty.set(halfWidth);

        final Widget uvLabels = new OverlayPanel(new HorizontalStack());
        uvLabels.addChild(app.createTextWithWidth(app.appendColon("UV force"), halfWidth));
        uvLabels.addChild(app.createTextWithWidth(app.appendColon("UV radius"), halfWidth));
        panel.addChild(uvLabels);

        final Widget uvRow = new OverlayPanel(new HorizontalStack());
        uvRow.addChild(uvForceSlider).addChild(uvRadiusSlider);
        panel.addChild(uvRow).addVerticalSpacer(app.halfLineHeight);

        plagueRangeSlider = app.createSpinner(this);
        plagueRangeSlider.setRange(0, 20, 1);

        panel.addChild(app.createStandardLabel(app.appendColon("Plague range") + " (0 = disabled)"));
        panel.addChild(plagueRangeSlider).addVerticalSpacer(app.halfLineHeight);

        panel.addChild(uvVulnerableToggle = app.createLabelButton(this, "UV vulnerable")).addVerticalSpacer(app.halfLineHeight);
        panel.addChild(empVulnerableToggle = app.createLabelButton(this, "EMP vulnerable")).addVerticalSpacer(app.halfLineHeight);
        panel.addChild(plagueVulnerableToggle = app.createLabelButton(this, "Plague vulnerable")).addVerticalSpacer(app.halfLineHeight);

        // Stacks every row vertically and stretches each one to the widest child.
        LayoutBase layout = new VerticalStack(app.smallPadding);
        layout.setChildrenForcedToMaxWidth(true);
        panel.setLayout(layout);

        return panel;
    }

    /**
     * Only valid after buildPanel. It reads the current unit, so after a reset it shows the
     * default's values.
     */
    private void loadFromUnit() {
        buildCostSlider.getModel().setValue(unit.getCost());
        attackMinSlider.getModel().setValue(unit.getStrength());
        defenseSlider.getModel().setValue(unit.getDefensePower());
        attackUnderSlider.getModel().setValue(unit.getAttackUnder());
        armorSlider.getModel().setValue(unit.getArmor());
        armorUnderSlider.getModel().setValue(unit.getArmorUnder());
        moveSlider.getModel().setValue(unit.getMove());
        moveUnderSlider.getModel().setValue(unit.getMoveUnder());

        flagCheckbox.setChecked(unit.hasSpecialFlag());
        uvVulnerableToggle.setChecked(unit.isUvVulnerable());
        empVulnerableToggle.setChecked(unit.isEmpVulnerable());
        plagueVulnerableToggle.setChecked(unit.isPlagueVulnerable());

        levelSlider.getModel().setValue(unit.getLevel());
        ammoSlider.getModel().setValue(unit.getAmmo());
        repairFactorSlider.getModel().setValue(unit.getRepairFactor());

        empRadiusSlider.getModel().setValue(unit.getEmpRadius());
        empForceSlider.getModel().setValue(unit.getEmpForce());
        uvForceSlider.getModel().setValue(unit.getUvForce());
        uvRadiusSlider.getModel().setValue(unit.getUvRadius());
        plagueRangeSlider.getModel().setValue(unit.getPlagueRange());

        rangeMinSlider.getModel().setValue(unit.getRangeMin());
        rangeMaxSlider.getModel().setValue(unit.getRangeMax());
        sightMinSlider.getModel().setValue(unit.getSightMin());
        sightMaxSlider.getModel().setValue(unit.getSightMax());

        // Loops over the list sizes, which buildPanel set from the array lengths.
        for (int i = 0; i < terrainValueSliders.size(); i++) {
            terrainValueSliders.get(i).getModel().setValue(unit.terrainValues[i]);
        }

        for (int i = 0; i < terrainBonusSliders.size(); i++) {
            terrainBonusSliders.get(i).getModel().setValue(unit.terrainBonuses[i]);
        }
    }

    /**
     * Creates a default unit from the same kind's ordinal and stores it in the slot at once,
     * before Accept. The controls are then reloaded from it, so a later Accept writes those values
     * onto the new object.
     */
    private void resetToDefault() {
        unit = UnitType.createDefault(unit.kind.ordinal());
        map.playerSlots[unitIdx] = unit;

        loadFromUnit();
        Toast.show("Reset to default. Press ACCEPT!");
    }

    @Override
    public void update(final int delta) {
        super.update(delta);

        // Checked every frame, so the button follows the unit as it is reset.
        if(unit.isDefault()) {
            resetButton.enabledProperty.set(false);
        } else {
            resetButton.enabledProperty.set(true);
        }
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Layout is validated so the content's width and height are final before the viewport is
        // sized from them.
        contentPanel = buildPanel();
        contentPanel.validateLayout();

        dialogWindow = app.createScrollViewport();
        dialogWindow.addChild(contentPanel);
        // FROM_ITSELF makes the viewport use the explicit width and height set below instead of
        // its child's size.
        dialogWindow.policyHeight = dialogWindow.policyWidth = SizeRule.FROM_ITSELF;

        // Width is the smaller of the content width and 0.75 of the screen width. With a
        // 1000-pixel screen, content 500 wide gives 500 and content 900 wide gives 750. For
        // height, it is the smaller of content height and screen height scaled by MAX_HEIGHT_FRACTION.
        dialogWindow.widthProperty.set(Math.min(contentPanel.widthProperty.get(), SceneManager.getScreenWidth() * 0.75f));
        dialogWindow.heightProperty.set(Math.min(contentPanel.heightProperty.get(), SceneManager.getScreenHeight() * DialogScene.maxHeightRatio));
        // The extent is the full content size, so the viewport scrolls over all of it when it is
        // clipped to the screen.
        dialogWindow.setExtent(contentPanel.widthProperty.get(), contentPanel.heightProperty.get());

        final Widget buttonsLayer = dialogPanel.getContent();
        buttonsLayer.setPadding(app.getBorderLayout());
        buttonsLayer.addChild(dialogWindow);

        // Runs after buildPanel, because it needs every control created.
        loadFromUnit();

        app.setBlueToGreen(acceptButton, true);
        acceptButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget w) {
                close();
                applyToUnit();
            }
        });

        resetButton.setIconColor(app.iconSheet.getFrame(78));
        resetButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget w) {
                resetToDefault();
            }
        });
    }

    @Override
    public void relayout() {
        // dialogWindow is created in onInit, so it is only resized while the dialog is
        // shown. The formulas repeat those in onInit.
        if (isShowing()) {
            dialogWindow.widthProperty.set(Math.min(contentPanel.widthProperty.get(), SceneManager.getScreenWidth() * 0.75f));
            dialogWindow.heightProperty.set(Math.min(contentPanel.heightProperty.get(), SceneManager.getScreenHeight() * DialogScene.maxHeightRatio));
        }

        // The viewport is resized before the base relayout, so the new sizes are in place when the
        // dialog lays out.
        super.relayout();
    }
}
