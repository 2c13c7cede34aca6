/*
 * Edits a map's properties in a scrolling form of text fields, spinners and link buttons over a
 * MapEditorView. onInit builds the form and then fills it from the map with loadProperties; the OK
 * button closes the dialog and writes the controls back in applyProperties. Not every edit waits
 * for OK: a valid image URL is written to the map as soon as it is entered, and the defeat-mode
 * and race scenes are handed the map itself.
 */
package calnenix.maps.editor.scene;

import app.config.GameConfig;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.maps.GameMap;
import app.maps.MapProperties;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.widget.Button;
import app.widget.DownloadedImagePanel;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.TextConsumer;

import tbs.scene.sprite.gui.TextEditableSprite;

import app.input.ClickListener;

import game.scene.SceneManager;

import ui.ScrollViewport;
import ui.widget.Widget;

import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;

public class MapPropertiesDialogScene extends MoreButtonsDialogScene
{    
        
    private TextEditableSprite nameField;
    private TextEditableSprite descriptionField;
    private TextEditableSprite imageUrlField;
    private DownloadedImagePanel imagePreview;
    
    private Spinner playerCountSelector;
    private Spinner scoreSelector;
    private Spinner goldSelector;
    private Spinner healthSelector;
    private Spinner mapSizeSelector;
    private IconTextButton defeatModeButton;
    private IconTextButton raceButton;
    private final MapEditorView mapEditor;
    
    
    public MapPropertiesDialogScene(final MapEditorView mapEditor) {
    	
        this.mapEditor = mapEditor;
        
        final MapProperties map = mapEditor.getMap();
        // The title is a generic string for an unnamed map, else a prefix followed by the name.
        if (map.getName().isEmpty()) {
            title = app.getString(816);
        }
        else {
            title = app.getLocalizedText(275) + map.getName();
        }
        
        this.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                MapPropertiesDialogScene.this.close();
                MapPropertiesDialogScene.this.applyProperties();
            }
        });
    }
    
    private void applyProperties() {
    	
        final GameMap map = this.mapEditor.getMap();
        
        // Text Fields:
        map.name = this.nameField.getText();
        map.scriptText = this.descriptionField.getText();
        map.imageUrl = this.imageUrlField.getText();
        
        // The player count goes through setTurnLimit only when needsExpansion returns true for it;
        // otherwise message 1849 is shown and the remaining values are still applied.
        if (map.needsExpansion(this.playerCountSelector.getModel().getValue())) {
            map.setTurnLimit(this.playerCountSelector.getModel().getValue());
        }
        else {
            DialogScene.showMessage(1849);
        }

        // Other values:
        map.creditsPerBase = this.scoreSelector.getModel().getValue();
        map.creditsAtStart = this.goldSelector.getModel().getValue();
        // These two values are the map's X and Y size, as loadProperties fills the same spinners
        // from getSlotCount and getMapCount.
        int minHealth = healthSelector.getModel().getValue();
        int minGold = mapSizeSelector.getModel().getValue();
        // Passed as read; both spinners hold even values from 10 to 30.
        map.setSize(minHealth, minGold);
    }
    
    private Widget createPropertiesPanel() {
    	
        this.nameField = this.app.createTextField();
        this.nameField.policyWidth = SizeRule.FROM_ITSELF;
        // Hints join two strings; the name field gets length 32, the description and image URL
        // fields 254.
        this.nameField.setHintAndLength(this.getString(275) + " " + this.getString(145), 32);
        
        this.descriptionField = this.app.createTextField();
        this.descriptionField.policyWidth = SizeRule.FROM_ITSELF;
        this.descriptionField.setHintAndLength(this.getString(275) + " " + this.getString(813), 254);
        
        this.imagePreview = new DownloadedImagePanel(this.canvas);
        // The preview starts before the URL field exists, from the URL already stored in the map.
        updateImagePreview();
        
        this.imageUrlField = this.app.createTextField();
        this.imageUrlField.policyWidth = SizeRule.FROM_ITSELF;
        this.imageUrlField.setHintAndLength(this.getString(275) + " " + "Image URL", 254);
        this.imageUrlField.setTextListener(new TextConsumer() {
			@Override
			public void accept(String s) {
                // Only JPEG images from the game's own image folders are accepted; empty is allowed
                if (!s.isEmpty() && (!(s.startsWith("/images/game/") || s.startsWith("/images/tournaments/") || s.startsWith("/images/ach/")) || (!s.endsWith(".jpg") && !s.endsWith(".jpeg")))) {
                    // A refused entry puts the map's stored URL back into the field and shows
                    // message 1966.
                    imageUrlField.setText(mapEditor.getMap().imageUrl);
                    DialogScene.showMessage(1966);
                } 
                else {
                	// Accepted text, empty included, goes straight into the map and restarts the
                	// preview; an empty URL makes the preview fall back to the default image.
                	mapEditor.getMap().imageUrl = s;
                    updateImagePreview();
                }				
			}
		});
        
        // Both link buttons are built before the spinners; the race button reads
        // playerCountSelector only when clicked, by which time it exists.
        this.createDefeatModeButton();
        this.createRaceButton();
        
        this.playerCountSelector = this.app.createSpinner(this);
        this.playerCountSelector.setValues(MapProperties.playerCountOptions);
        this.playerCountSelector.getModel().addObserver(new ModelObserver() {
			@Override
			public void onChanged(Object argument) {
				// The race summary follows the spinner's unapplied player count, not
				// map.maxPlayers.
				final int playerCount = MapPropertiesDialogScene.this.playerCountSelector.getModel().getValue();
                MapProperties map = MapPropertiesDialogScene.this.mapEditor.getMap();
                raceButton.setText(map.raceLocks.describeLocks(playerCount, map.getTheme()));
                raceButton.validateLayout();
			}
		});
        
        this.scoreSelector = this.app.createSpinner(this);
        this.scoreSelector.setValues(MapProperties.creditsOptions);
        
        this.goldSelector = this.app.createSpinner(this);
        // Starting gold runs from 0 to 2500 in steps of 50.
        this.goldSelector.setRange(0, 2500, 50);
        
        this.healthSelector = this.app.createSpinner(this);
        this.healthSelector.setRange(10, 30, 2);
        // No wrapping, so stepping does not jump from one end of the 10 to 30 range to the other.
        this.healthSelector.getModel().setWrapping(false);
        
        this.mapSizeSelector = this.app.createSpinner(this);
        this.mapSizeSelector.setRange(10, 30, 2);
        this.mapSizeSelector.getModel().setWrapping(false);
        
        
        final Widget mainPanel = new Widget();
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(145)));
        mainPanel.addChild(this.nameField).addVerticalSpacer(this.app.halfLineHeight);
        
        final Button descriptionLabel = this.app.createStandardLabel(this.app.appendColon(this.getString(813) + " \u2855"));
        // Clicking the description label opens a message dialog.
        descriptionLabel.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent pointerInputEvent, Widget widget) {
				DialogScene.showMessage(357, 1659);
			}
		});
        mainPanel.addChild(descriptionLabel);
        mainPanel.addChild(this.descriptionField).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel("Image URL"));
        final IconTextButton imageExplorerButton = this.app.createLinkButton(this, "Pick Image", new ClickListener() {
			@Override
			public void onClick(PointerInputEvent pointerInputEvent, Widget widget) {
				// Opens the game images URL through the app instance; nothing here copies a chosen
				// path back into the URL field.
				AppInstance.getInstance().openUrl(GameConfig.getGameImagesUrl());
			}
		});
        mainPanel.addChild(this.imageUrlField);
        mainPanel.addChild(this.imagePreview);
        mainPanel.addChild(imageExplorerButton).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(519)));
        mainPanel.addChild(this.defeatModeButton).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(810)));
        mainPanel.addChild(this.playerCountSelector).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(1216)));
        mainPanel.addChild(this.raceButton).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(192)));
        mainPanel.addChild(this.scoreSelector).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(311)));
        mainPanel.addChild(this.goldSelector).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(814)));
        mainPanel.addChild(this.healthSelector).addVerticalSpacer(this.app.halfLineHeight);
        
        mainPanel.addChild(this.app.createStandardLabel(this.app.getLocalizedText(815)));
        mainPanel.addChild(this.mapSizeSelector).addVerticalSpacer(this.app.halfLineHeight);
        
        final LayoutBase layout = new VerticalStack(this.app.smallPadding);
        // Every child is stretched to the widest child's width.
        layout.setChildrenForcedToMaxWidth(true);
        mainPanel.setLayout(layout);
        	
        return mainPanel;
        
    }
    
    private void createDefeatModeButton()
    {
        final GameMap map = this.mapEditor.getMap();
        this.defeatModeButton = this.app.createLinkButton(this, map.getDefeatMode().getTitle(), new ClickListener() {
        	@Override
        	public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
        		// The selector gets the map itself; after its own save, the override copies the
        		// new mode's title onto the button.
        		SceneManager.push(new MapDefeatModeSelectorDialogScene(MapPropertiesDialogScene.this.getString(519), map) {
        			@Override
        			protected void saveMode() {
        				super.saveMode();
        				MapPropertiesDialogScene.this.defeatModeButton.setText(this.defeatModeSettings.getDefeatMode().getTitle());
        			}
        		});
        	}
        });
    }
    
    private void createRaceButton() {
        final GameMap map = this.mapEditor.getMap();
        // The first summary uses map.maxPlayers; later updates use the spinner value.
        this.raceButton = this.app.createLinkButton(this, map.raceLocks.describeLocks(map.maxPlayers, map.getTheme()), new ClickListener() {
        	@Override
        	public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
        		// Opened with the spinner's current player count, which may not yet be applied to
        		// the map.
        		SceneManager.push(new MapRaceSelectorDialogScene(map, MapPropertiesDialogScene.this.playerCountSelector.getModel().getValue()) {
        			@Override
        			protected void applyRaces() {
        				super.applyRaces();
        				// Maps with game state resync player stats and clear unit lists after the
        				// race change; every map then gets its summary refreshed and unit
        				// resources reapplied.
        				if (map.hasGameState()) {
        					map.syncPlayerStats();
        					map.clearUnitLists();
        				}
        				final int playerCount = playerCountSelector.getModel().getValue();
        				MapPropertiesDialogScene.this.raceButton.setText(map.raceLocks.describeLocks(playerCount, map.getTheme()));
        				map.applyUnitResources();
        			}
        		});
        	}
        });
    }
    
    /**
     * Fills the controls from the map. The image preview is not restarted here, as it was
     * already started when the panel was built.
     */
    private void loadProperties() {
    	
        final GameMap gameMap = this.mapEditor.getMap();        
        this.nameField.setText(gameMap.name);
        this.descriptionField.setText(gameMap.scriptText);
        this.imageUrlField.setText(gameMap.imageUrl);
        
        // The two size spinners are filled from getSlotCount and getMapCount, which
        // applyProperties writes back through setSize.
        this.playerCountSelector.getModel().setValue(gameMap.maxPlayers);
        this.scoreSelector.getModel().setValue(gameMap.creditsPerBase);
        this.goldSelector.getModel().setValue(gameMap.creditsAtStart);
        
        this.healthSelector.getModel().setValue(gameMap.getSlotCount());
        this.mapSizeSelector.getModel().setValue(gameMap.getMapCount());
    }
    
    private void updateImagePreview() {    	
        // A null or empty URL shows the default map image; either path is downloaded with the host
        // URL passed alongside it.
        if (mapEditor.getMap().imageUrl == null || mapEditor.getMap().imageUrl.isEmpty()) {
        	imagePreview.startDownload("/images/game/default_map_image.jpg", GameConfig.getHostUrl());
        } 
        else {
        	imagePreview.startDownload(mapEditor.getMap().imageUrl, GameConfig.getHostUrl());
        }
    }
    
    @Override
    protected void onInit() {
        super.onInit();
        final Widget w = this.createPropertiesPanel();
        // The form is fitted to the dialog's maximum height ratio inside a scroll viewport.
        ScrollViewport menu = app.scaleToFit(w, DialogScene.maxHeightRatio);        
        final Widget contentArea = this.dialogPanel.getContent();
        contentArea.setPadding(app.getBorderLayout());
        contentArea.addChild(menu);
        // Runs last, since it writes into the controls created above.
        this.loadProperties();
    }
}
