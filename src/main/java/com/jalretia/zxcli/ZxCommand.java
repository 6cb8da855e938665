/*
 * Base class for a node in the CLI command tree. When a child is built it copies the output and
 * targeting flags (host, JSON, progress, sync, zxmig mode, width) from its parent, and the
 * executor is looked up through the parents. The default exec builds a JSON request from the
 * module, action, working directory and parsed schema arguments, then sends it through the
 * executor. It prints the formatted reply, adds syntax help on an invalid-value error, and returns
 * the exit code from progress monitoring. Subclasses supply names and a description and may
 * override the schema, subcommands and request extras.
 */
package com.jalretia.zxcli;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.executors.ZxCommandExecutor;
import com.jalretia.zxcli.format.ZxFormatter;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.help.ZxHelpGenerator;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.parsing.ZxStartParameterParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class ZxCommand {

   protected final PackageVendor mPackageVendor;

   /**
    * Null only for the root; getRoot, getCommandWithAllParentsAsString and executor lookup stop
    * there.
    */
   protected ZxCommand mParent;
   protected final ZxFormatter mFormatter;
   /**
    * Defaults that only a root keeps; children overwrite these in the constructor with their
    * parent's values.
    */
   private boolean mJsonOutput = false;
   private boolean mProgressRequested = false;
   private boolean mSyncRequested = false;
   private boolean mIsZxMig = false;
   private int mWidth = 80;
   private String mHost = null;

   private ZxCommandExecutor mCommandExecutor = null;

   public void setCommandExecutor(ZxCommandExecutor commandExecutor) {
      mCommandExecutor = commandExecutor;
   }

   /**
    * Orders commands alphabetically by command name, case-sensitively as String.compareTo does.
    */
   public static class CommandNameComparator implements Comparator<ZxCommand> {
      @Override
      public int compare(ZxCommand zxCommand, ZxCommand t1) {
         return zxCommand.getCommandName().compareTo(t1.getCommandName());
      }
   }

   /**
    * Climbs the parents until one has an executor set, so setting it on the root serves the whole
    * tree; some command on the path to the root must have one.
    */
   public ZxCommandExecutor getCommandExecutor() {
      //Check this to apply the local executor to children commands
      if (mCommandExecutor != null) {
         return mCommandExecutor;
      }
      return mParent.getCommandExecutor();
   }

   public ZxCommand(ZxCommand parent) {
      this(parent, new ZxResponseFormatter());
   }

   /**
    * Flags are copied once here, so setting them on the parent after a child exists does not reach
    * that child, while children created afterwards do get the new values.
    */
   public ZxCommand(ZxCommand parent, ZxFormatter responseFormatter) {
      mParent = parent;
      mFormatter = responseFormatter;
      if (parent != null){
         mHost = parent.mHost;
         mJsonOutput = parent.mJsonOutput;
         mProgressRequested = parent.mProgressRequested;
         mSyncRequested = parent.mSyncRequested;
         mIsZxMig = parent.mIsZxMig;
         mWidth = parent.mWidth;
      }
      mPackageVendor = PackageVendor.sInstance;
   }

   public void setHost(String host) {
      mHost = host;
   }

   public void setProgressRequested(boolean progressRequested) { mProgressRequested = progressRequested; }

   /**
    * Takes the width as text, as it arrives from the command line; a non-numeric value throws
    * NumberFormatException.
    */
   public void setWidth(String c){
      mWidth = Integer.parseInt(c);
   }

   public int getWidth() {
      return mWidth;
   }

   public void setZxMig(boolean zxMig) {
      mIsZxMig = zxMig;
   }

   public void setJsonOutput(boolean jsonOutput) {
      mJsonOutput = jsonOutput;
   }

   public String getHost() {
      return mHost;
   }

   public boolean getProgressRequested() {
      return mProgressRequested;
   }

   public boolean getProgressOrSyncRequested() {
      return getProgressRequested() || getSyncRequested();
   }

   public boolean getSyncRequested() {
      return mSyncRequested;
   }

   public void setSyncRequested(boolean syncRequested) {
      mSyncRequested = syncRequested;
   }

   public ZxFormatter getFormatter() {
      return mFormatter;
   }

   public boolean isJSONOutput() {
      return mJsonOutput;
   }

   public abstract String getModuleName();

   /**
    * Used to execute the command basically implementing ZxCLI detail agnostic logic
    * It takes cares of building the remote call according to its context and returning its result
    * @param args command args, might be altered by the override
    * @return the exit code of the command
    */
   public int exec(String[] args) throws Exception {
      JSONObject request = new JSONObject();

      request.put("module", getModuleName());
      request.put("action", getPAPIRequestName());

      request.put("workingdir", System.getProperty("user.dir"));

      // Runs after the base keys are set and before the schema parser applies the arguments, so
      // overrides already see module, action and workingdir.
      addParamsToRequest(request);

      ZxDefaultParser defaultParser = new ZxDefaultParser(getSchema());
      defaultParser.applySchema(request, args);

      // The executor comes from this command or the nearest ancestor holding one.
      JSONObject info = getCommandExecutor().doRequest(request, getHost());
      String out = mFormatter.format(info, isJSONOutput());
      System.out.println(out);

      // Syntax and help are printed only for a failed reply in text mode whose error code is
      // INVALID_VALUE_FOR_PARAMETER; JSON output gets nothing extra.
      if (!info.optBoolean("ok", false) && info.containsKey("error") && !isJSONOutput()){
         JSONObject error = info.optJSONObject("error");
         if (error != null && error.containsKey("code") && error.optString("code", "").equals("INVALID_VALUE_FOR_PARAMETER")) {
            ZxSyntaxGenerator synGen = new ZxSyntaxGenerator(this);
            ZxHelpGenerator helpGen = new ZxDefaultHelpGenerator(this);

            System.out.println("\nSyntax:");
            System.out.println("   " + synGen.getSyntax());
            System.out.println(helpGen.getHelp());
         }
      }

      // The returned code comes from the progress monitor, not from the ok flag of the reply.
      ZxCLIExitStatus exitStatus = new ZxOperationProgressMonitor(this).monitorProgress(getModuleName(), info);
      return exitStatus.code();
   }

   public abstract String getCommandName();

   public abstract String getDescription();

   /**
    * Defaults to the command name; override when the remote action differs from what the user
    * types.
    */
   public String getPAPIRequestName() {
      return getCommandName();
   }

   public boolean isZxMig() {
      return mIsZxMig;
   }

   public boolean isHidden() {
      return false;
   }

   public boolean isProgressSupported() {
      return false;
   }

   public String getCommandOperationName() {
      return null;
   }

   public List<ZxCommand> getSubCommands() {
      return new LinkedList<>();
   }

   public ZxCommand getParentCommand() {
      return mParent;
   }

   public String getUsageExample() {
      return getCommandWithAllParentsAsString();
   }

   protected ZxCommand getRoot() {
      if (mParent == null) {
         return this;
      }
      return mParent.getRoot();
   }

   public ZxCLIParameter[] getSchema() {
      return new ZxCLIParameter[0];
   }

   /**
    * Counts the positional required parameters in the schema; the default empty schema gives 0.
    */
   public int getMandatoryParametersCount() {
      int count = 0;
      for (ZxCLIParameter parameter : getSchema()) {
         if (parameter.isMandatory()) {
            ++count;
         }
      }

      return count;
   }

   public String getProgressTemplate() {
      return null;
   }

   /**
    * Reads the "command" key of the request and throws INVALID_VALUE_FOR_PARAMETER, listing
    * "start" as the accepted action, unless the key equals "start" ignoring case.
    */
   protected void requiredStartParameter(JSONObject request) throws InvalidSyntaxError {
      String command = request.getString("command");
      if (!"start".equalsIgnoreCase(command)) {
         final InvalidSyntaxError invalidSyntaxError = new InvalidSyntaxError(ErrorCodes.INVALID_VALUE_FOR_PARAMETER);
         invalidSyntaxError.setDetail("action", Collections.singletonList("start"));
         throw invalidSyntaxError;
      }
   }

   /**
    * Check if the first parameter of this command must be a start parameter
    * @param args arguments given by the caller
    * @throws InvalidSyntaxError if the parameter is not a start one
    */
   protected void checkIfRequiredStartParameter(String[] args) throws InvalidSyntaxError {
      // Parses the arguments with the start-parameter parser into a throwaway request. "start" is
      // then enforced only when the schema has a mandatory String-typed parameter named action,
      // matched case-insensitively; commands without one pass unchecked.
      final ZxCLIParameter[] params = getSchema();
      final JSONObject request = new JSONObject();
      new ZxStartParameterParser(params).applySchema(request, args);

      final Optional<ZxCLIParameter> actionParameter = Arrays.stream(params)
         .filter(zxCLIParameter ->
            zxCLIParameter.isMandatory() && zxCLIParameter.getName().equalsIgnoreCase("action")
               && String.class.isAssignableFrom(zxCLIParameter.getType()))
         .findFirst();

      if (actionParameter.isPresent()) {
         requiredStartParameter(request);
      }
   }

   /**
    * Joins names from the root down with spaces, so a root zxmig with child a and grandchild b
    * gives "zxmig a b".
    */
   public String getCommandWithAllParentsAsString(){
      ZxCommand parent = getParentCommand();
      if (Objects.isNull(parent)) {
         return getCommandName();
      }

      return parent.getCommandWithAllParentsAsString() + " " + getCommandName();
   }

   /**
    * Provides optional implementing subclasses a way to add custom operations to the default request.
    * @param request modifiable request
    */
   protected void  addParamsToRequest(JSONObject request) { }
}
