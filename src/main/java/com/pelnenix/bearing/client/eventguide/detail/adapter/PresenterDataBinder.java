/*
 * Binds a list of presenters to detail rows, one row per list entry. Each row shows an avatar
 * image or initials, a name, an optional title-and-company line and a role. Each row's view is
 * tagged with the presenter's person oid, and one shared click listener reads that tag to open the
 * person's detail page through the Navigator. Every branch in bindViewHolder sets both the text
 * and the visibility of its views, so a recycled row carries nothing over from an earlier
 * presenter.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

import java.util.List;

public class PresenterDataBinder extends RecyclerViewDataBinder<PresenterDataBinder.ViewHolder> {

    /**
     * Kept by reference, not copied; the positions passed to bindViewHolder index straight into
     * it.
     */
    private List<Presenter> list;
    private View.OnClickListener clickListener;

    public PresenterDataBinder(RecyclerViewDataBindAdapter dataBindAdapter,
                               List<Presenter> list) {
        super(dataBindAdapter);
        this.list = list;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_session_detail_row_presenters, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // The position indexes this binder's own list, from zero up to getItemCount minus one.
        Presenter presenter = list.get(position);

        // Set up the view onClickListener fields
        holder.itemView.setTag(presenter.getPersonOid());

        // If this is the last item in the list, do not show the divider
        holder.divider.setVisibility(list.size() - 1 == position ? View.GONE : View.VISIBLE);

        // With an avatar URL, the image view and progress bar are shown, the initials are hidden,
        // and the image is loaded from the URL after BucketUtil.parseThumbBucketFlag; without one,
        // only the initials are shown.
        String avatarUrl = presenter.getAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            // Reset on the reused layout before a new image load starts.
            holder.avatarLayout.resetDrawableChangeCount();
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            GlideImageLoader.loadImage(
                    holder.avatarLayout.getImageView(), BucketUtil.parseThumbBucketFlag(avatarUrl));
        } else {
            holder.avatarLayout.getInitialsTextView().setText(presenter.getInitials());
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(presenter.getDisplayName())) {
            holder.name.setText(presenter.getDisplayName());
        } else {
            // Set to null rather than left alone, so a recycled row does not keep an earlier
            // presenter's name.
            holder.name.setText(null);
        }

        // Title and Company is not required, so hide this view if empty
        String titleAndCompany = presenter.getTitleAndCompany();
        if (TextUtils.isEmpty(titleAndCompany)) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setText(titleAndCompany);
            holder.title.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(presenter.getRole())) {
            holder.type.setText(presenter.getRole());
        } else {
            // An empty role falls back to a default label from the string resources.
            holder.type.setText(holder.type.getContext()
                    .getString(com.pelnenix.bearing.R.string.session_detail_presenter_role_default));
        }

        // Every row gets the same listener instance; only the tag differs between rows.
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    /**
     * Created once and reused for every row; a click builds the people detail URL from the oid
     * string stored in the row's tag by bindViewHolder.
     */
    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = NavigatorUrl
                            .detailUrlWithTableNameAndOid("people", (String) v.getTag());
                    Navigator.getInstance().openUrl(url, v.getContext());
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        // One row per presenter; an empty list adds no rows.
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        PersonAvatarPendingImageLayout avatarLayout;
        TextView name;
        TextView title;
        TextView type;
        View divider;

        public ViewHolder(View view) {
            super(view);
            avatarLayout = (PersonAvatarPendingImageLayout) view.findViewById(R.id.view_session_detail_presenter_avatar_container);
            name = (TextView) view.findViewById(R.id.view_session_detail_presenter_name);
            title = (TextView) view.findViewById(R.id.view_session_detail_presenter_title);
            type = (TextView) view.findViewById(R.id.view_session_detail_presenter_type);
            divider = view.findViewById(R.id.view_session_detail_presenter_divider);
        }
    }
}
