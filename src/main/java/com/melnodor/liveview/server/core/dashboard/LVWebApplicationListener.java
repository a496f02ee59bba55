/*
 * Logs a start line when the Spring application context is refreshed and a stop line when it is
 * stopped. Each line names the component and the complete version from LVWebVersionInfo.INSTANCE.
 * Every other context event is ignored.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;

public class LVWebApplicationListener implements ApplicationListener<ApplicationContextEvent> {
  // ~ Private Static fields ================================================================================================

  private static final Logger LOGGER = LoggerFactory.getLogger(LVWebApplicationListener.class);

  // ~ Implementation of abstract and interface methods =====================================================================

  @Override
  public void onApplicationEvent(ApplicationContextEvent event) {
    // Spring publishes this on every refresh, so the start line appears again if the context is
    // refreshed more than once.
    if (event instanceof ContextRefreshedEvent) {
      LOGGER.info(String.format("Started %s[%s]...",
                                LVWebVersionInfo.INSTANCE.getComponentAsASCII(), LVWebVersionInfo.INSTANCE.getCompleteVersion()));
    } else if (event instanceof ContextStoppedEvent) {
      // Spring sends this only for an explicit stop(); closing a context publishes
      // ContextClosedEvent, which is not logged here.
      LOGGER.info(String.format("Stopped %s[%s]...",
                                LVWebVersionInfo.INSTANCE.getComponentAsASCII(), LVWebVersionInfo.INSTANCE.getCompleteVersion()));
    }
  }

}
