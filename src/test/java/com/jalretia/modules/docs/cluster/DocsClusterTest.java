/*
 * Checks two things about document servers in the docs module. The first is how a server's
 * discovery document is parsed into file handlers and searched by content type or extension. The
 * second is how LibreServerSelectorByUsedMem picks one server from several statuses, given a
 * minimum version. The first test reads discovery from a live DocumentServer; the second builds
 * server configs that point at an unused address.
 */
package com.jalretia.modules.docs.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalretia.modules.docs.config.Config;
import com.jalretia.modules.docs.config.LibreServerConfig;
import com.jalretia.modules.docs.lib.DiscoveryXmlParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.docs.DocumentServer;

/**
 * How the docs module reads a document server and picks one for a document.
 */
class DocsClusterTest
{
  /**
   * A config with an unreachable URL and no handlers; the selector test uses it only as a label
   * and never contacts it.
   */
  private static LibreServerConfig server(String id) throws Exception
  {
    return new LibreServerConfig(id, new URL("http://127.0.0.1:1"), Collections.emptyList());
  }

  @Test
  void theDiscoveryOfAServerTellsWhichEditorOpensADocument() throws Exception
  {
    try (DocumentServer documentServer = new DocumentServer(0))
    {
      URL url = new URL(documentServer.getUrl());
      LibreServerConfig server;
      // The discovery XML is read from the server's /hosting/discovery path and parsed with the
      // server's id.
      try (InputStream discovery = new URL(url, "/hosting/discovery").openStream())
      {
        server = new LibreServerConfig("docs-1", url, new DiscoveryXmlParser().parse(discovery, "docs-1"));
      }

      // A content type that has a "charset" parameter still finds the handler registered for the
      // bare type.
      Config.FileHandler handler = server.searchHandlerByContentType("application/vnd.oasis.opendocument.text; charset=binary");
      assertEquals(Config.HandlerType.edit, handler.getType());
      assertEquals("odt", handler.getExtension());
      // createFileClientPath puts the given path and query onto the server's base URL, giving the
      // editor page's address.
      assertEquals(documentServer.getUrl() + "/loleaflet/dist/loleaflet.html?WOPISrc=x",
        handler.createFileClientPath(handler.getUrl().getPath() + "?WOPISrc=x"));
      // The extension "DOCX" in capitals finds the handler whose extension is "docx", so the
      // lookup ignores case.
      assertEquals("docx", server.searchHandlerByExtension("DOCX").getExtension());
      // A type that discovery does not list returns null, not an exception.
      assertNull(server.searchHandlerByContentType("image/png"));
    }
  }

  @Test
  void theLeastLoadedServerRecentEnoughIsChosen() throws Exception
  {
    // The three servers differ in version and in the last argument: 900, 100 and 0, each out of
    // 1000.
    LibreServerStatus busy = new LibreServerStatus(server("busy"), DocsVersion.parse("6.4.10"), 9, 9, 1000, 900);
    LibreServerStatus idle = new LibreServerStatus(server("idle"), DocsVersion.parse("6.4.10"), 1, 1, 1000, 100);
    LibreServerStatus old = new LibreServerStatus(server("old"), DocsVersion.parse("4.0.6-2"), 0, 0, 1000, 0);
    LibreServerSelectorByUsedMem selector = new LibreServerSelectorByUsedMem();

    // With a minimum of 4.0.7, "old" (4.0.6-2) is left out, and of busy (900) and idle (100) the
    // lower is chosen.
    assertSame(idle, selector.select(List.of(busy, old, idle), new DocsVersion(4, 0, 7)));
    // With a minimum of 0.0.0 every server qualifies, and "old", with 0, wins.
    assertSame(old, selector.select(List.of(busy, old, idle), new DocsVersion(0, 0, 0)));
    // When no server in the list meets the minimum version, select throws NoAvailableServer.
    assertThrows(NoAvailableServer.class, () -> selector.select(List.of(old), new DocsVersion(4, 0, 7)));
  }
}
