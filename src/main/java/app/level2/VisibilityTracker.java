package app.level2;

import java.util.List;

import action.ReplayController;

import app.battle.CellListPool;
import app.battle.Game;
import app.config.GameConfig;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.PositionProvider;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.diagnostics.ObjectPool;

/**
 * Keeps track of which cells and units are visible to the player in turn and to the spectator.
 */
public class VisibilityTracker {

    private final Game game;
    /**
     * One cell cache per role, indexed by ordinal. Each maps a surface cell to the units and tiles
     * whose visibility covers it, and a cell counts as visible to a role while it has an entry.
     */
    private final CellListPool<List<PositionProvider>>[] caches;

    public VisibilityTracker(Game game) {
        this.game = game;
        caches = new CellListPool[PlayerRole.values().length];
        for (PlayerRole role: PlayerRole.values()) {
            caches[role.ordinal()] = new CellListPool<>(game);
        }
    }

    /**
     * Records that the unit makes the cell visible to the role. The list comes from the shared
     * pool on first use and holds each provider once, so spreading the same unit again adds no
     * duplicates.
     */
    private void addToCache(HexPosition cell, PlayerRole role, PositionProvider unit) {
        // the cache is keyed by the surface cell
        cell = cell.asNotUnder();
        // for each involved tile, assign possible units which affects it
        CellListPool<List<PositionProvider>> pool = caches[role.ordinal()];
        List<PositionProvider> cache = pool.get(cell);
        if (cache == null) {
            cache = ObjectPool.listPool.acquire();
            pool.put(cell, cache);
        }
        if (!cache.contains(unit)) {
            cache.add(unit);
        }
    }

    /**
     * Collects the roles whose player owns the specified unit or tile.
     * @param out the target list.
     * @param unit the unit or tile to check.
     */
    private void collectRoles(List<PlayerRole> out, PositionProvider unit) {
        boolean spectatorOwns = false;
        boolean inTurnOwns = false;
        PlayerRole spectator = PlayerRole.SPECTATOR;
        // In full replay both roles resolve to the same perspective player, so a unit it owns is
        // added for both roles.
        byte spectatorOwner = spectator.playerIndex(game);
        PlayerRole inTurn = PlayerRole.IN_TURN;
        byte inTurnOwner = inTurn.playerIndex(game);
        if (unit instanceof WarUnit) {
            WarUnit warUnit = (WarUnit) unit;
            spectatorOwns = game.isOwnedBy(warUnit, spectatorOwner);
            inTurnOwns = game.isOwnedBy(warUnit, inTurnOwner);
        } else if (unit instanceof Tile) {
            Tile tile = (Tile) unit;
            // Tiles count for every player of the owner's team; the roles give team positions.
            spectatorOwns = tile.isOwnedBy(game, spectatorOwner);
            inTurnOwns = tile.isOwnedBy(game, inTurnOwner);
        } else {
            // Only units and tiles can spread visibility; any other provider is rejected.
            throw new UnsupportedOperationException();
        }
        if (spectatorOwns) {
            out.add(spectator);
        }
        if (inTurnOwns) {
            out.add(inTurn);
        }
    }

    private void clearCaches() {
        for (PlayerRole role: PlayerRole.values()) {
            caches[role.ordinal()].clear();
        }
    }

    /**
     * Returns true if a unit of the specified player within range can see the specified unit.
     * @param unit the unit under the surface.
     * @param owner the player to check.
     * @param range either 1 or the submerge range.
     * @param ignoreSight when true, only units below the surface are checked.
     * @return whether the unit is seen.
     */
    private boolean hasVisibleEnemy(WarUnit unit, byte owner, int range, boolean ignoreSight) {
        // Searches the cells in range plus the unit's own surface cell. The area comes from the
        // pool and is released before returning.
        CellListPool<HexPosition> area = game.map.cellsInRange(unit.position, range);
        area.add(unit.position.asNotUnder());
        boolean seen = false;
        for (int i = 0; i < area.size(); i++) {
            HexPosition cell = area.get(i);
            CellListPool<WarUnit> units = game.getUnits();
            // By precedence this is (!ignoreSight && surface check) || under check, so units under
            // the surface are tested at every cell even when ignoreSight is set.
            if (!ignoreSight && canSeeUnit(unit, owner, range, units.get(cell)) || canSeeUnit(unit, owner, range,
                    units.get(cell.asUnder()))) {
                seen = true;
                break;
            }
        }
        CellListPool.release(area);
        return seen;
    }

    private Tile tileAt(int column, int row) {
        return game.model.tileAt(column, row);
    }

    private Tile tileOf(HexPosition cell) {
        return cell != null ? tileAt(cell.column, cell.row) : null;
    }

    private boolean isFullReplay() {
        return game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY;
    }

    private boolean canSeeUnit(WarUnit unit, byte owner, int range, WarUnit viewer) {
        // with range 1 any active unit of the owner sees, otherwise its sight must reach the unit
        boolean activeViewer = viewer != null && game.isOwnedBy(viewer, owner) && !viewer.isEmpAffected()
                && !viewer.isTeleportCoolingDown();
        // With range 1, being in reach is enough. Otherwise the viewer must be special-capable and
        // its sight must cover the distance, e.g. sight 3 sees a unit 3 cells away but not one 4
        // cells away.
        return activeViewer && (range == 1 || (viewer.isSpecialCapable() && viewer.type.getSight() >= game.map
                .distanceBetween(unit.position, viewer.position)));
    }

    private boolean isVisibleTo(PlayerRole relation, Tile tile) {
        // Without fog every existing tile is visible, and a null tile never is.
        return tile != null && (!game.isFogEnabled()
                || caches[relation.ordinal()].containsAt(tile.position));
    }

    private void rebuildAll() {
        // Clearing first makes the result depend only on current units and action tiles. Units
        // spread before tiles, and both append to the same lists.
        clearCaches();
        for (int i = 0, len = game.map.units.size(); i < len; i++) {
            WarUnit unit = game.map.units.get(i);
            updateUnit(unit);
        }
        // tiles that spread visibility of their own
        for (int i = 0, size = game.actions.tiles.size(); i < size; i++) {
            Tile tile = game.actions.tiles.get(i);
            spreadVisibility(tile.position, GameConfig.LAYER_GROUND, tile);
        }
    }

    private void removeFromCache(HexPosition cell, PlayerRole role, WarUnit unit) {
        // the cache is keyed by the surface cell
        cell = cell.asNotUnder();
        CellListPool<List<PositionProvider>> pool = caches[role.ordinal()];
        List<PositionProvider> cache = pool.get(cell);
        if (cache != null) {// this will remove only single
            cache.remove(unit);
            // Empty lists must leave the pool because visibility is tested by key presence, so an
            // empty entry would keep the cell visible. The list goes back to the shared pool.
            if (cache.isEmpty()) {
                pool.remove(cell);
                ObjectPool.listPool.release(cache);
            }
        }
    }

    /**
     * Adds the provider to the cache of every role whose player owns it, over start and the cells
     * fillArea reaches with the given layer. A provider owned by neither role changes nothing.
     */
    private void spreadVisibility(HexPosition start, int layer, PositionProvider unit) {
        List<PlayerRole> roles = ObjectPool.listPool.acquire();
        collectRoles(roles, unit);
        if (!roles.isEmpty()) {
            CellListPool<HexPosition> area = CellListPool.create(game);
            area.add(start);
            game.map.fillArea(start, layer, area);
            for (int i = 0; i < area.size(); i++) {
                HexPosition spread = area.get(i);
                for (int k = 0; k < roles.size(); k++) {
                    addToCache(spread, roles.get(k), unit);
                }
            }
            CellListPool.release(area);
        }
        ObjectPool.listPool.release(roles);
    }

    private void updateUnit(WarUnit unit) {
        int layer;
        // The under-surface layer wins over the teleport cooldown, which wins over the normal
        // layer. Spreading always starts from the surface cell.
        if (unit.position.under) {
            layer = unit.type.getUnderLayer();
        } else if (unit.isTeleportCoolingDown()) {
            layer = GameConfig.LAYER_TELEPORT;
        } else {
            layer = unit.type.getLayer();
        }
        HexPosition aboveTop = unit.position.asNotUnder();
        spreadVisibility(aboveTop, layer, unit);
    }

    private void updateUnitVisibility(WarUnit unit, byte owner) {
        if (unit.position.under && !isFullReplay()) {
            // a unit under the surface is visible to its owner or when seen by the owner's units nearby
            unit.updateActive(game.isOwnedBy(unit, owner));
            if (!unit.isActive()) {
                // Checks stop once the unit is active: ownership first, then an owner's viewer on
                // the same or an adjacent cell, then, for aquatic units only, an owner's viewer
                // under the surface within the submerge range.
                unit.updateActive(hasVisibleEnemy(unit, owner, 1, false));
            }
            if (!unit.isActive() && unit.getDomain() == UnitType.Domain.AQUATIC) {
                unit.updateActive(hasVisibleEnemy(unit, owner, game.getSubmergeRange(), true));
            }
        } else {
            // Here a unit is hidden only while replay info is being built and the spectator cannot
            // see its cell.
            if (game.buildReplayInfo) {
                unit.updateActive(isSpectatorVisibleAt(unit.position));
            } else {
                unit.updateActive(true);
            }
        }
        game.refreshViews();
    }

    /**
     * Spreads the visibility of the unit and updates all units.
     * @param unit the unit
     */
    public void refreshUnit(WarUnit unit) {
        // Caches are left untouched while playback runs; the other public mutators share this
        // guard.
        if (game.playback.running) {
            return;
        }
        // This only adds the unit's current coverage. Cells it covered before stay cached until
        // cleared, which removeUnit does first.
        if (unit != null) {
            updateUnit(unit);
            updateAll();
        }
    }

    public boolean isInTurnAt(HexPosition cell) {
        return isInTurnOnTile(tileOf(cell));
    }

    public boolean isInTurnOnTile(Tile tile) {
        return isVisibleTo(PlayerRole.IN_TURN, tile);
    }

    /**
     * Returns whether the spectator can see the cell.
     * @param cell input
     * @return true if visible
     */
    public boolean isSpectatorVisibleAt(HexPosition cell) {
        boolean visible = isSpectatorVisibleOnTile(tileOf(cell));
        // Even on a visible tile, an occupied under-surface cell is hidden when the viewing player
        // is active and does not own its unit. Full replay skips this check.
        if (cell.under && game.isOccupied(cell) && !isFullReplay()) {
            // but if it's under unit, there are more tests.
            WarUnit unit = game.getUnitAt(cell);
            // Online the logged-in player is the viewer, offline the spectator player.
            GamePlayer owner = game.isOnline() ? game.getLoggedPlayer() :
                               game.getSpectatorPlayer();
            if (owner.isActive() && !game.isOwnedBy(unit, owner.teamPos)) {
                visible = false;
            }
        }
        return visible;
    }

    public boolean isSpectatorVisibleOnTile(Tile tile) {
        return isVisibleTo(PlayerRole.SPECTATOR, tile);
    }

    /**
     * Removes the unit from the caches and spreads its visibility again.
     * @param unit the unit
     */
    public void removeUnit(WarUnit unit) {
        if (game.playback.running) {
            return;
        }
        clearUnitFromCaches(unit, false);
        refreshUnit(unit);
    }

    /**
     * Drops the unit from every cell without spreading it again, then updates all units.
     */
    public void forgetUnit(WarUnit unit) {
        clearUnitFromCaches(unit, true);
    }

    public void clearUnitFromCaches(WarUnit unit, boolean updateAllAfter) {
        if (game.playback.running) {
            return;
        }
        // to make rebuilding later, removing unit from all possible cells has sense.
        Tile[][] tileGrid  = game.map.tileGrid();
        for (int x = 0, ln = tileGrid[0].length; x < ln; x++) {
            for (Tile[] tiles: tileGrid) {
                Tile tile = tiles[x];
                if (tile != null) {
                    for (PlayerRole role: PlayerRole.values()) {
                        removeFromCache(tile.position, role, unit);
                    }
                }
            }
        }
        if (updateAllAfter) {
            updateAll();
        }
    }

    /**
     * Rebuilds all caches and updates all units.
     */
    public void refresh() {
        if (game.playback.running) {
            return;
        }
        // Rebuilding must come before the update, since unit activity is read from the rebuilt
        // caches.
        rebuildAll();
        updateAll();
    }

    /**
     * Updates the visibility of the unit for the player in turn.
     * @param unit the unit
     */
    public void updateUnitFor(WarUnit unit) {
        if (game.playback.running) {
            return;
        }
        updateUnitVisibility(unit, PlayerRole.IN_TURN.playerIndex(game));
    }

    public void updateAll() {
        if (game.playback.running) {
            return;
        }
        // All units are judged against the player in turn.
        byte playerCode = PlayerRole.IN_TURN.playerIndex(game);
        for (int i = 0; i < game.map.units.size(); i++) {
            updateUnitVisibility(game.map.units.get(i), playerCode);
        }
        game.refreshViews();
    }

    public enum PlayerRole {

        IN_TURN,
        SPECTATOR;

        /**
         * In full replay both roles map to the replay perspective. Otherwise SPECTATOR maps to the
         * spectator player and IN_TURN to the local player. Returns that player's team position.
         */
        public byte playerIndex(Game game) {
            ReplayController playback = game.playback;
            return (playback.mode == ReplayController.ReplayMode.FULL_REPLAY ? playback.getPerspective() : this == SPECTATOR ?
                    game.getSpectatorPlayer() : game
                            .getLocalPlayer()).teamPos;
        }
    }
}
