package de.tordalor.core.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Reconnect logic for the wrapper connection. A lost connection is retried
 * every few seconds until the give-up time is reached, after that the give-up
 * action runs once.
 */
public final class WrapperReconnect {

  /** How long the connection may be lost before giving up. */
  public static final long GIVE_UP_MILLIS = 120_000L;

  /** Seconds between two connection attempts. */
  private static final long RETRY_SECONDS = 5L;

  private final Runnable connect;
  private final Runnable giveUp;
  private final Consumer<String> log;
  private final long giveUpMillis;

  /** 0 while connected, the time the connection was lost otherwise. */
  private long lostAt;
  /**
   * True while a retry is scheduled; lost() then returns early, so repeated calls never stack
   * retries.
   */
  private boolean pending;
  /**
   * Once set it is never cleared, so the instance cannot be reused after giving up or stop().
   */
  private boolean stopped;

  public WrapperReconnect(Runnable connect, Runnable giveUp, Consumer<String> log) {
    this(connect, giveUp, log, GIVE_UP_MILLIS);
  }

  /** Same logic with a custom give-up delay. */
  WrapperReconnect(Runnable connect, Runnable giveUp, Consumer<String> log, long giveUpMillis) {
    this.connect = connect;
    this.giveUp = giveUp;
    this.log = log;
    this.giveUpMillis = giveUpMillis;
  }

  /**
   * Called after a successful connect, resets the time the connection was
   * lost.
   */
  public synchronized void connected() {
    // Only log the reconnect if the connection had been lost before; the first connect stays
    // quiet.
    if(this.lostAt != 0) {
      this.log.accept("Connected to the wrapper again");
    }
    this.lostAt = 0;
  }

  /**
   * The connection went away - retries the connection every few seconds for a
   * fixed time before giving up. Safe to call repeatedly, only one retry is
   * pending at a time.
   */
  public synchronized void lost() {
    if(this.stopped || this.pending) {
      return;
    }

    long now = System.currentTimeMillis();
    // The first loss starts the give-up clock; later calls during the same outage keep the
    // original time.
    if(this.lostAt == 0) {
      this.lostAt = now;
      this.log.accept("Lost the connection to the wrapper; trying to connect "
          + "again for " + (this.giveUpMillis / 1000) + " seconds");
    }
    // Measured from the first loss, not from the last attempt. With 120000 ms and 5 s retries,
    // about 24 attempts happen before giving up.
    if(now - this.lostAt >= this.giveUpMillis) {
      this.stopped = true;
      this.log.accept("The wrapper did not come back, stopping the server");
      this.giveUp.run();
      return;
    }

    // Set before scheduling, so a lost() from the failing attempt itself cannot schedule a second
    // retry.
    this.pending = true;
    CompletableFuture.delayedExecutor(RETRY_SECONDS, TimeUnit.SECONDS).execute(() -> {
      // Checked under the lock so a stop() that happens during the delay cancels this retry.
      synchronized(this) {
        this.pending = false;
        if(this.stopped) {
          return;
        }
      }
      // Runs outside the lock, so a connect that calls connected() or lost() on its own thread
      // cannot hold up other callers.
      this.connect.run();
    });
  }

  /**
   * No more retries, not even an already scheduled one.
   */
  public synchronized void stop() {
    // Does not cancel the timer; the scheduled task sees the flag and returns without connecting.
    this.stopped = true;
  }
}
