/*
 * Lists the four kinds of Drive principal; DriveServerTarget always reports Server.
 */
package com.jalretia.modules.drive;

public enum DriveUserType {
  Anonymous, Account, Group, Server
}
