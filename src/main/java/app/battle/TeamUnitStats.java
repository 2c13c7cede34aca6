/*
 * Sums one unit type's per-player counts across a team and offers the same Coordinate view as
 * GamePlayerUnitStats. It starts as a copy of one player's entry, and add folds in further
 * entries.
 */
package app.battle;

public class TeamUnitStats implements Coordinate {
    public int unitId;
    public int purchasedCount;
    public int enemyKilled;
    public int friendlyKilled;
    
    public TeamUnitStats(final GamePlayerUnitStats gamePlayerUnitStats) {
        this.unitId = gamePlayerUnitStats.unitId;
        this.purchasedCount = gamePlayerUnitStats.purchasedCount;
        this.enemyKilled = gamePlayerUnitStats.enemyKilled;
        this.friendlyKilled = gamePlayerUnitStats.friendlyKilled;
    }
    
    public void add(final GamePlayerUnitStats gamePlayerUnitStats) {
        // An entry for a different unitId is ignored, so entries must be grouped by unit first.
        // For example, a team entry for unit 7 with 2 enemy kills plus a player's entry with 3
        // gives 5.
        if (gamePlayerUnitStats.unitId == this.unitId) {
            this.purchasedCount += gamePlayerUnitStats.purchasedCount;
            this.enemyKilled += gamePlayerUnitStats.enemyKilled;
            this.friendlyKilled += gamePlayerUnitStats.friendlyKilled;
        }
    }
    
    @Override
    public int getRow() {
        return this.enemyKilled;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Equal whenever unitIds match, which agrees with hashCode.
        return o instanceof TeamUnitStats && this.unitId == ((TeamUnitStats)o).unitId;
    }
    
    @Override
    public int getColumn() {
        return this.friendlyKilled;
    }
    
    @Override
    public int hashCode() {
        return this.unitId;
    }
    
    @Override
    public int getDepth() {
        return this.unitId;
    }
    
    @Override
    public String toString() {
        return "TeamUnitStats{unitId=" + this.unitId + ", purchasedCount=" + this.purchasedCount + ", enemyKilled=" + this.enemyKilled + ", friendlyKilled=" + this.friendlyKilled + '}';
    }
}
