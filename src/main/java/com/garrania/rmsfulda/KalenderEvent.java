/*
 * Models one calendar event whose start and end are stored as Calendar objects. An event can be
 * built from "yyyy-MM-dd HH:mm:ss" strings, from ready Calendars, or from a Parcel. getDisplayText
 * turns the time span into a German date text, and isOver compares the end with the current time.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, so that an
 * event passed between Android components comes back unchanged.
 */
package com.garrania.rmsfulda;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class KalenderEvent implements Parcelable {
    private String title;
    private String description;
    private String location;
    private Calendar start;
    private Calendar end;
    private boolean allDay;
    private String category;
    /**
     * One pattern is used both to parse in the String constructor and to format in
     * getStartText/getEndText, so text given in comes back out in the same shape; Locale.US keeps
     * the digits ASCII, and times are read in the device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Indexed by DAY_OF_WEEK - 1: Calendar counts Sunday as 1 and Saturday as 7, so the array must
     * start with Sonntag.
     */
    private final String[] weekdayNames = {"Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag",
            "Samstag"};

    /**
     * Throws ParseException when either date string does not match the yyyy-MM-dd HH:mm:ss
     * pattern, so the event is never built half-filled.
     */
    public KalenderEvent(String title, String start, String end, boolean allDay, String description, String location,
                         String category) throws ParseException {
        this.title = title;
        this.allDay = allDay;
        this.description = description;
        this.location = location;
        this.category = category;

        this.start = Calendar.getInstance();
        // Only the parsed instant is kept; it goes into a fresh Calendar in the default zone and
        // locale.
        this.start.setTimeInMillis(dateFormat.parse(start).getTime());

        this.end = Calendar.getInstance();
        this.end.setTimeInMillis(dateFormat.parse(end).getTime());
    }

    /**
     * Stores the given Calendar references themselves, so later changes by the caller also change
     * this event.
     */
    public KalenderEvent(String title, Calendar start, Calendar end, boolean allDay, String description,
                         String location, String category) {
        this.title = title;
        this.start = start;
        this.end = end;
        this.allDay = allDay;
        this.description = description;
        this.location = location;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public Calendar getStart() {
        return start;
    }
    /**
     * Formats with the same pattern the String constructor parses, e.g. "2024-03-05
     * 09:00:00"-style text.
     */
    public String getStartText() {
        return dateFormat.format(start.getTime());
    }

    public Calendar getEnd() {
        return end;
    }

    public String getEndText() {
        return dateFormat.format(end.getTime());
    }

    public boolean isAllDay() {
        return allDay;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns "" if start or end is null. Example: start 5.3. 9:00 and end 5.3. 10:30 of one year
     * give "<weekday>, 5.3.<year>, 9:00 - 10:30 Uhr"; an all-day event on that day drops the time
     * part.
     */
    public String getDisplayText() {
        String text = "";

        if(start != null && end != null) {

            int startYear = start.get(Calendar.YEAR);
            int endYear = end.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so +1 gives the usual 1-12 month.
            int startMonth = start.get(Calendar.MONTH) + 1;
            int endMonth = end.get(Calendar.MONTH) + 1;
            int startDay = start.get(Calendar.DAY_OF_MONTH);
            int endDay = end.get(Calendar.DAY_OF_MONTH);
            String startDayName = weekdayNames[start.get(Calendar.DAY_OF_WEEK) - 1];
            String endDayName = weekdayNames[end.get(Calendar.DAY_OF_WEEK) - 1];
            int startHour = start.get(Calendar.HOUR_OF_DAY);
            int endHour = end.get(Calendar.HOUR_OF_DAY);
            int startMin = start.get(Calendar.MINUTE);
            int endMin = end.get(Calendar.MINUTE);

            // Every result begins with the start weekday and day.month.; what follows depends on
            // whether start and end fall on the same day.
            text += String.format("%s, %d.%d.", startDayName, startDay, startMonth);

            if(startYear == endYear && startMonth == endMonth && startDay == endDay) {
                // Start und End Datum sind identisch

                text += String.valueOf(startYear);            // $DD.$MM.$YYYY

                if(!allDay) {
                    text += String.format(", %d:%02d - %d:%02d Uhr", startHour, startMin, endHour, endMin);
                                                            // $DD.$MM.$YYYY, $HH:$mm - $HH:$mm Uhr
                }
            } else {
                // Start und End Datum unterscheiden sich zumindest im Tag

                if(startYear != endYear) {
                    // The start year is written only when the years differ. Within one year, start
                    // 5.3. and end 7.3. read "<weekday>, 5.3. - <weekday>, 7.3.<year>", with the
                    // year shown once at the end.
                    text += String.valueOf(startYear);
                }

                // All-day events spanning several days show only the dates; other events add the
                // start time after the start date and the end time after the end date.
                if(allDay) {
                    // Ganztagstermin -> nur Startzeit und Enddatum anzeigen
                    text += String.format(" - %s, %d.%d.%d", endDayName, endDay, endMonth, endYear);
                                                            // $DD.$MM.$YYYY - $EndDayName, $EndDD.$EndMM.$EndYYYY
                } else {
                    // Normaler Termin -> Startzeit, Enddatum und Endzeit anzeigen
                    text += String.format(", %d:%02d Uhr - %s, %d.%d.%d, %d:%02d", startHour, startMin, endDayName,
                            endDay, endMonth, endYear, endHour, endMin);
                                                        // $DD.$MM.$YYYY, $HH:$mm Uhr - $EndDayName, $EndDD.$EndMM.$EndYYYY, $EndHH:$Endmm
                }
            }
        }

        return text;
    }

    // Liefert true, sobald der Termin vorbei ist
    public boolean isOver() {
        // Starts as "over" and is cleared only when the current time has not yet passed the end.
        boolean result = true;
        Calendar cal = Calendar.getInstance();
        // All-day events compare calendar dates only, so one ending today stays current all day:
        // with end day 5.3., now 5.3. 23:00 gives false, and 6.3. gives true. Other events compare
        // exact instants.
        if(allDay) {
            // Ganztägige Termine verfallen erst nach dem end-Datum

            int yearNow = cal.get(Calendar.YEAR);
            int yearEnd = end.get(Calendar.YEAR);
            int monthNow = cal.get(Calendar.MONTH) + 1;     // Monatszählung beginnt bei 0
            int monthEnd = end.get(Calendar.MONTH) + 1;
            int dayNow = cal.get(Calendar.DAY_OF_MONTH);
            int dayEnd = end.get(Calendar.DAY_OF_MONTH);

            // Compares year, then month, then day; a later field is checked only when the earlier
            // ones are equal.
            if(yearNow <= yearEnd) {
                if(yearNow < yearEnd) {
                    result = false;
                } else if(monthNow <= monthEnd) {
                    if(monthNow < monthEnd) {
                        result = false;
                    } else if(dayNow <= dayEnd) {
                        result = false;
                    }
                }
            }
        } else {
            // kurze Termine verfallen, sobald das Enddatum vorbei ist

            if (cal.compareTo(end) <= 0) {
                // The exact end instant itself still counts as not over, because compareTo returns
                // 0 there.
                result = false;
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are set.
        return 0;
    }

    /**
     * Parcelable requires a public static CREATOR field so that readers can rebuild events from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new KalenderEventCreator();

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order or
     * adding a field in one method needs the same change in the other.
     */
    public KalenderEvent(Parcel in) {
        title = in.readString();
        description = in.readString();
        location = in.readString();

        start = Calendar.getInstance();
        start.setTimeInMillis(in.readLong());

        end = Calendar.getInstance();
        end.setTimeInMillis(in.readLong());

        // Booleans travel as a single byte, 1 for true and 0 for false.
        allDay = in.readByte() != 0;
        category = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(location);
        out.writeLong(start.getTimeInMillis());
        out.writeLong(end.getTimeInMillis());
        out.writeByte((byte) (allDay ? 1 : 0));
        out.writeString(category);
    }
}
