/*
 * Lists the diagnostic rows from DiagnosticToolsListModel, built for whether the user is an
 * app-level admin and for the build's environment string, and shown through
 * DiagnosticToolsListAdapter. A tap on an enabled row opens the row's nx url through the
 * Navigator. A row without a url is handled by matching its title against known string resources:
 * the version toast, sharing the crash report file, a forced database redownload, or a deliberate
 * crash. The model is created in setupDataSource and read in onListItemClick, so clicks rely on
 * setupDataSource having run first.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.DiagnosticToolsListModel.DiagnosticToolsListItem;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CrashReporter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The diagnostic tools screen (nx://debug): the rows of {@link DiagnosticToolsListModel} for this
 * build's environment and user. Rows with a url open it; the others act here: version, send the
 * crash report, download the event database again (big sync), crash the app.
 */
public class DiagnosticFragment extends ABaseListViewFragment {

    private static final String TAG = DiagnosticFragment.class.getSimpleName();

    private DiagnosticToolsListModel model;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The model is built here because it needs getActivity(), which the activity being created
        // guarantees.
        setupDataSource(getArguments());
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        model = new DiagnosticToolsListModel(getActivity(), User.getInstance().isAdminAtAppLevel(),
                getString(R.string.cc_environment));
        setListAdapter(new DiagnosticToolsListAdapter(getActivity(), model));
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.cc_diagnostic_tools));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DiagnosticToolsListItem item = model.get(position);
        if (!item.isEnabled()) {
            return;
        }
        String title = item.getTitle();
        // A row with a url is navigated; if openUrl returns false, the title is shown as a toast
        // so the tap still gives feedback.
        if (!TextUtils.isEmpty(item.getNxUrl())) {
            if (!Navigator.getInstance().openUrl(item.getNxUrl(), getActivity())) {
                Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
            }
        } else if (getString(R.string.diagnostic_tools_app_info_version).equals(title)) {
            // Rows without a url are matched by their displayed title, so changing one of these
            // strings changes which branch a row reaches, and an unmatched title does nothing. The
            // version toast reads as title, subtitle, then the environment in parentheses.
            Toast.makeText(getActivity(), title + " " + item.getSubtitle() + " (" + getString(R.string.cc_environment) + ")",
                    Toast.LENGTH_LONG).show();
        } else if (getString(R.string.diagnostic_tools_app_info_send_crash_report).equals(title)) {
            sendCrashReport();
        } else if (getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title)) {
            startBigSync();
        } else if (getString(R.string.diagnostic_tools_debug_additions_crash_app).equals(title)) {
            // Nothing catches this exception, so it leaves the click handler and ends the app.
            throw new RuntimeException("Crash requested from the diagnostic tools");
        }
    }

    private void sendCrashReport() {
        StringBuilder report = new StringBuilder();
        try {
            // The report is read line by line and each line gets '\n' appended, so the text always
            // ends with a newline, even for a file that does not.
            BufferedReader reader = new BufferedReader(new FileReader(CrashReporter.getInstance().getCrashReportFile()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    report.append(line).append('\n');
                }
            } finally {
                // Closed in finally so the reader is released whether reading ends normally or
                // with an IOException.
                reader.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file is only logged; no share intent is started.
            CCLogger.warn(TAG, "sendCrashReport", "cannot read the crash report: " + e.getMessage());
            return;
        }
        // ACTION_SEND with text/plain lets any app that accepts plain text take the report, and
        // the chooser asks the user which one each time.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostic_tools_app_info_send_crash_report));
        send.putExtra(Intent.EXTRA_TEXT, report.toString());
        startActivity(Intent.createChooser(send, getString(R.string.diagnostic_tools_app_info_send_crash_report)));
    }

    /** Downloads the selected event's database again; the row stays disabled while it runs. */
    private void startBigSync() {
        Event event = Event.getSelectedEvent();
        // With no selected event there is no database url to fetch, so nothing starts.
        if (event == null) {
            return;
        }
        // The redownload source is the event's "database_url" value.
        SynchronizationClient.getInstance().forceRedownloadDatabase(event.getAsString("database_url"));
        Toast.makeText(getActivity(), R.string.diagnostic_tools_admin_tools_big_sync, Toast.LENGTH_SHORT).show();
        ((DiagnosticToolsListAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
