/*
 * Holds the cleaning service as a nested class, which inherits DirtyDataSyncingService's stop on
 * every start and its refusal to bind.
 */
package com.amazon.identity.auth.device.storage;

public final class DatabaseCleaner {
    private DatabaseCleaner() {
    }

    /**
     * Cleans out rows that distributed storages keep as deleted until every copy has seen them. The
     * single central storage deletes rows at once, so, like DirtyDataSyncingService, it only stops.
     */
    public static class DatabaseCleaningService extends DirtyDataSyncingService {
    }
}
