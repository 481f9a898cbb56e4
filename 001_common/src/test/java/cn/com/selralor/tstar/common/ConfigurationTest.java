/*
 * Checks two lookup rules of Configuration.load2Map. A missing source fails with a
 * ConfigurationException whose message names the file. A file in the working directory wins over
 * the file of the same name on the class path.
 */
package cn.com.selralor.tstar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void missingFileIsNamedAndWorkingDirectoryComesBeforeClassPath() throws Exception {
        try {
            Configuration.load2Map("no-such-settings.xml");
            fail("a missing file must be refused");
        } catch (ConfigurationException e) {
            assertEquals("Cannot locate configuration source no-such-settings.xml", e.getMessage());
        }

        // Before the copy exists, the class-path common.xml gives 127.0.0.1. That proves the later
        // "localhost" can only come from the working-directory file.
        assertEquals("127.0.0.1", Configuration.load2Map("common.xml").get("tstar.redis.host"));
        File copy = new File("common.xml");
        Files.write(copy.toPath(), ("<configuration><property><name>tstar.redis.host</name>"
                + "<value>localhost</value></property></configuration>").getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("localhost", Configuration.load2Map("common.xml").get("tstar.redis.host"));
        } finally {
            // Deleted in finally so that later loads of common.xml see the class-path file again,
            // even when the assertion fails.
            copy.delete();
        }
    }
}
