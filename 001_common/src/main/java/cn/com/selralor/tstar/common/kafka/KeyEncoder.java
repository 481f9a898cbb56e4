/*
 * Kafka key encoder that turns every key, null included, into one array holding a single zero
 * byte.
 */
package cn.com.selralor.tstar.common.kafka;

import kafka.serializer.Encoder;
import kafka.utils.VerifiableProperties;

public class KeyEncoder implements Encoder<Byte> {
	
	private byte[] keyBytes = {0};
	
	public KeyEncoder(VerifiableProperties props) {
		
	}
	
	@Override
	public byte[] toBytes(Byte key) {
		return keyBytes;
	}

}
