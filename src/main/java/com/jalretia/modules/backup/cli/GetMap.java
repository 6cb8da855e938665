/*
 * Implements getMap, which reads a local map file and prints it as a table without contacting the
 * server. The file is first read as a serialized Java object, and only String and java.util Map
 * classes may be deserialized. If that fails for any reason, the file is reopened and parsed as
 * "key value" text lines. The result is wrapped in a response object and passed to the same
 * formatter and progress monitor that the server-backed commands use.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

import org.openzal.zal.Utils;

public class GetMap extends ZxBackupCommand
{

  public GetMap(ZxCommand parent)
  {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("file_path", "filePath", true, ZxPath.class)
    };
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite backup getmap /opt/zimbra/backup/jalretia/map_544d94c6-aaef-4736-8964-56a667f1fe12\n" +
           "Shows the item backup map";
  }

  @Override
  public String getDescription()
  {
    return "Show binary Map<String, String> object as human readable table";
  }

  @Override
  public int exec(String[] args) throws Exception
  {
    JSONObject request = new JSONObject();
    JSONObject response = new JSONObject();

    ZxDefaultParser parser = new ZxDefaultParser(getSchema());
    parser.applySchema(request, args);
    String path = request.getString("filePath");

    // we try to open the file with an ObjectInputStream: this works if the file was saved by using an ObjectOutputStream
    FileInputStream fileInputStream = new FileInputStream(path);
    try
    {
      // The anonymous subclass filters every class resolved during deserialization, nested ones
      // included.
      ObjectInputStream obj = new ObjectInputStream(fileInputStream)
      {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          Class<?> cls = super.resolveClass(desc);
          // A HashMap of Strings passes, but an ArrayList or any class outside java.util is
          // rejected; the resulting InvalidClassException lands in the catch below, so the text
          // fallback is tried.
          if (cls != String.class && !(Map.class.isAssignableFrom(cls) && cls.getName().startsWith("java.util.")))
          {
            throw new InvalidClassException(desc.getName(), "Unexpected class in map file");
          }
          return cls;
        }
      };
      // If readObject throws, obj is not closed here; the outer finally closes the underlying
      // stream.
      response.put("response", obj.readObject());
      obj.close();
    }
    catch (Exception e)
    {
      // we try to open the file with a BufferedReader: this works if the file was saved as a human readable text, one row per line, divided by a space (in the form "key value")
      BufferedReader reader = new BufferedReader(new FileReader(request.getString("filePath")));
      try
      {
        String line;
        JSONObject responseObj = new JSONObject();
        while ((line = reader.readLine()) != null)
        {
          try
          {
            // Only the first two space-separated tokens are used, so "a b c" stores a→b; a line
            // without a space throws ArrayIndexOutOfBounds, which is logged and skipped.
            String[] lineArray = line.split(" ");
            responseObj.put(lineArray[0], lineArray[1]);
          }
          catch (Exception ex)
          {
            ZELog.backup.err(Utils.exceptionToString(ex));
          }
        }
        response.put("response", responseObj);
      }
      finally
      {
        ZEUtils.closeQuietly(reader);
      }
    }
    finally
    {
      // The FileInputStream is opened outside the try, so a missing file throws straight out of
      // exec before either reading attempt.
      ZEUtils.closeQuietly(fileInputStream);
    }
    // These flags make the locally built object look like a server reply to the formatter and the
    // monitor.
    response.put("nested", false);
    response.put("ok", true);
    String out = new ZxResponseFormatter().format(response, isJSONOutput());
    System.out.println(out);
    new ZxOperationProgressMonitor(this).monitorProgress("ZxBackup", response);
    return 0;
  }

  @Override
  public String getCommandName()
  {
    return "getMap";
  }
}
