/*
 * Shows one team's account as a full-screen form and lets the local player create, edit, accept,
 * refuse or leave the team through server messages. The constructor fixes a TeamMode from the
 * local player's role. onLoad builds the layout, which builds the controls and fills them from
 * team.player, and update rechecks the save button every frame. Leaders get editable fields,
 * others a read-only summary menu. Each button writes form values or a new seat state into the
 * shared team object before sending it, so the local team changes before the server replies.
 */
package calnenix.scene.team;

import app.account.AccountSummaryScene;
import app.account.InputValidator;
import app.account.RegistrationFormSprite;

import app.command.CommandListener;
import app.command.ServerCommand;
import app.command.ToastCallback;

import app.widget.BitmapLabel;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;

import calnenix.scene.list.CountrySelectScene;

import app.render.EnumBase;

import app.input.ClickListener;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import calnenix.menu.GameListScene;
import calnenix.menu.MenuBuilder;

import calnenix.savegame.PlayerDeltaMessage;
import calnenix.savegame.PlayerRefMessage;
import calnenix.savegame.PlayerUpdateMessage;

import app.battle.Team;

import app.pointer.PointerInputEvent;

import app.session.Visibility;

import roster.UnitListScene;

import ui.ScrollViewport;

import game.scene.SceneManager;

import app.seats.TextBuilder;

import app.ui3.UiFactory;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.scene.FullscreenScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

/**
 * Shows a team's account and lets the local player create, edit, join or leave it.
 */
public class TeamAccountScene extends FullscreenScene {

    /**
     * Display mode for the form
     */
    public static class TeamMode extends EnumBase {

        /**
         * labelId is the string id used as the frame's popup title; EDIT and MEMBER share the same
         * one.
         */
        public static final TeamMode CREATE = new TeamMode("CREATE", 0, 1015);
        public static final TeamMode EDIT = new TeamMode("EDIT", 1, 1043);
        public static final TeamMode MEMBER = new TeamMode("MEMBER", 2, 1043);
        public static final TeamMode JOIN = new TeamMode("JOIN", 3, 1020);
        public static final TeamMode[] VALUES = {CREATE, EDIT, MEMBER, JOIN};

        public final int labelId;

        public TeamMode(String name, int ordinal, int labelId) {
            super(name, ordinal);
            this.labelId = labelId;
        }
    }

    private final Team team;
    /**
     * Chosen once in the constructor and never changed; it decides which buttons are added, which
     * fields are editable and which hint texts appear.
     */
    private final TeamMode teamMode;
    /**
     * Panels or Scenes to compose the form
     */
    private DropdownHost scrollPanel;
    private ScrollViewport contentPanel;
    private Widget buttonPanel;
    private RegistrationFormSprite teamInfoPanel;
    private CountrySelectScene logoPanel;
    private AccountSummaryScene settingsPanel;
    /**
     * Form buttons
     */
    private IconTextButton saveButton, editButton, leaveButton, deleteButton, joinButton;

    /**
     * Creates the scene for the given team; the mode depends on the local player's role in it.
     *
     * @param team the team to show
     */
    public TeamAccountScene(Team team) {
        this.team = team;
        // Leader of a human team gives EDIT, leader of a non-human team gives CREATE, an invited
        // non-leader gives JOIN, and any other non-leader gives MEMBER.
        this.teamMode = (team.isLocalLeader())
                ? (team.isHuman() ? TeamMode.EDIT : TeamMode.CREATE)
                : team.localIsInvited() ? TeamMode.JOIN : TeamMode.MEMBER;

        if (teamMode == TeamMode.CREATE) {
            // A new team starts visible to all with rank 1; refreshControls later shows these
            // defaults in the settings panel.
            team.player.visibility = Visibility.ALL;
            team.player.rank = 1;
        }
    }

    private void confirmDelete() {
        // The delete request is only sent when OK is pressed, and the dialog closes before it goes
        // out.
        String text = app.getLocalizedText(162) + " " + getString(1019);
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(text, getString(1040));
        dialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                dialog.close();
                sendDeleteRequest();
            }
        });
        SceneManager.show(dialog);
    }

    private void sendRequest() {
        // Sends the whole team object as a PlayerDeltaMessage; the toast callback reports the
        // outcome using string id 1047.
        ServerCommand command = new PlayerDeltaMessage(team);
        command.addListener(new ToastCallback(this, 1047));
        command.execute();
    }

    private void showError() {
        SceneManager.show(DialogScene.createMessage(getString(1038)
                + " " + getString(1039)));
    }

    private void updateSaveEnabled() {
        // In CREATE mode save is enabled only while every member's player is ready; a team with no
        // members leaves it enabled. Other modes never change the button.
        if (teamMode == TeamMode.CREATE) {
            boolean enabled = true;
            for (int i = 0; i < team.members.length; i++) {
                enabled &= team.members[i].player.isReady();
            }
            saveButton.enabledProperty.setBoolean(enabled);
        }
    }

    private void submitEdit() {
        if (teamMode == TeamMode.EDIT) {
            // Form values are copied into team.player only in EDIT mode; from any other mode the
            // delta is sent with the team as it stands.
            team.player.logo = teamInfoPanel.confirmField.getValue();
            team.player.description = logoPanel.getCountryName();
            team.player.visibility = Visibility.fromIndex(settingsPanel.headerSprite.getIndex());
            // The footer value is narrowed to short, so a value such as 40000 would be stored as
            // -25536.
            team.player.rank = (short) settingsPanel.footerSprite.getValue();
        }
        sendRequest();
    }

    private void refreshControls() {
        // The name field is editable only while creating. Its inner widget is drawn at alpha 0xFF
        // when enabled and 0x80 otherwise, so this check must come after the enable call.
        teamInfoPanel.userNameField.enabledProperty.setBoolean(teamMode == TeamMode.CREATE);
        teamInfoPanel.userNameField.getInnerWidget().alphaProperty.setRaw(teamInfoPanel.userNameField.enabledProperty.getBoolean() ? 0xFF : 0x80);

        // Logo, country and settings controls are editable only for the local leader.
        teamInfoPanel.confirmField.enabledProperty.setBoolean(team.isLocalLeader());
        logoPanel.enabledProperty.setBoolean(team.isLocalLeader());
        settingsPanel.headerPanel.enabledProperty.setBoolean(team.isLocalLeader());
        settingsPanel.footerPanel.enabledProperty.setBoolean(team.isLocalLeader());

        teamInfoPanel.userNameField.setValue(team.player.name);
        teamInfoPanel.confirmField.setValue(team.player.logo);
        // A new team shows the logged-in player's country instead of the team's own.
        logoPanel.setCountryName(teamMode == TeamMode.CREATE ? canvas.loggedPlayer.description : team.player.description);
        // The visibility ordinal is used as the dropdown index; submitEdit and saveTeam map it
        // back with Visibility.fromIndex.
        settingsPanel.headerSprite.setIndex(team.player.visibility.ordinal());
        settingsPanel.footerSprite.setValue(team.player.rank);
    }

    private void buildControls() {
        //member panel
        teamInfoPanel = new RegistrationFormSprite().addUserNameField().addSpacer().addConfirmField().addSpacer();
        // Team names are limited to 24 characters in this field.
        teamInfoPanel.userNameField.setHintAndLength(app.getString(638), 24);

        //setup settings scene
        settingsPanel = new AccountSummaryScene(TeamAccountScene.this);

        logoPanel = new CountrySelectScene(TeamAccountScene.this, team.getLeader().player.hasFlag(16384L));

        //buttons
        app.resetSizeMode();
        // All five buttons are created, but only those matching the mode are added below. Leave
        // sets the local seat to REFUSED, join sets it to CONFIRMED, and delete asks for
        // confirmation before setting it to LEFT.
        editButton = app.createSizedButton(TeamAccountScene.this, getString(1022).toUpperCase(), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                submitEdit();
            }
        });
        leaveButton = app.createSizedButton(TeamAccountScene.this, getString(894).toUpperCase(), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                sendJoinRequest();
            }
        });
        deleteButton = app.createSizedButton(TeamAccountScene.this, getString(1019).toUpperCase(), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                confirmDelete();
            }
        });

        joinButton = app.createSizedButton(TeamAccountScene.this, getString(1021).toUpperCase(), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                sendMemberRequest();
            }
        });

        saveButton = app.createSizedButton(TeamAccountScene.this, getString(1016).toUpperCase(), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                saveTeam();
            }
        });

        buttonPanel = new Widget(new VerticalStack(app.lineHeight).setAlignment(Alignment.CENTER).setChildrenForcedToMaxWidth(true));
        buttonPanel.setDebugTag("buttons");
        buttonPanel.policyWidth = SizeRule.FROM_PARENT;
        // CREATE shows only save; JOIN shows join, recoloured, and leave. EDIT and MEMBER show
        // edit and delete unless the local member has refused or left, in which case no buttons
        // appear.
        if (teamMode == TeamMode.CREATE) {
            buttonPanel.addChild(saveButton);
        } else if (teamMode == TeamMode.JOIN) {
            buttonPanel.addChild(joinButton);
            app.setBlueToGreen(joinButton, true);
            buttonPanel.addChild(leaveButton);
        } else if (!team.localHasRefusedOrLeft()) {
            buttonPanel.addChild(editButton);
            buttonPanel.addChild(deleteButton);
        }

        // Runs last because it reads every panel created above.
        refreshControls();
    }

    private void buildLayout() {
        final float spacing = app.lineHeight;
        // Controls must exist first, because both branches below read their panels and label
        // texts.
        buildControls();
        GameListScene menuList;

        // Leaders get the editable panels stacked into the info form. Others get a read-only menu
        // that reuses the settings panels' label texts next to the team's current visibility and
        // rank.
        if (team.isLocalLeader()) {
            //build frame element
            teamInfoPanel.addChild(logoPanel);
            teamInfoPanel.addVerticalSpacer(spacing);
            teamInfoPanel.addChild(settingsPanel);
            teamInfoPanel.addVerticalSpacer(spacing);
            teamInfoPanel.setPadding(app.getBorderLayout());
            menuList = null;
        } else {
            //populate menu
            menuList = new GameListScene();
            MenuBuilder menu = menuList.menuItems;
            menu.addItem(settingsPanel.headerPanel.getLabelWidget().getText(), getString(Visibility.textIds[team.player.visibility.ordinal()]));
            menu.addStatItem(settingsPanel.footerPanel.getLabelWidget().getText(), team.player.rank);

            // The logo row is added only when the team has a non-empty logo.
            if (!CalneNixCanvas.isEmpty(team.player.logo)) {
                menu.addItem(teamInfoPanel.confirmField.getInnerWidget().getText(), team.player.logo);
            }
        }

        //build panel
        Widget panel = new Widget(new VerticalStack());
        panel.policyWidth = SizeRule.FROM_PARENT;
        panel.layoutWeightX = 1;

        // A human team that is not active gets a status line built from its state's string id.
        if (team.isHuman() && !team.isActive()) {
            panel.addChild(app.styleTextBlock(app.createTextBlock(app.getLocalizedText(1053) + " " + getString(team.state.code))));
        }

        //add team name label
        if (team.isLocalLeader()) {
            panel.addChild(teamInfoPanel);
        } else {
            panel.addVerticalSpacer(spacing);
            panel.addChild(createTeamLabel());
            panel.addVerticalSpacer(spacing);
            panel.addChild(menuList);
            panel.addVerticalSpacer(spacing);
        }

        panel.addChild(new WrappedTextLabel(app.baseFont, " " + app.getLocalizedText(383)));
        panel.addVerticalSpacer(app.halfLineHeight);
        panel.addChild(new UnitListScene(this, team));

        panel.addVerticalSpacer(spacing);
        panel.addChild(buttonPanel);
        // CREATE and JOIN add an explanatory text under the buttons; other modes add none.
        if (teamMode == TeamMode.CREATE) {
            panel.addChild(app.centerAnchored(app.createTextBlock(
                    getString(1041) + " " + getString(1044))));
        } else if (teamMode == TeamMode.JOIN) {
            panel.addChild(app.centerAnchored(app.createTextBlock(getString(1044))));
        }

        panel.addVerticalSpacer(app.getFontHeight());

        //populate content panel
        contentPanel = app.createScrollPane();
        contentPanel.addChild(panel);

        //build panels - frame
        scrollPanel = app.createFrame(this, true);
        // The frame's popup title follows the mode's labelId.
        scrollPanel.setPopupText(getString(teamMode.labelId));
        scrollPanel.addChild(contentPanel);

        //finalize
        addNode(scrollPanel);
        // The menu button opens an error message dialog instead of a menu.
        addNode(app.createMenuButton(TeamAccountScene.this, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                showError();
            }
        }));
        addNode(createDefaultTransition());
    }

    private void saveTeam() {
        //validate fields
        if (validateName()) {
            // Runs only after the name passes validation. Every form value, including the name
            // that only CREATE lets the user edit, is copied into team.player before the
            // PlayerUpdateMessage is sent.
            team.player.name = teamInfoPanel.userNameField.getValue();
            team.player.logo = teamInfoPanel.confirmField.getValue();
            team.player.description = logoPanel.getCountryName();
            team.player.visibility = Visibility.fromIndex(settingsPanel.headerSprite.getIndex());
            team.player.rank = (short) settingsPanel.footerSprite.getValue();

            //send request
            ServerCommand command = new PlayerUpdateMessage(team);
            command.addListener(new ToastCallback(this, 1048));
            command.execute();
        }
    }

    private void sendJoinRequest() {
        // Reached from the leave button: marks the local member as REFUSED and sends the delta.
        team.getLocalMember().seat = Team.Seat.REFUSED;
        sendRequest();
    }

    /**
     * Loads a team by id and opens its account scene once the server answers; on failure nothing
     * is shown.
     */
    public static void openTeamAccount(int teamId) {
        final PlayerRefMessage request = new PlayerRefMessage(teamId);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    Team team = request.player;
                    SceneManager.show(new TeamAccountScene(team));
                }
            }
        });
        request.execute();
    }

    private void sendMemberRequest() {
        // Reached from the join button: marks the local member as CONFIRMED and sends the delta.
        team.getLocalMember().seat = Team.Seat.CONFIRMED;
        sendRequest();
    }

    private void sendDeleteRequest() {
        // Reached only through confirmDelete's OK button: marks the local member as LEFT and sends
        // the delta.
        team.getLocalMember().seat = Team.Seat.LEFT;
        sendRequest();
    }

    ///////////////////////////////////////////////////////////////////////////
    // HANDLER METHODS
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void update(int pms) {
        // Runs every frame, so the save button follows member readiness while the scene is open.
        super.update(pms);
        updateSaveEnabled();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // buildLayout runs here, and layoutScene reads scrollPanel, which exists only after this
        // call.
        buildLayout();
    }

    public boolean validateName() {
        // A name that is too short shows message 77 and returns false, which keeps saveTeam from
        // changing or sending anything.
        if (InputValidator.isUserNameTooShort(teamInfoPanel.userNameField.getValue())) {
            DialogScene.showMessage(77);
            return false;
        }
        return true;
    }

    public BitmapLabel createTeamLabel() {
        UiFactory fs = UiFactory.getInstance2();
        TextBuilder builder = new TextBuilder();
        // The team reference sits between two en spaces inside a coloured span that closeBox ends.
        builder.reset().openColorRgb(128, 0).append('\u2002').appendUnitRef(team).append('\u2002').closeBox();
        BitmapLabel label = new BitmapLabel(fs.fontWhite, builder.toString());
        label.layoutWeightX = 1;
        label.setJustify(Alignment.CENTER);
        return label;
    }

    @Override
    public void layoutScene() {
        //shift the frame horizontally when the screen is taller
        if (SceneManager.getInstance().isScreenTaller()) {
            // On a taller screen the frame's origin takes extraOffsetX as its second argument;
            // otherwise both origin values are zero.
            scrollPanel.setOrigin(0, UiFactory.getInstance2().extraOffsetX);
        } else {
            scrollPanel.setOrigin(0, 0);
        }

        // The origin is set before the parent lays out the scene.
        super.layoutScene();
    }
}
