/*
 * Runs Python code through Jython in two ways. start opens a server socket on a system-chosen
 * loopback port and an acceptor daemon thread, which hands each accepted socket to its own session
 * thread. mSessions tracks the open session sockets so that stop can close them together with the
 * server socket. execute gathers script bytes into a TreeMap, then runs each script in a new
 * interpreter with its own PySystemState, collecting everything printed into one buffer.
 */
package com.jalretia.modules.core.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZELinkPresharedKeyProvider;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.python.core.PySystemState;
import org.python.util.InteractiveInterpreter;
import org.python.util.PythonInterpreter;

/**
 * A Jython interpreter bound to a loopback port: each connection that sends the ZELink preshared key
 * (the zimbra_ldap_password of the local configuration) as its first line gets its own interpreter,
 * line by line, with the prompts ">>> " and "... ", until it closes or the shell is stopped; any
 * other first line closes the connection. It also runs Python scripts: a file, the .py files of a
 * directory or those of a zip, in name order.
 */
@Singleton
public class JythonShell
{
  /**
   * A concurrent set, because the acceptor adds, session threads remove and stop iterates, each
   * from a different thread.
   */
  private final Set<Socket> mSessions = ConcurrentHashMap.newKeySet();
  private final ZELinkPresharedKeyProvider mPresharedKeyProvider;
  /**
   * Null while stopped; start and stop test it under the instance lock, so only one listening
   * socket exists at a time.
   */
  private ServerSocket      mServerSocket;

  @Inject
  public JythonShell(ZELinkPresharedKeyProvider presharedKeyProvider)
  {
    mPresharedKeyProvider = presharedKeyProvider;
  }

  /**
   * The port the started shell listens on.
   */
  public synchronized int start() throws IOException
  {
    if (mServerSocket != null)
    {
      throw new IOException("A Jython shell is already running on port " + mServerSocket.getLocalPort());
    }
    // Sets up Jython's global system state before any session thread builds an interpreter.
    PySystemState.initialize();
    // Port 0 lets the system pick a free port, which is why the actual port is read back and
    // returned; a backlog of 0 means the platform default.
    final ServerSocket serverSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(() -> accept(serverSocket), "Jython shell");
    // A daemon thread, so a shell left running does not keep the JVM from exiting.
    acceptor.setDaemon(true);
    acceptor.start();
    mServerSocket = serverSocket;
    ZELog.core.info("Jython shell listening on 127.0.0.1:" + serverSocket.getLocalPort());
    return serverSocket.getLocalPort();
  }

  /**
   * False when no shell was running.
   */
  public synchronized boolean stop() throws IOException
  {
    if (mServerSocket == null)
    {
      return false;
    }
    mServerSocket.close();
    mServerSocket = null;
    // Closing each session socket makes its blocked readLine throw, which ends that session
    // thread; the thread's finally block then removes the socket from the set.
    for (Socket session : mSessions)
    {
      session.close();
    }
    ZELog.core.info("Jython shell stopped");
    return true;
  }

  private void accept(ServerSocket serverSocket)
  {
    // Closing the server socket makes accept throw; the exception is logged at debug level, and
    // the loop then sees isClosed and ends.
    while (!serverSocket.isClosed())
    {
      try
      {
        Socket socket = serverSocket.accept();
        mSessions.add(socket);
        Thread session = new Thread(() -> serve(socket), "Jython shell session");
        session.setDaemon(true);
        session.start();
      }
      catch (IOException e)
      {
        ZELog.core.debug("Jython shell: " + e.getMessage());
      }
    }
  }

  private void serve(Socket socket)
  {
    // Listing the socket as a resource closes it on every exit path, including a wrong key.
    try (Socket closing = socket;
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
         InteractiveInterpreter interpreter = new InteractiveInterpreter(null, new PySystemState()))
    {
      String key = in.readLine();
      // MessageDigest.isEqual takes the same time wherever the bytes first differ. A connection
      // that closes before sending a line yields null and is rejected.
      if (key == null || !MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
        mPresharedKeyProvider.get().getBytes(StandardCharsets.UTF_8)))
      {
        return;
      }
      interpreter.setOut(out);
      interpreter.setErr(out);
      StringBuilder source = new StringBuilder();
      out.print(">>> ");
      String line;
      while ((line = in.readLine()) != null)
      {
        // Lines accumulate until runsource reports the input complete. For example, "if x:"
        // returns true and prints "... ", the indented body keeps it true, and an empty line
        // completes the block, runs it and clears the buffer.
        source.append(source.length() == 0 ? "" : "\n").append(line);
        boolean more = interpreter.runsource(source.toString(), "<shell>");
        if (!more)
        {
          source.setLength(0);
        }
        out.print(more ? "... " : ">>> ");
      }
    }
    catch (IOException e)
    {
      ZELog.core.debug("Jython shell session: " + e.getMessage());
    }
    finally
    {
      mSessions.remove(socket);
    }
  }

  /**
   * What the scripts printed. A script that raises stops the run with the Python traceback
   * (PyException).
   */
  public String execute(File scriptFile, boolean zipped) throws IOException
  {
    Map<String, byte[]> scripts = new TreeMap<>();
    if (zipped)
    {
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(scriptFile)))
      {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null)
        {
          if (!entry.isDirectory() && entry.getName().endsWith(".py"))
          {
            // readAllBytes on the ZipInputStream reads only up to the end of the current entry.
            scripts.put(entry.getName(), zip.readAllBytes());
          }
        }
      }
    }
    else if (scriptFile.isDirectory())
    {
      File[] files = scriptFile.listFiles((directory, name) -> name.endsWith(".py"));
      // listFiles returns null for an unreadable directory or an I/O error; that is treated as no
      // files, which ends in the IOException below.
      for (File file : files == null ? new File[0] : files)
      {
        scripts.put(file.getPath(), Files.readAllBytes(file.toPath()));
      }
    }
    else
    {
      scripts.put(scriptFile.getPath(), Files.readAllBytes(scriptFile.toPath()));
    }
    if (scripts.isEmpty())
    {
      throw new IOException("No Python script in " + scriptFile);
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PySystemState.initialize();
    for (Map.Entry<String, byte[]> script : scripts.entrySet())
    {
      ZELog.core.info("Executing the Python script " + script.getKey());
      // Each script gets its own PySystemState, and its interpreter is closed before the next
      // script starts.
      try (PythonInterpreter interpreter = new PythonInterpreter(null, new PySystemState()))
      {
        interpreter.setOut(output);
        interpreter.setErr(output);
        // The key serves as the file name in tracebacks. An exception escapes the loop, so later
        // scripts do not run and the output collected so far is not returned.
        interpreter.execfile(new ByteArrayInputStream(script.getValue()), script.getKey());
      }
    }
    // The combined output is decoded as UTF-8.
    return output.toString(StandardCharsets.UTF_8);
  }
}
