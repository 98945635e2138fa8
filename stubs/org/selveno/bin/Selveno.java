// Stand-in for the platform that loads this module, not the platform itself: only what the module calls.
package org.selveno.bin;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Keeps the context path that the webapp runs under, taken when web.xml starts this listener.
 */
public class Selveno implements ServletContextListener {

    private static String contextPath = "";

    public static String getContextPath() {
        return contextPath;
    }

    public void contextInitialized(ServletContextEvent event) {
        contextPath = event.getServletContext().getContextPath();
    }

    public void contextDestroyed(ServletContextEvent event) {
    }

}
