/*
 * Tests the economy service directly over a database file in a temporary folder, with no server
 * running. open builds and initialises the database, and economy wraps it and loads Alice and Bob.
 * The assertions tie the constructor values to behaviour: 100 is the starting balance, 1000 the
 * ceiling, 1.00 the smallest transfer, and amounts use 2 decimals. One test checks that balances,
 * history and the top list survive a restart; the other checks that refused calls change nothing.
 */
package com.bridalia.economy;

import com.bridalia.database.DatabaseManager;
import com.bridalia.database.PlayerRecord;
import com.bridalia.database.TransactionRecord;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class EconomyServiceImplTest {
    private static final Logger LOGGER = Logger.getLogger("EconomyServiceImplTest");
    /**
     * Random ids on each test instance keep players from ever meeting across tests.
     */
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    @TempDir
    File folder;

    private DatabaseManager open() throws Exception {
        DatabaseManager database = new DatabaseManager(new File(folder, "data/database.db"), LOGGER);
        // init must run before the economy uses the database.
        database.init();
        return database;
    }

    /** The economy over the database, with Alice and Bob loaded. */
    private EconomyServiceImpl economy(DatabaseManager database) {
        EconomyServiceImpl economy = new EconomyServiceImpl(database, LOGGER, new BigDecimal("100"),
                new BigDecimal("1000"), new BigDecimal("1.00"), 2);
        // join blocks until the load is done. A new player gets the starting balance and one
        // history row for it.
        economy.loadPlayer(alice, "Alice").join();
        economy.loadPlayer(bob, "Bob").join();
        return economy;
    }

    private static BigDecimal money(String value) { return new BigDecimal(value); }

    @Test
    void balancesAndHistorySurviveARestart() throws Exception {
        DatabaseManager database = open();
        EconomyServiceImpl economy = economy(database);
        assertEquals(money("100.00"), economy.getBalance(alice));

        // 100 + 50 = 150, then 150 − 30 = 120, then paying Bob 20 leaves Alice 100 and gives Bob
        // 120; each result is at scale 2.
        assertEquals(money("150.00"), economy.deposit(alice, money("50")).balanceAfter());
        assertEquals(money("120.00"), economy.withdraw(alice, money("30")).balanceAfter());
        assertEquals(money("100.00"), economy.transfer(alice, bob, money("20")).balanceAfter());
        // Everything is saved and the database is closed, so the reopened one reads only what
        // reached the file.
        economy.saveAll().join();
        database.shutdown();

        database = open();
        economy = economy(database);
        assertEquals(money("100.00"), economy.getBalance(alice));
        assertEquals(money("120.00"), economy.getBalance(bob));

        List<TransactionRecord> history = economy.getHistory(alice, 10, 0).join();
        // Newest first: the payment, the withdrawal, the deposit, then the starting balance.
        assertEquals(List.of(TransactionType.PAY, TransactionType.ADMIN_TAKE, TransactionType.ADMIN_GIVE,
                TransactionType.STARTING_BALANCE), history.stream().map(TransactionRecord::type).toList());
        // The payment is stored as a negative amount on Alice's side, with Bob as the other party.
        assertEquals(money("-20.00"), history.get(0).amount());
        assertEquals(bob, history.get(0).otherUuid());
        assertEquals(4, economy.countHistory(alice).join());

        List<PlayerRecord> top = economy.getTopBalances(10, 0).join();
        // Sorted by balance, highest first: Bob with 120 above Alice with 100.
        assertEquals(List.of("Bob", "Alice"), top.stream().map(PlayerRecord::username).toList());
        database.shutdown();
    }

    @Test
    void refusedTransactionsLeaveBalancesAlone() throws Exception {
        DatabaseManager database = open();
        EconomyServiceImpl economy = economy(database);

        // 100.01 is one cent more than Alice's 100.
        assertEquals(TransactionResult.Status.INSUFFICIENT_FUNDS, economy.withdraw(alice, money("100.01")).status());
        assertEquals(TransactionResult.Status.INSUFFICIENT_FUNDS, economy.transfer(alice, bob, money("101")).status());
        // 100 + 900.01 = 1000.01, one cent over the ceiling of 1000.
        assertEquals(TransactionResult.Status.EXCEEDS_MAX_BALANCE, economy.deposit(alice, money("900.01")).status());
        assertEquals(TransactionResult.Status.EXCEEDS_MAX_BALANCE, economy.setBalance(alice, money("1000.01")).status());
        assertEquals(TransactionResult.Status.SAME_PLAYER, economy.transfer(alice, alice, money("5")).status());
        // 0.99 is under the 1.00 minimum for a transfer.
        assertEquals(TransactionResult.Status.INVALID_AMOUNT, economy.transfer(alice, bob, money("0.99")).status());
        // Negative, zero and sub-cent amounts are all refused, for deposits and withdrawals alike.
        for (String amount : List.of("-5", "0", "0.001")) {
            TransactionResult result = economy.deposit(alice, money(amount));
            assertFalse(result.success());
            assertEquals(TransactionResult.Status.INVALID_AMOUNT, result.status());
            assertEquals(TransactionResult.Status.INVALID_AMOUNT, economy.withdraw(alice, money(amount)).status());
        }

        assertEquals(money("100.00"), economy.getBalance(alice));
        assertEquals(money("100.00"), economy.getBalance(bob));
        // Only the starting-balance row remains, so refused calls write no history.
        assertEquals(1, economy.countHistory(alice).join());
        database.shutdown();
    }
}
