/*
 * A horizontal strip shows player portraits beside a BoardView for one Game, with an optional glow
 * drawn behind the board. A team game gets one slot per member of the first initial team, and any
 * other game gets a single slot. showState fills slot 0 and the board for one player, and
 * showSnapshot fills every slot and the board for a team. Alpha changes on the panel are passed
 * down to its children.
 */
package app.chat2;

import anim.ColorUtil;
import anim.DefaultInsets;
import anim.Gob;
import anim.Rect2;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.Team;
import app.binding.Event;
import app.binding.IntProperty;
import app.layout.HorizontalStack;
import app.render.Graphics;
import app.ui3.UiFactory;
import scene.LabelActor;
import ui.widget.TableActor;
import ui.widget.Widget;

public class MapPanel extends Widget {
    private final Game state;
    private final LabelActor[] slots;
    private final BoardView board;
    private final UiFactory theme;
    private boolean highlighted;
    private TableActor primaryGlow;
    private TableActor secondaryGlow;

    public MapPanel(Game state) {
        this.state = state;
        setLayout(new HorizontalStack());
        boolean multi = state.isTeamGame();
        // The team size comes from initPlayers[0], so showSnapshot reads that many members from
        // whatever team it is given.
        this.slots = new LabelActor[multi ? state.initPlayers[0].getMemberCount() : 1];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new LabelActor(null);
        }
        this.board = new BoardView();
        this.theme = UiFactory.getInstance2();
        for (LabelActor slot : slots) {
            addChild(slot);
        }
        addHorizontalSpacer(theme.spaceWidth);
        addChild(board);
        primaryGlow = new TableActor(UiFactory.getInstance2().primaryGlowPatch);
        secondaryGlow = new TableActor(UiFactory.getInstance2().secondaryGlowPatch);
    }

    private void drawHighlight(Graphics graphics, float x, float y) {
        // When drawing is not offset-relative, the view offset is added so the glow lines up with
        // the board.
        if (!isOffsetRelative()) {
            x += getViewX();
            y += getViewY();
        }
        // The glow reaches 4 units past the board on each side: a 100 by 50 board at 10,20 gets a
        // glow at 6,16 sized 108 by 58.
        float shrink = 4;
        float grow = 8;
        // Glow area slightly larger than the board on every side
        Rect2 rect = new DefaultInsets(
            board.xProperty.get() - shrink,
            board.yProperty.get() - shrink,
            board.widthProperty.get() + grow,
            board.heightProperty.get() + grow
        );
        // The secondary glow uses the fixed color at 0.7 alpha, and rect.depth keeps that value
        // for the primary pass.
        int color = rect.depth = ColorUtil.withAlphaFloat(0.7F, 146614);
        secondaryGlow.drawLayout(graphics, x + rect.left, y + rect.top, rect.width, rect.height, color);
        // Puts the current paint alpha in the top byte, ORed with the stored color's RGB bits, so the
        // primary glow follows the panel's fade.
        int alphaColor = graphics.getPaintAlpha() << 24 | (rect.depth & 0x00FFFFFF);
        primaryGlow.drawLayout(graphics, x + rect.left, y + rect.top, rect.width, rect.height, alphaColor);
    }

    private void applySlot(LabelActor slot, Gob gob) {
        slot.setIcon(gob);
        slot.needsRelayout = false;
        // Every slot gets the same icon-sized width, whatever image it holds.
        slot.widthProperty.set(theme.iconSize);
        slot.updateSize();
    }

    @Override
    protected void drawSelf(Graphics graphics, float x, float y) {
        // The glow is drawn before super.drawSelf, so the slots and the board paint over it.
        if (highlighted) {
            drawHighlight(graphics, x, y);
        }
        super.drawSelf(graphics, x, y);
    }

    @Override
    public void onPropertyChanged(Event event) {
        super.onPropertyChanged(event);
        IntProperty alpha = alphaProperty;
        if (event == alpha) {
            // Passes the new alpha to every child, so the slots and the board fade with the panel.
            setAlphaRecursive(alpha.getInt());
        }
    }

    public BoardView getBoard() {
        return board;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void showState(GamePlayer player) {
        applySlot(slots[0], player.getPlayerImage());
        board.showPlayer(player.player);
    }

    public void showSnapshot(Team team) {
        for (int i = 0; i < slots.length; i++) {
            // Looks up each member's GamePlayer in the game by player id to get its image.
            GamePlayer player = state.getPlayerById(team.members[i].player.id);
            applySlot(slots[i], player.getPlayerImage());
        }
        board.showTeam(team);
    }
}
