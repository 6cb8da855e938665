/*
 * Exception that gathers failed object deletions as containers with "path", "isDirectory" and
 * "message" keys, so one throw can carry failures from many batches.
 */
package com.tordara.jalretia.lib.vfs.openio;

import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

public class DeleteObjectsFailures extends Exception {
   private final IContainerList<IContainer> mFailures = new ContainerList<IContainer>();

   /**
    * Records one failure with isDirectory always false, and returns this so calls can be chained.
    */
   public DeleteObjectsFailures add(String path, String message) {
      mFailures.add(
         new Container()
            .put("path", IContainer.Value.from(path))
            .put("isDirectory", IContainer.Value.from(false))
            .put("message", IContainer.Value.from(message))
      );
      return this;
   }

   /**
    * Returns the field itself, so changes to the list show in this exception.
    */
   public IContainerList<IContainer> getFailures() { return mFailures; }

   public DeleteObjectsFailures addAll(IContainerList<IContainer> failures){
      mFailures.addAll(failures);
      return this;
   }
}
