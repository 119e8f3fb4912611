/*
 * Checked exception with no members; callers tell it apart by type.
 */
package com.jalrorel.game.absolute_tris_;

public class RecordStoreFullException
extends Exception {
}
