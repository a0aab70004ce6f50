package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the gallery screens. The photos are those passed in "allPhotos" (and "userPhotos"),
 * directly or in the Navigator's "com.pelnenix.extraData" bundle,
 * otherwise the photos of the entity named by "tableName" and "oid", otherwise every photo of the
 * event.
 */
public abstract class BaseGalleryFragment extends Fragment {

    private List<Asset> detailImages;

    protected String getTableName() {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    protected String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /**
     * The arguments holding the passed photos: photos handed to Navigator.openUrl arrive nested
     * under its extra-data key.
     */
    protected Bundle getPhotoArguments() {
        Bundle args = getArguments();
        return args != null && args.getBundle("com.pelnenix.extraData") != null ? args.getBundle("com.pelnenix.extraData") : args;
    }

    protected List<Asset> getDetailImages() {
        if (detailImages == null) {
            detailImages = new ArrayList<Asset>();
            Bundle args = getPhotoArguments();
            ArrayList<Asset> passed = args != null ? args.<Asset>getParcelableArrayList("allPhotos") : null;
            if (passed != null && !passed.isEmpty()) {
                detailImages.addAll(passed);
                ArrayList<Asset> userPhotos = args.getParcelableArrayList("userPhotos");
                if (userPhotos != null) {
                    detailImages.addAll(userPhotos);
                }
            } else if (args != null && args.getParcelable("currentPhoto") instanceof Asset) {
                detailImages.add((Asset) args.getParcelable("currentPhoto"));
            } else if (getTableName() != null && getOid() != null) {
                detailImages.addAll(Asset.findForEntity(getTableName(), getOid(), true));
            } else {
                detailImages.addAll(SyncObject.findByCriteria(Asset.class, "asset_type LIKE 'IMAGE%'", null, "sort_order, created_at"));
            }
        }
        return detailImages;
    }
}
