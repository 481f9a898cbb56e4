/*
 * Runs a Hive job as a Runnable over a list of dates supplied by the caller. It records detail
 * rows under a fresh UUID and runs the job on the comma-joined dates. It then writes status 2 on
 * success or 3 with the failure description.
 */
package cn.com.selralor.tstar.op.driver;

import cn.com.selralor.tstar.op.bean.HiveJobInfo;
import cn.com.selralor.tstar.op.bean.TStarResult;
import cn.com.selralor.tstar.op.common.RunHiveJobUtil;
import cn.com.selralor.tstar.op.common.SqlUtil;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class HiveGeneralJobDriver implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(HiveGeneralJobDriver.class);

    private HiveJobInfo hive_job;
    /**
     * The dates are used as given, with no window or period logic applied.
     */
    private List<String> date_list;

    public HiveGeneralJobDriver() {
    }

    public HiveGeneralJobDriver(HiveJobInfo hive_job, List<String> date_list) {
        this.hive_job = hive_job;
        this.date_list = date_list;
    }

    public HiveJobInfo getHive_job() {
        return hive_job;
    }

    public void setHive_job(HiveJobInfo hive_job) {
        this.hive_job = hive_job;
    }

    public List<String> getDate_list() {
        return date_list;
    }

    public void setDate_list(List<String> date_list) {
        this.date_list = date_list;
    }

    @Override
    public void run() {
        submitHiveGeneralJob();
    }

    /**
     * 任务提交调度
     */
    private void submitHiveGeneralJob() {
        // Joins the dates with commas and no trailing separator, so ["a","b"] becomes "a,b".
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
        // There is no catch or finally here, so exceptions propagate out of run and the job status
        // is left unchanged.
        if (rest != 0) {
            TStarResult result = new RunHiveJobUtil(hive_job).excuteHiveJob(sb.toString());
            if (result.isOk()) {
                SqlUtil.updateHiveDetailData(hive_job.getJob_name(), hive_job.getUuid(), 2, null);
            } else {
                SqlUtil.updateHiveDetailData(hive_job.getJob_name(), hive_job.getUuid(), 3, result.getDescrib());
            }
        } else {
            logger.error("插入hive_job_detail 信息失败！");
            System.out.println("插入hive_job_detail 信息失败！");
            // A zero insert count ends the whole JVM with status -1, which stops every other
            // thread as well as this job.
            System.exit(-1);
        }
    }
}
