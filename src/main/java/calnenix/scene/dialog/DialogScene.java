package calnenix.scene.dialog;

import java.util.ArrayList;

import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import anim.MarkupFont;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.LongTextButton;
import app.render.Graphics;
import app.ui3.UiFactory;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.TintedActor;
import ui.widget.Widget;

import calnenix.scene.FullscreenScene;

/**
 * Modal dialog: a title and a message in a panel centred over a dimmed backdrop. The panel is
 * built on the first show; subclasses add their widgets in onInit or attachImage and their buttons
 * in addButtons. Touching the backdrop closes a cancelable dialog.
 */
public class DialogScene extends FullscreenScene {

    /** Share of the screen height that a dialog's content may fill. */
    public static final float maxHeightRatio = 0.8f;

    public String title;
    /** The message under the title; replaced by the widget given to setContent. */
    public String text;
    /** Opacity of the backdrop, 0 to 1. */
    public float dimAlpha = 0.6f;
    /** Whether touching the backdrop or the back key closes the dialog. */
    public boolean cancelable = true;
    protected Alignment textAlignment = Alignment.CENTER;
    /** Set when the content changed size, so the panel is laid out again on the next update. */
    protected boolean contentChanged;

    /** Closes the dialog unless a caller gives it another listener. */
    public final IconTextButton okButton;
    /** Whether the buttons that keep their default listener close the dialog. */
    public boolean closeOnAction = true;
    /** Widgets shown under the message, in the order they were added. */
    private final ArrayList<Widget> extraContent = new ArrayList<>();
    public boolean showOkButton = true;
    /** Run when the dialog closes. */
    public Runnable onClose;
    private MarkupFont bodyFont;

    /** The same factory as app, under the name that some dialogs give it. */
    protected final UiFactory factory = app;
    protected final DialogPanel dialogPanel;
    /** The same panel as dialogPanel, under the name that the tab dialogs give it. */
    protected final DialogPanel panel;
    /** The dialog itself, for its listeners. */
    protected final DialogScene dialog = this;
    protected final OverlayPanel backdrop;
    protected final IconTextButton titleLabel;
    protected BitmapLabel messageLabel;
    private Widget content;
    /** Holds the message or content when it may scroll; null when autoScroll is off. */
    private ScrollViewport scroller;
    private boolean autoScroll = true;
    private ClickListener backdropListener;
    private boolean built;

    public DialogScene() {
        this("", "");
    }

    /**
     * An id of -1 gives an empty title or message.
     */
    public DialogScene(int titleId, int messageId) {
        this("", "");
        title = titleId == -1 ? "" : getString(titleId);
        text = messageId == -1 ? "" : getString(messageId);
    }

    /**
     * Makes the backdrop and the empty panel; onInit fills the panel on the first show, so
     * subclasses may set the title, the text and the buttons until then.
     */
    public DialogScene(String title, String message) {
        this.title = title == null ? "" : title;
        this.text = message == null ? "" : message;

        backdrop = new OverlayPanel();
        backdrop.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        backdrop.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                if (backdropListener != null) {
                    backdropListener.onClick(event, widget);
                } else if (!isModal()) {
                    close();
                }
            }
        });

        // The same title bar as the frames of the full-screen scenes.
        titleLabel = new LongTextButton(app.guiSheet.getAnim(57).buildPatch(), app.headingFont);
        titleLabel.setJustify(Alignment.CENTER);
        dialogPanel = new DialogPanel(titleLabel, app.halfLineHeight);
        dialogPanel.setMainImage(app.getPanelBackground());
        dialogPanel.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
        dialogPanel.setPaddingSides(app.halfLineHeight, app.spaceWidth, app.halfLineHeight, app.spaceWidth);
        panel = dialogPanel;

        okButton = createButton(26, app.okLabel, getButtonListener());
    }

    /** A dialog with no title that shows the message. */
    public static DialogScene createMessage(String message) {
        return new DialogScene("", message);
    }

    public static DialogScene createMessage(int messageId) {
        return new DialogScene(-1, messageId);
    }

    /** Shows a dialog over the current scene and returns it. */
    public static DialogScene showMessage(String title, String message) {
        DialogScene dialog = new DialogScene(title, message);
        SceneManager.show(dialog);
        return dialog;
    }

    public static DialogScene showMessage(int titleId, int messageId) {
        DialogScene dialog = new DialogScene(titleId, messageId);
        SceneManager.show(dialog);
        return dialog;
    }

    public static DialogScene showMessage(String message) {
        return showMessage("", message);
    }

    public static DialogScene showMessage(int messageId) {
        return showMessage(-1, messageId);
    }

    /** Shows the widget in place of the message; read when the dialog is built. */
    public void setContent(Widget widget) {
        content = widget;
        contentChanged = true;
    }

    public void setTextAlignment(Alignment alignment) {
        textAlignment = alignment;
        if (messageLabel != null) {
            messageLabel.setJustify(alignment);
        }
    }

    /**
     * Whether the message or content scrolls once it is taller than its share of the screen.
     * Read when the dialog is built.
     */
    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    /** Whether the buttons stand in a column rather than in a row. */
    public void setStackedButtons(boolean stacked) {
        dialogPanel.getButtonRow().setLayout(stacked
                ? new VerticalStack(app.halfLineHeight).setHorizontalAnchor(Alignment.CENTER)
                : new HorizontalStack(app.spaceWidth));
    }

    /** Whether the panel leaves out its margins, for a dialog whose content is a large image. */
    public void setCompact(boolean compact) {
        float gapY = compact ? 0 : app.halfLineHeight;
        float gapX = compact ? 0 : app.spaceWidth;
        dialogPanel.setPaddingSides(gapY, gapX, gapY, gapX);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Whether only a button closes the dialog, so a touch on the backdrop does not. */
    public boolean isModal() {
        return !cancelable;
    }

    /** Removes the dialog from the scene stack, then runs onClose. */
    public void close() {
        SceneManager.removeScene(this);
        if (onClose != null) {
            onClose.run();
        }
    }

    /** What the OK button does in place of closing the dialog. */
    public void setOkListener(ClickListener listener) {
        okButton.setActionListener(listener);
    }

    /** Font of the message, in place of the base font. Read when the dialog is built. */
    public void setBodyFont(MarkupFont font) {
        bodyFont = font;
    }

    protected IconTextButton createButton(int iconId, String text, ClickListener listener) {
        return app.createButton(this, iconId, text, listener);
    }

    /** Whether onInit has filled the panel. */
    protected final boolean isBuilt() {
        return built;
    }

    /** Whether the dialog is on screen. */
    public boolean isShowing() {
        return visibleFlag.getBoolean();
    }

    /** The dialog itself, for listeners that close it. */
    public DialogScene getDialog() {
        return this;
    }

    /** What a touch on the backdrop does, in place of closing a cancelable dialog. */
    public void setClickListener(ClickListener listener) {
        backdropListener = listener;
    }

    /** A listener that closes the dialog. */
    protected ClickListener getButtonListener() {
        return new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                if (closeOnAction) {
                    close();
                }
            }
        };
    }

    /** Adds a widget under the message; it shows from the first show on. */
    public void addToContent(Widget widget) {
        if (built) {
            dialogPanel.getContent().addChild(widget);
        } else {
            extraContent.add(widget);
        }
    }

    /**
     * Builds the panel: title bar, the message or the content widget, the subclass's image and the
     * button row.
     */
    protected void onInit() {
        TintedActor shade = new TintedActor(0xff000000);
        shade.alphaProperty.setInt((int) (dimAlpha * 255));
        backdrop.setMainOverlay(shade);

        titleLabel.setText(title);
        // The panel is at least as wide as its title, so a long title stays inside it.
        titleLabel.widthProperty.setFloat(titleLabel.getLabel().widthProperty.getFloat() + titleLabel.getLayout().getLeftOffset(titleLabel));
        titleLabel.visibleProperty.setBoolean(title.length() > 0);

        Widget body = content;
        if (body == null && text.length() > 0) {
            messageLabel = bodyFont == null ? app.createWrappedText(text)
                    : new BitmapLabel(bodyFont, text, SceneManager.getScreenWidth() * 0.6f);
            messageLabel.setJustify(textAlignment);
            body = messageLabel;
        }
        if (body != null) {
            if (autoScroll) {
                scroller = new ScrollViewport();
                scroller.policyWidth = scroller.policyHeight = SizeRule.FROM_ITSELF;
                scroller.addChild(body);
                dialogPanel.getContent().addChild(scroller);
            } else {
                dialogPanel.getContent().addChild(body);
            }
        }
        for (Widget widget : extraContent) {
            dialogPanel.getContent().addChild(widget);
        }
        attachImage();

        addButtons(dialogPanel.getButtonRow());
        dialogPanel.showButtons();

        addLayer(0, backdrop);
        addLayer(1, dialogPanel);
        buildDialog();
    }

    /** Hook run once the panel is filled, for subclasses that rebuild it; the base dialog keeps it. */
    protected void buildDialog() {
    }

    /**
     * Takes the message and the content that the panel was built with out of it, so that a
     * subclass can fill it anew; the title, the image and the buttons stay.
     */
    protected void resetDialog() {
        dialogPanel.getContent().detachAllChildren();
        scroller = null;
        messageLabel = null;
    }

    /** Hook for subclasses that show an image in the panel; the base dialog has none. */
    protected void attachImage() {
    }

    /** Adds the dialog's buttons to the row under the content. */
    protected void addButtons(OverlayPanel row) {
        if (showOkButton) {
            row.addChild(okButton);
        }
    }

    /** Height of the button row, 0 until it is laid out. */
    protected float getButtonAreaHeight() {
        return dialogPanel.getButtonRow().heightProperty.getFloat();
    }

    /** Height left for the message once the buttons have their room. */
    public float availableWidth() {
        return SceneManager.getScreenHeight() * maxHeightRatio - getButtonAreaHeight();
    }

    /** Lays the panel out again on the next update. */
    public void requestLayout() {
        contentChanged = true;
    }

    /** Sizes the backdrop to the screen and centres the panel. */
    public void relayout() {
        float width = SceneManager.getScreenWidth();
        float height = SceneManager.getScreenHeight();
        backdrop.setSizeInternal(width, height);
        if (scroller != null && scroller.getChildCount() > 0) {
            Widget body = scroller.getChild(0);
            body.validateLayout();
            float bodyWidth = body.widthProperty.getFloat();
            float bodyHeight = body.heightProperty.getFloat();
            scroller.setSizeInternal(bodyWidth, Math.min(bodyHeight, availableWidth()));
            scroller.setExtent(bodyWidth, bodyHeight);
        }
        dialogPanel.validateLayout();
        dialogPanel.xProperty.setFloat((width - dialogPanel.widthProperty.getFloat()) / 2f);
        dialogPanel.yProperty.setFloat((height - dialogPanel.heightProperty.getFloat()) / 2f);
    }

    /** Draws the scene under the dialog first, so the dialog shows over it. */
    @Override
    public void render(Graphics g) {
        Scene below = getNextScene();
        if (below != null) {
            below.render(g);
        }
        super.render(g);
    }

    @Override
    public void onShow() {
        if (!built) {
            built = true;
            onInit();
        }
        super.onShow();
        relayout();
    }

    @Override
    public void update(int deltaMillis) {
        super.update(deltaMillis);
        if (contentChanged) {
            contentChanged = false;
            relayout();
        }
    }
}
