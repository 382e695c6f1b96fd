/*
 * Computes an age in whole years from a birth date given as numeric strings; a non-numeric part
 * makes parseInt throw.
 */
package es.lanranor.feed3.util;

import java.util.Calendar;

public class StringUtil {

    /**
     * Whole years from the birth date given as text ("1990", "05", "17") to today.
     */
    public static int getAge(String year, String month, String day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - Integer.parseInt(year);
        int birthMonth = Integer.parseInt(month);
        int thisMonth = today.get(Calendar.MONTH) + 1;
        // One year comes off while this year's birthday is still ahead: born on the 17th of May
        // and checked on the 16th gives one less.
        if (thisMonth < birthMonth || (thisMonth == birthMonth && today.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(day)))
            age--;
        return age;
    }
}
