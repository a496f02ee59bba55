/*
 * Loads a JavaScript resource bundled beside this class, evaluates it once in an engine obtained
 * from the given factory, and keeps the evaluated object so its find function can be called for
 * each source URL. findContributions reads the whole URL as UTF-8 text, passes it to find, and
 * parses the returned JSON string into a ContributionCfg array with Jackson. If the script cannot
 * be read or evaluated, the three fields stay null and every later lookup returns an empty array
 * instead of failing.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Attempts to find contributions in a JavaScript file (named contributionFinder.js) using a JavaScript engine via a
 * {@link ScriptEngineFactory ScriptEngineFactory}
 */
public class ContributionFinderByJSEngineImpl implements ContributionFinder {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContributionFinderByJSEngineImpl.class);
  private static final Charset CHARACTER_SET = Charset.forName("UTF-8");
  private static final String CONTRIBUTION_FINDER_SCRIPT = "contributionFinder.js";

  private Invocable engineAsInvocable;
  private Object contributionFinder;
  private ObjectMapper mapper;

  /**
   * Constructor
   */
  public ContributionFinderByJSEngineImpl(ScriptEngineFactory scriptEngineFactory) {
    // A null factory is rejected before the script resource is opened.
    if (scriptEngineFactory == null) throw new IllegalArgumentException();

    // openScript runs first, so a missing resource skips engine creation entirely; the reader
    // closes the resource stream once evaluation ends.
    try (Reader reader = new InputStreamReader(openScript(), CHARACTER_SET)) {

      final ScriptEngine engine = scriptEngineFactory.getScriptEngine(LOGGER, Level.DEBUG, Level.ERROR);
      this.engineAsInvocable = scriptEngineFactory.getScriptEngineAsInvocable(engine);
      // The value the script evaluates to is the object whose find method is invoked later, so the
      // script must end by yielding that object.
      this.contributionFinder = engine.eval(reader);
      this.mapper = new ObjectMapper();

    } catch (final IOException ex) {
      LOGGER.warn(String.format("could not find/read %s", CONTRIBUTION_FINDER_SCRIPT));
      LOGGER.debug(ex.getMessage(), ex);
      // Nulling all three fields is the disabled state that findContributions checks before doing
      // any work.
      this.engineAsInvocable = null;
      this.contributionFinder = null;
      this.mapper = null;
    } catch (final ScriptException ex) {
      LOGGER.warn(String.format("could not load %s", CONTRIBUTION_FINDER_SCRIPT));
      LOGGER.debug(ex.getMessage(), ex);
      this.engineAsInvocable = null;
      this.contributionFinder = null;
      this.mapper = null;
    }
  }

  private InputStream openScript() throws IOException {
    // The name has no leading slash, so it is resolved relative to this class's package.
    final InputStream in = getClass().getResourceAsStream(CONTRIBUTION_FINDER_SCRIPT);
    if (in == null) throw new FileNotFoundException(CONTRIBUTION_FINDER_SCRIPT);
    return in;
  }

  @Override
  public ContributionCfg[] findContributions(URL sourceURL) throws IOException {
    // Both a disabled finder and a null URL give an empty array, never null; an error opening the
    // URL is still thrown to the caller.
    if (this.engineAsInvocable == null || this.contributionFinder == null || this.mapper == null || sourceURL == null) return new ContributionCfg[0];

    LOGGER.trace("Finding contributions in {}", sourceURL);
    try (Reader reader = new InputStreamReader(sourceURL.openStream(), CHARACTER_SET)) {
      final StringBuilder source = new StringBuilder();
      final char[] chars = new char[1024];
      // Reads 1024 chars at a time until end of stream, so the whole source reaches the script as
      // one string.
      for (int read = reader.read(chars); read != -1; read = reader.read(chars)) {
        source.append(chars, 0, read);
      }

      final String contributionsAsJSON = (String) this.engineAsInvocable.invokeMethod(this.contributionFinder, "find", source.toString());
      LOGGER.trace("Found {} contributions in {}", contributionsAsJSON, sourceURL);
      // The JSON must be an array whose objects map onto ContributionCfg; a Jackson parse error is
      // an IOException and propagates.
      return this.mapper.readValue(contributionsAsJSON, ContributionCfg[].class);

    } catch (final NoSuchMethodException ex) {
      LOGGER.warn(String.format("could not find 'find(...)' in %s", CONTRIBUTION_FINDER_SCRIPT));
      LOGGER.debug(ex.getMessage(), ex);
    } catch (final ScriptException ex) {
      LOGGER.warn(ex.getMessage());
      LOGGER.debug(ex.getMessage(), ex);
    }

    // Reached after a missing find function or a script error, both of which are logged and yield
    // an empty result.
    return new ContributionCfg[0];
  }
}
