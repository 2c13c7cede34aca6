package app.campaign;

import java.util.HashMap;

import app.ai.Mission;

/**
 * Campaign missions edited in the map editor, by mission index. An entry stands in for the
 * campaign's own mission of that index.
 */
public class MissionOverrides {
    private static final HashMap<Integer, Mission> missions = new HashMap<>();

    public static void put(int index, Mission mission) {
        missions.put(index, mission);
    }

    /** The edited mission of an index, or null when it was not edited. */
    public static Mission get(int index) {
        return missions.get(index);
    }
}
