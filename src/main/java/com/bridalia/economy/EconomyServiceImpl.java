/*
 * Keeps each player's balance in an in-memory map and applies deposits, withdrawals, set
 * operations and transfers there under a per-player monitor, so reads do no I/O. A successful
 * mutation stores the new balance while still holding the lock, then hands a transaction record to
 * the database layer, where a failure is only logged. Amounts are checked and rounded half-up to
 * the configured number of decimals before they touch a balance. loadPlayer merges the stored
 * balance with any change made while the lookup was running, and savePlayer and saveAll write
 * cached balances back.
 */
package com.bridalia.economy;

import com.bridalia.database.DatabaseManager;
import com.bridalia.database.PlayerRecord;
import com.bridalia.database.TransactionRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Default {@link EconomyService} implementation.  All balance mutations are
 * applied to an in-memory {@link ConcurrentHashMap} under a per-player lock so
 * balances can be read without performing any I/O.
 *
 * Persistence is delegated to {@link DatabaseManager} and always asynchronous.
 */
public final class EconomyServiceImpl implements EconomyService {

    private final DatabaseManager database;
    private final Logger logger;

    /**
     * Holds only players that were loaded or changed; a missing entry reads as the starting
     * balance.
     */
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();
    /**
     * Names sent with each save; a player with no entry is saved as "Unknown".
     */
    private final Map<UUID, String> usernames = new ConcurrentHashMap<>();
    /**
     * One monitor per UUID, created on first use and not removed anywhere in this class, so every
     * mutation of a player synchronizes on the same object.
     */
    private final Map<UUID, Object> locks = new ConcurrentHashMap<>();

    /**
     * Volatile so values written by updateConfig become visible to other threads without locking.
     */
    private volatile BigDecimal startingBalance;
    private volatile BigDecimal maxBalance;
    private volatile BigDecimal minimumTransfer;
    private volatile int decimals;

    public EconomyServiceImpl(DatabaseManager database,
                              Logger logger,
                              BigDecimal startingBalance,
                              BigDecimal maxBalance,
                              BigDecimal minimumTransfer,
                              int decimals) {
        this.database = database;
        this.logger = logger;
        // Starting and maximum balances are stored already rounded to the configured decimals,
        // while the minimum transfer is kept as given.
        this.startingBalance = scale(startingBalance, decimals);
        this.maxBalance = scale(maxBalance, decimals);
        this.minimumTransfer = minimumTransfer;
        this.decimals = decimals;
    }

    public void updateConfig(BigDecimal startingBalance, BigDecimal maxBalance, BigDecimal minimumTransfer, int decimals) {
        this.decimals = decimals;
        this.startingBalance = scale(startingBalance, decimals);
        this.maxBalance = scale(maxBalance, decimals);
        this.minimumTransfer = minimumTransfer;
    }

    private Object lockFor(UUID uuid) {
        // computeIfAbsent on the concurrent map is atomic, so two threads asking for the same UUID
        // get the same monitor.
        return locks.computeIfAbsent(uuid, k -> new Object());
    }

    /**
     * Rounds half-up, so 2.345 becomes 2.35 at two decimals and 2.5 becomes 3 at zero; null
     * becomes zero at the target scale.
     */
    private BigDecimal scale(BigDecimal value, int decimals) {
        if (value == null) {
            return BigDecimal.ZERO.setScale(decimals, RoundingMode.HALF_UP);
        }
        return value.setScale(decimals, RoundingMode.HALF_UP);
    }

    private BigDecimal normalize(BigDecimal value) {
        return scale(value, decimals);
    }

    /**
     * Returns the message of the first rule that fails, or empty when the amount is usable by
     * deposit, withdraw and transfer.
     */
    private Optional<String> validateAmount(BigDecimal amount) {
        if (amount == null) {
            return Optional.of("Amount is missing.");
        }
        final BigDecimal normalized;
        try {
            normalized = normalize(amount);
        } catch (ArithmeticException ex) {
            return Optional.of("Invalid amount.");
        }
        // Checked on the rounded value, so 0.004 at two decimals rounds to 0.00 and is rejected
        // here before the decimal-place rule runs.
        if (normalized.compareTo(BigDecimal.ZERO) <= 0) {
            return Optional.of("Amount must be positive.");
        }
        // Trailing zeros are stripped first, so 1.50 counts as one place, and 100 at zero decimals
        // strips to 1E+2 with scale -2 and passes.
        if (amount.stripTrailingZeros().scale() > decimals) {
            return Optional.of("Too many decimal places.");
        }
        if (normalized.precision() > 30) {
            return Optional.of("Amount is too large.");
        }
        if (normalized.compareTo(maxBalance) > 0) {
            return Optional.of("Amount exceeds maximum balance.");
        }
        return Optional.empty();
    }

    @Override
    public BigDecimal getBalance(UUID player) {
        // A missing player gets the starting balance without an entry being created, so reading
        // never adds to the map.
        BigDecimal cached = balances.get(player);
        if (cached != null) {
            return cached;
        }
        return startingBalance;
    }

    @Override
    public double getBalanceAsDouble(UUID player) {
        return getBalance(player).doubleValue();
    }

    @Override
    public boolean has(UUID player, BigDecimal amount) {
        // Zero and negative amounts are always false; otherwise the amount is rounded first, so
        // 9.995 at two decimals is compared as 10.00.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return getBalance(player).compareTo(normalize(amount)) >= 0;
    }

    @Override
    public boolean has(UUID player, double amount) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes 0.1 rather
        // than its full binary expansion.
        return has(player, BigDecimal.valueOf(amount));
    }

    @Override
    public TransactionResult deposit(UUID player, BigDecimal amount) {
        return deposit(player, amount, TransactionType.ADMIN_GIVE, null, "Deposit");
    }

    @Override
    public TransactionResult deposit(UUID player,
                                     BigDecimal amount,
                                     TransactionType type,
                                     UUID other,
                                     String reason) {
        // With no player there is no balance to report, so the failure carries zero.
        if (player == null) {
            return TransactionResult.failure(TransactionResult.Status.PLAYER_NOT_FOUND, BigDecimal.ZERO, "Unknown player.");
        }
        Optional<String> err = validateAmount(amount);
        if (err.isPresent()) {
            // Validation failures report the current balance, read without taking the lock.
            return TransactionResult.failure(TransactionResult.Status.INVALID_AMOUNT, getBalance(player), err.get());
        }
        BigDecimal add = normalize(amount);
        // Reading, checking and storing happen under the player's monitor so concurrent mutations
        // of the same player cannot lose an update; getBalance itself takes no lock.
        synchronized (lockFor(player)) {
            BigDecimal before = getBalance(player);
            BigDecimal after = before.add(add);
            // With a maximum of 1000.00, a balance of 990.00 plus 20.00 gives 1010.00 and is
            // rejected, leaving the balance unchanged.
            if (after.compareTo(maxBalance) > 0) {
                return TransactionResult.failure(TransactionResult.Status.EXCEEDS_MAX_BALANCE,
                        before, "Would exceed maximum balance.");
            }
            // Rounded again so the stored value carries the current decimals even if the previous
            // balance was stored under another setting.
            after = normalize(after);
            balances.put(player, after);
            // Persistence is submitted while the lock is still held, so one player's records are
            // submitted in the order the changes were made.
            persistAsync(player, before, after, type, add, other, reason);
            return TransactionResult.success(after, "Deposited " + add.toPlainString());
        }
    }

    @Override
    public TransactionResult withdraw(UUID player, BigDecimal amount) {
        return withdraw(player, amount, TransactionType.ADMIN_TAKE, null, "Withdraw");
    }

    @Override
    public TransactionResult withdraw(UUID player,
                                      BigDecimal amount,
                                      TransactionType type,
                                      UUID other,
                                      String reason) {
        if (player == null) {
            return TransactionResult.failure(TransactionResult.Status.PLAYER_NOT_FOUND, BigDecimal.ZERO, "Unknown player.");
        }
        Optional<String> err = validateAmount(amount);
        if (err.isPresent()) {
            return TransactionResult.failure(TransactionResult.Status.INVALID_AMOUNT, getBalance(player), err.get());
        }
        BigDecimal sub = normalize(amount);
        synchronized (lockFor(player)) {
            BigDecimal before = getBalance(player);
            // No overdraft is allowed, but a balance may reach exactly zero.
            if (before.compareTo(sub) < 0) {
                return TransactionResult.failure(TransactionResult.Status.INSUFFICIENT_FUNDS,
                        before, "Insufficient funds.");
            }
            BigDecimal after = normalize(before.subtract(sub));
            balances.put(player, after);
            // The recorded amount is negative, so withdrawing 5.00 logs -5.00.
            persistAsync(player, before, after, type, sub.negate(), other, reason);
            return TransactionResult.success(after, "Withdrew " + sub.toPlainString());
        }
    }

    @Override
    public TransactionResult setBalance(UUID player, BigDecimal amount) {
        return setBalance(player, amount, TransactionType.ADMIN_SET, "Set balance");
    }

    @Override
    public TransactionResult setBalance(UUID player, BigDecimal amount, TransactionType type, String reason) {
        if (player == null) {
            return TransactionResult.failure(TransactionResult.Status.PLAYER_NOT_FOUND, BigDecimal.ZERO, "Unknown player.");
        }
        // Unlike deposit and withdraw, zero is accepted here and surplus decimals are rounded
        // rather than rejected, so 1.239 at two decimals becomes 1.24.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) < 0) {
            return TransactionResult.failure(TransactionResult.Status.INVALID_AMOUNT,
                    getBalance(player), "Amount must not be negative.");
        }
        BigDecimal target;
        try {
            target = normalize(amount);
        } catch (ArithmeticException ex) {
            return TransactionResult.failure(TransactionResult.Status.INVALID_AMOUNT,
                    getBalance(player), "Invalid amount.");
        }
        // The maximum is checked before locking because the target does not depend on the current
        // balance.
        if (target.compareTo(maxBalance) > 0) {
            return TransactionResult.failure(TransactionResult.Status.EXCEEDS_MAX_BALANCE,
                    getBalance(player), "Would exceed maximum balance.");
        }
        synchronized (lockFor(player)) {
            BigDecimal before = getBalance(player);
            balances.put(player, target);
            // The record carries the signed change, so moving from 40.00 to 25.00 logs -15.00.
            BigDecimal delta = target.subtract(before);
            persistAsync(player, before, target, type, delta, null, reason);
            return TransactionResult.success(target, "Balance set.");
        }
    }

    @Override
    public TransactionResult transfer(UUID sender, UUID receiver, BigDecimal amount) {
        if (sender == null || receiver == null) {
            return TransactionResult.failure(TransactionResult.Status.PLAYER_NOT_FOUND, BigDecimal.ZERO, "Unknown player.");
        }
        // Paying oneself is rejected before the amount is even validated.
        if (sender.equals(receiver)) {
            return TransactionResult.failure(TransactionResult.Status.SAME_PLAYER, getBalance(sender), "Cannot pay yourself.");
        }
        Optional<String> err = validateAmount(amount);
        if (err.isPresent()) {
            return TransactionResult.failure(TransactionResult.Status.INVALID_AMOUNT, getBalance(sender), err.get());
        }
        BigDecimal value = normalize(amount);
        // The minimum is compared against the rounded amount.
        if (value.compareTo(minimumTransfer) < 0) {
            return TransactionResult.failure(TransactionResult.Status.INVALID_AMOUNT,
                    getBalance(sender), "Amount below minimum transfer.");
        }
        // Lock ordering by UUID avoids deadlocks when transfer(A,B) and transfer(B,A) race.
        UUID first = sender.compareTo(receiver) < 0 ? sender : receiver;
        UUID second = first.equals(sender) ? receiver : sender;
        synchronized (lockFor(first)) {
            synchronized (lockFor(second)) {
                BigDecimal senderBefore = getBalance(sender);
                BigDecimal receiverBefore = getBalance(receiver);
                // Both monitors are held from here on, so neither balance can change between these
                // checks and the two puts below.
                if (senderBefore.compareTo(value) < 0) {
                    return TransactionResult.failure(TransactionResult.Status.INSUFFICIENT_FUNDS,
                            senderBefore, "Insufficient funds.");
                }
                BigDecimal receiverAfter = receiverBefore.add(value);
                if (receiverAfter.compareTo(maxBalance) > 0) {
                    // The failure reports the sender's balance, not the receiver's.
                    return TransactionResult.failure(TransactionResult.Status.EXCEEDS_MAX_BALANCE,
                            senderBefore, "Receiver would exceed maximum balance.");
                }
                BigDecimal senderAfter = normalize(senderBefore.subtract(value));
                receiverAfter = normalize(receiverAfter);
                balances.put(sender, senderAfter);
                balances.put(receiver, receiverAfter);
                // Each side gets its own PAY record naming the other player: negative for the
                // sender, positive for the receiver.
                persistAsync(sender, senderBefore, senderAfter, TransactionType.PAY, value.negate(), receiver, "Payment sent");
                persistAsync(receiver, receiverBefore, receiverAfter, TransactionType.PAY, value, sender, "Payment received");
                // The result carries the sender's new balance.
                return TransactionResult.success(senderAfter, "Transferred " + value.toPlainString());
            }
        }
    }

    private void persistAsync(UUID player, BigDecimal before, BigDecimal after,
                              TransactionType type, BigDecimal amount,
                              UUID other, String reason) {
        // Players who never went through loadPlayer are recorded as "Unknown".
        String username = usernames.getOrDefault(player, "Unknown");
        long now = System.currentTimeMillis();
        // Amounts are rounded again to the current decimals, a null amount is stored as zero, and
        // a null reason falls back to the type's pretty name.
        TransactionRecord record = new TransactionRecord(
                0L,
                now,
                player,
                type,
                amount == null ? BigDecimal.ZERO : normalize(amount),
                other,
                reason == null ? type.prettyName() : reason,
                normalize(before),
                normalize(after));

        // A failed write is logged and swallowed; the in-memory balance keeps the new value and
        // the caller is never told.
        database.saveBalanceAndTransactionAsync(player, username, after, record)
                .exceptionally(ex -> {
                    logger.warning("Failed to persist balance for " + player + ": " + ex.getMessage());
                    return null;
                });
    }

    @Override
    public BigDecimal getStartingBalance() {
        return startingBalance;
    }

    @Override
    public BigDecimal getMaxBalance() {
        return maxBalance;
    }

    @Override
    public int getCurrencyDecimals() {
        return decimals;
    }

    @Override
    public CompletableFuture<Void> loadPlayer(UUID uuid, String username) {
        // A null username keeps any name already cached.
        if (username != null) {
            usernames.put(uuid, username);
        }
        // A change made while the load is in flight was applied to this balance; it stays on top of the loaded one.
        BigDecimal known = getBalance(uuid);
        return database.findPlayerAsync(uuid).thenAccept(opt -> {
            // Holding the player's monitor keeps mutations from slipping in between computing the
            // difference and storing the merged balance.
            synchronized (lockFor(uuid)) {
                // If known was 100.00 and a 5.00 deposit landed during the lookup, changed is
                // 5.00, so a stored balance of 40.00 becomes 45.00.
                BigDecimal changed = getBalance(uuid).subtract(known);
                if (opt.isPresent()) {
                    PlayerRecord rec = opt.get();
                    BigDecimal balance = normalize(rec.balance().add(changed));
                    balances.put(uuid, balance);
                    if (rec.username() != null) {
                        usernames.put(uuid, rec.username());
                    }
                    // The row is rewritten only when the merge changed the balance or a given name
                    // differs from the stored one; && binds before ||.
                    if (changed.signum() != 0 || username != null && !username.equals(rec.username())) {
                        database.saveBalanceAsync(uuid, username == null ? rec.username() : username, balance);
                    }
                } else {
                    // Fresh player: grant starting balance and persist via STARTING_BALANCE.
                    BigDecimal balance = startingBalance.add(changed);
                    balances.put(uuid, balance);
                    TransactionRecord seed = new TransactionRecord(
                            0L,
                            System.currentTimeMillis(),
                            uuid,
                            TransactionType.STARTING_BALANCE,
                            startingBalance,
                            null,
                            "Starting balance",
                            BigDecimal.ZERO.setScale(decimals),
                            startingBalance);
                    // The balance and the starting-balance record are saved together, with
                    // "Unknown" as the name when none was given.
                    database.saveBalanceAndTransactionAsync(uuid, username == null ? "Unknown" : username, balance, seed);
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> savePlayer(UUID uuid) {
        // A player with no cached balance is skipped and a completed future is returned without
        // touching the database.
        BigDecimal balance = balances.get(uuid);
        if (balance == null) {
            return CompletableFuture.completedFuture(null);
        }
        String username = usernames.getOrDefault(uuid, "Unknown");
        return database.saveBalanceAsync(uuid, username, balance);
    }

    @Override
    public CompletableFuture<Void> saveAll() {
        // Issues one save per cached entry, reading each balance without taking its lock; allOf
        // completes once every save finishes and completes exceptionally if any of them fails.
        CompletableFuture<?>[] futures = balances.entrySet().stream()
                .map(e -> database.saveBalanceAsync(e.getKey(), usernames.getOrDefault(e.getKey(), "Unknown"), e.getValue()))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(futures);
    }

    @Override
    public CompletableFuture<List<TransactionRecord>> getHistory(UUID player, int limit, int offset) {
        // Limit and offset are passed straight to the database layer and are not checked here.
        return database.findTransactionsAsync(player, limit, offset);
    }

    @Override
    public CompletableFuture<Integer> countHistory(UUID player) {
        return database.countTransactionsAsync(player);
    }

    @Override
    public CompletableFuture<List<PlayerRecord>> getTopBalances(int limit, int offset) {
        return database.topBalancesAsync(limit, offset);
    }

    /**
     * Package-private, it returns the live map itself, so writes made through it skip both locking
     * and persistence.
     */
    Map<UUID, BigDecimal> balancesView() {
        return balances;
    }
}
