/*
 * Launches a list of command-line programs as child processes and keeps the runner alive while
 * they run. main copies flags into static fields, then the constructor checks the delimiter and
 * executable list, splits the list, and gives each program a thread that runs startProcess.
 * Threads start 15 seconds apart and are then joined, so the constructor returns only after every
 * thread has finished. Each child's standard output is copied line by line into the log through
 * TalreVioLogger, and caught exceptions are logged as text from getErrorMessage.
 */
package talrevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * A simple service runner program to start all the tools to keep a NodeJS site
 * running.
 */
public class TalreVio {

    /**
     * Site settings from the command line
     */
    public static String siteDirectory, siteName, siteProcessDelimiter, siteExecutableString;
    /**
     * Relative to the JVM's working directory; main replaces it when -l is given with a non-empty
     * value.
     */
    public static String siteLogFile = "logs/siteservice.log";
    /**
     * Service variables
     */
    public static TalreVioLogger siteLogger;
    /**
     * Both arrays are filled by the constructor and have one slot per split executable.
     */
    public static String[] siteExecutables;
    public static Thread[] siteThreads;
    /** Error formatting constant*/
    public static final String ERROR_MARGIN = "\t\t\t\t\t\t\t\t\t\t\t";

    public TalreVio() {
        // As the first call to getInstance, this fixes the shared logger's file to siteLogFile.
        siteLogger = TalreVioLogger.getInstance("TalreVio", siteLogFile);
        siteLogger.log(Level.INFO, "Starting dependent services for site: " + siteName + "...");

        // Each failed check ends the JVM with status 1 before any thread is created.
        if (siteProcessDelimiter == null) {
            siteLogger.log(Level.SEVERE, "There is no delimeter for the site executables.\nExiting...");
            System.exit(1);
        } else {
            if (siteExecutableString == null || siteExecutableString.isEmpty()) {
                siteLogger.log(Level.SEVERE, "The list of executables has not been provided.\nExiting...");
                System.exit(1);
            } else {
                // A list naming a single program without the delimiter is rejected here as well.
                if (!siteExecutableString.contains(siteProcessDelimiter)) {
                    siteLogger.log(Level.SEVERE, "The delimeter specified is not in the executable list string.\nExiting...");
                    System.exit(1);
                } else {
                    // Pattern.quote makes the delimiter match literally, so "|" or "." work. With
                    // -s ";" and -e "node app.js;redis-server" this gives ["node app.js",
                    // "redis-server"]; String.split drops trailing empty entries, so "a;b;" gives
                    // two entries.
                    siteExecutables = siteExecutableString.split(Pattern.quote(siteProcessDelimiter));
                }
            }
        }

        siteThreads = new Thread[siteExecutables.length];

        int i = 0;
        for (final String siteExecutable : siteExecutables) {
            // The loop variable is final, so each anonymous thread captures its own executable
            // string.
            siteThreads[i] = new Thread() {
                @Override
                public void run() {
                    startProcess(siteExecutable);
                }
            };
            // Incremented before logging, so the logged thread numbers start at 1.
            i++;
            siteLogger.log(Level.SEVERE, "Creating thread: " + i + ": " + siteExecutable);
        }
        for (Thread thread : siteThreads) {
            try {
                thread.start();
                // The pause follows every start, including the last, so three executables spend 45
                // seconds in this loop. An interruption is logged and the next thread is still
                // started.
                Thread.sleep(15000);
            } catch (Exception e) {
                siteLogger.log(Level.SEVERE, getErrorMessage(e));
            }
        }
        for (Thread thread : siteThreads) {
            try {
                // Blocks until each thread's child output reaches end of stream or its start
                // fails.
                thread.join();
            } catch (Exception e) {
                siteLogger.log(Level.SEVERE, getErrorMessage(e));
            }
        }

    }

    /**
     * This returns an error message from the exception.
     *
     * @param e This is exception that you wish to get the error from
     * @return A string of the exception message and stack trace
     */
    public static String getErrorMessage(Exception e) {
        StringBuilder errorMsg = new StringBuilder();
        // A null message is appended as the text "null".
        errorMsg.append(e.getMessage()).append("\n" + ERROR_MARGIN);
        StackTraceElement[] stackElements = e.getStackTrace();
        for (StackTraceElement stackElement : stackElements) {
            // Each frame goes on its own line, indented by ERROR_MARGIN so it lines up under the
            // log line's prefix; the result ends with a newline and margin.
            errorMsg.append(stackElement.toString()).append("\n" + ERROR_MARGIN);
        }
        return errorMsg.toString();
    }

    public void startProcess(String executable) {
        TalreVioLogger serviceLogger = TalreVioLogger.getInstance(executable.replaceAll(" ", "_"), "logs\\" + siteName + "\\" + executable.replaceAll(" ", "_") + ".log");
        // If -d was not given, siteDirectory is null, new File throws, and the exception is caught
        // and logged below.
        try {
            // The single string is split on whitespace into program and arguments, the environment
            // is this JVM's, and siteDirectory is the working directory. Standard error goes to this
            // JVM's own, so a process that writes much of it never blocks on an unread pipe.
            Process process = new ProcessBuilder(executable.trim().split("\\s+")).directory(new File(siteDirectory)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // readLine returns null only when the child closes its output, normally when it exits,
            // so this thread lives as long as the child.
            while ((line = br.readLine()) != null) {
                serviceLogger.log(Level.INFO, line);
            }
            br.close();
        } catch (Exception e) {
            serviceLogger.log(Level.SEVERE, getErrorMessage(e));
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // With no arguments only the usage text is printed and nothing is started.
        if (args.length == 0) {
            System.out.println(" Usage: ");
            System.out.println(" -d: This parameter is used to specify the root directory of the site");
            System.out.println(" -s: This parameter is used to specify the process separator for the " + " dependent processes of the site");
            System.out.println(" -n: This parameter is used to specify the name of the site");
            System.out.println(" -l: This parameter is used to specify the log file of the site");
            System.out.println(" -e: This parameter is used to specify a delimited list of executables required to keep the site running.");
            System.out.println(" -h: This parameter is used to print this help message.");
        } else {
            try {

                for (int i = 0; i < args.length; i++) {
                    // A help flag anywhere in the arguments prints help and returns before any
                    // option takes effect.
                    if (args[i].toLowerCase().equalsIgnoreCase("-h") || args[i].toLowerCase().equalsIgnoreCase("help") || args[i].toLowerCase().equalsIgnoreCase("/?") || args[i].toLowerCase().equalsIgnoreCase("?")) {
                        System.out.println(" This starts all services required for to keep a nodejs site running.");
                        System.out.println(" Usage: ");
                        System.out.println(" -d: This parameter is used to specify the root directory of the site");
                        System.out.println(" -s: This parameter is used to specify the process separator for the " + " dependent processes of the site");
                        System.out.println(" -n: This parameter is used to specify the name of the site");
                        System.out.println(" -l: This parameter is used to specify the log file of the site");
                        System.out.println(" -e: This parameter is used to specify a delimited list of executables required to keep the site running.");
                        System.out.println(" -h: This parameter is used to print this help message.");
                        return;
                    } else if ((i + 1 < args.length)) {
                        if (args[i].toLowerCase().equalsIgnoreCase("-d") && args[i + 1] != null && args[i + 1].length() != 0) {
                            siteDirectory = args[i + 1];
                        } else if (args[i].toLowerCase().equalsIgnoreCase("-n") && args[i + 1] != null && args[i + 1].length() != 0) {
                            siteName = args[i + 1];
                        } else if (args[i].toLowerCase().equalsIgnoreCase("-s") && args[i + 1] != null && args[i + 1].length() != 0) {
                            siteProcessDelimiter = args[i + 1];
                        } else if (args[i].toLowerCase().equalsIgnoreCase("-e") && args[i + 1] != null && args[i + 1].length() != 0) {
                            siteExecutableString = args[i + 1];
                        } else if (args[i].toLowerCase().equalsIgnoreCase("-l") && args[i + 1] != null && args[i + 1].length() != 0) {
                            siteLogFile = args[i + 1];
                        }
                    }
                }

                // All work happens in the constructor, which may end the JVM with status 1 when
                // validation fails.
                new TalreVio();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
