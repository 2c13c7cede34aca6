/*
 * Language picker for a chat room: it starts from the room's language, writes the choice to the
 * ChatScene instead of the app settings, and removes language 13 from the list. While shown, it
 * activates languages 14 and 15 with localized names, 16 only for moderators and 17 only for
 * translators, and on leaving it deactivates all four regardless of who activated them.
 */
package calnenix.scene.chat;

import app.ui3.Language;

public class SelectChatRoomLanguageDialogScene extends SelectLanguageDialogScene {

    private final ChatScene chatScene;

    public SelectChatRoomLanguageDialogScene(ChatScene chatScene) {
        super(Language.get(chatScene.getLanguage()));
        this.chatScene = chatScene;
        title = app.getText(870);
    }

    @Override
    protected boolean applyLanguage(Language language) {
        // modified is computed before setLanguage, so it is true only when the chosen id differs
        // from the room's current one.
        boolean modified = chatScene.getLanguage() != language.id;
        chatScene.setLanguage(language);
        return modified;
    }

    @Override
    public void onLeave() {
        super.onLeave();
        // Disable the extra languages again when leaving this screen.
        Language.get((byte) 14).active = false;
        Language.get((byte) 15).active = false;
        Language.get((byte) 16).active = false;
        Language.get((byte) 17).active = false;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The removal is skipped if no list was created.
        if (languageList != null) {
            languageList.model.items.remove(Language.get((byte) 13));
            languageList.refreshLayout();
        }
    }

    /**
     * Activation happens before super.onEnter runs.
     */
    @Override
    public void onEnter() {
        // Enable the extra languages while this dialog is shown.
        Language lang = Language.get((byte) 14);
        lang.active = true;
        lang.nativeName = app.getText(1262);

        lang = Language.get((byte) 15);
        lang.active = true;
        lang.nativeName = app.getText(1652);

        if (canvas.loggedPlayer.isModerator()) {
            Language.get((byte) 16).active = true;
        }

        if (canvas.loggedPlayer.isTranslator()) {
            Language.get((byte) 17).active = true;
        }

        super.onEnter();
    }
}
