/*
 * A hex-grid editor widget that draws a map's terrain, bases, units and optional cell coordinates,
 * and turns pointer gestures into painting with the current brush. handleEvent maps each pointer
 * point to a cell with screenToCell. A press paints unless the cell already holds what the brush
 * paints, and a drag paints each newly entered cell. A release in the press cell with no drag
 * erases a cell that was already painted. With symmetry on, every paint or erase is repeated on
 * the mirrored cells for the other players. Tile size, zoom and widget size derive from the map's
 * theme and largeTiles, and must be refreshed when either changes.
 */
package calnenix.maps.editor.sprite;

import anim.AnimPlayer;
import anim.ColorUtil;
import anim.Gob;
import anim.MarkupFont;
import anim.NinePatchSprite;
import anim.Vector22;

import app.animation.BoardRenderer;
import app.asset.AssetCache;
import app.config.GameConfig;
import app.battle.DefeatMode;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType.UnitKind;
import app.editor.triggers.Listener;
import app.listener.PointerHandler;
import app.layout.SizeRule;
import app.level2.TileType;
import app.maps.GameMap;
import app.maps.MapSlotStore;
import app.maps.Terrain;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.seats.TextBuilder;
import app.ui3.UiFactory;

import game.scene.SceneManager;

import ui.widget.Widget;

import calnenix.game.ui.Toast;
import calnenix.maps.editor.scene.trigger.EditInitialUnitDialogScene;
import app.editor.Placement;

public class MapEditorView extends Widget implements PointerHandler {

    public static final int CURSOR_COLOR = BoardRenderer.COLOR_FRIENDLY;
    /**
     * When set, handleEvent repeats each paint or erase on the mirrored cells through
     * paintSymmetric.
     */
    private boolean symmetry;
    /**
     * Makes setTileType show its new-tiles toast at most once for this view.
     */
    private boolean warnedNewTiles;
    private Listener selectionListener;
    private DoneCallback doneListener;
    protected boolean showUnits;
    protected GameMap map;
    /**
     * On-screen pixel width of a cell, taken from the theme. screenToCell and updateSize use it,
     * while drawing works in 160-pixel cells scaled by zoom.
     */
    private int tileSize;
    /**
     * Always tileSize / 160, so drawing in 160-pixel cells gives tileSize pixels on screen; a
     * tileSize of 80 gives 0.5.
     */
    protected float zoom;
    protected final Vector22 tmpPoint = new Vector22();
    /**
     * Cell of the last press or painted drag, or (-1, -1) between gestures. The release cell is
     * compared with it to tell a click from a drag.
     */
    protected final Vector22 lastPointerPos = new Vector22(-1, -1);
    private int playerIndex = 0;
    private EditorBrush brush = EditorBrush.tileBrush(1);
    protected boolean showCursor = false;
    protected HexPosition hoverCell = HexPosition.NONE;
    /**
     * Set on press when the cell already holds what the brush paints. A click without a drag then
     * erases the cell on release instead of painting it.
     */
    private boolean brushValid = false;
    private boolean dragged = false;
    private boolean largeTiles = true;
    private boolean healthVisible = true;
    private final MapSlotStore mapProvider;
    /**
     * Template for new units: paintUnitType takes health and veterancy from it, and the unit panel
     * retypes and clears it.
     */
    protected Placement pendingUnit;
    private MarkupFont hitpointFont;
    private TextBuilder textBuffer;

    public MapEditorView(MapSlotStore mapProvider) {
        super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
        this.mapProvider = mapProvider;
        addPointerHandler(this);
        setMap(new GameMap());
        // updateTileSize reads the map's theme, so setMap must run first.
        updateTileSize();

        pendingUnit = new Placement(UnitKind.UNIT1, 0, hoverCell);
        hitpointFont = AssetCache.getCachedAtlas("fonts/unit_hitpoint_normal_white.rsc");
        textBuffer = new TextBuilder();
    }

    /**
     * Removes the placement that map.getTile(col, row, true) returns. paintCell clears this layer
     * when it paints a tile other than 2 or 8.
     */
    private void enableCell(int col, int row) {
        map.removeTile(col, row, true);
    }

    /**
     * Removes the placement that map.getTile(col, row, false) returns, the layer openUnitDialog
     * edits.
     */
    private void disableCell(int col, int row) {
        map.removeTile(col, row, false);
    }

    /**
     * The base brush, the owner's flag, first forces a tile that can carry it: typeId 7, 10, 11
     * and 12 become 8, 2 and 8 are kept, and anything else, including an empty cell, becomes 2.
     */
    private void paintUnitType(int col, int row, int new_type) {
        final UnitKind brush_type = UnitKind.fromOrdinal(new_type);
        TileType layerType = map.getMapAt(col, row);

        if (brush_type == UnitKind.BASE) {
            if (layerType != TileType.empty) {
                switch (layerType.typeId) {
                    case 7:
                    case 10:
                    case 11:
                    case 12:
                        setTileType(col, row, (byte) 8);
                        break;
                    case 1:
                        setTileType(col, row, (byte) 2);
                        break;
                    case 8:
                        break;
                    case 2:
                        break;
                    default:
                        setTileType(col, row, (byte) 2);
                }
            } else {
                setTileType(col, row, (byte) 2);
            }
        }

        // A unit changes the terrain only when the current tile is empty or can't hold the current
        // player's version of the kind. It then becomes typeId 7 when the kind's race matches the
        // player's race, and 1 otherwise.
        if (brush_type != UnitKind.BASE) {
            final UnitRace race = map.raceLocks.locks[playerIndex].race;
            final app.battle.UnitType unitType = app.battle.UnitType.of(race, (short) brush_type.ordinal());

            if (!(layerType != TileType.empty && layerType.isAvailableFor(unitType))) {
                setTileType(col, row, (byte) (brush_type.race != race ? 1 : 7));
            }
        }
        // Placed after the terrain so the placement sits on a tile that can carry it.
        map.setTile(brush_type, playerIndex, col, row, pendingUnit.health, pendingUnit.veterancy);
    }

    private void paintCell(int col, int row, int new_id) {
        // Negative ids are commands. -1 removes both layers and then falls through to store -1 as
        // the tile. -7 reports the cell to the selection listener and -8 opens the unit dialog;
        // both of these leave the map unchanged.
        if (new_id == -1) {
            enableCell(col, row);
            disableCell(col, row);
        } else if (new_id == -7) {
            if (selectionListener != null) {
                selectionListener.accept(HexPosition.of(col, row));
            }
            return;
        } else if (new_id == -8) {
            openUnitDialog(col, row);
            return;
        }

        // Only typeIds 2 and 8 can keep what is on the true layer, so painting any other terrain
        // removes it.
        if (map.getTile(col, row, true) != null
                && new_id != 2 && new_id != 8) {
            enableCell(col, row);
        }

        // disable after put terrain
        Placement cellUnit = map.getTile(col, row, false);
        // A unit stays only if the new terrain is available for its kind in the current player's
        // race, not its owner's.
        if (cellUnit != null) {
            final TileType newTerrain = TileType.forId(new_id);
            if (!newTerrain.isAvailableFor(app.battle.UnitType.of(map.raceLocks.locks[playerIndex].race, (short) cellUnit.type.ordinal()))) {
                disableCell(col, row);
            }
        }

        setTileType(col, row, (byte) new_id);
    }

    private void paintAt(int col, int row) {
        if (brush.isTileBrush()) {
            paintCell(col, row, brush.index);
        } else {
            // Of the negative unit brushes only -1 acts, clearing both layers; the others paint
            // nothing.
            if (brush.index < 0) {
                if (brush.index == -1) {
                    enableCell(col, row);
                    disableCell(col, row);
                }
            } else {
                paintUnitType(col, row, brush.index);
            }
        }

        // The cursor follows the last painted cell.
        hoverCell = HexPosition.of(col, row);
    }

    /** Takes off what the brush paints: a base's flag (tile 1 back), a unit, or a tile. */
    private void eraseAt(int col, int row) {
        if (brush.isValidUnit()) {
            if (UnitKind.fromOrdinal(brush.index) == UnitKind.BASE) {
                enableCell(col, row);
                paintCell(col, row, 1);
            } else {
                disableCell(col, row);
            }
        } else {
            // A tile brush erases through paintCell's -1 command.
            paintCell(col, row, -1);
        }
    }

    private void paintOrErase(int col, int row, boolean erase) {
        if (erase) {
            eraseAt(col, row);
        } else {
            paintAt(col, row);
        }
    }

    /**
     * Paints, or with erase clears, only the mirrored cells, each for the next player in turn; the
     * touched cell itself is done by handleEvent. With 10 columns and 8 rows, (2, 3) mirrors to
     * (7, 4) for 2 players. Other player counts get no mirrors.
     */
    private void paintSymmetric(PointerInputEvent event, boolean erase) {
        // Points past the screen's right or bottom edge produce no mirrors.
        if (event.x > SceneManager.getScreenWidth() || event.y > SceneManager.getScreenHeight()) {
            return;
        }

        screenToCell(event.x, event.y, tmpPoint);
        final int col = (int) tmpPoint.x;
        final int row = (int) tmpPoint.y;
        final int playerCount = map.getMaxPlayers();
        // playerIndex is switched so that paintOrErase gives each mirror to the next player, and
        // is restored afterwards.
        final int player = playerIndex;

        if (playerCount == 2) {
            playerIndex = (player + 1) % playerCount;
            paintOrErase(map.getSlotCount() - 1 - col, (map.getMapCount() - 1 - row), erase);
        } else if (playerCount == 4) {
            playerIndex = (player + 1) % playerCount;
            paintOrErase(map.getSlotCount() - 1 - col, row, erase);

            playerIndex = (playerIndex + 1) % playerCount;
            paintOrErase(col, (map.getMapCount() - 1 - row), erase);

            playerIndex = (playerIndex + 1) % playerCount;
            paintOrErase(map.getSlotCount() - 1 - col, (map.getMapCount() - 1 - row), erase);
        }

        playerIndex = player;
    }

    private void openUnitDialog(int col, int row) {
        // The dialog opens only when the cell holds a unit on the false layer.
        final Placement unit = map.getTile(col, row, false);
        if (unit != null)
            EditInitialUnitDialogScene.show(unit, map);
    }

    private TileType tileAt(int col, int row) {
        return map.getMapAt(col, row);
    }

    private boolean hasUnitAt(int col, int row) {
        return map.getTile(col, row, true) != null;
    }

    /**
     * Draws the cell's coordinates centred in the cell. Four black copies offset 3 pixels
     * diagonally form an outline, then the text is drawn on top in the font's own colour. The font
     * colour and the graphics paint are put back afterwards.
     */
    protected void drawOutlinedText(Graphics g, HexPosition pos, float destX, float destY, int cellSize) {
        textBuffer.reset();
        pos.appendTo(textBuffer.buffer, true);
        final float midx = destX + cellSize / 2;

        final MarkupFont font = UiFactory.getInstance2().fontLight;
        final int prevColor = font.getColor();
        final float y = destY + (cellSize - font.getLineHeight()) / 2.0F;
        final int prevPaint = g.getPaintARGB();
        g.setPaintARGB(ColorUtil.applyAlpha(200, font.getColor()));
        font.setColor(0x000000);
        font.drawBuilder(g, textBuffer.buffer, midx - 3, y - 3, 1);
        font.drawBuilder(g, textBuffer.buffer, midx + 3, y - 3, 1);
        font.drawBuilder(g, textBuffer.buffer, midx - 3, y + 3, 1);
        font.drawBuilder(g, textBuffer.buffer, midx + 3, y + 3, 1);
        font.setColor(prevColor);
        font.drawBuilder(g, textBuffer.buffer, midx, y, 1);
        g.setPaintARGB(prevPaint);
    }

    /**
     * Level 1 draws anim 0 and higher levels draw anim 1; below 1 nothing is drawn. drawUnits
     * passes veterancy - 1, so veterancy 2 gives anim 0 and 3 or more gives anim 1.
     */
    protected void drawUnitIndicator(Graphics g, float destX, float destY, int level, int stateIndex) {
        if (level >= 1) {
            int offset = level == 1 ? 0 : 1;
            final NinePatchSprite sprite = UiFactory.getInstance2().guiSheet.getAnim(offset);
            sprite.drawWithState(g, destX, destY, 0, stateIndex);
        }
    }

    protected void drawCursor(Graphics g, int cellSize) {
        cellToScreen(hoverCell.column, hoverCell.row, tmpPoint, cellSize);
        final NinePatchSprite cursor = UiFactory.getInstance2().guiSheet.getAnim(3);

        // The paint is changed only when it differs from the cursor colour, and is restored the
        // same way.
        int prevPaint = g.getPaintARGB();
        int paintColor = CURSOR_COLOR;
        if (prevPaint != paintColor)
            g.setPaintARGB(paintColor);
        cursor.getSheet().draw(g, cursor.getAbsFrameIndex(), tmpPoint.x, tmpPoint.y, 0, paintColor, 1, 1);
        if (prevPaint != paintColor)
            g.setPaintARGB(prevPaint);

    }

    /**
     * One AnimPlayer is reused for every placement. Bases are drawn in a first pass so units
     * always appear over them. Hitpoints and veterancy indicators are drawn only while the map has
     * game state.
     */
    protected void drawUnits(Graphics g, int size) {
        final AnimPlayer animPlayer = new AnimPlayer();

        // draw bases first
        for (Placement unit : map.getBaseTiles()) {
            if (unit.isVisibleOn(map)) {
                cellToScreen(unit.position.column, unit.position.row, tmpPoint, size);
                unit.type.prepareAnim(animPlayer, map, unit.owner);
                animPlayer.drawAt(g, tmpPoint.x, tmpPoint.y, 0);
            }
        }

        // draw units above
        for (Placement unit : map.getUnitTiles()) {
            if (unit.isVisibleOn(map)) {
                cellToScreen(unit.position.column, unit.position.row, tmpPoint, size);
                unit.type.prepareAnim(animPlayer, map, unit.owner);
                animPlayer.drawAt(g, tmpPoint.x, tmpPoint.y, 0);
                if (map.hasGameState()) {
                    if (healthVisible)
                        drawUnitHitpoints(unit.position, unit.health, g, tmpPoint.x, tmpPoint.y, size);
                    drawUnitIndicator(g, tmpPoint.x, tmpPoint.y, unit.veterancy - 1, -1);
                }
            }
        }
    }

    protected void drawTiles(Graphics g, int size) {
        final Gob[] gobs = getMapSettings().getAnimation().getGobs();
        final int commonStateId = getMapSettings().flags;

        for (int row = 0; row < map.getMapCount(); row++) {
            for (int col = 0; col < map.getSlotCount(); col++) {
                cellToScreen(col, row, tmpPoint, size);
                final TileType tile = map.getMapAt(col, row);
                if (tile.showsIcon) {
                    int tileState;
                    // Heavy tiles take their state from an edge mask computed from their
                    // neighbours. A typeId 2 tile gets state 0x2000 only in flag defeat mode with
                    // nothing on its true layer; every other tile gets 0.
                    if (tile.isHeavy()) {
                        final HexPosition position = HexPosition.of(col, row);
                        tileState = tile.computeEdgeMask(map, position);
                    } else {
                        tileState = (tile.typeId == 2) ?
                                (map.defeatMode == DefeatMode.FLAG && !hasUnitAt(col, row) ? 0x2000 : 0) : 0;
                    }
                    tile.drawUnitLayer(g, tmpPoint.x, tmpPoint.y, gobs, -1, commonStateId, tileState);
                }
            }
        }
    }

    /**
     * An empty cell is drawn as a grey hex outline, and any other tile as its icon from the
     * theme's secondary animation.
     */
    protected void drawTileAt(Graphics g, int col, int row, TileType type, int size) {
        final Gob[] gobs = getMapSettings().getSecondaryAnimation().getGobs();
        cellToScreen(col, row, tmpPoint, size);

        if (type == TileType.empty) {
            drawHexOutline(g, tmpPoint.x, tmpPoint.y, 0xFF808080, size);
        } else {
            type.drawIcon(g, tmpPoint.x, tmpPoint.y, gobs, -1);
        }
    }

    /**
     * The base pass under drawTiles, which adds icons only for tiles that show them.
     */
    protected void drawTileGrid(Graphics g, int size) {
        for (int row = 0; row < map.getMapCount(); row++) {
            for (int col = 0; col < map.getSlotCount(); col++) {
                drawTileAt(g, col, row, tileAt(col, row), size);
            }
        }
    }

    protected void drawUnitHitpoints(HexPosition position, int hitpoints, Graphics g, float destX, float destY, int size) {
        // The number sits near the left of the cell at half its height.
        hitpointFont.drawInt(g, hitpoints, 1, destX + 2, destY + (size * 0.5f), 16);
    }

    /**
     * Rows are 3/4 of a tile apart and odd rows are shifted right by half a tile. The point's box
     * is found first, then the two slanted top corners are handed to the row above. With tileSize
     * 160 and a point (250, 130) inside the view: iy = 1 (odd), ix = 1, cellX = 10 and cellY = 10.
     * The point is in the left corner, since 10 < 35, so iy becomes 0 and ix stays 1, giving cell
     * (1, 0).
     */
    public void screenToCell(int px, int py, Vector22 out) {
        px -= xProperty.getFloatValue();
        py -= yProperty.getFloatValue();

        int iy = py / (tileSize * 3 >> 2);
        final boolean oddRow = iy % 2 != 0;
        int ix = oddRow ? (px - (tileSize >> 1)) / tileSize : px / tileSize;

        // position inside the cell's bounding box
        final int cellX = px - ix * tileSize + (oddRow ? -(tileSize >> 1) : 0);
        int cellY = py - (tileSize * 3 >> 2) * iy;
        if (cellY < 0) {
            cellY = 0;
        }

        // the slanted top edges belong to the row above
        if (cellY < tileSize >> 2) {
            if (cellX < tileSize >> 1) {
                if (cellY < -(cellX >> 1) + (tileSize >> 2)) {
                    iy--;
                    // Moving up from an even row to an odd row, the half-tile shift puts the left
                    // corner in the previous column.
                    if (iy % 2 == 1) {
                        ix--;
                    }
                }
            } else if (cellY < (cellX >> 1) - (tileSize >> 2)) {
                iy--;
                // Moving up from an odd row to an even row, the right corner lies in the next
                // column.
                if (iy % 2 == 0) {
                    ix++;
                }
            }
        }

        out.x = ix;
        out.y = iy;
    }

    public void setLayerBrush(EditorBrush id) {
        this.brush = id;
    }

    /** Whether the hitpoints of units are drawn beside them. */
    public void setHealthVisible(boolean healthVisible) {
        this.healthVisible = healthVisible;
    }

    /** Centres the view in the scene again, as a new map is. */
    public void reset() {
        centerXInScene();
        centerYInScene();
    }

    /** Brings tile size, zoom and widget size in line with the map and its settings. */
    public void refresh() {
        updateTileSize();
        updateSize();
    }

    public void setHoverCell(HexPosition hoverCell) {
        if (hoverCell == null)
            this.hoverCell = HexPosition.NONE;
        else
            this.hoverCell = hoverCell;
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    /**
     * tileSize is not recomputed here; call refresh when the new map's theme may give a different
     * tile size.
     */
    public void setMap(GameMap map) {
        this.map = map;
        updateSize();
        centerXInScene();
        centerYInScene();
    }

    public void setSelectionListener(Listener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setPlayerIndex(int i) {
        this.playerIndex = i;
    }

    public void setSymmetry(boolean symmetry) {
        this.symmetry = symmetry;
    }

    /**
     * Changes the theme only; tile size and widget size follow after refresh.
     */
    public void setRules(Terrain settings) {
        this.map.setTheme(settings);
    }

    @Override
    protected void drawSelf(Graphics g, float absX, float absY) {
        // Everything is drawn in 160-pixel cells under a scale of zoom. The layers go in order,
        // each over the previous: grid, tile icons, units, coordinates, cursor.
        g.setClip(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        g.setScale(zoom);

        g.fillScreen(0);

        drawTileGrid(g, 160);
        drawTiles(g, 160);
        drawUnits(g, 160);
        if (showUnits)
            drawTextLayer(g, 160);
        // The cursor also shows while the brush index is -8, whether the brush is a tile or a unit
        // brush.
        if (hoverCell.isValid() && (showCursor || brush.index == -8)) {
            drawCursor(g, 160);
        }

        g.setScale(1);
        g.setClip(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
    }

    public void setDoneListener(DoneCallback doneListener) {
        this.doneListener = doneListener;
    }

    public void setLargeTiles(boolean largeTiles) {
        // Sizes are recomputed only on an actual change.
        if (this.largeTiles != largeTiles) {
            this.largeTiles = largeTiles;
            updateTileSize();
            updateSize();
        }
    }

    /**
     * The widget position is divided by zoom because the graphics are scaled by zoom when this is
     * used for drawing. With tileSize 160, cell (2, 3) gives 400 across (its odd row adds 80) and
     * 360 down, before the offset.
     */
    public void cellToScreen(int col, int row, Vector22 out, int tileSize) {
        int absX = col * tileSize;
        if (row % 2 > 0) {
            absX += tileSize >> 1;
        }
        int absY = row * tileSize * 3 >> 2;
        absX = (int) (absX + xProperty.getFloatValue() / zoom);
        absY = (int) (absY + yProperty.getFloatValue() / zoom);
        out.x = absX;
        out.y = absY;
    }

    public void toggleUnits() {
        this.showUnits = !showUnits;
    }

    public void setShowUnits(boolean showUnits) {
        this.showUnits = showUnits;
    }

    public void updateTileSize() {
        this.tileSize = getMapSettings().getTileSize(largeTiles);
        zoom = tileSize / 160.0F;
    }

    public void updateSize() {
        // The extra half tile leaves room for the shifted odd rows. A 10 by 8 map at tileSize 160
        // is 1680 by 960.
        widthProperty.setFloat(map.getSlotCount() * tileSize + (tileSize >> 1));
        heightProperty.setFloat(map.getMapCount() * 3 * (tileSize >> 2));
    }

    @Override
    public void handleEvent(PointerInputEvent event) {
        // While a drag handler is present, events are ignored entirely, including the release
        // bookkeeping.
        if (hasDragHandler()) {
            return;
        }
        // Off-screen points never paint, but a release still resets the gesture and notifies
        // doneListener.
        boolean inScene = event.x < SceneManager.getScreenWidth() && event.y < SceneManager.getScreenHeight();
        boolean painted = false;

        if (event.isPressed() && inScene) {
            screenToCell(event.x, event.y, tmpPoint);
            lastPointerPos.set(tmpPoint.x, tmpPoint.y);
            dragged = false;
            if (brush.isTileBrush()) {
                TileType tileAt = tileAt((int) tmpPoint.x, (int) tmpPoint.y);
                brushValid = tileAt != null && tileAt.typeId == brush.index;
            } else if (brush.isValidUnit()) {
                Placement unitAt = map.getTile((int) tmpPoint.x, (int) tmpPoint.y, false);
                if (UnitKind.fromOrdinal(brush.index) == UnitKind.BASE) {
                    TileType tileAt = tileAt((int) tmpPoint.x, (int) tmpPoint.y);
                    brushValid = tileAt != null && (tileAt.typeId == 2 || tileAt.typeId == 8);
                } else {
                    brushValid = unitAt != null && unitAt.type.ordinal() == brush.index;
                }
            }
            if (!brushValid) {
                paintAt((int) tmpPoint.x, (int) tmpPoint.y);
                painted = true;
            }
        }

        if (event.isDragged() && inScene) {
            screenToCell(event.x, event.y, tmpPoint);
            // Painting happens only when the pointer enters a new cell, so staying within one cell
            // doesn't repaint it.
            if (tmpPoint.x != lastPointerPos.x || tmpPoint.y != lastPointerPos.y) {
                dragged = true;
                paintAt((int) tmpPoint.x, (int) tmpPoint.y);
                painted = true;
                lastPointerPos.set(tmpPoint.x, tmpPoint.y);
            }
        }

        if (event.isReleased()) {
            if (inScene) {
                screenToCell(event.x, event.y, tmpPoint);
                // If the press found the cell already painted, a click on it erases; otherwise the
                // press has already painted the cell.
                if (lastPointerPos.x == tmpPoint.x && lastPointerPos.y == tmpPoint.y && !dragged) {
                    if (brushValid) {
                        eraseAt((int) tmpPoint.x, (int) tmpPoint.y);
                        if (symmetry) {
                            paintSymmetric(event, true);
                        }
                    }
                }
            }
            // doneListener must be set before the first release, as it is called without a null
            // check.
            doneListener.onRelease();
            lastPointerPos.set(-1, -1);

            brushValid = false;
            dragged = false;
        }

        // Mirrors the cell under the event's own point, the one just painted.
        if (symmetry && painted) {
            paintSymmetric(event, false);
        }

        // With symmetry off, the widget size is recomputed from the map's column and row counts
        // whenever the map reports autoResize.
        if (!symmetry && map.autoResize()) {
            updateSize();
        }
    }

    public EditorBrush getBrush() {
        return brush;
    }

    public GameMap getMap() {
        return map;
    }

    public MapSlotStore getMapProvider() {
        return mapProvider;
    }

    /** The colour variant that the current player's units are drawn in on this map. */
    public int getPlayerTeam() {
        return map.getTheme().getDefaultPalette(playerIndex);
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public UnitRace getCurrentPlayer() {
        return map.raceLocks.locks[playerIndex].race;
    }

    public Terrain getMapSettings() {
        return map.getTheme();
    }

    public boolean isSymmetry() {
        return symmetry;
    }

    public boolean isLargeTiles() {
        return largeTiles;
    }

    protected void drawTextLayer(Graphics g, int size) {
        for (int row = 0; row < map.getMapCount(); row++) {
            for (int col = 0; col < map.getSlotCount(); col++) {
                cellToScreen(col, row, tmpPoint, size);
                drawOutlinedText(g, HexPosition.of(col, row), tmpPoint.x, tmpPoint.y, size);
            }
        }
    }

    private void setTileType(int col, int row, byte newTile) {
        if (newTile > 9 && !GameConfig.newTilesAllowed) {
            if (!warnedNewTiles) {
                Toast.show("Publishing maps with new tiles will be allowed as soon as this version is available on all AppStores.");
                warnedNewTiles = true;
            }
        }
        // Values from 1 up are stored one lower, so typeId 8 is stored as 7; 0 and -1 are stored
        // unchanged. The toast only warns, and the tile is still stored.
        if (newTile >= 1) newTile--;

        map.setTileValue(col, row, newTile);
    }

    /**
     * A pointy-topped hex in a size by size box: top and bottom vertices at mid-width, and
     * straight sides between a quarter and three quarters of the height. The -1s keep the right
     * and bottom edges inside the box.
     */
    private void drawHexOutline(Graphics g, float destX, float destY, int color, int size) {
        // the six edges of the cell, clockwise from the upper left
        final float upperY = destY + (size >> 2);
        final float midX = destX + (size >> 1);
        g.drawLine(destX, upperY, midX, destY, color);
        final float rightX = destX + size - 1;
        g.drawLine(midX, destY, rightX, upperY, color);
        final float lowerY = destY + (size * 3 >> 2);
        g.drawLine(rightX, upperY, rightX, lowerY, color);
        final float bottomY = destY + size;
        g.drawLine(rightX, lowerY, midX, bottomY - 1, color);
        g.drawLine(midX, bottomY, destX, lowerY, color);
        g.drawLine(destX, lowerY, destX, upperY, color);
    }

    /**
     * Called on each release that handleEvent handles.
     */
    public interface DoneCallback {

        void onRelease();
    }

    /**
     * An immutable brush, either a tile or a unit, with its index. Negative tile indexes act as
     * commands: -1 clears, -3 is the flag tile that enables dragging, -7 selects a cell and -8
     * selects a unit. equals and hashCode agree, so a tile brush and a unit brush with the same
     * index differ; tile 5 hashes to 36 and unit 5 to 5.
     */
    public static class EditorBrush {

        public final boolean isTile;
        public final int index;

        private EditorBrush(boolean isTile, int index) {
            this.isTile = isTile;
            this.index = index;
        }

        public static EditorBrush tileBrush(int index) {
            return new EditorBrush(true, index);
        }

        public static EditorBrush unitBrush(int index) {
            return new EditorBrush(false, index);
        }

        public boolean isSelectUnit() {
            return isTile && index == -8;
        }

        public boolean isValidUnit() {
            // Only unit brushes whose index is a real kind ordinal; the negative command indexes
            // are excluded.
            return !isTile && index >= 0 && index < UnitKind.values().length;
        }

        public boolean isOwnedTile() {
            return isTileBrush() && index >= 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EditorBrush)) return false;

            EditorBrush that = (EditorBrush) o;

            if (isTile != that.isTile) return false;
            return index == that.index;
        }

        public boolean isFlagTile() {
            return isTile && index == -3;
        }

        public boolean isTileBrush() {
            return isTile;
        }

        @Override
        public int hashCode() {
            int result = isTile ? 1 : 0;
            result = 31 * result + index;
            return result;
        }

        @Override
        public String toString() {
            return (isTile ? "TileBrush" : "UnitBrush") + ":" + index;
        }
    }
}
