/*
 * Keeps license notifications so that, within one subgroup, severities are reconciled as new ones
 * arrive. add finds the first entry sharing the new notification's subgroup and appends, discards
 * or replaces by comparing severities, with removeAll pruning that subgroup afterwards. The list
 * can be iterated, compared ignoring order, searched by exact class, and flattened into one
 * template map for a localized message.
 */
package com.jalretia.lib.license.licenses;

import com.jalretia.lib.license.LicenseAnomalyLevel;
import com.jalretia.lib.license.notifications.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LicenseNotificationList implements Iterable<Notification>
{
  private final List<Notification> mNotificationlist = new ArrayList<Notification>();

  public void add(Notification notificationToAdd)
  {
    // Must not be null, since equals is called on it for every existing entry.
    String currentSubGroup = notificationToAdd.getSubGroup();

    for (Notification notification : mNotificationlist)
    {
      String subGroup = notification.getSubGroup();
      if (currentSubGroup.equals(subGroup))
      {
        // Only the first entry of the matching subgroup is compared: if it is worse than the new
        // one, the new one is appended and removeAll drops subgroup entries worse than that first
        // entry's level; at equal level the new one is simply appended; otherwise the new one is
        // discarded.
        if (notification.getSeverityLevel().isWorseThan(notificationToAdd.getSeverityLevel()))
        {
          mNotificationlist.add(notificationToAdd);
          removeAll(notification.getSeverityLevel(), notification.getSubGroup());
        }
        else if (notificationToAdd.getSeverityLevel().isSame(notification.getSeverityLevel()))
        {
          mNotificationlist.add(notificationToAdd);
        }
        // Returning here is required: the list was changed inside the for-each loop, and
        // continuing that iteration would throw ConcurrentModificationException.
        return;
      }
    }

    mNotificationlist.add(notificationToAdd);
  }

  private void removeAll(LicenseAnomalyLevel level, String subGroup)
  {
    Iterator<Notification> iterator = mNotificationlist.iterator();
    while (iterator.hasNext())
    {
      Notification notification = iterator.next();
      if (!subGroup.equals(notification.getSubGroup())) continue;
      if (notification.getSeverityLevel().isWorseThan(level))
      {
        iterator.remove();
      }
    }
  }

  public void addAll(LicenseNotificationList list)
  {
    for (Notification notification : list)
    {
      add(notification);
    }
  }

  @Override
  public boolean equals(Object object)
  {
    if (!(object instanceof LicenseNotificationList))
    {
      return false;
    }

    LicenseNotificationList other = (LicenseNotificationList) object;

    if (mNotificationlist.size() != other.mNotificationlist.size())
    {
      return false;
    }


    // Order is ignored and duplicates are not counted, so lists of equal size whose members all
    // appear in the other compare equal, e.g. [a, a, b] and [a, b, b].
    for (Notification notification : mNotificationlist)
    {
      if (!other.mNotificationlist.contains(notification))
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public Iterator<Notification> iterator()
  {
    return mNotificationlist.iterator();
  }

  public boolean isEmpty()
  {
    return mNotificationlist.isEmpty();
  }

  public int size()
  {
    return mNotificationlist.size();
  }

  public Notification get(int i)
  {
    return mNotificationlist.get(i);
  }

  @Override
  public String toString()
  {
    return mNotificationlist.toString();
  }

  public boolean containsNotification(Class<? extends Notification> notification)
  {
    for (Notification mNotification : mNotificationlist)
    {
      // Exact class match; instances of subclasses of the requested type do not count.
      if (mNotification.getClass().equals(notification))
      {
        return true;
      }
    }
    return false;
  }

  public Map<String, Object> createTemplateMap()
  {
    Map<String, Object> templateMap = new HashMap<String, Object>();

    for (Notification notification : mNotificationlist)
    {
      notification.populateTemplateMapForLocalizedMessage(templateMap);
    }

    return templateMap;
  }
}
