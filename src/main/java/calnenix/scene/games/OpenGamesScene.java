/*
 * Lists open games under a bar of three controls: an order button that opens a sort dialog, a
 * rated toggle and a team toggle. Each control writes its choice into gameSettings, saves it, and
 * passes the settings to the list together with a text id. The bar and list are built on the first
 * onShow. refresh only sets dirty, and the next show reloads the list once.
 */
package calnenix.scene.games;

import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.LayoutBase;

import ui.widget.Alignment;
import ui.widget.Widget;

import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;

import game.scene.SceneManager;

import calnenix.scene.BackgroundFullscreenScene;
import calnenix.scene.game.selector.dialog.SelectGameOrderByDialogScene;

import app.command.ServerCommand;

import workflow.Refreshable;

import app.ui.ChallengeListScene;

import app.pointer.PointerInputEvent;

import app.input.ClickListener;

public class OpenGamesScene
extends BackgroundFullscreenScene
implements Refreshable {

    private ChallengeListScene gameList;
    private Widget controlPanel;
    private IconTextButton toggleButton, filterButton, orderButton;
    /**
     * Set by refresh and cleared in show, so several refreshes while hidden lead to a single
     * reload.
     */
    private boolean dirty;
    /**
     * Shared with the order dialog; each control saves it right after a change.
     */
    public final OpenGameSettings gameSettings;


    /**
     * Saved settings are loaded before any button reads them in onShow.
     */
    public OpenGamesScene() {
        this.gameSettings = new OpenGameSettings();
        this.gameSettings.load();
    }


    private void createControlPanel() {
        // The three helpers must run first, because the bar below adds orderButton, filterButton
        // and toggleButton, with a filler before, between and after them.
        this.createFilterToggle();
        this.createSecondaryToggle();
        this.createOrderButton();
        
        LayoutBase hs = new HorizontalStack().setVerticalAnchor(Alignment.CENTER);
        hs.padding.set(app.halfLineHeight, 0, app.halfLineHeight, 0);
        controlPanel = new Widget(hs);
        controlPanel.policyWidth = SizeRule.FROM_PARENT;


        controlPanel.addFiller();
        controlPanel.addChild( this.orderButton );
        controlPanel.addFiller();
        controlPanel.addChild( this.filterButton );
        controlPanel.addFiller();
        controlPanel.addChild( this.toggleButton );
        controlPanel.addFiller();
    }

    private void populateScene() {
        createControlPanel();

        ChallengeListScene widget = gameList = new ChallengeListScene(this);

        backdrop.addChild(widget);

        viewport.addChild(controlPanel);
        viewport.addChild(backdrop);
        viewport.addChild( app.createBlankSprite() );
        
        addLayer(0, viewport);
        addLayer(2, createDefaultTransition());
        addLayer(2, app.createHomeButton(this, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                canvas.goToCurrentGames();
            }
        }));
        addLayer(2, app.createTitleBar());


        setTitle();
        // Hands the loaded settings to the list as soon as the list exists.
        this.gameList.setSelectedGame(this.gameSettings, 329);
    }

    
    /**
     * Builds orderButton. A pick from the dialog is applied only when it differs from the current
     * sort, and is then saved and passed on with that sort's text index.
     */
    private void createFilterToggle() {

        this.orderButton = app.createIconButton(this, 123, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent pointerEvent, Widget component) {
                SelectGameOrderByDialogScene dialog = new SelectGameOrderByDialogScene(
                    gameSettings, new ModelObserver<OpenGameSettings.GameSort>() {

                    @Override
                    public void onChanged(OpenGameSettings.GameSort value) {
                        if (gameSettings.sort != value) {
                            gameSettings.sort = value;
                            gameSettings.save();
                            gameList.setSelectedGame(gameSettings, gameSettings.sort.textIndex);
                        }
                    }
                });
                SceneManager.pushScene(dialog);
            }

        });
    }

    
    /**
     * Builds filterButton, bound to gameSettings.rated; an unchanged state does nothing, otherwise
     * the flag is saved and the list updated.
     */
    private void createSecondaryToggle() {

        this.filterButton = app.createLabelButton(this, "\u2802");
        this.filterButton.setSelected(gameSettings.rated);

        this.filterButton.setSelectionListener(new ItemCallback() {

            @Override
            public void invoke(Button owner, boolean isSelected) {
                if (gameSettings.rated != isSelected) {
                    gameSettings.rated = isSelected;
                    gameSettings.save();
                    gameList.setSelectedGame(gameSettings, gameSettings.rated ?
                        792 : 789);
                }
            }

        });
    }

    
    /**
     * Builds toggleButton, bound to gameSettings.team, with the same compare, save and update
     * steps.
     */
    private void createOrderButton() {

        this.toggleButton = app.createLabelButton(this, "\u280d");
        this.toggleButton.setSelected(gameSettings.team);

        this.toggleButton.setSelectionListener(new ItemCallback() {

            @Override
            public void invoke(Button owner, boolean isSelected) {
                if (gameSettings.team != isSelected) {
                    gameSettings.team = isSelected;
                    // Turning team on forces rated off. rated is cleared before
                    // setSelected(false), so if that call reaches the filter listener, its
                    // equality check sees no change and does nothing.
                    if (gameSettings.team) {
                        gameSettings.rated = false;
                        filterButton.setSelected(false);
                    }
                    gameSettings.save();
                    gameList.setSelectedGame(gameSettings, gameSettings.team?
                        790 : 793);
                }
            }
            
        });
    }
    
    
    private void setTitle() {
        viewport.setPopupText(getString(120));
    }


    @Override
    public void show() {
        super.show();

        if (this.dirty) {
            // The flag is cleared before the reload, so a refresh that arrives during the reload
            // marks the list again.
            this.dirty = false;

            this.gameList.reload();
        }
    }

    @Override
    public void unload() {
        super.unload();

        ServerCommand.cancelAllOfType((byte) 26);
    }


    @Override
    public void refresh() {
        this.dirty = true;
    }

    /** The list is built on the first show, once the show has made the backdrop; a return keeps it. */
    @Override
    public void onShow() {
        super.onShow();

        if (gameList == null) {
            populateScene();
        }
    }

}
