/*
 * Reads and writes entities in named MongoDB collections through an injected MongoOperations
 * template. Both public find overloads build a Query with a private formQuery variant and pass it
 * to executeQuery, which maps the results to the requested class. One overload returns the newest
 * document and the other returns a timestamp window. insertData hands the entity to the same
 * template.
 */
package com.lanvedor.search;

import com.mongodb.Mongo;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.authentication.UserCredentials;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class MongoDaoNew {

    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(MongoDao.class);
    @Autowired
    private MongoOperations mongoTemplate;


    public void setMongoTemplate(MongoOperations mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Both bounds apply, with from inclusive and to exclusive, so a document stamped exactly at to
     * is left out.
     */
    private Query formQuery(Date from, Date to) {
        return new Query(new Criteria().andOperator(
                Criteria.where("timestamp").gte(from), Criteria.where("timestamp").lt(to)));
    }

    /**
     * Sorting by timestamp descending and limiting to one yields at most the newest document, and
     * an empty list if the collection has none.
     */
    private Query formQuery() {
        return new Query().limit(1).with(new Sort(Sort.Direction.DESC, "timestamp"));
    }

    public <T> List<T> find(Class<T> clazz, String collectionName) throws Exception {
        Query query = formQuery();
        return executeQuery(query, clazz, collectionName);
    }

    public <T> List<T> find(Class<T> clazz, String collectionName, Date from, Date to) throws Exception {
        Query query = formQuery(from, to);
        return executeQuery(query, clazz, collectionName);
    }

    private <T> List<T> executeQuery(Query query, Class<T> clazz, String collectionName) throws Exception {
        return mongoTemplate.find(query, clazz, collectionName);
    }

    public void insertData(MongoAbstractEntity entity, String collectionName) throws Exception {

        Mongo m = new Mongo("mongo-host.example", 20000);

        String db = "search";
        UserCredentials userCredentials = new UserCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
        m.close();

        mongoTemplate.insert(entity, collectionName);
    }

}
