package editor;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;

/**
 * Asks the user for a line of text through the platform's text input (on a desktop, from the
 * keyboard) and hands the result to a callback on the game thread. It counts as visible while a
 * request is open.
 */
public class TextEditor {

    private volatile boolean visible;
    /** The line being typed on a desktop, shown over the game as its text dialog; null otherwise. */
    public volatile String typing;

    /**
     * Receives the edited text, or cancelled = true. Implementors override one of the methods;
     * the editor calls onResult, and each method hands on to the next until one is overridden.
     */
    public interface Callback {
        default void onResult(boolean cancelled, String text) {
            onTextEntered(cancelled, text);
        }

        default void onTextEntered(boolean cancelled, String text) {
            onDone(cancelled, text);
        }

        default void onDone(boolean cancelled, String text) {
            onFinish(cancelled, text);
        }

        default void onFinish(boolean cancelled, String text) {
            onEditResult(cancelled, text);
        }

        default void onEditResult(boolean cancelled, String text) {
            onEdited(cancelled, text);
        }

        default void onEdited(boolean cancelled, String text) {
            onEditFinished(cancelled, text);
        }

        default void onEditFinished(boolean cancelled, String text) {
        }
    }

    /** A callback that keeps the context of an edit. */
    public interface Listener extends Callback {
    }

    /** A callback that takes the text of a link. */
    public interface ResultListener extends Callback {
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Opens the text input with the given title and initial text. Input longer than maxLength
     * (when above 0) is cut; keyboardType 1 asks for an email address, 2 for digits, 7 for a password.
     */
    public void open(String title, String text, final int maxLength, int keyboardType, final Callback callback) {
        visible = true;
        Input.OnscreenKeyboardType type = keyboardType == 1 ? Input.OnscreenKeyboardType.Email
                : keyboardType == 2 ? Input.OnscreenKeyboardType.NumberPad
                : keyboardType == 7 ? Input.OnscreenKeyboardType.Password : Input.OnscreenKeyboardType.Default;
        Input.TextInputListener listener = new Input.TextInputListener() {
            @Override
            public void input(String input) {
                if (input != null && maxLength > 0 && input.length() > maxLength) {
                    input = input.substring(0, maxLength);
                }
                finish(false, input, callback);
            }

            @Override
            public void canceled() {
                finish(true, null, callback);
            }
        };
        if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS) {
            Gdx.input.getTextInput(listener, title, text != null ? text : "", "", type);
        } else {
            typeIn(listener, title == null ? "" : title.endsWith(":") ? title + " " : title + ": ", text != null ? text : "", keyboardType == 7);
        }
    }

    /**
     * A desktop has no text input dialog: the keyboard types into the text, which the game shows at its top, Backspace deletes,
     * Enter hands the text on and Escape cancels. The game takes no keys meanwhile. A password shows as stars.
     */
    private void typeIn(final Input.TextInputListener listener, final String title, String text, final boolean password) {
        final StringBuilder typed = new StringBuilder(text);
        typing = title + (password ? "*".repeat(typed.length()) : typed);
        final InputMultiplexer input = (InputMultiplexer) Gdx.input.getInputProcessor();
        input.addProcessor(0, new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.ESCAPE) {
                    typing = null;
                    input.removeProcessor(this);
                    listener.canceled();
                }
                return true;
            }

            @Override
            public boolean keyUp(int keycode) {
                return true;
            }

            @Override
            public boolean keyTyped(char character) {
                if (character == '\r' || character == '\n') {
                    typing = null;
                    input.removeProcessor(this);
                    listener.input(typed.toString());
                    return true;
                } else if (character == '\b') {
                    typed.setLength(Math.max(0, typed.length() - 1));
                } else if (character >= ' ' && character != 127) {
                    typed.append(character);
                }
                typing = title + (password ? "*".repeat(typed.length()) : typed);
                return true;
            }
        });
    }

    public void show(String title, String text, int maxLength, int keyboardType, Callback callback) {
        open(title, text, maxLength, keyboardType, callback);
    }

    public void showEditor(String title, String text, int maxLength, int keyboardType, Callback callback) {
        open(title, text, maxLength, keyboardType, callback);
    }

    public void edit(String title, String text, int maxLength, int keyboardType, Callback callback) {
        open(title, text, maxLength, keyboardType, callback);
    }

    private void finish(final boolean cancelled, final String text, final Callback callback) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                visible = false;
                if (callback != null) {
                    callback.onResult(cancelled, text);
                }
            }
        });
    }
}
