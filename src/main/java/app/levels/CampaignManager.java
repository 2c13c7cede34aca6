/*
 * Runs the campaign: it maps a mission index to a level builder, fills placeholders in mission
 * texts, and moves play from one mission to the next. startMission resets the battle counter,
 * persists local state, launches the chosen mission and clears pendingMissionIndex.
 * offerRatingThenAdvance may first show a rating dialog, and every button on it ends in
 * advanceMission. advanceMission reads the shared static missionIndex and pendingMissionIndex to
 * choose what runs next, and it saves and shows a closing dialog when no slot is left among the
 * 30. Only createLevelWithDifficulty applies the difficulty stored by setDifficulty.
 */
package app.levels;

import app.ai.Mission;
import app.battle.Category;
import app.battle.FeatureFlags;
import app.battle.Game;
import app.config.GameConfig;
import app.battle.MissionLauncher;
import app.battle.TextUtil;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.campaign.MissionOverrides;
import app.command.ServerCommand;
import app.gamesettings.WarningDialogRequest;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.render.GameApplication;
import app.ui3.UiFactory;
import game.scene.SceneManager;
import app.input.ClickListener;
import text.StringUtils;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.AskToRateDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.ingame.CampaignResultScene;

public class CampaignManager {
    /**
     * Indexed by mission number, but the static block fills only slots 0 to 20, so slots 21 to 29
     * read as null.
     */
    public static final String[] missionFiles = new String[30];
    /**
     * Stays NORMAL until setDifficulty changes it, and only createLevelWithDifficulty copies it
     * onto a mission.
     */
    private static Mission.Difficulty difficulty = Mission.Difficulty.NORMAL;
    public static byte campaignStep;
    /**
     * Set to zero by resetBattleCount, which startMission calls before each launch.
     */
    public static int battleCount;
    /**
     * Current campaign position: advanceMission either steps it by one or jumps it to
     * pendingMissionIndex. As a byte it holds every index below the count of 30.
     */
    public static byte missionIndex;
    /**
     * When nonzero, advanceMission jumps here instead of stepping. startMission sets it back to 0
     * after launching, so zero means "advance in order".
     */
    public static int pendingMissionIndex;

    static {
        missionFiles[0] = "maps/missions/mission_001.bin";
        missionFiles[1] = "maps/missions/mission_002.bin";
        missionFiles[2] = "maps/missions/mission_003.bin";
        missionFiles[3] = "maps/missions/mission_004.bin";
        missionFiles[4] = "maps/missions/mission_005.bin";
        missionFiles[5] = "maps/missions/mission_006.bin";
        missionFiles[6] = "maps/missions/mission_007.bin";
        missionFiles[7] = "maps/missions/mission_008.bin";
        missionFiles[8] = "maps/missions/mission_009.bin";
        missionFiles[9] = "maps/missions/mission_010.bin";
        missionFiles[10] = "maps/missions/mission_011.bin";
        missionFiles[11] = "maps/missions/mission_012.bin";
        missionFiles[12] = "maps/missions/mission_013.bin";
        missionFiles[13] = "maps/missions/mission_014.bin";
        missionFiles[14] = "maps/missions/mission_015.bin";
        missionFiles[15] = "maps/missions/mission_016.bin";
        missionFiles[16] = "maps/missions/mission_017.bin";
        missionFiles[17] = "maps/missions/mission_018.bin";
        missionFiles[18] = "maps/missions/mission_019.bin";
        missionFiles[19] = "maps/missions/mission_020.bin";
        missionFiles[20] = "maps/missions/mission_021.bin";
    }

    /**
     * Saves before showing the dialog built from message texts 838 and 920. advanceMission calls
     * this when no next mission remains.
     */
    private static void showMissionDialog(Game game) {
        game.saveGame();
        UiFactory uiFactory = UiFactory.getInstance();
        String messageText = uiFactory.getMessageText(920);
        SceneManager.show(new DialogScene(uiFactory.getMessageText(838), messageText));
    }

    /**
     * An override from MissionOverrides wins when present; otherwise the level table is used. The
     * table and all 30 level objects are built again on every call that gets past the override
     * check.
     */
    public static Mission createLevel(int i) {
        // A mission edited in the map editor stands in for the campaign's own.
        Mission edited = MissionOverrides.get(i);
        if (edited != null) {
            return edited;
        }
        // Slot order is the campaign order: index n always maps to the same level class, and
        // getMissionCount returns this table's length.
        BaseLevel[] baseLevels = new BaseLevel[30];
        baseLevels[0] = new TutorialLevel();
        baseLevels[1] = new BootCampMission();
        baseLevels[2] = new TanksInDefenseLevel();
        baseLevels[3] = new ForestAmbushMission();
        baseLevels[4] = new DeadMonkLevel();
        baseLevels[5] = new TheBogLevel2();
        baseLevels[6] = new DesolateLevel2();
        baseLevels[7] = new FuzeSalamanderMission();
        baseLevels[8] = new CrossroadsLevel();
        baseLevels[9] = new PiriapolisLevel();
        baseLevels[10] = new ZombieIslandScenario();
        baseLevels[11] = new LastStandLevel2();
        baseLevels[12] = new TheBogLevel();
        baseLevels[13] = new XislandLevel();
        baseLevels[14] = new GreenvalleyLevel();
        baseLevels[15] = new LastStandLevel();
        baseLevels[16] = new FlamingFortressLevel();
        baseLevels[17] = new SquareLakeLevel();
        baseLevels[18] = new CloseRangeLevel();
        baseLevels[19] = new SandcastleLevel2();
        baseLevels[20] = new InvadingSapiensLevel();
        baseLevels[21] = new BattleOfGhidighiciLevel2();
        baseLevels[22] = new DesertIsleLevel();
        baseLevels[23] = new JungleLevel();
        baseLevels[24] = new MarshesLevel();
        baseLevels[25] = new SandcastleLevel();
        baseLevels[26] = new DesolateLevel();
        baseLevels[27] = new BattleOfGhidighiciLevel();
        baseLevels[28] = new NavalWarLevel();
        baseLevels[29] = new PeninsulasLevel();
        // Out-of-range ids: -1 gives HabaraduwaLevel and any other negative gives AntHouseLevel,
        // both receiving i; 30 or above falls back to the tutorial built with id 0. For example,
        // createLevel(42) returns TutorialLevel().createLevel(0), and createLevel(-3) returns
        // AntHouseLevel().createLevel(-3).
        return (i < 0 || i >= 30) ? i < 0 ? i == -1 ? new HabaraduwaLevel().createLevel(i) : new AntHouseLevel().createLevel(i) : new TutorialLevel().createLevel(0) : baseLevels[i].createLevel(i);
    }

    /**
     * Stores the current difficulty on whatever createLevel returns, including an override
     * mission.
     */
    public static Mission createLevelWithDifficulty(int i) {
        Mission mission = createLevel(i);
        mission.difficultyLevel = difficulty;
        return mission;
    }

    /**
     * Upper bound for advanceMission; it equals the length of the baseLevels table in createLevel.
     */
    public static int getMissionCount() {
        return 30;
    }

    /**
     * Fetches message text i. For a few ids it fills TextUtil placeholders from current unit stats
     * and GameConfig values instead of fixed numbers.
     */
    public static String getMissionText(int i) {
        String messageText = UiFactory.getInstance().getMessageText(i);
        if (i == 467 || i == 469) {
            // Texts 467 and 469 only get a fixed prefix: one escaped character followed by six
            // line breaks.
            messageText = "\u285d\n\n\n\n\n\n" + messageText;
        } else if (i == 556) {
            // The innermost call runs first: placeholder 0 takes the engineer's getValueE, then
            // placeholder 1 takes GameConfig.engineerValue.
            messageText = StringUtils.replaceAll(StringUtils.replaceAll(messageText, TextUtil.placeholders[0], String.valueOf(UnitType.ofKind(UnitKind.ENGINEER).getValueE())), TextUtil.placeholders[1], String.valueOf(GameConfig.engineerValue));
        } else if (i == 606) {
            // Placeholder 0 gets the infector's getValueC and placeholder 1 gets its getValueD.
            messageText = StringUtils.replaceAll(StringUtils.replaceAll(messageText, TextUtil.placeholders[0], String.valueOf(UnitType.ofKind(UnitKind.INFECTOR).getValueC())), TextUtil.placeholders[1], String.valueOf(UnitType.ofKind(UnitKind.INFECTOR).getValueD()));
        } else if (i == 611) {
            // Three nested replacements, innermost first: placeholders 0 and 1 come from the
            // assimilator's getValueA and getValueB, and placeholder 2 from
            // GameConfig.assimilatorValue.
            messageText = StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(messageText, TextUtil.placeholders[0], String.valueOf(UnitType.ofKind(UnitKind.ASSIMILATOR).getValueA())), TextUtil.placeholders[1], String.valueOf(UnitType.ofKind(UnitKind.ASSIMILATOR).getValueB())), TextUtil.placeholders[2], String.valueOf(GameConfig.assimilatorValue));
        }
        return messageText;
    }

    public static void advanceMission(Game game) {
        // pendingMissionIndex is read here but not cleared, so it keeps taking priority until
        // startMission sets it back to 0.
        int i = pendingMissionIndex;
        if (i != 0) {
            missionIndex = (byte) i;
            game.continueToNext();
        } else {
            // At missionIndex 29 the test 30 < 30 fails, so the campaign ends through
            // showMissionDialog instead of continuing.
            if (missionIndex + 1 < getMissionCount()) {
                // Math.abs makes a negative index positive before stepping: 4 becomes 5, and -1
                // becomes 2 rather than 0.
                missionIndex = (byte) (Math.abs(missionIndex) + 1);
                game.continueToNext();
                // One-time welcome flow. It needs preferences enabled, a logged-in player whose
                // score is exactly 1500, no WelcomeGamesCreated property yet, and server command
                // 87 inactive.
                if (AppInstance.getInstance().getPreferences().isEnabled() && missionIndex > 0 && UiFactory.getCanvas().loggedPlayer.score == 1500 && !UiFactory.getCanvas().loggedPlayer.getProperties().containsKey("WelcomeGamesCreated") && !ServerCommand.isActive(87)) {
                    // The property is stored and saved before the request runs, so later calls
                    // fail the containsKey check and skip this branch.
                    UiFactory.getCanvas().loggedPlayer.getProperties().put("WelcomeGamesCreated", 1);
                    UiFactory.getCanvas().loggedPlayer.save();
                    new WarningDialogRequest(true).execute();
                    return;
                }
                return;
            }
            showMissionDialog(game);
        }
    }

    /**
     * Shows the rate-us dialog unless GameApplication says to skip it. On either path
     * advanceMission runs: once directly, or once on whichever button is clicked.
     */
    public static void offerRatingThenAdvance(final Game game) {
        if (GameApplication.shouldSkipInGameRateUsDialog()) {
            advanceMission(game);
            return;
        }

        final AskToRateDialogScene askToRateDialogScene = new AskToRateDialogScene();
        askToRateDialogScene.rateButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent pointerInputEvent, Widget widget) {
                askToRateDialogScene.close();
                // Rate and decline both set feature flag 31; remind leaves it untouched.
                FeatureFlags.setFlag((byte) 31, true);
                // Copies the rating held in preferences onto the app instance.
                AppInstance.getInstance().setRating(AppInstance.getInstance().getPreferences().getRating());
                advanceMission(game);
            }
        });
        askToRateDialogScene.remindButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent pointerInputEvent, Widget widget) {
                askToRateDialogScene.close();
                advanceMission(game);
            }
        });
        askToRateDialogScene.declineButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent pointerInputEvent, Widget widget) {
                askToRateDialogScene.close();
                FeatureFlags.setFlag((byte) 31, true);
                advanceMission(game);
            }
        });
        SceneManager.show(askToRateDialogScene);
    }

    public static void showCampaignResult(Game game, boolean z) {
        // Passes game.mission.index, not the static missionIndex, together with the flag z.
        SceneManager.show(new CampaignResultScene(game, z, game.mission.index));
    }

    public static void resetBattleCount() {
        battleCount = 0;
    }

    public static void setDifficulty(Mission.Difficulty newDifficulty) {
        difficulty = newDifficulty;
    }

    /**
     * Resets battleCount and persists local state before loading the mission. It then clears
     * pendingMissionIndex so the next advanceMission steps in order.
     */
    public static void startMission(CalneNixCanvas calneNixCanvas, int i, Mission.Difficulty missionDifficulty) {
        resetBattleCount();
        calneNixCanvas.localGamePersister.persist(Category.LOCAL, false);
        MissionLauncher.loadOrStartMission(i, missionDifficulty, false).showGame();
        pendingMissionIndex = 0;
    }
}
