package com.evremex.maintenance.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.WorkOrderMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;

/** Reaches WorkOrderMainActivity as its users do and delivers drags the way the framework does. */
final class CalendarSupport
{
	private CalendarSupport() {}

	/** The drag from start to drop on target, as the framework sends it to each view. */
	static void drop(String content, View target, View... others)
	{
		ClipData clip = new ClipData(content, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(content));
		for(View v : others)
			v.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, null));
		target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, null));
		target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENTERED, null));
		target.dispatchDragEvent(event(DragEvent.ACTION_DROP, clip));
		target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, null));
		for(View v : others)
			v.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, null));
		TestSupport.drain();
	}

	static DragEvent event(int action, ClipData clip)
	{
		return DragEventBuilder.newBuilder().setAction(action).setClipData(clip).build();
	}
}
