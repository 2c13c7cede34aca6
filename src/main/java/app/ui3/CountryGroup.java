/*
 * A named group of countries with its own boolean flags and an optional access rule. It carries
 * code -1, an empty ISO code and no flag, and isGroup tells it apart from a plain Country.
 */
package app.ui3;

import java.util.ArrayList;
import java.util.List;

import app.shop2.ItemType;
import calnenix.CalneNixCanvas;

public class CountryGroup extends Country {
    public final List<Country> children;
    public boolean locked;
    public boolean unlocked;
    public boolean expanded;
    public boolean checked;
    public ItemType accessRule;

    public CountryGroup(String name) {
        super(-1, name, "", null);
        this.children = new ArrayList<>();
    }

    public final boolean isGroup() {
        return true;
    }

    public String toString() {
        return this.name;
    }

    public boolean isAccessible() {
        // An unlocked group is always accessible; otherwise the access rule must exist and be
        // available to the logged-in player.
        if (this.unlocked) {
            return true;
        }

        CalneNixCanvas canvas = UiFactory.getCanvas();
        return this.accessRule != null && this.accessRule.isAvailableTo(canvas.loggedPlayer);
    }
}
