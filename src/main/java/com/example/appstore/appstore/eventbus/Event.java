package com.example.appstore.appstore.eventbus;

/**
 * A bus message: an action name ("Prompt_update", "INSTALL_STATE", "IS_MQCONNECT"), an optional
 * task id (a package name for "INSTALL_STATE") and its data.
 */
public class Event<T> {
    private final String action;
    private final Object taskId;
    private final T data;

    public Event(String action, T data) {
        this(action, null, data);
    }

    public Event(String action, Object taskId, T data) {
        this.action = action;
        this.taskId = taskId;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public Object getTaskId() {
        return taskId;
    }

    public T getData() {
        return data;
    }
}
