/*
 * Defines a message that reveals one mission chapter chosen by index and can optionally show it in
 * a dialog. apply checks the index and changes the chapter's state only while it is HIDDEN. When
 * makeCurrent is set, any chapter already marked CURRENT is demoted first. The dialog is built
 * lazily from the chapter's name and converted content and then cached. setCallback can build the
 * dialog before apply does, so that the unload hook is attached in time.
 */
package game.rule;

import calnenix.scene.dialog.DialogScene;
import app.ai.Mission;
import app.battle.Game;
import app.chat2.ChatText;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import game.scene.SceneManager;

public class ShowObjectiveAction extends Message implements ObjectiveHolder {

    /**
     * Index into mission.getChapters(); both apply and createDialog bound-check it.
     */
    private int objectiveIndex;
    private boolean makeCurrent;
    private boolean showDialog;
    private DialogScene objectiveDialog;

    public ShowObjectiveAction(int objectiveIndex) {
        this(objectiveIndex, true, true);
    }

    public ShowObjectiveAction(int objectiveIndex, boolean showDialog, boolean makeCurrent) {
        this.objectiveIndex = objectiveIndex;
        this.makeCurrent = makeCurrent;
        setShowDialog(showDialog);
    }

    /**
     * An index outside the chapter list produces a placeholder dialog instead of throwing. With 3
     * chapters, an index of 3 or -1 takes that branch.
     */
    private void createDialog(Mission mission) {
        if (objectiveIndex >= 0 && !mission.getChapters().isEmpty() && objectiveIndex < mission.getChapters().size()) {
            Outcome outcome = mission.getChapters().get(objectiveIndex);
            objectiveDialog = new DialogScene(outcome.getName(), ChatText.toGlyphs(outcome.getContent()));
        } else {
            objectiveDialog = new DialogScene("Objective not found", "Objective index " + objectiveIndex + " is out of bounds.");
        }
        objectiveDialog.onUnload = null;
    }

    @Override
    public void setCallback(Runnable onLoad, Mission mission) {
        if (objectiveDialog == null) {
            createDialog(mission);
        }
        // The dialog is always set after createDialog, so this guard never skips the hook
        // assignment.
        if (objectiveDialog != null) {
            objectiveDialog.onUnload = onLoad;
        }
    }

    public boolean isMakeCurrent() {
        return makeCurrent;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setMakeCurrent(boolean makeCurrent) {
        this.makeCurrent = makeCurrent;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
        refreshShowDialog(showDialog);
    }

    @Override
    public void setObjectiveIndex(int index) {
        this.objectiveIndex = index;
    }

    @Override
    public int getObjectiveIndex() {
        return objectiveIndex;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        objectiveIndex = reader.readInt();
        // The read order must match writeFields: index, then showDialog, then makeCurrent.
        showDialog = reader.readBoolean();
        makeCurrent = reader.readBoolean();
    }

    @Override
    Action copy() {
        return new ShowObjectiveAction(objectiveIndex, showDialog, makeCurrent);
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeInt(objectiveIndex);
        writer.writeBoolean(showDialog);
        writer.writeBoolean(makeCurrent);
    }

    @Override
    void apply(Game game) {
        // An out-of-range index leaves all states unchanged and shows no dialog.
        if (objectiveIndex >= game.mission.getChapters().size() || objectiveIndex < 0) {
            return;
        }
        Outcome toShow = game.mission.getChapters().get(objectiveIndex);
        // An objective that is already visible keeps its state, so repeating the action never
        // demotes or promotes it.
        if (toShow.getState() == Outcome.ObjectiveState.HIDDEN) {
            if (makeCurrent) {
                // The loop runs before the target is marked, which leaves the target as the one
                // CURRENT chapter afterwards.
                for (Outcome chapter : game.mission.getChapters()) {
                    if (chapter.getState() == Outcome.ObjectiveState.CURRENT) {
                        chapter.setState(Outcome.ObjectiveState.DEFAULT);
                    }
                }
                toShow.setState(Outcome.ObjectiveState.CURRENT);
            } else {
                toShow.setState(Outcome.ObjectiveState.DEFAULT);
            }
        }
        if (showDialog) {
            if (objectiveDialog == null) {
                createDialog(game.mission);
            }
            SceneManager.showScene(objectiveDialog);
        }
    }

    @Override
    Type getType() {
        return Type.SHOW_OBJECTIVE;
    }
}
