package com.pelnenix.bearing.client.socialsharing;

import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the user shares: a note, photo, check-in or entity share about an entity of the event
 * (table name and oid), with its text, photo and the social networks it also goes to.
 */
public class SharedItem {

    /**
     * The social networks chosen for a share, by service name (e.g. "twitter").
     */
    public static class SocialNetworkSelection {
        private final List<String> enabledSocialNetworks = new ArrayList<String>();

        public List<String> getEnabledSocialNetworks() {
            return enabledSocialNetworks;
        }
    }

    private String oid;
    private String entityTableName;
    private String entityOid;
    private CompassItem.ShareType shareType;
    private String message;
    private Uri imagePath;
    private Date dateTaken = new Date();
    private SocialNetworkSelection socialNetworkSelection = new SocialNetworkSelection();

    /** The hub oid of an item shared before, or null for a new one. */
    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The photo's local URI, for a photo share. */
    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    /** When the item was made; now unless set. */
    public Date getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(Date dateTaken) {
        this.dateTaken = dateTaken;
    }

    public SocialNetworkSelection getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    @Override
    public String toString() {
        return shareType + " " + entityTableName + "/" + entityOid + " oid=" + oid;
    }
}
