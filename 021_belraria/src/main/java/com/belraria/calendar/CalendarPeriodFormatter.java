/*
 * Turns a Joda-Time Period into a localized phrase, using message patterns from a ResourceBundle.
 * Each positive field from years down to seconds is formatted with its own pattern. The pieces are
 * then chained from the largest unit to the smallest with the "eventCatenation" pattern, and the
 * final piece is joined with "eventCatenationLast". If nothing was produced, or a bundle key is
 * missing, the result is Joda's default period printer instead.
 */
package com.belraria.calendar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

public class CalendarPeriodFormatter {
    /**
     * Protected so callers use the static method, while subclassing stays possible.
     */
    protected CalendarPeriodFormatter(){}

    /**
     * Only fields greater than zero are rendered, so a zero or negative field is left out, and
     * milliseconds are never included.
     */
    public static String getForLocale(ResourceBundle resources, Period period)
    {
        String cLocaleWords = null;  // reset
        try {
            String[] params = new String[2];
            Object [] intParams = new Integer[1];
            String year = null;
            String month = null;
            String week = null;
            String day = null;
            String hour = null;
            String min = null;
            String sec = null;
            int numDurations = 0;
            // Each piece is inserted at index 0, so the list ends up ordered smallest unit first,
            // with seconds at the front and years at the back.
            List<String> finalOrder = new ArrayList<String>();

            if (period.getYears() > 0) {
                intParams[0] = Integer.valueOf(period.getYears());
                year = MessageFormat.format(resources.getString("year"), intParams);
                finalOrder.add(0, year);
            }
            if (period.getMonths() > 0) {
                intParams[0] = Integer.valueOf(period.getMonths());
                month = MessageFormat.format(resources.getString("month"), intParams);
                numDurations++;
                finalOrder.add(0,month);

            }
            if (period.getWeeks() > 0) {
                intParams[0] = Integer.valueOf(period.getWeeks());
                week = MessageFormat.format(resources.getString("week"), intParams);
                finalOrder.add(0,week);

            }
            if (period.getDays() > 0) {
                intParams[0] = Integer.valueOf(period.getDays());
                day = MessageFormat.format(resources.getString("day"), intParams);
                finalOrder.add(0,day);

            }
            if (period.getHours() > 0) {
                intParams[0] = Integer.valueOf(period.getHours());
                hour = MessageFormat.format(resources.getString("hour"), intParams);
                finalOrder.add(0,hour);

            }
            if (period.getMinutes() > 0) {
                intParams[0] = Integer.valueOf(period.getMinutes());
                min = MessageFormat.format(resources.getString("minute"), intParams);
                finalOrder.add(0,min);

            }
            if (period.getSeconds() > 0) {
                intParams[0] = Integer.valueOf(period.getSeconds());
                sec = MessageFormat.format(resources.getString("second"), intParams);
                finalOrder.add(0,sec);

            }
            // Example with 1 year, 2 days and 3 hours: the list is [hours, days, year]. The loop
            // runs once with i = 2 and formats eventCatenation(year, days). Then
            // eventCatenationLast(that, hours) produces the result.
            if (finalOrder.size() == 1){
                cLocaleWords = finalOrder.get(0);
            } else if (finalOrder.size() >= 2){
                if (finalOrder.size() > 2){
                    // Walks from the back, which holds the largest unit, down to index 2, folding
                    // each next-smaller piece into the running text. Indexes 1 and 0 are left for
                    // the final join.
                    for (int i = finalOrder.size() - 1; i >1; i--){
                        params[1] = finalOrder.get(i-1);
                        if (cLocaleWords == null){              // initial case
                            params[0] = finalOrder.get(i);
                            cLocaleWords = MessageFormat.format(resources.getString("eventCatenation"), (Object[]) params);
                        } else {
                            params[0] = cLocaleWords;
                            cLocaleWords = MessageFormat.format(resources.getString("eventCatenation"), (Object[]) params);
                        }
                    }
                }
                // The smallest unit is always the second argument of the last join. When there are
                // exactly two pieces, the loop was skipped, so the larger unit at index 1 is taken
                // directly.
                params[1] = finalOrder.get(0);
                if (cLocaleWords == null){
                    params[0] = finalOrder.get(1);
                    cLocaleWords = MessageFormat.format(resources.getString("eventCatenationLast"),(Object[]) params);
                } else {
                    params[0] = cLocaleWords;
                    cLocaleWords = MessageFormat.format(resources.getString("eventCatenationLast"),(Object[]) params);
                }
            }

            // The text is still null only when no field was positive.
            if (cLocaleWords != null) {
                return cLocaleWords;
            } else {
                return PeriodFormat.getDefault().print(period);	// fall back on English
            }
        } catch (MissingResourceException e)
        {
            // The failure is only printed to standard error, and control falls through to the
            // default printer below.
            System.err.println("MissingResource :" + e);
        }

        return PeriodFormat.getDefault().print(period); 	// fall back on English
    }
}
