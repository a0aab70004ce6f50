/*
 * Builds the ordered rows of the diagnostic tools screen as a list the adapter can display
 * directly. Rows are filled once, in the constructor. Which groups appear depends on the
 * power-user flag and the environment parsed from the given string. Each row carries a type,
 * title, optional subtitle and optional nx URL, and it decides on its own whether it can be
 * clicked.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;

import java.util.ArrayList;

public class DiagnosticToolsListModel extends ArrayList<DiagnosticToolsListModel.DiagnosticToolsListItem>{
    private int bigSyncPosition = -1;

    public DiagnosticToolsListModel(Context c, boolean isPowerUser, String environment) {
        initializeData(c, isPowerUser, environment);
    }

    /**
     * This is where the data for list is set up. Modify it to change the content of the list.
     */
    private void initializeData(Context c, boolean isPowerUser, String environment) {
        // is the environment on dev/qa
        Environment env = Environment.fromString(environment);
        // With an unrecognized environment string, neither flag can be true unless fromString maps
        // it to DEVELOPMENT or QA, so only the app info section and the power-user block can
        // appear.
        boolean onDev = env == Environment.DEVELOPMENT;
        boolean onQa = env == Environment.QA;

        add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_SECTION,
                c.getString(R.string.diagnostic_tools_app_info_section),
                null, null));
        add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                c.getString(R.string.diagnostic_tools_app_info_version),
                c.getString(R.string.cc_release_version), null));
        // Only one of the two crash report rows is added. The "no available crash report" row is
        // later disabled by the item's isEnabled.
        if(CrashReporter.getInstance().crashReportExists()){
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_app_info_send_crash_report),
                    null, null));
        } else{
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_app_info_no_available_crash_report),
                    null, null));
        }

        // Admin tools appear for power users in any environment, and for everyone on development.
        if(isPowerUser || onDev) {
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_DIVIDER,
                    null, null, null));

            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_SECTION,
                    c.getString(R.string.diagnostic_tools_admin_tools_section),
                    null, null));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_admin_tools_big_sync),
                    null, null));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_admin_tools_query_database),
                    null, "nx://debugDatabase"));
            // Inside this block, feature flags are hidden only in production, so a production
            // power user sees big sync and query database only.
            if(env != Environment.PRODUCTION){
                add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                        c.getString(R.string.diagnostic_tools_admin_tools_feature_flags),
                        null, "nx://debugFeatureFlags"));
            }
        }

        // Debug additions appear on development for everyone, and on QA only for power users. For
        // example, QA without power user gives only the app info and admin-free list.
        if(onDev || (onQa && isPowerUser)) {
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_DIVIDER,
                    null, null, null));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_SECTION,
                    c.getString(R.string.diagnostic_tools_debug_additions_section),
                    null, null));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_debug_additions_crash_app),
                    null, null));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_debug_additions_manage_game_settings),
                    null, "nx://debugGame"));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_debug_additions_additional_tools),
                    c.getString(R.string.diagnostic_tools_debug_additions_additional_description),
                    "nx://debugSmartNetworking"));
        }

        if(onDev || (onQa && isPowerUser)) {
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_DIVIDER,
                    null, null, null));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_SECTION,
                    c.getString(R.string.diagnostic_tools_debug_other_section),
                    null, null));
            add(new DiagnosticToolsListItem(DiagnosticToolsListItem.ROW_TYPE_ITEM,
                    c.getString(R.string.diagnostic_tools_debug_other_image_crop),
                    null, "nx://imageCropperPrototype"));
        }


    } // initializeData()



    public static class DiagnosticToolsListItem {
        public static final String ROW_TYPE_ITEM = "item";
        public static final String ROW_TYPE_SECTION = "section";
        public static final String ROW_TYPE_DIVIDER = "divider";

        private String type;
        private String title;
        private String subtitle;
        private String nxUrl;

        /**
         * Section and divider rows pass null for the fields they do not use. The adapter treats a
         * null title or subtitle as nothing to show.
         */
        public DiagnosticToolsListItem(String type, String title, String subtitle, String nxUrl){
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.nxUrl = nxUrl;
        }

        public String getType(){
            return type;
        }

        public String getTitle(){
            return title;
        }

        public String getSubtitle(){
            return subtitle;
        }

        public String getNxUrl(){
            return nxUrl;
        }

        /**
         * Starts from the row type: sections and dividers are never clickable. Items are then
         * matched by their localized title, so a title change in the strings affects both rows the
         * same way. Big sync is disabled while a big sync is running, which is checked on each
         * call. The "no available crash report" row is always disabled. For example, an item
         * titled with the big sync string while isBigSyncing() is true returns false.
         */
        public boolean isEnabled(){
            boolean ret = !ROW_TYPE_SECTION.equals(type)
                    && !ROW_TYPE_DIVIDER.equals(type);

            // if the current item is the bigsync and
            // bigsync is currently running then disable it
            if(ret && (ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title))){
                SynchronizationClient client = SynchronizationClient.getInstance();
                if(client.isBigSyncing()){
                    ret = false;
                }
            }

            //if there is no previous crash report, do not allow clicking of crash report option
            if(ret && (ApplicationDelegate.getContext().getString(R.string.
                        diagnostic_tools_app_info_no_available_crash_report).equals(title))){
                ret = false;
            }

            return ret;
        }
    }
}
