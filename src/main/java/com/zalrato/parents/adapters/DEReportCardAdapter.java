/*
 * Turns a list of report card time frames into one flat list of mixed row objects and draws each
 * object with a layout chosen by its class. The adapter starts with a single loading row.
 * setTimeFrames replaces the whole display list, and addDocuments appends document and video rows
 * to it. getItemViewType and getView both branch on the same simple class name, so the recycled
 * view handed to getView already has the layout for that row's type. Only the update step runs on
 * reuse.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEDocument;
import com.zalrato.parents.models.DELoading;
import com.zalrato.parents.models.DEReportCardClose;
import com.zalrato.parents.models.DEReportCardGroup;
import com.zalrato.parents.models.DEReportCardItem;
import com.zalrato.parents.models.DEReportCardSubject;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.models.DETimeFrame;

import java.util.ArrayList;

/**
 * Flattens time frames into one mixed list: frame, student, groups, subjects with their items,
 * then a close row per student; the report card's documents and video (a String) follow. The row
 * kind comes from the simple class name.
 */
public class DEReportCardAdapter extends BaseAdapter {
    /**
     * Holds the rows in display order. The position in this list is also the row id.
     */
    ArrayList<Object> displayList;
    
    public DEReportCardAdapter() {
        this.displayList = new ArrayList<Object> ();
        
        // The loading placeholder stays visible until setTimeFrames clears the list.
        this.displayList.add(new DELoading());
    }

    @Override
    public int getCount() {
        return this.displayList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.displayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Extended and simple items get separate types because they use different layouts. The
        // cases here use 0 to 9, within getViewTypeCount().
        String className = this.getSimpleClassName(this.getItem(position));
        
        switch (className) {
        case "DETimeFrame": return 0;
        case "DEStudent": return 1;
        case "DEReportCardGroup": return 2;
        case "DEReportCardSubject": return 3;
        case "DEReportCardItem":
            // Items need a second check because an extended item and a simple item inflate
            // different layouts.
            DEReportCardItem item = (DEReportCardItem) this.getItem(position);
            if (item.isExtended()) { return 4; } else { return 5; }
        case "DEReportCardClose": return 6;
        case "DELoading": return 7;
        case "DEDocument": return 8;
        case "String": return 9;
        default: return 15;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Ten types cover the cases 0 to 9 in getItemViewType.
        return 10;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        View view = convertView;
        Object object = this.getItem(position);
        String className = this.getSimpleClassName(object);
        
        // Inflates only when there is no recycled view. A recycled view comes from the same view
        // type, so it already has the right layout for this class.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (className) {
            case "DETimeFrame": 
                view = inflater.inflate(R.layout.row_time_frame, parent, false);
            break;
            case "DEStudent": 
                view = inflater.inflate(R.layout.row_report_card_student, parent, false);
            break;
            case "DEReportCardGroup": 
                view = inflater.inflate(R.layout.row_report_card_group, parent, false);
            break;
            case "DEReportCardSubject":
                view = inflater.inflate(R.layout.row_report_card_subject, parent, false);
            break;
            case "DEReportCardItem": 
                DEReportCardItem item = (DEReportCardItem) this.getItem(position);
                
                if (item.isExtended()) { 
                   view = inflater.inflate(R.layout.row_report_card_item_extended, parent, false);
                } else { 
                   view = inflater.inflate(R.layout.row_report_card_item_simple, parent, false);
                }
            break;
            case "DEReportCardClose": 
                view = inflater.inflate(R.layout.row_report_card_close, parent, false);
            break;
            case "DELoading": 
                view = inflater.inflate(R.layout.row_loading_posts, parent, false);
            break;
            // Documents and the video string share the document row layout.
            case "DEDocument":
            case "String":
                view = inflater.inflate(R.layout.row_document, parent, false);
            break;
            }
        }
        
        if (view != null) {
            // Loading and close rows have no data to bind, so they keep their layout as inflated.
            switch (className) {
            case "DETimeFrame": 
                this.updateTimeFrame(view, (DETimeFrame) object);
            break;
            case "DEStudent": 
                this.updateStudent(view, (DEStudent) object);
            break;
            case "DEReportCardGroup": 
                this.updateGroup(view, (DEReportCardGroup) object);
            break;
            case "DEReportCardSubject": 
                this.updateSubject(view, (DEReportCardSubject) object);
            break;
            case "DEReportCardItem": 
                this.updateItem(view, (DEReportCardItem) object);
            break;
            case "DEDocument":
                // A document is highlighted while it is unread.
                this.updateDocument(view, ((DEDocument) object).getTitle(), !((DEDocument) object).isRead());
            break;
            case "String":
                // The video row always uses the localized "video" title and is never highlighted.
                this.updateDocument(view, view.getContext().getString(R.string.video), false);
            break;
            }
        }
        
        return view;
    }
    
    private void updateTimeFrame(View view, DETimeFrame timeFrame) {
        DETextView timeFrameName = (DETextView) view.findViewById(R.id.timeFrameName);
        
        timeFrameName.setText(timeFrame.getName());
    }
    
    private void updateStudent(View view, DEStudent student) {
        DETextView studentName = (DETextView) view.findViewById(R.id.studentName);
        ImageView studentImage = (ImageView) view.findViewById(R.id.studentImage);
        
        studentName.setText(student.getName());
        student.putInImageView(studentImage);
    }
    
    private void updateGroup(View view, DEReportCardGroup group) {
        DETextView groupName = (DETextView) view.findViewById(R.id.groupName);
        
        groupName.setText(group.getName());
    }
    
    private void updateSubject(View view, DEReportCardSubject subject) {
        DETextView subjectName = (DETextView) view.findViewById(R.id.subjectName);
        
        subjectName.setText(subject.getName());
    }
    
    private void updateDocument(View view, String title, boolean isNew) {
        DETextView documentTitle = (DETextView) view.findViewById(R.id.document_title);
        
        documentTitle.setText(title);
        // Sets the highlight with GONE or VISIBLE on every bind, so a recycled document row does
        // not keep an earlier highlight.
        view.findViewById(R.id.highlight).setVisibility(isNew ? View.VISIBLE : View.GONE);
    }
    
    private void updateItem(View view, DEReportCardItem item) {
        Resources mRes = view.getContext().getResources();

        DETextView itemName = (DETextView) view.findViewById(R.id.itemName);
        
        itemName.setText(item.getName());
        
        View separator = view.findViewById(R.id.separator);
        
        // The separator is hidden on the first item of a subject and shown on every other item.
        separator.setVisibility(item.isFirstItem() ? View.GONE : View.VISIBLE);
        
        DETextView itemValue = (DETextView) view.findViewById(R.id.itemValue);
        
        itemValue.setText(item.getValue());
        
        if (item.isRed()) {
            itemValue.setTextColor(mRes.getColor(android.R.color.holo_red_light));
        } else {
            itemValue.setTextColor(mRes.getColor(R.color.reportCard_font));
        }
        
        // Text size is 16 sp, or 14 sp for extended items, and "bigger" overrides both with 22 sp.
        // For example, an item that is both extended and bigger is drawn at 22 sp.
        float textSize = 16;
        
        if (item.isExtended()) {
            textSize = 14;
        }
        
        if (item.isBigger()) {
            itemValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else {
            itemValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize); //set in sp        
        }
        
        ImageView isNew = (ImageView) view.findViewById(R.id.isNew);
        
        // INVISIBLE rather than GONE keeps the space for the marker, so item rows line up whether
        // or not they are new.
        isNew.setVisibility(item.isNew() ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Keeps the text after the last '.', e.g. "class com.zalrato.parents.models.DEStudent"
     * gives "DEStudent". The switches match on these names, so renaming a model class changes
     * which row kind is chosen.
     */
    private String getSimpleClassName(Object object) {
        String className = object.getClass().toString();
        String simpleClassName = "";

        for (int i = 0; i < className.length(); i++) {
            if (className.charAt(i) == '.') {
                simpleClassName = "";
            } else {
                simpleClassName += className.charAt(i);
            }
        }
        return simpleClassName;
    }
    
    /**
     * Clearing first drops the loading row and anything added before, including documents.
     * addDocuments therefore has to run after this call for its rows to remain.
     */
    public void setTimeFrames(ArrayList<DETimeFrame> aTimeFrameList) {
        this.displayList.clear();
        
        for (DETimeFrame timeFrame : aTimeFrameList) {
            this.displayList.add(timeFrame);
            for (DEStudent student : timeFrame.getStudents()) {
                this.displayList.add(student);
                for (DEReportCardGroup group : student.getReportCardGroups()) {
                    this.displayList.add(group);
                    for (DEReportCardSubject subject : group.getSubjects()) {
                        this.displayList.add(subject);
                        this.displayList.addAll(subject.getItems());
                    }
                }
                // Each student's block ends with a close row after all of its groups.
                this.displayList.add(new DEReportCardClose());
            }
        }
        
        this.notifyDataSetChanged();
    }

    /**
     * Adds the report card's documents after the time frames, then its video when it has one.
     */
    public void addDocuments(ArrayList<DEDocument> documents, String video) {
        this.displayList.addAll(documents);
        // An empty video string adds no row. Otherwise the string itself becomes the final row.
        if (!video.isEmpty())
            this.displayList.add(video);
        this.notifyDataSetChanged();
    }

}
