/*
 * Kafka encoder that hands all serialization to TStarData.toBytes; the properties passed to the
 * constructor go unused.
 */
package cn.com.selralor.tstar.common.entity;

import kafka.serializer.Encoder;
import kafka.utils.VerifiableProperties;

public class TStarDataEncoder implements Encoder<TStarData> {

    public TStarDataEncoder(VerifiableProperties props) {

    }

    @Override
    public byte[] toBytes(TStarData data) {
        return data.toBytes();
    }
}
