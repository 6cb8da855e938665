/*
 * Wraps a biweekly ICalendar, parsed from a stream or given directly. It exposes the calendar's
 * VEVENTs as CalendarEvent objects, replaces them, serializes the calendar and compares two
 * calendars field by field. Only the first calendar in the input is kept. When the input holds
 * none, the wrapped calendar stays null: getEvents and getMethod handle that, but setEvent and the
 * writing methods require a parsed calendar.
 */
package com.jalretia.lib.calendar;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.property.Method;

import com.jalretia.lib.ZEUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.RecurrenceId;

/**
 * Provides a simple API for CRUD methods on an ICalendar object.
 */
public class Calendar
{
    private ICalendar mICalendar;

    // Read ics
    public Calendar(InputStream in) {
        try {
            mICalendar = null;
            String rawICalendar = ZEUtils.toString( in );
            // Without the MULTILINE flag, ^ anchors only at the start of the whole text and .
            // stops at a line break, so only the first line is normalized: '  BEGIN : VCALENDAR'
            // becomes 'BEGIN:VCALENDAR'.
            rawICalendar = rawICalendar.replaceAll( "^\\s*(\\w+)\\s*:\\s*(.*)", "$1:$2" );
            List<ICalendar> calendarList = Biweekly.parse( rawICalendar ).all();
            if( calendarList.size() > 0 ){
                mICalendar = calendarList.get( 0 );
            }
        } catch( IOException e ){
            // Only the message is kept; the IOException itself is not attached as the cause.
            throw new RuntimeException( "Unable to parse calendar: " + e.getMessage() );
        }
    }

    public Calendar(@Nonnull ICalendar calendar){
        mICalendar = calendar;
    }

    public List<CalendarEvent> getEvents(){
        List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        if( mICalendar != null ) {
            for( VEvent event : mICalendar.getEvents() ){
                events.add( new CalendarEvent( event ) );
            }
        }

        return events;
    }

    public void setEvent(CalendarEvent event){
        // setComponent replaces every existing VEvent in the calendar with this single event
        // rather than adding to them.
        mICalendar.setComponent( VEvent.class, event.getVEvent() );
    }

    public String toString(){
        return mICalendar.write();
    }

    public boolean hasEvents() {
        return ! getEvents().isEmpty();
    }

    public String getMethod(){
        Method method = (mICalendar != null) ? mICalendar.getMethod() : null;
        // A calendar without a METHOD property, or with no parsed calendar at all, reports
        // PUBLISH, so two such calendars compare equal on method.
        return (method != null) ? method.getValue() : "PUBLISH";
    }

    public void toICalendar( StringWriter sw) throws IOException {
        mICalendar.write( sw );
    }

    public boolean equals( Object calendar ){
        if( calendar == null ) return false;
        if( this == calendar ) return true;
        if( ! (calendar instanceof Calendar) ) return false;
        Calendar other = (Calendar) calendar;

        List<CalendarEvent> events1 = getEvents();
        List<CalendarEvent> events2 = other.getEvents();

        // Events are compared by position, so the same events in a different order make the
        // calendars unequal.
        if( ! getMethod().equals( other.getMethod() ) || events1.size() != events2.size() ){
            return false;
        }

        for( int i = 0; i < events1.size(); i++ ){
            CalendarEvent event1 = events1.get( i );
            CalendarEvent event2 = events2.get( i );

            // Recurrence ids match when both are null or both are equal. A CANCELLED status on
            // both sides skips the description check. getSequence throws when either event has no
            // SEQUENCE.
            if( !( event1.getRecurrenceId() == event2.getRecurrenceId()
                   ||
                   event1.getRecurrenceId() != null && event1.getRecurrenceId().equals( event2.getRecurrenceId() ) )
                || !event1.getDtStart().equals( event2.getDtStart() )
                || !( event1.getStatus().equals( event2.getStatus() )
                      && ( event1.getStatus().equals( "CANCELLED" )
                           || event1.getDescription().equals( event2.getDescription() ) ) )
                || !event1.getEndTime().equals( event2.getEndTime() )
                || !event1.getOrganizerAddress().equals( event2.getOrganizerAddress() )
                || event1.getSequence() != event2.getSequence()
                || event1.getUtcLastModify() != event2.getUtcLastModify()
                || !event1.getUid().equals( event2.getUid() ) )
            {
                return false;
            }

            List<Attendee> attendees1 = event1.getAttendees();
            List<Attendee> attendees2 = event2.getAttendees();

            // Attendees are compared pairwise in list order, by name, address, type and invite
            // status.
            if( attendees1.size() != attendees2.size() ) {
                return false;
            }
            for( int j = 0; j < attendees1.size(); j++ ) {
                Attendee attendee1 = attendees1.get( j );
                Attendee attendee2 = attendees2.get( j );
                if( !attendee1.getName().equals( attendee2.getName() )
                    || !attendee1.getAddress().equals( attendee2.getAddress() )
                    || attendee1.getType() != attendee2.getType()
                    || attendee1.getStatus() != attendee2.getStatus() ) {
                    return false;
                }
            }

            List<RecurrenceId> exceptions1 = event1.getExceptions();
            List<RecurrenceId> exceptions2 = event2.getExceptions();

            if( exceptions1 != exceptions2 ) {
                if( exceptions1.size() != exceptions2.size() ) {
                    return false;
                }

                for( int j = 0; j < exceptions1.size(); j++ ) {
                    if( ! exceptions1.get( j ).equals( exceptions2.get( j ) ) ){
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
