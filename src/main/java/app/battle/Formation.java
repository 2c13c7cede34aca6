/*
 * Builds one side's combined view of a team from the game's member list for the UnitHolder
 * interface. The constructors pick the members and call build once. build merges every member's
 * unit stats into one sorted list, sums each member's values, and keeps one color per race slot.
 * Each overridden getter returns the sum of the same-named value over the members' stats.
 */
package app.battle;

import app.maps.ColorScheme;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Formation implements UnitHolder
{
	private List<TeamUnitStats> entries;
	private ColorScheme[] equipment;
	private int totalAttack;
	private int totalDefense;
	private int totalSpeed;
	private int totalRange;
	private int totalCost;
	private byte side;
	private int totalSupply;

	public Formation(Game game, int team)
	{
		this.side = (byte)team;
		List<GamePlayer> roles = game.getTeamMembers(team);
		this.build(roles);
	}

	/**
	 * When enemies is true the members come from team id -team, but side still stores the given
	 * team.
	 */
	public Formation(Game game, int team, boolean enemies)
	{
		this.side = (byte)team;
		List<GamePlayer> roles = game.getTeamMembers(enemies ? -team : team);
		this.build(roles);
	}

	private void build(List<GamePlayer> roles)
	{
		this.entries = new ArrayList<TeamUnitStats>();
		// Three color slots indexed by race ordinal minus one, so ordinals 1 to 3 map to slots 0
		// to 2.
		this.equipment = new ColorScheme[3];
		boolean[] slots = new boolean[3];

		// colors are dropped when there are too many players or two share a race
		boolean excess = roles.size() > 3;
		for (GamePlayer player : roles)
		{
			GamePlayerStats stats = player.stats;
			int slot = player.race.ordinal() - 1;
			// A member whose race falls outside the three slots is skipped entirely: their units
			// and values are not added either.
			if (slot < 0 || slot >= slots.length)
				continue;

			// A second member of a race already seen clears that slot and sets excess, which later
			// clears every slot.
			if (slots[slot])
			{
				excess = true;
				this.equipment[slot] = null;
			}
			else
			{
				slots[slot] = true;
				this.equipment[slot] = ColorScheme.values()[player.getColorIndex()];
			}

			for (GamePlayerUnitStats dictUnit : stats.unitStats)
			{
				TeamUnitStats teamUnit = new TeamUnitStats(dictUnit);
				// The lookup depends on TeamUnitStats equality: a match absorbs the member's stats
				// through add, otherwise the new entry is appended.
				int index = this.entries.indexOf(teamUnit);
				if (index != -1)
				{
					TeamUnitStats existingUnit = this.entries.get(index);
					existingUnit.add(dictUnit);
				}
				else
					this.entries.add(teamUnit);
			}

			this.totalAttack += stats.getTeamId();
			this.totalDefense += stats.getSupply();
			this.totalSpeed += stats.getFunds();
			this.totalRange += stats.getPlayerIndex();
			this.totalCost += stats.getTurn();
			this.totalSupply += player.handicap;
		}

		// With more than three members or a repeated race, every slot becomes null, so
		// getFactionColor returns null for all races.
		if (excess)
		{
			for (int i = 0; i < this.equipment.length; i++)
				this.equipment[i] = null;
		}

		Collections.sort(this.entries, Comparators.forUnitStats());
	}

	@Override
	public int getTeamId()
	{
		return this.totalAttack;
	}

	@Override
	public int getTurn()
	{
		return this.totalCost;
	}

	public int getTotalSupply()
	{
		return this.totalSupply;
	}

	@Override
	public int getFunds()
	{
		return this.totalSpeed;
	}

	public byte getSide()
	{
		return this.side;
	}

	/**
	 * Returns the same value as getSide.
	 */
	public byte getTeamPos()
	{
		return this.side;
	}

	@Override
	public int getSupply()
	{
		return this.totalDefense;
	}

	@Override
	public List<TeamUnitStats> getUnits()
	{
		// Returns the internal list itself, so changes made by a caller change this formation.
		return this.entries;
	}

	@Override
	public int getPlayerIndex()
	{
		return this.totalRange;
	}

	@Override
	public ColorScheme getFactionColor(UnitRace race)
	{
		// Uses the same race-to-slot mapping as build; races outside the three slots give null.
		int slot = race.ordinal() - 1;
		if (slot < 0 || slot >= this.equipment.length)
			return null;
		return this.equipment[slot];
	}
}
