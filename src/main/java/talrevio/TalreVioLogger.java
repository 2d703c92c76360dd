package talrevio;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * TalreVioLogger - This class provides a thread safe implementation for compiling
 * logs
 */
public class TalreVioLogger {

    /**
     * getInstance replaces this path before the first instance is built.
     */
    public static String APP_LOG_FILE = "logs/siteservice.log";
    //Creation of a logger
    private static Logger logger;
    /**
     * Shared by every formatter; the pattern gives the time of day, then the day, abbreviated
     * month and year.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd, MMM,yyyy");
    private static File logDirectory;
    
    public static TalreVioLogger unique_instance;
    private static Object lock = new Object();

    public static Handler fileHandler;

    private TalreVioLogger(){
        new TalreVioLogger(new File(APP_LOG_FILE));
    }
    /**
     * Only the first call's className and logFile take effect; later calls return the same
     * instance whatever they pass.
     */
    public static TalreVioLogger getInstance(String className, String logFile) {
        if (unique_instance == null) {
            synchronized (lock) {
                // The log file path must be set before the instance opens it
                APP_LOG_FILE = logFile;
                // Checked again under the lock so two threads that both pass the outer check build
                // only one instance.
                if (unique_instance == null) {
                    unique_instance = new TalreVioLogger(className);
                }
            }
        }
        return unique_instance;
    }
    /**
     * Class constructor logging to the given file
     */
    private TalreVioLogger(File file) {
        APP_LOG_FILE = file.getAbsolutePath();
        try {
            //Obtaining the logger to log to a file
            logger = Logger.getLogger(TalreVioLogger.class.getName());

            // The mkdir result is ignored, so an existing directory is not an error.
            logDirectory = new File("logs");
            logDirectory.mkdir();
            // Records below INFO, such as FINE, are dropped.
            logger.setLevel(Level.INFO);
            //This section defines the formatting of the log file
            Formatter formatter = new Formatter() {
                @Override
                public String format(final LogRecord record) {
                    StringBuilder message = new StringBuilder();
                    // An INFO line reads "|time | logger name | source class | source method |
                    // INFO|> message".
                    message.append("|").append(dateFormat.format(new Date(System.currentTimeMillis())));
                    message.append(" | ");
                    message.append(logger.getName());
                    message.append(" | ");
                    message.append(record.getSourceClassName());
                    message.append(" | ");
                    message.append(record.getSourceMethodName());
                    // SEVERE and WARNING get one space fewer before the level name than other
                    // levels.
                    if (record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING) {
                        message.append(" |");
                    } else {
                        message.append(" | ");
                    }
                    message.append(record.getLevel());
                    // Loggers from Logger.getLogger normally have the root logger as parent, so
                    // other levels usually get "|> " with no tab.
                    if ((logger.getParent() == null) && (record.getLevel() != Level.SEVERE) && (record.getLevel() != Level.WARNING)) {
                        message.append("\t|> ");
                    } else if ((logger.getParent() != null) && (record.getLevel() != Level.SEVERE) && (record.getLevel() != Level.WARNING)) {
                        message.append("|> ");
                    } else {
                        message.append("|> ");
                    }
                    message.append(record.getMessage());
                    message.append(System.getProperty("line.separator"));
                    return message.toString();
                }
            };
            //Creation of the log file at the given path
            fileHandler = new FileHandler(file.getAbsolutePath());

            //Setting formatter
            fileHandler.setFormatter(formatter);
            //Adding handler for log
            logger.addHandler(fileHandler);
            //Adding created logger to LogManager
            LogManager.getLogManager().addLogger(logger);
        } catch (Throwable e) {
            // The failure goes through the same logger, so it reaches only handlers already
            // attached, such as inherited parent handlers.
            this.log(Level.SEVERE, e.getMessage());
        }
    }
    /**
     * Class constructor logging to the file in APP_LOG_FILE
     */
    private TalreVioLogger(String className) {

        try {
            //Obtaining the logger to log to a file
            logger = Logger.getLogger(className);

            logDirectory = new File("logs");
            logDirectory.mkdir();
            logger.setLevel(Level.INFO);
            //This section defines the formatting of the log file
            Formatter formatter = new Formatter() {
                @Override
                public String format(final LogRecord record) {
                    StringBuilder message = new StringBuilder();
                    message.append("|").append(dateFormat.format(new Date(System.currentTimeMillis())));
                    message.append(" | ");
                    message.append(logger.getName());
                    message.append(" | ");
                    message.append(record.getSourceClassName());
                    message.append(" | ");
                    message.append(record.getSourceMethodName());
                    if (record.getLevel() == Level.SEVERE || record.getLevel() == Level.WARNING) {
                        message.append(" |");
                    } else {
                        message.append(" | ");
                    }
                    message.append(record.getLevel());
                    if ((logger.getParent() == null) && (record.getLevel() != Level.SEVERE) && (record.getLevel() != Level.WARNING)) {
                        message.append("\t|> ");
                    } else if ((logger.getParent() != null) && (record.getLevel() != Level.SEVERE) && (record.getLevel() != Level.WARNING)) {
                        message.append("|> ");
                    } else {
                        message.append("|> ");
                    }
                    message.append(record.getMessage());
                    message.append(System.getProperty("line.separator"));
                    return message.toString();
                }
            };
            //Creation of the log file in append mode
            Handler handler = new FileHandler(new File(APP_LOG_FILE).getAbsolutePath(), true);

            //Setting formatter
            handler.setFormatter(formatter);
            //Adding handler for log
            logger.addHandler(handler);
            //Adding created logger to LogManager
            LogManager.getLogManager().addLogger(logger);
        } catch (Throwable e) {
            this.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Outputs a message to the log file
     *
     * @param level level of severity to output to the log file
     * @param message message to output to the log file
     */
    public void log(Level level, String message) {
        // The logging library takes the caller of Logger.log as the source, so records show this
        // class and method as their source.
        logger.log(level, message);
    }

    /**
     * Overrides the default level of the logger
     *
     * @param level this method sets the level of severity of the logger
     */
    public void setLevel(Level level) {
        // The logger is static, so this changes the level for everyone holding the instance.
        logger.setLevel(level);
    }

    /**
     * Returns the instance of the logger object currently in use
     *
     * @return logger currently in use
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Sets a parent logger whose handlers are inherited.
     *
     * @param parent parent logger
     */
    public void setParent(Logger parent) {
        // Parent handlers are used by default, so records also reach the handlers of the given
        // logger.
        logger.setParent(parent);
    }

}
