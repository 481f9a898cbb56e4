/*
 * Runs one MapReduce job for a list of dates given by the caller. The job is built from the first
 * date, and input paths are added for every date. It is then submitted, recorded through
 * SqlUtil.insertdata and followed until it ends, after which its YARN status is stored. Unlike the
 * periodic driver, it writes no running-status flag. run puts job_name into the caller's confMap.
 */
package cn.com.selralor.tstar.op.driver;

import cn.com.selralor.tstar.op.common.CommonUtil;
import cn.com.selralor.tstar.op.common.RunMRJobUtil;
import cn.com.selralor.tstar.op.common.SqlUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class MRGeneralJobDriver implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(MRGeneralJobDriver.class);
    private String[] args;
    private String job_name;
    private Map<String, String> confMap;
    private List<String> dateStr;


    public MRGeneralJobDriver(String[] args, String job_name, List<String> dateStr, Map<String, String> confMap) {
        this.args = args;
        this.job_name = job_name;
        this.dateStr = dateStr;
        this.confMap = confMap;
    }

    public MRGeneralJobDriver() {
    }

    @Override
    public void run() {
        confMap.put("job_name", job_name);
        // An empty dateStr list throws IndexOutOfBoundsException here, before any job exists.
        Job job = RunMRJobUtil.getJob(args, dateStr.get(0), confMap);
        if (null != job) {
            submitGeneralJob(job);
        }
    }

    /**
     * MR 普通任务提交
     *
     * @param job
     */
    public void submitGeneralJob(Job job) {
        // Each checked failure stores a failure row under a fixed job id; an unchecked exception
        // is not caught here and leaves run.
        try {
            CommonUtil.addInputpaths(job, dateStr, confMap);
            waitforfinish(job, true);
            SqlUtil.updateYarnJobStatus(job);
        } catch (ClassNotFoundException e) {
            logger.error(" class not find : {}{}", e.getMessage(), e);
            SqlUtil.insertFailJob2YarnJob("job_0000000000000_0000", job_name, dateStr, e.getMessage());
        } catch (IOException e) {
            SqlUtil.insertFailJob2YarnJob("job_0000000000000_0000", job_name, dateStr, e.getMessage());
            logger.error(" io error file not exists! : {}{}", e.getMessage(), e);
        } catch (InterruptedException e) {
            logger.error("Interrupted error : {}{}", e.getMessage(), e);
            SqlUtil.insertFailJob2YarnJob("job_0000000000000_0000", job_name, dateStr, e.getMessage());
            // Restores the interrupt flag that catching the exception cleared, so the running
            // thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 提交 job任务
     */
    public boolean waitforfinish(Job job, boolean flag) throws ClassNotFoundException, IOException, InterruptedException {
        Configuration conf = new Configuration();
        job.submit();
        SqlUtil.insertdata(job, job_name, dateStr);
        if (flag) {
            job.monitorAndPrintJob();
        } else {
            // Used only when flag is false; submitGeneralJob always passes true, so in practice
            // the job is followed by monitorAndPrintJob.
            int completionPollIntervalMillis = Job.getCompletionPollInterval(conf);
            while (!job.isComplete()) {
                try {
                    Thread.sleep(completionPollIntervalMillis);
                } catch (InterruptedException ie) {
                }
            }
        }
        return job.isSuccessful();
    }

}
