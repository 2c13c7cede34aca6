package app.ui3;

import java.util.ArrayList;
import java.util.List;

public class CountryList extends Country {
    public final List<Country> countries = new ArrayList<Country>();

    /**
     * Code -1 with empty names. The contents are held in countries, and toString prints only that
     * list.
     */
    public CountryList() {
        super(-1, "", "", null);
    }

    public String toString() {
        return countries.toString();
    }
}
