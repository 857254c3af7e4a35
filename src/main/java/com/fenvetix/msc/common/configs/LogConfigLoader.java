/*
 * Reads a properties file into LogConfigs. loadAsLogconfigs formats the path, loads the file as
 * Properties, and copies each entry over the defaults from LogConfigs.newConfig. It then runs
 * validateConfigs, which normalises values and can throw.
 */
package com.fenvetix.msc.common.configs;

import com.fenvetix.msc.utils.FileUtils;
import com.fenvetix.msc.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class LogConfigLoader {

    /**
     * The stream is closed in the finally block whether loading succeeds or fails. An IOException
     * is printed and then rethrown, so callers still see it.
     */
    public static Properties loadAsProperties(Path path) throws IOException {
        InputStream ist = null;
        Properties properties = null;
        try {
            ist = Files.newInputStream(path);
            properties = new Properties();
            properties.load(ist);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            IOUtils.closeStream(ist);
        }
        return properties;
    }

    public static Properties loadAsProperties(String configFile) throws IOException {
        Path path = Paths.get(configFile);
        return loadAsProperties(path);
    }

    /**
     * Any value read from the file overrides a seeded default, because entries are copied after
     * newConfig runs. The values stay Strings until validateConfigs converts some of them.
     */
    public static LogConfigs loadAsLogconfigs(String configFile) throws Exception {
        String formatedFilePath = FileUtils.formatPath(configFile);
        Properties pro = loadAsProperties(formatedFilePath);
        LogConfigs config = LogConfigs.newConfig();
        Set<Map.Entry<Object, Object>> entrySet = pro.entrySet();
        for (Map.Entry<Object, Object> entry : entrySet) {
            // Properties loaded from a file have String keys, so this cast holds for this source.
            config.setProperty((String) entry.getKey(), entry.getValue());
        }
        config.validateConfigs();
        return config;
    }

}
