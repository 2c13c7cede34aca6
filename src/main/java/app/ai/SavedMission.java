package app.ai;

import app.battle.Category;
import app.battle.UnitRace;
import app.level2.BattleSettings;
import app.level2.MapInfo;

/**
 * The choices for a local game or mission before it starts: its kind, map, races, teams and
 * difficulty. MissionLauncher.restoreGame builds the game from it.
 */
public class SavedMission {
    public final Category category;
    public final Category rules;
    public Mission.Difficulty difficulty = Mission.Difficulty.EASY;
    public UnitRace[] races = UnitRace.NONE;
    public BattleSettings map;
    public BattleSettings settings;
    public MapInfo mapInfo;
    public int teamMatch;
    public int teamMode;
    public boolean flagsEnabled;
    public boolean skipPersist;
    public boolean localPlay;
    public boolean flushReplay = true;

    public SavedMission(Category category) {
        this.category = category;
        this.rules = category;
        this.flushReplay = category.flushReplay;
    }

    public static SavedMission forCategory(Category category) {
        return new SavedMission(category);
    }

    public static SavedMission create(Category category) {
        return new SavedMission(category);
    }

    /** Plays on the map of the settings, with one race a seat. */
    public void setMap(BattleSettings map) {
        this.map = map;
        this.settings = map;
        this.mapInfo = map.mapInfo;
        int count = map.getPlayerCount();
        if (this.races.length != count) {
            UnitRace[] races = new UnitRace[count];
            for (int i = 0; i < count; i++) {
                races[i] = i < this.races.length ? this.races[i] : UnitRace.PLAYABLE[i % UnitRace.PLAYABLE.length];
            }
            this.races = races;
        }
    }

    public void setBattle(BattleSettings settings) {
        setMap(settings);
    }

    public void readFrom(BattleSettings settings) {
        setMap(settings);
    }

    /** Makes the settings ready for restoreGame. */
    public void build() {
        if (this.settings == null && this.map != null) {
            setMap(this.map);
        }
    }

    /** Takes over the choices made in the setup scenes. */
    public void commit() {
        this.teamMatch = this.teamMode;
        build();
    }
}
