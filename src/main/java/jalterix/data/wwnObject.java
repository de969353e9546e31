package jalterix.data;

/**
 * A Fibre Channel host: its id is its entry index, "host" its WWN as the host LUN maps name it.
 */
public class wwnObject extends HostEntry {
    public String getHostId() {
        // The WWN as text, e.g. "2100001B32901234".
        return str("host");
    }
}
