/*
 * Binds a list of contact rows (address, email, phone, website) into RecyclerView rows with a
 * title, detail text, an optional icon and a divider between rows. Each bound row carries its
 * ContactInfoRow as the view tag. One shared click listener, attached when the view is created,
 * reads that tag on tap. Address rows open a map app searching for the detail text, and website
 * rows open the detail as a URL through Navigator; other row types react to no tap.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.navigator.Navigator;

import java.util.List;

public class ContactInfoRowDataBinder extends RecyclerViewDataBinder<ContactInfoRowDataBinder.ViewHolder> {
    /**
     * Positions index straight into this list, and its size is the item count.
     */
    private List<ContactInfoRow> contactInfoList;
    /**
     * Created lazily by getOnClickListener and then shared by every row.
     */
    private View.OnClickListener clickListener;

    public ContactInfoRowDataBinder(final RecyclerViewDataBindAdapter dataBindAdapter, final List<ContactInfoRow> contactInfoList) {
        super(dataBindAdapter);
        this.contactInfoList = contactInfoList;
    }

    @Override
    public ViewHolder newViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_contact_info_row, parent, false);
        // The listener is set once per inflated view; which row it acts on comes from the tag
        // written in bindViewHolder, so a recycled view needs no new listener.
        view.setOnClickListener(getOnClickListener());
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        ContactInfoRow contactInfoRow = contactInfoList.get(position);
        holder.name.setText(contactInfoList.get(position).getTitle());
        holder.detail.setText(contactInfoList.get(position).getDetail());

        // Only email and phone rows show an icon.
        switch (contactInfoRow.getType()) {
            case ContactInfoRow.TYPE_ADDRESS:
                holder.icon.setVisibility(View.GONE);
                break;
            case ContactInfoRow.TYPE_EMAIL:
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(com.pelnenix.bearing.R.drawable.email);
                break;
            case ContactInfoRow.TYPE_PHONE:
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(com.pelnenix.bearing.R.drawable.phone);
                break;
            case ContactInfoRow.TYPE_WEBSITE:
                holder.icon.setVisibility(View.GONE);
                break;
            // An unknown type leaves the icon as the previous binding of this recycled view left
            // it.
            default:
                break;
        }

        // The tag is what the shared click listener reads to decide what to open.
        holder.itemView.setTag(contactInfoRow);
        // Hides the divider on the last row only; for example, with 3 rows, position 2 gets none
        // while positions 0 and 1 show it.
        holder.divider.setVisibility(contactInfoList.size() - 1 == position ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return contactInfoList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView detail;
        View divider;

        public ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.view_detail_contact_info_icon);
            name = (TextView) view.findViewById(R.id.view_detail_contact_info_name);
            detail = (TextView) view.findViewById(R.id.view_detail_contact_info_detail);
            divider = view.findViewById(R.id.view_detail_contact_info_divider);
        }
    }

    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Views without a ContactInfoRow tag are ignored.
                    if (v.getTag() instanceof ContactInfoRow) {
                        ContactInfoRow contactInfoRow = (ContactInfoRow) v.getTag();

                        switch (contactInfoRow.getType()) {
                            case ContactInfoRow.TYPE_ADDRESS:
                                openMap(v.getContext(), contactInfoRow.getDetail());
                                break;
                            case ContactInfoRow.TYPE_WEBSITE:
                                Navigator.getInstance().openUrl(contactInfoRow.getDetail(), v.getContext());
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
        }
        return clickListener;
    }

    /**
     * There are multiple third party software we could dispatch the address to, so we are just using the address query.
     * If there is at least one app to catch the intent, start the activity, else nothing.
     */

    private void openMap(Context context, String address) {
        // appendQueryParameter encodes the address, so "1 Main St" becomes
        // geo:0,0?q=1%20Main%20St.
        Uri gmmIntentUri = Uri.parse("geo:0,0?").buildUpon()
                    .appendQueryParameter("q", address)
                    .build();
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(gmmIntentUri);

        // Checking resolveActivity first keeps startActivity from throwing
        // ActivityNotFoundException when no app handles the map intent.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
    }
}
