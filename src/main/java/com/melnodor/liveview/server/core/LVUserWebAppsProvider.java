package com.melnodor.liveview.server.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Similar to WebAppsProvider but preventing the same webapp from being auto-deployed if it exists in two folders.
 */
public class LVUserWebAppsProvider
  extends WebAppProvider
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LVUserWebAppsProvider.class);

    private Map<String, File> deployableApps;
    private Map<File, File> skippedApps;

    public LVUserWebAppsProvider(int webAppScanInterval,
                                 List<File> folders) throws MalformedURLException, IOException
    {
        // At least one folder is required.
        if (folders == null || folders.size() == 0)
        {
            throw new IllegalArgumentException();
        }

        // Add default values like parent:
        setExtractWars(true);

        // Update the default descriptor the same way the parent does
        updateDefaultDescriptor();

        //Set up the folders to be scanned by the provider
        List<Resource> monitoredResources = new ArrayList<>(folders.size());
        for (File folder : folders)
        {
            // Folder order sets priority: an app found in an earlier folder wins over one of the
            // same name in a later folder.
            monitoredResources.add(Resource.newResource(folder.getCanonicalFile()));
        }
        setMonitoredResources(monitoredResources);

        //Set our filter, it will be further restricted at startup.  Then find the apps we will attempt to deploy:
        setFilenameFilter(new LVUserWebAppFilter());

        deployableApps = new HashMap<String, File>();
        skippedApps = new HashMap<File, File>();
    }

    @Override
    protected void fileAdded(String filename)
        throws Exception
    {
        File file = new File(filename);

        // Only files chosen as winners by the filter are deployed. Losers are logged, and any
        // other file is ignored.
        if (deployableApps.values().contains(file))
        {
          LOGGER.info("Deploying {}...", filename);

          super.fileAdded(filename);
        }
        else if (skippedApps.containsKey(file))
        {
          LOGGER.info("Skipping deploying {}...", filename);
        }
    }

    private class LVUserWebAppFilter
      extends WebAppProvider.Filter
    {
        private LVUserWebAppFilter()
        {
            super();
        }

        @Override
        public boolean accept(File dir, String name)
        {
          if (super.accept(dir, name))
          {
            File appFile = new File(dir, name);

            // Apps are keyed by file name alone, so the same name in two folders collides here.
            File previousAppFile = deployableApps.get(name);
            if (previousAppFile == null)
            {
              // Nothing found; store it:
              deployableApps.put(name, appFile);
            }
            else
            {
              // Something was already found: see if it's a different file:
              File previousAppDir = previousAppFile.getParentFile();
              // The same file seen again from its own folder leaves both maps unchanged.
              if (!dir.equals(previousAppDir))
              {
                // It is a different file:

                // Check the monitored folders list to see who wins:
                if (getMonitoredResources().indexOf(Resource.newResource(dir)) <
                    getMonitoredResources().indexOf(Resource.newResource(previousAppDir)))
                {
                  // This one wins; skip old entry, and store the skipped file:
                  deployableApps.put(name, appFile);
                  // skippedApps maps each losing file to the file that replaced it.
                  skippedApps.put(previousAppFile, appFile);
                }
                else
                {
                  // This one loses: Store the skipped file:
                  skippedApps.put(appFile, previousAppFile);
                }
              }
            }

            // Dummy return value. the list will be traversed, and then fileAdded should be called with valid files only.
            return true;
          }

          return false;
        }
      }

    private void updateDefaultDescriptor()
    {
        // The name is resolved relative to this class's package.
        URL url = this.getClass().getResource(_WEB_DEFAULTS);
        assert url != null : "Could not find " + _WEB_DEFAULTS;

        setDefaultsDescriptor(url.toExternalForm());
    }

    private static String _WEB_DEFAULTS = "webdefault.xml";
}
