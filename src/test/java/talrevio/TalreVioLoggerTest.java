/*
 * Checks the one shared logger, which is fetched once for the whole class and writes to a file in
 * a new temporary directory. Every test appends to that same file, so assertions look for their
 * own messages rather than the whole file. Tests that change the level or the parent restore it in
 * a finally block, so the other tests still run at INFO with the original parent in any order.
 */
package talrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uses the shared TalreVioLogger instance in this JVM, as the program's own classes do.
 */
public class TalreVioLoggerTest {

    private static File logFile;
    private static TalreVioLogger logger;

    @BeforeClass
    public static void createInstance() throws Exception {
        logFile = new File(Files.createTempDirectory("talrevio").toFile(), "test.log");
        // This first call fixes the instance's name and file; later calls with other arguments are
        // expected to return this same object.
        logger = TalreVioLogger.getInstance("LoggerTest", logFile.getPath());
    }

    @Test
    public void logWritesFormattedLineToTheFirstFile() throws Exception {
        assertSame(logger, TalreVioLogger.getInstance("Other", logFile.getPath() + ".other"));
        logger.log(Level.INFO, "first record");
        // The record must carry the name "LoggerTest" from the first call, not "Other".
        assertTrue(Files.readAllLines(logFile.toPath()).stream().anyMatch(
                line -> TalreVioTest.logLine("LoggerTest", "INFO", "first record").matcher(line).matches()));
        assertFalse(new File(logFile.getPath() + ".other").exists());
    }

    @Test
    public void warningLevelDropsInfoRecords() throws Exception {
        logger.setLevel(Level.WARNING);
        try {
            logger.log(Level.INFO, "dropped record");
            logger.log(Level.WARNING, "kept record");
        } finally {
            // Restoring INFO keeps the INFO records of tests that run afterwards reaching the
            // file.
            logger.setLevel(Level.INFO);
        }
        String log = Files.readString(logFile.toPath());
        assertFalse(log.contains("dropped record"));
        // A WARNING line has no space between the separator and the level, as the pattern from
        // logLine also expects.
        assertTrue(log.contains("|WARNING|> kept record"));
    }

    @Test
    public void recordsReachTheParentLoggersHandler() {
        List<LogRecord> received = new ArrayList<>();
        Logger parent = Logger.getAnonymousLogger();
        // Without this, the anonymous logger would pass records on to the root logger's handlers
        // too; only the capturing handler below should see them.
        parent.setUseParentHandlers(false);
        parent.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                received.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The current parent is saved so that the finally block can put it back.
        Logger previous = logger.getLogger().getParent();
        logger.setParent(parent);
        try {
            assertSame(parent, logger.getLogger().getParent());
            logger.log(Level.INFO, "to parent");
        } finally {
            logger.setParent(previous);
        }
        // Exactly one record proves that a single log call is published once to the new parent.
        assertEquals(1, received.size());
        assertEquals("to parent", received.get(0).getMessage());
    }
}
