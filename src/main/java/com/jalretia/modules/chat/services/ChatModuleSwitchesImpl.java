/*
 * Builds the chat module's tree of service switches once, in the constructor, and exposes it. A
 * module switch wraps an aggregator gated by the Zimbra chat condition. Its children, in list
 * order, are stop-zimbra-chat, database, mariadb-migration on network edition,
 * count-license-enabled, database-upgrade on network edition, the legacy and current chat
 * aggregators, and the internal API populator. getSwitches returns a separate public list: the
 * database, legacy, current and module switches, followed by every individual talk and team
 * switch.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ModuleServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.SwitchConditionAlwaysTrue;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.internalApi.InternalApiPopulator;
import com.jalretia.modules.chat.v3.services.CurrentChatSwitches;
import com.jalretia.utils.PackageVendor;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ChatModuleSwitchesImpl implements ChatModuleSwitches
{
  private final ServiceSwitch                        mModuleSwitch;
  private final PackageVendor                        mPackageVendor;
  private final ArrayList<ServiceSwitch>             mPublicSwitches;
  private final MandatoryServiceSwitch               mDatabaseServiceSwitch;

  @Inject
  public ChatModuleSwitchesImpl(
    PackageVendor packageVendor,
    ChatDbHandler chatDbHandler,
    MariaDbMigrationService mariaDbMigrationProcedure,
    ZimbraChatCondition zimbraChatCondition,
    StopZimbraChatService stopZimbraChat,
    TalkSwitches talkSwitches,
    CurrentChatSwitches teamSwitches,
    ChatNGUpdaterService chatNGUpdaterService,
    CountTeamChatEnabledUsers countTeamChatEnabledUsers,
    InternalApiPopulator internalApiPopulator
  ) {
    mPackageVendor = packageVendor;

    mPublicSwitches = new ArrayList<>();

    // The legacy talk switches get SwitchConditionAlwaysTrue as their condition before they are
    // wrapped in an aggregator.
    talkSwitches.setCondition( new SwitchConditionAlwaysTrue() );

    mDatabaseServiceSwitch =
    new MandatoryServiceSwitch(
    new SimpleServiceSwitch("database", chatDbHandler));

    // Built on every edition, but added to the module list below only for network edition.
    MandatoryServiceSwitch mariaDbMigrationSwitch =
    new MandatoryServiceSwitch(
    new SimpleServiceSwitch("mariadb-migration", mariaDbMigrationProcedure));

    MandatoryServiceSwitch countTeamChatEnabledUsersSwitch =
    new MandatoryServiceSwitch(
    new SimpleServiceSwitch("count-license-enabled",
        countTeamChatEnabledUsers));

    ServiceSwitchAggregator legacy =
    new ServiceSwitchAggregator(
    "legacy-chat-services",
    talkSwitches.getSwitches());

    ServiceSwitchAggregator current =
    new ServiceSwitchAggregator(
    "current-chat-services",
    teamSwitches.getSwitches());

    // For example, a non-network edition ends with six children and network edition with eight.
    ArrayList<ServiceSwitch> switches = new ArrayList<>();
    switches.add(
      new MandatoryServiceSwitch(
      new SimpleServiceSwitch("stop-zimbra-chat", stopZimbraChat)
    ));

    switches.add(mDatabaseServiceSwitch);

    if(mPackageVendor.isNetworkEdition()){
      switches.add( mariaDbMigrationSwitch );
    }

    switches.add( countTeamChatEnabledUsersSwitch );

    if(mPackageVendor.isNetworkEdition()) {
      switches.add(
        new MandatoryServiceSwitch(
        new SimpleServiceSwitch("database-upgrade", chatNGUpdaterService))
      );
    }

    switches.add(
      legacy
    );

    switches.add(
        current
    );

    MandatoryServiceSwitch teamInternalApiPopulator =
    new MandatoryServiceSwitch(
    new SimpleServiceSwitch("team-internal-api-populator", internalApiPopulator));
    switches.add(teamInternalApiPopulator);

    // zimbraChatCondition gates the whole module aggregator rather than any single child.
    mModuleSwitch = new ModuleServiceSwitch(
    new ServiceSwitchAggregator("module", zimbraChatCondition, switches)
    );

    mPublicSwitches.add( mDatabaseServiceSwitch );
    mPublicSwitches.add( legacy );
    mPublicSwitches.add( current );
    mPublicSwitches.add( mModuleSwitch );

    // The talk and team switches appear here both inside their aggregators and individually.
    mPublicSwitches.addAll( talkSwitches.getSwitches() );
    mPublicSwitches.addAll( teamSwitches.getSwitches() );
  }

  @Override
  public ServiceSwitch getDatabaseSwitch()
  {
    return mDatabaseServiceSwitch;
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.TEAM;
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // Returns the list built in the constructor, not a copy, so changes made by callers alter it.
    return mPublicSwitches;
  }
}
