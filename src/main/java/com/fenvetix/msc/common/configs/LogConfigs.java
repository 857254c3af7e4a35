/*
 * Holds log and Kafka producer settings in one mutable map from name to Object, and reads them
 * back as typed values. Values arrive either as Strings from a loaded properties file or as typed
 * objects from newConfig, setProperty or validateConfigs. Each getter therefore parses a String
 * and otherwise casts, so the stored type must match the getter. validateConfigs is meant to run
 * before use: it raises low limits, fills the directory and several producer defaults, and forces
 * acks and block.on.buffer.full. getProperties and getMap expose the resulting settings.
 */
package com.fenvetix.msc.common.configs;

import com.fenvetix.msc.utils.FileUtils;
import com.fenvetix.msc.utils.Utils;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.KafkaException;

public class LogConfigs {
    /**
     * 序列化器的类名（全名），要求实现org.apache.kafka.common.serialization.Serializer接口
     */
    public static final String SERIALIZER_KEY = "fenvetix.keySerializer";
    /** 同上*/
    public static final String SERIALIZER_VALUE = "fenvetix.valueSerializer";
    /** 用于存放日志数据的topic*/
    public static final String TOPIC = "topic";
    /**使用avro作为key序列化器时，使用该项指定key的类型*/
    public static final String SERIALIZER_KEY_CLASSTYPE = "fenvetix.avro.keySerializer.clazType";
    /**使用avro作为value序列化器时，使用该项指定value的类型*/
    public static final String SERIALIZER_VALUE_CLASSTYPE = "fenvetix.avro.valueSerializer.clazType";

    /** 数据日志文件的最大记录行*/
    public static final String LOG_DATA_FILE_STORE_MAXLINE = "file_store_maxline";
    /** 数据日志文件的最大记录行默认值*/
    public static final long LOG_DATA_FILE_STORE_MAXLINE_DEFAULT = 10000L;
    /** 日志数据的存放路径*/
    public static final String LOG_PARENT_DIR = "file_store_path";
    /** 日志数据的存放路径的默认值*/
    public static final String LOG_PARENT_DIR_DEFAULT = System.getProperty("user.home");

    /** 日志写偏移量*/
    public static final String LOG_STATUS_WRITEOFFSET = "woffset";
    /** 日志写偏移量*/
    public static final Long LOG_STATUS_WRITEOFFSET_DEFAULT = -1L;
    /** 日志读偏移量*/
    public static final String LOG_STATUS_READOFFSET = "roffset";
    /** 日志读偏移量*/
    public static final Long LOG_STATUS_READOFFSET_DEFAULT = -1L;
    /** 日志发送偏移量*/
    public static final String LOG_STATUS_SENDOFFSET = "soffset";
    /** 日志发送偏移量*/
    public static final Long LOG_STATUS_SENDOFFSET_DEFAULT = -1L;
    /** 日志删除点*/
    public static final String LOG_STATUS_DELETE = "delete";
    /** 日志删除点*/
    public static final boolean LOG_STATUS_DELETE_DEFAULT = false;
    /** 日志更新时间*/
    public static final String LOG_STATUS_UPDATETIME = "updatetime";
    /** 停止日志处理*/
    public static final String LOG_STATUS_STOPPROCESS = "stop_process";
    /** 停止日志处理默认值*/
    public static final short LOG_STATUS_STOPPROCESS_DEFAULT = 0;
    /** 日志数据删除窗口*/
    public static final String LOG_SEG_DELETE_WINDOW = "log_segment_delete_window";
    public static final long LOG_SEG_DELETE_WINDOW_DEFAULT = 5L;
    /** 日志发送出错进行重试的天数*/
    public static final String LOG_STATUS_PROCESS_ERR_TRYDAY = "process_err_tryday";
    /** 日志发送出错进行重试的天数默认值*/
    public static final int LOG_STATUS_PROCESS_ERR_TRYDAY_DEFAULT = 30;
    /** 最后一次发送成功的日期时间*/
    public static final String LOG_STATUS_LAST_SUCC_SENDDATE = "last_succ_send";
    /**
     * As a static final, this is evaluated once when the class is initialised, so it holds the
     * date at that moment, not the date of each later use.
     */
    public static final String LOG_STATUS_LAST_SUCC_SENDDATE_DEFAULT = Utils.getSystemCurrentDate();
    /** 日志的版本信息*/
    public static final String LOG_VERSION_PARTITION = "partition";
    public static final String LOG_VERSION_CUR_READ_FILE = "current_read_file";
    public static final String LOG_VERSION_CUR_WRITE_FILE = "current_write_file";
    public static final String LOG_VERSION_CUR_WRITE_SEGMENTNO = "current_write_segmentNO";
    public static final Long LOG_VERSION_CUR_WRITE_SEGMENTNO_DEFAULT = 1L;
    /**
     * This is the same key string as LOG_STATUS_UPDATETIME, so one map cannot hold the two
     * separately.
     */
    public static final String LOG_VERSION_UPDATETIME = "updatetime";

    /** 消息队列的读取线程数*/
    public static final String MESSAGEQUEUE_READ_THREAD_NUM = "read_thread_num";
    public static final String LOG_CLEAN_REPEAT_PERIOD = "log_clean_repeat_period";
    public static final String LOG_CLEAN_DELAY           = "log_clean_start_delay";
    public static final Long  LOG_CLEAN_DELAY_DEFALUT    = 10L;// 日志清理线程的启动延迟时间
    /**
     * 30 × 60 gives 1800, computed in long arithmetic because of the L.
     */
    public static final Long  LOG_CLEAN_REPEAT_PERIOD_DEFAULT = 30L*60;// 日志清理线程的运行周期
    public static final String MESSAGEQUEUE_CAPACITY           = "message_capacity";
    /**
     * validateConfigs raises any smaller value to this, so the default is also the minimum.
     */
    public static final int  MESSAGEQUEUE_CAPACITY_DEFALUT    = 100000;// 消息队列长度
    public static String MESSAGEQUEUE_FETCH_SIZE = "message_fetch_size";// 读取最多多少条数据一次
    /**
     * This is also the minimum: validateConfigs turns, for example, a configured 5 into 20.
     */
    public static final int MESSAGEQUEUE_FETCH_SIZE_DEFAULT = 20;

    public static final String PARTITION_CHOOSE_BY_TIME = "partition_choose_by_time";
    public static final boolean PARTITION_CHOOSE_BY_TIME_DEFAULT = false;
    public static final String PARTITION_CHOOSE_BY_DAY = "partition_choose_by_day";
    public static final String PARTITION_CHOOSE_CHANGEINTERVAL = "partition_choose_change_interval";
    /**
     * 24 × 60 × 60 = 86400 still fits in an int, and multiplying by 1000L gives the long
     * 86,400,000 ms, which is one day.
     */
    public static final Long PARTITION_CHOOSE_CHANGEINTERVAL_DEFAUL = 24 * 60 * 60 * 1000L;// 单位：毫秒

    /**
     * The constructor replaces this initial map with the map it is given.
     */
    private Map<String, Object> configContainer = new HashMap<String, Object>();

    /**
     * One Properties instance is reused by every getProperties call.
     */
    private Properties newPros = new Properties();

    public Properties getProperties() {
        // Each call copies the current entries into the same instance and returns it, so every
        // caller shares one object, and a key removed from the container stays in it.
        newPros.putAll(configContainer);
        return newPros;
    }

    public void addAll(Map<String, Object> properties) {
        // Incoming entries replace existing ones with the same key, and no values are converted.
        this.configContainer.putAll(properties);
    }

    public void setProperty(String name, Object value) {
        // Any earlier value is replaced as given. A later getter then works only if its type
        // matches, for example getInteger on a stored Long fails.
        configContainer.put(name, value);
    }

    /**
     * Accepts a String, which is parsed, or an Integer; a missing key or an empty string gives 0.
     * Any other type, Long included, fails the cast.
     */
    public int getInteger(String property) {
        Object pro = configContainer.get(property);
        if (pro != null) {
            if (pro instanceof String) {
                String proString = (String) pro;
                if (!proString.isEmpty()) {
                    return Integer.parseInt(proString);
                }
                return 0;
            }
            return (Integer) configContainer.get(property);
        }
        return 0;
    }

    /**
     * Accepts a String, which is parsed, or a Long; a stored Integer fails the cast. A missing key
     * or an empty string gives 0.
     */
    public Long getLong(String property) {
        Object pro = configContainer.get(property);
        if (pro != null) {
            if (pro instanceof String) {
                String proString = (String) pro;
                if (!proString.isEmpty()) {
                    return Long.parseLong(proString);
                }
                return 0L;
            }
            return (Long) configContainer.get(property);
        }
        return 0L;
    }

    public static LogConfigs newConfig() {
        Map<String, Object> config = new HashMap<String, Object>();
        // Seeded as a Long, so getLong works even when the file omits the key. A loaded String
        // value replaces it.
        config.put(LOG_DATA_FILE_STORE_MAXLINE, LOG_DATA_FILE_STORE_MAXLINE_DEFAULT);
        return new LogConfigs(config);
    }

    public LogConfigs(Map<String, Object> propertiesMap) {
        // The caller's map itself is kept, not a copy, so later setProperty calls also change that
        // map.
        this.configContainer = propertiesMap;
    }

    /**
     * Returns defaultValue for a missing key or an empty String. For example, "" with default 20
     * gives 20, "abc" throws NumberFormatException, and a stored Long fails the cast.
     */
    public int getInteger(String property, int defaultValue) {
        Object pro = configContainer.get(property);
        if (pro == null) {
            return defaultValue;
        }
        if (pro instanceof String) {
            String proString = (String) pro;
            if (!proString.isEmpty()) {
                return Integer.parseInt(proString);
            }
            return defaultValue;
        }
        return (Integer) configContainer.get(property);
    }

    /**
     * A non-String value throws ClassCastException instead of falling back to the default.
     */
    public String getString(String property, String defaultValue) {
        Object pro = configContainer.get(property);
        if (pro == null) {
            return defaultValue;
        }
        return (String) pro;
    }

    /**
     * With default 10000, "" gives 10000 and "500" gives 500. A stored Integer fails the cast.
     */
    public long getLong(String property, Long defaultValue) {
        Object pro = configContainer.get(property);
        if (pro == null) {
            return defaultValue;
        }
        if (pro instanceof String) {
            String proString = (String) pro;
            if (!proString.isEmpty()) {
                return Long.parseLong(proString);
            }
            return defaultValue;
        }
        return (Long) pro;
    }

    /**
     * A String is resolved with Class.forName, and a stored Class is returned as is. A missing key
     * casts null to null. Any other type throws ClassCastException.
     */
    public Class<?> getClass(String key) throws ClassNotFoundException {
        Object pro = this.get(key);
        if (pro instanceof String) {
            String className = (String) pro;
            return Class.forName(className);
        }
        return (Class<?>) pro;
    }

    private Object get(String key) {
        return configContainer.get(key);
    }

    /**
     * A missing key gives null, and a non-String value throws ClassCastException.
     */
    public String getString(String name) {
        return (String) this.get(name);
    }

    /**
     * Returns null when the key is missing. Otherwise it instantiates the named class and rejects
     * it with KafkaException unless it is of type t.
     */
    public <T> T getConfiguredInstance(String key, Class<T> t) throws Exception {
        Class<?> c = getClass(key);
        if (c == null) {
            return null;
        }
        Object o = Utils.newInstance(c);
        if (!t.isInstance(o)) {
            throw new KafkaException(c.getName() + " is not an instance of " + t.getName());
        }
        if (o instanceof Configurable) {
            ((Configurable) o).configure(configContainer);
        }
        return t.cast(o);
    }

    public Map<String, Object> getMap() {
        return configContainer;
    }

    public void validateConfigs() throws Exception {
        // For example, file_store_maxline "500" parses to 500, is below 10000, and so is stored as
        // 10000.
        long maxLineTemp = getLong(LOG_DATA_FILE_STORE_MAXLINE, LOG_DATA_FILE_STORE_MAXLINE_DEFAULT);
        if (maxLineTemp < LOG_DATA_FILE_STORE_MAXLINE_DEFAULT) {
            maxLineTemp = LOG_DATA_FILE_STORE_MAXLINE_DEFAULT;
        }
        // Stored as a long boxed to Long, so later getLong casts succeed.
        this.configContainer.put(LOG_DATA_FILE_STORE_MAXLINE, maxLineTemp);
        String file_store_path = getString(LOG_PARENT_DIR);
        if (file_store_path == null || file_store_path.isEmpty()) {
            // The default is filled in before the checks below, so the later directory check fails
            // only if the user.home default is itself null or empty.
            this.configContainer.put(LOG_PARENT_DIR, LOG_PARENT_DIR_DEFAULT);
        }
        String topic = getString(TOPIC);
        if (topic == null || topic.isEmpty()) {
            // A missing or empty topic stops validation here, so none of the later defaults are
            // applied.
            throw new Exception("the topic does not exist ,please set the valid topic");
        }
        String dir = getString(LOG_PARENT_DIR);
        if (dir == null || dir.isEmpty()) {
            throw new Exception("the file_store_path does not exist ,please set the valid file_store_path");
        }
        FileUtils.newDirectories(Paths.get(dir));
        int fetchSize = getInteger(MESSAGEQUEUE_FETCH_SIZE, MESSAGEQUEUE_FETCH_SIZE_DEFAULT);
        if (fetchSize < MESSAGEQUEUE_FETCH_SIZE_DEFAULT) {
            fetchSize = MESSAGEQUEUE_FETCH_SIZE_DEFAULT;
        }
        // Written back as an Integer, so later getInteger calls cast rather than parse.
        this.configContainer.put(MESSAGEQUEUE_FETCH_SIZE, fetchSize);

        int queueLen = getInteger(MESSAGEQUEUE_CAPACITY, MESSAGEQUEUE_CAPACITY_DEFALUT);
        if (queueLen < MESSAGEQUEUE_CAPACITY_DEFALUT) {
            queueLen = MESSAGEQUEUE_CAPACITY_DEFALUT;
        }
        this.configContainer.put(LogConfigs.MESSAGEQUEUE_CAPACITY, queueLen);

        // Only a missing or empty value is replaced. A value loaded from the file stays a String.
        String batchsize = this.getString("batch.size");
        if (batchsize == null || batchsize.isEmpty()) {
            this.configContainer.put("batch.size", 16384);
        }
        String maxrequestsize = this.getString("max.request.size");
        if (maxrequestsize == null || maxrequestsize.isEmpty()) {
            // 1024 × 1024 = 1,048,576, stored as an Integer.
            this.configContainer.put("max.request.size", 1024 * 1024);
        }
        String metadatafetchtimeoutms = this.getString("metadata.fetch.timeout.ms");
        if (metadatafetchtimeoutms == null || metadatafetchtimeoutms.isEmpty()) {
            // 60000 ms is 60 seconds, and the age default below is 300000 ms, which is 5 minutes.
            // Both are stored as Longs.
            this.configContainer.put("metadata.fetch.timeout.ms", 60000L);
        }
        String metadatamaxagems = this.getString("metadata.max.age.ms");
        if (metadatamaxagems == null || metadatamaxagems.isEmpty()) {
            this.configContainer.put("metadata.max.age.ms", 300000L);
        }
        // These two are written unconditionally, overwriting whatever the file set.
        this.configContainer.put("acks", "all");
        this.configContainer.put("block.on.buffer.full", false);
    }

    /**
     * Only "true", ignoring case, parses to true, so "yes" gives false. A missing key or an empty
     * String gives the default.
     */
    public boolean getBoolean(String key, boolean defalutValue) {
        Object valueObj = this.get(key);
        if (valueObj == null) {
            return defalutValue;
        }
        if (valueObj instanceof String) {
            String valString = (String) valueObj;
            if (!valString.isEmpty()) {
                return Boolean.parseBoolean(valString);
            } else {
                return defalutValue;
            }
        }
        // A stored Boolean is unboxed, and any other type throws ClassCastException.
        return (boolean) valueObj;
    }
}
