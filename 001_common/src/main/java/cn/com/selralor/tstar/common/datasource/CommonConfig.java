/*
 * Makes sure the shared Configuration holds the data-source settings before a pool is built,
 * loading common.xml only if they are absent.
 */
package cn.com.selralor.tstar.common.datasource;

import cn.com.selralor.tstar.common.Configuration;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源的配置在 common.xml：未被程序加载时（如 Storm 的 worker）由数据源自己加载
 */
class CommonConfig {

    private static final Logger LOG = LoggerFactory.getLogger(CommonConfig.class);

    static Configuration loaded() {
        Configuration conf = Configuration.getInstance();
        // The database URL serves as the marker for an earlier load. A failed load is only logged,
        // so callers get a Configuration that may lack the keys.
        if (conf.get("tstar.database.url") == null) {
            try {
                conf.load("common.xml");
            } catch (ConfigurationException e) {
                LOG.error("Load common.xml error.", e);
            }
        }
        return conf;
    }
}
