/*
 * Draws one game board per frame: background, terrain, range fills and borders, units, effects,
 * hit points with damage previews, icons, labels, waypoints, cursors and, in simulations, a
 * vignette. update advances the unit animations, rings, tweens, effect layers and the replay, and
 * draw only paints. Most layers go through forEachVisibleTile, which walks the on-screen hex cells
 * and hands each tile and its screen position to a CellVisitor. TileFlagsVisitor runs first in
 * every draw and sets per-tile flags (64 dims, 128 marks bonus labels, 512 marks a raised stack)
 * that the later visitors and helpers read in the same frame. initialize has to run before update
 * and draw: it creates cursorBlink, the fonts and the direction frame table, and draw does nothing
 * until it has run.
 */
package app.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.action.Command;
import action.Action.ActionType;
import action.ReplayController;
import action.ActionAnimator;
import app.battle.Combat;
import app.battle.Game;
import app.battle.GameBoard;
import app.battle.GamePlayer;
import app.battle.GameRandom;
import app.battle.HexPosition;
import app.battle.DefeatMode;
import app.battle.PathRoute;
import app.battle.PooledList;
import app.battle.Team;
import app.battle.UnitRegistry;
import app.battle.UnitStats;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.maps.GameMap;
import app.level2.TileType;
import app.maps.Terrain;
import app.level2.BattleSettings;
import app.level2.Tile;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntMap;
import app.config.GameConfig;
import app.effects.SplashEffect;
import app.effects.StarEffect;
import app.asset.AssetCache;
import app.render.GameApplication;
import app.render.Graphics;
import app.render.TextureImage;
import app.hud.EndGamePanel;
import app.seats.TextBuilder;
import game.scene.PointerInput;
import app.input.SelectionState;
import anim.AnimPlayer;
import anim.GobSet;
import anim.Animation;
import app.battle.BoardOffset;
import anim.ColorUtil;
import anim.MarkupFont;
import anim.Drawable2;
import anim.Vector22;
import anim.BoxFrame;
import anim.Gob;
import anim.NinePatchSprite;
import app.battle.UnitRace;
import app.ui3.UiFactory;
import ui.widget.Widget;

import game.scene.SceneManager;

import calnenix.GameView;
import calnenix.CalneNixCanvas;
import calnenix.menu.MenuItem;
import calnenix.UnitShaderCache;
import calnenix.scene.ingame.InGameScene;

/**
 * Per-frame renderer for the game board: terrain, range overlays, units,
 * hit points, cursors and labels.
 */
public class BoardRenderer {

    /**
     * Action colours built as ARGB by ColorUtil.argb(alpha, r, g, b). The first eight are opaque
     * and the last four use alpha 128. UV and plague share one value, and so do build and
     * transform.
     */
    public static final int COLOR_ATTACK = ColorUtil.argb(255, 255, 65, 79);
    public static final int COLOR_FRIENDLY = ColorUtil.argb(255, 80, 255, 104);
    public static final int COLOR_TARGET = ColorUtil.argb(255, 255, 255, 0);
    public static final int COLOR_EMP = ColorUtil.argb(255, 53, 249, 254);
    public static final int COLOR_UV = ColorUtil.argb(255, 233, 53, 254);
    public static final int COLOR_PLAGUE = ColorUtil.argb(255, 233, 53, 254);
    public static final int COLOR_BUILD = ColorUtil.argb(255, 255, 255, 255);
    public static final int COLOR_TRANSFORM = ColorUtil.argb(255, 255, 255, 255);
    public static final int COLOR_TELEPORT = ColorUtil.argb(128, 0, 128, 255);
    public static final int COLOR_MOVE = ColorUtil.argb(128, 0, 128, 255);
    public static final int COLOR_MOVE_AREA = ColorUtil.argb(128, 0, 255, 0);
    public static final int COLOR_ATTACK_AREA = ColorUtil.argb(128, 255, 0, 0);
    private static int[] TINT_COLORS = {16777184, 16747520, 16711680, 9662680};

    /**
     * Gates everything in draw that follows the terrain; when false, only the background and
     * terrain are drawn, plus all bases in editor mode.
     */
    public boolean visible;
    /**
     * When set, draw paints only bases and units through drawBasesAndUnits, and TerrainPainter
     * keeps each tile's previous colour instead of recomputing it.
     */
    public boolean fastDraw;
    /**
     * Enables the cursors in pass 0, the replay target cursor, the hit point pass and, with
     * showControls, the waypoints and selection cursor.
     */
    public boolean showOverlay;
    /**
     * Set by initialize and cleared by dispose; draw returns at once while it is false.
     */
    protected boolean initialized;
    /**
     * Set by initialize, dispose and flushInput, and cleared at the end of update.
     */
    protected boolean dirty;
    /**
     * Triangle wave in the range 0 to 0.999 with a 1.5 s period, recomputed by updatePulse on
     * every update.
     */
    public float pulsePhase;
    /**
     * Cleared at the start of draw and set by drawActionCursor during pass 0; if it is still set
     * after the units, SelectionCursorPainter draws the layer9 sprite over the cursor cell.
     */
    private boolean selectionCursorPending;
    /**
     * Map whose terrain variants were last computed; draw reruns updateTerrainVariants only when a
     * custom-grid map differs from it.
     */
    private BattleSettings lastMap;
    private TerrainPainter terrainPainter;
    private Sprite vignetteSprite;
    private TextureImage vignetteImage;
    private Tween vignetteFade;
    private StarEffect simulationOverlay;
    private AnimPlayer outlineAnimation;
    private EndGamePanel endGamePanel;
    /**
     * When non-null, a RouteVisitor draws it near the end of draw, after the overlays and whatever
     * showOverlay says.
     */
    public PathRoute route;
    /** Set when a terrain bonus label for the combat target was drawn this pass. */
    private boolean targetBonusShown;
    /**
     * Terrain sprites indexed by a tile type's spriteIndex plus TerrainPainter's zoomOffset;
     * filled in initialize from the terrain's secondary animation.
     */
    private Gob[] terrainFrames;
    /**
     * Overlay sprites passed to drawUnitLayer for queued overlays and drawTerrainOverlay.
     */
    private Gob[] overlayFrames;
    public MarkupFont defaultFont;
    MarkupFont neutralHitPointFont;
    /**
     * Base hit point atlas from AssetCache; the ally, enemy and neutral fonts are MarkupFont
     * copies of it with their own colour, built in loadFonts.
     */
    public MarkupFont hitPointFont;
    public MarkupFont allyHitPointFont;
    public MarkupFont enemyHitPointFont;
    public MarkupFont deltaDamageFont;
    public MarkupFont deltaNegativeFont;
    public MarkupFont deltaInfoFont;
    public MarkupFont deltaPositiveFont;
    /**
     * Base delta atlas; the damage, negative, info and positive fonts are coloured copies of it.
     */
    public MarkupFont deltaFont;
    /**
     * Alpha tween that update restarts in the opposite direction each time it stops, 0 to 255 or
     * 255 to 0 over 500 ms; drawUnitSprite uses it to pulse the outline of in-range units.
     */
    private Tween cursorBlink;
    public boolean showCoordinates;
    /** Whether the selection cursor and the waypoints are drawn. */
    public boolean showControls = true;
    /** Whether the board's animations advance. */
    public boolean animate = true;
    /** Whether effects and replay marks are drawn over the units. */
    public boolean showDecorations = true;
    /** Whether the action ranges and the owner highlight are drawn. */
    public boolean showHighlights = true;
    /**
     * Cleared at the start of draw and set by HitPointVisitor when it highlights some unit's hit
     * points.
     */
    public boolean targetMarked = false;
    /**
     * Shared scratch buffer: each reset overwrites the previous text, so the label builders turn
     * it into a String before the next use.
     */
    private final TextBuilder textBuilder = new TextBuilder();
    /**
     * Scratch target for game.toScreen; every call overwrites it, so a point must be read before
     * the next conversion.
     */
    protected final Vector22 screenPoint = new Vector22(0.0F, 0.0F);
    public boolean enabled = true;
    /**
     * When false, draw skips drawBackground and leaves the previous contents under the board.
     */
    public boolean backgroundEnabled = true;
    /**
     * Four looping selection rings built lazily in draw from sheet frames 10 to 13; drawUnitSprite
     * picks one by unit.index % 4.
     */
    private AnimPlayer[] selectionRings = new AnimPlayer[4];
    /**
     * Its integer value becomes the alpha byte of the owner highlight; while it is above zero,
     * draw shows the owner highlight instead of the action ranges.
     */
    public Tween ownerHighlightFade = new Tween("unitsOwnerHightlight", 0);
    /**
     * RGB part of the owner highlight colour; its alpha comes from ownerHighlightFade.
     */
    public int ownerHighlightColor = 65280;
    /** The owner or team whose units the owner highlight marks; -1 for none. */
    public int highlightedOwner = -1;
    /**
     * Set back to -1 together with highlightedOwner by reset.
     */
    public int highlightedTeam = -1;
    /** Switched by the broadcast button; while set, the note button shows. */
    public boolean toggled;
    public short selectedColumn = -1;
    public short selectedRow = -1;
    /**
     * 0 or 1 while the unit passes run; drawUnitForPass reads it to decide which units belong to
     * the current pass.
     */
    protected int passIndex = 0;
    protected final Game game;
    private final UiFactory app;
    protected final CalneNixCanvas canvas;
    private final GameView resources;
    private final UnitShaderCache unitResources;

    /**
     * Takes the canvas and its resource holders from the UiFactory singleton; fonts, frames and
     * effects are loaded later by initialize.
     */
    public BoardRenderer(Game game) {
        this.game = game;
        app = UiFactory.getInstance();
        canvas = app.canvas;
        resources = canvas.resources;
        unitResources = canvas.unitResources;
    }

    /** Cell from which the attacker would strike the target after moving. */
    private HexPosition findAttackPosition(WarUnit attacker, WarUnit target) {
        // If the path to the target never meets a reachable cell, the attacker's own position is
        // returned.
        HexPosition position = attacker.position;
        Game currentGame = game;
        GameBoard board = currentGame.board;
        // The board's scratch list is swapped for a fresh pooled one so that computeMoves and
        // findPath can use it, and the caller's list is put back before returning.
        PooledList<HexPosition> savedCells = board.scratchCells;
        board.scratchCells = PooledList.obtain(currentGame);
        PooledList moves = PooledList.obtain(game);
        board.computeMoves(attacker, moves);
        PooledList<HexPosition> path = board.findPath(attacker, target.position);
        // findBestCandidate picks the cell along the path from which the attack is made, using the
        // map and the attacker's type.
        HexPosition result = path.intersects(moves) ? TileType.findBestCandidate(board.map, attacker.type, path) : position;
        // All three pooled lists are freed before the saved scratch list is restored, so none of
        // them leaks from the pool.
        PooledList.free(path);
        PooledList.free(moves);
        PooledList.free(board.scratchCells);
        board.scratchCells = savedCells;
        return result;
    }

    /**
     * 40% of the cell size, truncated: with cellSize 160 a raised top unit and its icons move up
     * 64 pixels.
     */
    private int getStackOffset() {
        return (int) (game.cellSize * 0.4);
    }

    /**
     * A fading unit halves the colour's alpha to 128; an empty cell or a unit that is not fading
     * keeps the colour unchanged.
     */
    private int fadeForUnit(HexPosition cell, int color) {
        WarUnit unit = game.getUnitAt(cell);
        return unit != null && unit.getState().isFading() ? ColorUtil.withAlpha(128, color) : color;
    }

    /**
     * A cell off the board has no tile and counts as having no flag, so range borders are still
     * drawn along the map's edge.
     */
    private boolean tileHasFlag(HexPosition cell, int flag) {
        Tile tile = game.board.getTile(cell);
        return tile != null && tile.hasFlag(flag);
    }

    /**
     * Folds milliseconds modulo 1500 into a triangle that peaks at 0.75 s, removes a 0.05 dead
     * zone, scales by 1/0.7, clamps to 0..999 and truncates. Example: phase 0.4 gives
     * (0.35/0.7)*1000 = 500, so 0.5; phase 1.2 folds to 0.3 and gives 357, so 0.357; phase 0.75
     * reaches 1000, which is clamped to 0.999; phase 0.02 is negative and gives 0.
     */
    private void updatePulse() {
        float phase = System.currentTimeMillis() % 1500L / 1000.0F;
        pulsePhase = (int) Math.max(0.0F, Math.min(((phase > 0.75F ? 1.5F - phase : phase) - 0.05F) / 0.7F * 1000.0F, 999.0F)) / 1000.0F;
    }

    /**
     * Dimming applies when no replay is running, or it is paused, and there are move cells, except
     * while an attack, transform or plague preview is shown.
     */
    private boolean shouldDimOutsideMoves() {
        if ((!game.replay.isRunning() || game.replay.paused) && game.board.moveCells.size() > 0) {
            Command.Type type = game.command.getPreviewType();
            if (type != Command.Type.ATTACK && type != Command.Type.TRANSFORM && type != Command.Type.ABILITY_DELIVER_PLAGUE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigns all the hit point and delta fonts; it must run before any hit point or bonus label
     * is drawn, and initialize calls it.
     */
    private void loadFonts() {
        defaultFont = app.defaultFont;
        hitPointFont = AssetCache.getCachedAtlas("fonts/unit_hitpoint_normal_white.rsc");
        enemyHitPointFont = new MarkupFont(hitPointFont, 16711680);
        allyHitPointFont = new MarkupFont(hitPointFont, 65280);
        MarkupFont orangeFont = neutralHitPointFont = new MarkupFont(hitPointFont, 16746632);
        // The four hit point fonts share one icon map, so the two icon codes render the same way
        // in each of them.
        addIcons(hitPointFont, enemyHitPointFont, allyHitPointFont, orangeFont);
        (deltaFont = AssetCache.getCachedAtlas("fonts/unit_hitpoint_delta_white.rsc")).setColor(14737632);
        deltaDamageFont = new MarkupFont(deltaFont, 16711680);
        deltaNegativeFont = new MarkupFont(deltaFont, 16737792);
        deltaInfoFont = new MarkupFont(deltaFont, 8438015);
        deltaPositiveFont = new MarkupFont(deltaFont, 6749952);
    }

    /**
     * Resets targetBonusShown, so visitors of this walk can set it afresh. Rows are laid out at
     * 3/4 of the cell size and odd rows are shifted half a cell. Cells whose far edge is at or
     * left of/above 0 are skipped, and the walk stops at the first coordinate beyond the canvas
     * size divided by zoom.
     */
    private void forEachVisibleTile(Graphics g, CellVisitor visitor) {
        targetBonusShown = false;
        float zoom = game.getZoom();
        Game currentGame = game;
        int cellSize = currentGame.cellSize;
        Tile[][] tiles = currentGame.board.getTiles();
        int columns = tiles.length;
        int rows = tiles[0].length;
        float scrollX = game.scrollX.getValue();
        float scrollY = game.scrollY.getValue();
        // Visible size in board units: a 1280 pixel wide canvas at zoom 2 shows 640 units.
        int visibleWidth = (int) (canvas.getWidth() / zoom);
        int visibleHeight = (int) (canvas.getHeight() / zoom);
        float targetX = 0.0F;
        float targetY = 0.0F;
        for (int row = 0; row < rows; row++) {
            // With cellSize 160, row 3 lands at (3*160*3)>>2 = 360 plus the scroll.
            float y = (row * cellSize * 3 >> 2) + scrollY;
            float size = cellSize;
            float origin = 0;
            if (!(y + size <= origin)) {
                // Later rows only lie further down, so the whole walk ends here rather than just
                // skipping this row.
                if (y >= visibleHeight) {
                    break;
                }
                int rowShift;
                // Odd rows are offset by half a cell, which gives the hex stagger: 80 for cellSize
                // 160.
                if (row % 2 > 0) {
                    rowShift = cellSize >> 1;
                } else {
                    rowShift = 0;
                }
                for (int column = 0; column < columns; column++) {
                    float x = column * cellSize + rowShift + scrollX;
                    if (!(x + size <= origin)) {
                        // Later columns only lie further right, so the row ends here.
                        if (x >= visibleWidth) {
                            break;
                        }
                        Tile tile = tiles[column][row];
                        if (tile != null) {
                            visitor.visit(g, tile, x, y);
                            // Remembers where the combat target cell landed on screen, for the
                            // cursor drawn after the walk.
                            if (tile.position.equals(game.combat.getTarget())) {
                                targetX = x;
                                targetY = y;
                            }
                        }
                    }
                }
            }
        }
        // Both coordinates start at 0 and are set only when the target cell was among the visited
        // cells; the cursor goes over the target once a visitor has shown a terrain gain label.
        if (targetBonusShown && targetX != 0.0F && targetY != 0.0F) {
            drawCursor(g, targetX, targetY, getCursorColor(game.combat.getTarget()));
            targetBonusShown = false;
        }
    }

    /**
     * Uses the same 80/80 shift as drawWaypoint, so marked points and marked cells line up.
     */
    private void drawWaypointAt(Graphics g, Float x, Float y) {
        resources.layer3.drawAt(g, x + 80.0F, y + 80.0F);
    }

    /**
     * A null cell is ignored; otherwise the cell is converted to screen space through screenPoint.
     */
    private void drawWaypoint(Graphics g, HexPosition cell) {
        if (cell != null) {
            game.toScreen(cell, screenPoint);
            AnimPlayer panel = resources.layer3;
            Vector22 point = screenPoint;
            panel.drawAt(g, point.x + 80.0F, point.y + 80.0F);
        }
    }

    /**
     * Simulations clear to one fixed colour and draw the star overlay over it; other games clear
     * to a different fixed colour.
     */
    private void drawBackground(Graphics g) {
        if (game.simulation) {
            g.clear(-16777216);
            simulationOverlay.render(g);
        } else {
            g.clear(-14145488);
        }
    }

    /**
     * Outlines the coordinate text by drawing it in colour 0 at the four diagonal offsets of 3
     * units, then in the font's own colour at the centre. The font colour and the graphics colour
     * are both restored afterwards.
     */
    private void drawCoordinates(Graphics g, Tile tile, float x, float y) {
        textBuilder.reset();
        tile.position.appendTo(textBuilder.buffer, true);
        int cellSize = game.cellSize;
        float centerX = x + cellSize / 2;
        MarkupFont font = app.fontPlain;
        int color = font.getColor();
        float textY = y + (cellSize - font.getLineHeight()) / 2.0F;
        int savedColor = g.getColor();
        g.setColor(ColorUtil.withAlpha(200, font.getColor()));
        font.setColor(0);
        StringBuilder text = textBuilder.buffer;
        float outline = 3;
        float left = centerX - outline;
        float top = textY - outline;
        font.drawText(g, text, left, top, 1);
        float right = centerX + outline;
        font.drawText(g, textBuilder.buffer, right, top, 1);
        float bottom = outline + textY;
        font.drawText(g, textBuilder.buffer, left, bottom, 1);
        font.drawText(g, textBuilder.buffer, right, bottom, 1);
        font.setColor(color);
        font.drawText(g, textBuilder.buffer, centerX, textY, 1);
        g.setColor(savedColor);
    }

    /**
     * A count of 1 draws sheet frame 0 and any higher count frame 1; a count below 1 draws
     * nothing.
     */
    private void drawStackCount(Graphics g, float x, float y, int count, int color) {
        int frame = 1;
        if (count >= 1) {
            int index = count == 1 ? 0 : frame;
            getSheet().getFrame(index).drawWithState(g, x, y, 0, color);
        }
    }

    private void drawCursor(Graphics g, float x, float y, int color) {
        drawScaledCursor(g, x, y, color, 1.0F, 1.0F);
    }

    /**
     * With a unit selected and the cursor on an occupied cell, the cursor is drawn even during a
     * replay; otherwise a running replay hides it. View modes other than TAKE_ACTION and VIEW_ONLY
     * draw no cursor.
     */
    private void drawSelectionCursor(Graphics g, Tile tile, float x, float y) {
        HexPosition cursor = game.cursor;
        int color = getTileCursorColor(tile);
        Game currentGame = game;
        if (currentGame.unitSelected && currentGame.isOccupied(cursor)) {
            if (game.getViewMode() == BattleSettings.TurnModeValue.TAKE_ACTION) {
                drawActionCursor(g, x, y, color);
            } else if (game.getViewMode() == BattleSettings.TurnModeValue.VIEW_ONLY) {
                drawCursor(g, x, y, color);
            }
            return;
        }
        if (game.replay.isRunning()) {
            return;
        }
        if (game.getViewMode() == BattleSettings.TurnModeValue.TAKE_ACTION) {
            drawActionCursor(g, x, y, color);
        } else if (game.getViewMode() == BattleSettings.TurnModeValue.VIEW_ONLY) {
            drawCursor(g, x, y, color);
        }
    }

    /**
     * Besides the cursor, it asks for the layer9 selection sprite, which draw adds after all the
     * units.
     */
    private void drawActionCursor(Graphics g, float x, float y, int color) {
        drawCursor(g, x, y, color);
        selectionCursorPending = true;
    }

    /**
     * Invalid cells are skipped, and fogged cells too unless a full replay is running. The sheet's
     * frame 3 is drawn in the cell's cursor colour, at half alpha over a fading unit.
     */
    private void drawTargetCursor(Graphics g, HexPosition cell) {
        if (cell.isValid()) {
            Game currentGame = game;
            if (currentGame.replay.mode == ReplayController.ReplayMode.FULL_REPLAY || currentGame.visibility.isSpectatorVisibleAt(cell)) {
                int color = fadeForUnit(cell, getCursorColor(cell));
                game.toScreen(cell, screenPoint);
                Drawable2 cursor = getSheet().getFrame(3);
                Vector22 point = screenPoint;
                cursor.drawWithState(g, point.x, point.y, 0, color);
            }
        }
    }

    /** Lists the possible damage values around the expected one with their odds. */
    private void drawDamageOdds(Graphics g, MarkupFont font, float x, float y, WarUnit unit, Command result, boolean forTarget) {
        // Chance comes from Combat.hitChance as a percentage and is scaled to 0..1 by the 0.01
        // factor.
        int damage = forTarget ? result.attackDamage : result.counterDamage;
        float chance = Combat.hitChance(forTarget ? result.attackStrength : result.counterStrength,
                forTarget ? result.attackDefense : result.counterDefense,
                forTarget ? result.attackStrengthBonus : result.counterStrengthBonus,
                forTarget ? result.attackDefenseBonus : result.counterDefenseBonus) * 0.01F;
        // Lists damage-3 through damage+3. Each line sits 35 units higher per step of offset: with
        // damage 5, the value 8 is drawn at y-105 and the value 2 at y+105. Negative values are
        // skipped.
        for (int offset = -3; offset < 4; offset++) {
            int value = damage + offset;
            if (value >= 0) {
                double probability = Combat.damageChance(unit.health, value, chance);
                // Values with odds of 0.0001 or less are not listed; odds above 0.9999 show the
                // bare value, as in "-5".
                if (probability > 0.0001) {
                    String text;
                    if (probability > 0.9999) {
                        text = String.format(Locale.ENGLISH, "-%d", Integer.valueOf(value));
                    } else if (probability >= 0.0001) {
                        // Locale.ENGLISH keeps a dot as the decimal separator, as in "-6 37.5%".
                        text = String.format(Locale.ENGLISH, "-%d %.1f%%", Integer.valueOf(value), Double.valueOf(probability * 100.0));
                    } else {
                        text = String.format(Locale.ENGLISH, "-%d <0.01%%", Integer.valueOf(value));
                    }
                    float scaleX = g.getScaleX();
                    float scaleY = g.getScaleY();
                    g.setScaleXY(scaleX * 1.0F, scaleY * 1.0F);
                    font.drawRange(g, text, 0, text.length(), x / 1.0F, (y - offset * 35 * 1.0F) / 1.0F, 16);
                    g.setScaleXY(scaleX, scaleY);
                }
            }
        }
    }

    /**
     * For each cell of the set without the skip flags, draws one edge sprite per hex direction
     * whose neighbour is outside the set, is not the origin and has no skip flag. The sprite frame
     * comes from the direction's frame, assigned in initialize. contains is checked for every
     * edge, so the work grows with cells times six times the set size.
     */
    private void drawRangeBorders(Graphics g, HexPosition origin, PooledList<HexPosition> cells, int skipFlags, int color) {
        if (!canvas.settings.showRangeBorders) {
            return;
        }
        Vector22 point = new Vector22();
        // Leaves the graphics colour changed; drawActionRanges restores it.
        g.setColor(color);
        for (int i = 0; i < cells.size(); i++) {
            HexPosition cell = cells.get(i);
            if (!tileHasFlag(cell, skipFlags)) {
                game.toScreen(cell, point);
                for (HexPosition.Direction direction : HexPosition.Direction.values()) {
                    HexPosition neighbor = cell.getNeighbor(direction);
                    if (!cells.contains(neighbor) && neighbor != origin && !tileHasFlag(neighbor, skipFlags)) {
                        getSheet().getFrameAt(direction.frame).drawContent(g, point.x, point.y, 0);
                    }
                }
            }
        }
    }

    /**
     * Fills every cell of the set except the origin and cells with the skip flags, and draws
     * nothing when range borders are off in the settings.
     */
    private void drawRangeFill(Graphics g, HexPosition origin, PooledList<HexPosition> cells, int skipFlags, NinePatchSprite fill, int color) {
        if (!canvas.settings.showRangeBorders) {
            return;
        }
        Vector22 point = new Vector22();
        for (int i = 0; i < cells.size(); i++) {
            HexPosition cell = cells.get(i);
            if (!tileHasFlag(cell, skipFlags) && !cell.equals(origin)) {
                game.toScreen(cell, point);
                fill.drawWithState(g, point.x, point.y, 0, color);
            }
        }
    }

    private void drawActionRanges(Graphics g) {
        Game currentGame = game;
        // During a full replay, as when there is no selected unit or it has no actions left, no
        // ranges are drawn.
        if (currentGame.replay.mode == ReplayController.ReplayMode.FULL_REPLAY) {
            return;
        }
        HexPosition selected = currentGame.selectedUnitCoord;
        GameBoard board = currentGame.board;
        WarUnit unit = board.getUnitAt(selected);
        if (unit == null) {
            return;
        }
        if (unit.remainingActions == 0) {
            return;
        }
        boolean showAbility;
        int abilityColor;
        boolean noAbilityTargets;
        // Only a plague, EMP or UV ability with at least one target cell shows an ability range;
        // any other ability type shows none.
        switch (game.command.getAbilityType()) {
            case ABILITY_DELIVER_PLAGUE:
                abilityColor = COLOR_PLAGUE;
                noAbilityTargets = board.abilityCells.isEmpty();
                showAbility = !noAbilityTargets;
                break;
            case ABILITY_EMP:
                abilityColor = COLOR_EMP;
                noAbilityTargets = board.abilityCells.isEmpty();
                showAbility = !noAbilityTargets;
                break;
            case ABILITY_UV:
                abilityColor = COLOR_UV;
                noAbilityTargets = board.abilityCells.isEmpty();
                showAbility = !noAbilityTargets;
                break;
            default:
                showAbility = false;
                abilityColor = 0;
                break;
        }
        int savedColor = g.getColor();
        Game ownerGame = game;
        // Ranges are shown only for units allied with the current team.
        if (ownerGame.isAllied(unit, ownerGame.getCurrentTeam())) {
            NinePatchSprite fill = getSheet().getFrameAt(3);
            int moveAreaColor = COLOR_MOVE_AREA;
            // With an ability shown, the move and attack colours drop to alpha 160 so the ability
            // range stands out.
            int moveColor = showAbility ? ColorUtil.withAlpha(160, moveAreaColor) : moveAreaColor;
            int attackColor;
            if (showAbility) {
                attackColor = ColorUtil.withAlpha(160, COLOR_ATTACK_AREA);
            } else {
                attackColor = COLOR_ATTACK_AREA;
            }
            // On Mars the border alpha rises by 64: 128 becomes 192, or 224 with the ability
            // shown. The fills force alpha 64, so only the borders change.
            int rangeColor = board.map.getTerrain() == Terrain.MARS
                    ? ColorUtil.withAlpha(ColorUtil.getAlpha(attackColor) + 64, attackColor) : attackColor;
            // Uses the attack range when the board has one, otherwise the attackable cells.
            PooledList<HexPosition> targets = board.attackRangeCells.isEmpty() ? board.attackCells : board.attackRangeCells;
            // 7168 is the sum of the 1024, 2048 and 4096 flags set by TileFlagsVisitor, so move
            // fills leave out cells that are in attack range or attackable on either layer.
            drawRangeFill(g, selected, board.moveCells, 7168, fill, ColorUtil.withAlpha(64, moveColor));
            drawRangeFill(g, selected, targets, 0, fill, ColorUtil.withAlpha(64, rangeColor));
            if (showAbility) {
                // 7424 adds the move flag 256 to 7168, so the ability fill also leaves out move
                // cells.
                drawRangeFill(g, selected, board.abilityCells, 7424, fill, ColorUtil.withAlpha(96, abilityColor));
            }
            // Borders come after all the fills so that no fill covers them.
            drawRangeBorders(g, selected, board.moveCells, 7168, moveColor);
            drawRangeBorders(g, selected, targets, 0, rangeColor);
            if (showAbility) {
                drawRangeBorders(g, selected, board.abilityCells, 7168, abilityColor);
            }
        }
        g.setColor(savedColor);
    }

    /**
     * The fade's integer value goes into the alpha byte, so a fade of 128 draws the highlighted
     * cells at alpha 128 in ownerHighlightColor. HexPosition.NONE as origin leaves out no cell as
     * the origin.
     */
    private void drawOwnerHighlight(Graphics g) {
        NinePatchSprite fill = getSheet().getFrameAt(3);
        drawRangeFill(g, HexPosition.NONE, game.board.highlightedCells, 7168, fill, ownerHighlightFade.getIntValue() << 24 | ownerHighlightColor);
    }

    /**
     * Maps the two character codes to icons 18 and 19 of the icon sheet, so those characters in
     * text are drawn as icons.
     */
    private void addIcons(MarkupFont... fonts) {
        IntMap<Drawable2> icons = new IntMap<>(16);
        icons.put(10335, app.iconSheet.getIcon(18));
        icons.put(10336, app.iconSheet.getIcon(19));
        for (MarkupFont font : fonts) {
            font.setIcons(icons);
        }
    }

    /**
     * Only capturable, owned tiles get a label: owner 0 shows as "P-1". The text is outlined by
     * four copies in colour 0 at diagonal offsets of 3, as in drawCoordinates.
     */
    private void drawOwnerLabel(Graphics g, Tile tile, float x, float y) {
        if (tile.type.canCapture && tile.isOwned()) {
            textBuilder.reset();
            textBuilder.appendText("P-" + (tile.owner + 1));
            int cellSize = game.cellSize;
            float centerX = x + cellSize / 2;
            MarkupFont font = app.baseFont;
            int color = font.getColor();
            float textY = (cellSize - font.getLineHeight()) / 2.0F + y;
            font.setColor(0);
            StringBuilder text = textBuilder.buffer;
            float left = centerX - 3.0F;
            float top = textY - 3.0F;
            font.drawText(g, text, left, top, 1);
            float right = centerX + 3.0F;
            font.drawText(g, textBuilder.buffer, right, top, 1);
            float bottom = 3.0F + textY;
            font.drawText(g, textBuilder.buffer, left, bottom, 1);
            font.drawText(g, textBuilder.buffer, right, bottom, 1);
            font.setColor(color);
            font.drawText(g, textBuilder.buffer, centerX, textY, 1);
        }
    }

    /**
     * An idle ground unit resting on frame 0 is held there whenever |random| % 25 is 4 or more, 21
     * of the 25 outcomes, so its idle loop starts at scattered times. Air and aquatic units and
     * units in other states always advance. With animate off, the update gets 0 ms.
     */
    private void updateUnitAnimation(WarUnit unit) {
        if (unit.getState() == UnitType.AnimationState.IDLE) {
            UnitType.Domain movement = unit.type.domain;
            if (movement != UnitType.Domain.AIR && movement != UnitType.Domain.AQUATIC && unit.getAnimation(game) != null
                    && unit.getAnimation(game).getFrame() == 0
                    && Math.abs(GameRandom.shared.next()) % 25 > 3) {
                return;
            }
        }
        AnimPlayer animation = unit.getAnimation(game);
        if (animation != null) {
            animation.update(animate ? CalneNixCanvas.gamePlayMsElapsed : 0);
        }
    }

    /**
     * For every heavy terrain tile, stores in the tile's variant the edge mask computed from its
     * neighbours; drawUnitLayer later receives that variant.
     */
    private void updateTerrainVariants() {
        BattleSettings map = game.board.map;
        for (int row = 0; row < map.getMapCount(); row++) {
            for (int column = 0; column < map.getSlotCount(); column++) {
                TileType terrain = map.getMapAt(column, row);
                if (terrain.isHeavy()) {
                    HexPosition cell = HexPosition.of(column, row);
                    map.tileAt(column, row).variant = terrain.computeEdgeMask(map, cell);
                }
            }
        }
    }

    private void drawEndGamePanel(Graphics g) {
        // The panel is built once and kept. Until it exists, nothing is drawn unless the game is
        // over or the local player has won.
        if (endGamePanel == null) {
            GamePlayer player = game.getLocalPlayer();
            if (!game.isGameOver() && !player.hasWon()) {
                return;
            }
            Team team = game.getTeamAt(player.teamPos);
            UnitRace race = UnitRace.values()[player.getRaceIndex()];
            if (player.hasWon() && game.isSpectating() && game.hasTeams()) {
                Team slot = game.getTeamAt(player.teamPos);
                // With no team in that slot, no panel is built and the check is repeated on the
                // next frame.
                if (slot == null) {
                    return;
                }
                team = slot;
            }
            endGamePanel = new EndGamePanel(game, team, race);
        }
        // The panel is drawn only while an InGameScene is current, centred horizontally at one
        // third of the screen height.
        if (SceneManager.getCurrentSceneStatic() instanceof InGameScene) {
            endGamePanel.draw(g, SceneManager.getWidth() / 2.0F, SceneManager.getHeight() / 3.0F);
        }
    }

    private void drawDamagePreview(Graphics g, float leftX, float rightX, float y, WarUnit attacker, WarUnit defender, MarkupFont attackFont,
            MarkupFont counterFont, boolean targetSide, boolean showBoth, boolean showOdds) {
        // Needs two distinct units, and an attacker that is not on the top layer unless it is
        // loaded.
        if (attacker != null && defender != null && attacker != defender && (!attacker.getCell().isTopLayer() || attacker.isLoaded())) {
            // A selected unit that can move and attack is simulated from the cell it would move
            // to; otherwise from where it stands.
            HexPosition from = game.unitSelected && attacker.type.canMoveAndAttack() ? findAttackPosition(attacker, defender) : attacker.position;
            Command result = game.simulateAttack(attacker, from, defender, defender.position);
            int damage;
            if (targetSide) {
                damage = result.attackDamage;
            } else {
                damage = result.counterDamage;
            }
            boolean shown = true;
            int counterShown;
            // The counter damage, on the attacker, is shown only for the non-target side and only
            // when positive, either as odds or as a single number at leftX.
            if (!targetSide && damage > 0) {
                if (showOdds) {
                    drawDamageOdds(g, counterFont, leftX, y, attacker, result, false);
                } else {
                    counterFont.drawNumber(g, -damage, 1, leftX, y, 16);
                }
                counterShown = 1;
            } else {
                counterShown = 0;
            }
            int attackDamage = result.attackDamage;
            int attackShown;
            if (attackDamage > 0) {
                // A plain preview puts the attack damage at the right edge; with showBoth or
                // showOdds it appears at leftX, and only on the target side.
                if (!showBoth && !showOdds) {
                    attackFont.drawNumber(g, -attackDamage, 1, rightX - 5.0F, y, 24);
                    attackShown = 1;
                } else {
                    if (targetSide) {
                        if (showOdds) {
                            drawDamageOdds(g, attackFont, leftX, y, defender, result, true);
                        } else {
                            attackFont.drawNumber(g, -attackDamage, 1, leftX, y, 16);
                        }
                    }
                    attackShown = 0;
                }
            } else {
                attackShown = 0;
            }
            // damagePreviewed is true only when the counter damage or the right-edge attack number
            // was drawn; drawUnitIcons then leaves out the promoted icon, which would overlap it.
            defender.damagePreviewed = counterShown == 0 && attackShown == 0 ? false : shown;
        }
    }

    /**
     * Maps an action type to one of the colour constants above, and gives -1 for any type not
     * listed.
     */
    public static int getCommandColor(ActionType type) {
        switch (type) {
            case MOVE:
                return COLOR_MOVE;
            case TELEPORT:
                return COLOR_TELEPORT;
            case BUILD:
                return COLOR_BUILD;
            case TRANSFORM:
                return COLOR_TRANSFORM;
            case ATTACK:
                return COLOR_ATTACK;
            case ABILITY_DELIVER_PLAGUE:
                return COLOR_PLAGUE;
            case ABILITY_DETONATE_EMP:
                return COLOR_EMP;
            case ABILITY_DETONATE_UV:
                return COLOR_UV;
            default:
                return -1;
        }
    }

    private void drawUnitsAt(Graphics g, Tile tile, float x, float y) {
        // The bottom unit is drawn first, so a top unit on the same cell covers it.
        WarUnit bottom = game.getBottomUnitAt(tile.position);
        if (bottom != null) {
            drawUnitForPass(bottom, g, game.cellSize, tile, x, y);
        }
        WarUnit top = game.getUnitAt(tile.position);
        if (top != null) {
            if (bottom != null) {
                Game currentGame = game;
                // In stacked view, when the selection is the under layer of this cell, the top
                // unit is raised by the stack offset. Flag 512 tells the icons and hit points to
                // shift as well; TileFlagsVisitor clears it again next frame.
                if (currentGame.stackedView) {
                    HexPosition selected = currentGame.selectedUnitCoord;
                    if (selected.under && selected.matches(tile)) {
                        tile.addFlag(512);
                        y -= (float) getStackOffset();
                    }
                }
            }
            drawUnitForPass(top, g, game.cellSize, tile, x, y);
        }
    }

    /**
     * Four cases give three values: revealed gives 16777215, or 8421504 with flag 64; unrevealed
     * gives 8421504, or 5263440 with flag 64. The alpha is set to 255 in each case.
     */
    public int getTileColor(Tile tile) {
        boolean revealed = game.visibility.isSpectatorVisibleOnTile(tile);
        int dimmed = 8421504;
        int color;
        if (!revealed) {
            color = 8421504;
        } else {
            color = 16777215;
        }
        return ColorUtil.withAlpha(255, tile.hasFlag(64) ? color == 8421504 ? 5263440 : dimmed : color);
    }

    protected void drawBasesAndUnits(Graphics g) {
        // Each player is selected in turn and their bases and units drawn, so later players paint
        // over earlier ones.
        for (GamePlayer player : game.players) {
            game.selectPlayer(player.playerNumber);
            drawPlayerBases(g, player);
            drawPlayerUnits(g, player);
        }
    }

    protected void drawPlayerUnits(Graphics g, GamePlayer player) {
        PooledList units = game.getUnits();
        short playerId = player.playerNumber;
        for (int i = 0; i < units.size(); i++) {
            WarUnit unit = (WarUnit) units.get(i);
            if (unit.owner == playerId) {
                HexPosition position = unit.position;
                // Units whose position is on the under layer are not drawn here.
                if (!position.under) {
                    Tile tile = game.board.getTile(position);
                    game.toScreen(tile.position, screenPoint);
                    Vector22 point = screenPoint;
                    float x = point.x;
                    float y = point.y;
                    boolean mirrored = unit.mirrored;
                    // A mirrored unit is drawn from the cell's right edge with flag 2, as in
                    // drawUnitSprite.
                    if (mirrored) {
                        x += (float) game.cellSize;
                    }
                    int flags = mirrored ? 2 : 0;
                    AnimPlayer animation = unit.getAnimation(game);
                    if (animation != null) {
                        animation.draw(g, x, y, flags);
                    }
                }
            }
        }
    }

    /**
     * True for a tile seen in an earlier frame, when the logged player has flag 256.
     */
    public boolean isRevealedToPlayer(Tile tile) {
        return tile.seen && canvas.loggedPlayer.hasFlag(256L);
    }

    /**
     * Negative deltas use the negative font, positive ones the positive font, and zero the base
     * delta font.
     */
    public MarkupFont getDeltaFont(short delta) {
        return delta < 0 ? deltaNegativeFont : delta > 0 ? deltaPositiveFont : deltaFont;
    }

    public boolean isRevealedUnit(WarUnit unit) {
        // While any replay mode is active, no unit is revealed; otherwise only hidden units are,
        // and only when the logged player has flag 256.
        ReplayController.ReplayMode mode = game.replay.mode;
        ReplayController.ReplayMode off = ReplayController.ReplayMode.OFF;
        boolean revealed = false;
        if (mode != off) {
            return false;
        }
        return unit.hidden && canvas.loggedPlayer.hasFlag(256L) ? true : revealed;
    }

    /**
     * Created on first use and reused, so its queued overlays and colour cache persist between
     * frames.
     */
    public TerrainPainter getTerrainPainter() {
        if (terrainPainter == null) {
            terrainPainter = new TerrainPainter();
        }
        return terrainPainter;
    }

    public void dispose() {
        // Frees the star overlay and the vignette texture, and clears initialized so a later
        // initialize rebuilds everything; since vignetteSprite is nulled, a simulation gets a new
        // vignette then.
        if (initialized) {
            StarEffect overlay = simulationOverlay;
            if (overlay != null) {
                overlay.dispose();
            }
            if (vignetteSprite != null) {
                vignetteSprite.getTexture().dispose();
                vignetteSprite = null;
            }
            initialized = false;
            dirty = true;
        }
    }

    /**
     * Icons and rings (forSprite false) draw at alpha 160 for a unit on the under layer. A dimmed
     * tile gives 8421504, a selected sprite 12632256, and a visible or unrevealed unit 16777215;
     * an invisible but revealed unit keeps 8421504.
     */
    protected int getUnitColor(WarUnit unit, Tile tile, boolean forSprite) {
        int alpha = !forSprite && unit.getCell().under ? 160 : 255;
        boolean dimmed = tile.hasFlag(64);
        int color = 8421504;
        if (!dimmed) {
            if (forSprite && unit.isSelected()) {
                color = 12632256;
            } else if (unit.isVisible() || !isRevealedUnit(unit)) {
                color = 16777215;
            }
        }
        return ColorUtil.withAlpha(alpha, color);
    }

    public void update(UnitRegistry units, PooledList<HexPosition> cells) {
        // A still board lets no time pass for its animations.
        int gamePlayMsElapsed = animate ? CalneNixCanvas.gamePlayMsElapsed : 0;
        for (int i = 0; i < units.size(); i++) {
            WarUnit unit = units.get(i);
            // A unit animates when it is visible and either no cells were passed or its cell is
            // highlighted; while the command is anything other than MOVE, every unit animates.
            if (unit.isVisible() && (cells.isEmpty() || game.board.isHighlighted(unit.position)) || game.command.type != Command.Type.MOVE) {
                updateUnitAnimation(unit);
            }
        }
        updatePulse();
        for (AnimPlayer ring : selectionRings) {
            if (ring != null) {
                ring.update(gamePlayMsElapsed);
                // Rings are looped by hand: once finished, they are rewound to their first frame.
                if (ring.isFinished()) {
                    ring.restart();
                }
            }
        }
        ownerHighlightFade.update(gamePlayMsElapsed);
        cursorBlink.update(gamePlayMsElapsed);
        // When the blink stops, it restarts the other way: after ending at 0 it runs 0 to 255,
        // otherwise 255 to 0, for 500 ms each way.
        if (!cursorBlink.isRunning()) {
            int rising;
            if (cursorBlink.getEndValue() == 0.0F) {
                rising = 1;
            } else {
                rising = 0;
            }
            cursorBlink.start(rising != 0 ? 0.0 : 255.0, rising != 0 ? 255.0 : 0.0, 500);
        }
        unitResources.baseRenderer.update(gamePlayMsElapsed);
        resources.layer3.update(gamePlayMsElapsed);
        resources.layer1.update(gamePlayMsElapsed);
        resources.layer2.update(gamePlayMsElapsed);
        resources.layer0.update(gamePlayMsElapsed);
        // layer5 advances only when no cells were passed.
        if (cells.size() == 0) {
            resources.layer5.update(gamePlayMsElapsed);
        }
        resources.layer9.update(gamePlayMsElapsed);
        ReplayController replay = game.replay;
        // A paused replay keeps its time still.
        if (!replay.paused) {
            replay.update(gamePlayMsElapsed);
        }
        // Only simulations created the vignette tween and star overlay in initialize, so they are
        // updated only then.
        if (game.simulation) {
            vignetteFade.update(gamePlayMsElapsed);
            simulationOverlay.refresh();
        }
        for (SplashEffect effect : SplashEffect.pool) {
            if (effect != null) {
                effect.updatePosition();
            }
        }
        dirty = false;
    }

    /** The delta font for a signed value: positive, negative or unchanged. */
    public MarkupFont fontFor(short value) {
        return value > 0 ? deltaPositiveFont : value < 0 ? deltaNegativeFont : deltaFont;
    }

    /** Drops the route and cursor drawn for the input so far, after the board changed under them. */
    public void flushInput() {
        route = null;
        selectionCursorPending = false;
        dirty = true;
    }

    /** Also clears the owner highlight. */
    public void reset() {
        flushInput();
        highlightedOwner = -1;
        highlightedTeam = -1;
        ownerHighlightFade.setValue(0);
    }

    /**
     * Clears the highlight set, then adds the positions of visible units owned by the player and
     * of those allied with the team. A unit matching both conditions is added twice.
     * highlightedOwner and highlightedTeam are not changed here.
     */
    public void highlightOwnerUnits(int playerId, byte team) {
        Game currentGame = game;
        currentGame.board.highlightedCells.clear();
        for (WarUnit unit : game.getUnits().items()) {
            if (unit.isVisible()) {
                if (unit.owner == playerId) {
                    game.board.highlightedCells.add(unit.position);
                }
                if (game.isAllied(unit, team)) {
                    game.board.highlightedCells.add(unit.position);
                }
            }
        }
    }

    /**
     * Hover is shown only on the local player's turn, with control, no running replay, nothing
     * busy and no command in progress.
     */
    public boolean canShowHover() {
        return game.isMyTurn() && game.hasControl() && !game.replay.isRunning() && !game.isBusy() && game.command.type == Command.Type.NONE;
    }

    public void initialize() {
        initialize(false);
    }

    /**
     * Runs once unless forced; a forced call rebuilds the frames, fonts and cursor tween. Also
     * marks the renderer dirty.
     */
    public void initialize(boolean force) {
        if (!initialized || force) {
            initialized = true;
            dirty = true;
            BattleSettings map = game.board.map;
            terrainFrames = map.getTerrain().getSecondaryAnimation().getSprites();
            overlayFrames = map.getTerrain().getAnimation().getSprites();
            resources.getEffects().getAnimSet();
            game.prepare();
            // A game's own board starts from fresh pointers; a board drawn inside another screen (a map's
            // preview) leaves that screen's pointers alone, so a held press is not moved to 0,0 under its scroll view.
            if (game.renderingMode == Game.RenderingMode.FULL) PointerInput.initPointers();
            loadFonts();
            // Created without a range; the first update finds it stopped and starts the first
            // blink.
            cursorBlink = new Tween("alphaBlinkingCursor");
            // Assigns each hex direction its edge sprite frame in the sheet, 4 to 9, which
            // drawRangeBorders draws; the frames are set on the shared enum constants.
            HexPosition.Direction.TOP_LEFT.frame = 6;
            HexPosition.Direction.LEFT.frame = 4;
            HexPosition.Direction.BOTTOM_LEFT.frame = 8;
            HexPosition.Direction.TOP_RIGHT.frame = 7;
            HexPosition.Direction.RIGHT.frame = 5;
            HexPosition.Direction.BOTTOM_RIGHT.frame = 9;
            // The vignette is loaded from fx/vignette.png only for simulations, and only if none
            // exists; its fade runs 0 to 255 over 1500 ms.
            if (game.simulation && vignetteSprite == null) {
                FileHandle handle = Gdx.files.internal("fx");
                Sprite sprite = vignetteSprite = new Sprite(new Texture(handle.child("vignette.png")));
                vignetteImage = new TextureImage(sprite.getTexture());
                (vignetteFade = new Tween("simulationVignetting")).start(0.0, 255.0, 1500);
                (simulationOverlay = new StarEffect(game)).refresh();
            }
        }
    }

    public void drawStunIcon(Graphics g, float x, float y, int color) {
        resources.layer0.drawWithState(g, x, y, 0, color);
    }

    /**
     * Draws the layer3 marker at each marked cell visible to the spectator; fogged cells are
     * skipped.
     */
    protected void drawMarkedCells(Graphics g) {
        for (int i = 0; i < game.board.markedCells.size(); i++) {
            HexPosition cell = game.board.markedCells.get(i);
            if (game.visibility.isSpectatorVisibleAt(cell)) {
                game.toScreen(cell, screenPoint);
                AnimPlayer marker = resources.layer3;
                Vector22 point = screenPoint;
                marker.drawContent(g, point.x, point.y, 0);
            }
        }
    }

    /**
     * For each effect position on the board, the effect chain of the other layer is drawn first
     * and then the chain of the cell itself, each followed through getListener until null. Cells
     * with no tile are skipped.
     */
    public void drawReplayEffects(Graphics g) {
        PooledList<ActionAnimator> effectCells = game.replay.getEffects();
        for (int i = 0; i < effectCells.size(); i++) {
            HexPosition cell = effectCells.get(i).position();
            Tile tile = game.board.getTile(cell);
            if (tile != null) {
                game.toScreen(cell, screenPoint);
                for (ActionAnimator effect = game.replay.getEffectAt(cell.getOtherLayer()); effect != null; effect = (ActionAnimator) effect.getListener()) {
                    Vector22 point = screenPoint;
                    effect.drawUnit(g, tile, point.x, point.y);
                }
                for (ActionAnimator effect = game.replay.getEffectAt(cell); effect != null; effect = (ActionAnimator) effect.getListener()) {
                    Vector22 point = screenPoint;
                    effect.drawUnit(g, tile, point.x, point.y);
                }
            }
        }
    }

    /**
     * Hook for subclasses, called in pass 0 after drawTileOverlay; it draws nothing here.
     */
    protected void drawTileExtras(Graphics g, Tile tile, float x, float y) {}

    protected void drawBase(Graphics g, Tile tile, float x, float y, int color) {
        unitResources.baseRenderer.draw(game, g, tile, x, y, color);
    }

    /**
     * Capturable tiles show their base when the spectator sees them or the player has seen them
     * before; a tile only remembered is drawn in 8421504. Drawing sets tile.seen, so from then on
     * it shows up in isRevealedToPlayer.
     */
    protected void drawTileOverlay(Graphics g, Tile tile, float x, float y) {
        int color = ColorUtil.withAlpha(255, tile.hasFlag(64) ? 8421504 : 16777215);
        if (tile.type.canCapture) {
            boolean revealed = game.visibility.isSpectatorVisibleOnTile(tile);
            if (revealed || isRevealedToPlayer(tile)) {
                if (!revealed) {
                    color = ColorUtil.withAlpha(255, 8421504);
                }
                drawBase(g, tile, x, y, color);
                tile.seen = true;
            }
        }
        // A type 9 tile under the cursor, visible and unoccupied, also gets the layer2 sprite.
        if (tile.type.typeId == 9 && tile.isAt(game.cursor) && game.visibility.isSpectatorVisibleOnTile(tile) && !game.isOccupied(tile.position)) {
            resources.layer2.drawWithState(g, x, y, 0, color);
        }
    }

    protected void drawPlayerBases(Graphics g, GamePlayer player) {
        short playerId = player.playerNumber;
        for (Tile tile : game.bases.tiles) {
            if (tile.owner == playerId) {
                game.toScreen(tile.position, screenPoint);
                // Tiles of type 8 use the flag animation and the others the base animation, both
                // in the player's colour.
                AnimPlayer base = tile.type.typeId == 8 ? unitResources.baseRenderer.getFlagAnimation(player.getColorIndex())
                        : unitResources.baseRenderer.getBaseAnimation(player.getColorIndex());
                Vector22 point = screenPoint;
                base.draw(g, point.x, point.y, 0);
            }
        }
    }

    protected void drawAllBases(Graphics g) {
        for (GamePlayer player : game.players) {
            game.selectPlayer(player.playerNumber);
            drawPlayerBases(g, player);
        }
    }

    public void draw(Graphics g) {
        // Draws nothing until the game is ready and initialize has run.
        if (game.ready && initialized) {
            AnimPlayer[] rings = selectionRings;
            int pass = 0;
            // The four rings are created on the first draw, when the sheet is surely loaded.
            if (rings[0] == null) {
                rings[0] = new AnimPlayer(getSheet(), 10);
                selectionRings[1] = new AnimPlayer(getSheet(), 11);
                selectionRings[2] = new AnimPlayer(getSheet(), 12);
                selectionRings[3] = new AnimPlayer(getSheet(), 13);
            }
            float clipX = g.getClipX();
            float clipY = g.getClipY();
            float clipWidth = g.getClipWidth();
            float clipHeight = g.getClipHeight();
            BoardOffset offset = game.offset;
            // The translate below uses this offset, so the whole board shifts into the window.
            if (game.renderingMode == Game.RenderingMode.EMBEDDED) {
                // An embedded board, such as a map's preview, draws in its window only.
                offset.set(game.window.xProperty.getFloat(), game.window.yProperty.getFloat());
                g.setClip(offset.x, offset.y, game.window.widthProperty.getFloat(), game.window.heightProperty.getFloat());
            }
            g.translate(offset.x, offset.y);
            BattleSettings map = game.getMap();
            // Terrain variants are recomputed only when a custom-grid map replaces the last one.
            if (map.hasCustomGrid() && lastMap != map) {
                lastMap = map;
                updateTerrainVariants();
            }
            if (game.getZoom() != 1.0F) {
                g.setUniformScale(game.getZoom());
            }
            if (backgroundEnabled) {
                drawBackground(g);
            }
            // Both flags are recomputed during this draw, so values left from the last frame must
            // not count.
            selectionCursorPending = false;
            targetMarked = false;
            // Tile flags must be set before the terrain, because terrain tile colours read flag
            // 64, and before all the later visitors.
            forEachVisibleTile(g, new TileFlagsVisitor());
            drawTerrain(g);
            if (visible) {
                if (GameConfig.editorMode) {
                    game.refreshEditorUnits();
                }
                game.refreshUnits();
                if (fastDraw) {
                    drawBasesAndUnits(g);
                } else {
                    // With highlights off, neither the owner highlight nor the action ranges are
                    // drawn.
                    if (!showHighlights) {
                    } else if (ownerHighlightFade.getValue() > 0.0F) {
                        drawOwnerHighlight(g);
                    } else {
                        drawActionRanges(g);
                    }
                    drawMarkedCells(g);
                    // pass 0 draws ground units and overlays, pass 1 units in combat on top
                    for (; pass < 2; pass++) {
                        // A new UnitVisitor is built for each pass; its constructor recomputes
                        // every unit's selectable flag and clears damagePreviewed.
                        passIndex = pass;
                        forEachVisibleTile(g, new UnitVisitor(showOverlay));
                    }
                    if (showDecorations) try {
                        BoardEffects.begin(g, game.scrollX.getTarget(), game.scrollY.getTarget(), 1.0F, 160.0F, true);
                        for (SplashEffect effect : SplashEffect.pool) {
                            effect.draw(g);
                        }
                        BoardEffects.end(g);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (showOverlay && game.replay.mode.isActive()) {
                        drawTargetCursor(g, game.cursor);
                    }
                    if (showOverlay) {
                        // Hit points run before icons, so damagePreviewed is set when
                        // drawUnitIcons decides on the promoted icon.
                        forEachVisibleTile(g, new HitPointVisitor());
                    }
                    forEachVisibleTile(g, new IconVisitor());
                    if (showCoordinates) {
                        forEachVisibleTile(g, new CoordinateVisitor());
                    }
                    // Owner labels show only in preview display with view-only mode and no replay.
                    if (game.displayMode.equals(Game.DisplayMode.PREVIEW) && game.getViewMode().equals(BattleSettings.TurnModeValue.VIEW_ONLY)
                            && game.replay.mode.equals(ReplayController.ReplayMode.OFF)) {
                        forEachVisibleTile(g, new OwnerLabelVisitor());
                    }
                    if (showDecorations) {
                        drawReplayEffects(g);
                    }
                    if (showOverlay && showControls) {
                        // Waypoints are drawn only on the local player's turn; the selection
                        // cursor only when pass 0 asked for it and outside editor mode.
                        if (game.isMyTurn()) {
                            new WaypointPainter().draw(g);
                        }
                        if (selectionCursorPending && !GameConfig.editorMode) {
                            new SelectionCursorPainter().draw(g);
                        }
                    }
                }
                // The route is drawn regardless of showOverlay, and in the same board space as the
                // units.
                if (route != null) {
                    forEachVisibleTile(g, new RouteVisitor(route));
                }
            } else if (GameConfig.editorMode && !fastDraw) {
                drawAllBases(g);
            }
            // Zoom and translation are undone before the end-game panel, which is laid out in
            // screen space.
            if (game.getZoom() != 1.0F) {
                g.setUniformScale(1.0F);
            }
            g.translate(-offset.x, -offset.y);
            if (game.isFinished() && game.replay.isComplete()) {
                drawEndGamePanel(g);
            }
            // The caller's clip is restored after the embedded window's clip, and the vignette is
            // stretched over the whole clip area at the fade's alpha.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (game.simulation) {
                int alpha = g.getAlpha();
                g.setAlpha(vignetteFade.getIntValue());
                TextureImage image = vignetteImage;
                g.drawRegion(image, 0.0F, 0.0F, image.getWidth(), vignetteImage.getHeight(), 0, 0.0F, 0.0F, g.getClipWidth(), g.getClipHeight(), 0);
                g.setAlpha(alpha);
            }
        }
    }

    /**
     * Draws the sheet's frame 3 scaled by the given factors. The graphics colour is changed only
     * when it differs and then restored.
     */
    protected void drawScaledCursor(Graphics g, float x, float y, int color, float scaleX, float scaleY) {
        BoxFrame frame = getSheet().getFrame(3);
        int savedColor = g.getColor();
        if (savedColor != color) {
            g.setColor(color);
        }
        frame.getAnimSet().draw(g, frame.getAbsFrameIndex(), x, y, 0, color, scaleX, scaleY);
        if (savedColor != color) {
            g.setColor(savedColor);
        }
    }

    /** The Spine overlay of a sheet type; the plain board has none and gives null. */
    public SpineAnimPlayer getOverlay(OverlayCache.SheetType type, boolean restart, boolean loop) {
        return null;
    }

    /** The effects sheet that the board's markers and effect sprites come from. */
    public GobSet getSpriteBatch() {
        return resources.getEffects();
    }

    /**
     * Hook for subclasses; false means no custom tile was drawn.
     */
    public boolean drawCustomTile(Graphics g, Tile tile, float x, float y) {
        return false;
    }

    public void drawTileDecoration(Graphics g, Tile tile, float x, float y) {}

    /**
     * Hook for subclasses; false means no custom overlay was drawn.
     */
    public boolean drawCustomOverlay(Graphics g, Tile tile, float x, float y) {
        return false;
    }

    public void onUnitChanged(int index, WarUnit unit) {}

    /**
     * x and y are divided by the scale because the graphics is scaled, so the overlay lands at the
     * same screen point; the previous x scale is restored as a uniform scale afterwards.
     */
    public void drawTerrainOverlay(Graphics g, Tile tile, float scale, int alpha, float x, float y) {
        int tint = game.board.map.getTerrain().flags;
        float savedScale = g.getScaleX();
        g.setUniformScale(scale);
        tile.type.drawUnitLayer(g, x / scale, y / scale, overlayFrames, tile.color, tint, tile.variant);
        g.setUniformScale(savedScale);
    }

    /**
     * Sets the sprite zoom level, saves the colour, empties the overlay queue, draws every visible
     * tile, then draws the queued overlays over all the tiles so neighbours cannot cover them, and
     * restores the colour.
     */
    protected void drawTerrain(Graphics g) {
        getTerrainPainter().updateZoom(g);
        getTerrainPainter().saveColor(g);
        getTerrainPainter().clear();
        forEachVisibleTile(g, getTerrainPainter());
        getTerrainPainter().drawOverlays(g);
        getTerrainPainter().restoreColor(g);
    }

    public void clearMarkedCells() {
        game.board.markedCells.clear();
    }

    public void drawUnitForPass(WarUnit unit, Graphics g, int cellSize, Tile tile, float x, float y) {
        // A unit on a cell that the fog hides from the viewer is not drawn either.
        if ((!unit.isVisible() || !game.visibility.isSpectatorVisibleAt(unit.position)) && !isRevealedUnit(unit)) {
            return;
        }
        int fighting;
        if (!unit.getState().equals(UnitType.AnimationState.ATTACKING) && !unit.getState().equals(UnitType.AnimationState.DEFENDING)) {
            fighting = 0;
        } else {
            fighting = 1;
        }
        // Pass 1 draws only fighting units that are not on the top layer; pass 0 draws every other
        // unit. Example: a bottom-layer unit that is attacking is skipped in pass 0 and drawn in
        // pass 1, over the neighbours drawn earlier.
        if (passIndex > 0 && (unit.position.isTopLayer() || fighting == 0)) {
            return;
        }
        if (passIndex == 0 && unit.position.isBottomLayer() && fighting != 0) {
            return;
        }
        drawUnit(unit, g, cellSize, tile, x, y);
    }

    public HexPosition getHoverCell() {
        // An emulator always gets null; otherwise, when hover is allowed, the hover cell is used,
        // or the hover unit's cell when there is no hover cell.
        boolean touchMode = !GameApplication.isEmulator();
        HexPosition cell = null;
        if (!touchMode) {
            return null;
        }
        if (canShowHover()) {
            SelectionState selection = game.selection;
            cell = selection.hoverCell;
            if (cell == null) {
                WarUnit unit = selection.hoverUnit;
                if (unit != null) {
                    cell = unit.position;
                }
            }
        }
        return cell;
    }

    public void drawUnitIcons(WarUnit unit, Graphics g, Tile tile, float x, float y) {
        if (!unit.isVisible()) {
            return;
        }
        // Follows the raised top unit from drawUnitsAt when its tile carries flag 512.
        if (!unit.getCell().under && tile.hasFlag(512)) {
            y -= (float) getStackOffset();
        }
        int color = getUnitColor(unit, tile, false);
        byte stackSize = unit.getVeteranLevel();
        // Veteran marks: level 2 passes 1 and higher levels pass 2.
        if (stackSize > 1) {
            drawStackCount(g, x, y, stackSize > 2 ? 2 : 1, color);
        }
        if (unit.isStunned()) {
            drawStunIcon(g, x, y, color);
        }
        // The promoted icon gives way to a drawn damage preview.
        if (unit.promoted && !unit.damagePreviewed) {
            resources.layer1.drawWithState(g, x, y, 0, color);
        }
        // Without unit outlines, selectable units get frame 18 when they still have all their
        // action points and frame 19 otherwise.
        if (!canvas.settings.outlineActiveUnits && unit.selectable) {
            int frame = unit.remainingActions == unit.type.getMaxActionPoints() ? 18 : 19;
            getSheet().getFrameAt(frame).drawWithState(g, x, y, 0, color);
        }
        if (tile.type.typeId == 9 && !GameConfig.editorMode) {
            resources.layer2.drawWithState(g, x, y, 0, color);
        }
    }

    /**
     * -1 for a cell with no tile.
     */
    public int getCursorColor(HexPosition cell) {
        Tile tile = game.board.getTile(cell);
        return tile != null ? getTileCursorColor(tile) : -1;
    }

    public void drawHitPoints(WarUnit unit, boolean allied, Graphics g, Tile tile, float x, float y, boolean neutral, boolean showDamage,
            boolean targeted, boolean detailed, WarUnit attacker, boolean swapSides) {
        WarUnit self = unit;
        // Draws only when the display mode shows hit points, the game is ready and the unit is
        // visible, has visible hit points and is drawn.
        if (game.displayMode.showsHitPoints() && game.ready && unit.isVisible() && unit.hitPointsVisible && unit.isDrawn(game)) {
            HexPosition cell = unit.getCell();
            float top = !cell.under && tile.hasFlag(512) ? y - getStackOffset() : y;
            float textX = x + 2.0F;
            Game currentGame = game;
            float textY = currentGame.cellSize * 0.5F + top;
            MarkupFont font;
            // Units neither under the cursor, targeted nor detailed use the plain font, or the
            // neutral one for non-allied units a spectator sees. The fonts come from
            // game.uiInput's renderer.
            if (!currentGame.cursor.sameCell(cell) && !targeted && !detailed) {
                BoardRenderer renderer = game.uiInput;
                font = neutral ? renderer.neutralHitPointFont : renderer.hitPointFont;
            } else {
                BoardRenderer renderer = game.uiInput;
                if (allied) {
                    font = renderer.allyHitPointFont;
                } else {
                    font = renderer.enemyHitPointFont;
                }
            }
            float rightX = x + game.cellSize - 4.0F;
            int savedColor = font.getColor();
            if (tile.hasFlag(64)) {
                // Dimmed tiles halve every RGB channel and drop the alpha byte: 0xFF8844 becomes
                // 0x7F4422. The font colour is put back at the end.
                font.setColor(savedColor >> 1 & 0x7f7f7f);
            }
            font.drawNumber(g, unit.health, 1, textX, textY, 16);
            if (showDamage) {
                // The damage text starts 2 units after the health number.
                float damageX = 2.0F + (textX + font.getNumberWidth(unit.health, 1));
                BoardRenderer renderer = game.uiInput;
                MarkupFont otherFont = allied ? renderer.enemyHitPointFont : renderer.allyHitPointFont;
                boolean single;
                // single is true when there is exactly one attack cell, or when an attacker is
                // given with swapSides.
                if (game.board.attackCells.size() != 1 && (attacker == null || !swapSides)) {
                    single = false;
                } else {
                    single = true;
                }
                // The other unit is the given attacker or the unit on the only attack cell. When
                // it is missing or differs from this unit, the sides swap, so this unit is drawn
                // as the attacker.
                if (!targeted && single) {
                    WarUnit other;
                    if (attacker != null) {
                        other = attacker;
                    } else {
                        Game targetGame = game;
                        other = targetGame.getUnitAt(targetGame.board.attackCells.get(0));
                    }
                    if (other == null || !other.equals(unit)) {
                        swapSides = true;
                    }
                    drawDamagePreview(g, damageX, rightX, textY, swapSides ? self : other, swapSides ? other : self,
                            swapSides ? font : otherFont, swapSides ? otherFont : font, swapSides, single, detailed);
                } else {
                    // Otherwise the preview shows the given attacker, or the unit at the cursor
                    // (falling back to the cursor's other layer), attacking this unit.
                    WarUnit other;
                    if (attacker != null) {
                        other = attacker;
                    } else {
                        Game cursorGame = game;
                        other = cursorGame.getUnitAt(cursorGame.cursor);
                    }
                    if (other == null) {
                        Game cursorGame = game;
                        other = cursorGame.getUnitAt(cursorGame.cursor.getOtherLayer());
                    }
                    drawDamagePreview(g, damageX, rightX, textY, other, unit, otherFont, font, false, single, detailed);
                }
            }
            if (tile.hasFlag(64)) {
                font.setColor(savedColor);
            }
        }
    }

    /**
     * The combat target always gets COLOR_TARGET. Otherwise a visible cell is hostile when it
     * holds a non-allied unit, or is empty and owned outside the current team; fogged cells count
     * as friendly.
     */
    public int getTileCursorColor(Tile tile) {
        WarUnit unit = game.getUnitAt(tile.position);
        boolean visibleCell = game.visibility.isSpectatorVisibleAt(tile.position);
        boolean hostile = false;
        if (visibleCell) {
            if (unit != null) {
                Game currentGame = game;
                hostile = !currentGame.isAllied(unit, currentGame.getCurrentTeam());
            } else if (tile.isOwned()) {
                Game currentGame = game;
                if (!tile.isOwnedBy(currentGame, currentGame.getCurrentTeam())) {
                    hostile = true;
                }
            }
        }
        if (tile.position.equals(game.combat.getTarget())) {
            return COLOR_TARGET;
        }
        return hostile ? COLOR_ATTACK : COLOR_FRIENDLY;
    }

    public void drawUnit(WarUnit unit, Graphics g, int cellSize, Tile tile, float x, float y) {
        drawUnitSprite(unit, g, getUnitColor(unit, tile, true), game.getZoom(), cellSize, tile, x, y);
    }

    /**
     * Hook for subclasses; the plain board has no effects and gives null.
     */
    public BoardEffects createBoardEffects(MenuItem item, boolean first, boolean second) {
        return null;
    }

    public void drawUnitSprite(WarUnit unit, Graphics g, int color, float zoom, int cellSize, Tile tile, float x, float y) {
        float savedScale = g.getScaleX();
        g.setUniformScale(zoom);
        HexPosition position = unit.position;
        Game currentGame = game;
        boolean allied = currentGame.isAllied(unit, currentGame.getCurrentTeam());
        float drawX;
        if (unit.mirrored) {
            drawX = x + cellSize;
        } else {
            drawX = x;
        }
        // A tile with any of the attack flags (1024, 2048 or 4096) always gets an outline.
        boolean inRange = tile.hasFlag(7168);
        int outline;
        if (!inRange) {
            if (canvas.settings.outlineActiveUnits && unit.selectable) {
                Game actionGame = game;
                // With outlines enabled, a selectable unit is outlined in TAKE_ACTION mode when
                // the game is not locked or the unit is under the cursor, and its tile is not
                // dimmed.
                if (actionGame.viewMode == BattleSettings.TurnModeValue.TAKE_ACTION && (!actionGame.isLocked() || position.equals(game.cursor)) && !tile.hasFlag(64)) {
                    outline = 1;
                } else {
                    outline = 0;
                }
            } else {
                outline = 0;
            }
        } else {
            outline = 1;
        }
        game.prepareUnit(unit.type, unit.owner);
        int flags;
        if (unit.mirrored) {
            flags = 2;
        } else {
            flags = 0;
        }
        AnimPlayer animation = unit.getAnimation(game);
        if (outline != 0 && animation != null) {
            // The outline alpha pulses with the blink for in-range tiles while a unit is selected:
            // blink 0 gives 96, and blink 159 or more gives 255. Otherwise it is 255, with
            // separate RGBs for allied and enemy units, multiplied by the sprite colour.
            int outlineColor = ColorUtil.multiply(color,
                    ColorUtil.withAlpha(inRange && game.unitSelected ? Math.max(96, Math.min(cursorBlink.getIntValue() + 96, 255)) : 255, allied ? 6356816 : 16719888));
            if (outlineAnimation == null) {
                outlineAnimation = new AnimPlayer();
            }
            // The outline player copies the unit's set, clip and frame, clamped to the last frame,
            // and is stopped so it stays on that frame.
            outlineAnimation.setAnimSet(animation.getAnimSet());
            outlineAnimation.setAnimIndex(animation.getAnimIndex());
            outlineAnimation.setFrame(Math.min(animation.getAnimFrameCount() - 1, animation.getFrame()));
            outlineAnimation.stop();
            // Drawn with the outline shader, the frame leaves only the ring around its opaque
            // pixels, in the outline colour; the unit's own shader is put back for the unit.
            Animation unitSet = animation.getAnimSet();
            ShaderProgram unitShader = unitSet.shader;
            unitSet.shader = canvas.getCachedShader(ShaderType.OUTLINE);
            outlineAnimation.drawWithState(g, drawX, y, flags, outlineColor);
            unitSet.shader = unitShader;
        }
        if (animation != null) {
            animation.drawWithState(g, drawX, y, flags, color);
        }
        if (unit.isSelected()) {
            int ringColor = getUnitColor(unit, tile, false);
            AnimPlayer[] rings = selectionRings;
            // The ring is drawn at the unmirrored x, in the icon colour from getUnitColor.
            rings[unit.index % rings.length].drawWithState(g, x, y, 0, ringColor);
        }
        g.setUniformScale(savedScale);
    }

    public Animation getSheet() {
        return resources.getEffects().getAnimSet();
    }

    /**
     * Hook for subclasses, called by IconVisitor after each tile's icons; it draws nothing here.
     */
    public void drawTileForeground(Graphics g, Tile tile, float x, float y) {}

    /** Draws terrain tiles and collects the overlays drawn after all tiles. */
    public class TerrainPainter implements CellVisitor {
        /**
         * Parallel to overlayTiles: the tile at index i was drawn at positions 2i and 2i+1.
         */
        private FloatArray overlayPositions;
        private List<Tile> overlayTiles;
        private int zoomOffset;
        /**
         * Graphics colour saved by saveColor and put back by restoreColor.
         */
        private int savedColor;
        /**
         * Last colour set on the graphics, so runs of equal colour skip setColor.
         */
        protected int currentColor;

        private void queueOverlay(Tile tile, float x, float y) {
            // The queue lists are allocated on the first overlay and reused.
            if (overlayTiles == null) {
                overlayTiles = new ArrayList<>(8);
                overlayPositions = new FloatArray(16);
            }
            overlayTiles.add(tile);
            overlayPositions.add(x);
            overlayPositions.add(y);
        }

        /**
         * Each halving of the scale moves zoomOffset one zoomStep further: scale 0.2 falls in the
         * 0.25 band and gives 2*zoomStep; anything above 0.5 gives 0.
         */
        private void updateZoomLevel(float scale) {
            if (scale <= 0.015625F) {
                zoomOffset = Terrain.zoomStep * 6;
            } else if (scale <= 0.03125F) {
                zoomOffset = Terrain.zoomStep * 5;
            } else if (scale <= 0.0625F) {
                zoomOffset = Terrain.zoomStep * 4;
            } else if (scale <= 0.125F) {
                zoomOffset = Terrain.zoomStep * 3;
            } else if (scale <= 0.25F) {
                zoomOffset = Terrain.zoomStep * 2;
            } else if (scale <= 0.5F) {
                zoomOffset = Terrain.zoomStep;
            } else {
                zoomOffset = 0;
            }
        }

        public void collectOverlay(TileType terrain, Tile tile, float x, float y) {
            if (terrain.showsIcon) {
                // Type 2 tiles are queued only in FLAG defeat mode and when unowned, with bit
                // 0x2000 added to their variant; any other type with showsIcon is always queued.
                if (terrain.typeId == 2) {
                    if (game.board.map.defeatMode == DefeatMode.FLAG && !tile.isOwned()) {
                        tile.variant |= 0x2000;
                        queueOverlay(tile, x, y);
                    }
                } else {
                    queueOverlay(tile, x, y);
                }
            }
        }

        /**
         * Does nothing before the first overlay was queued.
         */
        void clear() {
            List<Tile> tiles = overlayTiles;
            if (tiles == null) {
                return;
            }
            tiles.clear();
            overlayPositions.clear();
        }

        protected void updateZoom(Graphics g) {
            // The graphics scale is converted to logical units before choosing the zoom level.
            updateZoomLevel(g.getScaleX() / canvas.getPhysicalToLogicalScaleFactor());
        }

        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            drawTile(g, tile, 1.0F, 255, x, y);
        }

        public void drawTile(Graphics g, Tile tile, float scale, int alpha, float x, float y) {
            BoardRenderer renderer = BoardRenderer.this;
            // fastDraw keeps the colour the tile got in an earlier frame.
            if (!renderer.fastDraw) {
                tile.color = renderer.getTileColor(tile);
            }
            TileType terrain = tile.type;
            int current = currentColor;
            int color = tile.color;
            if (current != color) {
                currentColor = color;
                g.setColor(color);
            }
            // zoomOffset picks the sprite for the current zoom band, further along terrainFrames.
            Gob frame = BoardRenderer.this.terrainFrames[terrain.spriteIndex + zoomOffset];
            float height;
            float width = height = scale * 160.0F;
            // Tiles are drawn as squares of 160 times the scale.
            frame.drawScaled(g, x, y, 0, height, width);
            collectOverlay(terrain, tile, x, y);
        }

        /**
         * Sets the zoom band from this scale before drawing, so the following tiles keep that band
         * until the next updateZoom.
         */
        public void drawTileScaled(Graphics g, Tile tile, float scale, int alpha, float x, float y) {
            updateZoomLevel(scale);
            drawTile(g, tile, scale, alpha, x, y);
        }

        void drawOverlays(Graphics g) {
            if (overlayTiles == null) {
                return;
            }
            int tint = game.board.map.getTerrain().flags;
            int index = 0;
            int position = 0;
            while (index < overlayTiles.size()) {
                Tile tile = overlayTiles.get(index);
                float x = overlayPositions.get(position);
                float y = overlayPositions.get(position + 1);
                tile.type.drawUnitLayer(g, x, y, BoardRenderer.this.overlayFrames, tile.color, tint, tile.variant);
                index++;
                position += 2;
            }
        }

        public void restoreColor(Graphics g) {
            g.setColor(savedColor);
        }

        public void saveColor(Graphics g) {
            // Also primes currentColor, so a first tile of the same colour skips setColor.
            currentColor = savedColor = g.getColor();
        }
    }

    /** Sets the per-tile range and dimming flags for the current frame. */
    private class TileFlagsVisitor implements CellVisitor {
        /**
         * Computed once per construction, and draw builds a new visitor every frame.
         */
        private final boolean dimOutsideMoves = BoardRenderer.this.shouldDimOutsideMoves();
        private final boolean cursorUnitAllied;
        private final boolean showBonus;

        public TileFlagsVisitor() {
            Game currentGame = game;
            cursorUnitAllied = currentGame.isAllied(currentGame.board.getUnitAt(currentGame.cursor), game.getCurrentTeam());
            Game settingsGame;
            boolean show;
            // Bonus labels are shown only when enabled in the settings, with no command, replay or
            // unit selection in progress.
            if (canvas.settings.showTerrainBonus && (settingsGame = game).command.type == Command.Type.NONE && !settingsGame.replay.mode.isActive()
                    && !game.replay.isRunning() && !game.unitSelected) {
                show = true;
            } else {
                show = false;
            }
            showBonus = show;
        }

        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            // Flags from the last frame, such as the stack flag 512, are dropped here.
            tile.clearFlags();
            GameBoard board = game.board;
            if (board.attackRangeCells.contains(tile.position)) {
                tile.addFlag(1024);
            }
            if (board.moveCells.contains(tile.position)) {
                tile.addFlag(256);
            }
            boolean attackable = board.attackCells.contains(tile.position);
            boolean attackableOtherLayer = board.attackCells.contains(tile.position.getOtherLayer());
            int inAttackRange = !attackable && !attackableOtherLayer ? 0 : 1;
            if (attackable) {
                tile.addFlag(2048);
            }
            if (attackableOtherLayer) {
                tile.addFlag(4096);
            }
            // Tiles outside the moves are dimmed (64); move cells get 128 for bonus labels unless
            // coordinates are shown. Cells attackable on either layer stay bright.
            if (dimOutsideMoves && inAttackRange == 0) {
                if (board.moveCells.contains(tile.position)) {
                    if (showBonus && !BoardRenderer.this.showCoordinates) {
                        tile.addFlag(128);
                    }
                } else {
                    tile.addFlag(64);
                    // With the cursor on an allied unit, attack-range tiles stay bright; since
                    // this branch excludes 2048 and 4096, only 1024 can match.
                    if (cursorUnitAllied && tile.hasFlag(7168)) {
                        tile.removeFlag(64);
                    }
                }
            }
        }
    }

    private class UnitVisitor implements CellVisitor {
        private final boolean showCursors;

        public UnitVisitor(boolean showCursors) {
            PooledList units = game.getUnits();
            GamePlayer activePlayer = game.getActivePlayer();
            for (int i = 0; i < units.size(); i++) {
                WarUnit unit = (WarUnit) units.get(i);
                unit.damagePreviewed = false;
                boolean selectable;
                // Selectable means: visible, the game playing, active, owned by the player in
                // turn, able to act, and either a full replay or that player is the active one and
                // not waiting.
                if (unit.isVisible() && game.state == Game.GameState.PLAYING && unit.isActive()) {
                    short owner = unit.owner;
                    Game currentGame = game;
                    short currentPlayer = currentGame.positionInTurn;
                    if (owner == currentPlayer && (currentGame.replay.mode == ReplayController.ReplayMode.FULL_REPLAY
                            || activePlayer.playerNumber == currentPlayer && !currentGame.isWaiting()) && unit.canAct()) {
                        selectable = true;
                    } else {
                        selectable = false;
                    }
                } else {
                    selectable = false;
                }
                unit.selectable = selectable;
            }
            this.showCursors = showCursors;
        }

        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            BoardRenderer renderer = BoardRenderer.this;
            if (renderer.passIndex == 0) {
                renderer.drawTileOverlay(g, tile, x, y);
                BoardRenderer.this.drawTileExtras(g, tile, x, y);
                if (showCursors) {
                    Game currentGame = game;
                    // The preview cell gets three cursors at scales 1, 1.5 and 2, each in its own
                    // colour.
                    if (currentGame.previewActive && tile.position.sameCell(currentGame.previewCell)) {
                        BoardRenderer.this.drawCursor(g, x, y, -65281);
                        BoardRenderer.this.drawScaledCursor(g, x, y, 1358889215, 1.5F, 1.5F);
                        BoardRenderer.this.drawScaledCursor(g, x, y, 822018303, 2.0F, 2.0F);
                    } else if (tile.position.sameCell(game.cursor)) {
                        BoardRenderer.this.drawSelectionCursor(g, tile, x, y);
                    }
                }
            }
            // Units are drawn in both passes; drawUnitForPass decides which units each pass keeps.
            BoardRenderer.this.drawUnitsAt(g, tile, x, y);
        }
    }

    /** Draws hit points, damage previews and terrain bonus labels. */
    private class HitPointVisitor implements CellVisitor {
        /**
         * Label caches keyed by bonus value; the visitor is rebuilt every frame, so they last one
         * hit point pass.
         */
        private IntMap<String> attackLabels = new IntMap<>(64);
        private IntMap<String> defenseLabels = new IntMap<>(64);
        /**
         * Current team captured when the visitor is built, at the start of the hit point pass.
         */
        private final byte team = game.getCurrentTeam();

        public HitPointVisitor() {}

        private void drawCentered(Graphics g, String text, float x, float y) {
            Game currentGame = game;
            MarkupFont font = currentGame.uiInput.hitPointFont;
            int cellSize = currentGame.cellSize;
            font.drawString(g, text, x + cellSize / 2, y + (cellSize / 2 - font.getLineHeight() / 2.0F), 1);
        }

        public String formatAttackBonus(short bonus) {
            return textBuilder.reset().append('\u250e').appendWide(getDeltaFont(bonus).getColor()).appendChar('\u285f')
                    .appendText(app.formatNumber(bonus)).toString();
        }

        /**
         * Types without attack bonuses count as 0; a zero bonus gives null, so no label.
         */
        public String getAttackLabel(Tile tile, UnitType type) {
            UnitStats stat = tile.type.statFor(type);
            short bonus;
            if (type.hasAttackBonus()) {
                bonus = stat.attackBonus;
            } else {
                bonus = 0;
            }
            String label;
            if (bonus != 0) {
                label = attackLabels.get(bonus);
                if (label == null) {
                    label = formatAttackBonus(bonus);
                    attackLabels.put(bonus, label);
                }
            } else {
                label = null;
            }
            return label;
        }

        /**
         * Same layout as the attack label, with the other registered icon code and the defence
         * bonus; zero gives null.
         */
        public String getDefenseLabel(Tile tile, UnitType type) {
            short bonus = tile.type.statFor(type).defenseBonus;
            String label;
            if (bonus != 0) {
                label = defenseLabels.get(bonus);
                if (label == null) {
                    label = textBuilder.reset().append('\u250e').appendWide(getDeltaFont(bonus).getColor()).appendChar('\u2860')
                            .appendText(app.formatNumber(bonus)).toString();
                    defenseLabels.put(bonus, label);
                }
            } else {
                label = null;
            }
            return label;
        }

        /**
         * Returns true only when the hit points were drawn, which shifts the top unit's text.
         */
        public boolean drawUnitHitPoints(Graphics g, Tile tile, float x, float y, WarUnit unit, boolean bottom, int offsetY) {
            if (unit == null || !game.visibility.isSpectatorVisibleAt(unit.position)) {
                return false;
            }
            if (unit.hidden) {
                game.visibility.isSpectatorVisibleOnTile(tile);
            }
            boolean allied = game.isAllied(unit, team);
            // Under-layer units count as targeted through flag 4096, others through flag 2048.
            boolean targeted = unit.position.under ? tile.hasFlag(4096) : tile.hasFlag(2048);
            boolean highlighted;
            // Also highlighted: the selected unit's own tile when there is exactly one attack
            // cell, and the cursor tile while a unit is selected.
            if (!targeted && (game.board.attackCells.size() != 1 || !game.selectedUnitCoord.matches(tile))) {
                Game currentGame = game;
                if (!currentGame.unitSelected || !currentGame.cursor.matches(tile)) {
                    highlighted = false;
                } else {
                    highlighted = true;
                }
            } else {
                highlighted = true;
            }
            if (highlighted) {
                BoardRenderer.this.targetMarked = true;
            }
            unit.refresh();
            UnitType.Domain movement = UnitType.Domain.GROUND_LIGHT;
            if (unit.isDrawn(game)) {
                BoardRenderer renderer = BoardRenderer.this;
                // Non-allied units are neutral for a spectator. The last argument is true when the
                // unit's cell is not an attack cell.
                renderer.drawHitPoints(unit, allied, g, tile, x, y + offsetY, renderer.game.isSpectating() && !allied, highlighted, targeted, false,
                        null, !game.board.attackCells.contains(unit.position));
                return true;
            }
            return false;
        }

        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            WarUnit bottom = game.getBottomUnitAt(tile.position);
            // The bottom unit's text sits 14 lower; the top unit's moves 14 up when the bottom one
            // was drawn.
            boolean bottomDrawn = drawUnitHitPoints(g, tile, x, y, bottom, true, 14);
            WarUnit top = game.getUnitAt(tile.position);
            short gain = 0;
            drawUnitHitPoints(g, tile, x, y, top, false, bottomDrawn ? -14 : 0);
            // Bonus labels are drawn only on cells without a top unit, and only for a selected
            // unit that is not on the top layer or when the cell has no bottom unit.
            if (top == null) {
                Game currentGame = game;
                WarUnit selected = currentGame.getUnitAt(currentGame.selectedUnitCoord);
                if (selected != null && (!selected.getCell().isTopLayer() || bottom == null)) {
                    // The gain is computed only for players with that flag, when the selected unit
                    // could attack the occupied target and the path to this cell passes the
                    // target.
                    if (canvas.loggedPlayer.hasFlag(2199023255552L)) {
                        Game targetGame = game;
                        if (targetGame.isOccupied(targetGame.combat.getTarget()) && selected.canAttack(game)) {
                            HexPosition position = selected.position;
                            Game attackGame = game;
                            if (selected.canAttackFrom(position, attackGame, attackGame.getUnitAt(attackGame.combat.getTarget()), game.combat.getTarget())) {
                                PooledList<HexPosition> path = game.board.findPath(selected, tile.position);
                                if (path.contains(game.combat.getTarget())) {
                                    Combat combat = game.combat;
                                    gain = combat.getGain(tile.position, combat.getTarget());
                                }
                                PooledList.free(path);
                            }
                        }
                    }
                    // Labels go on cells flagged 128 and on the selected unit's own cell.
                    if (tile.hasFlag(128) || tile.position.equals(selected.getCell())) {
                        String attackLabel = getAttackLabel(tile, selected.type);
                        String defenseLabel = getDefenseLabel(tile, selected.type);
                        // A gain is appended to the attack label, or becomes the label, in a fixed
                        // colour; setting targetBonusShown makes forEachVisibleTile draw a cursor
                        // on the target.
                        if (gain > 0) {
                            if (attackLabel == null) {
                                attackLabel = textBuilder.reset().append('\u250e').appendWide(16776960).appendChar('\u285f')
                                        .appendText(app.formatNumber(gain)).toString();
                            } else {
                                attackLabel = attackLabel + textBuilder.reset().append('\u250e').appendWide(16776960).appendText(" +")
                                        .appendInt(gain).toString();
                            }
                            BoardRenderer.this.targetBonusShown = true;
                        }
                        // With both labels, the attack label goes half a line up and the defence
                        // label half a line down.
                        if (attackLabel != null && defenseLabel != null) {
                            MarkupFont font = game.uiInput.hitPointFont;
                            drawCentered(g, attackLabel, x, y - font.getLineHeight() / 2.0F);
                            drawCentered(g, defenseLabel, x, font.getLineHeight() / 2.0F + y);
                        } else if (attackLabel != null || defenseLabel != null) {
                            drawCentered(g, attackLabel != null ? attackLabel : defenseLabel, x, y);
                        }
                    }
                }
            }
        }
    }

    private class IconVisitor implements CellVisitor {
        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            // Bottom unit icons come first, so the top unit's icons cover them.
            WarUnit bottom = game.getBottomUnitAt(tile.position);
            if (bottom != null) {
                BoardRenderer.this.drawUnitIcons(bottom, g, tile, x, y);
            }
            WarUnit top = game.getUnitAt(tile.position);
            if (top != null) {
                BoardRenderer.this.drawUnitIcons(top, g, tile, x, y);
            }
            BoardRenderer.this.drawTileForeground(g, tile, x, y);
        }
    }

    private class CoordinateVisitor implements CellVisitor {
        /**
         * Computed once per construction: coordinates show in debug mode, or when nothing is busy,
         * no replay is active and no unit is selected.
         */
        private final boolean enabled = BoardRenderer.this.showCoordinates
                && (SceneManager.debugMode || !game.command.isBusy() && !game.replay.mode.isActive() && !game.replay.isRunning() && !game.unitSelected);

        public CoordinateVisitor() {}

        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            if (enabled) {
                BoardRenderer.this.drawCoordinates(g, tile, x, y);
            }
        }
    }

    private class OwnerLabelVisitor implements CellVisitor {
        public OwnerLabelVisitor() {}

        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            BoardRenderer.this.drawOwnerLabel(g, tile, x, y);
        }
    }

    private class WaypointPainter {
        public void draw(Graphics g) {
            // Null cells are skipped; marked points are drawn through the 80/80 shift, and the
            // hover cell comes last.
            for (HexPosition cell : game.selection.getMarkedCells()) {
                if (cell != null) {
                    BoardRenderer.this.drawWaypoint(g, cell);
                }
            }
            for (Vector22 point : game.selection.getMarkedPoints()) {
                BoardRenderer.this.drawWaypointAt(g, point.x, point.y);
            }
            HexPosition hover = BoardRenderer.this.getHoverCell();
            if (hover != null) {
                BoardRenderer.this.drawWaypoint(g, hover);
            }
        }
    }

    private class SelectionCursorPainter {
        public void draw(Graphics g) {
            Game currentGame = game;
            HexPosition cursor = currentGame.cursor;
            // The selection sprite is drawn only in TAKE_ACTION mode, in colour -1.
            if (currentGame.getViewMode() == BattleSettings.TurnModeValue.TAKE_ACTION) {
                BoardRenderer renderer = BoardRenderer.this;
                renderer.game.toScreen(cursor, renderer.screenPoint);
                Drawable2 selection = BoardRenderer.this.resources.layer9;
                Vector22 point = BoardRenderer.this.screenPoint;
                selection.drawWithState(g, point.x, point.y, 0, -1);
            }
        }
    }

    private class RouteVisitor extends Widget implements CellVisitor {
        private final PathRoute route;

        public RouteVisitor(PathRoute route) {
            this.route = route;
        }

        @Override
        public void visit(Graphics g, Tile tile, float x, float y) {
            // Only cells on the route are drawn; the first and last cells are told apart by
            // identity and get their own colours.
            ArrayList<HexPosition> cells = route.cells;
            if (cells.contains(tile.position)) {
                HexPosition first = cells.get(0);
                HexPosition last = cells.get(cells.size() - 1);
                HexPosition position = tile.position;
                int color = first == position ? -16711936 : last == position ? -256 : -65281;
                BoardRenderer.this.drawCursor(g, x, y, color);
                BoardRenderer.this.drawCoordinates(g, tile, x, y);
                // passIndex keeps the value left by the last unit pass, 1 once both passes have
                // run, so the route's unit is drawn under that pass's rules.
                if (first == tile.position) {
                    BoardRenderer renderer = BoardRenderer.this;
                    renderer.drawUnitForPass(route.unit, g, renderer.game.cellSize, tile, x, y);
                }
            }
        }
    }
}
