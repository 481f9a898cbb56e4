/*
 * Holds one lazily created HBase connection, shared by all callers through a singleton, and offers
 * a table-existence check plus single-cell put and get on column family "1". init must run before
 * the other methods, because it builds both the client configuration and the pooled connection.
 * getHTable, which put and get both use, refuses to work while the connection is null, and
 * isExistHBaseTable reads the configuration that init sets. Each put or get opens its own table
 * handle from the shared connection and closes it in a finally block.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.datainterface.service.entity.Cel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 描述：操作HBase的增删改查
 */
public class HBaseOperator {

    private static final Logger LOG = LoggerFactory.getLogger(HBaseOperator.class);

	/**
	 * 连接池的线程数key
	 */
	private static final String TSTAR_DATAINTERFACE_REST_HBASE_CONNECTION_THREADPOOL_SIZE_KEY =
			"tstar.datainterface.rest.hbase.connection.threadPool.size";

	private static HBaseOperator instance = new HBaseOperator();

	public static HBaseOperator getInstance() {
		return instance;
	}

	private HBaseOperator() {

	}

	/**
	 * HBase客户端配置信息
	 */
	private static Configuration hbaseConf = null;

	/**
	 * 使用连接池的模式，多线程共享同一个连接（即该conn）
	 */
	private volatile HConnection conn = null;

	public void init() throws IOException {
		// Double-checked locking: the unlocked check skips the monitor once a connection exists,
		// and the second check under the lock stops two threads from both creating one. Marking
		// conn volatile makes the finished connection visible to other threads.
		if (conn == null) {
			synchronized (this) {
				if (conn == null) {
					try {
						int threadPoolSize = cn.com.selralor.tstar.common.Configuration.getInstance().getInt(
								TSTAR_DATAINTERFACE_REST_HBASE_CONNECTION_THREADPOOL_SIZE_KEY, 8);
						ThreadFactory threadFactory =
								new ThreadFactoryBuilder().setNameFormat("HConnectionPool-%d")
										.setDaemon(true).build();
						// The threads are daemons so the pool does not keep the JVM alive; the
						// pool is handed to the connection for its table operations.
						ExecutorService pool = Executors.newFixedThreadPool(threadPoolSize, threadFactory);
						// hbaseConf is assigned only here, so isExistHBaseTable depends on init
						// having run.
						hbaseConf = HBaseConfiguration.create();
						conn = HConnectionManager.createConnection(hbaseConf, pool);
					} catch (IOException e) {
						LOG.error(e.getMessage(), e);
						WatchDog.reportException(e);
						throw e;
					}
				}
			}
		}
	}

	/**
	 * 判断hbase中是否存在表
	 * 
	 * @param tableName
	 * @return
	 * @throws MasterNotRunningException
	 * @throws ZooKeeperConnectionException 如果连接不到HBase，或者读取表遇到异常，会抛出该异常
	 * @throws IOException
	 */
	public boolean isExistHBaseTable(String tableName) throws MasterNotRunningException, ZooKeeperConnectionException, IOException{
		boolean isExist = false;
		// A new admin client is opened on each call, and try-with-resources closes it even when
		// tableExists throws.
		try (HBaseAdmin hBaseAdmin = new HBaseAdmin(hbaseConf)) {
			if (hBaseAdmin.tableExists(tableName)) {
				isExist = true;
			}
		}
		return isExist;
	}
	
	/**
	 * 
	 * 根据表名获取HTable句柄<br/>
	 * 
	 * @param tableName 表名
	 * @return HTable HTable句柄
	 * @throws IOException 如果连接不到HBase，或者读取表遇到异常，会抛出该异常
	 */
	public HTable getHTable(String tableName) throws IOException {
		// Guards against use before init has created the connection.
		if (conn == null) {
			throw new IOException("HConnection is null.");
		}
		HTable table = null;
		
		// 获取HTable
		table = (HTable) conn.getTable(tableName);
		// With auto-flush off, puts collect in the client write buffer until flushCommits or close
		// is called.
		if (table != null) {
			// 使用Write Buffer特性，不要每次put都flush到regionServer
			table.setAutoFlushTo(false);
		}

		return table;
	}

	/**
	 * 
	 * 写入一个值到HBase的表
	 * 
	 * @param tableName
	 * @param rowKey
	 * @param qualifier
	 * @param value
	 * @throws IOException 如果连接不到HBase，或者读取表遇到异常，会抛出该异常
	 */
	public void put(String tableName, String rowKey, String qualifier, byte[] value)
			throws IOException {
		HTable table = null;
		try {
			table = getHTable(tableName);
			Put put = new Put(Bytes.toBytes(rowKey));
			put.add(Bytes.toBytes("1"), Bytes.toBytes(qualifier), value);

			// flushCommits sends the buffered put right away, so the write has completed or thrown
			// before the method returns.
			table.put(put);
			// 提交缓存中的写入
			table.flushCommits();
		} catch (IOException e) {
			throw e;
		} finally {
			// A failure to close is only logged, so it never hides an exception from the try block
			// or fails a put that has already flushed.
			if (table != null) {
				try {
					// 关闭HTable，其底层会把缓存的数据提交到hbase
					table.close();
				} catch (IOException e) {
					LOG.warn("Close htable error when put to {}.", tableName, e);
				}
			}
		}
	}

	/**
	 * 
	 * 读取一个值从HBase的表
	 * 
	 * @param tableName
	 * @param rowKey
	 * @return
	 * @throws IOException 如果连接不到HBase，或者读取表遇到异常，会抛出该异常
	 */
	public Cel get(String tableName, String rowKey) throws IOException {
		HTable table = null;
		try {
			table = getHTable(tableName);
			Get get = new Get(Bytes.toBytes(rowKey));
			get.addFamily(Bytes.toBytes("1"));
			Result result = table.get(get);
			// Only the first cell of the row is returned, in the order the Result holds them; any
			// other cells are ignored.
			if (!result.isEmpty()) {
				for (Cell cell : result.listCells()) {
					String qualifier = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(),
							cell.getQualifierLength());
					byte[] value = Bytes.copy(cell.getValueArray(), cell.getValueOffset(),
							cell.getValueLength());
					return new Cel(qualifier, value);
				}
			}
			// A missing or empty row yields a Cel with an empty qualifier and a zero-length value
			// instead of null.
			return new Cel("", new byte[] {});
		} catch (IOException e) {
			throw e;
		} finally {
			// The table is closed the same way as in put: close errors are logged as warnings and
			// not rethrown.
			if (table != null) {
				try {
					// 关闭HTable，其底层会把缓存的数据提交到hbase
					table.close();
				} catch (IOException e) {
					LOG.warn("Close htable error when get from {}.", tableName, e);
				}
			}
		}

	}
}
