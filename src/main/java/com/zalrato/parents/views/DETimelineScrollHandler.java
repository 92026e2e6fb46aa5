/*
 * Watches a list's scroll position and notes when it newly arrives at its top or bottom edge. When
 * scrolling then comes to rest at that edge, it asks the hosting DETimelineView to load the latest
 * or older posts. onScroll records the edge crossing in reachLimit; onScrollStateChanged acts on
 * it at idle and passes the start of touch scrolling on to the host.
 */
package com.zalrato.parents.views;

import android.widget.AbsListView;

public class DETimelineScrollHandler implements AbsListView.OnScrollListener {

    /**
     * Both flags start true, so the starting position does not count as an arrival; only leaving
     * an edge and coming back sets a limit.
     */
    private boolean isTop = true;
    private boolean isBottom = true;

    private static final int LIMIT_NONE = 0;
    private static final int LIMIT_TOP = 1;
    private static final int LIMIT_BOTTOM = 2;

    int reachLimit = LIMIT_NONE;

    public DETimelineScrollHandler() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The list's context must be the DETimelineView activity, or this cast throws.
        final DETimelineView timelineView = (DETimelineView) view.getContext();

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (reachLimit == LIMIT_TOP) {
                    timelineView.loadLatestPosts();
                } else if (reachLimit == LIMIT_BOTTOM) {
                    timelineView.loadOlderPosts();
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                timelineView.onTouchScroll();
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // reachLimit is reset only while the list is between both edges. Stopping again at the
        // same edge therefore repeats the load; for example, moving from item 5 to item 0 sets
        // LIMIT_TOP, and it stays set.
        if (firstVisibleItem == 0) {
            if (!isTop) {
                reachLimit = LIMIT_TOP;
            }
            isTop = true;
            isBottom = false;
        } else {
            isTop = false;

            // Example: with item 15 first, 5 visible and 20 in total, 15 + 5 = 20, so the bottom
            // is reached.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                if (!isBottom) {
                    reachLimit = LIMIT_BOTTOM;
                }
                isBottom = true;
            } else {
                reachLimit = LIMIT_NONE;
                isBottom = false;
            }
        }
    }

}
