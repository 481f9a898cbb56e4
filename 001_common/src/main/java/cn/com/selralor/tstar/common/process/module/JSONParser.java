/*
 * Handles a tuple whose body is a JSON object. It copies each top-level field into the tuple's
 * context as a string, then routes the tuple by the inherited dataOutType: it keeps it, sends it
 * to Kafka under tbname, or inserts it into table tbname. A body that is not a JSON object yields
 * null.
 */
package cn.com.selralor.tstar.common.process.module;

import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.process.BaseHandle;
import cn.com.selralor.tstar.common.process.RPTuple;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONParser extends BaseHandle {

    private static final Logger logger = LoggerFactory.getLogger(JSONParser.class);

    @Override
    public RPTuple handle(RPTuple tuple) {
        // Decoding uses the platform default charset.
        String data = new String(tuple.getMsgBody());
        // isJson also accepts arrays, so the instanceof check is what rejects a body like "[1,2]".
        if (isJson(data) && JSON.parse(data) instanceof JSONObject) {
            Map<String, Object> msgMap = JSON.parseObject(data);
            for (Map.Entry<String, Object> entry : msgMap.entrySet()) {
                tuple.getContext().put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            // For 0 the tuple is only returned. Values other than 0, 1 or 2 are logged, and the
            // tuple is still returned.
            switch (dataOutType) {
                case 0:

                    break;
                case 1:
                    storeInKafka(tuple, tbname);
                    break;
                case 2:
                    saveInDB(tuple);
                    break;
                default:
                    logger.error(" dataOutType error : {}", dataOutType);
                    break;
            }
            return tuple;
        }
        return null;
    }

    /**
     * The parameter order must match the column list. Failures are logged and swallowed, so handle
     * still returns the tuple.
     */
    private void saveInDB(TStarData tstarData) {
        String sql = "insert into " + tbname + " (terminalID,cmdID,cmdSerialNo,time,msgBody) " +
                "values (?,?,?,?,?)";

        List<Object> params = new ArrayList<>();
        params.add(tstarData.getTerminalID());
        params.add(tstarData.getCmdID());
        params.add(tstarData.getCmdSerialNo());
        params.add(tstarData.getTime());
        params.add(new String(tstarData.getMsgBody()));

        try {
            upsertInDB(sql, params);
        } catch (Exception e) {
            logger.error("store TstarData into Rmdb error {} - {} - {}",
                    tstarData.toString(), e.getMessage(), e);
        }
    }

    @Override
    public void init() throws Exception {

    }

    /**
     * True if the text parses as a JSON object or array, false if both parses throw.
     */
    public static boolean isJson(String value) {
        boolean flag;
        try {
            JSON.parseObject(value);
            flag = true;
        } catch (Exception e) {
            try {
                JSON.parseArray(value);
                flag = true;
            } catch (Exception e1) {
                flag = false;
            }
        }
        return flag;
    }
}
