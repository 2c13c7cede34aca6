/*
 * Keeps the setup and live state of one battle mission: its text ids, theme, starting credits, a
 * PlayerState per player, chapters, named integer variables, an objective and a TriggerManager.
 * readFields and writeFields carry a versioned header and the player states, and then hand over to
 * readFrom and writeTo for the trigger state, variables, chapters, objective and stored cells, in
 * a matching order. The inner Rules class mirrors the CameraPan actions inside the triggers as an
 * editable list of entries: reload reads them out and saveEntries writes them back. The inner
 * Runner class binds a Game and then runs the triggers. isActionAllowed, meetsObjective and the
 * two filter methods narrow what the player may do while an objective is set.
 */
package app.ai;

import action.Action.ActionType;
import anim.Vector22;
import app.battle.CellListPool;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.Team;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.diagnostics.ObjectPool;
import app.editor.Placement;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.BattleSettings;
import app.level2.Tile;
import app.levels.CampaignManager;
import app.maps.GameMap;
import app.maps.Terrain;
import app.ui3.UiFactory;
import game.rule.CameraPan;
import game.rule.DialogSceneAction;

import game.rule.Outcome.ObjectiveState;
import game.rule.ShowObjectiveAction;
import game.rule.Trigger;
import game.rule.TriggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Mission extends BinarySerializer {
	
	/**
	 * Editable objective list kept in step with the mission's triggers. It is an inner class, so
	 * it always works on the triggerManager of the Mission that created it.
	 */
	public class Rules {
		public boolean autoRepeat = true;
		public boolean autoSelect = true;
		private ArrayList<game.rule.Outcome> entries = new ArrayList<game.rule.Outcome>();
		
		Rules() {
		}
		
		/**
		 * Linear search that returns the position of the first entry with this name, or -1 if no
		 * entry has it.
		 */
		private int indexOfEntry(String name) {
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).getName().equals(name))
					return i;
			}
			return -1;
		}
		
		/**
		 * Removes every CameraPan from the trigger. A pan whose title names an entry is replaced
		 * by a ShowObjectiveAction that points at that entry's index. The new actions are gathered
		 * first and added after the loop, so the list is only changed through the iterator while
		 * it is being walked.
		 */
		private void removeScriptRefs(Trigger t) {
			List<game.rule.Action> buff = new ArrayList<game.rule.Action>();
			for (Iterator<game.rule.Action> it = t.actions.iterator(); it.hasNext();) {
				game.rule.Action a = it.next();
				if (a instanceof CameraPan) {
					it.remove();
					CameraPan pan = (CameraPan)a;
					int i = indexOfEntry(pan.getTitle());
					if (i >= 0)
						buff.add(new ShowObjectiveAction(i, false, false));
				}
			}
			for (game.rule.Action b : buff)
				t.addAction(b);
		}
		
		public boolean captureEnabled = true;
		/** Whether games of the mission write their replay as they are played. */
		public boolean flushReplay = true;

		public List<game.rule.Outcome> getEntries() {
			return entries;
		}

		/** The objectives as the editor lists them: the entries, which saveEntries writes into the triggers. */
		public List<game.rule.Outcome> getOutcomes() {
			return entries;
		}

		/** Writes the edited entries back into the triggers. */
		public void apply() {
			saveEntries();
		}
		
		/**
		 * Rebuilds the entries from scratch, one per CameraPan, walking the triggers in order.
		 * Entries from a finished trigger start as DEFAULT and entries from an unfinished one as
		 * HIDDEN.
		 */
		void reload() {
			entries.clear();
			for (Trigger t : triggerManager.getTriggers()) {
				// Each entry takes its trigger's state. A hidden pan sets HIDDEN for itself only.
				ObjectiveState state = t.isFinished() ? ObjectiveState.DEFAULT : ObjectiveState.HIDDEN;
				for (game.rule.Action ac : t.actions) {
					if (ac instanceof CameraPan) {
						CameraPan pan = (CameraPan)ac;
						ObjectiveState entryState = pan.isHidden() ? ObjectiveState.HIDDEN : state;
						game.rule.Outcome entry = new game.rule.Outcome(pan.getTitle(), pan.getContent());
						entry.setState(entryState);
						entries.add(entry);
					}
				}
			}
		}
		
		/**
		 * Swaps entry i with the one after it. The last index and negative indexes are ignored;
		 * with three entries, i = 2 does nothing.
		 */
		public void moveDown(int i) {
			if (i < entries.size() - 1 && i > -1) {
				game.rule.Outcome buff = entries.get(i);
				entries.set(i, entries.get(i + 1));
				entries.set(i + 1, buff);
			}
		}
		
		/**
		 * Swaps entry i with the one before it. Index 0 and indexes past the end are ignored.
		 */
		public void moveUp(int i) {
			if (i > 0 && i < entries.size()) {
				game.rule.Outcome buff = entries.get(i - 1);
				entries.set(i - 1, entries.get(i));
				entries.set(i, buff);
			}
		}
		
		/**
		 * Walks the triggers in order. Each unfinished trigger before the first finished one loses
		 * its pans through removeScriptRefs. The first finished trigger has all of its pans
		 * replaced by one pan per entry, in list order, with HIDDEN stored as the hidden flag. The
		 * loop then stops, so later triggers are left alone.
		 */
		public void saveEntries() {
			for (Trigger t : triggerManager.getTriggers()) {
				if (!t.isFinished()) {
					removeScriptRefs(t);
					continue;
				}
				for (Iterator<game.rule.Action> it = t.actions.iterator(); it.hasNext();) {
					if (it.next() instanceof CameraPan)
						it.remove();
				}
				for (game.rule.Outcome entry : entries) {
					CameraPan pan = new CameraPan(entry.getName(), entry.getContent());
					pan.setHidden(entry.getState() == ObjectiveState.HIDDEN);
					t.addAction(pan);
				}
				break;
			}
		}
	}
	
	/**
	 * Result set through setOutcome, which turns it into the missionProgress and missionFailed
	 * flags.
	 */
	public static enum Outcome {
		PROGRESS, VICTORY, DEFEAT
	}
	
	/**
	 * The ordinals EASY 0, NORMAL 1 and HARD 2 index each PlayerState's counters array, as used by
	 * setCounts and the reward and cost setters.
	 */
	public static enum Difficulty {
		EASY (684), NORMAL (683), HARD (685)
		;
		
		public final int value;
		
		private Difficulty(int v) {
			this.value = v;
		}
		
		/**
		 * HARD steps down to NORMAL; EASY and NORMAL both step to EASY.
		 */
		public Difficulty next() {
			return this == HARD ? NORMAL : EASY;
		}
	}
	
	public static enum Objective {
		NONE,
        CAPTURE_ENEMY_BASES,
		MOVE,
		ATTACK,
		CAPTURE_BASE,
		BUILD_UNIT,
		END_TURN,
		REPAIR,
        ATTACK_GANGUP,
        DETONATE_EMP,
		REPROGRAM,
        TRANSFORM_5_MACHINES,
        MARAUDER_TWO_MOVES,
        ATTACK_LONG_RANGE,
        KEEP_ARTILLERY,
        BUILD_HELICOPTER,
        CAPTURE_HARBOR,
        BUILD_DESTROYER,
        DEFEND_BASE_20_ROUNDS,
        DELIVER_PLAGUE,
		BURY,
        INFECT,
        TRANSFORM_5_MARINES,
        TELEPORT,
        BUILD_LONG_RANGE_ATTACK_UNIT,
        BUILD_SPEEDER,
        BUILD_ECLIPSE,
        DETONATE_UV,
        ASSIMILATE,
        TRANSFORM_5_UNDERLING,
        BUILD_ENGINEER,
		CAPTURE_ENEMY_BASES_AND_KEEP_5_MECHA_II,
		BUILD_PINZER,
		BUILD_GARUDA,
		BUILD_LEVIATHAN,
		CAPTURE_ENEMY_BASES_AND_KEEP_5_CYBER_UNDERLING,
		BUILD_PLASMA_TANK,
		BUILD_HYDRONAUT,
		CAPTURE_ENEMY_BASES_IN_40_ROUNDS,
		CAPTURE_ENEMY_BASES_AND_KEEP_5_INFECTED_MARINES,
        INVALID,
			RULE_ATTACK,
			RULE_UNIT_CANT_DIE,
        ;

		/**
		 * Clamps the index before the lookup: -3 gives NONE and 999 gives the last constant,
		 * RULE_UNIT_CANT_DIE.
		 */
		public static Objective fromOrdinal(int i) {
			Objective[] values = values();
			return values[Math.max(0, Math.min(i, values.length - 1))];
		}
	}

	public byte index;
	public int textIdName;
	public int textIdIntro, textIdCompletion, textIdEnemyDescription;
	public String mapId;
	public boolean hasBriefing;

	public Terrain theme;
	/**
	 * Starting from campaignStep acts as a marker: getCreditsFor falls back to the battle settings
	 * while the value is still equal to it.
	 */
	public int startingCredits = app.levels.CampaignManager.campaignStep;
	public boolean autoEnd = true;
	public Difficulty difficultyLevel = Difficulty.HARD;
	/** The id of the level, which keys its progress; for the campaign, its index. */
	public long levelId;
	public int id;
	/** The cell and the unit that a tutorial step asks the player to use, or null. */
	public HexPosition ownerTag;
	public WarUnit baseMap;
	/**
	 * Created once per mission; getRunner always returns this same instance.
	 */
	private final Runner runner = new Runner();
	public PlayerState[] players;
	public int humanIndex;
	public Game game;
	public HexPosition rallyPoint;
	public boolean missionProgress, missionFailed;
	public WarUnit focusUnit;
	private Objective objectiveType;
	private ArrayList<game.rule.Outcome> chapters = new ArrayList<game.rule.Outcome>();
	/**
	 * Cells added by addReinforcement, removed by removeUnitType, exposed by getAllowedUnits and
	 * written in writeTo.
	 */
	private List<HexPosition> triggers = new ArrayList<HexPosition>();
	private List<Vector22> messages = new ArrayList<Vector22>();
	/**
	 * Named values for the mission's scripts; getVariable returns -1 for a missing key.
	 */
	public HashMap<String, Integer> variables = new HashMap<String, Integer>();
	public boolean hardMode;
	public Rules rules;
	private Random random;
	private GameMap mapInfo;
	private HexPosition focusPosition;
	private TriggerManager triggerManager;
	
	/**
	 * Index -2 is the value that isUnused checks for.
	 */
	public Mission() {
		this(-2);
	}
	
	public Mission(int i) {
		this(i, 0);
	}
	
	public Mission(int i, int hi) {
		this(i, 2, hi, false);
	}
	
	public Mission(int i, int hi, int numPlays) {
		this(i, numPlays, hi, false);
	}
	
	/**
	 * Clamps the player count to between 2 and 8. The index is cut to a byte, so 300 becomes 44,
	 * and levelId and id take that byte value.
	 */
	public Mission(int i, int nPlayers, int hi, boolean hard) {
		humanIndex = hi;
		if (nPlayers < 2) {
			nPlayers = 2;
		} else if (nPlayers > 8) {
			nPlayers = 8;
		}
		index = (byte) i;
		levelId = index;
		id = index;
		hardMode = hard;
		allocatePlayers(nPlayers);
		missionProgress = false;
		missionFailed = false;
		objectiveType = Objective.NONE;
		rules = new Rules();
		random = new Random();
	}
	
	/**
	 * Each player is copied through copyFor, and the trigger state is copied for the new mission.
	 * Outcome flags and the objective start fresh, while chapters, variables and cells start
	 * empty. The Rules object is shared, so it keeps working on the source mission's trigger
	 * manager.
	 */
	private Mission(Mission inst, boolean keepRandomization) {
		humanIndex = inst.humanIndex;
		index = inst.index;
		levelId = inst.levelId;
		id = inst.id;
		difficultyLevel = inst.difficultyLevel;
		hardMode = inst.hardMode;
		players = new PlayerState[inst.players.length];
		for (int i = 0; i < players.length; i++) {
            players[i] = inst.players[i].copyFor(this, keepRandomization);
		}
		missionProgress = false;
		missionFailed = false;
		objectiveType = Objective.NONE;
		textIdName = inst.textIdName;
		textIdIntro = inst.textIdIntro;
		textIdEnemyDescription = inst.textIdEnemyDescription;
		textIdCompletion = inst.textIdCompletion;
		theme = inst.theme;
		mapInfo = inst.mapInfo;
		triggerManager = inst.triggerManager.copyFor(this);
		rules = inst.rules;
		random = new Random();
	}
	
	/**
	 * Each new player gets its slot from Team.mapPriority. The count is at most 8 here, so the
	 * byte cast leaves it unchanged.
	 */
	private void allocatePlayers(int nPlayers) {
		players = new PlayerState[nPlayers];
		for (int i = 0; i < (int) ((byte) players.length); i++) {
			players[i] = new PlayerState(this, (byte) i);
			players[i].slot = (byte) Team.mapPriority(i, 1);
		}
	}
	
	/**
	 * Returns false for a null unit, so callers can pass no unit.
	 */
	private boolean isUnitOfType(WarUnit unit, UnitKind fixedType) {
		return unit != null && unit.type == UnitType.typeOf(fixedType);
	}
	
	public void addUnit(Placement unit) {
		// A base records only its cell in the owner's ids; a unit is applied on the map.
		if (unit.isBase())
			players[unit.owner].ids.add(unit.position);
		else
			players[unit.owner].applyUnitUpdate(unit, getMapInfo());
	}
	
	/**
	 * Unlike addUnit, a base is applied on the map like any other unit.
	 */
	public void placeUnit(Placement unit) {
		players[unit.owner].applyUnitUpdate(unit, getMapInfo());
	}
	
	public game.rule.Outcome addChapter(String title, String text) {
		game.rule.Outcome entry = new game.rule.Outcome(title, text);
		entry.setState(ObjectiveState.DEFAULT);
		chapters.add(entry);
		return entry;
	}
	
	public void spawnForPlayerZero(UnitType ut, HexPosition at) {
		players[0].createUnit(ut, at);
	}
	
	public void setTextIds(int ent, int name, int intro) {
		this.textIdEnemyDescription = ent;
		this.textIdName = name;
		this.textIdIntro = intro;
	}
	
	/**
	 * Takes the value from the other player of a two-player game: human 0 reads player 1, and
	 * human 1 reads player 0.
	 */
	public void updateRoundCount() {
		this.textIdEnemyDescription = players[(humanIndex + 1) % 2].state.idOrTwo();
	}
	
	/**
	 * Resolves the cell stored by readFrom into a unit, so a game must be attached first.
	 */
	public void loadBaseMap() {
		this.focusUnit = game.map.unitAt(focusPosition);
	}
	
	/**
	 * Shrinking keeps the first players. Growing keeps every existing player and adds new ones
	 * with slots set as in allocatePlayers. An equal count changes nothing.
	 */
	public void resizePlayers(int numPlayers) {
		if (numPlayers < players.length) {
			PlayerState[] buff = new PlayerState[numPlayers];
			System.arraycopy(players, 0, buff, 0, numPlayers);
			this.players = buff;
		} else if (numPlayers > players.length) {
			PlayerState[] buff = new PlayerState[numPlayers];
			for (byte i = 0; i < numPlayers; i++) {
				if (i < players.length) {
					buff[i] = players[i];
				} else {
					buff[i] = new PlayerState(this, i);
					buff[i].slot = (byte) Team.mapPriority(i, 1);
				}
			}
			this.players = buff;
		}
	}
	
	public Mission copy(boolean retainUnits) {
		return new Mission(this, retainUnits);
	}

	public List<HexPosition> getAllowedUnits() {
		return triggers;
	}

	public Terrain getTheme() {
		return theme;
	}

	public List<Vector22> getScripts() {
		return messages;
	}
	
	/**
	 * Returns the first chapter in CURRENT state, or null when none is current.
	 */
	public game.rule.Outcome getCurrentChapter() {
		for (game.rule.Outcome chapter : chapters) {
			if (chapter.getState() == ObjectiveState.CURRENT)
				return chapter;
		}
		return null;
	}
	
	public GameMap getMapInfo() {
		return mapInfo;
	}
	
	public TriggerManager getMissionState() {
		return triggerManager;
	}
	
	public Objective getObjective() {
		return objectiveType;
	}
	
	/**
	 * A stored -1 looks the same as a missing key; hasVariable tells the two apart.
	 */
	public int getVariable(String key) {
		if (variables.containsKey(key))
			return variables.get(key).intValue();
		return -1;
	}
	
	public boolean hasVariable(String key) {
		return variables.containsKey(key);
	}
	
	/**
	 * Replaces any existing trigger state with an empty manager bound to this mission.
	 */
	public void createState() {
		triggerManager = new TriggerManager(this);
	}
	
	/**
	 * @param actionType undo and unit switching are never blocked here
	 */
	public boolean isActionAllowed(ActionType actionType, WarUnit ut) {
		if (actionType == ActionType.MENU_UNDO || actionType == ActionType.MENU_SWITCH_UNIT) {//can always undo
			return true;
		}
        switch (objectiveType) {
        case CAPTURE_BASE:
        case CAPTURE_HARBOR:
            // Any action but staying is allowed, so the unit has to act toward the capture.
            return actionType != ActionType.MENU_STAY;
        case ATTACK:
            // Moving or staying waits on game.canSkipMove, except a move by a unit with the warp
            // ability, which is always allowed.
            if ((ut == null || !ut.hasWarpAbility() || actionType != ActionType.MOVE)
                    && (actionType == ActionType.MENU_STAY || actionType == ActionType.MOVE)) {
                return game.canSkipMove();
            }
            return true;
        // the unit checks below fall through into each other when the unit does not match
        case REPROGRAM:
            if (isUnitOfType(ut, UnitKind.ENGINEER)) {
                return actionType == ActionType.MOVE || actionType == ActionType.TRANSFORM;
            }
        case INFECT:
            if (isUnitOfType(ut, UnitKind.INFECTOR)) {
                return actionType == ActionType.MOVE || actionType == ActionType.TRANSFORM;
            }
        case ASSIMILATE:
            if (isUnitOfType(ut, UnitKind.ASSIMILATOR)) {
                return actionType == ActionType.MOVE || actionType == ActionType.TRANSFORM;
            }
        case DETONATE_EMP:
            if (isUnitOfType(ut, UnitKind.ENGINEER)) {
                return actionType == ActionType.ABILITY_DETONATE_EMP;
            }
        case DELIVER_PLAGUE:
            if (isUnitOfType(ut, UnitKind.INFECTOR)) {
                return actionType == ActionType.MOVE || actionType == ActionType.ABILITY_DELIVER_PLAGUE;
            }
        case DETONATE_UV:
            if (isUnitOfType(ut, UnitKind.ASSIMILATOR)) {
                return actionType == ActionType.ABILITY_DETONATE_UV;
            }
        case REPAIR:
            return actionType == ActionType.REPAIR;
		case BURY:
            if (isUnitOfType(ut, UnitKind.UNDERLING)) {
                return actionType == ActionType.BURY || actionType == ActionType.MENU_STAY;
            }
            // A non-underling under BURY, like any unit under TELEPORT, leaves the switch: only a
            // mecha is then held to teleport or stay.
            break;
        case TELEPORT:
            break;
        default:
            return true;
		}
        return !isUnitOfType(ut, UnitKind.MECHA) || actionType == ActionType.TELEPORT || actionType == ActionType.MENU_STAY;
	}
	
	public boolean isUnused() {
		return index == -2;
	}
	
	/**
	 * Tells whether sending the unit to the cell serves the current objective. Objectives that are
	 * met through an ability never accept a target cell, and objectives without a case accept
	 * every cell.
	 */
	public boolean meetsObjective(Game game, WarUnit unit, HexPosition to) {
		switch (objectiveType) {
		case CAPTURE_BASE: {
			Tile tile = game.map.tileOf(to);
            // Accepts a tile of type id 2 owned by a player other than the moving unit's owner;
            // the harbor case below does the same for type id 8.
            return tile != null && tile.type.typeId == 2 && tile.owner != unit.owner;
        }
        case CAPTURE_HARBOR: {
            Tile tile = game.map.tileOf(to);
            return tile != null && tile.type.typeId == 8 && tile.owner != unit.owner;
        }
		case ATTACK: {
			// The pooled list is sized before it is released, so the count is read while the pool
			// is still held.
			CellListPool pool = CellListPool.acquire(game);
			game.map.simulateAttack(unit, to, pool);
			int result = pool.size();
			CellListPool.release(pool);
			return result > 0;
        }
        case ASSIMILATE:
        case INFECT:
        case REPROGRAM: {
            CellListPool pool = CellListPool.acquire(game);
            game.map.simulateInfection(unit, to, pool);
            int result = pool.size();
            CellListPool.release(pool);
            return result > 0;
        }
        case DETONATE_EMP:
        case DELIVER_PLAGUE:
        case DETONATE_UV:
        case BURY:
        case REPAIR:
			return false;
		default:
			return true;
		}
	}
	
	public void modifyInitialUnit(Placement unit) {
		System.out.println("Modifying initial unit: "+unit.toString());
		players[unit.owner].updateUnit(unit);
	}
	
	/**
	 * The reading order mirrors writeTo. Variables are added to the existing map, so a repeated
	 * key overwrites the old value, and chapters and cells are appended.
	 */
	public void readFrom(ByteArrayReader reader, boolean loadUnits) {
		createState();
		triggerManager.setGame(game);
		triggerManager.readFields(reader);
		int nVars = reader.readInt();
		for (int i = 0; i < nVars; i++) {
			String key = reader.readString();
			int value = reader.readInt();
			variables.put(key, value);
		}
		nVars = reader.readInt();
		for (int i = 0; i < nVars; i++) {
			game.rule.Outcome entry = new game.rule.Outcome(null, null);
			entry.readFields(reader);
			chapters.add(entry);
		}
		objectiveType = Objective.values()[reader.readInt()];
		nVars = reader.readInt();
		for (int i = 0; i < nVars; i++) {
			triggers.add(HexPosition.read(reader));
		}
		rallyPoint = HexPosition.read(reader);
		// HexPosition.NONE is how writeTo marks a missing rally point, so it is turned back into
		// null here.
		if (rallyPoint.equals(HexPosition.NONE))
			rallyPoint = null;
		// Only the cell is kept; loadBaseMap turns it into focusUnit once a game is attached.
		focusPosition = HexPosition.read(reader);
		if (loadUnits) {
			byte playerCount = reader.readByte();
			this.players = new PlayerState[playerCount];
			for (int i = 0; i < playerCount; i++) {
				this.players[i] = new PlayerState(this, (byte) i);
				this.players[i].readTags(reader);
			}
		}
	}
	
	/**
	 * Wraps the first CURRENT chapter in a new trigger that shows it as a dialog scene; nothing
	 * happens when no chapter is current.
	 */
	public void publishChapter() {
		game.rule.Outcome activeChapter = null;
		for (game.rule.Outcome chapter : chapters) {
			if (chapter.getState() == ObjectiveState.CURRENT) {
				activeChapter = chapter;
				break;
			}
		}
		if (activeChapter != null) {
			Trigger wrapper = triggerManager.createEmptyTrigger();
			String title = activeChapter.getName();
			String text = activeChapter.getContent();
			// When the text is blank but the title is not, the title becomes the text and a fixed
			// title is used in its place.
			if (text.trim().equals("") && !title.trim().equals("")) {
				text = title;
				title = "CalneNix";
			}
			wrapper.addAction(new DialogSceneAction(title, text));
		}
	}
	
	/**
	 * Removes every cell equal to the given one. Matches are collected first, and each remove call
	 * takes out one equal occurrence, so all copies go.
	 */
	public void removeUnitType(HexPosition at) {
		List<HexPosition> buff = new ArrayList<HexPosition>();
		for (HexPosition hp : triggers) {
			if (hp.equals(at)) {
				buff.add(hp);
			}
		}
		for (HexPosition remove : buff) {
			triggers.remove(remove);
		}
	}
	
	/**
	 * A delayed removal only drops the cell from the owner's ids; otherwise the player removes the
	 * unit itself.
	 */
	public void removeUnit(Placement ut, boolean delayedRemoval) {
		PlayerState player = players[ut.owner];
		if (delayedRemoval)
			player.ids.remove(ut.position);
		else
			player.removeUnit(ut);
	}
	
	/**
	 * Removes from the deck each cell where meetsObjective fails, then hands the list returned by
	 * getCells back to ObjectPool.listPool.
	 */
	public void filterTargets(Game game, WarUnit unit, CellListPool<HexPosition> deck) {
		List<HexPosition> buff = deck.getCells();
		for (HexPosition cell : buff) {
			if (!meetsObjective(game, unit, cell))
				deck.removeCell(cell);
		}
		ObjectPool.listPool.release(buff);
	}
	
	/**
	 * Every computer player gets the adjusters -25, 0 and +50 for easy, normal and hard. In hard
	 * mode, players sharing the human's slot are skipped.
	 */
	public void resetOtherPlayers() {
		byte homeSlot = players[humanIndex].slot;
		for (int i = 0; i < players.length; i++) {
			if (i != humanIndex && !(hardMode && players[i].slot == homeSlot)) {
				setCreditAdjustersFor(i, -25, 0, +50);
			}
		}
		// setCreditAdjustersFor clears autoSelect on each call, so it is set again once all
		// players are done.
		rules.autoSelect = true;
	}
	
	/**
	 * Setting a non-null map also swaps units right away, using the map's playerSlots as the type
	 * sets.
	 */
	public void setMapInfo(GameMap mapInfo) {
		this.mapInfo = mapInfo;
		if (mapInfo != null) {
			applyUnitSets(mapInfo.playerSlots);
		}
	}
	
	public void setPlayerOneRewards(int easy, int normal, int hard) {
		setRewardsFor(1, easy, normal, hard);
	}
	
	/**
	 * Passes player 1 to setCreditAdjustersFor. When player 1 is the human, only the warning is
	 * printed, though autoSelect is still cleared.
	 */
	public void setHumanRewards(int easy, int normal, int hard) {
		setCreditAdjustersFor(1, easy, normal, hard);
	}
	
	public void setRewards(int playerIndex, int easy, int normal, int hard) {
		setCreditAdjustersFor(playerIndex, easy, normal, hard);
	}
	
	public void setPlayerOneCosts(int easy, int normal, int hard) {
		setCostsFor(1, easy, normal, hard);
	}
	
	public void setOutcome(Outcome outcome) {
		if (outcome == Outcome.PROGRESS) {
			missionProgress = false;
			missionFailed = false;
		} else if (outcome == Outcome.VICTORY) {
			missionProgress = true;
			missionFailed = false;
		} else if (outcome == Outcome.DEFEAT) {
			missionProgress = false;
			missionFailed = true;
		}
	}
	
	@Override
	public void readFields(ByteArrayReader reader) {
		int version = reader.readByte();
		if (version != 1)
			throw new RuntimeException("Invalid mission");
		index = reader.readByte();
		textIdName = reader.readInt();
		textIdIntro = reader.readInt();
		textIdCompletion = reader.readInt();
		textIdEnemyDescription = reader.readInt();
		mapId = reader.readString();
		hasBriefing = reader.readBoolean();
		theme = Terrain.fromOrdinal(reader.readInt());
		startingCredits = reader.readInt();
		byte players = reader.readByte();
		this.players = new PlayerState[players];
		for (int i = 0; i < players; i++) {
			this.players[i] = new PlayerState(this, (byte) i);
			this.players[i].readState(reader);
		}
		// The unit tags are not part of this layout, matching writeTo(writer, false) in
		// writeFields.
		readFrom(reader, false);
		if (!reader.isEmpty()) {
			rules.autoSelect = reader.readBoolean();
			rules.autoRepeat = reader.readBoolean();
		}
		if (!reader.isEmpty()) {
			hardMode = reader.readBoolean();
		}
		rules.reload();
	}
	
	public void setRewardsFor(int playerIndex, int easy, int normal, int hard) {
		players[playerIndex].counters[Difficulty.EASY.ordinal()].flagCount = easy;
		players[playerIndex].counters[Difficulty.NORMAL.ordinal()].flagCount = normal;
		players[playerIndex].counters[Difficulty.HARD.ordinal()].flagCount = hard;
	}

	/**
	 * The human player's adjusters are never changed here, but autoSelect is cleared either way.
	 */
	public void setCreditAdjustersFor(int playerIndex, int easy, int normal, int hard) {
		if (playerIndex == humanIndex) {
				System.err.println("WARN: cannot change human player's credit adjusters in campaign");
		} else {
			players[playerIndex].counters[Difficulty.EASY.ordinal()].extra = easy;
			players[playerIndex].counters[Difficulty.NORMAL.ordinal()].extra = normal;
			players[playerIndex].counters[Difficulty.HARD.ordinal()].extra = hard;
		}
		rules.autoSelect = false;
	}

	public void setCostsFor(int playerIndex, int easy, int normal, int hard) {
		players[playerIndex].counters[Difficulty.EASY.ordinal()].unitCount = easy;
		players[playerIndex].counters[Difficulty.NORMAL.ordinal()].unitCount = normal;
		players[playerIndex].counters[Difficulty.HARD.ordinal()].unitCount = hard;
	}

	@Override
	public String toString() {
		return "Mission{" + "index=" + index + ", theme=" + theme + ", missionFailed=" + missionFailed + ", initialCredits=" + startingCredits +
				", difficulty=" + difficultyLevel + ", textIdName=" + textIdName + ", textIdIntro=" + textIdIntro + ", textIdCompletion=" + textIdCompletion +
				", textIdEnemyDescription=" + textIdEnemyDescription + ", mapId=" + mapId + ", players=" + Arrays.toString(players) + '}';
	}
	
	public int getCreditsFor(BattleSettings settings) {
		// For example, with startingCredits left at campaignStep, the result is
		// settings.timeLimit; any other value is returned as is.
		return startingCredits != CampaignManager.campaignStep ? startingCredits : settings.timeLimit;
	}
	
    public int getCreditAdjuster(int playerIndex) {
		// Uses the counter of the mission's current difficultyLevel.
		return players[playerIndex].counters[difficultyLevel.ordinal()].extra;
	}

	public UnitRace getPlayerStats(int playerIndex) {
        UnitRace race = players[playerIndex].state;
        // A player whose race is not valid takes the race locked for its index in mapInfo, which
        // must then be set.
        return !race.isValid() ? mapInfo.raceLocks.locks[playerIndex].race : race;
	}

	public List<UnitKind> getUnits(int playerIndex) {
        List<UnitKind> units = Collections.emptyList();
		// An index past the last player gets an empty, immutable list.
		return playerIndex < this.players.length ? this.players[playerIndex].getActiveTags() : units;
	}

	public ArrayList<game.rule.Outcome> getChapters() {
		return chapters;
	}
	
	public String getNameText() {
		UiFactory core = UiFactory.getInstance2();
		return core.getText(textIdName);
	}

	/**
	 * Fills each invalid race from the map's race locks, and does nothing while mapInfo is null.
	 */
	public void syncPlayerStates() {
		for (int i = 0; i < players.length; i++) {
			PlayerState p = players[i];
			if (!p.state.isValid()) {
				if (mapInfo != null) {
					players[i].state = mapInfo.raceLocks.locks[i].race;
				}
			}
		}
	}

	@Override
	public void writeFields(ByteArrayWriter writer) {
		writer.writeByte((byte) 1);
		writer.writeByte(index);
		writer.writeInt(textIdName);
		writer.writeInt(textIdIntro);
		writer.writeInt(textIdCompletion);
		writer.writeInt(textIdEnemyDescription);
		writer.writeUTF(mapId);
		writer.writeBoolean(hasBriefing);
		writer.writeInt(theme.ordinal());
		writer.writeInt(startingCredits);
		writer.writeByte((byte) players.length);
		for (PlayerState player : players) {
			player.writeState(writer);
		}
		writeTo(writer, false);
		writer.writeBoolean(rules.autoSelect);
		writer.writeBoolean(rules.autoRepeat);
		writer.writeBoolean(hardMode);
	}

	public void setObjective(Objective obj) {
		this.objectiveType = obj;
	}
	
	public void putVariable(String name, int value) {
		variables.put(name, value);
	}

	public void addReinforcement(HexPosition at) {
		triggers.add(at);
	}
	
	public void putRandomVariable(String name, int min, int max) {
		// Both bounds are inclusive: min 3 and max 5 give nextInt(3), so 0 to 2, and then 3 to 5.
		// max below min gives nextInt a bound that is not positive, and it throws.
		int value = min + random.nextInt(max + 1 - min);
		variables.put(name, value);
	}

	public void addScript(Vector22 script) {
		messages.add(script);
	}

	/**
	 * The array is indexed by unit kind ordinal. A kind beyond the array or mapped to null keeps
	 * its unit. A unit is swapped only when the mapped type reports isAvailable() false; the new
	 * unit keeps the old unit's place in the list, its health and its veteran points.
	 */
	public void applyUnitSets(UnitType[] sets) {
		for (PlayerState ps : players) {
			for (int j = 0; j < ps.units.size(); j++) {
				WarUnit unit = ps.units.get(j);
				UnitType type = unit.type;
				UnitKind kind = type.kind;
				UnitType replacementType = sets.length > kind.ordinal() ? sets[kind.ordinal()] : null;
				if (replacementType != null) {
					if (!replacementType.isAvailable()) {
						WarUnit replacement = new WarUnit(replacementType, null, unit.owner, unit.position, true);
						replacement.health = unit.health;
						replacement.veteranPoints = unit.veteranPoints;
						ps.units.set(j, replacement);
					}
				}
			}
		}
	}

	public void spawnForPlayerOne(UnitType ty, HexPosition at) {
		players[1].createUnit(ty, at);
	}

	/**
	 * The order here must stay in step with readFrom.
	 */
	public void writeTo(ByteArrayWriter writer, boolean persistUnits) {
		triggerManager.writeFields(writer);
		writer.writeInt(variables.size());
		for (Map.Entry<String, Integer> entry : variables.entrySet()) {
			writer.writeUTF(entry.getKey());
			writer.writeInt(entry.getValue());
		}
		writer.writeInt(chapters.size());
		for (game.rule.Outcome entry : chapters) {
			entry.writeFields(writer);
		}
		writer.writeInt(objectiveType.ordinal());
		writer.writeInt(triggers.size());
		for (HexPosition at : triggers) {
			at.write(writer);
		}
		if (rallyPoint == null) {
			HexPosition.NONE.write(writer);
		} else {
			rallyPoint.write(writer);
		}
		// The focus is written as the current position of focusUnit, or NONE when there is none.
		if (focusUnit == null) {
			HexPosition.NONE.write(writer);
		} else {
			focusUnit.getPosition().write(writer);
		}
		if (persistUnits) {
			writer.writeByte((byte) players.length);
			for (PlayerState player : players) {
				player.writeTags(writer);
			}
		}
	}
	

	/**
	 * Runs the mission in a game: attach hands the game to the mission and its triggers, start
	 * runs the triggers for the first time.
	 */
	public class Runner {
		/**
		 * A trigger state that already exists, such as one read by readFields, is kept; one is
		 * created only when missing.
		 */
		public void attach(Game g) {
			game = g;
			g.mission = Mission.this;
			if (triggerManager == null) {
				createState();
			}
			triggerManager.setGame(g);
		}

		/**
		 * attach must come first, since it ensures that triggerManager exists and has the game.
		 */
		public void start() {
			triggerManager.runTriggers();
		}
	}

	public Runner getRunner() {
		return runner;
	}

	public TriggerManager getTriggerManager() {
		return triggerManager;
	}

	/** Whether two players of the mission share a team. */
	public boolean isTeamGame() {
		// Compares each pair of players once and stops at the first shared slot.
		for (int i = 0; i < players.length; i++) {
			for (int j = i + 1; j < players.length; j++) {
				if (players[i].slot == players[j].slot) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasPlayers() {
		return players != null && players.length > 0;
	}

	public String getTitle() {
		return getNameText();
	}

	/** Puts the mission back to its start: no outcome yet, no units to point at. */
	public void reset() {
		missionProgress = false;
		missionFailed = false;
		ownerTag = null;
		baseMap = null;
		focusUnit = null;
	}

	/** Makes the mission ready to be played: its triggers exist. */
	public void prepare() {
		// Keeps an existing trigger state and only creates one when none exists.
		if (triggerManager == null) {
			createState();
		}
	}

	/** Sets how many of a player's units are active at each difficulty. */
	public void setUnitCounts(int playerIndex, int easy, int normal, int hard) {
		setCounts(playerIndex, easy, normal, hard, true);
	}

	/** Sets how many of a player's tags are active at each difficulty. */
	public void setTargetCounts(int playerIndex, int easy, int normal, int hard) {
		setCounts(playerIndex, easy, normal, hard, false);
	}

	/**
	 * The values array is in ordinal order, so value[d.ordinal()] pairs each argument with its
	 * difficulty.
	 */
	private void setCounts(int playerIndex, int easy, int normal, int hard, boolean units) {
		int[] values = {easy, normal, hard};
		for (Difficulty d : Difficulty.values()) {
			PlayerState.Counter counter = players[playerIndex].counters[d.ordinal()];
			if (units) {
				counter.unitCount = values[d.ordinal()];
			} else {
				counter.flagCount = values[d.ordinal()];
			}
		}
	}

	/** Sets the extra strength that a player gets at each difficulty. */
	public void setPlayerDifficulty(int playerIndex, int easy, int normal, int hard) {
		// Unlike setCreditAdjustersFor, this also changes the human player and leaves autoSelect
		// alone.
		int[] values = {easy, normal, hard};
		for (Difficulty d : Difficulty.values()) {
			players[playerIndex].counters[d.ordinal()].extra = values[d.ordinal()];
		}
	}

	/** Removes the cells that the mission's objective does not let the unit move to. */
	public void filterMoveCells(Game game, WarUnit unit, CellListPool<HexPosition> cells) {
		// Walks backwards, so removing a cell never shifts the cells that are still to be checked.
		for (int i = cells.size() - 1; i >= 0; i--) {
			HexPosition cell = cells.get(i);
			if (!meetsObjective(game, unit, cell)) {
				cells.remove(cell);
			}
		}
	}
}
