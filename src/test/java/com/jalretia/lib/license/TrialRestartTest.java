/*
 * Checks that the trial period survives restarts. Each restart shuts the running extension down
 * and starts a new one through ExampleHost, which reads the trial date back from the program's
 * stores. The single test runs its steps in order: the end seen after the first start is the one
 * the second start must reproduce. The stored start is then rewritten before the last restart.
 */
package com.jalretia.lib.license;

import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.services.BackupModuleSwitches;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.ProvisioningImp;

import standin.host.ExampleHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The trial over restarts of the program, as the example host starts it, with the trial date in
 * the program's own stores: a restart keeps the end the first start gave, and a stored start moved
 * back 31 days leaves the backup module off.
 */
class TrialRestartTest
{
  /**
   * Static, so one temporary directory serves the whole class, like the static extension that
   * lives across restarts.
   */
  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;

  /**
   * Shuts the previous extension down before starting a new one, so two instances never run at
   * once; on the first call there is nothing to shut down.
   */
  private static void restart()
  {
    if (sExtension != null)
    {
      sExtension.shutdown();
    }
    sExtension = ExampleHost.start();
  }

  private static boolean backupIsOn()
  {
    // Reads the switch state through BackupModule's static injector rather than through
    // sExtension.
    return BackupModule.sInjector.getInstance(BackupModuleSwitches.class).getModuleSwitch().isOn();
  }

  @AfterAll
  static void stop()
  {
    sExtension.shutdown();
  }

  @Test
  void aRestartKeepsTheTrialsEndAndAStartMovedBackAMonthEndsIt() throws Exception
  {
    // Set before the first start, so every start reads and writes its configuration under the
    // temporary directory.
    System.setProperty("jalretia.config.dir", sDir.resolve("config").toString());
    Path accounts = sDir.resolve("accounts.txt");
    // Seeds a domain, an account on it and an attribute line for that account, which loadAccounts
    // reads from this file.
    Files.writeString(accounts, "trial.example.com\nadmin@trial.example.com\nattr admin@trial.example.com zimbraIsAdminAccount TRUE\n");
    ExampleHost.loadAccounts(accounts);
    // Taken before the first start, so a trial counted from that start must end no earlier than
    // this time plus TRIAL_PERIOD.
    long firstStart = System.currentTimeMillis();

    restart();
    Date end = LicenseManagerImp.getInstance().getTrialExpirationDate();
    assertTrue(end.getTime() >= firstStart + TrialLicense.TRIAL_PERIOD, "a trial from the first start: " + end);
    assertTrue(backupIsOn());
    restart();
    // The second start must reuse the stored end, not count a fresh period from its own time.
    assertEquals(end, LicenseManagerImp.getInstance().getTrialExpirationDate());

    Calendar start = Calendar.getInstance();
    // Recovers the stored start as end minus TRIAL_PERIOD, then moves it 31 days earlier, so the
    // last restart must find the trial over.
    start.setTimeInMillis(end.getTime() - TrialLicense.TRIAL_PERIOD);
    start.add(Calendar.DAY_OF_MONTH, -31);
    // Written through the program's own date store, so the next start reads the moved date as the
    // stored one.
    new TrialDateStore(new ProvisioningImp(), new MailboxManagerImp()).writeTrialDate(start);
    restart();
    // Checks both the license and the running switch: the module must be unlicensed and also left
    // off by the start.
    assertFalse(LicenseManagerImp.getInstance().getLicense().isModuleLicensed("ZxBackup"));
    assertFalse(backupIsOn());
  }
}
