/*
 * Builds an action that, for each requested name in order, searches the global address list for
 * the mailbox's account and turns the contacts that have an email into recipients. It picks a
 * status from how many recipients remain. At the end it encodes one response that holds every
 * per-name result under an overall Success status. Nothing is written until every name has been
 * searched.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsAvailabilityEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsCertificatesEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsPictureEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsRecipientEvent;
import com.jalretia.modules.mobile.v2.as.events.ResolveRecipientsResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.RecipientType;
import com.jalretia.modules.mobile.v2.as.events.types.ResolveRecipientsStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

/**
 * Answers ResolveRecipients: each name or address sent is looked up in the global address list;
 * one match resolves it, several are listed up to the number the device accepts.
 */
public class ResolveRecipientsActionFactory
{
  /**
   * Used when no options are sent or when the options carry no maximum.
   */
  private static final int DEFAULT_MAX_AMBIGUOUS = 20;

  private final Provisioning mProvisioning;

  @Inject
  public ResolveRecipientsActionFactory(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public Action create(final Mailbox mailbox, final List<String> to, final OperationContext operationContext,
                       final Optional<ResolveRecipientsOptions> options)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        // The maximum is read when the action executes, not when it is created.
        int max = options.hasValue() ? options.getValue().getMaxAmbiguousRecipients().optValue(DEFAULT_MAX_AMBIGUOUS)
          : DEFAULT_MAX_AMBIGUOUS;
        List<ResolveRecipientsResponseEvent> responses = new ArrayList<ResolveRecipientsResponseEvent>();
        for (String name : to)
        {
          List<ResolveRecipientsRecipientEvent> recipients = new ArrayList<ResolveRecipientsRecipientEvent>();
          // Asking for max + 1 contacts lets one extra match show that the list is cut: with max
          // 20, up to 21 contacts are fetched.
          for (Provisioning.GalSearchResult.GalContact contact :
            mProvisioning.galSearch(mailbox.getAccount(), name, 0, max + 1).getContactList())
          {
            String email = contact.getSingleAttr("email");
            // Contacts without an email are dropped and do not count toward the status. So 21
            // contacts, one of them without an email, give 20 recipients and a full list.
            if (email == null || email.isEmpty())
            {
              continue;
            }
            String displayName = contact.getSingleAttr("fullName");
            // The display name falls back to the email when the full name is missing or empty.
            recipients.add(new ResolveRecipientsRecipientEvent(RecipientType.GlobalAddressList,
              displayName == null || displayName.isEmpty() ? email : displayName, email,
              Optional.<ResolveRecipientsAvailabilityEvent>empty(), Optional.<ResolveRecipientsCertificatesEvent>empty(),
              Collections.<ResolveRecipientsPictureEvent>emptyList()));
          }
          ResolveRecipientsStatus status;
          if (recipients.isEmpty())
          {
            status = ResolveRecipientsStatus.RecipientNotFound;
          }
          else if (recipients.size() == 1)
          {
            status = ResolveRecipientsStatus.Success;
          }
          else if (recipients.size() > max)
          {
            // With max 20 and 21 recipients the status is partial and only the first 20 are kept.
            status = ResolveRecipientsStatus.AmbiguousRecipientPartialList;
            recipients = recipients.subList(0, max);
          }
          else
          {
            status = ResolveRecipientsStatus.AmbiguousRecipientFullList;
          }
          // The count is the size after trimming. A name with no match still gets a response, with
          // count 0 and an empty list.
          responses.add(new ResolveRecipientsResponseEvent(name, status, Optional.of(recipients.size()), Optional.of(recipients)));
        }
        // The overall status is Success even when no name is found; the per-name status carries
        // each outcome.
        new ResolveRecipientsEvent(ResolveRecipientsStatus.Success, Optional.of(responses)).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "ResolveRecipientsAction " + to;
      }
    };
  }
}
