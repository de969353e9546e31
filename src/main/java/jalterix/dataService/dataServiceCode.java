package jalterix.dataService;

import java.util.ArrayList;

public class dataServiceCode {
    /** Names of the attributes of virtual objects, which their records hold as fields. */
    public static String[] virtualObjAttribute = { "name", "VVForCreateSAS", "SrcBASForVV", "minSize", "BASPool", "preallocate", "VVPool" };

    /** A value for a storage tier, a priority or a ratio; entries of the same tier are equal. */
    public static class TierValueEntry {
        int m_tier;
        int m_value;

        public TierValueEntry(int tier, int value) {
            m_tier = tier;
            m_value = value;
        }

        public int getTier() {
            return m_tier;
        }

        public int getValue() {
            return m_value;
        }

        @Override
        public boolean equals(Object o) {
            // Equality ignores the value, so contains and remove match on the tier alone: 2:10
            // equals 2:90.
            return o instanceof TierValueEntry && ((TierValueEntry) o).m_tier == m_tier;
        }

        @Override
        public int hashCode() {
            // Hashes on the tier alone, to agree with equals.
            return m_tier;
        }

        @Override
        public String toString() {
            return m_tier + ":" + m_value;
        }
    }

    /** A field "tier:value,tier:value" as a list. */
    static ArrayList<TierValueEntry> tiers(String field) {
        ArrayList<TierValueEntry> l = new ArrayList<TierValueEntry>();
        for (String entry : field.split(","))
            if (entry.length() > 0)
                l.add(new TierValueEntry(Integer.parseInt(entry.split(":")[0]), Integer.parseInt(entry.split(":")[1])));
        return l;
    }

    static String tiers(ArrayList<TierValueEntry> l) {
        String field = l.toString();
        // toString gives "[1:50, 2:30]"; dropping the brackets and spaces gives "1:50,2:30", which
        // tiers parses back. An empty list gives "".
        return field.substring(1, field.length() - 1).replace(" ", "");
    }
}
