/*
 * Shows a diary as an expandable list in which each diary group is a header row and each of its
 * activities is a child row. Every lookup goes through the diary field, which starts null and is
 * replaced by setDiary. While no diary is set, the group count is zero and the child lookups
 * return null. Each child row draws the activity's name, then builds its status area from the
 * pipe-separated status type, or from an edit field or a "not available" text when the activity is
 * empty. Group rows show the group name, and each group is expanded as soon as its header is
 * drawn.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.views.DEFontUtil;
import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEDiary;
import com.zalrato.parents.models.DEDiaryActivity;
import com.zalrato.parents.models.DEDiaryGroup;
import com.zalrato.parents.views.DEDiaryEditText;

public class DEDiaryActivitiesAdapter extends BaseExpandableListAdapter {   
    private Context context;
    private DEDiary diary;
    
    /**
     * The diary stays null until setDiary is called, so a new adapter reports zero groups.
     */
    public DEDiaryActivitiesAdapter(Context context) {
        this.diary   = null;
        this.context = context;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions (see getGroupId and getChildId), so they are not stable across
        // data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the activity only when a diary exists, it has groups, and the requested group
        // has at least one activity. Otherwise it returns null, which getChildView treats as an
        // empty row.
        if (diary != null && diary.getDiaryGroups().size() > 0 && diary.getDiaryGroups().get(groupPosition).getActivityList().size() > 0) {
            return diary.getDiaryGroups().get(groupPosition).getActivityList().get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Builds a plain text view with the book font and the "not available" string. It is used when
     * an empty activity cannot be filled in by the responsible person.
     */
    private TextView getNotAvailableView() {
        TextView notAvailableView = new DETextView(context);
        
        DEFontUtil.applyFont(notAvailableView, context.getString(R.string.font_book));
        
        notAvailableView.setText(context.getString(R.string.diary_not_available));
        
        return notAvailableView;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        
        // A fresh row is inflated on every call and convertView is not used, so the status
        // container never holds views left over from another activity.
        if (diary != null && diary.getDiaryGroups().size() > 0 && diary.getDiaryGroups().get(groupPosition).getActivityList().size() > 0) {
        
            LayoutInflater inflater = (LayoutInflater) context 
                                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            View itemRow = inflater.inflate(R.layout.row_diary_item, parent, false);
    
            // Forces a horizontal layout when the row root is a LinearLayout, so the name and the
            // status area sit side by side.
            if (itemRow instanceof LinearLayout) {
                ((LinearLayout) itemRow).setOrientation(LinearLayout.HORIZONTAL);
            }

            TextView  itemName   = (TextView ) itemRow.findViewById(R.id.diary_item_name);
            LinearLayout itemStatus = (LinearLayout) itemRow.findViewById(R.id.diary_item_status);
    
            // Clears any status children declared in the layout before this activity's views are
            // added.
            itemStatus.removeAllViews();
            
            DEDiaryActivity diaryActivity = (DEDiaryActivity) getChild(groupPosition, childPosition);
            
            if (diaryActivity == null) {
                return itemRow;
            }
            
            // Appends the localized "at" word and the time when a time is present. For example,
            // name "Lunch" with time "12:00" shows "Lunch <at> 12:00".
            if (diaryActivity.getTime() == null || diaryActivity.getTime().isEmpty()) {
                itemName.setText(diaryActivity.getName());
            } else {
                itemName.setText(diaryActivity.getName() + " " + context.getString(R.string.diary_at) + " " + diaryActivity.getTime());
            }
            
            // New activities are drawn in bold and all others in normal weight.
            if (diaryActivity.isNew()) {
                itemName.setTypeface(null, Typeface.BOLD);
            } else {
                itemName.setTypeface(null, Typeface.NORMAL);
            }
            
            // An empty activity returns early, so none of the status types below are drawn for it.
            if (diaryActivity.isEmpty()) {
                
                if (diaryActivity.getStatusType().equals("LargeText")) {
                    itemName.setVisibility(View.GONE);
                }
                
                if (diaryActivity.isFilledByResponsible()) {
                    // Because inflate is given itemStatus as its root, it attaches the edit layout
                    // and returns itemStatus itself. The lookup of itemTextEdit therefore searches
                    // inside the status container.
                    LinearLayout itemTextEditMain = (LinearLayout) inflater.inflate(R.layout.row_diary_item_edit, itemStatus);
                    DEDiaryEditText itemTextEdit  = (DEDiaryEditText) itemTextEditMain.findViewById(R.id.itemTextEdit);
                    
                    // Links the edit field to this activity so the field can work with it.
                    itemTextEdit.setDiaryActivity(diaryActivity);
                    
                    return itemRow;
                        
                } else {
                    itemStatus.addView(getNotAvailableView());
                    
                    return itemRow;
                }
            }
    
            String[] statusTypes = null;
            
            // A status type can name several kinds separated by '|'. For example, "Icon|Text"
            // becomes ["Icon", "Text"], and the loop adds an icon and then a text view in that
            // order.
            if (diaryActivity.getStatusType().contains("|")) {
                statusTypes = diaryActivity.getStatusType().split("\\x7C");
            } else {
                statusTypes = new String[]{diaryActivity.getStatusType()};
            }
            
            for (int i = 0; i < statusTypes.length; i++) {
                // No icon is drawn when the icon name is null or "question".
                if (statusTypes[i].equals("Icon") && diaryActivity.getStatusIcon() != null && ! diaryActivity.getStatusIcon().equals("question")) {
                    ImageView icon = new ImageView(context);
                    icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), getResourceIdFromIconName(diaryActivity.getStatusIcon())));
                    icon.setPadding(5, 0, 0, 0);
                    itemStatus.addView(icon);
                }
                
                if (statusTypes[i].equals("Text")) {
                    View itemTextViewMain = inflater.inflate(R.layout.row_diary_item_text, itemStatus, false);
                    itemStatus.addView(itemTextViewMain);
                    DETextView   itemTextView     = (DETextView) itemTextViewMain.findViewById(R.id.itemTextView);
                    String statusName = diaryActivity.getStatusName();
                    // Falls back to the "not available" string when the status has no name.
                    if (statusName == null || statusName.isEmpty()) {
                        statusName = context.getString(R.string.diary_not_available);
                    }
                    itemTextView.setText(statusName);
                }
                
                // A large-text status hides the activity name so the text can use the row. It
                // shows an editable field when the responsible person fills it in, and read-only
                // text otherwise.
                if (statusTypes[i].equals("LargeText")) {
                    itemName.setVisibility(View.GONE);
                    
                    if (diaryActivity.isFilledByResponsible()) {
                        LinearLayout itemTextEditMain = (LinearLayout) inflater.inflate(R.layout.row_diary_item_edit, itemStatus);
                        DEDiaryEditText itemTextEdit  = (DEDiaryEditText) itemTextEditMain.findViewById(R.id.itemTextEdit);
                        
                        itemTextEdit.setDiaryActivity(diaryActivity);
                    } else {
                        View itemTextViewMain = inflater.inflate(R.layout.row_diary_item_text, itemStatus, false);
                        itemStatus.addView(itemTextViewMain);
                        DETextView   itemTextView     = (DETextView) itemTextViewMain.findViewById(R.id.itemTextView);
                        itemTextView.setText(diaryActivity.getStatusName());
                    } 
                }
                
                // A numeric status shows the status value rather than the status name.
                if (statusTypes[i].equals("Number")) {
                    View itemTextViewMain = inflater.inflate(R.layout.row_diary_item_text, itemStatus, false);
                    itemStatus.addView(itemTextViewMain);
                    DETextView   itemTextView     = (DETextView) itemTextViewMain.findViewById(R.id.itemTextView);
                    itemTextView.setText(diaryActivity.getStatusValue());
                }
            }
            
            return itemRow;
        } else {
            return null;
        }
        
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A missing diary or an empty group list gives zero children, and so does a null group at
        // this position.
        if (diary != null && diary.getDiaryGroups().size() > 0) {
            
            DEDiaryGroup diaryGroup = diary.getDiaryGroups().get(groupPosition);
            if (diaryGroup != null) {
                return diaryGroup.getActivityList().size();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (diary != null && diary.getDiaryGroups().size() > 0) {
            return diary.getDiaryGroups().get(groupPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        if (diary != null) {
            return diary.getDiaryGroups().size();
        } else {
            return 0;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        
        // Returns null for a missing diary, an empty group list, or a position past the last
        // group.
        if (diary == null || diary.getDiaryGroups().size() == 0 || groupPosition >= diary.getDiaryGroups().size()) {
            return null;
        }
        
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context 
                                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            convertView = inflater.inflate(R.layout.row_diary_group, parent, false);
        }
        
        if (convertView != null) {
            DETextView textView = (DETextView) convertView.findViewById(R.id.diary_group_text_view);
            textView.setText(diary.getDiaryGroups().get(groupPosition).getName());
        }
        
        // The parent must be an ExpandableListView. Expanding here on every draw re-opens any
        // group that was collapsed as soon as its header is drawn again.
        ExpandableListView mExpandableList = (ExpandableListView)parent;
        mExpandableList.expandGroup(groupPosition);

       return convertView;
    }

    /**
     * Maps an icon name to the drawable named "ic_" plus that name in the app package. For
     * example, "happy" looks up "ic_happy". Android's getIdentifier returns 0 when no such
     * drawable exists.
     */
    private int getResourceIdFromIconName(String iconName) {
        String resourceName = "ic_" + iconName;
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    public DEDiary getDiary() {
        return diary;
    }

    /**
     * Replaces the diary without calling notifyDataSetChanged, so the list redraws only when that
     * is triggered separately.
     */
    public void setDiary(DEDiary diary) {
        this.diary = diary;
    }

}
