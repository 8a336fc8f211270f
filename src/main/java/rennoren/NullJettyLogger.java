/*
 * Implements Jetty's org.mortbay Logger interface with info, debug and warn methods that discard
 * everything, so Jetty's logging produces no output. Only the debug flag is kept. It is shared by
 * all instances and starts on when the DEBUG system property is set.
 */
package rennoren;

import org.mortbay.log.Logger;

public class NullJettyLogger implements Logger
{
    private static boolean debugMode = System.getProperty("DEBUG", null) != null;
    private String _name;

    public NullJettyLogger() 
    {
        this(null);
    }

    public NullJettyLogger(String name) 
    {
        _name = name==null?"":name;
    }

    public boolean isDebugEnabled() 
    {
        return debugMode;
    }
    
    public void setDebugEnabled(boolean enabled) 
    {
        debugMode = enabled;
    }
    
    public void info(String msg,Object arg0, Object arg1)
    {
    }
    
    public void debug(String msg,Throwable th)
    {
    }
    
    public void debug(String msg,Object arg0, Object arg1)
    {
    }

    public void warn(String msg,Object arg0, Object arg1)
    {
    }

    public void warn(String msg,Throwable th)
    {
    }
    
    private String formatMessage(String msg,Object arg0, Object arg1) 
    {
        return "";
    }
    
    /**
     * Returns this instance when the requested name equals its own, and otherwise a new logger
     * with that name. The constructor turns a null name into the empty string.
     */
    public Logger getLogger(String name) 
    {
        if (name == null && _name == null || name != null && name.equals(_name))
            return this;
        return new NullJettyLogger(name);
    }
    
    @Override
    public String toString()
    {
        return "JettyNullLogger"+_name;
    }
}
