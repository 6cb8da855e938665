package com.jalretia.zxcli.help;

import com.jalretia.zxcli.datatypes.ZxAccount;
import com.jalretia.zxcli.datatypes.ZxAccountId;
import com.jalretia.zxcli.datatypes.ZxAccountName;
import com.jalretia.zxcli.datatypes.ZxDomain;
import com.jalretia.zxcli.datatypes.ZxEmail;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;
import com.jalretia.zxcli.datatypes.ZxPath;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Interface used to generate help and usage documentation
 */
public interface ZxHelpGenerator {

  /**
   * HashMap mTypeNames containing the names used in help for each class
   */
  HashMap<Class, String> mTypeNames = new HashMap<Class, String>() {{
    // Lookups use the exact class, so subclasses, primitive types and unlisted classes show as
    // "Unknown" in the generators. Short and Integer share the label "Integer".
    put( String.class, "String" );
    put( Long.class, "Long" );
    put( UUID.class, "Uuid" );
    put( Boolean.class, "Boolean" );
    put( Date.class, "Date" );
    put( Short.class, "Integer" );
    put( Integer.class, "Integer" );
    put( ZxEmail.class, "Email Address" );
    put( ZxAccount.class, "Account Name/ID" );
    put( ZxAccountId.class, "Account ID" );
    put( ZxAccountName.class, "Account Name" );
    put( ZxMultipleChoice.class, "Multiple choice" );
    put( ZxDomain.class, "Domain Name" );
    put( ZxPath.class, "Path" );
    // Array types reuse their element label with the "[,..]" suffix. When adding a type, add both
    // the single and the array entry.
    put( String[].class, "String[,..]" );
    put( Long[].class, "Long[,..]" );
    put( UUID[].class, "Uuid[,..]" );
    put( Boolean[].class, "Boolean[,..]" );
    put( Date[].class, "Date[,..]" );
    put( Short[].class, "Integer[,..]" );
    put( Integer[].class, "Integer[,..]" );
    put( ZxEmail[].class, "Email Address[,..]" );
    put( ZxAccount[].class, "Account Name/ID[,..]" );
    put( ZxAccountId[].class, "Account ID[,..]" );
    put( ZxAccountName[].class, "Account Name[,..]" );
    put( ZxMultipleChoice[].class, "Multiple choice[,..]" );
    put( ZxDomain[].class, "Domain Name[,..]" );
    put( ZxPath[].class, "Path[,..]" );
  }};

  /**
   * Method to get the command help
   *
   * @return help string
   */
  String getHelp();

  /**
   * Method to get the command's subcommand help
   *
   * @return sub command help string
   */
  String getSubCommandsHelp();
}
