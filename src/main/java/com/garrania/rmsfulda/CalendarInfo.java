/*
 * Holds one calendar's id, name and URL, plus a display toggle that starts enabled and can be
 * changed later.
 */
package com.garrania.rmsfulda;

public class CalendarInfo
{
    private int id;
    private String url;
    private String calname;
    /**
     * Defaults to true, matching the database column's default.
     */
    private boolean enabled = true;

    public CalendarInfo(int id, String url, String calname)
    {
        this.id = id;
        this.url = url;
        this.calname = calname;
    }

    public int getId()
    {
        return this.id;
    }

    public void setEnabled(boolean checked) {
        this.enabled = checked;
    }

    public String getCalname()
    {
        return this.calname;
    }

    public String getUrl()
    {
        return this.url;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }
}
