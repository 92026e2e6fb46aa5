/*
 * Turns raw list scroll events into top and bottom arrival callbacks: onScroll records when the
 * first or last item newly comes into view, and onScrollStateChanged fires onReachTop or
 * onReachBottom only once scrolling goes idle. Subclasses supply those two callbacks and may
 * override onTouchScroll.
 */
package com.zalrato.parents.views;

import android.widget.AbsListView;

public abstract class DEProgressiveLoadScrollHandler implements AbsListView.OnScrollListener {

    private static final int LIMIT_NONE   = 0;
    private static final int LIMIT_TOP    = 1;
    private static final int LIMIT_BOTTOM = 2;

    /**
     * Both start true so the starting position is not treated as a fresh arrival at an edge.
     */
    private boolean isTop    = true;
    private boolean isBottom = true;

    int reachLimit = LIMIT_NONE;

    @Override
    public void onScrollStateChanged( AbsListView aView, int aScrollState ) {

        switch ( aScrollState ) {

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {

                onTouchScroll();

                break;

            }

            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {

                if ( reachLimit == LIMIT_TOP ) {

                    onReachTop();

                } else if ( reachLimit == LIMIT_BOTTOM ) {

                    onReachBottom();

                }

                break;

            }

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            default: {
                // do nothing
            }

        }

    }

    @Override
    public void onScroll( AbsListView aView, int aFirstVisibleItem, int aVisibleItemCount, int aTotalItemCount ) {

        // A limit is set only on the transition into an edge, e.g. scrolling from item 5 back to 0
        // sets LIMIT_TOP, and with 20 items, first visible 15 and 5 visible sets LIMIT_BOTTOM.
        if ( aFirstVisibleItem == 0 ) {

            if ( !isTop ) {

                reachLimit = LIMIT_TOP;

            }

            isTop    = true;
            isBottom = false;

        } else {

            isTop = false;

            if ( aFirstVisibleItem + aVisibleItemCount == aTotalItemCount ) {

                if ( !isBottom ) {

                    reachLimit = LIMIT_BOTTOM;

                }

                isBottom = true;

            } else {

                reachLimit = LIMIT_NONE;

                isBottom = false;

            }

        }

    }

    protected void onTouchScroll() {

    }

    protected abstract void onReachTop();

    protected abstract void onReachBottom();

}
