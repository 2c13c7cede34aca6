package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;

/**
 * Chooses the mission that follows this one. A campaign mission names it by its index (negative
 * for the bonus missions, 0 for the next one in order); a mission made in the editor names the
 * map of the mission to link.
 */
public class LinkScenarioAction extends Action {

    private int missionIndex;
    private String mapName = "";

    public LinkScenarioAction(int missionIndex) {
        this.missionIndex = missionIndex;
    }

    public int getMissionIndex() {
        return missionIndex;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    @Override
    Type getType() {
        return Type.LINK_SCENARIO;
    }

    @Override
    public int getCode() {
        return 1914;
    }

    @Override
    Action copy() {
        LinkScenarioAction copy = new LinkScenarioAction(missionIndex);
        copy.mapName = mapName;
        return copy;
    }

    @Override
    void apply(Game game) {
        CampaignManager.pendingMissionIndex = missionIndex;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        missionIndex = reader.readInt();
        mapName = reader.readString();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeInt(missionIndex);
        writer.writeUTF(mapName);
    }

    @Override
    public String toString() {
        return "Link scenario: " + (mapName.isEmpty() ? String.valueOf(missionIndex) : mapName);
    }
}
