/*
 * Runs each DAO method against an in-memory MongoDB server and reuses the Example configuration by
 * pointing mongo.uri at that server. The server, context, template and both DAOs are shared
 * statics, set up once per class. The database is dropped before every test, so counts and finds
 * see only that test's documents. Each test builds items through a helper that spaces their
 * timestamps, stores them, then compares the found names or counts, reading collections directly
 * through the template.
 */
package com.lanvedor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.lanvedor.search.Example.Item;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class SearchTest {

    private static MongoServer server;
    private static AnnotationConfigApplicationContext context;
    private static MongoTemplate template;
    private static MongoDao mongoDao;
    private static MongoDaoNew mongoDaoNew;

    @BeforeClass
    public static void start() {
        server = new MongoServer(new MemoryBackend());
        // bind() picks a free port; the property must be set before the context is created,
        // because mongoDbFactory reads it when the bean is built.
        System.setProperty("mongo.uri", "mongodb://127.0.0.1:" + server.bind().getPort() + "/test");
        context = new AnnotationConfigApplicationContext(Example.class);
        template = context.getBean(MongoTemplate.class);
        mongoDao = context.getBean(MongoDao.class);
        mongoDaoNew = context.getBean(MongoDaoNew.class);
    }

    @AfterClass
    public static void stop() {
        // The context and its client close first, then the server stops.
        context.close();
        server.shutdownNow();
    }

    @Before
    public void clean() {
        // Dropping the whole database clears every collection, including archive and other,
        // between tests.
        template.getDb().dropDatabase();
    }

    // Entities are built a few milliseconds apart, so their timestamps can bound a range.
    private static Item item(String name, String status, int rank) throws InterruptedException {
        Thread.sleep(5);
        return new Item(name, status, rank);
    }

    private static void store(Item... items) throws Exception {
        for (Item item : items) {
            mongoDao.insertData(item);
        }
    }

    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item item : items) {
            // Reads the package-private name field directly, which works because the test shares
            // Example's package.
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void shardKeyIsFixedAtConstructionAndStoredWithTheDocument() throws Exception {
        Item item = item("a", "open", 1);
        String key = item.getShardKey();
        // The key must be fifteen lowercase letters or digits followed by ten digits; the key
        // itself serves as the failure message.
        assertTrue(key, key.matches("[0-9a-z]{15}[0-9]{10}"));
        // A fresh generateShardKey() result differs, yet getShardKey() keeps returning the key
        // fixed at construction.
        assertNotEquals(key, item.generateShardKey());
        assertEquals(key, item.getShardKey());

        mongoDao.insertData(item);
        Item read = mongoDao.findByCriteria(Item.class, "name", "a").get(0);
        assertEquals(key, read.getShardKey());
        // The timestamp must survive the round trip unchanged, which the time-range tests rely on.
        assertEquals(item.getTimestamp(), read.getTimestamp());
    }

    @Test
    public void insertDataStoresInOwnCollectionSkipsNullAndRethrows() throws Exception {
        Item item = item("a", "open", 1);
        mongoDao.insertData(item);
        // A null entity is expected to be skipped without error, so the count stays at one.
        mongoDao.insertData(null);
        // Without a collection argument, the entity is expected in the collection item.
        assertEquals(1, template.count(new Query(), "item"));
        // Inserting the same Item a second time must surface an exception to the caller.
        assertThrows(Exception.class, () -> mongoDao.insertData(item));
    }

    @Test
    public void insertDataIntoNamedCollection() throws Exception {
        mongoDao.insertData(item("a", "open", 1), "other");
        assertEquals(1, template.count(new Query(), "other"));
        assertEquals(0, template.count(new Query(), "item"));
    }

    @Test
    public void findByCriteriaMatchesEveryPairAndReturnsAtMostOne() throws Exception {
        store(item("a", "open", 1), item("b", "open", 2), item("c", "closed", 3));
        // Every key-value pair must match: status open and name b pick only b.
        assertEquals(Arrays.asList("b"), names(mongoDao.findByCriteria(Item.class, "status", "open", "name", "b")));
        // Two items are open but only one comes back, so results are capped at one.
        assertEquals(1, mongoDao.findByCriteria(Item.class, "status", "open").size());
        // A trailing key with no value is ignored, which leaves only name c.
        assertEquals(Arrays.asList("c"), names(mongoDao.findByCriteria(Item.class, "name", "c", "status")));
        // A null key is expected to throw NullPointerException.
        assertThrows(NullPointerException.class, () -> mongoDao.findByCriteria(Item.class, null, "a"));
    }

    @Test
    public void findByTimeRangeIsHalfOpen() throws Exception {
        Item a = item("a", "open", 1);
        Item b = item("b", "open", 2);
        Item c = item("c", "open", 3);
        store(a, b, c);
        // From a's timestamp up to c's, a is included and c is excluded, giving a and b.
        assertEquals(Arrays.asList("a", "b"), names(mongoDao.find(Item.class, a.getTimestamp(), c.getTimestamp())));
    }

    @Test
    public void findByKeyAndAnyOfValuesInRange() throws Exception {
        Item a = item("a", "open", 1);
        Item b = item("b", "closed", 2);
        Item c = item("c", "pending", 3);
        Item d = item("d", "pending", 4);
        store(a, b, c, d);
        // The range from a to d excludes d; of a, b and c, only those with status open or pending
        // match, so a and c.
        assertEquals(Arrays.asList("a", "c"), names(mongoDao.find(Item.class, a.getTimestamp(), d.getTimestamp(),
                "status", new String[] {"open", "pending"})));
    }

    @Test
    public void findByPairsInRangeDropsOddLastKey() throws Exception {
        Item a = item("x", "open", 1);
        Item b = item("x", "closed", 2);
        Item c = item("y", "open", 3);
        Item d = item("x", "open", 4);
        store(a, b, c, d);
        // name x with status open matches a and d, but d sits at the excluded end, so only a
        // remains; the unpaired rank key is dropped.
        List<Item> found = mongoDao.find(Item.class, a.getTimestamp(), d.getTimestamp(),
                new String[] {"name", "x", "status", "open", "rank"});
        assertEquals(1, found.size());
        // Names repeat here, so the shard key identifies which item was found.
        assertEquals(a.getShardKey(), found.get(0).getShardKey());
    }

    @Test
    public void findMaxRecordByKeyReturnsHighestOrEmpty() throws Exception {
        // An empty collection must yield an empty list, not null.
        assertEquals(Collections.emptyList(), mongoDao.findMaxRecordByKey(Item.class, "rank"));
        store(item("a", "open", 1), item("b", "open", 3), item("c", "open", 2));
        // With ranks 1, 3 and 2, b holds the maximum and is returned alone.
        assertEquals(Arrays.asList("b"), names(mongoDao.findMaxRecordByKey(Item.class, "rank")));
    }

    @Test
    public void findMaxRecordByCriteriaAmongMatchesOnly() throws Exception {
        store(item("a", "open", 1), item("b", "closed", 5), item("c", "open", 3), item("d", "open", 2));
        // b has the highest rank, 5, but is closed; among the open items a, c and d, with ranks 1,
        // 3 and 2, c wins.
        assertEquals(Arrays.asList("c"), names(mongoDao.findMaxRecordByCriteria(Item.class, "rank", "status", "open")));
    }

    @Test
    public void newInsertDataStoresInNamedCollectionAndFailuresReachCaller() throws Exception {
        Item item = item("a", "open", 1);
        // Baseline thread count taken before any insert through MongoDaoNew.
        int threads = Thread.activeCount();
        mongoDaoNew.insertData(item, "archive");
        assertEquals(1, template.count(new Query(), "archive"));
        assertEquals(0, template.count(new Query(), "item"));
        // A duplicate insert must throw in the caller's thread rather than fail unseen.
        assertThrows(Exception.class, () -> mongoDaoNew.insertData(item, "archive"));
        // Inserts leave no client threads running behind them.
        Thread.sleep(500);
        // The half-second pause gives short-lived threads time to end before the count is
        // compared.
        assertTrue(Thread.activeCount() <= threads);
    }

    @Test
    public void newFindReturnsNewestOrEmpty() throws Exception {
        assertEquals(Collections.emptyList(), mongoDaoNew.find(Item.class, "archive"));
        Item a = item("a", "open", 1);
        Item b = item("b", "open", 2);
        Item c = item("c", "open", 3);
        mongoDaoNew.insertData(a, "archive");
        mongoDaoNew.insertData(c, "archive");
        // Inserted in the order a, c, b, so the newest cannot mean the last one inserted.
        mongoDaoNew.insertData(b, "archive");
        // d is newer than every other item but lives in other, so it must not be returned.
        mongoDaoNew.insertData(item("d", "open", 4), "other");
        // c carries the latest timestamp within archive.
        assertEquals(Arrays.asList("c"), names(mongoDaoNew.find(Item.class, "archive")));
    }

    @Test
    public void newFindByTimeRangeInCollectionOnly() throws Exception {
        Item a = item("a", "open", 1);
        Item b = item("b", "open", 2);
        Item c = item("c", "open", 3);
        Item d = item("d", "open", 4);
        mongoDaoNew.insertData(a, "archive");
        mongoDaoNew.insertData(b, "other");
        mongoDaoNew.insertData(c, "archive");
        mongoDaoNew.insertData(d, "archive");
        // b falls in the range but is stored in other, and d sits at the excluded end, which
        // leaves a and c.
        assertEquals(Arrays.asList("a", "c"), names(mongoDaoNew.find(Item.class, "archive", a.getTimestamp(), d.getTimestamp())));
    }

    @Test
    public void setMongoTemplateRedirectsLaterCalls() throws Exception {
        // A second template on the same client, but on a different database.
        MongoTemplate other = new MongoTemplate(template.getDb().getMongo(), "otherdb");
        mongoDaoNew.setMongoTemplate(other);
        try {
            mongoDaoNew.insertData(item("a", "open", 1), "archive");
            assertEquals(1, other.count(new Query(), "archive"));
            assertEquals(0, template.count(new Query(), "archive"));
            // find must also read otherdb, since archive in the original database is empty.
            assertEquals(Arrays.asList("a"), names(mongoDaoNew.find(Item.class, "archive")));
        } finally {
            // Restored in finally because mongoDaoNew is a shared static that later tests use.
            mongoDaoNew.setMongoTemplate(template);
        }
    }
}
