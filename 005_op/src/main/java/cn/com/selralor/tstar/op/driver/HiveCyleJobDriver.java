/*
 * Runs one scheduled Hive job as a Runnable. It works out the input dates from the job's time
 * window or period code and records detail rows under a fresh UUID. It then runs the job over the
 * comma-joined dates and writes status 2 on success or 3 with a reason on failure. Whatever
 * happens, the finally block sets the job's status to 0 in the hive_job table.
 */
package cn.com.selralor.tstar.op.driver;

import cn.com.selralor.tstar.op.bean.HiveJobInfo;
import cn.com.selralor.tstar.op.bean.TStarResult;
import cn.com.selralor.tstar.op.common.CommonUtil;
import cn.com.selralor.tstar.op.common.RunHiveJobUtil;
import cn.com.selralor.tstar.op.common.SqlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class HiveCyleJobDriver implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(HiveCyleJobDriver.class);
    /**
     * Table name passed to SqlUtil.updateJobStatus in the finally block of submitHiveCyleJob.
     */
    static String HIVE_JOB_TABLE = "hive_job";

    private HiveJobInfo hive_job;

    public HiveCyleJobDriver() {
    }

    public HiveCyleJobDriver(HiveJobInfo hive_job) {
        this.hive_job = hive_job;
    }

    @Override
    public void run() {
        submitHiveCyleJob();
    }

    /**
     * 提交周期性hive任务
     */
    public void submitHiveCyleJob() {
        logger.info("start run '" + hive_job.getJob_name() + "'  job!");
        try {
            List<String> date_list = getDateDir();
            // Joins the dates with commas and no trailing separator, so ["a","b"] becomes "a,b"
            // and an empty list gives an empty string.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < date_list.size(); i++) {
                sb.append(date_list.get(i));
                if (i != date_list.size() - 1) {
                    sb.append(",");
                }
            }
            String uuid = UUID.randomUUID().toString();
            hive_job.setUuid(uuid);
            int rest = SqlUtil.insertHiveDetailData(hive_job.getJob_name(), date_list, uuid);
            // A zero insert count skips the Hive run entirely, so only the finally block's status
            // change happens.
            if (rest != 0) {
                TStarResult result = new RunHiveJobUtil(hive_job).excuteHiveJob(sb.toString());
                if (result.isOk()) {
                    SqlUtil.updateHiveDetailData(hive_job.getJob_name(), hive_job.getUuid(), 2, null);
                } else {
                    SqlUtil.updateHiveDetailData(hive_job.getJob_name(), hive_job.getUuid(), 3, result.getDescrib());
                }
            }
        } catch (Exception e) {
            // Any exception thrown in the try block marks the detail as failed with status 3 and
            // the exception message.
            logger.info("excute  error {}{}", e.getMessage(), e);
            SqlUtil.updateHiveDetailData(hive_job.getJob_name(), hive_job.getUuid(), 3, e.getMessage());
        } finally {
            //更改任务状态为不可运行状态
            SqlUtil.updateJobStatus(hive_job, 0, HIVE_JOB_TABLE, false);
        }
    }

    /**
     * 获取运行的日期
     *
     * @return
     */
    public List<String> getDateDir() {
        //输入日期目录
        List<String> datestr_list = new ArrayList<String>();
        String per_id = hive_job.getPer_id();
        int time_window = hive_job.getTime_window();
        Calendar calendar = Calendar.getInstance();
        // A nonzero window takes precedence over per_id and yields that many consecutive days back
        // from yesterday, newest first; a window of 3 gives yesterday, two days ago and three days
        // ago, and a negative window gives an empty list.
        if (time_window != 0) {
            for (int i = 1; i <= time_window; i++) {
                calendar.add(Calendar.DATE, -1);
                datestr_list.add(CommonUtil.dateFormat("yyyyMMdd", calendar.getTime()));
            }
        } else {
            //通过时间粒度来获取输入日期
            switch (per_id) {
                // The string switch throws NullPointerException on a null per_id, and
                // submitHiveCyleJob's catch block then handles it.
                case "d":
                    calendar.add(Calendar.DATE, -1);
                    datestr_list.add(CommonUtil.dateFormat("yyyyMMdd", calendar.getTime()));
                    break;
                case "w":
                    // Gives the seven days before now, newest first, by subtracting whole days in
                    // milliseconds rather than going through Calendar.
                    for (int i = 1; i <= 7; i++) {
                        long datetime = calendar.getTimeInMillis() - i * 24 * 60 * 60 * 1000;
                        datestr_list.add(CommonUtil.dateFormat("yyyyMMdd", new Date(datetime)));
                    }
                    break;
                case "m":
                    // Steps back to the previous month and passes its year and Calendar's
                    // zero-based month to CommonUtil.getMonthCalendar.
                    calendar.add(Calendar.MONTH, -1);
                    String[] dateStr = CommonUtil.getMonthCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    datestr_list.addAll(Arrays.asList(dateStr));
                    break;
                case "q":
                    // Three passes each step back one month, so the dates of the three preceding
                    // months are appended, most recent month first.
                    for (int i = 1; i < 4; i++) {
                        calendar.add(Calendar.MONTH, -1);
                        dateStr = CommonUtil.getMonthCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        datestr_list.addAll(Arrays.asList(dateStr));
                    }
                    break;
                // Any other period code leaves the list empty.
                default:
                    break;
            }
        }
        return datestr_list;
    }
}
