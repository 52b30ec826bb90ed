package com.evremex.maintenance.dataclasses.asset;

import com.evremex.maintenance.dataclasses.setup.AssetLookup;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * An asset placed on the map. The id is the server's asset id; it is not persisted.
 */
public class AssetLocation extends AssetLookup implements ClusterItem {
    private LatLng mPosition;

    public AssetLocation(long id, String code, String name, double lat, double lng, double alt) {
        mId = id;
        mCode = code;
        mName = name;
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mName;
    }

    @Override
    public String getSnippet() {
        return mCode;
    }
}
