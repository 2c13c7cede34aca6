/*
 * Menu dialog that moves its content panel into a scroll viewport when the laid-out content is
 * taller than maxHeightRatio times the smaller screen side. When the content fits again, it is
 * moved back. The first check runs in onInit, right after the base class adds contentPanel, and
 * later checks run on each show. While the viewport is in use, each show resizes it if the scene
 * is ready or scrolling is forced.
 */
package calnenix.scene.menu.support;

import app.layout.SizeRule;

import game.scene.SceneManager;

import ui.ScrollViewport;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

public class ScrollableMenuDialogScene extends MenuDialogScene {
    private ScrollViewport scrollContainer;
    private boolean forceScroll;

    public ScrollableMenuDialogScene(int titleId, int messageId) {
    	super(titleId, messageId);
    }
    
    private void enableScrolling() {
    	contentPanel.validateLayout();
        // For example, on a 1280x720 screen and if maxHeightRatio were 0.8, the limit is 576, so a
        // 600-high panel moves into a viewport.
        if(contentPanel.heightProperty.getValue() > Math.min(SceneManager.getScreenHeight(), SceneManager.getScreenWidth()) * DialogScene.maxHeightRatio) {
        	dialogPanel.getContent().removeChild(contentPanel);
        	scrollContainer = createScrollContainer(contentPanel);
        	dialogPanel.getContent().addChild(scrollContainer);
        }
    }
    
    private ScrollViewport createScrollContainer(Widget dummyPanel) {
        dummyPanel.validateLayout();
        ScrollViewport scrollViewport = app.createScrollViewport();

        float sceneLength = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());

        scrollViewport.addActor(dummyPanel);
        scrollViewport.policyWidth = scrollViewport.policyHeight = SizeRule.FROM_ITSELF;
        // Width is capped at 0.75 of the smaller screen side and height at maxHeightRatio of the
        // screen height. The extent is the panel's full size, so all of its content can be
        // scrolled into view.
        scrollViewport.widthProperty.setValue(Math.min(contentPanel.widthProperty.getBaseValue(), 0.75f * sceneLength));
        scrollViewport.heightProperty.setValue(Math.min(dummyPanel.heightProperty.getBaseValue(), DialogScene.maxHeightRatio * SceneManager.getScreenHeight()));
        scrollViewport.setExtent(dummyPanel.widthProperty.getBaseValue(), dummyPanel.heightProperty.getBaseValue());
        return scrollViewport;
	}
    
    private void disableScrolling() {
    	contentPanel.validateLayout();
        // Using <= here against the strict > in enableScrolling means a panel exactly at the limit
        // is shown without scrolling.
        if(contentPanel.heightProperty.getValue() <= Math.min(SceneManager.getScreenHeight(), SceneManager.getScreenWidth()) * DialogScene.maxHeightRatio) {
        	dialogPanel.getContent().removeChild(scrollContainer);
	    	dialogPanel.getContent().addChild(contentPanel);
	    	scrollContainer = null;
        }
    }
    
    /**
     * Affects only whether onShow resizes an existing viewport while the scene is not ready; it
     * does not create one.
     */
    public void setForceScroll(boolean forceScroll) {
    	this.forceScroll = forceScroll;
    }
    
    @Override
    public void onInit() {
        super.onInit();
        enableScrolling();
    }

    @Override
	public void onShow() {
    	// Re-checked on every later show, so a changed screen size can switch between scrolling
    	// and plain layout. The first show leaves it to onInit, which adds contentPanel.
    	if(isBuilt()) {
    		if(scrollContainer == null) enableScrolling(); else disableScrolling();
    	}

        float sceneLength = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());

        // resize the scroll container while the scene is ready or when scrolling is forced
		if(scrollContainer != null && (isReady() || forceScroll)) {
        	// The same caps as in createScrollContainer are reapplied, so the viewport tracks size
        	// changes to the screen or the content.
        	scrollContainer.widthProperty.setValue(Math.min(contentPanel.widthProperty.getBaseValue(), 0.75f * sceneLength));
        	scrollContainer.heightProperty.setValue(Math.min(contentPanel.heightProperty.getBaseValue(), DialogScene.maxHeightRatio * SceneManager.getScreenHeight()));
        }
        super.onShow();
    }

    public ScrollableMenuDialogScene(String title, String message) {
    	super(title, message);
    }
}
