package jalterix.dataService;

import jalterix.data.EIObject;

/**
 * A media extent of the pool "sas": the partition "part" of the logical drive "ld", which is on
 * this controller or on another.
 */
public class SASMediaExtent extends EIObject {
    public int getLdLvId() {
        // The "ld" id narrowed to int; the partition stays in "part".
        return (int) id("ld");
    }
}
