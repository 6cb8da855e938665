/*
 * Wrong-server error that records the given server name as its "server" detail.
 */
package com.jalretia.lib.Error;

public class AccountOnAnotherServerError extends WrongServerError
{

    public AccountOnAnotherServerError(String serverName)
    {
        super(ErrorCodes.ACCOUNT_ON_ANOTHER_SERVER);
        setDetail("server", serverName);
    }

}
