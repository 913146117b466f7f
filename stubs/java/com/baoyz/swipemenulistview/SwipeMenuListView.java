// Stand-in for com.baoyz.swipemenulistview, which no registry serves: a ListView whose rows, swiped
// sideways, slide aside to show the buttons that the menu creator makes for the row's view type.
// A tap on a button calls the click listener; when it returns false the row slides back.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Wraps the caller's adapter so that each row is a SwipeRow: its content view with a strip of menu
 * buttons built from the SwipeMenuItem values the creator sets. Touch handling records the pressed
 * row on ACTION_DOWN. A sideways drag wider than the touch slop takes the gesture from the list
 * and scrolls that row. On release the row stays open if it has moved more than half the menu's
 * width, or closes otherwise.
 */
public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;
    private SwipeRow touchedRow;
    private SwipeRow openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return adapter.getCount(); }
            @Override public Object getItem(int position) { return adapter.getItem(position); }
            @Override public long getItemId(int position) { return adapter.getItemId(position); }
            @Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            @Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
            // The list hears the adapter's own data changes.
            @Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
            @Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
                View content = adapter.getView(position, row != null ? row.content : null, parent);
                if (row == null || row.content != content) {
                    SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
                    if (menuCreator != null) menuCreator.create(menu);
                    row = new SwipeRow(getContext(), content, menu);
                }
                row.position = position;
                row.close();
                return row;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            swiping = false;
            int position = pointToPosition((int) downX, (int) downY);
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            touchedRow = child instanceof SwipeRow ? (SwipeRow) child : null;
            if (openRow != null && openRow != touchedRow) {
                openRow.close();
                openRow = null;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (swiping || isSwipe(event)) {
                    touchedRow.slide((downX - event.getX()) * direction + (touchedRow == openRow ? touchedRow.menuWidth() : 0));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    if (touchedRow.offset() > touchedRow.menuWidth() / 2) {
                        touchedRow.slide(touchedRow.menuWidth());
                        openRow = touchedRow;
                    } else {
                        touchedRow.close();
                        openRow = null;
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isSwipe(MotionEvent event) {
        if (!swiping && touchedRow != null && touchedRow.menuWidth() > 0) {
            float dx = Math.abs(event.getX() - downX);
            swiping = dx > touchSlop && dx > Math.abs(event.getY() - downY);
            if (swiping) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        return swiping;
    }

    /** A row: its content, and the menu buttons beside it, off screen until the row slides. */
    private class SwipeRow extends ViewGroup {
        final View content;
        final LinearLayout menuLayout;
        int position;

        SwipeRow(Context context, View content, final SwipeMenu menu) {
            super(context);
            this.content = content;
            menuLayout = new LinearLayout(context);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setText(item.title);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                button.setTextColor(item.titleColor);
                if (item.backgroundColorRes != 0) button.setBackgroundColor(context.getColor(item.backgroundColorRes));
                final int index = i;
                button.setOnClickListener(v -> {
                    if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                        close();
                        openRow = null;
                    }
                });
                menuLayout.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            }
            addView(content);
            addView(menuLayout);
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        int menuWidth() {
            int width = 0;
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                width += menuLayout.getChildAt(i).getLayoutParams().width;
            }
            return width;
        }

        int offset() {
            return Math.abs(getScrollX());
        }

        /**
         * The row moves straight to the clamped offset, both while dragging and on release. The
         * library instead animates its opening and closing with a scroller.
         */
        void slide(float distance) {
            scrollTo((int) Math.max(0, Math.min(menuWidth(), distance)) * direction, 0);
        }

        void close() {
            scrollTo(0, 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            int height = content.getMeasuredHeight();
            menuLayout.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, b - t);
            int left = direction == DIRECTION_LEFT ? width : -menuWidth();
            menuLayout.layout(left, 0, left + menuWidth(), b - t);
        }
    }
}
