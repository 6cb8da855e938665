/*
 * Implements container-based object storage over an OpenIO SDS cluster for one account and
 * namespace. Most calls go through the SDS client built from the proxy settings, and objects are
 * addressed with OioUrl from the account, container and object name. Bulk deletes and container
 * listing send raw HTTP requests instead, the first to the proxy and the second to a separate
 * account port. Listings are lazy iterators that fetch pages of LIST_SIZE entries as hasNext is
 * called. Uploads run as activities on the ActivityManager, and file writers and readers are built
 * around this client.
 */
package com.tordara.jalretia.lib.vfs.openio;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.Utils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.lib.filters.Filter;
import com.tordara.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.tordara.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageStreamReader;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageStreamWriter;

import io.openio.sds.Client;
import io.openio.sds.ClientBuilder;
import io.openio.sds.Settings;
import io.openio.sds.common.SocketProviders;
import io.openio.sds.exceptions.ContainerExistException;
import io.openio.sds.exceptions.ContainerNotFoundException;
import io.openio.sds.exceptions.ObjectNotFoundException;
import io.openio.sds.exceptions.OioSystemException;
import io.openio.sds.http.OioHttp;
import io.openio.sds.http.OioHttpSettings;
import io.openio.sds.models.ListOptions;
import io.openio.sds.models.ObjectInfo;
import io.openio.sds.models.ObjectList;
import io.openio.sds.models.OioUrl;
import io.openio.sds.pool.PoolingSettings;
import io.openio.sds.proxy.ProxyClient;
import io.openio.sds.proxy.ProxySettings;
import io.openio.sds.storage.rawx.RawxClient;
import io.openio.sds.storage.rawx.RawxSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class OpenIOClient implements ContainerBasedObjectStorageClient {
   /**
    * Page size requested from the container listing, so each listing call returns at most this
    * many entries.
    */
   private static final int                       LIST_SIZE = 100;
   /**
    * Number of names sent per delete_many POST, also reported by getBulkDeleteSize.
    */
   public static final  int                       MAX_DELETE_OBJECTS_COUNT = 100;

   private final        ActivityManager           mActivityManager;
   private final        Client                    mClient;

   private final RawxClient mRawClient;
   private final ProxyClient mProxyClient;
   private final OioHttp mOIoHttp;
   private final Settings mSettings;
   private final String mAccount;
   private final String mNamespace;
   private final String mUrl;
   /**
    * Port of the account service, used only by listContainers; the proxy port lives only inside
    * mSettings.
    */
   private final int mAccountPort;

   @Inject
   public OpenIOClient(
      ActivityManager activityManager,
      @Assisted String account,
      @Assisted String namespace,
      @Assisted String url,
      @Assisted int port,
      @Assisted int accountPort,
      @Assisted Optional<String> ecd) {

      mActivityManager = activityManager;
      mAccount = account;
      mNamespace = namespace;
      mUrl = url;
      mAccountPort = accountPort;
      mSettings = new Settings();
      mSettings.proxy().ns(namespace).url(url + ":" + port);
      // An ecd value is set only when the caller supplies one.
      if (ecd.hasValue()) {
         mSettings.proxy().ecd(ecd.getValue());
      }
      mClient = ClientBuilder.newClient(mSettings);

      final OioHttpSettings oIoHttpSettings = new OioHttpSettings();
      final PoolingSettings poolSettings = new PoolingSettings();

      // A second HTTP stack with pooled sockets to url and port backs the raw and proxy clients
      // below, separate from mClient.
      mOIoHttp = OioHttp.http(oIoHttpSettings, SocketProviders.pooledSocketProvider(poolSettings, oIoHttpSettings, new InetSocketAddress(url, port)));
      final RawxSettings rawSettings = new RawxSettings().http(oIoHttpSettings);
      mRawClient = RawxClient.client(mOIoHttp, rawSettings);

      mProxyClient = new ProxyClient(mOIoHttp, new ProxySettings().ns(namespace).url(url + ":" + port).http(oIoHttpSettings));
   }

   @Override
   public ActivityManager getActivityManager() {
      return mActivityManager;
   }

   @Override
   public void createContainer(@Nonnull String containerName) {
      // Creating a container that already exists is not an error, so repeated calls succeed.
      try {
         mClient.createContainer(OioUrl.url(mAccount, containerName));
      } catch (ContainerExistException ex) {}
   }

   @Override
   public void deleteContainer(@Nonnull String containerName) {
      // Deleting a container that is already gone is silently accepted.
      try {
         mClient.deleteContainer(OioUrl.url(mAccount, containerName));
      } catch (ContainerNotFoundException ex) {}
   }

   @Override
   public void deleteObject(String containerName, String objectName) throws VfsError {
      try {
         // Missing objects or containers count as already deleted, and so does a system error
         // whose message is exactly "(431) No service located". Any other system error becomes a
         // VfsError.
         mClient.deleteObject(OioUrl.url(mAccount, containerName, objectName));
      } catch (ObjectNotFoundException | ContainerNotFoundException ex) {
      } catch (OioSystemException ex) {
         if ("(431) No service located".equals(ex.getMessage())) {
            return;
         }
         throw new VfsError(ex);
      }
   }

   /**
    * Sends at most MAX_DELETE_OBJECTS_COUNT names per POST, then recurses on the rest of the
    * iterator. Failures from all batches are merged into one DeleteObjectsFailures. For example,
    * 250 names give three requests. An IOException reports the current batch and all names not
    * yet sent as failed.
    */
   @Override
   public void deleteObjects(String containerName, Iterator<String> objectNames) throws DeleteObjectsFailures {
      // An empty iterator sends no request and throws nothing.
      if(!objectNames.hasNext()) {return;}

      IContainerList<IContainer> failed = new ContainerList<IContainer>();
      final IContainerList<IContainer> entries = new ContainerList<IContainer>();

      try {
         // A new HTTP client is created for each batch and closed in the finally below.
         final CloseableHttpClient httpClient = HttpClients.createDefault();
         // Targets the proxy's delete_many endpoint. For example, account "acc" and container "c"
         // give ".../v3.0/<namespace>/content/delete_many?acct=acc&ref=c".
         final HttpPost post = new HttpPost(mSettings.proxy().url() + "/v3.0/" + mSettings.proxy().ns() + "/content/delete_many?acct=" + mAccount + "&ref=" + containerName);
         final IContainerList<IContainer> contents = new ContainerList<IContainer>();

         // Compute path  names in order to report failed object deletions to caller
         for (int count = 0; objectNames.hasNext() && count < MAX_DELETE_OBJECTS_COUNT; count++) {
            // Takes up to MAX_DELETE_OBJECTS_COUNT names from the shared iterator, so what is left
            // over belongs to the next batch.
            final String path = objectNames.next();
            // build the entry for the aggregated failed object
            entries.add(
               new Container()
                  .put("path", IContainer.Value.from("/" + containerName + '/' + path))
                  .put("isDirectory", IContainer.Value.from(false))
            );
            // build the delete object request related to the object
            final IContainer object = new Container();
            // The request carries the bare object name, unlike the "/container/name" path kept in
            // entries for reporting.
            object.put("name", IContainer.Value.from(path));

            contents.add(object);
         }

         // builds up the request body as specified in the API
         final IContainer params = new Container();
         params.put("contents", IContainer.Value.from(contents));

         // The body has the form {"contents":[{"name":"a"},{"name":"b"}]}.
         post.setEntity(new StringEntity(params.toJsonString(), "UTF-8"));

         CloseableHttpResponse response = null;
         try {
            response = httpClient.execute(post);
            // Only this batch's failures are added; names the response does not flag count as
            // deleted.
            failed.addAll(parseBulkDeleteResponse(containerName, entries, response));
         } finally {
            // Both are closed even when execute or parsing throws; if execute failed, closeQuietly
            // receives a null response.
            Utils.closeQuietly(response);
            Utils.closeQuietly(httpClient);
         }

         // The remaining names are handled by a nested call, one level per batch, so 1000 names
         // run ten calls deep. Its failures are merged here instead of escaping.
         if(objectNames.hasNext()) {
            try {
               deleteObjects(containerName, objectNames);
            } catch (DeleteObjectsFailures e) {
               failed.addAll(e.getFailures());
            }
         }

         // Each level that has failures throws, and the level above merges them, so the outermost
         // throw holds failures from every batch.
         if(failed.iterator().hasNext()) {
            throw new DeleteObjectsFailures().addAll(failed);
         }
      } catch (IOException e) {
         ZELog.core.warn(Utils.exceptionToString(e));
         final String message = e.getMessage();
         // Entries had no message until now, and each one gets the exception text.
         entries.forEach(entry -> entry.put("message", IContainer.Value.from(message)));
         failed.addAll(entries);
         // Every name not yet sent is drained and reported as failed with the same message, so
         // nothing is left for a later batch.
         while (objectNames.hasNext()) {
            failed.add(
               new Container()
                  .put("path", IContainer.Value.from("/" + containerName + '/' + objectNames.next()))
                  .put("isDirectory", IContainer.Value.from(false))
                  .put("message", IContainer.Value.from(message))
            );
         }
         throw new DeleteObjectsFailures().addAll(failed);
      } catch (ContainerNotFoundException e) {
         // this can happen, but does not change the behavior at all
         // we already deleted this folder
      }
   }

   /**
    * A non-200 status marks every entry of the batch failed, using the reason phrase. An
    * unreadable body marks every entry failed, using the exception message. Otherwise only items
    * that come back neither "ok" nor status 420, and that carry both a name and a message, are
    * reported. Their path is "/", then the container name, "/" and the returned name.
    */
   private IContainerList<IContainer> parseBulkDeleteResponse(final String containerName, final IContainerList<IContainer> entries, CloseableHttpResponse response) {
      IContainerList<IContainer> failedEntries;
      // Any status other than 200, including other 2xx codes, fails the whole batch.
      if (response.getStatusLine().getStatusCode() != 200) {

         // just report all as failed with the same response reason
         failedEntries = new ContainerList<IContainer>(entries);
         failedEntries.forEach(entry -> entry.put("message", IContainer.Value.from(response.getStatusLine().getReasonPhrase())));
      } else {
         failedEntries = new ContainerList<IContainer>();
         final Map<String, Object> responseMap;
         try {
            // The whole body is read and parsed here; any failure, such as malformed JSON, lands
            // in the catch below.
            responseMap = JSONObject.fromString(IOUtils.toString(response.getEntity().getContent()));
         } catch (Exception e) {
            // we assume all object deletions have failed
            failedEntries = new ContainerList<IContainer>(entries);
            failedEntries.forEach(entry -> entry.put("message", IContainer.Value.from(e.getMessage())));
            ZELog.powerstore.warn(Utils.exceptionToString(e));
            return failedEntries;
         }
         // parse & check response
         if (responseMap.containsKey("contents")) {

            // Elements are treated as maps, and failures are matched back by the returned name,
            // not by position in the request.
            final List<Map<String, Object>> responseContents = (List<Map<String, Object>>)responseMap.get("contents");

            // An item fails only when its message is not "ok" and its status, made into text by
            // String.valueOf, is not "420". So both 420 and "420" are skipped, while
            // {"name":"x","message":"gone","status":404} in container "c" yields path "/c/x" with
            // message "gone".
            for (Map<String, Object> responseContent : responseContents) {
               // discarding success items and items with status 420
               if (!"ok".equals(responseContent.get("message")) && !"420".equals(String.valueOf(responseContent.get("status")))) {


                  // A failed item without a name or a message is dropped and goes unreported.
                  if (responseContent.containsKey("name") && responseContent.containsKey("message")) {
                     failedEntries.add(
                        new Container()
                           .put("path", IContainer.Value.from("/" + containerName + "/" + responseContent.get("name")))
                           .put("isDirectory", IContainer.Value.from(false))
                           .put("message", IContainer.Value.from((String)responseContent.get("message")))
                     );
                  }
               }
            }
         }
      }
      // With no "contents" key the result is empty, so the batch counts as fully deleted.
      return failedEntries;
   }

   @Override
   public boolean containerExists(@Nonnull String containerName) {
      try {
         // Only ContainerNotFoundException means the container is absent; other errors propagate.
         mClient.getContainerInfo(OioUrl.url(mAccount, containerName));
      } catch (ContainerNotFoundException ex) {
         return false;
      }
      return true;
   }

   @Override
   public boolean exists(String containerName, String objectName) throws VfsError {
      try {
         // An object that carries the deleted flag counts as absent.
         return !mClient.getObjectInfo(OioUrl.url(mAccount, containerName, objectName)).deleted();
      } catch (ObjectNotFoundException ex) {
         return false;
      } catch (ContainerNotFoundException ex) {
         return false;
      } catch (OioSystemException ex) {
         // A system error whose message starts with "(431)" also counts as absent. This is a
         // prefix check, whereas deleteObject compares the full message.
         if(ex.getMessage().startsWith("(431)")) {
            return false;
         }
         throw new VfsError(ex);
      }
   }

   @Override
   public long size(String containerName, String objectName) {
      // A missing object or container makes the SDS client throw, and nothing is caught here.
      ObjectInfo objectInfo = mClient.getObjectInfo(OioUrl.url(mAccount, containerName, objectName));
      return objectInfo.size();
   }

   @Override
   public long lastModified(String containerName, String objectName) {
      ObjectInfo objectInfo = mClient.getObjectInfo(OioUrl.url(mAccount, containerName, objectName));
      // Reports the object's version value as its modification time.
      return objectInfo.version();
   }

   @Override
   public Future<Void, VfsError> upload(final String containerName, final String objectName, final long size, final InputStream inputStream) {
      final Promise<Void, VfsError> promise = new VfsPromise<Void>();
      // The upload runs later as an activity, so the returned promise completes from that task and
      // not on return.
      mActivityManager.addActivity(new Runnable() {
         @Override
         public void run() {
            try {
               mClient.putObject(OioUrl.url(mAccount, containerName, objectName), size, inputStream);
               promise.setSuccess(null);
            } catch (Exception e) {
               promise.setFailure(new VfsError(e));
            } finally {
               try {
                  // The stream is closed after every attempt, on success or failure, so the caller
                  // must not reuse it.
                  inputStream.close();
               } catch (IOException e) {
                  ZELog.core.warn(Utils.exceptionToString(e));
               }
            }
         }
      });
      return promise;
   }

   @Override
   public Iterator<String> list(String containerName) throws VfsError {
      return list(containerName, null);
   }

   @Override
   public Iterator<String> list(String containerName, String prefix) throws VfsError {
      final ListOptions listOptions = new ListOptions();
      // With "/" as the delimiter, names that share a path segment below the prefix come back once
      // as a prefix, like a directory, instead of one name each.
      listOptions.delimiter("/");
      // A null or empty prefix lists from the container root.
      if(prefix != null && !prefix.isEmpty()) {
         listOptions.prefix(prefix);
      }
      return list(containerName, listOptions, LIST_SIZE);
   }

   @Override
   public Iterator<String> listIncludeAll(String containerName) throws VfsError {
      return listIncludeAll(containerName, null);
   }

   @Override
   public Iterator<String> listIncludeAll(String containerName, String prefix) throws VfsError {
      // No delimiter is set, so every object name under the prefix is returned flat, with no
      // prefix entries.
      final ListOptions listOptions = new ListOptions();
      if(prefix != null && !prefix.isEmpty()) {
         listOptions.prefix(prefix);
      }
      return list(containerName, listOptions, LIST_SIZE);
   }

   private Iterator<String> list(final String containerName, final ListOptions listOptions, final int size) throws VfsError {
      // The limit is written into the caller's ListOptions, which the iterator keeps changing with
      // markers on later pages.
      listOptions.limit(size);
      try {
         // Pages are fetched only inside hasNext, so hasNext must come before next. Calling next
         // first on a fresh iterator hits the empty iterators and throws NoSuchElementException.
         return new Iterator<String>() {
            // The last page fetched; it is null before the first fetch, which is how hasNext tells
            // a fresh iterator from a finished one.
            ObjectList mObjectList = null;
            Iterator<String> mPrefixes = Collections.<String>emptyIterator();
            Iterator<String> mObjects = Collections.<String>emptyIterator();
            // The name after which the next page starts: the larger of the page's last object name
            // and its last prefix.
            String mMarker = null;

            @Override
            public boolean hasNext() {
               // The loop fetches again when a page leaves nothing to return, for example when its
               // only object was filtered out, instead of ending early.
               while(true) {
                  //If we still have elements to return: we have them.
                  if(mPrefixes.hasNext() || mObjects.hasNext()){
                     return true;
                  }

                  // If there are no more elements to return we pull them again.
                  // But if the previous pull was the last page we exit
                  if(mObjectList != null && !mObjectList.truncated()) {
                     // A page that was not truncated was the last one.
                     return false;
                  }

                  // We add the Marker: in case of second occurrence start from there
                  // if this is the first call we start from the beginning
                  if(mMarker != null) {
                     // Continues after the last object name or prefix of the previous page.
                     listOptions.marker(mMarker);
                  }

                  // Errors other than ContainerNotFoundException escape hasNext unwrapped, because
                  // they are raised outside the try that builds this iterator.
                  try {
                     // list the next page of the container
                     mObjectList = mClient.listContainer(OioUrl.url(mAccount, containerName), listOptions);
                  } catch (ContainerNotFoundException ex) {
                     // A missing container ends the listing instead of failing, even on a later
                     // page.
                     return false;
                  }
                  if(mObjectList.prefixes().size() > 0) {
                     // The prefixes of this page replace the used-up previous iterator.
                     final Iterator<String> iterator = (Iterator<String>)mObjectList.prefixes().iterator();
                     mPrefixes = new Iterator<String>() {
                        @Override
                        public boolean hasNext() {
                           return iterator.hasNext();
                        }

                        @Override
                        public String next() {
                           return iterator.next();
                        }

                        @Override
                        public void remove() {
                           throw new UnsupportedOperationException();
                        }
                     };
                  }
                  if(mObjectList.objects().size() > 0) {
                     final Iterator<ObjectList.ObjectView> iterator = (Iterator<ObjectList.ObjectView>)mObjectList.objects().iterator();
                     mObjects = new FilteredIterator<String>(
                        new Filter<String>() {
                           @Override
                           public boolean filterOut(String itemInfo) {
                              // Matches an object whose name equals the listing prefix itself,
                              // such as a placeholder "dir/" when listing under "dir/".
                              return itemInfo.equals(listOptions.prefix());
                           }

                           @Override
                           public void setChildFilter(Filter<String> filter) {
                              throw new UnsupportedOperationException();
                           }
                        },
                        new Iterator<String>() {
                           @Override
                           public boolean hasNext() {
                              return iterator.hasNext();
                           }

                           @Override
                           public String next() {
                              return iterator.next().name();
                           }

                           @Override
                           public void remove() {
                              throw new UnsupportedOperationException();
                           }
                        }
                     );
                     // update the marker
                     mMarker = mObjectList.objects().get(mObjectList.objects().size() - 1).name();
                  } else {
                     // A page without objects clears the marker, so only the prefix check below
                     // can set it.
                     mMarker = null;
                  }
                  if(mObjectList.prefixes().size() > 0) {
                     final String lastPrefix = (String)mObjectList.prefixes().get(mObjectList.prefixes().size() - 1);
                     // Strings compare lexicographically, so a page ending with object "b.txt" and
                     // prefix "c/" continues after "c/".
                     if(mMarker == null || lastPrefix.compareTo(mMarker) > 0) {
                        mMarker = lastPrefix;
                     }
                  }
               }
            }

            @Override
            public String next() {
               // Within a page, all prefixes come first and then the object names.
               if(mPrefixes.hasNext()) {
                  return mPrefixes.next();
               }
               return mObjects.next();
            }

            @Override
            public void remove() {
               throw new UnsupportedOperationException();
            }
         };
      } catch (Exception ex) {
         // Only failures while setting up the iterator reach here; page fetches happen later, in
         // hasNext.
         throw new VfsError(ex);
      }
   }

   @Override
   public InputStream download(String containerName, String objectName) {
      // The object's metadata is looked up first because the download call takes an ObjectInfo.
      // The returned stream is left open for the caller.
      final ObjectInfo objectInfo = mClient.getObjectInfo(OioUrl.url(mAccount, containerName, objectName));

      return mClient.downloadObject(objectInfo);
   }

   @Override
   public Iterator<String> listContainers() throws VfsError {
      InputStream is = null;
      try {
         is = Request.Get(URI.create(mUrl + ':' + mAccountPort + "/v1.0/account/containers?id=" + mAccount))
            .execute()
            .returnContent()
            .asStream();
         // The whole body is read into a string before the finally closes the stream, so the
         // returned iterator works on parsed data only.
         final Map<String, Object> response = JSONObject.fromString(IOUtils.toString(is));
         // "listing" holds one array per container, with the name as its first element; for
         // example [["photos", ...], ["logs", ...]] yields "photos" and then "logs".
         final Iterator<ArrayList> list = ((ArrayList<ArrayList>)response.get("listing")).iterator();
         return new Iterator<String>() {
            @Override
            public boolean hasNext() {
               return list.hasNext();
            }

            @Override
            public String next() {
               final ArrayList data = list.next();
               return((String)data.get(0));
            }

            @Override
            public void remove() {
               throw new UnsupportedOperationException();
            }
         };
      } catch (Exception e) {
         // Network errors, HTTP error statuses, parse errors and a missing "listing" key all
         // become a VfsError.
         throw new VfsError(e);
      } finally {
         IOUtils.closeQuietly(is);
      }
   }

   @Override
   public FileStreamWriter buildFileWriter(String containerName, String objectName) {
      // Each call builds a fresh writer bound to one container and object name, with this client
      // doing the storage calls.
      return new ContainerBasedObjectStorageStreamWriter(mActivityManager, this, containerName, objectName);
   }

   @Override
   public FileStreamReader buildFileReader(String containerName, String objectName) {
      return new ContainerBasedObjectStorageStreamReader(mActivityManager, this, containerName, objectName);
   }

   /**
    * Callers can size their batches to match what deleteObjects sends in each request.
    */
   @Override public int getBulkDeleteSize() { return MAX_DELETE_OBJECTS_COUNT; }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      OpenIOClient that = (OpenIOClient) o;
      // Equality rests on account, namespace and url only, so clients that differ just in port,
      // account port or ecd compare equal. hashCode uses the same three fields.
      return Objects.equals(mAccount, that.mAccount) &&
         Objects.equals(mNamespace, that.mNamespace) &&
         Objects.equals(mUrl, that.mUrl);
   }

   @Override
   public int hashCode() {
      return Objects.hash(mAccount, mNamespace, mUrl);
   }

   @Override
   public boolean supportCopy() {
      // No server-side copy is offered, and copy below throws if it is called anyway.
      return false;
   }

   @Override
   public long copy(String srcContainerName, String srcObjectName, String dstContainerName, String dstObjectName) {
      throw new UnsupportedOperationException();
   }
}
