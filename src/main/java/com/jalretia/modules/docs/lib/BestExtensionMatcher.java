/*
 * Picks a file extension for a document, trying three sources in turn: the extension of the
 * configured handler for the content type, then the text after the file name's last dot, then
 * "odt". The handler list is fetched through ConfigReader on each call.
 */
package com.jalretia.modules.docs.lib;

import com.google.inject.Inject;
import com.jalretia.lib.json.JSONException;
import com.jalretia.modules.docs.config.Config;
import com.jalretia.modules.docs.config.ConfigReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.xml.stream.XMLStreamException;

public class BestExtensionMatcher
{
  private final ConfigReader mConfigReader;

  @Inject
  public BestExtensionMatcher(
    ConfigReader configReader)
  {
    mConfigReader = configReader;
  }

  public String extractExtension(String fileName, String contentType) throws IOException, XMLStreamException, GeneralSecurityException, JSONException
  {
    Config.FileHandler fileHandler = mConfigReader.get().searchHandlerByContentType(contentType);
    if(fileHandler != null){
      return fileHandler.getExtension();
    }else{
      // Example: "report.docx" gives "docx" and ".bashrc" gives "bashrc". "archive." (dot at the
      // end) and "README" (no dot) both fall through to "odt".
      int idx = fileName.lastIndexOf('.');
      if(idx != -1 && idx != fileName.length() -1){
        return fileName.substring(idx + 1);
      }else{
        return "odt";
      }
    }
  }
}
