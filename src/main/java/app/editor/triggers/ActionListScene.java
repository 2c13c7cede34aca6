package app.editor.triggers;

import java.util.ArrayList;
import java.util.Iterator;

import game.rule.Action;
import game.rule.CameraPan;
import game.rule.Trigger;

import app.ai.Mission;
import app.widget.SelectableListModel;

import game.scene.Scene;

/**
 * CameraPan actions are kept out of the list and out of trigger.actions while editing. List index
 * i then equals trigger.actions index i, which the move and remove overrides rely on.
 */
public class ActionListScene extends TriggerListScene<Action> {
    private ArrayList<Action> objectiveActions;
    private Trigger trigger;

    public ActionListScene(Scene parent, Trigger trigger, Mission context) {
        super(parent);
        this.trigger = trigger;
        this.objectiveActions = new ArrayList<>();
        this.items = new SelectableListModel<>();
        Iterator<Action> it = trigger.actions.iterator();
        while (it.hasNext()) {
            Action action = it.next();
            if (action instanceof CameraPan) {
                this.objectiveActions.add(action);
            } else {
                this.items.items.add(new ActionItem(action, context));
            }
        }
        // From here on, trigger.actions holds only the listed actions, in list order, until
        // restoreObjectives runs.
        trigger.actions.removeAll(this.objectiveActions);
        setModel(this.items);
    }

    @Override // app.editor.triggers.TriggerListScene
    int getItemTypeId() {
        return 1807;
    }

    @Override // app.editor.triggers.TriggerListScene
    public void moveDown(int index) {
        super.moveDown(index);
        this.trigger.moveActionDown(index);
    }

    @Override // app.editor.triggers.TriggerListScene
    public void moveUp(int index) {
        super.moveUp(index);
        this.trigger.moveActionUp(index);
    }

    @Override // app.editor.triggers.TriggerListScene
    public void removeItem(int index) {
        super.removeItem(index);
        this.trigger.actions.remove(index);
    }

    /**
     * The held-out actions are appended at the end, not put back at their original positions.
     */
    public void restoreObjectives() {
        this.trigger.actions.addAll(this.objectiveActions);
    }

    public void removeAction(Action action) {
        // Matches by identity and removes only the first match. Nothing happens when the action is
        // not listed.
        for (int i = 0; i < this.items.items.size(); i++) {
            if (this.items.items.get(i).getItem() == action) {
                removeItem(i);
                return;
            }
        }
    }
}
