/*
 * Represents a three-part major.minor.micro version, parsed strictly or leniently from strings or
 * from a packed XXYYZZ integer. Ordering comes from isLessThan and isGreaterThan, which compare
 * major, then minor, then micro. compare and compareTo return 0 for equal versions and otherwise
 * ask isLessThan. equals and hashCode use the same three fields, so equal versions hash alike.
 */
package app.diagnostics;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparator<Version>, Comparable<Version> {

    /**
     * CrashReporter uses ZERO to mean that no version was given.
     */
    public final static Version ZERO = new Version(0, 0, 0);
    public final static Version V1_9_62 = new Version(1, 9, 62);
    public final static Version V1_9_63 = new Version(1, 9, 63);
    public final static Version V1_9_75 = new Version(1, 9, 75);
    public final static Version V1_9_90 = new Version(1, 9, 90);
    public final static Version V1_9_96 = new Version(1, 9, 96);
    public final static Version V1_9_98 = new Version(1, 9, 98);
    public final static Version V1_17_7 = new Version(1, 17, 7);
    public final static Version V1_21_1 = new Version(1, 21, 1);
    public final static Version V1_20_4 = new Version(1, 20, 4);
    public final static Version V1_22_1 = new Version(1, 22, 1);
    public final static Version V1_0_0 = new Version(1, 0, 0);
    public final static Version V4_0_0 = new Version(4, 0, 0);

    public final static Pattern TWO_PART_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)");
    public final static Pattern THREE_PART_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
    public final static Pattern THREE_PART_PREFIX_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+).*"); // ignores anything after the third number
    public final static Pattern NON_VERSION_CHARS = Pattern.compile("[^0-9.]"); // anything not a digit or a dot

    private int major;
    private int minor;
    private int micro;

    public Version(int major, int minor, int micro) {
        // Each part is cast to short first, so only values from -32768 to 32767 are kept
        // unchanged.
        this.major = (short) major;
        this.minor = (short) minor;
        this.micro = (short) micro;
    }

    public Version(String version) throws Exception {
        Matcher matcher = THREE_PART_PATTERN.matcher(version);
        // This uses find rather than matches, so text around the first three dotted numbers is
        // ignored: "v1.2.3-rc" gives 1.2.3.
        boolean found = matcher.find();

        if (!found) {
            throw new Exception("Invalid Pattern: " + version);
        }
        try {
            this.major = Integer.parseInt(matcher.group(1));
            this.minor = Integer.parseInt(matcher.group(2));
            this.micro = Integer.parseInt(matcher.group(3));
        } catch (NumberFormatException e) {
            // A group too long for an int ends up here, wrapped in a checked Exception.
            throw new Exception(e);
        }
    }

    /**
     * XXYYZZ Version, ex: 10000 => 1.0.0
     */
    public static Version fromCode(int version) {
        // 10203 gives 1, 2 and 3; this inverts toCode only while minor and micro stay between 0
        // and 99.
        return new Version(version / 10000, (version / 100) % 100, version % 100);
    }

    public static Version parse(String version) throws Exception {
        return new Version(version);
    }

    public static Version parseLenient(String version) throws Exception {
        Matcher matcher;

        // trim anything that's not a digit or a dot
        version = NON_VERSION_CHARS.matcher(version).replaceAll("");

        // After stripping, "v2.1-beta" is "2.1", which fails here and becomes 2.1.0 below.
        // Stripping also joins text around dots, so "1.2a.3" is read as 1.2.3.
        matcher = THREE_PART_PATTERN.matcher(version);
        if (matcher.matches()) {
            // ok, it's a three-part
            return Version.parse(version);
        }

        matcher = TWO_PART_PATTERN.matcher(version);
        if (matcher.matches()) {
            // ok, it's a two-part, auto-add .0
            return Version.parse(version + ".0");
        }

        matcher = THREE_PART_PREFIX_PATTERN.matcher(version);
        if (matcher.matches()) {
            // more than three parts, e.g. "1.2.3.4": keep the first three
            version = matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3);
            return Version.parse(version);
        }

        // last chance, try parsing as a simple integer e.g.: "26" ==> "26.0.0"
        try {
            // Input that stripped to nothing or to misplaced dots, such as "1..2", fails here too
            // and reaches the exception below.
            return new Version(Integer.parseInt(version), 0, 0);
        } catch (NumberFormatException ignore) {
        }

        throw new Exception("Incorrect format for version:'" + version + "', 2 separators '.' are required");
    }

    public boolean isBelow(Version version) {
        return this.isLessThan(version);
    }

    @Override
    public int compare(Version first, Version second) {
        // Equality is checked first, so equal versions give 0; all others give -1 or 1 from
        // isLessThan.
        if (first.equals(second)) {
            return 0;
        }

        return first.isLessThan(second) ? -1 : 1;
    }

    @Override
    public int compareTo(Version version) {
        // The instance acts as its own Comparator here, comparing this against the argument.
        return this.compare(this, version);
    }

    public int getMajor() {
        return major;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Version) {
            Version other = (Version) obj;

            // Micro is compared before minor, which does not change the result, since all three
            // must match.
            if (this.major != other.major) {
                return false;
            } else if (this.micro != other.micro) {
                return false;
            }
            return this.minor == other.minor;
        } else {
            return false;
        }
    }

    public boolean isGreaterThan(Version version) {

        // scenarios, is this version greater than other:
        // this: 2.0.0 o: 1.5.12 => true
        // this: 2.0.0 o: 2.0.1 =>  false
        // this: 2.0.0 o: 1.5.3 =>  true
        // this: 2.0.0 o: 3.0.0 =>  false
        // this: 2.0.0 o: 2.2.0 =>  false
        // this: 2.0.0 o: 2.0.0 =>  false

        int major = this.major;
        int minor = this.minor;
        int micro = this.micro;

        int omajor = version.major;
        int ominor = version.minor;
        int omicro = version.micro;

        // Minor decides before micro, so 1.10.0 against 1.9.99 is true.
        return (major > omajor) ||
                (major == omajor && minor > ominor) ||
                (major == omajor && minor == ominor && micro > omicro);
    }

    public boolean isGreaterThanOrEqual(Version version) {
        return this.isGreaterThan(version) || this.equals(version);
    }

    public boolean isLessThan(Version version) {

        // scenarios, is this version lower than other:
        // this: 2.0.0 o: 1.5.12 => false
        // this: 2.0.0 o: 2.0.1 =>  true
        // this: 2.0.0 o: 1.5.3 =>  false
        // this: 2.0.0 o: 3.0.0 =>  true
        // this: 2.0.0 o: 2.2.0 =>  true
        // this: 2.0.0 o: 2.0.0 =>  false

        int major = this.major;
        int minor = this.minor;
        int micro = this.micro;

        int omajor = version.major;
        int ominor = version.minor;
        int omicro = version.micro;

        // This mirrors isGreaterThan with the comparisons reversed, so for unequal versions
        // exactly one of the two is true.
        return (major < omajor) ||
                (major == omajor && minor < ominor) ||
                (major == omajor && minor == ominor && micro < omicro);
    }

    @Override
    public int hashCode() {
        // For 1.2.3: start at 1, then 29 + 2 = 31, then 31 * 29 + 3 = 902.
        int result = major;
        result = 29 * result + minor;
        result = 29 * result + micro;
        return result;
    }

    /**
     * XXYYZZ
     */
    public int toCode() {
        // 1.2.3 packs to 10203. A minor or micro of 100 or more spills into the next field, so
        // 1.100.0 and 2.0.0 both give 20000.
        return major * 10000 + minor * 100 + micro;
    }

    @Override
    public String toString() {
        return "" + major + "." + minor + "." + micro;
    }
}
