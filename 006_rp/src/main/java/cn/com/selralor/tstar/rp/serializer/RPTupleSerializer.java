/*
 * Kryo serializer that writes an RPTuple as terminal ID, time, command ID, serial number, a
 * short-prefixed body and a count-prefixed list of context key/value strings, and reads them back.
 * read must consume fields in exactly the order write produces them, and both log failures instead
 * of throwing.
 */
package cn.com.selralor.tstar.rp.serializer;

import cn.com.selralor.tstar.common.process.RPTuple;
import cn.com.selralor.tstar.common.utils.DataConverter;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPTupleSerializer extends Serializer<RPTuple> {
	private static Logger logger = LoggerFactory.getLogger(RPTupleSerializer.class);
	
	@Override
	public void write(Kryo kryo, Output output, RPTuple object) {
		try
        {
            // 1.写入终端号
        	output.writeString(object.getTerminalID());
            // 2.写入终端发送过来的数据包的时间戳
        	output.writeLong(object.getTime());
            // 3.写入命令ID
        	output.writeInt(object.getCmdID());
            // 4.写入指令序号
        	output.writeInt(object.getCmdSerialNo());
            // 5.消息体
            if (object.getMsgBody() != null)
            {
                // The length goes out as a short, matching the 16-bit prefix read expects; a null
                // body is written like an empty one, as 0.
                output.writeShort(object.getMsgBody().length);
                output.write(object.getMsgBody());
            }
            else
            {
                output.writeShort(0);
            }
            // 6.Context
            Map<String, String> context = object.getContext();
            if (context != null)
            {
                int size = context.size();
                // The count comes first so read knows how many key/value string pairs follow; a
                // null map is written as 0, like an empty one.
                output.writeInt(size);
                for (Map.Entry<String, String> entry : context.entrySet())
                {
                	output.writeString(entry.getKey());
                	output.writeString(entry.getValue());
                }
            }
            else
            {
                output.writeInt(0);
            }
        }
        catch (Exception e)
        {
            // Only the body is logged, as hex, and the exception is not rethrown.
            logger.error("RPTupleSerializer serialize failed, the orignal message: " + DataConverter.bytes2Hex(object.getMsgBody()));
        }
	}

	@Override
	public RPTuple read(Kryo kryo, Input input, Class<RPTuple> type) {
		RPTuple rpTuple = null;
		try
        {
            rpTuple = new RPTuple();
            rpTuple.setTerminalID(input.readString());
            rpTuple.setTime(input.readLong());
            rpTuple.setCmdID(input.readInt());
            rpTuple.setCmdSerialNo(input.readInt());
            // 消息体
            short msgBodyLength = input.readShort();
            byte[] msgBody = new byte[msgBodyLength];
            // For length 0 no body is set, so the tuple keeps whatever body RPTuple starts with.
            if (msgBodyLength > 0)
            {
                input.read(msgBody);
                rpTuple.setMsgBody(msgBody);
            }
            // Context
            int size = input.readInt();
            // Pairs go into the map returned by getContext() rather than into a new map.
            Map<String, String> context = rpTuple.getContext();
            if (size > 0)
            {
                for (int i = 0; i < size; i++)
                    context.put(input.readString(), input.readString());
            }
        }
        catch (Exception e)
        {
            logger.error("RPTupleSerializer deserialize failed, the reason is: " + e);
        }
		
		// If reading fails part way, the tuple built so far is returned, not null.
		return rpTuple;
	}

}
