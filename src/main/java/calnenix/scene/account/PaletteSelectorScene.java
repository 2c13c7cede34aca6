package calnenix.scene.account;

import account.AccountData;
import app.account.PaletteMenuScene;
import app.battle.CommandType;
import app.input.ClickListener;
import app.maps.ColorScheme;
import app.maps.PlayerColors;
import app.maps.Terrain;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import game.scene.Scene;
import ui.widget.Widget;

import calnenix.scene.menu.support.ScrollableMenuDialogScene;

/**
 * Lists the colour schemes for one terrain and side. The choice is stored in the logged player's
 * palettes, when the edited account is the logged player's, and shown on the palette button.
 */
public class PaletteSelectorScene extends ScrollableMenuDialogScene {

	public PaletteSelectorScene(Scene parent, final AccountData account, final Terrain terrain,
			final boolean isBlue, final IconTextButton paletteButton) {
		super(isBlue ? 1330 : 1331, -1);
		setParent(parent);
		for (final ColorScheme scheme : ColorScheme.values()) {
			IconTextButton button = addIconButton(361, scheme.label, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					close();
					CommandType player = app.canvas.loggedPlayer;
					if (account.id == player.id) {
						PlayerColors colors = PlayerColors.load(player, isBlue);
						colors.setPaletteFor(terrain, scheme.ordinal());
						colors.saveTo(player);
						PaletteMenuScene.applyPalette(paletteButton, scheme.ordinal());
					}
				}
			});
			PaletteMenuScene.applyPalette(button, scheme.ordinal());
		}
	}
}
