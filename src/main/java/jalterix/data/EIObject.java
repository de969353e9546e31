package jalterix.data;

import jalterix.Device;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An object as a controller reports it: its kind as the agent names it ("ld", "bat"...), the
 * device it was read from and its plain fields. Ids are written in hex, other numbers in
 * decimal. What callers ask of an object beyond its fields, its relations and states, the
 * subclasses compute from these fields and the device's other objects.
 */
public class EIObject {
    public Device device;
    public String kind;
    public HashMap<String, String> fields = new HashMap<String, String>();
    /** Set when the controller no longer has the object. */
    public boolean deleted;

    /** Called when the fields have been (re)read. */
    public void read() {
    }

    public String str(String key) {
        String v = fields.get(key);
        return v == null ? "" : v;
    }

    /** A hex id field, 0 when absent. */
    public long id(String key) {
        // Hex: "FF" gives 255. A value that is not hex throws NumberFormatException.
        return str(key).length() == 0 ? 0 : Long.parseLong(str(key), 16);
    }

    /** A decimal field, 0 when absent. */
    public long num(String key) {
        // Decimal: "10" gives 10.
        return str(key).length() == 0 ? 0 : Long.parseLong(str(key));
    }

    /** A comma-separated field. */
    public String[] list(String key) {
        // An empty field gives an empty array, not an array holding one empty string.
        return str(key).length() == 0 ? new String[0] : str(key).split(",");
    }

    /** A comma-separated field of decimal numbers. */
    public ArrayList numbers(String key) {
        ArrayList l = new ArrayList();
        for (String n : list(key))
            l.add(Long.valueOf(n));
        return l;
    }

    /** The objects of a list of the device whose id field key names that id. */
    public ArrayList having(int listType, String key, long id) {
        ArrayList l = new ArrayList();
        for (Object o : device.dataManager.getEIObjects(listType))
            if (((EIObject) o).id(key) == id)
                l.add(o);
        return l;
    }

    public long uid() {
        return id("id");
    }

    public EIObject set(String key, Object value) {
        // Stores text: 1 becomes "1" and null becomes "null".
        fields.put(key, String.valueOf(value));
        return this;
    }

    public EIObject setId(String key, long value) {
        // Upper-case hex, as id() reads back: 255 becomes "FF".
        return set(key, Long.toHexString(value).toUpperCase());
    }
}
