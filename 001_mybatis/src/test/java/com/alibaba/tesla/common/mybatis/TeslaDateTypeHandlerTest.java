/*
 * Checks TeslaDateTypeHandler through MyBatis mapper annotations against an H2 database in MySQL
 * mode. A Date written as a TIMESTAMP parameter must come back as the same instant. Text read
 * through the handler must parse with either a space or 'T' between date and time, with or without
 * milliseconds, and a bare date must fail. Each test gets a fresh configuration, session and table
 * from openSession.
 */
package com.alibaba.tesla.common.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TeslaDateTypeHandlerTest {

    /**
     * MyBatis fills this bean by its public fields, and it uses the no-argument constructor when
     * it builds results for get and read.
     */
    public static class Event {
        public Integer id;
        public Date at;

        Event() {
        }

        Event(Integer id, Date at) {
            this.id = id;
            this.at = at;
        }
    }

    public interface EventMapper {
        /**
         * TIMESTAMP(3) keeps milliseconds, so the .123 part of the written instant survives the
         * round trip.
         */
        @Insert("CREATE TABLE event (id INT PRIMARY KEY, at TIMESTAMP(3))")
        void create();

        @Insert("INSERT INTO event (id, at) VALUES (#{id}, #{at,jdbcType=TIMESTAMP})")
        void insert(Event event);

        /**
         * The value is bound as a String, so the database itself converts the text to a TIMESTAMP
         * and only the read goes through the handler.
         */
        @Insert("INSERT INTO event (id, at) VALUES (#{id}, #{at})")
        void insertText(@Param("id") int id, @Param("at") String at);

        @Select("SELECT id, at FROM event WHERE id = #{id}")
        Event get(int id);

        /**
         * The text comes back as a VARCHAR column with no table involved, and the explicit
         * typeHandler on the result makes the handler parse that string into Event.at.
         */
        @Select("SELECT CAST(#{text} AS VARCHAR) AS at")
        @Result(property = "at", column = "at", typeHandler = TeslaDateTypeHandler.class)
        Event read(String text);
    }

    private EventMapper mapper;

    @BeforeEach
    void openSession() {
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
            new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:;MODE=MySQL", "sa", "")));
        // The handler is registered before the mapper is added, because adding the mapper builds
        // its statements from the annotations.
        configuration.getTypeHandlerRegistry().register(TeslaDateTypeHandler.class);
        configuration.addMapper(EventMapper.class);
        // openSession(true) auto-commits. The session keeps one connection, and an unnamed
        // in-memory H2 database belongs to that connection alone, so each test starts from an
        // empty table.
        SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
        mapper = session.getMapper(EventMapper.class);
        mapper.create();
    }

    @Test
    void writesAndReadsBackTheSameInstant() {
        Event event = new Event(1, new Date(1700000000123L));
        mapper.insert(event);
        assertEquals(event.at, mapper.get(1).at);
    }

    @Test
    void readsNullAndBothSeparatorsWithOrWithoutFractionAndRejectsOtherText() {
        mapper.insert(new Event(1, null));
        assertNull(mapper.get(1).at);
        mapper.insertText(2, "2024-01-02 03:04:05");
        // 1704164645000 ms is 2024-01-02 03:04:05 in UTC, and the .123 case below adds 123 ms to
        // it.
        assertEquals(new Date(1704164645000L), mapper.get(2).at);
        assertEquals(new Date(1704164645123L), mapper.read("2024-01-02T03:04:05.123").at);
        assertEquals(new Date(1704164645000L), mapper.read("2024-01-02T03:04:05").at);
        PersistenceException e = assertThrows(PersistenceException.class, () -> mapper.read("2024-01-02"));
        // MyBatis wraps the handler's IllegalArgumentException two levels below the
        // PersistenceException.
        assertInstanceOf(IllegalArgumentException.class, e.getCause().getCause());
    }
}
