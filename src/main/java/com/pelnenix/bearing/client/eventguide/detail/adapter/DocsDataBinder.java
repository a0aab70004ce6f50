/*
 * Binds a list of document assets into tappable rows, each with a caption and a divider between
 * rows. A row is tagged with its Asset only when the asset has both a path and an oid. The shared
 * click listener reads that tag, logs an attachment-viewed analytics event and opens the asset as
 * a PDF through Navigator. Rows lacking either value show no caption and do nothing on tap.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigator.Navigator;

import java.util.List;

/**
 * Binding class for the session detail doc rows
 */
public class DocsDataBinder extends RecyclerViewDataBinder<DocsDataBinder.ViewHolder> {
    private List<Asset> docsList;
    /**
     * Created on first use and shared by every row that gets a click listener.
     */
    private View.OnClickListener clickListener;

    public DocsDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Asset> docsList) {
        super(dataBindAdapter);
        this.docsList = docsList;
    }

    @Override
    public ViewHolder newViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_docs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        Asset docDetails = docsList.get(position);
        // The divider shows between rows but not after the last; for example, with 4 docs only
        // position 3 hides it.
        holder.divider.setVisibility(docsList.size() - 1 == position ? View.GONE : View.VISIBLE);

        // A row with no asset path or oid gets no caption and no tag, so a recycled row neither
        // shows nor opens the document it showed before.
        if (TextUtils.isEmpty(docDetails.getAssetPath()) || TextUtils.isEmpty(docDetails.getOid())) {
            holder.title.setText(null);
            holder.itemView.setTag(null);
            return;
        }

        holder.title.setText(docDetails.getCaption());
        holder.itemView.setTag(docDetails);
        // The listener is set during bind rather than in newViewHolder, and only for complete
        // assets. A recycled view that once held one keeps the listener, but its null tag makes
        // taps do nothing.
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener getOnClickListener() {
        if(clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Asset asset = (Asset) v.getTag();
                    if (asset != null) {
                        // The analytics event is logged before the PDF is opened.
                        AnalyticsEngine.logDetailPageAttachmentViewedMetrics(asset.getEntityTableName(), asset.getOid(), asset);
                        Navigator.getInstance().openPdfAsset(asset, v.getContext());
                    }
                }
            };
        }
        return clickListener;
    }


    @Override
    public int getItemCount() {
        // One row per asset, including incomplete ones that show blank.
        return docsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        View divider;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.view_session_detail_docs_row_title);
            icon = (ImageView) view.findViewById(R.id.view_session_detail_docs_row_icon);
            divider = view.findViewById(R.id.view_session_detail_docs_divider);
        }
    }
}
