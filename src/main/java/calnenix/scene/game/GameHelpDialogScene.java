package calnenix.scene.game;

/**
 * Legend dialog in which each entry pairs a glyph character with its localized explanation.
 */
public class GameHelpDialogScene
        extends PairDialogScene {

    public GameHelpDialogScene() {
        addKeyEntry('\u2804', app.getText(745));
        addKeyEntry('\u2802', app.getLocalizedText(624) + ' ' + localize(897));
        addKeyEntry('\u2803', app.getLocalizedText(624) + ' ' + localize(898)+" (coming soon)");
        addKeyEntry(' ', app.getText(182));
        addKeyEntry('\u280a', localize(156));
        addKeyEntry('\u280b', localize(157));
        addKeyEntry('\u2847', localize(266));
        addKeyEntry('\u2806', localize(251));
        addKeyEntry('\u280d', localize(908));
        addKeyEntry('\u280e', localize(909));
        addKeyEntry('\u280f', localize(910));
        addKeyEntry('\u2817', localize(906));
        addKeyEntry('\u2818', localize(907));
        addKeyEntry('\u2805', localize(312));
        addKeyEntry('\u2807', localize(895));
        addKeyEntry('\u2808', localize(896));
        // Cannot be dismissed through cancel.
        setCancelable(false);
    }

    @Override
    protected String getTitle() {
        return localize(899);
    }

}
