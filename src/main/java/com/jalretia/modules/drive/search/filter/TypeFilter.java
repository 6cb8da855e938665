/*
 * Matches nodes by a type category: either a folder check on node_type or a set of mime type
 * patterns compared against the target revision's mime type. The nested Type enum maps category
 * names to their patterns, where % marks a LIKE wildcard. The constructor picks a category and
 * copies its patterns, adding the input itself for custom types. toSQLCondition emits one
 * placeholder per pattern and setPreparedStatement binds the patterns in the same list order, so
 * both read mMimeTypes.
 */
package com.jalretia.modules.drive.search.filter;

import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.accessor.SortBy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TypeFilter implements SQLFilter {

  /**
   * FOLDER and CUSTOM carry no patterns: FOLDER is matched by node type, and CUSTOM gets its
   * single pattern from the constructor's input.
   */
  enum Type {
    VIDEO("video/%"),
    IMAGE("image/%"),
    AUDIO("audio/%"),
    PDF("application/pdf"),
    ARCHIVE("application/x-zip-compressed", "application/zip", "application/x-7z-compressed",
        "application/x-tar", "application/gzip", "application/x-rar-compressed"),
    PRESENTATION("application/vnd.ms-powerpoint%",
        "application/vnd.openxmlformats-officedocument.presentationml%",
        "application/vnd.oasis.opendocument.presentation%", "application/vnd.sun.xml.impress%"),
    SPREADSHEET("application/vnd.ms-excel%",
        "application/vnd.openxmlformats-officedocument.spreadsheetml%",
        "application/vnd.oasis.opendocument.spreadsheet%", "application/vnd.sun.xml.calc%"),
    TEXT_DOCUMENT("application/msword", "application/rtf", "application/vnd.lotus-wordpro",
        "application/x-zimbra-doc", "text/%", "application/vnd.sun.xml.writer%",
        "application/vnd.openxmlformats-officedocument.wordprocessingml%",
        "application/vnd.ms-word%", "application/vnd.oasis.opendocument.text%"),
    FOLDER,
    CUSTOM;

    private final List<String> mMimeTypes;

    Type(String... mimeTypes) {
      mMimeTypes = new ArrayList<>(Arrays.asList(mimeTypes));
    }

    public List<String> getMimeTypes() {
      return mMimeTypes;
    }

    public static Type fromString(String value) {
      // Matching is exact and case-sensitive, so "Video" falls to CUSTOM and is then matched as
      // the literal mime type "video". A null value throws NullPointerException from the string
      // switch.
      switch (value) {
        case "video":
          return VIDEO;
        case "image":
          return IMAGE;
        case "audio":
          return AUDIO;
        case "pdf":
          return PDF;
        case "archive":
          return ARCHIVE;
        case "presentation":
          return PRESENTATION;
        case "spreadsheet":
          return SPREADSHEET;
        case "text document":
          return TEXT_DOCUMENT;
        case "folder":
          return FOLDER;
        default:
          return CUSTOM;
      }
    }
  }

  private final Type mType;
  private final List<String> mMimeTypes;

  public TypeFilter(String mimeType) {
    mType = Type.fromString(mimeType);
    // copy, so the custom mime type is not added to the enum's shared list
    mMimeTypes = new ArrayList<>(mType.getMimeTypes());
    if (mType == Type.CUSTOM) {
      mMimeTypes.add(mimeType.toLowerCase(Locale.ROOT).replace("*", "%"));
    }
  }

  /**
   * @see SQLFilter#getSearchFiled()
   */
  @Override
  public String getSearchFiled() {
    return "type";
  }

  /**
   * @see SQLFilter#setPreparedStatement(PreparedStatement, int)
   */
  @Override
  public int setPreparedStatement(PreparedStatement preparedStatement, int i)
      throws SQLException {
    switch (mType) {
      case FOLDER:
        // FOLDER binds one short, matching the single placeholder in its condition; other types
        // bind every pattern, one per OR term.
        preparedStatement.setShort(i++, DriveNodeType.Folder.toShort());
        break;
      default:
        for (String mimeType : mMimeTypes) {
          preparedStatement.setString(i++, mimeType);
        }
    }
    return i;
  }

  /**
   * @see SQLFilter#toSQLCondition()
   */
  @Override
  public String toSQLCondition() {
    // The column is lowercased, as the patterns are. PDF, for example, gives
    // "(LOWER(target_revision.mime_type) = ?)".
    StringBuilder stringBuilder = new StringBuilder();
    switch (mType) {
      case FOLDER:
        stringBuilder.append("nodes.node_type = ?");
        break;
      default:
        stringBuilder.append("(");
        Iterator<String> i = mMimeTypes.iterator();
        while (i.hasNext()) {
          String mimeType = i.next();
          // Only patterns containing % use LIKE; ARCHIVE, for example, gives six equality tests
          // joined by OR.
          if (mimeType.contains("%")) {
            stringBuilder.append("LOWER(target_revision.mime_type) LIKE ?");
          } else {
            stringBuilder.append("LOWER(target_revision.mime_type) = ?");
          }
          // OR goes between terms only, so a CUSTOM type with one pattern gives a single
          // parenthesised test with no OR.
          if (i.hasNext()) {
            stringBuilder.append(" OR ");
          }
        }
        stringBuilder.append(")");
    }
    return stringBuilder.toString();
  }

  /**
   * @see SQLFilter#isRemote()
   */
  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public SortBy getSortType() {
    return SortBy.nameAsc;
  }
}
