package selectors;

import java.util.ArrayList;

import app.battle.CommandType;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

import calnenix.scene.player.SelectPlayerDialogScene;

/**
 * A dropdown-like button that shows the chosen player. A click opens the player picker over the
 * given players; a new choice is shown on the button and handed to the listener.
 */
public class PlayerSelector extends OverlayPanel {

    /** The button that shows the chosen player and opens the picker. */
    public final IconTextButton button;

    private final String title;
    private final ModelObserver<CommandType> listener;
    private ArrayList<CommandType> players;
    private CommandType selected;

    public PlayerSelector(Scene scene, String title, ArrayList<CommandType> players, CommandType selected,
            ModelObserver<CommandType> listener) {
        super(new HorizontalStack());
        policyWidth = policyHeight = SizeRule.FROM_CHILDREN;
        this.title = title;
        this.players = players;
        this.listener = listener;
        button = UiFactory.getInstance2().createSizedButton(scene, "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                openPicker();
            }
        });
        addChild(button);
        setSelectedPlayer(selected);
    }

    /** Replaces the players offered by the picker; the shown choice stays. */
    public void setPlayers(ArrayList<CommandType> players) {
        this.players = players;
    }

    /** Shows the player on the button without telling the listener. */
    public void setSelectedPlayer(CommandType player) {
        selected = player;
        String name = player == null || player.name == null ? "" : player.name;
        button.setText(title == null || title.isEmpty() ? name : title + " " + name);
    }

    public CommandType getSelectedPlayer() {
        return selected;
    }

    private void openPicker() {
        final SelectPlayerDialogScene dialog = new SelectPlayerDialogScene(players, selected);
        dialog.playerList.items.addObserver(new ModelObserver<CommandType>() {
            @Override
            public void onChanged(CommandType player) {
                // A cleared selection keeps the picker open and the old choice.
                if (player != null) {
                    dialog.close();
                    setSelectedPlayer(player);
                    if (listener != null) {
                        listener.onChanged(player);
                    }
                }
            }
        });
        SceneManager.pushScene(dialog);
    }
}
