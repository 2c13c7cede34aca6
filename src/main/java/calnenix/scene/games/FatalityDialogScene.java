/*
 * Builds a dialog shown after a fatality that offers to publish it. Publish sends a RewardAdPacket
 * carrying a "#fatality" private message to playerId. Only on success does it close and show the
 * end-turn dialog. No closes it and shows the same end-turn dialog at once. The image depends on
 * the race of the player and of the team found by findOtherTeam.
 */
package calnenix.scene.games;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitRace;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.pointer.PointerInputEvent;
import app.input.ClickListener;
import app.chat.net.RewardAdPacket;
import ui.widget.Widget;

import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.MoreButtonsDialogScene;

public class FatalityDialogScene extends MoreButtonsDialogScene {

    public FatalityDialogScene(final Game game, final int playerId) {
        super(1936, 1939);
        // The default image stays when game is null, either player lookup fails, or no race
        // pairing below matches.
        imageUrl = "/images/puzzle/calnenix-puzzle.jpg";
        okButton.setText("Publish");
        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                ServerCommand chatRequest = new RewardAdPacket(game, new PrivateMessage(playerId, "#fatality"), (byte) -2);
                chatRequest.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        // On failure the dialog stays open so Publish can be tried again.
                        if (success) {
                            remove();
                            game.showEndTurnDialog(true);
                        }
                    }
                });
                chatRequest.start();
            }
        });

        cancelButton.setText("No");
        cancelButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                remove();
                game.showEndTurnDialog(true);
            }
        });

        if (game != null) {
            GamePlayer player = game.getPlayerById(playerId);
            GamePlayer dummy = game.findOtherTeam(playerId);
            // The image is only chosen when both the player and the other team's player are found.
            if (player != null && dummy != null) {

                // Pairs are checked from the player's side. Sapiens vs Titans gets its own image,
                // while Titans vs Sapiens keeps the default. Khraleans vs Sapiens and Sapiens vs
                // Khraleans share the same image.
                if (player.race == UnitRace.Khraleans) {
                    if (dummy.race == UnitRace.Sapiens)
                        imageUrl = "/images/game/kvs_fatality.jpg";
                } else if (player.race == UnitRace.Titans) {
                    if (dummy.race == UnitRace.Khraleans)
                        imageUrl = "/images/game/tvk_fatality.jpg";
                } else if (player.race == UnitRace.Sapiens) {
                    if (dummy.race == UnitRace.Sapiens) {
                        imageUrl = "/images/game/svs_fatality.jpg";
                    } else if (dummy.race == UnitRace.Titans) {
                        imageUrl = "/images/game/svt_disco.jpg";
                    } else if (dummy.race == UnitRace.Khraleans) {
                        imageUrl = "/images/game/kvs_fatality.jpg";
                    }

                }


            }
        }

    }
}
