package app.messaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
 
    private static volatile ExecutorService executor = null;
     
    /**
     * Creates the shared pool of five threads when it is missing
     * or has been shut down
     */
    private static void ensureExecutor(){
 
        // Checked first without the lock so it is taken only when the pool is missing or shut
        // down.
        if(executor == null || executor.isShutdown()){
            synchronized (java.util.concurrent.ExecutorService.class) {
                // Checked again under the lock so two racing callers create only one pool.
                if(executor == null || executor.isShutdown()){
                    executor = Executors.newFixedThreadPool(5);
                }
            }
        }
    }
     
    /**
     * Runs a task on the shared pool
     * @param task the task to run
     */
    public static void execute(Runnable task){
         
        //make sure the pool is available
        ensureExecutor();
         
        //submit the task for execution
        executor.execute(task);
    }
}
