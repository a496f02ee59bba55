package com.melnodor.liveview.server.core;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Provides a way for the LiveViewServer to get the ApplicationContext object that
 * Spring will set when the Spring infrastructure initializes.
 * <p>
 * For more information on Spring and the Spring ApplicationContext class see the
 * Spring Framework documentation and Java documentation.
 */
public class ApplicationContextProvider
        implements ApplicationContextAware
{
    /**
     * Static, so a context set by Spring on any instance is returned by the instance from
     * getInstance().
     */
    private static ApplicationContext context;
    private static ApplicationContextProvider thisInstance = null;
    
    /**
     * Get the ApplicationContext object assuming it has been injected.
     * @return context ApplicationContext
     */
    public ApplicationContext getApplicationContext()
    {
        // Null until Spring has called setApplicationContext.
        return context;
    }
    
    /**
     * Get an instance of this Singleton Spring ApplicationContextAware
     * @return ApplicationContextProvider instance
     */
    public static ApplicationContextProvider getInstance()
    {
        // Created on first call; later calls return the same object.
        if(thisInstance == null)
        {
            thisInstance = new ApplicationContextProvider();
        }
        return thisInstance;
    }
    
    /*
     * Actual constructor is Private due to Singleton Pattern implementation.
     */
    private ApplicationContextProvider()
    {
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        context = applicationContext;
    }
}
