/*
 * Models one terrain type by its numeric id: the constructor derives the sprite index and the
 * drawing flags from the id, and a table indexed by Domain ordinal holds the per-domain stats that
 * movement, values and availability checks read. For drawing connected pieces, computeEdgeMask
 * looks at the six neighbours through a MapSource and builds a six-bit mask (1, 2, 4 on the left;
 * 8, 16, 32 on the right). drawUnitLayer passes that mask either to drawUnit, which places spine
 * pieces, or to drawSegments, which fills polygons taken from a fixed vertex table. The polygon
 * helpers write into static scratch arrays shared by every instance. findBestCandidate ranks cells
 * by the value of their terrain for a unit type.
 */
package app.level2;

import app.animation.SpineAnimPlayer;
import app.animation.UnitLayerRenderer;
import app.battle.HexPosition;
import app.battle.PooledList;
import app.battle.UnitStats;
import app.battle.UnitType.Domain;
import app.battle.WarUnit;
import app.config.GameConfig;
import app.maps.MapSource;
import app.render.Graphics;
import app.ui3.UiFactory;
import anim.ColorUtil;
import anim.Gob;
import calnenix.CalneNixCanvas;

public class TileType {

    /**
     * Table read by forId and indexed by type id; forId needs it assigned and holding an entry at
     * that id.
     */
    public static TileType[] instances;
    /**
     * Type 0: sprite index 0, no icon or layer, and neither heavy nor directional.
     */
    public static final TileType empty = new TileType(0);
    /**
     * Id 14 is one of the two heavy types whose layer is drawn, and the only one that draws with
     * slotsSecondary.
     */
    public static int defaultTypeId = 14;
    /**
     * Gob indices for the first, second and third piece of drawSegments; every type but 14 uses
     * these.
     */
    private static final int[] slotsPrimary = {6, 5, 4};
    /**
     * Gob indices used by drawSegments in place of slotsPrimary when the type id is 14.
     */
    private static final int[] slotsSecondary = {3, 2, 1};
    public boolean canAttack;
    public boolean canBuild;
    public boolean canCapture;
    public boolean canMove;
    public String name;
    public byte typeId;
    /**
     * One entry per Domain ordinal, filled from outside; a null entry means no stats for that
     * domain, which isSingle and UnitType.acceptsTerrain treat as impassable.
     */
    public final UnitStats[] statsByKind;
    /**
     * True only for ids 12 and 14 and read through isHeavy; heavy neighbours take precedence in
     * computeEdgeMask.
     */
    private final boolean isCommander;
    /**
     * False only for ids 0, 7, 8, 10 and 11, read through isDirectional; type 12's fallback in
     * adjacentBitsLow uses it.
     */
    private final boolean isMobile;
    public boolean showsIcon;
    /**
     * Flags by Domain ordinal; only setAvailable sets them and nothing here clears them.
     */
    private boolean[] availableKinds = new boolean[Domain.values().length];
    /**
     * Set when any domain has been made available, so hasAnyAvailable needs no scan.
     */
    private boolean available;
    public boolean rendersLayer;
    public int spriteIndex;
    public short tileCost;

    public enum BuildState {
        NONE,
        CONSTRUCTING,
        CAPTURING,
        OPENING,
        OPEN,
        CLOSING,
        HARBOR,
        CITY_MINING,
        HEALING
    }

    // Vertex pairs (x, y) inside a 160x160 hex tile, addressed by index
    private static final float[] coordinates = {80.0f, 0.0f, 106.0f, 40.0f, 160.0f, 40.0f, 160.0f, 80.0f, 160.0f, 120.0f, 106.0f, 120.0f, 80.0f, 159.0f, 53.0f, 120.0f, 0.0f, 120.0f, 0.0f, 80.0f, 0.0f, 40.0f, 53.0f, 40.0f, 80.0f, 80.0f, 160.0f, 0.0f, 160.0f, 159.0f, 0.0f, 159.0f, 0.0f, 0.0f, 26.666666f, 80.0f, 133.33333f, 80.0f, 80.0f, 120.0f, 80.0f, 40.0f};
    /**
     * Scratch buffers for the polygon helpers, shared by every instance; each call overwrites them
     * before drawing.
     */
    private static final float[] pointsThree = new float[6];
    private static final float[] pointsFour = new float[8];
    private static final float[] pointsFive = new float[10];
    /**
     * Order is precedence: the first id in this list that any neighbour matches decides the bits,
     * and later ids are not looked at.
     */
    private static byte[] adjacentTypes = {2, 8, 13, 9};

    /**
     * Sprite index and flags come from the id alone; ids without a case, such as 0 or 1, get
     * sprite 0 and no icon.
     */
    public TileType(int id) {
        this.statsByKind = new UnitStats[Domain.values().length];
        this.typeId = (byte) id;
        boolean mobile = false;
        switch (id) {
            case 2:
                this.spriteIndex = 1;
                this.showsIcon = true;
                break;
            case 3:
                this.spriteIndex = 2;
                break;
            case 4:
                this.spriteIndex = 3;
                break;
            case 5:
                this.spriteIndex = 4;
                break;
            case 6:
                this.spriteIndex = 5;
                break;
            case 7:
                this.spriteIndex = 6;
                break;
            case 8:
                this.spriteIndex = 7;
                break;
            case 9:
                this.spriteIndex = 1;
                this.showsIcon = true;
                break;
            case 10:
                this.spriteIndex = 8;
                break;
            case 11:
                this.spriteIndex = 9;
                break;
            case 12:
                this.spriteIndex = 6;
                this.showsIcon = true;
                this.rendersLayer = true;
                break;
            case 13:
                this.spriteIndex = 10;
                break;
            case 14:
                this.spriteIndex = 0;
                this.showsIcon = true;
                this.rendersLayer = true;
                break;
            case 15:
                this.spriteIndex = 11;
                break;
            case 16:
                this.spriteIndex = 12;
                break;
            case 17:
                this.spriteIndex = 13;
                break;
            default:
                this.spriteIndex = 0;
                break;
        }
        // Ids 12 and 14 are the two types that both show an icon and render a layer.
        boolean heavy = id == 14 || id == 12;
        this.isCommander = heavy;
        // Every id other than these five, including ids with no case in the switch, counts as
        // directional.
        if (id != 0 && id != 7 && id != 11 && id != 10 && id != 8) {
            mobile = true;
        }
        this.isMobile = mobile;
    }

    // Connection bits on the left side: 1 upper, 2 side, 4 lower
    private int adjacentBitsLow(TileType upper, TileType side, TileType lower) {
        byte[] types = adjacentTypes;
        int length = types.length;
        int bits = 0;
        int index = 0;
        // Example: upper is type 8 and side is type 2. Type 2 is tested first; upper and lower
        // miss, the side matches, and the result is 2, even though upper would have matched type 8
        // later.
        while (true) {
            if (index < length) {
                byte type = types[index];
                // Upper and lower are tested together, so both bits are set when both match the
                // same id; the side is tested only if neither matched. The result is therefore 0,
                // 1, 2, 4 or 5, never 3, 6 or 7.
                bits = (upper != null && upper.typeId == type ? 1 : 0) | bits | (lower != null && lower.typeId == type ? 4 : 0);
                if (bits != 0) {
                    break;
                }
                bits |= (side != null && side.typeId == type ? 2 : 0);
                if (bits != 0) {
                    break;
                }
                index++;
            } else {
                // No neighbour matched any id in the list.
                bits = 0;
                break;
            }
        }
        // Only type 12 has further fallbacks when nothing matched: first neighbours of id 1, then
        // directional neighbours, each with the same upper/lower-before-side precedence.
        if (this.typeId == 12 && bits == 0) {
            bits = (upper != null && upper.typeId == 1 ? 1 : 0) | bits | (lower != null && lower.typeId == 1 ? 4 : 0);
            if (bits == 0) {
                bits |= (side != null && side.typeId == 1 ? 2 : 0);
                if (bits == 0) {
                    bits = (upper != null && upper.isDirectional() ? 1 : 0) | bits | (lower != null && lower.isDirectional() ? 4 : 0);
                    if (bits == 0) {
                        bits |= (side != null && side.isDirectional() ? 2 : 0);
                    }
                }
            }
        }
        return bits;
    }

    // Connection bits on the right side: 8 upper, 16 side, 32 lower
    private int adjacentBitsHigh(TileType upper, TileType side, TileType lower) {
        // The same search as adjacentBitsLow with every bit shifted left by 3, so the result is 0,
        // 8, 16, 32 or 40.
        return adjacentBitsLow(upper, side, lower) << 3;
    }

    /**
     * Picks the cell whose terrain gives the unit type the highest value; each tile's terrain must
     * have stats for the type's domain, or valueFor throws.
     */
    public static app.battle.HexPosition findBestCandidate(BattleSettings battleSettings, app.battle.UnitType unitType, PooledList<HexPosition> cellListPool) {
        HexPosition best = null;
        int bestValue = Integer.MIN_VALUE;
        for (int index = 0; index < cellListPool.size(); index++) {
            HexPosition candidate = cellListPool.get(index);
            int value = battleSettings.tileAt(candidate).type.valueFor(unitType);
            // A strict comparison keeps the earliest cell on ties; an empty list returns null.
            if (bestValue < value) {
                best = candidate;
                bestValue = value;
            }
        }
        return best;
    }

    public static TileType forId(int id) {
        return instances[id];
    }

    /**
     * True for ids 7, 8, 10, 11 and 12; apart from 12, these are also the non-directional ids
     * other than 0.
     */
    public static boolean isSpecialType(int id) {
        switch (id) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }
    }

    /**
     * Each index argument picks a vertex pair from coordinates at positions 2i and 2i+1; for
     * example, index 12 gives (80, 80), the tile centre. The image is shifted by the gob's clip
     * minus its offset.
     */
    private void drawPolygonFive(Gob gob, Graphics graphics, float x, float y, int first, int second, int third, int fourth, int fifth) {
        float[] points = pointsFive;
        float[] source = coordinates;
        points[0] = source[first * 2];
        points[1] = source[(first * 2) + 1];
        points[2] = source[second * 2];
        points[3] = source[(second * 2) + 1];
        points[4] = source[third * 2];
        points[5] = source[(third * 2) + 1];
        points[6] = source[fourth * 2];
        points[7] = source[(fourth * 2) + 1];
        points[8] = source[fifth * 2];
        points[9] = source[(fifth * 2) + 1];
        graphics.drawPolygon(gob.getImage(), gob.clipX - gob.offsetX, gob.clipY - gob.offsetY, points, x, y);
    }

    /**
     * The same lookup as drawPolygonFive with four vertices, drawn as a quad.
     */
    private void drawPolygonFour(Gob gob, Graphics graphics, float x, float y, int first, int second, int third, int fourth) {
        float[] points = pointsFour;
        float[] source = coordinates;
        points[0] = source[first * 2];
        points[1] = source[(first * 2) + 1];
        points[2] = source[second * 2];
        points[3] = source[(second * 2) + 1];
        points[4] = source[third * 2];
        points[5] = source[(third * 2) + 1];
        points[6] = source[fourth * 2];
        points[7] = source[(fourth * 2) + 1];
        graphics.drawQuad(gob.getImage(), gob.clipX - gob.offsetX, gob.clipY - gob.offsetY, points, x, y);
    }

    /**
     * The same lookup with three vertices, drawn as a triangle.
     */
    private void drawPolygonThree(Gob gob, Graphics graphics, float x, float y, int first, int second, int third) {
        float[] points = pointsThree;
        float[] source = coordinates;
        points[0] = source[first * 2];
        points[1] = source[(first * 2) + 1];
        points[2] = source[second * 2];
        points[3] = source[(second * 2) + 1];
        points[4] = source[third * 2];
        points[5] = source[(third * 2) + 1];
        graphics.drawTriangle(gob.getImage(), gob.clipX - gob.offsetX, gob.clipY - gob.offsetY, points, x, y);
    }

    /**
     * Domains for which isPlayable is false are ignored, so they never become available here.
     */
    public void setAvailable(Domain domain) {
        if (domain.isPlayable()) {
            this.available = true;
            this.availableKinds[domain.ordinal()] = true;
        }
    }

    /**
     * Only the unit type's domain matters; the type's own stats play no part.
     */
    public boolean isAvailableFor(app.battle.UnitType unitType) {
        return this.availableKinds[unitType.domain.ordinal()];
    }

    public boolean hasAnyAvailable() {
        return this.available;
    }

    /**
     * Identity is the type id alone, matching hashCode, so two instances with the same id are
     * equal whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        TileType other;
        if (this == obj) {
            return true;
        }
        return obj != null && getClass() == obj.getClass() && this.typeId == (other = (TileType) obj).typeId;
    }

    /**
     * Needs stats for the type's domain; a null entry in statsByKind throws here.
     */
    public int valueFor(app.battle.UnitType unitType) {
        return statFor(unitType).value;
    }

    @Override
    public int hashCode() {
        return this.typeId;
    }

    public UnitStats statForKind(Domain domain) {
        return this.statsByKind[domain.ordinal()];
    }

    public UnitStats statFor(app.battle.UnitType unitType) {
        return this.statsByKind[unitType.domain.ordinal()];
    }

    public UnitStats statForAction(WarUnit warUnit) {
        return this.statsByKind[warUnit.type.domain.ordinal()];
    }

    // Returns the neighbour connection mask: 1/2/4 on the left side, 8/16/32 on the right side
    public int computeEdgeMask(MapSource mapSource, HexPosition hexPosition) {
        // All six neighbours are needed: the left three feed the low bits and the right three the
        // high bits.
        TileType left = mapSource.getMapFor(hexPosition.left());
        TileType right = mapSource.getMapFor(hexPosition.right());
        TileType topLeft = mapSource.getMapFor(hexPosition.topLeft());
        TileType topRight = mapSource.getMapFor(hexPosition.topRight());
        TileType bottomLeft = mapSource.getMapFor(hexPosition.bottomLeft());
        TileType bottomRight = mapSource.getMapFor(hexPosition.bottomRight());
        // Heavy neighbours (ids 12 and 14) come first, with the diagonals taken together and the
        // side only when neither diagonal matched, the same precedence adjacentBitsLow uses.
        int lowBits = topLeft.isHeavy() ? 1 : 0;
        if (bottomLeft.isHeavy()) {
            lowBits |= 4;
        }
        if (lowBits == 0 && left.isHeavy()) {
            lowBits |= 2;
        }
        // Adjacency ids are consulted only when no heavy neighbour is on that side, so a heavy
        // neighbour hides any road-like neighbour there.
        if (lowBits == 0) {
            lowBits = adjacentBitsLow(topLeft, left, bottomLeft);
        }
        int highResult = 8;
        int highBits = topRight.isHeavy() ? 8 : 0;
        if (bottomRight.isHeavy()) {
            highBits |= 32;
        }
        if (highBits == 0 && right.isHeavy()) {
            highBits |= 16;
        }
        if (highBits == 0) {
            highBits = adjacentBitsHigh(topRight, right, bottomRight);
        }
        int lowResult = 5;
        boolean lowMixed = lowBits != 0 && lowBits != 5 && lowBits != 1 && lowBits != 2 && lowBits != 4;
        boolean highMixed = highBits != 0 && highBits != 40 && highBits != 8 && highBits != 16 && highBits != 32;
        // When only one side has a connection, it is completed into a run through the tile.
        // Example: only the top-left neighbour is heavy, giving low 1 and high 0; if the
        // bottom-left neighbour matches nothing, high becomes 32 and the mask is 33, a run from
        // top-left to bottom-right.
        if (lowBits != 0 || highBits != 0) {
            if (lowBits == 0) {
                int extra;
                // Top-right alone: a matching bottom-right joins it (high 40); otherwise
                // bottom-left is added to make a straight run.
                if (highBits == 8) {
                    extra = adjacentBitsHigh(null, null, bottomRight);
                    if (extra == 0) {
                        lowBits = 4;
                    } else {
                        highBits |= extra;
                    }
                } else if (highBits == 16) {
                    // The right side alone is continued straight across to the left side.
                    lowBits = 2;
                } else if (highBits == 32) {
                    // Bottom-right alone: a matching top-right joins it; otherwise top-left is
                    // added for a straight run.
                    extra = adjacentBitsHigh(topRight, null, null);
                    if (extra == 0) {
                        lowBits = 1;
                    } else {
                        highBits |= extra;
                    }
                }
            } else if (highBits == 0) {
                int extra;
                // Mirrors the right-side cases: top-left pairs with bottom-left if that matches,
                // otherwise with bottom-right.
                if (lowBits == 1) {
                    extra = adjacentBitsLow(null, null, bottomLeft);
                    if (extra == 0) {
                        highBits = 32;
                    } else {
                        lowBits |= extra;
                    }
                } else if (lowBits == 2) {
                    highBits = 16;
                } else if (lowBits == 4) {
                    extra = adjacentBitsLow(topLeft, null, null);
                    if (extra == 0) {
                        highBits = 8;
                    } else {
                        lowBits |= extra;
                    }
                }
            }
        } else {
            // With no connection on either side, the tile defaults to a straight left-to-right
            // run, mask 18.
            highBits = 16;
            lowBits = 2;
        }
        if (lowMixed) {
            if ((highBits & 16) != 0 && (lowBits & 2) != 0) {
                lowResult = 2;
            } else if ((highBits & 8) != 0 && (lowBits & 4) != 0) {
                lowResult = 4;
            } else if ((lowBits & 5) != 5) {
                lowResult = 1;
            }
        } else {
            lowResult = lowBits;
        }
        if (highMixed) {
            if ((lowResult & 2) != 0 && (highBits & 16) != 0) {
                highResult = 16;
            } else if ((lowResult & 1) != 0 && (highBits & 32) != 0) {
                highResult = 32;
            } else if ((highBits & 40) == 40) {
                highResult = 40;
            }
        } else {
            highResult = highBits;
        }
        // The bits match those that drawUnit tests and that drawSegments switches on.
        return lowResult | highResult;
    }

    public boolean isDirectional() {
        return this.isMobile;
    }

    public boolean isHeavy() {
        return this.isCommander;
    }

    /**
     * Whether the tile holds one unit only: no unit can stay submerged beneath another on it.
     */
    public boolean isSingle() {
        // A move cost of 99 marks impassable terrain, as in UnitType.acceptsTerrain, so the tile
        // is single when aquatic units cannot enter it.
        UnitStats water = statForKind(Domain.AQUATIC);
        return water == null || water.moveCost == 99;
    }

    /**
     * Type 12 draws with the water road pieces and every other type with the land ones. Side
     * pieces sit 26.67 across and 40 up or down for the diagonals, and 53.33 across for the sides,
     * matching the mask bits of computeEdgeMask.
     */
    public void drawUnit(Graphics graphics, float x, float y, int color, int mask) {
        CalneNixCanvas canvas = UiFactory.getCanvas();
        byte id = this.typeId;
        SpineAnimPlayer middlePlayer = id == 12 ? canvas.unitResources.roadWaterMiddle : canvas.unitResources.roadLandMiddle;
        SpineAnimPlayer sidePlayer = id == 12 ? canvas.unitResources.roadWaterSide : canvas.unitResources.roadLandSide;
        // Pieces go from the top row down, with the middle between left and right, so lower pieces
        // paint over upper ones.
        if ((mask & 1) > 0) {
            SpineAnimPlayer.drawSpine(UnitLayerRenderer.batch, graphics, color, sidePlayer.getSkeleton(), x - 26.666668f, y - 40.0f, 160);
        }
        if ((mask & 8) > 0) {
            SpineAnimPlayer.drawSpine(UnitLayerRenderer.batch, graphics, color, sidePlayer.getSkeleton(), 26.666668f + x, y - 40.0f, 160);
        }
        if ((mask & 2) > 0) {
            SpineAnimPlayer.drawSpine(UnitLayerRenderer.batch, graphics, color, sidePlayer.getSkeleton(), x - 53.333336f, y, 160);
        }
        // The middle piece is drawn whatever the mask, so a mask of 0 still shows a stub.
        SpineAnimPlayer.drawSpine(UnitLayerRenderer.batch, graphics, color, middlePlayer.getSkeleton(), x, y, 160);
        if ((mask & 16) > 0) {
            SpineAnimPlayer.drawSpine(UnitLayerRenderer.batch, graphics, color, sidePlayer.getSkeleton(), 53.333336f + x, y, 160);
        }
        if ((mask & 4) > 0) {
            SpineAnimPlayer.drawSpine(UnitLayerRenderer.batch, graphics, color, sidePlayer.getSkeleton(), x - 26.666668f, y + 40.0f, 160);
        }
        if ((mask & 32) > 0) {
            SpineAnimPlayer.drawSpine(UnitLayerRenderer.batch, graphics, color, sidePlayer.getSkeleton(), x + 26.666668f, y + 40.0f, 160);
        }
    }

    /**
     * Only types with showsIcon draw anything: ids 2, 9, 12 and 14.
     */
    public void drawUnitLayer(Graphics graphics, float x, float y, Gob[] gobs, int color, int tint, int mask) {
        int savedARGB;
        if (!this.showsIcon) {
            return;
        }
        byte id = this.typeId;
        // Type 2 draws only when the caller sets bit 8192, which lies above the six edge bits.
        if (id == 2) {
            if ((mask & 8192) != 0) {
                gobs[7].drawWithState(graphics, x, y, 0, color);
                return;
            }
            return;
        }
        // Type 9 draws gob 9 except in ogresMode, where nothing is drawn.
        if (id == 9) {
            if (GameConfig.ogresMode) {
                return;
            }
            gobs[9].drawWithState(graphics, x, y, 0, color);
        } else {
            // Only ids 12 and 14 pass this test, so only they reach drawUnit or drawSegments from
            // here.
            if (!this.rendersLayer) {
                return;
            }
            // The colour is multiplied by the tint. The paint is changed only when it differs and
            // is put back afterwards, so the caller's later drawing keeps its own paint.
            int multiply = ColorUtil.multiply(color, tint);
            int paintARGB = graphics.getPaintARGB();
            if (paintARGB != multiply) {
                graphics.setPaintARGB(multiply);
            }
            if (GameConfig.ogresMode) {
                savedARGB = paintARGB;
                drawUnit(graphics, x, y, multiply, mask);
            } else {
                savedARGB = paintARGB;
                drawSegments(graphics, x, y, gobs, mask);
            }
            if (savedARGB != multiply) {
                graphics.setPaintARGB(savedARGB);
            }
        }
    }

    /**
     * In ogresMode the mini sprite is chosen by type id; otherwise the gob is chosen by the
     * spriteIndex from the constructor, scaled to the 160-pixel tile.
     */
    public void drawIcon(Graphics graphics, float x, float y, Gob[] gobs, int color) {
        if (GameConfig.ogresMode) {
            // Type 8 first draws type 7's icon underneath, which needs instances to hold id 7.
            if (this.typeId == 8) {
                forId(7).drawIcon(graphics, x, y, gobs, color);
            }
            UiFactory.getCanvas().unitResources.miniSprites.get(this.typeId).drawWithState(graphics, x, y, 0, color);
        } else {
            gobs[this.spriteIndex].drawScaled(graphics, x, y, 0, 160.0f, 160.0f);
        }
    }

    @Override
    public String toString() {
        return this.name + "(id:" + ((int) this.typeId) + ")";
    }

    /**
     * Only the six edge bits pick a shape, and the three gobs supply the first, second and third
     * pieces. Vertex indices refer to coordinates: 0 top, 2 and 4 the right corners, 6 bottom, 8
     * and 10 the left corners, 12 centre.
     */
    public void drawSegments(Graphics graphics, float x, float y, Gob[] gobs, int mask) {
        int shape = mask & 63;
        int[] slots = this.typeId == 14 ? slotsSecondary : slotsPrimary;
        Gob first = gobs[slots[0]];
        Gob second = gobs[slots[1]];
        Gob third = gobs[slots[2]];
        switch (shape) {
            // Masks without a case land here, such as 33 (top-left with bottom-right), which the
            // completion in computeEdgeMask produces. The quad over vertices 10, 0, 4, 6 fills the
            // band from the upper-left edges to the lower-right ones.
            default:
                drawPolygonFour(second, graphics, x, y, 10, 0, 4, 6);
                return;
            case 3:
                drawPolygonThree(second, graphics, x, y, 10, 0, 4);
                drawPolygonThree(first, graphics, x, y, 10, 4, 8);
                return;
            case 5:
                drawPolygonFour(second, graphics, x, y, 10, 0, 18, 17);
                drawPolygonFour(third, graphics, x, y, 17, 18, 6, 8);
                return;
            case 6:
                drawPolygonThree(third, graphics, x, y, 8, 2, 6);
                drawPolygonThree(first, graphics, x, y, 10, 2, 8);
                return;
            case 7:
                drawPolygonFour(third, graphics, x, y, 8, 12, 18, 6);
                drawPolygonFour(second, graphics, x, y, 10, 0, 18, 12);
                drawPolygonThree(first, graphics, x, y, 10, 12, 8);
                return;
            case 9:
                drawPolygonFour(third, graphics, x, y, 0, 2, 5, 12);
                drawPolygonFour(second, graphics, x, y, 10, 0, 12, 7);
                drawPolygonThree(first, graphics, x, y, 7, 12, 5);
                return;
            case 10:
                drawPolygonFour(first, graphics, x, y, 10, 11, 5, 8);
                drawPolygonFour(third, graphics, x, y, 11, 0, 2, 5);
                return;
            // Mask 12 (bottom-left with top-right): one quad over vertices 0, 2, 6, 8, running
            // diagonally the other way.
            case 12:
                drawPolygonFour(third, graphics, x, y, 0, 2, 6, 8);
                return;
            case 13:
                drawPolygonThree(third, graphics, x, y, 0, 2, 6);
                drawPolygonFour(second, graphics, x, y, 10, 0, 12, 17);
                drawPolygonFour(third, graphics, x, y, 17, 12, 6, 8);
                return;
            case 17:
                drawPolygonFour(second, graphics, x, y, 10, 0, 1, 7);
                drawPolygonFour(first, graphics, x, y, 1, 2, 4, 7);
                return;
            // Mask 18 (left with right), the default of computeEdgeMask: a single band from (160,
            // 40) to (0, 120) across the tile's middle.
            case 18:
                drawPolygonFour(first, graphics, x, y, 2, 4, 8, 10);
                return;
            case 19:
                drawPolygonFour(first, graphics, x, y, 10, 12, 19, 8);
                drawPolygonFive(first, graphics, x, y, 12, 1, 2, 4, 19);
                drawPolygonFour(second, graphics, x, y, 10, 0, 1, 12);
                return;
            case 20:
                drawPolygonFour(first, graphics, x, y, 11, 2, 4, 5);
                drawPolygonFour(third, graphics, x, y, 11, 5, 6, 8);
                return;
            case 21:
                drawPolygonFive(third, graphics, x, y, 8, 17, 12, 5, 6);
                drawPolygonFive(second, graphics, x, y, 10, 0, 1, 12, 17);
                drawPolygonFive(first, graphics, x, y, 12, 1, 2, 4, 5);
                return;
            case 22:
                drawPolygonFour(first, graphics, x, y, 10, 20, 12, 8);
                drawPolygonFive(first, graphics, x, y, 20, 2, 4, 5, 12);
                drawPolygonFour(third, graphics, x, y, 8, 12, 5, 6);
                return;
            case 23:
                drawPolygonFour(third, graphics, x, y, 8, 12, 5, 6);
                drawPolygonFour(second, graphics, x, y, 10, 0, 1, 12);
                drawPolygonFive(first, graphics, x, y, 12, 1, 2, 4, 5);
                drawPolygonThree(first, graphics, x, y, 10, 12, 8);
                return;
            case 24:
                drawPolygonThree(third, graphics, x, y, 0, 2, 8);
                drawPolygonThree(first, graphics, x, y, 2, 4, 8);
                return;
            case 26:
                drawPolygonFive(first, graphics, x, y, 10, 11, 12, 19, 8);
                drawPolygonFour(third, graphics, x, y, 11, 0, 2, 12);
                drawPolygonFour(first, graphics, x, y, 12, 2, 4, 19);
                return;
            case 31:
                drawPolygonThree(second, graphics, x, y, 10, 0, 12);
                drawPolygonThree(first, graphics, x, y, 10, 12, 8);
                drawPolygonFour(third, graphics, x, y, 8, 12, 5, 6);
                drawPolygonFour(first, graphics, x, y, 12, 2, 4, 5);
                drawPolygonThree(third, graphics, x, y, 0, 2, 12);
                return;
            case 34:
                drawPolygonFour(first, graphics, x, y, 10, 1, 7, 8);
                drawPolygonFour(second, graphics, x, y, 7, 1, 4, 6);
                return;
            case 36:
                drawPolygonFour(third, graphics, x, y, 8, 11, 12, 6);
                drawPolygonFour(second, graphics, x, y, 6, 12, 1, 4);
                drawPolygonThree(first, graphics, x, y, 11, 1, 12);
                return;
            case 37:
                drawPolygonThree(second, graphics, x, y, 0, 4, 6);
                drawPolygonFour(second, graphics, x, y, 10, 0, 12, 17);
                drawPolygonFour(third, graphics, x, y, 17, 12, 6, 8);
                return;
            case 40:
                drawPolygonFour(third, graphics, x, y, 0, 2, 18, 17);
                drawPolygonFour(second, graphics, x, y, 17, 18, 4, 6);
                return;
            case 41:
                drawPolygonThree(second, graphics, x, y, 10, 0, 6);
                drawPolygonFour(third, graphics, x, y, 0, 2, 18, 12);
                drawPolygonFour(second, graphics, x, y, 12, 18, 4, 6);
                return;
            case 42:
                drawPolygonFive(third, graphics, x, y, 11, 0, 2, 18, 12);
                drawPolygonFive(second, graphics, x, y, 12, 18, 4, 6, 7);
                drawPolygonFive(first, graphics, x, y, 10, 11, 12, 7, 8);
                return;
            case 44:
                drawPolygonThree(third, graphics, x, y, 8, 0, 6);
                drawPolygonFour(third, graphics, x, y, 0, 2, 18, 12);
                drawPolygonFour(second, graphics, x, y, 12, 18, 4, 6);
                return;
            case 45:
                drawPolygonFour(second, graphics, x, y, 10, 0, 12, 17);
                drawPolygonFour(second, graphics, x, y, 12, 18, 4, 6);
                drawPolygonFour(third, graphics, x, y, 0, 2, 18, 12);
                drawPolygonFour(third, graphics, x, y, 17, 12, 6, 8);
                return;
            case 47:
                drawPolygonFour(third, graphics, x, y, 0, 2, 18, 12);
                drawPolygonFour(second, graphics, x, y, 12, 18, 4, 6);
                drawPolygonThree(second, graphics, x, y, 10, 0, 12);
                drawPolygonThree(first, graphics, x, y, 10, 12, 8);
                drawPolygonThree(third, graphics, x, y, 8, 12, 6);
                return;
            case 48:
                drawPolygonThree(second, graphics, x, y, 10, 4, 6);
                drawPolygonThree(first, graphics, x, y, 10, 2, 4);
                return;
            case 50:
                drawPolygonFive(first, graphics, x, y, 10, 20, 12, 7, 8);
                drawPolygonFour(first, graphics, x, y, 20, 2, 4, 12);
                drawPolygonFour(second, graphics, x, y, 7, 12, 4, 6);
                return;
            case 55:
                drawPolygonFour(second, graphics, x, y, 10, 0, 1, 12);
                drawPolygonThree(first, graphics, x, y, 10, 12, 8);
                drawPolygonThree(third, graphics, x, y, 8, 12, 6);
                drawPolygonThree(second, graphics, x, y, 12, 4, 6);
                drawPolygonFour(first, graphics, x, y, 12, 1, 2, 4);
                return;
            case 56:
                drawPolygonFour(third, graphics, x, y, 17, 0, 2, 12);
                drawPolygonFour(second, graphics, x, y, 6, 17, 12, 4);
                drawPolygonThree(first, graphics, x, y, 12, 2, 4);
                return;
            case 58:
                drawPolygonFour(third, graphics, x, y, 11, 0, 2, 12);
                drawPolygonFour(second, graphics, x, y, 12, 4, 6, 7);
                drawPolygonFive(first, graphics, x, y, 10, 11, 12, 7, 8);
                drawPolygonThree(first, graphics, x, y, 12, 2, 4);
                return;
            case 59:
                drawPolygonThree(second, graphics, x, y, 10, 0, 12);
                drawPolygonFour(first, graphics, x, y, 10, 12, 7, 8);
                drawPolygonFour(second, graphics, x, y, 7, 12, 4, 6);
                drawPolygonThree(first, graphics, x, y, 12, 2, 4);
                drawPolygonThree(third, graphics, x, y, 0, 2, 12);
                return;
            case 61:
                drawPolygonFour(second, graphics, x, y, 10, 0, 12, 17);
                drawPolygonFour(third, graphics, x, y, 17, 12, 6, 8);
                drawPolygonThree(second, graphics, x, y, 12, 4, 6);
                drawPolygonThree(first, graphics, x, y, 12, 2, 4);
                drawPolygonThree(third, graphics, x, y, 0, 2, 12);
                return;
            case 62:
                drawPolygonFour(first, graphics, x, y, 10, 11, 12, 8);
                drawPolygonThree(third, graphics, x, y, 8, 12, 6);
                drawPolygonThree(second, graphics, x, y, 12, 4, 6);
                drawPolygonThree(first, graphics, x, y, 12, 2, 4);
                drawPolygonFour(third, graphics, x, y, 0, 2, 12, 11);
                return;
            // Mask 63, all six neighbours: six triangles meet at the centre, one per edge, with
            // the second, first and third pieces taken in turn.
            case 63:
                drawPolygonThree(second, graphics, x, y, 10, 0, 12);
                drawPolygonThree(first, graphics, x, y, 10, 12, 8);
                drawPolygonThree(third, graphics, x, y, 8, 12, 6);
                drawPolygonThree(second, graphics, x, y, 12, 4, 6);
                drawPolygonThree(first, graphics, x, y, 12, 2, 4);
                drawPolygonThree(third, graphics, x, y, 0, 2, 12);
                return;
        }
    }
}
