/*
 * Builds a panel holding two buttons in a centred vertical stack, with a filler between them.
 * Their clicks step the replay back or forward by one through ReplayNavigator.navigate. The
 * constructor creates the buttons before initLayout adds them, sets the main overlay's alpha to 0,
 * and binds the panel's visibility to the scene's visible flag.
 */
package app.animation;

import app.battle.Game;
import app.layout.LayoutBase;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.input.ClickListener;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.game.ui.ReplayNavigator;
import calnenix.maps.editor.sprite.MapEditorPanel;

public class PageNavigator extends MapEditorPanel
{

    private IconTextButton prevButton;

    private IconTextButton nextButton;

    private final Game levelInfo;

    public PageNavigator(Game page)
    {
        super(page.scene, 128);
        levelInfo = page;
        LayoutBase layout = new VerticalStack(Alignment.CENTER, Alignment.CENTER);
        layout.setChildrenForcedToMaxWidth(true);
        setLayout(layout);
        createNavButtons();
        // Must come after createNavButtons, because initLayout adds prevButton and nextButton as
        // children and they are still null before it.
        initLayout();
        getMainOverlay().alphaProperty.setInt(0);
        setFirstImage(null);
        visibleProperty.bind(page.scene.visibleFlag);
    }

    private void createNavButtons()
    {
        prevButton = UiFactory.getInstance2().createButton(levelInfo.scene, 92, app.getText(175), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget)
            {
                ReplayNavigator.navigate(-1);
            }

        });
        nextButton = UiFactory.getInstance2().createButton(levelInfo.scene, 93, app.getText(176), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget)
            {
                ReplayNavigator.navigate(1);
            }

        });
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        addChild(prevButton);
        addFiller();
        addChild(nextButton);
    }


}
