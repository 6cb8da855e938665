/*
 * Stand-in for the host mail server's ZAL layer: HttpHandler, the handler an extension registers
 * for the HTTP requests under one path.
 */
package org.openzal.zal.http;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

public interface HttpHandler
{
  void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

  void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

  void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

  String getPath();
}
