/*
 * Checked exception with no members, so only its type carries meaning.
 */
package com.jalrorel.game.absolute_tris_;

public class RecordStoreException
extends Exception {
}
