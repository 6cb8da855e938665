/*
 * Holds read, write, share and delete flags and converts them to and from a short rights mask.
 * READ, WRITE and SHARE are single bits. CHAT_ATTACHMENT is its own bit and stands for the
 * read-and-delete-only combination.
 */
package com.jalretia.modules.drive.server;

public class DriveACL
{

    public static final short NONE   = 0x0;
   public static final short READ   = 0x1;
   public static final short WRITE  = 0x2;
   public static final short SHARE  = 0x4;
   /**
    * OWNER is READ, WRITE and SHARE together: 0x1 | 0x2 | 0x4 = 0x7.
    */
   public static final short OWNER  = 0x7;
   /**
    * 0x8, a bit outside the OWNER mask.
    */
   public static final short CHAT_ATTACHMENT  = (0x1 << 3);

   private boolean mCanRead   = false;
   private boolean mCanWrite  = false;
   private boolean mCanShare  = false;
   private boolean mCanDelete = false;

   public DriveACL canWrite(boolean value)
   {
      mCanWrite = value;
      return this;
   }

   public DriveACL canDelete(boolean value)
   {
      mCanDelete = value;
      return this;
   }

   public DriveACL canRead(boolean value)
   {
      mCanRead = value;
      return this;
   }

   public DriveACL canShare(boolean value)
   {
      mCanShare = value;
      return this;
   }

   public boolean canWrite()
   {
      return mCanWrite;
   }

   public boolean canRead()
   {
      return mCanRead;
   }

   public boolean canShare()
   {
      return mCanShare;
   }

   public boolean canDelete() {
      return mCanDelete;
   }

    public short encode()
    {
      /*
       * An attachment in a Chat conversation is considered a "CHAT_ATTACHMENT"
       * It has 'READ' and 'DELETE' rights associated, but explicitly excludes
       * 'WRITE' and 'SHARE'. In that case, we discard all the other flags and
       * set the CHAT_ATTACHMENT flag.
       */
      if (mCanRead && mCanDelete && !mCanWrite && !mCanShare) {
          return CHAT_ATTACHMENT;
      }

       // Outside the chat-attachment case, delete has no bit, so read+write+delete encodes as 0x3,
       // the same as read+write.
       short rights = 0;

       rights |= (mCanRead ? READ : 0);
       rights |= (mCanWrite ? WRITE : 0);
       rights |= (mCanShare ? SHARE : 0);

       return rights;
    }

   public static DriveACL decode(Integer rights)
   {
      return decode(rights.shortValue());
   }

   /**
    * The chat-attachment bit wins over every other bit: 0x9 decodes as read+delete only. Otherwise
    * delete follows the WRITE bit, so decode(0x3) gives read, write and delete.
    */
   public static DriveACL decode(short rights)
   {
      DriveACL acl = new DriveACL();

      if ((rights & CHAT_ATTACHMENT) == CHAT_ATTACHMENT) {
          acl.canRead(true);
          acl.canWrite(false);
          acl.canDelete(true);
          acl.canShare(false);
      } else {
          acl.canRead((rights & READ) == READ);
          acl.canWrite((rights & WRITE) == WRITE);
          acl.canDelete((rights & WRITE) == WRITE);
          acl.canShare((rights & SHARE) == SHARE);
      }

      return acl;
   }

   /**
    * Two ACLs are equal when they encode to the same mask, so read+write with and without delete
    * compare equal.
    */
   @Override
   public boolean equals(Object o)
   {
      if (o instanceof DriveACL)
      {
         DriveACL acl = (DriveACL) o;
         return acl.encode() == encode();
      }

      return false;
   }
}
