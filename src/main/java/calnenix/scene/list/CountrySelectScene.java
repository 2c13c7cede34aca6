package calnenix.scene.list;

import app.layout.HorizontalStack;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.seats.TextBuilder;
import app.ui3.Country;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;

import game.scene.Scene;
import game.scene.SceneManager;

import app.input.ClickListener;
import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.scene.player.SelectCountryDialogScene;

/**
 * Widget showing the selected country, with a button that opens the country selection dialog.
 */
public class CountrySelectScene extends Widget {

    private ModelObserver<String> listener;
    private final boolean flagMode;
    /**
     * This starting value is not passed through setCountryName, so the listener is not told about
     * it.
     */
    private String countryName = "UW";
    private final TextBuilder textBuilder = new TextBuilder();
    private final UiFactory gameData;
    /** Sub-components. */
    private final IconTextButton countryCell;

    /**
     * Creates a new instance.
     *
     * @param scene The scene the country button is created for.
     * @param flagMode Passed along with the country code when the label text is built.
     */
    public CountrySelectScene(Scene scene, boolean flagMode) {
        this.flagMode = flagMode;
        gameData = UiFactory.getInstance2();
        countryCell = gameData.createLoginButton(scene, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // The dialog opens on the current code, and its result goes through
                // setCountryName, so an empty result falls back to the default.
                SceneManager.pushScene(new SelectCountryDialogScene(countryName, new ModelObserver<String>() {
                    @Override
                    public void onChanged(String value) {
                        setCountryName(value);
                    }
                }));
            }
        });
        countryCell.setListener(gameData.createLabel(gameData.getLocalizedText(1314)));
        Widget box = new Widget(new HorizontalStack(gameData.spacing).align(Alignment.CENTER));
        // The label is added before the button, so it comes first in the horizontal row.
        box.addChild(countryCell.getListener());
        box.addChild(countryCell);
        setLayout(new VerticalStack());
        addChild(box);
        // Builds the initial label from the starting value.
        refreshLabel();
    }

    /** Opens the country choice, as a tap on the country button does. */
    public void onShow() {
        countryCell.getActionListener().onClick(PointerInputEvent.RELEASED_EVENT, countryCell);
    }

    public String getCountryName() {
        return countryName;
    }

    public void setListener(ModelObserver<String> listener) {
        this.listener = listener;
    }

    public void setCountryName(String countryName) {
        /* Default, if country name is missing. */
        if (CalneNixCanvas.isEmpty(countryName)) {
            countryName = Country.getDefault().isoCode;
        }
        /* Need to redraw widget if country actually changed. */
        if (!this.countryName.equals(countryName)) {
            this.countryName = countryName;
            refreshLabel();
        }
        /* Notify observer. */
        if (listener != null) {
            listener.onChanged(countryName);
        }
    }

    public void refreshLabel() {
        // flagMode is passed to appendNamed together with the country code each time the label is
        // rebuilt.
        textBuilder.reset().appendNamed(countryName, flagMode).appendTag(countryName);
        countryCell.setText(textBuilder.toString());
    }
}
