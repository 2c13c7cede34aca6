/*
 * Draws bases, units, tile extras and effect overlays on the hex board with Spine skeletons, and
 * advances their animations each frame. update() re-poses the unit skeletons. It switches a unit
 * to a cooldown transition when its disabled state no longer matches the looping animation it is
 * still playing, then ticks the cached overlay players, the rip players, the road and tile
 * animations and the glow property before handing on to the superclass. Unit and base drawing
 * wraps its Spine calls between applyWorldMatrix and restoreWorldMatrix on the shared static
 * batch, and prints exceptions rather than passing them on. Overlay players are created lazily,
 * one per sheet index, and reused; rip players are keyed by board position and dropped on reset.
 */
package app.animation;

import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.spine.AnimationState.TrackEntry;
import com.esotericsoftware.spine.Skeleton;

import java.util.HashMap;
import java.util.Map;

import action.Action;
import anim.ColorUtil;
import app.battle.CellListPool;
import app.battle.PooledList;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.UnitRegistry;
import app.battle.WarUnit;
import app.binding.FloatProperty;
import app.level2.Tile;
import app.level2.TileType;
import app.render.GameApplication;
import app.render.Graphics;
import app.util2.CharMap;

import calnenix.CalneNixCanvas;

public class UnitLayerRenderer extends BoardRenderer {


    /**
     * Shared by every instance; the glow and shadow passes in drawUnitSprite change its color and
     * put the old color back afterwards.
     */
    public static RenderBatch batch = new RenderBatch();

    /**
     * Overlay players keyed by SheetType.index, filled only by getOverlay and never cleared by
     * reset.
     */
    CharMap<SpineAnimPlayer> spritesById = new CharMap<>(6);
    private TerrainPainter defaultDrawer;
    /**
     * One rip animation per board position, added by onUnitChanged; a second change at the same
     * position replaces the earlier player.
     */
    private HashMap<HexPosition, SpineAnimPlayer> ripSprites = new HashMap<>();
    private FloatProperty glowAnimator = new FloatProperty("glowAnimator", 0);
    /**
     * Reused mutable color for the highlight outline; drawUnitSprite rewrites its RGB and alpha
     * before every highlighted draw, so the green set in the constructor is only a starting value.
     */
    private com.badlogic.gdx.graphics.Color glowColor;

    public UnitLayerRenderer(Game game) {
        super(game);
        // The glow value sweeps 0 to 100 and drives the outline alpha in drawUnitSprite.
        glowAnimator.createAndStart(0, 100, 600);
        glowColor = new com.badlogic.gdx.graphics.Color(0.2f, 0.99f, 0.2f, 0.95f);
    }

    @Override
    protected void drawBasesAndUnits(Graphics g) {
        // Each player's bases are drawn before that player's units, so a later player's bases land
        // over an earlier player's units; one exception stops the remaining players.
        try {
            for (GamePlayer player : game.players) {
                drawPlayerBases(g, player);
                drawPlayerUnits(g, player);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void drawPlayerUnits(Graphics g, GamePlayer p) {
        // The whole unit list is walked for every player, and only the units owned by p are drawn.
        CellListPool units = game.getUnits();
        short id = p.playerNumber;
        Skeleton plate;
        try {
            SpineAnimPlayer.applyWorldMatrix(g, 0, 0, 1f);
            for (int j = 0; j < units.size(); j++) {
                WarUnit unit = (WarUnit) units.get(j);
                // Above 40 average fps the overlay frame is drawn, otherwise the base frame;
                // drawUnitSprite uses the same rule.
                if (GameApplication.get().fpsAverage > 40) {
                    plate = unit.overlayFrame;
                } else {
                    plate = unit.baseFrame;
                }
                // With no skeleton on the unit, the shared icon player for its type is posed for
                // the unit's kind with p's palette, and its skeleton is used instead.
                if (plate == null) {
                    SpineAnimPlayer spineAnimPlayer = (SpineAnimPlayer) canvas.unitResources.iconSprites.get(unit.type.id);
                    spineAnimPlayer.playAnimIndex(unit.type.kind.ordinal(), game.getPlayerByNumber(p.playerNumber).getPaletteIndex());
                    plate = spineAnimPlayer.getSkeleton();
                }
                if (unit.owner == id) {
                    if (plate == null) {
                        continue;
                    }
                    // Units whose position has the under flag set are not drawn by this pass.
                    HexPosition pos = unit.position;
                    if (pos.under) {
                        continue;
                    }
                    Tile c = game.map.getTile(pos);
                    // toScreen writes into the inherited screenPoint, which is reused on every
                    // iteration; -1 is passed as the draw color.
                    game.toScreen(c.position, screenPoint);
                    SpineAnimPlayer.drawSpine(batch, g, -1, plate, screenPoint.x, screenPoint.y, game.tileSize);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The matrix is restored even when a draw throws, so later passes are not left with
            // the Spine world transform.
            SpineAnimPlayer.restoreWorldMatrix(g);
        }
    }

    @Override
    public TerrainPainter getTerrainPainter() {
        // The painter is chosen once, from visible at the first call; later visibility changes do
        // not swap it.
        if (defaultDrawer == null) {
            if (!visible) {
                defaultDrawer = new TerrainPainter();
            } else {
                defaultDrawer = new SpriteDrawer();
            }
        }
        return defaultDrawer;
    }

    @Override
    protected int getUnitColor(WarUnit unit, Tile tile, boolean hasMoved) {
        // Tiles with flag 64 tint units grey, all others white, both at full alpha; the unit and
        // hasMoved do not affect the result.
        if (tile.hasFlag(64)) {
            return ColorUtil.applyAlpha(0xFF, 0x808080);
        } else {
            return ColorUtil.applyAlpha(0xFF, 0xFFFFFF);
        }
    }
    @Override
    public void update(UnitRegistry units, PooledList<HexPosition> selection) {
        // s is in milliseconds; Spine animators get it times 0.001, while SpineAnimPlayer.update
        // gets the raw value.
        int s = CalneNixCanvas.gamePlayMsElapsed;
        // Units are brought up to date while the board animates, and once after it is set up or
        // its input is flushed, so a still board shows them posed.
        boolean needsRebuild = animate || dirty;
        for (int i = 0; i < units.size(); i++) {
            WarUnit condition = units.get(i);
            // By precedence this skips every unit when neither animate nor dirty is set, and
            // during a MOVE action it also skips units that are inactive or out of view while a
            // selection exists.
            if (!needsRebuild || !(condition.isActive() && (selection.isEmpty() || game.map.isInView(condition.position))
            ) && game.activeAction.getType() == Action.ActionType.MOVE) {
                continue;
            }
            // A changed kind ordinal means the skeletons were built for another kind, so they are
            // rebuilt before posing.
            if (condition.unitTypeIndex != condition.type.kind.ordinal()) {
                condition.initSprites(game);
            }
            // Both checks below act only while this track-0 entry still has time left before its
            // track end.
            TrackEntry rightVarFrame = condition.animator.getCurrent(0);
            // A disabled unit still looping an idle animation plays COOLDOWN_IN_OUT once, then
            // loops its own animation, queued with a delay equal to the transition's duration.
            if (condition.isDisabled() && rightVarFrame != null && rightVarFrame.getTrackEnd() - rightVarFrame.getTrackTime() > 0.0 && (rightVarFrame.getAnimation().getName().equals(OverlayCache.AnimationState.IDLE.name) || rightVarFrame.getAnimation().getName().equals(OverlayCache.AnimationState.IDLE_ALT.name))) {
                TrackEntry findFrame = condition.animator.setAnimation(0, OverlayCache.AnimationState.COOLDOWN_IN_OUT.name, false);
                if (findFrame != null) {
                    boolean a = rightVarFrame.getAnimation().getName().equals(OverlayCache.AnimationState.IDLE_ALT.name);
                    condition.animator.addAnimation(0, condition.getAnimationId(game).name, true, findFrame.getAnimation().getDuration());
                }
            }
            // The reverse case: an enabled unit still on a cooldown animation gets the same
            // transition, then its current animation.
            if (!condition.isDisabled() && rightVarFrame != null && rightVarFrame.getTrackEnd() - rightVarFrame.getTrackTime() > 0.0 && (rightVarFrame.getAnimation().getName().equals(OverlayCache.AnimationState.COOLDOWN.name) || rightVarFrame.getAnimation().getName().equals(OverlayCache.AnimationState.COOLDOWN_ALT.name))) {
                TrackEntry findFrame = condition.animator.setAnimation(0, OverlayCache.AnimationState.COOLDOWN_IN_OUT.name, false);
                if (findFrame != null) {
                    condition.animator.addAnimation(0, condition.getAnimationId(game).name, true, findFrame.getAnimation().getDuration());
                }
            }
            // When priority is false, both skeletons are mirrored horizontally.
            condition.baseFrame.setScaleX((condition.priority) ? 1.0f : -1);
            condition.overlayFrame.setScaleX((condition.priority) ? 1.0f : -1);
            // While dirty, each unit gets its own random 0 to 2 added to the time passed to
            // update, so units posed together start out of step.
            float offset = (dirty) ? (float) Math.random() * 2 : 0;
            condition.animator.update(s * 0.001f + offset);
            // One animator poses both skeletons; each needs updateWorldTransform after apply so
            // its bones are computed before drawing.
            condition.animator.apply(condition.baseFrame);
            condition.baseFrame.updateWorldTransform();
            condition.animator.apply(condition.overlayFrame);
            condition.overlayFrame.updateWorldTransform();
        }
        // Null entries in the overlay cache are skipped.
        for (SpineAnimPlayer cacheSprite : spritesById.values()) {
            if (cacheSprite != null) {
                cacheSprite.update(s);
            }
        }
        // Rip players advance only while their position is still valid.
        for (Map.Entry<HexPosition, SpineAnimPlayer> rip : ripSprites.entrySet()) {
            if (rip.getKey().isValid() && rip.getValue() != null) {
                rip.getValue().update(s);
            }
        }

        // The four shared road players are ticked once per update, whatever the number of road
        // tiles.
        canvas.unitResources.roadLandMiddle.update(s);
        canvas.unitResources.roadLandSide.update(s);
        canvas.unitResources.roadWaterMiddle.update(s);
        canvas.unitResources.roadWaterSide.update(s);
        // The same ticking applies to each of the three action tile lists; tiles without a sprite
        // or an animation keep their last pose.
        for (Tile c : this.game.actions.primaryTiles) {
            Skeleton sp = c.getSprite();
            if (sp == null) continue;
            if (c.animation != null) {
                c.animation.update(s * 0.001f);
                c.animation.apply(sp);
                sp.updateWorldTransform();
            }
        }
        for (Tile c : this.game.actions.secondaryTiles) {
            Skeleton sp = c.getSprite();
            if (sp == null) continue;
            if (c.animation != null) {
                c.animation.update(s * 0.001f);
                c.animation.apply(sp);
                sp.updateWorldTransform();
            }
        }
        for (Tile c : this.game.actions.tertiaryTiles) {
            Skeleton sp = c.getSprite();
            if (sp == null) continue;
            if (c.animation != null) {
                c.animation.update(s * 0.001f);
                c.animation.apply(sp);
                sp.updateWorldTransform();
            }
        }
        glowAnimator.update(s);
        super.update(units, selection);
    }


    @Override
    protected void drawMarkedCells(Graphics g) {

    }

    @Override
    protected void drawTileExtras(Graphics g, Tile c, float cx, float cy) {
        // The rip is drawn only at positions with an entry and on tiles whose type is not special;
        // the paint is set to that position's tile color for the draw and then put back.
        if (ripSprites.containsKey(c.position) && !TileType.isSpecialType(c.type.typeId)) {
            HexPosition position = c.position;
            SpineAnimPlayer rip = ripSprites.get(position);
            if (!position.isValid()) {
                return;
            }
            game.toScreen(position, screenPoint);
            int argb = g.getPaintARGB();
            g.setPaintARGB(getTileColor(game.getTileData(position)));
            rip.drawAt(g, screenPoint.x, screenPoint.y, 0);
            g.setPaintARGB(argb);
        }
    }

    @Override
    protected void drawBase(Graphics g, Tile c, float cx, float cy, int color) {
        // The tile is refreshed before its sprite is read; a null sprite draws nothing.
        c.refresh(game);
        Skeleton plate = c.getSprite();
        if (plate == null) {
            return;
        }
        try {
            SpineAnimPlayer.applyWorldMatrix(g, 0, 0, 1f);
            // color tints the whole skeleton.
            SpineAnimPlayer.drawSpine(batch, g, color, plate, cx, cy, game.tileSize);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SpineAnimPlayer.restoreWorldMatrix(g);
        }
    }

    @Override
    protected void drawTileOverlay(Graphics g, Tile c, float cx, float cy) {
        // Once a buildable tile has been drawn while visible to the spectator, drawn stays set, so
        // it keeps being drawn after it leaves visibility.
        if (c.type.canBuild) {
            if (game.visibility.isSpectatorVisibleOnTile(c) || c.drawn) {
                int color = getTileColor(c);
                game.hasUnitAt(c.position);
                drawBase(g, c, cx, cy, color);
                c.drawn = true;
            }
        }
        // Types 13 and 9 get their base drawn with no visibility check.
        if (c.type.typeId == 13) {
            drawBase(g, c, cx, cy, getTileColor(c));
        }
        if (c.type.typeId == 9) {
            drawBase(g, c, cx, cy, getTileColor(c));
        }
    }

    @Override
    protected void drawPlayerBases(Graphics g, GamePlayer p) {
        short id = p.playerNumber;
        try {
            SpineAnimPlayer.applyWorldMatrix(g, 0, 0, 1f);
            // Only primary tiles check spectator visibility; secondary and tertiary tiles are
            // drawn for their owner whatever the visibility.
            for (Tile c : this.game.actions.primaryTiles) {
                c.refresh(game);
                if (game.visibility.isSpectatorVisibleOnTile(c)) {
                    if (c.owner != id || c.getSprite() == null) {
                    } else {
                        game.toScreen(c.position, screenPoint);
                        SpineAnimPlayer.drawSpine(batch, g, -1, c.getSprite(), screenPoint.x, screenPoint.y, game.tileSize);
                    }
                }
            }
            for (Tile c : this.game.actions.secondaryTiles) {
                c.refresh(game);
                if (c.owner != id || c.getSprite() == null) {
                } else {
                    game.toScreen(c.position, screenPoint);
                    SpineAnimPlayer.drawSpine(batch, g, -1, c.getSprite(), screenPoint.x, screenPoint.y, game.tileSize);
                }
            }
            for (Tile c : this.game.actions.tertiaryTiles) {
                c.refresh(game);
                if (c.owner != id || c.getSprite() == null) {
                } else {
                    game.toScreen(c.position, screenPoint);
                    SpineAnimPlayer.drawSpine(batch, g, -1, c.getSprite(), screenPoint.x, screenPoint.y, game.tileSize);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SpineAnimPlayer.restoreWorldMatrix(g);
        }
    }

    @Override
    protected void drawAllBases(Graphics g) {
        try {
            for (GamePlayer player : game.players) {
                drawPlayerBases(g, player);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void draw(Graphics g) {
        // The flag is cleared before the loop, so sprites are set up once per request rather than
        // on every frame.
        if (game.spritesNeedInit) {
            game.spritesNeedInit = false;
            UnitRegistry units = game.getUnits();
            for (WarUnit condition : units.items()) {
                condition.initSprites(game);
            }
        }
        super.draw(g);

    }

    @Override
    protected void drawScaledCursor(Graphics g, float sx, float sy, int c, float w, float h) {
        try {
            // The cursor overlay loops and is not restarted on each draw; c is passed through as
            // its color.
            SpineAnimPlayer bkg = getOverlay(OverlayCache.SheetType.CURSOR, false, true);
            bkg.drawWithState(g, sx, sy, 0, c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean drawCustomTile(Graphics g, Tile tile, float sx, float sy) {
        // Returns true for every tile, after drawing the sleep overlay in the tile's color.
        SpineAnimPlayer bkg = getOverlay(OverlayCache.SheetType.SLEEP_FX_OVERLAY, false, false);
        bkg.drawWithState(g, sx, sy, 0, getTileColor(tile));
        return true;
    }

    @Override
    public void drawTileDecoration(Graphics g, Tile tile, float sx, float sy) {
        SpineAnimPlayer bkg = getOverlay(OverlayCache.SheetType.MED_BASE_OVERLAY, false, true);
        bkg.drawWithState(g, sx, sy, 0, getTileColor(tile));
    }

    @Override
    public boolean drawCustomOverlay(Graphics g, Tile tile, float sx, float sy) {
        // Same pattern as drawCustomTile, with the plague overlay sheet.
        SpineAnimPlayer bkg = getOverlay(OverlayCache.SheetType.PLAGUE_FX_OVERLAY, false, false);
        bkg.drawWithState(g, sx, sy, 0, getTileColor(tile));
        return true;
    }

    @Override
    public void onUnitChanged(int index, WarUnit unit) {
        // A fresh, non-looping rip player built from the sheet for the unit's variant is stored at
        // the unit's position.
        SpineAnimPlayer spineAnimPlayer = new SpineAnimPlayer();
        OverlayCache.SheetType ripSheet = OverlayCache.SheetType.RIP;
        spineAnimPlayer.startAnimation(OverlayCache.loadSheetWithIndex(ripSheet, unit.variant),
                OverlayCache.getCacheForType(ripSheet), -8, OverlayCache.AnimationState.RIP.name, false);
        ripSprites.put(unit.position, spineAnimPlayer);
    }

    @Override
    public void reset() {
        super.reset();
        // Rip players are cleared after the superclass reset, while cached overlay players are
        // kept.
        ripSprites.clear();
    }

    @Override
    public void drawUnitIcons(WarUnit unit, Graphics g, Tile tile, float cx, float cy) {
        super.drawUnitIcons(unit, g, tile, cx, cy);
    }

    @Override
    public void drawUnit(WarUnit unit, Graphics g, int fillIndex, Tile tile, float drawX, float drawY) {
        // -1 is passed as the flash color and the game's current scale as the scale.
        drawUnitSprite(unit, g, -1, game.getScale(), fillIndex, tile, drawX, drawY);
    }

    @Override
    public SpineAnimPlayer getOverlay(OverlayCache.SheetType type, boolean restart, boolean loop) {
        // The first request for a sheet index creates the player and forces a start whatever
        // restart says; later calls reuse it and restart only when asked, and loop is used only on
        // a start.
        SpineAnimPlayer res;
        if (!spritesById.containsKey(type.index)) {
            res = new SpineAnimPlayer();
            spritesById.put(type.index, res);
            restart = true;
        } else {
            res = spritesById.get(type.index);
        }
        if (restart) {
            res.startAnimationLooped(OverlayCache.loadSheet(type),
                    OverlayCache.getCacheForType(type), type.index, loop);
        }
        return res;
    }

    @Override
    public void drawUnitSprite(WarUnit unit, Graphics g, int flashColor, float scale, int fillIndex, Tile tile, float drawX, float drawY) {
        // The fps rule picks only the main body; the glow and shadow passes below always use
        // baseFrame.
        Skeleton body = (GameApplication.get().fpsAverage > 40) ? unit.overlayFrame : unit.baseFrame;
        if (body != null) {
            // True when the cursor owner owns the unit; this picks a green glow, otherwise red.
            boolean draggedSrc = (game.isOwnedBy(unit, game.getCursorOwner()));
            // glow outline: forced by tile flags, or for flagged units when enabled in settings
            boolean highlight = tile.hasFlag(7168) || (canvas.settings.showFlagged && unit.flagged
                    && !(game.isSelectionLocked() && !unit.position.equals(game.cursor)) && !tile.hasFlag(64));
            // fg tints every pass; the flagged-unit glow is suppressed on flag-64 tiles and, while
            // selection is locked, for units not at the cursor.
            int fg = getUnitColor(unit, tile, true);
            try {
                SpineAnimPlayer.applyWorldMatrix(g, 0, 0, 1f);
                if(highlight) {
                    com.badlogic.gdx.graphics.Color oldColor = batch.getColor();
                    // Glow 0 gives alpha 0.2, 50 gives 0.55, and 100 gives 0.9.
                    glowColor.a = glowAnimator.getFloat() * 0.7f / 100 + 0.2f;
                    glowColor.set((draggedSrc)?0: 1,(draggedSrc)?1: 0,0, glowColor.a);
                    batch.setColor(glowColor);
                    // Two copies are drawn 3% of a tile to the left and right and 3% down, before
                    // the body, so the body pass lands on top and the outline shows around it; the
                    // old batch color is restored so later draws are not tinted.
                    SpineAnimPlayer.drawSpine(batch, g, fg, unit.baseFrame, drawX - game.tileSize * 0.03f, drawY + game.tileSize * 0.03f, game.tileSize);
                    SpineAnimPlayer.drawSpine(batch, g, fg, unit.baseFrame, drawX + game.tileSize * 0.03f, drawY + game.tileSize * 0.03f, game.tileSize);
                    batch.setColor(oldColor);
                } else if (tile.type.typeId == 13 || tile.type.typeId == 9 || tile.type.canBuild) {
                    com.badlogic.gdx.graphics.Color oldColor = batch.getColor();
                    batch.setColor(new com.badlogic.gdx.graphics.Color(0,0,0, 0.25f));
                    SpineAnimPlayer.drawSpine(batch, g, fg, unit.baseFrame, drawX - game.tileSize * 0.02f, drawY + game.tileSize * 0.02f, game.tileSize);
                    SpineAnimPlayer.drawSpine(batch, g, fg, unit.baseFrame, drawX + game.tileSize * 0.02f, drawY + game.tileSize * 0.02f, game.tileSize);
                    batch.setColor(oldColor);
                }
                // The main pass combines the flash color with fg.
                SpineAnimPlayer.drawSpine(batch, g, ColorUtil.multiply(flashColor, fg), body, drawX, drawY, game.tileSize);
                SpineAnimPlayer.restoreWorldMatrix(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void drawTileForeground(Graphics g, Tile tile, float drawX, float drawY) {
        // Foreground overlays appear only for these two type and build-state pairs; every other
        // tile draws nothing here.
        if (tile.type.typeId == 9 && tile.buildState == TileType.BuildState.HEALING) {
            SpineAnimPlayer bkg = getOverlay(OverlayCache.SheetType.MED_BASE_OVERLAY, false, true);
            bkg.drawWithState(g, drawX, drawY, 0, getTileColor(tile));
        }

        if (tile.type.typeId == 13 && tile.buildState == TileType.BuildState.CITY_MINING) {
            SpineAnimPlayer bkg = getOverlay(OverlayCache.SheetType.CITY_OVERLAY, false, true);
            bkg.drawWithState(g, drawX, drawY, 0, getTileColor(tile));
        }
    }

    /**
     * Terrain painter that draws each tile with the Spine sprite found in unitResources.sprites by
     * the tile's type id.
     */
    public class SpriteDrawer extends TerrainPainter {

        public SpriteDrawer() {
            super();
        }

        @Override
        protected void updateZoom(Graphics g) {
            // This applies the world matrix, and restoreColor removes it, so the two run as a pair
            // around tile drawing.
            try {
                SpineAnimPlayer.applyWorldMatrix(g, 0, 0, 1f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void drawTile(Graphics g, Tile c, float scale, int scaleDenom, float drawX, float drawY) {
            byte type = c.type.typeId;
            // Outside EMBEDDED mode, types 13 and 9 are drawn through drawTileOverlay, not here.
            if (!(game.renderingMode == Game.RenderingMode.EMBEDDED) && (type == 13 || type == 9)) {
                return;
            }
            // Outside EMBEDDED mode, owned type-2 tiles that the spectator can see are not drawn
            // by this painter.
            if (!(game.renderingMode == Game.RenderingMode.EMBEDDED) && type == 2 && c.owner != -1) {
                if (game.visibility.isSpectatorVisibleOnTile(c)) {
                    return;
                }
            }
            // In fastDraw the cached paintColor is reused; setPaintARGB is called only when the
            // color changes, so a run of same-colored tiles sets the paint once.
            if (!fastDraw) {
                c.paintColor = getTileColor(c);
            }
            if (currentColor != c.paintColor) {
                currentColor = c.paintColor;
                g.setPaintARGB(currentColor);
            }
            // Type 8 first draws sprite 7 as an underlay; owned tiles visible to the spectator
            // stop there, and others draw their own type sprite on top.
            if (type == 8) {
                SpineAnimPlayer spineAnimPlayer = canvas.unitResources.sprites.get(7);
                SpineAnimPlayer.drawSpine(batch, g, currentColor, spineAnimPlayer.getSkeleton(), drawX, drawY, game.tileSize);
                if (c.owner != -1 && game.visibility.isSpectatorVisibleOnTile(c)) {
                    return;
                }
            }
            SpineAnimPlayer spineAnimPlayer = canvas.unitResources.sprites.get(type);
            SpineAnimPlayer.drawSpine(batch, g, currentColor, spineAnimPlayer.getSkeleton(), drawX, drawY, game.tileSize);
            // The tile is passed to collectOverlay only after its sprite is drawn.
            collectOverlay(c.type, c, drawX, drawY);
        }

        @Override
        public void drawTileScaled(Graphics g, Tile c, float scale, int scaleDenom, float drawX, float drawY) {
            // Scale is handled the same as in drawTile, with no separate scaled path.
            drawTile(g, c, scale, scaleDenom, drawX, drawY);
        }

        @Override
        void drawOverlays(Graphics g) {
            super.drawOverlays(g);
        }

        @Override
        public void restoreColor(Graphics g) {
            super.restoreColor(g);
            // Also restores the world matrix that updateZoom applied.
            SpineAnimPlayer.restoreWorldMatrix(g);
        }
    }
}
