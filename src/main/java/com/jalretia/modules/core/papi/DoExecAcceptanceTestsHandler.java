/*
 * Runs acceptance tests packed in jars on disk and reports their counts. handle takes a jarPath
 * directory and requires exactly one of packageName or className. It puts every file of that
 * directory into a ReverseClassLoader and builds a configurator and a runner from loaded classes
 * by reflection, passing the injector. It runs the configurator first, then the tests, and returns
 * totals, successes, failures and the XML result path. Any throwable from loading or running
 * becomes an error response.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.jalretia.TestResult;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.utils.ReverseClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DoExecAcceptanceTestsHandler extends ZEPAPIHandler {

  private final Injector mInjector;

  @Inject
  public DoExecAcceptanceTestsHandler(Injector injector) {
    mInjector = injector;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    String jarPath = context.getParameter("jarPath");

    String packageName = context.getParameter("packageName", "");
    String className = context.getParameter("className", "");

    ZEPAPIResponse response = new ZEPAPIResponse();

    // Rejects both the case where neither name is given and the case where both are; for example
    // packageName "a" with an empty className passes.
    if((packageName.isEmpty() && className.isEmpty()) || (!packageName.isEmpty() && !className.isEmpty())){
      return encodeError(new GenericError(new RuntimeException("Choose either packageName or className")));
    }

    TestResult result;
    // Try-with-resources closes the loader when the block ends; the result object is read only
    // after that.
    try (URLClassLoader classLoader = new ReverseClassLoader(
          "AcceptanceTestLoader",
          Collections.emptyList(),
          createUrlArray(jarPath),
          getClass().getClassLoader(),
          false
      )) {

      // The configurator is loaded and run before the runner is created, so its setup is done
      // before any test starts; both loaded classes must offer a constructor taking an Injector.
      Runnable pretestConfigurator = (Runnable) classLoader.loadClass("com.jalretia.at.PretestConfigurator")
          .getConstructor(Injector.class)
          .newInstance(mInjector);
      pretestConfigurator.run();

      // The loaded Runner class must implement the AcceptanceTestRunner interface declared below,
      // otherwise the cast throws and the catch turns it into an error response.
      AcceptanceTestRunner runner = (AcceptanceTestRunner) classLoader.loadClass("com.jalretia.at.Runner")
          .getConstructor(Injector.class)
          .newInstance(mInjector);



      if(!packageName.isEmpty()){
        result = runner.execPackageName(packageName);
      } else { // !className.isEmpty()
        result = runner.execClassName(className);
      }

    } catch (Throwable e){
      // Catching Throwable also covers missing classes, reflective failures and errors thrown by
      // the tests themselves.
      return encodeError(new GenericError(e));
    }

    JSONObject jsonResult = new JSONObject()
        .put("total", result.getHowManyTests())
        .put("success", result.getHowManySuccess())
        .put("failure", result.getHowManyFailures())
        .put("path", result.getXmlResultPath());

    response.setResponse(jsonResult);

    ZELog.core.info(
        "AcceptanceTests:\n" +
        String.format("Test ran: %d\n" +
                     "Test success: %d\n" +
                     "Test failures: %d\n" +
                     "XML path: %s", result.getHowManyTests(), result.getHowManySuccess(), result.getHowManyFailures(), result.getXmlResultPath())
    );
    response.setOk();
    return response;
  }

  /**
   * Builds one jar URL per directory entry, with no filtering by extension; for example
   * /opt/at/a.jar becomes jar:file:/opt/at/a.jar!/. If jarPath is not a readable directory,
   * listFiles returns null and the array is empty.
   */
  private URL[] createUrlArray(String jarPath) {
    List<URL> urls = new LinkedList<>();
    File[] files = new File(jarPath).listFiles();
    if (files != null) {
      for(File file : files){
        try {
          urls.add(new URL("jar:file:"+file.getAbsolutePath()+"!/"));
        } catch (MalformedURLException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return
        urls.toArray(new URL[urls.size()]);
  }

  /**
   * Contract the reflectively loaded runner must meet: each method runs tests selected by package
   * or class name and may throw any exception.
   */
  public interface AcceptanceTestRunner {
    TestResult execPackageName(String str) throws Exception;
    TestResult execClassName(String str) throws Exception;
  }
}
