/*
 * Declares operations to add or remove user tasks, close the tasks bound to one connection, and
 * shut down.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

public interface ITaskMananger
{
    int addTask(UserTasks task);
    int removeTask(UserTasks task);
    void closeTaskByConnection(HcConnection connection);
    int exit();
}
