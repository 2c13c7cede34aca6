/*
 * Dialog that lists countries with the current ISO code preselected. Picking a country closes the
 * dialog and calls the listener only when the ISO code differs from the starting one. onInit wraps
 * the list in a fixed-size scroll panel and sets it as content before the base setup runs.
 */
package calnenix.scene.player;

import app.ui3.Country;
import app.widget.ModelObserver;
import ui.widget.Widget;
import ui.ScrollViewport;

import game.scene.SceneManager;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.list.ItemBrowserScene;

/**
 * Dialog that lets the user pick a country.
 */
public class SelectCountryDialogScene extends DialogScene {

    private final String         currentIso;
    private final ModelObserver<String> listener;

    public SelectCountryDialogScene(String currentIso, ModelObserver<String> listener) {
        this.currentIso = currentIso;
        this.listener = listener;
        title = getString(1358);
    }

    protected ui.widget.Widget createCountryList() {
        ItemBrowserScene countryList = new ItemBrowserScene();
        countryList.items.set(Country.getByIso(currentIso));
        countryList.setSelectionListener(new ModelObserver<Country>() {
            @Override
            public void onChanged(Country country) {
                // A null selection is ignored and the dialog stays open. Reselecting the current
                // country, such as "DE" when currentIso is "DE", closes the dialog without a
                // callback.
                if (country != null) {
                    remove();
                    boolean changed = !currentIso.equals(country.isoCode);
                    if (changed && listener != null) {
                        listener.onChanged(country.isoCode);
                    }
                }
            }
        });

        Widget wrapper = new Widget();
        wrapper.addChild(countryList);

        return wrapper;
    }

    @Override
    protected void onInit() {
        ScrollViewport mainPanel = app.createScrollViewport();
        mainPanel.widthProperty.set(720);
        // Height is 75% of the shorter screen side, e.g. 810 on a 1080x1920 screen; width is fixed
        // at 720.
        mainPanel.heightProperty.set(Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) * 0.75f);

        mainPanel.layoutWeightX = 0;
        mainPanel.layoutWeightY = 0;
        mainPanel.addChild(createCountryList());

        mainPanel.padding.set(0, 5, 4, 5);

        // The country panel is shown under the title in place of the message.
        setContent(mainPanel);
        super.onInit();
    }
}
