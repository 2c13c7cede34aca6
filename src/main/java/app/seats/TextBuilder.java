package app.seats;

import anim.ColorUtil;

import java.util.Date;

import app.battle.CommandType;
import app.battle.DailyChallengeState;
import app.battle.UnitRace;
import app.battle.Team;
import app.battle.GamePlayer;
import app.battle.UnitType;
import app.battle.PlayerUtils;
import app.battle.Game;
import app.battle.TextUtil;

import app.ui3.Country;
import app.ui3.UiFactory;

import app.tournament.Tournament;

import app.chat2.ChatText;

import app.maps.Terrain;

import app.level2.BattleSettings;

import game.scene.SceneManager;

import text.StringUtils;

import app.util2.ArrayUtil;

import calnenix.CalneNixCanvas;
import calnenix.scene.tournament.TournamentEntry;

public class TextBuilder {

    private static final int YELLOW = ColorUtil.mixOpaque(ColorUtil.mixOpaque(0xffffff, 0xffff00), 0xffff00);
    private static final int ORANGE = ColorUtil.mixOpaque(ColorUtil.mixOpaque(0xffffff, 0xffa500), 0xffa500);
    private static final int[] ICON_OFFSETS = new int[]{0, 30, 0, 13};
    private boolean open;
    private boolean closed;
    private boolean wide;
    public final StringBuilder buffer = new StringBuilder(32);
    public boolean padAfter = true;
    public char prefixChar = '\u2512';

    public TextBuilder() {
        this.reset();
    }

    private TextBuilder openBlock(int id, boolean nameOnly, String name, boolean showRank) {
        this.appendIndent(id);
        this.appendLevel(1, nameOnly, true);
        this.append('\u2002');
        if (showRank) {
            this.appendBoxedText(nameOnly, name);
        } else {
            this.appendText(name);
        }
        return this;
    }

    public static String styled(String text) {
        TextBuilder tb = new TextBuilder();
        tb.openColorRgb(96, 3433190);
        tb.append('\u2002');
        tb.append('\u250b');
        tb.appendBarStart();
        tb.appendText(text);
        tb.appendBarEnd();
        tb.append('\u2002');
        tb.closeBox();
        return tb.toString();
    }

    private CalneNixCanvas canvas() {
        return (CalneNixCanvas) SceneManager.getApp();
    }

    public static String wrapLine(String text) {
        return new TextBuilder().append('\u2501').appendText(text).appendBarEnd().toString();
    }

    public static String wrapDouble(String text) {
        return new TextBuilder().append('\u2502').appendText(text).appendBarEnd().toString();
    }

    public static String wrapSized(String text, int size) {
        return new TextBuilder().reset().append('\u250e').appendWide(size).appendText(text).append('\u2510').toString();
    }

    public static String wrapColored(String text, int r, int g) {
        return new TextBuilder().openColorRgb(r, g).append('\u2002').appendText(text).append('\u2002').closeBox().toString();
    }

    public static String wrapDefault(String text) {
        return wrapColored(text, 128, 0);
    }

    public TextBuilder appendPlayerName(CommandType player, boolean alliance, boolean showYou) {
        if (player != null) {
            this.buffer.append(player.name);
            if (player.isHuman()) {
                if (this.canvas().loggedPlayer.id == player.id) {
                    if (showYou) {
                        this.buffer.append(' ');
                        this.appendYou(true);
                    }
                } else if (alliance) {
                    this.appendFriend(player, alliance, true, false);
                }
            }
        }
        return this;
    }

    public TextBuilder appendRank(Tournament mode) {
        return this.openBlock(mode.teamSize, mode.isChampionship, mode.name, false);
    }

    public TextBuilder appendPlayer(CommandType player) {
        return this.appendPlayerName(player, true, true);
    }

    public TextBuilder appendTournamentName(TournamentEntry tournament) {
        return this.openBlock(tournament.getPlayerPerParticipant(), tournament.isChampionship(), tournament.getName(), false);
    }

    public TextBuilder appendPlayerShort(CommandType player) {
        return this.appendPlayerName(player, true, false);
    }

    public TextBuilder appendPlayerPlain(CommandType player) {
        return this.appendPlayerName(player, false, false);
    }

    public TextBuilder appendTournamentBlock(TournamentEntry tournament) {
        return this.openBlock(tournament.getPlayerPerParticipant(), tournament.isChampionship(), tournament.getName(), true);
    }

    public TextBuilder appendReady(CommandType type) {
        return this.appendCheck(type != null && type.ready);
    }

    public TextBuilder appendShortValue(short value, boolean negative, boolean pad) {
        this.buffer.append('\u2847');
        TextUtil.appendShort(this.buffer, value, negative);
        if (pad) {
            this.buffer.append('\u2006');
        }
        return this;
    }

    public TextBuilder appendCheck(boolean checked) {
        this.buffer.append(checked ? '\u2801' : '\u2800');
        this.buffer.append('\u2003');
        return this;
    }

    public TextBuilder appendStatus(CommandType type) {
        if (type.isUnranked()) {
            this.append('\u281f');
        } else {
            this.appendInt(type.rank);
        }
        return this;
    }

    public TextBuilder appendParenthetical(String content) {
        this.appendText(" (");
        this.appendText(content);
        this.appendText(")");
        return this;
    }

    public TextBuilder appendEnumName(UnitType.Domain domain, boolean prefix) {
        if (prefix) {
            this.appendDottedStart();
            this.buffer.append(ChatText.classGlyph(domain));
            this.appendBarEnd();
            this.buffer.append(' ');
        }
        this.buffer.append(domain.label);
        if (!prefix) {
            this.buffer.append(' ');
            this.appendDottedStart();
            this.buffer.append(ChatText.classGlyph(domain));
            this.appendBarEnd();
        }
        return this;
    }

    public TextBuilder appendRange(CommandType type) {
        if (type != null) {
            this.appendPair(type.wins, type.losses);
        }
        return this;
    }

    public TextBuilder appendCount(int value) {
        return this.appendIntText(value).append('\u2006').append('\u2852');
    }

    public TextBuilder appendNumberedItem(GamePlayer item) {
        this.buffer.append(item.playerNumber + 1).append(". ");
        return this;
    }

    public TextBuilder appendCountAlt(int value) {
        return this.appendIntText(value).append('\u2006').append('\u2886');
    }

    public TextBuilder appendIndexedItem(Team.Member item) {
        this.buffer.append(item.position + 1).append(". ");
        return this;
    }

    public TextBuilder appendGauge(float value) {
        float clamped = Math.min(Math.max(value, -1.0f), 1.0f);
        char level = (char)(Math.abs(clamped) * 7.0f);
        // the high bit marks a negative value
        char encoded = clamped < 0.0f ? (char)(level | 0x80) : level;
        return this.append('\u2517').append(encoded);
    }

    public TextBuilder appendChar(char c) {
        return this.appendCharPair(c, '\u0000', false);
    }

    public TextBuilder appendYou(boolean parens) {
        if (parens) {
            this.buffer.append('(');
        }
        this.buffer.append(this.getText(370));
        if (parens) {
            this.buffer.append(')');
        }
        return this;
    }

    public TextBuilder appendCharPair(char c1, char c2, boolean boxed) {
        if (boxed) {
            this.openHighlight();
            this.buffer.append('\u2004');
        }
        this.buffer.append(c1);
        if (c2 != '\u0000') {
            this.buffer.append(c2);
        }
        if (boxed) {
            this.buffer.append('\u2004');
            this.closeBox();
        }
        this.buffer.append('\u2003');
        return this;
    }

    public TextBuilder appendCode(int code) {
        this.append('\u250c').append((char)code);
        return this;
    }

    public TextBuilder appendUnitEntry(Game game, GamePlayer slot) {
        return this.appendPieceSymbol(slot, game.isPlaying() && slot.playerNumber == game.positionInTurn);
    }

    public TextBuilder appendPieceEntry(GamePlayer slot) {
        return this.appendPieceSymbol(slot, false);
    }

    public TextBuilder appendPieceSymbol(GamePlayer slot, boolean active) {
        boolean hasPlayer = slot.player != null;
        char upper = hasPlayer ? ChatText.glyphForCommand(slot) : '\u298a';
        char lower = '\u0000';
        if (hasPlayer && (slot.state.isPlaying() && slot.game.state == Game.GameState.PLAYING)) {
            lower = ChatText.unitGlyph(slot.race);
        }
        return this.appendCharPair(upper, lower, active);
    }

    public String getText(int id) {
        CalneNixCanvas app = this.canvas();
        return app.getText(id);
    }

    public TextBuilder appendOptionalState(UnitRace state) {
        return this.appendStateOpt(state, false);
    }

    public boolean isEmpty() {
        return this.buffer.length() == 0;
    }

    public TextBuilder appendStateWithText(UnitRace state) {
        return this.appendStateOpt(state, true);
    }

    public TextBuilder finishPending() {
        if (this.open) {
            this.closeBox();
        } else if (this.closed) {
            // move the last box terminator to the end of the buffer
            int idx = this.buffer.length() - 1;
            while (idx >= 0) {
                if (this.buffer.charAt(idx) == '\u250d') {
                    this.buffer.deleteCharAt(idx);
                    this.buffer.append('\u250d');
                    break;
                }
                --idx;
            }
        }
        return this;
    }

    public TextBuilder appendStateOpt(UnitRace state, boolean includeLabel) {
        if (state.isValid()) {
            this.appendChar(state.getGlyph());
            if (includeLabel) {
                this.buffer.append(this.getText(state.getTextId(181)));
            }
        }
        return this;
    }

    public TextBuilder reset() {
        this.closed = false;
        this.open = false;
        this.buffer.setLength(0);
        return this;
    }

    public TextBuilder appendDetailedEntry(GamePlayer slot, boolean active) {
        if (active) {
            this.openHighlight();
            this.buffer.append('\u2004');
        }
        this.appendPieceEntry(slot);
        this.appendPlayerIcon(slot.player);
        this.appendPlayer(slot.player);
        this.append('\u2004');
        this.appendReady(slot.player);
        if (active) {
            this.buffer.append('\u2004');
            this.closeBox();
        }
        return this;
    }

    public TextBuilder openHighlight() {
        return this.openColorRgb(100, 8438015);
    }

    public TextBuilder appendFlagSymbol(GamePlayer slot) {
        UnitRace state = slot.isActive() ? slot.race : UnitRace.Invalid;
        if (state.isValid()) {
            this.append('\u2515');
            this.append((char)(ICON_OFFSETS[state.ordinal()] / 2));
            this.append(ChatText.glyphForCommand(slot));
            this.append('\u2515');
            this.append((char)((ICON_OFFSETS[state.ordinal()] + 1) / 2));
        } else {
            this.append('\u2515');
            this.append('H');
        }
        this.append('\u2003');
        return this;
    }

    public TextBuilder openColor(int argb) {
        return this.openBox(argb, false, false);
    }

    public TextBuilder appendStateList(UnitRace[] states) {
        if (states == null || states.length == 0 || states.length == UnitRace.PLAYABLE.length) {
            states = UnitRace.PLAYABLE;
        }
        for (int i = 0; i < UnitRace.PLAYABLE.length; ++i) {
            UnitRace state = UnitRace.PLAYABLE[i];
            boolean selected = ArrayUtil.indexOf(states, state) != -1;
            this.buffer.append(this.buffer.length() > 0 ? " " : "");
            // Selected races show in colour, the others as the plain glyph.
            this.buffer.append(ChatText.glyphForVariant(state, selected ? 0 : -1));
        }
        return this;
    }

    public TextBuilder openColorRgb(int a, int rgb) {
        return this.openColor(a << 24 | rgb & 0xFFFFFF);
    }

    public TextBuilder appendMode(boolean ranked, boolean team, int mode) {
        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
            this.append(Tournament.symbolFor(ranked, team, mode));
        } else {
            this.appendInt(mode);
        }
        return this;
    }

    public TextBuilder openColorAlpha(int a, int rgb, boolean closed, boolean wide) {
        return this.openBox(a << 24 | rgb & 0xFFFFFF, closed, wide);
    }

    public TextBuilder appendArrow(boolean up, boolean pad) {
        this.buffer.append(up ? '\u2802' : '\u2804');
        if (pad) {
            this.buffer.append('\u2006');
        }
        return this;
    }

    public TextBuilder openBox(int color, boolean wide, boolean rounded) {
        if (!this.open) {
            this.open = true;
            this.closed = false;
            this.wide = wide;
            this.append('\u2506');
            this.append(rounded ? '\u2509' : '\u2508');
            this.append(wide ? '\u250b' : '\u250a');
            if (wide) {
                this.append('\u2002');
            }
            this.append('\u2507');
            this.appendWide(color);
        }
        return this;
    }

    public TextBuilder appendSeparator() {
        this.buffer.append('\u2805');
        return this;
    }

    public TextBuilder closeBox() {
        if (this.open) {
            this.open = false;
            this.closed = true;
            if (this.wide) {
                this.append('\u2002');
            }
            this.append('\u250d');
        }
        return this;
    }

    public TextBuilder appendProgress(float value) {
        char l = (char)(Math.abs(value) * 256.0f);
        return this.append('\u2516').append(l);
    }

    public TextBuilder appendLabeled(String text, int ref) {
        this.append('\u250f').appendWide(ref);
        this.appendText(text);
        this.append('\u2511');
        return this;
    }

    public TextBuilder appendValue(CommandType type) {
        return this.appendValueParen(type, false);
    }

    public TextBuilder append(char c) {
        this.buffer.append(c);
        return this;
    }

    public TextBuilder appendColored(String text, int argb) {
        return this.openColor(argb).appendText(text).closeBox();
    }

    public TextBuilder appendValueParen(CommandType type, boolean parens) {
        if (type != null && type.score > 0) {
            this.appendText(parens ? " (" : "");
            this.appendLong(type.score);
            this.appendText(parens ? ")" : "");
        }
        return this;
    }

    public TextBuilder appendInt(int value) {
        this.buffer.append(value);
        return this;
    }

    public TextBuilder appendUnitBonus(Game game, Team team) {
        this.appendLong(team.player.score);
        GamePlayer slot = game.getPlayerById(team.members[0].player.id);
        if (slot.score != 0) {
            this.appendText(" (");
            if (slot.score > 0) {
                this.append('+');
            }
            this.appendInt(slot.score).append(')');
        }
        return this;
    }

    public TextBuilder appendLong(long value) {
        this.buffer.append(value);
        return this;
    }

    public TextBuilder appendModifier(GamePlayer slot) {
        if (slot.isActive()) {
            CommandType type = slot.player;
            if (type != null) {
                this.appendLong(type.score);
                if (slot.score != 0) {
                    this.appendText(" (");
                    if (slot.score > 0) {
                        this.append('+');
                    }
                    this.appendInt(slot.score).append(')');
                }
            }
        }
        return this;
    }

    public TextBuilder appendText(String str) {
        this.buffer.append(str);
        return this;
    }

    /** The player's name as appendPlayerName gives it, then a line break when newLine is set; nothing without a name. */
    public TextBuilder appendName(CommandType player, boolean alliance, boolean showYou, boolean newLine) {
        if (player.name != null) {
            this.appendPlayerName(player, alliance, showYou);
            if (newLine) {
                this.buffer.append('\n');
            }
        }
        return this;
    }

    /** The description, on a line of its own. */
    public TextBuilder appendDetails(CommandType player) {
        if (player.description != null) {
            this.buffer.append(player.description).append('\n');
        }
        return this;
    }

    /** The author, last. */
    public TextBuilder appendFooter(CommandType player) {
        if (player.author != null) {
            this.buffer.append(player.author);
        }
        return this;
    }

    public TextBuilder appendValueWithParens(CommandType type) {
        return this.appendValueParen(type, true);
    }

    // encodes an int as two chars: the high and the low 16 bits
    public TextBuilder appendWide(int value) {
        this.append((char)(value >> 16));
        this.append((char)value);
        return this;
    }

    public TextBuilder appendFlag3(boolean positive, boolean zero, boolean spaced) {
        this.buffer.append(zero ? '\u2858' : (positive ? '\u285b' : '\u285c'));
        if (spaced) {
            this.buffer.append('\u2006');
        }
        return this;
    }

    public TextBuilder appendDottedStart() {
        this.buffer.append('\u2504');
        return this;
    }

    public TextBuilder appendUnitRef(Team team) {
        return this.appendUnitDetail(team, false, true, false);
    }

    public TextBuilder appendHeavy() {
        this.buffer.append('\u2501');
        return this;
    }

    public TextBuilder appendUnitDetail(Team unit, boolean wide, boolean appendArmyIcon, boolean includeState) {
        if (unit == null) {
            this.appendText(" ");
            this.appendLocalText(177);
        } else if (appendArmyIcon) {
            if (includeState && !unit.isConfirmed()) {
                this.append('\u284a');
            }
            this.appendIndent(unit.getSize());
            this.appendPlayerIcon(unit.player).appendPlayerNoBreak(unit.player);
            if (wide) {
                this.append(' ').appendValueWithParens(unit.player);
            }
        } else {
            this.appendText(unit.player.name).append('\u2006');
            this.appendIndent(unit.getSize());
            this.appendPlayerIcon(unit.player);
            if (includeState && !unit.isConfirmed()) {
                this.append('\u284a');
            }
        }
        return this;
    }

    public TextBuilder appendBarStart() {
        this.buffer.append('\u2502');
        return this;
    }

    public TextBuilder appendIndent(int value) {
        return this.appendMultiplier(value, true);
    }

    public TextBuilder appendBarEnd() {
        this.buffer.append('\u2505');
        return this;
    }

    public TextBuilder appendMultiplier(int multiplier, boolean spaced) {
        if (multiplier > 1) {
            this.appendBarStart();
            this.buffer.append(ChatText.levelGlyph(multiplier));
            this.appendBarEnd();
            if (spaced) {
                this.buffer.append('\u2006');
            }
        }
        return this;
    }

    public TextBuilder appendRangePair(CommandType type) {
        if (type != null) {
            this.appendPair(type.teamWins, type.teamLosses);
        }
        return this;
    }

    public TextBuilder appendUnitIcon(Team.Member member, boolean pad) {
        Team.Seat state = member.seat;
        if (state == Team.Seat.REFUSED || state == Team.Seat.LEFT) {
            this.append('\u284a');
        } else if (state == Team.Seat.INVITED) {
            this.appendDottedStart().append('?').append(' ').appendBarStart();
            if (pad) {
                this.append('\u2003');
            }
        } else if (member.race.isValid()) {
            this.append(member.race.getGlyph());
            if (pad) {
                this.append('\u2006');
            }
        }
        return this;
    }

    public TextBuilder appendPair(int a, int b) {
        this.buffer.append(a);
        this.buffer.append('\u2003');
        this.buffer.append('/');
        this.buffer.append('\u2003');
        this.buffer.append(b);
        return this;
    }

    public TextBuilder appendUnitIconLabel(Team.Member member, boolean detailed) {
        this.appendUnitIcon(member, true);
        this.appendOwner(member, detailed);
        return this;
    }

    public TextBuilder appendNameIcon(String name, char fallback, boolean boxed) {
        char glyph = name != null ? ChatText.glyphForName(name) : fallback;
        if (boxed) {
            this.buffer.append(this.prefixChar);
        }
        this.buffer.append(glyph);
        if (boxed) {
            this.buffer.append('\u2514');
        }
        if (this.padAfter) {
            this.buffer.append('\u2003');
        }
        return this;
    }

    public TextBuilder appendOwner(Team.Member member, boolean withIcon) {
        int id = this.canvas().loggedPlayer.id;
        CommandType player = member.player;
        this.appendText(id == player.id ? this.getText(370) : player.name);
        if (withIcon) {
            this.appendValueWithParens(member.player);
        }
        return this;
    }

    public TextBuilder appendNamed(String text, boolean boxed) {
        return this.appendNameIcon(text, '\u159c', boxed);
    }

    public TextBuilder appendTile(Game game, int index, boolean winner) {
        UiFactory ui = UiFactory.getInstance2();
        this.append('\u2002');
        this.appendText(ui.appendColon(ui.getText(638) + " " + index));
        if (game.hasTeams()) {
            this.appendUnitRef(game.initPlayers[index - 1]);
        }
        if (game.isFinished()) {
            if (!game.isAborted()) {
                CommandType.PlayerType label = winner ? CommandType.PlayerType.WON : CommandType.PlayerType.LOST;
                this.appendText(" ");
                this.openColor(ColorUtil.applyAlpha(160, ColorUtil.withOpacity(label.getColor(), 0.4f)));
                this.append('\u2002');
                this.append('\u250f');
                this.appendWide(label.getColor());
                this.appendLocalText(winner ? 225 : 373);
                this.append('\u2002');
                this.closeBox();
                this.append('\u2511');
            }
        } else {
            boolean shown = game.getLoggedPlayer().teamPos != index;
            this.appendText(" ");
            if (shown) {
                this.append('\u2502');
                this.append('(');
                this.appendText(this.getText(1011));
                this.append(')');
            }
        }
        return this;
    }

    public TextBuilder appendPlayerIcon(CommandType player) {
        return this.appendPlayerMarker(player, '\u159c');
    }

    public TextBuilder appendUnitFull(Team unit) {
        return this.appendUnitDetail(unit, false, true, true);
    }

    public TextBuilder appendPlayerMarker(CommandType player, char fallback) {
        if (player == null) {
            return this;
        }
        boolean flag = player.hasFlag(4L) || player.hasFlag(8L) || player.hasFlag(16384L);
        return this.appendNameIcon(player.description, fallback, flag);
    }

    public TextBuilder appendUnitFullBold(Team unit) {
        return this.appendUnitDetail(unit, true, true, true);
    }

    public TextBuilder appendAllianceName(CommandType player) {
        boolean alliance = player != null && player.hasFlag(16384L);
        String name = player != null ? player.description : null;
        this.appendNameIcon(name, '\u1400', alliance);
        return this.appendTag(name);
    }

    public TextBuilder appendLocalText(int id) {
        CalneNixCanvas app = this.canvas();
        return this.appendText(app.getText(id));
    }

    public TextBuilder appendTag(String playerName) {
        // A name that ChatText has no code for (such as a country's) adds no glyph.
        Integer id = playerName != null ? ChatText.codeFor(playerName) : null;
        if (id != null) {
            this.buffer.append(ChatText.codeToGlyph(id));
            if (this.padAfter) {
                this.buffer.append('\u2003');
            }
        }
        return this;
    }

    public TextBuilder appendTimer(int ref, long remainingMs) {
        return this.appendCountdownText(this.canvas().getText(ref), remainingMs);
    }

    public TextBuilder appendIntText(int value) {
        this.appendText(TextUtil.formatInt(value));
        return this;
    }

    public TextBuilder appendCountdown(int ref, Date target) {
        return this.appendTimer(ref, Math.max(0L, target.getTime() - System.currentTimeMillis()));
    }

    public TextBuilder appendOnOff(boolean on, boolean spaced) {
        this.buffer.append(on ? '\u280a' : '\u280b');
        if (spaced) {
            this.buffer.append('\u2006');
        }
        return this;
    }

    // replaces the '#' in the template with the remaining time in minutes
    public TextBuilder appendCountdownText(String template, long remainingMs) {
        CalneNixCanvas.sb.setLength(0);
        TextUtil.appendMinutes(CalneNixCanvas.sb, (int)(remainingMs / 60000L), false);
        int idx = template.indexOf(35);
        if (idx != -1) {
            this.appendText(template.substring(0, idx));
            this.append('\u250e');
            this.appendWide(65280);
            this.appendText(CalneNixCanvas.sb.toString());
            this.append('\u2510');
            this.appendText(template.substring(idx + 1));
        }
        return this;
    }

    public TextBuilder appendFriend(CommandType player, boolean showFriend, boolean leadingSpace, boolean trailingSpace) {
        if (showFriend && this.canvas().loggedPlayer.isFriend(player)) {
            if (leadingSpace) {
                this.buffer.append(' ');
            }
            this.appendBarStart();
            this.buffer.append('\u2806');
            this.appendBarEnd();
            if (trailingSpace) {
                this.buffer.append(' ');
            }
        }
        return this;
    }

    /** A marked glyph after a player who is online (state above 0); nothing otherwise. */
    public TextBuilder appendOnlineState(int state) {
        if (state > 0) {
            this.buffer.append(' ');
            this.appendBarStart();
            this.buffer.append('\u2801');
            this.appendBarEnd();
        }
        return this;
    }

    /** The remove mark after a chosen player, on a button that takes the player away again. */
    public TextBuilder appendRemoveButton(CommandType player) {
        this.buffer.append(' ');
        this.appendBarStart();
        this.buffer.append('\u284a');
        this.appendBarEnd();
        return this;
    }

    public TextBuilder appendCountdownWith(String template, Date target) {
        return this.appendCountdownText(template, Math.max(0L, target.getTime() - System.currentTimeMillis()));
    }

    @Override
    public String toString() {
        return this.buffer.toString();
    }

    public TextBuilder appendUnitHeader(Game game) {
        this.appendUnitIdentity(game);
        this.append('\u2006');
        if (game.isTournament()) {
            this.appendUnitTitle(game, true);
        } else {
            this.appendText(game.initViewports == null ? "" : game.initViewports);
        }
        return this;
    }

    public TextBuilder appendFormatted(int ref, int value) {
        return this.appendText(StringUtils.replaceCharWithInt(this.canvas().getText(ref), '#', value));
    }

    public TextBuilder appendUnitStatus(Game game, GamePlayer slot) {
        if (!game.isPlaying()) {
            if (game.isFinished()) {
                this.append('\u250f');
                this.appendWide(slot.state.getColor());
                this.buffer.append('\u2004');
                this.buffer.append(slot.state.getLabel());
                this.buffer.append('\u2004');
                this.append('\u2511');
            } else if (game.isOpen()) {
                int human = game.countHumanPlayers();
                boolean full = human == game.players.length;
                boolean team = game.isTeamMatch() || game.rated;
                boolean spaced = team && full || !team && human > 1;
                this.appendBarStart();
                this.buffer.append(human).append('/').append(game.countNonEliminated()).append(" ");
                this.appendBarEnd();
                if (game.isAutoStart()) {
                    this.buffer.append(this.getText(spaced ? 403 : 402));
                } else {
                    this.buffer.append(this.getText(slot.state == CommandType.PlayerType.JOINED ? 401 : 379));
                }
            }
        }
        return this;
    }

    public TextBuilder appendResource(Terrain terrain, boolean spaced) {
        this.buffer.append(terrain.getGlyph());
        if (spaced) {
            this.buffer.append('\u2006');
        }
        return this;
    }

    public TextBuilder appendRecord(BattleSettings settings) {
        this.appendIndent(settings.mapInfo.serverId);
        this.appendText(settings.mapInfo.name);
        return this;
    }

    public TextBuilder appendUnitIdentity(Game game) {
        this.appendLevel(game.tournamentRound, game.tournamentChampionship != 0, true);
        if (!game.isTournament() || game.rated) {
            this.appendArrow(game.rated, true);
        }
        return this;
    }

    public TextBuilder appendFlagA(boolean active, boolean spaced) {
        if (active) {
            this.buffer.append('\u2807');
            if (spaced) {
                this.buffer.append('\u2006');
            }
        }
        return this;
    }

    public TextBuilder appendUnitTitle(Game game, boolean staged) {
        if (staged) {
            this.appendBoxedText(game.tournamentChampionship != 0, game.tournamentName);
        } else {
            this.appendText(game.initViewports);
        }
        if (game.tournamentRound > 1) {
            this.append('\u2006');
            this.append('\u2819');
            this.appendInt(game.tournamentRound);
        }
        return this;
    }

    public TextBuilder appendFlagB(boolean pinned, boolean spaced) {
        if (pinned) {
            this.buffer.append('\u2808');
            if (spaced) {
                this.buffer.append('\u2006');
            }
        }
        return this;
    }

    public TextBuilder appendLevel(int level, boolean alt, boolean spaced) {
        if (level > 0) {
            this.append(alt ? '\u2818' : '\u2817');
            if (spaced) {
                this.append('\u2006');
            }
        }
        return this;
    }

    public TextBuilder appendPlayerNoBreak(CommandType player) {
        return this.appendPlayerName(player, false, true);
    }

    public TextBuilder appendBoxedText(boolean casualMode, String contents) {
        this.append('\u250e');
        this.appendWide(casualMode ? YELLOW : ORANGE);
        this.appendText(contents);
        this.append('\u2510');
        return this;
    }
    /** The map's name, on a line of its own when newLine is set and text comes before it. */
    public TextBuilder appendMapName(String name, boolean newLine) {
        return this.appendLineBreak(newLine).appendText(name);
    }

    /** A game's description on a line of its own; nothing without one. */
    public TextBuilder appendDescription(String description) {
        return description == null || description.isEmpty() ? this : this.appendLineBreak(true).appendText(description);
    }

    /** The date a game started; nothing while it is 0. */
    public TextBuilder appendStartTime(long time, boolean newLine) {
        if (time > 0) {
            this.appendLineBreak(newLine).appendText(TextUtil.formatDate(time));
        }
        return this;
    }

    /** The date a game ended, after a dash that follows the start date; nothing while it is 0. */
    public TextBuilder appendEndTime(long time, boolean newLine) {
        if (time > 0) {
            this.appendText(" \u2013 ").appendText(TextUtil.formatDate(time));
        }
        return this;
    }

    private TextBuilder appendLineBreak(boolean newLine) {
        if (newLine && this.buffer.length() > 0) {
            this.buffer.append('\n');
        }
        return this;
    }

    /** The player's country flag and the country's name. */
    public TextBuilder appendCountry(DailyChallengeState player) {
        int code = Country.isoToCode(player.description);
        this.buffer.append(ChatText.glyphOf(code)).append('\u2003');
        return this.appendText(Country.getName(code));
    }
    /** The player's place in the ranking, as "#12", or a dash while unranked. */
    public TextBuilder appendStanding(CommandType player) {
        if (player.isUnranked()) {
            return this.appendText("-");
        }
        return this.append('#').appendInt(player.rank);
    }

    /** The player's wins, losses and draws, as "12 / 3 / 1". */
    public TextBuilder appendGameStats(CommandType player) {
        return this.appendInt(player.getWins()).appendText(" / ").appendInt(player.getLosses())
                .appendText(" / ").appendInt(player.getDraws());
    }
}
