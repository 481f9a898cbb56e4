/*
 * Base for one step of a processing chain, filled by setters with its name, parallelism, grouping,
 * output type and per-step settings. Subclasses implement init and handle and use the helpers to
 * output results. storeInKafka sends a tuple through a lazily created writer, upsertInDB runs one
 * parameterized statement on a pooled connection, and getJedis borrows a Redis connection.
 */
package cn.com.selralor.tstar.common.process;

import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.datasource.TStarRedisManager;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.kafka.KafkaWriter;
import cn.com.selralor.tstar.common.utils.DBUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * 数据处理算子基类，由 process.xml 配置成处理链
 */
public abstract class BaseHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    // 算子名称，同时用于查找 <应用>-<算子名>.xml 配置
    private String name;

    // 并发数
    private int tasknum = 1;

    // 分组方式：0 shuffle，1 fields，2 localOrShuffle
    private int grouping;

    private String terminalType;

    // 数据输出方式：0 不输出，1 Kafka，2 数据库
    protected int dataOutType;

    // 输出的 Kafka topic 或数据库表名
    protected String tbname;

    /**
     * Public and mutable, and setProcessorConf replaces it whole. storeInKafka reads broker.list
     * from it.
     */
    public Map<String, String> processorConf = new HashMap<>();

    /**
     * Transient, so it is not serialized with the step. After deserialization it is null until the
     * first storeInKafka call builds it again.
     */
    private transient KafkaWriter<TStarData> kafkaWriter;

    public abstract RPTuple handle(RPTuple tuple);

    public abstract void init() throws Exception;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTasknum() {
        return tasknum;
    }

    public void setTasknum(int tasknum) {
        this.tasknum = tasknum;
    }

    public int getGrouping() {
        return grouping;
    }

    public void setGrouping(int grouping) {
        this.grouping = grouping;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setDataOutType(int dataOutType) {
        this.dataOutType = dataOutType;
    }

    public void setTbname(String tbname) {
        this.tbname = tbname;
    }

    public Map<String, String> getProcessorConf() {
        return processorConf;
    }

    public void setProcessorConf(Map<String, String> processorConf) {
        this.processorConf = processorConf;
    }

    /**
     * 写入 Kafka，broker 取自 processorConf 的 broker.list
     */
    protected void storeInKafka(RPTuple tuple, String topic) {
        // Built on first use, so broker.list must be in processorConf before the first call.
        if (kafkaWriter == null) {
            kafkaWriter = new KafkaWriter<>(processorConf.get("broker.list"),
                    "cn.com.selralor.tstar.common.entity.TStarDataEncoder");
        }
        // The tuple goes to a KafkaWriter of TStarData, so RPTuple must be a TStarData subtype. It
        // is encoded by the class named above.
        kafkaWriter.write(topic, tuple);
    }

    /**
     * 执行插入或更新语句
     */
    protected void upsertInDB(String sql, List<Object> params) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stmt = conn.prepareStatement(sql);
            // Parameters are bound in list order starting at index 1, so the list must match the
            // placeholders one to one.
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            stmt.executeUpdate();
        } finally {
            // Closes the statement and then the connection, returning it to the pool, even when
            // the update throws. The SQLException still reaches the caller.
            DBUtil.close(stmt, conn);
        }
    }

    /**
     * 从连接池取 Jedis，用完由调用者以 JedisUtil.close 归还
     */
    protected Jedis getJedis() {
        // Each call borrows a new connection, and the caller owns it until it is returned with
        // JedisUtil.close.
        return TStarRedisManager.getInstance().getJedis();
    }
}
