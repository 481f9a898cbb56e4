/*
 * Serves paged reads of one terminal's records within a time window from an HBase table, through a
 * single shared instance. createDataQuery checks that the table exists, turns the terminal and
 * time window into a row-key scan, and registers it with DataQuerierManager, which returns a query
 * id. dataQuery pulls batches from that registered scanner and carries one surplus row between
 * calls in the querier, so it can tell when the data has ended. closeDataQuery releases the
 * querier. dataQuery and closeDataQuery both depend on querier state held by the manager, so they
 * need an id that createDataQuery returned.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.datainterface.service.ServerException;
import cn.com.selralor.tstar.datainterface.service.common.ErrorCode;
import cn.com.selralor.tstar.datainterface.service.entity.CreateDataQueryResult;
import cn.com.selralor.tstar.datainterface.service.entity.DataQuerier;
import cn.com.selralor.tstar.datainterface.service.entity.DataQueryResult;
import cn.com.selralor.tstar.datainterface.service.entity.DataRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 描述：提供外部所有客户端调用HBase查询功能
 */
public class DataQueryService {

	private static final Logger LOG = LoggerFactory.getLogger(DataQueryService.class);

	/**
	 * rowkey中terminalID与TIME的分隔符
	 */
	private static final byte[] bSeparate = {0};

	private static DataQueryService instance = new DataQueryService();

	public static DataQueryService getInstance() {
		return instance;
	}

	private DataQueryService() {

	}

	/**
	 * 
	 * 创建一个查询<br/>
	 * 
	 * @param tableName hbase表名
	 * @param terminalID 终端ID
	 * @param cmdID 查询条件，上行指令ID
	 * @param startTime 查询条件，上传数据的日期范围：开始时间
	 * @param endTime 查询条件，上传数据的日期范围：结束时间
	 * @return 返回查询mark，用于以后对数据的查询
	 * @throws IOException 如果连接不到HBase，或者读取表遇到异常，会抛出该异常
	 * @throws ServerException 如果本服务上的内部错误，抛出该异常
	 */
	public CreateDataQueryResult.Builder createDataQuery(String tableName,
			String terminalID, int cmdID, long startTime, long endTime)
					throws IOException, ServerException {
		CreateDataQueryResult.Builder builder = new CreateDataQueryResult.Builder();

		boolean isExistHBaseTable = HBaseOperator.getInstance().isExistHBaseTable(tableName);
		if(!isExistHBaseTable){
			builder.setSuccess(false);
			builder.setErrorCode(ErrorCode.ERRORCODE_CREATEDATAQUERY_NOTEXISTED_HBASETABLE);
			return builder;
		}

		// The salt prefix is the absolute hash folded into 0..32767 so that it fits a short; for
		// example, a hash of 100000 gives 100000 % 32768 = 1696. For Integer.MIN_VALUE, Math.abs
		// stays negative, but the remainder is 0, so the value still falls in range.
		byte[] bPrefix = Bytes.toBytes((short) (Math.abs(terminalID.hashCode()) % 32768));
		byte[] startRowkey = Bytes.add(bPrefix, Bytes.toBytes(terminalID), bSeparate);
		// Times are stored reversed, so newer rows sort first; that is why the start row comes
		// from endTime and the stop row from startTime. HBase treats the stop row as exclusive, so
		// a row stamped exactly at startTime falls outside the scan.
		startRowkey = Bytes.add(startRowkey, Bytes.toBytes(Long.MAX_VALUE - endTime));
		byte[] endRowkey = Bytes.add(bPrefix, Bytes.toBytes(terminalID), bSeparate);
		endRowkey = Bytes.add(endRowkey, Bytes.toBytes(Long.MAX_VALUE - startTime));

		Scan scan = new Scan();
		scan.setStartRow(startRowkey);
		scan.setStopRow(endRowkey);
		// A cmdID of 0 reads every column. Any other value reads only family "1", with the command
		// ID as a 4-byte int qualifier.
		if (cmdID != 0) {
			scan.addColumn(Bytes.toBytes("1"), Bytes.toBytes(cmdID));
		}

		long queryId = 0;
		try {
			queryId = DataQuerierManager.getInstance().createHBaseQuerier(tableName, scan);
		} catch (ServerException e) {
			// The failure is logged and reported, then rethrown so the caller still sees it.
			LOG.error(e.getMessage(), e);
			WatchDog.reportException(e);
			throw e;
		}

		// 设置返回构建的queryId
		builder.setSuccess(true);
		builder.setQueryId(queryId);

		return builder;
	}

	/**
	 * 
	 * 根据createDataQuery创建的mark，每一次返回rows条记录<br/>
	 * 
	 * @param queryId 查询号
	 * @param rows 每次请求的数据条数
	 * @return DataRecord 返回的数据记录
	 * @throws IOException 如果连接不到HBase，或者读取表遇到异常，会抛出该异常
	 */
	public DataQueryResult.Builder dataQuery(long queryId, int rows) throws IOException {

		DataQueryResult.Builder builder = new DataQueryResult.Builder();
		boolean isEnd = false;
		List<DataRecord> records = null;
		// 查询缓存中是否有此queryId
		DataQuerier querier = DataQuerierManager.getInstance().getHBaseQuerier(queryId);
		if (querier == null) {
			builder.setSuccess(false);
			builder.setErrorCode(ErrorCode.ERRORCODE_DATAQUERY_NOTEXISTED_QUERYID);
			return builder;
		}
		
		ResultScanner rs = querier.getScanner();

		// 用于判断是不是最后的数据
		int actualRequestNum = rows;

		// 第一次去多取一条数据，来判断是不是结束标志
		if (querier.isFirstOp()) {
			// Only the first batch reads one extra row. Later calls read exactly rows, because the
			// row cached by the previous call fills the first slot. For example, with rows=10 the
			// first call fetches 11, returns 10 and caches the 11th; the next call emits the
			// cached row plus 9 fetched rows and caches the 10th fetched row.
			rows += 1;
			querier.setFirstOp(false);
		}

		Result[] results = null;
		try {
			results = rs.next(rows);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			WatchDog.reportException(e);
			throw e;
		}
		// Getting fewer rows than asked means the scanner is exhausted. If the last batch happens
		// to fill exactly, isEnd stays false, and the next call returns only the cached row with
		// isEnd true.
		if (results.length < rows) {
			isEnd = true;
		}

		records = new ArrayList<DataRecord>();

		DataRecord dataRecord = null;
		// i counts the Result rows already emitted in this call, including the cached row; empty
		// results do not advance it.
		int i = 0;

		// 先分析上次剩余的最后一条记录
		Result lastLeftResult = querier.getResult();
		if (lastLeftResult != null && !lastLeftResult.isEmpty()) {
			long time = 0;
			int cmdId = 0;
			byte[] body = null;
			for (Cell cell : lastLeftResult.rawCells()) {
				byte[] row = cell.getRowArray();
				// The time is the last eight bytes of the row key, reversed back. Each cell of a
				// row becomes its own DataRecord, so the record count can exceed the row count.
				time = Long.MAX_VALUE - Bytes.toLong(row, cell.getRowOffset() + cell.getRowLength() - 8);
				cmdId = Bytes.toInt(cell.getQualifierArray(), cell.getQualifierOffset(),
						cell.getQualifierLength());
				body = Arrays.copyOfRange(cell.getValueArray(), cell.getValueOffset(),
						cell.getValueLength() + cell.getValueOffset());
				dataRecord = new DataRecord(time, cmdId, body);
				records.add(dataRecord);
			}
			i++;

			// 清空缓存的最后一条数据
			querier.setResult(null);
		}

		for (Result result : results) {
			if (result == null || result.isEmpty()) {
				continue;
			}

			if (actualRequestNum > i) {
				long time = 0;
				int cmdId = 0;
				byte[] body = null;
				for (Cell cell : result.rawCells()) {
					byte[] row = cell.getRowArray();
					time = Long.MAX_VALUE - Bytes.toLong(row, cell.getRowOffset() + cell.getRowLength() - 8);
					cmdId = Bytes.toInt(cell.getQualifierArray(), cell.getQualifierOffset(),
							cell.getQualifierLength());
					body = Arrays.copyOfRange(cell.getValueArray(), cell.getValueOffset(),
							cell.getValueLength() + cell.getValueOffset());
					dataRecord = new DataRecord(time, cmdId, body);
					records.add(dataRecord);
				}
			}

			// Rows past the requested count are not returned but are kept in the querier for the
			// next call; with the fetch sizes above, at most one row ends up here.
			if (i >= actualRequestNum) {
				// 如果结果集还有数据，则将这些数据先放缓存
				querier.setResult(result);
			}
			i++;
		}

		builder.setSuccess(true);
		builder.setIsEnd(isEnd);
		builder.setRecords(records);

		return builder;
	}

	/**
	 * 
	 * 关闭查询，释放该查询占用的内存和资源<br/>
	 * 
	 * @param queryId
	 * @return
	 */
	public DataQuerier closeDataQuery(long queryId) {
		// Delegates entirely to DataQuerierManager and returns whatever querier it removes for
		// this id.
		return DataQuerierManager.getInstance().closeAndRemoveHBaseQuerier(queryId);
	}

	public static void main(String[] args) {
		byte[] b = {0, 0, 1, 2};
		// Prints the big-endian int read from a four-byte array.
		System.out.println(Bytes.toInt(b));
	}
}
