package jalterix.data;

/**
 * A physical disk; its field "ld" names the logical drive it is a member of.
 */
public class Disk extends EIObject {
}
