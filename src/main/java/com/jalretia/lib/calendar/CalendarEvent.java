/*
 * Wraps one biweekly VEvent and returns its properties in the form the calendar code uses: a
 * missing description, status or organizer reads as an empty string, and attendees become zal
 * Attendee objects. Setters write straight through to the wrapped event. Because
 * Calendar.getEvents wraps the calendar's own VEvent objects, changes made here alter the owning
 * calendar directly. Calendar.equals relies on these getters to compare events.
 */
package com.jalretia.lib.calendar;

import biweekly.component.VEvent;
import biweekly.parameter.ParticipationStatus;
import biweekly.property.Description;
import biweekly.property.Organizer;
import biweekly.property.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;
import org.openzal.zal.calendar.RecurrenceId;

public class CalendarEvent
{
    private final VEvent mEvent;

    // Read ics
    public CalendarEvent(VEvent event){
        mEvent = event;
    }

    protected VEvent getVEvent(){
        return mEvent;
    }

    public String getUid(){
        return mEvent.getUid().getValue();
    }

    public String getDescription(){
        Description description = mEvent.getDescription();
        if( description != null ){
            return description.getValue();
        }

        return "";
    }

    public String getStatus(){
        Status status = mEvent.getStatus();
        if( status != null ){
            return status.getValue();
        }

        return "";
    }

    public List<Attendee> getAttendees(){
        // Without an attendee list, the shared empty list is returned. Otherwise each attendee's
        // value becomes the address and its common name the name, a missing PARTSTAT defaults to
        // IN_PROGRESS, and the type is always Required.
        List<Attendee> attendeeList = Collections.emptyList();
        List<biweekly.property.Attendee> attendees = mEvent.getAttendees();
        if( attendees != null ){
            attendeeList = new ArrayList<Attendee>( attendees.size() );
            for( biweekly.property.Attendee attendee: mEvent.getAttendees() ) {
                ParticipationStatus participationStatus = attendee.getParticipationStatus();
                String partStat = "IN_PROGRESS";
                if( participationStatus != null ) {
                    partStat = participationStatus.getValue();
                }
                attendeeList.add( new Attendee(
                        attendee.getValue(),
                        attendee.getCommonName(),
                        AttendeeInviteStatus.fromICal( partStat ),
                        AttendeeType.Required) );
            }
        }

        return attendeeList;
    }

    public boolean hasAttendees(){
        return getAttendees().size() > 0;
    }

    @Nullable
    public Attendee getMatchingAttendee( List<String> names ) {
        for( String name : names ) {
            // Each candidate is lowercased first, and the first name with a matching attendee
            // wins, so list order sets priority.
            Attendee attendee = getMatchingAttendee( name.toLowerCase() );
            if( attendee != null ) {
                return attendee;
            }
        }
        return null;
    }

    @Nullable
    public Attendee getMatchingAttendee( String name ){
        for( Attendee attendee : getAttendees() ){
            // The address is lowercased before the mailto: prefix is stripped, so MAILTO: in any
            // case is removed; the comparison itself also ignores case.
            if( attendee.getAddress().toLowerCase().replace( "mailto:", "" ).equalsIgnoreCase( name ) ){
                return attendee;
            }
        }
        return null;
    }

    public boolean hasOrganizer(){
        return !getOrganizerAddress().isEmpty();
    }

    public String getOrganizerAddress(){
        Organizer organizer = mEvent.getOrganizer();
        if( organizer == null ) return "";
        // Unlike getMatchingAttendee, this removes only the lowercase mailto: prefix.
        return organizer.getValue().replace( "mailto:", "" );
    }

    public void setOrganizer( String name ){
        String uri = name;
        // The check ignores case, so a name that already carries MAILTO: is kept as given instead
        // of being prefixed twice.
        if ( !name.toLowerCase().contains( "mailto:" ) ) {
            uri = "mailto:" + name;
        }
        Organizer organizer = new Organizer( uri );
        mEvent.setOrganizer( organizer );
    }

    public Date getStartTime(){
        return mEvent.getDateStart().getValue();
    }

    public void setStartTime(Date startTime){
        mEvent.setDateStart(startTime);
    }

    public Date getEndTime(){
        return mEvent.getDateEnd().getValue();
    }

    public void setEndTime(Date endDate){
        mEvent.setDateEnd(endDate);
    }

    public Date getDtStart(){
        // Returns the DTSTAMP value, not DTSTART; Calendar.equals compares events on it under this
        // name.
        return mEvent.getDateTimeStamp().getValue();
    }

    public int getSequence(){
        if( hasSequence() ){
            return mEvent.getSequence().getValue().intValue();
        }
        // Callers must check hasSequence first. An event without SEQUENCE throws here, including
        // when reached from Calendar.equals.
        throw new RuntimeException();
    }

    public void setSequence(int sequence){
        mEvent.setSequence(sequence);
    }

    public RecurrenceId getRecurrenceId(){
        biweekly.property.RecurrenceId recurrence = mEvent.getRecurrenceId();
        if( recurrence == null ){
            return null;
        }
        // Only the instant in milliseconds is carried over into the zal RecurrenceId.
        return new RecurrenceId( recurrence.getValue().getTime() );
    }

    public boolean isCancelled(){
        Status status = mEvent.getStatus();
        return (status != null) && status.isCancelled();
    }

    public boolean hasSequence() {
        return mEvent.getSequence() != null;
    }

    public void incrementSequence(){
        mEvent.incrementSequence();
    }

    public long getUtcLastModify(){
        // Falls back to the DTSTAMP time when LAST-MODIFIED is absent, so the result is epoch
        // milliseconds either way.
        if( mEvent.getLastModified() == null ) return mEvent.getDateTimeStamp().getValue().getTime();
        return mEvent.getLastModified().getValue().getTime();
    }

    public List<RecurrenceId> getExceptions(){
        mEvent.getExceptionDates();
        return null;
    }

    public boolean removeAttendee( Attendee attendee ){
        boolean removed = false;
        List<biweekly.property.Attendee> attendees = mEvent.getAttendees();
        // Every attendee whose value equals the address exactly is removed, not just the first.
        // The comparison is case-sensitive and keeps any mailto: prefix.
        Iterator iterator = attendees.iterator();
        while (iterator.hasNext()){
            biweekly.property.Attendee next = (biweekly.property.Attendee) iterator.next();
            if ( next.getValue().equals( attendee.getAddress() )){
                iterator.remove();
                removed = true;
            }
        }
        // biweekly does not have a way to remove items via iterator, so I need to:
        // * remove all attendees from event
        // * iterate over remaining attendees and add back to event
        mEvent.removeProperties( biweekly.property.Attendee.class );
        for (biweekly.property.Attendee att: attendees){
            mEvent.addProperty( att );
        }
        return removed;
    }
}
