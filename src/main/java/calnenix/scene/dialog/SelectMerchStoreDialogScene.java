/*
 * Shows a list of merch offers as buttons, one per entry of the static merchOffers list, and each
 * button closes the dialog and opens that entry's URL. Callers fill the list through
 * setMerchOffers before the dialog is built, because onInit reads it only then: an entry's first
 * string picks the glyph, its third is the label text and its second is the URL.
 */
package calnenix.scene.dialog;

import java.util.ArrayList;

import app.chat2.ChatText;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.ui3.StringTriple;
import app.widget.IconTextButton;

import ui.event.PointerListener;

import ui.widget.Widget;

public class SelectMerchStoreDialogScene extends DialogScene {
    /**
     * Shared by every instance. Replace its contents through setMerchOffers; buildOptions makes
     * one button per entry when the dialog is built.
     */
    public static ArrayList<StringTriple> merchOffers = new ArrayList<>();

    public SelectMerchStoreDialogScene() {
        super();
        this.title = getString(154);
        // Each offer is a button that closes the dialog.
        this.showOkButton = false;
    }

    /**
     * Clears before adding, so offers set for an earlier dialog do not carry over into the next
     * one.
     */
    public static void setMerchOffers(ArrayList<StringTriple> offers) {
        merchOffers.clear();
        merchOffers.addAll(offers);
    }

    @Override
    protected void onInit() {
        super.onInit();
        for (final StringTriple entry : merchOffers) {
            // textBuilder is reused for every entry, so it is reset first; without this each label
            // would also hold the labels before it.
            textBuilder.reset();
            textBuilder.append(ChatText.glyphForName(entry.first));
            textBuilder.appendText(" ");
            textBuilder.appendText(entry.third);
            String label = textBuilder.toString();
            IconTextButton button = app.createSizedButton(this, label, new PointerListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // The loop variable is final, so each listener keeps its own entry and opens
                    // that entry's URL, not the last one's.
                    close();
                    AppInstance.getInstance().openUrl(entry.second);
                }
            });
            dialogPanel.getContent().addChild(button);
            dialogPanel.getContent().addVerticalSpacer(app.lineHeight);
        }
    }
}
