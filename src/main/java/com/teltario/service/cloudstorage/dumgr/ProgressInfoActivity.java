/*
 * Shows a live list of cloud upload and download transfers and lets the user cancel, pause or
 * resume each one, talking to the service only through broadcasts. onResume sends begin and
 * getUnFinishTask, and onPause sends stop. A single receiver turns update_progress, complete and
 * responseUnFinishTask intents into changes to the groupId map and its ordering list, then calls
 * updateProgressUI. updateProgressUI either redraws one visible row in place or has the adapter
 * rebind everything. Row buttons change the record's status locally and send cancel, pause or
 * resume broadcasts back.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The receiver is registered from onCreate to onDestroy, while the begin and stop broadcasts only
 * cover the resumed period, so updates that arrive while paused still change the stored records.
 */
public class ProgressInfoActivity extends Activity {
    private static final String TAG = "ProgressInfoActivity.java";

    /**
     * Gates only the verbose logs. Lifecycle, click and error logs are written unconditionally.
     */
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Used by the adapter to reach the inflater service, resources and CloudFactory.
     */
    private Activity mActivity;
    private ListView progressListView;
    private TaskAdapter mAdapter;

    /**
     * One mutable record per groupId. The receiver updates it in place and getView reads it. Until
     * a full update arrives, it shows progress 0, "0%", appName "Unknow" and taskType 1, which
     * getView draws as an upload. storageType is set only here and never updated afterwards.
     */
    class TransTaskInfo{
        TransTaskInfo(String fileName, int storageType){
            this.fileName = fileName;
            this.storageType = storageType;
        }
        int progress = 0;
        int status;
        String description = "0%";
        String appName = "Unknow";
        int taskType = 1;
        String taskId;
        String fileName;
        int storageType;
    }

    //groupId, transTaskInfo
    private HashMap<String, TransTaskInfo> transTaskInfos = new HashMap<String, TransTaskInfo>();
    /**
     * Together with transTaskInfos, this holds groupIds in arrival order. Entries are added to and
     * removed from both together, so a list position is the ListView row, and its size is the
     * adapter's count.
     */
    private ArrayList<String> indexList = new ArrayList<String>(); //for ListView's position.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.progressbar_list);

        // Must follow setContentView, because it looks up a view in that layout.
        updateColorfulTextView();

        progressListView = (ListView) findViewById(R.id.progressbarList);

        mAdapter = new TaskAdapter();
        progressListView.setAdapter(mAdapter);
        // Registered after mAdapter is assigned, because every receiver branch ends in a path that
        // can call mAdapter.notifyDataSetChanged.
        registereBroadCastReceiver();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume, and getUnFinishTaskFromResumeDB");
        // begin is paired with stop in onPause. The empty strings and -1 only fill the extras that
        // broadcastToService always writes. Replies to getUnFinishTask are handled by the
        // receiver's responseUnFinishTask branch.
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin", "", "", -1);
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask", "", "", -1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop", "", "", -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        // Pairs with registereBroadCastReceiver in onCreate. The receiver stays live until this
        // point.
        unregistereBroadCastReceiver();
    }

    private void registereBroadCastReceiver(){
        IntentFilter ifUpdateState = new IntentFilter();
        ifUpdateState.addAction( "com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress" );
        ifUpdateState.addAction( "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete" );
        ifUpdateState.addAction( "com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask" );
        registerReceiver( mProgressInfoReceiver, ifUpdateState);
    }

    private void unregistereBroadCastReceiver(){
        unregisterReceiver( mProgressInfoReceiver );
    }

    /**
     * Actions are matched exactly with compareTo == 0. Registered without a handler, onReceive
     * runs on the main thread, so the map, the list and the views are only touched from the same
     * thread as getView.
     */
    private BroadcastReceiver mProgressInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            String act = intent.getAction();
            if(DBG) Log.d(TAG,"mProgressInfoReceiver act:" + act);

            // An unseen groupId gets a new record built from fileName and type, and is appended to
            // indexList, so new transfers appear at the bottom of the list.
            if( act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress") == 0 ){
                String groupId = intent.getStringExtra("groupId");
                int type = intent.getIntExtra("type", -1);
                int progress = intent.getIntExtra("progress", 0);
                String fileName = intent.getStringExtra("fileName");
                String description = intent.getStringExtra("description");
                String taskId = intent.getStringExtra("taskId");
                // A missing status defaults to 1 here but to 0 in the responseUnFinishTask branch.
                int status = intent.getIntExtra("status", 1);
                int tasktype = intent.getIntExtra("tasktype", 1);
                String appName = intent.getStringExtra("app_name");

                if(DBG) Log.d(TAG,"mProgressInfoReceiver groupId:"+ groupId
                        + " type:"+ type
                        + " progress:" + progress
                        + " fileName:" + fileName
                        + " description:" + description
                        + " taskId:" + taskId
                        + " status:" + status
                        + " appname:" + appName
                        + " tasktype:" + tasktype);

                if( ! transTaskInfos.containsKey(groupId) ){
                    if(DBG) Log.d(TAG,"mProgressInfoReceiver transTaskInfos add groupId:"+groupId);
                    transTaskInfos.put(groupId, new TransTaskInfo(fileName,type));
                    indexList.add(groupId);
                }
                if(DBG) Log.d(TAG,"BROADCAST_ACTION_UPDATE_PROGRESS transTaskInfos.size:"+transTaskInfos.size()+" indexList.size():"+indexList.size());

                // When status is 3, only the description is stored, and progress, taskId, status,
                // appName, taskType and fileName keep their previous values. For example, a status
                // 3 broadcast with progress 42 for a record at 40 leaves the bar at 40 and changes
                // only the text.
                if ( status != 3 ) {
                    transTaskInfos.get(groupId).progress = progress;
                    transTaskInfos.get(groupId).description = description;
                    transTaskInfos.get(groupId).taskId = taskId;
                    transTaskInfos.get(groupId).status = status;
                    transTaskInfos.get(groupId).appName = appName;
                    transTaskInfos.get(groupId).taskType = tasktype;
                    transTaskInfos.get(groupId).fileName = fileName;
                    // Mode 0 redraws just this group's row if it is on screen. Otherwise it falls
                    // back to a full rebind.
                    updateProgressUI(0, groupId);
                } else {
                    transTaskInfos.get(groupId).description = description;
                    updateProgressUI(0, groupId);
                }
            } else if ( act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete") == 0 ) {
                String groupId = intent.getStringExtra("groupId");
                if(DBG) Log.d(TAG,"mProgressInfoReceiver BROADCAST_ACTION_CLEAR_UI groupId:"+groupId);
                // Removes the group from both structures at once, which keeps positions aligned
                // with rows.
                if ( transTaskInfos.containsKey(groupId) ) {
                    indexList.remove(groupId);
                    transTaskInfos.remove(groupId);
                }
                if(DBG) Log.d(TAG,"BROADCAST_ACTION_COMPLETE transTaskInfos.size:"+transTaskInfos.size()+" indexList.size():"+indexList.size());
                // After removal getIndex returns -2 (or -1 for a null or empty groupId), so
                // updateProgressUI rebinds the whole list and the row disappears.
                updateProgressUI(0, groupId);
            } else if ( act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask") == 0 ){
                String groupId = intent.getStringExtra("groupId");
                int type = intent.getIntExtra("type", -1);
                int progress = intent.getIntExtra("progress", 0);
                String fileName = intent.getStringExtra("fileName");
                String description = intent.getStringExtra("description");
                String taskId = intent.getStringExtra("taskId");
                int status = intent.getIntExtra("status", 0);
                int tasktype = intent.getIntExtra("tasktype", 1);
                String appName = intent.getStringExtra("app_name");

                if(DBG) Log.d(TAG,"BROADCAST_ACTION_RESPONSE_UNFINISH_TASK groupId:"+ groupId
                        + " type:"+ type
                        + " progress:" + progress
                        + " fileName:" + fileName
                        + " description:" + description
                        + " taskId:" + taskId
                        + " status:" + status
                        + " appname:" + appName
                        + " tasktype:" + tasktype);

                // Same add-if-absent step as update_progress. Here, though, every field is
                // overwritten whatever the status.
                if( ! transTaskInfos.containsKey(groupId) ){
                    if(DBG) Log.d(TAG,"mProgressInfoReceiver transTaskInfos add groupId:"+groupId);
                    transTaskInfos.put(groupId, new TransTaskInfo(fileName,type));
                    indexList.add(groupId);
                }

                transTaskInfos.get(groupId).progress = progress;
                transTaskInfos.get(groupId).description = description;
                transTaskInfos.get(groupId).taskId = taskId;
                transTaskInfos.get(groupId).status = status;
                transTaskInfos.get(groupId).appName = appName;
                transTaskInfos.get(groupId).taskType = tasktype;
                transTaskInfos.get(groupId).fileName = fileName;
                if(DBG) Log.d(TAG,"BROADCAST_ACTION_RESPONSE_UNFINISH_TASK transTaskInfos.size:"+transTaskInfos.size()+" indexList.size():"+indexList.size());
                // Mode 1 always rebinds the whole list, since each reply may have added a row.
                updateProgressUI(1, groupId);
            }
        }

    };

    /**
     * Linear scan of indexList. Returns -1 for a null or empty groupId, -2 when the groupId is
     * absent, and the row position otherwise. For example, with [a, b, c], "c" gives 2 and "d"
     * gives -2.
     */
    private int getIndex(String groupId){
        int index = -2;

        if(groupId == null || groupId.length() == 0)
            return -1;

        for(int i = 0; i < indexList.size(); i++){
            if (groupId.equals(indexList.get(i))){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * In mode 0 the single row is only redrawn when the group has both a position and a record.
     * Every other outcome falls back to notifyDataSetChanged. Mode 1 always rebinds, and any other
     * mode only logs.
     */
    private void updateProgressUI(int act, String groupId){
        if(DBG) Log.d(TAG,"updateProgressUI act:"+act);
        switch(act){
            case 0:
                int index = getIndex(groupId);
                if(DBG) Log.d(TAG,"mUpdateProgressHandler groupId:"+ groupId +" index:"+index);

                if( index == -2 ){    //Can't find index.
                    if(DBG) Log.d(TAG,"in HANDLER_UPDATE_PROGRESS,index = -2.");
                    mAdapter.notifyDataSetChanged();
                }else if (transTaskInfos.get(groupId) == null ||  index == -1 ) {  // user press clear progress information.
                    if(DBG) Log.d(TAG,"in HANDLER_UPDATE_PROGRESS,other");
                    mAdapter.notifyDataSetChanged();
                } else {
                    updateProgress(index, transTaskInfos.get(groupId).progress, transTaskInfos.get(groupId).description, transTaskInfos.get(groupId).fileName, transTaskInfos.get(groupId).status);
                }
                break;
            case 1:
                if(DBG) Log.d(TAG,"in HANDLER_RESPONSE_UNFINISH_TASK");
                mAdapter.notifyDataSetChanged();
                break;
            default:
                if(DBG) Log.d(TAG,"in OTHER_HANDLER");
                break;
        }
    }

    /**
     * Only sends the request. The row stays until a complete broadcast for this groupId removes
     * it.
     */
    private void cancel(String taskId, String groupId, int storageType){
        Log.d(TAG,"cancel taskId:"+taskId+" groupId:"+groupId +" storageType:"+storageType);
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel", taskId, groupId, storageType);
    }

    private void pause(String taskId, String groupId, int storageType){
        Log.d(TAG,"pause taskId:"+taskId+" groupId:"+groupId +" storageType:"+storageType);
        // Runs before the broadcast. It redraws the row from the status the click handler has just
        // set to 3, so the resume icon shows immediately.
        updateProgressUI(0, groupId);
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause", taskId, groupId, storageType);
    }

    private void resume(String taskId, String groupId, int storageType){
        Log.d(TAG,"resume taskId:"+taskId+" groupId:"+groupId +" storageType:"+storageType);
        // Same ordering as pause, but drawn from the status 4 set by the click handler, which
        // gives the pause icon.
        updateProgressUI(0, groupId);
        broadcastToService("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume", taskId, groupId, storageType);
    }

    /**
     * Sends an implicit broadcast carrying three extras. storageType travels under "type", the
     * same key the receiver reads storage type from.
     */
    private void broadcastToService(String action, String taskId, String groupId, int storageType ){
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("taskId", taskId);
        intent.putExtra("groupId", groupId);
        intent.putExtra("type", storageType);
        sendBroadcast(intent);
    }

    /**
     * ListView only has child views for rows on screen, so the adapter position is converted to a
     * child index relative to the first visible row. For example, index 7 with first visible 5
     * gives child 2. A negative offset means the row is above the window, and it is only logged.
     * getView will bind it from the map when it scrolls back in. A null child means it is below,
     * so everything is rebound.
     */
    private void updateProgress(int index, int progressnum,String descrip, String filename, int status) {
        View view;
        int visiblePos = progressListView.getFirstVisiblePosition();
        int offset = index - visiblePos;

        if(DBG) Log.d(TAG,"in updateProgress,index="+index+",visiblePos="+ visiblePos);

        if (offset < 0)
        {//index error
            Log.e(TAG,"in updateProgress,index error.");
        }else{
            view = progressListView.getChildAt(offset);
            if (view == null){
                Log.e(TAG,"in updateProgress,view is null.");
                mAdapter.notifyDataSetChanged();
            }else{
                // Every row view comes from getView, which always sets a ViewHolder as its tag.
                ViewHolder vh = (ViewHolder) view.getTag();
                if(DBG) Log.d(TAG,"descrip="+descrip+",progress="+progressnum+",filename="+filename+",status="+status);
                vh.description.setText(descrip);
                vh.progress.setProgress(progressnum);
                vh.fileNameText.setText(filename);
                // Same icon rule as getView and the click handler: status 3 or 6 shows resume,
                // anything else shows pause.
                if(status == 3 || status == 6){
                    vh.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
                }else{
                    vh.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
                }
            }
        }
    }


    /**
     * Caches the row's child views so recycled rows skip findViewById. It is stored as the row's
     * tag and read back by getView and updateProgress.
     */
    static class ViewHolder {
        TextView storageTypeText;
        TextView fileNameText;
        ImageView du_img;
        CircleProgressBar progress;
        TextView description;
        ImageButton cancel_btn;
        ImageButton pause_or_resume_btn;
    }

    /**
     * Rows are addressed purely by position through indexList, so getItem and getItemId are never
     * relied on.
     */
    class TaskAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        @Override
        public int getCount() {
            return indexList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if( convertView == null ){
                // The inflater is fetched once, on the first row that needs inflating, and then
                // reused.
                if( inflater == null )
                    inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.progress_item, null);

                viewHolder = new ViewHolder();
                viewHolder.storageTypeText = (TextView) convertView.findViewById(R.id.storageTypeText);
                viewHolder.fileNameText = (TextView) convertView.findViewById(R.id.fileNameText);
                viewHolder.du_img = (ImageView) convertView.findViewById(R.id.du_img);
                viewHolder.progress = (CircleProgressBar) convertView.findViewById(R.id.downloadProgress);
                viewHolder.description = (TextView) convertView.findViewById(R.id.description);
                viewHolder.cancel_btn = (ImageButton) convertView.findViewById(R.id.cancel_btn);
                viewHolder.pause_or_resume_btn = (ImageButton) convertView.findViewById(R.id.pause_or_resume_btn);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final String groupId = indexList.get(position);
            // With no record, no content is bound. The buttons below still get listeners, and
            // those check the map again when clicked.
            if(transTaskInfos.get(groupId) == null){
                //user choose clear progress information, but service is still send the update_progress broadcast.
            }else{
                int type = transTaskInfos.get(groupId).storageType;
                // taskType 1 gives the upload icon and the upload text. Every other value is drawn
                // as a download. The storage name comes from the storageType fixed when the record
                // was created.
                if(transTaskInfos.get(groupId).taskType == 1){
                    viewHolder.du_img.setBackgroundResource(R.drawable.asus_ep_upload_icon);
                    viewHolder.storageTypeText.setText(mActivity.getResources().getString(R.string.dumuploadto)
                            + " " + CloudFactory.getCloudStorageName(mActivity, type) + " ("+transTaskInfos.get(groupId).appName+")");
                } else {
                    viewHolder.du_img.setBackgroundResource(R.drawable.asus_ep_download_icon);
                    viewHolder.storageTypeText.setText(mActivity.getResources().getString(R.string.dumdownloadfrom)
                            + " " + CloudFactory.getCloudStorageName(mActivity, type)+ " ("+transTaskInfos.get(groupId).appName+")");
                }

                viewHolder.fileNameText.setText(transTaskInfos.get(groupId).fileName);
                viewHolder.progress.setProgress(transTaskInfos.get(groupId).progress);
                viewHolder.description.setText(transTaskInfos.get(groupId).description);
                if(transTaskInfos.get(groupId).status == 3 || transTaskInfos.get(groupId).status == 6){
                    viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
                }else{
                    viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
                }

                if(DBG) Log.d(TAG,"getView groupId:"+groupId+" status:"+transTaskInfos.get(groupId).status
                        +" description:"+ transTaskInfos.get(groupId).description);

            }

            // Reset on every bind, because the view may be recycled from another row.
            viewHolder.pause_or_resume_btn.setClickable(true);
            viewHolder.pause_or_resume_btn.setEnabled(true);

            // Listeners are reattached on every bind and capture this row's groupId, so a recycled
            // view acts on its current group. The record is looked up at click time, so a group
            // removed since binding does nothing.
            viewHolder.cancel_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(DBG) Log.d(TAG,"cancel_btn is clicked");
                    if ( transTaskInfos.get(groupId) != null ) {
                        cancel(transTaskInfos.get(groupId).taskId, groupId, transTaskInfos.get(groupId).storageType);
                    }
                }
            });

            // A final copy so the anonymous listener can change this row's icon.
            final ViewHolder holder = viewHolder;
            viewHolder.pause_or_resume_btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(DBG) Log.d(TAG,"pause_or_resume_btn is clicked");
                    if ( transTaskInfos.get(groupId) == null ) {
                        if(DBG) Log.d(TAG,"pause_or_resume_btn transTaskInfos.get(groupId) == null");
                        return;
                    }
                    // Toggles on the locally stored status. 3 or 6 becomes 4 and sends resume, and
                    // anything else becomes 3 and sends pause. The status is written before resume
                    // or pause runs, so their updateProgressUI call draws the new icon and a
                    // second click toggles back even before the service reports.
                    if ( transTaskInfos.get(groupId).status == 3 || transTaskInfos.get(groupId).status == 6) {
                        if(DBG) Log.d(TAG,"resume taskId:"+transTaskInfos.get(groupId).taskId+" groupId:"+ groupId +" name:"+transTaskInfos.get(groupId).fileName);
                        transTaskInfos.get(groupId).status = 4;
                        holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
                        resume( transTaskInfos.get(groupId).taskId, groupId, transTaskInfos.get(groupId).storageType);
                    }else{
                        if(DBG) Log.d(TAG,"pause taskId:"+transTaskInfos.get(groupId).taskId+" groupId:"+ groupId +" name:"+transTaskInfos.get(groupId).fileName);

                        holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
                        transTaskInfos.get(groupId).status = 3;
                        pause(transTaskInfos.get(groupId).taskId, groupId, transTaskInfos.get(groupId).storageType);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Sized to the status bar plus the action bar, so the view covers the strip behind both.
     */
    private void updateColorfulTextView(){
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        int statusH = getStatusBarHeight();
        int actionbarH = getActionBarHeight();
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor(Color.parseColor("#3e5776"));
        textViewColorful.setGravity(Gravity.CENTER_VERTICAL);
        textViewColorful.setPadding(18, 50, 0, 0);
    }

    private int getStatusBarHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        int result = 0;
        // The height is only read for the default display, or when no display is returned. Any
        // other display gets 0.
        if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            int resourceId = getResources().getIdentifier("status_bar_height",
                            "dimen", "android");
            // getIdentifier returns 0 when the platform dimen is absent, and then the height stays
            // 0.
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts the dimension it references into
     * pixels through its resource id.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        getBaseContext()
                .getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, tv, true);

        return getResources().getDimensionPixelSize(tv.resourceId);
    }
}
