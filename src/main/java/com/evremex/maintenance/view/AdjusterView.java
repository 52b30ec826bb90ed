/*
 * Overlay view that turns horizontal drags into quarter-hour changes to a calendar event shown by
 * a TimeSpanView. setDescriptor must be called first, because the touch handlers show and reset
 * that TextView; startTimeAdjustment then captures the event and rounds its times, and every
 * SENSITIVITY (25) pixels of drag moves one quarter hour. One finger shifts start and end
 * together, two fingers change only the end. A release within 500 ms saves through saveOnClick,
 * which writes the times back to the event, saves it, clears the TimeLog cache and calls
 * finishTimeAdjustment to hide the view and drop its references.
 */
package com.evremex.maintenance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.calendar.TimeSpan;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.Calendar;

public class AdjusterView extends View 
{
	
	private final static String LOG_TAG = AdjusterView.class.getName();
	
	private TimeSpan mTimeSpan;
	private TimeSpanView mTimeSpanView;
	/**
	 * X position of the previous touch event; each move applies only the difference from it.
	 */
	private float mLastTouchX;
	/**
	 * Event duration in drag pixels, for example 90 minutes is 6 quarter hours, or 150 pixels.
	 */
	private float mSpan;
	private long mSegmentSpan;
	private boolean mIsAdjusting = false;
	/**
	 * Start and end as pixel offsets from mCurrentViewedDay, 25 pixels per quarter hour.
	 */
	private int mStartDrag;
	private int mEndDrag;
	private int mEndSegment;
	/**
	 * Screen position of the span view, reused as the descriptor's margins.
	 */
	private int mDescX;
	private int mDescY;
	private Global mApplication;
	private Common.OnSaveCalendarEventListener mSaveListener;
	
	//The time of day
    private Calendar mStartTime;
    //The time of day
    private Calendar mEndTime;
    
    private Calendar mCurrentViewedDay;
	
	private static final long MILLISECS_PER_MINUTE = 60000;
	//Drag distance that makes up a quarter hour.
	private static final float SENSITIVITY = 25.0f;
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;
	
	private android.widget.TextView mDescriptor;
	
	public AdjusterView(Context context) 
	{
		super(context);
		setupDateTimeFormats();
	}
	
	public AdjusterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupDateTimeFormats();
	}
	
	public AdjusterView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setupDateTimeFormats();
	}
	
	public void setupDateTimeFormats()
	{
		mDateFormat = Common.LocaleDateFormat(getContext());
		mTimeFormat = Common.LocaleTimeFormat(getContext());
	}
	
	/**
	 * The descriptor's layout params are later cast to FrameLayout.LayoutParams, so it has to sit
	 * inside a FrameLayout.
	 */
	public void setDescriptor(android.widget.TextView descriptor)
	{
		mDescriptor = descriptor;
    	mDescriptor.setTextSize(16);
    	Common.CompatSetBackground(getContext(), mDescriptor, R.drawable.cell);
    	hideDescriptor();
	}
	
	private void showDescriptor(int x, int y, String text)
	{
		android.widget.FrameLayout.LayoutParams lp;
		
		mDescriptor.setVisibility(View.VISIBLE);
		
    	lp = (android.widget.FrameLayout.LayoutParams) (mDescriptor.getLayoutParams());
    	lp.setMargins(x, y, 0, 0);
    	
    	
    	mDescriptor.setText(text);
    	mDescriptor.invalidate();
	}
	
	private void hideDescriptor()
	{
		mDescriptor.setVisibility(View.GONE);
		mDescriptor.invalidate();
	}
	
	private void resetDescriptor()
	{
		android.widget.FrameLayout.LayoutParams lp;
    	
		mDescriptor.setVisibility(View.GONE);
		
    	lp = (android.widget.FrameLayout.LayoutParams) (mDescriptor.getLayoutParams());
    	lp.setMargins(0, 0, 0, 0);
    	
    	mDescriptor.setText("");
    	mDescriptor.invalidate();
	}
	
	public void startTimeAdjustment(Global application, TimeSpanView timeSpanView, Calendar currentViewedDay, 
			Common.OnSaveCalendarEventListener saveListener)
	{
		setVisibility(View.VISIBLE);
		mApplication = application;
		mSaveListener = saveListener;
		mTimeSpan = timeSpanView.getTimeSpan();
		mTimeSpanView = timeSpanView;
		mCurrentViewedDay = currentViewedDay;
		
		android.graphics.Rect r = new android.graphics.Rect();
		mTimeSpanView.getGlobalVisibleRect(r);
		mDescX = r.left;
		mDescY = r.top;
		
		mStartTime = Calendar.getInstance();
		mStartTime.clear();
		//Round the time down to the nearest quarter hour
		mStartTime.setTime(mTimeSpan.getEvent().getStartDate());
		// For example a 9:07 start gives 7 minutes, which are subtracted to give 9:00.
		int minutes = mStartTime.get(Calendar.MINUTE) % 15;
		mStartTime.add(Calendar.MINUTE, -1 * minutes);
		
		// For example a start 2 hours after mCurrentViewedDay is 8 quarter hours, giving 8 * 25 =
		// 200 pixels.
		mStartDrag = 
				(int) ((mStartTime.getTimeInMillis() - mCurrentViewedDay.getTimeInMillis()) * SENSITIVITY / 
						(15 * MILLISECS_PER_MINUTE));
		
		mEndTime = Calendar.getInstance();
		mEndTime.clear();
		
		if(mTimeSpan.isStartOnly())
		{
			// With no finish date, the end equals the start and the duration is zero pixels.
			mEndTime.setTimeInMillis(mStartTime.getTimeInMillis());
			// Increments the span's end segment by one.
			mTimeSpan.setEndSegment(mTimeSpan.getEndSegment() + 1);
			
			mSpan = 0;
			
			mEndDrag =
					(int) ((mStartTime.getTimeInMillis() - mCurrentViewedDay.getTimeInMillis()) * SENSITIVITY / 
							(15 * MILLISECS_PER_MINUTE));
		}
		else
		{
			mEndTime.setTime(mTimeSpan.getEvent().getFinishDate());
			minutes = mEndTime.get(Calendar.MINUTE) % 15;
			mEndTime.add(Calendar.MINUTE, -1 * minutes);
			
			mSpan = ((mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis()) * SENSITIVITY / (15 * MILLISECS_PER_MINUTE));
			mEndDrag =
					(int) ((mEndTime.getTimeInMillis() - mCurrentViewedDay.getTimeInMillis()) * SENSITIVITY / 
							(15 * MILLISECS_PER_MINUTE));
		}
	}
	
	public void finishTimeAdjustment()
	{
		setVisibility(View.GONE);
		
		// Once hidden, onTouchEvent returns false, so no later touch reaches these nulled fields.
		mApplication = null;
		mTimeSpan = null;
		
		//Check to make sure this view isn't null before setting it.
		if(mTimeSpanView != null)
		{
			mTimeSpanView.setTimeSpanHeight(TimeSpanView.getNormalHeight(getContext()));
			mTimeSpanView.invalidateTimeSpanView();
		}
		
		mTimeSpanView = null;
		
		mCurrentViewedDay = null;
		
		mDescX = 0;
		mDescY = 0;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
    {
		try
		{
			if(getVisibility() != View.VISIBLE)
			{
				return false;
			}
		
			// Masking strips the pointer index so multi-touch actions match the switch cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK)
	        {
		        // When one of two fingers lifts, each value is rounded down to a multiple of 25,
		        // for example 237 becomes 225, so later moves start from a whole quarter hour.
		        case MotionEvent.ACTION_POINTER_UP:
		        {
		        	//Let's round the size to fit a quarter hour.
		        	mStartDrag = (int) (((int) (mStartDrag / SENSITIVITY)) * SENSITIVITY);
		        	mEndDrag = (int) (((int) (mEndDrag / SENSITIVITY)) * SENSITIVITY);
		        	mSpan = (int) (((int) (mSpan / SENSITIVITY)) * SENSITIVITY);
		        	resetDescriptor();
		        	return true;
		        }
		        case MotionEvent.ACTION_DOWN:
		        {
		        	mLastTouchX = event.getX();
		        	return true;
		        }
		        case MotionEvent.ACTION_UP:
		        {
		        	mIsAdjusting = false;
		        	resetDescriptor();
		        	
		        	//If it was just a touch, then save
		        	if(event.getEventTime() - event.getDownTime() <= 500 && !mIsAdjusting)
		        	{
		        		saveOnClick();
		        		
		        		return true;	            	
		        	}

		        	return true;	            	
		        }
		        case MotionEvent.ACTION_MOVE: // a pointer was moved
		        {	        	
		        	float sensitivity = SENSITIVITY;
		        	
		        	float x = event.getX();
		        	
		        	//Two pointers adjust the duration
		        	if(event.getPointerCount() == 2)
		        	{
		        		mIsAdjusting = true;
		        		
		        		float delta = x - mLastTouchX;
		        		// The duration grows or shrinks by the finger's horizontal movement and
		        		// never goes below zero.
		        		mSpan = mSpan + delta;
		        		mSpan = mSpan < 0 ? 0 : mSpan;
		        				
		        		//Adjust by a quarter hour intervals
		        		mSegmentSpan = (int) (mSpan / SENSITIVITY);
		        		//Removing zero span length, making that count for nothing.
		        		if(mSpan <= SENSITIVITY )
		        		{
		        			mTimeSpanView.getTimeSpan().setIsStartOnly(true);
		        			mEndTime.setTimeInMillis(mStartTime.getTimeInMillis());
		        		}
		        		else
		        		{
		        			mTimeSpanView.getTimeSpan().setIsStartOnly(false);
		        			mEndTime.setTimeInMillis(mStartTime.getTimeInMillis() + (mSegmentSpan * 15 * MILLISECS_PER_MINUTE));
		        		}
		        		
		        		// End as quarter hours after mCurrentViewedDay; for example start segment
		        		// 8 plus a 160-pixel span (6 segments) gives 14, so mEndDrag becomes 350.
		        		int endSegment =
		        				(int) ((mEndTime.getTimeInMillis() - mCurrentViewedDay.getTimeInMillis()) / 
		        						(15 * MILLISECS_PER_MINUTE));
		        		mEndDrag = (int) (endSegment * sensitivity);
		        		
		        		// 96 quarter hours make 24 hours, so the drawn end is clamped to the
		        		// viewed day; past it the span is kept as a full span rather than start
		        		// only.
		        		if(endSegment > 96)
		        		{
		        			mEndSegment = 96;
		        			mTimeSpanView.getTimeSpan().setIsStartOnly(false);
		        		}
		        		else if(endSegment < 0)
		        		{
		        			mEndSegment = 0;
		        		}
		        		else
		        		{
		        			mEndSegment = endSegment;
		        		}
		        	
		        		//Show the end time
		        		mTimeSpanView.getTimeSpan().setEndSegment(mEndSegment);
		        	
		    			showSpanDescription();	
		        		mTimeSpanView.invalidateTimeSpanView();
		        	}
		        	else if(event.getPointerCount() == 1)
		        	{
		        		mIsAdjusting = true;
		        		
		        		//Only needs to set the start segment and let the onDraw method take care of the rest
		        		
		        		float delta = x - mLastTouchX;
		        		
		        		// Both offsets shift by the same delta, so the duration is kept.
		        		mStartDrag = (int) (mStartDrag + delta);
		        		mEndDrag = (int) (mEndDrag + delta);
		        		
		        		// Truncation snaps to quarter hours, for example 230 pixels gives segment
		        		// 9, a start of 2 hours 15 minutes after mCurrentViewedDay.
		        		int segment = (int) (mStartDrag / sensitivity);
		        		int endSegment = (int) (mEndDrag / sensitivity);
		        		
		        		mStartTime.setTimeInMillis(mCurrentViewedDay.getTimeInMillis() + (segment * 15 * MILLISECS_PER_MINUTE));
		        		mEndTime.setTimeInMillis(mCurrentViewedDay.getTimeInMillis() + (endSegment * 15 * MILLISECS_PER_MINUTE));
		        		mTimeSpanView.getTimeSpan().setStartSegment(segment);
		        		mTimeSpanView.getTimeSpan().setEndSegment(endSegment);
		        		
		        		mTimeSpanView.invalidateTimeSpanView();
		        		
		        		showShiftDescription();
		        	}

		        	// Stored after either branch so the next move measures only new movement.
		        	mLastTouchX = x;

		            break;
		        }
		        case MotionEvent.ACTION_CANCEL:
		        {
		        	resetDescriptor();
		        	return true;
		        }
	        }
			return true;
		}
		catch(Exception ex)
		{
			// The error is logged and shown in a dialog, and the touch is still consumed.
			Common.SaveExceptionToLog(getContext(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getContext(), 
					getResources().getString(R.string.error),  
					ex.toString() + " : " + ex.getStackTrace().toString()).show();
			
			return true;
		}
    }
	
	/**
	 * Needs an active adjustment, since it reads mTimeSpan, mStartTime and mEndTime as the
	 * gestures left them.
	 */
	public void saveOnClick() throws Exception
	{
		//Save the row
		
		mTimeSpan.getEvent().setStartDate(mStartTime.getTime());
		
		if(mTimeSpan.isStartOnly())
		{
			//Null finish date means start only.
			mTimeSpan.getEvent().setFinishDate(null);
		}
		else
		{
			mTimeSpan.getEvent().setFinishDate(mEndTime.getTime());
		}
		
		Common.saveCalendarEvent(getContext(), mApplication, mTimeSpan.getEvent(), mSaveListener);
		
		//Tell the time log to clear itself as a setup for
		//the timelogs to be recalculated
		TimeLog.clearTimeLogCache();
		
		// Ends the adjustment once saved, hiding the view and restoring the span view's normal
		// height.
		finishTimeAdjustment();
	}
	
	public void showShiftDescription()
	{
		StringBuilder sb = new StringBuilder();
		
		// 86400000 ms is 24 hours, so a time inside the viewed day shows as a time only, and
		// otherwise as date and time.
		String formattedSrcDate = 
				mStartTime.getTimeInMillis() >= mCurrentViewedDay.getTimeInMillis() &&
				mStartTime.getTimeInMillis() < mCurrentViewedDay.getTimeInMillis() + 86400000 ? 
						Common.LocaleTimeFormat(getContext()).format(mStartTime.getTime()) : 
							Common.FormatLocaleDateTime(mDateFormat, mTimeFormat, mStartTime.getTime());
				
		//If start only don't show any shift values after but the current start time
		if(!mTimeSpan.isStartOnly())
		{
			String descString =
					//If end date is different from current day then display the entire date and time.
					//Otherwise, just display the new time.
					mEndTime.getTimeInMillis() >= mCurrentViewedDay.getTimeInMillis() &&
					mEndTime.getTimeInMillis() < mCurrentViewedDay.getTimeInMillis() + 86400000 ? 
							Common.LocaleTimeFormat(getContext()).format(mEndTime.getTime()) : 
								Common.FormatLocaleDateTime(mDateFormat, mTimeFormat, mEndTime.getTime());
		
						// Both times are joined by the from_to_time resource string.
						sb.append(getResources().getString(R.string.from_to_time, formattedSrcDate, descString));
		}
		else
		{
			sb.append(formattedSrcDate);
		}
		
		showDescriptor(mDescX, mDescY, sb.toString());
	}
	
	public void showSpanDescription()
	{
		//Only the end time is described here.
		StringBuilder sb = new StringBuilder();
		
		// Reads the start-only flag that the two-finger branch just set.
		if(mTimeSpanView.getTimeSpan().isStartOnly())
		{
			sb.append(getResources().getString(R.string.start_only));
		}
		else
		{
			sb.append(
					//If end date is different from current day then display the entire date and time.
					//Otherwise, just display the new time.
					mEndTime.getTimeInMillis() >= mCurrentViewedDay.getTimeInMillis() &&
					mEndTime.getTimeInMillis() < mCurrentViewedDay.getTimeInMillis() + 86400000 ? 
							Common.LocaleTimeFormat(getContext()).format(mEndTime.getTime()) :
								Common.FormatLocaleDateTime(mDateFormat, mTimeFormat, mEndTime.getTime()));
		}
		
		showDescriptor(mDescX, mDescY, sb.toString());
	}
}
