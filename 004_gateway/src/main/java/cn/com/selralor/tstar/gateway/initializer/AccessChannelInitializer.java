/*
 * Builds the Netty pipeline for each accepted client channel, adding stages in a fixed order. The
 * order is optional TLS, idle detection, a transport stage chosen from the protocol type string,
 * and the MQTT codec and handlers when the MQTT flag is set. After those come the ProtocolHandler,
 * a GatewayHandler, the sender encoder for non-MQTT channels, any processors from process.xml, and
 * finally a TailHandler. The constructor builds a Spring context from the given config path and
 * loads the processor list only when Gateway.gwVersion is 0. initChannel then runs once per
 * channel, reusing that list and one ProtocolHandler object.
 */
package cn.com.selralor.tstar.gateway.initializer;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.process.BaseHandle;
import cn.com.selralor.tstar.common.process.ProcessorContainer;
import cn.com.selralor.tstar.gateway.Gateway;
import cn.com.selralor.tstar.gateway.codec.SenderMessageEncoder;
import cn.com.selralor.tstar.gateway.entity.ProtocolType;
import cn.com.selralor.tstar.gateway.handler.AccessChannelInBoundHandler;
import cn.com.selralor.tstar.gateway.handler.AccessChannelOutBoundHandler;
import cn.com.selralor.tstar.gateway.handler.BaseUserDefinedHandler;
import cn.com.selralor.tstar.gateway.handler.GatewayHandler;
import cn.com.selralor.tstar.gateway.handler.ProcessChain;
import cn.com.selralor.tstar.gateway.handler.ProtocolHandler;
import cn.com.selralor.tstar.gateway.handler.RPTupleHandler;
import cn.com.selralor.tstar.gateway.handler.TailHandler;
import cn.com.selralor.tstar.gateway.handler.mqtt.MqttMessageRecvHandler;
import cn.com.selralor.tstar.gateway.handler.mqtt.MqttMessageSendHandler;
import cn.com.selralor.tstar.gateway.securechat.GatewaySSLEngineFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AccessChannelInitializer extends ChannelInitializer<Channel> {

    private static Logger logger = LoggerFactory.getLogger(AccessChannelInitializer.class);
    /**
     * Spring context from the constructor's conf path; initChannel fetches the "CustomDecoder"
     * bean from it for TCP channels that are not MQTT.
     */
    private ApplicationContext ctx;
    private boolean isMqtt;
    private String protoType;
    /**
     * Created once per initializer, and this same object is added to every channel's pipeline.
     */
    private ProtocolHandler protocolHandler;
    /**
     * Stays null unless gwVersion was 0 at construction; while null, initChannel adds no
     * RPTupleHandler and no ProcessChain stages.
     */
    private List<BaseHandle> processorLst;
    private BaseUserDefinedHandler userHandler;

    public AccessChannelInitializer(BaseUserDefinedHandler userHandler, String conf, String protoType, boolean isMqtt) {
        ctx = new ClassPathXmlApplicationContext(conf);
        protocolHandler = new ProtocolHandler();
        protocolHandler.setHandler(userHandler);

        this.userHandler = userHandler;
        this.protoType = protoType;
        this.isMqtt = isMqtt;

        if (Gateway.gwVersion == 0)
            startBaseHandle();
    }

    @Override
    protected void initChannel(Channel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();

        // SSL enable
        if (Gateway.isSecure) {
            // Added first so that every later handler sees decrypted bytes; a fresh SSLEngine is
            // created for each channel.
            pipeline.addLast("ssl", new SslHandler(GatewaySSLEngineFactory.createSSLEngine()));
        }

        pipeline.addLast("idleStateHandler", new IdleStateHandler(Gateway.readIdle, Gateway.writeIdle, Gateway.allIdle));

        //添加编码解码
        switch (ProtocolType.valueOf(protoType)) {
            case UDP:
                pipeline.addLast(new AccessChannelInBoundHandler());
                pipeline.addLast(new AccessChannelOutBoundHandler(protoType));
                break;
            case TCP:
                // 自定义解码器（Spring 配置的 CustomDecoder）,继承ByteToMessageDecoder
                if (!isMqtt) {
                    ByteToMessageDecoder customDecoder = (ByteToMessageDecoder) ctx.getBean("CustomDecoder");
                    pipeline.addLast(customDecoder);
                }
                break;
            case WEBSOCKET:
                pipeline.addLast(new HttpServerCodec());
                // Joins HTTP message parts into one full request of at most 65536 bytes, which the
                // WebSocket handshake handler needs.
                pipeline.addLast(new HttpObjectAggregator(65536));
                // Handshakes on path "/websocket" with no subprotocols, and the true flag allows
                // WebSocket extensions.
                pipeline.addLast(new WebSocketServerProtocolHandler("/websocket", null, true));
                pipeline.addLast(new AccessChannelInBoundHandler());
                pipeline.addLast(new AccessChannelOutBoundHandler(protoType));
                break;
            case HTTP:
                pipeline.addLast(new HttpResponseEncoder());
                pipeline.addLast(new HttpRequestDecoder());
                pipeline.addLast(new AccessChannelInBoundHandler());
                pipeline.addLast(new AccessChannelOutBoundHandler(protoType));
                break;
        }

        // The MQTT stages are appended after whatever transport stage the switch added, under
        // names so they can be found in the pipeline later.
        if (isMqtt) {
            pipeline.addLast("decoder", new MqttDecoder());
            pipeline.addLast("encoder", MqttEncoder.INSTANCE);
            pipeline.addLast("recvHandler", new MqttMessageRecvHandler());
            pipeline.addLast("sendHandler", new MqttMessageSendHandler());
        }

        pipeline.addLast(protocolHandler);
        pipeline.addLast(new GatewayHandler(Gateway.gwVersion, userHandler));

        // MQTT channels already encode outbound data with MqttEncoder, so SenderMessageEncoder is
        // only added for the other modes.
        if (!isMqtt) {
            pipeline.addLast(new SenderMessageEncoder());
        }

        if (processorLst != null) {
            pipeline.addLast("rptuple", new RPTupleHandler());
            for (int i = 0; i < processorLst.size(); i++) {
                BaseHandle handler = processorLst.get(i);
                ProcessChain processor = new ProcessChain();
                // The same BaseHandle objects serve every channel, so the steps below reload and
                // overwrite their processorConf and terminal type on each channel init.
                processor.setHandle(handler);
                String pname = handler.getName();
                // Per-processor config name, e.g. terminal type "T1" and processor "parse" give
                // "T1-parse.xml".
                String userConfName = Gateway.terminalType + "-" + pname + ".xml";
                try {
                    handler.processorConf = Configuration.load2Map(userConfName);
                    handler.setTerminalType(Gateway.terminalType);
                } catch (ConfigurationException e) {
                    // A missing file is expected and ignored silently; only other configuration
                    // errors are logged, and the processor joins the pipeline in both cases.
                    if(!("Cannot locate configuration source " + userConfName).equals(e.getMessage()))
                        logger.error("Load config error: ", e);
                }
                pipeline.addLast(processor);
            }
        }

        //添加TailHandler
        pipeline.addLast(new TailHandler());
    }

    /**
     * Reads process.xml and takes the processor list from its "processors" bean.
     */
    private void startBaseHandle() {
        ApplicationContext context =
                new ClassPathXmlApplicationContext("process.xml");
        ProcessorContainer container = (ProcessorContainer) context.getBean("processors");
        processorLst = container.getProcessorList();
    }
}
