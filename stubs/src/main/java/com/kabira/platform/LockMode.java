/*
 * Stand-in for the transactional memory's lock modes. Transactions of the stand-in run one at a
 * time, so every mode holds.
 */
package com.kabira.platform;

public enum LockMode { NOLOCK, READLOCK, WRITELOCK }
