/*
 * Loads assets and their maintenance history from the local content provider, and calls a web
 * service when the local rows are missing or more than seven days old. Each public getter first
 * rejects calls made on the main thread. It then reads the provider through getByQuery or
 * getHistoryByQuery. If the result is empty or stale, it runs a WorkOrderAssetListWS or
 * WorkOrderMaintenanceHistoryWS call and, when that succeeds, reads the provider again and returns
 * whatever is stored there. Child rows (Info, InspectionFailedStep) are matched to their parents
 * through a Hashtable keyed by local id. Other helpers delete cached rows and the attachment
 * folder, look up assets by server id, and collect assets that have new tag, date or position
 * values.
 */
package com.evremex.maintenance.utilities;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.asset.Info;
import com.evremex.maintenance.dataclasses.asset.InspectionFailedStep;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.webservice.WorkOrderAssetListWS;
import com.evremex.maintenance.webservice.WorkOrderMaintenanceHistoryWS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class AssetUtility
{
    private static final String LOG_TAG = "AssetUtility";

    /**
     * Age limit used by both isInvalidated overloads: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long SEVEN_DAYS_IN_MS = 7l * 24l * 60l * 60l * 1000l;

    /**
     * Retrieves a list of assets for the specified property id
     *
     * @param context
     * @param propertyId
     * @return An {@link java.util.ArrayList} of {@link com.evremex.maintenance.dataclasses.asset.Asset}, empty if none found
     * @throws Exception
     */
    public static ArrayList<Asset> getAssetList(Context context, String propertyId) throws Exception
    {
        // An empty unit id makes getByQuery skip the unit filter, so every asset of the property
        // is returned.
        return getAssetList(context, propertyId, "");
    }

    /**
     * Retrieves a list of assets for the specified property and unit ids or just the property id
     *
     * @param context
     * @param propertyId
     * @param unitId
     * @return An {@link java.util.ArrayList} of {@link com.evremex.maintenance.dataclasses.asset.Asset}, empty array if
     *         no list.
     * @throws Exception
     */
    public static ArrayList<Asset> getAssetList(Context context, String propertyId, String unitId) throws Exception
    {
        // The body may run provider queries and a blocking web call, so it refuses to run on the
        // UI thread. A thread without a Looper gets null from myLooper(), which is not the main
        // looper, so such a thread passes this check.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new Exception("This call must be executed on an Asynchronous Thread.");
        }
        else if (Common.isEmpty(propertyId))
        {
            throw new Exception(context.getResources().getString(R.string.req_property));
        }
        else
        {
            // A null unit is turned into "" so the query helpers and the web-service constructor
            // always get a non-null unit id.
            if (null == unitId)
            {
                unitId = "";
            }

            ArrayList<Asset> retList = getByQuery(context, propertyId, unitId);

            // Staleness is judged only from the first asset, which is the lowest code because of
            // the "code asc" sort. If that asset was pulled 8 days ago, the whole list is fetched
            // again, even if other rows are newer.
            if (null != retList && (0 == retList.size() || isInvalidated(retList.get(0))))
            {
                retList = getByWebCall(context, propertyId, unitId);
            }

            return retList;
        }
    }

    /**
     * Retrieves an asset for the specified lookup value
     *
     * @param context
     * @param assetLookupValue Tag or Asset Code
     * @param assetLookupColumn Tag or Code
     * @return An {@link com.evremex.maintenance.dataclasses.asset.Asset} or null
     * @throws Exception
     */
    public static Asset getAsset(Context context, String assetLookupValue, AssetLookupColumn assetLookupColumn) throws Exception
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new Exception("This call must be executed on an Asynchronous Thread.");
        }
        else if (Common.isEmpty(assetLookupValue))
        {
            // The message uses the enum constant's name, for example "Tag required!" or "Code
            // required!".
            throw new Exception(assetLookupColumn + " required!"); 
        }
        else
        {        
        	// Returns null when no row matches and throws when more than one matches, so a
        	// duplicate tag or code fails here before any web call is made.
        	Asset retAsset = getByQuery(context, assetLookupValue, assetLookupColumn);	

            // A missing or stale asset is fetched from the server by the same value and column. If
            // the server result still leaves no matching row, null is returned.
            if (null == retAsset || isInvalidated(retAsset))
            {
                retAsset = getByWebCall(context, assetLookupValue, assetLookupColumn);
            }

            return retAsset;
        }
    }

    /**
     * Forces a reload from the server for one property: it deletes that property's local asset
     * rows, wipes the attachment folder, and then fetches the list. If the web call fails after
     * the delete, the exception propagates and the property has no local asset rows until the next
     * successful load.
     */
    public static ArrayList<Asset> refreshAssetList(Context context, String propertyId, String unitId) throws Exception
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new Exception("This call must be executed on an Asynchronous Thread.");
        }
        else if (Common.isEmpty(propertyId))
        {
            throw new Exception(context.getResources().getString(R.string.req_property));
        }
        else
        {
            if (null == unitId)
            {
                unitId = "";
            }

            ContentResolver contentResolver = context.getContentResolver();
            String whereClause = "propcode = ? ";

            // The delete uses a bound argument, so propertyId is never placed into the SQL text.
            contentResolver.delete(ManagerUris.CONTENT_ASSET_URI, whereClause, new String[]{propertyId});

            // remove all of the asset attachments as we do a sync
            clearAssetAttachments(context);

            return getByWebCall(context, propertyId, unitId);
        }
    }

    /**
     * Loads the asset list the same way as getAssetList, then always sends one maintenance-history
     * web request covering all the returned assets, whether or not local history exists.
     */
    public static ArrayList<Asset> getAssetListWithHistory(Context context, String propertyId, String unitId) throws Exception
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            throw new Exception("This call must be executed on an Asynchronous Thread.");
        }
        else
        {
            ArrayList<Asset> retList = getAssetList(context, propertyId, unitId);

            if (null != retList)
            {
                try
                {
                    // A failed history request is logged and rethrown, so the caller gets an
                    // exception even when the asset list itself loaded successfully.
                    getHistoryByWebCall(context, retList);
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);
                    throw e;
                }
            }

            return retList;
        }
    }

    /**
     * Unlike getMaintenanceHistoryForAsset, this ignores any cached history and always asks the
     * server first. It then returns the provider's rows for the asset. The asset must have a
     * positive local id, because that id is the filter used by getHistoryByQuery.
     */
    public static ArrayList<MaintenanceHistory> refreshMaintenanceHistoryForAsset(Context context, Asset asset) throws Exception
    {
        try
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                throw new Exception("This call must be executed on an Asynchronous Thread.");
            }
            else if (null == asset || asset.getId() <= 0)
            {
                throw new Exception("Invalid asset.");
            }
            else
            {
                WorkOrderMaintenanceHistoryWS ws = new WorkOrderMaintenanceHistoryWS(context, asset);

                ws.sendWebServiceQuery();

                // Any error code other than Ok is turned into an exception that carries the web
                // service's own message, and no local read is made.
                if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index())
                {
                    throw new Exception(ws.getErrorMessage());
                }
                else
                {
                    return getHistoryByQuery(context, asset);
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including the thread and asset checks above, is logged here and then
            // rethrown unchanged.
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);

            throw e;
        }
    }

    /**
     * Returns cached history unless it is empty or the first entry is stale. With the "datestart
     * asc" sort, the first entry is the one with the earliest start date, so its datePulled
     * decides for the whole list.
     */
    public static ArrayList<MaintenanceHistory> getMaintenanceHistoryForAsset(Context context, Asset asset) throws Exception
    {
        try
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                throw new Exception("This call must be executed on an Asynchronous Thread.");
            }
            else if (null == asset || asset.getId() <= 0)
            {
                throw new Exception("Invalid asset.");
            }
            else
            {
                ArrayList<MaintenanceHistory> histories = getHistoryByQuery(context, asset);

                if (null == histories || 0 == histories.size() || isInvalidated(histories.get(0)))
                {
                    WorkOrderMaintenanceHistoryWS ws = new WorkOrderMaintenanceHistoryWS(context, asset);

                    ws.sendWebServiceQuery();

                    if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index())
                    {
                        throw new Exception(ws.getErrorMessage());
                    }

                    // Reads the provider again after a successful web call. If the server sent
                    // nothing for this asset, the result is an empty list, not null.
                    histories = getHistoryByQuery(context, asset);
                }

                return histories;

            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);

            throw e;
        }

    }

    /**
     * Builds full history objects in three queries: it reads the history rows for the asset, then
     * every Info row and every InspectionFailedStep row for those histories. Each child is
     * attached to its parent through maintHistHash, which holds the same objects as the returned
     * list, so the list sees every addition.
     */
    private static ArrayList<MaintenanceHistory> getHistoryByQuery(Context context, Asset asset) throws Exception
    {
        Cursor histCursor = null;
        Cursor infocursor = null;
        Cursor stepCursor = null;

        try
        {
            ContentResolver contentResolver = context.getContentResolver();
            // Locale.US keeps %d in plain ASCII digits, so the SQL text stays valid on devices
            // with other default locales.
            String whereClause = String.format(Locale.US, "history.asset_id = %d ", asset.getId());
            String orderByClause = "datestart asc, type asc, serverid asc ";
            Hashtable<Long, MaintenanceHistory> maintHistHash = new Hashtable<Long, MaintenanceHistory>();

            histCursor = contentResolver.query(ManagerUris.CONTENT_HISTORY_URI, MaintenanceHistory.Projection, whereClause,
                    null, orderByClause);

            ArrayList<MaintenanceHistory> histories;

            if (histCursor.getCount() > 0)
            {
                histories = new ArrayList<MaintenanceHistory>(histCursor.getCount());

                histCursor.moveToFirst();
                do
                {
                    MaintenanceHistory history;
                    int index;

                    // The cursor position equals the list index because exactly one history is
                    // added per row, starting from position 0. That is why get(index) returns the
                    // object just added.
                    index = histCursor.getPosition();
                    histories.add(new MaintenanceHistory(histCursor));
                    history = histories.get(index);
                    maintHistHash.put(history.getId(), history);
                }
                while (histCursor.moveToNext());

                // The selection is built from the ids collected in maintHistHash, so Info rows
                // belonging to other histories are not read.
                String historyIdList = SQLiteUtils.getIDListClause("info.history_id", true, maintHistHash.keys(), false);
                infocursor = contentResolver.query(ManagerUris.CONTENT_INFO_URI, Info.Projection, historyIdList, null,
                        "name asc");

                if (infocursor != null && infocursor.moveToFirst())
                {
                    Info info;

                    do
                    {
                        info = new Info(infocursor);
                        // Info rows come back sorted by name, so each history's info list keeps
                        // that order.
                        maintHistHash.get(info.getHistoryId()).getInfo().add(info);
                    }
                    while (infocursor.moveToNext());
                }

                // The same id set is reused for the failed-step table, and those rows are appended
                // in _id order.
                String failedStepHistIdList = SQLiteUtils.getIDListClause("InspectionFailedSteps.history_id", true,
                        maintHistHash.keys(), false);
                stepCursor = contentResolver.query(ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI,
                        InspectionFailedStep.Projection, failedStepHistIdList, null, "_id asc");

                if (stepCursor != null && stepCursor.moveToFirst())
                {
                    InspectionFailedStep step;

                    do
                    {
                        step = new InspectionFailedStep(stepCursor);
                        maintHistHash.get(step.getHistoryId()).getInspectionFailedSteps().add(step);
                    }
                    while (stepCursor.moveToNext());
                }
            }
            else
            {
                // An asset with no history yields an empty list. No child queries are made and
                // both child cursors stay null.
                histories = new ArrayList<MaintenanceHistory>(0);
            }

            return histories;
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);

            throw e;
        }
        finally
        {
            // Each cursor is closed only if it was opened and is still open, so a failure partway
            // through still releases whatever was opened before it.
            if (null != histCursor && !histCursor.isClosed())
            {
                histCursor.close();
            }

            if (null != infocursor && !infocursor.isClosed())
            {
                infocursor.close();
            }

            if (null != stepCursor && !stepCursor.isClosed())
            {
                stepCursor.close();
            }
        }
    }

    /**
     * Retrieves a list of assets for the specified property and unit id or just the property id
     *
     * @param context
     * @param propertyId
     * @param unitId
     * @return An {@link java.util.ArrayList} of {@link com.evremex.maintenance.dataclasses.asset.Asset}, empty if no asset
     *         record found
     */
    private static ArrayList<Asset> getByQuery(Context context, String propertyId, String unitId) throws Exception
    {
        Cursor theAssetCursor = null;
        Cursor theInfoCursor = null;
        
        try
        {                
            ContentResolver contentResolver = context.getContentResolver();
            String whereClause = String.format(Locale.US, "asset.propcode = ? ");
            String[] args = new String[]{propertyId};

            if (!Common.isEmpty(unitId))
            {
                whereClause += String.format(Locale.US, "and asset.unitcode = ? ");
                args = new String[]{propertyId, unitId};
            }

            Hashtable<Long, Asset> assetHash = new Hashtable<Long, Asset>();
            theAssetCursor = contentResolver.query(ManagerUris.CONTENT_ASSET_URI, Asset.Projection, whereClause, args,
                    "code asc");

            if (theAssetCursor.getCount() > 0)
            {
            	ArrayList<Asset> ret = new ArrayList<Asset>(theAssetCursor.getCount());

                theAssetCursor.moveToFirst();
                do
                {
                    Asset an;
                    int index;

                    // The position-to-index match relies on adding exactly one Asset per row from
                    // position 0, the same pattern as in getHistoryByQuery.
                    index = theAssetCursor.getPosition();
                    ret.add(new Asset(theAssetCursor));                    
                    
                    an = ret.get(index);
                    assetHash.put(an.getId(), an);
                }
                while (theAssetCursor.moveToNext());

                // All Info rows for the listed assets are read in one query rather than one query
                // per asset, and assetHash maps each row back to its parent.
                String assetIDList = SQLiteUtils.getIDListClause("info.asset_id", true, assetHash.keys(), false);
                theInfoCursor = contentResolver.query(ManagerUris.CONTENT_INFO_URI, Info.Projection, assetIDList, null, "name asc");
                
                if (0 < theInfoCursor.getCount())
                {
	                theInfoCursor.moveToFirst();
	                
	                do
	                {
		            	Info awi = new Info(theInfoCursor);
		            	
	            	    Asset an = assetHash.get(awi.getAssetId());

	                    // The Asset taken from the hash is the same object held in ret, so the
	                    // info added here appears in the returned list.
	                    an.getInfo().add(awi);
	                }
	                while (theInfoCursor.moveToNext());
	            }

                return ret;
            }
            else
            {
                // No matching rows gives an empty list and no info query; this empty result is
                // what makes getAssetList call the server.
                return new ArrayList<Asset>(0);
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);

            throw e;
        }
        finally
        {
            // Ensure the theAssetCursor is closed.
            if (null != theAssetCursor && !theAssetCursor.isClosed())
            {
            	theAssetCursor.close();
            }

            // ensure that theInfoCursor is closed.
            if (null != theInfoCursor && !theInfoCursor.isClosed())
            {
                theInfoCursor.close();
            }
        }
    }

    /**
     * Retrieves an asset for the specified lookup value
     *
     * @param context
     * @param assetLookupValue
     * @param assetLookupColumn
     * @return an {@link com.evremex.maintenance.dataclasses.asset.Asset} or null if asset
     *         record not found
     */
    private static Asset getByQuery(Context context, String assetLookupValue, AssetLookupColumn assetLookupColumn)
            throws Exception
    {
    	Cursor theAssetCursor = null;
        Cursor theInfocursor = null;

        try
        {                
        	ContentResolver theCR = null;
            Asset theAsset = null;
        	            
            
            // A tag lookup matches the new tag, or the original tag only when no new tag is set.
            // An asset whose tagNew has been set can therefore no longer be found by its original
            // tag.
            if (AssetLookupColumn.Tag == assetLookupColumn)
            {                
            	theCR = context.getContentResolver();
                theAssetCursor = theCR.query(ManagerUris.CONTENT_ASSET_URI, Asset.Projection, 
                		"tagNew = ? OR (tagOrig = ? AND tagNew IS NULL)", new String[] { assetLookupValue, 
                		assetLookupValue }, "code asc");
            }
            else if (AssetLookupColumn.Code == assetLookupColumn)
            {                            
                theCR = context.getContentResolver();
                theAssetCursor = theCR.query(ManagerUris.CONTENT_ASSET_URI, Asset.Projection, "code = ? ", 
                		new String[] { assetLookupValue }, "code asc");
            }

            // Exactly one row gives the asset with its info, more than one throws, and none leaves
            // theAsset null. A null assetLookupColumn runs no query, so null is returned.
            if (theAssetCursor != null && theAssetCursor.getCount() == 1)
            {
            	theAssetCursor.moveToFirst();

            	theAsset = new Asset(theAssetCursor);                
                
                // The id is a number concatenated into the clause; String.format has no format
                // arguments here and returns the text unchanged.
                String whereClause = String.format("asset_id = " + theAsset.getId());
                // theCR is always set here, because the asset cursor can only be non-null in a
                // branch that also assigned theCR.
                theInfocursor = theCR.query(ManagerUris.CONTENT_INFO_URI, Info.Projection, whereClause, null, "name asc");

                if (0 < theInfocursor.getCount())
                {
	                theInfocursor.moveToFirst();

	                do
	                {
		            	Info awi = new Info(theInfocursor);
		                theAsset.getInfo().add(awi);
	                }
	                while (theInfocursor.moveToNext());
	            }
            }
            else if (theAssetCursor != null && theAssetCursor.getCount() > 1)
            {
                throw new Exception("There should only exist one asset of " + assetLookupColumn.toString() + ": "
                        + assetLookupValue);
            }

            return theAsset;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), ex);
            throw ex;
        }
        finally
        {
            // Ensure the theAssetCursor is closed.
            if (null != theAssetCursor && !theAssetCursor.isClosed())
            {
            	theAssetCursor.close();
            }

            // ensure that theInfoCursor is closed.
            if (null != theInfocursor && !theInfocursor.isClosed())
            {
            	theInfocursor.close();
            }
        }
    }
    
    /**
     * Sends the list request for the property and unit. Only an Ok response leads to reading the
     * provider again, so the returned list is whatever the local tables hold after the call.
     */
    private static ArrayList<Asset> getByWebCall(Context context, String propertyId, String unitId) throws Exception
    {
        WorkOrderAssetListWS ws;

        try
        {
            ws = new WorkOrderAssetListWS(context, propertyId, unitId);

            ws.sendWebServiceQuery();

            if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index())
            {
                throw new Exception(ws.getErrorMessage());
            }
            else
            {
            	// Reading back through getByQuery means a successful call that stored no rows
            	// returns an empty list. getAssetList does not retry in that case.
            	return getByQuery(context, propertyId, unitId);
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);

            throw e;
        }
    }

    /**
     * Single-asset version of the pattern above: it sends the request by tag or code and then
     * repeats the local lookup, which returns null if no row matches and throws if several rows
     * match.
     */
    private static Asset getByWebCall(Context context, String assetLookupValue, AssetLookupColumn assetLookupColumn)
            throws Exception
    {
        WorkOrderAssetListWS ws;

        try
        {
            ws = new WorkOrderAssetListWS(context, assetLookupValue, assetLookupColumn);

            ws.sendWebServiceQuery();

            if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index())
            {
                throw new Exception(ws.getErrorMessage());
            }
            else
            {
            	return getByQuery(context, assetLookupValue, assetLookupColumn);
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);

            throw e;
        }
    }

    /**
     * Sends one history request covering all the given assets and throws with the service's
     * message on any error code other than Ok.
     */
    private static WorkOrderMaintenanceHistoryWS getHistoryByWebCall(Context context, ArrayList<Asset> assets) throws Exception
    {
        WorkOrderMaintenanceHistoryWS ws = new WorkOrderMaintenanceHistoryWS(context, assets);

        ws.sendWebServiceQuery();

        if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index())
        {
            throw new Exception(ws.getErrorMessage());
        }
        else
        {
            return ws;
        }
    }

    /**
     * Deletes all Assets from the SQLite database
     *
     * @param context
     * @return an empty {@link java.util.ArrayList} of {@link com.evremex.maintenance.dataclasses.asset.Asset}
     */
    public static ArrayList<Asset> deleteAll(Context context) throws Exception
    {
        // The three deletes go through applyBatch on the "com.evremex.maintenance.provider"
        // authority, which must match the provider behind ManagerUris for the batch to reach these
        // tables.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        try
        {
            ops.add(ContentProviderOperation.newDelete(ManagerUris.CONTENT_ASSET_URI)
                    .build());
            ops.add(ContentProviderOperation.newDelete(ManagerUris.CONTENT_HISTORY_URI)
                    .build());
            ops.add(ContentProviderOperation.newDelete(ManagerUris.CONTENT_INFO_URI)
                    .build());

            context.getContentResolver().applyBatch("com.evremex.maintenance.provider", ops);
            
            // Files are removed only after the row deletes succeed. If applyBatch throws, the
            // attachments are left in place and the error is logged and rethrown.
            clearAssetAttachments(context);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, context.getResources().getString(R.string.error), e);

            throw e;
        }

        // The empty list lets callers replace their current asset list in a single assignment.
        return new ArrayList<Asset>();
    }

    /**
     * Clears the asset attachments.
     *
     * @param context
     * @throws Exception
     */
    public static void clearAssetAttachments(Context context) throws Exception
    {
        File assetFolder = new File(Common.getAssetAttachmentPath(context));

        // A missing folder is not an error. removeAssetAttachments deletes the folder itself as
        // well as its contents, so it must be created again before new attachments are saved.
        if (assetFolder.exists())
        {
            removeAssetAttachments(assetFolder);
        }
    }

    /**
     * Method for recursive deletion of attachments
     * 
     * @param file
     * @throws java.io.IOException
     */
    public static void removeAssetAttachments(File file) throws IOException
    {
        if (null != file)
        {
            if (file.exists())
            {
                // listFiles returns null for a plain file, so passing a file skips the loop and
                // deletes just that file.
                File[] children = file.listFiles();

                if (null != children)
                {
                    for (File f : children)
                    {
                        if (f.isFile())
                        {
                            if (!f.delete())
                            {
                                // The first file that cannot be deleted stops the walk with an
                                // IOException, and any entries not yet visited are left on disk.
                                throw new IOException("Failed to delete file " + f.getName());
                            }
                        }
                        else if (f.isDirectory())
                        {
                            removeAssetAttachments(f);
                        }
                    }
                }

                if (!file.delete())
                {
                    throw new IOException("Failed to delete file " + file.getName());
                }
            }
        }
    }

    /**
     * Null assets and assets with no pull date count as stale. Otherwise the age must exceed the
     * limit: one pulled exactly 604,800,000 ms ago is still valid, and one millisecond later it is
     * stale.
     */
    private static boolean isInvalidated(Asset a)
    {
        if (null == a || null == a.getDatePulled())
        {
            return true;
        }
        else
        {
            long l = Calendar.getInstance().getTimeInMillis() - a.getDatePulled().getTime();
            return l > SEVEN_DAYS_IN_MS;
        }
    }

    /**
     * Same rule as the Asset overload, applied to a history entry's pull date.
     */
    private static boolean isInvalidated(MaintenanceHistory h)
    {
        if (null == h || null == h.getDatePulled())
        {
            return true;
        }
        else
        {
            long l = Calendar.getInstance().getTimeInMillis() - h.getDatePulled().getTime();
            return l > SEVEN_DAYS_IN_MS;
        }
    }

    /**
     * Looks up an asset by server id and loads its info rows. Any count other than one, including
     * zero, throws with the count in the message. Unlike the other lookups, it rethrows without
     * logging.
     */
    public static Asset getAssetByServerId(Context context, long assetServerId) throws Exception
    {
        Cursor theAssetCursor = null;
        Cursor theInfocursor = null;

        try
        {
            ContentResolver theCR = null;
            Asset theAsset = null;            

            theCR = context.getContentResolver();
            // The server id is a long concatenated into the clause, so no argument binding is
            // needed.
            theAssetCursor = theCR.query(ManagerUris.CONTENT_ASSET_URI, Asset.Projection, "serverid = " + assetServerId,
                    null, null);

            if (theAssetCursor != null && theAssetCursor.getCount() == 1)
            {
                theAssetCursor.moveToFirst();

                theAsset = new Asset(theAssetCursor);                

                String whereClause = String.format("asset_id = " + theAsset.getId());
                theInfocursor = theCR.query(ManagerUris.CONTENT_INFO_URI, Info.Projection, whereClause, null, "name asc");

                if (0 < theInfocursor.getCount())
                {
                    theInfocursor.moveToFirst();

                    do
                    {
                        Info awi = new Info(theInfocursor);
                        theAsset.getInfo().add(awi);
                    }
                    while (theInfocursor.moveToNext());
                }
            }
            else
            {
                throw new Exception("There should only exist one asset of id: " + assetServerId + ". Current count: "
                        + theAssetCursor.getCount());
            }

            return theAsset;
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // Ensure the theAssetCursor is closed.
            if (null != theAssetCursor && !theAssetCursor.isClosed())
            {
                theAssetCursor.close();
            }

            // ensure that theInfoCursor is closed.
            if (null != theInfocursor && !theInfocursor.isClosed())
            {
                theInfocursor.close();
            }
        }
    }

    /**
     * Collects assets whose rows have newdateasof at or above 0, both new coordinates nonzero, or
     * a tagNew set, and loads each one's info rows. It returns an empty list when no row matches.
     */
    public static ArrayList<Asset> getUpdatedAssets(Context c) throws Exception
    {
        Cursor assetCursor = null;
        Cursor infoCursor = null;

        ArrayList<Asset> theAssets = new ArrayList<Asset>();
        try
        {
            ContentResolver theCR = c.getContentResolver();
            Asset nAsset = null;

            assetCursor = theCR.query(ManagerUris.CONTENT_ASSET_URI, Asset.Projection,
                    "newdateasof >= 0 or (newlatitude <> 0 and newlongitude <> 0) or (tagNew IS NOT NULL)", null, null);

            if (assetCursor != null && assetCursor.moveToFirst())
            {
                do
                {
                    nAsset = new Asset(assetCursor);
                    
                    String whereClause = String.format("asset_id = " + nAsset.getId());

                    // One info cursor is reused across assets, so the previous one is closed
                    // before each new query. The finally block then closes the last one.
                    if (null != infoCursor)
                    {
                        infoCursor.close();
                    }
                	
                    infoCursor = theCR.query(ManagerUris.CONTENT_INFO_URI, Info.Projection, whereClause, null, "name asc");
                	
                    if (infoCursor != null && infoCursor.moveToFirst())
                    {	
                    	do
                    	{
                    		Info awi = new Info(infoCursor);
                    		nAsset.getInfo().add(awi);
                    	}
                    	while (infoCursor.moveToNext());
                	}

                    theAssets.add(nAsset);
                }
                while (assetCursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // Only the exception message is logged here, not the stack trace.
            Log.e(LOG_TAG, e.getMessage());

            throw e;
        }
        finally
        {
            // Ensure assetCursor is closed.
            if (null != assetCursor)
            {
                assetCursor.close();
            }
            
            if (null != infoCursor)
            {
                infoCursor.close();
            }
        }
        
        return theAssets;
    }

    /**
     * Returns the first column of Asset.Projection from the first row with this server id, or 0
     * when no row matches. Callers can treat 0 as "not stored locally".
     */
    public static long getAssetIdFromServerID(Context context, long ServerID) throws Exception
    {
        Cursor assetCursor = null;
        try
        {
            long assetId = 0;
            ContentResolver theCR = context.getContentResolver();

            String whereClause = String.format(Locale.US, "asset.serverid = %d ", ServerID);

            assetCursor = theCR.query(ManagerUris.CONTENT_ASSET_URI, Asset.Projection, whereClause, null, null);

            if (assetCursor != null && assetCursor.getCount() > 0)
            {
                assetCursor.moveToFirst();
                assetId = assetCursor.getLong(0);
            }

            return assetId;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (null != assetCursor)
            {
                assetCursor.close();
            }
        }
    }

    /**
     * Chooses the column that getAsset and the single-asset helpers match on: Tag uses the tag
     * columns and Code uses the code column. The constant's name also appears in their error
     * messages.
     */
    public enum AssetLookupColumn
    {
        Tag, Code;
    }
}
