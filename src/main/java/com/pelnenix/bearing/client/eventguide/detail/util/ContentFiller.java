package com.pelnenix.bearing.client.eventguide.detail.util;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Adds contact-style title/subtitle rows to a container. The stored context is used both to
 * inflate rows and to route taps on links.
 */
public class ContentFiller {

    private Context context;

    public ContentFiller(Context context) {
        this.context = context;
    }

    /**
     * Adds one contact element per map entry to the parent view, with the key as title and the value as subtitle.
     * Divider bars are placed between entries, and before the first one if addDividerBar is true.
     *
     * @return whether a divider is needed before any following content
     */
    public boolean populateKeyValueSection(LinkedHashMap<String,String> map, ViewGroup parentView, final int patternMask, boolean addDividerBar) {
        // An empty or null map adds no rows, so the divider flag is passed back unchanged for
        // whatever section comes next.
        if(map == null || map.isEmpty()) {
            return addDividerBar;
        }
        Set<String> keys = map.keySet();
        // Rows appear in the map's insertion order, because a LinkedHashMap iterates in the order
        // its entries were put.
        for (String key : keys) {
            // If there's already content before this section, add a divider.
            if(addDividerBar) {
                LayoutInflater.from(context).inflate(R.layout.element_detail_divider_bar, parentView);
            }
            // Inflating with a root attaches the divider at once, so each divider lands directly
            // above the row added here.
            addContactInfo(parentView, key, map.get(key), patternMask);

            // We have added a new section to the view, so we're setting this to true
            addDividerBar = true;
        }
        // After at least one row this is always true.
        return addDividerBar;
    }

    /**
     * Helper method to add a contact info section (eg Phone, Fax, etc) to the passed-in view.
     *
     * @param addTo       the view the contact element is added to
     * @param leftString  the title of the element
     * @param rightString the subtitle of the element
     * @param linkPattern Linkify mask applied to the subtitle; negative values disable Linkify
     */
    public void addContactInfo(ViewGroup addTo, final String leftString, final String rightString, final int linkPattern) {

        //
        // Create the contact element view
        //
        ViewGroup contactDetailsView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_contact_element, addTo, false);
        TextView contactDetailsTitleView = (TextView) contactDetailsView.findViewById(R.id.list_item_title);
        TextView contactDetailsSubtitleView = (TextView) contactDetailsView.findViewById(R.id.list_item_subtitle);

        //
        // Set title/subtitle strings (eg "Phone" and the number)
        //
        contactDetailsTitleView.setText(leftString);
        contactDetailsSubtitleView.setText(rightString);

        //
        // Add links if any
        //
        if (linkPattern >= 0) {
            // SafeLinkMovementMethod supports scrolling/focusing on the TextView by finger.
            contactDetailsSubtitleView.setMovementMethod(new SafeLinkMovementMethod());

            // The mask is a Linkify bit set, for example Linkify.PHONE_NUMBERS. Callers pass -1 to
            // skip linking.
            Linkify.addLinks(contactDetailsSubtitleView, linkPattern);
        }

        // This runs after Linkify, so any link spans it just created are already present when
        // underlines are stripped.
        TextViewUtility.stripUnderlines(contactDetailsSubtitleView);

        // Handle any additional links (eg mail).
        TextViewUtility.setNavigatorForLinks(contactDetailsSubtitleView, context, TrackedParameterContext.ACTION_CONTEXT_DETAIL);

        //
        // Add the element to the container
        //
        addTo.addView(contactDetailsView);
    }
}
