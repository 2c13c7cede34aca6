/*
 * Shows a single string in a field whose editing happens in a separate TextEditorScene pushed onto
 * the scene stack. A pointer release on an enabled field, beginEditing and requestFocus all call
 * showEditor, which builds the scene once, swaps in the editing background, loads the prompt,
 * text, limit and keyboard type, and pushes the scene. The editor's callback restores the normal
 * background and applies an accepted result through setText. It then tells the edit listener, and
 * for accepted edits also the text and submit consumers. Many setters are aliases that forward to
 * one setter.
 */
package tbs.scene.sprite.gui;

import anim.MarkupFont;
import anim.NinePatchLayout;

import app.binding.Event;
import app.input.InputListener;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.widget.BitmapLabel;
import app.widget.TextConsumer;
import app.widget.WrappedTextLabel;

import editor.TextEditor;

import game.scene.SceneManager;
import game.scene.TextEditorScene;

import ui.widget.TableActor;

/**
 * A text field: a label on a nine-patch background. A click opens the text editor; the edited text
 * is taken over and handed to the listeners.
 */
public class TextEditableSprite extends BitmapLabel {

    /**
     * Told when an edit ends.
     */
    public interface EditListener {
        void onEditChanged(boolean cancelled, boolean changed);

        /**
         * The field calls onEdited; by default it forwards to onEditChanged, so implementing only
         * that method is enough.
         */
        default void onEdited(boolean cancelled, boolean changed) {
            onEditChanged(cancelled, changed);
        }
    }

    private final TableActor background;
    private final NinePatchLayout normalBackground;
    private NinePatchLayout editingBackground;
    private NinePatchLayout disabledBackground;
    private final boolean multiLine;
    /**
     * The real text, while the label may show stars instead; it is never null, since setText maps
     * null to "".
     */
    private String text = "";
    /**
     * Never null; setPrompt maps null to "".
     */
    private String prompt = "";
    private int maxLength;
    private int inputType;
    private EditListener editListener;
    private TextConsumer textListener;
    private TextConsumer onSubmit;
    private TextEditorScene editorScene;
    /**
     * Only stored for callers; this class neither draws nor places it.
     */
    private WrappedTextLabel label;
    /**
     * Only stored; showEditor does not pass it to the editor scene.
     */
    private int caretPosition;

    public TextEditableSprite(NinePatchLayout background, MarkupFont font, boolean multiLine) {
        super(font, "");
        this.normalBackground = background;
        // The actor's model is swapped among the normal, editing and disabled patches;
        // normalBackground keeps the original to return to.
        this.background = new TableActor(background);
        this.multiLine = multiLine;
        // A release on the enabled field opens the editor.
        addListener(new InputListener() {
            @Override
            public void handleInput(PointerInputEvent event) {
                // Only a release opens the editor, and marking the event consumed stops other
                // listeners from handling it.
                if (event.type == PointerInputEvent.EventType.RELEASED && enabledProperty.getBoolean()) {
                    event.consumed = true;
                    showEditor();
                }
            }
        });
    }

    /** The background is drawn under the text, over the whole field. */
    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        // Resized to the sprite on every draw, so a change of size needs no extra call;
        // subtracting the left and top padding moves the patch to the sprite's outer corner.
        background.matchSizeOf(this);
        background.drawWithEffects(g, x + getViewX() - padding.left, y + getViewY() - padding.top);
        super.drawSelf(g, x, y);
    }

    private void showEditor() {
        // The scene and its callback are built once and reused for later edits.
        if (editorScene == null) {
            editorScene = new TextEditorScene(new TextEditor.Callback() {
                @Override
                public void onResult(boolean cancelled, String result) {
                    // The normal patch comes back whether the edit was accepted or cancelled.
                    TextEditableSprite.this.background.setModel(normalBackground);
                    // The old text is saved before setText so that changed compares real text:
                    // accepting "abc" over "abc" gives false, and a cancel leaves the text as it
                    // was, so it gives false too.
                    String initialText = text;
                    if (!cancelled && result != null) {
                        setText(result);
                    }
                    boolean changed = !text.equals(initialText);
                    if (editListener != null) {
                        editListener.onEdited(cancelled, changed);
                    }
                    // The consumers run on every accepted edit, even when the text did not change;
                    // a cancel reaches only the edit listener.
                    if (!cancelled) {
                        if (textListener != null) {
                            textListener.accept(text);
                        }
                        if (onSubmit != null) {
                            onSubmit.accept(text);
                        }
                    }
                }
            });
        }
        // Without an editing patch, the current patch stays during editing.
        if (editingBackground != null) {
            background.setModel(editingBackground);
        }
        // The scene is reset and refilled each time, so a reused scene shows the current prompt,
        // text, limit and keyboard.
        editorScene.resetEditorOpened();
        editorScene.setTitle(prompt);
        editorScene.setText(text);
        editorScene.setMaxLength(maxLength);
        editorScene.setKeyboardType(inputType);
        SceneManager.pushScene(editorScene);
    }

    public TableActor getBackground() {
        return background;
    }

    public void setEditingBackground(NinePatchLayout patch) {
        this.editingBackground = patch;
    }

    /** Shown instead of the normal background while the field is disabled. */
    public void setDisabledBackground(NinePatchLayout patch) {
        this.disabledBackground = patch;
    }

    @Override
    public void onPropertyChanged(Event property) {
        super.onPropertyChanged(property);
        if (property == enabledProperty) {
            // A disabled field shows the disabled patch if one is set; an enabled field, or one
            // without that patch, shows the normal one. This runs only when the property changes,
            // not when setDisabledBackground is called.
            background.setModel(enabledProperty.getBoolean() || disabledBackground == null ? normalBackground : disabledBackground);
        }
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? "" : text;
        // Input type 7 shows one star per character, so "abc" shows as "***". The type at the time
        // of this call decides, so changing it later does not redraw the label.
        super.setText(inputType == 7 ? "*".repeat(this.text.length()) : this.text);
    }

    /**
     * getText, getInputText and getValue all return the real text, never the stars.
     */
    public String getText() {
        return text;
    }

    public String getInputText() {
        return text;
    }

    public String getValue() {
        return text;
    }

    public void setValue(String text) {
        setText(text);
    }

    public void setInputText(String text) {
        setText(text);
    }

    /** The caption shown beside the field; the caller places it. */
    public void setLabel(WrappedTextLabel label) {
        this.label = label;
    }

    public WrappedTextLabel getLabel() {
        return label;
    }

    /**
     * The same caption label that getLabel and getInnerWidget return.
     */
    public WrappedTextLabel getListener() {
        return label;
    }

    public WrappedTextLabel getInnerWidget() {
        return label;
    }

    /** Where the caret stands when editing starts. */
    public void setCursorPosition(int position) {
        this.caretPosition = position;
    }

    public void setCaretPosition(int position) {
        setCursorPosition(position);
    }

    public int getCaretPosition() {
        return caretPosition;
    }

    /** Opens the editor at once. */
    public void beginEditing() {
        showEditor();
    }

    public void requestFocus() {
        showEditor();
    }

    /** The title of the editor; a field that has no width yet takes the prompt's. */
    public void setPrompt(String prompt) {
        this.prompt = prompt == null ? "" : prompt;
        // A width no larger than the padding means the field has not been sized yet. It is then
        // widened to the prompt's width at the current font scale, so a prompt 80 units wide at
        // scale 1.5 gives 120; a field that is already sized keeps its width.
        if (widthProperty.getFloat() <= padding.getHorizontal()) {
            setTextAndWidth(text, font.getStringWidth(this.prompt) * fontScaleProperty.getFloat());
        }
    }

    public void setHint(String hint) {
        setPrompt(hint);
    }

    public void setInputPrompt(String prompt) {
        setPrompt(prompt);
    }

    public void setEditPrompt(String prompt) {
        setPrompt(prompt);
    }

    public void setHintAndLength(String hint, int maxLength) {
        // The prompt is set first, then the limit; configure and setupInput both end here.
        setPrompt(hint);
        setMaxLength(maxLength);
    }

    public void configure(String hint, int maxLength) {
        setHintAndLength(hint, maxLength);
    }

    public void setupInput(String hint, int maxLength) {
        setHintAndLength(hint, maxLength);
    }

    /** Input longer than this is cut; 0 means no limit. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** The keyboard: 0 text, 1 email address, 2 digits, 7 a password, which the field shows as stars. */
    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setInputMode(int inputType) {
        setInputType(inputType);
    }

    public void setEditListener(EditListener listener) {
        this.editListener = listener;
    }

    public EditListener getEditListener() {
        return editListener;
    }

    /** Receives the text after each accepted edit. */
    public void setTextListener(TextConsumer listener) {
        this.textListener = listener;
    }

    public void setTextConsumer(TextConsumer listener) {
        setTextListener(listener);
    }

    public void setChangeListener(TextConsumer listener) {
        setTextListener(listener);
    }

    public void setInputListener(TextConsumer listener) {
        setTextListener(listener);
    }

    public void setOnSubmit(TextConsumer listener) {
        // Runs after the text listener on each accepted edit.
        this.onSubmit = listener;
    }
}
