// Stand-in for com.baoyz.swipemenulistview, which no registry serves: see SwipeMenuListView.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
