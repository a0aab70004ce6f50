package com.pelnenix.bearing.client.eventguide.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;

import java.util.LinkedHashMap;

/**
 * The CustomFieldsLayout serves the purpose of showing a set of custom fields if any.
 *
 * Caller class should instantiate this class, and then call the {@link CustomFieldsLayout#setCustomFields}
 * method to populate it with content.
 *
 */

public class CustomFieldsLayout extends LinearLayout {

    public CustomFieldsLayout(Context context) {
        super(context);
    }

    public CustomFieldsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Populates the empty LinearLayout with custom fields content. It will create the proper views and add them to this view.
     * If some view instance was already part of this view, it will be removed.
     */
    public void setCustomFields(LinkedHashMap<String, String> fields) {
        ContentFiller contentFiller = new ContentFiller(getContext());

        // If no fields, there's nothing to present
        if(fields.size() == 0) {
            this.setVisibility(GONE);
            return;
        }

        this.setVisibility(VISIBLE);

        // Clearing first makes repeated calls replace the rows rather than append to them.
        this.removeAllViews();

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        ViewGroup contactSectionViewGroup = (ViewGroup)layoutInflater.inflate(R.layout.element_detail_contact_area_section, this, false);

        // -1 turns Linkify off for the values. false means no divider goes above the first row.
        contentFiller.populateKeyValueSection(fields, contactSectionViewGroup,
                -1, false);

        // The section is attached only after it is filled, because it was inflated with
        // attachToRoot false.
        this.addView(contactSectionViewGroup);
    }

}
