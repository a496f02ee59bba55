package com.melnodor.liveview.server.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redirects requests for the root LiveView URL to a configured default URL.
 */
public class DefaultURLSetting {
     private static final Logger LOG = LoggerFactory.getLogger(DefaultURLSetting.class);

     /**
      * There is one shared instance. The handler reads defaultURL on each request, so a later
      * setDefaultURL also affects handlers already created.
      */
     private static DefaultURLSetting instance = new DefaultURLSetting();

     private String defaultURL;

     /**
      * Set the default URL.
      *
      * @param defaultURL The URL to redirect to on page access.
      */
     public static void setDefaultURL(String defaultURL) {
          instance._setDefaultURL(defaultURL);
     }

     /**
      * Get the handler to add to the handlers list. Set up redirect handler
      *
      * @param defaultURL The URL to redirect to on page access.
      * @return the ContextHandler object
      */
     static Handler getHandler(String defaultURL) {
          instance._setDefaultURL(defaultURL);
          return instance.createHandler();
     }

     private DefaultURLSetting() {
          /*
           * We are only constructing so we don't need to set a default
           */
     }

     void _setDefaultURL(String defaultURL) {
          LOG.debug("Attempting to set default url to '{}'", defaultURL);
          // A null or blank value is ignored and the previous URL is kept.
          if (defaultURL != null && defaultURL.trim().length() != 0) {
               this.defaultURL = defaultURL;
               LOG.debug("Default url set to '{}'", this.defaultURL);
          }
     }

     /**
      * Set up a root context handler with a RedirectorHandler.
      *
      * @return ContextHandler object
      */
     Handler createHandler() {
          Handler handler;

         ContextHandler rootHandler = new ContextHandler("/");
         rootHandler.setHandler(new RedirectorHandler());
         handler = rootHandler;

          return handler;
     }

     /**
      * Redirects unhandled requests for "/" to the default URL, if one is set.
      */
     class RedirectorHandler extends AbstractHandler {
          @Override
          public void handle(String target, Request baseRequest, HttpServletRequest request,
                  HttpServletResponse response) throws IOException, ServletException {

               // This acts only when a URL is set, no earlier handler took the request, and the
               // URI is exactly "/". All other requests pass through untouched.
               if (defaultURL != null && !baseRequest.isHandled()
                    && request.getRequestURI().equals("/")) { // TODO: this doesn't catch any prefix root requests
                    LOG.debug("Sending a permanent redirect to '{}'", defaultURL);
                    // Answers 302 with an empty body. Marking the request handled stops later
                    // handlers from also responding.
                    response.setStatus(302);
                    response.setHeader(HttpHeader.LOCATION.asString(), defaultURL);
                    response.setContentLength(0);
                    baseRequest.setHandled(true);
               }
          }
     }

}
