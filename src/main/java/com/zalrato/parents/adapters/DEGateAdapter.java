/*
 * Backs a list view of school gates with a DEGateDataList, inflating one row_gate_list row per
 * gate and filling it with the gate's name. The adapter starts with an empty list. setGateList
 * swaps in a whole new list and tells the view to redraw.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrato.parents.R;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DEGateDataList;

/**
 * Flat list of the school gates the user can choose as destination.
 */
public class DEGateAdapter extends BaseAdapter {
    private final Context context;
    private DEGateDataList gateList;

    public DEGateAdapter(Context context) {
        this.context = context;
        // An empty list here means getCount returns 0 before setGateList is first called, instead
        // of dereferencing null.
        this.gateList = new DEGateDataList();
    }

    @Override
    public int getCount() {
        return this.gateList.getList().size();
    }

    @Override
    public Object getItem(int position) {
        return this.gateList.getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A recycled row is reused as is; a new row is inflated only when none is given. Passing
        // false keeps the parent for layout parameters only, because the adapter view attaches the
        // row itself.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_gate_list, parent, false);
        }

        DEGateData gate = (DEGateData) getItem(position);

        TextView textViewGateName = (TextView) rowView.findViewById(R.id.textViewGateName);
        textViewGateName.setText(gate.getName());

        return rowView;
    }

    public final DEGateDataList getGateList() {
        return gateList;
    }

    public final void setGateList(DEGateDataList gateList) {
        this.gateList = gateList;
        // Without this call the view would keep drawing the old count and rows after the list is
        // swapped.
        this.notifyDataSetChanged();
    }
}
