/*
 * Receives the new home domain once DomainResolve sees it change.
 */
package com.briterex.myet8;

public interface DomainResolveInterface {
    void didResolveHomeURL(String url);
}
