/*
 * Runs TaskExecutor over a process task and over stub tasks that record their names in ran,
 * showing that a failing task lets the list go on unless its throwException returns true.
 */
package com.lornelix.commons.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class TaskExecutorTest {

    private final List<String> ran = new ArrayList<>();

    /**
     * fail makes execute throw after recording the name; stop is what throwException answers.
     */
    private Task task(final String name, final boolean fail, final boolean stop) {
        return new Task() {
            public void execute() {
                ran.add(name);
                if (fail) {
                    throw new IllegalStateException(name + " failed");
                }
            }

            public String getName() {
                return name;
            }

            public boolean throwException() {
                return stop;
            }
        };
    }

    @Test
    public void runsAProcessTask() throws Exception {
        File dir = Files.createTempDirectory("task").toFile();
        ExecProcessTask exec = new ExecProcessTask();
        exec.setCommand("touch done.txt");
        exec.setWorkdir(dir.getPath());

        TaskExecutor executor = new TaskExecutor();
        executor.setTaskList(Arrays.asList(exec));
        executor.execute();

        File done = new File(dir, "done.txt");
        // Waits up to 5 s, 100 polls of 50 ms, for touch to have made the file in the work
        // directory.
        for (int i = 0; i < 100 && !done.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.exists());
        done.delete();
        dir.delete();
    }

    @Test
    public void failureGoesOnOrStopsAsTheTaskAsks() {
        TaskExecutor executor = new TaskExecutor();
        executor.setTaskList(Arrays.asList(task("a", true, false), task("b", false, false)));
        executor.execute();
        // a threw but did not ask to stop, so b still ran.
        assertEquals(Arrays.asList("a", "b"), ran);

        ran.clear();
        executor.setTaskList(Arrays.asList(task("a", true, true), task("b", false, false)));
        executor.execute();
        // With throwException true, the failure of a ends the run before b.
        assertEquals(Arrays.asList("a"), ran);
    }
}
