/*
 * Serializable holder for one favorite-map entry: owning player, map id, texts, path, dates, size
 * and a timestamp, filled through setters. Equality and hashing rest only on a few of these
 * fields.
 */
package app.maps;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class MapFavorite implements Serializable {
	private int playerId;
	private long favoriteId;
	private int mapId;
	private String description;
	private String name;
	private String path;
	private Date lastPlayed;
	private String author;
	private Date featuredDate;
	private short width;
	private short height;
	private long timestamp;

	public String getPath() {
		return this.path;
	}

	public Date getFeaturedDate() {
		return featuredDate;
	}

	public int getMapId() {
		return mapId;
	}

	public String getName() {
		return this.name;
	}

	public String getAuthor() {
		return this.author;
	}

	/**
	 * Identity is player, featured date and map id. featuredDate may be unset on either object.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The class comparison keeps subclasses from ever being equal to a MapFavorite.
		if (o != null && this.getClass() == o.getClass()) {
			MapFavorite that = (MapFavorite) o;
			if (this.playerId != that.playerId) {
				return false;
			}
			if (!Objects.equals(this.featuredDate, that.featuredDate)) {
				return false;
			}
			return this.mapId == that.mapId;
		}
		return false;
	}

	public String getDescription() {
		return this.description;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFeaturedDate(Date featuredDate) {
		this.featuredDate = featuredDate;
	}

	/**
	 * Leaves out featuredDate, so objects that equals treats as equal always share a hash, and
	 * entries that differ only in featured date share one too.
	 */
	@Override
	public int hashCode() {
		int result = this.playerId;
		result = 31 * result + this.mapId;
		return result;
	}

	public void setWidth(short width) {
		this.width = width;
	}

	public void setHeight(short height) {
		this.height = height;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLastPlayed(Date lastPlayed) {
		this.lastPlayed = lastPlayed;
	}

	@Override
	public String toString() {
		return "MapFavorite{id=" + this.favoriteId + ", playerId=" + this.playerId + ", mapId=" + this.mapId +
				", featuredForDate=" + this.featuredDate + "}";
	}
}
