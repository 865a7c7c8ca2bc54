package com.lordara.libs.calendar;

import java.util.Date;

/**
 * Implement this to perform custom rendering operations on the {@link CalendarCellView} for the
 * given {@link Date}.
 *
 */
public interface CalendarCellDecorator {
  /**
   * Called for one cell and its date.
   */
  void decorate(CalendarCellView cellView, Date date);
}
