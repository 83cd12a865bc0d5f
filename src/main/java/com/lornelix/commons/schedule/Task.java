package com.lornelix.commons.schedule;

/**
 * A step that TaskExecutor runs in list order.
 */
public interface Task {

    void execute() throws Exception;

    /**
     * The name shown in the log when the task fails.
     */
    String getName();

    /**
     * True stops the run at this task's failure; false logs it and goes on with the next task.
     */
    boolean throwException();
}
