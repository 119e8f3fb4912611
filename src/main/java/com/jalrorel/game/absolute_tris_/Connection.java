/*
 * Marker subtype of DataResource that declares no members of its own.
 */
package com.jalrorel.game.absolute_tris_;

public interface Connection extends DataResource {
}
