/*
 * Lists the user's work order filters with edit and delete buttons and lets rows be reordered by
 * drag and drop. The "__default__" filter is taken out of every list the adapter receives, so it
 * is never shown and never renumbered. Button clicks go to the fragment's listener. A drop moves
 * the filter within the list, writes each filter's new index to the filter content provider in one
 * batch, and asks the activity to reload its filters. The activity must be given through
 * setActivity before a drop can be saved.
 */
package com.evremex.maintenance.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.fragment.ManageFiltersFragment;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class ManageFiltersAdapter extends BaseAdapter {
    public static final String LOG_TAG = "ManageFiltersAdapter";

    private ArrayList<WorkOrderFilter> mFilterList;
    private Context mContext;
    private WorkOrderMainActivity mActivity;
    private ManageFiltersFragment.OnFilterItemButtonClickListener mButtonListener;
    /**
     * In editing mode rows show the delete button, otherwise the edit button; the "All" filter
     * shows neither.
     */
    private boolean mIsEditing;

    /**
     * The list is held, not copied, so removing "__default__" here also removes it from the
     * caller's list; a missing default entry is only logged.
     */
    public ManageFiltersAdapter(Context context, ArrayList<WorkOrderFilter> list, ManageFiltersFragment.OnFilterItemButtonClickListener listener){
        mContext = context;
        mFilterList = list;
        mIsEditing = false;
        mButtonListener = listener;

        WorkOrderFilter found = null;
        for(WorkOrderFilter item : mFilterList){
            if(item.getName().equalsIgnoreCase("__default__")){
                found = item;
                break;
            }
        }
        if(found != null)
            mFilterList.remove(found);
        else
            Log.w(LOG_TAG, "could not find '__default__' filter");
    }

    public void setActivity(WorkOrderMainActivity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mFilterList.size();
    }

    @Override
    public WorkOrderFilter getItem(int position) {
        return mFilterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean getIsEditing(){
        return mIsEditing;
    }

    /**
     * Rows change only when they are next bound, since no redraw is requested here.
     */
    public void setIsEditing(boolean isEditing){
        mIsEditing = isEditing;
    }

    /**
     * Applies the same "__default__" removal as the constructor but logs nothing when it is absent
     * and does not redraw the list.
     */
    public void setNewFilterList(ArrayList<WorkOrderFilter> list){
        mFilterList = list;
        WorkOrderFilter found = null;
        for(WorkOrderFilter item : mFilterList){
            if(item.getName().equalsIgnoreCase("__default__")){
                found = item;
                break;
            }
        }
        if(found != null)
            mFilterList.remove(found);
    }

    public ArrayList<WorkOrderFilter> getFilterList(){
        return mFilterList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.manage_filter_item,parent,false);

            holder = new ViewHolder();
            holder.mDeleteBtn = (Button)convertView.findViewById(R.id.deleteBtn);
            holder.mEditBtn = (Button)convertView.findViewById(R.id.goToEditBtn);
            holder.mFilterName = (TextView)convertView.findViewById(R.id.tvFilterName);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setTag(holder);

        final WorkOrderFilter filter = mFilterList.get(position);

        // The label is localized only for an exact "All" name, while the button check below
        // ignores case.
        if(filter.getName().equals("All"))
            holder.mFilterName.setText(mContext.getResources().getString(R.string.filter_all));
        else
            holder.mFilterName.setText(filter.getName());

        final boolean isAllFilter = filter.getName().equalsIgnoreCase("All");
        final View sortLine = convertView.findViewById(R.id.sortLine);

        // Listeners are set on every bind so a recycled row acts on the filter now at this
        // position, not the one it showed before.
        holder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonListener.onDeleteClicked(filter);
            }
        });

        holder.mEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonListener.onEditClicked(filter);
            }
        });

        if(isAllFilter){
            holder.mDeleteBtn.setVisibility(View.INVISIBLE);
            holder.mEditBtn.setVisibility(View.INVISIBLE);
        } else if(mIsEditing) {
            holder.mDeleteBtn.setVisibility(View.VISIBLE);
            holder.mEditBtn.setVisibility(View.INVISIBLE);
        } else {
            holder.mDeleteBtn.setVisibility(View.INVISIBLE);
            holder.mEditBtn.setVisibility(View.VISIBLE);
        }

        final ManageFiltersAdapter thisAdapter = this;
        // Returning true for every action keeps the row receiving drag events after the drag
        // starts; the sort line marks where the dragged filter will land.
        convertView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch(event.getAction()){
                    case DragEvent.ACTION_DRAG_ENTERED:
                        sortLine.setVisibility(View.VISIBLE);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        sortLine.setVisibility(View.INVISIBLE);
                        break;
                    case DragEvent.ACTION_DROP:
                        // The drag's clip data carries the source row position as text. Example:
                        // dropping row 3 on row 0 removes the filter at index 3 and inserts it at
                        // 0, shifting rows 0 to 2 down by one.
                        final int sourcePos = Integer.parseInt(event.getClipData().getItemAt(0).getText().toString());
                        final int destPos = position;

                        WorkOrderFilter dragFilter = mFilterList.remove(sourcePos);
                        mFilterList.add(destPos,dragFilter);
                        thisAdapter.notifyDataSetChanged();

                        // persist the new order so it is kept the next time the list is loaded
                        ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
                        // Every filter in the list gets its list index as its stored position,
                        // matched by its id, so the saved order equals the list order.
                        for(int i = 0; i < mFilterList.size(); i++){
                            ContentValues filterValues = new ContentValues();
                            filterValues.put("position",i);
                            updateOperations.add(ContentProviderOperation.newUpdate(ManagerUris.CONTENT_FILTER_URI)
                                    .withSelection("_id="+mFilterList.get(i).getId(),null)
                                    .withValues(filterValues).build());
                        }
                        try{
                            mActivity.getContentResolver().applyBatch("com.evremex.maintenance.provider",updateOperations);
                            mActivity.updateFilterList();
                        } catch(Exception ex){
                            Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
                            Toast.makeText(mContext,ex.getMessage(),Toast.LENGTH_LONG).show();
                        }

                        sortLine.setVisibility(View.INVISIBLE);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                    default:
                        break;
                }

                return true;
            }
        });

        return convertView;
    }

    private class ViewHolder{
        Button mEditBtn;
        Button mDeleteBtn;
        TextView mFilterName;
    }
}
