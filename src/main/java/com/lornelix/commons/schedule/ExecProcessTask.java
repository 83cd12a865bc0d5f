/*
 * Runs one configured command as a Task. setCommand, setEnvp and setWorkdir are called first;
 * execute then starts the process through Runtime.exec and returns without waiting for it to
 * finish. Every failure is logged rather than thrown, and throwException returns false, so a
 * TaskExecutor running it logs any failure and moves on.
 */
package com.lornelix.commons.schedule;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecProcessTask implements Task {
    /**
     * 要执行的命令
     */
    private String command;
    /**
     * 执行命令需要的环境变量
     */
    private List envp;
    /**
     * 命令执行前的工作目录，如果工作目录是一个无效目录，则任务将在当前目录执行
     */
    private String workdir;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 执行命令
     */
    public void execute() {
        if (command == null || command.length() == 0) {
            logger.error("The command is empty!");
            return;
        }
        try {
            logger.info("Exec command:" + this.command);
            // An unset or empty list stays null, which makes Runtime.exec give the child the
            // parent's environment. A non-String entry makes toArray fail, and that failure is
            // logged by the catch below.
            String[] envp = null;
            if (this.envp != null && this.envp.size() > 0) {
                envp = (String[]) this.envp.toArray(new String[0]);
            }
            File dir = null;
            if (workdir != null) {
                dir = new File(workdir);
                // The directory must exist, be a directory, and be readable and writable.
                // Otherwise null is passed and the child starts in the current working directory.
                if (!(dir.exists() && dir.isDirectory()
                                && dir.canRead() && dir.canWrite())) {
                    logger.warn("The work dir is invalid! Set the work dir to null.");
                    dir = null;
                }
            }
            Runtime.getRuntime().exec(command, envp, dir);
        } catch (Exception ex1) {
            logger.error("Exec command error", ex1);
        }
    }

    /**
     * 取得任务名称，用于日志跟踪
     * @return 取得当前任务名称，为类名
     */
    public String getName() {
        return getClass().getName();
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setEnvp(List envp) {
        this.envp = envp;
    }

    public void setWorkdir(String workdir) {
        this.workdir = workdir;
    }

    public boolean throwException() {
        return false;
    }
}
