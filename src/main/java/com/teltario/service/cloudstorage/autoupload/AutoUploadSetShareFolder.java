/*
 * Lets the user pick one folder on a remote storage device as the destination for shared files,
 * then hands that choice and the file paths to the upload service. At start it takes a user id and
 * token from the launching intent, or from the platform account manager. It then binds to the
 * cloud storage service and the upload service and talks to the cloud service by Messenger:
 * requests go out through sendMessage, and replies come back to GetDeviceListHandler on the main
 * thread. One ListView shows the device list first and then folder listings, while shared fields
 * such as currentDeviceId, currentPathString, currentFolderId and the history lists track the
 * position. The chosen folder path is saved in shared preferences and walked down again
 * automatically on the next visit to the same device.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that owns every piece of state here; all callbacks, adapter code and the message
 * handler run on the main thread and read and write these fields directly.
 */
public class AutoUploadSetShareFolder extends Activity {

	//Client-AUMS
	public static final boolean DBG = true;
	private static String TAG = "AutoUploadSetShareFolder.java";
	/**
	 * Set only while bound through mAUserviceConn; GetDeviceListHandler drops every reply while
	 * this or mCloudService is null.
	 */
	private AutoUploadService mAutoUploadService;
	
	//Client.CFS
	private AccountManager mAccountManager;
	private Account mCurAccount;
	/**
	 * Static, but replaced with a new helper bound to this activity on every onCreate.
	 */
	private static AsusAccountHelper mAsusAccountHelper;
	List<Account> accountList;

	ListView mListView;
	private ProgressBar mProgressBar;
	ArrayAdapter<String> adapter;
	folderListAdapter folderAdapter;
	ImageView pathIconImageView;
	TextView pathStringTextView;
	MenuItem createFolderItem;
	private ActionMode applyActionMode;	
	
	String mUserId = null;
	String tokenString = null;
	String currentDeviceId;
	/**
	 * "" means the device list is showing, "/" is a device root, and deeper levels look like
	 * "/A/B"; descending appends a name and going back trims the last segment.
	 */
	String currentPathString = "";
	/**
	 * Id of the folder whose contents are listed; it is taken from the parent id of the first
	 * entry in a listing reply, or from a clicked row. It serves as the parent for new folders and
	 * as the cache key for going back.
	 */
	String currentFolderId;
	/**
	 * True only after getDeviceList found a network; while false, getFolderList clears the list
	 * but sends no request.
	 */
	boolean needToUpdate = false;
	/**
	 * True while the list shows devices; row clicks act only in that mode.
	 */
	private boolean isDeviceListShow = true;
	
	List<String> deviceNameList;
	List<String> deviceIdList;
	List<String> folderIdList;
	List<String> folderNameList;
	/**
	 * Folder ids from the device root down to the current folder, one per depth, kept in step with
	 * historyFolderNameList at the same index. At start it is prefilled with the saved chain,
	 * which the handler then walks automatically.
	 */
	private List<String> historyFolderIdList;
	private List<String> historyFolderNameList;

	/**
	 * Per device id, a DeviceMonitor whose dirMap caches each listed folder id as [name, parent
	 * id, hasChild].
	 */
	HashMap<String, DeviceMonitor> deviceContentHashMap;
	/**
	 * Selection state for each currently listed folder id; the adapter gets this same map as
	 * isSelect, and a radio click leaves at most one entry true.
	 */
	HashMap<String, Boolean> folderisCheckedHashMap;
	private SharedPreferences mSharedHistoryFolderPreferences;
	
	//Service
	private Messenger mCloudService = null;
	private Messenger mClientMessenger = null;
	private MsgObj.StorageObj[] storages = null;
	
	//History Sync Folder
	private String historyFolderId = null;
	private String historyFolderName = null;
	private String historyDeviceId = null;
	/**
	 * While true, listing replies are not shown but used to step into the next saved folder.
	 * countForBrowseHistoryFolder counts the levels finished so far.
	 */
	private boolean isBrowseHistoryFolder = true;
	private int countForBrowseHistoryFolder = 0;
	
	//share files path
    ArrayList<String> realPathList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autoup_setsyncfolder);
		if(DBG) {
			Log.d(TAG, "on Create.");
		}
		
		// The helper is created before any account or token work because its HandleTokenRequest
		// override stores tokens it receives into tokenString.
		mAccountManager = AccountManager.get(AutoUploadSetShareFolder.this);		
		mAsusAccountHelper = new MyAsusAccountHelper(this);
		mAsusAccountHelper.onActivityCreated();
		
		mListView = (ListView)findViewById(R.id.device_list);
		mProgressBar = (ProgressBar)findViewById(R.id.loadingprogress);
		pathStringTextView = (TextView)findViewById(R.id.pathstring);
		pathIconImageView = (ImageView)findViewById(R.id.pathicon);
		
		//Get Login state,UserId and accountInfo.
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		if(args!=null) {
			mUserId = args.getString("userid");
			tokenString = args.getString("token");
	        //share files path
		    realPathList = args.getStringArrayList("fileuri");
		}
		
		//Storage Relevant Parament.
		accountList = new ArrayList<Account>();
		deviceNameList = new ArrayList<String>();
		deviceIdList = new ArrayList<String>();
		folderIdList = new ArrayList<String>();
		folderNameList = new ArrayList<String>();
		historyFolderIdList = new ArrayList<String>();
		historyFolderNameList = new ArrayList<String>();

		deviceContentHashMap = new HashMap<String, DeviceMonitor>();
		folderisCheckedHashMap = new HashMap<String, Boolean>();
		// Set as replyTo on every request, so service replies arrive at GetDeviceListHandler on
		// this thread's looper.
		mClientMessenger = new Messenger(new GetDeviceListHandler());
		
		historyFolderId = null;
		historyFolderName = null;
		historyDeviceId = null;
		countForBrowseHistoryFolder = 0;
		isBrowseHistoryFolder = true;
		
		// Restores the saved chain. Keys ID+0 to ID+(count-2) are the ancestors and ID+(count-1)
		// is the selected folder. For example, with count 3, ids 0 and 1 go into the history lists
		// and id 2 becomes historyFolderId; null ids are skipped.
		mSharedHistoryFolderPreferences = getSharedPreferences(ConstantValues.SHARE_HISTORY_FOLDER_PREFERENCES,Context.MODE_PRIVATE);
		historyDeviceId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID, null);
		int count = mSharedHistoryFolderPreferences.getInt(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT, 0);
		if(count >0) {
			for(int i=0;i<count-1;i++) {
				historyFolderId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + i, null);
				historyFolderName = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME + i, null);
				if(historyFolderId!=null){
					historyFolderIdList.add(historyFolderId);
					historyFolderNameList.add(historyFolderName);
				}				
			}
			historyFolderId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + (count-1), null);
		}
		
		if(DBG) {
			Log.d(TAG, "onCreate count:" + count +", historyFolderId:" + historyFolderId + ", historyDeviceId:" + historyDeviceId);
		}
		
		// The folder adapter starts attached but empty; rows appear once a listing reply fills
		// folderIdList.
		folderAdapter = new folderListAdapter(this,folderisCheckedHashMap);
		mListView.setAdapter(folderAdapter);
		
		// With intent credentials the services are bound at once; otherwise the account lookup
		// fetches a token first and binds from mAccountManagerCallback.
		if(mUserId!=null && tokenString!=null) {
			doBindService();
		}
		if(mUserId == null || tokenString==null) {
			getAccoutList();
		}
		
		//ListView_Device on Click	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
				if(isDeviceListShow) {
					isDeviceListShow = false;
					currentPathString = "/";
					if(DBG) {
						Log.d(TAG, "in mListView onClick,show root path.");
					}
					currentDeviceId = deviceIdList.get(arg2);
					mListView.setAdapter(folderAdapter);
					discardHistoryOfOtherDevice();
					getFolderList(currentDeviceId,"");	
				}
		    }
		});
		
		// The path icon works as "up". At "/" it returns to the device list, resetting both device
		// lists because the handler appends to them. Otherwise it trims one segment: "/A/B"
		// becomes "/A", and "/A" becomes "", which is handled as the root.
		pathIconImageView.setOnClickListener(new View.OnClickListener() {							
			@Override
			public void onClick(View arg0) {
				if(DBG) {
					Log.d(TAG, "in pathIconImageView onClick,path:" + currentPathString);
				}
				if(currentPathString.equals("/")){
					isDeviceListShow = true;
					createFolderItem.setVisible(false);
					currentDeviceId = null;
					deviceNameList = new ArrayList<String>();
					deviceIdList = new ArrayList<String>();
					getDeviceList();					
				}else{
					if(!currentPathString.equals("")){	
						currentPathString = currentPathString.substring(0, currentPathString.lastIndexOf('/'));
					}
					// Back at the root, the history chain is emptied and the path reset to "/"
					// before listing the root with an empty id.
					if(currentPathString.equals("")){
						if(DBG) {
							Log.d(TAG, "in pathIconImageView onClick,back to root dir.");
						}
						historyFolderIdList.clear();
						historyFolderNameList.clear();
						currentPathString = "/";
						getFolderList(currentDeviceId,"");
					}else {
						// One level up: the last chain entry is dropped, and the parent is found
						// as index 1 of the cached entry for currentFolderId. A missing cache
						// entry, for example when currentFolderId is "", throws, and that is only
						// logged.
						int folderIdSize = historyFolderIdList.size();
				        if(DBG) {
				        	Log.d(TAG, "folderIdSize:" + folderIdSize);
				        }
				        if(folderIdSize > 0){
				        	historyFolderIdList.remove(folderIdSize-1);
				        	historyFolderNameList.remove(folderIdSize-1);
						}else{
							historyFolderIdList.clear();	
							historyFolderNameList.clear();
						}
				        try {
				        	getFolderList(currentDeviceId,deviceContentHashMap.get(currentDeviceId).dirMap.get(currentFolderId).get(1));	
				        }catch(Exception e){
				        	Log.e(TAG, "Exception e.toString():" + e.toString());
				        }						
					}
				}		
			}		
		});
	    if(DBG) {
	    	Log.d(TAG, "in onCreate,userid = " + mUserId + ",hasToken = " + (tokenString != null));
	    }
	}
	
	/**
	 * Stores nothing and does not call super, so no view state is saved for recreation.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * Styles the action bar and hides the create-folder item; the listing handler shows it again
	 * only below a device root.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setDisplayShowHomeEnabled(false);	    
	    getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3e5776")));
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);
	    getActionBar().setTitle(R.string.setsharefoldertitle);
		getMenuInflater().inflate(R.menu.syncfoldermenu, menu);
		createFolderItem = menu.findItem(R.id.add_new_folder);
		createFolderItem.setVisible(false); 
		// The coloured strip is sized once the action bar exists and again on configuration
		// change, because the bar heights can differ afterwards.
		updateColorfulTextView();
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateColorfulTextView();
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button behaves like the back key.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}else if(item.getItemId() == R.id.add_new_folder){
			Log.d(TAG, "in onOptionsItemSelected,create new folder!");
			final EditText filename = new EditText(this);		
			AlertDialog dialog = new AlertDialog.Builder(AutoUploadSetShareFolder.this)
									.setTitle(R.string.autoupcreatefolder)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setView(filename)
									.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											if(filename.getText().toString()!=null && !filename.getText().toString().equals("")){
												createFolder(currentFolderId,filename.getText().toString());
												arg0.dismiss();
											}								
										}										
									})
									.setNegativeButton(R.string.cancle, null)
									.create();
			dialog.show();		
		}
		// Also reached after the dialog is shown, so the item is passed on to super as well.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Row views cached on each recycled row through setTag, so findViewById runs only when a row
	 * is inflated.
	 */
	public final class ViewHolder {
		public TextView foldername;	
		public RadioButton selectRadio;	
	}	

	/**
	 * Row i shows folderNameList[i] and stands for folderIdList[i]; isSelect is the same map as
	 * folderisCheckedHashMap.
	 */
	public class folderListAdapter extends BaseAdapter{
		private LayoutInflater listContainer;
		
		HashMap<String,Boolean> isSelect;
		public folderListAdapter(Context context,HashMap<String,Boolean> isSelect){
			//Create a LayoutInflated from the current context
			listContainer = LayoutInflater.from(context);
			this.isSelect = isSelect;
		}
		
		
		@Override
		public int getCount() {
			return folderIdList.size();
		}

		@Override
		public Object getItem(int position) {
			return folderIdList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {		
			ViewHolder v = null;
			// Reuses a recycled row when given one and inflates a new row only when convertView is
			// null.
			if(convertView == null){
				convertView = listContainer.inflate(R.layout.folderlist_item, null);
				v = new ViewHolder();
				v.foldername = (TextView)convertView.findViewById(R.id.folder_name);	
				v.selectRadio = (RadioButton)convertView.findViewById(R.id.select);
				convertView.setTag(v);
			}else{
				v = (ViewHolder)convertView.getTag();
			}	
			
			// Relies on every listed id having an entry in the map, which the listing handler adds
			// for each folder it lists; a missing key would unbox null and throw.
			if(folderisCheckedHashMap.get(folderIdList.get(position))){
				if(DBG) {				
					Log.d(TAG, "getView folderIdList.get(position):" + folderIdList.get(position) + "is checked!");				
				}
				v.selectRadio.setChecked(true);				
			}else{
				v.selectRadio.setChecked(false);
			}
			if(DBG) {
				Log.d(TAG, "getView historyFolderId:" + historyFolderId + ", position:" + position + ", folderIdList.get(position):" + folderIdList.get(position)
				+ ", filename:" + folderNameList.get(position)
				+ ", folderIdList.size():" + folderIdList.size());
			}
			// The first time the saved folder's row is drawn, the action mode starts and
			// historyFolderId is cleared, so this happens only once.
			if(historyFolderId!=null && historyFolderId.equals(folderIdList.get(position)) ) {
				historyFolderId = null;
				startActionMode(mSetSyncFolderCallback);
			}
			v.foldername.setText(folderNameList.get(position));
			
			//filename on Click
			v.foldername.setOnClickListener(new View.OnClickListener(){					
				// Descends into the tapped folder. For example, "/" + "A" gives "/A" and "/A" +
				// "/" + "B" gives "/A/B"; the id and name are pushed onto the chain before the
				// listing request.
				public void onClick(View v){			
					historyFolderId = null;
					currentFolderId = folderIdList.get(position);
					if(DBG) {
						Log.d(TAG, "in mListView onClick,show sub-dir path.path=" + currentPathString);
					}
					if(currentPathString.equals("/")){
						currentPathString = currentPathString + folderNameList.get(position);
					}else{
						currentPathString = currentPathString+"/"+folderNameList.get(position);
					}
					if(DBG) {
						Log.d(TAG, "currentDeviceId:" + currentDeviceId + ", currentFolderId:" + currentFolderId);
						Log.d(TAG, "path:" + currentPathString);
					}
					historyFolderIdList.add(currentFolderId);
					historyFolderNameList.add(folderNameList.get(position));
					getFolderList(currentDeviceId,currentFolderId);												
				}	
			}); 
			
			//RadioButton on Click
			v.selectRadio.setOnClickListener(new View.OnClickListener() {
				// Toggles the tapped folder and forces every other listed folder to false. For
				// example, with A checked, tapping B leaves only B true; the action mode is
				// started if the tapped folder ends up selected and finished otherwise.
				public void onClick(View v) {		
					if(DBG) {
						Log.d(TAG, "on checkbox click position:" + position + ", filename:" + folderNameList.get(position) + ", fileid:" + folderIdList.get(position));
					}
					//reset whole history folder status.
					historyFolderId = null;
					isSelect.put(folderIdList.get(position), !isSelect.get(folderIdList.get(position))); 
					for(int i=0;i<folderIdList.size();i++){
						if(i != position){
							isSelect.put(folderIdList.get(i),false);
						}
						if(DBG) {
							Log.d(TAG,"i="+i+","+isSelect.get(folderIdList.get(i)).toString());
						}
					}
					folderAdapter.notifyDataSetChanged(); 
					if(isSelect.get(folderIdList.get(position))){						
						startActionMode(mSetSyncFolderCallback);
					}else{
						if(applyActionMode!=null){
							applyActionMode.finish();
						}
					}	
				}			
			});
			return convertView;
		}	
	}
	
	/**
	 * Receives results from the account helper; a "token_action_get" command also ends the loading
	 * state by hiding the progress bar and showing the list.
	 */
	class MyAsusAccountHelper extends AsusAccountHelper {

		public MyAsusAccountHelper(Context context) {
			super(context);
		}

		@Override
		protected void HandleTokenRequest(Bundle bnd) {
			if(DBG) {
				Log.d(TAG, "HandleTokenRequest");
			}
			String command = null;
			String accountType = null;
			String accountName = null;
			if(bnd != null) {
				command = bnd.getString("TOKEN_ACTION_COMMAND");
				accountType = bnd.getString("accountType");
				accountName = bnd.getString("authAccount");
				// The token is stored before the account checks, so it is kept even when the
				// method returns early.
				tokenString = bnd.getString("authtoken");
				if(DBG) {
					Log.d(TAG, "command:" + command);
				}
				if((accountName == null) || (accountType==null)) {
					return;
				}
				if("token_action_get".equals(command)) {
					if(DBG) {
						Log.d(TAG, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_GET refresh token");
					}
					if(mProgressBar!=null)
						mProgressBar.setVisibility(View.GONE);
					if(mListView!=null && !mListView.isShown()){
						mListView.setVisibility(View.VISIBLE);
					}					
				}
				else if("token_action_is_login".equals(command)) {
					if(DBG) {
						Log.d(TAG, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_ISLOGIN refresh token");
					}
				}
				else {
					if(DBG) {
						Log.d(TAG, "MyAsusAccountHelper command other");
					}
				}
			}
		}
	}
		
////////////////////////HC Client/////////////////////////////////////	
	private ServiceConnection mRemoteConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if(DBG) {
				Log.d(TAG, "mRemoteConn in onServiceConnected");
			}
			mCloudService = new Messenger(service);	
			//begin to get device list.
			getDeviceList();			
			if(DBG) {
				Log.d(TAG, "mRemoteConn in onServiceConnected,connet to service!");
			}						
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			if(DBG) {
				Log.d(TAG, "mRemoteConn in onServiceDisconnected,disconnet to service!");
			}
			mCloudService = null;
		}		
	};

	/**
	 * Casting to the local binder gives direct access to the upload service object used on apply.
	 */
	private ServiceConnection mAUserviceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(TAG, "mAUserviceConn onServiceDisconnected");
			mAutoUploadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "mAUserviceConn in onServiceConnected");
			mAutoUploadService = ((AutoUploadService.LocalBinder)service).getService();
		}
		
	};
	
	/**
	 * Binds both services and retries each bind once if it returns false. If either still fails,
	 * the loading state is cleared, a message is shown and onDestroy is invoked.
	 */
	private void doBindService() {
		if(DBG) {
			Log.d(TAG, "in doBindService!");
		}
		Intent bindIntent = new Intent();
		Intent bindAUIntent = new Intent();
		boolean isSuccessForBindToCFS = false;
		boolean isSuccessForBindToAutoUploadService = false;
		bindIntent.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.CloudStorageService");
        isSuccessForBindToCFS = bindService(bindIntent, mRemoteConn, Context.BIND_AUTO_CREATE);
        if(DBG) {
        	Log.d(TAG, "doBindService isSuccessForBindToCFS:" + isSuccessForBindToCFS);
        }
		if(!isSuccessForBindToCFS){
			isSuccessForBindToCFS = bindService(bindIntent, mRemoteConn, Context.BIND_AUTO_CREATE);
		}
		
		bindAUIntent.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
		isSuccessForBindToAutoUploadService = bindService(bindAUIntent, mAUserviceConn, Context.BIND_AUTO_CREATE);
		if(DBG) {
			Log.d(TAG, "doBindService isSuccessForBindToAutoUploadService:" + isSuccessForBindToAutoUploadService);
		}
		if(!isSuccessForBindToAutoUploadService) {
			isSuccessForBindToAutoUploadService = bindService(bindAUIntent, mAUserviceConn, Context.BIND_AUTO_CREATE);
		}
		Log.d(TAG, "doBindService isSuccessForBindToCFS:" + isSuccessForBindToCFS + ", isSuccessForBindToAutoUploadService:" + isSuccessForBindToAutoUploadService);
		if(!(isSuccessForBindToAutoUploadService&&isSuccessForBindToCFS)) {
			if(mProgressBar!=null){
				mProgressBar.setVisibility(ProgressBar.GONE);				
			}
			if(mListView!=null && !mListView.isShown()){
				mListView.setVisibility(ListView.VISIBLE);
			}
			Toast.makeText(AutoUploadSetShareFolder.this, R.string.Fail_to_bind_service, Toast.LENGTH_LONG).show();
			onDestroy();
		}
	}
	
	/**
	 * Without a network it only clears needToUpdate, so later folder requests send nothing. With a
	 * token and a connected service it sends request type 21 with argument "1" and cloud type 6,
	 * and hides the list behind the progress bar until the reply arrives.
	 */
	private void getDeviceList() {
		if(DBG) {
			Log.d(TAG, "getDeviceList");
		}
		if(checkNetWork(this)){
			needToUpdate = true;		
			if(tokenString != null && !tokenString.equals("") && mCloudService != null) {
				int type = 21;
				int mCloudType = 6;
				MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
				MsgObj msgObj = new MsgObj(storageObj);
				msgObj.setArgument("1");
				sendMessage(type, msgObj);
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
				if(mListView!=null && mListView.isShown()){
					mListView.setVisibility(ListView.GONE);
				}		
			}else {
				if(tokenString==null) {
					Log.e(TAG, "in getDeviceList,token is null.");
				}
				Toast.makeText(this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
			}
		}else {
			needToUpdate = false;
		}
	}

	/**
	 * Keeps the saved chain only when the chosen device is the saved device; otherwise the whole
	 * history is dropped and the automatic walk is turned off. currentDeviceId must be non-null.
	 */
	private void discardHistoryOfOtherDevice() {
		if(!currentDeviceId.equals(historyDeviceId)) {
			historyFolderIdList.clear();
			historyFolderNameList.clear();
			historyFolderId = null;
			historyFolderName = null;
			historyDeviceId = null;
			countForBrowseHistoryFolder = 0;
			isBrowseHistoryFolder = false;
		}
	}

	/**
	 * Clears the current rows and selection and closes the action mode before asking, so old rows
	 * never mix with the new listing. An empty fileId requests the root and any other value
	 * requests that folder's children; fileId must be non-null, and the reply is handled by
	 * GetDeviceListHandler.
	 */
	public void getFolderList(String deviceId,String fileId) {
		if(DBG) {
			Log.d(TAG, "getFolderList needToUpdate:" + needToUpdate);
		}
		folderIdList.clear();
		folderNameList.clear();			
		folderisCheckedHashMap.clear();	
		if(applyActionMode!=null){
			applyActionMode.finish();
		}
		if(needToUpdate){
			int type = 8;
			int mCloudType = 6;
			if(tokenString == null) {
				Log.e(TAG, "in getFolderList,token is null.");
				Toast.makeText(this, R.string.Notice_no_folder, Toast.LENGTH_LONG).show();
			}else{
				MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
				storageObj.setDeviceId(deviceId);
				MsgObj msgObj = AWSMsgObjHelper.createGetRootFolderMsgObj(storageObj);		
				MsgObj msgObj2 = AWSMsgObjHelper.createGetChildFolderMsgObj(storageObj, fileId);
				if(fileId.equals("")) {
					if(DBG) {
						Log.d(TAG, "List root dir.");
					}
					pathIconImageView.setImageResource(R.drawable.path_back_selector);
					sendMessage(type, msgObj);
				}else {
					if(DBG) {
						Log.d(TAG, "List sub dir.");
					}
					pathIconImageView.setImageResource(R.drawable.path_back_selector);
					sendMessage(type, msgObj2);
				}	
				// The progress bar stays up and the list stays hidden until a final page or a
				// failure reply restores them.
				if(mProgressBar!=null && !mProgressBar.isShown()){
					mProgressBar.setVisibility(ProgressBar.VISIBLE);				
				}	
				if(mListView!=null && mListView.isShown()){
					mListView.setVisibility(ListView.GONE);
				}		
			}
		}			
	}
	
	/**
	 * Sends request type 16 with the parent id and name for currentDeviceId. On a success result
	 * with what 111, the handler reloads the listing of currentFolderId; nothing is sent without a
	 * token.
	 */
	public void createFolder(String fileParentId,String filename){
		int type = 16;
		int mCloudType = 6;
		if(tokenString == null) {
			Log.e(TAG, "in createFolder,token is null.");
		}else{
			MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
			storageObj.setDeviceId(currentDeviceId);
			if(DBG) {
				Log.d(TAG, "fileParentId =" + fileParentId);
			}
			MsgObj msgObj = AWSMsgObjHelper.createCreateFolderMsgObj(storageObj, fileParentId, filename);
			sendMessage(type, msgObj);
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
			if(mListView!=null && mListView.isShown()){
				mListView.setVisibility(ListView.GONE);
			}		
		}
	}
	
	/**
	 * Dispatches service replies by msg.what; every reply is ignored unless both services are
	 * connected.
	 */
	@SuppressLint("HandlerLeak")
	private class GetDeviceListHandler extends Handler {
		MsgObj msgObj = null;
		@Override
		public void handleMessage(Message msg) {
			if(mAutoUploadService != null && mCloudService != null) {
				switch (msg.what) {	
					// On result code 1, each storage adds its id and name at the same index. A
					// single device skips the device list and opens its root; otherwise the device
					// names are shown.
					case 120:
						if(DBG) {
							Log.d(TAG, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
						}
						Bundle data = msg.getData();
						data.setClassLoader(MsgObj.class.getClassLoader());
						msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");
						if(msgObj.getResultCode() == 1) {
							storages = msgObj.getStorageObjs();
							if(DBG) {
								Log.d(TAG, "storages.length=" + storages.length);
							}
							if(storages.length == 0) {
								Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();	
							}
							
							// These lists are appended to, so callers reset them before asking
							// again, as the path icon does.
							for(int i = 0; i < storages.length; i++) {
								deviceIdList.add(storages[i].getDeviceId());
								deviceNameList.add(storages[i].getStorageName());					
							}
							String[] str = new String[deviceNameList.size()];
							for(int i=0;i<deviceNameList.size();i++) {
								str[i] = deviceNameList.get(i);
								if(DBG) {
									Log.d(TAG, "device["+ i + "]=" + str[i] + "\n");
								}						
							}
							adapter = new ArrayAdapter<String>(AutoUploadSetShareFolder.this, android.R.layout.simple_list_item_1, str);
							if(deviceNameList.size() == 1){
								isDeviceListShow = false;
								currentPathString = "/";
								currentDeviceId = deviceIdList.get(0);
								// DeviceMonitor entries must exist before any listing reply,
								// because that reply writes into the dirMap of currentDeviceId.
								setDeviceContent();
								if(DBG) {
									Log.d(TAG, "handleMessage deviceNameList.size() == 1 and go to getFolderList");
								}
								
								discardHistoryOfOtherDevice();
								
								getFolderList(currentDeviceId,"");
							}else{
								mListView.setAdapter(adapter);								
								pathIconImageView.setImageResource(R.drawable.asus_ep_ic_path_root);
								pathStringTextView.setText("");	
								setDeviceContent();
								if(mProgressBar!=null){
									mProgressBar.setVisibility(ProgressBar.GONE);								
								}		
								if(mListView!=null && !mListView.isShown()){
									mListView.setVisibility(ListView.VISIBLE);
								}						
							}
						}else {
							if(DBG) {
								Log.d(TAG, "msgObj.getErrMsg():" + msgObj.getErrMsg());
							}
							// Error 2 shows a token message and asks the helper to refresh the
							// token, returning with the progress bar still visible.
							if(msgObj.getErrMsg() == 2){
								Toast.makeText(AutoUploadSetShareFolder.this, R.string.token_invalid, Toast.LENGTH_LONG).show();
								mAsusAccountHelper.refreshAuthToken("com.teltario.account.asusservice", "com.teltario.asusservice.aae");
								return;
							}
							if(mProgressBar!=null){
								mProgressBar.setVisibility(ProgressBar.GONE);
							}		
							if(mListView!=null && !mListView.isShown()){
								mListView.setVisibility(ListView.VISIBLE);
							}		
						}
						break;
					// Folder-listing reply, possibly one page of several. For example, with a
					// saved chain [A,B] on the same device, the root reply is hidden and A is
					// requested, then B is requested, and B's reply ends the walk and shows its
					// folders with the saved folder checked.
					case 104:						
						Bundle data1 = msg.getData();
						data1.setClassLoader(MsgObj.class.getClassLoader());
						msgObj = (MsgObj) data1.getParcelable("bundle_key_msgobj");
						MsgObj.FileObj[] tmpFile = AWSMsgObjHelper.getGetFolderResponse(msgObj);
						
						if(msgObj != null && msgObj.getResultCode() == 1) {
							if(DBG) {
								Log.d(TAG, "msgObj.getFileObjFiles().length ="+ msgObj.getFileObjFiles().length);

								Log.d(TAG, "countForBrowseHistoryFolder:" + countForBrowseHistoryFolder + ", historyFolderIdList.size():" + historyFolderIdList.size());
							}
							
							// The walk ends once every saved level has been entered; this also
							// guarantees the index used further down stays inside the chain.
							if(countForBrowseHistoryFolder >= historyFolderIdList.size()) {
								isBrowseHistoryFolder = false;
							}
							
							// A missing file array counts as empty and resets currentFolderId to
							// "".
							if(tmpFile == null) {
								if(DBG) {
									Log.d(TAG, "in AutoUploadSetShareFolder,CloudStorageServiceHandlerMsg,files is null.");
								}
								tmpFile = new MsgObj.FileObj[0];
								currentFolderId = "";				
							}	
							boolean isEndPage = msgObj.getEndPage();
							if(DBG) {
								Log.d(TAG, "tmpFile.length=" + tmpFile.length + ", isEndPage:" + isEndPage);
							}
							
							// An empty but present array leaves currentFolderId as it was, for
							// example the id set by the folder click.
							if(tmpFile.length!=0) {
								currentFolderId = tmpFile[0].getParentId();
							}

							List<String> tmpFolderIdList = new ArrayList<String>();
							List<String> tmpFolderNameList = new ArrayList<String>();
							boolean isHasFolder = false;
							// Only directories are kept; each is cached as [name, parent id,
							// hasChild], where hasChild is "true" or null.
							for (MsgObj.FileObj file : tmpFile) {							
								if(file.getIsDirectory()){
									isHasFolder = true;
									String folderid = file.getFileId();
									String parentid = file.getParentId();
									String hasChild = null;
									if(file.getHasChild()) {
										hasChild = "true";								
									}
									String foldername = file.getFileName();
									deviceContentHashMap.get(currentDeviceId).dirMap.put(folderid, setFolderParament(parentid, hasChild, foldername));
									tmpFolderIdList.add(folderid);
									tmpFolderNameList.add(foldername);
								}								
							}
							
							//Remove invalid history folder id.
							if(!isHasFolder && isBrowseHistoryFolder) {
								isBrowseHistoryFolder = false;
								for(int i=countForBrowseHistoryFolder;i < historyFolderIdList.size(); ) {
									if(DBG) {
										Log.d(TAG, "remove foldername:" + historyFolderNameList.get(i) + ", folderid:" + historyFolderIdList.get(i));
									}
									historyFolderIdList.remove(i);
									historyFolderNameList.remove(i);
								}								
							}
							if(DBG) {
								Log.d(TAG, "isHasFolder:" + isHasFolder + ", isBrowseHistoryFolder:" + isBrowseHistoryFolder + ", currentPathString:" + currentPathString);
							}
							// Listed pages are appended to folderIdList, which getFolderList
							// emptied before the request, so several pages add up; str is used
							// only for its length.
							if(!isBrowseHistoryFolder) {
								if(DBG) {
									Log.d(TAG, "currentFolderId="+currentFolderId);									
								}
								
								String[] str;
								if(tmpFolderNameList.size() == 0) {
									str = new String[0];
								}else {
									str = new String[tmpFolderNameList.size()];
								}
								
								for(int i=0;i<tmpFolderNameList.size();i++) {
									str[i] = tmpFolderNameList.get(i);
									if(DBG) {
										Log.d(TAG, "str["+ i + "]=" + str[i]);
									}						
								}
								
								folderIdList.addAll(tmpFolderIdList);
								if(DBG) {
									Log.d(TAG, "MSG_CLOUD_RESPONE_FOLDER_LIST folderIdList.size():" + folderIdList.size());					
								}
								
								folderNameList.addAll(tmpFolderNameList);	
								for(int i=0;i<str.length;i++){
									// Only the saved folder starts checked, and every listed id
									// gets a map entry, which getView relies on.
									if(historyFolderId!=null && historyFolderId.equals(tmpFolderIdList.get(i))) {
										folderisCheckedHashMap.put(tmpFolderIdList.get(i), true);
										if(DBG) {									
											Log.d(TAG, "folder[" + i + "] is sync folder:true.");							
										}								
									}else {
										folderisCheckedHashMap.put(tmpFolderIdList.get(i), false);
										if(DBG) {									
											Log.d(TAG, "folder[" + i + "] is sync folder:false.");							
										}	
									}
								}						
								// Only the final page restores the list, updates the path text and
								// refreshes the adapter; creating folders is offered only below a
								// device root.
								if(isEndPage) {
									if(tmpFile.length == 0) {
										if(applyActionMode != null) {
											applyActionMode.finish();
										}
									}
									if(mProgressBar!=null && mProgressBar.isShown()) {
										mProgressBar.setVisibility(ProgressBar.GONE);
									}		
									if(mListView!=null && !mListView.isShown()) {
										mListView.setVisibility(ListView.VISIBLE);
									}		
									if(currentPathString.equals("/") || currentPathString.equals("")){
										createFolderItem.setVisible(false);
									}else{
										createFolderItem.setVisible(true);
									}
									if(DBG) {
										Log.d(TAG, "in get repones getFolderList path:" + currentPathString);
									}
									pathStringTextView.setText(currentPathString);
									folderAdapter.notifyDataSetChanged();
								}
							}else if(isEndPage && historyFolderIdList != null){
								if(DBG) {
									Log.d(TAG, "mRemoteConn getFolderList historyFolderIdList.get(" + countForBrowseHistoryFolder + "):" + historyFolderIdList.get(countForBrowseHistoryFolder) + ", historyFolderNameList.get(countForBrowseHistoryFolder):" + historyFolderNameList.get(countForBrowseHistoryFolder));
								}
								if(currentPathString.equals("/")){								
									currentPathString = currentPathString + historyFolderNameList.get(countForBrowseHistoryFolder);
								}else {									
									currentPathString = currentPathString+ "/" + historyFolderNameList.get(countForBrowseHistoryFolder);
								}
								getFolderList(currentDeviceId,historyFolderIdList.get(countForBrowseHistoryFolder));
							}
							// One level is counted per final page, and this happens after the next
							// request is sent.
							if(isEndPage) {
								countForBrowseHistoryFolder++;
							}
						}else {
							isBrowseHistoryFolder = false;
							
							if(msgObj.getResultCode() != 1) {
								int errorCode = msgObj.getErrMsg();
								if(DBG) {
									Log.d(TAG, "errorCode:" + errorCode);
								}
								if(errorCode == 6990) {
									Toast.makeText(AutoUploadSetShareFolder.this, getResources().getString(R.string.homecloud_offline), Toast.LENGTH_LONG).show();
								}else {
									Toast.makeText(AutoUploadSetShareFolder.this, getResources().getString(R.string.Notice_no_folder), Toast.LENGTH_LONG).show();
								}
							}
							if(mProgressBar!=null) {
								mProgressBar.setVisibility(ProgressBar.GONE);
							}		
							if(mListView!=null && !mListView.isShown()) {
								mListView.setVisibility(ListView.VISIBLE);
							}		
							// Rolls the path back to the level still on screen: a failed root
							// returns to device-list mode with "", and otherwise the last segment
							// is trimmed, for example "/A/B" becomes "/A".
							if(currentPathString.equals("/")){
								isDeviceListShow = true;
								currentPathString = "";
								if(applyActionMode!=null){
									applyActionMode.finish();
								}
							}
							if(!currentPathString.equals("/") && !currentPathString.equals("")) {
								currentPathString = currentPathString.substring(0, currentPathString.lastIndexOf('/'));														
							}
							if(DBG) {
								Log.d(TAG, "in get repones getFolderList path:" + currentPathString);
							}
							pathStringTextView.setText(currentPathString);					
						}
						
						break;
					// On success the loading state is cleared and the current folder is listed
					// again so the new folder appears; a failure is only logged.
					case 111:
						Bundle data2 = msg.getData();
						data2.setClassLoader(MsgObj.class.getClassLoader());
						msgObj = (MsgObj) data2.getParcelable("bundle_key_msgobj");
						if(msgObj.getResultCode()==1){
							mProgressBar.setVisibility(ProgressBar.GONE);
							if(mListView!=null && !mListView.isShown()){
								mListView.setVisibility(ListView.VISIBLE);
							}
							getFolderList(currentDeviceId,currentFolderId);
						}else{
							Log.d(TAG, "Create Folder Failed,errCode=" + msgObj.getErrMsg());
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}	
		}
	}
	
	/**
	 * Adds a DeviceMonitor for each new device id and keeps existing ones, so cached dirMaps
	 * survive a refresh. When needToUpdate is set it refreshes user, folder id and name, using the
	 * matching index in deviceNameList.
	 */
	public void setDeviceContent() {
		if(deviceIdList!=null){
			for(int i=0;i<deviceIdList.size();i++ ){
				if(deviceContentHashMap.get(deviceIdList.get(i)) == null){
					DeviceMonitor deviceMonitor = new DeviceMonitor();
					deviceMonitor.userId = mUserId;
					deviceMonitor.currentFolderId = "";		
					deviceContentHashMap.put(deviceIdList.get(i),deviceMonitor);
				}
				if(needToUpdate){
					deviceContentHashMap.get(deviceIdList.get(i)).userId = mUserId;
					deviceContentHashMap.get(deviceIdList.get(i)).currentFolderId = currentFolderId;
					deviceContentHashMap.get(deviceIdList.get(i)).devicename = deviceNameList.get(i);
				}
			}		
		}
	}
	
	/**
	 * Per-device cache whose dirMap supplies the parent id for going back and the folder name on
	 * apply.
	 */
	public class DeviceMonitor {
		HashMap<String, List<String>> dirMap;
		String userId;
		String currentFolderId;
		String devicename;
		public DeviceMonitor() {
			dirMap = new HashMap<String, List<String>>();
		}
	}
	/**
	 * The order is fixed: index 0 is the name, 1 the parent id and 2 the hasChild flag; readers
	 * use get(0) and get(1).
	 */
	public List<String> setFolderParament(String parentid,String haschild,String foldername){
		List<String> paraList = new ArrayList<String>();
		paraList.add(foldername);
		paraList.add(parentid);
		paraList.add(haschild);
		return paraList;
	}
	
	//Check Android.NetWork
	private boolean checkNetWork(Context mContext){
		boolean isOK = false;
		ConnectivityManager conManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conManager!=null){
			//checking the NetWork
			NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			if(networkInfo!=null && networkInfo.isAvailable()){
				isOK = true;
			}
		}
		return isOK;
	}
	
	/**
	 * Wraps the request under "bundle_key_msgobj" with replyTo set so the answer reaches the
	 * handler. It needs mCloudService to be connected, and a RemoteException is only printed.
	 */
	private void sendMessage(int type, MsgObj msgObj) {
		Message msg = Message.obtain(null, type);
		Bundle data = new Bundle();
		data.putParcelable("bundle_key_msgobj", msgObj);
		msg.replyTo = mClientMessenger;
		msg.setData(data);
		try {
			mCloudService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}	
	
	//Update the Colorful Display.
	private void updateColorfulTextView() {
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        final int statusH = getStatusBarHeight();
        final int actionbarH = getActionBarHeight();
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor(Color.parseColor("#3e5776"));
    }

	private int getStatusBarHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		int statusBarHeight = 0;
		// Only the default display, or an unknown one, reads the system status bar dimension;
		// resource id 0 means it was not found, and the height stays 0.
		if (display==null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return statusBarHeight;
	}

	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		// Resolves the theme's actionBarSize attribute to its dimension resource and converts that
		// to pixels.
		getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
		return actionBarHeight;
	}
	
	//Select multiple accounts when login, get the corresponding accountInfo.
	public void getAccountByUserId(String userid) {
		// Each account whose name matches starts an asynchronous token request without a failure
		// notification, and mAccountManagerCallback continues with binding.
		if(accountList.size() == 0 || userid == "") {
			if(DBG) {
				Log.d(TAG, "In AutoUpdateSetSyncFolder getAccountByUserId,no user!");
			}
			return;
		}else {		
			for(int i=0;i<accountList.size();i++) {
				Account account = accountList.get(i);
				if(account.name.equals(userid)) {					
					mCurAccount = account;
					mUserId = account.name;
					mAccountManager.getAuthToken(mCurAccount, "com.teltario.asusservice.aae", null, false, mAccountManagerCallback, null);
				}
			}
		}	
	}
	
	public void getAccoutList(){
		Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
		// One account is used directly, several open the choice dialog 24580 with their names, and
		// none shows a message.
		if(accounts!=null && accounts.length!=0){
			for (Account account : accounts ) {
				accountList.add(account);	
			}
			if(accountList.size() == 0) {
				Log.d(TAG, "In AutoUpdateSetting getAccoutList,No user login!");
			}else if(accountList.size() == 1){
				getAccountByUserId(accountList.get(0).name);
			}else{
				Bundle data = new Bundle();
				String[] accoutListArray = new String[accountList.size()];
				for(int i=0;i<accountList.size();i++){
					accoutListArray[i] = accountList.get(i).name;
				}	
				data.putStringArray("accoutlist", accoutListArray);
				showDialog(24580, data);
			}
		}else{
			Toast.makeText(AutoUploadSetShareFolder.this, "no account", Toast.LENGTH_SHORT).show();
		}
	}
		
	/**
	 * Dialog 24580 lists the names under "accoutlist"; picking one dismisses it and starts that
	 * account's token request. As a managed dialog it is created on first show and reused
	 * afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case 24580:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.accoutdialogtitle);
			final String[] array = args.getStringArray("accoutlist");
			builder.setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getAccountByUserId(array[which]);
					dialog.dismiss();					
				}				
			});
			dialog = builder.create();
			break;
		}	
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	//Handle the accountCallback Message after Account GetAuthToken.
	private AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle result = future.getResult();
				if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					tokenString = result.getString(AccountManager.KEY_AUTHTOKEN);
					//begin to get device info(Device List).
					Bundle data = new Bundle();
					data.putString("userid",mUserId);
					data.putString("token", tokenString);
					doBindService();											
				}else {
					if(DBG) {
						Log.d(TAG, "in run tokenString don't get.");
					}
				}
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
//////////////////////////////Important Callback///////////////////////////////////////
	//Folder select ActionMode
	private ActionMode.Callback mSetSyncFolderCallback = new ActionMode.Callback(){
		// Keeps the mode in applyActionMode so the list code and the handler can finish it.
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.syncfolderactionmode, menu);
			applyActionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the action mode menu is never changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;
			if(DBG) {
				Log.d(TAG, "onActionItemClicked item.getItemId():" + item.getItemId());
			}
			
			switch(item.getItemId()){
				// Takes the last checked id, with at most one checked, by indexing folderIdList
				// once per map entry; this relies on the map holding exactly the listed folders.
				case R.id.apply_setsyncfolder:
					String selectFolderId = "";
					for(int i=0;i<folderisCheckedHashMap.size();i++){
						if(folderisCheckedHashMap.get(folderIdList.get(i))){
							selectFolderId = folderIdList.get(i);
						}						
					}
					if(!selectFolderId.equals("")){
						// The folder name comes from index 0 of the dirMap entry for the selected
						// id.
						HcFolder hcFolder = new HcFolder(mUserId,currentDeviceId,deviceContentHashMap.get(currentDeviceId).devicename,selectFolderId,
								deviceContentHashMap.get(currentDeviceId).dirMap.get(selectFolderId).get(0));

			    		if(mAutoUploadService != null){		
			    			// Saves the chain followed by the selection. For example, history
			    			// [A,B] with C selected writes ID0=A, ID1=B, ID2=C and count 3, which
			    			// is the layout onCreate reads back.
			    			if(historyFolderIdList!=null) {
			    				SharedPreferences.Editor editor = mSharedHistoryFolderPreferences.edit();
								editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID, currentDeviceId);
			    				final int size = historyFolderIdList.size();
			    				if(DBG) {
			    					Log.d(TAG, "historyFolderIdList.size():" + size + ", selectFolderId:" + selectFolderId + ", currentDeviceId:" + currentDeviceId);
								}			    				
			    				
			    				for(int i=0;i<size;i++) {
			    					editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + i, historyFolderIdList.get(i));
			    					editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME + i, historyFolderNameList.get(i));
			    				}
			    				editor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + size, selectFolderId);
			    				editor.putInt(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT, size + 1);
			    				editor.commit();
			    			}
			    			mAutoUploadService.setShareFolder(hcFolder);	    		
			    		}else {
			    			Log.e(TAG, "in apply click,mAutoUploadService is dead.");
			    		}
					}
					
		            // The add-task command with the shared paths is sent and the activity finishes
		            // even when no folder was selected.
		            Intent intent = new Intent();
		            intent.setClassName(CloudStorageService.PACKAGE_NAME , "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
		            intent.putExtra("data_key_command", "command_add_task");
		            intent.putExtra("cloudtype", "homecloud");
		            intent.putExtra("app_type", "share");
		            intent.putStringArrayListExtra("real_path", realPathList);
		            startService(intent);
		            ret = true;
					finish();
					break;
			}
			return ret;		
		}
		// Empty, so applyActionMode still holds the ended mode afterwards.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	};
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Unbinds only the connections whose service object has arrived, then releases the account
	 * helper.
	 */
	@Override
	protected void onDestroy() {
		if(DBG) {
			Log.d(TAG, "on Destroy!");
		}
		if(mAutoUploadService!=null) {
			unbindService(mAUserviceConn);
		}
		if(mCloudService != null){
			unbindService(mRemoteConn);
		}
		mAsusAccountHelper.onDestroy();
		super.onDestroy();
	}
}
