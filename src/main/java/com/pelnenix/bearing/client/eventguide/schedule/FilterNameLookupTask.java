package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Looks up the name of the filtered speaker, track or tag (column and oid) and puts it in the
 * schedule's filter banner.
 */
class FilterNameLookupTask extends AsyncTask<String, Void, String> {
    private final WeakReference<ScheduleFragment> fragmentRef;

    FilterNameLookupTask(ScheduleFragment fragment) {
        fragmentRef = new WeakReference<ScheduleFragment>(fragment);
    }

    @Override
    protected String doInBackground(String... columnAndOid) {
        return ScheduleFilterItemFragment.nameFor(columnAndOid[0], columnAndOid[1]);
    }

    @Override
    protected void onPostExecute(String name) {
        ScheduleFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.setFilterBannerText(name);
        }
    }
}
