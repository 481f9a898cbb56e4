package cn.com.selralor.tstar.common.kafka;

import kafka.serializer.Encoder;
import kafka.utils.VerifiableProperties;

public class KeyEncoder implements Encoder<Byte> {
	
	private byte[] ary = {0};
	
	public KeyEncoder(VerifiableProperties props) {
		
	}
	
	@Override
	public byte[] toBytes(Byte arg0) {
		return ary;
	}

}
