/*
 * Requests one page of dated map entries (command 89) and groups the reply by day.
 * buildRequestPayload sends the page number and a start timestamp. When the reply arrives,
 * hasPayload rebuilds itemsByDate from each tag 51 element, keyed by the entry's featured date
 * formatted as yyyy-MM-dd.
 */
package app.request2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import app.command.ServerCommand;
import app.maps.MapFavorite;
import protocol.Request;
import protocol.RequestNode;
public class DatedItemsRequest extends ServerCommand {

	private int pageNumber;

	private long sinceTimestamp;

	/**
	 * Holds at most one entry per day, so when two entries share a featured day, the later one in
	 * the reply wins.
	 */
	public HashMap<String, MapFavorite> itemsByDate;

	/**
	 * Requests page 0 with a timestamp of 0.
	 */
	public DatedItemsRequest() {
		this(0, 0);
	}

	public DatedItemsRequest(int pageNumber, long sinceTimestamp) {
		super((byte) 89);
		this.pageNumber = 0;
		this.sinceTimestamp = 0;
		itemsByDate = new HashMap<String, MapFavorite>();
		this.pageNumber = pageNumber;
		this.sinceTimestamp = sinceTimestamp;
	}

	@Override
	protected Request buildRequestPayload() {
		final Request commandRequest = buildRequest(commandType);
		final RequestNode params = addRootNode(commandRequest);
		addIntChild(params, (short) 79, pageNumber);
		addLongChild(params, (short) 2, sinceTimestamp);
		return commandRequest;
	}

	@Override
	public boolean hasPayload() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return false;
		}
		// The map is cleared only after tag 6 is found, so a reply without that tag returns false
		// and leaves the previous entries in place.
		itemsByDate.clear();
		while (!xmlParser.isDocEnd()) {
			final int eventType = xmlParser.nextEvent();
			if (xmlParser.matchesTag(eventType, (short) 51)) {
				final MapFavorite entry = new MapFavorite();
				entry.setMapId(xmlParser.getIntAttr((short) 79));
				entry.setPlayerId(xmlParser.getIntAttr((short) 5));
				entry.setWidth((short) xmlParser.getIntAttr((short) 49));
				entry.setHeight((short) xmlParser.getIntAttr((short) 97));
				final long startTimeInMillis = xmlParser.getLongAttr((short) 2);
				entry.setFeaturedDate(new Date(startTimeInMillis));
				final long lastEventInMillis = xmlParser.getLongAttr((short) 328);
				entry.setLastPlayed(new Date(lastEventInMillis));
				entry.setTimestamp(xmlParser.getLongAttr((short) 265));
				entry.setPath(xmlParser.getStringAttr((short) 82));
				entry.setName(xmlParser.getStringAttr((short) 20));
				entry.setDescription(xmlParser.getStringAttr((short) 229));
				entry.setAuthor(xmlParser.getStringAttr((short) 377));
				// SimpleDateFormat uses the default time zone, so the day key depends on the
				// device. A featured time just after midnight UTC is keyed as the previous day in
				// a zone west of UTC.
				final String key = new SimpleDateFormat("yyyy-MM-dd").format(entry.getFeaturedDate());
				itemsByDate.put(key, entry);
			} else if (eventType == 1) {
				break;
			}
		}
		return true;
	}
}
