/*
 * Binds Scan objects to lead-scan rows, showing the person's name and organization when any is
 * known, or the raw scanned code when none is, plus an uploaded or pending status icon and help
 * text.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.model.Scan;

class ScansAdapter extends ArrayAdapter<Scan> {

	public ScansAdapter(Context context) {
		// The layout id passed here is unused for binding because getView inflates its own rows.
		super(context, R.layout.list_item_lead_scan);
	}
	
	@Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Rows are reused, so a row is inflated only when none is handed in.
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_lead_scan, parent, false);
        }

        ImageView uploadStatus = (ImageView)rowView.findViewById(R.id.list_item_lead_status_image);
        TextView rawCode = (TextView) rowView.findViewById(R.id.raw_code);
        TextView helpText = (TextView) rowView.findViewById(R.id.scan_status_help_text);
        TextView firstLastName = (TextView) rowView.findViewById(R.id.lead_first_last_name);
        TextView organizationName = (TextView) rowView.findViewById(R.id.lead_organization_name);

        Scan scan = getItem(position);

        // if the first name, last name and org name are unknown then show the raw code
        if (scan.getFirstName() == null && scan.getLastName() == null && scan.getOrganizationName() == null) {
            rawCode.setText(scan.getRawCode());
            rawCode.setVisibility(View.VISIBLE);
            firstLastName.setVisibility(View.GONE);
            organizationName.setVisibility(View.GONE);
        } else {
            // first-last name
            String displayFirstLastName = "";
            // Names are joined with one space only when both are present: "Ana" and "Lee" give
            // "Ana Lee", while a null first name gives just "Lee".
            if (scan.getFirstName() != null) {
                displayFirstLastName = scan.getFirstName();
            }
            if (scan.getLastName() != null) {
                if (!displayFirstLastName.equals("")) {
                    displayFirstLastName = displayFirstLastName + " ";
                }
                displayFirstLastName = displayFirstLastName + scan.getLastName();
            }

            // Every view's visibility is set on every branch so a reused row never keeps text or
            // visibility from an earlier scan.
            if (!displayFirstLastName.equals("")) {
                firstLastName.setText(displayFirstLastName);
                firstLastName.setVisibility(View.VISIBLE);
            } else {
                firstLastName.setVisibility(View.GONE);
            }

            // organization name
            if (scan.getOrganizationName() != null) {
                organizationName.setText(scan.getOrganizationName());
                organizationName.setVisibility(View.VISIBLE);
            } else {
                organizationName.setVisibility(View.GONE);
            }

            rawCode.setVisibility(View.GONE);
        }

        // Both the icon and help text are set in either case, again because rows are recycled.
        if (scan.isUploaded()) {
            uploadStatus.setImageResource(com.pelnenix.bearing.R.drawable.lead_uploaded);
            helpText.setText(com.pelnenix.bearing.R.string.scan_uploaded_help_text);
        } else {
            uploadStatus.setImageResource(com.pelnenix.bearing.R.drawable.lead_pending);
            helpText.setText(com.pelnenix.bearing.R.string.scan_upload_pending_help_text);
        }

        return rowView;
	}
}
