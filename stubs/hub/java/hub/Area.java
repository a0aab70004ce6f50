/* Part of the hub stand-in (stands in for the app's server, "hub"): base of the per-area endpoint
   handlers; gives them the server, its store and a few shared checks. */
package hub;

import java.io.IOException;
import java.util.Map;

abstract class Area {

    protected final HubServer hub;
    protected final Store store;

    Area(HubServer hub) {
        this.hub = hub;
        this.store = hub.store();
    }

    /** Adds this area's endpoints to the server. */
    abstract void register();

    /** The signed-in user the request's access token belongs to, or null. */
    protected Map<String, Object> signedInUser(Request request) {
        String userOid = store.tokenOwner("user", request.accessToken());
        return userOid != null ? store.getUser(userOid) : null;
    }

    /** As signedInUser, also taking the token from an access_token field of the body. */
    protected Map<String, Object> signedInUser(Request request, Map<String, Object> fields) {
        Map<String, Object> user = signedInUser(request);
        if (user == null && fields != null) {
            String userOid = store.tokenOwner("user", Json.str(fields.get("access_token")));
            user = userOid != null ? store.getUser(userOid) : null;
        }
        return user;
    }

    /** The event document, or answers 404 and returns null. */
    protected Map<String, Object> eventOr404(Request request, String eventOid) throws IOException {
        Map<String, Object> event = store.getEvent(eventOid);
        if (event == null) {
            request.error(404, "not_found", "No event " + eventOid);
        }
        return event;
    }

    /** Answers 401 for a missing or unknown token and returns null. */
    protected Map<String, Object> userOr401(Request request) throws IOException {
        Map<String, Object> user = signedInUser(request);
        if (user == null) {
            request.error(401, "unauthorized", "Access token is missing or not valid.");
        }
        return user;
    }
}
