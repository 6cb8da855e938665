/*
 * Converts HTML to plain text in one depth-first jsoup walk. head appends text nodes and starts
 * new lines for br, list items and block elements, and tail ends blocks and appends a link's
 * address after its text. A final pass tidies whitespace, e.g. <p>Hi</p><p>there</p> gives Hi, a
 * new line, then there.
 */
package com.jalretia.modules.mobile.v2.engine.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Reduces an HTML body to the plain text a device shows when it cannot render HTML: block
 * elements and line breaks become new lines, links keep their address.
 */
public class HtmlParser
{
  public String HTML2plainText(String html)
  {
    if (html == null)
    {
      // Null input gives an empty string.
      return "";
    }
    Document document = Jsoup.parse(html);
    // The initial capacity is only a size hint; the builder grows as needed.
    final StringBuilder text = new StringBuilder(html.length() / 2);
    NodeTraversor.traverse(new NodeVisitor()
    {
      @Override
      public void head(Node node, int depth)
      {
        if (node instanceof TextNode)
        {
          text.append(((TextNode) node).text());
        }
        else if (node instanceof Element)
        {
          String name = ((Element) node).normalName();
          if (name.equals("br"))
          {
            text.append('\n');
          }
          else if (name.equals("li"))
          {
            newLine(text);
            text.append("- ");
          }
          else if (isBlock((Element) node))
          {
            newLine(text);
          }
        }
      }

      @Override
      public void tail(Node node, int depth)
      {
        if (node instanceof Element)
        {
          Element element = (Element) node;
          if (element.normalName().equals("a"))
          {
            // absUrl is empty when the address cannot be made absolute, so the raw attribute is
            // used instead.
            String href = element.absUrl("href").isEmpty() ? element.attr("href") : element.absUrl("href");
            // The address is left out when it is empty, a mailto link or the same as the visible
            // text.
            if (!href.isEmpty() && !href.equals(element.text()) && !href.startsWith("mailto:"))
            {
              text.append(" <").append(href).append('>');
            }
          }
          else if (isBlock(element))
          {
            newLine(text);
          }
        }
      }
    }, document.body() == null ? document : document.body());
    // Non-breaking spaces become spaces, and spaces and tabs before a new line are dropped. Runs
    // of three or more new lines shrink to one blank line, and the ends are trimmed.
    return text.toString().replace('\u00a0', ' ').replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").trim();
  }

  private static boolean isBlock(Element element)
  {
    // span is kept inline whatever jsoup reports for it.
    return element.isBlock() && !element.normalName().equals("span");
  }

  private static void newLine(StringBuilder text)
  {
    // Adds a break only when there is text that does not already end in one, so nested blocks do
    // not stack empty lines.
    if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
    {
      text.append('\n');
    }
  }
}
