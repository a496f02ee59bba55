/*
 * When the servlet context starts, runs the LDM version check and then picks the Spring profiles
 * to activate. The result is published as the spring.profiles.active context init parameter. The
 * list always starts with minimum. It gains kerberos when the class
 * com.melnodor.liveview.server.auth.SpnegoAuthFilter can be loaded, giving "minimum, kerberos".
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.core.dashboard.version.LDMVersionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionCheckingContextListener implements ServletContextListener {
  // ~ Private Static fields ==========================================================================================

  private static final Logger LOGGER = LoggerFactory.getLogger(VersionCheckingContextListener.class);

  // ~ Implementation of abstract and interface methods ===============================================================

  public void contextInitialized(ServletContextEvent sce) {
    LDMVersionChecker ldmVersionChecker = new LDMVersionChecker();

    ldmVersionChecker.runCheck();

    // Profiles are joined with ", ", e.g. ["minimum", "kerberos"] becomes "minimum, kerberos".
    String profiles = determineSpringProfilesToRun(ldmVersionChecker).stream().collect(Collectors.joining(", "));

    // Spring reads this parameter when it builds its context, so it must be set before that
    // happens. Under the Servlet API, a value already set, for example in web.xml, is kept and the
    // call returns false.
    sce.getServletContext().setInitParameter("spring.profiles.active", profiles);

    LOGGER.info("Setting [{}] as active spring profiles...", profiles);
  }

  private List<String> determineSpringProfilesToRun(LDMVersionChecker ldmVersionChecker) {
    // Capacity 2 matches the most profiles this method can add.
    List<String> profiles = new ArrayList<>(2);
    profiles.add("minimum");

    try {
      // Only whether the class can be found matters: its presence on the classpath switches on the
      // kerberos profile, and its absence is silently accepted.
      Class.forName("com.melnodor.liveview.server.auth.SpnegoAuthFilter");
      profiles.add("kerberos");
    } catch (ClassNotFoundException exc) {
      // nop
    }

    return profiles;
  }

  public void contextDestroyed(ServletContextEvent sce) { }

}
