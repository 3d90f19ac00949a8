/*
 * Regional formatting settings: each constant holds a display name, date, time and date-time
 * format patterns, and whether days precede months in dates. UK is the default.
 */
package com.alneren;

public enum Region
{
    UK("United Kingdom", "dd/mm/yyyy", "hh:mm:ss", "dd/mm/yyyy hh:mm", true),
    US("United States", "m/d/yyyy", "h:mm:ss AM/PM", "m/d/yyyy h:mm", false);

    public static final Region DEFAULT = UK;

    private final String friendlyName;
    private final String dateFormat;
    private final String timeFormat;
    private final String dateTimeFormat;
    private final boolean dayBeforeMonth;


    Region(String friendlyName, String dateFormat, String timeFormat, String dateTimeFormat, boolean dayBeforeMonth)
    {
        this.friendlyName = friendlyName;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.dateTimeFormat = dateTimeFormat;
        this.dayBeforeMonth = dayBeforeMonth;
    }


    /**
     * Returns the display name instead of the constant name, so this is what appears wherever the
     * region is shown as text.
     */
    @Override
    public String toString()
    {
        return friendlyName;
    }


    public boolean isDayBeforeMonth()
    {
        return dayBeforeMonth;
    }


    public String dateFormat()
    {
        return dateFormat;
    }


    public String timeFormat()
    {
        return timeFormat;
    }


    public String dateTimeFormat()
    {
        return dateTimeFormat;
    }
}
