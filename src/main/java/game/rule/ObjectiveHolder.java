package game.rule;

/**
 * An action that refers to an objective by its index in the mission's objective list. Moving an
 * objective in the list moves the indexes held here with it.
 */
public interface ObjectiveHolder {

    int getObjectiveIndex();

    void setObjectiveIndex(int index);
}
