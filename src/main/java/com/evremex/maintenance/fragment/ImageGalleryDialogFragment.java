/*
 * Shows a work order's image attachments in a swipeable pager inside an alert dialog, starting at
 * the position passed to newInstance. The user can delete a locally stored, unsynced image or
 * download a full version of a small synced one. After each delete or download the code calls
 * notifyDataSetChanged and then showButtonsFor, which picks the visible button for the current
 * page. A delete asks for confirmation first, and validateDeleteImage can block it. A download
 * runs a web service query in an AsyncTask, then writes the bytes and reloads the bitmap on the UI
 * thread; when the view is destroyed, the listener given to setSaveDialogFragmentListener is
 * called with 0, so it has to be set before then.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.Category;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.WorkOrderAttachmentDLWS;

import java.util.ArrayList;

/**
 * Works on the work order inherited from BaseDialogFragment through mWorkOrder; the dialog, the
 * pager adapter and the download task all read and change that work order's image attachments.
 */
public class ImageGalleryDialogFragment extends BaseDialogFragment {

    /**
     * Passed with every exception written through Common.SaveExceptionToLog in this class.
     */
    private final static String LOG_TAG = "com.evremex.maintenance.ImageDialogFragment";
    public static final String TAG = "image";
    private ViewPager mImageViewPager;
    private ImageButton mDeleteButton, mHighResButton;
    private GalleryPagerAdapter mAdapter;
    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;

    /**
     * Negative positions are clamped to 0, so newInstance(-3) opens on the first image.
     */
    public static ImageGalleryDialogFragment newInstance(int currentPos) {
        ImageGalleryDialogFragment fragment = new ImageGalleryDialogFragment();
        Bundle args = new Bundle();
        args.putInt("currentPos", currentPos < 0 ? 0 : currentPos);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener set here is called unconditionally from onDestroyView.
     */
    public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener onSaveDialogFragmentListener) {
        mOnSaveDialogFragmentListener = onSaveDialogFragmentListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The themed wrapper is used both for the builder and for the inflater, so the dialog
        // frame and the inflated gallery layout share the blue dialog theme.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).create();
        // Tapping outside is only enabled at the end of the try block, so if building the view
        // throws, the dialog that is returned cannot be closed by tapping outside it.
        ad.setCanceledOnTouchOutside(false);

        try {
            LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the view is attached later through ad.setView.
            View view = inflater.inflate(R.layout.gallery_viewer2, null);

            mImageViewPager = (ViewPager) view.findViewById(R.id.imageViewPager);
            mDeleteButton = (ImageButton) view.findViewById(R.id.discard);
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The rule is checked before the confirmation is shown, so a blocked
                        // delete never reaches the yes handler.
                        if (!validateDeleteImage()) {
                            AlertDialog ad = Common.getSimpleAlertDialog(
                                    getActivity(),
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.img_required));
                            ad.show();
                            return;
                        }
                        //create a dialog to check if wants to delete the current image
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle(getResources().getString(R.string.delete_confirm));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int arg1) {
                                        try {
                                            // The position is read when yes is pressed, not when
                                            // the delete button was clicked.
                                            int currentItem = mImageViewPager.getCurrentItem();
                                            // The entry leaves the list only if the attachment's
                                            // own delete returns true; on false the list is left
                                            // as it is and a failure dialog is shown.
                                            if (mWorkOrder.getImageAttachments().get(currentItem).delete(getActivity())) {
                                                mWorkOrder.getImageAttachments().remove(currentItem);
                                                // Because getItemPosition returns POSITION_NONE,
                                                // this rebuilds every page, and the pager pulls its
                                                // current item back into range: deleting index 2 of
                                                // three images leaves the pager on index 1.
                                                mAdapter.notifyDataSetChanged();
                                                if (mWorkOrder.getImageAttachments().isEmpty()) {
                                                    // Dismissing here is needed because with an empty
                                                    // list there is no current page to pass to
                                                    // showButtonsFor.
                                                    ad.dismiss();//this means the user has deleted all the images inside this dialog
                                                } else {
                                                    // Reads the current item again after the data
                                                    // change, since the pager may have moved to another
                                                    // index.
                                                    showButtonsFor(mAdapter.getItem(mImageViewPager.getCurrentItem()));
                                                }
                                            } else {
                                                Common.getSimpleAlertDialog(getActivity(), "Failed to delete the image", "").show();
                                            }
                                        } catch (Exception ex) {
                                            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                                            AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
                                            ad.show();
                                        }
                                    }
                                });
                        // The no button only closes the confirmation, which an alert dialog button
                        // does by itself.
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                        dialog.show();
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
                        ad.show();
                    }
                }
            });
            mHighResButton = (ImageButton) view.findViewById(R.id.highres);
            mHighResButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int currentItem = mImageViewPager.getCurrentItem();
                        // The task keeps the index taken at click time, and every later step of
                        // the download uses that index.
                        new DownloadTask(currentItem).execute();
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
                        ad.show();
                    }
                }
            });

            //display the image as cursored
            mAdapter = new GalleryPagerAdapter(getActivity(), mWorkOrder);
            mImageViewPager.setAdapter(mAdapter);

            // Each page change re-chooses between the delete and download buttons for the newly
            // shown attachment.
            mImageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    showButtonsFor(mAdapter.getItem(position));
                }

                @Override
                public void onPageScrolled(int position, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });

            final int currentPos = getArguments().getInt("currentPos");
            mImageViewPager.setCurrentItem(currentPos);

            // Set directly because moving to position 0 is not a change of page and is not
            // guaranteed to fire onPageSelected; this call covers the starting page for any
            // position.
            showButtonsFor(mWorkOrder.getImageAttachments().get(currentPos));

            ad.setView(view);
            ad.setCanceledOnTouchOutside(true);
        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            AlertDialog adAlert = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
            adAlert.show();
        }

        // Returned even when setup failed, in which case it has no content view.
        return ad;
    }

    @Override
    public void onDestroyView() {
        // Called before super.onDestroyView so the listener runs while the fragment still has its
        // view.
        mOnSaveDialogFragmentListener.saveDialogFragment(0);
        super.onDestroyView();
    }

    /**
     * Delete is shown only for images that are stored locally and not yet synced; otherwise the
     * download button is shown when the file size is under 15000, else neither.
     */
    private void showButtonsFor(WorkOrderAttachment attachment) {
        if (!attachment.getIsSyncedToVoyager() && attachment.getIsLocallyStored()) {
            //this shall determine if the image is not yet synced, shall display the delete button, else, display the download button
            mDeleteButton.setVisibility(View.VISIBLE);
            mHighResButton.setVisibility(View.INVISIBLE);
        } else {
            //check if we need to display the download buttons
            if (attachment.getFileSize() < 15000) {
                //this means that the actual image size is not saved locally and it can be downloaded here
                mDeleteButton.setVisibility(View.INVISIBLE);
                mHighResButton.setVisibility(View.VISIBLE);
            } else {
                mDeleteButton.setVisibility(View.INVISIBLE);
                mHighResButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Turns each attachment into a single ImageView page, and the page object handed back to the
     * pager is that view itself.
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        Context mContext;
        private ArrayList<WorkOrderAttachment> mWOAttachments;

        public GalleryPagerAdapter(Context context, WorkOrder wo) {
            mContext = context;
            // The list is taken once here, and the pager's page count and items come from it.
            mWOAttachments = wo.getImageAttachments();
        }

        public WorkOrderAttachment getItem(int position) {
            return mWOAttachments.get(position);
        }

        @Override
        public int getCount() {
            return mWOAttachments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                ImageView imgv = new ImageView(mContext);

                // The bitmap is built for each page as it is created, so pages rebuilt after
                // refreshBitmap show the newly loaded image.
                imgv.setImageBitmap(mWOAttachments.get(position).getBitmapImage(mContext));

                container.addView(imgv);

                return imgv;
            } catch (Exception ex) {
                Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
                ad.show();
            }

            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all
            // pages; this is how deletions and replaced bitmaps become visible.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast matches the ImageView that instantiateItem adds to the container.
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Only acts on attachments marked as stored locally: it clears the cached bitmap and
         * bytes, then calls getBytes so the data is reloaded from local storage. DownloadTask
         * marks the attachment as stored locally and writes the bytes before calling this, so in
         * that path the reload picks up the downloaded data.
         */
        public void refreshBitmap(int currentItem) throws Exception {
            //this means that the base bitmap should be replaced with high res
            if (mWOAttachments.get(currentItem).getIsLocallyStored()) {
                mWOAttachments.get(currentItem).setBitmapImage(null);
                mWOAttachments.get(currentItem).resetBytes();
                mWOAttachments.get(currentItem).getBytes(getActivity());
            }
        }
    }

    /**
     * Returns false only when the displayed status is "Work Completed", the category is found and
     * requires images, and exactly one image is left. With two images left it returns true, so one
     * of them can be deleted. A category code that is empty or not found also returns true. Any
     * exception shows an error and returns false, which blocks the delete.
     */
    private boolean validateDeleteImage() {

        try {
            if (mWorkOrder.getWorkOrderInformation().getStatusToDisplay().equals("Work Completed")) {
                if (!Common.isEmpty(mWorkOrder.getWorkOrderInformation().getCategoryToDisplay())) {
                    Category category = Category.getCategoryByCode(getActivity().getApplicationContext(), mWorkOrder.getWorkOrderInformation().getCategoryToDisplay());
                    if (category != null && category.getImageRequired()) {
                        int imgCount = (mWorkOrder.getImageAttachments().isEmpty() ? 0 : mWorkOrder.getImageAttachments().size());
                        if ((imgCount + 0) == 1) {
                            return false;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
            ad.show();

            return false;
        }
        return true;

    }

    private class DownloadTask extends AsyncTask<String, String, String> {

        /**
         * Created when the task object is made, which happens in the high-res click handler.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        private WorkOrderAttachmentDLWS mWebService;
        private int mViewAttachmentPos;

        public DownloadTask(int viewAttachmentPos) {
            mViewAttachmentPos = viewAttachmentPos;
        }

        /**
         * Runs on the UI thread before doInBackground; the progress dialog cannot be cancelled, so
         * it stays up until doInBackground dismisses it.
         */
        protected void onPreExecute() {
            mProgressDialog.setMessage(getResources().getString(R.string.downloading_attachment));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }


        @Override
        protected String doInBackground(String... urls) {
            String msg;
            try {
                // Without a connection no web service object is made, so onPostExecute takes the
                // null branch and shows the no-connection message.
                if (((Global) getActivity().getApplication()).isConnectedToInternet()) {

                    mWebService = new WorkOrderAttachmentDLWS(getActivity(), mWorkOrder.getWorkOrderCode(), mWorkOrder.getImageAttachments().get(mViewAttachmentPos).getFileName(), Common.AttachmentRecordType.WorkOrder.index());
                    mWebService.sendWebServiceQuery();

                    // On success the attachment's size becomes the size the service reports, which
                    // showButtonsFor later uses to decide whether the download button is shown
                    // again.
                    if (mWebService.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
                        msg = getResources().getString(R.string.download_success);
                        mWorkOrder.getImageAttachments().get(mViewAttachmentPos).setFileSize(mWebService.getFileSize());
                        mWorkOrder.getImageAttachments().get(mViewAttachmentPos).setIsLocallyStored(true);
                    } else {
                        msg = mWebService.getErrorMessage();
                    }
                } else {
                    msg = getResources().getString(R.string.no_connection);
                }
            } catch (Exception ex) {
                Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                msg = ex.getMessage();
                // Set to null so that onPostExecute shows the exception message through its simple
                // result branch instead of reading error codes.
                mWebService = null;
            }

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // The returned text is either a success message, a service error message, the
            // no-connection text or an exception message, and onPostExecute decides how to show
            // it.
            return msg;

        }


        protected void onPostExecute(String result) {

            try {
                // There are four outcomes: no service object shows the message, a login error
                // shows the login dialog, any other non-Ok code shows the message, and Ok stores
                // and shows the image.
                if (mWebService == null) {
                    AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.result), result);
                    ad.show();
                } else {
                    if (mWebService.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
                        AlertDialog ad = Common.getInvalidLoginAlertDialog(getActivity(), ((Global) getActivity().getApplication()));
                        ad.show();
                    } else if (mWebService.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
                        AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.result), result);
                        ad.show();
                    } else {
                        //should have the base bytes replaced on the next time the image is viewed.
                        mWorkOrder.getImageAttachments().get(mViewAttachmentPos).setIsLocallyStored(true);
                        // The attachment record is written with its stored-locally flag before the
                        // bytes are written, and both happen before refreshBitmap reloads the
                        // bytes from storage; reversing that order would reload the old data.
                        mWorkOrder.getImageAttachments().get(mViewAttachmentPos).write(getActivity());
                        //write the bytes to be retrieved later on
                        mWorkOrder.getImageAttachments().get(mViewAttachmentPos).writeBytes(getActivity(), mWebService.getAttachmentBytes());

                        mAdapter.refreshBitmap(mViewAttachmentPos);
                        mAdapter.notifyDataSetChanged();

                        // Re-run with the size set in doInBackground, so the buttons match the
                        // downloaded attachment.
                        showButtonsFor(mAdapter.getItem(mViewAttachmentPos));

                        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ex) {
                Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
                ad.show();
            }
        }
    }
}
