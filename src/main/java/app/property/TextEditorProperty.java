/*
 * Opens a text editing scene when an editable property is activated. Accepted text goes to
 * setFromText, which each subclass implements to parse and store it.
 */
package app.property;

import editor.TextEditor;
import game.scene.SceneManager;
import game.scene.TextEditorScene;
import calnenix.menu.GameListScene;

public abstract class TextEditorProperty<T> extends Property<T> {

    private TextEditorScene editorScene;

    /**
     * Creates a new instance of TextEditorProperty
     */
    public TextEditorProperty(String title, T value) {
        super(title, value);
    }

    /**
     * Creates a new instance of TextEditorProperty
     */
    public TextEditorProperty(String title) {
        super(title);
    }

    @Override
    public void activate(GameListScene owner) {
        if (!isEditable()) {
            showNotEditableError();
        }
        else {
            openEditor(owner);
        }
    }

    public void openEditor(final GameListScene owner) {
        editorScene = new TextEditorScene(new TextEditor.Listener() {

            @Override
            public void onEditFinished(boolean canceled, String output) {
                // A canceled edit leaves the property untouched.
                if (!canceled) {
                    setFromText(owner, output);
                }
            }
        });
        editorScene.resetEditorOpened();
        // With useRawText, the editor starts empty and shows the label as its title. Otherwise it
        // starts with the label's text and uses the display value as its title.
        editorScene.setText(useRawText ? "" : label);
        // Input is capped at 1000 characters.
        editorScene.setMaxLength(1000);
        editorScene.setTitle(useRawText ? label : value);
        editorScene.setKeyboardType(0);
        SceneManager.show(editorScene);
    }

    protected abstract void setFromText(GameListScene owner, String value);
}
