package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;

/**
 * Builds the Contact record kept for an attendee the user shares contact details with. The
 * contact's oid is the attendee's contact id, the id the hub files contact shares under.
 */
public final class DTOMapper {

    private DTOMapper() {
    }

    public static Contact getContact(Attendee attendee) {
        Contact contact = new Contact();
        String contactId = attendee.getContactId();
        contact.setOid(contactId != null ? contactId : attendee.getOid());
        contact.put("ident", attendee.getIdent());
        contact.put("first_name", attendee.getFirstName());
        contact.put("last_name", attendee.getLastName());
        contact.put("suffix", attendee.getAsString("suffix"));
        contact.put("job_title", attendee.getJobTitle());
        contact.put("organization_name", attendee.getOrganizationName());
        contact.put("avatar_url", attendee.getAsString("avatar_url"));
        contact.put("is_scanned", false);
        return contact;
    }
}
