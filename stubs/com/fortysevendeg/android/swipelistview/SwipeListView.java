/*
 * A plain stand-in for the SwipeListView library, written for this project; not the real library.
 * Each row has a front view (id "front") and a back view (id "back"): a closed row shows the front,
 * an open row shows the back. Rows open and close through openAnimate, closeAnimate and closeAll,
 * without animation or swipe gesture; taps on the front and back views reach the listener.
 */
package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SwipeListView extends ListView {
    private BaseSwipeListViewListener m_listener;
    private final Set<Integer> m_openPositions = new HashSet<Integer>();
    private int m_frontId;
    private int m_backId;
    private int m_swipeActionLeft;

    public SwipeListView(Context context) {
        super(context);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Front and back views are found by the resource names front and back, whereas the library
        // takes their ids from its swipeFrontView and swipeBackView attributes.
        m_frontId = getResources().getIdentifier("front", "id", getContext().getPackageName());
        m_backId = getResources().getIdentifier("back", "id", getContext().getPackageName());
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        m_listener = listener;
    }

    // Rows open and close without a gesture or an animation, so these settings change nothing.
    public void setOffsetLeft(float offsetLeft) {
    }

    public void setOffsetRight(float offsetRight) {
    }

    public void setAnimationTime(long animationTime) {
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
    }

    public void setSwipeMode(int swipeMode) {
    }

    public void setSwipeActionLeft(int swipeActionLeft) {
        m_swipeActionLeft = swipeActionLeft;
    }

    /**
     * Ignored in this stub, while the library keeps the right swipe action.
     */
    public void setSwipeActionRight(int swipeActionRight) {
    }

    public void openAnimate(int position) {
        if (!m_openPositions.add(position))
            return;
        // Opens at once and always reports right as false; the library animates the row and
        // reports the actual direction.
        m_listener.onStartOpen(position, m_swipeActionLeft, false);
        showRowState(position);
        m_listener.onOpened(position, false);
    }

    public void closeAnimate(int position) {
        if (!m_openPositions.remove(position))
            return;
        m_listener.onStartClose(position, false);
        showRowState(position);
        m_listener.onClosed(position, false);
    }

    public void closeAll() {
        for (int position : new ArrayList<Integer>(m_openPositions))
            closeAnimate(position);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SwipeAdapter(adapter));
    }

    /** Shows the row's state if the row is on screen. */
    private void showRowState(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null)
            showRowState(row, position);
    }

    private void showRowState(View row, int position) {
        View front = row.findViewById(m_frontId);
        View back = row.findViewById(m_backId);
        if (front == null || back == null)
            return;
        boolean open = m_openPositions.contains(position);
        front.setVisibility(open ? View.GONE : View.VISIBLE);
        back.setVisibility(open ? View.VISIBLE : View.GONE);
    }

    /** Hands everything to the wrapped adapter and hooks each row's front and back views. */
    private class SwipeAdapter implements ListAdapter {
        private final ListAdapter m_adapter;

        SwipeAdapter(ListAdapter adapter) {
            m_adapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = m_adapter.getView(position, convertView, parent);
            View front = row.findViewById(m_frontId);
            View back = row.findViewById(m_backId);
            if (front != null && back != null) {
                showRowState(row, position);
                front.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_listener.onClickFrontView(position);
                    }
                });
                back.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_listener.onClickBackView(position);
                    }
                });
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return m_adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return m_adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            m_adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            m_adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return m_adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return m_adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return m_adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return m_adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return m_adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return m_adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return m_adapter.isEmpty();
        }
    }
}
