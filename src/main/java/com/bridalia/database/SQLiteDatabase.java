/*
 * Wraps one JDBC SQLite connection behind a single-thread executor. connect opens the file and
 * creates its parent folders if needed. supplyAsync and runAsync queue work that receives the
 * shared connection on the worker thread and return futures for the result. With one worker, tasks
 * never overlap and run in submission order. disconnect stops new tasks, waits up to 30 seconds
 * for queued ones, then closes the connection.
 */
package com.bridalia.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * One SQLite connection on a file, used from one background thread: every
 * task runs there, in the order it was queued.
 */
public final class SQLiteDatabase implements Database {
    private final File file;
    private final Logger logger;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Emporium-SQLite");
        // As a daemon, the worker does not keep the JVM running when disconnect is never called.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * volatile, so the worker thread sees the connection that connect assigned on the caller's
     * thread.
     */
    private volatile Connection connection;

    public SQLiteDatabase(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    @Override
    public void connect() throws SQLException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new SQLException("Could not create " + folder);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    @Override
    public void disconnect() {
        // After shutdown, new submissions are rejected, while tasks already queued still run.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                logger.warning("Database tasks still running after 30 seconds; closing anyway.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            logger.warning("Could not close the database: " + e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public ExecutorService executor() { return executor; }

    @Override
    public <T> CompletableFuture<T> supplyAsync(Function<Connection, T> task) {
        // The connection field is read when the task runs, not when it is queued.
        return CompletableFuture.supplyAsync(() -> task.apply(connection), executor);
    }

    @Override
    public CompletableFuture<Void> runAsync(SqlConsumer<Connection> task) {
        return CompletableFuture.runAsync(() -> {
            try {
                task.accept(connection);
            } catch (Exception e) {
                // A checked SQL failure is wrapped, so the future completes exceptionally with a
                // CompletionException holding the cause.
                throw new CompletionException(e);
            }
        }, executor);
    }
}
