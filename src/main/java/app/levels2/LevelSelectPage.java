package app.levels2;

import java.util.ArrayList;

import app.battle.GamePlayer;
import app.input.ClickListener;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import ui.widget.Widget;

/**
 * The spectator's choice of whose fog of war to see: one button per player and a first one,
 * EMPTY_LEVEL, that turns the fog off. A click selects the entry and tells selectionChanged.
 */
public class LevelSelectPage extends Widget {
    /** The entry that shows the whole board. */
    public static final GamePlayer EMPTY_LEVEL = GamePlayer.NULL_PLAYER;

    public final SelectableListModel<GamePlayer> levelList = new SelectableListModel<>();
    /** Told of the entry that the player clicked. */
    public final ArrayList<ModelObserver<GamePlayer>> selectionChanged = new ArrayList<>();

    public LevelSelectPage(GamePlayer[] players) {
        super(new VerticalStack(UiFactory.getInstance().smallPadding).setChildrenForcedToMaxWidth(true));
        policyWidth = SizeRule.FROM_CHILDREN;
        policyHeight = SizeRule.FROM_CHILDREN;
        addEntry(EMPTY_LEVEL, "Fog of War OFF");
        for (GamePlayer player : players) {
            if (player != null) {
                addEntry(player, player.player != null ? player.player.displayName : "#" + player.playerNumber);
            }
        }
    }

    private void addEntry(final GamePlayer player, String label) {
        levelList.items.add(player);
        addChild(UiFactory.getInstance().createSizedButton(null, label, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                levelList.select(player);
                for (int i = 0; i < selectionChanged.size(); i++) {
                    selectionChanged.get(i).onChanged(player);
                }
            }
        }));
    }
}
