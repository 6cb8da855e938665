/*
 * Command testS3Connection that reports ZxPowerstore as its module although its parent is a
 * CoreCommand. It takes a required s3BucketConfigurationUuid and an optional storeType whose
 * example lists store type names separated by bars; execution comes from the inherited ZxCommand.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoTestS3Connection extends ZxCommand {

    public DoTestS3Connection(CoreCommand PowerstoreCommand) {
        super(PowerstoreCommand);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        return new ZxCLIParameter[]{
                new ZxCLIParameter("s3BucketConfigurationUuid", "bucketId", true, String.class),
                new ZxCLIParameter("storeType", "storeType", false, String.class).setExample("S3|Scality_S3|EMC|Cloudian|Ceph|Yandex|Alibaba"),
        };
    }

    @Override
    public String getModuleName() {
        return "ZxPowerstore";
    }

    @Override
    public String getCommandName() {
        return "testS3Connection";
    }

    @Override
    public String getDescription() {
        return "Test the connection to an S3 bucket.";
    }
}
