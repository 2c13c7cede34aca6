/*
 * Answers map and range questions for a battle: which cells a unit can move to, attack, support or
 * use an ability on. Most results are written into pooled cell lists that callers pass in and
 * later release. updateRanges and applyMove first rebuild the highlighted list of cells next to
 * other teams' units. MoveSearch then uses that list to stop movement beside an enemy. The cell
 * geometry all comes from fillDiamond, which every range method reaches through fillRangeFrom.
 * Board and tile queries are handed to BattleSettings.
 */
package app.battle;

import action.Action.ActionType;
import anim.Margin;
import app.ai.Mission;
import app.battle.UnitType.Domain;
import app.diagnostics.ObjectPool;
import app.level2.BattleSettings;
import app.level2.EmptyPlaceholder;
import app.level2.Tile;
import app.level2.TileType;
import app.maps.MapSource;
import app.maps.Terrain;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TacticalRangeCalculator implements MapSource
{
	/**
	 * Pooled lists for the selected unit's display: updateRanges fills inRange with move cells,
	 * detectable with attack targets and visible with support targets, and updateBlockers fills
	 * highlighted.
	 */
	public CellListPool<HexPosition> inRange;
	public CellListPool<HexPosition> detectable;
	public CellListPool<HexPosition> visible;
	public CellListPool<HexPosition> threatened;
	public CellListPool<HexPosition> reachable;
	public CellListPool<HexPosition> highlighted;
	public CellListPool<HexPosition> attackable;
	private final EmptyPlaceholder[] slots = new EmptyPlaceholder[Domain.values().length];
	public final Game game;
	public final BattleSettings board;
	public final UnitRegistry registry;
	/** The same registry: the units on the board. */
	public final UnitRegistry units;

	public TacticalRangeCalculator(Game game, BattleSettings board)
	{
		this.game = game;
		this.board = board;
		this.registry = new UnitRegistry(game);
		this.units = this.registry;
		// Boards other than BattleSettings.DEFAULT get their own pooled lists; the default board
		// shares CellListPool.EMPTY for each of them.
		this.initSets(game, board != BattleSettings.DEFAULT);
	}

	/**
	 * Counts the fully empty lines at each edge of the map. For example, with 10 rows of which
	 * rows 0 and 1 are empty, top becomes 2.
	 */
	public static void computeMargins(Margin outMargins, MapSource source)
	{
		int side = source.getMapCount();
		outMargins.set(0, 0, 0, 0);

		for (int y = 0; y < side; y++)
		{
			if (isColumnOccupied(source, y))
				break;

			outMargins.top += 1;
		}

		// The loop stops at top, so an all-empty map gets top equal to the row count and bottom 0
		// rather than counting the rows twice.
		for (int y = side - 1; y >= outMargins.top; y--)
		{
			if (isColumnOccupied(source, y))
				break;

			outMargins.bottom += 1;
		}

		int numTilesXY = source.getSlotCount();
		for (int x = 0; x < numTilesXY; x++)
		{
			if (isRowOccupied(source, x))
				break;

			outMargins.left += 1;
		}

		for (int x = numTilesXY - 1; x >= outMargins.left; x--)
		{
			if (isRowOccupied(source, x))
				break;

			outMargins.right += 1;
		}
	}

	/**
	 * Despite its name, unoccupied is true once some tile in column x is not TileType.empty; a
	 * zero-size map gives false.
	 */
	private static boolean isRowOccupied(MapSource source, int x)
	{
		int tilesX = source.getMapCount();
		boolean unoccupied = false;
		for (int y = 0; y < tilesX; y++)
		{
			unoccupied = source.getMapAt(x, y) != TileType.empty;
			if (unoccupied)
				break;
		}

		return unoccupied;
	}

	private static boolean isColumnOccupied(MapSource source, int y)
	{
		int tilesXY = source.getSlotCount();
		boolean unoccupied = false;
		for (int x = 0; x < tilesXY; x++)
		{
			unoccupied = source.getMapAt(x, y) != TileType.empty;
			if (unoccupied)
				break;
		}

		return unoccupied;
	}

	private void appendRange(HexPosition center, CellListPool<HexPosition> cells, final int range)
	{
		// Copies from a temporary pooled list and then releases it, so only cells pushed into
		// cells outlive the call.
		CellListPool<HexPosition> inRange = this.cellsWithin(center, range);
		final int iter = inRange.size();
		for (int i = 0; i < iter; i++)
		{
			HexPosition cell = inRange.get(i);
			cells.push(cell);
		}

		CellListPool.release(inRange);
	}

	private void initSets(Game game, boolean pooled)
	{
		this.inRange        = newCellList(game, pooled);
		this.detectable            = newCellList(game, pooled);
		this.visible        = newCellList(game, pooled);
		this.threatened      = newCellList(game, pooled);
		this.reachable      = newCellList(game, pooled);
		this.highlighted    = newCellList(game, pooled);
	}

	private CellListPool<HexPosition> newCellList(Game game, boolean pooled)
	{
		return pooled ? new CellListPool<HexPosition>(game) : CellListPool.EMPTY;
	}

	private void clearSlots()
	{
		EmptyPlaceholder componentsEP = slots[0];
	}

	public CellListPool<HexPosition> cellsWithin(HexPosition position, int range)
	{
		// The returned list comes from the pool; each caller here releases it with
		// CellListPool.release once it is done.
		CellListPool<HexPosition> cells = CellListPool.obtain(game);
		this.fillRangeFrom(position, range, cells);
		return cells;
	}

	public Tile tileAt(int x, int y)
	{
		return board.tileAt(x, y);
	}

	public Tile tileOf(HexPosition position)
	{
		return board.tileAt(position);
	}

	public Tile[][] getTiles()
	{
		return this.board.getGrid();
	}

	public int getMapSize()
	{
		return board.mapInfo.size;
	}

	public String getMapName()
	{
		return board.getMapName();
	}

	/**
	 * The tile's base cost is multiplied by the cost factor of every same-owner unit around the
	 * cell. For example, cost 2 with neighbours of factor 2 and 3 gives 12. A cell off the board
	 * costs 1.
	 */
	public int computeCostMultiplier(HexPosition position)
	{
		Tile tile = tileOf(position);
		int movementCost;
		if (tile != null)
		{
			movementCost = tile.type.tileCost;
			// The neighbours are taken relative to the unit standing on the cell; with no unit
			// there the list is empty and the base cost stands.
			List<WarUnit> friendlyUnits = this.getAdjacentUnits(position);
			for (int i = 0, j = friendlyUnits.size(); i < j; i++)
				movementCost *= friendlyUnits.get(i).type.getCostFactor();

			ObjectPool.listPool.release(friendlyUnits);
		}
		else
			movementCost = 1;

		return movementCost;
	}

	public Terrain getRules()
	{
		return board.getTerrain();
	}

	public WarUnit getUnitAtOrigin(HexPosition position)
	{
		return this.getUnitAt(position.asUnder());
	}

	public WarUnit getUnitAt(HexPosition position)
	{
		return this.registry.get(position);
	}

	public List<WarUnit> filterAbilityUnits(final ActionType action, CellListPool<HexPosition> cells)
	{
		// returns list of WarUnits that have special powers in given cells
		List<WarUnit> filtered = ObjectPool.listPool.acquire();
		final int iter = cells.size();
		for (int i = 0; i < iter; i++)
		{
			HexPosition position = cells.get(i);
			WarUnit unit = this.game.getUnitOn(position);
			if (unit != null)
			{
				// action holds one value, so at most one of the three blocks can add the unit; a
				// failed test skips only its own block.
				_Filter_Ability_Detonate_UV:
				{
					if (action != ActionType.ABILITY_DETONATE_UV || !unit.type.canDetonateUv())
						break _Filter_Ability_Detonate_UV;

					filtered.add(unit);
				}
				_Filter_Ability_Detonate_EMP:
				{
					if (action != ActionType.ABILITY_DETONATE_EMP || !unit.type.canDetonateEmp())
						break _Filter_Ability_Detonate_EMP;

					filtered.add(unit);
				}

				_Filter_Ability_Deliver_Plague:
				{
					// Plague delivery also needs a unit on the surface version of the cell;
					// failing this moves on to the next cell.
					if (action != ActionType.ABILITY_DELIVER_PLAGUE || !unit.type.canDeliverPlague() || !this.game.hasUnitAt(position.asNotUnder()))
						continue;

					filtered.add(unit);
				}
			}
		}

		return filtered;
	}
	
	public boolean isValidTileIndex(int x, int y)
	{
		Tile[][] tiles = board.getGrid();
		int tilesX = tiles.length;
		// Reading tiles[0] assumes the grid has at least one column; the grid is indexed [x][y],
		// and a null tile counts as invalid.
		int tilesY = tiles[0].length;
		return x >= 0 && y >= 0 && x < tilesX && y < tilesY && tiles[x][y] != null;
	}

	public boolean isValidCell(HexPosition value)
	{
		return this.isValidTileIndex(value.column, value.row);
	}

	public boolean isTileBlocked(HexPosition position)
	{
		Tile tile = this.tileOf(position);
		return tile != null && tile.type.isDirectional();
	}

	public boolean isInRangeCell(HexPosition cell)
	{
		return this.isValidCell(cell) && this.inRange.contains(cell);
	}

	public boolean canMoveTo(WarUnit unit, HexPosition to)
	{
		// don't factor in occupants here
		TileType tt = board.getMapFor(to);
		// A moveCost of 99 marks terrain this movement kind cannot enter, just as an empty tile
		// type does.
		return tt != TileType.empty && tt.statForKind(unit.type.movementKind).moveCost != 99;
	}

	public boolean isFinished()
	{
		return game.isFinished();
	}

	public boolean isEligibleTarget(WarUnit unit, HexPosition position)
	{
		if (game.playback.active)
			return false;

		// The highlighted list holds cells next to units of other teams; MoveSearch stops
		// expanding at these cells.
		return !unit.position.under && this.highlighted.contains(position);
	}

	public void fillRange(HexPosition position, int range, CellListPool<HexPosition> newCells)
	{
		newCells.clear();
		this.fillRangeFrom(position, range, newCells);
	}

	public void fillAdjacent(WarUnit unit, HexPosition position, CellListPool<HexPosition> newCells)
	{
		newCells.clear();
		this.addTargets(unit, position, newCells);
	}

	public void fillFromUnit(WarUnit unit, CellListPool<HexPosition> outCells)
	{
		this.fillAdjacent(unit, unit.position, outCells);
	}

	public void refresh(WarUnit unit)
	{
		this.updateRanges(unit, true);
	}

	/**
	 * Results are added to detectable and visible without clearing them first; clearRanges empties
	 * them.
	 */
	public void updateRanges(WarUnit unit, boolean validateFactions)
	{
		if (unit == null)
			return;

		this.applyMove(unit, this.inRange, true);
		// A unit that can move and attack gets targets from every cell it can reach, not just from
		// its own cell; inRange was filled just above.
		if (unit.type.canMoveAndAttack())
		{
			for (int i = 0; i < this.inRange.size(); i++)
			{
				HexPosition position = this.inRange.get(i);
				this.addReachableTargets(unit, position, this.detectable, true);
				if (unit.canTransform(game))
					this.addSupportTargets(unit, position, this.visible, validateFactions);
			}
		}
		else
		{
			this.addReachableTargets(unit, unit.position, this.detectable, true);
			if (unit.canTransform(game))
				this.addSupportTargets(unit, unit.position, this.visible, validateFactions);
		}
	}

	/**
	 * Scans the whole grid instead of walking paths, so a cell qualifies on its own cost alone.
	 * For example, 3 move points and cost 2 include it at any distance.
	 */
	public void collectMovableCells(WarUnit unit, CellListPool<HexPosition> outCells)
	{
		outCells.clear();
		short initialMovePoints = unit.type.getMovePoints();
		Tile[][] tiles = board.getGrid();
		int tilesX = tiles.length;
		int tilesY = tiles[0].length;

		for (int x = 0; x < tilesX; x++)
		{
			for (int y = 0; y < tilesY; y++)
			{
				Tile tile = board.tileAt(x, y);
				// Only tiles the visibility marks as in turn are considered, and buildable tiles
				// are left out.
				if (tile != null && this.game.visibility.isInTurnOnTile(tile))
				{
					TileType type = tile.type;
					if (!type.canBuild && type.typeId != 13)
					{
						int movementCost = (int)type.statFor(unit.type).moveCost;
						if (initialMovePoints - movementCost >= 0)
							outCells.add(HexPosition.ofFlagged(x, y, false));
					}
				}
			}
		}
	}

	public void addTargets(WarUnit unit, HexPosition position, CellListPool<HexPosition> outTargetCells)
	{
		this.addReachableTargets(unit, position, outTargetCells, false);
	}

	public void fillAttackTargets(WarUnit unit, HexPosition from, CellListPool<HexPosition> outTargetCells)
	{
		outTargetCells.clear();
		this.addReachableTargets(unit, from, outTargetCells, true);
	}

	public void addReachableTargets(WarUnit unit, HexPosition position, CellListPool<HexPosition> outCells, boolean requireFactionMatch)
	{
		CellListPool<HexPosition> cells = this.computeReach(unit, position);
		for (int i = cells.size() - 1; i >= 0; i--)
		{
			HexPosition adjacentCell = cells.get(i);
			WarUnit adjacentUnit = this.getUnitAt(adjacentCell);
			// With requireFactionMatch the target cell must also be in turn for the visibility.
			// The unit must be active and attackable from position.
			boolean willAddCell = adjacentUnit != null && (!requireFactionMatch || game.visibility.isInTurnAt(adjacentCell)) && adjacentUnit.isActive() && unit.canAttackTarget(position, game, adjacentUnit, adjacentUnit.position);
			if (willAddCell)
				outCells.add(adjacentCell);
		}

		CellListPool.release(cells);
	}

	public void fillAttackTargetsOf(WarUnit unit, CellListPool<HexPosition> destination)
	{
		this.fillAttackTargets(unit, unit.position, destination);
	}

	public void addAllyCells(WarUnit unit, HexPosition position, CellListPool<HexPosition> outCells)
	{
		this.addSupportTargets(unit, position, outCells, true);
	}

	public void fillAbilityCells(WarUnit unit, ActionType abilityAction, CellListPool<HexPosition> outCells)
	{
		outCells.clear();
		this.addAbilityCells(unit, abilityAction, outCells);
	}

	public void addSupportTargets(WarUnit unit, HexPosition position, CellListPool<HexPosition> outCells, boolean matchFactions)
	{
		// A unit type with no supported race has no support targets, so nothing is added.
		if (unit.type.getSupportedRace() == UnitRace.Invalid)
			return;

		CellListPool<HexPosition> adjacentCells = this.cellsWithin(position, 1);
		for (int i = 0; i < adjacentCells.size(); i++)
		{
			HexPosition adjacentCell = adjacentCells.get(i);
			WarUnit adjacentUnit = this.getUnitAt(adjacentCell);
			// With matchFactions set, units for which isSelectedPlayer is true are skipped.
			if (adjacentUnit == null || (matchFactions && game.isSelectedPlayer(adjacentUnit)))
				continue;

			boolean sameType = adjacentUnit.type.race == unit.type.getSupportedRace();
			// A neighbour qualifies when its race is the supported race, its support level is not
			// -1 and it is not capturing.
			boolean repairable = sameType && adjacentUnit.type.getSupportLevel() != -1 && !adjacentUnit.isCapturing();
			if (repairable)
				outCells.add(adjacentCell);
		}

		CellListPool.release(adjacentCells);
	}

	public void fillMoveCells(WarUnit unit, CellListPool<HexPosition> outCells)
	{
		this.applyMove(unit, outCells, true);
	}

	public void addAbilityCells(WarUnit unit, ActionType abilityAction, CellListPool<HexPosition> outCells)
	{
		// Actions other than the three abilities keep range 0, which adds nothing because
		// fillDiamond leaves out the center.
		byte abilityRange = (byte)0;
		switch (abilityAction)
		{
			case ABILITY_DETONATE_UV: abilityRange = (byte)unit.type.getUvRange();
				break;
			case ABILITY_DETONATE_EMP: abilityRange = (byte)unit.type.getEmpRange();
				break;
			case ABILITY_DELIVER_PLAGUE: abilityRange = (byte)unit.type.getPlagueRange();
				break;
			default: break;
		}
		this.fillRangeFrom(unit.position, abilityRange, outCells);
	}

	public void applyMove(WarUnit unit, CellListPool<HexPosition> outCells, boolean canBoardNearbyUnit)
	{
		// The highlighted list is rebuilt for the owner's team before the search, because
		// MoveSearch reads it through isEligibleTarget; during playback it is left as is.
		if (canBoardNearbyUnit && !game.playback.active)
		{
			byte teamPos = game.players[unit.owner].teamPos;
			this.updateBlockers(teamPos);
		}

		MoveSearch search = new MoveSearch(unit);
		// With the move bonus active the search starts from the bonus move points instead of the
		// normal ones.
		boolean allowSupply = game.isMoveBonusActive();
		search.start(allowSupply);
		search.collectInto(outCells);
		// In tutorial games a mission with an objective may remove cells from the result.
		if (game.isTutorialGame())
		{
			Mission mission = game.mission;
			if (mission.getObjective() != Mission.Objective.NONE)
				mission.filterMoveCells(game, unit, outCells);
		}
	}

	@Override public int getMapCount()
	{
		return board.getMapCount();
	}

	@Override public TileType getMapFor(HexPosition p)
	{
		return board.getMapFor(p);
	}

	public void resetSets()
	{
		this.clearSlots();

		// Passing false replaces every pooled list with the shared empty list.
		this.initSets(game, false);
	}
	
	public void fillRangeFrom(HexPosition centerCell, int baseRange, CellListPool<HexPosition> outCells)
	{
		// The search is centred on the surface version of the cell, so the cells produced carry
		// that cell's under flag.
		this.fillDiamond(centerCell.asNotUnder(), baseRange, outCells);
	}

	public void refreshAll()
	{
		byte team = game.getCurrentTeam();
		this.updateBlockers(team);
	}

	@Override public int getSlotCount()
	{
		return board.getSlotCount();
	}

	public void updateBlockers(byte team)
	{
		if (game.playback.active)
			return;

		this.clearHighlights();
		int numUnits = this.registry.size();
		for (int i = 0; i < numUnits; i++)
		{
			WarUnit unit = this.registry.get(i);
			HexPosition enemy = unit.position;
			boolean notOwnedByCurrentPlayer = !game.isOwnedBy(unit, team);
			// Units of the given team, units under and disabled units are skipped; every other
			// unit marks its neighbours as highlighted.
			if (!notOwnedByCurrentPlayer || enemy.under || unit.isDisabled())
				continue;

			this.fillRangeFrom(enemy, 1, this.highlighted);
		}
	}
	
	// Collects the cells within the given hex range; each row narrows on one side depending on its parity
	public void fillDiamond(HexPosition center, int range, CellListPool<HexPosition> newCells)
	{
		int side = this.board.getGrid().length;
		// Each row has its own left and right reach, starting at range and shrinking by one on a
		// single side per step.
		int centerX = center.column, centerY = center.row, leftReach = range, rightReach = range;

		for (int step = 0; step <= range; step++)
		{
			final int top = centerY - step;
			final int bottom = centerY + step;
			final int left = Math.max(centerX - leftReach, 0);
			final int right = Math.min(centerX + rightReach, side - 1);

			for (int x = left; x <= right; x++)
			{
				// The center is added neither on the top row nor as a bottom row, because top
				// equals bottom on step 0.
				if (isValidTileIndex(x, top) && (x != centerX || top != centerY))
					newCells.add(HexPosition.ofFlagged(x, top, center.under));

				if (top != bottom && isValidTileIndex(x, bottom))
					newCells.add(HexPosition.ofFlagged(x, bottom, center.under));
			}

			// Trace for range 1 at (5,4): step 0 adds (4,4) and (6,4), then row 4 is even, so
			// rightReach drops to 0. Step 1 adds (4,3), (5,3), (4,5) and (5,5), giving six
			// neighbours. At odd row 3, leftReach shrinks instead.
			if (bottom % 2 == 0)
				rightReach--;
			else
				leftReach--;
		}
	}

	public boolean hasAbilityTargets(WarUnit unit, ActionType abilityAction)
	{
		CellListPool<HexPosition> attackCells = CellListPool.obtain(game);
		this.fillAbilityCells(unit, abilityAction, attackCells);
		List<WarUnit> attackUnits = this.filterAbilityUnits(abilityAction, attackCells);
		// Both pooled lists are read before being released, so the answer survives their reuse.
		boolean result = !attackUnits.isEmpty();
		ObjectPool.listPool.release(attackUnits);
		CellListPool.release(attackCells);

		return result;
	}

	public void clearRanges()
	{
		// highlighted is left alone here; clearHighlights clears it.
		game.allyOrEnemyActionsDisplayed = false;
		this.inRange.clear();
		this.detectable.clear();
		this.visible.clear();
		this.threatened.clear();
	}

	public void clearHighlights()
	{
		this.highlighted.clear();
	}

	@Override public TileType getMapAt(int x, int y)
	{
		return board.getMapAt(x, y);
	}

	public int distance(HexPosition a, HexPosition b)
	{
		return a.distance(b);
	}

	public int distanceFor(HexPosition a, HexPosition b, Domain domain)
	{
		// The domain is not used; every domain gets the plain cell distance.
		return this.distance(a, b);
	}

	public int distanceToTile(HexPosition position, Tile tile)
	{
		return position.distance(tile.position);
	}

	public int distanceFromUnit(WarUnit unit, HexPosition position, Domain type)
	{
		return this.distanceFor(unit.position, position, type);
	}

	public List<WarUnit> getAdjacentUnits(HexPosition cell)
	{
		return this.getNearbyUnits(this.getUnitAt(cell), cell);
	}

	public List<WarUnit> getNearbyUnits(WarUnit unit, HexPosition centerCell)
	{
		List<WarUnit> adjacentUnits = ObjectPool.listPool.acquire();
		// Without a unit on the center the list stays empty; callers release it to
		// ObjectPool.listPool.
		if (unit != null)
		{
			CellListPool<HexPosition> adjacentCells = this.cellsWithin(centerCell, 1);
			boolean under = centerCell.under;
			// A center that is under also checks the surface cell above it.
			if (under)
				adjacentCells.add(centerCell.asNotUnder());

			final int iter = adjacentCells.size();
			for (int i = 0; i < iter; i++)
			{
				HexPosition adjacentCell = adjacentCells.get(i);

				// The unit's own cell with the same under flag is left out, so the unit is not
				// counted as its own neighbour.
				boolean unitMatchesCenter = unit.position.equals(adjacentCell) && under == adjacentCells.get(i).under;
				if (unitMatchesCenter)
					continue;

				WarUnit adjacentUnit = this.registry.get(adjacentCell);
				boolean isNearby = unit.isSameOwner(adjacentUnit);
				if (isNearby)
					adjacentUnits.add(adjacentUnit);
			}

			CellListPool.release(adjacentCells);
		}

		return adjacentUnits;
	}

	public CellListPool<HexPosition> computeReach(WarUnit unit, HexPosition hovered)
	{
		CellListPool<HexPosition> reachable = CellListPool.obtain(game);
		// A GROUND_LIGHT unit gets no cells from an under position.
		boolean canNeverMoveAtSea = hovered.under && unit.getDomain() == Domain.GROUND_LIGHT;
		if (canNeverMoveAtSea)
			return reachable;

		short totalMove = hovered.under ? unit.type.getMaxRangeUnder() : unit.type.getMaxRange();
		int subRange = hovered.under ? (int)unit.type.getMinRangeUnder() : (int)unit.type.getMinRange();
		// The cells within the minimum range are added first. When the maximum exceeds 1, the
		// cells within the maximum minus one are appended.
		this.fillRangeFrom(hovered, subRange, reachable);
		if (totalMove > 1)
			this.appendRange(hovered, reachable, totalMove - 1);

		// A maximum range of 0 on the surface makes the hovered cell itself the only cell added
		// here.
		if (totalMove == 0 && !hovered.under)
			reachable.add(hovered.asNotUnder());

		// iter is fixed before the loop, so the under cells appended inside it are not scanned
		// again.
		final int iter = reachable.size();
		for (int i = 0; i < iter; i++)
		{
			WarUnit targetUnit = this.getUnitAt(reachable.get(i).asUnder());
			if (targetUnit == null || targetUnit.getDomain() == Domain.GROUND_LIGHT)
				continue;

			reachable.add(reachable.get(i).asUnder());
		}

		// An aquatic unit under, with range at most 1, can also reach the surface cell above it.
		if (hovered.under && unit.getDomain() == Domain.AQUATIC && totalMove <= 1)
			reachable.add(hovered.asNotUnder());

		return reachable;
	}

	public CommandType getMapData()
	{
		return board.getCommandType();
	}

	/**
	 * Best-first search over move points. bestCost keeps the most points left on reaching each
	 * cell, and frontier holds the cells still to expand. blocked keeps cells ruled out for the
	 * unit.
	 */
	private class MoveSearch
	{
		private final WarUnit origin;
		private final Set<HexPosition> blocked = new TreeSet<HexPosition>();
		private final HashMap<HexPosition, Integer> bestCost = new HashMap<HexPosition, Integer>();
		private final HashMap<HexPosition, Integer> frontier = new HashMap<HexPosition, Integer>();

		public MoveSearch(WarUnit origin)
		{
			this.origin = origin;
		}

		private void expand()
		{
			CellListPool<HexPosition> neighbors = CellListPool.obtain(game);
			while (frontier.size() > 0)
			{
				// Frontier entries come out in HashMap order, not best first; relax re-adds any
				// cell later reached with more points left, which keeps bestCost correct.
				HexPosition originPosition = frontier.keySet().iterator().next();
				int remainingMovement = frontier.remove(originPosition);

				neighbors.clear();
				fillRange(originPosition, 1, neighbors);

				this.relax(neighbors, remainingMovement);
			}

			CellListPool.release(neighbors);
		}

		private int tileCost(HexPosition position)
		{
			Tile tile = tileOf(position);
			// A cell off the board costs 99, which exhausts a unit's points in most cases.
			return tile == null ? 99 : (int)tile.type.statForKind(origin.type.movementKind).moveCost;
		}

		private void relax(CellListPool<HexPosition> neighbors, int remainingMovement)
		{
			int index = 0;
			final int iter = neighbors.size();
			while (index < iter)
			{
				HexPosition neighbor = neighbors.get(index++);
				int remainingCost = remainingMovement - this.tileCost(neighbor);

				// A neighbour is skipped when the points run out, when it is blocked, or when it
				// was already reached with as many points left or more.
				boolean hasMaxMovement_Blocked = remainingCost < 0 || blocked.contains(neighbor) || bestCost.get(neighbor) != null && bestCost.get(neighbor) >= remainingCost;
				if (hasMaxMovement_Blocked)
					continue;

				Integer frontierCost = frontier.get(neighbor);
				boolean discoveredFaster = frontierCost == null || frontierCost < remainingCost;
				if (!discoveredFaster)
					continue;

				Tile tile = tileOf(neighbor);
				// A unit that is under blocks every tile it cannot occupy.
				if (origin.position.under && !origin.canOccupy(tile))
				{
					blocked.add(neighbor);
					continue;
				}

				// For a unit under, the blocking unit is the one under at that cell; a unit of
				// another team blocks the cell entirely.
				WarUnit enemy = origin.position.under ? getUnitAtOrigin(tile.position) : getUnitAt(tile.position);
				boolean enemyIsBlocker = enemy != null && !game.isSameTeam(enemy, origin);
				if (enemyIsBlocker)
				{
					blocked.add(neighbor);
					continue;
				}

				bestCost.put(neighbor, remainingCost);
				// A cell is recorded as reachable but not expanded from when it lies next to an
				// enemy or leaves no points. For example, 4 points into cost-1 terrain leaves 3,
				// so the search goes on.
				boolean canExpand = !isEligibleTarget(origin, neighbor) && remainingCost > 0;
				if (canExpand)
					frontier.put(neighbor, remainingCost);
			}
		}

		public void collectInto(CellListPool<HexPosition> reachable)
		{
			reachable.clear();
			// Includes the start cell, which start records with the unit's full points.
			for (HexPosition entry : bestCost.keySet())
				reachable.add(entry);
		}

		public void start(boolean gainsMovePercentWithoutCarrier)
		{
			this.blocked.clear();
			this.bestCost.clear();
			this.frontier.clear();

			HexPosition start = this.origin.position;
			// A unit under uses its under move points, whatever the bonus flag says.
			short initialMove = start.under ? origin.type.getUnderMovePoints() : gainsMovePercentWithoutCarrier ? origin.type.getBonusMovePoints() : origin.type.getMovePoints();
			bestCost.put(start.asNotUnder(), (int)initialMove);
			frontier.put(start.asNotUnder(), (int)initialMove);

			this.expand();
		}
	}

	public String getName()
	{
		return this.getMapName();
	}

	public Terrain getTerrain()
	{
		return this.getRules();
	}

	public Tile getTile(HexPosition position)
	{
		return this.tileOf(position);
	}

	public Tile[][] tileGrid()
	{
		return this.getTiles();
	}

	public WarUnit unitAt(HexPosition position)
	{
		return this.getUnitAt(position);
	}

	public int distanceBetween(HexPosition a, HexPosition b)
	{
		return this.distance(a, b);
	}

	public CellListPool<HexPosition> cellsInRange(HexPosition position, int range)
	{
		return this.cellsWithin(position, range);
	}

	/** Adds the cells within the range of the position to the cells already in outCells. */
	public void fillArea(HexPosition position, int range, CellListPool<HexPosition> outCells)
	{
		this.fillRangeFrom(position, range, outCells);
	}

	public CellListPool<HexPosition> getReachableTiles(WarUnit unit, HexPosition from)
	{
		return this.computeReach(unit, from);
	}

	public boolean isInView(HexPosition position)
	{
		return this.visible != null && this.visible.contains(position);
	}

	/** Clears what is shown for the selected unit: its ranges and highlights. */
	public void clearTransient()
	{
		this.clearRanges();
		this.clearHighlights();
	}

	/** Whether a ground unit can stand on the cell. */
	public boolean isLand(HexPosition position)
	{
		Tile tile = this.tileOf(position);
		// Both the stat's presence and its moveCost are checked, since a null stat would fail the
		// second test.
		return tile != null && tile.type.statForKind(Domain.GROUND_LIGHT) != null
				&& tile.type.statForKind(Domain.GROUND_LIGHT).moveCost != 99;
	}

	/** The defence that the terrain of the cell gives the unit. */
	public int getDefenseBonus(WarUnit unit, HexPosition position)
	{
		Tile tile = this.tileOf(position);
		return tile == null ? 0 : tile.type.valueFor(unit.type);
	}

	/** Whether the unit has anything to use an ability on. */
	public boolean validateAction(WarUnit unit, ActionType actionType)
	{
		return this.hasAbilityTargets(unit, actionType);
	}

	/** Puts into the list the cells that the unit could attack from the cell. */
	public void simulateAttack(WarUnit unit, HexPosition from, CellListPool<HexPosition> outCells)
	{
		this.fillAttackTargets(unit, from, outCells);
	}

	/** Puts into the list the cells of units that the unit could turn from the cell. */
	public void simulateInfection(WarUnit unit, HexPosition from, CellListPool<HexPosition> outCells)
	{
		CellListPool<HexPosition> targets = CellListPool.obtain(game);
		this.fillAttackTargets(unit, from, targets);
		for (int i = 0; i < targets.size(); i++)
		{
			WarUnit target = this.getUnitAt(targets.get(i));
			if (target != null && target.type.isConvertible())
				outCells.add(targets.get(i));
		}
		CellListPool.release(targets);
	}

	/**
	 * The cells of the shortest path of the unit from its cell to the target, the target last,
	 * through cells that it can move to; empty when there is none.
	 */
	public PooledList<HexPosition> findPath(WarUnit unit, HexPosition target)
	{
		return this.findPath(unit, unit.position, target);
	}

	/** The same path from another start cell. */
	public PooledList<HexPosition> findPath(WarUnit unit, HexPosition start, HexPosition target)
	{
		CellListPool<HexPosition> path = CellListPool.obtain(game);
		java.util.HashMap<HexPosition, HexPosition> cameFrom = new java.util.HashMap<>();
		java.util.ArrayDeque<HexPosition> open = new java.util.ArrayDeque<>();
		// The start maps to itself, so it counts as visited and ends the path walk back.
		cameFrom.put(start, start);
		open.add(start);
		while (!open.isEmpty())
		{
			HexPosition cell = open.poll();
			if (cell.equals(target))
				break;
			CellListPool<HexPosition> next = CellListPool.obtain(game);
			this.fillRange(cell, 1, next);
			for (int i = 0; i < next.size(); i++)
			{
				HexPosition n = next.get(i);
				// Breadth-first over neighbours the unit could move to, ignoring occupants. The
				// first visit is kept, which gives the fewest steps.
				if (!cameFrom.containsKey(n) && this.canMoveTo(unit, n))
				{
					cameFrom.put(n, cell);
					open.add(n);
				}
			}
			CellListPool.release(next);
		}
		// An unreached target gives the empty path; a target equal to the start also gives an
		// empty path, since the walk back stops at once.
		if (!cameFrom.containsKey(target))
			return path;
		java.util.ArrayList<HexPosition> reversed = new java.util.ArrayList<>();
		// The walk back follows cameFrom from the target and stops before the start, so the start
		// is left out.
		for (HexPosition cell = target; !cell.equals(start); cell = cameFrom.get(cell))
			reversed.add(cell);
		for (int i = reversed.size() - 1; i >= 0; i--)
			path.add(reversed.get(i));
		return path;
	}

	/** The number of plague-infected units on the cell and around it. */
	public int getPlagueLevel(HexPosition position)
	{
		int level = 0;
		CellListPool<HexPosition> cells = CellListPool.obtain(game);
		this.fillRange(position, 1, cells);
		// The center is added by hand because fillRange leaves it out. A cell with an infected
		// unit on it and two infected neighbours gives 3.
		cells.add(position);
		for (int i = 0; i < cells.size(); i++)
		{
			WarUnit unit = this.getUnitAt(cells.get(i));
			if (unit != null && unit.plagueInfected)
				level++;
		}
		CellListPool.release(cells);
		return level;
	}
}
