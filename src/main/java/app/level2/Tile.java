/*
 * Represents one grid cell of a terrain type at a fixed hex position, with its owner, a bit set of
 * flags and per-tile drawing state. refresh compares the game's current build state and the owner
 * with what the sprites were last built for. It rebuilds two Spine skeletons and their animation
 * when either changed or a skeleton is missing. getSprite then picks one of the two by frame rate.
 * Ownership checks go through the game's player array to compare teams.
 */
package app.level2;

import app.animation.OverlayCache;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.PositionProvider;
import app.battle.UnitRace;
import app.battle.WarUnit;
import app.render.GameApplication;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Skeleton;

public class Tile implements PositionProvider {
	private Skeleton normalSprite;
	private Skeleton fastSprite;
	public AnimationState animation;
	/**
	 * Bit set changed by addFlag, removeFlag, clearFlags and keepLowFlags, and read by hasFlag.
	 */
	public transient int flags;
	public transient int lastRefresh = -1;
	/**
	 * Owner the sprites were last built for; -1 until the first build.
	 */
	public short lastOwner = -1;
	public TileType.BuildState buildState = TileType.BuildState.NONE;
	public final TileType type;
	/**
	 * Index into the game's player array, or -1 for no owner.
	 */
	public short owner;
	public boolean dirty;
	/** Set once a player has seen the tile, and kept. */
	public boolean revealed;
	// Drawing state that the renderers keep per tile.
	public transient int color;
	public transient int paintColor;
	public transient int variant;
	public transient boolean seen;
	public transient boolean drawn;
	public final HexPosition position;

	public Tile(TileType unitType, int i, int j) {
		type = unitType;
		owner = -1;
		position = HexPosition.of(i, j);
	}
	
	public void addFlag(int flagMask) {
		flags = flagMask | flags;
	}
	
	/**
	 * An owner of -1, or one outside the player array, is owned by no team.
	 */
	public boolean isOwnedBy(Game g, byte team) {
		return owner >= 0 && owner < g.players.length
				&& g.players[owner].teamPos == team;
	}

	/**
	 * Compares against the team of the unit's owning player.
	 */
	public boolean isOwnedBy(Game g, WarUnit unit) {
		return isOwnedBy(g, g.players[unit.owner].teamPos);
	}

	@Override
	public HexPosition position() {
		return position;
	}

	public void clearFlags() {
		flags = 0;
	}

	/**
	 * Keeps bits 0 to 5 and clears the rest, so flags 0x4A become 0x0A.
	 */
	public void keepLowFlags() {
		flags = 63 & flags;
	}

	public boolean isAt(HexPosition hexPosition) {
		return hexPosition != null && hexPosition.column == position.column && hexPosition.row == position.row;
	}

	/**
	 * Uses the fast skeleton when the average frame rate is above 40 and the normal one otherwise.
	 * Either may be null when refresh found no sheet.
	 */
	public Skeleton getSprite() {
		if(GameApplication.get().fpsAverage > 40.0F){
			return fastSprite;
		}
		return normalSprite;
	}

	public boolean isOwned() {
		return owner != -1;
	}

	public void removeFlag(int flagMask) {
		flags = ~flagMask & flags;
	}

	/**
	 * True when any bit of the mask is set, not only when all are.
	 */
	public boolean hasFlag(int flagMask) {
		return (flagMask & flags) != 0;
	}

	// Rebuilds the sprites and animation when the build state, the owner or the sprites changed.
	public void refresh(Game g) {
		TileType.BuildState st = g.getTileStatus(this);
		if (buildState != st || (normalSprite == null || fastSprite == null) || owner != lastOwner) {
			UnitRace r = owner != -1 ? g.players[owner].race : UnitRace.Invalid;
			OverlayCache.AnimationState as = OverlayCache.AnimationState.IDLE;
			// The animation is chosen only when the build state changed; a rebuild caused by an
			// owner change or missing sprites uses IDLE. While a tile is being captured or
			// constructed, the race comes from the unit standing on it rather than from the owner.
			if (st != buildState) {
				buildState = st;
				if (st == TileType.BuildState.CAPTURING || st == TileType.BuildState.CONSTRUCTING) {
					as = OverlayCache.AnimationState.CAPTURE;
					r = g.getUnitAtTile(position.column, position.row).type.race;
				} else if (st == TileType.BuildState.HARBOR) {
					as = OverlayCache.AnimationState.HARBOR;
				} else if (st == TileType.BuildState.CITY_MINING) {
					as = OverlayCache.AnimationState.CAPTURE;
				}
			}

			// With no sheet for this terrain and race, both sprites stay null, so the next refresh
			// tries again.
			OverlayCache.SheetType bt = OverlayCache.baseForTerrain(type.typeId, r);
			if (bt != null) {
				normalSprite = new Skeleton(
						OverlayCache.loadSheetWithIndex(bt, g.getPlayerInfo(owner).getColorIndex()));
				fastSprite = new Skeleton(
						OverlayCache.loadSheetAt(bt, g.getPlayerInfo(owner).getColorIndex(), true));
				animation = new AnimationState(OverlayCache.getCacheForType(bt));

				// Falls back to IDLE when the chosen animation cannot be set on this sheet.
				try {
					animation.setAnimation(0, as.name, true);
				} catch (Exception ex) {
					animation.setAnimation(0, OverlayCache.AnimationState.IDLE.name, true);
				}
				// A tiny update, then applying the pose and the world transform, leaves both
				// skeletons posed before they are drawn.
				animation.update(0.001F);
				animation.apply(normalSprite);
				animation.apply(fastSprite);
				normalSprite.updateWorldTransform();
				fastSprite.updateWorldTransform();
				// Recording the owner stops the same owner change from causing another rebuild.
				lastOwner = owner;
			} else {
				normalSprite = null;
				fastSprite = null;
				lastOwner = owner;
			}
		}
	}

	@Override
	public String toString() {
		return type + "@" + position + ", owner:" + owner;
	}
}
