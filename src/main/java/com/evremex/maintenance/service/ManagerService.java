/*
 * Runs one full two-way sync per intent on the IntentService worker thread. It uploads logged
 * exceptions, posts queued work orders, uploads attachments and signatures, asks the server which
 * work orders need refreshing, downloads them into the content provider in one batch, then pushes
 * asset changes and pending inventory transactions. The work-order steps pass a list of
 * WorkOrderBaseHeader from one to the next, each adding or replacing entries, while mIDCheckList
 * records which local ids are already in that list. Progress goes out as broadcasts, and per-item
 * failures are collected into lists that are summarised in a toast at the end. The static
 * Cancel_Sync flag is polled between items to unwind through CancelSync.
 */
package com.evremex.maintenance.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddNew;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;
import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.dataclasses.inventory.TrackingInfo;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderSignature;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.service.SyncController.SyncStateEnum;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.Common.ICTransactionStatusType;
import com.evremex.maintenance.utilities.Common.ResponseErrorCodeEnum;
import com.evremex.maintenance.utilities.Common.VoyagerLoginException;
import com.evremex.maintenance.utilities.ExceptionLogUtility;
import com.evremex.maintenance.utilities.InventoryUtility;
import com.evremex.maintenance.utilities.WorkOrderUtility;
import com.evremex.maintenance.webservice.BaseWebService;
import com.evremex.maintenance.webservice.ExceptionWS;
import com.evremex.maintenance.webservice.InventoryControlTransferWS;
import com.evremex.maintenance.webservice.ItemTypeAddNewWS;
import com.evremex.maintenance.webservice.ItemTypeAddUPCWS;
import com.evremex.maintenance.webservice.PhysicalInventoryUpdateWorkListWS;
import com.evremex.maintenance.webservice.PurchaseOrderReceiveWS;
import com.evremex.maintenance.webservice.WorkOrderAttachmentsWS;
import com.evremex.maintenance.webservice.WorkOrderAttachmentsWS.AttachmentHeader;
import com.evremex.maintenance.webservice.WorkOrderCheckInOutWS;
import com.evremex.maintenance.webservice.WorkOrderGPSLocationWS;
import com.evremex.maintenance.webservice.WorkOrderManagerSyncAllWS;
import com.evremex.maintenance.webservice.WorkOrderManagerSyncAllWS.WorkOrderBaseHeader;
import com.evremex.maintenance.webservice.WorkOrderManagerSyncAllWS.WorkOrderSyncHeader;
import com.evremex.maintenance.webservice.WorkOrderPostWS;
import com.evremex.maintenance.webservice.WorkOrderSignatureULWS;
import com.evremex.maintenance.webservice.WorkOrderUpdateAssetWS;
import com.evremex.maintenance.webservice.WorkOrderUpdateMeterCountWS;
import com.evremex.maintenance.webservice.WorkOrderUpdateWS;

import java.util.ArrayList;

/**
 * Each call to onHandleIntent resets every instance field below before using it, so no state
 * carries over from one sync to the next.
 */
public class ManagerService extends IntentService {
  /**
   * Created when the service object is built, which Android does on the main thread, so runnables
   * posted through it run on the main looper where a Toast can be shown.
   */
  final Handler mHandler = new Handler();

  private static final String LOG_TAG = "ManagerService";
  /**
   * MINOR broadcasts carry the progress label, count, maximum, lock and id list during the run.
   * MAJOR is sent once from the finally block to return the UI to normal. STATUS is sent at the
   * start with syncing true and at the very end with syncing false and the invalid-login flag.
   */
  public static final String SYNC_UPDATE_UI_MINOR = "com.evremex.maintenance.service.SYNC_UPDATE_UI_MINOR";
  public static final String SYNC_UPDATE_UI_MAJOR = "com.evremex.maintenance.service.SYNC_UPDATE_UI_MAJOR";
  public static final String SYNC_STATUS = "com.evremex.maintenance.service.SYNC_STATUS";

  /**
   * Extra keys for the broadcasts above; receivers must read them with matching types: a String
   * label, int progress and max, booleans for lock, indeterminate, syncing and invalid_login, and
   * a String id list.
   */
  public static final String EXTRA_PROGRESS_LABEL = "progressLabel";
  public static final String EXTRA_PROGRESS = "progress";
  public static final String EXTRA_PROGRESS_MAX = "progressMax";
  public static final String EXTRA_LOCK = "lock";
  public static final String EXTRA_ID_LIST = "id_list";
  public static final String EXTRA_INDETERMINATE = "indeterminate";
  public static final String EXTRA_SYNCING = "syncing";
  public static final String EXTRA_INVALID_LOGIN = "invalid_login";

  /**
   * Static and public so other components can request cancellation of a running sync.
   * onHandleIntent clears it at the start, and checkCancel and the download loop poll it between
   * items, so a request takes effect only at the next poll.
   */
  public static boolean Cancel_Sync = false;
  /**
   * Set at the start of onHandleIntent and cleared as its last statement, including after a failed
   * or cancelled sync.
   */
  public static boolean Is_Syncing = false;

  /**
   * Local work order ids already added to the header list; the attachment and signature uploads
   * check it so each owning work order is queued for refresh only once.
   */
  private ArrayList<Long> mIDCheckList;
  /**
   * Each list collects the exceptions of items that failed within one stage while that stage moves
   * on to the next item; only the sizes are used, for the summary toast.
   */
  private ArrayList<Exception> mFailedPostList;
  private ArrayList<Exception> mFailedUpdateList;
  private ArrayList<Exception> mFailedAttachmentList;
  private ArrayList<Exception> mFailedSignatureList;
  /**
   * Set only by the general catch in onHandleIntent; when true the summary toast is skipped
   * because the error message has already been shown.
   */
  private boolean mHasError;
  /**
   * Set when a login error unwinds the sync and reported in the final SYNC_STATUS broadcast; the
   * summary toast is still posted, since mHasError stays false in that case.
   */
  private boolean mInvalidLogin = false;

  /**
   * Checked exception used only for control flow: thrown by checkCancel and caught and ignored in
   * onHandleIntent, whose finally block then reports the cancellation.
   */
  private static class CancelSync extends Exception {
    private static final long serialVersionUID = -2297277518046959312L;
  }

  public ManagerService() {
    super("ManagerService");
  }

  /**
   * Callers place this outside their per-item try blocks, so CancelSync leaves the loop instead of
   * being counted as an item failure.
   */
  private void checkCancel() throws CancelSync {
    if (Cancel_Sync) {
      throw new CancelSync();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Cleared first so a request left over from an earlier run does not stop this one immediately.
    Cancel_Sync = false;
    Is_Syncing = true;
    mHasError = false;
    mInvalidLogin = false;
    mFailedPostList = new ArrayList<Exception>();
    mFailedUpdateList = new ArrayList<Exception>();
    mFailedAttachmentList = new ArrayList<Exception>();
    mFailedSignatureList = new ArrayList<Exception>();
    mIDCheckList = new ArrayList<Long>();

    try {
      // When offline, the else branch throws, and the general catch turns that into a logged error
      // and a toast, skipping every stage.
      if (((Global) getApplication()).isConnectedToInternet()) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SYNC_STATUS);
        broadcastIntent.putExtra(EXTRA_SYNCING, true);
        sendBroadcast(broadcastIntent);

        //Push logs
        if (ExceptionLogUtility.getExceptions(getApplicationContext()).size() > 0) {
          uploadExceptions();
        }

        //Set the status of the workorders to syncstate-inqueue;
        ArrayList<WorkOrder> wos = WorkOrder.getWorkOrders(getApplicationContext(), "syncstatus = 'Queued'", null, "code");
        ArrayList<WorkOrderBaseHeader> woList = new ArrayList<WorkOrderBaseHeader>();

        if (wos.size() > 0) {
          for (WorkOrder w : wos) {
            mIDCheckList.add(w.getId());
            woList.add(new WorkOrderBaseHeader(w.getId(), w.getWorkOrderCode()));
          }
          // Posting may append extra headers returned by the server, so the list is replaced by
          // the returned one.
          woList = postWorkOrder(wos, woList);
        }

        // Shows indeterminate progress while failed and out-of-sync work orders are gathered, and
        // sends EXTRA_LOCK false after postWorkOrder sent true.
        Intent preSyncIntent = new Intent();
        preSyncIntent.setAction(SYNC_UPDATE_UI_MINOR);
        preSyncIntent.putExtra(EXTRA_LOCK, false);
        preSyncIntent.putExtra(EXTRA_INDETERMINATE, true);
        preSyncIntent.putExtra(EXTRA_PROGRESS_LABEL, getResources().getString(R.string.syncing));
        sendBroadcast(preSyncIntent);

        //we still want to try to sync in any failed states.
        Cursor cursor = null;
        try {
          // Work orders whose last sync ended in Failure or OutOfSync are retried. They are added
          // here without checking mIDCheckList, and column 1 of SyncHeaderProjection supplies the
          // header's code.
          cursor = getContentResolver().query(ManagerUris.CONTENT_WOHEADER_URI, SyncHeaderProjection, "syncresult in (?,?)", new String[] { "Failure", "OutOfSync" }, null);
          if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
              mIDCheckList.add(cursor.getLong(0));
              woList.add(new WorkOrderManagerSyncAllWS.WorkOrderBaseHeader(cursor.getLong(0), cursor.getLong(1)));
            } while (cursor.moveToNext());
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }

        //upload all the attachments
        ArrayList<WorkOrderAttachmentsWS.AttachmentHeader> allAttachments = getWorkOrderAttachments();
        // Each upload step may append the work orders owning an uploaded attachment or signature,
        // so those are refreshed as well.
        woList = uploadAttachments(allAttachments, woList);
        woList = uploadSignatures(woList);

        //requery our work orders for posting/failed
        woList = syncAll(woList);

        //next update all the workorders
        if (woList.size() > 0) {
          // The list here is the one syncAll returned from the server, replacing everything
          // accumulated so far; an empty list skips the download.
          downloadWorkOrders(woList);
        }

        //update all the assets regardless
        updateMeterCounts();

        //lastly sync inventory control
        syncInventoryControl();
      } else {
        // Offline is reported through the general catch below, with the offline string as the
        // toast text.
        throw new Exception(getResources().getString(R.string.offline));
      }
    } catch (VoyagerLoginException vle) {
      // A login failure stops every remaining stage; it is not logged or toasted here but reported
      // through EXTRA_INVALID_LOGIN at the end.
      mInvalidLogin = true;
    } catch (CancelSync cs) {

    } catch (Exception e) {
      // Any other exception escaping a stage, such as a non-Ok response from the sync-all call or
      // from an asset or inventory call, aborts the rest of the sync.
      Common.SaveExceptionToLog(getApplicationContext(), e, LOG_TAG);

      postMessage(e.getMessage());
      mHasError = true;
    } finally {
      //Reset states so they are easier to manage
      SyncController.resetSyncStates(getApplicationContext());

      //Message the user the results of the sync
      if (Cancel_Sync) {
        // The flag itself is checked rather than a caught CancelSync, so a request that arrives
        // after the last poll still produces this message.
        postMessage(getResources().getString(R.string.cancelled_sync));
      } else if (!mHasError) {
        // Joins the non-empty failure counts, each on its own line, adding a newline before a part
        // only when an earlier part was written. With 2 failed posts and 1 failed signature, the
        // text is the post_failed line, a newline, then the update_signatures_failed line.
        StringBuffer message = new StringBuffer();
        if (mFailedPostList.size() > 0) {
          message.append(getResources().getString(R.string.post_failed, mFailedPostList.size()));
        }

        if (mFailedUpdateList.size() > 0) {
          if (mFailedPostList.size() > 0) {
            message.append("\n");
          }

          message.append(getResources().getString(R.string.update_failed, mFailedUpdateList.size()));
        }

        if (mFailedAttachmentList.size() > 0) {
          if (mFailedPostList.size() > 0 || mFailedUpdateList.size() > 0) {
            message.append("\n");
          }

          message.append(getResources().getString(R.string.update_attachments_failed, mFailedAttachmentList.size()));
        }

        if (mFailedSignatureList.size() > 0) {
          if (mFailedPostList.size() > 0 || mFailedUpdateList.size() > 0 || mFailedAttachmentList.size() > 0) {
            message.append("\n");
          }

          message.append(getResources().getString(R.string.update_signatures_failed, mFailedSignatureList.size()));
        }

        // No failures in any stage gives the success message.
        if (message.length() == 0) {
          message.append(getResources().getString(R.string.sync_success));
        }

        postMessage(message.toString());
      }

      //Return the UI to a normal state
      Intent updateUIIntents = new Intent();
      // Sent whether the sync succeeded, failed or was cancelled.
      updateUIIntents.setAction(SYNC_UPDATE_UI_MAJOR);
      sendBroadcast(updateUIIntents);
    }

    // Final status broadcast, carrying whether the sync ended on a login error.
    Intent syncIntent = new Intent();
    syncIntent.setAction(SYNC_STATUS);
    syncIntent.putExtra(EXTRA_SYNCING, false);
    syncIntent.putExtra(EXTRA_INVALID_LOGIN, mInvalidLogin);
    sendBroadcast(syncIntent);

    Is_Syncing = false;
  }

  /**
   * Toasts need the main thread while onHandleIntent runs on a worker thread, so the message is
   * handed to mHandler; the parameter is final so the runnable can capture it.
   */
  private void postMessage(final String message) {
    // Post a Runnable that will be executed on the UI thread
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(ManagerService.this, message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Columns are read by position: index 0 is the local id, 1 the work order code and 2 the
   * checksum.
   */
  private static final String[] SyncHeaderProjection = new String[] { "_id", "code", "md5sum" };

  /**
   * idClause is appended directly after the selection, so it must be empty or start with " and".
   * Only rows whose syncstatus is Unknown or Complete are returned, ordered by code; an empty
   * cursor yields an empty list.
   */
  private ArrayList<WorkOrderSyncHeader> getSyncHeaders(String idClause) throws Exception {
    ArrayList<WorkOrderSyncHeader> headers = new ArrayList<WorkOrderSyncHeader>();
    Cursor cursor = null;
    try {
      cursor = getContentResolver().query(ManagerUris.CONTENT_WOHEADER_URI, SyncHeaderProjection, "syncstatus in ('Unknown', 'Complete') " + idClause, null, "code");

      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        do {
          WorkOrderSyncHeader whd = new WorkOrderSyncHeader(cursor.getLong(0), cursor.getLong(1), cursor.getString(2));
          headers.add(whd);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return headers;
  }

  /**
   * For ids 4 and 7 this returns " and _id not in (4,7)"; an empty list returns "" so no exclusion
   * is added.
   */
  private String getWOExclusionClause(ArrayList<WorkOrderBaseHeader> list) {
    if (list.size() == 0) {
      return "";
    }

    StringBuffer result = new StringBuffer(" and ").append("_id").append(" not in (").append(getCommaDelimitedIDList(list)).append(")");
    return result.toString();
  }

  /**
   * Ids are joined with commas and no spaces, so 4, 7 and 9 give "4,7,9". The first id is written
   * before the loop so no separator leads.
   */
  private String getCommaDelimitedIDList(ArrayList<WorkOrderBaseHeader> list) {
    if (list.size() == 0) {
      return "";
    }

    StringBuffer result = new StringBuffer();
    result.append(list.get(0).getId());
    for (int i = 1; i < list.size(); i++) {
      result.append(",");
      result.append(list.get(i).getId());
    }

    return result.toString();
  }

  /**
   * Other error codes leave the stored exceptions in place so they are sent again next time; only
   * an Ok response clears them.
   */
  private void uploadExceptions() throws Exception {
    Intent notifyIntent = new Intent();
    notifyIntent.setAction(SYNC_UPDATE_UI_MINOR);
    notifyIntent.putExtra(EXTRA_INDETERMINATE, true);
    notifyIntent.putExtra(EXTRA_PROGRESS_LABEL, getApplicationContext().getResources().getString(R.string.upload_exceptions));
    sendBroadcast(notifyIntent);

    ExceptionWS elWS = new ExceptionWS(getApplicationContext());
    elWS.sendWebServiceQuery();
    if (elWS.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
      throw new VoyagerLoginException();
    } else if (elWS.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
      ExceptionLogUtility.removeAll(getApplicationContext());
    }

    // Cancellation is polled only after the upload has completed.
    checkCancel();
  }

  /**
   * Each asset can need up to three separate calls, each guarded by its own pending-value check. A
   * rejected meter count only records the message, so the GPS and tag updates for that asset still
   * run. No cancellation poll happens in this method.
   */
  private void updateMeterCounts() throws Exception {
    Intent notifyIntent = new Intent();
    notifyIntent.setAction(SYNC_UPDATE_UI_MINOR);
    notifyIntent.putExtra(EXTRA_INDETERMINATE, true);
    notifyIntent.putExtra(EXTRA_PROGRESS_LABEL, getApplicationContext().getResources().getString(R.string.update_meter_count));
    sendBroadcast(notifyIntent);

    ArrayList<Asset> assets = AssetUtility.getUpdatedAssets(getApplicationContext());
    if (assets != null && assets.size() > 0) {
      int counter = 0;
      BaseWebService ws;
      for (Asset a : assets) {
        counter++;
        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        // The label gets the 1-based position and the total, so the second of five assets passes 2
        // and 5.
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, String.format(getResources().getString(R.string.updating_assets), counter, assets.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        //First update the meter counts
        if (a.getNewDateAsOf() != null) {
          // A non-null new as-of date marks a pending meter reading.
          ws = new WorkOrderUpdateMeterCountWS(getApplicationContext(), a);
          ws.sendWebServiceQuery();
          if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
            throw new VoyagerLoginException();
          } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
            // A rejected update keeps the pending values in place and stores the server message on
            // the asset.
            a.setErrorMessage(ws.getErrorMessage());
            a.write(getApplicationContext());
          } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
            // On success the pending reading becomes the current one and the pending fields are
            // cleared to a null date and zero count.
            a.setCurrentMeterCount(a.getNewMeterCount());
            a.setDateAsOf(a.getNewDateAsOf());
            a.setNewDateAsOf(null);
            a.setNewMeterCount(0);
            a.write(getApplicationContext());
          } else {
            // Any other error code aborts the whole sync through the general catch in
            // onHandleIntent.
            throw new Exception(ws.getErrorMessage());
          }
        }

        //Next update the GPS coordinate check to see if there have been any new hits
        if (((a.getNewLatitude() != 0.0f) && (a.getNewLongitude() != 0.0f))) {
          // A new fix is sent only when both latitude and longitude are non-zero; a fix with
          // either coordinate exactly 0.0 is treated as none.
          ws = new WorkOrderGPSLocationWS(getApplicationContext(), a.getNewLatitude(), a.getNewLongitude(), a.getNewAltitude());
          ((WorkOrderGPSLocationWS) ws).setAssetServerId(a.getServerId());
          ws.sendWebServiceQuery();
          if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
            throw new VoyagerLoginException();
          } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
            a.setErrorMessage(ws.getErrorMessage());
            a.write(getApplicationContext());
          } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
            // Success promotes the new position to the current one and zeroes the new fields,
            // which the check above reads as no pending fix.
            a.setCurrentLatitude(a.getNewLatitude());
            a.setCurrentLongitude(a.getNewLongitude());
            a.setCurrentAltitude(a.getNewAltitude());
            a.setNewLatitude(0.0f);
            a.setNewLongitude(0.0f);
            a.setNewAltitude(0.0f);
            a.write(getApplicationContext());
          } else {
            throw new Exception(ws.getErrorMessage());
          }
        }

        if (a.getTagNew() != null) {
          // A non-null new tag marks a pending tag change.
          ws = new WorkOrderUpdateAssetWS(getApplicationContext(), a);
          ws.sendWebServiceQuery();
          if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
            throw new VoyagerLoginException();
          } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
            a.setErrorMessage(ws.getErrorMessage());
            a.write(getApplicationContext());
          } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
            // The new tag becomes the original tag and the pending one is cleared.
            a.setTagOrig(a.getTagNew());
            a.setTagNew(null);
            a.write(getApplicationContext());
          } else {
            throw new Exception(ws.getErrorMessage());
          }
        }
      }
    }
  }

  /**
   * Posts six kinds of pending inventory transactions in a fixed order: purchase order receives,
   * transfers, work order check-outs, physical inventories, added UPCs and new item types. An
   * accepted item is deleted locally, a rejected item keeps its record with the server message,
   * and any other non-Ok code aborts the sync. No cancellation poll happens here.
   */
  private void syncInventoryControl() throws Exception {
    BaseWebService ws;

    //PO
    ArrayList<POReceive> rcvs = InventoryUtility.getReceivesToPost(getApplicationContext());
    if (rcvs != null && rcvs.size() > 0) {
      int counter = 0;
      for (POReceive r : rcvs) {
        counter++;

        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, getResources().getString(R.string.posting_receives, counter, rcvs.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        ws = new PurchaseOrderReceiveWS(getApplicationContext(), r);
        ws.sendWebServiceQuery();
        if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
          r.setErrorMessage(ws.getErrorMessage());
          // Rejected receives, transfers, check-outs and physical inventories are set back to
          // Pending along with the message; the UPC and item-type sections below only store the
          // message.
          r.setStatus(ICTransactionStatusType.Pending.index());
          r.write(getApplicationContext());
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
          // A receive the server accepted is removed so it is not posted again.
          r.delete(getApplicationContext());
        } else {
          throw new Exception(ws.getErrorMessage());
        }
      }
    }

    //Transfers
    ArrayList<ICTransfer> trfs = InventoryUtility.getTransfersToPost(getApplicationContext());
    if (trfs != null && trfs.size() > 0) {
      int counter = 0;
      for (ICTransfer t : trfs) {
        counter++;

        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, getResources().getString(R.string.posting_transfers, counter, trfs.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        ws = new InventoryControlTransferWS(getApplicationContext(), t);
        ws.sendWebServiceQuery();
        if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
          t.setErrorMessage(ws.getErrorMessage());
          t.setStatus(ICTransactionStatusType.Pending.index());
          t.write(getApplicationContext());
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
          //Update the inventory location of assets
          for (TransactionDetail d : t.getDetails()) {
            for (TrackingInfo ti : d.getTrackingInfo()) {
              Asset a = Asset.getAssetByTrackingId(getApplicationContext(), ti.getTrackingId());
              if (a != null) {
                a.setInventoryLocation(t.getToLocation());
                a.write(getApplicationContext());
              }
            }
          }
          // Deleted only after the asset updates, so an exception while writing an asset leaves
          // the transfer stored.
          t.delete(getApplicationContext());
        } else {
          throw new Exception(ws.getErrorMessage());
        }
      }
    }

    //WO Checkout
    ArrayList<WOCheckInOut> wos = InventoryUtility.getCheckOutsToPost(getApplicationContext());
    if (wos != null && wos.size() > 0) {
      int counter = 0;
      for (WOCheckInOut wo : wos) {
        counter++;

        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, getResources().getString(R.string.posting_checkouts, counter, wos.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        // Check-outs are handled like receives: Pending and message on rejection, deletion on
        // success.
        ws = new WorkOrderCheckInOutWS(getApplicationContext(), wo);
        ws.sendWebServiceQuery();
        if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
          wo.setErrorMessage(ws.getErrorMessage());
          wo.setStatus(ICTransactionStatusType.Pending.index());
          wo.write(getApplicationContext());
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
          wo.delete(getApplicationContext());
        } else {
          throw new Exception(ws.getErrorMessage());
        }
      }
    }

    //Phys Inventory
    ArrayList<PhysicalInventory> pis = InventoryUtility.getPhysicalInventoriesToPost(getApplicationContext());
    if (pis != null && pis.size() > 0) {
      int counter = 0;
      for (PhysicalInventory pi : pis) {
        counter++;

        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, getResources().getString(R.string.posting_physical_inventory, counter, pis.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        // Physical inventories follow the same pattern as the sections above.
        ws = new PhysicalInventoryUpdateWorkListWS(getApplicationContext(), pi);
        ws.sendWebServiceQuery();
        if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
          pi.setErrorMessage(ws.getErrorMessage());
          pi.setStatus(ICTransactionStatusType.Pending.index());
          pi.write(getApplicationContext());
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
          pi.delete(getApplicationContext());
        } else {
          throw new Exception(ws.getErrorMessage());
        }
      }
    }

    //AddUPC
    ArrayList<ItemTypeAddUPC> upcs = InventoryUtility.getAddUPCsToPost(getApplicationContext());
    if (upcs != null && upcs.size() > 0) {
      int counter = 0;
      for (ItemTypeAddUPC u : upcs) {
        counter++;

        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, getResources().getString(R.string.posting_add_upc, counter, upcs.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        // Held in its own typed variable rather than ws, but the response is handled like the
        // other sections, except that no status is set on rejection.
        ItemTypeAddUPCWS upcws = new ItemTypeAddUPCWS(getApplicationContext(), u);
        upcws.sendWebServiceQuery();
        if (upcws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (upcws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
          u.setErrorMessage(upcws.getErrorMessage());
          u.write(getApplicationContext());
        } else if (upcws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
          u.delete(getApplicationContext());
        } else {
          throw new Exception(upcws.getErrorMessage());
        }
      }
    }

    //ItemTypeAddNew
    ArrayList<ItemTypeAddNew> itAddNew = InventoryUtility.getAddItemTypesToPost(getApplicationContext());
    if (itAddNew != null && itAddNew.size() > 0) {
      int counter = 0;
      for (ItemTypeAddNew u : itAddNew) {
        counter++;

        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, getResources().getString(R.string.posting_add_item_type, counter, itAddNew.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        // Same handling as the UPC section: the message is stored on rejection and the record is
        // deleted on success.
        ws = new ItemTypeAddNewWS(getApplicationContext(), u);
        ws.sendWebServiceQuery();
        if (ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.UpdateError.index()) {
          u.setErrorMessage(ws.getErrorMessage());
          u.write(getApplicationContext());
        } else if (ws.getErrorCode() == ResponseErrorCodeEnum.Ok.index()) {
          u.delete(getApplicationContext());
        } else {
          throw new Exception(ws.getErrorMessage());
        }

      }
    }
  }

  /**
   * Marks the whole batch InQueue first, then marks each work order Syncing as it is posted. A
   * failed post is recorded in mFailedPostList and the loop moves on. The returned list is woList
   * with any no-op headers from the server appended.
   */
  private ArrayList<WorkOrderBaseHeader> postWorkOrder(ArrayList<WorkOrder> wos, ArrayList<WorkOrderBaseHeader> woList) throws Exception {
    SyncController.setStateForWorkOrderBatch(getApplicationContext(), wos, SyncStateEnum.InQueue);
    Log.d(LOG_TAG, "Set Work Orders to In Queue");

    Intent startIntent = new Intent();
    startIntent.setAction(SYNC_UPDATE_UI_MINOR);
    // Sends lock true with the comma-delimited ids and the item count as the progress maximum.
    startIntent.putExtra(EXTRA_LOCK, true);
    startIntent.putExtra(EXTRA_ID_LIST, getCommaDelimitedIDList(woList));
    startIntent.putExtra(EXTRA_PROGRESS_MAX, wos.size());
    sendBroadcast(startIntent);

    int counter = 0;

    Global g = (Global) getApplication();
    for (WorkOrder wo : wos) {
      counter++;

      try {
        wo.getSyncController().setSyncState(getApplicationContext(), SyncStateEnum.Syncing);

        Intent progIntent = new Intent();
        progIntent.setAction(SYNC_UPDATE_UI_MINOR);
        progIntent.putExtra(EXTRA_PROGRESS_LABEL, String.format(getResources().getString(R.string.posting), counter, wos.size()));
        progIntent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(progIntent);

        WorkOrderPostWS postWS = new WorkOrderPostWS(getApplicationContext(), wo);
        postWS.sendWebServiceQuery();
        if (postWS.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (postWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
          // Including the code and server message identifies the failed post in the exception,
          // which the catch below records before continuing with the next work order.
          throw new Exception(getResources().getString(R.string.error_post_wo, wo.getWorkOrderCode(), postWS.getErrorMessage()));
        } else {

          // With the advanced status restriction setup turned on, the local status change log of a
          // successfully posted work order is deleted.
          if (postWS.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index() && g.WorkOrderSetup().getUseAdvancedStatusRestrictionSetup()) {
            WorkOrderUtility.deleteStatusChangeLog(this, wo.getId());
          }

          // A header returned by the post is appended so that work order is refreshed too.
          if (postWS.getNoOpHeader() != null) {
            woList.add(postWS.getNoOpHeader());
          }
        }
      } catch (Exception pe) {
        mFailedPostList.add(pe);
      }

      // Placed outside the try so a cancel request ends the loop instead of being stored as a
      // failed post.
      checkCancel();
    }

    return woList;
  }

  /**
   * Index 5 (wo_id) and index 6 (work order code) are read by position in getWorkOrderAttachments,
   * so the column order must stay as it is.
   */
  private static final String[] AttachmentSyncProjection = new String[] { "attachment._id", "fileName", "length(data)",
      "type", "syncedToVoyager", "wo_id", "code" };

  /**
   * Returns attachments not yet synced whose work order code is above zero, ordered by that code,
   * each paired with the code used for the upload.
   */
  private ArrayList<AttachmentHeader> getWorkOrderAttachments() throws Exception {
    ArrayList<AttachmentHeader> result = new ArrayList<AttachmentHeader>();

    Cursor cursor = null;
    try {
      cursor = getContentResolver().query(ManagerUris.CONTENT_ATTACHMENTSYNC_URI, AttachmentSyncProjection, "syncedToVoyager = 0 and code > 0", null, "code");

      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        do {
          WorkOrderAttachment woa = new WorkOrderAttachment(cursor);
          woa.setWorkOrderForeignKey(cursor.getLong(5));
          result.add(new WorkOrderAttachmentsWS.AttachmentHeader(cursor.getLong(6), woa));
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  /**
   * Uploads each attachment in turn, recording any failure in mFailedAttachmentList and
   * continuing. The returned list is syncList with the owning work orders appended.
   */
  private ArrayList<WorkOrderBaseHeader> uploadAttachments(ArrayList<AttachmentHeader> attachments, ArrayList<WorkOrderBaseHeader> syncList) throws Exception {
    Intent startIntent = new Intent();
    startIntent.setAction(SYNC_UPDATE_UI_MINOR);
    startIntent.putExtra(EXTRA_PROGRESS_MAX, attachments.size());
    sendBroadcast(startIntent);

    int counter = 0;

    for (AttachmentHeader header : attachments) {
      counter++;

      try {
        Intent intent = new Intent();
        intent.setAction(SYNC_UPDATE_UI_MINOR);
        intent.putExtra(EXTRA_PROGRESS_LABEL, String.format(getResources().getString(R.string.uploading_attachments), counter, attachments.size()));
        intent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(intent);

        WorkOrderAttachmentsWS ws = new WorkOrderAttachmentsWS(getApplicationContext(), header);
        ws.sendWebServiceQuery();

        // The owning work order is added before the response is checked, so it is refreshed even
        // when its upload was rejected; mIDCheckList keeps it from being added twice when it owns
        // several attachments.
        long id = header.getAttachment().getWorkOrderForeignKey();
        if (!mIDCheckList.contains(id)) {
          mIDCheckList.add(id);
          syncList.add(new WorkOrderManagerSyncAllWS.WorkOrderBaseHeader(id, header.getWOCode()));
        }

        if (ws.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
          throw new Exception(ws.getErrorMessage());
        }
      } catch (Exception pe) {
        mFailedAttachmentList.add(pe);
      }

      checkCancel();
    }

    return syncList;
  }

  private static final String[] SignatureSyncProjection = new String[] { "signature._id", "signature.signerName",
      "length(signature.data)", "signature.dateSigned", "signature.syncedToVoyager",
      "signature.code", "signature.wo_id",
      "workorder.code" };

  /**
   * Reads every unsynced signature into two index-aligned lists, sigs and wosCode, then uploads
   * them in order; failures go to mFailedSignatureList and the loop continues.
   */
  private ArrayList<WorkOrderBaseHeader> uploadSignatures(ArrayList<WorkOrderBaseHeader> syncList) throws Exception {
    Cursor cursor = null;
    ArrayList<WorkOrderSignature> sigs = new ArrayList<WorkOrderSignature>();
    ArrayList<Long> wosCode = new ArrayList<Long>();

    try {
      cursor = getContentResolver().query(ManagerUris.CONTENT_SIGNATURESYNC_URI, SignatureSyncProjection, "signature.syncedToVoyager = 0", null,
          "workorder.code");

      // moveToFirst returns false on an empty result, so no rows yields empty lists without a
      // separate count check.
      if (cursor != null && cursor.moveToFirst()) {
        do {
          WorkOrderSignature sig = new WorkOrderSignature(cursor);
          sig.setWorkOrderForeignKey(cursor.getLong(6));
          // Entry i of wosCode is the code of the work order owning entry i of sigs; both are
          // added together to keep that pairing.
          wosCode.add(cursor.getLong(7));
          sigs.add(sig);
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    Intent startIntent = new Intent();
    startIntent.setAction(SYNC_UPDATE_UI_MINOR);
    startIntent.putExtra(EXTRA_PROGRESS_MAX, sigs.size());
    sendBroadcast(startIntent);

    int counter = 0;
    for (int i = 0; i < sigs.size(); i++) {
      counter++;

      try {
        Intent intent = new Intent();
        intent.setAction(SYNC_UPDATE_UI_MINOR);
        intent.putExtra(EXTRA_PROGRESS_LABEL, String.format(getResources().getString(R.string.uploading_signatures), counter, sigs.size()));
        intent.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(intent);

        // Sends the signature with the work order code at the same index.
        WorkOrderSignatureULWS ws = new WorkOrderSignatureULWS(getApplicationContext(), sigs.get(i), wosCode.get(i));
        ws.sendWebServiceQuery();

        // As with attachments, the owner is queued for refresh before the response is checked, and
        // only once per id.
        long id = sigs.get(i).getWorkOrderForeignKey();
        if (!mIDCheckList.contains(id)) {
          mIDCheckList.add(id);
          syncList.add(new WorkOrderManagerSyncAllWS.WorkOrderBaseHeader(id, wosCode.get(i)));
        }

        if (ws.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
          throw new Exception(ws.getErrorMessage());
        }
      } catch (Exception pe) {
        mFailedSignatureList.add(pe);
      }

      checkCancel();
    }

    return syncList;
  }

  /**
   * The sync-all request carries the work orders already chosen for refresh, plus checksum headers
   * for the other Unknown or Complete work orders, excluded by id so none appears twice. The
   * server's update headers become the new list, and any non-Ok response aborts the sync.
   */
  private ArrayList<WorkOrderBaseHeader> syncAll(ArrayList<WorkOrderBaseHeader> woList) throws Exception {
    ArrayList<WorkOrderSyncHeader> headers = getSyncHeaders(getWOExclusionClause(woList));

    WorkOrderManagerSyncAllWS wosaWS = new WorkOrderManagerSyncAllWS(getApplicationContext(), woList, headers);
    wosaWS.sendWebServiceQuery();

    if (wosaWS.getErrorCode() == ResponseErrorCodeEnum.LoginError.index()) {
      throw new VoyagerLoginException();
    } else if (wosaWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
      throw new Exception(wosaWS.getErrorMessage());
    } else {
      // Cancellation is polled only after a successful response, before the list is handed back.
      checkCancel();
      return wosaWS.getUpdateHeaders();
    }
  }

  /**
   * Downloads each work order in woList and gathers the returned provider operations into one
   * batch, applied once after the loop, so nothing is written until the loop ends. A failed
   * download is recorded in mFailedUpdateList and contributes no operations.
   */
  private void downloadWorkOrders(ArrayList<WorkOrderBaseHeader> woList) throws Exception {
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

    Intent intent = new Intent();
    intent.setAction(SYNC_UPDATE_UI_MINOR);
    intent.putExtra(EXTRA_PROGRESS_MAX, woList.size());
    sendBroadcast(intent);

    int counter = 0;

    SQLiteUtils.resetBatchPointer();
    for (WorkOrderBaseHeader wo : woList) {
      counter++;

      try {
        Intent i = new Intent();
        i.setAction(SYNC_UPDATE_UI_MINOR);
        i.putExtra(EXTRA_PROGRESS_LABEL, String.format(getResources().getString(R.string.updating), counter, woList.size()));
        i.putExtra(EXTRA_PROGRESS, counter);
        sendBroadcast(i);

        WorkOrderUpdateWS woWS = new WorkOrderUpdateWS(getApplicationContext(), wo);
        woWS.sendWebServiceQuery();

        if (woWS.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
          throw new VoyagerLoginException();
        } else if (woWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
          throw new Exception(getResources().getString(R.string.error_update_wo, wo.getCode(), woWS.getErrorMessage()));
        } else {
          batch.addAll(woWS.getUpdateBatch());
        }
      } catch (Exception pe) {
        mFailedUpdateList.add(pe);
      }

      // A cancel request breaks out instead of throwing CancelSync, so the operations already
      // gathered are still applied below.
      if (Cancel_Sync) {
        break;
      }
    }

    // The batch goes to the provider authority in a single call; an exception here propagates to
    // the general catch in onHandleIntent.
    getContentResolver().applyBatch("com.evremex.maintenance.provider", batch);
  }
}
