/*
 * Loads XML files of property entries, each with a name and a value, into one process-wide string
 * map that later lookups read. load merges the entries parsed by load2Map into the shared map, so
 * several files can be layered by calling load in order. The typed getters read the same map and
 * fall back to a caller default when a key is absent.
 */
package cn.com.selralor.tstar.common;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局配置：加载类路径或文件路径上的 XML 配置文件，格式为
 * &lt;configuration&gt;&lt;property&gt;&lt;name/&gt;&lt;value/&gt;&lt;/property&gt;...&lt;/configuration&gt;
 */
public class Configuration {

    private static final Logger LOG = LoggerFactory.getLogger(Configuration.class);

    /**
     * Eager singleton, so every caller in the process reads and merges into the same map.
     */
    private static Configuration instance = new Configuration();

    /**
     * Values are never null here, because load2Map turns a missing value into an empty string.
     */
    private final Map<String, String> props = new ConcurrentHashMap<>();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return instance;
    }

    /**
     * 加载配置文件，同名配置项以后加载的为准
     */
    public void load(String file) throws ConfigurationException {
        // putAll lets a key in a later file overwrite the same key from an earlier one, while keys
        // the later file lacks are kept.
        props.putAll(load2Map(file));
        LOG.debug("Load configuration {} completed.", file);
    }

    /**
     * 将配置文件读入一个独立的 Map
     */
    public static Map<String, String> load2Map(String file) throws ConfigurationException {
        // A null name, or one that ConfigurationUtils.locate cannot resolve, ends in a
        // ConfigurationException instead of an empty map.
        URL url = file == null ? null : ConfigurationUtils.locate(file);
        if (url == null) {
            throw new ConfigurationException("Cannot locate configuration source " + file);
        }
        XMLConfiguration xml = new XMLConfiguration();
        // Without this, a value containing commas would be split into a list, and getString would
        // then return only part of it.
        xml.setDelimiterParsingDisabled(true);
        xml.load(url);

        Map<String, String> map = new HashMap<>();
        for (HierarchicalConfiguration property : xml.configurationsAt("property")) {
            String name = property.getString("name");
            // Entries with no name are skipped, and a missing value becomes an empty string; both
            // are trimmed. A name repeated in one file keeps its last value.
            if (name != null) {
                map.put(name.trim(), property.getString("value", "").trim());
            }
        }
        return map;
    }

    public String get(String key) {
        return props.get(key);
    }

    public String get(String key, String defaultValue) {
        String value = props.get(key);
        return value == null ? defaultValue : value;
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = props.get(key);
        // A missing or empty value gives the default, but non-numeric text throws
        // NumberFormatException instead of falling back.
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = props.get(key);
        return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value);
    }

    @Override
    public String toString() {
        // Copying into a TreeMap prints the keys in sorted order.
        return "Configuration " + new TreeMap<>(props);
    }
}
