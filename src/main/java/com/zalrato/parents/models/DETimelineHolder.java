package com.zalrato.parents.models;

import android.util.SparseArray;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DEGlobalDataSingleton;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Holds the followed and publish timelines, the post type filters, the extra filters and the
 *  post feed with its date labels.
 */
public class  DETimelineHolder {

    /**
     * The four METHOD_* values are list modes for loadFeed, passed as an argument or stored under
     * LIST_METHOD, which then overrides the argument.
     */
    public static final int METHOD_CLEAR_LIST = 0;

    public static final int METHOD_ADD_BOTTOM = 1;

    public static final int METHOD_ADD_TOP = 2;

    public static final int METHOD_AVOID_LOAD = 3;

    /**
     * Loading bunch of posts from the top
     */
    public static final int LOANDING_TOP = 1;

    /**
     * Loading bunch of posts from the bottom
     */
    public static final int LOANDING_BOTTOM = 2;

    /**
     * Currently not loading new post list
     */
    public static final int LOANDING_NONE = 0;

    /**
     * Key of global data stored on {@link DEGlobalDataSingleton} for the list method.
     */
    public static final String LIST_METHOD = "listMethod";

    /**
     * List of followed timelines by the authenticated user.
     */
    private final ArrayList<DETimeline> followedTimelines;

    /**
     * List of timelines available to publish contents.
     */
    private final ArrayList<DETimeline> publishTimelines;

    /**
     * Mixes DEPost, DEDate labels and a DENotFound marker, so readers must check each element's
     * type before casting.
     */
    private final ArrayList<Object> posts;

    private ArrayList<DEPostTypeFilter> postFilters;

    private ArrayList<String> extraFilters;

    private final SparseArray<DEPostAuthor> authorSparseArray;

    private final DEPostAuthor selfAuthor;

    /**
     * Loading status of post list, one of the LOANDING_* constants.
     */
    private int loadStatus;

    public DETimelineHolder() {
        followedTimelines = new ArrayList<>();
        publishTimelines = new ArrayList<>();
        posts = new ArrayList<>();
        postFilters = new ArrayList<>();
        extraFilters = new ArrayList<>();
        authorSparseArray = new SparseArray<>();
        selfAuthor = new DEPostAuthor();
        loadStatus = LOANDING_NONE;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    /**
     *
     * @return Return post list, already adding {@link DEDate}
     */
    public ArrayList<Object> getPosts() {
        return posts;
    }

    public ArrayList<DETimeline> getFollowedTimelines() {
        return followedTimelines;
    }

    public ArrayList<DETimeline> getPublishTimelines() {
        return publishTimelines;
    }

    /**
     * Only SparseArray.append is used, so a repeated author id replaces the earlier author.
     */
    void addAuthor(DEPostAuthor author) {
        authorSparseArray.append(author.getIdAuthor(), author);
    }

    DEPostAuthor getAuthor(int idAuthor) {
        return authorSparseArray.get(idAuthor);
    }

    /**
     * The list is cleared before parsing, so a JSON error partway through leaves only the
     * timelines read so far.
     */
    public void loadFollowedTimelines(JSONArray timelineArray) throws Exception {
        followedTimelines.clear();
        for (int i = 0; i < timelineArray.length(); i++) {
            JSONObject timelineJSON = timelineArray.getJSONObject(i);
            DETimeline timeline = new DETimeline();
            timeline.load(timelineJSON);
            followedTimelines.add(timeline);
        }
    }

    public void clearSelectedFollowedTimelines() {
        for (DETimeline timeline : followedTimelines) {
            timeline.setSelected(false);
        }
    }

    /**
     * Returns the first timeline with this id, or null when the user does not follow it.
     */
    public DETimeline getFollowedTimelineById(long idTimeline) {
        for (DETimeline timeline : followedTimelines) {
            if (timeline.getIdTimeline() == idTimeline) {
                return timeline;
            }
        }
        return null;
    }

    public void loadPostFilters(JSONArray filterArray) throws Exception {
        // The old list stays in place until the loop ends, so current selections can still be read
        // while the new filters are built.
        ArrayList<DEPostTypeFilter> loadedFilters = new ArrayList<>();
        for (int i = 0; i < filterArray.length() ; i++) {
            JSONObject filterJson = filterArray.getJSONObject(i);
            DEPostTypeFilter filter = new DEPostTypeFilter();
            filter.load(filterJson);
            loadedFilters.add(filter);
            //Maintain selected flag from the current filter list
            for (DEPostTypeFilter currentFilter : postFilters) {
                if (currentFilter.isSelected() && currentFilter.getIdPostType() == filter.getIdPostType()) {
                    filter.setSelected(true);
                }
            }
        }
        // This also clears the old list object, so a list taken earlier from getPostFilters
        // becomes empty; the field then points to the new list.
        postFilters.clear();
        postFilters = loadedFilters;
    }

    /**
     * Select the post type filters given by the post type ids on the array. When no filters are
     * set on the holder, a selected filter is added for each id; otherwise only the selected flag
     * of the existing filters is changed.
     */
    public void filterPostsForTypes(JSONArray selectedFilters) {
        // Any JSON error is swallowed and the filters set before it stay as they are.
        try {
            if (postFilters.size() == 0) {
                //No filter setted, just add new filters
                for (int i = 0; i < selectedFilters.length(); i++) {
                    int idPostType = selectedFilters.getInt(i);
                    DEPostTypeFilter filter = new DEPostTypeFilter();
                    filter.setIdPostType(idPostType);
                    filter.setSelected(true);
                    postFilters.add(filter);
                }
            } else {
                //There are filter setted, just change the selected flad
                for (int index = 0; index < selectedFilters.length(); index++) {
                    int idPostType = selectedFilters.getInt(index);//Selected post type
                    for (DEPostTypeFilter filter : postFilters) {
                        if (filter.getIdPostType() == idPostType) {
                            filter.setSelected(true);
                        } else {
                            filter.setSelected(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null, not an empty array, when no filter is selected.
     */
    public JSONArray getFeedPostTypeFilter() {
        JSONArray filterArray = new JSONArray();
        for (DEPostTypeFilter filter : postFilters) {
            if (filter.isSelected()) {
                filterArray.put(filter.getIdPostType());
            }
        }
        if (filterArray.length() > 0) {
            return filterArray;
        }
        return null;
    }

    public void loadPublishTimelines(JSONArray timelineArray) throws Exception {
        publishTimelines.clear();
        for (int i = 0; i < timelineArray.length(); i++) {
            JSONObject timelineJSON = timelineArray.getJSONObject(i);
            DETimeline timeline = new DETimeline();
            timeline.load(timelineJSON);
            publishTimelines.add(timeline);
        }
    }

    /**
     * Returns null when the id is not a followed timeline. The new post goes in at index 0, ahead
     * of any date label.
     */
    public DEPost createPost(long idTimeline, String content) {
        DETimeline timeline = getFollowedTimelineById(idTimeline);
        if (timeline != null) {
            DEPost post = new DEPost(this, selfAuthor, timeline, content);
            posts.add(0, post);
            return post;
        }
        return null;
    }

    public DEPostAuthor getSelfAuthor() {
        return selfAuthor;
    }

    /**
     * Process the JSONArray returned by the webservice to add posts to the timeline.
     *
     * @param feedArray The array returned by the webservice.
     * @param loadMethod One of the constants <b>METHOD_CLEAR_LIST, METHOD_ADD_BOTTOM, METHOD_ADD_TOP and METHOD_AVOID_LOAD</b>
     * @throws Exception
     */
    public void loadFeed(JSONArray feedArray, int loadMethod) throws Exception {
        DEGlobalDataSingleton globalData = DEGlobalDataSingleton.getInstance();

        // A stored list method overrides the loadMethod argument.
        String loadMethodGlobalDataStr = globalData.getGlobalData(LIST_METHOD);
        if (loadMethodGlobalDataStr != null) {
            loadMethod = Integer.parseInt(loadMethodGlobalDataStr);
        }

        // The stored method is removed only on this path; on every other path it stays and keeps
        // overriding later calls. With no posts, METHOD_AVOID_LOAD falls through and appends like
        // METHOD_ADD_BOTTOM.
        if (loadMethod == METHOD_AVOID_LOAD && posts.size() > 0) {
            //Avoid loading and consume the stored loading method
            globalData.removeGlobalData(LIST_METHOD);
            return;
        }

        if (loadMethod == METHOD_CLEAR_LIST) {
            posts.clear();
        }

        // Date labels are removed before any insert, so top indexes and the id check see no
        // labels; they are rebuilt afterwards by addDatesToFeed.
        clearFeedDates();

        if (feedArray.length() > 0) {
            // Insert position for METHOD_ADD_TOP, so loaded posts keep their response order above
            // the older ones.
            int index = 0;
            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject postJSON = feedArray.getJSONObject(i);
                DEPost post = new DEPost(this);
                post.load(postJSON);
                if (loadMethod == METHOD_ADD_TOP) {
                    //Remove a post already on the list with the same id before adding the loaded one
                    for (Object clonePost : posts) {
                        if (clonePost instanceof DEPost && post.getIdPost() == ((DEPost) clonePost).getIdPost()) {
                            posts.remove(clonePost);
                            // Breaking right after the remove ends the for-each before the list
                            // iterator advances again.
                            break;
                        }
                    }
                    posts.add(index, post);
                    index++;
                } else {
                    posts.add(post);
                }
            }
            addDatesToFeed();
        } else {
            //Add not found object representing that list is empty, no items
            DENotFound notFound = new DENotFound();
            posts.add(notFound);
        }
    }

    /**
     * Remove all loaded dates from the post feed. Those dates are obtained recalculating those
     * dates based on post created dates.
     */
    private void clearFeedDates() {
        // Walks backwards so a removal does not shift the indexes still to be visited.
        for (int i = posts.size() - 1; i >= 0; i--) {
            Object postObject = posts.get(i);
            if (postObject instanceof DEDate) {
                posts.remove(i);
            }
        }
    }

    /**
     * Add {@link DEDate} objects to the post list, every time that the date of a post is different
     * of the previous date its activated an label with the date.
     */
    private void addDatesToFeed() {
        // Start value for the comparison, so the first post normally gets its own label.
        DEDate lastDate = new DEDate("17000101");
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i) instanceof DEPost) {
                DEPost post = (DEPost) posts.get(i);
                DEDate currentDate = new DEDate(post.getTimestamp().getTime());
                if (!currentDate.toString().equals(lastDate.toString())) {
                    // The label takes index i and the post moves to i+1. The next pass sees that
                    // post again, but its date now matches lastDate, so nothing more is added.
                    // Example: [P day1, P day1, P day2] becomes [D1, P, P, D2, P].
                    posts.add(i, currentDate);
                    lastDate = currentDate;
                }
            }
        }
    }

    /**
     * Return first {@link DEPost} on the post list. This does not considerate the imediated possition
     * on the feed, but the first post that exception {@link DEDate}.
     *
     * @return The first post on the list.
     */
    public DEPost getFirstPost() {
        // Skips DEDate labels and the DENotFound marker. Returns null when the feed has no post.
        for (Object post : posts) {
            if (post instanceof DEPost) {
                return (DEPost) post;
            }
        }
        return null;
    }

    public JSONArray saveFollowedTimelines() throws Exception {
        JSONArray timelineArray = new JSONArray();
        for (DETimeline timeline : followedTimelines) {
            timelineArray.put(timeline.save());
        }
        return timelineArray;
    }

    public JSONArray savePublishTimelines() throws Exception {
        JSONArray timelineArray = new JSONArray();
        for (DETimeline timeline : publishTimelines) {
            timelineArray.put(timeline.save());
        }
        return timelineArray;
    }

    public JSONArray saveFeed() throws Exception {
        JSONArray feedArray = new JSONArray();
        // Only DEPost entries are saved. Labels and the marker are not stored.
        for (Object postObject : posts) {
            if (postObject instanceof DEPost) {
                DEPost post = (DEPost) postObject;
                feedArray.put(post.save());
            }
        }
        return feedArray;
    }

    /**
     * Iterate over <b>followedTimelines</b> returning a new list with all selected timelines.
     *
     * @return New List with all selected timelines
     */
    public ArrayList<DETimeline> getSelectedTimelines() {
        ArrayList<DETimeline> selectedTimelines = new ArrayList<>();
        for (DETimeline timeline : followedTimelines) {
            if (timeline.isSelected()) {
                selectedTimelines.add(timeline);
            }
        }
        return selectedTimelines;
    }

    public ArrayList<DEPostTypeFilter> getPostFilters() {
        return postFilters;
    }

    /**
     * The first filter with this id decides the result. An unknown id gives false.
     */
    public boolean isPostTypeFilterSelected(int idPostType) {
        for (DEPostTypeFilter filter : postFilters) {
            if (filter.getIdPostType() == idPostType) {
                return filter.isSelected();
            }
        }
        return false;
    }

    public void clearPostTypeFilterSelection() {
        for (DEPostTypeFilter filter : postFilters) {
            filter.setSelected(false);
        }
    }

    /**
     * Returns null, not an empty array, when there are no extra filters.
     */
    public JSONArray getFeedExtraFilters() {
        JSONArray filterArray = new JSONArray();
        for (String filter : extraFilters) {
            filterArray.put(filter);
        }
        if (filterArray.length() > 0) {
            return filterArray;
        }
        return null;
    }

    public ArrayList<String> getExtraFilters() {
        return extraFilters;
    }

    public void setExtraFilters(JSONArray extraFilterArray) {
        extraFilters.clear();
        for (int i = 0; i < extraFilterArray.length(); i++) {
            // An entry that can't be read as a string is logged and skipped, and the rest are
            // still added.
            try {
                String filter = extraFilterArray.getString(i);
                extraFilters.add(filter);
            } catch (Exception e) {
                Logger.getLogger("DETimelineHolder").severe("Failed to get string property from " +
                  "(JSONArray) extraFilters: " + e.getMessage());
            }
        }
    }

    public void addExtraFilter(String filter) {
        extraFilters.add(filter);
    }

    public void removeExtraFilter(String filter) {
        // Removes only the first equal string, so duplicates added through addExtraFilter stay.
        extraFilters.remove(filter);
    }

    public boolean hasExtraFilter(String filter) {
        return extraFilters.contains(filter);
    }

}
