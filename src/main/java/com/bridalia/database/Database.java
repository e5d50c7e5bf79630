/*
 * Defines the database lifecycle and two ways to run work on a Connection asynchronously: one
 * returns a result, and the other may throw checked exceptions.
 */
package com.bridalia.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public interface Database {
    void connect() throws SQLException;
    void disconnect();
    boolean isConnected();
    ExecutorService executor();

    <T> CompletableFuture<T> supplyAsync(Function<Connection, T> task);
    CompletableFuture<Void> runAsync(SqlConsumer<Connection> task);

    @FunctionalInterface
    interface SqlConsumer<T> {
        void accept(T t) throws Exception;
    }
}
