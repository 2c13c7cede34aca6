/*
 * Lists one player's rows, each with a difficulty spinner, and writes the chosen difficulties back
 * to the mission. loadTriggerRows fills the rows from the player's tag unit kinds and adds a None
 * choice, and loadInitialUnitRows fills them from the player's placed units. Both turn the stored
 * count boundaries into per-row difficulties through classifyDifficulty. The sort method for the
 * same mode regroups the rows by difficulty, stores them on the player and passes the new
 * cumulative boundaries to the mission. Row widgets are recycled through obtainItemSprite and
 * write spinner changes straight into their entry.
 */
package app.editor.triggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ai.Mission;
import app.ai.Mission.Difficulty;
import app.ai.PlayerState;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.chat2.ChatText;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.maps.GameMap;
import app.pointer.PointerInputEvent;
import app.editor.Placement;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.Spinner;
import app.widget.VirtualList;
import app.widget.WrappedTextLabel;
import game.scene.Scene;
import ui.widget.Widget;

/**
 * Initial units layout scene.
 */
public class InitialUnitsScene extends VirtualList {

  private Scene scene;

  private UiFactory uiFactory;

  private SelectableListModel<DifficultyEntry> entries;

  /**
   * True while trigger rows are shown; decides whether buildDifficultyOptions appends the None
   * option.
   */
  private boolean hasNone;

  public InitialUnitsScene(Scene scene, UiFactory uiFactory) {
    this.scene = scene;
    this.uiFactory = uiFactory;
  }

  /**
   * Collects the kind of every unit type whose race matches, in the order UnitType.getAll gives
   * them; used as the default trigger list.
   */
  private List<UnitKind> collectEntriesOfKind(UnitRace kind) {
    List<UnitKind> all = new ArrayList<>();
    for (UnitType type : UnitType.getAll()) {
      if (type.race == kind) {
        all.add(type.kind);
      }
    }
    return all;
  }

  /**
   * Maps a row position to a difficulty from cumulative end indexes, checking hardest first for
   * the human player and easiest first otherwise. Example, human with hardCount 2, normalCount 5,
   * easyCount 6: rows 0 and 1 are HARD, rows 2 to 4 NORMAL, row 5 EASY, and later rows null. A
   * count equal to extra matches every remaining row; with extra -1 no non-negative count can
   * equal it.
   */
  private Difficulty classifyDifficulty(boolean isHumanPlayer, int index, int easyCount,
      int normalCount, int hardCount, int extra) {
    if (isHumanPlayer) {
      if (index < hardCount || hardCount == extra) {
        return Difficulty.HARD;
      } else if (index < normalCount || normalCount == extra) {
        return Difficulty.NORMAL;
      } else if (index < easyCount || easyCount == extra) {
        return Difficulty.EASY;
      }
    } else {
      if (index < easyCount || easyCount == extra) {
        return Difficulty.EASY;
      } else if (index < normalCount || normalCount == extra) {
        return Difficulty.NORMAL;
      } else if (index < hardCount || hardCount == extra) {
        return Difficulty.HARD;
      }
    }
    return null;
  }

  /**
   * Options follow Difficulty ordinal order so layoutRow can select one by ordinal, and the null
   * None option sits last at index levels.length.
   */
  private DifficultyOption[] buildDifficultyOptions(UiFactory uiFactory) {
    Difficulty[] levels = Difficulty.values();
    DifficultyOption[] objects = new DifficultyOption[hasNone ? levels.length + 1 : levels.length];
    for (int i = 0; i < levels.length; i++) {
      objects[i] = new DifficultyOption(levels[i], uiFactory.getText(levels[i].value));
    }
    if (hasNone) {
      objects[objects.length - 1] = new DifficultyOption(null, "None");
    }
    return objects;
  }

  /**
   * Entries without a difficulty form their own group, appended after every boundary, so reloading
   * classifies them as null again.
   */
  public void sortTriggerTargets(int playerIndex, Mission map) {
    PlayerState player = map.players[playerIndex];
    List<UnitKind> allTargets = new ArrayList<>();
    List<UnitKind> noneTargets = new ArrayList<>();
    List<UnitKind> hardTargets = new ArrayList<>();
    List<UnitKind> normalTargets = new ArrayList<>();
    List<UnitKind> easyTargets = new ArrayList<>();
    for (DifficultyEntry entry : entries.items) {
      if (entry.getDifficulty() == null) {
        noneTargets.add(entry.getEntry());
      } else {
        switch (entry.getDifficulty()) {
          case EASY:
            easyTargets.add(entry.getEntry());
            break;
          case HARD:
            hardTargets.add(entry.getEntry());
            break;
          case NORMAL:
            normalTargets.add(entry.getEntry());
            break;
        }
      }
    }

    // Each count is the list size after its group is added, i.e. an exclusive end index. Example,
    // non-human with 2 EASY, 1 NORMAL, 1 HARD and 3 None: easyCount 2, normalCount 3, hardCount 4,
    // and the None kinds fill indexes 4 to 6.
    int easyCount;
    int normalCount;
    int hardCount;
    if (map.humanIndex == playerIndex) {
      allTargets.addAll(hardTargets);
      hardCount = allTargets.size();
      allTargets.addAll(normalTargets);
      normalCount = allTargets.size();
      allTargets.addAll(easyTargets);
      easyCount = allTargets.size();
      allTargets.addAll(noneTargets);
    } else {
      allTargets.addAll(easyTargets);
      easyCount = allTargets.size();
      allTargets.addAll(normalTargets);
      normalCount = allTargets.size();
      allTargets.addAll(hardTargets);
      hardCount = allTargets.size();
      allTargets.addAll(noneTargets);
    }
    // The tag list is replaced by the regrouped order, and the boundaries passed below describe
    // that order for loadTriggerRows.
    player.tags = allTargets;
    map.setTargetCounts(playerIndex,
        easyCount,
        normalCount,
        hardCount
    );
  }

  /**
   * Every entry needs a non-null difficulty here: the switch throws NullPointerException on null,
   * and units have no None group.
   */
  public void sortInitialUnits(int playerIndex, Mission map) {
    PlayerState player = map.players[playerIndex];
    List<WarUnit> allUnits = new ArrayList<>();
    List<WarUnit> hardUnits = new ArrayList<>();
    List<WarUnit> normalUnits = new ArrayList<>();
    List<WarUnit> easyUnits = new ArrayList<>();
    for (DifficultyEntry entry : entries.items) {
      switch (entry.getDifficulty()) {
        case EASY:
          easyUnits.add(entry.getTarget());
          break;
        case HARD:
          hardUnits.add(entry.getTarget());
          break;
        case NORMAL:
          normalUnits.add(entry.getTarget());
          break;
      }
    }

    // Uses the same boundary scheme as sortTriggerTargets, but with no trailing group, so the last
    // count equals the number of units.
    int easyCount;
    int normalCount;
    int hardCount;
    if (map.humanIndex == playerIndex) {
      // When player is human, lowest ID units correspond to hardest units.
      // In all other cases, lowest units correspond to easier.

      allUnits.addAll(hardUnits);
      hardCount = allUnits.size();
      allUnits.addAll(normalUnits);
      normalCount = allUnits.size();
      allUnits.addAll(easyUnits);
      easyCount = allUnits.size();
    } else {
      allUnits.addAll(easyUnits);
      easyCount = allUnits.size();
      allUnits.addAll(normalUnits);
      normalCount = allUnits.size();
      allUnits.addAll(hardUnits);
      hardCount = allUnits.size();
    }
    player.units = allUnits;
    map.setUnitCounts(playerIndex,
        easyCount,
        normalCount,
        hardCount
    );
  }

  public void loadTriggerRows(int playerIndex, Mission map) {
    // Set before any row widget is built, so that newly built rows get the None option.
    hasNone = true;
    PlayerState state = map.players[playerIndex];
    List<UnitKind> entry = state.tags;
    // An empty tag list falls back to every unit kind of the player's race.
    if (entry.size() == 0) {
      entry = collectEntriesOfKind(map.getPlayerStats(playerIndex));
    }

    int easyCount = state.getCounter(Difficulty.EASY).flagCount;
    int normalCount = state.getCounter(Difficulty.NORMAL).flagCount;
    int hardCount = state.getCounter(Difficulty.HARD).flagCount;
    entries = new SelectableListModel<>();
    ArrayList<DifficultyEntry> list = entries.items;
    list.ensureCapacity(entry.size());

    boolean humanIndex = map.humanIndex == playerIndex;
    int index = 0;

    for (UnitKind unitKind : entry) {
      // extra is 0 only when all three counts are zero; then every row becomes HARD for the human
      // player or EASY for the others, rather than None.
      Difficulty difficulty = classifyDifficulty(humanIndex, index, easyCount, normalCount,
          hardCount, easyCount == 0 && normalCount == 0 && hardCount == 0 ? 0 : -1);
      list.add(new PlaceholderItem(unitKind, difficulty));
      index++;
    }
    setModel(entries);
  }

  public void loadInitialUnitRows(int playerIndex, Mission map) {
    hasNone = false;

    PlayerState player = map.players[playerIndex];
    GameMap owner = map.getMapInfo();
    // Placements are keyed by board position; a unit whose position has no entry gets a null
    // placement, which is handed on to its editor dialog.
    Map<HexPosition, Placement> referenceInfo = owner.getTileMap(false);
    List<WarUnit> all = player.units;
    entries = new SelectableListModel<>();
    ArrayList<DifficultyEntry> list = entries.items;
    list.ensureCapacity(all.size());

    int easyCount = player.getCounter(Difficulty.EASY).unitCount;
    int normalCount = player.getCounter(Difficulty.NORMAL).unitCount;
    int hardCount = player.getCounter(Difficulty.HARD).unitCount;

    boolean humanIndex = map.humanIndex == playerIndex;
    int index = 0;

    for (WarUnit unit : all) {
      Placement tile = referenceInfo.get(unit.position);
      Difficulty difficulty = classifyDifficulty(humanIndex, index, easyCount, normalCount,
          hardCount, -1);
      list.add(new InitialUnitEntry(unit, tile, owner, difficulty));
      index++;
    }
    setModel(entries);
  }

  @Override
  public Widget obtainItemSprite(Widget sprite, int number, Object source) {
    if (sprite == null) {
      sprite = new EntryRowSprite((DifficultyEntry) source);
    } else {
      ((EntryRowSprite) sprite).setEntry((DifficultyEntry) source);
    }
    return sprite;
  }

  class DifficultyOption {

    private Difficulty difficulty;

    private String label;

    public DifficultyOption(Difficulty level, String label) {
      this.difficulty = level;
      this.label = label;
    }

    public Difficulty getDifficulty() {
      return difficulty;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  private class EntryRowSprite extends Widget {

    private Spinner difficultyChooser;

    private IconTextButton toggle;

    private WrappedTextLabel label;

    /**
     * Built once per row widget, on first use, so it keeps the hasNone setting that was in force
     * at that time even after the row is rebound.
     */
    private DifficultyOption[] options;

    /**
     * Unit to display.
     */
    private DifficultyEntry entry;


    public EntryRowSprite(DifficultyEntry row) {
      entry = row;
      policyWidth = SizeRule.FROM_ITSELF;
      widthProperty.addListener2(InitialUnitsScene.this.widthProperty);
      initControls();
      layoutRow();
    }

    private void initControls() {
      setLayout(new HorizontalStack());
      // The handler reads the entry field when clicked, so it follows later setEntry rebinds.
      toggle = uiFactory.createLoginButton(scene, new ClickListener() {
        @Override
        public void onClick(PointerInputEvent event, Widget sprite) {
          entry.openEditor();
        }
      });
      label = uiFactory.createLabel("");
      difficultyChooser = createDifficultyChooser();
    }

    private Spinner createDifficultyChooser() {
      difficultyChooser = uiFactory.createSpinner(scene);
      if (options == null) {
        options = buildDifficultyOptions(uiFactory);
      }
      difficultyChooser.setObjects(options);

      // A spinner change writes the chosen difficulty, null for None, into whichever entry the row
      // currently shows.
      difficultyChooser.getModel().addListener(
          new ModelObserver<DifficultyOption>() {
            @Override
            public void onChanged(DifficultyOption newValue) {
              entry.setDifficulty(newValue.getDifficulty());
            }
          }
      );

      return difficultyChooser;
    }

    private void layoutRow() {
      updateLabel();

      Difficulty level = entry.getDifficulty();
      // A null difficulty selects the last option and any other difficulty selects its ordinal;
      // this relies on the order from buildDifficultyOptions.
      difficultyChooser.getModel().setSelected(
          options[level == null ? Difficulty.values().length : level.ordinal()]);

      // Children are rebuilt on every bind because whether the toggle appears depends on the
      // entry.
      detachAllChildren();
      addFiller();
      if (entry.hasToggle()) {
        addChild(toggle);
        addFiller();
      }
      addChild(label);
      addFiller();
      addChild(difficultyChooser);
      addFiller();
    }

    public void updateLabel() {
      UnitKind kind = entry.getEntry();
      char icon = ChatText.codeToGlyph(kind.glyphCode);
      String name = uiFactory.getText(kind.nameId);
      label.setText(icon + " " + name);
    }

    public void setEntry(DifficultyEntry row) {
      entry = row;
      layoutRow();
    }
  }
}
