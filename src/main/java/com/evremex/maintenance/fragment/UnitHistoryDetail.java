/*
 * Read-only view of one maintenance-history record for a property unit, received through the
 * arguments set by newInstance. onActivityCreated fills the header fields. It then inflates one
 * label and value row for each Info entry into the info container, formatting each value according
 * to its type code. Any failure, including a missing record or a value that cannot be parsed, is
 * logged and shown in an error alert instead.
 */
package com.evremex.maintenance.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Info;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UnitHistoryDetail extends Fragment
{
	private static final String LOG_TAG = "com.evremex.maintenance.fragment.UnitHistoryDetail";

    public static final String TAG = "unit_history_detail";

    /**
     * Read from the arguments in onActivityCreated; when it is null, an error is shown instead of
     * the details.
     */
    private MaintenanceHistory mHistory;

    /**
     * Kept from onCreateView so onActivityCreated can inflate the info rows.
     */
    private LayoutInflater mInflater;
    private String mProperty;
    private String mUnit;

    public static UnitHistoryDetail newInstance(MaintenanceHistory history, String property, String unit) {
        UnitHistoryDetail hdf = new UnitHistoryDetail();
        Bundle args = new Bundle();
        // Stored with putSerializable and read back the same way, so MaintenanceHistory must be
        // Serializable.
        args.putSerializable("history", history);
        args.putString("property", property);
        args.putString("unit", unit);
        hdf.setArguments(args);
        return hdf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return inflater.inflate(R.layout.asset_history_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getArguments() != null) {
                mHistory = (MaintenanceHistory) getArguments().getSerializable("history");
                mProperty = getArguments().getString("property");
                mUnit = getArguments().getString("unit");
            }

            if (mHistory == null) {
                // Thrown so that the catch below reports a missing record like any other failure.
                throw new Exception("No work history selected");
            }

            java.text.DateFormat df = Common.LocaleDateFormat(getActivity());
            java.text.DateFormat tf = Common.LocaleTimeFormat(getActivity());
            SimpleDateFormat dtwsf = Common.DateTimeWithSecondsFormat;
            DecimalFormat df2 = Common.LocalDecimalFormat();

            // The title block of the shared layout is hidden in this view.
            getView().findViewById(R.id.title_container).setVisibility(View.GONE);
            LinearLayout llinfo = (LinearLayout) getView().findViewById(R.id.llHistoryInfoContainer);
            TextView tvAssetCode = (TextView) getView().findViewById(R.id.tvAssetCode);
            TextView tvAssetCodeLabel = (TextView) getView().findViewById(R.id.tvAssetCodeLabel);
            TextView tvHistoryDate = (TextView) getView().findViewById(R.id.tvHistoryDate);
            TextView tvHistoryDesc = (TextView) getView().findViewById(R.id.tvHistoryDesc);

            tvAssetCodeLabel.setText(R.string.property_unit);
            // Joined with a colon; property "12" and unit "B" display as "12:B".
            tvAssetCode.setText(mProperty + ":" + mUnit);
            tvHistoryDate.setText(Common.FormatLocaleDateTime(df, tf, mHistory.getDateStart()));
            tvHistoryDesc.setText(mHistory.getDesc());

            // A null info list leaves the container empty; only the header is shown.
            ArrayList<Info> hil = mHistory.getInfo();
            if (hil != null) {
                for (Info hi : hil) {
                    // Inflated against llinfo with attachToRoot false, so the row gets the
                    // container's layout parameters and is added explicitly below.
                    View infov = mInflater.inflate(R.layout.asset_history_info_row, llinfo, false);
                    TextView tvLabel = (TextView) infov.findViewById(R.id.tvLabel);
                    TextView tvValue = (TextView) infov.findViewById(R.id.tvValue);

                    tvLabel.setText(hi.getLocalizedName(getActivity()));
                    // An empty value leaves the value field as inflated, so the row shows only its
                    // label.
                    if (!Common.isEmpty(hi.getValue())) {
                        // Type 1 is parsed with the server date-time-with-seconds format and shown
                        // as a locale date and time. Type 2 is parsed with the server decimal
                        // format and reformatted for the locale. Types 0 and 3 and any other code
                        // are shown as stored. A parse failure jumps to the catch, so later rows
                        // are not added but earlier ones stay.
                        switch (hi.getType()) {
                            case 0:
                                tvValue.setText(hi.getValue());
                                break;
                            case 1:
                                tvValue.setText(Common.FormatLocaleDateTime(df, tf, dtwsf.parse(hi.getValue())));
                                break;
                            case 2:
                                tvValue.setText(df2.format(Common.ServerDecimalFormat().parse(hi.getValue()).doubleValue()));
                                break;
                            case 3:
                                tvValue.setText(hi.getValue());
                                break;
                            default:
                                tvValue.setText(hi.getValue());
                        }
                    }
                    llinfo.addView(infov);
                }
            }
    	} catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), this.getResources().getString(
                    R.string.error), ex.getMessage()).show();
    	}
    }
}
