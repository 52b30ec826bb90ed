/*
 * Reads stored inventory transactions through the app's content provider and turns them into
 * in-memory objects with their detail rows attached. For each header row (transfer, PO receive,
 * work-order check-in/out, physical inventory), a second query selects the detail rows whose key
 * column equals that header's id. The "ToPost" variants keep only headers whose status is Queued,
 * and the two item-type queries keep only rows with no recorded error message. Every method logs
 * any exception through Common.SaveExceptionToLog, rethrows it and closes its cursors in finally.
 * The methods are static and share no state, so they can be called in any order.
 */
package com.evremex.maintenance.utilities;

import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddNew;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;
import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetail;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class InventoryUtility {
	/**
	 * Passed as the tag argument to Common.SaveExceptionToLog in every catch block below.
	 */
	public static final String LOG_TAG = "com.evremex.maintenance.utilities.InventoryUtility"; 

	//region Get Transactions
	public static ArrayList<ICTransfer> getTransfers(Context context) throws Exception {
		// Returns every transfer regardless of status. The list is created up front, so a null
		// cursor or an empty table yields an empty list, never null.
		ArrayList<ICTransfer> mTransfers = new ArrayList<ICTransfer>();
		Cursor mMainCursor = null;
		Cursor mDetCursor = null;
		
		try {
			// A null selection means no filter, so every transfer row is read, whatever its
			// status.
			mMainCursor = context.getContentResolver().query(ManagerUris.CONTENT_ICTRANSFER_URI, ICTransfer.Projection,null,null,null);
			if ( mMainCursor != null )
				if ( mMainCursor.getCount() > 0 )
					if ( mMainCursor.moveToFirst() )
						do {
							ICTransfer transfer = new ICTransfer(mMainCursor);
							// The header id is concatenated into the selection, so a transfer with
							// id 7 gives "transferid = 7". Only _id is fetched here because each
							// detail is then loaded separately by
							// TransactionDetail.getTransactionDetail, which adds one extra lookup
							// per detail row.
							mDetCursor = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[]{"_id"},"transferid = " + transfer.getId(),null,null);
							if ( mDetCursor != null )
								if ( mDetCursor.getCount() > 0 )
									if ( mDetCursor.moveToFirst() )
										do {
											TransactionDetail detail = TransactionDetail.getTransactionDetail(context, mDetCursor.getLong(0));
											transfer.getDetails().add(detail);
										} while ( mDetCursor.moveToNext() );
							// The detail cursor is closed before the next header is read. Setting
							// it to null stops the finally block from closing it a second time.
							if ( mDetCursor!=null ) {
								mDetCursor.close();
								mDetCursor = null;
							}
							// The transfer is added even when no detail rows matched, leaving its
							// details list as it came from the constructor.
							mTransfers.add(transfer);
						} while ( mMainCursor.moveToNext() );
		} catch (Exception e) {
			// The exception is logged and rethrown, so the caller gets no partial list even if
			// some headers were already built.
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			// mDetCursor is still non-null here only when an exception left the inner loop before
			// its cursor was closed.
			if ( mMainCursor != null ) mMainCursor.close();
			if ( mDetCursor != null ) mDetCursor.close();
		}

		return mTransfers;
	}	
	/**
	 * Follows the same pattern as getTransfers over the PO receive table, matching detail rows on
	 * receiveid and returning receives of any status.
	 */
	public static ArrayList<POReceive> getReceives(Context context) throws Exception {
		ArrayList<POReceive> mReceives = new ArrayList<POReceive>();
		Cursor mMainCursor = null;
		Cursor mDetCursor = null;
		
		try {
			mMainCursor = context.getContentResolver().query(ManagerUris.CONTENT_PORECEIVE_URI, POReceive.Projection,null,null,null);
			if ( mMainCursor != null )
				if ( mMainCursor.getCount() > 0 )
					if ( mMainCursor.moveToFirst() )
						do {
							POReceive receive = new POReceive(mMainCursor);
							// For example, a receive with id 12 selects details with "receiveid =
							// 12".
							mDetCursor = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[]{"_id"},"receiveid = " + receive.getId(),null,null);
							if ( mDetCursor != null )
								if ( mDetCursor.getCount() > 0 )
									if ( mDetCursor.moveToFirst() )
										do {
											TransactionDetail detail = TransactionDetail.getTransactionDetail(context, mDetCursor.getLong(0));
											receive.getDetails().add(detail);
										} while ( mDetCursor.moveToNext() );
							if ( mDetCursor!=null ) {
								mDetCursor.close();
								mDetCursor = null;
							}
							mReceives.add(receive);
						} while ( mMainCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			if ( mMainCursor != null ) mMainCursor.close();
			if ( mDetCursor != null ) mDetCursor.close();
		}

		return mReceives;
	}	
	/**
	 * Returns every work-order check-in/out row of any status, each with its transaction details
	 * matched on checkinoutid.
	 */
	public static ArrayList<WOCheckInOut> getCheckOuts(Context context) throws Exception {
		ArrayList<WOCheckInOut> mCheckOuts = new ArrayList<WOCheckInOut>();
		Cursor mMainCursor = null;
		Cursor mDetCursor = null;
		
		try {
			mMainCursor = context.getContentResolver().query(ManagerUris.CONTENT_WOCHECKINOUT_URI, WOCheckInOut.Projection,null,null,null);
			if ( mMainCursor != null )
				if ( mMainCursor.getCount() > 0 )
					if ( mMainCursor.moveToFirst() )
						do {
							WOCheckInOut checkOut = new WOCheckInOut(mMainCursor);
							// The key column here is checkinoutid rather than transferid or
							// receiveid. The detail table is the same transaction detail table
							// used by transfers and receives.
							mDetCursor = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[]{"_id"},"checkinoutid = " + checkOut.getId(),null,null);
							if ( mDetCursor != null )
								if ( mDetCursor.getCount() > 0 )
									if ( mDetCursor.moveToFirst() )
										do {
											TransactionDetail detail = TransactionDetail.getTransactionDetail(context, mDetCursor.getLong(0));
											checkOut.getDetails().add(detail);
										} while ( mDetCursor.moveToNext() );
							if ( mDetCursor != null ) {
								mDetCursor.close();
								mDetCursor = null;
							}
							mCheckOuts.add(checkOut);
						} while ( mMainCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			if ( mMainCursor != null ) mMainCursor.close();
			if ( mDetCursor != null ) mDetCursor.close();
		}

		return mCheckOuts;
	}	
	/**
	 * Same as getTransfers, but only transfers whose status is Queued are read.
	 */
	public static ArrayList<ICTransfer> getTransfersToPost(Context context) throws Exception {
		ArrayList<ICTransfer> mTransfers = new ArrayList<ICTransfer>();
		Cursor mMainCursor = null;
		Cursor mDetCursor = null;
		
		try {
			// The status filter compares against the integer index of the Queued enum value, so
			// the stored status column must hold that index.
			mMainCursor = context.getContentResolver().query(ManagerUris.CONTENT_ICTRANSFER_URI, ICTransfer.Projection,"status = " + Common.ICTransactionStatusType.Queued.index(),null,null);
			if ( mMainCursor != null )
				if ( mMainCursor.getCount() > 0 )
					if ( mMainCursor.moveToFirst() )
						do {
							ICTransfer transfer = new ICTransfer(mMainCursor);
							mDetCursor = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[]{"_id"},"transferid = " + transfer.getId(),null,null);
							if ( mDetCursor != null )
								if ( mDetCursor.getCount() > 0 )
									if ( mDetCursor.moveToFirst() )
										do {
											TransactionDetail detail = TransactionDetail.getTransactionDetail(context, mDetCursor.getLong(0));
											transfer.getDetails().add(detail);
										} while ( mDetCursor.moveToNext() );
							if ( mDetCursor != null ) {
								mDetCursor.close();
								mDetCursor = null;
							}
							mTransfers.add(transfer);
						} while ( mMainCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			if ( mMainCursor != null ) mMainCursor.close();
			if ( mDetCursor != null ) mDetCursor.close();
		}

		return mTransfers;
	}	
	/**
	 * Same as getReceives, but only receives with status Queued, with details matched on
	 * receiveid.
	 */
	public static ArrayList<POReceive> getReceivesToPost(Context context) throws Exception {
		ArrayList<POReceive> mReceives = new ArrayList<POReceive>();
		Cursor mMainCursor = null;
		Cursor mDetCursor = null;
		
		try {
			// The same Queued filter as getTransfersToPost, applied to the PO receive table.
			mMainCursor = context.getContentResolver().query(ManagerUris.CONTENT_PORECEIVE_URI, POReceive.Projection,"status = " + Common.ICTransactionStatusType.Queued.index(),null,null);
			if ( mMainCursor != null )
				if ( mMainCursor.getCount() > 0 )
					if ( mMainCursor.moveToFirst() )
						do {
							POReceive receive = new POReceive(mMainCursor);
							mDetCursor = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[]{"_id"},"receiveid = " + receive.getId(),null,null);
							if ( mDetCursor != null )
								if ( mDetCursor.getCount() > 0 )
									if ( mDetCursor.moveToFirst() )
										do {
											TransactionDetail detail = TransactionDetail.getTransactionDetail(context, mDetCursor.getLong(0));
											receive.getDetails().add(detail);
										} while ( mDetCursor.moveToNext() );
							if ( mDetCursor != null ) {
								mDetCursor.close();
								mDetCursor = null;
							}
							mReceives.add(receive);
						} while ( mMainCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			if ( mMainCursor != null ) mMainCursor.close();
			if ( mDetCursor != null ) mDetCursor.close();
		}

		return mReceives;
	}	
	/**
	 * Same as getCheckOuts, but only check-in/out rows with status Queued, with details matched on
	 * checkinoutid.
	 */
	public static ArrayList<WOCheckInOut> getCheckOutsToPost(Context context) throws Exception {
		ArrayList<WOCheckInOut> mCheckOuts = new ArrayList<WOCheckInOut>();
		Cursor mMainCursor = null;
		Cursor mDetCursor = null;
		
		try {
			// Uses the same Queued index filter as the other ToPost methods, applied to the
			// check-in/out table.
			mMainCursor = context.getContentResolver().query(ManagerUris.CONTENT_WOCHECKINOUT_URI, WOCheckInOut.Projection,"status = " + Common.ICTransactionStatusType.Queued.index(),null,null);
			if ( mMainCursor != null )
				if ( mMainCursor.getCount() > 0 )
					if ( mMainCursor.moveToFirst() )
						do {
							WOCheckInOut checkOut = new WOCheckInOut(mMainCursor);
							mDetCursor = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[]{"_id"},"checkinoutid = " + checkOut.getId(),null,null);
							if ( mDetCursor != null )
								if ( mDetCursor.getCount() > 0 )
									if ( mDetCursor.moveToFirst() )
										do {
											TransactionDetail detail = TransactionDetail.getTransactionDetail(context, mDetCursor.getLong(0));
											checkOut.getDetails().add(detail);
										} while ( mDetCursor.moveToNext() );
							if ( mDetCursor != null ) {
								mDetCursor.close();
								mDetCursor = null;
							}
							mCheckOuts.add(checkOut);
						} while ( mMainCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			if ( mMainCursor != null ) mMainCursor.close();
			if ( mDetCursor != null ) mDetCursor.close();
		}

		return mCheckOuts;
	}	
	/**
	 * Collects queued physical inventories. Unlike the transaction methods, their details come
	 * from the work list detail table and are built straight from the cursor row.
	 */
	public static ArrayList<PhysicalInventory> getPhysicalInventoriesToPost(Context context) throws Exception {
		ArrayList<PhysicalInventory> mPhysInvs = new ArrayList<PhysicalInventory>();
		Cursor mMainCursor = null;
		Cursor mDetCursor = null;
		
		try {
			mMainCursor = context.getContentResolver().query(ManagerUris.CONTENT_PHYSICALINVENTORY_URI, PhysicalInventory.Projection,"status = " + Common.ICTransactionStatusType.Queued.index(),null,null);
			if ( mMainCursor != null )
				if ( mMainCursor.getCount() > 0 )
					if ( mMainCursor.moveToFirst() )
						do {
							PhysicalInventory physInv = new PhysicalInventory(mMainCursor);
							// The full WorkListDetail projection is queried here, so each
							// WorkListDetail is built from its cursor row with no separate lookup
							// per row. Rows are matched on physinvid.
							mDetCursor = context.getContentResolver().query(ManagerUris.CONTENT_WORKLISTDETAIL_URI, WorkListDetail.Projection,"physinvid = " + physInv.getId(),null,null);
							if ( mDetCursor != null )
								if ( mDetCursor.getCount() > 0 )
									if ( mDetCursor.moveToFirst() )
										do {
											// The detail is built from the cursor's current row.
											WorkListDetail detail = new WorkListDetail(mDetCursor);
											physInv.getDetails().add(detail);
										} while ( mDetCursor.moveToNext() );
							if ( mDetCursor != null ) {
								mDetCursor.close();
								mDetCursor = null;
							}
							mPhysInvs.add(physInv);
						} while ( mMainCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			if ( mMainCursor != null ) mMainCursor.close();
			if ( mDetCursor != null ) mDetCursor.close();
		}

		return mPhysInvs;
	}	
	/**
	 * Returns pending UPC additions. Rows with a non-null errormsg are left out, so an entry that
	 * has recorded an error is not returned again until that column is cleared.
	 */
	public static ArrayList<ItemTypeAddUPC> getAddUPCsToPost(Context context) throws Exception {
		ArrayList<ItemTypeAddUPC> mList = new ArrayList<ItemTypeAddUPC>();
		Cursor mCursor =null;
		
		try {
			// There is no detail table, so a single cursor is enough. "IS NULL" matches only SQL
			// NULL, so a row whose errormsg holds an empty string is excluded.
			mCursor = context.getContentResolver().query(ManagerUris.CONTENT_ADDUPC_URI, ItemTypeAddUPC.Projection,"errormsg IS NULL " , null,null);
			if ( mCursor != null )
				if ( mCursor.getCount() > 0 )
					if ( mCursor.moveToFirst() )
						do {
							// Each cursor row becomes one ItemTypeAddUPC, in the order the
							// provider returns the rows.
							ItemTypeAddUPC u = new ItemTypeAddUPC(mCursor);
							mList.add(u);
						} while ( mCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			if ( mCursor != null ) mCursor.close();
		}

		return mList;
	}	
	/**
	 * Same as getAddUPCsToPost, but reads new item-type rows from the add-new table, again keeping
	 * only rows whose errormsg is NULL.
	 */
	public static ArrayList<ItemTypeAddNew> getAddItemTypesToPost(Context context) throws Exception {
		ArrayList<ItemTypeAddNew> mList = new ArrayList<ItemTypeAddNew>();
		Cursor mCursor =null;
		
		try {
			mCursor = context.getContentResolver().query(ManagerUris.CONTENT_ADDNEW_URI, ItemTypeAddNew.Projection,"errormsg IS NULL " , null,null);
			if ( mCursor != null )
				if ( mCursor.getCount() > 0 )
					if ( mCursor.moveToFirst() )
						do {
							ItemTypeAddNew u = new ItemTypeAddNew(mCursor);
							mList.add(u);
						} while ( mCursor.moveToNext() );
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} //***try..catch

		finally {
			// Closing the one cursor here covers both the normal return and the rethrow path.
			if ( mCursor != null ) mCursor.close();
		}

		return mList;
	}	
	//endregion
}
