/*
 * Shows one maintenance work order and lets the technician edit it: onActivityCreated binds the
 * views and click handlers, then initializeValues loads the order through the inherited
 * getWorkOrder and mWorkOrderId and fills the header, tab counts and detail area. A radio group of
 * tabs decides, through onCheckedChanged and updateListView, which adapter fills the shared
 * ListView or GridView and what the add button does. Edits happen in dialog fragments or
 * activities; dialogs report back through the OnSaveDialogFragmentListener fields, which reload
 * the order and refresh this view and the list fragment tagged "work_order_list". Photos go from
 * camera or picker through an annotation activity into an AsyncTask that may stamp location and
 * time, compresses and stores them, and the other network work also runs in AsyncTasks. The
 * mWorkOrderLocked flag, plus a check that the sync state is Normal, keeps editors closed while
 * the order is syncing.
 */
package com.evremex.maintenance.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.ImageAnnotationActivity;
import com.evremex.maintenance.activity.MediaDialog;
import com.evremex.maintenance.activity.SignatureActivity;
import com.evremex.maintenance.activity.UnitHistoryActivity;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.adapter.CustomTableAdapter;
import com.evremex.maintenance.adapter.WorkOrderCallAdapter;
import com.evremex.maintenance.adapter.WorkOrderImageAdapter;
import com.evremex.maintenance.adapter.WorkOrderMaterialListAdapter;
import com.evremex.maintenance.adapter.WorkOrderTaskListAdapter;
import com.evremex.maintenance.adapter.WorkOrderTimeLogListAdapter;
import com.evremex.maintenance.adapter.WorkOrderVoiceAdapter;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.setup.AssetLookup;
import com.evremex.maintenance.dataclasses.setup.CustomTable;
import com.evremex.maintenance.dataclasses.setup.UserDefined;
import com.evremex.maintenance.dataclasses.workorder.CallCenterCall;
import com.evremex.maintenance.dataclasses.workorder.Item;
import com.evremex.maintenance.dataclasses.workorder.SyncResultMessage;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderSignature;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;
import com.evremex.maintenance.webservice.WorkOrderAttachmentDLWS;
import com.evremex.maintenance.webservice.WorkOrderCallDLWS;
import com.evremex.maintenance.webservice.WorkOrderLoginWS;
import com.evremex.maintenance.webservice.WorkOrderSignatureDLWS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the radio group's listener in onActivityCreated, so all tab switching runs through
 * onCheckedChanged; lockOnIds and unlock override inherited hooks that drive mWorkOrderLocked.
 */
public class WorkOrderMainFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{
	/**
	 * Callbacks for the per-row buttons of WorkOrderVoiceAdapter; the voice branch of
	 * updateListView supplies the implementation, where delete and download respect the lock and
	 * sync checks but play does not.
	 */
	public interface OnVoiceItemButtonListener {
		public void onDeleteClicked(WorkOrderAttachment attachment);
		public void onPlayClicked(WorkOrderAttachment attachment);
		public void onDownloadClicked(WorkOrderAttachment attachment);
	}
	
	/**
	 * Row-button callback of WorkOrderTimeLogListAdapter; the labor branch of updateListView
	 * implements it to open the day view for the log's start date.
	 */
	public interface OnTimeLogItemButtonClickListener {
		public void onButtonClicked(TimeLog timeLog);
	}
	
	/**
	 * Tag passed to Common.SaveExceptionToLog in every catch block of this class.
	 */
	public static final String LOG_TAG = "WorkOrderMainFragment";
	public static final String TAG = "work_order_main";
	/**
	 * Result code SignatureActivity can return; onActivityResult treats it under SIGNATURE_CODE as
	 * a blank signer name and returns before the normal OK handling. It shares the value 3 with
	 * IMPORT_CODE without clashing, because one is compared with resultCode and the other with
	 * requestCode.
	 */
	public static final int ACTIVITY_RESULT_ERROR = 3;
	/**
	 * Request codes for requestPermissions; they only reach onRequestPermissionsResult, a separate
	 * callback from onActivityResult, so reusing 1 to 3 beside the activity request codes does not
	 * collide.
	 */
	private static final int CAMERA_PERMISSIONS_REQUEST = 1;
	private static final int MIC_PERMISSIONS_REQUEST = 2;
	private static final int IMPORT_PERMISSIONS_REQUEST = 3;
	/**
	 * Request codes for ImageAnnotationActivity; they share the onActivityResult switch with
	 * CAMERA_CODE, SIGNATURE_CODE and IMPORT_CODE, so they must stay distinct from 1 to 3, and
	 * GetLocationAndSaveImageAsyncTask reads which one came back to decide whether to stamp the
	 * image.
	 */
	private static final int ANNOTATION_REQUEST_FROM_CAMERA = 5;
	private static final int ANNOTATION_REQUEST_FROM_IMPORT_CODE = 6;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; every value in that
	 * switch must be unique.
	 */
	private final int CAMERA_CODE = 1;
	private final int SIGNATURE_CODE = 2;
	private final int IMPORT_CODE = 3;
	/**
	 * Used both as the saved-state key for mWorkOrderId and as the extra name that carries the
	 * order id to SignatureActivity.
	 */
	private final String SAVED_STATE_WOID = "WOID";
	/**
	 * Saved-state key for the absolute path of the pending image file, so a capture or import that
	 * outlives the fragment's recreation can still find mImageFile when the result arrives.
	 */
	private final String SAVED_STATE_IMAGE = "IMAGE";
	/**
	 * Extension appended to the generated image file names in gotoCamera and gotoImport.
	 */
	private final String IMAGE_EXTENSION = ".jpg";

	/**
	 * Views of the header panel; the label views that checkWorkOrderError may colour are returned
	 * to their normal colours by resetLabelTextColors, and mEmpOrQuantity, mScheduledOrTypeDesc
	 * and mActualOrLocation are the column titles retitled per tab in onCheckedChanged.
	 */
	private TextView
		mWorkOrderHeader,
		mCallDate,
		mDueDate,
		mDueStatus,
		mProperty,
		mPropertyLabel,
		mPropertyName,
		mPropertyNameLabel,
		mBuilding,
		mBuildingLabel,
		mUnit,
		mUnitLabel,
		mAsset,
		mAssetLabel,
		mOccupantName,
		mTenant,
		mVendor,
		mTemplate,
		mAddressName,
		mAddressInfo,
		mPriority,
		mPriorityLabel,
		mCategory,
		mCategoryLabel,
		mSubCategory,
		mSubCategoryLabel,
		mCallerName,
		mCallerNameLabel,
		mCallerPhone,
		mCallerPhoneLabel,
		mCallerEmail,
		mCallerEmailLabel,
		mBriefDesc,
		mBriefDescLabel,
		mProblemDesc,
		mProblemDescLabel,
		mTenantResponsible,
		mTechNotes,
		mTechNotesLabel,
		mMaintNotes,
		mMaintNotesLabel,
		mOKToEnter,
		mOkToEnterLabel,
		mAccessNotes,
		mAccessNotesLabel,
		mStatus,
		mStatusLabel,
		mReason,
		mReasonLabel,
		mEmpOrQuantity,
		mScheduledOrTypeDesc,
		mActualOrLocation,
		mSignerName,
		mUserDefined1Label,
		mUserDefined1Value,
		mUserDefined2Label,
		mUserDefined2Value,
		mUserDefined3Label,
		mUserDefined3Value,
		mUserDefined4Label,
		mUserDefined4Value,
		mUserDefined5Label,
		mUserDefined5Value,
		mUserDefined6Label,
		mUserDefined6Value,
		mUserDefined7Label,
		mUserDefined7Value;
	/**
	 * mAddNewBtn changes icon and meaning with the checked tab; mViewErrors appears only when
	 * checkWorkOrderError finds sync messages.
	 */
	private Button 
		mEditWorkOrderInfo,
		mDiscardWorkOrder,
		mAddNewBtn,
		mAddNewFromPropBtn,
		mAddNewFromUnitBtn,
		mAddNewFromAssetBtn,
		mSignBtn,
		mViewErrors;
	/**
	 * mWarranty is shown only when the order's asset has an unexpired warranty; mMapIcon gets a
	 * click handler only when an address string exists.
	 */
	private ImageView mMapIcon, mSignature, mWarranty;
	/**
	 * The tab bar; its checked button id is the state that updateListView and the add button
	 * switch on.
	 */
	private RadioGroup mRadioGroup;
	/**
	 * One list shared by the task, labor, material, voice, call and custom table tabs; each switch
	 * replaces its adapter and item click handler.
	 */
	private ListView mDetailsList;
	/**
	 * Tab buttons; their text carries counts from the initialize methods, and the checked one is
	 * drawn white in onCheckedChanged.
	 */
	private RadioButton 
		mTaskBtn,
		mLaborBtn,
		mMaterialBtn,
		mVoiceBtn,
		mPhotoBtn,
		mCallBtn,
		mCustomTableBtn,
		mSignatureBtn;
	/**
	 * Shown instead of mDetailsList on the photo tab and given its adapter by
	 * InitializeImageGalleryAsyncTask.
	 */
	private GridView mPhotoGallery;
	/**
	 * Rows and containers whose visibility depends on the web service version, setup flags or
	 * whether the order has data for them; the seven user defined rows are also collected into
	 * mUserDefinedRows.
	 */
	private LinearLayout
		mDueDateCountDownContainer,
		mMainHeader,
		mSigHeader,
		mSignatureContainer,
		mUserDefined1Row,
		mUserDefined2Row,
		mUserDefined3Row,
		mUserDefined4Row,
		mUserDefined5Row,
		mUserDefined6Row,
		mUserDefined7Row,
		mPropertyNameRow,
		mAccessNotesRow,
		mCallerEmailRow,
		mMaintNotesRow,
		mProblemDescRow,
		mTechNotesRow,
		mReasonRow,
		mUserDefinedFields,
		mAssetContainer,
		mTenantResponsibleRow,
        mBuildingRow,
        mTenantRow,
        mVendorRow,
        mTemplateRow,
        mOccupantRow;
	/**
	 * Spinner shown in place of mSignature while DownloadSignatureAsyncTask runs.
	 */
	private ProgressBar mSignatureDLProgress;
	/**
	 * Application context taken in onCreate; used for colours in onCheckedChanged, for the list
	 * adapters and for the web service objects built in background tasks.
	 */
	private Context mContext;
    /**
     * The application object; WorkOrderSetup supplies the feature flags, user defined fields,
     * assets and property names used here, and isConnectedToInternet gates network actions.
     */
    private Global mGlobal;
    /**
     * Last known device location, written on the UI thread in
     * GetLocationAndSaveImageAsyncTask.onPreExecute and read on the background thread by
     * storeImageToDataBase; when no provider is found it keeps whatever value an earlier capture
     * left.
     */
    private Location mLocation;
    /**
     * Due date timer; startDueDateCountDown cancels the old one before making a new one, and
     * onDestroy cancels it so ticks stop touching views.
     */
    private CountDownTimer mCountDown;
	
	// Keep track of the Work Order current displayed
	private WorkOrder mWorkOrder;
    /**
     * Setup list of user defined fields; index i is matched with index i of mUserDefinedRows,
     * mUserDefinedLabels and mUserDefinedValues, each of which holds seven views.
     */
    private ArrayList<UserDefined> mUserDefinedList;
    /**
     * Setup assets searched by code in initializeWorkOrderInfo to decide whether the warranty icon
     * shows.
     */
    private ArrayList<AssetLookup> mAssetList;
    
	/**
	 * Filled in onActivityCreated in order 1 to 7 so that initializeWorkOrderInfo can address the
	 * user defined views by index.
	 */
	private ArrayList<TextView> mUserDefinedLabels;
    private ArrayList<TextView> mUserDefinedValues;
    private ArrayList<LinearLayout> mUserDefinedRows;
	// Temporary image save location
    private File mImageFile = null;
    // File Uri used for the camera activity
    private Uri mImageUri = null;
	// Loading flags for the photo gallery and signature, and the sync lock
    private boolean mPhotosInitializing, mSignatureInitializing, mWorkOrderLocked;
     // Adapter for the photo gallery
    private WorkOrderImageAdapter mWOImageAdapter;
    /**
     * Parsed from the "WebserviceVersion" entry of SecurePreferences; its major and minor parts
     * decide which rows exist and whether the unit and asset labels act as links.
     */
    private WebserviceVersion mWSVersion;

    /**
     * Called by WorkOrderInfoDialogFragment after a save, with the order's id; assigning
     * mWorkOrderId first lets a brand-new order be loaded by getWorkOrder, after which the whole
     * view is rebuilt, the list fragment selects and reloads the order, and the activity's filter
     * list is refreshed. Any exception is logged and shown in an alert.
     */
    private Common.OnSaveDialogFragmentListener 
    	mInfoDialogSaveFragmentListener = new Common.OnSaveDialogFragmentListener() {
			@Override
			public void saveDialogFragment(long id) {
				try {
					mWorkOrderId = id;
					mWorkOrder = getWorkOrder();
					
				    updateWorkOrderFragment();
				    
				    WorkOrderListFragment f = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
				    f.setSelectedWorkOrderId(mWorkOrder.getId());
				    f.updateWorkOrderList();
				    
				    WorkOrderMainActivity a = (WorkOrderMainActivity) getActivity();
				    a.updateFilterList();
				} catch (Exception e) {
				    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
				}
			}
    };
    
    /**
     * Called after RecorderDialogFragment saves; reloads the order so the voice count and, when
     * the voice tab is checked, the list show the new recording, and refreshes the work order
     * list.
     */
    private Common.OnSaveDialogFragmentListener 
    	mRecordDialogSaveFragmentListener = new Common.OnSaveDialogFragmentListener() {
			@Override
			public void saveDialogFragment(long id) {
				try {
					mWorkOrder = getWorkOrder();
					initializeVoiceList(true);
					
					WorkOrderListFragment f = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
				    f.updateWorkOrderList();
				    
				    updateListView();
				} catch (Exception e) {
				    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
				}
			}
    };
    
    /**
     * Called after ImageGalleryDialogFragment saves; reloads the order, updates the photo count
     * and list fragment, then redraws the checked tab.
     */
    private Common.OnSaveDialogFragmentListener 
    	mImageDialogSaveFragmentListener = new Common.OnSaveDialogFragmentListener() {
			@Override
			public void saveDialogFragment(long id) {
				try {
					mWorkOrder = getWorkOrder();
					initializePhotoGallery(true);
					
					WorkOrderListFragment f = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
				    f.updateWorkOrderList();
				    
				    updateListView();
				} catch (Exception e) {
				    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
				}
			}
    };
    
    /**
     * Called after LaborDetailDialogFragment saves; the order is reloaded from storage before the
     * labor count, list fragment and checked tab are refreshed in that order.
     */
    private Common.OnSaveDialogFragmentListener 
		mLaborDialogSaveFragmentListener = new Common.OnSaveDialogFragmentListener() {
			@Override
			public void saveDialogFragment(long id) {
				try {
					mWorkOrder = getWorkOrder();
					initializeLabor(true);
					
					WorkOrderListFragment f = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
	                f.updateWorkOrderList();
					
					updateListView();
				} catch (Exception e) {
				    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
				}
			}
	};
	
	/**
	 * Called after MaterialDetailDialogFragment saves; the same reload-then-refresh sequence as
	 * the labor listener, but recounting material items.
	 */
	private Common.OnSaveDialogFragmentListener 
		mMaterialDialogSaveFragmentListener = new Common.OnSaveDialogFragmentListener() {
			@Override
			public void saveDialogFragment(long id) {
				try {
					mWorkOrder = getWorkOrder();
					initializeMaterial(true);
					
					WorkOrderListFragment f = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
                    f.updateWorkOrderList();
					
					updateListView();
				} catch (Exception e) {
				    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
				}
			}
		};

	/**
	 * Called after TaskDetailDialogFragment saves; reloads the order, updates the task count,
	 * refreshes the list fragment and redraws the checked tab.
	 */
	private Common.OnSaveDialogFragmentListener 
	mSubTaskDialogSaveFragmentListener = new Common.OnSaveDialogFragmentListener() {
		@Override
		public void saveDialogFragment(long id) {
			try {
				mWorkOrder = getWorkOrder();
				initializeTask();
				
				WorkOrderListFragment f = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
                f.updateWorkOrderList();
				
				updateListView();
			} catch (Exception e) {
			    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
				Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
			}
		}
	};
	
	
	/**
	 * Creates the fragment with no arguments; when no order can be loaded, initializeValues then
	 * opens the info dialog for an empty new order without presets.
	 */
	public static WorkOrderMainFragment newInstance() {
		WorkOrderMainFragment f = new WorkOrderMainFragment();
		return f;
	}
		
	/**
	 * Creates the fragment for a new order preset with a property, unit and asset;
	 * initializeValues reads these three keys and copies them into the new order before opening
	 * the info dialog.
	 */
	public static WorkOrderMainFragment newInstance(String property, String unit, String asset) {
		WorkOrderMainFragment f = new WorkOrderMainFragment();
        
        Bundle args = new Bundle();
        args.putString("Property", property);
        args.putString("Unit", unit);
        args.putString("Asset", asset);
        f.setArguments(args);
		
		return f;
	}
		
	/**
	 * Both references are cached here, before onActivityCreated runs, because every later step
	 * reads mContext or mGlobal.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
        mGlobal = (Global)getActivity().getApplication();
	}
	
	/**
	 * Runs the whole setup in one try block: bind views, install handlers, apply version and setup
	 * gating, restore saved state and dialog listeners, then call initializeValues; an exception
	 * at any point is logged and shown, and the later steps are skipped.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// Starts unlocked; onResume recomputes the flag from the sync state once the order is
			// loaded.
			mWorkOrderLocked = false;
			mWorkOrderHeader = (TextView)getView().findViewById(R.id.tvWorkOrderHeader);
			mEditWorkOrderInfo = (Button)getView().findViewById(R.id.btnEdit);
			mDiscardWorkOrder = (Button)getView().findViewById(R.id.btnDiscard);
			mViewErrors = (Button)getView().findViewById(R.id.btnError);
			mCallDate = (TextView)getView().findViewById(R.id.tvCallDate);
			mDueDateCountDownContainer = (LinearLayout)getView().findViewById(R.id.lyCountDown);
			mDueStatus = (TextView)getView().findViewById(R.id.tvDueStatus);
			mDueDate = (TextView)getView().findViewById(R.id.tvDueDateTimer);
			mProperty = (TextView)getView().findViewById(R.id.tvProperty);
			mPropertyNameLabel = (TextView)getView().findViewById(R.id.tvPropertyNameLabel);
			mPropertyNameRow = (LinearLayout)getView().findViewById(R.id.llPropertyNameRow);
			mPropertyName = (TextView)getView().findViewById(R.id.tvPropertyName);
			mAddNewFromPropBtn = (Button)getView().findViewById(R.id.addNewFromPropBtn);
			mBuildingRow = (LinearLayout)getView().findViewById(R.id.llBuildingRow);
			mBuildingLabel = (TextView)getView().findViewById(R.id.tvBuildingLabel);
			mBuilding = (TextView)getView().findViewById(R.id.tvBuilding);
			mUnit = (TextView)getView().findViewById(R.id.tvUnit);
			mAddNewFromUnitBtn = (Button)getView().findViewById(R.id.addNewFromUnitBtn);
			mAssetContainer = (LinearLayout)getView().findViewById(R.id.llAssetContainer);
			mAsset = (TextView)getView().findViewById(R.id.tvAsset);
			mWarranty = (ImageView)getView().findViewById(R.id.ivWarranty);
			mAddNewFromAssetBtn = (Button)getView().findViewById(R.id.addNewFromAssetBtn);
			mOccupantRow = (LinearLayout)getView().findViewById(R.id.llOccupantRow);
			mOccupantName = (TextView)getView().findViewById(R.id.tvOccupantName);
			mTenantRow = (LinearLayout)getView().findViewById(R.id.llTenantRow);
			mTenant = (TextView)getView().findViewById(R.id.tvTenant);
			mVendorRow = (LinearLayout)getView().findViewById(R.id.llVendorRow);
			mVendor = (TextView)getView().findViewById(R.id.tvVendor);
			mTemplateRow = (LinearLayout)getView().findViewById(R.id.llTemplateRow);
			mTemplate = (TextView)getView().findViewById(R.id.tvTemplate);
			mAddressName = (TextView)getView().findViewById(R.id.tvAddressName);
			mAddressInfo = (TextView)getView().findViewById(R.id.tvAddressInfo);
			mPriority = (TextView)getView().findViewById(R.id.tvPriority);
			mCategory = (TextView)getView().findViewById(R.id.tvCategory);
			mSubCategory = (TextView)getView().findViewById(R.id.tvSubCategory);
			mCallerName = (TextView)getView().findViewById(R.id.tvCallerName);
			mCallerPhone = (TextView)getView().findViewById(R.id.tvCallerPhone);
			mCallerEmailRow = (LinearLayout)getView().findViewById(R.id.llCallerEmailRow);
			mCallerEmail = (TextView)getView().findViewById(R.id.tvCallerEmail);
			mBriefDesc = (TextView)getView().findViewById(R.id.tvBriefDesc);
			mProblemDescRow = (LinearLayout)getView().findViewById(R.id.llProblemDescRow);
			mProblemDesc = (TextView)getView().findViewById(R.id.tvProblemDesc);
			mOKToEnter = (TextView)getView().findViewById(R.id.tvOkToEnter);
			mAccessNotesRow = (LinearLayout)getView().findViewById(R.id.llAccessNotesRow);
			mAccessNotes = (TextView)getView().findViewById(R.id.tvAccessNotes);
			mStatus = (TextView)getView().findViewById(R.id.tvStatus);
			mReasonRow = (LinearLayout)getView().findViewById(R.id.llReasonRow);
			mReason = (TextView)getView().findViewById(R.id.tvReason);
			mTenantResponsibleRow = (LinearLayout)getView().findViewById(R.id.llTenantResponsibleRow);
			mTenantResponsible = (TextView)getView().findViewById(R.id.tvTenantResponsible);
			mTechNotesRow = (LinearLayout)getView().findViewById(R.id.llTechNotesRow);
			mTechNotes = (TextView)getView().findViewById(R.id.tvTechNotes);
			mMaintNotesRow = (LinearLayout)getView().findViewById(R.id.llMaintNotesRow);
			mMaintNotes = (TextView)getView().findViewById(R.id.tvMaintNotes);
			mPriorityLabel = (TextView)getView().findViewById(R.id.tvPriorityLabel);
			mPropertyLabel = (TextView)getView().findViewById(R.id.tvPropertyLabel);
			mUnitLabel = (TextView)getView().findViewById(R.id.tvUnitLabel);
			mAssetLabel = (TextView)getView().findViewById(R.id.tvAssetLabel);
			mCategoryLabel = (TextView)getView().findViewById(R.id.tvCategoryLabel);
			mSubCategoryLabel = (TextView)getView().findViewById(R.id.tvSubCategoryLabel);
			mCallerNameLabel = (TextView)getView().findViewById(R.id.tvCallerNameLabel);
			mCallerPhoneLabel = (TextView)getView().findViewById(R.id.tvCallerPhoneLabel);
			mCallerEmailLabel = (TextView)getView().findViewById(R.id.tvCallerEmailLabel);
			mBriefDescLabel = (TextView)getView().findViewById(R.id.tvBriefDescLabel);
			mProblemDescLabel = (TextView)getView().findViewById(R.id.tvProblemDescLabel);
			mOkToEnterLabel = (TextView)getView().findViewById(R.id.tvOkToEnterLabel);
			mAccessNotesLabel = (TextView)getView().findViewById(R.id.tvAccessNotesLabel);
			mTechNotesLabel = (TextView)getView().findViewById(R.id.tvTechNotesLabel);
			mMaintNotesLabel = (TextView)getView().findViewById(R.id.tvMaintNotesLabel);
			mStatusLabel = (TextView)getView().findViewById(R.id.tvStatusLabel);
			mReasonLabel = (TextView)getView().findViewById(R.id.tvReasonLabel);
			mUserDefinedFields = (LinearLayout)getView().findViewById(R.id.llUserDefinedFields);
			mUserDefined1Row = (LinearLayout)getView().findViewById(R.id.llUserDefined1);
			mUserDefined1Label = (TextView)getView().findViewById(R.id.tvUserDefined1Label);
			mUserDefined1Value = (TextView)getView().findViewById(R.id.tvUserDefined1Value);
			mUserDefined2Row = (LinearLayout)getView().findViewById(R.id.llUserDefined2);
			mUserDefined2Label = (TextView)getView().findViewById(R.id.tvUserDefined2Label);
			mUserDefined2Value = (TextView)getView().findViewById(R.id.tvUserDefined2Value);
			mUserDefined3Row = (LinearLayout)getView().findViewById(R.id.llUserDefined3);
			mUserDefined3Label = (TextView)getView().findViewById(R.id.tvUserDefined3Label);
			mUserDefined3Value = (TextView)getView().findViewById(R.id.tvUserDefined3Value);
			mUserDefined4Row = (LinearLayout)getView().findViewById(R.id.llUserDefined4);
			mUserDefined4Label = (TextView)getView().findViewById(R.id.tvUserDefined4Label);
			mUserDefined4Value = (TextView)getView().findViewById(R.id.tvUserDefined4Value);
			mUserDefined5Row = (LinearLayout)getView().findViewById(R.id.llUserDefined5);
			mUserDefined5Label = (TextView)getView().findViewById(R.id.tvUserDefined5Label);
			mUserDefined5Value = (TextView)getView().findViewById(R.id.tvUserDefined5Value);
			mUserDefined6Row = (LinearLayout)getView().findViewById(R.id.llUserDefined6);
			mUserDefined6Label = (TextView)getView().findViewById(R.id.tvUserDefined6Label);
			mUserDefined6Value = (TextView)getView().findViewById(R.id.tvUserDefined6Value);
			mUserDefined7Row = (LinearLayout)getView().findViewById(R.id.llUserDefined7);
			mUserDefined7Label = (TextView)getView().findViewById(R.id.tvUserDefined7Label);
			mUserDefined7Value = (TextView)getView().findViewById(R.id.tvUserDefined7Value);
			mMapIcon = (ImageView)getView().findViewById(R.id.mapIcon);
			mRadioGroup = (RadioGroup)getView().findViewById(R.id.radioGroup);
			mTaskBtn = (RadioButton)getView().findViewById(R.id.taskBtn);
			mLaborBtn = (RadioButton)getView().findViewById(R.id.laborBtn);
			mMaterialBtn = (RadioButton)getView().findViewById(R.id.materialBtn);
			mPhotoBtn = (RadioButton)getView().findViewById(R.id.photoBtn);
			mVoiceBtn = (RadioButton)getView().findViewById(R.id.voiceBtn);
			mCallBtn = (RadioButton)getView().findViewById(R.id.callBtn);
			mCustomTableBtn = (RadioButton)getView().findViewById(R.id.customTableBtn);
			mSignatureBtn = (RadioButton)getView().findViewById(R.id.signatureBtn);
			mMainHeader = (LinearLayout)getView().findViewById(R.id.mainHeader);
			mEmpOrQuantity = (TextView)getView().findViewById(R.id.empOrQuantity);
			mScheduledOrTypeDesc = (TextView)getView().findViewById(R.id.scheduledOrTypeDesc);
			mActualOrLocation = (TextView)getView().findViewById(R.id.actualOrLocation);
			mAddNewBtn = (Button)getView().findViewById(R.id.addNew);
			mSigHeader = (LinearLayout)getView().findViewById(R.id.sigHeader);
			mSignerName = (TextView)getView().findViewById(R.id.tvSignerName);
			mSignBtn = (Button)getView().findViewById(R.id.addNewSig);
			mDetailsList = (ListView)getView().findViewById(R.id.detailsList);
			mPhotoGallery = (GridView)getView().findViewById(R.id.photoGallery);
			mSignatureContainer = (LinearLayout)getView().findViewById(R.id.signatureContainer);
			mSignature = (ImageView)getView().findViewById(R.id.ivSignature);
			mSignatureDLProgress = (ProgressBar)getView().findViewById(R.id.pbSignature);
			
			// The three parallel lists are built in the same 1 to 7 order so one index selects a
			// row, its label and its value.
			mUserDefinedRows = new ArrayList<LinearLayout>();
	        mUserDefinedRows.add(mUserDefined1Row);
	        mUserDefinedRows.add(mUserDefined2Row);
	        mUserDefinedRows.add(mUserDefined3Row);
	        mUserDefinedRows.add(mUserDefined4Row);
	        mUserDefinedRows.add(mUserDefined5Row);
	        mUserDefinedRows.add(mUserDefined6Row);
	        mUserDefinedRows.add(mUserDefined7Row);

	        mUserDefinedLabels = new ArrayList<TextView>();
	        mUserDefinedLabels.add(mUserDefined1Label);
	        mUserDefinedLabels.add(mUserDefined2Label);
	        mUserDefinedLabels.add(mUserDefined3Label);
	        mUserDefinedLabels.add(mUserDefined4Label);
	        mUserDefinedLabels.add(mUserDefined5Label);
	        mUserDefinedLabels.add(mUserDefined6Label);
	        mUserDefinedLabels.add(mUserDefined7Label);

	        mUserDefinedValues = new ArrayList<TextView>();
	        mUserDefinedValues.add(mUserDefined1Value);
	        mUserDefinedValues.add(mUserDefined2Value);
	        mUserDefinedValues.add(mUserDefined3Value);
	        mUserDefinedValues.add(mUserDefined4Value);
	        mUserDefinedValues.add(mUserDefined5Value);
	        mUserDefinedValues.add(mUserDefined6Value);
	        mUserDefinedValues.add(mUserDefined7Value);
			
			// Opens the info editor for a new order (null or id 0) or one whose sync state is
			// Normal; while locked the tap does nothing.
			mEditWorkOrderInfo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (mWorkOrderLocked) {
							return;
						}
						if (mWorkOrder == null || mWorkOrder.getId() == 0 || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							WorkOrderInfoDialogFragment f = WorkOrderInfoDialogFragment.newInstance();
							f.setWorkOrder(mWorkOrder);
							f.setSaveDialogFragmentListener(mInfoDialogSaveFragmentListener);
							f.show(transaction,
								"work_order_info"
							);
						}
					} catch (Exception e) {
					    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
			});
			
			// Discarding goes through the confirmation dialog of discardWorkOrder and is allowed
			// only when no order is loaded or its sync state is Normal.
			mDiscardWorkOrder.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (mWorkOrderLocked) {
							return;
						}
						if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
							discardWorkOrder(getResources().getString(R.string.discard_wo_confirm));
						}
					} catch (Exception e) {
					    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
				
			});
			
			// The add action depends on the checked tab: labor and material open an empty detail
			// dialog (material with id 0), photo picks a capture source and voice opens the
			// recorder; any other tab does nothing here.
			mAddNewBtn.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					try {
						if (mWorkOrderLocked) {
							return;
						}
						if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
							switch (mRadioGroup.getCheckedRadioButtonId()) {
								case R.id.laborBtn: {
									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									LaborDetailDialogFragment f = LaborDetailDialogFragment.newInstance();
									f.setWorkOrder(mWorkOrder);
									f.setSaveDialogFragmentListener(mLaborDialogSaveFragmentListener);
									f.show(transaction,
											"labor_detail"
									);
									break;
								}
								case R.id.materialBtn: {
									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									MaterialDetailDialogFragment f = MaterialDetailDialogFragment.newInstance(0L);
									f.setWorkOrder(mWorkOrder);
									f.setSaveDialogFragmentListener(mMaterialDialogSaveFragmentListener);
									f.show(transaction,
											"material_detail"
									);
									break;
								}
								case R.id.photoBtn: {
	                                // With any camera the user chooses camera or import, unless
	                                // the setup disables gallery images, in which case the camera
	                                // opens directly; without a camera, import is used, or an
	                                // alert explains that neither is available.
	                                if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
	                                        getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
	                                    if(!mGlobal.WorkOrderSetup().getDisableImageFromGallery()) {
	                                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
	                                        dialog.setTitle(getResources().getString(R.string.image_hdr));
	                                        dialog.setMessage(getResources().getString(R.string.image_select));

	                                        dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.camera),
	                                                new DialogInterface.OnClickListener() {
	                                                    public void onClick(DialogInterface alrertDialog, int which) {
	                                                        gotoCamera();
	                                                    }
	                                                });

	                                        dialog.setButton(Dialog.BUTTON_NEUTRAL, getResources().getString(R.string.import_image),
	                                                new DialogInterface.OnClickListener() {
	                                                    public void onClick(DialogInterface alrertDialog, int which) {
	                                                    	gotoImport(); 
	                                                    }
	                                                });
	                                        dialog.show();
	                                    } else {
	                                        gotoCamera();
	                                    }
	                                } else {
	                                    if(!mGlobal.WorkOrderSetup().getDisableImageFromGallery()) {
	                                    	gotoImport();
	                                    } else {
	                                        Common.getSimpleAlertDialog(getActivity(),
	                                                    getResources().getString(android.R.string.dialog_alert_title),
	                                                    getString(R.string.no_camera)).show();
	                                    }
	                                }
	                                break;
								}
								case R.id.voiceBtn: {
	                                gotoRecordAudio();
									break;
								}
							}
						}
					} catch (Exception e) {
					    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
			});
			
			// Starts SignatureActivity with the order id; its result comes back through
			// onActivityResult under SIGNATURE_CODE.
			mSignBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), SignatureActivity.class);
					i.putExtra(SAVED_STATE_WOID, mWorkOrder.getId());
					startActivityForResult(i, SIGNATURE_CODE);
				}
				
			});
			
			// Asks the host activity to start a new order preset with this order's property only;
			// the unit argument is null.
			mAddNewFromPropBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((WorkOrderMainActivity) getActivity()).addNewWorkOrderFromPropertyOrUnit(mWorkOrder.getWorkOrderInformation().getPropertyCodeToDisplay(), null);
				}
			});
			
			// Same as the property button but also passes the unit; initializeWorkOrderInfo shows
			// it only when the order has a unit.
			mAddNewFromUnitBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((WorkOrderMainActivity) getActivity()).addNewWorkOrderFromPropertyOrUnit(
							mWorkOrder.getWorkOrderInformation().getPropertyCodeToDisplay(), mWorkOrder.getWorkOrderInformation().getUnitToDisplay());
				}
			});
			
			// Passes property, unit and asset to the host so the new order starts from this
			// order's asset; shown only when the asset is not blank.
			mAddNewFromAssetBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((WorkOrderMainActivity) getActivity()).addNewWorkOrderFromAsset(
							mWorkOrder.getWorkOrderInformation().getPropertyCodeToDisplay(), 
							mWorkOrder.getWorkOrderInformation().getUnitToDisplay(), 
							mWorkOrder.getWorkOrderInformation().getAssetToDisplay());
				}
			});
			
			// Registering the listener before initializeValues means the setChecked calls there
			// run onCheckedChanged whenever they change the checked button.
			mRadioGroup.setOnCheckedChangeListener(this);
			
			// The detail rows below open their full text in an alert; initializeWorkOrderInfo
			// makes a row clickable only when its text is not blank.
			mProblemDescRow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.problem_desc), 
							mWorkOrder.getWorkOrderInformation().getProblemDescToDisplay()).show();
				}
				
			});
			
			mAccessNotesRow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.access_notes), 
							mWorkOrder.getWorkOrderInformation().getAccessNotesToDisplay()).show();
				}
				
			});
			
			mTechNotesRow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.technicianNotes), 
							mWorkOrder.getWorkOrderInformation().getTechnicianNotesToDisplay()).show();
				}
				
			});
			
			mPropertyNameRow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.prop_name), 
							mPropertyName.getText().toString()).show();
				}
				
			});
			
			// Tapping the email row hands the address to an email app through goToEmail.
			mCallerEmailRow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					goToEmail();
				}
				
			});
			
			mMaintNotesRow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.maint_notes_long), 
							mWorkOrder.getWorkOrderInformation().getMaintenanceNotes()).show();
				}
				
			});
			
			// The asset label is made clickable only for web service version 5 and up with a
			// non-blank asset; a tap looks up the asset by the displayed code in a background
			// task.
			mAssetLabel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						new getAssetByCodeTask(mAsset.getText().toString()).execute();
					} catch (Exception e) {
						Log.e(LOG_TAG, getResources().getString(R.string.error), e);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
			});
			
			// Rows appear by web service version: major 3 or more shows asset, caller email,
			// maintenance notes and tenant responsible; 3.2 or more adds vendor and template; 4.3
			// or more adds tenant, user defined fields and building. For major 3 with minor 1, for
			// example, the first group shows and the other two stay hidden.
			SecurePreferences securePreferences = new SecurePreferences(getActivity()) ;
			String wsVersion = securePreferences.getString("WebserviceVersion","");
			mWSVersion = new WebserviceVersion(wsVersion);
			if(mWSVersion.getMajor() >= 3) {
				mAssetContainer.setVisibility(View.VISIBLE);
				mCallerEmailRow.setVisibility(View.VISIBLE);
				mMaintNotesRow.setVisibility(View.VISIBLE);
				mTenantResponsibleRow.setVisibility(View.VISIBLE);
			} else {
				mAssetContainer.setVisibility(View.GONE);
				mCallerEmailRow.setVisibility(View.GONE);
				mMaintNotesRow.setVisibility(View.GONE);
				mTenantResponsibleRow.setVisibility(View.GONE);
			}
			if  (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 2)) {
				mVendorRow.setVisibility(View.VISIBLE);
				mTemplateRow.setVisibility(View.VISIBLE);
			} else{
				mVendorRow.setVisibility(View.GONE);
				mTemplateRow.setVisibility(View.GONE);
			}
			if(mWSVersion.getMajor() > 4  || (mWSVersion.getMajor() == 4 && mWSVersion.getMinor() >= 3) ) {
                mTenantRow.setVisibility(View.VISIBLE);
                mUserDefinedFields.setVisibility(View.VISIBLE);
                mBuildingRow.setVisibility(View.VISIBLE);
			} else {
                mTenantRow.setVisibility(View.GONE);
                mUserDefinedFields.setVisibility(View.GONE);
                mBuildingRow.setVisibility(View.GONE);
			}
			// The reason row depends only on the setup flag, not on the version.
			if(mGlobal.WorkOrderSetup().getReasonEnabled()) {
				mReasonRow.setVisibility(View.VISIBLE);
			} else {
                mReasonRow.setVisibility(View.GONE);
			}
			// Read once here; initializeWorkOrderInfo uses them on every later refresh, so setup
			// changes appear only after the fragment is recreated.
			mUserDefinedList = mGlobal.WorkOrderSetup().getUserDefinedList();
			mAssetList = mGlobal.WorkOrderSetup().getAssets();
			
			// On recreation the order id and any pending image path come back; the content Uri is
			// rebuilt with the same FileProvider authority as gotoCamera and gotoImport so it
			// points at the same file.
			if (savedInstanceState != null) {
				mWorkOrderId = savedInstanceState.getLong(SAVED_STATE_WOID, 0);
				final String fileName = savedInstanceState.getString(SAVED_STATE_IMAGE);
				if(fileName != null) {
					mImageFile = new File(fileName);
					mImageUri = FileProvider.getUriForFile(
			                getActivity(),
			                getActivity().getApplicationContext().getPackageName() + ".fileprovider",
			                mImageFile);
				}

		        // Dialogs still open during recreation are restored by the fragment manager, but
		        // the listener objects they were given are not, so each is found by the tag it was
		        // shown with and given its listener again; a tag change in a show call must be
		        // mirrored here.
		        Fragment f = getFragmentManager().findFragmentByTag("work_order_info");
		        if (f != null) {
		        	WorkOrderInfoDialogFragment f1 = (WorkOrderInfoDialogFragment)f;
		        	f1.setSaveDialogFragmentListener(mInfoDialogSaveFragmentListener);
		        }
		        f = getFragmentManager().findFragmentByTag("labor_detail");
		        if (f != null) {
		        	LaborDetailDialogFragment f1 = (LaborDetailDialogFragment)f;
		        	f1.setSaveDialogFragmentListener(mLaborDialogSaveFragmentListener);
		        }
		        f = getFragmentManager().findFragmentByTag("material_detail");
		        if (f != null) {
		        	MaterialDetailDialogFragment f1 = (MaterialDetailDialogFragment)f;
		        	f1.setSaveDialogFragmentListener(mMaterialDialogSaveFragmentListener);
		        }
		        f = getFragmentManager().findFragmentByTag("image");
		        if (f != null) {
		        	ImageGalleryDialogFragment f1 = (ImageGalleryDialogFragment)f;
		        	f1.setSaveDialogFragmentListener(mImageDialogSaveFragmentListener);
		        }
		        f = getFragmentManager().findFragmentByTag("recorder");
		        if (f != null) {
		        	RecorderDialogFragment f1 = (RecorderDialogFragment)f;
		        	f1.setSaveDialogFragmentListener(mRecordDialogSaveFragmentListener);
		        }
		        f = getFragmentManager().findFragmentByTag("task_detail");
		        if (f != null) {
		        	TaskDetailDialogFragment f1 = (TaskDetailDialogFragment)f;
		        	f1.setSaveDialogFragmentListener(mSubTaskDialogSaveFragmentListener);
		        }
			}
			
			// Called for both fresh and restored creation; the bundle tells initializeValues
			// whether an info dialog may already exist.
			initializeValues(savedInstanceState);
		} catch (Exception e) {
		    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}	
	
	/**
	 * The lock is set only for a saved order (id above 0) whose sync state is neither Normal nor
	 * IsEditing. IsEditing leaves the flag clear, but the handlers still require Normal before
	 * they open an editor.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			mWorkOrderLocked = mWorkOrder != null && mWorkOrder.getId() > 0 
					&& mWorkOrder.getSyncController().getSyncState(getActivity()) != SyncController.SyncStateEnum.Normal
					&& mWorkOrder.getSyncController().getSyncState(getActivity()) != SyncController.SyncStateEnum.IsEditing;
		} catch (Exception e) {
		    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        View v = inflater.inflate(R.layout.work_order_main2, null);
        return v;
	}
	
	/**
	 * The id is stored only when positive, so an unsaved order restores as 0; the image path is
	 * stored whenever a capture or import file was prepared.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mWorkOrderId > 0) {
			outState.putLong(SAVED_STATE_WOID, mWorkOrderId);
		}
		if(mImageFile != null) {
	        outState.putString(SAVED_STATE_IMAGE, mImageFile.getAbsolutePath());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Stops the timer before the fragment goes away so onTick and onFinish no longer call
	 * getResources or touch views.
	 */
	@Override
	public void onDestroy() {
	    if (mCountDown != null) {
	        mCountDown.cancel();
	    }
	    
		super.onDestroy();
	}
	
	/**
	 * With no stored order it builds an empty WorkOrder and, only on a fresh start (null bundle),
	 * opens the info dialog, preset from arguments when given; a restored start skips this because
	 * the dialog comes back with the fragment. With an order, every section and count is filled
	 * and the tabs are arranged.
	 */
	private void initializeValues(Bundle bundle) throws Exception {
		mWorkOrder = getWorkOrder();
		if (mWorkOrder == null) {
			mWorkOrder = new WorkOrder();
			if (bundle == null) {
				Bundle b = getArguments();
				if (b != null) {
					String property = b.getString("Property");
					String unit = b.getString("Unit");
					String asset = b.getString("Asset");

					mWorkOrder.getWorkOrderInformation().setPropertyCodeNew(property);
					mWorkOrder.getWorkOrderInformation().setUnitNew(unit);
					mWorkOrder.getWorkOrderInformation().setAssetNew(asset);
				}
				// Shown with the tag "work_order_info", the same tag onActivityCreated uses to
				// find it again.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				WorkOrderInfoDialogFragment f = WorkOrderInfoDialogFragment.newInstance();
				f.setWorkOrder(mWorkOrder);
				f.setSaveDialogFragmentListener(mInfoDialogSaveFragmentListener);
				f.show(transaction,
						"work_order_info"
				);
			}
		} else {
			initializeWorkOrderInfo();
			initializeMaterial(false);
			initializeLabor(false);
			initializePhotoGallery(false);
			initializeVoiceList(false);
			initializeCallList();
			initializeCustomTableList();
			initializeSignature();
			initializeTask();
			// With sub tasks, the task tab appears first and labor becomes a middle tab whose -1
			// pixel side margins overlap its neighbours' borders; without them, labor is the left
			// tab and the task tab is hidden. Checking a tab here fires onCheckedChanged if it
			// changes the selection.
			if (mWorkOrder != null && mWorkOrder.getWorkOrderSubTask().getSubTasks().size() > 0) {
			    android.widget.RadioGroup.LayoutParams params =new android.widget.RadioGroup.LayoutParams(android.widget.RadioGroup.LayoutParams.WRAP_CONTENT, android.widget.RadioGroup.LayoutParams.WRAP_CONTENT);
			    int horizontalMargin = -1;
			    int verticalMargin = 0;
			    params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
			    mLaborBtn.setLayoutParams(params);
			    mLaborBtn.setBackgroundResource(R.drawable.list_header_tab_middle_selector);
				mTaskBtn.setVisibility(View.VISIBLE);
				mTaskBtn.setChecked(true);
			} else {
                android.widget.RadioGroup.LayoutParams params =new android.widget.RadioGroup.LayoutParams(android.widget.RadioGroup.LayoutParams.WRAP_CONTENT, android.widget.RadioGroup.LayoutParams.WRAP_CONTENT);
                int horizontalMargin = 0;
                int verticalMargin = 0;
                params.setMargins(horizontalMargin, verticalMargin, horizontalMargin-1, verticalMargin);
                mLaborBtn.setLayoutParams(params);
                mLaborBtn.setBackgroundResource(R.drawable.list_header_tab_left_selector);
				mTaskBtn.setVisibility(View.GONE);
				mLaborBtn.setChecked(true);
			}
			if(!mGlobal.WorkOrderSetup().getUseMaterials()) {
				mMaterialBtn.setVisibility(View.GONE);
			}
			if (mWorkOrder != null && mWorkOrder.getWorkOrderSubTask().getSubTasks().size() > 0) {
				mTaskBtn.setChecked(true);
			} else {
				mLaborBtn.setChecked(true);
			}
			// The add button is hidden when the order has sub tasks or is not fully editable; the
			// edit button is hidden only when the editable type is None.
			if (mWorkOrder != null) {
                if(mWorkOrder.getWorkOrderSubTask().getSubTasks().size() > 0) {
                    mAddNewBtn.setVisibility(View.INVISIBLE);
                } else {
                    if(mWorkOrder.getEditableType() != Common.EditableTypeEnum.Full) {
                        mAddNewBtn.setVisibility(View.INVISIBLE);
                    } else {
                        mAddNewBtn.setVisibility(View.VISIBLE);
                    }
                }
				if(mWorkOrder.getEditableType() == Common.EditableTypeEnum.None) {
					mEditWorkOrderInfo.setVisibility(View.GONE);
				} else {
					mEditWorkOrderInfo.setVisibility(View.VISIBLE);
				}
			}
			// Needed because setChecked on a tab that is already checked fires no change event, so
			// the detail list would otherwise keep the previous order's data.
			updateListView();
		}
	}
	
	/**
	 * Negative codes use the new-order header with the sign removed, so -12 shows as 12; other
	 * codes use the normal header, both formatted with Locale.US.
	 */
	private void initializeWorkOrderInfo() throws Exception {
		if (mWorkOrder.getWorkOrderCode() < 0) {
			mWorkOrderHeader.setText(
					String.format(
							Locale.US,
							getResources().getString(R.string.new_wo_hdr),
							Math.abs(mWorkOrder.getWorkOrderCode())
					)
			);
		} else {
			mWorkOrderHeader.setText(
					String.format(
							Locale.US,
							getResources().getString(R.string.wo_hdr),
							mWorkOrder.getWorkOrderCode()
					)
			);
		}
        // The countdown is optional per setup; when off, the whole countdown row is hidden.
        if(mGlobal.WorkOrderSetup().getShowTimeUntilDueDate()) {
            startDueDateCountDown();
        } else {
            mDueDateCountDownContainer.setVisibility(View.GONE);
        }
		mCallDate.setText(
				Common.FormatLocaleDateTime(
						Common.LocaleDateFormat(getActivity()),
						Common.LocaleTimeFormat(getActivity()),
						mWorkOrder.getCallDate()
				)
		);

		mProperty.setText(mWorkOrder.getWorkOrderInformation().getPropertyCodeToDisplay());
		// The property name comes from setup, looked up by code; a blank name makes the row inert
		// and clears the underline by masking out UNDERLINE_TEXT_FLAG, while a non-blank one sets
		// the flag and makes the row tappable.
		String sharedPropName = ((Global)getActivity().getApplication()).WorkOrderSetup().getPropertyName(mWorkOrder.getWorkOrderInformation().getPropertyCodeToDisplay());
		if(sharedPropName.trim().equals("")) {
			mPropertyNameRow.setClickable(false);
			mPropertyNameLabel.setPaintFlags(mPropertyNameLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		} else {
			mPropertyNameRow.setClickable(true);
			mPropertyNameLabel.setPaintFlags(mPropertyNameLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		mPropertyName.setText(sharedPropName);
        // The building row is hidden when empty, which overrides the version-based visibility set
        // in onActivityCreated.
        if(!Common.isEmpty(mWorkOrder.getWorkOrderInformation().getBuildingToDisplay())) {
            mBuilding.setText(mWorkOrder.getWorkOrderInformation().getBuildingToDisplay());
            mBuildingRow.setVisibility(View.VISIBLE);
        } else {
            mBuildingRow.setVisibility(View.GONE);
        }
		mUnit.setText(mWorkOrder.getWorkOrderInformation().getUnitToDisplay());
		// Without a unit the add-from-unit button hides and the label is plain text; with a unit
		// on version 3 or more the label becomes an underlined link to unit history, which needs
		// an internet connection.
		if (mWorkOrder.getWorkOrderInformation().getUnitToDisplay().trim().equals("")) {
			mAddNewFromUnitBtn.setVisibility(View.INVISIBLE);
			mUnitLabel.setClickable(false);
			mUnitLabel.setText(getResources().getString(R.string.unit_sort));
			mUnitLabel.setTextColor(getResources().getColor(R.color.infoLabel));
			mUnitLabel.setPaintFlags(mUnitLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			mUnitLabel.setOnClickListener(null);
		} else {
			mAddNewFromUnitBtn.setVisibility(View.VISIBLE);
			if(mWSVersion.getMajor() >= 3) {
				mUnitLabel.setText(getResources().getString(R.string.unit_sort));
				mUnitLabel.setClickable(true);
				mUnitLabel.setTextColor(getResources().getColor(R.color.blue_start));
				mUnitLabel.setPaintFlags(mUnitLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				mUnitLabel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(((Global)getActivity().getApplication()).isConnectedToInternet()){
							Intent intent = new Intent(getActivity(), UnitHistoryActivity.class);
							intent.putExtra("property", mWorkOrder.getWorkOrderInformation().getPropertyCodeToDisplay());
							intent.putExtra("unit", mWorkOrder.getWorkOrderInformation().getUnitToDisplay());
							startActivity(intent);
						} else {
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
									getResources().getString(R.string.no_connection)).show();
						}
					}
				});
			} else {
				mUnitLabel.setClickable(false);
				mUnitLabel.setText(getResources().getString(R.string.unit_sort));
				mUnitLabel.setTextColor(getResources().getColor(R.color.infoLabel));
				mUnitLabel.setPaintFlags(mUnitLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				mUnitLabel.setOnClickListener(null);
			}
		}
        // Sets clickability only; the asset text and the add-from-asset button below are set
        // regardless of version.
        if  ((mWSVersion.getMajor() > 5 || (mWSVersion.getMajor() == 5 && mWSVersion.getMinor() >= 0)) &&
                !Common.isEmpty(mWorkOrder.getWorkOrderInformation().getAssetToDisplay())) {
			mAssetLabel.setClickable(true);
		} else{
            mAssetLabel.setClickable(false);
		}
		mAsset.setText(mWorkOrder.getWorkOrderInformation().getAssetToDisplay());
		if (mWorkOrder.getWorkOrderInformation().getAssetToDisplay().trim().equals("")) {
			mAddNewFromAssetBtn.setVisibility(View.INVISIBLE);
		} else {
			mAddNewFromAssetBtn.setVisibility(View.VISIBLE);
		}
		// The first asset with a matching code wins; the comparison is against midnight today, so
		// an expiration stamp at or after today's 00:00 shows the icon even if that moment has
		// already passed, and anything earlier hides it.
		AssetLookup tempAsset = null;
		for (AssetLookup a : mAssetList) {
			if (a.getCode().equals(mWorkOrder.getWorkOrderInformation().getAssetToDisplay())) {
				tempAsset = a;
				break;
			}
		}
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);
		if (tempAsset != null) {
			if (tempAsset.getWarrantyExpirationDate() >= todayCal.getTime().getTime()) {
				mWarranty.setVisibility(View.VISIBLE);
			} else {
				mWarranty.setVisibility(View.GONE);
			}
		} else {
			mWarranty.setVisibility(View.GONE);
		}
		mOccupantName.setText(mWorkOrder.getWorkOrderInformation().getOccupantNameToDisplay());
        // The occupant row shows only when there is a name.
        if(!Common.isEmpty(mWorkOrder.getWorkOrderInformation().getOccupantNameToDisplay())) {
			mOccupantRow.setVisibility(View.VISIBLE);
		} else {
            mOccupantRow.setVisibility(View.GONE);
		}
		mTenant.setText(mWorkOrder.getWorkOrderInformation().getTenantToDisplay());
		mVendor.setText(mWorkOrder.getWorkOrderInformation().getVendorToDisplay());
		mTemplate.setText(mWorkOrder.getWorkOrderInformation().getTemplateToDisplay());
		// Without a unit the address string omits the name part and the add-from-unit button is
		// hidden again; the map icon only reacts when the chosen string is not blank.
		String addressStr;
		if (mWorkOrder.getWorkOrderInformation().getUnitToDisplay().trim().equals("")) {
			addressStr = mWorkOrder.getWorkOrderInformation().getAddress().getAddressStringWithoutName();
			mAddNewFromUnitBtn.setVisibility(View.INVISIBLE);
		} else {
			addressStr = mWorkOrder.getWorkOrderInformation().getAddress().getAddressString();
			mAddNewFromUnitBtn.setVisibility(View.VISIBLE);
		}
		if (addressStr.trim().equals("")) {
			mMapIcon.setOnClickListener(null);
		} else {
			final String addressToPass = addressStr;
			// Needs Play Services; the map fragment replaces the main container and the list
			// fragment's selection is cleared so no order looks selected.
			mMapIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Common.checkPlayServices(getActivity())) {
						EmployeeMapFragment f = EmployeeMapFragment.newInstance(addressToPass);

						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.fragment_main, f, "employee_map");
						transaction.commit();

						WorkOrderListFragment frag = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
						if (frag != null) {
							frag.setSelectedWorkOrderId(0);
						}
					}
				}
			});
		}
		mAddressName.setText(
				mWorkOrder.getWorkOrderInformation().getAddress().getAddress1()
		);
		mAddressInfo.setText(
				mWorkOrder.getWorkOrderInformation().getAddress().getAddressStringWithoutName()
		);
		mPriority.setText(mWorkOrder.getWorkOrderInformation().getPriorityToDisplay());
		mCategory.setText(mWorkOrder.getWorkOrderInformation().getCategoryToDisplay());
		mSubCategory.setText(mWorkOrder.getWorkOrderInformation().getSubCategoryToDisplay());
		mCallerName.setText(mWorkOrder.getWorkOrderInformation().getContactToDisplay());
		// Below API 21 the one-argument formatter is used; from 21 on the number is formatted for
		// the country of the default locale.
		if (Build.VERSION.SDK_INT < 21) {
			mCallerPhone.setText(PhoneNumberUtils.formatNumber(mWorkOrder.getWorkOrderInformation().getContactInfoToDisplay()));
		} else {
			mCallerPhone.setText(
					PhoneNumberUtils.formatNumber(
							mWorkOrder.getWorkOrderInformation().getContactInfoToDisplay(), 
							Locale.getDefault().getCountry()
							)
					);
		}
		mCallerEmail.setText(mWorkOrder.getWorkOrderInformation().getContactEmailToDisplay());
		mBriefDesc.setText(mWorkOrder.getWorkOrderInformation().getBriefDescToDisplay());
		mProblemDesc.setText(mWorkOrder.getWorkOrderInformation().getProblemDescToDisplay());
		mTenantResponsible.setText(mWorkOrder.getWorkOrderInformation().getTenantResponsibleToDisplay());
		mTechNotes.setText(mWorkOrder.getWorkOrderInformation().getTechnicianNotesToDisplay());
		mMaintNotes.setText(mWorkOrder.getWorkOrderInformation().getMaintenanceNotes());
		// Only a case-insensitive "yes" shows the yes string; any other value, including blank,
		// shows no.
		if (mWorkOrder.getWorkOrderInformation().getOKToEnterToDisplay().equalsIgnoreCase("yes")) {
			mOKToEnter.setText(getResources().getString(R.string.yes));
		} else {
			mOKToEnter.setText(getResources().getString(R.string.no));
		}
		mAccessNotes.setText(mWorkOrder.getWorkOrderInformation().getAccessNotesToDisplay());
		// The next blocks make each long-text row tappable, with an underlined label, only when it
		// has text; for the caller email the underline goes on the value instead of the label.
		if (mWorkOrder.getWorkOrderInformation().getAccessNotesToDisplay().trim().equals("")) {
			mAccessNotesRow.setClickable(false);
			mAccessNotesLabel.setPaintFlags(mAccessNotesLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		} else {
			mAccessNotesRow.setClickable(true);
			mAccessNotesLabel.setPaintFlags(mAccessNotesLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		if (mWorkOrder.getWorkOrderInformation().getProblemDescToDisplay().trim().equals("")) {
			mProblemDescRow.setClickable(false);
			mProblemDescLabel.setPaintFlags(mProblemDescLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		} else {
			mProblemDescRow.setClickable(true);
			mProblemDescLabel.setPaintFlags(mProblemDescLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		if (mWorkOrder.getWorkOrderInformation().getTechnicianNotesToDisplay().trim().equals("")) {
			mTechNotesRow.setClickable(false);
			mTechNotesLabel.setPaintFlags(mTechNotesLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		} else {
			mTechNotesRow.setClickable(true);
			mTechNotesLabel.setPaintFlags(mTechNotesLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		if (mWorkOrder.getWorkOrderInformation().getMaintenanceNotes().trim().equals("")) {
			mMaintNotesRow.setClickable(false);
			mMaintNotesLabel.setPaintFlags(mMaintNotesLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		} else {
			mMaintNotesRow.setClickable(true);
			mMaintNotesLabel.setPaintFlags(mMaintNotesLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		if (mWorkOrder.getWorkOrderInformation().getContactEmailToDisplay().trim().equals("")) {
			mCallerEmailRow.setClickable(false);
			mCallerEmail.setPaintFlags(mCallerEmail.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		} else {
			mCallerEmailRow.setClickable(true);
			mCallerEmail.setPaintFlags(mCallerEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		mStatus.setText(mWorkOrder.getWorkOrderInformation().getStatusToDisplay());
		mReason.setText(mWorkOrder.getWorkOrderInformation().getReasonToDisplay());
		// Rows for visible fields get their setup label and the order's value at the same index;
		// with no setup list the whole section is hidden.
		if(mUserDefinedList != null){
            for (int index = 0; index < mUserDefinedList.size(); index++) {
                if(mUserDefinedList.get(index).getIsVisible()){
                    mUserDefinedRows.get(index).setVisibility(View.VISIBLE);

                    mUserDefinedLabels.get(index).setText(mUserDefinedList.get(index).getLabel());
                    mUserDefinedValues.get(index).setText(
                            mWorkOrder.getWorkOrderInformation().getUserDefinedToDisplay(index));
                }else{
                    mUserDefinedRows.get(index).setVisibility(View.GONE);
                }
            }
		} else{
            mUserDefinedFields.setVisibility(View.GONE);
		}

		// Colours are reset before checkWorkOrderError so labels marked for a previous order lose
		// their error colour unless a message still names them.
		resetLabelTextColors();

		checkWorkOrderError();
	}

	/**
	 * Counts items whose deleted flag is not "yes" in any letter case; the count fills the
	 * material tab's text resource.
	 */
	private void initializeMaterial(boolean showToast) {
		int materialCount = 0;
		for (Item item : mWorkOrder.getWorkOrderMaterial().getItems()) {
			if (item.getIsDeleted().equalsIgnoreCase("yes")) {
				continue;
			} else {
				materialCount++;
			}
		}
		mMaterialBtn.setText(getResources().getString(R.string.material_count, materialCount));
	}
	
	/**
	 * The same counting as for material, but over time logs, for the labor tab text.
	 */
	private void initializeLabor(boolean showToast) {
		int laborCount = 0;
		for (TimeLog log : mWorkOrder.getWorkOrderLabor().getTimeLogs()) {
			if (log.getIsDeleted().equalsIgnoreCase("yes")) {
				continue;
			} else {
				laborCount++;	
			}
		}
		mLaborBtn.setText(getResources().getString(R.string.labor_count, laborCount));
	}
	
	/**
	 * The photo count is the size of the image attachment list, with no deleted filter.
	 */
	private void initializePhotoGallery(boolean showToast) {
		int imageCount = mWorkOrder.getImageAttachments().size();
		mPhotoBtn.setText(getResources().getString(R.string.photo_count, imageCount));
	}
	
	/**
	 * The image pipeline's steps meet here: a camera or import result leads to the annotation
	 * activity on mImageFile, the annotation result starts the save task, and a signature result
	 * marks the order queued. Streams opened for the import copy are closed in finally whatever
	 * happens.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			switch (requestCode) {
				// The camera already wrote to mImageUri, so only the file path is passed on.
				case CAMERA_CODE: {
					if (resultCode == Activity.RESULT_OK) {
						Intent annotationIntent = new Intent(getActivity(), ImageAnnotationActivity.class);
						annotationIntent.putExtra("imagePath", mImageFile.getPath());
						startActivityForResult(annotationIntent, ANNOTATION_REQUEST_FROM_CAMERA);
					}
					break;
				}
	
				case IMPORT_CODE: {
					// A cancelled picker may return no intent; the method returns before touching
					// the streams.
					if (imageReturnedIntent == null) {
						return;
					}
					if (resultCode == Activity.RESULT_OK) {
						// Copies the picked content into mImageFile in 1 KB chunks so the
						// annotation activity and the save task work on a local file, just as for
						// a camera shot.
						outputStream = new FileOutputStream(mImageFile.getPath());
	
						inputStream = getActivity().getContentResolver().openInputStream(imageReturnedIntent.getData());
	
						int read = 0;
						byte[] bytes = new byte[1024];
	
						while ((read = inputStream.read(bytes)) != -1) {
							outputStream.write(bytes, 0, read);
						}
						outputStream.flush();
	
						Intent annotationIntent = new Intent(getActivity(), ImageAnnotationActivity.class);
						annotationIntent.putExtra("imagePath", mImageFile.getPath());
						startActivityForResult(annotationIntent, ANNOTATION_REQUEST_FROM_IMPORT_CODE);
					}
					break;
				}

                // Both annotation results go to one task; the request code is passed in so only
                // camera images get the location and time stamp.
                case ANNOTATION_REQUEST_FROM_CAMERA:
                case ANNOTATION_REQUEST_FROM_IMPORT_CODE: {
                    if (resultCode == Activity.RESULT_OK) {
                        new GetLocationAndSaveImageAsyncTask(requestCode, imageReturnedIntent).execute();
                    }
                    break;
                }

				case SIGNATURE_CODE: {
					// Checked before RESULT_OK so a blank signer name produces an alert and
					// nothing is written.
					if (resultCode == ACTIVITY_RESULT_ERROR) {
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(
								R.string.error), "Signer's name cannot be blank!").show();
						return;
					}
					if (resultCode == Activity.RESULT_OK) {
						// A confirmed signature marks the order Queued and writes it; the list
						// fragment, if present, and the checked tab then refresh.
						mWorkOrder.setSyncStatus("Queued");
						mWorkOrder.write(getActivity());
						
						WorkOrderListFragment f = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
						if (f != null) {
							f.updateWorkOrderList();
						}
						
						updateListView();
					}
					break;
				}
			}
		} catch (Exception e) {
		    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignore) { }
			}
			
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ignore) { }
			}
		}
	}

	/**
	 * Counts every voice attachment for the voice tab text.
	 */
	private void initializeVoiceList(boolean showToast) {
		int voiceCount = mWorkOrder.getVoiceAttachments().size();
		mVoiceBtn.setText(getResources().getString(R.string.voice_count, voiceCount));
	}
	
	/**
	 * The call tab exists only when the order has calls.
	 */
	private void initializeCallList() {
        int callCount = mWorkOrder.getCalls().size();
        if (callCount > 0) {
            mCallBtn.setText(getResources().getString(R.string.call_count, callCount));
            mCallBtn.setVisibility(View.VISIBLE);
        } else {
            mCallBtn.setVisibility(View.GONE);
        }
	}
    
	/**
	 * Custom tables appear only for orders with a positive code, when the setup enables one-to-one
	 * tables and the table list is not empty.
	 */
	private void initializeCustomTableList() throws Exception {
		if (mWorkOrder.getWorkOrderCode() > 0) {
			if(mGlobal.WorkOrderSetup().getShow1To1Tables() && mGlobal.WorkOrderSetup().getCustomTableList() != null &&
					!mGlobal.WorkOrderSetup().getCustomTableList().isEmpty()){
				mCustomTableBtn.setText(getResources().getString(R.string.custom_tables));
				mCustomTableBtn.setVisibility(View.VISIBLE);
			}else{
				mCustomTableBtn.setVisibility(View.GONE);
			}
		} else {
			mCustomTableBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the order's signature row by wo_id; the sign button is disabled when that signature
	 * is already synced and enabled otherwise, including when there is none. The cursor is always
	 * closed.
	 */
	private void initializeSignature() throws Exception {
		// Built with Locale.US so the id prints with ASCII digits in the selection clause.
		String where = String.format(
				Locale.US,
				"%s = %d",
				"wo_id",
				mWorkOrder.getId()
		);
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(
					ManagerUris.CONTENT_SIGNATURE_URI,
					WorkOrderSignature.Projection,
					where,
					null,
					null
			);
			if (cursor != null && cursor.moveToFirst()) { 
				WorkOrderSignature a = new WorkOrderSignature(cursor);
				if (a.getIsSyncedToVoyager()) {
					mSignBtn.setClickable(false);
					mSignBtn.setEnabled(false);
				} else {
					mSignBtn.setClickable(true);
					mSignBtn.setEnabled(true);	
				}
			} else {
				mSignBtn.setClickable(true);
				mSignBtn.setEnabled(true);
			}
			mSignatureBtn.setText(getResources().getString(R.string.signature_btn));
		
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * The task count includes every sub task.
	 */
	private void initializeTask() throws Exception {
	    int taskCount = mWorkOrder.getWorkOrderSubTask().getSubTasks().size();
	    mTaskBtn.setText(getResources().getString(R.string.task_count, taskCount));
	}
	
	/**
	 * Every tab text returns to the normal colour, the chosen one turns white, and its case sets
	 * the column titles, add button icon and visibility, and which of list, gallery or signature
	 * panel shows; updateListView then fills it.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mTaskBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		mLaborBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		mMaterialBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		mPhotoBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		mVoiceBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		mCallBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		mCustomTableBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		mSignatureBtn.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		switch (checkedId) {
			// Sub tasks are only edited, not added, from here, since the add button's click switch
			// has no task case, so the button is invisible.
			case R.id.taskBtn: {
				mMainHeader.setVisibility(View.VISIBLE);
				mSigHeader.setVisibility(View.GONE);
				mEmpOrQuantity.setText(getResources().getString(R.string.sub_task));
				mScheduledOrTypeDesc.setText(getResources().getString(R.string.status_sort));
				mActualOrLocation.setText(getResources().getString(R.string.briefDesc));
				mAddNewBtn.setVisibility(View.INVISIBLE);
				mTaskBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mDetailsList.setVisibility(View.VISIBLE);
				mPhotoGallery.setVisibility(View.GONE);
				mSignatureContainer.setVisibility(View.GONE);
				break;
			}
			// Labor and material show the add button only for fully editable orders; a null order
			// leaves it visible.
			case R.id.laborBtn: {
				mMainHeader.setVisibility(View.VISIBLE);
				mSigHeader.setVisibility(View.GONE);
				mEmpOrQuantity.setText(getResources().getString(R.string.employeeLabel));
				mScheduledOrTypeDesc.setText(getResources().getString(R.string.scheduled));
				mActualOrLocation.setText(getResources().getString(R.string.actual));
				mAddNewBtn.setVisibility(View.VISIBLE);
				mAddNewBtn.setBackgroundResource(R.drawable.add_new_icon);
                if(mWorkOrder != null && mWorkOrder.getEditableType() != Common.EditableTypeEnum.Full) {
                	mAddNewBtn.setVisibility(View.INVISIBLE);
                }
				mLaborBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mDetailsList.setVisibility(View.VISIBLE);
				mPhotoGallery.setVisibility(View.GONE);
				mSignatureContainer.setVisibility(View.GONE);
				break;
			}
			case R.id.materialBtn: {
				mMainHeader.setVisibility(View.VISIBLE);
				mSigHeader.setVisibility(View.GONE);
				mEmpOrQuantity.setText(getResources().getString(R.string.quantity_no_col));
				mScheduledOrTypeDesc.setText(getResources().getString(R.string.item_type_no_col));
				mActualOrLocation.setText(getResources().getString(R.string.inventory_location_no_col));
				mAddNewBtn.setVisibility(View.VISIBLE);
				mAddNewBtn.setBackgroundResource(R.drawable.add_new_icon);
                if(mWorkOrder != null && mWorkOrder.getEditableType() != Common.EditableTypeEnum.Full) {
                	mAddNewBtn.setVisibility(View.INVISIBLE);
                }
				mMaterialBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mDetailsList.setVisibility(View.VISIBLE);
				mPhotoGallery.setVisibility(View.GONE);
				mSignatureContainer.setVisibility(View.GONE);
				break;
			}
			// The photo tab shows the gallery and keeps the add button visible with the photos
			// icon regardless of the editable type.
			case R.id.photoBtn: {
				mMainHeader.setVisibility(View.VISIBLE);
				mSigHeader.setVisibility(View.GONE);
				mEmpOrQuantity.setText("");
				mScheduledOrTypeDesc.setText("");
				mActualOrLocation.setText("");
				mAddNewBtn.setVisibility(View.VISIBLE);
				mAddNewBtn.setBackgroundResource(R.drawable.photos_icon);
				mPhotoBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mDetailsList.setVisibility(View.GONE);
				mPhotoGallery.setVisibility(View.VISIBLE);
				mSignatureContainer.setVisibility(View.GONE);
				break;
			}
			// Voice uses the list with empty column titles; the add button opens the recorder.
			case R.id.voiceBtn: {
				mMainHeader.setVisibility(View.VISIBLE);
				mSigHeader.setVisibility(View.GONE);
				mVoiceBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mEmpOrQuantity.setText("");
				mScheduledOrTypeDesc.setText("");
				mActualOrLocation.setText("");
				mAddNewBtn.setVisibility(View.VISIBLE);
				mAddNewBtn.setBackgroundResource(R.drawable.add_new_icon);
				mDetailsList.setVisibility(View.VISIBLE);
				mPhotoGallery.setVisibility(View.GONE);
				mSignatureContainer.setVisibility(View.GONE);
				break;
			}
			// Calls are read-only here, so there is no add button.
			case R.id.callBtn: {
				mMainHeader.setVisibility(View.VISIBLE);
				mSigHeader.setVisibility(View.GONE);
				mCallBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mEmpOrQuantity.setText("");
				mScheduledOrTypeDesc.setText("");
				mActualOrLocation.setText("");
				mAddNewBtn.setVisibility(View.INVISIBLE);
				mDetailsList.setVisibility(View.VISIBLE);
				mPhotoGallery.setVisibility(View.GONE);
				mSignatureContainer.setVisibility(View.GONE);
				break;
			}
			// The custom table tab hides the column header row.
			case R.id.customTableBtn: {
				mMainHeader.setVisibility(View.GONE);
				mSigHeader.setVisibility(View.GONE);
				mCustomTableBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mEmpOrQuantity.setText("");
				mScheduledOrTypeDesc.setText("");
				mActualOrLocation.setText("");
				mAddNewBtn.setVisibility(View.INVISIBLE);
				mDetailsList.setVisibility(View.VISIBLE);
				mPhotoGallery.setVisibility(View.GONE);
				mSignatureContainer.setVisibility(View.GONE);
				break;
			}
			// The signature tab shows the signature panel; the add button takes the signature icon
			// but its click switch has no signature case, so signing goes through mSignBtn.
			case R.id.signatureBtn: {
				mMainHeader.setVisibility(View.GONE);
				mSigHeader.setVisibility(View.VISIBLE);
				mSignatureBtn.setTextColor(mContext.getResources().getColor(R.color.white));
				mEmpOrQuantity.setText("");
				mScheduledOrTypeDesc.setText("");
				mActualOrLocation.setText("");
				mAddNewBtn.setVisibility(View.VISIBLE);
				mAddNewBtn.setBackgroundResource(R.drawable.signature_icon);
				mDetailsList.setVisibility(View.GONE);
				mPhotoGallery.setVisibility(View.GONE);
				mSignatureContainer.setVisibility(View.VISIBLE);
				break;
			}
		}
		updateListView();
	}
	
	/**
	 * Rebuilds the checked tab's adapter and click handler from mWorkOrder. Most cases return at
	 * once; custom table and signature break out of the switch so that the signature section after
	 * it is refreshed too.
	 */
	private void updateListView() {
		switch (mRadioGroup.getCheckedRadioButtonId()) {
			case R.id.laborBtn: {
				if (mWorkOrder != null) {
					// Deleted logs are left out; a null deleted flag counts as not deleted.
					ArrayList<TimeLog> timeLogList = new ArrayList<TimeLog>();
					for (TimeLog t : mWorkOrder.getWorkOrderLabor().getTimeLogs()) {
						String isDeleted = t.getIsDeleted();
						if (isDeleted != null && isDeleted.equalsIgnoreCase("yes")) {
							continue;
						} else {
							timeLogList.add(t);
						}
					}

					final WorkOrderTimeLogListAdapter tlAdapter = new WorkOrderTimeLogListAdapter(
							mContext,
							timeLogList
					);
					// Uses the actual start, or the scheduled start when actual is blank; the
					// parts split on "/" are reordered with the first decremented, so 7/9/x
					// becomes 9/6/x. A day view opens only when none is attached under "day_view",
					// and it receives the list fragment's selected order id.
					tlAdapter.setOnButtonClickListener(new OnTimeLogItemButtonClickListener() {
						@Override
						public void onButtonClicked(TimeLog timeLog) {
							String date = timeLog.getActualStartDateToDisplay();
							if (date.equals("")) {
								date = timeLog.getScheduledStartDateToDisplay();
							}
							String[] startArray = date.split("/");
							String dateString = String.format(Locale.US,"%s/%d/%s", startArray[1], Integer.parseInt(startArray[0])-1, startArray[2]);
							FragmentManager fm = getFragmentManager();
							DayViewFragment viewFr = (DayViewFragment)fm.findFragmentByTag("day_view");
					        if (viewFr == null) {
					        	viewFr = DayViewFragment.newInstance(dateString, false);
					        	FragmentTransaction fragmentTransaction = fm.beginTransaction();
								fragmentTransaction.replace(
										R.id.fragment_main, 
										viewFr, 
										"day_view"
								);
								WorkOrderListFragment workListFrag = (WorkOrderListFragment) 
										fm.findFragmentByTag("work_order_list");
								if (workListFrag != null) {
									viewFr.setWorkOrderId(workListFrag.getSelectedWorkOrderId());
								}

								fragmentTransaction.commit();
					        }
						}
					});
					mDetailsList.setAdapter(tlAdapter);
					// Opens the labor editor for the tapped log only when unlocked, in Normal sync
					// state and fully editable; the position indexes the filtered list held by the
					// adapter.
					mDetailsList.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								if (mWorkOrderLocked) {
									return;
								}
								if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
									if (mWorkOrder == null || mWorkOrder.getEditableType() == Common.EditableTypeEnum.Full) {
										FragmentTransaction transaction = getFragmentManager().beginTransaction();
										LaborDetailDialogFragment f = LaborDetailDialogFragment.newInstance(tlAdapter.getItem(position).getWODetailId());
										f.setWorkOrder(mWorkOrder);
										f.setSaveDialogFragmentListener(mLaborDialogSaveFragmentListener);
										f.show(transaction,
												"labor_detail"
										);
									}
								}
							} catch (Exception e) {
							    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
								Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
							}
						}
						
					});
					tlAdapter.invalidateList();
				}
				return;
			}
			case R.id.materialBtn: {
				if (mWorkOrder != null) {
					// The same filtering and editor rules as labor, using
					// MaterialDetailDialogFragment and the item's detail id.
					ArrayList<Item> itemList = new ArrayList<Item>();
					for (Item i : mWorkOrder.getWorkOrderMaterial().getItems()) {
						String isDeleted = i.getIsDeleted();
						if (isDeleted != null && isDeleted.equalsIgnoreCase("yes")) {
							continue;
						} else {
							itemList.add(i);
						}
					}
					final WorkOrderMaterialListAdapter mAdapter = new WorkOrderMaterialListAdapter(
							mContext, 
							itemList
					);
					mDetailsList.setAdapter(mAdapter);
					mDetailsList.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								if (mWorkOrderLocked) {
									return;
								}
								if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
									if (mWorkOrder == null || mWorkOrder.getEditableType() == Common.EditableTypeEnum.Full) {
										FragmentTransaction transaction = getFragmentManager().beginTransaction();
										MaterialDetailDialogFragment f = MaterialDetailDialogFragment.newInstance(mAdapter.getItem(position).getWODetailId());
										f.setWorkOrder(mWorkOrder);
										f.setSaveDialogFragmentListener(mMaterialDialogSaveFragmentListener);
										f.show(transaction,
												"material_detail"
										);
									}
								}
							} catch (Exception e) {
							    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
								Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
							}
						}
					});
					mAdapter.invalidateList();
				}
				return;
			}
			// The voice adapter takes the whole order; delete and download honour the lock and
			// Normal state, play opens MediaDialog with the attachment id, and a row tap only
			// marks that attachment selected.
			case R.id.voiceBtn: {
				final WorkOrderVoiceAdapter vAdapter = new WorkOrderVoiceAdapter(
						mContext, 
						mWorkOrder
				);
				vAdapter.setButtonListener(new OnVoiceItemButtonListener() {

					@Override
					public void onDeleteClicked(WorkOrderAttachment attachment) {
						try {
							if(mWorkOrderLocked) {
								return;
							}
							if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
								// The attachment leaves the in-memory list before its record is
								// deleted, then the count and adapter are refreshed.
								mWorkOrder.getVoiceAttachments().remove(attachment);
								attachment.delete(getActivity());
								initializeVoiceList(true);
								vAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
						}
					}

					@Override
					public void onPlayClicked(WorkOrderAttachment attachment) {
						try {
							Intent intent = new Intent(getActivity(), MediaDialog.class);
							intent.putExtra("attachmentID", attachment.getId());
				            startActivity(intent);
						} catch (Exception e) {
						    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
						}
					}

					@Override
					public void onDownloadClicked(WorkOrderAttachment attachment) {
						try {
							if(mWorkOrderLocked) {
								return;
							}
							if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
								new DownloadTask(attachment).execute();
							}
						} catch (Exception e) {
							Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
				});
				mDetailsList.setAdapter(vAdapter);
				mDetailsList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							vAdapter.setSelectedAttachment(vAdapter.getItem(position));
							vAdapter.invalidateList();
						} catch (Exception e) {
						    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
				});
				return;
			}
			// The flag stops a second gallery task from starting while one is still running; the
			// task sets the adapter when done.
			case R.id.photoBtn: {
				if (!mPhotosInitializing) {
					new InitializeImageGalleryAsyncTask().execute();
				}
				return;
			}
			// A tapped call plays from cached call data when present; otherwise DownloadCallTask
			// fetches and stores it first, then opens MediaDialog.
			case R.id.callBtn: {
                final WorkOrderCallAdapter cAdapter = new WorkOrderCallAdapter(mContext, mWorkOrder);
                mDetailsList.setAdapter(cAdapter);
                mDetailsList.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                        	CallCenterCall call = cAdapter.getItem(position);
                        	byte[] callData = call.getCallData(getActivity());
                        	if (callData == null || callData.length == 0) {
                            	DownloadCallTask task = new DownloadCallTask(call);
                            	task.execute();
                        	} else {
                                Intent intent = new Intent(getActivity(), MediaDialog.class);
                                intent.putExtra("callLogId", call.getCallLogId());
                                startActivity(intent);
                        	}
                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                        }
                    }
                });
                return;
            }
			// The custom table dialog needs a connection; it gets the table name, caption and
			// read/write access from the tapped row.
			case R.id.customTableBtn: {
				try{

				final CustomTableAdapter ctAdapter = new CustomTableAdapter(mContext, mGlobal);
        		mDetailsList.setAdapter(ctAdapter);
        		mDetailsList.setOnItemClickListener(new OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3){
						if(mGlobal.isConnectedToInternet()){
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							CustomTable customTable = (CustomTable) ctAdapter.getItem(position);
							CustomTableDialogFragment f = CustomTableDialogFragment.newInstance(customTable.getTableName(), customTable.getTableCaption(), customTable.getReadWriteAccess());
							f.setWorkOrder(mWorkOrder);
							f.show(transaction, "CustomTableDialogFragment");
						} else {
                            Common.getSimpleAlertDialog(getActivity(),
                            		getResources().getString(R.string.no_connection),
                                        "").show();
						}

					}
        			
        		});
				} catch (Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
				}
				
				// Continues to the signature refresh below
				break;
			}
			case R.id.signatureBtn: {
				break;
			}
			// Sub task rows open TaskDetailDialogFragment by the sub task's work order code, under
			// the same lock and sync checks as the other editors.
			case R.id.taskBtn: {
				if (mWorkOrder != null) {
					try {
						final WorkOrderTaskListAdapter tAdapter = new WorkOrderTaskListAdapter(
								mContext, 
								mWorkOrder.getWorkOrderSubTask().getSubTasks()
						);
						mDetailsList.setAdapter(tAdapter);
						mDetailsList.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								try {
									if(mWorkOrderLocked) {
										return;
									}
									if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
										FragmentTransaction transaction = getFragmentManager().beginTransaction();
										TaskDetailDialogFragment f = TaskDetailDialogFragment.newInstance(tAdapter.getItem(position).getWorkOrderCode());
										f.setWorkOrder(mWorkOrder);
										f.setSaveDialogFragmentListener(mSubTaskDialogSaveFragmentListener);
										f.show(transaction,
												"task_detail"
										);
									}
								} catch (Exception e) {
								    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
									Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
								}
							}
							
						});
						tAdapter.notifyDataSetChanged();
					} catch (Exception e) {
		                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
				return;
			}
			default:
				return;
		}
		
        // Reached only from the custom table and signature cases. The sign button is shown first,
        // then hidden if the signature is synced; a local signature is drawn at once, otherwise
        // one download starts unless one is already running, and tapping the image reopens
        // SignatureActivity read-only.
        String where = String.format(
        		Locale.US, 
        		"%s = %d", 
        		"wo_id",
        		mWorkOrder.getId()
        );
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(
            		ManagerUris.CONTENT_SIGNATURE_URI, 
            		WorkOrderSignature.Projection, 
            		where, 
                    null, 
                    null
            );
            mSignBtn.setVisibility(View.VISIBLE);
            if (cursor != null && cursor.moveToFirst()) { 
            	final WorkOrderSignature woSig = new WorkOrderSignature(cursor);
            	mSignerName.setText(woSig.getSignerName());
            	mSignature.setVisibility(View.VISIBLE);
            	if (woSig.getIsLocallyStored()) {
            		mSignature.setImageBitmap(woSig.getSignature(getActivity()));	
            	} else {
            		if (!mSignatureInitializing) {
            			new DownloadSignatureAsyncTask().execute();
            		}
            	}
            	if (woSig.getIsSyncedToVoyager()) {
					mSignBtn.setVisibility(View.INVISIBLE);
				}
            	
            	mSignature.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!mSignatureInitializing) {
							try {
								Intent i = new Intent(getActivity(), SignatureActivity.class);
								i.putExtra(SAVED_STATE_WOID, mWorkOrder.getId());
								i.putExtra("IsEditable", false);
								i.putExtra("SignerName", woSig.getSignerName());
								i.putExtra("IsSynced", woSig.getIsSyncedToVoyager());
								startActivityForResult(i, SIGNATURE_CODE);
							} catch (Exception e) {
								Common.getSimpleAlertDialog(
										getActivity(), 
										getResources().getString(R.string.error), 
										e.getMessage()
								).show();
							}
		            	}
					}
            	});
            } else {
            	// Without a signature row the panel shows the not-signed text and no image.
            	mSignerName.setText(getResources().getString(R.string.not_signed));
            	mSignature.setVisibility(View.GONE);
            }
        } catch (Exception e) {
		    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
	}
    
	/*
	 * Locks the fragment when the displayed work order is among the given ids.
	 */
	@Override
	public void lockOnIds(ArrayList<Long> ids) {
		if (mWorkOrder != null) {
			mWorkOrderLocked = ids.contains(mWorkOrder.getId());
		}
	}

	/**
	 * Clears the lock for whatever order is shown.
	 */
	@Override
	public void unlock() {
		mWorkOrderLocked = false;
	}
	
	/**
	 * Passes a null bundle, so if the order can no longer be loaded the info dialog opens for a
	 * new one.
	 */
	public void updateWorkOrderFragment() throws Exception {
		initializeValues(null);
	}
	
	/**
	 * The camera request asked for camera then storage, so both of the first two results must be
	 * granted; on denial nothing happens and the user must tap again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CAMERA_PERMISSIONS_REQUEST: {
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					gotoCamera();
				}
				break;
			}
            case MIC_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoRecordAudio();
                }
                break;
            }
            case IMPORT_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoImport();
                }
                break;
            }
		}
	}
	
	/**
	 * Shows the timer only for a positive due date and a status other than "Work Completed" in any
	 * letter case. It ticks each minute: above 24 hours it shows whole days, so 30 hours gives 1;
	 * otherwise hours:minutes, so 5 hours 7 minutes gives 5:07. A past due date gives a
	 * non-positive duration, and CountDownTimer then calls onFinish at once, showing the overdue
	 * text.
	 */
	private void startDueDateCountDown() {
	    if (mCountDown != null) {
	        mCountDown.cancel();
	    }
	    if (mWorkOrder == null) {
	        return;
	    }
	    if (mWorkOrder.getWorkOrderInformation().getDueDate() > 0
	            && !mWorkOrder.getWorkOrderInformation().getStatusToDisplay().equalsIgnoreCase("Work Completed")) {
	        mDueDateCountDownContainer.setVisibility(View.VISIBLE);
	        mDueStatus.setText(mWorkOrder.getWorkOrderInformation().getStatusToDisplay());
	        
	        long startTime = Calendar.getInstance().getTimeInMillis();
	        
	        long difference = mWorkOrder.getWorkOrderInformation().getDueDate() - startTime;
	        
            mCountDown = new CountDownTimer(difference, 60000) {
                public void onTick(long millisUntilFinished) {
                    String c = "";
                    if (millisUntilFinished > 24*60*60*1000) { // > 24 hours
	    		        c = getResources().getQuantityString(R.plurals.days_remaining, 
	    		                (int) TimeUnit.MILLISECONDS.toDays(millisUntilFinished), 
	    		                (int) TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
                    } else {
                        c = String.format(
        		                Locale.getDefault(), 
        		                "%d:%02d", 
        		                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
        		                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
        		        );
                    }
                    mDueDate.setTextColor(getResources().getColor(R.color.listItemProperty));
                    mDueDate.setText(c);
                }

                public void onFinish() {
                    mDueDate.setTextColor(getResources().getColor(R.color.red));
                    mDueDate.setText(getString(R.string.overdue_label));
                }
            }.start();
	    } else {
	        mDueDateCountDownContainer.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Runs only for saved orders. Info messages colour their field label red, or the error yellow
	 * when marked edited, and all message texts are gathered by section into one string; the error
	 * button shows when any section had a message and displays that string.
	 */
	private void checkWorkOrderError() {
		StringBuffer message = new StringBuffer();
		if(mWorkOrder != null && mWorkOrder.getId() > 0) {
			boolean hasErrors = false;
			ArrayList<SyncResultMessage> errorMessages = mWorkOrder.getWorkOrderInformation().getSyncResultMessages();
			if(errorMessages != null && errorMessages.size() > 0) {
				hasErrors = true;
				message.append(getResources().getString(R.string.wo_info_error) + "\n");
				for(SyncResultMessage crtMsg:errorMessages){
					// Node names without a matching label still add their text but colour nothing.
					int labelColor = Color.RED;
					if(crtMsg.getIsEdited().equalsIgnoreCase("yes")){
						labelColor = getResources().getColor(R.color.errorYellow);
					}

					TextView label = null;
					if(crtMsg.getNodeName().equals("PropertyCodeErr")){
						label = mPropertyLabel;
					} else if(crtMsg.getNodeName().equals("UnitErr")){
						label = mUnitLabel;
					} else if(crtMsg.getNodeName().equals("AssetErr")){
						label = mAssetLabel;
					} else if(crtMsg.getNodeName().equals("BriefDescErr")){
						label = mBriefDescLabel;
					} else if(crtMsg.getNodeName().equals("ProblemDescErr")){
						label = mProblemDescLabel;
					} else if(crtMsg.getNodeName().equals("PriorityErr")){
						label = mPriorityLabel;
					} else if(crtMsg.getNodeName().equals("CategoryErr")){
						label = mCategoryLabel;
					} else if(crtMsg.getNodeName().equals("SubCategoryErr")){
						label = mSubCategoryLabel;
					} else if(crtMsg.getNodeName().equals("StatusErr")){
						label = mStatusLabel;
					} else if(crtMsg.getNodeName().equals("ReasonErr")){
						label = mReasonLabel;
					} else if(crtMsg.getNodeName().equals("CallerNameErr")){
						label = mCallerNameLabel;
					} else if(crtMsg.getNodeName().equals("CallerPhoneErr")){
						label = mCallerPhoneLabel;
					} else if(crtMsg.getNodeName().equals("CallerEmailErr")){
						label = mCallerEmailLabel;
					} else if(crtMsg.getNodeName().equals("OkToEnterErr")){
						label = mOkToEnterLabel;
					} else if(crtMsg.getNodeName().equals("AccessNotesErr")){
						label = mAccessNotesLabel;
					} else if(crtMsg.getNodeName().equals("TechnicianNotesErr")){
						label = mTechNotesLabel;
					}

					if(label != null){
						label.setTextColor(labelColor);
					}
					message.append(crtMsg.getNodeValue() + "\n");
				}
				message.append("\n");
			}

			ArrayList<TimeLog> timeLogs = mWorkOrder.getWorkOrderLabor().getTimeLogs();
			// The section title is written once, at the first message found in any log, which is
			// also what sets hasErrors.
			if(timeLogs != null && timeLogs.size() > 0){
				boolean addTitle = true;
				for(TimeLog crtLog: timeLogs){
					for(SyncResultMessage crtMsg:crtLog.getSyncResultMessages()){
						if(addTitle){
							message.append(getResources().getString(R.string.timelog_error) + "\n");
							hasErrors = true;
							addTitle = false;
						}
						message.append(crtMsg.getNodeValue() + "\n");
					}
				}
				// Appended whenever the order has time logs, even when none carried a message, so
				// the text can hold extra blank lines.
				message.append("\n");
			}

			ArrayList<Item> workOrderItems = mWorkOrder.getWorkOrderMaterial().getItems();
			if(workOrderItems != null && workOrderItems.size() > 0){
				boolean addTitle = true;
				for(Item crtItem: workOrderItems){
					// Item messages add to the text and set hasErrors, so on their own they show
					// the error button.
					for(SyncResultMessage crtMsg:crtItem.getSyncResultMessages()){
						if(addTitle){
							message.append(getResources().getString(R.string.item_error) + "\n");
							hasErrors = true;
							addTitle = false;
						}
						message.append(crtMsg.getNodeValue() + "\n");
					}
				}
				message.append("\n");
			}
			// Captured as a final copy so the click handler shows the text from this refresh.
			final String errorStr = message.toString();

			mViewErrors.setVisibility(hasErrors?View.VISIBLE:View.GONE);
			mViewErrors.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), errorStr).show();
				}
			});
		}
	}

	/**
	 * Resets every label checkWorkOrderError can colour; priority uses its own colour, the rest
	 * the info label colour.
	 */
	private void resetLabelTextColors(){
		int infoLabelColor = getResources().getColor(R.color.infoLabel);
		int priorityLabelColor = getResources().getColor(R.color.listItemProperty);
		mPropertyLabel.setTextColor(infoLabelColor);
		mUnitLabel.setTextColor(infoLabelColor);
		mAssetLabel.setTextColor(infoLabelColor);
		mBriefDescLabel.setTextColor(infoLabelColor);
		mProblemDescLabel.setTextColor(infoLabelColor);
		mPriorityLabel.setTextColor(priorityLabelColor);
		mCategoryLabel.setTextColor(infoLabelColor);
		mSubCategoryLabel.setTextColor(infoLabelColor);
		mTechNotesLabel.setTextColor(infoLabelColor);
		mStatusLabel.setTextColor(infoLabelColor);
		mReasonLabel.setTextColor(infoLabelColor);
		mCallerNameLabel.setTextColor(infoLabelColor);
		mCallerPhoneLabel.setTextColor(infoLabelColor);
		mCallerEmailLabel.setTextColor(infoLabelColor);
		mOkToEnterLabel.setTextColor(infoLabelColor);
		mAccessNotesLabel.setTextColor(infoLabelColor);
	}
	
	/**
	 * Asks for confirmation first; on yes the order is deleted, and on success the time log cache
	 * is cleared, the filter and order lists refresh and the fragment in fragment_main is removed.
	 * A failed delete shows an alert and leaves the view in place.
	 */
	public void discardWorkOrder(String message) {			
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
		dialog.setMessage(message);

		dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface alrertDialog, int which) {
						try {
	        				if (!mWorkOrder.delete(getActivity())) {
								Common.getSimpleAlertDialog(getActivity(), 
										getResources().getString(R.string.error), 
										"Failed to remove Work Order").show();
							} else {
								TimeLog.clearTimeLogCache();
								WorkOrderMainActivity activity = (WorkOrderMainActivity) getActivity();
								activity.updateFilterList();
								WorkOrderListFragment frag = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
								if (frag != null) {
									frag.updateWorkOrderList();
								}
								FragmentManager fm = getActivity().getFragmentManager();
						        Fragment workOrderMain = fm.findFragmentById(R.id.fragment_main);
								FragmentTransaction fT = fm.beginTransaction();
								if (workOrderMain != null) {
									fT.remove(workOrderMain);
								}
								fT.commit();
							}
						} catch (Exception e) {
						    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
				});
		dialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface alrertDialog, int which) {}
				});
		dialog.show();
	}	
	
	/**
	 * A blank address does nothing; otherwise a send intent carrying the address goes through a
	 * chooser.
	 */
	private void goToEmail() {
	    try {
	        String email = mCallerEmail.getText().toString();
	        if (email.trim().equals("")) {
	            return;
	        }
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("plain/text");
	        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
	        startActivity(Intent.createChooser(intent, "Send email"));

	    } catch (Exception e) {
		    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
	        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
	    }
	}

	/**
	 * Needs both camera and storage permission; the photo goes to a hidden .Workorder folder on
	 * external storage as WO_ plus code plus seconds, so code -3 at second 1000 gives
	 * WO_-3_1000.jpg. The FileProvider Uri is handed to the camera as its output. Missing
	 * permissions trigger a request on API 23 and up only, answered in onRequestPermissionsResult.
	 */
	private void gotoCamera() {
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			File path = new File(Environment.getExternalStorageDirectory(), ".Workorder");
			path.mkdirs();
			String fileName = "WO_" + mWorkOrder.getWorkOrderCode() + "_" + (System.currentTimeMillis() / 1000) + IMAGE_EXTENSION;
			mImageFile = new File(path, fileName);
			mImageUri = FileProvider.getUriForFile(
			        getActivity(),
			        getActivity().getApplicationContext().getPackageName() + ".fileprovider",
			        mImageFile);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(intent, CAMERA_CODE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST);
		}
	}

	/**
	 * Prepares the same kind of target file as gotoCamera, then opens a chooser for any openable
	 * image; onActivityResult copies the pick into that file. Only storage permission is needed.
	 */
	@SuppressLint("InlinedApi")
	private void gotoImport() {
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			File path = new File(Environment.getExternalStorageDirectory(), ".Workorder");
			path.mkdirs();
			String fileName = "WO_" + mWorkOrder.getWorkOrderCode() + "_" + (System.currentTimeMillis() / 1000) + IMAGE_EXTENSION;
			mImageFile = new File(path, fileName);
			mImageUri = FileProvider.getUriForFile(
					getActivity(),
					getActivity().getApplicationContext().getPackageName() + ".fileprovider",
					mImageFile
			);
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo_title)), IMPORT_CODE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMPORT_PERMISSIONS_REQUEST);
		}
	}

	/**
	 * Opens the recorder dialog under the tag "recorder", which onActivityCreated uses to reattach
	 * its listener after recreation.
	 */
	private void gotoRecordAudio() {
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			RecorderDialogFragment f = RecorderDialogFragment.newInstance();
	        f.setWorkOrder(mWorkOrder);
			f.setSaveDialogFragmentListener(mRecordDialogSaveFragmentListener);
			f.show(transaction,
					"recorder"
			);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, MIC_PERMISSIONS_REQUEST);
		}
	}

    /**
     * Decodes the file as a mutable bitmap so a Canvas can draw on it. When asked, it writes "lat,
     * lng [date time]", or just the bracketed part without a location, in blue 24 px text over a
     * faint white rounded box near the lower left. It then stores the JPEG and deletes the
     * temporary file; a failed delete throws even though the attachment is already saved.
     */
    @SuppressLint("NewApi")
    private WorkOrderAttachment storeImageToDataBase(final File file, boolean addLocation) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (addLocation) {
        	String latLng = "";
        	if (mLocation != null) {
        		latLng = Common.LocalDecimalFormat().format(mLocation.getLatitude()) + ", " +
        				 Common.LocalDecimalFormat().format(mLocation.getLongitude()) + " ";
        	}
        	Date date = Calendar.getInstance().getTime();
        	String text = latLng + "[" + Common.LocaleDateFormat(getActivity()).format(date) + " " + 
        				  Common.LocaleTimeFormat(getActivity()).format(date) + "]";

        	Canvas canvas = new Canvas(bitmap);
        	Paint paint = new Paint();
        	paint.setAntiAlias(true);
        	paint.setColor(Color.BLUE);
        	paint.setTextSize(24);
        	paint.setTextAlign(Paint.Align.LEFT);
        	Rect textBounds = new Rect();
        	paint.getTextBounds(text, 0, text.length(), textBounds);
        	
        	Paint background = new Paint();
        	background.setColor(Color.WHITE);
        	background.setAntiAlias(true);
        	background.setAlpha(75);
        	// With text height 20 and image height 1000 the box spans y 960 to 984 and starts at x
        	// 18, and the text baseline below sits at y 980, x 20.
        	canvas.drawRoundRect(
        			new RectF(
        					textBounds.height() - 2,
        					bitmap.getHeight() - (textBounds.height() * 2),
        					textBounds.height() + textBounds.right + 2,
        					bitmap.getHeight() - textBounds.height() + 4
        			),
        			4,
        			4,
        			background
        	);
        	
        	canvas.drawText(
        			text, 
        			textBounds.height(), 
        			bitmap.getHeight() - textBounds.height(), 
        			paint
        	);
        }
        // Quality 100 first; above 1,000,000 bytes it retries at 40, and if still larger at 20,
        // keeping the 20 result whatever its size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        byte[] bytes = out.toByteArray();
        if (bytes.length > 1000000) {
        	out.reset();
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
        	bytes = out.toByteArray();
        	if (bytes.length > 1000000) {
        		out.reset();
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
        	}
        }
        WorkOrderAttachment attachment = saveImage(file.getName(), out.toByteArray());
        out.close();
        if (!file.delete()) {  
            throw new Exception("Failed to delete temporary file");
        }
        return attachment;
    }
    
    /**
     * Creates a locally stored, unsynced image attachment for this order, writes the record and
     * then its bytes, keeps the bytes in memory and marks the order queued; a non-positive id
     * after writing yields null so the caller adds nothing.
     */
    private WorkOrderAttachment saveImage(String fileName, byte[] bytes) throws Exception {
    	WorkOrderAttachment attachment = new WorkOrderAttachment();
    	attachment.setFileName(fileName);
    	attachment.setType("Image");
    	attachment.setIsLocallyStored(true);
    	attachment.setIsSyncedToVoyager(false);
    	attachment.setWorkOrderForeignKey(mWorkOrder.getId());
    	attachment.write(getActivity());
    	attachment.writeBytes(getActivity(), bytes);
    	attachment.setBytes(bytes);
    	mWorkOrder.setQueued(getActivity());
    	return (attachment.getId() > 0 ? attachment : null);
    }

	/**
	 * Looks up an asset by code off the UI thread behind a non-cancelable progress dialog.
	 */
	private class getAssetByCodeTask extends AsyncTask<Void, String, String> {
		private final ProgressDialog mPD = new ProgressDialog(getActivity());
		private Asset mAsset;
		private String mCode;

		public getAssetByCodeTask(String code) {
			mCode = code;
		}

		@Override
		protected void onPreExecute() {
			mPD.setMessage(getResources().getString(R.string.getting_asset));
			mPD.setCancelable(false);
			mPD.show();
		}

		/*
		 * Background Processing
		 */
		@Override
		protected String doInBackground(Void... voids) {
			String message = "";
			try {
				mAsset = AssetUtility.getAsset(getActivity(), mCode, AssetUtility.AssetLookupColumn.Code);
			} catch (Exception e) {
				message = e.getMessage();
			} finally {
				if (mPD.isShowing()) {
					mPD.dismiss();
				}
			}
			return message;
		}

		/*
		 * UI processing
		 */
		@Override
		protected void onPostExecute(String message) {
			// An exception message wins; otherwise a missing asset shows the not-found text with
			// the code, and a found asset is handed back through the host activity's result as
			// StartAssetActivity and AssetId extras before the host finishes.
			if (message != null && !message.equals("")) {
				Common.getSimpleAlertDialog(
						getActivity(),
						getResources().getString(R.string.error),
						message
				).show();
			} else if (mAsset == null) {
				Common.getSimpleAlertDialog(
						getActivity(),
						getResources().getString(R.string.error),
						getResources().getString(R.string.no_asset_for_code, mCode)
				).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("StartAssetActivity", true);
				intent.putExtra("AssetId", mAsset.getId());
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}
	}
	
	/**
	 * onPreExecute reads the last known location from the best enabled fine-accuracy provider,
	 * only with location permission and without asking for a new fix; doInBackground stores
	 * mImageFile, stamping it only for camera results, and adds the attachment to the order's
	 * list; onPostExecute reports any error, refreshes the photo count and gallery and closes the
	 * dialog.
	 */
	private class GetLocationAndSaveImageAsyncTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		private LocationManager mLocationManager;
		private int mRequestCode;
		private Intent mIntent;
		
		public GetLocationAndSaveImageAsyncTask(int requestCode, Intent intent) {
			mRequestCode = requestCode;
			mIntent = intent;
		}
		
        @Override
		protected void onPreExecute() {
            mProgressDialog.setMessage(getResources().getString(R.string.saving_image));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            
			if (Utils.hasLocationPermissions(getActivity())) {
				mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				String provider = mLocationManager.getBestProvider(criteria, true);
				if (provider != null) {
					mLocation = mLocationManager.getLastKnownLocation(provider);
				}
			}
        }
        
		/*
		 * Background Processing
		 */
		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(Void... voids) {
			try {
                WorkOrderAttachment attachment = null;
		        if (mRequestCode == ANNOTATION_REQUEST_FROM_CAMERA) {
		            attachment = storeImageToDataBase(mImageFile, true);
		        } else {
		            attachment = storeImageToDataBase(mImageFile, false);
		        }
                if (attachment != null) {
                    mWorkOrder.getImageAttachments().add(attachment);
                }
			} catch (Exception e) {
			    Log.e("evremex.Android.WorkOrder", "Error", e);
				// Falls back to toString when the exception has no message, so onPostExecute can
				// treat null as success.
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return null;
		}
		
		/*
		 * UI processing
		 */
		@Override
		protected void onPostExecute(String message) {
			try {
				if (message != null) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), message).show();
				}
				// Exceptions in this block are swallowed; the finally block still dismisses the
				// dialog.
				initializePhotoGallery(true);
				mWOImageAdapter.notifyDataSetChanged();
				
			} catch (Exception e) {
				// do nothing
			} finally {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Downloads a call recording; mWebService stays null on the no-connection path and is set null
	 * after an exception, which onPostExecute reads as a plain message to show.
	 */
	private class DownloadCallTask extends AsyncTask<String, String, String> {
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		private WorkOrderCallDLWS mWebService;
		private CallCenterCall mCall;
		
		public DownloadCallTask(CallCenterCall call) {
			mCall = call;
		}
		
        @Override
		protected void onPreExecute() {
            mProgressDialog.setMessage(getResources().getString(R.string.downloading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        
		/*
		 * Background Processing
		 */
		@Override
		protected String doInBackground(String... params) {
			String message = "";
			try {   
				if (((Global)getActivity().getApplication()).isConnectedToInternet()) {

					mWebService = new WorkOrderCallDLWS(getActivity(), mCall.getCallLogId());
					mWebService.sendWebServiceQuery();
					if (mWebService.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
						message = getResources().getString(R.string.download_success);
					} else {
						message = mWebService.getErrorMessage();
					}
				} else {
					message = getResources().getString(R.string.no_connection);
				}
			} catch (Exception e) {
			    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		        message = e.getMessage();
		        mWebService = null;
			}
			
			if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
			}
			
			return message;
		}
		
		/*
		 * UI processing
		 */
		@Override
		protected void onPostExecute(String message) {
			// Login errors get the invalid-login dialog and other failures their message; success
			// stores the call data, writes the call, opens MediaDialog and toasts the success
			// text.
			if (mWebService == null) {
				Common.getSimpleAlertDialog(
						getActivity(), 
						getResources().getString(R.string.result), 
						message
				).show();
			} else if (mWebService.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
				Common.getInvalidLoginAlertDialog(getActivity(), (Global)getActivity().getApplication()).show();
			} else if (mWebService.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
				Common.getSimpleAlertDialog(
						getActivity(), 
						getResources().getString(R.string.result), 
						message
				).show();
			} else {
				try {
					mCall.setCallData(mWebService.getCallData());
					mCall.write(getActivity());
					Intent intent = new Intent(getActivity(), MediaDialog.class);
					intent.putExtra("callLogId", mCall.getCallLogId());
					startActivity(intent);
					
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(
							getActivity(), 
							getResources().getString(R.string.error), 
							e.getMessage()
					).show();
				}
			}
		}
	}
	
	/**
	 * Downloads a voice attachment by order code and file name; it uses the same null-service
	 * convention as DownloadCallTask.
	 */
	private class DownloadTask extends AsyncTask<String, String, String> {
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		private WorkOrderAttachmentDLWS mWebService;
		private WorkOrderAttachment mAttachment;
		
		public DownloadTask(WorkOrderAttachment attachment) {
			mAttachment = attachment;
		}
		
        @Override
		protected void onPreExecute() {
            mProgressDialog.setMessage(getResources().getString(R.string.downloading_attachment));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        
		/*
		 * Background Processing
		 */
		@Override
		protected String doInBackground(String... params) {
			String message = "";
			try {   
				if (((Global)getActivity().getApplication()).isConnectedToInternet()) {

					mWebService = new WorkOrderAttachmentDLWS(
							getActivity(), 
							mWorkOrder.getWorkOrderCode(), 
							mAttachment.getFileName(), 
							Common.AttachmentRecordType.WorkOrder.index()
					);
					mWebService.sendWebServiceQuery();
					if (mWebService.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
						message = getResources().getString(R.string.download_success);
						mAttachment.setIsLocallyStored(true);
					} else {
						message = mWebService.getErrorMessage();
					}
				} else {
					message = getResources().getString(R.string.no_connection);
				}
			} catch (Exception e) {
			    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		        message = e.getMessage();
		        mWebService = null;
			}
			
			if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
			}
			
			return message;
		}
		
		/*
		 * UI processing
		 */
		@Override
		protected void onPostExecute(String message) {
			try {
				if (mWebService == null) {
					Common.getSimpleAlertDialog(
							getActivity(), 
							getResources().getString(R.string.result), 
							message
					).show();
				} else if (mWebService.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
					Common.getInvalidLoginAlertDialog(getActivity(), (Global)getActivity().getApplication()).show();
				} else if (mWebService.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
					Common.getSimpleAlertDialog(
							getActivity(), 
							getResources().getString(R.string.result), 
							message
					).show();
				} else {
					// On success the attachment is marked local, its record and bytes are written,
					// and the checked tab is redrawn before the success toast.
					mAttachment.setIsLocallyStored(true);
					mAttachment.write(getActivity());
					mAttachment.writeBytes(getActivity(), mWebService.getAttachmentBytes());
					updateListView();
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
				Common.getSimpleAlertDialog(
						getActivity(), 
						getResources().getString(R.string.error), 
						e.getMessage()
				).show();
			}
		}
	}
	
	/**
	 * Checks the login with the web service before building WorkOrderImageAdapter;
	 * mPhotosInitializing stays true until onPostExecute, so updateListView starts no second run
	 * meanwhile.
	 */
	private class InitializeImageGalleryAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
		protected void onPreExecute() {
            mPhotosInitializing = true;
        }
        
		/*
		 * Background Processing
		 */
		@Override
		protected String doInBackground(Void... voids) {
			String message = "";
			try {

				WorkOrderLoginWS service = new WorkOrderLoginWS(mContext);
				service.sendWebServiceQuery();
				if (service.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
					message = getResources().getString(R.string.invalid_login);
				} else {
					mWOImageAdapter = new WorkOrderImageAdapter(
			                getActivity(), 
			                (Global)getActivity().getApplication(), 
			                mWorkOrder
			        );
				}
			} catch (Exception e) {
		        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		        message = e.getMessage();
			}
			
			return message;
		}
		
		/*
		 * UI processing
		 */
		@Override
		protected void onPostExecute(String message) {
			mPhotosInitializing = false;
			// The login case is recognised by comparing with the literal "Invalid Login", so it
			// matches only when the invalid_login string resource has that exact text; any other
			// non-blank message is shown as an error.
			if (message.equals("Invalid Login")) {
				Common.getInvalidLoginAlertDialog(getActivity(), (Global)getActivity().getApplication()).show();
			} else if (!message.equals("")) {
				Common.getSimpleAlertDialog(
						getActivity(), 
						getResources().getString(R.string.error),
						message
				).show();
			} else {
				mPhotoGallery.setAdapter(mWOImageAdapter);
				// Tapping a photo opens ImageGalleryDialogFragment at that position under the
				// "image" tag, with the same lock and Normal checks as the other editors.
				mPhotoGallery.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						try {
							if(mWorkOrderLocked) {
								return;
							}
							if (mWorkOrder == null || mWorkOrder.getSyncController().getSyncState(getActivity()) == SyncController.SyncStateEnum.Normal) {
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								ImageGalleryDialogFragment f = ImageGalleryDialogFragment.newInstance(position);
								f.setWorkOrder(mWorkOrder);
								f.setSaveDialogFragmentListener(mImageDialogSaveFragmentListener);
								f.show(transaction,
										"image"
								);
							}
						} catch (Exception e) {
						    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
					
				});
			}
		}
	}
	
	/**
	 * Fetches a signature that is not stored locally: hides the image and shows the spinner,
	 * checks the login, then downloads by order code and signature object.
	 */
	private class DownloadSignatureAsyncTask extends AsyncTask<Void, Void, String> {
		
	    @Override
	    protected void onPreExecute() {
	        mSignatureInitializing = true;
	        mSignature.setVisibility(View.GONE);
	        mSignatureDLProgress.setVisibility(View.VISIBLE);
	    }
	        
	    /*
	     * Background Processing
	     */
	    @Override
	    protected String doInBackground(Void... voids) {
	        String message = "";
	        try {
	            WorkOrderLoginWS service = new WorkOrderLoginWS(mContext);
	            service.sendWebServiceQuery();
	            if (service.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
	            	message = getResources().getString(R.string.invalid_login);
	            } else {
	            	WorkOrderSignatureDLWS service2 = new WorkOrderSignatureDLWS(
	            			mContext, 
	            			mWorkOrder.getWorkOrderCode(), 
	            			mWorkOrder.getWorkOrderSignature()
	            	);
	            	service2.sendWebServiceQuery();
	            	// Only ApplicationError is reported; any other code counts as success and the
	            	// image is then read from the signature object.
	            	if (service2.getErrorCode() ==  Common.ResponseErrorCodeEnum.ApplicationError.index()) {
	            		message = getResources().getString(R.string.sign_download_failed);
	            	}
	            }
	        } catch (Exception e) {
	            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
	            message = e.getMessage();
	        }
	        return message;
	    }
	        
	    /*
	     * UI Processing
	     */
	    @Override
	    protected void onPostExecute(String message) {
	        // Clears the flag first so a later refresh can start another download; any error hides
	        // the whole signature panel.
	        mSignatureInitializing = false;
	        mSignatureDLProgress.setVisibility(View.GONE);
	        if (message.equals("Invalid Login")) {
	        	mSignatureContainer.setVisibility(View.GONE);
	            Common.getSimpleAlertDialog(
	                    getActivity(), 
	                    getResources().getString(R.string.error), 
	                    getResources().getString(R.string.invalid_login)
	            ).show();
	        } else if (!message.equals("")) {
	        	mSignatureContainer.setVisibility(View.GONE);
	            Common.getSimpleAlertDialog(
	                    getActivity(), 
	                    getResources().getString(R.string.error), 
	                    message
	            ).show();
	        } else {
	            try {
	            	mSignatureContainer.setVisibility(View.VISIBLE);
		            mSignature.setVisibility(View.VISIBLE);
		            byte[] imageBytes = mWorkOrder.getWorkOrderSignature().getBytes(getActivity());
		            mSignature.setImageBitmap(
		                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
	            } catch (Exception e) {
	                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
	                Common.getSimpleAlertDialog(
	                        getActivity(), 
	                        getResources().getString(R.string.error),
	                        e.getMessage()
	                ).show();
	            }
	        }
	    }
	}
}
