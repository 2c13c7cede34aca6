/*
 * Shows an editable label that opens a text editor scene when clicked and writes the confirmed
 * result back into itself. editText sets the length limit and title and installs the click
 * listener; this class sets no click listener before that call. showEditorScene gives the current
 * text without the suffix, the limit and the title to one reused editor scene. That scene's
 * callback applies the new text and tells the optional edit listener whether anything changed.
 * When the editor scene unloads, focus returns to this label.
 */
package calnenix.maps.editor.sprite.trigger;

import anim.MarkupFont;

import app.pointer.PointerInputEvent;

import app.ui3.UiFactory;

import app.widget.BitmapLabel;

import game.scene.Scene;
import game.scene.SceneManager;
import game.scene.TextEditorScene;
import tbs.scene.sprite.gui.TextEditableSprite;

import editor.TextEditor;

import app.input.ClickListener;

import ui.widget.Widget;

/**
 * Label whose rendered text always ends with the menu symbol. getRawText strips the suffix and
 * setText appends it, so callers only ever handle the text without it.
 */
public class TextWrappedEditableSprite extends BitmapLabel {

    private int maxLength;
    private String title;
    private TextEditorScene editorScene;
    private TextEditableSprite.EditListener editListener;
    private int caretPosition;
    private String suffix;

    public TextWrappedEditableSprite(UiFactory uiFactory) {
        this(uiFactory, uiFactory.editFont, "");
    }

    public TextWrappedEditableSprite(UiFactory uiFactory, MarkupFont font, String text) {
        // The suffix field is not yet assigned while the super constructor runs, so the symbol is
        // fetched from the factory directly here.
        super(font, text + uiFactory.getMenuSymbol());
        this.caretPosition = 0;
        this.suffix = uiFactory.getMenuSymbol();
    }

    private TextEditor.Callback createEditorCallback() {
        return new TextEditor.Callback() {
            @Override
            public void onEditResult(boolean cancelled, String newStr) {
                // Read before setText so the comparison below sees the old text; a cancelled edit
                // leaves the text untouched and so always reports isChanged as false.
                String initialText = getRawText();
                if (!cancelled) {
                    setText(newStr);
                }
                if (editListener != null) {
                    boolean isChanged = !getRawText().equals(initialText);
                    editListener.onEdited(cancelled, isChanged);
                }
            }
        };
    }

    private void showEditorScene() {
        // Built on the first opening and reused afterwards, so the callback and the unload hook
        // are created only once.
        if (editorScene == null) {
            editorScene = new TextEditorScene(createEditorCallback()) {
                @Override
                public void unload() {
                    super.unload();
                    // Focus returns to this label only if the label is still attached to a scene
                    // when the editor goes away.
                    Scene scene = TextWrappedEditableSprite.this.getScene();
                    if (scene != null) {
                        scene.setFocusedNode(TextWrappedEditableSprite.this);
                    }
                }
            };
        }
        editorScene.resetEditorOpened();
        editorScene.setText(getRawText());
        editorScene.setMaxLength(maxLength);
        editorScene.setTitle(title);
        // caretPosition is only ever 0 in this class, so the same keyboard type is requested on
        // every opening.
        editorScene.setKeyboardType(caretPosition);
        SceneManager.pushScene(editorScene);
    }

    @Override
    public String getRawText() {
        // Every occurrence of the suffix is removed, including one typed inside the text itself.
        return super.getRawText().replace(suffix, "");
    }

    @Override
    public void setText(String text) {
        super.setText(text + suffix);
    }

    public void limitLength(int maxLength) {
        this.maxLength = maxLength;
        String text = getRawText();
        // Example: the text "Commander" with maxLength 5 becomes "Comma". maxLength stays 0 until
        // this is first called, and that is the value the editor then receives.
        if (text.length() > maxLength) {
            setText(text.substring(0, maxLength));
        }

    }

    public void editText(String title, int maxLength) {
        limitLength(maxLength);
        this.title = title;
        // Each call replaces the click listener, so the latest title and limit apply to the next
        // opening.
        super.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget srcNode) {
                showEditorScene();
            }
        });
    }
}
