package me.fennoto.justlogs.storage;

import java.sql.SQLException;

/**
 * A function that may throw {@link SQLException}.
 *
 * @param <T> argument type
 * @param <R> result type
 */
@FunctionalInterface
public interface SqlFunction<T, R> {
    /**
     * Applies this function to the given argument.
     *
     * @param t the argument
     * @return the result
     * @throws SQLException on database failure
     */
    R apply(T t) throws SQLException;
}
