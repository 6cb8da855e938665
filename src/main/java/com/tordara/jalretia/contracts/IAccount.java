package com.tordara.jalretia.contracts;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IAccount {
    /**
     * Returns the account id
     */
    @Nonnull
    String getId();

    /**
     * Part of the contract so that accounts are compared by value; equals and hashCode must agree.
     */
    boolean equals(@Nullable Object o);

    int hashCode();

    /**
     * Returns the account name
     */
    String getName();

    /**
     * Returns the hostname of the server this account is hosted
     */
    @Deprecated
    String getServerHostname();
}
