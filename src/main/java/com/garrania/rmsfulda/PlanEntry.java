/*
 * Immutable holder for one substitution row: five strings are set once in the constructor and read
 * back through getters, with no other logic.
 */
package com.garrania.rmsfulda;

/**
 * Eine Vertretung aus dem Vertretungsplan, wie sie PlanLoadTask ausliest.
 */
public class PlanEntry
{
    private final String lehrer;
    private final String stunde;
    private final String fach;
    private final String raum;
    private final String vertretungstext;

    /**
     * Nothing is checked here; null or empty values are stored and returned as given.
     */
    public PlanEntry(String lehrer, String stunde, String fach, String raum, String vertretungstext)
    {
        this.lehrer = lehrer;
        this.stunde = stunde;
        this.fach = fach;
        this.raum = raum;
        this.vertretungstext = vertretungstext;
    }

    public String getLehrer()
    {
        return lehrer;
    }

    public String getStunde()
    {
        return stunde;
    }

    public String getFach()
    {
        return fach;
    }

    public String getRaum()
    {
        return raum;
    }

    public String getVertretungstext()
    {
        return vertretungstext;
    }
}
