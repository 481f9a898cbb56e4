/*
 * Raises alarms by logging them at error level and, when a directory is configured, appending a
 * timestamped line to a per-model file. init swaps the single shared instance, so it must run
 * before getInstance for alarms to reach a file. Until then, the default instance logs under model
 * "tstar".
 */
package cn.com.selralor.tstar.common.alarm;

import cn.com.selralor.tstar.common.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 告警：写入日志，配置了告警目录（tstar.alarm.root）时追加到 <告警目录>/<模块名>.alarm
 */
public class TStarAlarmer {

    private static final Logger LOG = LoggerFactory.getLogger(TStarAlarmer.class);

    private static TStarAlarmer instance = new TStarAlarmer(null, "tstar");

    private final File alarmFile;
    private final String model;

    private TStarAlarmer(String alarmRootDir, String model) {
        this.model = model;
        // A null or empty directory disables the file, so the alarm is only logged; otherwise the
        // file is <dir>/<model>.alarm.
        this.alarmFile = alarmRootDir == null || alarmRootDir.isEmpty() ? null : new File(alarmRootDir, model + ".alarm");
    }

    public static void init(String model) {
        // Reads tstar.alarm.root from Configuration, so Configuration must be loaded first or the
        // file stays disabled.
        init(Configuration.getInstance().get("tstar.alarm.root"), model);
    }

    public static void init(String alarmRootDir, String model) {
        instance = new TStarAlarmer(alarmRootDir, model);
    }

    public static TStarAlarmer getInstance() {
        return instance;
    }

    /**
     * Synchronized so that lines from concurrent callers are written one at a time.
     */
    public synchronized void alarm(String msg) {
        LOG.error("[ALARM][{}] {}", model, msg);
        if (alarmFile == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg + "\n";
        // The parent directory is recreated on each call when it is missing, and the stream opens
        // in append mode.
        alarmFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(alarmFile, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.error("Write alarm file {} error.", alarmFile, e);
        }
    }
}
