/*
 * Base for stored entities that stamps each instance at construction with its creation time and a
 * shard key. The key is 15 characters drawn from digits and lowercase letters by one static Random
 * seeded at class load, followed by a time suffix.
 */
package com.lanvedor.search;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public abstract class MongoAbstractEntity {

    public String getShardKey() {
        return shardKey;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    private String shardKey;

    private Date timestamp = new Date();
    private static final Random SHARD_RANDOM = new Random(System.currentTimeMillis());
    private static final int SHARD_KEY_LENGTH = 15;
    private static final String DATE_TIME = "yyMMddhhmm";
    private static final char[] SHARD_CHAR_LIST = new char[36];

    static {
        // Fills the table with '0'-'9' at indexes 0-9 and 'a'-'z' at 10-35, so nextInt(36) can
        // pick any slot.
        int index = 0;
        for (char i = '0'; i <= '9'; i++, index++) {
            SHARD_CHAR_LIST[index] = i;
        }
        for (char i = 'a'; i <= 'z'; i++, index++) {
            SHARD_CHAR_LIST[index] = i;
        }
    }

    public MongoAbstractEntity() {
        shardKey = generateShardKey();
    }

    public String generateShardKey() {
        char[] shardCharacters = new char[SHARD_KEY_LENGTH];

        for (int i = 0; i < shardCharacters.length; i++) {
            shardCharacters[i] = SHARD_CHAR_LIST[SHARD_RANDOM.nextInt(SHARD_CHAR_LIST.length)];
        }
        // The suffix pattern gives 10 digits, so the key is 25 characters; 'hh' is the 12-hour
        // clock hour, so 10:45 and 22:45 give the same time digits.
        return new String(shardCharacters) + new SimpleDateFormat(DATE_TIME).format(new Date());
    }


}
