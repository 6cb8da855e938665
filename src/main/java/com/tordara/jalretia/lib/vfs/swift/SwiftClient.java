/*
 * Adapts a Swift object store, reached through the JOSS account API, to the container-based object
 * storage client contract used by the virtual file system. The constructor builds a single account
 * from the connection settings, and every operation after that goes through it: look up the
 * container, then the object, and wrap library failures in VfsError. Depending on the call, a
 * missing container or object is either a no-op or a FileDoesNotExist. Bulk deletion bypasses the
 * account's object API and posts newline-separated batches to the bulk-delete endpoint with the
 * account's token, recursing until the name iterator is drained and merging every batch's failures
 * into one DeleteObjectsFailures. Uploads run on the activity manager and report through a
 * promise, while listings return lazily paged iterators.
 */
package com.tordara.jalretia.lib.vfs.swift;

import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.PagedIterator;
import com.tordara.jalretia.lib.Utils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.lib.filters.Filter;
import com.tordara.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageStreamReader;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageStreamWriter;
import com.tordara.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.javaswift.joss.client.core.ContainerDirectoryPaginationMap;
import org.javaswift.joss.client.core.ContainerPaginationMap;
import org.javaswift.joss.client.factory.AccountConfig;
import org.javaswift.joss.client.factory.AccountFactory;
import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.client.factory.AuthenticationMethodScope;
import org.javaswift.joss.exception.AlreadyExistsException;
import org.javaswift.joss.exception.NotFoundException;
import org.javaswift.joss.model.Account;
import org.javaswift.joss.model.Container;
import org.javaswift.joss.model.DirectoryOrObject;
import org.javaswift.joss.model.StoredObject;

public class SwiftClient implements ContainerBasedObjectStorageClient {
  /**
   * The account built once in the constructor; every method and the bulk-delete URL and token are
   * derived from it.
   */
  private final Account mClient;
  private final ActivityManager mActivityManager;
  /**
   * Together with the username and password, this is the only state that equals and hashCode
   * compare.
   */
  private final String mUrl;
  /**
   * Besides identifying the client, this is inserted as the path segment of the bulk-delete URL.
   */
  private final String mUsername;
  private final String mPassword;
  /**
   * Upper bound on names sent in one bulk-delete POST; getBulkDeleteSize reports the same value.
   */
  private final int mMaxDeleteObjectsCount;

  public SwiftClient(
    ActivityManager activityManager,
    String url,
    String username,
    String password,
    AuthenticationMethod authenticationMethod,
    Optional<AuthenticationMethodScope> scope,
    Optional<String> tenantId,
    Optional<String> tenantName,
    Optional<String> domain,
    Optional<String> proxyHost,
    Optional<Integer> proxyPort,
    Optional<String> proxyUsername,
    Optional<String> proxyPassword,
    Optional<String> publicHost,
    Optional<String> privateHost,
    Optional<String> region,
    int maxDeleteObjectsCount
  ) {
    mActivityManager = activityManager;
    mUrl = url;
    mUsername = username;
    mPassword = password;
    mMaxDeleteObjectsCount = maxDeleteObjectsCount;

    // Optional settings are copied only when present, so absent ones keep whatever the library's
    // AccountConfig defaults are.
    final AccountConfig config = new AccountConfig();
    config.setAuthUrl(url);
    config.setUsername(username);
    config.setPassword(password);
    config.setAuthenticationMethod(authenticationMethod);

    if (tenantName.hasValue()) {
      config.setTenantName(tenantName.getValue());
    }
    if (tenantId.hasValue()) {
      config.setTenantId(tenantId.getValue());
    }
    if (domain.hasValue()) {
      config.setDomain(domain.getValue());
    }
    if (scope.hasValue()) {
      config.setAuthenticationMethodScope(scope.getValue());
    }
    // Only a proxy host switches proxy use on; a port or credentials given without a host are
    // stored but leave the proxy disabled.
    if (proxyHost.hasValue()) {
      config.setUseProxy(true);
      config.setProxyHost(proxyHost.getValue());
    }
    if (proxyPort.hasValue()) {
      config.setProxyPort(proxyPort.getValue());
    }
    if (proxyUsername.hasValue()) {
      config.setProxyUsername(proxyUsername.getValue());
    }
    if (proxyPassword.hasValue()) {
      config.setProxyPassword(proxyPassword.getValue());
    }
    if (publicHost.hasValue()) {
      config.setPublicHost(publicHost.getValue());
    }
    if (privateHost.hasValue()) {
      config.setPrivateHost(privateHost.getValue());
    }
    if (region.hasValue()) {
      config.setPreferredRegion(region.getValue());
    }

    // The account is created before the constructor returns, so any failure in the library's
    // account creation surfaces here rather than on the first operation.
    mClient = new AccountFactory(config).createAccount();
  }

  @Override
  public ActivityManager getActivityManager() {
    return mActivityManager;
  }

  @Override
  public void createContainer(@Nonnull final String containerName) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      // AlreadyExistsException below covers a container that appears between this check and
      // create, so a concurrent creation is not an error; any other failure becomes VfsError.
      if (!container.exists()) {
        container.create();
      }
    } catch (AlreadyExistsException e) {
      //ignore
    } catch (final Exception e) {
      throw new VfsError(e);
    }
  }

  @Override
  public void deleteContainer(@Nonnull final String containerName) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      // NotFoundException is swallowed, which makes deleting a missing container a no-op.
      container.delete();
    } catch (NotFoundException e) {
      //ignore
    } catch (final Exception e) {
      throw new VfsError(e);
    }
  }

  @Override
  public void deleteObject(final String containerName, final String object)
    throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      // Existence is checked for both the container and the object, so deleting something that is
      // absent does nothing, and a NotFoundException raced in between is ignored too.
      if (container.exists()) {
        final StoredObject storedObject = container.getObject(object);
        if (storedObject.exists()) {
          storedObject.delete();
        }
      }
    } catch (NotFoundException e) {
      //ignore
    } catch (final Exception e) {
      throw new VfsError(e);
    }
  }


  @Override
  public void deleteObjects(final String containerName, final Iterator<String> objects)
    throws DeleteObjectsFailures {
    // An empty iterator sends no request; the recursive call below is only made when names remain,
    // so this guard matters for the first call.
    if (!objects.hasNext()) {
      return;
    }

    // failed collects per-object failures from this batch and from every later batch, while
    // entries records this batch's requested names so that a whole-request failure can report each
    // of them.
    IContainerList<IContainer> failed = new ContainerList<>();
    IContainerList<IContainer> entries = new ContainerList<>();

    try {
      final CloseableHttpClient httpClient = HttpClients.createDefault();
      // The endpoint is the account's private URL, then the username as a path segment, then the
      // bulk-delete query.
      final HttpPost post = new HttpPost(mClient.getPrivateURL() + "/" + mUsername + "?bulk-delete");

      final StringBuilder params = new StringBuilder();
      // Takes at most mMaxDeleteObjectsCount names per call; with a limit of 1000 and 2500 names,
      // this call sends 1000, the first recursion sends 1000, and the second sends the last 500.
      for (int count = 0; objects.hasNext() && count < mMaxDeleteObjectsCount; ++count) {
        final String path = objects.next();
        entries.add(
          new com.tordara.jalretia.lib.container.Container()
            .put("path", IContainer.Value.from(containerName + "/" + path))
            .put("isDirectory", IContainer.Value.from(false))
        );
        // Container and path are encoded separately so the slash joining them stays literal, while
        // any slash inside path becomes %2F; one name per line forms the plain-text body.
        params.append(encodeBulkDeletePath(containerName)).append("/")
          .append(encodeBulkDeletePath(path)).append("\n");
      }

      final StringEntity entity = new StringEntity(params.toString());
      entity.setContentType("text/plain");
      post.setEntity(entity);
      // The token from the account's current access authorizes this raw HTTP request, since it
      // does not go through the JOSS client.
      post.setHeader("X-Auth-Token", mClient.getAccess().getToken());
      // Asking for JSON lets parseBulkDeleteResponse read the per-object Errors list from the
      // body.
      post.setHeader("Accept", "application/json");

      CloseableHttpResponse response = null;
      try {
        response = httpClient.execute(post);
        failed.addAll(parseBulkDeleteResponse(containerName, entries, response));
      } finally {
        // Both the response and the per-call HTTP client are closed even when execute throws;
        // response is still null in that case.
        Utils.closeQuietly(response);
        Utils.closeQuietly(httpClient);
      }

      // Remaining names go through a recursive call, and its DeleteObjectsFailures are merged
      // rather than rethrown, so one batch's failures never stop the later batches from being
      // sent.
      if (objects.hasNext()) {
        try {
          deleteObjects(containerName, objects);
        } catch (final DeleteObjectsFailures failures) {
          failed.addAll(failures.getFailures());
        }
      }

      // Thrown only after all batches have run, and only if at least one entry failed.
      if (failed.iterator().hasNext()) {
        throw new DeleteObjectsFailures().addAll(failed);
      }
    } catch (final IOException e) {
      ZELog.core.warn(Utils.exceptionToString(e));
      while (objects.hasNext()) {
        entries.add(
          new com.tordara.jalretia.lib.container.Container()
            .put("path", IContainer.Value.from(containerName + "/" + objects.next()))
            .put("isDirectory", IContainer.Value.from(false))
        );
      }
      entries.forEach(entry -> entry.put("message", IContainer.Value.from(e.getMessage())));
      throw new DeleteObjectsFailures().addAll(entries);
    }
  }

  /**
   * URLEncoder does form encoding, which turns spaces into "+", so those are rewritten as "%20":
   * "my file" becomes "my+file" and then "my%20file". A literal "+" has already been encoded as
   * "%2B", so this replacement does not affect it.
   */
  private static String encodeBulkDeletePath(final String value) throws IOException {
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
  }

  /**
   * Returns only the failed entries for one batch, each carrying a message: all of entries when
   * the status is not 200 or the body cannot be parsed, otherwise one entry per element of the
   * response's Errors array.
   */
  private IContainerList<IContainer> parseBulkDeleteResponse(
    String container, IContainerList<IContainer> entries, CloseableHttpResponse response
  ) {
    IContainerList<IContainer> failedEntries;
    if (response.getStatusLine().getStatusCode() != 200) {
      // the whole bulk delete request has failed:
      // consider all requested delete operations as failed and report the reason phrase
      failedEntries = new ContainerList<>(entries);
      failedEntries.forEach(
        entry -> entry.put("message", IContainer.Value.from(response.getStatusLine().getReasonPhrase()))
      );
    }
    else {
      // check whether some of the objects failed deletion
      failedEntries = new ContainerList<>();
      Map<String, Object> responseMap;
      try {
        // Any exception while reading or parsing the body, not only IOException, falls into the
        // all-failed branch below.
        responseMap = JSONObject.fromString(IOUtils.toString(response.getEntity().getContent()));
      } catch (final Exception e) {
        // just in case, consider all objects failed
        failedEntries = new ContainerList<>(entries);
        failedEntries.forEach(
          entry -> entry.put("message", IContainer.Value.from(e.getMessage()))
        );
        ZELog.powerstore.warn(Utils.exceptionToString(e));
        return failedEntries;
      }

      // A 200 response without an Errors key means every object in the batch is treated as
      // deleted.
      if (responseMap.containsKey("Errors")) {
        JSONArray responseContents = (JSONArray) responseMap.get("Errors");
        for (final Object responseContent : responseContents) {
          // Each error is a two-element array. Element 0 names the failed object as it was
          // requested, "container/path", so it already holds the container; element 1 is the
          // message.
          failedEntries.add(
            new com.tordara.jalretia.lib.container.Container()
              .put("path", IContainer.Value.from((String) ((JSONArray) responseContent).get(0)))
              .put("isDirectory", IContainer.Value.from(false))
              .put("message", IContainer.Value.from((String) ((JSONArray) responseContent).get(1)))
          );
        }
      }
    }
    return failedEntries;
  }

  /**
   * Only reports existence; every failure, including authentication, surfaces as VfsError.
   */
  @Override
  public boolean containerExists(@Nonnull final String containerName) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      return container.exists();
    } catch (final Exception e) {
      throw new VfsError(e);
    }
  }

  @Override
  public long size(String containerName, String object) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      // Only a missing container leads to FileDoesNotExist; the object itself is not checked
      // first, so a missing object gives whatever getContentLength yields, wrapped in VfsError if
      // it throws.
      if (container.exists()) {
        final StoredObject storedObject = container.getObject(object);
        return storedObject.getContentLength();
      }
    } catch (final Exception e) {
      throw new VfsError(e);
    }

    // Thrown outside the try so the catch-all above cannot re-wrap it in another VfsError.
    throw new FileDoesNotExist(new AbsolutePath("/" + containerName + "/" + object));
  }

  @Override
  public long lastModified(String containerName, String object) throws VfsError {
    try {
      Container container = mClient.getContainer(containerName);
      if (container.exists()) {
        StoredObject storedObject = container.getObject(object);
        // Converted to milliseconds since the epoch through Date.getTime.
        return storedObject.getLastModifiedAsDate().getTime();
      }
    } catch (final Exception e) {
      throw new VfsError(e);
    }

    throw new FileDoesNotExist(
      new AbsolutePath("/" + containerName + "/" + object)
    );
  }

  @Override
  public boolean exists(String containerName, String object) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);

      // A missing container answers false without querying the object.
      if (!container.exists()) {
        return false;
      }

      StoredObject storedObject = container.getObject(object);
      return storedObject.exists();
    } catch (final Exception e) {
      throw new VfsError(e);
    }
  }

  @Override
  public Future<Void, VfsError> upload(
    final String containerName, final String object, final long size,
    final InputStream inputStream
  ) {
    // The promise is returned at once and completed later by the activity, so callers must wait on
    // it to learn the outcome.
    final Promise<Void, VfsError> promise = new VfsPromise<>();

    mActivityManager.addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          final Container container = mClient.getContainer(containerName);
          final StoredObject storedObject = container.getObject(object);
          // The container is not checked for existence before the upload.
          storedObject.uploadObject(inputStream);
          promise.setSuccess(null);
        } catch (final Exception e) {
          promise.setFailure(new VfsError(e));
        } finally {
          try {
            // The stream is closed whether the upload succeeded or failed, so the caller hands
            // over ownership and must not reuse it; a close failure is only logged and does not
            // change the promise's result.
            inputStream.close();
          } catch (IOException e) {
            ZELog.powerstore.warn(Utils.exceptionToString(e));
          }
        }
      }
    });

    return promise;
  }


  @Override
  public Iterator<String> list(final String containerName) throws VfsError {
    // A null prefix lists from the root of the container, and nothing is filtered out because no
    // name equals null.
    return list(containerName, null);
  }

  @Override
  public Iterator<String> list(final String containerName, final String prefix) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      if (container.exists()) {
        // The '/' delimiter makes this a one-level listing that groups deeper names into directory
        // entries, fetched in pages of up to 9999.
        final ContainerDirectoryPaginationMap paginationMap = new ContainerDirectoryPaginationMap(
          container, '/', prefix, 9999
        );

        return new PagedIterator<String, DirectoryOrObject>(
          new PagedIterator.NextIteratorBuilder<DirectoryOrObject>() {
            @Override
            public Iterator<DirectoryOrObject> queryNext(@Nullable DirectoryOrObject marker) {
              return new FilteredIterator<>(new Filter<DirectoryOrObject>() {
                @Override
                public boolean filterOut(DirectoryOrObject itemInfo) {
                  // Drops the entry whose name is exactly the prefix, such as an object named
                  // "dir/" when listing prefix "dir/", so the listed directory does not show up as
                  // its own child.
                  return itemInfo.getName().equals(prefix);
                }

                @Override
                public void setChildFilter(Filter<DirectoryOrObject> filter) {
                }
              },
                paginationMap.list(prefix, marker == null ? null : marker.getName(), 9999)
                  .iterator()
              );
            }
          },
          new PagedIterator.ItemConverter<String, DirectoryOrObject>() {
            @Override
            public String convert(DirectoryOrObject object) {
              return object.getName();
            }
          });
      }
    } catch (final Exception e) {
      throw new VfsError(e);
    }

    // A missing container gives an empty listing rather than an error.
    return Collections.emptyIterator();
  }

  @Override
  public Iterator<String> listIncludeAll(String container) throws VfsError {
    return listIncludeAll(container, null);
  }

  @Override
  public Iterator<String> listIncludeAll(final String containerName, final String prefix) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      if (container.exists()) {
        // Unlike list, there is no delimiter, so this returns every object under the prefix at any
        // depth, paged in the same way and with the same filtering of the prefix itself.
        final ContainerPaginationMap paginationMap = new ContainerPaginationMap(
          container, prefix, 9999
        );

        return new PagedIterator<String, StoredObject>(
          new PagedIterator.NextIteratorBuilder<StoredObject>() {
            @Override
            public Iterator<StoredObject> queryNext(@Nullable StoredObject marker) {
              return new FilteredIterator<>(new Filter<StoredObject>() {
                @Override
                public boolean filterOut(StoredObject itemInfo) {
                  return itemInfo.getName().equals(prefix);
                }

                @Override
                public void setChildFilter(Filter<StoredObject> filter) {
                }
              },
                paginationMap.list(prefix, marker == null ? null : marker.getName(), 9999)
                  .iterator()
              );
            }
          },
          new PagedIterator.ItemConverter<String, StoredObject>() {
            @Override
            public String convert(StoredObject object) {
              return object.getName();
            }
          });
      }
    } catch (final Exception e) {
      throw new VfsError(e);
    }

    return Collections.emptyIterator();
  }


  @Override
  public InputStream download(final String containerName, final String object) throws VfsError {
    try {
      final Container container = mClient.getContainer(containerName);
      if (container.exists()) {
        final StoredObject storedObject = container.getObject(object);
        if (storedObject.exists()) {
          // The returned stream belongs to the caller, who must close it; a missing container or
          // object leads to FileDoesNotExist below.
          return storedObject.downloadObjectAsInputStream();
        }
      }
    } catch (final Exception e) {
      throw new VfsError(e);
    }

    throw new FileDoesNotExist(new AbsolutePath("/" + containerName + "/" + object));
  }

  @Override
  public Iterator<String> listContainers() throws VfsError {
    try {
      final Iterator<Container> iterator = mClient.list().iterator();
      // Maps containers to their names one by one as the caller iterates; removal is not
      // supported.
      return new Iterator<String>() {
        @Override
        public boolean hasNext() {
          return iterator.hasNext();
        }

        @Override
        public String next() {
          return iterator.next().getName();
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    } catch (Exception e) {
      throw new VfsError(e);
    }
  }

  @Override
  public FileStreamWriter buildFileWriter(final String container, final String object) {
    // Writers and readers built here route their data back through this client's methods and run
    // on the same activity manager.
    return new ContainerBasedObjectStorageStreamWriter(mActivityManager, this,
      container, object
    );
  }

  @Override
  public FileStreamReader buildFileReader(final String container, final String object) {
    return new ContainerBasedObjectStorageStreamReader(mActivityManager, this,
      container, object
    );
  }

  @Override
  public int getBulkDeleteSize() {
    return mMaxDeleteObjectsCount;
  }

  /**
   * Returns a handle without checking that the container or object exists.
   */
  public StoredObject getObject(final String container, final String objectKey) {
    return mClient.getContainer(container).getObject(objectKey);
  }

  @Override
  public boolean supportCopy() {
    return true;
  }

  @Override
  public long copy(String srcContainer, String src, String dstContainer, String dst) {
    // No existence checks and no VfsError wrapping; library exceptions propagate unchanged.
    final StoredObject srcObject = mClient.getContainer(srcContainer).getObject(src);
    Container destinationContainer = mClient.getContainer(dstContainer);
    srcObject.copyObject(destinationContainer, destinationContainer.getObject(dst));
    // Reports the source's content length as the number of bytes copied, read after the copy call.
    return srcObject.getContentLength();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SwiftClient that = (SwiftClient) o;
    // Tenant, region, proxy, host and other settings are not compared, so two clients that differ
    // only in those are equal; hashCode uses the same three fields to stay consistent.
    return Objects.equals(mUrl, that.mUrl) &&
      Objects.equals(mUsername, that.mUsername) &&
      Objects.equals(mPassword, that.mPassword);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mUrl, mUsername, mPassword);
  }
}
