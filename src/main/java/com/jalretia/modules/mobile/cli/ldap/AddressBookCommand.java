package com.jalretia.modules.mobile.cli.ldap;

// SKELETON
public class AddressBookCommand
{
}
