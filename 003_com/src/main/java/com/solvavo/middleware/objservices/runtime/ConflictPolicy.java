/*
 * Maps a conflict policy name to two factories, one for the conflict resolver and one for the
 * upload strategy. getPolicy picks the constant by name, and each getter call asks its supplier
 * for an object, so the constructor-reference suppliers hand out a fresh instance per call.
 */
package com.solvavo.middleware.objservices.runtime;

import com.solvavo.middleware.request.builder.AbstractConflictResolver;
import com.solvavo.middleware.request.builder.BaseCustomConflictResolver;
import com.solvavo.middleware.request.builder.ClientWinsConflictResolver;
import com.solvavo.middleware.request.builder.ConflictUploadStrategy;
import com.solvavo.middleware.request.builder.DefaultUploadStrategy;
import com.solvavo.middleware.request.builder.ServerWinsConflictResolver;

import java.util.function.Supplier;

/**
 * Enum to hold Conflict policies for objects
 * */
public enum ConflictPolicy {
    client_win(ClientWinsConflictResolver::new, ConflictUploadStrategy::new),
    server_win(ServerWinsConflictResolver::new, ConflictUploadStrategy::new),
    custom(BaseCustomConflictResolver::new, ConflictUploadStrategy::new),
    /**
     * The none policy has no resolver: its getConflictResolver returns null, and it pairs with the
     * default upload strategy instead of the conflict one.
     */
    none(() -> null, DefaultUploadStrategy::new);

    private final Supplier<? extends AbstractConflictResolver> conflictResolver;
    private final Supplier<? extends AbstractUploadStrategy> uploadStrategy;

    ConflictPolicy(Supplier<AbstractConflictResolver> conflictResolver, Supplier<AbstractUploadStrategy> uploadStrategy) {
        this.conflictResolver = conflictResolver;
        this.uploadStrategy = uploadStrategy;
    }

    /**
     * Names match case-insensitively, so "Server_Win" finds server_win; a null or unknown name
     * falls through to none.
     */
    public static ConflictPolicy getPolicy(String conflictPolicyName) {
        for (ConflictPolicy policy : ConflictPolicy.values()) {
            if (policy.name().equalsIgnoreCase(conflictPolicyName)) {
                return policy;
            }
        }
        return none;
    }

    public AbstractConflictResolver getConflictResolver() {
        return conflictResolver.get();
    }

    public AbstractUploadStrategy getUploadStrategy() {
        return uploadStrategy.get();
    }
}
