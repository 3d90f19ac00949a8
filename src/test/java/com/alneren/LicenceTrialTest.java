/*
 * Builds a DataBuilder job from a fresh temporary home without a licence file: builds 1 to 10 must
 * end with exit code 0 and log a warning, and the 11th must fail with exit code 1 and an error.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without a licence file, a JVM runs 10 DataBuilder builds with a warning; the 11th fails. */
class LicenceTrialTest {

    @TempDir
    Path dir;

    @Test
    void eleventhBuildWithoutLicenceFails() throws Exception {
        DataBuilderJobTest jobs = new DataBuilderJobTest();
        Path home = DataBuilderJobTest.createHome(dir, DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv")));
        for (int i = 1; i <= 10; i++) {
            // build returns the exit code and leaves the build log in jobs.log.
            assertEquals(0, jobs.build(home), jobs.log);
            assertTrue(jobs.log.contains("WARNING: The licence for this server could not be found."), jobs.log);
        }
        assertEquals(1, jobs.build(home), jobs.log);
        assertTrue(jobs.log.contains("ERROR: The licence for this server could not be found."), jobs.log);
    }
}
