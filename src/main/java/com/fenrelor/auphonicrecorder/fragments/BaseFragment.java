package com.fenrelor.auphonicrecorder.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrelor.auphonicrecorder.utils.Ui;

/**
 * Base of all fragments: inflates the layout set in the constructor and keeps a bundle whose
 * values are saved at the top level of the fragment's state.
 */
public class BaseFragment extends Fragment {

    public Ui ui;
    private int layoutId;

    /**
     * Null on a fresh start until onStart; after a re-creation it holds the restored state.
     */
    private Bundle instanceState;

    protected void setContentView(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This inflater hands nested <fragment> tags to the child fragment manager.
        View root = inflater.inflate(layoutId, container, false);
        ui = new Ui(root);
        onCreateView(savedInstanceState);
        return root;
    }

    /**
     * Called once the layout is inflated and ui is set.
     */
    public void onCreateView(Bundle savedInstanceState) {}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onStart() {
        super.onStart();
        if (instanceState == null) {
            instanceState = new Bundle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(instanceState);
    }

    protected Bundle getInstanceState() {
        return instanceState;
    }

    protected String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * Works from onCreateView(Bundle) on, before getView() is set.
     */
    public View findViewById(int id) {
        return ui.getView().findViewById(id);
    }
}
