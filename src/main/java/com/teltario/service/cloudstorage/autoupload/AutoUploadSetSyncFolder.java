/*
 * Lets the user pick one folder on a remote storage device as the auto-upload sync folder, and
 * optionally queue a file for upload. It takes a user id and token from the launching intent, or
 * from the platform AccountManager through a chooser when there are several accounts. It then
 * binds a Messenger-based cloud service and the local AutoUploadService. Device, folder-page and
 * create-folder replies arrive on GetDeviceListHandler, which fills parallel id and name lists and
 * caches folder metadata per device. Navigation state is shared across the click listeners, the
 * adapter and the handler: path string, current device, current folder and the device-list flag.
 * Applying a checked folder writes it to AutoUploadService and finishes the activity.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class AutoUploadSetSyncFolder extends Activity{
	public static final boolean DBG = true;	
	private static String tag = "AutoUploadSetSyncFolder.java";
	private AccountManager mAccountManager;
	/**
	 * Set by getAccountByUserId to the account whose name matches the chosen user id; its name is
	 * copied into mUserId.
	 */
	private Account mCurAccount;
	
    /**
     * Static, so each onCreate replaces the instance a previous activity left behind; it is
     * released in onDestroy.
     */
    private static AsusAccountHelper mAsusAccountHelper;	
	/**
	 * Obtained from the local binder in mAUserviceConn and reset to null on disconnect;
	 * GetDeviceListHandler drops every reply while this is null.
	 */
	private AutoUploadService mAutoUploadService;
	
	/**
	 * Filled only by getAccoutList from accounts of the fixed account type.
	 */
	List<Account> accountList;
	/**
	 * Parallel to deviceIdList: index i in both describes the same storage from the device-list
	 * reply, and the device ListView rows use the same order.
	 */
	List<String> deviceNameList;
	List<String> deviceIdList;
	/**
	 * Parallel to folderNameList; together they back folderListAdapter and are cleared by
	 * getFolderList before each new listing.
	 */
	List<String> folderIdList;  
	ArrayAdapter<String> adapter;
	/**
	 * Holds the action mode opened when a folder radio is checked, so clearing the selection or an
	 * empty listing can close it.
	 */
	private ActionMode applyActionMode;
	/**
	 * Null until onCreateOptionsMenu runs; it is shown only when the listing is below a device
	 * root.
	 */
	MenuItem createFolderItem;

	ListView mListView;
	/**
	 * Maps a device id to its DeviceMonitor, whose dirMap caches every folder seen on that device
	 * so up-navigation and apply can look up names and parents.
	 */
	HashMap<String, DeviceMonitor> deviceContentHashMap; 
	String mUserId = null;
	/**
	 * Comes from the "token" extra, the AccountManager callback, or the account helper's token
	 * refresh; requests are skipped while it is null.
	 */
	String tokenString = null;  
	ImageView pathIconImageView;
	TextView pathStringTextView;
	List<String> folderNameList;
	/**
	 * "" while devices are listed, "/" at a device root, and "/A/B" after opening A then B;
	 * up-navigation trims from the last slash.
	 */
	String currentPathString = "";
	/**
	 * After a listing this is the parent id of the first returned entry, which is the folder just
	 * listed; a folder-name click sets it to that folder's id.
	 */
	String currentFolderId;
	String currentDeviceId;
	/**
	 * When non-null at apply time, this URI is sent to AutoUploadService as an add-task command.
	 */
	String fileUri = "";	
	/**
	 * From the "setenable" extra; when true, apply also enables auto upload once and then clears
	 * the flag.
	 */
	private boolean setAutoUploadEnable = false ;
	/**
	 * Set by getDeviceList from the network check; getFolderList sends nothing while it is false.
	 */
	boolean needToUpdate = false;
	/**
	 * True while rows are devices; the ListView item listener acts only in this state.
	 */
	private boolean isDeviceListShow = true;

	/**
	 * Folder id to checked state; the same map instance is handed to folderListAdapter as
	 * isSelect, so both see one selection.
	 */
	HashMap<String, Boolean> folderisCheckedHashMap; 
	private Messenger mCloudService = null;
	private Messenger mClientMessenger = null;
    /**
     * Last storage array from a successful device-list reply.
     */
    private MsgObj.StorageObj[] storages = null;
    private ProgressBar mProgressBar = null;

	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.autoup_setsyncfolder);   
        Log.d(tag,"AutoUploadSetSyncFolder,on Create.");
		
		mAccountManager = AccountManager.get(this);			
		mAsusAccountHelper = new MyAsusAccountHelper(this);
		mAsusAccountHelper.onActivityCreated(); 
		
        mListView = (ListView)findViewById(R.id.device_list);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingprogress);
        pathStringTextView = (TextView)this.findViewById(R.id.pathstring);
        pathIconImageView = (ImageView)this.findViewById(R.id.pathicon);
        
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        if (args != null) {
        	mUserId =args.getString("userid");
        	tokenString = args.getString("token");
        	setAutoUploadEnable = args.getBoolean("setenable", false);
        	fileUri = args.getString("fileuri"); 
        }
        
        // When no sync folder name is stored, the system setting is forced to "0" so it does not
        // claim a folder is set.
        SharedPreferences sp = getSharedPreferences("AutoUploadPreferences", 0);
        if (sp != null){
	        boolean syncFolderisnull = sp.getString("hc_sync_folder_name", "").equals(""); 
	        Log.d(tag,"syncFolderisnull is "+ syncFolderisnull);
			if(syncFolderisnull) 
				Settings.System.putString(this.getContentResolver(),
						"setting_autoupload_homebox","0");    
        }
        
        accountList = new ArrayList<Account>();
        deviceNameList = new ArrayList<String>();
        deviceIdList = new ArrayList<String>();
        folderIdList = new ArrayList<String>();
        folderNameList = new ArrayList<String>();
        deviceContentHashMap = new HashMap<String, DeviceMonitor>();
        folderisCheckedHashMap = new HashMap<String, Boolean>();

        // Replies from the cloud service come back through this messenger, so it must exist before
        // any sendMessage call sets it as replyTo.
        mClientMessenger = new Messenger(new GetDeviceListHandler());
        if(mUserId != null && tokenString != null)
        	doBindService();
        
        if(mUserId == null || tokenString == null)
        	getAccoutList();
        
        // arg2 is the row position, which indexes deviceIdList because the device adapter was
        // built from deviceNameList in the same order. Folder rows are handled by the adapter's
        // own listeners, since isDeviceListShow is false by then.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
    				long arg3) {
    			if(isDeviceListShow){
    				isDeviceListShow = false;
    				currentPathString = "/";
        			Log.d(tag,"in mListView onClick,show root path.");		
					currentDeviceId = deviceIdList.get(arg2);					
        			getFolderList(currentDeviceId,""); 	        				
    			}
    		}
        });
        
       // Up-navigation. At "/" it returns to the device list and replaces the device lists,
       // because the device-list reply appends to them. Deeper, the path is trimmed by one level
       // and the parent folder is listed again.
       pathIconImageView.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			Log.d(tag,"in pathIconImageView onClick,path:"+currentPathString);
			if (currentPathString.equals("/")){
				isDeviceListShow = true;
				createFolderItem.setVisible(false);
				currentDeviceId = null;
				deviceNameList = new ArrayList<String>();
	            deviceIdList = new ArrayList<String>();
	            getDeviceList();
			}else{
				if(!currentPathString.equals("")){
					// For "/A" lastIndexOf('/') is 0, so this yields "" and the root is relisted.
					// For "/A/B" it yields "/A".
					currentPathString = currentPathString.substring(0,currentPathString.lastIndexOf('/'));
				}
				if(currentPathString.equals("")){
					Log.d(tag,"in pathIconImageView onClick,back to root dir.");	
					currentPathString="/";
					getFolderList(currentDeviceId,"");
				}else{
					// currentFolderId is the folder now displayed, so entry 1 of its cached
					// parameters (parent id) is the folder one level up.
					getFolderList(currentDeviceId,deviceContentHashMap.get(currentDeviceId).dirMap.get(currentFolderId).get(1)); 
				}	
			}
		}});
   
        Log.d(tag,"in onCreate,userid = "+mUserId+",hasToken = "+(tokenString != null));
    }
	
	/**
	 * The body is empty, so nothing is placed in outState, not even the default view state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {	
	}
	/**
	 * Styles the action bar, inflates the menu and keeps the create-folder item hidden until a
	 * subfolder is listed. It then sizes the colour strip, which needs the action bar to be
	 * present.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {   	
    	getActionBar().setDisplayShowHomeEnabled(false);
    	getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3e5776")));
    	getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		getActionBar().setTitle(R.string.autoupsettitle);
        getMenuInflater().inflate(R.menu.syncfoldermenu, menu);
        createFolderItem = menu.findItem(R.id.add_new_folder);
        createFolderItem.setVisible(false);
        
        updateColorfulTextView();
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Status and action bar heights can change with orientation, so the strip height is recomputed
     * before the framework handles the change.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	updateColorfulTextView();
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Home acts as back. The add-folder item opens a name dialog, and a non-empty name creates the
     * folder inside currentFolderId; an empty name skips the request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == android.R.id.home){
    		onBackPressed();
    		return true;
    	}else if(item.getItemId() == R.id.add_new_folder){
    		Log.d(tag,"in onOptionsItemSelected,create new folder!");
    		final EditText filename = new EditText(this);
    		AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.autoupcreatefolder)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(filename)
            .setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {											
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if(filename.getText().toString() != null && 
								!filename.getText().toString().equals("")){
							createFolder(currentFolderId, filename.getText().toString());
							
							arg0.dismiss();
						}
					} 
            }).setNegativeButton(R.string.cancle, null).create();  

            dialog.show();    		
    	}    	
    	return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Binds the cloud service and AutoUploadService by explicit class name, retrying each bind
	 * once if it returns false. If either still fails, the progress bar is hidden, the list shown,
	 * a toast raised and onDestroy invoked directly.
	 */
	private void doBindService() {
		Log.d(tag,"in doBindService!");
		Intent bindIntent = new Intent();
		Intent bindAUIntent = new Intent();
		bindIntent.setClassName(CloudStorageService.PACKAGE_NAME, CloudStorageService.class.getName());
		boolean isSuccessForBindToCFS = bindService(bindIntent, mRemoteConn,            		
				Context.BIND_AUTO_CREATE);
		Log.d(tag, "doBindService isSuccessForBindToCFS:" + isSuccessForBindToCFS);
		if (!isSuccessForBindToCFS) {
			isSuccessForBindToCFS = bindService(bindIntent, mRemoteConn,     
					Context.BIND_AUTO_CREATE);
		}
		bindAUIntent.setClassName(CloudStorageService.PACKAGE_NAME, AutoUploadService.class.getName());
		boolean isSuccessForBindToAutoUploadService = bindService(bindAUIntent, mAUserviceConn,            		
				Context.BIND_AUTO_CREATE);
		Log.d(tag, "doBindService isSuccessForBindToAutoUploadService:" + isSuccessForBindToAutoUploadService);
		if (!isSuccessForBindToAutoUploadService) {	        								
			isSuccessForBindToAutoUploadService = bindService(bindAUIntent, mAUserviceConn,      
					Context.BIND_AUTO_CREATE);
		}
		Log.d(tag, "doBindService isSuccessForBindToCFS:" + isSuccessForBindToCFS + ", isSuccessForBindToAutoUploadService:" + isSuccessForBindToAutoUploadService);
		if (isSuccessForBindToAutoUploadService == false || isSuccessForBindToCFS == false) {
			if(mProgressBar != null)
		    	mProgressBar.setVisibility(View.GONE);
			if(mListView != null && !mListView.isShown())
				mListView.setVisibility(View.VISIBLE);
			Toast.makeText(this, R.string.Fail_to_bind_service, Toast.LENGTH_LONG).show();
			onDestroy();
		}
   }
	
	/**
	 * Connecting wraps the binder in a Messenger and requests the device list right away, since
	 * getDeviceList shows a no-device toast while mCloudService is null.
	 */
	private ServiceConnection mRemoteConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(tag,"mRemoteConn in onServiceConnected");
			mCloudService = new Messenger(service);
			getDeviceList();
			Log.d(tag,"mRemoteConn in onServiceConnected,connet to service!");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(tag,"mRemoteConn in onServiceDisconnected,disconnet to service!");
			mCloudService = null;
		}
    };
    
	/**
	 * The cast to AutoUploadService.LocalBinder holds only when the service returns that binder
	 * type, as a service in this process does.
	 */
	private ServiceConnection mAUserviceConn = new ServiceConnection() {
    	@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(tag,"mAUserviceConn onServiceDisconnected");
			mAutoUploadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(tag,"mAUserviceConn in onServiceConnected");
			mAutoUploadService = ((AutoUploadService.LocalBinder) service)
					.getService();
		}

	};
	
    /**
     * With no network, needToUpdate turns false and nothing is sent. With network, it needs a
     * non-empty token and a connected messenger. It sends a type 21 request with cloud type 6 and
     * argument "1", then shows the progress bar and hides the list until the reply arrives.
     */
    private void getDeviceList(){
    	Log.d(tag,"getDeviceList" );
    	int type = 21;
		
    	if(!checkNetWork(this)){ 				
			needToUpdate = false;
		} else{
			needToUpdate = true;
			if(tokenString == null || tokenString.equals("") || mCloudService == null){
				if(tokenString == null){
					Log.e(tag, "in getDeviceList,token is null.");					
				}
				Toast.makeText(this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
			} 
			else{ 
		        int mCloudType = 6;
		        
		        MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
		        MsgObj msgObj = new MsgObj(storageObj);
		        msgObj.setArgument("1");
		        
					sendMessage(type, msgObj);
					mProgressBar.setVisibility(View.VISIBLE);
					if(mListView != null && mListView.isShown())
						mListView.setVisibility(View.GONE);					
			}
		} 
	
    } 
    
    /**
     * Built in onCreate on the main thread, so replies run on the UI thread. It handles three
     * reply types: the device list (120), folder pages (104) and folder creation (111).
     */
    @SuppressLint("HandlerLeak") 
    private class GetDeviceListHandler extends Handler {    	
	    MsgObj msgObj = null;

		@Override
		public void handleMessage(Message msg) {
		    // Replies that arrive before both services are connected, or after either disconnects,
		    // are dropped.
		    if (mAutoUploadService == null || mCloudService == null){
		    	return;
		    }		    
		

		    switch (msg.what){
		     	case 120: {
		    		Log.d(tag, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
		    		
		    		// The parcel comes from another component, so the bundle needs MsgObj's class
		    		// loader before getParcelable can rebuild it.
		    		Bundle data = msg.getData();
		        	data.setClassLoader(MsgObj.class.getClassLoader());
		        	msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
		        	
		        	// Result code 1 is treated as success. Anything else goes to the error branch,
		        	// which returns without reaching break.
		        	if (msgObj.getResultCode() == 1) {
		        		storages = msgObj.getStorageObjs();
		        		Log.d(tag, "storages.length="+storages.length);   
		        		if(storages.length == 0)    {
		        			Toast.makeText(AutoUploadSetSyncFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();		        			
		        		}
		        		// Entries are appended, so repeated replies duplicate rows unless the
		        		// lists were replaced first, as up-navigation does.
		        		for(int i=0; i<storages.length; i++)
		        		{
		        			deviceIdList.add(storages[i].getDeviceId()); 
		        			deviceNameList.add(storages[i].getStorageName());   		                  
		        		}
		        		
		        		String[] str = new String[deviceNameList.size()];   
		        		for (int i=0; i < deviceNameList.size(); i++) {  
		        			str[i] = deviceNameList.get(i);   		                  
		        			Log.d(tag, "device["+i+"]="+str[i]+"\n");   
		        		}  
		        		
		        		adapter = new ArrayAdapter<String>(AutoUploadSetSyncFolder.this, android.R.layout.simple_list_item_1, str);  

		        		// With exactly one device the chooser is skipped and its root is opened
		        		// directly. setDeviceContent must run first so the folder reply finds a
		        		// DeviceMonitor for currentDeviceId. With zero devices the empty adapter
		        		// is shown.
		        		if(deviceNameList.size() == 1){  
		        			isDeviceListShow = false;
		        			currentPathString = "/";
		        			currentDeviceId = deviceIdList.get(0);
		        			setDeviceContent();
		        			getFolderList(currentDeviceId,""); 	        				
		        		}else{ 		        			
			        		mListView.setAdapter(adapter);  
			        		pathIconImageView.setImageResource(R.drawable.asus_ep_ic_path_root); 
			        		pathStringTextView.setText("");
			        		setDeviceContent();
			        		if(mProgressBar != null)
			        	    	mProgressBar.setVisibility(View.GONE);
			        		if(mListView != null && !mListView.isShown())
			    				mListView.setVisibility(View.VISIBLE);
		        		}
		        		
		        		
		        	}else {
		        		Log.d(tag, "111 msgObj.getErrMsg():" + msgObj.getErrMsg());
		        		// 2: token invalid
		        		if(msgObj.getErrMsg() == 2) {
		        			Toast.makeText(AutoUploadSetSyncFolder.this, R.string.token_invalid, Toast.LENGTH_LONG).show();
		        			mAsusAccountHelper.refreshAuthToken("com.teltario.account.asusservice","com.teltario.asusservice.aae");
		        		} else {
		        			if(mProgressBar != null)
				        		mProgressBar.setVisibility(View.GONE);
							if(mListView != null && !mListView.isShown())
	    						mListView.setVisibility(View.VISIBLE);
		        		}
		        		return;
		        	}
		            	
		             break;
		        }
		        // A folder listing can arrive in several pages. Each page appends its folders, and
		        // only the page flagged as the end page builds the adapter and updates the path
		        // bar.
		        case 104: {
		        	Bundle data = msg.getData();
		        	data.setClassLoader(MsgObj.class.getClassLoader());
		        	msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
		        	MsgObj.FileObj[] tmpFile;
		        	tmpFile = AWSMsgObjHelper.getGetFolderResponse(msgObj);	        	 
		        		     	
		        	if(msgObj!=null&&msgObj.getResultCode() == 1){ 
		        		Log.d(tag,"msgObj.getFileObjFiles().length ="+msgObj.getFileObjFiles().length);    		
		        		
		        		// A null file array is treated as an empty folder, and currentFolderId is
		        		// reset to "".
		        		if (tmpFile == null) {
		        			Log.d(tag, "in AutoUploadSetSyncFolder,CloudStorageServiceHandlerMsg,files is null.");
		        			tmpFile = new MsgObj.FileObj[0];
		        			currentFolderId = "";
		        		}	        		 
		        		if (tmpFile.length != 0) {
		        			currentFolderId = tmpFile[0].getParentId();
		        		} 
		        		boolean isEndPage = msgObj.getEndPage();
		    			Log.d(tag,"tmpFile.length="+tmpFile.length +", isEndPage:" + isEndPage + ", currentFolderId="+currentFolderId);
		        		
		    			int l = tmpFile.length;
		    			List<String> tmpFolderIdList = new ArrayList<String>();
		    			List<String> tmpFolderNameList = new ArrayList<String>();
		    			for(int i = 0;i<l;i++){    			    			 
		    				// Only directories are kept. Each is cached in the device's dirMap as
		    				// [name, parent id, "true" or null for has-child], which is the order
		    				// setFolderParament builds.
		    				if(tmpFile[i].getIsDirectory()){ 
		    					String folderid = tmpFile[i].getFileId(); 
		    					String parentid = tmpFile[i].getParentId(); 
		    					String s = tmpFile[i].getHasChild() ? "true" : null; 
		    					String foldername = tmpFile[i].getFileName(); 
		    					// Needs a DeviceMonitor for currentDeviceId, which
		    					// setDeviceContent creates when the device list arrives.
		    					deviceContentHashMap.get(currentDeviceId).dirMap.put(folderid,
		    							setFolderParament(parentid, s, foldername)); 
		    					
		    					tmpFolderIdList.add(folderid);
		    					tmpFolderNameList.add(foldername);	    						    					 	
		    				} 
		    			}  
		    			
		    			// One slot per kept folder name, so str.length equals
		    			// tmpFolderIdList.size() in the loop below.
		    			String[] str ;
		    			if (tmpFolderNameList.size() == 0) {
		                    str = new String[0]; 
		    			}else {
		    				str = new String[tmpFolderNameList.size()];
		    			}
		    			
		    			for (int i=0; i < tmpFolderNameList.size(); i++) {
		    				str[i] = tmpFolderNameList.get(i);	      		                  
		    				Log.d(tag, "str["+i+"]="+str[i]);	    			                  
		    			}
		    			
		    			// getFolderList cleared these lists before the request, so appending
		    			// gathers all pages of one listing.
		    			folderIdList.addAll(tmpFolderIdList);
		    			folderNameList.addAll(tmpFolderNameList);
		    			
		    			// The folder already saved as the sync folder is pre-checked. If its id is
		    			// "f2" and this page has "f1","f2", the map gets f1=false and f2=true.
		    			HcFolder tmpHcFolder = mAutoUploadService.readSyncFolder();
		    			for (int i=0; i < str.length; i++) {
		    				if(tmpHcFolder != null && tmpHcFolder.getFolderId().equals(tmpFolderIdList.get(i))){
		    					folderisCheckedHashMap.put(tmpFolderIdList.get(i), true);
		    					Log.d(tag, "folder["+i+"] is sync folder:true.");
		    				}else{
		    					folderisCheckedHashMap.put(tmpFolderIdList.get(i), false);
		    					Log.d(tag, "folder["+i+"] is sync folder:false.");
		    				}
		    				
		    			}
		    			// An empty final listing closes any open action mode, since no folder can
		    			// be selected. The create-folder item appears only below a root: hidden at
		    			// "/", shown at "/A".
		    			if (isEndPage){
		    				if(tmpFile.length == 0 && applyActionMode != null)
		    					applyActionMode.finish();
		                    folderListAdapter folderAdapter = new folderListAdapter(AutoUploadSetSyncFolder.this,folderisCheckedHashMap);
		                   	mListView.setAdapter(folderAdapter);
		                   	
		                	if(mProgressBar != null && mProgressBar.isShown())
		                    	mProgressBar.setVisibility(View.GONE);
		            		if(mListView != null && !mListView.isShown())
		        				mListView.setVisibility(View.VISIBLE);
		    	        	if(currentPathString.equals("/") || currentPathString.equals(""))
		    	    			createFolderItem.setVisible(false);
		    	    		else
		    	    			createFolderItem.setVisible(true);
		        			Log.d(tag,"in get repones getFolderList path:"+currentPathString);
		        			pathStringTextView.setText(currentPathString); 
		    			}		    	        	
		        	}else{  
		        		// On failure a toast is shown, using the home-cloud-offline text for code
		        		// 6990. The navigation step already taken is then undone.
		        		int errorCode = msgObj.getErrMsg();
		        		Log.d(tag,"errorCode:"+errorCode);
		        		// 6990: home cloud offline
		        		if(errorCode == 6990){
		        			Toast.makeText(AutoUploadSetSyncFolder.this,
		        					AutoUploadSetSyncFolder.this.getResources().getString(R.string.homecloud_offline),
		        					Toast.LENGTH_LONG  ).show();
		        		}else
			        		Toast.makeText(AutoUploadSetSyncFolder.this,
			        				AutoUploadSetSyncFolder.this.getResources().getString(R.string.Notice_no_folder),
			        				Toast.LENGTH_LONG  ).show();
		        		if(mProgressBar != null)
		        		mProgressBar.setVisibility(View.GONE);
		        		if(mListView != null && !mListView.isShown())
	    				mListView.setVisibility(View.VISIBLE);
		        		// A failed root listing goes back to device-list mode: the path becomes ""
		        		// and the action mode is closed.
		        		if(currentPathString.equals("/")){
		        			isDeviceListShow = true;
		        			currentPathString = "";
		        			if(applyActionMode != null)
		        			applyActionMode.finish();
		        		}
		        		// A failed subfolder listing drops the last path segment the click had
		        		// added; for example "/A/B" becomes "/A".
		        		if(!currentPathString.equals("/") && !currentPathString.equals("")){
							currentPathString = currentPathString.substring(0,currentPathString.lastIndexOf('/'));
						}	
		            	Log.d(tag,"in get repones getFolderList path:"+currentPathString);
	        			pathStringTextView.setText(currentPathString); 
		        		return;
		        	}
		        	break;
		        }
		        // After a successful create, the folder that was open is listed again so the new
		        // child appears. On failure only the error code is logged.
		        case 111: {
		        	Bundle data = msg.getData();
		        	data.setClassLoader(MsgObj.class.getClassLoader());
		        	msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
		        	if(msgObj.getResultCode() == 1){
		        		mProgressBar.setVisibility(View.GONE);
		    			if(mListView != null && !mListView.isShown())
		    				mListView.setVisibility(View.VISIBLE);
		    			getFolderList(currentDeviceId,currentFolderId);
		        	}else {
		    			Log.d(tag,"Create Folder Failed,errCode="+msgObj.getErrMsg());
		    		}
		            break;
		        }
		        default:
		            super.handleMessage(msg);
		            break;
		    }
		}
    }
    
    /**
     * Sends nothing unless the last network check passed. It clears the id, name and checked
     * collections first so the paged replies start fresh. An empty fileId requests the device
     * root; any other id requests that folder's children. Both message objects are built, but only
     * one is sent.
     */
    public void getFolderList(String deviceId,String fileId){ 
  		if(needToUpdate){
  			int type = 8;
  			int mCloudType = 6;
  			folderIdList.clear();
  			folderNameList.clear();
  			folderisCheckedHashMap.clear(); 
  			if(tokenString == null){
  				Log.e(tag, "in getFolderList,token is null.");
  				Toast.makeText(AutoUploadSetSyncFolder.this, R.string.Notice_no_folder, Toast.LENGTH_LONG).show();
  			} else {  			
			    MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);
			    storageObj.setDeviceId(deviceId);
			    MsgObj msgObj = AWSMsgObjHelper.createGetRootFolderMsgObj(storageObj);
			    Log.d(tag,"in getFolderList = "+fileId);
			    MsgObj msgObj2 = AWSMsgObjHelper.createGetChildFolderMsgObj(storageObj, fileId); 
			    if(fileId.equals("")){  
			    	Log.d(tag,"List root dir.");	   	     
			    	pathIconImageView.setImageResource(R.drawable.path_back_selector);  
			    	sendMessage(type, msgObj);
			    }else{
			    	Log.d(tag,"List sub dir.");
			    	pathIconImageView.setImageResource(R.drawable.path_back_selector);
			    	sendMessage(type, msgObj2);
			    }
			    mProgressBar.setVisibility(View.VISIBLE);
				if(mListView != null && mListView.isShown())
					mListView.setVisibility(View.GONE);
  			}
		}
    }
    
    /**
     * Asks the cloud service for a new folder named filename under parent mOptionFileId on
     * currentDeviceId. The 111 reply then relists currentFolderId.
     */
    public void createFolder(String mOptionFileId,String filename) {
    	int type = 16;
    	int mCloudType = 6;
    	
    	if(tokenString == null){
  			Log.e(tag, "in createFolder,token is null.");
  		} else {  	
  			MsgObj.StorageObj storageObj = new MsgObj.StorageObj(mCloudType, mUserId, tokenString);  		
  			storageObj.setDeviceId(currentDeviceId);
  			Log.d(tag,"fileParentId ="+mOptionFileId);
  			MsgObj msgObj = AWSMsgObjHelper.createCreateFolderMsgObj(storageObj, mOptionFileId, filename);
  			
  			sendMessage(type, msgObj);
  			mProgressBar.setVisibility(View.VISIBLE);
			if(mListView != null && mListView.isShown())
				mListView.setVisibility(View.GONE);
  		}
    }
    
    /**
     * Holds the row's views so a recycled convertView skips findViewById; it is stored with
     * setTag.
     */
    public final class ViewHolder{
    	public TextView foldername;
    	public RadioButton selectRadio;
    }

    /**
     * Reads the activity's folderIdList and folderNameList directly, so a data change needs
     * notifyDataSetChanged or a new adapter. isSelect is the same map as folderisCheckedHashMap.
     */
    public class folderListAdapter extends BaseAdapter{ 
	    private LayoutInflater listContainer; 
	    HashMap<String, Boolean> isSelect;
	    
	    public folderListAdapter(Context context, HashMap<String, Boolean> isSelect){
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
	 
	    /**
	     * Listeners are set again on every call because a recycled row can show a different
	     * position, and each listener captures the final position.
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) { 
	    	ViewHolder holder = null; 
	    	if (convertView == null) { 
	    		convertView = listContainer.inflate(R.layout.folderlist_item, null); 
	    		holder = new ViewHolder(); 
	    		holder.foldername = (TextView) convertView.findViewById(R.id.folder_name); 
	    		holder.selectRadio = (RadioButton)convertView.findViewById(R.id.select);
	            convertView.setTag(holder); 	    	            
	        }else { 
	        	holder = (ViewHolder) convertView.getTag(); 
	        } 
	    	
	    	// The Boolean from the map is unboxed, so every id in folderIdList needs an entry. The
	    	// folder reply writes one for each id it appends.
	    	if(folderisCheckedHashMap.get(folderIdList.get(position))){
	    		holder.selectRadio.setChecked(true);//设置多选框状态
	    	}else {
	    		holder.selectRadio.setChecked(false);
	    	}
	    	holder.foldername.setText(folderNameList.get(position)); // name       
	    	// Tapping a name descends into that folder. From "/" it appends without a slash
	    	// ("/A"); otherwise it adds one ("/A/B"). currentFolderId is set first so the request
	    	// and later up-navigation use it.
	    	holder.foldername.setOnClickListener(new View.OnClickListener(){
	    		@Override
				public void onClick(View v) {
	    			currentFolderId = folderIdList.get(position);
					Log.d(tag,"in mListView onClick,show sub-dir path.path="+currentPathString);
					if(currentPathString.equals("/")){
						currentPathString = currentPathString+folderNameList.get(position);
					}else{
						currentPathString =currentPathString+"/"+folderNameList.get(position);
					}
					Log.d(tag,"path:"+currentPathString);
					getFolderList(currentDeviceId,currentFolderId);
				}});
	    	
	    	
	    	
	    	// Toggles the tapped folder and clears every other one, so at most one is checked. A
	    	// checked result opens the apply action mode; an unchecked one closes it. The refresh
	    	// redraws all radios.
	    	holder.selectRadio.setOnClickListener(new View.OnClickListener(){    		
	    		@Override
				public void onClick(View v) {
					Log.d(tag, "on checkbox click position:"+ position);
	    			isSelect.put(folderIdList.get(position), 
	    					!isSelect.get(folderIdList.get(position)));
	    			for (int i = 0; i< folderIdList.size(); i++){ 			    		
	        			if (i != position) { 	        				
	        				isSelect.put(folderIdList.get(i), false); 	        				 
	        			} 
	        			Log.d(tag, "i="+ i+"," +isSelect.get(folderIdList.get(i)).toString());
	    			}
	    			if(isSelect.get(folderIdList.get(position)))
	    				startActionMode(mSetSyncFolderCallback);  
	    			else{
	    				if(applyActionMode != null)
	    					applyActionMode.finish();
	    			}
	    			folderListAdapter.this.notifyDataSetChanged();    		 
					}});
	    	return convertView; 
	    }
    } 
    
    /**
     * Once created, the action mode is stored in applyActionMode. Apply saves the checked folder
     * to AutoUploadService, queues fileUri when present, and finishes the activity even if nothing
     * was checked.
     */
    private ActionMode.Callback mSetSyncFolderCallback = new ActionMode.Callback(){
           		
    	@Override  
         public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            
            return false;  
         }       
         @Override  
         public void onDestroyActionMode(ActionMode mode) {
            
         }
         @Override  
         public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.syncfolderactionmode, menu);            
            applyActionMode = mode;
            return true;  
         }
         
        @Override  
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	boolean ret = false;
        	
        	if (item.getItemId() == R.id.apply_setsyncfolder) {   
        		String selectFolderId = "";
        		// The map holds one entry per listed folder id, so with distinct ids its size
        		// matches folderIdList and the loop covers every row.
        		for(int i = 0; i< folderisCheckedHashMap.size(); i++){
        			if(folderisCheckedHashMap.get(folderIdList.get(i)))
        				selectFolderId = folderIdList.get(i);
        		}
        		if(!selectFolderId.equals("")){
	        		// Entry 0 of the cached folder parameters is the folder name, per
	        		// setFolderParament's order.
	        		HcFolder hcFolder = new HcFolder(mUserId,currentDeviceId,
	        				deviceContentHashMap.get(currentDeviceId).devicename,
	        				selectFolderId,				
	        				deviceContentHashMap.get(currentDeviceId).dirMap.get(selectFolderId).get(0));	        		
		        	
					if(mAutoUploadService != null){
						mAutoUploadService.setSyncFolder(hcFolder);
						if(setAutoUploadEnable){
							mAutoUploadService.setEnable(true, "homecloud");
							setAutoUploadEnable = false;
						}
					}else{
						Log.e(tag,"in apply click,mAutoUploadService is dead.");				
					}	        		
        		}
				// The URI is handed to AutoUploadService as an add-task command with a cloud type
				// extra through startService, independent of the binding.
				if(fileUri != null){
					Uri uri = Uri.parse(fileUri);  
					Intent serviceIntent= new Intent();
					serviceIntent.setClassName(CloudStorageService.PACKAGE_NAME, 
							AutoUploadService.class.getName());
					serviceIntent.putExtra("data_key_command",
							"command_add_task");
					serviceIntent.putExtra("cloudtype","homecloud");
					serviceIntent.setData(uri);
					startService(serviceIntent);
				}
				
        		ret = true;	        		    
        		finish();
        	}
   	
        	return ret;        		
        }
    };
    
    /**
     * Fixed order [folder name, parent id, has-child], read by index elsewhere: 0 for the name and
     * 1 for the parent id.
     */
    public List<String> setFolderParament(String parentid,String haschild, String foldername){ 

  		List<String> paraList = new ArrayList<String>(); 
  		paraList.add(foldername); 
  		paraList.add(parentid); 
  		paraList.add(haschild);   		 
  		return paraList; 
    }
    
    /**
     * True only when an active network exists and reports itself available; the system service is
     * fetched through the application context.
     */
    private boolean checkNetWork(Context mContext){
		boolean NetworkState = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
			.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	
		if (mConnectivityManager != null) {
			NetworkInfo mNetworkInfo= mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo!= null && mNetworkInfo.isAvailable()) {
				NetworkState = true;
			}
		}
		return NetworkState;
	}
    /**
     * replyTo routes the service's answer to GetDeviceListHandler. A RemoteException from send is
     * printed, and the request is then lost with the progress bar still showing.
     */
    private void sendMessage(int Type,MsgObj msgObj){
        Message msg = Message.obtain(null, Type);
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
    
	/**
	 * Per-device record kept in deviceContentHashMap; dirMap maps a folder id to its
	 * setFolderParament list.
	 */
	public class DeviceMonitor {
		String devicename;
        String currentFolderId;
        String userId; 
        HashMap<String, List<String>> dirMap = new HashMap<String, List<String>>(); 
    }  
	
	/**
	 * Creates a DeviceMonitor for each listed device that lacks one, keeping cached dirMaps across
	 * visits. Only when needToUpdate is true does it refresh the user id, folder id and name,
	 * taking the name from the same index in deviceNameList.
	 */
	public void setDeviceContent(){
		if(deviceIdList != null){
			for(int i=0; i<deviceIdList.size(); i++)
			{
				if(deviceContentHashMap.get(deviceIdList.get(i)) == null){
					DeviceMonitor deviceContent = new DeviceMonitor();
					deviceContent.userId = mUserId ;
					deviceContent.currentFolderId = "";
					deviceContentHashMap.put(deviceIdList.get(i), deviceContent);
				} 
	        		
				if(needToUpdate){
		            deviceContentHashMap.get(deviceIdList.get(i)).userId = mUserId ;
		            deviceContentHashMap.get(deviceIdList.get(i)).currentFolderId = currentFolderId;
		            deviceContentHashMap.get(deviceIdList.get(i)).devicename = deviceNameList.get(i);
		          }
			}		
		}
	}
	
    /**
     * Sizes the colour strip to cover status bar plus action bar; for example, 63 px plus 147 px
     * gives 210 px.
     */
    private void updateColorfulTextView() {
    	TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);	
		int statusH = getStatusBarHeight();
		int actionbarH = getActionBarHeight();
		textViewColorful.setHeight(statusH+actionbarH);
		textViewColorful.setBackgroundColor(Color.parseColor("#3e5776"));
	}
    
    /**
     * Only the default display (or an unknown display) gets the system status_bar_height
     * dimension; the result is 0 if that resource is absent.
     */
    private int getStatusBarHeight() {
			int statusBarHeight = 0;
			Display display = getWindowManager().getDefaultDisplay();		
			if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {				
				int resourceId = getResources().getIdentifier(
						"status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					statusBarHeight = getResources().getDimensionPixelSize(
							resourceId);
				}
			}
			return statusBarHeight;  
	}
	
    /**
     * Resolves the theme's actionBarSize attribute to a resource id and reads it as a pixel size.
     */
    private int getActionBarHeight(){
		 TypedValue tv = new TypedValue();
		 getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		 int actionbarHeight = getResources().getDimensionPixelSize(tv.resourceId);
		 return actionbarHeight;
    }
    
    /**
     * Every account whose name equals userid becomes current and starts an asynchronous token
     * request. Binding happens later in mAccountManagerCallback.
     */
    public void getAccountByUserId(String userid){ 
		if(accountList.size() == 0 || userid == ""){
			Log.d(tag,"In AutoUpdateSetSyncFolder getAccountByUserId,no user!");
		}
		else{
			for(int i = 0; i < accountList.size(); i++)
			{
				Account account = accountList.get(i);
		        if (account.name.equals(userid)) {
		        	mCurAccount = account;
		        	mUserId = mCurAccount.name;		        	
		    		mAccountManager.getAuthToken(mCurAccount, "com.teltario.asusservice.aae", null,
                            false, mAccountManagerCallback, null);
		        }
			}
		}
	}
    
    /**
     * One account is used directly. Several open a single-choice dialog built by onCreateDialog
     * from the names in the bundle. None shows a toast and nothing is bound.
     */
    public void getAccoutList(){		
		Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.asusservice"); 
        if(accounts != null&&accounts.length!=0){    	
        	for (Account account : accounts) {    		
        		accountList.add(account); 
        	}

            if(accountList.size() == 0){
            	Log.d(tag,"In AutoUpdateSetting getAccoutList,No user login!");        	
            }else if (accountList.size() == 1){
            	getAccountByUserId(accountList.get(0).name);
		    }else{    		
		    	Bundle data = new Bundle();
				String[] accoutListArray = new String[accountList.size()];
				for (int i = 0; i < accountList.size(); i++) {
					accoutListArray[i] = accountList.get(i).name;
				}
				data.putStringArray("accoutlist", accoutListArray);
				showDialog(24579, data);
		    }
    	}else 
    		Toast.makeText(this, "no account", Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Builds the account chooser with the first name preselected; tapping a name loads that
     * account's token and closes the dialog.
     */
    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case 24579:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.accoutdialogtitle);
			final String[] array = args.getStringArray("accoutlist");
			
			builder.setSingleChoiceItems(array, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getAccountByUserId(array[which]);
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}   
    
    /**
     * Invoked once the token request completes. A returned token is stored and the services are
     * bound. Cancellation, authenticator and I/O failures are only printed, leaving the screen
     * unbound.
     */
    private AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>(){  
        @Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				Log.d(tag, "mAccountManagerCallback run");
				Bundle bundle = result.getResult();
				if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {					
					tokenString= bundle.getString(AccountManager.KEY_AUTHTOKEN);
					Bundle args = new Bundle();
					args.putString("userid", mUserId);
					args.putString("token", tokenString);
					doBindService();
				} else {
					Log.d(tag, "in run tokenString don't get.");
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
	
	/**
	 * For any non-null bundle the token is replaced, even with null. The token-get command
	 * restores the list that the invalid-token path left hidden.
	 */
	class MyAsusAccountHelper extends AsusAccountHelper {
		public MyAsusAccountHelper(Context context) {
			super(context);
		}

		@Override
		protected void HandleTokenRequest(Bundle bnd) {
			Log.d(tag, "HandleTokenRequest");
			if(bnd != null) {
				String command = bnd.getString("TOKEN_ACTION_COMMAND"); // maybe "token_action_get" or "token_action_is_login"
				String accountTypeString = bnd.getString("accountType");
				String accountNameString = bnd.getString("authAccount");
				tokenString = bnd.getString("authtoken");
				
				Log.d(tag, "command:" + command);
				if (accountNameString != null && accountTypeString != null) { // have already login
	                if ("token_action_get".equals(command)) {
	                	Log.d(tag, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_GET refresh token");
	                	if(mProgressBar != null)
				    		mProgressBar.setVisibility(View.GONE);
						if(mListView != null && !mListView.isShown())
	    					mListView.setVisibility(View.VISIBLE);
	                } else if ("token_action_is_login".equals(command)) {
	                	Log.d(tag, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_ISLOGIN refresh token");
	                } else {
	                	Log.d(tag, "MyAsusAccountHelper command other");
	                }
				}
				
			}
		}
		
		
	}
	
	/**
	 * If AutoUploadService reports no sync folder (null or ""), the system setting is set to "0".
	 * It is read first so it is written only when it differs.
	 */
	@Override
	protected void onStop(){
	   if(mAutoUploadService != null && (mAutoUploadService.getSyncFolder() == null
                || mAutoUploadService.getSyncFolder().equals(""))){           
	    	if(!"0".equals(Settings.System.getString(this.getContentResolver(),
	    			"setting_autoupload_homebox")))
	    		Settings.System.putString(this.getContentResolver(),
	    				"setting_autoupload_homebox","0");
	    } 
		super.onStop();
	}
    /**
     * Unbinds only the connections whose service references were set, then releases the account
     * helper.
     */
    @Override
    protected void onDestroy() {
        Log.d(tag, "AutoUploadSetSyncFolder,on Destroy!");
        if (mAutoUploadService != null) {
        	unbindService(mAUserviceConn);
        }    

        if (mCloudService != null) {
	        unbindService(mRemoteConn);
        }

        mAsusAccountHelper.onDestroy();

        super.onDestroy();
    }    
}
