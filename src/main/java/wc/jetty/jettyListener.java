/*
 * Logs servlet lifecycle and attribute events through AppLogger, tagged MONITOR with the class
 * name as source, and never changes or blocks an event. Session and servlet-context attribute
 * changes and session destruction go to info level. Session creation, passivation and activation,
 * context start and stop, and request attribute changes go to debug level. Every method checks the
 * level before building its message, so no strings are concatenated while that level is off.
 */
package wc.jetty;

import javax.annotation.Resource;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import unnamed.AppLogger;

public class jettyListener implements HttpSessionListener,
                                      HttpSessionAttributeListener,
                                      HttpSessionActivationListener,
                                      ServletContextListener,
                                      ServletContextAttributeListener,
                                      ServletRequestAttributeListener {
    /**
     * Source name passed with every log call.
     */
    private static final String CURRENT_CLASS_NAME = "jettyListener";

    /**
     * Logs the attribute name and value. The value becomes text through string concatenation, so
     * its toString runs and a null value prints as null.
     */
    @Resource(mappedName = "maxAmount")
    @Override
    public void attributeAdded(HttpSessionBindingEvent session) {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "MONITOR",
                                          "attributedAdded " + session.getName() + "->" + session.getValue());
        }

    }

    /**
     * On removal the event carries the removed value, which is logged next to the name.
     */
    @Override
    public void attributeRemoved(HttpSessionBindingEvent session) {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "MONITOR",
                                          "attributeRemoved " + session.getName() + "->" + session.getValue());
        }

    }

    /**
     * For a replacement the event's value is the old one, so the line shows what was overwritten,
     * not the new value.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent session) {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "MONITOR",
                                          "attributeReplaced " + session.getName() + "->" + session.getValue());
        }

    }

    /**
     * Debug only, logging the event's own toString.
     */
    @Override
    public void sessionWillPassivate(HttpSessionEvent session) {

        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR", "sessionWillPassivate " + session);
        }
    }

    @Override
    public void sessionDidActivate(HttpSessionEvent session) {
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR", "sessionDidActivate " + session);
        }

    }

    /**
     * Logs the servlet context's toString at debug level when a context starts.
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR",
                                           "contextInitialized, maxAmount injected as " + sce.getServletContext());
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR", "contextDestroyed " + sce);
        }
    }

    /**
     * Context attributes log only the name on addition, while removal and replacement log the
     * whole event object.
     */
    @Override
    public void attributeAdded(ServletContextAttributeEvent scae) {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "MONITOR", "attributeAdded " + scae.getName());
        }
    }

    @Override
    public void attributeRemoved(ServletContextAttributeEvent scae) {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "MONITOR", "attributeRemoved " + scae);
        }
    }

    @Override
    public void attributeReplaced(ServletContextAttributeEvent scae) {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "MONITOR", "attributeReplaced " + scae);
        }
    }

    /**
     * Request attribute changes log at debug level, unlike the info level used for session and
     * context attributes. Addition logs the name, and the other two log the event.
     */
    @Override
    public void attributeAdded(ServletRequestAttributeEvent srae) {
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR", "attributeAdded " + srae.getName());
        }
    }

    @Override
    public void attributeRemoved(ServletRequestAttributeEvent srae) {

        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR", "attributeRemoved " + srae);
        }
    }

    @Override
    public void attributeReplaced(ServletRequestAttributeEvent srae) {
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR", "attributeReplaced " + srae);
        }
    }

    /**
     * Logs the new session's id at debug level; destruction below logs the id at info level.
     */
    @Override
    public void sessionCreated(HttpSessionEvent session) {
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "MONITOR", "sessionCreated " + session.getSession().getId());
        }
    }

    /**
     * The session is still readable here because the container notifies listeners before
     * invalidating it.
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent session) {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "MONITOR", "sessionDestroyed " + session.getSession().getId());
        }
    }

}
