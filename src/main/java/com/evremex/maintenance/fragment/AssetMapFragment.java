/*
 * Shows asset locations as clustered markers on a Google map and opens the asset screen for the
 * location the user picks. onCreateView builds the MapView, and the lifecycle callbacks pass their
 * events on to it. onActivityCreated requests the map asynchronously. Only once the map is ready
 * does it build the ClusterManager, wire up the listeners and start the loader, so mMap is set
 * before onLoadFinished adds markers. A cluster click centers the camera and prepares a popup
 * list, which shows at once or in onCameraIdle after the animation. Picking an item runs
 * GetAssetsTask, which resolves a local asset id and replaces the main fragment.
 */
package com.evremex.maintenance.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.AssetLookupAdapter;
import com.evremex.maintenance.dataclasses.asset.AssetLocation;
import com.evremex.maintenance.loader.AssetLocationLoader;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class AssetMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<AssetLocation>>,
        ClusterManager.OnClusterClickListener<AssetLocation>, ClusterManager.OnClusterInfoWindowClickListener<AssetLocation>,
        ClusterManager.OnClusterItemClickListener<AssetLocation>, ClusterManager.OnClusterItemInfoWindowClickListener<AssetLocation>,
        GoogleMap.OnCameraIdleListener
{
    /**
     * Identifies the asset-location loader in this fragment's LoaderManager; it is started only
     * from the map-ready callback.
     */
    private static final int LOADER_ID = 8;
    public static final String LOG_TAG = "AssetMapFragment";
    /**
     * onClusterClick looks this fragment up by this tag to anchor the popup list, so the fragment
     * must be added under this tag.
     */
    public static final String TAG = "asset_maps";
    /**
     * Last clicked map item, set by onClusterItemClick and read by AssetInfoWindowAdapter; it
     * stays set after later clicks elsewhere.
     */
    private AssetLocation mClickedAssetLocation;
    /**
     * Non-null only while a cluster popup waits for the camera animation to finish; cleared when
     * the popup is shown.
     */
    private Cluster<AssetLocation> mClickedCluster;
    private ArrayList<AssetLocation> mAssetLocations;
    private MapView mMapView;
    private GoogleMap mMap;
    private ClusterManager<AssetLocation> mClusterManager;
    private ListPopupWindow mListPopupWindow;
    /**
     * True from onCreateLoader until onLoadFinished.
     */
    private boolean mAssetsLoading = false;
    private TextView mProgressText;
    /**
     * False until the first load has finished, set in onActivityCreated and onLoadFinished.
     */
    private boolean initialized;

    public static AssetMapFragment newInstance() {
        return new AssetMapFragment();
    }

    public AssetMapFragment()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try
        {
            initialized = false;
            // Initializes the Maps API before use
            MapsInitializer.initialize(getActivity());

            // The callback runs later, so every setup step that needs the map lives inside it
            // rather than after this call.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // The cluster manager owns the markers; the map's marker and info-window
                    // events are routed to it so it can dispatch them to the cluster and item
                    // listeners below.
                    mClusterManager = new ClusterManager<AssetLocation>(getActivity(), mMap);
                    // The map asks the marker manager for info windows, and the marker manager
                    // hands item markers to the AssetInfoWindowAdapter set on the marker
                    // collection.
                    mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                    // Handle when map finishes moving
                    mMap.setOnCameraIdleListener(AssetMapFragment.this);
                    // Adjust info window for more content
                    mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new AssetInfoWindowAdapter());
                    // Register a listener that gets invoked when a marker is clicked.
                    mMap.setOnMarkerClickListener(mClusterManager);
                    // Register a listener that gets invoked when an info window is clicked.
                    mMap.setOnInfoWindowClickListener(mClusterManager);

                    // cluster and item listeners
                    mClusterManager.setOnClusterClickListener(AssetMapFragment.this);
                    mClusterManager.setOnClusterInfoWindowClickListener(AssetMapFragment.this);
                    mClusterManager.setOnClusterItemClickListener(AssetMapFragment.this);
                    mClusterManager.setOnClusterItemInfoWindowClickListener(AssetMapFragment.this);

                    // Load the asset locations
                    getLoaderManager().initLoader(LOADER_ID, null, AssetMapFragment.this);
                }
            });
        }
        catch (Exception ex)
        {
            // Any setup failure is written to the exception log and shown to the user in an alert.
            Common.SaveExceptionToLog(getActivity(), ex, AssetMapFragment.LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the framework.
        View v = inflater.inflate(R.layout.workorder_map, null);
        mMapView = (MapView) v.findViewById(R.id.mapview);
        mProgressText = (TextView) v.findViewById(R.id.tvProgress);

        // MapView needs every fragment lifecycle event passed on to it, starting here with the
        // saved state, or the map will not render or restore correctly.
        mMapView.onCreate(savedInstanceState);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup's size and offsets come from the screen size at click time, so a rotation
        // would leave them stale; the popup is closed instead.
        if (mListPopupWindow != null)
        {
            mListPopupWindow.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Closes any open popup so it is not left showing after the fragment is destroyed.
        if (mListPopupWindow != null)
        {
            mListPopupWindow.dismiss();
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(AssetLocation assetLocation) {
        try {
            // Resolves the asset in the background and switches to its screen when found.
            new GetAssetsTask(assetLocation).execute();
        }
        catch(Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public boolean onClusterItemClick(AssetLocation assetLocation) {
        try {
            // remember the clicked item for the info window adapter
            mClickedAssetLocation = assetLocation;
        }
        catch(Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
        // Returning false leaves the map's default marker-click handling in place, so the info
        // window from AssetInfoWindowAdapter appears.
        return false;
    }

    /**
     * Both methods build the same view from mClickedAssetLocation; returning null from both lets
     * the map fall back to its default window.
     */
    private class AssetInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            View v = null;
            // Null before any item has been clicked.
            if (mClickedAssetLocation != null)
            {
                v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.asset_info_window, null);
                TextView tvName = (TextView) v.findViewById(R.id.iw_name);
                TextView tvData = (TextView) v.findViewById(R.id.iw_data);
                // E.g. name "Pump", code "P1" gives "Pump (P1)"; property "Bldg A" with unit "12"
                // gives "Bldg A:12", and with an empty unit just "Bldg A".
                tvName.setText(mClickedAssetLocation.getName() + " (" + mClickedAssetLocation.getCode() + ")");
                StringBuilder sb = new StringBuilder();
                sb.append(mClickedAssetLocation.getProperty());
                if (!Common.isEmpty(mClickedAssetLocation.getUnit()))
                {
                    sb.append(":").append(mClickedAssetLocation.getUnit());
                }
                tvData.setText(sb.toString());
            }
            return v;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            View v = null;
            if (mClickedAssetLocation != null)
            {
                v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.asset_info_window, null);
                TextView tvName = (TextView) v.findViewById(R.id.iw_name);
                TextView tvData = (TextView) v.findViewById(R.id.iw_data);
                tvName.setText(mClickedAssetLocation.getName() + " (" + mClickedAssetLocation.getCode() + ")");
                StringBuilder sb = new StringBuilder();
                sb.append(mClickedAssetLocation.getProperty());
                if (!Common.isEmpty(mClickedAssetLocation.getUnit()))
                {
                    sb.append(":").append(mClickedAssetLocation.getUnit());
                }
                tvData.setText(sb.toString());
            }
            return v;
        }
    }

    @Override
    public boolean onClusterClick(Cluster<AssetLocation> assetCluster) {
        try
        {
            mClickedCluster = assetCluster;
            boolean showNow = false;
            // If the camera already targets the cluster, no animation runs and onCameraIdle would
            // not fire, so the list must be shown directly.
            CameraPosition pos = mMap.getCameraPosition();

            // Show the list right away if the camera is already centered on the cluster
            if (Common.compareLatLng(pos.target, mClickedCluster.getPosition()))
            {
                showNow = true;
            }
            else
            {
                //Animate the camera
                float zoom = pos.zoom;
                float bearing = pos.bearing;
                float tilt = pos.tilt;
                CameraPosition cp = new CameraPosition.Builder()
                        .target(mClickedCluster.getPosition())
                        .zoom(zoom)
                        .bearing(bearing)
                        .tilt(tilt)
                        .build();
                // 250 ms animation keeping zoom, bearing and tilt; when it stops, onCameraIdle
                // sees mClickedCluster still set and shows the popup.
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp), 250, null);
            }

            mListPopupWindow = new ListPopupWindow(getActivity());
            mListPopupWindow.setModal(true);

            // Copied into a list so row positions index the same items the adapter shows; the item
            // click listener reads this list.
            ArrayList<AssetLocation> locs = new ArrayList<AssetLocation>(mClickedCluster.getItems());
            final AssetLookupAdapter adapter = new AssetLookupAdapter(getActivity(), locs);
            mListPopupWindow.setAdapter(adapter);

            // The popup is anchored to this fragment's own view, found by TAG.
            final Fragment mapsFragment = getFragmentManager().findFragmentByTag(TAG);
            this.mListPopupWindow.setAnchorView(mapsFragment.getView());

            // Size and place the list relative to the screen.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int vertOffset;
            int horizOffset;
            int width;
            // Landscape e.g. 1920x1080: vertOffset 540+30=570, horizOffset (1920*.67)/2=643, width
            // 1920*.33=633. Portrait e.g. 1080x1920: width 1920*.33=633, horizOffset
            // (int)(1080*.67/2)-60=361-60=301, vertOffset 960-60=900.
            if (size.x > size.y)
            {
                width = size.x;
                vertOffset = (size.y /2) + 30;
                horizOffset = (int) (((width * .67) / 2));
                width = (int) (width * .33);
            }
            else
            {
                width = (int) (size.y * .33);
                horizOffset = (int) (((size.x * .67) / 2))
                        - 60;
                vertOffset = (size.y /2) - 60;
            }


            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            TextView promptView = (TextView) inflater.inflate(R.layout.workorder_map_prompt, null);
            promptView.setWidth(width);
            // Header line showing how many assets the cluster holds.
            promptView.setText(getResources().getString(R.string.asset_count, mClickedCluster.getSize()));
            this.mListPopupWindow.setPromptView(promptView);

            this.mListPopupWindow.setWidth(width);
            int height;
            // Clusters of up to 5 items get the smaller height resource, and larger clusters get
            // the taller one.
            if (mClickedCluster.getSize() < 6)
            {
                height = getResources().getDimensionPixelSize(R.dimen.map_list_height1);
            }
            else
            {
                height = getResources().getDimensionPixelSize(R.dimen.map_list_height2);
            }
            this.mListPopupWindow.setHeight(height);
            // Negated so the popup moves up from its default place below the anchor view.
            mListPopupWindow.setVerticalOffset(-vertOffset);
            mListPopupWindow.setHorizontalOffset(horizOffset);
            this.mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes locs, the same list and order the adapter shows.
                    AssetLocation al = locs.get(position);
                    // Switch to Main Asset Screen
                    new GetAssetsTask(al).execute();
                    mListPopupWindow.dismiss();
                }
            });

            // Clearing mClickedCluster here keeps onCameraIdle from showing the same popup a
            // second time.
            if (showNow)
            {
                mClickedCluster = null;
                mListPopupWindow.show();
            }
        }
        catch(Exception e){
            Common.SaveExceptionToLog(getActivity(), e, AssetMapFragment.LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
        return false;
    }

    @Override
    public Loader<ArrayList<AssetLocation>> onCreateLoader(int id, Bundle args) {
        Loader<ArrayList<AssetLocation>> l = null;
        try
        {
            // Marks a load as running until onLoadFinished clears the flag.
            mAssetsLoading = true;
            l = new AssetLocationLoader(getActivity());
        }
        catch(Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
        return l;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AssetLocation>> loader, ArrayList<AssetLocation> data) {
        try
        {
            // Removes every marker and the cluster manager's items before re-adding, so a reload
            // does not duplicate markers.
            if (mMap != null) {
                mMap.clear();
            }

            if (mClusterManager != null)
            {
                mClusterManager.clearItems();
            }
            mAssetLocations = data;

            if (mAssetLocations != null)
            {
                // The cluster manager builds the markers from these items; they appear once the
                // clusters are computed.
                mClusterManager.addItems(mAssetLocations);
            }

            // Positions the camera after each load, on the user's location or on the loaded
            // assets.
            setCameraPosition();
        }
        catch(Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
        // Set even when adding the items failed, so the flags always end the load.
        initialized = true;
        mAssetsLoading = false;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AssetLocation>> loader) {
        try
        {
            if (mMap != null) {
                mMap.clear();
            }

            if (mClusterManager != null)
            {
                mClusterManager.clearItems();
            }

        }
        catch(Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Prefers the last known location from the best enabled provider at zoom 10; without one, fits
     * all loaded assets, and with no assets leaves the camera unchanged.
     */
    private void setCameraPosition(){
        LocationManager locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        String provider = locMan.getBestProvider(crit, true);
        // getBestProvider returns null when no provider is enabled, and getLastKnownLocation may
        // return null when no fix has been cached.
        Location lastLocation = (provider != null) ? locMan.getLastKnownLocation(provider) : null;

        if (lastLocation != null)
        {
            //Lets move the camera to the last known position.
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
        }
        else
        {
            if (mAssetLocations != null && mAssetLocations.size() > 0)
            {
                // Frames every asset in view instead of a point.
                mMap.moveCamera(getPositionBounds(mAssetLocations));
            }
        }
    }

    /**
     * Builds the smallest bounds that hold every location, sized to this fragment's view with 50
     * px padding; the view must already be laid out so its width and height are non-zero.
     */
    private CameraUpdate getPositionBounds(ArrayList<AssetLocation> locs){
        //Now lets build the bounds
        LatLngBounds.Builder bc = new LatLngBounds.Builder();

        for (AssetLocation item : locs) {
            bc.include(item.getPosition());
        }
        int width = getView().getWidth();
        int height = getView().getHeight();
        int padding = 50; // offset from edges of the map in pixels
        return CameraUpdateFactory.newLatLngBounds(bc.build(), width, height, padding);
    }

    @Override
    public void onCameraIdle() {
        try
        {
            // Lets the cluster manager recompute the clusters for the new zoom and visible area.
            mClusterManager.onCameraIdle();
            // A cluster click that started a camera animation shows its waiting popup only here,
            // after the camera has stopped.
            if (mClickedCluster != null && mListPopupWindow != null)
            {
                mClickedCluster = null;
                mListPopupWindow.show();
            }
        }
        catch(Exception e){
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Clicks on a cluster's info window are ignored.
     */
    @Override
    public void onClusterInfoWindowClick(Cluster<AssetLocation> cluster) {

    }

    /**
     * Shows a blocking progress dialog, resolves the location's server id to a local asset id in
     * the background, then opens AssetMainFragment or shows a toast if no asset was found.
     */
    private class GetAssetsTask extends AsyncTask<Void, String, Long> {
        private final ProgressDialog mProgress = new ProgressDialog(getActivity());
        private Handler mHandler;
        public AssetLocation mAssetLocation = null;
        public GetAssetsTask(AssetLocation loc)
        {
            mAssetLocation = loc;
            // The Handler binds to the thread that creates the task, the main thread in the
            // callers here, so postMessage can show toasts from doInBackground.
            mHandler = new Handler();
        }

        @Override
        protected void onPreExecute() {
            mProgress.setMessage(getResources().getString(R.string.getting_asset));
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Long doInBackground(Void... arg0) {
            long ret = 0;
            try
            {
                // A result of 0 means the asset is not stored locally yet, so the asset list for
                // its property and unit is fetched and the lookup is tried again.
                ret = AssetUtility.getAssetIdFromServerID(getActivity(), mAssetLocation.getId());
                if (ret == 0)
                {
                    AssetUtility.getAssetList(getActivity(), mAssetLocation.getProperty(), mAssetLocation.getUnit());
                    ret = AssetUtility.getAssetIdFromServerID(getActivity(), mAssetLocation.getId());
                }
            }
            catch (Exception e) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                // doInBackground runs off the main thread, so the error text is posted to the
                // Handler to show as a toast.
                postMessage(e.getMessage());
            }
            finally
            {
                // The dialog is closed whether the lookup succeeded or failed.
                if (mProgress.isShowing())
                    mProgress.dismiss();
            }
            // Stays 0 when the asset could not be resolved or an exception occurred.
            return ret;
        }

        @Override
        protected void onPostExecute(Long assetId) {
            try
            {
                // Switch to Main Asset Screen
                if (assetId > 0)
                {
                    // Replaces the contents of the fragment_main container with the asset screen,
                    // tagged "asset_main", with a fade.
                    AssetMainFragment fragment = AssetMainFragment.newInstance(assetId);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_main, fragment, "asset_main");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
                else
                {
                    // Reached with 0, either after a failed lookup or when no asset matched.
                    postMessage(getResources().getString(R.string.cannot_get_asset));
                }
            }
            catch (Exception e) {
                Log.e(LOG_TAG, getResources().getString(R.string.error), e);
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
            }
        }

        /**
         * Posts a short toast to the Handler's thread, so it can be called from any thread.
         */
        private void postMessage(final String msg){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
