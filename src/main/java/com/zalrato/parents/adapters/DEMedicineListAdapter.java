/*
 * Shows one list row per medicine entry, drawn from a replaceable medicine list that starts empty.
 * Each row shows the medicine name, the dose with its presentation, the date range, and the dose
 * times joined into one line. Row ids come from the medicine ids.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrato.common.util.DETime;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEMedicineData;
import com.zalrato.parents.models.DEMedicineDataList;

public class DEMedicineListAdapter extends BaseAdapter {
    private final Context context;
           private DEMedicineDataList medicineList;
    
    public DEMedicineListAdapter(Context context) {
        this.context    = context;
        // Starting with an empty list lets the adapter be attached before any data arrives.
        medicineList    = new DEMedicineDataList();
    }

    @Override
    public int getCount() {
        return this.medicineList.getList().size();
    }

    @Override
    public Object getItem(int position) {
        return this.medicineList.getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the medicine id as the row id. Together with hasStableIds returning true, this
        // expects each medicine in the list to have a distinct id.
        DEMedicineData data = this.medicineList.getList().get(position);
        return data.getIdMedicine();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
            // Reuses the recycled row when one is given. Every field below is set again on each
            // call, so nothing from the previous medicine remains.
            if (rowView == null) {
                //get new view if convert view is null
            
                LayoutInflater inflater = (LayoutInflater) context 
                                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                rowView = inflater.inflate(R.layout.row_medicine_list, parent, false);
            }
            
            DEMedicineData medicine = (DEMedicineData) getItem(position);
            
            TextView textViewMedicineName = (TextView) rowView.findViewById(R.id.textViewMedicineName);
            textViewMedicineName.setText(medicine.getName());
            
            TextView textViewDose= (TextView) rowView.findViewById(R.id.textViewDose);
            
            // Shows the dose followed by the presentation name in parentheses, for example "5 ml
            // (<presentation name>)".
            textViewDose.setText(medicine.getDose() + " (" + medicine.getPresentation().getName() + ")");
            
            TextView textViewPeriod = (TextView) rowView.findViewById(R.id.textViewPeriod);
            // The period reads "<start> <to> <end>", with the localized lower-case "to" word in
            // the middle.
            textViewPeriod.setText(medicine.getStartDate().getDateFormat() + " " + 
                                   context.getString(R.string.to__lower_case) + " " + 
                                   medicine.getEndDate().getDateFormat());
            
            TextView textViewTime = (TextView) rowView.findViewById(R.id.textViewTime);
            
            String formattedTime = "";
            
            // Joins the times with " / ". For example, times A and B give "A / B", and a single
            // time has no separator.
            for (DETime time : medicine.getTimeList()) {
                if (!formattedTime.isEmpty()) {
                    formattedTime += " / ";
                }
                
                formattedTime += time.getStringFormat();
            }
            
            textViewTime.setVisibility(View.VISIBLE);
            
            // An empty time list shows the "whenever" string instead of a blank line.
            if (formattedTime.isEmpty()) {
                textViewTime.setText(context.getString(R.string.medicine_whenever));
            } else {
                textViewTime.setText(formattedTime);
            }

            return rowView;        
    }
    
    @Override
    public int getViewTypeCount() {
            return 1;
    }

    public final DEMedicineDataList getMedicineList() {
        return medicineList;
    }

    /**
     * Swaps in the new list and notifies the list so it redraws with the new count and rows.
     */
    public final void setMedicineList(DEMedicineDataList medicineList) {
        this.medicineList = medicineList;
        this.notifyDataSetChanged();
    }
}
