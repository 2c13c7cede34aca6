/*
 * Turns an editor GameMap into a command 24 request tree. buildRequestPayload puts buildMapBody's
 * node under the root. That node holds the header values, then the terrain cells, then the objects
 * (units, then base markers), then per-kind unit stats that differ from the defaults, and last the
 * Base64 game state. Several header tags and the 366 state text use the same tag numbers that
 * LoadGameRequest.readGame reads. On success a summary dialog is shown and the filtered map list
 * opens for the map's player count.
 */
package app.request2;

import app.asset.Base64Codec;
import app.battle.UnitType;
import app.level2.TileType;
import app.maps.GameMap;
import app.maps.MapFilter;
import app.editor.Placement;
import protocol.Request;
import protocol.RequestNode;
import app.request.ShopRequest;
import text.StringUtils;

/**
 * A complete Map into a request.
 *
 */
public class MapExportRequest extends ShopRequest {

    private final GameMap map;

    public MapExportRequest(GameMap map) {
        super((byte) 24);
        this.sceneMode = 802;
        this.map = map;
    }

    /**
     * For each team from 0 to maxPlayers-1 the whole base list is scanned, so the cost is teams
     * times markers. A team's node is created at its first visible marker, so teams with none add
     * nothing. Markers whose owner falls outside that range are never written.
     */
    private RequestNode buildMarkers() {
        RequestNode markersNode = newNode( (short) 173 );
        for (int team=0; team<map.maxPlayers; team++) {
            RequestNode playerNode = null;
            for (Placement marker: map.getBaseTiles()) {
                if (marker.owner!=team || !marker.isVisibleOn(map)) continue;
                if (playerNode==null) {
                    playerNode = addChildNode(markersNode, (short) 61);
                    addIntChild(playerNode, (short) 3, team);
                }
                RequestNode unitNode = addChildNode(playerNode, (short) 109);
                addIntChild(unitNode, (short) 23, marker.position.column);
                addIntChild(unitNode, (short) 24, marker.position.row);
            }
        }
        return markersNode;
    }

    /**
     * Cells are visited column by column over getSlotCount columns and getMapCount rows. Empty
     * cells are skipped, so a map of only empty tiles gives a terrain node with no children.
     */
    private RequestNode buildTerrain() {
        RequestNode terrainNode = newNode((short) 21);
        for (int column=0; column<map.getSlotCount(); column++)
            for (int row=0; row<map.getMapCount(); row++) {
                TileType terrainID = map.getMapAt(column, row);
                if (terrainID==TileType.empty) continue;
                RequestNode tileNode = addChildNode(terrainNode, (short) 22);
                addIntChild(tileNode, (short) 117, column);
                addIntChild(tileNode, (short) 150, row);
                addIntChild(tileNode, (short) 162, terrainID.typeId);
            }
        return terrainNode;
    }

    /**
     * Units are added before markers, which fixes their order in the request.
     */
    private RequestNode buildObjects() {
        RequestNode objectsNode = newNode( (short) 76 );
        objectsNode.addChild(buildUnits());
        objectsNode.addChild(buildMarkers());
        return objectsNode;
    }

    /**
     * Uses the same per-team grouping as buildMarkers, and each unit node also carries its type
     * id.
     */
    private RequestNode buildUnits() {
        RequestNode unitsNode = newNode( (short) 70 );
        for (int team=0; team<map.maxPlayers; team++) {
            RequestNode playerNode = null;
            for (Placement unit: map.getUnitTiles()) {
                if (unit.owner!=team || !unit.isVisibleOn(map)) continue;
                if (playerNode==null) {
                    playerNode = addChildNode(unitsNode, (short) 61);
                    addIntChild(playerNode, (short) 3, team);
                }
                RequestNode unitNode = addChildNode(playerNode, (short) 31);
                addIntChild(unitNode, (short) 97, unit.type.getId());
                addIntChild(unitNode, (short) 23, unit.position.column);
                addIntChild(unitNode, (short) 24, unit.position.row);
            }
        }
        return unitsNode;
    }

    private RequestNode buildMapBody() {
        RequestNode mapNode = newNode((short) 51);
        addStringChild(mapNode, (short) 20,  map.getName());
        // For example, 15 slot columns and 12 map rows go out as 16 and 13.
        addIntChild(mapNode,    (short) 53,  map.getSlotCount() + 1); // + 1
        addIntChild(mapNode,    (short) 54,  map.getMapCount() + 1); // + 1
        addIntChild(mapNode,    (short) 60,  map.maxPlayers);
        addIntChild(mapNode,    (short) 153, map.creditsPerBase);
        addIntChild(mapNode,    (short) 52,  map.defeatMode.ordinal());
        addIntChild(mapNode,    (short) 123, map.getVisibility().ordinal());
        addIntChild(mapNode,    (short) 184, map.getTheme().ordinal());
        addStringChild(mapNode, (short) 236, map.scriptText);
        addIntChild(mapNode,    (short) 193, map.creditsAtStart);
        addStringChild(mapNode, (short) 414, map.notes);
        mapNode.addChild(buildTerrain());                   // TERRAIN
        mapNode.addChild(buildObjects());                   // OBJECTS
        UnitType[] units = map.playerSlots;
        // The stats node exists only if at least one slot type is not default. Each type node
        // lists only attributes that differ from its kind's default, so a type with one changed
        // attribute sends its kind plus that one value.
        if (units.length>0) {
            RequestNode unitsCountNode = null;
            for (UnitType type: units)
                if (!type.isDefault()) {
                    if (unitsCountNode==null) {
                        unitsCountNode = newNode((short) 387);
                    }
                    RequestNode aunit = newNode((short) 31);
                    addIntChild(aunit, (short) 111, type.kind.ordinal());
                    for (Short attr: UnitType.ATTRIBUTES )
                        if (type.getAttribute(attr) != UnitType.getDefaultAttribute(type.kind, attr))
                            addIntChild(aunit, attr,   type.getAttribute(attr));
                    unitsCountNode.addChild(aunit);
                }
            if (unitsCountNode!=null) {
                mapNode.addChild(unitsCountNode);
            }
        }
        // Tag 366 carries the state as Base64 text, which readGame passes to setMissionData.
        if (map.hasGameState()) {
            RequestNode stateNode = newNode((short) 366);
            stateNode.setText(Base64Codec.encodeToString(map.getGameState().serialize()));
            mapNode.addChild(stateNode);
        }
        return mapNode;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);
        body.addChild(buildMapBody());
        return request;
    }

    @Override
    public boolean hasPayload() {
        // The message is text 839 with '#' replaced by text 774 and '$' by text 128, plus a line
        // of text 857 with '#' replaced by the player's experience. The base result is returned
        // whether or not this runs.
        boolean result = super.hasPayload();
        if (succeeded) {
            String message = StringUtils.replaceCharWithString(getText(839), '#', getText(774));
            message = StringUtils.replaceCharWithString(message, '$', getText(128));
            message +=  "\n" + StringUtils.replaceCharWithInt( getText(857), '#', canvas.loggedPlayer.experience);
            this.showDialog( getText(838), message);
            MapFilter filter = new MapFilter();
            filter.playerNumber = map.maxPlayers;
            Screen.showFiltered(filter);
        }
        return result;

    }

}
