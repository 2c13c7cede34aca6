/*
 * Builds country groups from a JSON asset. The top-level "ORDER" array names the groups in order,
 * and each name maps to an array of tokens. A token is a marker that sets a group flag or pack
 * rule, a '#' entry that is skipped, a single code, or an inclusive code range. Each finished
 * group is appended to groups, and every country in it is mapped back to it in countryToGroup.
 * countriesWithFlag then reads groups to collect the countries of one pack.
 */
package app.ui3;

import app.asset.AssetLoader;
import app.json.JsonParser;
import app.json.JsonException;
import app.shop2.ItemType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import json.JsonArray;
import json.JsonObject;

public class CountryIndex {
    /**
     * Compares names ignoring case, so "chad" and "Chad" sort together.
     */
    public static final Comparator<Country> BY_NAME = new Comparator<Country>() {
        @Override
        public int compare(Country o1, Country o2) {
            return o1.name.compareToIgnoreCase(o2.name);
        }
    };

    /**
     * A country listed in more than one group ends up mapped to the group parsed last.
     */
    public Map<Country, CountryGroup> countryToGroup = new HashMap<>();
    public List<CountryGroup> groups;

    /**
     * A JsonException is printed and rethrown unchecked, so a malformed asset stops the caller.
     */
    public static CountryIndex load() {
        try {
            String jsonText = new String(AssetLoader.readBytes("country/country_code_by_continent.json"));
            return new CountryIndex(jsonText);
        } catch (JsonException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public CountryIndex(String jsonText) throws JsonException {
        List<Country> countries = new ArrayList<>(Country.getCountries());
        groups = new ArrayList<>();
        JsonObject jsonObject = (JsonObject) new JsonParser().parseText(jsonText);
        JsonArray order = (JsonArray) jsonObject.get("ORDER");
        for (Object key : order) {
            JsonArray page = (JsonArray) jsonObject.get(key);
            CountryGroup group = new CountryGroup(key.toString());
            for (Object countryObj : page) {
                String countryStr = countryObj.toString();
                // Markers are tested before the '-' range branch because "(NON-SELECTABLE)" and
                // "(BUILT-IN)" both contain a hyphen and would otherwise be split as a range.
                if (countryStr.equals("(SORTED)")) {
                    group.checked = true;
                } else if (countryStr.startsWith("#")) {
                    // skip
                } else if (countryStr.equals("(NON-SELECTABLE)")) {
                    group.locked = true;
                } else if (countryStr.equals("(BUILT-IN)")) {
                    group.unlocked = true;
                } else if (countryStr.equals("(PACK_ZODIAC)")) {
                    group.accessRule = ItemType.FLAG_PACK_ZODIAC;
                } else if (countryStr.equals("(PACK_VARIOUS)")) {
                    group.accessRule = ItemType.FLAG_PACK_VARIOUS;
                } else if (countryStr.equals("(PACK_HERALDIC)")) {
                    group.accessRule = ItemType.FLAG_PACK_HERALDIC;
                } else if (countryStr.equals("(PACK_US)")) {
                    group.accessRule = ItemType.FLAG_PACK_US;
                } else if (countryStr.indexOf('-') != -1) {
                    String[] parts = countryStr.split("-");
                    int code = Country.isoToCode(parts[0]);
                    int last = Country.isoToCode(parts[1]);
                    while (code <= last) {
                        addCountry(group, code++);
                    }
                } else if (countryStr.length() <= 2) {
                    addCountry(group, Country.isoToCode(countryStr));
                } else {
                    throw new RuntimeException("Invalid country code:" + countryStr);
                }
            }
            // Sorting runs after every token is read, so "(SORTED)" can appear anywhere in the
            // group's list.
            if (group.checked) {
                Collections.sort(group.children, BY_NAME);
            }
            for (Country child : group.children) {
                countryToGroup.put(child, group);
            }
            countries.removeAll(group.children);
            groups.add(group);
        }
    }

    public void addCountry(CountryGroup group, int code) {
        // An unknown code is reported and skipped, so a group can end up with fewer countries than
        // its tokens name.
        Country country = Country.getByCodeOrDefault(code, null);
        if (country != null) {
            group.children.add(country);
        } else {
            String iso = Country.codeToIso(code);
            System.out.println(iso + " for pack:" + group.name + " not found ");
        }
    }

    /**
     * Returns the countries of every group whose pack rule is exactly this item type, in group
     * order and then in member order.
     */
    public List<Country> countriesWithFlag(ItemType itemType) {
        List<Country> list = new ArrayList<Country>();
        for (CountryGroup group : groups) {
            if (group.accessRule == itemType) {
                list.addAll(group.children);
            }
        }
        return list;
    }
}
