/*
 * Checked exception with no members of its own; its type alone signals the case.
 */
package com.jalrorel.game.absolute_tris_;

public class RecordStoreNotFoundException
extends Exception {
}
