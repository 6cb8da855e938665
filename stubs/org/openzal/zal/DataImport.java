/*
 * Stand-in for the host mail server's ZAL layer: the host's DataImport, the import a data source
 * drives. For a GAL data source, importGal copies the accounts of the owner's domain into the
 * folder as contacts (email and fullName); an account whose address is already there is skipped,
 * unless the import is a full sync, which first empties the folder of its contacts.
 */
package org.openzal.zal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataImport
{
  private final DataSource mDataSource;

  DataImport(DataSource dataSource)
  {
    mDataSource = dataSource;
  }

  public boolean isGalImport()
  {
    return DataSourceType.gal.equals(mDataSource.getType().name());
  }

  public void importGal(String folderId, boolean fullSync, boolean force)
  {
    if (!isGalImport() && !force)
    {
      throw new IllegalStateException("data source " + mDataSource.getName() + " is not a GAL data source");
    }
    final Account owner = mDataSource.getAccount();
    final Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(owner);
    final OperationContext context = new OperationContext(owner, true);
    final int folder = Integer.parseInt(folderId);
    final Set<String> present = new HashSet<String>();
    List<Integer> contactIds = mailbox.listItemIds(context, Item.TYPE_CONTACT, folder);
    for (int id : contactIds)
    {
      if (fullSync)
      {
        mailbox.delete(context, id, Item.TYPE_CONTACT);
      }
      else
      {
        present.add(String.valueOf(mailbox.getItemById(context, id, Item.TYPE_CONTACT).toContact().get("email")).toLowerCase());
      }
    }
    new ProvisioningImp().visitAllAccounts(new SimpleVisitor<Account>()
    {
      @Override
      public void visit(Account account)
      {
        if (!owner.getDomainName().equalsIgnoreCase(account.getDomainName()) || present.contains(account.getName().toLowerCase()))
        {
          return;
        }
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("email", account.getName());
        if (account.getDisplayName() != null)
        {
          fields.put("fullName", account.getDisplayName());
        }
        mailbox.createContact(context, new ParsedContact(fields), folder, null);
      }
    });
  }
}
