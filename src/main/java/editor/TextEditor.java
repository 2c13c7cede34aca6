package editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

/**
 * Asks the user for a line of text through the platform's text input and hands the result to a
 * callback on the game thread. It counts as visible while a request is open.
 */
public class TextEditor {

    private volatile boolean visible;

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
     * (when above 0) is cut; keyboardType 1 asks for digits, 2 for an email address.
     */
    public void open(String title, String text, final int maxLength, int keyboardType, final Callback callback) {
        visible = true;
        Input.OnscreenKeyboardType type = keyboardType == 1 ? Input.OnscreenKeyboardType.NumberPad
                : keyboardType == 2 ? Input.OnscreenKeyboardType.Email : Input.OnscreenKeyboardType.Default;
        Gdx.input.getTextInput(new Input.TextInputListener() {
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
        }, title, text != null ? text : "", "", type);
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
