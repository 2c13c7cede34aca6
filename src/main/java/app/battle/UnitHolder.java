package app.battle;

import app.maps.ColorScheme;

/**
 * Gives read access to a player's state: team, turn, funds, supply, faction colours and unit
 * coordinates.
 */
public interface UnitHolder
{
    int getTeamId();

    int getTurn();

    int getFunds();

    int getSupply();


    ColorScheme getFactionColor(UnitRace unitRace);

    Iterable<? extends Coordinate> getUnits();

    int getPlayerIndex();
}
