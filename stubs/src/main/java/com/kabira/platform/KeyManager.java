/*
 * Stand-in for the transactional memory's key manager: builds queries on a key of a managed class.
 */
package com.kabira.platform;

public class KeyManager<T> {

    public KeyQuery<T> createKeyQuery(Class<T> klass, String keyName) {
        return new KeyQuery<>(klass, keyName);
    }
}
