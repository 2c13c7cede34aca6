/*
 * A scroll viewport that loads the tournament list lazily. The first activation downloads the
 * tournaments for tournamentName, notifies the listener, and then adds a TournamentListScene built
 * from the result. Later activations do nothing once the view exists or while a download is
 * pending. On every frame the viewport adjusts its side padding and marks the screen as modified.
 */
package calnenix.scene.tournament;

import app.command.CommandListener;
import app.net.commands.TournamentsDownloadCommand;
import app.render.GameApplication;
import app.ui3.UiFactory;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.ScrollViewport;
import ui.widget.ChoiceGroup;

import java.util.ArrayList;

public class TournamentLoaderScene extends ScrollViewport implements ChoiceGroup.Selectable {

    private final TournamentLoadListener listener;
    private TournamentListScene tournamentView;
    private ArrayList<Tournament> tournaments;
    private final String tournamentName;
    /**
     * Set just before the download command runs and cleared in its result callback. It blocks a
     * second download while one is pending.
     */
    private boolean loading;

    public TournamentLoaderScene(String tournamentName, TournamentLoadListener listener) {
        this.tournamentName = tournamentName;
        this.listener = listener;
    }

    private void showTournamentView(Scene parent) {
        tournamentView = new TournamentListScene(parent, tournaments);
        addChild(tournamentView);
    }

    private void loadTournaments(final Scene parent) {
        if (tournamentView != null || loading) return;
        if (tournaments == null) {
            final TournamentsDownloadCommand cmd = new TournamentsDownloadCommand(tournamentName);
            cmd.addListener(new CommandListener() {
                @Override
                public void onResult(boolean success) {
                    // Cleared on failure too, so a later activation can retry. Only a successful
                    // result stores the list, notifies the listener and builds the view.
                    loading = false;
                    if (success) {
                        tournaments = cmd.tournaments;
                        // The listener is notified before the view is created, while tournaments
                        // is already set for getTournaments.
                        listener.onLoaded(TournamentLoaderScene.this);
                        showTournamentView(parent);
                    }
                }
            });
            loading = true;
            cmd.execute();
        } else {
            showTournamentView(parent);
        }
    }

    /** Sets the side padding; runs on every frame. */
    private void act() {
        float borderSize = 0;
        // Side padding equals extraOffsetX only on wider screens. Otherwise it is reset to 0 on
        // every frame.
        if (SceneManager.getInstance().isScreenWider()) {
            UiFactory.getInstance2();
            borderSize = UiFactory.extraOffsetX;
        }
        padding.set(0, borderSize, 0, borderSize);
    }

    public void refreshTournamentView() {
        if (tournamentView != null) {
            tournamentView.refreshLayout();
        }
    }

    public ArrayList<Tournament> getTournaments() {
        return tournaments;
    }

    public String getTournamentName() {
        return tournamentName;
    }

    @Override
    public void setActive(Scene parent, boolean active) {
        if (active) {
            loadTournaments(parent);
        }
    }

    @Override
    public void updateFrame(int playerFlags) {
        // The padding is set before super.updateFrame, so this frame's layout already uses it.
        act();
        super.updateFrame(playerFlags);
        GameApplication.setScreenModified(true);
    }

    public void onClose() {
    }

    public interface TournamentLoadListener {

        void onLoaded(TournamentLoaderScene source);
    }
}
