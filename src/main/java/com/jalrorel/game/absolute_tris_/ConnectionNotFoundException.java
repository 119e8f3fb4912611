/*
 * IOException subtype with no members, so any IOException catch also catches it.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.IOException;

public class ConnectionNotFoundException
extends IOException {
}
