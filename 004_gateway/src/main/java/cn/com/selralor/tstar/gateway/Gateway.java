/*
 * Starts a data-access gateway from one XML file name. The constructor loads common.xml and
 * gateway.xml and checks the terminal type against t_terminaltype. It then takes the protocol
 * handler and ProtocolManager from a Spring context built from that file, and copies settings into
 * public static fields that other classes read. init creates the optional queues and wires the
 * alarmer and TerminalManager. start then brings up, in order, the command port, the forwarding
 * client, the raw-data saver, the access listener, the t_gateway row, the statistics jobs, the
 * watchdog and a shutdown hook. The static fields must therefore be filled before any started
 * service reads them.
 */
package cn.com.selralor.tstar.gateway;

import cn.com.selralor.tstar.common.Configuration;
import cn.com.selralor.tstar.common.alarm.TStarAlarmer;
import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.entity.TStarData;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.gateway.core.ProtocolManager;
import cn.com.selralor.tstar.gateway.core.SaveOriginalDataToDB;
import cn.com.selralor.tstar.gateway.core.TerminalManager;
import cn.com.selralor.tstar.gateway.core.WorkerThread;
import cn.com.selralor.tstar.gateway.entity.OriginalData;
import cn.com.selralor.tstar.gateway.entity.ProtocolType;
import cn.com.selralor.tstar.gateway.handler.BaseUserDefinedHandler;
import cn.com.selralor.tstar.gateway.initializer.AccessChannelInitializer;
import cn.com.selralor.tstar.gateway.initializer.ForwardChannelInitializer;
import cn.com.selralor.tstar.gateway.initializer.SendCmdInitializer;
import cn.com.selralor.tstar.gateway.statistics.GatewayStatistician;
import cn.com.selralor.tstar.gateway.statistics.StatisticTask;
import cn.com.selralor.tstar.gateway.statistics.TerminalStatistician;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 功能：数据接入服务
 */
public class Gateway {

    //日志
    private static final Logger LOG = LoggerFactory.getLogger(Gateway.class);

    /**
     * Read from tstar.gateway.version (default 1); the value 0 turns on the original-data queue
     * and its saver thread, and every WorkerThread is given this value.
     */
    public static int gwVersion;

    //数据接入服务端口
    public static int dataAccessPort;

    //命令下发端口
    public static int cmdSendPort;

    //网关IP地址
    public static String gwIp;

    //网关地址
    public static String gwAddress;

    //终端类（型）名称
    public static String terminalType;


    /**
     * Boolean.parseBoolean is applied to the configured string (default "false"), so any text
     * other than "true", ignoring case, leaves this false.
     */
    public static boolean down2Kafka;

    /**
     * Seconds, read with a default of 60.
     */
    public static int terminalIdle;

    /**
     * Seconds, read with a default of 0, as are writeIdle and allIdle below.
     */
    public static int readIdle;

    public static int writeIdle;

    public static int allIdle;

    /**
     * Seconds between WatchDog runs; the first run comes 1 second after startWatchDog.
     */
    public static int watchDogPeriod;

    //启动参数中的配置文件名
    public static String orgConf;

    // 是否转发
    public static boolean isForward = false;

    //最大重连次数,默认为3
    public static int redisReconnCnt = 3;

    //最近一次进行统计的时间
    public static long lastStatisticDateTime = 0l;

    //终端自定义协议管理器
    public static ProtocolManager protocolManager;

    // 转发数据
    public static BlockingQueue<TStarData> forwardQueue;

    // 原始数据
    public static BlockingQueue<OriginalData> originalDataQueue;

    //客户端连接组
    public static ChannelGroup allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    //日内统计数据写数据库周期，以秒为单位，默认为10分钟
    public static int intradayStatisticInterval = 10 * 60;

    //当天总消息数
    public static AtomicLong todayTotalMsgCnt = new AtomicLong(0l);

    //本次启动总消息数
    public static AtomicLong gwTotalMsgCnt = new AtomicLong(0l);

    //本次启动总流量数
    public static AtomicLong gwTotalFlowCnt = new AtomicLong(0l);

    // 是否启用加密

    public static boolean isSecure = true;

    // 加密方式 SSL/TSL

    public static String secureProtocol = "SSL";

    // 是否双向认证，若为true，需要提供trust信息

    public static boolean isTwoWay = true;

    // keyStore 文件路径

    public static String gatewayKeystorePath = "";

    // keyStore 密码

    public static String gatewayKeystorePassword = "";

    // key 密码

    public static String gatewayKeyPassword = "";

    // trust 文件路径

    public static String gatewayKeystoreTrustPath = "";

    // trust 密码

    public static String gatewayKeystoreTrustPassword = "";
    /**
     * Static because connectForwardServer is static and is re-entered from the reconnect task; it
     * is set only by startForward when forwarding is on.
     */
    private static  Bootstrap forwardStrap;
    /**
     * One listener instance is attached to every connect attempt, so each failure schedules the
     * next attempt.
     */
    private static ChannelFutureListener forwardFutureListener;

    /**
     * Created only when forwarding is on; the shutdown hook checks it for null before shutting it
     * down.
     */
    private static  EventLoopGroup forwardGroup;


    //应用配置
    private Configuration gwConf;
    /**
     * Set first by startCmdService and then replaced by startDataAccess; the shutdown hook acts on
     * whichever group the field holds when the JVM exits.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * Reused in the same way: it holds the command server bootstrap first, then the TCP access
     * bootstrap.
     */
    private ServerBootstrap svrStrap;
    /**
     * Used only for UDP, where a single datagram channel is bound instead of a server socket.
     */
    private Bootstrap strap;

    /**
     * Thread counts for the access event loops, each defaulting to 2 from configuration.
     */
    private int bossThreadNum;
    private int workerThreadNum;
    private BaseUserDefinedHandler userDefinedHandler;
    /**
     * Passed as the initial size of AdaptiveRecvByteBufAllocator for TCP children; the allocator
     * then adapts between 64 bytes and Integer.MAX_VALUE.
     */
    private int recvByteBufSize;


    /**
     * 构造方法，完成配置文件加载
     */
    private Gateway(String conf) {
        // Any exception in this block, including a missing bean or a failed cast, is logged and
        // ends the process with exit code -1.
        try {
            // gwConf must be loaded here because every getInt and getString call below reads it.
            initConfiguration();
            // Drops an 8-character prefix and the 4-character suffix; for example,
            // "gateway-demo_car.xml" gives "demo_car".
            terminalType = conf.substring(8, conf.length() - 4);
            validateTypeName(terminalType);/////验证数据库中是否存在类型名为【terminalType】的终端类型

            // The same file name is loaded as a classpath Spring context, which must define beans
            // named CustomProtoHandler and ProtocolManager.
            ApplicationContext ctx = new ClassPathXmlApplicationContext(conf);
            userDefinedHandler = (BaseUserDefinedHandler) ctx.getBean("CustomProtoHandler");
            protocolManager = (ProtocolManager) ctx.getBean("ProtocolManager");
            gwVersion = gwConf.getInt("tstar.gateway.version", 1);
            dataAccessPort = protocolManager.getPort();
            // The command port is always one above the access port; for example, access port 9000
            // gives command port 9001 and gwAddress "ip:9000".
            cmdSendPort = dataAccessPort + 1;
            gwIp = gwConf.getString("tstar.gateway.ip");
            gwAddress = gwIp + ":" + dataAccessPort;
            isForward = protocolManager.getForward();
            down2Kafka = Boolean.parseBoolean(gwConf.getString("tstar.gateway.kafka.downstream.iswrite", "false"));

            terminalIdle = gwConf.getInt("tstar.gateway.terminal.idle.seconds", 60);//默认60s
            readIdle = gwConf.getInt("tstar.gateway.reader.idle.seconds", 0);//默认关闭
            writeIdle = gwConf.getInt("tstar.gateway.writer.idle.seconds", 0);
            allIdle = gwConf.getInt("tstar.gateway.all.idle.seconds", 0);
            watchDogPeriod = gwConf.getInt("tstar.gateway.alarm.period", 60);//默认60s
            redisReconnCnt = gwConf.getInt("tstar.gateway.redis.reconnect.cnt", 3);


            // Boolean.parseBoolean returns false for a null or unrecognised value, so isSecure is
            // true only when the key holds "true", ignoring case.
            isSecure = Boolean.parseBoolean( gwConf.getString("tstar.gateway.issecure"));

            // This replaces the field's initial value from configuration whether or not isSecure
            // is true.
            secureProtocol = gwConf.getString("tstar.gateway.securechat.protocal");

            isTwoWay = Boolean.parseBoolean( gwConf.getString("tstar.gateway.securechat.istowway"));

            gatewayKeystorePath = gwConf.getString("tstar.gateway.securechat.keystore.path");

            gatewayKeystorePassword = gwConf.getString("tstar.gateway.securechat.keystore.password");

            gatewayKeyPassword = gwConf.getString("tstar.gateway.securechat.key.password");

            // The trust settings are read only for two-way authentication; otherwise they keep
            // their empty-string initial values.
            if(isTwoWay == true) {

                gatewayKeystoreTrustPath = gwConf.getString("tstar.gateway.securechat.keystoretrust.path");

                gatewayKeystoreTrustPassword = gwConf.getString("tstar.gateway.securechat.keystoretrust.password");
            }

            //从配置文件加载配置
            bossThreadNum = gwConf.getInt("tstar.gateway.data.access.boss.thread.num", 2);//2个boss线程
            workerThreadNum = gwConf.getInt("tstar.gateway.data.access.worker.thread.num", 2);//默认2个工作线程

            // The period is in seconds, and the default 10 * 60 is 600 seconds.
            intradayStatisticInterval = gwConf.getInt("tstar.gateway.intraday.statistic.interval", 10 * 60);//统计周期
            recvByteBufSize = gwConf.getInt("tstar.gateway.recv.bytebuf.size", 1024);//接收缓冲区大小，默认1024

        } catch (Exception e) {
            LOG.error("Gateway initialize error.", e);
            System.exit(-1);
        }
    }

    /**
     * Loads the shared Configuration singleton, common.xml first and gateway.xml second; a
     * ConfigurationException ends the process at once.
     */
    private void initConfiguration() {
        gwConf = Configuration.getInstance();
        try {
            gwConf.load("common.xml");
            gwConf.load("gateway.xml");
        } catch (ConfigurationException e) {
            LOG.error("Load configuration error.", e);
            System.exit(-1);
        }
        LOG.info("Configuration: {}", gwConf);
        LOG.info("Load configuration completed.");
    }

    /**
     * Runs a parameterised lookup against t_terminaltype; the process exits if no row matches or
     * the query throws SQLException, and the finally block closes the result set, statement and
     * connection in that order.
     */
    private void validateTypeName(String typeName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append("t_terminaltype")
                .append(" WHERE ttype_name=?");
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.prepareStatement(sql.toString());
            stat.setString(1, typeName);
            rs = stat.executeQuery();
            if (rs.next()) {
                LOG.debug("Validate terminal type_name[{}] succeed.", typeName);
            } else {
                LOG.error("{} not exists in {}.", typeName, "t_terminaltype");
                System.exit(-1);
            }
        } catch (SQLException e) {
            LOG.error("Validate terminal type error.", e);
            System.exit(-1);
        } finally {
            DBUtil.close(rs);
            DBUtil.close(stat);
            DBUtil.close(conn);
        }
    }



    /**
     * 功能：初始化转发处理队列
     */
    private void initForward() {
        //初始化转发处理队列
        if (isForward) {
            // The capacity comes from tstar.gateway.forward.queue.size (default 10000); when
            // forwarding is off, forwardQueue is never created.
            forwardQueue = new LinkedBlockingQueue<>(gwConf.getInt("tstar.gateway.forward.queue.size", 10000));
            LOG.info("Data forward successfully initialized!!");
        }
    }

    private void initSaveOriginalData() {
        if (gwVersion == 0) {
            // Capacity is fixed at 10000 entries and is created only when gwVersion is 0, matching
            // the check in startSaveOriginalData.
            originalDataQueue = new LinkedBlockingQueue<>(10000);
            LOG.info("SaveOriginalData successfully initialized!");
        }
    }

    /**
     * Runs before start so that startSaveOriginalData receives an existing queue and the handler
     * is registered with TerminalManager before any connection arrives.
     */
    private void init() {
        initForward();

        initSaveOriginalData();

        // The alarmer name joins "gateway-" and the type name, for example "gateway-demo_car".
        TStarAlarmer.init("gateway-" + terminalType);
        TerminalManager.setUserDefinedHandler(userDefinedHandler);
        LOG.info("Gateway successfully initialized.");
    }

    /**
     * startDataAccess runs before writeGatewayInfo, and a failed access bind exits the process, so
     * the t_gateway row is written only after the access port has been bound.
     */
    private void start() {
        startCmdService();

        startForward();

        startSaveOriginalData();

        startDataAccess();

        writeGatewayInfo();

        startStatistics();

        startStatisticTimer();

        startWatchDog();


        addHook();

        LOG.info("Gateway successfully started, listen on {}", dataAccessPort);
    }

    /**
     * Registers a JVM shutdown hook that shuts down the event-loop groups held at exit; any
     * exception is logged so the hook itself does not fail.
     */
    private void addHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    LOG.info("closing gateway...");
                    bossGroup.shutdownGracefully();
                    if (workerGroup != null){
                        workerGroup.shutdownGracefully();
                    }
                    if (forwardGroup  != null) {
                        forwardGroup.shutdownGracefully();
                    }
                } catch (Exception e) {
                    LOG.error("close gateway error.", e);
                }
            }
        });
    }

    /**
     * java.util.Timer runs StatisticTask every 1000 ms after a 1000 ms delay, on its own
     * non-daemon thread.
     */
    private void startStatisticTimer() {
        Timer statisticTimer = new Timer();
        statisticTimer.schedule(new StatisticTask(gwAddress), 1000, 1000);
        LOG.info("Start StatisticTimer success.");
    }

    /**
     * When gwVersion is 0, submits SaveOriginalDataToDB once, with no schedule, to a one-thread
     * executor whose thread is named for the saver; the task reads from originalDataQueue.
     */
    private void startSaveOriginalData() {
        if (gwVersion == 0) {
            ScheduledExecutorService saveOriginalDataScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "startSaveOriginalData");
                }
            });
            saveOriginalDataScheduler.submit(new SaveOriginalDataToDB(originalDataQueue));
        }
    }

    /**
     * Gateway and terminal statistics use separate one-thread schedulers, so a slow run of one
     * cannot delay the other at its fixed rate.
     */
    private void startStatistics() {
        ScheduledExecutorService gatewayStatisticsScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "GatewayStatisticsScheduler");
            }
        });
        ScheduledExecutorService terminalStatisticsScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "TerminalStatisticsScheduler");
            }
        });

        // The defaults are 3 seconds and 300 seconds, and the first run comes one full interval
        // after start; a value of 0 or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        int gatewayStatisticsInterval = gwConf.getInt("tstar.gateway.statistics.interval", 3);
        int terminalStatisticsInterval = gwConf.getInt("tstar.gateway.terminal.statistics.interval", 5 * 60);

        gatewayStatisticsScheduler.scheduleAtFixedRate(new GatewayStatistician(), gatewayStatisticsInterval, gatewayStatisticsInterval, TimeUnit.SECONDS);
        terminalStatisticsScheduler.scheduleAtFixedRate(new TerminalStatistician(), terminalStatisticsInterval, terminalStatisticsInterval, TimeUnit.SECONDS);
    }

    private void startWatchDog() {
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "WatchDog");
            }
        });
        // The first WatchDog run comes after 1 second and then repeats every watchDogPeriod
        // seconds.
        service.scheduleAtFixedRate(new WatchDog(), 1, watchDogPeriod, TimeUnit.SECONDS);
    }

    /**
     * On a failed connect, the listener schedules connectForwardServer on the failed channel's
     * event loop after getForwardReconnInterval seconds, so attempts repeat until one succeeds.
     */
    private void startForward() {
        if (isForward) {
            forwardGroup = new NioEventLoopGroup();
            forwardStrap = new Bootstrap();
            forwardStrap
                    .group(forwardGroup)
                    .channel(NioSocketChannel.class)
                    .handler(new ForwardChannelInitializer())
                    .option(ChannelOption.SO_KEEPALIVE, true);

            forwardFutureListener = new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture f) throws Exception {
                    if (f.isSuccess()) {
                        LOG.info("connect forward server success.");
                    } else {
                        LOG.info("connect forward server failed.");
                        f.channel().eventLoop().schedule(new Runnable() {
                            @Override
                            public void run() {
                                connectForwardServer();
                            }
                        }, protocolManager.getForwardReconnInterval(), TimeUnit.SECONDS);
                    }
                }
            };

            connectForwardServer();
        }
    }

    /**
     * Connects asynchronously to the forward IP and port from ProtocolManager; an exception thrown
     * while starting the connect is only logged, and no retry is scheduled for that case.
     */
    public static void connectForwardServer() {
        LOG.info("Connect Forward Server...");
        ChannelFuture future = null;
        try {
            future = forwardStrap.connect(new InetSocketAddress(protocolManager.getForwardIp(), protocolManager.getForwardPort()));
            future.addListener(forwardFutureListener);
        } catch (Exception e) {
            LOG.info("Connect Forward Server error.");
        }
    }

    /**
     * Fixed at 1 boss thread and 2 worker threads; unlike data access, a bind failure here is
     * logged and startup continues.
     */
    private void startCmdService() {
        bossGroup = new NioEventLoopGroup(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "bossGroupCmdService");
            }
        });
        workerGroup = new NioEventLoopGroup(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "workerGroupCmdService");
            }
        });
        try {
            svrStrap = new ServerBootstrap();
            svrStrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new SendCmdInitializer(userDefinedHandler))
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);
            svrStrap.bind(cmdSendPort).sync();
        } catch (Exception e) {
            LOG.error("Command send service bind error!!", e);
        }

        LOG.info("Command send service successfully started!!");
    }

    /**
     * 功能：监听数据接入服务端口
     */
    private void startDataAccess() {
        //通信协议类型：TCP、UDP、WEBSOCKET 或 HTTP
        final String protoType = protocolManager.getCommType().toUpperCase();
        try {
            // A UDP bootstrap runs on bossGroup alone, so its threads are WorkerThreads, like the
            // TCP worker threads, and carry gwVersion.
            if (protoType != null && protoType.equals("UDP")) {
                bossGroup = new NioEventLoopGroup(bossThreadNum, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new WorkerThread(gwVersion, r, "bossGroupAccess");
                    }
                });
            } else {
                bossGroup = new NioEventLoopGroup(bossThreadNum, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "bossGroupAccess");
                    }
                });
            }
            // Created for every protocol type, though the UDP bootstrap never uses it.
            workerGroup = new NioEventLoopGroup(workerThreadNum, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new WorkerThread(gwVersion, r, "workerGroupAccess");
                }
            });
            // valueOf throws IllegalArgumentException for a name with no constant, which the outer
            // catch logs before exiting; the default branch covers constants that have no case
            // here.
            switch (ProtocolType.valueOf(protoType)) {
                case TCP: {
                    try {
                        svrStrap = new ServerBootstrap();
                        svrStrap.group(bossGroup, workerGroup)
                                .channel(NioServerSocketChannel.class)
                                .childHandler(new AccessChannelInitializer(userDefinedHandler, orgConf, protoType, protocolManager.getIsMqtt()))
                                .option(ChannelOption.SO_BACKLOG, 128)
                                .childOption(ChannelOption.SO_KEEPALIVE, true)
                                .childOption(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator(64, recvByteBufSize, Integer.MAX_VALUE));
                        // sync blocks until the port is bound; a bind failure exits the process,
                        // so startup never continues without a listener.
                        svrStrap.bind(dataAccessPort).sync();
                    } catch (Exception e) {
                        LOG.error("startDataAccess error.TCP[port:" + dataAccessPort + "]", e);
                        System.exit(-1);
                    }
                }
                break;
                case UDP: {
                    try {
                        strap = new Bootstrap();
                        strap.group(bossGroup);
                        strap.channel(NioDatagramChannel.class);
                        // SO_BROADCAST is enabled, and the channel binds to the configured vip
                        // address rather than to every interface.
                        strap.option(ChannelOption.SO_BROADCAST, true);
                        strap.handler(new AccessChannelInitializer(userDefinedHandler, orgConf, protoType, protocolManager.getIsMqtt()));
                        String vip = protocolManager.getVip();
                        // A null or empty vip stops the process before any bind is attempted.
                        if (vip == null || vip.length() == 0) {
                            LOG.error("vip is null or vip length is 0");
                            System.exit(-1);
                        }
                        strap.bind(vip, dataAccessPort).sync();
                    } catch (Exception e) {
                        LOG.error("startDataAccess error.UDP[port:" + dataAccessPort + "]", e);
                        System.exit(-1);
                    }
                }
                break;
                case WEBSOCKET: {
                    try {
                        // This local variable shadows the strap field and is set up with no socket
                        // options.
                        ServerBootstrap strap = new ServerBootstrap();
                        strap.group(bossGroup, workerGroup)
                                .channel(NioServerSocketChannel.class)
                                .childHandler(new AccessChannelInitializer(userDefinedHandler, orgConf, protoType, protocolManager.getIsMqtt()));
                        strap.bind(dataAccessPort).sync();
                    } catch (Exception e) {
                        LOG.error("startDataAccess error.WebSocket[port:" + dataAccessPort + "]", e);
                        System.exit(-1);
                    }
                }
                break;
                case HTTP: {
                    try {
                        ServerBootstrap strap = new ServerBootstrap();
                        // The HTTP listener uses a backlog of 1024 instead of 128, and its
                        // LoggingHandler logs server-channel events at INFO.
                        strap.option(ChannelOption.SO_BACKLOG, 1024);
                        strap.group(bossGroup, workerGroup)
                                .channel(NioServerSocketChannel.class)
                                .handler(new LoggingHandler(LogLevel.INFO))
                                .childHandler(new AccessChannelInitializer(userDefinedHandler, orgConf, protoType, protocolManager.getIsMqtt()));
                        strap.bind(dataAccessPort).sync();
                    } catch (Exception e) {
                        LOG.error("startDataAccess error.Http[port:" + dataAccessPort + "]", e);
                        System.exit(-1);
                    }
                }
                break;
                default:
                    LOG.error("Unknow protocol type {}", protoType);
                    System.exit(-1);
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Unknow protocol type " + protoType, e);
            System.exit(-1);
        }
        LOG.info("DataAccess successfully started!!");
    }

    /**
     * 判断具体GPRS地址的信息是否存在
     */
    private boolean gatewayInfoExists() {
        // Returns true when a t_gateway row has this gateway address and type name; any exception
        // is logged and counted as false, which sends writeGatewayInfo down the insert path.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT 1 FROM ").append("t_gateway")
                .append(" WHERE gw_address=?")
                .append(" AND type_name=? ");
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();
            stat = conn.prepareStatement(sql.toString());
            stat.setString(1, gwAddress);
            stat.setString(2, terminalType);
            rs = stat.executeQuery();
            if (rs.next()) {///如果存在
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOG.error("gatewayInfoExists error.[sql:" + sql + "]", e);
            return false;
        } finally {
            DBUtil.close(rs, stat, conn);
        }
    }


    /**
     * 往数据库里面更新或者插入GPRS启动信息
     **/
    private void writeGatewayInfo() {
        // The same millisecond timestamp is written to both start_time and end_time on update.
        long time = System.currentTimeMillis();
        String sql = "";
        Connection conn = null;
        PreparedStatement pstat = null;

        if (gatewayInfoExists()) {//如果存在
            sql = " update t_gateway set start_time = ?   , end_time = ? where 1=1       and gw_address = ?       and type_name = ?";
            try {
                conn = TStarDBManager.getInstance().getConnection();
                pstat = conn.prepareStatement(sql);
                pstat.setLong(1, time);
                pstat.setLong(2, time);
                pstat.setString(3, gwAddress);
                pstat.setString(4, terminalType);
                pstat.executeUpdate();
                LOG.info("update GatewayInfo success.");
            } catch (SQLException e) {
                LOG.error("update GatewayInfo error.[sql:" + sql + "]" , e);
            } finally {
                DBUtil.close(pstat, conn);
            }
        } else {//不存在，新插入
            // The insert sets only type_name and gw_address, with no times; failures on either
            // path are logged and startup continues.
            sql = " insert into t_gateway (type_name, gw_address) values(?, ?)";
            try {
                conn = TStarDBManager.getInstance().getConnection();
                pstat = conn.prepareStatement(sql);
                pstat.setString(1, terminalType);
                pstat.setString(2, gwAddress);
                pstat.executeUpdate();
                LOG.info("insert GatewayInfo success.");
            } catch (SQLException e) {
                LOG.info("insert GatewayInfo error.{},{}", sql, e.getMessage());
            } finally {
                DBUtil.close(pstat, conn);
            }
        }
    }

    /**
     * Prints the expected single argument, for example gateway-demo_car.xml, and exits with -1.
     */
    private static void usage() {
        System.out.println("usage:Gateway gateway-demo_car.xml");
        System.exit(-1);
    }

    public static void main(String[] args) {
        //解析运行参数
        if (args == null || args.length != 1) {
            LOG.error("Gateway arguments error, please check your arguments!");
            Gateway.usage();
        }
        orgConf = args[0];
        // Tags log lines with the file name minus its 4-character suffix, for example
        // "gateway-demo_car".
        MDC.put("role", orgConf.substring(0, orgConf.length()-4));

        // The constructor, init and start must run in this order, because each reads static fields
        // that the one before it sets.
        Gateway gateWay = new Gateway(orgConf);
        gateWay.init();
        gateWay.start();
    }

}
