package de.ixmedor.util.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Converts to {@link ZonedDateTime}s and writes them as ISO-8601 text that {@link #zdtFor(String)} reads back.
 */
public final class OXSDateTime {

  private OXSDateTime() {
  }

  public static ZonedDateTime zdtFor(Date date) {
    return zdtFor(date.getTime());
  }

  public static ZonedDateTime zdtFor(long millis) {
    // The same millis give different wall-clock fields on hosts with different default zones.
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
  }

  /**
   * @throws DateTimeParseException if the text is no ISO-8601 zoned or offset date-time
   */
  public static ZonedDateTime zdtFor(String text) {
    // Accepts an offset alone or an offset followed by a bracketed region, so toString output
    // reads back with its zone.
    return ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME);
  }

  public static String toString(ZonedDateTime zdt) {
    return DateTimeFormatter.ISO_ZONED_DATE_TIME.format(zdt);
  }
}
