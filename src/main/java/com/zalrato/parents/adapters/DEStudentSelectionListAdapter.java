/*
 * Shows one button per student. Tapping a button passes that student to a selection callback. Each
 * row also shows the student's picture. On first display the picture's download is started from
 * the thumbnail URL, and a boy or girl avatar stands in until a bitmap exists. setStudentImage
 * lets a finished image be placed on the matching student and the list redrawn.
 */
package com.zalrato.parents.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEImageComponentNEW;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.models.DEStudentList;

public class DEStudentSelectionListAdapter extends BaseAdapter {
	
	private final StudentSelectionCallback studentSelectionCallback;
    private final Context            context;
    private DEStudentList            studentList;
    
    public DEStudentSelectionListAdapter(Context context, StudentSelectionCallback studentSelectionCallback) {
        this.context                  = context;
        // The callback may be null, in which case tapping a student does nothing.
        this.studentSelectionCallback = studentSelectionCallback;
        this.studentList              = new DEStudentList();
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
        DEStudent student = this.studentList.getList().get(position);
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
                
                rowView = inflater.inflate(R.layout.row_student_selection, parent, false);
            }
            
            DEStudent student = (DEStudent) getItem(position);
            
            Button        buttonName = (Button)        rowView.findViewById(R.id.buttonName);
            
            // The student is stored as the button's tag so the click handler reads the student
            // bound to the row at click time.
            buttonName.setTag(student);
            
            buttonName.setText(student.getName());
            
            buttonName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DEStudent selectedStudent = (DEStudent) v.getTag();
					
					if (studentSelectionCallback != null) {
						studentSelectionCallback.onStudentSelected(selectedStudent);
					}
				}
			});
            
            DEImageComponentNEW imageStudent = (DEImageComponentNEW) rowView.findViewById(R.id.imageStudent);
            
            try {
	            DEImage image = student.getImage();
	            
	            // The context must be an Activity, because the image download is given the
	            // activity. A failed cast is caught below.
	            Activity activity = (Activity) context;
	                
	            // A download starts only while the image status is UNKNOWN and a thumbnail URL
	            // exists. Setting EXCECUTING before doExecute stops later binds of this row from
	            // starting a second download.
	            if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && ! student.getThumbnailURL().isEmpty()) {
	                DEServiceCallerURLImageGet callerURLImageGet = new DEServiceCallerURLImageGet(activity, image, student.getThumbnailURL());
	                
	                image.setServiceStatus(DEServiceStatus.EXCECUTING);
	                
	                callerURLImageGet.doExecute();
	            }
	            
	            // A student with no bitmap yet gets a gender-based avatar.
	            if (! image.hasBitmap()) {
	                if (student.isMale()) {
	                    image.setBitmapImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_menino));
	                } else {
	                    image.setBitmapImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.avatar_menina));
	                }
	                
	                // When no download is running, the status is marked COMPLETED. A student with
	                // an empty thumbnail URL therefore gets the avatar and is never fetched again,
	                // because only UNKNOWN starts a download.
	                if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
	                    image.setServiceStatus(DEServiceStatus.COMPLETED);
	                }
	            }
	            
	            imageStudent.setImage(image);
            } catch (Exception e) {
                // Any failure while preparing the picture is reported through DEBug, and the row
                // is still returned with its name button set.
                new DEBug(this.getClass().getSimpleName(), "getView", e).doReportBug();
            }
            
            return rowView;        
    }
    
    @Override
    public int getViewTypeCount() {
            return 1;
    }

    public final DEStudentList getStudentList() {
        return studentList;
    }

    public final void setStudentList(DEStudentList studentList) {
        this.studentList = studentList;
        this.notifyDataSetChanged();
    }
    
    /**
     * Finds the first student whose id equals aIdStudent, stores the image on that student, and
     * redraws the list. When no student matches, nothing changes and no redraw happens.
     */
    public final void setStudentImage(Integer aIdStudent, DEImage image) throws Exception {
        for (DEStudent student : this.studentList.getList()) {
            if (student.getIdStudent().equals(aIdStudent)) {
                student.setImage(image);
                this.notifyDataSetChanged();
                break;
            }
        }
    }
    
    /**
     * Implemented by the screen that reacts when a student's button is tapped.
     */
    public interface StudentSelectionCallback {
    	public void onStudentSelected(DEStudent student);
    }
    
}
