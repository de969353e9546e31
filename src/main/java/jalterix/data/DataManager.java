package jalterix.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The objects a Device has read, in lists by type number: 10 channels, 12 logical drives, 13
 * logical volumes, 20 snapshot containers and pools, 22 snapshot sets, 23 snapshot images and
 * virtual volumes, 30 iSCSI IQNs, 31 volume sets, 32 volume pairs, 33 pools, 35 virtual volumes,
 * 41 remote media extents, 42 media extent ids, WWN the host WWNs.
 */
public class DataManager {
    /**
     * 36 is the WWN list, so other list numbers must differ from it.
     */
    public static final int WWN = 36;

    HashMap<Integer, ArrayList> m_lists = new HashMap<Integer, ArrayList>();

    public ArrayList getEIObjects(int listType) {
        // An unknown type gets an empty list stored, so anything a caller adds to it goes into the
        // cache.
        if (!m_lists.containsKey(listType))
            m_lists.put(listType, new ArrayList());
        return m_lists.get(listType);
    }

    public void setEIObjects(int listType, ArrayList objects) {
        // Replaces the list object, so a reference to the old list no longer sees changes.
        m_lists.put(listType, objects);
    }

    /**
     * Marks the objects of that kind and id deleted. They stay in their lists, whose positions
     * hold until the lists are read again.
     */
    public void markDeleted(String kind, long id) {
        // Searches every list, so an object held by two lists, such as 20 and 33, is marked
        // wherever it appears.
        for (ArrayList l : m_lists.values())
            for (Object o : l)
                if (((EIObject) o).kind.equals(kind) && ((EIObject) o).uid() == id)
                    ((EIObject) o).deleted = true;
    }
}
