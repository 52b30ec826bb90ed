/*
 * Supplies the image attachments of one work order to a gallery view, one inflated item per
 * attachment. getView shows a locally stored or already held thumbnail at once; otherwise, when
 * online and no fetch is running for that attachment, it sets the attachment's fetching flag and
 * starts ThumbnailFromServerTask. That task downloads the bytes off the UI thread, stores the
 * decoded bitmap on the attachment and clears the flag. Each ViewHolder records the position it
 * currently shows, so a finished task can tell whether its recycled view has moved to another
 * attachment. The per-attachment fetching flag is the state shared between getView and the tasks,
 * and it keeps getView from starting a second download for one attachment.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.WorkOrderImageThumbnailWS;

import java.util.ArrayList;

public class WorkOrderImageAdapter extends BaseAdapter
{
    private static final String LOG_TAG = "com.evremex.maintenance.adapter.WorkOrderImageAdapter";
    
    private Context     					mContext;
    private Global                          mApplication;
    private LayoutInflater     		    	mInflater;
    /**
     * Backing list read by getCount, getItem and getView and changed by removeItem and addItem;
     * those two do not call notifyDataSetChanged, so the gallery redraws only after invalidateList
     * or another notify.
     */
    private ArrayList<WorkOrderAttachment>  mWorkOrderAttachments;
    private WorkOrder                       mWorkOrder;
    
    public WorkOrderImageAdapter(Context context, Global application, WorkOrder workOrder)
    {
        mContext = context;
        mApplication = application;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWorkOrder = workOrder;
        
        // Only the attachments returned by getImageAttachments are listed, so other attachment
        // kinds never reach getView.
        mWorkOrderAttachments = mWorkOrder.getImageAttachments();
    }

    @Override
    public int getCount()
    {
        return mWorkOrderAttachments.size();
    }

    @Override
    public WorkOrderAttachment getItem(int position)
    {
        return mWorkOrderAttachments.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Redraws the gallery after addItem, removeItem or updateItem, none of which notify on their
     * own.
     */
    public void invalidateList()
    {
        notifyDataSetChanged();        
    }
    
    /**
     * Inner class created for performing the download of the thumbnail from
     * the server.
     * It also sets the downloaded thumbnail in the thumbnail obj so that it is cached
     */
    private class ThumbnailFromServerTask extends AsyncTask<Void, Void, byte[]>
    {
        private ViewHolder              _viewHolder;
        private WorkOrderAttachment     _thumbnail;
        private int                     _position;
        
        public ThumbnailFromServerTask(ViewHolder viewHolder, WorkOrderAttachment thumbnailImage)
        {
            _viewHolder = viewHolder;
            _thumbnail = thumbnailImage;
            // Position captured when the task is created; onPostExecute compares it with the
            // holder's current position to detect that the recycled view now shows another
            // attachment.
            _position = viewHolder.position;
        }

        @Override
        protected void onPreExecute()
        {
            // While downloading, only the spinner is visible; image and caption are hidden until
            // onPostExecute.
            _viewHolder.progressBar.setVisibility(View.VISIBLE);
            _viewHolder.image.setVisibility(View.GONE);
            _viewHolder.text.setVisibility(View.GONE);
        }
        
        @Override
        protected byte[] doInBackground(Void... params)
        {
            byte[] byteArray;
            try
            {
                WorkOrderImageThumbnailWS thumbnailWS = new WorkOrderImageThumbnailWS(mContext, mWorkOrder.getWorkOrderCode(), _thumbnail);
                thumbnailWS.sendWebServiceQuery();
                // Any non-Ok error code, and any exception, produces an empty array rather than
                // null, which onPostExecute treats as no thumbnail.
                if (thumbnailWS.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index())
                {
                    byteArray = thumbnailWS.getThumbnail();
                }
                else
                {
                    byteArray = new byte[0];
                }
            }
            catch(Exception ex)
            {
                Common.SaveExceptionToLog(mApplication, ex, LOG_TAG);
                byteArray = new byte[0];
            }

            return byteArray;
        }

        @Override
        protected void onPostExecute(byte[] result)
        {
            _viewHolder.progressBar.setVisibility(View.GONE);
            Bitmap bitmap;
            // The else branch runs only when no bytes arrived and the holder still shows this
            // attachment, so the placeholder lands on the right view.
            if (result != null && result.length > 0 || _viewHolder.position != _position)
            {
                bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                // The bitmap is stored on the attachment even when the view has moved on, so the
                // result is kept with the attachment rather than with a view.
                _thumbnail.setBitmapImage(bitmap);
                
                // Drawing only when the position still matches keeps this image out of a recycled
                // slot that now belongs to another attachment.
                if (_viewHolder.position == _position)
                {
                    _viewHolder.image.setVisibility(View.VISIBLE);
                    _viewHolder.image.setImageBitmap(bitmap);
                }
            }
            else
            {
                _viewHolder.image.setVisibility(View.VISIBLE);
                _viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_thumbnail));
            }
            // Clearing the flag lets a later getView start a new download if the attachment still
            // has no thumbnail, for example after a failed one.
            _thumbnail.setIsFetching(false);
            // The result could not be drawn on a recycled view, so the whole gallery is redrawn
            // and getView places the attachment in whichever view shows it now.
            if (_viewHolder.position != _position)
            {
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Kept as the item view's tag; position is rewritten on every getView call, and running tasks
     * read it to detect recycling.
     */
    private static class ViewHolder
    {
        TextView 		text;
        ImageView 		image;
        ProgressBar     progressBar;
        int             position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        WorkOrderAttachment thumbnail;
        
        try
        {
            ViewHolder holder;
            if (view == null)
            {
                view = mInflater.inflate(R.layout.image_gallery_item, parent, false);
                
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.tvThumbnail);
                holder.image = (ImageView) view.findViewById(R.id.ivThumbnail);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pbThumbnail);
            }
            else
            {
                // A recycled view reuses the holder stored as its tag by an earlier getView call.
                holder = (ViewHolder) view.getTag();
            }

            holder.position = position;    // important to set new position before any threading logic is executed, as recycled view cycle with adapter objects rapidly (on scroll/clicks)
            view.setTag(holder);
            thumbnail = mWorkOrderAttachments.get(position);
            
            // A locally stored attachment or one that already has a bitmap is shown without any
            // network call.
            if (thumbnail.getIsLocallyStored() || thumbnail.getThumbnailImage(mContext) != null)
            {
                holder.progressBar.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(thumbnail.getThumbnailImage(mContext));
            }
            else
            {
                if (mApplication.isConnectedToInternet())
                {
                    // If a download for this attachment is already running, only the spinner is
                    // shown instead of starting a second task.
                    if (!thumbnail.getIsFetching())
                    {
                        thumbnail.setIsFetching(true);
                        (new ThumbnailFromServerTask(holder, thumbnail)).execute();
                    }
                    else
                    {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Offline, the placeholder is shown and nothing is retried until getView runs
                    // again while connected.
                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_thumbnail));
                }
            }

            // Used to change the background color of the view when the attachment is not synced
            if (!thumbnail.getIsSyncedToVoyager())
            {
                // Opaque ARGB colour marks attachments not yet synced; the else branch resets to
                // white because recycled views keep the previous colour.
                view.setBackgroundColor(0xffd26a04);
            }
            else
            {
                view.setBackgroundColor(0xffffffff);
            }
        }
        catch(Exception ex)
        {
            // On any error the exception is logged and its message shown in an alert, and a view
            // is still returned (a blank one if none exists) so the gallery never receives null.
            Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
            Common.getSimpleAlertDialog(mContext, mContext.getResources().getString(R.string.error), ex.getMessage()).show();
            return view != null ? view : new View(mContext);
        }
        
        return view;
    }
    
    public void removeItem(int position)
    {
        // Out-of-range positions are ignored rather than throwing.
        if (position >= 0  && position < mWorkOrderAttachments.size())
        {
            mWorkOrderAttachments.remove(position);
        }
    }
    
    public void updateItem(int position) throws Exception
    {
        if (position >= 0  && position < mWorkOrderAttachments.size())
        {
            WorkOrderAttachment attachment = mWorkOrderAttachments.get(position);
            if(attachment != null && attachment.getBytes(mContext) != null)
            {
                // Size is the byte count divided by 1000 with integer division, so 2500 bytes
                // gives 2 and 999 bytes gives 0.
                attachment.setFileSize(attachment.getBytes(mContext).length / 1000);
            }
        }            
    }
    
    public void addItem(WorkOrderAttachment attachment)
    {
        // contains relies on the attachment's equals, so an equal attachment is never added twice;
        // new ones go to index 0 and appear first.
        if (!mWorkOrderAttachments.contains(attachment))
        {
            mWorkOrderAttachments.add(0, attachment);
        }
    }
}
