/*
 * Checks that ProcessHelper.execute returns true within 30 seconds for a command writing one
 * million bytes to standard output.
 */
package kd.bos.mc.init.utils;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ProcessHelperTest {

    @Test
    void aCommandThatWritesMuchToStandardOutputFinishes() {
        ProcessHelper helper = new ProcessHelper(new String[] {"head", "-c", "1000000", "/dev/zero"});
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), helper::execute), helper::getMessage);
    }
}
