package com.teltario.service.cloudstorage.googleDrive;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/**
 * Each Drive request runs in its own CloudTask. The task hands the work to a method of this
 * service. Every task except copy-update also checks the result: if it is a
 * UserRecoverableAuthIOException, the task brings up GoogleDriveAuthentication with the intent
 * that asks the user for access.
 */
public class GoogleDriveService extends CloudHandler {
	/**
	 * Used to start the authentication activity from a context that is not an activity, which is
	 * why every launch sets FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context mContext;
	/**
	 * Created on the first auth failure and reused by every task afterwards, so extras put on it
	 * by an earlier failure stay on it.
	 */
	private Intent fakeActivityIntent;
	/**
	 * When set, the auth intent is sent to the running activity over this messenger; when null, it
	 * travels as an extra on the launch intent.
	 */
	private Messenger fakeActivityMessenger;
	
	private class GetFileThumbnailAsyncTask extends CloudTask {
		public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetFileThumbnailAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			
			// A duplicate request gets an error reply and returns null. getFileThumbnail is then
			// never called, and onPostExecute skips the auth handling.
			if(super.getIsDuplicateTask()) {
				sendErrMsg(msgObj, replyTo, 107, 8);
				return null;
			}
			// Whatever getFileThumbnail returns, including an auth exception, becomes the result
			// that onPostExecute inspects.
			return GoogleDriveService.this.getFileThumbnail(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetFileThumbnailAsyncTask", true);
			// Runs before the auth check, so the base handling happens for every result, failed or
			// not.
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				// The intent that asks the user to grant access; it is forwarded unchanged in both
				// branches.
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					// setFlags replaces all flags, so a FLAG_ACTIVITY_CLEAR_TASK left over from
					// the other branch is dropped here and the existing task is kept.
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The activity is started before the message is sent, so if the send fails it
					// is left open without the auth intent.
					mContext.startActivity(fakeActivityIntent);
					
					// No handler is given here; Messenger.send delivers the message to the
					// messenger's own handler. The receiver reads what 1005 together with the
					// "auth_intent" bundle key.
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					// Without a messenger the activity starts in a fresh task and receives the
					// auth intent as an extra. putExtra overwrites any earlier value under the
					// same key.
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	
	/**
	 * Same auth handling as GetFileThumbnailAsyncTask, but with no duplicate-request check, so
	 * every request reaches getFileInfo.
	 */
	private class GetFileInfoAsyncTask extends CloudTask {

		public GetFileInfoAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetFileInfoAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.getFileInfo(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetFileInfoAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	
	/**
	 * Same auth handling as GetFileThumbnailAsyncTask, with no duplicate-request check.
	 */
	private class GetFolderAsyncTask extends CloudTask {
		public GetFolderAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start GetFolderAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return getFolderList(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end GetFolderAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Unlike the other tasks, this one does not start the authentication activity when the result
	 * is a UserRecoverableAuthIOException; only the base onPostExecute runs.
	 */
	private class CopyUpdateAsyncTask extends CloudTask {
		public CopyUpdateAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start CopyUpdateAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.copyFilesUpdateRemote(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end CopyUpdateAsyncTask", true);
			super.onPostExecute(result);
		}
	}
	
	
	
	/**
	 * Same auth handling as GetFileThumbnailAsyncTask, with no duplicate-request check.
	 */
	private class CreateFolderAsyncTask extends CloudTask {
		
		public CreateFolderAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start CreateFolderAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.createFolder(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end CreateFolderAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Same auth handling as GetFileThumbnailAsyncTask, with no duplicate-request check.
	 */
	private class DeleteFilesAsyncTask extends CloudTask {
		
		public DeleteFilesAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start DeleteFilesAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.deleteFiles(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end DeleteFilesAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Same auth handling as GetFileThumbnailAsyncTask, with no duplicate-request check.
	 */
	private class RenameFileAsyncTask extends CloudTask {
		
		public RenameFileAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start RenameFileAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			return GoogleDriveService.this.renameFile(msgObj, replyTo);
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end RenameFileAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Same auth handling as GetFileThumbnailAsyncTask; the folder in the request decides which
	 * search runs.
	 */
	private class SearchFileAsyncTask extends CloudTask {
		
		public SearchFileAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start SearchFileAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			Object obj = null;
			// Only a path whose file id is exactly "root" takes the root-folder search. A null
			// path, or any other id, goes to the any-folder search.
			if(msgObj.getFileObjPath() != null && msgObj.getFileObjPath().getFileId().equals("root")) {
				obj =  GoogleDriveService.this.searchFileInRootFolder(msgObj, replyTo);
			} else {
				obj =  GoogleDriveService.this.searchFileInAnyFolder(msgObj, replyTo);
			}
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end SearchFileAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	/**
	 * Same auth handling as GetFileThumbnailAsyncTask, with no duplicate-request check.
	 */
	private class SearchAllMediaFileAsyncTask extends CloudTask {
		
		public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger messenger) {
			super(msgObj, messenger);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : start SearchAllMediaFileAsyncTask", true);
			
			MsgObj msgObj = super.getMsgObj();
			Messenger replyTo = super.getReplyToMessenger();
			
			return GoogleDriveService.this.searchAllMediaFile(msgObj, replyTo);
			
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.d("GoogleDriveService", "GoogleDriveService : end SearchAllMediaFileAsyncTask", true);
			super.onPostExecute(result);
			
			// access has to be granted again: pass the auth intent on to the authentication activity
			if(result != null && result instanceof UserRecoverableAuthIOException) {
				if(fakeActivityIntent == null) {
					fakeActivityIntent = new Intent(mContext, GoogleDriveAuthentication.class);
				}
				
				UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) result;
				Intent intent = e.getIntent();
				
				if(fakeActivityMessenger != null) {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(fakeActivityIntent);
					
					Message serviceMsg = Message.obtain(null, 1005);
					
					Bundle data = new Bundle();
					data.putParcelable("auth_intent", intent);
					serviceMsg.setData(data);
					
					try {
						fakeActivityMessenger.send(serviceMsg);
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
					
				} else {
					fakeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					fakeActivityIntent.putExtra("auth_intent", intent);
					mContext.startActivity(fakeActivityIntent);
				}
			}
		}
	}
	
	
	
	
	
}
