/*
 * Fetches a filtered list of maps from the server and reuses a stored copy of the result for up to
 * a week. A caller builds it with a MapFilter and calls loadOrFetch. If a stored MapList is fresh,
 * it goes straight to the subclass's onResult. Otherwise execute sends the payload from
 * buildRequestPayload, and hasPayload parses the reply, stamps it with the current time, stores it
 * when there is no search text and passes it to onResult. The storage file name comes from the
 * filter's getFileName, which clearCachedResponse uses to drop the stored list.
 */
package app.request2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.command.ServerCommand;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.level2.MapList;
import app.maps.MapFilter;
import app.maps.Terrain;
import app.shop2.TimedOffer;
import app.ui3.StringTriple;
import app.ui3.UiFactory;
import app.valratro.MarkupReader;
import app.render.AppInstance;
import protocol.Request;
import protocol.RequestNode;
public abstract class CachedResponseRequest extends ServerCommand {

	/**
	 * Holds a copy of the filter made in the constructor, so later changes to the caller's
	 * MapFilter object do not affect this request's payload or file name.
	 */
	public final MapFilter request;

	/**
	 * Writes null under the file name the filter maps to, which replaces whatever list was stored
	 * for that filter.
	 */
	public static void clearCachedResponse(MapFilter filter) {
		final String filename = filter.getFileName();
		AppInstance.getInstance().getStorage().write(filename, null);
	}

	/**
	 * A list counts as fresh for seven days after it was saved. The version holds the save time in
	 * milliseconds, and 1000*60*60*24*7 is 604,800,000, so a list saved at time T is reused until
	 * T + 604,800,000. A null list is never fresh.
	 */
	private boolean isCacheFresh(MapList response) {
		return response != null && (response.getVersion() + 1000 * 60 * 60 * 24 * 7) > System.currentTimeMillis();
	}

	/**
	 * Returns null when nothing is stored. It also returns null when the stored bytes fail to
	 * deserialize, and in that case it deletes the file so the next load does not hit the same
	 * bytes again.
	 */
	private MapList loadCachedResponse() {
		MapList response = null;
		final String filename = request.getFileName();
		try {
			final byte[] content = AppInstance.getInstance().getStorage().read(filename);
			if (content != null) {
				final MapList loaded = new MapList();
				loaded.deserialize(content);
				response = loaded;
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppInstance.getInstance().getStorage().delete(filename);
		}
		return response;
	}

	/**
	 * Reads entries until the end of the tag that was current on entry, or until event type 1.
	 * Each opening tag 51 starts a MapInfo filled from its attributes, a tag 61 inside it adds
	 * author details, and the closing tag 51 appends the entry. A tag 61 seen while no entry is
	 * open is ignored.
	 */
	public static ArrayList<MapInfo> parseEntries(MarkupReader reader) {
		final ArrayList<MapInfo> entries = new ArrayList<MapInfo>();
		MapInfo current = null;
		// The tag is captured before the loop, so the loop stops at the end of this enclosing tag
		// and not at the end of a nested one.
		final short tagId = reader.getTagId();
		while (true) {
			final int eventType = reader.nextEvent();
			if (reader.matchesTag(eventType, (short) 51)) {
				final int mapId = reader.getIntAttr((short) 3);
				current = MapInfo.forId(mapId, reader.getStringAttr((short) 20));
				current.type = BattleSettings.MapType.fromIndex(reader.getIntAttr((short) 97));
				current.setTerrain(Terrain.fromOrdinal(reader.getIntAttr((short) 184)));
				current.maxPlayers = (short) reader.getIntAttrOr((short) 60, 0);
				current.promoted = reader.getIntAttr((short) 140);
				current.official = reader.hasAttr((short) 206);
				current.cached = reader.hasAttr((short) 258);
				current.updated = reader.hasAttr((short) 312);
				// When attribute 313 is missing, the visibility falls back to the first CardKind
				// constant.
				current.setVisibility(BattleSettings.CardKind.values()[reader.getIntAttrOr((short) 313,
						BattleSettings.CardKind.values()[0].ordinal())]);
				current.width = (short) reader.getIntAttr((short) 234);
				current.height = (short) reader.getIntAttr((short) 235);
				final int linkId = reader.getIntAttr((short) 13);
				// For a positive link id, a bracketed comma-separated link is built and registered
				// with the logged player under the map id. The name is inserted twice, with
				// everything except letters, digits and spaces removed. For example, "Isle #2,
				// North!" becomes 'Isle 2 North', so quotes and commas in a name cannot split the
				// fields.
				if (linkId > 0) {
					final StringBuilder b = new StringBuilder("[link://0");
					b.append(',').append(linkId);
					b.append(',').append('\'').append(current.name.replaceAll("[^A-Za-z0-9 ]", "")).append('\'');
					b.append(',').append('0');
					b.append(',').append('0');
					b.append(',').append('3');
					b.append(',').append('0');
					b.append(',').append('0');
					b.append(',').append('0');
					b.append(',').append(mapId);
					b.append(',').append('\'').append(current.name.replaceAll("[^A-Za-z0-9 ]", "")).append('\'');
					b.append(',').append(current.getTerrain().ordinal());
					b.append(']');
					final String gameLink = b.toString();
					UiFactory.getCanvas().loggedPlayer.addMapLink(mapId, linkId, gameLink);
				}
			} else if (reader.isTagEnd(eventType, (short) 51)) {
				// Clears current after adding the entry, so author tags that follow are ignored
				// until the next entry opens.
				entries.add(current);
				current = null;
			} else if (reader.matchesTag(eventType, (short) 61)) {
				if (current != null) {
					current.authorId = reader.getIntAttrOr((short) 5, 0);
					current.author = reader.getStringAttr((short) 20);
					current.authorRank = reader.getIntAttr((short) 55);
					current.authorData = reader.getStringAttr((short) 229);
				}
			} else if (reader.isTagEnd(eventType, tagId) || eventType == 1) {
				break;
			}
		}
		return entries;
	}

	/**
	 * Follows the same loop shape as parseEntries, but for tag 379. The attributes are read into a
	 * StringTriple on the opening tag, and the triple is appended on the closing tag.
	 */
	public static ArrayList<StringTriple> parseItemList(MarkupReader reader) {
		final ArrayList<StringTriple> strings = new ArrayList<StringTriple>();
		final short tagId = reader.getTagId();
		StringTriple item = null;
		while (true) {
			final int eventType = reader.nextEvent();
			if (reader.matchesTag(eventType, (short) 379)) {
				item = new StringTriple();
				item.second = reader.getStringAttr((short) 202);
				item.third = reader.getStringAttr((short) 20);
				item.first = reader.getStringAttr((short) 229);
			} else if (reader.isTagEnd(eventType, (short) 379)) {
				strings.add(item);
			} else if (reader.isTagEnd(eventType, tagId) || eventType == 1) {
				break;
			}
		}
		return strings;
	}

	/**
	 * Works like parseItemList but keys each offer by its id, so a later offer with the same id
	 * replaces the earlier one. Attribute 2 is read as milliseconds for the start date.
	 */
	public static HashMap<Integer, TimedOffer> parseItemMap(MarkupReader reader) {
		final HashMap<Integer, TimedOffer> items = new HashMap<Integer, TimedOffer>();
		final short tagId = reader.getTagId();
		TimedOffer offer = null;
		while (true) {
			final int eventType = reader.nextEvent();
			if (reader.matchesTag(eventType, (short) 284)) {
				offer = new TimedOffer();
				offer.setId(reader.getIntAttr((short) 3));
				offer.setPrice(reader.getStringAttr((short) 284));
				offer.setSource(reader.getIntAttr((short) 351));
				offer.setExpiration(reader.getIntAttr((short) 289));
				final long timeInMillis = reader.getLongAttr((short) 2);
				offer.setStartDate(new Date(timeInMillis));
				offer.setDescription(reader.getStringAttr((short) 202));
			} else if (reader.isTagEnd(eventType, (short) 284)) {
				items.put(offer.getId(), offer);
			} else if (reader.isTagEnd(eventType, tagId) || eventType == 1) {
				break;
			}
		}
		return items;
	}

	/**
	 * Uses command type 19 with scene mode 327. The caller's filter is copied through a serialize
	 * and deserialize round trip, and textFilter is assigned afterwards, so the copy's search text
	 * always matches the caller's.
	 */
	public CachedResponseRequest(MapFilter request) {
		super((byte) 19);
		this.sceneMode = 327;

		this.request = new MapFilter();
		this.request.deserialize(request.serialize());
		this.request.textFilter = request.textFilter;
	}

	/**
	 * Only results for filters with null or empty search text are stored, so a text search never
	 * writes to storage. Serialization or write failures are printed and otherwise ignored, and
	 * hasPayload still delivers the result.
	 */
	private void saveCachedResponse(MapList response) {
		if (this.request.textFilter == null || this.request.textFilter.isEmpty()) {
			try {
				final byte[] content = response.serialize();
				final String filename = this.request.getFileName();
				AppInstance.getInstance().getStorage().write(filename, content);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Request buildRequestPayload() {
		final Request commandRequest = buildRequest(commandType);
		final RequestNode params = addRootNode(commandRequest);
		addIntChild(params, (short) 14, 1);
		addIntChild(params, (short) 60, request.playerNumber);
		addIntChild(params, (short) 309, request.orderComparatorIndex);
		addIntChild(params, (short) 257, request.rating);
		addIntChild(params, (short) 313, request.size.ordinal());
		addIntChild(params, (short) 206, 0);
		addIntChild(params, (short) 184, -1);
		addStringChild(params, (short) 20, request.textFilter);
		return commandRequest;
	}

	/**
	 * With forceFetch false, a fresh stored list is delivered through onResult within this call
	 * and no server request is made. A stale, missing or unreadable list, or forceFetch true,
	 * leads to execute.
	 */
	public void loadOrFetch(boolean forceFetch) {
		if (!forceFetch) {
			final MapList cachedResponse = loadCachedResponse();
			if (isCacheFresh(cachedResponse)) {
				onResult(cachedResponse);
				return;
			}
		}
		execute();
	}

	@Override
	public boolean hasPayload() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 142, 3)) {
			return false;
		}
		final ArrayList<MapInfo> entries = parseEntries(xmlParser);
		if (entries == null) {
			return false;
		}
		final MapList response = new MapList();
		response.setVersion(System.currentTimeMillis());
		response.setMaps(entries);
		saveCachedResponse(response);
		onResult(response);
		return true;
	}

    /**
     * Receives the list from either source, the stored copy or a fresh server reply.
     */
    public abstract void onResult(MapList response);
}
