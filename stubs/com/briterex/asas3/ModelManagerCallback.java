/*
 * Stand-in for the ASAS3 scoring engine's model-update callback. The vendor
 * library cannot be had here; this keeps only what the app calls.
 */
package com.briterex.asas3;

public interface ModelManagerCallback {
    void ModelFileUpdateResult(ModelManager.ModelManagerResultCode resCode);
}
