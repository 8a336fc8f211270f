/*
 * configureAppenders chooses the outputs from the LOG_FILE and LOG_CONSOLE settings.
 * attachLogWindow adds an appender that copies each event into a LogWindow on the Swing event
 * thread. Debug messages are dropped unless the LOG_LEVEL setting is exactly "DEBUG", while info,
 * warn and fatal messages always go to the logger.
 */
package rennoren;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;

/**
 * Static facade over the log4j logger named for RennoRenApp, with optional file, console and
 * window output.
 */
public class Log
{
    private static Logger logger;
    
    /**
     * These layouts format the text for the log window, and the warn layout also serves the file
     * and console appenders. Only the info layout leaves out the level.
     */
    private static final Layout debugLayout = new PatternLayout("%d{dd-MM HH:mm:ss} %-5p - %m%n");
    private static final Layout infoLayout = new PatternLayout("%d{dd-MM HH:mm:ss} - %m%n");
    private static final Layout warnLayout = new PatternLayout("%d{dd-MM HH:mm:ss} %-5p - %m%n");
    private static final Layout errorLayout = new PatternLayout("%d{dd-MM HH:mm:ss} %-5p - %m%n");
    
    static
    {
        logger = Logger.getLogger(RennoRenApp.class);
    }
    
    public static void logDebug(String message)
    {
        // This check runs before the logger's own level filter, so any LOG_LEVEL value other than
        // exactly "DEBUG" suppresses debug text.
        if (!Settings.getSetting(Settings.Directive.LOG_LEVEL).equals("DEBUG"))
            return;
        
        logger.debug(message);
    }
    
    public static void logInfo(String message)
    {
        logger.info(message);
    }
    
    public static void logWarn(String message)
    {
        logger.warn(message);
    }
    
    public static void logException(String message, Throwable exception)
    {
        // Exceptions are logged at WARN, so the log window shows them in red.
        logger.warn(message, exception);
    }
    
    public static void logFatal(String message)
    {
        logger.fatal(message);
    }
    
    public static void attachLogWindow(LogWindow logWindow)
    {
        logger.addAppender(new AppenderSkeleton()
        {
            @Override
            protected void append(LoggingEvent event)
            {
                // log4j calls append on whichever thread logged, so the update is queued onto the
                // event dispatch thread, where Swing components must be changed.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // DEBUG and INFO text is appended in the current style, and WARN and FATAL
                        // text in red.
                        switch (event.getLevel().toInt())
                        {
                            case Level.DEBUG_INT:
                                logWindow.appendText(debugLayout.format(event));
                            break;
                                
                            case Level.INFO_INT:
                                logWindow.appendText(infoLayout.format(event));
                            break;
                                
                            case Level.WARN_INT:
                                logWindow.appendTextWithColor(warnLayout.format(event), true);
                            break;
                                
                            case Level.FATAL_INT:
                                logWindow.appendTextWithColor(errorLayout.format(event), true);
                            break;
                            
                            default:
                                throw new AssertionError();
                        }
                    }
                });
            }
            
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
    }
    
    public static void configureAppenders()
    {
        String logFileName = Settings.getSetting(Settings.Directive.LOG_FILE);
        boolean enabledConsoleAppender = false;
        boolean appenderAdded = false;
        
        // A blank or missing LOG_FILE adds no file appender. If the file cannot be opened, output
        // falls back to the console and the LOG_CONSOLE check below is skipped, so no second
        // console appender is added.
        if(StringUtils.isNotBlank(logFileName))
        {
            try
            {
                FileAppender fileAppender = new FileAppender(warnLayout, logFileName);
                logger.addAppender(fileAppender);
                appenderAdded = true;
            }
            catch (IOException ex)
            {
                logger.addAppender(new ConsoleAppender(warnLayout, "System.out"));
                enabledConsoleAppender = true;
                logger.warn("Couldn't open log file: " + logFileName);
            }
        }

        if(!enabledConsoleAppender && Settings.getSetting(Settings.Directive.LOG_CONSOLE).equals("true"))
        {
            logger.addAppender(new ConsoleAppender(warnLayout, "System.out"));
            appenderAdded = true;
        }
        
        // appenderAdded stays false after the console fallback, so a NullAppender is added there
        // too. When no output is chosen, it gives the logger an appender that discards events.
        if(!appenderAdded)
            logger.addAppender(new NullAppender());
    }
    
    public static void shutdown()
    {
        // Closes all log4j appenders, which flushes any open log file.
        LogManager.shutdown();
    }
}
