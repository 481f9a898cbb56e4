/*
 * Runs one periodic MapReduce job. The input dates come from the scheduled run time and period in
 * confMap, the job is built from the first of those dates, and input paths are added for every
 * date. The job is then submitted and followed to its end. While it runs, its status is set to 1
 * and then back to 0 through SqlUtil, the submitted job is recorded with insertdata, and its YARN
 * status is written at the end; a failure instead resets the status and stores a failure row. run
 * writes job_name into the given confMap, so the caller's map is changed.
 */
package cn.com.selralor.tstar.op.driver;

import cn.com.selralor.tstar.op.common.CommonUtil;
import cn.com.selralor.tstar.op.common.RunMRJobUtil;
import cn.com.selralor.tstar.op.common.SqlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class MRCyleJobDriver implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(MRCyleJobDriver.class);
    private String[] args;
    private String job_name;
    private Map<String, String> confMap;

    public MRCyleJobDriver(String[] args, String job_name, Map<String, String> confMap) {
        this.args = args;
        this.job_name = job_name;
        this.confMap = confMap;
    }

    public MRCyleJobDriver() {
    }

    @Override
    public void run() {
        List<String> dateStr = getDateDir();
        confMap.put("job_name", job_name);
        Job job = RunMRJobUtil.getJob(args, dateStr.get(0), confMap);
        if (null != job) {
            submitCyleJob(job, dateStr);
        }
    }

    /**
     * 运行JOB
     *
     * @param job
     * @param dateStr
     */
    public void submitCyleJob(Job job, List<String> dateStr) {
        try {
            CommonUtil.addInputpaths(job, dateStr, confMap);
            // Status 1 lasts only while waitforfinish blocks; the normal path and each catch both
            // set it back to 0, and the job's outcome is recorded from the Job itself by
            // updateYarnJobStatus.
            SqlUtil.updateJobStatus(job_name, 1, false);
            waitforfinish(job, true, dateStr);
            SqlUtil.updateJobStatus(job_name, 0, false);
            SqlUtil.updateYarnJobStatus(job);
        } catch (IOException e) {
            logger.error("io exception：{}{}", e.getMessage(), e);
            SqlUtil.updateJobStatus(job_name, 0, false);
            SqlUtil.insertFailJob2YarnJob("job_0000000000000_0000", job_name, dateStr, e.getMessage());
        } catch (Exception e) {
            logger.error("error :  {}{}", e.getMessage(), e);
            SqlUtil.updateJobStatus(job_name, 0, false);
            SqlUtil.insertFailJob2YarnJob("job_0000000000000_0000", job_name, dateStr, e.getMessage());
        }
    }

    /**
     * 提交 job任务
     */
    public boolean waitforfinish(Job job, boolean flag, List<String> dateStr) throws ClassNotFoundException, IOException, InterruptedException {
        Configuration conf = new Configuration();
        job.submit();
        SqlUtil.insertdata(job, job_name, dateStr);
        // With flag true, monitorAndPrintJob blocks and logs progress until the job ends;
        // otherwise isComplete is polled at the client's completion poll interval.
        if (flag) {
            job.monitorAndPrintJob();
        } else {
            int completionPollIntervalMillis = Job.getCompletionPollInterval(conf);
            while (!job.isComplete()) {
                try {
                    Thread.sleep(completionPollIntervalMillis);
                } catch (InterruptedException e) {
                    logger.error("error: {}{}", e.getMessage(), e);
                }
            }
        }
        return job.isSuccessful();
    }

    /**
     * 获取运行的日期
     *
     * @return
     */
    public List<String> getDateDir() {
        // Dates come out newest first as yyyyMMdd strings, all before next_runtime. A nonzero
        // time_window takes precedence over op.perid: time_window 3 with next_runtime on day D
        // gives D-1, D-2, D-3. With time_window 0, an op.perid other than d, w, m or q leaves the
        // list empty, so run fails on get(0). A null op.perid makes the switch throw
        // NullPointerException, and a negative time_window also gives an empty list.
        List<String> datestr_list = new ArrayList<String>();
        String per_id = confMap.get("op.perid");
        int time_window = Integer.parseInt(confMap.get("time_window"));
        //本次定时任务调度时间
        long next_runtime = Long.parseLong(confMap.get("next_runtime"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(next_runtime);
        if (time_window != 0) {
            for (int i = 1; i <= time_window; i++) {
                calendar.add(Calendar.DATE, -1);
                datestr_list.add(CommonUtil.dateFormat("yyyyMMdd", calendar.getTime()));
            }
        } else {
            //通过时间粒度来获取输入日期
            switch (per_id) {
                case "d":
                    calendar.add(Calendar.DATE, -1);
                    datestr_list.add(CommonUtil.dateFormat("yyyyMMdd", calendar.getTime()));
                    break;
                case "w":
                    for (int i = 1; i <= 7; i++) {
                        // Fixed steps of 86,400,000 ms; the largest, 7 days, is 604,800,000, which
                        // stays within int range.
                        long datetime = calendar.getTimeInMillis() - i * 24 * 60 * 60 * 1000;
                        datestr_list.add(CommonUtil.dateFormat("yyyyMMdd", new Date(datetime)));
                    }
                    break;
                case "m":
                    calendar.add(Calendar.MONTH, -1);
                    // Calendar.MONTH is zero-based and is passed as is; the dates are whatever
                    // CommonUtil.getMonthCalendar yields for the month before next_runtime.
                    String[] dateStr = CommonUtil.getMonthCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    datestr_list.addAll(Arrays.asList(dateStr));
                    break;
                case "q":
                    // Three steps back of one month each, so a quarter is the three whole months
                    // before next_runtime, newest month first.
                    for (int i = 1; i < 4; i++) {
                        calendar.add(Calendar.MONTH, -1);
                        dateStr = CommonUtil.getMonthCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        datestr_list.addAll(Arrays.asList(dateStr));
                    }
                    break;
            }
        }
        return datestr_list;
    }
}
