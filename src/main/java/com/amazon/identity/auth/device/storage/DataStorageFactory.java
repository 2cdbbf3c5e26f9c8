/*
 * Supplies the DataStorage instance; DataStorageFactoryImpl returns one shared
 * CentralLocalDataStorage.
 */
package com.amazon.identity.auth.device.storage;

public interface DataStorageFactory {

    DataStorage getDataStorage();
}
