package calnenix.game.ui;

import app.battle.Category;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.TacticalRangeCalculator;
import app.battle.Team;
import app.chat.ChatRoom;
import app.chat.net.RewardAdPacket;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.Terrain;
import app.render.AppInstance;
import app.seats.TextBuilder;
import app.ui3.Language;
import app.ui3.UiFactory;

import java.util.ArrayList;

import game.scene.SceneManager;

import text.StringUtils;

import calnenix.CalneNixCanvas;
import calnenix.maps.editor.scene.MapPreviewScene;
import calnenix.scene.chat.ChatItem;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.SystemMessageDialogScene;
import calnenix.scene.games.FinishedGameInteractionDialogScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.player.PlayerAccountScene;
import calnenix.scene.player.PlayerProfileScene;
import calnenix.scene.team.TeamAccountScene;
import calnenix.scene.team.TeamProfileScene;
import calnenix.scene.tournament.Tournament;

public class LinkAction {

    /**
     * Checked by isAllowedUrl against the URL of a VIEW_WEBSITE action. A match also needs the URL
     * to end right after the prefix or continue with '/', '?', '#' or ':'.
     */
    private static final String[] ALLOWED_URL_PREFIXES = {
            "http://www.studio.example",
            "http://forum.studio.example",
            "http://imgur.com",
            "https://www.google.com",
            "https://plus.google.com",
            "https://www.instagram.com",
            "https://www.youtube.com",
            "https://youtube.com",
            "https://youtu.be"
    };

    public final ActionType type;
    public String textBefore = "";
    public String textAfter = "";

    /**
     * Title plus description, built once by toString(); only toString() writes it.
     */
    private String cachedText;
    /**
     * Values in the order of type.paramTypes: parsed numbers are Long, booleans Boolean, strings
     * String. The constructor sizes it, and setParams or parse replaces it whole.
     */
    private Object[] params;

    /**
     * Allocates one empty slot per declared type, so a RATE_US action gets a zero-length array.
     */
    public LinkAction(ActionType type) {
        this.type = type;
        this.params = new Object[this.type.paramTypes.length];
    }

    /**
     * Reads the VIEW_PLAYER_PROFILE layout: id, name, description and, when present, extra. The
     * description must be a country code of at most two characters or it throws; open() and
     * getDescription() catch that. toTeamProfile reuses this for its first three slots.
     */
    private CommandType toPlayerProfile() {
        CommandType pi = new CommandType();
        pi.id = ((Number) params[0]).intValue();
        pi.name = params[1].toString();
        pi.description = params[2].toString();
        pi.extra = params.length > 3 ? ((Number) params[3]).longValue() : 0;
        checkCountry(pi.description);
        return pi;
    }

    /**
     * Reads the two-string shop layout: display text first, then SKU id.
     */
    private ShopDescription toShopDescription() {
        ShopDescription details = new ShopDescription();
        details.description = params[0].toString();
        details.skuId = params[1].toString();
        return details;
    }

    /**
     * RATE_US carries no params, so its URL comes from the platform; for every other caller the
     * URL is in slot 0.
     */
    private String getUrl() {
        if (type == ActionType.RATE_US) return AppInstance.getInstance().getPlatform().getRateUsUrl();
        return params[0].toString();
    }

    /**
     * Reads VIEW_TEAM_PROFILE. toPlayerProfile fills id, name and description but takes slot 3,
     * the team size, as extra, so extra must be overwritten from slot 4 afterward.
     */
    private Team toTeamProfile() {
        Team tp = new Team();
        tp.player.copyFrom(toPlayerProfile());
        tp.player.extra = params.length > 4 ? ((Number) params[4]).longValue() : 0;

        // The size must lie in 0..4 before setSize; for example 5 throws "Invalid team size
        // count:5".
        int teamSize = ((Number) params[3]).intValue();
        checkTeamSize(teamSize);
        tp.setSize(teamSize);

        return tp;
    }

    /**
     * Reads the VIEW_TOURNAMENT layout written by both tournament factories; slot 3 must already
     * hold a Boolean or the cast throws.
     */
    private Tournament toTournament() {
        Tournament t = new Tournament();
        t.tournamentId = ((Number) params[0]).intValue();
        t.name = params[1].toString();
        t.normalizedName = params[2].toString();
        t.championship = (Boolean) params[3];
        t.playerPerParticipant = ((Number) params[4]).intValue();
        return t;
    }

    /**
     * Factories install their varargs array directly. Fewer values than the type declares throws;
     * extra values are kept.
     */
    private LinkAction setParams(Object... params) {
        if (params.length < type.paramTypes.length) throw new RuntimeException();
        this.params = params;
        return this;
    }

    /**
     * Bounds are inclusive; the message is the given text followed by the value.
     */
    private void checkRange(int value, int min, int max, String text) {
        if (value < min || value > max) throw new RuntimeException(text + value);
    }

    /**
     * Null passes, and anything longer than two characters throws.
     */
    private void checkCountry(String value) {
        if (value != null && value.length() > 2) {
            throw new RuntimeException("Invalid country name:" + value);
        }
    }

    private void checkPlayerCount(int value) {
        checkRange(value, 0, 8, "Invalid player count:");
    }

    private void checkTeamSize(int value) {
        checkRange(value, 0, 4, "Invalid team size count:");
    }

    /**
     * Removes ',' and ']' because encode() separates fields with commas and closes the tag with
     * ']'; for example "A, B]" becomes "A B".
     */
    private static String escapeText(String text) {
        return StringUtils.removeChar(StringUtils.removeChar(text, ','), ']');
    }

    /**
     * Accepts text only if parse() yields an action. For VIEW_WEBSITE the URL must match
     * ALLOWED_URL_PREFIXES. Any other parsed type, including PLAY_VIDEO and RATE_US, is accepted
     * without that check.
     */
    public static boolean isAllowedUrl(String text) {
        final LinkAction action = LinkAction.parse(text);
        if (action != null) {
            if (action.type == ActionType.VIEW_WEBSITE) {
                final String url = action.getUrl();
                for (String prefix : ALLOWED_URL_PREFIXES) {
                    // the host must end right after the prefix
                    if (url.startsWith(prefix)
                            && (url.length() == prefix.length() || "/?#:".indexOf(url.charAt(prefix.length())) >= 0)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The argument order must match the VIEW_CALNENIX_MAP/VIEW_OGRES_MAP layout read back by
     * createMap(): id, name, terrain ordinal, size.
     */
    public static LinkAction forMap(MapInfo map) {
        // The type depends on the ogres mode flag; both map types share one layout, so createMap
        // reads either.
        return new LinkAction(GameConfig.ogresMode ? ActionType.VIEW_OGRES_MAP : ActionType.VIEW_CALNENIX_MAP).setParams(
                map.serverId,
                map.name,
                map.getTerrain().ordinal(),
                map.size);
    }

    /**
     * The slot order id, name, description, extra matches toPlayerProfile.
     */
    public static LinkAction forPlayerProfile(CommandType player) {
        return new LinkAction(ActionType.VIEW_PLAYER_PROFILE).setParams(
                player.id,
                player.name,
                player.description,
                player.extra);
    }

    /**
     * Only builds the tag; open() takes no action for REACT_CHAT_MESSAGE.
     */
    public static LinkAction forChatMessage(PrivateMessage message, String comment) {
        return new LinkAction(ActionType.REACT_CHAT_MESSAGE).setParams(
                message.id,
                comment);
    }

    /**
     * Flattens a game into the 11-slot VIEW_GAME_REPLAY layout that createReplay rebuilds.
     * isTeamMatch() fills Boolean slot 3, and only the number of players is kept, not the players
     * themselves.
     */
    public static LinkAction forReplay(Game game) {
        final MapInfo map = game.getMap().mapInfo;
        return new LinkAction(ActionType.VIEW_GAME_REPLAY).setParams(
                game.gameId,
                game.description,
                game.rated,
                game.isTeamMatch(),
                game.players.length,
                game.resources,
                game.doubleGold,
                game.goldOnHill,
                map.serverId,
                map.name,
                map.getTerrain().ordinal());
    }

    /**
     * Slot 3 is the team size and slot 4 the extra value, matching toTeamProfile.
     */
    public static LinkAction forTeamProfile(Team player) {
        return new LinkAction(ActionType.VIEW_TEAM_PROFILE).setParams(
                player.player.id,
                player.player.name,
                player.player.description,
                player.getSize(),
                player.player.extra);
    }

    /**
     * Builds the same VIEW_TOURNAMENT layout from the other Tournament type, deriving the
     * normalized name from the name.
     */
    public static LinkAction forTournamentInfo(app.tournament.Tournament tournament) {
        return new LinkAction(ActionType.VIEW_TOURNAMENT).setParams(
                tournament.tournamentId,
                tournament.name,
                Tournament.normalizeName(tournament.name),
                tournament.isChampionship,
                tournament.teamSize);
    }

    public static LinkAction forTournament(Tournament tournament) {
        return new LinkAction(ActionType.VIEW_TOURNAMENT).setParams(
                tournament.tournamentId,
                tournament.name,
                tournament.normalizedName,
                tournament.championship,
                tournament.playerPerParticipant);
    }

    /**
     * Reads the URL layout shared by VIEW_WEBSITE and PLAY_VIDEO: address, then an optional
     * description.
     */
    private UrlDescription toUrlDescription() {
        UrlDescription details = new UrlDescription();
        details.url = params[0].toString();
        details.description = params[1].toString();
        return details;
    }

    public static LinkAction parse(String text) {
        if (text == null || text.length() == 0) return null;

        if (text.equalsIgnoreCase("rateus") || text.equals(AppInstance.getInstance().getPlatform().getRateUsUrl())) {
            return new LinkAction(ActionType.RATE_US);
        }

        if (text.startsWith("http://") || text.startsWith("https://")) {
            LinkAction action = new LinkAction(
                    text.contains("youtube")
                    ? ActionType.PLAY_VIDEO
                    : ActionType.VIEW_WEBSITE);
            action.params = new Object[action.type.paramTypes.length];

            // Text after the first comma is the description. For example "U,D,E" gives address U
            // and description D, and E is dropped.
            String[] parts = text.split(",");
            action.params[0] = parts[0];
            action.params[1] = parts.length > 1 ? parts[1] : "";
            return action;
        }

        int pos1 = text.indexOf("[link://");
        if (pos1 == -1) return null;

        String before = text.substring(0, pos1);

        int pos2 = text.indexOf("]", pos1 + 8);
        if (pos2 == -1) return null;

        String after = text.substring(pos2 + 1);
        String link = text.substring(pos1, pos2 + 1);

        try {
            int p = link.indexOf(',');
            int actionId = Integer.parseInt(link.substring(8, p));
            ActionType actionType = ActionType.values()[actionId];
            String[] args = link.substring(p + 1, pos2 - pos1).split(",");

            LinkAction action = new LinkAction(actionType);

            action.textBefore = before;
            action.textAfter = after;

            action.parseArgs(args);

            return action;
        } catch (Exception e) {
            new Exception(link, e).printStackTrace();
            return null;
        }
    }

    /**
     * Maps slot 0 to an account edit mode through fromIndex.
     */
    private PlayerAccountScene.AccountEditMode getAccountTab() {
        return PlayerAccountScene.AccountEditMode.fromIndex(((Number) params[0]).intValue());
    }

    /**
     * Converts each string by its declared type. String stays as is. Boolean is parsed as an
     * integer, where 1 is true and any other number false. Anything else becomes Long. Missing
     * trailing args count as "", which gives 0 for numbers and "" for strings, but a
     * NumberFormatException for booleans, which parse() turns into null.
     */
    private void parseArgs(String[] args) {
        for (int i = 0; i < type.paramTypes.length; i++) {
            Class type = this.type.paramTypes[i];
            String value = i >= args.length ? "" : args[i];
            params[i] = (type == String.class)
                    ? value
                    : (type == Boolean.class
                            ? (Integer.parseInt(value) == 1 ? Boolean.TRUE : Boolean.FALSE)
                            : Long.valueOf(value.isEmpty() ? 0 : Long.parseLong(value)));
        }
    }

    public boolean isMapView() {
        return type == ActionType.VIEW_CALNENIX_MAP
                || type == ActionType.VIEW_OGRES_MAP
                || type == ActionType.MAP_STICKER_PREVIEW_ONLY;
    }

    /**
     * Performs the link: opens a scene or URL, or sends a server command. Any exception while
     * reading params or opening, such as a failed cast or range check, is caught and shown as
     * message 1. Types without a case, VIEW_GAME and MAP_STICKER_PREVIEW_ONLY, and
     * REACT_CHAT_MESSAGE do nothing.
     */
    public void open() {
        try {
            switch (type) {
                case MY_PROFILE: {
                    PlayerAccountScene.openWithMode(getAccountTab());
                    break;
                }
                case VIEW_TOURNAMENT: {
                    // Tournament.getUrl() builds the address from the decoded fields.
                    AppInstance.getInstance().openUrl(toTournament().getUrl());
                    break;
                }
                case PLAY_VIDEO:
                case RATE_US:
                case VIEW_WEBSITE: {
                    AppInstance.getInstance().openUrl(getUrl());
                    break;
                }
                case GO_TO_SHOP_SKU: {
                    ShopScene.openTab(ShopScene.ShopTab.SHOP);
                    break;
                }
                case GO_TO_SHOP_BANK: {
                    ShopScene.openTab(ShopScene.ShopTab.BANK);
                    break;
                }
                case GO_TO_SHOP_SUBSCRIPTIONS: {
                    // Platforms without subscriptions fall back to the SHOP tab.
                    if (AppInstance.getInstance().getPlatform().supportsSubscriptions()) {
                        ShopScene.openTab(ShopScene.ShopTab.SUBSCRIPTIONS);
                    } else {
                        ShopScene.openTab(ShopScene.ShopTab.SHOP);
                    }
                    break;
                }
                case GO_TO_SHOP_HISTORY: {
                    ShopScene.openTab(ShopScene.ShopTab.HISTORY);
                    break;
                }
                // In ogres mode a CalneNix map link opens the preview with commands; VIEW_OGRES_MAP
                // always opens the plain preview.
                case VIEW_CALNENIX_MAP: {
                    if (GameConfig.isOgresMode()) {
                        MapPreviewScene.showMapPreviewWithCommands(createMap(), true);
                    } else {
                        MapPreviewScene.showMapPreview(createMap());
                    }
                    break;
                }
                case VIEW_OGRES_MAP: {
                    MapPreviewScene.showMapPreview(createMap());
                    break;
                }
                case VIEW_GAME_REPLAY: {
                    FinishedGameInteractionDialogScene.openReplayForced(createReplay());
                    break;
                }
                case VIEW_PLAYER_PROFILE: {
                    // Only the id is used, but the full decode still runs checkCountry, so an
                    // over-long description ends in the error message.
                    PlayerProfileScene.openProfile(toPlayerProfile().id);
                    break;
                }
                case VIEW_TEAM_PROFILE: {
                    // As with player profiles, the whole layout is decoded first, so a team size
                    // outside 0..4 ends in the error message.
                    TeamProfileScene.openTeam(toTeamProfile().player.id);
                    break;
                }
                case CALNENIX_TUBE: {
                    // Slot 0 becomes the player-count filter; ReplayNavigator then requests a list
                    // or steps to the next replay.
                    ReplayNavigator.filterByPlayerCount(((Number) params[0]).intValue());
                    break;
                }
                case JOIN_TEAM: {
                    final int teamId = ((Number) params[0]).intValue();
                    final int playerId = ((Number) params[1]).intValue();

                    // The setup callback switches to the TEAMS tab and shows the account dialog
                    // for the listed team whose key equals teamId, if there is one.
                    // openTeamAccount is then called with the same id straight after.
                    PlayerProfileScene.openProfileWithSetup(playerId, new PlayerProfileScene.SceneSetup() {
                        @Override
                        public void configure(PlayerProfileScene scene) {
                            scene.showTab(PlayerProfileScene.ProfileTabType.TEAMS);
                            for (Team team : scene.profile.teams) {
                                if (team.getKey() == teamId) {
                                    TeamAccountScene dialog = new TeamAccountScene(team);
                                    SceneManager.show(dialog);
                                    break;
                                }
                            }
                        }
                    });

                    TeamAccountScene.openTeamAccount(teamId);

                    break;
                }
                case SHOW_PUZZLE_GAME_INFO: {
                    int gameId = ((Number) params[0]).intValue();

                    String welcome
                            = "\\n #PUZZLE" + gameId + " \\n"
                            + "#IMGURL'/images/puzzle/calnenix-puzzle.jpg'\n\n";

                    final PrivateMessage msg = new PrivateMessage(1, welcome);
                    // 17 is the ordinal of START_PUZZLE_GAME, so the message carries a tag that
                    // starts this same puzzle when parsed and opened.
                    msg.uiData = "[link://17," + gameId + "]";
                    ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
                    messages.add(msg);
                    SceneManager.show(new SystemMessageDialogScene(messages));
                    break;
                }
                case START_PUZZLE_GAME: {
                    int gameId = ((Number) params[0]).intValue();
                    final CalneNixCanvas canvas = UiFactory.getInstance2().canvas;
                    // The request goes out as a chat message from the logged-in player. A true
                    // result moves to the current games, and a false one shows a confirmation
                    // dialog.
                    String requestString = "#clonegame" + gameId;
                    ChatRoom chatRoom = new ChatRoom();
                    chatRoom.reset(-146, Language.toChatCode((byte) 16));
                    final PrivateMessage requestMessage = new PrivateMessage(canvas.loggedPlayer.id, requestString);
                    final ServerCommand command = new RewardAdPacket(chatRoom, requestMessage);
                    command.addListener(new CommandListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                canvas.goToCurrentGames();
                            } else {
                                SceneManager.show(new ConfirmationDialogScene(153, 1192));
                            }
                        }
                    });
                    command.start();
                    break;
                }
                case REACT_CHAT_MESSAGE: {
                    break;
                }
            }
        } catch (Exception e) {
            DialogScene.showMessage(1);
        }
    }

    /**
     * VIEW_CALNENIX_MAP and VIEW_OGRES_MAP share code 1270 and so show the same title.
     */
    public String getTitle() {
        return UiFactory.getInstance2().getText(type.code);
    }

    /**
     * Slot 0 as an int, which ReplayNavigator uses as the game id. A String slot 0 throws
     * ClassCastException, and an empty params array throws an index error.
     */
    public int getId() {
        return ((Number) params[0]).intValue();
    }

    public String encode() {
        String encodedParams = "";
        for (int i = 0; i < type.paramTypes.length; i++) {
            Class type = this.type.paramTypes[i];
            Object value = params[i];
            final String s = (type == String.class) ? escapeText(value.toString())
                    : (type == Boolean.class ? ((Boolean) value ? "1" : "0") : value.toString());
            encodedParams += "," + s;
        }
        return "[link://" + type.ordinal() + encodedParams + "]";
    }

    /**
     * Builds the text shown after the title. Each handled type adds a leading glyph, icon or
     * indent and then its label. Types without a case, such as VIEW_OGRES_MAP and
     * GO_TO_SHOP_SUBSCRIPTIONS, give "". Any exception is printed and also gives "".
     */
    public String getDescription() {
        String url;
        String text = "";
        TextBuilder gb = new TextBuilder();
        try {
            switch (type) {
                case VIEW_TOURNAMENT: {
                    Tournament tournament = toTournament();
                    gb.append('\u281a');
                    gb.append('\u2004');
                    gb.appendTournamentBlock(tournament);
                    text = gb.toString();
                    break;
                }
                case PLAY_VIDEO: {
                    url = getUrl();
                    gb.append('\u285e');
                    gb.append('\u2004');
                    UrlDescription details = toUrlDescription();
                    // Falls back to the address when the description slot is empty.
                    gb.appendText((details.description.length() > 0) ? details.description : url);
                    text = gb.toString();
                    break;
                }
                case VIEW_WEBSITE: {
                    url = getUrl();
                    gb.append('\u281a');
                    gb.append('\u2004');
                    UrlDescription details = toUrlDescription();
                    gb.appendText((details.description.length() > 0) ? details.description : url);
                    text = gb.toString();
                    break;
                }
                case GO_TO_SHOP_SKU:
                case GO_TO_SHOP_BANK:
                case GO_TO_SHOP_HISTORY: {
                    ShopDescription details = toShopDescription();
                    gb.appendText(details.description);
                    text = gb.toString();
                    break;
                }
                case VIEW_PLAYER_PROFILE: {
                    CommandType pi = toPlayerProfile();
                    gb.appendPlayerIcon(pi).appendPlayerNoBreak(pi);
                    text = gb.toString();
                    break;
                }

                case VIEW_TEAM_PROFILE: {
                    Team tp = toTeamProfile();
                    gb.appendUnitRef(tp);
                    text = gb.toString();
                    break;
                }

                case VIEW_CALNENIX_MAP: {
                    MapInfo map = createMap();
                    gb.appendIndent(map.getHalfSize());
                    gb.appendText(map.describe(false, true, true));
                    text = gb.toString();
                    break;
                }

                case VIEW_GAME_REPLAY: {
                    Game game = createReplay();
                    gb.appendIndent(game.getIndent());
                    gb.appendUnitIdentity(game);
                    gb.appendResource(game.getMap().mapInfo.getTerrain(), true);
                    // Tournament games show their title block, and other games their description
                    // text.
                    if (game.isInTournament()) {
                        gb.appendUnitTitle(game, false);
                    } else {
                        gb.appendText(game.description);
                    }
                    text = gb.toString();
                    break;
                }
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads any numeric slot through Number, so both Long from parsing and Integer from factories
     * work.
     */
    public Long getLong(int index) {
        return ((Number) params[index]).longValue();
    }

    public String getString(int index) {
        return params[index].toString();
    }

    /**
     * MAP_STICKER_PREVIEW_ONLY has no label. Otherwise the styled title plus description is built
     * once and cached. While slot 0 is null nothing is built and the current value, null, is
     * returned, so a later call tries again.
     */
    public String toString() {
        if (type == ActionType.MAP_STICKER_PREVIEW_ONLY) return "";

        if (cachedText == null && !(params.length != 0 && params[0] == null)) {
            cachedText = TextBuilder.styled(getTitle()) + " " + getDescription();
        }

        return cachedText;
    }

    /**
     * Rebuilds a REPLAY-category Game from the 11 VIEW_GAME_REPLAY slots. The player count is
     * checked to 0..8 before an array of that many null players is allocated. The team-match flag
     * becomes teamMatch 1 or 0. The map is rebuilt from its id and name, with the terrain set from
     * its ordinal.
     */
    protected Game createReplay() {
        int gameId = ((Number) params[0]).intValue();
        String description = params[1].toString();
        boolean rated = ((Boolean) params[2]).booleanValue();
        int vip = (((Boolean) params[3]).booleanValue() ? 1 : 0);
        int playerCount = ((Number) params[4]).intValue();
        int res = ((Number) params[5]).intValue();
        boolean doubleGold = ((Boolean) params[6]).booleanValue();
        int goldOnHill = ((Number) params[7]).intValue();
        int mapId = ((Number) params[8]).intValue();
        String mapName = params[9].toString();
        int terrain = ((Number) params[10]).intValue();
        checkPlayerCount(playerCount);

        final Game game = new Game(gameId, Category.REPLAY, false);
        game.description = description;
        game.rated = rated;
        game.teamMatch = vip;
        game.players = new GamePlayer[playerCount];
        game.resources = res;
        game.doubleGold = doubleGold;
        game.goldOnHill = goldOnHill;

        final MapInfo map = MapInfo.forId(mapId, mapName);
        BattleSettings settings = new BattleSettings(map);
        settings.mapInfo.setTerrain(Terrain.fromOrdinal(terrain));
        game.map = new TacticalRangeCalculator(game, settings);
        return game;
    }

    /**
     * Reads the four-slot map layout: id, name, terrain ordinal, size. The size is narrowed to a
     * byte first, and the 0..8 check runs on the narrowed value.
     */
    public MapInfo createMap() {
        final MapInfo map = MapInfo.forId(((Number) params[0]).intValue(), params[1].toString());
        map.setTerrain(Terrain.fromOrdinal(((Number) params[2]).intValue()));
        map.size = ((Number) params[3]).byteValue();
        checkPlayerCount(map.size);
        return map;
    }

    /**
     * Each constant pairs a text id for its title with the slot types that drive parseArgs, encode
     * and the readers. Tags carry the ordinal, so the constants' order is part of the link format.
     */
    public enum ActionType {

        VIEW_GAME_REPLAY(642, new Class[]{
            Number.class, // [0] Game id
            String.class, // [1] Game description
            Boolean.class, // [2] Game rated
            Boolean.class, // [3] Team match
            Number.class, // [4] Player count
            Number.class, // [5] Resource count
            Boolean.class, // [6] Double gold
            Number.class, // [7] Gold on hill
            Number.class, // [8] Map Id
            String.class, // [9] Map name
            Number.class // [10] Terrain type
        }),
        VIEW_CALNENIX_MAP(1270, new Class[]{Number.class, String.class, Number.class, Number.class}),
        VIEW_PLAYER_PROFILE(1266, new Class[]{Number.class, String.class, String.class, Number.class}),
        VIEW_TEAM_PROFILE(1267, new Class[]{Number.class, String.class, String.class, Number.class, Number.class}),
        VIEW_TOURNAMENT(1269, new Class[]{Number.class, String.class, String.class, Boolean.class, Number.class}), // id, name, normalized name, championship, players-per-team
        VIEW_WEBSITE(872, new Class[]{String.class, String.class}),
        PLAY_VIDEO(1268, new Class[]{String.class, String.class}),
        GO_TO_SHOP_BANK(1119, new Class[]{String.class, String.class}),
        GO_TO_SHOP_SKU(1120, new Class[]{String.class, String.class}),
        RATE_US(1061, new Class[]{}),
        MY_PROFILE(125, new Class[]{Number.class}),
        GO_TO_SHOP_HISTORY(1121, new Class[]{String.class, String.class}),
        GO_TO_SHOP_SUBSCRIPTIONS(1704, new Class[]{String.class, String.class}),
        CALNENIX_TUBE(643, new Class[]{Number.class, Number.class}),
        JOIN_TEAM(1020, new Class[]{Number.class, Number.class}), // team id, player id
        VIEW_OGRES_MAP(1270, new Class[]{Number.class, String.class, Number.class, Number.class}),
        SHOW_PUZZLE_GAME_INFO(357, new Class[]{Number.class}),
        START_PUZZLE_GAME(272, new Class[]{Number.class}),

        REACT_CHAT_MESSAGE(1304, new Class[]{Number.class, String.class}),

        MAP_STICKER_PREVIEW_ONLY(275, new Class[]{Number.class, String.class, Number.class, Number.class}),
        VIEW_GAME(273, new Class[]{Number.class, String.class, Number.class, Number.class})
        ;

        /**
         * Text id passed to getText for the title.
         */
        public final int code;
        /**
         * Declared slot types; the array's length fixes the size of params.
         */
        private final Class[] paramTypes;

        ActionType(int code, Class[] paramTypes) {
            this.code = code;
            this.paramTypes = paramTypes;
        }
    }

    /**
     * Holder for the shop layout; its toString shows only the SKU.
     */
    private class ShopDescription {

        public String description;
        public String skuId;

        public String toString() {
            return "ShopDescription{"
                    + "skuId='" + skuId + '\''
                    + '}';
        }
    }

    /**
     * Holder for the address and description read by toUrlDescription.
     */
    private static class UrlDescription {

        public String url;
        public String description;

        public UrlDescription() {
        }

        public String toString() {
            return "UrlDescription{"
                    + "url='" + url + '\''
                    + ", description='" + description + '\''
                    + '}';
        }
    }
}
