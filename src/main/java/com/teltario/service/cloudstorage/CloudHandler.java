/*
 * Schedules CloudTask instances onto three separate pools (common, thumbnail and url), each capped
 * at five concurrent tasks. Every CloudHandler contributes one CloudTaskList per category to
 * static rosters shared by all instances. The add*Task methods queue a task on this handler's list
 * and then call the matching notify method, which walks the roster round-robin and starts pending
 * tasks while slots remain. Each started task gets a completion listener that frees its slot,
 * drops it from its list and calls notify again, so the queues drain themselves as tasks finish.
 */
package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveOperation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dispatches queued cloud tasks (common, thumbnail and url) round-robin
 * over fixed-size thread pools.
 */
public class CloudHandler extends Handler {

    private static final int MAX_THREADS = 5;
	private static final int MAX_THREADS_THUMBNAIL = 5;
	private static final int MAX_THREADS_URL = 5;
    public static boolean isCancelCopy = false;
    public static InputStream inputStream = null;
    public static LiveOperation operation = null;

    protected static ExecutorService sExecutorService = Executors .newFixedThreadPool(MAX_THREADS);
    protected static ArrayList<CloudTaskList> sCloudTaskLists = new ArrayList<CloudTaskList>();
    /**
     * Free slots in the common pool, starting at the pool size; it is decremented when a task
     * starts and incremented by that task's completion listener.
     */
    protected static int sThreadCounter = MAX_THREADS;
    /**
     * Roster index of the list that most recently started a task, or -1 before anything has run;
     * the next scan begins at the list after it.
     */
    protected static int sLastIndex = -1;
    
	protected static ExecutorService sExecutorService_thumbnail = Executors .newFixedThreadPool(MAX_THREADS_THUMBNAIL);
    protected static ArrayList<CloudTaskList> sCloudTaskLists_thumbnail = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter_thumbnail = MAX_THREADS_THUMBNAIL;
    protected static int sLastIndex_thumbnail = -1;
    
	protected static ExecutorService sExecutorService_url = Executors .newFixedThreadPool(MAX_THREADS_URL);
    protected static ArrayList<CloudTaskList> sCloudTaskLists_url = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter_url = MAX_THREADS_URL;
    protected static int sLastIndex_url = -1;

    protected static void addCloudTaskList(CloudTaskList list) {
        sCloudTaskLists.add(list);
    }

    protected static void removeCloudTaskList(CloudTaskList list) {
        sCloudTaskLists.remove(list);
    }

    protected static void notifyTaskListChanged() {
        if (sCloudTaskLists.size() <= 0) {
            return;
        }
        // Clamps an initial or stale index to the last list so that the first increment lands on
        // list 0; e.g. with three lists and sLastIndex -1, the scan starts at (2 + 1) mod 3 = 0.
        if (sLastIndex == -1 || sLastIndex >= sCloudTaskLists.size())
            sLastIndex = sCloudTaskLists.size() - 1;
        int i = sLastIndex;
        // Each pass takes the first PENDING task of one list; executeOnExecutor switches that task
        // to RUNNING at once, so the next visit to the same list picks its next pending task. The
        // lists therefore take turns, one task each, until no slots remain.
        while (sThreadCounter > 0) {
            i++;
            i %= sCloudTaskLists.size();
            final CloudTaskList taskList = sCloudTaskLists.get(i);
            final CloudTask task = taskList.getPendingTask();
            if (task != null) {
                sLastIndex = i;
                // The listener runs from the task's onPostExecute and returns the slot before
                // removing the task and rescheduling, so the recursive notify sees the freed
                // capacity.
                task.setOnTaskComplete(new CloudTask.isTaskRunningListener(){

                    @Override
                    public void onTaskFinsh(int hasAuth) {
                        sThreadCounter++;
                        taskList.removeTask(task);
                        notifyTaskListChanged();
                    }
                });
                sThreadCounter--;
                task.executeOnExecutor(sExecutorService);
            }
            // Stops once the scan comes back to the list that last started a task and that list
            // has nothing pending, which means one full lap found no work. Example with lists A
            // and B where only A has work: A starts a task, B is empty, A is empty at the
            // remembered index, and the loop ends.
            if (i == sLastIndex && task == null) {
                break;
            }
        }
        if (i != sLastIndex) {
            sLastIndex = i;
        }
    }

	protected static void addCloudTaskList_thumbnail(CloudTaskList list) {
		sCloudTaskLists_thumbnail.add(list);
	}

	protected static void removeCloudTaskList_thumbnail(CloudTaskList list) {
		sCloudTaskLists_thumbnail.remove(list);
	}

	/**
	 * Same round-robin scheme as notifyTaskListChanged, applied to the thumbnail roster, slot
	 * counter and pool.
	 */
	protected static void notifyTaskListChanged_thumbnail() {
		if (sCloudTaskLists_thumbnail.size() <= 0) {
			return;
		}
		if (sLastIndex_thumbnail == -1 || sLastIndex_thumbnail >= sCloudTaskLists_thumbnail.size())
			sLastIndex_thumbnail = sCloudTaskLists_thumbnail.size() - 1;
		int i = sLastIndex_thumbnail;
		while (sThreadCounter_thumbnail > 0) {
			i++;
			i %= sCloudTaskLists_thumbnail.size();
			final CloudTaskList taskList = sCloudTaskLists_thumbnail.get(i);
			final CloudTask task = taskList.getPendingTask();
			if (task != null) {
				sLastIndex_thumbnail = i;
				task.setOnTaskComplete(new CloudTask.isTaskRunningListener(){

					@Override
					public void onTaskFinsh(int hasAuth) {
						sThreadCounter_thumbnail++;
						taskList.removeTask(task);
						notifyTaskListChanged_thumbnail();
					}
				});
				sThreadCounter_thumbnail--;
				task.executeOnExecutor(sExecutorService_thumbnail);
			}
			if (i == sLastIndex_thumbnail && task == null) {
				break;
			}
		}
		if (i != sLastIndex_thumbnail) {
			sLastIndex_thumbnail = i;
		}
	}

	protected static void addCloudTaskList_url(CloudTaskList list) {
		sCloudTaskLists_url.add(list);
	}

	protected static void removeCloudTaskList_url(CloudTaskList list) {
		sCloudTaskLists_url.remove(list);
	}

	/**
	 * Same round-robin scheme again, for the url roster, slot counter and pool.
	 */
	protected static void notifyTaskListChanged_url() {
		if (sCloudTaskLists_url.size() <= 0) {
			return;
		}
		if (sLastIndex_url == -1 || sLastIndex_url >= sCloudTaskLists_url.size())
			sLastIndex_url = sCloudTaskLists_url.size() - 1;
		int i = sLastIndex_url;
		while (sThreadCounter_url > 0) {
			i++;
			i %= sCloudTaskLists_url.size();
			final CloudTaskList taskList = sCloudTaskLists_url.get(i);
			final CloudTask task = taskList.getPendingTask();
			if (task != null) {
				sLastIndex_url = i;
				task.setOnTaskComplete(new CloudTask.isTaskRunningListener(){

					@Override
					public void onTaskFinsh(int hasAuth) {
						sThreadCounter_url++;
						taskList.removeTask(task);
						notifyTaskListChanged_url();
					}
				});
				sThreadCounter_url--;
				task.executeOnExecutor(sExecutorService_url);
			}
			if (i == sLastIndex_url && task == null) {
				break;
			}
		}
		if (i != sLastIndex_url) {
			sLastIndex_url = i;
		}
	}

    private int mType;
    private CloudTaskList commonTaskList = null;
	private CloudTaskList thumbnailTaskList = null;
	private CloudTaskList urlTaskList = null;

    public CloudHandler(Looper looper) {
		super(looper);

		// Each list is created with its category's shared pool and registered in the matching
		// static roster, so the notify methods will visit it.
		commonTaskList = new CloudTaskList(sExecutorService);
	    thumbnailTaskList = new CloudTaskList(sExecutorService_thumbnail);
		urlTaskList = new CloudTaskList(sExecutorService_url);

		addCloudTaskList(commonTaskList);
		addCloudTaskList_thumbnail(thumbnailTaskList);
		addCloudTaskList_url(urlTaskList);
	}

    private class CloudTaskList {
        ExecutorService executor;
        List<CloudTask> taskList = new ArrayList<CloudTask>();

        CloudTaskList(ExecutorService executorService) {
            executor = executorService;
        }

        public ExecutorService getExecutor() {
            return executor;
        }

        /**
         * Returns the earliest task in insertion order whose status is still PENDING, or null;
         * tasks that are RUNNING or FINISHED stay in the list until the completion listener
         * removes them.
         */
        public CloudTask getPendingTask() {
            if (taskList != null) {
                Iterator<CloudTask> i = taskList.iterator();
                while (i.hasNext()) {
                    CloudTask task = i.next();
                    if (task.getStatus() == AsyncTask.Status.PENDING) {
                        return task;
                    }
                }
            }
            return null;
        }

        /**
         * Acts only when the task was actually in this list; a task that is still RUNNING is then
         * cancelled with interruption.
         */
        public void removeTask(CloudTask task) {
            if (taskList.remove(task)) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }
        }

        public void addTask(CloudTask task) {
            if (task != null) {
				taskList.add(task);
			}
        }

		/**
		 * For each incoming task, finds the first queued task with the same file target that is
		 * not yet flagged as a duplicate. If that queued task has already started, the incoming
		 * one is flagged; if it is still pending, the queued one is flagged instead. The whole
		 * batch is then inserted at the front in its given order, so getPendingTask reaches it
		 * before older work.
		 */
		public void addThumbnailTask(List<CloudTask> taskList) {
			if (taskList != null) {
				for (CloudTask task : taskList) {
					Iterator<CloudTask> i = this.taskList.iterator();
					while (i.hasNext()) {
						CloudTask item = i.next();
						boolean isEqual = isTaskEqual(task, item);
						if (isEqual && !item.getIsDuplicateTask()) {
							if (item.getStatus() != AsyncTask.Status.PENDING) {
								task.setIsDuplicateTask(true);
							} else {
								item.setIsDuplicateTask(true);
							}
							break;
						}
					}
				}
				this.taskList.addAll(0, taskList);
			}
		}
		
		public void addThumbnailTask(CloudTask task) {
			if (task != null) {
				MsgObj msgObj = task.getMsgObj();
				// Only tasks without a message id take part in the duplicate check and jump the
				// queue at index 0; a task carrying a message id is appended at the end and never
				// flagged.
				if (msgObj == null || msgObj.getMsgId() == null) {
					Iterator<CloudTask> i = taskList.iterator();
					while (i.hasNext()) {
						CloudTask item = i.next();
						boolean isEqual = isTaskEqual(task, item);
						if (isEqual && !item.getIsDuplicateTask()) {
							if (item.getStatus() != AsyncTask.Status.PENDING) {
								task.setIsDuplicateTask(true);
								taskList.add(0, task);
							} else {
								item.setIsDuplicateTask(true);
								taskList.add(0, task);
							}
							return;
						}
					}
					taskList.add(0, task);
				} else {
					taskList.add(task);
				}
			}
		}
		
		/**
		 * Two tasks match when their file ids, full paths and arguments are equal, using each
		 * task's path FileObj or, if that is null, the first entry of its file array. Null values
		 * become the text "null", so two missing ids compare equal. The check is asymmetric: only
		 * bTask must have a null message id.
		 */
		private boolean isTaskEqual(CloudTask aTask, CloudTask bTask) {
			boolean isEqual = false;

			MsgObj amsgObj = aTask.getMsgObj();
			MsgObj bmsgObj = bTask.getMsgObj();
			if (amsgObj != null && bmsgObj != null) {
				MsgObj.FileObj afileObj = amsgObj.getFileObjPath();
				if (afileObj == null) {
					afileObj = amsgObj.getFileObjFiles()[0];
				}
				MsgObj.FileObj bfileObj = bmsgObj.getFileObjPath();
				if (bfileObj == null) {
					bfileObj = bmsgObj.getFileObjFiles()[0];
				}
				if (afileObj != null && bfileObj != null) {
					String aFileId = afileObj.getFileId() == null ? "null"
							: afileObj.getFileId();
					String aFileFullPath = afileObj.getFullPath() == null ? "null"
							: afileObj.getFullPath();
					String aArgument = amsgObj.getArgument() == null ? "null"
							: amsgObj.getArgument();
					String bFileId = bfileObj.getFileId() == null ? "null"
							: bfileObj.getFileId();
					String bFileFullPath = bfileObj.getFullPath() == null ? "null"
							: bfileObj.getFullPath();
					String bArgument = bmsgObj.getArgument() == null ? "null"
							: bmsgObj.getArgument();
					if (aFileId.equals(bFileId)
							&& aFileFullPath.equals(bFileFullPath)
							&& aArgument.equals(bArgument)
							&& bmsgObj.getMsgId() == null) {
						isEqual = true;
					}
				}
			}

			return isEqual;
		}
        
        public int getTaskListSize(){
        	return taskList.size();
        }
    }

	public void quitHandler(){
		
	}

    public void addCommonTask(CloudTask task) {
        commonTaskList.addTask(task);
        notifyTaskListChanged();
    }

    public void addThumbnailTask(CloudTask task) {
		thumbnailTaskList.addThumbnailTask(task);
		notifyTaskListChanged_thumbnail();
	}

	public void addThumbnailTask(List<CloudTask> tasklist) {
		thumbnailTaskList.addThumbnailTask(tasklist);
		notifyTaskListChanged_thumbnail();
	}

	public void addUrlTask(CloudTask task) {
        urlTaskList.addTask(task);
        notifyTaskListChanged_url();
    }

	private void removeHomeCloudTaskList() {
		removeCloudTaskList(commonTaskList);
	    removeCloudTaskList_thumbnail(thumbnailTaskList);
		removeCloudTaskList_url(urlTaskList);

		commonTaskList = null;
		thumbnailTaskList = null;
		urlTaskList = null;
	}

    /**
     * Type 6 removes this handler's three lists from the shared rosters and clears the fields, so
     * the dispatchers stop visiting them; any other type only records the value.
     */
    public void setCloudType(int type) {
        mType = type;
        switch (mType) {
            case 6:
            	removeHomeCloudTaskList();
                break;
            default:
                break;
        }
    }

    public int getCloudType() {
        return mType;
    }
}
