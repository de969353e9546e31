package jalterix.dataService;

import jalterix.dataService.dataServiceCode.TierValueEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The data service's tier settings, read from dataservice.properties: the local priority of the
 * tiers, and the maximum and optimal ratios, which setOptTierRatioList replaces. Each getter
 * returns a copy.
 */
public class DataServiceDatabase {
    /**
     * This class replaces these lists whole and never changes them in place, so copies already
     * handed out keep their contents.
     */
    static ArrayList<TierValueEntry> s_localPriority, s_maxRatio, s_optRatio;

    static {
        Properties settings = new Properties();
        try {
            // A failure here aborts class initialisation, and later use of the class fails. A
            // missing resource gives a null stream, which load rejects with NullPointerException
            // instead of IOException.
            settings.load(DataServiceDatabase.class.getResourceAsStream("/dataservice.properties"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Each key must be present: tiers splits the value, so a missing key throws
        // NullPointerException.
        s_localPriority = dataServiceCode.tiers(settings.getProperty("localPriority"));
        s_maxRatio = dataServiceCode.tiers(settings.getProperty("maxRatio"));
        s_optRatio = dataServiceCode.tiers(settings.getProperty("optRatio"));
    }

    public static ArrayList<TierValueEntry> getMaxTierRatioList(boolean b) {
        return new ArrayList<TierValueEntry>(s_maxRatio);
    }

    public static ArrayList<TierValueEntry> getOptTierRatioList() {
        return new ArrayList<TierValueEntry>(s_optRatio);
    }

    public static void setOptTierRatioList(ArrayList<TierValueEntry> optimal, ArrayList<TierValueEntry> maxOccupied) {
        // Both lists are copied, so later changes by the caller do not reach the settings.
        s_optRatio = new ArrayList<TierValueEntry>(optimal);
        s_maxRatio = new ArrayList<TierValueEntry>(maxOccupied);
    }

    public static ArrayList<TierValueEntry> getTierLocalPriority(boolean b) {
        return new ArrayList<TierValueEntry>(s_localPriority);
    }

    /** The local priority with its values in reverse order, each tier in its place. */
    public static ArrayList<TierValueEntry> getReverseTierLocalPriority() {
        ArrayList<TierValueEntry> reverse = new ArrayList<TierValueEntry>();
        for (int j = 0; j < s_localPriority.size(); j++)
            reverse.add(new TierValueEntry(s_localPriority.get(j).getTier(), s_localPriority.get(s_localPriority.size() - 1 - j).getValue()));
        return reverse;
    }

    /** The entries of ori whose tier now has no entry for. */
    public static ArrayList<TierValueEntry> getOriEntryNotInNewList(ArrayList<TierValueEntry> ori, ArrayList<TierValueEntry> now) {
        ArrayList<TierValueEntry> missing = new ArrayList<TierValueEntry>();
        for (TierValueEntry entry : ori)
            if (!now.contains(entry))
                missing.add(entry);
        return missing;
    }
}
