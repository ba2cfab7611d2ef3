/*
 * Serializable holder for one pedometer record: step and calorie counts, their oxygen variants, a
 * date string and an isuse flag.
 */
package com.galmevo.giearth;

import java.io.Serializable;

class PedometerItemData implements Serializable
{
    private static final long serialVersionUID = 741752186323790829L;
    public int                step;
    public int                oxygen_step;
    public int                calorie;
    public int                oxygen_calorie;
    public String             date;
    public boolean            isuse;
}
