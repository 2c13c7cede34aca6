/*
 * Selectable list model of a team's members, copied in array order when constructed; addUnit
 * appends further members.
 */
package roster;

import app.battle.Team;
import app.widget.SelectableListModel;

public class UnitList extends SelectableListModel<Team.Member> {
  public final Team player;

  public UnitList(Team player) {
    this.player = player;
    for (int i = 0; i < player.members.length; i++) {
      addUnit(player.members[i]);
    }
  }

  public void addUnit(Team.Member unit) {
    items.add(unit);
  }
}
