/*
 * Builds the class loader for integration tests run under Maven. The constructor assembles two URL
 * lists from the manifest classpath entries: one searched by this loader, and one handed to a
 * child ReverseClassLoader labelled JALRETIA. Both lists are written to logWriter. loadClass then
 * routes each name by prefix: root prefixes go to the parent, Jalretia prefixes go to the child,
 * and the rest go to this loader's own URLs, with the parent tried last. mRecursiveList is the
 * state shared between the two loaders' calls. It marks names the child is loading, so a request
 * that comes back is served locally instead of bouncing again.
 */
package com.jalretia.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Test class loader with three routes: root prefixes go to the parent, Jalretia prefixes go to a
 * child ReverseClassLoader whose parent is this loader, and everything else is searched in this
 * loader's own URLs (test classes and Zimbra jars) before the parent is tried.
 */
public class ITMavenClassLoader
    extends URLClassLoader
{
  private final static boolean DEBUG                = true;

  private final ReverseClassLoader mJalretiaClassLoader;

  /**
   * Names currently being loaded through the JALRETIA loader; Vector synchronizes each add,
   * contains and remove call.
   */
  private final Vector<String>     mRecursiveList   = new Vector<String>();

  /**
   * Prefixes always delegated to the parent, checked before anything else in loadClass. Matching
   * is plain startsWith, so 'javax.swing.JList' is caught by 'javax.' and not by 'java.', whose
   * trailing dot keeps it from matching.
   */
  private static final List<String> mRootClassList = Arrays.asList("java.",
                                                                 "sun.",
                                                                 "com.sun.",
                                                                 "javax.",
                                                                 "org.codehaus.",
                                                                 "org.apache.xerces.",
                                                                 "org.xml.",
                                                                 "org.mockito.",
                                                                 "org.objenesis.",
                                                                 "org.w3c.",
                                                                 "org.apache.xerces.",
                                                                 "org.hsqldb.",
                                                                 "org.hamcrest.",
                                                                 "org.junit.",
                                                                 "org.apache.velocity.");

  /**
   * Root prefixes plus a few Zimbra-side prefixes, handed to the JALRETIA loader.
   */
  private static final List<String> mZimbraClassList = MavenClassLoaderUtils.concat(Arrays.asList("org.openzal.",
                                                                          "com.zimbra.",
                                                                          "org.apache.log4j."),
                                                            mRootClassList);

  /**
   * Prefixes whose classes this loader hands to the JALRETIA loader. Root prefixes are checked
   * first, so a name matching both lists would go to the parent. 'org.openzal.' also appears in
   * mZimbraClassList, the list passed to the child.
   */
  private final static List<String> mJalretiaClassList = Arrays.asList("com.jalretia.",
                                                                      "org.openzal.",
                                                                      "org.jgroups.",
                                                                      "com.intellij.",
                                                                      "com.ctc.",
                                                                      "org.slf4j.",
                                                                      "com.fasterxml.",
                                                                      "com.google.inject.",
                                                                      "org.apache.commons."
  );

  /**
   * Manifest classpath entries joined with ':', read only by toString; entries a.jar and b.jar
   * give 'a.jar:b.jar'.
   */
  private final String              classpath;

  /**
   * Path-fragment predicates over classpath entries; their or-combination selects the manifest
   * entries createZimbraUrls puts on this loader's own URL list.
   */
  private static Predicate<String>  isSurefireComponent         = MavenClassLoaderUtils.contains("/org/apache/maven/surefire/");
  private static Predicate<String>  isOpenZal                   = MavenClassLoaderUtils.contains("/com/jalretia/open-zal/");
  private static Predicate<String>  isXmlApi                    = MavenClassLoaderUtils.contains("/xml-apis/xml-apis/");
  private static Predicate<String>  isMockito                   = MavenClassLoaderUtils.contains("/org/mockito/mockito-core/");
  private static Predicate<String>  isZimbraJar                 = MavenClassLoaderUtils.contains("/zimbra-jars/");
  private static Predicate<String>  isZimbraClassloaderJar      = isSurefireComponent.or(isOpenZal)
                                                                                     .or(isXmlApi)
                                                                                     .or(isMockito)
                                                                                     .or(isZimbraJar);

  /**
   * Shared log for both URL lists and for loadClass decisions. Being static, it is ready when the
   * static createZimbraUrls runs inside the super call, before any instance field exists.
   */
  public static PrintWriter         logWriter                   = MavenClassLoaderUtils.getFileWriter("target/classloader-log.txt");

  public ITMavenClassLoader(final ClassLoader parent)
      throws IOException
  {

    // The URL list comes from a static method because arguments to super are evaluated before this
    // object is initialised.
    super(createZimbraUrls(ClasspathEntriesFromManifest.instance.get()),
          parent);

    // This loader is the parent here, so the JALRETIA loader can hand names back; mRecursiveList
    // stops that from looping.
    mJalretiaClassLoader = new ReverseClassLoader("[JALRETIA]",
                                                 mZimbraClassList,
                                                 createJalretiaUrls(ClasspathEntriesFromManifest.instance.get()),
                                                 this,
                                                 false);

    ClassLoader.registerAsParallelCapable();

    classpath = String.join(":", ClasspathEntriesFromManifest.instance.get());
  }

  private void appendToClassPathForInstrumentation(final String location)
  {
  }

  /**
   * True only when the jalretia.test.fatjar system property, defaulting to 'false', equals 'true'
   * ignoring case: 'TRUE' gives true, 'yes' gives false.
   */
  static boolean testFatjar() {
    final String testFatJar = MavenClassLoaderUtils.systemProperty("jalretia.test.fatjar", "false");
    return testFatJar.equalsIgnoreCase("true");
  }

  /**
   * Builds the JALRETIA loader's URL list; as with any URLClassLoader, earlier entries win when a
   * class exists in several. The order is: the intellijDebugDependencies entries; then either the
   * fat jar or target/classes plus local Maven repository entries without JUnit; then test
   * classes; then two smack jars from zimbra-jars/<zimbra.version>/jars; and last the
   * extension-lib and openchat entries.
   */
  private static URL[] createJalretiaUrls(List<String> classpathEntries)
  {
    final ArrayList<URL> list = new ArrayList<URL>();
    // Collected first but appended at the end, so in the non-fat-jar branch any of these entries
    // that also lie under /.m2/repository/ are reached earlier through that filter.
    List<URL> deps = classpathEntries
      .stream()
      .filter(e ->
          e.contains("/com/jalretia/extension-lib/") ||
          e.contains("/com/jalretia/openchat/"))
      .map(com.jalretia.utils.MavenClassLoaderUtils::toUrl)
      .collect(Collectors.toList());

    list.addAll(intellijDebugDependencies(classpathEntries));

    if(testFatjar()) {
      list.add(MavenClassLoaderUtils.toUrl("./target/jalretia.jar"));
    } else {
      list.add(MavenClassLoaderUtils.toUrl("./target/classes/"));
      list.addAll(classpathEntries
          .stream()
          .filter(e ->
               e.contains("/.m2/repository/") &&
              !e.contains("/junit/junit/"))
          .map(com.jalretia.utils.MavenClassLoaderUtils::toUrl)
          .collect(Collectors.toList()));
    }

    list.add(MavenClassLoaderUtils.toUrl("./target/test-classes/"));

    list.add(MavenClassLoaderUtils.toUrl("./zimbra-jars/" + getZimbraVersion() + "/jars/smack.jar"));
    list.add(MavenClassLoaderUtils.toUrl("./zimbra-jars/" + getZimbraVersion() + "/jars/smack-3.1.0.jar"));
    list.addAll(deps);

    logWriter.println("JALRETIA classpath entries:");
    logWriter.println(String.join("\n",list.stream().map(u -> u.toString()).collect(Collectors.toList())));
    logWriter.flush();


    return list.toArray(new URL[list.size()]);
  }

  /**
   * Builds this loader's own URL list: compiled test classes first, then manifest entries matched
   * by isZimbraClassloaderJar, then the URLs explodeDirectory returns for
   * zimbra-jars/<zimbra.version>/jars/, minus any whose text contains /xercesImpl. Names under
   * 'org.apache.xerces.' are a root prefix and are loaded from the parent.
   */
  private static URL[] createZimbraUrls(final List<String> classpathEntries)
    throws IOException
  {
    final ArrayList<URL> list = new ArrayList<URL>();
    list.add(new File("./target/test-classes/").toURI().toURL());

    list.addAll(classpathEntries
        .stream()
        .filter(isZimbraClassloaderJar)
        .map(com.jalretia.utils.MavenClassLoaderUtils::toUrl)
        .collect(Collectors.toList()));
    list.addAll(MavenClassLoaderUtils.explodeDirectory( "zimbra-jars/" + getZimbraVersion() + "/jars/")
        .stream()
        .filter(url ->
                    !url.toString().contains("/xercesImpl"))
        .collect(Collectors.toList()));

    logWriter.println("ZIMBRA classpath entries:");
    logWriter.println(String.join("\n",list.stream().map(u -> u.toString()).collect(Collectors.toList())));
    logWriter.flush();

    return list.toArray(new URL[list.size()]);
  }

  private static List<URL> intellijDebugDependencies(List<String> classpathEntries)
  {
    // Keeps entries whose path contains '/intellij' or '/IDEA'; the check is case-sensitive, so
    // '/Intellij' is not matched.
    return classpathEntries
      .stream()
      .filter(e -> e.contains("/intellij") || e.contains("/IDEA"))
      .map(com.jalretia.utils.MavenClassLoaderUtils::toUrl)
      .collect(Collectors.toList());
  }

  private static String getZimbraVersion()
  {
    return MavenClassLoaderUtils.mandatorySystemProperty("zimbra.version");
  }

  @Override
  public Class<?> loadClass(final String name)
      throws ClassNotFoundException
  {
    // Unlike the default ClassLoader.loadClass(String), which passes false, this always asks for
    // resolution.
    return loadClass(name, true);
  }

  /**
   * Lookup order: root prefix, already loaded, re-entry from the JALRETIA loader, Jalretia prefix,
   * own URLs, then parent.
   */
  @Override
  protected Class<?> loadClass(final String name, final boolean resolve)
      throws ClassNotFoundException
  {
    // Route for 'org.openzal.zal.Account': no root prefix matches and nothing is cached, so it
    // matches 'org.openzal.', is put on mRecursiveList and is passed to the JALRETIA loader. If
    // that loader asks this one for the same name, the mRecursiveList branch answers from this
    // loader's own URLs or throws.
    try {
      // Checked before the cache, so root names never reach this loader's own URLs.
      if (isRootClass(name)) {
        logWriter.println("[ROOT_1]: " + name);
        return getParent().loadClass(name);
      }

    Class<?> cls = findLoadedClass(name);
      if (cls != null) {
        if (resolve) {
          resolveClass(cls);
	      }
       return cls;
      }

      // The name is on this list while the JALRETIA loader is loading it. A request arriving now is
      // that loader delegating back, so only the own URLs are searched and the name is never
      // handed off a second time.
      if (mRecursiveList.contains(name)) {
        if (isRootClass(name)) {
          logWriter.println("[ROOT_2]: " + name);
          return getParent().loadClass(name);
        }
        // URLClassLoader.findClass throws ClassNotFoundException when the name is not on this
        // loader's URLs. That goes to the outer catch, which logs ROOT-WARN and rethrows, so the
        // parent is never consulted on this path.
        cls = findClass(name);
        if (cls != null) {
          logWriter.println("[ZIMBRA_1]: " + name);
          if (resolve) {
            resolveClass(cls);
          }
          return cls;
        }
        throw new ClassNotFoundException(name);
      }

      if (isJalretiaClass(name)) {
          mRecursiveList.add(name);
          // The finally clause clears the marker even when the child throws. Otherwise later
          // requests for this name would count as re-entries and be kept away from the child.
          try {
            return mJalretiaClassLoader.loadClass(name);
          }
          finally {
            mRecursiveList.remove(name);
          }
      }

      {
          try {
          // Own URLs are searched before the parent; a ClassNotFoundException from findClass is
          // swallowed so the parent still gets a try.
          cls = findClass(name);

          if (cls != null) {
            if (resolve) {
              resolveClass(cls);
            }
            return cls;
          }

          logWriter.println(">>>>>>>>> could not find " + name);
        } catch (ClassNotFoundException e) {
          //ignore
        }

      try {
        // A hit in the parent is logged as a warning, because only root prefixes are meant to come
        // from it; its ClassNotFoundException continues to the outer handler.
        cls = getParent().loadClass(name);
        logWriter.println("[ZIMBRA-WARN]: class " + name +
            " not found locally, but was found using [ROOT] (shouldn't be used for our own or zimbra classes)");
        return cls;
      } catch (ClassNotFoundException ex) {
        throw ex;
      }

    }
    } catch (ClassNotFoundException ex) {
      // Every ClassNotFoundException leaving this method, including ones from the parent and the
      // child loader, is logged here before being rethrown.
      logWriter.println("[ROOT-WARN]: class " + name +
          " not found, even in root");
      throw ex;
    }catch(Exception ex) {
      ex.printStackTrace();
      throw new ClassNotFoundException(name);
    }
  }

  /**
   * True when name starts with any entry; an empty list gives false, and entry order does not
   * change the result.
   */
  private boolean isIn(final List<String> entries, final String name)
  {
    for (final String cls : entries) {
      if (name.startsWith(cls)) {
        return true;
      }
    }
    return false;
  }

  private boolean isJalretiaClass(final String name)
  {
    return isIn(mJalretiaClassList, name);
  }

  private boolean isRootClass(final String name)
  {
    return isIn(mRootClassList, name);
  }


  @Override
  public String toString()
  {
    return "Zimbra classloader : " + classpath;
  }
}
