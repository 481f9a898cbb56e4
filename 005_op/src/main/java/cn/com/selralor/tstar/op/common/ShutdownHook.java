/*
 * Calls shutdown on Init.pool and then on Init.stpe whenever this thread is run.
 */
package cn.com.selralor.tstar.op.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownHook extends Thread {

    private static Logger logger = LoggerFactory.getLogger(ShutdownHook.class);
    @Override
    public void run() {
        Init.pool.shutdown();
        Init.stpe.shutdown();
    }
}
