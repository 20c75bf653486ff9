/*
 * Supplies the Spring configuration that the library's DAO beans are scanned into, plus a sample
 * entity, and drives both DAOs from main. The MongoTemplate is built from a URI read from the
 * mongo.uri system property, which falls back to a local database. Callers such as the test can
 * redirect it by setting that property before the context starts.
 */
package com.lanvedor.search;

import java.util.Date;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

import com.mongodb.MongoClientURI;

/**
 * A caller's side of the library: its Spring configuration, an entity and a main that stores
 * one entity per argument, given as name:status:rank, and prints what some finds return.
 */
@Configuration
@ComponentScan("com.lanvedor.search")
public class Example {

    @Bean
    public SimpleMongoDbFactory mongoDbFactory() throws Exception {
        return new SimpleMongoDbFactory(new MongoClientURI(
                System.getProperty("mongo.uri", "mongodb://localhost:27017/search")));
    }

    @Bean
    public MongoTemplate mongoTemplate() throws Exception {
        // Calling mongoDbFactory() inside a @Configuration class returns the container's single
        // factory bean rather than building a second one.
        return new MongoTemplate(mongoDbFactory());
    }

    public static class Item extends MongoAbstractEntity {
        String id;
        String name;
        String status;
        int rank;

        /**
         * No-argument constructor for building instances when documents are read back.
         */
        public Item() {
        }

        public Item(String name, String status, int rank) {
            this.name = name;
            this.status = status;
            this.rank = rank;
        }

        @Override
        public String toString() {
            return "Item{id=" + id + ", name=" + name + ", status=" + status + ", rank=" + rank
                    + ", shardKey=" + getShardKey() + ", timestamp=" + getTimestamp().getTime() + "}";
        }
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
            MongoDao mongoDao = context.getBean(MongoDao.class);
            MongoDaoNew mongoDaoNew = context.getBean(MongoDaoNew.class);
            Date from = new Date();
            for (String arg : args) {
                // For pen:open:7 this gives name pen, status open and rank 7; fewer than three
                // parts throws ArrayIndexOutOfBoundsException, and a non-numeric rank throws
                // NumberFormatException.
                String[] parts = arg.split(":");
                Item item = new Item(parts[0], parts[1], Integer.parseInt(parts[2]));
                mongoDao.insertData(item);
                // The same Item is written twice, once to its default collection and once to
                // archive.
                mongoDaoNew.insertData(item, "archive");
                System.out.println("stored " + item);
            }
            // One millisecond past now, so the end bound lies beyond every stored timestamp even
            // though the range excludes its end.
            Date to = new Date(System.currentTimeMillis() + 1);
            System.out.println("MongoDao.find in range: " + mongoDao.find(Item.class, from, to));
            System.out.println("MongoDao.findMaxRecordByKey rank: " + mongoDao.findMaxRecordByKey(Item.class, "rank"));
            System.out.println("MongoDaoNew.find newest in archive: " + mongoDaoNew.find(Item.class, "archive"));
        }
    }
}
