/*
 * Lists distribution kinds, each carrying a fixed lowercase string that getDistType returns.
 */
package app.loyalty.model;

public enum DistType {

    PASSPORT("passport"),
    CHECK_IN("checkin"),
    NEAR_BY_STORE("nearbystore"),
    MAP("map");

    public String distType;

    DistType(String distType) {
        this.distType = distType;
    }

    public String getDistType() {
        return distType;
    }
}
