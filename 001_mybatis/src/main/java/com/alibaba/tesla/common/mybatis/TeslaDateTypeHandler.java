package com.alibaba.tesla.common.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Date;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps java.util.Date to TIMESTAMP columns through strings, so both directions use UTC regardless
 * of the driver's session time zone.
 */
@MappedJdbcTypes(JdbcType.TIMESTAMP)
public class TeslaDateTypeHandler extends BaseTypeHandler<Date> {

  private static final Logger log = LoggerFactory.getLogger(TeslaDateTypeHandler.class);

  /**
   * Read values are "yyyy-MM-dd HH:mm:ss" with a space or a T between date and time, as this
   * handler writes them, and optional fractional seconds, and are taken as UTC wall time; any
   * other shape makes parseDateTime throw IllegalArgumentException rather than SQLException.
   */
  private DateTimeFormatter DEFAULT_FORMAT = new DateTimeFormatterBuilder()
      .append(null, new DateTimeParser[] {DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
          DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").getParser()})
      .appendOptional(DateTimeFormat.forPattern(".SSS").getParser()).toFormatter().withZoneUTC();

  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Date parameter, JdbcType jdbcType)
      throws SQLException {
    // Written as an ISO local date-time string in UTC
    ps.setString(i,
        Instant.ofEpochMilli(parameter.getTime()).atOffset(ZoneOffset.UTC)
            .format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME));
  }

  @Override
  public Date getNullableResult(ResultSet rs, String columnName) throws SQLException {
    String dt = rs.getString(columnName);
    // SQL NULL stays null; an empty string still reaches the parser.
    if (dt != null) {
      return DEFAULT_FORMAT.parseDateTime(dt).toDate();
    }
    return null;
  }

  @Override
  public Date getNullableResult(ResultSet rs, int i) throws SQLException {
    String dt = rs.getString(i);
    if (dt != null) {
      return DEFAULT_FORMAT.parseDateTime(dt).toDate();
    }
    return null;
  }

  @Override
  public Date getNullableResult(CallableStatement cs, int i) throws SQLException {
    String dt = cs.getString(i);
    if (dt != null) {
      return DEFAULT_FORMAT.parseDateTime(dt).toDate();
    }
    return null;
  }
}
