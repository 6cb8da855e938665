/*
 * Writes a license's fields into a JSON object supplied by the caller, with one implementation per
 * license kind, each holding its license. Each implementation first lets the license add its own
 * specific fields and then puts the shared keys. A shared key such as type therefore overwrites
 * any same-named key the license wrote. Uploaded licenses write the fullest key set, trial
 * licenses a subset, and MigLicense only type and grace state.
 */
package com.jalretia.lib.license;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.licenses.MigLicense;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.jalretia.lib.license.licenses.UploadedLicense;

public interface LicenseDumper
{
  void dumpToJSON(JSONObject jsonObject);

  class UploadedLicenseDumper implements LicenseDumper
  {
    private final UploadedLicense mLicense;

    public UploadedLicenseDumper( UploadedLicense license )
    {
      mLicense = license;
    }

    @Override
    public void dumpToJSON( JSONObject json )
    {
      mLicense.dumpSpecificLicenseInfoToJSON(json);
      json.put( "type", mLicense.getLicenseTypeName() );
      json.put( "customer", mLicense.getLicenseCustomer() );
      json.put( "reseller", mLicense.getReseller() );
      json.put( "company", mLicense.getCompany() );
      json.put( "order_id", mLicense.getOrderId() );
      json.put( "accountCount", mLicense.getAccountCount() );
      // Licensed users are written as their toString text, not as a JSON number.
      json.put( "licensedUsers", mLicense.getLicensedUsers().toString() );
      // notYetValid is the negation of isStarted, so it is true before the license start.
      json.put( "notYetValid", !mLicense.isStarted() );
      json.put( "isWithinGraceInterval", mLicense.isWithinGraceInterval() );
    }
  }

  class TrialLicenseDumper implements LicenseDumper
  {
    private final TrialLicense mLicense;

    public TrialLicenseDumper( TrialLicense license )
    {
      mLicense = license;
    }

    @Override
    public void dumpToJSON( JSONObject json )
    {
      mLicense.dumpSpecificLicenseInfoToJSON(json);
      json.put( "type", mLicense.getLicenseTypeName() );
      json.put( "accountCount", mLicense.getAccountCount() );
      json.put( "licensedUsers", mLicense.getLicensedUsers().toString() );
      json.put( "isWithinGraceInterval", mLicense.isWithinGraceInterval() );
    }
  }

  class MigLicenseDumper implements LicenseDumper
  {
    private final MigLicense mLicense;

    public MigLicenseDumper( MigLicense license )
    {
      mLicense = license;
    }

    @Override
    public void dumpToJSON( JSONObject json )
    {
      mLicense.dumpSpecificLicenseInfoToJSON(json);
      json.put( "type", mLicense.getLicenseTypeName() );
      json.put( "isWithinGraceInterval", mLicense.isWithinGraceInterval() );

    }
  }
}
