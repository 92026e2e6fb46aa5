/*
 * Shows a student list in which each row has a name and a checkbox. The check state is kept by the
 * parent ListView's item check state rather than in the student data. Clicking either the checkbox
 * or the row toggles that state, and each bind copies the state back into the checkbox. Row ids
 * are the student ids.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrato.parents.R;
import com.zalrato.parents.models.DEStudentData;
import com.zalrato.parents.models.DEStudentDataList;

public class DEStudentAdapter extends BaseAdapter {
    private final Context           context;
           private DEStudentDataList studentList;
    
    public DEStudentAdapter(Context context) {
        this.context        = context;
        // Starting with an empty list lets the adapter be attached before any data arrives.
        this.studentList    = new DEStudentDataList();
    }

    @Override
    public int getCount() {
        return this.studentList.getList().size();
    }

    @Override
    public Object getItem(int position) {
        return this.studentList.getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        DEStudentData student = this.studentList.getList().get(position);
        // The student id is the row id, so stable ids rely on each student in the list having a
        // distinct id.
        return student.getIdStudent();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
            if (rowView == null) {
                //get new view if convert view is null
            
                LayoutInflater inflater = (LayoutInflater) context 
                                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                rowView = inflater.inflate(R.layout.row_student_list, parent, false);
            }
            
            final DEStudentData student = (DEStudentData) getItem(position);
            
            TextView   studentName     = (TextView) rowView.findViewById(R.id.studentName);
            CheckBox   studentCheckBox = (CheckBox) rowView.findViewById(R.id.studentCheckBox);
            
            studentName.setText(student.getName());
            
            // The parent must be a ListView, because the check state is read from it and written
            // to it.
            ListView lv = (ListView) parent;
            
            // Recycled rows get the checkbox state for their current position, not the state left
            // from the student they showed before.
            studentCheckBox.setChecked(lv.isItemChecked(position));
            
            // The listeners are set again on every bind, so a recycled row acts on its new
            // position.
            studentCheckBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Clicking the checkbox toggles its own checked state, and this line flips the
                    // list's state to match it.
                    lv.setItemChecked(position, !lv.isItemChecked(position));
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Clicking the row flips the list's state and sets the checkbox to the same
                    // value so the two stay in step.
                    boolean checked = !lv.isItemChecked(position);
                    lv.setItemChecked(position, checked);
                    studentCheckBox.setChecked(checked);
                }
            });
            
            return rowView;        
    }
    
    @Override
    public int getViewTypeCount() {
            return 1;
    }

    public final DEStudentDataList getStudentList() {
        return studentList;
    }

    /**
     * Swaps in the new list and notifies the list so it redraws.
     */
    public final void setStudentList(DEStudentDataList studentList) {
        this.studentList = studentList;
        this.notifyDataSetChanged();
    }
}
