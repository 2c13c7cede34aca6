package calnenix.scene.menu.support;

import app.input.ClickListener;
import app.layout.VerticalStack;
import app.widget.IconTextButton;
import app.ui3.UiFactory;
import app.widget.WrappedTextLabel;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

/**
 * Dialog whose buttons and spacers stack vertically in contentPanel. onInit adds the panel to the
 * scene root.
 */
public abstract class MenuDialogScene extends DialogScene {
    public boolean compactButtons = false; // selects the compact button factory in addIconButton
	/**
	 * Read only when the constructor builds the layout, so assigning it afterwards does not
	 * realign the content.
	 */
	public Alignment anchor = Alignment.CENTER; // set align for child elements
	/** Puts the buttons that addIconButton makes in the row at the bottom of the panel, not in contentPanel. */
	public boolean actionButtonAtBottomOfPanelDebug = false;
	
    protected final Widget contentPanel;

    protected final VerticalStack layout;

    public MenuDialogScene() {
        this("", "");
    }
	
    protected void addSpacer() {
        Widget gap = app.createBlankSprite();     
        gap.alphaProperty.setValue(128);
        addToContent(gap);
	}
	
	@Override
	public void addToContent(Widget widget) {
		contentPanel.addChild(widget);
	}

	protected IconTextButton addButtonWithTextId(int iconId, int messageId, ClickListener listener) {
		return addIconButton(iconId, getString(messageId), listener);
	}
	
	protected IconTextButton addIconButton(int iconId, String text, ClickListener listener) {
		IconTextButton button;
		// The flag is checked per button, so it must be set before buttons are added.
		if(compactButtons) {
			button = app.createIconTextButton(iconId, text, listener);
		} else {
			button = app.createActionButton(this, iconId, text, listener);
		}
		if (actionButtonAtBottomOfPanelDebug) {
			dialogPanel.getButtonRow().addChild(button);
			return button;
		}
        addToContent(button);
        return button;
	}
	
	protected IconTextButton addButtonForTextId(int messageId, ClickListener listener) {
		return addButtonWithTextId(-1, messageId, listener);
	}
	
    protected IconTextButton addButtonWithText(String text, ClickListener listener) {
    	return addIconButton(-1, text, listener);
	}
	    
    @Override
    protected void onInit() {
    	super.onInit();	
    	dialogPanel.getContent().addChild(contentPanel);
    }
    
    @Override
    public void onShow() {
    	// refresh wrapped text labels
    	for(int i = 0; i < contentPanel.getChildCount(); i++) {
    		Widget child = contentPanel.getChild(i);
    		// Only IconTextButton children are refreshed. Wrapped labels are updated before
    		// super.onShow lays the dialog out.
    		if(child instanceof IconTextButton) {
    			WrappedTextLabel label = ((IconTextButton) child).getLabel();
    			if(label.hasWrappedText()) {
    				label.refresh();
    			}    			
    		}
    	}
    	super.onShow();	
    }
    
	/** Shows a new count of the player's tokens; a plain menu has no token button, so nothing changes. */
	public void refreshTokenButton(int tokenCount) {
	}

	/** Whether the dialog carries a payload to act on; nothing gives a menu one, so it is false. */
	protected boolean hasPayload() {
		return false;
	}

	/**
	 * An id of -1 gives an empty title or message.
	 */
	public MenuDialogScene(int titleId, int messageId) {
    	this((titleId == -1) ? "" : UiFactory.getInstance().getMessageText(titleId), 
    			(messageId != -1) ? UiFactory.getInstance().getMessageText(messageId) : "");
    }
	
    public MenuDialogScene(String title, String message) {
    	super(title, message);
    	// Spacing is 0.6 of a line, e.g. a 20 px line height gives a 12 px gap.
    	float gap = app.lineHeight * 0.6f;
    	
    	// create components
    	contentPanel = new Widget();
    	layout = new VerticalStack(gap);
    	contentPanel.setLayout(layout.setAlignment(anchor).setFullWidth(true));

    	// Scrolling is left off here; ScrollableMenuDialogScene wraps contentPanel itself.
    	setAutoScroll(false);
    	// The menu's own buttons close it, so the dialog's OK button is left out.
    	showOkButton = false;
    }
}
