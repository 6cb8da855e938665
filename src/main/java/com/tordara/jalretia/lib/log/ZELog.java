/*
 * Holds one static log module wrapper per application area, so code logs through a named field,
 * for example ZELog.drive.info(msg). Each field is a separate ZELogModuleWrapper, and each one
 * creates its own inner ZELogModule that receives that area's writers.
 */
package com.tordara.jalretia.lib.log;

public class ZELog {
  public final static ZELogModuleWrapper core = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper config = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper mobile = new ZELogModuleWrapper();

  public static final ZELogModuleWrapper backup = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper powerstore = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper chat = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper teamAudit = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper admin = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper docs = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper drive = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper audit = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper auth = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper ha = new ZELogModuleWrapper();
  public static final ZELogModuleWrapper sproxyd = new ZELogModuleWrapper();
}
