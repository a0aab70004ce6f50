/* Stand-in for the device's Bluetooth LE beacon scanner (no Bluetooth radio here): the beacons in
 * range are those the system property "beacons.inRange" names, comma-separated "uuid:major:minor"
 * ids (e.g. -Dbeacons.inRange=6F1C2A10-8B7D-4E55-9C3A-2B1D0E4F5A60:3:1); none when it is unset. */
package bluetooth;

import java.util.HashSet;
import java.util.Set;

public final class BeaconScanner {

    private BeaconScanner() {
    }

    /** The ids ("uuid:major:minor") of the beacons in range now. */
    public static Set<String> beaconsInRange() {
        Set<String> ids = new HashSet<>();
        for (String id : System.getProperty("beacons.inRange", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
