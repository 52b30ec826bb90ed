/*
 * Shows a dialog with how much storage attachments use. It reports the summed byte length of work
 * order attachment data kept by the content provider, the total size of the files under the asset
 * attachment directory, and the sum of the two, each formatted as a readable size. The sizes are
 * computed once, when the dialog is created. If any step throws, the exception is logged and a
 * simple error dialog is returned in place of the info dialog.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.io.File;

public class SystemInfoFragmentDialog extends BaseDialogFragment {

    public static final String LOG_TAG = "com.evremex.maintenance.fragment.SystemInfoFragmentDialog";
    public static final String TAG = "system_info_fragment_dialog";
    private TextView mWOAttachmentSize;
    private TextView mAsseAttachmentSize;
    private TextView mTotalAttachmentSize;

    public static SystemInfoFragmentDialog newInstance() {
        return new SystemInfoFragmentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).create();
        ad.setCanceledOnTouchOutside(false);
        try {
            LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.sys_info_dialog, null);

            mWOAttachmentSize = (TextView) view.findViewById(R.id.tvWOSize);
            mAsseAttachmentSize = (TextView) view.findViewById(R.id.tvAssetSize);
            mTotalAttachmentSize = (TextView) view.findViewById(R.id.tvTotalSize);

            long woSize = calculateWOAttachmentsSize();
            // The asset total walks the file system, while the work order total comes from the
            // provider's stored data.
            long asSize = calculateAssetAttachmentSize(new File(Common.getAssetAttachmentPath(getActivity())));

            mWOAttachmentSize.setText(Formatter.formatFileSize(getActivity(), woSize));
            mAsseAttachmentSize.setText(Formatter.formatFileSize(getActivity(), asSize));
            // The total is the sum of the two raw byte counts and is formatted only after adding.
            mTotalAttachmentSize.setText(Formatter.formatFileSize(getActivity(), woSize + asSize));

            ad.setView(view);

        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            // On failure, an error dialog built from the exception's message replaces the info
            // dialog.
            return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
        }
        return ad;
    }

    // Sums the stored byte length of all work order attachments
    private long calculateWOAttachmentsSize() throws Exception {
        Cursor cursor = null;
        long woSize = 0;
        try {
            // Only the expression length(data) is requested, so each row yields a byte count
            // rather than the attachment data itself.
            cursor = getActivity().getContentResolver().query(ManagerUris.CONTENT_ATTACHMENT_URI, new String[]{"length(data)"}, null, null, null);
            if (cursor != null) {
                // A null or empty cursor leaves the total at 0.
                if (cursor.getCount() > 0)
                    if (cursor.moveToFirst())
                        do {
                            woSize += cursor.getLong(0);
                        } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // The exception is rethrown so onCreateDialog shows the error, and the finally still
            // closes the cursor.
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return woSize;
    }

    /**
     * Recurses into subdirectories. For example, a 100-byte file plus a subfolder holding a
     * 50-byte file gives 150. A null or missing directory, or a null listFiles result, adds 0.
     */
    private long calculateAssetAttachmentSize(File directory) {
        long length = 0;
        if (directory != null) {
            if (directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            length += file.length();
                        } else if (file.isDirectory()) {
                            length += calculateAssetAttachmentSize(file);
                        }
                    }
                }
            }
        }
        return length;
    }
}
