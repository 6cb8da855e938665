/*
 * Declares an empty class with no fields or methods.
 */
package com.jalretia.modules.drive;

public class DriveShare {
}
