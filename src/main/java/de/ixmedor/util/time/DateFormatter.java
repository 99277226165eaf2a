package de.ixmedor.util.time;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;

/**
 * Writes {@link Date}s as ISO-8601 text with offset ({@link #oxFormat(Date)}) and reads such text back.
 */
public final class DateFormatter {

  /**
   * XXX writes "Z" for a zero offset and "+01:00" style otherwise, and ISO_OFFSET_DATE_TIME reads
   * both back.
   */
  private static final DateTimeFormatter OX_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  private DateFormatter() {
  }

  public static String oxFormat(Date date) {
    // The offset comes from the JVM default zone, so hosts in different zones write different text
    // for the same instant. SSS keeps milliseconds, so oxParse returns the same Date.
    return OX_FORMAT.format(OffsetDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
  }

  /** Reads an ISO-8601 offset date-time such as {@link #oxFormat(Date)} writes. */
  public static Date oxParse(String text) throws ParseException {
    try {
      return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
    } catch (DateTimeParseException e) {
      throw parseException(text, e);
    }
  }

  /** Reads an ISO-8601 date-time, with offset or zone or else in the default zone. */
  public static Date parse(String text) throws ParseException {
    try {
      TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parse(text);
      // The default zone is applied only when the text has no offset or zone. Otherwise the text's
      // own offset or zone decides the instant.
      ZonedDateTime zdt = ta.query(TemporalQueries.zone()) != null ? ZonedDateTime.from(ta)
          : LocalDateTime.from(ta).atZone(ZoneId.systemDefault());
      return Date.from(zdt.toInstant());
    } catch (DateTimeParseException e) {
      throw parseException(text, e);
    }
  }

  private static ParseException parseException(String text, DateTimeParseException e) {
    // Callers get the failing position from the error index, and the original exception stays
    // reachable as the cause.
    ParseException pe = new ParseException("Unparsable date: \"" + text + "\"", e.getErrorIndex());
    pe.initCause(e);
    return pe;
  }
}
