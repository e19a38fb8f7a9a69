/*
 * The kinds a backup entry can have; BackupEngine records LOCAL.
 */
package com.torvazo.backup;

public enum BackupType {
    LOCAL,
    CLOUD,
    BOTH
}
