/*
 * Side menu fragment: it inflates a list, fills it through a MenuAdapter and passes each tap to
 * the tapped MenuItem's onClick. The adapter is created in onCreateView, so onLanguageChange and
 * update must only be called once the view exists; before that they meet a null adapter.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evmefen.etarab.MenuItem;
import com.evmefen.etarab.R;
import com.evmefen.etarab.adapters.MenuAdapter;

/**
 * The side menu. Shows every MenuItem and hands a tap to the item's own onClick.
 */
public class MenuFragment extends EtarabFragment {

    private MenuAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.menu_list_view, container, false);
        ListView list = (ListView) root.findViewById(R.id.list);
        adapter = new MenuAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the parent, so header views added to the list don't shift it.
                ((MenuItem) parent.getItemAtPosition(position)).onClick();
            }
        });
        return root;
    }

    @Override
    public void onLanguageChange() {
        // Rows re-read their titles and the follow count when they are bound again.
        adapter.notifyDataSetChanged();
    }

    public void update() {
        // Redraws the rows without replacing the adapter, for example after the follow count
        // changes.
        adapter.notifyDataSetChanged();
    }
}
