/*
 * Maps blob compression kinds to the short codes stored with revisions (0 none, 1 GZIP) and to
 * their names.
 */
package com.jalretia.modules.drive.server;

public enum BlobCompression
{
   NO_COMPRESSION((short) 0),
   GZIP((short) 1);

   private final short mValue;

   BlobCompression(short value)
   {
      mValue = value;
   }

   public short toShort()
   {
      return mValue;
   }

   /**
    * Any code other than 0 or 1 throws UnsupportedOperationException.
    */
   public static BlobCompression fromShort(short value)
   {
      switch (value)
      {
         case 0:
            return NO_COMPRESSION;
         case 1:
            return GZIP;
         default:
            throw new UnsupportedOperationException();
      }
   }

   /**
    * Matches enum names ignoring case, so "gzip" gives GZIP; no match throws.
    */
   public static BlobCompression fromName(String value)
   {
      for (BlobCompression driveCompression : BlobCompression.values())
      {
         if (driveCompression.name().equalsIgnoreCase(value))
         {
            return driveCompression;
         }
      }

      throw new UnsupportedOperationException("Unsupported compression type " + value);
   }

}
