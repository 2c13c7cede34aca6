package app.chat2;

import anim.MarkupFont;
import anim.NinePatchLayout;
import app.battle.CommandType;
import app.battle.Team;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.level2.MapInfo;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.ui3.UiFactory;
import app.widget.Button;
import app.widget.WrappedTextLabel;
import ui.widget.Alignment;
import ui.widget.TableActor;
import ui.widget.Widget;

import calnenix.scene.player.PlayerProfileScene;

/**
 * Names a player, a team or a map's author, optionally on a frame. Tapped while it shows a player,
 * it opens that player's profile.
 */
public class BoardView extends Button {

    /** The space kept between the frame and the name. */
    public static class Viewport {
        public float margin;

        public void setMargin(float margin) {
            this.margin = margin;
        }
    }

    public final Viewport viewport = new Viewport();
    private final WrappedTextLabel label;
    private TableActor frame;
    private boolean framed = true;
    private float maxWidth = Float.MAX_VALUE;
    /** Id of the player whose profile a tap opens; 0 when none. */
    private int profileId;
    private String name = "";
    private String ownerTag = "";

    public BoardView() {
        super(new HorizontalStack());
        label = new WrappedTextLabel(UiFactory.getInstance2().baseFont, "");
        addChild(label);
        setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                if (profileId > 0) {
                    PlayerProfileScene.openProfile(profileId);
                }
            }
        });
    }

    /** Names the given player. */
    public BoardView(CommandType player) {
        this();
        showPlayer(player);
    }

    private void showName(String name, int profileId) {
        this.name = name == null ? "" : name;
        this.profileId = profileId;
        updateLayout();
    }

    /** Shows the player's name; null shows nothing. */
    public void showPlayer(CommandType player) {
        if (player == null) {
            showName("", 0);
        } else {
            showName(player.name, player.id);
        }
    }

    public void setPlayer(CommandType player) {
        showPlayer(player);
    }

    public void showTeam(Team team) {
        showName(team.player == null ? "" : team.player.name, 0);
    }

    /** Shows the author of the map. */
    public void showMap(MapInfo map) {
        showName(map.author, 0);
    }

    /** Shows the map owner's account; a tap opens their profile. */
    public void setOwner(CommandType owner) {
        showName(owner.name, owner.id);
    }

    /** A note shown after the name, such as a mark for one's own maps. */
    public void setOwnerTag(String tag) {
        ownerTag = tag == null ? "" : tag;
        updateLayout();
    }

    public void setFont(MarkupFont font) {
        label.setFont(font);
        updateLayout();
    }

    public void setColor(int color) {
        label.setColor(color);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        updateLayout();
    }

    /** Whether a tap opens the profile. */
    public void setInteractive(boolean interactive) {
        setTouchable(interactive);
    }

    /** Taps go to the given widget: this view handles them only when it is its own target. */
    public void setEventTarget(Widget target) {
        setTouchable(target == this);
    }

    /** Whether the frame, when one is set, is drawn. */
    public void setFramed(boolean framed) {
        this.framed = framed;
    }

    /** Centers the name in the view instead of starting it at the left. */
    public void setCentered(boolean centered) {
        label.setJustify(centered ? Alignment.CENTER : Alignment.MIN);
    }

    /** Draws the name on the given frame. */
    public void setFrame(NinePatchLayout layout) {
        frame = new TableActor(layout);
    }

    /** Puts the name and the tag into the label and fits the label within the maximum width. */
    public void updateLayout() {
        String text = ownerTag.isEmpty() ? name : name.isEmpty() ? ownerTag : name + " " + ownerTag;
        float m = viewport.margin;
        label.setTextWithWidth(text, maxWidth - 2.0F * m);
        padding.set(m, m, m, m);
        invalidateParentLayout();
    }

    /** Sizes the view to the name plus the margin on every side. */
    public void pack() {
        updateLayout();
        validateLayout();
    }

    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        if (frame != null && framed) {
            frame.drawLayout(g, x, y, widthProperty.getFloat(), heightProperty.getFloat(), -1);
        }
        super.drawSelf(g, x, y);
    }
}
