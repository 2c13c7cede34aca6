/*
 * Builds the battle information screens: list scenes of label/value menu rows for unit counts,
 * costs, turn data, combat statistics and a per-action credit breakdown, plus widget panels for
 * player rows, team buttons, mission objectives and premium offers. createUnitDetails is the main
 * entry point and calls the row helpers in sequence; rows are appended to the GameListScene's
 * MenuBuilder as they are produced, so the call order is the display order. The credit breakdown
 * runs from showCombatCredits through calculateCredits into createAttackItem and createDamageItem.
 * The offer panel fills itself later: its OfferClickHandler starts a request, and a successful
 * result runs collectPremiumOffers and addOfferViews.
 */
package app.seats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import action.Action;
import action.ReplayController;

import anim.ColorUtil;
import anim.Drawable2;
import anim.GobSet;
import anim.Margin;

import app.ai.Mission;
import app.animation.ShaderType;
import app.battle.CommandType;
import app.battle.Coordinate;
import app.battle.DailyChallengeState;
import app.battle.Formation;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.GamePlayerStats;
import app.battle.HexPosition;
import app.battle.Team;
import app.battle.TextUtil;
import app.battle.UnitHolder;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.layout.ColumnGridLayout;
import app.layout.Gap;
import app.layout.GridLayout;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.maps.ColorScheme;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.request.ItemUpdateRequest;
import app.shop.IapOfferDialogScene;
import app.shop2.ItemType;
import app.shop2.ProductWrapper;
import app.tournament.AchievementItem;
import app.ui2.ArmyOverviewScene;
import app.ui3.UiFactory;
import app.widget.BitmapLabel;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;
import app.input.ClickListener;
import game.rule.Outcome;
import app.billing.PremiumOffer;
import scene.LabelActor;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.SelectionListener;
import ui.widget.TintedActor;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.menu.ExpandableMenuItem;
import calnenix.menu.GameListScene;
import calnenix.menu.MapInteractionMenuItem;
import calnenix.menu.MenuBuilder;
import calnenix.menu.MenuItem;
import calnenix.menu.PlayerInteractionMenuItem;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.game.EndGameResultScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.team.TeamInteractionDialogScene;

/**
 * Has no fields of its own, so the builders share nothing except the Game, scenes and panels
 * passed to them.
 */
public class BattleInfoBuilder {
    /**
     * Gets the total from calculateCredits, which also fills items with one row per action and
     * repair candidate. The total is coloured green when positive, red when negative and white
     * when zero, and is written over the #CREDITS placeholder in the message. With no rows, the
     * message becomes a plain header; otherwise it labels an expandable item that holds the rows.
     */
    public static void showCombatCredits(Scene scene, List<Action> cAction, GameListScene listScene, Game game, String combat_credit_msg) {
        MenuBuilder mb = listScene.getItemMenu();
        List<MenuItem> items = new ArrayList<>();
        TextBuilder tb = new TextBuilder();
        int totalcredit = calculateCredits(scene, cAction, game, items);
        int color = totalcredit > 0 ? 0x00FF00
                : totalcredit < 0 ? 0xFF0000
                : 0xFFFFFF;
        // Only a positive total gets an explicit '+', so a total of 35 reads "+35" in green, while
        // zero and negative totals are written exactly as appendInt renders them.
        tb.reset().appendText(totalcredit>0 ? "+":"").append('\u250e').appendWide(color).appendInt(totalcredit).append('\u2510').append('\u281c');
        // String.replace returns a new string and substitutes every occurrence, so reassigning the
        // parameter is what carries the formatted total into the label.
        combat_credit_msg = combat_credit_msg.replace("#CREDITS", tb.toString());
        if (items.isEmpty()) {
            mb.addHeader(combat_credit_msg);
            return;
        }

        ExpandableMenuItem expandItem = new ExpandableMenuItem(items, listScene);
        expandItem.setLabels(Alignment.MAX, "", combat_credit_msg);
        expandItem.action = new ClickListener() {    // deselect the expandable item when clicked
            @Override
            public void onClick(PointerInputEvent ev, Widget sender) {
                listScene.getItemMenu().setSelectedIndex(-1);
            }
        };

        mb.add(expandItem);
    }

    /**
     * Adds the unit-limit row and, on some maps, the action-cost row. Multipliers are shown only
     * when income and upkeep are both non-negative; if either is negative, both " x N" suffixes
     * and the leading icon are dropped, which is how createUnitInfo's -1 arguments request bare
     * values. For example, income 3 and upkeep 2 end the two rows with " x 3" and " x 2".
     */
    private static void addUnitCountLines(Game game, UiFactory ui, MenuBuilder mb,
                                          int income, int upkeep) {
        boolean validIncome = income >= 0 && upkeep >= 0;
        String sf = (validIncome ? (" x " + income) : (""));
        String su = (validIncome ? (" x " + upkeep) : (""));
        BattleSettings map = game.getMap();
        // The flag at index 13 of the map's unit-type presence array selects the icon character
        // used in the first row and decides whether the second row is added at all.
        boolean newXp = map.getUnitTypesPresent()[13];
        String suffix1 = validIncome ? ((newXp ? '\u2867' : '\u2866') + "" + '\u2004') : "";
        // By default the value is just the map's unit limit. The branch below replaces it when no
        // actions have been taken this turn.
        String suffix2 = "" + map.unitLimit;
        // With no actions this turn, the unit limit is shown in red brackets followed by 0.
        if (game.actionsInTurn() == 0) {
            TextBuilder tmpBb = new TextBuilder();
            int colorRGB = ColorUtil.packRgb(200, 0, 0);
            suffix2 = tmpBb.wrapSized("(" + map.unitLimit +")  ", colorRGB) + "0";
        }

        mb.addItem(ui.appendColon(ui.getText(192)),
                suffix1 + suffix2 + '\u281c' +
                        sf + '\u2004' + '\u2868');

        // The second row gets its own fixed prefix, which again is empty when the multipliers are
        // suppressed.
        suffix1 = validIncome ? ("\u2866\u2004") : ("");
        if (newXp) {
            mb.addItem(ui.appendColon(ui.getText(1367)),
                    suffix1 + map.getActionCost() + '\u281c' + su + '\u2004' + '\u2869');
        }

    }

    /**
     * Adds a map interaction row in every case. A second row, carrying the icon and name of the
     * map's commander, is added only when the condition below holds.
     */
    private static void addUnitTypeLine(Game game, UiFactory ui, MenuBuilder mb) {

        mb.add(MapInteractionMenuItem.create(game));

        CommandType commander = game.getMap().commandType;
        // The author row is shown only for online games on user maps with an author set.
        if (game.isOnline() && game.getMap().mapInfo.userMap && commander != null) {
            String suffix2 = new TextBuilder().reset().appendPlayerIcon(commander).appendPlayer(commander).toString();
            mb.items.add(new PlayerInteractionMenuItem(ui.getLocalizedText(826), suffix2, commander));
        }
    }

    /**
     * Adds the combat statistics rows for one player. With side and otherSide both null, it reads
     * the player's own GamePlayerStats and the opposing team's seat from findOtherTeam. With
     * Formation objects, it reads team-level counts from the game instead. Rows are added in this
     * order: units per action, an optional second count row, an optional bonus, credit spent, one
     * or two unit breakdowns, and a turn comparison.
     */
    static void addCombatInfo(GamePlayer baseFormation, GameListScene gls
            , int flatBonus, Formation side, Formation otherSide, boolean showUnit) {

        // An absent, inactive or closed seat adds no rows. In debug mode it throws instead, so the
        // bad call surfaces during development.
        if (baseFormation == null || !baseFormation.isActive() || baseFormation.seat == GamePlayer.SlotType.CLOSED) {
            if (SceneManager.debugMode) {
                throw new RuntimeException();
            }
        }
        else {
            // The opposing seat is used for the other-side numbers when otherSide is null, and for
            // the breakdown in team games whether or not formations are given. It is dereferenced
            // without a null check.
            GamePlayer seat = baseFormation.game.findOtherTeam(baseFormation.player.id);
            GamePlayerStats ts = baseFormation.stats;
            UnitHolder stats = (side == null ? ts : side);
            MenuBuilder mb = gls.getItemMenu();
            UiFactory ui = UiFactory.getInstance2();
            // The funds figure is appended in parentheses only when it is nonzero. With funds 0,
            // the label is just the team id followed by an empty string.
            String teamPts = stats.getTeamId() + "" + (stats.getFunds() == 0 ? "" :
                    (" (" + TextUtil.formatCount(stats.getFunds()) + ")"));
            // Uses the same pattern as teamPts: the supply value, plus the player index in
            // parentheses only when that index is nonzero.
            String teamCredits = stats.getSupply() + "" + (stats.getPlayerIndex() == 0 ? "" :
                    (" (" + TextUtil.formatCount(stats.getPlayerIndex()) + ")"));

            String sideUnitCount = "" + (side == null ? baseFormation.getIndexInTeam() : baseFormation.getTeamIndex());
            String sideRealCredits = "" + (side == null ? baseFormation.getSeatOrder() : baseFormation.getTeamRank());
            UnitHolder otherStats = (otherSide == null ? seat.stats : otherSide);
            int otherUnitCount = otherSide == null ? seat.getIndexInTeam()
                    : baseFormation.game.indexOfTeam(otherSide.getTeamPos());
            int otherRealCredits = otherSide == null ? seat.getSeatOrder()
                    : baseFormation.game.countAliveOfTeam(otherSide.getTeamPos());
            int actionsInTurn = baseFormation.game.countActiveActions();
            int pendingActions = baseFormation.game.getPendingActionCount();
            // The " vs " comparison is added only for online team games or team matches with
            // showUnit set. A negative count for the other side is left out.
            if (baseFormation.game.isOnline() && showUnit) {
                if ((baseFormation.game.isTeamGame() || baseFormation.game.isTeamMatch()) && otherUnitCount >= 0) {
                    sideUnitCount += " vs " + otherUnitCount;
                }
                if ((baseFormation.game.isTeamGame() || baseFormation.game.isTeamMatch()) && otherRealCredits >= 0) {
                    sideRealCredits += " vs " + otherRealCredits;
                }
            }

            // For example, a side count of "4 vs 3" with 2 active actions gives "4 vs 3 / 2".
            String turnsNCredit = sideUnitCount + " / " + actionsInTurn;
            String getUnitCount = sideRealCredits + " / " + pendingActions;
            mb.addItem((ui.getLocalizedText(298)), turnsNCredit);
            if (baseFormation.game.getMap().getUnitTypesPresent()[13]) {
                mb.addItem(ui.getLocalizedText(1369), getUnitCount);
            }

            if (flatBonus > 0) {
                mb.addItem(ui.getLocalizedText(106), flatBonus + "\u281c");
            }

            mb.addItem(ui.getLocalizedText(297), TextUtil.formatCount(ts.getCreditSpent()) + "\u281c");
            TextBuilder tb = new TextBuilder();
            // In a free-for-all, the first breakdown lists this player's own units using row
            // counts (show false). In team games, it lists the opposing seat's units using column
            // counts. Both versions are labelled with this side's teamPts string.
            if (!baseFormation.game.isTeamGame() && !baseFormation.game.isTeamMatch()) {
                addUnitBreakdown(stats, gls, baseFormation,
                        tb.reset().appendHeavy().appendText(ui.getLocalizedText(635)).appendDottedStart().appendText(" ").appendText(teamPts).toString(), false);
            } else {
                addUnitBreakdown(otherStats, gls, seat,
                        tb.reset().appendHeavy().appendText(ui.getLocalizedText(635)).appendDottedStart().appendText(" ").appendText(teamPts).toString(), true);
            }

            // The second breakdown lists this side's units using column counts, under text 636 and
            // the teamCredits label.
            if (showUnit) {
                addUnitBreakdown(stats, gls, baseFormation,
                        tb.reset().appendHeavy().appendText(ui.getLocalizedText(636)).appendDottedStart().appendText(" ").appendText(teamCredits).toString(), true);
            }

            // The turn row appears only when this side's turn is above zero. If the other side has
            // no turn yet, its value is shown as "<1" followed by text 261.
            int turn = stats.getTurn();
            if (turn > 0) {
                StringBuilder builder = new StringBuilder();
                TextUtil.appendNumber(builder, turn, true);
                builder.append(" vs\n");
                if (otherStats.getTurn() > 0) {
                    TextUtil.appendNumber(builder, otherStats.getTurn(), true);
                } else {
                    builder.append("<1" + ui.getText(261));
                }

                mb.addItem(ui.getLocalizedText(1363), builder.toString());
            }

        }
    }

    /**
     * The value is the round number. While an online game is unfinished, the turn time limit is
     * added in parentheses, giving for example "7 (…)".
     */
    private static void addUnitName(Game game, UiFactory ui, MenuBuilder mb) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(game.round);
        if (!game.isFinished() && game.isOnline()) {
            stringBuilder.append(" (");
            TextUtil.appendNumber(stringBuilder, game.turnTimeLimit, true);
            stringBuilder.append(")");
        }
        mb.addItem(ui.getLocalizedText(312), stringBuilder.toString());
    }

    /**
     * Adds rows only for tournament games: an achievement item, then a row showing the game's
     * initViewports value.
     */
    private static void addStatusLine(Game game, UiFactory ui, MenuBuilder mb) {
        if (game.isInTournament()) {
            mb.add(new AchievementItem(game, "\u281a" + ui.getText(875)));
            mb.addItem(ui.getLocalizedText(145), game.initViewports);
        }
    }

    /**
     * Offline games show only the header. Online, each Coordinate with a positive count becomes
     * one row: the count comes from the column when show is true and from the row otherwise, and
     * the depth is the unit type id. A unit of cost 50 with count 3 reads "x3" followed by "
     * (150)". If no coordinate yields a row, only the header is added.
     */
    public static void addUnitBreakdown(UnitHolder stats, GameListScene scene, GamePlayer seat, String label, boolean show) {
        MenuBuilder em = scene.getItemMenu();

        if (!seat.game.isOnline()) {
            em.addHeader(label);
            return;
        }

        List<MenuItem> items = new ArrayList<>();
        TextBuilder tb = new TextBuilder();
        int count;
        for (Coordinate coord : stats.getUnits()) {
            if (show) {
                count = coord.getColumn();
            } else {
                count = coord.getRow();
            }

            if (count > 0) {
                // The depth is narrowed to short to match UnitType.fromId. A depth outside the
                // short range would wrap around.
                UnitType id = UnitType.fromId((short) coord.getDepth());
                String suffix2 = " (" + id.getCost() * count +")";
                MenuItem item = new MenuItem("", tb.reset().appendText("x").appendInt(count).appendHeavy().appendText(suffix2).toString());
                item.icon = ArmyOverviewScene.createButton(id, seat);

                // Icons are recoloured only outside ogres mode and team games, and only for team
                // matches or for row-count breakdowns. A faction colour selects the race shader;
                // without one, the icon is drawn greyed by luminance.
                if (!GameConfig.ogresMode && !seat.game.isTeamGame() && (seat.game.isTeamMatch() || !show)) {
                    CalneNixCanvas canvas = UiFactory.getCanvas();
                    ColorScheme fc = stats.getFactionColor(id.race);

                    if (fc != null) {
                        UnitRace type = id.race;
                        GobSet unitResource = canvas.unitResources.getRaceUnits(type);
                        item.icon.shader = canvas.unitResources.applyShader(unitResource, type, fc.getIndex());
                    } else {
                        item.icon.shader = canvas.getCachedShader(ShaderType.GREY_LUMINANCE);
                    }
                }
                items.add(item);
            }
        }

        if (items.isEmpty()) {
            em.addHeader(label);
            return;
        }

        // try to set an expandable item
        ExpandableMenuItem expandItem = new ExpandableMenuItem(items, scene);
        expandItem.setLabels(Alignment.MAX, "", label);
        expandItem.action = new ClickListener() {    // deselect the expandable item when clicked
            @Override
            public void onClick(PointerInputEvent ev, Widget sender) {
                scene.getItemMenu().setSelectedIndex(-1);
            }
        };
        em.add(expandItem);
    }

    /**
     * index must be a valid position in game.players. That player's handicap becomes the flat
     * bonus row shown by addCombatInfo.
     */
    public static GameListScene createCombatPanel(Scene parentScene, Game game, int index, Formation side, Formation otherSide, boolean showUnit) {
        GameListScene scene = new GameListScene();

        GamePlayer p = game.players[index];
        int flat = p.handicap;

        addCombatInfo(p, scene, flat, side, otherSide, showUnit);

        return scene;
    }

    /**
     * In team matches, each team position from 1 to getTeamCount gets a team button, its player
     * rows and a spacer, after one leading spacer. Other games get a single heading (text 383)
     * above all players. The teamPos of 0 passed there is ignored because createUnitRows filters
     * by team only in team matches.
     */
    public static Widget createAttackPanel(Scene scene, Game game) {
        UiFactory ui = UiFactory.getInstance2();
        TextBuilder tb = new TextBuilder();
        Widget wpanel = new Widget(new VerticalStack(ui.halfLineHeight / 2));
        wpanel.layoutWeightX = 1;
        if (game.isTeamMatch()) {
            wpanel.addChild(ui.createBlankSprite());

            for (int teamPos = 1; teamPos <= game.getTeamCount(); ++teamPos) {
                wpanel.addChild(createTeamButton(scene, game, teamPos));
                wpanel.addChild(createUnitRows(scene, game, teamPos));
                wpanel.addChild(ui.createBlankSprite());
            }
        } else {
            tb.reset().append('\u2002').append('\u2502').appendText(ui.getLocalizedText(383));
            wpanel.addChild(ui.createTextBlock(tb.toString()));
            wpanel.addChild(createUnitRows(scene, game, 0));
            wpanel.addChild(ui.createBlankSprite());
        }

        return wpanel;
    }

    /**
     * params is used as an index into game.players, producing a one-player list.
     */
    public static Widget createUnitPanel(Scene scene, Game game, int params) {
        return createUnitListPanel(scene, game, Arrays.asList(game.players[params]));
    }

    /**
     * Players appear in the order of the given list. Seats use the small style in team matches.
     */
    public static Widget createUnitListPanel(Scene scene, Game game, List<GamePlayer> players) {
        UiFactory ui = UiFactory.getInstance2();
        Widget wpanel = new Widget(new VerticalStack(ui.halfLineHeight / 2));
        wpanel.layoutWeightX = 1;
        SeatListScene list = new SeatListScene(scene, game);
        list.setSmallSeats(game.isTeamMatch());
        PlayerList seatList = list.getPlayerList();

        for (GamePlayer p : players) {
            seatList.addPlayer(p);
        }
        wpanel.addChild(list);

        return wpanel;
    }

    /**
     * Passes -1 for income and upkeep so the count rows show bare values with no multipliers.
     */
    public static GameListScene createUnitInfo(Scene scene, Game game) {
        UiFactory ui = UiFactory.getInstance2();
        GameListScene listScene = new GameListScene();
        MenuBuilder mb = listScene.getItemMenu();
        addUnitCountLines(game, ui, mb, -1, -1);
        addUnitTypeLine(game, ui, mb);
        addUnitName(game, ui, mb);
        return listScene;
    }

    /**
     * Outside team matches, the teamPos filter is skipped and every player is added.
     */
    private static SeatListScene createUnitRows(Scene scene, Game game, int teamPos) {
        SeatListScene playerList = new SeatListScene(scene, game);
        playerList.setSmallSeats(game.isTeamMatch());
        PlayerList list = playerList.getPlayerList();

        for (int i = 0; i < game.players.length; ++i) {
            GamePlayer p = game.players[i];
            if (!game.isTeamMatch() || p.teamPos == teamPos) {
                list.addPlayer(p);
            }
        }
        return playerList;
    }

    /**
     * Builds the detail list. Status and map rows come first. While the game runs and the active
     * player is playing, it adds round, cost and count rows, optional mission, difficulty and
     * creation-date rows, and either the credit breakdown or a locked row that leads to the shop.
     * Non-local games then get a combat section.
     */
    public static GameListScene createUnitDetails(Scene scene, Game game) {
        boolean gameFinished = game.isFinished();
        UiFactory ui = UiFactory.getInstance2();
        GameListScene listScene = new GameListScene();
        MenuBuilder mb = listScene.getItemMenu();

        addStatusLine(game, ui, mb);
        addUnitTypeLine(game, ui, mb);

        // The active player's stats drive both the running-turn section and addCombatInfo below.
        // The player's state is read without a null check.
        GamePlayer diff = game.getActivePlayer();

        if (!gameFinished && diff.state == CommandType.PlayerType.PLAYING) {
            int ty = game.countPlayerUnits(diff);
            int tc = game.countAttackers(diff);
            addUnitName(game, ui, mb);

            BattleSettings map = game.getMap();

            // Total cost is actionsInTurn × unit count + action cost × attacker count. For
            // example, 2 actions, 5 units, cost 3 and 4 attackers give 10 + 12 = 22.
            mb.addItem((ui.getLocalizedText(193)), game.actionsInTurn()
                    * ty + map.getActionCost() * tc + "\u281c");
            addUnitCountLines(game, ui, mb, ty, tc);
            if (game.isLocalOrPractice()) {
                mb.addItem(ui.getLocalizedText(1011), ui.getText(game.mission.textIdEnemyDescription));
            }
            if (game.hasDifficultyLevel()) {
                mb.addItem(ui.getLocalizedText(682), ui.getText(game.difficultyLevel.value));
            }
            if (game.isOnline()) {
                if (game.dateCreated != null) {
                    mb.addItem(ui.getLocalizedText(691), game.dateCreated);
                }
            }
            // Players with flag bit 256 get the full credit breakdown. Everyone else gets a row
            // that opens the shop prompt instead.
            if(ui.canvas.loggedPlayer.hasFlag(256L)) {
                // countActions is called first, ahead of reading the actionsInTurn list that
                // showCombatCredits totals.
                game.countActions();
                TextBuilder tb = new TextBuilder();
                // The label ends with the literal #CREDITS placeholder, which showCombatCredits
                // replaces with the coloured total.
                showCombatCredits(scene,game.actionsInTurn,listScene,game, tb.reset().appendHeavy().appendText(ui.getLocalizedText(1758)).appendText(" ").appendDottedStart().appendText("#CREDITS").toString());
            } else {
                MenuItem menuItem = new MenuItem(ui.getLocalizedText(1758),"\u2855");
                menuItem.setAction(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent ev, Widget sender) {

                        ConfirmationDialogScene ds = new ConfirmationDialogScene(1758, 1717);
                        ds.okButton.setText(UiFactory.getCanvas().getText(158));
                        ds.cancelButton.setText(UiFactory.getCanvas().getText(159));

                        ds.okButton.setActionListener(new ClickListener() {
                            @Override
                            public void onClick(PointerInputEvent pin, Widget widget) {
                                ds.close();
                                // Subscribed users are sent to the subscriptions tab and others to
                                // the general shop tab. The dialog is closed before either tab
                                // opens.
                                if (AppInstance.getInstance().getUser().isSubscribed()){
                                    ShopScene.openTab(ShopScene.ShopTab.SUBSCRIPTIONS);
                                } else {
                                    ShopScene.openTab(ShopScene.ShopTab.SHOP);
                                }
                            }
                        });
                        SceneManager.pushScene(ds);
                    }
                });
                mb.add(menuItem);
            }

        }

        // Local and practice games skip the combat section. Both branches return the same list
        // scene.
        if (!game.isLocalOrPractice()) {
            if (!gameFinished) {
                // An empty label/value row acts as a spacer before the combat section header. It
                // is added only while the game is still running.
                mb.addItem("", "");
                mb.addHeader(ui.getText(634));
            }

            boolean showUnit = false;
            // Unit breakdowns are shown during play, and after the game only on the end-game
            // result scene.
            if (!gameFinished || scene instanceof EndGameResultScene) {
                showUnit = true;
            }

            // In team matches, team formations are built for the local player's team and for the
            // team of the player at the swap index. The active player is still passed as the base
            // seat.
            if (game.isTeamMatch()) {
                GamePlayer posFirst = game.getLocalPlayer();
                GamePlayer getOtherTeam = game.getPlayer(Team.getSwapIndex(posFirst.playerNumber));
                Formation teamCredit = new Formation(game, posFirst.teamPos);
                Formation oppCredit = new Formation(game, getOtherTeam.teamPos);
                addCombatInfo(diff, listScene, 0, teamCredit, oppCredit, showUnit);
            } else if (diff.isActive()) {
                addCombatInfo(diff, listScene, 0, null, null, showUnit);
            }

            if (gameFinished) {
                // A full replay reports lastRound; any other playback mode reports the current
                // round.
                boolean showPlayer = game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY;
                mb.addItem(ui.getLocalizedText(665), "" + (showPlayer ? game.lastRound : game.round));
            }

            return listScene;
        } else {
            return listScene;
        }
    }

    /**
     * The panel starts with only a spacer. Offers are added later, when the OfferClickHandler
     * stored as its owner receives a successful request result.
     */
    public static Widget createPremiumOfferPanel(UnitRace race) {
        Widget panel = new Widget(new VerticalStack(UiFactory.getInstance2().halfLineHeight));
        panel.addVerticalSpacer(UiFactory.getInstance2().lineHeight);
        panel.owner = new OfferClickHandler(panel, race);
        panel.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_CHILDREN);
        panel.layoutWeightX = 1;
        return panel;
    }

    /**
     * index is a 1-based team position, so initPlayers[index - 1] is that team's entry. The tile
     * is highlighted when the team is the current one. In games with teams, the button is wrapped
     * in a horizontal row with the team's unit-bonus text right-justified beside it; otherwise the
     * bare button is returned.
     */
    public static Widget createTeamButton(Scene scene, final Game game, final int index) {
        TextBuilder tb = new TextBuilder();
        UiFactory uiFactory = UiFactory.getInstance2();
        final BitmapLabel teamButton = uiFactory.createTextBlock("");
        Margin padding = teamButton.padding;
        float halfLine = uiFactory.halfLineHeight;
        padding.top = halfLine;
        padding.bottom = halfLine / 2.0F;
        teamButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget sender) {
                if (game.hasTeams()) {
                    TeamInteractionDialogScene.openFor(game.initPlayers[index - 1]);
                }

            }
        });
        teamButton.setTextAndWidth(tb.reset().appendTile(game, index, game.getCurrentTeamIndex() == index).toString(), 0.0F);
        if (game.hasTeams()) {
            WrappedTextLabel teamName = uiFactory.createLabel("");
            teamName.setJustify(Alignment.MAX);
            Widget wpanel = new StateBackground();
            wpanel.setLayout((new HorizontalStack()).setVerticalAnchor(Alignment.CENTER));
            wpanel.layoutWeightX = 1;
            wpanel.padding.set(0.0F, 0.0F, 0.0F, 0.0F);
            wpanel.policyHeight = wpanel.policyWidth = SizeRule.FROM_CHILDREN;
            wpanel.addChild(teamButton);
            wpanel.addChild(teamName);
            teamName.setText(tb.reset().appendUnitBonus(game, game.initPlayers[index - 1]).toString());
            return wpanel;
        } else {
            return teamButton;
        }
    }
    /**
     * Appends one or more rows per action to items and returns the sum of their credit values.
     * Label text depends on the action type, and other action types add nothing. Afterwards, a
     * separator and one row for each unit of the selected player that can still repair are
     * appended. repair, heal and attack are reused across iterations, so each branch sets them
     * before reading.
     */
    public static int calculateCredits (Scene scene, List<Action> cAction, Game game, List<MenuItem> items){
        List<MenuItem> zxbItems = new ArrayList<>();
        TextBuilder tb = new TextBuilder();
        int repair = 0;
        int heal = 0;
        int attack = 0;
        int value = 0;

        for(Action action : cAction){

            WarUnit sourceUnit = action.getSourceUnit();
            WarUnit targetUnit = action.getTargetUnit();
            String oc ="";
            // Action types outside these four get a label made only of the trailing spaces and
            // produce no rows below.
            if (action.type == Action.ActionType.ATTACK) {
                oc = UiFactory.getCanvas().getText(968).toLowerCase();
            } else if (action.type == Action.ActionType.TRANSFORM) {
                oc = UiFactory.getCanvas().getText(974).toLowerCase();
            } else if (action.type == Action.ActionType.REPAIR) {
                oc = UiFactory.getCanvas().getText(970).toLowerCase();
            } else if(action.type == Action.ActionType.ABILITY_DETONATE_UV){
                oc = UiFactory.getCanvas().getText(978).toLowerCase();
            }
            oc += "    ";

            // Adds one row for the source unit with the action's total effect. Then it adds one
            // row per owner-and-type group of affected active units, excluding the source, with
            // the group size passed as the count.
            if (action.type == Action.ActionType.ABILITY_DETONATE_UV) {
                List<WarUnit> velax = action.getAffectedUnits();
                HashSet<Integer> gain = new HashSet<>();
                heal = action.getTotalEffect(game);
                MenuItem zxItem = createAttackItem(scene, oc, game, sourceUnit, 0, heal, true, -1);
                items.add(zxItem);
                for(WarUnit unit : velax){
                    if (unit.equals(sourceUnit) || !unit.isActive()) continue;
                    // The group key combines the owner and the type id. For example, owner 2 and
                    // type id 7 give key 207, and the set ensures each group produces one row.
                    int xya = unit.owner*100+unit.type.id;
                    if(!gain.contains(xya)){
                        gain.add(xya);
                        int sbbs = 0;
                        for(WarUnit y : velax){
                            if(y.type.equals(unit.type) && y.isActive() && y.owner == unit.owner) sbbs++;
                        }
                        // The hp passed is the negated refund of the source type. With refund 20,
                        // unit cost 30 and 2 units in the group, createDamageItem gives -20 × 30 /
                        // 10 × 2 = -120, flipped to +120 for units not owned by the current
                        // player.
                        MenuItem bb = createDamageItem(scene, "", game, unit, -sourceUnit.type.getRefund(), false, sbbs);
                        items.add(bb);
                    }
                }

                // The action's total effect, which covers every group row.
                value += heal;
            }
            else if ( action.type == Action.ActionType.ATTACK) {
                // The attacker row uses the negated damage to the attacker as its hp and the
                // repair effect as credits. The defender row uses the negated damage to the
                // defender and the effect amount, and both credit values go into the total.
                heal = action.getRepairEffect();
                MenuItem attackerItem = createAttackItem(scene, oc, game, sourceUnit, -action.damageToAttacker, heal, true, -1);
                items.add(attackerItem);
                attack = action.getEffectAmount(game);
                MenuItem defenderItem = createAttackItem(scene, "", game, targetUnit, -action.damageToDefender, attack, true, -1);
                items.add(defenderItem);
                value += (heal + attack);
            } else if (action.type == Action.ActionType.TRANSFORM) {
                // Two rows are added: one for the target losing its health and one for the unit
                // now at the target position gaining the same health. Each row's credits are
                // computed by createDamageItem from hp × cost / 10, while the total receives the
                // effect amount twice.
                attack = action.getEffectAmount(game);
                MenuItem removedItem = createDamageItem(scene, oc, game, targetUnit,-targetUnit.health, true, -1);
                items.add(removedItem);
                MenuItem createdItem = createDamageItem(scene, oc, game, game.getUnitAt(targetUnit.position), targetUnit.health, true, -1);
                items.add(createdItem);
                value += (attack + attack);
            } else if (action.type == Action.ActionType.REPAIR) {
                // Unlike the attack branch, the damage to the attacker is passed unnegated as the
                // hp shown for a repair.
                heal = action.getRepairEffect();
                MenuItem repairItem =
                        createAttackItem(scene, oc, game, sourceUnit, action.damageToAttacker, heal, true, -1);
                items.add(repairItem);
                value += heal;
            }

        }
        // Each unit of the selected player with actions left that can repair is valued at heal
        // amount × cost / 10, using integer division. A heal of 2 on a unit costing 60 gives 12,
        // and a heal of 1 at cost 15 gives 1.
        String repairLabel = UiFactory.getCanvas().getText(970).toLowerCase() + "    ";
        for (int i = 0; i < game.getUnits().size(); i++) {
            WarUnit unit = game.getUnits().get(i);
            if (game.isSelectedPlayer(unit) && unit.getRemainingActions()>0 && unit.canRepair(game)) {
                repair = game.getHealAmount(unit);
                heal = repair * unit.type.getCost() / 10;
                MenuItem item = createAttackItem(scene, repairLabel, game, unit, repair, heal, true, -1);
                zxbItems.add(item);
                value += heal;
            }
        }
        // These rows are added only if at least one candidate exists, so the separator never
        // appears on its own.
        if(zxbItems.size()>0) {
            items.add(new MenuItem("------", ""));
            items.addAll(zxbItems);
        }


        return value;
    }
    /**
     * A passed objective gets frame 5. An objective that is neither failed nor in a finished game
     * gets frame 3. Failed objectives, and unpassed ones once the game is finished, get frame 4.
     */
    private static Drawable2 getStateIcon(Game game, Outcome c){
        UiFactory ui = UiFactory.getInstance2();
        Drawable2 icon;
        if(c.getState() == Outcome.ObjectiveState.PASSED)icon = ui.iconSheet.getFrame(5);
        else if(!game.isFinished() && c.getState() != Outcome.ObjectiveState.FAILED) icon = ui.iconSheet.getFrame(3);
        else icon = ui.iconSheet.getFrame(4);
        return icon;
    }
    /**
     * Creates a text block justified to the start of its cell. Used for the chapter, description
     * and defeat-mode labels.
     */
    private static BitmapLabel createStyledLabel(String text){
        UiFactory ui = UiFactory.getInstance2();
        BitmapLabel label = ui.createTextBlock(text);
        label.setJustify(Alignment.MIN);
        return label;
    }
    /**
     * Builds the objectives panel under a heading. Local and practice games get a two-column grid
     * of state icon and chapter name, skipping hidden chapters. While the game runs, the current
     * chapter is highlighted and followed by its description. Other games get one label with the
     * map's defeat-mode title.
     */
    public static Widget createTeamPanel(Scene scene, Game game) {
        UiFactory ui = UiFactory.getInstance2();
        Widget parent = new Widget(new VerticalStack(Alignment.CENTER, Alignment.CENTER));
        parent.setSceneAndTag(scene, ui.getText(380));
        parent.layoutWeightX = 1;
        parent.addChild(ui.createTextBlock("\u2002\u2502" + ui.getLocalizedText(380)));

        boolean isFinished = game.isFinished();
        if (game.isLocalOrPractice()) {
            Mission m = game.mission;
            Outcome currentChapter = m.getCurrentChapter();
            GridLayout layout;
            Widget grid = new Widget();
            // Two columns with spacing between them. Icons are centred in the first column and
            // text is start-aligned in the second. Every cell is anchored to the top, and row
            // heights are not forced onto children.
            layout = new ColumnGridLayout(2, 0, ui.spaceWidth, 0){
                @Override
                public Alignment getCellHorizontalAnchor(Widget child, int column, int row) {
                    return column == 0 ? Alignment.CENTER : Alignment.MIN;
                }

                @Override
                public Alignment getCellVerticalAnchor(Widget child, int column, int row) {
                    return Alignment.MIN;
                }

                @Override
                public boolean forcesChildHeight(Widget child, int column, int row) {
                    return false;
                }
            };
            layout.maxWidthCalculatedPerCol = true;
            layout.maxHeightCalculatedPerRow = true;
            grid.layoutWeightX = 1;
            grid.setLayout(layout);
            parent.addChild(grid);

            for(Outcome chapter : m.getChapters()){
                if(chapter.getState() == Outcome.ObjectiveState.HIDDEN) continue;
                LabelActor label = new LabelActor(getStateIcon(game, chapter));
                Margin margin = label.padding;
                margin.left = 30;
                margin.top = 8;
                margin.right = 30;
                // The icon label's size is set explicitly to its padding plus the icon's
                // dimensions, so the icon sits inside the 30-unit side margins.
                label.widthProperty.set(margin.getHorizontal() +
                        label.getIcon().getSize());
                label.heightProperty.set(label.padding.getVertical() + label.getIcon().getHeight());
                grid.addChild(label);

                BitmapLabel chapterLabel = createStyledLabel(ui.appendPeriod(chapter.getName()));
                grid.addChild(chapterLabel);
                int color = ColorUtil.packRgb(255,192,0);
                // The highlight requires an unfinished game, so a finished mission shows every
                // chapter plainly.
                if(!isFinished && currentChapter == chapter){
                    chapterLabel.setFont(ui.fontWhite);
                    chapterLabel.overlay = new TintedActor(0x3462E6);
                    chapterLabel.overlay.alphaProperty.set(128);
                    chapterLabel.overlayOnTop = false;

                    chapterLabel.setText(new TextBuilder().wrapSized(chapterLabel.getRawText(), color));

                    if(currentChapter != null){
                        BitmapLabel descriptionLabel =
                                createStyledLabel(new TextBuilder().wrapSized(currentChapter.getDescription(), color));
                        descriptionLabel.setFont(ui.fontWhite);
                        descriptionLabel.padding.left = 100;
                        // The description copies the chapter label's tint colour and alpha so the
                        // two rows read as one highlighted block.
                        descriptionLabel.overlay = new TintedActor(chapterLabel.overlay.tintColor.getValue());
                        descriptionLabel.overlay.alphaProperty.set(chapterLabel.overlay.alphaProperty.getValue());
                        descriptionLabel.overlayOnTop = false;

                        // The gap fills the icon column, so the description lands in the text
                        // column of a new grid row.
                        grid.addChild((new Gap(1, 1)));
                        grid.addChild(descriptionLabel);
                    }

                }
            }
        }
        else{
            TextBuilder tb = new TextBuilder();
            // Only one line exists, but the loop puts a newline before every line except the
            // first, so more entries would stack.
            String[] lines = { game.getMap().defeatMode.getTitle() };
            boolean br = true;

            for(String line: lines){
                tb.appendText(br ? "" : "\n");
                tb.append('\u2001');
                tb.append('\u2006');
                tb.append('\u2002');
                tb.appendText(line);
                br = false;
            }
            BitmapLabel label = createStyledLabel(tb.toString());
            parent.addChild(label);
        }

        return parent;
    }
    /**
     * Builds a row for one unit. Its icon uses the unit type drawn for the owning player. The
     * value shows an optional "xN: " count prefix when numberOf is at least 0, the signed credit
     * value, and a signed hp change when it is nonzero; for example, heal 12 and repair -3 read
     * "+12… (-3hp)". Clicking can close the scene and move the game cursor to the unit.
     */
    public static MenuItem createAttackItem(final Scene scene, String move, final Game game, final WarUnit unit, int repair, int heal, boolean showCursor, int numberOf) {
        MenuItem actionItem = new MenuItem(move, "");
        TextBuilder tb = new TextBuilder();
        actionItem.icon = ArmyOverviewScene.createButton(unit.type, game.getPlayer(unit.owner));
        if(numberOf>-1 ) tb.appendText("x" + numberOf + ": ");
        // A zero credit value still gets a plus sign and reads "+0".
        tb.appendText(new StringBuilder().append(heal >= 0 ? "+" : "").append(heal).append('\u281c').toString());
        if (repair != 0) {
            tb.appendHeavy().appendText(new StringBuilder().append(" (").append(repair > 0 ? "+" : "").append(repair).append("hp)").toString());
        }

        if (showCursor) {
            actionItem.setAction(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent ev, Widget sender) {
                    scene.close();
                    HexPosition removedUnitCoordinate = unit.position();
                    // The cursor moves only for units with a map position that the game accepts as
                    // a valid target. Otherwise the scene just closes.
                    if (!removedUnitCoordinate.equals(HexPosition.NONE) && game.isValidTarget(removedUnitCoordinate)) {
                        game.panning = false;
                        game.viewportFollowsCursor = true;
                        game.setCursor(removedUnitCoordinate);
                    }
                }
            });
        }
        actionItem.value = tb.toString();
        return actionItem;
    }

    public static MenuItem createDamageItem(final Scene scene, String move, final Game game, final WarUnit unit, int hp,
                                            boolean showCursor, int numberOf) {
        int value = hp;
        // Credits are hp × cost / 10, truncated toward zero. A non-negative numberOf multiplies
        // the result by that count, and units not owned by the current player have the sign
        // flipped. For example, hp -5 at cost 40 gives -20, reported as +20 for an enemy unit.
        int heal = value * unit.type.getCost() / 10;
        if(numberOf >-1) heal*=numberOf;

        if (!game.isOwnedByCurrentPlayer(unit)) {
            heal *= -1;
        }
        return createAttackItem(scene,move, game, unit, value, heal, showCursor, numberOf);
    }

    /**
     * Returns at most two offers. Players without flag bit 256 are offered the three-day trial if
     * available, the first eligible item, and for each unowned item either an alternative-and-item
     * pair or its first unowned component. If fewer than two remain, more available items and a
     * fixed set of extras are added. Random removal then trims the list to two.
     */
    static ArrayList<PremiumOffer> collectPremiumOffers(UnitRace race) {
        CalneNixCanvas canvas = UiFactory.getCanvas();
        DailyChallengeState ls = canvas.loggedPlayer;
        ArrayList<PremiumOffer> offers = new ArrayList<>();
        if(!ls.hasFlag(256L)){
            ItemType saleFreeTrial = ItemType.PREMIUM_ACCOUNT_FREE_TRIAL_3_DAYS;
            if (saleFreeTrial.isAvailableTo(ls)) {
                offers.add(saleFreeTrial);
            }
            for (ItemType type : ItemType.valuesAvailableFor(ls)) {
                if (type.isEligible(1, ls) && !offers.contains(type)) {
                    offers.add(type);
                    break;
                }
            }
        }

        if(!ls.hasFlag(256L)) {
            for (ItemType type : ItemType.all()) {
                if (ls.owns(type)) continue;

                ItemType alternative = type.getAlternative(race);
                if (alternative != null && !ls.owns(alternative)) {
                    offers.add(alternative);
                    offers.add(type);
                } else {
                    for (ItemType comp : type.getComponents()) {
                        if (!ls.owns(comp)) {
                            offers.add(comp);
                            break;
                        }
                    }

                }
            }
        }

        // too few offers so far: add further available items
        if(offers.size() < 2){
            if(!ls.hasFlag(256L)) {
                for (ItemType type : ItemType.valuesAvailableFor(ls)) {
                    if (!offers.contains(type))
                        offers.add(type);
                }
            }
            ArrayList<ItemType> extraItems = new ArrayList<>();
            extraItems.add(ItemType.CALNENIX_NOTEPAD);
            extraItems.add(ItemType.FLAG_PACK_VARIOUS);
            extraItems.add(ItemType.FLAG_PACK_US);
            extraItems.add(ItemType.FLAG_PACK_HERALDIC);
            extraItems.add(ItemType.FLAG_PACK_ZODIAC);
            extraItems.add(ItemType.MSG_EFFECT_RAINBOW);
            for (ItemType type : extraItems) {
                // Each extra is added only if it is available, its flag bit is not already set for
                // the player, and it is not already in the list.
                if (type.isAvailableTo(ls) && !ls.hasFlag(type.flagBit) && !offers.contains(type))
                    offers.add(type);
            }
        }
        // A random index is picked on each pass. If it would remove the free trial at index 0, the
        // pass retries, so a trial at the front survives the trimming.
        while(offers.size()>2){
            int index = new Random().nextInt(offers.size());
            if(index == 0 && offers.get(index) == ItemType.PREMIUM_ACCOUNT_FREE_TRIAL_3_DAYS) continue;
            offers.remove(index);
        }
        return offers;
    }

    /**
     * An empty list adds nothing. Otherwise, one offer scene per offer is placed between fillers
     * so the row is centred, a blank spacer follows, and the scene root is invalidated so the new
     * children get laid out.
     */
    static void addOfferViews(Widget panel, ArrayList<PremiumOffer> offers) {
        if(!offers.isEmpty()){
            Widget container = new Widget(new HorizontalStack(12));

            container.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_CHILDREN);
            container.layoutWeightX = 1;
            container.addFiller();
            for (PremiumOffer offer : offers) {
                IapOfferDialogScene offerIcon = new IapOfferDialogScene(new ProductWrapper(offer));
                container.addChild(offerIcon);
            }
            container.addFiller();
            panel.addChild(container);
            panel.addChild(UiFactory.getInstance2().createBlankSprite());
            panel.invalidateSceneRoot();

        }
    }

    /**
     * Keeps the panel and race so the result listener can rebuild offers for the same panel once
     * the request returns.
     */
    static class OfferClickHandler implements SelectionListener {
        final Widget panel;
        final UnitRace race;

        OfferClickHandler(Widget w, UnitRace race) {
            this.panel = w;
            this.race = race;
        }

        /**
         * Starts an ItemUpdateRequest whose result is delivered to an OfferResultListener bound to
         * this handler.
         */
        @Override
        public void onSelect(Widget widget, int i) {
            ServerCommand itemCommand = new ItemUpdateRequest();
            itemCommand.addListener(new OfferResultListener(this));
            itemCommand.start();
            // run the request only once
            widget.owner = null;
        }

        /**
         * On a successful result, collects offers for the stored race and appends them to the
         * stored panel. A failed result leaves the panel unchanged.
         */
        class OfferResultListener implements CommandListener {
            final OfferClickHandler clickHandler;

            OfferResultListener(OfferClickHandler h) {
                clickHandler = h;
            }

            @Override
            public void onResult(boolean result) {
                if(result == true) {
                    ArrayList<PremiumOffer> availableOffers = collectPremiumOffers(clickHandler.race);
                    addOfferViews(clickHandler.panel, availableOffers);
                }
            }
        }

    }

}
