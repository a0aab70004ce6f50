package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Something the user shared about an entity (table compass_items): a note, a photo, a check-in or
 * a share of the entity. An item gets its oid from the hub once it has been sent there.
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject {

    private static final String TAG = CompassItem.class.getSimpleName();

    public enum ShareType {
        NOTE,
        PHOTO,
        CHECKIN,
        ENTITY
    }

    public enum AttachmentType {
        PHOTO
    }

    public enum AttachmentStatus {
        WAITING_TO_UPLOAD,
        UPLOADING,
        UPLOADED,
        UPLOADING_FAILED
    }

    /** Extra values of a one-tap connection request. */
    public enum RequestDataType {
        MESSAGE
    }

    /** The singular entity type of an entity table, as used in the online event guide's urls. */
    public enum TableNameProvider {
        ACTIVITIES("activities", "session"),
        PEOPLE("people", "speaker"),
        ORGANIZATIONS("organizations", "exhibitor"),
        LOCATIONS("locations", "location"),
        ATTENDEES("attendees", "attendee"),
        PAGES("pages", "page");

        private final String tableName;
        private final String singularForm;

        TableNameProvider(String tableName, String singularForm) {
            this.tableName = tableName;
            this.singularForm = singularForm;
        }

        public String getSingularForm() {
            return singularForm;
        }

        /** The provider of the table, or null for a table without one. */
        public static TableNameProvider providerFor(String tableName) {
            for (TableNameProvider provider : values()) {
                if (provider.tableName.equalsIgnoreCase(tableName)) {
                    return provider;
                }
            }
            return null;
        }
    }

    /** Finds the user's notes. */
    public static class NoteFactory {
        /** The note about the entity, or null. */
        public static CompassItem getNoteWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
            if (entityTableName == null || entityRecordOid == null) {
                return null;
            }
            return findFirstByCriteria(CompassItem.class,
                    "share_type = ? AND entity_table_name = ? AND entity_record_oid = ?",
                    new String[]{ShareType.NOTE.name(), entityTableName, entityRecordOid});
        }

        /** All notes, most recently updated first. */
        public static List<CompassItem> getNotes() {
            return findByCriteria(CompassItem.class, "share_type = ?", new String[]{ShareType.NOTE.name()},
                    "COALESCE(updated_at, created_at) DESC, pk DESC");
        }
    }

    public CompassItem() {
        super();
    }

    public CompassItem(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CompassItem> CREATOR = new Parcelable.Creator<CompassItem>() {
        @Override
        public CompassItem createFromParcel(Parcel in) {
            return new CompassItem(in);
        }

        @Override
        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("share_type", String.class);
        toReturn.put("message", String.class);
        toReturn.put("social_networks", String.class);
        toReturn.put("attachment_path", String.class);
        toReturn.put("attachment_status", String.class);
        toReturn.put("attachment_type", String.class);
        return toReturn;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    /** The name of the ShareType. */
    public String getShareType() {
        return getAsString("share_type");
    }

    public void setShareType(ShareType shareType) {
        put("share_type", shareType == null ? null : shareType.name());
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    /** The networks the item is also shared on (stored as a JSON array). */
    public List<String> getSocialNetworks() {
        List<String> networks = new ArrayList<String>();
        String json = getAsString("social_networks");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    networks.add(array.getString(i));
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "getSocialNetworks", "bad social networks: " + json);
            }
        }
        return networks;
    }

    public void setSocialNetworks(List<String> socialNetworks) {
        put("social_networks", socialNetworks == null ? null : new JSONArray(socialNetworks).toString());
    }

    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    public void setAttachmentPath(String attachmentPath) {
        put("attachment_path", attachmentPath);
    }

    public void setAttachmentType(AttachmentType attachmentType) {
        put("attachment_type", attachmentType == null ? null : attachmentType.name());
    }

    public void setAttachmentStatus(AttachmentStatus attachmentStatus) {
        put("attachment_status", attachmentStatus == null ? null : attachmentStatus.name());
    }

    /** Items are the same row: equal oids, or, without oids, equal primary keys. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompassItem)) {
            return false;
        }
        CompassItem other = (CompassItem) o;
        if (getOid() != null || other.getOid() != null) {
            return getOid() != null && getOid().equals(other.getOid());
        }
        return getPk() != null && getPk().equals(other.getPk());
    }

    @Override
    public int hashCode() {
        return getOid() != null ? getOid().hashCode() : (getPk() != null ? getPk().hashCode() : 0);
    }

    /** When the item last changed; its creation time when it was never updated. */
    @Override
    public Date getUpdatedAt() {
        Date updatedAt = super.getUpdatedAt();
        return updatedAt != null ? updatedAt : getCreatedAt();
    }

    /**
     * Gives the stored item the oid the hub assigned to it (the row is found by its primary key)
     * and saves the item.
     */
    public void updateWithNewOid(String newOid) {
        if (TextUtils.isEmpty(newOid)) {
            return;
        }
        Long pk = getPk();
        if (pk != null && TextUtils.isEmpty(getOid())) {
            ContentValues oidValue = new ContentValues();
            oidValue.put("oid", newOid);
            StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT,
                    getTableName(), oidValue, "pk = ?", new String[]{String.valueOf(pk)});
        }
        setOid(newOid);
        save();
    }
}
