/*
 * Dialog that lists languages inside a scroll viewport sized to its content but capped at the
 * screen width and a share of the screen height. Choosing a language removes the dialog and then
 * calls applyLanguage, which subclasses override; the base version stores the id in settings,
 * applies the theme and saves. onInit builds the list twice: one copy is only measured, the other
 * is shown, and layoutScene resizes the viewport from the measured copy.
 */
package calnenix.scene.chat;

import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;

import ui.widget.Widget;

import app.widget.ModelObserver;
import app.widget.SelectableListModel;

import app.ui3.Language;

import app.language.LanguageList;

import ui.ScrollViewport;

import game.scene.SceneManager;

import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;

public class SelectLanguageDialogScene extends DialogScene {

    private ScrollViewport languagePanel;
    private Widget languageContainer;
    protected LanguageList languageList;
    private final Language selectedLanguage;

    public SelectLanguageDialogScene(Language selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        title = app.getText(143);
    }

    /**
     * Width is min(screen width, content width) and height is min(content height, screen height
     * times maxHeightRatio); for example, with a ratio of 0.75, a 900-tall content on an 800-tall
     * screen gets a 600-tall viewport.
     */
    private void updateSizes() {
        languagePanel.widthProperty.setValue(Math.min(SceneManager.getScreenWidth(), languageContainer.widthProperty.getValue()));
        languagePanel.heightProperty.setValue(Math.min(languageContainer.heightProperty.getValue(), SceneManager.getScreenHeight() * DialogScene.maxHeightRatio));
    }

    /**
     * layoutScene can run before onInit has created both widgets, so sizing waits until both
     * exist.
     */
    private void updateLayoutIfReady() {
        if (languageContainer == null || languagePanel == null) {
            return;
        }
        updateSizes();
    }

    protected Widget createLanguageList() {
        languageList = new LanguageList();
        SelectableListModel<Language> model = languageList.model;
        // The current language is selected before the observer is attached, so this initial
        // selection does not trigger it.
        model.select(selectedLanguage);
        model.addObserver(new ModelObserver<Language>() {
            @Override
            public void onChanged(Language target) {
                // A null selection is ignored; otherwise the dialog is removed before the language
                // is applied.
                if (target != null) {
                    remove();
                    applyLanguage(target);
                }
            }
        });

        Widget box = new Widget();
        box.addChild(languageList);
        LayoutBase layout = new VerticalStack(app.lineHeight);
        float spacing = app.spaceWidth;
        layout.padding.set(spacing, spacing, spacing, spacing);
        box.setLayout(layout);
        return box;
    }

    protected boolean applyLanguage(Language target) {
        CalneNixCanvas app = canvas;
        // Choosing the language already in settings writes nothing, skips the theme and save, and
        // returns false.
        boolean modified = app.settings.language != target.id;
        if (modified) {
            app.settings.language = target.id;
            app.resources.applyTheme(target.id);
            canvas.settings.save();
        }
        return modified;
    }

    @Override
    protected void onInit() {
        super.onInit();

        languagePanel = app.createScrollViewport();
        languagePanel.policyWidth = SizeRule.FROM_ITSELF;
        languagePanel.policyHeight = SizeRule.FROM_ITSELF;
        // The first list is only measured; a second one is shown.
        languageContainer = createLanguageList();
        languageContainer.validateLayout();
        // The second call overwrites languageList, so subclasses that use languageList act on the
        // shown list, not the measured one.
        languagePanel.addChild(createLanguageList());

        updateSizes();
        dialogPanel.getContent().addChild(languagePanel);
    }

    @Override
    public void layoutScene() {
        updateLayoutIfReady();
        super.layoutScene();
    }
}
