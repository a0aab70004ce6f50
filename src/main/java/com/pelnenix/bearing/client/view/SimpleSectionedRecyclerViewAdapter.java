/*
 * Shows a header row before each run of rows that share a title, by mapping its own positions onto
 * a wrapped adapter. initWithCursor scans a cursor on a background thread into ascending first-row
 * positions and titles. On success these arrays replace the current ones through
 * onRestoreInstanceState, which also sets the state and redraws. The position mapping relies on
 * section i's header sitting at firstPositions[i] + i, since i headers come before it. Headers
 * count only for sections that start inside the wrapped adapter's current rows.
 */
package com.pelnenix.bearing.client.view;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a RecyclerView adapter and puts a section header row (R.layout.list_header) before each
 * run of rows with the same title. The sections are computed from a cursor in the background
 * (initWithCursor); a schedule adapter then gets that cursor together with the new sections.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SimpleSectionedRecyclerViewAdapter.class.getSimpleName();

    /** No sections computed yet. */
    public static final int STATE_NONE = 0;
    /** Sections are being computed. */
    public static final int STATE_LOADING = 1;
    /** The sections match the wrapped adapter's rows. */
    public static final int STATE_LOADED = 2;
    /** A computation was cancelled before it finished. */
    public static final int STATE_CANCELLED = 3;

    /**
     * Header rows take view type 0, so the wrapped adapter's types are shifted up by one here and
     * shifted back when it creates holders.
     */
    private static final int SECTION_TYPE = 0;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter;
    /**
     * Empty arrays rather than null let the counting methods run before any sections exist.
     */
    private int[] firstPositions = new int[0];
    private String[] titles = new String[0];
    private int state = STATE_NONE;
    private AsyncTask<Void, Void, SectionParcelable> sectionTask;

    /**
     * @param sections sections to start with, or null for none
     */
    public SimpleSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, SectionParcelable sections) {
        this.baseAdapter = baseAdapter;
        if (sections != null) {
            onRestoreInstanceState(sections);
        }
        // Only a full data-set change of the wrapped adapter is passed on; the item-range
        // callbacks keep their default behaviour.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The section title of the cursor's current row: by default the value of the key column.
     */
    public String generateTitle(Cursor data, String key) {
        return data.getString(data.getColumnIndex(key));
    }

    /**
     * Computes the sections of the cursor's rows from their titles, in the background.
     */
    public void initWithCursor(final Cursor data, final String key) {
        // A running computation is stopped first, so an older cursor cannot overwrite the new
        // sections.
        cancel();
        state = STATE_LOADING;
        sectionTask = new AsyncTask<Void, Void, SectionParcelable>() {
            @Override
            protected SectionParcelable doInBackground(Void... params) {
                List<Integer> positions = new ArrayList<>();
                List<String> sectionTitles = new ArrayList<>();
                try {
                    String last = null;
                    // The loop stops at the first position the cursor cannot move to, or as soon
                    // as the task is cancelled.
                    for (int i = 0; !isCancelled() && data.moveToPosition(i); i++) {
                        String title = generateTitle(data, key);
                        // Starts a section at row 0 and wherever the title differs from the
                        // previous row's title, with null handled as a value. Example: titles A,
                        // A, B, B, B, C give positions [0, 2, 5].
                        if (i == 0 || (title == null ? last != null : !title.equals(last))) {
                            positions.add(i);
                            sectionTitles.add(title);
                        }
                        last = title;
                    }
                } catch (RuntimeException e) {
                    CCLogger.warn(TAG, "initWithCursor", "unable to read sections: " + e.getMessage());
                    // A read failure yields null, which onPostExecute turns into STATE_CANCELLED
                    // while keeping the old sections.
                    return null;
                }
                int[] first = new int[positions.size()];
                for (int i = 0; i < first.length; i++) {
                    first[i] = positions.get(i);
                }
                return new SectionParcelable(first, sectionTitles.toArray(new String[sectionTitles.size()]));
            }

            @Override
            protected void onPostExecute(SectionParcelable sections) {
                if (sections == null) {
                    state = STATE_CANCELLED;
                    return;
                }
                // The schedule adapter gets the cursor only when its sections are ready, so its
                // rows and the headers change together.
                if (baseAdapter instanceof ScheduleRecyclerAdapter) {
                    ((ScheduleRecyclerAdapter) baseAdapter).setCursor(data);
                }
                onRestoreInstanceState(sections);
            }
        };
        sectionTask.execute();
    }

    /**
     * Stops a running section computation.
     */
    public void cancel() {
        if (sectionTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so a partial scan is never applied.
            sectionTask.cancel(true);
            sectionTask = null;
        }
        if (state == STATE_LOADING) {
            state = STATE_CANCELLED;
        }
    }

    /**
     * One of the STATE_ constants.
     */
    public int getState() {
        return state;
    }

    public SectionParcelable onSaveInstanceState() {
        // Hands out the current arrays themselves, not copies.
        return new SectionParcelable(firstPositions, titles);
    }

    public void onRestoreInstanceState(SectionParcelable sections) {
        firstPositions = sections.getFirstPositions();
        titles = sections.getTitles();
        state = STATE_LOADED;
        notifyDataSetChanged();
    }

    private int sectionCount() {
        int rows = baseAdapter.getItemCount();
        int count = 0;
        // Counts the leading sections whose first row exists in the wrapped adapter. Example:
        // positions [0, 2, 5] with 4 rows give 2 sections, so the third header is hidden.
        while (count < firstPositions.length && firstPositions[count] < rows) {
            count++;
        }
        return count;
    }

    /**
     * The section whose header is at this position, or -1 for a row of the wrapped adapter.
     */
    private int sectionAt(int position) {
        int sections = sectionCount();
        // Example: positions [0, 2, 5] put headers at 0, 3 and 7, so position 3 returns 1 and
        // position 4 returns -1.
        for (int i = 0; i < sections && firstPositions[i] + i <= position; i++) {
            if (firstPositions[i] + i == position) {
                return i;
            }
        }
        return -1;
    }

    private int toBasePosition(int position) {
        int sections = sectionCount();
        int before = 0;
        // Subtracts the number of headers before the position. Example: with headers at 0, 3 and
        // 7, position 4 has two headers before it and maps to row 2.
        while (before < sections && firstPositions[before] + before < position) {
            before++;
        }
        return position - before;
    }

    @Override
    public int getItemCount() {
        return baseAdapter.getItemCount() + sectionCount();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAt(position) >= 0 ? SECTION_TYPE : baseAdapter.getItemViewType(toBasePosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
            return new SectionViewHolder(header);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = sectionAt(position);
        if (section >= 0) {
            ((SectionViewHolder) holder).title.setText(titles[section]);
        } else {
            baseAdapter.onBindViewHolder(holder, toBasePosition(position));
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view) {
            super(view);
            // Works both for a header layout whose root is the TextView and for one that holds it
            // as list_header_title.
            title = (TextView) (view instanceof TextView ? view : view.findViewById(R.id.list_header_title));
        }
    }
}
