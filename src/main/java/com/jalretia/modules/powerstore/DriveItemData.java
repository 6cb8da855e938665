/*
 * Identifies a Drive node blob by its node UUID and version, and tells previews apart from real
 * revisions. Strings of the form "uuid", "uuid-version" or "uuid-p" are parsed back into an
 * instance, and getDriveFileName turns an instance into its stored file name. Equality and hashing
 * use only node id and version.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.modules.drive.store.DriveFileName;

import java.util.Arrays;
import java.util.Objects;

public class DriveItemData extends AbsItemData
{
  public static final DriveNodeIdInterpreter NODE_ID_INTERPRETER = new DriveNodeIdInterpreter();
  private final String mNodeId;
  private final boolean mIsPreview;

  public static DriveItemData preview( String preview_uuid )
  {
    // Strips only a trailing "-p", so "a-b-c-d-e-p" and "a-b-c-d-e" give the same preview item
    // with revision -1.
    if ( preview_uuid.endsWith( "-p" ) )
    {
      preview_uuid = preview_uuid.replaceAll( "-p$", "" );
    }
    return new DriveItemData( preview_uuid, -1 );
  }

  public static class DriveNodeIdInterpreter implements ItemData.InterpreterNoException<String>{
    private DriveNodeIdInterpreter(){

    }
    @Override
    public String interpret( DriveItemData item )
    {
      return item.getStringId();
    }
  }

    public DriveItemData( String uuid, int revision )
    {
        super( revision );
        // Any revision of 0 or below marks a preview, so isRevision is false for both -1 and 0.
        mIsPreview = revision <= 0;
        mNodeId = uuid;
    }

    public DriveItemData( String uuid )
    {
      this(uuid, -1);
    }

    public DriveItemData( DriveFileName driveFileName )
    {
      super(driveFileName.getVersion());
      mNodeId = driveFileName.getUuid();
      // Here the preview flag comes from the file name, not from the version, so it may differ
      // from the revision <= 0 rule above.
      mIsPreview = driveFileName.isPreview();
    }

    public static DriveItemData of( String value )
    {
        // A UUID has five dash-separated groups, so the first five parts form the node id. An
        // optional sixth part is "p" or a version: "a-b-c-d-e-3" gives version 3, while
        // "a-b-c-d-e" and "a-b-c-d-e-p" give a preview with -1.
        String[] parts = value.split( "-" );
        String uuid = String.join( "-", Arrays.copyOfRange( parts, 0, 5 ) );
        if ( parts.length == 5 || "p".equals( parts[ 5 ] ) )
        {
            return new DriveItemData( uuid );
        } else {
            return new DriveItemData( uuid, Integer.parseInt( parts[ 5 ] ) );
        }
    }


    public static DriveItemData of( String value, int version )
    {
      String[] parts = value.split( "-" );
      String uuid = String.join( "-", Arrays.copyOfRange( parts, 0, 5 ) );
      return new DriveItemData( uuid, version );
    }

    public String getId() {
      return mNodeId;
    }

    @Override public String getStringId()
    {
      return mNodeId;
    }

    public int getVersion() {
        return mRevision;
    }

    public boolean isPreview()
    {
      return mIsPreview;
    }

    @Override public boolean isRevision()
    {
      return !mIsPreview;
    }

    public DriveFileName getDriveFileName()
    {
      // Previews and version -1 both get a name without a version.
      if(mIsPreview || mRevision == -1){
        return new DriveFileName( mNodeId );
      }
      return new DriveFileName( mNodeId, mRevision );
    }

    /**
     * @warning This function will always return the preview name
     * @return the name of the preview
     */
    public DriveFileName getPreviewFileName()
    {
      return new DriveFileName( mNodeId );
    }

    @Override
    public <T,S extends Throwable> T interpret(Interpreter<T, S> interpreter) throws S
    {
      return interpreter.interpret( this );
    }

    @Override
    public boolean equals(Object obj) {
      if(this == obj)
        return true;
      if(!(obj instanceof DriveItemData))
        return false;
      DriveItemData that = (DriveItemData)obj;
      return that.getId().equals(getId()) && that.getVersion() == getVersion();
    }

    @Override public int hashCode()
    {
      return Objects.hash( mNodeId, mRevision );
    }

  @Override public String toString()
  {
    return getDriveFileName().toString();
  }
}
