/*
 * Exercises contact sharing against the in-process hub. Two other attendees first send share
 * requests over the hub's HTTP API, as if from their own devices. Then the signed-in user shares
 * with a stored attendee, refreshes contacts to pull in the pending requests, accepts one and
 * ignores the other. Each step is checked both in the local Contact rows and in the hub store's
 * contact_shares records.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandlerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import hub.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job F4: sharing contacts with attendees, accepting and ignoring requests, refreshing the contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactSharingHandlerTest {

    /**
     * Posts a JSON body to the hub and parses the JSON object it returns; the \A delimiter makes
     * the Scanner read the whole response as one token. An error status makes getInputStream throw
     * IOException, which fails the test.
     */
    private static Map<String, Object> post(String path, Map<String, Object> body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppTestSupport.hub().getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return Json.parseObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Another attendee, on their own device, asks to share contacts with the contact id; the share's oid. */
    private static String shareFromAnotherDevice(String email, String password, String contactId) throws IOException {
        // Signs in as that attendee for an access token, which the share request carries in its
        // JSON body.
        Object token = post("/v3/sessions", Json.map("email", email, "password", password)).get("access_token");
        Map<String, Object> answer = post("/v3/events/evt-harbor-2026/contacts/share/" + contactId,
                Json.map("contact", Json.map("first_name", email), "access_token", token));
        // This oid is the one later used to find the local Contact row, so the share and the
        // contact share an oid.
        return (String) Json.obj(answer.get("contact")).get("oid");
    }

    private static Object hubStatus(String shareOid) {
        return AppTestSupport.hub().store().find("contact_shares", "oid", shareOid).get("status");
    }

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void contactsAreSharedRefreshedAcceptedAndIgnored() throws Exception {
        // Both requests exist at the hub before the user signs in, so only the later refresh can
        // bring them onto the device.
        String fromBen = shareFromAnotherDevice("ben@example.com", "booth42", "ct-usr-ada");
        String fromCleo = shareFromAnotherDevice("cleo@example.com", "preview!", "ct-usr-ada");
        EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        ContactSharingHandler handler = new ContactSharingHandler();

        handler.addContact("attendees", "att-harbor-maja");
        // The share is sent in the background; the test polls the hub store for a share from the
        // user to the attendee's contact id.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.hub().store().findAll("contact_shares", "from_user_oid", "usr-ada")
                .stream().anyMatch(share -> "ct-maja".equals(share.get("to_contact_id"))), 5000));
        assertTrue(handler.isAConfirmedContact("ct-maja"));
        assertNull(handler.addContact("attendees", "att-harbor-nobody")); // no such attendee stored

        SocialSharingHandlerTest.Outcome refreshed = new SocialSharingHandlerTest.Outcome();
        handler.refreshContacts(refreshed);
        // The refresh must report a null outcome before the new contacts are read.
        assertNull(refreshed.await());
        Contact ben = Contact.findFirstByOid(Contact.class, fromBen);
        assertEquals(Contact.Status.pending, ben.getStatusEnum());

        handler.acceptContactRequest(ben);
        assertTrue(AppTestSupport.waitFor(() -> "accepted".equals(hubStatus(fromBen)), 5000));
        assertTrue(handler.isAConfirmedContact(fromBen));
        // Unlike accepting, which keeps the contact as confirmed, ignoring marks the share at the
        // hub and removes the local contact altogether.
        handler.ignoreContactRequest(Contact.findFirstByOid(Contact.class, fromCleo));
        assertTrue(AppTestSupport.waitFor(() -> "ignored".equals(hubStatus(fromCleo)), 5000));
        assertNull(Contact.findFirstByOid(Contact.class, fromCleo));
    }
}
