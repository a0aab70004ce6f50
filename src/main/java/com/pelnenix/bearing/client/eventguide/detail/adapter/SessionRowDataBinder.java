/*
 * Binds a list of session rows, each showing a name, an optional presenter line and a start-to-end
 * time range. A divider is shown between rows but not after the last one. The row view is tagged
 * with the session oid, and one shared listener reads that tag to open the activity's detail page
 * through the Navigator.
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
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

public class SessionRowDataBinder extends RecyclerViewDataBinder<SessionRowDataBinder.ViewHolder> {

    /**
     * Not copied; the positions passed to bindViewHolder index directly into it, and its size is
     * the row count.
     */
    private List<SessionRow> list;
    private View.OnClickListener clickListener;

    public SessionRowDataBinder(RecyclerViewDataBindAdapter dataBindAdapter,
                                List<SessionRow> list) {
        super(dataBindAdapter);
        this.list = list;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_session_detail_row_sessions, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        SessionRow session = list.get(position);

        // Set up the view onClickListener fields
        holder.itemView.setTag(session.getOid());

        // If this is the last item in the list, do not show the divider
        holder.divider.setVisibility(list.size() - 1 == position ? View.GONE : View.VISIBLE);

        holder.title.setText(session.getName());

        // Presenter is not required, so hide this view if empty
        if (!TextUtils.isEmpty(session.getPresenterList())) {
            holder.name.setText(session.getPresenterList());
            // Visibility is set in both branches, so a recycled row that had hidden this line
            // shows it again.
            holder.name.setVisibility(View.VISIBLE);
        } else {
            holder.name.setVisibility(View.GONE);
        }

        // The start and end are formatted together against the time zone of the currently selected
        // event.
        String dateAndTime = DateUtility.formatDisplayableStartAndEndDate(session.getStartDatetime(), session.getEndDatetime(), Event.getSelectedEventTimeZone(), true);
        holder.time.setText(dateAndTime);
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    /**
     * Built on first use and shared by every row; v.getTag() holds the session oid set in
     * bindViewHolder, which becomes the activities detail URL.
     */
    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = NavigatorUrl.detailUrlWithTableNameAndOid("activities", (String) v.getTag());
                    Navigator.getInstance().openUrl(url, v.getContext());
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        // One row per session; an empty list adds no rows.
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView name;
        TextView time;
        View divider;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_title);
            name = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_name);
            time = (TextView) view.findViewById(R.id.view_session_detail_subsession_row_time);
            divider = view.findViewById(R.id.view_session_detail_subsessions_divider);
        }
    }
}
