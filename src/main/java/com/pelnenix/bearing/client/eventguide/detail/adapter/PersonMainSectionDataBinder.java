/*
 * Binds the single header row of a person detail list from a PersonDetailMainSection: an optional
 * photo, name, job title and organization, plus note and bookmark toggle buttons. newViewHolder
 * caps the photo to a 125 dp square, and each bind hides any field whose value is empty. Button
 * taps go to the section's PersonDetailMainCallback as index 0 for note and 1 for bookmark. The
 * callback is fetched at tap time, so one set after binding still receives them.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.view.CustomToggleButton;
import com.pelnenix.view.PendingImageLayout;

public class PersonMainSectionDataBinder extends RecyclerViewDataBinder<PersonMainSectionDataBinder.ViewHolder> {
    /**
     * Everything the row shows comes from this; when it is null, bind leaves the inflated layout
     * untouched.
     */
    private PersonDetailMainSection data;

    public PersonMainSectionDataBinder(final RecyclerViewDataBindAdapter dataBindAdapter,
                                       final PersonDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(final ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_person_detail_main_section, parent, false);
        // Converts 125 dp to pixels using the display density, e.g. 250 px at density 2.0, read
        // through the application context rather than the parent's.
        int maxImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, ApplicationDelegate.getContext().getResources().getDisplayMetrics());
        ViewHolder holder = new ViewHolder(itemView);

        // The same limit is used for width and height, and CENTER_INSIDE scales the image down
        // uniformly rather than cropping it.
        holder.mainImage.getImageView().setMaxHeight(maxImageHeight);
        holder.mainImage.getImageView().setMaxWidth(maxImageHeight);
        holder.mainImage.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return holder;
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, final int position) {
        if(data != null) {
            // The photo is loaded only when a URL exists; otherwise the whole image layout is set
            // to GONE.
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                holder.mainImage.setVisibility(View.VISIBLE);
                GlideImageLoader.loadImage(holder.mainImage.getImageView(), data.getImageUrl());
            } else {
                holder.mainImage.setVisibility(View.GONE);
            }

            setupTextView(holder.name, data.getName());
            setupTextView(holder.jobTitle, data.getJobTitle());
            setupTextView(holder.organization, data.getOrganization());

            setupNoteButton(holder.noteButton);
            setupBookmarkButton(holder.bookmarkButton);
        }
    }

    @Override
    public int getItemCount() {
        // The header is always one row.
        return 1;
    }

    /**
     * Empty or null text hides the view with GONE so it takes no space; for example, a person
     * without an organization shows only name and job title.
     */
    private void setupTextView(TextView view, String text) {
        if(!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(CustomToggleButton button) {
        // Checked state mirrors whether a note exists, and each bind replaces the previous click
        // listener with a fresh one.
        button.setCheckedState(data.hasNote());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PersonDetailMainCallback callback = data.getDetailMainCallback();
                if(callback != null) {
                    // 0 = note button
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupBookmarkButton(CustomToggleButton button) {
        button.setCheckedState(data.isBookmarked());
        Context context = button.getContext();
        // The label is picked from isSelected() right after setCheckedState, so it relies on that
        // call having set the selected state first.
        button.setText(button.isSelected()
                ? context.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmarked)
                : context.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmark));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PersonDetailMainCallback callback = data.getDetailMainCallback();
                if(callback != null) {
                    // 1 = bookmark button
                    callback.bottomButtonClicked(1);
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        PendingImageLayout mainImage;
        TextView name;
        TextView jobTitle;
        TextView organization;
        CustomToggleButton noteButton;
        CustomToggleButton bookmarkButton;

        public ViewHolder(View itemView) {
            super(itemView);
            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_person_detail_main_image);
            name = (TextView) itemView.findViewById(R.id.view_person_detail_name);
            jobTitle = (TextView) itemView.findViewById(R.id.view_person_detail_job_title);
            organization = (TextView) itemView.findViewById(R.id.view_person_detail_organization);
            noteButton = (CustomToggleButton) itemView.findViewById(R.id.view_person_detail_buttonbar_note);
            bookmarkButton = (CustomToggleButton) itemView.findViewById(R.id.view_person_detail_buttonbar_bookmark);
        }
    }
}
