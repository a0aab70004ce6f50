/* Part of the hub stand-in (stands in for the hub's survey respondent tokens, which the survey
   server takes): a signed-in user keeps one respondent token per event; without a sign-in each
   request gets a new anonymous respondent's token. */
package hub;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;

final class SurveyArea extends Area {

    SurveyArea(HubServer hub) {
        super(hub);
    }

    @Override
    void register() {
        hub.route("GET", "/v3/events/([^/]+)/survey_respondent_access_token", this::token);
    }

    /** GET /v3/events/{event}/survey_respondent_access_token[?access_token=..]: {"respondent_access_token", "is_anonymous"}. */
    private void token(Request request, Matcher path) throws IOException {
        String eventOid = path.group(1);
        if (eventOr404(request, eventOid) == null) return;
        Map<String, Object> user = signedInUser(request);
        synchronized (store) {
            Map<String, Object> held = null;
            if (user != null) {
                for (Map<String, Object> t : store.findAll("respondent_tokens", "user_oid", user.get("oid"))) {
                    if (eventOid.equals(t.get("event_oid"))) held = t;
                }
            }
            if (held == null) {
                held = Json.map("event_oid", eventOid, "user_oid", user != null ? user.get("oid") : null,
                        "respondent_access_token", store.issueToken("respondent", user != null ? Json.str(user.get("oid")) : null));
                store.add("respondent_tokens", held);
            }
            request.json(200, Json.map("respondent_access_token", held.get("respondent_access_token"),
                    "is_anonymous", user == null));
        }
    }
}
