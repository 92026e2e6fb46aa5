/*
 * Feeds a list view with a timeline filter menu built from a DETimelineHolder: a header row, one
 * row per post-type filter, a second header row, then one row per followed timeline. getCount,
 * getItem and getItemViewType each work out the row kind from the current size of the post filter
 * list, so the holder's lists must not change between those calls. getView inflates a layout
 * chosen by the item's class and fills it through one of three prepare methods. Tapping a filter
 * or timeline row flips that model's selected flag and calls onFilterChange on the hosting
 * context, which must be a DETimelineView.
 */
package com.zalrato.parents.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DEPostTypeFilter;
import com.zalrato.parents.models.DETimeline;
import com.zalrato.parents.models.DETimelineHolder;
import com.zalrato.parents.views.DETimelineView;

public class DETimelineAdapter extends BaseAdapter {

    /**
     * Read again on every call and never copied here, so the rows always follow the holder's
     * current lists.
     */
    DETimelineHolder timelineHolder;

    public DETimelineAdapter(DETimelineHolder timelineHolder) {
        this.timelineHolder = timelineHolder;
    }

    @Override
    public int getCount() {
        // Two header rows plus both lists; for example, 3 filters and 2 timelines give 7 rows.
        return 2 + timelineHolder.getPostFilters().size() + timelineHolder.getFollowedTimelines().size();
    }

    @Override
    public Object getItem(int i) {
        // With 3 filters the rows are: position 0 is a header, positions 1 to 3 are filters 0 to
        // 2, position 4 is the second header, and position 5 onward are timelines.
        int filterPostCount = timelineHolder.getPostFilters().size();

        // Group headers are string resource ids kept as text
        if (i == 0) {
            // Returned as text so that prepareGroupView can parse it back into an id, so both
            // header strings must stay purely numeric.
            return "2131886338";
        }

        if (i == filterPostCount+1) {
            return "2131886337";
        }

        // The position 0 test above must come first, since position 0 also passes this test and
        // would ask for index -1.
        if (i < filterPostCount+1) {
            return timelineHolder.getPostFilters().get(i-1);
        }

        // With 3 filters, position 5 maps to timeline index 0 (5 - 3 - 2).
        return timelineHolder.getFollowedTimelines().get(i-filterPostCount-2);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever either list changes size.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct values getItemViewType returns: 0 for headers, 1 for filters and
        // 2 for timelines.
        return 3;
    }

    @Override
    public int getItemViewType (int position) {
        int filterPostCount = timelineHolder.getPostFilters().size();
        // Follows the same branch order as getItem, so a view recycled for a position always comes
        // from a row of the same kind.
        if (position == 0) return 0;
        if (position == filterPostCount + 1) return 0;
        if (position < filterPostCount + 1) return 1;
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        Object item = getItem(position);
        View gotView = convertView;

        // A recycled view is used as is; the list view passes back only views of the type
        // getItemViewType reported, so its layout already fits the item.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item instanceof String) {
                gotView = inflater.inflate(R.layout.row_timeline_filter_group,parent,false);
            } else if (item instanceof DETimeline) {
                gotView = inflater.inflate(R.layout.row_timeline_select,parent,false);
            } else if (item instanceof DEPostTypeFilter) {
                // Filters reuse the timeline row layout, which is why both prepare methods look up
                // the same view ids.
                gotView = inflater.inflate(R.layout.row_timeline_select,parent,false);
            }

        }

        if (gotView != null && item != null) {
            if (item instanceof DETimeline) {

                prepareTimelineView(gotView, (DETimeline) item);

            } else if (item instanceof DEPostTypeFilter) {

                preparePostFilterView(gotView, (DEPostTypeFilter) item);

            } else {
                // Any item that is neither a timeline nor a filter is handled as a header string.
                prepareGroupView(gotView,(String) item);
            }
        }

        return gotView;
    }

    /**
     * The description and main_layout views must exist in the row, while the image and check mark
     * views are optional and skipped when absent.
     */
    private void prepareTimelineView(View rowView, DETimeline timeline) {
        DETextView descriptionView = (DETextView)rowView.findViewById(R.id.timeline_desc);
        // The description's selected state and the check mark's visibility both follow
        // timeline.isSelected().
        descriptionView.setSelected(timeline.isSelected());
        descriptionView.setText(timeline.getDescription());

        ImageView imageView = (ImageView) rowView.findViewById(R.id.timeline_image);
        if (imageView!=null) {
            timeline.putTimelineImageInView(imageView);
        }
        View selectedImage = rowView.findViewById(R.id.selected);
        if (selectedImage!=null) {
            selectedImage.setVisibility(timeline.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        LinearLayout linearLayout  = (LinearLayout)rowView.findViewById(R.id.main_layout);
        // The model goes in the tag and is set again on every bind, so a click on a recycled row
        // acts on the item it currently shows.
        linearLayout.setTag(timeline);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DETimeline timeline = (DETimeline)view.getTag();
                // Only the model flag changes here; redrawing is left to onFilterChange, and a
                // context of any other class throws ClassCastException.
                timeline.setSelected(!timeline.isSelected());
                ((DETimelineView)view.getContext()).onFilterChange();
            }
        });
    }

    private void prepareGroupView(View rowView, String description) {

        // Turns the numeric header text back into a resource id; a non-numeric string throws
        // NumberFormatException.
        int resourceValue = Integer.parseInt(description);

        TextView textView = (TextView)rowView.findViewById(R.id.timeline_filter_group_name);
        textView.setText(rowView.getContext().getResources().getText(resourceValue));
    }

    /**
     * Same binding as prepareTimelineView, except that the label comes from the filter's post type
     * and the image is always the fixed filter icon.
     */
    private void preparePostFilterView(View rowView, DEPostTypeFilter timeline) {
        Context context = rowView.getContext();
        DETextView descriptionView = (DETextView)rowView.findViewById(R.id.timeline_desc);
        descriptionView.setSelected(timeline.isSelected());

        // Stays empty for a post type that matches no case below, which leaves the label blank.
        String description = "";

        switch(timeline.getIdPostType()) {
            case DEPost.POST_TYPE_TEXT : //Post Text
                description = context.getResources().getString(R.string.filter_post_text); break;

            case DEPost.POST_TYPE_DIARY : //Post Diary
                description = context.getResources().getString(R.string.filter_post_diary); break;

            case DEPost.POST_TYPE_FINANCE: //Post Financial
                description = context.getResources().getString(R.string.filter_post_finance); break;

            case DEPost.POST_TYPE_ALBUM : //Post Album
                description = context.getResources().getString(R.string.filter_post_album); break;

            case DEPost.POST_TYPE_SURVEY : //Survey
                description = context.getResources().getString(R.string.filter_post_survey); break;

            case DEPost.POST_TYPE_MEAL : //Meal
                description = context.getResources().getString(R.string.filter_post_meal); break;

            case DEPost.POST_TYPE_MEDICINE_RECORD : //Medicine
                description = context.getResources().getString(R.string.filter_post_medicine); break;

            case DEPost.POST_TYPE_ACCESS: //Access control
                description = context.getResources().getString(R.string.access_control); break;

            case DEPost.POST_TYPE_CLASSROOM : //Classroom
                description = context.getResources().getString(R.string.filter_post_classroom); break;

            case DEPost.POST_TYPE_NEWS : //News
                description = context.getResources().getString(R.string.title_news); break;

            case DEPost.POST_TYPE_CLASS_DIARY_EVENT : //Events
                description = context.getResources().getString(R.string.menu_class_diary_events); break;

            case DEPost.POST_TYPE_PDF : //PDF documents
                description = context.getResources().getString(R.string.filter_pdf_documents); break;

            case DEPost.POST_TYPE_TEST_RESULTS : //Test results
                description = context.getResources().getString(R.string.filter_test_results); break;

            case DEPost.POST_TYPE_TEST_CONTENTS : //Test Contents
                description = context.getResources().getString(R.string.filter_test_contents); break;
        }

        descriptionView.setText(description);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.timeline_image);
        if (imageView!=null) {
            imageView.setImageResource(R.drawable.ic_filter_white);
        }
        View selectedImage = rowView.findViewById(R.id.selected);
        if (selectedImage!=null) {
            selectedImage.setVisibility(timeline.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        LinearLayout linearLayout  = (LinearLayout)rowView.findViewById(R.id.main_layout);
        linearLayout.setTag(timeline);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DEPostTypeFilter timeline = (DEPostTypeFilter)view.getTag();
                timeline.setSelected(!timeline.isSelected());
                ((DETimelineView) view.getContext()).onFilterChange();
            }
        });
    }

}
