package com.jalretia.modules.backup.operations;

import com.jalretia.utils.ExceptionReceiver;

/**
 * The library's single exception receiver, as the ExceptionReceiver the backup code passes around.
 */
public class SingleExceptionReceiver extends com.tordara.jalretia.lib.SingleExceptionReceiver implements ExceptionReceiver
{
}
