// Stand-in for the OpenIO SDS Java client, which no public registry serves: only the members the
// project calls, talking HTTP to the OpenIO stand-in server (standin.storage.OpenIOServer).
package io.openio.sds.exceptions;

public class OioSystemException extends OioException {
  public OioSystemException(String message) {
    super(message);
  }
}
