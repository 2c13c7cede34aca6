/*
 * Lists a trigger's conditions for editing, one ConstraintItem per condition in the trigger's own
 * order. Moves and removals change the list rows first and then apply the same index change to the
 * trigger, so both keep the same order.
 */
package app.editor.triggers;

import java.util.Iterator;

import game.rule.Condition;
import game.rule.Trigger;

import app.ai.Mission;
import app.widget.SelectableListModel;

import game.scene.Scene;

public class ConstraintListScene extends TriggerListScene<Condition> {
    private Trigger trigger;

    public ConstraintListScene(Scene parent, Trigger trigger, Mission context) {
        super(parent);
        this.trigger = trigger;
        this.items = new SelectableListModel<>();
        Iterator<Condition> it = trigger.conditions.iterator();
        while (it.hasNext()) {
            Condition constraint = it.next();
            // Every condition gets a row, so list index i and trigger condition i start out naming
            // the same condition.
            this.items.items.add(new ConstraintItem(constraint, context));
        }
        setModel(this.items);
    }

    @Override // app.editor.triggers.TriggerListScene
    int getItemTypeId() {
        return 1806;
    }

    @Override // app.editor.triggers.TriggerListScene
    public void moveDown(int index) {
        super.moveDown(index);
        this.trigger.moveConditionDown(index);
    }

    @Override // app.editor.triggers.TriggerListScene
    public void moveUp(int index) {
        super.moveUp(index);
        this.trigger.moveConditionUp(index);
    }

    @Override // app.editor.triggers.TriggerListScene
    public void removeItem(int index) {
        super.removeItem(index);
        this.trigger.removeCondition(index);
    }

    /**
     * Finds the first row holding this exact object and removes it from both the list and the
     * trigger through removeItem; a condition with no row changes nothing.
     */
    public void removeConstraint(Condition constraint) {
        for (int i = 0; i < this.items.items.size(); i++) {
            if (this.items.items.get(i).getItem() == constraint) {
                removeItem(i);
                return;
            }
        }
    }
}
