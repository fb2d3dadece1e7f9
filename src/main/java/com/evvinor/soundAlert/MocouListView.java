package com.evvinor.soundAlert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class MocouListView extends ListView {
  private boolean mScrollable = true;

  public MocouListView(Context context) {
    super(context);
  }  

  public MocouListView(Context context, AttributeSet attrs) {
      super(context, attrs);
  } 
  public MocouListView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  } 
  public void setScrollingEnabled(boolean enabled)
  {
      mScrollable = enabled;
  }
  public boolean isScrollable()
  {
      return mScrollable;
  }
   
  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
      switch (ev.getAction())
      {
          // When scrolling is disabled, returning false on ACTION_DOWN makes the view drop the
          // whole gesture, so no MOVE events arrive.
          case MotionEvent.ACTION_DOWN:
              // if we can scroll pass the event to the superclass
              if (mScrollable) return super.onTouchEvent(ev);
              // only continue to handle the touch event if scrolling enabled
              return mScrollable; // mScrollable is always false at this point
          default:
              return super.onTouchEvent(ev);
      }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
      // Don't do anything with intercepted touch events if
      // we are not scrollable
      if (!mScrollable) return false;
      else return super.onInterceptTouchEvent(ev);
  }
  
  @Override  
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
  // AT_MOST with a huge height makes the list measure every row and take its full content height.
  // Shifting right by 2 gives 536870911, which fits in the 30 size bits a MeasureSpec leaves
  // beside its 2 mode bits.
  int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);  
      super.onMeasure(widthMeasureSpec, expandSpec);  
  }  
}
