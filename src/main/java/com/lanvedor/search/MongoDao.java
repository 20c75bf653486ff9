/*
 * Spring component that wraps the injected MongoOperations for inserts and queries. Several
 * finders take their filters as a flat varargs list of alternating keys and values. Time-range
 * finders match "timestamp" from the start inclusive to the end exclusive. The "max" finders sort
 * in descending order and keep one document.
 */
package com.lanvedor.search;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class MongoDao {

    private static final Logger logger = LoggerFactory.getLogger(MongoDao.class);

    @Autowired
    private MongoOperations mongoOperation;


    /**
     * A null entity is ignored with no error. If the insert fails, the entity's class name is
     * logged with the cause and the same exception is rethrown.
     */
    public void insertData(final MongoAbstractEntity mongoAbstractEntity) throws Exception {
        if (mongoAbstractEntity == null) {
            return;
        }

        try {
            mongoOperation.insert(mongoAbstractEntity);
        } catch (Exception e) {
            logger.error("Error inserting info " + mongoAbstractEntity.getClass().getName(), e);
            throw e;
        }

    }

    /**
     * Behaves like the single-argument insert, but writes into the named collection instead of the
     * one derived from the entity class.
     */
    public void insertData(final MongoAbstractEntity mongoAbstractEntity, final String collectionName) throws Exception {
        if (mongoAbstractEntity == null) {
            return;
        }

        try {
            mongoOperation.insert(mongoAbstractEntity, collectionName);
        } catch (Exception e) {
            logger.error("Error inserting info " + mongoAbstractEntity.getClass().getName(), e);
            throw e;
        }

    }

    /**
     * Even indexes hold field names (converted with toString) and odd indexes hold values. For
     * example, ("status", "A", "type", 3) matches status == "A" and type == 3. A trailing unpaired
     * key is skipped, because the loop needs i + 1 < length. The limit means the list holds at
     * most one document.
     */
    public <T> List<T> findByCriteria(Class<T> clazz, final Object... keyValuePair) {
        Criteria cr = new Criteria();
        for (int i = 0; i + 1 < keyValuePair.length; i += 2) {
            cr = cr.and(keyValuePair[i].toString()).is(keyValuePair[i + 1]);
        }

        Query mongoQuery = new Query().addCriteria(cr).limit(1);
        return mongoOperation.find(mongoQuery, clazz);
    }


    /**
     * Matches documents whose timestamp lies in the half-open range [from, to).
     */
    public <T> List<T> find(Class<T> clazz, Date from, Date to) {
        Query mongoQuery = new Query(new Criteria().andOperator(
                Criteria.where("timestamp").gte(from), Criteria.where("timestamp").lt(to)));
        return mongoOperation.find(mongoQuery, clazz);
    }

    /**
     * Besides the timestamp range, the field named by key must equal one of the given values.
     */
    public <T> List<T> find(Class<T> clazz, Date from, Date to, final String key, String... values) {
        Query mongoQuery = new Query().addCriteria(Criteria.where(key).in(values).andOperator(
                Criteria.where("timestamp").gte(from), Criteria.where("timestamp").lt(to)));
        return mongoOperation.find(mongoQuery, clazz);
    }

    /**
     * Uses the same key/value pairing as findByCriteria, combined with the timestamp range and no
     * result limit.
     */
    public <T> List<T> find(Class<T> clazz, Date from, Date to, String... keyValuePair) {
        Criteria cr = new Criteria();
        for (int i = 0; i + 1 < keyValuePair.length; i += 2) {
            cr = cr.and(keyValuePair[i]).is(keyValuePair[i + 1]);
        }
        Query mongoQuery = new Query().addCriteria(cr.andOperator(
                Criteria.where("timestamp").gte(from), Criteria.where("timestamp").lt(to)));

        return mongoOperation.find(mongoQuery, clazz);
    }

    /**
     * A descending sort limited to 1 returns the document with the largest value of key. The list
     * is empty when nothing is stored.
     */
    public <T> List<T> findMaxRecordByKey(final Class<T> clazz, final String key) {

        Query mongoQuery = new Query().limit(1).with(new Sort(Sort.Direction.DESC, key));
        return mongoOperation.find(mongoQuery, clazz);
    }

    /**
     * Among documents matching all key/value pairs, returns the one with the highest sortField
     * value, or an empty list if none match.
     */
    public <T> List<T> findMaxRecordByCriteria(final Class<T> clazz, final String sortField, final String... keyValuePair) {
        Criteria cr = new Criteria();
        for (int i = 0; i + 1 < keyValuePair.length; i += 2) {
            cr = cr.and(keyValuePair[i]).is(keyValuePair[i + 1]);
        }

        Query mongoQuery = new Query().addCriteria(cr).limit(1)
                .with(new Sort(Sort.Direction.DESC, sortField));
        return mongoOperation.find(mongoQuery, clazz);
    }

}
