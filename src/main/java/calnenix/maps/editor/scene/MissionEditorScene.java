/*
 * Fullscreen editor for the mission attached to the map open in MapEditorScene. It covers the
 * capture rule, hard mode, difficulty modifiers, objectives and triggers. The constructor reuses
 * the map's game state or creates a new one. The panel is built lazily on the first onShow.
 * Checkbox listeners write directly into the mission. Every close applies mission.rules, and the
 * bottom button goes through a confirmation that also detaches the state from the map.
 */
package calnenix.maps.editor.scene;

import app.ai.Mission;
import app.input.ClickListener;
import app.editor.triggers.ObjectiveEntry;
import app.editor.triggers.ObjectiveListScene;
import app.editor.triggers.TriggerEntry;
import app.editor.triggers.TriggerListScene2;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.maps.GameMap;
import app.pointer.PointerInputEvent;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.LongTextButton;
import app.ui3.UiFactory;
import game.rule.Outcome;
import game.rule.Trigger;
import game.rule.TriggerManager;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.maps.editor.scene.trigger.DifficultyModifierScene;
import calnenix.maps.editor.scene.trigger.EditTriggerDialogScene;
import calnenix.scene.PositionedFullscreenScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

public class MissionEditorScene extends PositionedFullscreenScene {

    private final UiFactory uiFactory = UiFactory.getInstance();

    /**
     * Stays null until the first onShow, which uses it to tell whether the UI has been built yet.
     */
    private Widget missionPanel;

    private Widget devOptionsButton;
    private IconTextButton nextButton;
    private IconTextButton winButton;
    private IconTextButton difficultyToggle;
    private IconTextButton triggerButton;
    private TriggerListScene2 triggerList;
    private ObjectiveListScene objectiveList;
    private IconTextButton difficultyButton;
    private IconTextButton objectiveButton;

    private MapEditorScene mapEditor;
    private GameMap map;
    private Mission mission;
    private TriggerManager triggerManager;

    public MissionEditorScene(MapEditorScene mapEditor) {
        this.mapEditor = mapEditor;
        this.map = mapEditor.getMap();
        // An existing game state is edited in place. Otherwise newGame creates a mission for the
        // map.
        if (map.hasGameState())
            mission = map.getGameState();
        else
            mission = map.newGame();

        // Used only to number the default names of new triggers.
        this.triggerManager = mission.getTriggerManager();
    }

    private void buildLayout() {
        LayoutBase layout = new VerticalStack(
                2.0F,
                2.0F,
                uiFactory.sectionSpacing
        );
        layout.setAlignment(Alignment.CENTER);
        layout.setChildrenForcedToMaxWidth(true);

        missionPanel = new Widget(layout);
        missionPanel.policyWidth = SizeRule.FROM_ITSELF;
        // The width is fixed from dynamicWidth at the moment the panel is built.
        missionPanel.widthProperty.setFloat(dynamicWidth.getFloat());

        // This button is always created, but it is added to the panel only in debug mode.
        devOptionsButton = uiFactory.createButton(
                this,
                -1,
                "Developer Options",
                new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        // Closing after opening the developer options also applies the mission
                        // rules through close().
                        mapEditor.openDeveloperOptions();
                        close();
                    }
                }
        );


        missionPanel.addVerticalSpacer(38.0F);

        if (SceneManager.debugMode) {
            missionPanel.addChild(devOptionsButton);
            missionPanel.addChild(uiFactory.createDivider());
            missionPanel.addVerticalSpacer(uiFactory.itemSpacing);
        }

        triggerList = new TriggerListScene2(this, mission);

        nextButton = uiFactory.createButton(
                this,
                -1,
                uiFactory.getText(1785),
                new ClickListener() {

                    @Override
                    public void onClick(PointerInputEvent e, Widget w) {
                        confirmAddObjective();
                    }
                }
        );
        uiFactory.setBlueToRed(nextButton, true);


        triggerButton = uiFactory.createButton(
                this,
                73,
                uiFactory.getText(321),
                new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        openTriggerEditor();
                    }
                }
        );

        winButton = uiFactory.createCheckBoxWith(this, getString(182), uiFactory.baseFont);
        // The checkbox starts from captureEnabled, and its listener writes every toggle back to
        // the rules.
        winButton.setSelected(mission.rules.captureEnabled);
        winButton.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button b, boolean selected) {

                mission.rules.captureEnabled = selected;
            }
        });

        difficultyToggle = uiFactory.createCheckBoxWith(this, getString(637), uiFactory.baseFont);

        // only available with an even player count of at least 3
        int players = map.maxPlayers;
        // For example, 4 players keeps the toggle available, while 3 (odd) or 2 (below 3) disable
        // it. hardMode is forced to false before the checkbox reads it, so a stored true is
        // cleared for such maps.
        if (players < 3 || players % 2 != 0) {
            mission.hardMode = false;
            difficultyToggle.enabledProperty.set(false);
        }

        difficultyToggle.setSelected(mission.hardMode);
        difficultyToggle.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button b, boolean selected) {

                mission.hardMode = selected;
            }
        });

        difficultyButton = uiFactory.createButton(this, 87, getString(1903), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.show(new DifficultyModifierScene(mission));
            }
        });

        missionPanel.addChild(difficultyButton);
        missionPanel.addChild(difficultyToggle);
        missionPanel.addChild(winButton);

        missionPanel.addChild(uiFactory.createDivider());

        // Heading for the objectives section. The list's own buttons sit above the list.
        missionPanel.addChild(new LongTextButton(uiFactory.guiSheet.getSlice(57).toImage(), uiFactory.headingFont, getString(380)));

        objectiveList = new ObjectiveListScene(this, mission);
        missionPanel.addChild(objectiveList.buildButtons());
        missionPanel.addChild(objectiveList);
        objectiveButton = uiFactory.createButton(
                this,
                73,
                getString(321),
                new ClickListener() {

                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        // Adds an objective with placeholder name and description in the DEFAULT
                        // state, then refreshes the list's layout so the new row appears.
                        Outcome tObjective = new Outcome("New Objective",
                                "New Objective Description");
                        tObjective.setState(Outcome.ObjectiveState.DEFAULT);
                        objectiveList.addItem(new ObjectiveEntry(tObjective));
                        objectiveList.refreshLayout();
                    }
                }
        );

        missionPanel.addChild(objectiveButton);

        missionPanel.addChild(uiFactory.createDivider());


        // Heading for the triggers section, with the same buttons, list and add button layout as
        // objectives.
        missionPanel.addChild(new LongTextButton(uiFactory.guiSheet.getSlice(57).toImage(), uiFactory.headingFont, getString(1913)));
        missionPanel.addChild(triggerList.buildButtons());
        missionPanel.addChild(triggerList);
        missionPanel.addChild(triggerButton);

        missionPanel.addChild(uiFactory.createDivider());
        missionPanel.addChild(nextButton);

        missionPanel.addVerticalSpacer(44.0F);

        backdrop.addChild(missionPanel);

    }

    private void initUi() {
        viewport.setPopupText(uiFactory.getText(1784));
        backdrop.padding.set(5.0f, 5.0f, 0, 5.0f);
        uiFactory.setOptionalBackground(backdrop, true);
        buildLayout();
        // Set after buildLayout so it applies to the backdrop's layout once the panel has been
        // added.
        backdrop.getLayout().setChildrenForcedToMaxWidth(true);


        viewport.addChild(backdrop);

        // The scrolling viewport goes on layer 0, and the background and help button on layer 1
        // above it.
        addLayer(0, viewport);
        addToLayer(1, uiFactory.createBackground(this));

        addToLayer(1, uiFactory.createHelpButton(this, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent e, Widget widget) {
                DialogScene.showMessage(1784, 1918);
            }
        }));


    }

    @Override
    public void close() {
        // The base close runs first and the rules are applied afterwards. Every path that closes
        // this scene, including the developer options button, goes through here.
        super.close();

        mission.rules.apply();
    }

    /**
     * The new trigger's name comes from text 1787 with "#" replaced by the trigger manager's
     * current count. For example, a count of 2 puts "2" in place of "#". The trigger is added to
     * the list before its edit dialog opens.
     */
    void openTriggerEditor() {
        Trigger trigger = new Trigger(false);
        trigger.setName(uiFactory.getText(1787)
                .replace("#", Integer.toString(triggerManager.getTriggerCount())));
        triggerList.addItem(new TriggerEntry(trigger, mission));

        SceneManager.show(new EditTriggerDialogScene(trigger, mission));
    }

    /**
     * On OK the editor closes, the mission is taken off the map and the editor closed again, then
     * the dialog closes; close() runs twice, so mission.rules.apply() runs before map.detachState()
     * and once more after it.
     */
    void confirmAddObjective() {
        ConfirmationDialogScene d = new ConfirmationDialogScene(1785, 1788);
        d.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                saveAndClose();
                d.close();
            }
        });
        SceneManager.show(d);
    }

    @Override
    public void onShow() {
        super.onShow();
        // The whole panel is built on the first show, not in the constructor; a return from a
        // sub-dialog keeps it and its place.
        if (missionPanel == null) {
            initUi();
        }
    }

    void saveAndClose() {

        // Takes the mission off the map before closing, and closing applies the rules again.
        map.detachState();
        close();
    }
}
