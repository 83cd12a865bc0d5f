/*
 * Runs a list of Task objects in list order on the calling thread. A failing task is logged and
 * skipped unless its throwException returns true. In that case the rethrow reaches the outer
 * catch, is logged as fatal, and the remaining tasks do not run.
 */
package com.lornelix.commons.schedule;

import com.lornelix.commons.StringManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskExecutor {

    /**
     * 任务列表
     */
    private List taskList;

    private StringManager sm = StringManager.getManager(getClass());

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 设置要执行的任务列表
     * @param taskList 要执行的任务列表
     */
    public void setTaskList(List taskList) {
        this.taskList = taskList;
    }

    /**
     * 依次执行任务列表中的任务项
     */
    public void execute() {
        try {
            // A null list fails here, and the outer catch logs it as fatal.
            for (int i = 0; i < taskList.size(); i++) {
                Task task = (Task)taskList.get(i);
                try {
                    task.execute();
                } catch (Exception ex) {
                    if (task.throwException()) {
                        throw ex;
                    } else {
                        String msg =
                                sm.getString("execute.task.error", task.getName());
                        logger.error(msg, ex);
                    }
                }
            }
        } catch (Exception ex1) {
            logger.fatal("", ex1);
        }
    }
}
