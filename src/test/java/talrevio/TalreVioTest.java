/*
 * Starts the program's entry point in a separate JVM, with classes from target/classes and a fresh
 * temporary folder as its working directory. Each test then checks the exit status, the printed
 * usage text or lines of the log file. run builds the command, sends standard error to a file,
 * reads all standard output and then waits for the exit status. readLog and indexOf find records
 * through logLine's pattern, which TalreVioLoggerTest also uses.
 */
package talrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs the program's entry point in a child JVM, as a user starts it, and reads what it prints
 * and logs.
 */
public class TalreVioTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Each test gets 120 seconds, which bounds a child process that never exits.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Test
    public void noArgumentsPrintsUsageOnly() throws Exception {
        File dir = temporaryFolder.newFolder();
        String out = run(0, dir);
        assertTrue(out.startsWith(" Usage: "));
        assertTrue(out.contains(" -e: This parameter is used to specify a delimited list of executables"));
        // Printing usage alone must not create the log directory.
        assertFalse(new File(dir, "logs").exists());
    }

    @Test
    public void helpAfterAnotherOptionIsPrintedOnce() throws Exception {
        String out = run(0, temporaryFolder.newFolder(), "-d", "site", "-h");
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts the
        // occurrences: text that appears once gives two pieces and a count of 1.
        assertEquals(1, out.split(" This starts all services", -1).length - 1);
    }

    @Test
    public void runLogsEachExecutableOutputInOrder() throws Exception {
        File dir = temporaryFolder.newFolder();
        File site = new File(dir, "site");
        site.mkdir();
        Files.writeString(new File(site, "a.txt").toPath(), "alpha one\nalpha two\n");
        // More standard error than a pipe holds, before the output line.
        Files.writeString(new File(site, "b.sh").toPath(), "yes error | head -n 20000 >&2\necho beta one\n");
        // The "|" delimiter splits the list into two executables. "cat a.txt" can only print its
        // lines if it runs with site as its working directory.
        run(0, dir, "-d", "site", "-n", "demo", "-s", "|", "-e", "cat a.txt|sh b.sh", "-l", "logs/demo.log");
        List<String> log = readLog(dir, "logs/demo.log");
        assertTrue(indexOf(log, "INFO", "Starting dependent services for site: demo...") >= 0);
        assertTrue(indexOf(log, "SEVERE", "Creating thread: 1: cat a.txt") >= 0);
        assertTrue(indexOf(log, "SEVERE", "Creating thread: 2: sh b.sh") >= 0);
        assertEquals(-1, indexOf(log, "SEVERE", "Creating thread: 3"));
        int alphaOne = indexOf(log, "INFO", "alpha one");
        int alphaTwo = indexOf(log, "INFO", "alpha two");
        int betaOne = indexOf(log, "INFO", "beta one");
        // The output lines must appear in the order of the executables, and beta one comes only
        // after b.sh has written all of its standard error.
        assertTrue(alphaOne >= 0 && alphaOne < alphaTwo && alphaTwo < betaOne);
    }

    @Test
    public void badSettingsAreLoggedAndStartNothing() throws Exception {
        File noDelimiter = temporaryFolder.newFolder();
        // Each bad setting must end the run with status 1, log one SEVERE message and create no
        // thread; here -s is missing.
        run(1, noDelimiter, "-d", "site", "-n", "demo", "-e", "cat a.txt;cat b.txt", "-l", "logs/bad.log");
        assertSevereOnly(readLog(noDelimiter, "logs/bad.log"), "There is no delimeter for the site executables.");

        File delimiterNotInList = temporaryFolder.newFolder();
        // The delimiter "|" does not occur in a list that is split by ";".
        run(1, delimiterNotInList, "-d", "site", "-n", "demo", "-s", "|", "-e", "cat a.txt;cat b.txt", "-l", "logs/bad.log");
        assertSevereOnly(readLog(delimiterNotInList, "logs/bad.log"), "The delimeter specified is not in the executable list string.");

        File noExecutables = temporaryFolder.newFolder();
        // Without -e or -l, the message is expected in the default file logs/siteservice.log.
        run(1, noExecutables, "-d", "site", "-n", "demo", "-s", ";");
        assertSevereOnly(readLog(noExecutables, "logs/siteservice.log"), "The list of executables has not been provided.");
    }

    @Test
    public void executableThatCannotStartLogsItsStackFrames() throws Exception {
        File dir = temporaryFolder.newFolder();
        new File(dir, "site").mkdir();
        // A program that cannot start still leaves the exit status at 0.
        run(0, dir, "-d", "site", "-n", "demo", "-s", ";", "-e", "nosuchprogram x;", "-l", "logs/demo.log");
        List<String> log = readLog(dir, "logs/demo.log");
        int severe = indexOf(log, "SEVERE", "Cannot run program \"nosuchprogram\"");
        assertTrue(severe >= 0);
        // The line after the message must be a stack frame: ERROR_MARGIN, then text with no
        // leading space and a parenthesised part such as "(TalreVio.java:42)".
        assertTrue(log.get(severe + 1).matches(Pattern.quote(TalreVio.ERROR_MARGIN) + "\\S.*\\(.*\\)"));
        assertTrue(log.stream().anyMatch(line -> line.startsWith(TalreVio.ERROR_MARGIN + "talrevio.TalreVio.startProcess(TalreVio.java:")));
    }

    private static void assertSevereOnly(List<String> log, String message) {
        assertTrue(indexOf(log, "SEVERE", message) >= 0);
        // This prefix matches a thread of any number.
        assertEquals(-1, indexOf(log, "SEVERE", "Creating thread"));
    }

    /**
     * Runs talrevio.TalreVio in a child JVM with dir as its working directory, checks that it
     * exits with the given status and returns its standard output.
     */
    private static String run(int status, File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", new File("target/classes").getAbsolutePath(), "talrevio.TalreVio"));
        command.addAll(Arrays.asList(args));
        // Standard error goes to a file, so the child never waits on an error pipe that nobody
        // reads.
        Process process = new ProcessBuilder(command).directory(dir).redirectError(new File(dir, "stderr.txt")).start();
        // All output is read before waitFor, so a full output pipe cannot stall the child while
        // the test waits for it to exit.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(status, process.waitFor());
        return out;
    }

    private static List<String> readLog(File dir, String logFile) throws Exception {
        return Files.readAllLines(new File(dir, logFile).toPath());
    }

    /**
     * Returns the index of the first line in TalreVioLogger's format with the given level whose
     * message starts with the given text, or -1.
     */
    private static int indexOf(List<String> log, String level, String message) {
        Pattern line = logLine("TalreVio", level, message);
        for (int i = 0; i < log.size(); i++) {
            // lookingAt anchors only at the start, so the message acts as a prefix: "Creating
            // thread: 3" would also match "Creating thread: 3: ls".
            if (line.matcher(log.get(i)).lookingAt()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches one line in TalreVioLogger's format from the named logger, with the given level and
     * message; SEVERE and WARNING have no space before the level.
     */
    static Pattern logLine(String loggerName, String level, String message) {
        // INFO keeps a space before the level, while SEVERE and WARNING start right after the bar.
        String beforeLevel = level.equals("SEVERE") || level.equals("WARNING") ? " \\|" : " \\| ";
        // The line holds a time, a two-digit day, text without commas, a four-digit year, the
        // logger name, and the source TalreVioLogger.log; the message is quoted, so characters
        // such as "|" or "(" match only themselves.
        return Pattern.compile("\\|\\d\\d:\\d\\d:\\d\\d \\d\\d, [^,]+,\\d{4} \\| " + loggerName
                + " \\| talrevio\\.TalreVioLogger \\| log" + beforeLevel + level + "\\|> " + Pattern.quote(message));
    }
}
