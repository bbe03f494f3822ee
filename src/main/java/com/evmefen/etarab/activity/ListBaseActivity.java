package com.evmefen.etarab.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Works like ListActivity for one list, plus an optional second list, each found by id in the
 * current layout.
 */
public class ListBaseActivity extends BaseActivity {

    protected ListAdapter mAdapter;
    protected ListAdapter mAdapter2;
    protected ListView    mList;
    /**
     * Set only by initList2; until then all second-list handling is skipped.
     */
    private boolean       isMultiListView = false;
    protected ListView    mList2;
    private Handler       mHandler        = new Handler();

    private TextView      emptyList;
    private View          list1ContentView;
    private View          list2ContentView;

    /**
     * This method will be called when an item in the first list you registered
     * with {@link #initList1(int, int)} is clicked. Subclasses should override.
     * Subclasses can call getListView().getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     * 
     * @param l
     *            The ListView where the click happened
     * @param v
     *            The view that was clicked within the ListView
     * @param position
     *            The position of the view in the list
     * @param id
     *            The row id of the item that was clicked
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {}

    /**
     * Call after setContentView; the empty view is android.R.id.empty from the current layout and
     * applies only to the first list.
     */
    public void initList1(int listViewId, int contentViewId) {
        mList = (ListView) findViewById(listViewId);
        list1ContentView = findViewById(contentViewId);
        emptyList = (TextView) findViewById(android.R.id.empty);
        mList.setEmptyView(emptyList);
    }

    /**
     * Marks the activity as having two lists; call after the layout containing listViewId is set.
     */
    public void initList2(int listViewId, int contentViewId) {
        mList2 = (ListView) findViewById(listViewId);
        list2ContentView = findViewById(contentViewId);
        isMultiListView = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Both lists are resolved before the superclass restores view state, so the list views
        // exist when their state is applied.
        getList1View();
        getList2View();
        super.onRestoreInstanceState(state);
    }

    /**
     * False during the first onContentChanged, so adapters are not re-applied before any were set;
     * true on every later change.
     */
    private boolean mFinishedStart = false;

    /**
     * Posted from onContentChanged, so focus is offered after that method returns.
     */
    private Runnable mRequestFocus = new Runnable() {
                                       @Override public void run() {
                                           getList1View().focusableViewAvailable(getList1View());

                                           if (ListBaseActivity.this.isMultiListView) {
                                               getList2View().focusableViewAvailable(getList2View());
                                           }
                                       }
                                   };

    /**
     * This method will be called when the first list's content view is being
     * instantiated.
     * 
     * @see #initList1(int, int)
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        if (getList1View() != null) {

            getList1View().setOnItemClickListener(mOnClickListener);

            // The empty view is shown for zero items only when an adapter exists; otherwise its
            // visibility is left as is.
            if (getList1View().getEmptyView() != null && mAdapter != null) {
                getList1View().getEmptyView().setVisibility(mAdapter.getCount() == 0 ?
                    View.VISIBLE : View.GONE);
            }

            // After a later content change, the stored adapters are attached again to the list
            // views.
            if (mFinishedStart) {
                setList1Adapter(mAdapter);
            }
        }

        // Without initList2, mList2 may be null, so this block is guarded by the flag.
        if (isMultiListView) {
            getList2View().setOnItemClickListener(mOnClickListener);
            if (mFinishedStart) {
                setList2Adapter(mAdapter2);
            }
        }

        mHandler.post(mRequestFocus);
        mFinishedStart = true;
    }

    /**
     * Provide the adapter for the list view.
     */
    public void setList1Adapter(ListAdapter adapter) {
        // Field and view are updated together under the activity's monitor, which setList2Adapter
        // also takes.
        synchronized (this) {
            mAdapter = adapter;
            getList1View().setAdapter(adapter);
        }
    }

    /**
     * Provide the adapter for the second list view.
     */
    public void setList2Adapter(ListAdapter adapter) {
        synchronized (this) {
            mAdapter2 = adapter;
            getList2View().setAdapter(adapter);
        }
    }

    /**
     * Set the currently selected list item to the specified position with the adapter's data
     * 
     * @param position
     */
    public void setSelection(int position) {
        // Uses mList directly, unlike the second-list methods, so initList1 must have run first.
        mList.setSelection(position);
    }

    /**
     * Set the currently selected list item to the specified position with the adapter's data
     * 
     * @param position
     */
    public void setSelection2(int position) {
        getList2View().setSelection(position);
    }

    /**
     * Get the position of the currently selected list item.
     */
    public int getSelectedItemPosition() {
        return mList.getSelectedItemPosition();
    }

    /**
     * Get the position of the currently selected list item.
     */
    public int getSelectedItemPosition2() {
        return getList2View().getSelectedItemPosition();
    }

    /**
     * Get the row id of the currently selected list item.
     */
    public long getSelectedItemId() {
        return mList.getSelectedItemId();
    }

    /**
     * Get the row id of the currently selected list item.
     */
    public long getSelectedItem2Id() {
        return getList2View().getSelectedItemId();
    }

    /**
     * Get the activity's first list.
     */
    public ListView getList1View() {
        // If the list is not yet known, the content view given to initList1 is set as the
        // activity's content; with none stored, null is returned.
        if (mList == null) ensureList(list1ContentView);
        return mList;
    }

    /**
     * Get the activity's second list.
     */
    public ListView getList2View() {
        if (mList2 == null) ensureList(list2ContentView);
        return mList2;
    }

    /**
     * Get the ListAdapter associated with this activity's ListView.
     */
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * Get the second ListAdapter associated with this activity's second ListView.
     */
    public ListAdapter getList2Adapter() {
        return mAdapter2;
    }

    private void ensureList(View v) {
        // A null view leaves the current content unchanged.
        if (v != null) setContentView(v);
    }

    /**
     * One listener serves both lists; subclasses tell them apart by the ListView passed to
     * onListItemClick.
     */
    private AdapterView.OnItemClickListener mOnClickListener =
                                                                 new AdapterView.OnItemClickListener() {
                                                                     @Override
                                                                     public void onItemClick(
                                                                             AdapterView parent,
                                                                             View v,
                                                                             int position,
                                                                             long id) {
                                                                         onListItemClick((ListView) parent, v,
                                                                                 position, id);
                                                                     }
                                                                 };
}
