/*
 * A help dialog that pairs key glyphs with their text, filled in the constructor. It has no
 * cancel, and its title is string 899.
 */
package calnenix.scene.game;

public class GameHelpDialogScene
        extends PairDialogScene {

    public GameHelpDialogScene() {
        addKeyEntry('\u2804', app.getText(745));
        addKeyEntry('\u2802', app.getLocalizedText(624) + ' ' + getString(897));
        // This entry's text ends with the literal " (coming soon)".
        addKeyEntry('\u2803', app.getLocalizedText(624) + ' ' + getString(898)+" (coming soon)");
        addKeyEntry(' ', app.getText(182));
        addKeyEntry('\u280a', getString(156));
        addKeyEntry('\u280b', getString(157));
        addKeyEntry('\u2847', getString(266));
        addKeyEntry('\u2806', getString(251));
        addKeyEntry('\u280d', getString(908));
        addKeyEntry('\u280e', getString(909));
        addKeyEntry('\u280f', getString(910));
        addKeyEntry('\u2817', getString(906));
        addKeyEntry('\u2818', getString(907));
        addKeyEntry('\u2805', getString(312));
        addKeyEntry('\u2807', getString(895));
        addKeyEntry('\u2808', getString(896));
        setCancelable(false);
    }

    @Override
    protected String getTitle() {
        return getString(899);
    }

}
