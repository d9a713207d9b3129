/*
 * Wraps one Activity and finds its views by ID to set up spinners and a vertical RecyclerView,
 * toggle a progress overlay and empty or error panels, and flag blank form fields. showProgress
 * stores the ProgressBar it finds in a field that hideProgress reads later, so those two must be
 * called in that order on the same instance.
 */
package com.rentevan.android.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.rentevan.android.R;

public class ActivityViews {

    private ProgressBar progressBar;
    private Activity activity;

    public ActivityViews(Activity activity) {
        this.activity = activity;
    }

    /**
     * Binds spinnerStrings with separate layouts for the closed item and the drop-down rows, and
     * returns the adapter so the caller can change its data later.
     */
    public ArrayAdapter<String> setupSpinner(Spinner spinner, String[] spinnerStrings) {

        ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<>(activity,
                R.layout.include_spinner_text, spinnerStrings);
        adapterForSpinner.setDropDownViewResource(R.layout.include_simple_spinner_dropdown);
        spinner.setAdapter(adapterForSpinner);
        return adapterForSpinner;
    }

    public void hideProgress() {
        activity.findViewById(R.id.id_progress_bar_linear).setVisibility(View.GONE);
        // Throws NullPointerException if showProgress has not run on this instance, since
        // progressBar is still null.
        if (progressBar.isShown()) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        View linearLayout = activity.findViewById(R.id.id_progress_bar_linear);
        linearLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        // Multiplying by white leaves each colour channel of the drawable unchanged.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
    }

    public void showEmptyOrErrorView(String errorMessage) {
        View linearLayout;
        // Picks the panel by exact match against the inbox_empty string, so any other message
        // shows the no-internet panel, and a null errorMessage throws.
        if (errorMessage.equals(activity.getString(R.string.inbox_empty))) {
            linearLayout = activity.findViewById(R.id.id_volley_error_linear_inbox_empty);
        } else {
            linearLayout = activity.findViewById(R.id.id_volley_error_no_internet_linear);
        }
        linearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when fieldText is exactly empty, so true means invalid and a string of spaces
     * passes. On error the hint colour changes and the field is marked selected, and on success
     * the text colour changes and selection is cleared.
     */
    public boolean validateField(EditText inputEditField, String fieldText) {
        boolean isError = false;
        if (fieldText.equals("")) {
            inputEditField.setSelected(true);
            inputEditField.setHintTextColor(activity.getResources().getColor(R.color.colorErrorMessage));
            isError = true;
        } else {
            inputEditField.setTextColor(activity.getResources().getColor(R.color.colorTextSuccess));
            inputEditField.setSelected(false);
        }
        return isError;
    }

    public RecyclerView setupRecyclerView() {
        RecyclerView listRecyclerViewForAll = (RecyclerView) activity.findViewById(R.id.for_all_one_recycler_view);
        listRecyclerViewForAll.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        listRecyclerViewForAll.setLayoutManager(linearLayoutManager);
        return listRecyclerViewForAll;
    }

}
