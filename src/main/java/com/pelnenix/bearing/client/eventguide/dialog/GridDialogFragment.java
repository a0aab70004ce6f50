/*
 * Shows a titled dialog holding a grid of icon-and-label cells and reports which cell was tapped.
 * buildDialog checks the two arrays and stores them with the title and column count in the
 * arguments Bundle. onCreateDialog reads those arguments back, turns each index into a two-entry
 * map for a SimpleAdapter and wires cell taps to the delegate. The delegate is a plain field that
 * the caller sets after building, and show(FragmentManager) adds the fragment only when no
 * fragment already holds the "alertDialog" tag.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.pelnenix.appGOz5rjFBqK.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class GridDialogFragment extends DialogFragment implements TraceFieldInterface {

    /**
     * Holds the Trace passed in through TraceFieldInterface; nothing else in this class reads it.
     */
    public Trace _nr_trace;

    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

	/**
	 * These keys are written by buildDialog and read by onCreateDialog, so both sides must keep
	 * the same names.
	 */
	private static String DIALOG_TITLE = "dialogTitle";
	private static String TEXTS_ARRAY = "textsArray";
	private static String ICONS_RESOURCE_ARRAY = "iconsResourceArray";
	private static String NUM_OF_COLUMNS = "numOfColumns";
	/**
	 * TEXT and ICON are the keys of each cell's map; their order in the adapter's from array must
	 * match the order of the target view ids.
	 */
	private static String TEXT = "text";
	private static String ICON = "icon";
	/**
	 * Lives only in this field and not in the arguments, so if the fragment is recreated it stays
	 * null until setDialogOnClickDelegate is called again.
	 */
	private GridDialogOnItemClickListenerDelegate gridItemClickDelegate;

	public interface GridDialogOnItemClickListenerDelegate {
	    public void onItemClick(int position);
	}

	public GridDialogOnItemClickListenerDelegate getDialogOnClickDelegate() {
		return this.gridItemClickDelegate;
	}

	public void setDialogOnClickDelegate(GridDialogOnItemClickListenerDelegate delegate) {
		this.gridItemClickDelegate = delegate;
	}

	/**
	 * Throws before anything is stored if the arrays differ in length, since onCreateDialog
	 * indexes both arrays with the same position.
	 */
	public static GridDialogFragment buildDialog(String title, String[] texts, int[] iconResourceIds, int numOfColumns) throws IllegalArgumentException {
		if(texts.length != iconResourceIds.length){
			throw new IllegalArgumentException("texts array size not equals to icons array size");
		}

		Bundle bundle = new Bundle();

		bundle.putString(DIALOG_TITLE, title);
		bundle.putStringArray(TEXTS_ARRAY, texts);
		bundle.putIntArray(ICONS_RESOURCE_ARRAY, iconResourceIds);
		bundle.putInt(NUM_OF_COLUMNS, numOfColumns);

		GridDialogFragment gridFragment = new GridDialogFragment();

		gridFragment.setArguments(bundle);

		return gridFragment;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString(DIALOG_TITLE);
        String[] texts = getArguments().getStringArray(TEXTS_ARRAY);
        int[] iconResourceIds = getArguments().getIntArray(ICONS_RESOURCE_ARRAY);
        int numOfColumns = getArguments().getInt(NUM_OF_COLUMNS);
        builder.setTitle(title);

        // Inflated with no parent because the AlertDialog takes the view through setView.
        GridView gridView = (GridView)getActivity().getLayoutInflater().inflate(R.layout.grid_dialog_fragment, null);

        // Build the map that will be used to construct an adapter.
	    List<HashMap<String,String>> dataset = new ArrayList<HashMap<String,String>>();

	    // For texts {"Map","Info"} and two icon ids, this builds two maps, each with ICON set to
	    // an id as a decimal string and TEXT set to its label.
	    for(int i=0;i<texts.length;i++){
		    HashMap<String,String> element = new HashMap<String,String>();
		    // Stored as a string because the maps hold String values; SimpleAdapter binds a string
		    // to an ImageView by parsing it as a resource id.
		    element.put(ICON, Integer.toString(iconResourceIds[i]));
		    element.put(TEXT, texts[i]);

		    dataset.add(element);
	    }

        // The from entries are the keys of the maps in the dataset
        String[] from = new String[]{ICON, TEXT};

        gridView.setNumColumns(numOfColumns);

        // Create an adapter for the images/titles grid.
        gridView.setAdapter(new SimpleAdapter(getActivity(), dataset, R.layout.grid_dialog_base_item, from ,new int[]{R.id.grid_element_image, R.id.grid_element_text}));

        // The position is the cell's index, which is also the index into the original texts and
        // icon arrays.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // With no delegate set, a tap does nothing and the dialog stays open; with one, the
            // delegate runs first and the dialog is dismissed after it.
            if(GridDialogFragment.this.getDialogOnClickDelegate() != null){
                GridDialogFragment.this.getDialogOnClickDelegate().onItemClick(position);
                GridDialogFragment.this.dismiss();
            }
        }
    });

        builder.setView(gridView);

        return builder.create();
    }

	/**
	 * Any fragment already holding the "alertDialog" tag blocks this call, even one of another
	 * dialog class using the same tag, so repeated calls show only one dialog.
	 */
	public void show(FragmentManager supportFragmentManager) {
        FragmentTransaction ft = supportFragmentManager.beginTransaction();

        Fragment frag = supportFragmentManager.findFragmentByTag("alertDialog");
        if(frag == null) {
            this.show(ft, "alertDialog");
        }

    }

    /**
     * onStart and onStop report the dialog's visibility to ApplicationStateMonitor as started and
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped();
    }
 }
