/*
 * Parent command whose run only prints help. Its three subcommands are instances of one private
 * Change class, each given a name, a PAPI request name, a description and a flag saying whether it
 * needs a folder. The flag decides whether the schema requires an account and a folder or only
 * accepts an optional account.
 */
package com.jalretia.modules.mobile.cli.ldap;

import com.jalretia.modules.mobile.cli.ZxMobileCommand;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the commands that publish contact folders as address books of the mobile LDAP service,
 * for a domain or for all: add one, list them, remove one.
 */
public class AddressBookCommand extends ZxMobileCommand {

  public AddressBookCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    // The arguments are ignored; help is printed every time.
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());
    return 0;
  }

  @Override
  public String getCommandName() {
    return "addressBook";
  }

  @Override
  public String getDescription() {
    return "Manage the address books published to mobile devices";
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    List<ZxCommand> commands = new ArrayList<ZxCommand>();
    // The last argument is the folder flag: true for add and remove, false for list.
    commands.add(new Change(this, "add", "AddAddressBookCommand", "Publishes a contact folder of an account as address book", true));
    commands.add(new Change(this, "remove", "RemoveAddressBookCommand", "Stops publishing a contact folder as address book", true));
    commands.add(new Change(this, "list", "ListAddressBookCommand", "Lists the published address books", false));
    return commands;
  }

  /**
   * One address book command: the class (global or domain) it works on, and the folder for the
   * commands that change the list.
   */
  private static class Change extends ZxMobileCommand {
    private final String  mName;
    private final String  mAction;
    private final String  mDescription;
    /**
     * When true, account and folder are required parameters.
     */
    private final boolean mWithFolder;

    Change(ZxCommand parent, String name, String action, String description, boolean withFolder) {
      super(parent);
      mName = name;
      mAction = action;
      mDescription = description;
      mWithFolder = withFolder;
    }

    @Override
    public ZxCLIParameter[] getSchema() {
      List<ZxCLIParameter> schema = new ArrayList<ZxCLIParameter>();
      // class is always required; domain is always optional, including when class is domain.
      schema.add(new ZxCLIParameter("class", "class", true, String.class).setExample("global|domain"));
      schema.add(new ZxCLIParameter("domain", "domain", false, String.class).setToLowerCase(true));
      if (mWithFolder) {
        schema.add(new ZxCLIParameter("account", "account", true, String.class).setToLowerCase(true));
        schema.add(new ZxCLIParameter("folder", "folder", true, String.class));
      } else {
        // For list, account is an optional parameter.
        schema.add(new ZxCLIParameter("account", "account", false, String.class).setToLowerCase(true));
      }
      // The array is sized to the list, so toArray fills it in place.
      return schema.toArray(new ZxCLIParameter[schema.size()]);
    }

    @Override
    public String getCommandName() {
      return mName;
    }

    /**
     * The request name differs from the command name; for example, "add" sends
     * AddAddressBookCommand.
     */
    @Override
    public String getPAPIRequestName() {
      return mAction;
    }

    @Override
    public String getDescription() {
      return mDescription;
    }
  }
}
