/*
 * Builds a grid panel that lists, for one unit type, each tile type it can use, showing a
 * portrait, cost, range and move for each. populate is the entry point: it clears old children,
 * collects the eligible tile types and, if there are any, adds a header row and then one row per
 * type sorted by range plus move. Each row adds four children, matching the four given to the grid
 * layout, so headers and rows line up as columns. The session supplies the map, fonts and players
 * used throughout.
 */
package app.ui2;

import app.battle.DailyChallengeState;
import anim.MarkupFont;

import app.effects.OverlayActor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitType;
import app.battle.UnitStats;

import app.level2.TileType;

import app.ui3.UiFactory;

import app.layout.GridLayout;
import app.layout.SizeRule;

import app.seats.TextBuilder;

import app.util2.SortedLists;

import app.widget.BitmapLabel;
import app.widget.WrappedTextLabel;

import app.chat2.ChatText;

import app.battle.PlayerUtils;

import app.render.Graphics;

import scene.LabelActor;

import ui.widget.Alignment;
import ui.widget.Renderer;
import ui.widget.Widget;

public class StatsPanel extends Widget
{
    /**
     * Widths of the four header cells in column order; the first matches the 192-wide portrait
     * holder below it.
     */
    private static final int[] rowIcons = { 192, 202, 202, 202 };
    /**
     * String ids of the four header cells; a non-positive id gives an empty header.
     */
    private static final int[] rowTextIds = { 410, 925, 923, 924 };
    private final Game session;
    private final MarkupFont font;
    private final UiFactory ui;
    private final GridLayout root;
    private final TextBuilder helper;
    public StatsPanel(Game ctx)
    {
        session = ctx;
        helper = new TextBuilder();
        ui = UiFactory.getInstance2();
        font = ui.baseFont;
        root = new GridLayout(4, 0);
        // Columns size to their widest cell and rows to their tallest, and children are not
        // stretched to those maxima.
        root.maxWidthCalculatedPerCol = true;
        root.maxHeightCalculatedPerRow = true;
        root.setAnchors(Alignment.CENTER, Alignment.CENTER);
        root.setChildrenForcedToMaxWidth(false);
        root.setChildrenForcedToMaxHeight(false);
        setLayout(root);
        // The panel's size comes from its children, and it claims no spare horizontal weight.
        layoutWeightX = 0.0f;
        policyHeight = policyWidth = SizeRule.FROM_CHILDREN;
    }

    private void addLabelRows(UnitType unitType)
    {
        String text;
        // Adds exactly one header cell per column, so the stat rows that follow start on a fresh
        // row.
        for(int i = 0; i < rowTextIds.length; i++)
        {
            int stringId = rowTextIds[i];
            if(stringId > 0)
            {
                text = getText(stringId);
            }
            else
            {
                text = "";
            }

            if(i == 0)
            {
                // the first header starts with the unit's glyph
                text = ChatText.classGlyph(unitType.classId) + " " + text;
            }

            BitmapLabel label = ui.createTextWithWidth(text, rowIcons[i]);
            label.resetWidthPolicy();
            label.setJustify(Alignment.CENTER);
            addChild(label);
        }
    }

    private void addIconLabel(String text, MarkupFont font)
    {
        Widget widget = new WrappedTextLabel(font, text);
        widget.resetWidthPolicy();
        widget.resetHeightPolicy();
        addChild(widget);
    }

    private void addStatRow(UnitType unitType, TileType subtype, int index)
    {
        UnitStats stats = subtype.statFor(unitType);
        short range;
        // Range is shown as 0 for units without range, whatever the stats hold.
        if(unitType.hasRange())
        {
            range = stats.range;
        }
        else
        {
            range = 0;
        }
        short move = stats.move;
        addPortrait(unitType, subtype, index);
        // Cost uses the default font, while range and move each get a font chosen from their own
        // value by getIcon.
        addIconLabel("" + (int) stats.cost, session.uiInput.defaultFont);
        addIconLabel(ui.formatSigned(range), getIcon(range));
        addIconLabel(ui.formatSigned(move), getIcon(move));
    }

    private void addPortrait(UnitType unitType, TileType kind, int row)
    {
        final OverlayActor actor = new OverlayActor(session.getMap().getTerrain(), kind);
        actor.setSize(128.0f, 128.0f);
        // Alternates the portrait offset by row parity: rows 0, 1 and 2 get x = 0, 64 and 0.
        actor.xProperty.set((row % 2) * 64);

        Widget holder = new Widget();
        holder.drawOverlayFirst = true;
        // The actor is never added as a child; instead, the holder's pre-draw hook renders it at
        // the holder's position.
        holder.preDrawHook = new Renderer()
        {
            @Override
            public void render(Graphics g, float x, float y)
            {
                actor.drawWithEffects(g, x, y);
            }
        };
        holder.widthProperty.set(192.0f);
        holder.heightProperty.set(96.0f);
        if(kind.isAvailableFor(unitType))
        {
            // Falls back to the first player when difficultyLevel returns the null player, so the
            // icon still gets an owner.
            GamePlayer player = session.difficultyLevel();
            if(player == GamePlayer.NULL_PLAYER)
            {
                player = session.players[0];
            }

            LabelActor icon = ArmyOverviewScene.createButton(unitType, player);
            icon.linkedContainer.setAnimIndex(unitType.kind.getAnimationIndex(UnitType.SpriteState.IDLE));
            icon.scaleSize(1.2f, 1.2f);
            // Places the scaled icon one icon width to the left of the actor and centres it
            // vertically on the actor, shifted up by half the linked container's height.
            icon.xProperty.set(-1.2f * icon.widthProperty.get());
            icon.yProperty.set(actor.heightProperty.get() / 2.0f - icon.heightProperty.get() / 2.0f - icon.linkedContainer.getHeight() / 2.0f);
            icon.autoUpdate = true;
            icon.alphaProperty.setInt(180);
            actor.addChild(icon);
        }
        holder.resetWidthPolicy();
        holder.resetHeightPolicy();
        addChild(holder);
    }

    private void addSortedEntries(List<TileType> available, final UnitType unitType)
    {
        // Sorts by range plus move, largest first; for example, totals 5 and 2 put the 5 first.
        // Collections.sort is stable, so equal totals keep their collection order.
        Collections.sort(available, new Comparator<TileType>()
        {
            private int total(UnitStats stats)
            {
                return stats.range + stats.move;
            }

            @Override
            public int compare(TileType left, TileType right)
            {
                int leftTotal = total(left.statFor(unitType));
                int rightTotal = total(right.statFor(unitType));
                return -SortedLists.compareFloat(leftTotal, rightTotal);
            }
        });
        // The running index drives addPortrait's alternating offset.
        int index = 0;
        for(TileType type : available)
        {
            addStatRow(unitType, type, index);
            index++;
        }
    }

    private ArrayList<TileType> collectAvailable(UnitType unitType)
    {
        ArrayList<TileType> result = new ArrayList<TileType>();
        // Indexed below by tile type id; a type qualifies if its id is flagged here or the logged
        // player's score is at least 1700.
        boolean[] unlockedUnits = session.getMap().getUnitTypesPresent();
        DailyChallengeState profile = UiFactory.getCanvas().loggedPlayer;
        // Starts at 1, so instances[0] is never listed; a type must also be affordable, meaning
        // availablePoints is at least its cost.
        for(int i = 1; i < TileType.instances.length; i++)
        {
            TileType type = TileType.instances[i];
            UnitStats stats = type.statForKind(unitType.classId);
            if(unitType.availablePoints() >= stats.cost)
            {
                byte kind = type.typeId;
                if(unlockedUnits[kind] || profile.score >= 1700)
                {
                    // ids 15, 16 and 17 share the single entry 17
                    if(kind == 17 || kind == 15 || kind == 16)
                    {
                        TileType boss = TileType.instances[17];
                        // The contains check keeps the shared entry single even when all of 15, 16
                        // and 17 qualify.
                        if(!result.contains(boss))
                        {
                            result.add(boss);
                        }
                    }
                    else
                    {
                        result.add(type);
                    }
                }
            }
        }
        return result;
    }

    private MarkupFont getIcon(short type)
    {
        return session.uiInput.fontFor(type);
    }

    private String getText(int id)
    {
        return ui.getString(id);
    }

    public void populate(UnitType unitType)
    {
        // Removes the previous rows, so calling this again rebuilds the panel instead of appending
        // to it.
        undoAdjustments();
        detachAllChildren();
        List<TileType> available = collectAvailable(unitType);
        // With no eligible types, no header row is added and the panel stays empty.
        if(available.size() > 0)
        {
            addLabelRows(unitType);
            validateLayout();
            addSortedEntries(available, unitType);
        }
        // This layout pass runs even when nothing was added, so the cleared panel is re-laid out.
        validateLayout();
    }

}
